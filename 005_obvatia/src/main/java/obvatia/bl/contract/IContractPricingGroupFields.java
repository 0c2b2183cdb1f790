package obvatia.bl.contract;

import obvatia.util.ABSResourceBundle;

/**
 * Fields of the pricing group of a contract product.
 */
public interface IContractPricingGroupFields {
	/**
	 * Fields of the group; the name is the field name stored with a compliancy rule.
	 */
	enum FIELDS {
		/**
		 * getName of each constant is the key stored with compliancy rules. Renaming a constant
		 * changes that key.
		 */
		LOSS_CHARGE_PERCENTAGE, SR_CHARGE_PERCENTAGE;

		/**
		 * @return the field name: the constant in camel case, e.g. rbCreditCardPayment
		 */
		public String getName() {
			StringBuilder sb = new StringBuilder();
			// Example: SR_CHARGE_PERCENTAGE gives srChargePercentage, and LOSS_CHARGE_PERCENTAGE
			// gives lossChargePercentage.
			for (String part : name().toLowerCase().split("_")) {
				sb.append(sb.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
			}
			return sb.toString();
		}
	}

	/**
	 * @return the label of the contract field, from the contract resources
	 */
	static String getFieldLabel(String fieldName) {
		// Pricing labels share the Contract_Res bundle with the other groups, keyed only by field
		// name.
		return ABSResourceBundle.getBundle("Contract_Res").getString(fieldName);
	}
}
