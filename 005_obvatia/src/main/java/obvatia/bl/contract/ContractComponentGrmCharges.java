/*
 * Persistent object holding a component's garment charge options: an int garmentRentSpecification,
 * nine boolean charge flags and a link to a ContractComponentBgProtection. Each method only
 * assigns or returns one field, and several getters come after all the setters. The
 * budget-protection component is held by reference, so changes made through it are seen wherever
 * that same object is held.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentGrmCharges extends PersistentObject {

	public ContractComponentGrmCharges() {
		this(-1);
	}

	public ContractComponentGrmCharges(long id) {
		super(id);
	}

	/**
	 * Starts null, so callers reading percentages through getBudgetProtectionComponent must handle
	 * a missing component.
	 */
	private ContractComponentBgProtection budgetProtectionComponent;
	/**
	 * An int code with no range check; it is 0 until setGarmentRentSpecification is called.
	 */
	private int garmentRentSpecification;
	private boolean merchandiseBuyoutCharge;
	private boolean specialSizeCharge;
	/**
	 * Kept apart from Contract.useProdSizeSurchargePricing; neither class updates the other's
	 * flag.
	 */
	private boolean useProdSizeSurchargePricing;
	private boolean chargeExchangeCharge;
	private boolean noPrepCharge1stInvoice;
	private boolean noEmblemCharge1stInvoice;
	/**
	 * chargeResidualValue and chargeLossCharge also exist on ContractComponentNonGrmCharges, and
	 * each class keeps its own copy.
	 */
	private boolean chargeResidualValue;
	private boolean chargeLossCharge;
	private boolean chargeRentForLoss;

	public ContractComponentBgProtection getBudgetProtectionComponent() {
		return budgetProtectionComponent;
	}

	public void setBudgetProtectionComponent(ContractComponentBgProtection budgetProtectionComponent) {
		this.budgetProtectionComponent = budgetProtectionComponent;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification) {
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public boolean isMerchandiseBuyoutCharge() {
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge) {
		this.specialSizeCharge = specialSizeCharge;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing) {
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public void setChargeExchangeCharge(boolean chargeExchangeCharge) {
		this.chargeExchangeCharge = chargeExchangeCharge;
	}

	public void setNoPrepCharge1stInvoice(boolean noPrepCharge1stInvoice) {
		this.noPrepCharge1stInvoice = noPrepCharge1stInvoice;
	}

	public void setNoEmblemCharge1stInvoice(boolean noEmblemCharge1stInvoice) {
		this.noEmblemCharge1stInvoice = noEmblemCharge1stInvoice;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public void setChargeLossCharge(boolean chargeLossCharge) {
		this.chargeLossCharge = chargeLossCharge;
	}

	public boolean isChargeRentForLoss() {
		return chargeRentForLoss;
	}

	public void setChargeRentForLoss(boolean chargeRentForLoss) {
		this.chargeRentForLoss = chargeRentForLoss;
	}

	public int getGarmentRentSpecification() {
		return garmentRentSpecification;
	}

	public boolean isSpecialSizeCharge() {
		return specialSizeCharge;
	}

	public boolean isUseProdSizeSurchargePricing() {
		return useProdSizeSurchargePricing;
	}

	public boolean isChargeExchangeCharge() {
		return chargeExchangeCharge;
	}

	public boolean isNoPrepCharge1stInvoice() {
		return noPrepCharge1stInvoice;
	}

	public boolean isNoEmblemCharge1stInvoice() {
		return noEmblemCharge1stInvoice;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public boolean isChargeLossCharge() {
		return chargeLossCharge;
	}
}
