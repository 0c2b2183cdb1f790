/*
 * Carries one out-of-circulation history row as flat values ready for display. These include
 * customer and wearer numbers and names, product, size, reason and rag reason codes with
 * descriptions, quantity, three percentages, residual value, amount, invoice business unit and
 * header, and location and cost center. The public constructor fills everything except the cost
 * center, handing systemUserID and timestamp to the inherited setters. The cost center code and
 * description are set afterwards through their setters, and the class declares no getters.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * One row of the out-of-circulation history with the names and codes shown for it, read in one
 * query.
 */
public class OutOfCirculationHistoryDTO extends PersistentObject {

	private Timestamp outOfCircDate;
	private long custNo;
	private String custName;
	private long wearerNo;
	private String wearerName;
	private String primaryID;
	private String prodCode;
	private String prodDesc;
	private String reasonCode;
	private String reasonCodeDesc;
	private int quantity;
	private double theoreticalPercentage;
	private double toBeChargedPercentage;
	private double enteredPercentage;
	private int status;
	private Date endDateFullRent;
	private double residualValue;
	private String invoiceBUCode;
	private String invoiceBUDesc;
	private double amount;
	private String rowCode;
	private String locationCode;
	private int chargeType;
	private String ragReasonCode;
	private String ragReasonDesc;
	private String sizeCode;
	private String sizeDesc;
	private long distributionPointNumber;
	private long invoiceHeaderID;
	private boolean minimumAmountCharged;
	private String costCenterCode;
	private String costCenterDesc;

	/**
	 * Protected, so only subclasses and classes in this package can build an instance with just an
	 * id; all other fields keep their defaults.
	 */
	protected OutOfCirculationHistoryDTO(long id) {
		super(id);
	}

	/**
	 * Arguments are positional, and many neighbours share a type, such as the three percentage
	 * doubles or the code and description strings. A swapped pair compiles and silently lands in
	 * the wrong field. systemUserID and timestamp sit between status and endDateFullRent here,
	 * unlike OutOfCirculationRestockingHistoryDTO, where they follow the id.
	 */
	public OutOfCirculationHistoryDTO(long id, Timestamp outOfCircDate, long custNo, String custName, long wearerNo, String wearerName, String primaryID, String prodCode, String prodDesc, String reasonCode, String reasonCodeDesc, int quantity, double theoreticalPercentage, double toBeChargedPercentage, double enteredPercentage, int status, long systemUserID, Timestamp timestamp, Date endDateFullRent, double residualValue, String invoiceBUCode, String invoiceBUDesc, double amount, String rowCode, String locationCode, int chargeType, String ragReasonCode, String ragReasonDesc, String sizeCode, String sizeDesc, long distributionPointNumber, long invoiceHeaderID, boolean minimumAmountCharged) {
		super(id);
		// Stored through the inherited setters, and no field of this class keeps them.
		setSystemUserID(systemUserID);
		setTimestamp(timestamp);
		this.outOfCircDate = outOfCircDate;
		this.custNo = custNo;
		this.custName = custName;
		this.wearerNo = wearerNo;
		this.wearerName = wearerName;
		this.primaryID = primaryID;
		this.prodCode = prodCode;
		this.prodDesc = prodDesc;
		this.reasonCode = reasonCode;
		this.reasonCodeDesc = reasonCodeDesc;
		this.quantity = quantity;
		this.theoreticalPercentage = theoreticalPercentage;
		this.toBeChargedPercentage = toBeChargedPercentage;
		this.enteredPercentage = enteredPercentage;
		this.status = status;
		this.endDateFullRent = endDateFullRent;
		this.residualValue = residualValue;
		this.invoiceBUCode = invoiceBUCode;
		this.invoiceBUDesc = invoiceBUDesc;
		this.amount = amount;
		this.rowCode = rowCode;
		this.locationCode = locationCode;
		this.chargeType = chargeType;
		this.ragReasonCode = ragReasonCode;
		this.ragReasonDesc = ragReasonDesc;
		this.sizeCode = sizeCode;
		this.sizeDesc = sizeDesc;
		this.distributionPointNumber = distributionPointNumber;
		this.invoiceHeaderID = invoiceHeaderID;
		this.minimumAmountCharged = minimumAmountCharged;
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public void setCostCenterDesc(String costCenterDesc) {
		this.costCenterDesc = costCenterDesc;
	}
}
