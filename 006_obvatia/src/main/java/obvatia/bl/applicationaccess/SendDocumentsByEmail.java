package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.message.MessageLog;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.message.PDMessageLog;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSEmailUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Sends documents by e-mail: files of a document type to the address of the plant's e-mail
 * setting for it, and the queued document messages (MESSAGE with its e-mail and attachments)
 * whose time has come.
 */
@Service
@Scope("prototype")
public class SendDocumentsByEmail implements MethodObject {

	/** Message statuses: queued, sent, failed. */
	private static final int STATUS_QUEUED = 0;
	private static final int STATUS_SENT = 1;
	private static final int STATUS_FAILED = 2;

	private ABSEmailUtil absEmailUtil;
	private PDMessageLog pdMessageLog;

	/**
	 * Sends the files in one e-mail as the plant's e-mail setting of the document type says.
	 *
	 * @throws ServerArchipelException when the plant has no such setting or the mail cannot be sent
	 */
	public void sendEmailForDocType(Plant plant, List<String> listFilesToSend, int docType) throws ServerArchipelException {
		// A missing setting throws before the mail settings are read.
		EmailSetting emailSetting = absEmailUtil.getEmailSettingsForPlantAndDocType(plant.getID(), docType);
		if (emailSetting == null) {
			throw new ServerArchipelException("No e-mail setting for document type " + docType + " of plant " + plant.getCode());
		}
		try {
			// All files go in one e-mail. Any failure is rethrown with its message.
			createMailSender(plant).sendEmail(absEmailUtil.getEmailAddresses(emailSetting.getToAccount()),
					absEmailUtil.getEmailAddresses(emailSetting.getToCC()), absEmailUtil.getEmailAddresses(emailSetting.getToBCC()),
					emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), listFilesToSend.toArray(new String[0]));
		} catch (Exception e) {
			throw new ServerArchipelException("The documents could not be sent: " + e.getMessage(), e);
		}
	}

	/**
	 * Scheduled process: sends the plant's queued document messages that are due, each marked
	 * sent or failed with a log entry. Ends with status 2 when all were sent, 6 when some failed
	 * and 3 when none could be sent.
	 */
	public void sendEmail(PlantProcess plantProcess) throws ServerArchipelException {
		Plant plant = plantProcess.getPlant();
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "SendDocumentsByEmail");
		try {
			// Only queued messages due now or earlier are taken, oldest first and then by ID, so
			// the send order is fixed.
			List<long[]> messages = SqlRunner.list("select M.MESSAGE_ID, M.MESSAGE_TYPE from MESSAGE M "
					+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = M.BUSINESSUNIT_ID "
					+ "where BU.PLANT_ID = ? and M.STATUS = ? and M.TOBESENT_DATETIME <= ? order by M.TOBESENT_DATETIME, M.MESSAGE_ID",
					rs -> new long[] { rs.getLong(1), rs.getLong(2) }, plant.getID(), STATUS_QUEUED, Timestamp.valueOf(LocalDateTime.now()));
			// Returning here means incomplete mail settings do not fail a run that has nothing to
			// send.
			if (messages.isEmpty()) {
				log.addMessageLinePlusNewLine("No documents to send");
				return;
			}
			// The sender is built once per run. Incomplete settings throw here, before any message
			// is marked.
			MailSender mailSender = createMailSender(plant);
			int failed = 0;
			for (long[] message : messages) {
				String error = sendMessage(mailSender, message[0]);
				if (error != null) {
					failed++;
					log.addMessageLinePlusNewLine("Message " + message[0] + " not sent: " + error, 3);
				} else {
					log.addMessageLinePlusNewLine("Message " + message[0] + " sent");
				}
				// Each status is committed right after its own send, so a later failure cannot
				// undo the sent mark.
				runThroughProxy(this).updateMessageStatus(message[0], (int) message[1], error);
			}
			// With 5 messages: none failed gives 2, 2 failed gives 6, all 5 failed gives 3.
			plantProcess.setStatus(failed == 0 ? 2 : (failed < messages.size() ? 6 : 3));
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}

	/**
	 * Marks the message sent (no error) or failed and logs the outcome; committed on its own so a
	 * sent message is never sent again.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateMessageStatus(long messageID, int messageType, String error) throws ServerArchipelException {
		int status = error == null ? STATUS_SENT : STATUS_FAILED;
		SqlRunner.update("update MESSAGE set STATUS = ? where MESSAGE_ID = ?", status, messageID);
		MessageLog messageLog = new MessageLog();
		messageLog.setID(messageID);
		messageLog.setMessageType(messageType);
		messageLog.setStatus(status);
		messageLog.setStatusText(error);
		// Each message has one log row, updated when it already exists and created otherwise.
		if (SqlRunner.exists("select 1 from MESSAGE_LOG where MESSAGE_ID = ?", messageID)) {
			pdMessageLog.store(messageLog);
		} else {
			pdMessageLog.create(messageLog);
		}
	}

	/**
	 * @return null when sent, otherwise why not
	 */
	private String sendMessage(MailSender mailSender, long messageID) {
		Path folder = null;
		try {
			String[] mail = SqlRunner.first("select SENDER, TO_, CC_, BCC, SUBJECT, MESSAGE from MESSAGE_EMAIL where MESSAGE_ID = ?",
					rs -> new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6) },
					messageID);
			// No e-mail row, or no To address, fails the message without an exception.
			if (mail == null || absEmailUtil.getEmailAddresses(mail[1]).length == 0) {
				return "no e-mail address to send to";
			}
			// Each message gets its own temporary folder, removed in finally whether or not the
			// send succeeds.
			folder = Files.createTempDirectory("message" + messageID);
			List<String> attachments = new ArrayList<>();
			for (Object[] attachment : SqlRunner.list("select ATTACHEMENTNAME, ATTACHEMENT_BLOB from MESSAGE_ATTACHEMENTS "
					+ "where MESSAGE_ID = ? order by ATTACHEMENT_SEQ", rs -> new Object[] { rs.getString(1), rs.getBytes(2) }, messageID)) {
				if (attachment[1] != null) {
					// Only the last name part of the stored attachment name is used, so the file
					// lands directly in the folder. Attachments without content are left out.
					Path file = folder.resolve(new File(String.valueOf(attachment[0])).getName());
					Files.write(file, (byte[]) attachment[1]);
					attachments.add(file.toString());
				}
			}
			mailSender.sendEmail(absEmailUtil.getEmailAddresses(mail[1]), absEmailUtil.getEmailAddresses(mail[2]),
					absEmailUtil.getEmailAddresses(mail[3]), mail[0], mail[4], mail[5], attachments.toArray(new String[0]));
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Message " + messageID + " not sent");
			// Some exceptions carry no message, so the class name is used; a failure therefore
			// never yields null, which would mean sent.
			return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
		} finally {
			deleteFolder(folder);
		}
	}

	private static void deleteFolder(Path folder) {
		if (folder == null) {
			return;
		}
		// Only files directly inside the folder are deleted, then the folder itself.
		try (var files = Files.list(folder)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.deleteIfExists(file);
			}
			Files.deleteIfExists(folder);
		} catch (IOException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot remove " + folder);
		}
	}

	/**
	 * A mail sender set up with the plant's SMTP settings.
	 *
	 * @throws ServerArchipelException when the server, user, password or port is not set
	 */
	public MailSender createMailSender(Plant plant) throws ServerArchipelException {
		String server = getStringSettingValue(plant, "SMTPSERVERNAME");
		String user = getStringSettingValue(plant, "MAILUSERNAME");
		String password = getStringSettingValue(plant, "MAILUSERPASSWORD");
		int port = getIntSettingValue(plant, "MAILPORT");
		// The server and user must not be blank and the port must be above 0. The password only
		// has to be non-null.
		if (server == null || server.isBlank() || user == null || user.isBlank() || password == null || port <= 0) {
			throw new ServerArchipelException("The mail settings (SMTPSERVERNAME, MAILUSERNAME, MAILUSERPASSWORD, MAILPORT) of plant "
					+ plant.getCode() + " are not complete");
		}
		MailSender mailSender = new MailSender();
		mailSender.setSmtpServer(server);
		mailSender.setMailPort(port);
		mailSender.setUserName(user);
		mailSender.setPassword(password);
		// STARTTLS follows the plant's EMAILVIASECURESMTPS setting.
		mailSender.setUseSTARTTLS(getBooleanSettingValue(plant, "EMAILVIASECURESMTPS"));
		return mailSender;
	}
}
