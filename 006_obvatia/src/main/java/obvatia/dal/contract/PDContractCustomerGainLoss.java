/*
 * Persists the gain/loss record of one contract customer in CONTRACTCUSTOMERGAINLOSS, in a row
 * keyed by the contract customer's own id rather than a newly drawn one. The constructor sets the
 * SQL strings. create and store both go through bind, which writes the six optional references,
 * the acting user and the current time in one fixed column order. loadInfo and readDataIntoObject
 * read the columns back in the same order. createOrStoreContractCustomerGainLoss first checks
 * whether the row exists and then chooses between the inherited storeInfo and createInfo.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;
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
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomerGainLoss extends PersistenceDelegate<ContractCustomerGainLoss> {

	public PDContractCustomerGainLoss() {
		// This column order is what every bind and read below follows: column 1 is the key and
		// columns 2 to 9 hold the data.
		TABLE_FIELDS = "CONTRACTCUSTOMER_ID, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID, SALESEMPLOYEE_ID, SALESEMPLOYEE2_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = ?";
		CREATE = "insert into CONTRACTCUSTOMERGAINLOSS (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		// STORE puts the key last, so bind can fill parameters 1 to 8 and the key goes into
		// parameter 9.
		STORE = "update CONTRACTCUSTOMERGAINLOSS set GAINREASON_ID = ?, GAINCOMPETITOR_ID = ?, LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, SALESEMPLOYEE_ID = ?, SALESEMPLOYEE2_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?";
		REMOVE = "delete from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractCustomerGainLoss obj, long sysUserID) throws Exception {
		// No new id is drawn here. The row reuses the id the object already carries, so under this
		// key one contract customer has at most one gain/loss row.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		// Parameter 1 holds the key and bind fills parameters 2 to 9. The index 10 that bind
		// returns is not needed here.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractCustomerGainLoss obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has this key, so an SQLException is thrown instead of
		// silently doing nothing.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eight data columns from idx onward and returns the index after the last one.
	 * Started at 1 it returns 9; started at 2 it returns 10. An absent reference becomes SQL NULL;
	 * otherwise its id is bound.
	 */
	private int bind(PreparedStatement stmt, ContractCustomerGainLoss obj, long sysUserID, int idx) throws SQLException {
		if (obj.getGainReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getGainReason().getID());
		}
		if (obj.getGainCompetitor() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getGainCompetitor().getID());
		}
		if (obj.getLostReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getLostReason().getID());
		}
		if (obj.getLostCompetitor() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getLostCompetitor().getID());
		}
		if (obj.getSalesEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSalesEmployee().getID());
		}
		if (obj.getSalesEmployee2() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSalesEmployee2().getID());
		}
		// The acting user and the current time are written on every insert and update, whatever
		// the object held before.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractCustomerGainLoss obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key, which the object already has, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractCustomerGainLoss obj, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull has to be checked straight after each read,
		// before the next column is fetched. A NULL becomes a null reference; any other value
		// becomes a new object holding only that id.
		long gainReasonID = rs.getLong(idx++);
		obj.setGainReason(rs.wasNull() ? null : new GainLostReason(gainReasonID));
		long gainCompetitorID = rs.getLong(idx++);
		obj.setGainCompetitor(rs.wasNull() ? null : new Competitor(gainCompetitorID));
		long lostReasonID = rs.getLong(idx++);
		obj.setLostReason(rs.wasNull() ? null : new GainLostReason(lostReasonID));
		long lostCompetitorID = rs.getLong(idx++);
		obj.setLostCompetitor(rs.wasNull() ? null : new Competitor(lostCompetitorID));
		long salesEmployeeID = rs.getLong(idx++);
		obj.setSalesEmployee(rs.wasNull() ? null : new Employee(salesEmployeeID));
		long salesEmployee2ID = rs.getLong(idx++);
		obj.setSalesEmployee2(rs.wasNull() ? null : new Employee(salesEmployee2ID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Started at 2 this returns 10, the index after TIMESTAMP, so a caller reading a wider row
		// can carry on from there.
		return idx;
	}

	/**
	 * Reads the gain/loss columns (in TABLE_FIELDS order after CONTRACTCUSTOMER_ID) from the
	 * given position of a row selected by another delegate.
	 */
	public int readDataIntoObject(ResultSet rs, int idx, ContractCustomerGainLoss obj) throws SQLException {
		// Does the same as the overridden reader; only the order of the index and object arguments
		// differs.
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Stores the gain/loss data of the contract customer, creating the row when it has none.
	 */
	public void createOrStoreContractCustomerGainLoss(ContractCustomerGainLoss gainLoss) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		try {
			// The existence check selects only a constant, so no data column is read.
			stmt = con.prepareStatement("select 1 from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = ?");
			stmt.setLong(1, gainLoss.getID());
			rs = stmt.executeQuery();
			exists = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The query and its result set are closed before storeInfo or createInfo runs.
			DbUtils.close(rs, stmt);
		}
		if (exists) {
			storeInfo(gainLoss);
		} else {
			createInfo(gainLoss);
		}
	}
}
