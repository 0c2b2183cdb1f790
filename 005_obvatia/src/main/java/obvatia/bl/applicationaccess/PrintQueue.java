/*
 * Describes one label print job as a persistent record. Setters fill in what is printed (a unique
 * item, a curtain, a product with its size and finishing method), where it prints (label printer,
 * layout, station number) and its billing context (invoice number, invoiced business unit,
 * customer). The setters store values as given and do no checks, so a caller builds the job with
 * the no-argument constructor and setters, and others read the same fields back through the
 * getters. The processed flag and the status change only through their setters. The static
 * getLabelTypePrintQueue picks the label type number from the kind of object being printed.
 */
package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.ors.OrLabelsPerWorkstation;

/**
 * Implements IPrintQueue, as PrintQueueResidentialItem does, so both kinds of job can be handled
 * through that one interface.
 */
public class PrintQueue extends PersistentObject implements IPrintQueue {

	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private LabelPrinter labelPrinter;
	/**
	 * A plain int code. For ORS labels getLabelTypePrintQueue yields 10, for curtains 11, and
	 * otherwise it passes the caller's own code through.
	 */
	private int labelType;
	/**
	 * The Date objects here are kept as the mutable instances passed in, so changing a Date after
	 * setting it also changes this job's value.
	 */
	private Date creationDate;
	private LabelLayout labelLayout;
	private boolean processed;
	private long invoiceNumber;
	private int quantity;
	private BusinessUnit businessUnit;
	private int status;
	private int printQueueType;
	/**
	 * Holds the caller's StringBuilder itself, not a copy, so text the caller appends after
	 * setStringBuilderToPrint also appears here.
	 */
	private StringBuilder stringBuilderToPrint;
	private Date issueDate;
	private int garmentSequenceNumber;
	private Product product;
	private SizeDefinition sizeDefinition;
	private ReasonCode reasonCode;
	private boolean customerOwned;
	private FinishingMethod finishingMethod;
	private UniqueCurtain uniqueCurtain;
	/**
	 * Set independently of businessUnit. The two may name different units, and nothing here keeps
	 * them in step.
	 */
	private BusinessUnit invoicedBusinessUnit;
	private Customer customer;

	private String stationNumber;
	/**
	 * Typed as the base PersistentObject, so any persistent object can be attached here without a
	 * more specific type.
	 */
	private PersistentObject sterilizationRun;
	/**
	 * Until the setters run, the fields keep Java defaults: references null, numbers 0 and flags
	 * false. The -1 is passed on to PersistentObject as the ID.
	 */
	public PrintQueue() {
		this(-1);
	}

	public PrintQueue(long id) {
		super(id);
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPrintQueueType(int printQueueType) {
		this.printQueueType = printQueueType;
	}

	public void setStringBuilderToPrint(StringBuilder stringBuilderToPrint) {
		this.stringBuilderToPrint = stringBuilderToPrint;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber) {
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setUniqueCurtain(UniqueCurtain uniqueCurtain) {
		this.uniqueCurtain = uniqueCurtain;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setStationNumber(String stationNumber) {
		this.stationNumber = stationNumber;
	}

	public void setSterilizationRun(PersistentObject sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	/**
	 * The print queue label type for an object: ORS labels (10) and curtains (11) have their own type;
	 * any other object is printed with the label type the caller asks for.
	 */
	public static int getLabelTypePrintQueue(PersistentObject po, int labelTypeCodeOrName) {
		if (po instanceof OrLabelsPerWorkstation) {
			return 10;
		}
		if (po instanceof UniqueCurtain) {
			return 11;
		}
		// Neither instanceof check matches null, so a null object also falls through to here. For
		// example, a UniqueItem with a requested code of 3 gives 3, while a UniqueCurtain gives 11
		// whatever code is passed.
		return labelTypeCodeOrName;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public boolean isProcessed() {
		return processed;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public int getQuantity() {
		return quantity;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public int getStatus() {
		return status;
	}

	public int getPrintQueueType() {
		return printQueueType;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public int getGarmentSequenceNumber() {
		return garmentSequenceNumber;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public UniqueCurtain getUniqueCurtain() {
		return uniqueCurtain;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public String getStationNumber() {
		return stationNumber;
	}
}
