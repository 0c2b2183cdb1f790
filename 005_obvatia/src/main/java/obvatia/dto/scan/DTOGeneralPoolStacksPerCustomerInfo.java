package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.util.List;

/**
 * The general pool stacks of one customer in a multi-read batch: the customer and the short
 * codes of its stacks.
 */
public class DTOGeneralPoolStacksPerCustomerInfo extends PersistentObject {

	private long customerNumber;
	private String customerName;
	private List<String> stackCodes;

	/**
	 * The ID is always -1. The list is stored as given, so a null stays null and later changes by
	 * the caller show here.
	 */
	public DTOGeneralPoolStacksPerCustomerInfo(long customerNumber, String customerName, List<String> stackCodes) {
		super(-1);
		this.customerNumber = customerNumber;
		this.customerName = customerName;
		this.stackCodes = stackCodes;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public List<String> getStackCodes() {
		return stackCodes;
	}
}
