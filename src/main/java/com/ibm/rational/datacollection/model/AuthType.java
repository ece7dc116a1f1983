package com.ibm.rational.datacollection.model;

/**
 * How the collector signs in to a REST resource group.
 */
public enum AuthType {
	/**
	 * BASIC and FORM are the only ways to sign in.
	 */
	BASIC, FORM
}
