package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.IOException;

/**
 * Administration of the OAuth consumers over REST (/service/&lt;this interface&gt;/&lt;call&gt;); the
 * administrator's calls.
 */
public interface IOAuthRestService {

	/**
	 * acceptProvisionalRegistration: registers (accept=true) or rejects a provisional consumer.
	 */
	void postAcceptProvisionalRegistration(ParmsAcceptProvisionalRegistration parms) throws TeamRepositoryException;

	/**
	 * setConsumerAttributes: the consumer's trust and, when userId is given, its pre-authorized user.
	 */
	void postSetConsumerAttributes(ParmsSetConsumerAttributes parms) throws TeamRepositoryException;

	/**
	 * requestRemoteProvisionalKey: registers the secret at another server's request-consumer URL
	 * and answers its reply, {"key":…}.
	 */
	JSONObject postRequestRemoteProvisionalKey(ParmsRequestRemoteProvisionalKey parms) throws TeamRepositoryException, IOException;

	final class ParmsAcceptProvisionalRegistration implements IParameterWrapper {
		public String consumerKey;
		/**
		 * With accept false, the provisional registration is dropped instead of registered.
		 */
		public boolean accept;
		public boolean trusted;
	}

	final class ParmsSetConsumerAttributes implements IParameterWrapper {
		public String consumerKey;
		public boolean trusted;
		/**
		 * Left null, the pre-authorized user is kept as it is.
		 */
		public String userId;
	}

	final class ParmsRequestRemoteProvisionalKey implements IParameterWrapper {
		/** the consumer's name at the other server */
		public String title;
		public String rootServices;
		/**
		 * The secret the consumer is registered with at the other server.
		 */
		public String consumerSecret;
		public boolean trusted;
		/** the other server's request-consumer URL */
		public String url;
	}
}
