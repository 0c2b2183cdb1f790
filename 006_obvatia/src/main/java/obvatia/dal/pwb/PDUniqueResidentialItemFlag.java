/*
 * Stores the flags on a residential item as child rows of that item, keyed by item ID and flag ID.
 * Reads join FLAG to get the flag's code, priority and web setting. The base child class gets the
 * parent ID through getParentID and runs the three statements passed to the constructor; create,
 * store and remove bind that parent with the flag ID. Every read goes through read, which maps
 * SELECT's seven columns, so a query that adds a column reads it from index 8.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The flags put on a residential item (UNIQUERESIDENTIALITEMFLAG, keyed by item and flag): the
 * object's ID is the flag's ID.
 */
@Repository
public class PDUniqueResidentialItemFlag extends PDPOChild<UniqueResidentialItemFlag> {

	/**
	 * Column order here is the order read maps, and added columns must come after
	 * UNIQUERESIDENTIALITEM_ID at index 7.
	 */
	private static final String SELECT = "select URIF.FLAG_ID, F.CODE, URIF.STARTDATE, URIF.FREETEXT, URIF.SYSTEMUSER_ID, URIF.TIMESTAMP, URIF.UNIQUERESIDENTIALITEM_ID";

	public PDUniqueResidentialItemFlag() {
		super("insert into UNIQUERESIDENTIALITEMFLAG (UNIQUERESIDENTIALITEM_ID, FLAG_ID, STARTDATE, FREETEXT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update UNIQUERESIDENTIALITEMFLAG set STARTDATE = ?, FREETEXT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ? and FLAG_ID = ?",
				"delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ? and FLAG_ID = ?");
		// REMOVE_ALL deletes every flag of one item and takes the item ID as its only parameter.
		REMOVE_ALL = "delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UniqueResidentialItemFlag po, long sysUserID) throws Exception {
		// The parent ID fills UNIQUERESIDENTIALITEM_ID and the object's own ID fills FLAG_ID, so
		// no ID is generated. The item ID is copied onto the object only after the insert has run.
		BillingSql.bind(stmt, parentID, po.getID(), po.getStartDate(), po.getFreeText(), sysUserID, PDRowSupport.now());
		stmt.executeUpdate();
		po.setUniqueResidentialItemID(parentID);
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UniqueResidentialItemFlag po, long sysUserID) throws Exception {
		// Start date and free text are the only flag data that can change. Item and flag IDs come
		// last for the where clause, and an update of no row throws.
		BillingSql.bind(stmt, po.getStartDate(), po.getFreeText(), sysUserID, PDRowSupport.now(), parentID, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, UniqueResidentialItemFlag po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.execute();
	}

	@Override
	public void load(UniqueResidentialItemFlag po) throws ServerArchipelException {
		// The row is fetched again by item and flag. When none exists, the object is left as it
		// was and no error is raised.
		UniqueResidentialItemFlag loaded = getUniqueItemFlag(po.getUniqueResidentialItemID(), po.getID());
		if (loaded != null) {
			po.setCode(loaded.getCode());
			po.setStartDate(loaded.getStartDate());
			po.setFreeText(loaded.getFreeText());
			po.setSystemUserID(loaded.getSystemUserID());
			po.setTimestamp(loaded.getTimestamp());
		}
	}

	@Override
	public ArrayList<UniqueResidentialItemFlag> loadAll(long uniqueResidentialItemID) throws ServerArchipelException {
		// The base class's loadAll returns only flags whose start date is today or earlier.
		return loadAll(uniqueResidentialItemID, true);
	}

	/**
	 * The item's flags in flag priority order; justActive leaves out flags starting after today.
	 */
	public ArrayList<UniqueResidentialItemFlag> loadAll(long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException {
		// Today is bound as a java.sql.Date, so a flag starting today counts as active. The date
		// argument is passed only when that condition is in the query.
		return BillingSql.list(SELECT + " from UNIQUERESIDENTIALITEMFLAG URIF join FLAG F on F.FLAG_ID = URIF.FLAG_ID where URIF.UNIQUERESIDENTIALITEM_ID = ?"
				+ (justActive ? " and URIF.STARTDATE <= ?" : "") + " order by F.PRIORITY", this::read,
				justActive ? new Object[] { uniqueResidentialItemID, Date.valueOf(LocalDate.now()) } : new Object[] { uniqueResidentialItemID });
	}

	/** All the item's flags, also those starting later, for the residential scan. */
	public ArrayList<UniqueResidentialItemFlag> loadAllActiveAndNonActiveForUniqueItemResidentailScan(long uniqueResidentialItemID) throws ServerArchipelException {
		return loadAll(uniqueResidentialItemID, false);
	}

	/** The flag on the item, or null. */
	public UniqueResidentialItemFlag getUniqueItemFlag(long uniqueResidentialItemID, long flagID) throws ServerArchipelException {
		return BillingSql.first(SELECT + " from UNIQUERESIDENTIALITEMFLAG URIF join FLAG F on F.FLAG_ID = URIF.FLAG_ID where URIF.UNIQUERESIDENTIALITEM_ID = ? and URIF.FLAG_ID = ?",
				this::read, uniqueResidentialItemID, flagID);
	}

	/** The item's active flags shown on the web, described in the web user's language. */
	public ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(long uniqueResidentialItemID, WebLanguagesDTO languages) throws ServerArchipelException {
		// The description subselect sits in the select list, before the where clause, so its two
		// language IDs are bound first and the item ID third. Its value is column 8, right after
		// SELECT's seven.
		return BillingSql.list(SELECT + ", " + PersistenceDelegate.getCFsDescriptionSubSelectForWeb("F.FLAG_ID", "FLAG")
				+ " from UNIQUERESIDENTIALITEMFLAG URIF join FLAG F on F.FLAG_ID = URIF.FLAG_ID where URIF.UNIQUERESIDENTIALITEM_ID = ? and URIF.STARTDATE <= ?"
				+ " and F.USEINWEBAPPLICATION = 'Y' order by F.PRIORITY", rs -> {
					UniqueResidentialItemFlag flag = read(rs);
					flag.setDescription(rs.getString(8));
					return flag;
				}, languages.getWebUserLanguageID(), languages.getWebUserPlantLanguageID(), uniqueResidentialItemID, Date.valueOf(LocalDate.now()));
	}

	/** Removes the item's flags of the flag type that started on or before the date. */
	public void removeFlags(long uniqueResidentialItemID, Date date, long flagType) throws ServerArchipelException {
		// Flags are matched to the type through FLAG, so flags of other types on the same item
		// stay, and so do flags starting after the date.
		BillingSql.update("delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ? and STARTDATE <= ?"
				+ " and FLAG_ID in (select FLAG_ID from FLAG where FLAGTYPE = ?)", uniqueResidentialItemID, date, flagType);
	}

	private UniqueResidentialItemFlag read(ResultSet rs) throws SQLException {
		UniqueResidentialItemFlag flag = new UniqueResidentialItemFlag(rs.getLong(1));
		flag.setCode(rs.getString(2));
		flag.setStartDate(rs.getDate(3));
		flag.setFreeText(rs.getString(4));
		flag.setSystemUserID(rs.getLong(5));
		flag.setTimestamp(rs.getTimestamp(6));
		flag.setUniqueResidentialItemID(rs.getLong(7));
		return flag;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The base class uses this item ID as the parent for its child statements.
		return ((UniqueResidentialItemFlag) po).getUniqueResidentialItemID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "Flag " + ((UniqueResidentialItemFlag) po).getCode();
	}
}
