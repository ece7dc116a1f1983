/*
 * Stand-in for a floating-licence server, which holds purchased floating licences and leases
 * them to other servers. No licence key can be had, so this stand-in holds none: it lists no
 * licences, has none in use, refuses every checkout, knows no lease and takes any lease back.
 */
package com.ibm.team.floatinglicense.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers the floating-licence REST calls under
 * {@code /jts/service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService/}.
 * Start: {@code java com.ibm.team.floatinglicense.standin.RefusingFloatingLicenseServer <port>}.
 */
public class RefusingFloatingLicenseServer {

	public static final String ROOT = "/jts/"; //$NON-NLS-1$

	private static final String SERVICE = ROOT + "service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService/"; //$NON-NLS-1$

	private static final String REFUSAL = "The floating license server has no license to lease."; //$NON-NLS-1$

	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new RefusingFloatingLicenseServer().start(Integer.parseInt(args[0]));
	}

	/** Listens on the port of this machine; 0 picks a free one. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0); //$NON-NLS-1$
		server.createContext(SERVICE, this::handle);
		// the root services a friend is known by; this server offers no OAuth of its own
		server.createContext(ROOT + "rootservices", exchange -> answer(exchange, 200, "application/rdf+xml", //$NON-NLS-1$ //$NON-NLS-2$
				"<rdf:Description xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"/>")); //$NON-NLS-1$
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String rest = exchange.getRequestURI().getPath().substring(SERVICE.length());
		String method = exchange.getRequestMethod();
		String[] segments = rest.split("/"); //$NON-NLS-1$
		if (rest.equals("licenses") && method.equals("GET")) { //$NON-NLS-1$ //$NON-NLS-2$
			answer(exchange, 200, "{\"floatingLicenses\":[]}"); //$NON-NLS-1$
		} else if (segments.length == 3 && segments[0].equals("licenses") && segments[2].equals("in-use")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (method.equals("POST")) { //$NON-NLS-1$
				answer(exchange, 503, "{\"errorClass\":\"com.ibm.team.repository.common.LicenseNotGrantedException\",\"errorMessage\":\"" //$NON-NLS-1$
						+ REFUSAL + "\",\"errorCode\":503}"); //$NON-NLS-1$
			} else {
				answer(exchange, 200, "{\"used\":0,\"checkouts\":[]}"); //$NON-NLS-1$
			}
		} else if (segments.length == 4 && segments[0].equals("licenses") && segments[2].equals("in-use") && method.equals("DELETE")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			answer(exchange, 200, "{}"); //$NON-NLS-1$
		} else {
			answer(exchange, 404, "{\"errorClass\":\"com.ibm.team.repository.common.TeamRepositoryException\",\"errorMessage\":\"No such lease or license: " //$NON-NLS-1$
					+ rest.replace("\"", "") + "\",\"errorCode\":404}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		answer(exchange, status, "application/json", json); //$NON-NLS-1$
	}

	private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
