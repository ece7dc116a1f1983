package com.ibm.team.repository.migration.internal.service;

import com.ibm.juno.core.filter.PojoFilter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serializes dates as ISO 8601 text in UTC, such as 2012-03-04T05:06:07.008Z.
 */
public class ISO8601DTP extends PojoFilter<Date, String> {

	@Override
	public String filter(Date o) {
		// A new format on every call, because SimpleDateFormat is not thread-safe and one shared
		// instance could garble concurrent calls.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
		// The pattern writes a literal Z, so the zone must be UTC or the text would misstate the
		// time.
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return format.format(o);
	}
}
