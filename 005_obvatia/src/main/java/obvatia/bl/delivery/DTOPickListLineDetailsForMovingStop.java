/*
 * Describes one stock move: a quantity, source and target reservation-per-grade IDs, a stock type
 * code, and an attached DTOStockReservationPerGradeForStockQuantity carrying reservation details.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.DTOStockReservationPerGradeForStockQuantity;

public class DTOPickListLineDetailsForMovingStop extends PersistentObject {

	/**
	 * An int with no sign or range check, so a zero or negative quantity is kept exactly as set.
	 */
	private int qtyToMove;
	private long sourceStockReservationPerGradeId;
	private int stockType;
	private long targetStockReservationPerGradeId;
	/**
	 * Holds the reference passed to the setter as is; it remains null until that call.
	 */
	private DTOStockReservationPerGradeForStockQuantity stockReservationPerGradeInfo;

	public DTOPickListLineDetailsForMovingStop() {
		this(-1);
	}

	public DTOPickListLineDetailsForMovingStop(long id) {
		super(id);
	}

	public int getQtyToMove() {
		return qtyToMove;
	}

	public void setQtyToMove(int qtyToMove) {
		this.qtyToMove = qtyToMove;
	}

	public long getSourceStockReservationPerGradeId() {
		return sourceStockReservationPerGradeId;
	}

	public void setSourceStockReservationPerGradeId(long sourceStockReservationPerGradeId) {
		this.sourceStockReservationPerGradeId = sourceStockReservationPerGradeId;
	}

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public long getTargetStockReservationPerGradeId() {
		return targetStockReservationPerGradeId;
	}

	public void setStockReservationPerGradeInfo(DTOStockReservationPerGradeForStockQuantity stockReservationPerGradeInfo) {
		this.stockReservationPerGradeInfo = stockReservationPerGradeInfo;
	}
}
