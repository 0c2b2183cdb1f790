/*
 * Maps ContractProductAddBilling objects to rows of CONTRACTPRODUCTADDBILLING, keyed by
 * CONTRACTPRODUCT_ID, through the PersistenceDelegate base. The constructor gives the base its SQL
 * texts. loadInfo, create and store then bind or read 16 columns on statements prepared from those
 * texts, so the order in each method must match the column lists exactly. Y/N columns map to
 * booleans, and the nullable season type and residual value scheme IDs map to objects or null.
 * getCollection and the two residual-value-scheme queries prepare their own statements on the
 * Transaction connection and close them.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProductAddBilling extends PersistenceDelegate<ContractProductAddBilling> {
	/**
	 * Fills the inherited SQL fields; CREATE and STORE fix the order createOrStore binds in, and
	 * LOAD fixes the order loadInfo reads in.
	 */
	public PDContractProductAddBilling() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Same filtering scheme as the other delegate: the criteria clause is appended after "where
	 * 0=0", and variables are bound only when a clause exists.
	 */
	@Override
	public ArrayList<ContractProductAddBilling> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<ContractProductAddBilling> list = null;

		try {

			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			list = new ArrayList<ContractProductAddBilling>(rs.getFetchSize());

			while (rs.next()) {
				// The key is read from column 1 up front, and index is then bumped to 2, so the
				// rest of the loop reads columns 2 to 16 in select-list order starting at
				// SEASONTYPE_ID.
				long contractProductID = rs.getLong(1);
				int index = 1;

				index++;
				ContractProductAddBilling contractProductAddBilling = new ContractProductAddBilling(contractProductID);

				// getLong yields 0 for SQL NULL; wasNull must be called right after it to tell a
				// missing season type from an ID of 0.
				long seasonTypeID = rs.getLong(index++);
				if (rs.wasNull()) {
					contractProductAddBilling.setSeasonType(null);
				} else {
					contractProductAddBilling.setSeasonType(new SeasonType(seasonTypeID));
				}

				// Plain int and float columns come back as 0 when NULL; only the two ID columns
				// are checked with wasNull.
				contractProductAddBilling.setSeasonalRent(rs.getInt(index++));
				// Only the exact string "Y" gives true; NULL or any other value gives false.
				contractProductAddBilling.setChargeWashInactiveSeason("Y".equals(rs.getString(index++)));

				long residualValueSchemeID = rs.getLong(index++);
				if (rs.wasNull()) {
					contractProductAddBilling.setResidualValueScheme(null);
				} else {
					contractProductAddBilling.setResidualValueScheme(new ResidualValueScheme(residualValueSchemeID));
				}

				contractProductAddBilling.setSrcMethod(rs.getInt(index++));
				contractProductAddBilling.setSrcPercentageSoilCount(rs.getFloat(index++));
				contractProductAddBilling.setSrcPercentageInventory(rs.getFloat(index++));
				contractProductAddBilling.setSrcPercentageBilledQty(rs.getFloat(index++));
				contractProductAddBilling.setDeliverReplacementQty("Y".equals(rs.getString(index++)));
				contractProductAddBilling.setSrcFrequency(rs.getInt(index++));
				contractProductAddBilling.setSrcChargeRent(rs.getInt(index++));
				contractProductAddBilling.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));
				contractProductAddBilling.setResetRVUponReissue(rs.getInt(index++));
				contractProductAddBilling.setSystemUserID(rs.getLong(index++));
				contractProductAddBilling.setTimestamp(rs.getTimestamp(index++));

				list.add(contractProductAddBilling);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	/**
	 * Skips the key column because the object already carries its ID, then reads the same
	 * 15-column sequence as getCollection. A new column has to be added to both readers, both
	 * select texts, the insert and update texts and createOrStore.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductAddBilling contractProductAddBilling) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(1, contractProductAddBilling.getID());
			rs = stmt.executeQuery();

			// No matching row raises SQLException with vendor code 1403 before the object is
			// touched.
			if (!rs.next())
				throw new SQLException("", "", 1403);

			// the first column is the ID, which is already known
			index = 2;

			long seasonTypeID = rs.getLong(index++);
			if (rs.wasNull()) {
				contractProductAddBilling.setSeasonType(null);
			} else {
				contractProductAddBilling.setSeasonType(new SeasonType(seasonTypeID));
			}

			contractProductAddBilling.setSeasonalRent(rs.getInt(index++));
			contractProductAddBilling.setChargeWashInactiveSeason("Y".equals(rs.getString(index++)));

			long residualValueSchemeID = rs.getLong(index++);
			if (rs.wasNull()) {
				contractProductAddBilling.setResidualValueScheme(null);
			} else {
				contractProductAddBilling.setResidualValueScheme(new ResidualValueScheme(residualValueSchemeID));
			}

			contractProductAddBilling.setSrcMethod(rs.getInt(index++));
			contractProductAddBilling.setSrcPercentageSoilCount(rs.getFloat(index++));
			contractProductAddBilling.setSrcPercentageInventory(rs.getFloat(index++));
			contractProductAddBilling.setSrcPercentageBilledQty(rs.getFloat(index++));
			contractProductAddBilling.setDeliverReplacementQty("Y".equals(rs.getString(index++)));
			contractProductAddBilling.setSrcFrequency(rs.getInt(index++));
			contractProductAddBilling.setSrcChargeRent(rs.getInt(index++));
			contractProductAddBilling.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));
			contractProductAddBilling.setResetRVUponReissue(rs.getInt(index++));
			contractProductAddBilling.setSystemUserID(rs.getLong(index++));
			contractProductAddBilling.setTimestamp(rs.getTimestamp(index++));
		} finally {
			// Only the result set is closed; the statement belongs to the caller.
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Binds the ID first for the insert (16 placeholders) or last for the update's where clause
	 * (15 set values plus the key). For an update, SEASONTYPE_ID is parameter 1, SEASONALRENT 2,
	 * through TIMESTAMP at 15 and CONTRACTPRODUCT_ID at 16; for an insert everything shifts up by
	 * one after the key. An update that matches no row throws SQLException 1403.
	 */
	public long createOrStore(PreparedStatement stmt, ContractProductAddBilling contractProductAddBilling, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;
		int index = 1;

		if (createOperation)
			stmt.setLong(index++, contractProductAddBilling.getID());

		// A null reference is written as NUMERIC NULL so the foreign-key column stays empty rather
		// than 0.
		if (contractProductAddBilling.getSeasonType() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, contractProductAddBilling.getSeasonType().getID());
		}

		stmt.setInt(index++, contractProductAddBilling.getSeasonalRent());
		stmt.setString(index++, contractProductAddBilling.isChargeWashInactiveSeason() ? "Y" : "N");

		if (contractProductAddBilling.getResidualValueScheme() != null) {
			stmt.setLong(index++, contractProductAddBilling.getResidualValueScheme().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, contractProductAddBilling.getSrcMethod());
		stmt.setFloat(index++, contractProductAddBilling.getSrcPercentageSoilCount());
		stmt.setFloat(index++, contractProductAddBilling.getSrcPercentageInventory());
		stmt.setFloat(index++, contractProductAddBilling.getSrcPercentageBilledQty());
		stmt.setString(index++, contractProductAddBilling.isDeliverReplacementQty() ? "Y" : "N");
		stmt.setInt(index++, contractProductAddBilling.getSrcFrequency());
		stmt.setInt(index++, contractProductAddBilling.getSrcChargeRent());
		stmt.setString(index++, contractProductAddBilling.isShowFOCRentOnInvoice() ? "Y" : "N");
		stmt.setInt(index++, contractProductAddBilling.getResetRVUponReissue());
		stmt.setLong(index++, sysUserID);
		// The timestamp comes from the JVM clock at bind time, together with the passed user ID
		// rather than the object's own.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation)
			stmt.setLong(index++, contractProductAddBilling.getID());

		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductAddBilling contractProductAddBilling, long sysUserID) throws Exception {
		return createOrStore(stmt, contractProductAddBilling, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductAddBilling contractProductAddBilling, long sysUserID) throws Exception {
		createOrStore(stmt, contractProductAddBilling, sysUserID, false);
	}

	/**
	 * Ends with "where 0=0" so getCollection can always append " AND " plus the criteria clause.
	 */
	private static String getSQLSelectAll() {
		return " select CONTRACTPRODUCT_ID, SEASONTYPE_ID, SEASONALRENT, CHARGEWASHINACTIVESEASON, " +
				"RESIDUALVALUESCHEME_ID, SRCMETHOD, SRCPERCENTAGESOILCOUNT, " +
				"SRCPERCENTAGEINVENTORY, SRCPERCENTAGEBILLEDQTY, DELIVERREPLACEMENTQTY, " +
				"SRCFREQUENCY, SRCCHARGERENT, SHOWFOCRENTONINVOICE, RESETRVUPONREISSUE, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				" from CONTRACTPRODUCTADDBILLING " +
				" where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select CONTRACTPRODUCT_ID, SEASONTYPE_ID, SEASONALRENT, CHARGEWASHINACTIVESEASON, " +
				"RESIDUALVALUESCHEME_ID, SRCMETHOD, SRCPERCENTAGESOILCOUNT, " +
				"SRCPERCENTAGEINVENTORY, SRCPERCENTAGEBILLEDQTY, DELIVERREPLACEMENTQTY, " +
				"SRCFREQUENCY, SRCCHARGERENT, SHOWFOCRENTONINVOICE, RESETRVUPONREISSUE, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				" from CONTRACTPRODUCTADDBILLING " +
				" where CONTRACTPRODUCT_ID = ? ";
	}

	/**
	 * getParams(16) must match the 16 listed columns and the 16 values createOrStore binds on
	 * create.
	 */
	private static String getSQLInsert() {
		return " insert into CONTRACTPRODUCTADDBILLING  (CONTRACTPRODUCT_ID, SEASONTYPE_ID, SEASONALRENT, " +
				"CHARGEWASHINACTIVESEASON, " +
				"RESIDUALVALUESCHEME_ID, SRCMETHOD, SRCPERCENTAGESOILCOUNT, SRCPERCENTAGEINVENTORY, " +
				"SRCPERCENTAGEBILLEDQTY, DELIVERREPLACEMENTQTY, SRCFREQUENCY, SRCCHARGERENT, " +
				"SHOWFOCRENTONINVOICE, RESETRVUPONREISSUE, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( " + getParams(16) + " )";
	}

	/**
	 * The 15 set columns follow the order createOrStore binds after skipping the ID; the key comes
	 * last as parameter 16.
	 */
	private static String getSQLUpdate() {
		return " update CONTRACTPRODUCTADDBILLING " +
				" set  "
				+ "SEASONTYPE_ID = ?, SEASONALRENT = ?, CHARGEWASHINACTIVESEASON = ?, RESIDUALVALUESCHEME_ID = ?, "
				+ "SRCMETHOD = ?, SRCPERCENTAGESOILCOUNT = ?, SRCPERCENTAGEINVENTORY = ?, SRCPERCENTAGEBILLEDQTY = ?, "
				+ "DELIVERREPLACEMENTQTY = ?, SRCFREQUENCY = ?, SRCCHARGERENT = ?, SHOWFOCRENTONINVOICE = ?, "
				+ "RESETRVUPONREISSUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where CONTRACTPRODUCT_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ? ";
	}

	/**
	 * FOR UPDATE locks the row until the transaction ends and returns the stored user and
	 * timestamp.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ? for update ";
	}

	/**
	 * True only when the product has a row whose scheme ID is above 0; nvl turns a NULL scheme
	 * into 0, so it counts as absent. No row, or an exception the handler returns from, leaves the
	 * result false.
	 */
	public boolean existsResidualValueScheme(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {

			String sqlStatement = "\tselect 1 " +
					"  from CONTRACTPRODUCTADDBILLING CPAB " +
					" where CPAB.CONTRACTPRODUCT_ID = ? and  "
					+ "nvl(CPAB.RESIDUALVALUESCHEME_ID, 0) > 0";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);

			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns -1 when the product has no row, and also after an exception once the handler
	 * returns. A row with a NULL scheme gives 0, because getLong maps NULL to 0.
	 */
	public long getResidualValueSchemeIDForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select RESIDUALVALUESCHEME_ID from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
