/*
 * Records one repair: the residential item and the client delivery note it belongs to, given as
 * raw long ids rather than objects, plus the repair type, its date and a quantity. The ids and
 * quantity read 0 and the references null until their setters run. Nothing here checks that the
 * ids match existing records.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class ResidentialRepair extends PersistentObject {

	private long uniqueResidentialItemID;
	private long clientDeliveryNoteID;
	private RepairType repairType;
	/**
	 * repairDate is a mutable java.sql.Timestamp that is stored and returned as the same instance,
	 * so changing it elsewhere also changes this repair.
	 */
	private Timestamp repairDate;
	private int quantity;

	public ResidentialRepair() {
		this(-1);
	}

	public ResidentialRepair(long id) {
		super(id);
	}

	public long getUniqueResidentialItemID() {
		return uniqueResidentialItemID;
	}

	public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
	}

	public long getClientDeliveryNoteID() {
		return clientDeliveryNoteID;
	}

	public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
		this.clientDeliveryNoteID = clientDeliveryNoteID;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

	public Timestamp getRepairDate() {
		return repairDate;
	}

	public void setRepairDate(Timestamp repairDate) {
		this.repairDate = repairDate;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
