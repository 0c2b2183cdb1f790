/*
 * Persists bank institutions in the BANKINSTITUTION table through the generic delegate. The
 * constructor builds the SQL strings, and loadInfo, create and store bind or read them, with
 * readDataIntoObject filling the object from the column after the ID. The object's internal ID
 * code and laundry bank account live in IDCODE and BANKACCOUNT. Lists come from getCollection,
 * which adds an optional WHERE built from selection criteria, and a debtor's bank is found through
 * CUSTOMERBILLINGINFO.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.BankInstitution;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDBankInstitution extends PersistenceDelegate<BankInstitution> {

	public PDBankInstitution() {
		// Five columns with the ID first, matching getParams(5) in CREATE and the reads that start
		// at column 2.
		TABLE_FIELDS = "BANKINSTITUTION_ID, IDCODE, BANKACCOUNT, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "BANKINSTITUTION";
		TABLENAME_ID = "BANKINSTITUTION_ID";
		LOAD = "select " + TABLE_FIELDS + " from BANKINSTITUTION where BANKINSTITUTION_ID = ?";
		CREATE = "insert into BANKINSTITUTION (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update BANKINSTITUTION set IDCODE = ?, BANKACCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BANKINSTITUTION_ID = ?";
		REMOVE = "delete from BANKINSTITUTION where BANKINSTITUTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from BANKINSTITUTION where BANKINSTITUTION_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BankInstitution po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row for the ID throws an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, BankInstitution po, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored; both overloads read the same four columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, BankInstitution po, int idx) throws SQLException {
		// The property names differ from the columns: IDCODE feeds internalIdCode and BANKACCOUNT
		// feeds laundryBankAccount, the same pairs getDBColumnByProperty maps.
		po.setInternalIdCode(rs.getString(idx++));
		po.setLaundryBankAccount(rs.getString(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next unread index, 6 when reading started at 2.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, BankInstitution po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is drawn and set on po before binding, so create returns it and the
			// caller's object carries it.
			id = getTableNextID(Transaction.getConnection(), "BANKINSTITUTION");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setString(idx++, po.getInternalIdCode());
		stmt.setString(idx++, po.getLaundryBankAccount());
		stmt.setLong(idx++, sysUserID);
		// SYSTEMUSER_ID takes the acting user passed in, and TIMESTAMP takes the current local
		// time.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// On update the ID fills STORE's fifth placeholder, the WHERE, after the four SET
			// values.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row throws vendor code 1403, while an insert returns the new
		// ID.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the two data properties map to columns; anything else, the ID included, gives null.
		switch (property) {
		case "internalIdCode":
			return "IDCODE";
		case "laundryBankAccount":
			return "BANKACCOUNT";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, BankInstitution po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, BankInstitution po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public ArrayList<BankInstitution> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Criteria lists run the same query as the combo list, so both come back sorted by IDCODE.
		return getCollectionForCombo(sc);
	}

	/** @return the bank institutions matching the criteria, ordered by their ID code */
	public ArrayList<BankInstitution> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<BankInstitution> result = new ArrayList<>();
		String sql = "select " + TABLE_FIELDS + " from BANKINSTITUTION";
		// A null criteria object skips getSQLWhere, and a null or empty where string leaves the
		// query unfiltered.
		String where = sc == null ? null : getSQLWhere(sc);
		if (where != null && !where.isEmpty()) {
			sql += " where " + where;
		}
		sql += " order by IDCODE";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Variables are bound only when a WHERE was added, since without one the query has no
			// placeholders.
			if (where != null && !where.isEmpty()) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BankInstitution bank = new BankInstitution(rs.getLong(1));
				readDataIntoObject(rs, bank, 2);
				result.add(bank);
			}
		} catch (Exception e) {
			// Any failure, SQL or other, goes to ExceptionHandlerServer.handle; if that returns
			// without throwing, whatever rows were read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and the statement on every path; the connection taken from
			// Transaction is not closed here.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** @return the laundry's bank institution set in the debtor's billing info, or null */
	public BankInstitution getLaundryBankInstitutionForDebtor(long debtorID) throws ServerArchipelException {
		// The join follows CUSTOMERBILLINGINFO.LAUNDRYBANKINSTITUTION_ID for the given customer.
		// The mapper reads the ID from column 1 and the rest from 2, so the column list for alias
		// B must keep TABLE_FIELDS order.
		return BillingSql.first("select " + getTableFields("B") + " from BANKINSTITUTION B, CUSTOMERBILLINGINFO CB "
				+ "where B.BANKINSTITUTION_ID = CB.LAUNDRYBANKINSTITUTION_ID and CB.CUSTOMER_ID = ?", rs -> {
					BankInstitution bank = new BankInstitution(rs.getLong(1));
					readDataIntoObject(rs, bank, 2);
					return bank;
				}, debtorID);
	}
}
