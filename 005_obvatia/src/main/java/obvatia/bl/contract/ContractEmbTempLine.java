/*
 * Emblem template line within a contract that holds a back-reference to its owning
 * ContractEmbTemp. The setter only assigns that field and registers the line nowhere else.
 */
package obvatia.bl.contract;

import obvatia.bl.garment.EmblemTemplateLine;

public class ContractEmbTempLine extends EmblemTemplateLine {

	public ContractEmbTempLine() {
		this(-1);
	}

	public ContractEmbTempLine(long id) {
		super(id);
	}

	private ContractEmbTemp contractEmbTemp;

	public ContractEmbTemp getContractEmbTemp() {
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp) {
		this.contractEmbTemp = contractEmbTemp;
	}
}
