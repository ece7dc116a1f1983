package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.license.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Reads the policy of a licence key jar. Every entry of the jar must be signed by the licence-signing
 * key; that key is the licence maker's and is not held here, so no signer is trusted and every key
 * jar is refused.
 */
public class PolicyJarReader<T> {

    private static final String POLICY_ENTRY = "policy.xml"; //$NON-NLS-1$

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA"; //$NON-NLS-1$

    public static PolicyJarReader<ContributorLicenseKey> getContributorJarReader(boolean allowTrial) {
        return getContributorJarReader(allowTrial, false);
    }

    public static PolicyJarReader<ContributorLicenseKey> getContributorJarReader(boolean allowTrial, boolean allowExpired) {
        return new PolicyJarReader<ContributorLicenseKey>();
    }

    /**
     * @return the key that signs licence policies
     * @throws GeneralSecurityException always: no licence-signing key is trusted
     */
    public static PublicKey getPublicKey() throws GeneralSecurityException {
        throw new GeneralSecurityException(Messages.getServerString("PolicyJarReader.NoTrustedSigner")); //$NON-NLS-1$
    }

    public static Signature createPolicySignatureVerifier(PublicKey signingKey) throws GeneralSecurityException {
        // Initialising with a key that does not suit SHA256withRSA throws InvalidKeyException, a
        // GeneralSecurityException.
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(signingKey);
        return signature;
    }

    /**
     * Reads the jar; each entry outside META-INF must be signed by the licence-signing key before
     * its policy is parsed.
     */
    @SuppressWarnings("unchecked")
    public T readPolicy(InputStream input) throws TeamRepositoryException {
        byte[] policy = null;
        try {
            // Passing true makes JarInputStream check entries against the jar's signature files,
            // so getCertificates reports each entry's signers.
            JarInputStream jar = new JarInputStream(input, true);
            JarEntry entry;
            while ((entry = jar.getNextJarEntry()) != null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // an entry's signers are known once it has been read to its end
                while ((read = jar.read(buffer)) != -1) {
                    content.write(buffer, 0, read);
                }
                // Directories and META-INF entries are read through but not checked, since
                // META-INF holds the manifest and signature files.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) { //$NON-NLS-1$
                    continue;
                }
                // One entry not signed by the trusted key refuses the whole jar, even when
                // policy.xml itself is signed.
                if (!isTrusted(entry.getCertificates())) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getServerString("PolicyJarReader.UnsignedEntry"), entry.getName())); //$NON-NLS-1$
                }
                // A later policy.xml entry replaces the bytes of an earlier one.
                if (POLICY_ENTRY.equals(entry.getName())) {
                    policy = content.toByteArray();
                }
            }
        } catch (IOException e) {
            // Input that is not a readable jar gives the same message as a jar without policy.xml;
            // only this path keeps the cause.
            throw new TeamRepositoryException(Messages.getServerString("PolicyJarReader.NoPolicy"), e); //$NON-NLS-1$
        }
        if (policy == null) {
            throw new TeamRepositoryException(Messages.getServerString("PolicyJarReader.NoPolicy")); //$NON-NLS-1$
        }
        // The cast is unchecked, so T must be the type ContributorPolicyParser returns.
        return (T) new ContributorPolicyParser().parse(new ByteArrayInputStream(policy));
    }

    private static boolean isTrusted(Certificate[] certificates) {
        // An entry with no signers is never trusted.
        if (certificates == null) {
            return false;
        }
        PublicKey trusted;
        // getPublicKey always throws, so no entry is trusted and readPolicy refuses every jar that
        // has an entry outside META-INF.
        try {
            trusted = getPublicKey();
        } catch (GeneralSecurityException e) {
            return false;
        }
        for (Certificate certificate : certificates) {
            // A signer is matched on public key equality alone.
            if (certificate.getPublicKey().equals(trusted)) {
                return true;
            }
        }
        return false;
    }
}
