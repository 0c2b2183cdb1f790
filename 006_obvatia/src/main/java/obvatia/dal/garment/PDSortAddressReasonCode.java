package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The sort address (where items go in the sorting installation) of a reason code (SORTADDRESSREASONCODE, one row per
 * REASONCODE_ID).
 */
@Repository
public class PDSortAddressReasonCode implements IPersistenceDelegateBasic {

	/** The sort address, or null when none is set. */
	public String getSortAddress(long id) throws ServerArchipelException {
		return BillingSql.stringValue("select SORTADDRESS from SORTADDRESSREASONCODE where REASONCODE_ID = ?", id);
	}

	/** Stores the sort address; none (null or empty) removes it. */
	public void storeSortAddress(long id, String sortAddress) throws ServerArchipelException {
		// Delete then insert keeps one row per reason code, so a new address replaces the old one.
		BillingSql.update("delete from SORTADDRESSREASONCODE where REASONCODE_ID = ?", id);
		// Null and empty both leave no row, so a later read gives null, never "".
		if (sortAddress != null && !sortAddress.isEmpty()) {
			BillingSql.update("insert into SORTADDRESSREASONCODE (REASONCODE_ID, SORTADDRESS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)", id, sortAddress, PDRowSupport.sysUserID(),
					PDRowSupport.now());
		}
	}
}
