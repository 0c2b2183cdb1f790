/*
 * Sends every teleservice export with status 1 by mail, one at a time. Each export's contact is
 * loaded with its teleservice details, then mailed with one mail sender built for the run, then
 * set to status 3. validateSettings has to pass first. A failed export stays at status 1 and only
 * raises the failed count.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactTeleservices;
import obvatia.dal.applicationaccess.PDTeleservicesExport;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.SelectionCriteria;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: e-mails the teleservice exports waiting to be sent (status 1) to the
 * teleservice address and marks them sent (status 3). Ends with status 2 when all were sent,
 * 6 when some failed and 3 when none could be sent.
 */
@Service
@Scope("prototype")
public class ProcessTeleserviceExport implements IScheduledProcessProcessor, MethodObject {

	private static final int STATUS_TO_SEND = 1;
	private static final int STATUS_SENT = 3;

	private ApplicationAccessService applicationAccessService;
	private PDTeleservicesExport pdTeleservicesExport;
	private PDContact pdContact;
	private PDContactTeleservices pdContactTeleservices;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Any ServerArchipelException from the e-mail check is logged at priority 3 and turns into
		// false instead of ending the run.
		try {
			applicationAccessService.validateEmailsForTelesevicesExport();
			return true;
		} catch (ServerArchipelException e) {
			logFile.addMessageLinePlusNewLine(e.getMessage(), 3);
			return false;
		}
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("STATUS", STATUS_TO_SEND);
		List<TeleservicesExport> exports = pdTeleservicesExport.getCollection(sc);
		// Returns without setting a status when there is nothing to send.
		if (exports.isEmpty()) {
			logFile.addMessageLinePlusNewLine("No teleservice exports to send");
			return;
		}
		// The addresses and the mail sender are fetched once and reused for every export.
		String toEmailAddress = getStringSettingValue("ORACLETSEMAILADDRESS");
		String fromEmailAddress = getStringSettingValue("CUSTOMERSERVICEEMAIL");
		MailSender mailSender = applicationAccessService.buildMailSender();
		int failed = 0;
		for (TeleservicesExport export : exports) {
			try {
				loadContact(export.getContact());
				applicationAccessService.sendEmailForTelesevicesExport(mailSender, export, toEmailAddress, fromEmailAddress);
				// Only reached when the mail went out, so a failed mail leaves the export waiting
				// for a later run.
				applicationAccessService.updateTeleservicesRecord(export, STATUS_SENT);
				logFile.addMessageLinePlusNewLine("Teleservice export " + export.getID() + " sent");
			} catch (Exception e) {
				failed++;
				ExceptionHandlerServer.handleWithLogOnly(e, "Teleservice export " + export.getID() + " not sent");
				logFile.addMessageLinePlusNewLine("Teleservice export " + export.getID() + " not sent: " + e.getMessage(), 3);
			}
		}
		// With 4 exports, 1 failure gives 6 and 4 failures give 3.
		plantProcess.setStatus(failed == 0 ? 2 : (failed < exports.size() ? 6 : 3));
	}

	private void loadContact(Contact contact) throws ServerArchipelException {
		if (contact == null) {
			return;
		}
		pdContact.load(contact);
		// Teleservice details are attached only when the contact has a row in CONTACTTELESERVICES;
		// otherwise the contact is left without them.
		if (SqlRunner.exists("select 1 from CONTACTTELESERVICES where CONTACT_ID = ?", contact.getID())) {
			ContactTeleservices contactTeleservices = new ContactTeleservices(contact.getID());
			pdContactTeleservices.load(contactTeleservices);
			contact.setContactTeleservices(contactTeleservices);
		}
	}
}
