package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

import java.util.List;

public class DTODeliveryScansForGarmentDeliveryNotes extends PersistentObject {

	private UNKNOWN deliveryDateSelectionMode;
	private List deliveryScansByDeliveryDate;
	private long employeeID;
	private long internalBusinessUnitId;
	private long internalPlantDepartmentId;
	private UNKNOWN noOfColli;
	private UNKNOWN plantDepartmentSelection;
	private long processingBusinessUnitId;
	private long processingPlantDepartmentId;
	private UNKNOWN progress;
	private boolean finalizePackingNotes;

	public DTODeliveryScansForGarmentDeliveryNotes() {
		this(-1);
	}

	public DTODeliveryScansForGarmentDeliveryNotes(long id) {
		super(id);
	}

	public UNKNOWN getDeliveryDateSelectionMode() {
		return deliveryDateSelectionMode;
	}

	public List getDeliveryScansByDeliveryDate() {
		return deliveryScansByDeliveryDate;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	public long getInternalBusinessUnitId() {
		return internalBusinessUnitId;
	}

	public long getInternalPlantDepartmentId() {
		return internalPlantDepartmentId;
	}

	public UNKNOWN getNoOfColli() {
		return noOfColli;
	}

	public UNKNOWN getPlantDepartmentSelection() {
		return plantDepartmentSelection;
	}

	public long getProcessingBusinessUnitId() {
		return processingBusinessUnitId;
	}

	public long getProcessingPlantDepartmentId() {
		return processingPlantDepartmentId;
	}

	public UNKNOWN getProgress() {
		return progress;
	}

	public boolean isFinalizePackingNotes() {
		return finalizePackingNotes;
	}
}
