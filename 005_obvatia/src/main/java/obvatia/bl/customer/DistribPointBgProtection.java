/*
 * Persistent record of four independent yes/no flags for garment maintenance, setup, loss and
 * repair, each with a plain getter and setter and false until set; DistributionPoint holds one of
 * these by reference.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DistribPointBgProtection extends PersistentObject {

	public DistribPointBgProtection() {
		this(-1);
	}

	public DistribPointBgProtection(long id) {
		super(id);
	}

	/**
	 * No method ties one flag to another, so any of the sixteen combinations can be stored.
	 */
	private boolean garmentMaintenance;
	private boolean garmentSetup;
	private boolean garmentLoss;
	private boolean garmentRepair;

	public void setGarmentMaintenance(boolean garmentMaintenance) {
		this.garmentMaintenance = garmentMaintenance;
	}

	public boolean isGarmentSetup() {
		return garmentSetup;
	}

	public void setGarmentSetup(boolean garmentSetup) {
		this.garmentSetup = garmentSetup;
	}

	public boolean isGarmentLoss() {
		return garmentLoss;
	}

	public boolean isGarmentRepair() {
		return garmentRepair;
	}

	public void setGarmentLoss(boolean garmentLoss) {
		this.garmentLoss = garmentLoss;
	}

	public void setGarmentRepair(boolean garmentRepair) {
		this.garmentRepair = garmentRepair;
	}

	public boolean isGarmentMaintenance() {
		return garmentMaintenance;
	}
}
