/*
 * Reads and writes application-server clusters and their shut-down state. create, store and
 * loadInfo receive a statement for CREATE, STORE or LOAD and bind and run it, with bind shared by
 * create and store so their column order stays in step. loadDetails lists the member servers from
 * APPSERVERCLUSTERCONTENT joined to APPLICATIONSERVER. The shut-down methods read and write
 * SHUTDOWNMESSAGE and SHUTDOWNTIME, and a non-null SHUTDOWNTIME is what isClusterUp and
 * getClusterShutDownTimeForServer treat as shut down.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DummyAppServerCluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Clusters of application servers that share the scheduled processes: the master server, and the
 * shut-down time and message set when the cluster is taken down.
 */
@Repository
public class PDAppServerCluster extends PersistenceDelegate<AppServerCluster> {

	public PDAppServerCluster() {
		CREATE = "insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CODE, MASTERAPPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(5) + ")";
		STORE = "update APPSERVERCLUSTER set CODE = ?, MASTERAPPLICATIONSERVER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where APPSERVERCLUSTER_ID = ?";
		LOAD = "select CODE, MASTERAPPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ?";
		REMOVE = "delete from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AppServerCluster cluster) throws Exception {
		stmt.setLong(1, cluster.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			cluster.setCode(rs.getString(1));
			long masterID = rs.getLong(2);
			// getLong returns 0 for a SQL NULL, so wasNull is what tells apart a cluster without a
			// master; such a cluster gets a null master instead of an ApplicationServer with ID 0.
			cluster.setMasterApplicationServer(rs.wasNull() ? null : new ApplicationServer(masterID));
			cluster.setSystemUserID(rs.getLong(3));
			cluster.setTimestamp(rs.getTimestamp(4));
		} finally {
			// Closes both the result set and the statement passed in, also when no row was found
			// and the 1403 exception is on its way out.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The servers of the cluster with their last status.
	 */
	@Override
	public void loadDetails(AppServerCluster cluster) throws ServerArchipelException {
		cluster.setAllApplicationServers(SqlRunner.list("select A.APPLICATIONSERVER_ID, A.SERVERNAME, A.SERVERPORT, A.SERVERKEY, C.ACTUALSTATUS "
				+ "from APPSERVERCLUSTERCONTENT C join APPLICATIONSERVER A on A.APPLICATIONSERVER_ID = C.APPLICATIONSERVER_ID "
				+ "where C.APPSERVERCLUSTER_ID = ? order by A.SERVERNAME, A.SERVERPORT", rs -> {
					AppServerClusterContent content = new AppServerClusterContent(rs.getLong(1));
					content.setServerName(rs.getString(2));
					content.setServerPort(rs.getInt(3));
					content.setServerKey(rs.getString(4));
					content.setActualStatus(rs.getInt(5));
					// Each member points back to this loaded cluster instance, and rows arrive
					// ordered by server name, then port.
					content.setAppServerCluster(cluster);
					return content;
				}, cluster.getID()));
	}

	@Override
	public long create(PreparedStatement stmt, AppServerCluster cluster, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "APPSERVERCLUSTER");
		cluster.setID(id);
		stmt.setLong(1, id);
		bind(stmt, cluster, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AppServerCluster cluster, long sysUserID) throws Exception {
		// bind starting at 1 sets CODE at 1, master at 2, user at 3 and timestamp at 4, and
		// returns 5, the position of the WHERE APPSERVERCLUSTER_ID placeholder. In create it
		// starts at 2, fills 2 to 5 after the ID, and its return value 6 is not used.
		stmt.setLong(bind(stmt, cluster, sysUserID, 1), cluster.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the four columns shared by CREATE and STORE from index on and returns the next free
	 * index. A missing master, or one whose ID is 0 or less, is written as NULL.
	 */
	private static int bind(PreparedStatement stmt, AppServerCluster cluster, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, cluster.getCode());
		if (cluster.getMasterApplicationServer() != null && cluster.getMasterApplicationServer().getID() > 0) {
			stmt.setLong(index++, cluster.getMasterApplicationServer().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * When the cluster of the server was shut down; null while it runs (or the server is in no
	 * cluster).
	 */
	public Timestamp getClusterShutDownTimeForServer(long applicationServerId) throws ServerArchipelException {
		// Only clusters with a SHUTDOWNTIME are joined, so a server in a running cluster and a
		// server in no cluster both give null; the first matching row is returned.
		return SqlRunner.first("select S.SHUTDOWNTIME from APPSERVERCLUSTER S join APPSERVERCLUSTERCONTENT C "
				+ "on C.APPSERVERCLUSTER_ID = S.APPSERVERCLUSTER_ID where C.APPLICATIONSERVER_ID = ? and S.SHUTDOWNTIME is not null",
				rs -> rs.getTimestamp(1), applicationServerId);
	}

	/**
	 * Whether the cluster exists and was not shut down.
	 */
	public boolean isClusterUp(long appServerClusterID) throws ServerArchipelException {
		return SqlRunner.exists("select 1 from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ? and SHUTDOWNTIME is null", appServerClusterID);
	}

	/**
	 * The shut-down message of every cluster, by cluster ID.
	 */
	public DummyAppServerCluster loadAllShutDownClusterMessages() throws ServerArchipelException {
		Map<Long, String> messages = new HashMap<>();
		// The row mapper's result is not used; the rows are collected in messages, which holds
		// every cluster, with null for a cluster without a message.
		SqlRunner.list("select APPSERVERCLUSTER_ID, SHUTDOWNMESSAGE from APPSERVERCLUSTER", rs -> messages.put(rs.getLong(1), rs.getString(2)));
		DummyAppServerCluster clusters = new DummyAppServerCluster();
		clusters.setShutDownMessages(messages);
		return clusters;
	}

	/**
	 * Stores the shut-down messages; a cluster with a message is shut down from now on, one
	 * without runs again.
	 */
	public void storeAllShutDownClusterMessages(DummyAppServerCluster dummyCluster) throws ServerArchipelException {
		if (dummyCluster == null || dummyCluster.getShutDownMessages() == null) {
			return;
		}
		// One timestamp is taken before the loop, so all clusters shut down in one call share the
		// same SHUTDOWNTIME.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (Map.Entry<Long, String> entry : dummyCluster.getShutDownMessages().entrySet()) {
			// A null or empty message counts as not shut down: both columns are set to NULL, so
			// isClusterUp is true again for that cluster. For example, {3 -> "Maintenance", 4 ->
			// ""} sets cluster 3's time to now and clears cluster 4.
			boolean shutDown = entry.getValue() != null && !entry.getValue().isEmpty();
			SqlRunner.update("update APPSERVERCLUSTER set SHUTDOWNMESSAGE = ?, SHUTDOWNTIME = ? where APPSERVERCLUSTER_ID = ?",
					shutDown ? entry.getValue() : null, shutDown ? now : null, entry.getKey());
		}
	}
}
