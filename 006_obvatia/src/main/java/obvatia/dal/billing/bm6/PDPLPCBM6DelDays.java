/*
 * Persists one row per pair of product list line and deliveries per week, with a nullable
 * inventory multiplier and a nullable load percentage. The constructor sets the inherited SQL.
 * loadInfo, create and store bind it through read and bindValues, which must follow the column
 * order of TABLE_FIELDS. parentID supplies the first key part from the attached product list line,
 * or from the object's own ID when none is attached. Callers list, delete or test for rows of one
 * line through BillingSql, and existsPLPCBM6DelDaysRecord lets them choose between create and
 * store.
 */
package obvatia.dal.billing.bm6;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.PLPCBM6DelDays;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

/**
 * Billing method 6 values per number of deliveries a week of a product list line (PLPCBM6DELDAYS); a row is keyed by the product list line and the
 * deliveries per week.
 */
@Repository
public class PDPLPCBM6DelDays extends PersistenceDelegate<PLPCBM6DelDays> {

	public PDPLPCBM6DelDays() {
		TABLE_FIELDS = "PRODUCTLISTPERCUSTOMER_ID, DELIVERIESPERWEEK, CIRCINVENTORYMULTIPLIER, LOADPERCENTPERDAY, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "PLPCBM6DELDAYS";
		TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
		LOAD = "select " + TABLE_FIELDS + " from PLPCBM6DELDAYS where PRODUCTLISTPERCUSTOMER_ID = ? and DELIVERIESPERWEEK = ?";
		CREATE = "insert into PLPCBM6DELDAYS (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update PLPCBM6DELDAYS set CIRCINVENTORYMULTIPLIER = ?, LOADPERCENTPERDAY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PRODUCTLISTPERCUSTOMER_ID = ? and DELIVERIESPERWEEK = ?";
		// Deletion is by product list line only, so every deliveries-per-week row of the line goes
		// at once.
		REMOVE = "delete from PLPCBM6DELDAYS where PRODUCTLISTPERCUSTOMER_ID = ?";
	}

	/**
	 * With a product list line of ID 15 attached the key is 15; without one, the object's own ID
	 * is used. loadAll builds objects whose own ID is the line ID, so either path gives the same
	 * key.
	 */
	private static long parentID(PLPCBM6DelDays po) {
		return po.getProductListPerCustomer() != null ? po.getProductListPerCustomer().getID() : po.getID();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCBM6DelDays po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, parentID(po));
			stmt.setInt(2, po.getDeliveriesPerWeek());
			rs = stmt.executeQuery();
			// No matching row is reported as an SQLException, so the caller never receives a
			// half-filled object.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static PLPCBM6DelDays read(ResultSet rs, PLPCBM6DelDays po) throws SQLException {
		po.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(1)));
		po.setDeliveriesPerWeek(rs.getInt(2));
		// getDouble returns 0 for NULL, so wasNull has to be checked immediately to keep the two
		// apart.
		double multiplier = rs.getDouble(3);
		po.setCircInventoryMultiplier(rs.wasNull() ? null : multiplier);
		double loadPercent = rs.getDouble(4);
		po.setLoadPercentPerDay(rs.wasNull() ? null : loadPercent);
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	/**
	 * Fills parameters idx and idx + 1, writing a null value as a NULL NUMERIC. create passes 3,
	 * for INSERT columns 3 and 4, and store passes 1, for the first two SET columns.
	 */
	private static void bindValues(PreparedStatement stmt, int idx, PLPCBM6DelDays po) throws SQLException {
		if (po.getCircInventoryMultiplier() == null) {
			stmt.setNull(idx, Types.NUMERIC);
		} else {
			stmt.setDouble(idx, po.getCircInventoryMultiplier());
		}
		if (po.getLoadPercentPerDay() == null) {
			stmt.setNull(idx + 1, Types.NUMERIC);
		} else {
			stmt.setDouble(idx + 1, po.getLoadPercentPerDay());
		}
	}

	@Override
	public long create(PreparedStatement stmt, PLPCBM6DelDays po, long sysUserID) throws Exception {
		stmt.setLong(1, parentID(po));
		stmt.setInt(2, po.getDeliveriesPerWeek());
		bindValues(stmt, 3, po);
		// SYSTEMUSER_ID is taken from the argument, and TIMESTAMP is the moment of the write.
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// The return is the line ID, since the table has no ID of its own and the key also needs
		// the deliveries per week.
		return parentID(po);
	}

	@Override
	public void store(PreparedStatement stmt, PLPCBM6DelDays po, long sysUserID) throws Exception {
		bindValues(stmt, 1, po);
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(5, parentID(po));
		stmt.setInt(6, po.getDeliveriesPerWeek());
		// Zero updated rows means the pair has no row yet, and this is raised as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** @return the rows of the product list line, by deliveries per week */
	public List<PLPCBM6DelDays> loadAll(long productListPerCustomerID) throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from PLPCBM6DELDAYS where PRODUCTLISTPERCUSTOMER_ID = ? order by DELIVERIESPERWEEK",
				rs -> read(rs, new PLPCBM6DelDays(rs.getLong(1))), productListPerCustomerID);
	}

	/** Removes the rows of the product list line. */
	public void deleteDeliveryDays(long productListPerCustomerID) throws ServerArchipelException {
		BillingSql.update(REMOVE, productListPerCustomerID);
	}

	/** @return whether the product list line has a row for that number of deliveries per week */
	public boolean existsPLPCBM6DelDaysRecord(long productListPerCustomerID, int deliveriesPerWeek) throws ServerArchipelException {
		// Uses the same two key columns as LOAD and STORE.
		return BillingSql.exists("select 1 from PLPCBM6DELDAYS where PRODUCTLISTPERCUSTOMER_ID = ? and DELIVERIESPERWEEK = ?", productListPerCustomerID,
				deliveriesPerWeek);
	}
}
