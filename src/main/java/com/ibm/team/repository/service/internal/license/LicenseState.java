package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorLicenseTypeDTO;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.ServerLicenseTypeDTO;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.license.jts.IInternalLicenseService;
import com.ibm.team.repository.service.internal.license.nls.Messages;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The licences of the server at one time: the server licence, and the client access licence (CAL)
 * types made of the keys contributed, each granting the operations its keys name. A state is
 * changed only as a copy ({@link #clone()}), which has an id of its own.
 */
public class LicenseState implements Cloneable {

    /**
     * How the operations of two licences compare.
     */
    public enum RulesComparison {
        /**
         * Read from the first policy's side: SUBSET means all of its operations are in the second.
         */
        SUBSET, SUPERSET, EQUAL, DIFFERENT
    }

    /**
     * Which licences grant the operations of the application a request comes from.
     */
    public interface ICompatibleApplicationLicenseBehavior {

        String getApplicationId();

        boolean isCompatible(IContributorLicensePolicy policy);
    }

    /**
     * Every state and every copy gets a new id, so an id names one version of the licences.
     */
    private UUID id = UUID.generate();
    private final ServerLicensePolicy serverPolicy;
    /**
     * Ordered by insertion, so listings and the ids from assertLicense follow the order the keys
     * were added in.
     */
    private Map<String, MergedContributorLicenseType> calTypes = new LinkedHashMap<String, MergedContributorLicenseType>();
    /**
     * By contributor id, the state of each contributor's keys when this state was built (see
     * ILicenseKeyContributor.getState).
     */
    private Map<String, String> contributorStates = new HashMap<String, String>();
    /**
     * Ids of CAL types with more licences assigned than they have. Such types grant nothing in
     * assertLicense and are shown disabled.
     */
    private Set<String> tooManyAssigned = new HashSet<String>();
    /**
     * Ids of keys, not of types, whose trial has been activated.
     */
    private Set<String> activatedTrials = new HashSet<String>();

    public LicenseState(ServerLicensePolicy serverPolicy) {
        this.serverPolicy = serverPolicy;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public LicenseState clone() {
        try {
            // super.clone copies field values only. The maps and sets below are copied so that
            // changing the copy leaves this state as it was. The server policy and the merged
            // types are shared.
            LicenseState copy = (LicenseState) super.clone();
            // A fresh id tells the copy apart from the state it came from.
            copy.id = UUID.generate();
            copy.calTypes = new LinkedHashMap<String, MergedContributorLicenseType>(calTypes);
            copy.contributorStates = new HashMap<String, String>(contributorStates);
            copy.tooManyAssigned = new HashSet<String>(tooManyAssigned);
            copy.activatedTrials = new HashSet<String>(activatedTrials);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return a copy to try changes on that are not kept
     */
    public LicenseState createInMemoryCopy() throws java.io.IOException {
        // A plain clone. Nothing in it does I/O, even though the signature allows an IOException.
        return clone();
    }

    public String getKeyContributorState(LicenseKeyContributorWithId contributor) {
        return contributorStates.get(contributor.getId());
    }

    public void setContributorStates(Map<String, String> states) {
        // Copied, so later changes to the caller's map don't reach this state.
        contributorStates = new HashMap<String, String>(states);
    }

    public ServerLicensePolicy getServerPolicy() {
        return serverPolicy;
    }

    public Date getExpirationDate() {
        return serverPolicy.getExpirationDate();
    }

    public int getMaxServerContributors() {
        return serverPolicy.getMaxContributors();
    }

    /**
     * @return whether the server licence allows the operation
     */
    public boolean isOperationAllowed(String operationId) {
        // Only the server licence's operations count here. CAL types are checked per contributor
        // in assertLicense.
        return serverPolicy.getOperations().contains(operationId);
    }

    /**
     * Adds a key to the CAL type it is assigned as.
     */
    public void addLicense(ContributorLicenseKey key) {
        String typeId = key.getAssignmentId();
        // Keys with the same assignment id merge into one type. For the first key of a type,
        // calTypes.get gives null.
        calTypes.put(typeId, MergedContributorLicenseType.addKeyToType(key, calTypes.get(typeId)));
    }

    /**
     * Removes the floating keys fetched from a floating licence server.
     *
     * @return the keys removed
     */
    public Set<IContributorLicenseKey> removeRemoteFloatingLicenses() {
        Set<IContributorLicenseKey> removed = new LinkedHashSet<IContributorLicenseKey>();
        Map<String, MergedContributorLicenseType> kept = new LinkedHashMap<String, MergedContributorLicenseType>();
        for (Map.Entry<String, MergedContributorLicenseType> entry : calTypes.entrySet()) {
            MergedContributorLicenseType type = null;
            for (IContributorLicenseKey key : entry.getValue().getKeys()) {
                // Only keys fetched from a floating licence server go: floating and not installed
                // here.
                if (key.isFloating() && !key.isLocal()) {
                    removed.add(key);
                } else {
                    // Types are rebuilt from the keys kept, starting from null.
                    type = MergedContributorLicenseType.addKeyToType(key, type);
                }
            }
            // A type left with no key is dropped, and the kept types stay in their order.
            if (type != null) {
                kept.put(entry.getKey(), type);
            }
        }
        calTypes = kept;
        return removed;
    }

    public boolean hasLocalFloatingLicenses() {
        for (IClientAccessLicenseType type : calTypes.values()) {
            if (type.isFloating() && type.isLocal()) {
                return true;
            }
        }
        return false;
    }

    public Map<String, IClientAccessLicenseType> getCALTypes() {
        // A read-only view of the map as it is now. It doesn't follow
        // removeRemoteFloatingLicenses, which puts a new map in its place.
        return Collections.<String, IClientAccessLicenseType> unmodifiableMap(calTypes);
    }

    /**
     * @return the CAL types that are assigned to contributors: all but the default ones
     */
    public Map<String, IClientAccessLicenseType> getAssignableCALTypes() {
        // A new map on each call, without the default types, which everyone holds without
        // assignment.
        Map<String, IClientAccessLicenseType> assignable = new LinkedHashMap<String, IClientAccessLicenseType>();
        for (Map.Entry<String, MergedContributorLicenseType> entry : calTypes.entrySet()) {
            if (!entry.getValue().isDefault()) {
                assignable.put(entry.getKey(), entry.getValue());
            }
        }
        return assignable;
    }

    public IClientAccessLicenseType getCALType(String licenseId) {
        return calTypes.get(licenseId);
    }

    /**
     * @return the key of the id among the keys of all CAL types, or null
     */
    public IContributorLicenseKey getCALKey(String keyId) {
        // The first match in type order. A null keyId matches nothing.
        for (IClientAccessLicenseType type : calTypes.values()) {
            for (IContributorLicenseKey key : type.getKeys()) {
                if (key.getId().equals(keyId)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Records which CAL types have more licences assigned than available.
     *
     * @return whether that changed the state
     */
    public boolean updateTooManyAssigned(Map<String, Boolean> tooManyById) {
        Set<String> updated = new HashSet<String>();
        for (Map.Entry<String, Boolean> entry : tooManyById.entrySet()) {
            // Only TRUE entries count. FALSE and null ones clear the type.
            if (Boolean.TRUE.equals(entry.getValue())) {
                updated.add(entry.getKey());
            }
        }
        // Compared as sets, so the map's order doesn't matter. False means nothing changed.
        if (updated.equals(tooManyAssigned)) {
            return false;
        }
        tooManyAssigned = updated;
        return true;
    }

    /**
     * The same reason text is used for every over-assigned type in the DTOs.
     */
    public static String getTooManyAssignmentsReason(IClientAccessLicenseType type) {
        return NLS.bind(Messages.getClientString("LicenseState.TooManyAssigned"), type.getName()); //$NON-NLS-1$
    }

    /**
     * @return the most licences of the policy that may be assigned, -1 for no limit
     */
    public int getMaxLicenseCount(IContributorLicensePolicy policy) {
        // A CAL type's limit is summed over its keys. Any other policy must be a key, and it is
        // then its own only key.
        Collection<IContributorLicenseKey> keys = policy instanceof IClientAccessLicenseType ? ((IClientAccessLicenseType) policy).getKeys()
                : Collections.singleton((IContributorLicenseKey) policy);
        int max = 0;
        for (IContributorLicenseKey key : keys) {
            // A key of another class has no known limit, so it makes the whole policy unlimited.
            String maxUsers = key instanceof ContributorLicenseKey ? ((ContributorLicenseKey) key).getMaxUsers() : null;
            if (maxUsers == null) {
                // One key without a limit makes the type unlimited, even when its other keys have
                // one.
                return -1;
            }
            // Example: keys of " 10" and "25" give 35. Text that is not a number throws
            // NumberFormatException.
            max += Integer.parseInt(maxUsers.trim());
        }
        return max;
    }

    /**
     * @return the count of free licences a key gives: none when it names none, the maximum (or no
     *         limit, -1) for "unlimited"
     */
    public static int getCALCount(String freeUsers, int max) {
        // Null or blank means no free licences.
        if (freeUsers == null || freeUsers.trim().length() == 0) {
            return 0;
        }
        if ("unlimited".equalsIgnoreCase(freeUsers.trim())) { //$NON-NLS-1$
            // Example: "Unlimited" with a max of 50 gives 50; with -1 it gives -1, no limit.
            return max;
        }
        // Any other text must be an integer, or NumberFormatException is thrown.
        return Integer.parseInt(freeUsers.trim());
    }

    /**
     * @return whether the policy is a trial that has not been activated
     */
    public boolean isEvaluation(IContributorLicensePolicy policy) {
        // The same rule as getMaxLicenseCount: any policy that is not a CAL type must be a key.
        Collection<IContributorLicenseKey> keys = policy instanceof IClientAccessLicenseType ? ((IClientAccessLicenseType) policy).getKeys()
                : Collections.singleton((IContributorLicenseKey) policy);
        for (IContributorLicenseKey key : keys) {
            // One unactivated trial key makes the whole type an evaluation, even when its other
            // keys are not trials.
            if (key.getLicense() != null && !activatedTrials.contains(key.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the trial of a key.
     *
     * @throws IllegalArgumentException if no installed key has the id, or the key is no trial
     */
    public void activateTrial(String keyId) {
        IContributorLicenseKey key = getCALKey(keyId);
        // Only keys of CAL types in this state can be activated.
        if (key == null || key.getLicense() == null) {
            throw new IllegalArgumentException(NLS.bind("The keyId \"{0}\" does not match any installed trial key.", keyId)); //$NON-NLS-1$
        }
        // Recorded on this state alone; a copy made before doesn't see it.
        activatedTrials.add(keyId);
    }

    public ServerLicenseTypeDTO getServerLicenseDTO() {
        ServerLicenseTypeDTO dto = RepositoryFactory.eINSTANCE.createServerLicenseTypeDTO();
        dto.setId(serverPolicy.getId());
        dto.setName(serverPolicy.getName());
        dto.setMaxContributors(serverPolicy.getMaxContributors());
        dto.setExpirationTime(serverPolicy.getExpirationDate());
        return dto;
    }

    /**
     * @return by id, the floating or the other CAL types, with their keys
     */
    public Map<String, ContributorLicenseTypeDTO> getContributorTypeDTOs(boolean floating, boolean includeDefaults) {
        Map<String, ContributorLicenseTypeDTO> dtos = new LinkedHashMap<String, ContributorLicenseTypeDTO>();
        for (MergedContributorLicenseType type : calTypes.values()) {
            // One call lists one kind, floating or not. Default types are listed only when asked
            // for.
            if (type.isFloating() != floating || (type.isDefault() && !includeDefaults)) {
                continue;
            }
            // The type's own DTO comes first, then one per key, each with its own limit and free
            // count.
            ContributorLicenseTypeDTO dto = createDTO(type);
            for (IContributorLicenseKey key : type.getKeys()) {
                dto.getKeys().add(createDTO(key));
            }
            // An over-assigned type is still listed, with the reason it is disabled.
            if (tooManyAssigned.contains(type.getId())) {
                dto.setDisabledReason(getTooManyAssignmentsReason(type));
            }
            dtos.put(type.getId(), dto);
        }
        return dtos;
    }

    private ContributorLicenseTypeDTO createDTO(IContributorLicensePolicy policy) {
        ContributorLicenseTypeDTO dto = RepositoryFactory.eINSTANCE.createContributorLicenseTypeDTO();
        dto.setId(policy.getId());
        dto.setName(policy.getName());
        dto.setProductName(policy.getProductName());
        dto.setFloating(policy.isFloating());
        dto.setDefault(policy.isDefault());
        dto.setCountedInServerLimit(policy.isCountedInServerLimit());
        dto.setMaxContributors(getMaxLicenseCount(policy));
        // Example: a limit of 20 with free users "unlimited" gives 20 free. An unlimited key gives
        // -1.
        dto.setFree(getCALCount(policy.getFreeUsers(), getMaxLicenseCount(policy)));
        return dto;
    }

    /**
     * Checks an operation against the licences a contributor holds: the assigned ones and the
     * default ones, usable and compatible with the requesting application.
     *
     * @return the ids of the held licences that grant the operation
     * @throws LicenseNotGrantedException naming the operation when none does; it tells whether
     *             another licence, not assigned, would have
     */
    public Set<String> assertLicense(String operationId, Set<String> grantedLicenses, ICompatibleApplicationLicenseBehavior behavior,
            IInternalLicenseService.UserIdProvider userIdProvider) throws LicenseNotGrantedException {
        Set<String> valid = new LinkedHashSet<String>();
        boolean grantedByUnassigned = false;
        for (MergedContributorLicenseType type : calTypes.values()) {
            // A type counts only when it grants the operation, is not over-assigned, has no
            // unactivated trial and suits the requesting application. A null behavior suits every
            // application.
            if (!type.getOperations().contains(operationId) || tooManyAssigned.contains(type.getId()) || isEvaluation(type)
                    || (behavior != null && !behavior.isCompatible(type))) {
                continue;
            }
            // Default types need no assignment.
            if (type.isDefault() || grantedLicenses.contains(type.getId())) {
                valid.add(type.getId());
            } else {
                // A usable type the contributor doesn't hold; the exception then says that
                // assigning it would have granted the operation.
                grantedByUnassigned = true;
            }
        }
        if (valid.isEmpty()) {
            // TRUE when some unassigned type would have granted the operation, FALSE when none
            // would.
            throw new LicenseNotGrantedException(NLS.bind(Messages.getClientString("LicenseState.OperationNotGranted"), operationId), //$NON-NLS-1$
                    grantedByUnassigned ? LicenseNotGrantedException.TriBoolean.TRUE : LicenseNotGrantedException.TriBoolean.FALSE);
        }
        // Every held type that grants the operation, in calTypes order.
        return valid;
    }

    /**
     * @return an order of policies to try assigning: first those granting the fewest operations
     *         beyond what the contributor holds
     */
    public Comparator<IContributorLicensePolicy> getBestAssignmentComparator(Set<String> grantedLicenses) {
        return new Comparator<IContributorLicensePolicy>() {
            public int compare(IContributorLicensePolicy p1, IContributorLicensePolicy p2) {
                // Fewest operations first: a policy of 3 before one of 5. Both counts are not
                // negative, so the difference can't overflow.
                return p1.getOperations().size() - p2.getOperations().size();
            }
        };
    }

    /**
     * @return the held licences whose operations the policy grants all of, so the policy replaces them
     */
    public Set<String> findSubsetPolicies(Set<String> grantedLicenses, IContributorLicensePolicy policy) {
        Set<String> subsets = new HashSet<String>();
        for (String granted : grantedLicenses) {
            IClientAccessLicenseType type = getCALType(granted);
            // The policy itself, unknown ids and licences of the other kind are never counted. A
            // licence with the same operations counts as a subset.
            if (type != null && !granted.equals(policy.getId()) && type.isFloating() == policy.isFloating()
                    && policy.getOperations().containsAll(type.getOperations())) {
                subsets.add(granted);
            }
        }
        return subsets;
    }

    /**
     * @return how the operations of the first policy compare with those of the second
     */
    public RulesComparison compareRules(IContributorLicensePolicy policy1, IContributorLicensePolicy policy2) {
        Collection<String> operations1 = policy1.getOperations();
        Collection<String> operations2 = policy2.getOperations();
        // Example: {a} against {a,b} is SUBSET, {a,b} against {a} is SUPERSET, {a} against {b} is
        // DIFFERENT. {} against {a} is SUBSET, and two empty sets are EQUAL.
        boolean in2 = operations2.containsAll(operations1);
        boolean in1 = operations1.containsAll(operations2);
        if (in1 && in2) {
            return RulesComparison.EQUAL;
        }
        if (in2) {
            return RulesComparison.SUBSET;
        }
        if (in1) {
            return RulesComparison.SUPERSET;
        }
        return RulesComparison.DIFFERENT;
    }

    /**
     * @return the CAL types added and removed relative to the other state, one a line
     */
    public String describeDifferences(LicenseState other) {
        StringBuilder differences = new StringBuilder();
        // Only type ids are compared. A type in both states whose keys differ is not reported.
        for (String typeId : calTypes.keySet()) {
            if (!other.calTypes.containsKey(typeId)) {
                differences.append("added ").append(typeId).append('\n'); //$NON-NLS-1$
            }
        }
        for (String typeId : other.calTypes.keySet()) {
            if (!calTypes.containsKey(typeId)) {
                differences.append("removed ").append(typeId).append('\n'); //$NON-NLS-1$
            }
        }
        if (!tooManyAssigned.equals(other.tooManyAssigned)) {
            // Lists this state's over-assigned ids, not the other state's.
            differences.append("over-assigned ").append(tooManyAssigned).append('\n'); //$NON-NLS-1$
        }
        return differences.toString();
    }
}
