/*
 * Builds the XML answer for a changed wearer; the add wearer and decrease wearer inventory answers
 * reuse the same helper and differ only in the root element name.
 */
package obvatia.bl.webservice.process;

import java.io.IOException;

import obvatia.bl.garment.Wearer;

/**
 * The answer to a modify wearer request: the wearer changed.
 */
public final class ProcessModifyWearer {

	private ProcessModifyWearer() {
	}

	public static String convertWearerToXML(Wearer wearer) throws IOException {
		return wearer("ModifyWearerResponse", wearer);
	}

	/**
	 * The wearer must not be null, while a wearer without a customer gets a null CustomerNumber.
	 */
	static String wearer(String root, Wearer wearer) {
		return new ResponseXML(root).element("WearerID", wearer.getID()).element("WearerNumber", wearer.getWearerNumber())
				.element("CustomerNumber", wearer.getCustomer() == null ? null : wearer.getCustomer().getNumber()).toString();
	}
}
