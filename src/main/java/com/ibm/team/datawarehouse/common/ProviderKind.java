package com.ibm.team.datawarehouse.common;

/**
 * Where a table's data lies: the server's own data or the remote warehouse.
 */
public enum ProviderKind {
	/**
	 * A new table descriptor has no provider kind set, so getProviderKind returns null there, not
	 * LOCAL.
	 */
	LOCAL, REMOTE
}
