package com.ibm.team.repository.service.internal.license;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a licence policy read from a key says: its id, name and product, when it expires, and the
 * operations it grants.
 */
public abstract class LicensePolicy implements Serializable {

    /**
     * Policies are Serializable, so a field added later changes what older serialized forms hold.
     */
    private static final long serialVersionUID = 1L;

    /**
     * How the trial of a key starts: not at all, when an administrator activates it, or as soon as
     * the key is added.
     */
    public enum TrialActivationBehavior {
        /**
         * A key that names no behaviour is NONE.
         */
        NONE, MANUAL, AUTOMATIC
    }

    private String productName;
    private Date expirationDate;
    /**
     * Keeps the order of addition and drops duplicates. Adding an operation twice keeps it once,
     * in its first place.
     */
    private final Set<String> operations = new LinkedHashSet<String>();
    private TrialActivationBehavior trialActivationBehavior = TrialActivationBehavior.NONE;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /** @return the ids of the operations the policy grants */
    public Collection<String> getOperations() {
        // A read-only view: changes go through addOperation, and the view shows later additions.
        return Collections.unmodifiableSet(operations);
    }

    public void addOperation(String operationId) {
        operations.add(operationId);
    }

    public TrialActivationBehavior getTrialActivationBehavior() {
        return trialActivationBehavior;
    }

    public void setTrialActivationBehavior(TrialActivationBehavior behavior) {
        this.trialActivationBehavior = behavior;
    }
}
