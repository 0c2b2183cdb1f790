/*
 * Persists one row per pair of contract product and deliveries per week, holding an inventory
 * multiplier and a load percentage that may each be NULL. The constructor fills the inherited SQL
 * strings. The overridden loadInfo, create and store bind those statements through the shared read
 * and bindValues helpers, so the column order in TABLE_FIELDS, the SQL and the helpers must stay
 * aligned. The first key part comes from parentID, which prefers the attached contract product
 * over the object's own ID. The public methods list, delete or upsert the rows of one contract
 * product through BillingSql.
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

import obvatia.bl.billing.bm6.ContractProductBM6DelDays;
import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

/**
 * Billing method 6 values per number of deliveries a week of a contract product (CONTRACTPRODUCTBM6DELDAYS); a row is keyed by the contract product and the
 * deliveries per week.
 */
@Repository
public class PDContractProductBM6DelDays extends PersistenceDelegate<ContractProductBM6DelDays> {

	public PDContractProductBM6DelDays() {
		TABLE_FIELDS = "CONTRACTPRODUCT_ID, DELIVERIESPERWEEK, CIRCINVENTORYMULTIPLIER, LOADPERCENTPERDAY, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "CONTRACTPRODUCTBM6DELDAYS";
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
		// LOAD and STORE need both key parts, while REMOVE matches on the contract product alone
		// and so deletes every deliveries-per-week row of it.
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPRODUCTBM6DELDAYS where CONTRACTPRODUCT_ID = ? and DELIVERIESPERWEEK = ?";
		CREATE = "insert into CONTRACTPRODUCTBM6DELDAYS (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CONTRACTPRODUCTBM6DELDAYS set CIRCINVENTORYMULTIPLIER = ?, LOADPERCENTPERDAY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CONTRACTPRODUCT_ID = ? and DELIVERIESPERWEEK = ?";
		REMOVE = "delete from CONTRACTPRODUCTBM6DELDAYS where CONTRACTPRODUCT_ID = ?";
	}

	/**
	 * Chooses the first key part: with a contract product of ID 42 attached it returns 42, and
	 * with none attached and an own ID of 7 it returns 7. Objects built by loadAll carry the
	 * parent ID as their own ID, so both paths agree for them.
	 */
	private static long parentID(ContractProductBM6DelDays po) {
		return po.getContractProduct() != null ? po.getContractProduct().getID() : po.getID();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductBM6DelDays po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, parentID(po));
			stmt.setInt(2, po.getDeliveriesPerWeek());
			rs = stmt.executeQuery();
			// A missing row becomes an SQLException rather than leaving the object unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static ContractProductBM6DelDays read(ResultSet rs, ContractProductBM6DelDays po) throws SQLException {
		po.setContractProduct(new ContractProduct(rs.getLong(1)));
		po.setDeliveriesPerWeek(rs.getInt(2));
		// wasNull must be asked right after each getDouble, because getDouble gives 0 for NULL;
		// this keeps a NULL column distinct from a stored 0.
		double multiplier = rs.getDouble(3);
		po.setCircInventoryMultiplier(rs.wasNull() ? null : multiplier);
		double loadPercent = rs.getDouble(4);
		po.setLoadPercentPerDay(rs.wasNull() ? null : loadPercent);
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	/**
	 * Binds the two nullable values into adjacent parameters idx and idx + 1. CREATE passes 3,
	 * which are columns 3 and 4 of TABLE_FIELDS, and STORE passes 1, its first two SET columns.
	 */
	private static void bindValues(PreparedStatement stmt, int idx, ContractProductBM6DelDays po) throws SQLException {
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
	public long create(PreparedStatement stmt, ContractProductBM6DelDays po, long sysUserID) throws Exception {
		stmt.setLong(1, parentID(po));
		stmt.setInt(2, po.getDeliveriesPerWeek());
		bindValues(stmt, 3, po);
		// The user comes from the argument, not from the object, and the timestamp is the current
		// time on every write.
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// No ID is generated; the returned value is the parent ID, since a row is identified by it
		// together with the deliveries per week.
		return parentID(po);
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductBM6DelDays po, long sysUserID) throws Exception {
		bindValues(stmt, 1, po);
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(5, parentID(po));
		stmt.setInt(6, po.getDeliveriesPerWeek());
		// An update that matches no row raises an SQLException, so storing a row that was never
		// created fails instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** @return the rows of the contract product, by deliveries per week */
	public List<ContractProductBM6DelDays> loadAll(long contractProductID) throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from CONTRACTPRODUCTBM6DELDAYS where CONTRACTPRODUCT_ID = ? order by DELIVERIESPERWEEK",
				rs -> read(rs, new ContractProductBM6DelDays(rs.getLong(1))), contractProductID);
	}

	/** Removes the rows of the contract product. */
	public void deleteDeliveryDays(long contractProductID) throws ServerArchipelException {
		BillingSql.update(REMOVE, contractProductID);
	}

	/** Stores the row, inserting it when the contract product has none for its deliveries per week. */
	public void createOrStoreContractProductBM6DelDays(ContractProductBM6DelDays delDays) throws ServerArchipelException {
		// Checks existence on the same two key parts that STORE uses, then delegates to the
		// inherited store or create.
		if (BillingSql.exists("select 1 from CONTRACTPRODUCTBM6DELDAYS where CONTRACTPRODUCT_ID = ? and DELIVERIESPERWEEK = ?", parentID(delDays),
				delDays.getDeliveriesPerWeek())) {
			store(delDays);
		} else {
			create(delDays);
		}
	}
}
