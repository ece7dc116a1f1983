package com.ibm.team.repository.service.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * An HTML page read from a UTF-8 resource, in which ${name} stands for a value given by
 * {@link #substitute(String, String)}; the values are HTML-escaped.
 */
public class Template {

	private String text;

	private Template(String text) {
		this.text = text;
	}

	/**
	 * Reads the template from a resource beside the class.
	 */
	public static Template loadTemplate(String name, Class<?> owner) throws IOException {
		InputStream in = owner.getResourceAsStream(name);
		if (in == null) {
			throw new FileNotFoundException(name);
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever the platform's default charset.
			return new Template(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	/**
	 * Puts the value, HTML-escaped, in the place of each ${name}.
	 */
	public void substitute(String name, String value) {
		// & is replaced first so the entities added after it are not escaped again. A null value
		// is written as "null".
		String escaped = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		// Every occurrence is replaced. A value holding ${other} is itself replaced by a later
		// substitute of other.
		text = text.replace("${" + name + '}', escaped); //$NON-NLS-1$
	}

	public byte[] getBytes(String charset) throws UnsupportedEncodingException {
		return text.getBytes(charset);
	}
}
