/*
 * Records one overuse event for a distribution-point product line: contract, comparison,
 * delivered, overuse and billed quantities, the delivery date with year and week, and links to a
 * packing note line, a service employee and an email document. The class only stores and returns
 * these values, and overuseQty is not computed from the other quantities, so whoever fills the
 * record must keep them consistent.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.plant.Employee;
import obvatia.bl.delivery.PackingNoteLine;
import java.sql.Timestamp;

public class OveruseHistory extends PersistentObject {

	public OveruseHistory() {
		this(-1);
	}

	public OveruseHistory(long id) {
		super(id);
	}

	/**
	 * Reached through getPLPD and setPLPD, whose capitals differ from the field name.
	 */
	private ProductListPerDistributionPoint plpd;
	/**
	 * A java.sql.Timestamp, kept apart from deliveryDate, which is a java.sql.Date; null until
	 * set.
	 */
	private Timestamp creationTimestamp;
	private int contractQty;
	private int comparisonQty;
	private int deliveredQty;
	/**
	 * Stored as given: delivered 120 against a contract of 100 does not by itself set this to 20.
	 */
	private int overuseQty;
	private int overuseType;
	private Date deliveryDate;
	/**
	 * Year and week are ints kept beside deliveryDate and not derived from it, so the three can
	 * disagree when set separately.
	 */
	private int year;
	private int week;
	private int billedQty;
	private PackingNoteLine packingNoteLine;
	private Employee serviceEmployee;
	private EmailDocument emailDocument;

	public ProductListPerDistributionPoint getPLPD() {
		return plpd;
	}

	public void setPLPD(ProductListPerDistributionPoint plpd) {
		this.plpd = plpd;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setContractQty(int contractQty) {
		this.contractQty = contractQty;
	}

	public void setComparisonQty(int comparisonQty) {
		this.comparisonQty = comparisonQty;
	}

	public void setDeliveredQty(int deliveredQty) {
		this.deliveredQty = deliveredQty;
	}

	public int getOveruseQty() {
		return overuseQty;
	}

	public void setOveruseQty(int overuseQty) {
		this.overuseQty = overuseQty;
	}

	public void setOveruseType(int overuseType) {
		this.overuseType = overuseType;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public void setBilledQty(int billedQty) {
		this.billedQty = billedQty;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public void setServiceEmployee(Employee serviceEmployee) {
		this.serviceEmployee = serviceEmployee;
	}

	public void setEmailDocument(EmailDocument emailDocument) {
		this.emailDocument = emailDocument;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public int getContractQty() {
		return contractQty;
	}

	public int getComparisonQty() {
		return comparisonQty;
	}

	public int getDeliveredQty() {
		return deliveredQty;
	}

	public int getOveruseType() {
		return overuseType;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public int getYear() {
		return year;
	}

	public int getWeek() {
		return week;
	}

	public int getBilledQty() {
		return billedQty;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public Employee getServiceEmployee() {
		return serviceEmployee;
	}

	public EmailDocument getEmailDocument() {
		return emailDocument;
	}
}
