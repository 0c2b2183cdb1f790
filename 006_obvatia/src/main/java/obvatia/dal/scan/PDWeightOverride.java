/*
 * Maps WeightOverride objects to rows of WEIGHTOVERRIDE keyed by WEIGHTOVERRIDE_ID. The
 * constructor builds the insert, update, load and delete SQL from one column list, and readRow and
 * bindRow walk that list in the same order, so the SQL text, the reading and the binding must
 * change together. create and store fill statements they are handed, while getCollection prepares
 * its own filtered, ID-ordered query. Every write stamps the row with the passed system user and
 * the current time.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Container;
import obvatia.bl.scan.WeightOverride;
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
public class PDWeightOverride extends PersistenceDelegate<WeightOverride> {

	/**
	 * The order here fixes the column positions used by readRow, bindRow and STORE, so a column
	 * that is added or moved must be added or moved in all three.
	 */
	private static final String COLUMNS = "CALCULATEDWEIGHT, CONTAINER_ID, CUSTOMER_ID, OVERRIDETIMESTAMP, OVERRIDEUSER_ID, REALWEIGHT, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDWeightOverride() {
		// Ten placeholders: the generated ID followed by the nine columns of COLUMNS.
		CREATE = "insert into WEIGHTOVERRIDE (WEIGHTOVERRIDE_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		STORE = "update WEIGHTOVERRIDE set CALCULATEDWEIGHT = ?, CONTAINER_ID = ?, CUSTOMER_ID = ?, OVERRIDETIMESTAMP = ?, OVERRIDEUSER_ID = ?, REALWEIGHT = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHTOVERRIDE_ID = ?";
		LOAD = "select " + COLUMNS + " from WEIGHTOVERRIDE where WEIGHTOVERRIDE_ID = ?";
		REMOVE = "delete from WEIGHTOVERRIDE where WEIGHTOVERRIDE_ID = ?";
	}

	@Override
	public ArrayList<WeightOverride> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WeightOverride> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets the optional filter be appended with a plain "and",
			// whether or not there is a filter.
			String sqlStatement = "select WEIGHTOVERRIDE_ID, " + COLUMNS + " from WEIGHTOVERRIDE where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by WEIGHTOVERRIDE_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WeightOverride obj = new WeightOverride(rs.getLong(1));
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
		// Only the plain id maps to the table's own key; any other property is upper-cased, so
		// overrideUser.id gives OVERRIDEUSER_ID and realWeight gives REALWEIGHT.
		if ("id".equals(property)) {
			return "WEIGHTOVERRIDE_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeightOverride obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException with vendor code 1403 instead of
			// leaving the object unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, WeightOverride obj, int idx) throws SQLException {
		obj.setCalculatedWeight(rs.getDouble(idx++));
		long containerID = rs.getLong(idx++);
		// wasNull must be asked right after getLong, because getLong returns 0 for SQL NULL; a
		// NULL reference leaves the property null instead of an object with ID 0.
		obj.setContainer(rs.wasNull() ? null : new Container(containerID));
		long customerID = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		obj.setOverrideTimestamp(rs.getTimestamp(idx++));
		long overrideUserID = rs.getLong(idx++);
		obj.setOverrideUser(rs.wasNull() ? null : new SysUserProfile(overrideUserID));
		obj.setRealWeight(rs.getDouble(idx++));
		long workstationID = rs.getLong(idx++);
		obj.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the nine COLUMNS values from idx on and returns the next index; references use
	 * setObject with Types.NUMERIC, so an absent reference becomes a typed NULL.
	 */
	private int bindRow(PreparedStatement stmt, WeightOverride obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getCalculatedWeight());
		stmt.setObject(idx++, obj.getContainer() != null ? (Object) obj.getContainer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getOverrideTimestamp());
		stmt.setObject(idx++, obj.getOverrideUser() != null ? (Object) obj.getOverrideUser().getID() : null, Types.NUMERIC);
		stmt.setDouble(idx++, obj.getRealWeight());
		stmt.setObject(idx++, obj.getWorkstation() != null ? (Object) obj.getWorkstation().getID() : null, Types.NUMERIC);
		// The user and time written are the caller's sysUserID and the current clock, not the
		// values read into the object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, WeightOverride obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEIGHTOVERRIDE");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeightOverride obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		// bindRow started at 1 returns 10, which is the position of WEIGHTOVERRIDE_ID in STORE's
		// where clause.
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}
}
