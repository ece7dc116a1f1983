/*
 * Builds SQL text for dimension-table lookups and runs those lookups, turning a name, date or
 * timestamp into the integer id of the matching dimension row. Each ...SQL builder returns a query
 * with one ? parameter. A caller prepares that query once and passes it to the matching lookup
 * method that takes a PreparedStatement; that method binds the value, reads column 1 of the first
 * row and closes only the ResultSet, leaving the statement to the caller. The platform, customer
 * priority and getDateId lookups prepare and close their own statement. Every lookup returns -1
 * when no row matches.
 */
package com.ibm.team.datawarehouse.service.starjobs.util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Helper class for dimension lookups in ETL Jobs.
 */
public class ETLLookups {

	/**
	 * The parameter is compared with UPPER(NAME), so a mixed-case value such as 'Approved' cannot
	 * match; pass the upper-cased state name to lookupTestCaseState or lookupDimensionId.
	 */
	public static String lookupTestCaseStateIdSQL(String schemaName) {
		StringBuilder querySQL = new StringBuilder();
		querySQL.append("SELECT\tSTATE_ID, UPPER(NAME) AS NAME FROM ");
		querySQL.append(schemaName).append(".D_TESTCASE_STATE WHERE UPPER(NAME) = ? ");
		return querySQL.toString();
	}

	/**
	 * Argument order differs from the text order: ("S", "VERDICT_ID", "D_VERDICT") gives SELECT
	 * VERDICT_ID,UPPER(NAME) AS NAME FROM S.D_VERDICT WHERE UPPER(NAME) = ?. The identifiers are
	 * placed in the SQL text and are not bound as parameters.
	 */
	public static String lookupIdWithNameSQL(String schemaName, String id, String tableName) {
		String querySQL = String.format("SELECT %s,UPPER(NAME) AS NAME FROM %s.%s WHERE UPPER(NAME) = ? ",id,schemaName,tableName);
		return querySQL;
	}
	
	public static String lookupVerdictIdSQL(String schemaName) {
		StringBuilder querySQL = new StringBuilder();
		querySQL.append("SELECT VERDICT_ID, UPPER(NAME) AS NAME FROM ");
		querySQL.append(schemaName).append(".D_VERDICT WHERE UPPER(NAME) = ? ");
		return querySQL.toString();
	}	
	
