package obvatia.bl.customer;

import java.sql.Date;
import java.util.List;

/**
 * An object that carries prices and discounts per price type (1 wash, 2 rent, 3 replacement, 4
 * sales, ...): a product line of a customer, a weighing category of a customer, an emblem
 * template.
 */
public interface IPriceParent {

	Date getDateActive();

	Date getDateInactive();

	/**
	 * Prices and discounts are kept per price type code. Each call reads or replaces the entry for
	 * that one type only.
	 */
	GenericPrice getCurrentPrice(int priceType);

	void setCurrentPrice(int priceType, GenericPrice price);

	GenericDiscount getCurrentDiscount(int priceType);

	void setCurrentDiscount(int priceType, GenericDiscount discount);

	List<GenericPrice> getAllPrices(int priceType);

	void setAllPrices(int priceType, List<GenericPrice> prices);

	List getAllDiscounts(int priceType);

	void setAllDiscounts(int priceType, List discounts);

	boolean isPriceApplicable(int priceType, boolean hasUnderUse, boolean ssCOG);

	boolean isDiscountApplicable(int priceType);

	/**
	 * Sales prices have their own accessors, which take no price type argument.
	 */
	List getAllSalesPrices();

	void setAllSalesPrices(List list);
}
