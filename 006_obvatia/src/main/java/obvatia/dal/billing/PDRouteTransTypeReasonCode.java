package obvatia.dal.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/**
 * Reason codes allowed per route transaction type (ROUTETRANSTYPEREASONCODE).
 */
@Repository
public class PDRouteTransTypeReasonCode {

	/** @return per route transaction type its first reason code (lowest sequence number); types without one are left out */
	public Map<Integer, Long> getReasonCodeIDsPerRTTypes(List<Integer> routeTransactionTypeIDs) throws ServerArchipelException {
		Map<Integer, Long> reasonCodes = new HashMap<>();
		if (routeTransactionTypeIDs.isEmpty()) {
			return reasonCodes;
		}
		BillingSql.list("select ROUTETRANSACTIONTYPE_ID, REASONCODE_ID from ROUTETRANSTYPEREASONCODE where ROUTETRANSACTIONTYPE_ID in ("
				+ BillingSql.marks(routeTransactionTypeIDs) + ") order by ROUTETRANSACTIONTYPE_ID, SEQUENCENUMBER desc",
				rs -> reasonCodes.put(rs.getInt(1), rs.getLong(2)), routeTransactionTypeIDs.toArray());
		return reasonCodes;
	}
}
