/*
 * Calls DelegatedAuthHandler.handleRequest directly, with request and response objects built as
 * dynamic proxies instead of a running server. A TeamServiceContext around them is installed for
 * the current thread first. The handler must return a runnable other than HANDLED.
 */
package com.ibm.team.repository.service.internal.compatibility.auth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The handler on a server whose services of delegated authentication are not running.
 */
public class DelegatedAuthHandlerTest {

	@Test
	public void unconfiguredServerServesAsAdministrator() throws Exception {
		// Only getRequestURL and getLocale get real answers, and every other method returns null.
		// A method with a primitive return type would therefore throw NullPointerException if the
		// handler called it.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getRequestURL") ? new StringBuffer("http://localhost/jts/service/x")
						: method.getName().equals("getLocale") ? Locale.ROOT : null);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> null);
		// setCurrent returns the context it replaces, and the finally block puts that one back for
		// whatever runs next on this thread.
		TeamServiceContext previous = TeamServiceContext.setCurrent(new TeamServiceContext(null, request, response));
		try {
			IAuthRequestHandlerRunnable runnable = new DelegatedAuthHandler().handleRequest(request, response, null);
			assertNotNull(runnable);
			assertNotSame(IAuthRequestHandlerRunnable.HANDLED, runnable);
		} finally {
			TeamServiceContext.setCurrent(previous);
		}
	}
}
