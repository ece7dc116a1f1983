package com.ibm.team.repository.service.db.provider;

/**
 * A database location as the server's settings give it.
 */
public interface IJDBCLocation {

	/**
	 * @return a string that is the same for every location naming the same database
	 */
	String getUniqueLocationString();
}
