/*
 * Reads the JVM default locale on every call, so a changed default shows on the next call.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.repository.service.AbstractService;

import java.util.Locale;

/**
 * The server's locale: the JVM's default.
 */
public class LocaleService extends AbstractService implements ILocaleService {

	public Locale getLocale() {
		return Locale.getDefault();
	}
}
