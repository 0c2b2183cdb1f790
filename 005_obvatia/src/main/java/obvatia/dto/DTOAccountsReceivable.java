/*
 * Each amount is a separate double with a plain getter and setter, and the stop and customer
 * numbers and the name are stored the same way. Nothing here checks a value or derives one field
 * from another. The constructor passes -1 as the ID to PersistentObject.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * The open debt of a customer of a route stop, by age (current, 30, 60, 90 and 120 days and
 * older), with the unapplied credit and the total.
 */
public class DTOAccountsReceivable extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * An int, while the customer number is a long, so the stop number cannot exceed 2147483647.
	 */
	private int stopNumber;
	private long customerNumber;
	private String customerName;
	private double current;
	private double age30;
	private double age60;
	private double age90;
	private double age120;
	private double unappliedCredit;
	/**
	 * Not derived from the age buckets: setting current to 100 and age30 to 50 leaves total at 0.0
	 * until setTotal is called.
	 */
	private double total;

	public DTOAccountsReceivable() {
		super(-1);
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public double getCurrent() {
		return current;
	}

	public void setCurrent(double current) {
		this.current = current;
	}

	public double getAge30() {
		return age30;
	}

	public void setAge30(double age30) {
		this.age30 = age30;
	}

	public double getAge60() {
		return age60;
	}

	public void setAge60(double age60) {
		this.age60 = age60;
	}

	public double getAge90() {
		return age90;
	}

	public void setAge90(double age90) {
		this.age90 = age90;
	}

	public double getAge120() {
		return age120;
	}

	public void setAge120(double age120) {
		this.age120 = age120;
	}

	public double getUnappliedCredit() {
		return unappliedCredit;
	}

	public void setUnappliedCredit(double unappliedCredit) {
		this.unappliedCredit = unappliedCredit;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}
}
