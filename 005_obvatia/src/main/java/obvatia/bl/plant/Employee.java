/*
 * Holds an employee's plant, name, contact details, numbers, function, mobile device, workspot,
 * active and inactive dates, approval pincode and relief driver flag, each behind a plain getter
 * and setter. No setter checks its input. Null strings, zero numbers and an inactive date earlier
 * than the active date are all stored as given.
 */
package obvatia.bl.plant;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;

public class Employee extends PersistentObject {

	/**
	 * Fully qualified as java.sql.Date because the import of java.util.Date makes the simple name
	 * Date refer to java.util.Date.
	 */
	private java.sql.Date dateInactive;
	private java.sql.Date dateActive;
	private Plant plant;
	private String name;
	private long employeeNumber;
	private String email;
	/**
	 * An int that reads 0 until set; its accessors are named getPDANumber and setPDANumber.
	 */
	private int pDANumber;
	private String searchName;
	private MobileDevice mobileDevice;
	/**
	 * An int with no range check, so any value is stored.
	 */
	private int workspot;
	private EmployeeFunction employeeFunction;
	private String phoneNo;
	private String mobileNo;
	private String faxNo;
	private String remark;
	/**
	 * Held as a plain String that its getter returns unchanged.
	 */
	private String poApprovalPincode;
	/**
	 * False until setReliefDriver(true) is called, and read through isReliefDriver.
	 */
	private boolean reliefDriver;

	public Employee() {
		this(-1);
	}

	public Employee(long id) {
		super(id);
	}

	public java.sql.Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(java.sql.Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public java.sql.Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(java.sql.Date dateActive) {
		this.dateActive = dateActive;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getPDANumber() {
		return pDANumber;
	}

	public void setPDANumber(int pDANumber) {
		this.pDANumber = pDANumber;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public int getWorkspot() {
		return workspot;
	}

	public void setWorkspot(int workspot) {
		this.workspot = workspot;
	}

	public EmployeeFunction getEmployeeFunction() {
		return employeeFunction;
	}

	public void setEmployeeFunction(EmployeeFunction employeeFunction) {
		this.employeeFunction = employeeFunction;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getFaxNo() {
		return faxNo;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPoApprovalPincode() {
		return poApprovalPincode;
	}

	public void setPoApprovalPincode(String poApprovalPincode) {
		this.poApprovalPincode = poApprovalPincode;
	}

	public boolean isReliefDriver() {
		return reliefDriver;
	}

	public void setReliefDriver(boolean reliefDriver) {
		this.reliefDriver = reliefDriver;
	}

}
