/*
 * Maps customer credit card history records to rows of CUSTOMERCREDITCARDHIST. The constructor
 * fills the SQL strings the persistence delegate base class uses, and each override binds or reads
 * one of those statements. Create and store share bind, so its column order must match
 * TABLE_FIELDS after the id and the SET list of STORE.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerCreditCardHist;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerCreditCardHist extends PersistenceDelegate<CustomerCreditCardHist> {

	public PDCustomerCreditCardHist() {
		TABLE_FIELDS = "CUSTOMERCREDITCARDHIST_ID, CUSTOMER_ID, DELETEDDATE, MASKEDCARDNUMBER, CARDEXPIRYMONTH, CARDEXPIRYYEAR, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERCREDITCARDHIST where CUSTOMERCREDITCARDHIST_ID = ?";
		CREATE = "insert into CUSTOMERCREDITCARDHIST (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update CUSTOMERCREDITCARDHIST set CUSTOMER_ID = ?, DELETEDDATE = ?, MASKEDCARDNUMBER = ?, CARDEXPIRYMONTH = ?, CARDEXPIRYYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERCREDITCARDHIST_ID = ?";
		REMOVE = "delete from CUSTOMERCREDITCARDHIST where CUSTOMERCREDITCARDHIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCREDITCARDHIST where CUSTOMERCREDITCARDHIST_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerCreditCardHist obj, long sysUserID) throws Exception {
		// The new id is set on the object before the insert so the caller holds it once the method
		// returns.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCREDITCARDHIST");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// The id took placeholder 1, so bind fills placeholders 2 to 8 in TABLE_FIELDS order.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerCreditCardHist obj, long sysUserID) throws Exception {
		// Bind fills the seven SET placeholders 1 to 7 and returns 8, the index of the id in the
		// where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has this id, which is reported as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The row's user and time stamp always come from sysUserID and the current clock, not from the
	 * object, and the next free index is returned.
	 */
	private int bind(PreparedStatement stmt, CustomerCreditCardHist obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setDate(idx++, obj.getDeletedDate());
		stmt.setString(idx++, obj.getMaskedCardNumber());
		stmt.setInt(idx++, obj.getCardExpiryMonth());
		stmt.setInt(idx++, obj.getCardExpiryYear());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerCreditCardHist obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Starting at column 2 skips the id in column 1, which the object already holds.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerCreditCardHist obj, int idx) throws SQLException {
		obj.setCustomerID(rs.getLong(idx++));
		obj.setDeletedDate(rs.getDate(idx++));
		obj.setMaskedCardNumber(rs.getString(idx++));
		obj.setCardExpiryMonth(rs.getInt(idx++));
		obj.setCardExpiryYear(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
