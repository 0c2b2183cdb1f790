/*
 * Holds a customer's loan record for a product in a given size: a reference number, the start,
 * expected return and actual return dates, and the quantities delivered, returned, corrected and
 * billed for loss. Every field is read and written through its own accessor, except the note
 * number, which only has a setter. No method checks the quantities against each other or derives
 * one from another, so callers must keep them consistent.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class UnrelatedLoan extends PersistentObject {

	private int billedForLossQty;
	/**
	 * Kept apart from returnedQty, and neither setter changes the other, so recording a corrected
	 * count leaves the original returned count as it was.
	 */
	private int correctedReturnedQty;
	private Customer customer;
	private int deliveredQty;
	/**
	 * These are java.sql.Date values, so they carry a day and no time of day, and each is null
	 * until set.
	 */
	private Date expectedReturnDate;
	/**
	 * A boxed Long, so it can be null when no packing note line is linked; the int and long fields
	 * here default to 0 instead.
	 */
	private Long packingNoteLineID;
	private Product product;
	private String referenceNumber;
	private Date returnDate;
	private int returnedQty;
	private SizeDefinition sizeDefinition;
	private Date startDate;
	/**
	 * Has only a setter, so the number cannot be read back through this class.
	 */
	private long noteNumber;

	public UnrelatedLoan() {
		this(-1);
	}

	public UnrelatedLoan(long id) {
		super(id);
	}

	public int getBilledForLossQty() {
		return billedForLossQty;
	}

	public void setBilledForLossQty(int billedForLossQty) {
		this.billedForLossQty = billedForLossQty;
	}

	public int getCorrectedReturnedQty() {
		return correctedReturnedQty;
	}

	public void setCorrectedReturnedQty(int correctedReturnedQty) {
		this.correctedReturnedQty = correctedReturnedQty;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(int deliveredQty) {
		this.deliveredQty = deliveredQty;
	}

	public Date getExpectedReturnDate() {
		return expectedReturnDate;
	}

	public void setExpectedReturnDate(Date expectedReturnDate) {
		this.expectedReturnDate = expectedReturnDate;
	}

	public Long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(Long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public Date getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(Date returnDate) {
		this.returnDate = returnDate;
	}

	public int getReturnedQty() {
		return returnedQty;
	}

	public void setReturnedQty(int returnedQty) {
		this.returnedQty = returnedQty;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}
}
