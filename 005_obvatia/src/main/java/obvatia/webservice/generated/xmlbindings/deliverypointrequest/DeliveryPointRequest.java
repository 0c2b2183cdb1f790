package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivery point web-service request: the delivery points to process.
 */
public class DeliveryPointRequest {

	private List<DeliveryPointType> deliveryPoint;

	/**
	 * Never returns null. The list is created on first call, and since there is no setter, entries
	 * are added to the returned list directly.
	 */
	public List<DeliveryPointType> getDeliveryPoint() {
		if (deliveryPoint == null) {
			deliveryPoint = new ArrayList<>();
		}
		return deliveryPoint;
	}
}
