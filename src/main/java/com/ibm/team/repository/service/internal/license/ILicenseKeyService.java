package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.LicenseKeyHandle;
import com.ibm.team.repository.service.internal.license.contents.ILicenseContents;

/**
 * The licence keys stored in the repository, as {@link LicenseKey} items holding the key jar.
 */
public interface ILicenseKeyService {

    /**
     * Fetched complete, so the content of the key jar can be retrieved from it.
     */
    LicenseKey fetchLicenseKey(LicenseKeyHandle handle) throws TeamRepositoryException;

    /**
     * Stores the key jar under the id, replacing a key stored under it before.
     */
    void saveLicenseKeyWithContent(String id, String type, ILicenseContents contents) throws TeamRepositoryException;

    /**
     * Uses the same lookup by id as saving and removing.
     */
    boolean licenseExists(String id) throws TeamRepositoryException;

    /**
     * Throws when no stored key has the id.
     */
    void removeLicense(String id) throws TeamRepositoryException;

    /**
     * Removes the stored key whose jar holds these bytes.
     */
    void removeLicenseUsingBytes(byte[] licenseBytes) throws TeamRepositoryException;
}
