package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 
 *The persistence delegate for RouteControl DO.
 *
 *@see obvatia.bl.billing.RouteControl
 */

@Repository

public class PDRouteControl extends PersistenceDelegate<RouteControl> {
	
	 private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public RouteControl getRouteControlForOutscanSortBatch(Date plannedDate, long custID, long plantID) throws ServerArchipelException {

		Connection		con   = Transaction.getConnection();
		PreparedStatement	stmt  = null;
		ResultSet       rs    = null;
		int               idx = 1;
		RouteControl		rc  = null;

		try {


			// Returns the first route control on the planned date and plant that has a stop for
			// the customer whose status is neither 1 nor 2. Several matches come back in no
			// defined order, and no match returns null.
			String sql = 
					"select RC.ROUTECONTROL_ID\n" +
							"  from ROUTECONTROL RC\n" +
							"  join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID\n" +
							" where RC.DRIVINGDATE = ?\n" +
							" and R.PLANT_ID = ?\n" +
					"   and exists (select 1\n" +
					"          from STOP S\n" +
					"         where S.CUSTOMER_LINK_ID = ?\n" +
					"           and S.STATUS <> ?\n" +
					"           and S.STATUS <> ?\n" +
					"           and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)";

			stmt = con.prepareStatement(sql);
			idx = 1;

			stmt.setDate(idx++, plannedDate);
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, custID);
			// stop statuses 1 and 2 are not counted as a visit
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);

			rs = stmt.executeQuery();

