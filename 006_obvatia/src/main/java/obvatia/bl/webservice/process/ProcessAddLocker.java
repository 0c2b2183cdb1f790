package obvatia.bl.webservice.process;

import java.io.IOException;

import obvatia.bl.garment.Locker;

/**
 * The answer to an add locker request: the locker created.
 */
public final class ProcessAddLocker {

	private ProcessAddLocker() {
	}

	/**
	 * Root AddLockerResponse with the locker's ID, bank and locker number, in that order.
	 */
	public static String convertLockerToXML(Locker locker) throws IOException {
		return new ResponseXML("AddLockerResponse").element("LockerID", locker.getID()).element("Bank", locker.getBank())
				.element("Locker", locker.getLocker()).toString();
	}
}
