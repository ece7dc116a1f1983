/*
 * Serves data-warehouse metadata by reading "snapshot" extension contributions and turning each
 * one lazily into cached snapshot services, server-rename services, and paired local and remote
 * snapshot descriptors with their table-descriptor factories. Caches fill on first lookup by
 * snapshot name, not when the extension is read, and are emptied when the extension is removed or
 * the reader stops. Two more registries supply XDC file and authentication type descriptors, and
 * the remaining methods read provider, authentication, reporting and scheduling settings from
 * configuration properties. Changing the database vendor or schema prefix rebuilds the remote
 * table descriptors under the service lock.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehouseFactory;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.datawarehouse.service.AuthenticationTypeDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.IServerRenameService;
import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IUrlAliasMappingService;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Registries must be started in activate before any lookup, because every cache is filled from the
 * configuration elements they collect.
 */
public class MetaDataService extends AbstractService implements IMetaDataService {

    /**
     * Keeps one configuration element per snapshot name and builds everything else from it on
     * demand: the first and second "extensionService" children become the snapshot and
     * server-rename services, and the element's attributes drive the descriptors and factories.
     * All maps are keyed by snapshot name and are read and written under lock, except in
     * recreateTableDescriptors, which relies on its caller for locking.
     */
    private class SnapshotRegistry extends ExtensionRegistryReader<String> {

        private static final String EXTENSION_POINT_ID = "snapshotDescriptor"; //$NON-NLS-1$
        private static final String SNAPSHOT_ELEMENT_NAME = "snapshot"; //$NON-NLS-1$
        private static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$
        private static final String DISPLAY_NAME_ATTRIBUTE = "displayName"; //$NON-NLS-1$
        private static final String TYPE_ATTRIBUTE = "type"; //$NON-NLS-1$
        private static final String VERSION_ATTRIBUTE = "version"; //$NON-NLS-1$
        private static final String FACTORY_CLASS_ATTRIBUTE = "factoryClass"; //$NON-NLS-1$
        private static final String REMOTE_FACTORY_CLASS_ATTRIBUTE = "remoteFactoryClass"; //$NON-NLS-1$
        private static final String HIDDEN_ATTRIBUTE = "hidden"; //$NON-NLS-1$

        /**
         * A TreeMap, so getSnapshotNames returns the names in sorted order; it is the source every
         * lazy registration reads from.
         */
        private final Map<String, IConfigurationElement> configurationElements;
        private final Map<String, IExtensionServiceElementDescriptor<ISnapshotExtensionService>> snapshotExtensionServiceElements;
        private final Map<String, IExtensionServiceElementDescriptor<IServerRenameService>> serverRenameExtenstionServiceElements;
        /**
         * Local and remote descriptors for a name are created together by registerDescriptor, so a
         * lookup of either kind fills both maps.
         */
        private final Map<String, ISnapshotDescriptor> localSnapshotDescriptors;
        private final Map<String, ISnapshotDescriptor> remoteSnapshotDescriptors;
        /**
         * Factories are cached only when the matching factory class attribute exists and creation
         * succeeds; a name without a factory has no entry here.
         */
        private final Map<String, AbstractTableDescriptorFactory> localTableDescriptorFactories;
        private final Map<String, AbstractTableDescriptorFactory> remoteTableDescriptorFactories;

        public SnapshotRegistry() {
            super("com.ibm.team.datawarehouse.service", EXTENSION_POINT_ID); //$NON-NLS-1$
            this.configurationElements = new TreeMap<String, IConfigurationElement>();
            this.snapshotExtensionServiceElements = new HashMap<String, IExtensionServiceElementDescriptor<ISnapshotExtensionService>>();
            this.serverRenameExtenstionServiceElements = new HashMap<String, IExtensionServiceElementDescriptor<IServerRenameService>>();
            this.localSnapshotDescriptors = new HashMap<String, ISnapshotDescriptor>();
            this.remoteSnapshotDescriptors = new HashMap<String, ISnapshotDescriptor>();
            this.localTableDescriptorFactories = new HashMap<String, AbstractTableDescriptorFactory>();
            this.remoteTableDescriptorFactories = new HashMap<String, AbstractTableDescriptorFactory>();
        }

