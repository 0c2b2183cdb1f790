package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

public class ContractEmbTempLine extends PersistentObject {

	public ContractEmbTempLine() {
		this(-1);
	}

	public ContractEmbTempLine(long id) {
		super(id);
	}

	private Product product;
	private ContractEmbTemp contractEmbTemp;

	public Product getProduct() {
		return product;
	}

	public ContractEmbTemp getContractEmbTemp() {
		return contractEmbTemp;
	}
}
