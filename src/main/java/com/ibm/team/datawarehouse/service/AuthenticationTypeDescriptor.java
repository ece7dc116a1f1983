package com.ibm.team.datawarehouse.service;

/**
 * An authentication type contributed to the extension point
 * com.ibm.team.datawarehouse.service.authenticationType.
 */
public class AuthenticationTypeDescriptor {

	/**
	 * Both values are final, so a descriptor cannot change after construction.
	 */
	private final String name;
	private final boolean isDefault;

	public AuthenticationTypeDescriptor(String name, boolean isDefault) {
		this.name = name;
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	/**
	 * Whether the type stands for an unknown one.
	 */
	public boolean isDefault() {
		return isDefault;
	}
}
