/*
 * Maps CostCenter objects to the COSTCENTER table and offers lookups by customer and by
 * distribution point, plus a bulk handover from one contact person to another. bind writes the 16
 * non-ID columns in STORE order and readDataIntoObject reads them back in TABLE_FIELDS order, so
 * both must change together with the SQL strings. References to customer, address, contact person,
 * benchmark category and cost center group are stored as IDs and read back as objects holding only
 * that ID, or as null.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.BenchmarkCategory;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCostCenter extends PersistenceDelegate<CostCenter> {

	public PDCostCenter() {
		TABLE_FIELDS = "COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID, INVOICEADDRESS_ID, CONTACTPERSON_ID, BENCHMARKCATEGORY_ID, BUDGETRELEVANT, EXPORTEDI, REQUISITIONNUMBER, ACCOUNTINGSTRING, EANNUMBER, COSTCENTERGROUP_ID, PONUMBER, SPECIFICSPECIALCHARGE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from COSTCENTER where COSTCENTER_ID = ?";
		// 17 placeholders: the ID plus the 16 columns bind fills.
		CREATE = "insert into COSTCENTER (" + TABLE_FIELDS + ") values (" + getParams(17) + ")";
		STORE = "update COSTCENTER set CODE = ?, DESCRIPTION = ?, CUSTOMER_ID = ?, INVOICEADDRESS_ID = ?, CONTACTPERSON_ID = ?, BENCHMARKCATEGORY_ID = ?, BUDGETRELEVANT = ?, EXPORTEDI = ?, REQUISITIONNUMBER = ?, ACCOUNTINGSTRING = ?, EANNUMBER = ?, COSTCENTERGROUP_ID = ?, PONUMBER = ?, SPECIFICSPECIALCHARGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTER_ID = ?";
		REMOVE = "delete from COSTCENTER where COSTCENTER_ID = ?";
		// Selects the last user and time of the row and locks it with for update.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COSTCENTER where COSTCENTER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CostCenter obj, long sysUserID) throws Exception {
		// The next ID is set on the object first, and bind then starts at parameter 2.
		long id = getTableNextID(Transaction.getConnection(), "COSTCENTER");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CostCenter obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No row updated raises an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CostCenter obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		// Each optional reference becomes SQL NULL when absent, so the parameter count stays
		// fixed.
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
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
		if (obj.getBenchmarkCategory() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getBenchmarkCategory().getID());
		}
		// Flags are stored as the strings 'Y' or 'N'.
		stmt.setString(idx++, obj.isBudgetRelevant() ? "Y" : "N");
		stmt.setInt(idx++, obj.getExportEdi());
		stmt.setString(idx++, obj.getRequisitionNumber());
		stmt.setString(idx++, obj.getAccountingString());
		stmt.setString(idx++, obj.getEanNumber());
		if (obj.getCostCenterGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCostCenterGroup().getID());
		}
		stmt.setString(idx++, obj.getPONumber());
		stmt.setString(idx++, obj.isSpecificSpecialCharge() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// Returns 18 when started at 2, or 17 when started at 1, the index store uses for the ID.
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CostCenter obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, CostCenter obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		long customerID = rs.getLong(idx++);
		// wasNull follows each getLong so a NULL key gives a null reference rather than an object
		// with ID 0.
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long invoiceAddressID = rs.getLong(idx++);
		obj.setInvoiceAddress(rs.wasNull() ? null : new Address(invoiceAddressID));
		long contactPersonID = rs.getLong(idx++);
		obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
		long benchmarkCategoryID = rs.getLong(idx++);
		obj.setBenchmarkCategory(rs.wasNull() ? null : new BenchmarkCategory(benchmarkCategoryID));
		// Anything but 'Y', including NULL, reads as false.
		obj.setBudgetRelevant("Y".equals(rs.getString(idx++)));
		obj.setExportEdi(rs.getInt(idx++));
		obj.setRequisitionNumber(rs.getString(idx++));
		obj.setAccountingString(rs.getString(idx++));
		obj.setEanNumber(rs.getString(idx++));
		long costCenterGroupID = rs.getLong(idx++);
		obj.setCostCenterGroup(rs.wasNull() ? null : new CostCenterGroup(costCenterGroupID));
		obj.setPONumber(rs.getString(idx++));
		obj.setSpecificSpecialCharge("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Code and description of the cost center of the distribution point's department at the customer; empty when there is none.
	 */
	public ArrayList<String> getHistoryCostCenter(long distributionPointLinkID, long customerLinkID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only the first matching row is used; the list then holds the code at index 0 and the
			// description at index 1.
			stmt = con.prepareStatement("select CC.CODE, CC.DESCRIPTION from COSTCENTER CC join DEPARTMENT D on D.COSTCENTER_ID = CC.COSTCENTER_ID "
					+ " join DISTRIBUTIONPOINT DP on DP.DEPARTMENT_ID = D.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ? and D.CUSTOMER_ID = ?");
			stmt.setLong(1, distributionPointLinkID);
			stmt.setLong(2, customerLinkID);
			rs = stmt.executeQuery();
			ArrayList<String> result = new ArrayList<>(2);
			if (rs.next()) {
				result.add(rs.getString(1));
				result.add(rs.getString(2));
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only if the query failed and the handler returned instead of throwing.
		return new ArrayList<>();
	}

	/** The cost centers of the customer, by code. */
	public ArrayList<CostCenter> getInfoCollection(long customerID) throws ServerArchipelException {
		// Column 1 is the ID used to build each object; the rest is read from column 2 by
		// readDataIntoObject, and customerID fills the one placeholder.
		return BillingSql.list("select " + TABLE_FIELDS + " from COSTCENTER where CUSTOMER_ID = ? order by CODE", rs -> {
			CostCenter costCenter = new CostCenter(rs.getLong(1));
			readDataIntoObject(rs, costCenter, 2);
			return costCenter;
		}, customerID);
	}

	/** Hands the cost centers of a contact person who was replaced to the new contact person. */
	public void updateCostCenterForReplacedPerson(long replacedContactPersonID, long newContactPersonID) throws ServerArchipelException {
		// The new ID is the first parameter, the set value, and the replaced ID the second, the
		// where value; swapping them would move the cost centers the other way.
		BillingSql.update("update COSTCENTER set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?", newContactPersonID, replacedContactPersonID);
	}
}
