/*
 * Persistent locker settings for a customer: whether locker use is obligated, plus three string
 * values for rent charge, fixed number bank and service charge. Each setting has a getter and a
 * setter.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerLockerManagement extends PersistentObject {

	public CustomerLockerManagement() {
		this(-1);
	}

	public CustomerLockerManagement(long id) {
		super(id);
	}

	private boolean useLockerObligated;
	/**
	 * The three charge settings are strings, not numbers or flags, so no parsing or validation
	 * happens here. Each is null until set.
	 */
	private String chargeRent;
	private String fixedNumberBank;
	private String chargeService;

	public boolean isUseLockerObligated() {
		return useLockerObligated;
	}

	public String getChargeRent() {
		return chargeRent;
	}

	public String getFixedNumberBank() {
		return fixedNumberBank;
	}

	public String getChargeService() {
		return chargeService;
	}

	public void setUseLockerObligated(boolean useLockerObligated) {
		this.useLockerObligated = useLockerObligated;
	}

	public void setChargeRent(String chargeRent) {
		this.chargeRent = chargeRent;
	}

	public void setFixedNumberBank(String fixedNumberBank) {
		this.fixedNumberBank = fixedNumberBank;
	}

	public void setChargeService(String chargeService) {
		this.chargeService = chargeService;
	}
}
