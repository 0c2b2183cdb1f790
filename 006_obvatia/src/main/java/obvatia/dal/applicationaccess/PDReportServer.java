/*
 * Maps report servers to rows of REPORTSERVER, each server assigned to one report server cluster.
 * Reads join REPORTSERVERCLUSTER so that selection criteria can filter on the server's or the
 * cluster's ACTIVE flag through getDBColumnByProperty. Only the server ID and the cluster ID are
 * read back. New servers are inserted as active, and later stores change only the cluster and the
 * audit columns.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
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
 * The report servers of the report server clusters.
 */
@Repository
public class PDReportServer extends PersistenceDelegate<ReportServer> {

	/**
	 * This is an inner join, so a server whose cluster row does not exist is never returned.
	 */
	private static final String SELECT = "select R.REPORTSERVER_ID, R.REPORTSERVERCLUSTER_ID from REPORTSERVER R "
			+ "join REPORTSERVERCLUSTER C on C.REPORTSERVERCLUSTER_ID = R.REPORTSERVERCLUSTER_ID";

	public PDReportServer() {
		// ACTIVE is the literal 'Y', which leaves four placeholders: the ID, then bind's three
		// values at positions 2 to 4.
		CREATE = "insert into REPORTSERVER (REPORTSERVER_ID, REPORTSERVERCLUSTER_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'Y', ?, ?)";
		// ACTIVE is not part of the update; bind's three values take positions 1 to 3 and the ID
		// takes 4.
		STORE = "update REPORTSERVER set REPORTSERVERCLUSTER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPORTSERVER_ID = ?";
		LOAD = SELECT + " where R.REPORTSERVER_ID = ?";
		REMOVE = "delete from REPORTSERVER where REPORTSERVER_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The returned names use the R and C aliases of SELECT, so they work only with that query.
		if ("reportserverclusteractive".equals(property)) {
			return "C.ACTIVE";
		}
		return "active".equals(property) ? "R.ACTIVE" : null;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReportServer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises an SQLException.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Only the cluster's ID is filled in; its other fields stay unread.
			obj.setReportServerCluster(new ReportServerCluster(rs.getLong(2)));
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadDetails(ReportServer obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ReportServer obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "REPORTSERVER");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ReportServer obj, long sysUserID) throws Exception {
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ReportServer obj, long sysUserID, int index) throws SQLException {
		// The server must have a cluster; a null one throws a NullPointerException here.
		stmt.setLong(index++, obj.getReportServerCluster().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<ReportServer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<ReportServer> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null where text means no criteria and no binding, so all servers are read, ordered
			// by ID.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by R.REPORTSERVER_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReportServer obj = new ReportServer(rs.getLong(1));
				obj.setReportServerCluster(new ReportServerCluster(rs.getLong(2)));
				list.add(obj);
			}
		} catch (Exception e) {
			// The list is returned only if the handler returns normally.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
