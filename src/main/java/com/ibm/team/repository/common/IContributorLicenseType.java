package com.ibm.team.repository.common;

/**
 * A kind of licence assignable to contributors (client access licence).
 */
public interface IContributorLicenseType {

    String getId();

    String getName();

    String getProductName();

    int getMaxContributors();

    int getUsedContributors();

    boolean isFloating();

    boolean isDefault();
}
