/*
 * Persists free-of-charge adjustments, which are quantities attached to a
 * product-list-per-distribution-point line with an adjustment date and an optional expiration
 * date, and answers which of them are in force on a date. A row counts on date D when
 * ADJUSTMENTDATE <= D and EXPIRATIONDATE is null or >= D; getMostRecentFOCA and
 * getSumQuantityPerDip share that test, and actionsAfterCreateFromDialog closes earlier rows by
 * setting their expiration. create, store and loadInfo use the base class's SQL strings and share
 * bind and readDataIntoObject, whose column order must match TABLE_FIELDS.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDFreeOfChargeAdjustment extends PersistenceDelegate<FreeOfChargeAdjustment> {

	public PDFreeOfChargeAdjustment() {
		TABLE_FIELDS = "FREEOFCHARGEADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, EXPIRATIONDATE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ?";
		CREATE = "insert into FREEOFCHARGEADJUSTMENT (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update FREEOFCHARGEADJUSTMENT set PRODUCTLISTPERDISTRIBPOINT_ID = ?, ADJUSTMENTDATE = ?, EXPIRATIONDATE = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FREEOFCHARGEADJUSTMENT_ID = ?";
		REMOVE = "delete from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, FreeOfChargeAdjustment obj, long sysUserID) throws Exception {
		// The id is fetched and set on the object before binding; it fills parameter 1 and bind
		// fills 2 to 7.
		long id = getTableNextID(Transaction.getConnection(), "FREEOFCHARGEADJUSTMENT");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, FreeOfChargeAdjustment obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 6 and returns 7, the id's place in the where clause; when no
		// row is updated, an SQLException with vendor code 1403 is raised.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, FreeOfChargeAdjustment obj, long sysUserID, int idx) throws SQLException {
		// A missing line is written as a NUMERIC null, and readDataIntoObject turns that null back
		// into a null reference.
		if (obj.getProductListPerDistributionPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductListPerDistributionPoint().getID());
		}
		stmt.setDate(idx++, obj.getAdjustmentDate());
		stmt.setDate(idx++, obj.getExpirationDate());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FreeOfChargeAdjustment obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, FreeOfChargeAdjustment obj, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull, checked right after it, tells a null line
		// apart from id 0; the line object is built from its id only, with nothing else loaded.
		long productListPerDistributionPointID = rs.getLong(idx++);
		obj.setProductListPerDistributionPoint(rs.wasNull() ? null : new ProductListPerDistributionPoint(productListPerDistributionPointID));
		obj.setAdjustmentDate(rs.getDate(idx++));
		obj.setExpirationDate(rs.getDate(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is FREEOFCHARGEADJUSTMENT_ID.
	 */
	private FreeOfChargeAdjustment readRow(ResultSet rs) throws SQLException {
		FreeOfChargeAdjustment obj = new FreeOfChargeAdjustment(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The adjustment of the distribution point line made last on or before the date that has not
	 * expired by then, or null.
	 */
	public FreeOfChargeAdjustment getMostRecentFOCA(Date date, long plpdID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Descending ADJUSTMENTDATE puts the latest in-force adjustment first, and only that
			// row is read; when two rows share the same date, the database decides which comes
			// first.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE <= ? "
					+ " and (EXPIRATIONDATE is null or EXPIRATIONDATE >= ?) order by ADJUSTMENTDATE desc");
			stmt.setLong(1, plpdID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no adjustment of the line is in force on the date.
		return null;
	}

	/**
	 * The free-of-charge quantity of the distribution point line in force on the date: the sum of
	 * its adjustments made by then and not expired.
	 */
	public int getSumQuantityPerDip(long plpdID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// nvl turns a sum over no rows into 0. Example: on date D, an adjustment of 5 with no
			// expiration and one of 3 that expired the day before D give 5.
			stmt = con.prepareStatement("select nvl(sum(QUANTITY), 0) from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE <= ? "
					+ " and (EXPIRATIONDATE is null or EXPIRATIONDATE >= ?)");
			stmt.setLong(1, plpdID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * An adjustment entered in the dialog replaces the earlier ones of the distribution point
	 * line: those still running end the day before it starts.
	 */
	public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment adjustment) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Example: a new adjustment starting on day D closes every other adjustment of the
			// same line that started before D and still runs on D, setting its expiration to day
			// D-1 and stamping the session user and the current time. The new row is excluded by
			// its id, and rows starting on D or later are left alone.
			stmt = con.prepareStatement("update FREEOFCHARGEADJUSTMENT set EXPIRATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " where PRODUCTLISTPERDISTRIBPOINT_ID = ? and FREEOFCHARGEADJUSTMENT_ID <> ? and ADJUSTMENTDATE < ? "
					+ " and (EXPIRATIONDATE is null or EXPIRATIONDATE >= ?)");
			stmt.setDate(1, ABSDateUtils.getDatePlusDays(adjustment.getAdjustmentDate(), -1));
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, adjustment.getProductListPerDistributionPoint().getID());
			stmt.setLong(5, adjustment.getID());
			stmt.setDate(6, adjustment.getAdjustmentDate());
			stmt.setDate(7, adjustment.getAdjustmentDate());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The free-of-charge quantities per adjustment date of the distribution point line up to the
	 * end date, read with the caller's statement (parameters: the date, the line id; columns: the
	 * summed quantity, the adjustment date).
	 */
	public List<FreeOfChargeAdjustment> loadAllFreeOfChargeAdjustmentsPerWeeks(PreparedStatement stmt, long plpdID, Date startDate, Date endDate) throws SQLException {
		// The caller prepares and closes the statement, and only the result set is closed here.
		// Parameter 1 is the end date and parameter 2 the line id; the returned objects have no id
		// and hold only a quantity and a date.
		List<FreeOfChargeAdjustment> result = new ArrayList<>();
		stmt.setDate(1, endDate);
		stmt.setLong(2, plpdID);
		ResultSet rs = stmt.executeQuery();
		try {
			while (rs.next()) {
				FreeOfChargeAdjustment adjustment = new FreeOfChargeAdjustment();
				adjustment.setQuantity(rs.getInt(1));
				adjustment.setAdjustmentDate(rs.getDate(2));
				result.add(adjustment);
			}
		} finally {
			DbUtils.close(rs);
		}
		return result;
	}
}
