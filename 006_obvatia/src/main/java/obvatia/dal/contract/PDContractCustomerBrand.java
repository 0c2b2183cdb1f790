/*
 * Maps links between a contract customer and a contract brand to CONTRACTCUSTOMERBRAND rows.
 * Unlike the component tables, each row has its own CONTRACTCUSTOMERBRAND_ID key, which create
 * draws from getTableNextID. create and store share bind, loadInfo reads through
 * readDataIntoObject, and a separate query tests whether a given customer and brand pair is
 * already linked.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractCustomerBrand;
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
public class PDContractCustomerBrand extends PersistenceDelegate<ContractCustomerBrand> {

	public PDContractCustomerBrand() {
		// Five columns with the row's own key first, then the two linked IDs. getParams(5) and the
		// read start at column 2 depend on this order.
		TABLE_FIELDS = "CONTRACTCUSTOMERBRAND_ID, CONTRACTCUSTOMER_ID, CONTRACTBRAND_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMERBRAND_ID = ?";
		CREATE = "insert into CONTRACTCUSTOMERBRAND (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CONTRACTCUSTOMERBRAND set CONTRACTCUSTOMER_ID = ?, CONTRACTBRAND_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMERBRAND_ID = ?";
		REMOVE = "delete from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMERBRAND_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMERBRAND_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractCustomerBrand obj, long sysUserID) throws Exception {
		// The new key is taken from getTableNextID on the transaction's connection and put on the
		// object before binding, so the caller sees the stored ID.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMERBRAND");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// The key has slot 1, so bind fills slots 2 to 5.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractCustomerBrand obj, long sysUserID) throws Exception {
		// bind fills slots 1 to 4 and returns 5 for the row key at the end of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows raises an SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractCustomerBrand obj, long sysUserID, int idx) throws SQLException {
		// Both linked IDs are bound as plain longs, so neither one can be stored as NULL.
		stmt.setLong(idx++, obj.getContractCustomerID());
		stmt.setLong(idx++, obj.getContractBrandID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractCustomerBrand obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the row key, so reading starts at 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractCustomerBrand obj, int idx) throws SQLException {
		obj.setContractCustomerID(rs.getLong(idx++));
		obj.setContractBrandID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * True when at least one row links this customer to this brand. The query selects the constant
	 * 1, so only whether a row exists matters, not how many there are.
	 */
	public boolean existsContractCustomerBrand(long contractCustomerID, long contractBrandID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select 1 from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMER_ID = ? and CONTRACTBRAND_ID = ?");
			stmt.setLong(1, contractCustomerID);
			stmt.setLong(2, contractBrandID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
