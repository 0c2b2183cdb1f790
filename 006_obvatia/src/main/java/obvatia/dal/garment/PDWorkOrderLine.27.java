package obvatia.dal.garment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.wof.response.WorkOrderFulfillmentDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

 @Override
 public String getDBColumnNameByIndex(int aColumnIndex)
 {
  switch( aColumnIndex )
  {
   case 0:
    return "P.CODE";
   case 1:
    return getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", getSession().getCurrentLanguage().getID() +"");
   case 2:
    return "WOL.QUANTITYORDERED";
   case 3:
    return "WO.WORKORDERNUMBER";
   case 4:
    return "WO.ORIGIN";
   case 5:
    return "(select CUST.CUSTOMERNUMBER from CUSTOMER CUST where CUST.CUSTOMER_ID = WO.CUSTOMER_LINK_ID)";
   case 6:
    return "(select CUST.NAME from CUSTOMER CUST where CUST.CUSTOMER_ID = WO.CUSTOMER_LINK_ID)";
   case 7:
    return "WO.CREATIONTIMESTAMP";
   case 8:
    return "(select SZ.CODE from SIZEDEFINITION SZ where SZ.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID)";
   case 9:
    return getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION", getSession().getCurrentLanguage().getID()+"");
   case 10:
    return "(select FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID)";
   case 11:
    return getCFsDescriptionSubSelect("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD", getSession().getCurrentLanguage().getID()+"");
   case 12:
    return "S.CODE";
   case 13:
    return getCFsDescriptionSubSelect("WO.STATUS_ID", "STATUS", getSession().getCurrentLanguage().getID()+"");
    //Department is dependent on location
  case 14:
	  // Columns 14 and 15 share one subselect; only the selected department field differs.
	  return getSQLForDepartmentDetermination(14);
   case 15:
	  return getSQLForDepartmentDetermination(15);
   case 16:
    return "(select DP.DISTRIBUTIONPOINTNUMBER from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID)";
   case 17:
    return "(select DP.DESCRIPTION from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID)";
   case 18:
    return "(select W.WEARERNUMBER from WEAREREMPLOYMENT WEMP, WEARER W where W.WEARER_ID = WEMP.WEARER_ID and WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID)";
   case 19:
    return "(select W.FULLNAME from WEAREREMPLOYMENT WEMP, WEARER W  where W.WEARER_ID = WEMP.WEARER_ID and WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID)";
   case 20:
    return "(select W.DATEINACTIVE from WEAREREMPLOYMENT WEMP, WEARER W where W.WEARER_ID = WEMP.WEARER_ID and WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID)";
   case 21:
    return "WOL.QUANTITYCANCELLED";
   case 22:
    return "WOL.QUANTITYFILLED";
   case 23:
    return "(select PG.CODE from PRODUCTGROUP PG where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID)";
   case 24:
    return getCFsDescriptionSubSelect("P.PRODUCTGROUP_ID ", "PRODUCTGROUP", getSession().getCurrentLanguage().getID()+"");
   case 25:
    return "(select Q.CODE from QUALITYGRADE Q where Q.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID)";
   case 26:
    return getCFsDescriptionSubSelect("WOL.REQUESTEDGRADE_ID", "QUALITYGRADE", getSession().getCurrentLanguage().getID()+"");
   case 27:
    return "WO.NEEDEDDATE";
   case 28:
    return "WO.EXPECTEDCOMPLETEDATE";
   case 29:
    return "WO.COMPLETIONDATE";
   case 30:
    return "WO.REFERENCENUMBER";
   case 31:
    return "(select RC.CODE from REASONCODE RC where RC.REASONCODE_ID = WOL.REASONCODE_ID)";
   case 32:
    return getCFsDescriptionSubSelect("WOL.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID()+"");
   case 33:
    // When the stockroom does not use work order picking, the row code comes from the line's own
    // reservations, and more than one distinct reservation row shows as 'multiple'. Otherwise it
    // falls back to the highest-priority standard location.
    return "(case "
                    + " when SR.USEWORKORDERPICKING = 'N' then"
                    + " (select case when count(1) > 1 then 'multiple' else min(WOLSRL.ROWCODE) end\n"
                    + "  from (select SRL.ROWCODE\n"
                    + "          from WORKORDERLINERESERVATION WOLR, STOCKQUANTITY SQ, STOCKROOMLOCATION SRL\n"
                    + "         where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "           and WOLR.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n"
                    + "           and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID) WOLSRL)"
                    + " else "+ getFieldFromStandardLocation("ROWCODE") +" end)";
   case 34:
    // Same rule as column 33, but for the location code.
    return "(case when "
    				+ "SR.USEWORKORDERPICKING = 'N' then"
    				+ " (select case when count(1) > 1 then 'multiple' else min(WOLSRL.LOCATIONCODE) end\n"
    				+ "  from (select SRL.LOCATIONCODE\n" 
    				+ "          from WORKORDERLINERESERVATION WOLR, STOCKQUANTITY SQ, STOCKROOMLOCATION SRL\n"
    				+ "         where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
    				+ "           and WOLR.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n"
    				+ "           and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID) WOLSRL)"
    				+ "  else "+ getFieldFromStandardLocation("LOCATIONCODE") +" end)";
   case 35:
    // Reads the area code only from reservations, with no standard-location fallback; more than
    // one reservation shows as 'multiple', and none gives null.
    return "(select case when count(1) > 1 then 'multiple' else min(WOLSRL.AREACODE) end\n"
                    + "  from (select SRL.AREACODE\n"
                    + "          from WORKORDERLINERESERVATION WOLR, STOCKQUANTITY SQ, STOCKROOMLOCATION SRL\n"
                    + "         where WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "           and WOLR.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n"
                    + "           and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID) WOLSRL)";
    case 36:
        return "R.ROUTENUMBER";
    case 37:
        return "R.DESCRIPTION";
     case 38: 
        return "(select ST.STOPNUMBER from STOP ST where ST.STOP_ID = WO.STOP_ID)";
     case 39:
        // Gives 1 when the line has any modification, and null rather than 0 when it has none.
        return "(select distinct 1 from WORKORDERLINEMODIFICATION WOLM where WOL.WORKORDERLINE_ID = WOLM.WORKORDERLINE_ID)\n";
      case 40:
        // nvl2 maps any linked emblem template to 1 and a missing one to 0.
        return "nvl2(WOL.EMBLEMTEMPLATE_ID, 1, 0)\n";
       case 41:
        return "WOL.AVAILABILITY";
     case 42:
        return "WOL.AVAILABILITYTIMESTAMP";
      case 43:
          return "CH.CODE";
      case 44:
          return "CH.NAME";
     case 45:
          return getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", getSession().getCurrentLanguage().getID()+"");
      case 46:
          return "WO.REQUESTDATE";
     // Unknown indexes give an empty column expression.
     default:
    return "";
   }
 }
 
    private String getSQLForDepartmentDetermination(int aColumn) {

    	// Any column other than 14 selects the description, so only 14 and 15 should reach here.
    	String childColumn = aColumn == 14? "DEPARTMENTNUMBER" : "DESCRIPTION";
    	// Tries distribution point first. Then the wearer's employment.
       String SQL = "COALESCE((select DT."+childColumn+"\n"
                        + "                  from DEPARTMENT DT\n"
                        + "                  join DISTRIBUTIONPOINT DP\n"
                        + "                    on DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"
                        + "                 where DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n"
                        + "                (select DEP."+childColumn+"\n"
                        + "                   from DEPARTMENT DEP\n"
                        + "                   join DISTRIBUTIONPOINT DP\n"
                        + "                     on DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"
                        + "                   join WEAREREMPLOYMENT WE\n"
                        + "                     on WE.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                        + "                  where WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID))";
         return SQL;
 }
 
   /**
    * Gives field from the standard stock room location with the highest priority
    * @param fieldName - name of field from the table that should be returned
    * @return SQL sub select for the field
    */

   public String getFieldFromStandardLocation(String fieldName)
   {
       // RANK orders by ascending priority, then by the newest standard location id, so rank 1 is
       // the preferred location. Ties on both keys would return more than one row to a scalar
       // subselect.
       return  " (select WOLSRL."+ fieldName +"\n"
                   + "  from (select SL."+ fieldName +",\n"
                   + "               RANK() OVER(order by SDL.PRIORITY asc, SDL.STANDARDLOCATIONPERPRODUCT_ID desc) PRIO_RANK\n"
                   + "          from STOCKQUANTITY SQ\n"
                   + "         inner join STOCKROOMLOCATION SL\n"
                   + "            on SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID\n"
                   + "         inner join STOCKRESERVATIONPERGRADE SRG\n"
                   + "            on SQ.STOCKRESERVATIONPERGRADE_ID =\n"
                   + "               SRG.STOCKRESERVATIONPERGRADE_ID\n"
                   + "         inner join STOCKDEFINITIONPERITEM SDI\n"
                   + "            on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID\n"
                   + "         inner join PRODUCTSIZE PS\n"
                   + "            on SDI.PRODUCT_ID = PS.PRODUCT_ID\n"
                   + "           and SDI.STOCKROOM_ID = SL.STOCKROOM_ID\n"
                   + "         inner join PRODUCT P\n"
                   + "            on PS.PRODUCT_ID = P.PRODUCT_ID\n"
                   + "         inner join SIZEDEFINITION SD\n"
                   + "            on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
                   + "           and SDI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID\n"
                   + "         inner join STANDARDLOCATIONPERPRODUCT SDL\n"
                   + "            on SQ.STOCKROOMLOCATION_ID = SDL.STOCKROOMLOCATION_ID\n"
                   + "           and SDL.PRODUCT_ID = P.PRODUCT_ID\n"
                   + "          left outer join STANDARDLOCATIONPERSIZE SPS\n"
                   + "            on SPS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
                   + "           and SPS.STANDARDLOCATIONPERPRODUCT_ID =\n"
                   + "               SDL.STANDARDLOCATIONPERPRODUCT_ID\n"
                   + "         where (SDL.DEFINEPERSIZE = 'N' or SPS.SIZEDEFINITION_ID is not null)\n"
                   + "           and SDI.CUSTOMEROWNED = 'N'\n"
                   + "           and SDI.CUSTOMER_ID is null\n"
                   + "           and SL.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n"
                   + "           and P.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n"
                   + "           and SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n"
                   + "           and SRG.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID) WOLSRL\n"
                   + " where WOLSRL.PRIO_RANK = 1)\n";
   }
    /**
     * Gives list of Workorder lines WOLReservations 
     * @param aWorkOrderLineID
     * @return list of Workorder lines WOLReservations
     * @throws ServerArchipelException
     */
    public List<WorkOrderFulfillmentDTO> getWOLReservationListOnPickListForWorkOrder(long aWorkOrderLineID)
                    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderFulfillmentDTO> workOrderFulfillmentList = new ArrayList<WorkOrderFulfillmentDTO>();
 
        try
        {
            // The WITH clause brings its own placeholders ahead of this query's; the binds below
            // must follow their order: language, baseline type, three picklist statuses, then the
            // work order line.
            String sqlStatement = "with PICKLLISTLINEINFO as\n"
                            + "(" + getStringForPickListLineInfo() + ")\n"
                            + "select PLLOI.QG_CODE_DESC,\n"
                            + "       PLLOI.QUANTITY,\r\n"
                            + "       LEAST(PLLOI.TOTAL_AVAILABLE, PLLOI.TOTAL_NEEDED),\n"
                            + "       PLLOI.STOCKRESERVATIONPERGRADE_ID,\n"
                            + "       PLLOI.STOCKTYPE,\n"
                            + "       PLLOI.SEQUENCENUMBER\n"
                            + "  from PICKLLISTLINEINFO PLLOI\n";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholder order is language, then work order line.
            int index = 1;
            // Binds the language of the quality grade description inside the picklist CTE.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // Binds PLO.BASELINETYPE to 1.
            stmt.setInt(index++, 1);
            // These three status codes fill the PL.STATUS_ID IN list; a picklist in any other
            // status is ignored.
            stmt.setLong(index++, appServerCache.getStatusID("PL", "20", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("PL", "30", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("PL", "50", getSession().getLocale()));
            stmt.setLong(index++, aWorkOrderLineID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                index = 1;
                WorkOrderFulfillmentDTO workOrderFulfillmentReservation = new WorkOrderFulfillmentDTO();
                // Issue source 1 marks rows built from picklist reservations; 2 marks rows built
                // from preparations.
                workOrderFulfillmentReservation.setIssueFrom(1);
                workOrderFulfillmentReservation.setQualityGradeDescription(rs.getString(index++));
                int wolrQuantity = rs.getInt(index++);
                int toDoQuantity = rs.getInt(index++);
                
                // Need to correct quantity on reservation if more than one reservation on picklist
                if (!workOrderFulfillmentList.isEmpty())
                {
                	// Sums the to-do quantities already given to earlier rows, so later
                	// reservations on the same picklist only receive what is left of the row's
                	// LEAST(available, needed). Example: rows of 5 and 3 with a limit of 6 give 5,
                	// then 6 - 5 = 1.
                	int previousQuantity = workOrderFulfillmentList.stream().mapToInt(WorkOrderFulfillmentDTO::getToDoQuantity).sum();
                	
                	// Clamps at zero once earlier rows cover the limit, so the to-do quantity is
                	// never negative.
                	workOrderFulfillmentReservation.setToDoQuantity(previousQuantity >= toDoQuantity ? 0 :  toDoQuantity - previousQuantity);
                	
                }
                else
                	workOrderFulfillmentReservation.setToDoQuantity(Math.min(wolrQuantity,toDoQuantity));
                
                workOrderFulfillmentReservation.setStockReservationPerGradeID(rs.getLong(index++));
                workOrderFulfillmentReservation.setStockType(rs.getInt(index++));
                workOrderFulfillmentReservation.setSequenceNumber(rs.getInt(index++));
                workOrderFulfillmentList.add(workOrderFulfillmentReservation);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // On failure the rows read so far are returned after the handler runs, so a caller may
            // get a partial list.
            return workOrderFulfillmentList;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return workOrderFulfillmentList;
    }
    
    /**
     * Get all the prepared WOLS's
     * 
     * @param aWorkOrderLineID
     * @return List<WorkOrderFulfillmentDTO>
     * @throws ServerArchipelException
     */
    public List<WorkOrderFulfillmentDTO> getWOLPreparationListForWorkOrder(long aWorkOrderLineID)
                    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderFulfillmentDTO> workOrderFulfillmentList = new ArrayList<WorkOrderFulfillmentDTO>();
 
        try
        {
            String sqlStatement =
                            "select\t\t\t  (select QG.CODE || ' ' || QGD.DESCRIPTION\n"
                            + "            \t\t\tfrom QUALITYGRADE QG\n"
                            + "            \t\t\tleft outer join QUALITYGRADE_DESC QGD\n"
                            + "              \t\t\ton QGD.QUALITYGRADE_ID = QG.QUALITYGRADE_ID\n"
                            + "             \t\t\tand QGD.LANGUAGE_ID = ?\n"
                            + "           \t\t\twhere QG.QUALITYGRADE_ID = RIH.QUALITYGRADE_ID),\n"
                            + "       WOLP.QTYPREPARED - WOLP.QTYFILLED,\n"
                            + "       RIH.UNIQUEITEM_LINK_ID,\n"
                            + "       RIH.RECEIVEINSTOCKHISTORY_ID\n"
                            + "  from WORKORDERLINEPREPARATION WOLP\n"
                            + "  join RECEIVEINSTOCKHISTORY RIH on RIH.RECEIVEINSTOCKHISTORY_ID = WOLP.RECEIVEINSTOCKHISTORY_ID\n"
                            + "\t where WOLP.WORKORDERLINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, aWorkOrderLineID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                index = 1;
                WorkOrderFulfillmentDTO workOrderFulfillmentPreparation = new WorkOrderFulfillmentDTO();
                workOrderFulfillmentPreparation.setIssueFrom(2);
                workOrderFulfillmentPreparation.setQualityGradeDescription(rs.getString(index++));
                // The to-do quantity is the prepared quantity minus the quantity already filled.
                workOrderFulfillmentPreparation.setToDoQuantity(rs.getInt(index++));
                long uniqueItemID = rs.getLong(index++);
                // A linked unique item gives stock type 2; a null link reads as 0 and gives stock
                // type 1.
                if(uniqueItemID > 0){
                	workOrderFulfillmentPreparation.setStockType(2);
                }
                else{
                	workOrderFulfillmentPreparation.setStockType(1);
                }
                // index is not advanced here because this is the last column read.
                workOrderFulfillmentPreparation.setReceiveInStockHistoryID(rs.getLong(index));
                workOrderFulfillmentList.add(workOrderFulfillmentPreparation);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // As above, a failure returns whatever rows were read before it.
            return workOrderFulfillmentList;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return workOrderFulfillmentList;
    }
 
    private String getStringForPickListLineInfo()
    {
        // QUANTITY is ended by \r\n and not \n; both are whitespace to the SQL, so the statement
        // still parses.
        return  " select WOL.WORKORDERLINE_ID,\n"
                        + "         WOLR.STOCKRESERVATIONPERGRADE_ID,\n"
                        + "         WOLR.QUANTITY,\r\n"
                        + "         WOLR.STOCKTYPE,\n"
                        + "         WOLR.SEQUENCENUMBER,\n"
                        + "      \t\t(select QG.CODE || ' ' || QGD.DESCRIPTION\n"
                        + "            \t\tfrom QUALITYGRADE QG\n"
                        + "            \t\tleft outer join QUALITYGRADE_DESC QGD\n"
                        + "              \t\ton QGD.QUALITYGRADE_ID = QG.QUALITYGRADE_ID\n"
                        + "             \t\tand QGD.LANGUAGE_ID = ?\n"
                        + "           \t\twhere QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID) QG_CODE_DESC,\n"
                        + getColumnsAvailableAndNeededQuantitiesForWorkOrderOnPicklist()
                        + getSQLFromAndWhereForPickListInfo();
    }
    
    private String getColumnsAvailableAndNeededQuantitiesForWorkOrderOnPicklist()
    {
        // For picklist type 1 or an origin with nothing picked yet, availability is what the line
        // picked minus everything already issued across all its origins. Otherwise it is this
        // origin's to-pick minus issued. Example: line picked 10 and origins issued 4 gives 6.
        return  "\t\t\tcase\n"
                        + "        \t\twhen PL.PICKLISTTYPE = 1 or PLO.QTYPICKED = 0 then\n"
                        + "          \t\tPLL.QTYPICKED -\n"
                        + "          \t\t(select sum(PLO1.QTYISSUED)\n"
                        + "             \tfrom PICKLISTLINEORIGIN PLO1\n"
                        + "            \t\twhere PLO1.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID)\n"
                        + "         \telse\n"
                        + "          \t\tPLO.QTYTOPICK - PLO.QTYISSUED\n"
                        + "       \tend TOTAL_AVAILABLE,\n"
                        + "       \tcase\n"
                        + "         \twhen PL.PICKLISTTYPE = 1 or PLO.QTYPICKED = 0 then\n"
                        + "          \t\tPLO.QTYTOPICK - PLO.QTYISSUED\n"
                        + "         \telse\n"
                        + "          \t\tPLO.QTYPICKED - PLO.QTYISSUED\n"
                        + "       \tend TOTAL_NEEDED";
    }
 
    private String getSQLFromAndWhereForPickListInfo()
    {
        // The joins tie each reservation to picklist lines of the same stock reservation and stock
        // type. A line with several reservations can therefore yield several rows, which the
        // caller spreads across them.
        return " from PICKLISTLINEORIGIN PLO\n"
                        + "    join WORKORDERLINERESERVATION WOLR\n"
                        + "      on PLO.BASELINETABLE_LINK_ID = WOLR.WORKORDERLINE_ID\n"
                        + "    join WORKORDERLINE WOL\n"
                        + "      on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID\n"
                        + "    join PICKLISTLINE PLL\n"
                        + "      on PLL.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n"
                        + "     and PLL.STOCKTYPE = WOLR.STOCKTYPE\n"
                        + "     and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID\n"
                        + "    join STOCKRESERVATIONPERGRADE SRG\n"
                        + "      on SRG.STOCKRESERVATIONPERGRADE_ID = PLL.STOCKRESERVATIONPERGRADE_ID\n"
                        + "    join PICKLIST PL\n"
                        + "      on PL.PICKLIST_ID = PLL.PICKLIST_ID\n"
                        + "   where PLO.BASELINETYPE = ?\n"
                        + "     and PL.STATUS_ID in (?, ?, ?)\n"	
                        + "\t\t\tand WOL.WORKORDERLINE_ID = ?";
    }
    
    public boolean shouldPrintNameLabel(long aWorkOrderLineID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlStatement = "select ET.PRINTNAMELABEL\n"
                            + "  from EMBLEMTEMPLATE ET\n"
                            + "  join WORKORDERLINE WOL\n"
                            + "    on WOL.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n"
                            + "   and WOL.WORKORDERLINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, aWorkOrderLineID);
            rs = stmt.executeQuery();
            // With no row, that is a line without an emblem template, the name label is printed.
            if(!rs.next())
            {
                return true;
            } else {
        	// index is still 1 here, so this reads PRINTNAMELABEL; any value other than "Y", null
        	// included, means no print.
        	return "Y".equals(rs.getString(index));
            }
            
        }
        catch (Exception sqle)
        {
            ExceptionHandlerServer.handle(sqle);
            // An error also means the name label is printed.
            return true;
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
    }
}
