/*
 * Data access for wearer inventories used by the REST gateway. getWearerInventoryList pages one
 * customer's inventories on (TIMESTAMP, WEARERINVENTORY_ID), reading one row beyond the page to
 * decide on a next cursor. The other wearer methods take a wearer number plus a customer ID. They
 * clear the decrease flag from a number of non-unique items, move inventory end dates along with
 * the wearer's, and load every inventory in full. retrieveObjectByCode resolves any persistent
 * object's ID from its CODE. The inherited persistence hooks return an empty list or zero or do
 * nothing.
 */
package obvatia.dal.rest;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.WearerInventoryDTO;
import obvatia.rest.gateway.dtos.WearerInventoryInfoRequestDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerInventoryRest extends PersistenceDelegate<WearerInventory> {

	/**
	 * Automatic flag put on items to be returned because the maximum inventory was decreased.
	 */
	private static final int AUTOMATIC_FLAG_DECREASE_MAX_INVENTORY = 7;

	/**
	 * Dereferenced in updateNonUniqueItemDecreaseFlag to look up the automatic flag, so it has to
	 * be set before that method is called.
	 */
	private PDNonUniqueItem pdNonUniqueItem;

	@Override
	public ArrayList<WearerInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, WearerInventory obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerInventory obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, WearerInventory obj, long loggedUserID) throws Exception {
	}

	/**
	 * Inventories of the customer's wearers (optionally of one wearer and one employment) changed
	 * after the pagination key, in (TIMESTAMP, WEARERINVENTORY_ID) order.
	 */
	public PaginableList<WearerInventoryDTO> getWearerInventoryList(PaginationRequestParamDTO paginationParams, WearerInventoryInfoRequestDTO request) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WearerInventoryDTO> inventoryList = new ArrayList<>();
		long wearerInventoryID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// Inner joins to employment, wearer, customer, product and size drop inventories
			// missing any of them. Finishing method, special grade and emblem template are
			// optional and come back null when absent. The special grade is joined through
			// SPECIALGRADE_ID to QUALITYGRADE.
			String sqlStatement = "select WI.WEARERINVENTORY_ID,\n"
					+ "       WI.TIMESTAMP,\n"
					+ "       C.CUSTOMERNUMBER,\n"
					+ "       W.WEARERNUMBER,\n"
					+ "       WE.SEQUENCENUMBER,\n"
					+ "       P.CODE,\n"
					+ "       S.CODE,\n"
					+ "       FM.CODE,\n"
					+ "       WI.MAXINVENTORY,\n"
					+ "       WI.CHANGESPERWEEK,\n"
					+ "       WE.DISPENSECREDIT,\n"
					+ "       WI.DATEACTIVE,\n"
					+ "       WI.DATEINACTIVE,\n"
					+ "       QG.CODE,\n"
					+ "       ET.CODE,\n"
					+ "       WI.REMARK\n"
					+ "  from WEARERINVENTORY WI\n"
					+ "  join WEAREREMPLOYMENT WE\n"
					+ "    on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\n"
					+ "  join WEARER W\n"
					+ "    on W.WEARER_ID = WE.WEARER_ID\n"
					+ "  join CUSTOMER C\n"
					+ "    on C.CUSTOMER_ID = W.CUSTOMER_ID\n"
					+ "  join PRODUCT P\n"
					+ "    on P.PRODUCT_ID = WI.PRODUCT_ID\n"
					+ "  join SIZEDEFINITION S\n"
					+ "    on S.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID\n"
					+ "  left outer join FINISHINGMETHOD FM\n"
					+ "    on FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\n"
					+ "  left outer join QUALITYGRADE QG\n"
					+ "    on QG.QUALITYGRADE_ID = WI.SPECIALGRADE_ID\n"
					+ "  left outer join EMBLEMTEMPLATE ET\n"
					+ "    on ET.EMBLEMTEMPLATE_ID = WI.EMBLEMTEMPLATE_ID\n"
					+ " where (WI.TIMESTAMP > ? or (WI.TIMESTAMP = ? and WI.WEARERINVENTORY_ID > ?))\n"
					+ "   and C.CUSTOMERNUMBER = ?\n"
					+ (request.getWearerNumber() != null ? "   and W.WEARERNUMBER = ?\n" : "")
					+ (request.getSequenceNumber() != null ? "   and WE.SEQUENCENUMBER = ?\n" : "")
					+ " order by WI.TIMESTAMP, WI.WEARERINVENTORY_ID\n"
					+ " fetch next ? rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setLong(index++, paginationParams.getCursor());
			// Binds follow the placeholder order in the SQL: the keyset values, the required
			// customer number, then the wearer and sequence numbers only when their clauses were
			// added, and the row limit last. Example: with a wearer number but no sequence number,
			// the limit lands on index 6.
			stmt.setLong(index++, request.getCustomerNumber());
			if (request.getWearerNumber() != null) {
				stmt.setLong(index++, request.getWearerNumber());
			}
			if (request.getSequenceNumber() != null) {
				stmt.setLong(index++, request.getSequenceNumber());
			}
			stmt.setInt(index, paginationParams.getNrRecords() + 1);
			rs = stmt.executeQuery();
			while (inventoryList.size() < paginationParams.getNrRecords() && rs.next()) {
				index = 1;
				wearerInventoryID = rs.getLong(index++);
				// The timestamp is kept as LocalDateTime text for the next page key.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				WearerInventoryDTO inventory = new WearerInventoryDTO();
				inventory.setCustomerNumber(rs.getLong(index++));
				inventory.setWearerNumber(rs.getLong(index++));
				inventory.setSequenceNumber(rs.getLong(index++));
				inventory.setProductCode(rs.getString(index++));
				inventory.setSizeCode(rs.getString(index++));
				inventory.setFinishingMethodCode(rs.getString(index++));
				// getInt yields 0 for a null maximum; the two columns after it use wasNull to keep
				// null instead.
				inventory.setMaxInventory(rs.getInt(index++));
				int changesPerWeek = rs.getInt(index++);
				inventory.setChangesPerWeek(rs.wasNull() ? null : changesPerWeek);
				int dispenseCredit = rs.getInt(index++);
				inventory.setDispenseCredit(rs.wasNull() ? null : dispenseCredit);
				inventory.setDateActive(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				inventory.setDateInactive(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				inventory.setSpecialGrade(rs.getString(index++));
				inventory.setEmblemTemplate(rs.getString(index++));
				inventory.setRemark(rs.getString(index));
				inventoryList.add(inventory);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The cursor is the last mapped ID only when the extra row was seen, else 0.
		return new PaginableList<>(inventoryList, hasNextPage ? wearerInventoryID : 0, timestamp);
	}

	/**
	 * Sets the ID of the object whose CODE is the given code (the table and ID column are named
	 * after the object's class), or -1 when there is none.
	 */
	public void retrieveObjectByCode(PersistentObject po, String code, boolean loadInfo) throws ServerArchipelException {
		// Delegates with load set to false, so only loadInfo decides whether a found object is
		// filled.
		retrieveObjectByCode(po, code, loadInfo, false);
	}

	/**
	 * As above; a found object is then filled through its own persistence delegate, fully when
	 * load is set, else its info part when loadInfo is set.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void retrieveObjectByCode(PersistentObject po, String code, boolean loadInfo, boolean load) throws ServerArchipelException {
		// The ID is reset first, so callers see -1 both for a null code and for a code that
		// matches no row.
		po.setID(-1);
		if (code == null) {
			return;
		}
		// The class name supplies both the table and the ID column: a WearerInventory object
		// queries WEARERINVENTORY_ID from WEARERINVENTORY. If several rows share the code, only
		// the first one read is used.
		String tableName = po.getClass().getSimpleName().toUpperCase();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select " + tableName + "_ID from " + tableName + " where CODE = ?");
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next()) {
				po.setID(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Loading happens after the lookup statement is closed and only for a positive ID. When
		// both flags are set, load wins over loadInfo.
		if (po.getID() > 0 && (load || loadInfo)) {
			PersistenceDelegate pd = (PersistenceDelegate) PersistenceDelegate.getPersistenceDelegateByPO(po.getClass());
			if (load) {
				pd.load(po);
			} else {
				pd.loadInfo(po);
			}
		}
	}

	/**
	 * Takes the decrease flag off at most the given number of non-unique items of the wearer
	 * inventory, the most recently flagged first, and returns how many were taken off.
	 */
	public int updateNonUniqueItemDecreaseFlag(long wearerInventoryID, int quantity) throws ServerArchipelException {
		// Nothing is changed and 0 is returned for a zero or negative quantity, or when no
		// automatic flag with this number exists.
		if (quantity <= 0 || pdNonUniqueItem.getAutoFlag(AUTOMATIC_FLAG_DECREASE_MAX_INVENTORY) == null) {
			return 0;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The subquery picks up to quantity items of this inventory that carry the flag,
			// latest FLAGSTARTDATE first, with the higher ID breaking ties. The outer update
			// clears the flag and its start date and stamps the session user and the current time.
			String sqlStatement = "update NONUNIQUEITEM\n"
					+ "   set FLAG_ID = null, FLAGSTARTDATE = null, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n"
					+ " where NONUNIQUEITEM_ID in (select NUI.NONUNIQUEITEM_ID\n"
					+ "                              from NONUNIQUEITEM NUI\n"
					+ "                             where NUI.WEARERINVENTORY_ID = ?\n"
					+ "                               and NUI.FLAG_ID = ?\n"
					+ "                             order by NUI.FLAGSTARTDATE desc, NUI.NONUNIQUEITEM_ID desc\n"
					+ "                             fetch next ? rows only)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, wearerInventoryID);
			stmt.setLong(index++, pdNonUniqueItem.getAutoFlag(AUTOMATIC_FLAG_DECREASE_MAX_INVENTORY).getID());
			stmt.setInt(index, quantity);
			// The update count is the number of items cleared: with quantity 3 and only 2 flagged
			// items it is 2.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Reached only if ExceptionHandlerServer.handle returns instead of throwing.
		return 0;
	}

	/**
	 * The inventories of the wearer that ended together with the wearer (on oldDateInactive) get
	 * the wearer's new end date.
	 */
	public void updateWearerInventoriesDateInactive(long wearerNumber, long customerID, Date newDateInactive, Date oldDateInactive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only inventories whose DATEINACTIVE equals oldDateInactive move; those with another
			// end date keep it. The wearer is identified by WEARERNUMBER within the customer's ID,
			// not by customer number.
			String sqlStatement = "update WEARERINVENTORY\n"
					+ "   set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n"
					+ " where DATEINACTIVE = ?\n"
					+ "   and WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID\n"
					+ "                                 from WEAREREMPLOYMENT WE\n"
					+ "                                 join WEARER W\n"
					+ "                                   on W.WEARER_ID = WE.WEARER_ID\n"
					+ "                                where W.WEARERNUMBER = ?\n"
					+ "                                  and W.CUSTOMER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, newDateInactive);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(index++, oldDateInactive);
			stmt.setLong(index++, wearerNumber);
			stmt.setLong(index, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * All inventories of all employments of the wearer, each loaded in full.
	 */
	public List<WearerInventory> getAllWearerInventories(long wearerNumber, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WearerInventory> wearerInventories = new ArrayList<>();
		try {
			String sqlStatement = "select WI.WEARERINVENTORY_ID\n"
					+ "  from WEARERINVENTORY WI\n"
					+ "  join WEAREREMPLOYMENT WE\n"
					+ "    on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\n"
					+ "  join WEARER W\n"
					+ "    on W.WEARER_ID = WE.WEARER_ID\n"
					+ " where W.WEARERNUMBER = ?\n"
					+ "   and W.CUSTOMER_ID = ?\n"
					+ " order by WI.WEARERINVENTORY_ID";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerNumber);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each inventory starts as a shell holding just its ID.
				wearerInventories.add(new WearerInventory(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// genericLoad fills each shell one at a time after the query's result set and statement
		// are closed. The list keeps ascending ID order and is empty when the wearer has no
		// inventories.
		for (WearerInventory wearerInventory : wearerInventories) {
			genericLoad(wearerInventory);
		}
		return wearerInventories;
	}
}
