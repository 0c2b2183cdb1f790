/*
 * Links a persistent record to one Machine; the no-argument constructor gives it id -1, and the
 * machine stays null until setMachine is called.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Machine;

public class PlantDepartmentMachine extends PersistentObject {

	private Machine machine;

	public PlantDepartmentMachine() {
		this(-1);
	}

	public PlantDepartmentMachine(long id) {
		super(id);
	}

	public Machine getMachine() {
		return machine;
	}

	public void setMachine(Machine machine) {
		this.machine = machine;
	}
}
