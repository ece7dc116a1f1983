package com.ibm.team.server.embedded.jetty;

import org.mortbay.jetty.Server;

/**
 * A service that is started with the embedded Jetty server and stopped with it.
 * Contributed through the <code>com.ibm.team.server.embedded.jetty.appServerService</code>
 * extension point (attribute <code>class</code>).
 */
public interface IApplicationServerService {

    /**
     * What the server gives to a service when it is started or stopped.
     */
    interface IServerContext {

        /**
         * @return the Jetty server
         */
        Server getServer();
    }

    /**
     * Called after the Jetty server is created, before its connectors are added and it is started.
     */
    void start(IServerContext context) throws Exception;

    /**
     * Called when the bundle stops, before the Jetty server is stopped.
     */
    void stop(IServerContext context) throws Exception;

    /**
     * @return the name of the service, for messages
     */
    String getName();
}
