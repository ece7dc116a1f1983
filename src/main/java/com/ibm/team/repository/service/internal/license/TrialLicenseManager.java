package com.ibm.team.repository.service.internal.license;

import java.io.IOException;

/**
 * Keeps the trials of licence keys.
 */
public abstract class TrialLicenseManager {

    /**
     * Forgets the trial.
     *
     * @throws IOException if the trial is not kept
     */
    public abstract void deleteLicense(AbstractTrialLicense trial) throws IOException;
}
