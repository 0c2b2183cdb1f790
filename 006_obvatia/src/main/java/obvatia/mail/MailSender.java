/*
 * Sends a plain-text mail, with optional file attachments, through the SMTP server that the
 * setters configure. Every sendEmail overload ends in the seven-argument array version. That
 * version checks the server and recipients, builds a MimeMessage on a fresh Session from
 * createSession, and hands it to Transport.send. Address, attachment and transport failures come
 * back wrapped in SendEmailException. The settings are read again at each send, so a change made
 * between two sends applies to the next message.
 */
package obvatia.mail;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends e-mails through an SMTP server. The server, its port, the account and whether the
 * connection is secured with STARTTLS are set before sending; without a user name the server is
 * used without authentication.
 */
public class MailSender {

	private static final Logger logger = LogManager.getLogger();

	private String smtpServer;
	/**
	 * Used unless setMailPort is called; createSession passes it to mail.smtp.port as a string.
	 */
	private int mailPort = 25;
	/**
	 * A non-empty value switches on SMTP authentication in createSession; null or empty sends
	 * without logging in.
	 */
	private String userName;
	/**
	 * A null password is sent as an empty string when a user name is set.
	 */
	private String password;
	/**
	 * Sets both starttls.enable and starttls.required, so when true JavaMail fails the send if the
	 * server cannot switch to STARTTLS.
	 */
	private boolean useSTARTTLS;
	private boolean debug;

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public void setMailPort(int mailPort) {
		this.mailPort = mailPort;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUseSTARTTLS(boolean useSTARTTLS) {
		this.useSTARTTLS = useSTARTTLS;
	}

	/**
	 * Logs the conversation with the SMTP server.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Sends a text e-mail to one address.
	 */
	public void sendEmail(String to, String from, String subject, String body) throws SendEmailException {
		// The cast makes the call pick the String[] attachments overload; a bare null would match
		// both the String and String[] overloads and not compile.
		sendEmail(new String[] { to }, null, null, from, subject, body, (String[]) null);
	}

	/**
	 * Sends a text e-mail; cc and bcc may be null.
	 */
	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body) throws SendEmailException {
		sendEmail(to, cc, bcc, from, subject, body, (String[]) null);
	}

	/**
	 * Sends a text e-mail with the file of the given path attached (none when null).
	 */
	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body, String attachment) throws SendEmailException {
		// A single path becomes a one-element array; null stays null, so no attachment is added.
		sendEmail(to, cc, bcc, from, subject, body, attachment == null ? null : new String[] { attachment });
	}

	/**
	 * Sends a text e-mail with the files of the given paths attached; cc, bcc and attachments may
	 * be null.
	 */
	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body, String[] attachments)
			throws SendEmailException {
		// Checked before any message is built, so a missing server is reported as
		// SendEmailException and not as a JavaMail error.
		if (smtpServer == null || smtpServer.isEmpty()) {
			throw new SendEmailException("No SMTP server set");
		}
		// Only TO must have entries; cc and bcc are optional.
		if (to == null || to.length == 0) {
			throw new SendEmailException("No recipient");
		}
		try {
			MimeMessage message = new MimeMessage(createSession());
			// With a null or empty sender, the From header is not set here.
			if (from != null && !from.isEmpty()) {
				message.setFrom(new InternetAddress(from));
			}
			message.setRecipients(Message.RecipientType.TO, toAddresses(to));
			if (cc != null) {
				message.setRecipients(Message.RecipientType.CC, toAddresses(cc));
			}
			if (bcc != null) {
				message.setRecipients(Message.RecipientType.BCC, toAddresses(bcc));
			}
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			// With no attachments the message is a single UTF-8 text body. Otherwise it is a
			// multipart whose first part is the text, followed by one part per file in the order
			// given.
			if (attachments == null || attachments.length == 0) {
				// A null body is sent as empty text.
				message.setText(body == null ? "" : body, "UTF-8");
			} else {
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart textPart = new MimeBodyPart();
				textPart.setText(body == null ? "" : body, "UTF-8");
				multipart.addBodyPart(textPart);
				for (String attachment : attachments) {
					MimeBodyPart filePart = new MimeBodyPart();
					// attachFile reads the file, and a missing or unreadable path fails with an
					// IOException that the catch below wraps.
					filePart.attachFile(new File(attachment));
					multipart.addBodyPart(filePart);
				}
				message.setContent(multipart);
			}
			Transport.send(message);
			// Only the TO addresses are logged; cc and bcc are not.
			logger.debug("Mail \"" + subject + "\" sent to " + String.join(",", to));
		} catch (MessagingException | java.io.IOException e) {
			// Both checked exception types are wrapped with the subject and recipients, and the
			// original is kept as the cause.
			throw new SendEmailException("Sending mail \"" + subject + "\" to " + String.join(",", to) + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Session.getInstance creates a new session from the current fields on each send, so two sends
	 * never share settings.
	 */
	private Session createSession() {
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpServer);
		props.put("mail.smtp.port", String.valueOf(mailPort));
		props.put("mail.smtp.starttls.enable", String.valueOf(useSTARTTLS));
		props.put("mail.smtp.starttls.required", String.valueOf(useSTARTTLS));
		Authenticator authenticator = null;
		if (userName != null && !userName.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			final String user = userName;
			// user and pass are copied when the session is built, so a later setPassword does not
			// change this session.
			final String pass = password == null ? "" : password;
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, pass);
				}
			};
		}
		Session session = Session.getInstance(props, authenticator);
		// When true, JavaMail writes the SMTP dialogue to its debug output.
		session.setDebug(debug);
		return session;
	}

	/**
	 * Returns an array of the same length and order as the input. A malformed entry throws
	 * AddressException, which sendEmail wraps.
	 */
	private static InternetAddress[] toAddresses(String[] addresses) throws AddressException {
		InternetAddress[] result = new InternetAddress[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			result[i] = new InternetAddress(addresses[i].trim());
		}
		return result;
	}
}
