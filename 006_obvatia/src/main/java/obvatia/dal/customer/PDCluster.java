/*
 * Maps Cluster objects to the CUSTOMERCLUSTER table through the usual PersistenceDelegate
 * statements, and adds a lookup of a customer's financial year start month. Single-row work shares
 * bind and readDataIntoObject, so the parameter and column order stays that of TABLE_FIELDS after
 * the ID. The lookup joins CUSTOMERSPERCLUSTER to find the customer's cluster for one invoice
 * frequency.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Cluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDCluster extends PersistenceDelegate<Cluster> {

	public PDCluster() {
		TABLE_FIELDS = "CLUSTER_ID, CODE, DESCRIPTION, FINANCIALYEARSTART, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERCLUSTER where CLUSTER_ID = ?";
		CREATE = "insert into CUSTOMERCLUSTER (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CUSTOMERCLUSTER set CODE = ?, DESCRIPTION = ?, FINANCIALYEARSTART = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLUSTER_ID = ?";
		REMOVE = "delete from CUSTOMERCLUSTER where CLUSTER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCLUSTER where CLUSTER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Cluster obj, long sysUserID) throws Exception {
		// The table name passed is CUSTOMERCLUSTER, the table the statements use.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCLUSTER");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Cluster obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, Cluster obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		// FINANCIALYEARSTART is written as the object's int with no range check here.
		stmt.setInt(idx++, obj.getFinancialYearStart());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Cluster obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				// A missing row raises an SQLException with vendor code 1403, as an update of no
				// row does in store.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Cluster obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setFinancialYearStart(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The month the financial year starts in for the cluster of the customer that is invoiced
	 * with the given frequency; 1 (January) when the customer is in no such cluster.
	 */
	public int getClusterFinancialYearStart(long customerID, long invoiceFrequencyID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select CC.FINANCIALYEARSTART from CUSTOMERCLUSTER CC "
					+ " join CUSTOMERSPERCLUSTER CPC on CPC.CLUSTER_ID = CC.CLUSTER_ID "
					+ " where CPC.CUSTOMER_ID = ? and CC.INVOICEFREQUENCY_ID = ? ");
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceFrequencyID);
			rs = stmt.executeQuery();
			// Only the first row is looked at; with no order by, which of several matching
			// clusters comes first is up to the database. A value of 0, which getInt also gives
			// for NULL, falls through to 1 below.
			if (rs.next() && rs.getInt(1) > 0) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no row matched or the stored month was not above 0.
		return 1;
	}
}
