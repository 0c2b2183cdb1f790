/*
 * Ties a process log job, as a PersistentObject, to a Plant, a Workstation, a PlantProcess and a
 * context name, and carries a flag for also writing the log to a file. AbsLogProcessJobPart points
 * back to this class, and AbsLogProcessJobLine entries hang off those parts.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class AbsLogProcessJob extends PersistentObject {

	/**
	 * False unless set, as for any boolean field.
	 */
	private boolean writeAlsoInFile;
	private Plant plant;
	private Workstation workstation;
	private PlantProcess plantProcess;
	private String contextName;

	public AbsLogProcessJob() {
		this(-1);
	}

	public AbsLogProcessJob(long id) {
		super(id);
	}

	public boolean isWriteAlsoInFile() {
		return writeAlsoInFile;
	}

	public void setWriteAlsoInFile(boolean writeAlsoInFile) {
		this.writeAlsoInFile = writeAlsoInFile;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}
}
