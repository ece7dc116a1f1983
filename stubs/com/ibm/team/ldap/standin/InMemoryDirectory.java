/*
 * Stand-in for the LDAP directory of an organisation, which the LDAP user registry reads: an
 * UnboundID in-memory directory on a localhost port, loaded from a small LDIF (user1/pw1 and
 * user2/pw2 under ou=people,dc=example,dc=com; the groups admins, with user1, and users, with both,
 * under ou=groups, whose uniqueMember values are the users' DNs).
 */
package com.ibm.team.ldap.standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetAddress;

/**
 * Start: {@code java com.ibm.team.ldap.standin.InMemoryDirectory <port>}; the server then
 * reads it with {@code ldap.registryLocation=ldap://localhost:<port>}.
 */
public class InMemoryDirectory {

	public static final String BASE_DN = "dc=example,dc=com"; //$NON-NLS-1$

	static final String LDIF = String.join("\n", //$NON-NLS-1$
			"dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"dn: ou=groups,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: groups", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"dn: uid=user1,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"objectClass: inetOrgPerson", "uid: user1", "cn: User One", "sn: One", "mail: user1@example.com", "userPassword: pw1", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"dn: uid=user2,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"objectClass: inetOrgPerson", "uid: user2", "cn: User Two", "sn: Two", "mail: user2@example.com", "userPassword: pw2", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: top", "objectClass: groupOfUniqueNames", "cn: admins", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"uniqueMember: uid=user1,ou=people,dc=example,dc=com", "", //$NON-NLS-1$ //$NON-NLS-2$
			"dn: cn=users,ou=groups,dc=example,dc=com", "objectClass: top", "objectClass: groupOfUniqueNames", "cn: users", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"uniqueMember: uid=user1,ou=people,dc=example,dc=com", "uniqueMember: uid=user2,ou=people,dc=example,dc=com", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final InMemoryDirectoryServer server;

	/**
	 * Makes the directory, listening on localhost at the port once started.
	 */
	public InMemoryDirectory(int port) throws LDAPException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setListenerConfigs(new InMemoryListenerConfig("ldap", InetAddress.getLoopbackAddress(), port, null, null, null)); //$NON-NLS-1$
		server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new LDIFReader(new BufferedReader(new StringReader(LDIF))));
	}

	public void start() throws LDAPException {
		server.startListening();
	}

	/**
	 * Stops listening and closes the connections; {@link #start()} listens again, with the same entries.
	 */
	public void stop() {
		server.shutDown(true);
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectory directory = new InMemoryDirectory(Integer.parseInt(args[0]));
		directory.start();
		System.out.println("LDAP directory listening on ldap://localhost:" + args[0] + '/'); //$NON-NLS-1$
	}
}
