/*
 * Persists cluster membership rows, one per application server, keyed by APPLICATIONSERVER_ID
 * rather than by an ID of their own. create therefore uses the content's existing ID, the
 * server's, instead of drawing a new one. create and store share bind for the cluster, status,
 * user and time columns.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * The servers of a cluster with the status the master last saw for each; a row is found by the
 * server's ID (a server is in one cluster).
 */
@Repository
public class PDAppServerClusterContent extends PersistenceDelegate<AppServerClusterContent> {

	public PDAppServerClusterContent() {
		CREATE = "insert into APPSERVERCLUSTERCONTENT (APPLICATIONSERVER_ID, APPSERVERCLUSTER_ID, ACTUALSTATUS, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (" + getParams(5) + ")";
		STORE = "update APPSERVERCLUSTERCONTENT set APPSERVERCLUSTER_ID = ?, ACTUALSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where APPLICATIONSERVER_ID = ?";
		LOAD = "select APPSERVERCLUSTER_ID, ACTUALSTATUS, SYSTEMUSER_ID, TIMESTAMP from APPSERVERCLUSTERCONTENT where APPLICATIONSERVER_ID = ?";
		REMOVE = "delete from APPSERVERCLUSTERCONTENT where APPLICATIONSERVER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AppServerClusterContent content) throws Exception {
		stmt.setLong(1, content.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// The cluster is a placeholder holding only its ID; its code and master are not loaded
			// here.
			content.setAppServerCluster(new AppServerCluster(rs.getLong(1)));
			content.setActualStatus(rs.getInt(2));
			content.setSystemUserID(rs.getLong(3));
			content.setTimestamp(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadDetails(AppServerClusterContent content) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, AppServerClusterContent content, long sysUserID) throws Exception {
		// No new ID is drawn: the key is the server's ID already held by content, which is also
		// what create returns.
		stmt.setLong(1, content.getID());
		bind(stmt, content, sysUserID, 2);
		stmt.executeUpdate();
		return content.getID();
	}

	@Override
	public void store(PreparedStatement stmt, AppServerClusterContent content, long sysUserID) throws Exception {
		// bind starting at 1 fills cluster at 1, status at 2, user at 3 and time at 4, and returns
		// 5 for the WHERE APPLICATIONSERVER_ID placeholder; a zero update count raises the 1403
		// SQLException.
		stmt.setLong(bind(stmt, content, sysUserID, 1), content.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, AppServerClusterContent content, long sysUserID, int index) throws SQLException {
		// content must have a cluster set; a null cluster fails here with a NullPointerException
		// before anything is written.
		stmt.setLong(index++, content.getAppServerCluster().getID());
		stmt.setInt(index++, content.getActualStatus());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}
}
