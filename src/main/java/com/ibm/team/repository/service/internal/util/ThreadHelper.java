package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.service.IServerDescriptionService;

/**
 * Names of the server's own threads.
 */
public class ThreadHelper {

    private ThreadHelper() {
    }

    /**
     * @return the name followed by the public URI root of the server the thread works for, so the
     *         threads of several servers in one JVM can be told apart
     */
    public static String getThreadNameForURIRoot(String name, IServerDescriptionService descriptionService) {
        // With no service or no root, the name is left as it is.
        String root = descriptionService == null ? null : descriptionService.getPublicUriRoot();
        // For example, "Sync" with root "r" gives "Sync [r]".
        return root == null ? name : name + " [" + root + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return a new thread that runs the work, named for the server it works for; not started
     */
    public static Thread createThread(Runnable work, String name, IServerDescriptionService descriptionService) {
        return new Thread(work, getThreadNameForURIRoot(name, descriptionService));
    }
}
