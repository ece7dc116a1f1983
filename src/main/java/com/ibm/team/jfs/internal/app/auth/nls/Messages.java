/*
 * Resolves server message text by key from a single resource bundle through the repository's NLS
 * utility; instances cannot be created.
 */
package com.ibm.team.jfs.internal.app.auth.nls;

import com.ibm.team.repository.common.util.NLS;

/**
 * The messages of the identity helpers.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.jfs.internal.app.auth.nls.messages"; //$NON-NLS-1$

    private Messages() {
    }

    public static String getServerString(String key) {
        return NLS.getString(BUNDLE_NAME, key);
    }
}
