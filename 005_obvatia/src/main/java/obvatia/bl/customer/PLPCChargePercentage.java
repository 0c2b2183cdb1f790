/*
 * Holds lossChargePercentage and srChargePercentage, set one at a time or copied together from a
 * ProductListPerCustomer by set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PLPCChargePercentage extends PersistentObject {

	public PLPCChargePercentage() {
		this(-1);
	}

	public PLPCChargePercentage(long id) {
		super(id);
	}

	private double lossChargePercentage;
	private double srChargePercentage;

	public double getLossChargePercentage() {
		return lossChargePercentage;
	}

	public void setLossChargePercentage(double lossChargePercentage) {
		this.lossChargePercentage = lossChargePercentage;
	}

	public double getSrChargePercentage() {
		return srChargePercentage;
	}

	public void setSrChargePercentage(double srChargePercentage) {
		this.srChargePercentage = srChargePercentage;
	}

	/**
	 * Takes the loss and service charge percentages of the product line.
	 */
	public void set(ProductListPerCustomer plpc) {
		// Copies both values at call time, so later changes to the product line do not reach this
		// object, and a null plpc throws NullPointerException before either field changes.
		this.lossChargePercentage = plpc.getLossChargePercentage();
		this.srChargePercentage = plpc.getSrChargePercentage();
	}
}
