/*
 * Persists Route objects in the ROUTE table and answers the route, route-stop, stop and
 * route-control lookups that other server code needs. The inherited persistence flow runs the SQL
 * set in the constructor through create, loadInfo, readDataIntoObject and store, and the
 * after-create and after-store hooks then write the linked RouteExtraInfo and the dialog flex
 * fields. Query methods take their connection from Transaction and build SQL whose placeholders
 * must be bound in exactly the order they appear. They map rows into lightweight Route, RouteStop,
 * Stop or DTO objects and pass exceptions to ExceptionHandlerServer. Several lookups keep only
 * rows whose delivery scheme DeliverySchemeProcedures reports as delivering in the week or on the
 * date concerned.
 */
package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.Route;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Types;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import java.time.LocalDate;
import java.util.HashMap;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.DeliveryDay;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import java.util.stream.Collectors;
import obvatia.bl.DescriptionObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSServerUtils;
import java.util.Calendar;
import java.util.Iterator;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.dto.customer.DTORouteInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;

/**
 * Registered as a Spring repository. The base class supplies what this class uses without defining
 * it: the session, table ID generation, where-clause building from SelectionCriteria and
 * bind-variable filling, and genericLoadInfo, genericCreate and genericStore for other business
 * types.
 */
@Repository
public class PDRoute extends PersistenceDelegate<Route> {

