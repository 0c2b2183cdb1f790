/*
 * Holds one row of a multi-read stack check. It keeps the ID code read, the product and size found
 * for it as ids, the customer, the stack size and piece counts, missing and other-product
 * quantities, two status values and a message. Related records are kept as long ids and strings
 * rather than object references, so the row links to the scan batch and the exception only through
 * their numbers. Each field is written through a setter that stores the value unchecked, and the
 * class declares no getters.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadStackCheckStackContents extends PersistentObject {

	private long customerID;
	private String customerName;
	private String IDCode;
	private boolean itemsPartlyTagged;
	private long languageID;
	private String message;
	private int missingQuantity;
	/**
	 * Typed as int although the name reads like a flag, and any int is stored.
	 */
	private int mixedCustomers;
	private long multiReadExceptionID;
	private long multiReadScanBatchID;
	private int noPieces;
	private int otherProductsQuantity;
	private boolean pack;
	private String packStackDescription;
	private String productDescription;
	private long productID;
	private boolean productIdentified;
	private long sizeDefinitionID;
	private int stackSize;
	/**
	 * status and statusQty are separate ints, and nothing here ties one to the other.
	 */
	private int status;
	private int statusQty;
	/**
	 * A String here, while the batch content classes keep the sub-batch number as an int. Moving a
	 * value between them therefore needs a conversion, such as Integer.parseInt one way or
	 * String.valueOf the other.
	 */
	private String subBatchNumber;

	public MultiReadStackCheckStackContents() {
		this(-1);
	}

	public MultiReadStackCheckStackContents(long id) {
		super(id);
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setIDCode(String IDCode) {
		this.IDCode = IDCode;
	}

	public void setItemsPartlyTagged(boolean itemsPartlyTagged) {
		this.itemsPartlyTagged = itemsPartlyTagged;
	}

	public void setLanguageID(long languageID) {
		this.languageID = languageID;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMissingQuantity(int missingQuantity) {
		this.missingQuantity = missingQuantity;
	}

	public void setMixedCustomers(int mixedCustomers) {
		this.mixedCustomers = mixedCustomers;
	}

	public void setMultiReadExceptionID(long multiReadExceptionID) {
		this.multiReadExceptionID = multiReadExceptionID;
	}

	public void setMultiReadScanBatchID(long multiReadScanBatchID) {
		this.multiReadScanBatchID = multiReadScanBatchID;
	}

	public void setNoPieces(int noPieces) {
		this.noPieces = noPieces;
	}

	public void setOtherProductsQuantity(int otherProductsQuantity) {
		this.otherProductsQuantity = otherProductsQuantity;
	}

	public void setPack(boolean pack) {
		this.pack = pack;
	}

	public void setPackStackDescription(String packStackDescription) {
		this.packStackDescription = packStackDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setProductIdentified(boolean productIdentified) {
		this.productIdentified = productIdentified;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public void setStackSize(int stackSize) {
		this.stackSize = stackSize;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatusQty(int statusQty) {
		this.statusQty = statusQty;
	}

	public void setSubBatchNumber(String subBatchNumber) {
		this.subBatchNumber = subBatchNumber;
	}
}
