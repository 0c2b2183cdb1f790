package obvatia.dal.contract;


import java.util.Map;

/**
 * The billing method 6 attributes compared between a customer product line and its contract
 * product: column names of the compliancy query and their labels.
 */
public interface IContractBM6GroupFields {

	String ONETIMEORDERINGMULTIPLIER = "ONETIMEORDERINGMULTIPLIER";
	String INVENTORYMAINTENANCEPERCENTAGE = "INVENTORYMAINTENANCEPERCENTAGE";
	String BILLINGMULTIPLIER = "BILLINGMULTIPLIER";
	String DELDAYSPERWEEKBM6TABLE = "DELDAYSPERWEEKBM6TABLE";

	/**
	 * Map.of rejects duplicate keys, so two constants with the same value would fail when the
	 * interface is initialised.
	 */
	Map<String, String> LABELS = Map.of(
			ONETIMEORDERINGMULTIPLIER, "One time ordering multiplier",
			INVENTORYMAINTENANCEPERCENTAGE, "Inventory maintenance percentage",
			BILLINGMULTIPLIER, "Billing multiplier",
			DELDAYSPERWEEKBM6TABLE, "Deliveries per week");

	/**
	 * The label of the column; an unknown column is shown by its name.
	 */
	static String getFieldLabel(String columnName) {
		// Matching is on upper case: "billingmultiplier" gives "Billing multiplier". An unknown
		// name comes back as passed, and null gives "".
		return columnName == null ? "" : LABELS.getOrDefault(columnName.toUpperCase(), columnName);
	}
}
