package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The trials of the keys the repository holds. A trial belongs to a key, which no longer holds it
 * once the trial is deleted.
 */
public class PersistedTrialLicenseManager extends TrialLicenseManager {

    private final IRepositoryItemService itemService;
    private final IContentService contentService;
    /**
     * Key ids whose trial was deleted; guarded by this object's lock, since both methods are
     * synchronized.
     */
    private final Set<String> deletedTrials = new HashSet<String>();

    public PersistedTrialLicenseManager(IRepositoryItemService itemService, IContentService contentService) {
        this.itemService = itemService;
        this.contentService = contentService;
    }

    @Override
    public synchronized void deleteLicense(AbstractTrialLicense trial) throws IOException {
        // Deleting the same key's trial a second time throws, as TrialLicenseManager requires for
        // a trial not kept.
        if (!deletedTrials.add(trial.getKeyId())) {
            throw new FileNotFoundException(trial.getKeyId());
        }
    }

    public synchronized boolean isDeleted(AbstractTrialLicense trial) {
        return deletedTrials.contains(trial.getKeyId());
    }
}
