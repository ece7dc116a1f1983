/*
 * Stores each OAuth consumer as an OAuthConsumerRegistration repository item and reads and writes
 * its fields by feature name through the get and set helpers. Every lookup goes through find,
 * which first tries the item id cached in itemIds and otherwise queries by key and caches the
 * first match. The readers turn the item into an ImmutableConsumer for the OAuth provider or into
 * a DTO for administration. The writers fetch the item, change a working copy and save it, and
 * they throw IllegalArgumentException for an unknown key.
 */
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.dto.ConsumerRegistrationStatus;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.identity.UserIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * The registered OAuth consumers, each an OAuthConsumerRegistration item found by its key.
 */
public class OAuthConsumerRegistrationService extends AbstractOAuthService implements IInternalOAuthConsumerRegistrationService {

	/**
	 * Each constant is the name of a structural feature of the registration EClass (or of its
	 * string-extension entries for KEY), so renaming one breaks the reflective get and set calls.
	 */
	private static final String KEY = "key"; //$NON-NLS-1$
	private static final String SECRET = "secret"; //$NON-NLS-1$
	private static final String SECRET_TYPE = "secretType"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String TRUSTED = "trusted"; //$NON-NLS-1$
	private static final String PRE_AUTHORIZED_USER = "preAuthorizedUser"; //$NON-NLS-1$
	private static final String STRING_EXTENSIONS = "stringExtensions"; //$NON-NLS-1$
	private static final String COMPONENT_ID = "componentId"; //$NON-NLS-1$

	/**
	 * The item ids of the registrations by key, as saved or found: a registration saved in the
	 * current transaction is found by its id before the transaction commits.
	 */
	private final Map<String, UUID> itemIds = new ConcurrentHashMap<String, UUID>();

	private static EClass registrationClass() {
		return RepositoryPackage.eINSTANCE.getOAuthConsumerRegistration();
	}

	public String registerConsumer(String consumerKey, OAuthSecretType secretType, String consumerSecret) throws TeamRepositoryException {
		// Checked before a key is generated or looked up, so a bad call leaves no trace.
		if (secretType == null || consumerSecret == null) {
			throw new IllegalArgumentException("A consumer needs a secret and its type"); //$NON-NLS-1$
		}
		// A null key means the base class makes up a new one; a given key is used unchanged.
		String key = consumerKey == null ? generateNewConsumerKey() : consumerKey;
		// A duplicate key is refused before any item is created, so a key never maps to two items
		// through this method.
		if (find(key) != null) {
			throw new IllegalArgumentException(NLS.bind("A consumer is registered with the key \"{0}\"", key)); //$NON-NLS-1$
		}
		// New registrations start untrusted and without a name, a pre-authorized user or
		// extensions; those are set later by the update methods.
		IItem registration = ItemUtil.itemTypeFor(registrationClass()).createItem();
		set(registration, KEY, key);
		set(registration, SECRET, consumerSecret);
		set(registration, SECRET_TYPE, secretType.name());
		set(registration, TRUSTED, Boolean.FALSE);
		// Caching the saved item's id lets find return the item by id before the transaction
		// commits.
		itemIds.put(key, getRepositoryService().saveItem(registration).getItemHandle().getItemId());
		return key;
	}

	public ImmutableConsumer lookupConsumer(String consumerKey) throws TeamRepositoryException {
		EObject registration = (EObject) find(consumerKey);
		if (registration == null) {
			return null;
		}
		// NAME and TRUSTED are always present as keys, possibly with null values; the
		// pre-authorized user is added only when one is set.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(NAME, get(registration, NAME));
		properties.put(TRUSTED, get(registration, TRUSTED));
		String user = (String) get(registration, PRE_AUTHORIZED_USER);
		if (user != null) {
			// A null group array becomes an empty role set, so the UserIdentity never holds null
			// roles.
			String[] groups = getService(IExternalUserRegistryService.class).fetchGroupsForUser(user);
			properties.put(PRE_AUTHORIZED_USER, new UserIdentity(user, new HashSet<String>(Arrays.asList(groups == null ? new String[0] : groups))));
		}
		// Extensions are copied after the fixed properties, so an extension whose key is "name" or
		// "trusted" replaces that value in the consumer.
		for (Object entry : (List<?>) get(registration, STRING_EXTENSIONS)) {
			properties.put((String) get((EObject) entry, KEY), get((EObject) entry, "value")); //$NON-NLS-1$
		}
		// Any secret type other than RSA_PUBLIC_KEY, including a missing one, is treated as a
		// shared secret.
		boolean rsa = OAuthSecretType.RSA_PUBLIC_KEY.name().equals(get(registration, SECRET_TYPE));
		return new ImmutableConsumer(consumerKey, (String) get(registration, SECRET), rsa, properties);
	}

