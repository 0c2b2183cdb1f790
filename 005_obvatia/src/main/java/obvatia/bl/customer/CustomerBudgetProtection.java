/*
 * Holds a set of protection settings: four double percentages (material maintenance, material
 * loss, mbyo and garment loss) and five garment switches (setup, maintenance, loss, repair and
 * emblem). Every accessor stores or returns its field as given, with no range or scale enforced.
 * Until a setter runs, the doubles are 0.0 and the booleans false.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerBudgetProtection extends PersistentObject {

	public CustomerBudgetProtection() {
		// Forwards -1 as the id to the PersistentObject constructor.
		this(-1);
	}

	public CustomerBudgetProtection(long id) {
		super(id);
	}

	/**
	 * Nothing here fixes whether a percentage is on a 0-100 or a 0-1 scale, so callers must agree
	 * on one.
	 */
	private double materialMaintenancePercentage;
	private double materialLossPercentage;
	private boolean garmentSetup;
	private boolean garmentMaintenance;
	private boolean garmentLoss;
	private boolean garmentRepair;
	private boolean garmentEmblem;
	/**
	 * The accessors are getMBYOPercentage and setMBYOPercentage. JavaBeans introspection keeps the
	 * case of a name whose first two letters are capitals, so it names this property
	 * MBYOPercentage, not mbyoPercentage. Anything that binds by property name has to use that
	 * form.
	 */
	private double mbyoPercentage;
	private double garmentLossPercentage;

	public double getMaterialMaintenancePercentage() {
		return materialMaintenancePercentage;
	}

	public void setMaterialMaintenancePercentage(double materialMaintenancePercentage) {
		this.materialMaintenancePercentage = materialMaintenancePercentage;
	}

	public double getMaterialLossPercentage() {
		return materialLossPercentage;
	}

	public void setMaterialLossPercentage(double materialLossPercentage) {
		this.materialLossPercentage = materialLossPercentage;
	}

	public boolean isGarmentSetup() {
		return garmentSetup;
	}

	public void setGarmentSetup(boolean garmentSetup) {
		this.garmentSetup = garmentSetup;
	}

	public boolean isGarmentMaintenance() {
		return garmentMaintenance;
	}

	public void setGarmentMaintenance(boolean garmentMaintenance) {
		this.garmentMaintenance = garmentMaintenance;
	}

	public void setGarmentLoss(boolean garmentLoss) {
		this.garmentLoss = garmentLoss;
	}

	public boolean isGarmentRepair() {
		return garmentRepair;
	}

	public void setGarmentRepair(boolean garmentRepair) {
		this.garmentRepair = garmentRepair;
	}

	public void setGarmentEmblem(boolean garmentEmblem) {
		this.garmentEmblem = garmentEmblem;
	}

	public double getMBYOPercentage() {
		return mbyoPercentage;
	}

	public void setMBYOPercentage(double mbyoPercentage) {
		this.mbyoPercentage = mbyoPercentage;
	}

	public void setGarmentLossPercentage(double garmentLossPercentage) {
		this.garmentLossPercentage = garmentLossPercentage;
	}

	public boolean isGarmentLoss() {
		return garmentLoss;
	}

	public boolean isGarmentEmblem() {
		return garmentEmblem;
	}

	public double getGarmentLossPercentage() {
		return garmentLossPercentage;
	}
}
