/*
 * Reads and updates truck-loading data for the session's plant: packing notes, their containers,
 * and the route controls (a route on a driving date) they are linked to. Each public method
 * borrows the connection from Transaction and builds its SQL, with some fragments chosen by flags
 * and some constants inserted through formatted(). It binds parameters positionally with a running
 * index, maps rows to DTOs and releases statement and result set in finally. Plant, language, user
 * and plant timezone come from the current session, and dates from the server clock at call time.
 * Errors go to ExceptionHandlerServer.handle, after which query methods fall back to an empty or
 * default result.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.NumberOfNotesAndContainersDTO;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteInfoForFinishingLoadDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.DeadlineDetailsFlags;
import obvatia.rest.client.dtos.DeliveryDayInfo;
import obvatia.rest.client.dtos.truckload.DeliveryNoteDetailsForMoveContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerPNContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerRouteInfo;
import obvatia.rest.client.dtos.truckload.TruckLoadRouteDetails;
import obvatia.rest.client.dtos.truckload.UnlinkedContainersAndNotesInfo;
import obvatia.rest.client.dtos.truckload.UnlinkedNote;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Keeps no per-call state. Every method uses the connection owned by the current transaction and
 * never closes it; only its own statement and result set are passed to DbUtils.close.
 */
@Repository
public class PDTruckLoad implements IPersistenceDelegateBasic {
	
	/**
	 * Fetched again on each use instead of being cached, so plant, language and user follow
	 * whatever ServerSessionMgr reports as current at the moment a query is bound.
	 */
	private static Session getSession() {return ServerSessionMgr.getCurrentSession();}

	// Get Delivery Note Details
	// If linkToRoute is set, other notes sharing a container are counted with delivery dates between D-8 and D+3
	// Otherwise, they are counted from the earlier of the note's delivery date - 1 and today onwards

	public DeliveryNoteDetailsForMoveContainer getDeliveryNoteDetailsForMoveContainer(long packingNoteID, boolean linkToRoute)
			throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// CONTAINERS counts the distinct containers on this note whose type is not excluded
			// from the truck capacity calculation. OTHERNOTES counts other notes that share at
			// least one container with this note: PNC1 holds this note's containers and PNC2
			// matches the same CONTAINER_ID on P2, so each such note is counted once whatever the
			// number of shared containers.
			String sqlStatement =
					"select P.NOTENUMBER,\n"
							+ "       C.CUSTOMER_ID,\n"
							+ "       C.NAME,\n"
							+ "       DLP.DELIVERYPOINT_ID,\n"
							+ "       DLP.DESCRIPTION,\n"
							+ "       (select count(distinct PNC.CONTAINER_ID)\n"
							+ "          from PACKINGNOTECONTAINER PNC\n"
							+ "          join CONTAINERTYPE CT\n"
							+ "            on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\n"
							+ "         where PNC.PACKINGNOTE_ID = P.PACKINGNOTE_ID\n"
							+ "           and CT.EXCLUDEFROMTRUCKCAPACALC = 'N') CONTAINERS,\n"
							+ "       (select count(distinct P2.PACKINGNOTE_ID)\n"
							+ "          from PACKINGNOTE P2\n"
							+ "          join PACKINGNOTECONTAINER PNC1\n"
							+ "            on PNC1.PACKINGNOTE_ID = P.PACKINGNOTE_ID\n"
							+ "          join PACKINGNOTECONTAINER PNC2\n"
							+ "            on PNC2.PACKINGNOTE_ID = P2.PACKINGNOTE_ID\n"
							+ "           and PNC2.CONTAINER_ID = PNC1.CONTAINER_ID\n"
							+ "         where P2.DELIVERYDATE";
			
			// The two branches need different numbers of placeholders. With today being the 10th,
			// linkToRoute counts notes dated from the 2nd to the 13th. Otherwise a note dated the
			// 5th counts others from the 4th onward (its date minus one is earlier than today),
			// and a note dated the 20th counts others from the 10th onward.
			sqlStatement += linkToRoute ? " between TRUNC(?) - 8 and TRUNC(?) + 3 " : " >= LEAST(P.DELIVERYDATE - 1, TRUNC(?))";
			            
			// The inequality keeps the note itself out of its own count, so a note whose
			// containers sit on no other note gets 0.
			sqlStatement += "          and P2.PACKINGNOTE_ID <> P.PACKINGNOTE_ID) OTHERNOTES\n"
							+ " from PACKINGNOTE P\n"
							+ " join DISTRIBUTIONPOINT DP\n"
							+ "   on DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID\n"
							+ " join DEPARTMENT DE\n"
							+ "   on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
							+ " join CUSTOMER C\n"
							+ "   on C.CUSTOMER_ID = DE.CUSTOMER_ID\n"
							+ " join DELIVERYPOINT DLP\n"
							+ "   on DLP.DELIVERYPOINT_ID = P.DELIVERYPOINT_ID\n"
							+ "where P.PACKINGNOTE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			
			// Binding order follows the placeholders: one or two copies of today for the date
			// window, then the note id, which is always last.
			int index = 1;
			var currentDate = Date.valueOf(LocalDate.now());

