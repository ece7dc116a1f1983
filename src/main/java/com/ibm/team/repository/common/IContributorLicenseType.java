package com.ibm.team.repository.common;

/**
 * A kind of licence assignable to contributors (client access licence).
 */
public interface IContributorLicenseType {

    /** @return the keys of the type, each an IContributorLicenseType */
    java.util.List getKeys();

    /**
     * Counts of this type's licences in use and in all; getFree gives those left.
     */
    int getUsed();

    int getTotal();

    int getFree();

    String getId();

    String getName();

    String getProductName();

    int getMaxContributors();

    int getUsedContributors();

    boolean isFloating();

    boolean isDefault();
}
