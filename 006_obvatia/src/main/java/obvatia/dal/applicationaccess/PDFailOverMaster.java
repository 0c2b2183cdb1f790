/*
 * Keeps the FAILOVERMASTER row of one application server cluster. The row's key is the cluster's
 * ID, and it names the server that is currently master. Nothing is generated: create inserts using
 * the ID the object already has, so the cluster must exist first. Each store rewrites the server
 * and sets TIMESTAMP to now, so a store refreshes the time the other servers watch.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.FailOverMaster;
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
 * The master of a cluster (the row has the cluster's ID); its timestamp is the master's last
 * access, which the other servers watch.
 */
@Repository
public class PDFailOverMaster extends PersistenceDelegate<FailOverMaster> {

	public PDFailOverMaster() {
		CREATE = "insert into FAILOVERMASTER (APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update FAILOVERMASTER set APPLICATIONSERVER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where APPSERVERCLUSTER_ID = ?";
		// The key is not selected, so the server ID, user and timestamp are in columns 1 to 3.
		LOAD = "select APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP from FAILOVERMASTER where APPSERVERCLUSTER_ID = ?";
		REMOVE = "delete from FAILOVERMASTER where APPSERVERCLUSTER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FailOverMaster master) throws Exception {
		stmt.setLong(1, master.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When the cluster has no master row, an SQLException with vendor code 1403 is
				// thrown.
				throw new SQLException("", "", 1403);
			}
			// The cluster reference is rebuilt from the object's own ID, because that ID is the
			// cluster key.
			master.setAppServerCluster(new AppServerCluster(master.getID()));
			master.setApplicationServer(new ApplicationServer(rs.getLong(1)));
			master.setSystemUserID(rs.getLong(2));
			master.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadDetails(FailOverMaster master) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, FailOverMaster master, long sysUserID) throws Exception {
		stmt.setLong(1, master.getID());
		// The application server must be set, or getID is called on null before anything is
		// inserted.
		stmt.setLong(2, master.getApplicationServer().getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// Returns the cluster ID that the caller supplied, since create makes no new key.
		return master.getID();
	}

	@Override
	public void store(PreparedStatement stmt, FailOverMaster master, long sysUserID) throws Exception {
		// The key is bound last, to position 4 of the where clause; if no row is updated, code
		// 1403 is thrown.
		stmt.setLong(1, master.getApplicationServer().getID());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(4, master.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}
}
