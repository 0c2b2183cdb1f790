/*
 * Carries numeric ids of a finishing method, product, size definition and workstation, plus a
 * quantity. It exposes them only through getters and has no setters.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class DTOOrLabelsPerWorkstation extends PersistentObject {

	private long finishingMethodID;
	private long productID;
	private double quantity;
	private long sizeDefinitionID;
	private long workstationID;

	/**
	 * Passes -1 as the id to the id constructor, so both constructors end in the PersistentObject
	 * constructor.
	 */
	public DTOOrLabelsPerWorkstation() {
		this(-1);
	}

	public DTOOrLabelsPerWorkstation(long id) {
		super(id);
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public long getProductID() {
		return productID;
	}

	public double getQuantity() {
		return quantity;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public long getWorkstationID() {
		return workstationID;
	}
}
