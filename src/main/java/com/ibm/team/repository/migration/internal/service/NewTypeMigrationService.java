/*
 * Migrates repository item states from old item types to new ones while the server keeps serving
 * clients, and later finalizes or reverts that work. INewTypeHandler objects, chosen from the
 * model version changes passed to each entry point, do the per-item work. This class feeds them
 * item states in batches, one transaction per batch, through run(), which loopUntilCompletion()
 * calls repeatedly and throttles by a priority read from a settings file. Progress is kept in a
 * NewTypeMigrationStatus saved to the repository properties, so a restarted run resumes after the
 * last state processed. runOfflineProcessing() finishes the remaining states and then swaps the
 * migrated rows, whose keys start with a hyphen, in for the existing ones; runRevert() deletes
 * those hyphen rows instead.
 */
package com.ibm.team.repository.migration.internal.service;

import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.AuditableLinkUtils;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.MessageBundle;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.migration.internal.util.NewTypeHandlerRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.productregistry.ProductRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implements an online migration framework that allows data to be migrated from the database while the server
 * is used by ordinary clients.
 */
public class NewTypeMigrationService extends AbstractService implements INewTypeMigrationService, IRepositoryRunnable<Long> {

    /** Transient SQL exception - retry transaction */
    private static final String NLS_transientSqlException = "NewTypeMigrationService.transientSqlException";

    /** No new type handler instances found for the given old packages and their new packages */
    private static final String NLS_noNewTypeHandlersFound = "NewTypeMigrationService.noNewTypeHandlersFound";

    /** Status console message */
    private static final String NLS_statusConsoleMsg = "NewTypeMigrationService.statusConsoleMsg";

    /** Status console message without a completion estimate */
    private static final String NLS_statusConsoleMsg2 = "NewTypeMigrationService.statusConsoleMsg2";

    /** A new type handler implementation class was found for the given old type */
    private static final String NLS_newTypeHandlerFound = "NewTypeMigrationService.newTypeHandlerFound";

    /** Starting online migration for the given old packages and their new packages */
    private static final String NLS_startingOnlineMigration = "NewTypeMigrationService.startingOnlineMigration";

    /** No more items to process last iteration completed successfully */
    private static final String NLS_noMoreItemsToProcess = "NewTypeMigrationService.noMoreItemsToProcess";

    /** Summary for running online migration */
    private static final String NLS_runningOnlineMigration = "NewTypeMigrationService.runningOnlineMigration";

    /** Per type breakdown for running online migration */
    private static final String NLS_runningOnlineMigrationBreakdown = "NewTypeMigrationService.runningOnlineMigrationBreakdown";

    /** Finished online migration */
    private static final String NLS_finishedOnlineMigration = "NewTypeMigrationService.finishedOnlineMigration";

    /** Starting post online migration */
    private static final String NLS_startingPostOnlineMigration = "NewTypeMigrationService.startingPostOnlineMigration";

    /** Cleaned (for example, item states) from table */
    private static final String NLS_cleanedTable = "NewTypeMigrationService.cleanedTable";

    /** Removed deleted items (might be from specified table) in nn ms */
    private static final String NLS_removedDeletedItems = "NewTypeMigrationService.removedDeletedItems";

    /** Cleaning table T */
    private static final String NLS_cleaningTable = "NewTypeMigrationService.cleaningTable";

    /** Finished post online migration */
    private static final String NLS_finishedPostOnlineMigration = "NewTypeMigrationService.finishedPostOnlineMigration";

    /** Error processing state */
    private static final String NLS_errorProcessingState = "NewTypeMigrationService.errorProcessingState";

    /** Starting online migration reversal */
    private static final String NLS_startingOnlineMigrationReversal = "NewTypeMigrationService.startingOnlineMigrationReversal";

    /** Finished online migration reversal */
    private static final String NLS_finishedOnlineMigrationReversal = "NewTypeMigrationService.finishedOnlineMigrationReversal";

    /** Finding number of states to process */
    private static final String NLS_findingNumberOfStatesToProcess = "NewTypeMigrationService.findingNumberOfStatesToProcess";

    /** Estimate item count */
    private static final String NLS_estimateItemCount = "NewTypeMigrationService.estimateItemCount";

    /** User requested online migration to stop */
    private static final String NLS_stopRequestedByUser = "NewTypeMigrationService.stopRequestedByUser";

    /** No data to migrate */
    private static final String NLS_noDataToMigrate = "NewTypeMigrationService.noDataToMigrate";

    /** Cannot delete the config settings file */
    private static final String NLS_cannotDeleteSettingsFile = "NewTypeMigrationService.cannotDeleteSettingsFile";

    /** Item has been deleted */
    private static final String NLS_itemHasBeenDeleted = "NewTypeMigrationService.itemHasBeenDeleted";

    /** Item state cannot be found */
    private static final String NLS_itemStateCannotBeFound = "NewTypeMigrationService.itemStateCannotBeFound";

    /** There are no failed state processing messages in the change event table */
    private static final String NLS_noStateFailures = "NewTypeMigrationService.noStateFailures";

    /** There are N failed state processing messages in the change event table */
    private static final String NLS_nStateFailuresOccurred = "NewTypeMigrationService.nStateFailuresOccurred";

    /** SimpleItem was modified within last 24 hours */
    private static final String NLS_simpleItemWasModified = "NewTypeMigrationService.simpleItemWasModified";

    /** Could not initialize JPI mappings */
    private static final String NLS_couldNotInitJpiMappings = "NewTypeMigrationService.couldNotInitJpiMappings";

    /** Online migration has already been run on this server */
    private static final String NLS_alreadyMigrated = "NewTypeMigrationService.alreadyMigrated";

    /** Too many retryable SQL exceptions caused transaction to abort */
    private static final String NLS_tooManyRetryableExceptions = "NewTypeMigrationService.tooManyRetryableExceptions";

    /**
     * Resolves the NLS_ keys into text where a plain string is needed, as in exception messages
     * and the per-state log lines, while log.infoMsg and log.warnMsg are called with the keys
     * themselves.
     */
    private MessageBundle messages = MessageBundle.findBundle(NewTypeMigrationService.class);
    /**
     * 86,400,000 milliseconds; during online processing, simple items whose modified time is more
     * recent than this are skipped.
     */
    private static final int ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Keys written to and parsed from the settings file as key=value lines;
     * readConfigSettingsFromFile compares them exactly after trimming.
     */
    private static final String SETTING_numStatesPerRun = "numStatesPerRun";
    private static final String SETTING_priority = "priority";
    /**
     * Configuration property names read in errorsOnTypeCanBeIgnored; they decide whether a failing
     * state aborts its transaction or is only logged and skipped.
     */
    private static final String TSP_ignoreErrors = "newTypeMigrationService.ignoreErrors";
    private static final String TSP_ignoreErrorsOnTypes = "newTypeMigrationService.ignoreErrorsOnTypes";

    /** System property: clear new tables on revert */
    private static final String SP_clearNewTablesOnRevert = "NewTypeMigrationService.clearNewTablesOnRevert";
    
    /** Key in JAZZ.PROPERTIES holding the server version the migration was most recently applied for */
    private static final String JP_migratedToLevel = "NewTypeMigrationService.migratedToLevel";

    /**
     * Relative file names, so java.io.File resolves them against the server process's working
     * directory. newTables.txt lists table names one per line, the settings file holds priority
     * and numStatesPerRun, and the existence of the stop file ends the online loop after the
     * current transaction.
     */
    protected static final String FILE_newTablesTxt = "newTables.txt";
    protected static final String FILE_settings = "OnlineMigrateSettings.cfg";
    protected static final String FILE_onlineMigrateStop = ".onlineMigrateStop";

    /**
     * Category set on failure change events by logChangeEventForStateFailure and used as the query
     * filter in getChangeEventStateFailures, so both must use this same value.
     */
    private static final String EVENT_CATEGORY_OnlineMigrationFailed = "OnlineMigrationFailed";

    /**
     * Only its existence is checked: after each online transaction in run(), and once after the
     * loop to decide whether the finished message is logged.
     */
    private File stopSignalFile = new File(FILE_onlineMigrateStop);
    
    /** Maps old item classes to the INewTypeHandler that should be called for them */
    private Map<Class<? extends IItem>, INewTypeHandler> newTypeHandlers;

    /** Map old item types to new item types for special reference updates */
    private Map<IItemType, IItemType> replaceTypes = new HashMap<IItemType, IItemType>();
    
    /** Specialized replaceTypes with ItemTypeDBIDs instead of old and new Item Types */
    private Map<Integer, Integer> replaceTypeDbIds = new TreeMap<Integer, Integer>();

    /** Item type DBIDs of old types that are being migrated */
    private List<Integer> oldItemTypeDbIds = new LinkedList<Integer>();
    
    /** Queue used to get next state to process in an efficient manner */
    private ItemStateQueue itemStateQueue;
    
    /** Used in testing to abort after first iteration of some number of item states */
    private static final boolean abortAfterFirstIteration = Boolean.getBoolean(NewTypeMigrationService.class.getSimpleName() + ".abortAfterFirstIteration");

    /**
     * General log; per-state lines go to statesLog, a separately named logger.
     */
    private static JazzLog log = JazzLog.getLog(NewTypeMigrationService.class);

    /** Support to log each state being processed for debugging purposes */
    private static JazzLog statesLog = JazzLog.getLog("OnlineMigrateStatesProcessedLogger");

    /** Serialize a message for logging purposes */
    static final JsonSerializer msgSerializer = new JsonSerializer().setProperty("JsonSerializer.simpleMode", true).addFilters(ISO8601DTP.class);

    /** Set to true in runOfflineProcessing() before runOnlineProcessing(). Used to help determine whether we are in offline processing or not */
    private boolean isInOfflineProcessing = false;

    /** Relative weight of the online migration work against normal server work */
    private Integer priority;

    /** Number of item states to process in each run */
    private Integer numStatesPerRun;

    /** Current status of the online migration */
    private NewTypeMigrationStatus status;

    /**
     * Holds the wall-clock time of the last settings-file read rather than an elapsed time;
     * starting at 0 makes the first getPriority or getNumStatesPerRun call read the file.
     */
    private long timeSinceLastConfigCheck = 0;
    /**
     * Interval in milliseconds both for rereading the settings file and for the longest single
     * sleep between online transactions.
     */
    private int CONFIG_RELOAD_TIME = 60000; // 1 minute

    /**
     * Cached in activate(); used to delete migrated ChangeEvents during revert and to fetch the
     * failure events found by query.
     */
    private IRepositoryItemService repoItemService;

    public NewTypeMigrationService() {}
    
    /**
     * Caches the item service, writes a start marker to the states log and asks the database for
     * its JPI mappings so they are loaded early; a failure there is only logged as a warning and
     * activation still completes.
     */
    @Override
    protected void activate() {
        this.repoItemService = getRepositoryItemService();

        statesLog.info("--- Start execution ---");

        // Get JPI mappings now to make sure JPI is initialized
        try {
            getInternalPrimitiveTransactionService().getRepositoryDatabase().hasJPIMappings();
        } catch (TeamRepositoryException e) {
            log.warnMsg(NLS_couldNotInitJpiMappings);
        }
    }

