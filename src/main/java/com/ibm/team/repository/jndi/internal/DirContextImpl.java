/*
 * Wraps a DirContext so that each of its operations runs with a chosen class loader installed as
 * the thread's context class loader. Every interface method forwards to initialContext through
 * call, for operations that return a value, or run, for void ones. Both helpers share one save,
 * swap, invoke and restore path, and the restore happens in a finally block. Nothing in this class
 * assigns the two protected fields, so both must be set before the first operation; a null
 * initialContext surfaces as a NullPointerException inside the wrapper, and the previous loader is
 * still put back.
 */
package com.ibm.team.repository.jndi.internal;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A directory context that hands every call to its initial context with the context class loader
 * set on the thread, restoring the previous one afterwards.
 */
public class DirContextImpl implements DirContext {

	/**
	 * The loader installed for the length of each forwarded operation; a null value leaves the
	 * thread with no context loader during the call.
	 */
	protected ClassLoader contextClassLoader;

	/**
	 * The context that every operation is forwarded to; results and exceptions from it pass
	 * through unchanged.
	 */
	protected DirContext initialContext;

	/**
	 * Declares NamingException so that the checked exception from the wrapped context reaches the
	 * caller as is, which Supplier could not declare.
	 */
	private interface Call<T> {
		T run() throws NamingException;
	}

	/**
	 * The void counterpart of Call, used by run for operations such as bind, unbind and close.
	 */
	private interface VoidCall {
		void run() throws NamingException;
	}

	/**
	 * If the thread's loader is A and contextClassLoader is B, the operation runs under B and the
	 * thread leaves with A again, whether the operation returns or throws.
	 */
	private <T> T call(Call<T> call) throws NamingException {
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			// The old loader is read before the swap so the finally block can restore exactly what
			// the caller had, even a null.
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			return call.run();
		} finally {
			// Without this restore, a pooled thread would keep B after the call and later,
			// unrelated code on that thread would load classes through it.
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}

	/**
	 * Adapts a VoidCall into a Call that returns null, so void operations go through the same save
	 * and restore path instead of duplicating it.
	 */
	private void run(final VoidCall call) throws NamingException {
		// The null from this lambda is discarded, so callers of run see no result.
		call(() -> {
			call.run();
			return null;
		});
	}

	/**
	 * JNDI resolves object factories through the thread's context class loader, so a lookup is run
	 * under the swapped loader.
	 */
	public Object lookup(Name name) throws NamingException {
		return call(() -> initialContext.lookup(name));
	}

	public Object lookup(String name) throws NamingException {
		return call(() -> initialContext.lookup(name));
	}

	public void bind(Name name, Object obj) throws NamingException {
		run(() -> initialContext.bind(name, obj));
	}

	public void bind(String name, Object obj) throws NamingException {
		run(() -> initialContext.bind(name, obj));
	}

	/**
	 * Rebind replaces any existing binding for the name, whereas bind on an existing name fails in
	 * the wrapped context with a NamingException.
	 */
	public void rebind(Name name, Object obj) throws NamingException {
		run(() -> initialContext.rebind(name, obj));
	}

	public void rebind(String name, Object obj) throws NamingException {
		run(() -> initialContext.rebind(name, obj));
	}

	public void unbind(Name name) throws NamingException {
		run(() -> initialContext.unbind(name));
	}

	public void unbind(String name) throws NamingException {
		run(() -> initialContext.unbind(name));
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		run(() -> initialContext.rename(oldName, newName));
	}

	public void rename(String oldName, String newName) throws NamingException {
		run(() -> initialContext.rename(oldName, newName));
	}

