/*
 * Contract product variant holding order and delivery settings: several boolean switches, several
 * int codes, one percentage and a compliancy rule. Each member reads or writes one field with no
 * validation, so the ints accept any value and the booleans start as false.
 */
package obvatia.bl.contract;


public class ContractProductOrderDelivery extends ContractProduct {

	public ContractProductOrderDelivery() {
		this(-1);
	}

	public ContractProductOrderDelivery(long id) {
		super(id);
	}

	/**
	 * An int, unlike the boolean straightEvenExchange, so it can hold more than two states; the
	 * class does not restrict which.
	 */
	private int delayedEvenExchange;
	/**
	 * Stored next to delayedEvenExchange; nothing here links the two or checks one against the
	 * other.
	 */
	private int deeDeliveryFrequency;
	private boolean straightEvenExchange;
	private boolean orderViaWeb;
	/**
	 * An int code starting at 0; the values it may take are not fixed by this class, so callers
	 * decide what each number means.
	 */
	private int soilCountMethod;
	/**
	 * cleanCount through autoReplAfterLifeTime are independent booleans, each false until set; no
	 * setter here changes any other field.
	 */
	private boolean cleanCount;
	private boolean codeUniquely;
	private boolean onsiteInventoryCount;
	private boolean automaticSales;
	private boolean customerRelated;
	private boolean autoReplAfterLifeTime;
	/**
	 * allowReturnToStock and raggedItemAction are int codes, 0 until set, with no range check.
	 */
	private int allowReturnToStock;
	private int raggedItemAction;
	/**
	 * A double with no bounds; the class does not fix whether 10 means ten percent or a fraction,
	 * so every caller must use the same scale.
	 */
	private double autoSoilPercentage;
	private int compliancyRule;

	public int getDelayedEvenExchange() {
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange) {
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public int getDeeDeliveryFrequency() {
		return deeDeliveryFrequency;
	}

	public void setDeeDeliveryFrequency(int deeDeliveryFrequency) {
		this.deeDeliveryFrequency = deeDeliveryFrequency;
	}

	public boolean isStraightEvenExchange() {
		return straightEvenExchange;
	}

	public void setStraightEvenExchange(boolean straightEvenExchange) {
		this.straightEvenExchange = straightEvenExchange;
	}

	public boolean isOrderViaWeb() {
		return orderViaWeb;
	}

	public void setOrderViaWeb(boolean orderViaWeb) {
		this.orderViaWeb = orderViaWeb;
	}

	public int getSoilCountMethod() {
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod) {
		this.soilCountMethod = soilCountMethod;
	}

	public boolean isCleanCount() {
		return cleanCount;
	}

	public void setCleanCount(boolean cleanCount) {
		this.cleanCount = cleanCount;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public boolean isOnsiteInventoryCount() {
		return onsiteInventoryCount;
	}

	public void setOnsiteInventoryCount(boolean onsiteInventoryCount) {
		this.onsiteInventoryCount = onsiteInventoryCount;
	}

	public boolean isAutomaticSales() {
		return automaticSales;
	}

	public void setAutomaticSales(boolean automaticSales) {
		this.automaticSales = automaticSales;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	public boolean isAutoReplAfterLifeTime() {
		return autoReplAfterLifeTime;
	}

	public void setAutoReplAfterLifeTime(boolean autoReplAfterLifeTime) {
		this.autoReplAfterLifeTime = autoReplAfterLifeTime;
	}

	public int getAllowReturnToStock() {
		return allowReturnToStock;
	}

	public void setAllowReturnToStock(int allowReturnToStock) {
		this.allowReturnToStock = allowReturnToStock;
	}

	public int getRaggedItemAction() {
		return raggedItemAction;
	}

	public void setRaggedItemAction(int raggedItemAction) {
		this.raggedItemAction = raggedItemAction;
	}

	public double getAutoSoilPercentage() {
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage) {
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}
}
