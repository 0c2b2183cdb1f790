package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;

/**
 * What an item in circulation and a ragged item have in common for route returns.
 */
public interface IUniqueItem {

	long getID();

	/**
	 * Customer and product are the only shared data; anything else needs the concrete type.
	 */
	Customer getCustomer();

	Product getProduct();
}
