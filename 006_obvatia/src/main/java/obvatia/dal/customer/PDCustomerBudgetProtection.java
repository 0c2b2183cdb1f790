/*
 * Stores the budget protection settings of a customer in CUSTOMERBUDGETPROTECTION. The row is
 * keyed by CUSTOMER_ID and holds percentages and yes/no garment options. Unlike the other
 * delegates in this package, no id is generated: create inserts under the id obj already carries,
 * so that id must be the customer id. bind and readDataIntoObject share the column order of
 * TABLE_FIELDS for writing and reading.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerBudgetProtection extends PersistenceDelegate<CustomerBudgetProtection> {

	public PDCustomerBudgetProtection() {
		// The key CUSTOMER_ID is column 1 and is not in the SET list of STORE, so store cannot
		// move a row to another customer.
		TABLE_FIELDS = "CUSTOMER_ID, MATERIALMAINTENANCEPERCENTAGE, MATERIALLOSSPERCENTAGE, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, GARMENTEMBLEM, MBYOPPERCENTAGE, GARMENTLOSSPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ?";
		CREATE = "insert into CUSTOMERBUDGETPROTECTION (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update CUSTOMERBUDGETPROTECTION set MATERIALMAINTENANCEPERCENTAGE = ?, MATERIALLOSSPERCENTAGE = ?, GARMENTSETUP = ?, GARMENTMAINTENANCE = ?, GARMENTLOSS = ?, GARMENTREPAIR = ?, GARMENTEMBLEM = ?, MBYOPPERCENTAGE = ?, GARMENTLOSSPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerBudgetProtection obj, long sysUserID) throws Exception {
		// obj.getID() is used as CUSTOMER_ID as it stands. It must be set before create is called,
		// and create returns it unchanged.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBudgetProtection obj, long sysUserID) throws Exception {
		// Parameters 1 to 11 fill the SET list, and bind returns 12 for the CUSTOMER_ID of the
		// where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eleven non-key columns starting at idx and returns the next free index. The five
	 * garment flags become "Y" or "N", and SYSTEMUSER_ID and TIMESTAMP come from sysUserID and the
	 * current time.
	 */
	private int bind(PreparedStatement stmt, CustomerBudgetProtection obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getMaterialMaintenancePercentage());
		stmt.setDouble(idx++, obj.getMaterialLossPercentage());
		stmt.setString(idx++, obj.isGarmentSetup() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentMaintenance() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentLoss() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentRepair() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentEmblem() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getMBYOPercentage());
		stmt.setDouble(idx++, obj.getGarmentLossPercentage());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBudgetProtection obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key already in obj, so reading starts at column 2. A missing row
			// raises an SQLException with code 1403.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerBudgetProtection obj, int idx) throws SQLException {
		obj.setMaterialMaintenancePercentage(rs.getDouble(idx++));
		obj.setMaterialLossPercentage(rs.getDouble(idx++));
		// Only an exact "Y" reads as true; NULL or any other value gives false.
		obj.setGarmentSetup("Y".equals(rs.getString(idx++)));
		obj.setGarmentMaintenance("Y".equals(rs.getString(idx++)));
		obj.setGarmentLoss("Y".equals(rs.getString(idx++)));
		obj.setGarmentRepair("Y".equals(rs.getString(idx++)));
		obj.setGarmentEmblem("Y".equals(rs.getString(idx++)));
		obj.setMBYOPercentage(rs.getDouble(idx++));
		obj.setGarmentLossPercentage(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
