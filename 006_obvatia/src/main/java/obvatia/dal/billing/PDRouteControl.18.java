package obvatia.dal.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.response.BPARouteControlDTO;
import obvatia.dto.tla.TLARouteInfoDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {
	
	public List<BPARouteControlDTO> getRouteControlsForStepPacking( final long plantID, final long date, int packingStep) throws ServerArchipelException {
		
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPARouteControlDTO>routeControlsList = new ArrayList<>();
		
		// status of cancelled packing notes
		final long statusCancelled = appServerCache.getStatusID( "PN", "40", getSession().getLocale());
		BPARouteControlDTO bpaRouteControl = null;
		
		int index=1;
		
		try {
			// Any packingStep other than 1 selects the step 2 query, including 0 or negative
			// values.
			sqlStatement = (packingStep == 1) ? getRouteControlsBPAQueryForStep1() : getRouteControlsBPAQueryForStep2();
			stmt = con.prepareStatement( sqlStatement);
			
			// Placeholders are bound in the order they appear in the chosen SQL text, so any edit
			// to either query's placeholders must be mirrored here. This first one is the packing
			// note status filter shared by both queries.
			stmt.setLong( index++, statusCancelled);
			
			if( packingStep == 1) {
				stmt.setInt( index++, 1);			
			}
			else {
				// Step 2 binds three values for the stock type IN list (1, 2, 3), then stock type
				// 1 and the cancelled status again for the NOT EXISTS subquery that checks for
				// step-1 lines.
				stmt.setInt( index++, 1);
				stmt.setInt( index++, 2);
				stmt.setInt( index++, 3);
				stmt.setInt( index++, 1);
				stmt.setLong( index++, statusCancelled);
			}
			
			// These four trailing binds are common to both queries: driving date, packing status
			// lower bound (strictly greater than 1), plant, and settlement status 1 in the outer
			// join.
			stmt.setDate( index++, ABSDateUtils.fromLongToDate( date));
			stmt.setInt( index++, 1);
			stmt.setLong( index++, plantID);
			stmt.setInt( index++, 1);
			
			rs = stmt.executeQuery();
			
			while(rs.next()){
				
				index=1;
				bpaRouteControl = new BPARouteControlDTO();
				bpaRouteControl.setRouteControlId(rs.getLong(index++));
				final Timestamp ts = rs.getTimestamp(index++);
				// deadline as hhmm
				bpaRouteControl.setPackingDeadline(ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(ts))*100+ABSServerUtils.getMinute(ABSDateUtils.fromTimestampToDate(ts)));
				bpaRouteControl.setInvoicesGeneratedStatus( rs.getInt( index++));
				bpaRouteControl.setRouteNumber( rs.getInt( index++));
				bpaRouteControl.setRouteCode(rs.getString(index++));
				bpaRouteControl.setRouteDescription( rs.getString( index++));
				bpaRouteControl.setDepotDescription( rs.getString( index++));
				// PERC_PACKED is rounded to one decimal in SQL but read as a short here, so the
				// fraction is lost; 87.5 comes back as a whole number.
				bpaRouteControl.setPackedPercent( rs.getShort( index++));
				bpaRouteControl.setBulkPackingStatus( rs.getInt( index++));
				bpaRouteControl.setBulkPackingUserName( rs.getString( index++));
				
				routeControlsList.add(bpaRouteControl);	            
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return routeControlsList;  
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return routeControlsList;
	}

	/**
	 * Step 1 counts bulk packing rows per route, customer, product, size and finishing method. A
	 * group with no rows counts as 1 to deliver and 0 packed, so it lowers the route's percentage
	 * rather than dropping out.
	 */
	private String getRouteControlsBPAQueryForStep1() {
		return
	  "select Z.ROUTECONTROL_ID,\r\n" + 
	  "       RTC.PACKINGDEADLINE,\r\n" + 
	  "       RTC.INVOICESGENERATED,\r\n" + 
	  "       R.ROUTENUMBER,\r\n" + 
	  "       R.ROUTECODE,\r\n" + 
	  "       R.DESCRIPTION,\r\n" + 
	  "       DEP.DESCRIPTION DEPOT,\r\n" + 
	  "       Z.PERC_PACKED,\r\n" + 
	  "       RCE.BULKPACKINGSTATUS,\r\n" +
	  "       SU.FULLNAME\r\n" +
	  "  from (select Q.ROUTECONTROL_ID,\r\n" + 
	  "               case sum(Q.TODELIVERQTY)\r\n" + 
	  "                 when 0 then\r\n" + 
	  "                  0\r\n" + 
	  "                 else\r\n" + 
	  "                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 1)\r\n" + 
	  "               end PERC_PACKED\r\n" + 
	  "          from (select X.ROUTECONTROL_ID,\r\n" + 
	  "                       X.CUSTOMER_ID,\r\n" + 
	  "                       X.PRODUCT_ID,\r\n" + 
	  "                       X.SIZEDEFINITION_ID,\r\n" + 
	  "                       X.FINISHINGMETHOD_ID,\r\n" + 
	  "                       NVL((select count(RB.ROUTECONTROLBULKPACKING_ID)\r\n" + 
	  "                             from ROUTECONTROLBULKPACKING RB\r\n" + 
	  "                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" + 
	  "                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" + 
	  "                              and RB.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" + 
	  "                              and RB.SIZEDEFINITION_LINK_ID =\r\n" + 
	  "                                  X.SIZEDEFINITION_ID\r\n" + 
	  "                              and RB.FINISHINGMETHOD_ID =\r\n" + 
	  "                                  X.FINISHINGMETHOD_ID),\r\n" + 
	  "                           1) TODELIVERQTY,\r\n" + 
	  "                       NVL((select count(RB.ROUTECONTROLBULKPACKING_ID)\r\n" + 
	  "                             from ROUTECONTROLBULKPACKING RB\r\n" + 
	  "                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" + 
	  "                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" + 
	  "                              and RB.QUANTITYPACKED is not null\r\n" + 
	  "                              and RB.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" + 
	  "                              and RB.SIZEDEFINITION_LINK_ID =\r\n" + 
	  "                                  X.SIZEDEFINITION_ID\r\n" + 
	  "                              and RB.FINISHINGMETHOD_ID =\r\n" + 
	  "                                  X.FINISHINGMETHOD_ID),\r\n" + 
	  "                           0) PACKEDQTY -- exclude overdeliveries by taking the least of todeliver qty and packed qty \r\n" + 
	  "                  from (select RC.ROUTECONTROL_ID,\r\n" + 
	  "                               C.CUSTOMER_ID,\r\n" + 
	  "                               PNL.PRODUCT_ID,\r\n" + 
	  "                               PNL.SIZEDEFINITION_ID,\r\n" + 
	  "                               PNL.FINISHINGMETHOD_ID,\r\n" + 
	  "                               sum(PNL.TOBEDELIVEREDAMOUNT) TODELIVERQTY\r\n" + 
	  "                          from ROUTECONTROL RC\r\n" + 
	  "                          join PACKINGNOTE PN\r\n" + 
	  "                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
	  "                           and PN.STATUS_ID <> ?\r\n" + 
	  "                          join PACKINGNOTELINE PNL\r\n" + 
	  "                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
	  "                          join PRODUCT P\r\n" + 
	  "                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
	  "                           and P.BULKPACKINGACTIVESTOCKTYPE = ?\r\n" + 
	  "                          join DISTRIBUTIONPOINT DP\r\n" + 
	  "                            on DP.DISTRIBUTIONPOINT_ID =\r\n" + 
	  "                               PN.DISTRIBUTIONPOINT_ID\r\n" + 
	  "                          join DEPARTMENT D\r\n" + 
	  "                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
	  "                          join CUSTOMER C\r\n" + 
	  "                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
	  "                         where PNL.PUTUPTYPE in (2, 4)\r\n" + 
	  "                           and RC.DRIVINGDATE = ?\r\n" + 
	  "                           and PNL.PUTUPTYPE in (2, 4)\r\n" + 
	  "                           and RC.PACKINGSTATUS > ?\r\n" + 
	  "                           and RC.PLANT_ID = ?\r\n" + 
	  "                         group by RC.ROUTECONTROL_ID,\r\n" + 
	  "                                  C.CUSTOMER_ID,\r\n" + 
	  "                                  PNL.PRODUCT_ID,\r\n" + 
	  "                                  PNL.SIZEDEFINITION_ID,\r\n" + 
	  "                                  PNL.FINISHINGMETHOD_ID) X) Q\r\n" + 
	  "         group by Q.ROUTECONTROL_ID) Z\r\n" + 
	  "  join ROUTECONTROL RTC\r\n" + 
	  "    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID" +
	  "   and RTC.SETTLEMENTSTATUS = ?\r\n" +
	  "  join ROUTE R\r\n" + 
	  "    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" + 
	  "  left outer join DEPOT DEP\r\n" + 
	  "    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" + 
	  "  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" + 
	  "    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" + 
	  "  left join SYSTEMUSER SU\r\n" + 
	  "    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n" + 
	  " order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting \r\n" + 
	  "          R.ROUTENUMBER\r\n";
	}
	
	/**
	 * Step 2 counts bulk pack stop rows instead. A group with no stops counts as 0 to deliver, and
	 * a route whose total is 0 shows 0 percent instead of failing on a division by zero.
	 */
	private String getRouteControlsBPAQueryForStep2() {
		return
	"select Z.ROUTECONTROL_ID,\r\n" + 
	"       RTC.PACKINGDEADLINE,\r\n" + 
	"       RTC.INVOICESGENERATED,\r\n" + 
	"       R.ROUTENUMBER,\r\n" + 
	"       R.ROUTECODE,\r\n" + 
	"       R.DESCRIPTION,\r\n" + 
	"       DEP.DESCRIPTION DEPOT,\r\n" + 
	"       Z.PERC_PACKED,\r\n" + 
	"       RCE.BULKPACKINGSTATUS,\r\n" + 
	"       SU.FULLNAME\r\n" + 
	"  from (select Q.ROUTECONTROL_ID,\r\n" + 
	"               case sum(Q.TODELIVERQTY)\r\n" + 
	"                 when 0 then\r\n" + 
	"                  0\r\n" + 
	"                 else\r\n" + 
	"                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 1)\r\n" + 
	"               end PERC_PACKED\r\n" + 
	"          from (select X.ROUTECONTROL_ID,\r\n" + 
	"                       X.CUSTOMER_ID,\r\n" + 
	"                       X.PRODUCT_ID,\r\n" + 
	"                       X.SIZEDEFINITION_ID,\r\n" + 
	"                       X.FINISHINGMETHOD_ID,\r\n" + 
	"                       NVL((select sum(1)\r\n" + 
	"                             from ROUTECONTROLBULKPACKSTOP RB\r\n" + 
	"                             join STOP S\r\n" + 
	"                               on S.STOP_ID = RB.STOP_ID\r\n" + 
	"                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" + 
	"                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" + 
	"                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" + 
	"                              and RB.SIZEDEFINITION_LINK_ID =\r\n" + 
	"                                  X.SIZEDEFINITION_ID\r\n" + 
	"                              and RB.FINISHINGMETHOD_ID =\r\n" + 
	"                                  X.FINISHINGMETHOD_ID),\r\n" + 
	"                           0) TODELIVERQTY,\r\n" + 
	"                       NVL((select sum(case\r\n" + 
	"                                        when RB.QUANTITYPACKED is null then\r\n" + 
	"                                         0\r\n" + 
	"                                        else\r\n" + 
	"                                         1\r\n" + 
	"                                      end)\r\n" + 
	"                             from ROUTECONTROLBULKPACKSTOP RB\r\n" + 
	"                             join STOP S\r\n" + 
	"                               on S.STOP_ID = RB.STOP_ID\r\n" + 
	"                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" + 
	"                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" + 
	"                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" + 
	"                              and RB.SIZEDEFINITION_LINK_ID =\r\n" + 
	"                                  X.SIZEDEFINITION_ID\r\n" + 
	"                              and RB.FINISHINGMETHOD_ID =\r\n" + 
	"                                  X.FINISHINGMETHOD_ID),\r\n" + 
	"                           0) PACKEDQTY -- exclude overdeliveries by taking the least of todeliver qty and packed qty \r\n" + 
	"                  from (select RC.ROUTECONTROL_ID,\r\n" + 
	"                               C.CUSTOMER_ID,\r\n" + 
	"                               PNL.PRODUCT_ID,\r\n" + 
	"                               PNL.SIZEDEFINITION_ID,\r\n" + 
	"                               PNL.FINISHINGMETHOD_ID\r\n" + 
	"                          from ROUTECONTROL RC\r\n" + 
	"                          join PACKINGNOTE PN\r\n" + 
	"                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
	"                           and PN.STATUS_ID <> ?\r\n" + 
	"                          join PACKINGNOTELINE PNL\r\n" + 
	"                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
	"                          join PRODUCT P\r\n" + 
	"                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
	"                           and P.BULKPACKINGACTIVESTOCKTYPE in (?, ?, ?)\r\n" + 
	"                          join DISTRIBUTIONPOINT DP\r\n" + 
	"                            on DP.DISTRIBUTIONPOINT_ID =\r\n" + 
	"                               PN.DISTRIBUTIONPOINT_ID\r\n" + 
	"                          join DEPARTMENT D\r\n" + 
	"                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
	"                          join CUSTOMER C\r\n" + 
	"                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
	"                         where PNL.PUTUPTYPE in (2, 4)\r\n" + 
	"                           and (exists (select 1\r\n" + 
	"                                          from ROUTECONTROLBULKPACKING RCBP\r\n" + 
	"                                         where RCBP.ROUTECONTROL_ID =\r\n" + 
	"                                               RC.ROUTECONTROL_ID\r\n" + 
	"                                           and not exists\r\n" + 
	"                                         (select 1\r\n" + 
	"                                                  from ROUTECONTROLBULKPACKING RCBP2\r\n" + 
	"                                                 where RCBP2.ROUTECONTROL_ID =\r\n" + 
	"                                                       RC.ROUTECONTROL_ID\r\n" + 
	"                                                   and RCBP.TYPE = 1\r\n" + 
	"                                                   and RCBP2.QUANTITYPACKED is null)) or\r\n" + 
	"                                not exists\r\n" + 
	"                                (select 1\r\n" + 
	"                                   from PACKINGNOTELINE PNL,\r\n" + 
	"                                        PRODUCT         P,\r\n" + 
	"                                        PACKINGNOTE     PN\r\n" + 
	"                                  where PNL.PUTUPTYPE in (2, 4)\r\n" + 
	"                                    and P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
	"                                    and P.BULKPACKINGACTIVESTOCKTYPE = ?\r\n" + 
	"                                    and PN.STATUS_ID <> ?\r\n" + 
	"                                    and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
	"                                    and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID))\r\n" + 
	"                           and RC.DRIVINGDATE = ?\r\n" + 
	"                           and RC.PACKINGSTATUS > ?\r\n" + 
	"                           and RC.PLANT_ID = ?\r\n" + 
	"                         group by RC.ROUTECONTROL_ID,\r\n" + 
	"                                  C.CUSTOMER_ID,\r\n" + 
	"                                  PNL.PRODUCT_ID,\r\n" + 
	"                                  PNL.SIZEDEFINITION_ID,\r\n" + 
	"                                  PNL.FINISHINGMETHOD_ID) X) Q\r\n" + 
	"         group by Q.ROUTECONTROL_ID) Z\r\n" + 
	"  join ROUTECONTROL RTC\r\n" + 
	"    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" + 
	"   and RTC.SETTLEMENTSTATUS = ?\r\n" + 
	"  join ROUTE R\r\n" + 
	"    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" + 
	"  left outer join DEPOT DEP\r\n" + 
	"    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" + 
	"  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" + 
	"    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" + 
	"  left join SYSTEMUSER SU\r\n" + 
	"    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n" + 
	" order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting \r\n" + 
	"          R.ROUTENUMBER\r\n";
	}

	
	/**
	 * Runs the stored procedure with the plant process, plant, log job and session user IDs, and
	 * returns the numeric value it writes to the fifth parameter. SQL errors from the call
	 * propagate to the caller; only errors while closing the statement are logged and swallowed.
	 */
	public int processFillRouteStatusControl(final PlantProcess plantProcess) throws SQLException {
		
		
		final Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		// result of the stored procedure, returned through its output parameter
		int processingResult = 0;
		
		try{
			stmt = conn.prepareCall("{call fillroutestatuscontrol(?, ?, ?, ?, ? )}");
			
			int index=1;
			stmt.setLong(index++, plantProcess.getID());
			stmt.setLong(index++, plantProcess.getPlant().getID());
			stmt.setLong(index++, plantProcess.getAbsLogProcessJob().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			
			// The fifth parameter is set to 0 and then registered as output, and its value is read
			// back after execute.
			stmt.setInt(index, processingResult);
			stmt.registerOutParameter(index, Types.NUMERIC);
			
			stmt.execute();
			processingResult = stmt.getInt(index);
		}
		finally{
			try{DbUtils.close(stmt);}catch(Exception e){ExceptionHandlerServer.handleWithLogOnly(e,"");};
		}
		
		return processingResult;
	}
	
	/**
	 * Returns null when no route control has the given ID, or when an error occurs before a row is
	 * read. Truck, route and driver use outer joins, so those fields can be null while the row
	 * still comes back.
	 */
	public TLARouteInfoDTO getRouteBasicInfoForTLA(final long routeControlID) throws ServerArchipelException {

		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		TLARouteInfoDTO result = null;
		
		int index=1;
		
		try {
			sqlStatement =
	"select R.ROUTENUMBER,\r\n" +
	"       R.STARTTIME,\r\n" +
	"       RC.DRIVINGDATE,\r\n" +
	"       R.DESCRIPTION,\r\n" +
	"       T.DESCRIPTION,\r\n" +
	"       E.NAME,\r\n" +
	"       RC.PACKINGSTATUS\r\n" +
	"  from ROUTECONTROL RC\r\n" +
	"  left outer join TRUCK T\r\n" +
	"    on T.PLANT_ID = RC.PLANT_ID\r\n" +
	"   and T.CODE = RC.TRUCKCODE\r\n" +
	"  left outer join ROUTE R\r\n" +
	"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" +
	"  left outer join EMPLOYEE E\r\n" +
	"    on RC.DRIVERNUMBER = E.EMPLOYEENUMBER\r\n" +
	" where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement( sqlStatement);
			// The same index that bound the single parameter is reused as the column cursor, so it
			// must still be 1 here; binding with index++ above would shift every column read below
			// by one.
			stmt.setLong(index, routeControlID);
			

			rs = stmt.executeQuery();
			if(rs.next()){
				result = new TLARouteInfoDTO();
				// A null ROUTENUMBER is read by getLong as 0, so the route becomes "0" rather than
				// null.
				result.setRoute(String.valueOf(rs.getLong(index++)));
				final Timestamp date = rs.getTimestamp( index++);
				if( date != null) {
					result.setStartTime(getTimeFormattedForTLA( ABSDateUtils.fromTimestampToLong( date)));
				}
				else {
					result.setStartTime( null);
				}
				result.setDrivingDate(getDateFormattedForTLA(ABSDateUtils.fromDateToLong( rs.getDate( index++))));
				result.setRouteDescription(rs.getString(index++));
				
				result.setTruckDescription(rs.getString( index++));
				result.setDriverName(rs.getString(index++));
				// packing status 4 means packing is complete
				result.setPackingComplete(rs.getInt(index) == 4);
				// This runs a second lookup for each result, on the same connection, while the
				// result set is still open.
				result.setTruckCapacityExceeding(getTruckExceedingCapacity(routeControlID));
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return result;  
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
}
