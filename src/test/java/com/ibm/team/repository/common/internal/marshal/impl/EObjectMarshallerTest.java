/*
 * Round-trips a contributor record and a JPI mapping item through EObjectMarshaller in UTF-8, then
 * checks every structural feature of the read object against the original. Transient features must
 * come back unset. Every other feature must match in whether it is set and in value: EObject
 * values and non-empty lists of EObjects are compared by EcoreUtil.equals, and anything else by
 * equals.
 */
package com.ibm.team.repository.common.internal.marshal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.Test;

/**
 * The serialized form of item states, as REPOSITORY.ITEM_STATES stores them.
 */
public class EObjectMarshallerTest {

	@Test
	@SuppressWarnings("unchecked")
	public void roundTripKeepsEveryPersistentFeature() throws Exception {
		RepositoryPackage p = RepositoryPackage.eINSTANCE;
		ContributorRecord record = (ContributorRecord) ItemUtil.itemTypeFor(p.getContributorRecord()).createItem();
		record.setStateId(UUID.generate());
		record.setContextId(UUID.generate());
		record.setPredecessor(UUID.generate());
		// A fixed date with nonzero milliseconds, so a round trip that loses precision fails the
		// equals check.
		record.eSet(p.getItem_Modified(), new Date(1234567890123L));
		record.eSet(p.getItem_ModifiedBy(), IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null));
		// Two identities, so the list comparison checks more than one contained object and the
		// order they come back in.
		for (int i = 0; i < 2; i++) {
			ContributorIdentity identity = (ContributorIdentity) EcoreUtil.create(p.getContributorIdentity());
			identity.eSet(p.getContributorIdentity_Id(), UUID.generate());
			record.getIdentities().add(identity);
		}
		EObject mapping = (EObject) ItemUtil.itemTypeFor(p.getJPIMapping()).createItem();
		// The JPI holds '&', '<', '>', quotes and a space, and the URL is empty; both must come
		// back unchanged.
		mapping.eSet(p.getJPIMapping_Jpi(), "https://old/jts?a=1&b=<2> \"x\"");
		mapping.eSet(p.getJPIMapping_Url(), "");

		for (EObject original : new EObject[] { (EObject) record, mapping }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A new marshaller is used for each direction, so the read cannot rely on anything
			// left in the writer.
			new EObjectMarshaller().marshalObjectToOutputStream(original, out, "UTF-8");
			EObject read = (EObject) new EObjectMarshaller().demarshalInputStreamToObject(new ByteArrayInputStream(out.toByteArray()), "UTF-8");

			assertEquals(original.eClass(), read.eClass());
			for (EStructuralFeature feature : original.eClass().getEAllStructuralFeatures()) {
				if (feature.isTransient()) {
					assertFalse(feature.getName() + " was stored", read.eIsSet(feature));
					continue;
				}
				assertEquals(feature.getName(), original.eIsSet(feature), read.eIsSet(feature));
				Object value = original.eGet(feature);
				Object readValue = read.eGet(feature);
				if (value instanceof EObject) {
					assertTrue(feature.getName(), EcoreUtil.equals((EObject) value, (EObject) readValue));
				} else if (value instanceof java.util.List && !((java.util.List<?>) value).isEmpty() && ((java.util.List<?>) value).get(0) instanceof EObject) {
					assertTrue(feature.getName(), EcoreUtil.equals((java.util.List<EObject>) value, (java.util.List<EObject>) readValue));
				} else {
					assertEquals(feature.getName(), value, readValue);
				}
			}
		}
	}
}
