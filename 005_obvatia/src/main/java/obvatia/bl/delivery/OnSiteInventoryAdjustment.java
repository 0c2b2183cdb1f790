/*
 * Records one on-site inventory adjustment for a product list entry of a distribution point: a
 * date, a quantity, a numeric adjustment type, a free-text reference, a reason code and a link to
 * an internet order. Every setter stores its argument as given, with no range or null checks, and
 * every getter returns the stored value.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import java.sql.Date;
import obvatia.bl.garment.ReasonCode;

public class OnSiteInventoryAdjustment extends PersistentObject {

	private ProductListPerDistributionPoint productListPerDistribPoint;
	/**
	 * A java.sql.Date, the JDBC type for SQL DATE values, rather than java.util.Date.
	 */
	private Date inventoryDate;
	/**
	 * Kept exactly as set, so zero and negative quantities are stored too.
	 */
	private int quantity;
	private int adjustmentType;
	private String reference;
	private ReasonCode reasonCode;
	private InternetOrder internetOrder;

	public OnSiteInventoryAdjustment() {
		// Chains to the id constructor with -1.
		this(-1);
	}

	public OnSiteInventoryAdjustment(long id) {
		super(id);
	}

	public ProductListPerDistributionPoint getProductListPerDistribPoint() {
		return productListPerDistribPoint;
	}

	public Date getInventoryDate() {
		return inventoryDate;
	}

	public void setInventoryDate(Date inventoryDate) {
		this.inventoryDate = inventoryDate;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getAdjustmentType() {
		return adjustmentType;
	}

	public void setAdjustmentType(int adjustmentType) {
		this.adjustmentType = adjustmentType;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public InternetOrder getInternetOrder() {
		return internetOrder;
	}

	public void setInternetOrder(InternetOrder internetOrder) {
		this.internetOrder = internetOrder;
	}

	public void setProductListPerDistribPoint(ProductListPerDistributionPoint productListPerDistribPoint) {
		this.productListPerDistribPoint = productListPerDistribPoint;
	}
}
