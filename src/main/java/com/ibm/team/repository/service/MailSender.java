package com.ibm.team.repository.service;

/**
 * Who a mail is from: an address and the name shown with it.
 */
public class MailSender {

	private final String name;
	private final String address;

	/**
	 * Stores both values as given, without checks.
	 */
	public MailSender(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
