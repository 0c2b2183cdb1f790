/*
 * Finds the unique items of given products at given customers for a route assistant, in one query
 * that joins UNIQUEITEM to PRODUCTUNIQUEITEMSERVICE for the service type and to
 * UNIQUEITEMFIXEDINFO for the first issue date. The status IDs come from AppServerCache, and the
 * product and customer IDs are bound through in-lists built from the input lists.
 */
package obvatia.dal.product;

import obvatia.bl.session.AppServerCache;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.ra.UniqueItemServiceDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/** The unique item service of products (PRODUCTUNIQUEITEMSERVICE: PRODUCT_ID, TYPE) and its items. */
@Repository
public class PDProductUniqueItemService implements IPersistenceDelegateBasic {

	private AppServerCache appServerCache;

	/**
	 * The service items (status UI 20 or 30) of the products at the customers, issued on or
	 * before the first route date, for the route assistant of the route control.
	 */
	public List<UniqueItemServiceDTO> loadAllUniqueItemServiceForRA(List<Long> productIDs, List<Long> customerIDs, Date minRouteDate, long routeControlID)
			throws ServerArchipelException {
		// An empty list would leave an empty in (), so both lists must hold at least one ID;
		// otherwise no query runs and an empty list comes back.
		if (productIDs == null || productIDs.isEmpty() || customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// Values go in placeholder order: two status IDs, the date, then every product ID, then
		// every customer ID; 2 products and 3 customers give 8 values.
		List<Object> params = new ArrayList<>();
		params.add(appServerCache.getStatusID("UI", "20", Locale.getDefault()));
		params.add(appServerCache.getStatusID("UI", "30", Locale.getDefault()));
		params.add(minRouteDate);
		params.addAll(productIDs);
		params.addAll(customerIDs);
		// The outer join keeps items that have no fixed-info row, since their FIRSTISSUEDATE is
		// null and passes the date test; an item appears once per PRODUCTUNIQUEITEMSERVICE row of
		// its product.
		return BillingSql.list("select UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, UI.RELATEDCUSTOMER_ID, PUIS.TYPE"
				+ " from UNIQUEITEM UI join PRODUCTUNIQUEITEMSERVICE PUIS on PUIS.PRODUCT_ID = UI.PRODUCT_ID"
				+ " left outer join UNIQUEITEMFIXEDINFO UIFI on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " where UI.STATUS_ID in (?, ?) and (UIFI.FIRSTISSUEDATE is null or UIFI.FIRSTISSUEDATE <= ?)"
				+ " and UI.PRODUCT_ID in (" + BillingSql.marks(productIDs) + ") and UI.RELATEDCUSTOMER_ID in (" + BillingSql.marks(customerIDs) + ")"
				+ " order by UI.RELATEDCUSTOMER_ID, UI.PRIMARYID", rs -> {
					UniqueItemServiceDTO dto = new UniqueItemServiceDTO();
					dto.setId(rs.getLong(1));
					dto.setPrimaryID(rs.getString(2));
					dto.setProduct_id(rs.getLong(3));
					dto.setSize_id(rs.getLong(4));
					dto.setFinishingMethod_id(rs.getLong(5));
					dto.setCustomer_id(rs.getLong(6));
					dto.setType(rs.getInt(7));
					return dto;
				}, params.toArray());
	}
}
