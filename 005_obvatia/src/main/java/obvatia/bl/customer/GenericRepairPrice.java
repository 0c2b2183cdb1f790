/*
 * A GenericPrice with one extra value, a per-minute price held as a double, which reads 0.0 until
 * set.
 */
package obvatia.bl.customer;

public class GenericRepairPrice extends GenericPrice {

	public GenericRepairPrice() {
		this(-1);
	}

	public GenericRepairPrice(long id) {
		super(id);
	}

	private double pricePerMinute;

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}
}
