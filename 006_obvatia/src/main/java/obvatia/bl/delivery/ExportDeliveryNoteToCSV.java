/*
 * Writes one UTF-8 CSV per delivery note. startExport passes the note IDs to the data layer, which
 * loads each note with its lines and calls exportPackingNote back with it. The IDs, and optionally
 * a progress listener, must be set through initialize or setPackingNoteIDs before startExport.
 * Each file holds a header row and then one CRLF-terminated row per note line.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.callback.CallbackObject;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports delivery notes (module EXPORTDELNOTEINFO) as one semicolon separated file per note in
 * the directory of the setting EXPORTDELNOTEINFOPATH: a line per note line with note number,
 * delivery date, customer, product, size and the delivered and to be delivered quantities.
 */
@Service
@Scope("prototype")
public class ExportDeliveryNoteToCSV implements MethodObject {

	static final String SETTING_PATH = "EXPORTDELNOTEINFOPATH";

	/**
	 * With null or an empty list, startExport returns without loading anything.
	 */
	private List<Long> packingNoteIDs;
	/**
	 * Stays null when only setPackingNoteIDs was used; exportPackingNote then skips its progress
	 * message.
	 */
	private ProxyCallbackProgressListener progress;

	private PDPackingNote pdPackingNote;

	/**
	 * Wraps the callback in a new progress listener and delegates to the other initialize.
	 */
	public void initialize(List<Long> packingNoteIDs, CallbackObject callback) {
		initialize(packingNoteIDs, new ProxyCallbackProgressListener(callback));
	}

	public void initialize(List<Long> packingNoteIDs, ProxyCallbackProgressListener progress) {
		this.packingNoteIDs = packingNoteIDs;
		this.progress = progress;
	}

	/**
	 * Replaces only the IDs and keeps any progress listener set earlier.
	 */
	public void setPackingNoteIDs(List<Long> packingNoteIDs) {
		this.packingNoteIDs = packingNoteIDs;
	}

	/** Loads the notes with their lines; each is exported through exportPackingNote. */
	public void startExport() throws ServerArchipelException {
		if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
			return;
		}
		pdPackingNote.loadAndExportPackingNotesToCSV(packingNoteIDs, this);
	}

	/**
	 * The file is named DN_ plus the note number, so exporting the same note again overwrites its
	 * file.
	 */
	public void exportPackingNote(PackingNote packingNote) throws ServerArchipelException {
		String path = getStringSettingValue(SETTING_PATH);
		File file = new File(path, "DN_" + packingNote.getNoteNumber() + ".csv");
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write("NOTENUMBER;DELIVERYDATE;CUSTOMER;PRODUCT;SIZE;DELIVERED;TOBEDELIVERED\r\n");
			// A note without a customer gets -1 in the customer column. A line without a product
			// or size gets an empty field there.
			long customerNumber = packingNote.getCustomer() == null ? -1 : packingNote.getCustomer().getNumber();
			// With a null line list the file still gets its header row.
			if (packingNote.getAllPackingNoteLines() != null) {
				for (PackingNoteLine line : packingNote.getAllPackingNoteLines()) {
					writer.write(packingNote.getNoteNumber() + ";" + packingNote.getDeliveryDate() + ";" + customerNumber + ";"
							+ (line.getProduct() == null ? "" : line.getProduct().getCode()) + ";"
							+ (line.getSizeDefinition() == null ? "" : line.getSizeDefinition().getCode()) + ";" + line.getDeliveredAmount() + ";"
							+ line.getToBeDeliveredAmount() + "\r\n");
				}
			}
		} catch (IOException e) {
			// After the handler returns, the progress message below is still set for the note.
			ExceptionHandlerServer.handle(e);
		}
		if (progress != null) {
			progress.setMessage("Delivery note " + packingNote.getNoteNumber() + " exported to " + file.getAbsolutePath());
		}
	}
}
