/*
 * Reads users and group memberships from an LDAP directory through one shared LdapContext, which
 * is built from connection properties and rebuilt when those properties change or a search fails.
 * Each lookup reads its query template, base DN and scope from the provider's properties at call
 * time, puts the user value into a filter, runs the search and turns the returned attributes into
 * external users using the configured mapping from contributor properties to LDAP attributes. Jazz
 * group names map to one or more LDAP group names in both directions, and group checks search the
 * group base for mapped groups whose member attribute names the user by id or DN. Most public
 * lookups call validateRegistryLocation first, and a search that fails with a NamingException
 * resets the context and runs again. Credentials are checked by binding as the user's DN, with the
 * most recently used id-to-DN pairs kept in a bounded cache, and all write operations throw
 * UnsupportedOperationException.
 */
package com.ibm.team.repository.service.jts.internal.userregistry.ldap;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.userregistry.provider.AbstractUserRegistry;
import com.ibm.team.repository.service.userregistry.provider.DuplicateUserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Connects to an LDAP directory to go thru a search to find a user and/or groups that a user belongs to. UserRegistry does not handle edits to directory.
 */

public class LDAPUserRegistry extends AbstractUserRegistry {

	private static JazzLog log = JazzLog.getLog(LDAPUserRegistry.class);
	private static Messages messages = Messages.getMessages(LDAPUserRegistry.class);
	
	/**
	 * Message keys resolved through messages; in most retry paths the keys ending in 2 are used
	 * when the failed search raised a CommunicationException, and the plain keys are used
	 * otherwise.
	 */
	private static final String NLS_errorFetchingGroups = "LDAPUserRegistry.errorFetchingGroups"; //$NON-NLS-1$
	private static final String NLS_errorFetchingGroups2 = "LDAPUserRegistry.errorFetchingGroups2"; //$NON-NLS-1$
	private static final String NLS_errorRetrievingGroupsForUser = "LDAPUserRegistry.errorRetrievingGroupsForUser"; //$NON-NLS-1$
	private static final String NLS_errorRetrievingGroupsForUser2 = "LDAPUserRegistry.errorRetrievingGroupsForUser2"; //$NON-NLS-1$
	private static final String NLS_errorRetrievingUsers = "LDAPUserRegistry.errorRetrievingUsers"; //$NON-NLS-1$
	private static final String NLS_errorRetrievingUsers2 = "LDAPUserRegistry.errorRetrievingUsers2"; //$NON-NLS-1$
	private static final String NLS_illegalGroupName = "LDAPUserRegistry.illegalGroupName"; //$NON-NLS-1$
	private static final String NLS_unableToConnectToLDAPRegistry = "LDAPUserRegistry.unableToConnectToLDAPRegistry"; //$NON-NLS-1$
	private static final String NLS_userDoesNotExist = "LDAPUserRegistry.userDoesNotExist"; //$NON-NLS-1$
	
	final static String  NLS_duplicateUsersExist = "LDAPUserRegistry.duplicateUsersExist"; //$NON-NLS-1$
	final static String  NLS_errorFetchingUserInformation = "LDAPUserRegistry.errorFetchingUserInformation" ; //$NON-NLS-1$
    final static String  NLS_errorFetchingUserInformation2 = "LDAPUserRegistry.errorFetchingUserInformation2" ; //$NON-NLS-1$
    final static String  NLS_errorInitializingDirectoryContext = "LDAPUserRegistry.errorInitializingDirectoryContext";   //$NON-NLS-1$
    final static String  NLS_findUserByUserIdQueryInfo = "LDAPUserRegistry.findUserByUserIdQueryInfo";     //$NON-NLS-1$
    
    //Property keys
    private static final String TSP_registryLocation = "ldap.registryLocation"; //$NON-NLS-1$
	private static final String TSP_registryUserName = "ldap.registryUserName";  //$NON-NLS-1$
	private static final String TSP_registryPassword = "ldap.registryPassword";  //$NON-NLS-1$
	private static final String TSP_maxLimitForUserSearch = "ldap.maxLimitForUserSearch"; //$NON-NLS-1$
	private static final String TSP_userAttributesMapping = "ldap.userAttributesMapping"; //$NON-NLS-1$
	private static final String TSP_findUsersByUserIdQuery = "ldap.findUsersByUserIdQuery"; //$NON-NLS-1$
	private static final String TSP_userSearchObjectClassFilter = "ldap.userSearchObjectClassFilter"; //$NON-NLS-1$
	private static final String TSP_findUsersByNameQuery = "ldap.findUsersByNameQuery"; //$NON-NLS-1$
	private static final String TSP_baseGroupDN = "ldap.baseGroupDN"; //$NON-NLS-1$
	private static final String TSP_baseUserDN = "ldap.baseUserDN"; //$NON-NLS-1$
	private static final String TSP_findUsersByAnyNameQuery = "ldap.findUsersByAnyNameQuery"; //$NON-NLS-1$
	private static final String TSP_groupNameAttribute = "ldap.groupNameAttribute";    //$NON-NLS-1$
	private static final String TSP_membersOfGroup = "ldap.membersOfGroup"; //$NON-NLS-1$
	private static final String TSP_findGroupsForUserQuery = "ldap.findGroupsForUserQuery"; //$NON-NLS-1$
	private static final String TSP_rangeRetrievalSize = "ldap.rangeRetrievalSize"; //$NON-NLS-1$
	private static final String TSP_groupMapping = "ldap.groupMapping"; //$NON-NLS-1$
	private static final String TSP_supportsMatchingRuleInChain = "ldap.supportsMatchingRuleInChain"; //$NON-NLS-1$
	private static final String TSP_userSearchUseSubtreeScope = "ldap.userSearchUseSubtreeScope"; //$NON-NLS-1$
	private static final String TSP_groupSearchUseSubtreeScope = "ldap.groupSearchUseSubtreeScope"; //$NON-NLS-1$
	private static final String TSP_userRoleAttribute = "ldap.userRoleAttribute"; //$NON-NLS-1$

	/**
	 * Appended to a member or role attribute name when ldap.supportsMatchingRuleInChain is true;
	 * see getGroupMemberAttribute and getUserRoleAttr.
	 */
	static final String LDAP_MATCHING_RULE_IN_CHAIN = ":1.2.840.113556.1.4.1941:"; //$NON-NLS-1$

	/**
	 * Connection settings last used by createDirContext; refreshConfigProperties compares fresh
	 * property values against these three to decide whether to reconnect.
	 */
	private String ldapRegistryLocation = null;
	private String userName = null;
	private String password = null;
	
	/**
	 * Raw ldap.userAttributesMapping string the current map was parsed from, kept so a refresh can
	 * tell whether it changed.
	 */
	private String contributorToLDAPEntryAttribute;
	/**
	 * Raw ldap.groupMapping string the two group maps were parsed from, kept for the same change
	 * check.
	 */
	private String	groupMappingAttributeValue;
	/**
	 * Shared directory connection used by every search; read and written under DIR_CONTEXT_LOCK,
	 * and null while no connection could be made.
	 */
	private LdapContext context = null;
	/**
	 * Contributor property name to LDAP attribute name; replaced with a new map under
	 * synchronized(this) each time the mapping is rebuilt.
	 */
	private Map<String, String> contributorToLDAPEntryAttributeMapping;
	/**
	 * Jazz group name to the set of LDAP group names it covers; isMember and the role queries use
	 * this direction.
	 */
	private Map<String, Set<String>> jazzToLDAPGroupMapping;
	/**
	 * LDAP group name to the Jazz groups it is mapped to; used to translate the groups found for a
	 * user back into Jazz names.
	 */
	private Map<String, Set<String>>ldapToJazzGroupMapping;
	/**
	 * The three contributor properties this registry fills in; also returned as the read-only
	 * attribute list.
	 */
	private static final String[] ATTRIBUTES_LIST = {IContributor.USERID_PROPERTY, IContributor.NAME_PROPERTY, IContributor.EMAIL_ADDRESS_PROPERTY};

	/**
	 * Source of configuration properties and of the JNDI service that opens connections.
	 */
	private final LDAPUserRegistryProvider userRegistryProvider;
	/**
	 * Guards context; createDirContext holds it across close and reconnect, so a caller of
	 * getDirContext waits and then sees either the new context or null.
	 */
	private final Object DIR_CONTEXT_LOCK = new Object();
	/**
	 * Serializes refreshConfigProperties and validateRegistryLocation so two threads do not
	 * rebuild the connection and mappings at once.
	 */
	private final Object lock = new Object();
	
