/*
 * Records one computed internal value for a UniqueItem together with the date it was calculated,
 * as a persistent object with plain accessors.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class InternalValueHistory extends PersistentObject {

	private UniqueItem uniqueItem;
	/**
	 * A double, so a value that was never set reads 0.0.
	 */
	private double internalValue;
	/**
	 * The java.sql.Date reference is stored as passed, so later changes to that object show
	 * through here.
	 */
	private Date calculationDate;

	public InternalValueHistory() {
		this(-1);
	}

	public InternalValueHistory(long id) {
		super(id);
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public double getInternalValue() {
		return internalValue;
	}

	public void setInternalValue(double internalValue) {
		this.internalValue = internalValue;
	}

	public Date getCalculationDate() {
		return calculationDate;
	}

	public void setCalculationDate(Date calculationDate) {
		this.calculationDate = calculationDate;
	}
}
