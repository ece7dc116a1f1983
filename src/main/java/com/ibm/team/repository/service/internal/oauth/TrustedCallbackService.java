package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.provision.ITrustedCallbackService;
import com.ibm.team.repository.service.AbstractService;

/**
 * The OAuth callback URLs the server trusts: those that start with one of the prefixes of the
 * setting oauth.trustedCallbackURLPrefixes (separated by commas).
 */
public class TrustedCallbackService extends AbstractService implements ITrustedCallbackService {

	public boolean isTrustedCallbackUrl(String url) {
		// The setting is read on every call. When it is absent no URL is trusted.
		String prefixes = getStringConfigProperty("oauth.trustedCallbackURLPrefixes"); //$NON-NLS-1$
		if (prefixes != null) {
			for (String prefix : prefixes.split(",")) { //$NON-NLS-1$
				if (prefix.trim().length() > 0 && url.startsWith(prefix.trim())) {
					return true;
				}
			}
		}
		return false;
	}
}
