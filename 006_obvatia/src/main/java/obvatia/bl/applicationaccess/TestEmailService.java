/*
 * Builds a MailSender from the plant's SMTP settings and sends one test mail to toEmail, which is
 * also used as the sender. For a positive attachmentSize it attaches a temporary file of that many
 * kilobytes. Progress and errors reach the caller through a ProxyCallbackProgressListener wrapping
 * the callback; startProcess opens the work and endProcess in finally always closes it.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.SendEmailException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.springframework.stereotype.Service;

/**
 * Sends a test mail through the plant's mail settings, with an attachment of the given size in
 * kilobytes (none for 0), and reports the result to the caller.
 */
@Service
public class TestEmailService extends GenericService {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void sendTestMail(CallbackObject pl, Plant plant, String toEmail, int attachmentSize) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(pl);
		progress.startProcess();
		File attachment = null;
		try {
			MailSender mailSender = new MailSender();
			mailSender.setSmtpServer(systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME"));
			mailSender.setMailPort(systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT"));
			mailSender.setUserName(systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME"));
			mailSender.setPassword(systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD"));
			// Any nonzero DEBUG_LEVEL turns on the sender's debug output.
			mailSender.setDebug(systemSettingsAndModulesMgr.getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
			String[] attachments = null;
			if (attachmentSize > 0) {
				attachment = File.createTempFile("TestMailAttachment", ".bin");
				try (RandomAccessFile file = new RandomAccessFile(attachment, "rw")) {
					// Only the length is set and no content is written: a size of 5 gives 5 * 1024
					// = 5120 bytes. The long multiplication keeps large sizes from overflowing
					// int.
					file.setLength(attachmentSize * 1024L);
				}
				attachments = new String[] { attachment.getPath() };
			}
			// attachments stays null for a size of 0 or less. CC and BCC are null.
			mailSender.sendEmail(new String[] { toEmail }, null, null, toEmail, "Test mail",
					"This is a test mail of the application server for plant " + plant.getCode() + ".", attachments);
			progress.setMessage("Test mail sent to " + toEmail);
		} catch (IOException | SendEmailException e) {
			progress.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} catch (ServerArchipelException e) {
			progress.setErrorMessage(e.getMessage());
			throw e;
		} finally {
			if (attachment != null) {
				// Deleted whatever the outcome. The boolean result of delete is ignored.
				attachment.delete();
			}
			progress.endProcess();
		}
	}
}
