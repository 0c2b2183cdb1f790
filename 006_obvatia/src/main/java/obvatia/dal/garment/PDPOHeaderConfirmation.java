/*
 * Persists supplier confirmations of purchase order headers in POHEADERCONFIRMATION and reads the
 * latest one for an order. A header can have several confirmation rows. getConfirmationForPOH
 * treats the one with the highest ID as current, and createConfirmationForPO adds a new row from
 * the order's confirm date rather than changing an earlier one. create, store and
 * readDataIntoObject use the seven columns in TABLE_FIELDS order.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.POHeaderConfirmation;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

/**
 * Confirmations of a purchase order header by the supplier (POHEADERCONFIRMATION), with advanced purchasing.
 */
@Repository
public class PDPOHeaderConfirmation extends PersistenceDelegate<POHeaderConfirmation> {

	public PDPOHeaderConfirmation() {
		TABLE_FIELDS = "POHEADERCONFIRMATION_ID, CONFIRMATIONTIMESTAMP, CONFIRMEDDELIVERYDATE, CONFIRMATIONUSER_ID, PURCHASEORDERHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into POHEADERCONFIRMATION (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from POHEADERCONFIRMATION where POHEADERCONFIRMATION_ID = ?";
		STORE = "update POHEADERCONFIRMATION set CONFIRMATIONTIMESTAMP = ?, CONFIRMEDDELIVERYDATE = ?, CONFIRMATIONUSER_ID = ?, PURCHASEORDERHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where POHEADERCONFIRMATION_ID = ?";
		REMOVE = "delete from POHEADERCONFIRMATION where POHEADERCONFIRMATION_ID = ?";
		TABLENAME = "POHEADERCONFIRMATION";
	}

	@Override
	public long create(PreparedStatement stmt, POHeaderConfirmation obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "POHEADERCONFIRMATION"));
		// The values follow TABLE_FIELDS with the new ID first; in store the same values come
		// without the ID, which is bound last for the where clause.
		BillingSql.bind(stmt, obj.getID(), obj.getConfirmationTimestamp(), obj.getConfirmedDeliveryDate(), obj.getConfirmationUserID(), obj.getPurchaseOrderHeaderID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, POHeaderConfirmation obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getConfirmationTimestamp(), obj.getConfirmedDeliveryDate(), obj.getConfirmationUserID(), obj.getPurchaseOrderHeaderID(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means no confirmation has this ID, raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, POHeaderConfirmation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, POHeaderConfirmation obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// CONFIRMATIONTIMESTAMP is read with getDate, so the object gets a java.sql.Date, which
		// carries the day only.
		obj.setConfirmationTimestamp(rs.getDate(idx++));
		obj.setConfirmedDeliveryDate(rs.getDate(idx++));
		obj.setConfirmationUserID(rs.getLong(idx++));
		obj.setPurchaseOrderHeaderID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public POHeaderConfirmation getConfirmationForPOH(long purchaseOrderHeaderID) throws ServerArchipelException {
		// Highest ID wins: if a header has confirmations 11 and 14, row 14 is returned.
		return BillingSql.first("select " + getTableFields() + " from POHEADERCONFIRMATION where PURCHASEORDERHEADER_ID = ? order by POHEADERCONFIRMATION_ID desc",
				rs -> {
					POHeaderConfirmation pohc = new POHeaderConfirmation();
					readDataIntoObject(rs, pohc, 1);
					return pohc;
				}, purchaseOrderHeaderID);
	}

	/** Records the confirmation of the order (its confirm date) by the current user now. */
	public void createConfirmationForPO(PurchaseOrderHeader po) throws ServerArchipelException {
		POHeaderConfirmation pohc = new POHeaderConfirmation();
		pohc.setPurchaseOrderHeaderID(po.getID());
		pohc.setConfirmedDeliveryDate(po.getConfirmDate());
		// Only today's date, taken from the JVM's default time zone, is recorded as the
		// confirmation timestamp.
		pohc.setConfirmationTimestamp(Date.valueOf(LocalDate.now()));
		// The confirming user is the system user of the current session.
		pohc.setConfirmationUserID(getSysUserID());
		create(pohc);
	}
}
