/*
 * Presents an EMF model object as an Eclipse IConfigurationElement: name, value, namespace,
 * attributes and children are features of AdvicePackage read through eGet, and the interface's
 * methods are answered from them. Locale and as-is variants return the same stored strings, and
 * the methods tied to a live extension registry return fixed answers.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;

/**
 * An element of process configuration sent to a client: name, value, attributes and children.
 */
public class ConfigurationElementImpl extends ModelObjectImpl implements ConfigurationElement {

	public ConfigurationElementImpl(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		return (String) eGet(AdvicePackage.eINSTANCE.getConfigurationElement_Name());
	}

	public void setName(String value) {
		eSet(AdvicePackage.eINSTANCE.getConfigurationElement_Name(), value);
	}

	public String getInternalNamespaceIdentifier() {
		return (String) eGet(AdvicePackage.eINSTANCE.getConfigurationElement_InternalNamespaceIdentifier());
	}

	public void setInternalNamespaceIdentifier(String value) {
		eSet(AdvicePackage.eINSTANCE.getConfigurationElement_InternalNamespaceIdentifier(), value);
	}

	public String getValue() {
		return (String) eGet(AdvicePackage.eINSTANCE.getConfigurationElement_Value());
	}

	public void setValue(String value) {
		eSet(AdvicePackage.eINSTANCE.getConfigurationElement_Value(), value);
	}

	/**
	 * Returns the map view of the stored attribute EMap, which getAttribute and getAttributeNames
	 * both read.
	 */
	public Map getAttributes() {
		return ((EMap<?, ?>) eGet(AdvicePackage.eINSTANCE.getConfigurationElement_Attributes())).map();
	}

	public List getInternalChildren() {
		return (List) eGet(AdvicePackage.eINSTANCE.getConfigurationElement_InternalChildren());
	}

	public String getAttribute(String name) {
		return (String) getAttributes().get(name);
	}

	public String getAttribute(String name, String locale) {
		return getAttribute(name);
	}

	public String getAttributeAsIs(String name) {
		return getAttribute(name);
	}

	/**
	 * Names come in the key-set order of that map; an element with no attributes gives an empty
	 * array.
	 */
	public String[] getAttributeNames() {
		return (String[]) getAttributes().keySet().toArray(new String[0]);
	}

	/**
	 * Each stored child must be an IConfigurationElement, or toArray into this typed array throws
	 * ArrayStoreException.
	 */
	public IConfigurationElement[] getChildren() {
		return (IConfigurationElement[]) getInternalChildren().toArray(new IConfigurationElement[0]);
	}

	/**
	 * Keeps children whose name equals the given one exactly; name must not be null, a child with
	 * a null name never matches, and no match gives an empty array.
	 */
	public IConfigurationElement[] getChildren(String name) {
		List<IConfigurationElement> children = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement child : getChildren()) {
			if (name.equals(child.getName())) {
				children.add(child);
			}
		}
		return children.toArray(new IConfigurationElement[children.size()]);
	}

	public String getValue(String locale) {
		return getValue();
	}

	public String getValueAsIs() {
		return getValue();
	}

	public String getNamespace() {
		return getInternalNamespaceIdentifier();
	}

	public String getNamespaceIdentifier() {
		return getInternalNamespaceIdentifier();
	}

	/**
	 * The EMF container, which is null for an element not held inside another object.
	 */
	public Object getParent() {
		return eContainer();
	}

	/**
	 * Creates nothing and returns null; likewise no declaring extension or contributor is kept,
	 * the element always reports valid, and its handle id is 0.
	 */
	public Object createExecutableExtension(String propertyName) {
		return null;
	}

	public IExtension getDeclaringExtension() {
		return null;
	}

	public IContributor getContributor() {
		return null;
	}

	public boolean isValid() {
		return true;
	}

	public int getHandleId() {
		return 0;
	}
}
