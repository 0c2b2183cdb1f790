package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (68): the processed delivery notes (PN 30) of the plant not exported yet are
 * written to an export file (one line per note, customer, product and size) in the directory of
 * the setting EXPORTDELIVERYNOTESPATH, with a log next to it; the notes are then marked exported.
 */
@Service
@Scope("prototype")
public class ExportDeliveryNotes implements MethodObject {

	static final String SETTING_PATH = "EXPORTDELIVERYNOTESPATH";

	private Plant plant;
	private PDPackingNote pdPackingNote;

	/**
	 * This must run before exportDeliveryNote, which reads the export path from this plant's
	 * setting.
	 */
	public void initialize(Plant plant) {
		this.plant = plant;
	}

	public void exportDeliveryNote() throws ServerArchipelException {
		String path = getStringSettingValue(plant, SETTING_PATH);
		// The stamp goes down to the second. Two runs within the same second write to the same
		// pair of files.
		String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
		File dataFile = new File(path, "DELNOTES_" + stamp + ".txt");
		File logFile = new File(path, "DELNOTES_" + stamp + ".log");
		// The data file is ISO-8859-1. The log uses FileWriter and so the platform's default
		// charset.
		try (OutputStreamWriter data = new OutputStreamWriter(new FileOutputStream(dataFile), StandardCharsets.ISO_8859_1);
				FileWriter log = new FileWriter(logFile)) {
			// The DAO writes both files through the writers passed here and returns the number of
			// lines written.
			long lines = pdPackingNote.getPackingNotesForExportToDelNote(plant, data, log);
			log.write(lines + " lines exported\r\n");
			// Notes are marked exported only after writing, and only when at least one line went
			// out. An IOException before this point leaves them unmarked for the next run.
			if (lines > 0) {
				pdPackingNote.updateExportedPackingNotes(plant);
			}
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * One export line: delivery date, customer number and legacy number, size code (in the
	 * reference number), product code (in the remark), note number and quantity; the log gets the
	 * note number and quantity.
	 */
	public static void writeLineinLogs(DateTimeFormatter dateFormat, PackingNote packingNote, OutputStreamWriter data, FileWriter log) throws IOException {
		// Without a delivery point or customer, both fields stay empty.
		String customerNumber = "";
		String legacyNumber = "";
		if (packingNote.getDeliveryPoint() != null && packingNote.getDeliveryPoint().getCustomer() != null) {
			customerNumber = String.valueOf(packingNote.getDeliveryPoint().getCustomer().getNumber());
			legacyNumber = packingNote.getDeliveryPoint().getCustomer().getLegacyCustomerNumber();
		}
		// The date is formatted with the caller's pattern. A missing date becomes an empty field.
		String date = packingNote.getDeliveryDate() == null ? "" : packingNote.getDeliveryDate().toLocalDate().format(dateFormat);
		// Null reference numbers, remarks and legacy numbers are written as empty fields.
		data.write(date + ";" + customerNumber + ";" + (legacyNumber == null ? "" : legacyNumber) + ";"
				+ (packingNote.getReferenceNumber() == null ? "" : packingNote.getReferenceNumber()) + ";"
				+ (packingNote.getRemark() == null ? "" : packingNote.getRemark()) + ";" + packingNote.getNoteNumber() + ";" + packingNote.getTotalAmount() + "\r\n");
		log.write("note " + packingNote.getNoteNumber() + " customer " + customerNumber + " quantity " + packingNote.getTotalAmount() + "\r\n");
	}
}
