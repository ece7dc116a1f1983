package com.ibm.team.server.embedded.common;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * Class loader of a web app: loads classes and resources through the bundle that
 * declared the web app, then through the bundle of the web container, then from the
 * given jars.
 */
public class BundleWebAppClassLoader extends URLClassLoader {

    private final Bundle[] bundles;

    /**
     * @param bundle the bundle of the web container
     * @param webAppBundle the bundle that declared the web app, or <code>null</code>
     * @param jarURLs jars added to the web app's class path
     */
    public BundleWebAppClassLoader(Bundle bundle, Bundle webAppBundle, URL[] jarURLs) {
        // A null parent means only the bootstrap loader is asked before findClass; the application
        // class path is not reached through delegation.
        super(jarURLs, null);
        // The container bundle alone when the web app is declared by it; otherwise the web app's
        // bundle is asked first.
        if (webAppBundle == null || webAppBundle.equals(bundle)) {
            bundles = new Bundle[] { bundle };
        } else {
            bundles = new Bundle[] { webAppBundle, bundle };
        }
    }

    /**
     * The first bundle that has the class wins; the jars come last.
     */
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (Bundle bundle : bundles) {
            try {
                return bundle.loadClass(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return super.findClass(name);
    }

    public URL findResource(String name) {
        for (Bundle bundle : bundles) {
            URL url = bundle.getResource(name);
            if (url != null) {
                return url;
            }
        }
        return super.findResource(name);
    }

    public Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<URL>();
        Set<String> found = new HashSet<String>();
        for (Bundle bundle : bundles) {
            Enumeration<URL> e = bundle.getResources(name);
            if (e != null) {
                addNew(urls, found, Collections.list(e));
            }
        }
        // Resources from the jars are listed after the bundles' resources.
        addNew(urls, found, Collections.list(super.findResources(name)));
        return Collections.enumeration(urls);
    }

    /** The bundles may find the same resource: each is listed once. */
    private static void addNew(List<URL> urls, Set<String> found, List<URL> more) {
        for (URL url : more) {
            // URLs are compared by external form, and the first one found is kept.
            if (found.add(url.toExternalForm())) {
                urls.add(url);
            }
        }
    }
}
