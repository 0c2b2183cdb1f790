/*
 * Records a weight override: the calculated weight next to the real weight, together with the
 * container, customer, overriding user, workstation and time it belongs to. Each value is a plain
 * field written and read through its own setter and getter.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Container;

import java.sql.Timestamp;

public class WeightOverride extends PersistentObject {

	/**
	 * calculatedWeight and realWeight are stored separately and no difference between them is
	 * computed here; both default to 0.0.
	 */
	private double calculatedWeight;
	private Container container;
	private Customer customer;
	/**
	 * java.sql.Timestamp, so it keeps the time of day; null until setOverrideTimestamp is called.
	 */
	private Timestamp overrideTimestamp;
	private SysUserProfile overrideUser;
	private double realWeight;
	private Workstation workstation;

	public WeightOverride() {
		this(-1);
	}

	public WeightOverride(long id) {
		super(id);
	}

	public void setCalculatedWeight(double calculatedWeight) {
		this.calculatedWeight = calculatedWeight;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setOverrideTimestamp(Timestamp overrideTimestamp) {
		this.overrideTimestamp = overrideTimestamp;
	}

	public void setOverrideUser(SysUserProfile overrideUser) {
		this.overrideUser = overrideUser;
	}

	public void setRealWeight(double realWeight) {
		this.realWeight = realWeight;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public double getCalculatedWeight() {
		return calculatedWeight;
	}

	public Container getContainer() {
		return container;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Timestamp getOverrideTimestamp() {
		return overrideTimestamp;
	}

	public SysUserProfile getOverrideUser() {
		return overrideUser;
	}

	public double getRealWeight() {
		return realWeight;
	}

	public Workstation getWorkstation() {
		return workstation;
	}
}
