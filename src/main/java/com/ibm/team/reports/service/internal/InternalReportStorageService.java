/*
 * Keeps report content as IStorageNode items, each tagged with a type, key and sub key and
 * pointing at a blob stored through IContentService. putContent first deletes matching nodes and
 * then saves one new node. Reads build an item query from whichever of type, key and sub key are
 * non-null, fetch each matching node with retries, and for single reads pick the most recently
 * modified match. deleteContent removes nodes by the same filter, optionally limited to those
 * modified before a cutoff, and the delay variants re-save the fetched nodes.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.common.IStorageNode;
import com.ibm.team.reports.common.query.IBaseStorageNodeQueryModel;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.reports.service.internal.util.StreamLengthUtility;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class InternalReportStorageService extends AbstractService implements IInternalReportStorageService
{
    /**
     * Replaces rather than appends: null arguments are left out of the delete filter, so
     * putContent with a null key first removes every node of that type whose sub key matches.
     */
    public void putContent(String type, String key, String subKey, InputStream content) throws TeamRepositoryException
    {
        // remove the pre-existing content
        deleteContent(type, key, subKey, null);
        
        // create a storage node
        IStorageNode node = (IStorageNode)IStorageNode.ITEM_TYPE.createItem();
        // The node is placed in the public context, and type, key and sub key are copied exactly
        // as given, nulls included.
        node.setContextId(IContext.PUBLIC);
        node.setType(type);
        node.setKey(key);
        node.setSubKey(subKey);

        // store the content
        StreamLengthUtility slu = new StreamLengthUtility(content);
        try
        {
            slu.run();
            // storeContent3 receives slu's stream, length and hash, all read after run(), rather
            // than the caller's original stream.
            InputStream in = slu.getInputStream();
            long length = slu.getStreamLength();
            // The blob is stored with a fixed application/unknown type, us-ascii encoding and no
            // line-delimiter conversion, whatever the content is.
            IContent storedContent = getContentService().storeContent3(
                    "application/unknown",
                    "us-ascii",
                    LineDelimiter.LINE_DELIMITER_NONE,
                    in,
                    length,
                    null,
                    slu.getContentHashCode());
            node.setContent(storedContent);
            
            // store the storage node
            getItemService().saveItem(node);
        }
        finally
        {
            // Runs whether storing and saving succeed or throw, so slu is cleaned up on every
            // path.
            slu.cleanup();
        }
    }
    
    public String[] fetchKeys(String type) throws TeamRepositoryException
    {
        // Lists one key per matching node, so a key stored under three sub keys appears three
        // times, in the order the query returns the nodes.
        IStorageNode[] nodes = fetchStorageNodes(type, null, null, null, false);
        String[] keys = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++)
            keys[i] = nodes[i].getKey();
        return keys;
    }
    
    public String[] fetchSubKeys(String type, String key) throws TeamRepositoryException
    {
        // Lists one sub key per matching node; with a null key the filter keeps only type, so this
        // lists the sub keys of every node of that type.
        IStorageNode[] nodes = fetchStorageNodes(type, key, null, null, false);
        String[] subKeys = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++)
            subKeys[i] = nodes[i].getSubKey();
        return subKeys;
    }
    
    public boolean fetchContent(String type, String key, String subKey, OutputStream outputStream) throws TeamRepositoryException
    {
        // When several nodes match, only the most recently modified one supplies the content.
        IStorageNode node = fetchStorageNode(type, key, subKey, false);
        if (node == null)
        {
            try
            {
                // The caller's stream is closed even when nothing matches, so the caller gets a
                // finished, empty stream along with false; an IOException from the close is
                // wrapped in TeamRepositoryException.
                outputStream.close();
            }
            catch (IOException e)
            {
                throw new TeamRepositoryException(e);
            }
            return false;
        }
        getContentService().retrieveContent(node.getContent(), outputStream);
        return true;
    }
    
    public boolean fetchContentAndDelayCleanup(String type, String key, String subKey, OutputStream outputStream) throws TeamRepositoryException
    {
        // Passing true re-saves every matching node before the newest is chosen, not only the one
        // whose content is returned.
        IStorageNode node = fetchStorageNode(type, key, subKey, true);
        if (node == null)
        {
            try
            {
                outputStream.close();
            }
            catch (IOException e)
            {
                throw new TeamRepositoryException(e);
            }
            return false;
        }
        getContentService().retrieveContent(node.getContent(), outputStream);
        return true;
    }
    
    // re-saves the matching nodes so that their modification date is refreshed
    public boolean delayCleanup(String type, String key, String subKey) throws TeamRepositoryException
    {        
        // The boolean tells only whether any node matched; the re-save itself happens inside
        // fetchStorageNode.
        IStorageNode node = fetchStorageNode(type, key, subKey, true);
        if (node == null)
            return false;
        return true;
    }

    /**
     * Null arguments, modifiedBefore included, drop out of the filter, so deleteContent(t, null,
     * null, cutoff) removes every node of type t last modified before cutoff.
     */
    public void deleteContent(String type, String key, String subKey, Timestamp modifiedBefore) throws TeamRepositoryException
    {
        // create the query
        IBaseStorageNodeQueryModel.IStorageNodeQueryModel model = IBaseStorageNodeQueryModel.IStorageNodeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        List<Object> queryArgs = new ArrayList<Object>();
        IPredicate predicate = null;
        if (type != null)
        {
            // Each argument is appended in the same order as its placeholder is created, keeping
            // queryArgs aligned with the query's arguments.
            queryArgs.add(type);
            predicate = model.type()._eq(query.newStringArg());
        }
        if (key != null)
        {
            queryArgs.add(key);
            IPredicate p = model.key()._eq(query.newStringArg());
            if (predicate != null)
                predicate = predicate._and(p);
            else
                predicate = p;
        }
        if (subKey != null)
        {
            queryArgs.add(subKey);
            IPredicate p = model.subKey()._eq(query.newStringArg());
            if (predicate != null)
                predicate = predicate._and(p);
            else
                predicate = p;
        }
        if (modifiedBefore != null)
        {
            queryArgs.add(modifiedBefore);
            // Strict less-than: a node modified exactly at modifiedBefore is kept.
            IPredicate p = model.modified()._lt(query.newDateTimeArg());
            if (predicate != null)
                predicate = predicate._and(p);
            else
                predicate = p;
        }
        query.filter(predicate);
        
        // get all of the storage node handles
        ResultIterator i =  new ResultIterator(getQueryService(),
                                               query,
                                               queryArgs.toArray(new Object[queryArgs.size()]));
        try
        {
            IRepositoryItemService itemService = getItemService();
            // Handles are deleted one at a time. A node already gone is skipped, but any other
            // failure stops the loop and propagates, and deletions made before it stay in place.
            while (i.hasNext())
            {
                IItemHandle item = i.next();
                try
                {
                    itemService.deleteItem(item);
                }
                catch (ItemNotFoundException e)
                {
                    // it has already been deleted by someone else
                }
            }
        }
        finally
        {
            // Closed in finally so the query result is released even when a delete throws.
            i.close();
        }
    }

    /**
     * Builds the same filter as deleteContent, then fetches each matching node completely,
     * optionally re-saves it, and retries the whole query on failure.
     */
    private IStorageNode[] fetchStorageNodes(String type, String key, String subKey, Timestamp modifiedBefore, boolean delayCleanup) throws TeamRepositoryException
    {
        // create the query
        IBaseStorageNodeQueryModel.IStorageNodeQueryModel model = IBaseStorageNodeQueryModel.IStorageNodeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        List<Object> queryArgs = new ArrayList<Object>();
        IPredicate predicate = null;
        if (type != null)
        {
            queryArgs.add(type);
            predicate = model.type()._eq(query.newStringArg());
        }
        if (key != null)
        {
            queryArgs.add(key);
            IPredicate p = model.key()._eq(query.newStringArg());
            if (predicate != null)
                predicate = predicate._and(p);
            else
                predicate = p;
        }
        if (subKey != null)
        {
            queryArgs.add(subKey);
            IPredicate p = model.subKey()._eq(query.newStringArg());
            if (predicate != null)
                predicate = predicate._and(p);
            else
                predicate = p;
        }
        if (modifiedBefore != null)
        {
            queryArgs.add(modifiedBefore);
            IPredicate p = model.modified()._lt(query.newDateTimeArg());
            if (predicate != null)
                predicate = predicate._and(p);
            else
                predicate = p;
        }
        query.filter(predicate);
        
        // attempt to fetch the storage nodes, retrying if there is an error
        List<IStorageNode> nodes = new LinkedList<IStorageNode>();
        IRepositoryItemService itemService = getItemService();
        // Up to 10 passes are made. A TeamRepositoryException while fetching or re-saving a node
        // clears what was collected and starts the query again, and if the tenth pass also fails,
        // the method returns an empty array instead of throwing.
        for (int count = 0; count < 10; count++)
        {
            ResultIterator i =  new ResultIterator(getQueryService(),
                                                   query,
                                                   queryArgs.toArray(new Object[queryArgs.size()]));
            try
            {
                boolean success = true;
                while (success && i.hasNext())
                {
                    try
                    {
                        IItemHandle item = i.next();
                        IStorageNode node = (IStorageNode)itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
                        if (delayCleanup)
                            node = (IStorageNode)itemService.saveItem((IStorageNode)node.getWorkingCopy());
                        nodes.add(node);
                    }
                    catch (TeamRepositoryException e)
                    {
                        nodes.clear();
                        success = false;
                    }
                }
                // A failed pass continues with a fresh query, and a clean pass breaks out; the
                // finally closes the iterator in both cases.
                if (!success)
                    continue;
                break;
            }
            finally
            {
                i.close();
            }
        }
        return nodes.toArray(new IStorageNode[nodes.size()]); 
    }

    private IStorageNode fetchStorageNode(String type, String key, String subKey, boolean delayCleanup) throws TeamRepositoryException
    {
        IStorageNode node = null;
        IStorageNode[] nodes = fetchStorageNodes(type, key, subKey, null, delayCleanup);
        Date modified = null;
        // Keeps the node with the latest modified time, and a tie keeps the earlier node because
        // the comparison is strict. For example, nodes modified at 100, 300 and 300 ms yield the
        // second node. With no match the result stays null.
        for (IStorageNode n : nodes)
        {
            Date m = n.modified();
            if (modified == null ||
                m.getTime() > modified.getTime())
            {
                modified = m;
                node = n;            
            }
        }
        return node;
    }
    
    /**
     * Each getter looks the service up through getService on every call; nothing is cached in this
     * class.
     */
    private IContentService getContentService()
    {
        return (IContentService)getService(IContentService.class);
    }
    
    private IServerQueryService getQueryService()
    {
        return (IServerQueryService)getService(IServerQueryService.class);
    }
    
    private IRepositoryItemService getItemService()
    {
        return (IRepositoryItemService)getService(IRepositoryItemService.class);
    }
}
