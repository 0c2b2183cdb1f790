package obvatia.dal.scan;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {


    /**
    * Method removes duplicate not processed DeliveryScans
    * @param businessUnitId
    **/
   public void deleteDuplicateNotProcessedDeliveryScans (long businessUnitId)
                                                             throws ServerArchipelException
   {
       Connection     con             = Transaction.getConnection();
       PreparedStatement  stmt        = null;
       PreparedStatement  deleteStmt = null;
       ResultSet          rs          = null;             

       try {
           // Prepared once and re-bound for every row, so the loop does not prepare a statement
           // per duplicate.
           deleteStmt = con.prepareStatement(REMOVE);
           // retrieve businessunit_id, scantimestamp, uniqueitem_link_id that should be removed           
           String sqlStatement =                   
                 "select t.businessunit_id, t.scantimestamp, t.uniqueitem_link_id \n" +
                 "  from deliveryscan t, \n" +
                 "       (select ds.businessunit_id, \n" +
                 "               ds.uniqueitem_link_id, \n" + 
                 "               max(ds.scantimestamp) max_scantimestamp \n" + 
                 "          from deliveryscan ds \n" + 
                 "         where nvl(ds.packingnote_id, 0) = 0 \n" + 
                 "           and ds.businessunit_id = ? \n" + 
                 "           and ds.outscannodelivery in (0, 2) \n" + 
                 "         group by ds.businessunit_id, ds.uniqueitem_link_id \n" +
                 "        having count(*) > 1) r \n" +
                 " where t.businessunit_id = r.businessunit_id \n" +
                 "   and t.uniqueitem_link_id = r.uniqueitem_link_id \n" +
                 "   and t.scantimestamp < r.max_scantimestamp \n" +                                    
                 "   and nvl(t.packingnote_id, 0) = 0 \n" + 
                 "   and t.outscannodelivery in (0, 2) \n" +
                 // Prevent selection of the same results through different parallel transactions
                 " for update of t.uniqueitem_link_id nowait \n";
             
           // The inner query groups unassigned scans (no packing note, outscannodelivery 0 or 2)
           // by item and keeps items seen more than once. The outer query then picks every such
           // scan older than that item's newest. Example: three scans at 10:00, 10:05 and 10:07
           // select the first two, and only the 10:07 scan survives.
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1,  businessUnitId);                      
           // NOWAIT makes the query fail at once if another transaction holds a lock on one of
           // these rows. The error goes to the exception handler instead of blocking.
           rs   = stmt.executeQuery();

           // delete retrieved rows
           while (rs.next()) {               
               // Binds the selected key (business unit, scan timestamp, item link) in the order
               // the REMOVE statement expects. Scan timestamp is part of the key, so only the
               // older scans are deleted.
               deleteStmt.setLong    (1, rs.getLong(1));
               deleteStmt.setTimestamp(2, rs.getTimestamp(2));
               deleteStmt.setLong    (3, rs.getLong(3));           
               deleteStmt.execute();
           }
       } catch (Exception e) {
           // Errors, including a lock conflict from NOWAIT, go to the shared handler. Rows already
           // deleted stay in the current transaction.
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(deleteStmt);
           DbUtils.close(rs, stmt);
       }
   }

    /**
     * Finds route and delivery date for the item whose primary id equals IDCode. The result's ID
     * holds a route id, not a scan id.
     */
    public DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem( String IDCode) throws ServerArchipelException
    {
       Connection  con             = Transaction.getConnection();
       PreparedStatement stmt          = null;
       ResultSet         rs            = null;
       // Looks up the status id keyed by "PN" and "20"; only scans whose packing note currently
       // has that status are considered below.
       long inProgressPNStatus = appServerCache.getStatusID("PN", "20", getSession().getLocale());
       DTORouteDeliveryDateInfo rc = null;

        try {

            // The route comes from the scan's own route control if set, else from the packing
            // note's route control, else from the packing note's route. The delivery date falls
            // back from the scan's planned date to the packing note's date.
            String sqlStatement =
                   "select case\n" +
                   "     when DS.ROUTECONTROL_ID is not null then\n" +
                   "      (select RC.ROUTE_ID\n" +
                   "         from ROUTECONTROL RC\n" +
                   "        where RC.ROUTECONTROL_ID = DS.ROUTECONTROL_ID)\n" +
                   "     when PN.ROUTECONTROL_ID is not null then\n" +
                   "      (select RC.ROUTE_ID\n" +
                   "         from ROUTECONTROL RC\n" +
                   "        where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID)\n" +
                   "\t\t\telse PN.ROUTE_ID\n" + // Use route from packing note
                   "   end case,\n" +
                   "   NVL(DS.PLANNEDDELIVERYDATE, PN.DELIVERYDATE)\n" +
                   "  from DELIVERYSCAN DS, PACKINGNOTE PN, UNIQUEITEM UI\n" +
                   " where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                   "   and DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n" +
                   "   and PN.STATUS_ID = ?\n" +
                   "   and UI.PRIMARYID = ?\n" +
                   " order by DS.SCANTIMESTAMP desc";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(  1, inProgressPNStatus);
            stmt.setString(2, IDCode);
            rs = stmt.executeQuery();
            // Rows are ordered newest scan first, so only the most recent matching scan is read.
            // Returns null when the item has no scan on a packing note with that status.
            if (rs.next()) {
                rc = new DTORouteDeliveryDateInfo(); //creation of summary object.
                rc.setID(rs.getLong(1));
                rc.setDeliveryDate(rs.getDate(2));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt );
        }

        return rc;
    }
    /**
    * Method removes deliveryscan for packingnote id
    * @param packingNoteID
    **/

    public void deleteDeliveryScansForCancelPackingNote(final long packingNoteID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;        

        try {
            con = Transaction.getConnection();
            // Only scans without a wearer employment link are removed; scans tied to a wearer
            // remain on the cancelled packing note.
            String sqlStatement = "DELETE from deliveryscan WHERE packingnote_id = ? AND weareremployment_link_id IS NULL ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {            
            DbUtils.close(stmt);
        }
    }



    /**
     * Returns an array with deliveryscan for a delivery load.
     * @param deliveryLoadID ID of the delivery load we need scans for.
     * @return ArrayList<DeliveryScan>, a collection of DeliveryScan objects.
    */
       public ArrayList<DeliveryScan> getDeliveryScansForUniqueItemDeliveryLoad(long deliveryLoadID) throws ServerArchipelException{

            Connection  con             = Transaction.getConnection();
             PreparedStatement stmt          = null;
             ResultSet         rs            = null;

            ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>();

           try{
               // Joins scans to the load through DELIVERYLOADDETAILSCAN on item and scan
               // timestamp. Only scans whose delivery point equals the load's delivery point are
               // returned. A scan without a department or distribution point match is dropped by
               // the inner joins.
               String sqlStatement =
               "select DS.BUSINESSUNIT_ID, \n" +
               "       DS.SCANTIMESTAMP, \n" +
               "       DS.UNIQUEITEM_LINK_ID, \n" +
               "       DS.CUSTOMER_LINK_ID, \n" +
               "       DS.WEAREREMPLOYMENT_LINK_ID, \n" +
               "       DS.DISTRIBUTIONPOINT_LINK_ID, \n" +
               "       DS.DELIVERYPOINT_LINK_ID, \n" +
               "       DS.PRODUCT_LINK_ID, \n" +
               "       DS.SIZEDEFINITION_LINK_ID, \n" +
               "       DS.FINISHINGMETHOD_ID, \n" +
               "       DS.ROUTECONTROL_ID, \n" +
               "       DS.PACKINGNOTE_ID, \n" +
               "       DS.FROMSTOCK, \n" +
               "       DS.PREVIOUSSTAY_ID, \n" +
               "       DS.SYSTEMUSER_ID, \n" +
               "       DS.TIMESTAMP, \n" +
               "       DS.REASONCODE_ID, \n" +
               "       DS.PLANTDEPARTMENT_ID, \n" +
               "       DS.CHARGEWASHING, \n" +
               "       DS.LOCKER_ID, \n" +
               "       DS.BATCHNUMBER, \n" +
               "       DS.OUTSCANNODELIVERY, \n" +
               "       DS.INTERNALPROCESSINGBU_ID, \n" +
               "       DS.PLANNEDDELIVERYDATE, \n" +
               "       DS.SCANSTATION, \n" +               
               "       D.DEPARTMENT_LINK_ID, \n" +
               "       DP.DISTRIBUTIONPOINT_ID, \n" +
               "       C.CUSTOMER_LINK_ID, \n" +
               "       C.CUSTOMERNUMBER \n" +
               "  from DELIVERYLOADDETAILSCAN DLDS, \n" +
               "       DELIVERYLOADDETAIL     DLD, \n" +
               "       DELIVERYLOAD           DL, \n" +
               "       DELIVERYSCAN           DS, \n" +
               "       DEPARTMENT_LINK        D, \n" +
               "       DISTRIBUTIONPOINT      DP, \n" +
               "       CUSTOMER_LINK          C \n" +
               " where DLD.DELIVERYLOADDETAIL_ID = DLDS.DELIVERYLOADDETAIL_ID \n" +
               "   and DLDS.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID \n" +
               "   and DS.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID \n" +
               "   and DP.DEPARTMENT_ID = D.DEPARTMENT_LINK_ID \n" +
               "   and C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID \n" +
               "   and DL.DELIVERYLOAD_ID = DLD.DELIVERYLOAD_ID \n" +
               "   and DS.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID \n" +
               "   and DS.SCANTIMESTAMP = DLDS.SCANTIMESTAMP \n" +
               "   and DS.DELIVERYPOINT_LINK_ID = DL.DELIVERYPOINT_ID \n" +
               "   and DLD.DELIVERYLOAD_ID = ?";

               stmt = con.prepareStatement(sqlStatement);       // prepare statement
               int index = 1;

               stmt.setLong(index++, deliveryLoadID);
               rs = stmt.executeQuery();                       //execute statement

               while (rs.next()) {
                   // Column order must match the select list exactly. Adding or moving a column
                   // shifts every index after it.
                   index = 1;
                   DeliveryScan deliveryscan = new DeliveryScan();

                   deliveryscan.setBusinessUnit(                   new BusinessUnit                   (rs.getLong   (index++)));
                   deliveryscan.setScanTimeStamp(                  rs.getTimestamp                              (index++));
                   deliveryscan.setUniqueItemLink(                 new UniqueItemLink                 (rs.getLong   (index++)));
                   deliveryscan.setCustomerLink(                   new CustomerLink                   (rs.getLong   (index++)));

                   // Nullable columns are read as long and checked with wasNull, because getLong
                   // returns 0 for SQL NULL. A link with id 0 would otherwise be created.
                   long wearerEmplLinkID = rs.getLong  (index++);
                   deliveryscan.setWearerEmploymentLink(           (rs.wasNull() ? null : new WearerEmploymentLink          (wearerEmplLinkID)));

                   deliveryscan.setDistributionPointLink(          new DistributionPointLink         (rs.getLong (index++)));

                   long dpLinkID = rs.getLong  (index++);
                   deliveryscan.setDeliveryPointLink(              (rs.wasNull() ? null : new DeliveryPointLink              (dpLinkID)));

                   deliveryscan.setProductLink(                    new ProductLink                   (rs.getLong (index++)));
                   deliveryscan.setSizeDefinitionLink(             new SizeDefinitionLink            (rs.getLong (index++)));
                   deliveryscan.setFinishingMethod(                new FinishingMethod               (rs.getLong (index++)));

                   long rcID = rs.getLong   (index++);
                   deliveryscan.setRouteControl(                   (rs.wasNull() ? null : new RouteControl                   (rcID)));

                   long pnID = rs.getLong   (index++);
                   deliveryscan.setPackingNote(                    (rs.wasNull() ? null : new PackingNote                   (pnID)));

                   // Only the exact string "Y" counts as true; null or any other value gives
                   // false.
                   deliveryscan.setFromStock(                      "Y".equals(rs.getString       (index++)));

                   long prevStayID = rs.getLong   (index++);
                   deliveryscan.setPreviousStay(                    (rs.wasNull() ? null : new Stay                   (prevStayID)));

                   deliveryscan.setSystemUserID(                   rs.getLong                    (index++));
                   deliveryscan.setTimestamp(                      rs.getTimestamp                            (index++));

                   long reasonCodeID = rs.getLong   (index++);
                   deliveryscan.setReasonCode(                     (rs.wasNull() ? null : new ReasonCode                     (reasonCodeID)));

                   long plantDeparmentID = rs.getLong   (index++);
                   deliveryscan.setPlantDepartment(                (rs.wasNull() ? null : new PlantDepartment                (plantDeparmentID)));

                   deliveryscan.setChargeWashing(                  "Y".equals(rs.getString                     (index++)));

                   long lockerID = rs.getLong   (index++);
                   deliveryscan.setLocker(                         (rs.wasNull() ? null : new Locker                         (lockerID)));

                   deliveryscan.setBatchNumber(                    rs.getString                    (index++));
                   deliveryscan.setOutScanNoDelivery(              rs.getInt               (index++));

                   long internalProcessingBUID = rs.getLong    (index++);
                   deliveryscan.setInternalProcessingBU(           (rs.wasNull() ? null : new BusinessUnit    (internalProcessingBUID)));

                   deliveryscan.setPlannedDeliveryDate(            rs.getDate                      (index++));
                   deliveryscan.setScanStation(                    rs.getString                          (index++));
                   deliveryscan.setDepartmentLink   (              new DepartmentLink(rs.getLong    (index++)));
                   // Replaces the distribution point link set from DS.DISTRIBUTIONPOINT_LINK_ID
                   // with one built from DP.DISTRIBUTIONPOINT_ID. The join makes both ids equal,
                   // but the new object is the one linked to the department below.
                   deliveryscan.setDistributionPointLink(new DistributionPointLink(rs.getLong    (index++)));

                   // Builds the chain distribution point, department, customer so that callers can
                   // reach the customer number from the scan's distribution point.
                   deliveryscan.getDistributionPointLink().setDepartmentLink(deliveryscan.getDepartmentLink());
                   deliveryscan.getDepartmentLink().setCustomerLink(new CustomerLink(rs.getLong    (index++)));

                   deliveryscan.getDepartmentLink().getCustomerLink().setCustomerNumber(rs.getLong(index++));

                   deliveryScans.add(deliveryscan);
               }

           } catch (Exception e) {
               ExceptionHandlerServer.handle(e);
           } finally {
               DbUtils.close(rs, stmt );
           }
           // Returns an empty list when no scans match or when the handler does not rethrow after
           // an error.
           return deliveryScans;


       }


    /**
     * Returns the first scan of the item on the given route control that has no
     * DELIVERYSCANEXTRAINFO row. Only the key fields are filled. Returns null when none exists.
     * With several matches the row returned is not defined, because the query has no order.
     */
    public DeliveryScan getDeliveryScanWithNoExtraInfo(long uniqueItemID, long routeControlID) throws ServerArchipelException
   {
      Connection         con             = Transaction.getConnection();
      PreparedStatement  stmt            = null;
      ResultSet          rs              = null;

      try
      {
         String sqlStatement =
            "select DS.BUSINESSUNIT_ID, DS.UNIQUEITEM_LINK_ID, DS.SCANTIMESTAMP " +
            "  from DELIVERYSCAN DS " +
            " where DS.UNIQUEITEM_LINK_ID = ? " +
            "   and DS.ROUTECONTROL_ID = ? " +
            "   and not exists " +
            " (select 1 " +
            "          from DELIVERYSCANEXTRAINFO DSEI " +
            "         where DSEI.BUSINESSUNIT_ID = DS.BUSINESSUNIT_ID " +
            "           and DSEI.UNIQUEITEM_LINK_ID = DS.UNIQUEITEM_LINK_ID " +
            "           and DSEI.SCANTIMESTAMP = DS.SCANTIMESTAMP) ";

         stmt = con.prepareStatement(sqlStatement);
         int index = 1;

         stmt.setLong(index++, uniqueItemID);
         stmt.setLong(index++, routeControlID);
         rs = stmt.executeQuery();

         if (!rs.next())
         {
             return null;
         }
         index = 1;

         DeliveryScan ds = new DeliveryScan();
         ds.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
         ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));
         ds.setScanTimeStamp(rs.getTimestamp(index++));

         return ds;
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(rs, stmt);
      }
      // Reached only after an exception was passed to the handler without being rethrown.
      return null;
   }
    public ArrayList<Long> getUniqueItemIdForDeliveryScanPackingNote(long packingNoteID) throws ServerArchipelException
   {
      Connection         con             = Transaction.getConnection();
      PreparedStatement  stmt            = null;
      ResultSet          rs              = null;

      ArrayList<Long> uniqueitemIds = new ArrayList<>();

      try
      {
         // Maps each scan on the packing note through UNIQUEITEM_LINK to the item id. An item
         // scanned more than once on the note appears more than once.
         stmt = con.prepareStatement(
            "select UI.UNIQUEITEM_ID \n" +
            "  from DELIVERYSCAN DS, UNIQUEITEM_LINK UL, UNIQUEITEM UI \n" +
            " where DS.PACKINGNOTE_ID = ? \n" +
            "   and DS.UNIQUEITEM_LINK_ID = UL.UNIQUEITEM_LINK_ID \n" +
            "   and UL.UNIQUEITEM_ID = UI.UNIQUEITEM_ID");

         stmt.setLong(1, packingNoteID);
         rs = stmt.executeQuery();
         while (rs.next())
         {
            // The id is read with getInt, so values outside the int range are truncated before
            // being widened to Long.
            uniqueitemIds.add(Long.valueOf(rs.getInt(1)));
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
      return uniqueitemIds;
   }
}
