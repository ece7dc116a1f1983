package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.model.FloatingLicenseLease;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The log of the floating licence leases this server gives: a comma-separated line per checkout,
 * extension, return and expiry, in logs/&lt;name&gt;.log under the working directory.
 */
public class FloatingLicenseLogFile {

    private static final Log LOG = LogFactory.getLog(FloatingLicenseLogFile.class);

    private final File file;

    public FloatingLicenseLogFile(String name) {
        // The path is relative, so the log goes under the working directory of the process and not
        // under the server's installation.
        this.file = new File("logs", name + ".log"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public synchronized void log(FloatingLicenseLease lease, String description) {
        // The directory is made on every write, so a logs directory deleted while the server runs
        // comes back. A false result, as when it already exists, is ignored.
        file.getParentFile().mkdirs();
        // The file is opened for appending and closed after each line, so lines of earlier runs
        // are kept. Being synchronized keeps lines from two threads apart.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(System.currentTimeMillis() + "," + description + ',' + lease.getUserId() + ',' + lease.getServer() + ',' //$NON-NLS-1$
                    + lease.getOperationId() + ',' + lease.getExpirationDate() + '\n');
        } catch (IOException e) {
            // A failed write only warns; the lease operation being logged goes on.
            LOG.warn(file + ": " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    public String getContentType() {
        return "text/csv"; //$NON-NLS-1$
    }

    /**
     * Copies the log, in the charset, to the stream; an empty log when nothing was logged yet.
     */
    public synchronized void writeLogToStream(OutputStream output, Charset charset) throws IOException {
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The file is always written as UTF-8, so it is decoded as such and then encoded in
            // the charset asked for. Characters that charset cannot hold are replaced.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            output.write(text.getBytes(charset));
        }
    }
}