    /**
     * Identifiers are double-quoted, so the schema name must match its stored case exactly, and
     * NAME is compared case-sensitively. A null or empty schema returns -1 without any database
     * call.
     */
    public static int lookupPlatformId(Connection dw, String ODSSchemaName, String name) throws SQLException {
        if (ODSSchemaName == null || ODSSchemaName.length() == 0 )
        		return -1;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            s = dw.prepareStatement(
                String.format("SELECT \"PLATFORM_ID\", \"NAME\" FROM \"%s\".\"D_PLATFORM\" WHERE \"NAME\" = ?", ODSSchemaName) //$NON-NLS-1$
                );
            s.setString(1,name);
            int platformId = -1;
            r = s.executeQuery();
            // If several rows share the name, the id of the last row read is kept.
            while (r.next()) {
                platformId = r.getInt(1);
            }
            return platformId;
        } finally {
            if (r != null)
                r.close();
            if (s != null)
                s.close();
        }   
    }

    /**
     * Unlike lookupDateSQL this also selects PERIOD_START_DATE; lookupDateId reads only column 1,
     * so it works with either query.
     */
    public static String lookupDateIdSQL(String schemaName) {
		StringBuilder querySQL = new StringBuilder();
		querySQL.append("SELECT DATE_ID, PERIOD_START_DATE FROM ");
		querySQL.append(schemaName).append(".D_DATE WHERE PERIOD_START_DATE = ? ");
		return querySQL.toString();
	}

	/**
	 * Binds paramValue as a string to the single parameter, which fits statements from the
	 * name-based SQL builders. Only the ResultSet is closed here, so the prepared statement can be
	 * reused for the next row.
	 */
	public static int lookupDimensionId(Connection dw, String paramValue, PreparedStatement s) throws SQLException {
		ResultSet r = null;
		int dimId = -1;
		try {
			s.setString(1, paramValue); //UPPER(NAME)
			r = s.executeQuery();
			if (r.next()) {
				dimId = r.getInt(1);
			}
		} finally {
			if (r != null)
				r.close();
		}
		return dimId;
	}
	
	/**
	 * Same steps as lookupDimensionId. It fits the statement from lookupTestCaseStateIdSQL, where
	 * only an upper-case state name can match.
	 */
	public static int lookupTestCaseState(Connection dw, String testCaseState, PreparedStatement s) throws SQLException {
		ResultSet r = null;
		int tableId = -1;
		try {
			s.setString(1, testCaseState); //UPPER(NAME)
			r = s.executeQuery();
			if (r.next()) {
				tableId = r.getInt(1);
			}
		} finally {
			if (r != null)
				r.close();
		}
		return tableId;
	}
	
	/**
	 * Tries the name exactly as given, then once more upper-cased. For example, 'Linux' is
	 * searched first as 'Linux' and, if no row comes back, as 'LINUX'. A null name returns -1
	 * before the statement is touched.
	 */
	public static int lookupIdFromName(Connection dw, String name, PreparedStatement s) throws SQLException {
		if (name == null)
			return -1;
		ResultSet r = null;
		int tableId = -1;
		try {
			s.setString(1, name);//search for name as stated
			r = s.executeQuery();
			if (r.next()) {
				tableId = r.getInt(1);
			} else {
			    //search name in uppercase
			    r.close();
			    // Cleared before re-executing so that the finally block closes only the second
			    // result set, or nothing if executeQuery throws.
			    r = null;
			    s.setString(1, name.toUpperCase());
                r = s.executeQuery();
                if (r.next())
                    tableId = r.getInt(1);
			}
		} finally {
			if (r != null)
				r.close();
		}
		return tableId;
	}
		
	/**
	 * Used by the customer priority and date id lookups when the caller passes a null or empty
	 * schema name.
	 */
	private static String DEFAULT_DW_SCHEMA = "RIDW";
	
	/**
	 * NAME is compared exactly as given, not upper-cased, even though the returned NAME column is
	 * upper-case. If several rows match, the last one read wins.
	 */
	public static int lookupCustomerPriorityId(Connection dw, String DWSchemaName, String customerPriorityName) throws SQLException {
		if (DWSchemaName == null || DWSchemaName.length() == 0)
			DWSchemaName = DEFAULT_DW_SCHEMA;
		PreparedStatement s = null;
    	ResultSet r = null;
    	try {
	    	s = dw.prepareStatement(
	                String.format("SELECT CUSTOMER_PRIORITY_ID, UPPER(NAME) AS NAME FROM %s.D_CUSTOMER_PRIORITY WHERE NAME = ?", DWSchemaName) //$NON-NLS-1$
	                );
	    	s.setString(1, customerPriorityName);
	    	r = s.executeQuery();
	    	int customerPriorityId = -1;
	        while (r.next()) {
	        	customerPriorityId = r.getInt(1);
	        }
	    	return customerPriorityId;
    	} finally {
    		if (r != null)
    			r.close();
    		if (s != null)
    			s.close();
    	}   
	}

	/**
	 * Binds a java.sql.Date, matching the PERIOD_START_DATE parameter of lookupDateIdSQL or
	 * lookupDateSQL.
	 */
	public static int lookupDateId(Connection dw, Date paramValue, PreparedStatement s) throws SQLException {
		ResultSet r = null;
		int dimId = -1;
		try {
			s.setDate(1, paramValue);
			r = s.executeQuery();
			if (r.next()) {
				dimId = r.getInt(1);
			}
		} finally {
			if (r != null)
				r.close();
		}
		return dimId;
	}	

	public static String lookupOsTypeSQL(String schemaName) {
		StringBuilder lookupquerySQL = new StringBuilder();
		lookupquerySQL.append("SELECT OS_TYPE_ID,").append("NAME FROM  ")
				.append(schemaName).append(".D_OS_TYPE WHERE NAME = ?");
		return lookupquerySQL.toString();
	}

	/**
	 * Matches osType exactly, because lookupOsTypeSQL compares NAME without UPPER.
	 */
	public static int lookupOsType(Connection dw, String osType,
			PreparedStatement s) throws SQLException {
		int osTypeId = -1;
		ResultSet r = null;
		try {
			s.setString(1, osType);
			r = s.executeQuery();
			if (r.next()) {
				osTypeId = r.getInt(1);
			}
		} finally {
			if (r != null)
				r.close();
		}
		return osTypeId;
	}

	public static String lookupDateSQL(String schemaName) {
		StringBuilder dateLookupSQL = new StringBuilder();
		dateLookupSQL.append("SELECT DATE_ID").append(" FROM ")
				.append(schemaName).append(".D_DATE")
				.append(" WHERE PERIOD_START_DATE=?");
		return dateLookupSQL.toString();
	}

	public static int lookupDate(Connection dw, java.sql.Timestamp reserveDate, PreparedStatement s)
			throws SQLException {
		int reserveDateId = -1;
		ResultSet r = null;
		try {
			// Binds through setObject, so the driver chooses the SQL type for the timestamp,
			// unlike lookupDateId, which binds a Date.
			s.setObject(1, reserveDate);
			r = s.executeQuery();
			if (r.next()) {
				reserveDateId = r.getInt(1);
			}
		} finally {
			if (r != null)
				r.close();
		}
		return reserveDateId;
	}	

    public static int getDateId(Connection dw, String DWSchemaName, Timestamp period) throws SQLException {
        if (DWSchemaName == null || DWSchemaName.length() == 0 )
			DWSchemaName = DEFAULT_DW_SCHEMA;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            s = dw.prepareStatement(
                String.format("SELECT DATE_ID, PERIOD_START_DATE FROM %s.D_DATE WHERE PERIOD_START_DATE = ?", DWSchemaName) //$NON-NLS-1$
                );
            // Converts the timestamp to a java.sql.Date from its millisecond value before binding;
            // a null period throws NullPointerException at getTime.
            s.setDate(1,new Date(period.getTime()));
            int dateId = -1;
            r = s.executeQuery();
            while (r.next()) {
                dateId = r.getInt(1);
            }
            return dateId;
        } finally {
            if (r != null)
                r.close();
            if (s != null)
                s.close();
        }   
    }	
}
