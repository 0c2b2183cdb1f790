package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

/**
 * Delivery day of a customer product: day number and delivery type (B, D or P).
 */
public class ProductDeliveryDayType {

	private Integer dayNumber;
	/**
	 * Not checked against B, D or P. Any string, or null, is stored.
	 */
	private String deliveryType;

	public Integer getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(Integer value) {
		this.dayNumber = value;
	}

	public String getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(String value) {
		this.deliveryType = value;
	}
}