	/**
	 * Upper bound on idToDnCache entries.
	 */
	private static final int ID_TO_DN_CACHE_SIZE = 150;
	
	/**
	 * Access-ordered LinkedHashMap (third constructor argument true), so each get moves the entry
	 * to the end and the eldest entry is the least recently used one.
	 */
	private final Map<String, String> idToDnCache = new LinkedHashMap<String, String>(ID_TO_DN_CACHE_SIZE, 0.75F, true)
	{
	      // LinkedHashMap calls this after each put; returning true on the 151st entry drops the
	      // least recently used pair, keeping the cache at 150.
	      protected boolean removeEldestEntry(Map.Entry eldest)
	      {
	        if (size() > ID_TO_DN_CACHE_SIZE) {
	          return true;
	        }
	        return false;
	      }
	    };

	/**
	 * Builds mappings and tries to connect at once; a failed connection is only logged, leaving
	 * context null for validateRegistryLocation to retry later.
	 */
	public LDAPUserRegistry(LDAPUserRegistryProvider service) {
		this.userRegistryProvider = service;
		initializeContext();
	}

	/**
	 * Plain accessor under the context lock; may return null, unlike getDirContext2.
	 */
	LdapContext getDirContext() {
		synchronized (DIR_CONTEXT_LOCK) {
			return this.context;
		}
	}

	/**
	 * Search methods call this so that a missing connection becomes a TeamRepositoryException
	 * instead of a NullPointerException on ctx.search.
	 */
	private LdapContext getDirContext2() throws TeamRepositoryException
	{
		LdapContext context = getDirContext();
		if (context == null) {
			throw new TeamRepositoryException(messages.getClientString(NLS_errorInitializingDirectoryContext));
		}
		return context;
	}

	private void setDirContext(LdapContext context) {
		synchronized (DIR_CONTEXT_LOCK) {			
			this.context = context;
		}
	}

	/**
	 * A failure while closing is ignored and the field is cleared regardless, so a reconnect
	 * always starts from a null context.
	 */
	private void closeContext() {
		
		synchronized (DIR_CONTEXT_LOCK) {
			try {
				if(context!=null) {
					context.close();
				} 
			} catch (NamingException e) {
				// ignore
			}
			this.context = null; 
		}
		
	}
 
	/**
	 * Mappings are built before connecting so they exist even when the connection attempt fails
	 * and is swallowed here.
	 */
	private void initializeContext() {
		
		initializeContributorToLDAPEntryAttributeMapping();
		initializeGroupMapping();
		try {
			createDirContext();
		} catch (TeamRepositoryException e) {
			setDirContext(null);
			log.error(e);
		}				
	}
	
	
	/**
	 * Makes two connection attempts: count runs 1 then 0, and only a failure on the count 0 pass
	 * throws.
	 */
	@SuppressWarnings("deadcode")
	private void createDirContext()
			throws TeamRepositoryException
	{
			synchronized(DIR_CONTEXT_LOCK){
				//creates dirContext, retries once.
				for(int count=1;count>=0; count--) {
					try {
						// close existing context
						closeContext();
						
						// create new context
						ldapRegistryLocation = getStringConfigProperty(TSP_registryLocation);
						userName = getStringConfigProperty(TSP_registryUserName);
						password = getStringConfigProperty(TSP_registryPassword);
						LdapContext localCtx = getLDAPDirContext(ldapRegistryLocation, userName, password);
						setDirContext(localCtx);
						log.debug("Connected to LDAP directory ''{0}''.", ldapRegistryLocation); //$NON-NLS-1$
					} catch (NamingException e) {
						// Clears the context so no caller keeps using a half-built connection
						// while the next attempt runs.
						setDirContext(null);
						//no more retry
						if(count==0){
							throw new TeamRepositoryException(messages.getServerString(NLS_errorInitializingDirectoryContext), e);
						}
						// Goes to the second attempt; the break below is reached only after a
						// successful connect.
						continue;
					}
					break;					
				}
				
			}
	}

	/**
	 * Package-visible and used both for the shared connection and for one-off credential binds in
	 * isValidLDAPCredentials; the returned object is cast to LdapContext.
	 */
	LdapContext getLDAPDirContext(String ldapRegistryLocation, String userName,
			String password) throws NamingException {
		IJNDIService jndiService  = (IJNDIService) userRegistryProvider.getService(IJNDIService.class);
		return (LdapContext)jndiService.getLDAPDirContext(ldapRegistryLocation, userName, password);
	}
	
