/*
 * Holds the shared string constants: names of transformation functions, the regular expressions
 * that parse calls to them, ETL mode flags, separators, JDBC URL prefixes, password-masking
 * patterns, log, thread and schema names, and date formats. Every function pattern puts the
 * function name in group 1 and its arguments in the later groups, so a caller can read both from
 * one Matcher. The password patterns pair with replacement strings that mask credentials in
 * connection text. LINE_SEPARATOR is the only value read at class load; the rest are compile-time
 * literals or concatenations of them.
 */
package com.ibm.rational.datacollection.model.utils;

/**
 * String constant for whole project
 */
public class StringConstants {

	// Character constants
	public static final String UTF8_ENCODE = "UTF-8";

    // digest algorithm
    public final static String MD5 = "MD5";

    // reserve word from transformation
    public final static String CURRENTTIMESTAMP = "currentTimestamp";
    public final static String CURRENTRESOURCEGROUP_STARTTIME = "currentResourceGroupStartTime";

    /**
     * Lower-case transformation function names; the patterns below repeat each name literally, so
     * renaming a function means changing its pattern too (GET_DCSLASTMODIFIEDSINCE's value is the
     * text getdcslastmodifiedtime).
     */
    public final static String GET_DCSLASTMODIFIEDSINCE = "getdcslastmodifiedtime";
    public final static String GET_SOURCEID = "getsourceid";
    public final static String GET_DBSCHEMAPREFIX = "getdbschemaprefix";
    public final static String GET_DATEID = "getdateid";
    public final static String GET_TRUNCATEDATE = "gettruncatedate";
    public final static String GET_ENDDATEID = "getenddateid";

    public final static String CONCAT = "concat";
    public final static String CASE = "case";
    public final static String GET_PARAMETER = "getparameter";
    public final static String TRUNCATE = "truncate";
    public final static String SUBFROMLASTCHAR = "subfromlastchar";
    public final static String SUBTOCHAR = "subtochar";
    public final static String EXTRACTFROMCQKEYS = "extractfromcqkeys";
    public final static String TIMESHEETSTARTDAY = "timesheetstartday";
    public final static String GETDATEFROMTIMESTAMP = "getdatefromtimestamp";
    public final static String GETDAYOFWEEK = "getdayofweek";
    public final static String COUNTSTR = "countstr";
    public final static String ARTIFACT_DELETED_IF_NULL = "artifactdeletedifnull";
    public final static String UNASSIGNED_IF_NULL = "unassignedifnull";
    public final static String PARSE_BOOLEAN = "parseboolean";
    public final static String STATE_GROUP_ID = "stategroupid";
    public final static String STATE_GROUP_NAME = "stategroupname";
    public final static String OSLC_TYPE_ID = "oslctypeid";
    public final static String ARTIFACT_DELETED_IF_PURGED = "artifactdeletedifpurged";
    public final static String ENUM_OR_VALUE = "enumorvalue";

    // ETL transform mode
    public static final String DEFAULT = "DEFAULT";
    public static final String REJECT = "REJECT";
    public static final String INSERT = "INSERT";

    // Common string contant
    public final static String COMMA = ",";
    public final static String SEMICOLON = ";";
    public final static String LEFT_BRACKET = "(";
    public final static String RIGHT_BRACKET = ")";
    public static final String EMPTY = "";
    public static final String SPACE = " ";
    /**
     * A single backslash character; the Java literal doubles it.
     */
    public static final String ESCAPE = "\\";

    public final static String AT = "@";

    // jazz repository
    public static final String FILTER_OR = " or ";
    public final static String FILTER_NOTEQUAL = "!=";
    /**
     * The connectors carry their own surrounding spaces, so conditions can be joined with them
     * without extra padding.
     */
    public static final String FILTER_AND = " and ";
    public static final String FILTER_QUOTA = "\"";

