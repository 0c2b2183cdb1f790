package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.Locale;

/**
 * What may be done with a delivery (packing) note in the web clients, from its status: notes in
 * progress (status 10 or 20) may be printed or parked, packed notes (25) processed; processed (30)
 * and cancelled (40) notes neither. With customer packing notes a note linked into a customer
 * (bulk) note is only handled through that note.
 */
public final class PackingNoteHelper {

	/** No action, print the note, process the note. */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_PRINT = 1;
	public static final int ACTION_PROCESS = 2;

	private PackingNoteHelper() {
	}

	public static boolean isAllowedToProcessOrPrint(PackingNote packingNote, boolean hasCustomerPackingNoteModule) {
		// With the customer packing note module, a linked note is neither printed nor processed.
		// Parking refuses linked notes whether or not the module is present.
		if (hasCustomerPackingNoteModule && packingNote.isLinkedNote()) {
			return false;
		}
		return hasStatus(packingNote, "10") || hasStatus(packingNote, "20") || hasStatus(packingNote, "25");
	}

	public static boolean isAllowedToBeParked(PackingNote packingNote) {
		return !packingNote.isLinkedNote() && (hasStatus(packingNote, "10") || hasStatus(packingNote, "20"));
	}

	public static int getPrintOrProcessAction(PackingNote packingNote, boolean hasCustomerPackingNoteModule) {
		if (!isAllowedToProcessOrPrint(packingNote, hasCustomerPackingNoteModule)) {
			return ACTION_NONE;
		}
		// Packed notes (25) are processed; notes in progress (10, 20) are printed.
		return hasStatus(packingNote, "25") ? ACTION_PROCESS : ACTION_PRINT;
	}

	private static boolean hasStatus(PackingNote packingNote, String code) {
		if (packingNote.getStatus() == null) {
			return false;
		}
		// The loaded status code is compared when present. Otherwise the status ID is compared
		// with the cached ID of the code in status group PN.
		if (packingNote.getStatus().getCode() != null) {
			return code.equals(packingNote.getStatus().getCode());
		}
		try {
			return packingNote.getStatus().getID() == Main.getBean(AppServerCache.class).getStatusID("PN", code, Locale.getDefault());
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "status PN " + code);
			return false;
		}
	}
}
