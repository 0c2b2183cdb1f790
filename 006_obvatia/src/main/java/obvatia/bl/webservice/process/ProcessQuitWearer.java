package obvatia.bl.webservice.process;

import java.io.IOException;

import obvatia.bl.garment.WorkOrder;

import java.util.List;

/**
 * The answer to a quit wearer request: the work orders of the wearer (new, waiting for approval or causing the refusal).
 */
public final class ProcessQuitWearer {

	private ProcessQuitWearer() {
	}

	/**
	 * IDs in the list become WorkOrderID elements and null items are dropped. A null list gives
	 * just the empty QuitWearerResponse root.
	 */
	public static String convertWearerToXML(List<?> workOrders) throws IOException {
		return new ResponseXML("QuitWearerResponse").<WorkOrder>records(workOrders, "WorkOrder", (xml, wo) -> xml.element("WorkOrderNumber", wo.getWorkOrderNumber()))
				.toString();
	}
}
