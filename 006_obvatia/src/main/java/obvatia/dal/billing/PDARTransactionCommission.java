/*
 * Reads and writes ARTRANSACTIONCOMMISSION rows, each tying an amount and a percentage to an AR
 * transaction, a turnover group and an employee, with Y/N flags for driver, sales person and
 * account manager. The constructor sets the statement texts over TABLE_FIELDS. loadInfo reads
 * through readDataIntoObject, and create and store share createOrStore. Besides access by ID,
 * existsARTC and remove(ARTransactionCommission) find rows by the triple of transaction, turnover
 * group and employee IDs through BillingSql.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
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
public class PDARTransactionCommission extends PersistenceDelegate<ARTransactionCommission> {

	public PDARTransactionCommission() {
		// The TABLE_FIELDS order drives both reading and binding: ID first, SYSTEMUSER_ID and
		// TIMESTAMP last, 11 columns in all.
		TABLE_FIELDS = "ARTRANSACTIONCOMMISSION_ID, ARTRANSACTION_ID, TURNOVERGROUP_ID, EMPLOYEE_ID, AMOUNT, COMMISSIONPERCENTAGE, DRIVER, SALESPERSON, ACCOUNTMANAGER, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "ARTRANSACTIONCOMMISSION";
		TABLENAME_ID = "ARTRANSACTIONCOMMISSION_ID";
		LOAD = "select " + TABLE_FIELDS + " from ARTRANSACTIONCOMMISSION where ARTRANSACTIONCOMMISSION_ID = ?";
		CREATE = "insert into ARTRANSACTIONCOMMISSION (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		STORE = "update ARTRANSACTIONCOMMISSION set ARTRANSACTION_ID = ?, TURNOVERGROUP_ID = ?, EMPLOYEE_ID = ?, AMOUNT = ?, COMMISSIONPERCENTAGE = ?, DRIVER = ?, SALESPERSON = ?, ACCOUNTMANAGER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTIONCOMMISSION_ID = ?";
		REMOVE = "delete from ARTRANSACTIONCOMMISSION where ARTRANSACTIONCOMMISSION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONCOMMISSION where ARTRANSACTIONCOMMISSION_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransactionCommission po) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, ARTransactionCommission po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionCommission po, int idx) throws SQLException {
		long artransactionID = rs.getLong(idx++);
		// wasNull is checked right after each getLong, so a NULL key becomes a null reference
		// instead of an object with ID 0.
		po.setArtransaction(rs.wasNull() ? null : new ARTransaction(artransactionID));
		long turnoverGroupID = rs.getLong(idx++);
		po.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		long employeeID = rs.getLong(idx++);
		po.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
		po.setAmount(rs.getDouble(idx++));
		po.setCommissionPercentage(rs.getDouble(idx++));
		// Only the exact string Y reads as true; N, NULL or any other value gives false.
		po.setDriver("Y".equals(rs.getString(idx++)));
		po.setSalesPerson("Y".equals(rs.getString(idx++)));
		po.setAccountManager("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, ARTransactionCommission po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "ARTRANSACTIONCOMMISSION");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// Each missing reference is bound as a NUMERIC NULL, mirroring the wasNull reads.
		if (po.getArtransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getArtransaction().getID());
		}
		if (po.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getTurnoverGroup().getID());
		}
		if (po.getEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getEmployee().getID());
		}
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDouble(idx++, po.getCommissionPercentage());
		// Booleans are written as Y or N, the values readDataIntoObject expects.
		stmt.setString(idx++, po.getDriver() ? "Y" : "N");
		stmt.setString(idx++, po.getSalesPerson() ? "Y" : "N");
		stmt.setString(idx++, po.getAccountManager() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// On store the fields fill 1 to 10 and the ID goes to 11, the WHERE placeholder. On create
		// the ID was already bound at 1, so the fields take 2 to 11.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row raises the 1403 SQLException. A store returns 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps bean property names to columns. ID, user and timestamp are not mapped and give
		// null, like any unknown name.
		switch (property) {
		case "artransaction":
			return "ARTRANSACTION_ID";
		case "turnoverGroup":
			return "TURNOVERGROUP_ID";
		case "employee":
			return "EMPLOYEE_ID";
		case "amount":
			return "AMOUNT";
		case "commissionPercentage":
			return "COMMISSIONPERCENTAGE";
		case "driver":
			return "DRIVER";
		case "salesPerson":
			return "SALESPERSON";
		case "accountManager":
			return "ACCOUNTMANAGER";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, ARTransactionCommission po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ARTransactionCommission po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public boolean existsARTC(long arTransactionID, long turnoverGroupID, long employeeID) throws ServerArchipelException {
		// Compares all three IDs with =, so a row with NULL in any of these columns never counts.
		return BillingSql.exists("select 1 from ARTRANSACTIONCOMMISSION where ARTRANSACTION_ID = ? and TURNOVERGROUP_ID = ? and EMPLOYEE_ID = ?",
				arTransactionID, turnoverGroupID, employeeID);
	}

	/** Removes the commission of the same transaction, turnover group and employee as the given one. */
	public void remove(ARTransactionCommission artc) throws ServerArchipelException {
		// Deletes by the three IDs, not by the commission's own ID, so every matching row goes. A
		// missing reference is bound as -1, which matches only rows holding -1 in that column and
		// never rows holding NULL.
		BillingSql.update("delete from ARTRANSACTIONCOMMISSION where ARTRANSACTION_ID = ? and TURNOVERGROUP_ID = ? and EMPLOYEE_ID = ?",
				artc.getArtransaction() == null ? -1 : artc.getArtransaction().getID(),
				artc.getTurnoverGroup() == null ? -1 : artc.getTurnoverGroup().getID(),
				artc.getEmployee() == null ? -1 : artc.getEmployee().getID());
	}
}
