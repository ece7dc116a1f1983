package com.ibm.team.server.embedded.jetty;

import java.net.SocketException;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.EofException;
import org.mortbay.log.Logger;

/**
 * Jetty logger that writes to commons-logging and removes undesired logs: the lines
 * that say the embedded server has no JSP support, the warnings about clients that
 * closed their connection, and the warning that Jetty's SSL connector logs on every
 * request because the VM no longer gives the javax.security.cert peer certificate
 * chain (SSLSession.getPeerCertificateChain). Those go to debug.
 */
public class FilteringJettyLogger implements Logger {

    private static final String JETTY_LOG = "org.mortbay.log"; //$NON-NLS-1$
    private static final String PLACEHOLDER = "{}"; //$NON-NLS-1$

    /** Messages that start with one of these go to debug. */
    private static final String[] UNDESIRED_MESSAGES = {
        "NO JSP Support", //$NON-NLS-1$
    };

    /** Exceptions thrown by this method go to debug. */
    private static final String UNDESIRED_EXCEPTION_SOURCE = "getPeerCertificateChain"; //$NON-NLS-1$

    private final Log log;

    public FilteringJettyLogger() {
        this(JETTY_LOG);
    }

    private FilteringJettyLogger(String name) {
        log = LogFactory.getLog(name);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void setDebugEnabled(boolean enabled) {
        // the level is set in the commons-logging configuration
    }

    public void info(String msg, Object arg0, Object arg1) {
        // Undesired lines go to debug rather than being dropped, so they still show when debug is
        // on.
        if (isUndesired(msg)) {
            debug(msg, arg0, arg1);
        } else if (log.isInfoEnabled()) {
            log.info(format(msg, arg0, arg1));
        }
    }

    public void debug(String msg, Throwable th) {
        if (log.isDebugEnabled()) {
            log.debug(msg, th);
        }
    }

    public void debug(String msg, Object arg0, Object arg1) {
        if (log.isDebugEnabled()) {
            log.debug(format(msg, arg0, arg1));
        }
    }

    public void warn(String msg, Object arg0, Object arg1) {
        // If either argument is a closed-connection exception, the whole warning goes to debug.
        if (isUndesired(msg) || isConnectionClosed(arg0) || isConnectionClosed(arg1)) {
            debug(msg, arg0, arg1);
        } else if (log.isWarnEnabled()) {
            log.warn(format(msg, arg0, arg1));
        }
    }

    public void warn(String msg, Throwable th) {
        if (isUndesired(msg) || isConnectionClosed(th) || isUndesired(th)) {
            debug(msg, th);
        } else {
            log.warn(msg, th);
        }
    }

    public Logger getLogger(String name) {
        if (name == null) {
            // A null name gives back this logger. Any other name gets a new logger of that name
            // with the same filtering.
            return this;
        }
        return new FilteringJettyLogger(name);
    }

    private static boolean isUndesired(String msg) {
        if (msg == null) {
            return false;
        }
        for (String undesired : UNDESIRED_MESSAGES) {
            if (msg.startsWith(undesired)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUndesired(Throwable th) {
        // Only an UnsupportedOperationException counts, and only if some frame of its stack is a
        // method named getPeerCertificateChain. The class is not matched.
        if (th instanceof UnsupportedOperationException) {
            for (StackTraceElement element : th.getStackTrace()) {
                if (UNDESIRED_EXCEPTION_SOURCE.equals(element.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return whether the object is an exception of a client that went away
     */
    private static boolean isConnectionClosed(Object o) {
        // Every SSLException counts, whatever its cause, so such warnings go to debug.
        return o instanceof EofException || o instanceof SocketException || o instanceof SSLException;
    }

    /**
     * Replaces the <code>{}</code> of a Jetty message by the arguments, or appends
     * them if the message has no place for them.
     */
    private static String format(String msg, Object arg0, Object arg1) {
        // A null message becomes "null" rather than failing.
        String s = String.valueOf(msg);
        StringBuilder buffer = new StringBuilder();
        int start = 0;
        // Each argument fills the next {}. An argument with no {} left is appended after a space,
        // but a null one is then dropped. A null that fills a {} prints as "null". Example: ("a {}
        // b", x, y) gives "a x b y".
        for (Object arg : new Object[] { arg0, arg1 }) {
            int i = s.indexOf(PLACEHOLDER, start);
            if (i < 0) {
                if (arg != null) {
                    buffer.append(s.substring(start)).append(' ').append(arg);
                    // This marks the whole message as copied, so the final append adds nothing.
                    start = s.length();
                }
            } else {
                buffer.append(s.substring(start, i)).append(arg);
                start = i + PLACEHOLDER.length();
            }
        }
        buffer.append(s.substring(start));
        return buffer.toString();
    }
}
