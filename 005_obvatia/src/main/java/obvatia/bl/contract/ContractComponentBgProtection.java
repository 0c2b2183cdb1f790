package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ContractComponentBgProtection extends PersistentObject implements IPOChild {

	public ContractComponentBgProtection() {
		this(-1);
	}

	public ContractComponentBgProtection(long id) {
		super(id);
	}

	private char dbFlag;
	private double materialMaintenancePercentage;
	private boolean garmentSetup;
	private boolean garmentMaintenance;
	private boolean garmentLoss;
	private boolean garmentRepair;
	private double garmentLossPercentage;
	/**
	 * Its accessors are spelled getMBYOPercentage and setMBYOPercentage, so JavaBeans
	 * introspection names the property MBYOPercentage, not mbyoPercentage, which matters to any
	 * tool that binds by property name.
	 */
	private double mbyoPercentage;
	private double materialLossPercentage;
	private boolean garmentEmblem;

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public double getMaterialMaintenancePercentage() {
		return materialMaintenancePercentage;
	}

	public void setMaterialMaintenancePercentage(double materialMaintenancePercentage) {
		this.materialMaintenancePercentage = materialMaintenancePercentage;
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

	public boolean isGarmentLoss() {
		return garmentLoss;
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

	public double getGarmentLossPercentage() {
		return garmentLossPercentage;
	}

	public void setGarmentLossPercentage(double garmentLossPercentage) {
		this.garmentLossPercentage = garmentLossPercentage;
	}

	public double getMBYOPercentage() {
		return mbyoPercentage;
	}

	public void setMBYOPercentage(double mbyoPercentage) {
		this.mbyoPercentage = mbyoPercentage;
	}

	public double getMaterialLossPercentage() {
		return materialLossPercentage;
	}

	public void setMaterialLossPercentage(double materialLossPercentage) {
		this.materialLossPercentage = materialLossPercentage;
	}

	public boolean isGarmentEmblem() {
		return garmentEmblem;
	}

	public void setGarmentEmblem(boolean garmentEmblem) {
		this.garmentEmblem = garmentEmblem;
	}
}
