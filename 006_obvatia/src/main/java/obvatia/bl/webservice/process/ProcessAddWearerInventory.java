/*
 * Builds the XML answer for added wearer inventories, one WearerInventory record per list item,
 * holding its product code, maximum inventory and circulating inventory.
 */
package obvatia.bl.webservice.process;

import java.io.IOException;

import obvatia.bl.garment.WearerInventory;

import java.util.List;

/**
 * The answer to an add wearer inventory request: the wearer inventories added.
 */
public final class ProcessAddWearerInventory {

	private ProcessAddWearerInventory() {
	}

	public static String convertAddWearerInventoryToXML(List<?> wearerInventories) throws IOException {
		// The explicit type argument lets the lambda read each item of the untyped list as a
		// WearerInventory, and an item without a product gets a null ProductCode.
		return new ResponseXML("AddWearerInventoryResponse").<WearerInventory>records(wearerInventories, "WearerInventory", (xml, wi) -> xml
				.element("ProductCode", wi.getProduct() == null ? null : wi.getProduct().getCode()).element("MaxInventory", wi.getMaxInventory())
				.element("CircInventory", wi.getCircInventory())).toString();
	}
}
