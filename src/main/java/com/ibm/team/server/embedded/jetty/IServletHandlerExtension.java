package com.ibm.team.server.embedded.jetty;

import org.mortbay.jetty.servlet.ServletHandler;

/**
 * Creates the servlet handler of the web app contexts. Contributed through the
 * <code>com.ibm.team.server.embedded.jetty.servletHandler</code> extension point
 * (attribute <code>class</code>) and selected by the extension's qualified id in the
 * system property <code>com.ibm.team.server.embedded.jetty.servletHandler</code>.
 */
public interface IServletHandlerExtension {

    /**
     * @return a new servlet handler for one web app context
     */
    ServletHandler createServletHandler();
}
