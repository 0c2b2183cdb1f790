/*
 * Persistent summary of a customer in a contract listing: customer number and name, the contract
 * code and the customer's id. customerNumber and customerID are separate longs set independently,
 * so one must not stand in for the other; both read 0 until set.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractCustomerDTO extends PersistentObject {

	public ContractCustomerDTO() {
		this(-1);
	}

	public ContractCustomerDTO(long id) {
		super(id);
	}

	private long customerNumber;
	private String customerName;
	private String contractCode;
	private long customerID;

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}
}
