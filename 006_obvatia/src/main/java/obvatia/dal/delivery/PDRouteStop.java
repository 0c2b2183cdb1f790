/*
 * Persists route stops (ROUTESTOP rows) and answers the many queries around them for delivery,
 * invoicing, sorting, labels and maps. Saving goes through storeAll, which binds create and store
 * and falls back to temporary stop numbers when numbers clash. It also runs the hooks that keep
 * route-control STOP rows, delivery schemes per stop, delivery-point opening hours and flex fields
 * in step with a stop's active dates. Full loads (loadAll, getCollection, load) join route,
 * customer, address and delivery point data and read columns strictly by position, while loadInfo
 * fills only ID stubs. Most other methods are standalone queries and updates: they take the
 * transaction's connection, bind placeholders in text order and map rows onto RouteStop, Stop or
 * related objects.
 */
package obvatia.dal.delivery;
import obvatia.bl.billing.BillingService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDDialogFlexFields;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RouteStopUniqueConstrException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;
import obvatia.bl.ABSModules;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.util.ABSDateUtils;
import java.io.Reader;
import java.sql.Date;
import java.sql.ResultSet;
import java.time.LocalDate;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.FormLayoutStatement;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.SortBatchDefinitionContentDTO;
import obvatia.bl.delivery.StopProcessor;
import obvatia.bl.AmountPerDay;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.customer.StandardDeliveryLine;
import java.sql.CallableStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.billing.ManualInvoiceService;
import obvatia.bl.plant.PlantDepotDTO;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Spring repository for route stops, built on PDPOSequence with RouteStop as the child type whose
 * parent is its route (see getParentID). The insert, update and delete SQL given to the base
 * constructor fix the placeholder order that create and store bind. TABLE_FIELDS fixes the column
 * order that load and loadInfo read by position, so a new ROUTESTOP column has to be added to all
 * of these together.
 */
