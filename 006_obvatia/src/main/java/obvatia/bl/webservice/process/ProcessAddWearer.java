package obvatia.bl.webservice.process;

import java.io.IOException;

import obvatia.bl.garment.Wearer;

/**
 * The answer to an add wearer request: the wearer created.
 */
public final class ProcessAddWearer {

	private ProcessAddWearer() {
	}

	/**
	 * Same elements as the modify wearer answer; only the root element differs.
	 */
	public static String convertWearerToXML(Wearer wearer) throws IOException {
		return ProcessModifyWearer.wearer("AddWearerResponse", wearer);
	}
}
