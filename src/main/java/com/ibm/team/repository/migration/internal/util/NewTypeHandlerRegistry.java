package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.migration.internal.service.INewTypeMigrationService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

/**
 * The handlers contributed to the extension point {@link #EXTENSION_POINT}:
 * <code>&lt;newTypeHandler namespace="model namespace URI" itemType="old item class name"
 * class="an INewTypeHandler"/&gt;</code>.
 */
public class NewTypeHandlerRegistry {

	public static final String EXTENSION_POINT = "com.ibm.team.repository.migration.newTypeHandler"; //$NON-NLS-1$

	public static final NewTypeHandlerRegistry INSTANCE = new NewTypeHandlerRegistry();

	private NewTypeHandlerRegistry() {
	}

	/**
	 * Creates the handlers of the old item classes of the models that change.
	 * @param modelVersionChanges the versions (from, to) of the changed models by namespace URI
	 * @return a handler by the Java class of the old item class it migrates
	 */
	@SuppressWarnings("unchecked")
	public Map<Class<? extends IItem>, INewTypeHandler> getNewTypeHandlers(Map<String, String[]> modelVersionChanges) throws TeamRepositoryException {
		// Keeps the order in which the extension registry returns the contributions. Two
		// contributions for the same item class leave only the later one.
		Map<Class<? extends IItem>, INewTypeHandler> handlers = new LinkedHashMap<Class<? extends IItem>, INewTypeHandler>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			String namespace = element.getAttribute("namespace"); //$NON-NLS-1$
			String[] versions = modelVersionChanges.get(namespace);
			// Contributions for models that do not change in this migration are skipped.
			if (versions == null) {
				continue;
			}
			EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespace);
			EClassifier itemClass = ePackage == null ? null : ePackage.getEClassifier(element.getAttribute("itemType")); //$NON-NLS-1$
			// Fails the whole lookup, rather than skipping it, when the model is not registered,
			// has no such item type, or the type has no Java class.
			if (itemClass == null || itemClass.getInstanceClass() == null) {
				throw new TeamRepositoryException("No item class " + element.getAttribute("itemType") + " in the model " + namespace); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			try {
				INewTypeHandler handler = (INewTypeHandler) element.createExecutableExtension("class"); //$NON-NLS-1$
				// An empty versions array leaves the from version null. Otherwise versions[0] is
				// the version migrated from.
				handlers.put((Class<? extends IItem>) itemClass.getInstanceClass(), new VersionedHandler(handler, versions.length == 0 ? null : versions[0]));
			} catch (CoreException e) {
				// Wrapped so that a handler class that cannot be created surfaces as a
				// TeamRepositoryException.
				throw new TeamRepositoryException(e);
			}
		}
		return handlers;
	}

	/**
	 * A contributed handler with the version its model is migrated from.
	 */
	private static class VersionedHandler implements INewTypeHandler {

		private final INewTypeHandler handler;
		private final String migratingFromVersion;

		VersionedHandler(INewTypeHandler handler, String migratingFromVersion) {
			this.handler = handler;
			this.migratingFromVersion = migratingFromVersion;
		}

		public void setNewTypeMigrationService(INewTypeMigrationService service) {
			handler.setNewTypeMigrationService(service);
		}

		/**
		 * The handler this wraps, for callers that need the contributed instance itself.
		 */
		public INewTypeHandler getImplementation() {
			return handler;
		}

		public Map<Class<? extends IItem>, Class<? extends IItem>> replaceTypes() {
			return handler.replaceTypes();
		}

		/**
		 * Answers with the version from the model changes, not with what the contributed handler
		 * would say.
		 */
		public String getMigratingFromVersion() {
			return migratingFromVersion;
		}

		/**
		 * Passes on the version the caller gives, not the version stored in this wrapper.
		 */
		public void handle(IItem oldState, String fromVersion, boolean isCurrentState) throws TeamRepositoryException {
			handler.handle(oldState, fromVersion, isCurrentState);
		}

		public void onPreTransactionComplete() throws TeamRepositoryException {
			handler.onPreTransactionComplete();
		}

		public void onTransactionFailed() {
			handler.onTransactionFailed();
		}

		public void onPostOnlineMigration() throws TeamRepositoryException {
			handler.onPostOnlineMigration();
		}

		public void onRevert() throws TeamRepositoryException {
			handler.onRevert();
		}
	}
}
