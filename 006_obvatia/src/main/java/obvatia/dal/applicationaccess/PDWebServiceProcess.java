/*
 * Maps WebServiceProcess objects to rows of the WEBSERVICEPROCESS table through the statement
 * texts the constructor sets for the PersistenceDelegate base class. The base class supplies the
 * prepared statements that loadInfo, create and store fill. read turns a row into an object and is
 * shared by the single load and by query, while bind writes the columns that insert and update
 * have in common. No details are loaded.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.webservice.WebServiceProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The processes web services can start.
 */
@Repository
public class PDWebServiceProcess extends PersistenceDelegate<WebServiceProcess> {

	/**
	 * The column order is the one read expects: the ID first, then code, description, system user
	 * and timestamp from index 2 on.
	 */
	private static final String SELECT = "select WEBSERVICEPROCESS_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from WEBSERVICEPROCESS";

	public PDWebServiceProcess() {
		// getParams is given the number of columns in the insert list, five.
		CREATE = "insert into WEBSERVICEPROCESS (WEBSERVICEPROCESS_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update WEBSERVICEPROCESS set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBSERVICEPROCESS_ID = ?";
		LOAD = SELECT + " where WEBSERVICEPROCESS_ID = ?";
		REMOVE = "delete from WEBSERVICEPROCESS where WEBSERVICEPROCESS_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebServiceProcess obj) throws Exception {
		// The ID to look up comes from the object, which read then fills in place.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with error code 1403, the same code
				// store uses when its update changes nothing.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, WebServiceProcess obj) throws SQLException {
		// Starts at 2 because the caller already knows column 1, the ID: loadInfo took it from the
		// object and query built the object from it.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(WebServiceProcess obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, WebServiceProcess obj, long sysUserID) throws Exception {
		// The new ID comes from the table's counter and is written into the object before the
		// insert runs.
		long id = getTableNextID(Transaction.getConnection(), "WEBSERVICEPROCESS");
		obj.setID(id);
		stmt.setLong(1, id);
		// With the ID at 1, bind fills code 2, description 3, system user 4 and timestamp 5; its
		// return value, 6, is not needed here.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebServiceProcess obj, long sysUserID) throws Exception {
		// Here bind fills code 1, description 2, system user 3 and timestamp 4, and returns 5, the
		// index of the where placeholder for the ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, WebServiceProcess obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		// The system user comes from the argument, not from the object.
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server clock at binding time, not the object's own timestamp, and
		// the object is not updated with it.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<WebServiceProcess> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<WebServiceProcess> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<WebServiceProcess> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// orderBy is joined into the SQL as text, so it must be a column name; getCollection
			// passes CODE.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				// Criteria values are bound only when a where clause was built.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebServiceProcess obj = new WebServiceProcess(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Errors in preparing, binding or reading go to ExceptionHandlerServer; if the handler
			// does not throw, the list built so far is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	public List<WebServiceProcess> getWebServiceProcessForComboBox() throws ServerArchipelException {
		// Passes no criteria and gets the rows ordered by code, as getCollection does.
		return getCollection(null);
	}

}
