/*
 * Carries one contributor licence type: id, names, seat counts, a disabled reason, three flags and
 * a list of child keys of the same type. Every value is read and written by name through get and
 * set on the object's own eClass(), so each string must match a feature of that class. findKey
 * walks the keys list to pick one child by its id.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorLicenseTypeDTO;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A contributor licence type, or one key of it, as the licence service lists it. Its values are the features of its class, by name.
 */
public class ContributorLicenseTypeDTOImpl extends ModelObjectImpl implements ContributorLicenseTypeDTO {

	public ContributorLicenseTypeDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Looks the feature up on the runtime class at each call, so an unknown name hands eGet a null
	 * feature.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getId() {
		return (String) get("id"); //$NON-NLS-1$
	}

	public void setId(String value) {
		set("id", value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public void setName(String value) {
		set("name", value); //$NON-NLS-1$
	}

	public String getProductName() {
		return (String) get("productName"); //$NON-NLS-1$
	}

	public void setProductName(String value) {
		set("productName", value); //$NON-NLS-1$
	}

	/**
	 * The int getters unbox the stored Integer, so a feature holding null throws
	 * NullPointerException rather than reading as zero. The int setters always store a boxed
	 * value, so any value set through them reads back.
	 */
	public int getMaxContributors() {
		return ((Integer) get("maxContributors")).intValue(); //$NON-NLS-1$
	}

	public void setMaxContributors(int value) {
		set("maxContributors", Integer.valueOf(value)); //$NON-NLS-1$
	}

	public int getUsedContributors() {
		return ((Integer) get("usedContributors")).intValue(); //$NON-NLS-1$
	}

	public void setUsedContributors(int value) {
		set("usedContributors", Integer.valueOf(value)); //$NON-NLS-1$
	}

	public int getUsed() {
		return ((Integer) get("used")).intValue(); //$NON-NLS-1$
	}

	public void setUsed(int value) {
		set("used", Integer.valueOf(value)); //$NON-NLS-1$
	}

	public int getTotal() {
		return ((Integer) get("total")).intValue(); //$NON-NLS-1$
	}

	public void setTotal(int value) {
		set("total", Integer.valueOf(value)); //$NON-NLS-1$
	}

	public int getFree() {
		return ((Integer) get("free")).intValue(); //$NON-NLS-1$
	}

	public void setFree(int value) {
		set("free", Integer.valueOf(value)); //$NON-NLS-1$
	}

	public String getDisabledReason() {
		return (String) get("disabledReason"); //$NON-NLS-1$
	}

	public void setDisabledReason(String value) {
		set("disabledReason", value); //$NON-NLS-1$
	}

	/**
	 * Flags unbox the same way: a null Boolean throws here, unlike ContributorImpl.isArchived,
	 * which reads null as false.
	 */
	public boolean isCountedInServerLimit() {
		return ((Boolean) get("countedInServerLimit")).booleanValue(); //$NON-NLS-1$
	}

	public void setCountedInServerLimit(boolean value) {
		set("countedInServerLimit", Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public boolean isFloating() {
		return ((Boolean) get("floating")).booleanValue(); //$NON-NLS-1$
	}

	public void setFloating(boolean value) {
		set("floating", Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public boolean isDefault() {
		return ((Boolean) get("default")).booleanValue(); //$NON-NLS-1$
	}

	public void setDefault(boolean value) {
		set("default", Boolean.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * Returns whatever eGet gives for keys, as a raw List. findKey relies on every element being a
	 * ContributorLicenseTypeDTO.
	 */
	public List getKeys() {
		return (List) get("keys"); //$NON-NLS-1$
	}

	/**
	 * A linear scan that returns the first key whose id equals the argument, or null if none
	 * matches. With duplicate ids the earlier key wins. A null argument throws at id.equals, a key
	 * whose own id is null is skipped, and an element of another type fails the cast with
	 * ClassCastException.
	 */
	public ContributorLicenseTypeDTO findKey(String id) {
		for (Object key : getKeys()) {
			if (id.equals(((ContributorLicenseTypeDTO) key).getId())) {
				return (ContributorLicenseTypeDTO) key;
			}
		}
		return null;
	}
}
