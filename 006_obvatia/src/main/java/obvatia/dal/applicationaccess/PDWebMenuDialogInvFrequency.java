/*
 * Persists the invoice frequencies a web menu dialog is linked to, as child rows of that dialog
 * handled by the PDPOChild base class. The constructor hands insert, update and delete SQL to the
 * base and sets REMOVE_ALL to clear every row of one dialog. Reads go through read, which fills
 * the whole object from SELECT. create and store bind the parent ID given by the base rather than
 * the one on the object. getParentID tells the base which dialog an object belongs to.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebMenuDialogInvFrequency;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The invoice frequencies a web menu dialog is shown for.
 */
@Repository
public class PDWebMenuDialogInvFrequency extends PDPOChild<WebMenuDialogInvFrequency> {

	private static final String SELECT = "select WEBMENUDIALOGINVFREQUENCY_ID, WEBMENUDIALOG_ID, INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP from WEBMENUDIALOGINVFREQUENCY";

	public PDWebMenuDialogInvFrequency() {
		super("insert into WEBMENUDIALOGINVFREQUENCY (WEBMENUDIALOGINVFREQUENCY_ID, WEBMENUDIALOG_ID, INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")",
				"update WEBMENUDIALOGINVFREQUENCY set WEBMENUDIALOG_ID = ?, INVOICEFREQUENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBMENUDIALOGINVFREQUENCY_ID = ?",
				"delete from WEBMENUDIALOGINVFREQUENCY where WEBMENUDIALOGINVFREQUENCY_ID = ?");
		REMOVE_ALL = "delete from WEBMENUDIALOGINVFREQUENCY where WEBMENUDIALOG_ID = ?";
	}

	/**
	 * Unlike the other readers it starts at column 1 and sets the ID too, so loadAll can pass a
	 * new empty object. It sets the db flag to a blank and returns the object as the row mapper
	 * result.
	 */
	private static WebMenuDialogInvFrequency read(ResultSet rs, WebMenuDialogInvFrequency obj) throws SQLException {
		int index = 1;
		obj.setID(rs.getLong(index++));
		obj.setWebMenuDialogID(rs.getLong(index++));
		obj.setInvoiceFrequencyID(rs.getLong(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
		obj.setDbFlag(' ');
		return obj;
	}

	@Override
	public void load(WebMenuDialogInvFrequency obj) throws ServerArchipelException {
		// read returns the object for any found row, so a null result means no row matched; that
		// miss is reported with code 1403 through the exception handler.
		if (SqlRunner.first(SELECT + " where WEBMENUDIALOGINVFREQUENCY_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<WebMenuDialogInvFrequency> loadAll(long parentID) throws ServerArchipelException {
		return SqlRunner.list(SELECT + " where WEBMENUDIALOG_ID = ? order by WEBMENUDIALOGINVFREQUENCY_ID", rs -> read(rs, new WebMenuDialogInvFrequency()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WebMenuDialogInvFrequency obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEBMENUDIALOGINVFREQUENCY");
		obj.setID(id);
		// The parent ID is set on the object too, so the object matches the row that is inserted.
		obj.setWebMenuDialogID(parentID);
		stmt.setLong(1, id);
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WebMenuDialogInvFrequency obj, long sysUserID) throws Exception {
		stmt.setLong(bind(stmt, parentID, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Parameters are dialog, invoice frequency, system user and current server time; store then
	 * binds the ID at the returned position 5.
	 */
	private static int bind(PreparedStatement stmt, long parentID, WebMenuDialogInvFrequency obj, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, obj.getInvoiceFrequencyID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((WebMenuDialogInvFrequency) po).getWebMenuDialogID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "WebMenuDialogInvFrequency " + po.getID();
	}

	public List<WebMenuDialogInvFrequency> getAllInvoiceFrequenciesForWebMenuDialogID(long webMenuDialogID) throws ServerArchipelException {
		return loadAll(webMenuDialogID);
	}

	public List<Long> getInvoiceFrequencyIDsForWebMenuDialogID(long webMenuDialogID) throws ServerArchipelException {
		// Without an order by clause, the order of the IDs is left to the database.
		return SqlRunner.list("select INVOICEFREQUENCY_ID from WEBMENUDIALOGINVFREQUENCY where WEBMENUDIALOG_ID = ?", rs -> rs.getLong(1),
				webMenuDialogID);
	}

}
