/*
 * Serves the template REST resource. GET lists the available templates as JSON, or returns one
 * template's XML. DELETE removes a template. POST imports an uploaded template XML, redeploys the
 * bundled predefined templates, or instantiates a template. Instantiating builds one logging
 * composite task: a context-restoring step, pre-validation steps, then the tasks the template
 * parser adds. It runs that task through AsyncTask and answers 202 with a Location header that
 * points at the task status service. Every request shares one lazily created TemplateClient.
 * Delete, upload and predefined redeploy first pass checkPermission, which writes its own 403 body
 * when it refuses.
 */
package com.ibm.team.lpa.app.services;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.lpa.app.internal.nls.Messages;
import com.ibm.team.lpa.app.tasks.LicenseValidationTask;
import com.ibm.team.lpa.app.tasks.SampleValidationTask;
import com.ibm.team.lpa.app.tasks.ValidationTask;
import com.ibm.team.lpa.app.tasks.io.LicenseValidationTaskInput;
import com.ibm.team.lpa.app.tasks.io.SampleValidationTaskInput;
import com.ibm.team.lpa.app.tasks.io.ValidationTaskInput;
import com.ibm.team.lpa.app.templates.internal.ArtifactContainer;
import com.ibm.team.lpa.app.templates.internal.AssociationProvider;
import com.ibm.team.lpa.app.templates.internal.NamedIdentifier;
import com.ibm.team.lpa.app.templates.internal.Template;
import com.ibm.team.lpa.app.templates.internal.TemplateClient;
import com.ibm.team.lpa.app.templates.internal.model.Application;
import com.ibm.team.lpa.app.templates.internal.model.LPAProject;
import com.ibm.team.lpa.app.templates.internal.model.ProjectArea;
import com.ibm.team.lpa.app.templates.internal.model.TemplateDescription;
import com.ibm.team.lpa.app.templates.internal.xml.TemplateContext;
import com.ibm.team.lpa.app.templates.internal.xml.TemplateParser;
import com.ibm.team.lpa.automation.AsyncTask;
import com.ibm.team.lpa.automation.CompositeTask;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.ITask;
import com.ibm.team.lpa.automation.MonitoredTaskResultHandler;
import com.ibm.team.lpa.automation.TaskException;
import com.ibm.team.lpa.common.LpaConfiguration;
import com.ibm.team.lpa.common.services.AbstractLpaResource;
import com.ibm.team.lpa.common.tasks.LoggingCompositeTask;
import com.ibm.team.lpa.common.util.AppHelper;
import com.ibm.team.lpa.common.util.ClientMessages;
import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.lpa.common.util.LoggingConcerns;
import com.ibm.team.lpa.common.util.RequestUtil;
import com.ibm.team.lpa.common.util.XmlUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.http.HttpException;
import org.apache.http.entity.StringEntity;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

public class TemplateService extends AbstractLpaResource {
	
	/**
	 * Shared by all requests of every instance and assigned only inside getTemplateClient.
	 * doInstantiateTemplate takes its client as a parameter instead.
	 */
	static TemplateClient client;
	
	/**
	 * Guards the first creation of client, so concurrent first requests still build a single
	 * TemplateClient.
	 */
	static Object _templateClientLock = new Object();
	
	/**
	 * The null check and the assignment both happen under _templateClientLock, so the constructor
	 * runs at most once. Every later call returns the same instance.
	 */
	static TemplateClient getTemplateClient() {
		synchronized (_templateClientLock) {
			if (client == null) 
				client = new TemplateClient();
		}
		return client;
	}

