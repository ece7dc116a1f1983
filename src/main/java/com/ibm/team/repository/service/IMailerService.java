package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributor;

import javax.mail.MessagingException;

/**
 * Sends mail through the SMTP server of the settings (mail.smtp.host, mail.smtp.port), from
 * mail.smtp.from. Without a host, mail is off.
 */
public interface IMailerService {

	/**
	 * False when no mail host is set; callers check this before building a mail to send.
	 */
	boolean isMailEnabled();

	/**
	 * The sender of the settings.
	 */
	MailSender getDefaultSender();

	/**
	 * Mails a text message to the addresses in to (separated by commas), with copies to cc (may be
	 * null).
	 */
	void sendMail(MailSender sender, String to, String subject, String message, String cc) throws MessagingException;

	/**
	 * Mails a text message to the contributor's address.
	 */
	void sendMailToContributor(MailSender sender, IContributor to, String subject, String message, String cc) throws MessagingException;
}
