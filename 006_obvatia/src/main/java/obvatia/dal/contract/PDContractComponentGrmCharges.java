/*
 * Maps the garment charge settings of one contract to and from its CONTRACTCOMPONENTGRMCHARGES
 * row, keyed by CONTRACT_ID. The constructor sets the inherited SQL templates. create and store
 * share bind, and loadInfo reads through readDataIntoObject, so all of them must follow the column
 * order of TABLE_FIELDS. Two extra methods work directly on the transaction's connection: one sets
 * the loss charge and residual value flags together, and one reads a single pricing flag.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentGrmCharges;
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
public class PDContractComponentGrmCharges extends PersistenceDelegate<ContractComponentGrmCharges> {

	public PDContractComponentGrmCharges() {
		// Thirteen columns with the key first. getParams(13) and the read start at column 2 depend
		// on this.
		TABLE_FIELDS = "CONTRACT_ID, GARMENTRENTSPECIFICATION, MERCHANDISEBUYOUTCHARGE, SPECIALSIZECHARGE, USEPRODSIZESURCHARGEPRICING, CHARGEEXCHANGECHARGE, NOPREPCHARGE1STINVOICE, NOEMBLEMCHARGE1STINVOICE, CHARGERESIDUALVALUE, CHARGELOSSCHARGE, CHARGERENTFORLOSS, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ?";
		CREATE = "insert into CONTRACTCOMPONENTGRMCHARGES (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		STORE = "update CONTRACTCOMPONENTGRMCHARGES set GARMENTRENTSPECIFICATION = ?, MERCHANDISEBUYOUTCHARGE = ?, SPECIALSIZECHARGE = ?, USEPRODSIZESURCHARGEPRICING = ?, CHARGEEXCHANGECHARGE = ?, NOPREPCHARGE1STINVOICE = ?, NOEMBLEMCHARGE1STINVOICE = ?, CHARGERESIDUALVALUE = ?, CHARGELOSSCHARGE = ?, CHARGERENTFORLOSS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentGrmCharges obj, long sysUserID) throws Exception {
		// The component's key is the contract ID already on the object.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		// The key occupies slot 1, so bind fills slots 2 to 13.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentGrmCharges obj, long sysUserID) throws Exception {
		// STORE puts the key last: bind fills slots 1 to 12 and returns 13 for the contract ID.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows raises an SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the rent specification as an integer, then nine flags as Y or N, then the audit user
	 * and the current time. It returns the next free slot.
	 */
	private int bind(PreparedStatement stmt, ContractComponentGrmCharges obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getGarmentRentSpecification());
		stmt.setString(idx++, obj.isMerchandiseBuyoutCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isSpecialSizeCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isUseProdSizeSurchargePricing() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeExchangeCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isNoPrepCharge1stInvoice() ? "Y" : "N");
		stmt.setString(idx++, obj.isNoEmblemCharge1stInvoice() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeResidualValue() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeLossCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeRentForLoss() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentGrmCharges obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key, so reading begins at 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractComponentGrmCharges obj, int idx) throws SQLException {
		// The order mirrors bind. Each flag is true only for exactly Y, so null or N gives false.
		obj.setGarmentRentSpecification(rs.getInt(idx++));
		obj.setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx++)));
		obj.setSpecialSizeCharge("Y".equals(rs.getString(idx++)));
		obj.setUseProdSizeSurchargePricing("Y".equals(rs.getString(idx++)));
		obj.setChargeExchangeCharge("Y".equals(rs.getString(idx++)));
		obj.setNoPrepCharge1stInvoice("Y".equals(rs.getString(idx++)));
		obj.setNoEmblemCharge1stInvoice("Y".equals(rs.getString(idx++)));
		obj.setChargeResidualValue("Y".equals(rs.getString(idx++)));
		obj.setChargeLossCharge("Y".equals(rs.getString(idx++)));
		obj.setChargeRentForLoss("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Turns loss charge and residual value charging of the contract garments on or off (bill assure).
	 */
	public void updateChargeLossChargeAndResidualValueForBillAssure(boolean enable, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// One flag value goes to both columns, so the two charges are always switched
			// together.
			String flag = enable ? "Y" : "N";
			stmt = con.prepareStatement("update CONTRACTCOMPONENTGRMCHARGES set CHARGELOSSCHARGE = ?, CHARGERESIDUALVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?");
			stmt.setString(1, flag);
			stmt.setString(2, flag);
			// The audit user comes from getSysUserID here, not from a parameter as in create and
			// store.
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, contractID);
			// The number of updated rows is not checked, so a contract without a row is left
			// unchanged without an error.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the statement needs closing, because no result set is opened.
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when the contract prices garments with the product size surcharge.
	 */
	public boolean isContractProdSizeSurchargePricing(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select USEPRODSIZESURCHARGEPRICING from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ?");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			// Gives false when the contract has no row and when the column holds anything but
			// exactly Y, null included.
			return rs.next() && "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
