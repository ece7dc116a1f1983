package com.ibm.team.reports.service.rest.internal;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IRequestInfo;
import com.ibm.rational.dataservices.interfaces.IResourceRegistrar;
import com.ibm.rational.dataservices.interfaces.IResourceType;
import com.ibm.team.reports.common.internal.ReportsPackage;
import com.ibm.team.reports.service.rest.AbstractRepositoryResource;
import com.ibm.team.reports.service.rest.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.ArrayList;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

/**
 * The reportable resource "generic": every item type of the registered model packages, related
 * to the root by its qualified name, such as com.ibm.team.repository.Contributor.
 */
public class GenericRepositoryResource extends AbstractRepositoryResource {

	static {
		// the reports' package is registered with the server, so its stored items resolve
		ReportsPackage.eINSTANCE.getNsURI();
	}

	public GenericRepositoryResource() {
		setResourceTypeName("generic"); //$NON-NLS-1$
	}

	@Override
	public void registerResourceTypes(IResourceRegistrar registrar, IResourceType rootResourceType, IRequestInfo reqInfo) throws ResourceErrorMessageException {
		// Iterates a copy of the keys, so packages registered while others load do not disturb the
		// loop.
		for (String nsURI : new ArrayList<String>(EPackage.Registry.INSTANCE.keySet())) {
			EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(nsURI);
			for (EClassifier classifier : ePackage.getEClassifiers()) {
				// Only classifiers registered as item types are reported; the rest are skipped.
				IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(classifier.getName(), nsURI);
				if (itemType == null) {
					continue;
				}
				// A null result means the type was not registered, and then it gets no
				// relationship to the root.
				IResourceType resourceType = registerResourceType(registrar, itemType);
				if (resourceType != null) {
					// The relationship takes the resource type's own name.
					registerRelationshipType(registrar, rootResourceType, resourceType.getName(), resourceType, 0, -1);
				}
			}
		}
	}

	/**
	 * The qualified name the type is related to the root by, so that its rows' links lead to them.
	 */
	@Override
	public String getRootTypeName(IItemType type) throws ResourceErrorMessageException {
		return ResourceUtil.getQualifiedName(type);
	}

	public String getComponentId() {
		// The component is identified by the repository model's namespace URI.
		return RepositoryPackage.eNS_URI;
	}
}
