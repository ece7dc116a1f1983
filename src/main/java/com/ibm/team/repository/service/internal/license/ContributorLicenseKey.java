package com.ibm.team.repository.service.internal.license;

import java.io.Serializable;

/**
 * A contributor licence key read from a policy: its purchase id, its name, and the user counts it
 * grants.
 */
public class ContributorLicenseKey implements IContributorLicenseKey, Serializable {

    private static final long serialVersionUID = 1L;

    private final String purchaseId;
    private final String name;
    private boolean local = true;
    private String freeUsers;
    private String maxUsers;
    private String maxEvaluationUsers;

    public ContributorLicenseKey(String purchaseId, String name) {
        this.purchaseId = purchaseId;
        this.name = name;
    }

    public String getId() {
        return purchaseId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getName() {
        return name;
    }

    public boolean isCountedInServerLimit() {
        return true;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getFreeUsers() {
        return freeUsers;
    }

    public void setFreeUsers(String freeUsers) {
        this.freeUsers = freeUsers;
    }

    public String getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(String maxUsers) {
        this.maxUsers = maxUsers;
    }

    public String getMaxEvaluationUsers() {
        return maxEvaluationUsers;
    }

    public void setMaxEvaluationUsers(String maxEvaluationUsers) {
        this.maxEvaluationUsers = maxEvaluationUsers;
    }
}
