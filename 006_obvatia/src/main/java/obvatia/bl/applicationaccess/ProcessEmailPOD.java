/*
 * Sends proof of delivery documents by e-mail, either for all unsent packing notes of a plant from
 * the scheduled process, or for chosen notes on a user's request. Both paths go through send,
 * which loads the plant's delivery note e-mail setting and a mail sender once. For each note it
 * then calls sendOne, and after that returns, markSent in its own transaction. Progress and errors
 * reach the caller through two consumers: the scheduled path writes them to the process log, and
 * the user path writes them to the client's progress window.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * E-mails the proof of delivery of packing notes (the stored document or file of the note's
 * PACKINGNOTEPOD row) to the active proof of delivery contacts of the note's customer, as the
 * plant's e-mail setting for delivery notes says, and marks it sent (EMAILSTATUS 1).
 */
@Service
@Scope("prototype")
public class ProcessEmailPOD implements MethodObject {

	/**
	 * This document type is passed to the e-mail settings lookup to obtain the plant's delivery
	 * note setting.
	 */
	private static final int DOC_TYPE_DELIVERY_NOTE = 9;

	private ABSEmailUtil absEmailUtil;

	/**
	 * Scheduled process: sends the proofs of delivery of the plant not sent yet. Ends with status
	 * 2 when all were sent, 6 when some failed and 3 when none could be sent.
	 */
	public void runScheduledProcess(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessEmailPOD");
		try {
			// Selects notes not yet e-mailed, with a null status counted as 0, that have stored
			// content or a file path, ordered by note number.
			List<Long> packingNoteIDs = SqlRunner.list("select POD.PACKINGNOTE_ID from PACKINGNOTEPOD POD "
					+ "join PACKINGNOTE PN on PN.PACKINGNOTE_ID = POD.PACKINGNOTE_ID "
					+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID "
					+ "where BU.PLANT_ID = ? and nvl(POD.EMAILSTATUS, 0) = 0 and (POD.BINARYCONTENT is not null or POD.DOCUMENTPATH is not null) "
					+ "order by PN.NOTENUMBER", rs -> rs.getLong(1), plantProcess.getPlant().getID());
			if (packingNoteIDs.isEmpty()) {
				log.addMessageLinePlusNewLine("No proofs of delivery to send");
				return;
			}
			// Messages go to the log with priority 1 and errors with priority 3. Because addLine
			// is used, a failed log write does not abort the run.
			int failed = send(plantProcess.getPlant(), packingNoteIDs, message -> addLine(log, message, 1), error -> addLine(log, error, 3));
			// When the e-mail setting is missing, send reports every note as failed, so the status
			// becomes 3.
			plantProcess.setStatus(failed == 0 ? 2 : (failed < packingNoteIDs.size() ? 6 : 3));
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}

	/**
	 * Sends the proofs of delivery of the given packing notes, reporting each on the client's
	 * progress window.
	 */
	public void runOnUserRequest(CallbackObject callbackObj, long[] packingNoteIds, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, dialogCode, "ProcessEmailPOD",
				ServerSessionMgr.getCurrentSession());
		try {
			// The array is boxed into a list for send. This path sets no process status and
			// ignores the failure count.
			List<Long> ids = Arrays.stream(packingNoteIds).boxed().toList();
			send(getCurrentPlant(), ids, proxyPL::setMessage, proxyPL::setErrorMessage);
		} finally {
			// The progress window is ended even when send throws.
			proxyPL.endProcess();
		}
	}

	/**
	 * @return the number of notes whose proof of delivery was not sent
	 */
	private int send(Plant plant, List<Long> packingNoteIDs, Consumer<String> message, Consumer<String> error) throws ServerArchipelException {
		EmailSetting emailSetting = absEmailUtil.getEmailSettingsForPlantAndDocType(plant.getID(), DOC_TYPE_DELIVERY_NOTE);
		if (emailSetting == null) {
			error.accept("No e-mail setting for document type " + DOC_TYPE_DELIVERY_NOTE + " of plant " + plant.getCode());
			// Nothing is sent, and every note counts as failed.
			return packingNoteIDs.size();
		}
		// One mail sender serves all notes of the run.
		MailSender mailSender = getBean(SendDocumentsByEmail.class).createMailSender(plant);
		int failed = 0;
		for (long packingNoteID : packingNoteIDs) {
			try {
				message.accept(sendOne(mailSender, emailSetting, packingNoteID));
				// markSent runs only after sendOne has returned. A note whose mail failed
				// therefore keeps EMAILSTATUS 0 and is selected again by the next scheduled run.
				runThroughProxy(this).markSent(packingNoteID);
			} catch (Exception e) {
				failed++;
				ExceptionHandlerServer.handleWithLogOnly(e, "Proof of delivery of packing note " + packingNoteID + " not sent");
				error.accept(e.getMessage());
			}
		}
		return failed;
	}

