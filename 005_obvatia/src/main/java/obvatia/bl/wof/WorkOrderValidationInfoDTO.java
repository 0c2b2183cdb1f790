/*
 * Serializable holder for a work order ID together with the IDs of its processing workstation,
 * status, processing stockroom and the business unit that manages that stockroom, plus two
 * stockroom picking flags and two integer codes. It has only setters, each storing its argument
 * unchanged, and no getters. With no constructor declared, every field starts at 0 or false until
 * set.
 */
package obvatia.bl.wof;

import java.io.Serializable;

public class WorkOrderValidationInfoDTO implements Serializable {

	private long workOrderID;
	private long processingWorkstationID;
	private long statusID;
	private long processingStockroomID;
	private long processingStockroomManagedByBUID;
	private boolean processingStockroomRegisterPickingForWO;
	/**
	 * A plain int with no named constants here, and its setter does not check the value; the same
	 * holds for origin.
	 */
	private int deliverFrom;
	private int origin;
	private boolean processingStockroomRegisterPickingFromStock;

	public void setWorkOrderID(long workOrderID) {
		this.workOrderID = workOrderID;
	}

	public void setProcessingWorkstationID(long processingWorkstationID) {
		this.processingWorkstationID = processingWorkstationID;
	}

	public void setStatusID(long statusID) {
		this.statusID = statusID;
	}

	public void setProcessingStockroomID(long processingStockroomID) {
		this.processingStockroomID = processingStockroomID;
	}

	public void setProcessingStockroomManagedByBUID(long processingStockroomManagedByBUID) {
		this.processingStockroomManagedByBUID = processingStockroomManagedByBUID;
	}

	public void setProcessingStockroomRegisterPickingForWO(boolean processingStockroomRegisterPickingForWO) {
		this.processingStockroomRegisterPickingForWO = processingStockroomRegisterPickingForWO;
	}

	public void setDeliverFrom(int deliverFrom) {
		this.deliverFrom = deliverFrom;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public void setProcessingStockroomRegisterPickingFromStock(boolean processingStockroomRegisterPickingFromStock) {
		this.processingStockroomRegisterPickingFromStock = processingStockroomRegisterPickingFromStock;
	}
}
