/*
 * Invoice record carrying supplier, contract, order, shipment, carrier and invoice data as flat
 * fields. Each member is a setter or getter over one field, with no conversion or checks, so the
 * record is filled field by field and read back unchanged. Identifiers mix types: some are long,
 * some int and some String, and each must be set in its own type. Numeric fields are 0 and String
 * fields null until set.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class EDI_O_Invoice extends PersistentObject {

	public EDI_O_Invoice() {
		this(-1);
	}

	public EDI_O_Invoice(long id) {
		super(id);
	}

	/**
	 * supplierId, transactionSetID and recordTypeID are plain numbers with no range check.
	 */
	private long supplierId;
	private int transactionSetID;
	private int recordTypeID;
	/**
	 * The contract is named by a String number and an int line number, not by a Contract
	 * reference.
	 */
	private String contractNumber;
	private int contractLineNumber;
	private String unitOfMeasure;
	/**
	 * shipmentTax is a double but shipmentFreight an int, so a fractional freight amount cannot be
	 * stored unless the caller rounds it first.
	 */
	private double shipmentTax;
	private int shipmentFreight;
	private String itemSerialNumber;
	private String propertyControlNo;
	private String trackingNumber;
	private String billofLadingNumber;
	/**
	 * carrierInvoiceNumber and carrierId are Strings, while invoiceNumber below is a long, so the
	 * two invoice numbers cannot be compared directly.
	 */
	private String carrierInvoiceNumber;
	private String carrierId;
	private String transactionStatus;
	/**
	 * shipmentID and invoiceNumber are longs, 0 until set.
	 */
	private long shipmentID;
	private long invoiceNumber;
	/**
	 * uspsOrderNumber and supplierOrderNumber are Strings; the matching uspsOrderLine is an int.
	 */
	private String uspsOrderNumber;
	private String supplierOrderNumber;
	/**
	 * The quantities and the amount are doubles, so a quantity such as 2.5 fits; nothing here
	 * relates invoiceQuantity to shipmentQuantity or computes invoiceAmount.
	 */
	private double invoiceQuantity;
	private double invoiceAmount;
	private double shipmentQuantity;
	private String shipmentCity;
	/**
	 * Held as a String, so leading zeros are kept.
	 */
	private String shipmentZipCode;
	/**
	 * A long rather than a Date; this class fixes no unit or encoding for it.
	 */
	private long shipDate;
	private int uspsOrderLine;
	private String fedstripNumber;

	/**
	 * Setters store each value as given, with no trimming or validation.
	 */
	public void setSupplierId(long supplierId) {
		this.supplierId = supplierId;
	}

	public void setTransactionSetID(int transactionSetID) {
		this.transactionSetID = transactionSetID;
	}

	public void setRecordTypeID(int recordTypeID) {
		this.recordTypeID = recordTypeID;
	}

	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}

	public void setContractLineNumber(int contractLineNumber) {
		this.contractLineNumber = contractLineNumber;
	}

	public void setUnitOfMeasure(String unitOfMeasure) {
		this.unitOfMeasure = unitOfMeasure;
	}

	public void setShipmentTax(double shipmentTax) {
		this.shipmentTax = shipmentTax;
	}

	public void setShipmentFreight(int shipmentFreight) {
		this.shipmentFreight = shipmentFreight;
	}

	public void setItemSerialNumber(String itemSerialNumber) {
		this.itemSerialNumber = itemSerialNumber;
	}

	public void setPropertyControlNo(String propertyControlNo) {
		this.propertyControlNo = propertyControlNo;
	}

	public void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}

	public void setBillofLadingNumber(String billofLadingNumber) {
		this.billofLadingNumber = billofLadingNumber;
	}

	public void setCarrierInvoiceNumber(String carrierInvoiceNumber) {
		this.carrierInvoiceNumber = carrierInvoiceNumber;
	}

	public void setCarrierId(String carrierId) {
		this.carrierId = carrierId;
	}

	public void setTransactionStatus(String transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public void setShipmentID(long shipmentID) {
		this.shipmentID = shipmentID;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setUspsOrderNumber(String uspsOrderNumber) {
		this.uspsOrderNumber = uspsOrderNumber;
	}

	public void setSupplierOrderNumber(String supplierOrderNumber) {
		this.supplierOrderNumber = supplierOrderNumber;
	}

	public void setInvoiceQuantity(double invoiceQuantity) {
		this.invoiceQuantity = invoiceQuantity;
	}

	public void setInvoiceAmount(double invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
	}

	public void setShipmentQuantity(double shipmentQuantity) {
		this.shipmentQuantity = shipmentQuantity;
	}

	public void setShipmentCity(String shipmentCity) {
		this.shipmentCity = shipmentCity;
	}

	public void setShipmentZipCode(String shipmentZipCode) {
		this.shipmentZipCode = shipmentZipCode;
	}

	public void setShipDate(long shipDate) {
		this.shipDate = shipDate;
	}

	public void setUspsOrderLine(int uspsOrderLine) {
		this.uspsOrderLine = uspsOrderLine;
	}

	public void setFedstripNumber(String fedstripNumber) {
		this.fedstripNumber = fedstripNumber;
	}

	/**
	 * Getters return the stored values unchanged; String fields return null if never set.
	 */
	public long getSupplierId() {
		return supplierId;
	}

	public int getTransactionSetID() {
		return transactionSetID;
	}

	public int getRecordTypeID() {
		return recordTypeID;
	}

	public String getContractNumber() {
		return contractNumber;
	}

	public int getContractLineNumber() {
		return contractLineNumber;
	}

	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}

	public double getShipmentTax() {
		return shipmentTax;
	}

	public int getShipmentFreight() {
		return shipmentFreight;
	}

	public String getItemSerialNumber() {
		return itemSerialNumber;
	}

	public String getPropertyControlNo() {
		return propertyControlNo;
	}

	public String getTrackingNumber() {
		return trackingNumber;
	}

	public String getBillofLadingNumber() {
		return billofLadingNumber;
	}

	public String getCarrierInvoiceNumber() {
		return carrierInvoiceNumber;
	}

	public String getCarrierId() {
		return carrierId;
	}

	public String getTransactionStatus() {
		return transactionStatus;
	}

	public long getShipmentID() {
		return shipmentID;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getUspsOrderNumber() {
		return uspsOrderNumber;
	}

	public String getSupplierOrderNumber() {
		return supplierOrderNumber;
	}

	public double getInvoiceQuantity() {
		return invoiceQuantity;
	}

	public double getInvoiceAmount() {
		return invoiceAmount;
	}

	public double getShipmentQuantity() {
		return shipmentQuantity;
	}

	public String getShipmentCity() {
		return shipmentCity;
	}

	public String getShipmentZipCode() {
		return shipmentZipCode;
	}

	public long getShipDate() {
		return shipDate;
	}

	public int getUspsOrderLine() {
		return uspsOrderLine;
	}

	public String getFedstripNumber() {
		return fedstripNumber;
	}
}
