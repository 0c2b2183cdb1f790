/*
 * Reads and writes PICKEDUPCONTAINERS rows, each tying a quantity to a container type, a
 * distribution point, a stop and, optionally, a cleanroom batch customer. Single-row create,
 * store, load and criteria queries follow the PersistenceDelegate pattern, through bindRow and
 * readRow in COLUMNS order. Lookups by route control join STOP through BillingSql.list and reuse
 * readRow. Another query proposes zero-quantity rows for each stop from the containers found at
 * its customer's distribution points. A direct update changes the quantity of one row.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PickedUpContainers;
import obvatia.bl.ors.CleanroomBatchCustomer;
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
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDPickedUpContainers extends PersistenceDelegate<PickedUpContainers> {

	/**
	 * The distribution point is stored in DISTRIBUTIONPOINT_LINK_ID. The select method also
	 * derives its P.-prefixed column list from this string, so its order must match readRow.
	 */
	private static final String COLUMNS = "CLEANROOMBATCHCUSTOMER_ID, CONTAINERTYPE_ID, DISTRIBUTIONPOINT_LINK_ID, STOP_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";

	public PDPickedUpContainers() {
		// The count 8 is the key plus the seven COLUMNS entries.
		CREATE = "insert into PICKEDUPCONTAINERS (PICKEDUPCONTAINERS_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		// bindRow fills 1 to 7, so the key goes to 8.
		STORE = "update PICKEDUPCONTAINERS set CLEANROOMBATCHCUSTOMER_ID = ?, CONTAINERTYPE_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, STOP_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKEDUPCONTAINERS_ID = ?";
		LOAD = "select " + COLUMNS + " from PICKEDUPCONTAINERS where PICKEDUPCONTAINERS_ID = ?";
		REMOVE = "delete from PICKEDUPCONTAINERS where PICKEDUPCONTAINERS_ID = ?";
	}

	@Override
	public ArrayList<PickedUpContainers> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PickedUpContainers> list = new ArrayList<>();
		try {
			// The 0 = 0 term allows an optional " and " clause.
			String sqlStatement = "select PICKEDUPCONTAINERS_ID, " + COLUMNS + " from PICKEDUPCONTAINERS where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by PICKEDUPCONTAINERS_ID");
			// Values are bound only when a clause was appended.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The key is column 1, and the COLUMNS values start at 2.
				PickedUpContainers obj = new PickedUpContainers(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, a partial list comes back.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Other names map by rule; for example, "stop.id" becomes STOP_ID and "quantity" becomes
		// QUANTITY.
		if ("id".equals(property)) {
			return "PICKEDUPCONTAINERS_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickedUpContainers obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			// The statement is the caller's and remains open.
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, PickedUpContainers obj, int idx) throws SQLException {
		// getLong returns 0 for NULL, so wasNull is checked right after this read to tell the two
		// apart.
		long cleanroomBatchCustomerID = rs.getLong(idx++);
		// Only the batch customer is tested for NULL. The following three references read a NULL
		// as an object with id 0.
		obj.setCleanroomBatchCustomer(rs.wasNull() ? null : new CleanroomBatchCustomer(cleanroomBatchCustomerID));
		obj.setContainerType(new ContainerType(rs.getLong(idx++)));
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setStop(new Stop(rs.getLong(idx++)));
		obj.setQuantity(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns 9 when reading starts at 2.
		return idx;
	}

	private int bindRow(PreparedStatement stmt, PickedUpContainers obj, long sysUserID, int idx) throws SQLException {
		// Each of the four references binds SQL NULL typed NUMERIC when it is missing on the
		// object.
		stmt.setObject(idx++, obj.getCleanroomBatchCustomer() != null ? (Object) obj.getCleanroomBatchCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getContainerType() != null ? (Object) obj.getContainerType().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStop() != null ? (Object) obj.getStop().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, PickedUpContainers obj, long sysUserID) throws Exception {
		// The key is fetched first, bound at 1, and returned.
		long id = getTableNextID(Transaction.getConnection(), "PICKEDUPCONTAINERS");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickedUpContainers obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the key no longer has a row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The replace call turns "A, B" into "A, P.B", and the leading "P." covers the first column.
	 * For example, the list starts "P.CLEANROOMBATCHCUSTOMER_ID, P.CONTAINERTYPE_ID". The where
	 * text must use the S and P aliases, and params bind in order. Rows come sorted by stop
	 * number, then by container type.
	 */
	private List<PickedUpContainers> select(String where, Object... params) throws ServerArchipelException {
		return BillingSql.list("select P.PICKEDUPCONTAINERS_ID, P." + COLUMNS.replace(", ", ", P.") + " from PICKEDUPCONTAINERS P, STOP S where S.STOP_ID = P.STOP_ID and " + where
				+ " order by S.STOPNUMBER, P.CONTAINERTYPE_ID", rs -> {
					PickedUpContainers p = new PickedUpContainers(rs.getLong(1));
					// The key is column 1, and the prefixed columns follow in COLUMNS order from
					// index 2.
					readRow(rs, p, 2);
					return p;
				}, params);
	}

	public List<PickedUpContainers> findContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException {
		// The route control id and then the customer id fill the two placeholders in order.
		return select("S.ROUTECONTROL_ID = ? and S.CUSTOMER_LINK_ID = ?", routeControl.getID(), customer.getID());
	}

	public List<PickedUpContainers> findContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		return select("S.ROUTECONTROL_ID = ?", routeControl.getID());
	}

	/**
	 * One row (quantity 0) per stop of the route control, distribution point and container type
	 * of the containers out at the distribution points of the stops' customers.
	 */
	public List<PickedUpContainers> findContainerPickupToAddToRouteControl(RouteControl routeControl) throws ServerArchipelException {
		// Joins each stop of the route control to its customer's departments. It then takes the
		// distribution points of those departments at the stop's delivery point, and the
		// containers at those points. distinct collapses several containers of one type into one
		// row. For example, three type 5 containers at one point for stop 10 give a single row.
		return BillingSql.list("select distinct S.STOP_ID, C.DISTRIBUTIONPOINT_ID, C.CONTAINERTYPE_ID from STOP S, DISTRIBUTIONPOINT DP, DEPARTMENT D, CONTAINER C"
				+ " where S.ROUTECONTROL_ID = ? and D.CUSTOMER_ID = S.CUSTOMER_LINK_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID"
				+ " and C.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID order by S.STOP_ID, C.CONTAINERTYPE_ID", rs -> {
					// The no-argument constructor is used, so no row key is set, and only the
					// stop, point, type and quantity are filled.
					PickedUpContainers p = new PickedUpContainers();
					p.setStop(new Stop(rs.getLong(1)));
					p.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
					p.setContainerType(new ContainerType(rs.getLong(3)));
					p.setQuantity(0);
					return p;
				}, routeControl.getID());
	}

	public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
		// Binds the quantity, the current user, the current time and the row key in placeholder
		// order. The updated row count is not checked.
		BillingSql.update("update PICKEDUPCONTAINERS set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKEDUPCONTAINERS_ID = ?", quantity, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), pickedUpContainers.getID());
	}
}
