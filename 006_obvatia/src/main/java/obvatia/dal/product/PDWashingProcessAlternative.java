package obvatia.dal.product;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Washing processes that may stand in for a process (WASHINGPROCESSALTERNATIVE).
 */
@Repository
public class PDWashingProcessAlternative implements IPersistenceDelegateBasic {

	/** Whether the process to check is the process itself or one of its alternatives. */
	public boolean washingProcessMatchesAlternative(long washingProcessID, long washingProcessToCheckID) throws ServerArchipelException {
		// Equal IDs match without a query. The link is one-way: only a row with this process as
		// WASHINGPROCESS_ID and the checked one as alternative counts, not the reverse pair.
		return washingProcessID == washingProcessToCheckID || BillingSql.exists("select 1 from WASHINGPROCESSALTERNATIVE where WASHINGPROCESS_ID = ?"
				+ " and ALTERNATIVEWASHINGPROCESS_ID = ?", washingProcessID, washingProcessToCheckID);
	}
}
