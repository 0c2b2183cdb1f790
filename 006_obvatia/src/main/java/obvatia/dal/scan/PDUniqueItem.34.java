package obvatia.dal.scan;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.FinalInspectionScannedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items.
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {
	private PDStockRoomLocation pdStockRoomLocation;
	private DatabaseSettingsCache databaseSettingsCache;

	public FinalInspectionScannedItem getUniqueItemInfoForFinalInspection(String IDCode, long businessUnitId) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isOverAll = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
		FinalInspectionScannedItem obj = null;
		try {
			long languageId = getSession().getCurrentLanguage().getID();
			
			String sqlStatement =
				"SELECT t1.uniqueitem_id, \n" +
				"       (SELECT pd.description FROM product_desc pd \n" +
				"        WHERE pd.product_id = t1.product_id \n" +
				"              AND pd.language_id = ?) \n" +
				"FROM uniqueitem t1 \n" +
				"WHERE t1.primaryid = ? \n"; 
			if (!isOverAll)
				{ sqlStatement += "      AND t1.businessunit_id = ? \n"; }

			sqlStatement +=
				"UNION ALL \n" +
				"SELECT t2.uniqueitem_id, \n" +
				"       (SELECT pd.description FROM product_desc pd \n" +
				"        WHERE pd.product_id = (SELECT ui.product_id FROM uniqueitem ui WHERE ui.uniqueitem_id = t2.uniqueitem_id) \n" +
				"              AND pd.language_id = ?) \n" +
				"FROM secondaryuniqueitem t2 \n" +
				"WHERE t2.secondaryid = ? \n"; 
			if (!isOverAll)
				{ sqlStatement += "      AND t2.businessunit_id = ? "; }
			
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			
			// Placeholders are bound in text order: language and ID for the primary branch, then
			// language and ID for the secondary branch; the business unit follows each ID only
			// when the query was built with that filter, so these conditions must match the ones
			// used to build the SQL.
			int idx = 1;
			stmt.setLong(idx++, languageId);
			stmt.setString(idx++, IDCode);
			if (!isOverAll)
				{ stmt.setLong(idx++, businessUnitId); }
			stmt.setLong(idx++, languageId);
			stmt.setString(idx++, IDCode);
			if (!isOverAll)
				{ stmt.setLong(idx++, businessUnitId); }
			rs = stmt.executeQuery();
			// No match in either the primary or the secondary IDs gives a null result, not an
			// empty object.
			if (!rs.next()) {
				return obj;
			}
			idx = 1;
			// Only the first row is used; when both a primary and a secondary ID match, which row
			// comes first is not fixed because UNION ALL has no ORDER BY.
			obj = new FinalInspectionScannedItem(rs.getLong(idx++));
			obj.setIdCode(IDCode);
			obj.setProductDescription(rs.getString(idx++));
			
			rs.close();
			stmt.close();
			
			sqlStatement = 
				"SELECT sy.staynr \n" +
				"       , we.wearer_id, w.wearernumber, w.fullname \n" +
				"       , c.customer_id, c.customernumber, c.name \n" +
				"       , uir.uniqueitem_id, COALESCE(uir.lastoutroute_id, uir.plannedoutroute_id, -1), COALESCE(uir.lastoutdate, uir.plannedoutdate) \n" +
				"FROM uniqueitem ui LEFT OUTER JOIN uniqueitemroute uir ON ui.uniqueitem_id = uir.uniqueitem_id \n" +
				"     , uniqueitemnonpool uin, weareremployment we, wearer w, customer c \n" +
				"     , stay sy \n" +
				"WHERE ui.uniqueitem_id = ? \n" +
				"      AND ui.uniqueitem_id = uin.uniqueitem_id \n" +
				"      AND uin.weareremployment_id = we.weareremployment_id \n" +
				"      AND we.wearer_id = w.wearer_id \n" +
				"      AND w.customer_id = c.customer_id \n" +
				"      AND ui.stay_id = sy.stay_id ";
			idx = 1;
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(idx++, obj.getID());
			rs = stmt.executeQuery();
			// Wearer, customer and stay data are filled only when the item is a non-pool item
			// linked to a stay; otherwise these fields keep their defaults.
			if (rs.next()) {
				idx = 1;
				obj.setStayNr(rs.getInt(idx++));
				obj.setWearerId(rs.getLong(idx++));
				obj.setWearerNumber(rs.getLong(idx++));
				obj.setWearerFullName(rs.getString(idx++));
				obj.setCustomerId(rs.getLong(idx++));
				obj.setCustomerNumber(rs.getLong(idx++));
				obj.setCustomerName(rs.getString(idx++));
				// Column 8 is the route table's uniqueitem_id from the outer join, read only to
				// test for null; a null means the item has no route row, so route ID and date are
				// skipped, keeping idx aligned.
				idx++;
				if (rs.wasNull()) {
					idx++;
					idx++;
				} else {
					// With no last out route this falls back to the planned one and then to -1, so
					// a route row with both route IDs empty yields -1 here.
					obj.setRouteId(rs.getLong(idx++));
					obj.setRouteDate(rs.getDate(idx++));
				}
			}
			rs.close();
			stmt.close();

			// take the flag with the lowest priority value
			sqlStatement =  
				"SELECT f.code \n" +
				"FROM uniqueitemflag uif, flag f \n" +
				"WHERE uif.flag_id = f.flag_id \n" +
				"      AND uif.uniqueitem_id = ? \n" +
				"      AND uif.startdate <= ? \n" +
				"      AND 'Y' = (SELECT fo.show FROM flagoptions fo, dialogs d WHERE fo.flag_id = f.flag_id AND fo.dialog_id = d.dialog_id AND d.code = ?) \n" +
				"ORDER BY f.priority ASC";
			stmt = conn.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, obj.getID());
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			// The flag must be set to show in the dialog with this code; flags with no option row
			// for it are excluded, because the scalar subquery then gives null, which is not equal
			// to 'Y'.
			stmt.setString(idx++, "OutScan");
			rs = stmt.executeQuery();
			// Only the first flag by ascending priority is kept, and only flags whose start date
			// is today or earlier count.
			if (rs.next()) {
				idx = 1;
				obj.setFlagCode(rs.getString(idx++));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return obj;
	}

	public boolean uniqueItemExists(String IDCode, long businessUnitID) throws ServerArchipelException {
		return uniqueItemExists(IDCode, businessUnitID, true);
	}
	
	/**
	 * When considerOverAllDBSetting is false, the business unit filter applies whenever
	 * businessUnitID is positive, whatever the global setting. When it is true, the filter applies
	 * only if the setting is off and the ID is positive. A zero or negative ID always searches all
	 * business units.
	 */
	public boolean uniqueItemExists(String IDCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isOverAll = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
		boolean result = false;
		String strSQL =
			"SELECT 1 FROM \n" +
			"(\n" +
			"SELECT t1.businessunit_id as B\n" +
			"FROM uniqueitem t1\n" +
			"WHERE t1.primaryid=?\n";
		if ((!considerOverAllDBSetting && businessUnitID > 0) || (considerOverAllDBSetting && !isOverAll && businessUnitID > 0))
			{ strSQL += " AND t1.businessunit_id = ?\n"; }
		// The secondary branch selects the constant 1 as B; only the existence of a row matters,
		// so the column values are never read.
		strSQL += "\nUNION ALL\n\n" +
			"SELECT 1 as B\n" +
			"FROM secondaryuniqueitem t2\n" +
			"WHERE t2.secondaryid=?\n";
		if ((!considerOverAllDBSetting && businessUnitID > 0) || (considerOverAllDBSetting && !isOverAll && businessUnitID > 0))
			{ strSQL += " AND t2.businessunit_id = ?\n"; }
		strSQL += ") K";
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(strSQL);
			int i = 1;
			stmt.setString(i++, IDCode);
			// Bind order must follow the string built above: ID, optional unit, ID, optional unit.
			if ((!considerOverAllDBSetting && businessUnitID > 0) || (considerOverAllDBSetting && !isOverAll && businessUnitID > 0))
				{ stmt.setLong(i++, businessUnitID); }
			stmt.setString(i++, IDCode);
			if ((!considerOverAllDBSetting && businessUnitID > 0) || (considerOverAllDBSetting && !isOverAll && businessUnitID > 0))
				{ stmt.setLong(i++, businessUnitID); }
			rs = stmt.executeQuery();
			result = rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(rs);
		}
		return result;
	}

	/* get the last packing Note for the given uniqueItem */
	public PackingNote getPackingNoteNumberForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		PackingNote packingNote = null;
		try {
			// The item's packing note is the one whose delivery scan timestamp equals the item's
			// last out scan date. If that matches more than one scan, the scalar subquery fails
			// and the error path returns null.
			sqlStatement = "  select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE \r\n" + 
					"  from PACKINGNOTE PN \r\n" + 
					" where PN.PACKINGNOTE_ID = \r\n" + 
					"       (select DS.PACKINGNOTE_ID\r\n" + 
					"          from UNIQUEITEM UI, DELIVERYSCAN DS \r\n" + 
					"         where UI.UNIQUEITEM_ID = ? \r\n" + 
					"           and DS.UNIQUEITEM_LINK_ID = ? \r\n" + 
					"           and DS.SCANTIMESTAMP = UI.LASTOUTSCANDATE) ";			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			stmt.setLong(2, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				packingNote = new PackingNote(rs.getLong(1));
				packingNote.setNoteNumber(rs.getLong(2));
				packingNote.setDeliveryDate(rs.getDate(3));
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNote;
	}

	public long getFinishingMethodForNonUniqueItem(long id) throws ServerArchipelException {
		long fmID = -1L;
		String sqlString = " SELECT WI.FINISHINGMETHOD_ID "+
				" FROM uniqueitemnonpool UInp, WEARERINVENTORY WI "+
				" WHERE UInp.WEARERINVENTORY_ID=WI.WEARERINVENTORY_ID ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("uinp.uniqueitem_id", 1, id, 9);
		// Gives -1 when the item has no non-pool inventory row or the value cannot be converted.
		fmID = ABSNumberUtils.toLong(selectOneColumnGeneric(
				Transaction.getConnection(), sqlString, sc), -1L);
		return fmID;
	}
	
	public ArrayList getNonPoolItemsForRecall(long cust_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusIDInCirc = getStatusInCirculationID();
		Date currentDate = Date.valueOf(LocalDate.now());
		ArrayList items = new ArrayList();
		try {
			String sqlStatement = "select ui.uniqueitem_id, \n" +
					"       ui.businessunit_id,\n" +
					"       we.weareremployment_id,\n" +
					"       ui.primaryid,\n" +
					"       sc.secondaryid,\n" +
					"       uifi.lastissuedate,\n" +
					"       pr.code,\n" +
					"       ui.washestotal,\n" +
					"       ui.sizedefinition_id,\n" +
					"       sz.code\n" +
					"  from uniqueitemnonpool   uinp,\n" +
					"       uniqueitem          ui left outer join secondaryuniqueitem sc   on  ui.uniqueitem_id = sc.uniqueitem_id,\n" +
					"       weareremployment    we,\n" +
					"       distributionpoint   dp,\n" +
					"       department          dep,\n" +
					"       product             pr,\n" +
					"       sizedefinition      sz, \n" +
					"       uniqueitemflag      uif, \n" +
					"       flag                f,\n" +
					"       uniqueitemfixedinfo uifi\n" +
					" where ui.uniqueitem_id = uinp.uniqueitem_id\n" +
					"   and uinp.weareremployment_id = we.weareremployment_id\n" +
					"   and we.distributionpoint_id = dp.distributionpoint_id\n" +
					"   and dp.department_id = dep.department_id\n" +
					"   and dep.customer_id = ?\n"+ 
					"   and ui.product_id = pr.product_id\n" +
					"   and ui.sizedefinition_id = sz.sizedefinition_id\n" +
					"   and ui.status_id = ?\n" +
					"   and ui.uniqueitem_id = uif.uniqueitem_id\n" +
					"   and uif.flag_id = f.flag_id\n" +
					"   and f.recallitemfromgarmdisp = 'Y'\n" +
					"   and uif.startdate <= ?\n" +
					"   and ui.uniqueitem_id = uifi.uniqueitem_id \n" +
					"   and we.garmentdispenser_id is not null \n";
			stmt=  con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, cust_id);
			stmt.setLong(index++, statusIDInCirc);
			stmt.setDate(index++, currentDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(idx++));
				ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				ui.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
				// Loads the full employment record, which costs one extra lookup per row.
				genericLoadInfo(ui.getWearerEmployment());
				ui.setPrimaryID(rs.getString(idx++));
				ui.setSecondaryID(rs.getString(idx++));
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(-1L));
				ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(idx++));
				ui.setProduct(new Product(-1L));
				ui.getProduct().setCode(rs.getString(idx++));
				ui.setWashesTotal(rs.getInt(idx++));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				ui.getSizeDefinition().setCode(rs.getString(idx++));
				items.add(ui);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return items;
	}

	/** Load the necessary information from the stocktransferuniqueitem, stocktransferheader, stocktransferline and the product for a receive from push order */
	public void loadInfoReceiveFromPushOrder(UniqueItem ui, long managingBU, long workOrderID,
			long targetStockroom, boolean overflow, Boolean accepted) throws ServerArchipelException {
		if (ui == null)
			{ return; }
		//set the db variables
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//need to select :
		//stocktransferuniqueitem
		//stocktransferheader
		//stock delivery work order
		//stocktransferline
		//Product
		//Quality grade

		try {
			String sqlStatement = "SELECT stu.stocktransferuniqueitem_id, " +
					"sth.stocktransferheader_id, wo.workorder_id, wo.workordernumber, wo.reasoncode_id, " +
					"      stl.stocktransferline_id, p.product_id, p.typeofmerchandise, " +
					"qg.qualitygrade_id, qg.newgarment, ui.sizedefinition_id \n" +
					"  FROM stocktransferheader     sth,\n" +
					"       workorder               wo,\n" +
					"       stocktransferline       stl,\n" +
					"       stocktransferuniqueitem stu,\n" +
					"       product                 p,\n" +
					"       uniqueitem              ui\n" +
					"       LEFT OUTER JOIN (uniqueitemfixedinfo uifi LEFT OUTER JOIN qualitygrade qg ON uifi.qualitygrade_id = qg.qualitygrade_id) ON ui.uniqueitem_id = uifi.uniqueitem_id\n" +
					"  WHERE sth.stockdeliveryworkorder_id = wo.workorder_id\n";
			sqlStatement += "   AND stl.sizedefinition_link_id=ui.sizedefinition_id\n";
			// The accepted flag is put into the SQL text only as the literal Y or N; null leaves
			// header acceptance unfiltered.
			if (accepted != null)
				sqlStatement += "   AND sth.accepted='"+(accepted ? "Y":"N")+"' \n";
			sqlStatement +=	"   AND sth.stocktransferheader_id = stl.stocktransferheader_id\n" +
					"   AND stu.stocktransferline_id = stl.stocktransferline_id\n" +
					"   AND stu.uniqueitem_link_id = ui.uniqueitem_id\n" +
					"   AND stu.accepted = 'N'\n" +
					"   AND ui.product_id = p.product_id\n" +
					"   AND ui.primaryid = ?\n";
			if (workOrderID > 0 )
				sqlStatement += " and wo.workorder_id  = ? ";
			if (managingBU > 0 )
				sqlStatement +=	"   and ((select s.managedbybu_id\n" +
						"           from stockroom s\n" +
						"          where s.stockroom_id = sth.sourcestockroom_id) = ?)\n";
			sqlStatement += "   and sth.targetstockroom_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			// Bind order must follow the optional clauses: primary ID, work order if positive,
			// managing unit if positive, then target stockroom.
			int index = 1;
			stmt.setString(index++, ui.getPrimaryID());
			if (workOrderID > 0)
				stmt.setLong(index++, workOrderID);
			if (managingBU > 0)
				stmt.setLong(index++, managingBU);
			stmt.setLong(index++, targetStockroom);

			rs = stmt.executeQuery();
			// Only the first matching transfer row is used; if none match, the item's existing
			// product, size and grade are used for the location search below.
			if (rs.next()) {
				index = 1;
				//problem when we got more than one row
				StockTransferUniqueItem stui = new StockTransferUniqueItem(
				rs.getLong(index++));
				stui.setStockTransferHeader(new StockTransferHeader(rs
						.getLong(index++)));
				WorkOrder wo = new WorkOrder(rs.getLong(index++));
				wo.setWorkOrderNumber(rs.getLong(index++));
				// The reason code is set on the fixed info directly, so ui must already have fixed
				// info.
				ui.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(rs.getLong(index++)));
				stui.setStockTransferLine(new StockTransferLine(rs
						.getLong(index++)));
				// Existing product, grade and size objects are kept; their column is then skipped
				// so the later indexes stay aligned.
				if (ui.getProduct() == null)
					ui.setProduct(new Product(rs.getLong(index++)));
				else
					index++;
				ui.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				if (ui.getUniqueItemFixedInfo().getQualityGrade()==null)
					ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(index++)));
				else
					index++;
				ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equalsIgnoreCase(rs
						.getString(index++)));
				if (ui.getSizeDefinition() ==null)
					ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				else
					index++;
				ui.setStockTransferUniqueItem(stui);
				ui.setStockDeliveryWorkOrder(wo);
			}
			
			// The location search needs the item's product, size, fixed info and quality grade to
			// be set; if they are missing, the resulting exception is passed to the handler like
			// any other failure.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("stockRoomID", 1, targetStockroom, 9);
			sc.addCondition("productID", 1, ui.getProduct().getID(), 9);
			sc.addCondition("productCode", 1, ui.getProduct().getCode(), 9);
			sc.addCondition("productVolumeUnits", 1, ui.getProduct().getVolumeUnits(), 9);
			sc.addCondition("sizeDefinitionID", 1, ui.getSizeDefinition().getID(), 9);
			if (ui.getRelatedCustomer() != null)
				sc.addCondition("customerRelatedID", 1, ui.getRelatedCustomer().getID(), 9);
			sc.addCondition("customerOwned", 1, ui.isCustomerOwned(), 9);
			// A new garment asks for locations allowing N, any other grade for U.
			String gradeAllowed = ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment() ? "N" : "U";
			sc.addCondition("gradeAllowed", 1, new String(gradeAllowed), 9);
			sc.addCondition("noBlock", 2, 11L, 9);
			sc.addCondition("noService", 2, 8L, 9);
			ArrayList<StockRoomLocation> availableLocations = pdStockRoomLocation.getAvailableLocations(sc, true, null);
			
			if (availableLocations != null && !availableLocations.isEmpty()) {
				// The first location returned is used, with its stockroom set to the target.
				StockRoomLocation location = availableLocations.get(0);
				location.setStockRoom(new StockRoom(targetStockroom));
				ui.getUniqueItemFixedInfo().setStockRoomLocation(location);
			}
			else
			{
				// Without overflow allowed, failing to find a standard location is an error.
				if (!overflow)
					throw new ServerArchipelException(getResourceBundle().getString("msgNoStandardLocDetermined"), "");
				SelectionCriteria sc2 = new SelectionCriteria();
				sc2.addCondition("stockRoomID", 1, targetStockroom, 9);
				sc2.addCondition("productID", 1, ui.getProduct().getID(), 9);
				sc2.addCondition("productCode", 1, ui.getProduct().getCode(), 9);
				sc2.addCondition("productVolumeUnits", 1, ui.getProduct().getVolumeUnits(), 9);
				sc2.addCondition("sizeDefinitionID", 1, ui.getSizeDefinition().getID(), 9);
				if (ui.getRelatedCustomer() != null)
					sc2.addCondition("customerRelatedID", 1, ui.getRelatedCustomer().getID(), 9);
				sc2.addCondition("customerOwned", 1, ui.isCustomerOwned(), 9);
				sc2.addCondition("gradeAllowed", 1, new String(gradeAllowed), 9);
				sc2.addCondition("noBlock", 2, 11L, 9);
				sc2.addCondition("noService", 2, 8L, 9);
				// The second search repeats the same criteria and adds only standardVSOverflow =
				// false.
				sc2.addCondition("standardVSOverflow", 1, false, 9);
				availableLocations = pdStockRoomLocation.getAvailableLocations(sc2, true, null);
				if (availableLocations == null || availableLocations.isEmpty())
					throw new ServerArchipelException(getResourceBundle().getString("msgNoLocDetermined"), "");
				StockRoomLocation location = availableLocations.get(0);
				location.setStockRoom(new StockRoom(targetStockroom));
				ui.getUniqueItemFixedInfo().setStockRoomLocation(location);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
