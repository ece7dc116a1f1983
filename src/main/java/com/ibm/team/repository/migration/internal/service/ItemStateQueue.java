package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

/**
 * Pages item states of the given types out of the repository in modified order, resuming after the
 * last state handed out so that no state is returned twice across fills.
 */
public class ItemStateQueue {

    private JazzLog log;
    
    /**
     * Ordered by ItemStateQueueEntry.compareTo: modified time, then state UUID, then item UUID, so
     * states with the same timestamp come out in state-id order.
     */
    private TreeSet<ItemStateQueueEntry> queue = new TreeSet<ItemStateQueueEntry>();
    /**
     * Comma-separated type ids, pasted straight into the SQL "in (...)" list; an empty collection
     * yields "in ()".
     */
    private String oldItemTypeDbIds;
    
    // Modified time of the last state returned by the queue; the next fill resumes from this point
    private Date modifiedOnLastStateProcessed;
    // If this is non-null, we know the last state returned by the queue was the state with this UUID
    private UUID stateIdOnLastStateProcessed; 
    
    /**
     * When true, states modified in the last 24 hours, measured at each fill, are never queried.
     */
    boolean leaveOneDayTimeWindow;
    
    
    /**
     * The number of states after which filling the queue stops at the next new modified time.
     * States sharing the modified time of the last state loaded are still all loaded, so a
     * fill may exceed this size.
     */
    private static final int BATCH_SIZE = Integer.getInteger(ItemStateQueue.class.getName() + ".batchSize", 50000);
    
    /**
     * Creates a queue that logs to the migration service log.
     * @param oldItemTypeIds the list of item type ids for which this run should handle states
     * @param modifiedOnLastStateProcessed the last timestamp to process on the previous run (partially or fully queued)
     * @param stateIdOnLastStateProcessed the last state id to process on the previous run (if the previous run was only partially queued)
     * @param leaveOneDayTimeWindow if true, the migration is performed in such a way that the last 24 hours of state is not queued.
     */
    public ItemStateQueue(Collection<Integer> oldItemTypeIds, Date modifiedOnLastStateProcessed, UUID stateIdOnLastStateProcessed, boolean leaveOneDayTimeWindow) {
        this(oldItemTypeIds, modifiedOnLastStateProcessed, stateIdOnLastStateProcessed, leaveOneDayTimeWindow, JazzLog.getLog(NewTypeMigrationService.class));
    }

    /**
     * Creates a queue that logs to the given log.
     * @param oldItemTypeIds the list of item type ids for which this run should handle states
     * @param modifiedOnLastStateProcessed the last timestamp to process on the previous run (partially or fully queued)
     * @param stateIdOnLastStateProcessed the last state id to process on the previous run (if the previous run was only partially queued)
     * @param leaveOneDayTimeWindow if true, the migration is performed in such a way that the last 24 hours of state is not queued.
     * @param log the log to write debug output to
     */
    public ItemStateQueue(Collection<Integer> oldItemTypeIds, Date modifiedOnLastStateProcessed, UUID stateIdOnLastStateProcessed, boolean leaveOneDayTimeWindow, JazzLog log) {
        // Joined once here because every fill reuses the same list.
        this.oldItemTypeDbIds = StringUtils.join(oldItemTypeIds, ", ");
        this.modifiedOnLastStateProcessed = modifiedOnLastStateProcessed;
        this.stateIdOnLastStateProcessed = stateIdOnLastStateProcessed;
        this.leaveOneDayTimeWindow = leaveOneDayTimeWindow;
        this.log = log;
    }
    
    /**
     * Peek at the next state that should be processed (without removing it from the queue)
     * @return a ItemStateQueue entry describing the state to process, or null if no more states are available for processing
     */
    public ItemStateQueueEntry peek(IRdbRepositoryDataMediator rrdm) throws TeamRepositoryException, SQLException {
        if (this.queue.isEmpty()) {
            this.fillQueue(rrdm);
            // Queue can still be empty if there is no more information that can/should be loaded
            if (this.queue.isEmpty()) {
                return null;
            }
        }
        // Only reached when the queue is non-empty, so first() never throws here.
        return this.queue.first();
    }
    
