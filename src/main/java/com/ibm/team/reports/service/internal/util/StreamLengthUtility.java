package com.ibm.team.reports.service.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream through, so that its length and hash are known before it is stored; the bytes
 * are then read again from {@link #getInputStream()}.
 */
public class StreamLengthUtility {

	private final InputStream in;
	private byte[] bytes;
	private HashCode hashCode;

	public StreamLengthUtility(InputStream in) {
		this.in = in;
	}

	public void run() throws TeamRepositoryException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole stream is held in memory. The stream is read to its end but not closed
			// here, so the caller still owns it.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			bytes = out.toByteArray();
			// The hash is taken from a copy of the bytes, so they can still be read afterwards.
			hashCode = HashCode.createHashCode(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public InputStream getInputStream() {
		// Each call gives a new stream from the first byte. It works only after run() and before
		// cleanup().
		return new ByteArrayInputStream(bytes);
	}

	public long getStreamLength() {
		return bytes.length;
	}

	public HashCode getContentHashCode() {
		return hashCode;
	}

	/**
	 * Releases the bytes read.
	 */
	public void cleanup() {
		// Afterwards getInputStream and getStreamLength no longer work; the hash is kept.
		bytes = null;
	}
}
