/*
 * Persists CLIENTDELNOTELINEDELAYED rows, each linking a delivered client delivery note line to a
 * delivery line with a credit date. The constructor sets the SQL strings that the
 * PersistenceDelegate base prepares and passes to create, store and loadInfo. Every read maps rows
 * through readDataIntoObject, whose column order follows TABLE_FIELDS. getCollection runs a select
 * filtered by SelectionCriteria.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDelNoteLineDelayed;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDelNoteLineDelayed extends PersistenceDelegate<ClientDelNoteLineDelayed> {

	public PDClientDelNoteLineDelayed() {
		// create binds and readDataIntoObject reads in the order of this list; its six columns
		// match getParams(6).
		TABLE_FIELDS = "CLIENTDELNOTELINEDELAYED_ID, CREDITDATE, DELIVEREDLINE_ID, DELIVERYLINE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CLIENTDELNOTELINEDELAYED (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTDELNOTELINEDELAYED where CLIENTDELNOTELINEDELAYED_ID = ?";
		STORE = "update CLIENTDELNOTELINEDELAYED set CREDITDATE = ?, DELIVEREDLINE_ID = ?, DELIVERYLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELNOTELINEDELAYED_ID = ?";
		REMOVE = "delete from CLIENTDELNOTELINEDELAYED where CLIENTDELNOTELINEDELAYED_ID = ?";
		TABLENAME = "CLIENTDELNOTELINEDELAYED";
	}

	@Override
	public long create(PreparedStatement stmt, ClientDelNoteLineDelayed obj, long sysUserID) throws Exception {
		// The new ID is set on obj before binding, so the inserted row and the caller's object
		// carry the same value.
		obj.setID(getTableNextID(Transaction.getConnection(), "CLIENTDELNOTELINEDELAYED"));
		BillingSql.bind(stmt, obj.getID(), obj.getCreditDate(), PDRowSupport.id(obj.getDeliveredLine()), PDRowSupport.id(obj.getDeliveryLine()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ClientDelNoteLineDelayed obj, long sysUserID) throws Exception {
		// The ID is bound last because it fills the where clause of STORE.
		BillingSql.bind(stmt, obj.getCreditDate(), PDRowSupport.id(obj.getDeliveredLine()), PDRowSupport.id(obj.getDeliveryLine()), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the record is gone, and an SQLException is raised.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientDelNoteLineDelayed obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ClientDelNoteLineDelayed obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCreditDate(rs.getDate(idx++));
		// Both references point to ClientDeliveryNoteLine rows; starting at 1, they are read from
		// columns 3 and 4.
		obj.setDeliveredLine(PDRowSupport.ref(rs, idx++, ClientDeliveryNoteLine::new));
		obj.setDeliveryLine(PDRowSupport.ref(rs, idx++, ClientDeliveryNoteLine::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<ClientDelNoteLineDelayed> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object, or one that yields no where text, selects the whole table.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<ClientDelNoteLineDelayed> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CLIENTDELNOTELINEDELAYED" + (where == null ? "" : " where " + where) + " order by CLIENTDELNOTELINEDELAYED_ID");
			// Variables are bound only when a where clause was added, because the plain select has
			// no placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					ClientDelNoteLineDelayed obj = new ClientDelNoteLineDelayed();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer; the statement is closed in finally, and the
			// result set closes through try-with-resources.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}
}
