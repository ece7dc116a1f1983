package com.ibm.team.repository.service.internal.license.behavior;

import com.ibm.team.repository.service.internal.license.IContributorLicensePolicy;
import com.ibm.team.repository.service.internal.license.LicenseState;

/**
 * Which licences grant the operations of a requesting application: a licence grants an operation
 * of an application when it names the operation; the behaviour id, when given, names a licence id
 * prefix the application's licences share.
 */
public class CompatibleLicenseBehavior implements LicenseState.ICompatibleApplicationLicenseBehavior {

    private final String applicationId;
    private final String behaviorId;

    public CompatibleLicenseBehavior(String applicationId, String behaviorId) {
        this.applicationId = applicationId;
        this.behaviorId = behaviorId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isCompatible(IContributorLicensePolicy policy) {
        // A null behaviour id accepts every policy; otherwise a plain string prefix is used, so
        // "abc" matches "abc.x" and also "abcd".
        return behaviorId == null || policy.getId().startsWith(behaviorId);
    }
}
