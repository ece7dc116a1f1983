package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.customization.WriteableTeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.internal.common.service.IProcessDefinitionTranslationService;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.PermissionsLogUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;

public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {

	private IProcessDefinitionTranslationService getProcessDefinitionTranslationService() {
		return (IProcessDefinitionTranslationService) getService(IProcessDefinitionTranslationService.class);
	}

	private IProcessServerService getProcessServerService() {
		return (IProcessServerService) getService(IProcessServerService.class);
	}

	private ILicenseService getLicenseService() {
		return (ILicenseService) getService(ILicenseService.class);
	}

	private IAccessGroupService getAccessGroupService() {
		return (IAccessGroupService) getService(IAccessGroupService.class);
	}
		
	// Change types: 0 project, 1 team, 2 development line, 3 iteration type, 4 iteration;
	// 5 to 8 are the wildcard revocations of 1 to 4.
	private String processPermissionChanges(ExtensionDTO[] extensionPermissions,
			boolean grant, boolean processSpecificationChange, int changeType, String itemId, String roleId, ConfigurationPath iterationPath, String operationId, String[] actionPaths, String xmlSource) throws TeamRepositoryException {
		
		// Each pass re-parses the current text, so the offsets returned by the model always refer
		// to the XML as already edited by earlier passes. Edits are spliced into this buffer in
		// place, leaving the rest of the document untouched.
		StringBuffer changedSpec = new StringBuffer(xmlSource); // we use a StringBuffer instead of a String, so we can just replace a part of the XML.
		// One model change per action path. With two action paths the second path is computed
		// against the text produced by the first.
		for (int i = 0; i < actionPaths.length; i++) {
			
			// The model is rebuilt on every pass rather than once before the loop, because an
			// earlier splice shifts the offsets a reused model would report.
			AbstractModel model = createModel(processSpecificationChange, changedSpec);
		    ProcessModelChange[] changes = new ProcessModelChange[0];
		    // The configuration path joins the operation id and the action path with the "~#_~#"
		    // separator. For example, operation "op" and action "a/b" give "op~#_~#a/b".
		    ConfigurationPath[] paths = new ConfigurationPath[] {new ConfigurationPath(operationId + "~#_~#" + actionPaths[i])};

			// For grants, change types 5 to 8 match no case, so nothing changes and the text is
			// returned as it was.
			if (grant) {
			    switch (changeType) {
			    case 0:
			    	// The extension permissions are handed to the model before each grant or
			    	// revoke. Project changes use the project permission set, and every other type
			    	// uses the team permission set.
			    	model.setProjectPermissions(extensionPermissions);
			    	// The cast only succeeds when processSpecificationChange is true, because only
			    	// that path builds a WriteableProcessSpecificationModel. Type 0 with a team
			    	// customization throws ClassCastException.
			    	changes = ((WriteableProcessSpecificationModel) model).grantProjectConfigurationPermissions(roleId, paths);
			    	break;
			    case 1:
			    	model.setTeamPermissions(extensionPermissions);
			    	changes = model.grantTeamConfigurationPermissions(roleId, paths);
			    	break;
			    case 2:
				    model.setTeamPermissions(extensionPermissions);
					changes = model.grantDevelopmentLinePermissions(itemId, roleId, paths);
					break;
			    case 3:
			    	model.setTeamPermissions(extensionPermissions);
			    	changes = model.grantIterationTypePermissions(itemId, roleId, paths);
			    	break;
			    case 4:
			    	model.setTeamPermissions(extensionPermissions);
			    	changes = model.grantIterationPermissions(itemId, iterationPath, roleId, paths);
			    	break;
			    }
			} else {
				switch (changeType) {
				case 0:
			    	model.setProjectPermissions(extensionPermissions);
					changes = ((WriteableProcessSpecificationModel) model).revokeProjectConfigurationPermissions(roleId, paths);
					break;
				case 1:
				case 5:
			    	model.setTeamPermissions(extensionPermissions);
					// Types 5 to 8 share the revoke call of types 1 to 4. The trailing boolean is
					// true only for the wildcard variant.
					changes = model.revokeTeamConfigurationPermissions(roleId, paths, (changeType == 5));
					break;
				case 2:
				case 6:
				    model.setTeamPermissions(extensionPermissions);
					changes = model.revokeDevelopmentLinePermissions(itemId, roleId, paths, changeType == 6);
					break;
				case 3:
				case 7:
			    	model.setTeamPermissions(extensionPermissions);
					changes = model.revokeIterationTypePermissions(itemId, roleId, paths, changeType == 7);
					break;
				case 4:
				case 8:
			    	model.setTeamPermissions(extensionPermissions);
					changes = model.revokeIterationPermissions(itemId, iterationPath, roleId, paths, changeType == 8);
					break;
				}
			}
			// Only the first returned change is applied. An empty array or a null first entry
			// leaves the text unchanged for this action path.
			if (changes.length > 0 && changes[0] != null) {
			    changedSpec.replace(changes[0].getStartOffset(), changes[0].getEndOffset(), changes[0].getXMLSourceChange());
			}
		}
		return changedSpec.toString();
	}
	    
	private AbstractModel createModel(boolean processSpecificationChange, StringBuffer changedSpec) throws TeamRepositoryException {
		AbstractModel model = null;
		if (processSpecificationChange) {
			model = createProcessSpecificationModel(changedSpec.toString());
		} else {
			model = createTeamCustomizationModel(changedSpec.toString());
		}
		
		// An empty source is filled with the document the model was initialized from. For a team
		// customization this is the default XML, so later offsets match the model.
		if (changedSpec.toString().equals("")) {
			changedSpec.replace(0, 0, model.getCurrentDocument().get());
		}
		
		return model;
	}


    private ProcessSpecificationModel createProcessSpecificationModel(String specificationXML) throws TeamRepositoryException {
        ProcessSpecificationModel model = new WriteableProcessSpecificationModel() {
            protected ModelGenerator createModelGenerator() {
                ModelGenerator generator = new ModelGenerator(this);
                // Element offsets are required so that the start and end offsets of a change can
                // be used to replace text in the source.
                generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
                return generator;
            }
        };
        
        // A null source leaves the model uninitialized instead of failing.
        if (specificationXML != null) {
            // initialize reports a parse failure by returning the exception, which is rethrown
            // here as a TeamRepositoryException.
            Exception initializeException = model.initialize(specificationXML);
            if (initializeException != null) {
                throw new TeamRepositoryException(initializeException);
            }
        }
            
        return model;
    }
    
    
    private TeamCustomizationModel createTeamCustomizationModel(String customizationXML) throws TeamRepositoryException {
        WriteableTeamCustomizationModel model = new WriteableTeamCustomizationModel() {
            protected ModelGenerator createModelGenerator() {
                ModelGenerator generator = new ModelGenerator(this);
                generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
                return generator;
            }
        };
        if (customizationXML != null) {
            // An empty customization starts from the default XML and is flagged as new. A null
            // customization skips initialization entirely.
            if (customizationXML.length() == 0) {
                customizationXML = WriteableTeamCustomizationModel.getDefaultXML();
                model.setNewCustomization(true);
            }
            Exception initializeException = model.initialize(customizationXML);
            if (initializeException != null) {
                throw new TeamRepositoryException(initializeException);
            }
        }
        
        return model;
    }
    
	private String createStringFromContent(IContent content) throws TeamRepositoryException {
		// Missing content reads as an empty string, which createModel later treats as an empty
		// document.
		if (content == null) {
			return "";
		}
		IContentService service = getContentService();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		service.retrieveContent(content, stream);
		try {
			// The bytes are decoded with the encoding recorded on the content. An encoding the JVM
			// does not know is rethrown as a TeamRepositoryException.
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private String changePermissions(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, String specificationXML) throws TeamRepositoryException {
		// If none of the five permission groups has changes, the XML is returned as given and no
		// logging request is opened.
		if (!hasChanges(projectAreaParms.jsonProjectConfigurationPermissions) && !hasChanges(projectAreaParms.jsonTeamConfigurationPermissions) 
		        && !hasChanges(projectAreaParms.jsonDevelopmentLinePermissions) && !hasChanges(projectAreaParms.jsonIterationTypePermissions)
		        && !hasChanges(projectAreaParms.jsonIterationPermissions)) {
			return specificationXML;
		}
		
		PermissionsLogUtil logUtil = new PermissionsLogUtil(getServiceContext(), "change permissions during project save"); // $NON-NLS-1$

		logUtil.enterRequest();
		
		// This content key is passed to every change below. The development line path uses the
		// same literal directly.
		String contentKey = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$

		IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(projectArea.getOwningApplicationKey(), projectArea.getItemId().getUuidValue());
		ProcessExtensionDataReader reader = new ProcessExtensionDataReader(processExtensions, projectArea, this);
		
		// The groups are applied in a fixed order: project, team, development line, iteration
		// type, iteration. Each step receives the XML produced by the step before it.
		if (hasChanges(projectAreaParms.jsonProjectConfigurationPermissions)) {
		    String errorMessageBinding = "projectAreaParms.jsonProjectConfigurationPermissions"; //$NON-NLS-1$
			// Type 0 uses the project permission set. All later groups use the team permission
			// set.
			specificationXML = changeConfigurationPermissions(projectAreaParms.jsonProjectConfigurationPermissions, projectArea, reader.getProjectPermissions(), errorMessageBinding, 0, contentKey, specificationXML);
		}
		
		if (hasChanges(projectAreaParms.jsonTeamConfigurationPermissions)) {
            String errorMessageBinding = "projectAreaParms.jsonTeamConfigurationPermissions"; //$NON-NLS-1$
			specificationXML = changeConfigurationPermissions(projectAreaParms.jsonTeamConfigurationPermissions, projectArea, reader.getTeamPermissions(), errorMessageBinding, 1, contentKey, specificationXML);
		}
		if (hasChanges(projectAreaParms.jsonDevelopmentLinePermissions)) {
			specificationXML = changeDevelopmentLinePermissions(projectAreaParms, projectArea, reader.getTeamPermissions(), specificationXML);
		}
		
		if (hasChanges(projectAreaParms.jsonIterationTypePermissions)) {
		    String errorMessageBinding = "projectAreaParms.jsonIterationTypePermissions"; //$NON-NLS-1$
		    specificationXML = changeIterationTypePermissions(projectAreaParms.jsonIterationTypePermissions, projectArea, reader.getTeamPermissions(), contentKey, errorMessageBinding, specificationXML);
		}
		
		if (hasChanges(projectAreaParms.jsonIterationPermissions)) {
		    String errorMessageBinding = "projectAreaParms.jsonIterationPermissions"; //$NON-NLS-1$
		    specificationXML = changeIterationPermissions(projectAreaParms.jsonIterationPermissions, projectArea, reader.getTeamPermissions(), contentKey, errorMessageBinding, specificationXML);
		}
		
		logUtil.leaveRequest();
		
		return specificationXML;
	}

    
    private String changeIterationPermissions(String[] jsonIterationPermissions, IProcessArea processArea, 
            ExtensionDTO[] extensionPermissions, String contentKey, String errorMessageBinding, String xmlSource)
            throws TeamRepositoryException {
        for (int i = 0; i < jsonIterationPermissions.length; i++) {
            JSONObject iterationPermissions;
            try {
                iterationPermissions = JSONObject.parse(new StringReader(jsonIterationPermissions[i]));
            }
            catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            // A parameter that parses to null is skipped without error.
            if (iterationPermissions != null) {
                JSONObject iterationPermissionsGranted = (JSONObject)iterationPermissions.get("granted"); //$NON-NLS-1$
                if (iterationPermissionsGranted != null) {
                    // Grants are applied before revocations within one parameter.
                    xmlSource = changeIterationPermissions(processArea, extensionPermissions, true, contentKey, xmlSource, iterationPermissionsGranted);
                }
                JSONObject iterationPermissionsRevoked = (JSONObject)iterationPermissions.get("revoked"); //$NON-NLS-1$
                // An error is raised only when both "granted" and "revoked" are absent. The
                // message names "revoked" in either case.
                if (iterationPermissionsRevoked == null) {
                    if (iterationPermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                else {
                    xmlSource = changeIterationPermissions(processArea, extensionPermissions, false, contentKey, xmlSource, iterationPermissionsRevoked);
                }
            }
        }
        return xmlSource;
    }

    /**
     * This overload is used for both grants and revocations; the grant flag decides which,
     * whatever the parameter name suggests.
     */
    @SuppressWarnings("unchecked")
    private String changeIterationPermissions(IProcessArea processArea, ExtensionDTO[] extensionPermissions,
            boolean grant, String contentKey, String xmlSource, JSONObject iterationPermissionsRevoked)
            throws TeamRepositoryException {
        // Expected shape: development line id, then iteration path, then role to paths. A missing
        // map leaves the XML unchanged.
        JSONObject devLineToIterationPaths = (JSONObject)iterationPermissionsRevoked.get("developmentLineToIterationPaths"); //$NON-NLS-1$
        if (devLineToIterationPaths != null) {
            Set devLineIds = devLineToIterationPaths.keySet();
            for (Iterator itr = devLineIds.iterator(); itr.hasNext();) {
                String devLineId = (String) itr.next();
                JSONObject iterationPathsToRoleToPaths = (JSONObject)devLineToIterationPaths.get(devLineId);
                if (iterationPathsToRoleToPaths != null) {
                    Set iterationPaths = iterationPathsToRoleToPaths.keySet();
                    for (Iterator paths = iterationPaths.iterator(); paths.hasNext();) {
                        String iterationPath = (String) paths.next();
                        // Each iteration path key becomes a ConfigurationPath, and change type 4
                        // is used.
                        JSONObject roleToPaths = (JSONObject)iterationPathsToRoleToPaths.get(iterationPath);
                        xmlSource = changePermissions(grant, 4, processArea, extensionPermissions, roleToPaths, devLineId, new ConfigurationPath(iterationPath), contentKey, xmlSource);
                    }
                }
            }
            return xmlSource;
        }
        return xmlSource;
    }

    private String changeIterationTypePermissions(String[] jsonIterationTypePermissions, IProcessArea processArea,
            ExtensionDTO[] extensionPermissions, String contentKey, String errorMessageBinding, String xmlSource)
            throws TeamRepositoryException {
        for (int i = 0; i < jsonIterationTypePermissions.length; i++) {
            JSONObject iterationTypePermissions;
            try {
                iterationTypePermissions = JSONObject.parse(new StringReader(jsonIterationTypePermissions[i]));
            }
            catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (iterationTypePermissions != null) {
                JSONObject iterationTypePermissionsGranted = (JSONObject)iterationTypePermissions.get("granted"); //$NON-NLS-1$
                if (iterationTypePermissionsGranted != null) {
                    xmlSource = changeIterationTypePermissions(processArea, extensionPermissions, true, contentKey, xmlSource, iterationTypePermissionsGranted);
                }
                JSONObject iterationTypePermissionsRevoked = (JSONObject)iterationTypePermissions.get("revoked"); //$NON-NLS-1$
                if (iterationTypePermissionsRevoked == null) {
                    if (iterationTypePermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                else {
                    xmlSource = changeIterationTypePermissions(processArea, extensionPermissions, false, contentKey, xmlSource, iterationTypePermissionsRevoked);
                }
            }
        }
        return xmlSource;
    }

    @SuppressWarnings("unchecked")
    private String changeIterationTypePermissions(IProcessArea processArea, ExtensionDTO[] extensionPermissions,
            boolean grant, String contentKey, String xmlSource, JSONObject iterationTypePermissionsRevoked)
            throws TeamRepositoryException {
        // Expected shape: iteration type id, then roles to operations, applied with change type 3
        // and no iteration path.
        JSONObject idToRoleToOperations = (JSONObject)iterationTypePermissionsRevoked.get("idToRolesToOperations"); //$NON-NLS-1$
        if (idToRoleToOperations != null) {
            Set itemIds = idToRoleToOperations.keySet();
            for (Iterator itr = itemIds.iterator(); itr.hasNext();) {
                String iterationTypeId = (String) itr.next();
                xmlSource = changePermissions(grant, 3, processArea, extensionPermissions, (JSONObject)idToRoleToOperations.get(iterationTypeId), iterationTypeId, null, contentKey, xmlSource);
            }
            return xmlSource;
        }
        return xmlSource;
    }

    private String changeDevelopmentLinePermissions(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea,
            ExtensionDTO[] extensionPermissions, String specificationXML)
            throws TeamRepositoryException {
        for (int i = 0; i < projectAreaParms.jsonDevelopmentLinePermissions.length; i++) {
            JSONObject devLinePermissions;
            try {
                devLinePermissions = JSONObject.parse(new StringReader(projectAreaParms.jsonDevelopmentLinePermissions[i]));
            }
            catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonDevelopmentLinePermissions"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (devLinePermissions != null) {
                JSONObject devLinePermissionsGranted = (JSONObject)devLinePermissions.get("granted"); //$NON-NLS-1$
                if (devLinePermissionsGranted != null) {
                    specificationXML = changeDevelopmentLinePermissions(projectArea, extensionPermissions, true, specificationXML, devLinePermissionsGranted);
                }
                JSONObject devLinePermissionsRevoked = (JSONObject)devLinePermissions.get("revoked"); //$NON-NLS-1$
                if (devLinePermissionsRevoked == null) {
                    if (devLinePermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                else {
                    specificationXML = changeDevelopmentLinePermissions(projectArea, extensionPermissions, false, specificationXML, devLinePermissionsRevoked);
                }
            }
        }
        return specificationXML;
    }

    @SuppressWarnings("unchecked")
    private String changeDevelopmentLinePermissions(IProjectArea projectArea, ExtensionDTO[] extensionPermissions,
            boolean grant, String specificationXML, JSONObject devLinePermissionsRevoked)
            throws TeamRepositoryException {
        // Expected shape: development line id, then roles to operations, applied with change type
        // 2.
        JSONObject idToRoleToOperations = (JSONObject)devLinePermissionsRevoked.get("idToRolesToOperations"); //$NON-NLS-1$
        if (idToRoleToOperations != null) {
            Set itemIds = idToRoleToOperations.keySet();
            for (Iterator itr = itemIds.iterator(); itr.hasNext();) {
                String devLineId = (String) itr.next();
                specificationXML = changePermissions(grant, 2, projectArea, extensionPermissions, (JSONObject)idToRoleToOperations.get(devLineId), devLineId, null, "com.ibm.team.internal.process.40.compiled.xml", specificationXML); //$NON-NLS-1$
            }
            return specificationXML;
        }
        return specificationXML;
    }
	
    /**
     * typeOfChange is 0 for project and 1 for team configuration permissions. The
     * errorMessageBinding names the parameter that failed to parse.
     */
    private String changeConfigurationPermissions(String[] allConfigurationPermissions, IProcessArea processArea, ExtensionDTO[] extensionPermissions, String errorMessageBinding, int typeOfChange, String contentKey, String sourceXML) throws TeamRepositoryException {
        for (int i = 0; i < allConfigurationPermissions.length; i++) {
            JSONObject configurationPermissions;
            try {
                configurationPermissions = JSONObject.parse(new StringReader(allConfigurationPermissions[i]));
            }
            catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (configurationPermissions != null) {
                JSONObject projectConfigurationPermissionsGranted = (JSONObject)configurationPermissions.get("granted"); //$NON-NLS-1$
                if (projectConfigurationPermissionsGranted != null) {
                    // Only the "rolesToOperations" member is read, with no item id and no
                    // iteration path.
                    sourceXML = changePermissions(true, typeOfChange, processArea, extensionPermissions, (JSONObject)projectConfigurationPermissionsGranted.get("rolesToOperations"), null, null, contentKey, sourceXML); //$NON-NLS-1$
                }
                JSONObject configurationPermissionsRevoked = (JSONObject)configurationPermissions.get("revoked"); //$NON-NLS-1$
                if (configurationPermissionsRevoked == null) {
                    if (projectConfigurationPermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                else {
                    sourceXML = changePermissions(false, typeOfChange, processArea, extensionPermissions, (JSONObject)configurationPermissionsRevoked.get("rolesToOperations"), null, null, contentKey, sourceXML); //$NON-NLS-1$
                }
            }
        }
        return sourceXML;
    }

}
