/*
 * Passes user and group calls to the user registry that the provider service supplies. It also
 * adds some behaviour of its own. The registry type comes from configuration, and the application
 * groups are built from the permission service's group names rather than read from the registry.
 * Changing a password first checks the old one. Resetting a password generates a random one,
 * stores it in the registry and mails it. Disabling the administrator removes the registry user
 * named by the ADMIN constant.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ExternalGroup;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistry;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistryProviderService;

import java.security.SecureRandom;
import java.util.Base64;

import javax.mail.MessagingException;

/**
 * The user registry in use, through the registry provider.
 */
public class ExternalUserRegistryService extends AbstractService implements IExternalUserRegistryService {

	private static final String USER_REGISTRY_TYPE = "user.registry.type"; //$NON-NLS-1$
	private static final String ADMIN_USERID = "ADMIN"; //$NON-NLS-1$

	/**
	 * Looks up the registry through the provider service on every call, so this service keeps no
	 * registry in its own state.
	 */
	private IUserRegistry getRegistry() {
		return getService(IUserRegistryProviderService.class).getUserRegistry();
	}

	public String getExternalRegistryType() {
		return getStringConfigProperty(USER_REGISTRY_TYPE);
	}

	public boolean isExternalRegistryWriteable() {
		return getRegistry().isWriteable();
	}

	public boolean isExternalRegistryQueryable() {
		return getRegistry().isQueryable();
	}

	public IExternalUser fetchUser2(String userId) throws TeamRepositoryException {
		return getRegistry().fetchUser(userId);
	}

	public String[] fetchGroupsForUser(String userId) throws TeamRepositoryException {
		return getRegistry().fetchGroupsForUser(userId);
	}

	public IExternalGroup[] listApplicationGroups2() {
		// Builds one group per name in ALL_GROUPS, in the same order, with only its name set. The
		// registry is not consulted.
		IExternalGroup[] groups = new IExternalGroup[IPermissionService.ALL_GROUPS.length];
		for (int i = 0; i < groups.length; i++) {
			ExternalGroup group = RepositoryFactory.eINSTANCE.createExternalGroup();
			group.setName(IPermissionService.ALL_GROUPS[i]);
			groups[i] = group;
		}
		return groups;
	}

	public String[] listAllReadOnlyAttributes() throws TeamRepositoryException {
		return getRegistry().listAllReadOnlyAttributes();
	}

	public void addExternalUser(String userId, String password, String name, String emailAddress, String[] groups) throws TeamRepositoryException {
		getRegistry().addExternalUser(userId, password, name, emailAddress, groups, false);
	}

	public void updateExternalUser(String userId, String name, String emailAddress, String[] groups) throws TeamRepositoryException {
		getRegistry().updateExternalUser(userId, name, emailAddress, groups);
	}

	public void changePassword(String userId, String oldPassword, String newPassword) throws TeamRepositoryException {
		IUserRegistry registry = getRegistry();
		// A wrong old password fails with PermissionDeniedException before anything in the
		// registry changes.
		if (!registry.validateUserCredentials(userId, oldPassword)) {
			throw new PermissionDeniedException(NLS.bind("The old password of {0} is not right", userId)); //$NON-NLS-1$
		}
		registry.changePassword(userId, oldPassword, newPassword, false);
	}

	public void disableAdminUser() throws TeamRepositoryException {
		getRegistry().removeExternalUser(ADMIN_USERID);
	}

	public void resetPassword(String userId, String emailAddresses) throws TeamRepositoryException {
		IUserRegistry registry = getRegistry();
		// A null, empty or whitespace-only address list falls back to the user's own email address
		// from the registry.
		if (emailAddresses == null || emailAddresses.trim().length() == 0) {
			emailAddresses = registry.fetchUser(userId).getEmailAddress();
		}
		// Nine random bytes encode to twelve URL-safe Base64 characters with no padding, because 9
		// is a multiple of 3 (9 / 3 × 4 = 12).
		byte[] random = new byte[9];
		new SecureRandom().nextBytes(random);
		String password = Base64.getUrlEncoder().encodeToString(random);
		// The old password is passed as null because a reset does not know it. The password is
		// changed before the mail is sent, so if mailing fails the new password is already in
		// effect.
		registry.changePassword(userId, null, password, false);
		IMailerService mailer = getService(IMailerService.class);
		try {
			mailer.sendMail(mailer.getDefaultSender(), emailAddresses, Messages.getServerString("ExternalUserRegistryService.ResetPasswordSubject"), //$NON-NLS-1$
					NLS.bind(Messages.getServerString("ExternalUserRegistryService.ResetPasswordMessage"), userId, password), null); //$NON-NLS-1$
		} catch (MessagingException e) {
			// Wraps the mail failure. The message names the user but not the generated password.
			throw new TeamRepositoryException(NLS.bind("The new password of {0} could not be mailed", userId), e); //$NON-NLS-1$
		}
	}
}
