/*
 * Describes a print job for a residential item as a persistent record. It pairs what is printed
 * (the unique residential item, its client and delivery note) with where it prints (label printer,
 * layout, station number) and with how it is charged (chargeable flag, cost center, invoice and
 * patch invoice lines, amount and price). The setters store values as given and do no checks, so
 * the caller fills the job field by field. Like PrintQueue, it implements IPrintQueue.
 */
package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.UniqueResidentialItem;

public class PrintQueueResidentialItem extends PersistentObject implements IPrintQueue {

	private boolean processed;
	private ClientDeliveryNote clientDeliveryNote;
	private boolean chargeable;
	private CostCenter costCenter;
	/**
	 * Kept separately from patchInvoiceLine; each can be set or left null on its own.
	 */
	private InvoiceLine invoiceLine;
	private InvoiceLine patchInvoiceLine;
	private LabelPrinter labelPrinter;
	private Date creationDate;
	private LabelLayout labelLayout;
	private UniqueResidentialItem uniqueResidentialItem;
	private Client client;
	private String stationNumber;
	private int quantity;
	private BusinessUnit businessUnit;
	private BusinessUnit invoicedBusinessUnit;
	private double amount;
	/**
	 * Stored apart from clientDeliveryNote. Setting either one does not update the other, and
	 * nothing here keeps the ID and the object consistent.
	 */
	private long clientDeliveryNoteID;
	/**
	 * A plain int code, stored and returned unchanged.
	 */
	private int patching;
	/**
	 * Holds the caller's StringBuilder itself, so text the caller appends later shows up here too.
	 */
	private StringBuilder stringBuilderToPrint;

	private boolean preprinted;
	/**
	 * A boxed Double, so unlike the primitive amount (0.0 by default) it can be null. Unboxing a
	 * null from getPrice in arithmetic throws NullPointerException.
	 */
	private Double price;
	/**
	 * Fields keep Java defaults until set: references null, numbers 0 and flags false. The -1 is
	 * passed to PersistentObject as the ID.
	 */
	public PrintQueueResidentialItem() {
		this(-1);
	}

	public PrintQueueResidentialItem(long id) {
		super(id);
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public boolean isChargeable() {
		return chargeable;
	}

	public void setChargeable(boolean chargeable) {
		this.chargeable = chargeable;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public InvoiceLine getPatchInvoiceLine() {
		return patchInvoiceLine;
	}

	public void setPatchInvoiceLine(InvoiceLine patchInvoiceLine) {
		this.patchInvoiceLine = patchInvoiceLine;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public void setStationNumber(String stationNumber) {
		this.stationNumber = stationNumber;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
		this.clientDeliveryNoteID = clientDeliveryNoteID;
	}

	public void setPatching(int patching) {
		this.patching = patching;
	}

	public void setStringBuilderToPrint(StringBuilder stringBuilderToPrint) {
		this.stringBuilderToPrint = stringBuilderToPrint;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setPreprinted(boolean preprinted) {
		this.preprinted = preprinted;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public boolean isProcessed() {
		return processed;
	}

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public UniqueResidentialItem getUniqueResidentialItem() {
		return uniqueResidentialItem;
	}

	public Client getClient() {
		return client;
	}

	public String getStationNumber() {
		return stationNumber;
	}

	public int getQuantity() {
		return quantity;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public double getAmount() {
		return amount;
	}

	public int getPatching() {
		return patching;
	}

	public boolean isPreprinted() {
		return preprinted;
	}

	public Double getPrice() {
		return price;
	}
}
