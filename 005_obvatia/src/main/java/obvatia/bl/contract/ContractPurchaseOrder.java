/*
 * Purchase order of a contract: the owning contract, start and expiration dates, an order number,
 * an invoiced amount, int value and close-action codes and a business unit id. Each accessor reads
 * or writes one field without checks.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class ContractPurchaseOrder extends PersistentObject {

	/**
	 * A plain long id, 0 until set, not a reference to a business unit object.
	 */
	private long businessUnitID;

	public ContractPurchaseOrder() {
		this(-1);
	}

	public ContractPurchaseOrder(long id) {
		super(id);
	}

	private Contract contract;
	/**
	 * java.sql.Date values, null until set; nothing here requires startDate to come before
	 * expirationDate.
	 */
	private Date startDate;
	private Date expirationDate;
	private String purchaseOrderNumber;
	/**
	 * A boxed Double, so unlike the primitive fields it can be null, and unboxing a null value
	 * throws NullPointerException.
	 */
	private Double invoicedAmount;
	private int value;
	private int closeAction;

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public Double getInvoicedAmount() {
		return invoicedAmount;
	}

	public int getValue() {
		return value;
	}

	public int getCloseAction() {
		return closeAction;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setInvoicedAmount(Double invoicedAmount) {
		this.invoicedAmount = invoicedAmount;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setCloseAction(int closeAction) {
		this.closeAction = closeAction;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}
}
