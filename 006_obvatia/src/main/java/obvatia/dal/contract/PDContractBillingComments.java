/*
 * Persists the billing comments of a contract: each row has an optional contract, a type string,
 * the comment text, the writing user and a timestamp. create, store and the two lookups share bind
 * and readDataIntoObject, so every statement uses the column order of TABLE_FIELDS. The lookups
 * run their own queries on the transaction's connection, build objects with readRow and pass any
 * failure to ExceptionHandlerServer.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractBillingComments;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractBillingComments extends PersistenceDelegate<ContractBillingComments> {

	public PDContractBillingComments() {
		TABLE_FIELDS = "CONTRACTBILLINGCOMMENTS_ID, CONTRACT_ID, TYPE, COMMENTS, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ?";
		CREATE = "insert into CONTRACTBILLINGCOMMENTS (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CONTRACTBILLINGCOMMENTS set CONTRACT_ID = ?, TYPE = ?, COMMENTS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTBILLINGCOMMENTS_ID = ?";
		REMOVE = "delete from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractBillingComments obj, long sysUserID) throws Exception {
		// A new ID comes from the table's sequence and is set on the object before the insert.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTBILLINGCOMMENTS");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// With the ID at 1, bind fills 2 = contract, 3 = type, 4 = comments, 5 = user and 6 =
		// timestamp.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractBillingComments obj, long sysUserID) throws Exception {
		// Starting at 1, bind fills five parameters and returns 6, where STORE expects the ID.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractBillingComments obj, long sysUserID, int idx) throws SQLException {
		// A null contract is stored as NULL and read back as null.
		if (obj.getContract() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContract().getID());
		}
		stmt.setString(idx++, obj.getType());
		stmt.setString(idx++, obj.getComments());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the current time of each write, not a value taken from the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractBillingComments obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, ContractBillingComments obj, int idx) throws SQLException {
		long contractID = rs.getLong(idx++);
		obj.setContract(rs.wasNull() ? null : new Contract(contractID));
		obj.setType(rs.getString(idx++));
		obj.setComments(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACTBILLINGCOMMENTS_ID.
	 */
	private ContractBillingComments readRow(ResultSet rs) throws SQLException {
		// The ID is taken from column 1 before the rest is read from column 2 on.
		ContractBillingComments obj = new ContractBillingComments(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The billing comments of the contract.
	 */
	public ArrayList<ContractBillingComments> getContractBillingCommentsForContractID(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractBillingComments> result = new ArrayList<>();
		try {
			// Rows come in ID order; an empty list means the contract has no comments.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTRACTBILLINGCOMMENTS where CONTRACT_ID = ? order by CONTRACTBILLINGCOMMENTS_ID");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			// Failures go to the handler; if it returns, the rows read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and the statement are closed; the connection from
			// Transaction.getConnection stays open.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The billing comments of the type on the contract, or null.
	 */
	public ContractBillingComments getContractBillingCommentsForIDAndType(long contractID, String type) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTRACTBILLINGCOMMENTS where CONTRACT_ID = ? and TYPE = ?");
			stmt.setLong(1, contractID);
			stmt.setString(2, type);
			rs = stmt.executeQuery();
			// Only the first matching row is read, so other rows of that type are ignored; with no
			// match, null is returned at the end.
			if (rs.next()) {
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
