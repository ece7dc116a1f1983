package com.ibm.team.process.internal.common.model;

/**
 * The directives a {@link ModelGenerator} takes when it builds a model's elements.
 */
public class ElementBuilderDirectives {

	/**
	 * With Boolean.TRUE, the offsets of each element in the source are noted, so the model's
	 * edits can be returned as changes of the source.
	 */
	public static final String COMPUTE_ELEMENT_OFFSETS = "computeElementOffsets"; //$NON-NLS-1$
}
