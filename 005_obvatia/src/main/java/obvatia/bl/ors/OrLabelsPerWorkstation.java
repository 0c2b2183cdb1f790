package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;

public class OrLabelsPerWorkstation extends PersistentObject {

	private FinishingMethod finishingMethod;
	private Product product;
	private UNKNOWN size;
	private UNKNOWN sterilizationRun;

	public OrLabelsPerWorkstation() {
		this(-1);
	}

	public OrLabelsPerWorkstation(long id) {
		super(id);
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public UNKNOWN getSize() {
		return size;
	}

	public UNKNOWN getSterilizationRun() {
		return sterilizationRun;
	}
}
