/*
 * Persists the review flag of a route control in ROUTECONTROLAD through the PersistenceDelegate
 * statements, and reads and writes the start-my-day columns with direct SQL. The row's key is the
 * route control's ID, which create takes from the object rather than generating one. The
 * start-my-day user, stamp and notes are outside TABLE_FIELDS, so load and store leave them as
 * they are, while writeStartMyDayData and saveStartMyDayNotes also reset REVIEW beside them.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControlAD;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.unf.StartMyDayDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControlAD extends PersistenceDelegate<RouteControlAD> {

	/**
	 * LOAD, CREATE and STORE share TABLE_FIELDS order, with the ID moved last in STORE;
	 * LOCK_AND_GET_UPD_INFO reads the user and stamp that store writes.
	 */
	public PDRouteControlAD() {
		TABLE_FIELDS = "ROUTECONTROL_ID, REVIEW, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "ROUTECONTROLAD";
		TABLENAME_ID = "ROUTECONTROL_ID";
		LOAD = "select " + TABLE_FIELDS + " from ROUTECONTROLAD where ROUTECONTROL_ID = ?";
		CREATE = "insert into ROUTECONTROLAD (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update ROUTECONTROLAD set REVIEW = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ?";
		REMOVE = "delete from ROUTECONTROLAD where ROUTECONTROL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROLAD where ROUTECONTROL_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlAD po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the bound ID, so the fields are read from column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlAD po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlAD po, int idx) throws SQLException {
		// Only the exact string Y reads as true; N, NULL or any other value gives false.
		po.setReview("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 2 this reads columns 2 to 4 and returns 5.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, RouteControlAD po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// No ID is generated here: the caller must set the route control's ID on the object
			// first, and it is returned as given.
			id = po.getID();
			stmt.setLong(idx++, id);
		}
		// The flag is stored as Y or N, the form readDataIntoObject reads back.
		stmt.setString(idx++, po.isReview() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that updates no row raises the same 1403 SQLException as a load of a missing
		// row.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only review maps to a column; other properties give null.
		switch (property) {
		case "review":
			return "REVIEW";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, RouteControlAD po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControlAD po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the start-my-day data of the route's control on the driving date, null when the route has none that day */
	public StartMyDayDTO getRouteControlForStartMyDay(String plantCode, int routeNumber, LocalDate drivingDate) throws ServerArchipelException {
		// The query only tests whether a ROUTECONTROL row exists for the plant code, route number
		// and driving date; a null drivingDate throws from Date.valueOf.
		return BillingSql.exists("select 1 from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID join PLANT P on P.PLANT_ID = RC.PLANT_ID "
				+ "where P.CODE = ? and R.ROUTENUMBER = ? and RC.DRIVINGDATE = ?", plantCode, routeNumber, Date.valueOf(drivingDate))
				? new StartMyDayDTO() : null;
	}

	/** Records who started the route's day and when; the review starts over. */
	public void writeStartMyDayData(long routeControlID, String username, Timestamp timestamp) throws ServerArchipelException {
		// An update that hits no row means the route control has no ROUTECONTROLAD row yet, so one
		// is inserted; its audit user comes from getSysUserID and its TIMESTAMP from the clock,
		// while the start-my-day stamp is the caller's.
		if (BillingSql.update("update ROUTECONTROLAD set STARTMYDAYUSER = ?, STARTMYDAYTIMESTAMP = ?, REVIEW = 'N' where ROUTECONTROL_ID = ?", username,
				timestamp, routeControlID) == 0) {
			BillingSql.update("insert into ROUTECONTROLAD (ROUTECONTROL_ID, STARTMYDAYUSER, STARTMYDAYTIMESTAMP, REVIEW, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (?, ?, ?, 'N', ?, ?)", routeControlID, username, timestamp, getSysUserID(), new Timestamp(System.currentTimeMillis()));
		}
	}

	/** @return the start-my-day record of the route control, or null */
	public RouteControlAD getStartMyDayInfo(long routeControlID) throws ServerArchipelException {
		// Reuses LOAD, so column 1 becomes the object's ID and the rest are read by
		// readDataIntoObject from column 2.
		return BillingSql.first(LOAD, rs -> {
			RouteControlAD ad = new RouteControlAD(rs.getLong(1));
			readDataIntoObject(rs, ad, 2);
			return ad;
		}, routeControlID);
	}

	public void saveStartMyDayNotes(long routeControlID, String notes, boolean resetReview) throws ServerArchipelException {
		BillingSql.update("update ROUTECONTROLAD set NOTES = ?, REVIEW = case when ? = 'Y' then 'N' else REVIEW end where ROUTECONTROL_ID = ?", notes,
				resetReview, routeControlID);
	}

	/**
	 * With no row for the route control nothing is updated and no error is raised.
	 */
	public void markStartMyDayReviewed(long routeControlID, boolean reviewed) throws ServerArchipelException {
		BillingSql.update("update ROUTECONTROLAD set REVIEW = ? where ROUTECONTROL_ID = ?", reviewed, routeControlID);
	}
}
