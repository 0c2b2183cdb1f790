/*
 * Maps EMPLOYEETURNOVERGROUP rows, an employee with a commission percentage, to
 * EmployeeTurnoverGroup objects and back for the generic persistence base class, which runs the
 * SQL built in the constructor and calls loadInfo, create and store. readDataIntoObject and
 * createOrStore both walk TABLE_FIELDS in order, so the column list, the SQL texts and both
 * methods must change together. One query lists the rows for an employee and a turnover group.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.EmployeeTurnoverGroup;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDEmployeeTurnoverGroup extends PersistenceDelegate<EmployeeTurnoverGroup> {

	public PDEmployeeTurnoverGroup() {
		// Five columns give CREATE five placeholders; STORE sets the four others and ends with the
		// ID for its WHERE clause.
		TABLE_FIELDS = "EMPLOYEETURNOVERGROUP_ID, EMPLOYEE_ID, COMMISSIONPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "EMPLOYEETURNOVERGROUP";
		TABLENAME_ID = "EMPLOYEETURNOVERGROUP_ID";
		LOAD = "select " + TABLE_FIELDS + " from EMPLOYEETURNOVERGROUP where EMPLOYEETURNOVERGROUP_ID = ?";
		CREATE = "insert into EMPLOYEETURNOVERGROUP (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update EMPLOYEETURNOVERGROUP set EMPLOYEE_ID = ?, COMMISSIONPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMPLOYEETURNOVERGROUP_ID = ?";
		REMOVE = "delete from EMPLOYEETURNOVERGROUP where EMPLOYEETURNOVERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMPLOYEETURNOVERGROUP where EMPLOYEETURNOVERGROUP_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmployeeTurnoverGroup po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, EmployeeTurnoverGroup po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, EmployeeTurnoverGroup po, int idx) throws SQLException {
		// getLong returns 0 for NULL, so wasNull decides between a null employee and a stub
		// holding only the ID.
		long employeeID = rs.getLong(idx++);
		po.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
		// A NULL percentage reads as 0.
		po.setCommissionPercentage(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, EmployeeTurnoverGroup po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The next ID is set on the object before the insert runs and is bound first, as
			// CREATE lists it first.
			id = getTableNextID(Transaction.getConnection(), "EMPLOYEETURNOVERGROUP");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getEmployee().getID());
		}
		stmt.setInt(idx++, po.getCommissionPercentage());
		// The user argument and the current time are written, not the audit values on the object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Store with zero updated rows means the ID is gone and raises code 1403; create returns
		// the new ID and store returns 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "employee":
			return "EMPLOYEE_ID";
		case "commissionPercentage":
			return "COMMISSIONPERCENTAGE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, EmployeeTurnoverGroup po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, EmployeeTurnoverGroup po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public ArrayList<EmployeeTurnoverGroup> getEmployeeForTurnoverGroup(long employeeID, long turnoverGroupID) throws ServerArchipelException {
		// Returns every row matching both IDs, possibly none; each object gets its ID from column
		// 1 and the rest from column 2 on.
		return BillingSql.list("select " + TABLE_FIELDS + " from EMPLOYEETURNOVERGROUP where EMPLOYEE_ID = ? and TURNOVERGROUP_ID = ?", rs -> {
			EmployeeTurnoverGroup etg = new EmployeeTurnoverGroup(rs.getLong(1));
			readDataIntoObject(rs, etg, 2);
			return etg;
		}, employeeID, turnoverGroupID);
	}
}
