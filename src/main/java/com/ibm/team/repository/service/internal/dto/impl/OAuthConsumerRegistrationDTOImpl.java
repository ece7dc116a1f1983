/*
 * An OAuth consumer whose values live in EMF's reflective store. Every getter and setter goes
 * through two private helpers that look up a feature by name on the object's EClass. The trusted
 * flag is boxed when set and compared when read.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;
import com.ibm.team.repository.service.internal.dto.ConsumerRegistrationStatus;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;

import org.eclipse.emf.ecore.EClass;

/**
 * An OAuth consumer; its values live in EMF's reflective store.
 */
public class OAuthConsumerRegistrationDTOImpl extends ModelObjectImpl implements OAuthConsumerRegistrationDTO {

	public OAuthConsumerRegistrationDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * The name must match a feature that DtoPackage created on OAuthConsumerRegistrationDTO, and
	 * it is looked up on every call.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getKey() {
		return (String) get("key"); //$NON-NLS-1$
	}

	public void setKey(String key) {
		set("key", key); //$NON-NLS-1$
	}

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public boolean isTrusted() {
		// Comparing with Boolean.TRUE gives false for a null value instead of failing on unboxing.
		return Boolean.TRUE.equals(get("trusted")); //$NON-NLS-1$
	}

	public void setTrusted(boolean trusted) {
		set("trusted", Boolean.valueOf(trusted)); //$NON-NLS-1$
	}

	public ConsumerRegistrationStatus getRegistrationStatus() {
		// The stored value is cast to the enum, which matches the ConsumerRegistrationStatus data
		// type the feature was given.
		return (ConsumerRegistrationStatus) get("registrationStatus"); //$NON-NLS-1$
	}

	public void setRegistrationStatus(ConsumerRegistrationStatus status) {
		set("registrationStatus", status); //$NON-NLS-1$
	}
}
