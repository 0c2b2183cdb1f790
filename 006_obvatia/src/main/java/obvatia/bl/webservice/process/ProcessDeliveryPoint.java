package obvatia.bl.webservice.process;

import obvatia.bl.customer.DeliveryPoint;

import java.util.List;

/**
 * The answer to a delivery point request: the delivery points (with retrieve) or their IDs.
 */
public final class ProcessDeliveryPoint {

	private ProcessDeliveryPoint() {
	}

	public static String convertToXML(List<?> data, boolean retrieveMode) {
		// The fields are added only with retrieve. Without retrieve, nothing is added inside a
		// record here.
		return new ResponseXML("DeliveryPointResponse").<DeliveryPoint>records(data, "DeliveryPoint", (xml, del) -> {
			if (retrieveMode) {
				xml.element("CustomerNumber", del.getCustomer() == null ? null : del.getCustomer().getNumber()).element("Code", del.getCode())
						.element("Description", del.getDescription()).element("Active", del.isActive());
			}
		}).toString();
	}
}
