/*
 * Checks that ServletService registers and unregisters servlets with whatever HttpService is
 * registered in the bundle context of ServiceRegistry. A dynamic proxy is registered as that
 * service and records each call, and the recorded list must show both calls in order.
 */
package net.galbenia.ajax.internal.util;

import static org.junit.Assert.assertEquals;

import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;

/**
 * Servlets registered with, and unregistered from, an HttpService registered in the server's framework.
 */
public class ServletServiceTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	@Test
	public void registersAndUnregistersWithHttpService() throws Exception {
		List<String> calls = new ArrayList<String>();
		HttpServlet servlet = new HttpServlet() {
			private static final long serialVersionUID = 1L;
		};
		Object httpService = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpService.class }, (proxy, method, args) -> {
			// Records the method name and first argument, and adds servlet only when the second
			// argument is the very servlet passed in. The proxy answers null for every call.
			calls.add(method.getName() + ' ' + args[0] + (args.length > 1 && args[1] == servlet ? " servlet" : ""));
			return null;
		});
		ServiceRegistration registration = ServiceRegistry.getInstance().getBundleContext().registerService(HttpService.class.getName(), httpService, null);
		try {
			ServletService.registerServlet("/x", servlet);
			ServletService.unregisterServlet("/x");
		} finally {
			// The service is unregistered in finally so the proxy does not stay in the framework.
			registration.unregister();
		}
		assertEquals("[registerServlet /x servlet, unregister /x]", calls.toString());
	}
}
