package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOCompliantForChargePercentages extends PersistentObject {

	public DTOCompliantForChargePercentages() {
		this(-1);
	}

	public DTOCompliantForChargePercentages(long id) {
		super(id);
	}

	private boolean compliancyCounterLossChargePercentage;
	private int compliancyCounterToMatch;
	private boolean compliancyCounterSrChargePercentage;

	public boolean getCompliancyCounterLossChargePercentage() {
		return compliancyCounterLossChargePercentage;
	}

	public int getCompliancyCounterToMatch() {
		return compliancyCounterToMatch;
	}

	public boolean getCompliancyCounterSrChargePercentage() {
		return compliancyCounterSrChargePercentage;
	}
}