	public boolean isRegisteredConsumer(String consumerKey) throws TeamRepositoryException {
		return find(consumerKey) != null;
	}

	public OAuthConsumerRegistrationDTO getConsumer(String consumerKey) throws TeamRepositoryException {
		IItem registration = find(consumerKey);
		// Returns null for an unknown key instead of throwing, as the provider interface's
		// getConsumer promises.
		return registration == null ? null : toDTO((EObject) registration);
	}

	public OAuthConsumerRegistrationDTO[] getConsumers() throws TeamRepositoryException {
		List<OAuthConsumerRegistrationDTO> result = new ArrayList<OAuthConsumerRegistrationDTO>();
		// A null key makes query return every registration.
		for (IItem registration : query(null)) {
			result.add(toDTO((EObject) registration));
		}
		return result.toArray(new OAuthConsumerRegistrationDTO[result.size()]);
	}

	public void deleteConsumer(String consumerKey) throws TeamRepositoryException {
		// findExisting throws for an unknown key, so the cache entry is removed only after the
		// item was actually deleted.
		getRepositoryService().deleteItem(findExisting(consumerKey).getItemHandle());
		itemIds.remove(consumerKey);
	}

	public void setConsumerPreAuthorizationId(String consumerKey, String userId) throws TeamRepositoryException {
		// A null userId clears the pre-authorized user, the same as removePreAuthorizationId.
		update(consumerKey, PRE_AUTHORIZED_USER, userId);
	}

	public void removePreAuthorizationId(String consumerKey) throws TeamRepositoryException {
		update(consumerKey, PRE_AUTHORIZED_USER, null);
	}

	public void setConsumerTrust(String consumerKey, boolean trusted) throws TeamRepositoryException {
		update(consumerKey, TRUSTED, Boolean.valueOf(trusted));
	}

	public void setConsumerName(String consumerKey, String name) throws TeamRepositoryException {
		update(consumerKey, NAME, name);
	}

	public void setComponentId(String consumerKey, String componentId) throws TeamRepositoryException {
		// Works on a working copy so the fetched item stays unchanged until saveItem succeeds.
		IItem copy = findExisting(consumerKey).getWorkingCopy();
		EReference extensions = (EReference) registrationClass().getEStructuralFeature(STRING_EXTENSIONS);
		@SuppressWarnings("unchecked")
		List<EObject> entries = (List<EObject>) get((EObject) copy, STRING_EXTENSIONS);
		// If an entry keyed componentId already exists, only its value is replaced and the method
		// returns, so the list never holds two componentId entries from this method.
		for (EObject entry : entries) {
			if (COMPONENT_ID.equals(get(entry, KEY))) {
				set(entry, "value", componentId); //$NON-NLS-1$
				getRepositoryService().saveItem(copy);
				return;
			}
		}
		// Otherwise a new entry of the reference's element type is created and appended.
		EObject entry = RepositoryPackage.eINSTANCE.getEFactoryInstance().create(extensions.getEReferenceType());
		set(entry, KEY, COMPONENT_ID);
		set(entry, "value", componentId); //$NON-NLS-1$
		entries.add(entry);
		getRepositoryService().saveItem(copy);
	}

	public void setConsumerSecret(String consumerKey, OAuthSecretType secretType, String consumerSecret) throws TeamRepositoryException {
		IItem copy = findExisting(consumerKey).getWorkingCopy();
		set(copy, SECRET_TYPE, secretType.name());
		set(copy, SECRET, consumerSecret);
		getRepositoryService().saveItem(copy);
	}

