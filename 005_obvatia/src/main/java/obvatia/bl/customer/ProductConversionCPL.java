/*
 * Child record (IPOChild) that ties one ProductConversion to one ProductListPerDistributionPoint,
 * with a new rental quantity and a free-text remark.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductConversionCPL extends PersistentObject implements IPOChild {

	public ProductConversionCPL() {
		this(-1);
	}

	public ProductConversionCPL(long id) {
		super(id);
	}

	/**
	 * An int that starts at 0 and is stored as given, so a negative quantity is kept without any
	 * check.
	 */
	private int newRentalQuantity;
	private char dbFlag;
	/**
	 * Both references are null until set. Setting productConversion does not add this record to
	 * the untyped CPL list of ProductConversion.
	 */
	private ProductConversion productConversion;
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	private String remark;

	public int getNewRentalQuantity() {
		return newRentalQuantity;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ProductConversion getProductConversion() {
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion) {
		this.productConversion = productConversion;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setNewRentalQuantity(int newRentalQuantity) {
		this.newRentalQuantity = newRentalQuantity;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
		return productListPerDistributionPoint;
	}
}
