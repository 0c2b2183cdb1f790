package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

import java.util.List;

public class DeliveryPointRequest {

	private List deliveryPoint;

	public List getDeliveryPoint() {
		return deliveryPoint;
	}
}