			if (rs.next())
				rc = new RouteControl(rs.getLong(1));

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs,stmt);

		}

		return rc;

	}

	public double getMileagePrevDay(String truckCode, Date routeControlDate) throws ServerArchipelException {
        
	       Connection con   = Transaction.getConnection();
	       PreparedStatement stmt = null;
	       ResultSet rs = null;
	       double endMileage = 0.0;

	            try 
	            {
	                // Rows are sorted newest first, so the first row is the end mileage of the
	                // most recent earlier driving date for the truck. If there is no earlier date,
	                // the result is 0.0.
	                String sqlString = " SELECT RC.Endmileage " +
	                                   " FROM  ROUTECONTROL RC " + 
	                                   " WHERE RC.TRUCKCODE =  ?  " +
	                                   " AND RC.DRIVINGDATE  < ? " +
	                                   " ORDER BY RC.DRIVINGDATE DESC";
	                
	                stmt = con.prepareStatement(sqlString);
	                
	                stmt.setString(1, truckCode);
	                stmt.setDate(2, routeControlDate);
	               

	                rs = stmt.executeQuery();

	                
	                if (rs.next())
	                	endMileage = rs.getDouble(1) ;  
	        } 
	        catch (Exception e) 
	        {
	        	ExceptionHandlerServer.handle(e);
	        }                        
	        finally
	        {
	           DbUtils.close(rs,stmt);
	        }

		return endMileage;
	}

	
	
	public String getRouteControlPackingNoteMinStatus(long routeControlID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String statusCode = "-1";
		try {
			
			// Returns the lowest of the packing note status codes 10, 20 and 30 as a string.
			// Because the codes are strings, min compares them as text. When no such packing note
			// exists, coalesce gives "-1", and "-1" is also the result if the query fails.
			String sqlStatement = "select coalesce(" +
					
					 "( select min (s.code) "+
					 "from packingnote p, routecontrol r, status s where s.statustype = 'PN' and (s.code='10' or s.code = '20' or s.code = '30') "+
					 "and p.status_id = s.status_id "+
					 "and p.routecontrol_id = r.routecontrol_id "+
					 "and r.routecontrol_id = ?), '-1' ) from dual";
					
			
		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
			stmt.setLong(idx, routeControlID);
			rs  = stmt.executeQuery();
			if (rs.next())
				statusCode = rs.getString(1);
		}
		catch(Exception e){
			
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return statusCode;
	}

	/**
	 * movedIN has no effect, and the result of the recalculation is discarded.
	 */
	public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl routeControl, boolean movedIN) throws ServerArchipelException {
		
		updateRouteControlPackingStatus(routeControl);
	}
	
	public Date getLastVisitedOnDate(long routeStopID)throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			// Only driving dates up to today count, so stops planned in the future are ignored.
			// The newest matching date is returned, and null means the stop was never visited or
			// the query failed.
			String sqlStatement = "select rc.drivingdate\n"+
					"  from stop s, routecontrol rc\n"+
					 " where s.routestop_id = ?\n"+
					 "   and s.routecontrol_id = rc.routecontrol_id\n"+
					  "   and rc.drivingdate <= ? \n"+ 
					"   and s.status <> ?\n"+
					  "   and s.status <> ?\n"+
					  "   order by rc.drivingdate desc";
			
		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
			stmt.setLong(idx++, routeStopID);
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			
			rs  = stmt.executeQuery();
			if (!rs.next())
				return null;
			
			return rs.getDate(1);
			
		}
		catch(Exception e){
			
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return null;
		
		
	}

	/**
	 * @return the hasBagTag
	 */
	public boolean hasBagTag() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
	}

	/**
	 * @return the hasBULKPACKINGASSISTANT
	 */
	public boolean hasBULKPACKINGASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);
	}
	/**
	 * @return the hasTRUCKLOADASSISTANT
	 */
	public boolean hasTRUCKLOADASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TRUCKLOADASSISTANT);
	}
	
	/**
	 * @return the hasVertexTax
	 */
	public boolean hasVertexTax() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
	}
	
	/**
	 * @return whether the UNFCUSTOM module is active
	 */
	public boolean hasUnfCustom() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
	}

	private boolean hasContainers() throws ServerArchipelException {
		// Container recording needs both the setting and the KNT module.
		return systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE") &&
				systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
	}
	
	/**
	 * @return the hasCombinedRouteLogistics
	 */
	public boolean hasCombinedRouteLogistics() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
	}
	
	/**
	 * @return the hasROUTEASSISTANT
	 */
	public boolean hasROUTEASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT);
	}

	
	
	public void updateBulkPutUpGeneratedTs(RouteControl routeControl) throws ServerArchipelException {
        Connection   con  = Transaction.getConnection();
        PreparedStatement stmt = null;

        int idx;
        try {

           // The first timestamp is set once; later calls only move the last timestamp
           String sqlStatement = " update ROUTECONTROL RC " +
                                 "   set  RC.BULKPUTUPLASTTIMESTAMP = case " +
                                 "                  when RC.BULKPUTUPFIRSTTIMESTAMP is not null then ? " +
                                 "                         else " +
                                 "                       RC.BULKPUTUPLASTTIMESTAMP " +
                                 "                  end, " +
                                 "   RC.BULKPUTUPFIRSTTIMESTAMP = case " +
                                 "                  when RC.BULKPUTUPFIRSTTIMESTAMP is null then ? " +
                                 "                         else " +
                                 "                       RC.BULKPUTUPFIRSTTIMESTAMP " +
                                 "                  end, " +
                                 "   RC.BULKPUTUPSYSTEMUSER_ID = ? " +
                                 " where  RC.ROUTECONTROL_ID = ? ";
         
               

            stmt = con.prepareStatement(sqlStatement);
            idx  = 1;
            
            // Both placeholders get the current time. Only one of them takes effect per row,
            // depending on whether FIRST is null.
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx, routeControl.getID());

            long rows = stmt.executeUpdate();
            logger.debug("updateBulkPutUpGeneratedTs, rows updated=" + rows);

        } catch (Exception e) {
        	// Failures are only logged, so callers see no exception and cannot tell whether a row
        	// was updated.
        	ExceptionHandlerServer.handleWithLogOnly(e, "updateBulkPutUpGeneratedTs: " + e.getMessage());

        } finally {
        	DbUtils.close(stmt);
        }
   }

	public Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException {
        Connection   con    = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        Timestamp bulkPutupTimes = null;
        long routeId = routeControl.getRoute().getID();
        Date drivingDate = new Date(routeControl.getDrivingDate().getTime());
     // Find one week earlier date
       Date sevenDaysAgo =  ABSDateUtils.getDatePlusDays(drivingDate, -7);

        int idx;
        try {

            String sqlStatement = "select RC.BULKPUTUPFIRSTTIMESTAMP " +
                                  "  from ROUTECONTROL RC " + 
                                  "  where RC.ROUTE_ID = ? " +
                                  "   and RC.DRIVINGDATE = ? ";


            stmt = con.prepareStatement(sqlStatement);
            idx  = 1;
            stmt.setLong(idx++, routeId);
            stmt.setDate(idx, sevenDaysAgo);
            
            rs = stmt.executeQuery();

            if (rs.next()) 
            	bulkPutupTimes = rs.getTimestamp(1);
            	
        }
        catch (Exception e) {
        	
        	ExceptionHandlerServer.handleWithLogOnly(e, "getBulkPutUpTimestampOneWeekEarlier: " + e.getMessage());
        }
        finally {
                   	
            DbUtils.close(rs,stmt);
        }

        return bulkPutupTimes;

	}
	
	public void updatePackingStatusAfterPNProcessing( ArrayList<Long> routeControls)throws ServerArchipelException {
		
		
		updatePackingStatusAfterPNProcessing(routeControls, -1L);
		
	}
	


	
	public void updatePackingStatusAfterPNProcessing( ArrayList<Long> routeControls, long pnIDToExclude)throws ServerArchipelException {
		
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		int idx;
		try
		{

		// packing note statuses 30 and 40 both count as done
		String sqlStatement = " update ROUTECONTROL A\n set A.PACKINGSTATUS = 4 where not exists\n" +
				 " (select 1 from PACKINGNOTE PN, STATUS S\n" +
				 " \twhere PN.STATUS_ID = S.STATUS_ID\n" +
				 " \tand S.STATUSTYPE ='PN' and S.CODE not in (30, 40 ) \n" +
				 " and PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
				 (pnIDToExclude > 0L ? " and PN.PACKINGNOTE_ID <>  " + pnIDToExclude : " " )  + " )\n" +
			" and exists (select 1 from PACKINGNOTE PN where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID)\n" + 
				 " and A.PACKINGSTATUS <>  4 and " + // set all not yet completed route controls to completed
		
		prepareConditionsForSqlInSplitted("A.ROUTECONTROL_ID", routeControls.size()); 


		 
		stmt = con.prepareStatement(sqlStatement);

		for(int i=0; i<routeControls.size();i++)
				 stmt.setLong(i+1, routeControls.get(i));
			
			
		idx = 1;
		
			 long rows = stmt.executeUpdate();
			 
			logger.debug("updatePackingStatusAfterPNProcessing, rows updated=" + rows);
			
			// The first statement is closed here because stmt is reassigned in the loop below. The
			// finally block only closes the last statement.
			DbUtils.close(stmt);
			

			// the same update per internal business unit of each route control
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
				
				List<Long> internalBuList;
				for(long rcID :routeControls ) {
					internalBuList = getInternalBUListForRouteControl(rcID);
					for(long internalBuID:internalBuList) {
						// The per-BU check differs from the route-level one. At least one packing
						// note of that BU must have code 30, so a BU whose packing notes are all
						// code 40 stays unchanged.
						sqlStatement = " update ROUTECONTROLINTERNALBU a\n set A.PACKINGSTATUS = 4 where not exists\n" +
								"\t\t(select 1 from PACKINGNOTE PN, STATUS S\n" +
								" \t\twhere PN.STATUS_ID = S.STATUS_ID\n" +
								" \t\tand S.STATUSTYPE = 'PN' and S.CODE not in (30, 40 ) \n" +
								" \t\tand PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
								(pnIDToExclude > 0L ? " and PN.PACKINGNOTE_ID <>  " + pnIDToExclude : " ")  +
								" and PN.INTERNALPROCESSINGBU_ID = ?)\n " +
								"and exists (select 1 from PACKINGNOTE PN where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID and PN.INTERNALPROCESSINGBU_ID = ? "+
								"\t\t\t\t\t\t\tand PN.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = 30))"+
								" and A.PACKINGSTATUS <>  4 and A.ROUTECONTROL_ID = ? and a.INTERNALPROCESSINGBU_ID = ?";

						stmt = con.prepareStatement(sqlStatement);

						// The order of the four bindings follows the placeholders: BU in NOT
						// EXISTS, BU in EXISTS, then route control and BU on the target row.
						idx = 1;
						stmt.setLong(idx++, internalBuID);
						stmt.setLong(idx++, internalBuID);
						stmt.setLong(idx++, rcID);
						stmt.setLong(idx++, internalBuID);

						stmt.executeUpdate();

						DbUtils.close(stmt);
					}
				}
			}

		}
		catch(Exception e)
		{
             ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNProcessing: " + e.getMessage());
		}
		finally
		{
			
			DbUtils.close(stmt);
		}
	}

	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl( SelectionCriteria sc, int daysBefore, int daysAfter) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> al = new ArrayList<RouteControl> ();
		
		// The cancelled status ID is placed straight into the SQL text, so the total bag count
		// leaves out packing notes with that status.
		long statusPNCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		
		
		try {
			String sqlStatement = "select rc.routecontrol_id, rc.drivingdate, r.route_id, "+
					"       r.routenumber, "+
					"       r.description, "+
					"       (select count(1) "+
					"          from packingnote pn "+
					"         where pn.routecontrol_id = rc.routecontrol_id "+ 
                    "and pn.status_id <> " + statusPNCancelled + ") totalBags, "+ // cancelled packing notes are not counted in the total bags
					"       (select count(1) "+
					"          from packingnote pn "+
					"         where pn.routecontrol_id = rc.routecontrol_id "+
					"           and pn.status_id = (select s.status_id "+
					"                                 from status s "+
					"                                where s.statustype = 'PN' "+
					"                                 and s.code = 30)) bagsProcessed, "+
					"       (select /* index (BT XIF3BAGTAG) */ count(1) "+
					"          from packingnote pn, bagtag bt "+
					"         where pn.packingnote_id = bt.packingnote_id "+
					"           and pn.routecontrol_id = rc.routecontrol_id "+
					"           and bt.stay_id in (select st.stay_id "+
					"                               from stay st "+
					"                              where st.staytype = 6 "+
					"                               and st.staynr in (20, 30))) bagsTransferred, "+
					"       rc.packingstatus, "+
					"       rc.originaldrivingdate, "+
					"       rc.packingdeadline, "+
					"       d.day_id, d.daynumber, "+
					"       dd.code, "+
					"       dd.description, rc.systemuser_id, rc.timestamp "+ 
					"  from routecontrol rc, route r, day d, day_desc dd "+
					" where rc.route_id = r.route_id "+ 
					"   and r.drivingday_id = d.day_id "+
					"   and dd.day_id = d.day_id "+
					"   and dd.language_id = " + getSession().getCurrentLanguage().getID() + 
					"   and rc.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID();

			
			// A value of -1 turns off that side of the date window. Otherwise the window is today
			// minus daysBefore up to today plus daysAfter. For example, 3 and 2 on the 10th give
			// the 7th through the 12th.
			if (daysBefore != -1)
				sqlStatement = sqlStatement.concat("   and rc.drivingdate >= ?\n");
			
			if (daysAfter != -1)
				sqlStatement = sqlStatement.concat("   and rc.drivingdate <= ?\n");
			
			String sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
				
		 stmt = con.prepareStatement(sqlStatement);

		 int idx = 1;
		 
		 // The criterion value must be changed to its numeric code before doBindVariables runs.
		 // The getSQLWhere call above only builds the text, and the value bound later is the one
		 // that must be numeric. If the text matches none of the four, it is left unchanged.
		 SelectionCriteria.ConditionObject co = sc.getConditionForField("BTSC_PACKINGSTATUS");
		 
		 if (co != null) {
			 
			 // map the displayed packing status text to its numeric code
			 String packingStatus = (String) co.getValue();
			 
			 if (packingStatus.equals("Not Put Up Printed"))
				 co.setValue(1);
			 
			 else if (packingStatus.equals("Put Up Printed"))
				 co.setValue(2);
			 
			 else if (packingStatus.equals("In Progress"))
				 co.setValue(3);
			 
			 else if (packingStatus.equals("Completed"))
				 co.setValue(4);
			 
			 
		 }
		 
		
		 
		 // The date placeholders come first in the SQL, so they are bound before the criteria, and
		 // idx carries on from them.
		 if (daysBefore != -1)
			 stmt.setDate(idx++,ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), -daysBefore)) ;
		 
		 if (daysAfter != -1)
			 stmt.setDate(idx++,ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), daysAfter)) ;
		 
		if (sqlWhere != null)
			doBindVariables(idx, stmt, sc);
		 
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				
				// The read order must match the select list exactly: the three counts, then
				// packing status, dates, day and user fields.
				int index = 1;
				
				RouteControl rc = new RouteControl(rs.getLong(index++));
				rc.setDrivingDate(rs.getDate(index++));
				rc.setRoute(new Route(rs.getLong(index++)));
				rc.getRoute().setRouteNumber(rs.getInt(index++));
				rc.getRoute().setDescription(rs.getString(index++));
				
				rc.setNoOfBagsGenerated(rs.getInt(index++));
				rc.setNoOfBagsProcessed(rs.getInt(index++));
				rc.setNoOfBagsReceived(rs.getInt(index++));
				
				rc.setPackingstatus(rs.getInt(index++));
				rc.setOriginalDrivingDate(rs.getDate(index++));
				rc.setPackingDeadline(rs.getTime(index++));
				rc.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
				rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
				rc.getRoute().getDrivingDay().addCode(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
				rc.getRoute().getDrivingDay().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));

				rc.setSystemUserID(rs.getLong(index++));
				rc.setTimestamp(rs.getTimestamp(index++));
				
				al.add(rc);
			}
			
		 
		}
		catch(Exception e) {
			
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;	
		
		
	}

	/**
	 * Returns null for a null route control. With INTERNALCALC, each internal BU is recalculated
	 * and saved first. After that the status without a BU is always calculated. A result of 0 or
	 * below is returned but never saved.
	 */
	public DTORouteControlPackingStatus updateRouteControlPackingStatus (RouteControl rc) throws ServerArchipelException  {


		if (rc == null)
			return null;

		boolean hasScrutinyModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		int ssUpdatePackingStatus = 0;

		try{
			// If the setting cannot be read, 0 is used and the error is only logged.
			ssUpdatePackingStatus = systemSettingsAndModulesMgr.getIntSettingValue("UPDATEPACKINGSTATUS");
		}	catch (Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
			ssUpdatePackingStatus = 0;
		}


		if (hasInternalCalc){
			/* Retrieve list of internal BU for routeControl */
			List<Long> internalBuList = getInternalBUListForRouteControl(rc.getID());
			for(long internalBuID:internalBuList) {
				DTORouteControlPackingStatus dtoRouteControlPackingStatus = calculateRoutePackingStatusAfterUpdate(rc, hasScrutinyModule, ssUpdatePackingStatus , internalBuID);
				if (dtoRouteControlPackingStatus.getPackingStatusAfterUpdate() > 0)
					updateRouteControlPackingStatusCodeForInternalBU(rc.getID(), dtoRouteControlPackingStatus.getPackingStatusAfterUpdate() , internalBuID);
			}

		}

		// update route control packing status without internal BU id
		DTORouteControlPackingStatus dtoRouteControlPackingStatusProcessBU = calculateRoutePackingStatusAfterUpdate(rc, hasScrutinyModule, ssUpdatePackingStatus, -1L);

		if (dtoRouteControlPackingStatusProcessBU.getPackingStatusAfterUpdate() > 0)
			updateRouteControlPackingStatus(rc.getID(),dtoRouteControlPackingStatusProcessBU.getPackingStatusAfterUpdate());

		return dtoRouteControlPackingStatusProcessBU;
	}

}
