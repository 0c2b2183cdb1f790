/*
 * Persists flags in the FLAG table together with their descriptions, which a
 * DescriptionObjectPDHelper bound to FLAG_DESC keeps. The create, store and load paths handle the
 * FLAG row first and then the descriptions under the same flag ID, and getCollection does the same
 * for each row. The query methods further down select flags by code, web use, selectability or
 * dialog through BillingSql and map rows with read, which fills only the FLAG columns. Only
 * loadInfo, getCollection and getAllSelectableFlagsForDialog with withDescriptions attach
 * descriptions.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Flag;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Flags put on items, wearers and clients; automatic flags (AUTOMATICFLAG_ID) are set by the system.
 */
@Repository
public class PDFlag extends PersistenceDelegate<Flag> {

	/**
	 * Shared helper for the description rows; it needs its description table set before any load
	 * or store, and initialize sets it.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDFlag(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "FLAG_ID, AUTOMATICFLAG_ID, AUTOFLAG, AUTONOTSELECTABLEFLAG, CODE, FLAGTYPE, PROHIBITDELIVERY, SORTADDRESS, TRANSFER, CLIENTFLAG, SELECTABLE, USEINWEBAPPLICATION, FLAGGARMENTS, PRIORITY, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into FLAG (" + TABLE_FIELDS + ") values (" + getParams(16) + ")";
		LOAD = "select " + TABLE_FIELDS + " from FLAG where FLAG_ID = ?";
		STORE = "update FLAG set AUTOMATICFLAG_ID = ?, AUTOFLAG = ?, AUTONOTSELECTABLEFLAG = ?, CODE = ?, FLAGTYPE = ?, PROHIBITDELIVERY = ?, SORTADDRESS = ?, TRANSFER = ?, CLIENTFLAG = ?, SELECTABLE = ?, USEINWEBAPPLICATION = ?, FLAGGARMENTS = ?, PRIORITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLAG_ID = ?";
		REMOVE = "delete from FLAG where FLAG_ID = ?";
		TABLENAME = "FLAG";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	/**
	 * Runs once after construction, when the helper has been injected, so every later call works
	 * on FLAG_DESC.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("FLAG_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, Flag obj, long sysUserID) throws Exception {
		// The ID must be set before storeDescriptions below, which keys the descriptions to it.
		obj.setID(getTableNextID(Transaction.getConnection(), "FLAG"));
		// Values follow TABLE_FIELDS order; the attached automatic flag is written as its ID
		// through PDRowSupport.id.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getAttachedAutoFlag()), obj.isAutoFlag(), obj.isAutoNotSelectableFlag(), obj.getCode(), obj.getFlagType(), obj.isProhibitDelivery(), obj.getSortAddress(), obj.getTransfer(), obj.isClientFlag(), obj.isSelectable(), obj.isUseInWebApplication(), obj.isFlagGarments(), obj.getPriority(), sysUserID, PDRowSupport.now());
		stmt.execute();
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Flag obj, long sysUserID) throws Exception {
		// These are the same values as create without the leading ID, which is bound last for the
		// where clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getAttachedAutoFlag()), obj.isAutoFlag(), obj.isAutoNotSelectableFlag(), obj.getCode(), obj.getFlagType(), obj.isProhibitDelivery(), obj.getSortAddress(), obj.getTransfer(), obj.isClientFlag(), obj.isSelectable(), obj.isUseInWebApplication(), obj.isFlagGarments(), obj.getPriority(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		// Descriptions are written only after the FLAG row was updated, so an unknown ID throws
		// before any description is touched.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Flag obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Descriptions are fetched after the result set is closed, keyed by the ID just read.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Flag obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// The AUTOMATICFLAG_ID column becomes the attached automatic flag through
		// PDRowSupport.ref.
		obj.setAttachedAutoFlag(PDRowSupport.ref(rs, idx++, AutomaticFlag::new));
		obj.setAutoFlag("Y".equals(rs.getString(idx++)));
		obj.setAutoNotSelectableFlag("Y".equals(rs.getString(idx++)));
		obj.setCode(rs.getString(idx++));
		obj.setFlagType(rs.getShort(idx++));
		obj.setProhibitDelivery("Y".equals(rs.getString(idx++)));
		obj.setSortAddress(rs.getString(idx++));
		obj.setTransfer(rs.getInt(idx++));
		obj.setClientFlag("Y".equals(rs.getString(idx++)));
		obj.setSelectable("Y".equals(rs.getString(idx++)));
		obj.setUseInWebApplication("Y".equals(rs.getString(idx++)));
		obj.setFlagGarments("Y".equals(rs.getString(idx++)));
		obj.setPriority(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<Flag> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<Flag> list = new ArrayList<>();
		try {
			// Without criteria every flag is selected; ordering by FLAG_ID keeps the list in the
			// same order across calls.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from FLAG" + (where == null ? "" : " where " + where) + " order by FLAG_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					Flag obj = new Flag();
					readDataIntoObject(rs, obj, 1);
					// Each flag row costs one more description query.
					obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the flags read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/** The flag attached to the automatic flag, or null. */
	public Flag getFlagForAutomaticFlagID(long automaticFlagID) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from FLAG where AUTOMATICFLAG_ID = ?", this::read, automaticFlagID);
	}

	/** @return the flag with the code that may be put on garments, -1 when none */
	public long getFlagForFlagGarments(String code) throws ServerArchipelException {
		// A non-positive result, as when no flag matches, is reported as -1.
		long id = BillingSql.longValue("select FLAG_ID from FLAG where CODE = ? and FLAGGARMENTS = 'Y'", code);
		return id > 0 ? id : -1;
	}

	/** @return the flag with the code that can be chosen on the internet, 0 when none */
	public long getFlagIDInternetSelectable(String code) throws ServerArchipelException {
		// Unlike getFlagForFlagGarments, the value from longValue is passed on unchanged; a flag
		// counts only when it is both web-enabled and selectable.
		return BillingSql.longValue("select FLAG_ID from FLAG where CODE = ? and USEINWEBAPPLICATION = 'Y' and SELECTABLE = 'Y'", code);
	}

	public boolean areFlagsForWebAvailable() throws ServerArchipelException {
		return BillingSql.exists("select 1 from FLAG where USEINWEBAPPLICATION = 'Y'");
	}

	/** The flags a user may choose (not automatic). */
	public List<Flag> getAllSelectableFlagsForUIService() throws ServerArchipelException {
		// Flags with an attached automatic flag are left out even when SELECTABLE is 'Y', while
		// the AUTOFLAG column itself is not tested. Lower PRIORITY comes first, and code breaks
		// ties.
		return BillingSql.list("select " + TABLE_FIELDS + " from FLAG where SELECTABLE = 'Y' and AUTOMATICFLAG_ID is null order by PRIORITY, CODE", this::read);
	}

	/**
	 * The selectable flags of the flag type that the dialogs have options for (all dialogs when
	 * none are given); only web flags when onlyWeb, with descriptions when withDescriptions.
	 */
	public List<Flag> getAllSelectableFlagsForDialog(short flagType, List<String> dialogCodes, boolean onlyWeb, boolean withDescriptions) throws ServerArchipelException {
		// A null or empty list means no dialog restriction, so the exists clause and its
		// parameters are dropped.
		boolean anyDialog = dialogCodes == null || dialogCodes.isEmpty();
		// The exists subquery keeps each flag once even when several of the named dialogs have
		// options for it: for codes A and B it matches flags with a FLAGOPTIONS row in dialog A or
		// B. read maps by position, so the aliased column list must keep TABLE_FIELDS order.
		List<Flag> flags = BillingSql.list("select " + getTableFields("F") + " from FLAG F where F.SELECTABLE = 'Y' and F.FLAGTYPE = ?" + (onlyWeb ? " and F.USEINWEBAPPLICATION = 'Y'" : "")
				+ (anyDialog ? "" : " and exists (select 1 from FLAGOPTIONS FO join DIALOGS D on D.DIALOG_ID = FO.DIALOG_ID where FO.FLAG_ID = F.FLAG_ID and D.CODE in ("
						+ BillingSql.marks(dialogCodes) + "))") + " order by F.PRIORITY, F.CODE", this::read,
				anyDialog ? new Object[] { flagType } : BillingSql.params(dialogCodes, flagType));
		if (withDescriptions) {
			for (Flag flag : flags) {
				// A description failure for one flag goes to the handler, and if the handler
				// returns, the loop goes on with the next flag.
				try {
					flag.setAllDescriptions(pdDescriptionObject.loadDescriptions(flag.getID()));
				} catch (SQLException e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
		return flags;
	}

	public List<Flag> getAllFlagsForRA() throws ServerArchipelException {
		// Every flag, automatic or not, without descriptions.
		return BillingSql.list("select " + TABLE_FIELDS + " from FLAG order by PRIORITY, CODE", this::read);
	}

	/**
	 * Row mapper for the BillingSql queries; it fills only the FLAG columns and never the
	 * descriptions.
	 */
	private Flag read(ResultSet rs) throws SQLException {
		Flag obj = new Flag();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
