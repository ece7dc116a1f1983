/*
 * Checks two pieces without a server. The first is how a composite ETag joins and splits its
 * mappings and storage halves. The second is how a dashboard is built from a template, its
 * placeholders filled from a map and the result validated.
 */
package com.ibm.team.dashboard.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.dashboard.service.internal.jfs.DashboardResource;
import com.ibm.team.dashboard.service.internal.registry.Template;
import com.ibm.team.dashboard.service.internal.registry.TemplateRegistry;
import com.ibm.team.dashboard.service.internal.util.CompositeETag;
import com.ibm.team.dashboard.service.internal.util.URLUtil;
import com.ibm.team.jfs.app.http.HttpBadRequestException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * The composite ETag of dashboards and the making of a dashboard from its template.
 */
public class DashboardTemplateAndETagTest {

	@Test
	public void compositeETag() {
		CompositeETag etag = new CompositeETag("\"m1\"", "\"r:2\"");
		assertEquals("\"m1:r:2\"", etag.getValue());
		// Parsing splits at the first colon only, so the storage half may itself contain colons,
		// as r:2 does.
		CompositeETag parsed = new CompositeETag(etag.getValue());
		assertEquals("\"m1\"", parsed.getMappingsETag());
		assertEquals("\"r:2\"", parsed.getStorageETag());
		// A weak tag with no colon has no mappings half, and the W/ prefix is dropped from the
		// storage half.
		CompositeETag storageOnly = new CompositeETag("W/\"rev\"");
		assertNull(storageOnly.getMappingsETag());
		assertEquals("\"rev\"", storageOnly.getStorageETag());
		// With no mappings half, the unquoted storage value is returned quoted on its own.
		assertEquals("\"rev\"", new CompositeETag(null, "rev").getValue());
	}

	@Test
	public void miniTemplateMakesAValidDashboard() throws Exception {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("dashboard", "Dashboard");
		// The scope contains & and <, so the output can show that substituted values are
		// XML-escaped.
		vars.put("scope", "Jo & <Co>");
		vars.put("scope-url", "http://localhost/jts/users/jo");
		// The literal ${0} is passed as the viewlet id, leaving a slot in the URL pattern that the
		// template fills per viewlet, as the welcome viewlet's URL shows.
		vars.put("viewlet-definition-url", URLUtil.getViewletDefinitionURL("${0}", "http://localhost/jts", true));
		vars.put("viewlet-icon-url", URLUtil.getViewletIconURL("${0}", "http://localhost/jts"));
		DashboardResource resource = new DashboardFactory().newDashboard(TemplateRegistry.getTemplate("mini", null, null, null, Locale.ENGLISH), vars);
		resource.validate();
		assertEquals("http://localhost/jts/users/jo", resource.getRelation());
		String content = new String(resource.getContent(), StandardCharsets.UTF_8);
		assertTrue(content, content.contains("Dashboard: Jo &amp; &lt;Co&gt;"));
		assertTrue(content, content.contains("http://localhost/jts/service/com.ibm.team.dashboard.viewlets/com.ibm.team.dashboard.viewlets.welcome\""));
		try {
			// A name with a parent-directory step is refused with 400 rather than looked up.
			TemplateRegistry.getTemplate("../mini", null, null, null, Locale.ENGLISH);
			fail();
		} catch (HttpBadRequestException e) {
			assertEquals(400, e.getStatusCode());
		}
		try {
			// A placeholder with no value in the map fails, and the message names the placeholder.
			new DashboardFactory().newDashboard(new Template("t", "<a>${nosuch}</a>"), vars);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("${nosuch}"));
		}
		// A template without jdb:relation still builds; only validate rejects it.
		DashboardResource noRelation = new DashboardFactory().newDashboard(new Template("t",
				"<rdf:RDF xmlns:rdf=\"" + DashboardResource.RDF + "\" xmlns:jdb=\"" + DashboardResource.JDB + "\"><jdb:Dashboard/></rdf:RDF>"), vars);
		try {
			noRelation.validate();
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("jdb:relation"));
		}
	}
}
