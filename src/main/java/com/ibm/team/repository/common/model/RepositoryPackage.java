package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The repository's model package, built in code.
 */
public class RepositoryPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.repository"; //$NON-NLS-1$

	public static final RepositoryPackage eINSTANCE = new RepositoryPackage();

	private final EDataType uuid;
	private final EClass itemHandle;
	private final EAttribute itemHandleItemId;
	private final EAttribute itemHandleStateId;

	private RepositoryPackage() {
		super(eNS_URI, EcoreFactory.eINSTANCE);
		setName("repository"); //$NON-NLS-1$
		setNsPrefix("repository"); //$NON-NLS-1$
		uuid = EcoreFactory.eINSTANCE.createEDataType();
		uuid.setName("UUID"); //$NON-NLS-1$
		uuid.setInstanceClass(UUID.class);
		getEClassifiers().add(uuid);
		itemHandle = createEClass("ItemHandle"); //$NON-NLS-1$
		itemHandleItemId = createEAttribute(itemHandle, "itemId", uuid); //$NON-NLS-1$
		itemHandleStateId = createEAttribute(itemHandle, "stateId", uuid); //$NON-NLS-1$
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	private EClass createEClass(String name) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		getEClassifiers().add(eClass);
		return eClass;
	}

	private EAttribute createEAttribute(EClass owner, String name, EDataType type) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		owner.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	public EClass getItemHandle() {
		return itemHandle;
	}

	public EAttribute getItemHandle_ItemId() {
		return itemHandleItemId;
	}

	public EAttribute getItemHandle_StateId() {
		return itemHandleStateId;
	}
}
