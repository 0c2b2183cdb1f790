/*
 * Maintains the link rows between a turnover group and its ledger accounts as a child list,
 * through IPDPOChild. loadAll reads a group's account IDs with a blank DB flag. The caller then
 * marks accounts 'I' or 'D', and storeAll turns those flags into inserts and deletes. The
 * single-object loadInfo, create and store throw UnsupportedOperationException, so rows change
 * only through the list methods, remove and removeAll.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.LedgerAcctsPerTurnovergroup;
import obvatia.dal.IPDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The ledger accounts of a turnover group (LEDGERACCTSPERTURNOVERGROUP), children of the turnover group; the ID of
 * each is that of its ledger account.
 */
@Repository
public class PDLedgerAcctsPerTurnovergroup extends PersistenceDelegate<LedgerAcctsPerTurnovergroup> implements IPDPOChild<LedgerAcctsPerTurnovergroup> {

	public PDLedgerAcctsPerTurnovergroup() {
		// The table has no ID column of its own. TABLENAME_ID names the ledger account column, and
		// a row is identified by ledger account together with turnover group.
		TABLENAME = "LEDGERACCTSPERTURNOVERGROUP";
		TABLENAME_ID = "LEDGERACCOUNTS_ID";
	}

	@Override
	public List<LedgerAcctsPerTurnovergroup> loadAll(long turnoverGroupID) throws ServerArchipelException {
		// The list is sorted by ledger account ID. The blank flag marks each account as unchanged,
		// so handing the loaded list straight to storeAll writes nothing.
		return BillingSql.list("select LEDGERACCOUNTS_ID from LEDGERACCTSPERTURNOVERGROUP where TURNOVERGROUP_ID = ? order by LEDGERACCOUNTS_ID", rs -> {
			LedgerAcctsPerTurnovergroup account = new LedgerAcctsPerTurnovergroup(rs.getLong(1));
			account.setDbFlag(' ');
			return account;
		}, turnoverGroupID);
	}

	@Override
	public void storeAll(long turnoverGroupID, List<LedgerAcctsPerTurnovergroup> objectList) throws ServerArchipelException {
		// storeAll ignores onlyInfo, so this overload gives the same result as the other.
		storeAll(turnoverGroupID, objectList, false);
	}

	/** Adds ('I') or removes ('D') each ledger account of the turnover group by its DB flag. */
	@Override
	public void storeAll(long turnoverGroupID, List<LedgerAcctsPerTurnovergroup> objectList, boolean onlyInfo) throws ServerArchipelException {
		// A null list does nothing. Flags other than 'I' and 'D', such as the blank set by
		// loadAll, are skipped.
		if (objectList == null) {
			return;
		}
		for (LedgerAcctsPerTurnovergroup account : objectList) {
			if (account.getDbFlag() == 'I') {
				// Each flagged account runs its own statement, in list order.
				BillingSql.update("insert into LEDGERACCTSPERTURNOVERGROUP (LEDGERACCOUNTS_ID, TURNOVERGROUP_ID) values (?, ?)", account.getID(), turnoverGroupID);
			} else if (account.getDbFlag() == 'D') {
				BillingSql.update("delete from LEDGERACCTSPERTURNOVERGROUP where LEDGERACCOUNTS_ID = ? and TURNOVERGROUP_ID = ?", account.getID(), turnoverGroupID);
			}
		}
	}

	@Override
	public void remove(LedgerAcctsPerTurnovergroup po) throws ServerArchipelException {
		// The where clause names only LEDGERACCOUNTS_ID, so this deletes the account's link in
		// every turnover group.
		BillingSql.update("delete from LEDGERACCTSPERTURNOVERGROUP where LEDGERACCOUNTS_ID = ?", po.getID());
	}

	@Override
	public void removeAll(long turnoverGroupID) throws ServerArchipelException {
		removeAll(turnoverGroupID, false);
	}

	@Override
	public void removeAll(long turnoverGroupID, boolean throwNoDataFound) throws ServerArchipelException {
		// The update count is checked only when throwNoDataFound is set. A group with no rows then
		// sends an SQLException with code 1403 to ExceptionHandlerServer.
		if (BillingSql.update("delete from LEDGERACCTSPERTURNOVERGROUP where TURNOVERGROUP_ID = ?", turnoverGroupID) == 0 && throwNoDataFound) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	/**
	 * Unsupported: rows are loaded only for a whole turnover group through loadAll.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, LedgerAcctsPerTurnovergroup po) throws Exception {
		throw new UnsupportedOperationException("ledger accounts are loaded per turnover group");
	}

	@Override
	public long create(PreparedStatement stmt, LedgerAcctsPerTurnovergroup po, long sysUserID) throws Exception {
		throw new UnsupportedOperationException("ledger accounts are stored per turnover group");
	}

	@Override
	public void store(PreparedStatement stmt, LedgerAcctsPerTurnovergroup po, long sysUserID) throws Exception {
		throw new UnsupportedOperationException("ledger accounts are stored per turnover group");
	}
}
