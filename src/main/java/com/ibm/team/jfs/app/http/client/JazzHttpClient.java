/*
 * Builds a DefaultHttpClient on its own pooling connection manager, created once per client
 * instance. That manager uses plain sockets for http on port 80 and an SSL socket factory for
 * https on port 443.
 */
package com.ibm.team.jfs.app.http.client;

import java.security.GeneralSecurityException;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The HTTP client of the server's outbound calls: pooled connections, and HTTPS that trusts a
 * self-signed certificate such as this server's own.
 */
@SuppressWarnings("deprecation")
public class JazzHttpClient extends DefaultHttpClient {

    public JazzHttpClient() {
        super(createConnectionManager());
    }

    private static PoolingClientConnectionManager createConnectionManager() {
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory())); //$NON-NLS-1$
        try {
            schemes.register(new Scheme("https", 443, new SSLSocketFactory(new TrustSelfSignedStrategy(), //$NON-NLS-1$
                    SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)));
        } catch (GeneralSecurityException e) {
            // Wrapping the checked GeneralSecurityException lets the constructor, which calls this
            // method inside super(...), declare no checked exception; if this is thrown, no client
            // is built.
            throw new IllegalStateException(e);
        }
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager(schemes);
        // The pool holds at most 100 connections in all and 20 for any one scheme-host-port route.
        // A 21st concurrent call to the same host waits until a connection is released.
        manager.setMaxTotal(100);
        manager.setDefaultMaxPerRoute(20);
        return manager;
    }
}
