package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMarshaller;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.read2.AuditableReader;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Base for mediators that keep each item state as one serialized document in
 * REPOSITORY.ITEM_STATES, read back by demarshalling the stored value and written through row
 * receivers.
 */
public abstract class AbstractSerializedDocumentMediatorService extends BaseMediatorService {
    static final String ERROR_FETCHING_VALUES_MSG = Messages.getServerString("DocumentMediatorService.errorFetchingItemValues"); //$NON-NLS-1$
    
    final static String PARMS = "\n  parameter["; //$NON-NLS-1$

    final static String CLOSE_AND_EQ = "] = "; //$NON-NLS-1$

    static final String UNABLE_TO_CREATE_DECOMPRESSOR_MSG = Messages.getServerString("DocumentMediatorService.unableToCreateDecompressorStream"); //$NON-NLS-1$

    static final String UNABLE_TO_DEMARSHALL_ITEM_MSG = Messages.getServerString("DocumentMediatorService.unableToDemarshall"); //$NON-NLS-1$

    static final String UNABLE_TO_READ_AUDITABLE_MSG = Messages.getServerString("DocumentMediatorService.UnableToReadCurrent"); //$NON-NLS-1$

    static final String UNABLE_TO_READ_ITEM_VLAUE_MSG = Messages.getServerString("DocumentMediatorService.unableToReadValueColumn"); //$NON-NLS-1$

    static final String UNABLE_TO_READ_VALUE_ENCODING_MSG = Messages.getServerString("DocumentMediatorService.unableToReadValueEncoding"); //$NON-NLS-1$

    static final String UNKNOWN_VALUE_ENCODING_MSG = Messages.getServerString("DocumentMediatorService.unknowValueEncoding"); //$NON-NLS-1$

    static final String ERROR_FETCHING_ITEM_MSG = Messages.getServerString("DocumentMediatorService.errorFetchingStates"); //$NON-NLS-1$

    private static final Log log = JazzLog.getLog(AbstractSerializedDocumentMediatorService.class);


    /**
     * @param dependencies
     * @param clazz
     */
    protected AbstractSerializedDocumentMediatorService(MediatorDependencies dependencies, EClass clazz) {
        super(dependencies, clazz);
    }

    /**
     * @param conn
     * @param rawKeyId (Can be a versionable ID or an IAuditableHandle). The given rawKeyId should
     *            be of the form <enc>uuid-uuid</enc>. If we fail to find the rawKeyId, we will look for a -[UUID] version of this rawId (ie, a
     *            deferred-insert id)
     * @return
     * @throws InternalRepositoryException
     */
    protected Item fetchByKeyId(Connection conn, String rawKeyId, String[] properties) throws InternalRepositoryException {
        String query = getQueryRewriter().rewriteQuery(
                        "Select {S.VAL_ENCODING}, {S.ITEM_VALUE} " + //$NON-NLS-1$
                                        "From {REPOSITORY.ITEM_STATES S} " + //$NON-NLS-1$
                                        "Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} " + //$NON-NLS-1$
                                        "Where {S.KEY_UUID} = ?");  //$NON-NLS-1$

        String[] parameters = {rawKeyId};
        List<Item> result = doReadItemValues(conn, query, parameters, properties, false);
     
        // fix for deferred-inserts
        if (result.isEmpty()) {
            // The retry only runs in deferred-insert mode, the repository property that migration
            // sets while it runs; otherwise a miss on the plain key returns null straight away.
            boolean deferredItemInsertsMode = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.deferredItemInsertsMode", false); //$NON-NLS-1$
            if (!deferredItemInsertsMode) {
                return null;
            } 
            
            // Replaces the first character of the key with '-', so the retry looks for the same id
            // in deferred-insert form. Assumes rawKeyId is at least one character long; an empty
            // key throws StringIndexOutOfBoundsException here.
            parameters[0] = "-" + rawKeyId.substring(1); //$NON-NLS-1$
            result = doReadItemValues(conn, query, parameters, properties, false);
            
            if (result.isEmpty()) {
                return null;
            }
        }

        // KEY_UUID is looked up with '=', so only the first matching row is used even if several
        // rows come back.
        return (Item) result.get(0);
    }
    
    /**
     * The properties argument is accepted here but not passed on, so every read returns the full
     * demarshalled item whatever properties are requested.
     */
    protected List<Item> doReadItemValues(Connection conn, String query, Object[] parameters, String[] properties,
            boolean includesCurrentAuditableState) throws InternalRepositoryException {
        return doReadItemValues(conn, query, parameters, includesCurrentAuditableState);
    }
    
