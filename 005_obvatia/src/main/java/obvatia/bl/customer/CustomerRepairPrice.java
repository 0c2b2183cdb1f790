/*
 * Repair price built on GenericRepairPrice that adds a repair type reference, assigned through its
 * setter.
 */
package obvatia.bl.customer;

import obvatia.bl.scan.RepairType;

public class CustomerRepairPrice extends GenericRepairPrice {

	public CustomerRepairPrice() {
		this(-1);
	}

	public CustomerRepairPrice(long id) {
		super(id);
	}

	private RepairType repairType;

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}
}
