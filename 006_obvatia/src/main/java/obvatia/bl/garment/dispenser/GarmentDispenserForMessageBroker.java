/*
 * Carries one garment dispenser together with its customer's ID, number and name. Jackson reads
 * the private fields directly because of the field visibility setting, so the class only needs
 * setters to be filled before serialization.
 */
package obvatia.bl.garment.dispenser;


import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A garment dispenser of a customer as sent to the message broker.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GarmentDispenserForMessageBroker {

	private long garmentDispenserId;
	private String code;
	private String description;
	private short interfaceI;
	private short sequenceNumber;
	/**
	 * Both the customer's internal ID and its customer number are sent.
	 */
	private long customerId;
	private long customerNumber;
	/**
	 * Stays null until it is set; numeric fields left unset stay 0.
	 */
	private String customerName;

	public void setGarmentDispenserId(long garmentDispenserId) {
		this.garmentDispenserId = garmentDispenserId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInterfaceI(short interfaceI) {
		this.interfaceI = interfaceI;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
}