			if (linkToRoute) {
				stmt.setDate(index++, currentDate);
			}
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, packingNoteID);
			rs = stmt.executeQuery();
			
			// The query is keyed by PACKINGNOTE_ID, so at most one row comes back. Because all
			// four joins are inner, a note that lacks a distribution point, department, customer
			// or delivery point yields no row. Columns are read in select-list order.
			if (rs.next()) {
				index = 1;
				DeliveryNoteDetailsForMoveContainer deliveryNoteDetailsForMoveContainer = new DeliveryNoteDetailsForMoveContainer(); 
				deliveryNoteDetailsForMoveContainer.setPackingNoteNumber(rs.getLong(index++));
				deliveryNoteDetailsForMoveContainer.setCustomerID(rs.getLong(index++));
				deliveryNoteDetailsForMoveContainer.setCustomerName(rs.getString(index++));
				deliveryNoteDetailsForMoveContainer.setDeliveryPointID(rs.getLong(index++));
				deliveryNoteDetailsForMoveContainer.setDeliveryPointDescription(rs.getString(index++));
				deliveryNoteDetailsForMoveContainer.setNumberOfLinkedContainers(rs.getInt(index++));
				deliveryNoteDetailsForMoveContainer.setNumberOfOtherLinkedPackingNotes(rs.getInt(index));
				return deliveryNoteDetailsForMoveContainer;
			}

		} catch (Exception e) {
			// If the handler returns instead of throwing, control falls through to the null return
			// below, the same result as an unknown note.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	// Get Possible Visits For Move Container

	public List<TruckLoadManagerRouteInfo> getPossibleVisitsForMoveContainer(long customerID, long deliveryPointID,
			long packingNoteID, boolean planned)
			throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Created before the try so that the caller receives an empty list rather than null when
		// nothing matches or the query fails.
		List<TruckLoadManagerRouteInfo> truckLoadManagerRouteInfoList = new ArrayList<TruckLoadManagerRouteInfo>();

		try {
			// The planned flag changes both the date filter and the number of date placeholders,
			// so the bindings below must follow the same flag.
			String sqlStatement = getSQLQueryForPossibleVisitsForMoveContainer(planned);
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			// Order is language for the day-name join, then one timestamp (planned) or two (date
			// range start and end), plant, customer, delivery point and finally the note whose
			// current route control is excluded. TRUNC in the SQL cuts each timestamp down to its
			// day.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			if (!planned) stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getCurrentPlantID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, deliveryPointID);
			stmt.setLong(index, packingNoteID);
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				TruckLoadManagerRouteInfo truckLoadManagerRouteInfo = new TruckLoadManagerRouteInfo();
				
				index = 1;
				truckLoadManagerRouteInfo.setRouteControlID(rs.getLong(index++));
				// The driving date is handed on as the long form produced by ABSDateUtils, the
				// same form that fromLongToDate turns back into a date in
				// getRoutesDetailsPerDeliveryDay.
				truckLoadManagerRouteInfo.setDrivingDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				truckLoadManagerRouteInfo.setDayName(rs.getString(index++));
				truckLoadManagerRouteInfo.setRouteID(rs.getLong(index++));
				truckLoadManagerRouteInfo.setRouteNumber(rs.getLong(index++));
				truckLoadManagerRouteInfo.setRouteDescription(rs.getString(index++));
				truckLoadManagerRouteInfo.setTruckCapacity(rs.getInt(index++));
				truckLoadManagerRouteInfo.setNeededCapacity(rs.getInt(index));
				
				truckLoadManagerRouteInfoList.add(truckLoadManagerRouteInfo);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return truckLoadManagerRouteInfoList;
	}
	
	/**
	 * Planned mode lists route controls driving today or later that already have a stop for the
	 * customer, either at the given delivery point or with no delivery point. Otherwise it lists
	 * route controls driving today or tomorrow that have no such stop. Both modes keep only the
	 * current plant and non-spare routes. A start time must be unset or equal to the route's
	 * default, and the truck load status must be below 3, with a missing extra-info row counting
	 * as 0. The route control the note already sits on is left out.
	 */
	private static String getSQLQueryForPossibleVisitsForMoveContainer(boolean planned) {
		// TRUCKCAPACITY is the truck's maximum minus the route's deduction, for example 20 - 2 =
		// 18; without a matching truck it is null and is read as 0. NEEDEDCAPACITY counts distinct
		// containers on notes with status code 25 or 30 linked to that route control. The NVL to
		// -1 lets an unlinked note exclude nothing, while an unknown note id makes the subquery
		// null and the comparison drops every row.
		return
			"select RC.ROUTECONTROL_ID,\n"
			+ "       RC.DRIVINGDATE,\n"
			+ "       DD.DESCRIPTION DAYNAME,\n"
			+ "       RC.ROUTE_ID,\n"
			+ "       RT.ROUTENUMBER,\n"
			+ "       RT.DESCRIPTION as ROUTEDESC,\n"
			+ "       TR.MAXCONTAINERS - RT.QTYDEDUCTFROMTRUCKCAPA TRUCKCAPACITY,\n"
			+ "       (select count(distinct PNC.CONTAINER_ID)\n"
			+ "          from PACKINGNOTECONTAINER PNC\n"
			+ "          join PACKINGNOTE P\n"
			+ "            on P.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\n"
			+ "          join STATUS S\n"
			+ "            on S.STATUS_ID = P.STATUS_ID\n"
			+ "          join CONTAINERTYPE CT\n"
			+ "            on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\n"
			+ "         where P.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
			+ "           and S.CODE in (25, 30)\n"
			+ "           and CT.EXCLUDEFROMTRUCKCAPACALC = 'N') NEEDEDCAPACITY\n"
			+ "  from ROUTECONTROL RC\n"
			+ "  join ROUTE RT\n"
			+ "    on RT.ROUTE_ID = RC.ROUTE_ID\n"
			+ "  left outer join ROUTECONTROLEXTRAINFO RCE\n"
			+ "    on RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
			+ "  left outer join TRUCK TR\n"
			+ "    on TR.PLANT_ID = RC.PLANT_ID\n"
			+ "   and TR.CODE = RC.TRUCKCODE\n"
			+ "  left outer join DAY_DESC DD\n"
			+ "    on DD.DAY_ID = GETABSDAYNUMBER(RC.DRIVINGDATE)\n"
			+ "   and DD.LANGUAGE_ID = ?\n"
			+ " where " + (planned ? "RC.DRIVINGDATE >= TRUNC(?)" : "RC.DRIVINGDATE between TRUNC(?) and TRUNC(?) + 1")
			+ "\n   and RC.PLANT_ID = ?\n"
			+ "   and RT.SPAREROUTE = 'N'\n"
			+ "   and (RC.STARTTIME is null or RC.STARTTIME = RT.STARTTIME)\n"
			+ "   and NVL(RCE.TRUCKLOADSTATUS, 0) < 3\n"
			+ "   and " + (planned ? "" : "not ") + "exists\n"
			+ " (select 1\n"
			+ "          from STOP\n"
			+ "         where STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
			+ "           and STOP.CUSTOMER_LINK_ID = ?\n"
			+ "           and (STOP.DELIVERYPOINT_ID = ? or STOP.DELIVERYPOINT_ID is null))\n"
			+ "   and RC.ROUTECONTROL_ID <> (select NVL(PN.ROUTECONTROL_ID, -1)\n"
			+ "          from PACKINGNOTE PN\n"
			+ "         where PN.PACKINGNOTE_ID = ?)\n"
			+ " order by RC.DRIVINGDATE, RT.ROUTENUMBER asc";
	}

	// counts the packing notes of the current plant that are not linked to a route (delivery dates between D-8 and D+3)
	// and their containers, leaving out container types excluded from the truck capacity calculation
	public UnlinkedContainersAndNotesInfo getNumberOfUnlinkedContainersAndNotes()
			throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Returned as is if the query fails.
		UnlinkedContainersAndNotesInfo unlinkedContainersAndNotesInfo = new UnlinkedContainersAndNotesInfo();
		
		try {
			// Left joins keep notes without containers in NOTES, while the CASE yields null for
			// missing containers or excluded types and count ignores nulls. Example: note A
			// holding a counted container X and an excluded container Y, plus note B with no
			// containers, gives NOTES 2 and CONTAINERS 1.
			String sqlStatement =
							"select count(distinct PN.PACKINGNOTE_ID) NOTES,\n"
							+ "       count(distinct case\n"
							+ "               when CT.EXCLUDEFROMTRUCKCAPACALC = 'N' then\n"
							+ "                PNC.CONTAINER_ID\n"
							+ "               else\n"
							+ "                null\n"
							+ "             end) CONTAINERS\n"
							+ "  from PACKINGNOTE PN\n"
							+ "  join STATUS S\n"
							+ "    on S.STATUS_ID = PN.STATUS_ID\n"
							+ "  join BUSINESSUNIT BU\n"
							+ "    on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID\n"
							+ "  left outer join PACKINGNOTECONTAINER PNC\n"
							+ "    on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
							+ "  left outer join CONTAINERTYPE CT\n"
							+ "    on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\n"
							+ " where BU.PLANT_ID = ?\n"
							+ "   and PN.ROUTECONTROL_ID is null\n"
							+ "   and S.CODE in (%s, %s)\n"
							+ "   and PN.DELIVERYDATE between TRUNC(?) - 8 and TRUNC(?) + 3";


			// The status codes are written into the text unquoted as numbers, not bound, so only
			// the plant and the two date bounds remain as parameters.
			sqlStatement = sqlStatement.formatted("25", "30");
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			var currentDate = Date.valueOf(LocalDate.now());
			
			// Plant first, then today twice for the lower and upper bound of the window from today
			// minus 8 to today plus 3.
			stmt.setLong(index++, getSession().getCurrentPlantID());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index, currentDate);
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY always returns exactly one row, so no check is needed;
			// with nothing matching both counts are 0.
			rs.next();
			index = 1;
			unlinkedContainersAndNotesInfo.setNumberOfUnlinkedNotes(rs.getInt(index++));
			unlinkedContainersAndNotesInfo.setNumberOfUnlinkedContainers(rs.getInt(index));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return unlinkedContainersAndNotesInfo;
	}

	// Get Routes Details per Delivery Day
	
	public List<TruckLoadRouteDetails> getRoutesDetailsPerDeliveryDay(long deliveryDateNumber)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TruckLoadRouteDetails> routesInfoList = new ArrayList<TruckLoadRouteDetails>();
		
		// The shared SQL ends with the day-name language placeholder, so the language is parameter
		// 1 and the appended filters follow it. Ordering by the start time's time of day puts
		// routes without a start time last, with ties broken by route number.
		String sql = getSQLToLoadRoutesPerDayForTruckLoad() 
					 + "where RC.DRIVINGDATE = ?\n"
					 + "  and RC.PLANT_ID = ?\n"
					 + "  and RT.SPAREROUTE = 'N'\n"
					 + "order by to_char(ROUTE_START_TIME, 'hh24miss') asc nulls last, RT.ROUTENUMBER asc\n";
	
		try {
			stmt = con.prepareStatement(sql);
			
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Turns the caller's long form back into a java.sql.Date, so the equality test against
			// RC.DRIVINGDATE works on whole days.
			Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateNumber);
			stmt.setDate(index++, deliveryDate);
			stmt.setLong(index, getSession().getCurrentPlantID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				TruckLoadRouteDetails routeDetails = extractTruckLoadRouteDetailsFromResultSet(rs);
				routesInfoList.add(routeDetails);
			}
		} catch (SQLException e) {
			// Only SQLException reaches the handler here; a runtime exception from the session
			// lookups propagates to the caller.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return routesInfoList;
	}
	
	// extracts the route details of the current row
	// both the general route start time and the route control start time are converted using the plant timezone

	private static TruckLoadRouteDetails extractTruckLoadRouteDetailsFromResultSet(ResultSet rs) throws SQLException {
		// Column positions must match the select list of getSQLToLoadRoutesPerDayForTruckLoad one
		// for one, 18 columns in all; adding a column there means shifting every read after it.
		TruckLoadRouteDetails routeDetails = new TruckLoadRouteDetails();
		int index = 1;
		routeDetails.setRouteControlID(rs.getLong(index++));
		// Kept as a Date because both start times are time-of-day values that only become instants
		// when combined with this driving date.
		Date deliveryDate = rs.getDate(index++);
		routeDetails.setDeliveryDate(ABSDateUtils.fromDateToLong(deliveryDate));
		routeDetails.setDayName(rs.getString(index++));
		
		// The route's default start time is joined to the driving date and converted with the
		// plant timezone. This gives a UTC value the client can compare with the route control's
		// own start time below.
		Time routeStartTime = rs.getTime(index++);
		Timestamp routeStartTimestamp = ABSDateUtils.getSQLTimestamp(deliveryDate, routeStartTime);
		String plantTimezone = getSession().getCurrentBusinessUnit().getPlant().getTimezone();
		routeDetails.setRouteStartTime(ABSDateUtils.fromTimestampToUTCJavaScriptLong(routeStartTimestamp, plantTimezone));
		
		routeDetails.setRouteNumber(rs.getInt(index++));
		routeDetails.setRouteDescription(rs.getString(index++));
		routeDetails.setRouteID(rs.getLong(index++));
		
		Time routeControlStartTime = rs.getTime(index++);
		Timestamp routeControlStartTimestamp = ABSDateUtils.getSQLTimestamp(deliveryDate, routeControlStartTime);
		routeDetails.setRouteControlStartTime(ABSDateUtils.fromTimestampToUTCJavaScriptLong(routeControlStartTimestamp, plantTimezone));
		
		// TRUCKLOADSTATUS comes from a left join, and JDBC getInt returns 0 for SQL NULL, so a
		// route control without an extra-info row reports status 0. Missing truck values
		// (capacity, max weight) and an empty ACTUALWEIGHT likewise read as 0.
		routeDetails.setTruckLoadStatus(rs.getInt(index++));
		routeDetails.setPackingStatus(rs.getInt(index++));
		routeDetails.setTruckCode(rs.getString(index++));
		routeDetails.setTruckDescription(rs.getString(index++));
		routeDetails.setDriver(rs.getString(index++));
		routeDetails.setTruckCapacity(rs.getInt(index++));
		routeDetails.setMaxWeight(rs.getDouble(index++));
		routeDetails.setNeededCapacity(rs.getInt(index++));
		routeDetails.setNotesToPack(rs.getInt(index++));
		routeDetails.setActualWeight(rs.getDouble(index));
		return routeDetails;
	}
	
	
	/**
	 * Loads one route control by id through the same SQL and mapper as the per-day list, but
	 * without the plant and spare-route filters that list applies.
	 */
	public TruckLoadRouteDetails getRouteDetails(long routeControlID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The appended id is parameter 2, after the language placeholder that ends the shared SQL.
		String sql = getSQLToLoadRoutesPerDayForTruckLoad() 
					 + " where RC.ROUTECONTROL_ID = ?";
	
		try {
			stmt = con.prepareStatement(sql);
			
			int index = 1;
			
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, routeControlID);
			
			rs = stmt.executeQuery();

			// Keyed by ROUTECONTROL_ID, so at most one row exists.
			if (rs.next())
				return extractTruckLoadRouteDetailsFromResultSet(rs);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// An unknown id gives an empty DTO rather than null, unlike
		// getDeliveryNoteDetailsForMoveContainer.
		return new TruckLoadRouteDetails();
	}
	
	// used for getRouteDetails and getRoutesDetailsPerDeliveryDay methods
	private static String getSQLToLoadRoutesPerDayForTruckLoad() {
		// The six %s slots are filled in order. NEEDEDCAPACITY counts distinct non-excluded
		// containers for status codes 25 and 30, NOTESTOPACK counts notes for codes 10 and 20, and
		// ACTUALWEIGHT uses codes 25 and 30 again. The day-name language is the only placeholder
		// and comes last, so callers append their WHERE clause after it.
		return
			("select RC.ROUTECONTROL_ID,\n"
			+ "      RC.DRIVINGDATE,\n"
			+ "      DD.DESCRIPTION DAYNAME,\n"
			+ "      RT.STARTTIME AS ROUTE_START_TIME,\n"
			+ "      RT.ROUTENUMBER,\n"
			+ "      RT.DESCRIPTION AS ROUTEDESC,\n"
			+ "      RC.ROUTE_ID,\n"
			+ "      RC.STARTTIME AS ROUTE_CONTROL_START_TIME,\n"
			+ "      RCE.TRUCKLOADSTATUS,\n"
			+ "      RC.PACKINGSTATUS,\n"
			+ "      RC.TRUCKCODE,\n"
			+ "      TR.DESCRIPTION TRUCKDESCRIPTION,\n"
			+ "      E.NAME DRIVER,\n"
			+ "      TR.MAXCONTAINERS - RT.QTYDEDUCTFROMTRUCKCAPA TRUCKCAPACITY,\n"
			+ "      TR.MAXWEIGHT,\n"
			+ "      (select count(distinct(PNC.CONTAINER_ID))\n"
			+ "         from PACKINGNOTECONTAINER PNC\n"
			+ "         join PACKINGNOTE P\n"
			+ "           on P.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\n"
			+ "         join STATUS S\n"
			+ "           on S.STATUS_ID = P.STATUS_ID\n"
			+ "         join CONTAINERTYPE CT\n"
			+ "           on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\n"
			+ "        where P.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
			+ "          and S.CODE IN (%s, %s)\n"
			+ "          and CT.EXCLUDEFROMTRUCKCAPACALC = 'N') NEEDEDCAPACITY,\n"
			+ "      (select count(1)\n"
			+ "         from PACKINGNOTE P\n"
			+ "         join STATUS S\n"
			+ "           on S.STATUS_ID = P.STATUS_ID\n"
			+ "        where P.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
			+ "          and S.CODE IN (%s, %s)\n"
			+ "       ) NOTESTOPACK,\n"
			
			// weight calculated for each container individually, and not added to all containers of the package
			
			+ "      (select round(sum(WEIGHT_BY_CONTAINER.WEIGHT), 2) as TOTAL_WEIGHT\n"
			+ "        from (select round(sum(greatest(PNC.GROSSWEIGHT, PNC.TAREWEIGHT) - least(PNC.GROSSWEIGHT, PNC.TAREWEIGHT)) +\n"
			+ "                         nvl(C.TAREWEIGHT, CT.DEFAULTTARAWEIGHT * count(case when C.CONTAINER_ID is null then 1 end))\n"
			+ "                         ) as WEIGHT\n"
			+ "              from PACKINGNOTECONTAINER PNC\n"
			+ "              left outer join CONTAINER C\n"
			+ "                on C.CONTAINER_ID = PNC.CONTAINER_ID\n"
			+ "              left outer join CONTAINERTYPE CT\n"
			+ "                on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\n"
			+ "              join PACKINGNOTE P\n"
			+ "                on P.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\n"
			+ "              join STATUS S\n"
			+ "                on S.STATUS_ID = P.STATUS_ID\n"
			+ "             where P.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
			+ "               and S.CODE IN (%s, %s)\n"
			+ "             group by C.CONTAINER_ID,\n"
			+ "                      CT.CONTAINERTYPE_ID,\n"
			+ "                      C.TAREWEIGHT,\n"
			+ "                      CT.DEFAULTTARAWEIGHT) WEIGHT_BY_CONTAINER) ACTUALWEIGHT\n"
			+ " from ROUTECONTROL RC\n"
			+ " join ROUTE RT\n"
			+ "   on RT.ROUTE_ID = RC.ROUTE_ID\n"
			+ " left outer join ROUTECONTROLEXTRAINFO RCE\n"
			+ "   on RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
			+ " left outer join TRUCK TR\n"
			+ "   on TR.PLANT_ID = RC.PLANT_ID\n"
			+ "  and TR.CODE = RC.TRUCKCODE\n"
			+ " left outer join EMPLOYEE E\n"
			+ "   on E.PLANT_ID = RC.PLANT_ID\n"
			+ "  and E.EMPLOYEENUMBER = RC.DRIVERNUMBER\n"
			+ " left outer join DAY_DESC DD\n"
			+ "   on DD.DAY_ID = getabsdaynumber(RC.DRIVINGDATE)\n"
			+ "  and DD.LANGUAGE_ID = ?\n")
			.formatted("25", "30", "10", "20", "25", "30");
	}
	
	// Get Delivery Days
	public List<DeliveryDayInfo> getDeliveryDays() throws ServerArchipelException {
		// Groups the plant's non-spare route controls by driving date from today to today plus 4
		// and returns at most MAX_NR_OF_RETRIEVED_DELIVERY_DAYS of them, earliest first. A day
		// without route controls yields no row.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryDayInfo> truckLoadDeliveryDaysList = new ArrayList<>();
		
		try {
			// A route counts as completed when its truck load status is 3 or its start time is set
			// and differs from the route's default. The percentage is completed over total times
			// 100, rounded: 2 of 7 gives 28.57, so 29. Each group has at least one row, so the
			// division never sees zero.
			String sqlStatement = 
					"select X.DRIVINGDATE,\n"
					+ "      DD.DESCRIPTION DAYNAME,\n"
					+ "      X.TOTAL_ROUTES,\n"
					+ "      X.COMPLETED_ROUTES,\n"
					+ "      ROUND(X.COMPLETED_ROUTES / X.TOTAL_ROUTES * 100) PERCENTAGE\n"
					+ " from (select RC.DRIVINGDATE,\n"
					+ "              count(1) TOTAL_ROUTES,\n"
					+ "              sum(case\n"
					+ "                    when NVL(RCE.TRUCKLOADSTATUS, 0) = %d or\n"
					+ "                         (RC.STARTTIME is not null and\n"
					+ "                          RC.STARTTIME <> R.STARTTIME) then\n"
					+ "                     1\n"
					+ "                    else\n"
					+ "                     0\n"
					+ "                  end) COMPLETED_ROUTES\n"
					+ "         from ROUTECONTROL RC\n"
					+ "         join ROUTE R\n"
					+ "           on R.ROUTE_ID = RC.ROUTE_ID\n"
					+ "         left outer join ROUTECONTROLEXTRAINFO RCE\n"
					+ "           on RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
					+ "        where RC.DRIVINGDATE between TRUNC(?) and TRUNC(?) + 4\n"
					+ "          and R.SPAREROUTE = 'N'\n"
					+ "          and RC.PLANT_ID = ?\n"
					+ "        group by RC.DRIVINGDATE) X\n"
					+ " left outer join DAY_DESC DD\n"
					+ "   on DD.DAY_ID = GETABSDAYNUMBER(X.DRIVINGDATE)\n"
					+ "  and DD.LANGUAGE_ID = ?\n"
					+ "order by X.DRIVINGDATE\n"
					+ "fetch first %d ROWS only\n";
            
			// truck load status 3 counts a route as completed
			sqlStatement = sqlStatement.formatted(
					3,
					MAX_NR_OF_RETRIEVED_DELIVERY_DAYS
			);
            
			stmt = con.prepareStatement(sqlStatement);
            
			int index = 1;
			var today = Date.valueOf(LocalDate.now());
			// Today twice for the range bounds, then plant. The language comes last because its
			// placeholder sits in the outer query after the inner one.
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			stmt.setLong(index++, getSession().getCurrentPlantID());
			stmt.setLong(index, getSession().getCurrentLanguage().getID());
            
			rs = stmt.executeQuery();
            
			while (rs.next()) {
				index = 1;
				DeliveryDayInfo truckLoadDeliveryDay = new DeliveryDayInfo();
                
				truckLoadDeliveryDay.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				truckLoadDeliveryDay.setDayName(rs.getString(index++));
				truckLoadDeliveryDay.setTotalItems(rs.getInt(index++));
				truckLoadDeliveryDay.setCompletedItems(rs.getInt(index++));
				truckLoadDeliveryDay.setPercentage(rs.getDouble(index));
				// Every day is returned with NO_FLAG; no deadline information is computed here.
				truckLoadDeliveryDay.setDeadlineFlag(DeadlineDetailsFlags.NO_FLAG);
				truckLoadDeliveryDaysList.add(truckLoadDeliveryDay);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return truckLoadDeliveryDaysList;
	}
	
  // Get Number Of Partially Loaded Notes
	
	public int getNumberOfPartiallyLoadedNotes(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			// The stay ID is looked up with the default locale and written into the SQL as a
			// number in both exists clauses.
			long stayContainerLoadedInTruck = appServerCache.getStayID(2, 61, Locale.getDefault());
			
			// A note counts only when it has a truck load timestamp and its containers are split:
			// at least one with the looked-up stay ID and at least one with another. Stays [X, X,
			// Y] count and [X, X] do not; a container whose STAY_ID is null matches neither test.
			String sqlStatement =
					"   select count(1)\n" +
					"     from PACKINGNOTE PN\n" +
					"    where PN.ROUTECONTROL_ID = ?\n" +
					"      and PN.TRUCKLOADTIMESTAMP is not null\n" +
					"      and exists (select 1\n" +
					"             from PACKINGNOTECONTAINER PNC\n" +
					"             join CONTAINER C\n" +
					"               on PNC.CONTAINER_ID = C.CONTAINER_ID\n" +
					"            where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
					"              and C.STAY_ID = %d)\n" +
					"      and exists (select 1\n" +
					"             from PACKINGNOTECONTAINER PNC\n" +
					"             join CONTAINER C\n" +
					"               on PNC.CONTAINER_ID = C.CONTAINER_ID\n" +
					"            where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
					"              and C.STAY_ID <> %d)\n";
			
			sqlStatement = 	sqlStatement.formatted(stayContainerLoadedInTruck,stayContainerLoadedInTruck);

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1,	routeControlID);
			
			rs = stmt.executeQuery();
			
			rs.next();
			
			// Count queries always return one row, so next() needs no check.
			return rs.getInt(1);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return 0;
	}
	
	// Get Number Of Not Loaded Notes or Containers
	public NumberOfNotesAndContainersDTO getNumberOfNotLoadedNotesOrContainers(long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Both status IDs are resolved with the session locale before the try, so a failure in the
		// cache lookup propagates instead of reaching the handler.
		long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());

		// Counts notes on the route control with no truck load timestamp. A note with no container
		// rows survives the left join as a single null row and adds to the note count only.
		// Container rows without a CONTAINER_ID are dropped, so a note whose rows all lack a
		// container disappears from both counts. Distinct counting means a container shared by two
		// notes counts once.
		String sqlStatement = 
				"  select count(distinct PN.PACKINGNOTE_ID),\n"
				+ "         count(distinct PNC.CONTAINER_ID)\n"
				+ "    from PACKINGNOTE PN\n"
				+ "    left outer join PACKINGNOTECONTAINER PNC\n"
				+ "      on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
				+ "   where PN.ROUTECONTROL_ID = ?\n"
				+ "     and PN.TRUCKLOADTIMESTAMP is null\n"
				+ "     and (PNC.PACKINGNOTECONTAINER_ID is null or PNC.CONTAINER_ID is not null)\n"
				+ "     and PN.ORIGIN not in (?, ?, ?)\n"
				+ "     and PN.STATUS_ID in (%d, %d)\n";

		sqlStatement = sqlStatement.formatted(statusPacked, statusProcessed);

		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			// The route control comes first, then the three origin values 3, 6 and 12 for the NOT
			// IN list.
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index, 12);
			
			rs = stmt.executeQuery();
			
			rs.next();
			
			return new NumberOfNotesAndContainersDTO(rs.getInt(1), rs.getInt(2));
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return new NumberOfNotesAndContainersDTO(0, 0);
	}
	
	// Get Route Info For Finishing Load
	
	public RouteInfoForFinishingLoadDTO getRouteInfoForFinishingLoad(long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The first count takes rows whose container has the looked-up stay ID and the second rows
		// with any other stay. Both count rows, not distinct containers. The nested join keeps
		// only rows with an existing container, so notes without one add to neither count. Truck
		// maximum is reached through ROUTE.TRUCK_ID here, not through plant and truck code as in
		// the other capacity queries.
		long stayContainerLoadedInTruck = appServerCache.getStayID(2, 61, Locale.getDefault());
		
		String sqlStatement =
				"   select count(case\n"
				+ "                  when C.STAY_ID = %d then\n"
				+ "                   C.CONTAINER_ID\n"
				+ "                end) LOADEDCONTAINERS,\n"
				+ "          count(case\n"
				+ "                  when C.STAY_ID <> %d then\n"
				+ "                   C.CONTAINER_ID\n"
				+ "                end) NOTLOADEDCONTAINERS,\n"
				+ "          (select T.MAXCONTAINERS\n"
				+ "             from ROUTE R\n"
				+ "             join TRUCK T\n"
				+ "               on T.TRUCK_ID = R.TRUCK_ID\n"
				+ "            where R.ROUTE_ID = RC.ROUTE_ID),\n"
				+ "          (select R.QTYDEDUCTFROMTRUCKCAPA\n"
				+ "             from ROUTE R\n"
				+ "            where R.ROUTE_ID = RC.ROUTE_ID),\n"
				+ "          RC.DRIVINGDATE,\n"
				+ "          RC.ROUTE_ID\n"
				+ "     from PACKINGNOTE PN\n"
				+ "     left outer join PACKINGNOTECONTAINER PNC\n"
				+ "       join CONTAINER C on PNC.CONTAINER_ID = C.CONTAINER_ID\n"
				+ "       on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
				+ "     join ROUTECONTROL RC\n"
				+ "       on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
				+ "    where PN.ROUTECONTROL_ID = ?\n"
				+ "    group by RC.ROUTE_ID, RC.DRIVINGDATE\n";
		
		// Grouping by route and driving date yields one row for the route control, and none when
		// it has no notes, which leads to the empty DTO at the end.
		sqlStatement = sqlStatement.formatted(
				stayContainerLoadedInTruck,
				stayContainerLoadedInTruck
		);
		
		try {
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Binding does not change idx, so it still holds 1 when the column reads start below.
			stmt.setLong(idx, routeControlID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				RouteInfoForFinishingLoadDTO rInfo = new RouteInfoForFinishingLoadDTO();
				rInfo.setNoContainerLoaded(rs.getInt(idx++));
				rInfo.setNoContainerNotLoaded(rs.getInt(idx++));
				int truckMaxContainers = rs.getInt(idx++);
				int routeQtyDeductFromTruckCapa = rs.getInt(idx++);
				// The capacity is computed in Java: a maximum of 20 with 2 deducted gives 18, and
				// a null in either column reads as 0.
				rInfo.setMaxCapacity(truckMaxContainers - routeQtyDeductFromTruckCapa);
				rInfo.setRouteControlDrivingDate(rs.getDate(idx++));
				rInfo.setRouteID(rs.getLong(idx));
				return rInfo;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return new RouteInfoForFinishingLoadDTO();
	}
	
	// unlink the packing notes that are not loaded into the truck yet from the route
	
	public void unlinkUnloadedPNFromRouteControl(long routeControlID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Only notes without a truck load timestamp lose their route control and stop; loaded
			// notes stay linked. The acting user and current time are stamped on every changed
			// row. No commit is issued here, so the change stays in the transaction that owns the
			// connection.
			String sqlStatement =
					"   update PACKINGNOTE PN\n" +
					"      set PN.ROUTECONTROL_ID = null,\n" +
					"          PN.STOP_ID         = null,\n" +
					"          PN.SYSTEMUSER_ID   = ?,\n" +
					"          PN.TIMESTAMP       = ?\n" +
					"    where PN.TRUCKLOADTIMESTAMP is null\n" +
					"      and PN.ROUTECONTROL_ID = ?\n";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx, routeControlID);
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	// change the delivery date of the packing notes associated with the route control to the driving date
	
	public void updateDeliveryDatePNFromRouteControl(long routeControlID, Date drivingDate)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// drivingDate is bound twice, as the new value and in the inequality. The inequality
			// leaves notes already on that date untouched, keeping their user and timestamp; a
			// note with a null delivery date also fails the test and is left unchanged.
			String sqlStatement = 
					"    update PACKINGNOTE PN\n"
					+ "       set PN.DELIVERYDATE  = ?,\n"
					+ "           PN.SYSTEMUSER_ID = ?,\n"
					+ "           PN.TIMESTAMP     = ?\n"
					+ "     where PN.DELIVERYDATE <> ?\n"
					+ "\tand PN.ROUTECONTROL_ID = ?\n";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, drivingDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(idx++, drivingDate);
			stmt.setLong(idx, routeControlID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	// get the packing notes of the route control that are not processed
	
	public List<PackingNote> getNotProcessedPackingNotesForRouteControl(long routeControlID)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> pnList = new ArrayList<>();
		
		try {
			// The status ID for code 30 is looked up with the default locale and inserted as a
			// number; notes with any other status on the route control are returned.
			long statusDNProcessed = appServerCache.getStatusID("PN", "30", Locale.getDefault());
			String sqlStatement =
					"    select PN.PACKINGNOTE_ID, PN.ORIGIN, PN.TIMESTAMP, PN.SYSTEMUSER_ID\n"
					+ "      from PACKINGNOTE PN\n"
					+ "     where PN.STATUS_ID <> %d\n"
					+ "       and PN.ROUTECONTROL_ID = ?\n";

			sqlStatement = sqlStatement.formatted(statusDNProcessed);

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			stmt.setFetchSize(500);

			while (rs.next()) {
				int i = 1;
				// Only id, origin, timestamp and user are filled; every other PackingNote field
				// keeps whatever the constructor sets.
				PackingNote pn = new PackingNote(rs.getLong(i++));
				pn.setOrigin(rs.getInt(i++));
				pn.setTimestamp(rs.getTimestamp(i++));
				pn.setSystemUserID(rs.getLong(i));
				pnList.add(pn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return pnList;
	}

	// give delivery notes information for the route, used for consignment notes

	public List<PackingNote> getPNInfoForConsNote(long routeControlID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> pnList = new ArrayList<>();
		
		try {
			// Inner joins drop notes whose distribution point, department or customer is missing.
			// The business unit code comes from a scalar subquery, so it is null when no unit
			// matches.
			String sqlStatement =
					  "        select PN.PACKINGNOTE_ID,\n"
					+ "               PN.ORIGIN,\n"
					+ "               PN.REFERENCENUMBER,\n"
					+ "               PN.DELIVERYPOINT_ID,\n"
					+ "               PN.STOPNUMBER,\n"
					+ "               PN.PROCESSBUSINESSUNIT_ID,\n"
					+ "               (select BU.CODE\n"
					+ "                  from BUSINESSUNIT BU\n"
					+ "                 where BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID),\n"
					+ "               DT.DEPARTMENT_ID,\n"
					+ "               C.CUSTOMER_ID,\n"
					+ "               C.CONSIGNMENTNOTELEVEL\n"
					+ "          from PACKINGNOTE PN\n"
					+ "          join DISTRIBUTIONPOINT DP\n"
					+ "            on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
					+ "          join DEPARTMENT DT\n"
					+ "            on DT.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
					+ "          join CUSTOMER C\n"
					+ "            on DT.CUSTOMER_ID = C.CUSTOMER_ID\n"
					+ "         where PN.ROUTECONTROL_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();
			stmt.setFetchSize(500);

			while (rs.next()) {
				index = 1;
				// Builds just enough of the object graph for consignment notes: empty distribution
				// point, department holding only its id, and customer with its id and consignment
				// note level.
				PackingNote pn = new PackingNote(rs.getLong(index++));
				pn.setOrigin(rs.getInt(index++));
				pn.setReferenceNumber(rs.getString(index++));
				pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				pn.setStopNumber(rs.getInt(index++));
				pn.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				pn.getProcessBU().setCode(rs.getString(index++));
				pn.setDistributionPoint(new DistributionPoint());
				pn.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
				pn.getDistributionPoint().getDepartment().getCustomer().setConsignmentNoteLevel(rs.getInt(index));
				
				pnList.add(pn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return pnList;
	}

	/**
	 * Returns one row per container of each packing note on the route control, repeating the
	 * note's data on every row. A note without containers gives a single row whose container
	 * fields are null.
	 */
	public List<TruckLoadManagerPNContainer> getPackingNoteContainersPerRoute(long routeControlID, boolean showOnlyPacked)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TruckLoadManagerPNContainer> pnContainerList = new ArrayList<TruckLoadManagerPNContainer>();
		
		try {
			String sqlStatement = getSqlToLoadPackingNoteContainersPerRoute(showOnlyPacked);
			
			stmt = con.prepareStatement(sqlStatement);
			
			long languageID = getSession().getCurrentLanguage().getID();
			var today = Date.valueOf(LocalDate.now());
			
			int index = 1;

			// Binding order follows the SQL. Plant feeds the first argument of
			// DETERMINE_MAX_CART_QTY, then language for product names and the route control. Next
			// come two or four status codes, matching the showOnlyPacked branch in the builder,
			// and today twice for the date window. Three languages follow for transport article,
			// status and container type descriptions.
			stmt.setLong(index++, getSession().getCurrentPlantID());
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, routeControlID);
			if (showOnlyPacked) {
				stmt.setString(index++, "25");
				stmt.setString(index++, "30");
			} else {
				stmt.setString(index++, "10");
				stmt.setString(index++, "20");
				stmt.setString(index++, "25");
				stmt.setString(index++, "30");
			}
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index, languageID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				TruckLoadManagerPNContainer pnContainer = new TruckLoadManagerPNContainer();
				
				pnContainer.setPackingNoteID(rs.getLong(index++));
				pnContainer.setStatusCode(rs.getString(index++));
				pnContainer.setStatusDescription(rs.getString(index++));
				pnContainer.setCustomerName(rs.getString(index++));
				pnContainer.setDepartmentNumber(rs.getLong(index++));
				pnContainer.setDepartmentDescription(rs.getString(index++));
				pnContainer.setPackingNoteNumber(rs.getLong(index++));
				pnContainer.setContainerPrimaryID(rs.getString(index++));
				pnContainer.setContainerType(rs.getString(index++));
				pnContainer.setWeight(rs.getDouble(index++));
				pnContainer.setTareWeight(rs.getDouble(index++));
				pnContainer.setFillRate(rs.getInt(index++));
				pnContainer.setProductList(rs.getString(index));
				
				pnContainerList.add(pnContainer);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return pnContainerList;
	}
	
	/**
	 * The summary gives each note status -1 once it has a truck load timestamp; STATUSCODE is then
	 * forced to '-1' whatever the status joins find. FILLRATE sums delivered quantity over maximum
	 * cart quantity per product description: 6 of 12 plus 3 of 10 gives (0.5 + 0.3) * 100 = 80.
	 * PRODUCTS lists "6 A, 3 B", larger quantities first. The window here runs to today plus 4,
	 * one day further than in the unlinked-note queries.
	 */
	private static String getSqlToLoadPackingNoteContainersPerRoute(boolean showPacked) {
		
		// Per container row, WEIGHT is the rounded sum of absolute gross-tare differences. The
		// second weight column is the container's own tare, or else the type default summed over
		// the grouped rows: two containerless rows of a type with default 8 give 16. Rows are
		// ordered by stop, customer number, department, distribution point and note number.
		return
			"with PACKINGNOTESUMMARY as\n"
			+ " (select P.DELIVERYDATE,\n"
			+ "         P.PACKINGNOTE_ID,\n"
			+ "         P.NOTENUMBER,\n"
			+ "         P.STOPNUMBER,\n"
			+ "         P.DISTRIBUTIONPOINT_ID,\n"
			+ "         case\n"
			+ "           when P.TRUCKLOADTIMESTAMP is not null then\n"
			+ "            -1\n"
			+ "           else\n"
			+ "            P.STATUS_ID\n"
			+ "         end STATUS_ID,\n"
			+ "         P.TRANSPORTARTICLE_ID,\n"
			+ "         ROUND(sum(PNW.DEL_QTY / PNW.MAX_CART_QTY) * 100) FILLRATE,\n"
			+ "         LISTAGG(PNW.DEL_QTY || ' ' || PNW.PRODUCTDESC, ', ') WITHIN group(order by PNW.DEL_QTY desc) as PRODUCTS\n"
			+ "    from PACKINGNOTE P\n"
			+ "    join STATUS S\n"
			+ "      on S.STATUS_ID = P.STATUS_ID\n"
			+ "    left outer join (select PL.PACKINGNOTE_ID,\n"
			+ "                           PD.DESCRIPTION PRODUCTDESC,\n"
			+ "                           sum(PL.DELIVEREDAMOUNT) DEL_QTY,\n"
			+ "                           sum((select DETERMINE_MAX_CART_QTY(?,\n"
			+ "                                                             PL.PRODUCT_ID,\n"
			+ "                                                             PL.SIZEDEFINITION_ID,\n"
			+ "                                                             P.TRANSPORTARTICLE_ID)\n"
			+ "                                 from DUAL)) MAX_CART_QTY\n"
			+ "                      from PACKINGNOTELINE PL\n"
			+ "                      join PACKINGNOTE P\n"
			+ "                        on P.PACKINGNOTE_ID = PL.PACKINGNOTE_ID\n"
			+ "                      left outer join PRODUCT_DESC PD\n"
			+ "                        on PD.PRODUCT_ID = PL.PRODUCT_ID\n"
			+ "                       and PD.LANGUAGE_ID = ?\n"
			+ "                     where PL.DELIVEREDAMOUNT <> 0\n"
			+ "                     group by PL.PACKINGNOTE_ID, PD.DESCRIPTION) PNW\n"
			+ "      on PNW.PACKINGNOTE_ID = P.PACKINGNOTE_ID\n"
			+ "   where P.ROUTECONTROL_ID = ?\n"
			+ (showPacked ? "     and S.CODE in (?, ?)\n": "     and S.CODE in (?, ?, ?, ?)\n")
			+  "     and P.DELIVERYDATE between TRUNC(?) - 8 and TRUNC(?) + 4\n"
			+ "   group by P.DELIVERYDATE,\n"
			+ "            P.PACKINGNOTE_ID,\n"
			+ "            P.NOTENUMBER,\n"
			+ "            P.STOPNUMBER,\n"
			+ "            P.DISTRIBUTIONPOINT_ID,\n"
			+ "            P.STATUS_ID,\n"
			+ "            P.TRUCKLOADTIMESTAMP,\n"
			+ "            P.TRANSPORTARTICLE_ID)\n"
			+ "select PACKINGNOTESUMMARY.PACKINGNOTE_ID,\n"
			+ "       case\n"
			+ "         when PACKINGNOTESUMMARY.STATUS_ID = -1 then\n"
			+ "          '-1'\n"
			+ "         else\n"
			+ "          ST.CODE\n"
			+ "       end STATUSCODE,\n"
			+ "       NVL(STD.DESCRIPTION, ST.FACTORYDESCRIPTION) STATUS,\n"
			+ "       C.NAME CUSTOMER,\n"
			+ "       DE.DEPARTMENTNUMBER,\n"
			+ "       DE.DESCRIPTION DEPARTMENTDESC,\n"
			+ "       PACKINGNOTESUMMARY.NOTENUMBER,\n"
			+ "       CNT.PRIMARYID CONTAINERID,\n"
			+ "       NVL(CTD.DESCRIPTION, TPAD.DESCRIPTION) CONTAINERTYPE,\n"
			+ "       PNC.WEIGHT WEIGHT, nvl(PNC.TAREWEIGHT,PNC.DEFAULTTARAWEIGHT),\n"
			+ "       PACKINGNOTESUMMARY.FILLRATE,\n"
			+ "       PACKINGNOTESUMMARY.PRODUCTS\n"
			+ "  from PACKINGNOTESUMMARY\n"
			+ "  left outer join (select PNCO.PACKINGNOTE_ID,\n"
			+ "                          PNCO.CONTAINER_ID,\n"
			+ "                          PNCO.CONTAINERTYPE_ID, C.TAREWEIGHT,sum(CT.DEFAULTTARAWEIGHT) DEFAULTTARAWEIGHT,\n"
			+ "                          round(sum(greatest(PNCO.GROSSWEIGHT,\n"
			+ "                                             PNCO.TAREWEIGHT)- least(PNCO.GROSSWEIGHT, PNCO.TAREWEIGHT))) WEIGHT\n"
			+ "                     from PACKINGNOTECONTAINER PNCO"
			+ "                      left outer join CONTAINER C on C.CONTAINER_ID = PNCO.CONTAINER_ID\n"
			+ "                     left outer join CONTAINERTYPE CT on CT.CONTAINERTYPE_ID = PNCO.CONTAINERTYPE_ID\n"
			+ "                     group by PNCO.PACKINGNOTE_ID,\n"
			+ "                             PNCO.CONTAINER_ID,\n"
			+ "                             PNCO.CONTAINERTYPE_ID, C.TAREWEIGHT, CT.DEFAULTTARAWEIGHT) PNC\n"
			+ "    on PNC.PACKINGNOTE_ID = PACKINGNOTESUMMARY.PACKINGNOTE_ID\n"
			+ "  join DISTRIBUTIONPOINT DP\n"
			+ "    on DP.DISTRIBUTIONPOINT_ID = PACKINGNOTESUMMARY.DISTRIBUTIONPOINT_ID\n"
			+ "  join DEPARTMENT DE\n"
			+ "    on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
			+ "  join CUSTOMER C\n"
			+ "    on C.CUSTOMER_ID = DE.CUSTOMER_ID\n"
			+ "  left outer join TRANSPORTARTICLE_DESC TPAD\n"
			+ "    on TPAD.TRANSPORTARTICLE_ID = PACKINGNOTESUMMARY.TRANSPORTARTICLE_ID\n"
			+ "   and TPAD.LANGUAGE_ID = ?\n"
			+ "  left outer join STATUS ST\n"
			+ "    on ST.STATUS_ID = PACKINGNOTESUMMARY.STATUS_ID\n"
			+ "  left outer join STATUS_DESC STD\n"
			+ "    on STD.STATUS_ID = PACKINGNOTESUMMARY.STATUS_ID\n"
			+ "   and STD.LANGUAGE_ID = ?\n"
			+ "  left outer join CONTAINER CNT\n"
			+ "    on CNT.CONTAINER_ID = PNC.CONTAINER_ID\n"
			+ "  left outer join CONTAINERTYPE_DESC CTD\n"
			+ "    on CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\n"
			+ "   and CTD.LANGUAGE_ID = ?\n"
			+ " order by PACKINGNOTESUMMARY.STOPNUMBER,\n"
			+ "          C.CUSTOMERNUMBER,\n"
			+ "          DE.DEPARTMENTNUMBER,\n"
			+ "          DP.DISTRIBUTIONPOINTNUMBER,\n"
			+ "          PACKINGNOTESUMMARY.NOTENUMBER";
	}

	/**
	 * Lists the current plant's notes with status code 25 or 30 that have no route control and a
	 * delivery date from today minus 8 to today plus 3. Each row is one container, or a single row
	 * for a note without containers, ordered by delivery date, customer, department and note
	 * number.
	 */
	public List<UnlinkedNote> getUnlinkedNotes() throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UnlinkedNote> unlinkedNotesList = new ArrayList<UnlinkedNote>();
		
		try {
			// Fill rate and product list are built as in
			// getSqlToLoadPackingNoteContainersPerRoute. Container WEIGHT here is the rounded sum
			// of the larger of gross and tare per row, not their difference, and no tare column is
			// returned.
			String sqlStatement =
							"with PACKINGNOTESUMMARY as\n"
							+ " (select P.DELIVERYDATE,\n"
							+ "         P.PACKINGNOTE_ID,\n"
							+ "         P.NOTENUMBER,\n"
							+ "         P.DISTRIBUTIONPOINT_ID,\n"
							+ "         P.TRANSPORTARTICLE_ID,\n"
							+ "         ROUND(sum(PNW.QTY / PNW.MAX_CART_QTY) * 100) FILLRATE,\n"
							+ "         LISTAGG(PNW.QTY || ' ' || PNW.PRODUCTDESC, ', ') WITHIN group(order by PNW.QTY desc) as PRODUCTS\n"
							+ "    from PACKINGNOTE P\n"
							+ "    join STATUS S\n"
							+ "      on S.STATUS_ID = P.STATUS_ID\n"
							+ "    left outer join (select PL.PACKINGNOTE_ID,\n"
							+ "                           PD.DESCRIPTION PRODUCTDESC,\n"
							+ "                           sum(PL.DELIVEREDAMOUNT) QTY,\n"
							+ "                           sum((select DETERMINE_MAX_CART_QTY(?,\n"
							+ "                                                             PL.PRODUCT_ID,\n"
							+ "                                                             PL.SIZEDEFINITION_ID,\n"
							+ "                                                             P.TRANSPORTARTICLE_ID)\n"
							+ "                                 from DUAL)) MAX_CART_QTY\n"
							+ "                      from PACKINGNOTELINE PL\n"
							+ "                      join PACKINGNOTE P\n"
							+ "                        on P.PACKINGNOTE_ID = PL.PACKINGNOTE_ID\n"
							+ "                      left outer join PRODUCT_DESC PD\n"
							+ "                        on PD.PRODUCT_ID = PL.PRODUCT_ID\n"
							+ "                       and PD.LANGUAGE_ID = ?\n"
							+ "                     where PL.DELIVEREDAMOUNT <> 0\n"
							+ "                     group by PL.PACKINGNOTE_ID, PD.DESCRIPTION) PNW\n"
							+ "      on PNW.PACKINGNOTE_ID = P.PACKINGNOTE_ID\n"
							+ "    join BUSINESSUNIT BU\n"
							+ "      on BU.BUSINESSUNIT_ID = P.PROCESSBUSINESSUNIT_ID\n"
							+ "   where BU.PLANT_ID = ?\n"
							+ "     and P.ROUTECONTROL_ID is null\n"
							+ "     and S.CODE in (%s, %s)\n"
							+ "     and P.DELIVERYDATE between TRUNC(?) - 8 and TRUNC(?) + 3\n"
							+ "   group by P.DELIVERYDATE,\n"
							+ "            P.PACKINGNOTE_ID,\n"
							+ "            P.NOTENUMBER,\n"
							+ "            P.DISTRIBUTIONPOINT_ID,\n"
							+ "            P.TRANSPORTARTICLE_ID)\n"
							+ "select PACKINGNOTESUMMARY.PACKINGNOTE_ID,\n"
							+ "       TRUNC(?) - PACKINGNOTESUMMARY.DELIVERYDATE DAYSLATE,\n"
							+ "       C.NAME CUSTOMER,\n"
							+ "       DE.DESCRIPTION DEPARTMENTDESC,\n"
							+ "       PACKINGNOTESUMMARY.NOTENUMBER,\n"
							+ "       CNT.PRIMARYID CONTAINERID,\n"
							+ "       NVL(CTD.DESCRIPTION, TPAD.DESCRIPTION) CONTAINERTYPE,\n"
							+ "       PNC.WEIGHT WEIGHT,\n"
							+ "       PACKINGNOTESUMMARY.FILLRATE,\n"
							+ "       PACKINGNOTESUMMARY.PRODUCTS\n"
							+ "  from PACKINGNOTESUMMARY\n"
							+ "  left outer join (select PNCO.PACKINGNOTE_ID,\n"
							+ "                     PNCO.CONTAINER_ID,\n"
							+ "                     PNCO.CONTAINERTYPE_ID,\n"
							+ "                     ROUND(sum(GREATEST(PNCO.GROSSWEIGHT,\n"
							+ "                                        PNCO.TAREWEIGHT))) WEIGHT\n"
							+ "                from PACKINGNOTECONTAINER PNCO\n"
							+ "               group by PNCO.PACKINGNOTE_ID,\n"
							+ "                        PNCO.CONTAINER_ID,\n"
							+ "                        PNCO.CONTAINERTYPE_ID) PNC\n"
							+ "    on PNC.PACKINGNOTE_ID = PACKINGNOTESUMMARY.PACKINGNOTE_ID\n"
							+ "  join DISTRIBUTIONPOINT DP\n"
							+ "    on DP.DISTRIBUTIONPOINT_ID = PACKINGNOTESUMMARY.DISTRIBUTIONPOINT_ID\n"
							+ "  join DEPARTMENT DE\n"
							+ "    on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
							+ "  join CUSTOMER C\n"
							+ "    on C.CUSTOMER_ID = DE.CUSTOMER_ID\n"
							+ "  left outer join TRANSPORTARTICLE_DESC TPAD\n"
							+ "    on TPAD.TRANSPORTARTICLE_ID = PACKINGNOTESUMMARY.TRANSPORTARTICLE_ID\n"
							+ "   and TPAD.LANGUAGE_ID = ?\n"
							+ "  left outer join CONTAINER CNT\n"
							+ "    on CNT.CONTAINER_ID = PNC.CONTAINER_ID\n"
							+ "  left outer join CONTAINERTYPE_DESC CTD\n"
							+ "    on CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\n"
							+ "   and CTD.LANGUAGE_ID = ?\n"
							+ " order by PACKINGNOTESUMMARY.DELIVERYDATE, C.NAME, DE.DESCRIPTION, PACKINGNOTESUMMARY.NOTENUMBER\n";
			
			sqlStatement = sqlStatement.formatted(
					"25",
					"30"
			);
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			long plantID = getSession().getCurrentPlantID();
			var currentDate = Date.valueOf(LocalDate.now());

			// Plant feeds DETERMINE_MAX_CART_QTY, then language for product names and plant again
			// for the business unit filter. Of the three dates, two bound the window and the third
			// is the outer TRUNC(?) for DAYSLATE, followed by transport article and container type
			// languages.
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, plantID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, languageID);
			stmt.setLong(index, languageID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				UnlinkedNote unlinkedNote = new UnlinkedNote();
				
				index = 1;
				unlinkedNote.setPackingNoteID(rs.getLong(index++));
				// DAYSLATE is today minus the delivery date: a note due three days ago gives 3,
				// one due in two days gives -2. The window keeps it between -3 and 8.
				unlinkedNote.setDaysLate(rs.getInt(index++));
				unlinkedNote.setCustomerName(rs.getString(index++));
				unlinkedNote.setDepartmentDescription(rs.getString(index++));
				unlinkedNote.setPackingNoteNumber(rs.getLong(index++));
				unlinkedNote.setContainerPrimaryID(rs.getString(index++));
				unlinkedNote.setContainerType(rs.getString(index++));
				unlinkedNote.setWeight(rs.getDouble(index++));
				unlinkedNote.setFillRate(rs.getInt(index++));
				unlinkedNote.setProductList(rs.getString(index));
				
				unlinkedNotesList.add(unlinkedNote);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return unlinkedNotesList;
	}
	
	
	/**
	 * Caps the number of days getDeliveryDays returns through its fetch first clause.
	 */
	private static final int MAX_NR_OF_RETRIEVED_DELIVERY_DAYS = 3;

	/**
	 * Supplies the stay and status IDs that getNumberOfPartiallyLoadedNotes,
	 * getNumberOfNotLoadedNotesOrContainers, getRouteInfoForFinishingLoad and
	 * getNotProcessedPackingNotesForRouteControl write into their SQL.
	 */
	private AppServerCache appServerCache;
	
}
