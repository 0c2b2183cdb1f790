/*
 * Pairs a status code string with a delivered amount. The amount is a double, so it may be
 * fractional; it starts at 0 and the code starts at null.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTODeliveredAmountPerStatusCode extends PersistentObject {

	private double deliveredAmount;
	private String statusCode;

	public DTODeliveredAmountPerStatusCode() {
		this(-1);
	}

	public DTODeliveredAmountPerStatusCode(long id) {
		super(id);
	}

	public double getDeliveredAmount() {
		return deliveredAmount;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setDeliveredAmount(double deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
}
