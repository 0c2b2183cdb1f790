/*
 * One line of a batch job, linking a BatchJob to a customer Department together with a planned
 * delivery date, a status and a bulk flag. Several contents can name the same BatchJob, but the
 * job holds no list of them, so the link runs only from content to job.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;

import java.sql.Date;

public class BatchJobContent extends PersistentObject {

	private BatchJob batchJob;
	private Department department;
	private Date plannedDeliveryDate;
	/**
	 * A plain int code with no range check; it is separate from the status of the BatchJob itself.
	 */
	private int status;
	/**
	 * Stays false until setBulk is called.
	 */
	private boolean bulk;

	public BatchJobContent() {
		this(-1);
	}

	public BatchJobContent(long id) {
		super(id);
	}

	public BatchJob getBatchJob() {
		return batchJob;
	}

	public void setBatchJob(BatchJob batchJob) {
		this.batchJob = batchJob;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setBulk(boolean bulk) {
		this.bulk = bulk;
	}

	public boolean isBulk() {
		return bulk;
	}
}
