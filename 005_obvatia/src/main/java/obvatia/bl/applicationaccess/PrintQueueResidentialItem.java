package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.scan.UniqueItem;

public class PrintQueueResidentialItem extends PersistentObject {

	private boolean processed;
	private ClientDeliveryNote clientDeliveryNote;
	private boolean chargeable;
	private CostCenter costCenter;
	private InvoiceLine invoiceLine;
	private InvoiceLine patchInvoiceLine;
	private LabelPrinter labelPrinter;
	private Date creationDate;
	private LabelLayout labelLayout;
	private int labelType;
	private int quantity;
	private String stationNumber;
	private BusinessUnit businessUnit;
	private long invoiceNumber;
	private Date issueDate;
	private int garmentSequenceNumber;
	private int printQueueType;
	private int status;
	private UniqueItem uniqueItem;
	private Product product;
	private SizeDefinition sizeDefinition;
	private ReasonCode reasonCode;
	private boolean customerOwned;
	private FinishingMethod finishingMethod;
	private UniqueCurtain uniqueCurtain;
	private BusinessUnit invoicedBusinessUnit;
	private Customer customer;
	private WearerEmployment wearerEmployment;
	private StringBuilder stringBuilderToPrint;
	private UniqueResidentialItem uniqueResidentialItem;
	private Client client;
	private double amount;
	private long clientDeliveryNoteID;
	private int patching;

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

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setStationNumber(String stationNumber) {
		this.stationNumber = stationNumber;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber) {
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public void setPrintQueueType(int printQueueType) {
		this.printQueueType = printQueueType;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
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

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public void setStringBuilderToPrint(StringBuilder stringBuilderToPrint) {
		this.stringBuilderToPrint = stringBuilderToPrint;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

	public void setClient(Client client) {
		this.client = client;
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
}
