/*
 * Serves a read-only RDF description of artifact contexts. For every application resource in the
 * application model, it finds the project-areas service through that application's root services,
 * fetches the project areas, and records each one as a Context resource with its application,
 * domain, text fields and access kinds. The GET handler reads a context filter, an optional query
 * pattern and namespaces from the request parameters, builds the model through getContextModel,
 * and writes it as JSON. The three-argument getContextModel narrows the built model with a
 * DESCRIBE query when a pattern is given, and ProjectService reuses the one-argument form. One
 * project-area client is created lazily and shared by all calls under a lock.
 */
package com.ibm.team.lpa.app.services;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.lpa.app.internal.nls.Messages;
import com.ibm.team.lpa.app.sparql.QueryHelper;
import com.ibm.team.lpa.common.clients.ProjectArea;
import com.ibm.team.lpa.common.clients.ProjectAreaClient;
import com.ibm.team.lpa.common.clients.ProjectAreas;
import com.ibm.team.lpa.common.rdf.LPASchema;
import com.ibm.team.lpa.common.services.AbstractLpaResource;
import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.lpa.common.util.LoggingConcerns;
import com.ibm.team.lpa.common.util.resources.AppVersion;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.eclipse.osgi.util.NLS;

public class ContextService extends AbstractLpaResource {
	
	protected static final String USE_INDEX_PARAM = "useIndex";
	protected static final String CONTEXT_PARAM = "context";
	/**
	 * Parameter names are matched case-insensitively against the whole name, so q, Q, query and
	 * QUERY all select the pattern, and ns or namespaces likewise select the namespaces.
	 */
	protected static final String QUERY_PARAM_PATTERN = "(?i)^(q|query)$";
	protected static final String NS_PARAM_PATTERN = "(?i)^(ns|namespaces)$";
	
	/**
	 * Shared across requests; read and assigned only inside getProjectAreaClient while the lock
	 * below is held.
	 */
	static ProjectAreaClient _projectAreaClient;
	static Object _projectAreaClientLock = new Object();
	
