package com.ibm.team.server.embedded.jetty;

import org.mortbay.jetty.SessionManager;

/**
 * Creates the session manager of the web app contexts. Contributed through the
 * <code>com.ibm.team.server.embedded.jetty.customSessionManager</code> extension point
 * (attribute <code>class</code>) and selected by the extension's qualified id in the
 * system property <code>com.ibm.team.server.embedded.jetty.sessionManager</code>.
 */
public interface ISessionManagerExtension {

    /**
     * @return a new session manager for one web app context
     */
    SessionManager createSessionManager();
}
