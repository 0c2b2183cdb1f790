/*
 * A GenericPrice that holds a percentage and a minimum and a maximum amount, all doubles that read
 * 0.0 until set.
 */
package obvatia.bl.customer;

public class GenericSpecialChargePrice extends GenericPrice {

	public GenericSpecialChargePrice() {
		this(-1);
	}

	public GenericSpecialChargePrice(long id) {
		super(id);
	}

	private double percentage;
	private double minimumAmount;
	/**
	 * The setters store any value they get, and nothing here compares the maximum with the
	 * minimum.
	 */
	private double maximumAmount;

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public double getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public double getMaximumAmount() {
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}
}
