/*
 * GenericWashPrice subtype whose only addition is a convenience constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import java.sql.Date;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
public class GeneralWashPrice extends GenericWashPrice implements IPOChild {

	public GeneralWashPrice() {
		this(-1);
	}

	public GeneralWashPrice(long id) {
		super(id);
	}

	/**
	 * After super(id), fills price, start date, product, size, finishing method and general price
	 * list through inherited setters; other inherited fields are not touched here.
	 */
	public GeneralWashPrice(long id, double price, Date startDate, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, GeneralPriceList list) {
		super(id);
		setPrice(price);
		setStartDate(startDate);
		setProduct(product);
		setSizeDefinition(sizeDefinition);
		setFinishingMethod(finishingMethod);
		setGeneralPriceList(list);
	}
}
