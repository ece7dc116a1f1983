/*
 * Synchronizes server contributor records with an LDAP directory each night: it finds the users
 * belonging to the configured LDAP groups, then creates, updates or reports on the matching
 * contributors. synchronizeUsers checks the registry type, admin permission, license, server mode
 * and cancel flag, opens a dedicated directory context and hands it to syncUsers. syncUsers picks
 * one of three strategies: a paged search of users by a role attribute, ranged retrieval of group
 * member values, or one search that returns every configured group with its members. All three end
 * in syncUser, which compares name and email address and saves a contributor working copy only
 * when something differs. Changes and problems are recorded as change events through
 * createChangeEvent, progress is pushed through the inherited sync-progress methods, and a shared
 * cancel flag is polled between groups and users so abortUserSynchronization can stop a running
 * sync.
 */
package com.ibm.team.repository.service.jts.internal.userregistry.ldap;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.internal.userregistry.provider.AbstractNightlySyncService;
import com.ibm.team.repository.service.internal.userregistry.provider.UserRegistryProgressTracker;
import com.ibm.team.repository.service.userregistry.provider.DuplicateUserException;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistry;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistryProviderService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.eclipse.core.runtime.IStatus;

public class LDAPNightlySyncService extends AbstractNightlySyncService implements ILDAPNightlySyncService {

    /**
     * Logger used both for debug tracing of LDAP queries and for message-key based info and error
     * output.
     */
    private final JazzLog                            log         = JazzLog.getLog(LDAPNightlySyncService.class);
    /**
     * Resolves the NLS_ keys below into server-side or client-side message strings, with the given
     * arguments substituted.
     */
    private final Messages                           messages    = Messages.getMessages(LDAPNightlySyncService.class);

    /**
     * Keys of configuration properties read from the LDAP user registry; each is passed to its
     * get*ConfigProperty methods.
     */
    private static final String                      TSP_baseUserDN = "ldap.baseUserDN"; //$NON-NLS-1$
    private static final String                      TSP_baseGroupDN = "ldap.baseGroupDN"; //$NON-NLS-1$
    private static final String                      TSP_registryLocation = "ldap.registryLocation"; //$NON-NLS-1$
    private static final String                      TSP_registryUserName = "ldap.registryUserName"; //$NON-NLS-1$
    private static final String                      TSP_registryPassword = "ldap.registryPassword"; //$NON-NLS-1$
    private static final String                      TSP_useRangeRetrieval = "ldap.useRangeRetrieval"; //$NON-NLS-1$
    private static final String                      TSP_rangeRetrievalSize = "ldap.rangeRetrievalSize";   //$NON-NLS-1$
    private static final String                      TSP_supportsMatchingRuleInChain = "ldap.supportsMatchingRuleInChain"; //$NON-NLS-1$
    private static final String                      TSP_userSearchObjectClassFilter  = "ldap.userSearchObjectClassFilter"; //$NON-NLS-1$
    private static final String                      TSP_groupSearchObjectClassFilter  = "ldap.groupSearchObjectClassFilter"; //$NON-NLS-1$

    // Error messages
    private static final String                      NLS_accessDenied = "LDAPNightlySyncService.accessDenied"; //$NON-NLS-1$
    /**
     * Keys of localized messages used as change event titles and descriptions and in log output.
     */
    private static final String                      NLS_errorFetchingContributor = "LDAPNightlySyncService.errorFetchingContributor"; //$NON-NLS-1$
    private static final String                      NLS_errorSavingContributor = "LDAPNightlySyncService.errorSavingContributor"; //$NON-NLS-1$
    private static final String                      NLS_errorCreatingChangeEvents = "LDAPNightlySyncService.errorCreatingChangeEvents"; //$NON-NLS-1$
    private static final String                      NLS_errorFetchingDefaultLicenseId = "LDAPNightlySyncService.errorFetchingDefaultLicenseId"; //$NON-NLS-1$
    private static final String                      NLS_errorRetrievingMembers = "LDAPNightlySyncService.errorRetrievingMembers"; //$NON-NLS-1$
    private static final String                      NLS_errorAssigningLicense = "LDAPNightlySyncService.errorAssigningLicense"; //$NON-NLS-1$
    private static final String                      NLS_duration = "LDAPNightlySyncService.duration"; //$NON-NLS-1$
    private static final String                      NLS_duplicateUserRecordFound = "LDAPNightlySyncService.duplicateUserRecordFound"; //$NON-NLS-1$

    // Descriptions for created ChangeEvents
    private static final String                      NLS_emailChangeDescription = "LDAPNightlySyncService.emailChangeDescription"; //$NON-NLS-1$
    private static final String                      NLS_nameChangeDescription = "LDAPNightlySyncService.nameChangeDescription"; //$NON-NLS-1$
    private static final String                      NLS_contributorUpdatedDesc = "LDAPNightlySyncService.contributorUpdatedDesc"; //$NON-NLS-1$
    private static final String                      NLS_contributorUpdatedTitle = "LDAPNightlySyncService.contributorUpdatedTitle"; //$NON-NLS-1$
    private static final String                      NLS_invalidUser_desc = "LDAPNightlySyncService.invalidUser.desc"; //$NON-NLS-1$
    private static final String                      NLS_invalidUser_title = "LDAPNightlySyncService.invalidUser.title"; //$NON-NLS-1$
    private static final String                      NLS_userDoesNotExist_desc = "LDAPNightlySyncService.userDoesNotExist.desc"; //$NON-NLS-1$
    private static final String                      NLS_userDoesNotExist_title = "LDAPNightlySyncService.userDoesNotExist.title"; //$NON-NLS-1$
    private static final String                      NLS_userSyncTaskCancelled = "LDAPNightlySyncService.userSyncTaskCancelled"; //$NON-NLS-1$
    private static final String                      NLS_usingRangeRetrieval = "LDAPNightlySyncService.usingRangeRetrieval";   //$NON-NLS-1$
    private static final String                      NLS_notUsingRangeRetrievalDisabled = "LDAPNightlySyncService.notUsingRangeRetrievalDisabled";   //$NON-NLS-1$
    private static final String                      NLS_notUsingRangeRetrievalNotDetected = "LDAPNightlySyncService.notUsingRangeRetrievalNotDetected";   //$NON-NLS-1$

    // Duplicate LDAP Selection Strings
    private static final String                      NLS_ambiguousEmail_title = "LDAPNightlySyncService.ambiguousEmail.title"; //$NON-NLS-1$
    private static final String                      NLS_ambiguousEmail_desc = "LDAPNightlySyncService.ambiguousEmail.desc"; //$NON-NLS-1$
    private static final String                      NLS_ambiguousName_title = "LDAPNightlySyncService.ambiguousName.title"; //$NON-NLS-1$
    private static final String                      NLS_ambiguousName_desc = "LDAPNightlySyncService.ambiguousName.desc"; //$NON-NLS-1$
    private static final String                      NLS_newUserCreatedTitle = "LDAPNightlySyncService.newUserCreatedTitle"; //$NON-NLS-1$
    private static final String                      NLS_newUserCreatedDescription = "LDAPNightlySyncService.newUserCreatedDescription"; //$NON-NLS-1$

    //LDAP Exception messages
    private static final String                      NLS_duplicateUsersExist = "LDAPUserRegistry.duplicateUsersExist"; //$NON-NLS-1$
    private static final String                      NLS_errorFetchingUserInformation = "LDAPUserRegistry.errorFetchingUserInformation"; //$NON-NLS-1$
    private static final String                      NLS_errorFetchingUserInformation2 = "LDAPUserRegistry.errorFetchingUserInformation2"; //$NON-NLS-1$
    private static final String                      NLS_errorInitializingDirectoryContext = "LDAPUserRegistry.errorInitializingDirectoryContext"; //$NON-NLS-1$

    /**
     * Outcomes returned by syncName and syncEmailAddress: EQUAL means nothing to change, UPDATED
     * means the working copy was changed, AMBIGUOUS means the directory offers several values and
     * none matches.
     */
    private static final int EQUAL = 0;
    private static final int UPDATED = 1;
    private static final int AMBIGUOUS = 2;

    /**
     * Cancel flag shared between the thread running the sync and the thread calling
     * abortUserSynchronization; it is atomic so a set from one thread is seen by the polling
     * thread.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    /**
     * Only delegates to the superclass activation.
     */
    protected void activate() {
        super.activate();
    }

    /**
     * Raises the cancel flag; the running sync notices it the next time isCancelled is polled, at
     * the start of a group, user or query. Nothing in this class clears the flag again, so later
     * calls to synchronizeUsers also return early once it is raised.
     */
    public void abortUserSynchronization() throws TeamRepositoryException {
        // If isCancelled currently is false, then change it to true
        isCancelled.compareAndSet(false, true);
    }

    /**
     * Reads the cancel flag and writes an info message each time it is found raised, so a
     * cancelled sync may log that message several times as nested loops unwind.
     */
    private boolean isCancelled() {
        final boolean cancelled = isCancelled.get();
        if(cancelled) {
            log.infoMsg(NLS_userSyncTaskCancelled);
        }
        return cancelled;
    }

