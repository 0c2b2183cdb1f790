/*
 * Maps the dated prices of an emblem template line to rows of EMBLEMTEMPLATELINEPRICE as children
 * of that line, each with a start and an end date. The base class gets the insert, update and
 * delete texts, and this class binds values, loads rows, and takes the parent ID from the price's
 * line. getActualPrice picks the row in force on a date.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplateLinePrice;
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
 * Prices of an emblem template line, each from its start date.
 */
@Repository
public class PDEmblemTemplateLinePrice extends PDPOChild<EmblemTemplateLinePrice> {

	/**
	 * The parent column EMBLEMTEMPLATELINE_ID is not selected, so loaded prices do not get their
	 * line from the row.
	 */
	private static final String FIELDS = "EMBLEMTEMPLATELINEPRICE_ID, PRICE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDEmblemTemplateLinePrice() {
		// Seven placeholders: new ID, parent, price, start, end, user and timestamp, bound in that
		// order by create.
		super("insert into EMBLEMTEMPLATELINEPRICE (EMBLEMTEMPLATELINEPRICE_ID, EMBLEMTEMPLATELINE_ID, PRICE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")",
				"update EMBLEMTEMPLATELINEPRICE set PRICE = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATELINEPRICE_ID = ?",
				"delete from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINEPRICE_ID = ?");
		LOAD = "select " + FIELDS + " from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINEPRICE_ID = ?";
		REMOVE_ALL = "delete from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINE_ID = ?";
		TABLENAME = "EMBLEMTEMPLATELINEPRICE";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, EmblemTemplateLinePrice obj, long sysUserID) throws Exception {
		// The drawn ID is returned to the caller rather than set on the object.
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMTEMPLATELINEPRICE");
		BillingSql.bind(stmt, id, parentID, obj.getPrice(), obj.getStartDate(), obj.getEndDate(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, EmblemTemplateLinePrice obj, long sysUserID) throws Exception {
		// parentID is ignored, so store keeps a price on its original line.
		BillingSql.bind(stmt, obj.getPrice(), obj.getStartDate(), obj.getEndDate(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(EmblemTemplateLinePrice obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Prepared on the transaction's connection for each call and closed in finally even
			// after a failure.
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			// A missing row, reported as the code 1403 SQLException, ends up in
			// ExceptionHandlerServer.handle like any other error.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, EmblemTemplateLinePrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<EmblemTemplateLinePrice> loadAll(long parentID) throws ServerArchipelException {
		// Results are ordered by ID, not by start date.
		return BillingSql.list("select " + FIELDS + " from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINE_ID = ? order by EMBLEMTEMPLATELINEPRICE_ID", rs -> {
			EmblemTemplateLinePrice obj = new EmblemTemplateLinePrice();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The parent ID is read through the price's emblem template line, which must be set.
		return ((EmblemTemplateLinePrice) po).getEmblemTemplateLine().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "EmblemTemplateLinePrice " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, EmblemTemplateLinePrice obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The price of the parent in force today (latest start date not after today), or null. */
	public EmblemTemplateLinePrice getActualPrice(long parentID) throws ServerArchipelException {
		// The current date comes from the system clock in the default time zone.
		return getActualPrice(parentID, Date.valueOf(LocalDate.now()));
	}

	/** The price of the parent in force on the date, or null. */
	public EmblemTemplateLinePrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
		// Only STARTDATE decides the choice, and ENDDATE is not part of the filter. With starts on
		// day 2 and day 9, a query for day 8 returns the day 2 row, and a query for day 1 returns
		// null.
		return BillingSql.first("select " + FIELDS + " from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINE_ID = ? and STARTDATE <= ? order by STARTDATE desc", rs -> {
			EmblemTemplateLinePrice price = new EmblemTemplateLinePrice();
			readDataIntoObject(rs, price, 1);
			return price;
		}, parentID, date);
	}
}
