package obvatia.bl.webservice.process;

import java.io.IOException;

import java.util.List;

/**
 * The answer to an inactivate locker request: the wearer employments that used the locker.
 */
public final class ProcessInactivateLocker {

	private ProcessInactivateLocker() {
	}

	public static String convertInactivateLockerToXML(List<?> wearerEmploymentIDs) throws IOException {
		ResponseXML xml = new ResponseXML("InactivateLockerResponse");
		// A null list gives the bare root. Each ID gets its own element, in list order.
		if (wearerEmploymentIDs != null) {
			wearerEmploymentIDs.forEach(id -> xml.element("WearerEmploymentID", id));
		}
		return xml.toString();
	}
}
