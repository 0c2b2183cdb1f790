package obvatia.bl.uhf;

import obvatia.bl.GenericService;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.springframework.stereotype.Service;

@Service
public class UhfService extends GenericService {

	private PDUHFReaderStatus pdUHFReaderStatus;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Records the status of the reader configuration: a new status row when none exists yet
	 * (uhfReaderStatus null), else the existing row is updated.
	 */
	public void updateStatusForUhfReaderConfiguration(UHFReaderStatus uhfReaderStatus, long uhfReaderConfigurationID, int status) throws ServerArchipelException {
		// Null means the caller found no status row for the configuration, so one is created with
		// the configuration ID.
		if (uhfReaderStatus == null) {
			UHFReaderStatus newStatus = new UHFReaderStatus();
			newStatus.setUhfReaderConfigurationID(uhfReaderConfigurationID);
			newStatus.setStatus(status);
			pdUHFReaderStatus.create(newStatus);
		} else {
			uhfReaderStatus.setStatus(status);
			pdUHFReaderStatus.store(uhfReaderStatus);
		}
	}

	/**
	 * Mails the address of system setting UHFREADERSTATUSEMAIL of the reader's plant that the reader
	 * lost (statusChangedToFailure) or regained its connection. Nothing is sent when the setting is
	 * empty; a failing mail is only logged.
	 */
	public void sendEmailForUhfReaderStatusChange(long uhfReaderConfigurationID, boolean statusChangedToFailure) throws ServerArchipelException {
		// The reader's description names the reader in the subject. When it is null, the
		// configuration ID is used instead.
		String reader = BillingSql.stringValue("select DESCRIPTION from UHFREADERCONFIGURATION where UHFREADERCONFIGURATION_ID = ?", uhfReaderConfigurationID);
		long plantID = BillingSql.longValue("select W.PLANT_ID from WORKSTATIONUHFREADER WUR join WORKSTATION W on W.WORKSTATION_ID = WUR.WORKSTATION_ID"
				+ " where WUR.UHFREADERCONFIGURATION_ID = ?", uhfReaderConfigurationID);
		// The plant of the workstation the reader is linked to. When the query gives no positive
		// ID, the plant of the session's current business unit is used.
		Plant plant = plantID > 0 ? new Plant(plantID) : getSession().getCurrentBusinessUnit().getPlant();
		String to = systemSettingsAndModulesMgr.getStringSettingValue(plant, "UHFREADERSTATUSEMAIL");
		if (to == null || to.isBlank()) {
			return;
		}
		MailSender mailSender = new MailSender();
		mailSender.setSmtpServer(systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME"));
		mailSender.setUserName(systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME"));
		mailSender.setPassword(systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD"));
		// A port of 0 or less leaves the sender's port unset.
		int port = systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT");
		if (port > 0) {
			mailSender.setMailPort(port);
		}
		String subject = "UHF reader " + (reader == null ? String.valueOf(uhfReaderConfigurationID) : reader)
				+ (statusChangedToFailure ? " is not connected" : " is connected again");
		try {
			// The address is both sender and receiver, and the subject doubles as the body.
			mailSender.sendEmail(to, to, subject, subject);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, subject);
		}
	}
}