    /**
     * Helper method to log to the states processed log.
     * @param o any object whose toString() method will be used since it will usually be the item handle of the item state being processed.
     */
    public void logStateMsg(Object o) {
        statesLog.info(o);
    }

    /**
     * Logs, per old item type, how many item states still need migrating, without changing any
     * data. The handlers must be initialized first because their DBIDs make up the type list; with
     * none the method logs and returns. The count runs in one transaction, and the deferred
     * inserts property is set to false afterwards in every case.
     */
    public void runEstimate(final Map<String, String[]> modelVersionChanges) throws TeamRepositoryException {
        initNewTypeHandlers(modelVersionChanges);

        if (newTypeHandlers.isEmpty()) {
            log.infoMsg(NLS_noNewTypeHandlersFound);
            return;
        }

        try {
            getInternalPrimitiveTransactionService().runInTransaction(false, 
                    new IRepositoryRunnable<Void>() {
                public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    // oldItemTypeDbIds holds integers filled by initNewTypeHandlers, so joining
                    // them gives the IN list; for example [12, 40] becomes "12, 40".
                    String itemTypeDbIds = StringUtils.join(oldItemTypeDbIds, ", ");
                    
                    log.infoMsg(NLS_findingNumberOfStatesToProcess);
                    
                    Statement st = null;
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    try {
                        // The mediator is the relational one, which supplies the raw connection
                        // and the rewriter that turns the braced placeholders into database SQL.
                        IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
                        RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
                        Connection conn = rrdm.getTxConnection();
                        
                        // Find all item states with an item type DB ID in the specific set of types being processed.
                        // Note that KEY_UUID starting with hyphen (-) are already migrated.
                        String sql = "select count(*), {ITEM_TYPE_DBID} from {REPOSITORY.ITEM_STATES} where {ITEM_TYPE_DBID} in (%s) and {KEY_UUID} not like '-%%' group by {ITEM_TYPE_DBID}";
                        // The %% in the template becomes a single % after String.format, giving
                        // the LIKE pattern '-%' that excludes states already migrated; the
                        // rewriter then maps the braced table and column names.
                        sql = String.format(sql, itemTypeDbIds);
                        sql = queryRewriter.rewriteQuery(sql);
                        st = conn.createStatement();
                        rs = st.executeQuery(sql);
                        boolean hasSomeUpdates = false;
                        try {
                            // Each row covers one type, count first and DBID second; the DBID is
                            // mapped back to an ItemType only to print its name. If no row
                            // arrives, hasSomeUpdates stays false and the no-data message is
                            // logged.
                            while (rs.next()) {
                                hasSomeUpdates = true;
                                int count = rs.getInt(1);
                                int dbid = rs.getInt(2);
                                ItemType it = ItemTypesToDBIDs.INSTANCE.getType(dbid);
                                log.infoMsg(NLS_estimateItemCount, it.getName(), dbid, count);
                            }
                        } finally {
                            rs.close();
                        }
                        st.close();
                        if (!hasSomeUpdates) {
                            log.infoMsg(NLS_noDataToMigrate);
                        }
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new TeamRepositoryException(e);
                    } finally {
                        DbUtil.close(st, ps);
                    }
                    return null;
                }
            });
        } finally {
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.deferredItemInsertsMode", false);
        }
    }

    /**
     * Processes item states in throttled transactions until none remain or a stop is requested. It
     * returns at once if this server version is already recorded as migrated, then builds the
     * handler maps, writes the settings file so an administrator can edit priority and
     * numStatesPerRun while it runs, recounts totals and saves the status in one transaction,
     * creates the state queue positioned after the last processed state, and loops. The two init
     * values seed the fields that the getters later refresh from the file.
     */
    public void runOnlineProcessing(final Map<String, String[]> modelVersionChanges, final int initNumStatesPerRun, final int initPriority) throws TeamRepositoryException {
        if (isAlreadyMigrated()) {
            log.infoMsg(NLS_alreadyMigrated);
            return;
        }

        initNewTypeHandlers(modelVersionChanges);

        // Establish initial parameters. These will be re-read from the configuration file each time they are used
        // so they can be adjusted while online migration is being run.
        this.priority = initPriority;
        this.numStatesPerRun = initNumStatesPerRun;

        try {
			// The version-change map is logged as JSON; a serialization failure aborts the run
			// before any file or data is touched.
			log.infoMsg(NLS_startingOnlineMigration, msgSerializer.serialize(modelVersionChanges));
		} catch (SerializeException e1) {
			throw new TeamRepositoryException(e1);
		}

        log.debug("abortAfterFirstIteration={0}", abortAfterFirstIteration);

        // Write out settings to config file so they can be read back in and adjusted while running
        File settingsFile = new File(FILE_settings);
        // An existing settings file is deleted first so values left from an earlier run cannot
        // override the ones passed in; if it cannot be deleted, the run fails before any work
        // starts.
        if (settingsFile.exists()) {
            if (!settingsFile.delete()) {
                throw new TeamRepositoryException(messages.getString(NLS_cannotDeleteSettingsFile));
            }
        }

        try {
            // Writes two lines, for example priority=50 and numStatesPerRun=500, in the format
            // readConfigSettingsFromFile parses; the writer is flushed and closed even if an
            // append fails.
            Writer r = new OutputStreamWriter(new FileOutputStream(settingsFile), "UTF-8");
            try {
                r.append(SETTING_priority).append('=').append(String.valueOf(initPriority)).append('\n');
                r.append(SETTING_numStatesPerRun).append('=').append(String.valueOf(initNumStatesPerRun)).append('\n');
            } finally {
                r.flush();
                r.close();
            }
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }

        // With no handlers the run ends here, after the settings file has been written but before
        // any transaction.
        if (newTypeHandlers.isEmpty()) {
            log.infoMsg(NLS_noNewTypeHandlersFound);
            return;
        }
        
        // Enable deferred item inserts mode while the states are processed
        RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.deferredItemInsertsMode", true);
        
        // This first transaction reloads the saved status, recounts the work and builds
        // itemStateQueue; run() then reads its batches from that queue.
        try {
            getInternalPrimitiveTransactionService().runInTransaction(false, 
                new IRepositoryRunnable<Void>() {
                    @Override
                    public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        // The status read from the repository properties carries the resume point
                        // (the last state id and its modified time) and the start time of an
                        // earlier run, while the totals are zeroed so the recount below replaces
                        // them.
                        status = NewTypeMigrationStatus.retrieveFromDb(getRepoProperties(txMediator));
                        // Reset the totals; they are recounted below
                        status.setTotalStates(0);
                        status.setTotalProcessed(0);
                        
                        // Get number of states that need to be migrated in order to give the administrator an idea of how much is left
                        // to process.
                        String itemTypeDbIds = StringUtils.join(oldItemTypeDbIds, ", ");

                        Statement st = null;
                        PreparedStatement ps = null;
                        ResultSet rs = null;
                        try {
                            IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
                            RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
                            Connection conn = rrdm.getTxConnection();
                            // Some providers store timestamps as long values, so the parameter
                            // bound below is either the raw milliseconds or a java.sql.Timestamp.
                            boolean storesLongsForTimestamps = rrdm.getProvider().storesLongsForTimestamps();
                            
                            // Find all item states with an item type DB ID in the specific set of types being processed.
                            // Note that KEY_UUID starting with hyphen (-) are already migrated.
                            String sql = "select count(*), {ITEM_TYPE_DBID} from {REPOSITORY.ITEM_STATES} where {ITEM_TYPE_DBID} in (%s) and {KEY_UUID} not like '-%%' group by {ITEM_TYPE_DBID}";
                            sql = String.format(sql, itemTypeDbIds);
                            sql = queryRewriter.rewriteQuery(sql);
                            st = conn.createStatement();
                            rs = st.executeQuery(sql);
                            try {
                                while (rs.next()) {
                                    int count = rs.getInt(1);
                                    ItemType it = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(2));
                                    // Records the count under the type's name, which feeds the
                                    // per-type breakdown logged after the status is saved.
                                    status.setTotalStates(it.getName(), count);
                                }
                            } finally {
                                rs.close();
                            }
                            st.close();

                            // Set the count of the already-processed items (in case migration has already been running and is being restarted)
                            if (status.getModifiedOnLastStateProcessed().getTime() > 0) {
                                // Count states less than or equal to last modified timestamp in case two states have the
                                // same modified timestamp and one has been processed and the other not.
                                sql = "select count(*), {ITEM_TYPE_DBID} from {REPOSITORY.ITEM_STATES} where {ITEM_TYPE_DBID} in (%s) and {MODIFIED} <= ? and {KEY_UUID} not like '-%%' group by {ITEM_TYPE_DBID}";
                                // A modified time of 0 means nothing has been processed yet, so
                                // this recount only runs on a restart. Counting with <= treats
                                // every state up to the last processed timestamp as done; for
                                // example, if the last state processed was modified at 5000, all
                                // states of these types with MODIFIED at or below 5000 count as
                                // processed, including a sibling that shares that timestamp.
                                sql = String.format(sql, itemTypeDbIds);
                                sql = queryRewriter.rewriteQuery(sql);
                                ps = conn.prepareStatement(sql);
                                long prevModified = status.getModifiedOnLastStateProcessed().getTime();
                                Object ts = storesLongsForTimestamps ? prevModified : new Timestamp(prevModified);
                                ps.setObject(1, ts);
                                rs = ps.executeQuery();
                                while (rs.next()) {
                                    int count = rs.getInt(1);
                                    ItemType it = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(2));
                                    status.setTotalProcessed(it.getName(), count);
                                }
                                ps.close();
                            }
                            
                            // Write the status to the repository database
                            status.saveToDb(getRepoProperties(txMediator));
                            
                            log.debug("Online migration starting status: {0}", status);
                            
                            // Logs the overall totals and the number of handlers, then one line
                            // per type with its processed, total and failed counts taken from the
                            // status.
                            log.infoMsg(NLS_runningOnlineMigration, status.getTotalStates(), status.getTotalProcessed(), newTypeHandlers.size());
                            for (Map.Entry<String, NewTypeMigrationStatus.TypeStatus> e : status.getItemTypes().entrySet()) {
                                log.infoMsg(NLS_runningOnlineMigrationBreakdown, e.getKey(), e.getValue().processed, e.getValue().total, e.getValue().failed);
                            }
                            
                            // Create queue of states to process
                            itemStateQueue = new ItemStateQueue(oldItemTypeDbIds, status.getModifiedOnLastStateProcessed(), status.getIdOnLastStateProcessed(), (!isInOfflineProcessing));
                        } catch (RuntimeException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new TeamRepositoryException(e);
                        } finally {
                            DbUtil.close(st, ps);
                        }
                        
                        return null;                    
                    }
            });
            
            // Loop until all states have been processed
            loopUntilCompletion();
            
        } finally {
            // Deferred item inserts were switched on just before the first transaction; this
            // finally switches them off whether the loop ends normally or by exception.
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.deferredItemInsertsMode", false);
        }
    }

    /**
     * Loops executing transactions to process item states until the entire workload is complete
     * @throws TeamRepositoryException
     */
    private void loopUntilCompletion() throws TeamRepositoryException {
        // runTime holds the duration of the last successful transaction, or -1 once run() signals
        // the end. A retryable database failure leaves it unchanged, so the next delay still uses
        // the previous duration, and it increments retryCount, which every success resets; more
        // than 1000 failures in a row abort the migration.
        long runTime = 0;
        int retryCount = 0;
        while (runTime != -1) {
            try {
                // Passing this object makes the transaction service call run() in a new
                // transaction on each iteration.
                runTime = getInternalPrimitiveTransactionService().runInTransaction(false, this);
                log.debug("runTime = {0}ms", runTime);
                // The test switch ends the loop after one transaction, whatever work remains.
                if (abortAfterFirstIteration) {
                    log.info("abortAfterFirstIteration detected.");
                    runTime = -1;
                }
                retryCount = 0;
            } catch (RetryableDatabaseException e) {
                log.warnMsg(NLS_transientSqlException, e.getLocalizedMessage());
                retryCount++;
            }
            if (retryCount > 1000) {
                throw new TeamRepositoryException(messages.getString(NLS_tooManyRetryableExceptions));
            }
            
            if (runTime != -1) {
                if (!isInOfflineProcessing) {
                    // Delay next processing by factor to achieve average priority.
                    // Get latest priority from configuration file.
                    int xPriority = getPriority();
                    // Throttling keeps migration at roughly priority percent of wall time. For
                    // runTime 2000 ms and priority 25 the delay is 2000*100/25 - 2000 = 6000 ms,
                    // so there are 2 s of work per 8 s. Priority 100 gives 0, values above 100
                    // give a negative delay and no sleep, and 0 gives an unbounded delay that only
                    // a priority change in the settings file can end.
                    long delayTime = (xPriority == 0) ? Long.MAX_VALUE : (runTime * 100) / xPriority - runTime;
                    log.debug("delayTime = {0}ms", delayTime);
                    
                    // Sleep in blocks with regular checks of the configuration file which might be updated to adjust the priority and numStatesPerRun
                    while (delayTime > 0) {
                        // Sleeping at most CONFIG_RELOAD_TIME at a time lets the file be reread
                        // between chunks; for example, 150000 ms is slept as 60000, 60000 and
                        // 30000. If the reread priority differs from the one the delay was based
                        // on, the rest of the delay is dropped and the next transaction starts.
                        long sleepInterval = Math.min(delayTime, CONFIG_RELOAD_TIME);
                        try {
                            Thread.sleep(sleepInterval);
                            delayTime -= sleepInterval;
                            if (delayTime > 0) {
                                readConfigSettingsFromFile();
                                if (xPriority != getPriority()) {
                                    delayTime = 0;
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends the migration as a TeamRepositoryException instead
                            // of continuing to sleep.
                            throw new TeamRepositoryException(e);
                        }
                    }
                }
            }
        }
        
        // Check whether there were any state failures
        ChangeEvent[] stateFailures = getChangeEventStateFailures(status.getStartTime());
        // Failures recorded since the status start time are read back from change events and
        // listed, numbered from 1, with event time, type name, item id, state id and description.
        if (stateFailures.length != 0) {
            log.infoMsg(NLS_nStateFailuresOccurred, stateFailures.length);
            
            for (int i = 0; i < stateFailures.length; i++) {
                ChangeEvent ce = stateFailures[i];
                if (ce == null) {
                    log.info((i + 1) + ": null");
                } else {
                    IItemHandle h = ce.getItem();
                    log.info("{0}: {1}, {2}/{3}/{4}, {5}",
                            i + 1,
                            ce.getEventTime(),
                            h.getItemType().getName(),
                            h.getItemId().getUuidValue(),
                            h.getStateId().getUuidValue(),
                            ce.getDescription());
                }
            }
        } else {
            log.infoMsg(NLS_noStateFailures);
        }
        
        // A stop file still present means the loop ended on request, so the finished message is
        // withheld.
        if (!stopSignalFile.exists()) {
            log.infoMsg(NLS_finishedOnlineMigration);
        }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.internal.IRepositoryRunnable#run(com.ibm.team.repository.service.internal.IRepositoryDataMediator)
     */
    @Override
    public Long run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Processes one batch of item states inside the caller's transaction. It returns the
        // elapsed milliseconds, or -1 when there are no handlers, no states are left, or a stop
        // was requested. Settings are refreshed first, and the resume point at entry is kept so a
        // retryable failure can rewind the queue to it. Per-state failures are counted in the
        // status and then either rethrown, which rolls back the batch, or logged and skipped,
        // depending on the ignore-errors configuration.
        if (newTypeHandlers.isEmpty()) {
            return -1L;
        }
                
        long startTime = System.currentTimeMillis();
        
        // Get current values for the various configuration parameters.
        // Next iteration of processing will use these values.
        int xNumStatesPerRun = getNumStatesPerRun();
        // xPriority feeds the completion estimate and the states-log marker; xNumStatesPerRun is
        // only passed as the list capacity, since getItemStatesForThisRun rereads the limit
        // itself.
        int xPriority = getPriority();

        logStateMsg("--- Start transaction, priority=" + xPriority + " ---");
        
        IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
        // Captured before any state is handled; these values are the rewind point passed to
        // handleRetryableDatabaseException if the batch must be retried.
        UUID startingIdOnLastStateProcessed = status.getIdOnLastStateProcessed();
        Date startingModifiedOnLastStateProcessed = status.getModifiedOnLastStateProcessed();
        
        long setupTime = System.currentTimeMillis();
        
        try {
            // Next query the item states to process in this run
            List<ItemStateQueueEntry> statesToProcessThisRun = getItemStatesForThisRun(rrdm, xNumStatesPerRun);
            
            long itemStateQueryTime = System.currentTimeMillis();

            // An empty batch means the queue has nothing after the last processed state, which
            // ends loopUntilCompletion.
            if (statesToProcessThisRun.isEmpty()) {
                log.infoMsg(NLS_noMoreItemsToProcess);
                return -1L;
            }
            
            log.debug("Processing {0} item states in this run.  Last state processed = {1}, Last modified processed = {2}", 
                    statesToProcessThisRun.size(), startingIdOnLastStateProcessed, startingModifiedOnLastStateProcessed);

            // Loop through each of the states and handle it
            for (ItemStateQueueEntry oldItemEntry : statesToProcessThisRun) {
                log.debug("Processing state: {0}", oldItemEntry);
                logStateMsg(oldItemEntry);

                // Computed outside the inner try so that the catch block can charge a failure to
                // this type's counters.
                String oldItemTypeName = oldItemEntry.handle.getItemType().getName();
                
                // Always catch and log any exceptions that occur when migrating an individual item.
                // The admin can always try to fix up the item so that migration can continue.
                // But if the exception is retryable then always rethrow so that whole transaction is retried.
                try {
                    IItemHandle handle = oldItemEntry.handle;
                    String itemId = handle.getItemId().getUuidValue();
                    String stateId = handle.getStateId().getUuidValue();
                    String itemType = handle.getItemType().getName();

                    // Always bypass the cache
                    IItem oldItem = rrdm.fetchStateBypassCache(handle);
                    // A state that cannot be fetched is not treated as a failure. Whether the item
                    // is listed in DELETED_ITEMS only decides which message is logged, and the
                    // state is still recorded as processed below.
                    if (oldItem == null) {
                        // State cannot be found.  If the item is flagged as deleted then we can ignore this failure.
                        // If not, then this needs to be resolved by the administrator.
                        if (isItemDeleted(rrdm, itemId)) {
                            String msg = messages.getString(NLS_itemHasBeenDeleted, itemType + '/' + itemId);
                            log.debug(msg);
                            logStateMsg(msg);
                        } else {
                            String msg = messages.getString(NLS_itemStateCannotBeFound, itemType + '/' + itemId + '/' + stateId);
                            log.debug(msg);
                            logStateMsg(msg);
                        }
                    } else {
                        //  If this is not the offline processing then check whether this item was modified in last 24 hours.
                        //  If it was, then skip it.
                        if (!isInOfflineProcessing && oldItem.isSimple() && (System.currentTimeMillis() - ((SimpleItem) oldItem).getModified().getTime()) < ONE_DAY) {
                            // The skip applies only online and only to simple items. For example,
                            // an item modified 3 hours ago is 10,800,000 ms old, below ONE_DAY, so
                            // it is logged as skipped and still moves the resume point.
                            String msg = messages.getString(NLS_simpleItemWasModified, itemType + '/' + itemId);
                            log.debug(msg);
                            logStateMsg(msg);                            
                        } else {
                          
                            // Get INewTypeHandler to handle this item
                            Set<INewTypeHandler> handlers = getHandlersForItem(oldItem);
                            
                            // AuditableLink is handled specially
                            if (!(oldItem instanceof AuditableLink)) {
                                // Every handler whose registered class matches the item runs, each
                                // given its own source version and whether this entry is the
                                // item's current state. AuditableLinks take the other branch
                                // instead, where only their references are rewritten.
                                for (INewTypeHandler h : handlers) {
                                    h.handle(oldItem, h.getMigratingFromVersion(), oldItemEntry.isCurrentItemState);
                                }
                            } else {
                                handleAuditableLink(txMediator, (AuditableLink) oldItem);
                            }
                        }
                    }
                    // Remember last state processed so next run can start there.
                    status.setIdOnLastStateProcessed(handle.getStateId());
                    // Reached only when the entry did not throw. An ignored failure leaves the
                    // previous position, and the next entry that succeeds then moves past it; the
                    // next transaction and any restart begin after this point.
                    status.setModifiedOnLastStateProcessed(oldItemEntry.modified);
                } catch (TeamRepositoryException e) {
                    // Always attempt to log failure so administrator knows something is wrong.
                    // Additional checks are needed to tell whether to just log the exception or to throw it.
                    String msg = messages.getString(NLS_errorProcessingState, oldItemEntry.typeDbId, oldItemEntry.handle.getItemId().toString(), oldItemEntry.handle.getStateId().toString());
                    // The message names the type DBID, item id and state id, and it goes to the
                    // states log before anything is decided, so even rethrown failures leave a
                    // trace there.
                    logStateMsg(msg);
                    logStateMsg(e.getLocalizedMessage());
                    
                    // Retryable errors, whether direct or as the cause, bypass the failure count
                    // and propagate so the whole batch is rolled back and retried from the rewind
                    // point.
                    if (e instanceof RetryableDatabaseException || e.getCause() instanceof RetryableDatabaseException) {
                        // Always throw retryable database exception so the whole batch is retryable
                        throw e;
                    }

                    // The in-memory failure counter is raised before deciding; if the error is
                    // then rethrown, run() never reaches the status save below.
                    status.getItemTypes().get(oldItemTypeName).failed++;
                    
                    // Test whether we should rethrow the exception.  (It will cause the transaction being processed to be rolled back)
                    if (!errorsOnTypeCanBeIgnored(oldItemEntry.type.getName(), oldItemEntry.typeDbId)) {
                        // Unless the ignore settings cover this type by name or DBID, the wrapped
                        // error rolls back the batch and ends the migration, because
                        // loopUntilCompletion only catches retryable errors.
                        throw new TeamRepositoryException(msg, e);
                    } else {
                        // Simply log the exception. The state is skipped; the administrator can fix it
                        // and then rerun the migration.
                        log.error(msg, e);
                    }
                }
                // Counted as pending for every entry that did not propagate an exception, whether
                // migrated, skipped or ignored; pending counts join the totals only after the
                // whole batch has succeeded.
                status.incPendingProcessed(oldItemTypeName);
            }
            
            // Add the pending processed counts of this iteration to the status.
            status.addPendingProcessed();
            
            // After all states of the batch have been handled, each handler gets a hook that runs
            // while the transaction is still open.
            long itemStateHandleTime = System.currentTimeMillis();
            for (INewTypeHandler h : newTypeHandlers.values()) {
                h.onPreTransactionComplete();
            }
            
            // Update and save the status
            status.incProcessTime(System.currentTimeMillis() - startTime);
            // The status is updated and saved in the same transaction as the migrated states, so
            // the resume point and the counts commit or roll back together with them. The
            // completion estimate uses the priority read at the start of this run.
            status.setLastUpdated(new Date());
            status.calculateCompletionTimes(xPriority);
            status.saveToDb(getRepoProperties(txMediator));

            long updateStatusTime = System.currentTimeMillis();

            // The estimated finish is now plus the offline or online estimate, matching the
            // current mode. The percentage is an integer: 2500 of 10000 processed gives 25. Below
            // 1% the message without a completion date is used.
            Date completionDate = new Date(System.currentTimeMillis() + (isInOfflineProcessing ? status.getEstimatedOfflineTimeToCompletion() : status.getEstimatedOnlineTimeToCompletion()));
            int pctComplete = (int) (status.getTotalProcessed() * 100 / status.getTotalStates());
            if (pctComplete == 0) {
                log.infoMsg(NLS_statusConsoleMsg2, status.getTotalProcessed(), status.getTotalStates(), pctComplete);
            } else {
                log.infoMsg(NLS_statusConsoleMsg, status.getTotalProcessed(), status.getTotalStates(), pctComplete, completionDate);
            }

            // For debugging
            log.debug("Times:  setupTime={0}ms, itemStateQueryTime={1}ms, itemStateHandleTime={2}ms, updateStatusTime={3}ms",
                    setupTime - startTime,
                    itemStateQueryTime - setupTime,
                    itemStateHandleTime - itemStateQueryTime,
                    updateStatusTime - itemStateHandleTime);

            // Only online processing honours the stop file here; returning -1 ends
            // loopUntilCompletion once this batch commits.
            if (!isInOfflineProcessing && stopSignalFile.exists()) {
                // Always log this message.
                log.infoMsg(NLS_stopRequestedByUser);
                return -1L;
            } else {
                return System.currentTimeMillis() - startTime;
            }
        } catch (RetryableDatabaseException e) {
            // Need to reset the queue, announce the transactionFailed and then rethrow the exception
            handleRetryableDatabaseException(startingModifiedOnLastStateProcessed, startingIdOnLastStateProcessed);
            // Rewinding before rethrowing lets loopUntilCompletion retry the same states in a
            // fresh transaction.
            throw e;
        } catch (UncheckedRepositoryException e) {
            // An unchecked wrapper around a retryable error gets the same rewind and is then
            // unwrapped, so the RetryableDatabaseException catch in loopUntilCompletion sees it;
            // any other unchecked exception propagates as it is.
            if (e.getCause() instanceof RetryableDatabaseException) {
                handleRetryableDatabaseException(startingModifiedOnLastStateProcessed, startingIdOnLastStateProcessed);
            } else {
                // Otherwise, rethrow 
                throw e;
            }
            // Retryable exception.  Need to unwrap it before rethrowing.
            throw e.getCause();
        } catch (SQLException e) {
            // Wrap this exception up as retryable if necessary
            if (rrdm.getProvider().isRetryable(e)) {
                // The provider decides whether a raw SQLException is transient. If it is, the
                // queue is rewound and the error is rethrown as RetryableDatabaseException;
                // otherwise it is wrapped as a TeamRepositoryException that ends the migration.
                handleRetryableDatabaseException(startingModifiedOnLastStateProcessed, startingIdOnLastStateProcessed);
                throw new RetryableDatabaseException(e);
            } else {
                throw new TeamRepositoryException(e);
            }
        } finally {
            // Pending counts are discarded in every outcome: after success they have already been
            // added, and after a failure they must not leak into the next attempt.
            status.clearPendingProcessed();
            logStateMsg("--- End transaction, runTime=" + (System.currentTimeMillis() - startTime) + "ms ---");
        }
    }

    /**
     * Reset item state queue and call transactionFailed on the handlers.
     * @param startingModifiedOnLastStateProcessed
     * @param startingIdOnLastStateProcessed
     */
    private void handleRetryableDatabaseException(Date startingModifiedOnLastStateProcessed, UUID startingIdOnLastStateProcessed) {
        // Moves the queue back to the position held when run() started, so the retried transaction
        // sees the same states, and lets each handler discard whatever it accumulated for the
        // failed transaction.
        itemStateQueue.reset(startingModifiedOnLastStateProcessed, startingIdOnLastStateProcessed);

        for (INewTypeHandler h : newTypeHandlers.values()) {
            h.onTransactionFailed();
        }
    }
    
    /**
     * Helper method tests to see whether the item has been deleted.
     * @param rrdm
     * @param itemId
     * @return true if item has been deleted
     * @throws SQLException
     * @throws InternalRepositoryException
     */
    private boolean isItemDeleted(IRdbRepositoryDataMediator rrdm, String itemId) throws SQLException, InternalRepositoryException {
        // Returns whether DELETED_ITEMS has any row for the item id; the id is placed in the SQL
        // as a quoted literal, and only whether a first row exists matters.
        RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
        Connection conn = rrdm.getTxConnection();
        String sql = String.format("select 1 from {REPOSITORY.DELETED_ITEMS} where {ITEM_UUID}='%s'", itemId);
        sql = queryRewriter.rewriteQuery(sql);
        Statement st = conn.createStatement();
        boolean next;
        try {
            ResultSet rs = st.executeQuery(sql);
            try {
                next = rs.next();
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
        return next;
    }

    /** Special handling for AuditableLink that can have references that need to be updated when types are changed */
    private void handleAuditableLink(IRepositoryDataMediator txMediator, AuditableLink oldAuditableLink) throws TeamRepositoryException {
        // Builds a copy of the link whose item references point at the new types. An end is
        // replaced only if it is an item reference whose type is a key in replaceTypes. The new
        // handle keeps the item id with a null state id, and the comment, extra info and internal
        // id carry over. If neither end changes, nothing is written.
        Reference sRef = ((Reference) oldAuditableLink.getSourceRef());
        Reference tRef = ((Reference) oldAuditableLink.getTargetRef());

        boolean doUpdate = false;

        if (sRef.isItemReference()) {
            IItemReference itemRef = sRef;
            IItemHandle itemHandle = itemRef.getReferencedItem();
            IItemType itemType = itemHandle.getItemType();
            if (replaceTypes.containsKey(itemType)) {

                doUpdate = true;

                // Replace all references to old item type with ones using the new item type.
                IItemHandle newHandle = replaceTypes.get(itemType).createItemHandle(itemHandle.getItemId(), null);
                Reference newRef = (Reference) IReferenceFactory.INSTANCE.createReferenceToItem(newHandle, sRef.getComment(), sRef.getExtraInfo());
                newRef.setInternalId(sRef.getInternalId());
                
                sRef = newRef;
            }
        }

        if (tRef.isItemReference()) {
            IItemReference itemRef = tRef;
            IItemHandle itemHandle = itemRef.getReferencedItem();
            IItemType itemType = itemHandle.getItemType();
            if (replaceTypes.containsKey(itemType)) {

                doUpdate = true;

                // Replace all references to old item type with ones using the new item type.
                IItemHandle newHandle = replaceTypes.get(itemType).createItemHandle(itemHandle.getItemId(), null);
                Reference newRef = (Reference) IReferenceFactory.INSTANCE.createReferenceToItem(newHandle, tRef.getComment(), tRef.getExtraInfo());
                newRef.setInternalId(tRef.getInternalId());
                
                tRef = newRef;
            }
        }
        
        if (doUpdate) {
            // The link is created from the possibly replaced references and receives the old
            // link's state fields. The internal ids are set again on the references the new link
            // holds, and only a state row is created for it.
            AuditableLink newAuditableLink = (AuditableLink) AuditableLinkUtils.INSTANCE.createLink(oldAuditableLink.getName(), sRef, tRef);
            NewTypeMigrationServiceUtils.copyStateFields(oldAuditableLink, newAuditableLink, true);
            ((Reference) newAuditableLink.getSourceRef()).setInternalId(sRef.getInternalId());
            ((Reference) newAuditableLink.getTargetRef()).setInternalId(tRef.getInternalId());
            ((RdbRepositoryDataMediator) txMediator).createAuditableStateOnly(newAuditableLink);
        }

    }

    /** Returns the list of INewTypeHandlers that handle the migration of the given item */
    private Set<INewTypeHandler> getHandlersForItem(IItem oldItem) {
        // Matches by assignability, so a handler registered for a supertype also handles subclass
        // items. The LinkedHashSet keeps the map's iteration order and holds a handler once even
        // if it is registered under several matching classes.
        Set<INewTypeHandler> handlers = new LinkedHashSet<INewTypeHandler>();

        for (Map.Entry<Class<? extends IItem>, INewTypeHandler> e : newTypeHandlers.entrySet()) {
            if (e.getKey().isAssignableFrom(oldItem.getClass())) {
                handlers.add(e.getValue());
            }
        }
        return handlers;
    }

    /** 
     * Returns true if the exception should be logged and ignored.
     * This is specified by the newTypeMigrationService.ignoreErrors and the
     * newTypeMigrationService.ignoreErrorsOnTypes configuration properties.
     */
    private boolean errorsOnTypeCanBeIgnored(String typeName, int typeDbId) {
        // The global flag wins. Otherwise the comma-separated list is split and trimmed, and any
        // entry equal to the type name or to its DBID as text matches; for example, "Foo, 42"
        // ignores errors on type Foo and on DBID 42. Both properties are read again on every
        // failure.
        boolean ignoreErrors = getBooleanConfigProperty(TSP_ignoreErrors);
        if (ignoreErrors) {
            return true;
        } else {
            String ignoreErrorsOnTypes = getConfigurationProperty(TSP_ignoreErrorsOnTypes).toString();
            log.debug("ignoreErrorsOnTypes={0}, typeName={1}, typeDbId={2}", ignoreErrorsOnTypes, typeName, typeDbId);
            for (String type : ignoreErrorsOnTypes.split(",")) {
                type = type.trim();
                if (type.equals(typeName) || type.equals(String.valueOf(typeDbId))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Gets the next set of item states to process for the run */
    private ArrayList<ItemStateQueueEntry> getItemStatesForThisRun(IRdbRepositoryDataMediator rrdm, int maxRows) throws TeamRepositoryException, SQLException {
        // Takes entries from the head of the queue until the limit is reached, the queue is empty,
        // or the next entry's item is already in the batch. The limit is the setting reread here;
        // maxRows only sizes the list. Stopping on a repeated item keeps two states of one item
        // out of one transaction, and because that entry was only peeked it heads the next batch.
        // With limit 3 and queue A1, B1, A2, C1, the batch is A1, B1.
        ArrayList<ItemStateQueueEntry> results = new ArrayList<ItemStateQueueEntry>(maxRows);
        Set<UUID> currentItemIds = new HashSet<UUID>();
        boolean finished = false;
        
        // Get latest configuration value so that changes made while migration is running can be seen.
        int xNumStatesPerRun = getNumStatesPerRun();
        
        while (!finished) {
            ItemStateQueueEntry e = itemStateQueue.peek(rrdm);
            if (e == null || results.size() >= xNumStatesPerRun || currentItemIds.contains(e.handle.getItemId())) {
                // Queue is empty, max number of items is reached, or we have two handles to the same item in the same transaction
                finished = true;   
            } else {
                results.add(e);
                itemStateQueue.pop();
                currentItemIds.add(e.handle.getItemId());
            }
        }
        
        return results;
    }
    
    /**
     * Finishes the migration. It processes all remaining states without throttling, the 24-hour
     * skip or the stop file, then swaps the migrated hyphen rows in, rewrites AuditableLink type
     * discriminators, removes this service's JAZZ.PROPERTIES keys and records the server version.
     * Finally it gives each handler its post-migration hook in a transaction of its own.
     */
    public void runOfflineProcessing(final Map<String, String[]> modelVersionChanges) throws TeamRepositoryException {
        if (isAlreadyMigrated()) {
            log.infoMsg(NLS_alreadyMigrated);
            return;
        }
        initNewTypeHandlers(modelVersionChanges);

        if (newTypeHandlers.isEmpty()) {
            log.infoMsg(NLS_noNewTypeHandlersFound);
            return;
        }
        
        //  1. Process the remaining item states as in online processing, without the online restrictions.
        isInOfflineProcessing = true;
        // The offline flag must be set before this call because run() and loopUntilCompletion read
        // it; priority 100 gives no delay, and these values are also written to the settings file.
        runOnlineProcessing(modelVersionChanges, 100, 100);

        //  2. Clean up the hyphen rows:
        //       a: Delete hyphen rows of deleted items from ITEM_STATES, ITEM_CURRENTS and ITEM_TYPES.
        //       b: Replace the normal rows with the hyphen versions.
        //       c: Replace old item types in AuditableLink references with the new types.
        getInternalPrimitiveTransactionService().runInTransaction(false, 
            new IRepositoryRunnable<Void>() {
                public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    try {
                        log.infoMsg(NLS_startingPostOnlineMigration);
                        
                        // Each table is handled in batches of this many rows. The selects are
                        // capped by the provider's row-limit clauses, and each batch is committed
                        // on its own, so batches already done stay committed if a later one fails.
                        int batchSize = 1000;
                        
                        IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
                        IDbProvider dbProvider = rrdm.getProvider();
                        Connection c = rrdm.getTxConnection();
                        RepositoryQueryRewriter qw = rrdm.getQueryRewriter();
                        
                        String topNRows = dbProvider.topNClause(batchSize);
                        String maxRowNum = dbProvider.maxRowNumClause(batchSize);
                        String fetchFirstNRows = dbProvider.fetchFirstNRowsClause(batchSize);
                        // Provider-specific operators let the SQL compare a hyphen id with its
                        // underscore form: '_' concatenated with the 22 characters starting at
                        // position 2 of the hyphen id, since SQL substring positions start at 1.
                        String substr = dbProvider.getSubstringOperator();
                        String concat = dbProvider.getConcatOperator();

                        // Process ITEM_STATES and ITEM_CURRENTS
                        PreparedStatement ps1 = null;
                        PreparedStatement ps2 = null;

                        String tableName;
                        
                        tableName = "ITEM_STATES";
                        log.infoMsg(NLS_cleaningTable, tableName);
                        long startTime = System.currentTimeMillis();
                        try {
                            // ps1 deletes the row with the underscore key and ps2 renames the
                            // migrated row onto that key. They are batched as pairs and executed
                            // delete-first, so the underscore row is gone before the hyphen row
                            // takes over its key.
                            ps1 = c.prepareStatement(qw.rewriteQuery("delete from {REPOSITORY.ITEM_STATES} where {KEY_UUID}=?"));
                            ps2 = c.prepareStatement(qw.rewriteQuery("update {REPOSITORY.ITEM_STATES} set {KEY_UUID}=?, {ITEM_UUID}=? where {KEY_UUID}=?"));

                            // 2a: Delete hyphen states of deleted items.
                            String updateSql = qw.rewriteQuery(new StringBuilder(
                                    "delete from {REPOSITORY.ITEM_STATES} " +
                                    "where {KEY_UUID} in (select {A.KEY_UUID} from {REPOSITORY.ITEM_STATES A}, {REPOSITORY.DELETED_ITEMS B} " +
                                    "where {A.KEY_UUID} like '-%' " +
                                    "and {B.ITEM_UUID}= '_' ")
                                    .append(concat).append(" ")
                                    .append(substr).append("({A.ITEM_UUID}, 2, 22)")
                                    .append(")")
                                    .toString());
                            // Removes migrated states whose item appears in DELETED_ITEMS, matched
                            // through the underscore form of the hyphen item id, so that deleted
                            // items are not brought back when the rows are swapped.
                            Statement st = c.createStatement();
                            try {
                                int updateCount = st.executeUpdate(updateSql);
                                log.infoMsg(NLS_removedDeletedItems, updateCount, tableName, (System.currentTimeMillis() - startTime));
                            } finally {
                                st.close();
                            }
                            // The commit makes this deletion permanent before the batched swap
                            // begins.
                            c.commit();
                            
                            // 2b: Replace item states with keys starting with hyphen (-) with non-hyphen versions:
                            String selectSql = String.format("select %s {KEY_UUID}, {ITEM_UUID} from {REPOSITORY.ITEM_STATES} where {KEY_UUID} like '-%%' %s %s", topNRows, maxRowNum, fetchFirstNRows);
                            selectSql = qw.rewriteQuery(selectSql);

                            // The total only serves the progress messages. Each pass reruns the
                            // capped select; rows already swapped no longer start with a hyphen
                            // and drop out, so the loop ends when a pass finds none.
                            int totalCount = runCountQuery(c, qw.rewriteQuery("select count(*) from {REPOSITORY.ITEM_STATES} where {KEY_UUID} like '-%'"));
                            int processedCount = 0;
                            if (totalCount > 0) {
                                int count = 0;
                                do {
                                    count = 0;
                                    Statement st2 = c.createStatement();
                                    try {
                                        ResultSet rs = st2.executeQuery(selectSql);
                                        try {
                                            while (rs.next()) {
                                                count++;
                                                String mirroredStateId = rs.getString(1);
                                                String mirroredItemId = rs.getString(2);
        
                                                // The underscore key is the hyphen key with only its
                                                // first character replaced, so both ids keep the
                                                // same remaining characters.
                                                String normalStateId = '_' + mirroredStateId.substring(1);
                                                String normalItemId = '_' + mirroredItemId.substring(1);
                                                
                                                DbUtil.addBatch(ps1, normalStateId);
                                                DbUtil.addBatch(ps2, normalStateId, normalItemId, mirroredStateId);
    
                                                // The select already returns at most batchSize rows,
                                                // so this break only fires if a provider returns
                                                // more than that.
                                                if (count > batchSize) {
                                                    break;
                                                }
                                            }
                                        } finally {
                                            rs.close();
                                        }
                                    } finally {
                                        st2.close();
                                    }
                                    if (count > 0) {
                                        // All deletes of the batch run before its updates; the
                                        // batch then commits, and the running percentage is logged
                                        // using long arithmetic, so 1000 of 4000 gives 25.
                                        ps1.executeBatch();
                                        ps2.executeBatch();
                                        c.commit();
                                        processedCount += count;
                                        log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount, ((processedCount * 100L) / totalCount));
                                    }
                                } while (count > 0);
                            }
                        } finally {
                            DbUtil.close(ps1, ps2);
                        }
                        log.infoMsg(NLS_cleanedTable, tableName, (System.currentTimeMillis() - startTime));
                        
                        // ITEM_CURRENTS goes through the same three steps as ITEM_STATES, after
                        // it, with its own timer and log lines.
                        tableName = "ITEM_CURRENTS";
                        log.infoMsg(NLS_cleaningTable, tableName);
                        startTime = System.currentTimeMillis();
                        try {
                            // Here the item id is the key, and the update also moves STATE_UUID to
                            // its underscore form so the current pointer names the renamed state
                            // row.
                            ps1 = c.prepareStatement(qw.rewriteQuery("delete from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID}=?"));
                            ps2 = c.prepareStatement(qw.rewriteQuery("update {REPOSITORY.ITEM_CURRENTS} set {ITEM_UUID}=?, {STATE_UUID}=? where {ITEM_UUID}=?"));

                            // 2a: Delete hyphen rows of deleted items.
                            String updateSql = qw.rewriteQuery(new StringBuilder(
                                    "delete from {REPOSITORY.ITEM_CURRENTS} " +
                                    "where {ITEM_UUID} in (select {A.ITEM_UUID} from {REPOSITORY.ITEM_CURRENTS A}, {REPOSITORY.DELETED_ITEMS B} " +
                                    "where {A.ITEM_UUID} like '-%' " +
                                    "and {B.ITEM_UUID}= '_' ")
                                    .append(concat).append(" ")
                                    .append(substr).append("({A.ITEM_UUID}, 2, 22)")
                                    .append(")")
                                    .toString());
                            Statement st = c.createStatement();
                            try {
                                int updateCount = st.executeUpdate(updateSql);
                                log.infoMsg(NLS_removedDeletedItems, updateCount, tableName, (System.currentTimeMillis() - startTime));
                            } finally {
                                st.close();
                            }
                            c.commit();

                            // 2b: Replace current rows with keys starting with hyphen (-) with non-hyphen versions:
                            String selectSql = String.format("select %s {ITEM_UUID}, {STATE_UUID} from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} like '-%%' %s %s", topNRows, maxRowNum, fetchFirstNRows);
                            selectSql = qw.rewriteQuery(selectSql);

                            int totalCount = runCountQuery(c,qw.rewriteQuery("select count(*) from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} like '-%'"));
                            int processedCount = 0;
                            if (totalCount > 0) {
                                int count = 0;
                                do {
                                    count = 0;
                                    Statement st2 = c.createStatement();
                                    try {
                                        ResultSet rs = st2.executeQuery(selectSql);
                                        try {
                                            while (rs.next()) {
                                                count++;
                                                String mirroredItemId = rs.getString(1);
                                                String mirroredStateId = rs.getString(2);
        
                                                String normalItemId = '_' + mirroredItemId.substring(1);
                                                String normalStateId = '_' + mirroredStateId.substring(1);
                                                
                                                DbUtil.addBatch(ps1, normalItemId);
                                                DbUtil.addBatch(ps2, normalItemId, normalStateId, mirroredItemId);
    
                                                if (count > batchSize) {
                                                    break;
                                                }
                                            }
                                        } finally {
                                            rs.close();
                                        }
                                    } finally {
                                        st2.close();
                                    }
                                    if (count > 0) {
                                        ps1.executeBatch();
                                        ps2.executeBatch();
                                        c.commit();
                                        processedCount += count;
                                        log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount, ((processedCount * 100L) / totalCount));
                                    }
                                } while (count > 0);
                            }
                        } finally {
                            DbUtil.close(ps1, ps2);
                        }
                        log.infoMsg(NLS_cleanedTable, tableName, (System.currentTimeMillis() - startTime));
                        
                        // Process ITEM_TYPES
                        tableName = "ITEM_TYPES";
                        // ITEM_TYPES is handled last in the same way; its rows carry only the item
                        // id, so the swap renames just that column.
                        log.infoMsg(NLS_cleaningTable, tableName);
                        startTime = System.currentTimeMillis();
                        try {
                            ps1 = c.prepareStatement(qw.rewriteQuery("delete from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID}=?"));
                            ps2 = c.prepareStatement(qw.rewriteQuery("update {REPOSITORY.ITEM_TYPES} set {ITEM_UUID}=? where {ITEM_UUID}=?"));

                            // 2a: Delete hyphen types of deleted items.
                            String updateSql = qw.rewriteQuery(new StringBuilder(
                                    "delete from {REPOSITORY.ITEM_TYPES} " +
                                    "where {ITEM_UUID} in (select {A.ITEM_UUID} from {REPOSITORY.ITEM_TYPES A}, {REPOSITORY.DELETED_ITEMS B} " +
                                    "where {A.ITEM_UUID} like '-%' " +
                                    "and {B.ITEM_UUID}= '_' ")
                                    .append(concat).append(" ")
                                    .append(substr).append("({A.ITEM_UUID}, 2, 22)")
                                    .append(")")
                                    .toString());
                            Statement st = c.createStatement();
                            try {
                                int updateCount = st.executeUpdate(updateSql);
                                log.infoMsg(NLS_removedDeletedItems, updateCount, tableName, (System.currentTimeMillis() - startTime));
                            } finally {
                                st.close();
                            }
                            c.commit();

                            // 2b: Replace item types with keys starting with hyphen (-) with non-hyphen versions:
                            String selectSql = String.format("select %s {ITEM_UUID} from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%%' %s %s", topNRows, maxRowNum, fetchFirstNRows);
                            selectSql = qw.rewriteQuery(selectSql);

                            int totalCount = runCountQuery(c, qw.rewriteQuery("select count(*) from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%'"));
                            int processedCount = 0;
                            if (totalCount > 0) {
                                int count = 0;
                                do {
                                    count = 0;
                                    Statement st2 = c.createStatement();
                                    try {
                                        ResultSet rs = st2.executeQuery(selectSql);
                                        try {
                                            while (rs.next()) {
                                                count++;
                                                String mirroredItemId = rs.getString(1);
                                                String normalItemId = '_' + mirroredItemId.substring(1);                                            
                                                DbUtil.addBatch(ps1, normalItemId);
                                                DbUtil.addBatch(ps2, normalItemId, mirroredItemId);
    
                                                if (count > batchSize) {
                                                    break;
                                                }
                                            }
                                        } finally {
                                            rs.close();
                                        }
                                    } finally {
                                        st2.close();
                                    }
                                    if (count > 0) {
                                        ps1.executeBatch();
                                        ps2.executeBatch();
                                        c.commit();
                                        processedCount += count;
                                        log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount, ((processedCount * 100L) / totalCount));
                                    }
                                } while (count > 0);
                            }
                        } finally {
                            DbUtil.close(ps1, ps2);
                        }
                        log.infoMsg(NLS_cleanedTable, tableName, (System.currentTimeMillis() - startTime));
                        
                        // 2c: Change AuditableLink references from old type to new type.
                        if (!replaceTypes.isEmpty()) {
                            tableName = "AUDITABLE_LINKS";
                            log.infoMsg(NLS_cleaningTable, tableName);
                            startTime = System.currentTimeMillis();
                            try {
                                // The TreeMap keeps its keys sorted, so the IN list is joined in
                                // ascending DBID order.
                                String oldTypeDbIds = StringUtils.join(replaceTypeDbIds.keySet(), ", ");
                                
                                String selectSql = String.format("select %s {itemId}, {JZ_referencedItem_DISCRIMINATOR,0}, {JZ_referencedItem_DISCRIMINATOR,1} from {LINKS.AuditableLink} where {JZ_referencedItem_DISCRIMINATOR,0} in (%s) or {JZ_referencedItem_DISCRIMINATOR,1} in (%s) %s %s", topNRows, oldTypeDbIds, oldTypeDbIds, maxRowNum, fetchFirstNRows);
                                selectSql = qw.rewriteQuery(selectSql);
                                // Unlike the other tables, this select is a prepared statement
                                // executed again on each pass; updated rows carry the new DBIDs
                                // and no longer match it.
                                ps1 = c.prepareStatement(selectSql);
    
                                String updateSql = qw.rewriteQuery("update {LINKS.AuditableLink} set {JZ_referencedItem_DISCRIMINATOR,0}=?, {JZ_referencedItem_DISCRIMINATOR,1}=? where {itemId}=?");
                                ps2 = c.prepareStatement(updateSql);

                                String countSql = String.format("select count(*) from {LINKS.AuditableLink} where {JZ_referencedItem_DISCRIMINATOR,0} in (%s) or {JZ_referencedItem_DISCRIMINATOR,1} in (%s)", oldTypeDbIds, oldTypeDbIds);
                                countSql = qw.rewriteQuery(countSql);
                                
                                // As with the other tables, the count only serves the progress
                                // message; the loop is driven by the rows each pass finds.
                                int totalCount = runCountQuery(c, countSql);
                                int processedCount = 0;
                                if (totalCount > 0) {
                                    int count = 0;
                                    do {
                                        count = 0;
                                        Statement st2 = c.createStatement();
                                        try {
                                            ResultSet rs = ps1.executeQuery();
                                            try {
                                                while (rs.next()) {
                                                    count++;
                                                    String itemId = rs.getString(1);
                                                    int sourceTypeId = rs.getInt(2);
                                                    int targetTypeId = rs.getInt(3);
            
                                                    // The query requires at least one end to match, so a
                                                    // row where neither does is treated as unexpected
                                                    // and aborts the transaction.
                                                    if (!replaceTypeDbIds.containsKey(sourceTypeId) && !replaceTypeDbIds.containsKey(targetTypeId)) {
                                                        String msg = String.format("Unexpected row returned from query against AUDITABLE_LINKS table.  itemId=[%s], sourceTypeId=[%s], targetTypeId=[%s]",
                                                                itemId, sourceTypeId, targetTypeId);
                                                        throw new TeamRepositoryException(msg);
                                                    }
                                                    
                                                    // Each end is mapped independently; with the mapping
                                                    // 7 to 9, a link with source 7 and target 3 is
                                                    // updated to source 9 and target 3.
                                                    if (replaceTypeDbIds.containsKey(sourceTypeId)) {
                                                        sourceTypeId = replaceTypeDbIds.get(sourceTypeId);
                                                    }
                                                    
                                                    if (replaceTypeDbIds.containsKey(targetTypeId)) {
                                                        targetTypeId = replaceTypeDbIds.get(targetTypeId);
                                                    }
                                                    
                                                    DbUtil.addBatch(ps2, sourceTypeId, targetTypeId, itemId);
                                                    
                                                    if (count > batchSize) {
                                                        break;
                                                    }
                                                }
                                            } finally {
                                                rs.close();
                                            }
                                        } finally {
                                            st2.close();
                                        }
                                        if (count > 0) {
                                            ps2.executeBatch();
                                            c.commit();
                                            processedCount += count;
                                            log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount, ((processedCount * 100L) / totalCount));
                                        }
                                    } while (count > 0);
                                }
                            } finally {
                                DbUtil.close(ps1, ps2);
                            }
                            
                            log.infoMsg(NLS_cleanedTable, tableName, (System.currentTimeMillis() - startTime));
                        }

                        // Removing keys with the service prefix also removes JP_migratedToLevel,
                        // so the version must be written after this call, as the next line does.
                        cleanupJazzProperties(rrdm);

                        // 3: Write JP_migratedToLevel
                        getRepoProperties(rrdm).put(JP_migratedToLevel, getServerVersion());
                        
                        return null;
                    } catch (SQLException e) {
                        throw new TeamRepositoryException(e);
                    }
                }
            });
        
        // Give each INewTypeHandler a chance to do their own post online migration processing.
        for (final INewTypeHandler handler : newTypeHandlers.values()) {
            // Each handler's post-migration hook gets its own transaction and runs only after the
            // table swap has returned.
            getInternalPrimitiveTransactionService().runInTransaction(false, 
                new IRepositoryRunnable<Void>() {
                    public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        handler.onPostOnlineMigration();
                        return null;
                    }
                });
        }
            
        log.infoMsg(NLS_finishedPostOnlineMigration);
    }

    /**
     * Adds the persistent mapping schema to the transaction's rewriter, then wraps the rewriter
     * and connection into a properties accessor used for status and version keys.
     */
    RepoProperties getRepoProperties(IRepositoryDataMediator rdm) throws TeamRepositoryException {
        IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) rdm;
        Connection c = rrdm.getTxConnection();
        RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
        Schema jazzSchema = getPersistentMappingService().getSchema();
        queryRewriter.addSchema(jazzSchema);
        return new RepoProperties(queryRewriter, c);
    }

    private IInternalPrimitiveTransactionService getInternalPrimitiveTransactionService() {
        return (IInternalPrimitiveTransactionService) getService(IInternalPrimitiveTransactionService.class);
    }

    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    private IPersistentMappingService getPersistentMappingService() {
        return (IPersistentMappingService) getService(IPersistentMappingService.class);
    }

    /**
     * Returns the implementation behind the first handler, in map order, whose class is assignable
     * from the given type; returns null before initialization or when none matches.
     */
    public INewTypeHandler getNewTypeHandlerForItemType(Class<? extends IItem> itemType) {
        if (newTypeHandlers != null) {
            for (Map.Entry<Class<? extends IItem>, INewTypeHandler> e : newTypeHandlers.entrySet()) {
                if (e.getKey().isAssignableFrom(itemType)) {
                    return e.getValue().getImplementation();
                }
            }
        }
        return null;
    }

    /**
     * Saves the given status in its own transaction, which replaces the resume point and counts
     * that the next online run reads.
     */
    public void setStatus(final NewTypeMigrationStatus status) throws TeamRepositoryException {
        getInternalPrimitiveTransactionService().runInTransaction(false, 
            new IRepositoryRunnable<Void>() {
                public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    status.saveToDb(getRepoProperties(txMediator));
                    return null;
                }
            });
    }

    /**
     * Reads the saved status in a transaction started with the first argument true, as the other
     * lookups in this class do.
     */
    public NewTypeMigrationStatus getStatus() throws TeamRepositoryException {
        return (NewTypeMigrationStatus) getInternalPrimitiveTransactionService()
                .runInTransaction(true, new IRepositoryRunnable<NewTypeMigrationStatus>() {
                    public NewTypeMigrationStatus run(IRepositoryDataMediator rdm) throws TeamRepositoryException {
                        return NewTypeMigrationStatus.retrieveFromDb(getRepoProperties(rdm));
                    }
                });
    }

    /**
     * Revert the state of the repository to the state before migration was run.
     *
     * @param modelVersionChanges
     * @throws TeamRepositoryException
     */
    public void runRevert(final Map<String, String[]> modelVersionChanges) throws TeamRepositoryException {
        // Undoes the migration. Each handler's onRevert runs first in its own transaction; then
        // one transaction deletes the migrated ChangeEvents, all hyphen rows in ITEM_STATES,
        // ITEM_CURRENTS and ITEM_TYPES, and this service's JAZZ.PROPERTIES keys, including
        // JP_migratedToLevel, so that migration can run again. Rows with underscore keys are
        // untouched, so items fall back to their unmigrated data.
        initNewTypeHandlers(modelVersionChanges);

        if (newTypeHandlers.isEmpty()) {
            log.infoMsg(NLS_noNewTypeHandlersFound);
            return;
        }
        
        // Step 1: let each handler revert its own changes
        for (final INewTypeHandler handler : newTypeHandlers.values()) {
            getInternalPrimitiveTransactionService().runInTransaction(false, 
                new IRepositoryRunnable<Void>() {
                    public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        handler.onRevert();
                        return null;
                    }
                });
        }
        
        // Step 2. Delete hyphen item and state rows.
        getInternalPrimitiveTransactionService().runInTransaction(false, 
            new IRepositoryRunnable<Void>() {
                public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    try {
                        int batchSize = 1000;
                        
                        IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
                        IDbProvider dbProvider = rrdm.getProvider();
                        Connection c = rrdm.getTxConnection();
                        RepositoryQueryRewriter qw = rrdm.getQueryRewriter();
                        
                        String topNRows = dbProvider.topNClause(batchSize);
                        String maxRowNum = dbProvider.maxRowNumClause(batchSize);
                        String fetchFirstNRows = dbProvider.fetchFirstNRowsClause(batchSize);
                        
                        // The reversal start is logged only after every handler's own revert
                        // transaction has finished.
                        log.infoMsg(NLS_startingOnlineMigrationReversal);

                        PreparedStatement ps1 = null;
                        long startTime = System.currentTimeMillis();

                        // Delete the migrated ChangeEvents
                        int changeEventTypeId = ItemTypesToDBIDs.INSTANCE.getDBID(ChangeEvent.ITEM_TYPE);
                        // Migrated ChangeEvents are found through hyphen rows in ITEM_TYPES
                        // carrying the ChangeEvent DBID; each is deleted through the item service
                        // under its underscore id, and this single select takes at most batchSize
                        // rows.
                        IItemType changeEventType = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getChangeEvent().getName(), "com.ibm.team.repository");
                        try {
                            String selectSql = String.format("select %s {ITEM_UUID} from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%%' and ITEM_TYPE_DBID=%s %s %s", topNRows, changeEventTypeId, maxRowNum, fetchFirstNRows);
                            selectSql = qw.rewriteQuery(selectSql);
                            Statement st2 = c.createStatement();
                            try {
                                ResultSet rs = st2.executeQuery(selectSql);
                                try {
                                    while (rs.next()) {
                                        String itemUUID = rs.getString(1);
                                        IItemHandle h = changeEventType.createItemHandle(UUID.valueOf('_' + itemUUID.substring(1)), null);
                                        repoItemService.deleteItem(h);
                                    }
                                } finally {
                                    rs.close();
                                }
                            } finally {
                                st2.close();
                            }
                        } finally {
                            DbUtil.close(ps1);
                        }
                        
                        log.infoMsg(NLS_cleanedTable, "CHANGE_EVENT", System.currentTimeMillis() - startTime);
                        
                        startTime = System.currentTimeMillis();
                        try {
                            // Batched deletion of migrated states: each pass reruns the capped
                            // select, deleted rows drop out of it, and the loop stops when a pass
                            // finds none.
                            ps1 = c.prepareStatement(qw.rewriteQuery("delete from {REPOSITORY.ITEM_STATES} where {KEY_UUID}=?"));
                            String selectSql = String.format("select %s {KEY_UUID} from {REPOSITORY.ITEM_STATES} where {KEY_UUID} like '-%%' %s %s", topNRows, maxRowNum, fetchFirstNRows);
                            selectSql = qw.rewriteQuery(selectSql);

                            int totalCount = runCountQuery(c, qw.rewriteQuery("select count(*) from {REPOSITORY.ITEM_STATES} where {KEY_UUID} like '-%'"));
                            int processedCount = 0;
                            if (totalCount > 0) {
                                int count = 0;
                                do {
                                    count = 0;
                                    Statement st2 = c.createStatement();
                                    try {
                                        ResultSet rs = st2.executeQuery(selectSql);
                                        try {
                                            while (rs.next()) {
                                                count++;
                                                String keyUUID = rs.getString(1);
                                                DbUtil.addBatch(ps1, keyUUID);
    
                                                if (count > batchSize) {
                                                    break;
                                                }
                                            }
                                        } finally {
                                            rs.close();
                                        }
                                    } finally {
                                        st2.close();
                                    }
                                    if (count > 0) {
                                        ps1.executeBatch();
                                        c.commit();
                                        processedCount += count;
                                        log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount, ((processedCount * 100L) / totalCount));
                                    }
                                } while (count > 0);
                            }
                        } finally {
                            DbUtil.close(ps1);
                        }
                        
                        log.infoMsg(NLS_cleanedTable, "ITEM_STATES", System.currentTimeMillis() - startTime);

                        startTime = System.currentTimeMillis();
                        try {
                            // ITEM_CURRENTS and then ITEM_TYPES get the same batched deletion of
                            // hyphen rows, keyed by ITEM_UUID.
                            ps1 = c.prepareStatement(qw.rewriteQuery("delete from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID}=?"));
                            String selectSql = String.format("select %s {ITEM_UUID} from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} like '-%%' %s %s", topNRows, maxRowNum, fetchFirstNRows);
                            selectSql = qw.rewriteQuery(selectSql);

                            int totalCount = runCountQuery(c, qw.rewriteQuery("select count(*) from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} like '-%'"));
                            int processedCount = 0;
                            if (totalCount > 0) {
                                int count = 0;
                                do {
                                    count = 0;
                                    Statement st2 = c.createStatement();
                                    try {
                                        ResultSet rs = st2.executeQuery(selectSql);
                                        try {
                                            while (rs.next()) {
                                                count++;
                                                String itemUUID = rs.getString(1);
                                                DbUtil.addBatch(ps1, itemUUID);
    
                                                if (count > batchSize) {
                                                    break;
                                                }
                                            }
                                        } finally {
                                            rs.close();
                                        }
                                    } finally {
                                        st2.close();
                                    }
                                    if (count > 0) {
                                        ps1.executeBatch();
                                        c.commit();
                                        processedCount += count;
                                        log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount, ((processedCount * 100L) / totalCount));
                                    }
                                } while (count > 0);
                            }
                        } finally {
                            DbUtil.close(ps1);
                        }
                        log.infoMsg(NLS_cleanedTable, "ITEM_CURRENTS", System.currentTimeMillis() - startTime);
                        
                        startTime = System.currentTimeMillis();
                        try {
                            ps1 = c.prepareStatement(qw.rewriteQuery("delete from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID}=?"));
                            String selectSql = String.format("select %s {ITEM_UUID} from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%%' %s %s", topNRows, maxRowNum, fetchFirstNRows);
                            selectSql = qw.rewriteQuery(selectSql);

                            int totalCount = runCountQuery(c, qw.rewriteQuery("select count(*) from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%'"));
                            int processedCount = 0;
                            if (totalCount > 0) {
                                int count = 0;
                                do {
                                    count = 0;
                                    Statement st2 = c.createStatement();
                                    try {
                                        ResultSet rs = st2.executeQuery(selectSql);
                                        try {
                                            while (rs.next()) {
                                                count++;
                                                String itemUUID = rs.getString(1);
                                                DbUtil.addBatch(ps1, itemUUID);
    
                                                if (count > batchSize) {
                                                    break;
                                                }
                                            }
                                        } finally {
                                            rs.close();
                                        }
                                    } finally {
                                        st2.close();
                                    }
                                    if (count > 0) {
                                        ps1.executeBatch();
                                        c.commit();
                                        processedCount += count;
                                        log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount, ((processedCount * 100L) / totalCount));
                                    }
                                } while (count > 0);
                            }
                        } finally {
                            DbUtil.close(ps1);
                        }
                        log.infoMsg(NLS_cleanedTable, "ITEM_TYPES", System.currentTimeMillis() - startTime);

                        cleanupJazzProperties(rrdm);
                        
                        // Only when this system property is true are the tables listed in
                        // newTables.txt emptied, each with an unconditional delete that uses the
                        // name exactly as it appears in the file.
                        if (Boolean.getBoolean(SP_clearNewTablesOnRevert)) {
                            Statement st = c.createStatement();
                            try {
                                for (String tableName : getNewTables()) {
                                    log.infoMsg(NLS_cleaningTable, tableName);
                                    startTime = System.currentTimeMillis();
                                    String sql = new StringBuilder("delete from ").append(tableName).toString();
                                    st.executeUpdate(sql);
                                    log.infoMsg(NLS_cleanedTable, tableName, System.currentTimeMillis() - startTime);
                                }
                            } finally {
                                DbUtil.close(st);
                            }
                        }
                        
                        return null;
                    } catch (SQLException e) {
                        throw new TeamRepositoryException(e);
                    }
                }
            });
        
        log.infoMsg(NLS_finishedOnlineMigrationReversal);
    }

    /**
     * Reads newTables.txt from the working directory, one trimmed table name per line; if the file
     * does not exist, it returns an empty array and the clear step deletes nothing.
     */
    private String[] getNewTables() throws TeamRepositoryException {
        try {
            File f = new File(FILE_newTablesTxt);
            if (f.exists()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                try {
                    List<String> l = new LinkedList<String>();
                    String line;
                    while ((line = r.readLine()) != null) {
                        l.add(line.trim());
                    }
                    return l.toArray(new String[l.size()]);
                } finally {
                    r.close();
                }
            } else {
                return new String[0];
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Removes every repository property whose key starts with this service's prefix, which covers
     * JP_migratedToLevel and any other key saved under that prefix.
     */
    private void cleanupJazzProperties(IRdbRepositoryDataMediator rrdm) throws TeamRepositoryException {
        long startTime = System.currentTimeMillis();
        log.infoMsg(NLS_cleaningTable, "JAZZ.PROPERTIES");
        RepoProperties rp = getRepoProperties(rrdm);
        for (String key : rp.getKeyNames()) {
            if (key.startsWith("NewTypeMigrationService.")) {
                rp.remove(key);
            }
        }
        log.infoMsg(NLS_cleanedTable, "JAZZ.PROPERTIES", (System.currentTimeMillis() - startTime));
    }
    
    /**
     * Returns the first column of the first row, or -1 when the query returns no rows; callers act
     * only when the count is above 0.
     */
    private int runCountQuery(Connection c, String sql) throws SQLException {
        Statement st = c.createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            try {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
        return -1;
    }

    /**
     * Initializes the new type handlers and the type replacement maps, once.
     * @throws TeamRepositoryException
     */
    private void initNewTypeHandlers(Map<String, String[]> modelVersionChanges) throws TeamRepositoryException {
        // Only the first call does any work; later calls reuse the handlers and maps built then,
        // whatever map they pass. For each handler it links the handler back to this service,
        // resolves its item type and DBID for the queue, and records its old-to-new type pairs. A
        // class with no item type aborts with an exception.
        if (newTypeHandlers == null) {
            newTypeHandlers = NewTypeHandlerRegistry.INSTANCE.getNewTypeHandlers(modelVersionChanges);

            for (Map.Entry<Class<? extends IItem>, INewTypeHandler> e : newTypeHandlers.entrySet()) {
                Class<? extends IItem> c = e.getKey();
                INewTypeHandler h = e.getValue();
                h.setNewTypeMigrationService(this);
                
                IItemType itemType = ItemUtil.itemTypeFor(c);
                String handlerName = h.getImplementation().getClass().getSimpleName();

                if (itemType == null) {
                    throw new TeamRepositoryException(String.format("Could not find type class for IItem class '%s' for INewTypeHandler '%s'", c.getSimpleName(), handlerName));
                }
                int itemDbId = ItemTypesToDBIDs.INSTANCE.getDBID(itemType);
                log.infoMsg(NLS_newTypeHandlerFound, handlerName, c.getSimpleName(), itemDbId);

                // The handler supplies class pairs; both sides are turned into item types and
                // stored, and a later pair for the same old type replaces the earlier one.
                for (Map.Entry<Class<? extends IItem>, Class<? extends IItem>> rte : h.replaceTypes().entrySet()) {
                    IItemType oldType = ItemUtil.itemTypeFor(rte.getKey());
                    IItemType newType = ItemUtil.itemTypeFor(rte.getValue());
                    replaceTypes.put(oldType, newType);

                    // Only map the DBIDs when the new type already has a DBID
                    if (ItemTypesToDBIDs.INSTANCE.hasDBID(newType)) {
                        // Without a DBID for the new type, the pair stays in replaceTypes for
                        // per-state link rewriting but is left out of the discriminator update
                        // during offline cleanup.
                        int oldItemTypeDbId = ItemTypesToDBIDs.INSTANCE.getDBID(oldType);
                        int newItemTypeDbId = ItemTypesToDBIDs.INSTANCE.getDBID(newType);
    
                        replaceTypeDbIds.put(oldItemTypeDbId, newItemTypeDbId);
                    }
                }
                
                // The handler's DBID joins the types that the queue scans and the counts cover.
                oldItemTypeDbIds.add(itemDbId);
            }

            // When any type is replaced, AuditableLink states are queued as well, so run() can
            // pass them to handleAuditableLink.
            if (!replaceTypes.isEmpty()) {
                // Special type:  AuditableLink handled specially to process reference updates
                oldItemTypeDbIds.add(ItemTypesToDBIDs.INSTANCE.getDBID(AuditableLink.ITEM_TYPE));
            }
        }
    }


    /**
     * Reads in the configuration settings file to get the latest set of configuration parameters.
     * This configuration file is rechecked at some interval to allow an administrator to readjust these
     * configuration values while online migration is running.
     * 
     * @throws TeamRepositoryException 
     */
    private void readConfigSettingsFromFile() throws TeamRepositoryException {
        // Parses key=value lines, trimming both sides; lines without '=' and unknown keys are
        // ignored, and a value that is not a number ends the migration as a
        // TeamRepositoryException. Without the file, the fields keep their values and the check
        // time is not updated, so the getters look for the file again on every call.
        File settingsFile = new File(FILE_settings);
        if (settingsFile.exists()) {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(settingsFile), "UTF-8"));
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        int i = line.indexOf('=');
                        if (i != -1) {
                            String var = line.substring(0, i).trim();
                            String val = line.substring(i + 1).trim();
                            if (var.equals(SETTING_priority)) {
                                priority = Integer.parseInt(val);
                            } else if (var.equals(SETTING_numStatesPerRun)) {
                                numStatesPerRun = Integer.parseInt(val);
                            }
                        }
                    }
                } finally {
                    r.close();
                }
            } catch (Exception e) {
                throw new TeamRepositoryException(e);
            }
            timeSinceLastConfigCheck = System.currentTimeMillis();                    
        }
    }

    /** Returns number of states to process in a run, rereads config settings file at specified interval */
    private int getNumStatesPerRun() throws TeamRepositoryException {
        // Rereads the file when more than CONFIG_RELOAD_TIME has passed since the last read, for
        // example 61 s after it; otherwise it returns the value set at start or by the last read.
        if (System.currentTimeMillis() - timeSinceLastConfigCheck > CONFIG_RELOAD_TIME) {
            readConfigSettingsFromFile();
        }
        return numStatesPerRun;
    }

    /** Returns priority, rereads config settings file at specified interval */
    private int getPriority() throws TeamRepositoryException {
        // Follows the same refresh rule as getNumStatesPerRun and shares the one check time, so a
        // reload triggered by either getter updates both values.
        if (System.currentTimeMillis() - timeSinceLastConfigCheck > CONFIG_RELOAD_TIME) {
            readConfigSettingsFromFile();
        }
        return priority;
    }

    public JazzLog getStatesLog() {
        return statesLog;
    }

    /**
     * Records a state failure as a public ChangeEvent with the failure category, the current user
     * as author, the message, the item handle, the current time and the given expiration;
     * loopUntilCompletion lists these through getChangeEventStateFailures at the end of a run.
     */
    public void logChangeEventForStateFailure(IItemHandle handle, String msg, Timestamp expiration) throws TeamRepositoryException {
        ChangeEvent ce = (ChangeEvent) IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getChangeEvent().getName(), "com.ibm.team.repository").createItem();
        ce.setCategory(EVENT_CATEGORY_OnlineMigrationFailed);
        ce.setContextId(IContext.PUBLIC);
        ce.setAuthor(getAuthenticatedContributor());
        ce.setDescription(msg);
        ce.setItem(handle);
        ce.setEventTime(new Timestamp(System.currentTimeMillis()));
        ce.setExpiration(expiration);
        getChangeEventService().save(ce);
    }
    
    /**
     * Tests whether the specified table is not empty.
     * @throws TeamRepositoryException
     */
    public boolean tableIsNotEmpty(final String table) throws TeamRepositoryException {
        // Counts the rows of the named table, whose name is used as given without the query
        // rewriter, and returns whether the count is above 0; a count query that returns no row is
        // reported as an error.
        return ((Boolean) getInternalPrimitiveTransactionService()
                .runInTransaction(true, new IRepositoryRunnable<Boolean>() {
                    public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        try {
                            IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
                            Connection conn = rrdm.getTxConnection();
                            String sql = new StringBuilder("select count(*) from ").append(table).toString();
                            PreparedStatement ps = conn.prepareStatement(sql);
                            try {
                                ResultSet rs = ps.executeQuery();
                                try {
                                    if (rs.next()) {
                                        int count = rs.getInt(1);
                                        return Boolean.valueOf(count > 0);
                                    } else {
                                        throw new TeamRepositoryException("Query unexpectedly returned no rows: " + sql);
                                    }
                                } finally {
                                    rs.close();
                                }
                            } finally {
                                ps.close();
                            }
                        } catch (SQLException e) {
                            throw new TeamRepositoryException(e);
                        }
                    }
            })).booleanValue();
    }
    
    /** Returns the online migration failure change events recorded since the given date. */
    public ChangeEvent[] getChangeEventStateFailures(long startDate) throws TeamRepositoryException {
        // Queries change events with the failure category and an event time at or after startDate,
        // oldest first, then fetches each item one at a time into an array as long as the handle
        // list.
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate predicate = model.eventCategory()._eq(EVENT_CATEGORY_OnlineMigrationFailed)._and(model.eventTime()._gtOrEq(new Date(startDate)));
        query.filter(predicate).orderByAsc(model.eventTime());

        IItemQueryResult queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
        IItemHandle[] itemHandles = queryResult.toHandleArray();

        ChangeEvent[] changeEvents = new ChangeEvent[itemHandles.length];
        for (int i = 0; i < itemHandles.length; i++) {
            changeEvents[i] = (ChangeEvent) repoItemService.fetchItem(itemHandles[i], null);
        }
        return changeEvents;
    }

    /**
     * Compares the stored migrated-to level with the running server version; a match makes the
     * online and offline runs return at once. Revert removes the key, so a reverted server can
     * migrate again.
     */
    private boolean isAlreadyMigrated() throws TeamRepositoryException {
        return (Boolean) getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<Boolean>() {
            public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // Read serverVersion from key JP_migratedToLevel. If equal to the server version,
                // then don't migrate since this has already been done.
                return Boolean.valueOf(getRepoProperties(txMediator).get(JP_migratedToLevel, "").equals(getServerVersion()));
            }});
    }

    private String getServerVersion() {
        // The version attribute of the server product descriptor; it is the value stored under
        // JP_migratedToLevel.
        return ProductRegistry.INSTANCE.getDescriptor("com.ibm.team.jazz.foundation.server").getVersionAttribute();
    }

    private IServerQueryService getServerQueryService() {
        return (IServerQueryService) getService(IServerQueryService.class);
    }

    private IChangeEventService getChangeEventService() {
        return (IChangeEventService) getService(IChangeEventService.class);
    }
}
