/*
 * GenericPrice attached directly to a ContractEmbTemp rather than to one of its lines; the
 * template reference stays null until set.
 */
package obvatia.bl.contract;

import obvatia.bl.customer.GenericPrice;

public class ContractEmbTempPrice extends GenericPrice {

	public ContractEmbTempPrice() {
		this(-1);
	}

	public ContractEmbTempPrice(long id) {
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
