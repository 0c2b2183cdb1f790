/*
 * Holds one stock count order for a delivery point, with its customer, department, business unit,
 * route and schedule, its deadlines, its contact details, and a set of status flags. Several
 * parties are identified twice, by an internal id and by a number: the customer through customerID
 * and customerNumber, and the delivery point through dpointID and dpointNumber. The setters keep
 * each value independently. Only field access is defined, so no value is checked or derived from
 * another.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCodeDesc;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class StockCountOrder extends PersistentObject {

	private long customerID;
	/**
	 * This is the full delivery date. deliveryDay is a separate String that is not computed from
	 * it, so the two can disagree when only one is set.
	 */
	private Date deliveryDate;
	private long dpointID;
	private InternetOrder internetOrder;
	private boolean packOnCountDay;
	private boolean abused;
	private String businessUnitCode;
	private String businessUnitDescription;
	private boolean compulsoryOrderDate;
	private String contactPersonMobile;
	private String contactPersonName;
	private String contactPersonPhone;
	private String customerName;
	private long customerNumber;
	private String deliveryDay;
	private String departmentDescription;
	private long departmentNumber;
	private String dpointDescription;
	private long dpointNumber;
	/**
	 * java.sql.Time holds only a time of day, so neither deadline carries a date, and combining
	 * them with deliveryDate is left to the caller.
	 */
	private Time extendedOrderDeadline;
	/**
	 * Device data is kept as a generic code and description pair rather than as a device object.
	 */
	private DTOCodeDesc mobileDeviceInfo;
	private Time orderingDeadline;
	/**
	 * JavaBeans introspection reads setPDAExportStatus as the property PDAExportStatus, because
	 * names that begin with two capitals are not decapitalized. Renaming the field or the setter
	 * changes that property name.
	 */
	private int PDAExportStatus;
	private boolean packingNoteGenerated;
	private boolean reject;
	private String routeDescription;
	/**
	 * This is a String here, unlike the int routeNumber of SortBatchDefinitionContentDTO, so
	 * leading zeros and letters are kept, and conversions between the two must handle both.
	 */
	private String routeNumber;
	private String scheduleCode;
	private String scheduleDescription;
	private boolean shortage;
	/**
	 * This is an int rather than a boolean, unlike the neighbouring flags, so it can hold values
	 * other than 0 and 1.
	 */
	private int skippedOrder;
	private boolean soiled;
	/**
	 * status and type are plain ints with no constants or checks in this class.
	 */
	private int status;
	/**
	 * Holds both a date and a time, and stays null until set.
	 */
	private Timestamp time;
	private int type;

	public StockCountOrder() {
		this(-1);
	}

	public StockCountOrder(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getDpointID() {
		return dpointID;
	}

	public void setDpointID(long dpointID) {
		this.dpointID = dpointID;
	}

	public InternetOrder getInternetOrder() {
		return internetOrder;
	}

	public void setInternetOrder(InternetOrder internetOrder) {
		this.internetOrder = internetOrder;
	}

	public boolean isPackOnCountDay() {
		return packOnCountDay;
	}

	public void setPackOnCountDay(boolean packOnCountDay) {
		this.packOnCountDay = packOnCountDay;
	}

	public void setAbused(boolean abused) {
		this.abused = abused;
	}

	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	public void setBusinessUnitDescription(String businessUnitDescription) {
		this.businessUnitDescription = businessUnitDescription;
	}

	public void setCompulsoryOrderDate(boolean compulsoryOrderDate) {
		this.compulsoryOrderDate = compulsoryOrderDate;
	}

	public void setContactPersonMobile(String contactPersonMobile) {
		this.contactPersonMobile = contactPersonMobile;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public void setContactPersonPhone(String contactPersonPhone) {
		this.contactPersonPhone = contactPersonPhone;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setDeliveryDay(String deliveryDay) {
		this.deliveryDay = deliveryDay;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setDpointDescription(String dpointDescription) {
		this.dpointDescription = dpointDescription;
	}

	public void setDpointNumber(long dpointNumber) {
		this.dpointNumber = dpointNumber;
	}

	public void setExtendedOrderDeadline(Time extendedOrderDeadline) {
		this.extendedOrderDeadline = extendedOrderDeadline;
	}

	public void setMobileDeviceInfo(DTOCodeDesc mobileDeviceInfo) {
		this.mobileDeviceInfo = mobileDeviceInfo;
	}

	public void setOrderingDeadline(Time orderingDeadline) {
		this.orderingDeadline = orderingDeadline;
	}

	public void setPDAExportStatus(int PDAExportStatus) {
		this.PDAExportStatus = PDAExportStatus;
	}

	public void setPackingNoteGenerated(boolean packingNoteGenerated) {
		this.packingNoteGenerated = packingNoteGenerated;
	}

	public void setReject(boolean reject) {
		this.reject = reject;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

	public void setScheduleCode(String scheduleCode) {
		this.scheduleCode = scheduleCode;
	}

	public void setScheduleDescription(String scheduleDescription) {
		this.scheduleDescription = scheduleDescription;
	}

	public void setShortage(boolean shortage) {
		this.shortage = shortage;
	}

	public void setSkippedOrder(int skippedOrder) {
		this.skippedOrder = skippedOrder;
	}

	public void setSoiled(boolean soiled) {
		this.soiled = soiled;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}

	public void setType(int type) {
		this.type = type;
	}
}
