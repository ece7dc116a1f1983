package com.ibm.team.repository.provision;

/**
 * Tells which OAuth callback URLs the server trusts.
 */
public interface ITrustedCallbackService {

	boolean isTrustedCallbackUrl(String url);
}
