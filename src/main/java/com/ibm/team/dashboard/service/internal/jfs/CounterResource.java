/*
 * Holds a counter as a long, read from and written as decimal UTF-8 text.
 */
package com.ibm.team.dashboard.service.internal.jfs;

import java.nio.charset.StandardCharsets;

/**
 * A counter: a text/plain number.
 */
public class CounterResource extends JfsResource {

	private long value;

	public CounterResource() {
		setContentType("text/plain"); //$NON-NLS-1$
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	@Override
	public void setContent(byte[] content) {
		// Empty content leaves the value as it was, which is 0 for a new counter; any other text
		// must be a long once trimmed, or NumberFormatException is thrown.
		if (content.length > 0) {
			value = Long.parseLong(new String(content, StandardCharsets.UTF_8).trim());
		}
	}

	@Override
	public byte[] getContent() {
		return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
	}
}
