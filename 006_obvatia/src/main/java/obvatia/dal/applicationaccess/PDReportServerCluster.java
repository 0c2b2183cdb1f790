/*
 * Maps report server clusters to rows of REPORTSERVERCLUSTER, with their description, report type,
 * active and default flags and round-robin value. read and bind share the column order DESCRIPTION
 * through TIMESTAMP; create binds the ID first and store binds it last. canBeDisconected and
 * countRSCDefault both look at the DEFAULTSERVERCLUSTER flag. The first keeps at least one default
 * cluster in place, and the second counts the default clusters.
 */
package obvatia.dal.applicationaccess;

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
 * Clusters of report servers; a dialog or workstation may name the cluster its reports run on, else the default
 * cluster is used.
 */
@Repository
public class PDReportServerCluster extends PersistenceDelegate<ReportServerCluster> {

	/**
	 * read expects the ID in column 1 and the other columns in this order.
	 */
	private static final String SELECT = "select REPORTSERVERCLUSTER_ID, DESCRIPTION, REPORTTYPE, ACTIVE, DEFAULTSERVERCLUSTER, ROUNDROBIN, SYSTEMUSER_ID, TIMESTAMP from REPORTSERVERCLUSTER";

	public PDReportServerCluster() {
		// There are eight placeholders: the ID, plus the seven values bind writes at positions 2
		// to 8.
		CREATE = "insert into REPORTSERVERCLUSTER (REPORTSERVERCLUSTER_ID, DESCRIPTION, REPORTTYPE, ACTIVE, DEFAULTSERVERCLUSTER, ROUNDROBIN, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		// bind fills positions 1 to 7, and the ID takes position 8.
		STORE = "update REPORTSERVERCLUSTER set DESCRIPTION = ?, REPORTTYPE = ?, ACTIVE = ?, DEFAULTSERVERCLUSTER = ?, ROUNDROBIN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPORTSERVERCLUSTER_ID = ?";
		LOAD = SELECT + " where REPORTSERVERCLUSTER_ID = ?";
		REMOVE = "delete from REPORTSERVERCLUSTER where REPORTSERVERCLUSTER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReportServerCluster obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises an SQLException.
			if (!rs.next()) {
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
	static void read(ResultSet rs, ReportServerCluster obj) throws SQLException {
		int index = 2;
		obj.setDescription(rs.getString(index++));
		obj.setReportType(rs.getInt(index++));
		// Only "Y" reads as true for both flags; NULL or "N" read as false.
		obj.setActive("Y".equals(rs.getString(index++)));
		obj.setDefaultServerCluster("Y".equals(rs.getString(index++)));
		// This is read as an int, so a NULL value reads as 0.
		obj.setRoundRobin(rs.getInt(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(ReportServerCluster obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ReportServerCluster obj, long sysUserID) throws Exception {
		// The object gets its ID before executeUpdate runs.
		long id = getTableNextID(Transaction.getConnection(), "REPORTSERVERCLUSTER");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ReportServerCluster obj, long sysUserID) throws Exception {
		// bind returns 8, the position of the where clause's ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// An update that changes no row reports the ID as missing.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ReportServerCluster obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getDescription());
		stmt.setInt(index++, obj.getReportType());
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setString(index++, obj.isDefaultServerCluster() ? "Y" : "N");
		stmt.setInt(index++, obj.getRoundRobin());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current time.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<ReportServerCluster> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The clusters come back ordered by description.
		return query(sc, "DESCRIPTION");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<ReportServerCluster> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<ReportServerCluster> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null where text means no criteria: no where clause, no binding, and all clusters
			// are read.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReportServerCluster obj = new ReportServerCluster(rs.getLong(1));
				read(rs, obj);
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

	/**
	 * A cluster can be taken out unless it is the last default cluster.
	 */
	public boolean canBeDisconected(long reportServerClusterID, boolean isDefault) throws ServerArchipelException {
		// A non-default cluster returns true without a query; a default one returns true only if
		// another cluster is flagged as default. With clusters 1 and 2 both default, asking about
		// 1 finds 2 and gives true; with only 1 as default, it gives false.
		return !isDefault || SqlRunner.exists("select 1 from REPORTSERVERCLUSTER where DEFAULTSERVERCLUSTER = 'Y' and REPORTSERVERCLUSTER_ID <> ?",
				reportServerClusterID);
	}

	public long countRSCDefault() throws ServerArchipelException {
		// 0 is the fallback if the count query yields no row.
		return SqlRunner.firstLong("select count(*) from REPORTSERVERCLUSTER where DEFAULTSERVERCLUSTER = 'Y'", 0);
	}

}