	/**
	 * The shared path for single-field changes: find the item or throw, change a working copy,
	 * save it.
	 */
	private void update(String consumerKey, String property, Object value) throws TeamRepositoryException {
		IItem copy = findExisting(consumerKey).getWorkingCopy();
		set(copy, property, value);
		getRepositoryService().saveItem(copy);
	}

	/**
	 * Turns a missing registration into IllegalArgumentException naming the key, for every method
	 * that changes or deletes.
	 */
	private IItem findExisting(String consumerKey) throws TeamRepositoryException {
		IItem registration = find(consumerKey);
		if (registration == null) {
			throw new IllegalArgumentException(NLS.bind("No consumer is registered with the key \"{0}\"", consumerKey)); //$NON-NLS-1$
		}
		return registration;
	}

	private IItem find(String consumerKey) throws TeamRepositoryException {
		// A null key never matches, which also keeps query from listing all registrations.
		if (consumerKey == null) {
			return null;
		}
		UUID itemId = itemIds.get(consumerKey);
		if (itemId != null) {
			try {
				// A cached id can point to an item deleted elsewhere; the fetch then throws
				// ItemNotFoundException and the key falls back to a query.
				return getRepositoryService().fetchItem(ItemUtil.createItemHandle(registrationClass(), itemId, null), IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				// The two-argument remove drops the entry only if it still holds this stale id, so
				// an id cached by another thread meanwhile is kept.
				itemIds.remove(consumerKey, itemId);
			}
		}
		List<IItem> found = query(consumerKey);
		// No stored item has this key; null tells registerConsumer the key is free and tells
		// findExisting to throw.
		if (found.isEmpty()) {
			return null;
		}
		// Only the first match is cached and returned; any later item with the same key is ignored
		// here.
		itemIds.put(consumerKey, found.get(0).getItemHandle().getItemId());
		return found.get(0);
	}

	/**
	 * The registrations of the key, or all of them for null.
	 */
	private List<IItem> query(String consumerKey) throws TeamRepositoryException {
		OAuthConsumerRegistrationQueryModel model = OAuthConsumerRegistrationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// Without a key the query runs with no filter and no parameters and so yields all
		// registrations.
		Object[] parameters = new Object[0];
		if (consumerKey != null) {
			IStringInputArg key = query.newStringArg();
			query.filter(model.key()._eq(key));
			parameters = new Object[] { consumerKey };
		}
		List<IItem> result = new ArrayList<IItem>();
		IItemQueryResult handles = getQueryService().queryItems(query, parameters);
		try {
			while (handles.hasNext()) {
				// Handles are fetched in batches of 64 and each is read completely, so the whole
				// result is held in memory.
				for (IItemHandle handle : handles.nextHandles(64)) {
					result.add(getRepositoryService().fetchItem(handle, IRepositoryItemService.COMPLETE));
				}
			}
		} finally {
			// Closed in finally so the query result is released even when a fetch throws.
			handles.close();
		}
		return result;
	}

	private static OAuthConsumerRegistrationDTO toDTO(EObject registration) {
		OAuthConsumerRegistrationDTO dto = DtoFactory.eINSTANCE.createOAuthConsumerRegistrationDTO();
		dto.setKey((String) get(registration, KEY));
		dto.setName((String) get(registration, NAME));
		// A null trusted value counts as false.
		dto.setTrusted(Boolean.TRUE.equals(get(registration, TRUSTED)));
		// Every stored registration is reported as approved, because only registered consumers are
		// stored here.
		dto.setRegistrationStatus(ConsumerRegistrationStatus.APPROVED_LITERAL);
		return dto;
	}

	private static Object get(EObject object, String property) {
		// Looks up the feature by name on the object's own class; a misspelled name yields a null
		// feature and eGet fails at run time.
		return object.eGet(object.eClass().getEStructuralFeature(property));
	}

	private static void set(Object object, String property, Object value) {
		EObject eObject = (EObject) object;
		eObject.eSet(eObject.eClass().getEStructuralFeature(property), value);
	}
}
