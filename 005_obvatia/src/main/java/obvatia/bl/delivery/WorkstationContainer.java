/*
 * Links a Container to the Workstation and BusinessUnit it was scanned at, with the transaction
 * type, the scan time, and the user and time of creation. A newItem flag sits beside these. Every
 * field has a getter and a setter, and none is derived from another.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.TransactionType;

import java.sql.Timestamp;

public class WorkstationContainer extends PersistentObject {

	private BusinessUnit businessUnit;
	private Container container;
	/**
	 * scanDate, like creationTimestamp, is a Timestamp, so it carries a time of day as well as the
	 * date; the two are set separately.
	 */
	private Timestamp creationTimestamp;
	private SysUserProfile creationUser;
	private Timestamp scanDate;
	private TransactionType transactionType;
	private Workstation workstation;
	/**
	 * Stays false until setNewItem(true) is called; nothing here sets it from the other fields.
	 */
	private boolean newItem;

	public WorkstationContainer() {
		this(-1);
	}

	public WorkstationContainer(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public SysUserProfile getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(SysUserProfile creationUser) {
		this.creationUser = creationUser;
	}

	public Timestamp getScanDate() {
		return scanDate;
	}

	public void setScanDate(Timestamp scanDate) {
		this.scanDate = scanDate;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public boolean isNewItem() {
		return newItem;
	}

	public void setNewItem(boolean newItem) {
		this.newItem = newItem;
	}
}
