package com.ibm.team.repository.service.internal.permission;

import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.permission.SecurityHelper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PermissionService extends AbstractService implements IPermissionService
{

    private static final String NLS_UNKNOWN_USER="_NoId.PermissionService.UnknownUser";
    private static final String NLS_USER_IS_NOT_AUTHORIZED_TO_PERFORM_THE_OPERATION="_NoId.PermissionService.UserIsNotAuthorizedToPerformTheOperation";
    private static final String NLS_USER_IS_NOT_AUTHORIZED_TO_PERFORM_THE_OPERATION_GENERIC="_NoId.PermissionService.UserIsNotAuthorizedToPerformTheOperationGeneric";

    private static final Logger LOGGER = Logger.getLogger(PermissionService.class);

    static {
        LOGGER.setLevel(Level.INFO);
    }

    /**
     * Rejects null before delegating, so callers of the one-argument form get the same error as
     * the two-argument form. The denial message then uses the generic text without an operation
     * description.
     */
    public void assertPermission(String roleName) throws PermissionDeniedException {
        if (roleName == null) {
            throw new IllegalArgumentException("The parameter 'roleName' must not be null."); //$NON-NLS-1$
        }
        assertPermissionWithMessage(roleName, null);
    }

    @Override
    public void assertJazzAdmins() throws PermissionDeniedException {
        assertPermissionWithMessage("JazzAdmins", null);
    }

    public void assertPermissionWithMessage(String roleName,
                                            String operationDescription) throws PermissionDeniedException {

        if (roleName == null) {
            throw new IllegalArgumentException("The parameter 'roleName' must not be null."); //$NON-NLS-1$
        }

        // JazzGuests succeeds without consulting the context at all, so no role check and no CSRF
        // check run for it.
        if (roleName.equals("JazzGuests")) {
            // Guests are allowed any operation.
            return;
        }

        assertPermissionUsingJ2EERoles(roleName, operationDescription);
    }
    
    private boolean isImpersonatingUser () {
    	TeamServiceContext context = TeamServiceContext.getCurrent();
    	return context.isImpersonatingUser();
    }
    
    
    private boolean isAdmin() {
    	IContributorRecordHandle handle = getAuthenticatedContributorRecord();
    	return handle != null && handle.getItemId().equals(ContributorRecord.ADMIN_UUID);
    }
    
    private boolean isAdminRole (String roleName) {
    	return roleName.equals("JazzAdmins");
    }
    
    private boolean isProjectAdminRole (String roleName) {
    	return roleName.equals("JazzProjectAdmins");
    }
    
    private boolean isUserRole (String roleName) {
    	return roleName.equals("JazzUsers");
    }

    private String constructPermissionDeniedExceptionMessage(
    			String roleName,
                String operationDescription) 
    {
        // When the context has no user id, the localized unknown-user text is used so the message
        // always names someone.
        String contributorUserId = getLoggedInContributorUserId();
        if (contributorUserId == null) {
           contributorUserId = Messages.getClientString(NLS_UNKNOWN_USER);
        }
        String permissionDeniedError = null;
        // The generic message receives only the role. The specific message receives the operation
        // description first and the role second, so argument order must match each template.
        if (operationDescription == null) {
            permissionDeniedError = NLS.bind(Messages.getClientString(NLS_USER_IS_NOT_AUTHORIZED_TO_PERFORM_THE_OPERATION_GENERIC), contributorUserId, new Object[] {roleName});
        } else {
            permissionDeniedError = NLS.bind(Messages.getClientString(NLS_USER_IS_NOT_AUTHORIZED_TO_PERFORM_THE_OPERATION), contributorUserId, new Object[] {operationDescription, roleName});
        }
        return permissionDeniedError;
    }

    /**
     * 
     * This method uses JavaEE compliant ways to validate the role of the user.
     * 
     * MOREOVER, WE DO A CSRF CHECK FOR ADMIN AND PROJECT ADMIN ROLES.
     * Users in JAZZ_ADMIN_ROLE and JAZZ_PROJECT_ADMIN_ROLE are the main target of CSRF attacks.
     */
    private void assertPermissionUsingJ2EERoles(
    			String roleName,
                String operationDescription) throws PermissionDeniedException {
    	
    	ITeamServiceContext context = getContext();
    	
    	// The direct role test comes first. The exceptions below are only evaluated when it fails,
    	// and any one of them is enough to allow the call.
    	boolean userInRole = context.isUserInRole(roleName);
    	if(!userInRole){

    		// User does not have the role. 
    		// But lets provide exception for some specific cases:
    		
    		// 1. User is impersonating another user.
    		boolean allowRoleAssert=false;
    		
    		// An impersonating session passes every role, including JazzAdmins. The CSRF check
    		// further down still runs for admin and project admin roles.
    		if(isImpersonatingUser()){
    			allowRoleAssert=true;
    		}
    		// 2. An Admin is allowed any work.
    		if(isAdmin()){
    			allowRoleAssert=true;
    		}

    		// 3. JazzAdmin is allowed certain roles.
    		if(!isAdminRole(roleName)){
    			// If the user roleName is not Jazz Admin, allow it for the Jazz Admins
    			if(context.isUserInRole("JazzAdmins")){
    				allowRoleAssert=true;
    			}
    		}
    		
    		// 4. JazzProjectAdmin is allowed certain roles.
    		if(isUserRole(roleName)){
    			// If the user roleName is Jazz User, allow it for the ProjectAdmins
    			if(context.isUserInRole("JazzProjectAdmins")){
    				allowRoleAssert=true;
    			}
    		}

    		if(!allowRoleAssert){
	        
    			String message = constructPermissionDeniedExceptionMessage(roleName,operationDescription);
    			// Construct and throw the exception
    			throw new PermissionDeniedException(message);
    		}
    	}    	
    	
    	// We use the logged-in user's role for the assertion, although it can be that the actual user is 
    	// impersonated.
    	if(isRoleProtectedFromCSRF(roleName)){
    		SecurityHelper.preventCSRF();
    	}
    }
    
    
	/**
	 * Returns true if the role is a admin or project admin roles.
	 */
	private boolean isRoleProtectedFromCSRF(String roleName) {
		// Only JazzAdmins and JazzProjectAdmins are protected. JazzUsers and other roles skip the
		// CSRF check.
		if(!(isAdminRole(roleName) || isProjectAdminRole(roleName))){
    		return false;
    	}
		return true;
	}
	
	/**
	 * Returns TeamServiceContext associated with the current user.
	 */
	private ITeamServiceContext getContext(){
		return TeamServiceContext.getCurrent();
	}
    
    /**
     * Returns the logged-in user name.
     */
    private String getLoggedInContributorUserId(){
    	return getContext().getUserid();
    }
    
}
