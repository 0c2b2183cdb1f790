/*
 * Persists per-product billing factors: an inventory maintenance percentage, a one-off price
 * multiplier and a dummy billing multiplier, each of which may be NULL. The row is keyed by the
 * product ID the caller sets on the object, and no ID is generated. create and store share
 * createOrStore for binding, while loadInfo and readDataIntoObject read the row back.
 * createOrStoreProductBM6 picks insert or update after checking whether the product already has a
 * row.
 */
package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.ProductBM6;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductBM6 extends PersistenceDelegate<ProductBM6> {

	public PDProductBM6() {
		TABLE_FIELDS = "PRODUCT_ID, INVENTORYMAINTPERC, ONEOFFPRICEMULTIPLIER, DUMMYBILLINGMULTIPLIER, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "PRODUCTBM6";
		TABLENAME_ID = "PRODUCT_ID";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTBM6 where PRODUCT_ID = ?";
		CREATE = "insert into PRODUCTBM6 (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update PRODUCTBM6 set INVENTORYMAINTPERC = ?, ONEOFFPRICEMULTIPLIER = ?, DUMMYBILLINGMULTIPLIER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
		REMOVE = "delete from PRODUCTBM6 where PRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTBM6 where PRODUCT_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductBM6 po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Starts at column 2 because column 1 is the product ID the object already holds.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductBM6 po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, ProductBM6 po, int idx) throws SQLException {
		// Each wasNull follows its own getDouble, so a NULL factor becomes null instead of 0.
		double inventoryMaintPercValue = rs.getDouble(idx++);
		po.setInventoryMaintPerc(rs.wasNull() ? null : inventoryMaintPercValue);
		double oneOffPriceMultiplierValue = rs.getDouble(idx++);
		po.setOneOffPriceMultiplier(rs.wasNull() ? null : oneOffPriceMultiplierValue);
		double dummyBillingMultiplierValue = rs.getDouble(idx++);
		po.setDummyBillingMultiplier(rs.wasNull() ? null : dummyBillingMultiplierValue);
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, ProductBM6 po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The product ID must already be on the object, since the insert uses it as the key
			// exactly as given.
			id = po.getID();
			stmt.setLong(idx++, id);
		}
		// On create the three factors go to parameters 2 to 4, and on store to 1 to 3; a null
		// factor is written as a NULL NUMERIC.
		if (po.getInventoryMaintPerc() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, po.getInventoryMaintPerc());
		}
		if (po.getOneOffPriceMultiplier() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, po.getOneOffPriceMultiplier());
		}
		if (po.getDummyBillingMultiplier() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, po.getDummyBillingMultiplier());
		}
		// User and time follow the factors: create uses 5 and 6, store uses 4 and 5, and store
		// puts the ID last at 6 for its WHERE clause.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only a store that changed no row raises an error.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the three factor properties map to columns; the user, the timestamp and any other
		// name give null.
		switch (property) {
		case "inventoryMaintPerc":
			return "INVENTORYMAINTPERC";
		case "oneOffPriceMultiplier":
			return "ONEOFFPRICEMULTIPLIER";
		case "dummyBillingMultiplier":
			return "DUMMYBILLINGMULTIPLIER";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, ProductBM6 po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ProductBM6 po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** Stores the product's billing method 6 factors, creating the row the first time. */
	public void createOrStoreProductBM6(ProductBM6 productBM6) throws ServerArchipelException {
		// The existence check on PRODUCT_ID chooses between update and insert, so the caller need
		// not know whether the product's row exists yet.
		if (BillingSql.exists("select 1 from PRODUCTBM6 where PRODUCT_ID = ?", productBM6.getID())) {
			store(productBM6);
		} else {
			create(productBM6);
		}
	}
}
