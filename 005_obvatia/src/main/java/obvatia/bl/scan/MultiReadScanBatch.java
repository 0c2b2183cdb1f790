/*
 * Links a multi-read scan batch to the business unit, packing note and workstation it belongs to.
 * It also defines the operation types the multi-read procedure can run with.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;

public class MultiReadScanBatch extends PersistentObject {

	private BusinessUnit businessUnit;
	private PackingNote packingNote;
	private Workstation workstation;

	public MultiReadScanBatch() {
		this(-1);
	}

	public MultiReadScanBatch(long id) {
		super(id);
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	/**
	 * What the multi-read procedure does with the registered ID codes.
	 */
	public enum MultiReadOperationTypeEnum {
		/**
		 * The int in type, not ordinal(), carries the code. PROCESS_ONLY has ordinal 1 but type 2,
		 * so storing or comparing ordinals instead would shift every value down by one.
		 */
		VALIDATE_ONLY(1),
		PROCESS_ONLY(2),
		VALIDATE_AND_PROCESS(3);

		public final int type;

		MultiReadOperationTypeEnum(int type) {
			this.type = type;
		}
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public Workstation getWorkstation() {
		return workstation;
	}
}
