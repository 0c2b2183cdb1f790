package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOUniqueItemCustomer extends PersistentObject {

	private long customerID;
	private String customerName;
	private long customerNumber;
	private String primaryID;
	private long uniqueItemID;

	public DTOUniqueItemCustomer() {
		this(-1);
	}

	public DTOUniqueItemCustomer(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}
}
