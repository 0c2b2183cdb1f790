/*
 * Carries the options for a transfer from a source to a destination business unit: the processBU
 * and testRun flags and a plant department, each with a plain getter and setter. Unlike its
 * neighbours it has no ID and implements Serializable, so serializing it also needs BusinessUnit
 * and PlantDepartment to be serializable.
 */
package obvatia.bl.customer;

import java.io.Serializable;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;

public class DTOTransfer implements Serializable {

	private boolean processBU;
	private boolean testRun;
	private BusinessUnit sourceBU;
	private BusinessUnit destinationBU;
	private PlantDepartment plantDep;

	public boolean isProcessBU() {
		return processBU;
	}

	public void setProcessBU(boolean processBU) {
		this.processBU = processBU;
	}

	public boolean isTestRun() {
		return testRun;
	}

	public void setTestRun(boolean testRun) {
		this.testRun = testRun;
	}

	public BusinessUnit getSourceBU() {
		return sourceBU;
	}

	public void setSourceBU(BusinessUnit sourceBU) {
		this.sourceBU = sourceBU;
	}

	public BusinessUnit getDestinationBU() {
		return destinationBU;
	}

	public void setDestinationBU(BusinessUnit destinationBU) {
		this.destinationBU = destinationBU;
	}

	public PlantDepartment getPlantDep() {
		return plantDep;
	}

	public void setPlantDep(PlantDepartment plantDep) {
		this.plantDep = plantDep;
	}
}
