/*
 * Records a quantity for one plant department and workstation on a delivery date, as a persistent
 * record with plain accessors.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import java.util.Date;
import obvatia.bl.plant.PlantDepartment;

public class OptimaHistory extends PersistentObject {

	private PlantDepartment plantDepartment;
	private Workstation workstation;
	private Date deliveryDate;
	/**
	 * A double, so fractional quantities are kept; there is no sign check, so negative values pass
	 * through, and sums of many values can gather rounding error.
	 */
	private double quantity;

	public OptimaHistory() {
		this(-1);
	}

	public OptimaHistory(long id) {
		super(id);
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}
}
