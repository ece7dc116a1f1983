package com.ibm.team.jfs.indexing.locale;

import java.util.Locale;

/**
 * The locale of the server, whose language the indexes take for texts that name none.
 */
public interface ILocaleService {

	/**
	 * Texts that name no language are analyzed in this locale's language.
	 */
	Locale getLocale();
}
