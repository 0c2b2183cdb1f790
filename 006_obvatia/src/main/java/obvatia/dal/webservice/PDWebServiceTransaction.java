/*
 * Records web service transactions in WEBSERVICETRANSACTION: an action, optional record and scan
 * IDs, and the system user and time of the change. create and store write record and scan IDs of 0
 * or less as NULL, and loadInfo reads NULL back as 0. So "none" is 0 on the object and NULL in the
 * table. updateScanID fills in the scan later, once the transaction row exists.
 */
package obvatia.dal.webservice;

import obvatia.bl.webservice.WebServiceTransaction;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The changes of records reported to the customers' web service (WEBSERVICETRANSACTION): the
 * action on the record and the scan that made it.
 */
@Repository
public class PDWebServiceTransaction extends PersistenceDelegate<WebServiceTransaction> {

	public PDWebServiceTransaction() {
		TABLE_FIELDS = "WEBSERVICETRANSACTION_ID, ACTION, RECORD_ID, SCAN_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into WEBSERVICETRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		// LOAD leaves out the ID column, so loadInfo reads ACTION from column 1; the ID already
		// sits on the object.
		LOAD = "select ACTION, RECORD_ID, SCAN_ID, SYSTEMUSER_ID, TIMESTAMP from WEBSERVICETRANSACTION where WEBSERVICETRANSACTION_ID = ?";
		STORE = "update WEBSERVICETRANSACTION set ACTION = ?, RECORD_ID = ?, SCAN_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBSERVICETRANSACTION_ID = ?";
		REMOVE = "delete from WEBSERVICETRANSACTION where WEBSERVICETRANSACTION_ID = ?";
		TABLENAME = "WEBSERVICETRANSACTION";
	}

	@Override
	public long create(PreparedStatement stmt, WebServiceTransaction obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "WEBSERVICETRANSACTION"));
		// Example: record ID 57 and scan ID 0 are written as 57 and NULL; the time comes from
		// PDRowSupport.now().
		BillingSql.bind(stmt, obj.getID(), obj.getAction(), obj.getRecordID() > 0 ? obj.getRecordID() : null, obj.getScanID() > 0 ? obj.getScanID() : null,
				sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WebServiceTransaction obj, long sysUserID) throws Exception {
		// Same mapping as create, with the ID bound last for the where clause.
		BillingSql.bind(stmt, obj.getAction(), obj.getRecordID() > 0 ? obj.getRecordID() : null, obj.getScanID() > 0 ? obj.getScanID() : null,
				sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebServiceTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			obj.setAction(rs.getString(1));
			// getLong returns 0 for NULL, so a missing record or scan ID comes back as 0, the
			// value create and store turn back into NULL.
			obj.setRecordID(rs.getLong(2));
			obj.setScanID(rs.getLong(3));
			obj.setSystemUserID(rs.getLong(4));
			obj.setTimestamp(rs.getTimestamp(5));
		}
	}

	/**
	 * Links the scan to the transaction once the scan is stored; nothing happens without a
	 * transaction (ID of 0 or less, as createWebServiceTransaction returns when the customer
	 * does not order garments through the web).
	 */
	public void updateScanID(long webServiceTransactionID, long scanID) throws ServerArchipelException {
		if (webServiceTransactionID <= 0)
			return;
		// The update also stamps the current system user and time; the row count is not checked,
		// so an unknown transaction ID changes nothing.
		BillingSql.update("update WEBSERVICETRANSACTION set SCAN_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBSERVICETRANSACTION_ID = ?",
				scanID, getSysUserID(), PDRowSupport.now(), webServiceTransactionID);
	}
}
