package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

import java.util.List;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.AddressType;

public class DeliveryPointType {

	private boolean setActive;
	private String deliveryPointCode;
	private String description;
	private boolean active;
	private String sortAddress;
	private AddressType deliveryAddress;
	private List businessHours;

	public boolean isSetActive() {
		return setActive;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public String getDescription() {
		return description;
	}

	public boolean isActive() {
		return active;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public AddressType getDeliveryAddress() {
		return deliveryAddress;
	}

	public List getBusinessHours() {
		return businessHours;
	}
}
