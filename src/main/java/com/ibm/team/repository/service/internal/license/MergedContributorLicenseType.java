package com.ibm.team.repository.service.internal.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A client access licence type made of the keys bought for it: the keys share the type's id.
 */
public class MergedContributorLicenseType implements IClientAccessLicenseType {

    private final String id;
    private final List<IContributorLicenseKey> keys;

    private MergedContributorLicenseType(String id, List<IContributorLicenseKey> keys) {
        this.id = id;
        this.keys = keys;
    }

    /**
     * @return the type with the key added to the keys of the given type, or a type of the key
     *         alone when none is given
     */
    public static MergedContributorLicenseType addKeyToType(IContributorLicenseKey key, MergedContributorLicenseType type) {
        List<IContributorLicenseKey> keys = new ArrayList<IContributorLicenseKey>();
        if (type != null) {
            keys.addAll(type.keys);
        }
        keys.add(key);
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
}