	/**
	 * The returned enumeration is iterated after call has restored the previous loader, so results
	 * fetched lazily while iterating run under the caller's loader, not contextClassLoader.
	 */
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		return call(() -> initialContext.list(name));
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		return call(() -> initialContext.list(name));
	}

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		return call(() -> initialContext.listBindings(name));
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		return call(() -> initialContext.listBindings(name));
	}

	public void destroySubcontext(Name name) throws NamingException {
		run(() -> initialContext.destroySubcontext(name));
	}

	public void destroySubcontext(String name) throws NamingException {
		run(() -> initialContext.destroySubcontext(name));
	}

	/**
	 * Returns the wrapped context's new subcontext directly, so operations on it are not run under
	 * the swapped loader.
	 */
	public javax.naming.Context createSubcontext(Name name) throws NamingException {
		return call(() -> initialContext.createSubcontext(name));
	}

	public javax.naming.Context createSubcontext(String name) throws NamingException {
		return call(() -> initialContext.createSubcontext(name));
	}

	public Object lookupLink(Name name) throws NamingException {
		return call(() -> initialContext.lookupLink(name));
	}

	public Object lookupLink(String name) throws NamingException {
		return call(() -> initialContext.lookupLink(name));
	}

	public NameParser getNameParser(Name name) throws NamingException {
		return call(() -> initialContext.getNameParser(name));
	}

	public NameParser getNameParser(String name) throws NamingException {
		return call(() -> initialContext.getNameParser(name));
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		return call(() -> initialContext.composeName(name, prefix));
	}

	public String composeName(String name, String prefix) throws NamingException {
		return call(() -> initialContext.composeName(name, prefix));
	}

	/**
	 * Returns the property's previous value from the wrapped context, or null if it had none; the
	 * change affects the wrapped context's own environment.
	 */
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		return call(() -> initialContext.addToEnvironment(propName, propVal));
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return call(() -> initialContext.removeFromEnvironment(propName));
	}

	/**
	 * The table comes straight from the wrapped context, with no copy made here.
	 */
	public Hashtable<?, ?> getEnvironment() throws NamingException {
		return call(() -> initialContext.getEnvironment());
	}

	/**
	 * Closes the wrapped context itself, under the swapped loader like any other operation; later
	 * calls go to the closed context.
	 */
	public void close() throws NamingException {
		run(() -> initialContext.close());
	}

	public String getNameInNamespace() throws NamingException {
		return call(() -> initialContext.getNameInNamespace());
	}

	public Attributes getAttributes(Name name) throws NamingException {
		return call(() -> initialContext.getAttributes(name));
	}

	public Attributes getAttributes(String name) throws NamingException {
		return call(() -> initialContext.getAttributes(name));
	}

	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
		return call(() -> initialContext.getAttributes(name, attrIds));
	}

	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		return call(() -> initialContext.getAttributes(name, attrIds));
	}

	/**
	 * modOp is passed through unchecked; the wrapped context decides what an unknown value does.
	 */
	public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
		run(() -> initialContext.modifyAttributes(name, modOp, attrs));
	}

	public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
		run(() -> initialContext.modifyAttributes(name, modOp, attrs));
	}

	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		run(() -> initialContext.modifyAttributes(name, mods));
	}

	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		run(() -> initialContext.modifyAttributes(name, mods));
	}

	public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
		run(() -> initialContext.bind(name, obj, attrs));
	}

	public void bind(String name, Object obj, Attributes attrs) throws NamingException {
		run(() -> initialContext.bind(name, obj, attrs));
	}

	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
		run(() -> initialContext.rebind(name, obj, attrs));
	}

	public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
		run(() -> initialContext.rebind(name, obj, attrs));
	}

	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
		return call(() -> initialContext.createSubcontext(name, attrs));
	}

	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
		return call(() -> initialContext.createSubcontext(name, attrs));
	}

	/**
	 * Schema contexts are returned unwrapped, so calls on them are not covered by the loader swap.
	 */
	public DirContext getSchema(Name name) throws NamingException {
		return call(() -> initialContext.getSchema(name));
	}

	public DirContext getSchema(String name) throws NamingException {
		return call(() -> initialContext.getSchema(name));
	}

	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		return call(() -> initialContext.getSchemaClassDefinition(name));
	}

	public DirContext getSchemaClassDefinition(String name) throws NamingException {
		return call(() -> initialContext.getSchemaClassDefinition(name));
	}

	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		return call(() -> initialContext.search(name, matchingAttributes, attributesToReturn));
	}

	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		return call(() -> initialContext.search(name, matchingAttributes, attributesToReturn));
	}

	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException {
		return call(() -> initialContext.search(name, matchingAttributes));
	}

	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException {
		return call(() -> initialContext.search(name, matchingAttributes));
	}

	/**
	 * As with list, the loader is only swapped while the search is started; reading further
	 * results from the enumeration runs under the caller's loader.
	 */
	public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException {
		return call(() -> initialContext.search(name, filter, cons));
	}

	public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException {
		return call(() -> initialContext.search(name, filter, cons));
	}

	public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return call(() -> initialContext.search(name, filterExpr, filterArgs, cons));
	}

	/**
	 * filterArgs fill the placeholders in filterExpr inside the wrapped context; this wrapper does
	 * no substitution or escaping of its own.
	 */
	public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return call(() -> initialContext.search(name, filterExpr, filterArgs, cons));
	}
}
