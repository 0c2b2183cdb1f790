/*
 * Maps ContractPrice objects to CONTRACTPRICE rows and finds which price applies to a contract on
 * a given day. The constructor fills the inherited SQL strings. create, store and loadInfo then
 * bind or read those strings through bind and readDataIntoObject, which walk the same seven
 * non-key columns in the same order. create draws a fresh key for the table. The lookup and the
 * start date update open their own statements on the current transaction's connection and close
 * them in finally blocks. updateStartDate works on any price table whose key column is the table
 * name plus _ID.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractPrice extends PersistenceDelegate<ContractPrice> {

	public PDContractPrice() {
		// The column order here fixes the parameter order in create and the read order in
		// readDataIntoObject. getParams(8) must yield one placeholder per listed column.
		TABLE_FIELDS = "CONTRACTPRICE_ID, CONTRACT_ID, LABELLAYOUTTYPE, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPRICE where CONTRACTPRICE_ID = ?";
		CREATE = "insert into CONTRACTPRICE (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update CONTRACTPRICE set CONTRACT_ID = ?, LABELLAYOUTTYPE = ?, PRICETYPE = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRICE_ID = ?";
		REMOVE = "delete from CONTRACTPRICE where CONTRACTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICE where CONTRACTPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractPrice obj, long sysUserID) throws Exception {
		// The new key comes from getTableNextID for CONTRACTPRICE and is written into obj before
		// binding, so the caller's object carries the id of the inserted row.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// The key sits at parameter 1, so bind fills parameters 2 to 8 in TABLE_FIELDS order.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractPrice obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 7 and returns 8, the slot of CONTRACTPRICE_ID in STORE's
		// where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the id is absent. This is raised as an SQLException with error code
		// 1403, the same code loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the seven non-key columns from idx onward and returns the next free index.
	 * SYSTEMUSER_ID is the caller's user and TIMESTAMP the current time, not the values held in
	 * obj.
	 */
	private int bind(PreparedStatement stmt, ContractPrice obj, long sysUserID, int idx) throws SQLException {
		if (obj.getContract() == null) {
			// A missing contract is stored as SQL NULL in CONTRACT_ID, and readDataIntoObject
			// turns it back into a null contract.
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContract().getID());
		}
		stmt.setInt(idx++, obj.getLabelLayoutType());
		stmt.setInt(idx++, obj.getPriceType());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key obj already holds, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractPrice obj, int idx) throws SQLException {
		// getLong yields 0 for a NULL column, so wasNull, not the value, decides whether the
		// contract is absent.
		long contractID = rs.getLong(idx++);
		obj.setContract(rs.wasNull() ? null : new Contract(contractID));
		obj.setLabelLayoutType(rs.getInt(idx++));
		obj.setPriceType(rs.getInt(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACTPRICE_ID.
	 */
	private ContractPrice readRow(ResultSet rs) throws SQLException {
		ContractPrice obj = new ContractPrice(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The contract price of the label layout type (0 none, 2 name labels ...) and price type in
	 * force on the date, or null.
	 */
	public ContractPrice getActualPrice(long contractID, Date date, int labelLayoutType, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Among rows starting no later than date, the newest start date comes first, so the
			// first row is the price in force. For example, start dates on day 1 and day 60
			// queried for day 45 return the day 1 row.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTRACTPRICE where CONTRACT_ID = ? and LABELLAYOUTTYPE = ? and PRICETYPE = ? "
					+ " and STARTDATE <= ? order by STARTDATE desc");
			stmt.setLong(1, contractID);
			stmt.setInt(2, labelLayoutType);
			stmt.setInt(3, priceType);
			stmt.setDate(4, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRow(rs);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the method falls through to null, as when no
			// row matches.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Sets the start date of a price row of the named price table (TABLE_ID key); used when a price
	 * is approved. A start date already taken for the same price raises
	 * UniqueConstrainedException. Returns the number of rows changed.
	 */
	public int updateStartDate(String tableName, long recordID, Date startDate) throws ServerArchipelException {
		// The name is concatenated into the SQL text, so only a letter followed by letters, digits
		// or underscores is accepted. A null or any other name raises IllegalArgumentException
		// before any database work.
		if (tableName == null || !tableName.matches("[A-Za-z][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException(String.valueOf(tableName));
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The key column is derived from the table name, so CONTRACTPRICE gives
			// CONTRACTPRICE_ID.
			stmt = con.prepareStatement("update " + tableName + " set STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + tableName + "_ID = ?");
			stmt.setDate(1, startDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, recordID);
			// Returns 0 when no row has recordID; that case raises no exception.
			return stmt.executeUpdate();
		} catch (SQLException e) {
			// Only exceptions accepted by isNotLoggableException become
			// UniqueConstrainedException, carrying the SQL error code as text. Others go to the
			// handler, and 0 is returned if it does not throw.
			if (isNotLoggableException(e)) {
				throw new UniqueConstrainedException(e.getErrorCode() + "", e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}
}
