/*
 * Saves OPTIMAHISTORY rows, each a quantity for a plant department, workstation and delivery date.
 * Every read goes through SELECT and read, so the column positions line up. loadInfo is overridden
 * to find a row by department, workstation and date instead of by ID. readID and setID map the
 * nullable foreign keys between null objects and SQL NULL. Two further queries list a plant's rows
 * for a date and sum today's quantity for the session.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The production figures (optima) per plant department, workstation and day. A row is found by those three,
 * not by its ID.
 */
@Repository
public class PDOptimaHistory extends PersistenceDelegate<OptimaHistory> {

	/**
	 * The ID is column 1 and read relies on the order of columns 2 to 7.
	 */
	private static final String SELECT = "select OPTIMAHISTORY_ID, PLANTDEPARTMENT_ID, WORKSTATION_ID, DELIVERYDATE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from OPTIMAHISTORY";

	public PDOptimaHistory() {
		// getParams(7) supplies the markers for the seven inserted columns.
		CREATE = "insert into OPTIMAHISTORY (OPTIMAHISTORY_ID, PLANTDEPARTMENT_ID, WORKSTATION_ID, DELIVERYDATE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update OPTIMAHISTORY set PLANTDEPARTMENT_ID = ?, WORKSTATION_ID = ?, DELIVERYDATE = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OPTIMAHISTORY_ID = ?";
		LOAD = SELECT + " where OPTIMAHISTORY_ID = ?";
		REMOVE = "delete from OPTIMAHISTORY where OPTIMAHISTORY_ID = ?";
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, OptimaHistory obj) throws SQLException {
		// Starts at 2 because the caller reads the ID from column 1.
		int index = 2;
		// readID returns -1 for NULL, so a NULL or non-positive ID gives a null department.
		// Otherwise the column is read again at index - 1, since index has already moved on.
		// Example: 14 in column 2 gives a PlantDepartment with ID 14.
		obj.setPlantDepartment(readID(rs, index++) > 0 ? new PlantDepartment(rs.getLong(index - 1)) : null);
		obj.setWorkstation(readID(rs, index++) > 0 ? new Workstation(rs.getLong(index - 1)) : null);
		obj.setDeliveryDate(rs.getTimestamp(index++));
		obj.setQuantity(rs.getDouble(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * getLong gives 0 for NULL, so wasNull tells the two apart, and NULL is returned as -1.
	 */
	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// An ID of 0 or below is written as NULL, which readID maps back to a null object.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(OptimaHistory obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, OptimaHistory obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "OPTIMAHISTORY");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OptimaHistory obj, long sysUserID) throws Exception {
		// bind starts at 1 and leaves index 7 for the WHERE ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, OptimaHistory obj, long sysUserID, int index) throws SQLException {
		// A missing department or workstation becomes -1, which setID writes as NULL.
		setID(stmt, index++, obj.getPlantDepartment() == null ? -1 : obj.getPlantDepartment().getID());
		setID(stmt, index++, obj.getWorkstation() == null ? -1 : obj.getWorkstation().getID());
		// The delivery date is copied into a Timestamp from its millisecond value, and null stays
		// null.
		stmt.setTimestamp(index++, obj.getDeliveryDate() == null ? null : new Timestamp(obj.getDeliveryDate().getTime()));
		stmt.setDouble(index++, obj.getQuantity());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * The row of the plant department, workstation and day of the object (which gets the row's ID).
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, OptimaHistory history) throws Exception {
		// The given statement is not used. The row is matched on the three columns, and its ID is
		// copied onto the object. Department, workstation and delivery date must all be set, and
		// the date is compared as a java.sql.Date built from its milliseconds.
		OptimaHistory found = SqlRunner.first(SELECT + " where PLANTDEPARTMENT_ID = ? and WORKSTATION_ID = ? and DELIVERYDATE = ?", rs -> {
			history.setID(rs.getLong(1));
			read(rs, history);
			return history;
		}, history.getPlantDepartment().getID(), history.getWorkstation().getID(), new Date(history.getDeliveryDate().getTime()));
		// No match throws an SQLException with vendor code 1403 to the caller.
		if (found == null) {
			throw new SQLException("", "", 1403);
		}
	}

	public ArrayList<OptimaHistory> getAllOptimaHistoryPerDate(long plantID, Date date) throws ServerArchipelException {
		// The subquery limits the rows to the departments of the given plant, ordered by
		// department and then workstation.
		return new ArrayList<>(SqlRunner.list(SELECT + " where DELIVERYDATE = ? and PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT "
				+ "where PLANT_ID = ?) order by PLANTDEPARTMENT_ID, WORKSTATION_ID", rs -> {
					OptimaHistory history = new OptimaHistory(rs.getLong(1));
					read(rs, history);
					return history;
				}, date, plantID));
	}

	/**
	 * Today's figure of the session's workstation (station) or of its whole plant department.
	 */
	public double getOptimaStationLine(boolean station) throws ServerArchipelException {
		// Today's date in the JVM's default time zone.
		Date today = Date.valueOf(LocalDate.now());
		// If station is true, the sum is over the session's workstation; otherwise it is over the
		// department of the session's current batch job.
		Double total = station
				? SqlRunner.first("select sum(QUANTITY) from OPTIMAHISTORY where WORKSTATION_ID = ? and DELIVERYDATE = ?", rs -> rs.getDouble(1),
						getSession().getWorkstation().getID(), today)
				: SqlRunner.first("select sum(QUANTITY) from OPTIMAHISTORY where PLANTDEPARTMENT_ID = ? and DELIVERYDATE = ?", rs -> rs.getDouble(1),
						getSession().getCurrentBatchJob().getPlantDepartment().getID(), today);
		// Both ways give 0 when nothing matches: getDouble turns a NULL sum into 0, and a null
		// result becomes 0 here.
		return total == null ? 0 : total;
	}

}
