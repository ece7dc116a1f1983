package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.CreateContributorResultDTO;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO;

/**
 * User administration over REST (/service/&lt;this interface&gt;/&lt;call&gt;): contributors, their
 * users in the user registry, passwords and the test mail.
 */
public interface IAdminRestService {

	CreateContributorResultDTO postContributor(ParmsPostContributor parms) throws TeamRepositoryException;

	String postMultipleNewContributors(ParmsPostMultipleContributors parms) throws TeamRepositoryException;

	String postArchiveUser(ParmsPostArchiveUser parms);

	ResultSetDTO getContributors(ParmsGetContributors parms) throws TeamRepositoryException;

	IExternalGroup[] getAllRoles() throws TeamRepositoryException;

	ContributorDTO getContributorByUUID(ParmsUUID parms) throws TeamRepositoryException;

	UserRegistryInfoDTO getUserRegistryInfo() throws TeamRepositoryException;

	void postUserPassword(ParmsPostUserPassword parms) throws TeamRepositoryException;

	void postRemoveAdminRoles() throws TeamRepositoryException;

	String getAllowAdminAccess() throws TeamRepositoryException;

	void postResetPassword(ParmsResetPassword parms) throws TeamRepositoryException;

	void postSendTestEmail(ParmsEmailAddress parms) throws TeamRepositoryException;

	/**
	 * A contributor to create (itemId "new") or change (itemId and stateId), and its user in the
	 * registry unless repoOnly.
	 */
	final class ParmsPostContributor implements IParameterWrapper {
		/**
		 * Either "new" or the id of the contributor to change.
		 */
		public String itemId;
		public String stateId;
		public String name;
		public String emailAddress;
		public String userId;
		/**
		 * The Boolean fields can be absent (null), unlike the primitive flags of
		 * ParmsPostArchiveUser.
		 */
		public Boolean archived;
		/** the photo's content location; empty removes the photo */
		public String photoLocation;
		public Long photoSize;
		public String photoContentType;
		public String photoChecksum;
		public Boolean repoOnly;
		/** a JSON array of role names */
		public String jsonRoles;
		public String password;
		/** a JSON object {"add":[licence ids], "remove":[licence ids]} */
		public String jsonLicenses;
	}

	final class ParmsPostMultipleContributors implements IParameterWrapper {
		/** a JSON array of {name, userId, emailAddress} */
		public String jsonUserInfo;
	}

	final class ParmsPostArchiveUser implements IParameterWrapper {
		public String itemId;
		/**
		 * A primitive, so it is false when the parameter is not sent.
		 */
		public boolean archived;
	}

	final class ParmsGetContributors implements IParameterWrapper {
		public boolean hideAdminGuest;
		public boolean hideAdmin;
		public boolean hideGuest;
		public boolean hideUnassigned;
		public boolean hideArchivedUsers;
		public boolean onlyArchivedUsers;
		/**
		 * Null when not sent, as these are boxed.
		 */
		public Integer pageNum;
		public Integer pageSize;
		/** a LIKE pattern, or a licence id when isLicenseSearch */
		public String searchTerm;
		/** name, userId or emailaddress; all three without it */
		public String searchField;
		public String sortBy;
		public String sortOrder;
		/** a JSON array of {itemId} or {userId} */
		public String filterOutUsers;
		/** a licence id whose holders are left out */
		public String licenseFilter;
		/**
		 * When set, searchTerm is read as a licence id, not as a pattern.
		 */
		public boolean isLicenseSearch;
	}

	final class ParmsUUID implements IParameterWrapper {
		/**
		 * The UUID as a string.
		 */
		public String uuid;
	}

	final class ParmsPostUserPassword implements IParameterWrapper {
		public String userId;
		public String oldPassword;
		public String newPassword;
	}

	final class ParmsResetPassword implements IParameterWrapper {
		public String userId;
		/** where the new password is mailed (addresses separated by commas); the user's own without it */
		public String emailAddresses;
	}

	final class ParmsEmailAddress implements IParameterWrapper {
		public String emailAddress;
	}
}
