package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

	private Map<Long, Double> getRouteControlProcessedPNPercetange(long plantID, boolean servicedPlant) throws ServerArchipelException {
		Map<Long, Double> routeControlPnPercentage = new HashMap<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {					
			// Status codes are resolved to IDs through the cache for the session locale and
			// concatenated into the SQL as numbers, so only the plant and business unit ids are
			// bound parameters.
			final long packingNoteStatusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			final long packingNoteStatusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
			final long packingNoteStatusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			
			// The sum/count is a fraction between 0 and 1, not a percentage: 3 of 4 packing notes
			// completed or packed gives 0.75. Cancelled notes are excluded from both numerator and
			// denominator.
			String sqlStatement = "select RC.ROUTECONTROL_ID,\r\n" + 
								"       sum(case when PN.STATUS_ID in("+ packingNoteStatusCompleted + ", " + packingNoteStatusPacked + ") then 1 else 0 end) / count(*)\r\n" + 
								"  from ROUTECONTROL RC\r\n" + 
								"  join ROUTE R\r\n" + 
								"    on RC.ROUTE_ID = R.ROUTE_ID\r\n" + 
								"  join STOP SP\r\n" + 
								"    on RC.ROUTECONTROL_ID = SP.ROUTECONTROL_ID\r\n" + 
								"  join PACKINGNOTE PN\r\n" + 
								"    on SP.STOP_ID = PN.STOP_ID\r\n" + 
								(servicedPlant ? "join ROUTECONTROLINTERNALBU RBU on RBU.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
								"\t\t\t\tand RBU.INTERNALPROCESSINGBU_ID = ?\r\n" : "") + 
								"   where R.PLANT_ID = ?\r\n" + 
								"   and PN.STATUS_ID != " + packingNoteStatusCancelled + "\r\n" + 
								"   and SP.STATUS not in ( 1 , 2 ) \r\n" + 
								(servicedPlant ? "and exists\r\n" + 
								"      (select 1\r\n" + 
								"               from CUSTOMERACTIVITIES CA\r\n" + 
								"              where CA.CUSTOMER_ID = SP.CUSTOMER_LINK_ID\r\n" + 
								"                and CA.INTERNALPROCESSINGBU_ID = ?)\r\n" : "") + 
								(servicedPlant ? " and RBU.PACKINGSTATUS " : "and RC.PACKINGSTATUS ") + " = 3\r\n" + 
								" group by RC.ROUTECONTROL_ID";
			
			// Placeholder order follows the SQL text: with servicedPlant it is business unit
			// (join), plant, business unit (exists subquery); without it only the plant. Changing
			// the string layout means changing this binding order too.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (servicedPlant) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			stmt.setLong(index, plantID);
			if (servicedPlant) {
				index++;
				stmt.setLong(index, getSession().getCurrentBusinessUnit().getID());
			}
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// Route controls with no matching packing notes never get a row, so callers must
				// treat a missing key as no data rather than zero.
				routeControlPnPercentage.put(rs.getLong(1), rs.getDouble(2));
			}
			
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return routeControlPnPercentage;
	} 
	
	/**
	 * Remove some columns that are not necessary to render 
	 */
	private static void removeSelectionCriteriaVisibleColumns(SelectionCriteria sc) {
		// Values are boxed so List.remove removes the element with that value instead of the
		// element at that position.
		sc.getVisibleColumns().remove(Integer.valueOf(2)); // RouteNumber
		sc.getVisibleColumns().remove(Integer.valueOf(49)); // isSpareRoute
		sc.getVisibleColumns().remove(Integer.valueOf(9));
		sc.getVisibleColumns().remove(Integer.valueOf(10));
		sc.getVisibleColumns().remove(Integer.valueOf(8));
		sc.getVisibleColumns().remove(Integer.valueOf(7));
		sc.getVisibleColumns().remove(Integer.valueOf(6));
		sc.getVisibleColumns().remove(Integer.valueOf(4));
		sc.getVisibleColumns().remove(Integer.valueOf(44));
		sc.getVisibleColumns().remove(Integer.valueOf(31));
		sc.getVisibleColumns().remove(Integer.valueOf(82)); // reliefDriver
		sc.getVisibleColumns().remove(Integer.valueOf(81));
 
	}
	
	/**
	 * Add to the selection criteria some columns that are necessary to do different functionalities 
	 */
	private void addSelectionCriteriaVisibleColumns(SelectionCriteria sc) {
		
		// Columns 56 and 57 are counts needed beside column 58, and 59/60 beside 61, so they are
		// added whenever the dependent column is shown.
		if (sc.getVisibleColumns().contains(58)) {
			addVisibleColumnToSelectionCriteria(sc, 56);
			addVisibleColumnToSelectionCriteria(sc, 57);
		}
		if (sc.getVisibleColumns().contains(61)) {
			addVisibleColumnToSelectionCriteria(sc, 59);
			addVisibleColumnToSelectionCriteria(sc, 60);
		}
		// Column 64 pulls in 62 and 60; 60 may already have been added by the 61 branch, which the
		// contains check absorbs.
		if (sc.getVisibleColumns().contains(64)) {
			addVisibleColumnToSelectionCriteria(sc, 62);
			addVisibleColumnToSelectionCriteria(sc, 60);
		}
		addVisibleColumnToSelectionCriteria(sc,69);
		addVisibleColumnToSelectionCriteria(sc,70);
		addVisibleColumnToSelectionCriteria(sc,71);//EXPENSEPARKING
		addVisibleColumnToSelectionCriteria(sc,72);//EXPENSETOLLS
		addVisibleColumnToSelectionCriteria(sc,73);//EXPENSEFUEL
		addVisibleColumnToSelectionCriteria(sc,74);//EXPENSEREPAIR
		addVisibleColumnToSelectionCriteria(sc,75);//EXPENSEFOOD
		addVisibleColumnToSelectionCriteria(sc,76);//EXPENSELODGING
		addVisibleColumnToSelectionCriteria(sc,77);
		addVisibleColumnToSelectionCriteria(sc,78);
		addVisibleColumnToSelectionCriteria(sc,79);//ANDROIDVERSION
	}
	
	/**
	 * Keeps the visible column list free of duplicates; adding an index already present is a
	 * no-op.
	 */
	private void addVisibleColumnToSelectionCriteria(SelectionCriteria sc, int visibleColum) {
		if (!sc.getVisibleColumns().contains(visibleColum)) {
			sc.getVisibleColumns()
				.add(visibleColum);
		}
	}	
	
	/**
	 * Returns per route control id
	 * 1: If there are DN not assigned not linkable 
	 * 2: If there are DN not assigned that are linkable 
	 * Route controls without DN not assigned have no entry.
	 */
	private Map<Long, Integer> getDnNotAssignedForRouteControl(List<Long> routeControlIds) throws ServerArchipelException {
		
		Map<Long, Integer> dnNotAssignedByRouteControlId = new HashMap<>();
		
		// A null or empty id list returns an empty map without querying, which also avoids an
		// empty IN clause.
		if (ABSCollectionsUtils.isEmpty(routeControlIds)) {
			return dnNotAssignedByRouteControlId;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			long statusPackingNote =appServerCache.getStatusID("PN", "10", getSession().getLocale());
			long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			
			String sqlStatement =
					 "with PNINFO as \n" + 
					 " (select P.DELIVERYPOINT_ID, P.DELIVERYDATE, BU.PLANT_ID \n" +
					 "    from PACKINGNOTE P, BUSINESSUNIT BU \n" +
					 "   where P.ROUTECONTROL_ID is null \n" + 
					 "     and P.STOP_ID is null \n" + 
					 "     and P.INVOICESTATUS = 0 \n" + 
					 "     and P.STATUS_ID in (" + statusPackingNote + ", " + statusInProgress + ", " + statusPrinted + ") \n" +
					 "     and P.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID) \n" +
					 "select RC.ROUTECONTROL_ID,\n" + 
					 "       max(case \n" + 
					 "             when (RC.DRIVINGDATE > PN.DELIVERYDATE) then 1 \n" + 
					 "             when (RC.DRIVINGDATE < PN.DELIVERYDATE) then -1 \n" + 
					 "             else 0 \n" + 
					 "           end) \n" +
					 "  from ROUTECONTROL RC, STOP S, PNINFO PN \n" +
					 " where RC.ROUTECONTROL_ID in (" + getParams(routeControlIds.size()) + ") \n" + 
					 "   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" + 
					 "   and S.STATUS in (0, 3) \n" + 
					 "   and PN.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID \n" + 
					 "   and RC.PLANT_ID = PN.PLANT_ID \n" + 
					 "   and (RC.DRIVINGDATE >= PN.DELIVERYDATE or RC.DRIVINGDATE >= ?) \n" +
					 " group by RC.ROUTECONTROL_ID";
	
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			for (long routeControlID : routeControlIds) {
				stmt.setLong(index++, routeControlID);
			}
	
			// Bound after all ids because this placeholder comes last in the statement; today's
			// date is taken from the server clock.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				long routeControlId = rs.getLong(1);
				int dnNotAssigned = rs.getInt(2);
				// The SQL yields the largest date comparison per route control: 1 when driving
				// date is after some delivery date, 0 when equal, -1 only when every matching note
				// is delivered later. Any value of 0 or more maps to 2 (linkable), -1 maps to 1
				// (not linkable).
				dnNotAssignedByRouteControlId.put(routeControlId, dnNotAssigned >= 0 ? 2 : 1);
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dnNotAssignedByRouteControlId;
	}
	
	/**
	 * Returns true if at least one route control has DN not assigned and flags each matching
	 * element in rclist. Elements whose row is missing keep their previous flag.
	 */
	public boolean calculateDnNotLinked(ArrayList<RouteControl> rclist) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		
		boolean notLinked = false;
		
		String sqlStatement = 
				"select RC.ROUTECONTROL_ID, F_ASSIGNEDDN(RC.ROUTECONTROL_ID)\n" +
						"from ROUTECONTROL rc\nwhere " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", rclist.size());
		
		List<Long> routeControlIDList = rclist.stream()
				.map(RouteControl::getID)
				.collect(Collectors.toList());

		try {
			stmt = con.prepareStatement(sqlStatement);
			for (int i = 0; i < routeControlIDList.size(); i++) {
				stmt.setLong(idx++, routeControlIDList.get(i));
			}
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				
				// Relies on RouteControl equality by ID; a returned id that is absent from rclist
				// makes indexOf return -1 and get throws, which is then routed to the exception
				// handler.
				rclist.get(rclist.indexOf(new RouteControl(rs.getLong(1)))).setDnNotAssigned(rs.getInt(2) > 0);
				if (rs.getInt(2) > 0)
					notLinked = true;
			}

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return notLinked;
	}

	public void calculateDnNotLinkedForOneRoute(RouteControl routeControl) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = 
				"select F_ASSIGNEDDN(RC.ROUTECONTROL_ID)\r\n" + 
						"  from ROUTECONTROL RC\r\n" + 
						" where RC.ROUTECONTROL_ID = ?";
		
	
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControl.getID());
			
			
			rs = stmt.executeQuery();
			// Only ever sets the flag to true; a result of zero or no row leaves the existing
			// value unchanged.
			if (rs.next() && (rs.getInt(1) > 0))
				routeControl.setDnNotAssigned(true);

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}	
	
	@Override
	public String getDBColumnNameByIndex(int index) {

		long languageID = getSession().getCurrentLanguage().getID();

		switch(index) {
			case 0:
				return "A.DRIVINGDATE";
			case 1:
				// Day of week number from the driving date; its numbering depends on the database
				// session's territory setting.
				return "TO_CHAR(A.DRIVINGDATE, 'D')";
			case 2:
				return "ROUTE.ROUTENUMBER";
			case 3:
				return "DEPOT.CODE";
			case 4:
				return "A.PACKINGSTATUS";
			case 5:
				return "A.PACKINGDEADLINE";
			case 6:
				return "A.SETTLEMENTSTATUS";
			case 7:
				return "A.SOILCOUNTSTATUS";
			case 8:
				return "A.INVOICESGENERATED";
			case 9:
				return "A.ROUTELISTPRINTED";
			case 10:
				return "A.SOILTICKETSPRINTED";
			case 11:
				return "A.DRIVERNUMBER";
			case 12:
				return "A.STARTTIME";
			case 13:
				return "A.RETURNDATE";
			case 14:
				return "A.RETURNTIME";
			case 15:
				return "A.TOTALCHARGEPREBILLED";
			case 16:
				return "A.TOTALCHARGEMINUSADJ";
			case 17:
				return "A.TOTALCHARGEPLUSADJ";
			case 18:
				return "A.TOTALCHARGEUNDELIVERED";
			case 19:
				return "A.TOTALCHARGEPAYTHISAMNT";
			case 20:
				return "A.TOTALCHARGECOLLECTIONS";
			case 21:
				return "A.TOTALCODPREBILLED";
			case 22:
				return "A.TOTALCODMINUSADJ";
			case 23:
				return "A.TOTALCODPLUSADJ";
			case 24:
				return "A.TOTALCODUNDELIVERED";
			case 25:
				return "A.TOTALCODPAYTHISAMNT";
			case 26:
				return "A.TOTALCODDELAYED";
			case 27:
				return "A.TOTALCASHCOLLECTED";
			case 28:
				return "A.VOUCHERAMOUNT";
			case 29:
				return "A.OVERAGEAMOUNT";
			case 30:
				return "A.ORIGINALDRIVINGDATE";
			case 32:
				return "A.SYSTEMUSER_ID";
			case 33:
				return "A.TIMESTAMP";
			case 34:
				return "A.STARTMILEAGE";
			case 35:
				return "A.ENDMILEAGE";
			case 38:
				return "A.ROUTESETTLEMENTPRINTED";
			case 39:
				return "A.ACTIVESTOCKCOMPLETED";
			case 40:
				return "A.EXPORTDATE";
			case 41:
				return "A.BULKPUTUPROUTECOMPLETED";
			case 42:
				return "A.SAFETYREMARKS";
			case 43:
				return "A.TRUCKCODE";
			case 44:
				return "ROUTE.DESCRIPTION";
			case 45: //DeliveryScheme
				return "DS.CODE";
			case 46: //DeliverySchemeDescription
				return getCFsDescriptionSubSelect("DS.DELIVERYSCHEME_ID", "DELIVERYSCHEME", String.valueOf(languageID));
			case 47:
				return "A.DELIVERYNOTESPRINTED";
			case 49:
				return "ROUTE.SPAREROUTE";
			case 50:
				return "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) ";
			case 51:
				return "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";
			case 52:
				// Percentage of countable stops with soil count or inscan started; the first
				// branch returns 0 when there are no such stops, avoiding a division by zero.
				return " ( select case " + 
						"when  (select count(*) from stop st " + 
						"   left outer join routestop rs on st.routestop_id = rs.routestop_id " + 
						"   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) " + 
						"   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) " + 
						" = 0 then 0 " + 
						" else " + 
						"( " + 
						" 100 * (select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) " + 
						" /  (select count(*) from stop st " + 
						"   left outer join routestop rs on st.routestop_id = rs.routestop_id " + 
						"   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) " + 
						"   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) " +  
						" ) " +
						" end from dual) ";
			case 53:
				return "A.SORTINGSTATUS";
			case 54:
				// 1 when every stop has unloading status 1, 3 when every stop has status 3,
				// otherwise 2. A route control with no stops matches the first branch and gives 1.
				return " (select case\n" + 
						"         when (select count(*)\n" + 
						"                  from stop s\n" + 
						"                 where s.unloadingstatus <> 1\n" + 
						"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
						"          1\n" + 
						"          when (select count(*)\n" + 
						"                  from stop s\n" + 
						"                 where s.unloadingstatus <> 3\n" + 
						"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
						"          3\n" + 
						"          else\n" + 
						"          2\n" + 
						"       end from dual) ";
			case 55:
				// Same rule as the unloading summary, applied to stop sorting status.
				return " (select case\n" + 
						"         when (select count(*)\n" + 
						"                  from stop s\n" + 
						"                 where s.sortingstatus <> 1\n" + 
						"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
						"          1\n" + 
						"          when (select count(*)\n" + 
						"                  from stop s\n" + 
						"                 where s.sortingstatus <> 3\n" + 
						"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
						"          3\n" + 
						"          else\n" + 
						"          2\n" + 
						"       end from dual) ";
			case 56: //Bagtags of the route's packing notes (extrabag = N)
				return " (select count(bt.bagtag_id)\n" + 
						"  from bagtag bt, packingnote pn\n" + 
						" where bt.packingnote_id = pn.packingnote_id\n" + 
						"   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') ";
			case 57: //Of which ready (packing note status 30, extrabag = N)
				return " (select count(bt.bagtag_id)\n" + 
						"  from bagtag bt, packingnote pn\n" + 
						" where bt.packingnote_id = pn.packingnote_id\n" + 
						"   and pn.routecontrol_id = A.routecontrol_id\n" + 
						"   and pn.status_id = (select status_id\n" + 
						"                         from status\n" + 
						"                        where statustype = 'PN'\n" + 
						"                          and code = '30') and bt.extrabag = 'N') ";
			case 59: //Pickup Bagtags
				return " (select count(*)\n" + 
						"  from bagtag bt, stop s\n" + 
						" where bt.pickupstop_id = s.stop_id\n" + 
						"   and s.routecontrol_id = A.routecontrol_id) ";
			case 60: //Of which with status = 1
				return " (select count(*)\n" + 
						"  from bagtag bt, stop s\n" + 
						" where bt.pickupstop_id = s.stop_id\n" + 
						"   and s.routecontrol_id = A.routecontrol_id\n" + 
						"   and bt.status = 1) ";
			case 62: // total bagtag (with stop) 
				return " (select count(*)\n" + 
						"  from bagtag bt, stop s\n" + 
						" where bt.stop_id = s.stop_id\n" + 
						"   and s.routecontrol_id = A.routecontrol_id) ";
			case 63: //Of which with status = 1
				return " (select count(*)\n" + 
						"  from bagtag bt, stop s\n" + 
						" where bt.stop_id = s.stop_id\n" + 
						"   and s.routecontrol_id = A.routecontrol_id\n" + 
						"   and bt.status = 1) ";
			case 65:
				return "MNG.EMPLOYEENUMBER";
			case 66:
				return "MNG.NAME";
			case 68:
				return "A.PACKINGNOTEGENERATION";
			case 71:
				return "A.EXPENSEPARKING";
			case 72:
				return "A.EXPENSETOLLS";
			case 73:
				return "A.EXPENSEFUEL";
			case 74:
				return "A.EXPENSEREPAIR";
			case 75:
				return "A.EXPENSEFOOD";
			case 76:
				return "A.EXPENSELODGING";
			case 77:
				return "A.VOUCHERAMOUNT";
			case 79:
				return "A.RAANDROIDVERSION";
			case 80:
				return "A.EMAILSTATUSCNTUSAGERPT";
			case 82:
				return "A.RELIEFDRIVER";
			case 83:
				return "ROUTE.STARTTIME";
			case 84:
				return "ROUTE.ENDTIME";
			case 86: //PackingDayDescription
				// Language id is a number from the session, concatenated directly into the
				// subselect.
				return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = " + languageID + ")";
			case 87: //PackingDay
				return getCFsDescriptionSubSelect("A.PACKINGDAY_ID", "DAY", String.valueOf(languageID));
			case 89: //RouteCode
				return "ROUTE.ROUTECODE";
			case 90: //ReturnStatus
				return "A.RETURNSTATUS";
			case 91: //BulkPackingStatus
				return "RCEI.BULKPACKINGSTATUS";
			case 92: //BulkPackingStart
				return "RCEI.BULKPACKINGSTART";
			case 93: //BulkPackingEnd
				return "RCEI.BULKPACKINGEND";
			case 94: //BulkPackedSystemUser
				return "RCEI.BULKPACKEDSYSTEMUSER_ID";
			case 95: //TruckLoadStatus
				return "RCEI.TRUCKLOADSTATUS";
			case 96: //TruckLoadStart
				return "RCEI.TRUCKLOADSTARTTIMESTAMP";
			case 97: //TruckLoadEnd
				return "RCEI.TRUCKLOADENDTIMESTAMP";
			case 98: //TruckLoaded SystemUser
				return "RCEI.TRUCKLOADEDSYSTEMUSER_ID";
			case 108: //SETTLEMENTORIGIN
				return "A.SETTLEMENTORIGIN";
			case 109: //RouteStartTimeRA
				return " (select max(STARTDOWNLOADTIMESTAMP)       " +
						"from ROUTECONTROLRADOWNLOAD      " +
						"where ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
			case 110: //RouteEndTimeRA
				// End time of the most recent download, found by its maximum start timestamp; two
				// downloads sharing that start timestamp would return more than one row and make
				// the subquery fail.
				return " (select ENDDOWNLOADTIMESTAMP        " +
						"from ROUTECONTROLRADOWNLOAD       " +
						"where ROUTECONTROL_ID = A.ROUTECONTROL_ID         " +
						"and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP)                                         " +
						"from ROUTECONTROLRADOWNLOAD                                        " +
						"where ROUTECONTROL_ID = A.ROUTECONTROL_ID)) ";
			case 111: //DownloadAttempts
				// With no downloads the grouped count returns no row, so the column is null rather
				// than 0.
				return " (select count(ROUTECONTROLRADOWNLOAD_ID)        " +
						"from ROUTECONTROLRADOWNLOAD       " +
						"where ROUTECONTROL_ID = A.ROUTECONTROL_ID       " +
						"group by ROUTECONTROL_ID) ";
			case 112: //FINALIZATIONSTATUS
				return " (select RCEI2.FINALIZATIONSTATUS        " +
						"from ROUTECONTROLEXTRAINFO RCEI2       " +
						"where RCEI2.ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
			default:
		}

		return "";
	}
	
}
