/*
 * Maps ContractProductBilling objects to CONTRACTPRODUCTBILLING rows keyed by the contract
 * product, and adds narrower reads and one targeted update of the compliancy rule. create, store
 * and loadInfo rely on bind and readDataIntoObject walking the twenty-three non-key columns in the
 * exact order of TABLE_FIELDS. Any column change must therefore be made in the constructor
 * strings, the getParams count and both methods together. Flags are kept as Y or N strings. The
 * extra queries and the compliancy update each open and close their own statement on the current
 * transaction's connection. getMinimalInfo builds a full object through readRow, which reuses
 * readDataIntoObject.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductBilling;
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
public class PDContractProductBilling extends PersistenceDelegate<ContractProductBilling> {

	public PDContractProductBilling() {
		// There are twenty-four columns: the key, twenty-one business columns, then SYSTEMUSER_ID
		// and TIMESTAMP. This matches getParams(24) and the twenty-three parameters bind sets.
		TABLE_FIELDS = "CONTRACTPRODUCT_ID, BILLINGMETHOD, CHANGESPERWEEK, CHARGEOVERUSE, RENTPRICEPERFREQUENCY, CHARGEWASHESONLYFORCOG, INVENTORYBILLINGTYPE, MINIMUMTURNAROUND, MINIMUMQUANTITY, MINIMUMFREQUENCY, CHARGELOSSFORPOOL_YN, CHARGELOSSUNIQUEPOOLDAYS, PRICEUSAGE, CHARGERENTNORETURNPOOLAFTERWKS, CHARGERENTNOTRETURNED, PERCENTAGEAFTERDEPRECIATION, INVOICEFREQRELATEDRENTPRICE, INVWASHBASEDONSOILCOUNT, CHARGEWASHESPACK, RETURNSTOCKALLOWED, COMPLIANCYRULE, COMPLIANCYRULEPRICING, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?";
		CREATE = "insert into CONTRACTPRODUCTBILLING (" + TABLE_FIELDS + ") values (" + getParams(24) + ")";
		STORE = "update CONTRACTPRODUCTBILLING set BILLINGMETHOD = ?, CHANGESPERWEEK = ?, CHARGEOVERUSE = ?, RENTPRICEPERFREQUENCY = ?, CHARGEWASHESONLYFORCOG = ?, INVENTORYBILLINGTYPE = ?, MINIMUMTURNAROUND = ?, MINIMUMQUANTITY = ?, MINIMUMFREQUENCY = ?, CHARGELOSSFORPOOL_YN = ?, CHARGELOSSUNIQUEPOOLDAYS = ?, PRICEUSAGE = ?, CHARGERENTNORETURNPOOLAFTERWKS = ?, CHARGERENTNOTRETURNED = ?, PERCENTAGEAFTERDEPRECIATION = ?, INVOICEFREQRELATEDRENTPRICE = ?, INVWASHBASEDONSOILCOUNT = ?, CHARGEWASHESPACK = ?, RETURNSTOCKALLOWED = ?, COMPLIANCYRULE = ?, COMPLIANCYRULEPRICING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductBilling obj, long sysUserID) throws Exception {
		// No id is generated. The object's id is the contract product id and must be set before
		// create.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		// With the key at parameter 1, bind fills parameters 2 to 24.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductBilling obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 23 and returns 24, the position of the key in STORE's where
		// clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// An update that touches no row means the contract product has no billing row. This is
			// raised as an SQLException with error code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns the index after the last parameter it set, so callers can place the key right after
	 * it. The user and the current time are stamped here, not copied from obj.
	 */
	private int bind(PreparedStatement stmt, ContractProductBilling obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getBillingMethod());
		// true is stored as Y and false as N.
		stmt.setString(idx++, obj.isChangesPerWeek() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeOverUse() ? "Y" : "N");
		stmt.setString(idx++, obj.isRentPricePerFrequency() ? "Y" : "N");
		stmt.setInt(idx++, obj.getChargeWashesOnlyForCOG());
		stmt.setInt(idx++, obj.getInventoryBillingType());
		stmt.setDouble(idx++, obj.getMinimumTurnAround());
		stmt.setInt(idx++, obj.getMinimumQuantity());
		stmt.setInt(idx++, obj.getMinimumFrequency());
		stmt.setString(idx++, obj.isChargeLossForPool() ? "Y" : "N");
		stmt.setInt(idx++, obj.getChargeLossUniquePoolDays());
		stmt.setInt(idx++, obj.getPriceUsage());
		stmt.setInt(idx++, obj.getChargeRentNoReturnPoolAfterWks());
		stmt.setInt(idx++, obj.getChargeRentNotReturned());
		stmt.setDouble(idx++, obj.getPercentageAfterDepreciation());
		stmt.setString(idx++, obj.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
		stmt.setString(idx++, obj.isInvWashBasedOnSoilCount() ? "Y" : "N");
		stmt.setInt(idx++, obj.getChargeWashesPack());
		stmt.setString(idx++, obj.isReturnStockAllowed() ? "Y" : "N");
		stmt.setInt(idx++, obj.getCompliancyRule());
		stmt.setInt(idx++, obj.getCompliancyRulePricing());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductBilling obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key already on obj, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractProductBilling obj, int idx) throws SQLException {
		// No wasNull check is made, so a NULL numeric column reads as 0 through getInt, getDouble
		// or getFloat.
		obj.setBillingMethod(rs.getInt(idx++));
		// Only exactly Y reads back as true; NULL or any other text gives false.
		obj.setChangesPerWeek("Y".equals(rs.getString(idx++)));
		obj.setChargeOverUse("Y".equals(rs.getString(idx++)));
		obj.setRentPricePerFrequency("Y".equals(rs.getString(idx++)));
		obj.setChargeWashesOnlyForCOG(rs.getInt(idx++));
		obj.setInventoryBillingType(rs.getInt(idx++));
		obj.setMinimumTurnAround(rs.getDouble(idx++));
		obj.setMinimumQuantity(rs.getInt(idx++));
		obj.setMinimumFrequency(rs.getInt(idx++));
		obj.setChargeLossForPool("Y".equals(rs.getString(idx++)));
		obj.setChargeLossUniquePoolDays(rs.getInt(idx++));
		obj.setPriceUsage(rs.getInt(idx++));
		obj.setChargeRentNoReturnPoolAfterWks(rs.getInt(idx++));
		obj.setChargeRentNotReturned(rs.getInt(idx++));
		obj.setPercentageAfterDepreciation(rs.getFloat(idx++));
		obj.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(idx++)));
		obj.setInvWashBasedOnSoilCount("Y".equals(rs.getString(idx++)));
		obj.setChargeWashesPack(rs.getInt(idx++));
		obj.setReturnStockAllowed("Y".equals(rs.getString(idx++)));
		obj.setCompliancyRule(rs.getInt(idx++));
		obj.setCompliancyRulePricing(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACTPRODUCT_ID.
	 */
	private ContractProductBilling readRow(ResultSet rs) throws SQLException {
		// The key from column 1 goes to the constructor, and the rest of the row is read from
		// column 2 on.
		ContractProductBilling obj = new ContractProductBilling(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The compliancy rule of the contract product.
	 */
	public int getBillingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select COMPLIANCYRULE from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?");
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
		// 0 is returned for a missing row and, if handle returns without throwing, after a
		// failure. Callers cannot tell either case from a stored rule of 0.
		return 0;
	}

	/**
	 * The pricing compliancy rule of the contract product.
	 */
	public int getPricingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// This follows the same pattern as the billing rule lookup but reads
			// COMPLIANCYRULEPRICING; 0 again stands for no row.
			stmt = con.prepareStatement("select COMPLIANCYRULEPRICING from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?");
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
		return 0;
	}

	/**
	 * The contractproductbilling row of the contract product, or null when it has none.
	 */
	public ContractProductBilling getMinimalInfo(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Selects every TABLE_FIELDS column because readRow expects the key in column 1 and
			// the rest in readDataIntoObject order.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?");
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
		return null;
	}

	/**
	 * Takes over the compliancy rule set on the additional billing of the contract product.
	 */
	public void updateCompliancyRuleFromAddBilling(long contractProductID, int compliancyRule) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only COMPLIANCYRULE and the audit columns change; the other billing settings keep
			// their values.
			stmt = con.prepareStatement("update CONTRACTPRODUCTBILLING set COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?");
			stmt.setInt(1, compliancyRule);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contractProductID);
			// The row count is not checked, so a product without a billing row stays unchanged and
			// no error is raised.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
