/*
 * Carries a flat copy of an item's values, using plain ids for customer, product, size and
 * finishing method instead of objects. It also holds issue dates, replacement prices, residual
 * values, a washes total and a flag code. Members only store and return values; no conversion to
 * or from the object model happens in this class.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class UniqueItemNonPoolDTO extends PersistentObject {

	/**
	 * Ids are primitives, so an unset id reads as 0 and there is no null to test for.
	 */
	private long customerID;
	private int daysInCircPrevIssue;
	private long finishingMethodID;
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	private Date lastIssueDate;
	private long productID;
	/**
	 * residualValueAmount and residualValue are two separate doubles; setting one never changes
	 * the other.
	 */
	private double residualValueAmount;
	private long sizeDefinitionID;
	/**
	 * Holds a flag code string, not a UniqueItemFlag, so comparing it to a flag means comparing
	 * codes.
	 */
	private String uniqueItemFlagCode;
	/**
	 * An int counter defaulting to 0, like daysInCircPrevIssue; neither is checked for negative
	 * values.
	 */
	private int washesTotal;
	private Date endDateFullRent;
	private Date firstIssueDate;
	private double residualValue;

	/**
	 * Passes -1 as the id, so a new object starts with that id and all other fields at their
	 * defaults.
	 */
	public UniqueItemNonPoolDTO() {
		this(-1);
	}

	public UniqueItemNonPoolDTO(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public int getDaysInCircPrevIssue() {
		return daysInCircPrevIssue;
	}

	public void setDaysInCircPrevIssue(int daysInCircPrevIssue) {
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public double getHistReplacementPriceFirstUse() {
		return histReplacementPriceFirstUse;
	}

	public void setHistReplacementPriceFirstUse(double histReplacementPriceFirstUse) {
		this.histReplacementPriceFirstUse = histReplacementPriceFirstUse;
	}

	public double getHistReplacementPriceLastUse() {
		return histReplacementPriceLastUse;
	}

	public void setHistReplacementPriceLastUse(double histReplacementPriceLastUse) {
		this.histReplacementPriceLastUse = histReplacementPriceLastUse;
	}

	public Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public double getResidualValueAmount() {
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount) {
		this.residualValueAmount = residualValueAmount;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getUniqueItemFlagCode() {
		return uniqueItemFlagCode;
	}

	public int getWashesTotal() {
		return washesTotal;
	}

	public void setWashesTotal(int washesTotal) {
		this.washesTotal = washesTotal;
	}

	public void setEndDateFullRent(Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public void setFirstIssueDate(Date firstIssueDate) {
		this.firstIssueDate = firstIssueDate;
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public void setUniqueItemFlagCode(String uniqueItemFlagCode) {
		this.uniqueItemFlagCode = uniqueItemFlagCode;
	}
}
