package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ProductSizeFMCodeInfoDTO;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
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

	private PDProductListPerCustomer pdProductListPerCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Moves a customer's non-pool items (POOLITEM 2, linked to the customer through wearer
	 * employment) from fromBUID to toBUID. Each item's sequence number is shifted past those
	 * already used at the destination for the same PRIMARYID.
	 */
	public void updateNonPoolUniqueItemsForDuplicates(long customerID, long fromBUID, long toBUID)
			throws SQLException, ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlUpdateNonPool = 
				"merge into UNIQUEITEM UI\n" +
				"using (\n" +
				"  with WEAREREMPLID as\n" + 
				"   (select WE.WEAREREMPLOYMENT_ID\n" +
				"      from WEAREREMPLOYMENT WE\n" +
				"      join WEARER W\n" + 
				"        on W.WEARER_ID = WE.WEARER_ID\n" +
				"     where W.CUSTOMER_ID = ?),\n" + 

				"  CUSTUNIQUEITEMS as\n" +
				"   (select UISRC.UNIQUEITEM_ID, UISRC.PRIMARYID, UISRC.IDCODESEQUENCENUMBER\n" + 
				"      from UNIQUEITEM UISRC\n" +
				"      join UNIQUEITEMNONPOOL UINP\n" + 
				"        on UISRC.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" +
				"      join WEAREREMPLID WEID\n" + 
				"        on WEID.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID\n" +
				"     where UISRC.BUSINESSUNIT_ID = ?\n" + 
				"       and UISRC.POOLITEM = 2),\n" +

				"  DUPLICATESDEST as\n" + 
				"   (select UIDEST.PRIMARYID, max(UIDEST.IDCODESEQUENCENUMBER) MAXSEQ\n" +
				"      from UNIQUEITEM UIDEST\n" + 
				"      join CUSTUNIQUEITEMS CUI\n" + 
				"        on UIDEST.PRIMARYID = CUI.PRIMARYID\n" +
				"     where UIDEST.BUSINESSUNIT_ID = ?\n" + 
				"     group by UIDEST.PRIMARYID)\n" +

				"  select CUI.UNIQUEITEM_ID, CUI.PRIMARYID, DD.MAXSEQ, CUI.IDCODESEQUENCENUMBER\n" +
				"    from CUSTUNIQUEITEMS CUI\n" + 
				"    left join DUPLICATESDEST DD\n" + 
				"      on DD.PRIMARYID = CUI.PRIMARYID) UITOUPDATE\n" +
				"on (UI.UNIQUEITEM_ID = UITOUPDATE.UNIQUEITEM_ID)\n" + 
				"when matched then\n" + 
				"    update\n" + 
				"       set UI.BUSINESSUNIT_ID      = ?,\n" + 
				"           UI.SYSTEMUSER_ID        = ?,\n" + 
				"           UI.TIMESTAMP            = ?,\n" + 
				"           UI.IDCODESEQUENCENUMBER = NVL(UITOUPDATE.MAXSEQ, 0) + UITOUPDATE.IDCODESEQUENCENUMBER";
		
		try {
			stmt = con.prepareStatement(sqlUpdateNonPool);
			// Bind order follows the placeholders: customer, source unit, destination unit
			// (DUPLICATESDEST), destination unit (SET), user, timestamp. Reordering the SQL
			// requires reordering these calls.
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, fromBUID);
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Pool variant of the duplicate-aware move. It selects items by RELATEDCUSTOMER_ID with
	 * POOLITEM 1 instead of going through wearer employment. The sequence shift is the same.
	 */
	public void updatePoolUniqueItemsForDuplicates(long customerID, long fromBUID, long toBUID)
			throws SQLException, ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		String sqlUpdatePool = 
			"merge into UNIQUEITEM UI\n" +
			" using (\n" +
			"   with CUSTUNIQUEITEMS as\n" +
			"    (select UISRC.UNIQUEITEM_ID, UISRC.PRIMARYID, UISRC.IDCODESEQUENCENUMBER\n" +
			"       from UNIQUEITEM UISRC\n" +
			"      where UISRC.BUSINESSUNIT_ID = ?\n" +
			"        and UISRC.RELATEDCUSTOMER_ID = ?\n" +
			"        and UISRC.POOLITEM = 1),\n" +
			"   DUPLICATESDEST as\n" +
			"    (select UIDEST.PRIMARYID, max(UIDEST.IDCODESEQUENCENUMBER) MAXSEQ\n" +
			"       from UNIQUEITEM UIDEST\n" +
			"       join CUSTUNIQUEITEMS CUI\n" +
			"         on UIDEST.PRIMARYID = CUI.PRIMARYID\n" +
			"      where UIDEST.BUSINESSUNIT_ID = ?\n" +
			"      group by UIDEST.PRIMARYID)\n" +
			"   select CUI.UNIQUEITEM_ID, CUI.PRIMARYID, DD.MAXSEQ, CUI.IDCODESEQUENCENUMBER\n" +
			"     from CUSTUNIQUEITEMS CUI\n" +
			"     left join DUPLICATESDEST DD\n" +
			"       on DD.PRIMARYID = CUI.PRIMARYID) UITOUPDATE \n" + 
			" on (UI.UNIQUEITEM_ID = UITOUPDATE.UNIQUEITEM_ID) \n" + 
			" when matched then \n" + 
			"   update\n" +
			"       set UI.BUSINESSUNIT_ID      = ?,\n" +
			"           UI.SYSTEMUSER_ID        = ?,\n" +
			"           UI.TIMESTAMP            = ?,\n" +
			"           UI.IDCODESEQUENCENUMBER = NVL(UITOUPDATE.MAXSEQ, 0) + UITOUPDATE.IDCODESEQUENCENUMBER";

		try {
			stmt = con.prepareStatement(sqlUpdatePool);
			// Unlike the non-pool variant, the source unit is bound before the customer here,
			// because that is the order of the placeholders in CUSTUNIQUEITEMS.
			int index = 1;
			stmt.setLong(index++, fromBUID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}	
	}

	/**
	 * Plain move of non-pool items between units, with no sequence adjustment. It only fits when
	 * no primary id collides at the destination.
	 */
	public void updateNonPoolUniqueItems(long customerID, long fromBUID, long toBUID)
			throws SQLException, ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = 
					"update UNIQUEITEM set BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ? , TIMESTAMP = ?\n" +
					"where BUSINESSUNIT_ID = ? and POOLITEM = ? and UNIQUEITEM_ID IN\n" + 
					"(select UINP.UNIQUEITEM_ID from  UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER W\n" + 
					"where UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ? )";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, fromBUID);
			// 2 selects non-pool items, matching the POOLITEM filter used in the duplicate-aware
			// merge.
			stmt.setInt(index++, 2);
			stmt.setLong(index, customerID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Plain move of pool items, with no sequence adjustment.
	 */
	public void updatePoolUniqueItems(long customerID, long fromBUID, long toBUID)
			throws SQLException, ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = 
					"update UNIQUEITEM set BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ? , TIMESTAMP = ?\n" +
					"where BUSINESSUNIT_ID = ? and RELATEDCUSTOMER_ID = ? and POOLITEM = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, fromBUID);
			stmt.setLong(index++, customerID);
			// 1 selects pool items, matching the duplicate-aware pool merge.
			stmt.setInt(index, 1);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Renumbers all items sharing one primary id in a unit as 1..n. Items not in stock come first,
	 * then in-stock items, and each group keeps its previous relative order by sequence number.
	 */
	public void recalculateSequenceNbForDuplicateId(String primaryId, long businessUnitId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			long statusInStockID = getStatusInStockID();
			String sqlStatement =
					"merge into  UNIQUEITEM UIOLD\n" +
					"using\n" +
					"(select UNIQUEITEM_ID, IDCODESEQUENCENUMBER, ROW_NUMBER() OVER(order by case when UI.STATUS_ID <> " + statusInStockID +" then 0 else 1 end, UI.IDCODESEQUENCENUMBER) as SEQNB\r\n" + 
					"from UNIQUEITEM UI\n" +
					"where UI.PRIMARYID = ? and UI.BUSINESSUNIT_ID = ?) NEWSEQ\n" + 
					"on (UIOLD.UNIQUEITEM_ID = NEWSEQ.UNIQUEITEM_ID )\n" +
					"when matched then update\n" + 
					"set UIOLD.IDCODESEQUENCENUMBER = newseq.SEQNB,\n" + 
					"UIOLD.SYSTEMUSER_ID = ?, UIOLD.TIMESTAMP = ?\n" +
					"where  NEWSEQ.SEQNB != UIOLD.IDCODESEQUENCENUMBER";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, primaryId);
			stmt.setLong(index++, businessUnitId);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Checks the session's current business unit, not a passed-in one, for an in-stock item with
	 * this primary id. False means no such row was found, or the handler returned after an SQL
	 * error.
	 */
	public boolean existsDuplicateUniqueItemInStock(String primaryId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement =
				"select UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.PRIMARYID = ? and UI.BUSINESSUNIT_ID = ? and UI.STATUS_ID = " + getStatusInStockID();

		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, primaryId);
			stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Sets TEMPORARYID to 'Y' on in-stock items in the destination unit whose primary id also
	 * belongs to the customer's pool or non-pool items in the source unit. This is meant to run
	 * before those items are moved.
	 */
	public void setTemporaryIDForDuplicateItemsOnStockWhenTransferingCustomer(long customerID, long fromBUID, long toBUID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		String sqlStatement = 
				"update UNIQUEITEMFIXEDINFO UIFI\n" + 
						"set UIFI.TEMPORARYID   = 'Y',\n" + 
						"    UIFI.SYSTEMUSER_ID = ?,\n" +
						"    UIFI.TIMESTAMP     = ?\n" + 
						"where UIFI.UNIQUEITEM_ID in\n" +
						"     (select UI.UNIQUEITEM_ID\n" + 
						"      from UNIQUEITEM UI\n" +
						"      where UI.STATUS_ID = " + getStatusInStockID() + "\n" + 
						"       and UI.BUSINESSUNIT_ID = ?\n" + 
						"       and UI.PRIMARYID in\n" +
						"         (with WEAREREMPLID as" +
						"\t\t\t\t\t\t\t (select WE.WEAREREMPLOYMENT_ID\n" +
						"               from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID\n" +
						"               where W.CUSTOMER_ID = ?)\n" +
						"           select UINONPOOL.PRIMARYID\n" +
						"           from UNIQUEITEM UINONPOOL join UNIQUEITEMNONPOOL UINP on UINONPOOL.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" +
						"           join WEAREREMPLID WEID on WEID.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID\n" +
						"           where UINONPOOL.BUSINESSUNIT_ID = ?\n" +
						"           union all\n" +
						"           select UIPOOL.PRIMARYID\n" +
						"           from UNIQUEITEM UIPOOL\n" +
						"           where UIPOOL.BUSINESSUNIT_ID = ?\n" +
						"           and UIPOOL.RELATEDCUSTOMER_ID = ?\n" +
						"         ))\n" + 
						" and UIFI.TEMPORARYID = 'N'";		
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Bind order: user, timestamp, destination unit, customer (wearer CTE), source unit
			// (non-pool), source unit (pool), customer (pool).
			int idx = 1;
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, toBUID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, fromBUID);
			stmt.setLong(idx++, fromBUID);
			stmt.setLong(idx, customerID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}	
	}
	
	/**
	 * Returns primary ids that occur more than once in the unit. The list is empty when there are
	 * none or when the handler returns after an SQL error.
	 */
	public List<String> getAllDuplicatePrimaryIDForBU(long buID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> duplicateIDCodes = new ArrayList<String>();
		
		String sqlStatement = 
				"select UI.PRIMARYID from UNIQUEITEM UI\n" + 
				"where UI.BUSINESSUNIT_ID = ?\n" + 
				"group by UI.PRIMARYID\n" +
				"having count(*) > 1";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				duplicateIDCodes.add(rs.getString(1));
			}
			
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return duplicateIDCodes;
	}
	
	/**
	 * Collects pool scan-out quantities per product, size and finishing method for one
	 * distribution point and delivery date in the current business unit.
	 */
	public List<ProductSizeFMCodeInfoDTO> getScansOutForSortBatch(Date deliveryDate, DistributionPoint distributionPoint) throws ServerArchipelException 
	{
		List<ProductSizeFMCodeInfoDTO> scannedOutPerProductSizeFm = new ArrayList<ProductSizeFMCodeInfoDTO>();		
		// The module flag selects the SQL variant, and the number of parameters bound below must
		// match it.
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

		String sqlScansOUTPOOL = getScansOutPoolSortBatchSQL(hasInternalCalc);

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = con.prepareStatement(sqlScansOUTPOOL);
			
			int index = 1;
			stmt.setLong(index++, distributionPoint.getID());
			stmt.setLong(index++, distributionPoint.getID());
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			// The internal-calc SQL carries seven more placeholders for the current business unit,
			// for 12 binds in total instead of 5.
			if (hasInternalCalc) {
				for (int i = 0; i < 7; i++) {
					stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				}
			}
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				// Columns are read by position and must follow the select order of
				// getScansOutPoolSortBatchSQL: three ids, product code, pool flag, descriptions
				// and codes, LOG quantity, COG quantity.
				index = 1;
				ProductSizeFMCodeInfoDTO scannedProduct = new ProductSizeFMCodeInfoDTO(rs.getLong(index++), rs.getLong(index++), rs.getLong(index++));
				scannedProduct.setProductCode(rs.getString(index++));
				scannedProduct.setUniquePoolItem("Y".equals(rs.getString(index++)));
				
				scannedProduct.setProductDesc(rs.getString(index++));
				scannedProduct.setSizeCode(rs.getString(index++));
				scannedProduct.setSizeDesc(rs.getString(index++));
				scannedProduct.setFmCode(rs.getString(index++));
				scannedProduct.setFmDesc(rs.getString(index++));
				
				scannedProduct.setScanoutPoolQuantityLOG(rs.getInt(index++));
				
				int cogQty = rs.getInt(index++);				
				// COG quantity counts separately only when the product is charged wash-only for
				// COG for this customer on that date. Otherwise it is added to the LOG quantity,
				// so the total is never lost. The customer lookup is skipped when the COG quantity
				// is 0.
				if (cogQty > 0 && 
						pdProductListPerCustomer.isProductChargeWashOnlyForCog(
							deliveryDate, distributionPoint.getDepartment().getCustomer().getID(), scannedProduct.getProductID(), 
						scannedProduct.getSizeDefinitionID(), scannedProduct.getFinishingMethodID())){
					scannedProduct.setScanoutPoolQuantityCOG(cogQty);
				} else {					
					scannedProduct.setScanoutPoolQuantityLOG(scannedProduct.getScanoutPoolQuantityLOG() + cogQty);
				}
				
				scannedOutPerProductSizeFm.add(scannedProduct);
			}

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return scannedOutPerProductSizeFm;
	}
}
