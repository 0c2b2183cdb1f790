/*
 * Maps cost center groups to COSTCENTERGROUP rows. The constructor fixes the SQL texts, and
 * create, store and loadInfo fill the statements they are handed. create and store share bind for
 * the six data columns, and loadInfo and getInfoCollection share readDataIntoObject to read them
 * back. Invoice address and contact person are stored as IDs, with NULL for a missing reference,
 * and come back as objects holding only that ID. Every write stamps the given system user and the
 * current time.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.dal.DbUtils;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDCostCenterGroup extends PersistenceDelegate<CostCenterGroup> {

	public PDCostCenterGroup() {
		// The column order here is the contract for CREATE, bind and readDataIntoObject: the ID
		// first, then the six fields in the order bind writes them.
		TABLE_FIELDS = "COSTCENTERGROUP_ID, CODE, DESCRIPTION, INVOICEADDRESS_ID, CONTACTPERSON_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from COSTCENTERGROUP where COSTCENTERGROUP_ID = ?";
		// Seven placeholders, one per TABLE_FIELDS column; the ID bound by create takes the first.
		CREATE = "insert into COSTCENTERGROUP (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		// The ID is the last placeholder, so store binds it at the index bind returns.
		STORE = "update COSTCENTERGROUP set CODE = ?, DESCRIPTION = ?, INVOICEADDRESS_ID = ?, CONTACTPERSON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTERGROUP_ID = ?";
		REMOVE = "delete from COSTCENTERGROUP where COSTCENTERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COSTCENTERGROUP where COSTCENTERGROUP_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CostCenterGroup obj, long sysUserID) throws Exception {
		// The object gets its new ID before the insert runs, and binding continues at 2 after the
		// ID.
		long id = getTableNextID(Transaction.getConnection(), "COSTCENTERGROUP");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CostCenterGroup obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update count of 0 means no row has this ID. That case is raised as an SQLException
		// with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes code, description, the two reference IDs (NUMERIC NULL when a reference is absent),
	 * the user and the current time from idx on, and returns the next free index. Started at 2 by
	 * create it returns 8; started at 1 by store it returns 7, the position of the WHERE ID in
	 * STORE.
	 */
	private int bind(PreparedStatement stmt, CostCenterGroup obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		if (obj.getInvoiceAddress() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceAddress().getID());
		}
		if (obj.getContactPerson() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContactPerson().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CostCenterGroup obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading starts at column 2 because column 1 is the ID the object already holds.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CostCenterGroup obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		long invoiceAddressID = rs.getLong(idx++);
		// getLong gives 0 for a NULL column, so wasNull is what tells a missing address apart from
		// ID 0.
		obj.setInvoiceAddress(rs.wasNull() ? null : new Address(invoiceAddressID));
		long contactPersonID = rs.getLong(idx++);
		obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The groups of the customer's cost centers, by code. */
	public ArrayList<CostCenterGroup> getInfoCollection(long customerID) throws ServerArchipelException {
		// The IN subquery yields each group once, even when several of the customer's cost centers
		// share it. Each row is mapped by taking the ID from column 1 and the remaining fields
		// from column 2 on.
		return BillingSql.list("select " + TABLE_FIELDS + " from COSTCENTERGROUP where COSTCENTERGROUP_ID in "
				+ "(select CC.COSTCENTERGROUP_ID from COSTCENTER CC where CC.CUSTOMER_ID = ?) order by CODE", rs -> {
			CostCenterGroup group = new CostCenterGroup(rs.getLong(1));
			readDataIntoObject(rs, group, 2);
			return group;
		}, customerID);
	}
}
