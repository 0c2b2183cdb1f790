/*
 * Collects what a container scan reports about one container: its id code and type, its tare
 * weight, the business unit and customer using it, the owning customer and business unit, the
 * department and consumption point, the current stay, and the last in-scan and out-scan times.
 * Setters store values without checks, so numeric ids default to 0, text and timestamps default to
 * null, and usedByOtherBU defaults to false. Related values, such as an id and its matching code
 * or description, are set separately, and nothing here keeps them consistent.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

public class ContainerScanInfo extends PersistentObject {

	private String containerIDCode;
	/**
	 * The business unit of the scan, held next to its code and description. ownerBU_ID is a
	 * separate field, so the two ids can differ.
	 */
	private long buID;
	private String businessUnitCode;
	private String businessUnitDescr;
	private String consPointDescription;
	private long consPointNumber;
	private long containerID;
	private String containerTypeCode;
	private String containerTypeDescr;
	private long containerTypeID;
	private long customerID;
	private String customerName;
	private long customerNumber;
	private String departmentDescription;
	private long departmentNumber;
	private long dipID;
	/**
	 * Kept as a String, not a boolean, so it holds whatever text it is given.
	 */
	private String disinfect;
	/**
	 * Timestamps carry both a date and a time of day, unlike the java.sql.Date fields elsewhere in
	 * this package.
	 */
	private Timestamp lastInscanDate;
	private Timestamp lastOutscanDate;
	/**
	 * The owning business unit, as distinct from buID. usedByOtherBU is set on its own and is not
	 * derived by comparing the two ids.
	 */
	private long ownerBU_ID;
	private String ownerCustomerName;
	private long ownerCustomerNumber;
	/**
	 * The owning customer's id, kept apart from customerID; nothing here forces the two to be
	 * equal or different.
	 */
	private long ownerCustomer_ID;
	/**
	 * A plain int status code; no values are defined here.
	 */
	private int packingStatus;
	private Timestamp stayChangeDate;
	private String stayDescription;
	private long stayID;
	/**
	 * Held as a long here, whereas BagTagScanInfo holds its stayNr as an int.
	 */
	private long stayNr;
	/**
	 * The weight of the empty container, as a double; this class fixes no unit.
	 */
	private double tareWeight;
	private boolean usedByOtherBU;

	public ContainerScanInfo() {
		this(-1);
	}

	public ContainerScanInfo(long id) {
		super(id);
	}

	public String getContainerIDCode() {
		return containerIDCode;
	}

	public void setContainerIDCode(String containerIDCode) {
		this.containerIDCode = containerIDCode;
	}

	public void setBuID(long buID) {
		this.buID = buID;
	}

	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	public void setBusinessUnitDescr(String businessUnitDescr) {
		this.businessUnitDescr = businessUnitDescr;
	}

	public void setConsPointDescription(String consPointDescription) {
		this.consPointDescription = consPointDescription;
	}

	public void setConsPointNumber(long consPointNumber) {
		this.consPointNumber = consPointNumber;
	}

	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}

	public void setContainerTypeCode(String containerTypeCode) {
		this.containerTypeCode = containerTypeCode;
	}

	public void setContainerTypeDescr(String containerTypeDescr) {
		this.containerTypeDescr = containerTypeDescr;
	}

	public void setContainerTypeID(long containerTypeID) {
		this.containerTypeID = containerTypeID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setDipID(long dipID) {
		this.dipID = dipID;
	}

	public void setDisinfect(String disinfect) {
		this.disinfect = disinfect;
	}

	public void setLastInscanDate(Timestamp lastInscanDate) {
		this.lastInscanDate = lastInscanDate;
	}

	public void setLastOutscanDate(Timestamp lastOutscanDate) {
		this.lastOutscanDate = lastOutscanDate;
	}

	public void setOwnerBU_ID(long ownerBU_ID) {
		this.ownerBU_ID = ownerBU_ID;
	}

	public void setOwnerCustomerName(String ownerCustomerName) {
		this.ownerCustomerName = ownerCustomerName;
	}

	public void setOwnerCustomerNumber(long ownerCustomerNumber) {
		this.ownerCustomerNumber = ownerCustomerNumber;
	}

	public void setOwnerCustomer_ID(long ownerCustomer_ID) {
		this.ownerCustomer_ID = ownerCustomer_ID;
	}

	public void setPackingStatus(int packingStatus) {
		this.packingStatus = packingStatus;
	}

	public void setStayChangeDate(Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	public void setStayDescription(String stayDescription) {
		this.stayDescription = stayDescription;
	}

	public void setStayID(long stayID) {
		this.stayID = stayID;
	}

	public void setStayNr(long stayNr) {
		this.stayNr = stayNr;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public void setUsedByOtherBU(boolean usedByOtherBU) {
		this.usedByOtherBU = usedByOtherBU;
	}
}
