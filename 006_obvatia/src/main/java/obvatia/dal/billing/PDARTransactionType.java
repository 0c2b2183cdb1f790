/*
 * Maps AR transaction types to the ARTRANSACTIONTYPE table for the generic persistence delegate.
 * The constructor fills the SQL strings the base class runs, and loadInfo, create and store bind
 * or read them. readDataIntoObject fills an object from the column after the ID. Column order in
 * TABLE_FIELDS is the contract every reader and binder here follows, so a new column means
 * changing the field list, the placeholder count in CREATE, STORE, the reader and createOrStore
 * together. The extra finders look a type up by sign and type number, or by usage, through
 * BillingSql.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDARTransactionType extends PersistenceDelegate<ARTransactionType> {

	public PDARTransactionType() {
		// The ID comes first, which is why every reader takes it from column 1 and starts filling
		// at column 2; the nine names match the getParams(9) count in CREATE.
		TABLE_FIELDS = "ARTRANSACTIONTYPE_ID, CODE, DESCRIPTION, FACTORYDESCRIPTION, PREDEFINED, TYPENUMBER, DEBITCREDIT, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "ARTRANSACTIONTYPE";
		TABLENAME_ID = "ARTRANSACTIONTYPE_ID";
		LOAD = "select " + TABLE_FIELDS + " from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ?";
		CREATE = "insert into ARTRANSACTIONTYPE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		// The ID is left out of the SET list and kept for the WHERE, so its placeholder is the
		// ninth, after the eight data and audit values.
		STORE = "update ARTRANSACTIONTYPE set CODE = ?, DESCRIPTION = ?, FACTORYDESCRIPTION = ?, PREDEFINED = ?, TYPENUMBER = ?, DEBITCREDIT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTIONTYPE_ID = ?";
		REMOVE = "delete from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ?";
		// The for update clause locks the row while its audit columns are read, so it stays locked
		// for the rest of the caller's database transaction.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransactionType po) throws Exception {
		ResultSet rs = null;
		try {
			// Binds LOAD's single placeholder, so po must already carry the ID of the row to read.
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// When no row has that ID, an SQLException with vendor code 1403 and empty message and
			// state is thrown, and po is left unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID, which po already has, so reading starts at 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionType po, int idx, boolean loadAll) throws SQLException {
		// The loadAll flag is ignored; both overloads read the same eight columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionType po, int idx) throws SQLException {
		po.setCode(rs.getString(idx++));
		po.setDescription(rs.getString(idx++));
		po.setFactoryDescription(rs.getString(idx++));
		// PREDEFINED is a Y/N string, and anything but exactly "Y", NULL included, reads as false.
		po.setPredefined("Y".equals(rs.getString(idx++)));
		po.setTypeNumber(rs.getInt(idx++));
		po.setDebitCredit(rs.getString(idx++));
		// getLong gives 0 for a NULL user ID, since no wasNull check follows.
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after TIMESTAMP, so a caller reading a wider row can continue from
		// there; starting at 2 it returns 10.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, ARTransactionType po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The next ID is drawn and set on po before any value is bound, so create can return
			// it and the caller's object carries it.
			id = getTableNextID(Transaction.getConnection(), "ARTRANSACTIONTYPE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.getDescription());
		stmt.setString(idx++, po.getFactoryDescription());
		// Writes the reverse of the read: true becomes "Y", false becomes "N".
		stmt.setString(idx++, po.isPredefined() ? "Y" : "N");
		stmt.setInt(idx++, po.getTypeNumber());
		stmt.setString(idx++, po.getDebitCredit());
		// The audit columns get the sysUserID argument and the current local time, not the values
		// held on po.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// On update the ninth placeholder, the WHERE, takes the existing ID after the eight
			// SET values.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws with vendor code 1403; an insert skips this check.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Stays 0 on update, because id is only assigned when creating, and store ignores the
		// value.
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the six data properties map to columns; any other name, including the ID and the
		// audit fields, gives null.
		switch (property) {
		case "code":
			return "CODE";
		case "description":
			return "DESCRIPTION";
		case "factoryDescription":
			return "FACTORYDESCRIPTION";
		case "predefined":
			return "PREDEFINED";
		case "typeNumber":
			return "TYPENUMBER";
		case "debitCredit":
			return "DEBITCREDIT";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, ARTransactionType po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ARTransactionType po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the transaction type with that sign (D or C) and type number, or null */
	public ARTransactionType getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException {
		// The mapper builds the type from the ID in column 1 and fills the rest from column 2, the
		// same layout loadInfo uses.
		return BillingSql.first("select " + TABLE_FIELDS + " from ARTRANSACTIONTYPE where DEBITCREDIT = ? and TYPENUMBER = ?", rs -> {
			ARTransactionType type = new ARTransactionType(rs.getLong(1));
			readDataIntoObject(rs, type, 2);
			return type;
		}, debitCredit, typeNumber);
	}

	/** @return the ID of the transaction type with that sign and type number, -1 when there is none */
	public long getARTransactionTypeID(String debitCredit, int typeNumber) throws ServerArchipelException {
		Long id = BillingSql.first("select ARTRANSACTIONTYPE_ID from ARTRANSACTIONTYPE where DEBITCREDIT = ? and TYPENUMBER = ?",
				rs -> rs.getLong(1), debitCredit, typeNumber);
		// A null from BillingSql.first means no row matched and becomes -1; otherwise the Long is
		// unboxed.
		return id == null ? -1 : id;
	}

	/**
	 * @return the first transaction type (lowest ID) of that usage; a sign narrows it when given and
	 *         a positive ID is left out of the choice
	 */
	public ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludedTypeID) throws ServerArchipelException {
		// The sign is bound twice: with a null debitCredit, the test ? is null holds and the sign
		// filter drops out, and with "D" only debit types match. Ascending ID order makes the
		// first row the lowest ID.
		return BillingSql.first("select " + TABLE_FIELDS + " from ARTRANSACTIONTYPE where USAGE = ? and (? is null or DEBITCREDIT = ?) "
				+ "and ARTRANSACTIONTYPE_ID <> ? order by ARTRANSACTIONTYPE_ID", rs -> {
					ARTransactionType type = new ARTransactionType(rs.getLong(1));
					readDataIntoObject(rs, type, 2);
					return type;
				}, usage, debitCredit, debitCredit, excludedTypeID);
	}
}
