/*
 * Protection settings for a contract product, extending ContractProduct. It adds a compliancy
 * rule, two specific percentages, an mbyo percentage, and garment flags for maintenance, loss,
 * setup, repair and emblem. Loss also has its own percentage. All percentages are doubles stored
 * as given with no range check.
 */
package obvatia.bl.contract;


public class ContractProductBgProtection extends ContractProduct {

	public ContractProductBgProtection() {
		this(-1);
	}

	public ContractProductBgProtection(long id) {
		super(id);
	}

	private int compliancyRule;
	private double mmpSpecificPercentage;
	/**
	 * These accessors are spelled getMLPSpecificPercentage and setMLPSpecificPercentage in
	 * capitals, unlike the mmp pair, and callers must use that spelling.
	 */
	private double mlpSpecificPercentage;
	private boolean garmentMaintenance;
	private boolean garmentLoss;
	/**
	 * Set independently of garmentLoss, so a percentage can be held while the flag is false.
	 */
	private double garmentLossPercentage;
	private boolean garmentSetup;
	private boolean garmentRepair;
	private double mbyoPercentage;
	private boolean garmentEmblem;

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public double getMmpSpecificPercentage() {
		return mmpSpecificPercentage;
	}

	public void setMmpSpecificPercentage(double mmpSpecificPercentage) {
		this.mmpSpecificPercentage = mmpSpecificPercentage;
	}

	public double getMLPSpecificPercentage() {
		return mlpSpecificPercentage;
	}

	public void setMLPSpecificPercentage(double mlpSpecificPercentage) {
		this.mlpSpecificPercentage = mlpSpecificPercentage;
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

	public void setGarmentLossPercentage(double garmentLossPercentage) {
		this.garmentLossPercentage = garmentLossPercentage;
	}

	public boolean isGarmentSetup() {
		return garmentSetup;
	}

	public void setGarmentSetup(boolean garmentSetup) {
		this.garmentSetup = garmentSetup;
	}

	public boolean isGarmentRepair() {
		return garmentRepair;
	}

	public void setGarmentRepair(boolean garmentRepair) {
		this.garmentRepair = garmentRepair;
	}

	/**
	 * Writes the same field as setMbyoPercentage, so either spelling updates what
	 * getMbyoPercentage returns.
	 */
	public void setMBYOPercentage(double mbyoPercentage) {
		this.mbyoPercentage = mbyoPercentage;
	}

	public void setGarmentEmblem(boolean garmentEmblem) {
		this.garmentEmblem = garmentEmblem;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public double getGarmentLossPercentage() {
		return garmentLossPercentage;
	}

	public double getMbyoPercentage() {
		return mbyoPercentage;
	}

	public boolean isGarmentEmblem() {
		return garmentEmblem;
	}

	public void setMbyoPercentage(double mbyoPercentage) {
		this.mbyoPercentage = mbyoPercentage;
	}
}
