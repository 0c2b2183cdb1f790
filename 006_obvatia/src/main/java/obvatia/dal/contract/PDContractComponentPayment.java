/*
 * Maps the payment settings of one contract to and from its CONTRACTCOMPONENTPAYMENT row, keyed by
 * CONTRACT_ID. create and store share bind, and loadInfo reads through readDataIntoObject in the
 * same column order. The credit card charge schedule is an optional reference: it is stored as a
 * nullable ID and read back as a schedule object that carries only that ID.
 */
package obvatia.dal.contract;

import obvatia.bl.billing.CreditCardChargeSchedule;
import obvatia.bl.contract.ContractComponentPayment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractComponentPayment extends PersistenceDelegate<ContractComponentPayment> {

	public PDContractComponentPayment() {
		// Six columns with the key first, matching getParams(6) and reading from column 2.
		TABLE_FIELDS = "CONTRACT_ID, CREDITCARDCHARGESCHEDULE_ID, PAYMENTTYPE, GENERATEPAYMENT, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ?";
		CREATE = "insert into CONTRACTCOMPONENTPAYMENT (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CONTRACTCOMPONENTPAYMENT set CREDITCARDCHARGESCHEDULE_ID = ?, PAYMENTTYPE = ?, GENERATEPAYMENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentPayment obj, long sysUserID) throws Exception {
		// The key is the contract ID already set on the object.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentPayment obj, long sysUserID) throws Exception {
		// bind fills slots 1 to 5 and returns 6 for the key at the end of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractComponentPayment obj, long sysUserID, int idx) throws SQLException {
		if (obj.getCreditCardChargeSchedule() == null) {
			// Without a schedule, the column is set to SQL NULL rather than 0.
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCreditCardChargeSchedule().getID());
		}
		// Payment type and generate payment are stored as plain integers.
		stmt.setInt(idx++, obj.getPaymentType());
		stmt.setInt(idx++, obj.getGeneratePayment());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentPayment obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, ContractComponentPayment obj, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull on the next line is what tells a missing
		// schedule from an ID of 0.
		long creditCardChargeScheduleID = rs.getLong(idx++);
		// wasNull must run right after getLong and before any other getter, or it would report on
		// the wrong column.
		obj.setCreditCardChargeSchedule(rs.wasNull() ? null : new CreditCardChargeSchedule(creditCardChargeScheduleID));
		obj.setPaymentType(rs.getInt(idx++));
		obj.setGeneratePayment(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
