package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class CustomerWashDiscount extends GenericDiscount implements IPOChild {

	public CustomerWashDiscount() {
		this(-1);
	}

	public CustomerWashDiscount(long id) {
		super(id);
	}

	private ProductListPerCustomer productListPerCustomer;
	private GeneralDiscountList generalDiscountList;

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
	}
}
