/*
 * Selects status quo line IDs for invoicing by appending conditions to one shared SELECT, either
 * by period or by a list of headers. Either may be narrowed by activities. Parameters are gathered
 * in a list in the order their placeholders appear in the SQL. activities appends both its SQL and
 * its IDs at the end, so it has to run after the other parameters are added.
 */
package obvatia.dal.garment.rentbm1cpwmax;

import obvatia.bl.customer.rentbm1cpwmax.SQWearerInventoryForInvoiceDTO;
import obvatia.bl.invgen.line.rent.rentbm1cpwmax.SQWearerInventoryRetrievalDTO;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Status quo lines of the wearer inventories (SQWEARERINVENTORY, status quo type 16) invoiced on the
 * maximum inventory per wearer.
 */
@Repository
public class PDSQWearerInventory implements IPersistenceDelegateBasic {

	/**
	 * The first placeholder is the customer, so each query built on this starts its parameter list
	 * with the customer ID.
	 */
	private static final String SELECT = "select SQWI.SQWEARERINVENTORY_ID from SQWEARERINVENTORY SQWI"
			+ " join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQWI.STATUSQUOHEADER_ID where SQWI.CUSTOMER_LINK_ID = ?";

	/** The customer's lines of the status quos in the period (of the invoice business unit and activities when given). */
	public List<SQWearerInventoryForInvoiceDTO> getLinesToInvoiceForCustomerAndPeriod(SQWearerInventoryRetrievalDTO dto) throws ServerArchipelException {
		// The business unit ID goes in twice for the "? <= 0 or ... = ?" test: 0 or below skips
		// the filter, so -1 gives every unit and 7 only unit 7.
		List<Object> params = new ArrayList<>(List.of(dto.getCustomerID(), dto.getInvoiceBusinessUnitID(), dto.getInvoiceBusinessUnitID(), dto.getFromDate(),
				dto.getToDate()));
		return BillingSql.list(SELECT + " and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?) and SQH.STATUSQUODATE between ? and ?" + activities(dto, params)
				+ " order by SQH.STATUSQUODATE, SQWI.SQWEARERINVENTORY_ID", rs -> new SQWearerInventoryForInvoiceDTO(rs.getLong(1)), params.toArray());
	}

	/** The customer's lines of the status quos (of the activities when given). */
	public List<SQWearerInventoryForInvoiceDTO> getLinesToInvoiceForCustomerAndSQHeader(List<Long> statusQuoHeaderIDs, SQWearerInventoryRetrievalDTO dto)
			throws ServerArchipelException {
		List<Object> params = new ArrayList<>();
		params.add(dto.getCustomerID());
		// One parameter per header ID, in the order of the placeholders from BillingSql.marks.
		params.addAll(statusQuoHeaderIDs);
		String condition = " and SQH.STATUSQUOHEADER_ID in (" + BillingSql.marks(statusQuoHeaderIDs) + ")";
		return BillingSql.list(SELECT + condition + activities(dto, params) + " order by SQWI.SQWEARERINVENTORY_ID",
				rs -> new SQWearerInventoryForInvoiceDTO(rs.getLong(1)), params.toArray());
	}

	private static String activities(SQWearerInventoryRetrievalDTO dto, List<Object> params) {
		List<Long> activityIDs = dto.getActivityIDList();
		// A null or empty list adds neither a condition nor parameters.
		if (activityIDs == null || activityIDs.isEmpty()) {
			return "";
		}
		params.addAll(activityIDs);
		// Products are matched through the activity of their product group.
		return " and SQWI.PRODUCT_LINK_ID in (select P.PRODUCT_ID from PRODUCT P join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID where PG.ACTIVITY_ID in ("
				+ BillingSql.marks(activityIDs) + "))";
	}
}
