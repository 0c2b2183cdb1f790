/*
 * Maps the dated default prices of a wearer function to rows of DEFAULTWEARERPRICE as children of
 * that function. The base class receives the insert, update and delete texts, and this class binds
 * values, loads one row or all rows of a function, and derives the parent ID from the price.
 * getActualPrice selects the price in force on a date, and the last method changes one price
 * matched on function, start date and old value.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.DefaultWearerPrice;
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
 * Default prices of a wearer function, each from its start date.
 */
@Repository
public class PDDefaultWearerPrice extends PDPOChild<DefaultWearerPrice> {

	/**
	 * WEARERFUNCTION_ID is not among these columns, so loaded prices do not get their function
	 * from the row.
	 */
	private static final String FIELDS = "DEFAULTWEARERPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDDefaultWearerPrice() {
		// The parent column is second in the insert, matching the bind order in create.
		super("insert into DEFAULTWEARERPRICE (DEFAULTWEARERPRICE_ID, WEARERFUNCTION_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update DEFAULTWEARERPRICE set PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEFAULTWEARERPRICE_ID = ?",
				"delete from DEFAULTWEARERPRICE where DEFAULTWEARERPRICE_ID = ?");
		LOAD = "select " + FIELDS + " from DEFAULTWEARERPRICE where DEFAULTWEARERPRICE_ID = ?";
		// REMOVE_ALL clears all prices of one wearer function.
		REMOVE_ALL = "delete from DEFAULTWEARERPRICE where WEARERFUNCTION_ID = ?";
		TABLENAME = "DEFAULTWEARERPRICE";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DefaultWearerPrice obj, long sysUserID) throws Exception {
		// The ID is returned to the caller and not written onto the object.
		long id = getTableNextID(Transaction.getConnection(), "DEFAULTWEARERPRICE");
		BillingSql.bind(stmt, id, parentID, obj.getPrice(), obj.getStartDate(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DefaultWearerPrice obj, long sysUserID) throws Exception {
		// The parent is not part of the update, so a price stays with the function it was created
		// for.
		BillingSql.bind(stmt, obj.getPrice(), obj.getStartDate(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(DefaultWearerPrice obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The statement is prepared anew on the transaction's connection and closed in finally
			// whether or not loading succeeds.
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			// Errors, including the code 1403 SQLException for a missing ID, go to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, DefaultWearerPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<DefaultWearerPrice> loadAll(long parentID) throws ServerArchipelException {
		// Rows come in ID order, which may differ from start-date order.
		return BillingSql.list("select " + FIELDS + " from DEFAULTWEARERPRICE where WEARERFUNCTION_ID = ? order by DEFAULTWEARERPRICE_ID", rs -> {
			DefaultWearerPrice obj = new DefaultWearerPrice();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Reads the parent through the price's wearer function, which must therefore be set.
		return ((DefaultWearerPrice) po).getWearerFunction().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "DefaultWearerPrice " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, DefaultWearerPrice obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The price of the parent in force today (latest start date not after today), or null. */
	public DefaultWearerPrice getActualPrice(long parentID) throws ServerArchipelException {
		// The current day uses the system clock and the JVM's default time zone.
		return getActualPrice(parentID, Date.valueOf(LocalDate.now()));
	}

	/** The price of the parent in force on the date, or null. */
	public DefaultWearerPrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
		// Sorting by start date descending and taking the first row gives the most recent start on
		// or before the date. Starts on day 3 and day 12 with a query for day 12 give the day 12
		// row, and a query for day 1 gives null.
		return BillingSql.first("select " + FIELDS + " from DEFAULTWEARERPRICE where WEARERFUNCTION_ID = ? and STARTDATE <= ? order by STARTDATE desc", rs -> {
			DefaultWearerPrice price = new DefaultWearerPrice();
			readDataIntoObject(rs, price, 1);
			return price;
		}, parentID, date);
	}

	/**
	 * Sets the price of the wearer function that starts on the date from the old value to the new one.
	 */
	public void updatePriceForWearerFunctionandStartDate(Double newPrice, Double oldPrice, Date startDate, long parentID) throws ServerArchipelException {
		// The old price is part of the where clause, so the update only applies while the stored
		// price still equals it. A null oldPrice never matches.
		BillingSql.update("update DEFAULTWEARERPRICE set PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERFUNCTION_ID = ? and STARTDATE = ? and PRICE = ?",
				newPrice, getSysUserID(), PDRowSupport.now(), parentID, startDate, oldPrice);
	}
}
