package com.ibm.team.repository.migration.tests;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.internal.tests.PartyDetails;
import com.ibm.team.repository.internal.tests.PartyDetailsHandle;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.migration.internal.service.ItemStateQueue;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

public class ItemStateQueueTest extends AbstractRemoteServiceTestCase {

    private static final String BATCH_SIZE_PROPERTY = "com.ibm.team.repository.migration.internal.service.ItemStateQueue.batchSize"; 
    public ItemStateQueueTest(String name) {
        super(name);
    }

    private static final IItemType PARTY_DETAILS_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getPartyDetails().getName(), TestsPackage.eINSTANCE.getNsURI());

    
    /**
     * Tests the logic to deal with states that have the same modified date.
     * A range of states is created with the same modification date, with state UUIDs
     * that differ only in their first characters.
     */
    public void testDuplicateUuidCollation() throws TeamRepositoryException {
        // Runs entirely inside one transaction, so the states it saves are visible to the queue's
        // query on the same connection.
        IRepositoryRunnable<Object> runnable = new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator)
                    throws TeamRepositoryException {
                IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
                
                Integer dbid = ItemTypesToDBIDs.INSTANCE.getDBID(PARTY_DETAILS_ITEM_TYPE);
                // The pauses keep the start time strictly after earlier states and strictly before
                // the created ones, so only the 13 states made here are read.
                sleepIgnoringInterrupt(100);
                
                // Record the start time just before the test states are created
                long startTime = System.currentTimeMillis();
                
                sleepIgnoringInterrupt(100);
                
                // First make 7 party details before the states that share a timestamp
                for (int i=0; i < 7; i++) {
                    createPartyDetails(null, null); 
                }
                
                sleepIgnoringInterrupt(500);
                
                // Create a block of 5 party details that all have the same modification date.
                Timestamp conflictTimestamp = new Timestamp(System.currentTimeMillis());
                // Dropping the first two characters and prefixing new ones gives UUIDs equal
                // except at position 1. This tests state-id ordering within one timestamp.
                String uuidEnd = UUID.generate().getUuidValue().substring(2);
                // These uuids differ only in their first characters, mixing upper and lower case and a dash
                UUID uuid1 = UUID.valueOf("_A" + uuidEnd);
                UUID uuid2 = UUID.valueOf("_b" + uuidEnd);
                UUID uuid3 = UUID.valueOf("_C" + uuidEnd);
                UUID uuid4 = UUID.valueOf("_d" + uuidEnd);
                // The dash variant still starts with "_", so the query's "not like '-%'" filter
                // does not drop it.
                UUID uuid5 = UUID.valueOf("_-" + uuidEnd);
                
                createPartyDetails(conflictTimestamp, uuid1); 
                createPartyDetails(conflictTimestamp, uuid2); 
                createPartyDetails(conflictTimestamp, uuid3); 
                createPartyDetails(conflictTimestamp, uuid4); 
                createPartyDetails(conflictTimestamp, uuid5); 
                
                // Make one last party details and retrieve a handle to it to make sure that we got all the way up to the end
                PartyDetails last = createPartyDetails(null, null);
                
                // Timestamp-column providers shift the compared value by the DST offset; moving
                // the start back keeps the first created state within range.
                if (!getProvider().storesLongsForTimestamps()) {
                    // compensate for the DST savings offset
                    startTime -= TimeZone.getDefault().getDSTSavings();
                }
                // A null state id means no state at the start time has been processed yet, so
                // nothing is skipped.
                ItemStateQueue isq = new ItemStateQueue(Collections.singletonList(dbid), new Date(startTime), null, false); 

                try {
                    int count = 0;
                    PartyDetailsHandle lastFound = null;
                    
                    while (isq.peek(rrdm) != null) {
                        lastFound = (PartyDetailsHandle) isq.pop().handle;
                        count++;
                    }
                    
                    // 7 + 5 + 1 = 13 states. With a batch size of 10, the five-state timestamp
                    // group must cross a fill boundary without losing or repeating states.
                    assertEquals(13, count);
                    // The last state popped must be the last one created, which proves the queue
                    // keeps modified order across fills.
                    assertTrue(lastFound.sameItemId(last));
                    assertTrue(lastFound.sameStateId(last));
                } catch (SQLException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }
        };
        // If the test property already exists, save it and reset it after we are done, 
        // otherwise clear it out after
        
        String oldPropertyValue = System.getProperty(BATCH_SIZE_PROPERTY);
        // Use a small batch size so that the queue is filled in several batches
        System.setProperty(BATCH_SIZE_PROPERTY, "10");
        
        try {
            getInternalPrimitiveTransactionService().runInTransaction(false, runnable);
        } finally {
            // Restores the prior property so later tests see the original value.
            if (oldPropertyValue == null) {
                System.clearProperty(BATCH_SIZE_PROPERTY);
            } else {
                System.setProperty(BATCH_SIZE_PROPERTY, oldPropertyValue);
            }
        }
    }

    private void sleepIgnoringInterrupt(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sleep was interrupted, just keep going
        }
    }

    private PartyDetails createPartyDetails(Timestamp modified, UUID stateId) throws TeamRepositoryException {
        PartyDetails newPartyDetails = (PartyDetails) PARTY_DETAILS_ITEM_TYPE.createItem();
        newPartyDetails.setContextId(IContext.PUBLIC);
        if (modified != null) {
            newPartyDetails.setRequestedModified(modified);
        }
        if (stateId != null) {
            newPartyDetails.setRequestedStateId(stateId);
        }
        // The unlocked service is used so the requested modified time and state id are honored.
        return (PartyDetails) getUnlockedItemService().saveItem(newPartyDetails);
    }
    
    private IDbProvider getProvider() {
        return getComponentMetadataProviderManagerService().getDbProvider();
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return ((IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class));
    }

    private IInternalPrimitiveTransactionService getInternalPrimitiveTransactionService() {
        return ((IInternalPrimitiveTransactionService) getService(IInternalPrimitiveTransactionService.class));
    }
    
    private IRepositoryItemService getUnlockedItemService() {
        return ((IRepositoryItemService) getService(IUnlockedRepositoryItemService.class));
    }
}