    // APIs constant
    public static final String QUESTIONMARK = "?";
    public static final String COLON = ":";
    public static final String POINT = ".";
    public static final String AND = "&";
    public static final String SLASH = "/";
    public static final String UNDERLINE = "_";
    public static final String EQUAL = "=";
    public static final String DOUBLE_QUOTES = "\"";
    public static final String FIELDS_PARAM = "fields";
    /**
     * The XML entity form of "&", for query strings placed inside XML text.
     */
    public static final String ENCODE_AND = "&amp;";

    public static final String MODIFIEDSINCE = "modifiedsince";

    public static final String DEFAULTVALUE_INT = "-1";
    public static final String DEFAULTVALUE_VARCHAR = "Information missed";

    // setting param
    public static final String JDBC_DB2_PREFIX = "jdbc:db2:";
    public static final String JDBC_ORACLE_PREFIX = "jdbc:oracle:";
    public static final String JDBC_SQLSERVER_PREFIX = "jdbc:sqlserver:";
    public static final String JDBC_DERBY_PREFIX = "jdbc:derby:";
    public static final String JDBC_DERBYCLINT_PREFIX = "jdbc:sqlserver:";
    public static final String ISSOFTDELETEDCOLUMN = "ISSOFTDELETED";
	/**
	 * Single-letter load type flags: D for delta, F for full.
	 */
	public static final String DELTA_LOAD = "D";
	public static final String FULL_LOAD = "F";

    public static final String REPO_URL_DEFAULT_APP = "jts";
    /**
     * Starts with SLASH so it can be appended to a host plus context root such as one ending in
     * REPO_URL_DEFAULT_APP; the query asks only for the repository root itemId field.
     */
    public static final String REPO_URL_SUFFIX = SLASH
        + "rpt/repository/generic?fields=generic/com.ibm.team.repository.RepositoryRoot/itemId";