	/**
	 * Collaborating delegates that the methods below dereference directly, so each must be set
	 * before the method using it runs. pdRouteExtraInfo handles the main-route link, pdCustomer
	 * and pdDeliveryPoint read and filter customers of route stops, and pdRouteStop,
	 * pdCustomerDeliveryScheme and pdDeliverySchemePerStop feed the backward search for the last
	 * delivery. pdNonBusinessDay, pdDistributionPoint and pdDeliveryScheme serve the date,
	 * stock-count and scheme-matching helpers.
	 */
	private PDCustomer pdCustomer;
	private PDRouteStop pdRouteStop;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDDeliveryScheme pdDeliveryScheme;
	private PDDeliverySchemesPerStop pdDeliverySchemePerStop;
	private PDNonBusinessDay pdNonBusinessDay;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDDistributionPoint pdDistributionPoint;
	private PDRouteExtraInfo pdRouteExtraInfo;
	/**
	 * Reads and writes the dialog flex fields of a route. The form key "Route" is used everywhere
	 * in this class, so stored and loaded flex fields only meet when that key is the same on both
	 * sides.
	 */
	private PDDialogFlexFieldHelper<Route> dialogFlexFieldPDHelper;
	/**
	 * Answers the module checks (COMBINEDROUTELOGISTICS, ROUTEASSISTANT, settlement active) that
	 * decide whether extra route info is read or written. It also supplies the integer settings
	 * DELIVERYDETERMINATION and PACKINGNOTEOVERVIEWDATE used by the stop and packing-note queries.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Only fills the inherited SQL templates. The column lists of CREATE, LOAD and STORE fix the
	 * positions that create, readDataIntoObject and store walk with a running index. A new column
	 * therefore has to be added to the template and to the matching method at the same place, or
	 * every later value shifts by one.
	 */
	public PDRoute() {
		// The 45 columns in order: ROUTE_ID first, bound by create as parameter 1, and
		// TWOWEEKLYSOILTURNAROUND last, as parameter 45. Every other column sits in the same
		// relative order as in STORE.
		CREATE = "insert into ROUTE"
				+ " (ROUTE_ID, PLANT_ID, DRIVINGDAY_ID, ROUTENUMBER, ROUTECODE, DESCRIPTION, DEPOT_ID "
				+ "\t, CODEONLABEL, DRIVER_ID, TRUCK_ID, STARTTIME, ENDTIME, PACKINGDAY_ID "
				+ "\t, PACKINGDEADLINE, LOADINGDOCK, SYSTEMUSER_ID, TIMESTAMP, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERROUTE "
				+ "\t, PUTUPREPORTPERDEPOT, PUTUPREPORTROUTESTOP, PRINTSOILTICKET, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM, ACTIVE "
				+ " , SORTBATCHDEFINITION_ID, COMMISSIONPAYABLEDRIVER, SPAREROUTE, AUTOMATICSETTLEMENT, "
				+ " SPLITPERPACKINGDEPT, DELIVERYSCHEME_ID " 
				+ " , PRINTPICKLISTRSC, PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS, DISTRICT_ID, ROUTEMANAGER_ID"
				+ ", COLOR, TEXTCOLOR, ROUTEHANDLING, DAYSBEFORETOGENERATEGARMDELN "
				+ " , QTYDEDUCTFROMTRUCKCAPA, TWOWEEKLYSOILTURNAROUND"
				+ ")" + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
				+ ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// ROUTE_ID comes back as column 1 only because it is also the key. loadInfo therefore
		// hands readDataIntoObject the start index 2, and reading ends at column 45 with
		// TWOWEEKLYSOILTURNAROUND.
		LOAD = "select ROUTE_ID, PLANT_ID, DRIVINGDAY_ID, ROUTENUMBER, ROUTECODE, DESCRIPTION, DEPOT_ID "
				+ "\t, CODEONLABEL, DRIVER_ID, TRUCK_ID, STARTTIME, ENDTIME, PACKINGDAY_ID "
				+ "\t, PACKINGDEADLINE, LOADINGDOCK, SYSTEMUSER_ID, TIMESTAMP, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERROUTE "
				+ "\t, PUTUPREPORTPERDEPOT, PUTUPREPORTROUTESTOP, PRINTSOILTICKET, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM, ACTIVE, "
				+ "SORTBATCHDEFINITION_ID  , COMMISSIONPAYABLEDRIVER, "
				+ "SPAREROUTE, AUTOMATICSETTLEMENT, SPLITPERPACKINGDEPT, DELIVERYSCHEME_ID"
				+ "\t  , PRINTPICKLISTRSC, PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS, DISTRICT_ID, ROUTEMANAGER_ID "
				+ " , COLOR, TEXTCOLOR, ROUTEHANDLING, DAYSBEFORETOGENERATEGARMDELN"
				+ ", QTYDEDUCTFROMTRUCKCAPA, TWOWEEKLYSOILTURNAROUND"
				+ " from ROUTE where ROUTE_ID = ? ";

		// The 44 updatable columns are in CREATE order without ROUTE_ID, and ROUTE_ID is the last
		// placeholder, in the WHERE clause. store binds the values at 1..44 and the ID at 45.
		STORE = "update ROUTE set PLANT_ID = ?, DRIVINGDAY_ID = ?, ROUTENUMBER = ?, ROUTECODE = ?, DESCRIPTION = ?, "
				+ " \tDEPOT_ID = ?, CODEONLABEL = ?, DRIVER_ID = ?, TRUCK_ID = ?, STARTTIME = ?, ENDTIME = ?, "
				+ " \tPACKINGDAY_ID = ?, PACKINGDEADLINE = ?, LOADINGDOCK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PUTUPREPORTPERCUSTOMER = ?, "
				+ " \tPUTUPREPORTPERROUTE = ?, PUTUPREPORTPERDEPOT = ?, PUTUPREPORTROUTESTOP = ?, PRINTSOILTICKET = ?, PRINTORDERFORM = ?, BUNDLETAGSFLATW = ?, "
				+ " \tBUNDLETAGSGARM = ?, ACTIVE = ? "
				+ ", SORTBATCHDEFINITION_ID = ?, COMMISSIONPAYABLEDRIVER = ?, SPAREROUTE = ?, AUTOMATICSETTLEMENT = ?, SPLITPERPACKINGDEPT=?, DELIVERYSCHEME_ID=?, "
				+ " PRINTPICKLISTRSC = ?, PRINTMOUNTINGORDER = ?, PRINTDISMOUNTINGORDER = ?, PRINTSALESNOTES = ?, PRINTTRANSPORTLABELS = ?, DISTRICT_ID = ?, "
				+ "ROUTEMANAGER_ID = ?, "
				+ " COLOR = ?, TEXTCOLOR = ?, ROUTEHANDLING = ?, DAYSBEFORETOGENERATEGARMDELN = ?"
				+ ", QTYDEDUCTFROMTRUCKCAPA = ?, TWOWEEKLYSOILTURNAROUND = ? "
				+ " where ROUTE_ID = ?";

		REMOVE = "delete from ROUTE where ROUTE_ID = ?";

		// FOR UPDATE locks the route row for the rest of the transaction while returning the user
		// and timestamp of the last change, so two sessions cannot both pass a change check on the
		// same route at once.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Writes every column of an existing route in STORE order. Plant, driving day, delivery scheme
	 * and district plant are dereferenced without a null check, so they must be set. Depot,
	 * driver, truck, packing day, sort batch definition and route manager may be null and are
	 * written as SQL NULL.
	 */
	@Override
	public void store(final PreparedStatement stmt, final Route aBussObj, final long aSysUserID) throws Exception {

		// The running index is the only link between a value and its placeholder. Inserting or
		// removing one setter without the matching STORE change moves every later value into the
		// wrong column.
		int idx = 1;

		stmt.setLong(idx++, aBussObj.getPlant().getID());
		stmt.setLong(idx++, aBussObj.getDrivingDay().getID());
		stmt.setInt(idx++, aBussObj.getRouteNumber());
		stmt.setString(idx++, aBussObj.getRouteCode());
		stmt.setString(idx++, aBussObj.getDescription());

		// Optional references are written as NUMERIC NULL instead of an ID, so the database keeps
		// no dangling zero for them. readDataIntoObject turns both NULL and 0 back into a null
		// reference.
		if (aBussObj.getDepot() == null) {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(idx++, aBussObj.getDepot().getID());
		}

		stmt.setString(idx++, aBussObj.getCodeOnLabel());

		if (aBussObj.getDriver() == null) {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(idx++, aBussObj.getDriver().getID());
		}

		if (aBussObj.getTruck() == null) {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(idx++, aBussObj.getTruck().getID());
		}

		stmt.setTime(idx++, aBussObj.getStartTime());
		stmt.setTime(idx++, aBussObj.getEndTime());

		if (aBussObj.getPackingDay() == null) {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(idx++, aBussObj.getPackingDay().getID());
		}

		stmt.setTime(idx++, aBussObj.getPackingDeadLine());
		stmt.setString(idx++, aBussObj.getLoadingDock());
		stmt.setLong(idx++, aSysUserID);
		// The stored timestamp is always the server's current time, not the timestamp held by the
		// object, so each successful store refreshes it for the next change check.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Some report and printing options are integers and others Y/N flags, following the getter
		// types. getCollection and readDataIntoObject read each column back with the same type,
		// and any value other than "Y" reads back as false.
		stmt.setInt(idx++, aBussObj.getPutUpReportPerCustomer());
		stmt.setString(idx++, aBussObj.isPutUpReportPerRoute() ? "Y" : "N");
		stmt.setString(idx++, aBussObj.isPutUpReportPerDepot() ? "Y" : "N");
		stmt.setInt(idx++, aBussObj.getPutUpReportPerRouteStop());
		stmt.setString(idx++, aBussObj.isPrintSoilTicket() ? "Y" : "N");
		stmt.setInt(idx++, aBussObj.getPrintOrderForm());
		stmt.setInt(idx++, aBussObj.getBundleTagsFlatw());
		stmt.setInt(idx++, aBussObj.getBundleTagsGarm());
		stmt.setString(idx++, aBussObj.isActive() ? "Y" : "N");
		if (aBussObj.getSortBatchDefinition() != null) {
			stmt.setLong(idx++, aBussObj.getSortBatchDefinition().getID());
		} else {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(idx++, aBussObj.isCommisionPayableDriver() ? "Y" : "N");
		stmt.setString(idx++, aBussObj.isSpareRoute() ? "Y" : "N");
		stmt.setString(idx++, aBussObj.isAutoSettle() ? "Y" : "N");
		stmt.setString(idx++, aBussObj.isSplitPerPackingDept() ? "Y" : "N");
		stmt.setLong(idx++, aBussObj.getDeliveryScheme().getID());

		stmt.setString(idx++, aBussObj.isPrintPickListRSC() ? "Y" : "N");
		stmt.setString(idx++, aBussObj.isPrintMoutingOrders() ? "Y" : "N");
		stmt.setString(idx++, aBussObj.isPrintDismountingOrders() ? "Y" : "N");
		stmt.setString(idx++, aBussObj.isPrintSalesNotes() ? "Y" : "N");
		stmt.setString(idx++, aBussObj.isPrintTransportLabels() ? "Y" : "N");
		// The DISTRICT_ID column receives the ID of the route's DistrictPlant object.
		// getCollection later joins that value against DISTRICT and DISTRICTPLANT, so it has to be
		// a district ID.
		stmt.setLong(idx++, aBussObj.getDistrictPlant().getID());
		
		if (aBussObj.getRouteManager() != null) {
			stmt.setLong(idx++, aBussObj.getRouteManager().getID());
		} else {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}
		
		stmt.setString(idx++, aBussObj.getColor());
		stmt.setInt(idx++, aBussObj.getTextColor());
		stmt.setInt(idx++, aBussObj.getRouteHandling());
		stmt.setInt(idx++, aBussObj.getDaysBeforeToGenerateGarmDelN());
		
		stmt.setInt(idx++, aBussObj.getQtyDeductFromTruckCapa());
		stmt.setString(idx++, aBussObj.isTwoWeeklySoilTurnaround() ? "Y" : "N");

		// The ID fills the WHERE placeholder and is the last bind, so the index is not advanced
		// any further.
		stmt.setLong(idx, aBussObj.getID());

		final int rows = stmt.executeUpdate();

		// No updated row means no route with this ID exists. This is reported as an SQLException
		// with vendor code 1403 rather than silently doing nothing.
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Runs after the route row has been inserted, so po already carries the ID that create
	 * assigned. Extra info is only written when the object has some and one of the module
	 * conditions holds.
	 */
	@Override
	protected void actionsAfterCreatePO(Route po) throws ServerArchipelException {
		// creates the linked RouteExtraInfo, when it is not null, if the CombinedRouteLogistics module exists
		// or if the RouteAssistant module exists and settlement is active
		if (po.getRouteExtraInfo() != null && (systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS) ||  (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT)
				&& systemSettingsAndModulesMgr.isSettlementActive(getSession()))) ) { 
			// The extra info shares the route's primary key, so the ID must be copied before it is
			// created.
			po.getRouteExtraInfo().setID(po.getID());
			genericCreate(po.getRouteExtraInfo());
		}

		// Flex fields are stored whether or not extra info was written, after it, and under the
		// same "Route" key that loadDetails and getCollection read.
		dialogFlexFieldPDHelper.storeFlexFields(po, "Route");
	}

	/**
	 * Mirrors the create hook for updates. When neither module condition holds, the extra-info row
	 * is left exactly as it is, even if the object's extra info changed or became null.
	 */
	@Override
	protected void actionsAfterStorePO(Route po) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS)
				|| (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT)
						&& systemSettingsAndModulesMgr.isSettlementActive(getSession()))
		) {
			// The ID is copied before either branch because the extra-info row is keyed by the
			// route ID. A route without extra info is only unlinked when it is not itself a main
			// route, so a main route's link rows survive.
			if (po.getRouteExtraInfo() != null) {
				po.getRouteExtraInfo().setID(po.getID());
				// check if it needs creation or modification
				if (pdRouteExtraInfo.existsRouteExtraInfo(po.getID())) {
					// A route can reach this point without an extra-info row, for example one
					// created while getRouteExtraInfo() was null, so existence decides between
					// insert and update instead of always updating.
					genericStore(po.getRouteExtraInfo());
				} else {
					genericCreate(po.getRouteExtraInfo());
				}
			} else if (!po.isMainRoute()) {
				// unlink from the main route
				pdRouteExtraInfo.unlinkFromMainRoute(po.getID());
			}

		}

		// Flex fields are saved on every store, independent of the module checks above.
		dialogFlexFieldPDHelper.storeFlexFields(po, "Route");

	}

	/**
	 * Search fields use the full collection query, so they get the same joins, flex fields and
	 * special condition handling (orderByRouteId, DEPOT) as getCollection.
	 */
	@Override
	public List<Route> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

    /**
     * Builds one joined query over routes, plants, days, depots, drivers, trucks, sort batches,
     * delivery schemes, districts and the district employee. It consumes the orderByRouteId and
     * DEPOT conditions itself and turns the remaining criteria into a generic WHERE clause. Each
     * row becomes a Route with code and description filled on every referenced object. The column
     * list depends on whether column 44 is visible and on the combined route logistics module, and
     * the reader follows the same two switches.
     */
    @Override
    public ArrayList<Route> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Route> al = null;
        // Read once and used for both the extra select columns and the extra joins, and again when
        // reading. All three must see the same value or the column positions would not match.
        boolean combinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
        try {
            // visible column 44 is the main-route indicator
            String sql0 = "select distinct A.ROUTE_ID, "
                                + "                A.ROUTENUMBER, "
                                + "                A.ROUTECODE, "
                                + "                A.DESCRIPTION, "
                                + "                P.PLANT_ID, "
                                + "                P.CODE, "
                                + "                P.NAME, "
                                + "                A.DRIVINGDAY_ID, "
                                + "                DAY.DAYNUMBER, "
                                + "                DAY_DESC.DESCRIPTION, "
                                + "                DEPOT.DEPOT_ID, "
                                + "                DEPOT.CODE, "
                                + "                DEPOT.DESCRIPTION, "
                                + "                A.CODEONLABEL, "
                                + "                EMPLOYEE.EMPLOYEE_ID, "
                                + "                EMPLOYEE.EMPLOYEENUMBER, "
                                + "                EMPLOYEE.NAME, "
                                + "                TRUCK.TRUCK_ID, "
                                + "                TRUCK.CODE, "
                                + "                TRUCK.DESCRIPTION, "
                                + "                A.STARTTIME, "
                                + "                A.ENDTIME, "
                                + "                A.PACKINGDAY_ID, "
                                + "                DAY_DESC2.DESCRIPTION, "
                                + "                A.PACKINGDEADLINE, "
                                + "                A.LOADINGDOCK, "
                                + "                A.SYSTEMUSER_ID, "
                                + "                A.TIMESTAMP, "
                                + "                A.PUTUPREPORTPERCUSTOMER, "
                                + "                A.PUTUPREPORTPERROUTE, "
                                + "                A.PUTUPREPORTPERDEPOT, "
                                + "                A.PUTUPREPORTROUTESTOP, "
                                + "                A.PRINTSOILTICKET, "
                                + "                A.PRINTORDERFORM, "
                                + "                A.BUNDLETAGSFLATW, "
                                + "                A.BUNDLETAGSGARM, "
                                + "                A.ACTIVE, "
                                + "                SORTBATCHDEFINITION.SORTBATCHDEFINITION_ID, "
                                + "                SORTBATCHDEFINITION.BATCHNUMBER, "
                                + "                SORTBATCHDEFINITION.DESCRIPTION, "
                                + "                A.COMMISSIONPAYABLEDRIVER, "
                                + "                A.SPAREROUTE, "
                                + "                A.AUTOMATICSETTLEMENT, "
                                + "                A.SPLITPERPACKINGDEPT, "
                                + "                D.DELIVERYSCHEME_ID, "
                                + "                D.CODE, "
                                + "                DES.DESCRIPTION, "
                                + "                A.PRINTPICKLISTRSC, "
                                + "                A.PRINTMOUNTINGORDER, "
                                + "                A.PRINTDISMOUNTINGORDER, "
                                + "                A.PRINTSALESNOTES, "
                                + "                A.PRINTTRANSPORTLABELS, "
                                + "                A.COLOR, "
                                + "                A.TEXTCOLOR, "
                                + "                DI.DISTRICT_ID, "
                                + "                DI.CODE, "
                                + "                DI.DESCRIPTION, "
                                + "                RM.EMPLOYEE_ID, "
                                + "                RM.EMPLOYEENUMBER, "
                                + "                RM.NAME, "
                                + "                E.EMPLOYEE_ID, "
                                + "                E.EMPLOYEENUMBER, "
                                + "                E.NAME " + (sc.getVisibleColumns().contains(Integer.valueOf(44)) ? ", (select count(1)\r\n" + "     from ROUTEEXTRAINFO RE\r\n"
                                                                                                                   + "    where RE.MAINROUTE_ID = A.ROUTE_ID) MAIN_ROUTE" : "")
                                + (combinedRouteLogistics ? "               ,B.ROUTE_ID,\r\n"
                                                            + "                REI.MAINROUTESTARTDATE,\r\n"
                                                            + "                B.DEPOT_ID,\r\n"
                                                            + "                BD.CODE,\r\n"
                                                            + "                BD.DESCRIPTION,\r\n"
                                                            + "                B.DRIVER_ID,\r\n"
                                                            + "                BDR.EMPLOYEENUMBER,\r\n"
                                                            + "                BDR.NAME,\r\n"
                                                            + "                B.TRUCK_ID,\r\n"
                                                            + "                BT.CODE,\r\n"
                                                            + "                BT.DESCRIPTION,\r\n"
                                                            + "                B.DISTRICT_ID,\r\n"
                                                            + "                BDI.CODE,\r\n"
                                                            + "                BDI.DESCRIPTION,\r\n"
                                                            + "                B.ROUTEMANAGER_ID,\r\n"
                                                            + "                BRM.EMPLOYEENUMBER,\r\n"
                                                            + "                BRM.NAME,\r\n"
                                                            + "                B.COMMISSIONPAYABLEDRIVER" : "")
                                + "  from ROUTE A "
                                + "  left outer join DELIVERYSCHEME D "
                                + "    on D.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID "
                                + "  left outer join DEPOT "
                                + "    on A.DEPOT_ID = DEPOT.DEPOT_ID "
                                + "  left outer join EMPLOYEE "
                                + "    on A.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID "
                                + "  left outer join TRUCK "
                                + "    on A.TRUCK_ID = TRUCK.TRUCK_ID "
                                + "  left outer join SORTBATCHDEFINITION "
                                + "    on A.SORTBATCHDEFINITION_ID = "
                                + "       SORTBATCHDEFINITION.SORTBATCHDEFINITION_ID "
                                + "  left outer join EMPLOYEE RM "
                                + "    on A.ROUTEMANAGER_ID = RM.EMPLOYEE_ID "
                                + "  left outer join DAY_DESC DAY_DESC "
                                + "    on A.DRIVINGDAY_ID = DAY_DESC.DAY_ID "
                                + "   and DAY_DESC.LANGUAGE_ID = ? "
                                + "  left outer join DAY_DESC DAY_DESC2 "
                                + "    on A.PACKINGDAY_ID = DAY_DESC2.DAY_ID "
                                + "   and DAY_DESC2.LANGUAGE_ID = ? " + (combinedRouteLogistics ? "  left outer join ROUTEEXTRAINFO REI\r\n"
                                                                                                   + "    on REI.ROUTE_ID = A.ROUTE_ID\r\n"
                                                                                                   + "  left outer join ROUTE B\r\n"
                                                                                                   + "    on B.ROUTE_ID = REI.MAINROUTE_ID\r\n"
                                                                                                   + "  left outer join DEPOT BD\r\n"
                                                                                                   + "    on BD.DEPOT_ID = B.DEPOT_ID\r\n"
                                                                                                   + "  left outer join EMPLOYEE BDR\r\n"
                                                                                                   + "    on BDR.EMPLOYEE_ID = B.DRIVER_ID\r\n"
                                                                                                   + "  left outer join TRUCK BT\r\n"
                                                                                                   + "    on BT.TRUCK_ID = B.TRUCK_ID\r\n"
                                                                                                   + "  left outer join DISTRICT BDI\r\n"
                                                                                                   + "    on BDI.DISTRICT_ID = B.DISTRICT_ID\r\n"
                                                                                                   + "  left outer join EMPLOYEE BRM\r\n"
                                                                                                   + "    on BRM.EMPLOYEE_ID = B.ROUTEMANAGER_ID\r\n" : "") + "  left outer join DELIVERYSCHEME_DESC DES "
                                + "    on DES.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID "
                                + "   and DES.LANGUAGE_ID = ?, day, DISTRICT DI, DISTRICTPLANT DP "
                                + "  left outer join PLANT P "
                                + "    on DP.PLANT_ID = P.PLANT_ID, EMPLOYEE E " + " where A.DRIVINGDAY_ID = DAY.DAY_ID "
                                + "   and A.DISTRICT_ID = DI.DISTRICT_ID "
                                + "   and DI.DISTRICT_ID = DP.DISTRICT_ID "
                                + "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID "
                                + "   and DP.PLANT_ID = A.PLANT_ID ";
            // orderByRouteId is a flag: only its presence matters, its value is ignored. It is
            // removed so getSQLWhere does not try to turn it into SQL.
            boolean orderByRouteId = false;
            SelectionCriteria.ConditionObject criteria = sc.getConditionForField("orderByRouteId");
            if (criteria != null) {
                orderByRouteId = true;
                sc.removeCondition(criteria);
            }
            // DEPOT
            criteria = sc.getConditionForField("DEPOT");
            // The depot ID is cast to Long and inlined into the SQL as a number rather than bound,
            // then removed from the criteria so the generic where-builder skips it. A non-Long
            // value fails the cast inside the try and goes to the exception handler.
            if (criteria != null) {
                sql0 += " and A.DEPOT_ID = " + ((Long) criteria.getValue()).longValue() + "\n";
                sc.removeCondition(criteria);
            }

            // getSQLWhere returns null when no conditions remain. The ORDER BY is appended only
            // together with that clause, so a query without remaining conditions comes back in
            // database order.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sql0 = sql0.concat(" AND " + sqlWhere + (!orderByRouteId ? " order by DAY.DAYNUMBER" : " order by A.ROUTE_ID"));
            }
            // Placeholders 1 to 3 are the language of DAY_DESC, DAY_DESC2 and DELIVERYSCHEME_DESC,
            // all set to the session language. The generic criteria values therefore start at 4.
            stmt = con.prepareStatement(sql0);
            // language
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            if (sqlWhere != null) {
                doBindVariables(4, stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<Route>();
            while (rs.next()) {
                int idx = 1;
                Route r = new Route(rs.getLong(idx++));
                r.setRouteNumber(rs.getInt(idx++));
                r.setRouteCode(rs.getString(idx++));
                r.setDescription(rs.getString(idx++));
                r.setPlant(new Plant(rs.getLong(idx++)));
                r.getPlant().setCode(rs.getString(idx++));
                r.getPlant().setName(rs.getString(idx++));
                r.setDrivingDay(new Day(rs.getLong(idx++)));
                r.getDrivingDay().setDayNumber(rs.getByte(idx++));
                r.getDrivingDay().setDescription(rs.getString(idx++));
                // Pattern for optional joined objects: read the ID, test wasNull, and either read
                // code and description or skip both columns. With no depot the ID is read at 11,
                // the index moves to 12 and the two skips bring it to 14, the CODEONLABEL column,
                // exactly where a depot row would also continue.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setDepot(new Depot(id));
                    r.getDepot().setCode(rs.getString(idx++));
                    r.getDepot().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                r.setCodeOnLabel(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setDriver(new Employee(id));
                    r.getDriver().setEmployeeNumber(rs.getLong(idx++));
                    r.getDriver().setName(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setTruck(new Truck(id));
                    r.getTruck().setCode(rs.getString(idx++));
                    r.getTruck().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                r.setStartTime(rs.getTime(idx++));
                r.setEndTime(rs.getTime(idx++));
                // The packing day has one extra column (its description), so a missing packing day
                // needs only one skip.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setPackingDay(new Day(id));
                    r.getPackingDay().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                }
                r.setPackingDeadLine(rs.getTime(idx++));
                r.setLoadingDock(rs.getString(idx++));
                r.setSystemUserID(rs.getLong(idx++));
                r.setTimestamp(rs.getTimestamp(idx++));
                r.setPutUpReportPerCustomer(rs.getInt(idx++));
                r.setPutUpReportPerRoute("Y".equals(rs.getString(idx++)));
                r.setPutUpReportPerDepot("Y".equals(rs.getString(idx++)));
                r.setPutUpReportPerRouteStop(rs.getInt(idx++));
                r.setPrintSoilTicket("Y".equals(rs.getString(idx++)));
                r.setPrintOrderForm(rs.getInt(idx++));
                r.setBundleTagsFlatw(rs.getInt(idx++));
                r.setBundleTagsGarm(rs.getInt(idx++));
                r.setActive("Y".equals(rs.getString(idx++)));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setSortBatchDefinition(new SortBatchDefinition(id));
                    r.getSortBatchDefinition().setBatchNumber(rs.getInt(idx++));
                    r.getSortBatchDefinition().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                r.setCommisionPayableDriver("Y".equals(rs.getString(idx++)));
                r.setSpareRoute("Y".equals(rs.getString(idx++)));
                r.setAutoSettle("Y".equals(rs.getString(idx++)));
                r.setSplitPerPackingDept("Y".equals(rs.getString(idx++)));
                // The delivery scheme is not null-checked. For a route without a scheme, getLong
                // returns 0 for SQL NULL, so the route gets a DeliveryScheme with ID 0 and null
                // code and description.
                r.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                r.getDeliveryScheme().setCode(rs.getString(idx++));
                r.getDeliveryScheme().setDescription(rs.getString(idx++));
                r.setPrintPickListRSC("Y".equals(rs.getString(idx++)));
                r.setPrintMoutingOrders("Y".equals(rs.getString(idx++)));
                r.setPrintDismountingOrders("Y".equals(rs.getString(idx++)));
                r.setPrintSalesNotes("Y".equals(rs.getString(idx++)));
                r.setPrintTransportLabels("Y".equals(rs.getString(idx++)));
                r.setColor(rs.getString(idx++));
                r.setTextColor(rs.getInt(idx++));
                // DISTRICT DI and DISTRICTPLANT DP are inner joins in the FROM list, so every
                // returned route has a district plant and a district employee, and routes without
                // them do not appear at all.
                r.setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                r.getDistrictPlant().setCode(rs.getString(idx++));
                r.getDistrictPlant().setDescription(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    r.setRouteManager(new Employee(id));
                    r.getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                    r.getRouteManager().setName(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                r.getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
                r.getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
                r.getDistrictPlant().getEmployee().setName(rs.getString(idx++));
                // Must test the same visibility as the SQL builder. If one side saw column 44 and
                // the other did not, every main-route column after it would be read one position
                // off.
                if (sc.getVisibleColumns().contains(44)) {
                    r.setMainRoute(rs.getInt(idx++) > 0);
                }
                // A null main-route ID means the route is not linked. No RouteExtraInfo is set
                // then, and the remaining main-route columns are left unread, which is safe only
                // because they are the last columns of the row.
                if (combinedRouteLogistics) {
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        // The extra info is keyed by this route's ID, and its main route is a new
                        // Route holding only the linked route's ID plus depot, driver, truck,
                        // district and route-manager summaries read from the B-prefixed joins.
                        r.setRouteExtraInfo(new RouteExtraInfo(r.getID()));
                        r.getRouteExtraInfo().setMainRoute(new Route(id));
                        r.getRouteExtraInfo().setMainRouteStartDate(rs.getDate(idx++));
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setDepot(new Depot(id));
                            r.getRouteExtraInfo().getMainRoute().getDepot().setCode(rs.getString(idx++));
                            r.getRouteExtraInfo().getMainRoute().getDepot().setDescription(rs.getString(idx++));
                        } else {
                            idx += 2;
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setDriver(new Employee(id));
                            r.getRouteExtraInfo().getMainRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
                            r.getRouteExtraInfo().getMainRoute().getDriver().setName(rs.getString(idx++));
                        } else {
                            idx += 2;
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setTruck(new Truck(id));
                            r.getRouteExtraInfo().getMainRoute().getTruck().setCode(rs.getString(idx++));
                            r.getRouteExtraInfo().getMainRoute().getTruck().setDescription(rs.getString(idx++));
                        } else {
                            idx += 2;
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setDistrictPlant(new DistrictPlant(id));
                            r.getRouteExtraInfo().getMainRoute().getDistrictPlant().setCode(rs.getString(idx++));
                            r.getRouteExtraInfo().getMainRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                        } else {
                            idx += 2;
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            r.getRouteExtraInfo().getMainRoute().setRouteManager(new Employee(id));
                            r.getRouteExtraInfo().getMainRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                            r.getRouteExtraInfo().getMainRoute().getRouteManager().setName(rs.getString(idx++));
                        } else {
                            idx += 2;
                        }
                        // The main route's commission flag is the last column, so the index is not
                        // advanced after it.
                        r.getRouteExtraInfo().getMainRoute().setCommisionPayableDriver("Y".equals(rs.getString(idx)));
                    }
                }
                // Flex fields are loaded per row, so a large result costs one flex-field load per
                // route on top of the query.
                dialogFlexFieldPDHelper.loadFlexFields(r, "Route");

                al.add(r);
            }
        } catch (Exception ex) {
            // If the handler returns, the method returns al, which is null when the failure came
            // before the query ran and otherwise holds the routes read so far.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Runs the LOAD statement prepared by the caller for the route's ID and fills the object from
     * column 2 on. A missing row is reported as an SQLException with vendor code 1403, and the
     * driver, when present, is filled in through genericLoadInfo. Only the result set is closed,
     * since the statement belongs to the caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Route obj) throws Exception {
        ResultSet rs = null;
        try {
            Route r = obj;
            stmt.setLong(1, r.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                readDataIntoObject(rs, r, 2);
                if (r.getDriver() != null) {
                    genericLoadInfo(r.getDriver());
                }
            } else
                throw new SQLException("", "", 1403); //$NON-NLS-1$
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Reads the LOAD columns from idx onward into po and returns the index of the last column
     * read, not one past it: started at 2 it reads columns 2 to 45 and returns 45. Referenced
     * objects get only their ID, apart from the district plant, which also gets its plant.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, Route po, int idx) throws SQLException {
        Route r = po;
        r.setPlant(new Plant(rs.getLong(idx++)));
        r.setDrivingDay(new Day(rs.getLong(idx++)));
        r.setRouteNumber(rs.getInt(idx++));
        r.setRouteCode(rs.getString(idx++));
        r.setDescription(rs.getString(idx++));
        // getLong yields 0 for SQL NULL, so a NULL and a stored 0 both give a null depot. The same
        // zero test is used for driver, truck, packing day, sort batch definition, district plant
        // and route manager.
        if (rs.getLong(idx) == 0) {
            r.setDepot(null);
            idx++;
        } else
            r.setDepot(new Depot(rs.getLong(idx++)));
        r.setCodeOnLabel(rs.getString(idx++));
        if (rs.getLong(idx) == 0) {
            r.setDriver(null);
            idx++;
        } else
            r.setDriver(new Employee(rs.getLong(idx++)));

        if (rs.getLong(idx) == 0) {
            r.setTruck(null);
            idx++;
        } else
            r.setTruck(new Truck(rs.getLong(idx++)));

        r.setStartTime(rs.getTime(idx++));
        r.setEndTime(rs.getTime(idx++));

        if (rs.getLong(idx) == 0) {
            r.setPackingDay(null);
            idx++;
        } else
            r.setPackingDay(new Day(rs.getLong(idx++)));

        r.setPackingDeadLine(rs.getTime(idx++));
        r.setLoadingDock(rs.getString(idx++));
        r.setSystemUserID(rs.getLong(idx++));
        r.setTimestamp(rs.getTimestamp(idx++));
        r.setPutUpReportPerCustomer(rs.getInt(idx++));
        r.setPutUpReportPerRoute("Y".equals(rs.getString(idx++)));
        r.setPutUpReportPerDepot("Y".equals(rs.getString(idx++)));
        r.setPutUpReportPerRouteStop(rs.getInt(idx++));
        r.setPrintSoilTicket("Y".equals(rs.getString(idx++)));
        r.setPrintOrderForm(rs.getInt(idx++));
        r.setBundleTagsFlatw(rs.getInt(idx++));
        r.setBundleTagsGarm(rs.getInt(idx++));
        r.setActive("Y".equals(rs.getString(idx++)));
        if (rs.getLong(idx) == 0) {
            r.setSortBatchDefinition(null);
            idx++;
        } else
            r.setSortBatchDefinition(new SortBatchDefinition(rs.getLong(idx++)));
        r.setCommisionPayableDriver("Y".equals(rs.getString(idx++)));
        r.setSpareRoute("Y".equals(rs.getString(idx++)));
        r.setAutoSettle("Y".equals(rs.getString(idx++)));
        r.setSplitPerPackingDept("Y".equals(rs.getString(idx++)));
        // The delivery scheme gets no zero test and is always set, even when the column holds no
        // scheme.
        r.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
        r.setPrintPickListRSC("Y".equals(rs.getString(idx++)));
        r.setPrintMoutingOrders("Y".equals(rs.getString(idx++)));
        r.setPrintDismountingOrders("Y".equals(rs.getString(idx++)));
        r.setPrintSalesNotes("Y".equals(rs.getString(idx++)));
        r.setPrintTransportLabels("Y".equals(rs.getString(idx++)));
        // The district plant receives a new Plant with the route's plant ID instead of the route's
        // own Plant instance, so changing one object later does not change the other.
        if (rs.getLong(idx) != 0) {
            r.setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
            r.getDistrictPlant().setPlant(new Plant(r.getPlant().getID()));
        } else {
            r.setDistrictPlant(null);
            idx++;
        }
        if (rs.getLong(idx) == 0) {
            r.setRouteManager(null);
            idx++;
        } else
            r.setRouteManager(new Employee(rs.getLong(idx++)));
        r.setColor(rs.getString(idx++));
        r.setTextColor(rs.getInt(idx++));
        r.setRouteHandling(rs.getInt(idx++));
        r.setDaysBeforeToGenerateGarmDelN(rs.getInt(idx++));
        r.setQtyDeductFromTruckCapa(rs.getInt(idx++));
        // TWOWEEKLYSOILTURNAROUND is the last LOAD column; the index is returned pointing at it
        // without being advanced.
        r.setTwoWeeklySoilTurnaround("Y".equals(rs.getString(idx)));

        return idx;

    }
	
	/**
	 * Fills the referenced objects that loadInfo left as bare IDs, one genericLoadInfo call for
	 * each reference that is not null. It then loads extra info and the main-route link under the
	 * same module rules as the store hooks and finally loads the flex fields.
	 */
	@Override
	public void loadDetails(Route obj)  
		throws ServerArchipelException{
		Route r = obj;
		if (r.getPlant() != null) 
			this.genericLoadInfo(r.getPlant());
		if(r.getDriver() != null)
			this.genericLoadInfo(r.getDriver());
		if (r.getDrivingDay() != null)
			this.genericLoadInfo(r.getDrivingDay());
		if (r.getPackingDay() != null)
			this.genericLoadInfo(r.getPackingDay());
		if (r.getTruck() != null)
			this.genericLoadInfo(r.getTruck());
		if (r.getDepot() != null)
			this.genericLoadInfo(r.getDepot());
		if (r.getSortBatchDefinition() != null)
			this.genericLoadInfo(r.getSortBatchDefinition());
		if (r.getDeliveryScheme() != null)
			this.genericLoadInfo(r.getDeliveryScheme());
		if (r.getDistrictPlant() != null)
			this.genericLoadInfo(r.getDistrictPlant());
		if (r.getRouteManager() != null)
			this.genericLoadInfo(r.getRouteManager());
		// With either module condition true, the route's extra info is replaced by what
		// pdRouteExtraInfo returns for this ID, which may differ from what the object held before.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS) || (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT) && systemSettingsAndModulesMgr.isSettlementActive(this.getSession()))){
			r.setRouteExtraInfo(pdRouteExtraInfo.getRouteExtraInfo(r.getID()));
		}

		// The link details are only filled with the combined route logistics module, even when the
		// route-assistant condition loaded extra info above.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS)){	
			pdRouteExtraInfo.populateInfoAboutLinkToRoute(r);
		}

		this.dialogFlexFieldPDHelper.loadFlexFields(r, "Route");
	}

	/**
	 * Inserts a new route in CREATE order and returns the new ID. The ID is taken from the ROUTE
	 * table's ID generator, bound as parameter 1 and set on the object before the other values.
	 * The same non-null requirements as in store apply to plant, driving day, delivery scheme and
	 * district plant.
	 */
	@Override
	public long create(PreparedStatement stmt, Route obj, long sysUserID) 
		throws Exception{
		Route r = obj;
		long id = 0;
		int idx = 1;
		
		id = this.getTableNextID(Transaction.getConnection(), "ROUTE");
		stmt.setLong(idx++, id);
		// The ID is set on the object right away, so actionsAfterCreatePO can copy it into the
		// extra info and the flex fields.
		obj.setID(id);

		// plant
		stmt.setLong(idx++, r.getPlant().getID());
		
		//driving day
		stmt.setLong(idx++, r.getDrivingDay().getID());
		
		//route number
		stmt.setInt(idx++, r.getRouteNumber());
		
		//route code
		stmt.setString(idx++, r.getRouteCode());
		
		//description
		stmt.setString(idx++, r.getDescription());
		
		//depot
		if	(r.getDepot() == null)
			stmt.setNull(idx++, Types.NUMERIC);
			else
			stmt.setLong(idx++, r.getDepot().getID());
		
		//code on label
		stmt.setString(idx++, r.getCodeOnLabel());
		
		//driver
		if	(r.getDriver() == null) 
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, r.getDriver().getID());
		
		//truck
		if	(r.getTruck() == null) 
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, r.getTruck().getID());
		
		//start time
		stmt.setTime(idx++, r.getStartTime());
		
		//end time
		stmt.setTime(idx++, r.getEndTime());
		
		//packing day
		if (r.getPackingDay() == null) 
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, r.getPackingDay().getID());
		
		//packing dead line.
		stmt.setTime(idx++, r.getPackingDeadLine());
		
		//Loading dock
		stmt.setString(idx++, r.getLoadingDock());
		
		//User ID
		stmt.setLong(idx++, sysUserID);
		
		//Created datetime
		stmt.setTimestamp(idx++,
			Timestamp.valueOf(LocalDateTime.now()));
		
		//Put-up report per customer
		stmt.setInt(idx++, r.getPutUpReportPerCustomer());
		
		//Put-up report per route
		stmt.setString(idx++, r.isPutUpReportPerRoute() ? "Y" : "N");
		
		//Put-up report per Depot
		stmt.setString(idx++, r.isPutUpReportPerDepot() ? "Y" : "N");
		
		// Put-up report per route stop is an integer option, while per route and per depot above
		// are Y/N flags.
		stmt.setInt(idx++, r.getPutUpReportPerRouteStop());

		// SoilTicket	
		stmt.setString(idx++, r.isPrintSoilTicket() ? "Y" : "N");
		
		stmt.setInt(idx++, r.getPrintOrderForm());
		stmt.setInt(idx++, r.getBundleTagsFlatw());
		stmt.setInt(idx++, r.getBundleTagsGarm());
		stmt.setString(idx++, r.isActive() ? "Y" : "N");
		
		if	(r.getSortBatchDefinition() != null)
			stmt.setLong(idx++, r.getSortBatchDefinition().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		
		stmt.setString(idx++, r.isCommisionPayableDriver() ? "Y" : "N");
		
		stmt.setString(idx++, r.isSpareRoute() ? "Y" : "N");
		
		stmt.setString(idx++, r.isAutoSettle() ? "Y" : "N");
		
		stmt.setString(idx++, r.isSplitPerPackingDept() ? "Y" : "N");
		
		//Delivery Scheme
		stmt.setLong(idx++, r.getDeliveryScheme().getID());
		
		stmt.setString(idx++, r.isPrintPickListRSC() ? "Y" : "N");
		stmt.setString(idx++, r.isPrintMoutingOrders() ? "Y" : "N");
		stmt.setString(idx++, r.isPrintDismountingOrders() ? "Y" : "N");
		
		stmt.setString(idx++, r.isPrintSalesNotes() ? "Y" : "N");
		stmt.setString(idx++, r.isPrintTransportLabels() ? "Y" : "N");
		
		stmt.setLong(idx++, r.getDistrictPlant().getID());
		
		//Route Manager
		if (r.getRouteManager()!= null)
			stmt.setLong(idx++, r.getRouteManager().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		
		stmt.setString(idx++, r.getColor());
		stmt.setInt(idx++, r.getTextColor());
		stmt.setInt(idx++, r.getRouteHandling());
		stmt.setInt(idx++,r.getDaysBeforeToGenerateGarmDelN());
		stmt.setInt(idx++,r.getQtyDeductFromTruckCapa());
		// TWOWEEKLYSOILTURNAROUND is the 45th and last placeholder, so the index stops here.
		stmt.setString(idx, r.isTwoWeeklySoilTurnaround() ? "Y" : "N");
		
		// execute gives no row count here, so unlike store a failed insert shows up only as an
		// SQLException.
		stmt.execute();
		return id;
	}

	/**
	 * Lists the ID, number and description of routes, optionally limited to a driving day (dayID
	 * -1 means all days) and to an ACTIVE value (null or empty means any). Every route gets the
	 * same Day object built from dayID, with only its ID set, even when dayID is -1.
	 */
	public ArrayList getAllRoutesForDay(long dayID, String activeRoute) 
		throws ServerArchipelException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
			String sqlStatement = "SELECT DISTINCT " +
			"ROUTE.ROUTE_ID, " +//1
			"ROUTE.ROUTENUMBER, " +//2
			"ROUTE.DESCRIPTION "+//3
			"FROM ROUTE ";
			

				// The WHERE keyword belongs to whichever filter comes first. With dayID 3 and
				// activeRoute "Y" the clause is "WHERE ROUTE.DRIVINGDAY_ID = ? AND ROUTE.ACTIVE =
				// ?" with parameters 3 and "Y"; with dayID -1 it is "WHERE ROUTE.ACTIVE = ?" with
				// "Y" only.
				if (dayID != -1)
				sqlStatement += "WHERE ROUTE.DRIVINGDAY_ID = ? ";

				if (activeRoute != null && !"".equals(activeRoute)) {

					if (dayID != -1)
						sqlStatement += " AND ROUTE.ACTIVE = ?";
					else
						sqlStatement += " WHERE ROUTE.ACTIVE = ?";
				}
				
			
						
			int cnt = 1;
			stmt = con.prepareStatement(sqlStatement);
			// driving day
			if (dayID != -1) {
				stmt.setLong(cnt++,dayID);
				}

			if (activeRoute != null && !"".equals(activeRoute)) {
				stmt.setString(cnt++, activeRoute);

			}
			
			rs = stmt.executeQuery();
			Day day = new Day(dayID);
			// getFetchSize is a driver hint and not the row count; it is only used as the list's
			// starting capacity.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				Route route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(day);
				
				al.add(route);				
			}
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}

	/**
	 * Returns the ID of one route of the plant on the given driving day that has a stop for the
	 * customer, or -1 when there is none or the handler returns after an error. ROWNUM = 1 lets
	 * Oracle stop at the first match, so with several candidates the chosen route is not defined
	 * by any ordering.
	 */
	public long getRouteIDForSimulateInscan(long dayID, long customerID, long plantID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select distinct R.ROUTE_ID\n"+
								          "  from ROUTE R, ROUTESTOP S, DAY D\n"+
								         " where R.ROUTE_ID = S.ROUTE_ID\n"+
								           "   and R.PLANT_ID = ?\n"+
								           "   and S.CUSTOMER_ID = ?\n"+
								           "   and R.DRIVINGDAY_ID = D.DAY_ID\r\n" + 
								           "   and D.DAY_ID = ?\n"+
								           "   and ROWNUM = 1";

			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, customerID);			
			stmt.setLong(idx, dayID);
			rs = stmt.executeQuery();
			if(!rs.next())
			{
				return -1;
			}
			else
			{
				return rs.getLong(1);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Packing-day variant: dayID is matched against PACKINGDAY_ID instead of DRIVINGDAY_ID, with
	 * no district, route-manager or driven-date filter.
	 */
	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay)
	throws ServerArchipelException{
		return this.getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, null, null, null, -1, -1,isPackingDay);
	}

	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute)
	throws ServerArchipelException
	{
		return this.getAllRoutesForDay(dayID, plantID, activeRoute, null);
	}

	/**
	 * onlyDrivenRoutesAtDate, when not null, keeps only routes whose delivery scheme delivers in
	 * that date's week; the district and route-manager filters are switched off with null and -1.
	 */
	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate)
	throws ServerArchipelException
	{
		return this.getAllRoutesForDayDistrictRouteManager (dayID, plantID, activeRoute, onlyDrivenRoutesAtDate, null, null, -1, -1);
	}
	
	public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute,
			Date onlyDrivenRoutesAtDate, String minDistrictCode, String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo)
	throws ServerArchipelException
	{
		return this.getAllRoutesForDayDistrictRouteManager (dayID, plantID, activeRoute, onlyDrivenRoutesAtDate, 
														minDistrictCode, maxDistrictCode, minRouteMgrNo, maxRouteMgrNo, false);
	}
	
	/**
	 * Main route query behind the getAllRoutesForDay overloads. Optional filters on driving or
	 * packing day, active flag, district code range and route-manager number range are turned into
	 * SQL. With onlyDrivenRoutesAtDate set, a second query runs per route and keeps the route only
	 * when one of its schemes delivers in that date's week. Routes carry ID, number, description,
	 * delivery scheme ID, route code and the depot summary.
	 */
	public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, 
			Date onlyDrivenRoutesAtDate, String minDistrictCode, String maxDistrictCode, 
			long minRouteMgrNo, long maxRouteMgrNo, boolean isPackingDay)
	throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ArrayList al = null;
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;

			String active = activeRoute;
			int year=0;
			int week=0;

			// The week and year of the date are computed once for all routes. The per-route scheme
			// query is prepared once here and re-run for each route with its ID and dayID.
			if	(onlyDrivenRoutesAtDate != null)
			{
				year	= ABSDateUtils.getYearNumberOfWeek(onlyDrivenRoutesAtDate);
				week 	= ABSDateUtils.getWeekNumber(onlyDrivenRoutesAtDate);
				
				/* 
				 * The filter "Driven" takes routes where the frequency and
				 * offset week is a driving week; only active routes are
				 * considered, so the value is forced to 'Y'.
				 */
				active = "Y";
				String sql2 = " select distinct ds.frequency, ds.offsetweek \n" +
							  " from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n" +
							  " where dss.routestop_id = rs.routestop_id \n" +
							  "       and rs.route_id = ? \n" +
							  "       and dss.day_id = ? \n" +
							  "       and dss.deliveryscheme_id = ds.deliveryscheme_id \n" +
							  " order by ds.frequency ";
				
				stmt2 = con.prepareStatement(sql2);
			}

			// Each range filter is active only when both bounds are given: both district codes
			// non-null, or both manager numbers zero or more. Any -1 bound switches the manager
			// filter off.
			boolean districtSelection = ( minDistrictCode != null && maxDistrictCode != null );
			boolean employeeSelection = ( minRouteMgrNo >= 0 && maxRouteMgrNo >= 0 );

			String sqlStatement = "SELECT ROUTE.ROUTE_ID, "+ //1
			"ROUTE.ROUTENUMBER, " +	//2
			"ROUTE.DESCRIPTION, " +	//3
			"ROUTE.DEPOT_ID, " + //4
			"DEPOT.CODE," +//5
			"DEPOT.DESCRIPTION," +//6
			"ROUTE.DELIVERYSCHEME_ID, " +//7
			"ROUTE.ROUTECODE "+//8
			"FROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
			(districtSelection ? ", DISTRICT D " : "") +
			(employeeSelection ? ", EMPLOYEE EMP " : "") +
			"WHERE ";

			// Without braces the else belongs to the inner if, so dayID -1 adds no day clause at
			// all. With dayID 2 and isPackingDay true the text becomes "ROUTE.PACKINGDAY_ID = ?
			// AND " followed by the plant condition.
			if	(dayID != -1)
				if (! isPackingDay)
				sqlStatement += "\tROUTE.DRIVINGDAY_ID = ? AND ";
			else
					sqlStatement += "  ROUTE.PACKINGDAY_ID = ? AND ";				

			sqlStatement += " ROUTE.PLANT_ID = ?";

			if (active != null && !"".equals(active))
				sqlStatement += " AND ACTIVE = ?";

			// Keeps only routes with at least one delivery-scheme-per-stop row on their own
			// driving day. The week check in Java below then works on a smaller set of routes.
			if	(onlyDrivenRoutesAtDate != null)
				sqlStatement += "  and exists \n "+
								"          (select 1 \n "+
								"          from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n "+
								"          where dss.routestop_id = rs.routestop_id \n "+
								"                and rs.route_id = route.route_id \n "+
								"                and dss.day_id = route.drivingday_id \n "+
								"                and dss.deliveryscheme_id = ds.deliveryscheme_id) \n ";

			if	( districtSelection )
				sqlStatement += " AND (D.DISTRICT_ID = ROUTE.DISTRICT_ID) AND (D.CODE >= ?) AND (D.CODE <= ?) ";
			if	( employeeSelection )
				sqlStatement += " AND (ROUTE.ROUTEMANAGER_ID = EMP.EMPLOYEE_ID) AND (EMP.EMPLOYEENUMBER >= ?) AND (EMP.EMPLOYEENUMBER <= ?) ";

			// Binding order follows the text: day (when not -1), plant, active flag, the two
			// district codes and the two manager numbers, each optional part only when its SQL was
			// added.
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			// driving day
			if (dayID != -1)
				stmt.setLong(idx++, dayID);

			stmt.setLong(idx++, plantID);
			
			if (active != null && !"".equals(active))
				stmt.setString(idx++, active);
			
			if	( districtSelection )
			{
				stmt.setString(idx++, minDistrictCode);
				stmt.setString(idx++, maxDistrictCode);
			}
			if	( employeeSelection )
			{
				stmt.setLong(idx++, minRouteMgrNo);
				stmt.setLong(idx++, maxRouteMgrNo);
			}

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				boolean addRoute = true;
				Route route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
				
				long id4 = rs.getLong(4);
				if (rs.wasNull()) {
					route.setDepot(null);
				} else {
					route.setDepot(new Depot(id4));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));
				} 
				
				// route code
				route.setRouteCode(rs.getString(8));							
				
				// A route starts as rejected and is accepted by the first scheme row whose
				// frequency and offset week make the computed week a delivery week. The remaining
				// scheme rows are not read once one matches.
				if	(onlyDrivenRoutesAtDate != null)
				{
					addRoute = false;

					stmt2.setLong(1, route.getID());
					stmt2.setLong(2, dayID);
					rs2 = stmt2.executeQuery();

					while	(!addRoute && rs2.next())
						addRoute = deliverySchemeProcedures
								.isWeekDeliveryWeek(year, week, rs2.getInt(1), rs2.getInt(2));
				}

				if	(addRoute)
					al.add(route);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing failures are passed to the handler here so they do not replace an exception
			// already being handled.
			try {
				DbUtils.close(rs, stmt);
				if	(rs2 != null) rs2.close();
				if	(stmt2 != null) stmt2.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}
	
	/**
	 * Returns the routes of the given driving day and plant whose delivery
	 * scheme is active on the given driving date and that have no route
	 * control yet for that date.
	 */
	public ArrayList<Route> getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, Date drivingDay)
	throws ServerArchipelException {
		
		// Unlike getAllRoutesForDayDistrictRouteManager, the scheme test uses the route's own
		// delivery scheme and the exact date through isDeliverySchemeActive, not the schemes of
		// its stops. Each returned route carries its plant, depot summary and the scheme's
		// frequency and offset week.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = null;
		Route route = null;
		
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;

			String active = activeRoute;			

			// DELIVERYSCHEME is joined in the FROM list, so routes without a delivery scheme are
			// dropped. Columns 8 and 9 are the offset week and frequency that the Java-side check
			// needs.
			String sqlStatement = "SELECT ROUTE.ROUTE_ID, "+ //1
			"ROUTE.ROUTENUMBER, " +	//2
			"ROUTE.DESCRIPTION, " +	//3
			"ROUTE.DEPOT_ID, " + //4
			"DEPOT.CODE," +//5
			"DEPOT.DESCRIPTION," +//6
			"ROUTE.DELIVERYSCHEME_ID, " +//7
			"DS.OFFSETWEEK, " +//8
			"DS.FREQUENCY " +//9
			"FROM DELIVERYSCHEME DS, ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
			"WHERE ROUTE.DRIVINGDAY_ID = ? AND ROUTE.PLANT_ID = ? AND DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";		
			if (active != null && !"".equals(active))
				sqlStatement += " AND ACTIVE = ?";

			// exclude routes that already have a route control for the original driving date
			sqlStatement += 
				"   and not ROUTE.ROUTE_ID in ( " +
				"            select A.ROUTE_ID from ROUTECONTROL A where A.ORIGINALDRIVINGDATE = ? and A.PLANT_ID = ? " + 
				"   ) ";
			// Binding order: day, plant, optional active flag, then the original driving date and
			// the plant again for the route-control subquery.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, dayID);
			stmt.setLong(idx++, plantID);
			if (active != null && !"".equals(active))
				stmt.setString(idx++, active);			
			stmt.setDate(idx++,  drivingDay);
			stmt.setLong(idx++, plantID);
			rs = stmt.executeQuery();
			al = new ArrayList<Route>(rs.getFetchSize());
			
			while (rs.next()) {
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
				
				long id4 = rs.getLong(4);
				if (rs.wasNull()) {
					route.setDepot(null);
				} else {
					route.setDepot(new Depot(id4));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));
				} 
				
				route.getDeliveryScheme().setOffsetWeek(rs.getInt(8));
				route.getDeliveryScheme().setFrequency(rs.getInt(9));
				route.setPlant(new Plant(plantID));	
				
				// Final filter in Java: the scheme has to be active on the driving date itself,
				// not only in its week.
				if (deliverySchemeProcedures.isDeliverySchemeActive(route.getDeliveryScheme(), drivingDay))
					al.add(route);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public ArrayList getAllRoutesForDayAndSystemUser
    (long dayID, long sysUserID, String activeRoute) throws ServerArchipelException {
		// Lists routes of every plant reachable from the system user through the user group's
		// business units. DISTINCT collapses a route reached through several business units of the
		// same plant. dayID -1 means all days, and an empty activeRoute means any active flag.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
      String sqlStatement = 
          "SELECT DISTINCT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION "
          + "FROM SYSTEMUSER, BUSINESSUNITSPERUSERGROUP, BUSINESSUNIT, ROUTE "
          + "WHERE SYSTEMUSER.USERGROUP_ID = BUSINESSUNITSPERUSERGROUP.USERGROUP_ID "
          + "AND BUSINESSUNIT.BUSINESSUNIT_ID = BUSINESSUNITSPERUSERGROUP.BUSINESSUNIT_ID "
          + "AND ROUTE.PLANT_ID = BUSINESSUNIT.PLANT_ID "
          + "AND SYSTEMUSER.SYSTEMUSER_ID = ? ";
      if(dayID != -1) {
        sqlStatement += "AND ROUTE.DRIVINGDAY_ID = ? ";
      }
      // In case there is an active route, get only the active routes
      if (activeRoute != null && !"".equals(activeRoute)) {
        sqlStatement += " AND ROUTE.ACTIVE = ?";
      }
      int cnt = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(cnt++, sysUserID);
      if(dayID != -1) {
        stmt.setLong(cnt++, dayID);
      }
      if (activeRoute != null && !"".equals(activeRoute)) {
        stmt.setString(cnt++, activeRoute);
      }
			rs = stmt.executeQuery();
			// As in the other day list, all routes share one Day object holding only dayID.
			Day day = new Day(dayID);
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Route route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
        route.setDrivingDay(day);
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  /**
   * Routes of the plant on which the customer can be delivered on pnDrivingDate, optionally
   * limited to a driving day and delivery point. The SQL is assembled from the shared column and
   * from/where builders, and the parameters are bound by the two matching binders. The column
   * binder returns the next free index, which the where binder continues from.
   */
  public List<Route> getAllRoutesForCustomerForDay
      (long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate)
	throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
    List<Route> al = null;
		try {
			con = Transaction.getConnection();

      String sqlStatement =
				getAllRoutesForCustomerAndDaySQLColumns(isOrderByDayNo)
        + getAllRoutesForCustomerAndDaySQLFromWhere(dayID, deliveryPointID, isOrderByDayNo, pnDrivingDate);

      stmt = con.prepareStatement(sqlStatement);

      // The column placeholders come before the FROM clause, so they are bound first; i is where
      // the WHERE placeholders start.
      int i =
          bindParamsForAllRoutesForCustomerAndDaySQLColumns(customerID, deliveryPointID, isOrderByDayNo, pnDrivingDate, stmt);

      bindParamsForAllRoutesForCustomerAndDaySQLWhere(customerID, dayID, plantID, deliveryPointID, pnDrivingDate, stmt, i);
      rs = stmt.executeQuery();

      al = new ArrayList<Route>(rs.getFetchSize());
			while (rs.next()) {
				Route route = new Route();
				readInfoForAllRoutesForCustomerAndDay(isOrderByDayNo, rs, route);
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  /**
   * Same selection as getAllRoutesForCustomerForDay plus each route's truck-load status on
   * pnDrivingDate, taken from the route control's extra info. The status placeholder sits between
   * the common columns and the FROM clause, so it is bound right after the column parameters.
   */
  public List<Route> getRoutesForCustomerAndDayAndNotClosedTruckLoad
      (long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate)
      throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Route> al = null;
    try {
      con = Transaction.getConnection();

      String sqlStatement =
        getAllRoutesForCustomerAndDaySQLColumns(isOrderByDayNo) +
        ", (select RCEI.TRUCKLOADSTATUS\n"
          + "   from ROUTECONTROLEXTRAINFO RCEI\n"
          + "   join ROUTECONTROL RC on RC.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\n"
          + "   where RC.ROUTE_ID = ROUTE.ROUTE_ID and RC.DRIVINGDATE = ?) TRUCKLOADSTATUS\n"
          + getAllRoutesForCustomerAndDaySQLFromWhere(dayID, deliveryPointID, isOrderByDayNo, pnDrivingDate);

      stmt = con.prepareStatement(sqlStatement);

      int i =
          bindParamsForAllRoutesForCustomerAndDaySQLColumns(customerID, deliveryPointID, isOrderByDayNo, pnDrivingDate, stmt);

      stmt.setDate(i++, pnDrivingDate);

      bindParamsForAllRoutesForCustomerAndDaySQLWhere(customerID, dayID, plantID, deliveryPointID, pnDrivingDate, stmt, i);
      rs = stmt.executeQuery();

      al = new ArrayList<Route>(rs.getFetchSize());
      while (rs.next()) {
        Route route = new Route();
        // readInfo returns the index just past the two combo columns, which is exactly the
        // TRUCKLOADSTATUS column added after them.
        i = readInfoForAllRoutesForCustomerAndDay(isOrderByDayNo, rs, route);
        // A route with no route-control extra info gets a NULL status, which getInt reads as 0, so
        // such routes are kept.
        int truckLoadStatus = rs.getInt(i);
        // Skip routes whose truck load is closed (status 3 or 4)
        if (truckLoadStatus != 4 &&
            truckLoadStatus != 3) {
          al.add(route);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Reads the common columns: 1 ID, 2 number, 3 description, 4 to 6 depot, 7 driving day, then
   * ORDERBYDAYNO when present, then SELECTINCOMBO and SELECTINCOMBO2. Returns the index after the
   * last one: 10 without day ordering and 11 with it.
   */
  private static int readInfoForAllRoutesForCustomerAndDay(boolean isOrderByDayNo, ResultSet rs, Route route)
      throws SQLException {
    int i = 1;
    route.setID(rs.getLong(i++));
    route.setRouteNumber(rs.getInt(i++));
    route.setDescription(rs.getString(i++));
    long id4 = rs.getLong(i++);
    if (rs.wasNull()) {
      route.setDepot(null);
      // With no depot the code and description columns are skipped, so the driving day is still
      // read from column 7.
      i += 2;
    } else {
      route.setDepot(new Depot(id4));
      route.getDepot().setCode(rs.getString(i++));
      route.getDepot().setDescription(rs.getString(i++));
    }
    route.setDrivingDay(new Day(rs.getLong(i++)));
    // ORDERBYDAYNO exists only for sorting and is not stored.
    if (isOrderByDayNo) i++;

    // Dummy
    String dp = rs.getString(i++);  // DELIVERYPOINT_ID from ROUTESTOP
    // The route-stop value wins. Only when the customer has no matching route stop on this route
    // is the delivery point from the stop on the driving date used, and the stop column is skipped
    // otherwise so the returned index is the same either way.
    if (rs.wasNull()) {
      dp = rs.getString(i++);  // DELIVERYPOINT_ID from STOP
    } else {
      i++;  // DELIVERYPOINT_ID from STOP
    }
    // Dummy holds the delivery point ID as text: the matching ID, "0" for a stop without a
    // delivery point, or null when neither subquery found a row.
    route.setDummy(dp);
    return i;
  }

  /**
   * Binds the WHERE placeholders in the order getAllRoutesForCustomerAndDaySQLFromWhere writes
   * them, starting at i. With dayID 5, no delivery point and a date, the order is plant, customer,
   * day, date, customer, statuses 1 and 2, date, customer, date, statuses 3, 0 and 4.
   */
  private static void bindParamsForAllRoutesForCustomerAndDaySQLWhere
      (long customerID, long dayID, long plantID, long deliveryPointID, Date pnDrivingDate, PreparedStatement stmt, int i)
      throws SQLException {
    stmt.setLong(i++, plantID);
    stmt.setLong(i++, customerID);
    // dayID and deliveryPointID are bound only when positive, matching the builder, which adds
    // their SQL under the same conditions.
    if (dayID > 0) stmt.setLong(i++, dayID);
    stmt.setDate(i++, pnDrivingDate);
    if (deliveryPointID > 0) stmt.setLong(i++, deliveryPointID);
    stmt.setLong(i++, customerID);
    // Stop statuses 1 and 2 are fixed values bound as parameters for the NOT EXISTS part.
    stmt.setInt(i++, 1);
    stmt.setInt(i++, 2);
    if (deliveryPointID > 0) stmt.setLong(i++, deliveryPointID);
    stmt.setDate(i++, pnDrivingDate);
    // The OR branch exists only with a driving date, so its six possible parameters are bound only
    // then; the delivery point is the last one and the index is not advanced after it.
    if (pnDrivingDate != null) {
      stmt.setLong(i++, customerID);
      stmt.setDate(i++, pnDrivingDate);
      stmt.setInt(i++, 3);
      stmt.setInt(i++, 0);
      stmt.setInt(i++, 4);
      if (deliveryPointID > 0) stmt.setLong(i, deliveryPointID);
    }
  }

  /**
   * Binds the select-list placeholders and returns the first WHERE index. Without day ordering it
   * binds 1 to 8 and returns 9; with day ordering the three day numbers come first and it returns
   * 12.
   */
  private static int bindParamsForAllRoutesForCustomerAndDaySQLColumns
      (long customerID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate, PreparedStatement stmt)
      throws SQLException {
    int i = 1;
    if (isOrderByDayNo) {
      // Day ordering is relative to today's ABS weekday, not to pnDrivingDate, so the same call
      // orders differently on different days.
      Date today = Date.valueOf(LocalDate.now());
      int dayNo = ABSDateUtils.getABSDayOfWeek(today);
      stmt.setInt(i++, dayNo);
      stmt.setInt(i++, dayNo);
      stmt.setInt(i++, dayNo);
    }
    stmt.setLong(i++, customerID);
    // Binding NULL makes "RS.DELIVERYPOINT_ID = ?" never true. The first subquery then finds
    // nothing and nvl falls back to 0 when the customer has a stop without a delivery point on the
    // route.
    if (deliveryPointID > 0) stmt.setLong(i++, deliveryPointID);
    else stmt.setNull(i++, java.sql.Types.NUMERIC);
    stmt.setLong(i++, customerID);
    stmt.setDate(i++, pnDrivingDate);
    stmt.setLong(i++, customerID);
    if (deliveryPointID > 0) stmt.setLong(i++, deliveryPointID);
    else stmt.setNull(i++, java.sql.Types.NUMERIC);
    stmt.setDate(i++, pnDrivingDate);
    stmt.setLong(i++, customerID);
    return i;
  }

  /**
   * Builds the FROM and WHERE part. A route of the plant with ACTIVE = 'Y' qualifies when the
   * customer has a route stop on it that is inactive only after the date (optionally on the given
   * day and matching or without a delivery point) and the customer has no stop in status 1 or 2 on
   * that date. With a date, a route also qualifies through a route control that day with a
   * customer stop in status 3, 0 or 4.
   */
  private static String getAllRoutesForCustomerAndDaySQLFromWhere
      (long dayID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate) {
    // The same delivery-point condition is used in both stop subqueries, so when a delivery point
    // is given its ID is bound twice by the where binder.
    String stopDeliveryPointCondition = deliveryPointID > 0 ? "  and (S.DELIVERYPOINT_ID = ? or nvl(S.DELIVERYPOINT_ID, 0) = 0) " : "";
    // AND binds tighter than OR, so the outer parentheses read as (route stop exists AND no status
    // 1 or 2 stop) OR route-control match, never as a mix of the first and third parts.
    String sqlStatement = "from ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID \n"
        + "where ROUTE.PLANT_ID = ? " + "and ROUTE.ACTIVE = 'Y' "
        + "and (exists "
        + "(select 1 "
        + "from ROUTESTOP RS left outer join STOP S on S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
        + "where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = ROUTE.ROUTE_ID " + (dayID > 0 ? "and ROUTE.DRIVINGDAY_ID = ? " : "")
        + "and RS.DATEINACTIVE > ? " + (deliveryPointID > 0 ? " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0) " : "") + ") "
        + "and not exists (select 1"
        + "                   from STOP S, ROUTECONTROL RC"
        + "                  where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
        + "                    and S.CUSTOMER_LINK_ID = ?"
        + "                   and S.STATUS in (?, ?) " + stopDeliveryPointCondition + "                   and RC.DRIVINGDATE = ?) " + (pnDrivingDate != null
        ? "OR"
          + "        ROUTE.ROUTE_ID in"
          + "        (select RC.ROUTE_ID"
          + "            from STOP S, ROUTECONTROL RC"
          + "           where S.CUSTOMER_LINK_ID = ?"
          + "             and RC.DRIVINGDATE = ?"
          + "             and S.STATUS in (?, ?, ?) " + stopDeliveryPointCondition + "            and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) "
        : "")
        + ")" + (isOrderByDayNo ? " order by ORDERBYDAYNO " : " ");
    return sqlStatement;
  }

  /**
   * Select list shared by both customer route queries. With day ordering, ORDERBYDAYNO is the
   * driving day minus today, plus 100 when negative: with today 3, routes on days 3, 5 and 1 get
   * 0, 2 and 98, so the list starts at today and wraps around the week.
   */
  private static String getAllRoutesForCustomerAndDaySQLColumns(boolean isOrderByDayNo) {
    // SELECTINCOMBO is the customer's route-stop delivery point when it equals the given one, else
    // 0 when the customer has a stop without a delivery point on the route, else NULL.
    // SELECTINCOMBO2 applies the same rule to stops of the route's control on the driving date.
    return "select ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.DRIVINGDAY_ID "
            + (isOrderByDayNo ? " ,decode(sign(ROUTE.DRIVINGDAY_ID - ? ),\n"
              + "              -1,\n"
              + "              (ROUTE.DRIVINGDAY_ID - ? + 100),\n"
              + "              (ROUTE.DRIVINGDAY_ID - ? )) as ORDERBYDAYNO " : " ")
            + ", nvl((select RS.DELIVERYPOINT_ID\n"
              + "             from ROUTESTOP RS\n"
              + "            where RS.ROUTE_ID = ROUTE.ROUTE_ID\n"
              + "              and RS.CUSTOMER_ID = ?\n"
              + "              and RS.DELIVERYPOINT_ID = ?\n"
              + "              and rownum = 1),\n"
              + "           (select 0\n"
              + "              from ROUTESTOP RS\n"
              + "             where RS.ROUTE_ID = ROUTE.ROUTE_ID\n"
              + "               and RS.CUSTOMER_ID = ?\n"
              + "               and nvl(RS.DELIVERYPOINT_ID, 0) = 0\n"
              + "               and rownum = 1)) SELECTINCOMBO, nvl((select S.DELIVERYPOINT_ID\n"
              + "             from STOP S\n"
              + "             join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\n"
              + "            where RC.ROUTE_ID = ROUTE.ROUTE_ID\n"
              + "              and RC.DRIVINGDATE = ?\n"
              + "              and S.CUSTOMER_LINK_ID = ?\n"
              + "              and S.DELIVERYPOINT_ID = ?\n"
              + "              and rownum = 1),\n"
              + "           (select 0\n"
              + "              from STOP S\n"
              + "              join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\n"
              + "             where RC.ROUTE_ID = ROUTE.ROUTE_ID\n"
              + "               and RC.DRIVINGDATE = ?\n"
              + "               and S.CUSTOMER_LINK_ID = ?\n"
              + "               and nvl(S.DELIVERYPOINT_ID, 0) = 0\n"
              + "               and rownum = 1)) SELECTINCOMBO2\n";
  }

	/**
	 * Returns Customer objects, not routes: the distinct active customers with a stop on the route
	 * and an activity for the business unit, leaving out those with a non-business day on the
	 * date. Each customer is filled through genericLoadInfo, one extra load per customer.
	 */
	public ArrayList getAllActiveCustomersForRoute(long routeID, long businessUnitID, Date date) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = 
          "select distinct ROUTESTOP.CUSTOMER_ID "
            + "from ROUTESTOP, CUSTOMER "
            + "where ROUTESTOP.ROUTE_ID = ? "
            + "and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
            + "and CUSTOMER.ACTIVE = 'Y' "
            + "and exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) "
            + "and not exists (select * from NONBUSINESSDAY where NONBUSINESSDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and NONBUSINESSDAY = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
      stmt.setLong(2, businessUnitID);
      stmt.setDate(3, date);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Customer cust = new Customer(rs.getLong(1));
				genericLoadInfo(cust);
				al.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  /**
   * Routes of a plant for a selection list, optionally filtered on the active flag. A depot is
   * loaded in full only when the depot ID is not zero, and the driving day is loaded for every
   * row, so each row costs up to two extra loads.
   */
  public ArrayList getAllRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
    int index = 1;
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
      String sqlStatement =
          "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, ROUTE.DRIVINGDAY_ID, ROUTE.ROUTECODE " +
          "FROM ROUTE WHERE ROUTE.PLANT_ID = ? ";
      // In case there is an active route, get only the active routes
      if (activeRoute != null && !"".equals(activeRoute)) {
        sqlStatement += " AND ACTIVE = ?";
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, plantID);
      if (activeRoute != null && !"".equals(activeRoute)) {
        stmt.setString(index++, activeRoute);
      }
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
        // The same index variable first counts parameters and is then reset for the columns of
        // each row.
        index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
        Depot depot = null;
        long depotID = rs.getLong(index++);
        if (depotID != 0) {
          depot = new Depot(depotID);
          genericLoadInfo(depot);
        }
				route.setDepot(depot);
        Day day = new Day(rs.getLong(index++));
        genericLoadInfo(day);
        route.setDrivingDay(day);
        // Column 6 is read by its fixed number. It equals the running index at this point, so both
        // stay in step as long as the select list does not change.
        route.setRouteCode(rs.getString(6));
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  /**
   * Returns only routes for the plant that are active
   */
  public ArrayList<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException {
		// A distinct list of active routes of the plant with ID, number and depot.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = null;
    int index = 1;
		try {
			con = Transaction.getConnection();
			String sqlStatement =
          "select distinct R.ROUTE_ID, R.ROUTENUMBER, R.DEPOT_ID from ROUTE R where R.PLANT_ID = ? and R.ACTIVE = 'Y'";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, plantID);
			rs = stmt.executeQuery();
			al = new ArrayList<Route>(rs.getFetchSize());
			while (rs.next()) {
        index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				// The depot ID is read with getInt and widened, and a route without a depot still
				// gets a Depot with ID 0 instead of null.
				route.setDepot(new Depot(rs.getInt(index++)));
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  /**
   * Return a list of unique routes for 
   * plant
   * but only one route for each same route number
   */
  public ArrayList getAllUniqueRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
    // With addFakeID true each entry uses its route number as ID, so entries for the same number
    // on different days collapse into one entry with a usable ID.
    return getAllDistinctRouteNumbersForCombo(plantID, activeRoute, true);
  }

  /**
   * Picks one of the customer's routes for a delivery point in the plant by driving day number. It
   * first looks from dayNumber forward to 7, then from dayNumber - 1 back to 1. The found route is
   * loaded in full, and when nothing matches an empty Route without ID is returned.
   */
  public PersistentObject getFirstRouteForCustomer(long plantID, long customerID, long deliveryPointID, byte dayNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

    Route route = new Route();
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
      String sqlStatement =
          "SELECT DISTINCT R.ROUTE_ID, D.DAYNUMBER FROM ROUTE R, ROUTESTOP S, DAY D "
          + "WHERE R.ROUTE_ID = S.ROUTE_ID "
          + "AND R.PLANT_ID = ? "
          + "AND S.CUSTOMER_ID = ? "
          + "AND S.DELIVERYPOINT_ID = ? "
          + "AND R.DRIVINGDAY_ID = D.DAY_ID "
          + "ORDER BY D.DAYNUMBER";
			stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      stmt.setLong(2, customerID);
      stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
      // Keys are Byte (from getByte) and lookups also use Byte, which is required: looking up an
      // Integer key would never match. For two routes on the same day number, the one read last
      // replaces the other.
      HashMap routeDayMap = new HashMap();
			while (rs.next()) {
        routeDayMap.put(rs.getByte(2), rs.getLong(1));
			}
      if (!routeDayMap.isEmpty()) {
        Long id = 0L;
        boolean found = false;
        // With dayNumber 5 and routes only on days 2 and 3, days 5, 6 and 7 are tried forward,
        // then 4 and 3 backward, and the route on day 3 is loaded. A dayNumber outside 1 to 7
        // skips the forward search.
        Byte day = dayNumber;

        // Look for the first route on the given day or later in the week
        while (!found && (day < 8) && (day > 0)) {
          id = (Long) routeDayMap.get(day);
          if (id != null) {
            route.setID(id);
            load(route);
            found = true;
          }
          if (!found && (day < 8)) {
            day = Byte.valueOf(Byte.toString((byte) (day + 1)));
          }
        }
        // Otherwise look backwards from the day before the given day
        if (!found) {
          day = Byte.valueOf(Byte.toString((byte) (dayNumber - 1)));
          while (!found && (day > 0)) {
            id = (Long) routeDayMap.get(day);
            if (id != null) {
              route.setID(id);
              load(route);
              found = true;
            }
            if (!found && (day > 0)) {
              day = Byte.valueOf(Byte.toString((byte) (day - 1)));
            }
          }
        }
      }
    } catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return route;
	}

    /**
     * Returns the active customer route stops to deliver on the given date, optionally limited
     * to a depot code range or, for routes without a depot, a route number range.
     */
    public List<RouteStop> getCustomerRouteStopsToDeliver(Date deliveryDate, 
                                                          long plantID, long businessUnitID, 
                                                          String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber)
    throws ServerArchipelException {
        // Each route stop is returned with its route (number, description, depot ID, driver
        // number, truck code, packing day, loading dock and deadline) and a customer read by
        // pdCustomer. getCustomerRouteStopsRS then keeps only the stops with a delivery scheme
        // active on the date.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {   
            Connection con = Transaction.getConnection();
            
            // Columns 1 to 16 are the route-stop and route fields, with the customer ID at 15 and
            // the stop type at 16. The generic customer columns start at 17, where
            // pdCustomer.readDataIntoObject continues. The ABS weekday of the delivery date is
            // used both as DRIVINGDAY_ID and as the delivery-day DAY_ID, and delivery days of type
            // 'P' are excluded.
            String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, " + 
                                  "ROUTESTOP.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, " + 
                                  " ROUTE.DRIVER_ID, EMPLOYEE.EMPLOYEENUMBER, " + 
                                  "ROUTE.TRUCK_ID, (select T.CODE from TRUCK T where T.TRUCK_ID = ROUTE.TRUCK_ID), " + 
                                  " ROUTE.PACKINGDAY_ID, ROUTE.LOADINGDOCK, " + 
                                  "ROUTE.PACKINGDEADLINE, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE," + getGenericTableFields(false, Customer.class) +
                                  " from ROUTESTOP, CUSTOMER C, " + 
                                  " ROUTE left outer join EMPLOYEE ON ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID" + 
                                  " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID and C.ACTIVE = 'Y'" + 
                                  " and ROUTE.DRIVINGDAY_ID = ?" + 
                                  " and ROUTE.PLANT_ID = ? and ROUTE.ACTIVE='Y'" +
                                  " and exists (select CUSTOMERACTIVITIES.CUSTOMER_ID from CUSTOMERACTIVITIES" +
                                  " where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID" +  
                                  " and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?)" +
                                  " and exists (select CUSTOMERDELIVERYDAY.CUSTOMER_ID from CUSTOMERDELIVERYDAY where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERDELIVERYDAY.DAY_ID = ? and CUSTOMERDELIVERYDAY.DELIVERYTYPE != 'P')" +
                                  " ";
            // Equal depot codes mean one depot with a route-number range; different codes mean a
            // depot-code range with no route-number filter. Without a depot code, a route-number
            // range other than -1 selects only routes without a depot. For example "D1" to "D1"
            // with routes 10 to 20 gives "DEPOT.CODE = ? and ROUTENUMBER between 10 and 20".
            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    sqlStatement = sqlStatement + " and DEPOT.CODE = ? and ROUTE.ROUTENUMBER >= ? and ROUTE.ROUTENUMBER <= ?";
                } else {
                    sqlStatement = sqlStatement + " and DEPOT.CODE >= ? and DEPOT.CODE <= ?";
                }
            } else if (minRouteNumber != -1) {
                sqlStatement = sqlStatement + " and nvl(ROUTE.DEPOT_ID, 0) = 0 and ROUTE.ROUTENUMBER >= ? and ROUTE.ROUTENUMBER <= ?";
            }
            // Both the customer and the route stop must be active on the date, with both ends of
            // each window included here.
            sqlStatement = sqlStatement + " and C.DATEACTIVE <= ? and C.DATEINACTIVE >= ? ";
            sqlStatement = sqlStatement + " and ROUTESTOP.DATEACTIVE <= ? and ROUTESTOP.DATEINACTIVE >= ? ";
            
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, ABSDateUtils.getABSDayOfWeek(deliveryDate));  
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, businessUnitID);
            stmt.setInt(idx++, ABSDateUtils.getABSDayOfWeek(deliveryDate));  
            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    stmt.setString(idx++, minDepotCode);
                    stmt.setInt(idx++, minRouteNumber);
                    stmt.setInt(idx++, maxRouteNumber);
                } else {
                    stmt.setString(idx++, minDepotCode);
                    stmt.setString(idx++, maxDepotCode);
                }
            } else if (minRouteNumber != -1) {
                stmt.setInt(idx++, minRouteNumber);
                stmt.setInt(idx++, maxRouteNumber);
            }
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            rs = stmt.executeQuery();
            // The four -1 values switch off the distribution-point and department range filter.
            return getCustomerRouteStopsRS(deliveryDate, rs, -1, -1, -1, -1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled SQLException; the caller gets an empty list, not null.
        return new ArrayList<RouteStop>();
    }

    public List<RouteStop> getCustomerRouteStopsToDeliver(Date deliveryDate, long plantID, long businessUnitID, 
                                                          long minCustomerNumber, long maxCustomerNumber,
                                                          long minDistributionPointNo, long maxDistributionPointNo, 
                                                          long minDepartmentCode, long maxDepartmentCode)
    throws ServerArchipelException {
        // Customer-number range variant. There is no depot join, the route stop's inactive date is
        // exclusive, and the distribution-point and department ranges are applied per stop in
        // getCustomerRouteStopsRS.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {   
            Connection con = Transaction.getConnection();
            
            String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, " + 
                                  "ROUTESTOP.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, " + 
                                  " ROUTE.DRIVER_ID, EMPLOYEE.EMPLOYEENUMBER, " + 
                                  "ROUTE.TRUCK_ID, (select T.CODE from TRUCK T where T.TRUCK_ID = ROUTE.TRUCK_ID), " + 
                                  " ROUTE.PACKINGDAY_ID, ROUTE.LOADINGDOCK, " + 
                                  "ROUTE.PACKINGDEADLINE, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE," + getGenericTableFields(false, Customer.class) +
                                  " from ROUTESTOP, " + 
                                  " ROUTE left outer join EMPLOYEE ON ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID " + 
                                  ", CUSTOMER C" +
                                  " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID and C.CUSTOMERNUMBER >= ? and C.CUSTOMERNUMBER <= ? and C.ACTIVE = 'Y'" + 
                                  " and ROUTE.DRIVINGDAY_ID = ?" +
                                  " and ROUTE.PLANT_ID = ?" + 
                                  " and exists (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID" + 
                                  " and  CA.PROCESSBUSINESSUNIT_ID = ?) and exists (select CDD.DAY_ID from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CDD.DAY_ID = ? and CDD.DELIVERYTYPE != 'P')" +
                                  " and  C.DATEACTIVE <= ? and  C.DATEINACTIVE >= ? " + 
                                  " and ROUTESTOP.DATEACTIVE <=? " +
                                  " and ROUTESTOP.DATEINACTIVE >? ";  
                                  
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, minCustomerNumber);
            stmt.setLong(2, maxCustomerNumber);
            stmt.setLong(3, ABSDateUtils.getABSDayOfWeek(deliveryDate));  
            stmt.setLong(4, plantID);
            stmt.setLong(5, businessUnitID);
            stmt.setInt(6, ABSDateUtils.getABSDayOfWeek(deliveryDate));  
            stmt.setDate(7, deliveryDate);
            stmt.setDate(8, deliveryDate);
            stmt.setDate(9, deliveryDate);
            stmt.setDate(10, deliveryDate);
            rs = stmt.executeQuery();

            return getCustomerRouteStopsRS(deliveryDate, rs, minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<RouteStop>();
    }
    
    /**
     * Turns the rows into RouteStops and filters them twice: first on the delivery-point ranges
     * when any bound is not -1, then on the delivery-scheme check in
     * getFilteredCustomerRouteStopList. The result set stays open for the caller to close.
     */
    private List<RouteStop> getCustomerRouteStopsRS(Date deliveryDate, ResultSet rs, long minDistributionPointNo, long maxDistributionPointNo, 
                                                    long minDepartmentCode, long maxDepartmentCode) throws SQLException, ServerArchipelException {
        Connection con = Transaction.getConnection();
        List<RouteStop> customerRouteStopList = new ArrayList<RouteStop>();
        while (rs.next()) {  
            int index = 1;
            RouteStop routeStop = new RouteStop(rs.getLong(index++));
            routeStop.setStopNumber(rs.getInt(index++));
            long id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(id));
            }                                                                      
            routeStop.setRoute(new Route(rs.getLong(index++)));
            routeStop.getRoute().setRouteNumber(rs.getInt(index++));
            routeStop.getRoute().setDescription(rs.getString(index++));                                                                          
            // The depot ID is used without a null test, so a route without a depot gets a Depot
            // with ID 0.
            routeStop.getRoute().setDepot(new Depot(rs.getLong(index++)));                                        
            long driverID = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setDriver(new Employee(driverID));
                routeStop.getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
            } else  {
                index++;
            }
            long truckId = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setTruck(new Truck(truckId));
                routeStop.getRoute().getTruck().setCode(rs.getString(index++));
            } else {
                index++;
            }
            long packingDayId = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setPackingDay(new Day(packingDayId));
            }
            routeStop.getRoute().setLoadingDock(rs.getString(index++));
            routeStop.getRoute().setPackingDeadLine(rs.getTime(index++));
            routeStop.setCustomer(new Customer(rs.getLong(index++)));
            routeStop.setStopType(rs.getInt(index++));
            // Customer fields continue at the index reached after the stop type, which has to be
            // the first generic customer column of the select list.
            pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), index, false);

            if (minDistributionPointNo == -1 && maxDistributionPointNo == -1 && minDepartmentCode == -1 && maxDepartmentCode == -1) {
                customerRouteStopList.add(routeStop);
            } else {
                // Runs one delivery-point query per stop. A stop without a delivery point always
                // passes; otherwise its delivery point must be among those the customer has in the
                // given ranges.
                List<Long> deliveryPointsIdList = pdDeliveryPoint.getDeliveryPointsInRange(routeStop.getCustomer().getID(), minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);
                if (routeStop.getDeliveryPoint() == null || deliveryPointsIdList.contains(routeStop.getDeliveryPoint().getID())) {
                    customerRouteStopList.add(routeStop);
                }
            }
        }
        // An empty list returns early, so no scheme query is built with an empty IN list.
        if (customerRouteStopList.isEmpty())
            return new ArrayList<RouteStop>();
        return getFilteredCustomerRouteStopList(deliveryDate, con, customerRouteStopList);
    }

    /**
     * Keeps the stops that have at least one delivery scheme active on the delivery date. All stop
     * IDs are bound into one IN condition, one value per stop, so the helper must produce exactly
     * customerRouteStopList.size() placeholders. The result follows the order of the scheme rows,
     * not the input order.
     */
    private List<RouteStop> getFilteredCustomerRouteStopList(Date deliveryDate, Connection con, List<RouteStop> customerRouteStopList) throws SQLException {
        PreparedStatement stmtDS = null;
        ResultSet rsDS = null;
        List<RouteStop> filteredCustomerRouteStopList = new ArrayList<RouteStop>();
        try {
            String sqlStatement = "select DSPS.ROUTESTOP_ID, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n" +
            "  from DELIVERYSCHEMESPERSTOP DSPS, DELIVERYSCHEME DS\n" +
            " where DSPS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n" +
            " and " + prepareConditionsForSqlInSplitted("DSPS.ROUTESTOP_ID", customerRouteStopList.size());
            stmtDS = con.prepareStatement(sqlStatement);
            int index = 1;
            for (RouteStop customerRouteStop : customerRouteStopList) {
                stmtDS.setLong(index++, customerRouteStop.getID());
            }
            rsDS = stmtDS.executeQuery();
            while (rsDS.next()) {
                index = 1;
                // The probe RouteStop holds only the ID, so the lookup finds the stop only if
                // RouteStop equality compares IDs.
                int routeStopIDIdx = customerRouteStopList.indexOf(new RouteStop(rsDS.getLong(index++)));
                if (routeStopIDIdx >= 0) {
                    RouteStop foundRouteStop = customerRouteStopList.get(routeStopIDIdx);
                    DeliveryScheme delScheme = new DeliveryScheme(rsDS.getLong(index++), rsDS.getString(index++), rsDS.getInt(index++), rsDS.getInt(index++));
                    if (Main.getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(delScheme, deliveryDate)) {
                        // A stop with several active schemes would otherwise be added once per
                        // scheme.
                        if (! filteredCustomerRouteStopList.contains(foundRouteStop)) {
                            filteredCustomerRouteStopList.add(foundRouteStop);
                        }
                    }
                }
            }
        } finally {
            DbUtils.close(rsDS, stmtDS);
        }
        return filteredCustomerRouteStopList;
    }

    public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException {
        return getAllRoutesFromRouteControls(sc , true);
    }
    /**
     * Distinct routes that have at least one route control, with depot and the delivery scheme's
     * frequency and offset week. The generic criteria use the ROUTECONTROL mappings of
     * getDBColumnByProperty. With load false the depot keeps only its ID, which saves one load per
     * route.
     */
    public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc, boolean load) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long buID = -1L;

        try {
            con = Transaction.getConnection();

            stmt = null;
            rs = null;

            // The business unit filter is applied through joins, not through the generic conditions.
            if (sc != null) {
                // The business-unit filter is taken out of the criteria and inlined as a number,
                // joining route stops and customers whose default business unit matches.
                SelectionCriteria.ConditionObject co = sc.getConditionForField("bufilter");
                if (co != null) {
                    buID = (Long) co.getValue();
                    sc.removeCondition(co);
                }
            }
            // "where 0 = 0" lets the business-unit condition and the generic clause both start
            // with AND. When no business unit is given, the char ' ' is added as a plain space.
            String sqlStatement = "select distinct A.ROUTE_ID, " +
                    "                A.ROUTENUMBER, " +
                    "                A.DESCRIPTION, " +
                    "                A.DEPOT_ID, " +
                    "                A.DELIVERYSCHEME_ID, " +
                    "                DS.FREQUENCY, " +
                    "                DS.OFFSETWEEK " +
                    "  from ROUTE A " +
                    "  join ROUTECONTROL " +
                    "    on ROUTECONTROL.ROUTE_ID = A.ROUTE_ID " +
                    (buID > 0 ? "  join routestop rs on rs.route_id=ROUTECONTROL.Route_Id " +
                                "  join customer c on rs.customer_id = c.customer_id " : ' ') +
                    "  join DELIVERYSCHEME DS " +
                    "    on A.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " +
                    " where 0 = 0 " + (buID > 0 ? "  and c.defaultbusinessunit_id = " + buID: ' ');

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            
            stmt = con.prepareStatement(sqlStatement);             

             if (sqlWhere != null) {
                 doBindVariables(stmt, sc);
             }        

             rs = stmt.executeQuery();

             al = new ArrayList(rs.getFetchSize());

             while (rs.next()) {
                 int idx = 1;
                 Route route = new Route(rs.getLong(idx++));
                 route.setRouteNumber(rs.getInt(idx++));
                 route.setDescription(rs.getString(idx++));
                 Depot depot = null;
                 long depotId = rs.getLong(idx++);
                 if (depotId != 0) {
                    depot = new Depot(depotId);
                    if (load) {
                        genericLoadInfo(depot);
                    }
                 }
                 route.setDepot(depot);
                  //-- retrieve deliveryScheme-information into Route object.
                 DeliveryScheme ds = new DeliveryScheme(rs.getLong(idx++));
                 ds.setFrequency(rs.getInt(idx++));
                 ds.setOffsetWeek(rs.getInt(idx++));
                 route.setDeliveryScheme(ds);
                 al.add (route);
             }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the routes of the route controls that have a stop for the given customer.
     *      (1) checkOnlyWeek == true checks on the week and year of the driving date
     *      (2) checkOnlyWeek == false means that the driving date has to match exactly
     * @param customerID Id from the customer. 
     * @param drivingDate The date on which the customer is driving
     * @param checkOnlyWeek flag to indicate to check on the whole week
     * @return The result list
     * @throws ServerArchipelException
     */    
    public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID, Date drivingDate, boolean checkOnlyWeek) throws ServerArchipelException {
        // DISTINCT includes the route-control ID, so a route appears once for each matching route
        // control. With checkOnlyWeek the database functions getweeknumber and getyearofweek are
        // compared with the week and year ABSDateUtils computes for the date.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            con = Transaction.getConnection();
            
            stmt = null;
            rs = null;

            String sqlStatement = "select distinct r.route_id, r.routenumber, r.description, rc.routecontrol_id " +
                            "  from routecontrol rc, stop s, route r " + 
                            " where rc.routecontrol_id = s.routecontrol_id " + 
                            "   and rc.route_id = r.route_id " +
                            "   and s.customer_link_id = ? ";
            //check if on the whole drivingweek, or exact day
            if (!checkOnlyWeek)
                //exact
                sqlStatement += "   and rc.drivingdate = ? ";
            else
                //week
                sqlStatement += "   and getweeknumber(rc.drivingdate) = ? " +
                                "   and getyearofweek(rc.drivingdate) = ? ";
                                                                             
            stmt = con.prepareStatement(sqlStatement); 
            
            int index = 1;
            stmt.setLong(index++, customerID);
            if (!checkOnlyWeek) {
                stmt.setDate(index++, drivingDate);
            } else {
                stmt.setInt(index++, ABSDateUtils.getWeekNumber(drivingDate));
                stmt.setInt(index++, ABSDateUtils.getYearNumberOfWeek(drivingDate));
            }
             
            rs = stmt.executeQuery();
            
            al =  new ArrayList(rs.getFetchSize());
            
            while (rs.next()) {
                // The route-control ID is carried in the route's system-user field, so callers
                // must read it from getSystemUserID and not treat that value as a user.
                Route route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                //Store the route control id.
                route.setSystemUserID(rs.getLong(4));
                al.add (route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return al;
    }


    /**
     * Routes of the plant with a route control on the date whose soil tickets are printed,
     * optionally filtered on ACTIVE. A non-zero depot is loaded in full.
     */
    public ArrayList getAllSoilCountRoutesFromRouteControls(Date date, long plantID, String activeRoute) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            con = Transaction.getConnection();
            stmt = null;
            rs = null;
            String sqlStatement = "SELECT DISTINCT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID " +
                                  "FROM ROUTE, ROUTECONTROL " +
                                  "WHERE ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID " +
                                  "AND ROUTECONTROL.DRIVINGDATE = ? " +
                                  "AND ROUTECONTROL.PLANT_ID = ? " +
                                  " AND SOILTICKETSPRINTED = 'Y' ";
            if (activeRoute != null && !"".equals(activeRoute)) {
                sqlStatement += " AND ACTIVE = ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, date);
            stmt.setLong(2, plantID);
            if (activeRoute != null && !"".equals(activeRoute)) {
                stmt.setString(3, activeRoute);
            }                               
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Route route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                Depot depot = null;
                if (rs.getLong(4) != 0) {
                    depot = new Depot(rs.getLong(4));
                    genericLoadInfo(depot);
                }
                route.setDepot(depot);

                al.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Delegates with no active date, so route stops are not limited by their active period.
     */
    public RouteStop getRouteStopForCustomerAndDeliveryScheme(long plantID, long customerID, long deliverySchemeID, long dayID, long deliveryPointID, long routeID) throws ServerArchipelException {
        return getRouteStopForCustomerAndDeliveryScheme(plantID, customerID, deliverySchemeID, dayID, deliveryPointID, routeID, null);
    }

    //deliveryPointID >= 0: stops of that delivery point or without one
    //deliveryPointID -2: only stops without a delivery point; other negative values ignore delivery points
    public RouteStop getRouteStopForCustomerAndDeliveryScheme(long plantID, long customerID, long deliverySchemeID, long dayID,
        long deliveryPointID, long routeID, Date routeStopActiveDate) throws ServerArchipelException {
        // Returns the first route stop on the plant's routes for the driving day that the
        // customer's delivery scheme covers on that day, together with its route. The stop ID is
        // taken from the stops on that date, and null is returned when nothing matches or the
        // handler returns after an error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // STOP_ID is the lowest stop ID among the stops with the lowest status for this route
            // stop on that date's route control. With stops 101 (status 3), 102 and 103 (both
            // status 1), the result is 102.
            String sqlStatement = "select r.route_id, r.plant_id, r.drivingday_id, r.routenumber, r.description, "
                                + "r.depot_id, r.systemuser_id, r.codeonlabel, r.timestamp, r.driver_id, e.employeenumber, "//11
                                + "r.truck_id, t.code, r.starttime, r.endtime, r.packingday_id, " //16
                                + "r.packingdeadline, r.loadingdock, rs.routestop_id, "//19
                                + "(select min(S.STOP_ID) "//20
                                + "     from STOP S, ROUTECONTROL RC "
                                + "    where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                                + "      and S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                                + "      and RC.ROUTE_ID = R.ROUTE_ID "
                                + "      and RC.DRIVINGDATE = TRUNC(?) "
                                + "      and S.STATUS = "
                                + "             (select min(S.STATUS) "
                                + "               from STOP S, ROUTECONTROL RC "
                                + "              where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                                + "                and S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                                + "                and RC.ROUTE_ID = R.ROUTE_ID "
                                + "                and RC.DRIVINGDATE = TRUNC(?))) stop_id, "
                                + "rs.stopnumber, rs.dateactive, rs.dateinactive, "//23
                                + "r.sortbatchdefinition_id, "//24
                                + "rs.specificsortbatchdefinition_id, "//25
                                + "rs.chargedeliveryfee, r.active, "//27
                                + "rs.routelistinstructions, "//28
                                + "rs.deliverypoint_id, "//29
                                + "rs.contactperson_id, "//30
                                + "rs.soiltickets "//31
                                + "from route r, routestop rs, employee e, truck t "
                                + "where r.route_id = rs.route_id "
                                + "and e.employee_id(+) = r.driver_id "
                                + "and t.truck_id(+) = r.truck_id "
                                + "and r.plant_id = ? "
                                + "and r.drivingday_id = ? and "
                                //optional - must be check before the preparation of the statement 
                                //before setting of the parameters
                                + ((routeID > 0) ? "r.route_id = ? and " : "") 
                                + " exists (select d.routestop_id from deliveryschemesperstop d where d.customer_id = ? "
                                + "and d.deliveryscheme_id = ? "
                                + "and d.day_id = ? "
                                + "and d.routestop_id = rs.routestop_id) ";
            // A non-negative delivery point adds a placeholder; -2 adds only literal SQL; other
            // negative values add nothing, matching the binding below.
            if (deliveryPointID >= 0) {
                sqlStatement += " and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) ";
            } else if (deliveryPointID == -2) {
                sqlStatement += " and nvl(rs.deliverypoint_id, 0) = 0 ";
            }
            //restrict to route stops active on the given date
            if(routeStopActiveDate != null) {
                sqlStatement += " and rs.Dateactive <=? and rs.Dateinactive >?";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The two dates for the STOP_ID subquery come first because that subquery sits in the
            // select list, ahead of every WHERE placeholder.
            stmt.setDate(idx++, routeStopActiveDate);
            stmt.setDate(idx++, routeStopActiveDate);
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, dayID);
            if(routeID > 0){
                stmt.setLong(idx++, routeID);
            }
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, deliverySchemeID);
            stmt.setLong(idx++, dayID);
            if (deliveryPointID >= 0) {
                stmt.setLong(idx++, deliveryPointID);
            }            
            if(routeStopActiveDate != null) {
                stmt.setDate(idx++, routeStopActiveDate);
                stmt.setDate(idx++, routeStopActiveDate);
            }
            rs = stmt.executeQuery();
            //only the first matching row is used
            if (!rs.next()) {
                 return null;
            }
            idx = 1;
            Route route = new Route(rs.getLong(idx++));
            route.setPlant(new Plant(rs.getLong(idx++)));
            route.setDrivingDay(new Day(rs.getLong(idx++)));
            route.setRouteNumber(rs.getInt(idx++));
            route.setDescription(rs.getString(idx++));
            // The depot ID is taken without a null test, so a route without a depot gets a Depot
            // with ID 0.
            route.setDepot(new Depot(rs.getLong(idx++)));
            route.setSystemUserID(rs.getLong(idx++));
            route.setCodeOnLabel(rs.getString(idx++));
            route.setTimestamp(rs.getTimestamp(idx++));
            long id = rs.getLong(idx++);
            if (!rs.wasNull()){
                route.setDriver(new Employee(id));
                route.getDriver().setEmployeeNumber(rs.getLong(idx++));
            }else{
                idx++;
            }
            id = rs.getLong(idx++);
            if (!rs.wasNull()){
                route.setTruck(new Truck(id));
                route.getTruck().setCode(rs.getString(idx++));
            }else{
                idx++;
            }
            route.setStartTime(rs.getTime(idx++));
            route.setEndTime(rs.getTime(idx++));
            long packingDayID = rs.getLong(idx++);
            if (packingDayID > 0) {
                route.setPackingDay(new Day(packingDayID));
            }
            route.setPackingDeadLine(rs.getTime(idx++));
            route.setLoadingDock(rs.getString(idx++));
            RouteStop routeStop = new RouteStop(rs.getLong(idx++));
            routeStop.setStopID(rs.getLong(idx++));
            routeStop.setStopNumber(rs.getInt(idx++));
            routeStop.setActiveDate(rs.getDate(idx++));
            routeStop.setInactiveDate(rs.getDate(idx++));
            // The sort batch IDs are read with getInt and widened to long; wasNull tells a missing
            // definition from a real one.
            long idSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                route.setSortBatchDefinition(new SortBatchDefinition(idSortBatchDefinition));
            }
            long idSpecificSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                routeStop.setSpecificSortBatchDefinition(new SortBatchDefinition(idSpecificSortBatchDefinition));
            }
            routeStop.setDeliveryFee(rs.getInt(idx++));
            route.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
            // Route-list instructions come through a character stream, so text longer than a plain
            // string column can be read.
            routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(id));
            }
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routeStop.setContactPerson(new ContactPerson(id));
            }
            routeStop.setSoilTickets(rs.getInt(idx++));
            routeStop.setRoute(route);
            return routeStop;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Only the route of the search result is returned: null when no delivery was found or the
     * customer was not active yet on the found date.
     */
    public Route getLastInRouteOfCustomer(long customerID, Date date, int typeOfMerchandise) throws ServerArchipelException {
        DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, -1);
        return dateRouteAndRouteStopDTO.getRoute();
    }

    public DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, int typeOfMerchandise
                                                                           ,long deliveryPointID) throws ServerArchipelException {
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, false, -1);
    }
    /**
     * The activeRouteStops flag is not passed on; this overload searches with onlySpecifiPlant
     * false and no specific delivery scheme.
     */
    public DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, int typeOfMerchandise
                                                                           ,long deliveryPointID, boolean activeRouteStops, long specificPlantID) throws ServerArchipelException {
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, specificPlantID, false, -1 );
    }

    /**
     * Walks back day by day from date to the most recent day on which one of the customer's
     * delivery schemes delivers and a route stop exists. It returns that date with its route and
     * route stop. When the customer has no stops, schemes or delivery days, only the start date is
     * returned. With onlySpecifiPlant, only stops on routes of plantID count.
     */
    public DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, int typeOfMerchandise
                                                                           ,long deliveryPointID, long specificPlantID, boolean onlySpecifiPlant, long specificDeliverySchemeId) throws ServerArchipelException {
        DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = new DateRouteAndRouteStopDTO();
        long plantID = -1;
        // The plant comes from the session's business unit unless specificPlantID is positive.
        // Without a business unit plant the count below runs with plant -1.
        if(getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) {
            plantID = specificPlantID <= 0 ? getSession().getCurrentBusinessUnit().getPlant().getID() : specificPlantID;
        }else {
            plantID = -1;
        }

        boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, plantID) != 0;
        if(!hasStops) {
            dateRouteAndRouteStopDTO.setDate(date);
            return  dateRouteAndRouteStopDTO;
        }
        List<DeliveryScheme> deliverySchemes = pdCustomerDeliveryScheme.loadAll(customerID, false);
        if(deliverySchemes == null || deliverySchemes.isEmpty()){
          dateRouteAndRouteStopDTO.setDate(date);
          return dateRouteAndRouteStopDTO;
        }
        // Restricting to one scheme can empty the list, which ends the search with only the start
        // date.
        if(specificDeliverySchemeId > 0) {
            deliverySchemes = deliverySchemes.stream().filter(itds -> itds.getID() == specificDeliverySchemeId).collect(Collectors.toList());
            if(deliverySchemes.isEmpty()){
                dateRouteAndRouteStopDTO.setDate(date);
                return dateRouteAndRouteStopDTO;
            }
        }
        ArrayList<DeliveryDay> deliveryDays = pdCustomer.getAllDeliveryDays(customerID, typeOfMerchandise);
        if(deliveryDays == null || deliveryDays.isEmpty()) {
          dateRouteAndRouteStopDTO.setDate(date);
          return dateRouteAndRouteStopDTO;  
        }
        Customer cust = pdCustomer.getCustomerInfoForActive(customerID);  
        int startYear = ABSDateUtils.getYearNumber(date);
        int currentYear = -1;
        int currentWeek = -1;
        List<DeliveryScheme> currentDelSchemes = new ArrayList<>();
        Date startDate = date;
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        while(true) {
            // The search stops once the date's calendar year is more than two before the start
            // year: starting in year Y, it gives up on reaching year Y - 3. The returned date is
            // then the start date or the customer's later activation date, with no route.
            if(ABSDateUtils.getYearNumber(date) < startYear - 2) {
                //nothing found going back more than two years
                //route and routestop stay null
                dateRouteAndRouteStopDTO.setDate(cust.getDateActive().after(startDate) ? cust.getDateActive() : startDate);
                return dateRouteAndRouteStopDTO;
            }
            //get day of week
            int dayOfWeek = ABSDateUtils.getABSDayOfWeek(date);
            //does dayOfWeek belongs to deliverydays
            if(Day.containsDay(deliveryDays, dayOfWeek)){
                // Week and year are taken per delivery day, but the scheme set is rebuilt only
                // when the week changes, so consecutive delivery days in one week reuse it.
                int year = ABSDateUtils.getYearNumberOfWeek(date);
                int week = ABSDateUtils.getWeekNumber(date);
                if(year != currentYear || week != currentWeek) {
                    currentYear = year;
                    currentWeek = week;
                    //keep the delivery schemes that deliver in this week
                    DeliveryScheme ds2 = null;
                    currentDelSchemes.clear();
                    for(DeliveryScheme ds: deliverySchemes){
                        // ds2 holds only the ID, so contains skips a scheme already listed; this
                        // relies on DeliveryScheme equality comparing IDs. Frequency and offset
                        // week still come from the full ds.
                        ds2 = new DeliveryScheme(ds.getID());
                        if(currentDelSchemes.contains(ds2)) {
                            continue;
                        }
                        if(deliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())){
                            currentDelSchemes.add(ds2);

                        }
                    }
                }
                // No scheme delivers in this week, so the rest of the week is skipped by moving to
                // the day before the week's first day.
                if(currentDelSchemes.isEmpty()){
                    date = ABSDateUtils.getDateFirstDayOfWeek(date);
                    date = ABSDateUtils.getDatePlusDays(date, -1);
                    continue;
                }
                for(DeliveryScheme ds: currentDelSchemes){
                    List<RouteStop> rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID, ds.getID(), dayOfWeek, deliveryPointID, date);
                    //nothing found for the delivery point
                    if(rStops == null || rStops.isEmpty()){
                        //for deliveries without a deliveryPoint
                        rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID, ds.getID(), dayOfWeek, -2, date);
                    }
                    if(rStops == null || rStops.isEmpty()) {
                        continue;
                    }
                    RouteStop rs = null;
                    // The first stop on a route of plantID is taken. If none matches, the loop
                    // ends on the last stop, the check below fails and the next scheme is tried.
                    if(onlySpecifiPlant) {
                        for(int j = 0; j<rStops.size(); j++) {
                            rs = rStops.get(j);
                            if (rs.getRoute().getPlant() != null && rs.getRoute().getPlant().getID() == plantID){
                                break;
                            }
                        }
                        if (rs.getRoute().getPlant() == null || rs.getRoute().getPlant().getID() != plantID){
                            continue;
                        }
                    }else {
                        rs = rStops.get(0);
                    }
                    // A delivery date before the customer's activation date is replaced by the
                    // activation date, and route and route stop stay null.
                    dateRouteAndRouteStopDTO.setRoute(cust.getDateActive().after(date) ? null : rs.getRoute());
                    dateRouteAndRouteStopDTO.setDate (cust.getDateActive().after(date) ? cust.getDateActive() : date);
                    dateRouteAndRouteStopDTO.setRouteStop(cust.getDateActive().after(date) ? null : rs);
                    return dateRouteAndRouteStopDTO;
                }
            }
            //reduce the date by 1
            date = ABSDateUtils.getDatePlusDays(date, -1);
        }
    }
    
     /**
      * Only active routes, and each entry carries only its route number.
      */
     public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
        return getAllDistinctRouteNumbersForCombo(plantID, "Y", false);
     }
     
    //activeRoute null or empty returns routes regardless of their active flag
     public ArrayList getAllDistinctRouteNumbersForCombo(long plantID, String activeRoute, boolean addFakeID) throws ServerArchipelException {
        // plantID 0 or below means all plants, and null or empty activeRoute means any flag. WHERE
        // or AND is chosen by whether the plant filter came first, and the active value is the
        // last parameter.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = "SELECT DISTINCT ROUTE.ROUTENUMBER FROM ROUTE";
        try {
            con = Transaction.getConnection();
            stmt = null;
            rs = null;
           if(plantID > 0){
               sqlStatement += " WHERE ROUTE.PLANT_ID = ? ";
           }
           if(activeRoute != null && !"".equals(activeRoute)){
               if(plantID > 0 ){
                   sqlStatement += " and ROUTE.ACTIVE = ? ";
               }else{
                   sqlStatement += " WHERE ROUTE.ACTIVE = ? ";
               }
           }
           sqlStatement += " order by ROUTE.ROUTENUMBER";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
           if(plantID > 0){
               stmt.setLong(index++, plantID);
           }
           if(activeRoute != null && !"".equals(activeRoute)){
               stmt.setString(index, activeRoute);
           }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Route route = new Route();
                // With addFakeID the route number is also used as ID, so each distinct number gets
                // a distinct, non-zero ID.
                if(addFakeID){
                  route.setID(rs.getLong(1));
                }
                route.setRouteNumber(rs.getInt(1));
                al.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Maps criteria property names to qualified columns for getSQLWhere. The upper-case names use
     * the aliases of getCollection (A, P, D, DES, DI, E, RM, DAY_DESC), and the lower-case
     * route-control names assume a ROUTECONTROL table in the query, as in
     * getAllRoutesFromRouteControls. Any unknown name throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("PLANT")) {
            return "A.PLANT_ID";
        }
        if (property.equals("DEPOT.code")) {
            return "DEPOT.CODE";
        }
        if (property.equals("DEPOT.description")) {
            return "DEPOT.DESCRIPTION";
        }
        if ("drivingday_id".equals(property)) {
            return "A.DRIVINGDAY_ID";
        }
        // Day filters go to the language-specific DAY_DESC rows joined for the session language,
        // so a day value is matched in that language.
        if (property.equals("DRIVINGDAY")) {
            return "DAY_DESC.CODE";
        }
        if ("language_id".equals(property)) {
            return "DAY_DESC.LANGUAGE_ID";
        }
        if (property.equals("PACKINGDAY")) {
            return "DAY_DESC2.CODE";
        }
        if ("language_id2".equals(property)) {
            return "DAY_DESC2.LANGUAGE_ID";
        }
        if (property.equals("ROUTENUMBER")) {
            return "A.ROUTENUMBER";
        }
        if (property.equals("DRIVER")) {
            return "EMPLOYEE.NAME";
        }
        if (property.equals("TRUCK")) {
            return "TRUCK.DESCRIPTION";
        }
        if (property.equals("TRUCKCODE")) {
            return "TRUCK.CODE";
        }
        if (property.equals("CODEONLABEL")) {
            return "A.CODEONLABEL";
        }
        if (property.equals("DESCRIPTION")) {
            return "A.DESCRIPTION";
        }
        if (property.equals("SCHEDULEDSTARTTIME")) {
            return "A.STARTTIME";
        }
        if (property.equals("SCHEDULEDENDTIME")) {
            return "A.ENDTIME";
        }
        if (property.equals("PACKINGDEADLINE")) {
            return "A.PACKINGDEADLINE";
        }
        if (property.equals("LOADINGDOCK")) {
            return "A.LOADINGDOCK";
        }
        if (property.equals("PUTUPREPORTPERCUSTOMER")) {
            return "A.PUTUPREPORTPERCUSTOMER";
        }
        if (property.equals("PUTUPREPORTPERROUTE")) {
            return "A.PUTUPREPORTPERROUTE";
        }
        if (property.equals("PUTUPREPORTPERDEPOT")) {
            return "A.PUTUPREPORTPERDEPOT";
        }
        if (property.equals("PUTUPREPORTROUTESTOP")) {
            return "A.PUTUPREPORTROUTESTOP";
        }
        if (property.equals("PRINTSOILTICKET")) {
            return "A.PRINTSOILTICKET";
        }
        if (property.equals("PRINTORDERFORM")) {
            return "A.PRINTORDERFORM";
        }
        if (property.equals("BUNDLETAGSFLATW")) {
            return "A.BUNDLETAGSFLATW";
        }
        if (property.equals("BUNDLETAGSGARM")) {
            return "A.BUNDLETAGSGARM";
        }
        if (property.equals("ACTIVE")) {
            return "A.ACTIVE";
        }
        if (property.equals("DELIVERYSCHEMECODE")) {
            return "D.CODE";
        }
        if (property.equals("DELIVERYSCHEMEDESCRIPTION")) {
            return "DES.DESCRIPTION";
        }
        if (property.equals("routeListPrinted")) {
            return "ROUTECONTROL.ROUTELISTPRINTED";
        }
        if (property.equals("drivingDate")) {
            return "ROUTECONTROL.DRIVINGDATE";
        }
        if (property.equals("plant")) {
            return "ROUTECONTROL.PLANT_ID";
        }
        if (property.equals("plant")) {
            return "ROUTECONTROL.PLANT_ID";
        }
        if (property.equals("settlementstatus")) {
            return "ROUTECONTROL.SETTLEMENTSTATUS";
        }
        if (property.equals("route")) {
            return "ROUTECONTROL.ROUTE_ID";
        }
        if (property.equals("packingstatus")) {
            return "ROUTECONTROL.PACKINGSTATUS";
        }
        if (property.equals("invoicesGenerated")) {
            return "ROUTECONTROL.INVOICESGENERATED";
        }
        if (property.equals("routesettlementprinted")) {
            return "ROUTECONTROL.ROUTESETTLEMENTPRINTED";
        }
        if (property.equals("SORTBATCHDEFINITION")) {
            return "A.SORTBATCHDEFINITION_ID";
        }
        if (property.equals("COMMISSIONPAYABLEDRIVER")) {
            return "A.COMMISSIONPAYABLEDRIVER";
        }
        if (property.equals("SPAREROUTE")) {
            return "A.SPAREROUTE";
        }
        if (property.equals("TWOWEEKLYSOILTURNAROUND")) {
            return "A.TWOWEEKLYSOILTURNAROUND";
        }
        if (property.equals("AUTOSETTLE")) {
            return "A.AUTOMATICSETTLEMENT";
        }
        if (property.equals("SPLITPERPACKINGDEPT")) {
            return "A.SPLITPERPACKINGDEPT";
        }
        if (property.equals("DISTRICTCODE")) {
            return "DI.CODE";
        }
        if (property.equals("DISTRICTDESCRIPTION")) {
            return "DI.DESCRIPTION";
        }
        if (property.equals("DISTRICTPLANT_EMPLOYEENUMBER")) {
            return "E.EMPLOYEENUMBER";
        }
        if (property.equals("DISTRICTPLANT_EMPLOYEENAME")) {
            return "E.NAME";
        }
        if (property.equals("ACCOUNTMANAGERNUMBER")) {
            return "RM.EMPLOYEENUMBER";
        }
        if (property.equals("ACCOUNTMANAGERNAME")) {
            return "RM.NAME";
        }
        if (property.equals("sortBatchDefinitionNr")) {
            return "SORTBATCHDEFINITION.BATCHNUMBER";
        }
        if (property.equals("daynr")) {
            return "D.DAYNUMBER";
        }
        if (property.equals("sortbatchnr")) {
            return "SORTBATCHDEFINITION.BATCHNUMBER";
        }
        if (property.equals("PRINTTRANSPORTLABELS")) {
            return "A.PRINTTRANSPORTLABELS";
        }
        if (property.equals("COLOR")) {
            return "A.COLOR";
        }
        if (property.equals("TEXTCOLOR")) {
            return "A.TEXTCOLOR";
        }
        if (property.equals("EMPLOYEENUMBER")) {
            return "EMPLOYEE.EMPLOYEENUMBER";
        }
        if (property.equals("ROUTEMANAGER_NUMBER")) {
            return "RM.EMPLOYEENUMBER";
        }
        if (property.equals("ROUTEMANAGER_NAME")) {
            return "RM.NAME";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Runs with the route ID and holds a row lock until the transaction ends, while returning the
     * last modifying user and timestamp.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select systemuser_id, timestamp from ROUTE  where route_id = ?" + " for update";
    }

    /**
     * Gets all active routes of a plant, optionally filtered by driving day
     * (-1 = all days) and by customer (-1 = all customers).
     *
     * @param plantID
     * @param dayID
     * @param customerID
     * @param date reference date for the customer filter; today if null
     * @return ArrayList containing Route objects, or null on error
     */
    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, Date date) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // A null date means today, so the route-stop filter always has a date to compare.
        if (date == null) {
            date = Date.valueOf(LocalDate.now());
        }
        try {
            con = Transaction.getConnection();
            String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.Driver_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.Name, ROUTE.Truck_Id, TRUCK.CODE, TRUCK.Description, ROUTE.Drivingday_Id "
                    + "FROM ROUTE "
                    + "left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID "
                    + "left outer join TRUCK on ROUTE.Truck_Id = TRUCK.Truck_Id "
                    + "left outer join EMPLOYEE on ROUTE.Driver_Id = EMPLOYEE.Employee_Id "
                    + "WHERE ROUTE.PLANT_ID = ?"
                    + " and ROUTE.ACTIVE = ? ";
            if (dayID != -1) {
                sqlStatement += " and ROUTE.Drivingday_Id = ? ";
            }
            // The customer filter keeps routes with a route stop active on the date: the active
            // date, truncated to the day, is on or before it and the inactive date after it.
            if (customerID != -1) {
                sqlStatement += " and EXISTS (select * from ROUTESTOP RS where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = ROUTE.ROUTE_ID and TRUNC(RS.Dateactive) <=? and RS.Dateinactive >? )";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            stmt.setString(2, "Y");
            int index = 3;
            if (dayID != -1) {
                stmt.setLong(index++, dayID);
            }
            if (customerID != -1) {
                stmt.setLong(index++, customerID);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
            }
            rs = stmt.executeQuery();
            Route route;
            long id;
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                id = rs.getLong(4);
                if (rs.wasNull()) {
                    route.setDepot(null);
                } else {
                    route.setDepot(new Depot(id));
                    route.getDepot().setCode(rs.getString(5));
                    route.getDepot().setDescription(rs.getString(6));
                }
                id = rs.getLong(7);
                if (rs.wasNull()) {
                    route.setDriver(null);
                } else {
                    // Driver and truck are created without an ID; only number and name, or code
                    // and description, are set, so they serve display only.
                    route.setDriver(new Employee());
                    route.getDriver().setEmployeeNumber(rs.getLong(8));
                    route.getDriver().setName(rs.getString(9));
                }
                id = rs.getLong(10);
                if (rs.wasNull()) {
                    route.setTruck(null);
                } else {
                    route.setTruck(new Truck());
                    route.getTruck().setCode(rs.getString(11));
                    route.getTruck().setDescription(rs.getString(12));
                }
                route.setDrivingDay(new Day(rs.getLong(13)));
                // The day number is set from the driving day's ID, so this assumes the day ID
                // equals its day number.
                route.getDrivingDay().setDayNumber((byte) route.getDrivingDay().getID());
                al.add(route);
            }
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Stores the plant ID as a session variable.
     *
     * @param plantId
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public void setPlantID(long plantId) throws ServerArchipelException {
        setSessionVariable("plantID", plantId);
    }

    /**
     * Returns the first business unit found among the default business units of the route's
     * customers, with its plant code and name, or null. With several business units the choice is
     * not defined by any ordering.
     */
    public BusinessUnit getBusinessUnitForRoute(long routeId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = "select distinct bu.businessunit_id, p.plant_id, p.code, p.name \n"
                    + " from route r, routestop rs, customer c, businessunit bu, plant p \n"
                    + " where r.route_id = ? \n"
                    + "       and r.route_id = rs.route_id \n"
                    + "       and rs.customer_id = c.customer_id \n"
                    + "       and c.defaultbusinessunit_id = bu.businessunit_id \n"
                    + "       and bu.plant_id = p.plant_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setPlant(new Plant(rs.getLong(2)));
                bu.getPlant().setCode(rs.getString(3));
                bu.getPlant().setName(rs.getString(4));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }

    /**
     * Same as getBusinessUnitForRoute, but through the invoice business units of the customers'
     * activities, and it also fills the business unit's code and description.
     */
    public BusinessUnit getInvoiceBusinessUnitForRoute(long routeId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description, p.plant_id, p.code, p.name \n"
                    + "from route r, routestop rs, customeractivities ca, businessunit bu, plant p \n"
                    + "where r.route_id = ? \n"
                    + "      and r.route_id = rs.route_id \n"
                    + "      and rs.customer_id = ca.customer_id \n"
                    + "      and ca.invoicebusinessunit_id = bu.businessunit_id \n"
                    + "      and bu.plant_id = p.plant_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                bu.setPlant(new Plant(rs.getLong(4)));
                bu.getPlant().setCode(rs.getString(5));
                bu.getPlant().setName(rs.getString(6));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }

    /**
     *
     * @param routeNumber
     * @param drivingdayID optional (if 0 or negative, not used)
     * @param plantID
     * @return the route found, or null
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public Route getRouteByNumberDayAndPlant(int routeNumber, long drivingdayID, long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            // The language placeholder is in the select list, so it is bound before the route
            // number. The order is language and driving day only when drivingdayID is positive,
            // with route number and plant always.
            String sqlStatement = "select r.route_id, p.code, p.name "
                    + ((drivingdayID > 0) ? " , (select dd.description from day_desc dd where dd.day_id = r.drivingday_id and dd.language_id = ?) " : " ")
                    + "from route r, plant p where r.routenumber = ? "
                    + ((drivingdayID > 0) ? "      and r.drivingday_id = ? " : " ")
                    + "      and r.plant_id = ? and r.plant_id = p.plant_id ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (drivingdayID > 0) {
                stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            }
            stmt.setInt(idx++, routeNumber);
            if (drivingdayID > 0) {
                stmt.setLong(idx++, drivingdayID);
            }
            stmt.setLong(idx++, plantID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                r = new Route(rs.getLong(1));
                // loadInfo replaces the route's plant with a new Plant holding only its ID, so
                // code and name are set afterwards from this query.
                loadInfo(r);
                r.getPlant().setCode(rs.getString(2));
                r.getPlant().setName(rs.getString(3));
                if (drivingdayID > 0) {
                    r.getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(4)));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return r;
    }

    /**
     * Returns the first route whose route control on the delivery date holds a stop of the
     * customer, loaded in full, or null. Stops are joined through their route stop, so stops
     * without one are not found.
     */
    public Route getRouteByCustomerAndDeliveryDate(long customerID, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            String sqlStatement = "select rc.route_id\n"
                    + "  from routecontrol rc, routestop rs, stop s\n"
                    + " where rc.route_id = rs.route_id\n"
                    + "   and rs.routestop_id = s.routestop_id\n"
                    + "   and s.customer_link_id = ?\n"
                    + "   and rc.drivingdate = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                r = new Route(rs.getLong(1));
                loadInfo(r);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return r;
    }

    /**
     * Returns the routes of a customer for a date. First the routes driving on
     * that date are retrieved; if none are found, the routes scheduled on the
     * weekday of that date are taken.
     *
     * @param date
     * @param customerID
     * @param deliveryPointID
     * @return ArrayList containing Route objects (with minimum information (ID,
     * number, description and active flag))
     */
    public ArrayList getRoutesForPendingDeliveries(Date date, long customerID, long deliveryPointID) throws ServerArchipelException {
        // The first query has no DISTINCT, so a route appears once for each matching route control
        // and route stop of the customer. The delivery point is only applied in the weekday
        // fallback.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allRoutes = null;
        Route route = null;
        try {
            // routes that actually drive on given date
            String sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n"
                    + "    from routecontrol rc, route r, routestop rs\n"
                    + "      where rc.drivingdate = ?  \n"
                    + "       and rc.route_id = r.route_id \n"
                    + "       and rs.route_id = r.route_id and rs.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, date);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            allRoutes = new ArrayList();
            while (rs.next()) {
                route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                route.setActive("Y".equalsIgnoreCase(rs.getString(4)));
                allRoutes.add(route);
            }
            // The fallback is used only when nothing drives on the date. It matches the date's ABS
            // weekday against DRIVINGDAY_ID and accepts route stops of the delivery point or
            // without one.
            if (allRoutes.isEmpty()) {
                // routes scheduled on the weekday of the given date
                DbUtils.close(stmt);
                sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n"
                        + "  from routestop rs, route r\n"
                        + "    where rs.route_id = r.route_id\n"
                        + "      and r.drivingday_id = ?\n"
                        + "      and rs.customer_id = ? \n"
                        + "      and ((nvl(rs.deliverypoint_id, 0) = 0) or (rs.deliverypoint_id = ?))  ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setInt(1, ABSDateUtils.getABSDayOfWeek(date));
                stmt.setLong(2, customerID);
                stmt.setLong(3, deliveryPointID);
                rs = stmt.executeQuery();
                allRoutes = new ArrayList();
                while (rs.next()) {
                    route = new Route(rs.getLong(1));
                    route.setRouteNumber(rs.getInt(2));
                    route.setDescription(rs.getString(3));
                    route.setActive("Y".equalsIgnoreCase(rs.getString(4)));
                    allRoutes.add(route);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allRoutes;
    }

	/**
	 * Reads scan counts per route from one of two views, chosen by the selectionOnLastInRoute or
	 * selectionOnPlannedOutRoute condition. The date and DRIVINGDAY conditions are taken out of
	 * the criteria and bound directly, and the rest go to getSQLWhere. It returns null without
	 * conditions or when neither selection condition is present.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException {
		if (sc == null || sc.getNoConditions() == 0) {
			return null;
		}

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement descstmt = null;
		ResultSet rs = null;
		ResultSet rsDesc = null;
		ArrayList result = null;
		Date date = null;
		int day = 0;
		boolean selectOnLastInRoute = false;
		boolean selectOnPlannedOutRoute = false;

		try {

			// Search for the date condition
			SelectionCriteria.ConditionObject co = sc.getConditionForField("date");
			if (co != null) {
				date = (Date) co.getValue();
				sc.removeCondition(co);
			}
			
			// Search for the day condition
			co = sc.getConditionForField("DRIVINGDAY");
			if (co != null) {
				// The DRIVINGDAY value is cast to Integer, so the caller must pass an Integer; it
				// is compared with the views' DAYNUMBER.
				day = ((Integer) co.getValue()).intValue();
				sc.removeCondition(co);
			}
			// Search for selectOnLastInRoute condition
			co = sc.getConditionForField("selectionOnLastInRoute");
			if (co != null) {
				selectOnLastInRoute = true;
				sc.removeCondition(co);
			}
			// Search for selectOnPlannedOutRoute condition
			co = sc.getConditionForField("selectionOnPlannedOutRoute");
			if (co != null) {
				selectOnPlannedOutRoute = true;
				sc.removeCondition(co);
			}

			// Column order: route number, batch number, day number, description, depot code,
			// garment soil count, depot description and sort batch description. The reader depends
			// on exactly this order.
			String sqlStatement = "select ROUTENUMBER, BATCHNUMBER, DAYNUMBER, \n\t\t\t\t               DESCRIPTION, CODE, GARMENTSOILSCANNED, DEPOTDESC, SORTBATCHDESC \n"; 			
			if (selectOnLastInRoute) {
				sqlStatement += "                     from V_SCANSBYROUTE_PICKUP A \n"
						+ "                      where DAYNUMBER = ? \n"
						+ "                     AND LASTINDATE = ? \n";
			} else if (selectOnPlannedOutRoute) {				
				sqlStatement += "                     from V_SCANSPERROUTE_DELIVERY A \n"
						+ "                      where DAYNUMBER = ? \n"
						+ "                     AND PLANNEDOUTDATE =? \n";
			} else {
				return null;
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += "AND" + sqlWhere + "\n";
			}

			stmt = conn.prepareStatement(sqlStatement);

			int idx = 1;
			if (selectOnLastInRoute) {
				stmt.setInt(idx++, day);
				stmt.setDate(idx++, date);
			} else if (selectOnPlannedOutRoute) {
				stmt.setInt(idx++, day);
				stmt.setDate(idx++, date);
			}

			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();
			result = new ArrayList();

			// CF DESCRIPTION for day
			String descStatement = "SELECT "
					+ getCFsDescriptionSubSelect("d.day_id", "day", String
							.valueOf(getSession().getCurrentLanguage().getID()))
					+ "FROM DAY D \nWHERE D.DAYNUMBER = ?";
			// The day description depends only on the day parameter, so the same statement gives
			// the same description for every row.
			descstmt = conn.prepareStatement(descStatement);
			descstmt.setInt(1, day);

			while (rs.next()) {
				int indx = 1;
				Route r = new Route();
				r.setRouteNumber(rs.getInt(indx++));
				r.setSortBatchDefinition(new SortBatchDefinition());
				r.getSortBatchDefinition().setBatchNumber(rs.getInt(indx++));
				r.setDrivingDay(new Day());
				r.getDrivingDay().setDayNumber(rs.getByte(indx++));
				r.setDescription(rs.getString(indx++));
				r.setDepot(new Depot());
				r.getDepot().setCode(rs.getString(indx++));
				// The garment soil count is carried in the route's printOrderForm field, so
				// callers read it from there.
				r.setPrintOrderForm(rs.getInt(indx++));
				r.getDepot().setDescription(rs.getString(indx++));
				r.getSortBatchDefinition().setDescription(rs.getString(indx++));
				// cf description for day
				try {
					rsDesc = descstmt.executeQuery();
					if (rsDesc.next()) {
						r.getDrivingDay().setAllDescriptions(
								getSession().getCurrentLanguage(),
								rsDesc.getString(1));
					}
					result.add(r);
				} finally {
					if (rsDesc != null) {
						rsDesc.close();
					}
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (descstmt != null) {
					descstmt.close();
				}
			} catch (SQLException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return result;
	}

	
	
	/**
	 * Return as a string of characters a sequence of the driving day numbers of the routes that have routestops
	 * from a certain customer and plant.
	 * */
	public String getAllDrivingsDaysForCustAndPlant(long custID, long plantID) throws ServerArchipelException {
		// Concatenates the distinct driving-day numbers of the customer's routes in the plant
		// without separators, in ascending order: days 1, 3 and 5 give "135". No routes, or an
		// error, gives an empty string.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer allDays = new StringBuffer("");
		try {
			String sqlStatement = "select distinct r.drivingday_id, d.daynumber   \n" + 
				"   from route r, routestop rs , day d  \n" +
				"   where  r.plant_id = ?  and rs.route_id = r.route_id and rs.customer_id = ? " + 
				" and   d.day_id = r.drivingday_id order by 2" ;
				
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, custID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				allDays.append(rs.getInt(2));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allDays.toString();
	}

	
	/**
	 * Returns a list of the driving day IDs of the routes 
	 * with a certain route number and plant.
	*/	
	public ArrayList getAllDrivenDaysForRouteNoAndPlant(int routeNumber, long plantID) throws ServerArchipelException {
		// One Integer per matching route, without DISTINCT, so two routes with the same number on
		// one day give the same day ID twice.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList allDays = new ArrayList();
		try {
			String sqlStatement = "select r.drivingday_id   from route r  where r.plant_id = ?  "
									+ "  and r.routenumber = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plantID);
			stmt.setInt(idx++, routeNumber);
			rs = stmt.executeQuery();
			while (rs.next()) {
				allDays.add(Integer.valueOf(rs.getInt(1)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allDays;
	}
	
	/**
	 * loadInfo plus full driver and truck details, which is what a route control needs. Errors are
	 * passed to the handler instead of being thrown.
	 */
	public void loadInfoForCreateRouteControl(Route obj) throws ServerArchipelException {
		try {
			loadInfo(obj);
			Route r = obj;
			if (r.getDriver() != null) {
				genericLoadInfo(r.getDriver());
			}
			if (r.getTruck() != null) {
				genericLoadInfo(r.getTruck());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
		
	/**
	 * Return the route for the given driving day that has a routestop of the
	 * specified customer active on the planned date
	 * 
	 * @param driveDay
	 * @param custId
	 * @param plannedDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public Route getRouteIDForOutscanSortBatch(int driveDay, long custId, Date plannedDate) throws ServerArchipelException {
		// Not limited by plant: the first route on the driving day with a stop of the customer
		// active on the planned date is returned with only its ID.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route result = null;
		String sql = "select r.route_id\n" + "  from route r\n"
				+ " where r.drivingday_id = ?\n" + "   and exists (select 1\n"
				+ "          from routestop rs\n"
				+ "         where rs.customer_id = ?\n"
				+ "           and rs.dateactive <= ?\n"
				+ "           and ? < rs.dateinactive\n"
				+ "           and r.route_id = rs.route_id)";

		try {
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, driveDay);
			stmt.setLong(2, custId);
			stmt.setDate(3, plannedDate);
			stmt.setDate(4, plannedDate);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new Route(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns a two-element list: index 0 the pickup stop, index 1 the return stop, either
	 * possibly null. The pickup stop is the customer's first qualifying stop on pickUpDate. The
	 * return date comes from its return route or from the customer's delivery schemes. Up to 14
	 * route-control checks on the return route then move that date past planned stops or follow
	 * moved stops.
	 */
	public ArrayList<RouteControl> getRoutesInfoForBagTag(long customerID, Date pickUpDate, Route pickUpRoute,
			long deliveryPointID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList(2);
		
		RouteControl pickUpRouteControl = null;
		RouteControl returnRouteControl = null;
		
		Route returnRoute = null;		
		Date returnDate = null;
		
		RouteStop returnRouteStop = null;
		
		Stop pickUpStop = null;
		Stop returnStop = null;
		
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		
		int index;
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
			String sqlStatement = "";
			index = 1;
			
			if(pickUpDate != null) {
				// collect route info for pickup date
				sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID,\n" + 
				"                R.ROUTE_ID,\n" + 
				"                R.ROUTENUMBER,\n" + 
				"                R.DESCRIPTION,\n" + 
				"                S.STOP_ID,\n" + 
				"                S.ROUTESTOP_ID,\n" + 
				"                nvl(RS.RETURNROUTE_ID, \n" + 
				"                (SELECT rs1.returnroute_id\n" + 
				"                   FROM  routestop rs1\n" + 
				"                  WHERE rs1.customer_id = s.customer_link_id\n" + 
				"                  and rs1.route_id = r.route_id " + 
				"                 and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                  and rownum <= 1)),\n" + 
				"               nvl((SELECT RR.ROUTENUMBER\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.ROUTENUMBER\n" + 
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)),\n" + 
				"                nvl((SELECT RR.DESCRIPTION\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.Description\n" + 
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)),\n" + 
				"                nvl((SELECT RR.DRIVINGDAY_ID\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.Drivingday_Id\n" + 
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)),\n" + 
				"                nvl((SELECT RR.PACKINGDEADLINE\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.PACKINGDEADLINE\n" + 
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)),\n" + 
				"                nvl((SELECT RR.DELIVERYSCHEME_ID\n" + 
				"                      FROM ROUTE RR\n" + 
				"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
				"                    (SELECT RR.DELIVERYSCHEME_ID\n" + 							
				"                       FROM ROUTE RR, routestop rs1\n" + 
				"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
				"                        and rs1.customer_id = s.customer_link_id\n" + 
				"                        and rs1.route_id = r.route_id\n" + 
				"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n" + 
				"                        and rownum <= 1)) \n" +
				"FROM ROUTECONTROL RC, ROUTE R, STOP S LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID AND RC.ROUTE_ID = R.ROUTE_ID AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?)" +
				"AND S.STATUS <> ? AND S.STATUS <> ? AND S.STATUS <> ? AND S.CUSTOMER_LINK_ID = ? AND RC.DRIVINGDATE = ? ";
				
				// Statuses 1, 2 and 4 are bound below as excluded values. The stop must be for
				// this customer with a matching or no delivery point, optionally on pickUpRoute's
				// route, and the lowest route-stop ID comes first.
				if(pickUpRoute != null) {
					sqlStatement += " AND R.ROUTE_ID = ? ";
				}
				sqlStatement += "ORDER BY  S.ROUTESTOP_ID ";
				
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index ++, deliveryPointID);
				stmt.setInt(index ++, 1);
				stmt.setInt(index ++, 2);
				stmt.setInt(index ++, 4);
				stmt.setLong(index ++, customerID);
				stmt.setDate(index ++, pickUpDate);
				
				if(pickUpRoute != null) {
					stmt.setLong(index ++, pickUpRoute.getID());
				}
				
				rs = stmt.executeQuery();
				
				if (rs.next()) {
					int i = 1;
					//pick up route control
					pickUpRouteControl = new RouteControl(rs.getLong(i++));
					//pick up route 
					pickUpRouteControl.setRoute(new Route(rs.getLong(i++)));
					pickUpRouteControl.getRoute().setRouteNumber(rs.getInt(i++));
					pickUpRouteControl.getRoute().setDescription(rs.getString(i++));
					//pick up stop
					pickUpStop = new Stop(rs.getLong(i++));
					pickUpStop.setRouteControl(pickUpRouteControl);
					//route stop_id
					long routeStopID = rs.getLong(i++);
					// A stop without a route stop falls to the delivery-scheme calculation from
					// pickup plus two days. A route stop without any return route leaves
					// returnDate null.
					if(!rs.wasNull()) {
						//return route
						returnRoute = new Route(rs.getLong(i++));
						if(!rs.wasNull()) {
							returnRoute.setRouteNumber(rs.getInt(i++));
							returnRoute.setDescription(rs.getString(i++));
							returnRoute.setDrivingDay(new Day(rs.getLong(i++)));
							returnRoute.setPackingDeadLine(rs.getTime(i++));
							returnRoute.setDeliveryScheme(new DeliveryScheme(rs.getLong(i++)));
							
							//return date
							int dayNo = ABSDateUtils.fromABSToJavaDayOfWeek((int) returnRoute.getDrivingDay().getID());
							// The ABS day is turned into a Java weekday because
							// getNextDateforRoute puts it into Calendar.DAY_OF_WEEK, and the
							// search starts from today, not from the pickup date.
							Date today = Date.valueOf(LocalDate.now());					
							returnDate = getNextDateforRoute(customerID, dayNo, routeStopID, today);
						}
					} else {
						// no route stop found
						// get date based on delivery scheme
						try {
							// Caught here so a failing scheme calculation leaves returnDate null
							// while the rest still runs.
							returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L, false);
						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex);
						}	
					}
				} else {
					// pick up route not found 
					// get date based on delivery scheme
					returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L, false);
				}
			} else {
				// no pick up date
				// get date based on delivery scheme
				returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), 1), customerID, 0L, 0, true, 0L, false);		
			}
			// returnRouteStop is still null at this point, so the return route stop always comes
			// from the delivery schemes for the return date and the session plant.
			if(returnRouteStop == null) {				
				returnRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(returnDate, customerID, deliveryPointID, getSession().getCurrentBusinessUnit().getPlant(), 0L);
			}
			
			if(returnRouteStop != null) {
				returnStop = new Stop();
				returnStop.setRouteControl(new RouteControl());
				returnStop.getRouteControl().setDrivingDate(returnDate);
				returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
				
				//does a stop exist on the return date?
				sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.DRIVINGDAY_ID, R.DELIVERYSCHEME_ID, R.COLOR, R.TEXTCOLOR, R.DESCRIPTION, R.PACKINGDEADLINE," +
				"S.STOP_ID, S.STATUS, S.MOVEDTOSTOP_ID FROM ROUTECONTROL RC, ROUTE R, STOP S LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID" +
				" AND RC.ROUTE_ID = R.ROUTE_ID AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?) AND S.CUSTOMER_LINK_ID = ? AND R.ROUTE_ID = ? " +
				" AND RC.ORIGINALDRIVINGDATE = ? ORDER BY S.STATUS ";
				

				// The pickup statement is closed before the variable is reused. The return-stop
				// statement is prepared once and re-bound on every pass.
				DbUtils.close(rs, stmt);
				stmt = con.prepareStatement(sqlStatement);
				boolean dateFound = false;
				int i = 0;
				
				// At most 14 checks, so a long chain of planned stops cannot loop without end.
				while(!dateFound &&  i < 14) {
					i ++;
					DbUtils.close(rs);
					index = 1;
					stmt.setLong(index ++, deliveryPointID);
					stmt.setLong(index ++, customerID);
					stmt.setLong(index ++, returnRouteStop.getRoute().getID());
					stmt.setDate(index ++, returnDate);
					rs = stmt.executeQuery();
					if(rs.next()) {
						index = 1;
						returnRouteControl = new RouteControl(rs.getLong(index ++));
						// The actual driving date of the found route control replaces the original
						// one, and the next search starts from it.
						returnDate = rs.getDate(index ++);					
						returnRouteControl.setDrivingDate(returnDate);
						returnRouteStop.getRoute().setDrivingDay(new Day(rs.getLong(index ++)));
						returnRouteStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(index ++)));
						returnRouteStop.getRoute().setColor(rs.getString(index ++));
						returnRouteStop.getRoute().setTextColor(rs.getInt(index ++));
						returnRouteStop.getRoute().setDescription(rs.getString(index ++));
						returnRouteStop.getRoute().setPackingDeadLine(rs.getTime(index ++));
						
						long stopID = rs.getLong(index ++);
						returnStop = new Stop(stopID);
						returnStop.setRouteControl(returnRouteControl);
						returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
						returnStop.setCustomer(new Customer(customerID));
						
						returnStop.setStopNumber(0);
						
						int status = rs.getInt(index ++);
						returnStop.setStatus(status);
						
						// A planned stop is dropped and replaced by a new unsaved stop on the next
						// possible date for the route, and the loop checks that date again.
						if(status == 1) {							
							//Status is planned. update next possible date
							int dayNo = ABSDateUtils.fromABSToJavaDayOfWeek((int) returnRouteStop.getRoute().getDrivingDay().getID());
							returnDate = getNextDateforRoute(customerID, dayNo, returnRouteStop.getID(), returnDate);
							returnStop = new Stop();
							returnStop.setRouteControl(new RouteControl());							
							returnStop.getRouteControl().setDrivingDate(returnDate);
							returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());							
							returnStop.getRouteControl().setDrivingDate(returnDate);

						} else if(status == 2) { 
							// stop was moved: return the stop it was moved to
							stopID = rs.getLong(index ++);
							returnStop = getStopInfo(stopID);						
							dateFound = true;
							
						} else {
							//Status isn't relevant. Status will be returned as 0
							returnStop.setStatus(0);
							dateFound = true;
						} 
						
					} else {
						//No stop exists
						dateFound = true;
					} 
				}
			}
			// Fixed positions: callers read the pickup stop at 0 and the return stop at 1.
			al.add(0, pickUpStop);
			al.add(1, returnStop);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return al;	
		
	}
    
    /**
     * Loads a stop with its route control and route summary. Column 11 repeats the route
     * description of column 4, so setting it again keeps the same value.
     */
    private Stop getStopInfo(long stopID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;
        try {
            String sqlStatement = "SELECT A.ROUTECONTROL_ID, B.ROUTE_ID, B.ROUTENUMBER, B.DESCRIPTION," +
                    " B.PACKINGDEADLINE, A.DRIVINGDATE, C.STOPNUMBER, C.STATUS," +
                    " B.COLOR, B.TEXTCOLOR, B.DESCRIPTION" +
                    " FROM ROUTECONTROL A, ROUTE B, STOP C" +
                    " WHERE A.ROUTECONTROL_ID = C.ROUTECONTROL_ID" +
                    " AND A.ROUTE_ID = B.ROUTE_ID" +
                    " AND C.STOP_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			//Set the parameters...
			stmt.setLong(1, stopID);
			rs=stmt.executeQuery();
            if(rs.next()){
                int i=1;
                RouteControl rc = new RouteControl(rs.getLong(i++));
                rc.setRoute(new Route(rs.getLong(i++)));
                rc.getRoute().setRouteNumber(rs.getInt(i++));
                rc.getRoute().setDescription(rs.getString(i++));
                rc.getRoute().setPackingDeadLine(rs.getTime(i++));
                rc.setDrivingDate(rs.getDate(i++));

                stop = new Stop(stopID);
                stop.setStopNumber(rs.getInt(i++));
                stop.setStatus(rs.getInt(i++));
                stop.setRouteControl(rc);
                rc.getRoute().setColor(rs.getString(i++));
                rc.getRoute().setTextColor(rs.getInt(i++));
                rc.getRoute().setDescription(rs.getString(i++));
            }

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return stop;
		}finally{
            DbUtils.close(rs, stmt);
        }
        return stop;
     }

    /**
     * Finds the next day after startDate that falls on weekday dayNo in a delivery week of one of
     * the customer's schemes for the route stop. A non-business date hands over to
     * getNextDeliveryDate. Without a hit the result is startDate plus seven days, the last day
     * tried.
     */
    private java.sql.Date getNextDateforRoute(long customerID, int dayNo, long routeStopID, Date startDate) throws ServerArchipelException {
        boolean dateFound = false;
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        int ii = 0;
        java.sql.Date returnDate = ABSDateUtils.getDatePlusWeeks(startDate, 1);

        try {
            //First get all possible delivery schemes
            ArrayList deliverySchemes = pdCustomerDeliveryScheme.getDeliverySchemeForCustomerAndRoute(customerID, routeStopID);

            // The day counter ii is shared by all schemes, so together they try at most seven days
            // after startDate; a second scheme only gets the days the first one left.
            Iterator dsIt = deliverySchemes.iterator();

            //Now Get All NonBusinessDates, we will need them to check later on
            ArrayList nonBusinessDaysForCustomer = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID, ABSDateUtils.getYearNumberOfWeek(startDate), startDate);

            //Next get The latest Date from the DaySchemes minus NonBusiness
            while(dsIt.hasNext() && !dateFound){
                DeliveryScheme ds = (DeliveryScheme) dsIt.next();
                // With startDate on a Wednesday and dayNo Friday, ii = 1 gives Thursday, whose
                // week is tested. If it is a delivery week, the calendar gives that week's Friday,
                // which is after Wednesday and becomes the result.
                while(!dateFound && ii<7){
                    ii++;
                    returnDate = ABSDateUtils.getDatePlusDays(startDate, ii);
                    int year = ABSDateUtils.getYearNumberOfWeek(returnDate);
                    int week = ABSDateUtils.getWeekNumber(returnDate);
                    //is this a delivery date, first a deliveryweek

                    if(deliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())){
                        //Now check dayScheme
                        Calendar cal = ABSCalendar.getInstance();

                        // Setting year, week of year and weekday gives the dayNo weekday of that
                        // week, which can lie before the probed day. That is why it is compared
                        // with startDate again.
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.WEEK_OF_YEAR, week);
                        //WE need to find a daynumber bigger than today
                        cal.set(Calendar.DAY_OF_WEEK, dayNo);

                        //check if date is in the asked range => After Startdate
                        if(ABSDateUtils.compareSQLDates( cal.getTime(), startDate) >0){
                            returnDate = new java.sql.Date(cal.getTime().getTime());
                            //Now the current day is a deliveryweek and the day is bigger than today
                            // The last thing we need to check now is if the date is Non Business Day
                            int j = 1;
                            // The body either returns or sets dateFound, so it runs once.
                            while(!dateFound && j<5){
                                //Check if the newDeliveryDate is a non Business Day
                                if( (nonBusinessDaysForCustomer!=null && ABSServerUtils.containsDate(nonBusinessDaysForCustomer, returnDate))){
                                    //Try again
                                    return deliverySchemeProcedures.getNextDeliveryDate(returnDate, customerID, 0L, 0, true, 0L, false);
                                }
                                //Not a non business day, so we found a date
                                dateFound = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return returnDate;
    }

    /**
     * Looks for a stop in status 2 in the date window. A specific delivery point is tried first;
     * if nothing is found, stops without a delivery point (-1) are tried, then stops of any
     * delivery point (-2). -1 and -2 passed directly run only their own search.
     */
    public Stop getNextDateFromMovedOutStops(Date date, Date nextDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException{
        Stop stop = null;
        boolean dpID = (deliveryPointID != -1 && deliveryPointID != -2);
        if(dpID){
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, deliveryPointID);
        }
        if(deliveryPointID == -1 || (dpID && stop==null)){
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, -1);
        }
        if(deliveryPointID == -2 || (dpID && stop==null)){
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, -2);
        }
        return stop;
    }

    public Stop getNextDateFromMovedInStops(Date date, Date nextDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException{
        return getNextDateFromMovedInOrManualStops(date, nextDeliveryDate, customerID, deliveryPointID, 3);
    }

    /**
     * Same fallback order as getNextDateFromMovedOutStops, for any stop status; the moved-in
     * variant passes 3.
     */
    public Stop getNextDateFromMovedInOrManualStops(Date date, Date nextDeliveryDate, long customerID, long deliveryPointID, int stopStatus) throws ServerArchipelException {
        Stop stop = null;
        boolean dpID = (deliveryPointID != -1 && deliveryPointID != -2);
        if (dpID) {
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, deliveryPointID);
        }
        if (deliveryPointID == -1 || (dpID && stop == null)) {
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, -1);
        }
        if (deliveryPointID == -2 || (dpID && stop == null)) {
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, -2);
        }
        return stop;
    }

    /**
     * Returns the earliest stop of the customer on date, or between date and nextDeliveryDate,
     * optionally limited to a status and a delivery point, with its route loaded in full. When
     * DELIVERYDETERMINATION is 0 or cannot be read, no query runs and null is returned.
     */
    public Stop getNextDateFromMovedStops(java.sql.Date date, java.sql.Date nextDeliveryDate, long customerID, int statusID, long deliveryPointID) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            Stop s = null;
            int ssDetermination = 0;

            //Read System settings if delivery checks are allowed
		try {
            ssDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		} catch(Exception ex) {
			ssDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATIONerror Reading systemsetting");
		}

		if(ssDetermination == 0)
			return null;

        try {
            // In the window case the first placeholder is the upper bound (nextDeliveryDate) and
            // the second the lower one (date). A status other than 0 also requires the stop to
            // have a route stop.
            String sqlStatement = "select S.STOP_ID, S.STOPNUMBER, RC.ROUTECONTROL_ID, RC.DRIVINGDATE, RC.POCKETPCSTATUS, RC.INVOICESGENERATED, S.ROUTESTOP_ID, RC.ROUTE_ID, S.DELIVERYPOINT_ID,\n" +
                "(select RI.TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO RI where RI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)\n" +
                "from STOP S, CUSTOMER CU, ROUTECONTROL RC\n" +
                "where S.CUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" +
                "and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
                "and CU.CUSTOMER_ID = ?\n" +
                ((nextDeliveryDate != null)?"and RC.DRIVINGDATE <= ?\n"
                                            + "and RC.DRIVINGDATE >= ?\n"
                                            :"and RC.DRIVINGDATE = ?\n") +
                ((statusID != 0)?"and s.STATUS = ? and S.ROUTESTOP_ID is not null\n":"");
            // A positive ID must match, -1 means stops without a delivery point, and any other
            // value adds no filter and no parameter.
            if(deliveryPointID > 0){
                sqlStatement += "and S.DELIVERYPOINT_ID = ?\n";
            } else if(deliveryPointID == -1){
                sqlStatement += "and S.DELIVERYPOINT_ID is null\n";
            }
            sqlStatement += "order by RC.DRIVINGDATE";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            if(nextDeliveryDate != null)
                stmt.setDate(idx++, nextDeliveryDate);
            stmt.setDate(idx++, date);
            if(statusID != 0)
                stmt.setLong(idx++, statusID);
            if(deliveryPointID > 0){
                stmt.setLong(idx++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));

                s.setRouteControl(new RouteControl(rs.getLong(idx++)));
                s.getRouteControl().setDrivingDate(rs.getDate(idx++));
                s.getRouteControl().setPocketPCStatus(rs.getInt(idx++));
                s.getRouteControl().setInvoicesGenStatus(rs.getInt(idx++));

                s.setRouteStop(new RouteStop(rs.getLong(idx++)));
                s.getRouteControl().setRoute(new Route(rs.getLong(idx++)));

                long dpID = rs.getLong(idx++);
                s.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(dpID));
                // The truck-load status comes from a scalar subquery. Extra info is created only
                // when it is not NULL, so a missing extra-info row leaves it null.
                int truckLoadStatus = rs.getInt(idx);
                if(!rs.wasNull()){
                    s.getRouteControl().setRouteControlExtraInfo(new RouteControlExtraInfo());
                    s.getRouteControl().getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);
                }

                this.loadInfo(s.getRouteControl().getRoute());
            }
        } catch (Exception ex) {
            s = null;
            ExceptionHandlerServer.handle(ex);
            return s;
        }finally{
            DbUtils.close(rs, stmt);
        }
        return s;
    }


      //Returns the route number and description, followed by the stop number
    public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException{
        // Builds "number description" and appends "/// stopnumber". For route 12 "North" and stop
        // 4 the result is "12 North/// 4". A missing route leaves "/// 4", and a missing stop
        // leaves the route part alone.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt1 = null, stmt2 = null;
        ResultSet rs1 = null, rs2 = null;
        String rstr = "";
        String sql1 = "select  r.routenumber, r.description \n" +
                      "   from  route r \n" +
                      "  where  r.route_id = ? \n ";
        // The stop number is aliased n and read by position, so the alias has no effect on the
        // result.
        String sql2 = "select  st.stopnumber n" +
                      "   from  stop st \n" +
                      "  where  st.stop_id = ? \n ";
        try {
            stmt1 = con.prepareStatement(sql1);
            stmt1.setLong(1, routeID);
            rs1 = stmt1.executeQuery();
            if(rs1.next())
              rstr = rs1.getInt(1) + " " + rs1.getString(2) ;
            stmt2 = con.prepareStatement(sql2);
            stmt2.setLong(1, stopID);
            rs2 = stmt2.executeQuery();
            if(rs2.next())
              rstr = rstr +  "/// " + rs2.getInt(1) ;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if(rs1 != null) rs1.close() ;
                if(rs2 != null) rs2.close() ;
                if(stmt1 != null) stmt1.close() ;
                if(stmt2 != null) stmt2.close() ;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return rstr;
    }

     /**
      * Returns true without a query when DELIVERYDETERMINATION is 0 or cannot be read. Otherwise
      * it returns true only when the customer has a stop on the route's control for the date with
      * a status other than 1, 2 or 4.
      */
     public boolean isRouteStopVisited(Date date, long customerID, long routeID) throws ServerArchipelException{
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            Stop s = null;
            int ssDetermination = 0;

            //Read System settings if delivery checks are allowed
		try {
            ssDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		} catch(Exception ex) {
			ssDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATIONerror Reading systemsetting");
		}

		if(ssDetermination == 0)
			return true; //Means we do not need to check

        try {
            String sqlStatement = "select s.stop_id, s.stopnumber, rc.routecontrol_id, rc.drivingdate, s.routestop_id, rc.route_id \n" +
                             "from stop s, customer cu, routecontrol rc \n" +
                             "where s.customer_link_id = cu.customer_id\n" +
                             "and s.routecontrol_id = rc.routecontrol_id\n" +
                             "and cu.customer_id = ?\n" +
                             "and s.status not in ( 1, 4, 2 ) \n" +
                             "and rc.drivingdate = ?\n" +
                             "and rc.route_id = ?\n" +
                             "order by rc.drivingdate ";


			stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, routeID);

			rs = stmt.executeQuery();
            if(rs.next()){
               return true; //Means the Routestop is Active or inActive and if inactive we need to insert a CompensationCredit
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
		} finally{
            DbUtils.close(rs, stmt);
        }
        return false;
     }

    /**
     * Looks up the route of the route stop and loads it in full, or returns null when the route
     * stop does not exist.
     */
    public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            String sqlStatement =
                "select rs.route_id\n" +
                "  from routestop rs\n" +
                " where rs.routestop_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();
            if(rs.next()){
                r = new Route(rs.getLong(1));
                this.loadInfo(r);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return r;
    }

    public long getRouteIDByDateAndPlant(int routeNumber, Date drivingDate, long plantID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            // The ABS weekday of the date is matched through DAY.DAYNUMBER to find the driving
            // day, and plant -1 drops the plant filter. Only the first matching route ID is
            // returned, -1 when none.
            int dayNr = ABSDateUtils.getABSDayOfWeek(drivingDate);
            String sqlStatement =
                "select r.route_id\n" +
                "from route r \n" +
                "where r.routenumber = ?\n" +
                ((plantID!=-1)?"and r.plant_id = ?\n":"") +
                "and r.drivingday_id = (select d.day_id from day d where d.daynumber = ? )";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, routeNumber);
            if(plantID != -1)
                stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, dayNr);
            rs = stmt.executeQuery();
            if(!rs.next())
                return -1;  
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Moves a route to another plant and depot directly, without store. SYSTEMUSER_ID and
     * TIMESTAMP are not changed and an update of zero rows is not reported. A depot of -1 or lower
     * is written as NULL, while 0 is written as 0.
     */
    public void updatePlantIDAndDepotID(long routeID, long toPlantID, long toDepotID) throws ServerArchipelException{
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = Transaction.getConnection();
            String sqlStatement = "UPDATE ROUTE SET PLANT_ID = ?, DEPOT_ID = ? WHERE ROUTE_ID = ?";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, toPlantID);
            if(toDepotID>-1){
                stmt.setLong(2, toDepotID);
            }else{
                stmt.setNull(2, Types.NUMERIC);
            }
            stmt.setLong(3, routeID);
            stmt.executeUpdate();
            }  catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }finally {
                DbUtils.close(stmt);
            }
    }

    public Date getPreviousDrivingDateOfCurrentRouteID(long routeControlID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date previousDrivingDate = null;
        try {
            // The inline view sorts the earlier driving dates of the same route and plant in
            // descending order before ROWNUM < 2 keeps one. Sorting inside the view is what makes
            // it the latest earlier date, and null comes back when there is none.
            String sqlStatement =
                "select DRIVINGDATE\r\n" +
                "  from (select RC2.DRIVINGDATE\r\n" +
                "          from ROUTECONTROL RC, ROUTECONTROL RC2\r\n" +
                "         where RC2.ROUTE_ID = RC.ROUTE_ID\r\n" +
                "           and RC2.PLANT_ID = RC.PLANT_ID\r\n" +
                "           and RC.ROUTECONTROL_ID = ?\r\n" +
                "           and RC2.ROUTECONTROL_ID <> RC.ROUTECONTROL_ID\r\n" +
                "           and RC2.DRIVINGDATE < RC.DRIVINGDATE\r\n" +
                "         order by RC2.DRIVINGDATE desc)\r\n" +
                " where ROWNUM < 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            if(rs.next()){
                previousDrivingDate = rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return previousDrivingDate;
    }

    /**
     * Takes the route-control routes without loading depots and removes each route whose scheme
     * fails matchDeliveryScheme with any of dSchemes. A route is kept only when it matches all of
     * them, and an empty dSchemes keeps every route.
     */
    public ArrayList getAllRoutesForSchemes(SelectionCriteria sc, ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException {
        ArrayList<Route> routes = getAllRoutesFromRouteControls(sc, false);
        if(routes == null)
            return null;
        Iterator it = routes.iterator();

        while (it.hasNext()) {
            Route r = (Route) it.next();
            DeliveryScheme ds = r.getDeliveryScheme();
            Iterator it2 = dSchemes.iterator();
                    while(it2.hasNext()){
                        DeliveryScheme ds2 = (DeliveryScheme)it2.next();
                        if(!pdDeliveryScheme.matchDeliveryScheme(ds, ds2)){
                            it.remove();
                            break;
                        }
                    }
                }
            return routes;
        }


   /**
    * Returns every row of ROUTECODEMASTER as a pair of route number and route code, with no filter
    * or ordering.
    */
   public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCode> al = new ArrayList<DTOCode>();
       
        try {
            String sqlStatement =
                "select R.ROUTENUMBER,        R.ROUTECODE   " +
                "from ROUTECODEMASTER R ";            
            
            stmt = con.prepareStatement(sqlStatement);
            rs  = stmt.executeQuery();
            while(rs.next()){
            	DTOCode dto = new DTOCode(rs.getLong(1), rs.getString(2)); 
            	al.add(dto);
            	}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return al;        
   }
   
   
   /**
    * Returns a DTONumber of route number and driving-day ID for the route control, or null when it
    * does not exist.
    */
   public DTONumber getRouteNumberAndDay(long routeControlID) throws ServerArchipelException{
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       DTONumber result = null;
       
       try {
           String sqlStatement =
               "select R.ROUTENUMBER,        R.DRIVINGDAY_ID   " +
               "from ROUTE R \t " +
               "join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID " + 
               " where RC.ROUTECONTROL_ID = ? ";            
           
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, routeControlID);
           rs  = stmt.executeQuery();
           if(rs.next()){
           	return new DTONumber(rs.getInt(1), rs.getInt(2)) ;
            	}
       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       }finally{
           DbUtils.close(rs, stmt);
       }
       return result;        
  }
	
	/**
	 * 
	 * @param routeNumber
	 * @param sortSequence
	 * @return list of DTONumber with 1st parameter customer ID and 2nd parameter driving day ID
	 * @throws ServerArchipelException
	 */
	public List<DTONumber> getRouteInfoForRouteNumberAndSortSequence(int routeNumber, String sortSequence) throws ServerArchipelException{
		// The plant comes from the session, and each result pairs a customer ID with the
		// driving-day ID of a route stop with that sort sequence.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTONumber> result = new ArrayList<DTONumber>();		
		try {	
			String sqlStatement =
				"select RS.CUSTOMER_ID, R.DRIVINGDAY_ID " +
				"  from ROUTE R " +
				"  join ROUTESTOP RS " +
				"    on RS.ROUTE_ID = R.ROUTE_ID " +
				" where R.ROUTENUMBER = ? " +
				"   and R.PLANT_ID = ? " +
				"   and RS.SORTSEQUENCE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeNumber);
			stmt.setLong(2, getSession().getCurrentPlantID());
			stmt.setString(3, sortSequence);
			rs = stmt.executeQuery();
			while(rs.next()){
				 result.add(new DTONumber(rs.getInt(1),rs.getInt(2))); 			 	
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result; 		
	}	
	
	/**
	* Get list of Routes with at least 1 packing note for selection.
	* @param date production date or delivery date of the packing notes, depending on system setting PACKINGNOTEOVERVIEWDATE
	* @param pendingNotes only take packing notes with status new or in progress
	* @return List of DTOTSRouteInfo
	 */
	public List<DTOTSRouteInfo> getRoutesForSelection(Date date, boolean pendingNotes) throws ServerArchipelException {
		// Routes with packing notes of the session business unit on the date, one entry per route
		// control. The first two status IDs are always bound; the other two are added only when
		// pendingNotes is false.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The status IDs are looked up by their codes for the session locale, so the query
		// compares stored IDs and not codes.
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		List<DTOTSRouteInfo> routeList = new ArrayList<>();
		
		try {
			// The setting chooses whether the date is matched against the notes' production date
			// (value 0) or delivery date, and TRUNC cuts the time from the parameter.
			String sqlStatement = "select distinct R.ROUTE_ID," +
					"                 R.ROUTENUMBER," +
					"                 R.DESCRIPTION, "+		
					getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID())) +
					",                 (select DEP.DESCRIPTION " +
					" from DEPOT DEP " +
					" where DEP.DEPOT_ID = R.DEPOT_ID " +
					" ) DEPOT," +
					"                 RC.PACKINGDEADLINE,"+	
					"                 RC.ROUTECONTROL_ID " +
					"  from PACKINGNOTE PN " +
					"  join ROUTECONTROL RC " +
					"    on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
					"  join ROUTE R " +
					"    on RC.ROUTE_ID = R.ROUTE_ID " +
					" where PN.PROCESSBUSINESSUNIT_ID = ? " +
					(getSSPackingNoteOverviewDate() == 0 ? "   and PN.PRODUCTIONDATE = TRUNC(?) " : "   and PN.DELIVERYDATE = TRUNC(?) ")+
					(pendingNotes ? " and PN.STATUS_ID in (?, ?) " : " and PN.STATUS_ID in (?, ?, ?, ?) ") +
					" order by RC.PACKINGDEADLINE, R.ROUTENUMBER";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusInProgress);
			if(!pendingNotes){
				stmt.setLong(index++, statusPrinted);
				stmt.setLong(index, statusPacked);
			}
			rs = stmt.executeQuery();
			while(rs.next())
			{
				index = 1;
				DTOTSRouteInfo route = new DTOTSRouteInfo(rs.getInt(index++));
				route.setNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setDrivingDay(rs.getString(index++));
				route.setDepot(rs.getString(index++));
				route.setDeadline(rs.getTime(index++));
				route.setRouteControlId(rs.getLong(index++));
				
				routeList.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeList;
	}
	
	/**
	 * SystemSetting PACKINGNOTEOVERVIEWDATE
	 * 0 --> productionDate
	 * otherwise --> deliveryDate
	 * @return the setting value, 0 when it cannot be read
	 */
	private int getSSPackingNoteOverviewDate(){
		// Falls back to 0 when the setting cannot be read, so the packing-note overview then uses
		// the production date.
		try{
			return systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "PACKINGNOTEOVERVIEWDATE");
		}
		catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PACKINGNOTEOVERVIEWDATE");
		}
		
		return 0;
	}

	
	/**
	 * Get list of Routes for Report MatBulkPutUpList.
	 * @param plantId
	 * @param drivingDate
	 * @return ArrayList with Routes
	 * @throws ServerArchipelException
	 */
	public ArrayList<Route> getRoutesForReportMatBulkPutUpList(long plantId,Date drivingDate) throws ServerArchipelException{
		// One entry per route control of the plant on the driving date, without DISTINCT, ordered
		// by route number.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> objectList = null;
		int idx = 1;
		try{
			String sqlStmt = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION " +
					" from ROUTE R, ROUTECONTROL RC" +
					" where R.PLANT_ID = ?" +
					"   and RC.ROUTE_ID = R.ROUTE_ID" +
					"   and RC.DRIVINGDATE = ?"+
					" order by R.ROUTENUMBER";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(idx++,plantId);
			stmt.setDate(idx,drivingDate);
			rs =  stmt.executeQuery();
			objectList = new ArrayList<Route>();
			while(rs.next()){
				 idx = 1;
				 Route route = new Route(rs.getLong(idx++));
				 route.setRouteNumber(rs.getInt(idx++));
				 route.setDescription(rs.getString(idx));
				 
				 objectList.add(route);			
			}
		} catch (Exception sqle){
			ExceptionHandlerServer.handle(sqle);	
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return objectList;
	}
	
	/**
	 * Load the route that is currently in use for the StockCountOrder
	 * @param sco
	 * @param deliveryDay driving day of the route
	 * @param referenceDate date against which the delivery scheme must be active
	 * @return route info, or null when no active scheme is found
	 * @throws ServerArchipelException
	 */
	public DTORouteInfo getScheduledRouteInfoForStockCount(StockCountOrder sco, int deliveryDay, Date referenceDate) throws ServerArchipelException{
		// Finds the route number and description of the customer's route on the given day that the
		// stock count order's delivery uses. Delivery-point schemes rank before schemes of stops
		// without a delivery point, then lower frequency, then route number. The first row whose
		// scheme is active on referenceDate wins, and null is returned when none is.
		PreparedStatement stmt = null;
		ResultSet rs = null;	
		try{

			/*
			 * Take the first delivery scheme that is active on the reference date, ordered by priority (lowest priority value first).
			 * In 1st instance search on delivery point schemes for the customer/deliveryPoint and in 2nd instance on the customer/no deliveryPoint schemes  
			 */
			
			Connection con = Transaction.getConnection();
			String sqlStatement = 
					"select FREQUENCY, OFFSETWEEK, ROUTENUMBER, ROUTEDESC\r\n" +
					"  from ((select 1             PRIORITY,\r\n" +
					"                DS.FREQUENCY  FREQUENCY,\r\n" +
					"                DS.OFFSETWEEK OFFSETWEEK,\r\n" +
					"                R.ROUTENUMBER ROUTENUMBER,\r\n" +
					"                R.DESCRIPTION ROUTEDESC\r\n" +
					"           from ROUTESTOP RS\r\n" +
					"           join ROUTE R\r\n" +
					"             on R.ROUTE_ID = RS.ROUTE_ID\r\n" +
					"           join DELIVERYSCHEMESPERSTOP DSPS\r\n" +
					"             on (DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and\r\n" +
					"                DSPS.CUSTOMER_ID = RS.CUSTOMER_ID and\r\n" +
					"                DSPS.DAY_ID = R.DRIVINGDAY_ID)\r\n" +
					"           join DELIVERYSCHEME DS\r\n" +
					"             on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID\r\n" +
					"          where RS.CUSTOMER_ID = ?\r\n" +
					"            and R.DRIVINGDAY_ID = ?\r\n" +
					"            and RS.DATEACTIVE <= ?\r\n" +
					"            and RS.DELIVERYPOINT_ID = ?)\r\n" +
					"        union all\r\n" +
					"        (select 2             PRIORITY,\r\n" +
					"                DS.FREQUENCY  FREQUENCY,\r\n" +
					"                DS.OFFSETWEEK OFFSETWEEK,\r\n" +
					"                R.ROUTENUMBER ROUTENUMBER,\r\n" +
					"                R.DESCRIPTION ROUTEDESC\r\n" +
					"           from ROUTESTOP RS\r\n" +
					"           join ROUTE R\r\n" +
					"             on R.ROUTE_ID = RS.ROUTE_ID\r\n" +
					"           join DELIVERYSCHEMESPERSTOP DSPS\r\n" +
					"             on (DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and\r\n" +
					"                DSPS.CUSTOMER_ID = RS.CUSTOMER_ID and\r\n" +
					"                DSPS.DAY_ID = R.DRIVINGDAY_ID)\r\n" +
					"           join DELIVERYSCHEME DS\r\n" +
					"             on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID\r\n" +
					"          where RS.CUSTOMER_ID = ?\r\n" +
					"            and R.DRIVINGDAY_ID = ?\r\n" +
					"            and RS.DATEACTIVE <= ?\r\n" +
					"            and RS.DELIVERYPOINT_ID is null))\r\n" +
					" order by PRIORITY, FREQUENCY, ROUTENUMBER asc";
			stmt = con.prepareStatement(sqlStatement);
			int		idx 			= 1;
			// The distribution point of the order is turned into its delivery point, which is used
			// only in the priority 1 branch.
			long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(sco.getDpointID());
			stmt.setLong(idx++, sco.getCustomerID());
			stmt.setInt(idx++, deliveryDay);
			// Route stops must have started on or before the order's delivery date; the inactive
			// date is not checked. Scheme activity is checked against referenceDate instead.
			stmt.setDate(idx++, sco.getDeliveryDate());
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, sco.getCustomerID());
			stmt.setInt(idx++, deliveryDay);
			stmt.setDate(idx, sco.getDeliveryDate());
			rs = stmt.executeQuery();
			while (rs.next())
			{	
				idx 			   = 1;
				/* get the delivery scheme used at that moment */
				DeliveryScheme ds = new DeliveryScheme();
				// Only frequency and offset week are read first, and route number and description
				// are read only for the winning row.
				ds.setFrequency(rs.getInt(idx++));
				ds.setOffsetWeek(rs.getInt(idx++));
				//check if this scheme is active on the reference date
				if (Main.getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, referenceDate)) {
					/* Get the route info */
					DTORouteInfo routeInfo = new DTORouteInfo();
					routeInfo.setRouteNumber(rs.getLong(idx++));
					routeInfo.setRouteDescription(rs.getString(idx));
					return routeInfo;
				}
			}
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the route's ROUTECODE, or null when the route does not exist.
	 */
	public String getRouteCode(long routeID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;
		
		try {			
			String sqlStmt = "select R.ROUTECODE " +
					"  from ROUTE R " +
					" where R.ROUTE_ID = ? ";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, routeID);
			rs = stmt.executeQuery();
			if(rs.next()){
				result = rs.getString(1);					
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Finds the stop that was moved to movedInStopID and returns the route of that original stop,
	 * or -1 when there is none.
	 */
	public long getOriginalRouteIDOfMovedInStop(long movedInStopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = 
					"select R.ROUTE_ID\r\n" +
					"  from STOP S, ROUTECONTROL RC, ROUTE R\r\n" +
					" where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					"   and RC.ROUTE_ID = R.ROUTE_ID\r\n" +
					"   and S.MOVEDTOSTOP_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, movedInStopID);
			rs = stmt.executeQuery();

			if(rs.next()){
				return rs.getLong(1);
			}
			else{
				return -1;
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
	
	/**
	 * A spare route (SPAREROUTE = 'Y') in the session plant counts as a house route; -1 searches
	 * all days.
	 */
	public boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException{
		long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
		return hasHouseRoute(plantID, -1); //-1 ==> all days
	}
	
	public boolean hasHouseRouteOnDrivingDay(int drivingDayId) throws ServerArchipelException{
		long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
		return hasHouseRoute(plantID, drivingDayId);
	}
	
	/**
	 * Static, so it uses only the transaction connection and no delegate state. The day
	 * placeholder is bound only when a day is given.
	 */
	private static boolean hasHouseRoute(long plantID, int drivingDayId) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			StringBuilder sqlStatement = new StringBuilder( "select 1 " +
													 "from ROUTE R " +
													 "where R.SPAREROUTE = 'Y' and R.PLANT_ID = ?");
			if (drivingDayId != -1) sqlStatement.append(" and R.DRIVINGDAY_ID = ?");
			stmt = con.prepareStatement(sqlStatement.toString());
			stmt.setLong(1, plantID);
			if (drivingDayId != -1) stmt.setInt(2, drivingDayId);
			rs = stmt.executeQuery();

			return rs.next();
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
	
	/**
	 * Return all routes where linking a stop can be allowed 
	 * @param plantID
	 * @param drivingDayID the id of current driving day
	 * @param currentRouteID current route id.
	 * @return List of routes
	 * @throws ServerArchipelException 
	 */
	public List<Route> getRoutesForLinkToPlant(long plantID, long drivingDayID, long currentRouteID) throws ServerArchipelException {
		// Routes of the plant on the same driving day, other than the current route, that are not
		// themselves linked to a main route. Each carries scheme, district, depot, driver, route
		// manager and truck summaries.
		List<Route> routes = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try {
			// The delivery scheme and district are inner joins, so routes without them are left
			// out. The scheme description comes from the session-language row, and the placeholder
			// order is language, day, plant, current route.
			String sqlStatement = "select R.ROUTE_ID,\r\n" +
					"       R.ROUTENUMBER,\r\n" +
					"       R.DESCRIPTION,\r\n" +
					"       R.PLANT_ID,\r\n" +
					"       DS.DELIVERYSCHEME_ID,\r\n" +
					"       DS.CODE,\r\n" +
					"       DD.DESCRIPTION,\r\n" +
					"       DS.FREQUENCY,\r\n" +
					"       DS.OFFSETWEEK,\r\n" +
					"       R.DISTRICT_ID,\r\n" +
					"       D.CODE,\r\n" +
					"       D.DESCRIPTION,\r\n" +
					"       R.DEPOT_ID,\r\n" +
					"       DP.CODE,\r\n" +
					"       DP.DESCRIPTION,\r\n" +
					"       R.DRIVER_ID,\r\n" +
					"       DRV.EMPLOYEENUMBER,\r\n" +
					"       DRV.NAME,\r\n" +
					"       R.ROUTEMANAGER_ID,\r\n" +
					"       RM.EMPLOYEENUMBER,\r\n" +
					"       RM.NAME,\r\n" +
					"       R.TRUCK_ID,\r\n" +
					"       T.CODE,\r\n" +
					"       T.DESCRIPTION\r\n" +
					"  from ROUTE R\r\n" +
					"  join DELIVERYSCHEME DS\r\n" +
					"    on DS.DELIVERYSCHEME_ID = R.DELIVERYSCHEME_ID\r\n" +
					"  join DISTRICT D\r\n" +
					"    on D.DISTRICT_ID = R.DISTRICT_ID\r\n" +
					"  left outer join DELIVERYSCHEME_DESC DD\r\n" +
					"    on DD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
					"   and DD.LANGUAGE_ID = ?\r\n" +
					"  left outer join DEPOT DP\r\n" +
					"    on DP.DEPOT_ID = R.DEPOT_ID\r\n" +
					"  left outer join EMPLOYEE DRV\r\n" +
					"    on DRV.EMPLOYEE_ID = R.DRIVER_ID\r\n" +
					"  left outer join EMPLOYEE RM\r\n" +
					"    on RM.EMPLOYEE_ID = R.ROUTEMANAGER_ID\r\n" +
					"  left outer join TRUCK T\r\n" +
					"    on T.TRUCK_ID = R.TRUCK_ID\r\n" +
					" where R.DRIVINGDAY_ID = ?\r\n" +
					"   and R.PLANT_ID = ?\r\n" +
					"   and R.ROUTE_ID <> ?\r\n" +
					"   and not exists (select 1\r\n" +
					"          from ROUTEEXTRAINFO REI\r\n" +
					"         where REI.ROUTE_ID = R.ROUTE_ID\r\n" +
					"           and REI.MAINROUTE_ID is not null)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, drivingDayID);
			stmt.setLong(index++, plantID);
			stmt.setLong(index, currentRouteID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Route route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));

				route.setPlant(new Plant(rs.getLong(index++)));

				route.setDeliveryScheme(new DeliveryScheme(rs.getLong(index++)));
				route.getDeliveryScheme().setCode(rs.getString(index++));
				route.getDeliveryScheme().setDescription(rs.getString(index++));
				route.getDeliveryScheme().setFrequency(rs.getInt(index++));
				route.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));

				route.setDistrictPlant(new DistrictPlant(rs.getLong(index++)));
				// The district plant gets a Plant copy with the route's plant ID, the same rule as
				// readDataIntoObject.
				route.getDistrictPlant().setPlant(new Plant(route.getPlant().getID()));
				route.getDistrictPlant().setCode(rs.getString(index++));
				route.getDistrictPlant().setDescription(rs.getString(index++));

				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					route.setDepot(new Depot(id));
					route.getDepot().setCode(rs.getString(index++));
					route.getDepot().setDescription(rs.getString(index++));
				} else {
					index += 2;
				}

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					route.setDriver(new Employee(id));
					route.getDriver().setEmployeeNumber(rs.getLong(index++));
					route.getDriver().setName(rs.getString(index++));
				} else {
					index += 2;
				}

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					route.setRouteManager(new Employee(id));
					route.getRouteManager().setEmployeeNumber(rs.getLong(index++));
					route.getRouteManager().setName(rs.getString(index++));
				} else {
					index += 2;
				}

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					route.setTruck(new Truck(id));
					route.getTruck().setCode(rs.getString(index++));
					// Truck description is the last column, so no skip is needed when the truck is
					// missing.
					route.getTruck().setDescription(rs.getString(index));
				}

				routes.add(route);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routes;
	}

    /**
	 * Loads a route stop together with its route
	 * 
	 * @param routeStopId
	 *            the id of the route stop
	 * @param routeId
	 *            the id of the route
	 * @param routeStopActiveDate
	 *            the driving date used to look up the stop
	 * @return the route stop with its route set, or null if none was found
	 */
	public RouteStop getRouteStopInfo(long routeStopId, long routeId,
			java.sql.Date routeStopActiveDate) throws ServerArchipelException {
		// Same columns and mapping as getRouteStopForCustomerAndDeliveryScheme, but chosen by
		// route-stop and route ID. The route and the stop are matched only by these two IDs, so a
		// row comes back whenever both exist, even if the stop lies on another route.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement =

			"select R.ROUTE_ID,\n"
					+ "       R.PLANT_ID,\n"
					+ "       R.DRIVINGDAY_ID,\n"
					+ "       R.ROUTENUMBER,\n"
					+ "       R.DESCRIPTION,\n"
					+ "       R.DEPOT_ID,\n"
					+ "       R.SYSTEMUSER_ID,\n"
					+ "       R.CODEONLABEL,\n"
					+ "       R.TIMESTAMP,\n"
					+ "       R.DRIVER_ID,\n"
					+ "       E.EMPLOYEENUMBER,\n"
					+ "       R.TRUCK_ID,\n"
					+ "       T.CODE,\n"
					+ "       R.STARTTIME,\n"
					+ "       R.ENDTIME,\n"
					+ "       R.PACKINGDAY_ID,\n"
					+ "       R.PACKINGDEADLINE,\n"
					+ "       R.LOADINGDOCK,\n"

					+ "       RS.ROUTESTOP_ID,\n"
					// Subqueries
					+ "       (select min(S.STOP_ID)\n"
					+ "          from STOP S, ROUTECONTROL RC\n"
					+ "         where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
					+ "           and S.ROUTESTOP_ID = RS.ROUTESTOP_ID\n"
					+ "           and RC.ROUTE_ID = R.ROUTE_ID\n"
					+ "           and RC.DRIVINGDATE = TRUNC(?)\n"
					+ "           and S.STATUS = (select min(S.STATUS)\n"
					+ "                             from STOP S, ROUTECONTROL RC\n"
					+ "                            where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
					+ "                              and S.ROUTESTOP_ID = RS.ROUTESTOP_ID\n"
					+ "                              and RC.ROUTE_ID = R.ROUTE_ID\n"
					+ "                              and RC.DRIVINGDATE = TRUNC(?))) STOP_ID,\n"
					+ "       RS.STOPNUMBER,\n" + "       RS.DATEACTIVE,\n"
					+ "       RS.DATEINACTIVE,\n"
					+ "       R.SORTBATCHDEFINITION_ID,\n"
					+ "       RS.SPECIFICSORTBATCHDEFINITION_ID,\n"
					+ "       RS.CHARGEDELIVERYFEE,\n" + "       R.ACTIVE,\n"
					+ "       RS.ROUTELISTINSTRUCTIONS,\n"
					+ "       RS.DELIVERYPOINT_ID,\n"
					+ "       RS.CONTACTPERSON_ID,\n"
					+ "       RS.SOILTICKETS\n"
					+ "  from ROUTE R left outer join  EMPLOYEE E on  E.EMPLOYEE_ID = R.DRIVER_ID \n"
					+ "  left outer join  TRUCK T on T.TRUCK_ID = R.TRUCK_ID, ROUTESTOP RS\n"

					+ " where  RS.ROUTESTOP_ID = ?\n" + "   and R.ROUTE_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Both dates belong to the STOP_ID subquery in the select list and come before the two
			// ID placeholders.
			stmt.setDate(idx++, routeStopActiveDate);
			stmt.setDate(idx++, routeStopActiveDate);
			stmt.setLong(idx++, routeStopId);
			stmt.setLong(idx++, routeId);

			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			idx = 1;

			Route route = new Route(rs.getLong(idx++));
			route.setPlant(new Plant(rs.getLong(idx++)));
			route.setDrivingDay(new Day(rs.getLong(idx++)));
			route.setRouteNumber(rs.getInt(idx++));
			route.setDescription(rs.getString(idx++));
			// A route without a depot still gets a Depot with ID 0.
			route.setDepot(new Depot(rs.getLong(idx++)));
			route.setSystemUserID(rs.getLong(idx++));
			route.setCodeOnLabel(rs.getString(idx++));
			route.setTimestamp(rs.getTimestamp(idx++));
			long id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				route.setDriver(new Employee(id));
				route.getDriver().setEmployeeNumber(rs.getLong(idx++));
			} else
				idx++;
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				route.setTruck(new Truck(id));
				route.getTruck().setCode(rs.getString(idx++));
			} else
				idx++;
			route.setStartTime(rs.getTime(idx++));
			route.setEndTime(rs.getTime(idx++));
			long packingDayID = rs.getLong(idx++);
			if (packingDayID > 0)
				route.setPackingDay(new Day(packingDayID));
			route.setPackingDeadLine(rs.getTime(idx++));
			route.setLoadingDock(rs.getString(idx++));

			RouteStop routeStop = new RouteStop(rs.getLong(idx++));
			routeStop.setStopID(rs.getLong(idx++));
			routeStop.setStopNumber(rs.getInt(idx++));
			routeStop.setActiveDate(rs.getDate(idx++));
			routeStop.setInactiveDate(rs.getDate(idx++));
			long idSortBatchDefinition = rs.getInt(idx++);
			if (!rs.wasNull()) {
				route.setSortBatchDefinition(new SortBatchDefinition(
						idSortBatchDefinition));
			}

			long idSpecificSortBatchDefinition = rs.getInt(idx++);
			if (!rs.wasNull()) {
				routeStop
						.setSpecificSortBatchDefinition(new SortBatchDefinition(
								idSpecificSortBatchDefinition));
			}
			routeStop.setDeliveryFee(rs.getInt(idx++));
			route.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
			routeStop.setRoutListInstructions(getStrFromReader(rs
					.getCharacterStream(idx++)));
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routeStop.setDeliveryPoint(new DeliveryPoint(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routeStop.setContactPerson(new ContactPerson(id));
			}
			routeStop.setSoilTickets(rs.getInt(idx++));

			routeStop.setRoute(route);

			return routeStop;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
    
	/**
	 * Goes from the distribution point through its department and customer to route stops with the
	 * point's delivery point or none, on the given day and active on the date. The first match
	 * gives ID and number only, or null.
	 */
	public Route getRouteForDistributionPointAndDay(long distributionPointID, int dayID,
			java.sql.Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Route route = null;
		try {

			String sqlStatement = 
				"select R.ROUTE_ID, R.ROUTENUMBER\r\n"
						+ "  from ROUTESTOP         RS,\r\n"
						+ "       ROUTE             R,\r\n"
						+ "       CUSTOMER          C,\r\n"
						+ "       DEPARTMENT        D,\r\n"
						+ "       DISTRIBUTIONPOINT DP\r\n"
						+ " where RS.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
						+ "   and RS.ROUTE_ID = R.ROUTE_ID\r\n"
						+ "   and C.CUSTOMER_ID = D.CUSTOMER_ID\r\n"
						+ "   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n"
						+ "   and (DP.DELIVERYPOINT_ID = RS.DELIVERYPOINT_ID or\r\n"
						+ "       RS.DELIVERYPOINT_ID is null)\r\n"
						+ "   and DP.DISTRIBUTIONPOINT_ID = ?\r\n"
						+ "   and R.DRIVINGDAY_ID = ?\r\n"
						+ "   and RS.DATEACTIVE <= ?\r\n"
						+ "   and RS.DATEINACTIVE > ?";
						
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, dayID);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index, deliveryDate);

			rs = stmt.executeQuery();
			if (rs.next()) {
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return route;
	}

	
	/**
	 * Routes with a route control on the date that has stops in status 0 or 3, optionally limited
	 * to one customer. With a customer, the stop ID and number are added to each entry.
	 */
	public List<DTOTSRouteExtraInfo> getRoutesForSelection(Date date, long customerId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<DTOTSRouteExtraInfo> routeList = new ArrayList<DTOTSRouteExtraInfo>();
		
		try {
			String sqlStatement 
				= "select distinct R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION,\n" 
					+ "E.NAME, TR.CODE, TR.DESCRIPTION, RC.ROUTECONTROL_ID\n";
			
			// The stop columns are added only with a customer, so the truck-load status column is
			// 8 without a customer and 10 with one. The reader skips past the stop columns the
			// same way.
			if (customerId > 0)
				sqlStatement  += ", ST.STOP_ID, ST.STOPNUMBER\n";
			
			sqlStatement += ", (select RCEI.TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO RCEI where RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)\n";

			sqlStatement  
				+= "from ROUTE R join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID\n" + 
					"join STOP ST on ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
					"left outer join TRUCK TR on R.TRUCK_ID = TR.TRUCK_ID\n" + 
					"left outer join EMPLOYEE E on E.EMPLOYEE_ID = R.DRIVER_ID\n" +
					"where RC.DRIVINGDATE = ?\n"
					+ (customerId > 0 ?  "and ST.CUSTOMER_LINK_ID = ?\n" : "")
					+ "and ST.STATUS in (0, 3)";
			// Without a customer, DISTINCT over route and route-control columns gives one entry
			// per route control, however many stops it has.
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, date);
			if (customerId > 0)
				stmt.setLong(index++, customerId);
			rs = stmt.executeQuery();
			DTOTSRouteExtraInfo route;
			while (rs.next()) {
				index  = 1;
				route = new DTOTSRouteExtraInfo(rs.getLong(index++));
				route.setNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setDriverName(rs.getString(index++));
				route.setTruckCode(rs.getString(index++));
				route.setTruckDescription(rs.getString(index++));
				route.setRouteControlId(rs.getLong(index++));
				
				if (customerId > 0) {
					route.setStopId(rs.getLong(index++));
					route.setStopNumber(rs.getInt(index++));
					
				}
				
				// Skip routes whose truck load status is 3 or 4
				int truckLoadStatus = rs.getInt(index);
				if (truckLoadStatus != 4 && truckLoadStatus != 3)
					routeList.add(route);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeList;
	}
}
