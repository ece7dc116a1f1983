package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.List;
import java.util.Map;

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

	public Map getAttributes() {
		return ((EMap<?, ?>) eGet(AdvicePackage.eINSTANCE.getConfigurationElement_Attributes())).map();
	}

	public List getInternalChildren() {
		return (List) eGet(AdvicePackage.eINSTANCE.getConfigurationElement_InternalChildren());
	}
}
