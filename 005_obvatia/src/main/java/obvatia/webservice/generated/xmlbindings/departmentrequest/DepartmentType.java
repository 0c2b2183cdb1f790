package obvatia.webservice.generated.xmlbindings.departmentrequest;

public class DepartmentType {

	private boolean sendDelNoteToEmail;
	private boolean setActive;
	private boolean setStandardPackAmount;
	private boolean setContactPersonNumber;
	private boolean setSendDelNoteToEmail;
	private boolean setBulkDeliveriesDept;
	private boolean setExcludeFromBulkDelivery;
	private boolean setDepartmentNumber;
	private String legacyDepartmentCode;
	private String description;
	private String costCenterCode;
	private String costCenterDescription;
	private boolean active;
	private boolean standardPackAmount;
	private String sortAddress;
	private boolean bulkDeliveriesDept;
	private boolean excludeFromBulkDelivery;
	private String plantDepartmentCode;
	private boolean setDeliveryMonday;
	private boolean setDeliveryTuesday;
	private boolean setDeliveryWednesday;
	private boolean setDeliveryThursday;
	private boolean setDeliveryFriday;
	private boolean setDeliverySaturday;
	private boolean setDeliverySunday;
	private boolean deliveryMonday;
	private boolean deliveryTuesday;
	private boolean deliveryWednesday;
	private boolean deliveryThursday;
	private boolean deliveryFriday;
	private boolean deliverySaturday;
	private boolean deliverySunday;

	public boolean isSendDelNoteToEmail() {
		return sendDelNoteToEmail;
	}

	public boolean isSetActive() {
		return setActive;
	}

	public boolean isSetStandardPackAmount() {
		return setStandardPackAmount;
	}

	public boolean isSetContactPersonNumber() {
		return setContactPersonNumber;
	}

	public boolean isSetSendDelNoteToEmail() {
		return setSendDelNoteToEmail;
	}

	public boolean isSetBulkDeliveriesDept() {
		return setBulkDeliveriesDept;
	}

	public boolean isSetExcludeFromBulkDelivery() {
		return setExcludeFromBulkDelivery;
	}

	public boolean isSetDepartmentNumber() {
		return setDepartmentNumber;
	}

	public String getLegacyDepartmentCode() {
		return legacyDepartmentCode;
	}

	public String getDescription() {
		return description;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public String getCostCenterDescription() {
		return costCenterDescription;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isStandardPackAmount() {
		return standardPackAmount;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public boolean isBulkDeliveriesDept() {
		return bulkDeliveriesDept;
	}

	public boolean isExcludeFromBulkDelivery() {
		return excludeFromBulkDelivery;
	}

	public String getPlantDepartmentCode() {
		return plantDepartmentCode;
	}

	public boolean isSetDeliveryMonday() {
		return setDeliveryMonday;
	}

	public boolean isSetDeliveryTuesday() {
		return setDeliveryTuesday;
	}

	public boolean isSetDeliveryWednesday() {
		return setDeliveryWednesday;
	}

	public boolean isSetDeliveryThursday() {
		return setDeliveryThursday;
	}

	public boolean isSetDeliveryFriday() {
		return setDeliveryFriday;
	}

	public boolean isSetDeliverySaturday() {
		return setDeliverySaturday;
	}

	public boolean isSetDeliverySunday() {
		return setDeliverySunday;
	}

	public boolean isDeliveryMonday() {
		return deliveryMonday;
	}

	public boolean isDeliveryTuesday() {
		return deliveryTuesday;
	}

	public boolean isDeliveryWednesday() {
		return deliveryWednesday;
	}

	public boolean isDeliveryThursday() {
		return deliveryThursday;
	}

	public boolean isDeliveryFriday() {
		return deliveryFriday;
	}

	public boolean isDeliverySaturday() {
		return deliverySaturday;
	}

	public boolean isDeliverySunday() {
		return deliverySunday;
	}
}
