package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import org.eclipse.emf.ecore.EClass;

/**
 * Knows the components whose items the repository stores, and the mediator services that store
 * them.
 */
public interface IComponentMetadataProviderManagerService {

	/**
	 * @param itemClass the model class of an item type
	 * @return the mediator service of the item type, or null if no component stores it
	 */
	IMediatorService getMediatorService(EClass itemClass);

	IDbProvider getDbProvider();

	MediatorDependencies getMediatorDependencies();

	/**
	 * @param componentId the namespace of the component's model package
	 * @throws MappingException if no model package has the namespace
	 */
	IComponentMetadataProvider getProviderForPackage(String componentId) throws MappingException;

	/**
	 * Adds to the table the index over the column of the feature that a provider comparing URLs
	 * by hashes needs; the index is created with the table's other new indices.
	 */
	void updateConditionalIndexes(TableMap tableMap, FeatureMap featureMap, String packageNsUri) throws MappingException;

	/**
	 * What the tables of the model package with this namespace are generated from, in the logical
	 * schema.
	 *
	 * @throws MappingException if no model package has the namespace
	 */
	GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) throws MappingException;
}
