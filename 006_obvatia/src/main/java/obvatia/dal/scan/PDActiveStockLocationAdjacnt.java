/*
 * Stores adjacency pairs in ACTIVESTOCKLOCATIONADJACNT through the PersistenceDelegate create,
 * store, load and remove flow; each pair links a stock location to a neighbouring one. readRow and
 * bindRow follow the order of COLUMNS. One extra query finds the pair that links a location to a
 * neighbour given by section and location code.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.ActiveStockLocationAdjacnt;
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
public class PDActiveStockLocationAdjacnt extends PersistenceDelegate<ActiveStockLocationAdjacnt> {

	private static final String COLUMNS = "ACTIVESTOCKLOCATION_ID, ADJACENTLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockLocationAdjacnt() {
		// Five placeholders: the ID, then the four COLUMNS values.
		CREATE = "insert into ACTIVESTOCKLOCATIONADJACNT (ACTIVESTOCKLOCATIONADJACNT_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update ACTIVESTOCKLOCATIONADJACNT set ACTIVESTOCKLOCATION_ID = ?, ADJACENTLOCATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKLOCATIONADJACNT_ID = ?";
		LOAD = "select " + COLUMNS + " from ACTIVESTOCKLOCATIONADJACNT where ACTIVESTOCKLOCATIONADJACNT_ID = ?";
		REMOVE = "delete from ACTIVESTOCKLOCATIONADJACNT where ACTIVESTOCKLOCATIONADJACNT_ID = ?";
	}

	@Override
	public ArrayList<ActiveStockLocationAdjacnt> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ActiveStockLocationAdjacnt> list = new ArrayList<>();
		try {
			// "0 = 0" lets the criteria be joined with " and " whether or not other conditions
			// exist.
			String sqlStatement = "select ACTIVESTOCKLOCATIONADJACNT_ID, " + COLUMNS + " from ACTIVESTOCKLOCATIONADJACNT where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by ACTIVESTOCKLOCATIONADJACNT_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockLocationAdjacnt obj = new ActiveStockLocationAdjacnt(rs.getLong(1));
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
			return "ACTIVESTOCKLOCATIONADJACNT_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocationAdjacnt obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// If no row has the ID, the load ends with an SQLException carrying code 1403 before
			// readRow runs.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ActiveStockLocationAdjacnt obj, int idx) throws SQLException {
		// Both references are wrapped without a null check, so a NULL column gives a location with
		// ID 0.
		obj.setActiveStockLocation(new ActiveStockLocation(rs.getLong(idx++)));
		obj.setAdjacentLocation(new ActiveStockLocation(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the four COLUMNS values from idx on and returns the next index. A missing location is
	 * bound as a NUMERIC NULL; the user comes from the argument and the timestamp from the clock.
	 */
	private int bindRow(PreparedStatement stmt, ActiveStockLocationAdjacnt obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getActiveStockLocation() != null ? (Object) obj.getActiveStockLocation().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getAdjacentLocation() != null ? (Object) obj.getAdjacentLocation().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocationAdjacnt obj, long sysUserID) throws Exception {
		// The ID goes to position 1 and the pair values to positions 2 to 5.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKLOCATIONADJACNT");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocationAdjacnt obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 4 and returns 5, where STORE expects the ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The adjacency of the location with the one known by section and location code, or null when they are not adjacent. */
	public ActiveStockLocationAdjacnt getActiveStockLocationAdjacent(long activeStockLocationID, String section, String location) throws ServerArchipelException {
		// The replace calls yield "A.ACTIVESTOCKLOCATION_ID, ADJACENTLOCATION_ID, A.SYSTEMUSER_ID,
		// A.TIMESTAMP". ACTIVESTOCKLOCATION has the three prefixed names too, while
		// ADJACENTLOCATION_ID does not contain the replaced text and stays bare. The search runs
		// one way only: it matches pairs whose first location is the given ID, so a pair stored
		// the other way round is not found.
		return obvatia.dal.billing.BillingSql.first("select A.ACTIVESTOCKLOCATIONADJACNT_ID, " + COLUMNS.replace("ACTIVESTOCKLOCATION_ID", "A.ACTIVESTOCKLOCATION_ID").replace("SYSTEMUSER_ID", "A.SYSTEMUSER_ID").replace("TIMESTAMP", "A.TIMESTAMP")
				+ " from ACTIVESTOCKLOCATIONADJACNT A, ACTIVESTOCKLOCATION L where A.ACTIVESTOCKLOCATION_ID = ? and L.ACTIVESTOCKLOCATION_ID = A.ADJACENTLOCATION_ID and L.SECTION = ? and L.LOCATION = ?",
				rs -> {
					ActiveStockLocationAdjacnt a = new ActiveStockLocationAdjacnt(rs.getLong(1));
					// Column 1 is the pair's ID, so readRow starts at 2.
					readRow(rs, a, 2);
					return a;
				}, activeStockLocationID, section, location);
	}
}
