package com.ibm.team.repository.service;

/**
 * The name and address mail is sent from.
 */
public class MailSender {

	private final String fName;
	private final String fAddress;

	public MailSender(String name, String address) {
		fName = name;
		fAddress = address;
	}

	public String getName() {
		return fName;
	}

	public String getAddress() {
		return fAddress;
	}
}
