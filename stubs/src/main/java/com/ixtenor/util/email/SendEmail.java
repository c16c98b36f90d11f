/* Stand-in for the suite server's com.ixtenor.util.email.SendEmail: builds a text or HTML message (optionally
   with attachments) and sends it with javax.mail to the SMTP server of the given EmailServerInfo
   (tsutil host stand-in). */
package com.ixtenor.util.email;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileTypeMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SendEmail
{
	private static final String charset = "UTF-8";

	private final String from;
	private final String to;
	private final String subject;
	private final EmailServerInfo serverInfo;
	private String cc;
	private String bcc;
	private Session session;

	public SendEmail(String from, String to, String subject, EmailServerInfo serverInfo)
	{
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.serverInfo = serverInfo;
	}

	/** Comma separated addresses, or null. */
	public void setCc(String cc)
	{
		this.cc = cc;
	}

	/** Comma separated addresses, or null. */
	public void setBcc(String bcc)
	{
		this.bcc = bcc;
	}

	public void sendText(String body) throws MessagingException
	{
		MimeMessage message = createMessage();
		message.setText(body == null ? "" : body, charset);
		send(message);
	}

	public void sendHtml(String body) throws MessagingException
	{
		MimeMessage message = createMessage();
		message.setContent(body == null ? "" : body, "text/html; charset=" + charset);
		send(message);
	}

	public void sendAttachments(String body, Hashtable<String, byte[]> attachments) throws MessagingException
	{
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setText(body == null ? "" : body, charset);
		sendMultipart(bodyPart, attachments);
	}

	public void sendHtmlAttachments(String body, Hashtable<String, byte[]> attachments) throws MessagingException
	{
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setContent(body == null ? "" : body, "text/html; charset=" + charset);
		sendMultipart(bodyPart, attachments);
	}

	private void sendMultipart(MimeBodyPart bodyPart, Hashtable<String, byte[]> attachments)
			throws MessagingException
	{
		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(bodyPart);
		if (attachments != null)
		{
			for (Map.Entry<String, byte[]> entry : attachments.entrySet())
			{
				String name = entry.getKey();
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(entry.getValue(),
						FileTypeMap.getDefaultFileTypeMap().getContentType(name))));
				part.setFileName(new java.io.File(name).getName());
				multipart.addBodyPart(part);
			}
		}
		MimeMessage message = createMessage();
		message.setContent(multipart);
		send(message);
	}

	private MimeMessage createMessage() throws MessagingException
	{
		if (serverInfo == null || serverInfo.getEmailServerAddress() == null)
		{
			throw new MessagingException("No email server given");
		}
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", serverInfo.host());
		props.setProperty("mail.smtp.port", String.valueOf(serverInfo.port()));
		props.setProperty("mail.smtp.auth", String.valueOf(serverInfo.isNeedAuthentication()));
		props.setProperty("mail.smtp.connectiontimeout", "30000");
		props.setProperty("mail.smtp.timeout", "30000");
		session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		if (from != null && from.trim().length() > 0)
		{
			message.setFrom(new InternetAddress(from.trim()));
		}
		setRecipients(message, Message.RecipientType.TO, to);
		setRecipients(message, Message.RecipientType.CC, cc);
		setRecipients(message, Message.RecipientType.BCC, bcc);
		message.setSubject(subject == null ? "" : subject, charset);
		message.setSentDate(new Date());
		return message;
	}

	private static void setRecipients(MimeMessage message, Message.RecipientType type, String addresses)
			throws MessagingException
	{
		if (addresses != null && addresses.trim().length() > 0)
		{
			message.setRecipients(type, InternetAddress.parse(addresses, false));
		}
	}

	private void send(MimeMessage message) throws MessagingException
	{
		if (message.getAllRecipients() == null || message.getAllRecipients().length == 0)
		{
			throw new MessagingException("No recipient addresses");
		}
		message.saveChanges();
		Transport transport = session.getTransport("smtp");
		try
		{
			if (serverInfo.isNeedAuthentication())
			{
				transport.connect(serverInfo.host(), serverInfo.port(), serverInfo.getEmailServerLogin(),
						serverInfo.getEmailServerPassword());
			}
			else
			{
				transport.connect();
			}
			transport.sendMessage(message, message.getAllRecipients());
		}
		finally
		{
			transport.close();
		}
	}
}
