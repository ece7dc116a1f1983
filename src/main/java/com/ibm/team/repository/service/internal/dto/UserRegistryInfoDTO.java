package com.ibm.team.repository.service.internal.dto;

import java.util.List;

/**
 * What the user registry in use allows.
 */
public interface UserRegistryInfoDTO {

	/**
	 * The flags have setters; the read-only attribute names are reached only through the getter.
	 */
	void setWritable(boolean writable);

	void setQueryable(boolean queryable);

	/**
	 * The names of the user attributes that cannot be changed (String).
	 */
	List<String> getReadOnlyAttributes();
}
