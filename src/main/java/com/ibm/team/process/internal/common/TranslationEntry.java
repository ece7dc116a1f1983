package com.ibm.team.process.internal.common;

/**
 * The name and summary of a process definition in one locale ("defaultLocale" for the
 * untranslated ones).
 */
public class TranslationEntry {

	/**
	 * "defaultLocale" marks the untranslated name and summary.
	 */
	private final String fLocale;
	private final String fName;
	private final String fSummary;

	/**
	 * Values are kept as given, nulls included; the fields are final, so an entry never changes.
	 */
	public TranslationEntry(String locale, String name, String summary) {
		fLocale = locale;
		fName = name;
		fSummary = summary;
	}

	public String getLocale() {
		return fLocale;
	}

	public String getName() {
		return fName;
	}

	public String getSummary() {
		return fSummary;
	}
}
