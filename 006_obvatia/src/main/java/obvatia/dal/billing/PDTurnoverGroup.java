/*
 * Persists turnover groups in TURNOVERGROUP, each with a code, an active flag, a legacy code and
 * an optional tax group. It also answers billing lookups that lead to a turnover group or a cost
 * center. The CRUD part follows the PersistenceDelegate pattern: the constructor sets the SQL, and
 * loadInfo and readDataIntoObject read columns in TABLE_FIELDS order. create and store share
 * createOrStore for binding. The lookups run single queries through BillingSql. Where they find a
 * turnover group ID, they build the object from it and load it before returning it.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDTurnoverGroup extends PersistenceDelegate<TurnoverGroup> {

	public PDTurnoverGroup() {
		TABLE_FIELDS = "TURNOVERGROUP_ID, CODE, ACTIVE, LEGACYCODE, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "TURNOVERGROUP";
		TABLENAME_ID = "TURNOVERGROUP_ID";
		LOAD = "select " + TABLE_FIELDS + " from TURNOVERGROUP where TURNOVERGROUP_ID = ?";
		// The 7 placeholders match the 7 columns of TABLE_FIELDS, ID included.
		CREATE = "insert into TURNOVERGROUP (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update TURNOVERGROUP set CODE = ?, ACTIVE = ?, LEGACYCODE = ?, TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TURNOVERGROUP_ID = ?";
		REMOVE = "delete from TURNOVERGROUP where TURNOVERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TURNOVERGROUP where TURNOVERGROUP_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TurnoverGroup po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// As in the other delegates, a missing row raises an SQLException with vendor code
				// 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, TurnoverGroup po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, TurnoverGroup po, int idx) throws SQLException {
		po.setCode(rs.getString(idx++));
		// ACTIVE holds 'Y' or 'N'; any other value, NULL included, reads as inactive.
		po.setActive("Y".equals(rs.getString(idx++)));
		po.setLegacyCode(rs.getString(idx++));
		long taxGroupID = rs.getLong(idx++);
		// wasNull separates a NULL tax group from ID 0, since getLong returns 0 for NULL. The tax
		// group carries only its ID.
		po.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// From idx 2 this returns 8, the index after the timestamp.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, TurnoverGroup po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "TURNOVERGROUP");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setString(idx++, po.getCode());
		// Written as the same 'Y'/'N' pair that readDataIntoObject tests for.
		stmt.setString(idx++, po.isActive() ? "Y" : "N");
		stmt.setString(idx++, po.getLegacyCode());
		if (po.getTaxGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getTaxGroup().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp is taken from the application server's clock at write time.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// For STORE the ID fills the WHERE clause as parameter 7.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update that finds no row fails, with code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// A null property throws NullPointerException from the switch; properties not listed map
		// to null.
		switch (property) {
		case "code":
			return "CODE";
		case "active":
			return "ACTIVE";
		case "legacyCode":
			return "LEGACYCODE";
		case "taxGroup":
			return "TAXGROUP_ID";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, TurnoverGroup po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, TurnoverGroup po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return whether any customer has turnover groups of its own */
	public boolean existsTurnoverGroupOnCustomerLevel() throws ServerArchipelException {
		// True once the table holds any row at all, for any customer.
		return BillingSql.exists("select 1 from CUSTOMERTURNOVERGROUP");
	}

	public boolean existsTurnoverGroupOnCustomerLevel(long customerID) throws ServerArchipelException {
		// Same test, limited to one customer.
		return BillingSql.exists("select 1 from CUSTOMERTURNOVERGROUP where CUSTOMER_ID = ?", customerID);
	}

	/** @return the turnover group of the line type's sub type, or null */
	public TurnoverGroup getTurnoverGroupForInvoiceLineSubType(int invoiceLineType, int invoiceLineSubType) throws ServerArchipelException {
		// The is-not-null filter makes a sub type without a group count as no match, so null means
		// no mapped group was found.
		Long id = BillingSql.first("select S.TURNOVERGROUP_ID from INVOICELINESUBTYPE S join INVOICELINETYPE T on T.INVOICELINETYPE_ID = S.INVOICELINETYPE_ID "
				+ "where T.TYPE = ? and S.SUBTYPE = ? and S.TURNOVERGROUP_ID is not null", rs -> rs.getLong(1), invoiceLineType, invoiceLineSubType);
		if (id == null) {
			return null;
		}
		TurnoverGroup turnoverGroup = new TurnoverGroup(id);
		// The object is built from the ID alone and then loaded, so the caller gets all columns.
		loadInfo(turnoverGroup);
		return turnoverGroup;
	}

	/** @return the plant's turnover group credit squeeze amounts are booked on, loaded, or null when none is set */
	public TurnoverGroup getCreditSqueezeTurnoverGroup(long plantID) throws ServerArchipelException {
		long id = BillingSql.longValue("select CREDITSQUEEZETURNOVERGROUP_ID from PLANT where PLANT_ID = ?", plantID);
		// A non-positive ID, 0 included, is taken to mean the plant has no such group.
		if (id <= 0) {
			return null;
		}
		TurnoverGroup turnoverGroup = new TurnoverGroup(id);
		load(turnoverGroup);
		return turnoverGroup;
	}

	/** @return the customer's default cost center: the first of its cost centers by code, or null */
	public CostCenter getDefaultCostCenterForCustomer(long customerID) throws ServerArchipelException {
		// Ordered by CODE, so the lowest code in the database's ordering wins. Only the ID and
		// code are filled.
		return BillingSql.first("select COSTCENTER_ID, CODE from COSTCENTER where CUSTOMER_ID = ? order by CODE", rs -> {
			CostCenter costCenter = new CostCenter(rs.getLong(1));
			costCenter.setCode(rs.getString(2));
			return costCenter;
		}, customerID);
	}

	/** @return the customer's own turnover group for the invoice line type (CUSTOMERTURNOVERGROUP), loaded, or null */
	public TurnoverGroup getTurnoverGroupForCustomer(long customerID, long invoiceLineTypeID) throws ServerArchipelException {
		long id = BillingSql.longValue("select TURNOVERGROUP_ID from CUSTOMERTURNOVERGROUP where CUSTOMER_ID = ? and INVOICELINETYPE_ID = ?",
				customerID, invoiceLineTypeID);
		// A non-positive ID, 0 included, counts as no customer-specific group.
		if (id <= 0) {
			return null;
		}
		TurnoverGroup turnoverGroup = new TurnoverGroup(id);
		loadInfo(turnoverGroup);
		return turnoverGroup;
	}
}
