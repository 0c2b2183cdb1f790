package obvatia.bl.webservice.process;

import obvatia.bl.customer.ProductListPerCustomer;

import java.util.List;

/**
 * The answer to a customer product list request: the product lines (with retrieve) or their IDs.
 */
public final class ProcessProductListPerCustomer {

	private ProcessProductListPerCustomer() {
	}

	/**
	 * Every item that is not a record becomes a ProductListPerCustomerID element, and a null list
	 * gives an empty root element. Records are unwrapped first, so a retrieved list of several
	 * records still writes each one.
	 */
	public static String convertToXML(List<?> data, boolean retrieveMode) {
		// a retrieved record comes as the list of the record, its mat ordering info and its mat colors
		List<?> records = data == null ? null : data.stream().map(item -> item instanceof List ? ((List<?>) item).get(0) : item).toList();
		// Without retrieve mode the writer adds nothing, so each record element holds only its ID.
		return new ResponseXML("ProductListPerCustomerResponse").<ProductListPerCustomer>records(records, "ProductListPerCustomer", (xml, plpc) -> {
			if (retrieveMode) {
				// A missing customer, product, size definition or finishing method still writes
				// its element, but the element is empty.
				xml.element("CustomerNumber", plpc.getCustomer() == null ? null : plpc.getCustomer().getNumber())
						.element("ProductCode", plpc.getProduct() == null ? null : plpc.getProduct().getCode())
						.element("SizeDefinitionCode", plpc.getSizeDefinition() == null ? null : plpc.getSizeDefinition().getCode())
						.element("FinishingMethodCode", plpc.getFinishingMethod() == null ? null : plpc.getFinishingMethod().getCode())
						.element("DateActive", plpc.getDateActive()).element("DateInactive", plpc.getDateInactive());
			}
		}).toString();
	}
}