	/**
	 * Concurrent first calls synchronize on the lock, so only one client is ever built and every
	 * caller gets that same instance.
	 */
	static ProjectAreaClient getProjectAreaClient() {
		synchronized(_projectAreaClientLock) {
			if (_projectAreaClient == null)
				_projectAreaClient = new ProjectAreaClient();
			return _projectAreaClient;
		}
	}

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {

		try {
			LPAServiceContext context = LPAServiceContext.getCurrent();
			// Callers who are neither project admins nor admins get an empty JSON object in a
			// normal response rather than an error.
			if (!context.isProjectAdmin() && !context.isAdmin()) {
				//admin only allowed
				writeJsonResponse(response, new JSONObject());
				return;
			}
			List<String> contextFilter = new ArrayList<String>();
			String pattern = null;
			String namespaces = null;
			// Every value of every parameter is visited. Each context value is collected, while a
			// later query or namespace value replaces an earlier one, so q=a&q=b yields the
			// pattern b. Parameters with other names are ignored.
			for (Enumeration<String> paramName = request.getParameterNames(); paramName.hasMoreElements();) {
			    String name = paramName.nextElement();
				for (String value : request.getParameterValues(name)) {
					if (CONTEXT_PARAM.equals(name))
						contextFilter.add(value);
					else if (name.matches(QUERY_PARAM_PATTERN))
						pattern = value;
					else if (name.matches(NS_PARAM_PATTERN))
						namespaces = value;
				}
			}
			
			writeEntityResponse(response, JSONEntity.createJSONEntity(getContextModel(contextFilter, pattern, namespaces)));
			
		} catch (Exception e) {
			// Any failure, including HTTP errors raised while building the model, reaches the
			// caller as a TeamRepositoryException.
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Returns Jena model containing all of the application and context definitions
	 * for all known application versions
	 * @param contextFilter Limit contexts to this set. If empty all contexts included
	 * @return Jena model containing contexts
	 * @throws HttpException
	 * @throws IOException
	 */
	public static Model getContextModel(List<String> contextFilter) throws HttpException,	IOException {

		// A null filter is treated like an empty one, which admits every project area.
		if (contextFilter == null)
			contextFilter = new ArrayList<String>();
		
		Model applications;
		try {
			// Failing to load the applications aborts the whole call as a server error whose
			// sub-status carries the cause's message; failures for a single application below are
			// only logged.
			applications = ApplicationService.getApplicationModel();
		} catch (Exception e) {
			HttpInternalServerErrorException httpInternalServerErrorException = new HttpInternalServerErrorException(
					Messages.getServerString("ContextService.ErrorProcessingApplication"), //$NON-NLS-1$
					e);
			httpInternalServerErrorException.setSubStatus(e.getMessage());
			throw httpInternalServerErrorException;
		}

		Model contexts = ModelFactory.createDefaultModel();
		contexts.setNsPrefixes(LPASchema.PREFIX_MAP);
		
		for (Resource application : applications.listResourcesWithProperty(RDF.type, LPASchema.Application).toList()) {
			try {
				RootServicesUtil rootServices = RootServicesUtil.instance(application.getURI());
				String projectAreasUrl = rootServices
						.getProjectAreasService();
				// Applications without a version property keep the plain project-areas URL. When
				// the version's getVersion is below 4 and root services list the proxy service,
				// the URL becomes the proxy URL with the original URL percent-encoded in its uri
				// query parameter; otherwise the plain URL stays.
				if (application.hasProperty(LPASchema.version)) {
					AppVersion appVersion = new AppVersion(application.getProperty(LPASchema.version).getLiteral().getValue().toString());
					if (appVersion.getVersion() < 4) {
						//before 4.0 must go through fronting app proxy
						String processProxyUrl = rootServices.getService("http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "processProxy"); //$NON-NLS-1$ //$NON-NLS-2$
						if (processProxyUrl != null) {
							projectAreasUrl = processProxyUrl + "?uri=" + URLEncoder.encode(projectAreasUrl, "UTF-8");
						}
					}
				}
				
				ProjectAreas projectAreas = getProjectAreaClient().getProjectAreas(projectAreasUrl);
				for (ProjectArea pa : projectAreas.getProjectAreas()) {
					// An empty filter admits every project area; otherwise only project areas
					// whose URL equals one of the filter strings are added.
					if (contextFilter.size() != 0) {
						if (!contextFilter.contains(pa.getUrl()))
							continue;
					}
					addContext(contexts, application, pa);
				}
			} catch (Exception e) {
				LoggingConcerns.APPLICATIONS.warn(NLS.bind(Messages.getServerString("ContextService.ErrorRetrievingArtifactContainers"), application.getURI()), //$NON-NLS-1$
						e);
			}
		}
		// The schema's Domains statements are merged into every result, whatever the filter and
		// even when no context was found.
		contexts.add(LPASchema.Domains);
		
		return contexts;
	}

	/**
	 * Returns Jena model containing all of the application and context definitions
	 * for all known application versions
	 * @param contextFilter Limit contexts to this set. If empty all contexts included
	 * @return Jena model containing contexts
	 * @throws HttpException
	 * @throws IOException
	 */
	public static Model getContextModel(List<String> contextFilter, String pattern, String namespaces)
	throws HttpException, IOException {
		Model contexts = getContextModel(contextFilter);
		if (pattern != null) {
			// The pattern and namespaces become a DESCRIBE query run against the built model, and
			// its result replaces the model. The answer then holds only the described resources,
			// including the Domains statements only if they are described; without a pattern the
			// full model is returned.
			Query query = QueryHelper.createDescribeQuery(null, pattern, namespaces, new String[0]);
			QueryExecution qe = QueryExecutionFactory.create(query, contexts);
			contexts = qe.execDescribe();
		}
		return contexts;
	}

	/**
	 * Add a context for the project area to the given model for the specified application
	 * @param contexts Model to add to
	 * @param application Application info
	 * @param pa Project Area 
	 * @throws IOException If a communication failure occured
	 * @throws ClientProtocolException If an HTTP protocol error occured
	 */
	static void addContext(Model contexts, Resource application, ProjectArea pa)
	throws ClientProtocolException, IOException {

		// The project-area URL is the context's URI. If the same project area is added twice,
		// identical statements collapse because a model is a set of statements, while differing
		// values accumulate on that one resource.
		Resource paContext = contexts.createResource(pa.getUrl(),
				LPASchema.Context);
		paContext.addProperty(LPASchema.jp06_modified, pa.getModified());
		paContext.addProperty(LPASchema.application, application);
		// getRequiredProperty throws when the application has no domain; in getContextModel that
		// ends this application's loop and is logged there.
		paContext.addProperty(LPASchema.domain,
				application.getRequiredProperty(LPASchema.domain)
						.getObject());
		if (pa.getName() != null)
			paContext.addProperty(LPASchema.title, pa.getName());
		if (pa.getSummary() != null)
			paContext.addProperty(LPASchema.summary, pa.getSummary());
		if (pa.getDescription() != null)
			paContext.addProperty(LPASchema.description,
					pa.getDescription());
		if (pa.getMembersUrl() != null) 
			paContext.addProperty(LPASchema.jp06_membersUrl,
				contexts.createResource(pa.getMembersUrl()));

		// The three flags are independent: each true flag adds its own access value, so a context
		// can carry several access values or none.
		boolean publicAccess = pa.isPublicAccess();
		boolean memberAccess = pa.isMemberAccess();
		boolean aclAccess = pa.isAclAccess();

		if (publicAccess) 
			paContext.addProperty(LPASchema.access,
					LPASchema.PublicAccess);
		if (memberAccess)
			paContext.addProperty(LPASchema.access,
					LPASchema.MemberAccess);
		if (aclAccess)
			paContext.addProperty(LPASchema.access, LPASchema.ACL);
	}
}
