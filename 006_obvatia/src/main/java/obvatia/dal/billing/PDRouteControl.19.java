package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

	private PDRouteControlExtraInfo pdRouteControlExtraInfo;

	public long getTruckExceedingCapacity(long routeControlID) throws ServerArchipelException {
		long truckExceedingCapacity = 0;
		int truckLoadingStatus = pdRouteControlExtraInfo.getRouteControlTruckLoadingStatus(routeControlID);
		// With loading status 3 or 4 no query is run and 0 is returned, so callers cannot tell
		// this case apart from a truck that has room.
		if (truckLoadingStatus == 3 || truckLoadingStatus == 4)
			return truckExceedingCapacity;

		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			long statusPackedID = appServerCache.getStatusID("PN", "25", getSession().getLocale());
			long statusProcessedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			// Allowed capacity is the truck's container maximum minus the route's deduction;
			// needed capacity counts each container once across the route control's packing notes
			// in the two status codes, leaving out the three origins bound below and container
			// types flagged to be excluded.
			sqlStatement = "select (T.MAXCONTAINERS - R.QTYDEDUCTFROMTRUCKCAPA) as MAX_CAPACITY,\r\n" + 
					"       (select count(distinct PNC.CONTAINER_ID)\r\n" + 
					"          from PACKINGNOTECONTAINER PNC\r\n" + 
					"          join PACKINGNOTE PN\r\n" + 
					"            on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
					"          join CONTAINERTYPE CT\r\n" + 
					"            on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\r\n" + 
					"          join CONTAINER C\r\n" + 
					"            on PNC.CONTAINER_ID = C.CONTAINER_ID" + 
					"         where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"           and PN.STATUS_ID in ("+statusPackedID+", "+statusProcessedID+")\r\n" + 
					"   \t\t\t\t and PN.ORIGIN not in (?, ?, ?)\r\n" + 
					"           and CT.EXCLUDEFROMTRUCKCAPACALC <> 'Y') as NEEDED_CAPACITY\r\n" + 
					"  from TRUCK T\r\n" + 
					"  left outer join ROUTECONTROL RC\r\n" + 
					"    on T.PLANT_ID = RC.PLANT_ID\r\n" + 
					"   and T.CODE = RC.TRUCKCODE\r\n" + 
					"  left outer join ROUTE R\r\n" + 
					"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" + 
					" where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// These three values fill the ORIGIN "not in" list and must stay in that order before
			// the route control id, because the placeholders are numbered by position.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 12);
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			// No matching row leaves the result at 0.
			if (rs.next()){
				long maxCapacity = rs.getLong(1);
				long neededCapacity = rs.getLong(2);
				// Only the overflow is reported: with 20 allowed containers and 23 needed this
				// gives 3, and with 23 allowed and 20 needed it gives 0, never a negative.
				truckExceedingCapacity = (maxCapacity >= neededCapacity ? 0 : (neededCapacity-maxCapacity));
			}
		}catch(Exception ex){
			// Errors are passed to the handler; if it returns normally the method still returns 0.
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}	

		return truckExceedingCapacity;

	}

	private static  String getDateFormattedForTLA(long date) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd");
		return sdf.format(ABSDateUtils.fromLongToDate(date));
	}

	private static String getTimeFormattedForTLA(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		return sdf.format(ABSDateUtils.fromLongToTimestamp(timestamp));
	}

	public List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerId, long deliveryPointId, Date deliveryDate) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTORouteInfoForAssignToRoute> list = new ArrayList<DTORouteInfoForAssignToRoute>();

		try {
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER,\n" + 
					"       R.DESCRIPTION,\n" + 
					"       (select E.NAME from EMPLOYEE E where E.EMPLOYEE_ID = R.DRIVER_ID),\n" + 
					"       S.STOPNUMBER\n" + 
					"  from ROUTECONTROL RC, STOP S, ROUTE R\n" + 
					" where R.ROUTE_ID = RC.ROUTE_ID\n" + 
					"   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
					"   and S.CUSTOMER_LINK_ID = ?\n" + 
					"   and S.STATUS <> ?\n" + 
					"   and S.STATUS <> ?\n" + 
					"   and RC.PLANT_ID = ?\n" + 
					"   and RC.DRIVINGDATE = ?\n";

			// The delivery point filter and its parameter are added only for a positive id; stops
			// with no delivery point (null or 0) still match, so for an id of 0 or less every
			// delivery point of the customer matches.
			if (deliveryPointId > 0)
				sqlStatement += " and ((nvl(S.DELIVERYPOINT_ID, 0) = 0) or (S.DELIVERYPOINT_ID = ?))\n";
			
			
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerId);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			// Results are limited to the plant of the session's current business unit, not a plant
			// passed by the caller.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setDate(idx++, deliveryDate);
			
			// This bind must follow the same condition as the SQL text above, or the placeholder
			// count and the bound values differ.
			if (deliveryPointId > 0)
				stmt.setLong(idx++, deliveryPointId);

			rs = stmt.executeQuery();

			while(rs.next()) {
				idx = 1;
				DTORouteInfoForAssignToRoute routeInfo = null;
				routeInfo = new DTORouteInfoForAssignToRoute(rs.getLong(idx++));
				routeInfo.setRouteNumber(rs.getLong(idx++));
				routeInfo.setRouteDescription(rs.getString(idx++));
				routeInfo.setDriverName(rs.getString(idx++));
				routeInfo.setStopNumber(rs.getInt(idx));
				list.add(routeInfo);
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return list;

	}


	/**
	 * Returns routecontrolID if routecontrol for previousWeek is found , else returns -1
	 * 
	 * @param routeControlID
	 * @param checkPocketPCStatus
	 * @param checkSettlementStatus
	 * @param checkReturnStatus
	 * @param isTwoWeeklySoilTurnaround
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getRouteControlForPreviousWeek(long routeControlID, boolean checkPocketPCStatus, boolean checkSettlementStatus, boolean checkReturnStatus, boolean isTwoWeeklySoilTurnaround ) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			// The previous route control is the one on the same route whose original driving date
			// is 7 days earlier, or 14 days for a two-weekly soil turnaround.
			int noDaysFrom = (isTwoWeeklySoilTurnaround ? 14: 7) ;
			String sqlStatement = "select RC.ROUTECONTROL_ID "
					+ "  from ROUTECONTROL RC "
					+ " where (RC.ROUTE_ID, RC.ORIGINALDRIVINGDATE) in"
					+ "        (select RC2.ROUTE_ID, RC2.ORIGINALDRIVINGDATE - " + noDaysFrom +" "
					+ "         from ROUTECONTROL RC2 "
					+ "         where RC2.ROUTECONTROL_ID = ?) "
					+ (checkPocketPCStatus  ? "   and RC.POCKETPCSTATUS = ? " : "")
					+ (checkReturnStatus ? "   and RC.RETURNSTATUS <> ? " : "")
					+ (checkSettlementStatus ? "   and RC.SETTLEMENTSTATUS > ? " : "");

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			// Binds happen only for the flags that are set, so the index advances only as far as
			// the filters that were added.
			if (checkPocketPCStatus)
				stmt.setInt(index++, 2);
			if (checkReturnStatus)
				stmt.setInt(index++, 3);
			if (checkSettlementStatus)
				stmt.setInt(index, 2);
			rs = stmt.executeQuery();
			
			// Only the first row is used; -1 means none was found or an error was handled.
			if (rs.next())
				return rs.getLong(1);
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return -1;
	}

	public void createRouteControlInternalBU(long routeControlId) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try{
			con = Transaction.getConnection();
			// One row is inserted per distinct internal processing business unit among the
			// customers that have stops on this route control, all with packing status 1, the
			// current system user and the database time; customers with no such unit add nothing.
			String sqlStatement = "insert into ROUTECONTROLINTERNALBU RCBU\n" + 
					"  (ROUTECONTROL_ID, INTERNALPROCESSINGBU_ID, PACKINGSTATUS, SYSTEMUSER_ID, TIMESTAMP)\n" + 
					"  (select distinct ?, CA.INTERNALPROCESSINGBU_ID, ?, ?, sysdate\n" + 
					"     from STOP S, CUSTOMERACTIVITIES CA\n" + 
					"    where CA.CUSTOMER_ID = S.CUSTOMER_LINK_ID\n" + 
					"      and S.ROUTECONTROL_ID = ?\n" + 
					"      and CA.INTERNALPROCESSINGBU_ID is not null)";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeControlId);
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, getSysUserID());
			// The route control id is bound twice: once as the inserted value and once in the stop
			// filter.
			stmt.setLong(idx, routeControlId);
			stmt.executeUpdate();
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns next routecontrol for specified routecode and currentDrivingDate.
	 * @param routeCode
	 * @param currentDrivingDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public RouteControl getNextRouteControlByCode(String routeCode, Date currentDrivingDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only driving dates strictly after the given date count, and the earliest such one in
			// the session plant is taken; null means no later route control exists.
			String sqlStatement = "select RC.ROUTECONTROL_ID\n" + 
					"          from ROUTECONTROL RC, ROUTE R\n" + 
					"         where RC.ROUTE_ID = R.ROUTE_ID\n" + 
					"           and R.ROUTECODE = ?\n" + 
					"           and RC.DRIVINGDATE > ?\n" + 
					"           and RC.PLANT_ID = ?\n" + 
					"         order by RC.DRIVINGDATE asc\n" + 
					"fetch first 1 rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, routeCode);
			stmt.setDate(index++, currentDrivingDate);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();
			if(rs.next()) {
				return new RouteControl(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Get the next available date to credit invoice, with house account route
	 * @param plantId
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public Long getNextAvailableDateToBeCreditedWithHouseRouteChecked(long plantId, long customerId) throws ServerArchipelException {
		// The search starts tomorrow and moves one day at a time for up to 14 more days, so at
		// most 15 dates are tried; tomorrow being empty leads on to the day after, and so on.
		Date nextAvailableDate = ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), 1);

		List<RouteControl> result = getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId, nextAvailableDate, true);

		int  maxDaysToCheck = 14;
		int daysChecked = 0;
		while (result.isEmpty() && daysChecked < maxDaysToCheck) {
			nextAvailableDate = ABSDateUtils.getDatePlusDays(nextAvailableDate, 1);
			result = getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId, nextAvailableDate, true);
			daysChecked++;
		}

		// -999 marks that no route control was found in the whole window, rather than a date.
		if (result.isEmpty())
			return -999L;
		else
			return ABSDateUtils.fromDateToLong(nextAvailableDate);

	}

	public Long getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(long plantId, long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Route controls strictly after today are ordered by driving date and only the
			// earliest is read.
			String sqlStatement = "select RC.DRIVINGDATE\n" + 
					"from ROUTECONTROL RC join  STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
					"join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID\n" + 
					"where RC.SETTLEMENTSTATUS != ?\n" + 
					"and RC.POCKETPCSTATUS in (?, ?)\n" + 
					"and S.CUSTOMER_LINK_ID = ?\n" + 
					"and S.STATUS in (?, ?)\n" + 
					"and R.PLANT_ID = ?\n" + 
					"and RC.DRIVINGDATE > ?\n" + 
					"order by RC.DRIVINGDATE asc ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The values bind in placeholder order: settlement status not 3, pocket PC status 0 or
			// 3, the customer, stop status 0 or 3, the plant and today's date.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, customerId);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, plantId);
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (rs.next()){
				return ABSDateUtils.fromDateToLong(rs.getDate(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// When nothing matches, or an error is handled, tomorrow's date is returned in place of a
		// found one.
		return ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now().plusDays(1)));
		
	}

	/**
	 * returns driving date of routecontrol
	 * @param routeControlID
	 * @return
	 * @throws ServerArchipelException 
	 */
	public Date getDrivingDate(long routeControlID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sql = "select rc.drivingdate "
				+ "  from routecontrol rc "
				+ " where rc.routecontrol_id = ?";

		try{

			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getDate(1);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		// Null is returned when the route control id has no row.
		return null;

	}

	private List<Long> getInternalBUListForRouteControl(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> internalBUList = new ArrayList<Long>();
		try{
			String sqlStatement = "select RBU.INTERNALPROCESSINGBU_ID"
					+ " from ROUTECONTROLINTERNALBU RBU"
					+ " where RBU.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			while (rs.next()){
				internalBUList.add(rs.getLong(1));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return internalBUList;
	}

	public void updateSettlementStatusNotStartedUsingTheBatchID(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "update  ROUTECONTROL RC\n" + 
					" set RC.SETTLEMENTSTATUS = ? "
					+ " where exists ( select 1 from ROUTECONTROLEXTRAINFO RCE where RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and RCE.VERTEXPOSTINGBATCHID = ? )";

			stmt = con.prepareStatement(sqlStatement);
			// Every route control linked through its extra info to this posting batch gets
			// settlement status 1.
			stmt.setLong(1, 1L);
			stmt.setLong(2, batchID);
			stmt.executeUpdate();
		}catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(stmt);
		}
	}

	public long getRouteControlForVBC(long vertexBatchID, boolean lock) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			// With lock set the rows are locked with "for update nowait", so a row already locked
			// by another session makes the query fail at once instead of waiting; the failure goes
			// to the handler and -1 follows.
			String sqlStatement = "select ROUTECONTROL_ID "+ 
					"  from ROUTECONTROL RC "
					+ " where exists "
					+ " (select 1 "
					+ "    from ROUTECONTROLEXTRAINFO RCE "
					+ "   where RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
					+ "      and RCE.VERTEXQUOTEBATCHID = ?) "
					+(lock ?"for update nowait":"");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, vertexBatchID);
			rs = stmt.executeQuery();
			// Only the first matching route control is returned; -1 when there is none.
			if (rs.next())
				return rs.getLong(1);

		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return -1;

	}

	public boolean hasCustomerAnUnsettledGeneratedInvoiceOnARouteOnRA(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Counts this customer's bill-to invoices of type 1 with real collection type 1 whose
		// route control has pocket PC status 1; any count above zero gives true.
		String sqlStatement = "select count(1)\n" + 
				"  from INVOICEHEADER IH\n" + 
				"  join ROUTECONTROL RC\n" + 
				"    on IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
				"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" + 
				"   and IH.INVOICETYPE = ?\n" + 
				"   and RC.POCKETPCSTATUS = ?\n" + 
				"   and IH.REALCOLLECTIONTYPE = ?";

		try{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, 1L);
			stmt.setLong(3, 1L);
			stmt.setLong(4, 1L);
			rs = stmt.executeQuery();
			if (rs.next())
				return (rs.getLong(1) > 0);

		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public List<RouteControl> getAllRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<RouteControl>();
		try {
			// Candidates are route controls of automatic-settlement routes in the session plant
			// with settlement status 1 and pocket PC status 2, newest id first.
			String sqlStatement =	"select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER \r\n" + 
					"  from ROUTECONTROL RC \r\n" + 
					"  join ROUTE R \r\n" + 
					"    on R.ROUTE_ID = RC.ROUTE_ID \r\n" + 
					" where R.AUTOMATICSETTLEMENT = 'Y' \r\n" + 
					"   and RC.SETTLEMENTSTATUS = ? \r\n" + 
					"   and RC.POCKETPCSTATUS = ? \r\n" + 
					"   and RC.PLANT_ID = ? \r\n" + 
					" order by RC.ROUTECONTROL_ID desc ";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()){
				RouteControl routeControl = new RouteControl(rs.getLong(1));
				routeControl.setDrivingDate(rs.getDate(2));
				routeControl.setRoute(new Route());
				// Only the route number is loaded into a new Route; its other fields stay unset.
				routeControl.getRoute().setRouteNumber(rs.getInt(3));
				result.add(routeControl);
			}

		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public void loadSalesNoteCustomerList(RouteControl routeControl,  long invoiceBU) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList salesNoteCustomerList = new ArrayList();
		try{
			long statusPackingNoteID = appServerCache.getStatusID("PN", "10", 	getSession().getLocale());
			long statusInProgressID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			long statusProcessedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			// Collects the customer of each packing note with origin 11 in one of the three status
			// codes for this business unit and route control; a customer appears once per matching
			// note, so duplicates are possible.
			String sqlStatement = "select C.CUSTOMER_ID " + 
					"  from PACKINGNOTE PN " + 
					"  join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID " + 
					"  join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID " + 
					"  join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID " + 
					"  join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID " + 
					" where PN.ORIGIN = ? "
					+ "   and PN.STATUS_ID in (?, ?, ?) "
					+ "   and PN.PROCESSBUSINESSUNIT_ID = ? "
					+ "   and PN.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 11);
			stmt.setLong(2, statusPackingNoteID);
			stmt.setLong(3, statusInProgressID);
			stmt.setLong(4, statusProcessedID);
			stmt.setLong(5, invoiceBU);
			stmt.setLong(6, routeControl.getID());
			rs = stmt.executeQuery();
			while (rs.next()){
				salesNoteCustomerList.add(rs.getLong(1));
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		// The list is set even after a handled error, so the route control then gets whatever was
		// read, possibly an empty list.
		routeControl.setSalesNoteCustomerList(salesNoteCustomerList);
	}

}
