/*
 * A GenericPrice that stores rent terms as plain numbers beside a link to one
 * ProductListPerCustomer. Nothing here computes or checks a value: every field reads 0, or null
 * for the link, until its setter runs.
 */
package obvatia.bl.customer;

public class GenericRentPrice extends GenericPrice {

	/**
	 * Chains to the id constructor with -1, so the parent receives its id in one place.
	 */
	public GenericRentPrice() {
		this(-1);
	}

	public GenericRentPrice(long id) {
		super(id);
	}

	private double coefficient;
	private int typeOfRent;
	private int changesPerWeek;
	private long maxInventory;
	private int invoiceFrequencyNumber;
	/**
	 * Holds the reference it is given, not a copy, so the getter returns the same object the
	 * setter received.
	 */
	private ProductListPerCustomer productListPerCustomer;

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

	public long getMaxInventory() {
		return maxInventory;
	}

	public void setMaxInventory(long maxInventory) {
		this.maxInventory = maxInventory;
	}

	public int getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}
}
