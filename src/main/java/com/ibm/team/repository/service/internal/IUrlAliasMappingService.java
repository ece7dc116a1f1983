package com.ibm.team.repository.service.internal;

/**
 * Maps the URLs the server stored to the aliases they stand under after a rename.
 */
public interface IUrlAliasMappingService {

	/**
	 * @return the alias of the URL, or the URL if none is mapped
	 */
	String getMappedUrlAlias(String url);
}
