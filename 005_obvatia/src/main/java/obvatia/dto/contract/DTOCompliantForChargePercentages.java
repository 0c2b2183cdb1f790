/*
 * Holds three compliancy counters, read back through getters: a count to match, a loss charge
 * percentage and an SR charge percentage. Both constructors that take no ID end up passing -1 to
 * PersistentObject.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOCompliantForChargePercentages extends PersistentObject {

	public DTOCompliantForChargePercentages() {
		this(-1);
	}

	public DTOCompliantForChargePercentages(long id) {
		super(id);
	}

	private int compliancyCounterLossChargePercentage;
	private int compliancyCounterToMatch;
	private int compliancyCounterSrChargePercentage;

	public int getCompliancyCounterLossChargePercentage() {
		return compliancyCounterLossChargePercentage;
	}

	public int getCompliancyCounterToMatch() {
		return compliancyCounterToMatch;
	}

	public int getCompliancyCounterSrChargePercentage() {
		return compliancyCounterSrChargePercentage;
	}

	/**
	 * The arguments come in the order to-match, loss, SR, which differs from the field order. For
	 * example, new DTOCompliantForChargePercentages(3, 50, 25) gives a count to match of 3, a loss
	 * percentage of 50 and an SR percentage of 25, with ID -1 from this().
	 */
	public DTOCompliantForChargePercentages(int compliancyCounterToMatch, int compliancyCounterLossChargePercentage,
			int compliancyCounterSrChargePercentage) {
		this();
		this.compliancyCounterToMatch = compliancyCounterToMatch;
		this.compliancyCounterLossChargePercentage = compliancyCounterLossChargePercentage;
		this.compliancyCounterSrChargePercentage = compliancyCounterSrChargePercentage;
	}
}
