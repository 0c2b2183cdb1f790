/*
 * Per-workstation settings stored as a persistent record: it points to one PlantDepartmentMachine
 * and holds one int setting, allowChangeGDNDelDate, plus the two boolean flags
 * simulateInscanGarments and simulateInscanResidential. The no-argument constructor passes -1 to
 * the id constructor. Every field keeps its Java default (null, 0, false) until a setter runs.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartmentMachine;

public class WorkstationExtraInfo extends PersistentObject {

	private PlantDepartmentMachine plantDepartmentMachine;
	/**
	 * Kept as an int rather than a boolean; nothing here limits its range, and it reads 0 until
	 * set.
	 */
	private int allowChangeGDNDelDate;
	private boolean simulateInscanGarments;
	private boolean simulateInscanResidential;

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

	public int getAllowChangeGDNDelDate() {
		return allowChangeGDNDelDate;
	}

	public boolean isSimulateInscanGarments() {
		return simulateInscanGarments;
	}

	public void setSimulateInscanGarments(boolean simulateInscanGarments) {
		this.simulateInscanGarments = simulateInscanGarments;
	}

	public boolean isSimulateInscanResidential() {
		return simulateInscanResidential;
	}

	public void setSimulateInscanResidential(boolean simulateInscanResidential) {
		this.simulateInscanResidential = simulateInscanResidential;
	}
}
