/*
 * Reads and writes DISTRICTPLANT rows, each tying a district code and description to a plant and
 * an employee. The constructor sets the inherited statements, loadInfo and query turn SELECT rows
 * into objects through read, and create and store fill the insert and update through bind, which
 * shares read's column order. Both references are stored as IDs: an absent plant or employee is
 * written as SQL NULL and read back as null. Every write records the given user ID and the current
 * time.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The districts of a plant, each with the employee responsible for it.
 */
@Repository
public class PDDistrictPlant extends PersistenceDelegate<DistrictPlant> {

	private static final String SELECT = "select DISTRICTPLANT_ID, PLANT_ID, CODE, DESCRIPTION, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP from DISTRICTPLANT";

	public PDDistrictPlant() {
		// Seven columns in the insert: the new ID at place 1, then bind's six values at places 2
		// to 7.
		CREATE = "insert into DISTRICTPLANT (DISTRICTPLANT_ID, PLANT_ID, CODE, DESCRIPTION, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		// bind started at 1 ends at 6 and returns 7, the place of DISTRICTPLANT_ID in this update.
		STORE = "update DISTRICTPLANT set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, EMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRICTPLANT_ID = ?";
		LOAD = SELECT + " where DISTRICTPLANT_ID = ?";
		REMOVE = "delete from DISTRICTPLANT where DISTRICTPLANT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DistrictPlant obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Vendor code 1403 with an empty message marks a missing row; store throws the
				// same error for an update that changes no row.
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
	static void read(ResultSet rs, DistrictPlant obj) throws SQLException {
		int index = 2;
		// readID turns SQL NULL into -1, so the plant is set only for a positive ID. It is reread
		// at index - 1 because index has already advanced.
		obj.setPlant(readID(rs, index++) > 0 ? new Plant(rs.getLong(index - 1)) : null);
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setEmployee(readID(rs, index++) > 0 ? new Employee(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(DistrictPlant obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, DistrictPlant obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "DISTRICTPLANT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DistrictPlant obj, long sysUserID) throws Exception {
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, DistrictPlant obj, long sysUserID, int index) throws SQLException {
		// A null plant maps to -1, which setID binds as SQL NULL instead of an ID.
		setID(stmt, index++, obj.getPlant() == null ? -1 : obj.getPlant().getID());
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		setID(stmt, index++, obj.getEmployee() == null ? -1 : obj.getEmployee().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<DistrictPlant> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<DistrictPlant> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<DistrictPlant> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// Without criteria getSQLWhere yields null, so the where clause is left out and no
			// variables are bound. Every district is then returned, sorted by the given column.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DistrictPlant obj = new DistrictPlant(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
