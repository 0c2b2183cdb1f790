/*
 * Discount keyed by a WeighingCategory and a soil flag. Both have only getters, so only the full
 * constructor sets them; that constructor leaves the inherited product, size and finishing method
 * fields unset.
 */
package obvatia.bl.customer;

import obvatia.bl.product.WeighingCategory;
import java.sql.Date;

public class GeneralWeightDiscount extends GenericDiscount {

	public GeneralWeightDiscount() {
		this(-1);
	}

	public GeneralWeightDiscount(long id) {
		super(id);
	}

	private WeighingCategory weighingCategory;
	private boolean soil;

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public boolean isSoil() {
		return soil;
	}

	/**
	 * Sets the two own fields directly and the rest through GenericDiscount setters.
	 */
	public GeneralWeightDiscount(long id, double discount, Date startDate, WeighingCategory weighingCategory, boolean soil, GeneralDiscountList list) {
		super(id);
		setDiscount(discount);
		setStartDate(startDate);
		this.weighingCategory = weighingCategory;
		this.soil = soil;
		setGeneralDiscountList(list);
	}
}
