package obvatia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;

/**
 * E-mail helpers of the server: the e-mail settings of a document type, the addresses of a
 * setting, and the SMTP settings of the plant.
 */
@Service
public class ABSEmailUtil implements IABSInjectable {

	/**
	 * Both fields are filled by ABSInjector and are null until all singletons exist.
	 */
	private PDEmailSetting pdEmailSetting;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The addresses of a list separated by semicolons, commas or blanks; none for null.
	 */
	public String[] getEmailAddresses(String addresses) {
		if (addresses == null || addresses.trim().isEmpty()) {
			return new String[0];
		}
		// Example: "a;b, c" gives a, b and c. A leading separator yields an empty first element,
		// which the filter drops.
		return Arrays.stream(addresses.split("[;,\\s]+")).filter(address -> !address.isEmpty()).toArray(String[]::new);
	}

	/**
	 * The e-mail setting of the plant for the document type; null when there is none.
	 */
	public EmailSetting getEmailSettingsForPlantAndDocType(long plantID, int docType) throws ServerArchipelException {
		List<EmailSetting> settings = getSettings(plantID, docType);
		// The first of several settings, in the order the collection returns them.
		return settings.isEmpty() ? null : settings.get(0);
	}

	/**
	 * The e-mail setting for the document type made for the business unit, or else the one of its
	 * plant that is made for no business unit; null when there is neither.
	 */
	public EmailSetting getEmailSettingForBUAndDocType(BusinessUnit businessUnit, int docType) throws ServerArchipelException {
		EmailSetting plantSetting = null;
		for (EmailSetting setting : getSettings(businessUnit.getPlant().getID(), docType)) {
			BusinessUnit settingBU = setting.getBusinessUnit();
			if (settingBU != null && settingBU.getID() == businessUnit.getID()) {
				return setting;
			}
			// An ID of zero or less counts as no business unit. The first such setting is kept
			// while the loop goes on looking for one made for the business unit.
			if ((settingBU == null || settingBU.getID() <= 0) && plantSetting == null) {
				plantSetting = setting;
			}
		}
		return plantSetting;
	}

	private List<EmailSetting> getSettings(long plantID, int docType) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, plantID, 9);
		sc.addCondition("documentType", 1, docType, 9);
		List<EmailSetting> settings = pdEmailSetting.getCollection(sc);
		// A null collection becomes an empty list, so callers need no null check.
		return settings == null ? new ArrayList<>() : settings;
	}

	/**
	 * Reads the SMTP settings of the plant of the session's business unit into the DTO, with a
	 * mail sender set up with them.
	 *
	 * @throws ServerArchipelException when the server name, user, password or port is not set
	 */
	public void validateEmailSystemSettings(Session session, DTOEmail dtoEmail) throws ServerArchipelException {
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		String smtpServerName = required(systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME"), "SMTPSERVERNAME");
		String mailUserName = required(systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME"), "MAILUSERNAME");
		String mailUserPass = required(systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD"), "MAILUSERPASSWORD");
		int mailPort = systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT");
		// A port of zero or less counts as not set.
		if (mailPort <= 0) {
			throw new ServerArchipelException("System setting MAILPORT is not set");
		}
		boolean secure = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");

		MailSender mailSender = new MailSender();
		mailSender.setSmtpServer(smtpServerName);
		mailSender.setMailPort(mailPort);
		mailSender.setUserName(mailUserName);
		mailSender.setPassword(mailUserPass);
		// The secure flag turns on STARTTLS in the sender.
		mailSender.setUseSTARTTLS(secure);

		// The DTO is written only after every setting has passed, so a missing setting leaves it
		// unchanged.
		dtoEmail.setSmtpServerName(smtpServerName);
		dtoEmail.setMailUserName(mailUserName);
		dtoEmail.setMailUserPass(mailUserPass);
		dtoEmail.setMailPort(mailPort);
		dtoEmail.setEmailViaSecureSMTPs(secure);
		dtoEmail.setMailSender(mailSender);
	}

	private static String required(String value, String settingName) throws ServerArchipelException {
		if (value == null || value.trim().isEmpty()) {
			throw new ServerArchipelException("System setting " + settingName + " is not set");
		}
		return value;
	}
}
