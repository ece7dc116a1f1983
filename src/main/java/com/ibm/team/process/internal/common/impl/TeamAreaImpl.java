/*
 * Keeps a team area's read access context clients in one comma-joined string feature. Every query
 * or change first splits that string into a fresh list with clients(), and setClients writes any
 * change back as a whole.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.TeamArea;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type TeamArea.
 */
public class TeamAreaImpl extends ProcessAreaImpl implements TeamArea {

	public TeamAreaImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		return 2;
	}

	/**
	 * A null or empty value gives an empty list, and "a,b" gives [a, b]. String.split drops
	 * trailing empty strings, so "a," gives [a].
	 */
	private java.util.List<String> clients() {
		String value = (String) eGet(eClass().getEStructuralFeature("readAccessContextClients")); //$NON-NLS-1$
		java.util.List<String> clients = new java.util.ArrayList<String>();
		if (value != null && value.length() > 0) {
			clients.addAll(java.util.Arrays.asList(value.split(","))); //$NON-NLS-1$
		}
		return clients;
	}

	private void setClients(java.util.List<String> clients) {
		eSet(eClass().getEStructuralFeature("readAccessContextClients"), String.join(",", clients)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean hasReadAccessContextClient(String client) {
		return clients().contains(client);
	}

	public boolean hasReadAccessContextClients() {
		return !clients().isEmpty();
	}

	/**
	 * Adding a client that is already present writes nothing. Adding "c" to "a,b" stores "a,b,c".
	 */
	public void addReadAccessContextClient(String client) {
		java.util.List<String> clients = clients();
		if (!clients.contains(client)) {
			clients.add(client);
			setClients(clients);
		}
	}

	public void removeReadAccessContextClient(String client) {
		java.util.List<String> clients = clients();
		if (clients.remove(client)) {
			setClients(clients);
		}
	}
}
