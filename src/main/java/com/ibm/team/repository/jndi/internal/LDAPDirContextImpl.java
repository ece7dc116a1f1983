/*
 * Wraps a JNDI InitialLdapContext so that each LDAP operation runs with a given class loader as
 * the thread context class loader. The constructor builds the environment from system properties
 * and arguments. It then creates the context, either through a supplied constructor or directly.
 * Every LdapContext method here swaps in the stored loader, delegates to the wrapped context, and
 * restores the caller's loader in a finally block.
 */
package com.ibm.team.repository.jndi.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPDirContextImpl extends DirContextImpl implements LdapContext {

	private static final Log LOGGER = LogFactory.getLog(LDAPDirContextImpl.class);

	public static final String BUNDLE_CONTEXT = "osgi.service.jndi.bundleContext"; //$NON-NLS-1$

	/**
	 * A non-null initialContextConstructor is called reflectively with the same arguments as
	 * InitialLdapContext(Hashtable, Control[]). Without it, the JDK class is instantiated
	 * directly.
	 */
	public LDAPDirContextImpl(ClassLoader contextClassLoader, Constructor<InitialLdapContext> initialContextConstructor, String location, String userName,
			String password) throws NamingException {

		this.contextClassLoader = contextClassLoader;
		// The caller's loader is saved so the finally block can put it back even when context
		// creation fails.
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		Hashtable<String, Object> env = new Hashtable<String, Object>(7);

		try {
			// JNDI loads the context factory class through the thread context class loader, so the
			// factory named below must be visible to the supplied loader.
			Thread.currentThread().setContextClassLoader(contextClassLoader);

			// Each setting can be overridden by a system property. The JNDI LDAP timeouts are in
			// milliseconds, so the defaults are 30 seconds to connect and 10 seconds to read.
			String contextFactory = System.getProperty("com.ibm.team.ldap.contextFactory", "com.sun.jndi.ldap.LdapCtxFactory"); //$NON-NLS-1$
			String connectTimeout = System.getProperty("com.ibm.team.ldap.connectTimeout", "30000"); //$NON-NLS-1$
			String readTimeout = System.getProperty("com.ibm.team.ldap.readTimeout", "10000"); //$NON-NLS-1$

			LOGGER.debug("Context Factory used = " + contextFactory); //$NON-NLS-1$
			// With a null location no provider URL is set, and the factory's own default applies.
			if (location != null)
				env.put(Context.PROVIDER_URL, location);
			env.put("com.sun.jndi.ldap.connect.timeout", connectTimeout); //$NON-NLS-1$
			env.put("com.sun.jndi.ldap.read.timeout", readTimeout); //$NON-NLS-1$
			env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);

			// Principal and credentials are added only for a non-null, non-blank user name. A name
			// of only spaces leaves both out.
			if ((userName != null) && (userName.trim().length() != 0)) {
				env.put(Context.SECURITY_PRINCIPAL, userName);
				env.put(Context.SECURITY_CREDENTIALS, password);
			}
			
			if (initialContextConstructor != null) {
				// The null argument means no connection request controls are passed.
				initialContext = initialContextConstructor.newInstance(env, null);
			} else {
				initialContext = new InitialLdapContext(env, null);
			}

		} catch (IllegalArgumentException e) {
			LOGGER.error("Error creating a initial context", e); //$NON-NLS-1$
			throw new NamingException(e.getMessage());
		} catch (InstantiationException e) {
			LOGGER.error("Error creating a initial context", e); //$NON-NLS-1$
			throw new NamingException(e.getMessage());
		} catch (IllegalAccessException e) {
			LOGGER.error("Error creating a initial context", e); //$NON-NLS-1$
			throw new NamingException(e.getMessage());
		} catch (InvocationTargetException e) {
			// A NamingException cause is rethrown as is; any other cause is logged and
			// reported as a NamingException.
			LOGGER.error("Error creating a initial context", e.getCause()); //$NON-NLS-1$
			if (e.getCause() instanceof NamingException) {
				throw (NamingException)e.getCause();
			}
			throw new NamingException(String.valueOf(e.getCause()));
		} finally {
			// Restoring in finally keeps the replaced loader from leaking into the caller's thread
			// on every exit path.
			Thread.currentThread().setContextClassLoader(oldCl);
		}

	}

	@Override
	public ExtendedResponse extendedOperation(ExtendedRequest request) throws NamingException {
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			// The cast relies on the constructor having stored an InitialLdapContext, or an
			// instance produced by the InitialLdapContext constructor.
			return ((InitialLdapContext) initialContext).extendedOperation(request);
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}

	@Override
	public Control[] getConnectControls() throws NamingException {
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			return ((InitialLdapContext) initialContext).getConnectControls();
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}

	@Override
	public Control[] getRequestControls() throws NamingException {
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			return ((InitialLdapContext) initialContext).getRequestControls();
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}

	@Override
	public Control[] getResponseControls() throws NamingException {
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			return ((InitialLdapContext) initialContext).getResponseControls();
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}

	@Override
	public LdapContext newInstance(Control[] requestControls) throws NamingException {
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			return ((InitialLdapContext) initialContext).newInstance(requestControls);
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}

	/**
	 * Reconnecting runs under the stored loader too, because it may contact the server and load
	 * factory classes again.
	 */
	@Override
	public void reconnect(Control[] connCtls) throws NamingException {
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			((InitialLdapContext) initialContext).reconnect(connCtls);
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}

	@Override
	public void setRequestControls(Control[] requestControls) throws NamingException {
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			((InitialLdapContext) initialContext).setRequestControls(requestControls);
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}
}
