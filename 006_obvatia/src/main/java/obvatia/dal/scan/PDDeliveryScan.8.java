package obvatia.dal.scan;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {

	/**
	 * Check if the uniqueItem exists with packingNoteId or with outscan existence for corresponding delivery note
	 * @param packingNoteID
	 * @param IDCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryScanOrScanForPackingNoteAndUniqueItem(long packingNoteID, String IDCode) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
		try {
			String sqlStatement;
			
			sqlStatement = "select (select count(DS.UNIQUEITEM_LINK_ID) " +
								"          from DELIVERYSCAN DS " +
								"         where DS.PACKINGNOTE_ID = ? " + 
								"           and DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID) " +
						   "          + " +
						   "       (select count(S.UNIQUEITEM_LINK_ID) " +
						   "          from SCAN S, PACKINGNOTE PN " +
						   "         where S.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID " +
						   "           and S.TRANSACTIONTYPE_ID = ? " +
					       "           and S.DELIVERYNOTENUMBER = PN.NOTENUMBER " +
					       "           and PN.PACKINGNOTE_ID = ?)" +
					       "   from UNIQUEITEM UI" +
					       "  where UI.PRIMARYID = ?";
			
			
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, packingNoteID);
			// Fixed transaction type used to restrict the SCAN subquery; the second placeholder in
			// the statement.
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, packingNoteID);
			stmt.setString(index++, IDCode);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The select runs once per UNIQUEITEM row with the given primary id; only the
				// first row is read, and any matching delivery scan on the note or outscan on its
				// delivery note makes the sum positive.
				return (rs.getLong(1) > 0);
			}
			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Reached when no unique item has the given primary id, or after the exception handler
		// returns.
		return false;
		
	}

	/**
	 * Checks if a delivery scan (optionally restricted to the input {@code uniqueItemID}) exists before the input
	 * timestamp and in the same week of the same year.
	 *  
	 * @param uniqueItemID
	 * @param scanTimestamp
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryScanForFreeCleanChange(long uniqueItemID, Timestamp scanTimestamp) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
		try {
			String sqlStatement;			
			
			sqlStatement = "select DS.SCANTIMESTAMP " + 
					"from DELIVERYSCAN DS " + 
					"WHERE " + (uniqueItemID > -1L ? "DS.UNIQUEITEM_LINK_ID = ? AND \n " : "") +
					" DS.SCANTIMESTAMP < ? AND \n" +
					"  DS.OUTSCANNODELIVERY in ( 0, 2 ) "; 
			
			// Set the query
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			
			
			// Bind order must mirror the optional WHERE clause built above, otherwise the
			// timestamp would be bound to the item placeholder.
			if (uniqueItemID > -1L) {
				stmt.setLong(index++, uniqueItemID);
			}
			stmt.setTimestamp(index++, scanTimestamp);
			
			rs = stmt.executeQuery();
			Timestamp scanTime = null;
			while (rs.next()){
				scanTime = rs.getTimestamp(1);
				// The query only bounds by timestamp, so the same-week test is done here: both
				// year-of-week and week number must match, since comparing the week number alone
				// would also match the same week in a different year.
				if (ABSDateUtils.getYearNumberOfWeek(scanTime) == ABSDateUtils.getYearNumberOfWeek(scanTimestamp)
						&& ABSDateUtils.getWeekNumber(scanTime) == ABSDateUtils.getWeekNumber(scanTimestamp)) {
					// Check if exists a scan for the uniqueItem in the same week 
					return true;
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
		
	}		
	

	/**
	 * Indicates whether the last delivery scan of the unique item without packing note is marked as from stock.
	 * 
	 * @param uniqueitemID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isFromStock(long uniqueitemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;			
		
		boolean isFromStock = false;
		
		try {
			String sqlStatement = 
					"select nvl(max(ds.FROMSTOCK),'N')" +
					"\nfrom   DELIVERYSCAN ds" +
					"\nwhere  ds.UNIQUEITEM_LINK_ID = ?" +
					"\nand    ds.PACKINGNOTE_ID is null" +
					"\nand    ds.SCANTIMESTAMP = (select max(ds2.SCANTIMESTAMP) from DELIVERYSCAN ds2 where ds2.UNIQUEITEM_LINK_ID = ds.UNIQUEITEM_LINK_ID)";
			
			// Set the query
			stmt = con.prepareStatement(sqlStatement);
			// When no row matches, max() yields null and nvl turns it into 'N', so the aggregate
			// always returns exactly one row and the unchecked rs.next() is safe to rely on; only
			// the value "Y" counts as from stock.
			stmt.setLong(1, uniqueitemID);
			
			
			// Execute query.
			rs = stmt.executeQuery();
			
			rs.next();
			isFromStock = "Y".equals(rs.getString(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		
		return isFromStock;
		
		
	}

	/**
	 * Checks if the delivery scan of the unique item (on the input packing note, or the latest one without
	 * packing note) is linked to a wearer employment.
	 * @param uniqueItemID
	 * @param packingNoteID
	 * @return 
	 * @throws ServerArchipelException
	 */
	public boolean existsWearerEmploymentForDeliveryScan(long uniqueItemID, long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		

	    boolean result = false;
	    
		try {
			String sqlStatement = "" +

					"select ds.weareremployment_link_id " + 
					"  from deliveryscan ds\n" + 
					" where uniqueitem_link_id = ? " + 
						(packingNoteID > 0L ? "   and nvl(packingnote_id, 0) = ? " :
							"   and nvl(packingnote_id, 0) = 0  order by ds.scantimestamp desc "
						);

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, uniqueItemID);
			if(packingNoteID > 0L) {
				stmt.setLong(index++,  packingNoteID);
			}

			// Execute query.
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The value is read only so that wasNull can report whether the employment link is
				// set; a null link means no wearer employment.
				rs.getLong(1);
				result =  !rs.wasNull();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Create DeliveryScans in batches of 100
	 * @param deliveryScans the list of deliveryScans to insert
	 * @throws ServerArchipelException
	 */
	public void batchInsertDeliveryScans(List<DeliveryScan> deliveryScans) throws ServerArchipelException {
		
		
		Connection con = Transaction.getConnection();
		
		// Get the prepared statement
		java.sql.PreparedStatement stmt = null;
		int count = 0;
		// Batches are flushed every 100 rows to bound driver memory; the final executeBatch sends
		// the remainder, and with an empty list it sends an empty batch.
		int batchSize = 100;
		try {
			stmt = con.prepareStatement(CREATE);
			for (DeliveryScan ds : deliveryScans) {
				
				// Every row is stamped with the current session user's id.
				createStatement(stmt, getSession().getSysUserProfile().getID(), true, ds);
				stmt.addBatch();
				count++;
				if (count % batchSize == 0) {
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		
	}
	

	/**
	 * Defaults to scans not yet linked to a packing note.
	 */
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long batchNumber, long distributionPointLinkId, long cleanroomBatchCustomerID) throws ServerArchipelException {
		return getAllDeliveryScansForBatchAndDistributionPoint(batchNumber, distributionPointLinkId, cleanroomBatchCustomerID, true);
	}
	
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long batchNumber, long distributionPointLinkId, long cleanroomBatchCustomerID, boolean notLinkedOnPackingNote) throws ServerArchipelException {

		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    ArrayList<DeliveryScan> deliveryScanList = new ArrayList<DeliveryScan>();
		
		try {
			String sqlStatement = "";
			
			
			sqlStatement = "SELECT distinct DS.BUSINESSUNIT_ID, DS.SCANTIMESTAMP, DS.UNIQUEITEM_LINK_ID, DS.CUSTOMER_LINK_ID, DS.WEAREREMPLOYMENT_LINK_ID, \n" + 
					"       DS.DISTRIBUTIONPOINT_LINK_ID, DS.DELIVERYPOINT_LINK_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID, \n" + 
					"       DS.ROUTECONTROL_ID, DS.PACKINGNOTE_ID, DS.FROMSTOCK, DS.PREVIOUSSTAY_ID, \n" + 
					"       DS.SYSTEMUSER_ID, DS.TIMESTAMP, DS.REASONCODE_ID,  DS.PLANTDEPARTMENT_ID, \n" + 
					"\t\t\t\tDS.CHARGEWASHING, DS.LOCKER_ID, DS.BATCHNUMBER, DS.OUTSCANNODELIVERY, DS.INTERNALPROCESSINGBU_ID, DS.PLANNEDDELIVERYDATE \n" + 
					" from DELIVERYSCAN DS \n";
	
			// A positive customer id adds a join whose placeholder precedes the WHERE
			// placeholders, so the bind order below must check the same condition first.
			if (cleanroomBatchCustomerID > 0) {
				sqlStatement += " join  CLEANROOMBATCHCONTENT CBC on CBC.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID " + 
								"     AND     CBC.OUTSCANRECORD_ID is not null \n " + 
								"    AND     CBC.CLEANROOMBATCHCUSTOMER_ID = ?  \n";
			}

			sqlStatement += " where \n DS.BATCHNUMBER = ? and DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" + 
							(notLinkedOnPackingNote ? " and DS.PACKINGNOTE_ID is null \n" : 
								" ");
			
						sqlStatement += " order by DS.DISTRIBUTIONPOINT_LINK_ID, DS.DELIVERYPOINT_LINK_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID";
			
			// Set the query
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (cleanroomBatchCustomerID > 0) {
				stmt.setLong(idx++, cleanroomBatchCustomerID);
			}
			stmt.setLong(idx++, batchNumber);
			stmt.setLong(idx++, distributionPointLinkId);
			
			
			// Execute query.
			rs = stmt.executeQuery();

			// Order by distribution point, delivery point, product, size and finishing method lets
			// callers group consecutive rows.
			setDeliveryScansFields(rs, deliveryScanList);
			
		} catch (Exception e) {
			// On failure the method returns null rather than an empty list, so callers must
			// distinguish the two.
			deliveryScanList = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return deliveryScanList;
	}

	/**
	 * Checks if the input uniqueItem has been delivered to the input wearer employment 
	 *  
	 * @param uniqueItemID
	 * @param wearerEmploymentID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isUniqueItemDelivered(long uniqueItemID, long wearerEmploymentID) throws ServerArchipelException
	{
		long countProcessed = 0;
		
		String sqlString=
		" SELECT COUNT(1) FROM DELIVERYSCAN DS JOIN UNIQUEITEM UI ON DS.UNIQUEITEM_LINK_ID=UI.UNIQUEITEM_ID WHERE DS.PACKINGNOTE_ID IS NOT NULL";
		
		// Create the selection criteria object and add the conditions to it
		SelectionCriteria sc = new SelectionCriteria();
		
		// Both conditions are appended to the base query, which already requires a packing note,
		// so only scans actually placed on a packing note count as delivered.
		sc.addCondition("DS.UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
		sc.addCondition("DS.WEAREREMPLOYMENT_LINK_ID", 1, Long.valueOf(wearerEmploymentID), 9);
		
		// A null or unparsable count is treated as 0, meaning not delivered.
		countProcessed = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 0);
		
		return countProcessed > 0;
	}	
		
	
	/**
	 * Returns the delivery scan of the unique item on the packing note, or null if there is none
	 * @param packingNoteID
	 * @param uniqueItemID
	 * @return
	 * @throws ServerArchipelException
	 */
	public DeliveryScan getDeliveryScanForPackingNoteAndUniqueItem(long packingNoteID, long uniqueItemID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
	    DeliveryScan ds = null;
	    
		try {
			String sqlStatement;			
			
			sqlStatement = "select DS.UNIQUEITEM_LINK_ID, DS.BUSINESSUNIT_ID, DS.SCANTIMESTAMP \n" + 
								"  from DELIVERYSCAN DS \n" + 
								" where DS.PACKINGNOTE_ID = ? \n" +
								"   and DS.UNIQUEITEM_LINK_ID = ? "; 
			
			// Set the query
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			stmt.setLong(2, uniqueItemID);
			rs = stmt.executeQuery();
			// Only the first matching row is used if several scans share the note and item.
			if (rs.next()){
				ds = new DeliveryScan();
				ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(1)));
				ds.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
				ds.setScanTimeStamp(rs.getTimestamp(3));
				// Only item, business unit and timestamp are read here; the remaining fields come
				// from loadInfo.
				loadInfo(ds);
			} 
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return ds;
	}
	
	/**
	 * Checks whether any child packing note of the given bulk packing note, excluding cancelled
	 * ones, has a delivery scan at the given scan level.
	 */
	public boolean existsDeliveryScanForChildCustomerPackingNotes(long customerPackingNoteID, int scanLevel) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
	    boolean exists = false;
	    
		try {
			
			// Packing notes in status "40" are excluded from the check.
			long cancelledPNStatus = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			String sqlStatement = 
					
					"select 1\n" +
					"  from DELIVERYSCAN DS, PACKINGNOTE PN\n" +
					" where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
					"   and PN.BULKPACKINGNOTE_ID = ?\n" +
					"   and PN.STATUS_ID <> ?\n" +
					"   and DS.SCANLEVEL = ?\n" +
					"   and ROWNUM < 2";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerPackingNoteID);
			stmt.setLong(2, cancelledPNStatus);
			stmt.setInt(3, scanLevel);
			
			
			// Execute query.
			rs = stmt.executeQuery();
			
			while(rs.next()){
				exists = true;
				break;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return exists;
		
	}
	
	
	
	/**
	 * Check if a delivery scan of the uniqueItem exists on one of the child packing notes of the input bulk packing note
	 * @param packingNoteID
	 * @param IDCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long packingNoteID, String IDCode) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
		try {
			String sqlStatement;
			
			sqlStatement = 
					"select 1 from deliveryscan ds, uniqueitem ui\n" + 
					"where ds.packingnote_id in  (select childpn.packingNote_ID from packingnote childpn where childpn.bulkPackingNote_ID = ?)\n" + 
					"and ds.uniqueitem_link_id = ui.uniqueitem_id\n" + 
					"and ui.primaryid = ? ";
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			stmt.setString(2, IDCode);
			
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

}
