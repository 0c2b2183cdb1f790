/*
 * Stores the periods in which the rent of a standard delivery line is stopped, and lists the days
 * of a range that such periods cover. PDPOChild gets the insert, update and delete strings from
 * the constructor and supplies the parent line's id to create and store, which share bind. Reads
 * go through select and readDataIntoObject. allDatesFortemporaryRentStopForRent fetches the
 * overlapping periods in one query and tests each day in memory.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The periods in which the rent of a standard delivery line is stopped (TEMPORARYRENTSTOP).
 */
@Repository
public class PDTemporaryRentStop extends PDPOChild<TemporaryRentStop> {

	private static final String FIELDS = "TEMPORARYRENTSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP ";

	public PDTemporaryRentStop() {
		// Six placeholders for the six columns of FIELDS. The update binds the five non-id columns
		// and then the id.
		super("insert into TEMPORARYRENTSTOP (" + FIELDS + ") values (" + getParams(6) + ")",
				"update TEMPORARYRENTSTOP set STANDARDDELIVERYLINE_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TEMPORARYRENTSTOP_ID = ?",
				"delete from TEMPORARYRENTSTOP where TEMPORARYRENTSTOP_ID = ?");
		TABLE_FIELDS = FIELDS;
		LOAD = "select " + FIELDS + " from TEMPORARYRENTSTOP where TEMPORARYRENTSTOP_ID = ?";
		REMOVE_ALL = "delete from TEMPORARYRENTSTOP where STANDARDDELIVERYLINE_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, TemporaryRentStop obj, long sysUserID) throws Exception {
		// The id takes placeholder 1 and bind fills 2 to 6. The id is only returned, not set on
		// obj.
		long id = getTableNextID(Transaction.getConnection(), "TEMPORARYRENTSTOP");
		stmt.setLong(1, id);
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, TemporaryRentStop obj, long sysUserID) throws Exception {
		// bind fills 1 to 5 and returns 6, the placeholder of the where-clause id.
		int idx = bind(stmt, parentID, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * STANDARDDELIVERYLINE_ID comes from parentID, not from obj. SYSTEMUSER_ID is the calling user
	 * and TIMESTAMP the current time.
	 */
	private int bind(PreparedStatement stmt, long parentID, TemporaryRentStop obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, parentID);
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Reads a row of FIELDS from the given column on: the stop's own id first.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, TemporaryRentStop obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(idx++)));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void load(TemporaryRentStop obj) throws ServerArchipelException {
		// When no row matches, the exception goes to ExceptionHandlerServer and obj stays
		// unchanged. Otherwise every field but the id is copied over.
		List<TemporaryRentStop> stops = select(LOAD, obj.getID());
		if (stops.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
			return;
		}
		TemporaryRentStop stop = stops.get(0);
		obj.setStandardDeliveryLine(stop.getStandardDeliveryLine());
		obj.setStartDate(stop.getStartDate());
		obj.setEndDate(stop.getEndDate());
		obj.setSystemUserID(stop.getSystemUserID());
		obj.setTimestamp(stop.getTimestamp());
	}

	@Override
	public ArrayList<TemporaryRentStop> loadAll(long standardDeliveryLineID) throws ServerArchipelException {
		// Stops come ordered by start date.
		return select("select " + FIELDS + " from TEMPORARYRENTSTOP where STANDARDDELIVERYLINE_ID = ? order by STARTDATE", standardDeliveryLineID);
	}

	/**
	 * Binds id as the only placeholder and reads every row from column 1, so sql must select the
	 * FIELDS columns in order.
	 */
	private ArrayList<TemporaryRentStop> select(String sql, long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TemporaryRentStop> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				TemporaryRentStop stop = new TemporaryRentStop();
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
	 * The days of the period (as yyyy-MM-dd) on which a rent stop of a standard delivery line of
	 * the customer's product at the distribution point applies.
	 */
	public List<String> allDatesFortemporaryRentStopForRent(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID,
			Date startDate, Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Date[]> periods = new ArrayList<>();
		try {
			// Keeps the periods that overlap the requested range: those that start on or before
			// endDate and have no end, or end on or after startDate. That is why endDate is bound
			// before startDate. Only the delivery line's product, distribution point and customer
			// are checked, not whether the line is active.
			stmt = con.prepareStatement("select TRS.STARTDATE, TRS.ENDDATE from TEMPORARYRENTSTOP TRS where TRS.STANDARDDELIVERYLINE_ID in (select SDL.STANDARDDELIVERYLINE_ID"
					+ " from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID "
				+ " where PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? and PLPD.DISTRIBUTIONPOINT_ID = ? "
					+ " and PLPC.CUSTOMER_ID = ?) and TRS.STARTDATE <= ? and (TRS.ENDDATE is null or TRS.ENDDATE >= ?)");
			int idx = 1;
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, endDate);
			stmt.setDate(idx, startDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				periods.add(new Date[] { rs.getDate(1), rs.getDate(2) });
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		List<String> result = new ArrayList<>();
		// Each day from startDate to endDate inclusive is kept if some period covers it, with a
		// NULL end counting as open-ended. break stops a day covered by two periods from being
		// added twice. A period covering days two and three of a five-day range adds two strings.
		for (Date day = startDate; !day.after(endDate); day = ABSDateUtils.getDatePlusDays(day, 1)) {
			for (Date[] period : periods) {
				if (!period[0].after(day) && (period[1] == null || !period[1].before(day))) {
					result.add(day.toString());
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		TemporaryRentStop stop = (TemporaryRentStop) po;
		return stop.getStandardDeliveryLine() == null ? -1 : stop.getStandardDeliveryLine().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}
}
