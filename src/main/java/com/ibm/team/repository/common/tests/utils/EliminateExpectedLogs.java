package com.ibm.team.repository.common.tests.utils;

import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Keeps log messages that a test expects out of the log while the test runs: the messages that an
 * installed filter matches are dropped by the log's appenders.
 */
public class EliminateExpectedLogs {

    /**
     * Matches the log messages to drop.
     */
    public interface ILogFilter {

        boolean matches(String loggerName, String message);
    }

    /**
     * Copy-on-write, so appenders can read the list without locking while tests install or remove
     * filters.
     */
    private static final CopyOnWriteArrayList<ILogFilter> FILTERS = new CopyOnWriteArrayList<ILogFilter>();

    /**
     * The filter put on the appenders: drops what the installed filters match.
     */
    private static class AppenderFilter extends Filter {
        @Override
        public int decide(LoggingEvent event) {
            // The rendered text, so filters match what would actually be logged.
            String message = event.getRenderedMessage();
            for (ILogFilter filter : FILTERS) {
                if (filter.matches(event.getLoggerName(), message)) {
                    // DENY stops the event at this appender. NEUTRAL leaves the decision to the
                    // appender's later filters.
                    return Filter.DENY;
                }
            }
            return Filter.NEUTRAL;
        }
    }

    private EliminateExpectedLogs() {
    }

    /**
     * @param loggerName the name of the loggers, or of their parent
     * @param messageText text the messages contain, or null for any message
     * @return a filter of the messages of the loggers that contain the text
     */
    public static ILogFilter filterByLoggerName(final String loggerName, final String messageText) {
        return new ILogFilter() {
            public boolean matches(String name, String message) {
                // Matches the logger and the loggers below it: "a.b" matches "a.b.c" but not
                // "a.bc".
                if (name == null || !(name.equals(loggerName) || name.startsWith(loggerName + '.'))) {
                    return false;
                }
                // A null message matches only when no text is asked for.
                return messageText == null || (message != null && message.contains(messageText));
            }
        };
    }

    /**
     * Drops the messages the filter matches from now on.
     */
    public static synchronized void installFilter(ILogFilter filter) {
        // Only appenders that exist now get the filter. Appenders added later drop nothing until
        // another install.
        addAppenderFilter(Logger.getRootLogger().getAllAppenders());
        for (Enumeration<?> loggers = LogManager.getCurrentLoggers(); loggers.hasMoreElements();) {
            addAppenderFilter(((Logger) loggers.nextElement()).getAllAppenders());
        }
        FILTERS.add(filter);
    }

    public static synchronized void uninstallFilter(ILogFilter filter) {
        // Appender filters stay in place; with no installed filters they let every event through.
        FILTERS.remove(filter);
    }

    private static void addAppenderFilter(Enumeration<?> appenders) {
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            boolean present = false;
            // Searches the whole filter chain, so installing twice does not add a second
            // AppenderFilter.
            for (Filter f = appender.getFilter(); f != null; f = f.getNext()) {
                present |= f instanceof AppenderFilter;
            }
            if (!present) {
                appender.addFilter(new AppenderFilter());
            }
        }
    }
}
