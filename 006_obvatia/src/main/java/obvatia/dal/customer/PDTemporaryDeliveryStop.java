/*
 * Stores the temporary delivery stops of a standard delivery line in TEMPORARYDELIVERYSTOP and
 * answers on which days such stops, or those that also stop the rent, apply. PDPOChild gets the
 * insert, update and delete strings from the constructor and hands the parent line's id to create
 * and store, which share bind. Every read goes through select, which turns each row into a stop
 * with readDataIntoObject from column 1. The date questions fetch candidate stops with getStops
 * and decide per stop with its appliesTo and its rent flags. processReceiveIncidentalInventory
 * passes a file on to a database procedure.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The temporary delivery stops of standard delivery lines (TEMPORARYDELIVERYSTOP): by week,
 * by year and week, or by dates, optionally stopping the rent as well.
 */
@Repository
public class PDTemporaryDeliveryStop extends PDPOChild<TemporaryDeliveryStop> {

	/**
	 * Column order for the insert, LOAD and readDataIntoObject; changing it means changing bind
	 * and readDataIntoObject together.
	 */
	private static final String FIELDS = "TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPSTARTYEAR, TEMPSTOPENDWEEKFORYEAR, STARTDATE, ENDDATE, TEMPSTOPRENTFORWEEK, TEMPSTOPRENTFORYEARWEEK, TEMPSTOPRENTFORDATE, SYSTEMUSER_ID, TIMESTAMP ";

