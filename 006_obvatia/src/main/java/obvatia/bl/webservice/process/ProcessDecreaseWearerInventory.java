package obvatia.bl.webservice.process;

import java.io.IOException;

import obvatia.bl.garment.Wearer;

/**
 * The answer to a decrease wearer inventory request: the wearer whose inventory was decreased.
 */
public final class ProcessDecreaseWearerInventory {

	private ProcessDecreaseWearerInventory() {
	}

	public static String convertDecreaseWearerInventoryToXML(Wearer wearer) throws IOException {
		// Same elements as the modify wearer answer; only the root element differs.
		return ProcessModifyWearer.wearer("DecreaseWearerInventoryResponse", wearer);
	}
}
