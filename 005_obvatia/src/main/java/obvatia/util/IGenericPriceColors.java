package obvatia.util;

/**
 * Values a price cell holds instead of a price; the tables show them in their own color.
 */
public interface IGenericPriceColors {

	/**
	 * More than one price applies.
	 */
	String MULTIPLE_PRICE = "Multiple";

	/**
	 * No price applies to the product.
	 */
	String NOT_APPLICABLE_PPRICE = "N/A";
}
