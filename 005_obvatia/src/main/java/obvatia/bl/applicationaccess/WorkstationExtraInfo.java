package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartmentMachine;

public class WorkstationExtraInfo extends PersistentObject {

	private PlantDepartmentMachine plantDepartmentMachine;
	private int allowChangeGDNDelDate;

	public WorkstationExtraInfo() {
		this(-1);
	}

	public WorkstationExtraInfo(long id) {
		super(id);
	}

	public PlantDepartmentMachine getPlantDepartmentMachine() {
		return plantDepartmentMachine;
	}

	public void setPlantDepartmentMachine(PlantDepartmentMachine plantDepartmentMachine) {
		this.plantDepartmentMachine = plantDepartmentMachine;
	}

	public void setAllowChangeGDNDelDate(int allowChangeGDNDelDate) {
		this.allowChangeGDNDelDate = allowChangeGDNDelDate;
	}

}
