/*
 * Maps the dated default prices of a standard inventory line to rows of DEFAULTWEARERINVPRICE as
 * children of that line. The base class receives the insert, update and delete texts, and this
 * class supplies the binding, the loading of one row or all rows of a parent, and the parent ID
 * taken from the price. getActualPrice picks the row in force on a date. The last method rewrites
 * one price, matched on parent, start date and old value.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.DefaultWearerInvPrice;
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
 * Default prices of a standard inventory line, each from its start date.
 */
@Repository
public class PDDefaultWearerInvPrice extends PDPOChild<DefaultWearerInvPrice> {

	/**
	 * FIELDS leaves out STANDARDINVENTORY_ID, so loaded prices do not get their parent line from
	 * this query.
	 */
	private static final String FIELDS = "DEFAULTWEARERINVPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDDefaultWearerInvPrice() {
		// The insert puts the parent column second, so create binds parentID right after the new
		// ID.
		super("insert into DEFAULTWEARERINVPRICE (DEFAULTWEARERINVPRICE_ID, STANDARDINVENTORY_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update DEFAULTWEARERINVPRICE set PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEFAULTWEARERINVPRICE_ID = ?",
				"delete from DEFAULTWEARERINVPRICE where DEFAULTWEARERINVPRICE_ID = ?");
		LOAD = "select " + FIELDS + " from DEFAULTWEARERINVPRICE where DEFAULTWEARERINVPRICE_ID = ?";
		// REMOVE_ALL deletes every price of one standard inventory line.
		REMOVE_ALL = "delete from DEFAULTWEARERINVPRICE where STANDARDINVENTORY_ID = ?";
		TABLENAME = "DEFAULTWEARERINVPRICE";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DefaultWearerInvPrice obj, long sysUserID) throws Exception {
		// The new ID stays local and is returned, not set on the object.
		long id = getTableNextID(Transaction.getConnection(), "DEFAULTWEARERINVPRICE");
		BillingSql.bind(stmt, id, parentID, obj.getPrice(), obj.getStartDate(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DefaultWearerInvPrice obj, long sysUserID) throws Exception {
		// parentID is not bound, so store never moves a price to another line.
		BillingSql.bind(stmt, obj.getPrice(), obj.getStartDate(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(DefaultWearerInvPrice obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// A new statement is prepared on the transaction's connection on each call and is
			// closed in finally, even when loading fails.
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			// Any failure, including the code 1403 SQLException for a missing row, is passed to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, DefaultWearerInvPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<DefaultWearerInvPrice> loadAll(long parentID) throws ServerArchipelException {
		// Ordered by ID, not by start date.
		return BillingSql.list("select " + FIELDS + " from DEFAULTWEARERINVPRICE where STANDARDINVENTORY_ID = ? order by DEFAULTWEARERINVPRICE_ID", rs -> {
			DefaultWearerInvPrice obj = new DefaultWearerInvPrice();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The parent comes from the price's standard inventory, so that reference must be set
		// before the price is saved.
		return ((DefaultWearerInvPrice) po).getStandardInventory().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "DefaultWearerInvPrice " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, DefaultWearerInvPrice obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The price of the parent in force today (latest start date not after today), or null. */
	public DefaultWearerInvPrice getActualPrice(long parentID) throws ServerArchipelException {
		// Today comes from the system clock in the JVM's default time zone.
		return getActualPrice(parentID, Date.valueOf(LocalDate.now()));
	}

	/** The price of the parent in force on the date, or null. */
	public DefaultWearerInvPrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
		// Descending start dates make the first row the latest one not after the date. With starts
		// on day 10 and day 20, asking for day 15 gives the day 10 row, and asking for day 5 gives
		// null. Two rows on the same start date come in an order the database chooses.
		return BillingSql.first("select " + FIELDS + " from DEFAULTWEARERINVPRICE where STANDARDINVENTORY_ID = ? and STARTDATE <= ? order by STARTDATE desc", rs -> {
			DefaultWearerInvPrice price = new DefaultWearerInvPrice();
			readDataIntoObject(rs, price, 1);
			return price;
		}, parentID, date);
	}

	/**
	 * Sets the price of the standard inventory line that starts on the date from the old value to the new one.
	 */
	public void updatePriceForWearerFunctionInvLineandStartDate(Double newPrice, Double oldPrice, Date startDate, long parentID) throws ServerArchipelException {
		// PRICE = ? makes the old value part of the match, so a row whose price has changed since
		// is left alone. A null oldPrice matches nothing, because = NULL is never true in SQL.
		BillingSql.update("update DEFAULTWEARERINVPRICE set PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STANDARDINVENTORY_ID = ? and STARTDATE = ? and PRICE = ?",
				newPrice, getSysUserID(), PDRowSupport.now(), parentID, startDate, oldPrice);
	}
}
