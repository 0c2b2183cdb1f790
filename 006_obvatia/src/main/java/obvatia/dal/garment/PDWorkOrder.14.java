package obvatia.dal.garment;
import obvatia.bl.garment.WearerInventoryMovement;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.garment.DTOIncreaseOfInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder>
{
	private PDUniqueItemFlag pdUniqueItemFlag;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	public long updateWorkOrderStatus(long workOrderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		
		try
		{						
			// Εάν η εντολή εργασίας έχει 1 τουλάχιστον γραμμή, η οποία όσον αφορά στην ποσότητα είναι αδιενέργητη
            // THEN Ανανέωσε το WORKORDER.STATUS_ID στο «Μερικώς Εκτελεσμένα»
			String sqlStatement = " SELECT WORKORDERLINE_ID " 
								+ " FROM WORKORDERLINE  "
								+ " WHERE WORKORDERLINE.QUANTITYFILLED + WORKORDERLINE.QUANTITYCANCELLED < WORKORDERLINE.QUANTITYORDERED  "
								+ " AND WORKORDERLINE.WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			
			rs = stmt.executeQuery();
			
			if ( rs.next() && rs.getLong(1) > 0 )
			{
				long newStatusId = appServerCache.getStatusID("WO", "20", getSession().getLocale());
				
				boolean shouldResetExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, newStatusId);

				
				sqlStatement = " UPDATE WORKORDER SET STATUS_ID  = ?,  " 
							+ " TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+	(shouldResetExportedFlag ? 
									(", EXPORTED = 'N' ")
									: " "
								)
							+" WHERE WORKORDER_ID = ? "
							+ " AND (STATUS_ID  = ? or STATUS_ID  = ?) ";
				
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				
				stmt.setLong(1, newStatusId);
				stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(3, getSession().getSysUserProfile().getID());				
				stmt.setLong(4, workOrderID);
				stmt.setLong(5, appServerCache.getStatusID("WO", "10", getSession().getLocale()));
				stmt.setLong(6, appServerCache.getStatusID("WO", "15", getSession().getLocale()));
								
				stmt.execute();
			}
			else
			{				
				// όλες οι γραμμές της εντολής εργασίας έχουν εκτελεστεί ή ακυρωθεί
				updateWorkOrderStatusToCompleted( workOrderID );
			}
						
			
			//===========================================================================================
			sqlStatement = " SELECT WORKORDER.STATUS_ID FROM WORKORDER WHERE WORKORDER.WORKORDER_ID = ? ";
			
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			
			rs = stmt.executeQuery();
			
			if ( rs.next() )
				return rs.getLong(1);
			else
				return -1;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	public void changeMountingOrderStatusToCompleted(long workOrderID, Date completionDate, boolean updateLinesToo) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{						
			long statusID = appServerCache.getStatusID("MO", "30", getSession().getLocale());
			String sqlStatement = " UPDATE WORKORDER  "
					+ "SET STATUS_ID  = ?,"   
					+ " COMPLETIONDATE = ?, MOUNTINGDATE = ?, CONFIRMATIONDATE = ?, "
					+	"     TIMESTAMP = ?, SYSTEMUSER_ID = ? "
					+ " WHERE WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx=1;			
			stmt.setLong(idx++, statusID);
			stmt.setDate(idx++, completionDate);
			stmt.setDate(idx++, completionDate);
			stmt.setDate(idx++, completionDate);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);

			stmt.execute();

			if(updateLinesToo)
			{
				DbUtils.close(stmt);
				sqlStatement =  "UPDATE WORKORDERLINE \n" +
						"SET COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
						"WHERE WORKORDER_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setDate(idx++, completionDate);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, workOrderID);

				stmt.executeUpdate();
			}

		}		

		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	
	public void changeMountingOrderStatusToNotApproved(long workOrderID, Date newExpectedMountingDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{						
			long statusID = appServerCache.getStatusID("MO", "05", getSession().getLocale());
			
			String sqlStatement = " UPDATE WORKORDER "
								+ " SET STATUS_ID  = ?, "
								+ (newExpectedMountingDate!=null ? "   EXPECTEDMOUNTINGDATE = ?, NEEDEDDATE = ?, ROUTE_ID = NULL, ROUTESTOP_ID = NULL, ROUTECONTROL_ID = NULL, " : " ")
								+ "     TIMESTAMP = ?,      SYSTEMUSER_ID = ? "
								+ " WHERE WORKORDER_ID = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;
			stmt.setLong(idx++, statusID);
			if(newExpectedMountingDate!=null)
			{
				stmt.setDate(idx++, newExpectedMountingDate);
				stmt.setDate(idx++, newExpectedMountingDate);
			}
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);
			
			stmt.execute();
					
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	

	
	public void updateWorkOrderStatusToCancel(long workOrderID) throws ServerArchipelException 
	{
		updateWorkOrderStatusToCancel(workOrderID, false);
	}
	
	
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder) throws ServerArchipelException
	{
		updateWorkOrderStatusToCancel(workOrderID, isMountingOrDismountingOrder, -1);
	}
	
	/**
	 * Update ΤΗΣ ΓΡΑΜΜΗΣ ΤΟΣΑ όσα ποσότητη δε διενεργήθη [QUANTITYORDERED – QUANTITYFILLED]
	 * 
	 * @throws ServerArchipelException
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder, long webUserId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		ResultSet rs = null;
		
		try
		{						
			String sqlStatement = "update WORKORDERLINE set "										   
								+ (isMountingOrDismountingOrder 
										? (" WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED, ")
										: " WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED, ")
								+ " \t\t\tTIMESTAMP = ?, \t\t\t\tSYSTEMUSER_ID = ? "
								+ " where WORKORDERLINE.WORKORDER_ID = ? "
								+ "\t\tand WORKORDERLINE.QUANTITYORDERED > WORKORDERLINE.QUANTITYFILLED ";

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(2, getSysUserID());
			stmt.setLong(3, workOrderID);			

			stmt.execute();
			//=========================================================================================================
			
			long qtyFilled = getQuantityFilledForWO(Arrays.asList(workOrderID));
			
			long statusID = getStatusID(isMountingOrDismountingOrder, qtyFilled);
									
			boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, statusID);
			
			sqlStatement = " update WORKORDER "
							+ "\t\t set STATUS_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " 
							+ 	(!isMountingOrDismountingOrder && qtyFilled > 0 ? " , COMPLETIONDATE = ? " : " ")
							+ 	(changeExportedFlag ? ", EXPORTED = 'N' " : " ")
							+ 	(webUserId > 0 ? ", WEBORDERCANCELUSER = (select WU.LOGINNAME from WEBUSER WU where WU.WEBUSER_ID = ?) , WEBORDERCANCELTIMESTAMP = ? " : " ")
							+ "  where WORKORDER_ID = ? ";
			
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			int indx = 1;
			stmt.setLong(indx++, statusID);
			stmt.setTimestamp(indx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(indx++, getSysUserID());
			if(!isMountingOrDismountingOrder && qtyFilled > 0)
				stmt.setDate(indx++, Date.valueOf(LocalDate.now()) );
			if(webUserId > 0)
			{
				stmt.setLong(indx++, webUserId);
				stmt.setTimestamp(indx++, Timestamp.valueOf(LocalDateTime.now()));
			}
			stmt.setLong(indx, workOrderID);
			
			stmt.execute();
			//=========================================================================================================

			DbUtils.close(stmt);
			
			if(isMountingOrDismountingOrder)
				return;
			
			int ssMAKECIRCEQUALTOMAXONCHANGEMAX = systemSettingsAndModulesMgr.getIntSettingValue("MAKECIRC=MAXONCHANGEMAX");
			final long MAKECIRCEQUALTOMAXONCHANGEMAXON = 1;
			
			/* Εάν το «QUANTITYCANCELLED» στη γραμμή της εντολής είναι > 0 
			 * ΤΟΤΕ Αναζήτησε όλες τις προϋποθέσεις του ορίσματος -1… 
			*/
			sqlStatement = "select WORKORDERLINE_ID, QUANTITYCANCELLED "
					+ "  from WORKORDERLINE "
					+ " where WORKORDER_ID = ? "
					+ "   and QUANTITYCANCELLED > 0 ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);			
			rs = stmt.executeQuery();
			
			while ( rs.next() )
			{
				long workOrderLineID = rs.getLong(1);
				int qtyCancelled = rs.getInt(2);
				
				pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced( workOrderID, -1, -1, true);
				
				disconnectCancelReplacementWorkOrder(workOrderID, workOrderLineID, qtyCancelled);
			}
			
			// αν η ρύθμιση MAKECIRC=MAXONCHANGEMAX είναι ενεργή, μείωσε την αύξηση του μέγιστου αποθέματος
			if(ssMAKECIRCEQUALTOMAXONCHANGEMAX == MAKECIRCEQUALTOMAXONCHANGEMAXON)
				updateWIReduceMaxInventoryIncrease(workOrderID, -1);
			
			updateItemFlagsForSubstitute(workOrderID);
			
			deleteWOLReplacementForWO(workOrderID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	public void createNewWearerInventoryMovement(DTOIncreaseOfInventory dtoIOI) throws ServerArchipelException
	{		
		WearerInventoryMovement wiMovement = new WearerInventoryMovement();

		wiMovement.setWearerInventoryID(dtoIOI.getWearerInventoryID());		
		wiMovement.setMovementDate(Date.valueOf(LocalDate.now()));
		wiMovement.setMaxInventory(dtoIOI.getNextMaxInventory());
		wiMovement.setCircInventory(dtoIOI.getPreviousCircInventory());
		wiMovement.setChangesPerWeek(dtoIOI.getNextChangesPerWeek());
		wiMovement.setPrevMaxInventory(dtoIOI.getPreviousMaxInventory());
		wiMovement.setPrevCircInventory(dtoIOI.getPreviousCircInventory());
		wiMovement.setPrevChangesPerWeek(dtoIOI.getPreviousChangesPerWeek());
		wiMovement.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		wiMovement.setCreationSystemUserID(getSysUserID());
		wiMovement.setBillingType(0);
		wiMovement.setTemporaryRentStop((short) 0);		
		wiMovement.setSystemUserID(getSysUserID());
		wiMovement.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));

		genericCreate(wiMovement);			
	}
	
	
	public void resetWIMaxInventoryForCancelIncreaseWO(DTOIncreaseOfInventory dtoIOI) throws ServerArchipelException
	{		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		
		try
		{								
			String sqlStatement ="update WEARERINVENTORY WI "
						+ "  set WI.MAXINVENTORY = ?, "
						+ "      WI.CHANGESPERWEEK = ?,  "   
						+ " \t\tWI.TIMESTAMP = ?, \t\t\t\tWI.SYSTEMUSER_ID = ? "
						+ "\twhere WI.WEARERINVENTORY_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;			
			stmt.setInt(idx++, dtoIOI.getNextMaxInventory());
			stmt.setInt(idx++, dtoIOI.getNextChangesPerWeek());
			
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSysUserID());			
			stmt.setLong(idx, dtoIOI.getWearerInventoryID());
				
			stmt.executeUpdate();			
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	
	public List<DTOIncreaseOfInventory> getDtoIncreaseOfInventoryList(long workOrderID, long workOrderLineID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		
		Date currentDate = Date.valueOf(LocalDate.now());
		
		List<DTOIncreaseOfInventory> dtoIOIList = new ArrayList<>();	
		
		try
		{								
			String sqlStatement ="select WOL.WORKORDERLINE_ID, "
								+ "      WI.WEARERINVENTORY_ID, "
								+ "      WI.MAXINVENTORY PREVIOUSMAXINVENTORY, "
								+ "      WI.CIRCINVENTORY PREVIOUSCIRCINVENTORY, "
								+ "      WI.CHANGESPERWEEK PREVIOUSCHANGESPERWEEK, "
								+ "      (WI.MAXINVENTORY - WOL.QUANTITYORDERED + WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) NEXTMAXINVENTORY, "
								+ "      case "
								+ "        when WI.OLD_CHANGESPERWEEK is not null then "
								+ "         WI.OLD_CHANGESPERWEEK "
								+ "        else "
								+ "         WI.CHANGESPERWEEK "
								+ "      end NEXTCHANGESPERWEEK "
								+ " from WORKORDER WO "
								+ " join WORKORDERLINE WOL "
								+ "   on WOL.WORKORDER_ID = WO.WORKORDER_ID "
								+ " join WEAREREMPLOYMENT WE "
								+ "   on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID "
								+ " join WEARERINVENTORY WI "
								+ "   on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID "
								+ "  and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID "
								+ "  and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID "
								+ "  and WI.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID "
								+ "where " + (workOrderID > 0 ? "WOL.WORKORDER_ID = ?" : "WOL.WORKORDERLINE_ID = ?")
								+ "   and WOL.MAXINVENTORYINCREASE > 0 "
								+ "  and WO.REPLACEMENT = 'N' "
								+ "  and WO.ORIGIN = ? "
								+ "  and WI.DATEACTIVE <= ? "
								+ "  and WI.DATEINACTIVE > ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;
			stmt.setLong(idx++, (workOrderID > 0 ? workOrderID : workOrderLineID));
			stmt.setInt(idx++, 1);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx, currentDate);
				
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				DTOIncreaseOfInventory dtoIOI = new DTOIncreaseOfInventory();
				int index=1;
				dtoIOI.setWorkOrderLineID(rs.getLong(index++));
				dtoIOI.setWearerInventoryID(rs.getLong(index++));
				dtoIOI.setPreviousMaxInventory(rs.getInt(index++));
				dtoIOI.setPreviousCircInventory(rs.getInt(index++));
				dtoIOI.setPreviousChangesPerWeek(rs.getInt(index++));
				dtoIOI.setNextMaxInventory(rs.getInt(index++));
				dtoIOI.setNextChangesPerWeek(rs.getInt(index));
				
				dtoIOIList.add(dtoIOI);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return dtoIOIList;
	}
	
	
	private long getStatusID(boolean isMountingOrDismountingOrder, long qtyFilled) throws ServerArchipelException
	{
		long statusID;
		
		if (isMountingOrDismountingOrder)
			statusID = appServerCache.getStatusID("MO", "40", getSession().getLocale());
		else
		{
			if (qtyFilled > 0)
				statusID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
			else
				statusID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
		}
		return statusID;
	}

	
	/**
	 *  Μειώνει σε μία ενημέρωση το MAXINVENTORY και το TEMPORARYMAXINVENTORY κατά το MAXINVENTORYINCREASE των γραμμών
	 *  
	 * @param workOrderID
	 * @throws ServerArchipelException
	 */
	public void updateWIReduceMaxInventoryIncrease(long workOrderID, long workOrderLineID) throws ServerArchipelException
	{		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		
		Date currentDate = Date.valueOf(LocalDate.now());
		
		try
		{								
			String sqlStatement = "merge into WEARERINVENTORY WI\n"
								+ "using (select WI.WEARERINVENTORY_ID, WOL.MAXINVENTORYINCREASE\n"
								+ "         from WEARERINVENTORY WI\n"
								+ "         join WORKORDER WO\n"
								+ "           on WI.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n"
								+ "         join WORKORDERLINE WOL\n"
								+ "           on WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
								+ "        where WO.WORKORDER_ID = ?\n"
								+ (workOrderLineID > 0 ? " and WOL.WORKORDERLINE_ID = ?\n" : " ")
								+ "          and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n"
								+ "          and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n"
								+ "          and WI.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n"
								+ "          and WI.DATEACTIVE <= ?\n"
								+ "          and WI.DATEINACTIVE > ?) CALCQUERY\n"
								+ "on (WI.WEARERINVENTORY_ID = CALCQUERY.WEARERINVENTORY_ID)\n"
								+ "when matched then\n"
								+ "update\n"
								+ "     set WI.MAXINVENTORY  = case \n"
								+ "           when WI.MAXINVENTORY - CALCQUERY.MAXINVENTORYINCREASE > 0 then WI.MAXINVENTORY - CALCQUERY.MAXINVENTORYINCREASE\n"
								+ "           else 0\n"
								+ "           end,    \n"
								+ " \t\t\t\tWI.TEMPORARYMAXINVENTORY = case \n"
								+ " \t\t\t\t\twhen WI.TEMPORARYMAXINVENTORY - CALCQUERY.MAXINVENTORYINCREASE > 0 then WI.TEMPORARYMAXINVENTORY - CALCQUERY.MAXINVENTORYINCREASE\n"
								+ " \t\t\t\t\telse 0\n"
								+ " \t\t\t\t\tend\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;
			stmt.setLong(idx++, workOrderID);
			if (workOrderLineID > 0)
				stmt.setLong(idx++, workOrderLineID);			
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx, currentDate);
				
			stmt.executeUpdate();			
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
}
