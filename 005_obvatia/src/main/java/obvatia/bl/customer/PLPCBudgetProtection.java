/*
 * Budget protection settings held as boolean switches and double percentages. It implements
 * IPOChild and stores a char dbFlag that this class only keeps and returns. No switch is tied to a
 * percentage in code, so a percentage can hold a value while the related switch is false, and each
 * reads 0.0 or false until set.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PLPCBudgetProtection extends PersistentObject implements IPOChild {

	public PLPCBudgetProtection() {
		this(-1);
	}

	public PLPCBudgetProtection(long id) {
		super(id);
	}

	/**
	 * Holds the char zero value until setDbFlag runs.
	 */
	private char dbFlag;
	/**
	 * mmpSpecificPercentage and mlpSpecificPercentage are separate doubles with no range check, so
	 * a value such as 150 is stored as given.
	 */
	private double mmpSpecificPercentage;
	private boolean garmentSetup;
	private boolean garmentMaintenance;
	private boolean garmentLoss;
	private boolean garmentRepair;
	private double mlpSpecificPercentage;
	private double garmentLossPercentage;
	/**
	 * Its getter, isMerchandiseBuyout, sits at the end of the class, apart from its setter.
	 */
	private boolean merchandiseBuyout;
	private boolean garmentEmblem;
	/**
	 * The material loss and maintenance percentages are kept apart from garmentLossPercentage, and
	 * setting one never changes another.
	 */
	private double materialLossPercentage;
	/**
	 * Reached through getMBYOPercentage and setMBYOPercentage; under JavaBeans naming their
	 * property is MBYOPercentage, not the field name.
	 */
	private double mbyoPercentage;
	private double materialMaintenancePercentage;

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public double getMmpSpecificPercentage() {
		return mmpSpecificPercentage;
	}

	public void setMmpSpecificPercentage(double mmpSpecificPercentage) {
		this.mmpSpecificPercentage = mmpSpecificPercentage;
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

	public double getMlpSpecificPercentage() {
		return mlpSpecificPercentage;
	}

	public void setMlpSpecificPercentage(double mlpSpecificPercentage) {
		this.mlpSpecificPercentage = mlpSpecificPercentage;
	}

	public double getGarmentLossPercentage() {
		return garmentLossPercentage;
	}

	public void setGarmentLossPercentage(double garmentLossPercentage) {
		this.garmentLossPercentage = garmentLossPercentage;
	}

	public void setMerchandiseBuyout(boolean merchandiseBuyout) {
		this.merchandiseBuyout = merchandiseBuyout;
	}

	public boolean isGarmentEmblem() {
		return garmentEmblem;
	}

	public void setGarmentEmblem(boolean garmentEmblem) {
		this.garmentEmblem = garmentEmblem;
	}

	public double getMaterialLossPercentage() {
		return materialLossPercentage;
	}

	public void setMaterialLossPercentage(double materialLossPercentage) {
		this.materialLossPercentage = materialLossPercentage;
	}

	public double getMBYOPercentage() {
		return mbyoPercentage;
	}

	public void setMBYOPercentage(double mbyoPercentage) {
		this.mbyoPercentage = mbyoPercentage;
	}

	public double getMaterialMaintenancePercentage() {
		return materialMaintenancePercentage;
	}

	public void setMaterialMaintenancePercentage(double materialMaintenancePercentage) {
		this.materialMaintenancePercentage = materialMaintenancePercentage;
	}

	public boolean isMerchandiseBuyout() {
		return merchandiseBuyout;
	}
}
