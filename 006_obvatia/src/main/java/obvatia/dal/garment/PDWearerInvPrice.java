/*
 * Keeps the dated prices of a wearer inventory line in WEARERINVPRICE and answers which price
 * applies on a day. The same readDataIntoObject fills WearerInvPrice objects for load, loadAll and
 * the lookups, and create and store stamp the system user and current time on each write.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerInvPrice;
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
 * Prices of a wearer inventory line, each from its start date.
 */
@Repository
public class PDWearerInvPrice extends PDPOChild<WearerInvPrice> {

	/**
	 * The parent column WEARERINVENTORY_ID is left out, so prices read here have no inventory set.
	 */
	private static final String FIELDS = "WEARERINVPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDWearerInvPrice() {
		// The insert names the parent second, so create binds parentID right after the new ID; the
		// update leaves the parent as it is.
		super("insert into WEARERINVPRICE (WEARERINVPRICE_ID, WEARERINVENTORY_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update WEARERINVPRICE set PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVPRICE_ID = ?",
				"delete from WEARERINVPRICE where WEARERINVPRICE_ID = ?");
		LOAD = "select " + FIELDS + " from WEARERINVPRICE where WEARERINVPRICE_ID = ?";
		// One statement deletes all prices of an inventory line.
		REMOVE_ALL = "delete from WEARERINVPRICE where WEARERINVENTORY_ID = ?";
		TABLENAME = "WEARERINVPRICE";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WearerInvPrice obj, long sysUserID) throws Exception {
		// The caller gets the new ID only as the return value; obj keeps its old one.
		long id = getTableNextID(Transaction.getConnection(), "WEARERINVPRICE");
		BillingSql.bind(stmt, id, parentID, obj.getPrice(), obj.getStartDate(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WearerInvPrice obj, long sysUserID) throws Exception {
		// Binds price, start date, user and time, with the row ID last for the where clause; a row
		// count of zero raises an SQLException with vendor code 1403.
		BillingSql.bind(stmt, obj.getPrice(), obj.getStartDate(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(WearerInvPrice obj) throws ServerArchipelException {
		// Exceptions, including the missing-row SQLException from loadRow, are passed to
		// ExceptionHandlerServer; the statement is always closed in finally.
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
	 * Exactly one row is expected; none becomes an SQLException with vendor code 1403.
	 */
	private void loadRow(PreparedStatement stmt, WearerInvPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<WearerInvPrice> loadAll(long parentID) throws ServerArchipelException {
		// Sorted by ID, not by start date.
		return BillingSql.list("select " + FIELDS + " from WEARERINVPRICE where WEARERINVENTORY_ID = ? order by WEARERINVPRICE_ID", rs -> {
			WearerInvPrice obj = new WearerInvPrice();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The parent comes from the price's inventory line; a price without one throws a
		// NullPointerException.
		return ((WearerInvPrice) po).getWearerInventory().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "WearerInvPrice " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WearerInvPrice obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The price of the parent in force today (latest start date not after today), or null. */
	public WearerInvPrice getActualPrice(long parentID) throws ServerArchipelException {
		// Today's date without time, so a price starting today already applies.
		return getActualPrice(parentID, Date.valueOf(LocalDate.now()));
	}

	/** The price of the parent in force on the date, or null. */
	public WearerInvPrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
		// Rows starting on or before the date are sorted newest first and the first is taken.
		// Example: prices from day 3 and day 30; on day 29 the day-3 price applies, on day 30 the
		// day-30 one; before day 3 the result is null.
		return BillingSql.first("select " + FIELDS + " from WEARERINVPRICE where WEARERINVENTORY_ID = ? and STARTDATE <= ? order by STARTDATE desc", rs -> {
			WearerInvPrice price = new WearerInvPrice();
			readDataIntoObject(rs, price, 1);
			return price;
		}, parentID, date);
	}

	/** The price of the inventory line starting on the date, or null. */
	public WearerInvPrice getWearerInvPrice(long wearerInventoryID, Date startDate) throws ServerArchipelException {
		// Matches the start date exactly; with no ordering, duplicate start dates give whichever
		// row the database returns first.
		return BillingSql.first("select " + FIELDS + " from WEARERINVPRICE where WEARERINVENTORY_ID = ? and STARTDATE = ?", rs -> {
			WearerInvPrice price = new WearerInvPrice();
			readDataIntoObject(rs, price, 1);
			return price;
		}, wearerInventoryID, startDate);
	}
}