    /**
     * Entry point of the sync. The checks run in order and each returns silently, except
     * assertJazzAdmins, which throws. Only the thread that wins startSyncProgress reaches the try
     * block, so the finally block (closing the context, stopping progress, signalling completion)
     * runs for that thread alone; the early returns before it never touch the progress state.
     */
    @Override
    public void synchronizeUsers() throws TeamRepositoryException {
        // Sanity checking: make sure we're configured correctly
        if (!isUsingLDAPUserRegistry()) {
            return;
        }

        // Throws PermissionDeniedException when the caller lacks JazzAdmins permission; because it
        // comes after the registry type check, a non-LDAP setup returns before any permission is
        // checked.
        assertJazzAdmins();

        if (!hasLicenseToRunLDAPSyncTask()) {
            log.debug("No license found to run LDAP sync task."); //$NON-NLS-1$
            return;
        }

        // Jazz Team Server only
        if (!getServerModeService().isThisJazzTeamServer()) {
            // Sync runs only on the server that reports itself as the Jazz Team Server; other
            // server modes return here.
            return;
        }
        // Checked before startSyncProgress so a cancelled sync leaves the progress state
        // untouched.
        if(isCancelled()) {
            return;
        }

        // Start time in milliseconds; the finally block logs the elapsed time under the duration
        // message.
        long start = System.currentTimeMillis();

        // Declared outside the try so the finally block can close it; it stays null if an
        // exception or early return happens before getDirContext.
        LdapContext ctx = null;

        // Add a couple of precautionary measures to prevent multiple sync's from occurring.
        boolean noOtherSyncInProgress = startSyncProgress();
        // startSyncProgress returns false when another sync already holds the progress state; that
        // thread then only waits.
        log.debug("*** Starting LDAP nightly sync process***, noOtherSyncInProgress={0}", new Object[]{noOtherSyncInProgress}); //$NON-NLS-1$
        if (!noOtherSyncInProgress) {
            // Dummy thread to wait for sync to complete
            log.debug("A thread requested a LDAP sync when one was already in progress.  This thread will wait for the sync to finish."); //$NON-NLS-1$
            // Waits in steps of up to a minute until the running sync's progress reads -1, then
            // returns without syncing, so a second caller blocks rather than starting a parallel
            // run.
            do {
                waitUpToOneMinuteForConcurrentSyncToComplete();
            } while (getSynchronizationProgress() != -1);
            log.debug("A thread that was waiting for the sync to finish was released"); //$NON-NLS-1$
            return;
        }

        // Everything inside this try runs only for the thread that started the progress state, so
        // the finally block is paired with that start.
        try {
            // A registry of another type ends the sync here; the finally block still stops
            // progress and signals completion.
            IUserRegistry userRegistry = getUserRegistry();
            if (!(userRegistry instanceof LDAPUserRegistry)) {
                log.debug("User sync skipped because this is not an LDAP user registry."); //$NON-NLS-1$
                return;
            }

            // The registry supplies configuration values, search filters, user attribute lists and
            // the creation of external users from search results for the rest of the sync.
            LDAPUserRegistry reg = (LDAPUserRegistry)userRegistry;

            // Retrieve connection before sync process begins
            reg.getDirContext();

            // Resets the registry's cached directory context twice; a TeamRepositoryException from
            // either reset is ignored, so a failed reset does not stop the sync.
            for (int i = 0; i <= 1; i++) {
                try {
                    reg.resetDirContext();
                } catch (TeamRepositoryException e) {
                    // ok
                }
            }

            // The context used for the whole sync is a separate instance obtained from the
            // registry's context; it is closed in the finally block.
            ctx = getDirContext(reg);

            syncUsers(reg, ctx);
        } finally {
            // Tolerates a null context, so an exception thrown before getDirContext still reaches
            // stopSyncProgress and signalSyncComplete.
            closeContext(ctx);
            log.infoMsg(NLS_duration, System.currentTimeMillis() - start);
            stopSyncProgress();
            signalSyncComplete();
        }
    }

    /**
     * The permission name is checked literally; the denial message is a client string so it reads
     * in the caller's locale.
     */
    private void assertJazzAdmins() throws PermissionDeniedException {
        getPermissionService().assertPermissionWithMessage("JazzAdmins", messages.getClientString(NLS_accessDenied)); //$NON-NLS-1$
    }

    /**
     * Compares the configured external registry type with "ldap" ignoring case, so "LDAP" and
     * "Ldap" also count.
     */
    private boolean isUsingLDAPUserRegistry() {
        return getExternalUserRegistryService().getExternalRegistryType().equalsIgnoreCase("ldap"); //$NON-NLS-1$
    }

    /**
     * A LicenseNotGrantedException is turned into false so a missing license makes
     * synchronizeUsers return quietly instead of failing.
     */
    private boolean hasLicenseToRunLDAPSyncTask() {
        try {
            getLicenseService().assertLicense("com.ibm.team.repository.support.ldap"); //$NON-NLS-1$
            return true;
        } catch (LicenseNotGrantedException e) {
            return false;
        }
    }

    /**
     * Reuses the registry's cached context when it has one and otherwise opens a new one with
     * createDirContext. In both cases the result is a new context instance made with newInstance
     * and no request controls, which the caller owns and closes.
     */
    private LdapContext getDirContext(LDAPUserRegistry reg) throws TeamRepositoryException {
        LdapContext ctx = reg.getDirContext();
        if (ctx == null) {
            ctx = createDirContext(reg);
        }
        try {
            // A NamingException here is reported with the same initialization message as a failed
            // connection.
            return (LdapContext)ctx.newInstance(null);
        } catch (NamingException e) {
            throw new TeamRepositoryException(messages.getServerString(NLS_errorInitializingDirectoryContext), e);
        }
    }

    /**
     * Opens a fresh LDAP context from the registry location, user name and password properties;
     * all three failure kinds are logged and turned into the same TeamRepositoryException. It is
     * also the reconnect step used by every retry path in this class.
     */
    private LdapContext createDirContext(LDAPUserRegistry reg) throws TeamRepositoryException {
        try {

            String registryLocation = (String)reg.getStringConfigProperty(TSP_registryLocation);
            String userName = (String)reg.getStringConfigProperty(TSP_registryUserName);
            String password = (String)reg.getStringConfigProperty(TSP_registryPassword);

            log.debug("createDirContext: registryLocation={0}", new Object[]{registryLocation}); //$NON-NLS-1$

            // Only the location is written to the debug log; the user name and password are passed
            // straight to the registry.
            LdapContext ctx = reg.getLDAPDirContext(registryLocation, userName, password);
            return ctx;
        } catch (CommunicationException e) {
            log.error(e);
            throw new TeamRepositoryException(messages.getServerString(NLS_errorInitializingDirectoryContext), e);
        } catch (ServiceUnavailableException e) {
            log.error(e);
            throw new TeamRepositoryException(messages.getServerString(NLS_errorInitializingDirectoryContext), e);
        } catch (NamingException e) {
            log.error(e);
            throw new TeamRepositoryException(messages.getServerString(NLS_errorInitializingDirectoryContext), e);
        }
    }

