/*
 * Counts what was recorded on a route check-in: accounts receivable, contacts, contract and
 * invoice adjustments, orders, services, soil counts, stops and web orders. Each count has its own
 * getter and setter.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTORouteCheckInCounts extends PersistentObject {

	/**
	 * Each counter is an int starting at 0 and takes whatever its setter receives, including
	 * negative values; nothing here sums the counters.
	 */
	private int noOfAccountsReceivables;
	private int noOfContacts;
	private int noOfContractAdjustments;
	private int noOfInvoiceAdjustments;
	private int noOfOrders;
	private int noOfServices;
	private int noOfSoilCounts;
	private int noOfStops;
	private int noOfWebOrders;

	/**
	 * Like the other DTOs here, the no-argument form hands -1 to PersistentObject as the id.
	 */
	public DTORouteCheckInCounts() {
		this(-1);
	}

	public DTORouteCheckInCounts(long id) {
		super(id);
	}

	public int getNoOfAccountsReceivables() {
		return noOfAccountsReceivables;
	}

	public void setNoOfAccountsReceivables(int noOfAccountsReceivables) {
		this.noOfAccountsReceivables = noOfAccountsReceivables;
	}

	public int getNoOfContacts() {
		return noOfContacts;
	}

	public void setNoOfContacts(int noOfContacts) {
		this.noOfContacts = noOfContacts;
	}

	public int getNoOfContractAdjustments() {
		return noOfContractAdjustments;
	}

	public void setNoOfContractAdjustments(int noOfContractAdjustments) {
		this.noOfContractAdjustments = noOfContractAdjustments;
	}

	public int getNoOfInvoiceAdjustments() {
		return noOfInvoiceAdjustments;
	}

	public void setNoOfInvoiceAdjustments(int noOfInvoiceAdjustments) {
		this.noOfInvoiceAdjustments = noOfInvoiceAdjustments;
	}

	public int getNoOfOrders() {
		return noOfOrders;
	}

	public void setNoOfOrders(int noOfOrders) {
		this.noOfOrders = noOfOrders;
	}

	public int getNoOfServices() {
		return noOfServices;
	}

	public void setNoOfServices(int noOfServices) {
		this.noOfServices = noOfServices;
	}

	public int getNoOfSoilCounts() {
		return noOfSoilCounts;
	}

	public void setNoOfSoilCounts(int noOfSoilCounts) {
		this.noOfSoilCounts = noOfSoilCounts;
	}

	public int getNoOfStops() {
		return noOfStops;
	}

	public void setNoOfStops(int noOfStops) {
		this.noOfStops = noOfStops;
	}

	public int getNoOfWebOrders() {
		return noOfWebOrders;
	}

	public void setNoOfWebOrders(int noOfWebOrders) {
		this.noOfWebOrders = noOfWebOrders;
	}
}
