package obvatia.bl.customer;

public class GenericSpecialChargePrice extends GenericPrice {

	public GenericSpecialChargePrice() {
		this(-1);
	}

	public GenericSpecialChargePrice(long id) {
		super(id);
	}

	private double percentage;
	private int minimumAmount;
	private int maximumAmount;

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public int getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(int minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public int getMaximumAmount() {
		return maximumAmount;
	}

	public void setMaximumAmount(int maximumAmount) {
		this.maximumAmount = maximumAmount;
	}
}
