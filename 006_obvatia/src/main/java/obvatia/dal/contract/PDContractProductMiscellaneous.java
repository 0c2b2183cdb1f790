/*
 * Maps a ContractProductMiscellaneous object to one CONTRACTPRODUCTMISCELLANEOUS row keyed by
 * CONTRACTPRODUCT_ID, and adds single-product lookups and contract-wide updates. create, store and
 * loadInfo bind parameters in the order of the CREATE, STORE and LOAD strings set in the
 * constructor. create and store share bind, which writes every column after the key in
 * TABLE_FIELDS order. readDataIntoObject reads the columns back in that same order, so the column
 * list, the STORE set clause, bind and readDataIntoObject must change together. The remaining
 * methods prepare their own statements on the connection from Transaction.getConnection.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProductMiscellaneous extends PersistenceDelegate<ContractProductMiscellaneous> {

	public PDContractProductMiscellaneous() {
		// Column order here is the order bind writes and readDataIntoObject reads;
		// CONTRACTPRODUCT_ID comes first, so the mapped data starts at index 2.
		TABLE_FIELDS = "CONTRACTPRODUCT_ID, CUSTOMCODE, CUSTOMDESCRIPTION, EANNUMBER, NANNUMBER, SALESEMPLOYEE_ID, COMMISSIONPAYABLE, SALESEMPLOYEE2_ID, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID, REMARK, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?";
		// The insert lists 18 columns: the key bound by create plus the 17 values bound by bind.
		CREATE = "insert into CONTRACTPRODUCTMISCELLANEOUS (" + TABLE_FIELDS + ") values (" + getParams(18) + ")";
		// The 17 set columns take parameters 1 to 17 from bind, and the key is parameter 18 in
		// store.
		STORE = "update CONTRACTPRODUCTMISCELLANEOUS set CUSTOMCODE = ?, CUSTOMDESCRIPTION = ?, EANNUMBER = ?, NANNUMBER = ?, SALESEMPLOYEE_ID = ?, COMMISSIONPAYABLE = ?, SALESEMPLOYEE2_ID = ?, CONTRACTPURCHASEORDER_ID = ?, CONTRACTPURCHASEORDERLINE_ID = ?, GAINREASON_ID = ?, GAINCOMPETITOR_ID = ?, LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, REMARK = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?";
		// Selects the last writer and write time of the row and locks it with for update until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductMiscellaneous obj, long sysUserID) throws Exception {
		// The key is taken from the object, not generated: the row shares the ID of its contract
		// product, so that ID must be set before create.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		// bind starts at parameter 2 and fills the remaining 17 placeholders; its returned index
		// is not needed here.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductMiscellaneous obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 17 and returns 18, which is the index of the where-clause
		// key.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row exists for this key; that is raised as an SQLException
		// with error code 1403, the same code loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the 17 non-key columns from idx onward and returns the next free index. Each optional
	 * reference becomes SQL NULL when absent and its ID otherwise, the commission flag becomes "Y"
	 * or "N", and the writer and the current time are stamped on every call.
	 */
	private int bind(PreparedStatement stmt, ContractProductMiscellaneous obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCustomCode());
		stmt.setString(idx++, obj.getCustomDescription());
		stmt.setLong(idx++, obj.getEanNumber());
		stmt.setLong(idx++, obj.getNanNumber());
		if (obj.getSalesEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSalesEmployee().getID());
		}
		// Stored as "Y"/"N"; readDataIntoObject treats anything but "Y", including NULL, as false.
		stmt.setString(idx++, obj.isCommissionPayable() ? "Y" : "N");
		if (obj.getSalesEmployee2() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSalesEmployee2().getID());
		}
		if (obj.getContractPurchaseOrder() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContractPurchaseOrder().getID());
		}
		if (obj.getContractPurchaseOrderLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContractPurchaseOrderLine().getID());
		}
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
		stmt.setString(idx++, obj.getRemark());
		stmt.setInt(idx++, obj.getCompliancyRule());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the server clock at bind time, not a value from the object, so both
		// create and store overwrite it.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductMiscellaneous obj) throws Exception {
		// The key is parameter 1 of the query; the object's ID must already be set.
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				// A missing row raises error code 1403, as in store.
				throw new SQLException("", "", 1403);
			}
			// Reading starts at column 2 because column 1 is the key, which the object already
			// holds.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the 17 columns after the key in the order bind writes them and returns the next column
	 * index. Each reference ID is read with getLong, which gives 0 for NULL, so wasNull is checked
	 * right after it to set null rather than an object with ID 0.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ContractProductMiscellaneous obj, int idx) throws SQLException {
		obj.setCustomCode(rs.getString(idx++));
		obj.setCustomDescription(rs.getString(idx++));
		obj.setEanNumber(rs.getLong(idx++));
		obj.setNanNumber(rs.getLong(idx++));
		long salesEmployeeID = rs.getLong(idx++);
		// wasNull must be checked before the next getter call, since it reports only on the last
		// column read.
		obj.setSalesEmployee(rs.wasNull() ? null : new Employee(salesEmployeeID));
		obj.setCommissionPayable("Y".equals(rs.getString(idx++)));
		long salesEmployee2ID = rs.getLong(idx++);
		obj.setSalesEmployee2(rs.wasNull() ? null : new Employee(salesEmployee2ID));
		long contractPurchaseOrderID = rs.getLong(idx++);
		obj.setContractPurchaseOrder(rs.wasNull() ? null : new ContractPurchaseOrder(contractPurchaseOrderID));
		long contractPurchaseOrderLineID = rs.getLong(idx++);
		obj.setContractPurchaseOrderLine(rs.wasNull() ? null : new ContractPurchaseOrderLine(contractPurchaseOrderLineID));
		long gainReasonID = rs.getLong(idx++);
		obj.setGainReason(rs.wasNull() ? null : new GainLostReason(gainReasonID));
		long gainCompetitorID = rs.getLong(idx++);
		obj.setGainCompetitor(rs.wasNull() ? null : new Competitor(gainCompetitorID));
		long lostReasonID = rs.getLong(idx++);
		obj.setLostReason(rs.wasNull() ? null : new GainLostReason(lostReasonID));
		long lostCompetitorID = rs.getLong(idx++);
		obj.setLostCompetitor(rs.wasNull() ? null : new Competitor(lostCompetitorID));
		obj.setRemark(rs.getString(idx++));
		obj.setCompliancyRule(rs.getInt(idx++));
		// The system user and timestamp come from the row, not the caller, so the object carries
		// the last writer recorded in the database.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACTPRODUCT_ID.
	 */
	private ContractProductMiscellaneous readRow(ResultSet rs) throws SQLException {
		// Builds the object from column 1 and fills the rest from column 2; only valid for a
		// result set in TABLE_FIELDS order.
		ContractProductMiscellaneous obj = new ContractProductMiscellaneous(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The compliancy rule of the contract product.
	 */
	public int getMiscellaneousCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select COMPLIANCYRULE from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?");
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			// With no row the method falls through to return 0, so a missing row and a stored rule
			// of 0 read the same.
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			// Exceptions go to ExceptionHandlerServer.handle; if that returns, the method also
			// ends with 0.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes both the result set and the statement on every path, including the early
			// return.
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The contractproductmiscellaneous row of the contract product, or null when it has none.
	 */
	public ContractProductMiscellaneous getMinimalInfo(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Same column list as LOAD, which readRow's fixed column order depends on.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?");
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null when no row exists or when handle returns after an exception.
		return null;
	}

	/**
	 * Records the lost reason and competitor on the products of the contract that were still running at the termination date.
	 */
	public void updateContractProductsMiscForTerminatedContract(Contract contract, long terminationDateLong, long lostReasonID, long lostCompetitorID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only products whose ENDDATE is on or after the termination date are marked; products
			// that ended earlier keep their lost reason and competitor.
			stmt = con.prepareStatement("update CONTRACTPRODUCTMISCELLANEOUS set LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID in (select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ? and CP.ENDDATE >= ?)");
			// An ID of 0 or below is written as NULL, so such a value clears the column instead of
			// storing a reference.
			stmt.setObject(1, lostReasonID > 0 ? lostReasonID : null, Types.NUMERIC);
			stmt.setObject(2, lostCompetitorID > 0 ? lostCompetitorID : null, Types.NUMERIC);
			// The writer comes from the inherited getSysUserID, not from a parameter.
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, contract.getID());
			// The termination date arrives as a long and is converted with
			// ABSDateUtils.fromLongToDate for the ENDDATE comparison.
			stmt.setDate(6, ABSDateUtils.fromLongToDate(terminationDateLong));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Clears the lost reason and competitor of the products of the reactivated contract.
	 */
	public void updateContractProductsMiscForReactivatedContract(Contract contract) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Unlike the termination update there is no end-date filter: every product of the
			// contract has both fields cleared.
			stmt = con.prepareStatement("update CONTRACTPRODUCTMISCELLANEOUS set LOSTREASON_ID = null, LOSTCOMPETITOR_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID in (select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ?)");
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, contract.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
