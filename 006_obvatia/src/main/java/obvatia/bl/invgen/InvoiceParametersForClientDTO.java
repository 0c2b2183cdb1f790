/*
 * Holds what is needed to build one residential client's invoice: the client and contact person,
 * the invoice period and business unit, and the client category. It also holds the delivery note
 * headers and lines, the other client documents gathered for the invoice, and the price and
 * discount lists. Every field starts null, false or 0 until set. Setters store the given object
 * and getters return it as is, so a list that is handed out is the very list the holder keeps, and
 * any edit to it is seen by everyone sharing the object.
 */
package obvatia.bl.invgen;

import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/** What the invoice of one residential client is made for, and the client documents it invoices. */
public class InvoiceParametersForClientDTO {
	private Client client;
	private ClientContactPerson clientContactPerson;
	private boolean generateRevenueInvoices;
	/**
	 * These raw lists carry no element type, so readers must know what was put in and cast each
	 * element themselves.
	 */
	private ArrayList batchesNotInvoiced;
	private ArrayList clientDeliveryNotesPerClient;
	/**
	 * The period bounds are java.sql.Date values; nothing here checks that the start lies before
	 * the end or that either is set.
	 */
	private Date startDate;
	private Date endDate;
	private BusinessUnit invoiceBU;
	private ArrayList clientDelNoteForLabels;
	private ArrayList clientDelNoteForSpCharges;
	/**
	 * Unlike the raw lists above, the delivery note lines and headers are typed.
	 */
	private ArrayList<ClientDeliveryNoteLine> cdnLines;
	private ArrayList<ClientDeliveryNote> cdnHeaders;
	/**
	 * Stays 0 until a category is set.
	 */
	private long clientCategoryID;
	private ArrayList printResidentialLabelLines;
	private ArrayList clientDelNoteSpCharges;
	private ArrayList spChargesPerInvCategory;
	private ArrayList plpcLines;
	private List<PriceListPerCustomer> wPriceLists;
	private List<DiscountListPerCustomer> wDiscountLists;

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public ClientContactPerson getClientContactPerson() {
		return clientContactPerson;
	}

	public void setClientContactPerson(ClientContactPerson clientContactPerson) {
		this.clientContactPerson = clientContactPerson;
	}

	public boolean isGenerateRevenueInvoices() {
		return generateRevenueInvoices;
	}

	public ArrayList getBatchesNotInvoiced() {
		return batchesNotInvoiced;
	}

	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public void setBatchesNotInvoiced(ArrayList batchesNotInvoiced) {
		this.batchesNotInvoiced = batchesNotInvoiced;
	}

	public ArrayList getClientDeliveryNotesPerClient() {
		return clientDeliveryNotesPerClient;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public ArrayList getClientDelNoteForLabels() {
		return clientDelNoteForLabels;
	}

	/**
	 * The label and special charge note lists are likewise stored by reference.
	 */
	public void setClientDelNoteForLabels(ArrayList clientDelNoteForLabels) {
		this.clientDelNoteForLabels = clientDelNoteForLabels;
	}

	public ArrayList getClientDelNoteForSpCharges() {
		return clientDelNoteForSpCharges;
	}

	public void setClientDelNoteForSpCharges(ArrayList clientDelNoteForSpCharges) {
		this.clientDelNoteForSpCharges = clientDelNoteForSpCharges;
	}

	/**
	 * Returns null when no lines were set.
	 */
	public ArrayList<ClientDeliveryNoteLine> getCdnLines() {
		return cdnLines;
	}

	public void setCdnLines(ArrayList<ClientDeliveryNoteLine> cdnLines) {
		this.cdnLines = cdnLines;
	}

	public ArrayList<ClientDeliveryNote> getCdnHeaders() {
		return cdnHeaders;
	}

	/**
	 * Headers and lines are set separately; nothing here keeps them consistent with each other.
	 */
	public void setCdnHeaders(ArrayList<ClientDeliveryNote> cdnHeaders) {
		this.cdnHeaders = cdnHeaders;
	}

	public long getClientCategoryID() {
		return clientCategoryID;
	}

	public void setClientCategoryID(long clientCategoryID) {
		this.clientCategoryID = clientCategoryID;
	}

	public void setPrintResidentialLabelLines(ArrayList printResidentialLabelLines) {
		this.printResidentialLabelLines = printResidentialLabelLines;
	}

	public void setClientDelNoteSpCharges(ArrayList clientDelNoteSpCharges) {
		this.clientDelNoteSpCharges = clientDelNoteSpCharges;
	}

	public void setSpChargesPerInvCategory(ArrayList spChargesPerInvCategory) {
		this.spChargesPerInvCategory = spChargesPerInvCategory;
	}

	public ArrayList getPlpcLines() {
		return plpcLines;
	}

	/**
	 * Returns the stored list itself, which is null until filled.
	 */
	public List<PriceListPerCustomer> getwPriceLists() {
		return wPriceLists;
	}

	public List<DiscountListPerCustomer> getwDiscountLists() {
		return wDiscountLists;
	}
}
