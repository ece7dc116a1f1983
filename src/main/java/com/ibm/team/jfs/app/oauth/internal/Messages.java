package com.ibm.team.jfs.app.oauth.internal;

import com.ibm.team.repository.common.util.NLS;

/**
 * The messages of the OAuth client helper.
 */
public class Messages {

    /**
     * The bundle of message texts; getString looks every key up here.
     */
    private static final String BUNDLE_NAME = "com.ibm.team.jfs.app.oauth.internal.messages"; //$NON-NLS-1$

    private Messages() {
    }

    public static String getString(String key) {
        return NLS.getString(BUNDLE_NAME, key);
    }
}
