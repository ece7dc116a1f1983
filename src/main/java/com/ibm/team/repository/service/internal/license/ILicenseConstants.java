package com.ibm.team.repository.service.internal.license;

/**
 * Names shared by licence keys, their policies and the floating-licence protocol.
 */
public interface ILicenseConstants {

    /** The jar entry attribute, and the response header, that carries a policy's signature. */
    String SIGNATURE_ATTRIBUTE = "X-com-ibm-team-license-signature"; //$NON-NLS-1$
}