@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {
	/**
	 * Gives the maximum-frequency delivery scheme for a customer, driving day and route stop;
	 * loadAll, load and getCollection each call it once for every stop they build.
	 */
	private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	/**
	 * Used only when the sorting-system or sorting-support module is on. Before a stop is removed
	 * or changed it checks whether the sort batch may change, and before a change it moves the
	 * sort batch contents from the old stop to the new one.
	 */
	private DeliveryService deliveryService;
	/**
	 * Supplies the reduced customer record that load puts on a stop, and reads the generic
	 * customer columns into each stop in getRouteStopsAtCustomersToDeliver.
	 */
	private PDCustomer pdCustomer;
	private BillingService billingService;
	/**
	 * Loads flex fields for a whole list of stops in one call; loadAll and getCollection use it
	 * only when the flex-fields module is on and the list is not empty.
	 */
	private PDDialogFlexFields pdDialogFlexFields;
	/**
	 * Source of the module checks (route sorting, flex fields, sorting system and support, trade,
	 * merchandise buy-out charge, KLH custom) and of the ROUTECODECHECK setting that decides
	 * whether the route stop code column is selected.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Stores and loads flex fields for one stop under the name "RouteStop"; actionsAfterCreate and
	 * actionsAfterStore store them, and load reads them after the row.
	 */
	private PDDialogFlexFieldHelper<RouteStop> dialogFlexFieldPDHelper;

	/**
	 * Gives the base class three statements. The INSERT has 24 placeholders, which create binds
	 * from routestop_id first to sortsequence last. The UPDATE has 23 SET placeholders followed by
	 * the routestop_id key, as store binds them. The DELETE is keyed on routestop_id.
	 */
	public PDRouteStop() {
		super("insert into ROUTESTOP (routestop_id, route_id, stopnumber, customer_id, contactperson_id, deliverypoint_id "
				+ "\t, soiltickets, routelistinstructions, returnroute_id, systemuser_id, timestamp, stoptype, travelminutes, serviceminutes" 
				+ ",  specificsortbatchdefinition_id"
				+ ", expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive, movedroutestop_id, sortsequence" 
				+ ")"  
				+ "  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )", 
				"update ROUTESTOP set route_id = ?, stopnumber = ?, customer_id = ?, contactperson_id = ?, "
				+ " \tdeliverypoint_id = ?, soiltickets = ?, routelistinstructions = ?, returnroute_id = ?, systemuser_id = ?, timestamp = ?, "
				+ " \tstoptype = ?, travelminutes = ?, serviceminutes = ?, specificsortbatchdefinition_id = ?, expectedsortpercentage = ? , containerno = ?, chargedeliveryfee = ?, instructionsStartDate = ?, instructionsEndDate = ?, dateactive = ?, dateinactive = ?, movedroutestop_id = ?, sortsequence = ? "
				+ "  where routestop_id = ?", "delete from ROUTESTOP where routestop_id = ?");
		// Column order matters here: load and loadInfo skip position 1 (routestop_id) and read
		// route_id at 2 through sortsequence at 24, so a new column belongs at the end or every
		// index after it shifts.
		TABLE_FIELDS = 
			  " routestop_id, route_id, stopnumber, customer_id, contactperson_id, deliverypoint_id "
			+ " , soiltickets, routelistinstructions, returnroute_id, systemuser_id, timestamp, stoptype, travelminutes, serviceminutes" 
			+ " , specificsortbatchdefinition_id "
			+ " , expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive, MOVEDROUTESTOP_ID, sortsequence  ";
		// Single-row select by ID over TABLE_FIELDS; a statement of this shape is what loadInfo
		// expects, since it binds only parameter 1 and reads columns from 2 onward.
		LOAD = "select " + TABLE_FIELDS
				+ "from ROUTESTOP where routestop_id = ? ";
		// Row-lock query returning the user and timestamp last written on the stop, built by
		// getLockAndGetUpdateInfo.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	/**
	 * Plain form of the list query, with no route stop code column and no map columns.
	 */
	private String getSqlSelectAll() {
		return getSqlSelectAll(false, false);
	}
	/**
	 * Builds the select shared by loadAll and getCollection. The text ends inside the WHERE
	 * clause, so callers append conditions that start with AND. With addColumnRouteStopCode the
	 * code column comes right after SORTSEQUENCE, and with forMaps four more columns (route start
	 * and end time, depot, plant address) follow it, the order that getCollection and
	 * fillExtraInfoForMaps read.
	 */
	private String getSqlSelectAll(boolean addColumnRouteStopCode, boolean forMaps) {
		// Positions the readers rely on: 1-12 are the stop's own columns, with only the first ten
		// characters of the instructions at 8. Then 13-21 hold route, return route and their day
		// descriptions, 22-28 customer and visit address, 29-31 delivery point, 32-33 contact
		// person and 34-36 plant. Column 44 holds the full instructions, 48-51 the delivery
		// address, 62 the DELIVERYSTOP flag and 63 SORTSEQUENCE. Route, return route, day, plant,
		// visit address and customer are inner joins, so a stop lacking any of them is not
		// returned.
		return "select /*+ opt_param('optimizer_index_cost_adj', 1)*/ A.ROUTESTOP_ID, A.ROUTE_ID,  A.STOPNUMBER, A.CUSTOMER_ID, A.CONTACTPERSON_ID, A.DELIVERYPOINT_ID,"
				+ " A.SOILTICKETS, getsubstringonlength(substr(A.ROUTELISTINSTRUCTIONS,1,10), 1, 10), A.RETURNROUTE_ID,"
				+ "A.SYSTEMUSER_ID,A.TIMESTAMP,A.STOPTYPE, R1.ROUTENUMBER, R1.DESCRIPTION, R1.DRIVINGDAY_ID, DY.DAYNUMBER, R2.ROUTENUMBER, "
				+ "R2.DESCRIPTION, R2.DRIVINGDAY_ID, "+
				getCFsDescriptionSubSelect("R1.DRIVINGDAY_ID", "DAY" ,String.valueOf(getSession().getCurrentLanguage().getID()))+","+
				getCFsDescriptionSubSelect("R2.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID()))+
				",CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.VISITADDRESS_ID, "
				+ "ADDRESS.STREET, ADDRESS.ZIPCODE, ADDRESS.CITY, ADDRESS.STATE, DELIVERYPOINT.CODE, DELIVERYPOINT.DESCRIPTION, DELIVERYPOINT.SORTADDRESS, CONTACTPERSON.CONTACTPERSONNUMBER, CONTACTPERSON.NAME, "
				+ "R1.PLANT_ID, PLANT.CODE, PLANT.NAME, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, "
				+ "CUSTOMER.SEARCHNAME, A.TRAVELMINUTES, A.SERVICEMINUTES, R1.STARTTIME, A.ROUTELISTINSTRUCTIONS, A.SPECIFICSORTBATCHDEFINITION_ID, A.EXPECTEDSORTPERCENTAGE, CUSTOMER.INSCANBASEDFORECAST, "
				+ "DPA.ADDRESS_ID, DPA.STREET, DPA.CITY, DPA.ZIPCODE, A.CONTAINERNO, A.CHARGEDELIVERYFEE, PLANTDEPARTMENT.PLANTDEPARTMENT_ID, PLANTDEPARTMENT.CODE, "
				+ "A.INSTRUCTIONSSTARTDATE, A.INSTRUCTIONSENDDATE, R1.DELIVERYSCHEME_ID, A.DATEACTIVE, A.DATEINACTIVE" +
				", CONTACTPERSON.ACTIVE, case" + 
				"    when exists" + 
				"     (select 1" + 
				"            from TEMPORARYDELIVERYSTOP TDS," + 
				"                 STANDARDDELIVERYLINE  SDL," + 
				"                 STANDARDDELIVERY      SD," + 
				"                 DISTRIBUTIONPOINT     DP," + 
				"                 DEPARTMENT            D" + 
				"           where TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID" + 
				"             and SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID" + 
				"             and SD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID" + 
				"             and DP.DEPARTMENT_ID = D.DEPARTMENT_ID" + 
				"             and D.CUSTOMER_ID = A.CUSTOMER_ID" + 
				"             and ((A.DELIVERYPOINT_ID is null) or" + 
				"                 (A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID))" + 
				"             and ((sysdate between TDS.STARTDATE and TDS.ENDDATE) or" + 
				"                 (TDS.TEMPORARYSTOPSTARTWEEK > 0 and" + 
				"                 GETWEEKNUMBER(sysdate) between TDS.TEMPORARYSTOPSTARTWEEK and" + 
				"                 TDS.TEMPORARYSTOPENDWEEK) or" + 
				"                 (TDS.TEMPORARYSTOPSTARTYEAR > 0 and" + 
				"                 year(sysdate) between TDS.TEMPORARYSTOPSTARTYEAR and" + 
				"                 TDS.TEMPORARYSTOPENDYEAR and" + 
				"                 GETWEEKNUMBER(sysdate) between TDS.TEMPSTOPSTARTWEEKFORYEAR and" + 
				"                 TDS.TEMPSTOPENDWEEKFORYEAR))) then" + 
				"     1" + 
				"    else" + 
				"     0" + 
				"  end DELIVERYSTOP, A.SORTSEQUENCE " + (addColumnRouteStopCode ? ", GETROUTESTOPCODE(A.ROUTESTOP_ID) ": "")		
				+ (forMaps ? ", R1.STARTTIME\n" + 
						" ,R1.ENDTIME\n" + 
						" ,R1.DEPOT_ID\n" + 
						" ,PLANT.ADDRESS_ID\n" : "")
				+ "FROM ROUTESTOP A left outer join (DELIVERYPOINT left outer join ADDRESS DPA on DELIVERYPOINT.DELIVERYADDRESS_ID = DPA.ADDRESS_ID) on A.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID left outer join CONTACTPERSON on A.CONTACTPERSON_ID = CONTACTPERSON.CONTACTPERSON_ID , ROUTE R1, ROUTE R2, DAY DY, PLANT, ADDRESS, CUSTOMER left outer join PLANTDEPARTMENT on CUSTOMER.PLANTDEPARTMENT_ID = PLANTDEPARTMENT.PLANTDEPARTMENT_ID "
				+ "where A.ROUTE_ID = R1.ROUTE_ID "
				+ "AND A.RETURNROUTE_ID = R2.ROUTE_ID "
				+ "AND A.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
				+ "AND R1.PLANT_ID = PLANT.PLANT_ID "
				+ "AND CUSTOMER.VISITADDRESS_ID = ADDRESS.ADDRESS_ID "
				+"AND R1.DRIVINGDAY_ID = DY.DAY_ID "
				;
	}

	/**
	 * Parent-aware variant used by storeAll: the route is reset to the parent before binding, so
	 * the stop is saved under the route being stored. An SQLException passes through unchanged,
	 * keeping its vendor code for storeAll's clash check. Any other exception is wrapped with
	 * error code 0, so storeAll rethrows it instead of treating it as a stop-number clash.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, RouteStop po,
			long sysUserID) throws SQLException {
		po.setRoute(new Route(parentID));
		try {
			store(stmt, po, sysUserID);
		} catch (SQLException sqle) {
			throw sqle;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Binds the UPDATE in the order of the SET list and runs it. Optional links (contact person,
	 * delivery point, sort batch definition, moved stop) become NUMERIC nulls, and missing
	 * instructions a CLOB null. Dates are written as given, without the defaults create applies,
	 * so a null active or inactive date is stored as null.
	 */
	@Override
	public void store(PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
		RouteStop rs = obj;
		int index = 1;
		Timestamp timestamp;
		stmt.setLong(index++, rs.getRoute().getID());
		stmt.setInt(index++, rs.getStopNumber());
		stmt.setLong(index++, rs.getCustomer().getID());
		if (rs.getContactPerson() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, rs.getContactPerson().getID());
		}
		if (rs.getDeliveryPoint() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, rs.getDeliveryPoint().getID());
		}
		stmt.setInt(index++, rs.getSoilTickets());
		if (rs.getRoutListInstructions() != null) {
			// Instructions are streamed into the CLOB column, with the string length as the stream
			// length.
			stmt.setCharacterStream(index++, new StringReader(rs.getRoutListInstructions()), rs.getRoutListInstructions().length());
		} else {
			stmt.setNull(index++, Types.CLOB);
		}
		stmt.setLong(index++, rs.getReturnRoute().getID());
		stmt.setLong(index++, sysUserID);
		// The timestamp is taken from the server clock at save time, not from the object, so every
		// save records a new one.
		timestamp = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(index++, timestamp);
		stmt.setInt(index++, rs.getStopType());
		stmt.setInt(index++, rs.getTravelMinutes());
		stmt.setInt(index++, rs.getServiceMinutes());
		if (rs.getSpecificSortBatchDefinition() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, rs.getSpecificSortBatchDefinition().getID());
		}
		stmt.setInt(index++, rs.getExpectedSortPercentage());
		stmt.setString(index++, rs.getContainerNumber());
		stmt.setInt(index++, rs.getDeliveryFee());
		stmt.setDate(index++, rs.getInstructionsStartDate());
		stmt.setDate(index++, rs.getInstructionsEndDate());
		stmt.setDate(index++, rs.getActiveDate());
		stmt.setDate(index++, rs.getInactiveDate());
		if (rs.getMovedRouteStop() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, rs.getMovedRouteStop().getID());
		}
		stmt.setShort(index++, rs.getSortSequence());
		// Parameter 24 is the WHERE key; the 23 parameters before it follow the SET list.
		stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row is reported as an SQLException with vendor code 1403, the
		// same code load and loadInfo raise for a missing row; storeAll rethrows it because it is
		// neither 1 nor -1.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Saves a route's changed stops in a main pass and a repair pass. Each stop is handled by its
	 * DB flag: 'D' removes, 'I' inserts, 'U' updates. An insert or update failing with error code
	 * 1 or -1 is retried under a temporary stop number and queued. After the loop every queued
	 * stop is updated again with its real number, by which time the stop that held that number may
	 * have moved. With onlyInfo set, or in a conversion session, the before-store and
	 * after-create/store hooks are not run.
	 */
	@Override
	public void storeAll(long parentID, List<RouteStop> objectList, boolean onlyInfo)
			throws ServerArchipelException {
		// A null or empty list returns at once, before anything is locked or prepared.
		if (objectList == null || objectList.isEmpty())
			return;
		// The list is sorted with PDPOChild.ChildComparator before any statement runs, so rows are
		// written in that comparator's order.
		Collections.sort(objectList, new PDPOChild.ChildComparator());
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtStore = null;
		PreparedStatement stmtRemove = null;
		PreparedStatement stmtLockOnCustomer = null;
		Iterator it;
		Iterator itConflicts;
		int savStop;
		RouteStop rs = null;
		try {
			// For a real route ID (above -1), all of the route's ROUTESTOP rows are first locked
			// FOR UPDATE, so two sessions saving the same route's stops run one after the other.
			if (parentID > -1L) {
				stmtLockOnCustomer = con.prepareStatement(getLockOnRouteID());
				stmtLockOnCustomer.setLong(1, parentID);
				stmtLockOnCustomer.executeQuery();
			}
			stmtCreate = con.prepareStatement(CREATE);
			stmtStore = con.prepareStatement(STORE);
			stmtRemove = con.prepareStatement(REMOVE);
			ArrayList conflicts = new ArrayList();
			// Temporary stop numbers above all existing ones, used while stop numbers clash on the unique constraint
			int nextStop = 900000;
			// Raises the start of the temporary range above the highest stop number in the list.
			// Example: numbers 3, 7 and 12 leave 900000, so temporaries start at 900001; a list
			// holding 950000 starts them at 950001. Each clash takes the next value, so
			// temporaries do not repeat within one call.
			for (it = objectList.iterator(); it.hasNext();) {
				rs = (RouteStop) it.next();
				if (nextStop < rs.getStopNumber())
					nextStop = rs.getStopNumber();
			}
			nextStop++;
			it = objectList.iterator();
			while (it.hasNext()) {
				rs = (RouteStop) it.next();
				switch (rs.getDbFlag()) {
				case 'D': {
					// The removal hook runs before the delete: linked STOP rows lose their route
					// stop ID and, with a sorting module, the sort batch check can stop the delete
					// by throwing.
					actionsBeforeRemove(parentID, rs);
					remove(stmtRemove, parentID, rs);
					break;
				}
				case 'I': {
					try {
						// create draws a fresh ID from getTableNextID on every call, so a retry
						// after a clash inserts under a new ID.
						create(stmtCreate, parentID, rs, sysUserID);
					} catch (SQLException sqle) {
						// Only error codes 1 and -1 are treated as a stop-number clash; any other
						// SQL error leaves through the outer catch.
						if ((sqle.getErrorCode() != 1) && (sqle.getErrorCode() != -1)) {
							throw sqle;
						}
						// Worked case: two stops swap numbers 4 and 5. The first, saved as 5,
						// clashes with the row still holding 5, so it is written as 900001 and
						// queued. The second then takes 4 freely, and the repair pass writes the
						// first as 5. The real number is put back in memory right after the
						// temporary write, so the object never keeps the temporary.
						savStop = rs.getStopNumber();
						rs.setStopNumber(nextStop);
						nextStop++;
						create(stmtCreate, parentID, rs, sysUserID);
						rs.setStopNumber(savStop);
						conflicts.add(rs);
					}							
					// Creates route-control stops, delivery schemes per stop, the opening hour and
					// flex fields for the new row.
					if ((!getSession().isConversion()) && (!onlyInfo))
						actionsAfterCreate(rs);
					break;
				}
				case 'U': {
					try {
						// Runs before the update so it can still read the stored row and compare
						// old and new dates; the clash retry in the catch does not run it again.
						if ((!getSession().isConversion()) && (!onlyInfo))
							actionsBeforeStore(rs);
						store(stmtStore, parentID, rs, sysUserID);
					} catch (SQLException sqle) {
						if (sqle.getErrorCode() != 1 && sqle.getErrorCode() != -1) {
							throw sqle;
						}
						savStop = rs.getStopNumber();
						rs.setStopNumber(nextStop);
						nextStop++;
						store(stmtStore, parentID, rs, sysUserID);
						rs.setStopNumber(savStop);
						conflicts.add(rs);
					}
					// For an update that clashed, this runs after the temporary write and again in
					// the repair pass, so after-store work happens twice for such a stop.
					if ((!getSession().isConversion()) && (!onlyInfo))
						actionsAfterStore(rs);
				}
				}
			}
			// Repair pass: each queued stop is updated with its real number now that every other
			// stop of the list is written.
			itConflicts = conflicts.iterator();
			while (itConflicts.hasNext()) {					
				rs = (RouteStop) itConflicts.next();
				try {
					store(stmtStore, parentID, rs,	sysUserID);
				} catch (SQLException sqle) {
					// A clash that remains once the other stops are in place is raised as
					// RouteStopUniqueConstrException carrying the stop; other SQL errors are
					// rethrown.
					if (sqle.getErrorCode() == 1 || sqle.getErrorCode() == -1) {
						throw new RouteStopUniqueConstrException(String.valueOf(sqle.getErrorCode()), sqle.getMessage(), rs);
					}
					throw sqle;
				}
				if (!getSession().isConversion() && !onlyInfo) {
					actionsAfterStore(rs);
				}
			}
		} catch (SQLException ex) {
			// The handler's message names rs, the last stop taken from either loop.
			ExceptionHandlerServer.handle(ex, getErrorMessage(rs));
		} finally {
			// All four statements are closed whether or not the save succeeded.
			DbUtils.close(stmtCreate);
			DbUtils.close(stmtStore);
			DbUtils.close(stmtRemove);
			DbUtils.close(stmtLockOnCustomer);
		}
	}

	/**
	 * Loads every stop of the route, whatever its active dates.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		return loadAll(parentID, false);
	}


    /**
     * Lists a route's stops ordered by stop number, with route, return route, driving days,
     * customer, visit address, delivery point, contact person and plant details from the shared
     * select. With activeOnly, a stop is kept only when today lies within its truncated active and
     * inactive dates, both ends inclusive, so a stop ending today still counts. Each row costs
     * extra queries: a max-frequency scheme lookup, a sort batch definition load when one is set,
     * and an opening-hour load when there is a delivery point.
     */
    public ArrayList loadAll(long parentID, boolean activeOnly) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList objectList = new ArrayList();
        try {
            String sqlStatement = getSqlSelectAll() + "AND A.ROUTE_ID = ? ";
            if (activeOnly)
                sqlStatement += "AND TRUNC(A.DATEACTIVE) <= ? AND ? <= TRUNC(A.DATEINACTIVE) ";
            sqlStatement += "ORDER BY A.STOPNUMBER";
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, parentID);
            if (activeOnly) {
                Date currentDate = Date.valueOf(LocalDate.now());
                stmtLoadAll.setDate(2, currentDate);
                stmtLoadAll.setDate(3, currentDate);
            }
            rs = stmtLoadAll.executeQuery();
            RouteStop routeStop = null;
            while (rs.next()) {
                // Columns are read strictly in select order; every optional block either reads its
                // columns or advances idx by the same count, so later positions stay aligned.
                int idx = 1;
                long id = rs.getLong(idx++);
                routeStop = new RouteStop(id);
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                long cpID = rs.getLong(idx++);
                routeStop.setContactPerson((cpID == 0) ? null : new ContactPerson(cpID));
                long dpID = rs.getLong(idx++);
                routeStop.setDeliveryPoint((dpID == 0) ? null : new DeliveryPoint(dpID));
                routeStop.setSoilTickets(rs.getInt(idx++));
                // Column 8 holds at most the first ten characters of the instructions, enough to
                // tell empty from filled without fetching the whole text at this point.
                Reader routeListInstructions = rs.getCharacterStream(idx++);
                String instructions = getStrFromReader(routeListInstructions);
                if (instructions == null)
                    routeStop.sethasRoutListInstructions(false);
                else
                    routeStop.sethasRoutListInstructions(!"".equals(instructions));
                routeStop.setReturnRoute(new Route(rs.getLong(idx++)));
                routeStop.setSystemUserID(rs.getLong(idx++));
                routeStop.setTimestamp(rs.getTimestamp(idx++));
                routeStop.setStopType(rs.getInt(idx++));

                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDescription(rs.getString(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().getDrivingDay().setDayNumber(rs.getByte(idx++));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getReturnRoute().setDescription(rs.getString(idx++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                // Day descriptions (columns 20 and 21) are read only now, after both routes and
                // driving days exist, and are stored under the session's current language.
                routeStop.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                routeStop.getReturnRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

                routeStop.getCustomer().setNumber(rs.getLong(idx++));
                routeStop.getCustomer().setName(rs.getString(idx++));
                routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));
                if (routeStop.getDeliveryPoint() != null) {
                    routeStop.getDeliveryPoint().setCode(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setSortAddress(rs.getString(idx++));
                }
                else {
                    // No delivery point: its code, description and sort address columns are
                    // skipped.
                    idx++;idx++;idx++;
                }
                if (routeStop.getContactPerson() != null) {
                    routeStop.getContactPerson().setContactPersonNumber(rs.getInt(idx++));
                    routeStop.getContactPerson().setName(rs.getString(idx++));
                }
                else {
                    // No contact person: its number and name columns are skipped.
                    idx++;idx++;
                }
                routeStop.getRoute().setPlant(new Plant(rs.getLong(idx++)));
                routeStop.getRoute().getPlant().setCode(rs.getString(idx++));
                routeStop.getRoute().getPlant().setName(rs.getString(idx++));

                routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                routeStop.getCustomer().setDateInactive(rs.getDate(idx++));
                // Flags in these tables are 'Y' for true; any other value, including null, reads
                // as false.
                routeStop.getCustomer().setActive("Y".equals(rs.getString(idx++)));
                routeStop.getCustomer().setSearchName(rs.getString(idx++));

                routeStop.setTravelMinutes(rs.getInt(idx++));
                routeStop.setServiceMinutes(rs.getInt(idx++));
                routeStop.getRoute().setStartTime(rs.getTime(idx++));

                // The full instructions (column 44) replace the prefix, while the has-instructions
                // flag set from the prefix stands until the date check below.
                routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                // Zero means the column is null; a non-zero ID gets its definition loaded with
                // genericLoadInfo, one load per row.
                long idSortBatchDefinition = rs.getLong(idx++);
                if (idSortBatchDefinition != 0) {
                    SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(idSortBatchDefinition);
                    genericLoadInfo(sortBatchDefinition);
                    routeStop.setSpecificSortBatchDefinition(sortBatchDefinition);
                }
                else
                    routeStop.setSpecificSortBatchDefinition(null);
                routeStop.setExpectedSortPercentage(rs.getInt(idx++));
                routeStop.getCustomer().setInscanBasedForecast("Y".equals(rs.getString(idx++)));
                // Extra query per row for the most frequent delivery scheme of this customer,
                // driving day and stop; the day ID is narrowed to int for the call.
                routeStop.setMaxFreqDeliveryScheme(
                    pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(
                        routeStop.getCustomer().getID(),
                        (int) routeStop.getRoute().getDrivingDay().getID(),
                        id)
                );        
                // The opening hour for the route's driving day is loaded and flagged 'U', so a
                // later save updates it. If the load throws, the error is dropped and the stop has
                // no opening hour.
                if (routeStop.getDeliveryPoint() != null) {
                    try {
                        DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
                        dpoh.setDeliveryPoint(routeStop.getDeliveryPoint());
                        dpoh.setDay(routeStop.getRoute().getDrivingDay());
                        genericLoad(dpoh);
                        dpoh.setDbFlag('U');
                        routeStop.setDPOpenHours(dpoh);
                    } catch (Exception ex) {
                    }
                    // Delivery-address columns 48-51 are read after the opening-hour load; without
                    // a delivery point the same four columns are skipped below.
                    long deliveryAddressID = rs.getLong(idx++);
                    routeStop.getDeliveryPoint().setDeliveryAddress(new Address(deliveryAddressID));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
                }
                else {
                    idx++;idx++;idx++;idx++;
                }

                routeStop.setContainerNumber(rs.getString(idx++));
                routeStop.setDeliveryFee(rs.getInt(idx++));        
                routeStop.getCustomer().setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
                routeStop.getCustomer().getPlantDepartment().setCode(rs.getString(idx++));
                routeStop.setInstructionsStartDate(rs.getDate(idx++));
                routeStop.setInstructionsEndDate(rs.getDate(idx++));
                // Same window rule as in getCollection: a start after today or an end before today
                // clears the has-instructions flag even when text exists, and a null start is not
                // checked.
                Date currentDate = Date.valueOf(LocalDate.now());
                if ((routeStop.getInstructionsStartDate() != null && routeStop.getInstructionsStartDate().after(currentDate))
                || (routeStop.getInstructionsEndDate().before(currentDate))) {
                    routeStop.sethasRoutListInstructions(false);
                }
                routeStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                
                routeStop.setActiveDate(rs.getDate(idx++));
                routeStop.setInactiveDate(rs.getDate(idx++));
                if (routeStop.getContactPerson() != null) {
                    routeStop.getContactPerson().setActive("Y".equals(rs.getString(idx++)));
                }
                else {
                    idx++; 
                }
                // DELIVERYSTOP is 1 when the customer has a temporary delivery stop that covers
                // today, by date range, by week range, or by year and week range. It must match
                // the stop's delivery point, or any point when the stop has none.
                routeStop.setHasDeliveryStop(rs.getInt(idx++) == 1);
                routeStop.setSortSequence(rs.getShort(idx++));
                
                objectList.add(routeStop);
            }
            // Flex fields are fetched for the whole list in one call rather than stop by stop.
            if (hasFlexFields() && !objectList.isEmpty()) {
                pdDialogFlexFields.loadFlexFieldsForRouteStops(objectList);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                    DbUtils.close(rs);
                    if (stmtLoadAll != null) {
                        stmtLoadAll.close();
                    }
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return objectList;
    }
    
    /**
     * Loads one stop in full: its own columns, the customer in reduced form, delivery point,
     * contact person, routes and driving days, the driving day's opening hour, and flex fields.
     * With transaction caching on, a stop already in cache 5 is copied from there and no SQL runs.
     * A cache failure is only logged and the database path is taken, and the loaded stop is added
     * to the cache at the end.
     */
    @Override
    public void load(RouteStop obj) throws obvatia.exceptions.ServerArchipelException {
        try {
            if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(obj)) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).copyValues(obj, obj.getID());
                return;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }

        RouteStop rs = obj;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        int ssRouteCodeCheck = 0;
        // The route stop code is selected only when the route-sorting module is on and
        // ROUTECODECHECK equals 2; if the setting cannot be read it stays 0 and the code is not
        // loaded.
        boolean hasRouteSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
        try {
            try {
                ssRouteCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            String sqlStatement = "select " + TABLE_FIELDS 
                                  + ((hasRouteSorting && ssRouteCodeCheck == 2) ? ", " + "GETROUTESTOPCODE(ROUTESTOP_ID)" : "")
                                  + "from ROUTESTOP where ROUTESTOP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getID());
            rst = stmt.executeQuery();
            // A missing row becomes an SQLException with vendor code 1403, passed to the handler.
            if (!rst.next())
                throw new SQLException("", "", 1403);
            // Starts at 2 because column 1 is routestop_id, already known from the object.
            int index = 2;
            rs.setRoute(new Route(rst.getLong(index++)));
            rs.setStopNumber(rst.getInt(index++));
            long customerID = rst.getLong(index++);
            // The customer gets the reduced record from pdCustomer instead of an ID stub.
            Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
            rs.setCustomer(customer);
            long id = rst.getLong(index++);
            // wasNull tells a null link from ID 0; a null link clears whatever the object held
            // before.
            if (!rst.wasNull()) {
                rs.setContactPerson(new ContactPerson(id));
            }
            else {
                rs.setContactPerson(null);
            }

            id = rst.getLong(index++);
            if (!rst.wasNull()) {
                rs.setDeliveryPoint(new DeliveryPoint(id));
            }
            else {
                rs.setDeliveryPoint(null);
            }

            rs.setSoilTickets(rst.getInt(index++));
            String strFromReader = getStrFromReader(rst.getCharacterStream(index++));
            if (strFromReader == null)
                rs.sethasRoutListInstructions(false);
            else
                rs.sethasRoutListInstructions(!"".equals(strFromReader));
            rs.setReturnRoute(new Route(rst.getLong(index++)));
            rs.setSystemUserID(rst.getLong(index++));
            rs.setTimestamp(rst.getTimestamp(index++));
            rs.setStopType(rst.getInt(index++));
            rs.setTravelMinutes(rst.getInt(index++));
            rs.setServiceMinutes(rst.getInt(index++));
            // Unlike the list loaders, a specific sort batch definition gets a full genericLoad
            // here; when the column is null no setter is called, so the object's previous value
            // stays.
            id = rst.getLong(index++);
            if (!rst.wasNull()) {
                SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(id);
                genericLoad(sortBatchDefinition);
                rs.setSpecificSortBatchDefinition(sortBatchDefinition);
            }
            rs.setExpectedSortPercentage(rst.getInt(index++));
            
            // Column reading pauses here: linked objects are loaded before the remaining columns
            // 17 to 24 are read.
            if (rs.getDeliveryPoint() != null)
                genericLoadInfo(rs.getDeliveryPoint());
            if (rs.getContactPerson() != null)
                genericLoadInfo(rs.getContactPerson());
            genericLoadInfo(rs.getRoute());
            genericLoadInfo(rs.getReturnRoute());
            genericLoadInfo(rs.getRoute().getDrivingDay());
            genericLoadInfo(rs.getReturnRoute().getDrivingDay());
            // Picks, from the opening hours the delivery point holds after its info load, the
            // first whose day ID equals the route's driving day, and flags it 'U'; no match leaves
            // the stop's opening hour untouched.
            if (rs.getDeliveryPoint() != null) {
                List openingHours = rs.getDeliveryPoint().getOpeningHours();
                if ((openingHours != null) && !openingHours.isEmpty()) {
                    for (int i = 0; i < openingHours.size(); i++) {
                        if (((DeliveryPointOpeningHour) openingHours.get(i)).getDay().getID() == rs.getRoute().getDrivingDay().getID()) {
                            DeliveryPointOpeningHour dpoh = (DeliveryPointOpeningHour) openingHours.get(i);
                            dpoh.setDbFlag('U');
                            rs.setDPOpenHours(dpoh);
                            break;
                        }
                    }
                }
            }
            rs.setMaxFreqDeliveryScheme(
                pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(
                    rs.getCustomer().getID(), 
                    (int) rs.getRoute().getDrivingDay().getID(), 
                    rs.getID()
                )
            );        

            rs.setContainerNumber(rst.getString(index++));
            rs.setDeliveryFee(rst.getInt(index++));
            rs.setInstructionsStartDate(rst.getDate(index++));
            rs.setInstructionsEndDate(rst.getDate(index++));
            // A start after today or an end before today clears the has-instructions flag, as in
            // the list loaders.
            Date currentDate = Date.valueOf(LocalDate.now());
            if ((rs.getInstructionsStartDate() != null && rs.getInstructionsStartDate().after(currentDate))
            || (rs.getInstructionsEndDate().before(currentDate))) {
                rs.sethasRoutListInstructions(false);
            }
            rs.setActiveDate(rst.getDate(index++));
            rs.setInactiveDate(rst.getDate(index++));
            
            // The moved stop becomes an ID-only RouteStop, and a null column clears it.
            long movedRouteStopID = rst.getLong(index++);
            if (rst.wasNull())
                rs.setMovedRouteStop(null);
            else {
                RouteStop movedRouteStop = new RouteStop();
                movedRouteStop.setID(movedRouteStopID);
                rs.setMovedRouteStop(movedRouteStop);
            }

            rs.setSortSequence(rst.getShort(index++));
            
            // Column 25 exists only under the same condition that added it to the select.
            if (hasRouteSorting && ssRouteCodeCheck == 2) {
                rs.setRouteStopCode(rst.getString(index++));
            }

            dialogFlexFieldPDHelper.loadFlexFields(rs, "RouteStop");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rst, stmt);
        }

        // Caching the result lets a later load of the same ID within the transaction skip the
        // query; failures here are only logged.
        try {
            if (Transaction.isCaching())
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(obj);
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }
    }

    /**
     * Light load through a caller-prepared statement, which must return TABLE_FIELDS in order with
     * the stop ID as its only parameter, as LOAD does. Every link becomes an ID stub with no
     * further queries, and a missing row raises an SQLException with vendor code 1403. The
     * ResultSet is closed here; the statement is left to the caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, RouteStop obj) throws Exception {
        ResultSet rst = null;
        try {
            stmt.setLong(1, obj.getID());
            rst = stmt.executeQuery();
            if (!rst.next())
                throw new SQLException("", "", 1403);
            int index = 2;
            obj.setRoute(new Route(rst.getLong(index++)));
            obj.setStopNumber(rst.getInt(index++));
            obj.setCustomer(new Customer(rst.getLong(index++)));
            long id = rst.getLong(index++);
            obj.setContactPerson(rst.wasNull() ? null : new ContactPerson(id));
            id = rst.getLong(index++);
            obj.setDeliveryPoint(rst.wasNull() ? null : new DeliveryPoint(id));
            obj.setSoilTickets(rst.getInt(index++));
            String instructions = getStrFromReader(rst.getCharacterStream(index++));
            // Here the full instruction text sets the flag (null or empty gives false), and no
            // date-window check follows.
            obj.sethasRoutListInstructions(instructions != null && !"".equals(instructions));
            obj.setReturnRoute(new Route(rst.getLong(index++)));
            obj.setSystemUserID(rst.getLong(index++));
            obj.setTimestamp(rst.getTimestamp(index++));
            obj.setStopType(rst.getInt(index++));
            obj.setTravelMinutes(rst.getInt(index++));
            obj.setServiceMinutes(rst.getInt(index++));
            id = rst.getLong(index++);
            obj.setSpecificSortBatchDefinition(rst.wasNull() ? null : new SortBatchDefinition(id));
            obj.setExpectedSortPercentage(rst.getInt(index++));
            obj.setContainerNumber(rst.getString(index++));
            obj.setDeliveryFee(rst.getInt(index++));
            obj.setInstructionsStartDate(rst.getDate(index++));
            obj.setInstructionsEndDate(rst.getDate(index++));
            obj.setActiveDate(rst.getDate(index++));
            obj.setInactiveDate(rst.getDate(index++));
            id = rst.getLong(index++);
            obj.setMovedRouteStop(rst.wasNull() ? null : new RouteStop(id));
            obj.setSortSequence(rst.getShort(index++));
        } finally {
            DbUtils.close(rst);
        }
    }
    
    /**
     * Parent-aware create used by storeAll: the route is taken from the parent ID, SQL errors keep
     * their codes for the clash check, and other failures become SQLExceptions with code 0.
     */
    @Override
    protected long create(PreparedStatement stmt, long parentID, RouteStop po, long sysUserID) throws SQLException {
        po.setRoute(new Route(parentID));
        try {
            return create(stmt, po, sysUserID);
        } catch (SQLException sqle) {
            throw sqle;
        } catch (Exception e) {
            // Errors other than SQLException are passed on as an SQLException.
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Inserts the stop and returns its new ID. The ID comes from getTableNextID for ROUTESTOP and
     * is set on the object before the insert, so hooks run afterwards, such as actionsAfterCreate
     * and createDeliverySchemesPerStop, see it. Missing dates get defaults: instruction end and
     * inactive date take ABSDateUtils.getABSMaxDate, active date takes today, and the instruction
     * start date may stay null.
     */
    @Override
    public long create(PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
        RouteStop rs = obj;
        long id = 0l;
        id = getTableNextID(Transaction.getConnection(), "ROUTESTOP");
        stmt.setLong(1, id);
        obj.setID(id);

        stmt.setLong(1, rs.getID());
        stmt.setLong(2, rs.getRoute().getID());
        stmt.setInt(3, rs.getStopNumber());
        stmt.setLong(4, rs.getCustomer().getID());
        if (rs.getContactPerson() == null)
            stmt.setNull(5, java.sql.Types.NUMERIC);
        else
            stmt.setLong(5, rs.getContactPerson().getID());
        if (rs.getDeliveryPoint() == null)
            stmt.setNull(6, java.sql.Types.NUMERIC);
        else
            stmt.setLong(6, rs.getDeliveryPoint().getID());
        stmt.setInt(7, rs.getSoilTickets());
        if (rs.getRoutListInstructions() != null)
            stmt.setCharacterStream(8, new StringReader(rs.getRoutListInstructions()), rs.getRoutListInstructions().length());
        else
            stmt.setNull(8, java.sql.Types.CLOB);
        stmt.setLong(9, rs.getReturnRoute().getID());
        stmt.setLong(10, sysUserID);
        stmt.setTimestamp(11, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setInt(12, rs.getStopType());
        stmt.setInt(13, rs.getTravelMinutes());
        stmt.setInt(14, rs.getServiceMinutes());
        if (rs.getSpecificSortBatchDefinition() == null)
            stmt.setNull(15, java.sql.Types.NUMERIC);
        else
            stmt.setLong(15, rs.getSpecificSortBatchDefinition().getID());
        stmt.setInt(16, rs.getExpectedSortPercentage());
        stmt.setString(17, rs.getContainerNumber());
        stmt.setInt(18, rs.getDeliveryFee());
        stmt.setDate(19, rs.getInstructionsStartDate());
        // Example: a stop saved with only an active date gets the max date as instruction end and
        // inactive date in the row, so it stays active with open-ended instructions; the object
        // itself keeps its null dates.
        if (rs.getInstructionsEndDate() == null)
            stmt.setDate(20, ABSDateUtils.getABSMaxDate());
        else
            stmt.setDate(20, rs.getInstructionsEndDate());
        if (rs.getActiveDate() == null)
            stmt.setDate(21, Date.valueOf(LocalDate.now()));        
        else
            stmt.setDate(21, rs.getActiveDate());
        if (rs.getInactiveDate() == null)
            stmt.setDate(22, ABSDateUtils.getABSMaxDate());
        else
            stmt.setDate(22, rs.getInactiveDate());
        
        if (rs.getMovedRouteStop() == null)
            stmt.setNull(23, java.sql.Types.NUMERIC);
        else 
            stmt.setLong(23, rs.getMovedRouteStop().getID());
        stmt.setShort(24, rs.getSortSequence());

        stmt.execute();
        return id;
    }

    /**
     * After-insert work: adds STOP rows to the route's open route controls, creates the
     * delivery-schemes-per-stop records, saves the stop's opening hour against its delivery point,
     * and stores flex fields. Failures while adding STOP rows are only logged, so the insert
     * itself stands.
     */
    @Override
    protected void actionsAfterCreate(RouteStop po) throws ServerArchipelException {
        RouteStop rs = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        RouteControl rc = null;
        String sqlStatement = null;
        try {
            // Open route controls here are those with PACKINGSTATUS below 3 and a driving date on
            // or after the stop's active date, or today when the stop has none.
            sqlStatement =
                    "select rc.routecontrol_id, rc.drivingdate \n" + "  from routecontrol rc\n" + " where rc.route_id = ?\n" + "   and rc.packingstatus < 3"
                            + "   and rc.drivingdate >= ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getRoute().getID());
            stmt.setDate(2, rs.getActiveDate() != null ? rs.getActiveDate() : Date.valueOf(LocalDate.now()));
            List<RouteControl> routeControls = new ArrayList<RouteControl>();
            rst = stmt.executeQuery();
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));
                routeControls.add(rc);
            }
            // need to create stop into route control
            if (!ABSCollectionsUtils.isEmpty(routeControls)) {
                // Called only when at least one route control matched.
                addStops(rs, routeControls);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer
                    .handleWithLogOnly(
                            ex,
                            "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(
                        sqlEx,
                        "");
            }
        }
        createDeliverySchemesPerStop(rs);

        if (rs.getDPOpenHours() != null) {
            ArrayList hours = new ArrayList();
            hours.add(rs.getDPOpenHours());
            try {
                if (rs.getDeliveryPoint() != null) {
                    // The opening hour is saved through genericStoreAll as a one-element list with
                    // the delivery point ID as parent; a RecordChangedException is logged, not
                    // raised.
                    genericStoreAll(rs.getDeliveryPoint().getID(), hours);
                }
            } catch (RecordChangedException rec) {
                ExceptionHandlerServer.handleWithLogOnly(
                        rec,
                        "");
            }
        }
        dialogFlexFieldPDHelper.storeFlexFields(rs, "RouteStop");
    }

    // retrieve the RouteStop of a specific customer that became active on the given date
    public RouteStop getMovedRouteStopForInscan(long customerID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteStop routeStop = null;
        String sqlStatemnt = null;
        try {

            // Returns the first stop of the customer whose truncated active date equals the given
            // date, with route, return route and stop type; no row or any error gives null, errors
            // being logged.
            sqlStatemnt =
                    "select RS.ROUTESTOP_ID,\n" + "       R.ROUTE_ID,\n" + "       R.ROUTENUMBER,\n" + "       R.DESCRIPTION,\n" + "       R.DRIVINGDAY_ID,\n"
                            + "       RETR.ROUTE_ID,\n" + "       RETR.ROUTENUMBER,\n" + "       RETR.DESCRIPTION,\n" + "       RETR.DRIVINGDAY_ID,    \n"
                            + "       RS.STOPTYPE\n" + "  from  ROUTESTOP RS, ROUTE R, ROUTE RETR\n" + " where RS.CUSTOMER_ID = ?" + " \n"
                            + "   and RS.ROUTE_ID = R.ROUTE_ID\n" + "   and R.ROUTE_ID = RETR.ROUTE_ID\n" + "   and trunc(RS.Dateactive) = ? ";
            stmt = con.prepareStatement(sqlStatemnt);
            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            int index = 1;
            rs = stmt.executeQuery();
            if (rs.next()) {
                routeStop = new RouteStop(rs.getLong(index++));
                routeStop.setRoute(new Route(rs.getLong(index++)));// 2
                routeStop.getRoute().setRouteNumber(rs.getInt(index++));
                routeStop.getRoute().setDescription(rs.getString(index++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
                routeStop.setReturnRoute(new Route(rs.getLong(index++)));// 6
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(index++));
                routeStop.getReturnRoute().setDescription(rs.getString(index++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
                routeStop.setStopType(rs.getInt(index++));
            }
            return routeStop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "");
            return null;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }

    /**
     * Adds STOP rows for the stop on its route's open route controls (PACKINGSTATUS below 3),
     * using a half-open range: truncated driving date from previousDate up to but not including
     * actualDate. Example: previousDate day 5 and actualDate day 10 cover driving days 5 to 9.
     * Errors are only logged.
     */
    public void addRouteStops(RouteStop rs, Date previousDate, Date actualDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        RouteControl rc = null;
        String sqlStatement = null;
        try {
            sqlStatement =
                    "select rc.routecontrol_id, rc.drivingdate\n" + "  from routecontrol rc\n" + " where rc.route_id = ?\n" + "   and rc.packingstatus < 3"
                            + "   and trunc(rc.drivingdate) >= ? and trunc(rc.drivingdate) < ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getRoute().getID());
            stmt.setDate(2, previousDate);
            stmt.setDate(3, actualDate);
            List<RouteControl> routeControls = new ArrayList<RouteControl>();
            rst = stmt.executeQuery();
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));
                routeControls.add(rc);
            }
            // need to create stop into route control
            if (!ABSCollectionsUtils.isEmpty(routeControls)) {
                // In addStops, existing stops in the range are reset and missing ones created.
                addStops(rs, routeControls);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer
                    .handleWithLogOnly(
                            ex,
                            "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(
                        sqlEx,
                        "");
            }
        }
    }

    /**
     * Finds open stops of the customer on the stop's route that fall outside a shortened period.
     * The caller sets exactly one date. With an active date set, stops driving before it are
     * returned; with it null, stops driving on or after the inactive date are returned. Route
     * controls at PACKINGSTATUS 3 or more are left out, and any error is logged and gives an empty
     * list.
     */
    public List<Stop> getStopsToBeCancelled(RouteStop rs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        List<Stop> stops = new ArrayList<Stop>();
        String sqlStatement = null;
        try {

            sqlStatement =
                    "select s.stop_id\n" + "  from stop s, routecontrol rc\n" + " where s.routecontrol_id = rc.routecontrol_id\n"
                            + "   and s.customer_link_id = ?\n" + "   and rc.route_id = ?\n" + "   and rc.packingstatus < 3";
            if (rs.getActiveDate() != null) {
                sqlStatement += "   and rc.drivingdate < ?";
            } else {
                sqlStatement += "   and rc.drivingdate >= ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getCustomer().getID());
            stmt.setLong(2, rs.getRoute().getID());
            if (rs.getActiveDate() != null) {
                stmt.setDate(3, rs.getActiveDate());
            } else {
                stmt.setDate(3, rs.getInactiveDate());
            }
            stops = new ArrayList<Stop>();
            rst = stmt.executeQuery();
            while (rst.next()) {
                stops.add(new Stop(rst.getLong(1)));
            }
            // Returned from inside the try; the empty list after the finally is reached only when
            // the query failed.
            return stops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx,
                        "");
            }
        }
        return new ArrayList<Stop>();
    }

    /**
     * For each given route control, makes sure the customer has a STOP. Route controls already
     * holding one for the customer get it reset through updateStops. The others get a new STOP
     * built from the route stop, but only if DeliverySchemeProcedures reports the customer visited
     * on that driving date. Every error is logged and swallowed.
     */
    private void addStops(RouteStop rs, List<RouteControl> routeControls) {
        Stop stop = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet stList = null;
        List<Long> rcIdsWithStops = new ArrayList<Long>();
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            stmt =
                    con.prepareStatement("select S.ROUTECONTROL_ID\n" + "  from STOP S\n" + " where " + prepareConditionsForSqlInSplitted(
                            "S.ROUTECONTROL_ID", routeControls.size()) + "   and S.CUSTOMER_LINK_ID = ?\n");
            // One placeholder per route control in list order, then the customer ID, matching the
            // IN list prepareConditionsForSqlInSplitted builds for that count.
            int idx = 1;
            for (RouteControl rc : routeControls) {
                stmt.setLong(idx++, rc.getID());
            }
            stmt.setLong(idx++, rs.getCustomer().getID());
            stList = stmt.executeQuery();
            while (stList.next()) {
                rcIdsWithStops.add(stList.getLong(1));
            }
            if (!ABSCollectionsUtils.isEmpty(rcIdsWithStops)) {
                updateStops(rs, rcIdsWithStops);
            }
            // need to create stop into route control
            for (RouteControl rc : routeControls) {
                if (!rcIdsWithStops.contains(rc.getID())) {
                    // A route control whose driving date the scheme check rejects gets no STOP.
                    if (deliverySchemeProcedures.isCustomerVisited(rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                        // The new stop copies number, minutes, instructions, fee, container,
                        // delivery point, contact person and type from the route stop, and starts
                        // with status 0 and no times, move target, reason or scan dates.
                        stop = new Stop();
                        stop.setRouteControl(rc);
                        stop.setRouteStop(rs);
                        stop.setCustomer(rs.getCustomer());
                        stop.setStopNumber(rs.getStopNumber());
                        stop.setArrivalTime(null);// by default is null
                        stop.setDepartureTime(null);// by default is null
                        stop.setTravelMinutes(rs.getTravelMinutes());
                        stop.setVisitMinutes(rs.getServiceMinutes());
                        stop.setRouteListInstructions(rs.getRoutListInstructions());
                        stop.setSystemUserID(getSysUserID());
                        stop.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                        stop.setMoveToStop(null);
                        stop.setStatus(0);
                        stop.setDeliveryFee(rs.getDeliveryFee());
                        stop.setReasonCode(null);
                        stop.setContainerNumber(rs.getContainerNumber());
                        stop.setSoilCountStartDate(null);// by default not started
                        stop.setInscanStartDate(null);// by default not scanned
                        stop.setDeliveryPoint(rs.getDeliveryPoint());
                        stop.setContactPerson(rs.getContactPerson());
                        stop.setStopType(rs.getStopType());
                        stop.setDeliveryFee(rs.getDeliveryFee());
                        genericCreate(stop);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "");
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns false when another stop of the route already uses this stop number over an
     * overlapping period and is still active after today; with checkCustomer, the other stop must
     * also belong to the same customer. Two periods are disjoint when the other one ends on or
     * before dataActive, or starts on or after dateInactive. Example: an existing stop from day 1
     * to day 10 does not block a new one from day 10 to day 20. Errors are logged and the answer
     * is then true.
     */
    public boolean isAllowedStopNumber(RouteStop routeStop, Date dataActive, Date dateInactive, boolean checkCustomer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Date today = Date.valueOf(LocalDate.now());
        try {
            sqlStatement = " select 1\n"
                    + " from routestop rs\n"
                    + " where rs.stopnumber = ? and rs.route_id = ? "
                    + (checkCustomer ? " and rs.customer_id =  ? " : "")
                    + " and rs.routestop_id  <> ? and rs.dateinactive > ?  and not ((rs.dateactive < ? and  rs.dateinactive <= ?)  or (rs.dateactive >= ? and  rs.dateinactive > ?))";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeStop.getStopNumber());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            if (checkCustomer) {
                stmt.setLong(idx++, routeStop.getCustomer().getID());
            }
            // The stop itself is excluded by ID, so a stop being edited does not block its own
            // number.
            stmt.setLong(idx++, routeStop.getID());
            // Date placeholders take today, then dataActive twice and dateInactive twice,
            // following the NOT(...) clause.
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dateInactive);
            stmt.setDate(idx++, dateInactive);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "");
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
        return true;
    }

    /**
     * Saves the stop's opening hour according to its DB flag, then the flex fields. 'U' updates,
     * and inserts instead when the row is missing. 'I' inserts and only logs a duplicate, and 'D'
     * deletes and only logs a missing row; other failures go to the handler.
     */
    @Override
    protected void actionsAfterStore(final RouteStop po) throws ServerArchipelException {
        RouteStop rs = po;
        if (rs.getDPOpenHours() != null) {
            if (rs.getDPOpenHours().getDbFlag() == 'U') {
                try {
                    genericStoreInfo(rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    try {
                        genericCreate(rs.getDPOpenHours());
                    } catch (ServerArchipelException e) {
                        ExceptionHandlerServer.handle(e);
                    }
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            } else if (rs.getDPOpenHours().getDbFlag() == 'I') {
                try {
                    genericCreate(rs.getDPOpenHours());
                } catch (UniqueConstrainedException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(
                            ex,
                            "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            } else if (rs.getDPOpenHours().getDbFlag() == 'D') {
                try {
                    genericRemoveChild(rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(
                            ex,
                            "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            }
        }
        dialogFlexFieldPDHelper.storeFlexFields(rs, "RouteStop");
    }

    // create the record(s) for CustomerDeliverySchemes for this stop
    private void createDeliverySchemesPerStop(RouteStop rs) throws ServerArchipelException {
        // create the record(s) for CustomerDeliverySchemes for this stop
        DeliverySchemesPerStop dsp = new DeliverySchemesPerStop();
        // The route is loaded in full because its driving day selects the customer's schemes.
        genericLoad(rs.getRoute());
        dsp.setRouteStop(rs);
        dsp.setCustomer(rs.getCustomer().getID());
        dsp.setDay(rs.getRoute().getDrivingDay());
        // Example: a route driving on the day with ID 2 and a customer with schemes for days 2 and
        // 4 produce one record, for the day-2 scheme; two day-2 schemes would give two. The same
        // dsp object is reused, with only its scheme swapped between creates.
        List custDelivSchemes = genericLoadAll(dsp.getCustomer(), CustomerDeliveryScheme.class);
        Iterator it = custDelivSchemes.iterator();
        while (it.hasNext()) {
            CustomerDeliveryScheme cds = (CustomerDeliveryScheme) it.next();
            if (cds.getDay().getID() == dsp.getDay().getID()) {
                dsp.setDeliveryscheme(cds);
                genericCreate(dsp);
            }
        }
    }

    /**
     * Route stops hang under their route, so the route ID serves as the parent key.
     */
    @Override
    protected long getParentID(PersistentObject po) {
        RouteStop routeStop = (RouteStop) po;
        return routeStop.getRoute().getID();
    }

   /**
    * Criteria-driven form of the list load. Two pseudo-conditions are taken out of the criteria
    * before the WHERE is built. CollectionForMaps adds route end time, depot and plant address,
    * and ONLYACTIVE keeps only stops active today. The route stop code column follows the same
    * module and setting rule as load, and the remaining criteria are bound after the ONLYACTIVE
    * date.
    */
   @Override
   public ArrayList<RouteStop> getCollection( SelectionCriteria sc ) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<RouteStop> routeStops = null;
      try
      {
         boolean hasROUTESORTING = false;
         int ssROUTECODECHECK = 0;
         boolean addColumnRouteStopCode = false;
         hasROUTESORTING = systemSettingsAndModulesMgr.hasModule( ABSModules.ROUTESORTING );
         try
         {
            ssROUTECODECHECK = systemSettingsAndModulesMgr.getIntSettingValue( "ROUTECODECHECK" );
            // If reading ROUTECODECHECK fails, the code column stays off.
            addColumnRouteStopCode = ( hasROUTESORTING && ssROUTECODECHECK == 2 );
         }
         catch( Exception e )
         {
            ExceptionHandlerServer.handleWithLogOnly( e, "" );
         }

         boolean loadInfoForMaps = false;
         SelectionCriteria.ConditionObject condition = sc != null ? sc.getConditionForField( "CollectionForMaps" ) : null;
         if( condition != null )
         {
            loadInfoForMaps = (Boolean)condition.getValue();
            // Removed before getSQLWhere runs, so only real column conditions are left to
            // translate.
            sc.removeCondition( condition );
         }
         String sqlStatement = getSqlSelectAll( addColumnRouteStopCode, loadInfoForMaps );

         boolean onlyActive = false;
         condition = sc.getConditionForField( "ONLYACTIVE" );
         if( condition != null )
         {
            onlyActive = (Boolean)condition.getValue();
            sc.removeCondition( condition );
         }

         // Built once both pseudo-conditions are gone; null means no further conditions.
         String sqlWhere = getSQLWhere( sc );

         if( onlyActive )
         {
            // Appends " AND ? between TRUNC(A.DATEACTIVE) and TRUNC(A.DATEINACTIVE) ", whose
            // placeholder is bound first.
            sqlStatement = sqlStatement.concat( getDBColumnByProperty( "ONLYACTIVE" ) );
         }

         if( sqlWhere != null )
         {
            sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
         }

         stmt = con.prepareStatement( sqlStatement );

         int index = 1;

         // Today's date takes parameter 1 when ONLYACTIVE is set, and criteria variables start at
         // the next index.
         if( onlyActive )
         {
            stmt.setDate( index++, Date.valueOf( LocalDate.now() ) );
         }

         if( sqlWhere != null )
         {
            // doBindVariables starts at the index after the ONLYACTIVE date, in line with the
            // order the conditions were appended.
            doBindVariables( index, stmt, sc );
         }

         rs = stmt.executeQuery();

         // Initial capacity is the driver's fetch size, a sizing hint only.
         routeStops = new ArrayList<>( rs.getFetchSize() );

         RouteStop routeStop = null;
         while( rs.next() )
         {
            // Column positions match loadAll up to SORTSEQUENCE at 63; optional columns follow in
            // select order.
            int idx = 1;

            // Routestop
            long id = rs.getLong( idx++ );
            routeStop = new RouteStop( id );
            routeStop.setRoute( new Route( rs.getLong( idx++ ) ) );
            routeStop.setStopNumber( rs.getInt( idx++ ) );
            routeStop.setCustomer( new Customer( rs.getLong( idx++ ) ) );
            long cpID = rs.getLong( idx++ );
            routeStop.setContactPerson( ( cpID == 0L ? null : new ContactPerson( cpID ) ) );
            long dpID = rs.getLong( idx++ );
            routeStop.setDeliveryPoint( ( dpID == 0L ? null : new DeliveryPoint( dpID ) ) );
            routeStop.setSoilTickets( rs.getInt( idx++ ) );
            // Column 8, the ten-character prefix, sets the has-instructions flag; the full text
            // comes later.
            Reader routeListInstructions = rs.getCharacterStream( idx++ );

            String instructionsText = getStrFromReader( routeListInstructions );
            if( instructionsText == null )
            {
               routeStop.sethasRoutListInstructions( false );
            }
            else
            {
               routeStop.sethasRoutListInstructions( ( "".equals( instructionsText ) ) ? false : true );
            }

            routeStop.setReturnRoute( new Route( rs.getLong( idx++ ) ) );
            routeStop.setSystemUserID( rs.getLong( idx++ ) );
            routeStop.setTimestamp( rs.getTimestamp( idx++ ) );
            routeStop.setStopType( rs.getInt( idx++ ) );

            // Laptijd route
            routeStop.getRoute().setRouteNumber( rs.getInt( idx++ ) );
            // Omschrijving laptijd route
            routeStop.getRoute().setDescription( rs.getString( idx++ ) );
            // Rijdag laptijd route, interne id van de dag
            routeStop.getRoute().setDrivingDay( new Day( rs.getLong( idx++ ) ) );
            // Dagnr. van laptijd route
            routeStop.getRoute().getDrivingDay().setDayNumber( rs.getByte( idx++ ) );
            // Terugrij-tijd, "Terugrijroute"
            routeStop.getReturnRoute().setRouteNumber( rs.getInt( idx++ ) );
            // Omschrijving van terugrijroute
            routeStop.getReturnRoute().setDescription( rs.getString( idx++ ) );
            // Rijdag van terugrijroute, interne id van de dag
            routeStop.getReturnRoute().setDrivingDay( new Day( rs.getLong( idx++ ) ) );

            // Omschrijving laptijd dag
            routeStop.getRoute().getDrivingDay().setAllDescriptions( getSession().getCurrentLanguage(), rs.getString( idx++ ) );
            // Omschrijving terugrijd dag
            routeStop.getReturnRoute().getDrivingDay().setAllDescriptions( getSession().getCurrentLanguage(), rs.getString( idx++ ) );

            // Klantnr
            routeStop.getCustomer().setNumber( rs.getLong( idx++ ) );
            // Naam v/d klant
            routeStop.getCustomer().setName( rs.getString( idx++ ) );

            // Adres
            routeStop.getCustomer().setVisitAddress( new Address( rs.getLong( idx++ ) ) );
            // Straat
            routeStop.getCustomer().getVisitAddress().setStreet( rs.getString( idx++ ) );
            // Postcode
            routeStop.getCustomer().getVisitAddress().setZipCodeNotNull( rs.getString( idx++ ) );
            // Plaats
            routeStop.getCustomer().getVisitAddress().setCity( rs.getString( idx++ ) );
            // Provincie
            routeStop.getCustomer().getVisitAddress().setState( rs.getString( idx++ ) );

            // Delivery point columns 29-31 are read only when the stop has a delivery point;
            // otherwise idx skips them.
            if( routeStop.getDeliveryPoint() != null )
            {
               // Code van afleverpunt
               routeStop.getDeliveryPoint().setCode( rs.getString( idx++ ) );
               // Omschrijving van afleverpunt
               routeStop.getDeliveryPoint().setDescription( rs.getString( idx++ ) );
               // Sorteer-afleveradres
               routeStop.getDeliveryPoint().setSortAddress( rs.getString( idx++ ) );
            }
            else
            {
               idx++; idx++; idx++;
            }
            // Contactpersoon
            if( routeStop.getContactPerson() != null )
            {
               // Code van de contactpersoon
               routeStop.getContactPerson().setContactPersonNumber( rs.getInt( idx++ ) );
               // Naam van contactpersoon
               routeStop.getContactPerson().setName( rs.getString( idx++ ) );
            }
            else
            {
               idx++; idx++;
            }
            // Bedrijf
            routeStop.getRoute().setPlant( new Plant( rs.getLong( idx++ ) ) );
            // Code bedrijf
            routeStop.getRoute().getPlant().setCode( rs.getString( idx++ ) );
            // Omschrijving bedrijf
            routeStop.getRoute().getPlant().setName( rs.getString( idx++ ) );

            routeStop.getCustomer().setDateActive( rs.getDate( idx++ ) );
            routeStop.getCustomer().setDateInactive( rs.getDate( idx++ ) );
            routeStop.getCustomer().setActive( "Y".equals( rs.getString( idx++ ) ) );
            routeStop.getCustomer().setSearchName( rs.getString( idx++ ) );

            routeStop.setTravelMinutes( rs.getInt( idx++ ) );
            routeStop.setServiceMinutes( rs.getInt( idx++ ) );
            routeStop.getRoute().setStartTime( rs.getTime( idx++ ) );
            // Column 44 holds the full instructions.
            routeStop.setRoutListInstructions( getStrFromReader( rs.getCharacterStream( idx++ ) ) );

            // A null sort batch column reads as 0; a non-zero ID gets its definition loaded per
            // row.
            long idSortBatchDefinition = rs.getLong( idx++ );
            if( idSortBatchDefinition != 0 )
            {
               SortBatchDefinition sortBatch = new SortBatchDefinition( idSortBatchDefinition );
               genericLoadInfo( sortBatch );
               routeStop.setSpecificSortBatchDefinition( sortBatch );
            }
            else
            {
               routeStop.setSpecificSortBatchDefinition( null );
            }

            routeStop.setExpectedSortPercentage( rs.getInt( idx++ ) );

            routeStop.getCustomer().setInscanBasedForecast( "Y".equals( rs.getString( idx++ ) ) );

            routeStop.setMaxFreqDeliveryScheme( pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay( routeStop.getCustomer().getID(), (int)routeStop.getRoute().getDrivingDay().getID(), id ) );

            // The driving day's opening hour is loaded and flagged 'U'; a failed load leaves the
            // stop without one, and the four delivery-address columns are consumed in both
            // branches.
            if( routeStop.getDeliveryPoint() != null )
            {
               try
               {
                  DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
                  dpoh.setDeliveryPoint( routeStop.getDeliveryPoint() );
                  dpoh.setDay( routeStop.getRoute().getDrivingDay() );

                  genericLoad( dpoh );

                  dpoh.setDbFlag( 'U' );
                  routeStop.setDPOpenHours( dpoh );
               }
               catch( Exception e )
               {
                  // ignore
               }

               long deliveryAddressID = rs.getLong( idx++ );

               routeStop.getDeliveryPoint().setDeliveryAddress( new Address( deliveryAddressID ) );
               routeStop.getDeliveryPoint().getDeliveryAddress().setStreet( rs.getString( idx++ ) );
               routeStop.getDeliveryPoint().getDeliveryAddress().setCity( rs.getString( idx++ ) );
               routeStop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull( rs.getString( idx++ ) );
            }
            else
            {
               idx++; idx++; idx++; idx++;
            }

            routeStop.setContainerNumber( rs.getString( idx++ ) );
            routeStop.setDeliveryFee( rs.getInt( idx++ ) );
            routeStop.getCustomer().setPlantDepartment( new PlantDepartment( rs.getLong( idx++ ) ) );

            routeStop.getCustomer().getPlantDepartment().setCode( rs.getString( idx++ ) );

            routeStop.setInstructionsStartDate( rs.getDate( idx++ ) );
            routeStop.setInstructionsEndDate( rs.getDate( idx++ ) );

            Date currentDate = Date.valueOf( LocalDate.now() );
            // Instructions only count when today falls within the start and end dates. Example: a
            // start of tomorrow, or an end of yesterday, turns the flag off even when the text is
            // filled. A stop saved without a start date is only checked on its end date.
            if( ( routeStop.getInstructionsStartDate() != null && routeStop.getInstructionsStartDate().after( currentDate ) ) ||
                  routeStop.getInstructionsEndDate().before( currentDate ) )
            {
               routeStop.sethasRoutListInstructions( false );
            }

            // The delivery scheme comes from the stop's route (column 58).
            routeStop.getRoute().setDeliveryScheme( new DeliveryScheme( rs.getLong( idx++ ) ) );

            routeStop.setActiveDate( rs.getDate( idx++ ) );
            routeStop.setInactiveDate( rs.getDate( idx++ ) );

            if( routeStop.getContactPerson() != null )
            {
               routeStop.getContactPerson().setActive( "Y".equals( rs.getString( idx++ ) ) );
            }
            else
            {
               idx++;
            }

            // Same DELIVERYSTOP flag as in loadAll.
            routeStop.setHasDeliveryStop( rs.getInt( idx++ ) == 1 );
            routeStop.setSortSequence( rs.getShort( idx++ ) );

            // Column 64 exists only when addColumnRouteStopCode added it.
            if( addColumnRouteStopCode )
            {
               routeStop.setRouteStopCode( rs.getString( idx++ ) );
            }

            if( loadInfoForMaps )
            {
               // Map columns come after the optional code column, and the helper returns the next
               // index.
               idx = fillExtraInfoForMaps( rs, routeStop, idx );
            }

            routeStops.add( routeStop );
         }

         if( hasFlexFields() && !routeStops.isEmpty() )
         {
            pdDialogFlexFields.loadFlexFieldsForRouteStops( routeStops );
         }
      }
      catch( Exception e )
      {
         ExceptionHandlerServer.handle( e );
      }
      finally
      {
         DbUtils.close( rs, stmt );
      }

      return routeStops;
   }

   private boolean hasFlexFields()
   {
      return systemSettingsAndModulesMgr.hasModule( ABSModules.FLEXFIELDS );
   }

   /**
    * Reads the four map columns. The route's start time is read again from R1.STARTTIME, already
    * read at column 43, followed by the end time. Depot and plant address are set only when their
    * IDs are not null, and each is then filled by genericLoadInfo.
    */
   private int fillExtraInfoForMaps( ResultSet rs, RouteStop routeStop, int idx ) throws SQLException, ServerArchipelException
   {
      // Starttijd route
      routeStop.getRoute().setStartTime( rs.getTime( idx++ ) );

      // Eindtijd route
      routeStop.getRoute().setEndTime( rs.getTime( idx++ ) );

      // Ophaallocatie
      long depotID = rs.getLong( idx++ );
      if( !rs.wasNull() )
      {
         routeStop.getRoute().setDepot( new Depot( depotID ) );
         genericLoadInfo( routeStop.getRoute().getDepot() );
      }

      // Adres van het bedrijf laden dmv genericLoadInfo
      long addressID = rs.getLong( idx++ );
      if( !rs.wasNull() )
      {
         routeStop.getRoute().getPlant().setAddress( new Address( addressID ) );
         genericLoadInfo( routeStop.getRoute().getPlant().getAddress() );
      }

      return idx;
   }

   /**
    * Returns the highest route stop number
    *
    * @param po Routestop setted with a route
    */
   public int getMaxSequenceNumber( PersistentObject po ) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int seqNo = 0;
      try
      {
         // Highest stop number on the stop's route, with the route ID written into the SQL text as
         // a long. With no stops MAX is null and getInt returns 0, so 0 stands both for no stops
         // and for a highest number of 0. Any error is swallowed silently and also yields 0.
         String sqlStatement = "select max(STOPNUMBER) from ROUTESTOP where ROUTE_ID = " + ( (RouteStop)po ).getRoute().getID();
         stmt = con.prepareStatement( sqlStatement );
         rs = stmt.executeQuery();
         if( rs.next() )
         {
            seqNo = rs.getInt( 1 );
         }
         else
         {
            throw new ExhaustedResultSetException( getResourceBundle().getString( "No_data_found" ) );
         }
         rs.close();
         rs = null;
         stmt.close();
         stmt = null;
      }
      catch( Exception e )
      {
      }
      finally
      {
         try
         {
            DbUtils.close( rs, stmt );
         }
         catch( Exception e )
         {
         }
      }

      return seqNo;
   }

   /**
    * Finds the customer's stop active on the given date, on a route driving on that date's
    * weekday, and loads it in full. For deliveryPointID, -1 applies no filter, 0 or more requires
    * that point and -2 requires stops without one; any other negative applies no filter.
    * processBuID above 0 limits routes to that business unit's plant. Only the first row is used,
    * and errors are handled and give null.
    */
   public RouteStop getRouteStopForCustomerForDate(
         long customerID,
         Date date,
         long deliveryPointID,
         long processBuID ) throws ServerArchipelException
   {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try
      {
         String sqlStatement = "select ROUTESTOP_ID"
               + ", EMPLOYEE.EMPLOYEENUMBER, TRUCK.CODE"
               + " from ROUTESTOP, DAY,  "
               + " ROUTE left outer join EMPLOYEE on ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID   "
               + " left outer join TRUCK on ROUTE.TRUCK_ID = TRUCK.TRUCK_ID and ROUTE.PLANT_ID = TRUCK.PLANT_ID"
               + " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTE.DRIVINGDAY_ID = DAY.DAY_ID and DAY.DAYNUMBER = ? "
               + "and ROUTESTOP.CUSTOMER_ID = ? AND TRUNC(ROUTESTOP.DATEACTIVE) <= ?"
               + " AND  TRUNC(ROUTESTOP.DATEINACTIVE) > ? ";

         if( deliveryPointID != -1 )
         {
            if( deliveryPointID >= 0 )
            {
               sqlStatement += " and ROUTESTOP.DELIVERYPOINT_ID = ? ";
            }
            else if( deliveryPointID == -2 )
            {
               sqlStatement += " and nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 ";
            }
         }

         if( processBuID > 0 )
         {
            sqlStatement += " and route.plant_id = ( select bup.plant_id "
                  + " from businessunit bup where bup.businessunit_id = ? )  ";
         }

         stmt = con.prepareStatement( sqlStatement );

         int idx = 1;
         // Weekday of the date as ABSDateUtils numbers it, compared with DAY.DAYNUMBER of the
         // route's driving day.
         stmt.setInt( idx++, ABSDateUtils.getABSDayOfWeek( date ) );
         stmt.setLong( idx++, customerID );
         stmt.setDate( idx++, date );
         stmt.setDate( idx++, date );

         // Only non-negative IDs are bound; the -2 case adds a literal condition with no
         // placeholder.
         if( deliveryPointID >= 0 )
         {
            stmt.setLong( idx++, deliveryPointID );
         }

         if( processBuID > 0 )
         {
            stmt.setLong( idx++, processBuID );
         }

         rs = stmt.executeQuery();
         if( rs.next() )
         {
            RouteStop routeStop = new RouteStop( rs.getLong( 1 ) );
            load( routeStop );
            // Driver number and truck code from the outer joins are applied only if the loaded
            // route already carries driver or truck objects.
            if( routeStop.getRoute() != null && routeStop.getRoute().getDriver() != null )
            {
               routeStop.getRoute().getDriver().setEmployeeNumber( rs.getLong( 2 ) );
            }

            if( routeStop.getRoute() != null && routeStop.getRoute().getTruck() != null )
            {
               routeStop.getRoute().getTruck().setCode( rs.getString( 3 ) );
            }

            return routeStop;

         }
         else
         {
            return null;
         }
      }
      catch( Exception ex )
      {
         ExceptionHandlerServer.handle( ex );
         return null;
      }
      finally
      {
         DbUtils.close( rs, stmt );
      }
   }

   /**
    * Returns the first row found for the customer, with route, driving day and stop type filled.
    * With a date, a stop qualifies only if its active date is on or before that date and its
    * inactive date after it. No ORDER BY is given, so the first row is whichever the database
    * returns first.
    */
   public RouteStop getFirstRouteStopForCustomer( long customerID, Date statdate ) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int idx;

      try
      {
         String sqlStatement = "select r.routestop_id, r.route_id, r.stopnumber, r.customer_id, "
               + "r.contactperson_id, r.deliverypoint_id, r.systemuser_id, r.soiltickets, r.timestamp, "
               + "' ', r.returnroute_id, t.drivingday_id, t.routenumber, r.STOPTYPE "
               + "from routestop r, route t "
               + " where r.customer_id = ? and r.route_id = t.route_id ";

         if( statdate != null )
         {
            sqlStatement += "and r.dateactive<=? and r.dateinactive>? ";
         }

         stmt = con.prepareStatement( sqlStatement );
         stmt.setLong( 1, customerID );

         if( statdate != null )
         {
            stmt.setDate( 2, statdate );
            stmt.setDate( 3, statdate );
         }

         rs = stmt.executeQuery();
         if( rs.next() )
         {
            RouteStop routeStop = new RouteStop( rs.getLong( 1 ) );
            idx = 2;
            Route route = new Route( rs.getLong( idx++ ) );
            routeStop.setRoute( route );
            routeStop.setStopNumber( rs.getInt( idx++ ) );
            routeStop.setCustomer( new Customer( rs.getLong( idx++ ) ) );
            // Contact person and delivery point objects are built even when the columns are null;
            // their ID is then 0.
            routeStop.setContactPerson( new ContactPerson( rs.getLong( idx++ ) ) );
            routeStop.setDeliveryPoint( new DeliveryPoint( rs.getLong( idx++ ) ) );
            routeStop.setSystemUserID( rs.getLong( idx++ ) );
            routeStop.setSoilTickets( rs.getInt( idx++ ) );// Lege tickets
            routeStop.setTimestamp( rs.getTimestamp( idx++ ) );
            // Skips the constant ' ' column.
            idx++;
            routeStop.setReturnRoute( new Route( rs.getLong( idx++ ) ) );
            // Rijdag laptijd route, interne id van de dag
            route.setDrivingDay( new Day( rs.getLong( idx++ ) ) );
            // Routenummer
            route.setRouteNumber( rs.getInt( idx++ ) );
            // Type van de stop
            routeStop.setStopType( rs.getInt( idx++ ) );

            return routeStop;
         }
         else
         {
            return null;
         }
      }
      catch( Exception ex )
      {
         ExceptionHandlerServer.handle( ex );
         return null;
      }
      finally
      {
         DbUtils.close( rs, stmt );
      }
   }

   /**
    * Lists the stops of a route control whose customers are invoiced directly for the invoice
    * business unit and frequency, in stop and customer number order. A row is kept when the
    * customer has a delivery day on the weekday of the reference date, or when the route control
    * has a sales note for the customer. The reference date is the invoice date, except for stops
    * with status 3, which take the original driving date of the stop moved onto them. Errors are
    * handled and give an empty list.
    */
   public ArrayList<RouteStop> getRouteStopsAtCustomersToInvoiceForDirectUS(
      RouteControl routeControl,
      Date invoiceDate,
      BusinessUnit invoiceBU,
      InvoiceFrequency invoiceFrequency,
      boolean sortAsc ) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      PreparedStatement stmtCDD = null;
      PreparedStatement stmtSTOP = null;
      ResultSet rs = null;
      ResultSet rsCDD = null;
      ResultSet rsSTOP = null;
      boolean hasTradeModule = systemSettingsAndModulesMgr.hasModule( ABSModules.TRADE );

      try
      {
         // Counts the customer's delivery days with a given day number; rerun for each row with
         // cleared parameters.
         stmtCDD = con.prepareStatement( "select count(*) "
               + "             from CUSTOMERDELIVERYDAY, DAY "
               + "            where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ? "
               + "             and CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID "
               + "             and DAY.DAYNUMBER = ? " );

         // Original driving date of the stop whose MOVEDTOSTOP_ID points at the given stop.
         stmtSTOP = con.prepareStatement( "select ORIGINALDRIVINGDATE "
               + "             from STOP, ROUTECONTROL "
               + "            where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID "
               + "              and MOVEDTOSTOP_ID = ? " );

         Date stopRefDate = null;

         String sqlStatement = getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement( sortAsc, hasTradeModule );
         stmt = con.prepareStatement( sqlStatement );

         int idx = 1;
         // Binding follows the SQL text: invoice BU for the activities sub-select; with the trade
         // module, the four sales-note parameters of the select list; then route control and
         // frequency; then the same four again for the WHERE filter.
         stmt.setLong( idx++, invoiceBU.getID() );
         long statusID = 0;

         if( hasTradeModule )
         {
            statusID = appServerCache.getStatusID( "PN", "30", getSession().getLocale() );
            // Origin, status ID, current business unit and invoice status of the sales-note
            // sub-select, in that order.
            stmt.setInt( idx++, 11 );
            stmt.setLong( idx++, statusID );
            stmt.setLong( idx++, getSession().getCurrentBusinessUnit().getID() );
            stmt.setInt( idx++, 0 );
         }

         stmt.setLong( idx++, routeControl.getID() );
         stmt.setLong( idx++, invoiceFrequency.getID() );

         if( hasTradeModule )
         {
            stmt.setInt( idx++, 11 );
            stmt.setLong( idx++, statusID );
            stmt.setLong( idx++, getSession().getCurrentBusinessUnit().getID() );
            stmt.setInt( idx++, 0 );
         }

         rs = stmt.executeQuery();

         ArrayList<RouteStop> routeStops = new ArrayList<>( rs.getFetchSize() );
         while( rs.next() )
         {
            // Reset for each row, so a status-3 date never carries over to the next stop.
            stopRefDate = invoiceDate;
            long stopStatus = rs.getLong( 1 );
            long customerID = rs.getLong( 2 );
            long stopID = rs.getLong( 3 );
            if( stopStatus == 3 )
            {
               stmtSTOP.clearParameters();
               stmtSTOP.setLong( 1, stopID );
               rsSTOP = stmtSTOP.executeQuery();
               if( rsSTOP.next() )
               {
                  stopRefDate = rsSTOP.getDate( 1 );
               }
            }
            stmtCDD.clearParameters();
            stmtCDD.setLong( 1, customerID );
            stmtCDD.setLong( 2, ABSDateUtils.getABSDayOfWeek( stopRefDate ) );
            rsCDD = stmtCDD.executeQuery();
            // Example: a Tuesday invoice date and a customer with a Tuesday delivery day keep the
            // row. A status-3 stop originally driven on a Monday is kept only with a Monday
            // delivery day or a sales note.
            if( ( rsCDD.next() && rsCDD.getLong( 1 ) > 0 && !rsCDD.wasNull() ) || routeControl.hasSalesNote( customerID ) )
            {
               routeStops.add( extractRouteStopFromResultSet( rs, stopID, routeControl, customerID, hasTradeModule ) );
            }
         }

         return routeStops;
      }
      catch( Exception ex )
      {
         ExceptionHandlerServer.handle( ex );
         return new ArrayList<>();
      }
      finally
      {
         DbUtils.close( rs, stmt );
         DbUtils.close( rsCDD, stmtCDD );
         DbUtils.close( rsSTOP, stmtSTOP );
      }
   }

    /**
     * Per-stop flags for invoice checks on a route control: whether an invoice is already linked
     * to the stop, and whether the invoice business unit applies to the customer. Without the
     * trade module the BU applies when the customer has activities for it; with the module, when
     * it has activities or a sales note. Errors are handled and whatever was collected is
     * returned.
     */
    public List<RouteStop> getRouteStopsForChecksInInvoiceDirectUS(RouteControl routeControl, Date invoiceDate, BusinessUnit invoiceBU, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteStop> al = new ArrayList<RouteStop>();
        boolean hasTradeModule = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);

        try {

            String sqlStatement = "select STOP.ROUTESTOP_ID,        STOP.STOP_ID,        STOP.CUSTOMER_LINK_ID,        (select count(1)           from CUSTOMERACTIVITIES          where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID            and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?) "
                    + (hasTradeModule ? stmtGetCustomersWithSalesNote() : "")
                    + "   ,(select count(1)          from INVOICEHEADER A         where A.DOCUMENTTYPE = ?           and A.INVOICETYPE in (?, ?, ?)           and A.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID           and A.STOP_ID = STOP.STOP_ID) as HASINVOICELINKEDTOSTOP  from STOP   join CUSTOMER CUST     on STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID  where STOP.ROUTECONTROL_ID = ?    and CUST.INVOICEFREQUENCY_ID = ?  order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, invoiceBU.getID());

            long statusID = 0;
            if (hasTradeModule) {
                statusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
                stmt.setInt(idx++, 11);
                stmt.setLong(idx++, statusID);
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                stmt.setInt(idx++, 0);
            }

            // Document type and the three invoice types of the linked-invoice count, bound as
            // fixed values.
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setInt(idx++, 4);
            stmt.setLong(idx++, routeControl.getID());
            stmt.setLong(idx++, invoiceFrequency.getID());
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                RouteStop routeStop = new RouteStop(rs.getLong(idx++));
                routeStop.setStopID(rs.getLong(idx++));
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                boolean hasCustomerActivities = (rs.getInt(idx++) > 0);
                boolean hasSalesNotes = false;
                if (hasTradeModule) {
                    hasSalesNotes = (rs.getInt(idx++) > 0);
                }
                // HASINVOICELINKEDTOSTOP is read after the optional sales-note column, so it sits
                // at position 5 or 6 depending on the trade module.
                routeStop.setInvoiceLinkedToStop((rs.getInt(idx++) > 0));
                // If the trade module is not installed we are only interested if this customer has activities
                routeStop.setInvoiceBuThisBu(hasTradeModule ? (hasCustomerActivities || hasSalesNotes) : hasCustomerActivities);
                al.add(routeStop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Builds the direct-invoicing select, whose column count depends on two modules: merchandise
     * buy-out charge and trade. extractRouteStopFromResultSet must be called with the same flags.
     * Only active customers are listed: without trade a customer needs some activity, with trade
     * an activity or a qualifying sales note.
     */
    private String getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement(final boolean sortAsc,
                                                                            final boolean hasTradeModule) {
        String statement;
        // The ASC or DESC appended at the end applies only to CUSTOMERNUMBER; STOPNUMBER keeps
        // ascending order.
        statement = "select STOP.STATUS,        STOP.CUSTOMER_LINK_ID,        STOP.STOP_ID,        STOP.ROUTESTOP_ID,        STOP.STOPNUMBER,        CUST.CUSTOMERNUMBER,        CUST.NAME,        CUST.GARMENTRENTSPECIFICATION,        CUST.TAXABLE,        CUST.CURRENCY_ID,        CUST.PAYMENTMETHOD,        CUST.INVOICECOPIES,        CUST.MINIMUMINVOICEAMOUNT,        CUST.VISITADDRESS_ID,        ADDRESS.STREET,        ADDRESS.STREET2,        ADDRESS.STREET3,        ADDRESS.ZIPCODE,        ADDRESS.CITY,        ADDRESS.STATE,        ADDRESS.COUNTY,        CUST.DEBTOR_ID,        DEBTOR.CUSTOMERNUMBER,        DEBTOR.NAME,        CUST.DIRECTINVSALESNOTES,        CUST.DIRECTINVSALESNOTESTYPE,        CUST.STATES_ID,        CUST.CITYTAXAUTHORITY_ID,        CUST.COUNTYTAXAUTHORITY_ID,        CUST.LANGUAGE_ID,        CUST.COUNTRY_ID,        CUST.CASHDELAYCHARGE,        CURRENCY.CODE,        CURRENCY.INVOICEAMOUNTDECIMALS,        ROUTESTOP.STOPTYPE,        CUST.CHARGERESIDUALVALUE,        CUST.GARMENTINSURANCE,        CUST.EMBLEMSPECIFICATION,        CUST.DAYSNOPREPCHARGE,        CUST.DATEACTIVE,        CUST.DATEINACTIVE,        CUST.LEGALNAME,        DEBTOR.LEGALNAME,        CBI.FINANCECHARGEPUTON,        CBI.FINANCECHARGEDAYS,        CBI.STATEMENTFREQUENCY_ID,        CBI.STATEMENTCUTOFFDATE,        CBI.SENDSTATEMENT,        PT.PAYMENTTERMS_ID,        PT.NETPAYMENTDAYS,        PT.DISCOUNTDAYS,        CBI.CREDITSQUEEZEPERC,        CUST.INSURANCEPRICETYPE,        CUST.CHARGEREPAIRS,        CUST.DIRECTINVSALESNOTES,        CUST.CHARGELOSSCHARGE,        CUST.SPLITINVOICES,        DEBTOR.INVOICEADDRESS_ID,        ADDRESS1.STREET,        ADDRESS1.STREET2,        ADDRESS1.STREET3,        ADDRESS1.ZIPCODE,        ADDRESS1.CITY,        ADDRESS1.STATE,        ADDRESS1.COUNTY,        CURRENCY.DECIMALS,        CUST.INVOICEFREQUENCY_ID,        CUST.LANGUAGE_ID,        CUST.CONTRACTUSAGE,        CUST.CHARGEREPAIRCOG,        CUST.VARIABLESERVICES,        CUST.DEFAULTBUSINESSUNIT_ID,        DEBTOR.EMAIL,        CUST.INSURANCESTARTDATE,        CUST.INVWEARERBREAKDOWN,        CUST.DEPRECIATIONLOSSCHARGE,        CUST.CHARGELOSSFORPOOLITEMS,        CUST.CHAIN_ID,        CUST.MASTERACCOUNT_ID,        CBP.CUSTOMER_ID,        CUST.CUSTOMGARMENTCHARGE,        CBI.SPECSTATEMENTHANDLINGPRICE,        CBI.STATEMENTLAYOUT_ID,        FLS.FORMLAYOUT_ID,        FLS.CHARGESTATEMENTHANDLING,        CEI.SPECIALSIZECHARGE, "
                + (hasMerchandiseBuyOutCharge() ? " CEI.MERCHANDISEBUYOUTCHARGE," : "")
                + "       CEI.CHARGEEXCHANGECHARGE,        (select 1 from CUSTOMERACTIVITIES          where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID            and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?\t\t\t\t    and rownum < 2) "
                + (hasTradeModule ? stmtGetCustomersWithSalesNote() + ", " : ", ")
                + "       CG.NONGARMENTCHARGELOSSCHARGE,        CG.NONGARMENTCHARGERESIDUALVALUE   from STOP   left outer join ROUTESTOP     on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID   join CUSTOMER CUST     on STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID   join ADDRESS     on CUST.VISITADDRESS_ID = ADDRESS.ADDRESS_ID   join CUSTOMER DEBTOR     on CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID   join ADDRESS ADDRESS1     on DEBTOR.INVOICEADDRESS_ID = ADDRESS1.ADDRESS_ID   join CURRENCY     on CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID   join CUSTOMERBILLINGINFO CBI     on CUST.DEBTOR_ID = CBI.CUSTOMER_ID   join PAYMENTTERMS PT     on CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID   left outer join FORMLAYOUTSTATEMENT FLS     on CBI.STATEMENTLAYOUT_ID = FLS.FORMLAYOUT_ID   left outer join CUSTOMERBUDGETPROTECTION CBP     on CUST.CUSTOMER_ID = CBP.CUSTOMER_ID   left outer join CUSTOMEREXTRAINFO CEI     on CUST.CUSTOMER_ID = CEI.CUSTOMER_ID   left outer join CUSTOMERGENERAL CG     on CUST.CUSTOMER_ID = CG.CUSTOMER_ID  where STOP.ROUTECONTROL_ID = ?    and CUST.INVOICEFREQUENCY_ID = ?    and CUST.ACTIVE = 'Y' "
                + (!hasTradeModule ? " and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID ) "
                : (stmtGetCustomersWithActivitiesOrWithSalesNote())) + " order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER " + (sortAsc ? "ASC" : "DESC");
        return statement;
    }

    private RouteStop extractRouteStopFromResultSet(ResultSet rs,
                                                    long stopID,
                                                    RouteControl routeControl,
                                                    long customerID,
                                                    boolean hasTradeModule
    ) throws SQLException, ServerArchipelException {
        // Starts at column 4 because status, customer and stop ID (1-3) were read by the caller;
        // status is read again from column 1 below.
        int idx = 4;
        // System user ID holds the stop ID
        RouteStop routeStop = new RouteStop(rs.getLong(idx++));
        routeStop.setSystemUserID(stopID);
        routeStop.setStopID(stopID);
        routeStop.setStopStatus(rs.getLong(1));
        routeStop.setRoute(routeControl.getRoute());
        routeStop.setStopNumber(rs.getInt(idx++));
        routeStop.setCustomer(new Customer(customerID));
        routeStop.getCustomer().setNumber(rs.getLong(idx++));
        routeStop.getCustomer().setName(rs.getString(idx++));
        routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
        routeStop.getCustomer().setTaxable("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
        routeStop.getCustomer().setPaymentMethod(rs.getInt(idx++));
        routeStop.getCustomer().setInvoiceCopies(rs.getInt(idx++));
        routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
        routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
        routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setStreet2(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setStreet3(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setCounty(rs.getString(idx++));
        routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
        routeStop.getCustomer().getDebtor().setName(rs.getString(idx++));
        // Billing info is an ID stub keyed on the debtor, filled by the setters that follow.
        routeStop.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));
        routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setDirectInvSalesNotesType(rs.getInt(idx++));
        // Nullable links use wasNull, so a null becomes a null reference instead of an object with
        // ID 0.
        long statesID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setStates(null);
        } else {
            routeStop.getCustomer().setStates(new States(statesID));
        }
        long cityTaxID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setCityTaxAuthority(null);
        } else {
            routeStop.getCustomer().setCityTaxAuthority(new CityCounty(cityTaxID));
        }
        long countyTaxID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setCountyTaxAuthority(null);
        } else {
            routeStop.getCustomer().setCountyTaxAuthority(new CityCounty(countyTaxID));
        }
        routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
        routeStop.getCustomer().setCountry(new Country(rs.getLong(idx++)));
        routeStop.getCustomer().setCashDelayCharge("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().getCurrency().setCode(rs.getString(idx++));
        routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
        routeStop.setStopType(rs.getInt(idx++));
        routeStop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setGarmentInsurance(rs.getInt(idx++));
        routeStop.getCustomer().setEmblemSpecification(rs.getInt(idx++));
        routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
        routeStop.getCustomer().setDateActive(rs.getDate(idx++));
        routeStop.getCustomer().setDateInactive(rs.getDate(idx++));
        routeStop.getCustomer().setLegalName(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().setLegalName(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setSendStatement(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
        routeStop.getCustomer().setInsurancePriceType(rs.getInt(idx++));
        routeStop.getCustomer().setChargeRepairs(rs.getInt(idx++));
        routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setSplitInvoices(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().setInvoiceAddress(new Address(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet2(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet3(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setCity(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setState(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setCounty(rs.getString(idx++));
        routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
        routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
        routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
        routeStop.getCustomer().setContractUsage(rs.getInt(idx++));
        routeStop.getCustomer().setChargeRepairCog(rs.getInt(idx++));
        routeStop.getCustomer().setVariableServices(rs.getInt(idx++));
        routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().setEMail(rs.getString(idx++));
        routeStop.getCustomer().setInsuranceStartDate(rs.getDate(idx++));
        routeStop.getCustomer().setInvWearerBreakdown(rs.getInt(idx++));
        routeStop.getCustomer().setDepreciationLossCharge("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setChargeLossForPoolItems(rs.getInt(idx++));
        long chainID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setChain(null);
        } else {
            routeStop.getCustomer().setChain(new Chain(chainID));
        }
        routeStop.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(idx++)));
        long cbpID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setCustomerBudgetProtection(null);
        } else {
            routeStop.getCustomer().setCustomerBudgetProtection(new CustomerBudgetProtection(cbpID));
        }
        routeStop.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(idx++)));

        CustomerBillingInfo cbi = routeStop.getCustomer().getDebtor().getCustomerBillingInfo();
        cbi.setSpecStatementHandlingPrice("Y".equals(rs.getString(idx++)));

        // Three layout columns are consumed in every branch. With no statement layout, both
        // form-layout columns are skipped; with a layout but no form layout statement, its flag
        // column is skipped.
        long formLayoutID = rs.getLong(idx++);
        if (rs.wasNull()) {
            cbi.setStatementLayout(null);
            idx += 2; // Skip the form layout statement columns
        } else {
            cbi.setStatementLayout(new FormLayout(formLayoutID));
            long formLayoutStatementID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cbi.getStatementLayout().setFormLayoutStatement(new FormLayoutStatement(formLayoutStatementID));
                cbi.getStatementLayout().getFormLayoutStatement().setChargeStatementHandling("Y".equals(rs.getString(idx++)));
            } else {
                idx++;
            }
        }

        routeStop.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(routeStop.getCustomer().getID()));
        routeStop.getCustomer().getCustomerExtraInfo().setSpecialSizeCharge("Y".equals(rs.getString(idx++)));
        // Read only when the same module check added the column to the select.
        if (hasMerchandiseBuyOutCharge()) {
            routeStop.getCustomer().getCustomerExtraInfo().setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx++)));
        }
        routeStop.getCustomer().getCustomerExtraInfo().setChargeExchangeCharge("Y".equals(rs.getString(idx++)));
        boolean hasCustomerActivities = false;
        // The activities sub-select returns 1 or null; null reads as 0, which means false.
        if (rs.getInt(idx++) > 0) { // has invoicing activities
            hasCustomerActivities = true;
        }
        boolean hasSalesNotes = false;
        if (hasTradeModule) {
            if (rs.getInt(idx++) > 0) { // has sales note direct invoicing
                hasSalesNotes = true;
            }
        }
        // Example: with the trade module, a customer without activities but with a sales note
        // counts for this BU; without the module only activities count.
        routeStop.setInvoiceBuThisBu(hasTradeModule ? (hasCustomerActivities || hasSalesNotes) : hasCustomerActivities);
        routeStop.getCustomer().setCustomerGeneral(new CustomerGeneral(routeStop.getCustomer().getID()));
        routeStop.getCustomer().getCustomerGeneral().setNonGarmentChargeLossCharge("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().getCustomerGeneral().setNonGarmentChargeResidualValue("Y".equals(rs.getString(idx++)));
        return routeStop;
    }

    /**
     * Checked both when the SQL is built and when rows are read; the two answers must agree for
     * column positions to match.
     */
    private boolean hasMerchandiseBuyOutCharge() {
        return (systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE));
    }

    /**
     * WHERE filter for the trade module: the customer has any activity, or has a sales note whose
     * packing note matches four bound values. These are origin, status, process business unit
     * equal to the customer's default invoice BU, and invoice status, with a delivery date equal
     * to the route control's driving date. It adds four placeholders.
     */
    private String stmtGetCustomersWithActivitiesOrWithSalesNote() {
        return " and (exists " +
                "        (select 1 " +
                "           from CUSTOMERACTIVITIES " +
                "          where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID) or" +
                "        		CUST.CUSTOMER_ID in " +
                "        (select C.CUSTOMER_ID " +
                "           from PACKINGNOTE PN " +
                "           join WORKORDER WO " +
                "             on PN.SALESNOTE_ID = WO.WORKORDER_ID " +
                "           join CUSTOMER C " +
                "             on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                "           join ROUTECONTROL RC " +
                "             on STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                "          where PN.ORIGIN = ? " +
                "            and PN.STATUS_ID = ? " +
                "            and PN.DELIVERYDATE = RC.DRIVINGDATE " +
                "            and PN.PROCESSBUSINESSUNIT_ID = ? " +
                "            and PN.INVOICESTATUS = ? " +
                "            and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID))";
    }

    /**
     * Select-list column HASSALESNOTE counting such packing notes for the row's customer, with the
     * same four placeholders in the same order.
     */
    private String stmtGetCustomersWithSalesNote() {
        return " ,(select count(1) " +
                "           from PACKINGNOTE PN " +
                "           join WORKORDER WO " +
                "             on PN.SALESNOTE_ID = WO.WORKORDER_ID " +
                "           join CUSTOMER C " +
                "             on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                "           join ROUTECONTROL RC " +
                "             on STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                "          where PN.ORIGIN = ? " +
                "            and PN.STATUS_ID = ? " +
                "            and PN.DELIVERYDATE = RC.DRIVINGDATE " +
                "            and PN.PROCESSBUSINESSUNIT_ID = ? " +
                "            and PN.INVOICESTATUS = ? " +
                "            and CUST.CUSTOMER_ID = C.CUSTOMER_ID " +
                "            and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID) as HASSALESNOTE ";
    }

    /**
     * True when the customer has an invoice of type 1 dated on the route date whose status differs
     * from the cancelled status looked up in the cache; false when there is none, or after
     * handling an error.
     */
    public boolean isCustomerAlreadyInvoicedOnDate(long customerID, java.sql.Date routeDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // look for a regular invoice for the customer on the route date that has not been cancelled
            long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getSession().getLocale());

            String sqlStatement = "select 1\n" +
                    "  from INVOICEHEADER IH\n" +
                    " where IH.DELTOCUSTOMER_LINK_ID = ?\n" +
                    "   and IH.INVOICETYPE = ?\n" +
                    "   and IH.INVOICEDATE = ?\n" +
                    "   and IH.STATUS_ID <> ?\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, 1L);
            stmt.setDate(3, routeDate);
            stmt.setLong(4, statusCancelledInvoiceID);
            rs = stmt.executeQuery();
            return (rs.next()); // so there is an invoice
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists stops on a route control whose active customers invoice deliveries, weights, sales
     * notes or all services directly. Each customer needs an activity linking it to invoiceBU as
     * invoice, process or internal processing business unit. Stops are ordered by stop and
     * customer number. A customer whose activities point to more than one invoice BU aborts the
     * call with a ServerArchipelException; an SQL error is handled and gives null.
     */
    public ArrayList getRouteStopsAtCustomersToInvoice(RouteControl routeControl, BusinessUnit invoiceBU, boolean sortAsc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            try {
                // The two CASE columns apply only to customers invoicing all services or with
                // invoice frequency 5, and are 0 otherwise. They give the highest matching invoice
                // BU and the number of distinct matching invoice BUs.
                String sqlStatement = "" +
                        "select STOP.ROUTESTOP_ID, STOP.STOPNUMBER, ' ' , STOP.CUSTOMER_LINK_ID, " +
                        "CUST.CUSTOMERNUMBER, CUST.NAME, " +
                        "CUST.GARMENTRENTSPECIFICATION, CUST.TAXABLE, CUST.CURRENCY_ID, " +
                        "CUST.PAYMENTMETHOD, CUST.INVOICECOPIES, CUST.MINIMUMINVOICEAMOUNT, " +
                        "CUST.INVOICEADDRESS_ID, CUST.SPLITINVOICESPERACTIVITY, " +
                        "CUST.DEBTOR_ID, DEBTOR.CUSTOMERNUMBER, DEBTOR.NAME, DEBTOR.INVOICEADDRESS_ID, " +
                        "CUST.LANGUAGE_ID, CUST.COUNTRY_ID, CURRENCY.CODE, CURRENCY.INVOICEAMOUNTDECIMALS, " +
                        "ROUTESTOP.STOPTYPE, CUST.CHARGERESIDUALVALUE, " +
                        "CUST.GARMENTINSURANCE, CUST.EMBLEMSPECIFICATION, CUST.DAYSNOPREPCHARGE, CUST.DATEACTIVE, " +
                        "CUST.LEGALNAME, DEBTOR.LEGALNAME, CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS, " +
                        "CUST.DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS, " +
                        "CUST.DIRECTINVMINIMUMAMOUNT, CUST.SPLITINVOICES, " +
                        "PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS, " +
                        "CUST.VISITADDRESS_ID, " +
                        "CBI.CREDITSQUEEZEPERC, STOP.STOP_ID, " +
                        "CUST.EXTRANAME1, CUST.EXTRANAME2, DEBTOR.EXTRANAME1, DEBTOR.EXTRANAME2, " +
                        "CUST.CHARGEREPAIRS, CUST.DIRECTINVSALESNOTES, CUST.chargelosscharge, CURRENCY.DECIMALS, " +
                        "CUST.DEFAULTBUSINESSUNIT_ID, CUST.VARIABLESERVICES, " +
                        "CUST.INVOICEFREQUENCY_ID, CUST.DIRECTINVALLSERVICES , DEBTOR.EMAIL, " +
                        "case when (CUST.DIRECTINVALLSERVICES = 'Y' or CUST.InvoiceFrequency_ID = 5) then (select max( CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? )) else 0 end INVOICEBUSINESSUNIT,\n" +
                        "       case " +
                        "         when  (CUST.DIRECTINVALLSERVICES = 'Y' or CUST.InvoiceFrequency_ID = 5) then " +
                        "          (select count ( distinct CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) " +
                        "             from CUSTOMERACTIVITIES " +
                        "            where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                        "              and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or " +
                        "                  CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or " +
                        "                  CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ) ) " +
                        "          else " +
                        "          0 " +
                        "       end COUNT_INVOICEBU " +
                        "from STOP left outer join ROUTESTOP on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, CUSTOMER CUST, CUSTOMER DEBTOR, CURRENCY, CUSTOMERBILLINGINFO CBI, PAYMENTTERMS PT " +
                        "where STOP.ROUTECONTROL_ID = ? and STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID " +
                        "and CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID and CUST.DEBTOR_ID = CBI.CUSTOMER_ID " +
                        "and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID and CUST.ACTIVE = 'Y' " +
                        "and (CUST.DIRECTINVDELIVERIES = 'Y' or CUST.DIRECTINVCLEANWEIGHTS = 'Y' or " +
                        "CUST.DIRECTINVSOILWEIGHTS = 'Y' or CUST.DIRECTINVSALESNOTES = 'Y' or CUST.DIRECTINVALLSERVICES = 'Y') " +
                        "and CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID ";

                sqlStatement += "and exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                        "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?)) ";

                sqlStatement += "order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

                sqlStatement = sqlStatement + (sortAsc ? "ASC" : "DESC");

                stmt = con.prepareStatement(sqlStatement);
                // Six invoiceBU placeholders for the two CASE columns, then the route control,
                // then three more for the EXISTS filter.
                int idx = 1;
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());

                stmt.setLong(idx++, invoiceBU.getID());


                stmt.setLong(idx++, routeControl.getID());

                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());

                rs = stmt.executeQuery();
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    idx = 1;
                    RouteStop routeStop = new RouteStop(rs.getLong(idx++));
                    routeStop.setRoute(routeControl.getRoute());
                    routeStop.setStopNumber(rs.getInt(idx++));
                    // Skips the constant ' ' column.
                    idx++;
                    routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                    routeStop.getCustomer().setNumber(rs.getLong(idx++));
                    routeStop.getCustomer().setName(rs.getString(idx++));
                    routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
                    routeStop.getCustomer().setTaxable("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
                    routeStop.getCustomer().setPaymentMethod(rs.getInt(idx++));
                    routeStop.getCustomer().setInvoiceCopies(rs.getInt(idx++));
                    routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
                    long id = rs.getLong(idx++);
                    // Invoice addresses and the visit address are loaded per row with
                    // genericLoadInfo when present.
                    routeStop.getCustomer().setInvoiceAddress((rs.wasNull() ? null : new Address(id)));
                    if (routeStop.getCustomer().getInvoiceAddress() != null)
                        genericLoadInfo(routeStop.getCustomer().getInvoiceAddress());
                    routeStop.getCustomer().setSplitInvoicesPerActivity("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
                    routeStop.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
                    routeStop.getCustomer().getDebtor().setName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));
                    id = rs.getLong(idx++);
                    routeStop.getCustomer().getDebtor().setInvoiceAddress((rs.wasNull() ? null : new Address(id)));
                    if (routeStop.getCustomer().getDebtor().getInvoiceAddress() != null)
                        genericLoadInfo(routeStop.getCustomer().getDebtor().getInvoiceAddress());
                    routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
                    routeStop.getCustomer().setCountry(new Country(rs.getLong(idx++)));
                    routeStop.getCustomer().getCurrency().setCode(rs.getString(idx++));
                    routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                    routeStop.setStopType(rs.getInt(idx++));
                    routeStop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setGarmentInsurance(rs.getInt(idx++));
                    routeStop.getCustomer().setEmblemSpecification(rs.getInt(idx++));
                    routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
                    routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                    routeStop.getCustomer().setLegalName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setLegalName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
                    routeStop.getCustomer().setDirectInvDeliveries("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvCleanWeights("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvSoilWeights("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvMinimumAmount(rs.getDouble(idx++));
                    routeStop.getCustomer().setSplitInvoices(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
                    id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        routeStop.getCustomer().setVisitAddress(null);
                    } else {
                        routeStop.getCustomer().setVisitAddress(new Address(id));
                        genericLoadInfo(routeStop.getCustomer().getVisitAddress());
                    }
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
                    // This column is STOP.STOP_ID, stored as the system user ID.
                    routeStop.setSystemUserID(rs.getLong(idx++));
                    routeStop.getCustomer().setExtraname1(rs.getString(idx++));
                    routeStop.getCustomer().setExtraname2(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setExtraname2(rs.getString(idx++));
                    routeStop.getCustomer().setChargeRepairs(rs.getInt(idx++));
                    routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
                    routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));			// the default business unit
                    routeStop.getCustomer().setVariableServices(rs.getInt(idx++));
                    routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                    routeStop.getCustomer().setDirectInvAllServices("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().getDebtor().setEMail(rs.getString(idx++));

                    // The invoice BU column becomes a single CustomerActivities entry only for
                    // customers invoicing all services; otherwise it is skipped and the activity
                    // list stays empty.
                    routeStop.getCustomer().setAllCustomerActivities(new ArrayList());
                    if (routeStop.getCustomer().isDirectInvAllServices()) {
                        CustomerActivities ca = new CustomerActivities();
                        ca.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                        routeStop.getCustomer().getAllCustomerActivities().add(ca);
                    } else {
                        // skip the INVOICEBUSINESSUNIT column
                        idx++;
                    }

                    // Example: activities pointing to invoice BUs 7 and 9 give a count of 2 and
                    // stop the whole call, with the customer's number and name in the message.
                    if (rs.getInt(idx++) > 1) {
                        // for this customer the product activities are related to multiple invoice bu's
                        DbUtils.close(stmt);
                        throw new ServerArchipelException(" " + getResourceBundle().getString("msgCustInvoiceBU1") + " " + routeStop.getCustomer().getNumber() + " " + routeStop.getCustomer().getName() + " " + getResourceBundle().getString("msgCustInvoiceBU2"));
                    }

                    al.add(routeStop);
                }

                return al;
            } catch (SQLException ex) {
                ExceptionHandlerServer.handle(ex);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * No delivery date filter.
     */
    public ArrayList getRouteStopsAtCustomersToConsignment(long routeID) throws ServerArchipelException {
        return getRouteStopsAtCustomersToConsignment(routeID, null);
    }

    /**
     * Stops of a route whose customers need consignment notes (level above 0) and belong to the
     * session's business unit, either through a process activity or as default BU, in stop-number
     * order. With deldate, only stops active on it. Errors are handled and give null.
     */
    public ArrayList getRouteStopsAtCustomersToConsignment(long routeID, Date deldate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "" +
                        "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, " +
                        "ROUTESTOP.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.CONSIGNMENTNOTELEVEL, ROUTESTOP.DELIVERYPOINT_ID " +
                        "from ROUTESTOP, CUSTOMER " +
                        "where ROUTESTOP.ROUTE_ID = ? " +
                        "and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                        "and CUSTOMER.CONSIGNMENTNOTELEVEL > 0 " +
                        " and (exists " +
                        "(select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) or " +
                        "CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) ";

                if (deldate != null) {
                    sqlStatement += "and ROUTESTOP.DATEACTIVE<=? and ROUTESTOP.DATEINACTIVE>? ";
                }

                sqlStatement += "order by ROUTESTOP.STOPNUMBER ";
                stmt = con.prepareStatement(sqlStatement);
                // Positions: route, the session BU twice, then the date twice when given.
                stmt.setLong(1, routeID);
                stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                if (deldate != null) {
                    stmt.setDate(4, deldate);
                    stmt.setDate(5, deldate);
                }

                rs = stmt.executeQuery();
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setStopNumber(rs.getInt(2));
                    routeStop.setCustomer(new Customer(rs.getLong(3)));
                    routeStop.getCustomer().setNumber(rs.getLong(4));
                    routeStop.getCustomer().setName(rs.getString(5));
                    routeStop.getCustomer().setConsignmentNoteLevel(rs.getInt(6));

                    long delPointID = rs.getLong(7);
                    if (!rs.wasNull())
                        routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
                    else
                        routeStop.setDeliveryPoint(null);

                    al.add(routeStop);
                }

                return al;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long deliveryPointID) throws ServerArchipelException {
        return getRouteStopForCustomerForGarments(customerID, deliveryPointID, false);
    }

    /**
     * The garments variant passes typeOfMerchandise 2 to the general lookup.
     */
    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long deliveryPointID, boolean justFirstRecord) throws ServerArchipelException {
        return getRouteStopForCustomer(customerID, deliveryPointID, 2, justFirstRecord);
    }

    /**
     * No delivery point filter and no merchandise type filter.
     */
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID) throws ServerArchipelException {
        return getRouteStopForCustomer(customerID, -1, -1, false);
    }

    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise) throws ServerArchipelException {
        return getRouteStopForCustomer(customerID, deliveryPointID, typeOfMerchandise, false);
    }

    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord) throws ServerArchipelException {
        return getRouteStopForCustomer(customerID, deliveryPointID, typeOfMerchandise, false, false);
    }

	/**
	 * Stops of the customer on routes whose driving day is a delivery day of the customer of type
	 * 'D' or 'B'; only merchandise types 1 and 2 add a filter. Without futureStops, only stops
	 * active today are returned, ordered by driving day. With it, stops not yet ended are
	 * returned, current ones first and future ones by days until activation. deliveryPointID works
	 * as elsewhere (-1 none, 0 or more exact, -2 stops without a point), and justFirstRecord stops
	 * after one row. Errors give null.
	 */
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord, boolean futureStops) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// prio is 1 when the truncated active date lies after now, and noOfDaysBetween then
			// holds the days until it; otherwise it holds the driving day ID. Example: a stop
			// activating in three days at midnight, asked at noon, gets prio 1 and 2.5; a running
			// stop gets prio 0 and sorts by its driving day ID.
			final String sqlStatement = "select RS.ROUTESTOP_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.DRIVINGDAY_ID, R.ROUTECODE, RS.SORTSEQUENCE, " +
					"RETR.ROUTE_ID, RETR.ROUTENUMBER, RETR.DESCRIPTION, RETR.DRIVINGDAY_ID, " +
					getCFsDescriptionSubSelect("RETR.DRIVINGDAY_ID", "DAY") + " , " +
				    "RS.STOPTYPE , RS.STOPNUMBER, RS.DELIVERYPOINT_ID, RS.CONTAINERNO " +
  				    (futureStops ? ", decode(sign(trunc(RS.Dateactive) - sysdate), 1, 1, 0) prio, decode(sign(trunc(RS.Dateactive) - sysdate), 1, trunc(RS.Dateactive) - sysdate, R.DRIVINGDAY_ID) noOfDaysBetween " : "") +
				    ", R.CODEONLABEL, RS.CONTAINERNO " +
					"from ROUTESTOP RS, ROUTE R, ROUTE RETR where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = R.ROUTE_ID and " +
					"RS.RETURNROUTE_ID = RETR.ROUTE_ID and exists (select * from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = RS.CUSTOMER_ID and " + 
					"CDD.DAY_ID = R.DRIVINGDAY_ID and " +
					((typeOfMerchandise == 2 || typeOfMerchandise == 1) ?
					"CDD.TYPEOFMERCHADISE = ? and " : "") +
					"CDD.DELIVERYTYPE in ('D', 'B')) and " +
					(futureStops ? "trunc(RS.Dateinactive) >? " : "trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >? ") +
					(deliveryPointID == -1 ? "" : deliveryPointID >= 0 ? "and RS.DELIVERYPOINT_ID = ? " : deliveryPointID == -2 ? "and nvl(RS.DELIVERYPOINT_ID, 0) = 0 " : "") +
					(futureStops ? "order by prio, noOfDaysBetween, R.ROUTENUMBER" : "order by R.DRIVINGDAY_ID");
			stmt = con.prepareStatement(sqlStatement);
			{
				int i = 1;
				// The language ID comes first because the return day's description sub-select
				// holds the first placeholder.
				stmt.setLong(i++, getSession().getCurrentLanguage().getID());
				stmt.setLong(i++, customerID);
				if (typeOfMerchandise == 2 || typeOfMerchandise == 1) {
					stmt.setInt(i++, typeOfMerchandise);
				}
				// Today is bound once for future stops (inactive after today) and twice otherwise
				// (active on or before today and inactive after it).
				stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
				if (!futureStops) {
					stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
				}
				if (deliveryPointID >= 0) {
					stmt.setLong(i++, deliveryPointID);
				}
			}
			rs = stmt.executeQuery();
			final ArrayList<RouteStop> al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				final RouteStop routeStop = new RouteStop(rs.getLong(idx++));
				routeStop.setRoute(new Route(rs.getLong(idx++)));
				routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
				routeStop.getRoute().setDescription(rs.getString(idx++));
				routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routeStop.getRoute().setRouteCode(rs.getString(idx++));
				routeStop.setSortSequence(rs.getShort(idx++));
				routeStop.setReturnRoute(new Route(rs.getLong(idx++)));
				routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
				routeStop.getReturnRoute().setDescription(rs.getString(idx++));
				routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routeStop.getReturnRoute().getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				routeStop.setStopType(rs.getInt(idx++));
				routeStop.setStopNumber(rs.getInt(idx++));
				// Only an ID above 0 gets a delivery point, loaded with genericLoadInfo.
				final long idDeliveryPoint = rs.getLong(idx++);
				// Only stops with a delivery point get one loaded
				if (idDeliveryPoint > 0) {
					final DeliveryPoint deliveryPoint = new DeliveryPoint(idDeliveryPoint);
					genericLoadInfo(deliveryPoint);
					routeStop.setDeliveryPoint(deliveryPoint);
				}
				routeStop.setContainerNumber(rs.getString(idx++));
				if (futureStops) { // skip the prio and noOfDaysBetween columns
					++idx;
					++idx;
				}
				routeStop.getRoute().setCodeOnLabel(rs.getString(idx++));
				// CONTAINERNO is selected twice and both are read in turn, the second overwriting
				// the first, which keeps the positions aligned.
				routeStop.setContainerNumber(rs.getString(idx++));
				al.add(routeStop);
				if (justFirstRecord) {
					break;
				}
			}
			return al;
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Message for a failed save: the Route_Stop resource text, the stop's string form, then the
	 * cannot_be_saved_1 text.
	 */
	@Override
	protected String getErrorMessage(PersistentObject po) {
		RouteStop routeStop = (RouteStop)po;
		return getResourceBundle().getString("Route_Stop") + ' ' + routeStop + ' ' + getResourceBundle().getString("cannot_be_saved_1");
	}
	
	/**
	 * Maps criteria property names to SQL for the criteria-driven loaders. ONLYACTIVE returns a
	 * whole condition with one placeholder, which the caller binds to today and appends before the
	 * other criteria. Unknown names throw IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("ROUTE")) {
			return "ROUTE_ID";
		} else if (property.equals("CUSTOMER")) {
			return "CUSTOMER_ID";
		} else if (property.equals("ROUTEID")) {
			return "A.ROUTE_ID";
		} else if (property.equals("CUSTOMERNUMBER")) {
			return "CUSTOMER.CUSTOMERNUMBER";
		} else if (property.equals("CUSTOMERACTIVE")) {
			return "CUSTOMER.ACTIVE";
		} else if (property.equals("ONLYACTIVE")) {
			return " AND ? between TRUNC(A.DATEACTIVE) and TRUNC(A.DATEINACTIVE) ";
		}
		throw new IllegalArgumentException("Wrong property : "+property);
	}

	/**
	 * Get a routeStop for a specified customer and route
	* @param customerID ID of a customer
	 * @param routeID Route ID
	 * @return A RouteStop, 'null' if no RouteStop has been found for the customerID & routeID combination
	 */
	public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID) throws ServerArchipelException {
		// No date filter: the lowest-numbered stop of the customer on the route, whatever its
		// dates.
		return getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, null);
	}

	/**
	 * Get a routeStop for a specified customer and route
	* @param customerID ID of a customer
	 * @param routeID Route ID
	* @param dateActive Date of activation
	 * @return A RouteStop, 'null' if no RouteStop has been found for the customerID, routeID & dateActive combination
	 */
	public RouteStop getRouteStopForCustomerForRouteActiveOnDate(long customerID, long routeID, Date dateActive) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// With a date, the stop must be active on it (truncated active date on or before,
			// truncated inactive date after). Rows are ordered by stop number, so the first row
			// has the lowest number.
			String sqlStatement =
					"select ROUTESTOP_ID, DATEACTIVE, DATEINACTIVE, STOPNUMBER, DELIVERYPOINT_ID, CONTACTPERSON_ID, STOPTYPE, " +
					"CHARGEDELIVERYFEE from ROUTESTOP where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ? ";
			if (dateActive != null) {
				sqlStatement += "and trunc(ROUTESTOP.DATEACTIVE) <= ? and trunc(ROUTESTOP.DATEINACTIVE) > ? ";
			}
			sqlStatement += "order by STOPNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeID);
			stmt.setLong(idx++, customerID);
			if (dateActive != null) {
				stmt.setDate(idx++, dateActive);
				stmt.setDate(idx, dateActive);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			idx = 1;
			final RouteStop routeStop = new RouteStop(rs.getLong(idx++));
			routeStop.setActiveDate(rs.getDate(idx++));
			routeStop.setInactiveDate(rs.getDate(idx++));
			routeStop.setStopNumber(rs.getInt(idx++));
			final long delivPointID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routeStop.setDeliveryPoint(new DeliveryPoint(delivPointID));
			}
			long contactPersonID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routeStop.setContactPerson(new ContactPerson(contactPersonID));
			}
			routeStop.setStopType(rs.getInt(idx++));
			routeStop.setDeliveryFee(rs.getInt(idx));
			return routeStop;
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Get the active instructions for a CURRENTLY in use route list
	 * @param routeStopID Route stop ID
	 * @param date Date of route list
	 * @return Instructions
	 */
	public String getActiveRouteListInstructions(long routeStopID, Date date) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Returns the instructions only while the date lies between the instruction start and
			// end dates, both inclusive; a null date on either side matches no row and gives null.
			final String sqlStatement =
					"select RS.ROUTELISTINSTRUCTIONS  from ROUTESTOP RS  where RS.ROUTESTOP_ID = ?  " +
					"and RS.INSTRUCTIONSSTARTDATE <= ?  and RS.INSTRUCTIONSENDDATE >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeStopID);
			stmt.setDate(index++, date);
			stmt.setDate(index, date);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return getStrFromReader(rs.getCharacterStream(1));
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public int getNumberOfPrintedSoilTickets(long customerID, long routeID, int stopNumber) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The stop is identified by route, customer and stop number; the first row is used,
			// and none or an error gives 0.
			final String sqlStatement = 
					"select r.soiltickets from ROUTESTOP r where r.ROUTE_ID = ? and r.CUSTOMER_ID = ? and r.stopnumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setLong(2, customerID);
			stmt.setInt(3,stopNumber);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Check if this stop number is already in use for the route and return the id of the existing RouteStop
	 */								
	public long isRouteStopDefinedForCustomer(long customerID, long routeID, int stopNumber) throws ServerArchipelException {
		return isRouteStopDefinedForCustomer(customerID, routeID, stopNumber, false);
	}

	/*
	 * With onlyactive set, only route stops active today are considered.
	 */
		public long isRouteStopDefinedForCustomer(long customerID, long routeID, int stopNumber, boolean onlyactive) throws ServerArchipelException {
		// Returns the ID of the customer's stop with that number on the route, or -1 when none or
		// on error; with onlyactive, today must lie in the truncated active period.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final Date today = java.sql.Date.valueOf(LocalDate.now());
		try {
			String sqlStatement =
					"select RS.ROUTESTOP_ID from ROUTESTOP RS where RS.ROUTE_ID = ? " +
					"and RS.STOPNUMBER = ? and RS.CUSTOMER_ID = ? ";
			if(onlyactive) {
				sqlStatement = sqlStatement + "and trunc(RS.dateactive) <= ? " +
					  "and trunc(RS.dateinactive) > ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setInt(2, stopNumber);
			stmt.setLong(3, customerID);
			if(onlyactive) {
				stmt.setDate(4, today);
				stmt.setDate(5, today);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

/**
 * Check if this stop number is already in use for the route for another customer
 */								
	public boolean isRouteStopDefinedForAnotherCustomer(long customerID, long routeID, int stopNumber) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// True when any other customer has a stop with this number on the route, whatever its
			// dates.
			final String sqlStatement = 
					"select * from ROUTESTOP RS where RS.ROUTE_ID = ? " +
					"and RS.STOPNUMBER = ? and RS.CUSTOMER_ID != ? ";
			stmt = con.prepareStatement(sqlStatement);                                                              
			stmt.setLong(1, routeID);
			stmt.setInt(2, stopNumber);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Check if at least one route stop that is not yet inactive exists for this route
	 */
	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Compared with the current date and time, not a truncated date, so a stop whose
			// inactive date is today at midnight already counts as inactive.
			final String sqlStatement =
					"select * from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.Dateinactive > sysdate";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Check if there are other stops with garment delivery days as customer type, except for the given stopid
	 */
	public boolean existsOtherStopsWithGarmentDeliveryDays(long customerID, long routeStopID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Counts the customer's other stops whose route drives on a day registered as a
			// delivery day with merchandise type 2; any such stop gives true, whatever its dates.
			final String sqlStatement =
					"select count(*) from ROUTESTOP RS, ROUTE R, CUSTOMERDELIVERYDAY CDD where RS.CUSTOMER_ID = ? " + 
					"and RS.ROUTESTOP_ID != ? " + 
					"and RS.ROUTE_ID = R.ROUTE_ID and R.DRIVINGDAY_ID = CDD.DAY_ID " +
					"and CDD.CUSTOMER_ID = RS.CUSTOMER_ID and CDD.TYPEOFMERCHADISE = 2 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeStopID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			return (rs.getInt(1) != 0);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public ArrayList getRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList al = new ArrayList();
		final Date today = java.sql.Date.valueOf(LocalDate.now());
		try {
			// Stops of the customer on the route active today, with untruncated dates: active date
			// on or before today and inactive date after it. Each comes with instructions, number
			// and dates, in stop-number order.
			final String sqlStatement =
					" select ROUTESTOP_ID, ROUTELISTINSTRUCTIONS,  STOPNUMBER, DATEACTIVE, " +
					"DATEINACTIVE  from ROUTESTOP  where ROUTESTOP.ROUTE_ID = ? " +
					"and ROUTESTOP.CUSTOMER_ID = ?  AND ROUTESTOP.DATEACTIVE <= ? " +
					"AND ROUTESTOP.DATEINACTIVE > ?  order by STOPNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeID);
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RouteStop routeStop = new RouteStop(rs.getLong(1));
				// The instruction column is read with getString here, not through a character
				// stream.
				routeStop.setRoutListInstructions(rs.getString(2));
				routeStop.setStopNumber(rs.getInt(3));
				routeStop.setActiveDate(rs.getDate(4));
				routeStop.setInactiveDate(rs.getDate(5));
				al.add(routeStop);
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	
	public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result=false;
		try {
			// True when the customer has any stop on the route, active or not.
			final String sqlStatement =
					"select STOPNUMBER from ROUTESTOP where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ?  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}		

	/**
	 * Get the number of Route stops for a customer landing on the same weekday
	 */
	public int getNoOfRouteStopsForCustomerAndDay(long customerID, long dayID, long routeStopID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Counts the customer's other stops on routes driving on that day that have not yet
			// ended; the given stop ID is excluded.
			final String sqlStatement = 
					"select count(*) from ROUTESTOP RS, ROUTE R where " + 
					"RS.ROUTE_ID = R.ROUTE_ID and RS.ROUTESTOP_ID <> ? and " + 
					"RS.CUSTOMER_ID = ? and R.DRIVINGDAY_ID = ? and trunc(RS.Dateinactive) >?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, dayID);
			stmt.setDate(4, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			return rs.getInt(1);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Get the number of Route stops for a customer
	*/
	
	public int getNoOfRouteStopsForCustomer(long customerID, long delPointID, long plantID) throws ServerArchipelException {
		return getNoOfRouteStopsForCustomer(customerID, delPointID, plantID, false);
	}
	
	public int getNoOfRouteStopsForCustomer(long customerID, long delPointID, long plantID, boolean onlyActive) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Counts the customer's stops on the plant's routes. delPointID above 0 counts stops
			// at that point plus stops without one, and onlyActive requires today within the
			// truncated active period.
			String sqlStatement =
					"select count(*) from ROUTESTOP RS, ROUTE R where RS.CUSTOMER_ID = ? " +
					"AND RS.ROUTE_ID = R.ROUTE_ID AND R.PLANT_ID = ? ";
			if (delPointID > 0) {
				sqlStatement += " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0)";
			}
			if (onlyActive) {
				sqlStatement += " AND trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >?";
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, plantID);
			if (delPointID > 0) {
				stmt.setLong(idx++, delPointID);
			}
			if (onlyActive) {
				stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now()));
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			return rs.getInt(1);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Get the instructions for the route list of the given route stop
	 * @param routeStopID Route stop ID
	 * @return Instructions
	 */
	public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {
		// Full instructions whatever the instruction dates; null when there is no row.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
					"select ROUTELISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return getStrFromReader(rs.getCharacterStream(1));
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Locks the row and returns the user and timestamp of its last write.
	 */
	static private String getLockAndGetUpdateInfo() {
		return "select systemuser_id, timestamp from ROUTESTOP where routestop_id = ? for update";
	}
	
	/**
	 * Locks every ROUTESTOP row of the route; storeAll runs it before saving a route's stops.
	 */
	private static String getLockOnRouteID() {
	  return "select 1 from ROUTESTOP where route_id = ? for update";
	}

	/**
	 * Removal by ID alone passes parent ID 0, which actionsBeforeRemove does not read.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		actionsBeforeRemove(0L, new RouteStop(id));
	}
	
	/**
	 * Runs before a stop is deleted. It first unlinks STOP rows (their ROUTESTOP_ID set to null),
	 * then loads the stop and its route. With a sorting module, it asks deliveryService whether
	 * the sort batch allows the change, and that check throws to prevent the delete. An unlink
	 * failure goes to the handler.
	 */
	@Override
	protected void actionsBeforeRemove(long parentID, RouteStop po) throws ServerArchipelException {
		RouteStop rs = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			//Step 1: Remove all link to existing stops
			{
				String sqlStatement = "update stop set routestop_id = null where routestop_id = ? ";
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, rs.getID());
				stmt.executeUpdate();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}

		// loadInfo supplies the route ID needed for the route load and the sort-batch check.
		loadInfo(rs);
		genericLoadInfo(rs.getRoute());

		boolean useSystemSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) || systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);
		if (useSystemSorting)
			deliveryService.checkCanChangeRouteStopSortBatch(rs, getResourceBundle().getString("msgDeleteNotPossibble"));

	}

	
	/**
	 * Every stop of the customer on the plant's routes as ID stubs; null on error.
	 */
	public ArrayList getRouteStopsForCustomerAndPlant(long customerID, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList routeStops = new ArrayList();
		try {
			String sqlStatement = "select ROUTESTOP_ID from ROUTESTOP, ROUTE "
			        + "where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = ? "
			        + "AND ROUTE.PLANT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				routeStops.add(new RouteStop(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeStops;
	}

	/**
	 * Stops covered by a sort batch definition: those pointing to it directly, plus those without
	 * a specific definition whose route points to it. With the KLH custom module, only stops with
	 * a detail row for the definition are kept, ordered by its sequence number; without it there
	 * is no ORDER BY. Errors are handled and the collected list returned.
	 */
	public List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SortBatchDefinitionContentDTO> al = new ArrayList<SortBatchDefinitionContentDTO>(100);
		boolean hasKLHCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.KLHCUSTOM);

		try {
			con = Transaction.getConnection();
			String sqlStatement =
				"select RS.ROUTESTOP_ID,\n" +
				"       RS.STOPNUMBER,\n" +
				"       C.CUSTOMER_ID,\n" +
				"       C.CUSTOMERNUMBER,\n" +
				"       C.NAME,\n" +
				"       C.VISITADDRESS_ID,\n" +
				"       RS.DELIVERYPOINT_ID,\n" +
				"       RS.ROUTE_ID,\n" +
				"       R.ROUTENUMBER,\n" +
				"       R.DESCRIPTION,\n" +
				"       RS.DATEACTIVE,\n" +
				"       RS.DATEINACTIVE\n" +
				(hasKLHCUSTOM ? 
				"       ,SBDD.SORTBATCHDEFINITIONDETAIL_ID\n" + 
				"       ,SBDD.SEQUENCENUMBER\n" 
				: "") +
				
				"  from ROUTESTOP RS, ROUTE R, CUSTOMER C" +
				(hasKLHCUSTOM ? 
						", SORTBATCHDEFINITIONDETAIL SBDD\n" 
						: "" ) +
				" where (RS.SPECIFICSORTBATCHDEFINITION_ID = ?\n" +  
				" or (R.SORTBATCHDEFINITION_ID = ? and\n" + 
				"       RS.SPECIFICSORTBATCHDEFINITION_ID is null) )\n" + 
				"   and RS.ROUTE_ID = R.ROUTE_ID\n" + 
				"   and RS.CUSTOMER_ID = C.CUSTOMER_ID\n"+  
				(hasKLHCUSTOM ?  
				"and SBDD.SORTBATCHDEFINITION_ID = ?\n" +
				"   and SBDD.ROUTESTOP_ID = RS.ROUTESTOP_ID\n " + 
				"order by SBDD.SEQUENCENUMBER" 
				: "");
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// The batch ID is bound twice, or three times with the detail join.
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx, batchID);
			if (hasKLHCUSTOM) {
				idx++;
				stmt.setLong(idx, batchID);
			}

			rs = stmt.executeQuery();
			// Fetch size is set after execute and applies to the rows still to come.
			rs.setFetchSize(100);

			while (rs.next()) {
				idx = 1;
				SortBatchDefinitionContentDTO sortBatchDefinitionContent = new SortBatchDefinitionContentDTO();
				sortBatchDefinitionContent.setRouteStopID(rs.getLong(idx++));
				sortBatchDefinitionContent.setStopNumber(rs.getInt(idx++));

				
				long customerID = rs.getLong(idx++);
				// Customer columns are guarded by wasNull on the customer ID.
				if (!rs.wasNull()) {
					sortBatchDefinitionContent.setCustomerID(customerID);
					sortBatchDefinitionContent.setCustomerNumber(rs.getLong(idx++));
					sortBatchDefinitionContent.setCustomerName(rs.getString(idx++));
	
					Address visitadr = new Address(rs.getLong(idx++));
					genericLoadInfo(visitadr);
					sortBatchDefinitionContent.setVisitAddress(visitadr);
				} else {
					// A null customer skips its number, name and visit address columns.
					idx += 3;
				}


				DeliveryPoint deliveryPoint = null;
				long delivPointID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					deliveryPoint = new DeliveryPoint(delivPointID);
					genericLoadInfo(deliveryPoint);
				}
				sortBatchDefinitionContent.setDeliveryPoint(deliveryPoint);

				// A null route skips its number and description.
				long routeID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					sortBatchDefinitionContent.setRouteID(routeID);
					sortBatchDefinitionContent.setRouteNumber(rs.getInt(idx++));
					sortBatchDefinitionContent.setRouteDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}

				sortBatchDefinitionContent.setRouteStopDateActive(rs.getDate(idx++));
				sortBatchDefinitionContent.setRouteStopDateInactive(rs.getDate(idx++));
				
				// Detail ID and sequence number are selected only with the KLH custom module.
				if (hasKLHCUSTOM) {
					sortBatchDefinitionContent.setSortBatchDefinitionDetailID(rs.getLong(idx++));
					sortBatchDefinitionContent.setSequenceNumber(rs.getShort(idx));
				}
				al.add(sortBatchDefinitionContent);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Per sort batch, one row per route stop and customer. Pairs with expectation level 2 rows
	 * carry their count, and the others appear once with 0 when the pair has no level-2 row. Rows
	 * are sorted by route ID, route number and stop number, and visit addresses and delivery
	 * points are loaded per row.
	 */
	public ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;		

		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;

			String sqlStatement = "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, " +
					"C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , COUNT(*) "
							+ "\tFROM SORTBATCHCONTENTS SC, CUSTOMER C , ROUTE R, ROUTESTOP RS " 
							+ "WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL = 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID AND RS.ROUTE_ID = R.ROUTE_ID AND  SC.CUSTOMER_ID = RS.CUSTOMER_ID  AND SC.SORTBATCH_ID  = ?  " 
							+ "GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID  "
							+ "UNION   "
							+ "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , 0  "
							+ "from SORTBATCHCONTENTS SC, CUSTOMER C, ROUTE R, ROUTESTOP RS "
							+ "WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL <> 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID AND RS.ROUTE_ID = R.ROUTE_ID  AND SC.SORTBATCH_ID  = ?  AND " 
							+ "(NOT EXISTS( SELECT S1.ROUTESTOP_ID, S1.CUSTOMER_ID FROM SORTBATCHCONTENTS S1 WHERE    " +
							" S1.EXPECTATIONLEVEL = 2 AND SC.ROUTESTOP_ID=S1.ROUTESTOP_ID AND    " +
							" SC.CUSTOMER_ID = S1.CUSTOMER_ID AND S1.SORTBATCH_ID = SC.SORTBATCH_ID ) )   " 
							+ "GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID  ORDER BY 3, 4, 5 ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, batchID);
			stmt.setLong(2, batchID);
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				RouteStop routestop = new RouteStop(rs.getLong(1));
				Route route = null;
				// A route ID of 0 leaves the stop's route null.
				if (rs.getLong(3) != 0) {
					route = new Route(rs.getLong(3));
					route.setRouteNumber(rs.getInt(4));
					route.setDescription(rs.getString(9));

				}
				routestop.setRoute(route);
				routestop.setStopNumber(rs.getInt(5));

				Customer cust = null;
				if (rs.getLong(3) != 0) {
					cust = new Customer(rs.getLong(2));
					cust.setNumber(rs.getLong(6));
					cust.setName(rs.getString(7));

					Address visitadr = new Address(rs.getLong(8));
					genericLoadInfo(visitadr);
					cust.setVisitAddress(visitadr);
				}
				routestop.setCustomer(cust);

				DeliveryPoint delpnt = null;
				// A delivery point is loaded only for a non-zero ID.
				if (rs.getLong(10) != 0) {
					delpnt = new DeliveryPoint(rs.getLong(10));
					genericLoadInfo(delpnt);
				}
				routestop.setDeliveryPoint(delpnt);
				
				// Count of level-2 rows, or 0 from the second part of the UNION.
				routestop.setSortBatchInscanned(rs.getLong(11));
				
				al.add(routestop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Before an update, compares the stored stop with the new one. With a sorting module, a
	 * forbidden sort-batch change throws (this check sits outside the try), and allowed ones move
	 * the contents to the new stop. Date changes then reach route controls: an extended period
	 * gets STOP rows for the new days, and a shortened one has its outside STOP rows cancelled.
	 * Customers allowing automatic sales also get standard delivery lines split, and errors after
	 * the sorting check are only logged.
	 */
	@Override
	protected void actionsBeforeStore(RouteStop po) throws ServerArchipelException {
		RouteStop oldRouteStop = new RouteStop(po.getID());
		RouteStop newRouteStop = po;
		Route route = newRouteStop.getRoute();
		oldRouteStop.setRoute(route);
		// loadInfo gives the old copy an ID stub for its stored route; genericLoadInfo then fills
		// the route object taken from the new stop.
		loadInfo(oldRouteStop);
		genericLoadInfo(route);

		boolean useSystemSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) || systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);
		if (useSystemSorting) {
			deliveryService.checkCanChangeRouteStopSortBatch(oldRouteStop, getResourceBundle().getString("msgChangeSDNotPossibble"));
			deliveryService.moveSortBatchContents(oldRouteStop, newRouteStop, false);
		}

		try {
			//do not establish linkage
			// linkage is established from the dalStop itself
			loadInfo(oldRouteStop);
			genericLoadInfo(route);
			// Add stops for a period that the new dates extend
			if (ABSDateUtils.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) < 0) {
				addRouteStops(newRouteStop, newRouteStop.getActiveDate(), oldRouteStop.getActiveDate());
			}
			if (ABSDateUtils.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) > 0) {
				addRouteStops(newRouteStop, oldRouteStop.getInactiveDate(), newRouteStop.getInactiveDate());
			}

			// Only cancel when record changed
			List stops = null;
			Stop stop = null;
			// Active date moved later: stops driving before the new active date are cancelled.
			if (ABSDateUtils.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) > 0) {
				try {
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setActiveDate(newRouteStop.getActiveDate());
					// A null inactive date makes getStopsToBeCancelled select stops before the
					// active date.
					rs.setInactiveDate(null);
					rs.setCustomer(newRouteStop.getCustomer());

					stops = getStopsToBeCancelled(rs);
				} catch (Exception e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}
				if (stops != null) {
					Iterator it = stops.iterator();
					while (it.hasNext()) {
						stop = (Stop) it.next();
						Main.getBean(StopProcessor.class).cancelStop(stop.getID(), true);
					}
				}

			}
			// Inactive date moved earlier: stops driving on or after it are cancelled.
			if (ABSDateUtils.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) < 0) {
				try {
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setInactiveDate(newRouteStop.getInactiveDate());
					// A null active date makes getStopsToBeCancelled select stops on or after the
					// inactive date.
					rs.setActiveDate(null);
					rs.setCustomer(newRouteStop.getCustomer());

					stops = getStopsToBeCancelled(rs);
				} catch (Exception e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}
				if (stops != null) {
					Iterator it = stops.iterator();
					while (it.hasNext()) {
						stop = (Stop) it.next();
						Main.getBean(StopProcessor.class).cancelStop(stop.getID(), true);
					}
				}

			}
			// Standard delivery lines are split only for customers allowing automatic sales.
			if (newRouteStop.getCustomer().isAllowAutomaticSales())
				endStandardDeliveries(newRouteStop);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}

	}
	
	/**
	 * Routes of the plant driving on the given day where the customer has a stop active on
	 * drivingDate, for the given delivery point or none, with the lowest stop number per route.
	 * The returned RouteStop objects carry the route ID as their own ID.
	 */
	public ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, Date drivingDate) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, MIN(rs.stopnumber) from routestop rs, route r " +
					"where rs.route_id = r.route_id " +
					"      and rs.customer_id = ? " +
					"      and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) " +
					"     and r.drivingday_id = ? " +
					"      and r.plant_id = ? " +
					"      and trunc(rs.dateactive) <= ?\n" +
					"       and trunc(rs.dateinactive) > ? GROUP BY R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, deliveryPointID);
			stmt.setLong(3, dayID);
			stmt.setLong(4, plantID);
			stmt.setDate(5, drivingDate);
			stmt.setDate(6, drivingDate);
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
				
			RouteStop rst = new RouteStop();
			Route route = new Route();
			
			while (rs.next()) {
				rst = new RouteStop(rs.getLong(1));
				
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(new Day(dayID));
				
				rst.setStopNumber(rs.getInt(4));
				rst.setRoute(route);
				
				al.add(rst);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Stops of the same customer, delivery point and driving day whose inactive date lies after
	 * the given stop's. The given stop needs customer, delivery point, route with driving day, and
	 * inactive date.
	 */
	public ArrayList getFutureStops(RouteStop routeStop) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = 
				"select rs.routestop_id from routestop rs, route r\n" +
				"where rs.customer_id = ?\n" +
				"and rs.deliverypoint_id = ?\n" +
				"and rs.route_id = r.route_id\n" +
				"and r.drivingday_id = ?\n" +
				"and rs.dateinactive > ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStop.getCustomer().getID());
			stmt.setLong(2, routeStop.getDeliveryPoint().getID());
			stmt.setLong(3, routeStop.getRoute().getDrivingDay().getID());
			stmt.setDate(4, routeStop.getInactiveDate());
			rs = stmt.executeQuery();
			
			al = new ArrayList();
			
			while (rs.next()) {
				al.add(new RouteStop(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
		
	}

	/**
	 * No fallback customer ID.
	 */
	public DeliveryPoint getBussHrsPerStop (Stop stop) throws ServerArchipelException {
		return getBussHrsPerStop(stop, -1L);
	}

	/**
	 * Returns a delivery point with its break times and all its opening hours. If the stop's route
	 * stop has a delivery point, the stop's own delivery point ID is looked up. Otherwise the
	 * customer's first delivery point by code is taken, using the stop's customer or, when stop is
	 * null, customerId. No point found gives null.
	 */
	public DeliveryPoint getBussHrsPerStop (Stop stop, long customerId) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		DeliveryPoint dp = null;

		try {
			con = Transaction.getConnection();
			
			// This branch also needs stop.getDeliveryPoint() to be set, since its ID is the one
			// bound.
			if (stop != null && stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null) {
				stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime from deliverypoint dp where dp.deliverypoint_id = ? ");
				stmt.setLong(1, stop.getDeliveryPoint().getID());

				rs = stmt.executeQuery();
				if (rs.next())
					dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
				
			} else {
				// Fallback: the customer's delivery point with the lowest code.
				stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime from deliverypoint dp where dp.customer_id = ? order by dp.code ");
				if (stop != null)
					stmt.setLong(1, stop.getCustomer().getID());
				else
					stmt.setLong(1, customerId);

				rs = stmt.executeQuery();
				if (rs.next())
					dp = new DeliveryPoint(rs.getLong(1));
			}
			
			if (dp == null)
				return null;
			
			// Break times come from the row already positioned above.
			dp.setBreakStartTime(rs.getTime(2));
			dp.setBreakEndTime(rs.getTime(3));
			
			// The first statement is closed before the opening-hours query reuses the variables.
			DbUtils.close(rs, stmt);
			
			// All opening hours of the point, each with its day ID and day number.
			stmt = con.prepareStatement(" select dph.day_id, d.daynumber, dph.starttime, dph.endtime \n" +
	                                    "             from deliverypoint dp, deliverypointopeninghour dph, day d \n" +
	                                     "             where dp.deliverypoint_id = ? and \n" +  
	                                     "             dp.deliverypoint_id = dph.deliverypoint_id \n" +
	                                     "             and dph.day_id = d.day_id \n");
			stmt.setLong(1, dp.getID());
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				DeliveryPointOpeningHour dph = new DeliveryPointOpeningHour(dp.getID());
				dph.setDay(new Day(rs.getLong(1)));
				dph.getDay().setDayNumber(rs.getByte(2));
				dph.setStartTime(rs.getTime(3));
				dph.setEndTime(rs.getTime(4));
				al.add(dph);
			}
			dp.setOpeningHours(al);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dp;
	}

    /**
     * Statement for route-info export: a customer's stops on a driving day through its delivery
     * schemes, ordered by scheme frequency ascending, then route and stop number. The caller binds
     * customer ID and driving day ID and must close the statement.
     */
    public PreparedStatement prepareStatementRouteStopsForRouteInfoExport() throws Exception
    {
        String sqlStatement = "select rs.routestop_id, rs.routelistinstructions, rs.route_id, r.routenumber, \n" +
                "rs.stopnumber, r.drivingday_id, rs.stoptype \n" +
                "from deliveryschemesperstop dsr, deliveryscheme ds, routestop rs, route r \n" +
                "where dsr.customer_id = ? \n" +
                "      and dsr.deliveryscheme_id = ds.deliveryscheme_id \n" +
                "      and dsr.routestop_id = rs.routestop_id \n" +
                "      and rs.route_id = r.route_id \n" +
                "      and r.drivingday_id = ? \n" +
                "order by ds.frequency asc, r.routenumber, rs.stopnumber ";
        return Transaction.getConnection().prepareStatement(sqlStatement);
    }

    /**
     * Takes the first row of the export statement: the stop of the lowest-frequency scheme, then
     * the lowest route and stop number. The dayNr argument is compared with the driving day ID,
     * and no row gives null.
     */
    public RouteStop getRouteStopForRouteInfoExport(long customerID, int dayNr) throws ServerArchipelException {
        ResultSet rs = null;
        RouteStop rst = null;
        PreparedStatement stmtRouteStopsForRouteInfoExport = null;
        try {
            stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport();
            stmtRouteStopsForRouteInfoExport.setLong(1, customerID);
            stmtRouteStopsForRouteInfoExport.setInt(2, dayNr);

            rs = stmtRouteStopsForRouteInfoExport.executeQuery();

            if(rs.next())
            {
                int idx = 1;
                rst = new RouteStop(rs.getLong(idx++));
                rst.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                rst.setRoute(new Route(rs.getLong(idx++)));
                rst.getRoute().setRouteNumber(rs.getInt(idx++));
                rst.setStopNumber(rs.getInt(idx++));
                rst.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                rst.setStopType(rs.getInt(idx++));
            }
        }
        catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            try { if(stmtRouteStopsForRouteInfoExport != null) { stmtRouteStopsForRouteInfoExport.close(); } } catch(Exception ex) { ExceptionHandlerServer.handle(ex); }
            try { DbUtils.close(rs); } catch(Exception ex) {ExceptionHandlerServer.handle(ex);  }
        }
        return rst;
    }

    /**
     * Distinct customers with any stop on the route, with number and default business unit.
     * Returns null, not an empty list, when there are none.
     */
    public ArrayList getCustomersForRoute(long routeID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        try
        {
            String sqlStatement = "select distinct c.customer_id, c.customernumber, c.defaultbusinessunit_id \n" +
                                  " from routestop r, customer c \n" +
                                  " where r.route_id = ? \n" +
                                  "       and r.customer_id = c.customer_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            Customer cust = null;
            int idx = 1;
            rs = stmt.executeQuery();

            while(rs.next())
            {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                if(all == null)
                {
                    all = new ArrayList();
                }
                all.add(cust);
            }
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Delivery schemes linked to the stop through DELIVERYSCHEMESPERSTOP, with code, default flag,
     * user, timestamp, frequency and offset week; empty list when none.
     */
    public ArrayList<DeliveryScheme> getDeliverySchemePerStop(long routeStopID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DeliveryScheme> all = new ArrayList();
        try
        {
            String sqlStatement = "select ds.deliveryscheme_id,\n" +
            "       ds.code,\n" +
            "       ds.defaultdeliveryscheme,\n" +
            "       ds.systemuser_id,\n" +
            "       ds.timestamp,\n" +
            "       ds.frequency,\n" +
            "       ds.offsetweek\n" +
            "  from routestop rs, deliveryschemesperstop dsps, deliveryscheme ds\n" +
            " where rs.routestop_id = dsps.routestop_id\n" +
            "   and ds.deliveryscheme_id = dsps.deliveryscheme_id\n" +
            "   and rs.routestop_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();
            DeliveryScheme ds = null;
            while(rs.next())
            {
                int idx = 1;
                ds = new DeliveryScheme(rs.getLong(idx++));
                ds.setCode(rs.getString(idx++));
                ds.setDefault("Y".equals(rs.getString(idx++)));
                ds.setSystemUserID(rs.getLong(idx++));
                ds.setTimestamp(rs.getTimestamp(idx++));
                ds.setFrequency(rs.getInt(idx++));
                ds.setOffsetWeek(rs.getInt(idx++));
                all.add(ds);
            }
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Splits standard delivery lines of the stop's customer, taking those for its delivery point,
     * or any point when the stop has none. A line qualifies when it is still active after the
     * stop's inactive date and has an amount on the route's driving day. One that also has amounts
     * on other days is ended and replaced by a copy without the driving-day amount. A line with
     * only that day is left unchanged.
     */
    public void endStandardDeliveries(RouteStop routeStop) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select sdl.standarddeliveryline_id,\n" +
            "       (select count(1)\n" +
            "          from standarddeliveryamount sdam\n" +
            "         where sdam.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
            "           and sdam.day_id <> r.drivingday_id)\n" +
            "  from (standarddeliveryline sdl\n" +
            "        join(standarddelivery sd join(distributionpoint dp join department d on\n" +
            "                  dp.department_id = d.department_id) on\n" +
            "             sd.distributionpoint_id = dp.distributionpoint_id) on\n" +
            "        sdl.standarddelivery_id = sd.standarddelivery_id),\n" +
            "       routestop rs\n" +
            "  join route r on rs.route_id = r.route_id\n" +
            " where d.customer_id = rs.customer_id\n" +
            "   and (rs.deliverypoint_id is null or\n" +
            "       rs.deliverypoint_id = dp.deliverypoint_id)\n" +
            "   and sdl.dateinactive > ?\n" +
            "   and rs.routestop_id = ?\n" +
            "   and exists\n" +
            " (select sda.day_id\n" +
            "          from standarddeliveryamount sda\n" +
            "         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
            "           and sda.day_id = r.drivingday_id)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, routeStop.getInactiveDate());
            stmt.setLong(2, routeStop.getID());
            long amount = 0;
            rs = stmt.executeQuery();
            StandardDeliveryLine sdl = null;
            StandardDeliveryLine sdl2 = null;
            AmountPerDay amountPerDay = null;
            while(rs.next())
            {
                // Column 2 counts the line's amounts on days other than the driving day.
                amount = rs.getLong(2);
                if(amount > 0)
                {
                    sdl = new StandardDeliveryLine(rs.getLong(1));
                    genericLoad(sdl);
                    // The copy gets ID -1 so genericCreate inserts it as a new line.
                    sdl2 = (StandardDeliveryLine)sdl.makeCopy();
                    sdl2.setID(-1l);
                    // Example: a line active from day 1 and a stop active from day 8 give the copy
                    // a start of day 8 and the original an end of day 8; a line starting on day 12
                    // gives 12 for both.
                    sdl2.setDateActive(ABSDateUtils.getMaxDate(sdl.getDateActive(), routeStop.getActiveDate()));
                    // Removes the first amount whose day number equals the driving day's; the loop
                    // breaks right after the removal, so the iterator is not used again.
                    for(Iterator it = sdl2.getAllAmounts().iterator(); it.hasNext();)
                    {
                        amountPerDay = (AmountPerDay)it.next();
                        if(amountPerDay.getDayNumber() == routeStop.getRoute().getDrivingDay().getDayNumber())
                        {
                            sdl2.getAllAmounts().remove(amountPerDay);
                            break;
                        }
                    }
                    sdl.setDateInactive(ABSDateUtils.getMaxDate(sdl.getDateActive(), routeStop.getActiveDate()));
                    genericStoreInfo(sdl);
                    genericCreate(sdl2);
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * No active filter.
     */
    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID) throws ServerArchipelException
    {
        return getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, false);
    }

    /**
     * First stop of the customer on the route for the delivery point or without one. With active,
     * only stops whose untruncated dates include today count. Null when none or on error.
     */
    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
        try
        {
            String sqlStatement = "SELECT RS.ROUTESTOP_ID, RS.STOPNUMBER  FROM ROUTESTOP RS  WHERE RS.ROUTE_ID = ? AND  RS.CUSTOMER_ID = ? AND  (RS.DELIVERYPOINT_ID = ? OR nvl(RS.DELIVERYPOINT_ID, 0) = 0) ";
            if(active)
            {
                sqlStatement += " AND RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, delpID);
            if(active)
            {
                stmt.setDate(4, currentDate);
                stmt.setDate(5, currentDate);
            }
            rs = stmt.executeQuery();
            if(!rs.next())
            {
                return null;
            }
            RouteStop routeStop = new RouteStop(rs.getLong(1));
            routeStop.setStopNumber(rs.getInt(2));
            return routeStop;
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Turns a route-assistant change into a new permanent stop. The current stop is ended on the
     * change date, and a copy with the new stop number runs from that date to the customer's
     * inactive date. Open stops (status 0) on route controls from that date move to the new stop
     * and number. Packing notes and invoice headers of the assistant's stop get the new number
     * while that stop is at status 0.
     */
    public void createNewPermanentRouteStop(RouteAssistantTransaction rat) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteStop routeStop = new RouteStop(rat.getStop().getRouteStop().getID());
        try
        {
            // Full load first, since the copy is created from this object.
            load(routeStop);
            String sqlStatement = " update routestop set dateinactive = ?, systemuser_id = ?, timestamp = ? where routestop_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, rat.getDateActive());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, routeStop.getID());
            stmt.executeUpdate();
            DbUtils.close(stmt);
            stmt = null;

            long oldRouteStopID = routeStop.getID();
            routeStop.setStopNumber(rat.getNewStopNumber());
            routeStop.setActiveDate(rat.getDateActive());
            routeStop.setInactiveDate(routeStop.getCustomer().getDateInactive());
            // create receives the loaded object, now carrying the new number and dates, and
            // returns the new ID, which is put back on the object.
            long newRouteStopID = create(routeStop);
            routeStop.setID(newRouteStopID);
            // The driving date is compared truncated, so stops on the change date itself move too.
            sqlStatement = "update stop \n" +
            "   set routestop_id = ?, stopnumber = ?,\n" +
            " systemuser_id = ?, timestamp = ? \n" +
            " where routestop_id = ? \n" +
            " and status = ? \n" +
            " and (select trunc(rc.drivingdate)\n" +
            "           from routecontrol rc where rc.routecontrol_id = stop.routecontrol_id) >= trunc(?)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, newRouteStopID);
            stmt.setInt (2, rat.getNewStopNumber());
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(5, oldRouteStopID);
            stmt.setInt (6, 0);
            stmt.setDate(7, rat.getDateActive());
            stmt.executeUpdate();
            DbUtils.close(stmt);
            stmt = con.prepareStatement("update packingnote pn set pn.stopnumber = ?, systemuser_id = ?, timestamp = ? "
                +  "  where pn.stop_id = ? \n" +
            "  and (select st.status from stop st where st.stop_id = pn.stop_id) = ? ");
            stmt.setInt  (1, routeStop.getStopNumber());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, rat.getStop().getID());
            stmt.setInt (5, 0);
            stmt.executeUpdate();
            DbUtils.close(stmt);

            stmt = null;
            stmt = con.prepareStatement("update invoiceheader ih set ih.stopnumber = ?,  systemuser_id = ?, timestamp = ? " +
                                       " where ih.stop_id = ? \n" +
            "  and (select st.status from stop st where st.stop_id = ih.stop_id) = ? ");
            stmt.setInt  (1, routeStop.getStopNumber());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, rat.getStop().getID());
            stmt.setInt (5, 0);
            stmt.executeUpdate();
            DbUtils.close(stmt);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Stops on the given route controls linked to a route stop of type 1, with route control,
     * driving date and customer number; with allreadyCancel, stops at status 1 are left out. Null
     * for a null or empty list.
     */
    public List<Stop> getStopsSatusBring(List<RouteControl> routeList, boolean allreadyCancel) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if(routeList == null || routeList.isEmpty()) return null;
        ArrayList all = new ArrayList();
        try
        {
            // One placeholder per route control, then the stop type, then the status when
            // filtering.
            String sqlStatement = "select s.stop_id, rc.routecontrol_id, rc.drivingdate , c.customer_id, c.customernumber\n" +
            "from STOP s, routestop rs, routecontrol rc , customer_link c \n" +
            "where s.routecontrol_id in (" + getParams(routeList.size())+ ")" +
            " and s.routestop_id is not null\n" +
            "and rs.routestop_id = s.routestop_id\n" +
            "and rs.stoptype = ?\n" +
            "and rc.routecontrol_id = s.routecontrol_id and c.customer_link_id = rs.customer_id " +
            (allreadyCancel ? "and s.status <> ? ": "");
            stmt = con.prepareStatement(sqlStatement);
            Iterator it = routeList.iterator();
            RouteControl rc = null;
            int i = 1;
            while(it.hasNext())
            {
                rc = (RouteControl)it.next();
                stmt.setLong(i++, rc.getID());
            }
            // Stop type 1 and, when filtering, status 1 follow the route control IDs.
            stmt.setInt(i++, 1);
            if(allreadyCancel)
            {
                stmt.setInt(i++, 1);
            }
            rs = stmt.executeQuery();
            int idx = 1;
            while(rs.next())
            {
                idx = 1;
                Stop stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.getCustomer().setNumber(rs.getLong(idx++));
                all.add(stop);
            }
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Looks for the customer's stop whose return route is this stop's route and whose own route
     * differs from its return route. It applies only when the customer has no stop on this route
     * with a different number. The first match is completed with loadInfo, and none or an error
     * gives null.
     */
    public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try
        {
            sqlStatement = "select rs.routestop_id, rs.stopnumber, r.route_id, r.routenumber \n" +
            "from routestop rs , route r \n" +
            "where rs.returnroute_id = ?\n" +
            "and rs.customer_id = ? \n" +
            "and r.route_id = rs.route_id and not exists\n" +
            "(select 1\n" +
            "from routestop rst\n" +
            "where rst.customer_id = ?\n" +
            "and rst.route_id = ? \n" +
            "and rst.stopnumber <> ?) \n" +
            "and rs.route_id <> rs.returnroute_id";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeStop.getRoute().getID());
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            stmt.setLong(idx++, routeStop.getStopNumber());
            rs = stmt.executeQuery();
            RouteStop rStop = null;
            idx = 1;
            if(!rs.next())
            {
                return null;
            }
            rStop = new RouteStop(rs.getLong(idx++));
            rStop.setStopNumber(rs.getInt(idx++));
            rStop.setRoute(new Route(rs.getLong(idx++)));
            rStop.getRoute().setRouteNumber(rs.getInt(idx++));
            loadInfo(rStop);
            return rStop;
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
        finally
        {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }

    public boolean checkIfExistsRouteStop(int stopNumber, java.sql.Date dateActive, long routeID) throws ServerArchipelException
    {
        return checkIfExistsRouteStop(stopNumber, dateActive, routeID, -1, -1);
    }

    /**
     * Builds the existence query shared by the two checks, where each argument of -1 drops its
     * filter. dayno is compared with the route's driving day ID. It also requires an active
     * customer delivery scheme for that day, linked to the stop through DELIVERYSCHEMESPERSTOP.
     */
    public String getExistingRouteStopQuery(int stopNumber, long routeID, long customerID, int dayno)
    {
        return "select rs.stopnumber\n" +
             "  from routestop rs \n" +
             (dayno > -1 ? ",  route r, customerdeliveryscheme cds , deliveryschemesperstop dss" :
             " ")   +
             " where 1 = 1 " +
             (stopNumber > -1 ? " and rs.stopnumber = ?  \n" : "") +
             (routeID > -1 ? " and  rs.route_id = ?   \n" : "") +
             (customerID > -1 ? " and rs.customer_id = ?   \n " : " ") +
             (dayno > -1 ? " and rs.route_id = r.route_id \n " +
             "  and r.drivingday_id = ? and cds.customer_id = rs.customer_id \n"  +
             "   and cds.active = 'Y' \n" +
             "   and cds.day_id = r.drivingday_id "   +
             "   and dss.routestop_id = rs.routestop_id "   +
             "   and dss.customer_id=rs.customer_id "   +
             "   and dss.deliveryscheme_id = cds.deliveryscheme_id " +
             "   and dss.day_id = r.drivingday_id "
             : " ");
    }

    /**
     * True when a stop matching the filters exists and, with dateActive, is either active on that
     * date or starts after it. Example: a stop starting a week after dateActive counts; one that
     * ended before it does not.
     */
    public boolean checkIfExistsRouteStop(int stopNumber, java.sql.Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsRS = false;
        try
        {
            // Placeholders in the order stop number, route, customer, day, then the date three
            // times.
            String sqlStatement = getExistingRouteStopQuery(stopNumber, routeID, customerID, dayno) +
                                  (dateActive != null? " and  ((rs.dateactive <= ? and rs.dateinactive > ?) OR (rs.dateactive > ?)) " : "");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if(stopNumber > -1)
            {
                stmt.setInt(idx++, stopNumber);
            }
            if(routeID > -1)
            {
                stmt.setLong(idx++, routeID);
            }
            if(customerID > -1)
            {
                stmt.setLong(idx++, customerID);
            }
            if(dayno > -1)
            {
                stmt.setInt(idx++, dayno);
            }
            if(dateActive != null)
            {
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
            }
            rs = stmt.executeQuery();
            if(rs.next())
            {
                existsRS = true;
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return existsRS;
    }

    /**
     * Like checkIfExistsRouteStop, but with a date only stops active on that date count, not
     * future ones.
     */
    public boolean checkIfExistsActiveRouteStop(int stopNumber, java.sql.Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
           {
              String sqlStatement = getExistingRouteStopQuery(stopNumber, routeID, customerID, dayno) +
                                    (dateActive != null? " and  ((rs.dateactive <= ? and rs.dateinactive > ?)) " : "");

              stmt = con.prepareStatement(sqlStatement);
              int idx = 1;
              if(stopNumber > -1)
              {
                  stmt.setInt(idx++, stopNumber);
              }
              if(routeID > -1)
              {
                  stmt.setLong(idx++, routeID);
              }
              if(customerID > -1)
              {
                  stmt.setLong(idx++, customerID);
              }
              if(dayno > -1)
              {
                  stmt.setInt(idx++, dayno);
              }
              if(dateActive != null)
              {
                  stmt.setDate(idx++, dateActive);
                  stmt.setDate(idx++, dateActive);
              }
              rs = stmt.executeQuery();
              if(rs.next())
              {
                  return true;
              }
              return false;
           }
           catch(Exception e)
           {
               ExceptionHandlerServer.handle(e);
               return false;
           }
           finally
           {
               DbUtils.close(rs, stmt);
           }
    }

    /**
     * Ends the stop today.
     */
    public void inactivateRouteStop(long routeStopID) throws ServerArchipelException
    {
        inactivateRouteStop(routeStopID, null);
    }
	
	/**
	 * Inactivates Route Stop.
	 * 
	 * @param routeStopID
	 * @param dateInactiveForRouteStop
	 * @throws ServerArchipelException
	 */
	public void inactivateRouteStop(long routeStopID, Date dateInactiveForRouteStop) throws ServerArchipelException{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		Date currentDate = Date.valueOf(LocalDate.now());
		
		try{
			sqlStatement = "update routestop set dateinactive = ?, systemuser_id = ?, timestamp = ? where routestop_id = ? ";

			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			// The inactive date never lies after today: null or a later date becomes today, and an
			// earlier date is kept. Example: tomorrow gives today, yesterday stays yesterday.
			if (dateInactiveForRouteStop == null || ABSDateUtils.compareSQLDates(dateInactiveForRouteStop, currentDate) == 1) {
				stmt.setDate(i++, currentDate);
			} else {
				stmt.setDate(i++, dateInactiveForRouteStop);
			}
			stmt.setLong(i++ , getSysUserID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, routeStopID);
			stmt.executeUpdate();
		}
		catch (Exception ex){
			// Failures are only logged and the method returns normally.
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			return;
		}
		finally {
			DbUtils.close(stmt);
			DbUtils.close(rs);
		}
	}	
		
	//getting the route with the lowest route ID if customer is linked to more then 1 route
	public Route getMinRouteForCustomer(long customerID, Date endDate) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			// Ordered by route ID, so this is the lowest route ID among the customer's stops
			// active on endDate; null when none.
			final String sqlStatement = 
				"select t.route_id, t.routenumber from routestop r, route t where r.customer_id = ? " +
				"and r.route_id = t.route_id and r.dateactive <= ? and r.dateinactive > ? order by 1 asc" ;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, endDate);
			stmt.setDate(3, endDate);
			rs = stmt.executeQuery();
			if (!rs.next()) return null;

			Route route = new Route(rs.getLong(1));
			route.setRouteNumber(rs.getInt(2));
			return route;
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	
	//getting the route stops based on route, stop number and delivery point
		public ArrayList getRouteStopForCustRouteDelPoint(int stopNumber,long routeID, DeliveryPoint deliveryPoint) throws ServerArchipelException {
			final Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList routeStops = new ArrayList();

			try{
				// Stops with this number on the route; with a delivery point, only those at that
				// point or without one. Null on error.
				final String sqlStatement =
					" SELECT RS.ROUTESTOP_ID, RS.ROUTE_ID, RS.STOPNUMBER, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID, RS.Dateactive, RS.Dateinactive " +
					" FROM ROUTESTOP RS " +
					" WHERE RS.ROUTE_ID = ? " +
					"   AND RS.STOPNUMBER = ? " +
					(deliveryPoint!=null?" AND ((RS.DELIVERYPOINT_ID IS NULL) or (RS.DELIVERYPOINT_ID =  ?)) ":" ");
				stmt = con.prepareStatement(sqlStatement);
				int i = 1;
				long id;
				stmt.setLong(i++, routeID);
				stmt.setInt(i++,stopNumber);
				if (deliveryPoint!=null)
					stmt.setLong(i++,deliveryPoint.getID());

				rs = stmt.executeQuery();
				RouteStop routeStop = null;
				while (rs.next()){
					i = 1;
					id = rs.getLong(i++);
					routeStop = new RouteStop(id);
					routeStop.setRoute(new Route(rs.getLong(i++)));
					routeStop.setStopNumber(rs.getInt(i++));
					routeStop.setCustomer(new Customer(rs.getLong(i++)));
					long deliveryPointID = rs.getLong(i++);
					if (rs.wasNull())
						routeStop.setDeliveryPoint(null);
					else
						routeStop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					routeStop.setActiveDate(rs.getDate(i++));
					routeStop.setInactiveDate(rs.getDate(i++));
					routeStops.add(routeStop);
				}
			}
			catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
				return null;
			}
			finally {
				DbUtils.close(rs,stmt);
			}

			return routeStops;
		}
		/*
		Updates the travel and service minutes of a route stop.
		 */
		public void updateTravelAndServiceMinutes(long routeStopID, int travelMinutes , int serviceMinutes) throws ServerArchipelException{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			// The user ID comes from the session profile rather than getSysUserID.
			long sysUserID = getSession().getSysUserProfile().getID();
			Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());

			try{
				String sqlStatement = "update ROUTESTOP\n" +
						"set TRAVELMINUTES = ?, SERVICEMINUTES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
						"where ROUTESTOP_ID = ?";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Set travelminutes and serviceminutes
				stmt.setInt(index++, travelMinutes);
				stmt.setInt(index++, serviceMinutes);
				// Set relevant information
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, timeStamp);
				// Set where statement
				stmt.setLong(index, routeStopID);

				stmt.executeUpdate();
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return;
			}finally {
				DbUtils.close(stmt);
			}
		}

	/**
	 * Returns the CFDeliverySchemes and Routes for the given Customer from the database.
	 *
	 * @param customerID The ID of the Customer from which we want to find its
	 * 					 CFDeliverySchemes and Routes.
	 *
	 * @param departmentID The ID of the Department.
	 *
	 * @return The List with CustomerDeliveryScheme from which we can determine
	 * 		   which Routes the Customer is ridden.
	 *
	 * @throws ServerArchipelException If something went wrong in
	 * 								   retrieving the CFDeliverySchemes and Routes
	 * 								   from the database.
	 */
	public List<CustomerDeliveryScheme> getCustomerAndDeliverySchemesForDateField(long customerID, long departmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerDeliveryScheme> al = new ArrayList<>();
		RouteStop rstop = null;

		final Date currentDate = Date.valueOf(LocalDate.now());
		long prevDeliverySchemesID = -1;
		long prevDayID = -1;

		// Object types cached while the rows are processed; caching for them is stopped in the
		// finally block, even after an error.
		final List<Class<?>> toCacheObjectsList = Arrays.asList(
				RouteStop.class, Route.class, Customer.class,
				Address.class, DeliveryPoint.class,
				DeliveryPointOpeningHour.class, DescriptionObject.class
		);
		try {
			Transaction.startCaching(toCacheObjectsList);

			// Rows come ordered by scheme ID and day ID, so rows of one scheme and day are
			// consecutive.
			String sqlStatement = buildSQLQueryForCustomerAndDeliverySchemesForDateField(departmentID);

			stmt = con.prepareStatement(sqlStatement);
			bindParameters(stmt, departmentID, customerID, currentDate);
			rs = stmt.executeQuery();
			while (rs.next()) {

				CustomerDeliveryScheme customerdeliveryscheme = processResultSetForCustomerAndDeliverySchemesForDateField(rs, customerID, currentDate);

				// Update the existing element in the list and add RouteStop to the list
				if ((prevDeliverySchemesID == customerdeliveryscheme.getID())
						&& (prevDayID == customerdeliveryscheme.getDay().getID())) {
					// Example: scheme 5 on day 2 with three current stops gives three rows. The
					// first creates the list entry, and the next two add their stop to that
					// entry's day and route list.
					if (!al.isEmpty()) {
						CustomerDeliveryScheme prevCustomerdeliveryscheme = al.get(al.size() - 1);
						ArrayList<RouteStop> routeStops = prevCustomerdeliveryscheme.getDay().getRouteStops();
						if (routeStops == null)
							routeStops = new ArrayList<>();
						// The route stop of the current row starts at column 11, after the ten
						// scheme columns.
						rstop = createRouteStopFromResultSet(rs, 11);
						routeStops.add(rstop);
						prevCustomerdeliveryscheme.getDay().setRouteStops(routeStops);
						prevCustomerdeliveryscheme.addRoute(rstop);
					}
				} else {
					// A new scheme or day starts a new entry.
					al.add(customerdeliveryscheme);
				}
				prevDeliverySchemesID = customerdeliveryscheme.getID();
				prevDayID = customerdeliveryscheme.getDay().getID();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				Transaction.stopCachingForObjects(toCacheObjectsList);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return al;
	}

	/**
	 * Lists the customer's delivery schemes per day, left-joined to the stops linked to that
	 * scheme and day that are active today or start later. A scheme without such stops still
	 * yields one row, with null stop columns. With a department ID above 0, days listed as
	 * delivery days of that department are excluded.
	 */
	private String buildSQLQueryForCustomerAndDeliverySchemesForDateField(long departmentID) {
		// %S is a String.format conversion that also turns the inserted text to upper case; a
		// literal percent sign in this SQL would need to be written as %%.
		String sqlStatement =
				"select A.DELIVERYSCHEME_ID,\n" +
				"       B.CODE,\n" +
				"       %S,\n" +
				"       B.FREQUENCY,\n" +
				"       B.OFFSETWEEK,\n" +
				"       A.DAY_ID,\n" +
				"       DAY.DAYNUMBER,\n" +
				"       A.SYSTEMUSER_ID,\n" +
				"       A.TIMESTAMP,\n" +
				"       A.ACTIVE,\n" +
				"       RS_ALL.ROUTESTOP_ID,\n" +
				"       RS_ALL.STOPNUMBER,\n" +
				"       RS_ALL.DATEACTIVE,\n" +
				"       RS_ALL.DATEINACTIVE,\n" +
				"       RS_ALL.DELIVERYPOINT_ID,\n" +
				"       RS_ALL.CUSTOMER_ID,\n" +
				"       RS_ALL.DAY_ID\n" +
				"  from CUSTOMERDELIVERYSCHEME A\n" +
				"  left outer join (select RS.STOPNUMBER,\n" +
				"                          RS.DATEACTIVE,\n" +
				"                          RS.DATEINACTIVE,\n" +
				"                          RS.DELIVERYPOINT_ID,\n" +
				"                          RS.CUSTOMER_ID,\n" +
				"                          RS.ROUTESTOP_ID,\n" +
				"                          CDS.DELIVERYSCHEME_ID,\n" +
				"                          CDS.DAY_ID\n" +
				"                     from ROUTESTOP RS\n" +
				"                     join DELIVERYSCHEMESPERSTOP DS\n" +
				"                       on DS.ROUTESTOP_ID = RS.ROUTESTOP_ID\n" +
				"                     join ROUTE R\n" +
				"                       on R.ROUTE_ID = RS.ROUTE_ID\n" +
				"                     join CUSTOMERDELIVERYSCHEME CDS\n" +
				"                       on R.DRIVINGDAY_ID = CDS.DAY_ID\n" +
				"                      and CDS.CUSTOMER_ID = RS.CUSTOMER_ID\n" +
				"                      and CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n" +
				"                    where ((TRUNC(RS.DATEACTIVE) <= ?\n" +
				"                            and ? <= TRUNC(RS.DATEINACTIVE))\n" +
				"                           or TRUNC(RS.DATEACTIVE) > ?)) RS_ALL\n" +
				"   on RS_ALL.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID\n" +
				"  and RS_ALL.CUSTOMER_ID = A.CUSTOMER_ID\n" +
				"  and RS_ALL.DAY_ID = A.DAY_ID\n" +
				"join DELIVERYSCHEME B\n" +
				"  on A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID\n" +
				"join day\n" +
				"  on A.DAY_ID = DAY.DAY_ID\n" +
				"where A.CUSTOMER_ID = ?\n";

		// Filter by the the departmentID if it exists.
		if (departmentID > 0) {
			sqlStatement += "    and A.DAY_ID not in\n"
						  + "  (select D.DAY_ID from DELIVERYDAY D where D.DEPARTMENT_ID = ?)\n";
		}

		sqlStatement +=	"order by A.DELIVERYSCHEME_ID, A.DAY_ID";

		// Insert the description attribute of the DescriptionObject of the DeliveryScheme
		return String.format(sqlStatement, getCFsDescriptionSubSelect("A.DELIVERYSCHEME_ID", "DELIVERYSCHEME"));
	}

	/**
	 * Language first for the description sub-select, then today three times for the stop date
	 * filter, then the customer, then the department when above 0.
	 */
	private void bindParameters(PreparedStatement stmt, long departmentID, long customerID, Date currentDate) throws SQLException {
		int idx = 1;

		stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
		stmt.setDate(idx++, currentDate);
		stmt.setDate(idx++, currentDate);
		stmt.setDate(idx++, currentDate);
		stmt.setLong(idx++, customerID);
		// Filter by the the departmentID if it exists.
		if (departmentID > 0) {
			stmt.setLong(idx, departmentID);
		}
	}

	/**
	 * Reads the ten scheme columns, then the stop from column 11. The stop goes on the day's stop
	 * list only when it is active today or starts later, and onto the scheme's routes in either
	 * case.
	 */
	private CustomerDeliveryScheme processResultSetForCustomerAndDeliverySchemesForDateField(ResultSet rs, long customerID, Date currentDate) throws SQLException {
		int idx = 1;

		final CustomerDeliveryScheme customerdeliveryscheme = new CustomerDeliveryScheme(rs.getLong(idx++));

		customerdeliveryscheme.setCode(rs.getString(idx++));
		final DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
		final ArrayList<DescriptionObject> descr = new ArrayList<>();
		descr.add(dob);
		customerdeliveryscheme.setAllDescriptions(descr);
		customerdeliveryscheme.setFrequency(rs.getInt(idx++));
		customerdeliveryscheme.setOffsetWeek(rs.getInt(idx++));
		customerdeliveryscheme.setCustomerID(customerID);
		customerdeliveryscheme.setDay(new Day(rs.getLong(idx++)));
		customerdeliveryscheme.getDay().setDayNumber((byte) rs.getInt(idx++));
		customerdeliveryscheme.setSystemUserID(rs.getLong(idx++));
		customerdeliveryscheme.setTimestamp(rs.getTimestamp(idx++));
		customerdeliveryscheme.setActive("Y".equals(rs.getString(idx++)));

		RouteStop routeStop = createRouteStopFromResultSet(rs, idx);

		// Only put the route stop on the day when it is active now or becomes active later.
		if ((ABSDateUtils.compareSQLDates(routeStop.getActiveDate(), currentDate) <= 0
				&& ABSDateUtils.compareSQLDates(currentDate, routeStop.getInactiveDate()) <= 0)
				|| ABSDateUtils.compareSQLDates(currentDate, routeStop.getActiveDate()) < 0) {
			customerdeliveryscheme.getDay().setRouteStops(new ArrayList<RouteStop>());
			customerdeliveryscheme.getDay().getRouteStops().add(routeStop);
		}

		customerdeliveryscheme.addRoute(routeStop);

		return customerdeliveryscheme;
	}

	/**
	 * Reads stop ID, number, active and inactive date and delivery point from idx; the customer
	 * and day columns after them are not read.
	 */
	private RouteStop createRouteStopFromResultSet(ResultSet rs, int idx) throws SQLException {
		RouteStop routeStop = new RouteStop(rs.getLong(idx++));
		routeStop.setStopNumber(rs.getInt(idx++));
		routeStop.setActiveDate(rs.getDate(idx++));
		routeStop.setInactiveDate(rs.getDate(idx++));

		// Set the deliverypoint to null if we get 'null'.
		long deliveryPoint = rs.getLong(idx);
		if (rs.wasNull()) {
			routeStop.setDeliveryPoint(null);
		} else {
			routeStop.setDeliveryPoint(new DeliveryPoint(deliveryPoint));
		}

		return routeStop;
	}


	/**
	 * Moves stops not yet ended (inactive date after today) from one contact person to another.
	 */
	public void updateRouteStopForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{

			sqlStatement = "update routestop r\n" +
					"   set r.contactperson_id = ?\n" +
					" where r.contactperson_id = ?\n" +
					"   and r.dateinactive > trunc(sysdate)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
		}
		catch(SQLException e){
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Calls PACK_ROUTETRANSACTION.ONLINEROUTECHANGE with 19 parameters. The 16 inputs go in
	 * argument order, with the current business unit's plant code at position 5 and an empty
	 * string at 15. The outputs sit at 17 (VARCHAR) and 18 (INTEGER), and the user ID at 19. The
	 * outputs come back under map keys 16 and 17, one below their parameter positions, and SQL
	 * errors reach the caller unhandled.
	 */
	public Map<Integer,Object> callOnlineRouteChange(
			Date startDate,
			Date oldStartDate,
			long customerNumber,
			String deliveryPointCode, 
			int drivingDay,
			long routeNumber, 
			String depotCode, 
			int stopNumber, 
			String delScheme,
			int newDrivingDay,
			long newRouteNumber, 
			int newStopNumber, 
			String newDelScheme, 
			int sortSequence)throws SQLException{
		Connection conn = null;
		CallableStatement stmt = null;

		Map<Integer,Object> map = new HashMap<Integer, Object>();

		conn = Transaction.getConnection();
		try{

			stmt = conn.prepareCall("{call PACK_ROUTETRANSACTION.ONLINEROUTECHANGE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			int idx = 1;
			stmt.setDate(idx++, startDate);
			stmt.setDate(idx++, oldStartDate);
			stmt.setLong(idx++, customerNumber);
			stmt.setString(idx++, deliveryPointCode);
			// Plant code of the current business unit.
			stmt.setString(idx++, getSession().getCurrentBusinessUnit().getPlant().getCode());
			stmt.setInt(idx++, drivingDay);
			stmt.setLong(idx++, routeNumber);
			stmt.setString(idx++, depotCode);
			stmt.setInt(idx++, stopNumber);
			stmt.setString(idx++, delScheme);
			stmt.setInt(idx++, newDrivingDay);
			stmt.setLong(idx++, newRouteNumber);
			stmt.setInt(idx++, newStopNumber);
			stmt.setString(idx++, newDelScheme);
			stmt.setString(idx++, "");
			stmt.setInt(idx++, sortSequence);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.execute();
			map.put(16, stmt.getString(17));
			map.put(17, stmt.getInt(18));
		}
		finally {
			DbUtils.close(stmt);
		}
		return map;
	}

	/**
	 * Retrieves the routestops of a route and adds these to a route in a non-saved RouteControl.
	 *
	 * @param routeID The ID for which the RouteControl is to be created.
	 * @return Returns an ArrayList<RouteStop> to the RouteControl from the given route.
	 * @throws ServerArchipelException If retrieving the routestops fails.
	 */
	public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException {
		// Every stop of the route, active or not, carrying the fields a new route control needs;
		// the instruction column is read with getString.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		//Routestop list to return.
		final ArrayList<RouteStop> routeStops = new ArrayList<>();

		try{
			//Retrieve the specific values needed for the RouteStop-object and its based Customer-object from the RouteStop Table.
			final String sqlStatement =
					"SELECT rs.routestop_id,\n" +
					"       rs.customer_id,\n" +
					"       rs.dateactive,\n" +
					"       rs.dateinactive,\n" +
					"       rs.stoptype,\n" +
					"       rs.stopnumber,\n" +
					"       rs.chargedeliveryfee,\n" +
					"       rs.instructionsstartdate,\n" +
					"       rs.instructionsenddate,\n" +
					"       rs.routelistinstructions,\n" +
					"       rs.deliverypoint_id,\n" +
					"       rs.contactperson_id,\n" +
					"       c.active,\n" +
					"       c.dateinactive,\n" +
					"       rs.sortsequence \n" +
					"   FROM routestop rs\n" +
					"  JOIN customer c\n" +
					"    on c.customer_id = rs.customer_id\n" +
					" WHERE rs.route_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, routeID);

			rs = stmt.executeQuery();

			RouteStop routeStop;
			long id;
			Customer cust;

			while(rs.next()){
				i = 1;
				id = rs.getLong(i++);

				routeStop = new RouteStop(id);
				routeStop.setRoute(new Route(routeID));

				cust = new Customer(rs.getLong(i++));

				routeStop.setActiveDate(rs.getDate(i++));
				routeStop.setInactiveDate(rs.getDate(i++));
				routeStop.setStopType(rs.getInt(i++));
				routeStop.setStopNumber(rs.getInt(i++));
				routeStop.setDeliveryFee(rs.getInt(i++));
				routeStop.setInstructionsStartDate(rs.getDate(i++));
				routeStop.setInstructionsEndDate(rs.getDate(i++));
				routeStop.setRoutListInstructions(rs.getString(i++));

				// If DeliveryPoint ID is greater than 0, then continue with setting the DeliveryPoint of the RouteStop.
				id = rs.getLong(i++);
				// A null column reads as 0 and leaves the delivery point unset; the contact person
				// below works the same way.
				if (id > 0) {
					routeStop.setDeliveryPoint(new DeliveryPoint(id));
				}

				// If ContactPerson ID is greater than 0, then continue with setting the ContactPerson of the RouteStop.
				id = rs.getLong(i++);
				if (id > 0) {
					routeStop.setContactPerson(new ContactPerson(id));
				}

				// Sets the Customer's active flag and its inactive date.
				cust.setActive("Y".equals(rs.getString(i++)));
				cust.setDateInactive(rs.getDate(i++));
				routeStop.setCustomer(cust);

				//This value shows where on the route list this specific RouteStop is listed on.
				routeStop.setSortSequence(rs.getShort(i++));

				routeStops.add(routeStop);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}

		return routeStops;
	}

  
  /**
   * Finds a free sort sequence on a route among stops whose inactive date is no more than
   * ssDeliverySortSequenceUsage days back. Each gap gives a candidate one above the value before
   * it; a -1 is added so that 0 is a candidate when unused. The maximum plus one is also a
   * candidate. The first row returned is used: above 99 gives -999, and no row gives 0.
   */
  public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // genereer een uniek volgnummer in een Route, max leeftijd in dagen in de RS tabel op basis van systeem variable
      // eerst de gaten opvullen (als eerste 1 kleiner dan maxsq verzinnen zal 2x dezelfde waarde geven), dus de 'else'
      // boven aan het union statement

      String sqlStatement = "select SORTSEQUENCE + 1, NEXT_X\n" +
                            "from (\n" +
                            " select SORTSEQUENCE, lead(SORTSEQUENCE) over (order by SORTSEQUENCE) NEXT_X\n" +
                            " from ( select SORTSEQUENCE\n" +
                            "        from ROUTESTOP\n" +
                            "        where ROUTESTOP.ROUTE_ID = ?\n" +
                            "        and   ROUTESTOP.DATEINACTIVE >= sysdate - ?\n" +
                            "       union \n" +
                            "       select -1\n" +
                            "       from dual)\n" +
                            " )\n" +
                            " where SORTSEQUENCE <> NEXT_X-1\n" +
                            " union \n" +
                            " select  max(RS1.SORTSEQUENCE) + 1, max(RS1.SORTSEQUENCE) + 1\n" +
                            "                       from  ROUTESTOP RS1 \n" +
                            "                       where RS1.ROUTE_ID = ? \n" +
                            "                       and   RS1.DATEINACTIVE >= sysdate - ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeID);
      stmt.setInt(2, ssDeliverySortSequenceUsage);
      stmt.setLong(3, routeID);
      stmt.setInt(4, ssDeliverySortSequenceUsage);
      rs = stmt.executeQuery();
      // Example: used sequences 1, 2 and 4 give candidates 0 (after -1), 3 (after 2) and 5 (max
      // plus one). With no stops only the MAX row remains; it is null, and getShort turns it into
      // 0.
      if (rs.next()) {
        short newSortSequence = rs.getShort(1);
        if (newSortSequence <= 99) {
          return newSortSequence;
        } else {
          return -999;
        }
      } else {
        return 0;
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Stops for a map view, filtered by criteria. Each carries customer, visit address and delivery
   * point with GPS coordinates, delivery address and opening hours. ONLYACTIVE works as in
   * getCollection: it is removed from the criteria, its condition appended, and today bound first.
   */
  public ArrayList<Stop> getCollectionForMaps(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Stop> al = new ArrayList<Stop>();
    try {

      String sqlStatement =
        "select A.STOPNUMBER,\n" +
        "       B.CUSTOMER_ID,\n" +
        "       B.CUSTOMERNUMBER,\n" +
        "       B.NAME,\n" +
        "       B.VISITADDRESS_ID,\n" +
        "       DP.DELIVERYPOINT_ID,\n" +
        "       DP.DESCRIPTION,\n" +
        "       DP.GPSLATITUDE,\n" +
        "       DP.GPSLONGITUDE,\n" +
        "       DP.DELIVERYADDRESS_ID\n" +
        "  from ROUTESTOP A\n" +
        "  left outer join(DELIVERYPOINT DP\n" +
        "  left outer join ADDRESS D\n" +
        "    on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID) on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
        "  join CUSTOMER B\n" +
        "    on A.CUSTOMER_ID = B.CUSTOMER_ID\n" +
        "  join ADDRESS C\n" +
        "    on B.VISITADDRESS_ID = C.ADDRESS_ID\n" +
        "   where 0=0 \n";

      boolean onlyActive = false;
      SelectionCriteria.ConditionObject co = sc.getConditionForField("ONLYACTIVE");
      if (co != null) {
        onlyActive = (Boolean) co.getValue();
        sc.removeCondition(co);
      }
      if (onlyActive) {
        sqlStatement = sqlStatement.concat(getDBColumnByProperty("ONLYACTIVE"));
      }

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" and " + sqlWhere);
      }


      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      if (onlyActive) {
        stmt.setDate(index++, Date.valueOf(LocalDate.now()));
      }
      if (sqlWhere != null) {
        doBindVariables(index, stmt, sc);
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        al.add(bindRsForMaps(rs));
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Visit address and delivery address get a full genericLoad. The delivery point's remaining
   * columns are read only when it exists, and its opening hours come from genericLoadAll.
   */
  private Stop bindRsForMaps(ResultSet rs) throws SQLException, ServerArchipelException {
    int index = 1;
    Stop stop = new Stop();
    stop.setStopNumber(rs.getInt(index++));

    stop.setCustomer(new Customer(rs.getLong(index++)));
    stop.getCustomer().setNumber(rs.getLong(index++));
    stop.getCustomer().setName(rs.getString(index++));

    long id = rs.getLong(index++);
    if (!rs.wasNull()) {
      stop.getCustomer().setVisitAddress(new Address(id));
    }
    if (stop.getCustomer().getVisitAddress() != null) {
      genericLoad(stop.getCustomer().getVisitAddress());
    }

    id = rs.getLong(index++);
    if (!rs.wasNull()) {
      stop.setDeliveryPoint(new DeliveryPoint(id));
      stop.getDeliveryPoint().setDescription(rs.getString(index++));
      stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
      stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
      id = rs.getLong(index);
      if (!rs.wasNull()) {
        stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
      }
      if (stop.getDeliveryPoint().getDeliveryAddress() != null) {
        genericLoad(stop.getDeliveryPoint().getDeliveryAddress());
      }
      stop.getDeliveryPoint().setOpeningHours(this.<DeliveryPointOpeningHour>genericLoadAll(stop.getDeliveryPoint().getID(), DeliveryPointOpeningHour.class));
    }
    return stop;
  }

  /**
   * Collects what a route control has to deliver, in three UNION ALL parts. First, existing stops
   * linked to a route stop at status 0 or 3. Second, route stops of type 4 active on the driving
   * date with no stop yet, but with open delivery variations above 0. Third, stops without a route
   * stop at status 0 or 3, one per customer (lowest stop ID), with open variations and no linked
   * stop for the same delivery point. Every part needs an active customer and an activity whose
   * process BU lies in the route control's plant.
   */
  public ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(RouteControl routeControl, boolean sortAsc, boolean filterOnInternalBu) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<RouteStop> al = new ArrayList<RouteStop>();
    // With filterOnInternalBu, each activity check gets one more placeholder, bound to the
    // session's business unit.
    String sqlBusinessUnitConditions =
                "and CABU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID and CABU.PLANT_ID = ? " + (filterOnInternalBu ? " and CA.INTERNALPROCESSINGBU_ID = ? " : "");

    try {

      String sqlStatement =
          "select ROUTESTOP.ROUTESTOP_ID, STOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, STOP.CUSTOMER_LINK_ID, ROUTESTOP.STOPTYPE, STOP.STOP_ID, " + getGenericTableFields(false, Customer.class) + " " +
          "from STOP, ROUTESTOP, CUSTOMER C, ROUTECONTROL RC " +
          " where STOP.ROUTECONTROL_ID = ? " +
          "and STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID " +
          "and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
          "and STOP.STATUS in (?, ?) " +
          "and C.ACTIVE = 'Y' " +
          "and RC.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID " +
          "and RC.PLANT_ID = ? " +
          "and exists (select 1 from CUSTOMERACTIVITIES CA, BUSINESSUNIT CABU where CA.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID " + sqlBusinessUnitConditions + ") " +
          "union all " +
          "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE, -1, " + getGenericTableFields(false, Customer.class) + " " +
          "from ROUTESTOP, ROUTECONTROL, CUSTOMER C " +
          "where ROUTECONTROL.ROUTECONTROL_ID = ? " +
          "and ROUTESTOP.ROUTE_ID = ROUTECONTROL.ROUTE_ID " +
          "and ROUTESTOP.STOPTYPE = ? " +
          "and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID " +
          "and ROUTESTOP.DATEACTIVE <= ROUTECONTROL.DRIVINGDATE "+
          "and ROUTESTOP.DATEINACTIVE > ROUTECONTROL.DRIVINGDATE " +
          "and C.ACTIVE = 'Y' " +
          "and ROUTECONTROL.PLANT_ID = ? " +
          "and exists (select 1 from CUSTOMERACTIVITIES CA, BUSINESSUNIT CABU  "+
          "where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID " + sqlBusinessUnitConditions + ") "+
          "and not exists (select 1 from STOP  where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID " +
          "and STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID) " +
          "and exists (select 1 from DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT " +
          "where DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID " +
          "and DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID " +
          "and DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID " +
          "and nvl(ROUTESTOP.DELIVERYPOINT_ID, DISTRIBUTIONPOINT.DELIVERYPOINT_ID) = DISTRIBUTIONPOINT.DELIVERYPOINT_ID " +
          "and DELIVERYVARIATIONS.PROCESSED = 'N' " +
          "and DELIVERYVARIATIONS.AMOUNT > 0  " +
          "and DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) " +

          "union all " +
          "select distinct -1, min(STOP.STOPNUMBER) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID), null," +
          "min(STOP.CUSTOMER_LINK_ID) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID), " +
          "1,  min(STOP.STOP_ID) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID),"  + getGenericTableFields(false, Customer.class) + " " +
          "from STOP, ROUTECONTROL, CUSTOMER C  " +
          "where ROUTECONTROL.ROUTECONTROL_ID = ? " +
          "and ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID " +
          "and STOP.STATUS in (?,?) " +
          "and STOP.ROUTESTOP_ID is null " +
          "and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
          "and C.ACTIVE = 'Y'  " +
          "and ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID " +
          "and ROUTECONTROL.PLANT_ID = ? " +
          "and exists (select 1  from CUSTOMERACTIVITIES CA, BUSINESSUNIT CABU where CA.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID " + sqlBusinessUnitConditions + ") " +
          "and not exists (select 1 from STOP ST where ST.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID " +
          "and ST.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID and ST.ROUTESTOP_ID is not null and nvl(ST.DELIVERYPOINT_ID , 0) = nvl(STOP.DELIVERYPOINT_ID, 0) and ST.STATUS in (?, ?)) " +
          "and exists (select 1 from DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT where DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID " +
          "and DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID and DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID " +
          "and (DISTRIBUTIONPOINT.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID " +
          "or STOP.DELIVERYPOINT_ID is null) " +
          "and DELIVERYVARIATIONS.PROCESSED = 'N' " +
          "and DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) " +
          "order by 2 " + (sortAsc ? "ASC" : "DESC");

      stmt = con.prepareStatement(sqlStatement);

      // Bind order for each part: route control, status or type values, plant for the route
      // control, plant for the activity BU, then the optional BU; part three ends with the two
      // status values of its NOT EXISTS.
      int index = 1;
      stmt.setLong(index++, routeControl.getID());
      stmt.setInt(index++, 0);
      stmt.setInt(index++, 3);
      stmt.setLong(index++, routeControl.getPlant().getID());
      stmt.setLong(index++, routeControl.getPlant().getID());
      if (filterOnInternalBu) {
        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      }

      stmt.setLong(index++, routeControl.getID());
      stmt.setInt(index++, 4);
      stmt.setLong(index++, routeControl.getPlant().getID());
      stmt.setLong(index++,  routeControl.getPlant().getID());
      if (filterOnInternalBu) {
        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      }


      stmt.setLong(index++, routeControl.getID());
      stmt.setInt(index++, 0);
      stmt.setInt(index++, 3);
      stmt.setLong(index++, routeControl.getPlant().getID());
      stmt.setLong(index++, routeControl.getPlant().getID());
      if (filterOnInternalBu) {
        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      }
      stmt.setInt(index++, 0);
      stmt.setInt(index++, 3);

      rs = stmt.executeQuery();
      while (rs.next()) {
        index = 1;
        RouteStop routeStop = new RouteStop(rs.getLong(index++));
        routeStop.setStopNumber(rs.getInt(index++));
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          routeStop.setDeliveryPoint(new DeliveryPoint(id));
        }
        routeStop.setCustomer(new Customer(rs.getLong(index++)));
        routeStop.setStopType(rs.getInt(index++));
        routeStop.setStopID(rs.getLong(index++));

        // Customer columns start at position 7, after the six fixed ones.
        this.pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), index, false);
        
        // Rows from the second part (a real route stop with stop ID -1) get a STOP looked up or
        // created through ManualInvoiceService, and the outcome is logged at debug level.
        if (routeStop.getID() != -1 && routeStop.getStopID() == -1) {
          Stop stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(routeStop.getCustomer(), routeControl, routeStop, routeControl.getDrivingDate(), false, true, false);
          if (stop != null) {
            routeStop.setStopID(stop.getID());
          }

          logger.debug((stop != null ? " created stop " + stop.getID() : "cannot create stop") + " for routeStopID " + routeStop.getID());

        }

        al.add(routeStop);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * For labels: per customer, the stop ranked first, preferring stops with a delivery point, then
   * the earliest activation date, then the lowest driving day ID. Ties in rank give more than one
   * row for a customer. With a delivery point list, only stops at those points or without a point
   * are ranked.
   */
  public List<RouteStop> getRouteStopForLabels(List<Long> customerIDList, List<Long> deliveryPointIDList) throws ServerArchipelException {
    List<RouteStop> routeStopList = new ArrayList<RouteStop>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement =
        "with RSINFO as\n" +
        "(select RS.ROUTESTOP_ID, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID, RS.STOPNUMBER, RS.SORTSEQUENCE,\n" +
        "R.ROUTENUMBER, R.DRIVINGDAY_ID,  R.CODEONLABEL,\n" +
        "rank() over(partition by RS.CUSTOMER_ID order by DECODE(RS.DELIVERYPOINT_ID, null, 0, 1) desc,(TRUNC(RS.DATEACTIVE) - sysdate), R.DRIVINGDAY_ID) R\n" +
        "from ROUTESTOP RS join ROUTE R on RS.ROUTE_ID = R.ROUTE_ID\n" +
        "where " + prepareConditionsForSqlInSplitted("RS.CUSTOMER_ID", customerIDList.size()) + "\n" +
        (deliveryPointIDList != null ?
         "and " + prepareConditionsForSqlInSplitted("NVL(RS.DELIVERYPOINT_ID, 0)", deliveryPointIDList.size() + 1) + ")\n" : ")\n") +
        "select RSINFO.CUSTOMER_ID, RSINFO.DELIVERYPOINT_ID, RSINFO.STOPNUMBER, RSINFO.SORTSEQUENCE, RSINFO.ROUTENUMBER, RSINFO.DRIVINGDAY_ID, RSINFO.CODEONLABEL\n" +
        "from RSINFO\n" +
        "where RSINFO.R = 1";

    try {
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      for (Long custID : customerIDList) {
        stmt.setLong(idx++, custID);
      }
      // 0 is bound before the point IDs so stops without a delivery point (NVL gives 0) are
      // included; that is why the IN list has one placeholder more than the list.
      if (deliveryPointIDList != null) {
        stmt.setLong(idx++, 0l);
        for (Long dpID : deliveryPointIDList) {
          stmt.setLong(idx++, dpID);
        }
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        RouteStop routeStop = new RouteStop();
        routeStop.setCustomer(new Customer(rs.getLong(idx++)));
        long delPointID = rs.getLong(idx++);
        if(!rs.wasNull()){
          routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
        }
        routeStop.setStopNumber(rs.getInt(idx++));
        routeStop.setSortSequence(rs.getShort(idx++));
        routeStop.setRoute(new Route());
        routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
        routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
        routeStop.getRoute().setCodeOnLabel(rs.getString(idx));
        routeStopList.add(routeStop);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return routeStopList;
  }

  /**
   * The customer's stop on an active route, not ended before today, with the earliest active date;
   * only its route is returned, or null when none.
   */
  public Route getCustomerRoute(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    Route route = null;
    try {
      String sqlStatement =
        "select RS.ROUTE_ID\r\n" +
        "  from ROUTESTOP RS\r\n" +
        "  join ROUTE R\r\n" +
        "    on RS.ROUTE_ID = R.ROUTE_ID\r\n" +
        " where R.ACTIVE = 'Y'\r\n" +
        "   and RS.DATEINACTIVE >= ?\r\n" +
        "   and RS.CUSTOMER_ID = ?\r\n" +
        " order by RS.DATEACTIVE asc";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
      stmt.setLong(idx, customerID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        route = new Route(rs.getLong(1));
      }

    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return route;

  }

  /**
   * Soil ticket count of the route stop linked to the given STOP; 0 when none.
   */
  public int getNumberOfPrintedSoilTicketsForStop(long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select R.SOILTICKETS\n" +
          "from ROUTESTOP R join STOP S on R.ROUTESTOP_ID = S.ROUTESTOP_ID\n" +
          "where S.STOP_ID = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;

  }
	
	/**
	 * Sets the stop number of the route stop's stops on the same route for driving dates after the given one.
	 * @throws ServerArchipelException
	 */
	public void updateStopNumberForFutureRouteControls(long routeStopID, long stopID, Date drivingDate, long newStopNumber) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Updates through an inline view: the stops of routeStopID on route controls of the
			// same route as stopID, driving strictly after drivingDate.
			String sqlStatement = "update (select S.*\r\n" + 
					"          from STOP S\r\n" + 
					"         inner join ROUTECONTROL RC\r\n" + 
					"            on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"         where S.ROUTESTOP_ID = ?\r\n" + 
					"           and RC.ROUTE_ID =\r\n" + 
					"               (select ROUTECONTROL.ROUTE_ID\r\n" + 
					"                  from ROUTECONTROL\r\n" + 
					"                 inner join STOP\r\n" + 
					"                    on ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID\r\n" + 
					"                   and STOP.STOP_ID = ?)\r\n" + 
					"           and RC.DRIVINGDATE > ?) ST\r\n" + 
					"\t\tset ST.STOPNUMBER = ?, \r\n" +
					"\t\t\t\tST.SYSTEMUSER_ID = ?,\r\n" +
					"\t\t\t\tST.TIMESTAMP = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeStopID);
			stmt.setLong(index++, stopID);
			stmt.setDate(index++, drivingDate);
			stmt.setLong(index++, newStopNumber);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Driving dates, as long values from ABSDateUtils.fromDateToLong, of the customer's stops with
	 * the given status. Only open route controls (PACKINGSTATUS below 3) of the route count, with
	 * driving dates from minDate to maxDate inclusive.
	 */
	public List<Long> getStopsForCustomerRoute(long customerID, long routeID, Date minDate, Date maxDate, int status) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> dateStopsToBeActivated = new ArrayList<>();
		try {
			String sqlStatement = "select RC.DRIVINGDATE " + 
					" from ROUTECONTROL RC" + 
					" inner join STOP S" + 
					"    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID" + 
					" where RC.ROUTE_ID = ?" + 
					"   and RC.PACKINGSTATUS < 3" + 
					"   and TRUNC(RC.DRIVINGDATE) >= ?" + 
					"   and TRUNC(RC.DRIVINGDATE) <= ?" + 
					"   and S.STATUS = ?" + 
					"   and S.CUSTOMER_LINK_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setDate(2, minDate);
			stmt.setDate(3, maxDate);
			stmt.setInt(4, status);
			stmt.setLong(5, customerID);
			rs = stmt.executeQuery();
			while(rs.next()){
				int idx = 1;
				dateStopsToBeActivated.add(ABSDateUtils.fromDateToLong(rs.getDate(idx++)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return dateStopsToBeActivated;
	}
	
	/**
	 * Resets to status 0, with the current user and time, the customer's stops on the given route
	 * controls; one placeholder per route control sits between user/time and customer.
	 */
	private void updateStops(RouteStop rs, List<Long> rcIdsWithStops) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
				stmt = con.prepareStatement("update STOP\n" + 
						"   set STATUS        = 0,"
						+ "        SYSTEMUSER_ID = ?,\n" + 
						"       timestamp     = ?\n"
						+ " where "
						+ prepareConditionsForSqlInSplitted("ROUTECONTROL_ID", rcIdsWithStops.size())
						+ "   and CUSTOMER_LINK_ID = ?\n");
				int idx = 1;
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				for(Long rcId: rcIdsWithStops) {
					stmt.setLong(idx++, rcId);
				}
				stmt.setLong(idx++, rs.getCustomer().getID());
				stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}	
	}

	
	/**
	 * Loads plant and depot per invoice header, preferring active route stops and
	 * falling back to any route stop for invoice headers without an active one.
	 * @param invoiceHeaderIds
	 * @return
	 * @throws ServerArchipelException
	 */
	public Map<Long, PlantDepotDTO> getPlantDepotDTOByInvoiceHeaderList(List<Long> invoiceHeaderIds) throws ServerArchipelException{
		// An empty list returns an empty map without a query.
		if(ABSCollectionsUtils.isEmpty(invoiceHeaderIds)) {
			return new HashMap<>();
		}
		
		Map<Long, PlantDepotDTO> plantDepotByInvoiceHeaderIdMap = new HashMap<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// First pass: only route stops active now.
			String sqlStatement = getSqlPlantDepotDTOByInvoiceHeaderList(invoiceHeaderIds, true);
			
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next()){
				getPlantDepotDTOFromResultSet(plantDepotByInvoiceHeaderIdMap, rs);
			}
			
			// Those with no ACTIVE route stops
			Set<Long> invoiceHeaderIdsWithActiveRS = plantDepotByInvoiceHeaderIdMap.keySet();
			// The second pass covers only headers the first pass did not fill, with no date
			// filter.
			List<Long> invoiceHeaderIdsWithNoActiveRS = invoiceHeaderIds.stream().filter(ih -> !invoiceHeaderIdsWithActiveRS.contains(ih)).collect(Collectors.toList());
			if (ABSCollectionsUtils.isNotEmpty(invoiceHeaderIdsWithNoActiveRS)) {
				// The first statement and its rows are closed before the second pass reuses the
				// variables.
				DbUtils.close(rs, stmt);
				sqlStatement = getSqlPlantDepotDTOByInvoiceHeaderList(invoiceHeaderIdsWithNoActiveRS, false);
				stmt = con.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();
				while(rs.next()){
					getPlantDepotDTOFromResultSet(plantDepotByInvoiceHeaderIdMap, rs);
				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return plantDepotByInvoiceHeaderIdMap;
	}

	/**
	 * Reads one row into the map keyed by invoice header ID. put replaces, so when a header
	 * matches several plant-depot groups the last row read is kept. The depot is null when
	 * DEPOT_ID is null, and its code, description and address are then not read.
	 */
	private static void getPlantDepotDTOFromResultSet(Map<Long, PlantDepotDTO> plantDepotByInvoiceHeaderIdMap, ResultSet rs)
			throws SQLException, ServerArchipelException {
		int index = 1;
		long ihId = rs.getLong(index++);
		
		Plant plant = new Plant(rs.getLong(index++));
		plant.setCode(rs.getString(index++));
		plant.setAddress(new Address(rs.getLong(index++)));
		
		Language language = new Language(rs.getLong(index++));
		plant.setLanguage(language);
		language.setCode(rs.getString(index++));
		
		Country country = new Country(rs.getLong(index++));
		plant.setCountry(country);
		country.setDescription(rs.getString(index++));
		
		Depot depot = null;
		long depotId = rs.getLong(index++);
		if(!rs.wasNull()) {
			depot = new Depot(depotId);
			depot.setCode(rs.getString(index++));
			
			depot.setDescription(rs.getString(index++));
			
			depot.setAddress(new Address(rs.getLong(index)));
		}
		
		plantDepotByInvoiceHeaderIdMap.put(ihId, new PlantDepotDTO(plant, depot));
	}
	/**
	 * IDs are written into the SQL text by prepareConditionsForSqlInSplitted, since the statement
	 * runs with no parameters bound. Invoice headers are joined to stops of their delivered-to
	 * customer, and isActive adds the current-time active filter. The MAX(DATEACTIVE) column is
	 * not read.
	 */
	private static String getSqlPlantDepotDTOByInvoiceHeaderList(List<Long> invoiceHeaderIds, boolean isActive) {
		String sqlStatement = "select IH.INVOICEHEADER_ID, R.PLANT_ID, P.CODE, P.ADDRESS_ID, P.LANGUAGE_ID, L.CODE, P.COUNTRY_ID, C.DESCRIPTION," + 
				"        R.DEPOT_ID, D.CODE, D.DESCRIPTION, D.ADDRESS_ID," + 
				"        max(RS.DATEACTIVE)" + 
				"   from ROUTESTOP RS" + 
				"   join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID" + 
				"   join INVOICEHEADER IH on IH.DELTOCUSTOMER_LINK_ID = RS.CUSTOMER_ID" + 
				"   left join DEPOT D on D.DEPOT_ID = R.DEPOT_ID" + 
				"   join PLANT P on P.PLANT_ID = R.PLANT_ID" + 
				"   join COUNTRY C on C.COUNTRY_ID = P.COUNTRY_ID" + 
				"   join LANGUAGES L on L.LANGUAGE_ID = P.LANGUAGE_ID" + 
				"  where " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeaderIds, invoiceHeaderIds.size())
				+ (isActive ? " and RS.DATEACTIVE <= sysdate" + 
				" and RS.DATEINACTIVE > sysdate " : "") + 
				"   group by IH.INVOICEHEADER_ID, R.PLANT_ID, P.CODE, P.ADDRESS_ID, P.LANGUAGE_ID, L.CODE, P.COUNTRY_ID, C.DESCRIPTION," + 
				"        R.DEPOT_ID, D.CODE, D.DESCRIPTION, D.ADDRESS_ID";
		return sqlStatement;
	}
}
