package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import java.sql.Date;
import java.sql.Timestamp;
public class CustomerRentDiscount extends GenericDiscount implements IPOChild {

	public CustomerRentDiscount() {
		this(-1);
	}

	public CustomerRentDiscount(long id) {
		super(id);
	}

	private ProductListPerCustomer productListPerCustomer;
	private byte typeOfRent;
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	private GeneralDiscountList generalDiscountList;

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public void setTypeOfRent(byte typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
	}

	public void setRatificationUserID(long ratificationUserID) {
		this.ratificationUserID = ratificationUserID;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp) {
		this.ratificationTimestamp = ratificationTimestamp;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
	}
}
