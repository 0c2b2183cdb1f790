package obvatia.dal.customer;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralPriceList extends PersistenceDelegate<GeneralPriceList> {

	public PDGeneralPriceList() {
		TABLE_FIELDS = "GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, USAGE, ACTIVE, AUTOPRICEUPDATE, PRICEINDEXCODE, USERGROUP_ID, DEFAULTPRICELIST, CURRENCY_ID, PRICEUPDATELOCKDATE, CHAIN_ID, AUTHORISEDTIMESTAMP, AUTHORISED_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from GENERALPRICELIST where GENERALPRICELIST_ID = ?";
		CREATE = "insert into GENERALPRICELIST (" + TABLE_FIELDS + ") values (" + getParams(17) + ")";
		STORE = "update GENERALPRICELIST set CODE = ?, DESCRIPTION = ?, PRICETYPE = ?, USAGE = ?, ACTIVE = ?, AUTOPRICEUPDATE = ?, PRICEINDEXCODE = ?, USERGROUP_ID = ?, DEFAULTPRICELIST = ?, CURRENCY_ID = ?, PRICEUPDATELOCKDATE = ?, CHAIN_ID = ?, AUTHORISEDTIMESTAMP = ?, AUTHORISED_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALPRICELIST_ID = ?";
		REMOVE = "delete from GENERALPRICELIST where GENERALPRICELIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALPRICELIST where GENERALPRICELIST_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, GeneralPriceList obj, long sysUserID) throws Exception {
		// The new key is set on obj before binding, so the ID is on the object once the insert has
		// run.
		long id = getTableNextID(Transaction.getConnection(), "GENERALPRICELIST");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralPriceList obj, long sysUserID) throws Exception {
		// Sixteen columns fill placeholders 1 to 16 and the key goes to 17; no matching row raises
		// an SQLException with vendor code 1403.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, GeneralPriceList obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getPriceType());
		stmt.setInt(idx++, obj.getUsage());
		// Active, automatic price update and default list are Y/N columns; readDataIntoObject
		// reads anything but Y as false.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.isAutoPriceUpdate() ? "Y" : "N");
		stmt.setString(idx++, obj.getPriceIndexCode());
		if (obj.getUserGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getUserGroup().getID());
		}
		stmt.setString(idx++, obj.isDefaultPriceList() ? "Y" : "N");
		if (obj.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCurrency().getID());
		}
		stmt.setDate(idx++, obj.getPriceUpdateLockDate());
		if (obj.getChain() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getChain().getID());
		}
		// Authorisation time is written as the object holds it and is separate from the TIMESTAMP
		// column, which bind sets to the time of this write.
		stmt.setTimestamp(idx++, obj.getAuthorisedTimestamp());
		if (obj.getAuthorisedUser() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getAuthorisedUser().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralPriceList obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, GeneralPriceList obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setPriceType(rs.getInt(idx++));
		obj.setUsage(rs.getInt(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setAutoPriceUpdate("Y".equals(rs.getString(idx++)));
		obj.setPriceIndexCode(rs.getString(idx++));
		long userGroupID = rs.getLong(idx++);
		// A NULL USERGROUP_ID reads as 0 from getLong, so wasNull, not the value, decides whether
		// the group is null or a UserGroup carrying only the ID.
		obj.setUserGroup(rs.wasNull() ? null : new UserGroup(userGroupID));
		obj.setDefaultPriceList("Y".equals(rs.getString(idx++)));
		long currencyID = rs.getLong(idx++);
		obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		obj.setPriceUpdateLockDate(rs.getDate(idx++));
		long chainID = rs.getLong(idx++);
		obj.setChain(rs.wasNull() ? null : new Chain(chainID));
		obj.setAuthorisedTimestamp(rs.getTimestamp(idx++));
		long authorisedUserID = rs.getLong(idx++);
		obj.setAuthorisedUser(rs.wasNull() ? null : new SysUserProfile(authorisedUserID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is GENERALPRICELIST_ID.
	 */
	private GeneralPriceList readRow(ResultSet rs) throws SQLException {
		// readRow expects the key in column 1 and the TABLE_FIELDS columns after it, so every
		// query handed to select must start its column list that way.
		GeneralPriceList obj = new GeneralPriceList(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Linked objects map to their _ID columns; any other property becomes its upper-case name
		// under the table, so code maps to GENERALPRICELIST.CODE.
		switch (property.toLowerCase()) {
			case "currency":
				return "GENERALPRICELIST.CURRENCY_ID";
			case "chain":
				return "GENERALPRICELIST.CHAIN_ID";
			case "usergroup":
				return "GENERALPRICELIST.USERGROUP_ID";
			default:
				return "GENERALPRICELIST." + property.toUpperCase();
		}
	}

	@Override
	public ArrayList<GeneralPriceList> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// When getSQLWhere gives null, no where clause is added.
		String sqlWhere = getSQLWhere(sc);
		return select("select " + getTableFields("GENERALPRICELIST") + " from GENERALPRICELIST" + (sqlWhere != null ? " where " + sqlWhere : "")
				+ " order by GENERALPRICELIST.CODE", sc);
	}

	private ArrayList<GeneralPriceList> select(String sql, SelectionCriteria sc, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralPriceList> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sql);
			int idx = 1;
			// Fixed values take the first placeholders and the criteria follow from idx. In the
			// SQL, every fixed ? must therefore come before those of the criteria, as in
			// loadBothPricelists, where the two contract IDs precede sqlWhere.
			for (Object value : values) {
				stmt.setObject(idx++, value);
			}
			// A null criteria object, as passed by getAllGeneralPriceListForCombo, or one without
			// conditions binds nothing more.
			if (sc != null && sc.getNoConditions() > 0) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			// Any failure, including one inside readRow, goes to ExceptionHandlerServer.handle; if
			// that returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The general price lists of the type the contract uses (through its contract price lists).
	 */
	public ArrayList<GeneralPriceList> getAllGeneralPriceListForCombo(long contractID, int priceType) throws ServerArchipelException {
		// The two fixed values fill the placeholders in order, contract then price type; lists
		// come in contract priority order, with ties broken by code.
		return select("select " + getTableFields("GENERALPRICELIST") + " from GENERALPRICELIST join CONTRACTPRICELIST CPL "
				+ " on CPL.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID where CPL.CONTRACT_ID = ? and GENERALPRICELIST.PRICETYPE = ? "
				+ " order by CPL.PRIORITY, GENERALPRICELIST.CODE", null, contractID, priceType);
	}

	/**
	 * The general price lists of the contract: those linked to it through contract price lists
	 * and those made for it (CONTRACT_ID), narrowed by the criteria.
	 */
	public ArrayList<GeneralPriceList> loadBothPricelists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// contractID is passed twice because it fills both the direct CONTRACT_ID test and the
		// subquery on CONTRACTPRICELIST. The or is parenthesised so that the criteria apply to
		// both branches.
		return select("select " + getTableFields("GENERALPRICELIST") + " from GENERALPRICELIST where (GENERALPRICELIST.CONTRACT_ID = ? "
				+ " or GENERALPRICELIST.GENERALPRICELIST_ID in (select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ?))"
				+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by GENERALPRICELIST.PRICETYPE, GENERALPRICELIST.CODE", sc, contractID, contractID);
	}

	/**
	 * The contract price list of the type of the contract (id only), or null.
	 */
	public DTOContractPriceList getDTOContractPriceList(int priceType, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only the first row by PRIORITY is used, so when there are several contract price
			// lists of the type, the one with the lowest priority value wins.
			stmt = con.prepareStatement("select CONTRACTPRICELIST_ID from CONTRACTPRICELIST where CONTRACT_ID = ? and PRICETYPE = ? order by PRIORITY");
			stmt.setLong(1, contractID);
			stmt.setInt(2, priceType);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Returning here still runs finally, so the statement is closed.
				return new DTOContractPriceList(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The next free numeric code for a general price list of the type: one more than the highest
	 * numeric code used.
	 */
	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException {
		long max = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select CODE from GENERALPRICELIST where PRICETYPE = ?");
			stmt.setInt(1, priceType);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String code = rs.getString(1);
				// Only codes of 1 to 18 digits after trimming count, which keeps Long.parseLong
				// from overflowing. For codes 7, ' 12 ', A3 and 0099 the max is 99 and the result
				// is 100; with no numeric code the result is 1.
				if (code != null && code.trim().matches("\\d{1,18}")) {
					max = Math.max(max, Long.parseLong(code.trim()));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return String.valueOf(max + 1);
	}

	@Override
	protected void actionsAfterCreatePO(GeneralPriceList priceList) throws ServerArchipelException {
		storePriceLines(priceList);
	}

	/**
	 * Stores the price lines of the list: each line is inserted, updated or deleted by its flag
	 * (I, U, D) through the delegate of its class.
	 */
	@Override
	public void actionsAfterStorePO(GeneralPriceList priceList) throws ServerArchipelException {
		storePriceLines(priceList);
	}

	/**
	 * Entries that are not GenericPrice, and flags other than I, U and D, are skipped.
	 * setGeneralPriceList runs before every branch, so each written row refers to this list.
	 */
	private void storePriceLines(GeneralPriceList priceList) throws ServerArchipelException {
		if (priceList.getPriceLines() == null) {
			return;
		}
		for (Object line : priceList.getPriceLines()) {
			if (!(line instanceof GenericPrice)) {
				continue;
			}
			GenericPrice price = (GenericPrice) line;
			price.setGeneralPriceList(priceList);
			switch (price.getDbFlag()) {
				case 'I':
					genericCreate(price);
					break;
				case 'U':
					genericStore(price);
					break;
				case 'D':
					// Deletion is by ID through the delegate looked up for the line's runtime
					// class, so a line's class decides which table it is removed from.
					getPersistenceDelegateByPO(price.getClass()).remove(price.getID());
					break;
				default:
					break;
			}
		}
	}
}
