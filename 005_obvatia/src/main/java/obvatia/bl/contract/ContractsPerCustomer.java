package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.plant.Employee;

public class ContractsPerCustomer extends PersistentObject {

	public ContractsPerCustomer() {
		this(-1);
	}

	public ContractsPerCustomer(long id) {
		super(id);
	}

	private Employee salesPerson;
	private Date dateInactive;
	private String purchaseOrder;
	private String code;

	public Employee getSalesPerson() {
		return salesPerson;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public String getPurchaseOrder() {
		return purchaseOrder;
	}

	public String getCode() {
		return code;
	}
}
