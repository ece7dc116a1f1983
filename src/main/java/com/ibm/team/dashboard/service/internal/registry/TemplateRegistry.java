package com.ibm.team.dashboard.service.internal.registry;

import com.ibm.team.jfs.app.http.HttpBadRequestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The dashboard templates, one a type, read from templates/&lt;type&gt;.xml beside this class.
 */
public class TemplateRegistry {

	private TemplateRegistry() {
	}

	/**
	 * @throws HttpBadRequestException if there is no template of the type
	 */
	public static Template getTemplate(String type, String projectAreaId, String teamAreaId, String processId, Locale locale)
			throws IOException {
		// The pattern admits only word characters, '.' and '-', so no '/' can lead outside
		// templates/. A type that fails the pattern is reported as unknown. For example, "team"
		// reads templates/team.xml.
		InputStream in = type.matches("[\\w.-]+") ? TemplateRegistry.class.getResourceAsStream("templates/" + type + ".xml") : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (in == null) {
			throw new HttpBadRequestException("Unknown dashboard type '" + type + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// Decoded as UTF-8 whatever the platform's default charset.
			return new Template(type, new String(out.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			// Closed even when reading fails.
			in.close();
		}
	}
}
