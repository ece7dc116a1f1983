package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.license.contents.ILicenseContents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;

/**
 * Reads licence keys into licence states. Every key jar is read through {@link PolicyJarReader},
 * which refuses a jar not signed by the licence-signing key.
 */
public abstract class AbstractLicenseService extends AbstractService {

    /**
     * Builds a licence state from the keys of the contributors: the server licence (none is
     * held, so the state has the empty one) and a CAL type per readable key; a key that cannot be
     * read is logged and left out.
     */
    protected LicenseState loadLicenseState(TrialLicenseManager manager, IDbProvider dbProvider, Log log, LicenseKeyContributorWithId[] contributors) {
        // The state starts from the empty server policy because this path never reads a server
        // licence.
        LicenseState state = new LicenseState(ServerLicensePolicy.createEmpty());
        for (LicenseKeyContributorWithId contributor : contributors) {
            for (ILicenseKeyContributor.ContributedKey key : contributor.getContributedKeys()) {
                // A key that cannot be read is logged with its location and skipped, so the other
                // keys still load.
                try {
                    state.addLicense(readPolicy(key.getBytes()));
                } catch (TeamRepositoryException e) {
                    log.warn(key.getLocation() + ": " + e.getMessage()); //$NON-NLS-1$
                }
            }
        }
        return state;
    }

    /**
     * Reads a key jar and hands its policy to the handler.
     *
     * @throws TeamRepositoryException if the key cannot be read or is not signed by a trusted signer
     */
    protected void addLicense(ILicenseContents contents, LicenseService.NewPolicyHandler handler, Log log) throws TeamRepositoryException {
        ContributorLicenseKey policy;
        try {
            policy = readPolicy(contents.getBytes());
        } catch (TeamRepositoryException e) {
            // The log may be null. The exception is rethrown either way, so the handler never
            // receives a policy that could not be read.
            if (log != null) {
                log.warn(e.getMessage());
            }
            throw e;
        }
        handler.handleNewContributorPolicy(policy, contents);
    }

    /**
     * @return a handler that adds new policies to the state only
     */
    protected LicenseService.NewPolicyHandler getAddPolicyHandler(final LicenseState state) {
        return new LicenseService.NewPolicyHandler() {
            public void handleNewServerPolicy(ServerLicensePolicy serverPolicy, ILicenseContents licenseContents) {
                // Only contributor policies can be added through this handler; a server policy is
                // refused with an exception.
                throw new IllegalArgumentException("A server licence cannot be tried in memory"); //$NON-NLS-1$
            }

            public void handleNewContributorPolicy(ContributorLicenseKey contribPolicy, ILicenseContents licenseContents) {
                state.addLicense(contribPolicy);
            }
        };
    }

    /**
     * This reads to the end of the stream in 4096-byte chunks. It does not close the stream, so
     * the caller still owns it.
     */
    protected byte[] getLicenseBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Every key goes through the contributor jar reader, which refuses a jar not signed by the
     * licence-signing key.
     */
    private static ContributorLicenseKey readPolicy(byte[] bytes) throws TeamRepositoryException {
        return PolicyJarReader.getContributorJarReader(true).readPolicy(new ByteArrayInputStream(bytes));
    }
}
