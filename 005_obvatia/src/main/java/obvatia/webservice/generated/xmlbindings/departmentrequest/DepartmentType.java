/*
 * Describes one department: customer and department numbers, codes and descriptions, cost center,
 * contact person, occupancy, several yes/no options, a sort address and a delivery flag for each
 * weekday. Each Boolean is stored boxed so three states survive: true, false and not given. The
 * isX getter folds "not given" into false, while isSetX reports whether a value is present.
 * Numbers follow the same idea: customerNumber is a primitive and reads 0 when unset, while
 * departmentNumber, contactPersonNumber and occupancy stay null until set.
 */
package obvatia.webservice.generated.xmlbindings.departmentrequest;

/**
 * One department of a department request; isSetX tells whether the element was sent.
 */
public class DepartmentType {

	/**
	 * Primitive, so an unset customer number cannot be told apart from 0.
	 */
	private long customerNumber;
	/**
	 * Boxed so a department can come without a number; isSetDepartmentNumber reports whether one
	 * is held.
	 */
	private Long departmentNumber;
	private String legacyDepartmentCode;
	private String description;
	private String costCenterCode;
	private String costCenterDescription;
	private Long contactPersonNumber;
	/**
	 * Boxed like the numbers above but without an isSet method, so callers test getOccupancy for
	 * null themselves before unboxing.
	 */
	private Integer occupancy;
	private Boolean active;
	private Boolean standardPackAmount;
	private Boolean sendDelNoteToEmail;
	private String sortAddress;
	private Boolean bulkDeliveriesDept;
	private Boolean excludeFromBulkDelivery;
	private String plantDepartmentCode;
	/**
	 * One flag per weekday, Monday to Sunday, each with its own getter, setter and isSet method;
	 * no flag depends on another.
	 */
	private Boolean deliveryMonday;
	private Boolean deliveryTuesday;
	private Boolean deliveryWednesday;
	private Boolean deliveryThursday;
	private Boolean deliveryFriday;
	private Boolean deliverySaturday;
	private Boolean deliverySunday;

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long value) {
		this.customerNumber = value;
	}

	public Long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(Long value) {
		this.departmentNumber = value;
	}

	/**
	 * True whenever any number is held, including 0.
	 */
	public boolean isSetDepartmentNumber() {
		return departmentNumber != null;
	}

	public String getLegacyDepartmentCode() {
		return legacyDepartmentCode;
	}

	public void setLegacyDepartmentCode(String value) {
		this.legacyDepartmentCode = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(String value) {
		this.costCenterCode = value;
	}

	public String getCostCenterDescription() {
		return costCenterDescription;
	}

	public void setCostCenterDescription(String value) {
		this.costCenterDescription = value;
	}

	public Long getContactPersonNumber() {
		return contactPersonNumber;
	}

	public void setContactPersonNumber(Long value) {
		this.contactPersonNumber = value;
	}

	public boolean isSetContactPersonNumber() {
		return contactPersonNumber != null;
	}

	public Integer getOccupancy() {
		return occupancy;
	}

	public void setOccupancy(Integer value) {
		this.occupancy = value;
	}

	/**
	 * Example: after setActive(null), isActive is false and isSetActive is false; after
	 * setActive(false), isActive is false but isSetActive is true. Code that changes only the
	 * fields a request carries must therefore check isSetActive before using isActive.
	 */
	public boolean isActive() {
		return active != null && active;
	}

	public void setActive(Boolean value) {
		this.active = value;
	}

	public boolean isSetActive() {
		return active != null;
	}

	public boolean isStandardPackAmount() {
		return standardPackAmount != null && standardPackAmount;
	}

	public void setStandardPackAmount(Boolean value) {
		this.standardPackAmount = value;
	}

	/**
	 * Separates a standard pack amount given as false from one not given, which
	 * isStandardPackAmount reports the same way.
	 */
	public boolean isSetStandardPackAmount() {
		return standardPackAmount != null;
	}

	public boolean isSendDelNoteToEmail() {
		return sendDelNoteToEmail != null && sendDelNoteToEmail;
	}

	public void setSendDelNoteToEmail(Boolean value) {
		this.sendDelNoteToEmail = value;
	}

	public boolean isSetSendDelNoteToEmail() {
		return sendDelNoteToEmail != null;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String value) {
		this.sortAddress = value;
	}

	public boolean isBulkDeliveriesDept() {
		return bulkDeliveriesDept != null && bulkDeliveriesDept;
	}

	public void setBulkDeliveriesDept(Boolean value) {
		this.bulkDeliveriesDept = value;
	}

	/**
	 * Same three-state rule as the other Boolean fields: a non-null value is held, whether true or
	 * false.
	 */
	public boolean isSetBulkDeliveriesDept() {
		return bulkDeliveriesDept != null;
	}

	public boolean isExcludeFromBulkDelivery() {
		return excludeFromBulkDelivery != null && excludeFromBulkDelivery;
	}

	public void setExcludeFromBulkDelivery(Boolean value) {
		this.excludeFromBulkDelivery = value;
	}

	public boolean isSetExcludeFromBulkDelivery() {
		return excludeFromBulkDelivery != null;
	}

	public String getPlantDepartmentCode() {
		return plantDepartmentCode;
	}

	public void setPlantDepartmentCode(String value) {
		this.plantDepartmentCode = value;
	}

	/**
	 * Returns false both when Monday's flag is null and when it is false; isSetDeliveryMonday
	 * separates the two.
	 */
	public boolean isDeliveryMonday() {
		return deliveryMonday != null && deliveryMonday;
	}

	public void setDeliveryMonday(Boolean value) {
		this.deliveryMonday = value;
	}

	public boolean isSetDeliveryMonday() {
		return deliveryMonday != null;
	}

	public boolean isDeliveryTuesday() {
		return deliveryTuesday != null && deliveryTuesday;
	}

	public void setDeliveryTuesday(Boolean value) {
		this.deliveryTuesday = value;
	}

	public boolean isSetDeliveryTuesday() {
		return deliveryTuesday != null;
	}

	public boolean isDeliveryWednesday() {
		return deliveryWednesday != null && deliveryWednesday;
	}

	public void setDeliveryWednesday(Boolean value) {
		this.deliveryWednesday = value;
	}

	public boolean isSetDeliveryWednesday() {
		return deliveryWednesday != null;
	}

	public boolean isDeliveryThursday() {
		return deliveryThursday != null && deliveryThursday;
	}

	public void setDeliveryThursday(Boolean value) {
		this.deliveryThursday = value;
	}

	public boolean isSetDeliveryThursday() {
		return deliveryThursday != null;
	}

	public boolean isDeliveryFriday() {
		return deliveryFriday != null && deliveryFriday;
	}

	public void setDeliveryFriday(Boolean value) {
		this.deliveryFriday = value;
	}

	public boolean isSetDeliveryFriday() {
		return deliveryFriday != null;
	}

	public boolean isDeliverySaturday() {
		return deliverySaturday != null && deliverySaturday;
	}

	public void setDeliverySaturday(Boolean value) {
		this.deliverySaturday = value;
	}

	public boolean isSetDeliverySaturday() {
		return deliverySaturday != null;
	}

	public boolean isDeliverySunday() {
		return deliverySunday != null && deliverySunday;
	}

	public void setDeliverySunday(Boolean value) {
		this.deliverySunday = value;
	}

	/**
	 * Last of the seven weekday checks; each works on its own field, so a change to the null
	 * handling of one day leaves the other days untouched.
	 */
	public boolean isSetDeliverySunday() {
		return deliverySunday != null;
	}
}
