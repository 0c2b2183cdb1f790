/*
 * Holds the ten inputs for a line that is recorded without charge. Each setter stores its value
 * and returns the same object, so a caller can fill it in one expression, for example new
 * DTONotChargedInvoiceLineInput().setInvoiceLineType(1).setBillQuantity(3). The getters return
 * what was stored and nothing is checked or derived. Fields that are never set keep the Java
 * defaults: 0 for the numbers, false for useDepreciation and null for the references.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;

/** What a line that is recorded but not charged is made from; the setters chain. */
public class DTONotChargedInvoiceLineInput {
	/**
	 * The line type and sub type are held as long, while noChargeReason is an int.
	 */
	private long invoiceLineType;
	private long invoiceLineSubType;
	private int noChargeReason;
	private ProductListPerCustomer plpc;
	private WearerInventory wearerInventory;
	private double price;
	/**
	 * Quantity, price and amount are stored independently; the amount is never computed here from
	 * price times quantity.
	 */
	private int billQuantity;
	private double amount;
	private InvoiceHeader invoiceHeader;
	/**
	 * Stays false unless a caller sets it.
	 */
	private boolean useDepreciation;

	public long getInvoiceLineType() {
		return invoiceLineType;
	}

	/**
	 * Returns this so that the next setter can be chained onto the call.
	 */
	public DTONotChargedInvoiceLineInput setInvoiceLineType(long invoiceLineType) {
		this.invoiceLineType = invoiceLineType;
		return this;
	}

	public long getInvoiceLineSubType() {
		return invoiceLineSubType;
	}

	public DTONotChargedInvoiceLineInput setInvoiceLineSubType(long invoiceLineSubType) {
		this.invoiceLineSubType = invoiceLineSubType;
		return this;
	}

	public int getNoChargeReason() {
		return noChargeReason;
	}

	public DTONotChargedInvoiceLineInput setNoChargeReason(int noChargeReason) {
		this.noChargeReason = noChargeReason;
		return this;
	}

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public DTONotChargedInvoiceLineInput setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
		return this;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public DTONotChargedInvoiceLineInput setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
		return this;
	}

	public double getPrice() {
		return price;
	}

	public DTONotChargedInvoiceLineInput setPrice(double price) {
		this.price = price;
		return this;
	}

	public int getBillQuantity() {
		return billQuantity;
	}

	public DTONotChargedInvoiceLineInput setBillQuantity(int billQuantity) {
		this.billQuantity = billQuantity;
		return this;
	}

	public double getAmount() {
		return amount;
	}

	public DTONotChargedInvoiceLineInput setAmount(double amount) {
		this.amount = amount;
		return this;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public DTONotChargedInvoiceLineInput setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
		return this;
	}

	public boolean isUseDepreciation() {
		return useDepreciation;
	}

	public DTONotChargedInvoiceLineInput setUseDepreciation(boolean useDepreciation) {
		this.useDepreciation = useDepreciation;
		return this;
	}
}
