/*
 * A GenericPrice that tags itself with an int price type and links to one customer product line;
 * both are stored as given.
 */
package obvatia.bl.customer;

public class GenericWashPrice extends GenericPrice {

	public GenericWashPrice() {
		this(-1);
	}

	public GenericWashPrice(long id) {
		super(id);
	}

	/**
	 * Stored as given, with no range check, and reads 0 until setPriceType runs.
	 */
	private int priceType;
	private ProductListPerCustomer productListPerCustomer;

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}
}