    // password filter
    // define the number of the "'" should be 2, it is for one value rule,
    // such as 'Jan', and not x';%20dbo.user--.
    public static final String DB_VARCHAR_REG = "^'([^']++)'$";
    /**
     * Replacement for DB2PASSWORD_PARTERN; it always ends with ";", so "user=a;password=pw;x=1"
     * becomes "user=a;password=******;x=1".
     */
    public static final String DBPASSWORD_REPLACE = "password=******;";
    /**
     * Matches "password=" plus every following character up to whitespace or ";", and consumes
     * that ";" or stops at the end of the text.
     */
    public static final String DB2PASSWORD_PARTERN = "password=[^\\s;]+(;|$)";
    public static final String ORACLEPASSWORD_PARTERN = "/[^\\s]+@";
    public static final String ORACLEPASS_REPLACE = "/******@";
    /**
     * Matches a "?name" column reference; group 1 is the name, which stops at brackets, "?",
     * comma, semicolon, whitespace, quotes, "=" or "/".
     */
    public static final String DBTRANSFORM_PARTERN = "\\?([^()?,;\\s'=/\\\"]+)";
    /**
     * Matches a "{$name}" parameter placeholder with the name in group 1; GETPARAMETER_PARTERN
     * matches the same placeholder wrapped as getparameter({$name}).
     */
    public static final String PARAMETER_PARTERN = "\\{\\$([^()${},;\\s'=/\\\"]+)\\}";
    public static final String GETPARAMETER_PARTERN = "(getparameter)\\(\\{\\$([^()${},;\\s'=/\\\"]+)\\}\\)";
    // the truncate pattern is not strict
    public static final String TRUNCATE_PARTERN = "(truncate)\\(([^()]++)\\)";
    /**
     * Accepts an optional minus sign then either 0 or a number with no leading zero.
     */
    public static final String TRUNCATE_VALUE_PARTERN = "^(-?(0|[1-9]\\d*+))";
    /**
     * The lazy ".+?" ends group 2 at the first ")", so subfromlastchar(a,b) yields "a,b" and the
     * arguments cannot hold their own brackets.
     */
    public static final String SUBFROMLASTCHAR_PARTERN = "(subfromlastchar)\\((.+?)\\)";
    public static final String SUBTOCHAR_PARTERN = "(subtochar)\\((.+?)\\)";
    /**
     * Anchored at the start and accepting exactly one "?name" argument; group 2 is the name
     * without the "?". The same form is used for getsourceid and getdateid.
     */
    public static final String EXTRACTFROMCQKEYS_PARTERN = "^(extractfromcqkeys)\\(\\?([^()?,;\\s'\"]+)\\)";
    public static final String GETSOURCEID_PARTERN = "^(getsourceid)\\(\\?([^()?,;\\s'\"]+)\\)";
    public static final String GETDATEID_PARTERN = "^(getdateid)\\(\\?([^()?,;\\s'\"]+)\\)";
    /**
     * Group 2 is the raw argument list; GETDCSLASTMODIFIEDSINCE_PARA_PARTERN then finds each
     * quoted argument in it, with its text in group 1 and a trailing comma or end of input.
     */
    public static final String GETDCSLASTMODIFIEDSINCE_PARTERN = "^(getdcslastmodifiedtime)\\((.+?)\\)";
    public static final String GETDCSLASTMODIFIEDSINCE_PARA_PARTERN = "\\s*['|\"]([^'\"]*+)['|\"]\\s*(,|$)";
    /**
     * The greedy ".+" runs to the last ")", so nested calls such as subtochar(...) stay inside
     * group 2 for CONCAT_VALUE_PARTERN.
     */
    public static final String CONCAT_PARTERN = "^(concat)\\((.+)\\)";
    /**
     * Matches one concat argument followed by a comma or the end: a "?name" reference (group 2), a
     * quoted literal (group 3), or subtochar(...) (groups 4 and 5).
     */
    public static final String CONCAT_VALUE_PARTERN = "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)";
    public static final String COUNTSTR_PARTERN = "(countstr)\\((.+?)\\)";
    /**
     * For "case(?x) begin 'a':?y; default:'n'; end", group 2 is the key "?x" and group 3 is the
     * body between begin and end.
     */
    public static final String CASE_PARTERN = "^(case)\\s*\\((.+)\\)\\s*begin(.+?)end\\s*$";
    /**
     * The case key is either a "?name" reference (group 2) or a subfromlastchar call (groups 3 and
     * 4).
     */
    public static final String CASE_KEY_PARTERN = "\\s*(\\?([^()?,;\\s'=/\\\"]+)|(subfromlastchar)\\((.+?)\\))\\s*";
    /**
     * Matches one "label : value ;" branch of a case body, where the label is a quoted literal or
     * default and the value is a "?name" reference, a quoted literal, or a concat or
     * subfromlastchar call with no nested brackets; possessive quantifiers stop backtracking.
     */
    public static final String CASE_VALUE_PARTERN = "\\s*(['|\"]([^'\"]++)['|\"]|default)\\s*:\\s*(\\?[^()?,;\\s'=/\\\"]++|['|\"]([^'\"]*+)['|\"]|(concat|subfromlastchar)\\(([^()]++)\\))\\s*;";
    /**
     * A value in double brackets such as "((5))" marks a numeric default. Such text also matches
     * DEFAULT_VARCHAR_PATTERN, with group 1 keeping the inner brackets, "(5)".
     */
    public static final String DEFAULT_NUMERIC_PATTERN = "^\\(\\((.+)\\)\\)$";
    public static final String DEFAULT_VARCHAR_PATTERN = "^\\((.+)\\)$";
    /**
     * These single-argument functions share the anchored "name(?column)" form, with the column
     * name in group 2.
     */
    public static final String ARTIFACT_DELETED_IF_NULL_PATTERN = "^(artifactdeletedifnull)\\(\\?([^()?,;\\s'\"]+)\\)";
    public static final String UNASSIGNED_IF_NULL_PATTERN = "^(unassignedifnull)\\(\\?([^()?,;\\s'\"]+)\\)";
    public static final String PARSE_BOOLEAN_PATTERN = "^(parseboolean)\\(\\?([^()?,;\\s'\"]+)\\)";
    public static final String STATE_GROUP_ID_PATTERN = "^(stategroupid)\\(\\?([^()?,;\\s'\"]+)\\)";
    public static final String STATE_GROUP_NAME_PATTERN = "^(stategroupname)\\(\\?([^()?,;\\s'\"]+)\\)";
    public static final String OSLC_TYPE_ID_PATTERN = "^(oslctypeid)\\(\\?([^()?,;\\s'\"]+)\\)";
    /**
     * The two "?name" arguments are separated by a bare comma; a space after it stops the match.
     */
    public static final String ARTIFACT_DELETED_IF_PURGED_PATTERN = "^(artifactdeletedifpurged)\\(\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+)\\)";
    /**
     * Three "?name" arguments in groups 2 to 4, separated by bare commas.
     */
    public static final String ENUM_OR_VALUE_PATTERN = "^(enumorvalue)\\(\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+)\\)";

