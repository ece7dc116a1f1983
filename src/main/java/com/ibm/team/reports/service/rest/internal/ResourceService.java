package com.ibm.team.reports.service.rest.internal;

import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.rest.IResourceService;
import com.ibm.team.reports.service.rest.IResultIterator;
import com.ibm.team.reports.service.rest.internal.util.ItemHandleResultIterator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The service side of an resource service
 * 
 */
public class ResourceService extends AbstractService implements IResourceService {

    private static final String CONTENT_TYPE = "com.ibm.team.reports.rest.query";

    private static final int CACHE_SIZE = 5;
    /**
     * Entries older than this since their last access are dropped by clearQueryData, even when the
     * cache is under CACHE_SIZE.
     */
    private static final int TIME_PERSISTED = 30 * 60 * 1000; // 30 minutes (based on inactivity)
    
    /** Cache of recent queries results. */
    private HashMap<String,QueryData> results = new LinkedHashMap<String,QueryData>(CACHE_SIZE, (float) 0.75, true);

    /**
     * Copy the query results for a resource into the resource service, pulling them out of the
     * current query iterator.
     * <p>
     * <b>Note</b> The implementer is expected to consume all of the query results.
     * </p>
     */
    public void saveQueryResults(String queryId, String resourceId, IResultIterator<IItemHandle> queryResults) throws TeamRepositoryException {
        if (queryId == null)
            throw new IllegalArgumentException();

        if (resourceId == null)
            throw new IllegalArgumentException();

        if (queryResults == null)
            throw new IllegalArgumentException();

        // Build a list from the iterator we are provided
        List<IItemHandle> itemHandles = new LinkedList<IItemHandle>();
        while (queryResults.hasNext()) {
            IItemHandle next = queryResults.next();
            if (next != null) {
                itemHandles.add(next);
            }
        }
        
        // save it
        putQueryData(queryId, resourceId, itemHandles);
        
        // cleanup
        clearQueryData();
    }

    /**
     * Get the query results for one resource inside the stored query results
     * @param queryId that identifies the query.
     * @param resourceId that identifies the query resource.
     * @param pos specifies the zero-based index of the query result that should be start the iterator.
     * @param size of the maximum number of results to return in the iterator.
     *
     * @return iterator of the query results. The iterator should be closed after the results are serialized. 
     */
    public IResultIterator<IItemHandle> getQueryResults(String queryId, String resourceId, int pos, int size) throws TeamRepositoryException {
        if (queryId == null)
            throw new IllegalArgumentException();

        if (resourceId == null)
            throw new IllegalArgumentException();

        // Get the matching list of handles
        List<IItemHandle> itemHandles = getQueryData(queryId).get(resourceId);
        if (itemHandles == null) {
            return null;
        }
        
        // Trim the handles based on the paging query
        List<IItemHandle> subList;
        int listSize = itemHandles.size();
        // A pos that is negative or past the end yields an empty iterator, not an exception; a
        // size of zero or less means everything from pos onward.
        if (pos >= 0 && pos < listSize) {
            int toIndex;
            if (size > 0) {
                // Example: 10 handles, pos 8, size 5 gives sum 13, so toIndex is capped at 10 and
                // two handles come back.
                int sum = pos + size;
                if (sum <= listSize) {
                    toIndex = sum;
                } else {
                    toIndex = listSize;
                }
            } else {
                toIndex = listSize;
            }

            subList = itemHandles.subList(pos, toIndex);
        } else {
            subList = Collections.emptyList();
        }
        
        
        return (IResultIterator<IItemHandle>)
            new ItemHandleResultIterator(subList);
    }

    public int getQueryResultSize(String queryId) throws TeamRepositoryException {
        if (queryId == null)
            throw new IllegalArgumentException();

        // Get the largest list of query data.
        int maxSize = 0;
        // The paging total is the longest list among the query's resources; null lists are
        // skipped.
        for (List<IItemHandle> itemHandles : getQueryData(queryId).values()) {
            if (itemHandles == null) continue;
            int size = itemHandles.size();
            if (size > maxSize) maxSize = size;
        }
        
        return maxSize;
    }
    
    public void clearQueryResults() throws TeamRepositoryException {
        clearQueryData();        
    }

    public IRepositoryItemService getItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    public IServerQueryService getQueryService() {
        return (IServerQueryService) getService(IServerQueryService.class);
    }

    public ILinkService getLinkService() {
        return (ILinkService) getService(ILinkService.class);
    }

    public IServerDescriptionService getDescriptionService() {
        return (IServerDescriptionService) getService(IServerDescriptionService.class);
    }

    public IInternalRepositoryItemService getInternalItemService() {
        return (IInternalRepositoryItemService) getService(IInternalRepositoryItemService.class);
    }

    public ITransactionService getTransactionService() {
        return (ITransactionService) getService(ITransactionService.class);
    }
    
