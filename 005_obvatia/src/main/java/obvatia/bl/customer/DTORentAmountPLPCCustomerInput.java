/*
 * Gathers the inputs for one customer: a date, distribution point, customer, product, size
 * definition and finishing method IDs, an origin code, and six flags that select checks and
 * calculations. It is a plain bag of values with a getter and a setter per field, and nothing is
 * computed or checked here.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class DTORentAmountPLPCCustomerInput extends PersistentObject {

	public DTORentAmountPLPCCustomerInput() {
		this(-1);
	}

	public DTORentAmountPLPCCustomerInput(long id) {
		super(id);
	}

	/**
	 * Null until set; the class gives the date no default.
	 */
	private Date date;
	/**
	 * The IDs are primitive longs, so an unset one reads 0, not the -1 that the no-argument
	 * constructor passes for the object's own ID.
	 */
	private long distributionPointID;
	/**
	 * The origin is a bare int that this class neither checks nor interprets.
	 */
	private int origin;
	/**
	 * Every flag defaults to false, so a caller that skips a setter sends false for that flag.
	 */
	private boolean noLoan;
	private boolean checkSampleItem;
	private boolean calculateMaterialMaintenance;
	private long customerID;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private boolean calculateMBYO;
	private boolean calculateMaterialLoss;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public boolean isNoLoan() {
		return noLoan;
	}

	public void setNoLoan(boolean noLoan) {
		this.noLoan = noLoan;
	}

	public boolean isCheckSampleItem() {
		return checkSampleItem;
	}

	public void setCheckSampleItem(boolean checkSampleItem) {
		this.checkSampleItem = checkSampleItem;
	}

	public boolean isCalculateMaterialMaintenance() {
		return calculateMaterialMaintenance;
	}

	public void setCalculateMaterialMaintenance(boolean calculateMaterialMaintenance) {
		this.calculateMaterialMaintenance = calculateMaterialMaintenance;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public boolean isCalculateMBYO() {
		return calculateMBYO;
	}

	public void setCalculateMBYO(boolean calculateMBYO) {
		this.calculateMBYO = calculateMBYO;
	}

	public boolean isCalculateMaterialLoss() {
		return calculateMaterialLoss;
	}

	public void setCalculateMaterialLoss(boolean calculateMaterialLoss) {
		this.calculateMaterialLoss = calculateMaterialLoss;
	}
}
