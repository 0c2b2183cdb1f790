/*
 * Extends UniqueItemPool with a packing note line, an employee and a java.sql.Timestamp, each kept
 * as a plain field with a getter and setter and null until set.
 */
package obvatia.bl.scan;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Employee;

import java.sql.Timestamp;

public class UniqueORPack extends UniqueItemPool {

	private PackingNoteLine assemblePackingNoteLine;
	private Employee deliveryEmployee;
	private Timestamp deliveryTimestamp;

	/**
	 * Passes -1 as the id up through UniqueItemPool's id constructor.
	 */
	public UniqueORPack() {
		this(-1);
	}

	public UniqueORPack(long id) {
		super(id);
	}

	public PackingNoteLine getAssemblePackingNoteLine() {
		return assemblePackingNoteLine;
	}

	public void setAssemblePackingNoteLine(PackingNoteLine assemblePackingNoteLine) {
		this.assemblePackingNoteLine = assemblePackingNoteLine;
	}

	public void setDeliveryEmployee(Employee deliveryEmployee) {
		this.deliveryEmployee = deliveryEmployee;
	}

	public void setDeliveryTimestamp(Timestamp deliveryTimestamp) {
		this.deliveryTimestamp = deliveryTimestamp;
	}

	public Employee getDeliveryEmployee() {
		return deliveryEmployee;
	}

	public Timestamp getDeliveryTimestamp() {
		return deliveryTimestamp;
	}
}
