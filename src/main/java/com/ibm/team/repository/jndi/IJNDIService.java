package com.ibm.team.repository.jndi;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Service that gives access to the server's JNDI naming context.
 */
public interface IJNDIService {

    /**
     * @return the initial context of the server's JNDI name space
     * @throws NamingException if the context cannot be created
     */
    Context getInitialContext() throws NamingException;

    /**
     * @return a context of the LDAP directory at the location (an ldap:// URL), bound as the user
     *         with the password, or anonymously for a blank user
     * @throws NamingException if the directory cannot be reached or refuses the credentials
     *         ({@link javax.naming.AuthenticationException})
     */
    DirContext getLDAPDirContext(String location, String userName, String password) throws NamingException;
}
