package obvatia.dal.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.RouteTransactionType;
import obvatia.exceptions.ServerArchipelException;

/**
 * Reason codes allowed per route transaction type (ROUTETRANSTYPEREASONCODE).
 */
@Repository
public class PDRouteTransTypeReasonCode {

	/** @return per route transaction type its first reason code (lowest sequence number); types without one are left out */
	public Map<Integer, Long> getReasonCodeIDsPerRTTypes(List<Integer> routeTransactionTypeIDs) throws ServerArchipelException {
		Map<Integer, Long> reasonCodes = new HashMap<>();
		// Returns before the IN list is built, since there would be no placeholders to put in it.
		if (routeTransactionTypeIDs.isEmpty()) {
			return reasonCodes;
		}
		// Rows of a type come highest sequence number first and each put overwrites the one
		// before, so the lowest sequence number wins. Example: type 7 with sequence 1 for code 40
		// and sequence 2 for code 41 reads 41, then 40, and keeps 40.
		BillingSql.list("select ROUTETRANSACTIONTYPE_ID, REASONCODE_ID from ROUTETRANSTYPEREASONCODE where ROUTETRANSACTIONTYPE_ID in ("
				+ BillingSql.marks(routeTransactionTypeIDs) + ") order by ROUTETRANSACTIONTYPE_ID, SEQUENCENUMBER desc",
				rs -> reasonCodes.put(rs.getInt(1), rs.getLong(2)), routeTransactionTypeIDs.toArray());
		return reasonCodes;
	}

	/**
	 * @return the route transaction types of the given categories and the given types that have reason codes linked, with
	 *         their description in the language (factory description when none)
	 */
	public List<RouteTransactionType> getRouteTransactionTypesWithReasonCodes(List<Long> categoryIDs, List<Long> typeIDs, long languageID)
			throws ServerArchipelException {
		// The bind order must follow the placeholders: the language for the description
		// sub-select, then the category IDs, then the type IDs.
		return BillingSql.list("select RTT.ROUTETRANSACTIONTYPE_ID, nvl((select D.DESCRIPTION from ROUTETRANSACTIONTYPE_DESC D "
				+ "where D.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID and D.LANGUAGE_ID = ?), RTT.FACTORYDESCRIPTION), RTT.FACTORYDESCRIPTION, "
				+ "RTT.ALLOWMANUALAPPROVAL_YN, RTT.APPROVEMANUALLY_YN from ROUTETRANSACTIONTYPE RTT "
				+ "where (RTT.ROUTETRANSACTIONCATEGORY_ID in (" + BillingSql.marks(categoryIDs) + ") or RTT.ROUTETRANSACTIONTYPE_ID in ("
				+ BillingSql.marks(typeIDs) + ")) and exists (select 1 from ROUTETRANSTYPEREASONCODE RTR "
				+ "where RTR.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID) order by RTT.ROUTETRANSACTIONTYPE_ID", rs -> {
					RouteTransactionType type = new RouteTransactionType(rs.getLong(1));
					type.setDescription(rs.getString(2));
					type.setFactoryDescription(rs.getString(3));
					// Any value other than "Y", null included, reads as false.
					type.setAllowManualApproval_YN("Y".equals(rs.getString(4)));
					type.setApproveManually_YN("Y".equals(rs.getString(5)));
					return type;
				}, BillingSql.params(typeIDs, BillingSql.params(categoryIDs, languageID)));
	}
}
