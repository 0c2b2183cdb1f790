/*
 * Persists service teams in SERVICETEAM and lists them by selection criteria. read maps a SELECT
 * row from column 2 onward, so each caller must set the ID from column 1 first: loadInfo already
 * holds the ID it was asked for, and query builds each object from that column. create takes a
 * fresh ID from the table before inserting, and create and store share bind for the five non-key
 * columns.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.ServiceTeam;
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
 * The service teams of the customers, with the address their goods are sorted to.
 */
@Repository
public class PDServiceTeam extends PersistenceDelegate<ServiceTeam> {

	private static final String SELECT = "select SERVICETEAM_ID, CODE, DESCRIPTION, SORTADDRESS, SYSTEMUSER_ID, TIMESTAMP from SERVICETEAM";

	public PDServiceTeam() {
		CREATE = "insert into SERVICETEAM (SERVICETEAM_ID, CODE, DESCRIPTION, SORTADDRESS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update SERVICETEAM set CODE = ?, DESCRIPTION = ?, SORTADDRESS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SERVICETEAM_ID = ?";
		LOAD = SELECT + " where SERVICETEAM_ID = ?";
		REMOVE = "delete from SERVICETEAM where SERVICETEAM_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ServiceTeam obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			// The statement is closed here along with the result set, so it cannot be reused after
			// loadInfo returns.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, ServiceTeam obj) throws SQLException {
		// Column 1 is SERVICETEAM_ID, which is left to the caller.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setSortAddress(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * Nothing is loaded beyond the row that loadInfo reads.
	 */
	@Override
	public void loadDetails(ServiceTeam obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ServiceTeam obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SERVICETEAM");
		obj.setID(id);
		stmt.setLong(1, id);
		// bind fills placeholders 2 to 6 after the ID in placeholder 1.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ServiceTeam obj, long sysUserID) throws Exception {
		// bind fills placeholders 1 to 5 and returns 6, the WHERE SERVICETEAM_ID placeholder. An
		// update that matches no row raises vendor code 1403.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ServiceTeam obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		stmt.setString(index++, obj.getSortAddress());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<ServiceTeam> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<ServiceTeam> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<ServiceTeam> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// Without criteria, both the WHERE clause and the binding are skipped, so all teams
			// are returned. orderBy is appended as SQL text.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ServiceTeam obj = new ServiceTeam(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Failures are passed to ExceptionHandlerServer.handle, and rs and stmt are closed
			// either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
