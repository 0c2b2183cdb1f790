/*
 * Persists LOCALPRINTSERVER rows, each holding a code, description, host name, web server port and
 * protocol. It also answers how these servers tie to workstations. Loading, inserting and updating
 * go through the shared read and bind pair, and this table has no reference columns. The lookups
 * go through WORKSTATION in both directions: from a workstation to the print server it names, and
 * from a print server code to its workstations and their plants. A server is found by ID in the
 * first case and by CODE in the others.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LocalPrintServer;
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

import org.springframework.stereotype.Repository;

/**
 * The print servers at the sites that print the documents of the workstations linked to them.
 */
@Repository
public class PDLocalPrintServer extends PersistenceDelegate<LocalPrintServer> {

	/**
	 * Column 1 is the ID; read takes the other seven columns from index 2 in this order.
	 */
	private static final String SELECT = "select LOCALPRINTSERVER_ID, CODE, DESCRIPTION, HOSTNAME, WEBSRVPORTNUMBER, PROTOCOL, SYSTEMUSER_ID, TIMESTAMP from LOCALPRINTSERVER";

	public PDLocalPrintServer() {
		// Eight placeholders: the ID, then the seven columns bind fills from index 2.
		CREATE = "insert into LOCALPRINTSERVER (LOCALPRINTSERVER_ID, CODE, DESCRIPTION, HOSTNAME, WEBSRVPORTNUMBER, PROTOCOL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update LOCALPRINTSERVER set CODE = ?, DESCRIPTION = ?, HOSTNAME = ?, WEBSRVPORTNUMBER = ?, PROTOCOL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOCALPRINTSERVER_ID = ?";
		LOAD = SELECT + " where LOCALPRINTSERVER_ID = ?";
		REMOVE = "delete from LOCALPRINTSERVER where LOCALPRINTSERVER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LocalPrintServer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An unknown ID raises an SQLException.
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
	static void read(ResultSet rs, LocalPrintServer obj) throws SQLException {
		// Reading starts after the ID, which is already on the object.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setHostname(rs.getString(index++));
		// A NULL port reads as 0.
		obj.setWebsrvPort(rs.getInt(index++));
		obj.setProtocol(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(LocalPrintServer obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, LocalPrintServer obj, long sysUserID) throws Exception {
		// The ID is set on the object before the insert so the caller can use it.
		long id = getTableNextID(Transaction.getConnection(), "LOCALPRINTSERVER");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LocalPrintServer obj, long sysUserID) throws Exception {
		// bind fills seven columns from index 1 and returns 8, the where clause's ID placeholder.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row means no print server has this ID.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, LocalPrintServer obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		stmt.setString(index++, obj.getHostname());
		stmt.setInt(index++, obj.getWebsrvPort());
		stmt.setString(index++, obj.getProtocol());
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP always gets the current time.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<LocalPrintServer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<LocalPrintServer> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<LocalPrintServer> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// orderBy is concatenated, not bound, so it must be a column expression.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				// Values are bound only when a where clause was produced for them.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LocalPrintServer obj = new LocalPrintServer(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Errors go to the shared handler; the finally block closes the statement and result
			// set.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The print server the workstation prints on, null when it has none.
	 */
	public LocalPrintServer getLocalPrintServerForWorkstation(long workstationID) throws ServerArchipelException {
		// No row comes back when the workstation does not exist or has no print server, because
		// the subquery then yields NULL, which matches nothing.
		return SqlRunner.first(SELECT + " where LOCALPRINTSERVER_ID = (select W.LOCALPRINTSERVER_ID from WORKSTATION W where W.WORKSTATION_ID = ?)",
				rs -> {
					LocalPrintServer server = new LocalPrintServer(rs.getLong(1));
					read(rs, server);
					return server;
				}, workstationID);
	}

	/**
	 * The code of the plant of the workstations that use the print server, null when the print
	 * server does not exist.
	 */
	public String getPlantFromLocalPrintServer(String localPrintServerCode) throws ServerArchipelException {
		// This check separates an unknown code, which gives null, from a known server with no
		// plant, which gives an empty string.
		if (!SqlRunner.exists("select 1 from LOCALPRINTSERVER where CODE = ?", localPrintServerCode)) {
			return null;
		}
		// The min aggregate always returns one row, which is NULL when no linked workstation has a
		// plant. If the workstations sit in plants A and B, A is returned.
		String plant = SqlRunner.first("select min(P.CODE) from LOCALPRINTSERVER L join WORKSTATION W on W.LOCALPRINTSERVER_ID = L.LOCALPRINTSERVER_ID "
				+ "join PLANT P on P.PLANT_ID = W.PLANT_ID where L.CODE = ?", rs -> rs.getString(1), localPrintServerCode);
		// A server with no plant through its workstations gives an empty string.
		return plant == null ? "" : plant;
	}

	public boolean isLocalPrintServerLinkedToWorkstations(String localPrintServerCode) throws ServerArchipelException {
		// True as soon as one workstation references the server with this code.
		return SqlRunner.exists("select 1 from LOCALPRINTSERVER L join WORKSTATION W on W.LOCALPRINTSERVER_ID = L.LOCALPRINTSERVER_ID where L.CODE = ?",
				localPrintServerCode);
	}

}
