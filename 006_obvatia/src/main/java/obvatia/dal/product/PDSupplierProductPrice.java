package obvatia.dal.product;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

/**
 * Purchase prices of a supplier product (SUPPLIERPRODUCTPRICE), each valid from its start date.
 */
@Repository
public class PDSupplierProductPrice implements IPersistenceDelegateBasic {

	/** The price of the supplier product in force on the date (latest start date not after it), or null. */
	public IPOPrice getActualPrice(long supplierProductID, Date date) throws ServerArchipelException {
		// Only start dates on or before the date qualify; descending order puts the latest first.
		// With start dates D1 < D2, any date from D1 up to the day before D2 gives D1's price.
		return BillingSql.first("select SUPPLIERPRODUCTPRICE_ID, PRICE, STARTDATE from SUPPLIERPRODUCTPRICE where SUPPLIERPRODUCT_ID = ? and STARTDATE <= ?"
				+ " order by STARTDATE desc", rs -> {
					GenericPrice price = new GenericPrice(rs.getLong(1));
					price.setPrice(rs.getDouble(2));
					price.setStartDate(rs.getDate(3));
					return price;
				}, supplierProductID, date);
	}

	/**
	 * The lowest purchase price in force today of the active supplier products of the product size,
	 * 0 when there is none.
	 */
	public double getPurchasePriceForSQExtension(long productID, long sizeDefinitionID) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		// Per active supplier product the sub-select picks its latest start date not after today;
		// the minimum is taken over those prices. Size-specific and product-wide supplier products
		// both count.
		return BillingSql.doubleValue("select min(P.PRICE) from SUPPLIERPRODUCTPRICE P join SUPPLIERPRODUCT SP on SP.SUPPLIERPRODUCT_ID = P.SUPPLIERPRODUCT_ID"
				+ " where SP.PRODUCT_ID = ? and (SP.SIZEDEFINITION_ID = ? or SP.SIZEDEFINITION_ID is null) and SP.ACTIVE = 'Y' and P.STARTDATE = (select max(P2.STARTDATE)"
				+ " from SUPPLIERPRODUCTPRICE P2 where P2.SUPPLIERPRODUCT_ID = P.SUPPLIERPRODUCT_ID and P2.STARTDATE <= ?)", productID, sizeDefinitionID, today);
	}
}
