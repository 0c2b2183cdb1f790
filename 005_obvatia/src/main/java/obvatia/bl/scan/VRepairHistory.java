package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class VRepairHistory extends PersistentObject {

	private double amount;
	private UNKNOWN category;
	private double minutes;
	private UNKNOWN pricePerMinute;
	private int quantity;
	private String repairCode;
	private UNKNOWN repairDesc;
	private UNKNOWN unitePrice;
	private String wearerName;
	private String wearerNumber;
	private boolean customerOwned;

	public VRepairHistory() {
		this(-1);
	}

	public VRepairHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public UNKNOWN getCategory() {
		return category;
	}

	public double getMinutes() {
		return minutes;
	}

	public void setMinutes(double minutes) {
		this.minutes = minutes;
	}

	public UNKNOWN getPricePerMinute() {
		return pricePerMinute;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getRepairCode() {
		return repairCode;
	}

	public UNKNOWN getRepairDesc() {
		return repairDesc;
	}

	public UNKNOWN getUnitePrice() {
		return unitePrice;
	}

	public String getWearerName() {
		return wearerName;
	}

	public String getWearerNumber() {
		return wearerNumber;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}
}
