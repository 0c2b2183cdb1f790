/*
 * Reads and writes SERVICEEVENTCHARGE rows, each with a status, a type and the invoice line that
 * carries it. The constructor sets the statement texts for the inherited delegate, and bind and
 * readDataIntoObject share the column order that create, store and loadInfo rely on.
 * setServiceEventChargeToInvoiced moves the open charges on the invoice lines of invoiced
 * adjustments to the invoiced status.
 */
package obvatia.dal.customer.serviceevent;

import obvatia.bl.customer.serviceevent.ServiceEventCharge;
import obvatia.bl.invgen.line.serviceevent.SECRentalQtyAdjustmentForInvoiceDTO;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDServiceEventCharge extends PersistenceDelegate<ServiceEventCharge> {

	public PDServiceEventCharge() {
		TABLE_FIELDS = "SERVICEEVENTCHARGE_ID, STATUS, TYPE, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from SERVICEEVENTCHARGE where SERVICEEVENTCHARGE_ID = ?";
		CREATE = "insert into SERVICEEVENTCHARGE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update SERVICEEVENTCHARGE set STATUS = ?, TYPE = ?, INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SERVICEEVENTCHARGE_ID = ?";
		REMOVE = "delete from SERVICEEVENTCHARGE where SERVICEEVENTCHARGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SERVICEEVENTCHARGE where SERVICEEVENTCHARGE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ServiceEventCharge obj, long sysUserID) throws Exception {
		// The id goes to placeholder 1 and onto obj; bind fills placeholders 2 to 6 of the 6 in
		// CREATE.
		long id = getTableNextID(Transaction.getConnection(), "SERVICEEVENTCHARGE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ServiceEventCharge obj, long sysUserID) throws Exception {
		// bind fills placeholders 1 to 5 and returns 6, the index of the id in the where clause of
		// STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * INVOICELINE_ID is always bound as a number, never NULL; the audit columns get the caller's
	 * user and the current time.
	 */
	private int bind(PreparedStatement stmt, ServiceEventCharge obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getStatus());
		stmt.setInt(idx++, obj.getType());
		stmt.setLong(idx++, obj.getInvoiceLineID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ServiceEventCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ServiceEventCharge obj, int idx) throws SQLException {
		obj.setStatus(rs.getInt(idx++));
		obj.setType(rs.getInt(idx++));
		// getLong gives 0 for a NULL INVOICELINE_ID.
		obj.setInvoiceLineID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Sets the open service event charges (status 0) recorded on the invoice lines of the
	 * invoiced adjustments to invoiced (status 1).
	 */
	public void setServiceEventChargeToInvoiced(List<SECRentalQtyAdjustmentForInvoiceDTO> invoicedAdjustments) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only rows still at status 0 change, so charges already at 1 keep their audit
			// columns, and a second adjustment on the same invoice line updates nothing.
			stmt = con.prepareStatement("update SERVICEEVENTCHARGE set STATUS = 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ? and STATUS = 0");
			// There is one update per adjustment on the one prepared statement, and an empty list
			// changes nothing.
			for (SECRentalQtyAdjustmentForInvoiceDTO adjustment : invoicedAdjustments) {
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(3, adjustment.getInvoiceLine().getID());
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
