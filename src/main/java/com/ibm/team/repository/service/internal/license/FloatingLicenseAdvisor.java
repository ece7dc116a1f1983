/*
 * Answers the floating-licence client's questions for one contributor. It asks the managed client
 * which licences the contributor has checked out, and asks the licence state how the rules of two
 * licences compare. Errors from the client are swallowed, so a failed lookup reads as no checkout
 * or no checkouts. Licence order comes from the comparator given, and without one every pair ties;
 * operations always tie.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Advises on a contributor's floating licences from what the contributor has checked out, the
 * rules of the licences, and the checkout order set for the requesting application.
 */
public class FloatingLicenseAdvisor implements IFloatingLicenseAdvisor {

    private final IContributor contributor;
    private final ManagedFloatingLicenseClient client;
    private final LicenseState licenseState;
    private final Comparator<String> licenseComparator;

    public FloatingLicenseAdvisor(IContributor contributor, ManagedFloatingLicenseClient client, LicenseState licenseState, Comparator<String> licenseComparator) {
        this.contributor = contributor;
        this.client = client;
        this.licenseState = licenseState;
        this.licenseComparator = licenseComparator;
    }

    public int compareOperation(String storedOperation, String operationId) {
        // Always 0, so no operation is ever preferred to a stored one.
        return 0;
    }

    public boolean hasCheckout(IClientAccessLicenseType type) {
        try {
            // A failure to read the checkout records is treated as not checked out rather than
            // passed on.
            return client.hasCheckout(contributor, type);
        } catch (TeamRepositoryException e) {
            return false;
        }
    }

    public int compare(String licenseId1, String licenseId2) {
        // A null comparator makes every pair equal, leaving the check-out order as the caller has
        // it.
        return licenseComparator == null ? 0 : licenseComparator.compare(licenseId1, licenseId2);
    }

    /**
     * @return the checked-out licences that grant no more than the licence
     */
    public Collection<String> findLicenseExchangeCandidates(String licenseId) {
        List<String> candidates = new ArrayList<String>();
        for (String checkedOut : checkouts()) {
            // Example: the contributor holds A and B; A is kept if comparing A against the asked
            // licence gives SUBSET or EQUAL, and B is dropped if it gives DIFFERENT.
            LicenseState.RulesComparison comparison = compareRules(checkedOut, licenseId);
            if (comparison == LicenseState.RulesComparison.SUBSET || comparison == LicenseState.RulesComparison.EQUAL) {
                candidates.add(checkedOut);
            }
        }
        return candidates;
    }

    /**
     * Checkouts are those of the contributor given to the constructor, not of the parameter.
     */
    public List<String> findCheckedOutSuperOrSubsetLicenses(IContributor contributor, String licenseId) {
        List<String> related = new ArrayList<String>();
        for (String checkedOut : checkouts()) {
            LicenseState.RulesComparison comparison = compareRules(checkedOut, licenseId);
            // Anything but DIFFERENT or null is kept, so unknown licences and the asked licence
            // itself are dropped.
            if (comparison != null && comparison != LicenseState.RulesComparison.DIFFERENT) {
                related.add(checkedOut);
            }
        }
        return related;
    }

    private LicenseState.RulesComparison compareRules(String licenseId1, String licenseId2) {
        IClientAccessLicenseType type1 = licenseState.getCALType(licenseId1);
        IClientAccessLicenseType type2 = licenseState.getCALType(licenseId2);
        // Null when either id has no CAL type in the state, or when both ids name the same
        // licence, so a licence is never paired with itself.
        if (type1 == null || type2 == null || licenseId1.equals(licenseId2)) {
            return null;
        }
        return licenseState.compareRules(type1, type2);
    }

    private Set<String> checkouts() {
        try {
            // On failure an empty set stands for no checkouts, so both search methods then return
            // empty lists.
            return client.getCheckouts(contributor);
        } catch (TeamRepositoryException e) {
            return Collections.emptySet();
        }
    }
}
