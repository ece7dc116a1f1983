package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.service.internal.IComponentMetadataProvider;

/**
 * What the tables of a model package are generated from: the package's component provider and
 * the logical schema the tables go in.
 */
public class GenerationContext {

	private final String logicalSchemaName;
	private final IComponentMetadataProvider provider;

	/**
	 * Both values are kept as given, with no check for null.
	 */
	public GenerationContext(String logicalSchemaName, IComponentMetadataProvider provider) {
		this.logicalSchemaName = logicalSchemaName;
		this.provider = provider;
	}

	public String getLogicalSchemaName() {
		return logicalSchemaName;
	}

	public IComponentMetadataProvider getProvider() {
		return provider;
	}
}
