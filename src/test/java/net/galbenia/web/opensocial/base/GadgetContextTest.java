package net.galbenia.web.opensocial.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The security token of a gadget's request: from the query, else the Referer's query, else the
 * posted form.
 */
public class GadgetContextTest {

	/**
	 * A request with the query string, the Referer header and the parameters the servlet
	 * container reads from the query and the posted form.
	 */
	private static HttpServletRequest request(String query, String referer, Map<String, String> parameters) {
		// Any other method of the request, and any header but Referer, answers null.
		return (HttpServletRequest) Proxy.newProxyInstance(GadgetContextTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getQueryString":
						return query;
					case "getHeader":
						return "Referer".equals(args[0]) ? referer : null;
					case "getParameter":
						return parameters.get(args[0]);
					default:
						return null;
					}
				});
	}

	/**
	 * A request without a token gives null rather than an exception.
	 */
	private static String token(HttpServletRequest request) {
		SecureToken token = GadgetContext.forRequest(request).token;
		return token == null ? null : token.getToken();
	}

	@Test
	public void theTokenComesFromTheQueryTheRefererOrThePostedForm() {
		assertEquals("abc", token(request("st=abc", null, Map.of("st", "abc"))));
		assertEquals("def", token(request(null, "http://host/gadget?x=1&st=def", Map.of())));
		assertEquals("ghi", token(request(null, null, Map.of("st", "ghi"))));
		// The text "undefined" counts as no token.
		assertNull(token(request("st=undefined", null, Map.of("st", "undefined"))));
	}

	@Test
	public void anEmptyTokenFallsBackAndIsNoToken() {
		// An empty st in the Referer falls back to the posted form. An empty st everywhere gives
		// no token.
		assertEquals("ghi", token(request(null, "http://host/gadget?st=", Map.of("st", "ghi"))));
		assertNull(token(request("st=", null, Map.of("st", ""))));
	}
}
