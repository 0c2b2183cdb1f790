package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartmentMachine;

public class WorkstationExtraInfo extends PersistentObject {

	private PlantDepartmentMachine plantDepartmentMachine;

	public WorkstationExtraInfo() {
		this(-1);
	}

	public WorkstationExtraInfo(long id) {
		super(id);
	}

	public void setPlantDepartmentMachine(PlantDepartmentMachine plantDepartmentMachine) {
		this.plantDepartmentMachine = plantDepartmentMachine;
	}
}
