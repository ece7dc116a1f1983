package com.ibm.team.repository.service.internal.license.contents;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The bytes of a licence key jar, stored in the repository or not yet.
 */
public interface ILicenseContents {

    /**
     * Returns the whole jar, whether or not it has been stored yet.
     */
    byte[] getBytes() throws TeamRepositoryException;

    /**
     * @return the stored content of the key, storing it first if it is not stored yet
     */
    IContent getStoredContent() throws TeamRepositoryException;
}