    /**
     * Close failures are swallowed because this runs in a finally block that must still go on to
     * stop progress.
     */
    private void closeContext(LdapContext ctx) {
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException e) {
            // ignore
        }
    }

    /**
     * Runs the role-based sync at most twice: each CommunicationException lowers retryCount from 2
     * and opens a new context, and the second failure logs a group-retrieval error and ends the
     * loop. A createDirContext failure during reconnect propagates as TeamRepositoryException.
     */
    private void syncUsingUserRoleWithRetry(LDAPUserRegistry reg, LdapContext ctx) throws TeamRepositoryException {
          // 2 means one first attempt plus one retry; retryCount is set to 0 after success to
          // leave the loop.
          int retryCount = 2;
          // Sync LDAP users
          do {
                  try {
                          syncUsingUserRole(reg, ctx);
                          retryCount = 0;
                  } catch (CommunicationException e) {
                          retryCount--;
                          // The new context replaces the local reference only; the context held by
                          // synchronizeUsers is the one closed in its finally block.
                          ctx = createDirContext(reg);
                          if(retryCount == 0) {
                                  logErrorRetrievingMembersOfGroup(e);
                          }
                  }
          } while(retryCount > 0);
  }

    /**
     * Selects the sync strategy from the server's advertised capability and the registry settings.
     * For example, capability found and supportsMatchingRuleInChain true gives the role-based
     * sync; useRangeRetrieval "true", or "detect" with the capability found, gives ranged
     * retrieval; "detect" without it, or any other value, gives the single-fetch sync with a
     * matching info message.
     */
    private void syncUsers(LDAPUserRegistry reg, LdapContext ctx) throws TeamRepositoryException {
        if(isCancelled()) {
            return;
        }

        /*
         * Microsoft has a propriety LDAP control which can reduce the number of search queries.
         * This information can be leveraged to get an optimized search for the LDAP Sync Task.
         * The config setting is used to determine if range retrieval features can be used.
         */
        boolean isMSRangeProperty = supportRangeProperty(ctx);
        // Only consulted together with the detected capability; with the capability absent, this
        // setting alone does not select the role-based path.
        boolean supportsMatchingRuleInChain = reg.getBooleanConfigProperty(TSP_supportsMatchingRuleInChain);

        // Sync by user role is used with a Microsoft server when 'Supports Matching Rule in Chain' is true
        log.debug("syncUsers: isMSRangeProperty={0}, supportsMatchingRuleInChain={1}", new Object[]{isMSRangeProperty, supportsMatchingRuleInChain}); //$NON-NLS-1$
        // The role-based path returns here, so the useRangeRetrieval setting is never read for it.
        if (isMSRangeProperty && supportsMatchingRuleInChain) {
            syncUsingUserRoleWithRetry(reg, ctx);
            log.debug("syncUsingUserRoleWithRetry complete"); //$NON-NLS-1$
            return;
        }

        // Range Retrieval can be used if 'Use Range Retrieval' is true or if it's detected MSRange is used.  Otherwise disable.
        String urr = (String)reg.getStringConfigProperty(TSP_useRangeRetrieval);
        // Both comparisons ignore case, so "TRUE" and "Detect" are accepted; any other value,
        // including "false", disables ranged retrieval.
        boolean useRangeRetrieval = urr.equalsIgnoreCase("true") || ( urr.equalsIgnoreCase("detect") && isMSRangeProperty); //$NON-NLS-1$ //$NON-NLS-2$
        log.debug("syncUsers: useRangeRetrieval={0}, {1}", new Object[]{urr, useRangeRetrieval}); //$NON-NLS-1$
        if (useRangeRetrieval) {
            log.infoMsg(NLS_usingRangeRetrieval);
            syncUsingRangeRetrieval(reg, ctx);
            log.debug("syncUsingRangeRetrieval complete"); //$NON-NLS-1$
        } else {
            // Distinguishes the two reasons for not using ranged retrieval only in the info
            // message; both cases run the same single-fetch sync.
            if (urr.equalsIgnoreCase("detect")) { //$NON-NLS-1$
                log.infoMsg(NLS_notUsingRangeRetrievalNotDetected);
            } else {
                log.infoMsg(NLS_notUsingRangeRetrievalDisabled);
            }
            syncUsingSingleFetch(reg, ctx);
            log.debug("syncUsingSingleFetch complete"); //$NON-NLS-1$
        }
    }

    /**
     * Check that the specified value for supported capability is present in this repository.
     * @param ctx Context to directory service
     * @return True if the specified extension exists in the repository
     */
    private boolean supportRangeProperty(DirContext ctx)
    {
        // Range retrieval is approved with the following attributes
        final String RANGE_PROPERTY = "1.2.840.113556.1.4.802";

        // Reads the root entry by asking for the attributes of the empty name, then looks for the
        // RANGE_PROPERTY value in four capability attributes in turn, returning true on the first
        // hit. Any NamingException is logged and reported as false, so an unreadable root entry
        // makes syncUsers fall back to the non-ranged strategies.
        try
        {
            // Request RootDSE
            Attributes attr = ctx.getAttributes("");  //$NON-NLS-1$

            // Dumps every root entry attribute only when debug logging is on, since it needs an
            // extra enumeration of all attribute IDs.
            if(log.isDebugEnabled()) {
                NamingEnumeration<?> results = attr.getIDs();
                log.debug("Server Attributes are as follows"); //$NON-NLS-1$
                log.debug("********************************"); //$NON-NLS-1$
                while(results != null && results.hasMore()) {
                    String attributes = (String) results.next();
                    log.debug(String.format("Attribute: %s: %s", attributes, attr.get(attributes))); //$NON-NLS-1$
                }
                log.debug("    End of Server Attributes    "); //$NON-NLS-1$
                log.debug("********************************"); //$NON-NLS-1$
            }

            // Check if supportedCapabilities exists
            Attribute attribute = attr.get("supportedCapabilities"); //$NON-NLS-1$
            if (attribute!=null && attribute.contains(RANGE_PROPERTY)) {
                log.debug("The supportedCapabilities attribute is present in the LDAP directory and contains [" + RANGE_PROPERTY + "].  The LDAP Server supports Microsoft Range Property."); //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }

            // Check if supportedControl exists
            attribute = attr.get("supportedControl"); //$NON-NLS-1$
            // Both "supportedControl" and "supportedcontrol" are looked up, so either spelling of
            // the attribute ID is matched.
            if (attribute!=null && attribute.contains(RANGE_PROPERTY)) {
                log.debug("The supportedControl attribute is present in the LDAP directory and contains [" + RANGE_PROPERTY + "].  The LDAP Server supports Microsoft Range Property."); //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }

            // Check if supportedcontrol exists
            attribute = attr.get("supportedcontrol"); //$NON-NLS-1$
            if (attribute!=null && attribute.contains(RANGE_PROPERTY)) {
                log.debug("The supportedcontrol attribute is present in the LDAP directory and contains [" + RANGE_PROPERTY + "].  The LDAP Server supports Microsoft Range Property."); //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }

            // Check if supportedExtension exists
            attribute = attr.get("supportedExtension"); //$NON-NLS-1$
            if (attribute!=null && attribute.contains(RANGE_PROPERTY)) {
                log.debug("The supportedExtension attribute is present in the LDAP directory and contains [" + RANGE_PROPERTY + "].  The LDAP Server supports Microsoft Range Property."); //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }

            // Reached when none of the four attributes exists or none contains RANGE_PROPERTY.
            log.debug("The LDAP Server did not contain supported attribute " + RANGE_PROPERTY + " and thus does not support Microsoft Range Property."); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        catch (NamingException e)
        {
            // The error is only logged, so a failing capability check never stops the sync.
            log.error(e);
        }
        return false;
    }

    /**
     * Implementation of user sync using range retrievals
     * @throws TeamRepositoryException
     */
    private void syncUsingRangeRetrieval(LDAPUserRegistry reg, LdapContext ctx) throws TeamRepositoryException
    {
        // Ranged-retrieval sync: groups are processed one at a time in the order the registry
        // returns their names, each with its own paged member query. Default license IDs are
        // fetched once and reused for every new contributor in this run.
        String[] defaultLicenseIds = getDefaultLicenseIds();
        String baseGroupDN = (String)reg.getStringConfigProperty(TSP_baseGroupDN);
        Set<String> groups = reg.getLDAPGroupNames();
        log.debug("syncUsingRangeRetrieval: baseGroupDN={0}, groups={1}, defaultLicenseIds={2}", new Object[]{baseGroupDN, groups, defaultLicenseIds}); //$NON-NLS-1$
        // The progress tracker is sized by the number of contributors already stored and the
        // number of configured groups, and is shared by every group in this run.
        int numUsersInDatabase = getNumUsersInDatabase();
        UserRegistryProgressTracker progressTracker = UserRegistryProgressTracker.getProgressTracker(numUsersInDatabase, groups.size(), true);
        for(String group : groups) {
            log.debug("Synchronizing group ''{0}''...", new Object[]{group}); //$NON-NLS-1$
            // Each group starts from retry count 0 and range 0.
            boolean syncSuccessful = syncUsingRangeRetrieval(reg, ctx, baseGroupDN, group, defaultLicenseIds, 0, progressTracker);
            // A false result (cancellation or an LDAP error) stops the remaining groups, and the
            // group that failed is not counted as finished.
            if(syncSuccessful == false) {
                return;
            }
            // Progress is reported after every completed group, including groups that were not
            // found or had no members.
            int currentProgress = progressTracker.finishedGroup();
            setSyncProgress(currentProgress);
        }
    }

    /**
     * Any failure is logged and replaced by an empty array, so contributors are still created,
     * just without default licenses.
     */
    private String[] getDefaultLicenseIds() {
        try {
            return getDefaultLicenseProviderService().getDefaultLicenseIds();
        } catch (Exception e) {
            log.errorMsg(NLS_errorFetchingDefaultLicenseId, e);
            return new String[0];
        }
    }

    /**
     * Collects every member value of one group by requesting the member attribute in consecutive
     * ranges, then syncs the whole list in one processUserDNS call. It returns true when the group
     * was handled, whether or not it was found, and false on cancellation or a naming error, which
     * tells the caller to stop.
     */
    private boolean syncUsingRangeRetrieval(LDAPUserRegistry reg, LdapContext ctx, String groupBaseDN, String ldapGroupName, String[] defaultLicenseIds, int retryCount, UserRegistryProgressTracker progressTracker) throws TeamRepositoryException {
        if(isCancelled()) {
            return false;
        }

        // The group search scope applies to every range request of this group; only the returned
        // attribute changes between requests.
        SearchControls sc = new SearchControls();
        sc.setSearchScope(reg.getGroupSearchScope());

        String groupMemberAttribute = reg.getGroupMemberAttribute();

        String membersOfGroupQueryFilter = reg.constructLDAPGroupSearch(ldapGroupName);
        NamingEnumeration<SearchResult> groups = null;

        boolean retrievedAllItems = false;

        // start and end are inclusive, zero-based positions of the member values asked for in one
        // request.
        int start = 0;
        // With a range size of 1500, the first request covers 0-1499 and the next 1500-2999; a
        // zero or negative size would give an end below start.
        int pageSize = reg.getIntConfigProperty(TSP_rangeRetrievalSize);
        int end = start + pageSize - 1;

        // Members from all ranges accumulate here, so a large group is held fully in memory before
        // any user is synced.
        List<String> membersList = new ArrayList<String>(2);
        log.debug("syncUsingRangeRetrieval: groupMemberAttribute={0}, membersOfGroupQueryFilter={1}, pageSize={2}", new Object[]{groupMemberAttribute, membersOfGroupQueryFilter, pageSize}); //$NON-NLS-1$
        try {
            // Ends only when the group is missing, a result carries no attributes, or an attribute
            // ID ending in "*" marks the last range; a server that never sends one of these keeps
            // this loop going.
            while(retrievedAllItems == false) {
                // Builds the range text, for example "0-1499".
                String range = new StringBuilder().append(start).append("-").append(end).toString(); //$NON-NLS-1$
                // Use the group member attribute followed by ';Range=' and the range specified above
                String returningAttribute = String.format("%s;Range=%s", groupMemberAttribute, range);   //$NON-NLS-1$

                // For example, a member attribute "member" with range 0-1499 requests
                // "member;Range=0-1499".
                sc.setReturningAttributes(new String[]{returningAttribute});

                log.debug("syncUsingRangeRetrieval: Query to find groups, ldapGroupName={0}, start={1}, end={2}", new Object[]{ldapGroupName, start+1, end+1}); //$NON-NLS-1$
                reg.logLDAPQuery("Query to find all the groups", groupBaseDN, membersOfGroupQueryFilter); //$NON-NLS-1$
                // Each range repeats the whole group search with the new returning attribute; the
                // filter and base DN stay the same.
                groups = ctx.search(groupBaseDN, membersOfGroupQueryFilter, sc);

                // Evaluate group name
                if(groups.hasMore() == false) {
                    // A group that is missing from LDAP ends the loop with an empty list, so the
                    // method returns true and the caller moves on to the next group.
                    log.debug("syncUsingRangeRetrieval: The group ''{0}'' is not present in LDAP.", new Object[]{ldapGroupName}); //$NON-NLS-1$
                    retrievedAllItems = true;
                } else {
                    // The cancel flag is polled once per range request, and only when the search
                    // returned a group.
                    if(isCancelled()) {
                        return false;
                    }
                }

                // Loop through all the results
                while(groups.hasMore()) {
                    // If the filter matches more than one entry, members of all matched entries go
                    // into the same list.
                    SearchResult ldapGroup = groups.next();
                    Attributes attrs = ldapGroup.getAttributes();
                    if((attrs != null) && (attrs.size() != 0)) {
                        NamingEnumeration<?> allAttrs = attrs.getAll();
                        while(allAttrs.hasMore()) {
                            Attribute attr = (Attribute)allAttrs.next();

                            // The last range comes back with an ID such as "member;range=3000-*";
                            // the values of that attribute are still added below before the loop
                            // stops.
                            if (attr.getID().endsWith("*")) {  //$NON-NLS-1$
                                // When the end of list is identified, it will be represented with an asterisk (ID = "member;range=high-*").
                                // Once retrievedAllItems is set, no more entries of this kind should exist.
                                retrievedAllItems = true;
                            }

                            // Extract the member DN's from the single property value
                            NamingEnumeration<?> values = attr.getAll();
                            // Values are trimmed before being stored, so DNs with surrounding
                            // spaces are passed on without them.
                            while(values.hasMoreElements()) {
                                String value = (String)values.next();
                                membersList.add(value.trim());
                            }
                        }
                    } else {
                        // Once an empty set attribute is retrived, then we know all items were retrieved
                        log.debug("syncUsingRangeRetrieval: Attribute ''{0}'' is not present in the result", new Object[]{returningAttribute}); //$NON-NLS-1$
                        // A result with no attributes means the server has no values for the
                        // requested range, so the list is treated as complete.
                        retrievedAllItems = true;
                    }
                }
                // start and end advance by the same step, so every range has the same width.
                if(retrievedAllItems == false) {
                    start = start + pageSize;
                    end = end + pageSize;
                }
            }

            // An empty list, from a missing or memberless group, counts as success.
            if(membersList.size() == 0) {
                return true;
            }
            // Only reached after all ranges are read; the group name is the configured name, used
            // in the empty-group message.
            processUserDNS(reg, ctx, membersList, ldapGroupName, defaultLicenseIds, progressTracker);
            return true;
        } catch(CommunicationException e) {
            // On a communication failure, a new context is opened and the group searched again
            // when retryCount is 1; the error is then logged as a group-retrieval failure and
            // false is returned in every case, which stops the caller's remaining groups.
            if(retryCount == 1) {
                try {
                    ctx = null;
                    LdapContext newCtx = createDirContext(reg);
                    syncUsingRangeRetrieval(reg, newCtx, groupBaseDN, ldapGroupName, defaultLicenseIds, retryCount, progressTracker);
                } catch (TeamRepositoryException e1) {
                    logErrorRetrievingMembersOfGroup(e1);
                    return false;
                }
            }
            logErrorRetrievingMembersOfGroup(e);
            return false;
        } catch(NamingException e) {
            // Other directory errors are recorded as a change event and in the log, and also stop
            // the remaining groups.
            logErrorRetrievingMembersOfGroup(e);
            return false;
        }
    }


    /**
     * Single-fetch sync: one search returns every configured group with only its member attribute,
     * and the groups are then processed in the order the server returns them.
     */
    private void syncUsingSingleFetch(LDAPUserRegistry reg, LdapContext ctx) throws TeamRepositoryException {
        String[] defaultLicenseIds = getDefaultLicenseIds();

        String groupBaseDN = (String)reg.getStringConfigProperty(TSP_baseGroupDN);

        int searchScope = reg.getGroupSearchScope();

        SearchControls sc = new SearchControls();
        sc.setSearchScope(searchScope);

        String groupMemberAttribute = reg.getGroupMemberAttribute();
        // Requesting only the member attribute keeps each group result to its member list.
        sc.setReturningAttributes(new String[] { groupMemberAttribute });
        Set<String> ldapGroupNames = reg.getLDAPGroupNames();
        // The registry combines all configured group names into one filter, unlike the ranged
        // path, which searches one group at a time.
        String membersOfGroupQueryFilter = reg.constructLDAPGroupSearch(ldapGroupNames);

        log.debug("syncUsingSingleFetch: groupBaseDN={0}, searchScope={1}, groupMemberAttribute={2}", new Object[]{groupBaseDN, searchScope, groupMemberAttribute}); //$NON-NLS-1$
        // Retry count 0 means executeQuery makes it 1, which permits exactly one reconnect.
        executeQuery(reg, ctx, groupBaseDN, membersOfGroupQueryFilter, groupMemberAttribute, sc, 0, defaultLicenseIds);
    }

    /**
     * Runs the group search and processes every returned group, retrying once after a
     * CommunicationException. Because retryCount is incremented on entry, the first call sees 1
     * and may reconnect; the recursive call sees 2, so a second failure is only logged. Naming
     * errors are recorded and swallowed, so the caller returns normally.
     */
    private void executeQuery(LDAPUserRegistry reg, LdapContext ctx, String groupBaseDN, String membersOfGroupQueryFilter, String groupMemberAttribute, SearchControls sc, int retryCount, String[] defaultLicenseIds) throws TeamRepositoryException {
        if(isCancelled()) {
            return;
        }
        retryCount = retryCount + 1;
        NamingEnumeration<SearchResult> groups = null;
        SearchResult ldapGroup = null;

        // Sync LDAP users
        try {
            reg.logLDAPQuery("Query to find all the groups", groupBaseDN, membersOfGroupQueryFilter);  //$NON-NLS-1$
            // The search runs before the progress tracker is built, so a failure here leaves no
            // tracker behind.
            groups = ctx.search(groupBaseDN, membersOfGroupQueryFilter, sc);
            int numGroups = reg.getLDAPGroupNames().size();
            int numUsersInDatabase = getNumUsersInDatabase();
            // The tracker is sized by the configured group count, not by the number of entries the
            // search returns.
            UserRegistryProgressTracker progressTracker = UserRegistryProgressTracker.getProgressTracker(numUsersInDatabase, numGroups, false);
            // groups being null ends the loop at once; each iteration handles one returned group
            // entry.
            while (groups != null && groups.hasMore()) {
                ldapGroup = (SearchResult) groups.next();
                log.debug("Found group ''{0}''", new Object[]{ldapGroup.getName()}); //$NON-NLS-1$
                // A TeamRepositoryException from processing a group, such as a failed user fetch,
                // is not caught here and propagates to synchronizeUsers.
                processGroup(reg, ctx, groupMemberAttribute, ldapGroup, defaultLicenseIds, progressTracker);
                int currentProgress = progressTracker.finishedGroup();
                setSyncProgress(currentProgress);
            }
            return;
        } catch (CommunicationException e) {
            // A failure part way through the enumeration is retried from the beginning, so groups
            // already processed are processed again on the retry.
            if(retryCount == 1) {
                try {
                    // The new context is used only by the recursive call; later work in this call
                    // does not use it.
                    ctx = createDirContext(reg);
                    if(ctx != null) {
                        // The same search controls and filter are reused, so the retry repeats the
                        // identical query.
                        executeQuery(reg, ctx, groupBaseDN, membersOfGroupQueryFilter, groupMemberAttribute, sc, retryCount, defaultLicenseIds);
                        return;
                    }
                } catch (TeamRepositoryException e1) {
                    logErrorRetrievingMembersOfGroup(e1);
                    return;
                }
            }
            // Reached when the retry has already been used or the new context was null; the
            // failure becomes a change event and the method returns normally.
            logErrorRetrievingMembersOfGroup(e);
            return;
        }catch (NamingException e) {
            // Other naming errors, including failures while reading further results, end the sync
            // of the remaining groups without an exception.
            logErrorRetrievingMembersOfGroup(e);
            return;
        }
    }

    /**
     * Get the users in the group and synchronize their data with user profiles
     * @param reg
     * @param ctx
     * @param groupMemberAttribute
     * @param result
     * @param defaultLicenseIds
     * @param progressTracker
     * @throws TeamRepositoryException
     */
    private void processGroup(LDAPUserRegistry reg, LdapContext ctx, String groupMemberAttribute, SearchResult result, String[] defaultLicenseIds, UserRegistryProgressTracker progressTracker) throws TeamRepositoryException {
        // Member values are read from the search result, then handed to processUserDNS under the
        // entry's name.
        if(isCancelled()) {
            return;
        }
        log.debug("processGroup: name={0}, groupMemberAttribute={1}", new Object[]{result.getName(), groupMemberAttribute}); //$NON-NLS-1$
        List<String> userDNs = null;
        try {
            // A NamingException while reading member values is recorded and only this group is
            // skipped; the caller still counts it as finished.
            userDNs = LDAPUserRegistry.getStringAttributeValues(result, groupMemberAttribute);
        } catch (NamingException e) {
            logErrorRetrievingMembersOfGroup(e);
            return;
        }
        // The group name passed on is the result's relative name and is used only in the
        // empty-group debug message.
        processUserDNS(reg, ctx, userDNs, result.getName(), defaultLicenseIds, progressTracker);
    }

    /**
     * Fetches and syncs each member in list order. A null or empty list returns before the tracker
     * is told the group size; otherwise the tracker learns the count first so its per-user
     * progress is scaled to this group.
     */
    private void processUserDNS(LDAPUserRegistry reg, LdapContext ctx, List<String> userDNs, String groupName, String[] defaultLicenseIds, UserRegistryProgressTracker progressTracker) throws TeamRepositoryException {
        // Both null and empty are treated as a group without members.
        if (userDNs == null || userDNs.size() == 0) {
            log.debug("No users found in group ''{0}''", new Object[]{groupName}); //$NON-NLS-1$
            return;
        }

        IExternalUser externalUser = null;

        // Must happen before the loop so finishedUser can compute progress within this group.
        progressTracker.setNumUsersInGroup(userDNs.size());
        for (String userDN : userDNs) {
            // Polled before each user, so a cancel stops the group after the current user.
            if(isCancelled()) {
                return;
            }
            log.trace("Processing user ''{0}''", new Object[]{userDN}); //$NON-NLS-1$
            // Returns null for missing, duplicate or failed-lookup users; those are skipped but
            // still counted as finished below.
            externalUser = fetchUser(reg, ctx, userDN);

            // Sync the user
            if (externalUser != null) {
                // userDN is passed on only for the invalid-user message; syncUser looks the
                // contributor up by the user ID from LDAP.
                log.trace("Syncing user ''{0}''", new Object[]{externalUser.getUserId()}); //$NON-NLS-1$
                syncUser(externalUser, userDN, defaultLicenseIds);
            }
            // The tracker returns null when the progress value did not need reporting, which
            // avoids setting progress after every user.
            Integer updatedProgress = progressTracker.finishedUser();
            if(updatedProgress != null) {
                setSyncProgress(updatedProgress);
            }
        }
    }

    /**
     * Build an external user from the results returned by
     * the LDAP search result.
     *
     * @param reg LDAP User Registry
     * @param ctx LDAP context
     * @param userInfo 'name property' of search result (either
     * user ID or fully qualified user DN)
     * @return external user constructed from the LDAP
     * output
     * @throws TeamRepositoryException
     */
    private IExternalUser fetchUser(LDAPUserRegistry reg, LdapContext ctx, String userInfo) throws TeamRepositoryException {
        // The registry decides whether a member value is a full DN or a user ID, which selects the
        // lookup method. Both lookups start with retry count 0 so each may reconnect once.
        boolean isUsingUserDNPattern = reg.isUsingUserDNPattern();
        try
        {
            IExternalUser user = null;

            if (isUsingUserDNPattern) {
                user = fetchUserUsingUserDN(reg, ctx, userInfo, 0);
            } else {
                user = fetchUserUsingUserId(reg, ctx, userInfo, 0);
            }

            // A missing user produces a "Dangling" change event with no contributor attached;
            // syncing goes on with the next user.
            if (user == null) {
                // User does not exist. create a change event as warning
                String title = messages.getServerString(NLS_userDoesNotExist_title, new Object[] {userInfo});
                String desc = messages.getServerString(NLS_userDoesNotExist_desc, new Object[] {userInfo});
                createChangeEvent(title, desc, null, "Dangling"); //$NON-NLS-1$
            }

            return user;
        } catch (DuplicateUserException e) {
            // Duplicate user records found for a user. Log an error
            String title = messages.getServerString(NLS_duplicateUserRecordFound);
            // Duplicate entries become an "Error" change event carrying the exception message, and
            // null is returned so the user is skipped instead of aborting the group.
            createChangeEvent(title, e.getMessage(), null, "Error"); //$NON-NLS-1$
        }
        // Reached only after a DuplicateUserException; TeamRepositoryExceptions from the lookups
        // are not caught here and propagate.
        return null;
    }

    /**
     * Build an external user from the results returned by
     * the LDAP search result.
     *
     * @param reg LDAP User Registry
     * @param ctx LDAP context
     * @param userDN fully qualified user DN
     * @param retryCount whether to retry in case communication exception
     * @return external user constructed from the LDAP
     * output, or <code>null</code> if the user does not exist
     * @throws TeamRepositoryException
     */
    private IExternalUser fetchUserUsingUserDN(LDAPUserRegistry reg, LdapContext ctx, String userDN, int retryCount) throws TeamRepositoryException {
        // First call turns 0 into 1, which allows one reconnect; the recursive call passes 1 and
        // becomes 2, which does not.
        retryCount = retryCount + 1;

        SearchControls sc = new SearchControls();
        // Object scope searches only the entry named by the DN itself, so the search can match at
        // most that one entry.
        int searchScope = SearchControls.OBJECT_SCOPE;

        sc.setSearchScope(searchScope);
        String[] userAttrs = reg.getUserAttributes();
        sc.setReturningAttributes(userAttrs);
        // The object class filter limits the match to entries of the configured user class; a DN
        // naming any other kind of entry yields no result and so null.
        String userSearchObjectClassFilter = (String)reg.getStringConfigProperty(TSP_userSearchObjectClassFilter);

        // Escape user DN search parameters if found in any attributes
        if(userDN.indexOf('"') != -1) {
            // String names given to search are parsed as JNDI composite names, where '"' quotes
            // and '/' separates components, so both are escaped with a backslash, for example
            // "cn=a/b,o=x" becomes "cn=a\/b,o=x".
            userDN = userDN.replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if(userDN.indexOf('/') != -1) {
            userDN = userDN.replace("/", "\\/");  //$NON-NLS-1$ //$NON-NLS-2$
        }

        try
        {
            reg.logLDAPQuery("Query to find user by user DN", userDN, userSearchObjectClassFilter); //$NON-NLS-1$
            // The user DN is the search base and the filter only tests the object class.
            NamingEnumeration<SearchResult> results = ctx.search(userDN, userSearchObjectClassFilter, sc);
            // No result means the entry exists but is not of the user class, which fetchUser
            // reports as a dangling user.
            if (results.hasMoreElements() == false)
            {
                return null;
            }
            SearchResult result = (SearchResult)results.next();
            // A second result is treated as a duplicate and thrown; fetchUser turns it into an
            // error change event.
            if (results.hasMoreElements()) {
                String errorMsg = messages.getServerString(NLS_duplicateUsersExist, new Object[] { userDN });
                throw new DuplicateUserException(errorMsg);
            }
            // Only the attributes listed by the registry were requested, and the same list tells
            // the registry how to build the external user.
            return reg.constructExternalUserFromSearchResult(result, userAttrs);
        } catch (CommunicationException e) {
            // Other types of exceptions are also partof CommunicationException --
            // attempt to retry connection once
            String msg = NLS_errorFetchingUserInformation;
            // msg holds a message key until it is resolved below; ex becomes the cause of the
            // thrown exception.
            Exception ex = e;

            // The reconnect happens only on the first attempt.
            if(retryCount == 1) {
                try {
                    ctx = createDirContext(reg);
                    if(ctx != null) {
                        // The retry uses the escaped DN; escaping is skipped because the DN
                        // already has its backslashes, but any '"' or '/' already escaped gets a
                        // second escape.
                        return fetchUserUsingUserDN(reg, ctx, userDN, retryCount);
                    }
                } catch (TeamRepositoryException e1) {
                    msg = NLS_errorFetchingUserInformation2;
                    ex = e1;
                }
            }

            // When reconnection itself failed, the second message key is used and the reconnect
            // failure becomes the cause, while the change event still shows the original
            // communication error.
            msg = messages.getServerString(msg, new Object[] { userDN });
            createChangeEvent(msg, e.getMessage(), null, "Error"); //$NON-NLS-1$
            log.error(msg, e);
            throw new TeamRepositoryException(msg, ex);
        } catch (NameNotFoundException e) {
            // A DN that does not exist yields null, reported by fetchUser as dangling; this catch
            // must precede the NamingException catch because it is a subclass.
            return null;
        } catch (NamingException e) {
            // Any other directory error is recorded, logged and rethrown, which ends processing of
            // the group and propagates out of the sync.
            String msg = messages.getServerString(NLS_errorFetchingUserInformation, new Object[] { userDN });
            createChangeEvent(msg, e.getMessage(), null, "Error"); //$NON-NLS-1$
            log.error(msg, e);
            throw new TeamRepositoryException(msg, e);
        }
    }

    /**
     * Looks a user up by ID under the base user DN with the registry's ID filter and user search
     * scope; the result, duplicate and retry handling match fetchUserUsingUserDN.
     */
    private IExternalUser fetchUserUsingUserId(LDAPUserRegistry reg, LdapContext ctx, String userId, int retryCount) throws TeamRepositoryException {
        retryCount = retryCount + 1;

        // Searches start at the configured base user DN rather than at the member value.
        String baseUserDN = (String)reg.getStringConfigProperty(TSP_baseUserDN);

        // The registry builds the filter from the user ID; no escaping is done here.
        String userIdQueryFilter = reg.constructUserIdFilter(userId);

        SearchControls sc = new SearchControls();
        int searchScope = reg.getUserSearchScope();

        sc.setSearchScope(searchScope);

        String[] userAttrs = reg.getUserAttributes();
        sc.setReturningAttributes(userAttrs);

        try
        {
            reg.logLDAPQuery("Query to find user by user id", baseUserDN, userIdQueryFilter); //$NON-NLS-1$
            // Unlike the DN lookup, there is no NameNotFoundException case, so a base DN missing
            // from the directory becomes a TeamRepositoryException.
            NamingEnumeration<SearchResult> results = ctx.search(baseUserDN, userIdQueryFilter, sc);
            if (!results.hasMoreElements())
            {
                return null;
            }
            SearchResult result = (SearchResult)results.next();
            // Two users matching the same ID filter are reported as duplicates instead of picking
            // one.
            if (results.hasMoreElements()) {
                String errorMsg = messages.getServerString(NLS_duplicateUsersExist, new Object[] { userId });
                throw new DuplicateUserException(errorMsg);
            }
            return reg.constructExternalUserFromSearchResult(result, userAttrs);
        } catch (CommunicationException e) {
            // Other types of exceptions are also partof CommunicationException --
            // attempt to retry connection once
            String msg = NLS_errorFetchingUserInformation;
            Exception ex = e;

            // First call only: reconnect and retry once with the new context.
            if(retryCount == 1) {
                try {
                    ctx = createDirContext(reg);
                    if(ctx != null) {
                        return fetchUserUsingUserId(reg, ctx, userId, retryCount);
                    }
                } catch (TeamRepositoryException e1) {
                    msg = NLS_errorFetchingUserInformation2;
                    ex = e1;
                }
            }

            msg = messages.getServerString(msg, new Object[] { userId });
            createChangeEvent(msg, e.getMessage(), null, "Error"); //$NON-NLS-1$
            log.error(msg, e);
            throw new TeamRepositoryException(msg, ex);
        } catch (NamingException e) {
            // Other naming errors are recorded as an "Error" change event, logged, and rethrown.
            String msg = messages.getServerString(NLS_errorFetchingUserInformation, new Object[] { userId });
            createChangeEvent(msg, e.getMessage(), null, "Error"); //$NON-NLS-1$
            log.error(msg, e);
            throw new TeamRepositoryException(msg, e);
        }
    }

    /**
     * Creates or updates the contributor matching one LDAP user. Failures are reported as change
     * events and the method returns without throwing, so one bad user never stops the rest. The
     * name check runs before the email check, and an ambiguous result in either skips the save, so
     * neither change is applied.
     */
    private void syncUser(IExternalUser user, String userDN, String[] defaultLicenseIds) {
        // validate the user returned by the registry
        IStatus status = user.isValidUser(Arrays.asList(new String[] {
                IContributor.USERID_PROPERTY, IContributor.NAME_PROPERTY }));
        // Only the user ID and name are validated here; the description uses the message of the
        // full validation, which may mention further properties.
        if (status.getSeverity() == IStatus.ERROR) {
            String title = messages.getServerString(NLS_invalidUser_title, new Object[] {userDN});
            String desc = messages.getServerString(NLS_invalidUser_desc, new Object[] {
                user.getUserId(), user.getFullName(), user.getEmailAddress(),
                user.isValidUser().getMessage()
            });
            createChangeEvent(title, desc, null, "Invalid"); //$NON-NLS-1$
            return;
        }

        // retrieve token to contributor with same user id and metadata
        String userId = user.getUserId();

        // Don't sync the Admin user.
        if(userId.equals("ADMIN")) { //$NON-NLS-1$
            // The match is case-sensitive, so only the exact ID "ADMIN" is skipped.
            return;
        }

        IContributorHandle handle = null;
        try {
            // Any exception, not only TeamRepositoryException, becomes an "Error" change event and
            // the user is skipped.
            handle = getContributorService().fetchContributorByUserId(userId);
        } catch (Exception e) {
            // Log a create change event warning
            String title = messages.getServerString(NLS_errorFetchingContributor, new Object[] {userId});
            createChangeEvent(title, e.getMessage(), null, "Error"); //$NON-NLS-1$
            return;
        }

        // No contributor with this user ID exists yet, so a new one is created and given the
        // default licenses.
        if (handle == null) {
            // create a new contributor
            createNewContributor(user, defaultLicenseIds);
        } else {
            IContributor contributor = null;
            try {
                // The complete item is fetched so its name and email can be compared and a working
                // copy made.
                contributor = (IContributor)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
            } catch (Exception e) {
                // Log a create change event warning
                String title = messages.getServerString(NLS_errorFetchingContributor, new Object[] {userId});
                createChangeEvent(title, e.getMessage(), null, "Error"); //$NON-NLS-1$
                return;
            }

            // Changes are made on the working copy, while the fetched contributor keeps the old
            // values for comparison and for the change events.
            IContributor workingCopy = (IContributor) contributor.getWorkingCopy();

            // Check for name Change
            Map<String, String> oldUserValues = new HashMap<String, String>(5);
            // Previous values of changed properties are recorded in oldUserValues, which
            // logContributorModified later reads to describe the change.
            String name = contributor.getName();
            // Example: stored name "Jo Smith" and LDAP names ["Joanna Smith"] give UPDATED; LDAP
            // names ["A", "B"] with neither equal to the stored name give AMBIGUOUS.
            int nameChangeStatus = syncName(workingCopy, user, name, oldUserValues);
            // Returning here also skips the email check, so an ambiguous name blocks an email
            // update in the same run.
            if(nameChangeStatus == AMBIGUOUS) {
                String title = messages.getServerString(NLS_ambiguousName_title);
                String desc = messages.getServerString(NLS_ambiguousName_desc);
                createChangeEvent(title, desc, contributor, "Ambiguous"); //$NON-NLS-1$
                return;
            }

            // Check for Email Address Change
            String emailAddress = contributor.getEmailAddress();
            // A user with no email in LDAP returns EQUAL and keeps the stored address.
            int emailAddressStatus = syncEmailAddress(workingCopy, user, emailAddress, oldUserValues);
            // The ambiguous event carries the unchanged contributor, and nothing is saved.
            if(emailAddressStatus == AMBIGUOUS) {
                String title = messages.getServerString(NLS_ambiguousEmail_title);
                String desc = messages.getServerString(NLS_ambiguousEmail_desc);
                createChangeEvent(title, desc, contributor, "Ambiguous"); //$NON-NLS-1$
                return;
            }

            // Only update contributor and log change event if changes have been detected
            if(nameChangeStatus != EQUAL || emailAddressStatus != EQUAL) {
                // A user found in several groups is synced once per group; after the first save,
                // later passes find equal values and save nothing.
                IContributor newContributor = null;
                try {
                    // The saved contributor returned here, not the working copy, is used for the
                    // update event so it shows the stored values.
                    newContributor = getContributorService().saveContributor(workingCopy);
                } catch (TeamRepositoryException e) {
                    String title = messages.getServerString(NLS_errorSavingContributor, new Object[] {contributor.getUserId()});
                    createChangeEvent(title, e.getMessage(), contributor, "Error"); //$NON-NLS-1$
                    return;
                }
                // The old values map tells which properties changed, so the description covers
                // only those.
                logContributorModified(newContributor, oldUserValues);
            }
        }
    }

    /**
     * Creates, saves and licenses a contributor for a user with no record yet. The full name and
     * email are the first non-blank trimmed values from LDAP; a user without a usable name is
     * skipped with no change event.
     */
    private void createNewContributor(IExternalUser user, String[] defaultLicenseIds) {
        String userId = user.getUserId();

        List<String> fullNames = user.getFullNames();
        // getValue skips null and blank entries, so [" ", "Ann Lee "] gives "Ann Lee".
        String fullName = getValue(fullNames);

        List<String> emailAddresses = user.getEmailAddresses();
        String emailAddress = getValue(emailAddresses);

        // Returns before creating anything, so nothing is saved or recorded for a nameless user.
        if (fullName == null) {
            return;
        }

        // A missing email does not block creation; the placeholder "unknown" is stored instead.
        if (emailAddress == null) {
            //emailAddress is an optional attribute so we shouldn't not create a new user if it's not present
            emailAddress = "unknown"; //$NON-NLS-1$
        }

        IContributor contributor = null;
        try {
            // The item is created before the try's save so the catch can refer to it in its error
            // event.
            contributor = (IContributor)IContributor.ITEM_TYPE.createItem();
            contributor.setUserId(userId);
            contributor.setName(fullName);
            contributor.setEmailAddress(emailAddress);

            // The created contributor is not used after saving; the saved one is used for the
            // event and the licenses.
            IContributor newContributor = getContributorService().saveContributor(contributor);
            String title = messages.getServerString(NLS_newUserCreatedTitle, new Object[] {newContributor.getUserId()});
            String desc = messages.getServerString(NLS_newUserCreatedDescription, new Object[] {newContributor.getUserId(), newContributor.getName()});
            createChangeEvent(title, desc, newContributor, "Imported"); //$NON-NLS-1$

            // Licenses are assigned only after a successful save, and their failures are handled
            // inside assignDefaultLicense.
            assignDefaultLicense(newContributor, defaultLicenseIds);
        } catch (TeamRepositoryException e) {
            // If the save fails, the event refers to the unsaved contributor built above,
            // identified by its user ID.
            String title = messages.getServerString(NLS_errorSavingContributor, new Object[] {contributor == null ? null : contributor.getUserId()});
            createChangeEvent(title, e.getMessage(), contributor, "Error"); //$NON-NLS-1$
        }
    }

    /**
     * Each license is assigned on its own, so one failed assignment becomes an "Error" change
     * event without stopping the others; an empty array assigns nothing.
     */
    private void assignDefaultLicense(IContributor contributor, String[] licenseIds) {
        for (String licenseId : licenseIds) {
            // assign licenses to a new user
            try {
                getLicenseAdminService().assignLicense(contributor, licenseId);
            } catch (TeamRepositoryException e) {
                String title = messages.getServerString(NLS_errorAssigningLicense, new Object[] {licenseId, contributor.getUserId()});
                createChangeEvent(title, e.getMessage(), contributor, "Error"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Compares the stored name with every LDAP name exactly. A match anywhere gives EQUAL; no
     * match with exactly one LDAP name sets that name, trimmed, on the working copy and records
     * the old name; no match with several names gives AMBIGUOUS.
     */
    private int syncName(IContributor workingCopy, IExternalUser user, String name, Map<String, String> oldUserValues) {
        List<String> fullNames = user.getFullNames();
        // update the contributor's name to the name returned by the registry
        if (fullNames.contains(name) == false) {
            // With one LDAP name the new value is clear; with several, none of which matches, the
            // choice is left to an administrator.
            if(fullNames.size() == 1) {
                workingCopy.setName(fullNames.get(0).trim());
                oldUserValues.put(IContributor.NAME_PROPERTY, name);
                return UPDATED;
            } else {
                // Multiple LDAP names
                return AMBIGUOUS;
            }
        }
        // Also reached when the stored name is one of several LDAP names, so a multi-valued name
        // that includes the current one is left alone.
        return EQUAL;
    }

    /**
     * Same rules as syncName for email addresses, except that a null or empty LDAP list counts as
     * EQUAL and keeps the stored address.
     */
    private int syncEmailAddress(IContributor workingCopy, IExternalUser user, String emailAddress, Map<String, String> oldUserValues) {
        List<String> emailAddresses = user.getEmailAddresses();
        // Without an email in LDAP there is nothing to compare, so the stored value stays as it
        // is.
        if(emailAddresses != null && emailAddresses.size() != 0) {
            // update the contributor's email address to the email address returned by the registry
            if (emailAddresses.contains(emailAddress) == false) {
                // Example: stored "a@x" and LDAP ["b@x"] give UPDATED with "a@x" recorded as the
                // old value; LDAP ["b@x", "c@x"] give AMBIGUOUS.
                if(emailAddresses.size() == 1) {
                    workingCopy.setEmailAddress(emailAddresses.get(0).trim());
                    oldUserValues.put(IContributor.EMAIL_ADDRESS_PROPERTY, emailAddress);
                    return UPDATED;
                } else {
                    // Multiple LDAP Email Addresses
                    return AMBIGUOUS;
                }
            }
        }
        return EQUAL;
    }

    /**
     * Returns the first entry that is not null and not blank, trimmed, or null when none
     * qualifies, including for an empty list.
     */
    private String getValue(List<String> values) {
        for(String value : values) {
            if(value != null && value.trim().length() > 0) {
                return value.trim();
            }
        }
        return null;
    }

    /*
     * Create a change event describing the updated name and/or email address of the contributor.
     *
     * @param contributor the saved contributor
     * @param values map of changed property names to their previous values
     */
    private void logContributorModified(IContributor contributor, Map<String, String> values) {
        // The description is the updated-contributor text followed by the name change, the email
        // change, or both joined by ';'.
        StringBuffer description = new StringBuffer(100);

        description.append(messages.getServerString(NLS_contributorUpdatedDesc, new Object[] {contributor.getUserId()}));
        String nameChanges = null;
        // Only properties present in the map were changed; their current values come from the
        // saved contributor.
        if(values.containsKey(IContributor.NAME_PROPERTY)) {
            nameChanges = messages.getServerString(NLS_nameChangeDescription, new Object[] {values.get(IContributor.NAME_PROPERTY), contributor.getName()});
        }

        String emailAddressChanges = null;
        if(values.containsKey(IContributor.EMAIL_ADDRESS_PROPERTY)) {
            emailAddressChanges = messages.getServerString(NLS_emailChangeDescription, new Object[] {values.get(IContributor.EMAIL_ADDRESS_PROPERTY), contributor.getEmailAddress()});
        }

        // When both changed, for example the name and the email, both descriptions appear
        // separated by ';'; with an empty map only the base text remains.
        if(nameChanges != null && emailAddressChanges != null) {
            description.append(nameChanges).append(';').append(emailAddressChanges);
        } else if(nameChanges != null) {
            description.append(nameChanges);
        } else if(emailAddressChanges != null) {
            description.append(emailAddressChanges);
        }

        String title = messages.getServerString(NLS_contributorUpdatedTitle, new Object[] {contributor.getUserId()});
        createChangeEvent(title, description.toString(), contributor, "Updated"); //$NON-NLS-1$
    }

    /**
     * Shared by all group-level failures: records an "Error" change event with no contributor and
     * logs the same message with the exception.
     */
    private void logErrorRetrievingMembersOfGroup(Exception e) {
        String title = messages.getServerString(NLS_errorRetrievingMembers);
        createChangeEvent(title, e.getMessage(), null, "Error"); //$NON-NLS-1$
        log.errorMsg(NLS_errorRetrievingMembers, e);
    }

    /**
     * Builds and saves one change event in the "LDAPNightlySync" category; userChanges goes into
     * the "Action" extension and is one of Dangling, Error, Invalid, Ambiguous, Imported or
     * Updated in this class. A failed save is only logged, so reporting never aborts the sync.
     */
    private void createChangeEvent(String title, String description, IContributor contributor, String userChanges) {
        // create Change Event
        IChangeEvent ce = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
        ce.setCategory("LDAPNightlySync"); //$NON-NLS-1$
        ce.setDescription(description);
        ce.setTitle(title);
        ce.setItem(contributor);
        ce.setTime(new Timestamp(System.currentTimeMillis()));
        // contributor may be null for events about groups or missing users; the item is then left
        // null.
        ce.setStringExtension("Action", userChanges); //$NON-NLS-1$
        // Events are saved in the public context.
        ce.setContextId(IContext.PUBLIC);

        try {
            // The save runs once per event, so a large sync saves many events during the run.
            getChangeEventService().save(ce);
        } catch (TeamRepositoryException e) {
            log.errorMsg(NLS_errorCreatingChangeEvents, e);
        }
    }

    /**
     * The registry comes from the provider service each time; synchronizeUsers requires it to be
     * an LDAP registry before using it.
     */
    private IUserRegistry getUserRegistry() throws TeamRepositoryException {
        return getUserRegistryProviderService().getUserRegistry();
    }

    /**
     * Role-based sync: finds the configured groups' DNs, then for each group runs a paged search
     * under the base user DN for users whose role attribute equals that group DN, collects all
     * results, and syncs them. CommunicationException is rethrown as is so
     * syncUsingUserRoleWithRetry can retry; other errors are wrapped.
     */
    private void syncUsingUserRole(LDAPUserRegistry reg, LdapContext ctx)
            throws TeamRepositoryException, CommunicationException {
        String baseUserDN = (String)reg.getStringConfigProperty(TSP_baseUserDN);
        String[] defaultLicenseIds = getDefaultLicenseIds();
        // Pages hold at most 400 entries, fewer if the registry's user search limit is lower; a
        // limit of 250 gives 250.
        int pageSize = Math.min(400, reg.getMaxLimitForUserSearchQuery());
        String userRoleAttr = reg.getUserRoleAttr();
        // 10 * 60 * 1000 milliseconds, so each search request may run up to ten minutes.
        int timeLimit = 10 * 60 * 1000; // 10 minutes
        // 0 is the JNDI value for no count limit, so all matching users are returned across the
        // pages.
        int countLimit = 0;     // return all entries found
        int searchScope = reg.getUserSearchScope();
        // This path is only entered when the setting is true, so the value computed here is false.
        boolean manualQueryForChildGroups = !reg.getBooleanConfigProperty(TSP_supportsMatchingRuleInChain);
        // Group DNs are collected once before any user search, without duplicates and in result
        // order.
        Set<String> groupDNs = getGroupDNs(reg, ctx, manualQueryForChildGroups);

        SearchControls sc = new SearchControls();
        String[] userAttrs = reg.getUserAttributes();
        sc.setReturningAttributes(userAttrs);
        sc.setSearchScope(searchScope);
        sc.setCountLimit(countLimit);
        sc.setTimeLimit(timeLimit);
        log.debug("syncUsingUserRole: baseUserDN={0}, pageSize={1}, userRoleAttr={2}, timeLimit={3}, countLimit={4}, manualQueryForChildGroups={5}, groupDNs={6}, userAttrs={7}, searchScope={8}, defaultLicenseIDs={9}", new Object[] {baseUserDN, pageSize, userRoleAttr, timeLimit, countLimit, manualQueryForChildGroups, groupDNs, userAttrs, searchScope, defaultLicenseIds}); //$NON-NLS-1$
        for (String groupDN : groupDNs) {
            List<IExternalUser> ldapUsers = new LinkedList<IExternalUser>();
            // Reread for each group although it does not change between groups.
            String userObjectClass = (String)reg.getStringConfigProperty(TSP_userSearchObjectClassFilter);
            // For example, object class "objectclass=person", role attribute "memberOf" and group
            // "cn=dev,ou=groups" give "(&(objectclass=person)(memberOf=cn=dev,ou=groups))"; the
            // group DN is inserted without escaping.
            String filter = String.format("(&(%s)(%s=%s))", userObjectClass, userRoleAttr, groupDN);    //$NON-NLS-1$
            log.debug("syncUsingUserRole: filter={0}", new Object[] {filter});  //$NON-NLS-1$
            // Reset for each group so that a previous group's final cookie does not end this
            // group's paging early.
            byte[] cookie = null;
            // do paged query per group
            try {
                // The first request asks for a page of pageSize entries with the control marked
                // critical; with no cookie, the server starts from the first entry.
                ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, true) });
                // Each pass fetches one page with the same filter; users accumulate in ldapUsers
                // across pages and are synced only after the last page.
                do {
                    NamingEnumeration<SearchResult> results = ctx.search(baseUserDN, filter, sc);
                    while (results.hasMore()) {
                        SearchResult result = (SearchResult) results.next();
                        IExternalUser user = reg.constructExternalUserFromSearchResult(result, userAttrs);
                        if(log.isTraceEnabled())
                            log.trace("User found: userId={0}, name={1}, email={2}", new Object[] {user.getUserId(), user.getFullName(), user.getEmailAddress()});
                        ldapUsers.add(user);
                    }

                    // Examine the paged results control response
                    Control[] controls = ctx.getResponseControls();
                    // After a page, the response controls carry the server's cookie; getCookie
                    // returns null when no more entries remain, which ends the loop.
                    if (controls != null) {
                        for (Control c : controls) {
                            if (c instanceof PagedResultsResponseControl) {
                                PagedResultsResponseControl prrc = (PagedResultsResponseControl)c;
                                // If no paged response control comes back, cookie keeps its
                                // earlier value; on the first page that is null, so paging stops
                                // after one page.
                                cookie = prrc.getCookie();
                            }
                        }
                    }

                    // Re-activate paged results
                    ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, true) });

                } while (cookie != null);
            } catch (CommunicationException e) {
                // Rethrown unchanged so the retry wrapper can see it and reconnect.
                throw e;
            } catch (Exception e) {
                // Any other failure, including a naming error or a problem building a user, ends
                // the role-based sync with a TeamRepositoryException.
                throw new TeamRepositoryException(e);
            }

            log.debug("Found {0} users to synchronize in group {1}", new Object[]{ldapUsers.size(), groupDN});

            // The base user DN is passed as the user DN, so invalid-user messages name the search
            // base rather than the user's own entry.
            for (IExternalUser ldapUser : ldapUsers) {
                syncUser(ldapUser, baseUserDN, defaultLicenseIds);
            }
        }
    }

    /**
     * Finds the DNs of the configured groups with one search under the base group DN, matching the
     * group object class and any of the group name searches. The includeChildGroups flag does not
     * change the query.
     */
    private Set<String> getGroupDNs(LDAPUserRegistry reg, LdapContext ctx, boolean includeChildGroups) throws CommunicationException, TeamRepositoryException {
        String baseGroupDN = (String)reg.getStringConfigProperty(TSP_baseGroupDN);
        String groupObjectClass = (String)reg.getStringConfigProperty(TSP_groupSearchObjectClassFilter);
        int searchScope = reg.getGroupSearchScope();
        // A LinkedHashSet drops duplicate DNs and keeps the order the server returned them in.
        Set<String> groupDNs = new LinkedHashSet<String>();
        StringBuilder filter = new StringBuilder();
        // Builds "(&(class)(|g1g2...))", where each g is the registry's search expression for one
        // group name; two names give "(&(class)(|g1g2))".
        filter.append("(&(").append(groupObjectClass).append(")(|"); //$NON-NLS-1$ //$NON-NLS-2$
        for (String ldapGroupName : reg.getLDAPGroupNames()) {
            filter.append(reg.constructLDAPGroupSearch(ldapGroupName));
        }
        filter.append("))"); //$NON-NLS-1$
        SearchControls sc = new SearchControls();
        sc.setSearchScope(searchScope);

        log.debug("getGroupDNs: baseGroupDN={0}, groupObjectClass={1}, filter={2}, searchScope={3}", new Object[]{baseGroupDN, groupObjectClass, filter, searchScope}); //$NON-NLS-1$
        try {
            // Uses the group search scope from the registry and returns all attributes of each
            // group, though only the name is read.
            NamingEnumeration<SearchResult> groups = ctx.search(baseGroupDN, filter.toString(), sc);
            while (groups.hasMore()) {
                SearchResult result = (SearchResult) groups.next();
                // The full DN in the directory's namespace is needed because it is matched against
                // the users' role attribute values.
                String name = result.getNameInNamespace();
                groupDNs.add(name);
            }
            return groupDNs;
        } catch (CommunicationException e) {
            // Rethrown unchanged so the retry around syncUsingUserRole can catch it.
            throw e;
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * The service accessors below look each service up through the inherited getService on every
     * call and keep no reference.
     */
    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService)getService(IRepositoryItemService.class);
    }

    private IContributorService getContributorService() {
        return (IContributorService)getService(IContributorService.class);
    }

    private IExternalUserRegistryService getExternalUserRegistryService() {
        return (IExternalUserRegistryService)getService(IExternalUserRegistryService.class);
    }

    private IUserRegistryProviderService getUserRegistryProviderService() {
        return (IUserRegistryProviderService)getService(IUserRegistryProviderService.class);
    }

    private IPermissionService getPermissionService() {
        return (IPermissionService)getService(IPermissionService.class);
    }

    private ILicenseService getLicenseService() {
        return (ILicenseService)getService(ILicenseService.class);
    }

    private ILicenseAdminService getLicenseAdminService() {
        return (ILicenseAdminService)getService(ILicenseAdminService.class);
    }

    private IDefaultLicenseProviderService getDefaultLicenseProviderService() {
        return (IDefaultLicenseProviderService)getService(IDefaultLicenseProviderService.class);
    }

    private IServerModeService getServerModeService() {
        return (IServerModeService)getService(IServerModeService.class);
    }

    private IChangeEventService getChangeEventService() {
        return (IChangeEventService)getService(IChangeEventService.class);
    }

}
