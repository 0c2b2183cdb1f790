/*
 * Represents one row placed in a SortBatch, tying it to a customer, wearer, route stop and unique
 * item, together with its position and ordering data within the batch. The item appears twice, as
 * a UniqueItemNonPool reference and as a plain uniqueItemID, and the setters keep each one
 * independently. Only field access is defined here, so nothing checks that positions or sequence
 * numbers are unique within a batch.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.scan.UniqueItemNonPool;

import java.sql.Timestamp;

public class SortBatchContents extends PersistentObject {

	private Customer customer;
	/**
	 * position and sequenceNumber are separate longs and altSortPackingSequence is a separate int.
	 * None of them is derived from another, and all three start at 0 on a new object.
	 */
	private long position;
	/**
	 * This links the row to its parent batch. Setting it does not register the row on the
	 * SortBatch side, which holds no list of its contents.
	 */
	private SortBatch sortBatch;
	/**
	 * Setting this reference leaves uniqueItemID unchanged, and setUniqueItemID leaves this
	 * reference unchanged, so callers that change one must update the other.
	 */
	private UniqueItemNonPool uniqueItemNonPool;
	private Wearer wearer;
	private int altSortPackingSequence;
	private int expectationLevel;
	private String idCode;
	private Timestamp lastScanTime;
	private RouteStop routeStop;
	private long sequenceNumber;
	/**
	 * Stored as given; this class does no comparison or ordering on it.
	 */
	private String sortString;
	private long uniqueItemID;

	public SortBatchContents() {
		this(-1);
	}

	public SortBatchContents(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public SortBatch getSortBatch() {
		return sortBatch;
	}

	public void setSortBatch(SortBatch sortBatch) {
		this.sortBatch = sortBatch;
	}

	public UniqueItemNonPool getUniqueItemNonPool() {
		return uniqueItemNonPool;
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setAltSortPackingSequence(int altSortPackingSequence) {
		this.altSortPackingSequence = altSortPackingSequence;
	}

	public void setExpectationLevel(int expectationLevel) {
		this.expectationLevel = expectationLevel;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public void setLastScanTime(Timestamp lastScanTime) {
		this.lastScanTime = lastScanTime;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setSortString(String sortString) {
		this.sortString = sortString;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public void setUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool) {
		this.uniqueItemNonPool = uniqueItemNonPool;
	}

	public int getAltSortPackingSequence() {
		return altSortPackingSequence;
	}

	public int getExpectationLevel() {
		return expectationLevel;
	}

	public String getIdCode() {
		return idCode;
	}

	public Timestamp getLastScanTime() {
		return lastScanTime;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public String getSortString() {
		return sortString;
	}
}
