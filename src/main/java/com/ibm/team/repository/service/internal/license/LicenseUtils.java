package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LicenseUtils {
    
    /**
     * Computes an ID for a license from the SHA-256 digest of the license file. The format of this string is the base 64 encoding of the
     * digest.
     * 
     * @param licenseBytes
     *            The content of the license file.
     * @return The identifier for the given license.
     */
    public static String computeIdForBytes(byte[] licenseBytes) {
        // Identical bytes always give the same ID. A 32-byte SHA-256 digest encodes to 44 Base64
        // characters.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("The SHA-256 digester could not be found.", e); //$NON-NLS-1$
        }
        byte[] digest = md.digest(licenseBytes);
        String licenseId = null;
        // Base64 output is ASCII, so decoding it as UTF-8 keeps it unchanged.
        String charset = "UTF-8"; //$NON-NLS-1$
        try {
            licenseId = new String(Base64.encode(digest), charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("The " + charset + " encoder could not be found.", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return licenseId;
    }
    
}
