/*
 * Holds one customer department: number, descriptions, cost center, contact person, delivery and
 * e-mail flags, plant department, delivery days, distribution points, rooms, delivery point and
 * consumption point data, and batch job content state. Almost all members are plain getters and
 * setters that store what they receive. Lists and maps are kept and returned as the same objects,
 * not copies. The one computed member, isDeliveredOn, reads allDeliveryDays, so that list must
 * hold only Day or DeliveryDay entries.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import obvatia.bl.pwb.DepartmentRoom;
import java.sql.Date;
import java.util.List;
import java.util.Map;
import obvatia.bl.plant.PlantDepartment;

public class Department extends PersistentObject {

	public Department() {
		this(-1);
	}

	public Department(long id) {
		super(id);
	}

	private boolean active;
	private long number;
	private String description;
	private CostCenter costCenter;
	/**
	 * Kept as a short, so occupancy ranges from -32768 to 32767; DepartmentStockForWeb holds its
	 * occupancy as an int.
	 */
	private short occupancy;
	private boolean standardPackAmount;
	private Customer customer;
	private String legacyDepartmentCode;
	private ContactPerson contactPerson;
	private boolean delNoteToEmail;
	private boolean bulkDeliveries;
	private boolean excludeFromBulkDelivery;
	/**
	 * The plant department and the customer are held by reference, and setting one does not update
	 * the other.
	 */
	private PlantDepartment plantDepartment;
	private String sortAddress;
	private boolean consignmentnoteToEmail;
	/**
	 * Both are bare ints, not booleans; the class stores whatever code it is given without
	 * checking it.
	 */
	private int onlyRentOrSalesItems;
	private int workOrderSupApprovalReq;
	private boolean allowedForSoilWeighing;
	/**
	 * A raw ArrayList. isDeliveredOn reads each entry as a DeliveryDay, by its day number, or else
	 * as a Day, by its ID, so any other element type breaks that method.
	 */
	private ArrayList allDeliveryDays;
	/**
	 * Keyed and valued by Long; this class neither fills nor checks the map, it only stores and
	 * returns it.
	 */
	private Map<Long,Long> deliveryUsageDays;
	private List<DistributionPoint> distributionPoints;
	/**
	 * Separate from standardPackAmount; nothing in this class copies one into the other.
	 */
	private boolean previousStandardPackAmount;
	private List<DepartmentRoom> allDepartmentRooms;
	private Date exportDate;
	private long dummyDistributionPointID;
	/**
	 * The delivery point address, code and description are held on the department itself, apart
	 * from distributionPoints, and nothing keeps the two in step.
	 */
	private Address deliveryPointAddress;
	private long consumptionPointNumber;
	private String consumptionPointDesc;
	private String deliveryPointCode;
	private String deliveryPointDesc;
	private long batchJobContentID;
	/**
	 * The closed and released flags are independent of each other and of batchJobContentID, and no
	 * combination is rejected here.
	 */
	private boolean closedBatchJobContent;
	private boolean releasedBatchJobContent;
	private String departmentOnAnotherWS;
	private String name;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public short getOccupancy() {
		return occupancy;
	}

	public void setOccupancy(short occupancy) {
		this.occupancy = occupancy;
	}

	public boolean isStandardPackAmount() {
		return standardPackAmount;
	}

	public void setStandardPackAmount(boolean standardPackAmount) {
		this.standardPackAmount = standardPackAmount;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getLegacyDepartmentCode() {
		return legacyDepartmentCode;
	}

	public void setLegacyDepartmentCode(String legacyDepartmentCode) {
		this.legacyDepartmentCode = legacyDepartmentCode;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public boolean isDelNoteToEmail() {
		return delNoteToEmail;
	}

	public void setDelNoteToEmail(boolean delNoteToEmail) {
		this.delNoteToEmail = delNoteToEmail;
	}

	public boolean isBulkDeliveries() {
		return bulkDeliveries;
	}

	public void setBulkDeliveries(boolean bulkDeliveries) {
		this.bulkDeliveries = bulkDeliveries;
	}

	public boolean isExcludeFromBulkDelivery() {
		return excludeFromBulkDelivery;
	}

	public void setExcludeFromBulkDelivery(boolean excludeFromBulkDelivery) {
		this.excludeFromBulkDelivery = excludeFromBulkDelivery;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public boolean isConsignmentnoteToEmail() {
		return consignmentnoteToEmail;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail) {
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	public int getOnlyRentOrSalesItems() {
		return onlyRentOrSalesItems;
	}

	public void setOnlyRentOrSalesItems(int onlyRentOrSalesItems) {
		this.onlyRentOrSalesItems = onlyRentOrSalesItems;
	}

	public int getWorkOrderSupApprovalReq() {
		return workOrderSupApprovalReq;
	}

	public void setWorkOrderSupApprovalReq(int workOrderSupApprovalReq) {
		this.workOrderSupApprovalReq = workOrderSupApprovalReq;
	}

	public boolean isAllowedForSoilWeighing() {
		return allowedForSoilWeighing;
	}

	public void setAllowedForSoilWeighing(boolean allowedForSoilWeighing) {
		this.allowedForSoilWeighing = allowedForSoilWeighing;
	}

	/**
	 * Returns the stored list itself. Entries added through it are seen by isDeliveredOn and must
	 * be Day or DeliveryDay objects.
	 */
	public ArrayList getAllDeliveryDays() {
		return allDeliveryDays;
	}

	/**
	 * Keeps the caller's list without a copy, so later changes to that list also change this
	 * department's delivery days.
	 */
	public void setAllDeliveryDays(ArrayList allDeliveryDays) {
		this.allDeliveryDays = allDeliveryDays;
	}

	public Map<Long,Long> getDeliveryUsageDays() {
		return deliveryUsageDays;
	}

	public void setDeliveryUsageDays(Map<Long,Long> deliveryUsageDays) {
		this.deliveryUsageDays = deliveryUsageDays;
	}

	public List<DistributionPoint> getDistributionPoints() {
		return distributionPoints;
	}

	public void setDistributionPoints(List<DistributionPoint> distributionPoints) {
		this.distributionPoints = distributionPoints;
	}

	public boolean isPreviousStandardPackAmount() {
		return previousStandardPackAmount;
	}

	public void setPreviousStandardPackAmount(boolean previousStandardPackAmount) {
		this.previousStandardPackAmount = previousStandardPackAmount;
	}

	public List<DepartmentRoom> getAllDepartmentRooms() {
		return allDepartmentRooms;
	}

	public void setAllDepartmentRooms(List<DepartmentRoom> allDepartmentRooms) {
		this.allDepartmentRooms = allDepartmentRooms;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public void setDummyDistributionPointID(long dummyDistributionPointID) {
		this.dummyDistributionPointID = dummyDistributionPointID;
	}

	public Address getDeliveryPointAddress() {
		return deliveryPointAddress;
	}

	public void setDeliveryPointAddress(Address deliveryPointAddress) {
		this.deliveryPointAddress = deliveryPointAddress;
	}

	public void setConsumptionPointNumber(long consumptionPointNumber) {
		this.consumptionPointNumber = consumptionPointNumber;
	}

	public void setConsumptionPointDesc(String consumptionPointDesc) {
		this.consumptionPointDesc = consumptionPointDesc;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public void setDeliveryPointDesc(String deliveryPointDesc) {
		this.deliveryPointDesc = deliveryPointDesc;
	}

	public long getBatchJobContentID() {
		return batchJobContentID;
	}

	public void setBatchJobContentID(long batchJobContentID) {
		this.batchJobContentID = batchJobContentID;
	}

	public boolean isClosedBatchJobContent() {
		return closedBatchJobContent;
	}

	public void setClosedBatchJobContent(boolean closedBatchJobContent) {
		this.closedBatchJobContent = closedBatchJobContent;
	}

	public boolean isReleasedBatchJobContent() {
		return releasedBatchJobContent;
	}

	public void setReleasedBatchJobContent(boolean releasedBatchJobContent) {
		this.releasedBatchJobContent = releasedBatchJobContent;
	}

	public String getDepartmentOnAnotherWS() {
		return departmentOnAnotherWS;
	}

	public void setDepartmentOnAnotherWS(String departmentOnAnotherWS) {
		this.departmentOnAnotherWS = departmentOnAnotherWS;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return true when one of the department's delivery days is the day of the week (1 Monday ...
	 *         7 Sunday)
	 */
	public boolean isDeliveredOn(int dayOfWeek) {
		// A null list means no delivery days, so the answer is false.
		if (allDeliveryDays != null) {
			for (Object day : allDeliveryDays) {
				// A DeliveryDay gives its own day number, and anything else is cast to Day and
				// gives its ID narrowed to int, the same rule Day's helpers use. A null entry or
				// one that is not a Day fails here with a NullPointerException or a
				// ClassCastException.
				int number = day instanceof DeliveryDay ? ((DeliveryDay) day).getDayNumber() : (int) ((Day) day).getID();
				// Example: with a DeliveryDay numbered 2 and a Day with ID 5, asking about day 5
				// skips 2 and matches 5, so the result is true. Asking about day 7 misses both, so
				// the result is false.
				if (number == dayOfWeek) {
					return true;
				}
			}
		}
		// Also reached when the list is empty.
		return false;
	}
}
