/*
 * Describes one item state read for migration: its resolved item type, a handle carrying item and
 * state UUIDs, its modification time and whether it is the item's current state. Its ordering lets
 * a sorted set hand out states oldest first.
 */
package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;

import java.util.Date;

public class ItemStateQueueEntry implements Comparable<ItemStateQueueEntry> {
    public boolean isCurrentItemState;
    public ItemType type;
    public int typeDbId;
    public IItemHandle handle;
    public Date modified;
    
    protected ItemStateQueueEntry(int typeDbId, UUID itemId, UUID stateId, Date modified, boolean isCurrentItemState) throws TeamRepositoryException {
        // The type is looked up from its database id and drives both the handle and the auditable
        // check below.
        this.type = ItemTypesToDBIDs.INSTANCE.getType(typeDbId);
        this.typeDbId = typeDbId;        
        this.handle = type.createItemHandle(itemId, stateId);
        // If an item type is not auditable, every state is treated as its own current state
        this.isCurrentItemState = type.isAuditable() ? isCurrentItemState : true;
        this.modified = modified;
    }
    
    @Override
    public String toString() {
        return String.format("%s(id=%s,state=%s,modified=%s,current=%s)", type.getName(), handle.getItemId().getUuidValue(), handle.getStateId().getUuidValue(), modified, isCurrentItemState);
    }

    @Override
    public int compareTo(ItemStateQueueEntry o) {
        // Order is modified time, then state UUID, item UUID, current before non-current, then
        // type db id, so entries sharing a timestamp stay distinct in a TreeSet and come out in
        // state UUID order.
        int c = this.modified.compareTo(o.modified);
        if (c != 0) {
            return c;
        }
        c = this.handle.getStateId().compareTo(o.handle.getStateId());
        if (c != 0) {
            return c;
        }
        c = this.handle.getItemId().compareTo(o.handle.getItemId());
        if (c != 0) {
            return c;
        }
        if (this.isCurrentItemState && !o.isCurrentItemState) {
            return -1;
        }
        if (!this.isCurrentItemState && o.isCurrentItemState) {
            return 1;
        }
        // Zero only when every compared field matches; a TreeSet then keeps just the first such
        // entry.
        return this.typeDbId - o.typeDbId;
    }
}
