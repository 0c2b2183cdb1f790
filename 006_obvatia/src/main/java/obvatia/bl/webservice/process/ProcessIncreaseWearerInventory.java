package obvatia.bl.webservice.process;

import java.io.IOException;

import obvatia.bl.garment.WorkOrder;

/**
 * The answer to an increase wearer inventory request: the work order made for it.
 */
public final class ProcessIncreaseWearerInventory {

	private ProcessIncreaseWearerInventory() {
	}

	public static String convertIncreaseWearerInvToXML(WorkOrder workOrder) throws IOException {
		// A null work order still gives both elements, each with a null value.
		return new ResponseXML("IncreaseWearerInventoryResponse").element("WorkOrderID", workOrder == null ? null : workOrder.getID())
				.element("WorkOrderNumber", workOrder == null ? null : workOrder.getWorkOrderNumber()).toString();
	}
}
