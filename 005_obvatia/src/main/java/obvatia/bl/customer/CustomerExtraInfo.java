/*
 * Persistent bag of per-customer settings: a store number, several boolean switches about charges,
 * scanning and sales notes, a mobile template header, a sterilization expiration period and a
 * cleanroom customer type. Each field has one getter and one setter, and no accessor checks or
 * transforms its value. All rules about these settings therefore live in the code that reads them.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.enhancedcleanroom.CleanroomCustomerType;
import obvatia.bl.mobile.MAATemplateHeader;

public class CustomerExtraInfo extends PersistentObject {

	public CustomerExtraInfo() {
		this(-1);
	}

	public CustomerExtraInfo(long id) {
		super(id);
	}

	/**
	 * Free-form string, null until set.
	 */
	private String storeNumber;
	private boolean myUniformAssistAllow;
	private boolean specialSizeCharge;
	private boolean merchandiseBuyoutCharge;
	/**
	 * Read through hasGuaranteedMinimumDelivery, the only getter here that uses neither the is
	 * prefix nor the get prefix.
	 */
	private boolean guaranteedMinimumDelivery;
	private boolean chargeExchangeCharge;
	private boolean raOnSiteDeliveryScan;
	/**
	 * Object references default to null, so readers must handle a customer with no template header
	 * or cleanroom type set.
	 */
	private MAATemplateHeader mobileTemplateHeader;
	private boolean salesNotePOMandatory;
	/**
	 * Plain int with no unit or range check here; it is 0 until set.
	 */
	private int sterilizationExpirationPeriod;
	private CleanroomCustomerType cleanroomCustomerType;

	public String getStoreNumber() {
		return storeNumber;
	}

	public void setStoreNumber(String storeNumber) {
		this.storeNumber = storeNumber;
	}

	public boolean isMyUniformAssistAllow() {
		return myUniformAssistAllow;
	}

	public void setMyUniformAssistAllow(boolean myUniformAssistAllow) {
		this.myUniformAssistAllow = myUniformAssistAllow;
	}

	public boolean isSpecialSizeCharge() {
		return specialSizeCharge;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge) {
		this.specialSizeCharge = specialSizeCharge;
	}

	public boolean isMerchandiseBuyoutCharge() {
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public boolean hasGuaranteedMinimumDelivery() {
		return guaranteedMinimumDelivery;
	}

	public void setGuaranteedMinimumDelivery(boolean guaranteedMinimumDelivery) {
		this.guaranteedMinimumDelivery = guaranteedMinimumDelivery;
	}

	public boolean isChargeExchangeCharge() {
		return chargeExchangeCharge;
	}

	public void setChargeExchangeCharge(boolean chargeExchangeCharge) {
		this.chargeExchangeCharge = chargeExchangeCharge;
	}

	public boolean isRaOnSiteDeliveryScan() {
		return raOnSiteDeliveryScan;
	}

	public void setRaOnSiteDeliveryScan(boolean raOnSiteDeliveryScan) {
		this.raOnSiteDeliveryScan = raOnSiteDeliveryScan;
	}

	public MAATemplateHeader getMobileTemplateHeader() {
		return mobileTemplateHeader;
	}

	public void setMobileTemplateHeader(MAATemplateHeader mobileTemplateHeader) {
		this.mobileTemplateHeader = mobileTemplateHeader;
	}

	public boolean isSalesNotePOMandatory() {
		return salesNotePOMandatory;
	}

	public void setSalesNotePOMandatory(boolean salesNotePOMandatory) {
		this.salesNotePOMandatory = salesNotePOMandatory;
	}

	public int getSterilizationExpirationPeriod() {
		return sterilizationExpirationPeriod;
	}

	public void setSterilizationExpirationPeriod(int sterilizationExpirationPeriod) {
		this.sterilizationExpirationPeriod = sterilizationExpirationPeriod;
	}

	public CleanroomCustomerType getCleanroomCustomerType() {
		return cleanroomCustomerType;
	}

	public void setCleanroomCustomerType(CleanroomCustomerType cleanroomCustomerType) {
		this.cleanroomCustomerType = cleanroomCustomerType;
	}
}
