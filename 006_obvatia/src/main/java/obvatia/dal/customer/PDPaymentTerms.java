/*
 * Persists payment terms in PAYMENTTERMS. Keys come from getTableNextID on create, and load adds a
 * description that depends on the session language. The constructor sets the inherited SQL. create
 * and store bind the nine non-key columns through bind. loadInfo reads them back through
 * readDataIntoObject and then reads the description from the column that follows.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDPaymentTerms extends PersistenceDelegate<PaymentTerms> {

	public PDPaymentTerms() {
		TABLE_FIELDS = "PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, DISCOUNTDAYS2, PAYMENTDISCOUNT2, PAYMENTTERMTYPE, SYSTEMUSER_ID, TIMESTAMP";
		// The description subselect sits between the table columns and the where clause. Its
		// column therefore comes right after TIMESTAMP, and its placeholder comes before the ID's.
		LOAD = "select " + TABLE_FIELDS + ", " + getCFsDescriptionSubSelect("PAYMENTTERMS.PAYMENTTERMS_ID", "PAYMENTTERMS") + " from PAYMENTTERMS where PAYMENTTERMS_ID = ?";
		CREATE = "insert into PAYMENTTERMS (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update PAYMENTTERMS set CODE = ?, NETPAYMENTDAYS = ?, DISCOUNTDAYS = ?, PAYMENTDISCOUNT = ?, DISCOUNTDAYS2 = ?, PAYMENTDISCOUNT2 = ?, PAYMENTTERMTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PAYMENTTERMS_ID = ?";
		REMOVE = "delete from PAYMENTTERMS where PAYMENTTERMS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PAYMENTTERMS where PAYMENTTERMS_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PaymentTerms obj, long sysUserID) throws Exception {
		// The new ID is written into obj before binding, so the caller's object carries the key
		// that was inserted.
		long id = getTableNextID(Transaction.getConnection(), "PAYMENTTERMS");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PaymentTerms obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row means no terms with that ID; this raises vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The order here must match STORE: code, day counts, discounts, type, user, then clock time.
	 * Starting at 1, it returns 10, the ID's slot.
	 */
	private int bind(PreparedStatement stmt, PaymentTerms obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getNetPaymentDays());
		stmt.setInt(idx++, obj.getDiscountDays());
		stmt.setDouble(idx++, obj.getPaymentDiscount());
		stmt.setInt(idx++, obj.getDiscountDays2());
		stmt.setDouble(idx++, obj.getPaymentDiscount2());
		stmt.setInt(idx++, obj.getPaymentTermType());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PaymentTerms obj) throws Exception {
		// Parameter 1 is the current session language for the description subselect and the ID
		// goes to 2, which relies on that subselect having exactly one placeholder.
		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// readDataIntoObject starts at 2 and returns 11, the column after TIMESTAMP, which
			// holds the description from the subselect.
			obj.setDescription(rs.getString(readDataIntoObject(rs, obj, 2)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PaymentTerms obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setNetPaymentDays(rs.getInt(idx++));
		obj.setDiscountDays(rs.getInt(idx++));
		obj.setPaymentDiscount(rs.getDouble(idx++));
		obj.setDiscountDays2(rs.getInt(idx++));
		obj.setPaymentDiscount2(rs.getDouble(idx++));
		obj.setPaymentTermType(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
