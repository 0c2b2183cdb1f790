/*
 * Rent discount built on GenericDiscount and marked as IPOChild. It is tied to a per-customer
 * product list entry and a rent type code.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class CustomerRentDiscount extends GenericDiscount implements IPOChild {

	public CustomerRentDiscount() {
		this(-1);
	}

	public CustomerRentDiscount(long id) {
		super(id);
	}

	private ProductListPerCustomer productListPerCustomer;
	/**
	 * A byte code whose values are not checked here; it defaults to 0.
	 */
	private byte typeOfRent;

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public void setTypeOfRent(byte typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public byte getTypeOfRent() {
		return typeOfRent;
	}
}
