/*
 * Describes delivery frequency compliancy for a customer consumption point. It holds the customer
 * ID, consumption point number and description, delivery scheme code and description, season code,
 * standard delivery line ID and a compliant flag. Only the standard delivery line ID has a getter,
 * and every other field is set-only. The no-argument constructor passes -1 as the ID to
 * PersistentObject.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOContractDeliveryFrequencyCompliancy extends PersistentObject {

	public DTOContractDeliveryFrequencyCompliancy() {
		this(-1);
	}

	public DTOContractDeliveryFrequencyCompliancy(long id) {
		super(id);
	}

	private long customerID;
	private long consumptionPointNumber;
	private String consumptionPointDesc;
	private String deliverySchemeCode;
	private String deliverySchemeDesc;
	private String seasonCode;
	private long standardDeliveryLineID;
	/**
	 * Starts false, so an instance counts as non-compliant until setCompliant(true) is called.
	 */
	private boolean compliant;

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setConsumptionPointNumber(long consumptionPointNumber) {
		this.consumptionPointNumber = consumptionPointNumber;
	}

	public void setConsumptionPointDesc(String consumptionPointDesc) {
		this.consumptionPointDesc = consumptionPointDesc;
	}

	public void setDeliverySchemeCode(String deliverySchemeCode) {
		this.deliverySchemeCode = deliverySchemeCode;
	}

	public void setDeliverySchemeDesc(String deliverySchemeDesc) {
		this.deliverySchemeDesc = deliverySchemeDesc;
	}

	public void setSeasonCode(String seasonCode) {
		this.seasonCode = seasonCode;
	}

	public long getStandardDeliveryLineID() {
		return standardDeliveryLineID;
	}

	public void setStandardDeliveryLineID(long standardDeliveryLineID) {
		this.standardDeliveryLineID = standardDeliveryLineID;
	}

	public void setCompliant(boolean compliant) {
		this.compliant = compliant;
	}
}
