package com.ibm.team.repository.service.internal.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The client access licence usage log: a line per licensed operation (time, licence, operation,
 * user, application) in logs/&lt;name&gt;.log under the working directory, as the configuration
 * validator tells. Lines are kept and written once per logging period.
 */
public class CALLogFile {

    /**
     * This is the number of seconds in an hour; every valid period must divide it.
     */
    private static final int HOUR = 3600;

    private static final Log LOG = LogFactory.getLog(CALLogFile.class);

    private final File file;
    private final List<String> pending = new ArrayList<String>();
    private long periodMs;
    private long lastFlush = System.currentTimeMillis();

    public CALLogFile(String name, Integer periodSeconds) {
        // The path is relative, so it resolves against the process working directory.
        this.file = new File("logs", name + ".log"); //$NON-NLS-1$ //$NON-NLS-2$
        start(periodSeconds);
    }

    /**
     * @return whether the logging period, in seconds, divides an hour evenly
     */
    public static boolean isValidFrequency(int frequency) {
        // For example, 900 (15 minutes) is valid, while 7 is not because 3600 % 7 is 2. Zero and
        // negative values are rejected.
        return frequency > 0 && HOUR % frequency == 0;
    }

    /**
     * (Re)starts the logging with the period, in seconds; an invalid period is taken as an hour.
     */
    public synchronized void start(Integer periodSeconds) {
        int period = periodSeconds == null || !isValidFrequency(periodSeconds.intValue()) ? HOUR : periodSeconds.intValue();
        // For example, 900 seconds gives 900000 ms; the 1000L keeps the arithmetic in long.
        this.periodMs = period * 1000L;
    }

    public synchronized void log(IClientAccessLicenseType type, String operationId, String userId, String applicationName) {
        pending.add(System.currentTimeMillis() + "," + type.getId() + ',' + operationId + ',' + userId + ',' + applicationName); //$NON-NLS-1$
        // A flush is triggered only when a new line arrives, so with no logging the kept lines
        // wait for a forced flush.
        if (System.currentTimeMillis() - lastFlush >= periodMs) {
            flushPendingLogEntries(false);
        }
    }

    /**
     * Writes the kept lines to the log file.
     *
     * @param force whether to write even when no line is kept (creating the file)
     */
    public synchronized void flushPendingLogEntries(boolean force) {
        // The period restarts even when nothing is written.
        lastFlush = System.currentTimeMillis();
        if (pending.isEmpty() && !force) {
            return;
        }
        file.getParentFile().mkdirs();
        // The file is opened for appending, so earlier periods stay in it, and it is written as
        // UTF-8 whatever the platform default.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            for (String line : pending) {
                out.write(line);
                out.write('\n');
            }
            // The list is cleared only after the whole write succeeds; on an IOException the lines
            // stay kept for the next flush.
            pending.clear();
        } catch (IOException e) {
            LOG.warn(file + ": " + e.getMessage(), e); //$NON-NLS-1$
        }
    }
}
