/*
 * Reads and writes the dated prices of a wearer employment in WEAREREMPPRICE and finds which price
 * applies on a given day. Every read path (load, loadAll and the three lookups) turns rows into
 * WearerEmpPrice objects through readDataIntoObject, so the FIELDS column order and the setter
 * order must stay in step. Writes stamp the row with the system user and the current time.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Prices of a wearer employment, each from its start date.
 */
@Repository
public class PDWearerEmpPrice extends PDPOChild<WearerEmpPrice> {

	/**
	 * Holds no WEAREREMPLOYMENT_ID, so prices read here come back without their employment set;
	 * readDataIntoObject reads exactly these five columns from its start index and returns the
	 * index after them.
	 */
	private static final String FIELDS = "WEAREREMPPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The insert lists the parent column second, which is why create binds parentID right after
	 * the new ID; the update text never changes the parent.
	 */
	public PDWearerEmpPrice() {
		super("insert into WEAREREMPPRICE (WEAREREMPPRICE_ID, WEAREREMPLOYMENT_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update WEAREREMPPRICE set PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPPRICE_ID = ?",
				"delete from WEAREREMPPRICE where WEAREREMPPRICE_ID = ?");
		LOAD = "select " + FIELDS + " from WEAREREMPPRICE where WEAREREMPPRICE_ID = ?";
		// Deletes by parent, so one statement clears every price of an employment.
		REMOVE_ALL = "delete from WEAREREMPPRICE where WEAREREMPLOYMENT_ID = ?";
		TABLENAME = "WEAREREMPPRICE";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WearerEmpPrice obj, long sysUserID) throws Exception {
		// The new ID is not put on obj; the caller only gets it as the return value.
		long id = getTableNextID(Transaction.getConnection(), "WEAREREMPPRICE");
		BillingSql.bind(stmt, id, parentID, obj.getPrice(), obj.getStartDate(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WearerEmpPrice obj, long sysUserID) throws Exception {
		// Bind order follows the update text: price, start date, user, time, and the row ID last
		// for the where clause; parentID is not used. Zero rows changed raises an SQLException
		// with vendor code 1403 instead of passing silently.
		BillingSql.bind(stmt, obj.getPrice(), obj.getStartDate(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(WearerEmpPrice obj) throws ServerArchipelException {
		// Uses the connection of the current Transaction; any exception, including the one loadRow
		// throws for a missing row, goes to ExceptionHandlerServer, and the statement is closed in
		// finally either way.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Expects exactly the row of obj's ID; an empty result becomes an SQLException with vendor
	 * code 1403.
	 */
	private void loadRow(PreparedStatement stmt, WearerEmpPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<WearerEmpPrice> loadAll(long parentID) throws ServerArchipelException {
		// Ordered by ID, not by start date.
		return BillingSql.list("select " + FIELDS + " from WEAREREMPPRICE where WEAREREMPLOYMENT_ID = ? order by WEAREREMPPRICE_ID", rs -> {
			WearerEmpPrice obj = new WearerEmpPrice();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Reads the parent from the price's employment, so a price with no employment set throws a
		// NullPointerException here.
		return ((WearerEmpPrice) po).getWearerEmployment().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "WearerEmpPrice " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WearerEmpPrice obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The price of the parent in force today (latest start date not after today), or null. */
	public WearerEmpPrice getActualPrice(long parentID) throws ServerArchipelException {
		return getActualPrice(parentID, Date.valueOf(LocalDate.now()));
	}

	/** The price of the parent in force on the date, or null. */
	public WearerEmpPrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
		// Keeps rows starting on or before the date, newest first, and takes the first. Example:
		// prices starting on day 10 and day 40; asked for day 25, the day-10 price is returned;
		// asked for day 5, none qualifies and null comes back.
		return BillingSql.first("select " + FIELDS + " from WEAREREMPPRICE where WEAREREMPLOYMENT_ID = ? and STARTDATE <= ? order by STARTDATE desc", rs -> {
			WearerEmpPrice price = new WearerEmpPrice();
			readDataIntoObject(rs, price, 1);
			return price;
		}, parentID, date);
	}

	/** The price of the employment starting on the date, or null. */
	public WearerEmpPrice getWearerEmpPrice(long wearerEmploymentID, Date startDate) throws ServerArchipelException {
		// Needs an exact start date; no order is given, so if two rows share that date the
		// database decides which one is returned.
		return BillingSql.first("select " + FIELDS + " from WEAREREMPPRICE where WEAREREMPLOYMENT_ID = ? and STARTDATE = ?", rs -> {
			WearerEmpPrice price = new WearerEmpPrice();
			readDataIntoObject(rs, price, 1);
			return price;
		}, wearerEmploymentID, startDate);
	}
}
