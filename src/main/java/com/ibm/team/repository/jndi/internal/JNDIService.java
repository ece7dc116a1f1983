package com.ibm.team.repository.jndi.internal;

import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.AbstractService;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * The server's JNDI contexts, made with this bundle's class loader as the thread's context class loader.
 */
public class JNDIService extends AbstractService implements IJNDIService {

	/**
	 * A new context on each call, built from the JVM's JNDI environment.
	 */
	public Context getInitialContext() throws NamingException {
		return new InitialContext();
	}

	/**
	 * Each call makes a new directory context from the given location and credentials, with this
	 * class's loader. Nothing is cached or shared between callers.
	 */
	public DirContext getLDAPDirContext(String location, String userName, String password) throws NamingException {
		return new LDAPDirContextImpl(JNDIService.class.getClassLoader(), null, location, userName, password);
	}
}
