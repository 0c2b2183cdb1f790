package obvatia.bl.webservice.process;

import java.io.IOException;

import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;

import java.util.List;

/**
 * The answer to a product size change request: the work order and the wearer inventories it made.
 */
public final class ProcessProducSizeChange {

	private ProcessProducSizeChange() {
	}

	public static String convertProductSizeToXML(List<?> wearerInventories, WorkOrder workOrder) throws IOException {
		// The work order number comes before the inventory records. A null work order gives a null
		// number.
		return new ResponseXML("ProductSizeChangeResponse").element("WorkOrderNumber", workOrder == null ? null : workOrder.getWorkOrderNumber())
				.<WearerInventory>records(wearerInventories, "WearerInventory", (xml, wi) -> xml
						.element("ProductCode", wi.getProduct() == null ? null : wi.getProduct().getCode())
						.element("SizeDefinitionCode", wi.getSizeDefinition() == null ? null : wi.getSizeDefinition().getCode()))
				.toString();
	}
}
