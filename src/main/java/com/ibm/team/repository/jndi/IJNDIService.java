package com.ibm.team.repository.jndi;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Service that gives access to the server's JNDI naming context.
 */
public interface IJNDIService {

    /**
     * @return the initial context of the server's JNDI name space
     * @throws NamingException if the context cannot be created
     */
    Context getInitialContext() throws NamingException;
}