    protected List<Item> doReadItemValues(Connection conn, String query, Object[] parameters, boolean includesCurrentAuditableState)
    throws InternalRepositoryException {
        // The statement is prepared before the try block, so a failure in prepareQuery is not
        // wrapped with the statement text and parameters below.
        PreparedStatement ps = prepareQuery(conn, query, parameters);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            return doFetchItemValues(rs, includesCurrentAuditableState);
        } catch (Exception e) {
            // The error message lists the statement and every bound parameter, as "parameter[i] =
            // value", so a failed read can be reproduced.
            StringBuilder sb = new StringBuilder();
            sb.append(ERROR_FETCHING_VALUES_MSG).append("\n  statement = ").append(query); //$NON-NLS-1$
            for (int i = 0; i < parameters.length; i++) {
                Object object = parameters[i];
                sb.append(PARMS).append(i).append(CLOSE_AND_EQ).append(object);
            }
            throw new InternalRepositoryException(sb.toString(), e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }
    }


    /**
     * The ResultSet must have at least two columns: Column 1: The first column should have an int value indicating the encoding. The valid encodings are
     * 1 (uncompressed) and 2 (GZIP). Column 2: The second one should include a binary stream representing the item value. If
     * includesCurrentAuditableState is set, column 3 must hold the current state id. NOTE: It is the
     * responsibility of the caller to close the result set
     * 
     * @param resultSet
     * @param includesCurrentAuditableState
     * @return A list of all items fetched from the result set.
     * @throws InternalRepositoryException
     */
    protected static List<Item> doFetchItemValues(
            ResultSet resultSet,
            final boolean includesCurrentAuditableState)
            throws InternalRepositoryException {
        final ArrayList<Item> list = new ArrayList<Item>();

        // processRow runs once for each row of the result set; each row adds exactly one item to
        // list, in row order.
        FetchRows fetcher = new FetchRows(resultSet) {
            protected void processRow() throws InternalRepositoryException
            {
                int encoding = -1;
                InputStream inputStream = null;
                InputStream rawStream = null;

                // Step 1: get the encoding
                try {
                    encoding = getInt(1);
                } catch (SQLException e) {
                    throw new InternalRepositoryException(UNABLE_TO_READ_VALUE_ENCODING_MSG, e);
                }
                
                // Step 2: get the raw value
                try {
                    rawStream = getBinaryStream(2);
                } catch (SQLException e) {
                    throw new InternalRepositoryException(UNABLE_TO_READ_ITEM_VLAUE_MSG, e);
                }

                // Step 3: compute the input stream (without decoding it); 1 = uncompressed, 2 = GZIP
                if (encoding == 1) {
                    inputStream = rawStream;
                } else if (encoding == 2) {
                    try {
                        // The GZIP constructor reads the header from the stream at once, which is
                        // why it can throw IOException before any demarshalling starts.
                        inputStream = new GZIPInputStream(rawStream, 8192);
                    } catch (IOException e) {
                        throw new InternalRepositoryException(UNABLE_TO_CREATE_DECOMPRESSOR_MSG, e);
                    }
                } else {
                    throw new InternalRepositoryException(NLS.bind(
                                                                   UNKNOWN_VALUE_ENCODING_MSG,
                                                                   encoding));
                }

                // Step 4: demarshal the input stream
                Object demarshalled = null;
                try {
                    demarshalled = eObjectMarshaller.demarshalInputStreamToObject(
                                                                       inputStream, 
                                                                       UTF8);
                } catch (MarshallingException e) {
                    throw new InternalRepositoryException(NLS.bind(UNABLE_TO_DEMARSHALL_ITEM_MSG, encoding), e);
                } finally {
                    // Closing the decoder also closes the raw column stream it wraps. A close
                    // failure is only logged at debug level, so it never hides the demarshal
                    // result or the demarshal error.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.debug(e.getMessage(), e);
                    }
                }
                
                // The stored document is assumed to be an Item; any other type fails with
                // ClassCastException, which the callers wrap along with the query details.
                Item item = (Item)demarshalled;
                
                
                EObject eObject = (EObject)item.getAdapter(EObject.class);
                
                // Unset persistent features are filled in before the item is handed out, so
                // callers see empty lists and default values instead of unset features.
                fillInDefaultValues(eObject);

                
                if (includesCurrentAuditableState) {
                    String raw_current_state;
                    try {
                        raw_current_state = getString(3);
                    } catch (SQLException e) {
                        throw new InternalRepositoryException(UNABLE_TO_READ_AUDITABLE_MSG, e);
                    }
                    
                    // Column 3 holds the id of the current state. A row whose current state id is
                    // null or malformed will fail here.
                    UUID currentStateId = UUID.valueOf(raw_current_state);
                    
                    boolean isCurrentState = item.getStateId().equals(currentStateId);

                    // The adapter is given 1 when this row is the current state of the auditable
                    // and 0 otherwise.
                    AuditableReader.addAuditableStateAdapter(
                            (Auditable)item, isCurrentState ? 1 : 0);
                }
                list.add(item);
            }
            /**
             * @param eObject
             */
            private void fillInDefaultValues(EObject eObject) {
                // 1) If a persistent, many-valued feature is not set, we have to set it to an empty list
                // 2) If a persistent, single-valued feature is not set, we have to set it to its default value

                EClass eClass = eObject.eClass();

                EList<EStructuralFeature> eStructuralFeatures = eClass.getEAllStructuralFeatures();

                for (EStructuralFeature feature: eStructuralFeatures) {
                    // Features that are already set, and features that are not persistent, are
                    // left as they are.
                    if (!eObject.eIsSet(feature)) {
                        if (ItemUtil.isPersistent(eClass, feature)) {
                            if (feature.isMany())
                                eObject.eSet(feature, Collections.EMPTY_LIST);
                            else
                                eObject.eSet(feature, feature.getDefaultValue());
                        }
                    }
                }
            }
        };

