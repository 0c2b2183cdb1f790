/*
 * Maps ContractProductOrderDelivery objects to CONTRACTPRODUCTORDERDELIVERY rows keyed by
 * CONTRACTPRODUCT_ID, and offers two single-column lookups. create and store share bind, which
 * writes the 17 non-key columns in TABLE_FIELDS order, and readDataIntoObject reads them back in
 * the same order from column 2. Flags use two encodings: most are "Y"/"N" text while ORDERVIAWEB
 * is 1/0, so a change to either must be made in both bind and readDataIntoObject.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductOrderDelivery;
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
public class PDContractProductOrderDelivery extends PersistenceDelegate<ContractProductOrderDelivery> {

	public PDContractProductOrderDelivery() {
		// The order of these columns drives bind and readDataIntoObject; the key is first.
		TABLE_FIELDS = "CONTRACTPRODUCT_ID, DELAYEDEVENEXCHANGE, DEEDELIVERYSCHEME, STRAIGHTEVENEXCHANGE, ORDERVIAWEB, SOILCOUNTMETHOD, CLEANCOUNT, CODEUNIQUELY, ONSITEINVENTORYCOUNT, AUTOMATICSALES, CUSTOMERRELATED, AUTOREPLAFTERLIFETIME, ALLOWRETURNTOSTOCK, RAGGEDITEMACTION, AUTOSOILPERCENTAGE, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?";
		// The key plus 17 bound values make the 18 columns.
		CREATE = "insert into CONTRACTPRODUCTORDERDELIVERY (" + TABLE_FIELDS + ") values (" + getParams(18) + ")";
		STORE = "update CONTRACTPRODUCTORDERDELIVERY set DELAYEDEVENEXCHANGE = ?, DEEDELIVERYSCHEME = ?, STRAIGHTEVENEXCHANGE = ?, ORDERVIAWEB = ?, SOILCOUNTMETHOD = ?, CLEANCOUNT = ?, CODEUNIQUELY = ?, ONSITEINVENTORYCOUNT = ?, AUTOMATICSALES = ?, CUSTOMERRELATED = ?, AUTOREPLAFTERLIFETIME = ?, ALLOWRETURNTOSTOCK = ?, RAGGEDITEMACTION = ?, AUTOSOILPERCENTAGE = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductOrderDelivery obj, long sysUserID) throws Exception {
		// The key is the contract product's ID, taken from the object rather than generated.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductOrderDelivery obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 17 and returns 18 for the where-clause key.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No matching row is raised as an SQLException with error code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds from idx onward and returns the next free index; the writer and the current time are
	 * always the last two values.
	 */
	private int bind(PreparedStatement stmt, ContractProductOrderDelivery obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getDelayedEvenExchange());
		// The DEEDELIVERYSCHEME column is bound from getDeeDeliveryFrequency; the pairing is by
		// position only.
		stmt.setInt(idx++, obj.getDeeDeliveryFrequency());
		stmt.setString(idx++, obj.isStraightEvenExchange() ? "Y" : "N");
		// ORDERVIAWEB is the one flag stored as 1/0 rather than "Y"/"N".
		stmt.setInt(idx++, obj.isOrderViaWeb() ? 1 : 0);
		stmt.setInt(idx++, obj.getSoilCountMethod());
		stmt.setString(idx++, obj.isCleanCount() ? "Y" : "N");
		stmt.setString(idx++, obj.isCodeUniquely() ? "Y" : "N");
		stmt.setString(idx++, obj.isOnsiteInventoryCount() ? "Y" : "N");
		stmt.setString(idx++, obj.isAutomaticSales() ? "Y" : "N");
		stmt.setString(idx++, obj.isCustomerRelated() ? "Y" : "N");
		stmt.setString(idx++, obj.isAutoReplAfterLifeTime() ? "Y" : "N");
		stmt.setInt(idx++, obj.getAllowReturnToStock());
		stmt.setInt(idx++, obj.getRaggedItemAction());
		stmt.setDouble(idx++, obj.getAutoSoilPercentage());
		stmt.setInt(idx++, obj.getCompliancyRule());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductOrderDelivery obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				// A missing row raises error code 1403; column 1 is the key, so reading starts at
				// 2.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the 17 columns after the key and returns the next index. A "Y" test yields false for
	 * "N", any other text and NULL; the 1 test yields false for NULL, since getInt returns 0 for
	 * it.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ContractProductOrderDelivery obj, int idx) throws SQLException {
		obj.setDelayedEvenExchange(rs.getInt(idx++));
		obj.setDeeDeliveryFrequency(rs.getInt(idx++));
		obj.setStraightEvenExchange("Y".equals(rs.getString(idx++)));
		obj.setOrderViaWeb(rs.getInt(idx++) == 1);
		obj.setSoilCountMethod(rs.getInt(idx++));
		obj.setCleanCount("Y".equals(rs.getString(idx++)));
		obj.setCodeUniquely("Y".equals(rs.getString(idx++)));
		obj.setOnsiteInventoryCount("Y".equals(rs.getString(idx++)));
		obj.setAutomaticSales("Y".equals(rs.getString(idx++)));
		obj.setCustomerRelated("Y".equals(rs.getString(idx++)));
		obj.setAutoReplAfterLifeTime("Y".equals(rs.getString(idx++)));
		obj.setAllowReturnToStock(rs.getInt(idx++));
		obj.setRaggedItemAction(rs.getInt(idx++));
		obj.setAutoSoilPercentage(rs.getDouble(idx++));
		obj.setCompliancyRule(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The compliancy rule of the contract product.
	 */
	public int getLogisticCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select COMPLIANCYRULE from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?");
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			// Falls through to 0 when the product has no row, or when handle returns after an
			// exception, so those cases read the same as a stored rule of 0.
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * True when the contract product is sold automatically.
	 */
	public boolean isContractProductAutomaticSales(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select AUTOMATICSALES from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?");
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			// False both when no row exists and when the flag is anything but "Y"; the finally
			// block still closes the result set and statement.
			return rs.next() && "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
