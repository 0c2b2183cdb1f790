/*
 * Sends new wearers their login either as a semicolon-separated file or as one e-mail per wearer,
 * and reports progress and errors through a listener wrapped around the caller's callback.
 * initialize must run first, because startExport and createWearerWelcomeEmail both read the wearer
 * list and the listener it stores. The mail path records each wearer's outcome in that wearer's
 * e-mail status and writes it to the WEARER row right after each attempt, so one failed send does
 * not stop the others.
 */
package obvatia.bl.garment;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.garment.DTONewWearerForMUA;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Welcomes new wearers to the My Uniform Assistant app with their login (e-mail address and
 * password): exported to a file MUA_WEARERS_<time>.csv in the folder of the plant setting
 * MUAEXPORTPATH (welcome method 2), or mailed to each wearer (method 1); the e-mail status of each
 * wearer becomes 1 (sent) or 2 (failed).
 */
@Service
@Scope("prototype")
public class SendNewMuaWearerDetails {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private List<DTONewWearerForMUA> wearers;
	private ProxyCallbackProgressListener proxyPL;

	public void initialize(List<DTONewWearerForMUA> wearers, CallbackObject call, int welcomeMethod) {
		this.wearers = wearers;
		this.proxyPL = new ProxyCallbackProgressListener(call);
	}

	public void startExport() throws ServerArchipelException {
		proxyPL.startProcess();
		// The file name carries the local time down to the second, in the pattern yyyyMMddHHmmss.
		File file = new File(systemSettingsAndModulesMgr.getStringSettingValue("MUAEXPORTPATH"),
				"MUA_WEARERS_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv");
		try (Writer out = new FileEncodingWriter(file)) {
			for (DTONewWearerForMUA w : wearers) {
				// Each wearer becomes one CRLF-ended line of seven semicolon-separated fields. A
				// null department becomes an empty field, but any other null value is written as
				// the text null by string concatenation.
				out.write(w.getCustomerNumber() + ";" + w.getCustomerName() + ";" + w.getWearerNumber() + ";" + w.getWearerFullName() + ";"
						+ (w.getDepartmentDescription() == null ? "" : w.getDepartmentDescription()) + ";" + w.getEmailAddress() + ";" + w.getPassword() + "\r\n");
			}
		} catch (IOException e) {
			// The error reaches the progress listener before the exception handler is called.
			proxyPL.setErrorMessage(file.getPath() + " " + e.getMessage());
			ExceptionHandlerServer.handle(e, "Cannot write " + file.getPath());
		}
	}

	public void createWearerWelcomeEmail() throws ServerArchipelException {
		proxyPL.startProcess();
		// One sender is configured from the mail settings and reused for every wearer.
		MailSender mailSender = new MailSender();
		mailSender.setSmtpServer(systemSettingsAndModulesMgr.getStringSettingValue("SMTPSERVERNAME"));
		mailSender.setMailPort(systemSettingsAndModulesMgr.getIntSettingValue("MAILPORT"));
		mailSender.setUserName(systemSettingsAndModulesMgr.getStringSettingValue("MAILUSERNAME"));
		mailSender.setPassword(systemSettingsAndModulesMgr.getStringSettingValue("MAILUSERPASSWORD"));
		mailSender.setUseSTARTTLS(systemSettingsAndModulesMgr.getBooleanSettingValue("EMAILVIASECURESMTPS"));
		// The sender address is the SMTP user name.
		String from = systemSettingsAndModulesMgr.getStringSettingValue("MAILUSERNAME");
		for (DTONewWearerForMUA w : wearers) {
			try {
				mailSender.sendEmail(w.getEmailAddress(), from, "My Uniform Assistant", "Dear " + w.getWearerFullName() + ",\r\n\r\nWelcome to My Uniform Assistant."
						+ "\r\nYour login: " + w.getEmailAddress() + "\r\nYour password: " + w.getPassword());
				w.setEmailStatus(1);
			} catch (SendEmailException e) {
				// Status 2 marks a failed send. The error is only logged, so the loop goes on to
				// the next wearer.
				w.setEmailStatus(2);
				proxyPL.setErrorMessage(w.getEmailAddress() + " " + e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, "Error sending mail to " + w.getEmailAddress());
			}
			// This runs after every attempt, whether it succeeded or failed, and stamps the
			// current session's system user and the current time.
			BillingSql.update("update WEARER set EMAILSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARER_ID = ?", w.getEmailStatus(),
					ServerSessionMgr.getCurrentSession().getSysUserProfile().getID(), new java.sql.Timestamp(System.currentTimeMillis()), w.getWearerID());
		}
	}
}
