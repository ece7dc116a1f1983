package com.ibm.team.process.internal.common.rest.representations.security;

/**
 * An operation a fronting application declares: whether it is a project or team operation, its
 * category, and whether its behaviour and permissions can be configured.
 */
public class OperationDeclarationRepresentation {
	public String id;
	public String name;
	public String type;
	public String categoryId;
	public String description;
	/**
	 * False unless the element's text is "true", ignoring case.
	 */
	public boolean allowsBehaviorSpecification;
	public boolean allowsPermissionSpecification;
	/**
	 * Null when the declaration has no actions element.
	 */
	public OperationActionsRepresentation actions;
}