        /**
         * Clears every cache when the reader stops, but does not call stop on the cached extension
         * service descriptors the way handleExtensionRemoved does.
         */
        protected void handleStopped() {
            synchronized (lock) {
                this.configurationElements.clear();
                this.snapshotExtensionServiceElements.clear();
                this.serverRenameExtenstionServiceElements.clear();
                this.localSnapshotDescriptors.clear();
                this.remoteSnapshotDescriptors.clear();
                this.localTableDescriptorFactories.clear();
                this.remoteTableDescriptorFactories.clear();
            }
        }

        public String[] getSnapshotNames() {
            synchronized (lock) {
                Set<String> snapshotNames = this.configurationElements.keySet();
                // Returns a new array, so callers may change it without touching the registry.
                String[] snapshotNameArray = snapshotNames.toArray(new String[snapshotNames.size()]);
                return snapshotNameArray;
            }
        }

        /**
         * Returns null when the name has no configuration element, the element has no
         * "extensionService" child, the implementation is null, or any step throws (the exception
         * is logged instead of propagated).
         */
        public ISnapshotService getSnapshotService(String snapshotName) {
            synchronized (lock) {
                try {
                    IExtensionServiceElementDescriptor<ISnapshotExtensionService> extensionServiceElement = this.snapshotExtensionServiceElements.get(snapshotName);
                    if (extensionServiceElement == null) {
                        // Lazy registration: the first request for a name starts its extension
                        // service and caches it; later requests reuse the cached descriptor.
                        extensionServiceElement = registerSnapshotService(snapshotName);
                    }
                    if (extensionServiceElement == null) {
                        return null;
                    }
                    ISnapshotExtensionService extensionService = extensionServiceElement.getImplementation();
                    if (extensionService == null) {
                        return null;
                    }
                    return extensionService.getSnapshotService();
                } catch (Exception e) {
                    getLog().error(e.getMessage(), e);
                    return null;
                }
            }
        }

        /**
         * Same lazy path as getSnapshotService but for the second "extensionService" child,
         * returning the implementation itself instead of a service obtained from it.
         */
        public IServerRenameService getServerRenameService(String snapshotName) {
            synchronized (lock) {
                try {
                    IExtensionServiceElementDescriptor<IServerRenameService> extensionServiceElement = this.serverRenameExtenstionServiceElements.get(snapshotName);
                    if (extensionServiceElement == null) {
                        extensionServiceElement = registerServerRenameService(snapshotName);
                    }
                    if (extensionServiceElement == null) {
                        return null;
                    }
                    IServerRenameService extensionService = extensionServiceElement.getImplementation();
                    if (extensionService == null) {
                        return null;
                    }
                    return extensionService;
                } catch (Exception e) {
                    getLog().error(e.getMessage(), e);
                    return null;
                }
            }
        }

        /**
         * After registerDescriptor the local map always holds an entry for the name, so even a
         * name with no configuration element gets an empty descriptor whose name, dbName and
         * qualifiedDbName equal the snapshot name and whose version is unset.
         */
        public ISnapshotDescriptor getLocalSnapshotDescriptor(String snapshotName) throws TeamRepositoryException {
            synchronized (lock) {
                ISnapshotDescriptor snapshotDescriptor = this.localSnapshotDescriptors.get(snapshotName);
                if (snapshotDescriptor == null) {
                    registerDescriptor(snapshotName);
                }
                // Read again rather than using a value returned by registerDescriptor, which
                // returns nothing and fills both maps as a side effect.
                snapshotDescriptor = this.localSnapshotDescriptors.get(snapshotName);
                return snapshotDescriptor;
            }
        }

        /**
         * Registration also builds the local descriptor first, because the remote one copies the
         * local tables it lacks.
         */
        public ISnapshotDescriptor getRemoteSnapshotDescriptor(String snapshotName) throws TeamRepositoryException {
            synchronized (lock) {
                ISnapshotDescriptor snapshotDescriptor = this.remoteSnapshotDescriptors.get(snapshotName);
                if (snapshotDescriptor == null) {
                    registerDescriptor(snapshotName);
                }
                snapshotDescriptor = this.remoteSnapshotDescriptors.get(snapshotName);
                return snapshotDescriptor;
            }
        }

