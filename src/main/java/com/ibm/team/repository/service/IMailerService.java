package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributor;

import javax.mail.MessagingException;

/**
 * Sends mail, when the server's mail settings name a host.
 */
public interface IMailerService {

	boolean isMailEnabled();

	MailSender getDefaultSender();

	void sendMail(MailSender sender, String to, String subject, String message, String cc) throws MessagingException;

	void sendMailToContributor(MailSender sender, IContributor to, String subject, String message, String cc) throws MessagingException;
}
