package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.wof.response.WorkOrderFulfillmentModificationDTO;
import obvatia.dto.wof.response.WorkOrderLineDTO;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

	public int getIssueAsForWorkOrderLineList(long workOrderLineID, Date deliveryDate) throws ServerArchipelException
	{
		// Returns the ISSUEAS value of the best matching customer product list entry
		// (exact size first, then the '*' size), or -1 when there is none.
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    
		try
		{
			String sqlStatement = 
					"with PLPCINFO as\n" + 
		    		" ((select 1,\n" + 
		    		"          WOL.WORKORDERLINE_ID WOL_ID,\n" + 
		    		"          case\n" + 
		    		"            when (PLPC1.CUSTOMERRELATED = 'Y' and " +
		    		"\t\t\t\t\t\t\t\t\t(PLPC1.AUTOMATICSALES = 'Y' or RC.INVENTORYTRIGGER = 9)) then 1\n" +
		    		"            when PLPC1.CUSTOMERRELATED = 'Y' then 2\n" + 
		    		"            else 0\n" + 
		    		"          end ISSUEAS\n" + 
		    		"     from PRODUCTLISTPERCUSTOMER PLPC1\n" + 
		    		"     join WORKORDERLINE WOL\n" + 
		    		"       on WOL.PRODUCT_LINK_ID = PLPC1.PRODUCT_ID\n" + 
		    		"      and WOL.FINISHINGMETHOD_ID = PLPC1.FINISHINGMETHOD_ID\n" + 
		    		"      and WOL.SIZEDEFINITION_LINK_ID = PLPC1.SIZEDEFINITION_ID\n" + 
		    		"     join REASONCODE RC\n" + 
		    		"       on RC.REASONCODE_ID = WOL.REASONCODE_ID\n" + 
		    		"     join WORKORDER WO\n" + 
		    		"       on WO.CUSTOMER_LINK_ID = PLPC1.CUSTOMER_ID\n" + 
		    		"      and WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
		    		"    where PLPC1.DATEINACTIVE > ?\n" + 
		    		"      and PLPC1.DATEACTIVE <= ?\n" + 
		    		"      and WOL.WORKORDERLINE_ID = ?\n" + 
		    		"   union all\n" + 
		    		"   select 2,\n" + 
		    		"          WOL.WORKORDERLINE_ID WOL_ID,\n" + 
		    		"          case\n" + 
		    		"            when (PLPC1.CUSTOMERRELATED = 'Y' and " +
		    		"\t\t\t\t\t\t\t\t\t(PLPC1.AUTOMATICSALES = 'Y' or RC.INVENTORYTRIGGER = 9)) then 1\n" +
		    		"            when PLPC1.CUSTOMERRELATED = 'Y' then 2\n" + 
		    		"            else 0\n" + 
		    		"          end ISSUEAS\n" + 
		    		"     from PRODUCTLISTPERCUSTOMER PLPC1\n" + 
		    		"     join WORKORDERLINE WOL\n" + 
		    		"       on WOL.PRODUCT_LINK_ID = PLPC1.PRODUCT_ID\n" + 
		    		"      and WOL.FINISHINGMETHOD_ID = PLPC1.FINISHINGMETHOD_ID\n" + 
		    		"      and PLPC1.SIZEDEFINITION_ID =\n" + 
		    		"          (select SD.SIZEDEFINITION_ID\n" + 
		    		"             from SIZEDEFINITION SD\n" + 
		    		"            where SD.CODE = '*')\n" + 
		    		"     join REASONCODE RC\n" + 
		    		"       on RC.REASONCODE_ID = WOL.REASONCODE_ID\n" + 
		    		"     join WORKORDER WO\n" + 
		    		"       on WO.CUSTOMER_LINK_ID = PLPC1.CUSTOMER_ID\n" + 
		    		"      and WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
		    		"    where PLPC1.DATEINACTIVE > ?" +
		    		"      and PLPC1.DATEACTIVE <= ?\n" + 
		    		"      and WOL.WORKORDERLINE_ID = ?) order by 1)\n" + 
		    		"select PLPCINFO.ISSUEAS from PLPCINFO where ROWNUM = 1 ";

			// The first UNION branch matches the line's exact size and is tagged 1, the second
			// matches the '*' size and is tagged 2; "order by 1" puts exact-size rows first and
			// ROWNUM = 1 keeps only the first, so an exact match wins over the wildcard.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order follows the placeholders: DATEINACTIVE > date, DATEACTIVE <= date, line
			// ID, then the same three again for the '*' branch. With delivery date D, an entry
			// counts when its DATEACTIVE <= D < DATEINACTIVE.
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);
			stmt.setLong(index++, workOrderLineID);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);
			stmt.setLong(index, workOrderLineID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				// ISSUEAS is 1 when the entry is customer related and either sells automatically
				// or the reason code's inventory trigger is 9, 2 when it is only customer related,
				// and 0 otherwise.
				return rs.getInt(1);
			}
		}
		catch (Exception sqle) 
		{
			ExceptionHandlerServer.handle(sqle);
			// An error gives the same -1 as "no matching entry", so callers cannot tell a failed
			// query from a missing list entry.
			return -1;
		}

		finally 
		{
			DbUtils.close(rs, stmt);
		}

		return -1;
	}

	public boolean existsWorkOrderLineReservationToIssueForWorkOrder(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
					"select " + getColumnsAvailableAndNeededQuantitiesForWorkOrderOnPicklist() +
					"  from PICKLISTLINEORIGIN PLO\n" +
					"  join WORKORDERLINERESERVATION WOLR\n" + 
					"    on PLO.BASELINETABLE_LINK_ID = WOLR.WORKORDERLINE_ID\n" +
					"  join WORKORDERLINE WOL\n" + 
					"    on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID\n" + 
					"  join PICKLISTLINE PLL\n" + 
					"    on PLL.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n" + 
					"   and PLL.STOCKTYPE = WOLR.STOCKTYPE\n" + 
					"   and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID\n" +
					"  join PICKLIST PL\n" + 
					"    on PL.PICKLIST_ID = PLL.PICKLIST_ID\n" + 
					" where PLO.BASELINETYPE = ?\n" + 
					"   and PL.STATUS_ID in (?, ?, ?)\n" +
					"   and WOL.WORKORDER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Baseline type 1 restricts the picklist origins to work order lines, because
			// BASELINETABLE_LINK_ID is joined to the line ID.
			stmt.setInt(index++, 1);
			// Only picklists in status codes 20, 30 or 50 count; each code is resolved to its
			// status ID through the cache for the session locale.
			stmt.setLong(index++, appServerCache.getStatusID("PL", "20", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("PL", "30", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("PL", "50", getSession().getLocale()));
			stmt.setLong(index, workOrderID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// The first two selected columns are available and needed quantities; one row with
				// both above zero is enough to return true.
				if (rs.getInt(index++) > 0 && rs.getInt(index) > 0)
					return true;
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public List<WorkOrderLineDTO> getWorkOrderLineList(long workOrderID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<WorkOrderLineDTO> workOrderLineInfoList = new ArrayList<>();

		try 
		{
			String sqlStatement = 
					"select WOL.WORKORDERLINE_ID,\n" + 
					"         P.CODE PROD_CODE,\n" + 
					getCFsDescriptionSubSelect(	"WOL.PRODUCT_LINK_ID", 
												"PRODUCT") + 
					" PROD_DESC,\n" + 
					"          SD.CODE SD_CODE,\n" + 
					getCFsDescriptionSubSelect(	"WOL.FINISHINGMETHOD_ID", 
												"FINISHINGMETHOD") +
					" FM_DESC, " +
					"         WOL.INSTRUCTIONS,\n" + 
					"         WOL.PREWASH\n" + 
					"    from WORKORDER WO\n" + 
					"    join WORKORDERLINE WOL\n" + 
					"      on WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
					"    join PRODUCT P\n" + 
					"      on P.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" + 
					"    join SIZEDEFINITION SD\n" + 
					"      on SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" + 
					"    join FINISHINGMETHOD FM\n" + 
					"      on FM.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" + 
					"    where WO.WORKORDER_ID = ?\n" + 
					"    and (exists\n" + 
					"        (select 1\n" + 
					"           from WORKORDERLINERESERVATION WOLR\n" + 
					"          where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID) or exists\n" + 
					"        (select 1\n" + 
					"           from WORKORDERLINEPREPARATION WOLP\n" + 
					"          where WOLP.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID))";

			
			// The two description subselects each take the current language ID, so the language is
			// bound twice before the work order ID, in the order the subselects appear in the
			// select list.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, workOrderID);

			rs = stmt.executeQuery();

			// Only lines that have at least one reservation or one preparation are returned; a
			// work order with neither gets an empty list, as does a failed query.
			while (rs.next()) 
			{
				index = 1;
				WorkOrderLineDTO workOrderLineInfo = new WorkOrderLineDTO(rs.getLong(index++));
				workOrderLineInfo.setProductCode(rs.getString(index++));
				workOrderLineInfo.setProductDescription(rs.getString(index++));
				workOrderLineInfo.setSizeDefinitionCode(rs.getString(index++));
				workOrderLineInfo.setFinishingMethodDescription(rs.getString(index++));
				workOrderLineInfo.setWorkOrderLineInstruction(rs.getString(index++));
				workOrderLineInfo.setPrewash(rs.getInt(index));
				workOrderLineInfoList.add(workOrderLineInfo);				
			}
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);

		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return workOrderLineInfoList;
	}

	public Map<Long, List<WorkOrderFulfillmentModificationDTO>> getRequestedWorkOrderLineModifications(List<Long> workOrderLineIDs)
															throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Every requested ID gets an entry, even one with no modifications. distinct() is required
		// because toMap throws on duplicate keys.
		Map<Long, List<WorkOrderFulfillmentModificationDTO>> workOrderFulfillmentModificationMap = workOrderLineIDs.stream() // convert list to stream
                 .distinct().collect(Collectors.toMap(Function.identity(), p -> new ArrayList<>()));

				
		try 
		{
			String sqlStatement = 
					"select WOLM.WORKORDERLINE_ID,\n" + 
					"      \tM.MODIFICATION_ID,\n" + 
					"       NVL((" +
						getCFsDescriptionSubSelect("M.MODIFICATION_ID", "MODIFICATION") +
						"), M.CODE),\n" + 
					"       WOLM.SEQUENCENUMBER\n" + 
					"    from WORKORDERLINEMODIFICATION WOLM, MODIFICATION M\n"+
					" \twhere WOLM.MODIFICATION_ID = M.MODIFICATION_ID\n" + 
					"   \tand WOLM.WORKORDERLINE_ID in (" + getParams(workOrderLineIDs.size()) + ")";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The description subselect comes before the IN list in the SQL, so the language ID
			// takes the first placeholder.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			for (int i = 0; i < workOrderLineIDs.size(); i++)
				stmt.setLong(index++, workOrderLineIDs.get(i));

			rs = stmt.executeQuery();

			while (rs.next()) 
			{
				index = 1;
				long workOrderLineID = rs.getLong(index++);

				WorkOrderFulfillmentModificationDTO requestedModification = new WorkOrderFulfillmentModificationDTO();
				requestedModification.setModificationID(rs.getLong(index++));
				// NVL falls back to the modification code when no description exists for the
				// current language.
				requestedModification.setModificationDescription(rs.getString(index++));
				requestedModification.setSequenceNumber(rs.getShort(index));

				// The row's line ID is always one of the bound IDs, so the map lookup finds the
				// list created above.
				workOrderFulfillmentModificationMap.get(workOrderLineID).add(requestedModification);
			}
		} 
		catch (Exception sqle) 
		{
			ExceptionHandlerServer.handle(sqle);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return workOrderFulfillmentModificationMap;
	}
	
	public void updateAvailabilityForWorkOrderLines(List<Long> workOrderLineIDs, int availability) throws ServerArchipelException	
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
        	String sql = "update WORKORDERLINE WOL\n"
                         + "   set WOL.AVAILABILITY = ?, WOL.AVAILABILITYTIMESTAMP = ?\n"
                         + " where WOL.WORKORDERLINE_ID in (" + getParams(workOrderLineIDs.size()) + " )";

            stmt = con.prepareStatement(sql);

            int index = 1;
            stmt.setInt(index++, availability);
            // The timestamp comes from the application server clock, not the database clock.
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            for (Long wolID : workOrderLineIDs)
            	stmt.setLong(index++, wolID);
            
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
	}
	
	public long getTotalQuantityOrderedForWo(long woID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatment = null;
		ResultSet rs = null;

		try {
			sqlStatment = 
				"select sum(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED)\r\n" +
				"  from WORKORDERLINE WOL\r\n" + 
				" where WOL.WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatment);
			stmt.setLong(1, woID);
			rs = stmt.executeQuery();
			if(rs.next())
				return rs.getLong(1);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	public List<WorkOrderLine> loadWorkOrderLinesForAvailabilityCalculation(List<Long> workOrderLinesIDs) throws ServerArchipelException	
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	String sql = 
        			 "select WOL.WORKORDERLINE_ID,\r\n" + 
        		     "       WOL.QUANTITYORDERED,\r\n" + 
        		     "       WOL.QUANTITYFILLED,\r\n" + 
        		     "       WOL.QUANTITYCANCELLED,\r\n" + 
        		     "       WOL.FINISHINGMETHOD_ID,\r\n" + 
        		     "       WOL.CODEUNIQUELY,\r\n" + 
        		     "       P.PRODUCT_ID,\r\n" + 
        		     "       P.CODE,\r\n" + 
        		     "       P.RECORDPASSIVESTOCK,\r\n" + 
        		     "       P.SHOWONPICKLISTRSC,\r\n" + 
        		     "       P.DELIVERFROMONPICKLISTRSC_MO,\r\n" + 
        		     "       SD.SIZEDEFINITION_ID,\r\n" + 
        		     "       SD.CODE,\r\n" + 
        		     "       QG.QUALITYGRADE_ID,\r\n" + 
        		     "       QG.PRIORITY,\r\n" + 
        		     "       WO.WORKORDER_ID,\r\n" + 
        		     "       WO.WORKORDERNUMBER,\r\n" + 
        		     "       WO.ORIGIN,\r\n" + 
        		     "       WO.DELIVERFROM,\r\n" + 
        		     "       WO.DRIVERSALES,\r\n" + 
        		     "       WO.MOUNTINGORDERSALES,\r\n" + 
        		     "       WO.ALLOWPHASEDELIVERY,\r\n" + 
        		     "       WO.CUSTOMEROWNED,\r\n" + 
        		     "       WO.PROCESSINGSTOCKROOM_ID,\r\n" + 
        		     "       WO.NEEDEDDATE,\r\n" + 
        		     "       WO.STATUS_ID,\r\n" + 
        		     "       WO.CUSTOMER_LINK_ID,\r\n" + 
        		     "       CST.CUSTOMERRELATED\r\n" + 
        		     "  from WORKORDERLINE WOL\r\n" + 
        		     "  join WORKORDER WO\r\n" + 
        		     "    on WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" + 
        		     "  join PRODUCT P\r\n" + 
        		     "    on WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\r\n" + 
        		     "  join SIZEDEFINITION SD\r\n" + 
        		     "    on WOL.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID\r\n" + 
        		     "  join QUALITYGRADE QG\r\n" + 
        		     "    on WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID\r\n" + 
        		     "  left outer join CUSTOMER CST\r\n" + 
        		     "    on WO.CUSTOMER_LINK_ID = CST.CUSTOMER_ID\r\n" + 
        		     " where WOL.WORKORDERLINE_ID in (" + getParams(workOrderLinesIDs.size()) + ")\r\n";


            stmt = con.prepareStatement(sql);

            int index = 1;
            for (Long wolID : workOrderLinesIDs)
            	stmt.setLong(index++, wolID);

            rs = stmt.executeQuery();
            return mapResultSetToWOLList(rs);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return Collections.emptyList();
        } finally {
            DbUtils.close(rs, stmt);
        }
	}
	
	/**
	 * The column reads here follow the select list in loadWorkOrderLinesForAvailabilityCalculation
	 * one for one; adding or moving a column there means changing this order.
	 */
	private List<WorkOrderLine> mapResultSetToWOLList(ResultSet rs) throws SQLException, ServerArchipelException
	{
		int index;
		List<WorkOrderLine> workOrderLineList = new ArrayList<>();
		while (rs.next())
		{
			index = 1;
			WorkOrderLine wol = new WorkOrderLine(rs.getLong(index++));
			
			wol.setQuantityOrdered(rs.getInt(index++));
			wol.setQuantityFilled(rs.getInt(index++));
			wol.setQuantityCancelled(rs.getInt(index++));

			wol.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
			// Y/N flag columns become booleans; any value other than "Y", including NULL, reads as
			// false.
			wol.setCodeUniquely("Y".equals(rs.getString(index++)));

			wol.setProduct(new Product(rs.getLong(index++)));
			wol.getProduct().setCode(rs.getString(index++));
			wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(index++)));
			wol.getProduct().setShowOnPickListRsc("Y".equals(rs.getString(index++)));
			wol.getProduct().setDeliverFromOnPickListRSCMO(rs.getInt(index++));

			wol.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			wol.getSizeDefinition().setCode(rs.getString(index++));
			wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
			wol.getRequestedGrade().setPriority(rs.getInt(index++));
			
			WorkOrder wo = new WorkOrder(rs.getLong(index++));
			wo.setWorkOrderNumber(rs.getLong(index++));
			wo.setOrigin(rs.getInt(index++));
			wo.setDeliverFrom(rs.getLong(index++));
			wo.setDriverSales("Y".equals(rs.getString(index++)));
			wo.setMountingOrderSales("Y".equals(rs.getString(index++)));
			wo.setAllowPhasedDelivery("Y".equals(rs.getString(index++)));
			wo.setCustomerOwned("Y".equals(rs.getString(index++)));
			wo.setProcessingStockRoom(new StockRoom(rs.getLong(index++)));
			wo.setNeededDate(rs.getDate(index++));
			wo.setStatus(new Status(rs.getLong(index++)));
			// Loads the rest of the status record, since only its ID comes from this query.
			genericLoadInfo(wo.getStatus());
			
			long customerID = rs.getLong(index++);
			// wasNull refers to CUSTOMER_LINK_ID, just read; CUSTOMERRELATED is read only when a
			// customer exists.
			if(!rs.wasNull())
			{
				wo.setCustomer(new Customer(customerID));
				// index is not advanced because CUSTOMERRELATED is the last column.
				wo.getCustomer().setCustomerRelated(rs.getInt(index));
			} 
			
			wol.setWorkOrder(wo);
			workOrderLineList.add(wol);
		}
		return workOrderLineList;
	}
	
	public WorkOrderLine getWorkOrderLineForFacilityServices(long workOrderID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException 
	{
		WorkOrderLine wol =null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatment = null;
		ResultSet rs = null;


		int index = 1;

		try {
			sqlStatment = 
					"select WOL.WORKORDERLINE_ID,\r\n" + 
					"       WOL.REQUESTEDGRADE_ID,\r\n" + 
					"       WOL.REASONCODE_ID,\r\n" + 
					"       WOL.SALESPRICE,\r\n" + 
					"       WOL.DISCOUNTPERCENTAGE,\r\n" + 
					"       (select SDPI.STOCKROOM_ID\r\n" + 
					"          from WORKORDERLINERESERVATION WOLR,\r\n" + 
					"               STOCKRESERVATIONPERGRADE SRPG,\r\n" + 
					"               STOCKDEFINITIONPERITEM   SDPI\r\n" + 
					"         where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" + 
					"           and SRPG.STOCKRESERVATIONPERGRADE_ID =\r\n" + 
					"               WOLR.STOCKRESERVATIONPERGRADE_ID\r\n" + 
					"           and SDPI.STOCKDEFINITIONPERITEM_ID =\r\n" + 
					"               SRPG.STOCKDEFINITIONPERITEM_ID " +
					"        fetch first 1 row only) SRID\r\n" + 
					"  from WORKORDERLINE WOL\r\n" + 
					" where WOL.WORKORDER_ID = ?\r\n" + 
					"   and WOL.PRODUCT_LINK_ID = ?\r\n" + 
					"   and WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
					"   and WOL.FINISHINGMETHOD_ID = ?";

			stmt = con.prepareStatement(sqlStatment);
			stmt.setLong(index++, workOrderID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index, finishingMethodID);

			rs = stmt.executeQuery();

			// Only the first matching line is used if several share product, size and finishing
			// method; with no match, or on an SQL error, the result is null.
			if (rs.next()) 
			{
				index = 1;
				wol = new WorkOrderLine(rs.getLong(index++));
				
				wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
			
				wol.setSalesPrice(rs.getDouble(index++));
				wol.setDiscount(rs.getDouble(index++));
				
				// The work order carries only its ID; the stock room set on it comes from the
				// reservation, not from WORKORDER.PROCESSINGSTOCKROOM_ID.
				wol.setWorkOrder(new WorkOrder(workOrderID));
				
				long stockRoomID = rs.getLong(index);
				if(!rs.wasNull())
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}

}
