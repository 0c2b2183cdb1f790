/*
 * Contract version of EmblemTemplate that adds an int compliancy rule code and a flag recording
 * whether available customers exist.
 */
package obvatia.bl.contract;

import obvatia.bl.garment.EmblemTemplate;

public class ContractEmbTemp extends EmblemTemplate {

	public ContractEmbTemp() {
		this(-1);
	}

	public ContractEmbTemp(long id) {
		super(id);
	}

	/**
	 * Plain int code; nothing here limits its range.
	 */
	private int compliancyRule;
	private boolean existAvailableCustomers;

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public void setExistAvailableCustomers(boolean existAvailableCustomers) {
		this.existAvailableCustomers = existAvailableCustomers;
	}
}
