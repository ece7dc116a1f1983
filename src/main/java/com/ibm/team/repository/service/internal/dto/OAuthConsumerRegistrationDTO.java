package com.ibm.team.repository.service.internal.dto;

/**
 * An OAuth consumer, registered or asking to be.
 */
public interface OAuthConsumerRegistrationDTO {

	String getKey();

	void setKey(String key);

	String getName();

	void setName(String name);

	/**
	 * A primitive boolean in DtoPackage, so a trusted never set reads as false.
	 */
	boolean isTrusted();

	void setTrusted(boolean trusted);

	ConsumerRegistrationStatus getRegistrationStatus();

	void setRegistrationStatus(ConsumerRegistrationStatus status);
}
