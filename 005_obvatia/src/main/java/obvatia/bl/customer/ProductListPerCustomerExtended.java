/*
 * Holds one product line of a customer's list: the product, size and finishing method,
 * circulating-inventory and loan counts, open orders, an active-to-inactive date range and
 * delivery statistics. Every member is a plain field with accessors, and nothing is computed here,
 * so each figure holds exactly what a caller last set. Identity and persistence come from
 * PersistentObject through the id constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ProductListPerCustomerExtended extends PersistentObject {

	/**
	 * Delegates to the id constructor with -1, so both ways of building the object go through
	 * PersistentObject's constructor.
	 */
	public ProductListPerCustomerExtended() {
		this(-1);
	}

	public ProductListPerCustomerExtended(long id) {
		super(id);
	}

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private int permanentCirculatingInventory;
	private int chargeableCirculatingInventory;
	private int loansQty;
	private long minimumTurnAroundValue;
	private int outstandingOrders;
	private Date dateActive;
	private Date dateInactive;
	/**
	 * The getter and setter pass this array reference itself rather than a copy, so a caller that
	 * edits the returned array changes this object's data.
	 */
	private int[] deliveredAmountPerDayOfWeek;
	private int totalDelAmtLastWeek;
	private int totalLast4Weeks;
	private long delAmtAvgLast4Weeks;

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setPermanentCirculatingInventory(int permanentCirculatingInventory) {
		this.permanentCirculatingInventory = permanentCirculatingInventory;
	}

	public int getChargeableCirculatingInventory() {
		return chargeableCirculatingInventory;
	}

	public void setChargeableCirculatingInventory(int chargeableCirculatingInventory) {
		this.chargeableCirculatingInventory = chargeableCirculatingInventory;
	}

	public void setLoansQty(int loansQty) {
		this.loansQty = loansQty;
	}

	public void setMinimumTurnAroundValue(long minimumTurnAroundValue) {
		this.minimumTurnAroundValue = minimumTurnAroundValue;
	}

	public void setOutstandingOrders(int outstandingOrders) {
		this.outstandingOrders = outstandingOrders;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	/**
	 * Returns null until the setter has been called, because the field has no initial array.
	 */
	public int[] getDeliveredAmountPerDayOfWeek() {
		return deliveredAmountPerDayOfWeek;
	}

	public void setDeliveredAmountPerDayOfWeek(int[] deliveredAmountPerDayOfWeek) {
		this.deliveredAmountPerDayOfWeek = deliveredAmountPerDayOfWeek;
	}

	public int getTotalDelAmtLastWeek() {
		return totalDelAmtLastWeek;
	}

	public void setTotalDelAmtLastWeek(int totalDelAmtLastWeek) {
		this.totalDelAmtLastWeek = totalDelAmtLastWeek;
	}

	public int getTotalLast4Weeks() {
		return totalLast4Weeks;
	}

	public void setTotalLast4Weeks(int totalLast4Weeks) {
		this.totalLast4Weeks = totalLast4Weeks;
	}

	public void setDelAmtAvgLast4Weeks(long delAmtAvgLast4Weeks) {
		this.delAmtAvgLast4Weeks = delAmtAvgLast4Weeks;
	}
}
