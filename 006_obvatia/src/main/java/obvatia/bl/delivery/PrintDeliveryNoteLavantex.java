/*
 * Writes one text file per delivery note. Each note is loaded, its lines are read with product and
 * size codes in packing sequence order, and the file gets a short header, the lines and, when
 * asked, the ID codes of the items scanned onto the note.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * ASCII delivery notes in the Lavantex layout: one text file per note in the directory of the
 * setting LAVANTEXPRINTPATH with the header and a line per article; with pass numbers the ID
 * codes of the items delivered on the note follow.
 */
@Service
@Scope("prototype")
public class PrintDeliveryNoteLavantex implements MethodObject {

	static final String SETTING_PATH = "LAVANTEXPRINTPATH";

	private PDPackingNote pdPackingNote;

	public void printDeliveryNotes(ArrayList packingNoteIDs, boolean passNumbers) throws ServerArchipelException {
		String path = getStringSettingValue(SETTING_PATH);
		for (Object o : packingNoteIDs) {
			// The list may hold IDs as numbers or as persistent objects; any other element throws
			// ClassCastException.
			long id = o instanceof Number ? ((Number) o).longValue() : ((obvatia.bl.PersistentObject) o).getID();
			PackingNote note = new PackingNote(id);
			pdPackingNote.load(note);
			// Example: product SHIRT, size M and 12 delivered give "SHIRT" padded to 15
			// characters, "M" padded to 8, and 12 right-aligned in 8; longer codes are not cut.
			List<String> lines = BillingSql.list("select P.CODE, SD.CODE, L.DELIVEREDAMOUNT from PACKINGNOTELINE L join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID"
					+ " join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = L.SIZEDEFINITION_ID where L.PACKINGNOTE_ID = ? order by L.PACKINGSEQUENCE, P.CODE",
					rs -> String.format("%-15s %-8s %8d", rs.getString(1), rs.getString(2), rs.getInt(3)), id);
			// The file is named after the note number, so printing the same note again overwrites
			// its file.
			File file = new File(path, "DN_" + note.getNoteNumber() + ".txt");
			// The file is written in ISO-8859-1, so characters outside that set come out as '?'.
			try (PrintWriter writer = new PrintWriter(file, StandardCharsets.ISO_8859_1.name())) {
				writer.println("DELIVERY NOTE " + note.getNoteNumber());
				writer.println("Delivery date: " + note.getDeliveryDate());
				writer.println("Customer: " + (note.getCustomer() == null ? "" : note.getCustomer().getNumber() + " " + note.getCustomer().getName()));
				writer.println();
				for (String line : lines) {
					writer.println(line);
				}
				if (passNumbers) {
					writer.println();
					for (String idCode : BillingSql.list("select UI.PRIMARYID from DELIVERYSCAN DS join UNIQUEITEM UI on UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID"
							+ " where DS.PACKINGNOTE_ID = ? order by UI.PRIMARYID", rs -> rs.getString(1), id)) {
						writer.println(idCode);
					}
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
