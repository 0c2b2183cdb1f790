/*
 * GenericRepairPrice subtype that adds a reference to one RepairType, null until setRepairType is
 * called.
 */
package obvatia.bl.customer;

import obvatia.bl.scan.RepairType;

public class GeneralRepairPrice extends GenericRepairPrice {

	public GeneralRepairPrice() {
		this(-1);
	}

	public GeneralRepairPrice(long id) {
		super(id);
	}

	private RepairType repairType;

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}
}
