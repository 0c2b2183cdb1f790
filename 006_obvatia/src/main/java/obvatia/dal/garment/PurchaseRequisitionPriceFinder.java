/*
 * Sets the price on a supplier ordering term DTO. fillDefaultPrice takes the lowest current price
 * among the supplier products under the model, aggregated product or size that the level names.
 * fillPrice replaces it with the volume price whose from-quantity is the highest one not above the
 * ordered quantity. Both methods leave the DTO untouched when the level is outside 1 to 3 or the
 * parent ID is not positive.
 */
package obvatia.dal.garment;

import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

/**
 * Prices of purchase requisitions from the supplier product prices (SUPPLIERPRODUCTPRICE, current
 * by start date) and the volume prices of the active supplier price terms (AGGSUPPLIERVOLUMEPRICE,
 * per quantity from which they apply).
 */
class PurchaseRequisitionPriceFinder implements IPurchaseRequisitionPriceFinder {

	/** The supplier products of a model (1), aggregated product (2) or aggregated product size (3). */
	private static final String[] SUPPLIER_PRODUCTS = {
			"select SP.SUPPLIERPRODUCT_ID from SUPPLIERPRODUCT SP join AGGSUPPLIERPRODUCT ASP on ASP.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID where ASP.SUPPLIERMODEL_ID = ?",
			"select SUPPLIERPRODUCT_ID from AGGSUPPLIERPRODUCT where AGGSUPPLIERPRODUCT_ID = ?",
			"select ASP.SUPPLIERPRODUCT_ID from AGGSUPPLIERPRODUCT ASP join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID"
					+ " where ASPS.AGGSUPPLIERPRODUCTSIZE_ID = ?" };

	@Override
	public void fillDefaultPrice(DTOSupplierOrderingTerm dto, int termsLevel, long id) throws ServerArchipelException {
		// termsLevel is 1-based and indexes SUPPLIER_PRODUCTS, so it must stay within 1 to 3.
		if (termsLevel < 1 || termsLevel > 3 || id <= 0) {
			return;
		}
		// For each supplier product only the row with the latest start date on or before today
		// counts, and the minimum is taken across products. When nothing matches, coalesce sets
		// the price to 0.
		dto.setPrice(BillingSql.doubleValue("select coalesce(min(P.PRICE), 0) from SUPPLIERPRODUCTPRICE P where P.SUPPLIERPRODUCT_ID in (" + SUPPLIER_PRODUCTS[termsLevel - 1]
				+ ") and P.STARTDATE = (select max(P2.STARTDATE) from SUPPLIERPRODUCTPRICE P2 where P2.SUPPLIERPRODUCT_ID = P.SUPPLIERPRODUCT_ID and P2.STARTDATE <= ?)",
				id, Date.valueOf(LocalDate.now())));
	}

	@Override
	public void fillPrice(DTOSupplierOrderingTerm dto, int quantity) throws ServerArchipelException {
		// The array order matches term levels 1 to 3, so parents[level - 1] is the parent ID for
		// that level.
		long[] parents = { dto.getSupplierModelID(), dto.getSupplierProductID(), dto.getSupplierProductSizeID() };
		int level = dto.getAggSupplierPriceTermLevel();
		if (level < 1 || level > 3 || parents[level - 1] <= 0) {
			return;
		}
		// Descending order plus first row picks the tier. With tiers from 1 and 50, quantity 60
		// gets the 50 tier, 10 gets the 1 tier, and 0 gets none.
		Double price = BillingSql.first("select VP.PRICE from AGGSUPPLIERVOLUMEPRICE VP join AGGSUPPLIERPRICETERMS T on T.AGGSUPPLIERPRICETERMS_ID = VP.AGGSUPPLIERPRICETERMS_ID"
				+ " where T.TERMSLEVEL = ? and T.PARENTID = ? and T.ACTIVE = 'Y' and T.VOLUMEPRICE = 'Y' and VP.FROMQUANTITY <= ? order by VP.FROMQUANTITY desc",
				rs -> rs.getDouble(1), level, parents[level - 1], quantity);
		// When no tier applies, the default price already set stays in place.
		if (price != null) {
			dto.setPrice(price);
		}
	}
}
