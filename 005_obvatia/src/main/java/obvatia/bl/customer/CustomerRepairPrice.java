package obvatia.bl.customer;

import obvatia.bl.scan.RepairType;

public class CustomerRepairPrice extends GenericRepairPrice {

	public CustomerRepairPrice() {
		this(-1);
	}

	public CustomerRepairPrice(long id) {
		super(id);
	}

	private Customer customer;
	private RepairType repairType;

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}
}
