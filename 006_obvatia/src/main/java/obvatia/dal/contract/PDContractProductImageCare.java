/*
 * Maps ContractProductImageCare objects to CONTRACTPRODUCTIMAGECARE rows keyed by the contract
 * product, holding an image care value and a compliancy rule, and reads that rule for one product
 * on its own. create, store and loadInfo share bind and readDataIntoObject. These must follow the
 * TABLE_FIELDS order after the key: IMAGECARE, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP. The key
 * is the object's id and is not generated here.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductImageCare;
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
public class PDContractProductImageCare extends PersistenceDelegate<ContractProductImageCare> {

	public PDContractProductImageCare() {
		TABLE_FIELDS = "CONTRACTPRODUCT_ID, IMAGECARE, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ?";
		CREATE = "insert into CONTRACTPRODUCTIMAGECARE (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CONTRACTPRODUCTIMAGECARE set IMAGECARE = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductImageCare obj, long sysUserID) throws Exception {
		// obj's id must already be the contract product id; it is bound first and returned.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductImageCare obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 4 and returns 5, the key's place in STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// A missing row is raised as an SQLException with error code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractProductImageCare obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getImageCare());
		stmt.setInt(idx++, obj.getCompliancyRule());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is the current time on every insert or update, and SYSTEMUSER_ID is the
		// caller's user.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductImageCare obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractProductImageCare obj, int idx) throws SQLException {
		obj.setImageCare(rs.getInt(idx++));
		obj.setCompliancyRule(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The compliancy rule of the contract product.
	 */
	public int getImageCareCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select COMPLIANCYRULE from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ?");
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// 0 comes back when the product has no row, or when handle returns after a failure, the
		// same as a stored rule of 0.
		return 0;
	}
}
