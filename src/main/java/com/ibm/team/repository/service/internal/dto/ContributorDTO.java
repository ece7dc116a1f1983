package com.ibm.team.repository.service.internal.dto;

import java.util.List;

/**
 * A contributor as the user administration shows it.
 */
public interface ContributorDTO {

	/**
	 * Each setter matches a DtoPackage feature of the same name. archived and photoExists are
	 * nullable there, so false is still written.
	 */
	void setName(String name);

	void setEmailAddress(String emailAddress);

	void setUserId(String userId);

	void setItemId(String itemId);

	void setStateId(String stateId);

	void setArchived(boolean archived);

	void setPhotoExists(boolean photoExists);

	void setPhotoPath(String photoPath);

	/**
	 * The names of the user's roles (String).
	 */
	List<String> getRoles();
}
