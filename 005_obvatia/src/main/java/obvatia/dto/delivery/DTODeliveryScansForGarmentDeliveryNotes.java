/*
 * Bundles delivery scans, grouped in lists under Long keys, with the employee, business unit and
 * plant department ids, selection modes, a colli count, a progress callback and a finalize flag.
 * The scans map is the one part meant to be filled through its getter.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTODeliveryScansForGarmentDeliveryNotes extends PersistentObject {

	private int deliveryDateSelectionMode;
	/**
	 * Created with the object and never replaced, so getDeliveryScansByDeliveryDate never returns
	 * null. The getter hands out this live map, so callers add lists to it directly; the name ties
	 * the Long keys to delivery dates, but the class does no conversion.
	 */
	private Map<Long, List<DTODeliveryScan>> deliveryScansByDeliveryDate = new HashMap<>();
	private long employeeID;
	private long internalBusinessUnitId;
	private long internalPlantDepartmentId;
	private int noOfColli;
	private int plantDepartmentSelection;
	private long processingBusinessUnitId;
	private long processingPlantDepartmentId;
	/**
	 * May be null; the class neither creates a callback nor calls it.
	 */
	private CallbackObject progress;
	private boolean finalizePackingNotes;

	public DTODeliveryScansForGarmentDeliveryNotes() {
		this(-1);
	}

	public DTODeliveryScansForGarmentDeliveryNotes(long id) {
		super(id);
	}

	public int getDeliveryDateSelectionMode() {
		return deliveryDateSelectionMode;
	}

	public Map<Long, List<DTODeliveryScan>> getDeliveryScansByDeliveryDate() {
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

	public int getNoOfColli() {
		return noOfColli;
	}

	public int getPlantDepartmentSelection() {
		return plantDepartmentSelection;
	}

	public long getProcessingBusinessUnitId() {
		return processingBusinessUnitId;
	}

	public long getProcessingPlantDepartmentId() {
		return processingPlantDepartmentId;
	}

	public CallbackObject getProgress() {
		return progress;
	}

	public boolean isFinalizePackingNotes() {
		return finalizePackingNotes;
	}
}
