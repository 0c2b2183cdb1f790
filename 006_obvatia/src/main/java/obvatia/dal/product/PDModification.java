/*
 * Persists modifications in MODIFICATION, together with their texts, which a
 * DescriptionObjectPDHelper keeps in MODIFICATION_DESC under the same ID. create draws a new ID,
 * inserts the row and then stores the descriptions; store updates the row before rewriting them.
 * loadInfo and getCollection read the descriptions back after each row. The remaining queries
 * answer questions for other layers: which modifications a product or unique item allows, whether
 * one is active today, and which flags and repair types a list of modifications leads to. A
 * modification counts as active while DATEINACTIVE is empty or later than today.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.Modification;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Modifications (alterations, emblems) of garments, in modification groups, with the repair type they are executed as and the flag they put on items.
 */
@Repository
public class PDModification extends PersistenceDelegate<Modification> {

	/**
	 * Handles the language descriptions; it has to be initialized with its table before create,
	 * store or any load uses it.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDModification(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "MODIFICATION_ID, DATEINACTIVE, STOCKWITHSTANDARDSIZE, CODE, MODIFICATIONGROUP_ID, REPAIRTYPE_ID, FLAG_ID, SHOWONWEB, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into MODIFICATION (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		LOAD = "select " + TABLE_FIELDS + " from MODIFICATION where MODIFICATION_ID = ?";
		STORE = "update MODIFICATION set DATEINACTIVE = ?, STOCKWITHSTANDARDSIZE = ?, CODE = ?, MODIFICATIONGROUP_ID = ?, REPAIRTYPE_ID = ?, FLAG_ID = ?, SHOWONWEB = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MODIFICATION_ID = ?";
		REMOVE = "delete from MODIFICATION where MODIFICATION_ID = ?";
		TABLENAME = "MODIFICATION";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		// Runs once after construction, so the helper knows its table before the first request
		// reaches this repository.
		pdDescriptionObject.initialize("MODIFICATION_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, Modification obj, long sysUserID) throws Exception {
		// The ID is drawn before binding because it is both the first column and the key the
		// descriptions are stored under.
		obj.setID(getTableNextID(Transaction.getConnection(), "MODIFICATION"));
		BillingSql.bind(stmt, obj.getID(), obj.getDateInactive(), obj.isStockWithStandardSize(), obj.getCode(), obj.getModificationGroupID(), obj.getRepairTypeID(), obj.getFlagID(), obj.isShowOnWeb(), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are written only after the insert returned, so an insert that throws leaves
		// no texts behind.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Modification obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getDateInactive(), obj.isStockWithStandardSize(), obj.getCode(), obj.getModificationGroupID(), obj.getRepairTypeID(), obj.getFlagID(), obj.isShowOnWeb(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row means the modification does not exist; it fails with
		// vendor code 1403 before any description is written.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Modification obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Descriptions come from a second query, run after the result set is closed.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Modification obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		// Boolean columns hold Y for true; any other value, null included, reads as false.
		obj.setStockWithStandardSize("Y".equals(rs.getString(idx++)));
		obj.setCode(rs.getString(idx++));
		obj.setModificationGroupID(rs.getLong(idx++));
		obj.setRepairTypeID(rs.getLong(idx++));
		obj.setFlagID(rs.getLong(idx++));
		obj.setShowOnWeb("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<Modification> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria select every modification; otherwise the criteria become a where clause
		// whose placeholders doBindVariables fills.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<Modification> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from MODIFICATION" + (where == null ? "" : " where " + where) + " order by MODIFICATION_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					Modification obj = new Modification();
					readDataIntoObject(rs, obj, 1);
					// One extra description query runs per row, so a large collection costs one
					// round trip per modification.
					obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
					list.add(obj);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing in finally releases the statement also when reading or the handler fails.
			DbUtils.close(stmt);
		}
		return list;
	}

	public boolean existsModificationCodeInModificationGroup(long modificationGroupID, long modificationID) throws ServerArchipelException {
		// The check is on the modification ID, not on a code: true when that modification belongs
		// to the group.
		return BillingSql.exists("select 1 from MODIFICATION where MODIFICATIONGROUP_ID = ? and MODIFICATION_ID = ?", modificationGroupID, modificationID);
	}

	/**
	 * Whether the stock-with-standard-size setting of the modification can become the value: not
	 * while stock is kept for it with the other setting.
	 */
	public boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize) throws ServerArchipelException {
		// Matches only when the stored setting differs from the requested one and a stock row with
		// a non-zero quantity exists. Example: the stored setting is Y, false is requested and a
		// quantity of 4 is stocked, so the result is false. Requesting the current value is never
		// blocked.
		return !BillingSql.exists("select 1 from STOCKQUANTITY SQ join MODIFICATION M on M.MODIFICATION_ID = SQ.MODIFICATION_ID where M.MODIFICATION_ID = ?"
				+ " and M.STOCKWITHSTANDARDSIZE <> ? and SQ.QUANTITY <> 0", modificationID, stockWithStandardSize);
	}

	/**
	 * The modifications allowed for the product at the modification position (any when -1), only
	 * those shown on the web when onlyWEB, those of the unique item when uniqueItemID > 0.
	 */
	public ArrayList<Modification> getModificationsOfProduct(long productID, int sequenceNumber, boolean onlyWEB, long uniqueItemID) throws ServerArchipelException {
		// sequenceNumber and uniqueItemID are each bound twice, once for the guard test and once
		// for the filter. distinct keeps a modification once when several PRODUCTMODIFICATION rows
		// of the product link its group.
		return BillingSql.list("select distinct " + getTableFields("M") + " from MODIFICATION M join PRODUCTMODIFICATION PM on PM.MODIFICATIONGROUP_ID = M.MODIFICATIONGROUP_ID"
				+ " where PM.PRODUCT_ID = ? and (? = -1 or PM.SEQUENCENUMBER = ?) and (M.DATEINACTIVE is null or M.DATEINACTIVE > ?)" + (onlyWEB ? " and M.SHOWONWEB = 'Y'" : "")
				+ " and (? <= 0 or M.MODIFICATION_ID in (select MODIFICATION_ID from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ?)) order by M.CODE", this::read,
				productID, sequenceNumber, sequenceNumber, Date.valueOf(LocalDate.now()), uniqueItemID, uniqueItemID);
	}

	public ArrayList<Modification> getModificationsByRepairType(long repairTypeID) throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from MODIFICATION where REPAIRTYPE_ID = ? order by CODE", this::read, repairTypeID);
	}

	public boolean isModificationActive(long modificationID) throws ServerArchipelException {
		// Today's date is compared with DATEINACTIVE, so a modification that goes inactive today
		// already counts as inactive.
		return BillingSql.exists("select 1 from MODIFICATION where MODIFICATION_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)", modificationID, Date.valueOf(LocalDate.now()));
	}

	/** The flags the modifications put on items (only modifications with a flag). */
	public ArrayList<Flag> getModificationFlag(List<?> modifications) throws ServerArchipelException {
		ArrayList<Flag> flags = new ArrayList<>();
		for (Object o : modifications) {
			// Each element must be a PersistentObject; one query per element reads its flag.
			long flagID = BillingSql.longValue("select FLAG_ID from MODIFICATION where MODIFICATION_ID = ?", ((PersistentObject) o).getID());
			// Only IDs above 0 become flags, so the result can be shorter than the input and no
			// longer lines up with it by position.
			if (flagID > 0) {
				flags.add(new Flag(flagID));
			}
		}
		return flags;
	}

	/**
	 * The repair types the modifications are executed as (the customer-owned-goods repair type of
	 * their group for customer owned items).
	 */
	public List<RepairType> getModificationRepair(List<?> modifications, boolean customerOwned) throws ServerArchipelException {
		List<RepairType> repairs = new ArrayList<>();
		for (Object o : modifications) {
			// For customer owned items the group's REPAIRTYPECOG_ID wins and the modification's
			// own repair type is the fallback. The outer join keeps modifications without a group
			// row, which then get their own type.
			long id = BillingSql.longValue("select " + (customerOwned ? "coalesce(MG.REPAIRTYPECOG_ID, M.REPAIRTYPE_ID)" : "M.REPAIRTYPE_ID")
					+ " from MODIFICATION M left outer join MODIFICATIONGROUP MG on MG.MODIFICATIONGROUP_ID = M.MODIFICATIONGROUP_ID where M.MODIFICATION_ID = ?",
					((PersistentObject) o).getID());
			if (id > 0) {
				repairs.add(new RepairType(id));
			}
		}
		return repairs;
	}

	/** The active modifications, for the route assistant. */
	public List<Modification> getAllModificatiosForRA() throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from MODIFICATION where DATEINACTIVE is null or DATEINACTIVE > ? order by CODE", this::read, Date.valueOf(LocalDate.now()));
	}

	/**
	 * Maps the current row in TABLE_FIELDS order; every query passing this mapper selects those
	 * columns first.
	 */
	private Modification read(ResultSet rs) throws SQLException {
		Modification obj = new Modification();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
