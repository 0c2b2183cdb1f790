/*
 * Price keyed by a WeighingCategory and a soil flag instead of a product; unlike
 * GeneralWeightDiscount, both fields also have setters.
 */
package obvatia.bl.customer;

import obvatia.bl.product.WeighingCategory;
import java.sql.Date;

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

	public boolean isSoil() {
		return soil;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
	}

	/**
	 * Sets price, start date and price list through GenericPrice setters and the two own fields
	 * directly. End date, product, size, customer and audit fields are left as super(id) left
	 * them.
	 */
	public GeneralWeightPrice(long id, double price, Date startDate, WeighingCategory weighingCategory, boolean soil, GeneralPriceList list) {
		super(id);
		setPrice(price);
		setStartDate(startDate);
		this.weighingCategory = weighingCategory;
		this.soil = soil;
		setGeneralPriceList(list);
	}
}
