package com.ibm.team.server.embedded.common;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A web app declared in the extension registry: where it is served, where its files are,
 * the bundle that declared it and what other declarations contribute to it.
 */
public class WebAppContextConfig {

    private final String contextRoot;
    private final String path;
    private final long webAppBundleId;
    private final List<WebAppContributionConfig> contributors;

    public WebAppContextConfig(String contextRoot, String path, long webAppBundleId, List<WebAppContributionConfig> contributors) {
        this.contextRoot = contextRoot;
        this.path = path;
        this.webAppBundleId = webAppBundleId;
        // A read-only view, not a copy: later changes to the caller's list show through. A null
        // list throws NullPointerException here.
        this.contributors = Collections.unmodifiableList(contributors);
    }

    /**
     * @return the context root, e.g. <code>/jts</code>
     */
    public String getContextRoot() {
        return contextRoot;
    }

    /**
     * @return the file system path (or URL) of the web app's folder
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the id of the bundle that declared the web app
     */
    public long getWebAppBundleId() {
        return webAppBundleId;
    }

    /**
     * @return an iterator over the {@link WebAppContributionConfig}s of the web app
     */
    public Iterator<WebAppContributionConfig> getContributorIterator() {
        // The iterator's remove throws UnsupportedOperationException because the list is
        // unmodifiable.
        return contributors.iterator();
    }
}
