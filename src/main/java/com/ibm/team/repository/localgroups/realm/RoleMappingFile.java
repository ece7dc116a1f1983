/*
 * Maps user ids to role sets read from a CSV source whose first column is the user and whose
 * second column is a role list. loadCache asks the ReaderProvider for a state id and reuses the
 * cached map while that id is unchanged. Otherwise it reparses the whole source into a new map and
 * stores that map under the lock. Both lookups go through loadCache, so edits to the source are
 * seen on the next call.
 */
package com.ibm.team.repository.localgroups.realm;

import au.com.bytecode.opencsv.CSVReader;

import com.ibm.team.repository.localgroups.IUserRoleMap;
import com.ibm.team.repository.localgroups.UserRoleException;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RoleMappingFile implements IUserRoleMap {


	private static interface UserCallback {
		void handleUser(String userId, Set<String> roles) throws UserRoleException;
	}
	
	/**
	 * getStateId must change whenever the content given by getReader changes, because it is the
	 * only key that tells whether the cache is stale.
	 */
	public static interface ReaderProvider {
		public Reader getReader() throws IOException;
		public long getStateId() throws IOException;
	}
	
	
	
	/**
	 * Guards cacheId and userIdToRoleCache so that readers always see a matching id and map pair.
	 */
	private final Object lock = new Object();
	
	private long cacheId;
	private Map<String, Set<String>> userIdToRoleCache;
	
	boolean ignoreCase;
	
	private final ReaderProvider readerProvider;

	
	public RoleMappingFile(ReaderProvider readerProvider, boolean ignoreCase) {
		this.readerProvider = readerProvider;
		this.ignoreCase = ignoreCase;
	}
	
	public RoleMappingFile(ReaderProvider readerProvider) {
		this.readerProvider = readerProvider;
		this.ignoreCase = false;
	}
	
	protected boolean ignoreCase(){
		return ignoreCase;
	}
	
	/**
	 * A mismatched id drops the stored map and returns null, which tells loadCache to reparse.
	 */
	private Map<String, Set<String>> getUserIdToRoleCache(long cId) {
		synchronized(lock) {
			if (cacheId != cId) {
				userIdToRoleCache = null;
			}
			return userIdToRoleCache;
		}
	}

	private void setUserIdToRoleCache(long cacheId, Map<String, Set<String>> cache) {
		synchronized(lock) {
			this.cacheId = cacheId;
			this.userIdToRoleCache = cache;
		}
	}

	private Map<String, Set<String>> loadCache() throws UserRoleException {
		long id;
		try {
			id = readerProvider.getStateId();
		} catch (IOException e) {
			throw new UserRoleException("The state id of the role reader failed to be calculated.",e);
		}
		// Two threads that both miss may parse at the same time. Each builds its own map, and the
		// last one stored wins.
		Map<String, Set<String>> cache = getUserIdToRoleCache(id);
		if (cache == null) {
			final Map<String, Set<String>> newCache = new HashMap<String, Set<String>>();
			parseFile(new UserCallback() {
				
				@Override
				public void handleUser(String userId, Set<String> roles) throws UserRoleException {
					
					// Keys are lowercased with Locale.ROOT so that lookups do not depend on the
					// default locale.
					if(ignoreCase()) {
						userId = userId.toLowerCase(Locale.ROOT);
					}
					
					Set<String> cachedRoles = newCache.get(userId);
					if (cachedRoles == null) {
						cachedRoles = new HashSet<String>(4);
						newCache.put(userId, cachedRoles);
					}
					// A user listed on several rows gets the union of the roles from all those
					// rows.
					cachedRoles.addAll(roles);
				}
			});
			setUserIdToRoleCache(id,newCache);
			cache = newCache;
		}
		return cache;
	}
	
	@Override
	public Set<String> getRolesForUser(String targetUserId) throws UserRoleException {
		
		if(ignoreCase) {
			targetUserId = targetUserId.toLowerCase(Locale.ROOT);
		}
		Map<String, Set<String>> loadCache = loadCache();
		Set<String> cachedRoles = loadCache.get(targetUserId);
		if (cachedRoles != null) {
			// A copy is returned so that callers cannot change the shared cache.
			return new HashSet<String>(cachedRoles);
		}
		return new HashSet<String>(0);
	}
	
	

	@Override
	public Set<String> getUsersInRole(final String role) throws UserRoleException {
		Map<String, Set<String>> loadCache = loadCache();
		Set<String> users = new HashSet<String>();
		for (Map.Entry<String, Set<String>> entry : loadCache.entrySet()) {
			if (entry.getValue().contains(role)) {
				users.add(entry.getKey());
			}
		}
		return users;
	}

	private void parseFile(UserCallback callback) throws UserRoleException  {
		try {
			Reader reader = readerProvider.getReader();
			try {
				CSVReader csvReader = new CSVReader(reader);
				try {
					String[] row;
					while((row = csvReader.readNext())!=null) {
						// Rows with fewer than two columns are skipped, and columns after the
						// second are ignored.
						if(row.length>=2) {
							String userId = row[0];
							String rolesString = row[1];
							Set<String> roles = parseRolesString(rolesString);
							callback.handleUser(userId, roles);
						}
					}
				} finally {
					csvReader.close();
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new UserRoleException("The user to role mapping file failed to be processed.",e);
		}
	}
	
	/**
	 * Strips one optional bracket at each end, splits on semicolons and drops empty parts. For
	 * example, " [Admin; Dev ;] " becomes "Admin; Dev ;", which splits into "Admin", " Dev " and
	 * "", giving {Admin, Dev}.
	 */
	private static Set<String> parseRolesString(String roleString) {
		roleString = roleString.trim();
		if (roleString.startsWith("[")) {
			roleString = roleString.substring(1);
		}
		if (roleString.endsWith("]")) {
			roleString = roleString.substring(0,roleString.length()-1);
		}
		String[] untrimedRoles = roleString.split(";");
		Set<String> roles = new HashSet<String>(untrimedRoles.length);
		for (String untrimedRole : untrimedRoles) {
			String trimedRole = untrimedRole.trim();
			if (trimedRole.length()>0) {
				roles.add(trimedRole);
			}
		}
		return roles;
	}
}
