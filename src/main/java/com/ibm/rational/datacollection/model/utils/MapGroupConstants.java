package com.ibm.rational.datacollection.model.utils;

/**
 * The map groups the schedule runs, by area: the operational data store first (with licensing),
 * then the data marts. A map group not listed here is not run.
 */
public class MapGroupConstants {

	private MapGroupConstants() {
	}

	/**
	 * The arrays are shared and can be changed: a caller that alters an entry alters which map
	 * groups every later reader sees.
	 */
	public static final String[] ODS_MAPGROUPS = { "ODS", "ODS_LOOKUP", "ODS_SQL", "ODS_REST" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	public static final String[] LICENSES_MAPGROUPS = { "LICENSING" }; //$NON-NLS-1$
	public static final String[] DATAMART_MAPGROUPS = { "DATAMART", "DATAMART_SQL" }; //$NON-NLS-1$ //$NON-NLS-2$
}
