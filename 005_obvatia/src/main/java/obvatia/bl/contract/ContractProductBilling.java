/*
 * Billing settings for a contract product, extending ContractProduct so it has all the base
 * product fields as well. It adds a billing method, over-use and per-frequency rent options,
 * minimum turnaround, quantity and frequency, pool-loss and unreturned-rent rules, a depreciation
 * percentage, wash-charging options and two compliancy rule codes. It keeps its own BM6 reference
 * and overrides the inherited BM6 accessors to use it. Every field is stored as given, and no int
 * code or minimum is range-checked here.
 */
package obvatia.bl.contract;

import obvatia.bl.billing.bm6.ContractProductBM6;


public class ContractProductBilling extends ContractProduct {

	/**
	 * This private field is separate from the one declared in ContractProduct. Because the
	 * accessors are overridden, any caller that reaches them gets this field through dynamic
	 * dispatch, even when holding the object as a ContractProduct.
	 */
	private ContractProductBM6 contractProductBM6;

	public ContractProductBilling() {
		this(-1);
	}

	public ContractProductBilling(long id) {
		super(id);
	}

	/**
	 * Int code stored as given; no mapping from value to method is made here.
	 */
	private int billingMethod;
	private boolean changesPerWeek;
	private boolean chargeOverUse;
	private boolean rentPricePerFrequency;
	private int chargeWashesOnlyForCOG;
	private int inventoryBillingType;
	/**
	 * A double, so a fractional turnaround such as 2.5 is kept, unlike the int minimums that
	 * follow.
	 */
	private double minimumTurnAround;
	/**
	 * Whole-number minimums; zero and negatives are stored without complaint.
	 */
	private int minimumQuantity;
	private int minimumFrequency;
	/**
	 * Stored separately from chargeLossUniquePoolDays, so nothing requires a day count when this
	 * flag is true or clears it when the flag is false.
	 */
	private boolean chargeLossForPool;
	private int chargeLossUniquePoolDays;
	private int priceUsage;
	/**
	 * Int code stored as given and not converted to or checked against chargeLossUniquePoolDays.
	 */
	private int chargeRentNoReturnPoolAfterWks;
	private int chargeRentNotReturned;
	/**
	 * Float with about seven significant digits; no 0 to 100 range is enforced.
	 */
	private float percentageAfterDepreciation;
	private boolean invoiceFreqRelatedRentPrice;
	private boolean invWashBasedOnSoilCount;
	/**
	 * Int code stored as given, independent of invWashBasedOnSoilCount.
	 */
	private int chargeWashesPack;
	private boolean returnStockAllowed;
	/**
	 * Two separate codes: compliancyRule and compliancyRulePricing are set and read independently,
	 * and a change to one never touches the other.
	 */
	private int compliancyRule;
	private int compliancyRulePricing;

	public int getBillingMethod() {
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public boolean isChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(boolean changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public boolean isChargeOverUse() {
		return chargeOverUse;
	}

	public void setChargeOverUse(boolean chargeOverUse) {
		this.chargeOverUse = chargeOverUse;
	}

	public boolean isRentPricePerFrequency() {
		return rentPricePerFrequency;
	}

	public void setRentPricePerFrequency(boolean rentPricePerFrequency) {
		this.rentPricePerFrequency = rentPricePerFrequency;
	}

	public int getChargeWashesOnlyForCOG() {
		return chargeWashesOnlyForCOG;
	}

	public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG) {
		this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
	}

	public int getInventoryBillingType() {
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType) {
		this.inventoryBillingType = inventoryBillingType;
	}

	public double getMinimumTurnAround() {
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(double minimumTurnAround) {
		this.minimumTurnAround = minimumTurnAround;
	}

	public int getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(int minimumQuantity) {
		this.minimumQuantity = minimumQuantity;
	}

	public int getMinimumFrequency() {
		return minimumFrequency;
	}

	public void setMinimumFrequency(int minimumFrequency) {
		this.minimumFrequency = minimumFrequency;
	}

	public boolean isChargeLossForPool() {
		return chargeLossForPool;
	}

	public void setChargeLossForPool(boolean chargeLossForPool) {
		this.chargeLossForPool = chargeLossForPool;
	}

	public int getChargeLossUniquePoolDays() {
		return chargeLossUniquePoolDays;
	}

	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays) {
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public int getPriceUsage() {
		return priceUsage;
	}

	public void setPriceUsage(int priceUsage) {
		this.priceUsage = priceUsage;
	}

	public int getChargeRentNoReturnPoolAfterWks() {
		return chargeRentNoReturnPoolAfterWks;
	}

	public void setChargeRentNoReturnPoolAfterWks(int chargeRentNoReturnPoolAfterWks) {
		this.chargeRentNoReturnPoolAfterWks = chargeRentNoReturnPoolAfterWks;
	}

	public int getChargeRentNotReturned() {
		return chargeRentNotReturned;
	}

	public void setChargeRentNotReturned(int chargeRentNotReturned) {
		this.chargeRentNotReturned = chargeRentNotReturned;
	}

	public float getPercentageAfterDepreciation() {
		return percentageAfterDepreciation;
	}

	public void setPercentageAfterDepreciation(float percentageAfterDepreciation) {
		this.percentageAfterDepreciation = percentageAfterDepreciation;
	}

	public boolean isInvoiceFreqRelatedRentPrice() {
		return invoiceFreqRelatedRentPrice;
	}

	public void setInvoiceFreqRelatedRentPrice(boolean invoiceFreqRelatedRentPrice) {
		this.invoiceFreqRelatedRentPrice = invoiceFreqRelatedRentPrice;
	}

	public boolean isInvWashBasedOnSoilCount() {
		return invWashBasedOnSoilCount;
	}

	public void setInvWashBasedOnSoilCount(boolean invWashBasedOnSoilCount) {
		this.invWashBasedOnSoilCount = invWashBasedOnSoilCount;
	}

	public int getChargeWashesPack() {
		return chargeWashesPack;
	}

	public void setChargeWashesPack(int chargeWashesPack) {
		this.chargeWashesPack = chargeWashesPack;
	}

	public boolean isReturnStockAllowed() {
		return returnStockAllowed;
	}

	public void setReturnStockAllowed(boolean returnStockAllowed) {
		this.returnStockAllowed = returnStockAllowed;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public void setCompliancyRulePricing(int compliancyRulePricing) {
		this.compliancyRulePricing = compliancyRulePricing;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public int getCompliancyRulePricing() {
		return compliancyRulePricing;
	}

	/**
	 * Overrides ContractProduct's getter, so this class's own field is returned whatever type the
	 * caller holds.
	 */
	public ContractProductBM6 getContractProductBM6() {
		return contractProductBM6;
	}

	/**
	 * Overrides ContractProduct's setter; the inherited field keeps whatever it held before.
	 */
	public void setContractProductBM6(ContractProductBM6 contractProductBM6) {
		this.contractProductBM6 = contractProductBM6;
	}
}
