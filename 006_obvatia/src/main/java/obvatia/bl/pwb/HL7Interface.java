/*
 * Imports HL7 ADT files from a folder into the clients of one customer. initialize must run first,
 * because it resolves the folder and the customer ID that doImport then reads. doImport decodes
 * each file and hands the text to importMessage, then moves the file into "processed".
 * importMessage takes the event code from the MSH segment and the patient data from the last PID
 * segment. It then ends, updates or creates the client with that number. Files with an unhandled
 * event or unusable patient data are still moved away.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.pwb.PDClient;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Imports the admissions and discharges of residents sent by the care institution as HL7 ADT
 * messages (files in the folder of the plant setting HL7IMPORTPATH) as clients of the customer of
 * the setting HL7CUSTOMERNUMBER: an admission or update (A01, A04, A08) makes the client (number
 * PID-3, name PID-5 family^given) active, a discharge (A03) ends it today (deceased on the date
 * PID-29 gives, when given). Read files move to the subfolder "processed".
 */
@Service
@Scope("prototype")
public class HL7Interface {

	private PDClient pdClient;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private File folder;
	private long customerID;

	public void initialize(Plant plant) throws ServerArchipelException {
		folder = new File(systemSettingsAndModulesMgr.getStringSettingValue(plant, "HL7IMPORTPATH"));
		// doImport does nothing while this ID is zero or less, so an unknown customer number
		// disables the import.
		customerID = BillingSql.longValue("select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?",
				systemSettingsAndModulesMgr.getIntSettingValue(plant, "HL7CUSTOMERNUMBER"));
	}

	public void doImport() throws ServerArchipelException {
		// Only regular files are listed, so the "processed" subfolder is never read as a message;
		// listFiles returns null when the folder is missing or not a directory.
		File[] files = folder.listFiles(File::isFile);
		if (files == null || customerID <= 0) {
			return;
		}
		for (File file : files) {
			try {
				// ISO-8859-1 maps every byte to a character, so decoding itself cannot fail.
				importMessage(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
				File processed = new File(folder, "processed");
				processed.mkdirs();
				// The move happens only after importMessage returns normally; REPLACE_EXISTING
				// lets a repeated file name overwrite the earlier processed copy, and a failed
				// move is logged and leaves the file to be read again.
				Files.move(file.toPath(), new File(processed, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read the HL7 message " + file.getPath());
			}
		}
	}

	private void importMessage(String message) throws ServerArchipelException {
		String event = "";
		String[] pid = null;
		// Splitting on any run of CR or LF accepts both line-end styles and drops empty lines.
		for (String segment : message.split("[\r\n]+")) {
			// Limit -1 keeps empty fields so indexes stay field positions; for MSH, index 1 holds
			// the encoding characters, which makes index 8 the message type, so "ADT^A01" yields
			// event "A01".
			String[] fields = segment.split("\\|", -1);
			if (fields[0].equals("MSH") && fields.length > 8) {
				String[] type = fields[8].split("\\^");
				event = type.length > 1 ? type[1] : "";
			} else if (fields[0].equals("PID")) {
				// When several PID segments occur, the last one wins.
				pid = fields;
			}
		}
		// At least six fields are needed, because the name is read from index 5.
		if (pid == null || pid.length <= 5) {
			return;
		}
		long clientNumber;
		try {
			// Only the first component of the patient ID counts, so "12345^^^X" gives client
			// number 12345.
			clientNumber = Long.parseLong(pid[3].split("\\^")[0].trim());
		} catch (NumberFormatException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "HL7 message without a numeric patient ID: " + pid[3]);
			return;
		}
		String[] name = pid[5].split("\\^");
		Date today = Date.valueOf(LocalDate.now());
		if (event.equals("A03")) {
			Client client = pdClient.getClientByNumber(customerID, clientNumber);
			if (client != null) {
				// Only a value of at least 8 characters is used, and its first 8 are read as
				// yyyyMMdd, so a full timestamp keeps just its date.
				String deceased = pid.length > 29 && pid[29].trim().length() >= 8 ? pid[29].trim() : null;
				Date deceasedDate = null;
				if (deceased != null) {
					try {
						deceasedDate = Date.valueOf(LocalDate.parse(deceased.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE));
					} catch (DateTimeParseException e) {
						// An unreadable date is only logged, and the client is still ended, with
						// no deceased date.
						ExceptionHandlerServer.handleWithLogOnly(e, "HL7 message with an invalid deceased date: " + pid[29]);
					}
				}
				// A discharge for an unknown client number is ignored.
				pdClient.updateForHL7ClientEndDate(client.getID(), today, deceasedDate);
			}
		} else if (event.equals("A01") || event.equals("A04") || event.equals("A08")) {
			String familyName = name[0];
			// A name without a ^ gives a null first name.
			String firstName = name.length > 1 ? name[1] : null;
			if (pdClient.existsClientByNumber(customerID, clientNumber)) {
				// Clearing DATEINACTIVE reactivates a client that an earlier discharge ended; the
				// search name is the family name in upper case.
				BillingSql.update("update CLIENT set NAME = ?, FIRSTNAME = ?, SEARCHNAME = ?, DATEINACTIVE = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?"
						+ " and CLIENTNUMBER = ?", familyName, firstName, familyName.toUpperCase(), PDRowSupport.sysUserID(), PDRowSupport.now(), customerID, clientNumber);
			} else {
				Client client = new Client();
				client.setCustomer(new Customer(customerID));
				client.setClientNumber(clientNumber);
				client.setName(familyName);
				client.setFirstName(firstName);
				client.setSearchName(familyName.toUpperCase());
				// A new client is active from today; events other than A01, A03, A04 and A08
				// change nothing.
				client.setDateActive(today);
				pdClient.create(client);
			}
		}
	}
}
