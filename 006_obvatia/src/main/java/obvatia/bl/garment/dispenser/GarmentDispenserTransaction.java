/*
 * Holds one dispenser transaction for the message broker as flat private fields, which Jackson
 * serializes directly because of field visibility. There are only setters, so the object is filled
 * and then handed to serialization. The header fields name the sender, the receiver and the
 * transaction number. The remaining fields carry wearer, garment and product data, and any field a
 * transaction leaves unset keeps the Java default: 0 for numbers and null for strings and dates.
 */
package obvatia.bl.garment.dispenser;

import java.sql.Date;
import java.sql.Timestamp;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A garment dispenser transaction as sent to the message broker: header (sender, receiver, transaction number) and the data of the garment, wearer or product.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GarmentDispenserTransaction {

	/**
	 * This field is set through setID and serialized under its own field name.
	 */
	private long id;
	private String senderID;
	private String receiverID;
	/**
	 * The transaction number and the type together with the two IDs above make up the header part.
	 */
	private int transactionNumber;
	private int gdTransactionType;
	/**
	 * The customer and wearer are identified by number, not by internal ID.
	 */
	private long customerNumber;
	private long wearerNumber;
	private String wearerName;
	private String wearerFirstName;
	private String garmentDispenserCode;
	private String sex;
	/**
	 * Kept as an int, like credit and customerOwned below, so each is sent as a number.
	 */
	private int personalizedItem;
	private String cardNumber;
	private long departmentNumber;
	private String costCenterCode;
	/**
	 * The wearer's active and inactive dates, like lastIssueDate and batchDate, are java.sql.Date
	 * values without a time of day.
	 */
	private Date wearerDateActive;
	private Date wearerDateInactive;
	private int credit;
	private String functionCode;
	private String functionDescription;
	private int customerOwned;
	private Date lastIssueDate;
	/**
	 * Kept as a long, like the customer, wearer and department numbers.
	 */
	private long numberOfWashings;
	/**
	 * The garment's primary and secondary ID codes are sent as strings.
	 */
	private String primaryID;
	private String secondaryID;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	/**
	 * The size is sent both as its code and as its sequence number.
	 */
	private int sizeSequence;
	private String imageCode;
	private int batchNumber;
	private Date batchDate;
	/**
	 * Unlike the other dates, the creation date is a Timestamp and keeps the time of day.
	 */
	private Timestamp creationDate;

	public void setID(long id) {
		this.id = id;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public void setReceiverID(String receiverID) {
		this.receiverID = receiverID;
	}

	public void setTransactionNumber(int transactionNumber) {
		this.transactionNumber = transactionNumber;
	}

	public void setGdTransactionType(int gdTransactionType) {
		this.gdTransactionType = gdTransactionType;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public void setWearerFirstName(String wearerFirstName) {
		this.wearerFirstName = wearerFirstName;
	}

	public void setGarmentDispenserCode(String garmentDispenserCode) {
		this.garmentDispenserCode = garmentDispenserCode;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setPersonalizedItem(int personalizedItem) {
		this.personalizedItem = personalizedItem;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public void setWearerDateActive(Date wearerDateActive) {
		this.wearerDateActive = wearerDateActive;
	}

	public void setWearerDateInactive(Date wearerDateInactive) {
		this.wearerDateInactive = wearerDateInactive;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public void setFunctionCode(String functionCode) {
		this.functionCode = functionCode;
	}

	public void setFunctionDescription(String functionDescription) {
		this.functionDescription = functionDescription;
	}

	public void setCustomerOwned(int customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setLastIssueDate(Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public void setNumberOfWashings(long numberOfWashings) {
		this.numberOfWashings = numberOfWashings;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeSequence(int sizeSequence) {
		this.sizeSequence = sizeSequence;
	}

	public void setImageCode(String imageCode) {
		this.imageCode = imageCode;
	}

	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}
}
