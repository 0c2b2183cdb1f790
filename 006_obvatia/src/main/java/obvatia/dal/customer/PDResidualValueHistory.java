/*
 * Persists residual value calculation results in RESIDUALVALUEHISTORY; each row holds the unique
 * item link, scheme, replacement price, percentage, amount and week counts of one calculation
 * date. The generic persistence delegate runs the constructor's SQL texts and passes the prepared
 * statements to create, store and loadInfo. These share one bind method for the eighteen non-id
 * columns, and readDataIntoObject reads the columns back in the same TABLE_FIELDS order.
 * getCollection reads many rows at once from selection criteria, newest calculation first.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDResidualValueHistory extends PersistenceDelegate<ResidualValueHistory> {

	public PDResidualValueHistory() {
		// There are nineteen columns with the id first, and CREATE's getParams(19), bind and
		// readDataIntoObject all follow this list.
		TABLE_FIELDS = "RESIDUALVALUEHISTORY_ID, UNIQUEITEM_LINK_ID, CALCULATIONDATE, TRANSACTIONTYPE, RESIDUALVALUESCHEME_ID, REPLACEMENTPRICETYPE, REPLACEMENTPRICE, RESIDUALVALUEPERCENTAGE, RESIDUALVALUEAMOUNT, DEFINITIONTYPE, CALCULATIONWEEKS, WEEKSINCIRC, WEEKSONSTOCK, BASECALCULATIONWEEKS, YEAR, WEEK, WASHES, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from RESIDUALVALUEHISTORY where RESIDUALVALUEHISTORY_ID = ?";
		CREATE = "insert into RESIDUALVALUEHISTORY (" + TABLE_FIELDS + ") values (" + getParams(19) + ")";
		STORE = "update RESIDUALVALUEHISTORY set UNIQUEITEM_LINK_ID = ?, CALCULATIONDATE = ?, TRANSACTIONTYPE = ?, RESIDUALVALUESCHEME_ID = ?, REPLACEMENTPRICETYPE = ?, REPLACEMENTPRICE = ?, RESIDUALVALUEPERCENTAGE = ?, RESIDUALVALUEAMOUNT = ?, DEFINITIONTYPE = ?, CALCULATIONWEEKS = ?, WEEKSINCIRC = ?, WEEKSONSTOCK = ?, BASECALCULATIONWEEKS = ?, YEAR = ?, WEEK = ?, WASHES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDUALVALUEHISTORY_ID = ?";
		REMOVE = "delete from RESIDUALVALUEHISTORY where RESIDUALVALUEHISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUEHISTORY where RESIDUALVALUEHISTORY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ResidualValueHistory obj, long sysUserID) throws Exception {
		// The new id comes from the transaction's connection and is set on the object before the
		// insert.
		long id = getTableNextID(Transaction.getConnection(), "RESIDUALVALUEHISTORY");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// With the id at parameter 1, bind fills parameters 2 to 19.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidualValueHistory obj, long sysUserID) throws Exception {
		// bind binds eighteen values from 1 and returns 19, the position of the id in STORE's
		// where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has this id, and that is raised as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eighteen non-id columns from idx and returns the next free index. The two foreign
	 * keys become SQL NULL when their objects are missing, and the timestamp is always the current
	 * clock.
	 */
	private int bind(PreparedStatement stmt, ResidualValueHistory obj, long sysUserID, int idx) throws SQLException {
		if (obj.getUniqueItemLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getUniqueItemLink().getID());
		}
		stmt.setTimestamp(idx++, obj.getCalculationDate());
		stmt.setInt(idx++, obj.getTransactionType());
		if (obj.getResidualValueScheme() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getResidualValueScheme().getID());
		}
		// The replacement price type and definition type are bound and read as bytes, so their
		// values must fit in a Java byte.
		stmt.setByte(idx++, obj.getReplacementPriceType());
		stmt.setDouble(idx++, obj.getReplacementPrice());
		stmt.setDouble(idx++, obj.getResidualValuePercentage());
		stmt.setDouble(idx++, obj.getResidualValueAmount());
		stmt.setByte(idx++, obj.getDefinitionType());
		stmt.setInt(idx++, obj.getCalculationWeeks());
		stmt.setInt(idx++, obj.getWeeksInCirc());
		stmt.setInt(idx++, obj.getWeeksOnStock());
		stmt.setDouble(idx++, obj.getBaseCalculationWeeks());
		stmt.setInt(idx++, obj.getYear());
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getWashes());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidualValueHistory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already on the object, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ResidualValueHistory obj, int idx) throws SQLException {
		// getLong returns 0 for NULL, so wasNull decides between null and an object built from the
		// id alone. The same holds for the scheme column below.
		long uniqueItemLinkID = rs.getLong(idx++);
		obj.setUniqueItemLink(rs.wasNull() ? null : new UniqueItemLink(uniqueItemLinkID));
		obj.setCalculationDate(rs.getTimestamp(idx++));
		obj.setTransactionType(rs.getInt(idx++));
		long residualValueSchemeID = rs.getLong(idx++);
		obj.setResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(residualValueSchemeID));
		obj.setReplacementPriceType(rs.getByte(idx++));
		obj.setReplacementPrice(rs.getDouble(idx++));
		obj.setResidualValuePercentage(rs.getDouble(idx++));
		obj.setResidualValueAmount(rs.getDouble(idx++));
		obj.setDefinitionType(rs.getByte(idx++));
		obj.setCalculationWeeks(rs.getInt(idx++));
		obj.setWeeksInCirc(rs.getInt(idx++));
		obj.setWeeksOnStock(rs.getInt(idx++));
		obj.setBaseCalculationWeeks(rs.getDouble(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setWeek(rs.getInt(idx++));
		obj.setWashes(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is RESIDUALVALUEHISTORY_ID.
	 */
	private ResidualValueHistory readRow(ResultSet rs) throws SQLException {
		ResidualValueHistory obj = new ResidualValueHistory(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The residual value calculations the criteria select (column names), newest first.
	 */
	@Override
	public ArrayList<ResidualValueHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ResidualValueHistory> result = new ArrayList<>();
		try {
			String sqlWhere = getSQLWhere(sc);
			// Without criteria getSQLWhere gives null and every row is returned. The id as second
			// sort key keeps rows with the same calculation date in a fixed order, highest id
			// first.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from RESIDUALVALUEHISTORY" + (sqlWhere != null ? " where " + sqlWhere : "")
					+ " order by CALCULATIONDATE desc, RESIDUALVALUEHISTORY_ID desc");
			if (sqlWhere != null) {
				// Variables are bound only when a where clause was added, because without one the
				// statement has no placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