    public static final String TRUE = "TRUE";
    public static final String OR_WORD = "OR";

    // base resource groups
    public static final String BASE_RESOURCEGROUP_JFS = "JFSBaseResourceGroup";
    public static final String BASE_RESOURCEGROUP_RRC = "RRCBaseResourceGroup";
    public static final String BASE_RESOURCEGROUP_RTC = "RTCBaseResourceGroup";
    public static final String BASE_RESOURCEGROUP_QM = "RQMBaseResourceGroup";
    public static final String BASE_RESOURCEGROUP_CUSTOM = "CustomBaseResourceGroup";
    public static final String BASE_RESOURCEGROUP_RDB = "RDBBaseResourceGroup";

    /**
     * Each test path starts with SLASH so it can be appended directly to a server base URL.
     */
    public static final String TEST_URL_JFS_RTC = SLASH + "rpt/repository";
    public static final String TEST_URL_RRC = SLASH + "publish";
    public static final String TEST_URL_QM = SLASH + "categoryType";

    /**
     * Separates the scheme from the host in an HTTP URL.
     */
    public static final String HTTP_SEPARATOR = "://";

    // thread type
    public static final String THREAD_DCS = "dcc";
    public static final String THREAD_ETL = "etl";

    // log file location
    public static final String LOG_FOLDER_DEFAULT = "logs";

    public static final String THREAD_ETL_PREFIX = "dcc_etl";

    // log appender names
    public static final String LOG_APPENDER_ETL = "dccetl";
    public static final String LOG_APPENDER_ETL_DATA = "dccetldata";

    /**
     * Read from the JVM system properties once, when the class is loaded.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String DEFAULT_MODIFIEDSINCE = "1899-12-31";
    /**
     * Java date format letters, as used by SimpleDateFormat.
     */
    public static final String DATE_CURRENT_PATTERN = "yyyy-MM-dd";
    public static final String TIMESTAMP_CURRENT_SHORT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String TIMESTAMP_CURRENT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    // Oracle timestamp format, like: yyyy-mm-dd hh24:mi:ss.ff
    public static final String TIMESTAMP_CURRENT_PATTERN_ORACLE = "yyyy-MM-dd HH24:mi:ss.ff"; 
    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * The quoted 'T' is literal text and Z prints the zone offset, for example +0000.
     */
    public static final String TIMESTAMP_T_ZONE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    // database
    public static final String SCHEMA_CONF_DEFAULT = "CONFIG";
    /**
     * Default schema names; SCHEMA_PREFIX is the short prefix that goes in front of schema names.
     */
    public static final String SCHEMA_DW_DEFAULT = "DW";
    public static final String SCHEMA_CONF = "CFG";
    public static final String SCHEMA_PREFIX = "RI";
    public static final String STAR_SOURCE_ID = "_0000000000000000000000";
}
