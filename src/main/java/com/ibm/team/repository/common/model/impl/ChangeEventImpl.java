/*
 * Stores a change event's values as EMF features of the ChangeEvent class: category, author,
 * description, affected item, event time, process area, expiration, title and keyed string
 * extensions. The private feature helper finds each feature by name, and every accessor is a thin
 * eGet or eSet on it, so the values sit in the EObject's feature storage rather than in Java
 * fields. setTime routes into setEventTime, and setStringExtension keeps the extensions as
 * key/value entry objects, updating an entry in place when its key exists.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * A change event.
 */
public class ChangeEventImpl extends SimpleItemImpl implements ChangeEvent {

	public ChangeEventImpl(EClass eClass) {
		super(eClass);
	}

	public void setCategory(String value) {
		eSet(feature("category"), value); //$NON-NLS-1$
	}

	public void setAuthor(IContributorHandle value) {
		eSet(feature("author"), value); //$NON-NLS-1$
	}

	public String getDescription() {
		return (String) eGet(feature("description")); //$NON-NLS-1$
	}

	public void setDescription(String value) {
		eSet(feature("description"), value); //$NON-NLS-1$
	}

	public IItemHandle getItem() {
		return (IItemHandle) eGet(feature("item")); //$NON-NLS-1$
	}

	public void setItem(IItemHandle value) {
		eSet(feature("item"), value); //$NON-NLS-1$
	}

	public Date getEventTime() {
		return (Date) eGet(feature("eventTime")); //$NON-NLS-1$
	}

	public void setEventTime(Date value) {
		eSet(feature("eventTime"), value); //$NON-NLS-1$
	}

	public IAuditableHandle getProcessArea() {
		return (IAuditableHandle) eGet(feature("processArea")); //$NON-NLS-1$
	}

	public void setProcessArea(IAuditableHandle value) {
		eSet(feature("processArea"), value); //$NON-NLS-1$
	}

	public void setExpiration(Date value) {
		eSet(feature("expiration"), value); //$NON-NLS-1$
	}

	public void setTitle(String value) {
		eSet(feature("title"), value); //$NON-NLS-1$
	}

	/**
	 * A Timestamp is a Date, so the value lands in the same eventTime feature that getEventTime
	 * reads back.
	 */
	public void setTime(Timestamp value) {
		setEventTime(value);
	}

	@SuppressWarnings("unchecked")
	public void setStringExtension(String key, String value) {
		// Existing entries are scanned first. If one has an equal key, only its value changes and
		// the method returns, so repeating a key updates the first match instead of adding a
		// second entry. A null key fails at key.equals with NullPointerException.
		EReference extensions = (EReference) feature("stringExtensions"); //$NON-NLS-1$
		List<EObject> entries = (List<EObject>) eGet(extensions);
		for (EObject entry : entries) {
			if (key.equals(entry.eGet(entry.eClass().getEStructuralFeature("key")))) { //$NON-NLS-1$
				entry.eSet(entry.eClass().getEStructuralFeature("value"), value); //$NON-NLS-1$
				return;
			}
		}
		// When no key matches, the repository package's factory creates an entry of the
		// reference's target class. The entry is filled with key and value and appended to the
		// live list returned by eGet.
		EObject entry = RepositoryPackage.eINSTANCE.getEFactoryInstance().create(extensions.getEReferenceType());
		entry.eSet(entry.eClass().getEStructuralFeature("key"), key); //$NON-NLS-1$
		entry.eSet(entry.eClass().getEStructuralFeature("value"), value); //$NON-NLS-1$
		entries.add(entry);
	}

	/**
	 * Resolves the feature by name on the ChangeEvent class at every call, so each string passed
	 * in must match a feature name of that class exactly.
	 */
	private static org.eclipse.emf.ecore.EStructuralFeature feature(String name) {
		return RepositoryPackage.eINSTANCE.getChangeEvent().getEStructuralFeature(name);
	}
}
