/*
 * Sends plain-text UTF-8 mail through javax.mail, reading the SMTP host, port and default sender
 * from the service's configuration properties on each call. Mail counts as enabled only when the
 * trimmed host is not empty. When it is enabled, sendMail builds a fresh session from the host and
 * port, sets the sender, recipients, subject and date, and hands the message to Transport.send.
 * Mail to a contributor goes to the contributor's e-mail address.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.MailSender;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The mailer over javax.mail: the SMTP server mail.smtp.host (none: mail is off) and
 * mail.smtp.port; the sender mail.smtp.from, named mail.smtp.fromName.
 */
public class MailerService extends AbstractService implements IMailerService {

	/**
	 * A missing host counts as empty, so callers can test the length without a null check.
	 */
	private String getHost() {
		String host = getStringConfigProperty("mail.smtp.host"); //$NON-NLS-1$
		return host == null ? "" : host.trim(); //$NON-NLS-1$
	}

	public boolean isMailEnabled() {
		return getHost().length() > 0;
	}

	public MailSender getDefaultSender() {
		return new MailSender(getStringConfigProperty("mail.smtp.fromName"), getStringConfigProperty("mail.smtp.from")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void sendMail(MailSender sender, String to, String subject, String message, String cc) throws MessagingException {
		if (!isMailEnabled()) {
			throw new MessagingException("No mail server is set (mail.smtp.host)"); //$NON-NLS-1$
		}
		Properties properties = new Properties();
		properties.put("mail.smtp.host", getHost()); //$NON-NLS-1$
		properties.put("mail.smtp.port", getStringConfigProperty("mail.smtp.port").trim()); //$NON-NLS-1$ //$NON-NLS-2$
		MimeMessage mail = new MimeMessage(Session.getInstance(properties));
		try {
			// Encodes the sender's name as UTF-8 in the From header, and rethrows an encoding
			// failure as a MessagingException so that callers handle only one exception type.
			mail.setFrom(new InternetAddress(sender.getAddress(), sender.getName(), "UTF-8")); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new MessagingException(e.getMessage(), e);
		}
		// InternetAddress.parse accepts a comma-separated list, so one string can name several
		// recipients.
		mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null) {
			mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		mail.setSubject(subject, "UTF-8"); //$NON-NLS-1$
		mail.setSentDate(new Date());
		mail.setText(message, "UTF-8"); //$NON-NLS-1$
		Transport.send(mail);
	}

	public void sendMailToContributor(MailSender sender, IContributor to, String subject, String message, String cc) throws MessagingException {
		sendMail(sender, to.getEmailAddress(), subject, message, cc);
	}
}
