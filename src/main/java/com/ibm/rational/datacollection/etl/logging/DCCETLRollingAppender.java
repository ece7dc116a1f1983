package com.ibm.rational.datacollection.etl.logging;

import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.File;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The rolling file appender of the ETL logs. A relative file is in the server's data directory;
 * the file is opened at the first event, when the data directory is known.
 */
public class DCCETLRollingAppender extends RollingFileAppender {

	private boolean opened;

	/**
	 * The file as configured, made absolute against the data directory.
	 */
	public String getOrigFile() {
		String file = getFile();
		if (file == null || new File(file).isAbsolute()) {
			return file;
		}
		return new File(RepositoryServiceProperties.getDataDirectory(), file).getPath();
	}

	@Override
	public void activateOptions() {
		// Configuration does not open the file. Resetting opened makes a reconfigured appender
		// open again at its next event.
		opened = false;
	}

	@Override
	public synchronized void doAppend(LoggingEvent event) {
		if (!opened) {
			// Set before opening, so a failed open is not retried at every event.
			opened = true;
			String file = getOrigFile();
			if (file != null) {
				// The parent directories are created so the file can be created in them.
				new File(file).getAbsoluteFile().getParentFile().mkdirs();
				setFile(file);
				super.activateOptions();
			}
		}
		super.doAppend(event);
	}

	public void flush() {
		// qw is null until the first event opens the file.
		if (qw != null) {
			qw.flush();
		}
	}
}
