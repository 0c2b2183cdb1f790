package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.callback.CallbackObject;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Export of the delivery notes of route controls to the handheld delivery system (PDS): per route
 * control a file in the directory of the setting PDSEXPORTPATH, with a header line ("H") per
 * stop delivery note followed by its lines ("L"). Notes still to make for the route are created
 * first so that every stop has a note number.
 */
@Service
@Scope("prototype")
public class ExportPDSProcedure implements MethodObject {

	static final String SETTING_PATH = "PDSEXPORTPATH";

	private String exportPath;

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDRouteControl pdRouteControl;

	/**
	 * This must run before export. Without it, exportPath is null and File resolves the name
	 * against the working directory.
	 */
	public void initialize() throws ServerArchipelException {
		exportPath = getStringSettingValue(SETTING_PATH);
	}

	/**
	 * The raw list may hold RouteControl objects or numeric IDs. Anything else throws
	 * ClassCastException.
	 */
	public void export(CallbackObject callback, ArrayList routeControls) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		try {
			// The bar has one unit per route control.
			progress.setNoOfUnitsBar(routeControls.size());
			for (Object o : routeControls) {
				RouteControl routeControl = o instanceof RouteControl ? (RouteControl) o : new RouteControl(((Number) o).longValue());
				pdRouteControl.load(routeControl);
				// The order of this list is the order in which header lines are written.
				ArrayList notes = pdPackingNote.getPackingNotesForExportPDS(routeControl.getID());
				for (Object n : notes) {
					PackingNote note = (PackingNote) n;
					// Unsaved notes are stored and reloaded so they have a note number before
					// their header is written.
					if (note.getID() <= 0) {
						note.setID(pdPackingNote.create(note));
						pdPackingNote.load(note);
					}
				}
				// One file is written per route number and driving date. Exporting the same route
				// and date again overwrites it.
				File file = new File(exportPath, "PDS_" + routeControl.getRoute().getRouteNumber() + "_" + routeControl.getDrivingDate() + ".txt");
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
					// The iterator is handed on, so exportStopDeliveryNote takes the notes one by
					// one in list order.
					pdPackingNoteLine.processStopDeliveryNotesForExportPDS(writer, notes.iterator(), routeControl.getID());
				} catch (IOException e) {
					ExceptionHandlerServer.handle(e);
				}
				progress.setMessage("Route " + routeControl.getRoute().getRouteNumber() + ": " + notes.size() + " delivery notes exported to " + file.getName());
				// The bar also advances when writing the file failed.
				progress.incrementBar();
			}
		} finally {
			// This is in finally, so the progress ends even when a route control fails to load.
			progress.endProcess();
		}
	}

	/** Writes the header of the next note and returns its note number. */
	public static long exportStopDeliveryNote(BufferedWriter writer, Iterator notes) throws IOException {
		// When lines call for more headers than there are notes, this IOException reaches the
		// catch in export.
		if (!notes.hasNext()) {
			throw new IOException("No delivery note left for the exported lines");
		}
		PackingNote note = (PackingNote) notes.next();
		// The header fields are H, note number, delivery date, distribution point ID and remark. A
		// missing point or remark becomes an empty field.
		writer.write("H;" + note.getNoteNumber() + ";" + note.getDeliveryDate() + ";"
				+ (note.getDistributionPoint() == null ? "" : String.valueOf(note.getDistributionPoint().getID())) + ";"
				+ (note.getRemark() == null ? "" : note.getRemark()));
		writer.newLine();
		return note.getNoteNumber();
	}

	/** Writes one line: product, size, delivery scheme, to deliver, expected, delivered, average, returned, activity. */
	public static void exportDeliveryNoteLine(BufferedWriter writer, PackingNoteLine line) throws IOException {
		// Only custom code and location are checked for null, so the product must be set.
		writer.write("L;" + line.getProduct().getCode() + ";" + line.getProduct().getLegacyProductCode() + ";"
				+ (line.getCustomCode() == null ? "" : line.getCustomCode()) + ";" + line.getToBeDeliveredAmount() + ";" + line.getStandardAmount() + ";"
				+ line.getDeliveredAmount() + ";" + line.getVariationAmount() + ";" + line.getReplacementQty() + ";"
				+ (line.getLocation() == null ? "" : line.getLocation()));
		writer.newLine();
	}
}
