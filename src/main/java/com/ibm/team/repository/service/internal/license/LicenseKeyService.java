/*
 * Stores, finds and deletes LicenseKey items by their id through the repository item and query
 * services. The private find query underlies saving, existence checks and removal by id, and each
 * lookup closes its query result. Removal by bytes instead reads each stored key's content and
 * compares it with the given bytes.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.LicenseKeyHandle;
import com.ibm.team.repository.common.model.query.BaseLicenseKeyQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.license.contents.ILicenseContents;
import com.ibm.team.repository.service.internal.license.nls.Messages;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stores licence keys as {@link LicenseKey} items, each holding its key jar as content.
 */
public class LicenseKeyService extends AbstractService implements ILicenseKeyService {

    public LicenseKey fetchLicenseKey(LicenseKeyHandle handle) throws TeamRepositoryException {
        return (LicenseKey) getService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    public void saveLicenseKeyWithContent(String id, String type, ILicenseContents contents) throws TeamRepositoryException {
        // An existing key with this id is fetched and edited as a working copy, so saving replaces
        // it rather than adding a second item with the same id. A new key gets the public context.
        LicenseKey key = find(id);
        if (key == null) {
            key = (LicenseKey) LicenseKey.ITEM_TYPE.createItem();
            key.setContextId(IContext.PUBLIC);
            key.setId(id);
        } else {
            key = (LicenseKey) key.getWorkingCopy();
        }
        // Type and content are set in both branches, so a replacement also changes the key's type.
        key.setType(type);
        key.setContent(contents.getStoredContent());
        getService(IRepositoryItemService.class).saveItem(key);
    }

    public boolean licenseExists(String id) throws TeamRepositoryException {
        return find(id) != null;
    }

    public void removeLicense(String id) throws TeamRepositoryException {
        LicenseKey key = find(id);
        if (key == null) {
            // A missing id is an error rather than a no-op.
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("LicenseKeyService.KeyNotFound"), id)); //$NON-NLS-1$
        }
        getService(IRepositoryItemService.class).deleteItem(key);
    }

    public void removeLicenseUsingBytes(byte[] licenseBytes) throws TeamRepositoryException {
        BaseLicenseKeyQueryModel.LicenseKeyQueryModel r = BaseLicenseKeyQueryModel.LicenseKeyQueryModel.ROOT;
        // The query has no filter, so stored keys are fetched and their content retrieved one by
        // one until one matches. The cost grows with the number of stored keys.
        IItemQueryResult result = getService(IServerQueryService.class).queryItems(IItemQuery.FACTORY.newInstance(r));
        try {
            while (result.hasNext()) {
                LicenseKey key = fetchLicenseKey((LicenseKeyHandle) result.nextHandle());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                getService(IContentService.class).retrieveContent(key.getContent(), bytes);
                // Compares the whole jar byte for byte, and only the first match is deleted.
                // Returning inside the try still closes the result.
                if (Arrays.equals(bytes.toByteArray(), licenseBytes)) {
                    getService(IRepositoryItemService.class).deleteItem(key);
                    return;
                }
            }
        } finally {
            result.close();
        }
        // Reached only when no stored key matches; the message names the id computed from the
        // bytes.
        throw new TeamRepositoryException(NLS.bind(Messages.getServerString("LicenseKeyService.KeyNotFound"), LicenseUtils.computeIdForBytes(licenseBytes))); //$NON-NLS-1$
    }

    private LicenseKey find(String id) throws TeamRepositoryException {
        BaseLicenseKeyQueryModel.LicenseKeyQueryModel r = BaseLicenseKeyQueryModel.LicenseKeyQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(r);
        query.filter(r.id()._eq(query.newStringArg()));
        // Limited to one result, since only the first match is fetched.
        query.setResultLimit(1);
        IItemQueryResult result = getService(IServerQueryService.class).queryItems(query, id);
        try {
            return result.hasNext() ? fetchLicenseKey((LicenseKeyHandle) result.nextHandle()) : null;
        } finally {
            result.close();
        }
    }
}
