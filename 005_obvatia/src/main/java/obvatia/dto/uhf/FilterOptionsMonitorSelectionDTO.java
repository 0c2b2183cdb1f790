/*
 * Carries the four IDs that choose what a UHF monitor shows; the values are fixed when the object
 * is built, as the class has getters but no setters.
 */
package obvatia.dto.uhf;

import obvatia.bl.PersistentObject;

public class FilterOptionsMonitorSelectionDTO extends PersistentObject {

	private long customerID;
	private long productID;
	private long workstationID;
	private long transactionTypeID;

	public FilterOptionsMonitorSelectionDTO() {
		// The filter fields keep their default 0 here, not -1, so this object filters on ID 0 in
		// every field.
		this(-1);
	}

	public FilterOptionsMonitorSelectionDTO(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public long getProductID() {
		return productID;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public long getTransactionTypeID() {
		return transactionTypeID;
	}

	/**
	 * The UHF monitor's filter; -1 in a field means no filter on it.
	 */
	public FilterOptionsMonitorSelectionDTO(long customerID, long productID, long workstationID, long transactionTypeID) {
		// this() runs first and gives the object the ID -1, then the four filter values are
		// stored.
		this();
		this.customerID = customerID;
		this.productID = productID;
		this.workstationID = workstationID;
		this.transactionTypeID = transactionTypeID;
	}
}
