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

@Repository
public class PDRoute extends PersistenceDelegate<Route> {

	private PDCustomer pdCustomer;
	private PDRouteStop pdRouteStop;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDDeliveryScheme pdDeliveryScheme;
	private PDDeliverySchemesPerStop pdDeliverySchemePerStop;
	private PDNonBusinessDay pdNonBusinessDay;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDDistributionPoint pdDistributionPoint;
	private PDRouteExtraInfo pdRouteExtraInfo;
	private PDDialogFlexFieldHelper<Route> dialogFlexFieldPDHelper;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The statement texts are built once per instance; CREATE binds ROUTE_ID first, while STORE
	 * binds it last, so the two bind orders differ.
	 */
	public PDRoute() {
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

		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public void store(final PreparedStatement stmt, final Route aBussObj, final long aSysUserID) throws Exception {

		// Parameters are bound strictly in the column order of STORE; adding, removing or
		// reordering a column here requires the same change in STORE, or every later value shifts
		// into the wrong column.
		int idx = 1;

		stmt.setLong(idx++, aBussObj.getPlant().getID());
		stmt.setLong(idx++, aBussObj.getDrivingDay().getID());
		stmt.setInt(idx++, aBussObj.getRouteNumber());
		stmt.setString(idx++, aBussObj.getRouteCode());
		stmt.setString(idx++, aBussObj.getDescription());

		// Depot, driver, truck, packing day, sort batch definition and route manager are optional
		// and stored as SQL NULL when absent. Plant, driving day, delivery scheme and district
		// plant are required here and are dereferenced without a null check.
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
		// The user stored is the one performing the update, not the user recorded on the business
		// object.
		stmt.setLong(idx++, aSysUserID);
		// The audit timestamp is taken from the application server clock at store time, not from
		// any value on the route.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(idx++, aBussObj.getPutUpReportPerCustomer());
		// Boolean flags are persisted as "Y"/"N" text; the loading side has to read the same two
		// values.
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

		// The last placeholder is the WHERE ROUTE_ID of STORE; idx is not incremented because no
		// parameter follows it. STORE has 44 SET columns, so the ID lands at index 45.
		stmt.setLong(idx, aBussObj.getID());

		final int rows = stmt.executeUpdate();

		// Zero updated rows means no ROUTE row has this ROUTE_ID, so it is reported as
		// SQLException with vendor code 1403 rather than passing silently.
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	protected void actionsAfterCreatePO(Route po) throws ServerArchipelException {
		// creates the linked RouteExtraInfo if the CombinedRouteLogistics module exists and RouteExtraInfo is not null
		// or if the RouteAssistant module exists and settlement is active
		if ((systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS) && po.getRouteExtraInfo() != null) ||  (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT)
				&& systemSettingsAndModulesMgr.isSettlementActive(getSession())) ) { 
			// The extra info shares the route's primary key, so the ID must be copied before it is
			// created. In the RouteAssistant branch the extra info is not checked for null here,
			// so a route created there without extra info fails at this line.
			po.getRouteExtraInfo().setID(po.getID());
			genericCreate(po.getRouteExtraInfo());
		}

		// Flex fields are written on every create and store, regardless of modules, under the
		// fixed entity name "Route".
		dialogFlexFieldPDHelper.storeFlexFields(po, "Route");
	}

	@Override
	protected void actionsAfterStorePO(Route po) throws ServerArchipelException {
		// Unlike creation, this condition does not require extra info for CombinedRouteLogistics;
		// the null case is handled inside by unlinking instead.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS)
				|| (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT)
						&& systemSettingsAndModulesMgr.isSettlementActive(getSession()))
		) {
			if (po.getRouteExtraInfo() != null) {
				po.getRouteExtraInfo().setID(po.getID());
				// check if it needs creation or modification
				if (pdRouteExtraInfo.existsRouteExtraInfo(po.getID())) {
					genericStore(po.getRouteExtraInfo());
				} else {
					genericCreate(po.getRouteExtraInfo());
				}
			} else if (!po.isMainRoute()) {
				// unlink from the main route
				pdRouteExtraInfo.unlinkFromMainRoute(po.getID());
			}

		}

		dialogFlexFieldPDHelper.storeFlexFields(po, "Route");

	}

	@Override
	public List<Route> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		// The search field uses the same selection as the generic collection query, with no extra
		// filtering.
		return getCollection(sc);
	}
}
