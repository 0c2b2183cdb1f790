package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Garments prepared (taken from stock) for work order lines (WORKORDERLINEPREPARATION) and for
 * their emblems (WORKORDERLINEEMBLEMPREP), not all issued yet.
 */
@Repository
public class PDWorkOrderLinePreparation implements IPersistenceDelegateBasic {

	/** The quantity prepared and not issued (filled) for the work order line (forWOL) or emblem line. */
	public int getQuantityPreparedNotIssued(boolean forWOL, long id) throws ServerArchipelException {
		// coalesce gives 0 when there are no rows. Prepared 5, filled 3 and prepared 2, filled 2
		// give 2. Only one of two fixed table clauses is chosen, and the id is always bound.
		return (int) BillingSql.longValue("select coalesce(sum(QTYPREPARED - QTYFILLED), 0) from "
				+ (forWOL ? "WORKORDERLINEPREPARATION where WORKORDERLINE_ID = ?" : "WORKORDERLINEEMBLEMPREP where WORKORDERLINEEMBLEM_ID = ?"), id);
	}
}
