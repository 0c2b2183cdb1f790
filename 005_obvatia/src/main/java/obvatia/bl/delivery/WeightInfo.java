/*
 * Collects weighing details for one ticket number: the department and weighing category
 * descriptions, a soil weight and its number of decimals. Each value is set through its own
 * setter, and none has a getter here.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class WeightInfo extends PersistentObject {

	private String departmentDescription;
	private long ticketNumber;
	private String weighingCategoryDescription;
	private int weihgtDecimals;
	private double soilWeight;

	public WeightInfo() {
		this(-1);
	}

	public WeightInfo(long id) {
		super(id);
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public void setTicketNumber(long ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public void setWeighingCategoryDescription(String weighingCategoryDescription) {
		this.weighingCategoryDescription = weighingCategoryDescription;
	}

	public void setWeihgtDecimals(int weihgtDecimals) {
		this.weihgtDecimals = weihgtDecimals;
	}

	public void setSoilWeight(double soilWeight) {
		this.soilWeight = soilWeight;
	}
}
