/*
 * Describes one batch job: its batch number and year, creation date, status, and the plant, plant
 * department and workstation it belongs to. Setters store values without checks. The no-argument
 * constructor passes -1 to the id constructor. BatchJobContent entries point to a batch job, and
 * CustomerProcessListDetail reaches it through those entries.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;

import java.sql.Date;

public class BatchJob extends PersistentObject {

	private long batchNumber;
	private Date creationDate;
	private PlantDepartment plantDepartment;
	/**
	 * A plain int code; no values are defined or checked here, so any int is accepted.
	 */
	private int status;
	private Plant plant;
	private Workstation workstation;
	/**
	 * Held apart from creationDate, so this class does not keep the two in step.
	 */
	private int year;

	public BatchJob() {
		this(-1);
	}

	public BatchJob(long id) {
		super(id);
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public Plant getPlant() {
		return plant;
	}

	public int getYear() {
		return year;
	}
}
