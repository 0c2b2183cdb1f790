package obvatia.dal.billing;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.PersistenceDelegate;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTOTwoIntegers;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Reads for the contract adjustment transactions shown in the web route check-in.
 */
@Repository
public class PDRouteTransactionForWebX {

	/**
	 * @return the product list line the contract adjustment is about (number value 1), with product code and description, size and
	 *         finishing method; null for the distribution point transactions (506) or an unknown line
	 */
	public ProductListPerCustomer getPlpcForContractAdjustmentTrx(RouteTransaction rt) throws ServerArchipelException {
		// Type 506, or a number value 1 of zero or less, has no product list line, so no query
		// runs.
		if (rt.getRouteTransactionType().getID() == 506L || rt.getNumberValue1() <= 0) {
			return null;
		}
		// The session language is bound before the line's ID because its placeholder, in the
		// description sub-select, comes before the WHERE clause.
		return BillingSql.first("select PLPC.PRODUCTLISTPERCUSTOMER_ID, P.PRODUCT_ID, P.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")
				+ ", SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, PLPC.CODEUNIQUELY from PRODUCTLISTPERCUSTOMER PLPC "
				+ "join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID "
				+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?", rs -> {
					int idx = 1;
					ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
					Product product = new Product(rs.getLong(idx++));
					product.setCode(rs.getString(idx++));
					product.setDescription(rs.getString(idx++));
					plpc.setProduct(product);
					// Size and finishing method are outer joined, so a line without them yields ID
					// 0 from getLong and null codes.
					SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
					size.setCode(rs.getString(idx));
					size.setDescription(rs.getString(idx++));
					plpc.setSizeDefinition(size);
					FinishingMethod finishingMethod = new FinishingMethod(rs.getLong(idx++));
					finishingMethod.setCode(rs.getString(idx));
					finishingMethod.setDescription(rs.getString(idx++));
					plpc.setFinishingMethod(finishingMethod);
					plpc.setCodeUniquely("Y".equals(rs.getString(idx++)));
					return plpc;
				}, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID(), rt.getNumberValue1());
	}

	/**
	 * Marks on the product list line of each transaction whether its product is serviced as unique (coded) items, which the
	 * adjustments of the unique item service then concern.
	 */
	public void checkUniqueItemServiceInstalled(List<RouteTransaction> routeTransactions, SelectionCriteria conditions) throws ServerArchipelException {
		// Runs one query per transaction that has a line; transactions without a line are left as
		// they are. The read flag replaces whatever the line held.
		for (RouteTransaction rt : routeTransactions) {
			if (rt.getPlpc() != null) {
				rt.getPlpc().setCodeUniquely(BillingSql.exists("select 1 from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? and CODEUNIQUELY = 'Y'",
						rt.getPlpc().getID()));
			}
		}
	}

	/** Delivered quantity: the line's maximum to deliver against the amounts of its active standard delivery lines. */
	public static final String DELIVERY_QUANTITY = "select PLPC.MAXQTYTODELIVER, (select sum(SDL.AMOUNT) from STANDARDDELIVERYLINE SDL"
			+ " where SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and trunc(SYSDATE) between SDL.DATEACTIVE and SDL.DATEINACTIVE)";

	/** Circulating inventory: the line's total in circulation against the rental quantities of its consumption points. */
	public static final String CIRCULATING_INVENTORY = "select PLPC.TOTALINCIRCULATION, (select sum(PLPD.RENTALQUANTITY) from PRODUCTLISTPERDISTRIBPOINT PLPD"
			+ " where PLPD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID)";

	/** Billing quantity: the line's total in circulation charged against the fixed rent quantities of its active standard delivery lines. */
	public static final String BILLING_QUANTITY = "select PLPC.TOTALINCIRCULATIONCHARGED, (select sum(SDL.FIXEDRENTQUANTITY) from STANDARDDELIVERYLINE SDL"
			+ " where SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and trunc(SYSDATE) between SDL.DATEACTIVE and SDL.DATEINACTIVE)";

	/**
	 * @param quantity DELIVERY_QUANTITY, CIRCULATING_INVENTORY or BILLING_QUANTITY
	 * @return for the product list line of the contract adjustment the maximum of the quantity that contract quantity
	 *         management allows (value 1, 0 for no maximum) and the quantity as it stands today (value 2)
	 */
	public DTOTwoIntegers getMaximumAndCurrentQuantity(RouteTransaction rt, String quantity) throws ServerArchipelException {
		// A loaded line takes precedence over number value 1.
		long plpcID = rt.getPlpc() != null ? rt.getPlpc().getID() : rt.getNumberValue1();
		// The quantity string is placed directly before the FROM clause, so it must be one of the
		// three constants: a select list of two columns with no FROM of its own.
		DTOTwoIntegers result = BillingSql.first(quantity + " from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?",
				rs -> new DTOTwoIntegers(rs.getInt(1), rs.getInt(2)), plpcID);
		// An unknown line gives (0, 0) instead of null.
		return result == null ? new DTOTwoIntegers(0, 0) : result;
	}
}
