/*
 * SAX handler that reads life-cycle project definitions from a template and, once the document
 * ends, queues the tasks that create each project. startElement opens the current project or role
 * rule and adds contexts and roles to it; endElement closes them, attaching finished rules to the
 * project's config and finished projects to fLPAProjects, and sets title and description. The
 * current-project and current-rule fields carry parse state between callbacks, so child elements
 * outside an open project are ignored. The queued tasks pass data to each other only through task
 * input and output objects built on the shared execution context, so their order matters.
 */
package com.ibm.team.lpa.app.templates.internal.xml.handler;

import com.ibm.team.lpa.app.internal.nls.Messages;
import com.ibm.team.lpa.app.tasks.CreateLPAProjectTask;
import com.ibm.team.lpa.app.tasks.GetProjectDataTask;
import com.ibm.team.lpa.app.tasks.io.CreateLocalLPAProjectTaskInput;
import com.ibm.team.lpa.app.tasks.io.CreateLocalLPAProjectTaskOutput;
import com.ibm.team.lpa.app.tasks.io.GetProjectDataTaskInput;
import com.ibm.team.lpa.app.tasks.io.GetProjectDataTaskOutput;
import com.ibm.team.lpa.app.templates.internal.model.LPAProject;
import com.ibm.team.lpa.app.templates.internal.model.ProjectArea;
import com.ibm.team.lpa.app.templates.internal.model.Role;
import com.ibm.team.lpa.app.templates.internal.model.RoleRule;
import com.ibm.team.lpa.app.templates.internal.xml.TemplateContext;
import com.ibm.team.lpa.automation.CompositeTask;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.ITask;
import com.ibm.team.lpa.automation.TaskException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galbenia.ajax.internal.util.ValidationUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LPAProjectsHandler extends AbstractTemplateHandler
{
    /**
     * Handler for importing LPA projects.
     * 
     * @param context      The {@link TemplateContext} object.
     * @param wildcards    Name/Value pairs of wildcards which will be replaced as part of the import process.
     * @param compositeTask The {@link CompositeTask} object.
     */
    public LPAProjectsHandler(TemplateContext context, Map<String, String> wildcards, CompositeTask compositeTask)
	{
        super("http://galbenia.net/xmlns/foundation/lpa/1.0/lifeCycleProjects", context, wildcards, compositeTask); //$NON-NLS-1$
    }

    @Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
        if ("http://galbenia.net/xmlns/foundation/lpa/1.0/".equals(uri) && "lifeCycleProject".equals(localName))
        {
            fCurrentLPAProject = new LPAProject();
            // The project is registered under its id attribute; contexts below resolve their ref
            // through getResource.
            registerElement(attributes.getValue("id"), fCurrentLPAProject);
        }
        else if ("http://galbenia.net/xmlns/foundation/lpa/1.0/".equals(uri) && "lifeCycleProjectContext".equals(localName) && fCurrentLPAProject != null)
        {
        	validateAttributes(qName, attributes, new String[] { "ref"});
        	String refId = attributes.getValue("ref");
        	// The cast expects the ref to name a registered project area; the ref id is kept as
        	// the map key and later pairs the fetched project data with this context.
        	fCurrentLPAProject.addContext(refId, (ProjectArea)getResource(refId));
        }
        else if ("http://galbenia.net/xmlns/foundation/lpa/1.0/".equals(uri) && "roleRule".equals(localName) && fCurrentLPAProject != null)
        {
        	// A role rule only starts inside an open project; a new roleRule element replaces a
        	// rule that was never closed.
        	fCurrentRoleRule = new RoleRule();
        }
        else if ("http://galbenia.net/xmlns/foundation/lpa/1.0/".equals(uri) && "sourceRole".equals(localName) && fCurrentLPAProject != null && fCurrentRoleRule != null)
        {
        	validateAttributes(qName, attributes, new String[] {"id", "context"});
        	// Source and target roles are built the same way from the id and context attributes
        	// and are only added while both a project and a role rule are open.
        	Role role = new Role();
        	role.setRoleId(attributes.getValue("id"));
        	role.setContextId(attributes.getValue("context"));
        	fCurrentRoleRule.addSourceRole(role);

        }
        else if ("http://galbenia.net/xmlns/foundation/lpa/1.0/".equals(uri) && "targetRole".equals(localName) && fCurrentLPAProject != null && fCurrentRoleRule != null)
        {
        	validateAttributes(qName, attributes, new String[] {"id", "context"});
        	Role role = new Role();
        	role.setRoleId(attributes.getValue("id"));
        	role.setContextId(attributes.getValue("context"));
        	fCurrentRoleRule.addTargetRole(role);
        }
    }

    @Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
        // The project joins the list only when it closes; clearing it afterwards stops later
        // title, description and child elements from attaching to it.
        if ("http://galbenia.net/xmlns/foundation/lpa/1.0/".equals(uri) && "lifeCycleProject".equals(localName))
        {
        	if (fCurrentLPAProject != null)
        	{
            	fLPAProjects.add(fCurrentLPAProject);
        	}
            fCurrentLPAProject = null;

        }
        else if ("http://galbenia.net/xmlns/foundation/lpa/1.0/".equals(uri) && "roleRule".equals(localName))
        {
           	// A rule is kept only if it closes inside an open project; it is cleared in both
           	// cases.
           	if (fCurrentLPAProject != null && fCurrentRoleRule != null) {
        		fCurrentLPAProject.getConfig().addRoleRule(fCurrentRoleRule);
        	}
        	fCurrentRoleRule = null;
        }
        else if (fCurrentLPAProject != null)
        {
        	// Dublin Core title and description count only while a project is open; any other
        	// closing element is ignored.
        	if ("http://purl.org/dc/terms/".equals(uri) && "title".equals(localName))
        	{
        		final String newName = getText();
                // An invalid name stops the whole parse with a SAXException carrying the
                // validation message, so no project from this document is queued.
                if (!ValidationUtil.isValidName(newName))
                {
                    throw new SAXException(ValidationUtil.getInvalidNameErrorMessage());
                }
        		fCurrentLPAProject.setName(newName);
        	}
        	else if ("http://purl.org/dc/terms/".equals(uri) && "description".equals(localName))
        	{
        		// Without a description element the value stays null; createLPAProject later turns
        		// that into an empty string.
        		fCurrentLPAProject.setDescription(getText());
        	}
        }
    }


	@Override
	public void endDocument() throws SAXException
	{
        // Tasks are queued only after the whole document is read, in document order, so each
        // project's contexts and rules are complete first.
        for (final LPAProject lpaProject : fLPAProjects) {
	        createLPAProject(lpaProject);
        }
	}
	
	/**
	 * Queues a fixed chain for one project: clear the contexts on the shared create-project input,
	 * then for each context set up, run and read back GetProjectDataTask, then set name,
	 * description and config, run CreateLPAProjectTask and copy its URL onto the model. A project
	 * with two contexts queues 1 + 2×3 + 3 = 10 tasks.
	 */
	private void createLPAProject(final LPAProject lpaProject) {

		
		addTask(new ITask() {
			public void run(IExecutionContext context) throws TaskException {
				CreateLocalLPAProjectTaskInput lpaInput = new CreateLocalLPAProjectTaskInput(context);
				// Clearing first keeps contexts added for a project created earlier in the same
				// context from carrying into this one.
				lpaInput.clearContexts();
			}
		});
    	// The entry is final so each anonymous task captures its own context; the tasks run later,
    	// not during this loop.
    	for (final Map.Entry<String, ProjectArea> curContext : lpaProject.getContexts().entrySet()) {
    		
    		addTask(new ITask() {
    			public void run(IExecutionContext context) throws TaskException {
    	        	GetProjectDataTaskInput input = new GetProjectDataTaskInput(context);
    	            input.setRefId(curContext.getKey());
    	        	input.setProjectName(curContext.getValue().getProjectId());
    	        	input.setProjectResourcesUri(curContext.getValue().getApplication().getProjectService());
    			}
    		});
            addTask(new GetProjectDataTask());
            addTask(new ITask() {
                public void run(IExecutionContext context) throws TaskException {
                	GetProjectDataTaskOutput output = new GetProjectDataTaskOutput(context);
                   
                   	CreateLocalLPAProjectTaskInput lpaInput = new CreateLocalLPAProjectTaskInput(context);
                   	// Reads the ref id and resource URL that GetProjectDataTask just wrote and
                   	// adds them as one context of the project being built.
                   	lpaInput.addContext(output.getRefId(), output.getResourceUrl());
                    
                }
                
            });

            
    	}
         
		
		addTask(new ITask() {
			public void run(IExecutionContext context) throws TaskException {
	        	CreateLocalLPAProjectTaskInput lpaInput = new CreateLocalLPAProjectTaskInput(context);
	        	lpaInput.setProjectName(lpaProject.getName());
	        	String description = lpaProject.getDescription();
	        	// A missing description is sent as an empty string rather than null.
	        	lpaInput.setDescription((description == null) ? "" : description);
	            lpaInput.setProjectConfig(lpaProject.getConfig());
			}
		});
		
		// The creation step is queued with a progress message localized for the template context's
		// locales.
		addMonitoredTask(Messages.getClientString("LPAProjectsHandler.CREATING_LPA_PROJECT", fContext.getLocales()), new CreateLPAProjectTask());
		addTask(new ITask() {
			public void run(IExecutionContext context) throws TaskException {
                // Runs after the creation task and copies the created project's URL onto the model
                // object.
                CreateLocalLPAProjectTaskOutput output = new CreateLocalLPAProjectTaskOutput(fContext);
                lpaProject.setProjectUrl(output.getProjectUrl());				
			}
		});

	}
	

    /**
     * Projects finished during parsing, in document order; endDocument turns each into a task
     * chain.
     */
    private final List<LPAProject> fLPAProjects = new ArrayList<LPAProject>();
    /**
     * Project whose element is open, or null outside one; startElement and endElement check it
     * before adding to it.
     */
    private LPAProject fCurrentLPAProject;
    /**
     * Role rule open inside the current project, or null when none is open.
     */
    private RoleRule fCurrentRoleRule;

}
