package com.ibm.team.process.internal.service;

import static com.ibm.team.process.internal.service.ProcessServiceTest.asAdmin;
import static com.ibm.team.process.internal.service.ProcessServiceTest.storeProjectArea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web UI process service over HTTP, from the server's start.
 */
public class ProcessWebUIServiceHttpTest {

	private static final ServerFixture server = new ServerFixture();

	@BeforeClass
	public static void startServer() throws Exception {
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Status, then the body. */
	static String[] http(String method, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort()
				+ "/jts/service/com.ibm.team.process.internal.service.web.IProcessWebUIService/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Jazz-CSRF-Prevent", "1");
		c.setRequestProperty("Accept", "application/json");
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ADMIN:ADMIN".getBytes(StandardCharsets.UTF_8)));
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		return new String[] { String.valueOf(status), bytes.toString(StandardCharsets.UTF_8) };
	}

	private static void show(String[] r) {
		System.out.println("### " + r[0] + " " + (r[1].length() > 1500 ? r[1].substring(0, 1500) : r[1]));
	}

	@Test
	public void explore() throws Exception {
		final String[] pa = new String[1];
		asAdmin(() -> {
			IProjectArea alpha = storeProjectArea("WebAlpha");
			pa[0] = alpha.getItemId().getUuidValue();
		});
		show(http("GET", "allProjectAreas?userId=ADMIN", null));
		show(http("GET", "projectAreaByUUID?uuid=" + pa[0], null));
		show(http("GET", "projectAreaByUUID?uuid=x", null));
		show(http("GET", "projectAreasPaged?pageSize=2", null));
		show(http("GET", "processDefinitions?pageSize=5&pageNum=0", null));
		show(http("GET", "mailerServiceStatus", null));
		show(http("GET", "remoteEnterpriseProcessUpdateStatus?uuid=" + pa[0], null));
		show(http("POST", "accessGroup", "itemId=new&name=G1&members=" + java.net.URLEncoder.encode("{\"itemId\":\"" + com.ibm.team.repository.common.model.Contributor.ADMIN_UUID.getUuidValue() + "\",\"type\":2,\"action\":1}", "UTF-8")));
		show(http("GET", "accessGroupsPaged?pageSize=5", null));
		show(http("POST", "accessGroup", "itemId=new"));
		show(http("GET", "membersPaged?processAreaItemId=" + pa[0] + "&pageSize=2", null));
		show(http("GET", "contributors?searchTerm=%25ADM%25&pageSize=10", null));
		show(http("GET", "processProviderContainers", null));
		show(http("POST", "teamArea", "itemId=new&name=T1&jsonParentProcessArea=" + java.net.URLEncoder.encode("{\"type\":\"projectArea\",\"itemId\":\"" + pa[0] + "\"}", "UTF-8")));
	}
}
