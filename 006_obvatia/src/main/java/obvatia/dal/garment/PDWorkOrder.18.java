package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder>
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Sets the availability of all work orders processed in stockrooms managed by the current business unit to 0,
	 * and sets the availability of the lines of the business unit's open work orders to 0.
	 * @throws ServerArchipelException
	 * 
	 */
	public void updateAvailability() throws ServerArchipelException 
	{ 
	    Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
	    int rows = 0;
		try {
			/* cache statusses */				
			long statusIDCancel          = appServerCache.getStatusID("WO", "40", getSession().getLocale());
			long statusIDCompleted       = appServerCache.getStatusID("WO", "30", getSession().getLocale());
			long statusIDWaitingForApproval = appServerCache.getStatusID("WO", "05", getSession().getLocale());
						
			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
						
			String sqlStatement = "UPDATE WORKORDER WO "
								+ "SET WO.AVAILABILITY = ?, "
								+ "WO.AVAILABILITYTIMESTAMP = ? "
								+ "WHERE WO.PROCESSINGSTOCKROOM_ID IN (SELECT STOCKROOM_ID FROM STOCKROOM WHERE MANAGEDBYBU_ID = ?) "
								+ " AND WO.AVAILABILITY <> ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 0);
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(4, 0);
			
			rows = stmt.executeUpdate();			
			stmt.close(); 
			
		
			sqlStatement = "UPDATE WORKORDERLINE WOL "
					+"SET WOL.AVAILABILITY = 0, "
			+"WOL.AVAILABILITYTIMESTAMP = ? WHERE "		
			+" \tWOL.WORKORDER_ID IN (SELECT WO.WORKORDER_ID FROM WORKORDER WO  "
										+"\t\t\t\t\t\t\t\t\t\t\t\tWHERE WO.BUSINESSUNIT_ID = ? "
										+"\t\t\t\t\t\t\t\t\t\t\t\tAND WO.STATUS_ID NOT IN ("+statusIDCancel+ ", " + statusIDCompleted +", " + statusIDWaitingForApproval + ")"
										+"\t\t\t\t\t\t\t\t\t\t\t) AND WOL.AVAILABILITY <> 0 ";
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
		
			rows = stmt.executeUpdate();			
			stmt.close(); 					
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {				
				DbUtils.close(stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}						
	}
	
	public boolean hasSubstitutes(long workOrderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantitysubstitute > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;	
	}

	public boolean hasQtyFilled(long workOrderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityfilled > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public boolean hasQtyReturned(long workOrderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityreturned > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	

	public WorkOrder getWorkOrderForReplacement(long wearerEmploymentID, long productID, long sizeID,
			long finishingMethodID, boolean fixedStockRoom, DTOWoReplacement dto) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long statusID = appServerCache.getStatusID("WO", dto.isWaitingForApproval() ? "05" : "10", getSession().getLocale()); 		
		int replacementWO = 1;
		try {
			replacementWO = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "REPLACEMENTWORKORDER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting REPLACEMENTWORKORDER");			
		}

		try {
			String sqlStatement = "select a.workorder_id "
							 + "from workorder a "
							 + "where a.businessunit_id = ? "
							 + "and a.weareremployment_link_id = ? "
							 + "and a.status_id = ? "
							 + "and a.ordered = 'N' "
							 + "and a.customerowned = ? "
							 + "and a.billtocustomerrelated = ? "
							 + "and a.deliverfrom = ? "
							 + "and a.reasoncode_id = ? "
							 + "and a.orderpriority_id = ? "
							 + "and a.activateReplacementFlag = ? "
							 + (dto.getWorkOrderReferenceNumberID() > 0 ? " and a.woreferencenumber_id = ? " : " and a.woreferencenumber_id is null ")
							 + "and " + ((replacementWO != 4) ? " not " : " ") + " exists (select * " 
							 + "from workorderline b " 
							 + "where b.workorder_id = a.workorder_id " 
							 + "and b.product_link_id = ? "
							 + "and b.sizedefinition_link_id = ? "
							 + "and b.finishingmethod_id = ? "
							 + "and b.reasoncode_id " + ((replacementWO != 4) ? " <> " : " = ") + " ? ) "
							 + ((dto.getStockroomID() != -1L) ? " and a.processingstockroom_id = ? " : "")
							 + (hasCentralStock() ? "and a.fixedstockroom = ? and a.expressorder = ? " : "")
							 + "order by a.workorder_id desc ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, dto.getBusinessUnit() != null ? dto.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, wearerEmploymentID);
			stmt.setLong(index++, statusID);
			stmt.setString(index++, dto.isCustomerOwned() ? "Y" : "N");
			stmt.setString(index++, dto.isCustomerRelated() ? "Y" : "N");
			stmt.setInt(index++, dto.getDeliverFrom());
			stmt.setLong(index++, dto.getReasonCode().getID());
			stmt.setLong(index++, dto.getPriorityID());
			stmt.setInt(index++, dto.getActivateFlag());
			if (dto.getWorkOrderReferenceNumberID() > 0) {
				stmt.setLong(index++, dto.getWorkOrderReferenceNumberID());
			}
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, dto.getReasonCode().getID());
			if (dto.getStockroomID() != -1L)
				stmt.setLong(index++, dto.getStockroomID());
			if (hasCentralStock()) {
				stmt.setString(index++, fixedStockRoom ? "Y" : "N");
				stmt.setString(index++, dto.isExpressOrder() ? "Y" : "N");
			}

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			WorkOrder workorder = new WorkOrder(rs.getLong(1));
			load(workorder);
			return workorder;
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	} 
	
	public void setLinesToInvoiced(List workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

		try {
			if (workOrders == null || workOrders.isEmpty())
				return;
		
		boolean hasWmuSales = systemSettingsAndModulesMgr.hasModule(ABSModules.WMUWEBSALES);		
		
			String sqlStatement = "update WORKORDER set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
			(hasWmuSales ? ", EXPORTED = (CASE WHEN origin = 6 AND websalesnote = 1 " + 
			             "             THEN 'N' ELSE exported END) " : " ") + 
					 "where WORKORDER_ID = ? and Invoiceheader_Id is null ";

			stmt = con.prepareStatement(sqlStatement);

			for (Iterator it = workOrders.iterator(); it.hasNext();) {
				WorkOrder workOrder = (WorkOrder) it.next();

				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, getSysUserID() > 0 ? getSysUserID() : getSession().getSysUserProfile().getID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, workOrder.getID());
				stmt.executeUpdate();
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
    /**
     *  Disconnects all uniques from the corresponding cancelled replacement work order; including the <i>buffer</i>
     *  Sets FLAG = DELETED
     */
    public void disconnectCancelReplacementWorkOrder(long workorderID, long workorderlineID, int qtyCancelled) throws ServerArchipelException
    {
    	Flag flag = null;
    	try
    	{
    		flag = appServerCache.getAutoFlag(4);
    	}
    	catch (Exception ex)
    	{
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    	}
    	if (flag == null)
    		return;
    	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		int counter = 0;
		Set<Long> wearerInventories = new HashSet<Long>();
		
		try
		{
			WorkOrder wo = new WorkOrder( workorderID );
			loadInfo( wo );

			String sqlStatement = "select B.UNIQUEITEM_ID, " +
			                      "\t\t\t\tA.WEARERINVENTORY_ID " +
			                      "\t from UNIQUEITEMNONPOOL A, " +
			                      "\t\t\t\tUNIQUEITEMFLAG B, " +
			                      "\t\t\t\tWORKORDER C, " +
			                      "\t\t\t\tWORKORDERLINE D " +
			                      "\twhere C.WORKORDER_ID = ? " +
			                      "\t\tand C.WORKORDER_ID = D.WORKORDER_ID " +
												(workorderlineID > 0 ? " and D.WORKORDERLINE_ID = "+" " +workorderlineID : "") +
			                      "\t\tand A.REPLACEMENTWORKORDERLINE_ID = D.WORKORDERLINE_ID " +
			                      "\t\tand A.UNIQUEITEM_ID = B.UNIQUEITEM_ID " +
			                      "\t\tand B.FLAG_ID = ? " +
			                      ( wo.isReplacement() ? " and B.STARTDATE = ? " : " " ) +
			                      "order by B.STARTDATE desc ";

			String sqlStatement2 = "update UNIQUEITEMNONPOOL " +
			                       "\t\tset REPLACEMENTWORKORDERLINE_ID = null, " +
			                       "\t\t\t\tSYSTEMUSER_ID = ?, " +
			                       "\t\t\t\tTIMESTAMP = ? "+
			                       "\twhere UNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);
			stmt.setLong( 1, workorderID );
			stmt.setLong( 2, flag.getID() );
			if ( wo.isReplacement() )
			{
				stmt.setDate( 3, ABSDateUtils.getABSMaxDate());
			}
			rs = stmt.executeQuery();

			if ( wo.isReplacement() ) { qtyCancelled = 0; } // canceled all for replacement work orders

			while ( rs.next() && (( qtyCancelled > 0 && counter < qtyCancelled ) || qtyCancelled == 0) )
			{
				long uniqueItemID = rs.getLong( 1 );
				long wearerInventoryID = rs.getLong( 2 );
				wearerInventories.add( wearerInventoryID );
				stmt2.setLong( 1, getSysUserID() );
				stmt2.setTimestamp( 2, Timestamp.valueOf(LocalDateTime.now()) );
				stmt2.setLong( 3, uniqueItemID );
				stmt2.executeUpdate();
				
				UniqueItemFlag uif = new UniqueItemFlag( flag.getID() );
				uif.setDbFlag( 'D' );
				ArrayList flags = new ArrayList();
				flags.add( uif );
				genericStoreAll( uniqueItemID, flags );

				counter++;
			}

			stmt.close();
			stmt2.close();

			sqlStatement = "select A.NONUNIQUEITEM_ID, " +
			                      "\t\t\t\tA.WEARERINVENTORY_ID " +
			                      "\t from NONUNIQUEITEM A, " +
			                      "\t\t\t\tWORKORDER C, " +
			                      "\t\t\t\tWORKORDERLINE D " +
			                      "where C.WORKORDER_ID = ? " +
			                      "\t and C.WORKORDER_ID = D.WORKORDER_ID " +
													(workorderlineID > 0 ? " and D.WORKORDERLINE_ID = "+workorderlineID : "")  +										
			                      "\t and A.REPLACEMENTWORKORDERLINE_ID = D.WORKORDERLINE_ID " +
			                      "\t and A.FLAG_ID = ? " +
			                      "order by A.FLAGSTARTDATE desc";


			sqlStatement2 = "update NONUNIQUEITEM " +
			                       "   set REPLACEMENTWORKORDERLINE_ID = null, "       +
			                       "       FLAG_ID                     = null, "       +
			                       "       FLAGSTARTDATE               = null, "       +
			                       "       SYSTEMUSER_ID               = ?, "          +
			                       "       TIMESTAMP                   = ? "           +
			                       " where NONUNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement( sqlStatement );
			stmt2 = con.prepareStatement( sqlStatement2 );
			stmt.setLong( 1, workorderID );
			stmt.setLong( 2, flag.getID() );
			rs = stmt.executeQuery();
			while ( rs.next() && (( qtyCancelled > 0 && counter < qtyCancelled ) || qtyCancelled == 0) )
			{
				long nonUniqueItemID = rs.getLong( 1 );
				long wearerInventoryID = rs.getLong( 2 );
				wearerInventories.add( wearerInventoryID );
				stmt2.setLong( 1, getSysUserID() );
				stmt2.setTimestamp( 2, Timestamp.valueOf(LocalDateTime.now()) );
				stmt2.setLong( 3, nonUniqueItemID );
				stmt2.executeUpdate();
				counter++;
			}

			stmt.close();
			stmt2.close();

			/*
			 * UPDATE THE WEARER INVENTORY IF MAXINVENTORY < CIRCINVENTORY
			 */
			if ( !wearerInventories.isEmpty() )
			{
				StringBuffer inClause = new StringBuffer();
				boolean first = true;
				for ( Long wearerInventoryID : wearerInventories )
				{
					if ( !first ) { inClause.append( ", " ); }
					else          { first = false; }

					inClause.append( wearerInventoryID );
				}
				if ( inClause.length() > 0 )
				{
					String sqlStatement3 = "update WEARERINVENTORY " +
					                       "\t\tset MAXINVENTORY = CIRCINVENTORY, " +
					                       "\t\t\t\tSYSTEMUSER_ID = ?, " +
					                       "\t\t\t\tTIMESTAMP     = ? " +
					                       "\twhere WEARERINVENTORY_ID in ( "+inClause+" ) " +
					                       "\t  and MAXINVENTORY < CIRCINVENTORY ";
					stmt3 = con.prepareStatement( sqlStatement3 );
					stmt3.setLong( 1, getSysUserID() );
					stmt3.setTimestamp( 2, Timestamp.valueOf(LocalDateTime.now()) );
					stmt3.executeUpdate();
					stmt3.close();
				}
			}
		}
		catch (Exception ex )
		{
			ExceptionHandlerServer.handle( ex );
		}
		finally
		{
			DbUtils.close( rs, stmt );
			DbUtils.close( stmt2 );
			DbUtils.close( stmt3 );
		}
	}
	
    /**
	 * Returns true if an open work order line exists for the wearer employment, product, size definition
	 * and finishing method of the given wearer inventory, ignoring completed and cancelled work orders.
	 * @param wi
	 * @return true if such a work order line exists
	 * @throws ServerArchipelException
	 */
	public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException 
	{
		return existsWorkOrderLine(wi, true);
	}		
		
	public boolean existsWorkOrderLine(WearerInventory wi, boolean checkWorkOrderStatus) throws ServerArchipelException 
	{
	    Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
				
		try {
			sqlStatement = "select 1\n"
						+"  from workorderline wol\n"
						+" where wol.product_link_id = ?\n"
						+"   and wol.sizedefinition_link_id = ?\n"
						+"   and wol.finishingmethod_id = ?\n"
						+"   and ((wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) > 0)\n"
						+"   and wol.workorder_id in \n"
						+"       (select wo.workorder_id\n"
						+"          from workorder wo\n"
						+"         where wo.weareremployment_link_id = ?\n";

		if(checkWorkOrderStatus)	{
		sqlStatement += 
			  "           and wo.status_id not in\n"
			 +"               (select s.status_id\n"
			 +"                  from status s\n"
			 +"                 where s.statustype = 'WO'\n"
			 +"                   and s.code in (?, ?)))";
		}
		else {
			sqlStatement += ")";
		}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wi.getProduct().getID());
			stmt.setLong(2, wi.getSizeDefinition().getID());
			stmt.setLong(3, wi.getFinishingMethod().getID());
			stmt.setLong(4, wi.getWearerEmployment().getID());

			if(checkWorkOrderStatus) {
				stmt.setString(5, "30");
				stmt.setString(6, "40");
			}
			rs = stmt.executeQuery();			
			if (!rs.next()) {
				return false;
			} else {				
				return true;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		}
	    finally {			
			DbUtils.close(rs, stmt);
		}
	}		
	
	
	public ArrayList existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select DISTINCT W.WORKORDERNUMBER "
				+ "from WORKORDERLINE WL, WORKORDER W, STATUS ,  WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, "
				+ " SIZEDEFINITION_LINK S_L, SIZEDEFINITION S, PRODUCT_LINK P_L, PRODUCT P "
				+ "where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and "
				+ " WE.WEAREREMPLOYMENT_ID = ? and P_L.PRODUCT_ID = P.PRODUCT_ID and "
				+  " WL.WORKORDER_ID = W.WORKORDER_ID and WL.PRODUCT_LINK_ID = P_L.PRODUCT_LINK_ID "
				+ "and P.PRODUCT_ID = ? and WL.SIZEDEFINITION_LINK_ID = S_L.SIZEDEFINITION_LINK_ID "
				+ "and S_L.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID and S.SIZEDEFINITION_ID = ? and ";
			if(finishingMethodID != -1) 
				sqlStatement += "WL.FINISHINGMETHOD_ID = ? and ";
			sqlStatement += "W.STATUS_ID = STATUS.STATUS_ID "     
				+   "and STATUS.STATUSTYPE = 'WO' and STATUS.CODE in ('10','15','20','25') and " 
				+" (WL.QUANTITYORDERED - WL.QUANTITYFILLED - WL.QUANTITYCANCELLED) > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			if(finishingMethodID != -1) 
				stmt.setLong(4, finishingMethodID);
			rs = stmt.executeQuery();			
			al = new ArrayList(rs.getFetchSize());

			while(rs.next()) {				
				al.add(rs.getLong(1));
			}
			
			return al;
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}	
	
	public long getStatusID(long workOrderID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select STATUS_ID from WORKORDER where WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			return rs.getLong(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return -1;
	}

}
