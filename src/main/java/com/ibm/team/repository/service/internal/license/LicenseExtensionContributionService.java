/*
 * Offers the licence key jars installed through the extension point as a single key contributor.
 * Each method builds, starts and stops a fresh LicenseKeyExtensionRegistry, so keys and state
 * reflect the installation at call time and nothing is cached between calls.
 * withLicenseKeyContributors hands the handler a one-element array holding that contributor, whose
 * id is the extension point name.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.service.AbstractService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The licence key contributor of the key jars installed through the licence key extension point.
 */
public class LicenseExtensionContributionService extends AbstractService implements ILicenseExtensionContributionService {

    private final LicenseKeyContributorWithId extensionContributor = new LicenseKeyContributorWithId(LicenseKeyExtensionRegistry.EXTENSION_POINT,
            new ILicenseKeyContributor() {

                public ContributedKey[] getContributedKeys() {
                    List<ContributedKey> keys = new ArrayList<ContributedKey>();
                    LicenseKeyExtensionRegistry registry = new LicenseKeyExtensionRegistry();
                    registry.start();
                    try {
                        for (LicenseKeyElementDescriptor descriptor : registry.getDescriptors()) {
                            try {
                                // Each key takes the jar URL as its location and the descriptor id
                                // as its id, and the whole stream is read into memory.
                                keys.add(new ContributedKey(descriptor.getKeyURL().toString(), read(descriptor.getKeyURL().openStream()), descriptor.getId()));
                            } catch (IOException e) {
                                getLog().warn(descriptor.getKeyURL() + ": " + e.getMessage(), e); //$NON-NLS-1$
                            }
                        }
                    } finally {
                        registry.stop();
                    }
                    return keys.toArray(new ContributedKey[keys.size()]);
                }

                /** The installed keys change only with the installation. */
                public String getState() {
                    LicenseKeyExtensionRegistry registry = new LicenseKeyExtensionRegistry();
                    registry.start();
                    try {
                        StringBuilder state = new StringBuilder();
                        for (LicenseKeyElementDescriptor descriptor : registry.getDescriptors()) {
                            // The state is the key URLs, each followed by ';', so two keys at a
                            // and b give "a;b;". It changes when the set or order of descriptors
                            // changes, not when a jar's bytes change.
                            state.append(descriptor.getKeyURL()).append(';');
                        }
                        return state.toString();
                    } finally {
                        registry.stop();
                    }
                }

                // Ignores fast and returns the same full state.
                public String getState(boolean fast) {
                    return getState();
                }

                // Every installed key's trial is accepted.
                public boolean isValidTrialKey(AbstractTrialLicense license, TrialLicenseManager manager) {
                    return true;
                }
            });

    public <T, E extends Exception> T withLicenseKeyContributors(KeyContributorHandler<T, E> handler) throws E {
        return handler.runWithKeyContributors(new LicenseKeyContributorWithId[] { extensionContributor });
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it in every case, even when a
     * read fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
