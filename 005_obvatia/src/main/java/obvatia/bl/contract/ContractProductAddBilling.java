/*
 * Additional billing settings for a contract product, extending ContractProduct so it carries all
 * the base product fields too. It adds a season type with seasonal-rent and
 * wash-in-inactive-season options, a residual value scheme with a reissue reset code, a group of
 * src fields with three float percentages, and delivery and compliancy options. Int fields are
 * stored codes whose meaning is set elsewhere, and nothing here validates any value.
 */
package obvatia.bl.contract;

import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;


/**
 * As a ContractProduct, an instance can be referenced through another product's
 * contractProductAddBilling, and it has that same field of its own.
 */
public class ContractProductAddBilling extends ContractProduct {

	public ContractProductAddBilling() {
		this(-1);
	}

	public ContractProductAddBilling(long id) {
		super(id);
	}

	private SeasonType seasonType;
	private int seasonalRent;
	private boolean chargeWashInactiveSeason;
	/**
	 * Stored by reference; a null scheme is kept as is.
	 */
	private ResidualValueScheme residualValueScheme;
	private int srcMethod;
	/**
	 * The three percentages are floats with about seven significant decimal digits, so 33.333333
	 * is already at that limit. No 0 to 100 range is enforced.
	 */
	private float srcPercentageSoilCount;
	private float srcPercentageInventory;
	private float srcPercentageBilledQty;
	private int srcFrequency;
	private int srcChargeRent;
	private boolean showFOCRentOnInvoice;
	/**
	 * Int code, not a boolean, so any int value can be stored.
	 */
	private int resetRVUponReissue;
	private boolean deliverReplacementQty;
	/**
	 * ContractProductBilling, ContractProductBgProtection and ContractEmbTemp each declare a
	 * separate compliancyRule field, so every instance keeps its own value.
	 */
	private int compliancyRule;

	public SeasonType getSeasonType() {
		return seasonType;
	}

	/**
	 * Replaces the reference outright; seasonalRent and chargeWashInactiveSeason are left as they
	 * were.
	 */
	public void setSeasonType(SeasonType seasonType) {
		this.seasonType = seasonType;
	}

	public int getSeasonalRent() {
		return seasonalRent;
	}

	public void setSeasonalRent(int seasonalRent) {
		this.seasonalRent = seasonalRent;
	}

	public boolean isChargeWashInactiveSeason() {
		return chargeWashInactiveSeason;
	}

	public void setChargeWashInactiveSeason(boolean chargeWashInactiveSeason) {
		this.chargeWashInactiveSeason = chargeWashInactiveSeason;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public int getSrcMethod() {
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod) {
		this.srcMethod = srcMethod;
	}

	public float getSrcPercentageSoilCount() {
		return srcPercentageSoilCount;
	}

	public void setSrcPercentageSoilCount(float srcPercentageSoilCount) {
		this.srcPercentageSoilCount = srcPercentageSoilCount;
	}

	public float getSrcPercentageInventory() {
		return srcPercentageInventory;
	}

	public void setSrcPercentageInventory(float srcPercentageInventory) {
		this.srcPercentageInventory = srcPercentageInventory;
	}

	public float getSrcPercentageBilledQty() {
		return srcPercentageBilledQty;
	}

	public void setSrcPercentageBilledQty(float srcPercentageBilledQty) {
		this.srcPercentageBilledQty = srcPercentageBilledQty;
	}

	public int getSrcFrequency() {
		return srcFrequency;
	}

	public void setSrcFrequency(int srcFrequency) {
		this.srcFrequency = srcFrequency;
	}

	public int getSrcChargeRent() {
		return srcChargeRent;
	}

	public void setSrcChargeRent(int srcChargeRent) {
		this.srcChargeRent = srcChargeRent;
	}

	public boolean isShowFOCRentOnInvoice() {
		return showFOCRentOnInvoice;
	}

	public void setShowFOCRentOnInvoice(boolean showFOCRentOnInvoice) {
		this.showFOCRentOnInvoice = showFOCRentOnInvoice;
	}

	public int getResetRVUponReissue() {
		return resetRVUponReissue;
	}

	public void setResetRVUponReissue(int resetRVUponReissue) {
		this.resetRVUponReissue = resetRVUponReissue;
	}

	public boolean isDeliverReplacementQty() {
		return deliverReplacementQty;
	}

	public void setDeliverReplacementQty(boolean deliverReplacementQty) {
		this.deliverReplacementQty = deliverReplacementQty;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}
}