    private void putQueryData(String queryId, String resourceId, List<IItemHandle> itemHandles) throws TeamRepositoryException {
        ByteArrayOutputStream bos;
        ObjectOutputStream oos;
        ByteArrayInputStream bis;
        
        // Save in the memory cache
        synchronized (results) {
            // Removing and re-adding moves the entry to the most recently used end of the
            // access-ordered map.
            QueryData data = results.remove(queryId);

            // An entry that is not cached is left out, so the next read loads every resource from storage.
            if ( data != null ) {
                data.map.put(resourceId, itemHandles);
                results.put(queryId, data);
            }

            bos = null;
            oos = null;
            bis = null;
        }
        
        // save it in the DB
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(new HandlesData(itemHandles));
            // The streams are closed before toByteArray so every buffered byte is flushed; the
            // finally block closes them again, which the close helper tolerates.
            close(oos);
            close(bos);

            // Save to the DB
            bis = new ByteArrayInputStream(bos.toByteArray());
            IInternalReportStorageService storageService = getStorageService();
            storageService.putContent(CONTENT_TYPE, queryId, resourceId, bis);

        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        } finally {
            close(bis);
            close(oos);
            close(bos);
        }
    }
    
    private Map<String,List<IItemHandle>> getQueryData(String queryId) throws TeamRepositoryException {
        
        // get the list of sub-keys for the query - ie, resources
        IInternalReportStorageService storageService = getStorageService();
        // The storage sub-keys decide whether the query still exists; the memory cache alone is
        // not trusted.
        String[] resourceIds = storageService.fetchSubKeys(CONTENT_TYPE, queryId);
        if (resourceIds.length == 0) {
            throw new com.ibm.team.repository.common.QueryExpiredException(queryId);
        }
        
        // See if we have the query data (list or resources) cached
        QueryData data = null;
        synchronized (results) {
            // Taking the entry out here and putting it back at the end leaves it at the most
            // recently used position.
            data = results.remove(queryId);
        }
        
        // not cached - get it from the DB and cache it
        if (data == null) {
            data = new QueryData();
            for (String resourceId : resourceIds) {
                ByteArrayOutputStream bos = null;
                ObjectInputStream ois = null;
                ByteArrayInputStream bis = null;
                try {
                    // Get the serialized query results
                    bos = new ByteArrayOutputStream();
                    // A resource whose content is missing from storage is skipped, so the map may
                    // hold fewer resources than resourceIds lists.
                    if ( storageService.fetchContentAndDelayCleanup(CONTENT_TYPE, queryId, resourceId, bos) ) {
                        close(bos);
                        
                        // Deserialize them
                        bis = new ByteArrayInputStream(bos.toByteArray());
                        ois = new ObjectInputStream(bis);
                        HandlesData handles = (HandlesData) ois.readObject();
                        close(ois);
                        close(bis);
                        data.map.put(resourceId, handles.list);
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                } catch (ClassNotFoundException e) {
                    throw new TeamRepositoryException(e);
                } finally {
                    close(ois);
                    close(bis);
                    close(bos);
                }
            }
            
        // cached - bump the time and extend the DB cleanup
        } else {
            // update the time and delay each of the data resources
            data.time = System.currentTimeMillis();
            for (String resourceId : resourceIds) {
                storageService.delayCleanup(CONTENT_TYPE, queryId, resourceId);
            }
        }
        
        // re-add the data to the cache (so that it is sorted as MRU)
        synchronized (results) {
            results.put(queryId, data);
        }
        
        // return the data for the query
        return data.map;
    }
    
    private void clearQueryData() throws TeamRepositoryException {
        synchronized(results) {
            
            // record the keys of all the entries to be removed
            List<String> toRemove = new LinkedList<String>();
            long now = System.currentTimeMillis();
            int size = results.size();
            
            // loop through from LRU to MRU
            for (Map.Entry<String,QueryData> e : results.entrySet()) {
                String key = e.getKey();
                
                // check size
                if ( size > CACHE_SIZE ) {
                    toRemove.add(key);
                    --size;
                }
                else {
                    // check time
                    if ( now - e.getValue().time > TIME_PERSISTED ) {
                        toRemove.add(key);
                        --size;
                    }
                    else {
                        // done - all other entries are newer
                        break;
                    }
                }
            }
            
            // remove the entries - this cannot be done during the above loop due to concurrent modification
            for (String key : toRemove) {
                results.remove(key);
            }
        }
    }
    
    private IInternalReportStorageService getStorageService() {
        return (IInternalReportStorageService) getService(IInternalReportStorageService.class);
    }
    
    private static class QueryData {

        public final Map<String,List<IItemHandle>> map = new HashMap<String,List<IItemHandle>>();
        public long time = System.currentTimeMillis();
        
    }
    
    private static class HandlesData implements Serializable {
        
        private static final long serialVersionUID = -7681495844084710586L;
        
        public List<IItemHandle> list = null;
        
        public HandlesData(List<IItemHandle> handles) {
            this.list = handles;
        }
        
        @SuppressWarnings("unused")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // read the handles
            int size = in.readInt();
            // Handles are rebuilt from item type name, namespace URI and UUID; handles whose type
            // is no longer registered are silently dropped.
            list = new ArrayList<IItemHandle>(size);
            for (int i=0; i<size; i++) {
                String name = in.readUTF();
                String uri = in.readUTF();
                String itemId = in.readUTF();
                
                IItemType type = IItemType.IRegistry.INSTANCE.getItemType(name, uri);
                if (type != null) {
                    list.add(type.createItemHandle(UUID.valueOf(itemId), null));
                }
            }
        }
        
        @SuppressWarnings("unused")
        private void writeObject(ObjectOutputStream out) throws IOException {
            // write the handles
            out.writeInt(list.size());
            for (IItemHandle h : list) {
                out.writeUTF(h.getItemType().getName());
                out.writeUTF(h.getItemType().getNamespaceURI());
                out.writeUTF(h.getItemId().getUuidValue());
            }
        }
    }
    
    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
