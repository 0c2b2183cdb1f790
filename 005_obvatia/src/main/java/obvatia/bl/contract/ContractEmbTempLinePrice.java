/*
 * GenericPrice attached to one ContractEmbTempLine, completing the chain from template to line to
 * line price. The line reference reads null until set.
 */
package obvatia.bl.contract;

import obvatia.bl.customer.GenericPrice;

public class ContractEmbTempLinePrice extends GenericPrice {

	public ContractEmbTempLinePrice() {
		this(-1);
	}

	public ContractEmbTempLinePrice(long id) {
		super(id);
	}

	private ContractEmbTempLine contractEmbTempLine;

	public ContractEmbTempLine getContractEmbTempLine() {
		return contractEmbTempLine;
	}

	public void setContractEmbTempLine(ContractEmbTempLine contractEmbTempLine) {
		this.contractEmbTempLine = contractEmbTempLine;
	}
}
