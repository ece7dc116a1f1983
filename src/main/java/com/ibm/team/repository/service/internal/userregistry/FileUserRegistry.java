/*
 * Keeps users as flat keys of the form userId plus a suffix in one Properties object, and rewrites
 * the whole file after every change. A user exists exactly when its password key is present. New
 * passwords are stored as "PBKDF2:" followed by the Base64 salt, a colon and the Base64 hash.
 * Validation recomputes the digest in the stored form and compares the bytes in constant time. All
 * reads and writes of the map are synchronized on the registry, except in the constructor.
 */
package com.ibm.team.repository.service.internal.userregistry;

import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.model.ExternalUser;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.userregistry.provider.AbstractUserRegistry;
import com.ibm.team.repository.service.userregistry.provider.DuplicateUserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The user registry of the server itself: users with the salted digest of their password (a digest
 * "SHA-256:" of an older file is still read), name, e-mail address and groups, kept in a
 * properties file of the data directory. A new file holds ADMIN
 * (password ADMIN, in JazzAdmins) and GUEST (password GUEST, in no group).
 */
public class FileUserRegistry extends AbstractUserRegistry {

	private static final String PASSWORD = ".password"; //$NON-NLS-1$
	private static final String NAME = ".name"; //$NON-NLS-1$
	private static final String EMAIL = ".email"; //$NON-NLS-1$
	private static final String GROUPS = ".groups"; //$NON-NLS-1$
	private static final String DIGEST_PREFIX = "SHA-256:"; //$NON-NLS-1$
	private static final String SALTED_PREFIX = "PBKDF2:"; //$NON-NLS-1$
	/**
	 * The PBKDF2 iteration count is part of every stored salted digest's meaning, so changing it
	 * makes existing salted passwords fail to validate.
	 */
	private static final int ITERATIONS = 10000;

	private final File file;
	private final Properties users = new Properties();

