package com.ibm.team.repository.service.internal.license.behavior;

/**
 * The licence compatibility of requests made to the Jazz Team Server itself: every licence is
 * compatible.
 */
public class JtsCompatibleLicenseBehavior extends CompatibleLicenseBehavior {

    public JtsCompatibleLicenseBehavior() {
        // A null behaviour id makes isCompatible accept every licence.
        super("jts", null); //$NON-NLS-1$
    }
}
