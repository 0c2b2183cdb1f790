/*
 * Weight discount built on GenericDiscount and tied to a per-customer weighing category and a soil
 * flag. It has two full constructors. The longer one runs the shorter one first and then adds the
 * ratification start date, user and timestamp.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

public class CustomerWeightDiscount extends GenericDiscount {

	public CustomerWeightDiscount() {
		this(-1);
	}

	public CustomerWeightDiscount(long id) {
		super(id);
	}

	private WeighingCategoryPerCustomer weighingCategoryPerCustomer;
	/**
	 * False until set, including for objects built through the id constructors.
	 */
	private boolean soil;

	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer() {
		return weighingCategoryPerCustomer;
	}

	public boolean isSoil() {
		return soil;
	}

	public CustomerWeightDiscount(long id, double discount, Date startDate, WeighingCategoryPerCustomer weighingCategoryPerCustomer, boolean soil,
			long creationUserID, Timestamp creationTimestamp) {
		super(id);
		setDiscount(discount);
		setStartDate(startDate);
		// The weighing category and the soil flag are assigned directly to their fields, while the
		// inherited values go through setters. The result is the same as calling
		// setWeighingCategoryPerCustomer and setSoil.
		this.weighingCategoryPerCustomer = weighingCategoryPerCustomer;
		this.soil = soil;
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	public CustomerWeightDiscount(long id, double discount, Date startDate, WeighingCategoryPerCustomer weighingCategoryPerCustomer, boolean soil,
			long creationUserID, Timestamp creationTimestamp, Date ratificationStartDate, long ratificationUserID,
			Timestamp ratificationTimestamp) {
		this(id, discount, startDate, weighingCategoryPerCustomer, soil, creationUserID, creationTimestamp);
		setRatificationStartDate(ratificationStartDate);
		setRatificationUserID(ratificationUserID);
		setRatificationTimestamp(ratificationTimestamp);
	}

	public void setWeighingCategoryPerCustomer(WeighingCategoryPerCustomer weighingCategoryPerCustomer) {
		this.weighingCategoryPerCustomer = weighingCategoryPerCustomer;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
	}
}
