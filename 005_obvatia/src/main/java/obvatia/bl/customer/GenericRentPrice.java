package obvatia.bl.customer;

import obvatia.bl.product.SizeBillingGroup;

public class GenericRentPrice extends GenericPrice {

	public GenericRentPrice() {
		this(-1);
	}

	public GenericRentPrice(long id) {
		super(id);
	}

	private SizeBillingGroup sizeBillingGroup;
	private double coefficient;
	private int typeOfRent;
	private int changesPerWeek;
	private boolean maxInventory;
	private int invoiceFrequencyNumber;

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public double getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(double coefficient) {
		this.coefficient = coefficient;
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public boolean getMaxInventory() {
		return maxInventory;
	}

	public void setMaxInventory(boolean maxInventory) {
		this.maxInventory = maxInventory;
	}

	public int getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}
}
