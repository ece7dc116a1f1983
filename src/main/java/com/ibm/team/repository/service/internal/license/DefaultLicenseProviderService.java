package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.service.AbstractService;

import java.util.ArrayList;
import java.util.List;

/**
 * The licences given to a new user: the ids of the setting licenseService.defaultLicenseIds,
 * separated by commas; none by default.
 */
public class DefaultLicenseProviderService extends AbstractService implements IDefaultLicenseProviderService {

    static final String PROPERTY_DEFAULT_LICENSE_IDS = "licenseService.defaultLicenseIds"; //$NON-NLS-1$

    public String[] getDefaultLicenseIds() {
        String value = getStringConfigProperty(PROPERTY_DEFAULT_LICENSE_IDS);
        List<String> ids = new ArrayList<String>();
        if (value != null) {
            // For example, " a, ,b " gives [a, b]: ids are trimmed and blank entries dropped. An
            // unset property gives an empty array.
            for (String id : value.split(",")) { //$NON-NLS-1$
                if (id.trim().length() > 0) {
                    ids.add(id.trim());
                }
            }
        }
        return ids.toArray(new String[ids.size()]);
    }
}
