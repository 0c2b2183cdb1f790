/*
 * Persistent adjustment that ties an integer quantity to a ProductListPerDistributionPoint,
 * together with the date it was made and the date it expires; every field is a plain getter and
 * setter pair.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class FreeOfChargeAdjustment extends PersistentObject {

	public FreeOfChargeAdjustment() {
		this(-1);
	}

	public FreeOfChargeAdjustment(long id) {
		super(id);
	}

	private ProductListPerDistributionPoint productListPerDistributionPoint;
	/**
	 * Both dates start null and hold whatever their setters were given.
	 */
	private Date adjustmentDate;
	private Date expirationDate;
	/**
	 * Signed int, zero by default, so negative quantities can be stored as well as positive ones.
	 */
	private int quantity;

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public Date getAdjustmentDate() {
		return adjustmentDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
		return productListPerDistributionPoint;
	}

	public void setAdjustmentDate(Date adjustmentDate) {
		this.adjustmentDate = adjustmentDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
}
