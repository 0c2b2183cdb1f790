package obvatia.dal.garment;

import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Purchase requisitions of stock rooms (PURCHASEREQUISITION), aggregated per supplier ordering
 * terms (AGGSUPPLIERORDERINGTERMS: of a supplier model, product or product size by its level) into
 * purchase orders.
 */
@Repository
public class PDPurchaseRequisition implements IPersistenceDelegateBasic {

	/** Joins the requisitions to the ordering terms of their level (1 model, 2 product, 3 product size). */
	private static final String FOR_TERMS = " from PURCHASEREQUISITION PR join AGGSUPPLIERORDERINGTERMS T on T.AGGSUPPLIERORDERINGTERMS_ID = ?"
			+ " and ((T.TERMSLEVEL = 1 and PR.SUPPLIERMODEL_ID = T.PARENTID) or (T.TERMSLEVEL = 2 and PR.AGGSUPPLIERPRODUCT_ID = T.PARENTID)"
			+ " or (T.TERMSLEVEL = 3 and PR.AGGSUPPLIERPRODUCTSIZE_ID = T.PARENTID))";

	/** The codes (comma separated) of the laundry's products of the stock room's open requisitions for the ordering terms. */
	public String getLaundryProductCodesForAggregatePREQ(long stockroomID, long aggSupplierOrderingTermsID) throws ServerArchipelException {
		// FOR_TERMS holds the first placeholder, so the terms ID is bound before the stock room,
		// opposite to the parameter order. Only requisitions without an order line count. With no
		// codes the result is an empty string.
		List<String> codes = BillingSql.list("select distinct P.CODE" + FOR_TERMS + " join PRODUCT P on P.PRODUCT_ID = PR.PRODUCT_ID"
				+ " where PR.STOCKROOM_ID = ? and PR.PURCHASEORDERLINE_ID is null order by P.CODE", rs -> rs.getString(1), aggSupplierOrderingTermsID, stockroomID);
		return String.join(", ", codes);
	}

	/** The quantity of the open requisitions for the ordering terms (with those already ordered when includeOrdered). */
	public int getAggregatedPurchaseRequisitionQty(DTOSupplierOrderingTerm dto, boolean includeOrdered) throws ServerArchipelException {
		// coalesce gives 0 when nothing matches, and the cast to int cuts a larger sum. There is
		// no stock room filter here, so requisitions of every stock room count.
		return (int) BillingSql.longValue("select coalesce(sum(PR.QUANTITY), 0)" + FOR_TERMS + (includeOrdered ? "" : " where PR.PURCHASEORDERLINE_ID is null"),
				dto.getAggSupplierOrderingTermsID());
	}
}