    /**
     * Pop the next item state from the queue in order of modification (newest last)
     * Clients must call peek to get the next item state that can be popped, if non-null, call this function.
     */
    public ItemStateQueueEntry pop() {
        // Throws NullPointerException on an empty queue, since e is dereferenced below; callers
        // must get a non-null peek first.
        ItemStateQueueEntry e = this.queue.pollFirst();
        log.debug("ItemStateQueue - Popping: {0}", new Object[] {e.handle.getStateId()});
        // Recording both time and state id lets the next fill skip exactly the states up to and
        // including this one.
        this.modifiedOnLastStateProcessed = e.modified;
        this.stateIdOnLastStateProcessed = e.handle.getStateId();
        return e;
    }

    /**
     * Rewinds the resume point and drops everything queued, so the next peek refills from the
     * database.
     */
    public void reset(Date modifiedOnLastStateProcessed, UUID stateIdOnLastStateProcessed) {
        this.modifiedOnLastStateProcessed = modifiedOnLastStateProcessed;
        this.stateIdOnLastStateProcessed = stateIdOnLastStateProcessed;
        this.queue.clear();
    }
    
    /**
     * Loads up to about BATCH_SIZE states into the queue. The query uses ">=" on the last modified
     * time, so rows sharing that time are buffered in lookingForStateQueue. Only those whose state
     * id sorts after the last popped one are kept, and only once a later timestamp shows the
     * buffer is complete.
     */
    private void fillQueue(IRdbRepositoryDataMediator rrdm) throws TeamRepositoryException, SQLException {
        long startTime = System.currentTimeMillis();
        PreparedStatement ps = this.createItemStateQuery(rrdm);
        UUID lookingForState = this.stateIdOnLastStateProcessed;
        TreeSet<ItemStateQueueEntry> lookingForStateQueue = new TreeSet<ItemStateQueueEntry>();
        // Zero means no resume point, so every row starts a new timestamp.
        long modifiedTime = this.modifiedOnLastStateProcessed == null ? 0 : this.modifiedOnLastStateProcessed.getTime();
        
        boolean storesLongsForTimestamps = rrdm.getProvider().storesLongsForTimestamps();
        log.debug("ItemStateQueue - Filling queue.  stateIdOnLastStateProcessed={0}", new Object[] {this.stateIdOnLastStateProcessed});
        
        try {
            ResultSet rs = ps.executeQuery();
            
            try {
            
            while (rs.next()) {
                // Column 4 is MODIFIED, read as epoch millis or as a Timestamp depending on how
                // the provider stores it.
                Date modified = storesLongsForTimestamps ? new Date(rs.getLong(4)) : rs.getTimestamp(4);
                // We have completed processing the current timestamp once the modifiedTime of the last row
                // processed is greater than the modifiedTime on the current row
                boolean startOfNewTimestamp = modified.getTime() > modifiedTime;
                // Stops only between timestamps, so all states sharing one modified time land in
                // the same fill. The next fill's state-id filter depends on this.
                if (this.queue.size() >= BATCH_SIZE && startOfNewTimestamp) {
                    break;
                }
                
                modifiedTime = modified.getTime();
                
                UUID itemId = UUID.valueOf(rs.getString(1));
                UUID stateId = UUID.valueOf(rs.getString(2));
                int typeDbId = rs.getInt(3);
                // Column 5 comes from the outer join and is null when the item has no current row.
                UUID currentStateId = rs.getString(5) == null ? null : UUID.valueOf(rs.getString(5));
                boolean isCurrent = currentStateId != null && currentStateId.equals(stateId);
                
                ItemStateQueueEntry ise = new ItemStateQueueEntry(typeDbId, itemId, stateId, modified, isCurrent); 
                
                // If we are not looking for a specific item state yet, just go ahead and add everything to the queue 
                if (lookingForState == null) {
                    log.debug("ItemStateQueue - Pushing: {0}", new Object[] {ise});
                    this.queue.add(ise);
                    continue;
                } else {
                    // Rows at the resume timestamp cannot be judged until the whole group has been
                    // read.
                    if (!startOfNewTimestamp) {
                        // States with the same timestamp as the last processed state are collected in a temporary queue
                        // until a new timestamp starts
                        lookingForStateQueue.add(ise);
                    } else {
                        // Now that we found the start of a new timestamp, we can safely dump the temporary queue
                        for (ItemStateQueueEntry previousState : lookingForStateQueue) {
                            // Do not add back the states up to and including the last processed state
                            if (previousState.handle.getStateId().compareTo(lookingForState) > 0) {
                                log.debug("ItemStateQueue - Pushing: {0}", new Object[] {previousState});
                                this.queue.add(previousState);
                            }
                        }
                        
                        // Checked before clearing, so a break here leaves lookingForState set. The
                        // current row ise is not added and is read again by the next fill.
                        if (this.queue.size() >= BATCH_SIZE) {
                            break;
                        }
                        
                        lookingForStateQueue.clear();
                        // Now that the temporary queue has been added, go ahead and add all further items
                        lookingForState = null;
                        
                        log.debug("ItemStateQueue - Pushing: {0}", new Object[] {ise});
                        this.queue.add(ise);
                    }
                }
            }
            
            // The result set ran out while still buffering the rows of the resume timestamp: no
            // later state follows them, so those after the last processed state are queued now
            // (any already queued before a break are not added twice).
            if (lookingForState != null) {
                for (ItemStateQueueEntry previousState : lookingForStateQueue) {
                    if (previousState.handle.getStateId().compareTo(lookingForState) > 0 && this.queue.add(previousState)) {
                        log.debug("ItemStateQueue - Pushing: {0}", new Object[] {previousState});
                    }
                }
            }
            
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        
        this.log.debug("ItemStateQueue - Filled item state queue with {0} items in {1}ms", new Object[] {this.queue.size(), System.currentTimeMillis() - startTime});
    }
    
    private PreparedStatement createItemStateQuery(IRdbRepositoryDataMediator rrdm) throws TeamRepositoryException, SQLException {
        IDbProvider dbProvider = rrdm.getProvider();
        RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
        Connection c = rrdm.getTxConnection();
        
        // Zero when no resume time was given, as in fillQueue, so the resume clause is left out.
        long prevModified = this.modifiedOnLastStateProcessed == null ? 0 : this.modifiedOnLastStateProcessed.getTime();
        boolean storesLongsForTimestamps = dbProvider.storesLongsForTimestamps();
        
        String sql = String.format(
              new StringBuilder("select {A.ITEM_UUID}, {A.KEY_UUID}, {A.ITEM_TYPE_DBID}, {A.MODIFIED}, {B.STATE_UUID} from {REPOSITORY.ITEM_STATES A} left outer join {REPOSITORY.ITEM_CURRENTS B} on {A.ITEM_UUID}={B.ITEM_UUID} where {A.ITEM_TYPE_DBID} in (%s)")
              .append(prevModified > 0 ?  " and {A.MODIFIED} >= ? " : "")
              .append(this.leaveOneDayTimeWindow ? " and {A.MODIFIED} < ? " : "")
              .append(" and {A.KEY_UUID} not like '-%%'")
              .append(" order by {A.MODIFIED}")
              .toString(), oldItemTypeDbIds);
        sql = queryRewriter.rewriteQuery(sql);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This is int arithmetic that fits without
        // overflow.
        long aDayAgo = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            // Parameters are bound in the order their clauses were appended: the resume time, then
            // the one-day cutoff.
            int i = 1;
            
            if (prevModified > 0) {
                Object ts = storesLongsForTimestamps ? prevModified : new Timestamp(prevModified);
                ps.setObject(i++, ts);
            }
            if (this.leaveOneDayTimeWindow) {
                Object ts = storesLongsForTimestamps ? aDayAgo : new Timestamp(aDayAgo);
                ps.setObject(i++, ts);
            }
        } catch (SQLException e) {
            // Closes the statement on failure so a prepared statement is not leaked; on success
            // the caller owns and closes it.
            ps.close();
            throw e;
        }
        return ps;
    }    
}
