/*
 * Persists a row per product group holding only the writing user and a timestamp, keyed by the
 * group ID the caller sets; create and store share createOrStore. The getFactorsBM6Levels methods
 * read the inventory maintenance percentage and the one-off price multiplier from the product's
 * PRODUCTBM6 row. When the product has no row, and the caller has not asked for the product only,
 * they read them instead from the product group reached through the PRODUCT table. The helper
 * factors turns a result row into a two-element array that the caller copies into a new
 * FactorsBM6.
 */
package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductGroupBM6 extends PersistenceDelegate<ProductGroupBM6> {

	public PDProductGroupBM6() {
		TABLE_FIELDS = "PRODUCTGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "PRODUCTGROUPBM6";
		TABLENAME_ID = "PRODUCTGROUP_ID";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTGROUPBM6 where PRODUCTGROUP_ID = ?";
		CREATE = "insert into PRODUCTGROUPBM6 (" + TABLE_FIELDS + ") values (" + getParams(3) + ")";
		STORE = "update PRODUCTGROUPBM6 set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTGROUP_ID = ?";
		REMOVE = "delete from PRODUCTGROUPBM6 where PRODUCTGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTGROUPBM6 where PRODUCTGROUP_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductGroupBM6 po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductGroupBM6 po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, ProductGroupBM6 po, int idx) throws SQLException {
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, ProductGroupBM6 po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The group ID is taken from the object as given; no sequence is used.
			id = po.getID();
			stmt.setLong(idx++, id);
		}
		// Create binds 1 = ID, 2 = user and 3 = timestamp; store binds user and timestamp first
		// and puts the ID at 3 for the WHERE clause.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// No property maps to a column; every name gives null.
		switch (property) {
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, ProductGroupBM6 po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ProductGroupBM6 po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * @return the billing method 6 factors for the level: those of the product when it has its own,
	 *         else those of its product group
	 */
	public FactorsBM6 getFactorsBM6Levels(FactorsBM6.BM6Levels level, long plpcID, long productID, long plantID) throws ServerArchipelException {
		// Boxes the primitive IDs and calls the five-argument form with productOnly false, so the
		// product group's factors serve as the fallback.
		return getFactorsBM6Levels(level, Long.valueOf(plpcID), Long.valueOf(productID), Long.valueOf(plantID), false);
	}

	/** Same; with productOnly the product group's factors are not used when the product has none of its own. */
	public FactorsBM6 getFactorsBM6Levels(FactorsBM6.BM6Levels level, Long plpcID, Long productID, Long plantID, boolean productOnly) throws ServerArchipelException {
		FactorsBM6 factors = new FactorsBM6();
		// The product's own row is tried first. A row whose two columns are both NULL still counts
		// as found, so the group is then not consulted.
		Object[] row = BillingSql.first("select INVENTORYMAINTPERC, ONEOFFPRICEMULTIPLIER from PRODUCTBM6 where PRODUCT_ID = ?", PDProductGroupBM6::factors, productID);
		if (row == null && !productOnly) {
			// The group is found by joining PRODUCT on its PRODUCTGROUP_ID, so a product without a
			// group yields no row here either.
			row = BillingSql.first("select G.INVENTORYMAINTPERC, G.ONEOFFPRICEMULTIPLIER from PRODUCTGROUPBM6 G join PRODUCT P on P.PRODUCTGROUP_ID = G.PRODUCTGROUP_ID "
					+ "where P.PRODUCT_ID = ?", PDProductGroupBM6::factors, productID);
		}
		// When no row was found, the returned FactorsBM6 is new and its level values stay as its
		// constructor set them.
		if (row != null) {
			factors.getLevelBM6().setInventoryMaintPerc((Double) row[0]);
			factors.getLevelBM6().setOneOffPriceMultiplier((Double) row[1]);
		}
		return factors;
	}

	/**
	 * wasNull is checked right after each getDouble, so a NULL column gives null in the array
	 * rather than 0. Element 0 is the maintenance percentage and element 1 the one-off multiplier.
	 */
	private static Object[] factors(ResultSet rs) throws SQLException {
		double inventoryMaintPerc = rs.getDouble(1);
		Double maint = rs.wasNull() ? null : inventoryMaintPerc;
		double oneOff = rs.getDouble(2);
		return new Object[] { maint, rs.wasNull() ? null : oneOff };
	}
}
