package obvatia.dal.garment;

import obvatia.bl.garment.DTOSQMaxItemInCirculation;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Status quo lines of the maximum items in circulation (SQMAXITEMINCIRCULATION). */
@Repository
public class PDSQMaxItemInCirculation implements IPersistenceDelegateBasic {

	/** The customer's products, sizes and finishing methods with maximum items in the business unit's status quos in the period (of the activities when given). */
	public ArrayList<DTOSQMaxItemInCirculation> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate,
			List<?> customerActivities) throws ServerArchipelException {
		// Placeholder order: customer, business unit twice (0 or less means all units), then the
		// date range. Activity parameters follow.
		List<Object> params = new ArrayList<>(List.of(customerID, invoiceBusinessUnitID, invoiceBusinessUnitID, fromDate, toDate));
		String activities = SQProcessHelper.activityCondition("SQ.PRODUCT_LINK_ID", customerActivities, params);
		// distinct keeps one row per product, size and finishing method, however many status quos
		// in the period hold it.
		return BillingSql.list("select distinct SQ.PRODUCT_LINK_ID, SQ.SIZEDEFINITION_LINK_ID, SQ.FINISHINGMETHOD_ID from SQMAXITEMINCIRCULATION SQ"
				+ " join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID where SQ.CUSTOMER_LINK_ID = ? and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?) and SQH.STATUSQUODATE between ? and ?" + activities
				+ " order by SQ.PRODUCT_LINK_ID, SQ.SIZEDEFINITION_LINK_ID", rs -> {
					DTOSQMaxItemInCirculation dto = new DTOSQMaxItemInCirculation();
					dto.setProductId(rs.getLong(1));
					dto.setSizeDefinitionId(rs.getLong(2));
					// A NULL FINISHINGMETHOD_ID is read as 0, because JDBC getLong returns 0 for
					// SQL NULL.
					dto.setFinishingMethodId(rs.getLong(3));
					return dto;
				}, params.toArray());
	}
}
