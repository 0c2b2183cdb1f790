package obvatia.bl.garment;

import obvatia.bl.contract.ContractPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.contract.PDContractPrice;
import obvatia.dal.customer.PDCustomerLabelLayoutPrice;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/** Price lists shown per price table: label layout prices of customers per type, contract prices and the wearer price tables. */
@Service
public class PricesHelper {

	/** The price tables loaded as children of their parent, by the business object of the table. */
	private static final Map<String, Class<?>> PRICE_CLASSES = Map.of("WEAREREMPPRICE", WearerEmpPrice.class, "WEARERINVPRICE", WearerInvPrice.class,
			"DEFAULTWEARERPRICE", DefaultWearerPrice.class, "DEFAULTWEARERINVPRICE", DefaultWearerInvPrice.class);

	private PDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;
	private PDContractPrice pdContractPrice;

	/** The customer's label layout prices of the label layout types. */
	public List<GenericPrice> getAllPricesForLabelLayout(long customerID, List<Integer> labelLayoutTypes) throws ServerArchipelException {
		List<GenericPrice> prices = new ArrayList<>();
		// Prices are appended type by type in the order of the list. An empty list gives an empty
		// result.
		for (int type : labelLayoutTypes) {
			prices.addAll(pdCustomerLabelLayoutPrice.loadAll(customerID, type));
		}
		return prices;
	}

	/** The customer's label layout price in force today of the first type, else of the second type; null when none. */
	public IPOPrice getActualPriceForLabelLayout(long customerID, int labelLayoutType, int otherLabelLayoutType) throws ServerArchipelException {
		// Today's date in the server's default time zone, without a time.
		Date today = Date.valueOf(LocalDate.now());
		IPOPrice price = pdCustomerLabelLayoutPrice.getActualPrice(customerID, today, labelLayoutType);
		// The second type is asked only when the first has no price in force today.
		return price != null ? price : pdCustomerLabelLayoutPrice.getActualPrice(customerID, today, otherLabelLayoutType);
	}

	/** The contract's prices of the label layout type (0 none) and price type, by start date. */
	public List<ContractPrice> getAllPricesForContract(long contractID, int labelLayoutType, int priceType) throws ServerArchipelException {
		// The field list comes from the data object, so readDataIntoObject reads the columns from
		// index 1 in that same order.
		return BillingSql.list("select " + pdContractPrice.getTableFields() + " from CONTRACTPRICE where CONTRACT_ID = ? and LABELLAYOUTTYPE = ? and PRICETYPE = ?"
				+ " order by STARTDATE", rs -> {
					ContractPrice price = new ContractPrice();
					pdContractPrice.readDataIntoObject(rs, price, 1);
					return price;
				}, contractID, labelLayoutType, priceType);
	}

	/** The business object of a price table loaded as children of its parent; null for any other table. */
	@SuppressWarnings("rawtypes")
	public Class getClassForTableName(String tableName) {
		// An unknown table name gives null. A null name throws NullPointerException, as Map.of
		// maps do not accept null keys.
		return PRICE_CLASSES.get(tableName);
	}
}