	private String sendOne(MailSender mailSender, EmailSetting emailSetting, long packingNoteID) throws Exception {
		// Fetches the note number, the customer (through the distribution point's department), the
		// stored bytes and the document path.
		Object[] pod = SqlRunner.first("select PN.NOTENUMBER, DEP.CUSTOMER_ID, POD.BINARYCONTENT, POD.DOCUMENTPATH from PACKINGNOTEPOD POD "
				+ "join PACKINGNOTE PN on PN.PACKINGNOTE_ID = POD.PACKINGNOTE_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
				+ "join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID where POD.PACKINGNOTE_ID = ?",
				rs -> new Object[] { rs.getLong(1), rs.getLong(2), rs.getBytes(3), rs.getString(4) }, packingNoteID);
		// A note without a PACKINGNOTEPOD row fails with this message.
		if (pod == null) {
			throw new ServerArchipelException("Packing note " + packingNoteID + " has no proof of delivery");
		}
		long noteNumber = (Long) pod[0];
		// Uses only active contacts flagged as proof of delivery contacts that have an e-mail
		// address. Without any such contact the note fails before a file is written.
		List<String> addresses = SqlRunner.list("select EMAIL from CONTACTPERSON where CUSTOMER_ID = ? and PODCONTACT = 1 and ACTIVE = 'Y' "
				+ "and EMAIL is not null", rs -> rs.getString(1), pod[1]);
		if (addresses.isEmpty()) {
			throw new ServerArchipelException("Delivery note " + noteNumber + ": the customer has no proof of delivery contact with an e-mail address");
		}
		Path tempFile = null;
		try {
			String attachment;
			// Stored bytes take precedence over the path. They are written to a temporary PDF
			// file, which becomes the attachment.
			if (pod[2] != null) {
				tempFile = Files.createTempFile("POD_" + noteNumber + "_", ".pdf");
				Files.write(tempFile, (byte[]) pod[2]);
				attachment = tempFile.toString();
			} else {
				attachment = (String) pod[3];
				// A note with only a path fails when that file cannot be read, before any mail is
				// sent.
				if (!new File(attachment).canRead()) {
					throw new ServerArchipelException("Delivery note " + noteNumber + ": the proof of delivery file " + attachment + " cannot be read");
				}
			}
			// All contacts go in To. CC, BCC, sender, subject and body come from the plant's
			// setting and are the same for every note.
			mailSender.sendEmail(addresses.toArray(new String[0]), absEmailUtil.getEmailAddresses(emailSetting.getToCC()),
					absEmailUtil.getEmailAddresses(emailSetting.getToBCC()), emailSetting.getFromAccount(), emailSetting.getSubject(),
					emailSetting.getBody(), new String[] { attachment });
		} finally {
			// The temporary file is removed whether or not the mail was sent. A file given by path
			// is never deleted.
			if (tempFile != null) {
				Files.deleteIfExists(tempFile);
			}
		}
		// The returned text becomes this note's progress message.
		return "Proof of delivery of delivery note " + noteNumber + " sent to " + String.join(", ", addresses);
	}

	/**
	 * REQUIRES_NEW with commit lets each status update be committed separately from the
	 * surrounding work.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void markSent(long packingNoteID) throws ServerArchipelException {
		SqlRunner.update("update PACKINGNOTEPOD set EMAILSTATUS = 1 where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/**
	 * A failed log write is only passed to the exception handler, so the note it reports on is not
	 * counted as failed.
	 */
	private static void addLine(ScheduledProcessLogFile log, String text, int priority) {
		try {
			log.addMessageLinePlusNewLine(text, priority);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, text);
		}
	}
}
