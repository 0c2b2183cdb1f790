package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	/**
	 * Returns true when the scanned primary ID belongs to an item whose product bulk-packing
	 * active stock type is not 1; false when no such item exists or the lookup fails.
	 */
	public boolean isNotCustomerLogoMat(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID\r\n" + 
					"  from UNIQUEITEM UI, PRODUCT P\r\n" + 
					" where UI.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"   and P.BULKPACKINGACTIVESTOCKTYPE <> ?\r\n" + 
					"   and UI.PRIMARYID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The type value 1 is bound as a parameter, so the query text holds no literal for it.
			stmt.setLong(index++, 1L);
			stmt.setString(index++, idCode);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns true when the item with this primary ID carries a flag linked to automatic flag 13;
	 * false when it does not or the lookup fails.
	 */
	public boolean isLogoMatQuit(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID"
					+ "   from UNIQUEITEM UI, UNIQUEITEMFLAG UIF, AUTOMATICFLAG AF"
					+ "  where UI.PRIMARYID = ?"
					+ "    and UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID"
					+ "    and UIF.FLAG_ID = AF.FLAG_ID"
					+ "    and AF.AUTOMATICFLAG_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, idCode);
			stmt.setLong(index++, 13L);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public List<Long> setItemChargedForLoss(long wearerInvID, int flag, Date invoiceDate) throws ServerArchipelException {

		// Accepted combinations are flag 0 with no date, flag 7 or 4 with or without a date; a
		// negative flag also passes this check and is treated like 0 below because the query only
		// differs on flag != 0.
		if ((flag > 0 && flag != 7 &&  flag != 4) || (flag == 0 && invoiceDate != null)) {
			// Possible flags are: 7, 4
			return new ArrayList<>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Long> uiIdListWhere = new ArrayList<Long>();
		List<Long> primaryIdListResult = new ArrayList<Long>();

		try {
			// get items which should be charged for loss
			String sqlStatement = "   select UI.UNIQUEITEM_ID, UI.PRIMARYID" + 
					"                        from UNIQUEITEM UI" + 
					"                        join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
					(flag != 0 ? 
					"          join UNIQUEITEMFLAG UIF on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" + 
					"                         and UIF.FLAG_ID = ? " + 
					(invoiceDate != null? " and UIF.STARTDATE <= ? " : "") :
					"")
					+ "                      where UINP.WEARERINVENTORY_ID = ?" + 
					"                         and UINP.CHARGEDFORLOSS = 'N'";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Parameter order follows the optional SQL fragments: flag ID first, then the start
			// date only when both were added, then the inventory ID last.
			if (flag != 0) {
				// The query is bound to the ID returned by getAutoFlag, not to the raw flag value.
				stmt.setLong(idx++, getAutoFlag(flag).getID());
				if (invoiceDate != null) {
					stmt.setDate(idx++, invoiceDate);
				}
			}
			stmt.setLong(idx++, wearerInvID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				uiIdListWhere.add(rs.getLong(1));
				primaryIdListResult.add(rs.getLong(2));
			}
			// Closed here so the statement variable can be reused for the update; the finally
			// block closes whatever is open last.
			DbUtils.close(rs, stmt); // close ResultSet and Statement in this order

			// Do update only if there are items to be charged
			if (!uiIdListWhere.isEmpty()) {
				sqlStatement = "update UNIQUEITEMNONPOOL" + 
						"              set CHARGEDFORLOSS = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ?" +
						"            where " +
						prepareConditionsForSqlInSplitted("UNIQUEITEM_ID", uiIdListWhere, uiIdListWhere.size());
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, getSysUserID());
				// idx is not incremented because the timestamp is the last parameter of the
				// update.
				stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
				
				stmt.executeUpdate();
				DbUtils.close(rs, stmt); // close ResultSet and Statement in this order
			}
		} catch (Exception e) {
			// On any failure the error is handed to the handler and the method still returns
			// whatever primary IDs were collected before the failure, which may be a non-empty
			// list even though the update did not run.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns the primary IDs of the rows selected for charging, in query order; the update
		// marks them with CHARGEDFORLOSS = 'Y' so a repeat call on the same inventory finds none.
		return primaryIdListResult;
	}
	
	/**
	 * Looks the item up through the product list of its related customer; when that finds no row
	 * or no product list, it retries through the customer of the distribution point's department.
	 */
	public UniqueItemPool getUniqueItemForScanMatStorage(String idCode, boolean storage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID,\r\n" + 
					"       UI.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       DECODE(UI.ACTIVESTOCKLOCATION_ID,\r\n" + 
					"              null,\r\n" + 
					"              ASLC.ACTIVESTOCKLOCATION_ID,\r\n" + 
					"              UI.ACTIVESTOCKLOCATION_ID) ACTIVESTOCKLOCATION_ID,\r\n" + 
					"       PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
					"       PLPC.CUSTOMER_ID,\r\n" + 
					"       C.NAME,\r\n" + 
					"       P.PRODUCT_ID,\r\n" + 
					"       P.TYPEOFMERCHANDISE,\r\n" + 
					"       case\r\n" + 
					"         when PEI.SPECIFICBULKPACKINGTYPE in (?, ?) then\r\n" + 
					"          PEI.SPECIFICBULKPACKINGTYPE\r\n" + 
					"         else\r\n" + 
					"          P.BULKPACKINGACTIVESTOCKTYPE\r\n" + 
					"       end as BULKPACKINGACTIVESTOCKTYPE, \r\n" +
					"       (select PDS.DESCRIPTION\r\n" + 
					"          from PRODUCT_DESC PDS\r\n" + 
					"         where PDS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"           and PDS.LANGUAGE_ID = ?) as PRODUCTDESC,\r\n" + 
					"       DP.DELIVERYPOINT_ID,\r\n" + 
					"       DP.DEPARTMENT_ID,\r\n" + 
					"       UI.STATUS_ID,\r\n" + 
					"       S.CODE,\r\n" + 
					"       (select ST.DESCRIPTION\r\n" + 
					"          from STATUS_DESC ST\r\n" + 
					"         where ST.STATUS_ID = S.STATUS_ID\r\n" + 
					"           and ST.LANGUAGE_ID = ?) as STATUSDESC,\r\n" + 
					"       PEI.SPECIFICBULKPACKINGTYPE,\r\n" + 
					"       UI.RELATEDCUSTOMER_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID\r\n" + 
					(storage ? 
					"       ,UI.BUSINESSUNIT_ID,\r\n" + 
					"\t\t\t\tUI.SIZEDEFINITION_ID,\r\n"+
					"       SU.SECONDARYID,\r\n" + 
					"       UI.STAY_ID,\r\n" + 
					"\t\t\t\tUI.PREVSTAY_ID,\r\n" + 
					"       UIFI.LASTISSUEDATE,\r\n" + 
					"       UI.CUSTOMEROWNED,\r\n" + 
					"       UIFI.QUALITYGRADE_ID\r\n" : "") + 
					"  from UNIQUEITEM UI\r\n" + 
					"  left outer join DISTRIBUTIONPOINT DP\r\n" + 
					"    on UI.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
					"  join PRODUCT P\r\n" + 
					"    on UI.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"  left outer join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
					"    on (UI.RELATEDCUSTOMER_ID = PLPC.CUSTOMER_ID and " +
					"       UI.PRODUCT_ID = PLPC.PRODUCT_ID and\r\n" + 
					"       UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and\r\n" + 
					"       (UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\r\n" + 
					"       PLPC.SIZEDEFINITION_ID =\r\n" + 
					"       (select SD.SIZEDEFINITION_ID\r\n" + 
					"            from SIZEDEFINITION SD\r\n" + 
					"           where SD.CODE = '*')))\r\n" + 
					"  left outer join CUSTOMER C\r\n" + 
					"    on PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
					"  join STATUS S\r\n" + 
					"    on UI.STATUS_ID = S.STATUS_ID\r\n" + 
					(storage ? 
					"  join UNIQUEITEMFIXEDINFO UIFI\r\n" + 
					"    on UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\r\n" + 
					"  left outer join SECONDARYUNIQUEITEM SU\r\n" + 
					"    on UI.UNIQUEITEM_ID = SU.UNIQUEITEM_ID\r\n" : "") + 
					" left outer join PLPCEXTRAINFO PEI\r\n" + 
					"    on PEI.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
					" left outer join ACTIVESTOCKLOCATIONCONTENT ASLC\r\n" + 
					"    on ASLC.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\r\n" +
					"   and ASLC.PRODUCT_ID = UI.PRODUCT_ID\r\n" +
					"   and UI.FINISHINGMETHOD_ID =\r\n" +
					"       DECODE(ASLC.FINISHINGMETHOD_ID,\r\n" +
					"              UI.FINISHINGMETHOD_ID,\r\n" +
					"              ASLC.FINISHINGMETHOD_ID,\r\n" +
					"              UI.FINISHINGMETHOD_ID)\r\n" +
					"   and (ASLC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID or\r\n" + 
					"       ASLC.SIZEDEFINITION_ID =\r\n" + 
					"       (select SD.SIZEDEFINITION_ID\r\n" + 
					"           from SIZEDEFINITION SD\r\n" + 
					"          where SD.CODE = '*'))\r\n" +
					" where UI.PRIMARYID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bulk-packing types 1 and 2 from the extra info override the product's own type; any
			// other value falls back to the product column.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			// The same language ID is bound twice, once for the product description and once for
			// the status description subquery.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setString(index, idCode);

			rs = stmt.executeQuery();
			
			// The fallback also runs when the row exists but has no customer product list: a SQL
			// NULL PRODUCTLISTPERCUSTOMER_ID reads as 0 via getLong, so "<= 0" covers both the
			// missing row and the unmatched outer join.
			int indexToRsPlpcId = 4; // position of PRODUCTLISTPERCUSTOMER_ID in sqlStatement query
			// rs.next() is evaluated first, so column 4 is only read once the cursor is on a row;
			// reversing the operands would read before the first row.
			if (!rs.next() || rs.getLong(indexToRsPlpcId) <= 0) {
				return getUniqueItemForScanMatStorageWithPLPCFromDistributionPoint(idCode, storage);
			}
			
			return mapUniqueItemForScanMatStorage(rs, idCode, storage);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Uses an inner join to DEPARTMENT, so an item without a distribution point or department
	 * returns no row and the method gives null.
	 */
	public UniqueItemPool getUniqueItemForScanMatStorageWithPLPCFromDistributionPoint(String idCode, boolean storage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID,\r\n" + 
					"       UI.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       DECODE(UI.ACTIVESTOCKLOCATION_ID,\r\n" + 
					"              null,\r\n" + 
					"              ASLC.ACTIVESTOCKLOCATION_ID,\r\n" + 
					"              UI.ACTIVESTOCKLOCATION_ID) ACTIVESTOCKLOCATION_ID,\r\n" + 
					"       PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
					"       PLPC.CUSTOMER_ID,\r\n" + 
					"       C.NAME,\r\n" + 
					"       P.PRODUCT_ID,\r\n" + 
					"       P.TYPEOFMERCHANDISE,\r\n" + 
					"       case\r\n" + 
					"         when PEI.SPECIFICBULKPACKINGTYPE in (?, ?) then\r\n" + 
					"          PEI.SPECIFICBULKPACKINGTYPE\r\n" + 
					"         else\r\n" + 
					"          P.BULKPACKINGACTIVESTOCKTYPE\r\n" + 
					"       end as BULKPACKINGACTIVESTOCKTYPE, \r\n" +
					"       (select PDS.DESCRIPTION\r\n" + 
					"          from PRODUCT_DESC PDS\r\n" + 
					"         where PDS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"           and PDS.LANGUAGE_ID = ?) as PRODUCTDESC,\r\n" + 
					"       DP.DELIVERYPOINT_ID,\r\n" + 
					"       DP.DEPARTMENT_ID,\r\n" + 
					"       UI.STATUS_ID,\r\n" + 
					"       S.CODE,\r\n" + 
					"       (select ST.DESCRIPTION\r\n" + 
					"          from STATUS_DESC ST\r\n" + 
					"         where ST.STATUS_ID = S.STATUS_ID\r\n" + 
					"           and ST.LANGUAGE_ID = ?) as STATUSDESC,\r\n" + 
					"       PEI.SPECIFICBULKPACKINGTYPE,\r\n" + 
					"       UI.RELATEDCUSTOMER_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID\r\n" + 
					(storage ? 
					"       ,UI.BUSINESSUNIT_ID,\r\n" + 
					"\t\t\t\tUI.SIZEDEFINITION_ID,\r\n"+
					"       SU.SECONDARYID,\r\n" + 
					"       UI.STAY_ID,\r\n" + 
					"\t\t\t\tUI.PREVSTAY_ID,\r\n" + 
					"       UIFI.LASTISSUEDATE,\r\n" + 
					"       UI.CUSTOMEROWNED,\r\n" + 
					"       UIFI.QUALITYGRADE_ID\r\n" : "") + 
					"  from UNIQUEITEM UI\r\n" + 
					"  left outer join DISTRIBUTIONPOINT DP\r\n" + 
					"    on UI.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
					"  join DEPARTMENT D\r\n" +
					"    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" +
					"  join PRODUCT P\r\n" + 
					"    on UI.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"  left outer join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
					"    on (D.CUSTOMER_ID = PLPC.CUSTOMER_ID and " +
					"       UI.PRODUCT_ID = PLPC.PRODUCT_ID and\r\n" + 
					"       UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and\r\n" + 
					"       (UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\r\n" + 
					"       PLPC.SIZEDEFINITION_ID =\r\n" + 
					"       (select SD.SIZEDEFINITION_ID\r\n" + 
					"            from SIZEDEFINITION SD\r\n" + 
					"           where SD.CODE = '*')))\r\n" + 
					"  left outer join CUSTOMER C\r\n" + 
					"    on PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
					"  join STATUS S\r\n" + 
					"    on UI.STATUS_ID = S.STATUS_ID\r\n" + 
					(storage ? 
					"  join UNIQUEITEMFIXEDINFO UIFI\r\n" + 
					"    on UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\r\n" + 
					"  left outer join SECONDARYUNIQUEITEM SU\r\n" + 
					"    on UI.UNIQUEITEM_ID = SU.UNIQUEITEM_ID\r\n" : "") + 
					" left outer join PLPCEXTRAINFO PEI\r\n" + 
					"    on PEI.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
					" left outer join ACTIVESTOCKLOCATIONCONTENT ASLC\r\n" + 
					"    on ASLC.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\r\n" +
					"   and ASLC.PRODUCT_ID = UI.PRODUCT_ID\r\n" +
					"   and UI.FINISHINGMETHOD_ID =\r\n" +
					"       DECODE(ASLC.FINISHINGMETHOD_ID,\r\n" +
					"              UI.FINISHINGMETHOD_ID,\r\n" +
					"              ASLC.FINISHINGMETHOD_ID,\r\n" +
					"              UI.FINISHINGMETHOD_ID)\r\n" +
					"   and (ASLC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID or\r\n" + 
					"       ASLC.SIZEDEFINITION_ID =\r\n" + 
					"       (select SD.SIZEDEFINITION_ID\r\n" + 
					"           from SIZEDEFINITION SD\r\n" + 
					"          where SD.CODE = '*'))\r\n" +
					" where UI.PRIMARYID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setString(index, idCode);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			return mapUniqueItemForScanMatStorage(rs, idCode, storage);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Reads columns strictly by position, so the order of setters must match the select list of
	 * both queries; adding, removing or reordering a selected column in either query shifts every
	 * later value.
	 */
	private UniqueItemPool mapUniqueItemForScanMatStorage(ResultSet rs, String idCode, boolean storage) throws SQLException {
		int index = 1;
		UniqueItemPool uniqueItemPool = new UniqueItemPool(rs.getLong(index++));
		uniqueItemPool.setPrimaryID(idCode);
		
		// set distribution point related fields
		uniqueItemPool.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		
		long activeStockLocationId = rs.getLong(index++);
		// wasNull must be checked right after the getLong it refers to; a NULL location leaves the
		// field unset rather than holding an ID of 0.
		if (!rs.wasNull()) { 
			uniqueItemPool.setActiveStockLocation(new ActiveStockLocation(activeStockLocationId));
		}
		
		// set PLPC related fields
		uniqueItemPool.setPlpc(new ProductListPerCustomer(rs.getLong(index++)));
			
		Customer customer = new Customer(rs.getLong(index++));
		customer.setName(rs.getString(index++));
		uniqueItemPool.getPlpc().setCustomer(customer);
		
		// Set product related fields
		uniqueItemPool.setProduct(new Product(rs.getLong(index++)));
		uniqueItemPool.getProduct().setTypeOfMerchandise(rs.getInt(index++));
		uniqueItemPool.getProduct().setBulkPackingActiveStockType(rs.getInt(index++));
		uniqueItemPool.getProduct().setDescription(rs.getString(index++));
		
		uniqueItemPool.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
		uniqueItemPool.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
		
		uniqueItemPool.setStatus(new Status(rs.getLong(index++)));
		uniqueItemPool.getStatus().setCode(rs.getString(index++));
		uniqueItemPool.getStatus().setDescription(rs.getString(index++));
		
		// The extra info is keyed by the product list ID already set above, so this must stay
		// after setPlpc; when no product list matched, that ID is 0.
		PLPCExtraInfo plpcExtraInfo = new PLPCExtraInfo(uniqueItemPool.getPlpc().getID());
		uniqueItemPool.getPlpc().setPlpcExtraInfo(plpcExtraInfo);
		// A missing PLPCEXTRAINFO row yields 0 here, since getInt maps SQL NULL to 0.
		uniqueItemPool.getPlpc().getPlpcExtraInfo().setSpecificBulkPackingType(rs.getInt(index++));
		
		// set relations for storage/assign location
		long customerID = rs.getLong(index++);
		// Same rule as above: any read between getLong and wasNull would make this check test the
		// wrong column.
		if (!rs.wasNull()) {
			uniqueItemPool.setRelatedCustomer(new Customer(customerID));
		}
		uniqueItemPool.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
		uniqueItemPool.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
		
		if (storage) {
			uniqueItemPool.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			// The storage branch selects UI.SIZEDEFINITION_ID a second time, so this read consumes
			// that duplicate column and sets the same size definition again; dropping the read
			// would misalign every column after it.
			uniqueItemPool.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			uniqueItemPool.setSecondaryID(rs.getString(index++));
			
			uniqueItemPool.setStay(new Stay(rs.getLong(index++)));
			
			long prevStayId = rs.getLong(index++);
			// PREVSTAY_ID is the only stay column tested for NULL; STAY_ID above becomes a Stay
			// with ID 0 when NULL.
			if (!rs.wasNull()) { // in case there is no previous stay
				uniqueItemPool.setPrevStay(new Stay(prevStayId));
			}
			uniqueItemPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemPool.getID()));
			uniqueItemPool.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));
			// Only the exact string "Y" counts as customer owned; NULL or any other value gives
			// false.
			uniqueItemPool.setCustomerOwned("Y".equals(rs.getString(index++)));
			// index is not incremented here because this is the last selected column.
			uniqueItemPool.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(index)));
		}
		return uniqueItemPool;
	}

}
