package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractsPerCustomer extends PersistentObject {

	public ContractsPerCustomer() {
		this(-1);
	}

	public ContractsPerCustomer(long id) {
		super(id);
	}

	private String salesPerson;
	private String dateInactive;
	private String purchaseOrder;
	private String code;

	public String getSalesPerson() {
		return salesPerson;
	}

	public String getDateInactive() {
		return dateInactive;
	}

	public String getPurchaseOrder() {
		return purchaseOrder;
	}

	public String getCode() {
		return code;
	}
}
