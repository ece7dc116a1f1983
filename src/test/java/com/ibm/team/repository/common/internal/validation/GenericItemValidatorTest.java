/*
 * Builds an item class at run time, a subclass of the simple item with one string attribute, and
 * checks that the item validator measures that attribute in UTF-8 bytes rather than characters.
 * 125 two-byte characters pass, and 126 are refused with a single size error naming the class, the
 * attribute, the length and the maximum.
 */
package com.ibm.team.repository.common.internal.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.junit.Test;

/**
 * The size rule of the item validator on an item class with a string attribute of the default
 * size: at most 250 bytes of UTF-8, whatever the number of characters.
 */
public class GenericItemValidatorTest {

	@Test
	public void stringLongerThanItsMaximumInBytesIsRefused() {
		// The class exists only at run time: its name and its attribute's name are the ones the
		// error message quotes as Note.title.
		EClass note = EcoreFactory.eINSTANCE.createEClass();
		note.setName("Note");
		note.getESuperTypes().add(RepositoryPackage.eINSTANCE.getSimpleItem());
		EAttribute title = EcoreFactory.eINSTANCE.createEAttribute();
		title.setName("title");
		title.setEType(EcorePackage.Literals.ESTRING);
		note.getEStructuralFeatures().add(title);
		EPackage notes = EcoreFactory.eINSTANCE.createEPackage();
		notes.getEClassifiers().add(note);

		SimpleItem item = new SimpleItemImpl(note);
		// An item id and the public context are set before validation; the single child asserted
		// below shows the size rule is then the only rule refusing the item.
		item.setItemId(UUID.generate());
		item.setContextId(IContext.PUBLIC);

		item.eSet(title, "\u00e9".repeat(125));
		assertTrue(IInternalItemValidator.INSTANCE.validateConstraints(item).isOK());

		// 126 copies are 126 characters but 252 bytes, two over the maximum, so the item is
		// refused.
		item.eSet(title, "\u00e9".repeat(126));
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(item);
		assertFalse(status.isOK());
		assertEquals(1, status.getChildren().length);
		IStatus error = status.getChildren()[0];
		assertTrue(error instanceof StringSizeConstraintErrorStatus);
		assertEquals("The value of Note.title is 252 bytes long, more than its maximum of 250 bytes", error.getMessage());
	}
}