	public PDTemporaryDeliveryStop() {
		// The thirteen placeholders match the thirteen columns of FIELDS. The update binds the
		// twelve non-id columns and then the id.
		super("insert into TEMPORARYDELIVERYSTOP (" + FIELDS + ") values (" + getParams(13) + ")",
				"update TEMPORARYDELIVERYSTOP set STANDARDDELIVERYLINE_ID = ?, TEMPORARYSTOPSTARTWEEK = ?, TEMPORARYSTOPENDWEEK = ?, TEMPORARYSTOPSTARTYEAR = ?, "
						+ " TEMPSTOPENDWEEKFORYEAR = ?, STARTDATE = ?, ENDDATE = ?, TEMPSTOPRENTFORWEEK = ?, TEMPSTOPRENTFORYEARWEEK = ?, TEMPSTOPRENTFORDATE = ?, "
						+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where TEMPORARYDELIVERYSTOP_ID = ?",
				"delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?");
		TABLE_FIELDS = FIELDS;
		LOAD = "select " + FIELDS + " from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?";
		REMOVE_ALL = "delete from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, TemporaryDeliveryStop obj, long sysUserID) throws Exception {
		// The id takes placeholder 1 and bind fills 2 to 13. The id is returned to the caller and
		// is not set on obj here.
		long id = getTableNextID(Transaction.getConnection(), "TEMPORARYDELIVERYSTOP");
		stmt.setLong(1, id);
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, TemporaryDeliveryStop obj, long sysUserID) throws Exception {
		// bind fills 1 to 12 and returns 13, the placeholder of the where-clause id.
		int idx = bind(stmt, parentID, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that touches no row raises the same SQLException that load reports for a
		// missing stop.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the twelve non-id columns in FIELDS order from idx and returns the next free index.
	 * STANDARDDELIVERYLINE_ID comes from parentID, not from obj, and the three rent flags go in as
	 * "Y" or "N". SYSTEMUSER_ID is the calling user and TIMESTAMP the current time.
	 */
	private int bind(PreparedStatement stmt, long parentID, TemporaryDeliveryStop obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, parentID);
		stmt.setInt(idx++, obj.getTemporaryStopStartWeek());
		stmt.setInt(idx++, obj.getTemporaryStopEndWeek());
		stmt.setInt(idx++, obj.getTemporaryStopYear());
		stmt.setInt(idx++, obj.getYearlyStopReturnWeek());
		stmt.setDate(idx++, obj.getTemporaryStopStartDate());
		stmt.setDate(idx++, obj.getTemporaryStopEndDate());
		stmt.setString(idx++, obj.isTempRentStopWeek() ? "Y" : "N");
		stmt.setString(idx++, obj.isTempRentStopYearWeek() ? "Y" : "N");
		stmt.setString(idx++, obj.isTempStopRentForDate() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Reads a row of FIELDS from the given column on: the stop's own id first, then its
	 * standard delivery line.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, TemporaryDeliveryStop obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(idx++)));
		obj.setTemporaryStopStartWeek(rs.getInt(idx++));
		obj.setTemporaryStopEndWeek(rs.getInt(idx++));
		obj.setTemporaryStopYear(rs.getInt(idx++));
		obj.setYearlyStopReturnWeek(rs.getInt(idx++));
		obj.setTemporaryStopStartDate(rs.getDate(idx++));
		obj.setTemporaryStopEndDate(rs.getDate(idx++));
		// Only "Y" reads as true; "N", any other text and NULL all give false.
		obj.setTempRentStopWeek("Y".equals(rs.getString(idx++)));
		obj.setTempRentStopYearWeek("Y".equals(rs.getString(idx++)));
		obj.setTempStopRentForDate("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void load(TemporaryDeliveryStop obj) throws ServerArchipelException {
		// Reading through select gives a full stop including its id, and readCopy then moves every
		// field but the id onto obj. When no row matches, the exception goes to
		// ExceptionHandlerServer and obj stays as it was.
		List<TemporaryDeliveryStop> stops = select(LOAD, obj.getID());
		if (stops.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
			return;
		}
		readCopy(stops.get(0), obj);
	}

	/**
	 * The id is left out because to already carries it.
	 */
	private void readCopy(TemporaryDeliveryStop from, TemporaryDeliveryStop to) {
		to.setStandardDeliveryLine(from.getStandardDeliveryLine());
		to.setTemporaryStopStartWeek(from.getTemporaryStopStartWeek());
		to.setTemporaryStopEndWeek(from.getTemporaryStopEndWeek());
		to.setTemporaryStopYear(from.getTemporaryStopYear());
		to.setYearlyStopReturnWeek(from.getYearlyStopReturnWeek());
		to.setTemporaryStopStartDate(from.getTemporaryStopStartDate());
		to.setTemporaryStopEndDate(from.getTemporaryStopEndDate());
		to.setTempRentStopWeek(from.isTempRentStopWeek());
		to.setTempRentStopYearWeek(from.isTempRentStopYearWeek());
		to.setTempStopRentForDate(from.isTempStopRentForDate());
		to.setSystemUserID(from.getSystemUserID());
		to.setTimestamp(from.getTimestamp());
	}

	@Override
	public ArrayList<TemporaryDeliveryStop> loadAll(long standardDeliveryLineID) throws ServerArchipelException {
		// Stops come in id order.
		return select("select " + FIELDS + " from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ? order by TEMPORARYDELIVERYSTOP_ID", standardDeliveryLineID);
	}

	private ArrayList<TemporaryDeliveryStop> select(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TemporaryDeliveryStop> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sql);
			// setObject binds each boxed value by its type: long arguments as numbers and dates as
			// SQL dates.
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TemporaryDeliveryStop stop = new TemporaryDeliveryStop();
				// Each row is read from column 1, so sql must select the FIELDS columns first and
				// in that order.
				readDataIntoObject(rs, stop, 1);
				result.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The stops of the standard delivery lines of the product, size and finishing method at the
	 * distribution point that are active on the date (of the customer when customerID > 0).
	 */
	private List<TemporaryDeliveryStop> getStops(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException {
		// The subquery keeps the delivery lines of the product at the distribution point that are
		// active on date. The stops themselves are not filtered by date here; that is left to
		// appliesTo. The selected columns must follow FIELDS order, since select reads them from
		// column 1.
		String sql = "select " + getTableFields("TDS") + " from TEMPORARYDELIVERYSTOP TDS where TDS.STANDARDDELIVERYLINE_ID in (select SDL.STANDARDDELIVERYLINE_ID"
				+ " from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID "
				+ " where PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? and PLPD.DISTRIBUTIONPOINT_ID = ? "
				+ " and SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?)" + (customerID > 0 ? " and PLPC.CUSTOMER_ID = ?" : "") + ")";
		// The date fills both activity placeholders. customerID is passed as a seventh value only
		// when the customer filter is in the SQL.
		return customerID > 0
				? select(sql, productID, sizeDefinitionID, finishingMethodID, distributionPointID, date, date, customerID)
				: select(sql, productID, sizeDefinitionID, finishingMethodID, distributionPointID, date, date);
	}

	/**
	 * Chooses the rent flag that belongs to the kind of stop. A date stop uses its date flag;
	 * otherwise a year-week stop uses its year-week flag, and any other stop uses the week flag. A
	 * date stop with only the week flag set is therefore not a rent stop.
	 */
	private static boolean isRentStop(TemporaryDeliveryStop stop) {
		return stop.isDateStop() ? stop.isTempStopRentForDate() : stop.isYearWeekStop() ? stop.isTempRentStopYearWeek() : stop.isTempRentStopWeek();
	}

	/**
	 * True when a temporary delivery stop of the product at the distribution point applies on
	 * the date.
	 */
	public boolean hasTemporaryDeliveryStop(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException {
		// -1 leaves out the customer filter, so stops on any customer's lines count.
		return getStops(-1, productID, sizeDefinitionID, finishingMethodID, distributionPointID, date).stream().anyMatch(s -> s.appliesTo(date));
	}

	/**
	 * True when a temporary delivery stop that also stops the rent applies on the date to the
	 * customer's product at the distribution point.
	 */
	public boolean hasTempDelStopForRent(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException {
		return getStops(customerID, productID, sizeDefinitionID, finishingMethodID, distributionPointID, date).stream().anyMatch(s -> isRentStop(s) && s.appliesTo(date));
	}

	/**
	 * The days of the period (as yyyy-MM-dd) on which a temporary delivery stop that also stops
	 * the rent applies to the customer's product at the distribution point.
	 */
	public List<String> allDatesForTemporaryDeliveryStopForRent(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID,
			Date startDate, Date endDate) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		// Runs one query per day, endDate included, because which delivery lines are active
		// depends on the day. A three-day period means three queries, and each day is added at
		// most once. A startDate after endDate gives an empty list.
		for (Date day = startDate; !day.after(endDate); day = ABSDateUtils.getDatePlusDays(day, 1)) {
			// The lambdas below need an effectively final variable, so current holds the loop's
			// day.
			Date current = day;
			List<TemporaryDeliveryStop> stops = getStops(customerID, productID, sizeDefinitionID, finishingMethodID, distributionPointID, current);
			// getStops returns the ArrayList built by select, so removeIf works on it.
			stops.removeIf(s -> !isRentStop(s));
			if (stops.stream().anyMatch(s -> s.appliesTo(current))) {
				result.add(day.toString());
			}
		}
		return result;
	}

	/**
	 * Books the incidental inventory of the customer read from the file (the database package
	 * does the parsing and booking; testRun 1 only checks and logs).
	 */
	public void processReceiveIncidentalInventory(String fileContents, long customerID, Date inventoryDate, int factor, int testRun, long absLogProcessJobID,
			long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			// The eight placeholders must follow the procedure's parameter order. The last one is
			// the calling user's id from getSysUserID.
			stmt = con.prepareCall("{call pack_incidentalinventory.receive_incidental_inv(?, ?, ?, ?, ?, ?, ?, ?)}");
			int idx = 1;
			stmt.setString(idx++, fileContents);
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, inventoryDate);
			stmt.setInt(idx++, factor);
			stmt.setInt(idx++, testRun);
			stmt.setLong(idx++, absLogProcessJobID);
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx, getSysUserID());
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		TemporaryDeliveryStop stop = (TemporaryDeliveryStop) po;
		// A stop without a delivery line gives -1 as its parent id.
		return stop.getStandardDeliveryLine() == null ? -1 : stop.getStandardDeliveryLine().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}
}
