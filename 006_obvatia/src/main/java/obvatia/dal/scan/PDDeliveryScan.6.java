package obvatia.dal.scan;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {
	
    /**
     * Delete the packed delivery scan records of the plant that are older than the given number of weeks.
    **/
	public void cleanUpDeliveryScans( PlantProcess plantprocess, int cleanUpdeliveryScans)
						throws ServerArchipelException {
        
        Connection       con    = Transaction.getConnection();
        PreparedStatement stmt  = null;
        String          sqlStatement    = null;
        String          sqlStatement1   = null;
        ResultSet            rs       = null;
        boolean   tooOldData     = false;
        
        AbsLogProcessJob absLogProcessJob   = plantprocess.getAbsLogProcessJob();
        long             absLogProcessJobID = -1;
        int              logDestination     = 1;
        ScheduledProcessLogFile logOk = null;
        
        try {
            if ( absLogProcessJob != null ) {
                absLogProcessJobID = absLogProcessJob.getID();
                // Destination is 2 when the job also writes to file and 0 otherwise; without a job
                // the default of 1 is kept and the job ID stays -1.
                logDestination     = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
            }
            logOk = new ScheduledProcessLogFile( plantprocess.getProcess().getLogFileName(),
                    									ABSStringUtils.getTimestampToString(plantprocess.getLastRun()),
                                                null /* systemusername */, 3, 
                                                absLogProcessJobID, logDestination );
             logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpScans_1"), 40,' ')+ ": " + plantprocess.getPlant().getCode());
                                                     
            // Returns the oldest packed scan timestamp of the plant plus 35 days; Oracle date
            // arithmetic adds whole days, so a minimum of 1 March yields 5 April.
            sqlStatement1 = 
                " select \n" +
                "   min(ds.scantimestamp) + 35" +
                "    from deliveryscan ds" +
                "    where exists (select 1" +
                "           from businessunit b" +
                "          where b.businessunit_id = ds.businessunit_id" +
                "            and b.plant_id = ? )" +
                "    and ds.packingnote_id is not null";
                
            stmt = con.prepareStatement( sqlStatement1 );
            int ndx = 1;
            stmt.setLong(ndx++, plantprocess.getPlant().getID());	
            rs =  stmt.executeQuery();
            
            Date minDate  = null;
            Date currentDate =  Date.valueOf(LocalDate.now());
            if ( rs.next() ) {
                minDate = rs.getDate(1);
            }
            DbUtils.close( rs, stmt );
         
            // An aggregate query always returns one row, so a plant without packed scans gives a
            // null minimum and the method logs that nothing was found and stops before deleting.
            if ( minDate == null ) {
              logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_5"), 40,' '));
              return;
            }
                  
            //
            // Calculate the maximum date to delete.
            //
            Date cleanUpDate     = ABSDateUtils.getDatePlusDays( currentDate, 1-(cleanUpdeliveryScans*7) );
            // If the oldest packed scan is already older than the cutoff, the delete below uses
            // that oldest timestamp as its bound instead of the cutoff, so one run removes at most
            // the scans older than the oldest one plus 35 days, spreading a large backlog over
            // several runs.
            if ( minDate.compareTo( cleanUpDate ) < 0) {
                tooOldData = true;
            }

            // Only scans with a packing note are deleted, and the comparison is strict, so scans
            // exactly at the bound stay.
            sqlStatement = 
                " delete " +
                "/*+ index(ds, XSP1DELIVERYSCAN) */ " +
                "deliveryscan ds " +
                " where exists (select 1 " +
                            "from businessunit b " +
                            "where b.businessunit_id = ds.businessunit_id " +
                            "and b.plant_id = ?) " +
                "       and  ds.packingnote_id is not null " +
                "       and ds.scantimestamp < ?  ";
            stmt = con.prepareStatement( sqlStatement);

           	logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_1"), 40,' ')+ ": " + cleanUpdeliveryScans);
            SimpleDateFormat df = new SimpleDateFormat( "dd-MM-yyyy"); 
            
            int ndx1 = 1;
            stmt.setLong(ndx1++, plantprocess.getPlant().getID());	
            String logDate;
            if ( !tooOldData ) {
                stmt.setDate(ndx1++, cleanUpDate);
                logDate    = df.format(cleanUpDate);
            }
            else {
                // The oldest date plus 35 days becomes the bound and is also what is logged as the
                // delete date.
                stmt.setDate(ndx1++, minDate );
                logDate    = df.format(minDate);
                logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_4"), 40,' '));
            }
          	int x =  stmt.executeUpdate();

            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_3"), 40,' ')+ ": " + logDate );
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_2"), 40,' ')+ ": " + x );
          	
            
        } catch ( Exception e ) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close( rs, stmt);
                // The log object is null when its construction failed, so end is only called when
                // it exists.
                if ( logOk != null ) {
                    logOk.end();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } 
    }	
 
    /**
     * Get the delivery scan records of a packing note for the unique items with the given pool flag.
     **/
    public List<DeliveryScan> getAllDeliveryScansForRestoreORPacks( long packingNoteID, int poolItem )
            throws ServerArchipelException {
           
        Connection        con                = Transaction.getConnection();
        PreparedStatement stmt               = null;
        ResultSet         rs                 = null;
        List<DeliveryScan> al                = new ArrayList<DeliveryScan>();

        try {
            // DISTINCT keeps one row per item, customer, distribution point and route control even
            // when several scans of the same item belong to the packing note.
            String sqlStatement = "SELECT DISTINCT UI.UNIQUEITEM_ID,\n"+
                                  "                DS.CUSTOMER_LINK_ID,\n"+
                                  "                DS.DISTRIBUTIONPOINT_LINK_ID,\n"+
                                  "                RC.ROUTECONTROL_ID,\n"+
                                  "                RC.ROUTE_ID \n" + 
                                 "  FROM PACKINGNOTE PN, UNIQUEITEM UI , DELIVERYSCAN DS\n"+
                                 "  left outer join ROUTECONTROL RC on DS.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" + 
                                 " WHERE DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"+
                                  "   AND PN.PACKINGNOTE_ID = ? \n"+
                                  "   AND UI.POOLITEM = ? \n"+
                                  "   AND DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID";  
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, packingNoteID);
            stmt.setInt( 2, poolItem );
            rs = stmt.executeQuery();
            while ( rs.next() ) {
                DeliveryScan deliveryscan = new DeliveryScan();
                deliveryscan.setUniqueItemLink( new UniqueItemLink( rs.getLong(1) ));
                deliveryscan.setCustomerLink( new CustomerLink( rs.getLong(2) ));
                deliveryscan.setDistributionPointLink( new DistributionPointLink( rs.getLong(3) ));
                long id = rs.getLong(4);
                // A null route control ID is read by getLong as 0, so wasNull is checked to leave
                // the route control null rather than create one with ID 0.
                if (rs.wasNull())
                    deliveryscan.setRouteControl(null);
                else {
                    deliveryscan.setRouteControl( new RouteControl( id ));
                    deliveryscan.getRouteControl().setRoute( new Route( rs.getLong(5) ) );
                }
                al.add( deliveryscan );

            }
        } catch ( Exception e ) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close( rs, stmt);
        } 
        return al;
    }  
    
    /**
     * Updates the outscan no-delivery state of today's delivery scan of the item in the current
     * plant department, or creates a new delivery scan when none was updated.
     */
    public void createOrUpdateDeliveryScansFromOutscanSortBatch( UniqueItem uniqueItem) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	try{
			// This requires a current batch job with a plant department; without one the null
			// access is caught by the exception handler and nothing is updated or created.
			long plantDepID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
			String sqlStatement = null;
			   // Outscan no-delivery states are toggled: 0 becomes 1, 3 becomes 2, and any other
			   // value becomes 0. Only scans of today, of this item and of the batch job's plant
			   // department are changed.
			   sqlStatement = "UPDATE DELIVERYSCAN DS " +
					"SET DS.OUTSCANNODELIVERY = ( CASE WHEN DS.OUTSCANNODELIVERY = 0 THEN 1   " +
					"                                                 \t\t\t\t\t\t\t\tELSE DECODE ( DS.OUTSCANNODELIVERY, 3, 2, 0 ) END )" +
	    	                                        "\t,TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
					" WHERE TRUNC (DS.SCANTIMESTAMP) = ? AND DS.UNIQUEITEM_LINK_ID = ? AND DS.PLANTDEPARTMENT_ID = ? ";	
			   stmt = con.prepareStatement( sqlStatement );
			   int idx = 1;
			   stmt.setTimestamp( idx++, Timestamp.valueOf(LocalDateTime.now()) );
			   stmt.setLong( idx++, getSysUserID( )); 
			   stmt.setDate( idx++, ABSDateUtils.getTruncSysdate()  );
			   stmt.setLong( idx++, uniqueItem.getID() );
			   stmt.setLong( idx++, plantDepID);
				int rows = stmt.executeUpdate();
				// When no scan of today matched, a new delivery scan is built from the item and
				// inserted.
				if ( rows < 1 ) {
					 DeliveryScan ds = makeDeliveryScan( uniqueItem);
					create( ds );
				}
    	} catch ( Exception e ) {
    		ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close( stmt );
		}
    }
    
    /**
     * Builds an unpacked delivery scan stamped now for a non-pool item; the item must be a
     * UniqueItemNonPool, otherwise the cast throws ClassCastException.
     */
    public DeliveryScan makeDeliveryScan (UniqueItem uniqueItem)throws ServerArchipelException{
    	 DeliveryScan deliveryScan =  new DeliveryScan();
    	 UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueItem;
    	 Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
    	 deliveryScan.setBusinessUnit( getSession().getCurrentBusinessUnit());
    	 deliveryScan.setScanTimeStamp( timestamp);
    	 deliveryScan.setUniqueItemLink( new UniqueItemLink(uniqueItem.getID()));
    	 deliveryScan.setWearerEmploymentLink( new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
    	 deliveryScan.setDistributionPointLink( new DistributionPointLink( uinp.getWearerEmployment().getDistributionPoint().getID()));
    	 deliveryScan.setDeliveryPointLink( new DeliveryPointLink(getDeliveryPointForMakeDeliveryScan( uinp.getWearerEmployment().getID())));
    	 deliveryScan.setProductLink( new ProductLink( uniqueItem.getProduct().getID()));
    	 deliveryScan.setSizeDefinitionLink( new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID( )));
    	 deliveryScan.setFinishingMethod( uniqueItem.getFinishingMethod());
    	 deliveryScan.setRouteControl( null);
    	 deliveryScan.setPackingNote( null);
    	 // A scan from stock has no previous stay; otherwise the item's previous stay is carried
    	 // over.
    	 if (uniqueItem.isDeliveryFromStock()){
    		 deliveryScan.setFromStock( true);
    		 deliveryScan.setPreviousStay( null);
    	 }
    	 else{
    		 deliveryScan.setPreviousStay( uniqueItem.getPrevStay( ));	
    	 }
    	 deliveryScan.setReasonCode( null);
    	 long plantDepartmentID = -1;
    	 // The batch job's plant department wins; the session's current plant department is only
    	 // used when there is no batch job or it has no department.
    	 if (getSession().getCurrentBatchJob()!=null && getSession().getCurrentBatchJob().getPlantDepartment()!=null)
    		 plantDepartmentID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
    	 else plantDepartmentID = getSession().getCurrentPlantDepartmentID();
    	 deliveryScan.setPlantDepartment( new PlantDepartment(plantDepartmentID));
    	 // Washing is not charged only for a from-stock scan whose customer does not charge
    	 // washing on first issue; every other case is charged.
    	 if (deliveryScan.isFromStock() && !uniqueItem.getCustomer().isChargeWashFirstIssue())
    		 deliveryScan.setChargeWashing( false);
    	 else deliveryScan.setChargeWashing( true);
    	 deliveryScan.setLocker( uinp.getWearerEmployment().getLocker());
    	 return deliveryScan;
    }
    
    /**
     * Returns -1 when no row is found or the query fails.
     */
    public long getDeliveryPointForMakeDeliveryScan( long wearerEmployment_id )throws ServerArchipelException{
        Connection        con       = Transaction.getConnection();
        PreparedStatement stmt      = null;
        ResultSet         rs        = null;
        long deliverypointId = -1;
        try {
            String sqlStatement = null;
                // The delivery point of the wearer's locker, garment dispenser or own delivery
                // point is preferred, with the distribution point's delivery point as fallback.
                // Only the first row is read when several match.
                sqlStatement = "SELECT COALESCE(WEDP.DELIVERYPOINT_ID, DIP.DELIVERYPOINT_ID) FROM " +
                				" DELIVERYPOINT WEDP, DISTRIBUTIONPOINT DIP, WEAREREMPLOYMENT WE LEFT OUTER JOIN LOCKER L ON L.LOCKER_ID = WE.LOCKER_ID " +
                    "    LEFT OUTER JOIN GARMENTDISPENSER G ON G.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID " +
                    "    LEFT OUTER JOIN DELIVERYPOINT D ON D.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID " +
                    "WHERE WE.WEAREREMPLOYMENT_ID = ? AND " +
                    "      (WEDP.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID OR WEDP.DELIVERYPOINT_ID = G.DELIVERYPOINT_ID OR WEDP.DELIVERYPOINT_ID = D.DELIVERYPOINT_ID) " + 
                    "     AND WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, wearerEmployment_id );
            rs = stmt.executeQuery();
            if( rs.next()) 
            	deliverypointId = rs.getLong(1);
                         
        } catch ( Exception e ) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close( rs, stmt);
        } 
        return deliverypointId;
    }
    

 // Method to return quantity of delivery scans of given unique item, for no delivery outscan (no delivery or double scanned, not complete) and scanned today
    
    public  long  getDeliveryScanCountForNoDeliveryReason( long uniqueItemID, long plantDepartmentID )throws ServerArchipelException {
 		// Counts today's scans of the item whose outscan no-delivery state is 0 or 2. The plant
 		// department parameter is not part of the condition, and -1 is returned when the result
 		// cannot be converted to a number.
 		long countNormal = 0;
 		  	String sqlString = " SELECT  COUNT (0) FROM DELIVERYSCAN DS WHERE DS.OUTSCANNODELIVERY in ( 0, 2 ) " ;
 			SelectionCriteria sc = new SelectionCriteria();
 			sc.addCondition("DS.UNIQUEITEM_LINK_ID",1,uniqueItemID,9);
 			sc.addCondition("TRUNC(DS.SCANTIMESTAMP)",1,Date.valueOf(LocalDate.now()),9);
 			countNormal = ABSNumberUtils.toInt( selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1 );
 			return countNormal;
 	}
    
    public void updateDeliveryScansForCancelOrMoveStop(
			long stopID, long newRouteControlId) throws ServerArchipelException {
		// Wraps the single stop in a list so both overloads share one code path.
		ArrayList stopList = new ArrayList();
    	stopList.add(new Stop(stopID));
    	updateDeliveryScansForCancelOrMoveStop(stopList, newRouteControlId);
    }
    
    
    /**
     * Updates the route control of the unpacked delivery scans that belong to the given stops.
     */
    public void updateDeliveryScansForCancelOrMoveStop(ArrayList stopList,
			long newRouteControlId) throws ServerArchipelException {
		
		// An empty or null list returns at once, which also avoids building an IN clause with no
		// parameters.
		if ( stopList == null || stopList.isEmpty() ) {
			return;
		}
		
		Connection         con           = Transaction.getConnection();
		PreparedStatement  stmt          = null;
        PreparedStatement  stmtUpdate    = null;
        ResultSet          rs            = null;
        String             sqlStatement  = null;

        try {
        	
        	//
        	// Delivery scans with a packing note are skipped.
        	//
        	sqlStatement = 
        			"SELECT ds.businessunit_id, ds.uniqueitem_link_id, ds.scantimestamp \n" +
        			"FROM deliveryscan ds, STOP s \n" +
        			"WHERE ds.routecontrol_id = s.routecontrol_id \n" +
        			"      AND NVL(DS.PACKINGNOTE_ID, 0) = 0 \n" + 
        			"      AND ds.customer_link_id = s.customer_link_id \n" + 
        			"      AND (NVL(s.deliverypoint_id, 0) = 0 OR s.deliverypoint_id = ds.deliverypoint_link_id) \n" +
        			"      AND s.stop_id IN (" + getParams(stopList.size()) + ") ";
			stmt = con.prepareStatement( sqlStatement );
			 
			int i = 0;
			for (i=0; i < stopList.size(); i++){
				stmt.setLong(i + 1, ((Stop)stopList.get(i)).getID() );				
			}
			
            rs = stmt.executeQuery();
			
            // Each scan is updated by its key of business unit, unique item and scan timestamp, as
            // read in the query above.
            sqlStatement =
                "UPDATE deliveryscan ds \n" +
                "SET ds.routecontrol_id = ?, ds.systemuser_id = ?, ds.timestamp = ? \n" +
                "WHERE ds.businessunit_id = ? \n" +
                "      AND ds.uniqueitem_link_id = ? \n" +
                "      AND ds.scantimestamp = ? ";
            
            stmtUpdate = con.prepareStatement( sqlStatement );
            
            int ndx1 = 1;
            long businessUnitId = -1;
            long uniqueItemId = -1;
            Timestamp scanTimestamp = null;
            
            while (rs.next()){

                // Get the scan-record's primary-key so that we can update this record.
                ndx1 = 1;
                businessUnitId = rs.getLong(ndx1++);
                uniqueItemId =  rs.getLong(ndx1++);
                scanTimestamp = rs.getTimestamp(ndx1++);

                // Perform the update on the record.
                ndx1 = 1;
                // Parameters are cleared for each row so no value from the previous scan is
                // reused.
                stmtUpdate.clearParameters();
                // A route control ID of zero or below clears the route control to null instead of
                // storing the value.
                if (newRouteControlId > 0)
                	stmtUpdate.setLong( ndx1++, newRouteControlId );
                else
                	stmtUpdate.setNull( ndx1++, java.sql.Types.NUMERIC );
                
                stmtUpdate.setLong( ndx1++, getSession().getSysUserProfile().getID() );
                stmtUpdate.setTimestamp( ndx1++, Timestamp.valueOf(LocalDateTime.now()) );
                stmtUpdate.setLong(ndx1++, businessUnitId);
                stmtUpdate.setLong(ndx1++, uniqueItemId);
                stmtUpdate.setTimestamp(ndx1++, scanTimestamp);
                stmtUpdate.executeUpdate();
            }
        } catch ( SQLException e ) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close( rs, stmt);
                if (stmtUpdate != null) 
            	stmtUpdate.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } 
    }
    
}
