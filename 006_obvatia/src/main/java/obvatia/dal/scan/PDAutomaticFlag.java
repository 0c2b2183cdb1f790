package obvatia.dal.scan;


import obvatia.bl.scan.AutomaticFlag;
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
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import java.util.List;
import obvatia.bl.garment.Flag;
import obvatia.dal.garment.PDRowSupport;

/**
 * Persists AUTOMATICFLAG rows. Their IDs are fixed types (29 web repair, 31 to 38 lost items),
 * each optionally linked to one flag.
 */
@Repository
public class PDAutomaticFlag extends PersistenceDelegate<AutomaticFlag> {

	private static final String COLUMNS = "FLAG_ID, TRANSFERABLE, SYSTEMUSER_ID, TIMESTAMP";

	public PDAutomaticFlag() {
		CREATE = "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update AUTOMATICFLAG set FLAG_ID = ?, TRANSFERABLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AUTOMATICFLAG_ID = ?";
		LOAD = "select " + COLUMNS + " from AUTOMATICFLAG where AUTOMATICFLAG_ID = ?";
		REMOVE = "delete from AUTOMATICFLAG where AUTOMATICFLAG_ID = ?";
	}

	@Override
	public ArrayList<AutomaticFlag> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AutomaticFlag> list = new ArrayList<>();
		try {
			// "0 = 0" lets an optional criteria clause always be appended with " and ".
			String sqlStatement = "select AUTOMATICFLAG_ID, " + COLUMNS + " from AUTOMATICFLAG where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by AUTOMATICFLAG_ID");
			// Variables are bound only when the criteria produced a clause, so placeholders and
			// bound values stay in step.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AutomaticFlag obj = new AutomaticFlag(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "AUTOMATICFLAG_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AutomaticFlag obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Thrown when no row has the ID, so a missing automatic flag becomes an error
				// rather than an empty object.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, AutomaticFlag obj, int idx) throws SQLException {
		// The order must match COLUMNS. The returned index lets callers read further columns after
		// these.
		obj.setFlag(PDRowSupport.ref(rs, idx++, Flag::new));
		obj.setTransferable("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, AutomaticFlag obj, long sysUserID, int idx) throws SQLException {
		// A missing flag binds SQL NULL. The parameter order matches COLUMNS and the set list of
		// STORE.
		stmt.setObject(idx++, obj.getFlag() != null ? (Object) obj.getFlag().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.isTransferable() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the time of writing, not the object's own timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, AutomaticFlag obj, long sysUserID) throws Exception {
		// The new ID is bound first, matching the column order of CREATE, and the row values
		// follow from index 2.
		long id = getTableNextID(Transaction.getConnection(), "AUTOMATICFLAG");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AutomaticFlag obj, long sysUserID) throws Exception {
		// The row values fill the set list, and the ID goes last for the where clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID does not exist.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The automatic flag type whose flag a repair requested over the web gets. */
	private static final long REPAIR_WEB = 29L;
	/** The automatic flag types of the lost items a wearer can report: phone, earphones, keys, pen, USB stick, ID card, wallet, other. */
	private static final long FIRST_LOST_ITEM = 31L;
	/**
	 * The lost item types are consecutive IDs from FIRST_LOST_ITEM to FIRST_LOST_ITEM + LOST_ITEMS
	 * - 1, that is 31 to 38.
	 */
	private static final int LOST_ITEMS = 8;

	/** The flag linked to the automatic flag of the event type, -1 when none is linked. */
	public long getFlagIDForEventType(int eventType) throws ServerArchipelException {
		return getFlagID_LinkedToAutomaticFlag(eventType);
	}

	/** The flag linked to the automatic flag, -1 when none is linked. */
	public long getFlagID_LinkedToAutomaticFlag(long automaticFlagID) throws ServerArchipelException {
		// An automatic flag with FLAG_ID null counts as unlinked, so it also gives -1.
		Long flagID = BillingSql.first("select FLAG_ID from AUTOMATICFLAG where AUTOMATICFLAG_ID = ? and FLAG_ID is not null", rs -> rs.getLong(1), automaticFlagID);
		return flagID != null ? flagID : -1;
	}

	/** The flag linked to the automatic flag for residential items (flag type 4), -1 when none is linked. */
	public long getFlagIDLinkedToAutomaticFlagForResidential(int automaticFlagID) throws ServerArchipelException {
		// Same lookup restricted to FLAGTYPE 4, so a link of any other type gives -1.
		Long flagID = BillingSql.first("select FLAG_ID from AUTOMATICFLAG where AUTOMATICFLAG_ID = ? and FLAGTYPE = 4 and FLAG_ID is not null", rs -> rs.getLong(1), automaticFlagID);
		return flagID != null ? flagID : -1;
	}

	/** The automatic flag the flag is linked to, or null. */
	public Flag getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException {
		// Only the first row is returned when several automatic flags share the flag.
		return BillingSql.first("select AUTOMATICFLAG_ID, " + COLUMNS + " from AUTOMATICFLAG where FLAG_ID = ?", rs -> {
			AutomaticFlag af = new AutomaticFlag(rs.getLong(1));
			readRow(rs, af, 2);
			return af;
		}, flagID);
	}

	/** The flags of the lost item types in the order phone, earphones, keys, pen, USB stick, ID card, wallet, other; -1 where none is linked. */
	public long[] getLostItemFlags() throws ServerArchipelException {
		long[] flags = new long[LOST_ITEMS];
		for (int i = 0; i < LOST_ITEMS; i++) {
			// One query per type. Index 0 (phone) reads ID 31, and index 7 (other) reads ID 38.
			flags[i] = getFlagID_LinkedToAutomaticFlag(FIRST_LOST_ITEM + i);
		}
		return flags;
	}

	/** True when some item carries one of the flags linked to automatic flags. */
	public boolean existsItemsLinkedToFlag(long flagID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from UNIQUEITEMFLAG where FLAG_ID = ?", flagID);
	}

	public boolean existsAutoFlagForRepairWEB() throws ServerArchipelException {
		return getFlagID_LinkedToAutomaticFlag(REPAIR_WEB) > 0;
	}

	public boolean hasAutoFlagForRepairWEB(long uniqueItemID) throws ServerArchipelException {
		long flagID = getFlagID_LinkedToAutomaticFlag(REPAIR_WEB);
		// A missing link short-circuits, so no item query runs with -1.
		return flagID > 0 && BillingSql.exists("select 1 from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?", uniqueItemID, flagID);
	}

	/** Puts the web repair flag on the item with the remark, or renews the remark when it is there already. */
	public void storeAutoFlagForRepairWEB(long uniqueItemID, String remark) throws ServerArchipelException {
		long flagID = getFlagID_LinkedToAutomaticFlag(REPAIR_WEB);
		// Without a linked flag the item is left unchanged.
		if (flagID <= 0) {
			return;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Updates first and inserts only when no row changed. STARTDATE is set on insert only, so
		// renewing the remark keeps the original start date.
		if (BillingSql.update("update UNIQUEITEMFLAG set FREETEXTITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? and FLAG_ID = ?",
				remark, getSysUserID(), now, uniqueItemID, flagID) == 0) {
			BillingSql.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
					uniqueItemID, flagID, new java.sql.Date(now.getTime()), remark, getSysUserID(), now);
		}
	}

	/**
	 * @return whether the automatic flag of the type (3 repair, 19 rewash) is set up with a flag
	 *         that the checkpoint scan offers; automatic flags are the same for every business
	 *         unit
	 */
	public boolean hasAutoFlagForCheckpointScan(int automaticFlagType, long businessUnitID) throws ServerArchipelException {
		// The flag counts only when its options put it on the CheckPointScan dialog.
		return BillingSql.exists("select 1 from AUTOMATICFLAG AF join FLAGOPTIONS FO on FO.FLAG_ID = AF.FLAG_ID join DIALOGS D on D.DIALOG_ID = FO.DIALOG_ID"
				+ " where AF.AUTOMATICFLAG_ID = ? and D.CODE = ?", automaticFlagType, "CheckPointScan");
	}
}
