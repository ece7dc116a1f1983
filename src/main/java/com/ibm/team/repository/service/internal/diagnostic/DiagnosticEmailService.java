/*
 * Builds a plain-text report of the visible diagnostics and sends it over SMTP when an
 * administrator asks. It checks the configuration first. It then pairs each visible descriptor
 * from DiagnosticRegistry with the newest result from IDiagnosticResultService, and finally builds
 * one MimeMessage from the config properties and hands it to Transport.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mails the last results of the visible diagnostics, one line each, to the administrators'
 * address (mail.admin.address) through the SMTP server mail.smtp.host and mail.smtp.port, from
 * mail.smtp.from. Without a host, mail is off.
 */
public class DiagnosticEmailService extends AbstractService implements IDiagnosticEmailService {

	public void sendUserInitiatedAdminEmail() throws TeamRepositoryException {
		String host = getStringConfigProperty("mail.smtp.host"); //$NON-NLS-1$
		String to = getStringConfigProperty("mail.admin.address"); //$NON-NLS-1$
		// Fails before any report is built when the host or recipient is null or only whitespace,
		// so a blank setting counts as unset.
		if (host == null || host.trim().length() == 0 || to == null || to.trim().length() == 0) {
			throw new TeamRepositoryException("No mail server or administrators' address is set"); //$NON-NLS-1$
		}
		StringBuilder text = new StringBuilder();
		for (DiagnosticDescriptor descriptor : DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions()) {
			if (!descriptor.isVisible()) {
				continue;
			}
			List<DiagnosticTestResultItem> results = getService(IDiagnosticResultService.class).getAllResultsForTest(descriptor.getId());
			text.append(descriptor.getTitle()).append(": "); //$NON-NLS-1$
			// The result service keeps at most the latest result, so an empty list means the
			// diagnostic has not produced one since that service started.
			if (results.isEmpty()) {
				text.append("not run\n"); //$NON-NLS-1$
			} else {
				DiagnosticTestResultItem result = results.get(0);
				// A line reads title, status, execution time in parentheses, then long
				// description: a title Disk with status OK gives "Disk: OK (<time>)
				// <description>".
				text.append(result.getStatus()).append(" (").append(result.getExecutionTime()).append(") ") //$NON-NLS-1$ //$NON-NLS-2$
						.append(result.getLongStatusDescription()).append('\n');
			}
		}
		Properties properties = new Properties();
		properties.put("mail.smtp.host", host.trim()); //$NON-NLS-1$
		properties.put("mail.smtp.port", getStringConfigProperty("mail.smtp.port").trim()); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			message.setFrom(new InternetAddress(getStringConfigProperty("mail.smtp.from"))); //$NON-NLS-1$
			// InternetAddress.parse accepts a comma-separated list, so the admin address may name
			// several recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject("Server diagnostics"); //$NON-NLS-1$
			message.setSentDate(new Date());
			message.setText(text.toString(), "UTF-8"); //$NON-NLS-1$
			Transport.send(message);
		} catch (MessagingException e) {
			// Wraps any JavaMail failure, from parsing an address to the SMTP send, in the
			// service's checked exception.
			throw new TeamRepositoryException("Could not mail the diagnostics' results", e); //$NON-NLS-1$
		}
	}
}
