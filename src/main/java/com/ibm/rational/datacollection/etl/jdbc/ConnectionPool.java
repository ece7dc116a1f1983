/*
 * Tracks the JDBC connections the ETL code opens and caps how many may exist at once at
 * ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE. No method hands a tracked connection out again, so
 * the list works as a count of open connections rather than a reuse pool. Both createConnection
 * overloads build a full JDBC URL from a database type and URL suffix, load the driver, connect,
 * apply Oracle session options, set auto-commit and record the connection. Each connection should
 * later go to closeConection or removeConnection to free its slot. Every access to the static list
 * holds one fair read/write lock.
 */
package com.ibm.rational.datacollection.etl.jdbc;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.model.DBType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class ConnectionPool {
    /**
     * Never grows past the cap, because every add path checks the size under the write lock first.
     */
    private static List<Connection> cons = new ArrayList<Connection> ();
    /**
     * Fair mode grants the lock roughly in arrival order; only isFull takes the read side.
     */
    private static final ReadWriteLock readAndWriteLock = new ReentrantReadWriteLock(true);
    /**
     * Applied as ALTER SESSION statements to each Oracle connection created later; HashMap
     * iteration order is undefined, so the statements run in no fixed order.
     */
    private static Map<String, String> oracleConnectionConfigs = new HashMap<String, String>();
    
    /**
     * Set the specified Oracle connection config into the connection pool.
     * A null value removes the option.
     */
    public static void setOracleConnectionConfig(String option, String value){
        // A null option is ignored; existing connections keep the options they were opened with.
        if(option != null){
            if(value == null){
                oracleConnectionConfigs.remove(option);
            }else{
                oracleConnectionConfigs.put(option, value);
            }
        }
    }
    
    /**
     * Returns null without touching the pool when type or jdbcStr is null; credentials, if any,
     * must be inside the URL, and auto-commit ends up on.
     */
    public static Connection createConnection(DBType type,String jdbcStr,boolean enableSecurity, Logger logger)throws ETLException{
        Connection con = null;
        if(type==null||jdbcStr==null)return con;
        readAndWriteLock.writeLock().lock();
        try{
            // The capacity check and the add below share one write-lock hold, so two threads can't
            // both take the last slot.
            if(cons!=null&&cons.size()<ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE){
                String dburl = getJDBCConnectionURL(type, jdbcStr);
                
                // An empty URL means getJDBCConnectionURL did not recognise the type.
                if(dburl!=null&&dburl.length()>0){
                    String logURL = null;
                    // Mask the user account and password before logging it.
                    if(DBType.ORACLE == type){
                        logURL = dburl.replaceAll("/[^\\s]+@", "/******@");
                    }else{
                        // The replacement always ends in ';', so a trailing password=b with no ';'
                        // logs as password=******; with one added.
                        logURL = dburl.replaceAll("password=[^\\s;]+(;|$)", "password=******;");
                    }
                    try {
                        con = DriverManager.getConnection(dburl);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        throw new ETLException("CONNECTIONPOOL_ERROR_CAN_NOT_CREATE",e,new Object[]{logURL});
                    }
                    if(con!=null){
                        try {
                            if(DBType.ORACLE == type){
                                // Session options run first because updateOracleConnectionConfigs
                                // toggles auto-commit itself; setting it afterwards fixes the
                                // final mode.
                                updateOracleConnectionConfigs(con);
                            }
                            con.setAutoCommit(true);
                        } catch (SQLException e) {
                            try {
                                // If this close also fails, its error is thrown and the setup
                                // error is dropped.
                                con.close();
                            } catch (SQLException e1) {
                                throw new ETLException("CONNECTIONPOOL_ERROR_CAN_NOT_CLOSE",e1,new Object[]{logURL});
                            }
                            throw new ETLException("CONNECTIONPOOL_ERROR_CAN_NOT_SET_AUTOCOMMIT",e,new Object[]{logURL});
                        }
                        // Only a fully configured connection is counted, so any failure above
                        // leaves the pool size unchanged.
                        cons.add(con);
                        if(logger!=null){
                            logger.info(ETLMessages.getServerString("CONNECTIONPOOL_INFO_JDBC_CONNECTION_CREATED",new Object[]{logURL,cons.size()}));
                        }
                    }
                }else{
                    throw new ETLException("CONNECTIONPOOL_ERROR_CONNECTION_URL_EMPTY",new Object[]{type});
                }
                
            }else{
                throw new ETLException("CONNECTIONPOOL_ERROR_POOL_IS_FULL");
            }
        }finally{
            readAndWriteLock.writeLock().unlock();
        }
        return con;
    }
    
    // Applies the configured Oracle session options to the connection in one batch.
    private static void updateOracleConnectionConfigs(Connection con) throws SQLException{
        // Saves the auto-commit mode, runs the whole batch in one committed transaction, then
        // restores the mode; if a step throws, the mode stays false and both callers close the
        // connection.
        Statement st = con.createStatement();
        boolean preAutoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        for (Map.Entry<String, String> config : oracleConnectionConfigs.entrySet()) {
            // Option NLS_DATE_FORMAT with value YYYY-MM-DD yields ALTER SESSION SET
            // NLS_DATE_FORMAT = 'YYYY-MM-DD'; quotes in the value are doubled (it's becomes
            // 'it''s), while the option name goes in unchanged.
            st.addBatch(new StringBuilder("ALTER SESSION SET ").append(config.getKey()).append(" = '").append(config.getValue().replace("'", "''")).append("'").toString());
        }
        st.setQueryTimeout(ETLConstants.JDBC_QUERY_WAIT_TIMEOUT);
        st.executeBatch();
        con.commit();
        con.setAutoCommit(preAutoCommit);
    }
    
    /**
     * Same pool cap, null handling, Oracle setup and failure handling as the other overload, but
     * credentials are passed separately and the caller chooses the final auto-commit mode.
     */
    public static Connection createConnection(DBType type,String jdbcPrefix,String user,String password,boolean enableSecurity,boolean autoCommit, Logger logger)throws ETLException{
        Connection con = null;
        if(type==null||jdbcPrefix==null)return con;
        readAndWriteLock.writeLock().lock();
        try{
            if(cons!=null&&cons.size()<ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE){
                String dburl = getJDBCConnectionURL(type, jdbcPrefix);
                if(dburl!=null&&dburl.length()>0){
                    // Mask the password before logging it.
                    String logURL = dburl.replaceAll("password=[^\\s;]+(;|$)", "password=******;");
                    try {
                        if(DBType.SQLSERVER.equals(type) && dburl.toLowerCase(Locale.ENGLISH).contains("integratedsecurity=true")){
                            con = DriverManager.getConnection(dburl);
                        }else if(DBType.DERBYCLIENT.equals(type)){
                            // Without credentials, connect with the URL only.
                            if((user == null || user.isEmpty()) && (password == null || password.isEmpty())){
                                // The URL alone is used only when both are null or empty; if
                                // either is set, both are passed.
                                con = DriverManager.getConnection(dburl);
                            }else{
                                con = DriverManager.getConnection(dburl, user, password);
                            }
                        }else{
                            con = DriverManager.getConnection(dburl, user, password);
                        }
                    } catch (SQLException e) {
                        throw new ETLException("CONNECTIONPOOL_ERROR_CAN_NOT_CREATE",e,new Object[]{logURL});
                    }
                    if(con!=null){
                        try {
                            if(DBType.ORACLE == type){
                                updateOracleConnectionConfigs(con);
                            }
                            con.setAutoCommit(autoCommit);
                        } catch (SQLException e) {
                            try {
                                con.close();
                            } catch (SQLException e1) {
                                throw new ETLException("CONNECTIONPOOL_ERROR_CAN_NOT_CLOSE",e1,new Object[]{logURL});
                            }
                            throw new ETLException("CONNECTIONPOOL_ERROR_CAN_NOT_SET_AUTOCOMMIT",e,new Object[]{logURL});
                        }
                        cons.add(con);
                        if(logger!=null){
                            logger.info(ETLMessages.getServerString("CONNECTIONPOOL_INFO_JDBC_CONNECTION_CREATED",new Object[]{logURL,cons.size()}));
                        }
                    }
                }else{
                    throw new ETLException("CONNECTIONPOOL_ERROR_CONNECTION_URL_EMPTY",new Object[]{type});
                }
                
            }else{
                throw new ETLException("CONNECTIONPOOL_ERROR_POOL_IS_FULL");
            }
        }finally{
            readAndWriteLock.writeLock().unlock();
        }
        return con;
    }
    
    private static String getJDBCConnectionURL(DBType type, String jdbcPrefix) throws ETLException{
        StringBuilder dburlBuilder = new StringBuilder();

        if (DBType.DB2.equals(type) || DBType.DB2Z.equals(type) ||
            DBType.DB2I.equals(type)) {
            try {
                Class.forName("com.ibm.db2.jcc.DB2Driver");
            } catch (ClassNotFoundException e) {
                throw new ETLException(null, e);
            }
            dburlBuilder.append("jdbc:db2:").append(jdbcPrefix);
        } else if (DBType.ORACLE.equals(type)) {
            try {
                Class.forName("oracle.jdbc.OracleDriver");
            } catch (ClassNotFoundException e) {
                throw new ETLException(null, e);
            }
            dburlBuilder.append("jdbc:oracle:").append(jdbcPrefix);
        } else if (DBType.SQLSERVER.equals(type)) {
            try {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } catch (ClassNotFoundException e) {
                throw new ETLException(null, e);
            }
            dburlBuilder.append("jdbc:sqlserver:").append(jdbcPrefix);
        } else if (DBType.DERBY.equals(type)) {
            try {
                Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            } catch (ClassNotFoundException e) {
                throw new ETLException(null, e);
            }
            dburlBuilder.append("jdbc:derby:").append(jdbcPrefix);
        } else if (DBType.DERBYCLIENT.equals(type)) {
            try {
                Class.forName("org.apache.derby.jdbc.ClientDriver");
            } catch (ClassNotFoundException e) {
                throw new ETLException(null, e);
            }
            dburlBuilder.append("jdbc:derby:").append(jdbcPrefix);
        }

        String dburl = dburlBuilder.toString();
        return dburl;
    }
    
    /**
     * Counts a connection opened elsewhere against the cap; a null connection gets the same
     * pool-full error as a real overflow.
     */
    public static void addConnection(Connection con) throws ETLException{
        readAndWriteLock.writeLock().lock();
        try {
            if(con!=null&&cons!=null&&cons.size()<ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE){
                cons.add(con);
            }else{
                throw new ETLException("CONNECTIONPOOL_ERROR_POOL_IS_FULL");
                    
            }
        } finally {
            readAndWriteLock.writeLock().unlock();
        }
    }
    
    /**
     * Untracks without closing, freeing the slot; a null or untracked connection throws.
     */
    public static void removeConnection(Connection con) throws ETLException{
        readAndWriteLock.writeLock().lock();
        try{
            if(con!=null&&cons!=null&&cons.contains(con)){
                cons.remove(con);
            }else{
                throw new ETLException("CONNECTIONPOOL_ERROR_CONNECTION_NONEXISTANT");                    
            }
        }
        finally
        {
            readAndWriteLock.writeLock().unlock();
        }
    }
    
    public static boolean isFull(){
        boolean result = false;
        readAndWriteLock.readLock().lock();
        try{
            // Equality suffices since the list never exceeds the cap.
            if(cons.size()==ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE)
                result = true;
        }finally{
            readAndWriteLock.readLock().unlock();
        }
        
        return result;
    }
    
    /**
     * Forgets all tracked connections without closing any, freeing every slot.
     */
    public static void refresh(){
        readAndWriteLock.writeLock().lock();
        try {
            if(cons!=null){
                cons.clear();
            }
        } 
        finally{
            readAndWriteLock.writeLock().unlock();
        }
    }
    
    /**
     * A null or untracked connection is left alone, neither closed nor reported. The class monitor
     * from synchronized sits on top of the reentrant write lock.
     */
    public static synchronized void closeConection(Connection con) throws ETLException{
        readAndWriteLock.writeLock().lock();
        try {
            if(con!=null&&cons!=null&&cons.contains(con)){
                try {
                    con.close();
                } catch (SQLException e) {
                    throw new ETLException(null, e);
                }
                // Removal comes after a successful close, so a connection whose close throws stays
                // tracked and keeps its slot.
                cons.remove(con);
            }
        }
        finally{
            readAndWriteLock.writeLock().unlock();
        }
    }
}
