package obvatia.dal.plant;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

/**
 * The cost prices of the products per currency, in price lists valid for a period.
 */
@Repository
public class PDCostPriceList implements IPersistenceDelegateBasic {

	/**
	 * The highest price of the product (size, finishing method and price type) in the cost
	 * price lists of the currency that are valid today; null when there is none.
	 */
	public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID, long finishingMethodID,
			int priceType) throws ServerArchipelException {
		// Today is taken once and bound to both bounds. The start is inclusive, and a NULL end
		// date means open-ended.
		Date today = Date.valueOf(LocalDate.now());
		return SqlRunner.first("select max(P.PRICE) from COSTPRICELISTLINE P join COSTPRICELIST L on L.COSTPRICELIST_ID = P.COSTPRICELIST_ID "
				+ "where L.CURRENCY_ID = ? and P.PRODUCT_ID = ? and P.SIZEDEFINITION_ID = ? and P.FINISHINGMETHOD_ID = ? and P.PRICETYPE = ? "
				+ "and L.STARTDATE <= ? and (L.ENDDATE is null or L.ENDDATE >= ?)", rs -> {
					// max over no rows gives NULL, and wasNull tells that apart from a price of 0.
					double price = rs.getDouble(1);
					return rs.wasNull() ? null : price;
				}, currencyID, productID, sizeDefinitionID, finishingMethodID, priceType, today, today);
	}
}
