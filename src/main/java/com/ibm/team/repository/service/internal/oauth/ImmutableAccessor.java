/*
 * Holds one consumer's request token, access token, token secret and a property map as an
 * immutable, serializable value, so it can be stored in a distributed map through the nested
 * Serializer and turned into a mutable net.oauth OAuthAccessor per request by createAccessor.
 * Changes go through setProperty and setTokenValues, which return new instances and leave the
 * receiver as it was, so a caller has to store the returned accessor in place of the old one.
 */
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;

/**
 * The tokens of a consumer and their properties (the user, the access time, the callback, the
 * verifier), as shared in the provider's distributed maps. A change makes a new accessor.
 */
public class ImmutableAccessor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Public and final: the tokens are read directly, and a changed token can only come from
	 * setTokenValues.
	 */
	public final String consumerKey;
	public final String requestToken;
	public final String accessToken;
	public final String tokenSecret;
	/**
	 * Never changed after construction, because setProperty copies it before writing; that is why
	 * setTokenValues may share it between instances. Its values travel through Java serialization,
	 * so each must be serializable.
	 */
	private final HashMap<String, Object> properties;

	public ImmutableAccessor(String consumerKey, String requestToken, String accessToken, String tokenSecret) {
		this(consumerKey, requestToken, accessToken, tokenSecret, new HashMap<String, Object>());
	}

	private ImmutableAccessor(String consumerKey, String requestToken, String accessToken, String tokenSecret, HashMap<String, Object> properties) {
		this.consumerKey = consumerKey;
		this.requestToken = requestToken;
		this.accessToken = accessToken;
		this.tokenSecret = tokenSecret;
		this.properties = properties;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * A copy with the property set; the value must be serializable.
	 */
	public ImmutableAccessor setProperty(String name, Object value) {
		// Copying keeps this instance unchanged, so anyone still holding the old accessor keeps
		// seeing the old properties.
		HashMap<String, Object> copy = new HashMap<String, Object>(properties);
		copy.put(name, value);
		return new ImmutableAccessor(consumerKey, requestToken, accessToken, tokenSecret, copy);
	}

	/**
	 * A copy with other tokens and the same properties.
	 */
	public ImmutableAccessor setTokenValues(String newRequestToken, String newAccessToken, String newTokenSecret) {
		// Passes the same map rather than a copy; this holds up only because no method writes into
		// an existing map.
		return new ImmutableAccessor(consumerKey, newRequestToken, newAccessToken, newTokenSecret, properties);
	}

	/**
	 * A net.oauth accessor of the consumer with these tokens and properties.
	 */
	public OAuthAccessor createAccessor(OAuthConsumer consumer) {
		OAuthAccessor accessor = new OAuthAccessor(consumer);
		accessor.requestToken = requestToken;
		accessor.accessToken = accessToken;
		accessor.tokenSecret = tokenSecret;
		// Each property is written separately into the new accessor after the three token fields
		// are set.
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			accessor.setProperty(entry.getKey(), entry.getValue());
		}
		return accessor;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ImmutableAccessor)) {
			return false;
		}
		ImmutableAccessor other = (ImmutableAccessor) obj;
		// Null-safe on the four strings, and it also requires equal property maps, so two
		// accessors with the same tokens but different verifiers or access times are not equal.
		return Objects.equals(consumerKey, other.consumerKey) && Objects.equals(requestToken, other.requestToken)
				&& Objects.equals(accessToken, other.accessToken) && Objects.equals(tokenSecret, other.tokenSecret)
				&& properties.equals(other.properties);
	}

	@Override
	public int hashCode() {
		// Leaves the properties out; this still agrees with equals, because equal accessors have
		// equal tokens, but accessors that differ only in their properties get the same hash.
		return Objects.hash(consumerKey, requestToken, accessToken, tokenSecret);
	}

	@Override
	public String toString() {
		// The token secret is not part of the text.
		return "consumer " + consumerKey + ", request token " + requestToken + ", access token " + accessToken + ", " + properties; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Shares accessors in Java serialization.
	 */
	public static class Serializer implements IDistributedMap.Serializer<ImmutableAccessor, byte[]> {

		/**
		 * Built with this class's loader so that deserializing finds ImmutableAccessor even when
		 * the distributed map's code lives in another class loader.
		 */
		private final SerializeableSerializer<ImmutableAccessor> serializer = new SerializeableSerializer<ImmutableAccessor>(ImmutableAccessor.class.getClassLoader());

		public byte[] serialize(ImmutableAccessor value) throws DistributedOperationException {
			return serializer.serialize(value);
		}

		public ImmutableAccessor deserialize(byte[] serialized) throws DistributedOperationException {
			return serializer.deserialize(serialized);
		}
	}
}
