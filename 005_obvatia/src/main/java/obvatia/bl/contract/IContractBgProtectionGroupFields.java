package obvatia.bl.contract;

import obvatia.util.ABSResourceBundle;

/**
 * Fields of the budget-protection group of a contract product.
 */
public interface IContractBgProtectionGroupFields {

	/**
	 * @return the label of the contract field, from the contract resources
	 */
	static String getFieldLabel(String fieldName) {
		// The contract groups all read their labels from the one Contract_Res bundle. A field name
		// therefore gives the same label whichever group asks for it.
		return ABSResourceBundle.getBundle("Contract_Res").getString(fieldName);
	}
}
