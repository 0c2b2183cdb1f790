/*
 * Reads and writes CONTAINERSPERSTOP rows, each pairing a distribution point with a stop, as
 * ContainersPerStop objects. The constructor sets the inherited statements. create, store,
 * loadInfo and getCollection read through readRow and bind through bindRow in COLUMNS order.
 * getAllContainersPerStopForGrid lists the rows of one distribution point using the same readRow.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDContainersPerStop extends PersistenceDelegate<ContainersPerStop> {

	private static final String COLUMNS = "DISTRIBUTIONPOINT_ID, STOP_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDContainersPerStop() {
		// getParams(5) covers CONTAINERSPERSTOP_ID plus the four names in COLUMNS.
		CREATE = "insert into CONTAINERSPERSTOP (CONTAINERSPERSTOP_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update CONTAINERSPERSTOP set DISTRIBUTIONPOINT_ID = ?, STOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERSPERSTOP_ID = ?";
		LOAD = "select " + COLUMNS + " from CONTAINERSPERSTOP where CONTAINERSPERSTOP_ID = ?";
		REMOVE = "delete from CONTAINERSPERSTOP where CONTAINERSPERSTOP_ID = ?";
	}

	@Override
	public ArrayList<ContainersPerStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContainersPerStop> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets an optional criteria clause be appended with " and ".
			String sqlStatement = "select CONTAINERSPERSTOP_ID, " + COLUMNS + " from CONTAINERSPERSTOP where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CONTAINERSPERSTOP_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 holds the ID, so readRow starts at 2 here but at 1 in loadInfo, whose
				// LOAD selects no ID.
				ContainersPerStop obj = new ContainersPerStop(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "CONTAINERSPERSTOP_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContainersPerStop obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ContainersPerStop obj, int idx) throws SQLException {
		// getLong gives 0 for NULL, so a row without a distribution point or stop still yields
		// reference objects, with ID 0.
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setStop(new Stop(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * A null distribution point or stop binds SQL NULL. Starting at 1, the method returns 5, the
	 * key's index in STORE.
	 */
	private int bindRow(PreparedStatement stmt, ContainersPerStop obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStop() != null ? (Object) obj.getStop().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ContainersPerStop obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID and goes to index 1, so the columns start at 2.
		long id = getTableNextID(Transaction.getConnection(), "CONTAINERSPERSTOP");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContainersPerStop obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the row is gone, which is reported with the same 1403
		// SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The stops that deliver containers to the distribution point. */
	public ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
		// Only rows of the given distribution point are read, sorted by STOP_ID. readRow starts at
		// 2 because the ID comes first.
		return obvatia.dal.billing.BillingSql.list("select CONTAINERSPERSTOP_ID, " + COLUMNS + " from CONTAINERSPERSTOP where DISTRIBUTIONPOINT_ID = ? order by STOP_ID", rs -> {
			ContainersPerStop cps = new ContainersPerStop(rs.getLong(1));
			readRow(rs, cps, 2);
			return cps;
		}, distributionPointID);
	}
}
