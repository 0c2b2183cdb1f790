package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DTOUniqueItemService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	private PDSizeDefinition			pdSizeDefinition;

	/**
	 * Returns at most decreasedQty non-pool items of the wearer inventory. Items linked from
	 * UNIQUEITEMMBYO are left out. With decreasedQty 0 or less the list is empty.
	 */
	public List<UniqueItemNonPool> getAllUniqueItemsPerWearerInvForDecrease(long wInvID, int decreasedQty) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<UniqueItemNonPool> uniqueItems = new ArrayList<UniqueItemNonPool>();
		UniqueItemNonPool ui;

		try {

			// The row limit is applied after ordering so the oldest items are picked
			String sqlStatement = "select UNIQUEITEM_ID from (select UI.UNIQUEITEM_ID\r\n" + 
					"  from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFO\r\n" + 
					" where UINP.WEARERINVENTORY_ID = ?\r\n" + 
					"   and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"   and UIFO.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"   and not exists\r\n" + 
					" (select 1\r\n" + 
					"          from UNIQUEITEMMBYO UM\r\n" + 
					"         where UM.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID)\r\n" + 
					" order by UIFO.FIRSTISSUEDATE, UI.WASHESTOTAL, UI.UNIQUEITEM_ID)\r\n" + 
					" where ROWNUM <= ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wInvID);
			stmt.setInt(2, decreasedQty);

			rs = stmt.executeQuery();

			while (rs.next()) {
				ui = new UniqueItemNonPool(rs.getLong(1));
				uniqueItems.add(ui);
			}

		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer; if it returns without throwing, the caller gets
			// whatever list was built so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItems;
	}

	/**
	 * True when the ID code belongs to an item that is not in an active stock location and whose
	 * stay differs from the cached stay for keys 1 and 34.
	 */
	public boolean isIDCodeAlreadyScannedForBPA(String idCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;

		try {
			String sqlStatement = "select 1\r\n" + 
					"  from UNIQUEITEM UI\r\n" + 
					" where UI.PRIMARYID = ?\r\n" + 
					"   and UI.ACTIVESTOCKLOCATION_ID is null\r\n" + 
					"   and UI.STAY_ID <> ?";
			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setString(index++, idCode);
			stmt.setLong(index++, appServerCache.getStayID(1, 34, Locale.getDefault()));
			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Returns the first item stored in the location, or null when the location is empty. With more
	 * than one item, which one is returned is not fixed.
	 */
	public UniqueItemPool getUniqueItemStoredInActiveStockLocation(long activeStockLocationID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItemPool uniqueItem = null;

		int index = 1;

		try {

			String sqlStatement = "select UI.UNIQUEITEM_ID, UI.PRIMARYID\r\n" + 
					"  from UNIQUEITEM UI\r\n" + 
					" where UI.ACTIVESTOCKLOCATION_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, activeStockLocationID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				uniqueItem = new UniqueItemPool(rs.getLong(index++));
				uniqueItem.setPrimaryID(rs.getString(index++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItem;
	}

	/**
	 * True only when the item has at least one flag whose REPAIR column is 'Y'.
	 */
	public boolean hasUniqueItemFlagAttached(long uniqueItemID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select 1"
					+ "  from UNIQUEITEMFLAG UIF, FLAG F"
					+ " where UIF.FLAG_ID = F.FLAG_ID"
					+ "   and UIF.UNIQUEITEM_ID = ?"
					+ "   and F.REPAIR = ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, uniqueItemID);
			stmt.setString(index, "Y");
			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns at most one item, because of the rownum limit, whose primary ID matches, whose
	 * status is the cached "UI" status "20", and which belongs to the given wearer inventory.
	 * businessUnitID is not used in the query.
	 */
	public List<UniqueItem> getAllSmartBarcodesHavingPrimaryID(long businessUnitID, String idCode, long wearerInventoryID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueItem> list = new ArrayList<UniqueItem>();

		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID" + 
					"   from UNIQUEITEM UI" + 
					"   join UNIQUEITEMNONPOOL UINP" + 
					"     on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID" + 
					"  where UI.PRIMARYID = ?" + 
					"    and UI.STATUS_ID = ?" + 
					"    and UINP.WEARERINVENTORY_ID = ?  and rownum <= 1";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setString(index++, idCode);
			stmt.setLong(index++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
			stmt.setLong(index++, wearerInventoryID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				list.add(new UniqueItemNonPool(rs.getLong(1)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Returns the IDs of the inventory's non-pool items that are in the cached "UI" status "70";
	 * the list is empty when there are none.
	 */
	public List<Long> getUniqueItemsForStatusUpdate(long wInvID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Long> uniqueItems = new ArrayList<Long>();

		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID\r\n" + 
					"  from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI\n" + 
					" where UINP.WEARERINVENTORY_ID = ?\r\n" + 
					"   and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"   and ui.status_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wInvID);
			stmt.setLong(2, appServerCache.getStatusID("UI", "70", getSession().getLocale()));

			rs = stmt.executeQuery();

			while (rs.next()) {
				uniqueItems.add(rs.getLong(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItems;
	}

	/**
	 * Finds an item in the plant of the route control by primary ID, or by secondary ID through
	 * the second branch. Returns null when nothing matches.
	 */
	public UniqueItemNonPool getUniqueItemInfoForOnsiteDeliveryScan(String idCode, long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID,\r\n" + 
					"       UI.PRIMARYID,\r\n" + 
					"       SUI.SECONDARYID,\r\n" + 
					"       UI.STATUS_ID,\r\n" + 
					"       UI.STAY_ID,\r\n" + 
					"       UI.BUSINESSUNIT_ID,\r\n" + 
					"       UI.PRODUCT_ID,\r\n" + 
					"       UI.SIZEDEFINITION_ID,\r\n" + 
					"       UI.PREVSTAY_ID,\r\n" + 
					"       UI.PREVSTATUS_ID,\r\n" + 
					"       UI.CUSTOMEROWNED,\r\n" + 
					"       UIFI.LASTISSUEDATE,\r\n" + 
					"       UINP.WEAREREMPLOYMENT_ID,\r\n" + 
					"       WEMP.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       (select W.CUSTOMER_ID\r\n" + 
					"          from WEARER W\r\n" + 
					"         where W.WEARER_ID = WEMP.WEARER_ID),\r\n" + 
					"       UI.TIMESTAMP,\r\n" + 
					"       UI.SYSTEMUSER_ID\r\n" + 
					"  from UNIQUEITEM UI\r\n" + 
					"  left outer join SECONDARYUNIQUEITEM SUI\r\n" + 
					"    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"  left outer join UNIQUEITEMFIXEDINFO UIFI\r\n" + 
					"    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"  left outer join UNIQUEITEMNONPOOL UINP\r\n" + 
					"    on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"  left outer join WEAREREMPLOYMENT WEMP\r\n" + 
					"    on WEMP.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID, BUSINESSUNIT BU,\r\n" + 
					" ROUTECONTROL RC\r\n" + 
					" where UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
					"   and BU.PLANT_ID = RC.PLANT_ID\r\n" + 
					"   and RC.ROUTECONTROL_ID = ?\r\n" + 
					"   and UI.PRIMARYID = ?\r\n" + 
					"union\r\n" + 
					"select UI.UNIQUEITEM_ID,\r\n" + 
					"       UI.PRIMARYID,\r\n" + 
					"       SUI.SECONDARYID,\r\n" + 
					"       UI.STATUS_ID,\r\n" + 
					"       UI.STAY_ID,\r\n" + 
					"       UI.BUSINESSUNIT_ID,\r\n" + 
					"       UI.PRODUCT_ID,\r\n" + 
					"       UI.SIZEDEFINITION_ID,\r\n" + 
					"       UI.PREVSTAY_ID,\r\n" + 
					"       UI.PREVSTATUS_ID,\r\n" + 
					"       UI.CUSTOMEROWNED,\r\n" + 
					"       UIFI.LASTISSUEDATE,\r\n" + 
					"       UINP.WEAREREMPLOYMENT_ID,\r\n" + 
					"       WEMP.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       (select W.CUSTOMER_ID\r\n" + 
					"          from WEARER W\r\n" + 
					"         where W.WEARER_ID = WEMP.WEARER_ID),\r\n" + 
					"       UI.TIMESTAMP,\r\n" + 
					"       UI.SYSTEMUSER_ID\r\n" + 
					"  from UNIQUEITEM UI\r\n" + 
					"  join SECONDARYUNIQUEITEM SUI\r\n" + 
					"    on (SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and\r\n" + 
					"       SUI.SECONDARYID = ?)\r\n" + 
					"  left outer join UNIQUEITEMFIXEDINFO UIFI\r\n" + 
					"    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"  left outer join UNIQUEITEMNONPOOL UINP\r\n" + 
					"    on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"  left outer join WEAREREMPLOYMENT WEMP\r\n" + 
					"    on WEMP.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID, BUSINESSUNIT BU,\r\n" + 
					" ROUTECONTROL RC\r\n" + 
					" where UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
					"   and BU.PLANT_ID = RC.PLANT_ID\r\n" + 
					"   and RC.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The first branch binds route control then ID code, the second binds ID code then
			// route control; the setter order must follow the placeholders in that order.
			stmt.setLong(index++, routeControlID);
			stmt.setString(index++, idCode);
			stmt.setString(index++, idCode);
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();

			// Only the first row is read. An ID matching as primary ID on one item and as
			// secondary ID on another gives two rows, and which comes first is not fixed because
			// UNION sets no order.
			if (rs.next()) {
				index = 1;

				UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(index++));
				uniqueItemNonPool.setPrimaryID(rs.getString(index++));
				uniqueItemNonPool.setSecondaryID(rs.getString(index++));

				uniqueItemNonPool.setStatus(new Status(rs.getLong(index++)));
				uniqueItemNonPool.setStay(new Stay(rs.getLong(index++)));
				uniqueItemNonPool.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				uniqueItemNonPool.setProduct(new Product(rs.getLong(index++)));
				uniqueItemNonPool.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));

				// PREVSTAY_ID is selected before PREVSTATUS_ID
				long prevStayID = rs.getLong(index++);
				if (!rs.wasNull()) {
					uniqueItemNonPool.setPrevStay(new Stay(prevStayID));
				}

				long prevStatusID = rs.getLong(index++);
				if (!rs.wasNull()) {
					uniqueItemNonPool.setPrevStatus(new Status(prevStatusID));
				}

				uniqueItemNonPool.setCustomerOwned("Y".equals(rs.getString(index++)));

				uniqueItemNonPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemNonPool.getID()));

				// getDate returns null when the item has no fixed info row, so the last issue date
				// can be null even though the fixed info object is always created.
				uniqueItemNonPool.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));

				// The left outer joins can leave these columns NULL for an item with no non-pool
				// or employment row; they are read without a wasNull check, so such an item gets a
				// wearer employment, distribution point and customer with ID 0.
				uniqueItemNonPool.setWearerEmployment(new WearerEmployment(rs.getLong(index++)));
				uniqueItemNonPool.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));

				uniqueItemNonPool.getWearerEmployment().setWearer(new Wearer());
				uniqueItemNonPool.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(index++)));

				uniqueItemNonPool.setTimestamp(rs.getTimestamp(index++));
				uniqueItemNonPool.setSystemUserID(rs.getLong(index++));

				return uniqueItemNonPool;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * A row is returned only when the item's product is a pack with a type 1 service entry and the
	 * given product is in that pack with a type 2 service entry. DISTINCT removes duplicates from
	 * the joins.
	 */
	public List<DTOUniqueItemService> getUniqueItemServiceReferences(long customerID, long productID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOUniqueItemService> infoList = new ArrayList<>();
		String sqlStatement;
		DTOUniqueItemService dto;
		int index;

		try {
			con = Transaction.getConnection();
			sqlStatement = "select distinct UI.UNIQUEITEM_ID, UI.PRIMARYID, UIFI.REMARK\r\n" + "  from UNIQUEITEM               UI,\r\n"
					+ "       UNIQUEITEMFIXEDINFO      UIFI,\r\n" + "       PACKCONTENTS             PC,\r\n"
					+ "       PRODUCTUNIQUEITEMSERVICE PACKCABINET,\r\n" + "       PRODUCTUNIQUEITEMSERVICE CONTENTCABINET\r\n"
					+ " where UI.RELATEDCUSTOMER_ID = ? \r\n" + "   and UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\r\n"
					+ "   and UI.PRODUCT_ID = PC.PACK_ID\r\n" + "   and PACKCABINET.PRODUCT_ID = PC.PACK_ID\r\n"
					+ "   and PACKCABINET.TYPE = 1 \r\n" + "   and CONTENTCABINET.PRODUCT_ID = PC.PRODUCT_ID\r\n"
					+ "   and CONTENTCABINET.TYPE = 2 \r\n" + "   and PC.PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				dto = new DTOUniqueItemService();
				dto.setID(rs.getLong(index++));
				dto.setPrimaryID(rs.getString(index++));
				dto.setRemark(rs.getString(index++));

				infoList.add(dto);

			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return infoList;
	}

	public int countUniqueItemsServiceQty(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean isActivePlpc)
			throws ServerArchipelException {

		// Serviceable product not included in a customer's active plpc
		int serviceQty = 0;

		if (!isProductOfTypeService(productID)) {

			// Not a serviceable product
			serviceQty = -1;
		} else if (isActivePlpc) {

			// Serviceable product included in a customer's active plpc
			serviceQty = countUniqueItemsServicePerPLPC(customerID, productID, sizeDefinitionID, finishingMethodID);
		}
		return serviceQty;

	}

	public int countUniqueItemsServicePerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;
		try {
			// The size filter is added only when the size differs from the star size, so passing
			// the star size counts every size of the product. The bind below must use the same
			// condition, or the later placeholders shift by one.
			long sizeStarId = pdSizeDefinition.getSizeStarID();

			String sqlStatement = "  select count(UI.UNIQUEITEM_ID)    from UNIQUEITEM UI    where UI.RELATEDCUSTOMER_ID = ? "
					+ "    and UI.PRODUCT_ID = ?" + (sizeDefinitionID != sizeStarId ? " and UI.SIZEDEFINITION_ID = ?" : "")
					+ "     and UI.FINISHINGMETHOD_ID = ?     and UI.STATUS_ID in (?, ?)";

			stmt = con.prepareStatement(sqlStatement);

			idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			if (sizeDefinitionID != sizeStarId) {
				stmt.setLong(idx++, sizeDefinitionID);
			}
			stmt.setLong(idx++, finishingMethodID);
			stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
			stmt.setLong(idx++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Her uniquer itemın PUIS sınıfıyla ilişkisi olup olmadığı kontrol edilir. PUIS değeri 1 olduğu durumda paketi temsil eder.
	 */

	public boolean isUniqueItemProductOfTypeService(long uniqueItemID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sql = "select 1 \r\n" + "  from UNIQUEITEM UI, PRODUCTUNIQUEITEMSERVICE PUIS \r\n" + " where UI.UNIQUEITEM_ID = ? \r\n   "
					+ "and UI.PRODUCT_ID = PUIS.PRODUCT_ID \r\n" + "   and PUIS.TYPE = 1 \r\n";

			stmt = con.prepareStatement(sql);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();

			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Also stamps the current session user and the current time on the row.
	 */
	public void updatePrimaryID(long uniqueItemID, String primaryID) throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;
		int idx;
		long currentTime = System.currentTimeMillis();
		try {
			con = Transaction.getConnection();

			String sqlStatement = "update UNIQUEITEM UI \r\n" + 
					"   set UI.PRIMARYID = ?, " + 
					"\t\t\t\tUI.SYSTEMUSER_ID = ?, " + 
					"\t\t\t\tUI.TIMESTAMP = ? \r\n" + 
					" where UI.UNIQUEITEM_ID = ? \r\n";

			stmt = con.prepareStatement(sqlStatement);

			idx = 1;
			stmt.setString(idx++, primaryID);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(currentTime));
			stmt.setLong(idx++, uniqueItemID);

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateStatusTo(long uiID, long statusID) throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();

			// PREVSTATUS_ID takes the old STATUS_ID, because SET expressions see the row as it was
			// before the update. Calling this twice with the same status loses the real previous
			// status.
			String sqlStatement = "update UNIQUEITEM UI" +
					"    set UI.STATUSCHANGEDATE = sysdate," +
					"        UI.PREVSTATUS_ID    = UI.STATUS_ID," +
					"        UI.STATUS_ID        = ?," +
					"        UI.SYSTEMUSER_ID    = ?," +
					"        UI.TIMESTAMP        = ?" +
					"  where UI.UNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, statusID);
			stmt.setLong(index++, getSysUserID());
			// The change date comes from the database clock (sysdate), while TIMESTAMP comes from
			// the application server clock.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, uiID);

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
