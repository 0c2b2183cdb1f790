package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

public class ProductDeliveryDayType {

	private String deliveryType;

	public String getDeliveryType() {
		return deliveryType;
	}
}
