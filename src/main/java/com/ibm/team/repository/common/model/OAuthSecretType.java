package com.ibm.team.repository.common.model;

/**
 * What the secret of an OAuth consumer is: a shared string, or the consumer's RSA public key.
 */
public enum OAuthSecretType {
	STRING,
	RSA_PUBLIC_KEY;

	/**
	 * The literal aliases are the same constants, so == and equals hold between them.
	 */
	public static final OAuthSecretType STRING_LITERAL = STRING;
	public static final OAuthSecretType RSA_PUBLIC_KEY_LITERAL = RSA_PUBLIC_KEY;
}
