/*
 * Standard inventory entry of a contract, linking a StandardInventory to a ContractWearerFunction
 * and a ContractEmbTemp and implementing IPOChild.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.StandardInventory;

public class ContractStdInventory extends StandardInventory implements IPOChild {

	public ContractStdInventory() {
		this(-1);
	}

	public ContractStdInventory(long id) {
		super(id);
	}

	/**
	 * Both references are null until set, and each setter works without regard to the other.
	 */
	private ContractWearerFunction contractWearerFunction;
	private ContractEmbTemp contractEmbTemp;

	public ContractWearerFunction getContractWearerFunction() {
		return contractWearerFunction;
	}

	public void setContractWearerFunction(ContractWearerFunction contractWearerFunction) {
		this.contractWearerFunction = contractWearerFunction;
	}

	public ContractEmbTemp getContractEmbTemp() {
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp) {
		this.contractEmbTemp = contractEmbTemp;
	}
}