	/**
	 * Replaces the map with an empty one and then fills it from the parsed property, so entries
	 * removed from the property disappear.
	 */
	private void initializeContributorToLDAPEntryAttributeMapping() {
		createContributorToLDAPEntryAttributeMapping();
		// The raw string is kept in contributorToLDAPEntryAttribute for the change check in
		// sameUserAttributeMapping.
		contributorToLDAPEntryAttribute = getStringConfigProperty(TSP_userAttributesMapping);
		for (Map.Entry<String, String> e: com.ibm.team.repository.common.internal.util.StringUtils.toMap(contributorToLDAPEntryAttribute).entrySet()) {
			contributorToLDAPEntryAttributeMapping.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Both group maps are recreated empty and refilled, so a refresh never keeps stale pairs.
	 */
	private void initializeGroupMapping() {
		createGroupMapping();
		groupMappingAttributeValue = getStringConfigProperty(TSP_groupMapping);
		for (Map.Entry<String, String> e: com.ibm.team.repository.common.internal.util.StringUtils.toMap(groupMappingAttributeValue).entrySet()) {
			String jazzGroupName = e.getKey();
			String ldapGroupNamesAsString = e.getValue();
			// One Jazz group can name several LDAP groups separated by ';', e.g. value
			// "admins;ops" yields LDAP groups admins and ops, each linked to that Jazz group in
			// both maps.
			Collection<String> ldapGroupNames = StringUtils.split(ldapGroupNamesAsString, ";");
			for(String ldapGroupName:ldapGroupNames){
				addJazzToLdapGroup(jazzGroupName,ldapGroupName);
				addLdapToJazzGroup(ldapGroupName, jazzGroupName);
			}
		}
	}

	/**
	 * Used by every retry path to drop the current connection and open a new one with the current
	 * properties.
	 */
	void resetDirContext() throws TeamRepositoryException {
		synchronized(DIR_CONTEXT_LOCK){
			createDirContext();
		}
	}
	
	/**
	 * Creates the set on first use and then adds; the set collapses an LDAP group listed twice for
	 * the same Jazz group.
	 */
	private void addJazzToLdapGroup(String jazzGroupName, String ldapGroupName) {
		boolean containsJazzGroup = jazzToLDAPGroupMapping.containsKey(jazzGroupName);
		Set<String> ldapGroups;
		if(!containsJazzGroup){
			ldapGroups = new HashSet<String>(3);
			jazzToLDAPGroupMapping.put(jazzGroupName, ldapGroups);
		}
		
		ldapGroups = jazzToLDAPGroupMapping.get(jazzGroupName);
		ldapGroups.add(ldapGroupName);
	}
	
	/**
	 * Mirror of addJazzToLdapGroup; one LDAP group may map to several Jazz groups when it appears
	 * under more than one key.
	 */
	private void addLdapToJazzGroup(String ldapGroup, String jazzGroupName){
		boolean containsLDAPGroup = ldapToJazzGroupMapping.containsKey(ldapGroup);
		Set<String> jazzGroups;
		if(!containsLDAPGroup){
			jazzGroups = new HashSet<String>(1);
			ldapToJazzGroupMapping.put(ldapGroup, jazzGroups);
		}
		
		jazzGroups = ldapToJazzGroupMapping.get(ldapGroup);
		jazzGroups.add(jazzGroupName);
	}
	
	private void refreshUserAttributeMapping() {
		initializeContributorToLDAPEntryAttributeMapping();		
	}
	
	
	private void refreshGroupMapping() {
		initializeGroupMapping();
	}

	/**
	 * If location, user or password changed, reconnects and rebuilds both mappings; otherwise
	 * rebuilds only a mapping whose raw property string differs from the stored one.
	 */
	@Override
	protected void refreshConfigProperties() {
		synchronized(lock){
			String newRegistryLocation = getStringConfigProperty(TSP_registryLocation);
			String newUserName = getStringConfigProperty(TSP_registryUserName);
			String newPassword = getStringConfigProperty(TSP_registryPassword);
			boolean hasChanged = hasLDAPRegistrySettingChanged(newRegistryLocation, newUserName, newPassword);
			try {
				if (hasChanged) {
					createDirContext();
					initializeContributorToLDAPEntryAttributeMapping();
					initializeGroupMapping();
				} else {
					// A null stored or new mapping value counts as changed, so a null property
					// rebuilds the mapping on every refresh.
					String tempUserAttributeMapping = getStringConfigProperty(TSP_userAttributesMapping);
					boolean sameUserAttributeMapping = sameUserAttributeMapping(tempUserAttributeMapping);
					if (!sameUserAttributeMapping) {
						refreshUserAttributeMapping();
					}

					String tempGroupMapping = getStringConfigProperty(TSP_groupMapping);
					boolean sameGroupMapping = sameGroupMapping(tempGroupMapping);
					if (!sameGroupMapping) {
						refreshGroupMapping();
					}
				}
			} catch (TeamRepositoryException e) {
				// A failed reconnect leaves the context null and is rethrown unchecked with only
				// the message text, since this override declares no checked exception.
				setDirContext(null);
				log.error(e);
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	/**
	 * True when any one of the three connection settings differs from the values last used by
	 * createDirContext.
	 */
	private boolean hasLDAPRegistrySettingChanged(String newRegistryLocation, String newUserName, String newPassword) {
		if (hasValueChanged(ldapRegistryLocation, newRegistryLocation) ||
			hasValueChanged(userName, newUserName) ||
			hasValueChanged(password, newPassword)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Null-aware inequality: the reference test handles two nulls or the same object, e.g. (null,
	 * "x") is true, (null, null) false, ("a", "a") by equals false.
	 */
	private boolean hasValueChanged(String oldValue, String newValue) {
		if (oldValue != newValue) {
			if (oldValue == null) {
				if (newValue == null) {
					return false;
				}
				return true;
			} else
				return !oldValue.equals(newValue);
		}
		return false;
	}

	/**
	 * Returns false when either side is null, even when both are null.
	 */
	private boolean sameUserAttributeMapping(String  userAttributeMapping) {
		if ((contributorToLDAPEntryAttribute != null) && (userAttributeMapping != null)) {
			if (contributorToLDAPEntryAttribute.equals(userAttributeMapping)) {
				return true;
			}
		} 
		
		return false;
	}

	private boolean sameGroupMapping(String groupMapping) {
		if ((groupMappingAttributeValue != null) && (groupMapping != null)) {
			if (groupMappingAttributeValue.equals(groupMapping)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the live map, not a copy; callers only read it.
	 */
	private Map<String, String> getContributorToLDAPEntryAttributeMapping() {
		synchronized(this){
			return contributorToLDAPEntryAttributeMapping;
		}		
	}
	
	private void createContributorToLDAPEntryAttributeMapping() {
		synchronized(this){
			contributorToLDAPEntryAttributeMapping = new HashMap<String, String>(10);
		}		
	}

	private void createGroupMapping() {
		synchronized(this){
			jazzToLDAPGroupMapping = new HashMap<String, Set<String>>(9);
			ldapToJazzGroupMapping = new HashMap<String, Set<String>>(9);
		}		
	}
	
	/**
	 * Package-visible property readers that forward to the provider; they are the single place
	 * configuration is read from.
	 */
	@SuppressWarnings("rawtypes")
	String getStringConfigProperty(String property) {
		return userRegistryProvider.getStringProperty(property);
	}

	@SuppressWarnings("rawtypes")
	boolean getBooleanConfigProperty(String property) {
		return userRegistryProvider.getBooleanProperty(property);
	}

	@SuppressWarnings("rawtypes")
	int getIntConfigProperty(String property) {
		return userRegistryProvider.getIntProperty(property);
	}

	/**
	 * Returns the shared static array itself.
	 */
	public String[] listAllReadOnlyAttributes() throws TeamRepositoryException {
		return ATTRIBUTES_LIST;
	}

	/**
	 * When the context is null, calls resetDirContext on both loop passes and throws only if it is
	 * still null after the second; a non-null context returns at once.
	 */
	private void validateRegistryLocation() throws TeamRepositoryException {
		
		synchronized(lock){
			// Check the registry context
			if (getDirContext() == null){
				//we will retry once if the context creation failed.
				for (int i = 0; i <= 1; i++){
					resetDirContext();
					if (getDirContext() == null) {
						if (i == 1){
							throw new TeamRepositoryException(messages.getServerString(NLS_unableToConnectToLDAPRegistry));
						}
					}
					continue;
				}
			}
			return;
		}
	}

	/**
	 * Read on every user-name search, so changes apply without reconnecting.
	 */
	public int getMaxLimitForUserSearchQuery() throws TeamRepositoryException {
		return getIntConfigProperty(TSP_maxLimitForUserSearch); 
	}

	/**
	 * Returns null when no entry matches and throws when more than one does.
	 */
	public IExternalUser fetchUser(String userId) throws TeamRepositoryException
	{
		validateRegistryLocation();
		return fetchUser(userId, 0);
	}

	/**
	 * retryCount is 0 on the outer call and becomes 1, which allows the retry block; the recursive
	 * call arrives with 1, becomes 2 and does not retry again.
	 */
	private IExternalUser fetchUser(String userId, int retryCount)  throws TeamRepositoryException
	{
		IExternalUser externalUser = null;
		retryCount++;
		
		String baseUserDN =getStringConfigProperty(TSP_baseUserDN);  
		// Built from ldap.findUsersByUserIdQuery with the escaped id, and-ed with the object class
		// filter.
		String userIdQueryFilter = constructUserIdFilter(userId);		
		SearchControls sc = new SearchControls();
		// Only the mapped LDAP attributes are requested, so constructExternalUserFromSearchResult
		// finds exactly the names it asks for.
		sc.setSearchScope(getUserSearchScope());
		String[] userAttrs = getUserAttributes();
		sc.setReturningAttributes(userAttrs);
		DirContext ctx = getDirContext2();
		try
		{
			logLDAPQuery("Query to find user by user id", ldapRegistryLocation, baseUserDN, userIdQueryFilter);			 //$NON-NLS-1$;
			NamingEnumeration<SearchResult> results = ctx.search(baseUserDN, userIdQueryFilter, sc);
			// No match is not an error here and yields null.
			if (!results.hasMoreElements()) {
				return null;
			}

			// Externalize the result
			SearchResult result = results.next();
			
			// Perform additional error checking
			if (results.hasMoreElements()) {
				// Thrown inside the try but not a NamingException, so it leaves this method
				// without going through the retry block.
				throw new TeamRepositoryException(messages.getClientString(NLS_duplicateUsersExist));
			}
			
			externalUser = constructExternalUserFromSearchResult(result,userAttrs);
			return externalUser;
		}
		catch(NamingException e){
			// Only the outermost call retries; each of the two passes reconnects and reruns the
			// whole lookup.
			if(retryCount==1){
				//attempt to retry once
				for (int i = 0; i <= 1; i++){
					try {
						resetDirContext();
						if (getDirContext() == null){
							// A reconnect that left no context skips further passes and falls
							// through to the generic error below.
							break;
						}
						// The nested call has retryCount 1 and so fails with a
						// TeamRepositoryException instead of retrying; that failure is caught
						// below.
						externalUser =fetchUser(userId, retryCount);
						return externalUser;
					} catch (TeamRepositoryException e1) {
						// After the second failed pass the message is chosen by the type of the
						// first exception, not the nested one.
						if (i == 1){
							if(e instanceof CommunicationException){
								if(log.isDebugEnabled()){
									log.debug(NLS_errorFetchingUserInformation2, e, userId);
								}
								throw new TeamRepositoryException(messages.getClientString(NLS_errorFetchingUserInformation2, userId), e);
							}
							if (log.isDebugEnabled()) {
								log.debug(NLS_errorFetchingUserInformation, e, userId);
							}
							throw new TeamRepositoryException(messages.getClientString(NLS_errorFetchingUserInformation, userId), e);
						}
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(NLS_errorFetchingUserInformation, e, userId);
			}
			throw new TeamRepositoryException(messages.getClientString(NLS_errorFetchingUserInformation, userId), e);
		}
				
	}
	
	/**
	 * Logs information about an LDAP query almost as if in ldapsearch statement to be used from a command line to run the query  
	 */
	static void logLDAPQuery(String queryContextInfo, String ldapRegistryLocation,
			String baseDN, String queryFilter) {
		log.debug("{0} - ldapsearch -h {1} -b \"{2}\" \"{3}\"", new Object[] {queryContextInfo, ldapRegistryLocation, baseDN, queryFilter}); //$NON-NLS-1$
	}

	/**
	 * Logs information about an LDAP query almost as if in ldapsearch statement to be used from a command line to run the query  
	 */
	void logLDAPQuery(String queryContextInfo, String baseDN, String queryFilter) {
		logLDAPQuery(queryContextInfo, getStringConfigProperty(TSP_registryLocation), baseDN, queryFilter); 
	}

	/**
	 * Every "?1" in the template is replaced, e.g. template "uid=?1", class filter
	 * "objectClass=person" and id "a(b" give "(& (uid=a\28b)(objectClass=person))".
	 */
	String constructUserIdFilter(String userId) {
		
		String findUsersByUserIdQuery = getStringConfigProperty(TSP_findUsersByUserIdQuery);  
		String userIdFilter = findUsersByUserIdQuery.replace("?1", escapeFilterValue(userId));  //$NON-NLS-1$
		String userSearchObjectClassFilter = getStringConfigProperty(TSP_userSearchObjectClassFilter);
		final String userIdQueryFilter = new StringBuilder("(& (").append(userIdFilter).append(")(").append(userSearchObjectClassFilter).append("))").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return userIdQueryFilter; 
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value (RFC 4515).
	 */
	static String escapeFilterValue(String value) {
		// Each special character becomes a backslash and its two hex digits, e.g. "a*(b)" becomes
		// "a\2a\28b\29"; other characters pass unchanged.
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c"); //$NON-NLS-1$
				break;
			case '*':
				sb.append("\\2a"); //$NON-NLS-1$
				break;
			case '(':
				sb.append("\\28"); //$NON-NLS-1$
				break;
			case ')':
				sb.append("\\29"); //$NON-NLS-1$
				break;
			case '\0':
				sb.append("\\00"); //$NON-NLS-1$
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes a search filter value like {@link #escapeFilterValue(String)}, but keeps '*' as a wildcard.
	 */
	private static String escapeFilterValueKeepingWildcards(String value) {
		// Escapes each piece between stars and puts the stars back, e.g. "jo*(x)" becomes
		// "jo*\28x\29", so a caller's wildcard still matches.
		StringBuilder sb = new StringBuilder(value.length() + 8);
		int from = 0;
		int star;
		while ((star = value.indexOf('*', from)) != -1) {
			sb.append(escapeFilterValue(value.substring(from, star))).append('*');
			from = star + 1;
		}
		sb.append(escapeFilterValue(value.substring(from)));
		return sb.toString();
	}
	
	/**
	 * Builds attribute name to values for every requested attribute, with null for attributes the
	 * entry lacks, then hands the map to createExternalUser.
	 */
	IExternalUser constructExternalUserFromSearchResult(SearchResult result, String[] userAttrs) throws NamingException
	{	
		// Sized at twice the attribute count plus one so the default load factor never triggers a
		// rehash.
		Map<String, List<String>> attributeToValues = new HashMap<String, List<String>>(userAttrs.length*2 + 1);
		for (String attributeName: userAttrs) {
			List<String> value  = getStringAttributeValues(result, attributeName);
			attributeToValues.put(attributeName,value);
		}
		
		IExternalUser externalUser = createExternalUser(attributeToValues);
		return externalUser;
	}

	/**
	 * Returns null in three cases: the result has no attributes, the attribute is absent, or it
	 * has no values; otherwise each value is trimmed.
	 */
	static List<String> getStringAttributeValues(SearchResult result, String attributeId) throws NamingException {
		log.trace("In getStringAttributeValues(). Retrieving value of attribute ''{0}''",attributeId); //$NON-NLS-1$
		
		Attributes attributes = result.getAttributes();
		if( attributes==null ||  attributes.size()==0 ){
			log.trace("In getStringAttributeValues(). No attributes present in the search result"); //$NON-NLS-1$
			return null;
		}
		Attribute attribute = attributes.get(attributeId);
		if (attribute == null) {
			log.trace("In getStringAttributeValues()... Attribute ''{0}'' is not present in the result",attributeId); //$NON-NLS-1$
			return null;
		}
		
		List<String> valuesList = new ArrayList<String>(2);
		for (NamingEnumeration<?> values = attribute.getAll(); values.hasMoreElements();)  	// Note: attribute cannot be null
		{
			String value = (String)values.next();
			valuesList.add(value.trim());
		}
		
		return valuesList.isEmpty()? null: valuesList;
	}

	/**
	 * Picks the first value that is not blank; if there is none, a single value is returned as is
	 * and several blank values give null.
	 */
	private String getStringAttributeValue(SearchResult result, String attributeId) throws NamingException {
		List<String> valueList = getStringAttributeValues(result, attributeId);
		for (String s: valueList) {
			if ((s != null) && !s.trim().isEmpty()) {
				return s;
			}
		}
		return (valueList.size() == 1) ? valueList.get(0) : null;
	}

	/**
	 * Fills ldap.findUsersByNameQuery with the escaped name; a caller-supplied star next to a star
	 * in the template would give "**", which is cut down to one, e.g. "(cn=?1*)" with "jo*" gives
	 * "(cn=jo*)".
	 */
	public IExternalUser[] findUsersByName(String name) throws TeamRepositoryException
	{
		validateRegistryLocation();
		String findUsersByNameQuery = getStringConfigProperty(TSP_findUsersByNameQuery).replace("?1", escapeFilterValueKeepingWildcards(name)); //$NON-NLS-1$ 
		if (findUsersByNameQuery.indexOf("**") != -1) { //$NON-NLS-1$
			findUsersByNameQuery = findUsersByNameQuery.replaceAll("\\*{2,}", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return findUsersByName(findUsersByNameQuery, 0);
	}

	/**
	 * Same as findUsersByName with the any-name template, but without folding repeated stars.
	 */
	public IExternalUser[] findUsersByAnyName(String name) throws TeamRepositoryException
	{
		validateRegistryLocation();
		String findUsersByAnyNameQuery = getStringConfigProperty(TSP_findUsersByAnyNameQuery).replace("?1", escapeFilterValueKeepingWildcards(name)); //$NON-NLS-1$ 
		return findUsersByName(findUsersByAnyNameQuery, 0);
	}
	
	/**
	 * Returns null, not an empty array, when nothing matches; the retry rules match those of
	 * fetchUser.
	 */
	private IExternalUser[] findUsersByName(
			String findUsersByNameQuery, int retryCount) throws TeamRepositoryException {
		retryCount++;
		IExternalUser[] externalUsers = null;
		
		String userBaseDN = getStringConfigProperty(TSP_baseUserDN);   
		SearchControls sc = new SearchControls();
		sc.setSearchScope(getUserSearchScope());		
		String[] userAttrs = getUserAttributes();
		sc.setReturningAttributes(userAttrs );

		int maxLimit = getMaxLimitForUserSearchQuery();
		// Asks the server for one more entry than ldap.maxLimitForUserSearch, e.g. a limit of 50
		// lets up to 51 entries come back.
		sc.setCountLimit(maxLimit+1);

		DirContext ctx = getDirContext2();
		
		try
		{
			logLDAPQuery("Query to find users by name", ldapRegistryLocation, userBaseDN, findUsersByNameQuery); //$NON-NLS-1$
			NamingEnumeration<SearchResult> results = ctx.search(userBaseDN, findUsersByNameQuery, sc);
			
			if (!results.hasMoreElements()) {
				return null;
			}
			
			List<IExternalUser> users = new ArrayList<IExternalUser>(20);
			while (results.hasMoreElements())
			{
				SearchResult result2 = results.next();
				IExternalUser user2 = constructExternalUserFromSearchResult(result2,userAttrs);
				users.add(user2);
			}
			externalUsers =users.toArray(new IExternalUser[users.size()]);	
			return externalUsers;	
		}
		catch(NamingException e){
			if(retryCount ==1){
				//attempt to retry once
				for(int i =0;i<=1;i++){
				 try {
					 	resetDirContext();
					 	if (getDirContext() == null){
							break;
						}
						externalUsers =findUsersByName(findUsersByNameQuery, retryCount);
						return externalUsers;
					} catch (TeamRepositoryException e1) {
						if (i == 1) {
							if(e instanceof CommunicationException){
								if(log.isDebugEnabled()){
									log.debug(NLS_errorRetrievingUsers2, e);
								}
								throw new TeamRepositoryException(messages.getClientString(NLS_errorRetrievingUsers2), e);
							}
							if (log.isDebugEnabled()) {
								log.debug(NLS_errorRetrievingUsers, e);
							}
							throw new TeamRepositoryException(messages.getClientString(NLS_errorRetrievingUsers), e);
						}
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(NLS_errorRetrievingUsers, e);
			}
			throw new TeamRepositoryException(messages.getClientString(NLS_errorRetrievingUsers), e);
		}
		
	}
	
	/**
	 * Checks the user against every LDAP group named in the mapping and returns their Jazz names,
	 * or an empty array when none match.
	 */
	public String[] fetchGroupsForUser(String userId) throws TeamRepositoryException {
		/*
		 * Get all jazz groups to which the user belongs
		 */
		validateRegistryLocation();
		
		Set<String> ldapGroupNames = this.ldapToJazzGroupMapping.keySet();

		Collection<String> jazzGroups = fetchGroupsForUser(userId, ldapGroupNames,0);
		if (jazzGroups != null) {
			return jazzGroups.toArray(new String[jazzGroups.size()]);
		}

		return new String[0];
	}
	
	/**
	 * Starts the lookup with retryCount 0 so the retry block is enabled.
	 */
	private String fetchUserDN(String userId)
	throws TeamRepositoryException {
		return fetchUserDN(userId,0);
	}
	
	/**
	 * Same search as fetchUser but without returning attributes set, since only the entry's name
	 * is needed; unlike fetchUser, no match throws UnknownUserException.
	 */
	private String fetchUserDN(String userId, int retryCount)
	throws TeamRepositoryException {
		
		retryCount++;
		
		String userDN;
		
		String baseUserDN =getStringConfigProperty(TSP_baseUserDN);   
		String userIdQueryFilter = this.constructUserIdFilter(userId);
		SearchControls sc = new SearchControls();
		sc.setSearchScope(getUserSearchScope());
		
		DirContext ctx = getDirContext2();
		try
		{

			/*
			 * Execute the query
			 */
			logLDAPQuery("Query to find user by user id", ldapRegistryLocation, baseUserDN, userIdQueryFilter);			 //$NON-NLS-1$
			NamingEnumeration<SearchResult> results = ctx.search(baseUserDN, userIdQueryFilter, sc);

			// Thrown inside the try and not a NamingException, so it bypasses the retry block.
			if (!results.hasMore()) {
				throw new UnknownUserException(messages.getServerString(NLS_userDoesNotExist, userId));			
			}

			// Externalize the result
			SearchResult result = results.next();
			
			// Perform additional error checking
			if (results.hasMoreElements()) {
				throw new TeamRepositoryException(messages.getClientString(NLS_duplicateUsersExist, userId));
			}
			// The DN is taken from the result's full name, falling back to combining the relative
			// name with the base DN.
			userDN = getFullName(result, baseUserDN);
			return userDN;

		}
		catch(NamingException e){
			if(retryCount ==1){
				//attempt to retry once
				for(int i =0;i<=1;i++){
				 try {
					 	resetDirContext();
					 	if (getDirContext() == null){
							break;
						}
						userDN = fetchUserDN(userId, retryCount);
						return userDN;
					} catch (TeamRepositoryException e1) {
						if (i == 1) {
							if(e instanceof CommunicationException){
								if(log.isDebugEnabled()){
									log.debug(NLS_errorRetrievingGroupsForUser2, e);
								}
								throw new TeamRepositoryException(messages.getClientString(NLS_errorRetrievingGroupsForUser2), e);
							}
							if (log.isDebugEnabled()) {
								log.debug(NLS_errorRetrievingGroupsForUser, e);
							}
							throw new TeamRepositoryException(messages.getClientString(NLS_errorRetrievingGroupsForUser), e);
						}
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(NLS_errorRetrievingGroupsForUser, e);
			}
			throw new TeamRepositoryException(messages.getClientString(NLS_errorRetrievingGroupsForUser), e);
		}		
	}

	/**
	 * Providers that do not support getNameInNamespace get the name joined to the base, e.g.
	 * "uid=jo" and "ou=people,o=x" give "uid=jo,ou=people,o=x", unless the name already ends with
	 * the base.
	 */
	private String getFullName(SearchResult result, String baseContext) {
		try {
			return result.getNameInNamespace();
		} catch (UnsupportedOperationException e) {
			// getNameInNamespace is unsupported if the backing provider does not abide by JNDI spec
			String name = result.getName();
			if (name.endsWith(baseContext)) {
				return name;
			}
			return name + "," + baseContext; //$NON-NLS-1$
		}
	}
	
	/**
	 * Translates found LDAP groups to Jazz names through ldapToJazzGroupMapping, skipping unmapped
	 * ones; null or empty input gives null, while input with no mapped names gives an empty set.
	 */
	private Collection<String> getJazzGroupNames(List<String> ldapGroupNames)
	{
		if(ldapGroupNames==null || ldapGroupNames.isEmpty()){
			return null;
		}
	
		Set<String> jazzGroupNames = new HashSet<String>(ldapGroupNames.size());
		//add all mapped group in each as one group for cases
		//where the ldap user belongs to more than one mapped group in the group mapping attribute
		for(String  n :ldapGroupNames ){
			Set<String> tempJazzGroupNames = ldapToJazzGroupMapping.get(n);
			if(tempJazzGroupNames!=null){
				jazzGroupNames.addAll(tempJazzGroupNames);
			}
		}
	
		return jazzGroupNames;
	}

	/**
	 * When the filter names the user by DN, the DN is resolved first through fetchUserDN, which
	 * has its own retry; otherwise the raw user id is used.
	 */
	private Collection<String> fetchGroupsForUser(String userId, Set<String> ldapGroups, int retryCount)
			throws TeamRepositoryException {
		retryCount++;
		
		boolean isUsingUserDNPattern = isUsingUserDNPattern();
		String substituteValue = userId;
		if (isUsingUserDNPattern) {
			String userDN = fetchUserDN(userId);
			substituteValue = userDN;
		}

		String baseGroupDN = getStringConfigProperty(TSP_baseGroupDN); 
		String membersOfGroupQueryFilter = constructFindGroupsForUserFilter(ldapGroups, isUsingUserDNPattern);
		SearchControls sc = new SearchControls();
		sc.setSearchScope(getGroupSearchScope());
		String groupNameAttribute = getStringConfigProperty(TSP_groupNameAttribute);
		// Only the group name attribute is returned, since the result is translated by name alone.
		sc.setReturningAttributes(new String[]{groupNameAttribute});
		
		NamingEnumeration results;
		try {
			DirContext ctx = getDirContext2();
			logLDAPQuery("Query to fetch groups for user", ldapRegistryLocation, baseGroupDN, membersOfGroupQueryFilter); 	//$NON-NLS-1$
            // The user value goes in as a filter argument for {0}, so JNDI escapes it instead of
            // it being spliced into the filter text.
            results = ctx.search(baseGroupDN, membersOfGroupQueryFilter, new Object[]{substituteValue}, sc);

			// No matching group gives null; public callers turn that into an empty array or false.
			if(!results.hasMore() ) {
				return null;
			}
			List<String> groupNames = new ArrayList<String>(10);
			while(results.hasMore()) {
				SearchResult result = (SearchResult) results.next();
				String groupName = getStringAttributeValue(result, groupNameAttribute);
				groupNames.add(groupName);
			}			
			return getJazzGroupNames(groupNames);

		} catch (NamingException e) {
			// attempt to retry once
			for (int i = 0; retryCount == 1 && i <= 1; i++) {
				try {
					resetDirContext();
					if (getDirContext() == null) {
						break;
					}
					return fetchGroupsForUser(userId, ldapGroups, retryCount);
				} catch (TeamRepositoryException e1) {
					if (i == 1) {
						if (e instanceof CommunicationException) {
							if (log.isDebugEnabled()) {
								log.debug(NLS_errorFetchingGroups2, e);
							}
							throw new TeamRepositoryException(messages.getClientString(NLS_errorFetchingGroups2), e);
						}
						if (log.isDebugEnabled()) {
							log.debug(NLS_errorFetchingGroups, e);
						}
						throw new TeamRepositoryException(messages.getClientString(NLS_errorFetchingGroups), e);
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(NLS_errorFetchingGroups, e );
			}
			throw new TeamRepositoryException(messages.getClientString(NLS_errorFetchingGroups), e);
		}
	}

	/**
	 * Decided by the configured filter text, after the matching-rule rewrite, so a template with
	 * {USER-DN} makes fetchGroupsForUser resolve a DN first.
	 */
	boolean isUsingUserDNPattern() {
		return (getGroupsForUserFilter().contains("{USER-DN}")); //$NON-NLS-1$
	}

	/**
	 * E.g. name attribute "cn", groups {admins, devs} and template "uniquemember={USER-DN}" give
	 * "(& (| (cn=admins)(cn=devs)) (uniquemember={0}))"; group order follows set iteration.
	 */
	private String constructFindGroupsForUserFilter(Set<String> ldapGroups, boolean isUsingUserDNPattern) {
		String findGroupsForUserFilter = getGroupsForUserFilter();
		String memberFilter = null;
		if (isUsingUserDNPattern) {
			memberFilter = findGroupsForUserFilter.replace("{USER-DN}", "{0}"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			memberFilter = findGroupsForUserFilter.replace("{USER-ID}", "{0}");  //$NON-NLS-1$//$NON-NLS-2$
		}
		String ldapGroupSearch = constructLDAPGroupSearch(ldapGroups);
		final String queryFilter = new StringBuilder("(& ").append(ldapGroupSearch).append(" (").append(memberFilter).append("))").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return queryFilter;
	}

	/**
	 * Wraps one equality term per group in an OR, e.g. {admins} gives "(| (cn=admins))"; an empty
	 * set gives "(| )".
	 */
	String constructLDAPGroupSearch(Set<String> ldapGroupNames) {
		String groupName=getStringConfigProperty(TSP_groupNameAttribute);
		StringBuilder sb= new StringBuilder(120);
		sb.append("(| "); //$NON-NLS-1$
		for (String ldapGroupName: ldapGroupNames ){
			sb.append('(').append(groupName).append('=').append(ldapGroupName).append(')');
		}
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Single-group form without the OR wrapper, e.g. "cn" and "admins" give "(cn=admins)".
	 */
	String constructLDAPGroupSearch(String ldapGroupName) {
		String groupName=getStringConfigProperty(TSP_groupNameAttribute);
		final String constructedGroupName = new StringBuilder("(").append(groupName).append("=").append(ldapGroupName).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return constructedGroupName;
	}

	/**
	 * Only the LDAP groups mapped to this Jazz group are searched, so the result answers
	 * membership in that Jazz group alone.
	 */
	public boolean isMember(String userId, String jazzGroupName) throws TeamRepositoryException
	{
		validateRegistryLocation();
		Set<String> ldapGroups = jazzToLDAPGroupMapping.get(jazzGroupName);
		if (ldapGroups == null) {
			// Must be one of the defined groups in IPermissionService or the correct registry configuration for mapping jazz groups to LDAP groups is not done
			throw new IllegalArgumentException(messages.getServerString(NLS_illegalGroupName, StringUtils.join(IPermissionService.ALL_GROUPS, ", "))); //$NON-NLS-1$
		}
		Collection<String> jazzGroupsForUser = fetchGroupsForUser(userId, ldapGroups, 0);
		// A null from fetchGroupsForUser means no mapped group matched, which counts as not a
		// member.
		if (jazzGroupsForUser != null && jazzGroupsForUser.contains(jazzGroupName)) {
			return true;
		}
		return false;
	}

	public boolean isQueryable() {
		return true;
	}

	/**
	 * Together with the methods below, which all throw UnsupportedOperationException, this makes
	 * the registry read-only.
	 */
	public boolean isWriteable() {
		return false;
	}

	public void addToGroup(String userId, String groupName) {
		throw new UnsupportedOperationException();
	}

	public void removeFromGroup(String userId, String groupName) {
		throw new UnsupportedOperationException();
	}
	
	public String resetPassword(String userId) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public void updateExternalUser(String userId, String name, String emailAddress, String[] groups) throws TeamRepositoryException {		
		throw new UnsupportedOperationException();
	}

	public void updateExternalUser2(String userId, String name, String emailAddress) throws TeamRepositoryException {		
		throw new UnsupportedOperationException();
	}

	public void removeExternalUser(String userId) throws TeamRepositoryException {
		throw new UnsupportedOperationException();		
	}
	
	/**
	 * Append ':1.2.840.113556.1.4.1941:' to the user role attribute if the ldap.supportsMatchingRuleInChain flag is set to true and the user role attribute does not already contain one.
	 * @return the adjusted user role attribute
	 */
	String getUserRoleAttr() {
		// Appends the matching rule only when the attribute holds no ':' at all, a looser test
		// than getGroupMemberAttribute, which looks for the whole rule.
		String userRoleAttr = getStringConfigProperty(TSP_userRoleAttribute);
		if (getBooleanConfigProperty(TSP_supportsMatchingRuleInChain)) {
			if (userRoleAttr.indexOf(':') == -1) {
				userRoleAttr += LDAP_MATCHING_RULE_IN_CHAIN;
			}
		}
		return userRoleAttr;
	}

	/**
	 * @return the list of LDAP attributes that represent the Jazz user attributes
	 */
	String[] getUserAttributes() {
		// entries are unique on the LDAP server so the values will be unique and no need to use Set. 
		// Collection can be containerized into String[] just as well as a Set can.
		Collection<String> values = getContributorToLDAPEntryAttributeMapping().values();  
		// Array order follows HashMap iteration and may change between rebuilds; callers look
		// attributes up by name, not position.
		return values.toArray(new String[values.size()]);
	}
	
	/**
	 * E.g. "member" becomes "member" followed by LDAP_MATCHING_RULE_IN_CHAIN when the flag is set;
	 * an attribute already ending in the rule is left as is.
	 */
	String getGroupMemberAttribute() {
		String memberAttribute = getStringConfigProperty(TSP_membersOfGroup);
		if (getBooleanConfigProperty(TSP_supportsMatchingRuleInChain)) {
			if (memberAttribute.indexOf(LDAP_MATCHING_RULE_IN_CHAIN) == -1) { // i.e. not already set
				memberAttribute += LDAP_MATCHING_RULE_IN_CHAIN;
			}
		}
		return memberAttribute;
	}
	
	/**
	 * Append the LDAP matching rule in chain, LDAP_MATCHING_RULE_IN_CHAIN, to the group member attribute in the groups-for-user filter if the ldap.supportsMatchingRuleInChain flag is set to true.
	 * 
	 * @return the adjusted groups-for-user filter
	 */
	private String getGroupsForUserFilter() {
		String groupMembersFilter = getStringConfigProperty(TSP_findGroupsForUserQuery);
	
		if (getBooleanConfigProperty(TSP_supportsMatchingRuleInChain)) {
			// If the filter does not already have the LDAP matching rule in effect
			if (groupMembersFilter.indexOf(LDAP_MATCHING_RULE_IN_CHAIN) == -1) {
				// Replace the group member attribute name with the new group member attribute, so that the other part of the filter stays intact. 
				String memberAttribute = getStringConfigProperty(TSP_membersOfGroup);
				// Replaces whole-word matches of the member attribute, so a template
				// "member={USER-DN}" with attribute "member" becomes the chained attribute
				// followed by "={USER-DN}", while the rest of the filter stays the same.
				groupMembersFilter = groupMembersFilter.replaceAll("\\b" + memberAttribute + "\\b", getGroupMemberAttribute());
			}
		}
	
		log.trace("Groups-for-user filter = ''{0}''", groupMembersFilter); //$NON-NLS-1$
		return groupMembersFilter;
	}
	
	/**
	 * Looks up, for each of the three contributor properties, which LDAP attribute it maps to and
	 * takes that attribute's values; an unmapped property or absent attribute yields a null list.
	 */
	private IExternalUser createExternalUser(Map<String, List<String>> attributeToValues){
		Map<String, String> locContributorToLDAPEntryAttributeMapping = getContributorToLDAPEntryAttributeMapping();
		String ldapUserIdProperty = locContributorToLDAPEntryAttributeMapping.get(IContributor.USERID_PROPERTY);
		String ldapNameProperty = locContributorToLDAPEntryAttributeMapping.get(IContributor.NAME_PROPERTY);
		String ldapEMailAddressProperty = locContributorToLDAPEntryAttributeMapping.get(IContributor.EMAIL_ADDRESS_PROPERTY);
		
		List<String> userIds =  attributeToValues.get(ldapUserIdProperty);
		List<String> fullNames = attributeToValues.get(ldapNameProperty);
		List<String> emailAddresses = attributeToValues.get(ldapEMailAddressProperty);
		return createExternalUser(userIds, fullNames, emailAddresses, Arrays.asList(ATTRIBUTES_LIST));
	}

	/**
	 * Live key view of the LDAP-to-Jazz map; it reflects a later rebuild only if the caller
	 * fetches it again.
	 */
	Set<String> getLDAPGroupNames() {
		return this.ldapToJazzGroupMapping.keySet();
	}
	
	/**
	 * Null when the Jazz group has no mapping.
	 */
	Set<String> getLDAPGroupNamesForJazzGroupName(String jazzGroupName){
		return this.jazzToLDAPGroupMapping.get(jazzGroupName);
	}

	public boolean validateUserCredentials(String userId, String parmPassword) {
		if (userId == null) {
			throw new IllegalArgumentException("userId must not be null"); //$NON-NLS-1$
		}
		if (parmPassword == null) {
			throw new IllegalArgumentException("password must not be null"); //$NON-NLS-1$
		}
		if (parmPassword.length() == 0) {
			// an empty password would make the directory perform an anonymous bind
			return false;
		}

		/*
		 * Check if id to DN cache already contains a record for this userId and if so, check it. If it fails, perhaps it's
		 * out of date, so try looking up in the directory to see if we get a different DN.
		 */
		String cachedDn;
		// The map's own monitor guards every access, since in access order even get changes the
		// entry order.
		synchronized (this.idToDnCache) {
			cachedDn = this.idToDnCache.get(userId);
		}
		// A cached DN is tried first; a failed bind falls through to a fresh lookup in case the
		// entry moved to another DN.
		if (cachedDn != null) {
			boolean cacheSuccess = isValidLDAPCredentials(cachedDn, parmPassword);
			if (cacheSuccess) {
				return true;
			}
		}
		String dn;
		try {
			// Any failure to connect or to resolve the id returns false rather than propagating.
			validateRegistryLocation();
			// ask the directory
			dn = fetchUserDN(userId);
		} catch (TeamRepositoryException e) {
			// userId does not exist in LDAP directory
			synchronized (this.idToDnCache) {
				// Drops the pair so a stale DN is not tried on the next call.
				this.idToDnCache.remove(userId);
			}
			return false;
		}
		synchronized (this.idToDnCache) {
			// The freshly resolved DN is cached before the bind, so it is stored even when the
			// password is wrong.
			this.idToDnCache.put(userId, dn);
		}
		return isValidLDAPCredentials(dn, parmPassword);
	}
	
	/**
	 * Opens a separate connection bound as the user; success is taken as valid credentials, and
	 * the connection is closed at once either way.
	 */
	private boolean isValidLDAPCredentials(String dn, String parmPassword)
	{
		String registryLocation = getStringConfigProperty(TSP_registryLocation);
		DirContext ctx = null;
		try{
		    // Attempts to create a connection using the provided credentials. If no exception is thrown, 
		    // the ldap server has confirmed that the credentials are legit.
		   ctx = getLDAPDirContext(registryLocation, dn, parmPassword);
		}
		catch (NamingException e){
			return false;
		} finally {
			if (ctx!=null){
				try {
					ctx.close();
				} catch (NamingException e) {}
			}
		}
		return true;
	}
	/**
	 * Passwords stay in the directory, so none is ever returned.
	 */
	public String getPassword(String userId) throws TeamRepositoryException {
		return null;
	}

	public void addExternalUser(String userId, String parmPassword, String name, String emailAddress, String[] groups, boolean passwordIsDigested) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}
	
	public void changePassword(String userId, String parmPassword, String newPassword, boolean passwordIsDigested) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Subtree scope when the flag is true, otherwise only the entries directly below the user base
	 * DN.
	 */
	protected int getUserSearchScope() {
		boolean userSearchUseSubtreeScope = getBooleanConfigProperty(TSP_userSearchUseSubtreeScope);
		if(userSearchUseSubtreeScope){
			return SearchControls.SUBTREE_SCOPE;
		}
		return SearchControls.ONELEVEL_SCOPE;
	}

	/**
	 * Same choice for searches under the group base DN.
	 */
	protected int getGroupSearchScope() {
		boolean groupSearchUseSubtreeScope = getBooleanConfigProperty(TSP_groupSearchUseSubtreeScope);
		if(groupSearchUseSubtreeScope){
			return SearchControls.SUBTREE_SCOPE;
		}
		return SearchControls.ONELEVEL_SCOPE;
	}

	
	/**
	 * groupName is a Jazz group name; member DNs for one page are collected and each is then read
	 * as a user, with entries not found skipped.
	 */
	public IExternalUser[] fetchUsersInRole(String groupName, int start, int pageSize) throws TeamRepositoryException {
		List<String> userDNs = null;
		List<IExternalUser> userList = new ArrayList<IExternalUser>(10);
		int end = start + pageSize;
		// A negative page size, or a start plus page size that overflows int, e.g. start
		// 2147483647 and size 1 giving end -2147483648, returns an empty array.
		if (start > end) {
			return userList.toArray(new IExternalUser[userList.size()]);
		}
		
	    try {

	    	// Directories detected as Active Directory are read in attribute ranges; others return
	    	// the whole member list in one search, which is then sliced.
	    	if (isActiveDirectory()) {
	    		userDNs = fetchUsersForGroupInRange(groupName, start, pageSize);
	    	} else {
	    		userDNs = fetchUsersForGroupInSingleFetch(groupName, start, end);
	    	}
	    	for (String	userDN : userDNs) {
	    		IExternalUser exUser = fetchUserUsingUserDN(userDN, 0);
	    		if (exUser != null) {
	    			userList.add(exUser);
	    		}
	    	}
	    } catch (NamingException ex) {
	        // Naming failures from the member fetch end here; failures while reading single users
	        // are already TeamRepositoryExceptions.
	        log.errorMsg(NLS_errorFetchingGroups, ex);
	        throw new TeamRepositoryException(messages.getClientString(NLS_errorFetchingGroups), ex);
	    }
	    return userList.toArray(new IExternalUser[userList.size()]);
	}
	
	/**
	 * Reads the root entry, named by the empty string; any NamingException counts as not Active
	 * Directory.
	 */
	private boolean isActiveDirectory() throws TeamRepositoryException {
		try {
			DirContext dirContext = getDirContext2();
			Attributes attr = dirContext.getAttributes("");
			// The domainControllerFunctionality attribute on the root entry identifies a Microsoft Active Directory LDAP.
			if(attr.get("domainControllerFunctionality")==null){
				return false;
			}

			log.trace("The domainControllerFunctionality attribute is present in the LDAP directory. Assuming that this is a Microsoft Active Directory LDAP"); //$NON-NLS-1$
		} catch (NamingException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * @param jazzLdapGroup the Jazz group as mapped to the LDAP group
	 * @return a search object
	 */
	private NamingEnumeration<SearchResult> fetchUsersForJazzLdapGroup(String[] returningAttributes, String jazzLdapGroup, int retryCount) throws TeamRepositoryException, NamingException {
		retryCount++;
		NamingEnumeration<SearchResult> results;
		
		String groupBaseDN = getStringConfigProperty(TSP_baseGroupDN);
	    // Matches every LDAP group mapped to the Jazz group, so members of all of them are
	    // returned.
	    String groupMembersQueryFilter = constructLDAPGroupSearch(jazzToLDAPGroupMapping.get(jazzLdapGroup));
		
	    SearchControls searchControls = new SearchControls();
	    searchControls.setSearchScope(getGroupSearchScope());
	    DirContext dirContext = this.getDirContext2();
	    try {
			// The caller picks the returned attributes, e.g. a ranged member attribute or the
			// plain one.
			searchControls.setReturningAttributes(returningAttributes);
			logLDAPQuery("Query to fetch all users for jazz ldap group", ldapRegistryLocation, groupBaseDN, groupMembersQueryFilter); 			 //$NON-NLS-1$
			results = dirContext.search(groupBaseDN, groupMembersQueryFilter, searchControls);
			// The enumeration is returned unread; later reads on it can still throw
			// NamingException to the caller.
			return results;
		} catch (NamingException e) {
			// The message switches to the variant ending in 2 only when the second retry pass also
			// fails.
			String msg = NLS_errorFetchingGroups;
			// attempt to retry once
			for (int i = 0; retryCount == 1 && i <= 1; i++) {
				try {
					resetDirContext();
					if (getDirContext() == null) {
						break;
					}
					results = fetchUsersForJazzLdapGroup(returningAttributes, jazzLdapGroup, retryCount);
					return results;
				} catch (TeamRepositoryException e1) {
					if (i == 1) {
						msg = NLS_errorFetchingGroups2;
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(msg, e);
			}
			throw new TeamRepositoryException(messages.getClientString(msg), e);
		}
	    
	}

	/**
	 * requestedEnd is inclusive, e.g. start 0, page 50, range size 20 fetch 0-19, 20-39, then
	 * 40-59 cut to 40-49, and stop when start reaches 60, past 49.
	 */
	private List<String> fetchUsersForGroupInRange(String jazzLdapGroupName, int requestedStart, int requestedPageSize) throws TeamRepositoryException, NamingException {
		int requestedEnd =  requestedStart + (requestedPageSize - 1);
		NamingEnumeration<SearchResult> groups = null;
		boolean retrievedAllItems = false;
		int start = requestedStart;
		int pageSize = getIntConfigProperty(TSP_rangeRetrievalSize);
		int end = start + pageSize - 1;
		if (end > requestedEnd) {
			end = requestedEnd;
		}
		
		List<String> membersList = new ArrayList<String>(2);
		while (!retrievedAllItems) {
			// Asks for one slice of the member attribute, e.g. "member;Range=0-19".
			String range = String.valueOf(start) + "-" + String.valueOf(end); //$NON-NLS-1$
			String returningAttribute = getGroupMemberAttribute() + ";Range=" + range;				//$NON-NLS-1$
			groups = fetchUsersForJazzLdapGroup(new String[]{returningAttribute}, jazzLdapGroupName, 0);
			if (!groups.hasMore()) {
				retrievedAllItems = true;
			} else {
				while (groups.hasMore()) {
					SearchResult ldapGroup = groups.next();
					Attributes attributes = ldapGroup.getAttributes();
					// A group entry with no attributes ends the whole loop after this result.
					if( attributes==null ||  attributes.size()==0 ){
						log.trace("In getStringAttributeValues()... Attribute ''{0}'' is not present in the result", returningAttribute); //$NON-NLS-1$
						retrievedAllItems = true;
						continue;
					}
					for (NamingEnumeration allAttributes = attributes.getAll(); allAttributes.hasMore();) {
						Attribute attribute = (Attribute)allAttributes.next();
						// a range ending in "*" marks the last chunk of values
						if (attribute.getID().endsWith("*")) { //$NON-NLS-1$
							retrievedAllItems = true;
						}
						
						for (NamingEnumeration<?> values = attribute.getAll(); values.hasMoreElements();) {
							String value = (String)values.next();
							membersList.add(value.trim());
						}
					}
				}
				  // Moves both ends by the range size and trims the end so no slice goes past the
				  // caller's page.
				  if (!retrievedAllItems) {
					  start = start + pageSize;
					  end = end + pageSize;
					  if (start > requestedEnd) {			//we have retrieved all items in the range. 
						  retrievedAllItems = true;
						  continue;		
					  } 
					  if (end > requestedEnd) {
						  end = requestedEnd;
					  }
				  }

			}
		}
		
		
		return membersList;
	}
	
	/**
	 * Reads all member values at once and slices them; end is exclusive, e.g. start 10, end 15 and
	 * 12 members give members 10 and 11.
	 */
	private List<String> fetchUsersForGroupInSingleFetch(String groupName, int start, int end) throws TeamRepositoryException, NamingException {
	        NamingEnumeration<SearchResult> results = fetchUsersForJazzLdapGroup(new String[]{getGroupMemberAttribute()}, groupName, 0);
	    	List<String> usersList = new ArrayList<String>();
	    	while ((results != null) && (results.hasMore())) {
	    		List<String> memberValues = getStringAttributeValues( results.next(), getGroupMemberAttribute());
	    		if (memberValues != null) {
	    			usersList.addAll(memberValues);
	    		}
	    	}
	    	// A start outside the list gives an empty page instead of an
	    	// IndexOutOfBoundsException.
	    	if ((start < 0) || (start >= usersList.size()))  {
	    		usersList = new ArrayList<String>();
	    	} else {
	    		// subList returns a view backed by usersList, not a copy.
	    		usersList = usersList.subList(start, ((end < usersList.size()) ? end : usersList.size()));
	    	}
	    	return usersList;
	}

    /**
     * Reads the entry at the DN itself; returns null when the DN does not exist or does not match
     * the object class filter.
     */
    private IExternalUser fetchUserUsingUserDN(String userDN, int retryCount) throws TeamRepositoryException {
	    retryCount++;
	    IExternalUser extUser = null;
	    
	    SearchControls searchControl = new SearchControls();
	    // Object scope searches only the base entry, so at most one result is expected.
	    searchControl.setSearchScope(SearchControls.OBJECT_SCOPE);
	    String[] userAttrs = getUserAttributes();
	    searchControl.setReturningAttributes(userAttrs);
	    
	    String userSearchObjectClassFilter = getStringConfigProperty(TSP_userSearchObjectClassFilter);
		// Quote characters in the DN are escaped with a backslash before it is used as a search
		// base.
		if (userDN.indexOf('"') != -1) {
			userDN = userDN.replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		/*
		 * A "/" in the DN is escaped with "\" so that the DN resolves properly as the search base.
		 */
		if (userDN.indexOf('/') != -1) {
			userDN = userDN.replace("/", "\\/"); //$NON-NLS-1$ //$NON-NLS-2$
		}
        DirContext dirContext = this.getDirContext2();
        try {
            logLDAPQuery("Query to fetch user by user dn", getStringConfigProperty(TSP_registryLocation), userDN, userSearchObjectClassFilter); 						//$NON-NLS-1$ 
            NamingEnumeration<SearchResult> results = dirContext.search(userDN, userSearchObjectClassFilter, searchControl);
			if (!results.hasMoreElements()) {
				return null;
			}

			SearchResult result = (SearchResult)results.next();
			// More than one result from an object-scope search is reported as duplicate users.
			if (results.hasMoreElements()) {
				throw new DuplicateUserException(messages.getServerString(NLS_duplicateUsersExist, userDN));
			}
			extUser = constructExternalUserFromSearchResult(result,userAttrs);
			return extUser;
		}
		catch (NameNotFoundException e){
			// user name not found 
			return null;
		}
		catch (NamingException e) {
			// NameNotFoundException is a NamingException handled by the earlier clause and returns
			// null, so only other naming failures reach this retry block.
			Exception ex = e;
			if (retryCount == 1) {
				// attempt to retry once
				for (int i = 0; i <= 1; i++) {
					try {
						resetDirContext();
						if (getDirContext() == null) {
							break;
						}
						extUser = fetchUserUsingUserDN(userDN, retryCount);
						return extUser;
					} catch (TeamRepositoryException e1) {
						if (i == 1) {
							// After the second failed pass the nested exception becomes the cause
							// for the communication-error message, while the other message keeps
							// the original exception.
							ex = e1;
							if (e instanceof CommunicationException) {
								if (log.isDebugEnabled()) {
									log.debug(LDAPUserRegistry.NLS_errorFetchingUserInformation2, ex, userDN);
								}
								throw new TeamRepositoryException(
										messages.getServerString(
												LDAPUserRegistry.NLS_errorFetchingUserInformation2, userDN), ex);
							}
							if (log.isDebugEnabled()) {
								log.debug(LDAPUserRegistry.NLS_errorFetchingUserInformation, e, userDN);
							}
							throw new TeamRepositoryException(
									messages.getServerString(
											LDAPUserRegistry.NLS_errorFetchingUserInformation, userDN), e);
						}
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(LDAPUserRegistry.NLS_errorFetchingUserInformation, ex, userDN);
			}
			throw new TeamRepositoryException(messages.getServerString(LDAPUserRegistry.NLS_errorFetchingUserInformation, userDN), ex);
		}	    	
	}
    
}
