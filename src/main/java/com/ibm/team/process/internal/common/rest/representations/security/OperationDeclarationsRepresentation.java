/*
 * Parses the declarations XML into one OperationDeclarationRepresentation per direct
 * operationDeclaration child of the root. Text fields are read through XmlRepresentations, and
 * each declaration's actions are handed to OperationActionsRepresentation.read.
 */
package com.ibm.team.process.internal.common.rest.representations.security;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The operations a fronting application declares:
 * &lt;operationDeclarations&gt;&lt;operationDeclaration&gt;&lt;id/&gt;&lt;name/&gt;&lt;type/&gt;&lt;categoryId/&gt;
 * &lt;description/&gt;&lt;allowsBehaviorSpecification/&gt;&lt;allowsPermissionSpecification/&gt;&lt;actions/&gt;
 * &lt;/operationDeclaration&gt;&lt;/operationDeclarations&gt;.
 */
public class OperationDeclarationsRepresentation {

	public OperationDeclarationRepresentation[] operationDeclarations;

	/**
	 * Each call replaces the array; when parsing fails, IllegalArgumentException propagates and
	 * nothing is assigned.
	 */
	public void fromXml(String xml) {
		Element root = XmlRepresentations.parse(xml);
		List<Element> children = XmlRepresentations.children(root, "operationDeclaration"); //$NON-NLS-1$
		operationDeclarations = new OperationDeclarationRepresentation[children.size()];
		for (int i = 0; i < children.size(); i++) {
			Element child = children.get(i);
			OperationDeclarationRepresentation declaration = new OperationDeclarationRepresentation();
			declaration.id = XmlRepresentations.text(child, "id"); //$NON-NLS-1$
			declaration.name = XmlRepresentations.text(child, "name"); //$NON-NLS-1$
			declaration.type = XmlRepresentations.text(child, "type"); //$NON-NLS-1$
			declaration.categoryId = XmlRepresentations.text(child, "categoryId"); //$NON-NLS-1$
			declaration.description = XmlRepresentations.text(child, "description"); //$NON-NLS-1$
			// Boolean.parseBoolean gives true only for the text true in any case, so TRUE becomes
			// true, while yes, a missing element (null) or padded text such as " true" become
			// false.
			declaration.allowsBehaviorSpecification = Boolean.parseBoolean(XmlRepresentations.text(child, "allowsBehaviorSpecification")); //$NON-NLS-1$
			declaration.allowsPermissionSpecification = Boolean.parseBoolean(XmlRepresentations.text(child, "allowsPermissionSpecification")); //$NON-NLS-1$
			List<Element> actions = XmlRepresentations.children(child, "actions"); //$NON-NLS-1$
			// Only the first actions child is read; with none the field stays null.
			declaration.actions = actions.isEmpty() ? null : OperationActionsRepresentation.read(actions.get(0));
			operationDeclarations[i] = declaration;
		}
	}
}
