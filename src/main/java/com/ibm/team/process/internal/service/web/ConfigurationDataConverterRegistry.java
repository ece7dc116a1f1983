package com.ibm.team.process.internal.service.web;

/**
 * The converters of configuration data, contributed to the extension point
 * com.ibm.team.process.service.configurationDataConverters.
 */
public class ConfigurationDataConverterRegistry extends ConverterRegistry {

	public static final ConfigurationDataConverterRegistry INSTANCE = new ConfigurationDataConverterRegistry();

	private ConfigurationDataConverterRegistry() {
		// The extension point's name within com.ibm.team.process.service. The one shared instance
		// reads it on first lookup.
		super("configurationDataConverters"); //$NON-NLS-1$
	}
}
