/*
 * GenericDiscount variant whose only addition is a convenience constructor.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class GeneralWashDiscount extends GenericDiscount {

	public GeneralWashDiscount() {
		this(-1);
	}

	public GeneralWashDiscount(long id) {
		super(id);
	}

	/**
	 * Builds a discount for one product, size and finishing method in a general discount list by
	 * calling inherited setters after super(id); priority, creation and ratification fields are
	 * not touched here.
	 */
	public GeneralWashDiscount(long id, double discount, Date startDate, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, GeneralDiscountList list) {
		super(id);
		setDiscount(discount);
		setStartDate(startDate);
		setProduct(product);
		setSizeDefinition(sizeDefinition);
		setFinishingMethod(finishingMethod);
		setGeneralDiscountList(list);
	}
}