        /**
         * Called from setDbProperties while MetaDataService holds its lock; this method takes no
         * lock of its own. It clears and rebuilds remote table lists only, and only for snapshots
         * that have a remote factory; local descriptors and remote descriptors without a factory
         * keep their tables.
         */
        public void recreateTableDescriptors() {
            // First pass empties every affected table list before any factory runs, so no factory
            // sees tables left from the old database settings.
            for (ISnapshotDescriptor remoteSnapshotDecriptor : remoteSnapshotDescriptors.values()) {
                AbstractTableDescriptorFactory tableDescriptorFactory = this.remoteTableDescriptorFactories.get(remoteSnapshotDecriptor.getName());
                if (tableDescriptorFactory != null) {
                    remoteSnapshotDecriptor.getTableDescriptors().clear();
                }
            }

            try {
                // COMMON_SNAPSHOT is rebuilt before all other snapshots; the later loop skips it
                // so its factory runs only once per call.
                AbstractTableDescriptorFactory commonFactory = this.remoteTableDescriptorFactories.get("COMMON_SNAPSHOT"); //$NON-NLS-1$
                if (commonFactory != null) {
                    commonFactory.recreateTableDescriptors();

                    ISnapshotDescriptor localSnapshotDecriptor = this.localSnapshotDescriptors.get("COMMON_SNAPSHOT"); //$NON-NLS-1$
                    ISnapshotDescriptor remoteSnapshotDecriptor = this.remoteSnapshotDescriptors.get("COMMON_SNAPSHOT"); //$NON-NLS-1$
                    if (localSnapshotDecriptor != null && remoteSnapshotDecriptor != null) {
                        // Any local table the rebuilt remote descriptor lacks is deep-copied by
                        // name; tables the factory already produced are kept as they are.
                        for (ITableDescriptor localTableDescriptor : localSnapshotDecriptor.getTableDescriptors()) {
                            ITableDescriptor remoteTableDSecriptor = remoteSnapshotDecriptor.getTableDescriptor(localTableDescriptor.getName());
                            if (remoteTableDSecriptor == null) {
                                remoteTableDSecriptor = (ITableDescriptor) EcoreUtil.copy((EObject) localTableDescriptor);
                                remoteSnapshotDecriptor.getTableDescriptors().add(remoteTableDSecriptor);
                            }
                        }
                    }
                }
            } catch (TeamRepositoryException e) {
                getLog().error(e.getMessage(), e);
            }

            for (ISnapshotDescriptor remoteSnapshotDecriptor : remoteSnapshotDescriptors.values()) {
                String snapshotName = remoteSnapshotDecriptor.getName();
                if (snapshotName.equals("COMMON_SNAPSHOT")) { //$NON-NLS-1$
                    continue;
                }
                AbstractTableDescriptorFactory tableDescriptorFactory = this.remoteTableDescriptorFactories.get(snapshotName);
                if (tableDescriptorFactory != null) {
                    try {
                        // A failure is logged and the merge below still runs, so the remote
                        // descriptor can still receive copies of the local tables.
                        tableDescriptorFactory.recreateTableDescriptors();
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }

                    ISnapshotDescriptor localSnapshotDecriptor = this.localSnapshotDescriptors.get(snapshotName);
                    if (localSnapshotDecriptor != null) {
                        for (ITableDescriptor localTableDescriptor : localSnapshotDecriptor.getTableDescriptors()) {
                            ITableDescriptor remoteTableDSecriptor = remoteSnapshotDecriptor.getTableDescriptor(localTableDescriptor.getName());
                            if (remoteTableDSecriptor == null) {
                                remoteTableDSecriptor = (ITableDescriptor) EcoreUtil.copy((EObject) localTableDescriptor);
                                remoteSnapshotDecriptor.getTableDescriptors().add(remoteTableDSecriptor);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Records only elements named "snapshot", replacing any earlier element with the same name
         * attribute; other elements give null and are not recorded.
         */
        @Override
        protected String handleExtensionAdded(IConfigurationElement snapshotConfigurationElement) {
            if (snapshotConfigurationElement.getName().equals(SNAPSHOT_ELEMENT_NAME)) {
                String snapshotName = snapshotConfigurationElement.getAttribute(NAME_ATTRIBUTE);
                synchronized (lock) {
                    this.configurationElements.put(snapshotName, snapshotConfigurationElement);
                }
                return snapshotName;
            }
            return null;
        }

        @Override
        protected void handleExtensionRemoved(IConfigurationElement snapshotConfigurationElement, String snapshotName) {
            if (snapshotConfigurationElement.getName().equals(SNAPSHOT_ELEMENT_NAME)) {
                synchronized (lock) {
                    this.configurationElements.remove(snapshotName);
                    try {
                        unregisterSnapshotService(snapshotName);
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                    try {
                        unregisterServerRenameService(snapshotName);
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                    try {
                        unregisterDescriptor(snapshotName);
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Fills whichever of the local and remote maps lacks the name; a descriptor already
         * present is kept untouched, including its tables and factory. The descriptor is put into
         * its map before the factory is created, so a failing factory still leaves a cached
         * descriptor without tables.
         */
        private void registerDescriptor(String snapshotName) throws TeamRepositoryException {
            ISnapshotDescriptor localSnapshotDescriptor = this.localSnapshotDescriptors.get(snapshotName);

            if (localSnapshotDescriptor == null) {
                localSnapshotDescriptor = DatawarehouseFactory.eINSTANCE.createSnapshotDescriptor();
                localSnapshotDescriptor.setName(snapshotName);
                localSnapshotDescriptor.setDbName(snapshotName);
                localSnapshotDescriptor.setQualifiedDbName(snapshotName);

                this.localSnapshotDescriptors.put(snapshotName, localSnapshotDescriptor);

                IConfigurationElement snapshotConfigurationElement = this.configurationElements.get(snapshotName);
                if (snapshotConfigurationElement != null) {
                    // The version attribute is copied as is and may be null when the element omits
                    // it.
                    String version = snapshotConfigurationElement.getAttribute(VERSION_ATTRIBUTE);
                    localSnapshotDescriptor.setVersion(version);

                    try {
                        AbstractTableDescriptorFactory tableDescriptorFactory = this.localTableDescriptorFactories.get(snapshotName);
                        // The factory is built only when none is cached and the factoryClass
                        // attribute is set; init then receives this service, the new descriptor
                        // and the local provider type.
                        if (tableDescriptorFactory == null && snapshotConfigurationElement.getAttribute(FACTORY_CLASS_ATTRIBUTE) != null) {
                            tableDescriptorFactory = (AbstractTableDescriptorFactory) snapshotConfigurationElement.createExecutableExtension(FACTORY_CLASS_ATTRIBUTE);
                            tableDescriptorFactory.init(MetaDataService.this, localSnapshotDescriptor, IInternalDataWarehouseService.ProviderType.local);

                            this.localTableDescriptorFactories.put(snapshotName, tableDescriptorFactory);
                        }
                    } catch (Exception e) {
                        // A factory creation or init failure is logged and swallowed, and the
                        // descriptor stays cached, so later lookups do not retry the factory.
                        getLog().error(e.getMessage(), e);
                    }
                }
            }

            ISnapshotDescriptor remoteSnapshotDescriptor = this.remoteSnapshotDescriptors.get(snapshotName);

            if (remoteSnapshotDescriptor == null) {
                remoteSnapshotDescriptor = DatawarehouseFactory.eINSTANCE.createSnapshotDescriptor();
                remoteSnapshotDescriptor.setName(snapshotName);
                remoteSnapshotDescriptor.setDbName(snapshotName);
                remoteSnapshotDescriptor.setQualifiedDbName(snapshotName);

                this.remoteSnapshotDescriptors.put(snapshotName, remoteSnapshotDescriptor);

                IConfigurationElement snapshotConfigurationElement = this.configurationElements.get(snapshotName);
                if (snapshotConfigurationElement != null) {
                    String version = snapshotConfigurationElement.getAttribute(VERSION_ATTRIBUTE);
                    remoteSnapshotDescriptor.setVersion(version);

                    try {
                        AbstractTableDescriptorFactory tableDescriptorFactory = this.remoteTableDescriptorFactories.get(snapshotName);
                        // Uses remoteFactoryClass and binds the factory to the remote descriptor
                        // with the remote provider type, independently of whether a local factory
                        // exists.
                        if (tableDescriptorFactory == null && snapshotConfigurationElement.getAttribute(REMOTE_FACTORY_CLASS_ATTRIBUTE) != null) {
                            tableDescriptorFactory = (AbstractTableDescriptorFactory) snapshotConfigurationElement.createExecutableExtension(REMOTE_FACTORY_CLASS_ATTRIBUTE);
                            tableDescriptorFactory.init(MetaDataService.this, remoteSnapshotDescriptor, IInternalDataWarehouseService.ProviderType.remote);

                            this.remoteTableDescriptorFactories.put(snapshotName, tableDescriptorFactory);
                        }
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                }

                // Runs only when the remote descriptor is new: each local table missing from the
                // remote one, matched by name, is deep-copied with EcoreUtil so the two
                // descriptors never share table objects.
                for (ITableDescriptor localTableDescriptor : localSnapshotDescriptor.getTableDescriptors()) {
                    ITableDescriptor remoteTableDSecriptor = remoteSnapshotDescriptor.getTableDescriptor(localTableDescriptor.getName());
                    if (remoteTableDSecriptor == null) {
                        remoteTableDSecriptor = (ITableDescriptor) EcoreUtil.copy((EObject) localTableDescriptor);
                        remoteSnapshotDescriptor.getTableDescriptors().add(remoteTableDSecriptor);
                    }
                }
            }
        }

        /**
         * Drops descriptors and factories without calling anything on them; a later lookup of the
         * same name rebuilds them from scratch if an element is still registered.
         */
        private void unregisterDescriptor(String snapshotName) throws TeamRepositoryException {
            this.localSnapshotDescriptors.remove(snapshotName);
            this.remoteSnapshotDescriptors.remove(snapshotName);

            this.localTableDescriptorFactories.remove(snapshotName);
            this.remoteTableDescriptorFactories.remove(snapshotName);
        }

        /**
         * Uses only the first "extensionService" child; the second is reserved for the
         * server-rename service. When start throws, the error is logged and the unstarted
         * descriptor is still returned but not cached, so the next lookup builds a new one.
         */
        private IExtensionServiceElementDescriptor<ISnapshotExtensionService> registerSnapshotService(String snapshotName) {
            IExtensionServiceElementDescriptor<ISnapshotExtensionService> extensionServiceElement = this.snapshotExtensionServiceElements.get(snapshotName);
            if (extensionServiceElement == null) {
                IConfigurationElement snapshotConfigurationElement = this.configurationElements.get(snapshotName);
                if (snapshotConfigurationElement != null) {
                    IConfigurationElement[] children = snapshotConfigurationElement.getChildren("extensionService"); //$NON-NLS-1$
                    if (children.length >= 1) {
                        IConfigurationElement extensionServiceElementConfiguration = children[0];
                        extensionServiceElement = new ExtensionServiceElementDescriptor<ISnapshotExtensionService>(extensionServiceElementConfiguration, ISnapshotExtensionService.class);
                        try {
                            extensionServiceElement.start();
                            // Cached right after a successful start, before the service is
                            // configured, so a failure in the configuration below leaves a cached
                            // but partly configured service that is not configured again.
                            this.snapshotExtensionServiceElements.put(snapshotName, extensionServiceElement);
                            ISnapshotExtensionService snapshotExtensionService = extensionServiceElement.getImplementation();
                            if (snapshotExtensionService != null) {
                                ISnapshotService snapshotService = snapshotExtensionService.getSnapshotService();
                                if (snapshotService != null) {
                                    snapshotService.setSnapshotName(snapshotName);
                                    String displayName = snapshotConfigurationElement.getAttribute(DISPLAY_NAME_ATTRIBUTE);
                                    // An absent or empty displayName falls back to the snapshot
                                    // name.
                                    if (displayName == null || displayName.length() == 0) {
                                        displayName = snapshotName;
                                    }
                                    snapshotService.setDisplayName(displayName);

                                    String type = snapshotConfigurationElement.getAttribute(TYPE_ATTRIBUTE);
                                    // The type attribute is matched against the SnapshotType names
                                    // ignoring case; an absent or unrecognised value leaves the
                                    // service's type unchanged.
                                    if (ISnapshotService.SnapshotType.local.name().equalsIgnoreCase(type)) {
                                        snapshotService.setSnapshotType(ISnapshotService.SnapshotType.local);
                                    } else if (ISnapshotService.SnapshotType.remote.name().equalsIgnoreCase(type)) {
                                        snapshotService.setSnapshotType(ISnapshotService.SnapshotType.remote);
                                    } else if (ISnapshotService.SnapshotType.both.name().equalsIgnoreCase(type)) {
                                        snapshotService.setSnapshotType(ISnapshotService.SnapshotType.both);
                                    }

                                    String hidden = snapshotConfigurationElement.getAttribute(HIDDEN_ATTRIBUTE);
                                    // Only the text "true", in any letter case, hides the
                                    // snapshot; an absent attribute or any other text leaves it
                                    // visible.
                                    if (hidden == null) {
                                        snapshotService.setHidden(false);
                                    } else if ("true".equalsIgnoreCase(hidden)) { //$NON-NLS-1$
                                        snapshotService.setHidden(true);
                                    } else {
                                        snapshotService.setHidden(false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            getLog().error(e.getMessage(), e);
                        }
                    }
                }
            }
            return extensionServiceElement;
        }

        /**
         * Removes before stopping, so the cache no longer holds the descriptor even if stop
         * throws.
         */
        private void unregisterSnapshotService(String snapshotName) throws TeamServiceRegistryException {
            IExtensionServiceElementDescriptor<ISnapshotExtensionService> extensionServiceElement = this.snapshotExtensionServiceElements.remove(snapshotName);
            if (extensionServiceElement != null) {
                extensionServiceElement.stop();
            }
        }

        /**
         * Needs at least two "extensionService" children and uses the second; with zero or one
         * child it returns null and nothing is cached.
         */
        private IExtensionServiceElementDescriptor<IServerRenameService> registerServerRenameService(String snapshotName) {
            IExtensionServiceElementDescriptor<IServerRenameService> extensionServiceElement = this.serverRenameExtenstionServiceElements.get(snapshotName);
            if (extensionServiceElement == null) {
                IConfigurationElement snapshotConfigurationElement = this.configurationElements.get(snapshotName);
                if (snapshotConfigurationElement != null) {
                    IConfigurationElement[] children = snapshotConfigurationElement.getChildren("extensionService"); //$NON-NLS-1$
                    if (children.length >= 2) {
                        IConfigurationElement extensionServiceElementConfiguration = children[1];
                        extensionServiceElement = new ExtensionServiceElementDescriptor<IServerRenameService>(extensionServiceElementConfiguration, IServerRenameService.class);
                        try {
                            extensionServiceElement.start();
                            this.serverRenameExtenstionServiceElements.put(snapshotName, extensionServiceElement);
                            IServerRenameService serverRenameService = extensionServiceElement.getImplementation();
                            if (serverRenameService != null) {
                                // Receives the same case-insensitive type mapping as the snapshot
                                // service; unlike that service it gets no name, display name or
                                // hidden flag.
                                String type = snapshotConfigurationElement.getAttribute(TYPE_ATTRIBUTE);
                                if (ISnapshotService.SnapshotType.local.name().equalsIgnoreCase(type)) {
                                    serverRenameService.setSnapshotType(ISnapshotService.SnapshotType.local);
                                } else if (ISnapshotService.SnapshotType.remote.name().equalsIgnoreCase(type)) {
                                    serverRenameService.setSnapshotType(ISnapshotService.SnapshotType.remote);
                                } else if (ISnapshotService.SnapshotType.both.name().equalsIgnoreCase(type)) {
                                    serverRenameService.setSnapshotType(ISnapshotService.SnapshotType.both);
                                }
                            }
                        } catch (Exception e) {
                            getLog().error(e.getMessage(), e);
                        }
                    }
                }
            }
            return extensionServiceElement;
        }

        /**
         * Removes before stopping, as unregisterSnapshotService does, so a stop failure still
         * leaves no cached descriptor.
         */
        private void unregisterServerRenameService(String snapshotName) throws TeamServiceRegistryException {
            IExtensionServiceElementDescriptor<IServerRenameService> extensionServiceElement = this.serverRenameExtenstionServiceElements.remove(snapshotName);
            if (extensionServiceElement != null) {
                extensionServiceElement.stop();
            }
        }
    }

    private final SnapshotRegistry snapshotRegistry = new SnapshotRegistry();

    private final XdcFileExtensionRegistry xdcFileRegistry = new XdcFileExtensionRegistry();

    private final AuthenticationTypeRegistry authenticationTypeRegistry = new AuthenticationTypeRegistry();

    /**
     * Both values are guarded by lock and only replaced through setDbProperties.
     */
    private String schemaPrefix = ""; //$NON-NLS-1$
    private String dbVendor = ""; //$NON-NLS-1$

    /**
     * Guards dbVendor and schemaPrefix and serialises the remote table rebuild triggered by
     * setDbProperties.
     */
    private final Object lock = new Object();

    /**
     * Starts the snapshot registry before the XDC file and authentication type registries;
     * deactivate stops them in the reverse order before the base service shuts down.
     */
    @Override
    protected void activate() {
        super.activate();
        this.snapshotRegistry.start();
        this.xdcFileRegistry.start();
        this.authenticationTypeRegistry.start();
    }

    @Override
    protected void deactivate() {
        this.authenticationTypeRegistry.stop();
        this.xdcFileRegistry.stop();
        this.snapshotRegistry.stop();
        super.deactivate();
    }

    public String[] getSnapshotNames() throws TeamRepositoryException {
        return this.snapshotRegistry.getSnapshotNames();
    }

    public ISnapshotService getSnapshotService(String snapshotName) throws TeamRepositoryException {
        return this.snapshotRegistry.getSnapshotService(snapshotName);
    }

    public IServerRenameService getServerRenameService(String snapshotName) throws TeamRepositoryException {
        return this.snapshotRegistry.getServerRenameService(snapshotName);
    }

    /**
     * Any provider type other than local or remote gives null; a null providerType throws
     * NullPointerException from the equals call.
     */
    public ISnapshotDescriptor getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType providerType, String snapshotName) throws TeamRepositoryException {
        if (providerType.equals(IInternalDataWarehouseService.ProviderType.local)) {
            return this.snapshotRegistry.getLocalSnapshotDescriptor(snapshotName);
        } else if (providerType.equals(IInternalDataWarehouseService.ProviderType.remote)) {
            return this.snapshotRegistry.getRemoteSnapshotDescriptor(snapshotName);
        }
        return null;
    }

    public GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) throws TeamRepositoryException {
        IComponentMetadataProviderManagerService componentMetadataProviderManagerService = getComponentMetadataProviderManagerService();
        return componentMetadataProviderManagerService.getGenerationContext(logicalSchemaName, packageUri);
    }

    public String getDbVendor() throws TeamRepositoryException {
        synchronized (this.lock) {
            return this.dbVendor;
        }
    }

    public String getSchemaPrefix() throws TeamRepositoryException {
        synchronized (this.lock) {
            return this.schemaPrefix;
        }
    }

    /**
     * A null argument leaves its value unchanged, and the remote tables are rebuilt only when at
     * least one value actually differs. For example, calling with the same vendor and a new prefix
     * replaces the prefix and runs one rebuild; calling again with the same pair does nothing.
     */
    public void setDbProperties(String dbVendor, String schemaPrefix) throws TeamRepositoryException {
        synchronized (this.lock) {
            boolean recreateTables = false;

            if (dbVendor != null && !dbVendor.equals(this.dbVendor)) {
                this.dbVendor = dbVendor;
                recreateTables = true;
            }

            if (schemaPrefix != null && !schemaPrefix.equals(this.schemaPrefix)) {
                this.schemaPrefix = schemaPrefix;
                recreateTables = true;
            }

            // The rebuild runs while still holding the lock, so concurrent readers of the vendor
            // or prefix wait until the remote table descriptors reflect the new values.
            if (recreateTables) {
                this.snapshotRegistry.recreateTableDescriptors();
            }
        }
    }

    public List<XdcFileElementDescriptor> getXdcFileDescriptors() throws TeamRepositoryException {
        return this.xdcFileRegistry.getDescriptors();
    }

    public List<AuthenticationTypeDescriptor> getAuthenticationTypeDescriptors() throws TeamRepositoryException {
        return this.authenticationTypeRegistry.getDescriptors();
    }

    public String getUrlAlias(String url) throws TeamRepositoryException {
        return getUrlAliasService().getMappedUrlAlias(url);
    }

    /**
     * Matches the datawarehouse.provider property against the ProviderType names ignoring case; an
     * absent or unmatched value throws, with the raw value, possibly null, in the message.
     */
    public IInternalDataWarehouseService.ProviderType getProviderType() throws TeamRepositoryException {
        String provider = getStringConfigProperty("datawarehouse.provider"); //$NON-NLS-1$
        if (provider != null) {
            for (IInternalDataWarehouseService.ProviderType providerType : IInternalDataWarehouseService.ProviderType.values()) {
                if (provider.equalsIgnoreCase(providerType.name())) {
                    return providerType;
                }
            }
        }
        throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalDataWarehouseService.4"), provider)); //$NON-NLS-1$
    }

    /**
     * Resolves the auth.type property in two steps: against the contributed authentication type
     * descriptors, then against the AuthType enum names, both ignoring case. An absent property
     * throws at once.
     */
    public IInternalDataWarehouseService.AuthType getXdcAuthType() throws TeamRepositoryException {
        String authType = getStringConfigProperty("auth.type"); //$NON-NLS-1$
        if (authType != null) {
            List<AuthenticationTypeDescriptor> authenticationTypeDescriptors = getAuthenticationTypeDescriptors();
            if (authenticationTypeDescriptors != null && !authenticationTypeDescriptors.isEmpty()) {
                boolean authenticationTypeFound = false;
                String defaultAuthenticationType = null;
                // Scans descriptors in list order, skipping null entries and null names,
                // remembering the last default seen and stopping at the first case-insensitive
                // name match.
                for (AuthenticationTypeDescriptor authenticationTypeDescriptor : authenticationTypeDescriptors) {
                    if (authenticationTypeDescriptor == null) {
                        continue;
                    }

                    String name = authenticationTypeDescriptor.getName();
                    if (name == null) {
                        continue;
                    }

                    if (authenticationTypeDescriptor.isDefault()) {
                        defaultAuthenticationType = name;
                    }

                    if (authType.equalsIgnoreCase(name)) {
                        authenticationTypeFound = true;
                        break;
                    }
                }

                // Falls back to the default only when nothing matched: with configured "x" and
                // descriptors "a" (default) and "b", authType becomes "a"; with configured "B" it
                // stays "B". With no descriptors the configured value goes straight to the enum
                // match.
                if (!authenticationTypeFound && defaultAuthenticationType != null) {
                    authType = defaultAuthenticationType;
                }
            }

            // Even a name taken from the descriptors must still match an AuthType constant, or the
            // method throws.
            for (IInternalDataWarehouseService.AuthType authenticationType : IInternalDataWarehouseService.AuthType.values()) {
                if (authType.equalsIgnoreCase(authenticationType.name())) {
                    return authenticationType;
                }
            }
        }
        throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalDataWarehouseService.9"), authType)); //$NON-NLS-1$
    }

    public String getEtlUser() throws TeamRepositoryException {
        return getStringConfigProperty("auth.userId"); //$NON-NLS-1$
    }

    public String getEtlPassword() throws TeamRepositoryException {
        return getStringConfigProperty("auth.password"); //$NON-NLS-1$
    }

    /**
     * Same case-insensitive enum match as getProviderType, for the reporting.data.source property.
     */
    public IInternalDataWarehouseService.DataSource getReportingDataSource() throws TeamRepositoryException {
        String dataSource = getStringConfigProperty("reporting.data.source"); //$NON-NLS-1$
        if (dataSource != null) {
            for (IInternalDataWarehouseService.DataSource dataSourceType : IInternalDataWarehouseService.DataSource.values()) {
                if (dataSource.equalsIgnoreCase(dataSourceType.name())) {
                    return dataSourceType;
                }
            }
        }
        throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalDataWarehouseService.10"), dataSource)); //$NON-NLS-1$
    }

    public boolean needsToImportDataMart() throws TeamRepositoryException {
        return getBooleanConfigProperty("import.data.mart"); //$NON-NLS-1$
    }

    /**
     * Returns -1 when snapshot.time is absent or empty; otherwise the text is parsed as a decimal
     * integer with no range check, so "3" gives 3 and non-numeric text throws
     * NumberFormatException.
     */
    public int getSnapshotHour() throws TeamRepositoryException {
        String snapshotTime = getStringConfigProperty("snapshot.time"); //$NON-NLS-1$
        if (snapshotTime != null && snapshotTime.length() > 0) {
            return Integer.parseInt(snapshotTime);
        }
        return -1;
    }

    public boolean isDataWarehouseJobsEnabled() throws TeamRepositoryException {
        return getBooleanConfigProperty("datawarehouse.jobs.enabled"); //$NON-NLS-1$
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }

    private IUrlAliasMappingService getUrlAliasService() {
        return getService(IUrlAliasMappingService.class);
    }
}
