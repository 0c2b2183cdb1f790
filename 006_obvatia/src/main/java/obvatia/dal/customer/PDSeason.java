/*
 * Persists seasons in SEASON and reads their weeks from SEASONWEEK. A single season goes through
 * the generic persistence delegate, with bind and readDataIntoObject sharing the TABLE_FIELDS
 * order, and loadInfo fills only code and season type. Most finders route through selectSeasons.
 * It runs a query returning full SEASON rows and then, with one more query per season, attaches
 * the season's weeks and its lowest and highest week numbers. Those queries therefore have to list
 * the columns in TABLE_FIELDS order.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.SeasonWeek;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDSeason extends PersistenceDelegate<Season> {

	public PDSeason() {
		// The column order here fixes CREATE's parameters and the order that bind and
		// readDataIntoObject use.
		TABLE_FIELDS = "SEASON_ID, SEASONTYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from SEASON where SEASON_ID = ?";
		CREATE = "insert into SEASON (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update SEASON set SEASONTYPE_ID = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SEASON_ID = ?";
		REMOVE = "delete from SEASON where SEASON_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SEASON where SEASON_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Season obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SEASON");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// With the id at parameter 1, bind fills parameters 2 to 5.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Season obj, long sysUserID) throws Exception {
		// bind binds four values from 1 and returns 5, the id's position in STORE's where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, Season obj, long sysUserID, int idx) throws SQLException {
		// A season without a type is stored with SQL NULL in SEASONTYPE_ID and read back as null
		// through wasNull.
		if (obj.getSeasonType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSeasonType().getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Season obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already on the object. Weeks are not loaded on this path.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Season obj, int idx) throws SQLException {
		long seasonTypeID = rs.getLong(idx++);
		obj.setSeasonType(rs.wasNull() ? null : new SeasonType(seasonTypeID));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is SEASON_ID.
	 */
	private Season readRow(ResultSet rs) throws SQLException {
		Season obj = new Season(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * Binds each id in order to placeholders 1 to n, so the SQL needs exactly as many placeholders
	 * as ids. The int week number that getSeasonForSeasonTypeAndWeek passes is widened to long.
	 */
	private List<Season> selectSeasons(String sql, long... ids) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Season> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < ids.length; i++) {
				stmt.setLong(i + 1, ids[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Weeks are loaded after the statement is closed, with one query per season.
		for (Season season : result) {
			ArrayList<SeasonWeek> weeks = loadAllSeasonWeeks(season.getID());
			season.setAllWeeks(weeks);
			// Weeks come ordered by WEEKNUMBER, so the first and last give the range. Weeks 10, 11
			// and 12 give min 10 and max 12, and a season without weeks gets 0 for both.
			season.setMinWeek(weeks.isEmpty() ? 0 : weeks.get(0).getWeekNumber());
			season.setMaxWeek(weeks.isEmpty() ? 0 : weeks.get(weeks.size() - 1).getWeekNumber());
		}
		return result;
	}

	/**
	 * The weeks of the season, in week order.
	 */
	public ArrayList<SeasonWeek> loadAllSeasonWeeks(long seasonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SeasonWeek> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select SEASONWEEK_ID, WEEKNUMBER from SEASONWEEK where SEASON_ID = ? order by WEEKNUMBER");
			stmt.setLong(1, seasonID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				SeasonWeek week = new SeasonWeek(rs.getLong(1));
				week.setWeekNumber(rs.getInt(2));
				week.setSeasonID(seasonID);
				result.add(week);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The week numbers of the season, read with the caller's statement (one parameter: the season
	 * id; one column: the week number).
	 */
	public ArrayList<Integer> loadAllSeasonWeeksAsInts(PreparedStatement stmt, long seasonID) throws SQLException {
		// The caller prepares and owns the statement and must close it; only the result set is
		// closed here. The numbers come in whatever order the caller's SQL gives.
		ArrayList<Integer> result = new ArrayList<>();
		stmt.setLong(1, seasonID);
		ResultSet rs = stmt.executeQuery();
		try {
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		} finally {
			DbUtils.close(rs);
		}
		return result;
	}

	/**
	 * Code and season type of the season.
	 */
	public void loadSeasonMinInfo(Season season) throws ServerArchipelException {
		// A null season is ignored.
		if (season != null) {
			loadInfo(season);
		}
	}

	/**
	 * The id of the season of the season type that contains the current week, or -1.
	 */
	public long getCurrentSeasonFromSeasonType(long seasonTypeID) throws ServerArchipelException {
		// Uses today's week number, and returns -1 when no season of the type holds that week.
		Season season = getSeasonForSeasonTypeAndWeek(seasonTypeID, ABSDateUtils.getWeekNumber(new Date(System.currentTimeMillis())));
		return season == null ? -1 : season.getID();
	}

	/**
	 * The season of the season type that contains the week, or null.
	 */
	public Season getSeasonForSeasonTypeAndWeek(long seasonTypeID, int weekNumber) throws ServerArchipelException {
		// readRow reads by position, so the select list with alias S must follow the TABLE_FIELDS
		// order. When several seasons match, the lowest code wins.
		List<Season> seasons = selectSeasons("select " + getTableFields("S") + " from SEASON S where S.SEASONTYPE_ID = ? "
				+ " and exists (select 1 from SEASONWEEK SW where SW.SEASON_ID = S.SEASON_ID and SW.WEEKNUMBER = ?) order by S.CODE", seasonTypeID, weekNumber);
		return seasons.isEmpty() ? null : seasons.get(0);
	}

	/**
	 * The seasons that contain at least one of the weeks, with their weeks.
	 */
	public List<Season> getActiveSeasonsforRA(List<Integer> weekNumbers) throws ServerArchipelException {
		List<Season> result = new ArrayList<>();
		// Every season is loaded with its weeks and filtered in memory, so an empty weekNumbers
		// list gives an empty result.
		for (Season season : selectSeasons("select " + TABLE_FIELDS + " from SEASON order by CODE")) {
			for (Object week : season.getAllWeeks()) {
				// The int week number is boxed to Integer for contains. The break adds each season
				// at most once, even when several of its weeks match.
				if (weekNumbers.contains(((SeasonWeek) week).getWeekNumber())) {
					result.add(season);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The seasons of the season type of the customer's product line for the product, size and
	 * finishing method.
	 */
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Returns the seasons of every season type set on the matching product list entries,
		// ordered by code. No match gives an empty list.
		return selectSeasons("select " + getTableFields("S") + " from SEASON S where S.SEASONTYPE_ID in (select PLPC.SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER PLPC "
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ?) order by S.CODE",
				customerID, productID, sizeDefinitionID, finishingMethodID);
	}
}
