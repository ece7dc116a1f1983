package com.ibm.team.process.internal.common.rest.representations.admin;

/**
 * What a fronting application is told about a project area made or initialized for it: its URL,
 * and its template or the provider of its process, as XML.
 */
public class ProjectAreaNotificationRepresentation {

	/**
	 * The project area that provides a process.
	 */
	public static class ProcessProvider {
		public String processTemplateID;
		public String url;
	}

	public String url;
	public String processTemplateID;
	public ProcessProvider processProvider;

	public String toXmlString() {
		StringBuilder xml = new StringBuilder("<projectAreaNotification>"); //$NON-NLS-1$
		element(xml, "url", url); //$NON-NLS-1$
		element(xml, "processTemplateID", processTemplateID); //$NON-NLS-1$
		// Without a provider, only the top-level url and processTemplateID appear.
		if (processProvider != null) {
			xml.append("<processProvider>"); //$NON-NLS-1$
			element(xml, "url", processProvider.url); //$NON-NLS-1$
			element(xml, "processTemplateID", processProvider.processTemplateID); //$NON-NLS-1$
			xml.append("</processProvider>"); //$NON-NLS-1$
		}
		return xml.append("</projectAreaNotification>").toString(); //$NON-NLS-1$
	}

	private static void element(StringBuilder xml, String name, String value) {
		// A null value writes no element at all, not an empty one.
		if (value != null) {
			// & is escaped before < so that the & of each new &lt; is not escaped again; "a<b&c"
			// becomes "a&lt;b&amp;c".
			xml.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(name).append('>'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
	}
}
