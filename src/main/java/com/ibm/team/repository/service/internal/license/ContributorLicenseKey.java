/*
 * Holds one contributor licence key as a mutable object: its purchase id and name, its user
 * counts, its floating, default and functional flags, its token cost, its external feature set,
 * its licence text, its activation URL and its trial. Everything except the name can be changed
 * after construction through setters. Every key of this class counts against the server limit.
 */
package com.ibm.team.repository.service.internal.license;

import java.io.Serializable;


/**
 * A contributor licence key read from a policy: its purchase id, its name, and the user counts it
 * grants.
 */
public class ContributorLicenseKey extends LicensePolicy implements IContributorLicenseKey, Serializable {

    private static final long serialVersionUID = 1L;

    private String purchaseId;
    private final String name;
    /**
     * A new key counts as installed on this server until setLocal(false) is called.
     */
    private boolean local = true;
    /**
     * The three user counts are kept as the strings the key states, unparsed, and stay null until
     * set.
     */
    private String freeUsers;
    private String maxUsers;
    private String maxEvaluationUsers;
    private boolean floating;
    private boolean defaultLicense;
    private boolean functional;
    private int tokenCost;
    /**
     * The key is external exactly when this is non-null, so isExternal is derived from it rather
     * than stored.
     */
    private ExternalFeatureSet externalFeatureSet;
    private String licenseText;
    private String activationNotificationURL;
    /**
     * Null unless setLicense is called; a null value means the key is no trial.
     */
    private AbstractTrialLicense trial;

    public ContributorLicenseKey(String purchaseId, String name) {
        this.purchaseId = purchaseId;
        this.name = name;
    }

    /**
     * The id, purchase id and assignment id all read purchaseId, so one call to setPurchaseId
     * changes all three.
     */
    public String getId() {
        return purchaseId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String getName() {
        return name;
    }

    /**
     * This is true whatever the key's flags are.
     */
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

    public String getAssignmentId() {
        return purchaseId;
    }

    /** @return false: the purchased count of a key may be set */
    public boolean isPurchaseCountLocked() {
        return false;
    }

    public boolean isFloating() {
        return floating;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    public boolean isDefault() {
        return defaultLicense;
    }

    public void setDefault(boolean defaultLicense) {
        this.defaultLicense = defaultLicense;
    }

    public boolean isFunctional() {
        return functional;
    }

    public void setFunctional(boolean functional) {
        this.functional = functional;
    }

    public int getTokenCost() {
        return tokenCost;
    }

    public void setTokenCost(int tokenCost) {
        this.tokenCost = tokenCost;
    }

    /**
     * Setting an external feature set makes the key external, and setting null clears that again.
     */
    public boolean isExternal() {
        return externalFeatureSet != null;
    }

    public ExternalFeatureSet getExternalFeatureSet() {
        return externalFeatureSet;
    }

    public void setExternalFeatureSet(ExternalFeatureSet externalFeatureSet) {
        this.externalFeatureSet = externalFeatureSet;
    }

    /**
     * This is true only once licence text has been set to a non-null value.
     */
    public boolean hasLicenseText() {
        return licenseText != null;
    }

    public String getLicenseText() {
        return licenseText;
    }

    public void setLicenseText(String licenseText) {
        this.licenseText = licenseText;
    }

    public String getActivationNotificationURL() {
        return activationNotificationURL;
    }

    public void setActivationNotificationURL(String activationNotificationURL) {
        this.activationNotificationURL = activationNotificationURL;
    }

    /**
     * Despite its name, this returns the key's trial, not a licence.
     */
    public AbstractTrialLicense getLicense() {
        return trial;
    }

    public void setLicense(AbstractTrialLicense trial) {
        this.trial = trial;
    }
}
