package com.ibm.team.repository.service.internal.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A client access licence type made of the keys bought for it: the keys share the type's id.
 */
public class MergedContributorLicenseType implements IClientAccessLicenseType {

    private final String id;
    private final List<IContributorLicenseKey> keys;

    /**
     * Only addKeyToType builds a type and always adds a key, so keys is never empty and
     * keys.get(0) always succeeds.
     */
    private MergedContributorLicenseType(String id, List<IContributorLicenseKey> keys) {
        this.id = id;
        this.keys = keys;
    }

    /**
     * @return the type with the key added to the keys of the given type, or a type of the key
     *         alone when none is given
     */
    public static MergedContributorLicenseType addKeyToType(IContributorLicenseKey key, MergedContributorLicenseType type) {
        // A fresh list each time, so the given type keeps its own keys unchanged.
        List<IContributorLicenseKey> keys = new ArrayList<IContributorLicenseKey>();
        if (type != null) {
            keys.addAll(type.keys);
        }
        keys.add(key);
        // The id comes from the first key; later keys are not checked against it.
        return new MergedContributorLicenseType(type != null ? type.id : key.getId(), keys);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return keys.get(0).getName();
    }

    /** @return whether a key of the type counts against the server's limit */
    public boolean isCountedInServerLimit() {
        for (IContributorLicenseKey key : keys) {
            if (key.isCountedInServerLimit()) {
                return true;
            }
        }
        return false;
    }

    public Collection<IContributorLicenseKey> getKeys() {
        return Collections.unmodifiableList(keys);
    }

    /**
     * The name and every single-valued property come from the first key added; later keys are
     * taken to agree with it.
     */
    private IContributorLicenseKey first() {
        return keys.get(0);
    }

    public String getProductName() {
        return first().getProductName();
    }

    public boolean isDefault() {
        return first().isDefault();
    }

    public String getFreeUsers() {
        return first().getFreeUsers();
    }

    public boolean isFloating() {
        return first().isFloating();
    }

    /** @return whether every key of the type is installed on this server */
    public boolean isLocal() {
        for (IContributorLicenseKey key : keys) {
            if (!key.isLocal()) {
                return false;
            }
        }
        return true;
    }

    public int getTokenCost() {
        return first().getTokenCost();
    }

    public boolean isFunctional() {
        return first().isFunctional();
    }

    public boolean isExternal() {
        return first().isExternal();
    }

    public ExternalFeatureSet getExternalFeatureSet() {
        return first().getExternalFeatureSet();
    }

    /** @return the operations any key of the type grants */
    public Collection<String> getOperations() {
        // Operations granted by more than one key appear once, in first-seen order: keys granting
        // [a, b] and [b, c] give [a, b, c].
        Set<String> operations = new LinkedHashSet<String>();
        for (IContributorLicenseKey key : keys) {
            operations.addAll(key.getOperations());
        }
        return operations;
    }
}