	public FileUserRegistry(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				users.load(in);
			} finally {
				in.close();
			}
		} else {
			put("ADMIN", digest("ADMIN"), "ADMIN", null, new String[] { IPermissionService.JAZZ_ADMINS }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			put("GUEST", digest("GUEST"), "GUEST", null, new String[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			store();
		}
	}

	/**
	 * Each call draws a fresh 16-byte salt, so two digests of the same password differ.
	 */
	static String digest(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return digest(password, SALTED_PREFIX + Base64.getEncoder().encodeToString(salt) + ":"); //$NON-NLS-1$
	}

	/**
	 * The digest of the password in the form of the stored one: with its salt, or unsalted.
	 */
	private static String digest(String password, String stored) {
		try {
			// A stored value with the older prefix is recomputed as a plain SHA-256 of the UTF-8
			// bytes.
			if (stored.startsWith(DIGEST_PREFIX)) {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
				return DIGEST_PREFIX + Base64.getEncoder().encodeToString(hash);
			}
			// The salt part runs through the colon that follows the prefix: for
			// "PBKDF2:<salt>:<hash>", saltPart is "PBKDF2:<salt>:", and the Base64 between the two
			// colons is decoded as the salt.
			String saltPart = stored.substring(0, stored.indexOf(':', SALTED_PREFIX.length()) + 1);
			byte[] salt = Base64.getDecoder().decode(saltPart.substring(SALTED_PREFIX.length(), saltPart.length() - 1));
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256") //$NON-NLS-1$
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
			// The salt part is kept, so the result has the same form as the stored value and can
			// be compared byte for byte.
			return saltPart + Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void put(String userId, String passwordDigest, String name, String emailAddress, String[] groups) {
		// A null digest leaves the existing password in place, which is how updateExternalUser
		// keeps it.
		if (passwordDigest != null) {
			users.setProperty(userId + PASSWORD, passwordDigest);
		}
		// A null name defaults to the user id, a null e-mail to an empty string and null groups to
		// an empty list, so every known user has all four keys.
		users.setProperty(userId + NAME, name == null ? userId : name);
		users.setProperty(userId + EMAIL, emailAddress == null ? "" : emailAddress); //$NON-NLS-1$
		users.setProperty(userId + GROUPS, String.join(",", groups == null ? new String[0] : groups)); //$NON-NLS-1$
	}

	private void store() throws IOException {
		// Missing parent directories are created, and the file is replaced as a whole.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			users.store(out, "Users of the team server"); //$NON-NLS-1$
		} finally {
			out.close();
		}
	}

	private void storeOrFail() throws TeamRepositoryException {
		try {
			store();
		} catch (IOException e) {
			throw new TeamRepositoryException(NLS.bind("The users could not be written to {0}", file), e); //$NON-NLS-1$
		}
	}

	private void assertKnown(String userId) throws UnknownUserException {
		// Existence means having a password key, so a null id or a user without one is unknown.
		if (userId == null || users.getProperty(userId + PASSWORD) == null) {
			throw new UnknownUserException(NLS.bind("The user {0} does not exist", userId)); //$NON-NLS-1$
		}
	}

	public synchronized IExternalUser fetchUser(String userId) throws TeamRepositoryException {
		assertKnown(userId);
		ExternalUser user = RepositoryFactory.eINSTANCE.createExternalUser();
		user.getUserIds().add(userId);
		user.getFullNames().add(users.getProperty(userId + NAME));
		String email = users.getProperty(userId + EMAIL);
		// An empty stored e-mail means that no address was given.
		if (email.length() > 0) {
			user.getEmailAddresses().add(email);
		}
		return user;
	}

	public synchronized String[] fetchGroupsForUser(String userId) throws TeamRepositoryException {
		assertKnown(userId);
		String groups = users.getProperty(userId + GROUPS);
		// Groups are joined with commas in put and split again here; an empty string gives no
		// groups rather than one empty name.
		return groups.length() == 0 ? new String[0] : groups.split(","); //$NON-NLS-1$
	}

	public synchronized boolean validateUserCredentials(String userId, String password) {
		String stored = userId == null ? null : users.getProperty(userId + PASSWORD);
		// A null user id, an unknown user or a null password returns false instead of throwing.
		return stored != null && password != null && MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), digest(password, stored).getBytes(StandardCharsets.UTF_8));
	}

	public boolean isQueryable() {
		return true;
	}

	public boolean isWriteable() {
		return true;
	}

	public String[] listAllReadOnlyAttributes() {
		return new String[0];
	}

	public synchronized void addExternalUser(String userId, String password, String name, String emailAddress, String[] groups, boolean passwordIsDigested) throws TeamRepositoryException {
		if (users.getProperty(userId + PASSWORD) != null) {
			throw new DuplicateUserException(NLS.bind("The user {0} exists already", userId)); //$NON-NLS-1$
		}
		// With passwordIsDigested, the value is stored as given and must already be in a form that
		// digest(password, stored) understands.
		put(userId, passwordIsDigested ? password : digest(password), name, emailAddress, groups);
		storeOrFail();
	}

	public synchronized void updateExternalUser(String userId, String name, String emailAddress, String[] groups) throws TeamRepositoryException {
		assertKnown(userId);
		put(userId, null, name, emailAddress, groups);
		storeOrFail();
	}

	public synchronized void removeExternalUser(String userId) throws TeamRepositoryException {
		assertKnown(userId);
		// All four keys are removed, so the same id can be added again later.
		for (String suffix : new String[] { PASSWORD, NAME, EMAIL, GROUPS }) {
			users.remove(userId + suffix);
		}
		storeOrFail();
	}

	public synchronized void changePassword(String userId, String password, String newPassword, boolean passwordIsDigested) throws TeamRepositoryException {
		assertKnown(userId);
		// The new password gets a fresh salt unless it arrives already digested.
		users.setProperty(userId + PASSWORD, passwordIsDigested ? newPassword : digest(newPassword));
		storeOrFail();
	}
}
