/*
 * Stores the EMPLOYEEFUNCTION table, a plain code list of code and description with no references,
 * through the inherited persistence framework. The constructor fills the insert, update, load and
 * delete statements. read maps a SELECT row from column 2 on. bind writes code, description, the
 * given user ID and the current time from any start position and returns the next free one, so
 * create and store can put the ID before or after the fields.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.EmployeeFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The functions employees can have.
 */
@Repository
public class PDEmployeeFunction extends PersistenceDelegate<EmployeeFunction> {

	private static final String SELECT = "select EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from EMPLOYEEFUNCTION";

	public PDEmployeeFunction() {
		// The new ID fills place 1 and bind fills places 2 to 5.
		CREATE = "insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update EMPLOYEEFUNCTION set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMPLOYEEFUNCTION_ID = ?";
		LOAD = SELECT + " where EMPLOYEEFUNCTION_ID = ?";
		REMOVE = "delete from EMPLOYEEFUNCTION where EMPLOYEEFUNCTION_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmployeeFunction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, EmployeeFunction obj) throws SQLException {
		// Column 1 holds the ID, which the caller has already put on the object.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(EmployeeFunction obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, EmployeeFunction obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "EMPLOYEEFUNCTION");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmployeeFunction obj, long sysUserID) throws Exception {
		// bind from 1 fills places 1 to 4 and returns 5, the place of the ID in STORE. An update
		// of no row raises the same 1403 SQLException as loadInfo.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, EmployeeFunction obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<EmployeeFunction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<EmployeeFunction> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<EmployeeFunction> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// The ordering column is appended as given; getCollection passes CODE.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				EmployeeFunction obj = new EmployeeFunction(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Failures in preparing, binding or reading go to ExceptionHandlerServer.handle. The
			// finally closes the result set and statement either way, and the list built so far is
			// returned if handle does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
