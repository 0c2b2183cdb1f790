package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The sort address (where items go in the sorting installation) of a finishing method (SORTADDRESSFINISHINGMETHOD, one row per
 * FINISHINGMETHOD_ID).
 */
@Repository
public class PDSortAddressFinishingMethod implements IPersistenceDelegateBasic {

	/** The sort address, or null when none is set. */
	public String getSortAddress(long id) throws ServerArchipelException {
		return BillingSql.stringValue("select SORTADDRESS from SORTADDRESSFINISHINGMETHOD where FINISHINGMETHOD_ID = ?", id);
	}

	/** Stores the sort address; none (null or empty) removes it. */
	public void storeSortAddress(long id, String sortAddress) throws ServerArchipelException {
		// Deleting first keeps at most one row per finishing method, so storing replaces the
		// address and never adds a second one.
		BillingSql.update("delete from SORTADDRESSFINISHINGMETHOD where FINISHINGMETHOD_ID = ?", id);
		// An empty address is never stored, so getSortAddress returns null for it rather than "".
		if (sortAddress != null && !sortAddress.isEmpty()) {
			BillingSql.update("insert into SORTADDRESSFINISHINGMETHOD (FINISHINGMETHOD_ID, SORTADDRESS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)", id, sortAddress, PDRowSupport.sysUserID(),
					PDRowSupport.now());
		}
	}
}