        fetcher.execute();
 
        return list;
    }


    public Item fetchCurrent(Connection conn, UUID uuid, String[] properties)  
    throws InternalRepositoryException  {
        return fetchCurrent(conn, uuid, properties, true);
    }

    /**
     * @param conn
     * @param handle
     * @param properties
     * @return
     */
    public Item fetchState(Connection conn, IItemHandle handle, String[] properties) throws InternalRepositoryException
    {
        return fetchState(conn, handle, properties, true);
    }

    /**
     * @param conn
     * @param handle
     * @param properties
     * @param rewrite
     * @return
     */
    public Item fetchState(Connection conn, IItemHandle handle, String[] properties, boolean rewrite) throws InternalRepositoryException
    {
        // Simple items keep no separate states, so fetching by state id is rejected before any
        // query runs.
        validateFetchStateIsSupported();
        
        // The state id is used as the key, so this returns that exact state rather than the
        // current one.
        Item result = fetchByKeyId(conn, handle.getStateId().getUuidValue(), properties);

        if (result == null) {
            return null;
        }
        
        // Rewriting through the mapping service happens only after a hit; a miss returns null
        // without touching the mapping service.
        if (rewrite) {
            rewriteItem(result, getJPIMappingService());
        }
        return result;
    }


    /**
     * 
     * @throws InternalRepositoryException
     *             if the item is NOT a complex item
     */
    protected void validateFetchStateIsSupported() throws InternalRepositoryException {
        if (isSimpleItem) {
            throw new InternalRepositoryException(new UnsupportedOperationException());
        }
    }




    /**
     * 
     * @param conn
     * @param anItem
     */
    public void saveNew(Connection conn,
            Item anItem) throws TeamRepositoryException
    {
        // The rows are queued on the row receiver rather than written here, so when the inserts
        // actually reach the database depends on that receiver.
        IRowReceiver rr = getRowReciever(conn);
        int itemTypeDbIdInt = getItemTypeDbIdInt(conn);

        // Add (1) item-type, (2) possibly current, and (3) state data to the insert set
        addItemTypeRowInsertionToRowReceiver(rr, anItem, itemTypeDbIdInt);

        // Versionable items get no current row; only their item-type row and state rows are added.
        if (!isVersionable) {
            addCurrentRowInsertionToRowReceiver(rr, anItem);
        }
        addStateRowInsertionToRowReceiver(rr, anItem, itemTypeDbIdInt);
    }

    /**
     * @param conn
     * @param statesOfNewItem
     */
    public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException
    {
        int size = statesOfNewItem.size();
        // Simple items must be saved with exactly one state; an empty or longer list is rejected
        // before any row is queued.
        if (isSimpleItem && size != 1) {
            throw new InternalRepositoryException(NLS.bind("Must pass in exactly 1 new {0} state, not {1}", itemType.getName(), new Object[] { size }));
        }
        IRowReceiver rr = getRowReciever(conn);
        int itemTypeDbIdInt = getItemTypeDbIdInt(conn);

        Item anItem = null;
        // Every state must have this mediator's item type. A wrong type throws part way through
        // the loop, after the earlier states have already been queued.
        for (int i = 0; i < size; i++) {
            anItem = statesOfNewItem.get(i);
            IItemType type = anItem.getItemType();
            if (!itemType.equals(type)) {
                throw new InternalRepositoryException(NLS.bind("Item type of \"{2}\" was wrong.  The expected type was \"{0}\" but the actual type was \"{1}\".", itemType, type, anItem));
            }
            addStateRowInsertionToRowReceiver(rr, anItem, itemTypeDbIdInt);
        }

        // save type, current data to the insert set
        addItemTypeRowInsertionToRowReceiver(rr, anItem,
                itemTypeDbIdInt);
        if (!isVersionable) {
            addCurrentRowInsertionToRowReceiver(rr, anItem);
        }

    }

    protected void addItemTypeRowInsertionToRowReceiver(IRowReceiver rr, Item anItem,
            int itemTypeDbIdInt) throws TeamRepositoryException
    {
        IRow row = new InsertItemTypeRow(anItem, itemTypeDbIdInt);
        rr.receiveInsert(row);
    }

    
    
    
    /**
     * @param rr
     * @param anItem
     * @throws TeamRepositoryException
     */
    protected abstract void addCurrentRowInsertionToRowReceiver(IRowReceiver rr, Item anItem)
            throws TeamRepositoryException;

    
    
    
    
    
    /**
     * @param rr
     * @param anItem
     * @param itemTypeDbIdInt
     * @throws TeamRepositoryException
     */
    protected abstract void addStateRowInsertionToRowReceiver(IRowReceiver rr, Item anItem, int itemTypeDbIdInt)
            throws TeamRepositoryException;


    
    
    
    




    



    protected void updateAuditableStates(Connection conn, 
            boolean useGZIP,
            Item... newStates) throws TeamRepositoryException {

        IRowReceiver rr = getRowReciever(conn);


        for (int i = 0; i < newStates.length; i++) {
            Auditable auditable = (Auditable) newStates[i];
            // Each new state is queued as one LOB row keyed by its own state id, and useGZIP
            // decides how the value is encoded. The item-type id is looked up again on every pass.
            IRow row = new InsertLOBRow(auditable, auditable.getStateId(), getItemTypeDbIdInt(conn), useGZIP);
            rr.receiveInsert(row);
        }


    }


    /**
     * @param conn
     * @param itemIds
     * @return
     */
    public Item[] fetchMultipleCurrents(Connection conn, UUID[] itemIds, String[] properties)
    throws InternalRepositoryException {
        return fetchMultipleCurrents(conn, itemIds, properties, true);
    }


    public Item[] fetchMultipleCurrents(Connection conn, UUID[] itemIds, String[] properties, boolean rewrite)
    throws InternalRepositoryException {


        // Returns early on an empty input, so no query is built with an empty IN list.
        if (itemIds.length == 0) {
            return new Item[0];
        }


        // Get the keyIdFetched States
        String[] keyIdsArray = computeStateIdsForMultiFetch(conn, itemIds);
        // States of non-simple items are fetched as immutable, so a dirty read may be used; simple
        // items always read with normal isolation.
        List<Item> result = doReadItemValuesByBlocks(getDependencies(),
                conn, 
                getQueryRewriter().rewriteQuery(
                        "Select {S.VAL_ENCODING}, {S.ITEM_VALUE} " + //$NON-NLS-1$
                                        "From {REPOSITORY.ITEM_STATES S} " + //$NON-NLS-1$
                                        "Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} " + //$NON-NLS-1$
                                "Where {S.KEY_UUID} IN "), //$NON-NLS-1$
                keyIdsArray,
                properties,
                !isSimpleItem);



        if (rewrite) {
            for (Item item : result) {
                rewriteItem(item, getJPIMappingService());
            }
        }
        // The result can hold fewer items than itemIds, and it follows database row order rather
        // than input order.
        return (Item[])result.toArray(new Item[result.size()]);
    }



    /**
     * @param conn
     * @param itemIds
     */
    protected abstract String[] computeStateIdsForMultiFetch(Connection conn, UUID[] itemIds)
    throws InternalRepositoryException;

    /**
     * Variant for fetching items by KeyId
     * @param queryBeforeParams - statement up to, and including, the "IN" clause. Note: does not include any open parenthesis.
     * @param parameters - the parameters for the "IN" clause
     * @param properties - properties to fetch.
     * @param fetchingOnlyImmutableStates - whether a dirty read may be used
     * @return
     */
    protected static List<Item> doReadItemValuesByBlocks(MediatorDependencies dependencies, Connection conn, String queryBeforeParams, Object[] parameters, String[] properties, boolean fetchingOnlyImmutableStates)
    throws InternalRepositoryException {
        List<Item> result = doReadItemValuesByBlocks(dependencies, conn, queryBeforeParams, parameters, /* OPTIONAL suffix on original query */ "", fetchingOnlyImmutableStates);  //$NON-NLS-1$
        return result;
    }

    /**
     * 
     * @param dependencies
     * @param conn
     * @param queryBeforeParams - statement up to, and including, the "IN" clause. Note: does not include any open parenthesis.
     * @param parameters - the parameters for the "IN" clause
     * @param queryAfterParams - OPTIONAL statement suffix
     * @param fetchingOnlyImmutableStates - whether a dirty read may be used
     * @return
     * @throws InternalRepositoryException
     */
    protected static List<Item> doReadItemValuesByBlocks(MediatorDependencies dependencies, Connection conn, String queryBeforeParams, Object[] parameters, String queryAfterParams, boolean fetchingOnlyImmutableStates)
    throws InternalRepositoryException {


        // Dirty reads are only tried for immutable states, and only when the database provider
        // allows it on this connection.
        boolean useDirtyRead = fetchingOnlyImmutableStates && canEnterDirtyReadMode(dependencies.getDbProvider(), conn);
        List<Item> items = null;
        try  {
            if (useDirtyRead) {
                // useDirtyRead is set again from the result, so the finally block only ends a
                // dirty read that actually started.
                useDirtyRead = startDirtyRead(dependencies.getDbProvider(), conn);
            }

            // The IN list is split into blocks of parameters, and the rows from every block come
            // back through this one result set.
            ResultSet rs = QueryByBlocksFactory.exec(conn, queryBeforeParams, null, parameters, queryAfterParams);

            try 
            {
                // Fetch and build up the result list
                items = doFetchItemValues(rs, /* auditable current aka includeCurrents*/    false);
                // The result set is closed inside the try, so a close failure is reported with the
                // statement details; setting rs to null stops the finally block from closing it a
                // second time.
                rs.close();
                rs = null;
            } 
            catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append(ERROR_FETCHING_VALUES_MSG).append("\n  statement = ").append(queryBeforeParams).append("\n  statement suffix =").append(queryAfterParams); //$NON-NLS-1$ //$NON-NLS-2$
                for (int i = 0; i < parameters.length; i++) {
                    Object object = parameters[i];
                    sb.append(PARMS).append(i).append(CLOSE_AND_EQ).append(object);
                }
                throw new InternalRepositoryException(sb.toString(), e);
            } finally {
                closeResultSet(rs);
            }

        } finally {
            // The isolation level is restored even when the fetch throws, so the connection does
            // not stay in dirty-read mode.
            if (useDirtyRead) {
                endDirtyRead(dependencies.getDbProvider(), conn);
            }

        }  // END - try with dirty-read transaction isolation level

        return items;
    }

    /**
     * @param conn
     * @param stateHandles
     * @param properties
     * @return
     * @throws InternalRepositoryException
     */
    public Item[] fetchMultipleStates(Connection conn, IItemHandle[] stateHandles, String[] properties)
    throws InternalRepositoryException {



        // Multi-state fetch is rejected for simple items, the same way fetchState rejects them.
        if (isSimpleItem) {
            throw new InternalRepositoryException(new UnsupportedOperationException());
        }

        if (stateHandles.length == 0) {
            return new Item[0];
        }


        String[] rawStateIds = getRawValues(stateHandles);
        // States are passed as not immutable here, so these reads never use dirty-read mode.
        List<Item> states = fetchMultipleByKeyId(getDependencies(), conn, rawStateIds, properties, false);

        // Convert list to a result array
        Item[] newResult = new Item[states.size()];
        states.toArray(newResult);
        return newResult;
    }

    /**
     * @param stateHandles
     * @return
     */
    private static String[] getRawValues(IItemHandle[] stateHandles)
    {
        String[] output = new String[stateHandles.length];
        for (int i = 0; i < stateHandles.length; i++) {
            IItemHandle handle = stateHandles[i];
            output[i] = handle.getStateId().getUuidValue();
        }
        return output;
    }


    /**
     * @param conn
     * @param rawKeyIds
     * @return
     * @throws InternalRepositoryException
     */
    static List<Item> fetchMultipleByKeyId(MediatorDependencies dependencies, Connection conn, String[] rawKeyIds, String[] properties, boolean fetchingOnlyImmutableStates)
    throws InternalRepositoryException {
        List<Item> result = doReadItemValuesByBlocks(dependencies, conn, 
                dependencies.getQueryRewriter().rewriteQuery(
                        "Select {S.VAL_ENCODING}, {S.ITEM_VALUE} " + //$NON-NLS-1$
                                        "From {REPOSITORY.ITEM_STATES S} " + //$NON-NLS-1$
                                        "Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} " + //$NON-NLS-1$
                                "Where {S.KEY_UUID} IN "), //$NON-NLS-1$
                rawKeyIds,
                properties,
                fetchingOnlyImmutableStates);
        return result;
    }


    /**
    *
    * @param connection
    * @return
    */
    public long getNumberOfItemStates(Connection connection) throws InternalRepositoryException {
        // Counts every stored state of this item type; an item with several states is counted
        // several times.
        return doGetNumberOfItemOrItemStates(connection,
                "select count(*) from {REPOSITORY.ITEM_STATES S} Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} where {S.ITEM_TYPE_DBID} = ?"   //$NON-NLS-1$
        ); 
    }

    /**
     * @param connection
     * @return
     */
    public long getNumberOfUniqueItems(Connection connection) throws InternalRepositoryException {
        // Counts each ITEM_UUID once, however many states it has.
        return doGetNumberOfItemOrItemStates(connection,
                "select count(distinct {S.ITEM_UUID}) from {REPOSITORY.ITEM_STATES S} Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} where {S.ITEM_TYPE_DBID} = ?"   //$NON-NLS-1$
        ); 
    }

    /**
     * @param connection
     * @param queryString - the skeleton of the query
     * @return
     * @throws InternalRepositoryException
     */
    private long doGetNumberOfItemOrItemStates(Connection connection,
            String queryString) throws InternalRepositoryException {
        String query = getQueryRewriter().rewriteQuery(queryString);  
        // Type code 0 is used for the one item-type parameter, matching the code used in
        // findAllItemIds.
        int[] parmTypes = {
                0,
        };
        Object[] parameters = {
                getItemTypeDbId(connection),
        };


        // An anonymous subclass can only read final locals, so the count is written into a
        // one-element array. It stays 0 when no row comes back.
        final long result[] = new long[]{0}; // using array as an indirect way to set result
        FetchRows fetcher;
        try {
            fetcher = new FetchRows(connection, query, parmTypes, parameters) {
                protected void processRow() throws InternalRepositoryException, SQLException
                {
                    result[0] = getLong(1);
                }
            };
        } catch (SQLException e) {
            throw new InternalRepositoryException(ERROR_FETCHING_ITEM_MSG, e);
        } // end - catch

        fetcher.execute();
        //end - fetchData
        return result[0];
    }




    /**
     * Finds all uuid ids associated with items of this type.
     *
     * @return a list of UUID instances.
     *
     * @throws InternalRepositoryException
     */
    public List findAllItemIds(Connection conn) throws InternalRepositoryException {        
        // Rows come back as Object[] holding one column, the raw uuid string.
        List rows = 
            MediatorUtils.fetchData(
                                    conn,
                                    getQueryRewriter().rewriteQuery(
                                "Select {ITEM_UUID} " + //$NON-NLS-1$
                                        "From {REPOSITORY.ITEM_TYPES} " + //$NON-NLS-1$
                                        "Where {ITEM_TYPE_DBID} = ?"),  //$NON-NLS-1$
                new int[]{0},
                new Object[]{this.getItemTypeDbId(conn)},
                new int[]{1},
                0);
        for(ListIterator iter = rows.listIterator(); iter.hasNext(); ) {
            Object[] row = (Object[])iter.next();
            String rawUUID = (String)row[0];
            UUID itemId = UUID.valueOf(rawUUID);
            // Each row is replaced in place by its parsed UUID, so the list that is returned holds
            // UUIDs rather than rows.
            iter.set(itemId);
        }
        return rows;
    }

}
