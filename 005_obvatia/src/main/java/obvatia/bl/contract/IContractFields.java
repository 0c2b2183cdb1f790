package obvatia.bl.contract;

/**
 * Fields of a contract whose compliancy rules are kept per field.
 */
public interface IContractFields {
	/**
	 * Fields of the group; the name is the field name stored with a compliancy rule.
	 */
	enum FIELDS {
		/**
		 * getName of each constant is the key stored with compliancy rules. Renaming a constant
		 * changes that key, and rules stored under the old name no longer match.
		 */
		BILLING_GROUP, PLPC_BUDGET_PROTECTION_FIELD, PLPC_IMAGECARE_FIELD, RB_CREDIT_CARD_PAYMENT, BTN_SCHEDULE,
		EMBLEM_TEMPLATE_GROUP, WEARER_FUNCTION_GROUP;

		/**
		 * @return the field name: the constant in camel case, e.g. rbCreditCardPayment
		 */
		public String getName() {
			StringBuilder sb = new StringBuilder();
			// Lowercases the constant and splits it on underscores. The first part stays lower
			// case and each later part gets a capital, e.g. PLPC_BUDGET_PROTECTION_FIELD gives
			// plpcBudgetProtectionField.
			for (String part : name().toLowerCase().split("_")) {
				// A double underscore gives an empty part, and charAt(0) on it throws
				// StringIndexOutOfBoundsException, so constants must not contain one.
				sb.append(sb.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
			}
			return sb.toString();
		}
	}
}