	/**
	 * Implementation of the HTTP GET request. This method is called whenever a GET request is made to the templates service.
	 * 
	 * If a template ID is passed in as part of the request, then the contents of that template is returned, otherwise a
	 * list of all templates is returned.
	 *  
	 * @param request  An HTTP GET request for templates.
	 * @param response The response to write back to the client.
	 * @throws TeamRepositoryException
	 */
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response) 
	throws TeamRepositoryException {			
		try {
			if (LoggingConcerns.TEMPLATES.isTraceEnabled()) {
				LoggingConcerns.TEMPLATES.trace("TemplateService.doGet()");
			}
			// getPath yields the text after the last '/', or an empty string when there is no
			// segment, which selects the listing branch.
			String path = getPath(relativeUri);
			if (path.length() == 0) {
				// Permanent templates are included unless hidePermanent parses as true,
				// case-insensitively. Absent gives include; "TRUE" gives hide; "yes" gives
				// include.
				boolean includePermanent = !Boolean.parseBoolean(request.getParameter("hidePermanent"));
				respondWithAllTemplates(request, response, includePermanent);
			} else {
				// Permanent and hidden ids are read from bundled class resources, not from the
				// template client.
				if (isPermanentOrHiddenTemplate( path )) {
					respondWithPermanentTemplate(path, response);
				} else {
					respondWithTemplateData(path, request, response);
				}
			}		
		} catch ( Exception e) {
			// Every failure, including runtime ones such as a null template, is wrapped so the
			// caller sees one exception type.
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Deletes the template in the request path.
	 */
	public void delete(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		try {
		
			// On refusal checkPermission has already written the 403 JSON body, so the method
			// simply stops.
			if (!checkPermission(request, response)) return;
			if (LoggingConcerns.TEMPLATES.isTraceEnabled()) {
				LoggingConcerns.TEMPLATES.trace("TemplateService.doDelete()");
			}
			String path = getPath(relativeUri);
			// A URI without a trailing id gets a bare 400 and deletes nothing.
			if (path.length() == 0) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			getTemplateClient().deleteTemplate(path);
			
			response.setStatus(HttpServletResponse.SC_OK);		
		} catch (Exception e) {
			// Failures are reported in a JSON body, with the status inside it as statusCode,
			// rather than thrown.
			JSONObject errResponse = new JSONObject();
			errResponse.put("statusCode", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			errResponse.put("reasonPhrase", e.getMessage());
			formatDojoIframeJsonResponse(response, errResponse);
		}
	}

	/**
	 * Implementation of the HTTP POST request. This method is able to process three distinct types of POST requests.
	 * 	(1) A regular post with a path of /templates/[templateId] will cause the service to instantiate the template
	 *      identified by the supplied template ID
	 *  (2) A regular post with a path of /templates/ and a query of ?action=deployPredefinedTemplates will cause
	 *      the service to re-import all of the predefined samples as templates
	 *  (3) A multi-part post (file upload) with a path of /templates will cause the service to import the uploaded
	 *      template XML as a new template
	 * @param relativeUri The relative URI from this service, as the service is accessed by a request.
	 * @param request     An HTTP POST request.
	 * @param response    The response to write back to the client.
	 * @throws TeamRepositoryException
	 */
	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response) 
	throws TeamRepositoryException {
		
		try {
			
			if (LoggingConcerns.TEMPLATES.isTraceEnabled()) {
				LoggingConcerns.TEMPLATES.trace("TemplateService.doPost()");
			}
			
			// Multipart content is tested first, so an upload is imported whatever path it was
			// posted to.
			if (ServletFileUpload.isMultipartContent(request)) {
				if (!checkPermission(request, response)) return;
				JSONObject jsonResp = importUploadedTemplate(request);
				formatDojoIframeJsonResponse(response, jsonResp);
			} else if (getPath(relativeUri) != null && getPath(relativeUri).length() > 0) {
				LoggingConcerns.TEMPLATES.trace("\tinstantiating template");
				String path = getPath(relativeUri);
				instantiateTemplate(path, request, response);
			} else {	
				// Only the actions below are recognised; any other value, or none, ends in the 400
				// body.
				Map<String, String> queryParams = RequestUtil.getSingleValueQueryParams(request);
				String action = queryParams.get("action");
				if (action != null && action.equals("deployPredefinedTemplates")) {
					if (!checkPermission(request, response)) return;
					LoggingConcerns.TEMPLATES.trace("\tdeploying predefined templates...");
					Locale locale = request.getLocale();
					String localeString = queryParams.get("locale");
					if (localeString != null) {
						// The locale parameter overrides the request locale. "de_DE" becomes
						// Locale("de","DE"), "fr" becomes Locale("fr"), and in "zh_Hant_TW" only
						// the first two parts are used.
						String[] split = localeString.split("_");
						if (split.length > 1)
							locale = new Locale(split[0], split[1]);
						else
							locale = new Locale(localeString);
					}
					JSONObject jsonResp = deployPredefinedTemplates(locale);
					formatDojoIframeJsonResponse(response, jsonResp);				
				} else {
					// No id, no upload and no known action gives 400, again as a JSON body.
					JSONObject errResponse = new JSONObject();
					errResponse.put("statusCode", HttpServletResponse.SC_BAD_REQUEST);
					formatDojoIframeJsonResponse(response, errResponse);
				}
			}
		} catch (Exception e) {
			JSONObject errResponse = new JSONObject();
			errResponse.put("statusCode", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			errResponse.put("reasonPhrase", e.getMessage());
			
			// Callers that accept application/json get the exception, carrying only the message
			// text and not the cause. Other callers get the status and reason in the iframe JSON
			// body.
			String accept = request.getHeader("Accept");
			if(accept != null && accept.contains("application/json")){
				/* 
				 * The client must be a scripted client
				 * Throw a generic exception.
				 */
				throw new TeamRepositoryException(e.getMessage());
			} else {
				// a regular lpa client: answer with a json response
				formatDojoIframeJsonResponse(response, errResponse);
			}
		}
		
		// Reached only when the try block completes or the error was written as JSON. Early
		// permission returns and rethrows skip it.
		LoggingConcerns.TEMPLATES.trace("exiting doPost");
	}
	
	/**
	 * Invoked by the result handler set in doInstantiateTemplate, so it reports the project areas
	 * and LPA projects the task run left in the context. It adds to the context's own result
	 * object and returns that object serialised.
	 */
	private static String buildResult(TemplateContext context)
	{
		JSONObject result = context.getResult();
		TemplateDescription template = context.getTemplateDescription();
		result.put("name", template.getName());
		
		// resourceUri and webUri are optional per project area; the server name, server URI and
		// domain are always written.
		List<ProjectArea> projectAreas = context.getResources(ProjectArea.class);
		JSONArray array = new JSONArray();
		result.put("projects", array);
		for (ProjectArea projectArea : projectAreas)
		{
			JSONObject obj = new JSONObject();
			array.add(obj);
			obj.put("name", projectArea.getSummary());
			if (projectArea.hasResourceUri())
			{
				obj.put("resourceUri", projectArea.getResourceUri().toString());
			}
			if (projectArea.hasWebUri())
			{
				obj.put("webUri", projectArea.getWebUri());
			}
			obj.put("server", projectArea.getApplication().getName());
			obj.put("serverUri", projectArea.getApplication().getBaseUri().toString());
			obj.put("domain", projectArea.getDomain());
		}
		
		// The array variable is reused for a fresh array, so projects and lpaProjects each get
		// their own list.
		List<LPAProject> lpaProjects = context.getResources(LPAProject.class);
		array = new JSONArray();
		result.put("lpaProjects", array);
		for (LPAProject lpaProject : lpaProjects)
		{
			JSONObject obj = new JSONObject();
			array.add(obj);
			obj.put("name", lpaProject.getName());
			obj.put("link", lpaProject.getUrl());
		}
		
		return result.toString();
	}

	/**
	 * Each predefined template is parsed from the bundle, localised when it has a properties file,
	 * then deleted and recreated. A failure at any point is logged and rethrown as HttpException,
	 * and templates already replaced stay replaced.
	 */
	private JSONObject deployPredefinedTemplates(Locale locale) throws HttpException, IOException {
		LoggingConcerns.TEMPLATES.trace("entering deployPredefinedTemplates...");
		JSONObject jsonResp = new JSONObject();
		try {
			for (String curPath : Template.PREDEFINED_TEMPLATES) {
				Document templateXml = XmlUtil.parse(this.getClass().getResourceAsStream(Template.getFilesystemPath(curPath)));
				// NLS keys are converted only when a properties resource exists for this template;
				// otherwise the XML is used as written.
				if (this.getClass().getResourceAsStream(Template.getPropertiesPath(curPath)) != null) { 
					XmlUtil.convertNLSKeys(templateXml, this, curPath, locale, Template.getFilesystemDir(curPath));
				}
				
				Template template = Template.create(templateXml);
				if (LoggingConcerns.TEMPLATES.isTraceEnabled()) {
					LoggingConcerns.TEMPLATES.trace(
							NLS.bind(
									"\tdeleting template: {0}",
									template.getResourceName()
							)
					);
				}
				// Deleting by resource name before creating makes a redeploy replace an existing
				// copy instead of adding a second one.
				getTemplateClient().deleteTemplate(template.getResourceName());
				
				if (LoggingConcerns.TEMPLATES.isTraceEnabled()) {
					LoggingConcerns.TEMPLATES.trace(
							NLS.bind(
									"\tcreating template: {0}",
									template.getResourceName()
							)
					);
				}
				getTemplateClient().createTemplate(template);
			}
			
			// 201 is set only after every predefined template was recreated.
			jsonResp.put("statusCode", HttpServletResponse.SC_CREATED);
			if (LoggingConcerns.TEMPLATES.isTraceEnabled()) {
				LoggingConcerns.TEMPLATES.trace("exiting deployPredefinedTemplates... ");
			}
			return jsonResp;
		} catch (Throwable e) {
			LoggingConcerns.TEMPLATES.error(e);
			throw new HttpException(null, e);
		} 				
	}
	
	/**
	 * Streams the multipart items and imports only the first file item; form fields are skipped
	 * and later files are never read. If no file item is present, an empty JSON object is returned
	 * without a statusCode.
	 */
	private JSONObject importUploadedTemplate(HttpServletRequest request) {
		
		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload();
        // Parse the request
		FileItemIterator iter;
		JSONObject jsonResp = new JSONObject();
		try {
			
			iter = upload.getItemIterator(request);
	        while (iter.hasNext()) {
	            FileItemStream item = iter.next();
	            if (!item.isFormField()) {
	            	// Parsing and creation read straight from the upload stream; any failure in
	            	// parse, create or delete lands in the 409 branch below.
	            	Template template = Template.create(XmlUtil.parse(item.openStream()));
	            	// A sample's existing copy with the same id is removed first, so re-uploading
	            	// a sample replaces it. Other templates are created as they are.
	            	if (template.isSample()) {
	            		getTemplateClient().deleteTemplate(template.getId());
	            	}
	            	getTemplateClient().createTemplate(template);
	            	jsonResp.put("statusCode", HttpServletResponse.SC_CREATED);
	            	return jsonResp;
	            }
	        }
	        
		} catch (Throwable e) {
			LoggingConcerns.TEMPLATES.error(e);
			// Every failure is reported as 409 with the localised invalid-template message; the
			// underlying error goes only to the log.
			jsonResp.put("statusCode", HttpServletResponse.SC_CONFLICT);
			jsonResp.put("reasonPhrase", Messages.getClientString("TemplateService.INVALID_TEMPLATE", request));
		}
		
		return jsonResp;
	}

	/**
	 * Delegates to doInstantiateTemplate with the shared client and turns any failure into an
	 * HttpException with a readable message.
	 */
	private void instantiateTemplate(String id, HttpServletRequest request, HttpServletResponse response) 
	throws HttpException {
		try {

			TemplateContext templateContext = new TemplateContext(request);
			doInstantiateTemplate(id, templateContext, getTemplateClient(), request, response);
			return;
		} 
		catch (Exception e)
		{
			// Message choice: with a null message, toString() is used. With no cause, the message
			// alone is used. If the cause's message is not already inside the message, both are
			// joined, so "Parse failed" with cause "bad root" gives "Parse failed (bad root)" and
			// the cause is chained.
			String eMsg = e.getMessage();
			if ( eMsg == null)
				throw new HttpException( e.toString(), e);
			Throwable  cause = e.getCause();
			if ( cause == null)
				throw new HttpException( eMsg, e);
			String cMsg = cause.getMessage();
			if ( cMsg != null && eMsg.indexOf(cMsg) < 0) {
				throw new HttpException( NLS.bind("{0} ({1})", eMsg, cMsg), cause); 
			} else {
			throw new HttpException( eMsg, e);
		}
	}
	}

	/**
	 * Public and static so other callers can instantiate with their own client. It must run on the
	 * request thread: it reads the request locale and copies the current service contexts before
	 * building the task and answering 202.
	 */
	public static void doInstantiateTemplate(final String id, final TemplateContext templateContext, TemplateClient client, HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		final LoggingCompositeTask task = new LoggingCompositeTask(LoggingConcerns.TEMPLATES);

		RootServicesUtil rootServicesUtil = LpaConfiguration.getJfsRootServicesUtil();
		Locale locale = request.getLocale();

		// The lookup uses the request locale. A missing id throws before any task is built, so
		// nothing is started.
		final Template template = client.getTemplate(id, locale);
		if (template == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("TemplateService.NO_TEMPLATE_WITH_ID", request),id));
		}			
		//		if instantiating above throws exception, don't bother adding the tasks, since the exception is passed back to client
		final LPAServiceContext lpaContext = LPAServiceContext.duplicateContext();
		final TeamServiceContext teamServerContext = TeamServiceContext.duplicateContextForBackground();
		task.addTask(new ITask() {
			public void run(IExecutionContext context) throws TaskException {
				LPAServiceContext.setCurrent(lpaContext);
				TeamServiceContext.setCurrent(teamServerContext);
			}
		});

		// The template's applications are read into the context here: the parser runs only after the
		// validation tasks are added.
		templateContext.readApplications(template);
		// readApplications must run before this call. With no applications, the whole
		// pre-validation step is left out.
		Collection<Application> applications = templateContext.getApplications();
		if (applications.size() > 0)
		{
			CompositeTask validationTask = new CompositeTask();

			// Task based validation, only applied if there is an application on the template
			Set<com.ibm.team.lpa.common.util.resources.Application> supportedApplications = null;
			// Supported applications are looked up only for samples; for other templates the set
			// stays null and is read only inside the sample branch.
			if (template.isSample())
				supportedApplications = AppHelper.instance(rootServicesUtil).getSupportedApplications();

			// For each application, an anonymous task builds the ValidationTaskInput from the
			// execution context just before the ValidationTask is added. Each validation therefore
			// follows the input carrying that application's root services URI.
			for (final Application app : applications) {
				final URI rootservices = app.getRootServices();
				validationTask.addTask(new ITask() {
					public void run(IExecutionContext context) throws TaskException {
						ValidationTaskInput input = new ValidationTaskInput(context);
						input.setRootServicesUri(rootservices);
					}
				});
				validationTask.addTask(new ValidationTask(templateContext));
				
				if (template.isSample())
				{
					// For samples, run the additional required task validation
					final com.ibm.team.lpa.common.util.resources.Application resourcesApplication = getApplication(supportedApplications, app);
					if (resourcesApplication != null)
					{
						validationTask.addTask(new ITask() {
							public void run(IExecutionContext context) throws TaskException {
								SampleValidationTaskInput input = new SampleValidationTaskInput(context);
								input.setApplicationIdentifier(resourcesApplication.getIdentifier());
								input.setApplicationTitle(resourcesApplication.getTitle());
								input.setApplicationVersion(resourcesApplication.getVersion().getValue());
								input.setApplicationBaseUrl(app.getBaseUri().toString());
							}
						});
						validationTask.addTask(new SampleValidationTask(templateContext));
					}
				}
			}

			// Validate the user license. The user license validation is performed once
			validationTask.addTask(new ITask() {
				public void run(IExecutionContext context) throws TaskException {
					LicenseValidationTaskInput input = new LicenseValidationTaskInput(context);
					input.setUserId(templateContext.getCurrentUserId());
					input.setJfsRootServicesUrl(LpaConfiguration.getJfsRootServicesUtil().getUrl());
				}
			});
			validationTask.addTask(new LicenseValidationTask(templateContext));

			// All validation runs as one monitored step, added before the parser adds its tasks,
			// so it runs ahead of them.
			task.addMonitoredTask(Messages.getClientString("TemplateService.RUNNING_PREVALIDATION", request), validationTask);
		}
		
		// buildResult is deferred to the handler, so the result lists resources only once the task
		// has produced them.
		task.setResultHandler(new MonitoredTaskResultHandler(){
			@Override
			public String resultMessage() {
				return buildResult(templateContext);
			}});
		// The parser appends its tasks to task while reading the template content. It must run
		// after the validation step is added and before the task is handed to AsyncTask.
		TemplateParser parser = new TemplateParser(templateContext, task, template.getContentInputStream());
		parser.parse();

		// Run the task asynchronously
		AsyncTask asyncTask = new AsyncTask(task);
		asyncTask.run(templateContext);

		// Return accepted response
		// Return the task status URL in the Location header
		response.setStatus(HttpServletResponse.SC_ACCEPTED);  

	    String taskStatusUri = "taskStatus";
	    // The task status service URL is resolved from root services by namespace and key, then
	    // joined with the task's own status path.
	    String taskStatusService = rootServicesUtil.getService("http://galbenia.net/xmlns/foundation/lpa/1.0/", taskStatusUri);  
	    StringBuffer locationValueSb = new StringBuffer();
	    locationValueSb.append(taskStatusService);
	    locationValueSb.append("/");
	    locationValueSb.append(task.getTaskStatusUri());        
	    Map<String, String> queryParams = RequestUtil.getSingleValueQueryParams(request);

		// scripted client requires the json attributes
		if(queryParams.containsKey("client") && "scripted".equals(queryParams.get("client").toString()))
	    {
	    	locationValueSb.append("?");
	    	locationValueSb.append("returnStatusDTO");
	    	locationValueSb.append("=");
	    	locationValueSb.append("true");
	    }
		
	    response.setHeader("Location", locationValueSb.toString());
	    
		// Return attributes for the scripted client
		JSONObject parseResult = new JSONObject();
		// The description is in the context because the parser has already run; only its name is
		// returned in the body.
		TemplateDescription templateDescription = templateContext.getTemplateDescription();
		parseResult.put("sampleName", templateDescription.getName());
	    writeEntityResponse(response, JSONEntity.createJSONEntity(parseResult));

	}
	
	/**
	 * Linear search comparing each resource's root services URL string with the application's URI
	 * as a string. It returns the first match or null. Equality is exact, so URLs that differ only
	 * by a trailing slash do not match.
	 */
	private static com.ibm.team.lpa.common.util.resources.Application getApplication(Set<com.ibm.team.lpa.common.util.resources.Application> resourceApplications, Application app)
	{
		for (com.ibm.team.lpa.common.util.resources.Application resourceApplication : resourceApplications)
		{
			if (resourceApplication.getRootServicesUrl().equals(app.getRootServices().toString()))
				return resourceApplication;
		}
		return null;
	}

	private void respondWithAllTemplates(HttpServletRequest request, HttpServletResponse response, boolean includePermanent) throws HttpException, IOException, TeamRepositoryException, JfsException {
		LoggingConcerns.TEMPLATES.trace("\tin TemplateService.respondWitAllTemplates()");
		Locale clientLocale;
		// The first locale from ClientMessages wins; the JVM default is used only when the request
		// yields none.
		Enumeration<Locale> locales = ClientMessages.getLocales(request);
		if (locales.hasMoreElements()) {
			clientLocale = locales.nextElement();
		} else {
			clientLocale = Locale.getDefault();
		}
		JSONArray json = new JSONArray();
		for (Template curTemplate : getTemplateClient().getTemplates(clientLocale, includePermanent)) {
			JSONObject templateJson = new JSONObject();
			templateJson.put("id", curTemplate.getId());
			templateJson.put("title", curTemplate.getTitle());

			templateJson.put("description", curTemplate.getDescription());
			templateJson.put("scenariodescription", curTemplate.getScenarioDescription());
			templateJson.put("projectnameprefix", curTemplate.getProjectNamePrefix());
			// Every listed template is marked as needing user input.
			templateJson.put("requireUserInput", Boolean.TRUE);
			templateJson.put("isSample", curTemplate.isSample());
			
			// Each template locale sharing the client's language gets isClientLocale until one
			// equals the client locale exactly; after that none are marked. With client de_DE and
			// locales [de, de_DE, de_AT], de and de_DE are marked and de_AT is not.
			boolean clientLocaleBestMatchFound = false;
			JSONArray localesJson = new JSONArray();
			for (String locale : curTemplate.getLocales()) {
				boolean hasSpecificCountry = false;
				// "en" gives a language-only display name. "en_US" gives language and country
				// through the LANGUAGE_COUNTRY pattern, both shown in the client locale.
				String localeParts[] = locale.split("_");
				Locale localeObj;
				if (localeParts.length == 1) {
					localeObj = new Locale(localeParts[0]);
				} else {
					localeObj = new Locale(localeParts[0], localeParts[1]);
					hasSpecificCountry = true;
				} 
				JSONObject localeJson = new JSONObject();
				localeJson.put("id", locale);
				if (hasSpecificCountry) {
					localeJson.put("name", NLS.bind(Messages.getClientString("TemplateService.LANGUAGE_COUNTRY", request), localeObj.getDisplayLanguage(clientLocale), localeObj.getDisplayCountry(clientLocale)));
				} else {
					localeJson.put("name", localeObj.getDisplayLanguage(clientLocale));
				}
				if (!clientLocaleBestMatchFound) {
					if (localeObj.getLanguage().equals(clientLocale.getLanguage())) {
						localeJson.put("isClientLocale","true");
					}
					clientLocaleBestMatchFound = localeObj.equals(clientLocale);
				}
				localesJson.add(localeJson);
			}
			templateJson.put("locales", localesJson);
			
			// The artifactContainers key, and the nested template and association keys, appear
			// only when their lists are non-empty.
			List<ArtifactContainer> artifactContainers = curTemplate.getArtifactContainers();
			if (!artifactContainers.isEmpty()) {
				JSONArray artifactContainersJson = new JSONArray();
				templateJson.put("artifactContainers", artifactContainersJson);
				for (ArtifactContainer container : artifactContainers) {
					JSONObject containerJson = new JSONObject();
					artifactContainersJson.add(containerJson);
					containerJson.put("id", container.getId());
					containerJson.put("domain", container.getDomain());
					if (container.getSubject() != null) {
						containerJson.put("subject", container.getSubject());
					}
					if (container.getTitle() != null) {
						containerJson.put("title", container.getTitle());
					}
					List<NamedIdentifier> processTemplates = container.getProcessTemplates();
					if (!processTemplates.isEmpty()) {
						JSONArray processTemplatesJson = new JSONArray();
						containerJson.put("processTemplates", processTemplatesJson);
						for (NamedIdentifier processTemplate : processTemplates) {
							JSONObject processTemplateJson = new JSONObject();
							processTemplatesJson.add(processTemplateJson);
							processTemplateJson.put("processTemplateId", processTemplate.getId());
							processTemplateJson.put("processTemplateName", processTemplate.getName());
						}
					}
					List<NamedIdentifier> projectTemplates = container.getProjectTemplates();
					if (!projectTemplates.isEmpty()) {
						JSONArray projectTemplatesJson = new JSONArray();
						containerJson.put("projectTemplates", projectTemplatesJson);
						for (NamedIdentifier projectTemplate : projectTemplates) {
							JSONObject projectTemplateJson = new JSONObject();
							projectTemplatesJson.add(projectTemplateJson);
							projectTemplateJson.put("projectTemplateId", projectTemplate.getId());
							projectTemplateJson.put("projectTemplateName", projectTemplate.getName());
						}
					}

					List<AssociationProvider> associations = container.getProvidedAssociations();
					if (!associations.isEmpty()) {
						JSONArray associationsJson = new JSONArray();
						containerJson.put("providesAssociations", associationsJson);
						for (AssociationProvider association : associations) {
							JSONObject associationJson = new JSONObject();
							associationsJson.add(associationJson);
							// The service label is resolved against the request, so it follows the
							// client's language.
							associationJson.put("serviceLabel", association.getServiceLabel(request));
							associationJson.put("linkType", association.getLinkType());
							associationJson.put("target", association.getTargetId());
						}
					}
				}
			}
			json.add(templateJson);
		}
		// The body is written as UTF-8 and labelled text/json.
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentType("text/json");	
		response.setStatus(HttpServletResponse.SC_OK);
		writeEntityResponse(response, entity);

	}

	/**
	 * Sends the template content as a download named after the id. A null template from
	 * getTemplate raises NullPointerException, which get wraps in TeamRepositoryException.
	 */
	private void respondWithTemplateData(String id, HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException, JfsException {
		Locale locale = request.getLocale();
		// Uses the request locale, not the ClientMessages locale that the listing uses.
		Template template = getTemplateClient().getTemplate(id,locale);
		StringEntity entity = new StringEntity(template.getContentString(),"UTF-8");
		entity.setContentType("plain/xml");
        // The id is taken from the last path segment and placed into the filename as it is.
        response.setHeader("Content-Disposition", "attachment; filename="+id+".xml");
		response.setStatus(HttpServletResponse.SC_OK);
		writeEntityResponse(response, entity);		
	}

	/**
	 * Reads the bundled template resource fully and sends it as a download. A missing resource
	 * gives a null stream and fails at the first read.
	 */
	private void respondWithPermanentTemplate(String id, HttpServletResponse response) throws IOException, TeamRepositoryException {
		InputStream inputStream = this.getClass().getResourceAsStream(Template.getFilesystemPath(id));
		final int bufferSize = 4096;
		byte[] buffer = new byte[bufferSize];
		// The bytes are gathered and decoded once, as a character may span two chunks.
		java.io.ByteArrayOutputStream templateBytes = new java.io.ByteArrayOutputStream();

		int bytesRead = 0;
		try {
			// The loop ends when read returns -1 at end of stream. The stream is closed in finally
			// even when a read fails.
			while((bytesRead = inputStream.read(buffer)) > 0){
				templateBytes.write(buffer, 0, bytesRead);
			}
		} finally {
			inputStream.close();
		}
		// The bytes are decoded once as UTF-8 after the whole resource is gathered.
		String templateContent = templateBytes.toString("UTF-8");
		
		StringEntity entity = new StringEntity(templateContent, "UTF-8");
		entity.setContentType("plain/xml");
        response.setHeader("Content-Disposition", "attachment; filename="+id+".xml");
		response.setStatus(HttpServletResponse.SC_OK);
		writeEntityResponse(response, entity);		
	}
	
	/**
	 * Exact, case-sensitive match against the permanent list, then the hidden list; either match
	 * serves the bundled copy.
	 */
	private boolean isPermanentOrHiddenTemplate(String id) {
		for (String curId : Template.PERMANENT_TEMPLATES) {
			if (curId.equals(id)) {
				return true;
			}
		}
		for (String curId : Template.HIDDEN_TEMPLATES) {
			if (curId.equals(id)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the id of the template that is specified on the request URL, if any.
	 * @param  relativeUri
	 * @return template id String or empty String
	 */
	protected String getPath(String relativeUri) {
		// For "templates/abc", lastIndexOf gives 9, so the result is "abc". "templates/" gives "".
		// A URI with no '/' gives -1 + 1 = 0, so it also yields "".
		int propStartIndex = relativeUri.lastIndexOf("/") + 1;
		return (propStartIndex == 0) ? "" : relativeUri.substring(propStartIndex);
	}
	
	/**
	 * Check if the client is authorized for this operation.
	 * If not, leave response in the correct state and return false.
	 * @param request
	 * @param response
	 * @return true if authorized, false otherwise
	 * @throws TeamRepositoryException
	 */
	private boolean checkPermission(HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {		
		// Uses the service context current on the request thread.
		LPAServiceContext context = LPAServiceContext.getCurrent();
		
		// Either the project administrator or the administrator right is enough.
		boolean isAuthorized = context.isProjectAdmin(); // requires project area administrator role or admin rights.
		isAuthorized = isAuthorized || context.isAdmin();
		
		if(!isAuthorized){	
			JSONObject errResponse = new JSONObject();
			errResponse.put("statusCode", HttpServletResponse.SC_FORBIDDEN);
			errResponse.put("reasonPhrase", Messages.getClientString("TemplateService.FORBIDDEN", request));
			// The refusal is written here, so callers only need to return when false comes back.
			formatDojoIframeJsonResponse(response, errResponse);
		}
		return isAuthorized ? true: false;
	}
}
