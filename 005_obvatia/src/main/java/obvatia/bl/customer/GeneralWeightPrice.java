package obvatia.bl.customer;

import obvatia.bl.product.WeighingCategory;

public class GeneralWeightPrice extends GenericPrice {

	public GeneralWeightPrice() {
		this(-1);
	}

	public GeneralWeightPrice(long id) {
		super(id);
	}

	private WeighingCategory weighingCategory;
	private boolean soil;

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
	}
}
