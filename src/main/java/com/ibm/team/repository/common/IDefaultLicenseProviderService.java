package com.ibm.team.repository.common;

/**
 * The licences given to a new user.
 */
public interface IDefaultLicenseProviderService {

    /**
     * The ids of the licences each new user gets.
     */
    String[] getDefaultLicenseIds() throws TeamRepositoryException;
}
