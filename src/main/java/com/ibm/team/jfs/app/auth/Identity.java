/*
 * Holds the outcome of an authentication: a user id, a role set parsed from a comma-separated
 * string, an auth token with optional secret, an auth type, an optional client id and an optional
 * expiration time. The constructor fixes every value and rejects a null user id, role string,
 * token or auth type. When no expiration is passed, one is derived from a system property giving a
 * lifetime in seconds; with the default of -1 the expiration stays null. Equality and hashing
 * depend only on roles, user id and token.
 */
package com.ibm.team.jfs.app.auth;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class Identity implements Serializable {

    private static final long serialVersionUID = 1205417133176600773L;

    private final String _userId;

    private final Set<String> _roles;

    private final String _authToken;

    private final String _authSecret;

    private final String _authType;

    private final String _clientId;

    private final Timestamp _expiration;

    /**
     * Lifetime in seconds, read once when the class loads; a value that is not a whole number
     * makes class initialization fail.
     */
    private static final long DEFAULT_EXPIRATION = Long.parseLong(System.getProperty(
            "com.ibm.team.jfs.app.auth.cache.identity.lifetime", "-1")); //$NON-NLS-1N

    public static final String SCHEME_JAUTH = String.valueOf("jauth"); //$NON-NLS-1$
    public static final String SCHEME_OAUTH1 = String.valueOf("oauth1"); //$NON-NLS-1$
    public static final String SCHEME_OAUTH2 = String.valueOf("oauth2"); //$NON-NLS-1$

    protected Identity(String userId, String roleStr, String token, String secret, String authType,
            String clientId, Timestamp expiration) {
        if (userId == null) {
            throw new IllegalArgumentException("userId must not be null"); //$NON-NLS-1$
        }
        if (roleStr == null) {
            throw new IllegalArgumentException("roles must not be null"); //$NON-NLS-1$
        }
        if (token == null) {
            throw new IllegalArgumentException("token must not be null"); //$NON-NLS-1$
        }
        if (authType == null) {
            throw new IllegalArgumentException("authType must not be null"); //$NON-NLS-1$
        }

        _userId = userId;
        // Empty entries are skipped, duplicates collapse and entries are not trimmed:
        // "admin,,user,admin" gives {admin, user}, while " user" stays distinct from "user". An
        // empty string gives no roles.
        _roles = new HashSet<String>(5);
        StringTokenizer tokenizer = new StringTokenizer(roleStr, ","); //$NON-NLS-1$
        while (tokenizer.hasMoreElements()) {
            _roles.add(tokenizer.nextToken());
        }
        _authToken = token;
        _authSecret = secret;
        _authType = authType;
        _clientId = clientId;

        /*
         * If an expiration date was passed in we should apply it, however if
         * not use the default instance configuration to generate a lifetime for
         * this Identity
         */
        if (expiration == null) {
            if (DEFAULT_EXPIRATION > 0) {
                // With the property set to 3600 the identity expires 3,600,000 ms after
                // construction; zero or a negative value leaves the expiration null.
                _expiration = new Timestamp(System.currentTimeMillis()
                        + (DEFAULT_EXPIRATION * 1000));

            } else {
                _expiration = null;
            }
        } else {
            _expiration = expiration;
        }
    }

    public String getUserId() {
        return _userId;
    }

    /**
     * Queries the identity for a given role.
     * 
     * @return true if the given role applies for this Identity
     */
    public boolean isUserInRole(String role) {
        // Matching is exact and case-sensitive; a null role is an error rather than a false
        // answer.
        if (role == null) {
            throw new IllegalArgumentException("role must not be null"); //$NON-NLS-1$
        }

        return _roles.contains(role);
    }

    /**
     * Gets a set of roles for this user.
     */
    public Set<String> getRoles() {
        return _roles;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal identities share a hash;
        // secret, auth type, client id and expiration play no part.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_roles == null) ? 0 : _roles.hashCode());
        result = prime * result + ((_userId == null) ? 0 : _userId.hashCode());
        result = prime * result + ((_authToken == null) ? 0 : _authToken.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means an instance of a subclass never equals one of this class,
        // even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Identity other = (Identity) obj;
        if (_roles == null) {
            if (other._roles != null) {
                return false;
            }
        } else if (!_roles.equals(other._roles)) {
            return false;
        }
        if (_userId == null) {
            if (other._userId != null) {
                return false;
            }
        } else if (!_userId.equals(other._userId)) {
            return false;
        }
        if (_authToken == null) {
            if (other._authToken != null) {
                return false;
            }
        } else if (!_authToken.equals(other._authToken)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        // Roles appear in the set's iteration order, which is not fixed; null fields print as
        // "null", and the secret is not included.
        buf.append(String.format("Identity: userId: \"%s\"", _userId)); //$NON-NLS-1$

        if (_roles != null) {
            for (String role : _roles) {
                buf.append(String.format(" Role: \"%s\"", role)); //$NON-NLS-1$
            }
        }

        buf.append(String.format(" AuthToken: \"%s\"", String.valueOf(_authToken))); //$NON-NLS-1$
        buf.append(String.format(" AppId: \"%s\"", String.valueOf(_clientId))); //$NON-NLS-1$
        buf.append(String.format(" AuthType: \"%s\"", String.valueOf(_authType))); //$NON-NLS-1$
        buf.append(String.format(" Expiration: \"%s\"", String.valueOf(_expiration))); //$NON-NLS-1$

        return buf.toString();
    }

    public String getAuthToken() {
        return _authToken;
    }

    public String getAuthSecret() {
        return _authSecret;
    }

    public String getAuthType() {
        return _authType;
    }

    public String getClientId() {
        return _clientId;
    }

    public Timestamp getExpiration() {
        return _expiration;
    }

}
