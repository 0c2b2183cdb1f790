package obvatia.rest.client.entities;

/**
 * What the client shows after a packing note is processed or packed: its delivery day and route, and the consignment note made for it.
 */
public class ProcessPackingNoteResponse {

	/**
	 * Delivery day and route arrive as display strings, not IDs. The consignment number is 0 when
	 * unset.
	 */
	private String deliveryDay;
	private String route;
	private long consignmentNoteNumber;

	public String getDeliveryDay() {
		return deliveryDay;
	}

	public void setDeliveryDay(String deliveryDay) {
		this.deliveryDay = deliveryDay;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public long getConsignmentNoteNumber() {
		return consignmentNoteNumber;
	}

	public void setConsignmentNoteNumber(long consignmentNoteNumber) {
		this.consignmentNoteNumber = consignmentNoteNumber;
	}
}
