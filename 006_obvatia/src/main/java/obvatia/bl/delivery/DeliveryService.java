/*
 * Handles the delivery side of the server. It finds or creates route stops for packing notes and
 * client delivery notes. It generates delivery notes from delivery scans, work orders, weighing
 * tickets and cleanroom batches, and groups packing notes into consignment notes and bulk notes.
 * It also adjusts sort batches, standard delivery lines, unique items and containers when delivery
 * schemes change or scans are undone. Data is read and written through the persistence delegate
 * fields, larger jobs go to beans fetched with Main.getBean (DeliveryNoteGenerator,
 * StraightEvenReturnProcessing, PackingNoteProcessor and others), and many branches depend on
 * system settings, licensed modules and the current session. Several public methods catch
 * exceptions and hand them to ExceptionHandlerServer, then return null, an empty list or an error
 * list, so callers must inspect the result.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.applicationaccess.PDWorkstationPLCConfig;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDPlantDeptPerCustAct;
import obvatia.dal.customer.PDPlantDeptPerCustActDept;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDContainerType;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartCycle;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPickedUpContainers;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchContents;
import obvatia.dal.delivery.PDSortBatchDefinition;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDUniqueCurtain;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDDepot;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDRegistrationUnit;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SortingColor;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.time.LocalDate;
import java.util.stream.Collectors;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.product.WeighingCategoryLink;
import java.util.Map;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.Session;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Optional;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ExceptionHandler;
import obvatia.util.StringAsNumber;
import java.time.LocalDateTime;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.ors.CRBCustomerStatus;
import obvatia.bl.ors.DTOCleanroomInfo;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.ors.CleanroomBatchPDHelper;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.util.ABSServerUtils;
import java.text.SimpleDateFormat;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import java.util.HashSet;
import java.util.Set;
import obvatia.callback.CallbackObject;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.util.ProcessCancelledException;

/**
 * Spring service whose fields are persistence delegates for the tables it touches, plus the
 * session manager, the status and stay cache, the database settings cache and the settings and
 * modules manager. No method assigns these fields, so the bean keeps no per-call state in fields;
 * request data travels through arguments and the current session.
 */
@Service
public class DeliveryService extends GenericService
{
	// PersistenceDelegates
	private PDStatus pdStatus;
	private PDConsignmentNote pdConsignmentNote;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDWeighingTicket pdWeighingTicket;
	private PDWeighingTicketLine pdWeighingTicketLine;
	private PDWeighingHistory pdWeighingHistory;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDProduct pdProduct;
	private PDBusinessUnit pdBusinessUnit;
	private PDPlant pdPlant;
	private PDWeighingCategory pdWeighingCategory;
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private PDRoute pdRoute;
	private PDRouteStop pdRouteStop;
	private PDStop pdStop;
	private PDNonBusinessDay pdNonBusinessDay;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDRouteControl pdRouteControl;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDDepot pdDepot;
	private PDContainer pdContainer;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDDeliveryScan pdDeliveryScan;
	private PDTransportArticle pdTransportArticle;
	private PDSortBatchDefinition pdSortBatchDefinition;
	private PDSortBatch pdSortBatch;
	private PDSortBatchContents pdSortBatchContents;
	private PDOptimaHistory pdOptimaHistory;
	private PDCommunicationMethod pdCommunicationMethod;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	private PDCustomerActivities pdCustomerActivities;
	private PDContainerScan pdContainerScan;
	private PDPickedUpContainers pdPickedUpContainers;
	private PDContainerType pdContainerType;
	private PDUniqueItem pdUniqueItem;
	private PDReasonCode pdReasonCode;
	private PDUniqueORPack pdUniqueORPack;
	private PDCleanroomBatch pdCleanroomBatch;
	private PDCleanroomBatchContent pdCleanroomBatchContent;
	private PDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private PDCleanCountDelivery pdCleanCountDelivery;
	private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
	private PDPackingNoteBox pdPackingNoteBox;
	private PDWorkstationPLCConfig pdWorkstationPLCConfig;
	private PDExchangeCartCycle pdExchangeCartCycle;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDExchangeCart pdExchangeCart;
	private PDExchangeCartReplacement pdExchangeCartReplacement;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDCustomerProcessList pdCustomerProcessList;
	private PDBatchJobContent pdBatchJobContent;
	private PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	private PDPlantDeptPerCustActDept pdPlantDeptPerCustActDept;
	private PDWEBUserCustomer pdWEBUserCustomer;
	/**
	 * Used only to build a dummy session for another processing business unit in
	 * createDummySessionForDeliveryNoteProcessing.
	 */
	private ServerSessionMgr serverSessionMgr;
	private PDDeliveryVariations pdDeliveryVariations;
	/**
	 * Source of status IDs looked up by type, code and session locale (for example PN with 10, 20,
	 * 25, 30 and 40) and of stay IDs, so the status table need not be queried each time.
	 */
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Answers module checks (INTERNALCALC, SORTINGSYSTEM, DISPATCHCARDS, CONTAINERBILLING and
	 * others) and reads the named int, boolean, float and string settings that steer most branches
	 * below.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDRegistrationUnit pdRegistrationUnit;
	private PDUniqueCurtain pdUniqueCurtain;
	private PDStandardDelivery pdStandardDelivery;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDQualityGrade pdQualityGrade;

	/**
	 * Used only from handleContainerChargeAndRent, which runs only when the CONTAINERBILLING
	 * module is present, to create or update container rent and charge at delivery.
	 */
	private ContainerBillPerCustomerProcessing containerBillPerCustomerProcessing;

/**
 * Shorthand that passes no preset route stop, so determineStop looks the route stop up from the
 * customer's delivery scheme.
 */
public void determineAndFillStop(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, boolean createStopIfMissing) throws ServerArchipelException
{
	determineAndFillStop(proxyPL, po, rc, createStopIfMissing, null);
}

/**
 * Two steps in a fixed order: determineStop picks, and may create, the stop on route control rc;
 * fillRouteAndStopInfo then copies stop, stop number, route and route control onto the note. When
 * determineStop returns null the note is left as it was.
 */
public void determineAndFillStop(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, boolean createStopIfMissing, RouteStop routeStop) throws ServerArchipelException
{
	Stop stop = determineStop(po, rc, createStopIfMissing, routeStop);

	fillRouteAndStopInfo(proxyPL, po, rc, stop);
}

/**
 * Shorthand for determineStop with no preset route stop.
 */
public Stop determineStop(PersistentObject po, RouteControl rc, boolean createStopIfMissing) throws ServerArchipelException
{
	return determineStop(po, rc, createStopIfMissing, null);
}

/**
 * Resolves the Stop on route control rc for a PackingNote or ClientDeliveryNote; any other
 * non-null object gives null. Candidates are searched in three tiers: stops under the scheme route
 * stop for the note's delivery point; stops under the route stop found with delivery point -2;
 * and, only if that second lookup found no route stop, any normal or moved-in stop of rc. The
 * first candidate after sorting wins. Failing that, a stop may be created from the route stop, or
 * a Stop with ID -1 carrying only the route stop number is returned; without a route stop the
 * result is null.
 */
public Stop determineStop(PersistentObject po, RouteControl rc, boolean createStopIfMissing, RouteStop routeStop) throws ServerArchipelException
{
	ArrayList allStops = null;
	RouteStop rs = null;
	RouteStop rs2 = null;
	// Fetched per call from the application context; it supplies the route stop of the customer
	// for the delivery date and the route of rc.
	DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
	BusinessUnit processBU = null;
	Customer customer = null;
	DeliveryPoint deliveryPoint = null;
	Date deliveryDate = null;

	if (po != null)
	{
		if (po instanceof PackingNote pn)
		{
			processBU = pn.getProcessBU();
			customer = pn.getCustomer();
			deliveryPoint = pn.getDeliveryPoint();
			deliveryDate = pn.getDeliveryDate();
		}
		else if (po instanceof ClientDeliveryNote cdn)
		{
			processBU = cdn.getProcessBU();
			customer = cdn.getCustomer();
			deliveryPoint = cdn.getDeliveryPoint();
			deliveryDate = cdn.getDeliveryDate();
		}
		else
		{
			return null;
		}
	}

	// determine the route stop
	if (routeStop == null)
	{
		// With the INTERNALCALC module and a known plant on the processing business unit, the
		// lookup is narrowed to that plant; otherwise the overload without plant is used. A
		// missing delivery point is passed as -1 in both.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && processBU != null && processBU.getPlant() != null)
		{
			rs = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1L, processBU.getPlant(), rc.getRoute().getID());
		}
		else
		{
			rs = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1L, rc.getRoute().getID());
		}
	}
	else
	{
		// A route stop handed in by the caller skips the delivery scheme lookup completely and is
		// also the one a new stop would copy from.
		rs = routeStop;
	}

	// try to load a stop with the right values
	allStops = pdStop.getStopsPerRouteStop(rs == null ? -1L : rs.getID(), rc.getID(), customer.getID(), deliveryPoint == null ? -1L : deliveryPoint.getID());

	// Second tier: rs2 comes from the customer's route stop looked up with delivery point -2, but
	// the stop query still filters on the note's own delivery point, or -1 when it has none.
	if (allStops == null || allStops.isEmpty())
	{
		// no stops found, retry with the customer's route stop looked up with delivery point -2
		rs2 = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), -2L, rc.getRoute().getID());

		allStops = pdStop.getStopsPerRouteStop(rs2 == null ? -1L : rs2.getID(), rc.getID(), customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1L);
		// Third tier runs only when the -2 lookup yielded no route stop at all; if rs2 exists but
		// has no stops, allStops stays empty and this query is skipped.
		if (rs2 == null && (allStops == null || allStops.isEmpty()))
		{
			allStops = pdStop.getNormalOrMovedInStopsPerRouteControl(rc.getID(), customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1L);
		}
	}

	Stop stop = null;
	// no stop is created when the route belongs to another plant than the processing business unit
	long routePlantID = -1L;
	// Plant of rc's route, read from ROUTE.PLANT_ID; any failure of that lookup leaves -1, which
	// disables the plant comparison below.
	try
	{
		routePlantID = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "PLANT_ID", Long.valueOf(rc.getRoute().getID()));
	}
	catch (Exception e)
	{
		routePlantID = -1L;
	}
	// A route owned by a different plant than the processing business unit's plant never gets a
	// new stop here, although an existing stop is still used. Example: route plant 3 and
	// processing plant 5 turn createStopIfMissing off.
	if (routePlantID != -1L && processBU != null && processBU.getPlant() != null  &&  routePlantID != processBU.getPlant().getID())
	{
		createStopIfMissing = false;
	}

	if (allStops != null && !allStops.isEmpty())
	{
		// Several stops can match; sorting with Stop.MyStopComparator and taking the first makes
		// the choice repeatable between calls.
		Collections.sort(allStops, new Stop.MyStopComparator());
		stop = (Stop) allStops.get(0);
	}
	// no stop found, create one
	else if (createStopIfMissing && rs != null)
	{
		// The new stop takes delivery point, contact person, stop type, delivery fee and route
		// list instructions from the route stop, and starts with stop number 0.
		stop = new Stop();
		stop.setRouteControl(rc);
		stop.setRouteStop(rs);
		stop.setCustomer(customer);
		stop.setStopNumber(0);
		stop.setDeliveryPoint(rs.getDeliveryPoint());
		stop.setContactPerson(rs.getContactPerson());
		stop.setStopType(rs.getStopType());
		stop.setDeliveryFee(rs.getDeliveryFee());
		stop.setRouteListInstructions(rs.getRoutListInstructions());
		// keep the route stop's number only when no stop of this route control uses it yet
		try
		{
			HelperService.getIDByCode("STOP", "STOP_ID", "ROUTECONTROL_ID", Long.valueOf(rc.getID()), "STOPNUMBER", Long.valueOf(rs.getStopNumber()));
		}
		catch (ExhaustedResultSetException e)
		{
			// Reached only when no STOP row of this route control already has that number; when
			// one does, no exception occurs and the new stop keeps number 0.
			stop.setStopNumber(rs.getStopNumber());
		}
		// The stop is written at once and receives its generated ID, so fillRouteAndStopInfo later
		// reloads it as a stored stop with status handling.
		stop.setID(pdStop.create(stop, false));
	}

	// Placeholder Stop with ID -1, never stored; fillRouteAndStopInfo copies only its stop number
	// onto the note.
	if (stop == null && rs != null)
	{
		stop = new Stop(-1L);
		stop.setStopNumber(rs.getStopNumber());
	}

	return stop;
}

/**
 * Copies route data from stop onto the note. A stored stop (ID above 0) is reloaded and its status
 * chooses the outcome: 0, 3 and 4 keep the stop with rc and rc's route; 1 clears stop, number,
 * route and route control and reports msgStopCancelled; 2 switches to the stop's move-to stop with
 * its route control and route; any other status writes nulls and 0 because the locals keep their
 * defaults. The ID -1 placeholder sets only the stop number; other IDs and null arguments change
 * nothing.
 */
private void fillRouteAndStopInfo(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, Stop stop) throws ServerArchipelException
{
	if (stop == null || po == null)
	{
		return;
	}

	// Resource bundle in the session language; here it is needed only for the cancelled-stop
	// message.
	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(this.getSession().getCurrentLanguage().getCode()));

	Stop newStop = null;
	int newStopNumber = 0;
	RouteControl newRouteControl = null;
	Route newRoute = null;

	if (stop.getID() > 0L)
	{
		pdStop.load(stop);
		// Linking a packing note resets the stop's services flag from 1 to 0 and stores the stop
		// before the status switch; client delivery notes leave the flag alone.
		if (po instanceof PackingNote && stop.getServices() == 1)
		{
			stop.setServices(0);
			pdStop.store(stop);
		}

		switch (stop.getStatus())
		{
			case 0:
			case 3:
			case 4:
				newStop = stop;
				newStopNumber = stop.getStopNumber();
				newRoute = rc.getRoute();
				newRouteControl = rc;
				break;
			case 1:
				newStop = null;
				newStopNumber = 0;
				newRoute = null;
				newRouteControl = null;
				if (proxyPL != null)
				{
					proxyPL.setMessage(res.getString("msgStopCancelled"));
				}
				break;
			case 2:
				newRouteControl = stop.getMoveToStop().getRouteControl();
				newStop = stop.getMoveToStop();
				newStopNumber = stop.getMoveToStop().getStopNumber();
				// The move-to stop's route control is loaded so that its route is available on the
				// following line.
				pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
				newRoute = stop.getMoveToStop().getRouteControl().getRoute();
				break;
			default:
				break;
		}

		if (po instanceof PackingNote pn)
		{
			pn.setStop(newStop);
			pn.setStopNumber(newStopNumber);
			pn.setRoute(newRoute);
			pn.setRouteControl(newRouteControl);
		}
		else if (po instanceof ClientDeliveryNote cdn)
		{
			cdn.setStop(newStop);
			cdn.setStopNumber(newStopNumber);
			cdn.setRoute(newRoute);
			cdn.setRouteControl(newRouteControl);
		}
	}
	else if (stop.getID() == -1L)
	{
		// For the ID -1 placeholder only the placeholder's stop number is written.
		if (po instanceof PackingNote)
		{
			((PackingNote) po).setStopNumber(stop.getStopNumber());
		}
		else if (po instanceof ClientDeliveryNote)
		{
			((ClientDeliveryNote) po).setStopNumber(stop.getStopNumber());
		}
	}
}

/**
 * Generates delivery notes from delivery scans for the TSPacking dialog with the given selection
 * and delivery date; finalize is passed through to the generator. Returns false only when
 * generation threw ServerArchipelException and the scan's out-scan-no-delivery column was then set
 * to 1 and committed. If that update fails, or any other exception occurs, the error is handled
 * and true is returned.
 */
public boolean generateDeliveryNotesForPackingTS(Boolean finalize, DeliveryScan ds, ArrayList routeControls, ArrayList customers, List<DepartmentLink> departments, ArrayList distributionPoints, Date param_date) throws ServerArchipelException
{
	ArrayList errors = new ArrayList();

	DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);

	PropertiesChecked dnpProp = new PropertiesChecked(null);
	dnpProp.setProperty("dialogCode", "TSPacking");
	dnp.initialize(dnpProp);
	try
	{
		PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
		// Workstations whose delivery-note-all-plant-departments value is 1 pass -1 instead of
		// their own plant department ID.
		pnlpo.setProcessingPlantDepartmentID(this.getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1L : this.getSession().getWorkstation().getPlantDepartment().getID());

		DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
		po.setDeliveryDate(param_date);

		errors = dnp.generateFromDeliveryScans(null, routeControls, customers, departments, distributionPoints, null, 1, finalize.booleanValue(), 0, null, null, -1L, null, null, po, pnlpo);
	}
	catch (ServerArchipelException ex)
	{
		try
		{
			// The scan is identified by its business unit, unique item and scan timestamp;
			// Transaction.commit makes the flag permanent before false is returned.
			pdDeliveryScan.updateDS_Outscannodelivery(ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp(), 1);
			Transaction.commit();
			return false;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return true;
		}
	}
	catch (Exception e)
	{
		// Joins the collected error strings, one per line, and logs them before the exception
		// itself is handled.
		StringBuilder errorMessages = new StringBuilder("");
		Iterator iterator = errors.iterator();
		while (iterator.hasNext())
		ABSStringUtils.concatenateStringsToStringBuilder(errorMessages, new String[] { (String) iterator.next(), "\n" });
		ExceptionHandlerServer.addToLog(errorMessages.toString());
		ExceptionHandlerServer.handle(e);
	}
	return true;
}

/**
 * Looks up the PRODUCTLISTPERDISTRIBPOINT row for distribution point, product, size and finishing
 * method, then asks the rental quantity adjustment delegate for the rent amount valid on
 * checkRQADate.
 */
public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, Date checkRQADate) throws ServerArchipelException
{
	long plpdpID = 0L;
	try
	{
		// toLong with default 0 turns a missing value into 0; a failed lookup is swallowed below,
		// so 0 is then passed on as the ID.
		plpdpID = ABSNumberUtils.toLong(HelperService.getObjectByCode("PRODUCTLISTPERDISTRIBPOINT", "PRODUCTLISTPERDISTRIBPOINT_ID", 2, new String[] { "DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" }, new Long[] { dipID, productID, sizeDefinitionID, finishingMethodID }), 0L);
	}
	catch (ServerArchipelException ex)
	{}

	return pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdpID, checkRQADate);
}

/**
 * Creates delivery notes for one work order through DeliveryNoteGenerator. Any exception is
 * written to the progress listener, handled and turned into an empty list, so an empty result can
 * mean either failure or no notes.
 */
public List<PackingNote> generateDeliveryNotesFromWorkOrder(ProxyCallbackProgressListener proxyPL, WorkOrderForDeliveryNoteGeneration wopo, boolean throwRCLockedException) throws ServerArchipelException
{
	try
	{
		if (wopo.getWorkOrder().getOrigin() == 0)
		{
			// A work order with origin 0 in memory has its origin read again from WORKORDER; the
			// numeric column comes back as BigDecimal, hence the cast before intValue.
			int origin = ((BigDecimal) HelperService.getObjectByCode("workorder", "origin", 1, new String[] { "workorder_id" }, new Object[] { Long.valueOf(wopo.getWorkOrder().getID()) })).intValue();
			wopo.getWorkOrder().setOrigin(origin);
		}

		// create Delivery Note
		DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);

		PropertiesChecked prop = new PropertiesChecked(null);
		// throwRCLockedException is an initialization property, so it must be set before
		// dnp.initialize runs.
		prop.setBooleanProperty("throwRCLockedException", throwRCLockedException);
		dnp.initialize(prop);
		return dnp.generate(proxyPL, wopo);
	}
	catch (Exception e)
	{
		if (proxyPL != null)
		{
			proxyPL.setMessage("Error: " + e.getMessage());
		}
		ExceptionHandlerServer.handle(e);
		return Collections.emptyList();
	}
}

  //endregion

  //region Methods

  public SortingColor createBatchJobContentAndCpl(CleanCountDelivery ccd, boolean manualDeliveryDate)
          throws ServerArchipelException {

    // Links a clean count delivery to the session's current batch job: finds the BATCHJOBCONTENT
    // row for that batch job and the distribution point's department, stores its ID on the
    // department, and lets scanService create the content and customer process list. Returns null
    // when no batch job is current.
    if (getSession().getCurrentBatchJob() == null) {
      return null;
    }
    pdDistributionPoint.loadInfo(ccd.getDistributionPoint());
    Department dep = ccd.getDistributionPoint().getDepartment();
    pdDepartment.loadInfo(ccd.getDistributionPoint().getDepartment());

    long id = 0;
    try {
      // A missing row is only logged; the department then carries batch job content ID 0 into
      // scanService.
      id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID",
              "BATCHJOB_ID", getSession().getCurrentBatchJob().getID(),
              "DEPARTMENT_LINK_ID", dep.getID());
    } catch (ExhaustedResultSetException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    }
    dep.setBatchJobContentID(id);
    // A manual delivery date keeps the clean count's own date. Otherwise the next delivery date
    // from today with a route stop for the customer, department and delivery point is used,
    // falling back to the clean count's date when none is found.
    if (manualDeliveryDate) {
      return scanService
              .createBatchJobContentAndCpl(dep, ccd.getDeliveryDate());
    } else {
      Date date = contractService
              .getNextDeliveryDateWithRouteStop(
                      java.sql.Date.valueOf(LocalDate.now()), dep.getCustomer().getID(),
                      dep.getID(), 0,
                      true, ccd.getDistributionPoint().getDeliveryPoint().getID());
      return scanService.createBatchJobContentAndCpl(dep,
              date == null ? ccd.getDeliveryDate() : date);
    }
  }

  public void createOptimaHistory(Product product, double quantity, boolean increase)
          throws ServerArchipelException {
    // Converts quantity into an optima figure by dividing by the product's optima factor and
    // rounding to 3 decimals; a factor of 0 yields 0. Example: quantity 10 and factor 4 give 2.5.
    double optimaFigure = 0;
    if (product.getOptimaFactor() != 0) {
      optimaFigure = ABSNumberUtils.round(quantity / product.getOptimaFactor(), 3);
    }
    // The history row is keyed by the current batch job's plant department, the workstation and
    // today's date; loadInfo fills in the stored quantity, so a current batch job is required.
    OptimaHistory oh = new OptimaHistory();
    oh.setPlantDepartment(getSession().getCurrentBatchJob().getPlantDepartment());
    oh.setWorkstation(getSession().getWorkstation());
    oh.setDeliveryDate(Date.valueOf(LocalDate.now()));
    try {
      pdOptimaHistory.loadInfo(oh, false);
      // Increase adds the figure to the stored quantity, otherwise it is subtracted, and the row
      // is stored.
      if (increase) {
        oh.setQuantity(oh.getQuantity() + optimaFigure);
      } else {
        oh.setQuantity(oh.getQuantity() - optimaFigure);
      }
      pdOptimaHistory.store(oh);
    } catch (NoDataFoundException e) {
      // No row yet for today: only an increase creates one with the figure as its quantity; a
      // decrease without a row does nothing.
      if (increase) {
        oh.setQuantity(optimaFigure);
        pdOptimaHistory.create(oh);
      }
    }
  }

  public void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeID,
      long finishingMethodID, int qty, Date date) throws ServerArchipelException {

    // Checks an on-site increase of qty against the circulating inventory of today's product list
    // entry, only for billing method 3 with inventory billing type 0. The exception message is the
    // room left. Example: circulating 20, on site 15 and qty 8 give 23 > 20, so it throws with
    // message 5.
    ProductListPerCustomer plpc = pdProductListPerCustomer
        .getProductListPerCustomer(java.sql.Date.valueOf(LocalDate.now()), customerID, productID,
            sizeID, finishingMethodID);
    if (plpc != null) {
      if (plpc.getBillingMethod() == 3
          && plpc.getInventoryBillingType() == 0) {
        long qtyOnSite = pdOnSiteInventoryAdjustment
            .getOnSiteInvQuantityPerPLPC(plpc.getID(), date);
        if (qtyOnSite + qty > plpc.getInventoryInCirc()) {
          throw new ServerArchipelException(
              String.valueOf(plpc.getInventoryInCirc() - qtyOnSite), "");
        }
      }
    }
  }

  public void checkOnSiteInvLimit(long customerID, long productID, long sizeID,
      long finishingMethodID, int qty, Date date) throws ServerArchipelException {

    // Only products with type of merchandise 1 are limited here; any other type returns at once.
    if (pdProduct.getTypeOfMerchandise(productID) != 1) {
      return;
    }

    ProductListPerCustomer plpc = pdProductListPerCustomer
        .getProductListPerCustomer(java.sql.Date.valueOf(LocalDate.now()), customerID, productID,
            sizeID, finishingMethodID);
    // Applies to billing method 1 without per-week changes; the limit is the fixed rent quantity
    // on date. Example: 8 on site, qty 3 and fixed rent 10 give 11 > 10, so it throws with message
    // 2, the quantity still allowed.
    if (plpc != null && plpc.getBillingMethod() == 1
        && !plpc.isChangesPerWeek()) {
      long qtyOnSite = pdOnSiteInventoryAdjustment
          .getOnSiteInvQuantityPerPLPC(plpc.getID(), date);
      long fixedRentQty = pdProductListPerCustomer
          .getFixedRentQuantity(date, plpc.getCustomer().getID(),
              plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
              plpc.getFinishingMethod().getID(), true);
      if (qtyOnSite + qty > fixedRentQty) {
        throw new ServerArchipelException(String.valueOf(fixedRentQty - qtyOnSite), "");
      }
    }
  }

  public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID,
      Date deliveryDate) throws ServerArchipelException {

    // Returns true at the first line with a non-zero delivered amount whose product list entry
    // valid on deliveryDate has a soil count method above 0; lines with zero delivered amount are
    // skipped, and a null line list gives false.
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("packingnote_id", 1, Long.valueOf(packingNoteID), 9);
    ArrayList lines = pdPackingNoteLine.getCollection(sc);
    if (lines != null) {
      Iterator it = lines.iterator();
      while (it.hasNext()) {
        PackingNoteLine pnl = (PackingNoteLine) it.next();
        if (pnl.getDeliveredAmount() == 0) {
          continue;
        }
        ProductListPerCustomer plpc = pdProductListPerCustomer
            .getProductListPerCustomerLoadInfo(deliveryDate, customerID, pnl.getProduct().getID(),
                pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        if (plpc != null && plpc.getSoilCountMethod() > 0) {
          return true;
        }
      }
    }

    return false;
  }

  public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID,
      long deliveryPointID) throws ServerArchipelException {

    // Removes one delivery day of a customer's delivery scheme. Standard delivery lines of that
    // day are handled first: lines not yet active lose the day or are removed; running lines are
    // split when the scheme keeps other days, or end yesterday when it was the only day. Then the
    // scheme day, the customer delivery days, auto-soil quantities (when AUTOSOIL is 1) and the
    // route stops are removed, in that order.
    CustomerDeliverySchemePerWeek csdw = pdCustomerDeliveryScheme
        .getCustomerDeliverySchemePerWeek(customerID, deliverySchemeID);
    // More than one day in the weekly scheme means running lines must continue for the remaining
    // days; with a single day the running line simply ends.
    boolean hasMoreDays = (csdw.getAllDays() != null && csdw.getAllDays().size() > 1);
    java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
    Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);
    List<StandardDeliveryLine> standardDeliveries = pdStandardDeliveryLine
        .getStandardDeliveriesForDeliverySchemeAndDay(
            customerID, deliverySchemeID, dayID, deliveryPointID);
    for (StandardDeliveryLine sdl : standardDeliveries) {
      // compareSQLDates(today, active) <= 0 means the line starts today or later, so it has no
      // history yet and can be changed or deleted in place.
      if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) <= 0) {
        updateOrRemoveFutureSDL(new Day(dayID), sdl);
      } else if (hasMoreDays
          && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
        // Running line that is still active after today: history up to yesterday is kept and a
        // copy without this day continues from today.
        createNewSDLInFutureForRemainingDeliveryDays(currentDate, yesterday, new Day(dayID), sdl);
      } else if (!hasMoreDays
          && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
        // Only day of the scheme: the running line ends yesterday. Lines already inactive before
        // today match none of the branches and stay unchanged.
        sdl.setDateInactive(yesterday);
        pdStandardDeliveryLine.store(sdl);
      }
    }

    pdCustomerDeliveryScheme.removeCustomerDeliveryScheme(customerID, dayID, deliverySchemeID);
    pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(customerID, -1L);

    int autoSoilsystemSetting = 0;
    try {
      // A missing or unreadable AUTOSOIL setting is logged and treated as 0, so auto-soil
      // quantities are then kept.
      autoSoilsystemSetting =
              systemSettingsAndModulesMgr.getIntSettingValue("AUTOSOIL");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      autoSoilsystemSetting = 0;
    }
    if (autoSoilsystemSetting == 1) {
      pdAutoSoilQuantity.removeASQOnDeleteCustomerDeliveryDay(customerID, dayID);
    }

    // Route stops of the customer, day and scheme are removed last, after lines and delivery days.
    pdCustomerDeliveryScheme.deleteRouteStops(customerID, dayID, deliverySchemeID);
  }

  public void updateSDLsForDepartment(long departmentID,
      List<Day> deletedDepartmentDeliveryDays) throws ServerArchipelException {

    // For each delivery day removed from a department, adjusts that department's standard delivery
    // lines for the day; days without lines are skipped.
    for (Day removedDay : deletedDepartmentDeliveryDays) {
      List<StandardDeliveryLine> standardDeliveries = pdStandardDeliveryLine
          .getStandardDeliveriesLinesForDepartment(departmentID, removedDay.getID());
      if (standardDeliveries.isEmpty()) {
        continue;
      }

      updateSDLsWhenDeliveryDayIsRemoved(removedDay, standardDeliveries);
    }
  }

  public List<Day> getRemovedDeliveryDays(Department dept) throws ServerArchipelException {

    // Days the customer visits this department minus the department's current delivery days,
    // leaving the days it no longer has. Example: visit days 1, 3 and 5 with department days 1 and
    // 5 give [3]. removeAll compares with Day.equals.
    List<Integer> customerDeliveryDaysID = pdCustomer
        .getVisitDaysOfCustomer(dept.getCustomer().getID(), dept.getID(), -1);
    List<Day> customerDeliveryDays = customerDeliveryDaysID.stream()
        .map(Day::new).collect(Collectors.toList());
    customerDeliveryDays.removeAll(dept.getAllDeliveryDays());
    return customerDeliveryDays;
  }

  //region Helper methods

  private void updateSDLsWhenDeliveryDayIsRemoved(Day removedDay,
      List<StandardDeliveryLine> standardDeliveries)
      throws ServerArchipelException {

    // Same split as deleteDeliveryScheme, except that whether other days remain is judged per line
    // from its amounts: more than one amount entry splits the line, one or none ends it yesterday.
    java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
    Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);
    for (StandardDeliveryLine sdl : standardDeliveries) {
      if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) <= 0) {
        updateOrRemoveFutureSDL(removedDay, sdl);
      } else if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0
          && sdl.getAllAmounts() != null && sdl.getAllAmounts().size() > 1) {
        createNewSDLInFutureForRemainingDeliveryDays(currentDate, yesterday, removedDay, sdl);
      } else if ((sdl.getAllAmounts() == null || sdl.getAllAmounts().size() <= 1)
          && ABSDateUtils
          .compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
        sdl.setDateInactive(yesterday);
        pdStandardDeliveryLine.store(sdl);
      }
    }
  }

  private void updateOrRemoveFutureSDL(Day day, StandardDeliveryLine sdl)
      throws ServerArchipelException {

    // Drops the day's amount from a line that is not active yet; a line with no amounts left is
    // deleted, otherwise it is stored with the remaining days.
    if (sdl.getAllAmounts() != null) {
      sdl.getAllAmounts().remove(day);
    }
    if (sdl.getAllAmounts() == null || sdl.getAllAmounts().isEmpty()) {
      pdStandardDeliveryLine.remove(sdl.getID());
    } else {
      pdStandardDeliveryLine.store(sdl);
    }
  }

  private void createNewSDLInFutureForRemainingDeliveryDays(Date currentDate, Date yesterday,
      Day day, StandardDeliveryLine sdl)
      throws ServerArchipelException {

    java.sql.Date endDate = sdl.getDateInactive();
    sdl.setDateInactive(yesterday);
    pdStandardDeliveryLine.store(sdl);
    sdl.setDateActive(currentDate);
    sdl.setDateInactive(endDate);
    if (sdl.getAllAmounts() != null) {
      sdl.getAllAmounts().remove(day);
    }
    pdStandardDeliveryLine.create(sdl);
  }

  /**
   * Delegates to StraightEvenReturnProcessing with false as the third argument.
   */
  public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException {
    StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
    straightEvenReturnProcessing.processDeliveriesAndPickUps(routeControl, allDeliveriesAndPickUps, false);
  }

  public void processDeliveriesAndPickUps(RouteControlsArray routeControls, List allDeliveriesAndPickUps) throws ServerArchipelException {
    // Route controls are handled one after another, each with only its own lines; firstCycle is
    // true just for the first one and is passed with the ROUTEASSISTANTPDS module flag to
    // getLinesForRouteControl.
    if (routeControls == null || routeControls.getRouteControls() == null) {
      return;
    }
    boolean hasModuleROUTEASSISTANTPDS = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTPDS);

    try {
      Iterator it = routeControls.getRouteControls().iterator();

      RouteControl routeControl = null;
      ArrayList lines = null;
      boolean firstCycle = true;
      while (it.hasNext()) {
        routeControl = (RouteControl) it.next();
        lines = StraightEvenReturnProcessing.getLinesForRouteControl(allDeliveriesAndPickUps, routeControl.getID(), firstCycle, hasModuleROUTEASSISTANTPDS);
        processDeliveriesAndPickUps(routeControl, lines);
        firstCycle = false;
      }

    } catch (RecordChangedException ex) {
      // A record changed by someone else is rethrown with the Packingnote_is_locked text and its
      // update info; any other exception is handled and not thrown.
      throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }

  public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id) throws ServerArchipelException {
    // Collects the lines of every route control and sets that route control on each kept line.
    // With onlySoilCounted, lines without a soil count line are removed first. Returns null for
    // missing input and after any exception.
    if (routeControls == null || routeControls.getRouteControls() == null) {
      return null;
    }
    try {
      ArrayList allDeliveriesAndPickUp = new ArrayList();
      Iterator it = routeControls.getRouteControls().iterator();
      while (it.hasNext()) {
        RouteControl routeControl = (RouteControl) it.next();
        ArrayList lines = getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id);
        if (lines != null) {
          Iterator itLines = lines.iterator();
          while (itLines.hasNext()) {
            DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines.next();
            if (onlySoilCounted && deliveryOrPickUp.getSoilCountLine() == null) {
              itLines.remove();
            } else {
              deliveryOrPickUp.setRouteControl(routeControl);
            }
          }
          allDeliveriesAndPickUp.addAll(lines);
        }
      }
      return allDeliveriesAndPickUp;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }

  /**
   * Same as the overload above, but forwards checkOnPLPCEndDate to the per-route-control lookup.
   */
  public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException {
    if (routeControls == null || routeControls.getRouteControls() == null) {
      return null;
    }
    try {
      ArrayList allDeliveriesAndPickUp = new ArrayList();
      Iterator it = routeControls.getRouteControls().iterator();
      while (it.hasNext()) {
        RouteControl routeControl = (RouteControl) it.next();
        ArrayList lines = getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, checkOnPLPCEndDate);
        if (lines != null) {
          Iterator itLines = lines.iterator();
          while (itLines.hasNext()) {
            DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines.next();
            if (onlySoilCounted && deliveryOrPickUp.getSoilCountLine() == null) {
              itLines.remove();
            } else {
              deliveryOrPickUp.setRouteControl(routeControl);
            }
          }
          allDeliveriesAndPickUp.addAll(lines);
        }
      }
      return allDeliveriesAndPickUp;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }

  /**
   * Shorthand with -1 for both the stop and the distribution point IDs.
   */
  public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl) throws ServerArchipelException {
    StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
    return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, -1L, -1L);
  }

  /**
   * Passes false as the fourth argument and forwards checkOnPLPCEndDate.
   */
  public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException {
    StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
    return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, false, false, checkOnPLPCEndDate, null);
  }

  /**
   * Passes true as the fourth argument and false for the end-date check, which the overload above
   * leaves to its caller.
   */
  public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id) throws ServerArchipelException {
    StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
    return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, true, false, false, null);
  }

  public ArrayList getFirstRouteForGarmentsFromToday(long customerID, long deliveryPointID)
      throws ServerArchipelException {

    // Returns a two-element list [RouteStop, Date] for the first date from today on which one of
    // the customer's garment route stops drives and the customer's close status is not 1, 2 or 4;
    // returns null when the customer has no such route stops.
    ArrayList infoRoute = null;
    ArrayList routeStops = pdRouteStop.getRouteStopForCustomerForGarments(customerID, deliveryPointID);

    if (routeStops != null && !routeStops.isEmpty()) {

      java.sql.Date date = java.sql.Date.valueOf(LocalDate.now());
      int dayOfWeek;
      RouteStop rs;

      // Walk forward day by day until a route stop drives on a day the customer is open
      while (true) {
        // Per date, only the first route stop whose route driving day equals that weekday is
        // considered.
        dayOfWeek = ABSDateUtils.getABSDayOfWeek(date);
        rs = null;

        Iterator it = routeStops.iterator();
        while (it.hasNext()) {
          RouteStop rs1 = (RouteStop) it.next();
          if (rs1.getRoute().getDrivingDay().getID() == dayOfWeek) {
            rs = rs1;
            break;
          }
        }
        if (rs != null) {
          int closeStatus = pdNonBusinessDay.getCloseStatusForCustomer(customerID, date);
          if (closeStatus != 1
              && closeStatus != 2
              && closeStatus != 4) {
            infoRoute = new ArrayList();
            infoRoute.add(rs);
            infoRoute.add(date);
            break;
          }
        }
        // Moves to the next day; the search goes on until a matching date breaks out of the loop.
        date = ABSDateUtils.getDatePlusDays(date, 1);
      }
    }

    return infoRoute;
  }

  public void checkCanChangeRouteStopSortBatch(RouteStop routeStop, String msg)
      throws ServerArchipelException {

    // Enforced only when SORTINGSYSTEM or SORTINGSUPPORT is present. The sort batch definition is
    // the route stop's specific one, else its route's; without one nothing is checked. Throws,
    // with msg appended, when the route stop's sort batch for that definition is not yet sorted.
    if (!systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM)
        && !systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT)) {
      return;
    }

    SortBatchDefinition sbd = routeStop.getSpecificSortBatchDefinition();
    if (sbd == null) {
      sbd = routeStop.getRoute().getSortBatchDefinition();
    }
    if (sbd == null) {
      return;
    }

    if (!pdSortBatch.isSortBatchSorted(routeStop.getID(), sbd.getID())) {
      pdSortBatchDefinition.loadInfo(sbd);
      throw new ServerArchipelException(
          getResourceBundle().getString("msgSortBatch") + " "
              + sbd.getBatchNumber() + " "
              + getResourceBundle().getString("msgMustBeSorted") + " " + msg);
    }
  }

	public void moveSortBatchContents(RouteStop fromRouteStop, RouteStop toRouteStop, boolean moveStop) throws ServerArchipelException {
		/*
		 * Get the new sort batches of the source RouteStop and move their contents to a sort batch
		 * of the destination RouteStop:
		 * 1) moveStop == true --> use a new sort batch of the destination stop on the destination date, if any
		 * 2) otherwise --> use the new sort batch of the destination sort batch definition on the
		 *    destination date, or create one
		 */
		SortBatchDefinition oldSortBatchDefinition = fromRouteStop.getSpecificSortBatchDefinition();
		SortBatchDefinition newSortBatchDefinition = toRouteStop.getSpecificSortBatchDefinition();
		
		if (oldSortBatchDefinition == null) { //no specific for first stop, get SBD of Route
			oldSortBatchDefinition = fromRouteStop.getRoute().getSortBatchDefinition();
		}
		if (newSortBatchDefinition == null) {//no specific for last stop, get SBD of Route
			newSortBatchDefinition = toRouteStop.getRoute().getSortBatchDefinition();
		}
		/*
		 * Check the sort batch definitions
		 */
		if (oldSortBatchDefinition == null) {
			// A source without any sort batch definition has nothing to move; a source with one
			// but a destination without one is an error.
			return;
		} else {
			// different route has no sort batch
			if (newSortBatchDefinition == null) {
				throw new ServerArchipelException(
						getResourceBundle().getString("msgSBnotDefinedForRouteStop"));
			}
		}
		// The destination definition is loaded so plant, day, batch number, description and color
		// are at hand when a batch must be found or created.
		pdSortBatchDefinition.loadInfo(newSortBatchDefinition);

		ArrayList sbcs = pdSortBatchContents.getNewSortBatchesForRouteStop(fromRouteStop.getID(),
				null);
		// Contents are walked in list order; a change of sort batch ID marks a new source batch,
		// and only then is the destination date and destination batch determined again.
		if (sbcs != null && !sbcs.isEmpty()) {
			//go across all entries: on a different source sort batch, update the previous source
			// sort batch and determine the destination sort batch
			Customer cust = toRouteStop.getCustomer();
			// The destination customer's inscan-based forecast setting decides in getNoMoved
			// whether forecast counts move at all.
			pdCustomer.loadInfo(cust);
			SortBatch sourceSB = null;
			SortBatch sb = null;
			int noOfItems = 0;
			int noInscanMoved = 0;
			Iterator it = sbcs.iterator();
			while (it.hasNext()) {
				SortBatchContents sbc = (SortBatchContents)it.next();
				if (sourceSB == null || sourceSB.getID() != sbc.getSortBatch().getID()) {
					pdSortBatch.loadInfo(sbc.getSortBatch());
					//determine date of new SB
					Date destDate = determineDestDate(fromRouteStop, toRouteStop, sbc.getSortBatch());
					sb = determineDestSortBatch(moveStop, destDate, toRouteStop, newSortBatchDefinition);
				}
				noOfItems++;
				// Every content row is repointed to the destination sort batch and the destination
				// route stop.
				pdSortBatchContents.updateSortBatchAndRS(sbc.getID(),
						sb.getID(),
						toRouteStop.getID());
				if (sourceSB != null && sourceSB.getID() != sbc.getSortBatch().getID()) {
					//new sort batch, previous gets new number. Determine to be moved overall number --> add/deduct
					int noCMoved = getNoMoved(noOfItems, fromRouteStop.getExpectedSortPercentage(),
							cust.isInscanBasedForecast());
					// The forecast share of the previous source batch is deducted from it and
					// added to the running total that the destination receives.
					pdSortBatch.updateSortBatchMoveStop(sourceSB.getID(),
							-noCMoved);

					noInscanMoved += noCMoved;
					noOfItems = 0;
				}
				sourceSB = sbc.getSortBatch();
			}//while
			//one left out
			int noCMoved = getNoMoved(noOfItems, fromRouteStop.getExpectedSortPercentage(),
					cust.isInscanBasedForecast());
			// After the loop the last source batch is settled, and the destination batch then
			// receives the total deducted from all sources.
			pdSortBatch.updateSortBatchMoveStop(sourceSB.getID(),
					-noCMoved);
			noInscanMoved += noCMoved;

			pdSortBatch.updateSortBatchMoveStop(sb.getID(),
					noInscanMoved);
		}

	}

	/**
	 * Same driving day keeps the source batch date. A later destination weekday adds the
	 * difference. An earlier one adds the difference when the destination day is still after today
	 * this week, else the difference plus 7. Example: from day 5 to day 2 with today day 3: 2 > 3
	 * fails, so the date moves 2 + 7 - 5 = 4 days.
	 */
	private Date determineDestDate(RouteStop fromRS, RouteStop toRS, SortBatch sourceSB) {
		Date destDate = null;
		if (fromRS.getRoute().getDrivingDay().getID() == toRS.getRoute().getDrivingDay().getID()) {
			return sourceSB.getBatchDate();
		} else {
			if (fromRS.getRoute().getDrivingDay().getID() < toRS.getRoute().getDrivingDay().getID()) {
				// add # days
				destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
						(int)toRS.getRoute().getDrivingDay().getID()
						- (int)fromRS.getRoute().getDrivingDay().getID());
			} else {
				int today = ABSDateUtils.getABSDayOfWeek(java.sql.Date.valueOf(java.time.LocalDate.now()));
				if (toRS.getRoute().getDrivingDay().getID() > today) {
					//same week
					destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
							(int)toRS.getRoute().getDrivingDay().getID()
							- (int)fromRS.getRoute().getDrivingDay().getID());
				} else {
					//next week
					destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
							(int)toRS.getRoute().getDrivingDay().getID() + 7
							- (int)fromRS.getRoute().getDrivingDay().getID());
				}
			}
			return destDate;
		}
	}

	/**
	 * Forecast count moved with the items: items times expected sort percentage times
	 * FORECASTCORRECTION divided by 10000, rounded. Example: 50 items, 80 and 100 give
	 * 50*80*100/10000 = 40. Customers with inscan-based forecasts move 0.
	 */
	private int getNoMoved(int noOfItems, double expectedSortPercentage, boolean inscanBasedForecast) throws ServerArchipelException {
		if (inscanBasedForecast) {
			return 0;
		}
		double forecastCorrection = systemSettingsAndModulesMgr.getFloatSettingValue("FORECASTCORRECTION").doubleValue();
		return (int)Math.round(noOfItems * expectedSortPercentage * forecastCorrection / 10000);
	}

	/**
	 * When a whole stop moves, the first new sort batch that already holds content of the
	 * destination route stop on destDate is reused. Otherwise a sort batch with status 0 matching
	 * the definition's plant, day, batch number and destDate is reused, or a new one is created
	 * from the definition with zero garment counts and returned after storing.
	 */
	private SortBatch determineDestSortBatch(boolean moveStop, Date destDate, RouteStop toRouteStop,
			SortBatchDefinition newSBD)
			throws ServerArchipelException {
		if (moveStop) {
			ArrayList sbcsTo = pdSortBatchContents.getNewSortBatchesForRouteStop(toRouteStop.getID(),
					destDate);
			if (sbcsTo != null && !sbcsTo.isEmpty()) {
				return ((SortBatchContents)sbcsTo.get(0)).getSortBatch();
			}//else drop down
		}//else drop down
		//not found yet, look up a new sort batch of the definition or create one
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("PLANT", newSBD.getPlant().getID());
		sc.addEqualCondition("STATUS", 0L);
		sc.addEqualCondition("DAY", newSBD.getDay().getID());
		sc.addEqualCondition("BATCHNUMBER", (long)newSBD.getBatchNumber());
		sc.addEqualCondition("BATCHDATE", destDate);
		ArrayList sbs = pdSortBatch.getCollection(sc);
		if (sbs != null && !sbs.isEmpty()) {
			return (SortBatch)sbs.get(0);
		}	else {//create a new sort batch
			SortBatch sb = new SortBatch();
			sb.setStatus(0);
			sb.setPlant(getSession().getCurrentBusinessUnit().getPlant());
			sb.setDay(newSBD.getDay());
			sb.setBatchNumber(newSBD.getBatchNumber());
			sb.setDescription(newSBD.getDescription());
			sb.setSharedBufferRail(newSBD.isSharedBufferRail());
			sb.setByPasssorting(newSBD.isByPasssorting());
			sb.setBatchDate(ABSDateUtils.getNextDayAfterDate(java.sql.Date.valueOf(java.time.LocalDate.now()),
					ABSDateUtils.fromABSToJavaDayOfWeek((int)newSBD.getDay().getID())));
			sb.setNumberOfGarments(0L);
			sb.setNumberOfGarmentsInscan(0L);
			sb.setNumberOfGarmentsNoInscan(0L);
			sb.setNumberOfGarmentsTotal(0L);
			sb.setColor(newSBD.getColor());
			sb.setSortBatchDefinition(newSBD);

			pdSortBatch.create(sb);
			return sb;
		}
	}


	/**
	 * Gets the corresponding RouteStop for the desired date.
	 * First check if there's a route stop defined for the specified delivery point and process business unit.
	 *
	 * @exception ServerArchipelException Thrown when something bad happened during data access.
	 * @return RouteStop for the desired date for the specified customer. This can be null.
	 */
	public RouteStop getRouteStopForCustomerForDate(long customerID, Date date,
			long deliveryPointID, long processBuID)
					throws ServerArchipelException {
		// Route and, when set, its depot are loaded on whichever route stop is returned, so
		// callers can read them without another load.
		RouteStop rs = pdRouteStop.getRouteStopForCustomerForDate(customerID, date,
				deliveryPointID, processBuID);
		if (rs != null) {
			pdRoute.loadInfo(rs.getRoute());
			if (rs.getRoute().getDepot() != null) {
				pdDepot.loadInfo(rs.getRoute().getDepot());
			}
			return rs;
		}
		//No route stop definition found
		//lookup NONE
		rs = pdRouteStop.getRouteStopForCustomerForDate(customerID, date, -2, -1);
		if (rs != null) {
			pdRoute.loadInfo(rs.getRoute());
			if (rs.getRoute().getDepot() != null) {
				pdDepot.loadInfo(rs.getRoute().getDepot());
			}

		}
		return rs;
	}

	/**
	 * Processes a weighing ticket. It updates the weighing history per customer, department, distribution point and weighing category.
	 *
	 * @param wt The weighing ticket to be processed. This will be used as input and the info will be updated upon the return.
	 * @exception ServerArchipelException Thrown when something bad happens during processing.
	 */
	public void processWeighingTicketWithinTrans(WeighingTicket wt) throws ServerArchipelException {
		// Full load including the ticket lines; a ticket without lines is rejected before any
		// status check.
		pdWeighingTicket.load(wt);
		if (wt.getWeighingTicketLines() == null || wt.getWeighingTicketLines().isEmpty()) {
			throw new ServerArchipelException(
					getResourceBundle().getString("Ticket_has_no_lines"));
		} else {
			// Status WN 30 serves both as the guard and as the new status, so processing the same
			// ticket a second time fails here.
			Status statusProcessed = getStatusWithinTrans("WN",
					"30");
			if (statusProcessed.equals(wt.getStatus())) {
				// Already processed. We cannot process this one again.
				throw new ServerArchipelException(
						getResourceBundle().getString("msgErrorProcessedTicket"));
			}
			Status statusCancelled = getStatusWithinTrans("WN",
					"40");
			if (statusCancelled.equals(wt.getStatus())) {
				// Cancelled. We cannot process this one again.
				throw new ServerArchipelException(
						getResourceBundle().getString("msgErrorCancelledTicket"));
			}
			// The processed status is written before any line is handled; everything after it runs
			// in the caller's transaction.
			wt.setStatus(statusProcessed);
			pdWeighingTicket.storeInfo(wt);
			boolean hasSoilToDeliveryNoteModule = systemSettingsAndModulesMgr.hasModule(
					obvatia.bl.ABSModules.SOILTODELIVERYNOTE);
			// With SOILTODELIVERYNOTE, a soil transfer ticket not of origin 2 also gets packing
			// notes and containers through processWeighingTicketToPackingNote.
			if (hasSoilToDeliveryNoteModule && wt.isTransfer() && wt.isSoilTicket()) {
				if (wt.getOrigin() != 2) {
					//It is soil to customer. We need to make a packing note for the soil container
					processWeighingTicketToPackingNote(wt);
				}
			}
			// Soil and clean tickets read different settings; when the setting is on, missing
			// legacy codes of customer, department or weighing category abort processing with an
			// exception.
			String settingName = wt.isSoilTicket() ? "ABSDOSWRITESWEIGHTHIST" : "ABSDOSWRITECWEIGHTHIST";
			boolean writeToDos = systemSettingsAndModulesMgr.getBooleanSettingValue(settingName);
			pdCustomer.loadInfo(wt.getCustomer());
			if (writeToDos && wt.getCustomer().getLegacyCustomerNumber() == null) {
				throw new ServerArchipelException(
						getResourceBundle().getString("Legacy_code_of")
						+ " "
						+ wt.getCustomer().getNumber() + " "
						+ getResourceBundle().getString("is_not_filled_"), "");
			}
			WeighingCategory lastWeighingCategory = null;
			//Now its time to process the different weighing ticket lines
			boolean transferToClean = false;
			double soilPerc = 0;
			List<WeighingTicketLine> weighingTicketLines = wt.getWeighingTicketLines();
			// Lines are grouped by department ID with the default HashMap grouping, so departments
			// are not visited in ticket order.
			Map<Long, List<WeighingTicketLine>> weighingTicketLinesMap = weighingTicketLines.stream()
					.collect(Collectors
							.groupingBy((item) -> item.getDepartment().getID()));
			for (Map.Entry<Long, List<WeighingTicketLine>> entry : weighingTicketLinesMap
					.entrySet()) {
				Department department = new Department(entry.getKey());
				pdDepartment.loadInfo(department);
				if (writeToDos && department.getLegacyDepartmentCode() == null) {
					throw new ServerArchipelException(
							getResourceBundle().getString("Legacy_code_of1")
							+ " "
							+ department.getNumber() + " "
							+ getResourceBundle().getString("is_not_filled_"), "");
				}
				List<WeighingTicketLine> weighingTicketLinesList = entry.getValue();
				long firstActiveDistrPointID = -1;
				// The department's first distribution point is looked up only when some line lacks
				// one; lines that have their own point keep it, and a department without points
				// aborts.
				if (weighingTicketLinesList.stream()
						.filter(line -> line.getDistributionPoint() == null)
						.findAny()
						.isPresent()) {
					try {
						firstActiveDistrPointID = pdDistributionPoint.getFirstDistributionPointOfDepartment(
								department.getID());
					} catch (ExhaustedResultSetException erse) {
						throw new ServerArchipelException(
								getResourceBundle().getString("There_are_no")
								+ " "
								+ department.getNumber() + " !", "", erse);
					}
				}
				for (WeighingTicketLine wtl : weighingTicketLinesList) {
					// Soil percentage and the transfer-to-clean flag are recomputed only when the
					// category differs from the previous line's; lastWeighingCategory carries over
					// between departments.
					if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {
						pdWeighingCategory.loadInfo(wtl.getWeighingCategory());
						if (writeToDos && wtl.getWeighingCategory().getLegacyWeighingCategoryCode() == null) {
							throw new ServerArchipelException(
									getResourceBundle().getString("Legacy_code_of2")
									+ " "
									+ wtl.getWeighingCategory().getCode() + " "
									+ getResourceBundle().getString("is_not_filled_"), "");
						}
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("customer_id",
								1,
								Long.valueOf(wt.getCustomer().getID()),
								9);
						sc.addCondition("weighingcategory_id",
								1,
								Long.valueOf(wtl.getWeighingCategory().getID()),
								9);
						// Soil percentage comes from the first WeighingCategoryPerCustomer row for
						// the customer and category, or 0 when none exists.
						ArrayList al = pdWeighingCategoryPerCustomer.getCollection(sc);
						if (al == null || al.isEmpty()) {
							soilPerc = 0.0;
						} else {
							soilPerc = ((WeighingCategoryPerCustomer)al.get(0)).getSoilPercentage();
						}
						lastWeighingCategory = wtl.getWeighingCategory();
						WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(wt.getCustomer()
								.getID(),
								lastWeighingCategory.getID(),
								wt.getWeighingDate());
						// Invoice method 4 on the entry valid at the weighing date marks transfer
						// to clean; such lines write no history unless the ticket has origin 2.
						transferToClean = (wcpc != null && wcpc.getInvoiceMethod() == 4);
					}
					if (!transferToClean || wt.getOrigin() == 2) {
						long distrPointID = wtl.getDistributionPoint() != null ? wtl
																						.getDistributionPoint()
																						.getID() :
								firstActiveDistrPointID;
						// One history row per customer, department, distribution point, category,
						// weighing date and processing business unit; a missing row is built with
						// ID -1, week and year numbers and zero weights.
						WeighingHistory wHistory = (WeighingHistory)pdWeighingHistory.getUnique(wt.getCustomer()
								.getID(),
								wtl.getDepartment().getID(),
								distrPointID,

								wtl.getWeighingCategory().getID(),
								wt.getWeighingDate(),
								wt.getProcessBU().getID());
						if (wHistory == null) { //create the weighing header
							wHistory = new WeighingHistory(-1);
							wHistory.setCustomerLink(new CustomerLink(wt.getCustomer().getID()));
							wHistory.setDepartmentLink(new DepartmentLink(wtl.getDepartment().getID()));
							wHistory.setDistributionPointLink(new DistributionPointLink(
									distrPointID));

							wHistory.setWeighingCategoryLink(new WeighingCategoryLink(wtl.getWeighingCategory()
									.getID()));
							wHistory.setWeighingDate(wt.getWeighingDate());
							wHistory.setDayNumber(ABSDateUtils.getABSDayOfWeek(wt.getWeighingDate()));
							wHistory.setWeek(ABSDateUtils.getWeekNumber(wt.getWeighingDate()));
							wHistory.setYear(ABSDateUtils.getYearNumberOfWeek(wt.getWeighingDate()));
							wHistory.setProcessBusinessUnit(wt.getProcessBU());
							wHistory.setInvoiceBusinessUnit(wt.getInvoiceBU());
							wHistory.setSoilWeight(0);
							wHistory.setCleanWeight(0);
						}
						double amountToAdd = 0;
						// Soil tickets add the net weight, gross minus tare, to the soil weight.
						if (wt.isSoilTicket()) { // SOIL ticket
							wHistory.setSoilWeight(wHistory.getSoilWeight()
									+ wtl.getGrossWeight()                        // gross weight
									- wtl.getTareWeight());                       // - tare --> net
						} else { // Clean ticket
							int noOfDecimals = 1;
							if (wtl.getWeightDecimals() > 0) {
								noOfDecimals = wtl.getWeightDecimals();
							}
							// Clean tickets add net weight to the clean weight and add the soil
							// portion to the line's gross weight. Example: gross 120, tare 20 and
							// soil 5% give net 100 and portion 5.0 at the default 1 decimal; clean
							// weight grows by 100 and the line gross becomes 125.
							amountToAdd = ABSNumberUtils.round(((wtl.getGrossWeight()                      // gross weight
									- wtl.getTareWeight())                                                  // - tare --> net
									* soilPerc / 100), noOfDecimals);            // * percentage / 100 --> soil portion
							wHistory.setCleanWeight(wHistory.getCleanWeight()
									+ wtl.getGrossWeight()                          // gross weight
									- wtl.getTareWeight());                         // - tare --> net

							wtl.setSoilPortion(amountToAdd);
							wtl.setGrossWeight(wtl.getGrossWeight()
									+ amountToAdd);                               // gross weight + soil portion --> gross weight
							// Flag U marks the changed line; it is stored below only when the
							// portion is not 0.
							wtl.setDbFlag('U');
						}
						//Store the results
						if (wHistory.getID() == -1) {
							pdWeighingHistory.create(wHistory);
						} else {
							pdWeighingHistory.store(wHistory);
						}
						if (amountToAdd != 0) {
							pdWeighingTicketLine.store(wtl);
						}
					}
				}
			}
		}
	}

	/**
	 * Walks the ticket lines in order and creates a packing note whenever the department differs
	 * from the previous line's, then one packing note container per line whose category has
	 * invoice method 4. A department met again after another one gets a further note.
	 */
	public void processWeighingTicketToPackingNote(WeighingTicket wt) throws ServerArchipelException {
		Department lastDepartment = null;
		WeighingCategory lastWeighingCategory = null;
		boolean transferToClean = false;
		PackingNote packingNote = null;
		short seq = 1;
		Iterator it = wt.getWeighingTicketLines().iterator();

		while (it.hasNext()) {
			WeighingTicketLine wtl = (WeighingTicketLine)it.next();
			if (!wtl.getDepartment().equals(lastDepartment)) {
				pdDepartment.loadInfo(wtl.getDepartment());
				DistributionPoint dip = null;
				// Without a distribution point on the line the department's first one is loaded
				// and used; a department without any aborts with There_are_no.
				if (wtl.getDistributionPoint() == null) {
					try {
						dip = new DistributionPoint(pdDistributionPoint.getFirstDistributionPointOfDepartment(
								wtl.getDepartment().getID()));
						pdDistributionPoint.load(dip);
						dip.setDepartment(wtl.getDepartment());
					} catch (ExhaustedResultSetException erse) {
						throw new ServerArchipelException(
								getResourceBundle().getString("There_are_no")
								+ " "
								+ wtl.getDepartment().getNumber() + " !", "", erse);
					}
				} else {
					dip = wtl.getDistributionPoint();
					pdDistributionPoint.load(dip);
					dip.setDepartment(wtl.getDepartment());
				}
				// new department: create a packing note for it
				lastDepartment = wtl.getDepartment();
				packingNote = createPackingNoteFromWeighingTicket(wt, dip);
				pdPackingNote.create(packingNote);
				// Container sequence numbers restart at 1 for each new packing note.
				seq = 1;
			}
			if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {
				pdWeighingCategory.loadInfo(wtl.getWeighingCategory());
				lastWeighingCategory = wtl.getWeighingCategory();
				WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(wt.getCustomer()
						.getID(),
						lastWeighingCategory.getID(),
						wt.getWeighingDate());
				if (wcpc == null) {
					transferToClean = false;
				} else {
					transferToClean = (wcpc.getInvoiceMethod() == 4);
				}
			} else {
				// Same category as the previous line: the line's category object is replaced by
				// the one already loaded.
				wtl.setWeighingCategory(lastWeighingCategory);
			}
			if (transferToClean) {
				//create new PNC
				PackingNoteContainer pnc = new PackingNoteContainer();
				pnc.setPackingNoteID(packingNote.getID());
				pnc.setSequenceNumber(seq++);
				// With WEIGHINGPASSSOILCONTAINER, the line's container and container type pass to
				// the note, a missing type being read from the loaded container; otherwise both
				// stay null.
				if (getSSWeighingPassSoilContainer()) {
					pnc.setContainerType(wtl.getContainerType());
					if ((wtl.getContainerType() == null) && (wtl.getContainer() != null)) {
						pdContainer.loadInfo(wtl.getContainer());
						pnc.setContainerType(wtl.getContainer().getContainerType());
					}
					pnc.setContainer(wtl.getContainer());
				} else {
					pnc.setContainerType(null);
					pnc.setContainer(null);
				}
				pnc.setTareWeight(wtl.getTareWeight());
				pnc.setGrossWeight(wtl.getGrossWeight());
				pnc.setWeighingCategory(wtl.getWeighingCategory());
				pnc.setSoilPortion(wtl.getSoilPortion());
				pnc.setWeightDecimals(wtl.getWeightDecimals());
				pnc.setWeighingSequencenr(wtl.getWeighingSequenceNr());
				pnc.setWeighingTimestamp(wtl.getWeighingTimestamp());
				// Weights, soil portion, decimals and weighing sequence data are copied from the
				// line, which is also linked to the container record.
				pnc.setWeighingTicketLine(wtl);
				pdPackingNoteContainer.create(pnc);

			}
		}
	}

	public boolean getSSWeighingPassSoilContainer() {
		//independent of SOILTODELIVERYNOTE
		boolean ssWeighingPassSoilContainer = true;
		// Defaults to true when WEIGHINGPASSSOILCONTAINER cannot be read; the error is only
		// logged.
		try {
			ssWeighingPassSoilContainer = systemSettingsAndModulesMgr.getBooleanSettingValue(
					"WEIGHINGPASSSOILCONTAINER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return ssWeighingPassSoilContainer;
	}
	
    
    /**
     * Builds, without storing, a packing note for one distribution point of a weighing ticket,
     * with origin 8 and the in-progress status. Delivery date and route data come from the planned
     * return route for the ticket's last in-date; a planned date in the past is recomputed from
     * today, and no planned date falls back to the ticket's delivery date. Without a planned route
     * control, one is found for a route stop and date, created when allowed, or taken from an
     * existing stop of the customer on that date.
     */
    public PackingNote createPackingNoteFromWeighingTicket(WeighingTicket wt, DistributionPoint dip) throws ServerArchipelException{
		PackingNote packNote = new PackingNote();
		packNote.setNoteNumber(0L);
		packNote.setEmployee(wt.getEmployee());
		packNote.setProductionDate(wt.getWeighingDate()); //pickup date = date on the weighing header
		packNote.setStatus(new Status(getPackingNoteInProgressStatus()));
		packNote.setRemark(dip.getRemarkOnDeliveryNote());
		packNote.setDistributionPoint(dip);
		packNote.setDeliveryPoint(dip.getDeliveryPoint());		
		packNote.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession(false, null));		
		packNote.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
		packNote.setProcessBU(wt.getProcessBU());
		packNote.setCleanReturn(false);
		packNote.setSequenceNumber((byte)1);
		packNote.setDeadline(null);
		packNote.setOccupancy(dip.getDepartment().getOccupancy());
		packNote.setInvoiceBU(wt.getInvoiceBU());
		packNote.setEndDateForUse(packNote.getDeliveryDate());
		packNote.setOrigin(8); // origin: weighing ticket
		packNote.setCorrectedNoteNumber(0L);
		
		packNote.setReferenceNumber(null);
		packNote.setReturnDateLoan(null);
		packNote.setConsignmentNoteID(-1L); // not yet linked to a consignment note
		packNote.setStraightEvenReturn(false);
		packNote.setNoOfGarmentsInLocker(0);
		packNote.setNoOfLockers(0);
		
		packNote.setBulkPackingNoteID(-1L);
		packNote.setFreeOfChargeReason(null);
		
		packNote.setWeighingTicket(wt);
		
		packNote.setInternalProcessingBU(wt.getInternalProcessingBu());
		
		Date currentDate = Date.valueOf(LocalDate.now());
		UniqueItemRoute uir = pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(wt.getProcessBU().getPlant().getID(), wt.getLastInDate(), dip.getID());
		Date deliveryDate = uir.getPlannedOutDate();
		
		// planned delivery date lies in the past: determine the return route from today on
		if(deliveryDate!=null && ABSDateUtils.compareSQLDates(deliveryDate, currentDate) < 0) {
			uir = pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(wt.getProcessBU().getPlant().getID(), currentDate, dip.getID());
			deliveryDate = uir.getPlannedOutDate(); 
    	}
		
		if(deliveryDate==null)
			deliveryDate = wt.getDeliveryDate(); //no planned date: take the delivery date of the weighing ticket
			
		RouteControl routeControl = uir.getPlannedOutRouteControl();
		Stop stop = uir.getPlannedOutStop();
		Route route = uir.getPlannedOutRoute();
		RouteStop routeStop = uir.getPlannedOutRS();
			
		// A known planned route control keeps the planned stop, route and route stop exactly as
		// returned.
		if(routeControl==null) {
			// Route stop lookup first with the distribution point's delivery point, then with -1,
			// both for the processing business unit.
			if(routeStop==null || route==null) {
				//first look for a route stop with the delivery point, then without
				routeStop = getRouteStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate, dip.getDeliveryPoint().getID(), wt.getProcessBU().getID());
				if(routeStop==null) 
					routeStop = getRouteStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate, -1L, wt.getProcessBU().getID());
				route =  routeStop==null ? null : routeStop.getRoute();
	    	}
			if(route!=null)
				routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
			
			if(routeControl==null) {
				int val = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECONTROLCREATION");
				// ROUTECONTROLCREATION 1 forbids creating a route control here; any other value
				// allows it when a route is known.
				boolean createRouteControl = val!=1;
				if(route != null && createRouteControl)  {
					PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
					routeControl = packingNoteGenerator.createNewRouteControl(route, deliveryDate);
				}
			}
			if(routeControl!=null) {
				// With a route control known, billingService supplies the stop for the customer,
				// route control and route stop.
				stop = billingService.getStopForRouteControlAndCustomer(wt.getCustomer(), routeControl, routeStop);
			} else {
				// No route control at all: any stop of the customer on the delivery date provides
				// route control and route, and routeStop is cleared.
				stop = pdStop.getStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate);
				if(stop!=null) {
					pdRouteControl.loadInfo(stop.getRouteControl());
					pdRoute.loadInfo(stop.getRouteControl().getRoute());
					routeControl = stop.getRouteControl();
					route = routeControl.getRoute();
					routeStop = null;
				}
			}
		}
		packNote.setDeliveryDate(deliveryDate);
		packNote.setOriginalDate(packNote.getDeliveryDate());
		packNote.setRouteControl(routeControl);
		packNote.setRoute(route);
		
		packNote.setStop(stop);
		// Stop number comes from the stop, else from the route stop, else 0.
		if(stop!=null)
			packNote.setStopNumber(stop.getStopNumber());
		else
			packNote.setStopNumber(routeStop==null ? 0 : routeStop.getStopNumber());
		return packNote;
	}
    
    /**
     * ID of the PN status with code 20 in the session locale; it is set on packing notes built
     * from weighing tickets.
     */
    public long getPackingNoteInProgressStatus() throws ServerArchipelException {
		return appServerCache.getStatusID("PN", "20", getSession().getLocale());		
	}
    
    
    /**
     * Finds the status by type and code, then loads all its fields.
     */
    public Status getStatusWithinTrans(String type, String code) throws ServerArchipelException {    	
    	Status status = getStatus(type, code);
    	pdStatus.load(status);
    	return status;
    }
    
    /**
     * Fills only type and code and lets loadByUniqueIndex find the matching row.
     */
    public Status getStatus(String type, String code) throws ServerArchipelException {    	
    	Status status = new Status();
    	status.setStatusType(type);
    	status.setCode(code);
    	
       	pdStatus.loadByUniqueIndex(status);
       	return status;
    }

    
	public boolean existsTemporaryDeliveryStop(Date date, long customerID, long onlyDistributionPointId, long productID, long sizeDefinitionID, long finishingMethodID, boolean checkIfExistOtherSDL) throws ServerArchipelException
	{
		// Looks at standard delivery lines of today's product list entry for date, for one
		// distribution point or all (-1). Without checkIfExistOtherSDL the first line with a week,
		// year-week or date stop returns true. With it, the first line without such a stop ends
		// the search with false, so true needs every matching line to carry a temporary stop. No
		// entry or no matching line gives false.
		boolean notOkToCreateDeliveryVariation = false;
		ArrayList<StandardDeliveryLine> SDLs;
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()), customerID, productID, sizeDefinitionID, finishingMethodID); 
		if(plpc!=null)
		{
			long plpcID = plpc.getID();
			SDLs = pdStandardDeliveryLine.getAllSDLsFromPLPCMinimal(plpcID, date);
			for(StandardDeliveryLine line: SDLs) {
				if(onlyDistributionPointId==-1 || line.getStandardDelivery().getDistributionPoint().getID()==onlyDistributionPointId) {
					if(line.getWeekStop(date)!= null || line.getYearWeekStop(date)!=null || line.getDateStop(date)!=null) {
						notOkToCreateDeliveryVariation = true;
						if(!checkIfExistOtherSDL) //no need to check the other lines
							return notOkToCreateDeliveryVariation;
					} else if(checkIfExistOtherSDL) { //a line without a temporary stop allows a new delivery variation
						notOkToCreateDeliveryVariation = false;
						break;
					}
				} 
			}	
		}
		return notOkToCreateDeliveryVariation;
	}
	
	
	public List<ConsignmentNote> generateConsignmentNoteForCustomer(ProxyCallbackProgressListener proxyPL, Date deliveryDate, Customer customer, Route route,
			RouteStop routeStop, long minDepartmentNr, long maxDepartmentNr,
			String minDelPoint, String maxDelPoint, String externalOrderNumber,
			boolean onDeliveryDateOnly, String pnReference, List<PackingNote> pnsForConsignment) throws ServerArchipelException
	{
		
		// Creates consignment notes for a customer's packing notes, grouped by the customer's
		// consignment note level and, when CONSIGNMENTNOTEPROCEDURE is 4, by route too. If any
		// note still has status PN 20, 10 or 25, each is reported and nothing is created. Returns
		// the created notes, or an empty list when nothing applies.
		displayRouteAndCustomerForConsignmentNote(proxyPL, customer, routeStop);
				
		List<ConsignmentNote> consNotes = new ArrayList<ConsignmentNote>();
		int consignmentNoteLevel = customer.getConsignmentNoteLevel();
		
		// A given route stop supplies the route when no route was passed.
		if(route==null && routeStop!=null)
			route = routeStop.getRoute();
		
		if(pnsForConsignment==null) {
			pnsForConsignment = pdPackingNote.getNotesForConsignment(customer.getID(), deliveryDate, minDepartmentNr, maxDepartmentNr,
				minDelPoint, maxDelPoint, consignmentNoteLevel, onDeliveryDateOnly, (routeStop==null || routeStop.getDeliveryPoint()==null ? -1 : routeStop.getDeliveryPoint().getID()), 
				(route==null ? -1 : route.getID()), pnReference);	
		}
		
		if(pnsForConsignment==null || pnsForConsignment.isEmpty()) {				
			if(proxyPL!=null)
				proxyPL.setMessage("\t"+getResourceBundle().getString("No_delivery_note"));
			return consNotes;
		}
		
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusPackingNote = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		
		List<PackingNote> notProcessedPNs = pnsForConsignment.stream().filter((pn) -> pn.getStatus().getID()==statusInProgress || pn.getStatus().getID()==statusPackingNote || pn.getStatus().getID()==statusPacked).collect(Collectors.toList());
		
		notProcessedPNs.forEach((pn) -> displayNotProcessedPN(proxyPL, customer, pn));	
		if(!notProcessedPNs.isEmpty())
			return consNotes; //no consignment note while packing notes are not processed yet
		
		Route detRoute = route;
		RouteStop detRouteStop = routeStop;
		Map<String, List<PackingNote>> pnPerConsNoteLevel = pnsForConsignment.stream().collect(Collectors.groupingBy((pn->groupByConsignmentNoteLevelAndRoute(consignmentNoteLevel, pn))));
		for (Map.Entry<String,List<PackingNote>> entry : pnPerConsNoteLevel.entrySet()) 
		{				
			List<PackingNote> pnList = entry.getValue();		
			displayConsignmentNoteInfo(proxyPL, consignmentNoteLevel, pnList);		
			
			if(route==null) { //no route given: take the route of the packing note with the latest delivery date
				Optional<PackingNote> packingNoteWithMaxDeliveryDate = pnList.stream().max(Comparator.comparing(PackingNote::getDeliveryDate));
				PackingNote pnWithMaxDeliveryDate = null;
				if(packingNoteWithMaxDeliveryDate.isPresent())
					pnWithMaxDeliveryDate = packingNoteWithMaxDeliveryDate.get();
				else
					return new ArrayList<ConsignmentNote>();
				
				detRoute = pnWithMaxDeliveryDate.getRoute();
				// Without a given route, the route of the note with the latest delivery date is
				// used; only that note's stop number is kept, in a fresh RouteStop.
				detRouteStop = new RouteStop();
				detRouteStop.setStopNumber(pnWithMaxDeliveryDate.getStopNumber());
			}
							
			// Each group gets its own consignment note; once detRoute is set from a group it is
			// used again for later groups only if route is given, since it is recomputed
			// otherwise.
			ConsignmentNote consNote = createConsNoteAndLinkPackingNotes(proxyPL, deliveryDate, customer, detRoute, detRouteStop, externalOrderNumber, pnList);			
			consNotes.add(consNote);
		}		
		return consNotes;
	}
	
	/**
	 * Prints the stop number when a route stop is known, then customer number and name; nothing
	 * without a listener.
	 */
	private void displayRouteAndCustomerForConsignmentNote(ProxyCallbackProgressListener proxyPL, Customer customer, RouteStop routeStop) {
		String rsStr = (proxyPL==null || routeStop==null) ? "" : getResourceBundle().getString("Stop")+" "+ routeStop.getStopNumber() +", ";
		if(proxyPL!=null)
			proxyPL.setMessage(rsStr+ getResourceBundle().getString("Customer")+" "+ customer.getNumber() + " " + customer.getName());
		
	}
	
	/**
	 * Reports department, distribution point and note number of the group's last note, plus the
	 * first note's delivery point at level 3.
	 */
	private void displayConsignmentNoteInfo(ProxyCallbackProgressListener proxyPL, int consignmentNoteLevel, List<PackingNote> pnList) {
		if(proxyPL!=null) 			
		{
			proxyPL.setMessage("\t\t"+getResourceBundle().getString("Department")+" "+ pnList.get(pnList.size()-1).getDistributionPoint().getDepartment().getNumber()+", " +
			getResourceBundle().getString("Cons_Point")+" "+ pnList.get(pnList.size()-1).getDistributionPoint().getDistributionPointNumber()+", " + 
			getResourceBundle().getString("Note")+" "+ pnList.get(pnList.size()-1).getNoteNumber());					
			if(consignmentNoteLevel==3) //group per delivery point
				proxyPL.setMessage("\t"+getResourceBundle().getString("DeliveryPoint")+" "+ pnList.get(0).getDeliveryPoint().getCode() + " " + pnList.get(0).getDeliveryPoint().getDescription());
		}
	}
	
	
	private void displayNotProcessedPN(ProxyCallbackProgressListener proxyPL, Customer customer, PackingNote pn) {
		if(proxyPL!=null)
			proxyPL.setMessage("\t"+getResourceBundle().getString("noConsignmentNote")+" "+ customer.getNumber() + " "+getResourceBundle().getString("notProcessedPN")+" "+ pn.getNoteNumber());
	}
	
	/**
	 * Group key: department ID at level 2, delivery point ID at 3, reference number at 4, customer
	 * ID at 1; any other level gives one shared key. With procedure 4 the route ID is prefixed.
	 * Example: route 5 and department 17 give "5-17".
	 */
	private String groupByConsignmentNoteLevelAndRoute(int consignmentNoteLevel, PackingNote pn) {
		String levelString="";
		if(consignmentNoteLevel == 2) //group per department
			levelString = String.valueOf(pn.getDepartment().getID());
		else if(consignmentNoteLevel == 3)//group per delivery point
			levelString = String.valueOf(pn.getDeliveryPoint().getID());
		else if(consignmentNoteLevel == 4)//group per reference number
			levelString = String.valueOf(pn.getReferenceNumber());
		else if(consignmentNoteLevel == 1) //only one per customer
			levelString = String.valueOf(pn.getCustomer().getID());
		
		if(getConsNoteProcedureSS() == 4)//per route: the route is part of the group key
			return String.valueOf(pn.getRoute().getID()) + "-" + levelString;
		else
			return levelString;
	} 
	
	/**
	 * Reads CONSIGNMENTNOTEPROCEDURE, logging and falling back to 0 when unreadable; it is read
	 * again for every note grouped.
	 */
	private int getConsNoteProcedureSS() {
		int consNoteProcedure  = 0;
		try {
			consNoteProcedure = systemSettingsAndModulesMgr.getIntSettingValue("CONSIGNMENTNOTEPROCEDURE");
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
		return consNoteProcedure;
	}
		
	/**
	 * Creates one consignment note from the group's first packing note: its processing business
	 * unit, its department at level 2, its delivery point at level 3 and its reference at level 4,
	 * else externalOrder. At level 4 a non-empty reference also sets EDI status 1. All notes of
	 * the group are then linked to the new note.
	 */
	public ConsignmentNote createConsNoteAndLinkPackingNotes(ProxyCallbackProgressListener proxyPL, Date deliveryDate, Customer customer, Route detRoute, RouteStop detRouteStop, String externalOrder, List<PackingNote> notes) throws ServerArchipelException 
	{
		PackingNote firstPackingNote = notes.get(0);		
		int consignmentNoteLevel = customer.getConsignmentNoteLevel();
		Department dep = consignmentNoteLevel == 2 ? firstPackingNote.getDepartment() : null; //group per department
		DeliveryPoint dp = consignmentNoteLevel == 3 ? firstPackingNote.getDeliveryPoint() : null;//group per delivery point		
		
		ConsignmentNote consNote = new ConsignmentNote();			
		consNote.setDeliveryDate(deliveryDate);
		consNote.setBusinessUnit(firstPackingNote.getProcessBU());
		consNote.setCustomer(customer); 
		
		// A communication method whose code is still null is loaded first.
		if(customer.getCommunicationMethod()!=null && customer.getCommunicationMethod().getCode()==null) 
			pdCommunicationMethod.loadInfo(customer.getCommunicationMethod()); 
		
		consNote.setDepartment(dep);
		consNote.setDeliveryPoint(dp);
		consNote.setRoute(detRoute);
		consNote.setStopNumber(detRouteStop==null ? 0 : detRouteStop.getStopNumber());		
		
		if(consignmentNoteLevel == 4) 
			consNote.setExternalOrder(firstPackingNote.getReferenceNumber()); //group per reference number
		else 
			consNote.setExternalOrder(externalOrder);	
		
		if(consignmentNoteLevel==4 && firstPackingNote.getReferenceNumber()!=null && !firstPackingNote.getReferenceNumber().isEmpty())
			consNote.setEdiStatus(1); 
		
		long id = pdConsignmentNote.create(consNote);
		consNote.setID(id);			
		// Notes are linked only after create returns the new ID.
		pdPackingNote.setNotesForConsignment(notes, consNote.getID());
		
		if(proxyPL!=null) 
			proxyPL.setMessage("\t"+getResourceBundle().getString("ConsignmentNote")+" "+ consNote.getNoteNumber());		
		
		return consNote;		
	}
	
	/**
	 * Builds a session for another processing business unit: loads the unit and its plant, creates
	 * a dummy session for that plant, and copies workstation and user profile from the current
	 * session. Callers run it as a nested session.
	 */
	public Session createDummySessionForDeliveryNoteProcessing(long processBusinessUnitId) throws ServerArchipelException{
		BusinessUnit processingBusinessUnit = new BusinessUnit(processBusinessUnitId);
		pdBusinessUnit.load(processingBusinessUnit );
    	pdPlant.load(processingBusinessUnit.getPlant());
		Session dummySession = serverSessionMgr.createDummySession(processingBusinessUnit.getPlant());  		
		dummySession.setBusinessUnit(processingBusinessUnit);
		dummySession.setWorkstation(getSession().getWorkstation());
		dummySession.setSysUserProfile(getSession().getSysUserProfile());
    	return dummySession;				
	}
	
	/**
	 * Shorthand that passes no plant process.
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, long employeeID, List<RouteControl> routeControls, List<CustomerLink> customers, List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints, Date deliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, Date deliveryScansReferenceDate, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli) throws ServerArchipelException {		
		return generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli, null);
    
	}



	/**
	 * Generate delivery notes for a bunch of delivery scans
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, long employeeID,
			 List<RouteControl> routeControls,
			 List<CustomerLink> processingCustomers, List<DepartmentLink> processingDepartments,
			 List<DistributionPointLink> processingDistributionPoints, 
			Date deliveryDate,long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, 
			String dialogCode, long internalBusinessUnitId,
			long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, 
			Date deliveryScansReferenceDate, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId,
			int noOfColli,PlantProcess plantProcess)  throws ServerArchipelException {
		
		// Returns the generator's error list; an exception adds an "Error: " entry, is handled,
		// and does not propagate.
		ArrayList errors = null;
		Session dummySession = null;
		boolean nestedSessionStarted = false;

		try {

			dummySession = getSession();
			// Only the ComplenenessCheckScansAndCounts dialog with a processing business unit
			// above 0 runs under a dummy session for that unit; all others start the nested
			// session with the current session.
			if("ComplenenessCheckScansAndCounts".equals(dialogCode) && processBU > 0) {
				dummySession = createDummySessionForDeliveryNoteProcessing(processBU);
			 }
			// nestedSessionStarted lets the finally block end the nested session only if starting
			// it succeeded.
			ServerSessionMgr.startNestedSession(dummySession);
			nestedSessionStarted = true;
			DeliveryNoteGenerator dnp =  Main.getBean(DeliveryNoteGenerator.class);		
			PropertiesChecked dnpProp = new PropertiesChecked(null);
			dnpProp.setBooleanProperty("fromBatchDeliveryNote", fromBatchDeliveryNote);
			dnpProp.setProperty("dialogCode", dialogCode);
			dnp.initialize(dnpProp);
			// GarmentDeliveryNote uses the overload that takes a plant process and no delivery
			// scans list; other dialogs pass batch job content, the outscan sort flag, delivery
			// scans and the per-customer delivery point map.
			if("GarmentDeliveryNote".equals(dialogCode)) { 
				DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
				buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitId);
				PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
				pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId).setBuDto(buDto);
				DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
				po.setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setNoOfColli(noOfColli).setBuDto(buDto);
				// Invoice generation processing is switched on only for a single route control
				// without plant process.
				if(plantProcess == null && routeControls.size() == 1) { 
					po.setInvoiceGenerationProcessing(true);
				}
				errors = dnp.generateFromDeliveryScans(
						proxyPL, 
						routeControls, 
						processingCustomers,
						processingDepartments,
						processingDistributionPoints,
						deliveryDateSelectionMode,
						finalizePackingNotes,
						plantDepartmentSelection,
						deliveryScansReferenceDate, 
						deliveryPointsPerCustomerId,
						po,
						pnlpo,plantProcess);
			}else {
				DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
				buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitId);
				PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
				pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId).setBjc(bjc)
				.setShowallOutscanSort(showAllInOutscanSort).setBuDto(buDto);
				DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
				po.setNoOfColli(noOfColli).setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setBuDto(buDto);
				
				// This overload takes the department and distribution point lists cast to
				// ArrayList, so callers of this path must pass ArrayList instances.
				errors = dnp.generateFromDeliveryScans(
						proxyPL, 
						routeControls, 
						processingCustomers,
						(ArrayList) processingDepartments,
						(ArrayList) processingDistributionPoints,
						customerDeliverypointsToBeProcessed, 
						deliveryDateSelectionMode,
						finalizePackingNotes, 
						plantDepartmentSelection,
						deliveryScansReferenceDate, 
						deliveryPointsPerCustomerId,-1,null,deliveryScans,po,pnlpo);
			}
			boolean hasDispatchCards = systemSettingsAndModulesMgr.hasModule(ABSModules.DISPATCHCARDS);

			// Dispatch cards are printed per route control only with the DISPATCHCARDS module,
			// outside Linux, with delivery scans present, and not for OutscanDeliveryLot.
			if (hasDispatchCards &&
					!ABSSystemUtils.isLinuxOS() &&
					deliveryScans != null && 
					!deliveryScans.isEmpty() && 
					!"OutscanDeliveryLot".equals(dialogCode)){
				for (RouteControl it : routeControls) {
					long routeControlID = it.getID();
					// A fresh printer bean is fetched and initialized with the delivery date for
					// each route control.
					PrintDispatchCardsToTextFile printDispatchCardsToTextFile = Main.getBean(PrintDispatchCardsToTextFile.class);
					printDispatchCardsToTextFile.initialize(deliveryDate);
					printDispatchCardsToTextFile.printDispatchCards(proxyPL, deliveryScans, routeControlID);
				}
			}

			


		}
		catch (Exception e) {

			if (errors == null) {
				errors = new ArrayList();
			}
			errors.add("Error: " + e.getMessage());

			ExceptionHandlerServer.handle(e);
		}finally {
			if (dummySession != null && nestedSessionStarted) {
				ServerSessionMgr.endNestedSession();
			}
		}

		return errors;
	}

	/**
	 * Shorthand with updateEmailStatus false.
	 */
	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger proxyPL,PersistentObject pn, Plant plant,  boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException{
		return processDeliveryNote(proxyPL, pn,plant,  correctionTicket,  onSiteInventory, false);
	}


	/**
	 * Checks the note's timestamp with NOWAIT: a changed record is rethrown as
	 * Packingnote_is_locked naming the user and timestamp, any other failure with the same text
	 * and the original message. Then updates the number of colli from the linked containers and
	 * hands processing to PackingNoteProcessor with the three flags as properties.
	 */
	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger proxyPL,PersistentObject pn, Plant plant,  boolean correctionTicket, boolean onSiteInventory,
			boolean updateEmailStatus) throws ServerArchipelException{

		try {
			pdPackingNote.checkTimestamp((PackingNote)pn, "NOWAIT");
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked") + " User name : " + ex.getPOUpdateInfo().getSystemUserID() + " at timestamp : " + String.valueOf(ex.getPOUpdateInfo().getTimestamp()), ex);
		} catch (ServerArchipelException sae) {
			throw new ServerArchipelException(getResourceBundle().getString("Packingnote_is_locked"), sae.getOriginalMessage(), sae);
		}
		
		PackingNote packingNote = (PackingNote)pn;
		long noOfPNContainers = pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(packingNote.getID());
		// Only counts above 1 overwrite the colli; with 0 or 1 container the note keeps its value.
		if(noOfPNContainers > 1) {
			packingNote.setNumberOfColli(noOfPNContainers);
			pdPackingNote.updateNumberOfColli(packingNote);
		}

		PropertiesChecked processingParameters = new PropertiesChecked(null);
		processingParameters.setBooleanProperty("correctionTicket",correctionTicket);
		processingParameters.setBooleanProperty("onSiteInventory",onSiteInventory);
		processingParameters.setBooleanProperty("updateEmailStatus",updateEmailStatus);
		return Main.getBean(PackingNoteProcessor.class).process(proxyPL, pn.getID(), plant, null, processingParameters);
	}

	/**
	 * Shorthand with correction reason -1 and internal calc with overall unique ID off.
	 */
	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID,  long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID,
			boolean fromContract, Timestamp timestamp, Date deliveryDate, int POType, long processBusinessUnitID,   long internalProcBusinessUnitID, boolean checkInvoiceBusinessUnit, 			boolean addToRentalQuantityAdjustment) throws ServerArchipelException{
		
		return addDeliveryNoteLinesForCounting(packingNoteID,  customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID,
				 fromContract, timestamp, deliveryDate, POType, processBusinessUnitID,   internalProcBusinessUnitID, checkInvoiceBusinessUnit, 			addToRentalQuantityAdjustment,-1,false);
		
	}

	/**
	 * Checks the note's timestamp when an ID above 0 is given, then adds counting lines through
	 * the delegate. Errors are rethrown only for an existing note; for ID 0 or less they are
	 * swallowed and null is returned.
	 */
	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID,  long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID,
			boolean fromContract, Timestamp timestamp, Date deliveryDate, int POType, long processBusinessUnitID,   long internalProcBusinessUnitID, boolean checkInvoiceBusinessUnit, 			boolean addToRentalQuantityAdjustment,long correctionReasonCodeID, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException{
		List<PackingNoteLine> lines = null;

		try {

			if (packingNoteID > 0) {
				try {
					PackingNote pn = new PackingNote(packingNoteID);
					pn.setTimestamp(timestamp);
					pdPackingNote.checkTimestamp(pn);
				} catch (RecordChangedException ex) {
					throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
				}
			}

			lines = pdPackingNoteLine.addDeliveryNoteLinesForCounting(packingNoteID,  customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID,
					 fromContract, deliveryDate, POType, processBusinessUnitID,   internalProcBusinessUnitID, checkInvoiceBusinessUnit, 			addToRentalQuantityAdjustment,correctionReasonCodeID,hasInternalCalcAndOverallUniqueID );
		}

		catch (ServerArchipelException ex) {

			if (packingNoteID > 0) {

				throw ex;
			}
		}

		return lines;
	}


	public void createPackingNoteLinePerDeliverySchemeNoSER(PackingNoteLine pnl, PackingNote pn)throws ServerArchipelException {

		// Reads CREATEPNLINEPERDELSCHEME, false when unreadable, and does nothing unless it is
		// set.
		boolean createPnlLinePerDelScheme = false;
		try{
			createPnlLinePerDelScheme= systemSettingsAndModulesMgr.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "can not create CREATEPNLLINEPERDELSCHEME");

		}
		if(!createPnlLinePerDelScheme)
			return;
		createPackingNoteLinePerDeliverySchemeNoSER(createPnlLinePerDelScheme,pnl ,pn) ;
	}


	/**
	 * Looks up today's product list entry for the note's customer and the line's product, size and
	 * finishing method.
	 */
	public void createPackingNoteLinePerDeliverySchemeNoSER(boolean createPnlLinePerDelSchemeSysSetting ,PackingNoteLine pnl, PackingNote pn)throws ServerArchipelException {
		if(!createPnlLinePerDelSchemeSysSetting)
			return;
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()),pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
		createPackingNoteLinePerDeliverySchemeNoSER(createPnlLinePerDelSchemeSysSetting,plpc,pnl ,pn) ;
	}
	
	/**
	 * Delivery schemes are loaded only for entries without straight even exchange, and
	 * DeliverySchemeProcedures is fetched only when schemes exist, so the next overload returns
	 * early otherwise.
	 */
	public void createPackingNoteLinePerDeliverySchemeNoSER(boolean createPnlLinePerDelSchemeSysSetting ,ProductListPerCustomer plpc,PackingNoteLine pnl,PackingNote pn)throws ServerArchipelException {
		
		if(!createPnlLinePerDelSchemeSysSetting)
			return;
		if(plpc==null)		
			return;
		ArrayList deliveryschemes = null;
		DeliverySchemeProcedures dsProcedures = null;
		if(!(plpc.isStraightEvenExchange())) {
			deliveryschemes= pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
			if(deliveryschemes!=null) {
				dsProcedures= Main.getBean(DeliverySchemeProcedures.class);
			}
		}	
		createPackingNoteLinePerDeliverySchemeNoSER( dsProcedures, createPnlLinePerDelSchemeSysSetting, deliveryschemes, plpc, pnl, pn);
	
	}
	


	/**
	 * Links the line to the first delivery scheme active on the note's delivery date, or else the
	 * first in the list, as a PnLinePerDelSchemeNonSee with insert flag, start date from that
	 * scheme line, delivered quantity from the line and 0 still to deliver.
	 */
	public void createPackingNoteLinePerDeliverySchemeNoSER(DeliverySchemeProcedures dsProcedures,boolean createPnlLinePerDelSchemeSysSetting ,ArrayList deliveryschemes,ProductListPerCustomer plpc,PackingNoteLine pnl,PackingNote pn) {

		if(!createPnlLinePerDelSchemeSysSetting)
			return;
		if(plpc==null)		
			return;
		if(dsProcedures==null)
			return;

		// not an even exchange: link the line to the active delivery scheme, or else the first one
		if(!(plpc.isStraightEvenExchange())) {
			if(deliveryschemes!=null)
			{ 
				Iterator it= deliveryschemes.iterator();
				DeliveryScheme foundDS=null;
				StandardDeliveryLine foundSDL = null;
				while(it.hasNext() && foundDS==null){
					StandardDeliveryLine sdl =(StandardDeliveryLine)it.next();
					DeliveryScheme ds =	sdl.getDeliveryScheme();
					
					if(getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, pn.getDeliveryDate())) {
						foundDS=ds;
						foundSDL = sdl;
					}
				}
				if(foundDS==null){
					foundSDL=(StandardDeliveryLine)deliveryschemes.get(0);
					foundDS=foundSDL.getDeliveryScheme();
				}
				if(foundDS!=null){
					PnLinePerDelSchemeNonSee pnlds = new PnLinePerDelSchemeNonSee();
					pnlds.setPackingNoteLine(pnl);
					pnlds.setDeliveryScheme(foundDS);
					pnlds.setDbFlag('I');
					pnlds.setStartDate(foundSDL.getDateActive());
					pnlds.setDeliveredQty(pnl.getDeliveredAmount());
					pnlds.setToBeDeliveredQty(0);
					pnl.addPnLinePerDelSchemeNonSee(pnlds);
				}
			}
		}	
	}

	/**
	 * Uses the issue variant of today's product list lookup.
	 */
	public void createPackingNoteLinePerDeliveryScheme(PackingNoteLine pnl, PackingNote pn)throws ServerArchipelException {
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(Date.valueOf(LocalDate.now()),pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
		createPackingNoteLinePerDeliveryScheme(plpc,pnl ,pn) ;
	}

	
	/**
	 * Mirror of the non-straight-even-exchange variant: delivery schemes are loaded only for
	 * straight even exchange entries.
	 */
	public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc,PackingNoteLine pnl, PackingNote pn)throws ServerArchipelException {
		ArrayList deliveryschemes = null;
		if(plpc==null)		
			return;
		if((plpc.isStraightEvenExchange())) {
			deliveryschemes= pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
		}
		createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes ,pnl ,pn); 
		
	}

	/**
	 * For straight even exchange entries with schemes, links the line to the scheme active on the
	 * delivery date, else the first, as a PackingNoteLinePerDelScheme with insert flag, start date
	 * and delivered quantity; no to-be-delivered quantity is set here.
	 */
	public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc, ArrayList deliveryschemes ,PackingNoteLine pnl, PackingNote pn){
		
		if(plpc==null)		
			return;
		if((plpc.isStraightEvenExchange()) && deliveryschemes !=null) {// even exchange
			Iterator it= deliveryschemes.iterator();
			DeliveryScheme foundDS=null;
			StandardDeliveryLine foundSDL = null;
			while(it.hasNext() && foundDS==null){
				StandardDeliveryLine sdl =(StandardDeliveryLine)it.next();
				DeliveryScheme ds =	sdl.getDeliveryScheme();
				
				if(getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, pn.getDeliveryDate())) {
					foundDS=ds;
					foundSDL = sdl;
				}
			}
			if(foundDS==null){
				foundSDL=(StandardDeliveryLine)deliveryschemes.get(0);
				foundDS=foundSDL.getDeliveryScheme();
			}
			PackingNoteLinePerDelScheme pnlds = new PackingNoteLinePerDelScheme();
			pnlds.setPackingNoteLine(pnl);
			pnlds.setDeliveryScheme(foundDS);
			pnlds.setDbFlag('I');
			pnlds.setStartDate(foundSDL.getDateActive());
			pnlds.setDeliveredQty(pnl.getDeliveredAmount());
			pnl.addPackingNoteLinePerDeliveryScheme(pnlds);
		}
	}


	/**
	 * Clears the delivery variation on every rental quantity adjustment linked to the given delivery variation.
	 */

	public void updateRQA(long dvID) throws ServerArchipelException {
		ArrayList allRQAForDV =null;
		RentalQuantityAdjustment rqa = null;
		try
		{
			// A failed lookup is handled and leaves nothing to update.
			allRQAForDV= pdRentalQuantityAdjustment.getRQAForDelVar(dvID);
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			allRQAForDV = null;
		}
		if(allRQAForDV!=null) {
			for (int i = 0; i < allRQAForDV.size(); i++) {
				try {
					rqa = (RentalQuantityAdjustment) allRQAForDV.get(i);
					if(rqa!=null)
					{
						pdRentalQuantityAdjustment.load(rqa);
						rqa.setDeliveryVariation(null);
						pdRentalQuantityAdjustment.store(rqa);
					}
				} catch (Exception ex) {
					// If loading or storing fails with UniqueConstrainedException or SQL error
					// code 1 or -1, the delegate's updateRentalQtyAndSetNullDelVar handles the row
					// instead; other errors are handled and the loop continues with the next
					// adjustment.
					if (ex instanceof UniqueConstrainedException || ex instanceof  SQLException &&  (((SQLException)ex).getErrorCode() == 1 || ((SQLException)ex).getErrorCode() == -1)) {
						pdRentalQuantityAdjustment.updateRentalQtyAndSetNullDelVar(rqa);
					}
					else {
						ExceptionHandlerServer.handle(ex);	
					}
				}
			}
		}
	}

	
	/**
	 * Filter for packing note selection. Returns false when the plant department code is outside
	 * the range, when selectionOn is 2 and the route or its depot is missing or outside the depot
	 * range, or when selectionOn is 3 and the department number is outside its range. Bounds equal
	 * to " ", "ZZZZZZ", "ZZZZZZZZZZZZ", 0 and 999999 skip that side. Finally the note passes only
	 * if its customer is processed by the business unit.
	 */
	public boolean checkPackingNote(PackingNote pn,
			                        int selectionOn,
			                        String minDepotCode,
			                        String maxDepotCode,
			                        long minDepartmentCode,
			                        long maxDepartmentCode,
			                        String minPackDepCode,
			                        String maxPackDepCode,
			                        long businessunit_id) throws ServerArchipelException {
		if (!" ".equals(minPackDepCode) && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), minPackDepCode) < 0)
			return false;
		if (!"ZZZZZZ".equals(maxPackDepCode) && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), maxPackDepCode) > 0)
			return false;
		if (selectionOn == 2) {
			if (!" ".equals(minDepotCode) && pn.getRoute() == null)
				return false;
			if (!" ".equals(minDepotCode) && pn.getRoute().getDepot() == null)
				return false;
			if (!" ".equals(minDepotCode) && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), minDepotCode) < 0)
				return false;
			if (!"ZZZZZZZZZZZZ".equals(maxDepotCode) && pn.getRoute() == null)
				return false;
			if (!"ZZZZZZZZZZZZ".equals(maxDepotCode) && pn.getRoute().getDepot() == null)
				return false;
			if (!"ZZZZZZZZZZZZ".equals(maxDepotCode) && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), maxDepotCode) > 0)
				return false;
		}
		
		if (selectionOn == 3) {
			if (minDepartmentCode != 0L && pn.getDepartment().getNumber() < minDepartmentCode)
				return false;
			if (maxDepartmentCode != 999999L && pn.getDepartment().getNumber() > maxDepartmentCode)
				return false;
		}

		try {
			if (pdCustomer.isCustomerProcessedByBusinessUnit(pn.getCustomer().getID(), businessunit_id)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any error in the lookup counts as not processed.
			return false;
		}
	}
	
	/**
	 * Re-derives stop and route control from the note's route and delivery date;
	 * determineAndFillStop may create the stop. Without a route control on that date, stop and
	 * route control are cleared but the stop number stays; without a route, the stop number is
	 * reset to 0 too.
	 */
	public void updateStopAndRouteControl(PackingNote pn) throws ServerArchipelException {
		if (pn.getRoute() != null) {
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
			if (rc != null) {
				determineAndFillStop(null, pn, rc, true);
			} else {
				pn.setStop(null);
				pn.setRouteControl(null);
			}
		} else {
			pn.setStop(null);
			pn.setStopNumber(0);
			pn.setRouteControl(null);
		}
	}
	
	/**
	 * SHOWDELVARBILLINGMETHOD, or -1 after logging when it cannot be read.
	 */
	private int getSS_ShowDelVarBillingMethod() {
		int showDelVarBillingMethod = -1;
		try {
		 showDelVarBillingMethod = systemSettingsAndModulesMgr.getIntSettingValue("SHOWDELVARBILLINGMETHOD");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return showDelVarBillingMethod;
	}
	
	/**
	 * Only when that setting is 1: takes the billing method of the product list entry valid on the
	 * delivery date, searching size "*" as -1; when there is none or it is 0, getPLPCBillingMethod
	 * decides. Errors leave -1, as does any other setting value.
	 */
	public int calculateBillingMethodForDelVar(long customerID, Product product, SizeDefinition size, FinishingMethod fm, long deliveryDate) {
		if (getSS_ShowDelVarBillingMethod() == 1) {
			ProductListPerCustomer plpc;
			int billingMethod = -1;
			try {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(ABSDateUtils.fromLongToDate(deliveryDate), customerID, product.getID(),"*".equals(size.getCode())?-1L:size.getID(), fm.getID(), -1, false, true);
			} catch (Exception e) {
				plpc = null;
			}
			try {
				if (plpc != null && plpc.getBillingMethod() != 0) {
					billingMethod = plpc.getBillingMethod();
				} else {
					Date date = ABSDateUtils.fromLongToDate(deliveryDate);
					billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(customerID, product.getID(), size.getID(), fm.getID(), date);
				}
		    } catch (Exception e) {
		    	ExceptionHandler.handle(e, "");
		    }
			return billingMethod;
		} else {
			return -1;
		}
	}
	
	/**
	 * @param customerID
	 * @param dayID
	 * @param date
	 * @return ArrayList You have to look up the plant that prepares the PWB&B garments of the customer. 
	 *         The record for customers indicates this with the help of a business unit. 
	 *         The plant is indicated there.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
		Date activeDate = ABSDateUtils.fromLongToDate(date);
		// The customer's PWB processing business unit determines the plant whose active routes are
		// returned.
		long processingBU = pdCustomerActivities.getProcessBUForPWBProduct(customerID);
		return pdRoute.getAllActiveRoutesForTS(pdPlant.getPlantForBusinessUnit(processingBU), dayID, customerID, activeDate);
	}
	
	/**
	 * @param plantID
	 * @param dayID
	 * @param customerID
	 * @param date
	 * @return List of routes
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
		Date activeDate = ABSDateUtils.fromLongToDate(date);
		return pdRoute.getAllActiveRoutesForTS(plantID, dayID, customerID, activeDate);
	}

	/**
	 * Finds the delivery date to request for a work order. The earliest date is today plus
	 * addNrDays, or plus DEFAULTREQUESTEDDELDAYS when addNrDays is -1. With a future date (not
	 * -999) the start goes back one day per round from that date, asking the next delivery date
	 * from the start, until the answer is before the future date or the start falls below the
	 * earliest date; the last answer is kept. Without any answer, the next delivery date from the
	 * earliest date is used.
	 */
	public Date getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, int addNrDays) throws ServerArchipelException {		
		
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		
		Date currentSysdate = ABSDateUtils.getTruncSysdate();
		
		int defaultDelDays = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
		Date dateLaterChecked = ABSDateUtils.getDatePlusDays(currentSysdate, addNrDays == -1 ? defaultDelDays : addNrDays);
		Date neededDate = null;
		if(lfutureDate != -999) {
			Date futureDate = ABSDateUtils.fromLongToDate(lfutureDate);
			Date startDate = ABSDateUtils.fromLongToDate(lfutureDate);
			Date nextDeliveryDate = null;
				
			do {
				nextDeliveryDate = contractService.getNextDeliveryDate(deliverySchemesProcedures, wearerID, startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
				neededDate = nextDeliveryDate;
				if (ABSDateUtils.compareSQLDates(nextDeliveryDate, futureDate) < 0) { 
					break;
				}	
				startDate = ABSDateUtils.getDatePlusDays(startDate, -1);	
			} while (ABSDateUtils.compareSQLDates(startDate, dateLaterChecked) >= 0);
		}
		
		if(neededDate == null) {
			neededDate = contractService.getNextDeliveryDate(dateLaterChecked, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);	
		}
		
		return neededDate;
	}
	
	 /**
	 * Delivery note and its linked notes
	 * @param pn
	 * @param plant
	 * @param correctionTicket
	 * @param onSiteInventory
	 * @throws ServerArchipelException
	 */
    public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        // The customer note's status is updated first; each linked note not cancelled (PN 40) gets
        // delivered quantities on its lines and is processed; the customer note's delivered
        // quantities are updated last from them.
        pdPackingNote.updateStatusCustomerPackingNote(pn.getID());

        ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(pn.getID());
        Status statusCancelled = deliveryService.getStatus("PN", "40");

        for (PackingNote linkedNote : allLinkedNotes) {
            if (linkedNote.getStatus().getID() != statusCancelled.getID()) {
                pdPackingNoteLine.updateDeliveredQtyOnLinkedPNline(linkedNote.getID());
                deliveryService.processDeliveryNote(null, linkedNote, plant, correctionTicket, onSiteInventory);
            }
        }

        pdPackingNote.updateDeliveredQtyCustomerPackingNote(pn.getID());
    }
    
    /**
     * For multiread shipment generate a delivery note formed by multiple packing notes
     * returns the bulk packing note
     * @param packingNotes
     * @return
     * @throws ServerArchipelException
     */
	public PackingNote createBulkPackingNoteForMultiReadOutscanShipment(List<PackingNote> packingNotes)
			throws ServerArchipelException {
		// Status PN 10, today as production and delivery date, origin 14, a new note number for
		// the current business unit, and the distribution point, delivery point and transport
		// article of the first packing note, so the list must not be empty.
		PackingNote bulkPackingNote = new PackingNote();
		Status status = new Status(appServerCache.getStatusID("PN", "10", getSession().getLocale()));
        pdStatus.loadInfo(status);
		bulkPackingNote.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		bulkPackingNote.setProductionDate(Date.valueOf(LocalDate.now()));
		bulkPackingNote.setDeliveryDate(Date.valueOf(LocalDate.now()));

		bulkPackingNote.setStatus(status);
		bulkPackingNote.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession(false, null));
		bulkPackingNote.setProcessBU(getSession().getCurrentBusinessUnit());
		bulkPackingNote.setDistributionPoint(packingNotes.get(0).getDistributionPoint());
		bulkPackingNote.setDeliveryPoint(packingNotes.get(0).getDeliveryPoint());
		bulkPackingNote.setTransportArticle(packingNotes.get(0).getTransportArticle());
		bulkPackingNote.setInvoiceBU(getSession().getCurrentBusinessUnit());

		bulkPackingNote.setOriginalDate(Date.valueOf(LocalDate.now()));
		bulkPackingNote.setOrigin(14);

		// The bulk note is created before lines are added because the links and lines need its ID.
		long bulkPackingNoteID = pdPackingNote.create(bulkPackingNote);
	
		bulkPackingNote.setID(bulkPackingNoteID);
		addLineToBulkPackingNote(bulkPackingNote, packingNotes);
		return bulkPackingNote;
	}

	/**
	 * Shorthand that also copies the bulk note's container to the linked notes.
	 */
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote) throws ServerArchipelException {
		processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, true);
	}
    
	/**
     * Process all packing notes linked to the delivery note
     * @param bulkPackingNote - the delivery not that to be processed
     * @param copyContainer - decided if the container be copied from the delivery note to the packing notes
     * @throws ServerArchipelException
     */
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
		try {
		// Processes every note linked through bulkpackingnote (for the company code in
		// CustomerCode.ELI, first setting delivered to ordered on all lines), then sets the bulk
		// note to PN 40 and optionally copies its container. Any exception is handled, not thrown.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkPackingNote.getID()), 9);
		ArrayList<PackingNote> packingNotes = pdPackingNote.getCollection(sc);
		if (packingNotes != null) {
			for (PackingNote pn : packingNotes) {
				if (CustomerCode.ELI.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
					pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(pn);
				}
				deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
			}
		}
		pdPackingNote.loadInfo(bulkPackingNote); // load updated info for status
		bulkPackingNote.setStatus(new Status(appServerCache.getStatusID("PN", "40", getSession().getLocale())));
		pdPackingNote.store(bulkPackingNote);
		if(copyContainer)
		copyContainerFromBulkPackingNoteToCPNs(bulkPackingNote.getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * Rebuilds the lines of the bulk packing note from the given packing notes
	 * @param bulkPackingNote
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes)
			throws ServerArchipelException {
		// All notes are unlinked from the bulk note and its lines deleted before rebuilding, so
		// notes no longer in the list end up unlinked.
		pdPackingNote.updateLinkForAllPackingNotesFromBulkToNull(bulkPackingNote.getID());
		pdPackingNoteLine.deleteLinesOnBulkPackingNote(bulkPackingNote);
		addLineToBulkPackingNote(bulkPackingNote, packingNotes);
	}

	/**
	 * Keep only one row for a unique product,size and fm
	 * sum amount of all rows to put in bulk packing note
	 * @param bulkPackingNote
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	private void addLineToBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes)
			throws ServerArchipelException {
		// Key is product, size and finishing method; the first line seen for a key becomes the
		// bulk line and later ones add their quantities to it. Example: two lines of one product
		// delivering 4 and 6 give one bulk line delivering 10.
		Map<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLinesMap = new HashMap<>();
		for (PackingNote pn : packingNotes) {
			pdPackingNote.updatePackingNoteWithBulkPackingNote(pn.getID(), bulkPackingNote.getID());
			pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
			pn.getAllPackingNoteLines().forEach(pnl -> addToMapOrUpdateQuantities(packingNoteLinesMap, pnl));
		}
		for (Map.Entry<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLine : packingNoteLinesMap.entrySet()) {
			PackingNoteLine pnl = packingNoteLine.getValue();
			// ID -1 and the bulk note turn the reused in-memory source line into a new insert;
			// replacement, COG, rent update, location and remark values are reset and origin set
			// to 1.
			pnl.setID(-1L);
			pnl.setPackingNote(bulkPackingNote);
			pnl.setDeliveredCogQty(0);
			pnl.setLocation(null);
			pnl.setRemarkForPackingInstructions(null);
			pnl.setAutoReplacementQty(0);
			pnl.setReplacementQty(0);
			pnl.setReplacementLossQty(0);
			pnl.setUpdateRentQty(0);
			pnl.setOrigin(1);
			pdPackingNoteLine.create(pnl, false);
		}
	}

	private void addToMapOrUpdateQuantities(Map<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLinesMap,
			PackingNoteLine pnl) {
		ProductSizeFinishingMethodDTO key = new ProductSizeFinishingMethodDTO(pnl.getProduct().getID(),
				pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
		if (packingNoteLinesMap.containsKey(key)) {
			updateQuantitiesOnBulkPackingNoteLine(pnl, packingNoteLinesMap.get(key));
		} else {
			packingNoteLinesMap.put(key, pnl);
		}
	}

	/**
	 * Adds to-be-delivered, standard, variation, delivered, actual delivery and scanned
	 * quantities; all other fields keep the first line's values.
	 */
	private void updateQuantitiesOnBulkPackingNoteLine(PackingNoteLine newPnLine, PackingNoteLine pnLine) {
		pnLine.setToBeDeliveredAmount(pnLine.getToBeDeliveredAmount() + newPnLine.getToBeDeliveredAmount());
		pnLine.setStandardAmount(pnLine.getStandardAmount() + newPnLine.getStandardAmount());
		pnLine.setVariationAmount(pnLine.getVariationAmount() + newPnLine.getVariationAmount());
		pnLine.setDeliveredAmount(pnLine.getDeliveredAmount() + newPnLine.getDeliveredAmount());
		pnLine.setActualDelivery(pnLine.getActualDelivery() + newPnLine.getActualDelivery());
		pnLine.setScannedQty(pnLine.getScannedQty() + newPnLine.getScannedQty());
	}
	
	/**
	 * Copies the container of the bulk packing note to every packing note linked to it
	 * @throws ServerArchipelException 
	 */
	public void copyContainerFromBulkPackingNoteToCPNs(long bulkPackingNote) throws ServerArchipelException {
		// For each linked note, inserts a copy of the bulk note's container record pointing at
		// that note, without a container scan; nothing happens when the bulk note has no
		// container. The same object is reused with only the note ID changed before each create.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkPackingNote), 9);

		ArrayList<PackingNote> packingNotesLinkToBulk = pdPackingNote.getCollection(sc);
		PackingNoteContainer pnc = pdPackingNoteContainer.getPackingNoteContainerFromPN(bulkPackingNote);
		if (pnc != null) {
			pdPackingNoteContainer.loadInfo(pnc);
			for (PackingNote pnb : packingNotesLinkToBulk) {
				pnc.setPackingNoteID(pnb.getID());
				pnc.setCreateContainerScanAfterStore(false); // don't create
																// container
																// scan
				pdPackingNoteContainer.create(pnc);
			}
		}
	}
	
	/**
	 * Uses the packing sequence meant for delivery variations; a negative value falls back to the
	 * product's own packing sequence.
	 */
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
		int packingSequence;
		packingSequence = pdProduct.getPackingSequenceForDeliveryVariations(productID);
		if (packingSequence < 0) {
			Product product = new Product(productID);
			pdProduct.loadInfo(product);
			packingSequence = product.getPackingSequence();
		}
		return packingSequence;
	}
	
	/**
	 * Loads each note's lines for a multi-read shipment and sets the owning note on each before
	 * collecting them into one list.
	 */
	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException  {
		ArrayList<PackingNoteLine> packingNoteLines = new ArrayList<>();
		for (PackingNote pn : packingNotes) {
			List<PackingNoteLine> packingNoteLinesCurrentPN = pdPackingNoteLine.loadALLForMultireadShipment(pn.getID());
			for(PackingNoteLine pnl : packingNoteLinesCurrentPN) {
				pnl.setPackingNote(pn);
			}
			packingNoteLines.addAll(packingNoteLinesCurrentPN);
		}
		return packingNoteLines;
	}
	
	/**
	 * When a container is matched with multi-read packing notes
	 * 		- create packing note containers for each packing note
	 *      - update container with information from the packing notes
	 *  	- create a new container scan for the out-scan
	 * @param containerID
	 * @param bulkPackingNote
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	public void updateContainersForMultiReadPackingNotes(long containerID, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		long transactionTypeID = 0l;
		try {
			transactionTypeID = 540;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		// Stay ID from the cache for (2, 20); a failed lookup is logged and leaves 0.
		long stayID = 0L;
		try {
			stayID = appServerCache.getStayID(2, 20, getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		Container container = new Container(containerID);
		pdContainer.loadInfo(container);
		// Container records are created for the bulk note first, then for the packing notes from
		// last to first; note and container pairs already linked are skipped.
		if (bulkPackingNote != null) {
			createPackingNoteContainerIfNotExists(stayID, container, bulkPackingNote);
		}
		if (packingNotes != null) {

		    	for(int i = packingNotes.size() - 1; i >= 0; i --) {
		        PackingNote pn = packingNotes.get(i);
				createPackingNoteContainerIfNotExists(stayID, container, pn);

        	}
		}
		// One out-scan container scan is written in every case, carrying the distribution point
		// the container holds after the updates.
		ContainerScan cs = container.makeScan(getSession().toUserSession(), transactionTypeID);
		cs.setDistributionPoint(container.getDistributionPoint());
		pdContainerScan.create(cs);
	}

	/**
	 * The link is created and the container updated only when this note and container are not
	 * linked yet.
	 */
	private void createPackingNoteContainerIfNotExists(long stayID, Container container, PackingNote pn)
			throws ServerArchipelException {
		if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pn.getID(), container.getID())) {
			PackingNoteContainer packingNoteContainer = createPackingNoteContainer(pn, container);
			pdPackingNoteContainer.create(packingNoteContainer);
			updateContainerForPackingNoteMultiRead(container, pn, stayID);
		}
	}
	
	/**
	 * Zero weights and decimals, the note's next free sequence number, and no container scan after
	 * store.
	 */
	private PackingNoteContainer createPackingNoteContainer(PackingNote bulkPackingNote, Container container)
			throws ServerArchipelException {
		PackingNoteContainer packingNoteContainer = new PackingNoteContainer();
		packingNoteContainer.setContainer(container);
		packingNoteContainer.setPackingNoteID(bulkPackingNote.getID());
		packingNoteContainer.setSequenceNumber(pdPackingNoteContainer
				.getNextAvailableSequenceNrForPackingNote(bulkPackingNote.getID()));
		packingNoteContainer.setTareWeight(0.0);
		packingNoteContainer.setGrossWeight(0.0);
		packingNoteContainer.setSoilPortion(0.0);
		packingNoteContainer.setWeightDecimals(0);
		packingNoteContainer.setCreateContainerScanAfterStore(false); // don't
																		// create
																		// container
																		// scan
		return packingNoteContainer;
	}

	/**
	 * Reloads the container, shifts stay, business unit and distribution point into their previous
	 * fields, sets the new stay, now as stay-change and last-out-scan time, the session business
	 * unit and the note's distribution point, and counts one more shipment.
	 */
	private void updateContainerForPackingNoteMultiRead(Container container, PackingNote packingNote, long stayID)
			throws ServerArchipelException {
		pdContainer.loadInfo(container);
		container.setPrevStay(container.getStay());
		container.setStay(new Stay(stayID));
		container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
		container.setLastOutScanDate(Timestamp.valueOf(LocalDateTime.now()));
		container.setLastBusinessUnit(container.getBusinessUnit());
		container.setBusinessUnit(getSession().getCurrentBusinessUnit());
		if (container.getDistributionPoint() != null) {
			container.setLastDistributionPoint(new DistributionPointLink(container.getDistributionPoint().getID()));
		} else {
			container.setLastDistributionPoint(null);
		}
		container.setNumberOfShipments(container.getNumberOfShipments() + 1L);
		container.setLastNoteNumber(packingNote.getNoteNumber());
		container.setDistributionPoint(packingNote.getDistributionPoint());
		pdContainer.store(container);
	}
	
	/**
	 * True when any line's product list entry valid today is coded uniquely; no lines give false.
	 */
	public boolean hasScanProductsOnPackingNoteLines(PackingNote pn) throws ServerArchipelException
	{
		List<PackingNoteLine> pnlList = pdPackingNoteLine.loadAll(pn.getID());
		if( pnlList != null )
		{
			for( PackingNoteLine pnl: pnlList)
			{
				ProductListPerCustomer plPC = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), -1, false, true);
				if( plPC != null && plPC.isCodeUniquely() )
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Updates the bulkpackingnote id to null for all pakingNotes given
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException
	 {
		for(PackingNote pn : packingNotes)
		{
			pdPackingNote.updatePackingNoteWithBulkPackingNoteNull(pn);
		}
	 }
	
	 /**
	  * Returns the customers of the stops of the given {@link RouteControl} that are neither moved out nor cancelled, with their info loaded.
	  * @param routeControl
	  * @throws ServerArchipelException
	  */
	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		// A null route control throws IllegalArgumentException; the customers returned are loaded
		// one by one.
		if(routeControl == null)
			throw new IllegalArgumentException();
		
		List<Customer> customers = pdRouteControl.getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(routeControl);
		for(Customer c : customers){
			pdCustomer.loadInfo(c);
		}
		return customers;
	}
	
	/**
	 * This methods filteres all pickedUpContainers for given {@link RouteControl} and {@link Customer} from database
	 * @param routeControl
	 * @param customer
	 * @throws ServerArchipelException
	 */
	public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException
	{
		
		List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForCustomer(routeControl, customer);
		pickedUpContainers  = loadDetailsOnPickedUpContainers(pickedUpContainers);
		
		return pickedUpContainers;
	}
	public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException
	{
		List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForRouteControl(routeControl);
		pickedUpContainers  = loadDetailsOnPickedUpContainers(pickedUpContainers);
		
		return pickedUpContainers;
	}

	/**
	 * Loads stop, container type, distribution point and its department in place; the same list is
	 * returned.
	 */
	public List<PickedUpContainers> loadDetailsOnPickedUpContainers(List<PickedUpContainers> pickedUpContainers) throws ServerArchipelException {
		for(PickedUpContainers c : pickedUpContainers)
		{
			pdStop.load(c.getStop());
			pdContainerType.loadInfo(c.getContainerType());
			pdDistributionPoint.loadInfo(c.getDistributionPoint());
			pdDepartment.loadInfo(c.getDistributionPoint().getDepartment());
		}
		return pickedUpContainers;
	}
	
	/**
	 * In case the route control has no picked up containers yet, this method creates the ones to add to it
	 * @param routeControl
	 * @throws ServerArchipelException
	 */
	public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException
	{
		// Candidate rows are queried and created only when the route control has no picked up
		// containers yet, so repeated calls do not duplicate them.
		List<PickedUpContainers> pickedUpContainers = findPickedUpContainersForRouteControl(routeControl);
		if(pickedUpContainers == null || pickedUpContainers.isEmpty())
		{
			pickedUpContainers = pdPickedUpContainers.findContainerPickupToAddToRouteControl(routeControl);
			for(PickedUpContainers p : pickedUpContainers)
			{
				pdPickedUpContainers.create(p);
			}
		}
	}
	
	/**
	 * This method will disconnect the given OR pack and its content, or cancel the pack. Disconnecting does the following steps: <br>
	 * - correct the delivered quantities at packing note line
	 * - create a cancelled transaction for each unique item
	 * - set the unique item status to previous
	 * 
	 * @param undoMode   1-cancel orPack ; any other value-disconnect orPack  
	 * @throws ServerArchipelException 
	 */
	public void disconnectORPack(PackingNoteLine pnl, Long uniqueItemID, int undoMode, String chargeNumber) throws ServerArchipelException
	{
		UniqueItem uniqueItem = (UniqueItem)scanService.getUniqueItemOnTrans(uniqueItemID);
		// Disconnect: the line's delivered quantity is lowered by one for the pack, then the pack
		// item and each item of its content are reset, detached, get a cancelled transaction and
		// lose their delivery scans on the note. Cancel (undoMode 1): the pack is cancelled with
		// the cancel reason code for delivery notes and the session's employee.
		if(undoMode != 1){
			// correct the delivered quantities at packing note line
			pdPackingNoteLine.updateDeliveredQty(true, -1, pnl.getID(), true);
			disconnectORItem(pnl, uniqueItem);
			
			//go through all uniqueItems of the OR pack content and disconnect them
			List<UniqueItemNonPool> uiListPackContent = pdUniqueItem.getAllUniqueItemForORPackContent(uniqueItem.getID());
			for(UniqueItemNonPool uiPackContent : uiListPackContent)
			{
				pdUniqueItem.load(uiPackContent);
				disconnectORItem(pnl, uiPackContent);
			}
		}else{
			long employeeID =  getSession().getSysUserProfile().getEmployee().getID();
			long reasonCodeID = pdReasonCode.getReasonCodeForCancelORPacksForDN(false).getID();
			pdUniqueORPack.cancelPack(uniqueItem.getID(), reasonCodeID, employeeID, chargeNumber, 0);
		}
	}
	
	public void disconnectORItem(PackingNoteLine pnl, UniqueItem uniqueItem) throws ServerArchipelException
	{
		//restore the previous status of the uniqueItem and detach it from the OR pack
			pdUniqueItem.updateUniqueItemPreviousStatusAndStay(uniqueItem);
			pdUniqueItem.updateUniqueItemORPack(uniqueItem.getID());
			// The cancelled transaction is recorded after status, stay and pack link are reset.
			scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
			//delete all deliveryScans connected to uniqueItemOnTrans and packingnote id
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItem.getID(), pnl.getPackingNote().getID());
	
	}
	/**
	 * This method returns true if all packing notes with the given ids are prepacking notes, false if at least one is not a prepacking 
	 * @param packingNoteIDs
	 * @throws ServerArchipelException
	 */
	public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException
	{
		
		// Stops at the first note that is not a prepacking note; an empty list gives true.
		for(long pn : packingNoteIDs)
		{
			boolean isPrePacking = pdPackingNote.isPrePackingNote(pn);
			
			if(!isPrePacking)
				return false;
		}
		return true;
	}
	
	/**
	 * This method will undo outscan for given line and uniqueItem
	 * @throws ServerArchipelException 
	 */
	public void undoOutscan(PackingNoteLine pnl, Long uniqueItemID) throws ServerArchipelException
	{
		UniqueItem uniqueItem = (UniqueItem)scanService.getUniqueItemOnTrans(uniqueItemID);
		// The line's note is replaced by the one from loadInfoForErrorMessage, whose delivery date
		// and customer are read below.
		pnl.setPackingNote(pdPackingNote.loadInfoForErrorMessage(pnl.getPackingNote().getID()));
		
		//set the uniqueItem on trans status to previous
		if(uniqueItem.getPoolItem()==1)
		{
			//if uniqueItem is pool, update last distributionPoint
			pdUniqueItem.updateUniqueItemLastDistributionPoint(uniqueItem);
		}
		if (uniqueItem.getPoolItem()==1 || (pnl.getProduct() != null && pnl.getProduct().getPackType()== 2))
		{
			//pool item or product with pack type 2
			pdUniqueItem.updateUniqueItemPreviousState(uniqueItem);
		}
		scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		// Customer-owned items whose product is charged wash-only for COG give decreaseCOG true,
		// which is passed negated as the first argument of the delivered update.
		boolean decreaseCOG = uniqueItem.isCustomerOwned() && pdProductListPerCustomer.isProductChargeWashOnlyForCog(pnl.getPackingNote().getDeliveryDate(), pnl.getPackingNote().getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
		//subtract the quantities on the packingNoteLine
		if(pnl.getScannedQty() > 0)
			pdPackingNoteLine.updateByAddingToColumn("PACKINGNOTELINE","PACKINGNOTELINE_ID",pnl.getID(),"SCANNEDQTY",-1);
		// Delivered quantity falls by the number of delivery scans restored or removed, returned
		// by restoreDeliveryScans.
		int numberOfUpdatedDeliveryScans = restoreDeliveryScans(pnl.getPackingNote().getID(), uniqueItem);
		pdPackingNoteLine.updateDeliveredQty(!decreaseCOG,-numberOfUpdatedDeliveryScans, pnl.getID(), true);
	}
	
	/**
	 * This method will decrease the washes total for the uniqueItem on trans
	 * @param uniqueItemID
	 * @throws ServerArchipelException 
	 */
	public void updateUniqueItemWashes(long uniqueItemID) throws ServerArchipelException
	{
		UniqueItem uniqueItem = (UniqueItem)scanService.getUniqueItemOnTrans(uniqueItemID);
		//setting telling where the washes are counted
		char countWashesAt =  systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "COUNTWASHESAT").charAt(0);
		long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
		
		if((countWashesAt=='O') ||(countWashesAt=='I' && uniqueItem.getPrevStay().getID() == stayID)){
			if(uniqueItem.getWashesTotal() > 0){
				pdUniqueItem.updateUniqueItemWashesTotal(uniqueItem.getID(), uniqueItem.getWashesTotal() - 1);
			}
		}
	}
	
	public void updateNoChargeQuantitiesOnPackingNoteLine(long packingNoteID, long uniqueItemID, PackingNoteLine packingNoteLine ) throws ServerArchipelException
	{
		// Gives back one no-charge unit used by the item's delivery scan. Without charged washing,
		// customer-owned items whose entry has charge-washes-only value 0, 1 or 3 decrement the
		// COG first-issue counter, others the plain first-issue counter. With charged washing, the
		// active-season counter drops when the product is not in an active charged-washing season.
		// Counters stay at 0 or above; the line is stored even without a scan.
		UniqueItem uniqueItem = (UniqueItem)scanService.getUniqueItemOnTrans(uniqueItemID);
		ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), uniqueItem);
		DeliveryScan deliveryScan = pdDeliveryScan.getDeliveryScanForPackingNoteAndUniqueItem(packingNoteID, uniqueItemID);
		pdPackingNoteLine.load(packingNoteLine);
		boolean chargWashesOnly = productListPerCustomer!=null && (( productListPerCustomer.getChargeWashesOnlyForCOG()==0)||(productListPerCustomer.getChargeWashesOnlyForCOG()==1)|| (productListPerCustomer.getChargeWashesOnlyForCOG()==3));
		Date pnDeliveryDate = pdPackingNote.getDeliveryDate(packingNoteID);
		boolean decreaseNoChargeSeason = productListPerCustomer!= null  && !pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(pnDeliveryDate, productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID(), ABSDateUtils.getWeekNumber(pnDeliveryDate));
		if(deliveryScan != null  )
		{
			if( deliveryScan.isChargeWashing()==false){
				if(uniqueItem.isCustomerOwned() && chargWashesOnly ){
					if(packingNoteLine.getNoChargeFirstIssueCog() > 0)
						packingNoteLine.setNoChargeFirstIssueCog(packingNoteLine.getNoChargeFirstIssueCog() - 1);
						
				}else{
					if(packingNoteLine.getNoChargeFirstIssue() > 0)
						packingNoteLine.setNoChargeFirstIssue(packingNoteLine.getNoChargeFirstIssue() - 1);
				}
			}else{
				if(decreaseNoChargeSeason && packingNoteLine.getNoChargeActiveSeason() > 0)
				{
					packingNoteLine.setNoChargeActiveSeason(packingNoteLine.getNoChargeActiveSeason() - 1);
				}	
			}
	
		}
		pdPackingNoteLine.store(packingNoteLine);
	}
	/**
	 * This method restore deliveryScans for cancel Packing Note and returns the number updated deliveryScans 
	 * @param packingNoteID
	 * @param uniqueItem
	 * @throws ServerArchipelException
	 */
	public int restoreDeliveryScans(long packingNoteID, UniqueItem uniqueItem) throws ServerArchipelException
	{
		boolean existsWearerEmploymentForDeliveryScan = pdDeliveryScan.existsWearerEmploymentForDeliveryScan(uniqueItem.getID(), packingNoteID);
		int numberOfUpdatedDeliveryScans = 1;
		if(existsWearerEmploymentForDeliveryScan)
		{
			pdDeliveryScan.deleteDeliveryscanDuplicates(packingNoteID, uniqueItem.getID());
			numberOfUpdatedDeliveryScans = pdDeliveryScan.restoreAllForCancelPackingNote(packingNoteID,uniqueItem.getID());
		}
		else
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItem.getID(), packingNoteID);
		return numberOfUpdatedDeliveryScans;
	}
	
	public List<PackingNote> generateDeliveryNoteForCleanroomBatch(ProxyCallbackProgressListener proxyPL, DTOCleanroomInfo dto) throws ServerArchipelException
	{
		// Makes delivery notes for a cleanroom batch per batch customer entry, taken from the
		// batch when scanning per batch, else from distribution point and delivery date. If no
		// String error was collected, the entries are closed and the batch IDs, or those whose
		// customers are all closed, set to completed. Returns every note created or updated.
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		Status status = new Status(appServerCache.getStatusID("PN",  "20", getSession().getLocale()));
		TransportArticle ta = pdTransportArticle.getDefaultTransportArticle();
		long employeeID = getSession().getSysUserProfile().getEmployee() != null ? getSession().getSysUserProfile().getEmployee().getID() : -1L;
		BatchJobContent dummyBatchJobContent = new BatchJobContent(-1L);
		ArrayList<PackingNote> deliveryNotes = new ArrayList<>();
		// CRBDELIVERYNOTEPERBATCH, 0 when unreadable; 0 lets clean counts reuse an existing note
		// of the distribution point.
		int crbDeliveryNotePerBatchSS = 0;
		{
			try
			{
				crbDeliveryNotePerBatchSS = systemSettingsAndModulesMgr.getIntSettingValue("CRBDELIVERYNOTEPERBATCH");
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				crbDeliveryNotePerBatchSS = 0;
			}
		}
	
		List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList = null;
		if(dto.isScanPerBatch())
			deliveryAndRoutesforCleanroomBatchList = pdCleanroomBatchCustomer.getDeliveryDateAndRouteForCleanroomBatch(dto.getBatchID());
		else
			deliveryAndRoutesforCleanroomBatchList = pdCleanroomBatchCustomer.getDeliveryDateAndRouteForCleanroomBatchList(dto.getDistribPointID(), dto.getDeliveryDate());

		ArrayList errors = new ArrayList<>();
		boolean canCloseBatch = true;
		for(DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch: deliveryAndRoutesforCleanroomBatchList)
		{
			long cleanroomBatchCustomerID = deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getID();
			if(dto.isScanPerBatch())
				createPackingNoteForDeliveryDateAndRouteControl(proxyPL, dto.getBatchID(), dto.getBatchNumber(), status, ta, employeeID, dummyBatchJobContent, deliveryNotes, errors, deliveryAndRouteForCleanroomBatch, crbDeliveryNotePerBatchSS, scanProcedures, cleanroomBatchCustomerID);
			else
				createPackingNoteForDeliveryDateAndRouteControl(proxyPL, deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getCleanroomBatch().getID(), deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getCleanroomBatch().getCleanRoomBatchNumber(), status, ta, employeeID, dummyBatchJobContent, deliveryNotes, errors, deliveryAndRouteForCleanroomBatch, crbDeliveryNotePerBatchSS, scanProcedures, cleanroomBatchCustomerID);
			
			// errors accumulates across entries, so after one entry fails canCloseBatch stays
			// false for the rest.
			boolean generatedWithErrors = errors.stream().anyMatch(err -> err instanceof String); 
			if(generatedWithErrors)
				canCloseBatch = false;
		}		
		if(canCloseBatch)
		{
			updateCRBStatusToClosed(deliveryAndRoutesforCleanroomBatchList);
			List<Long> cleanroomBatchIDList = new ArrayList<Long>();
			if(dto.isScanPerBatch())
				cleanroomBatchIDList.add(dto.getBatchID());
			else
				cleanroomBatchIDList = getListForBatchPerCustomer(deliveryAndRoutesforCleanroomBatchList);
			pdCleanroomBatch.updateCleanroomBatchStatusToCompleted(cleanroomBatchIDList);
		}
		return deliveryNotes;
	}

	/**
	 * Keeps batch IDs whose customer entries are all closed; lookup errors count as not closed,
	 * and one batch can appear once per entry.
	 */
	private List<Long> getListForBatchPerCustomer(List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList)
	{
		CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
		List<Long> cleanroomBatchIDList = new ArrayList<Long>();
		deliveryAndRoutesforCleanroomBatchList.forEach(p -> 
		{
			boolean hasAllCBCClosed = false;
			try
			{
				hasAllCBCClosed = helper.hasAllCRBCClosed(p.getCleanroomBatchCustomer().getCleanroomBatch().getID());
			}
			catch(ServerArchipelException e)
			{
				ExceptionHandler.handle(e);
			}
			if(hasAllCBCClosed)
				cleanroomBatchIDList.add(p.getCleanroomBatchCustomer().getCleanroomBatch().getID());
		});
		return cleanroomBatchIDList;
	}

	/**
	 * Each entry is closed on its own; a failure is handled and the others still proceed.
	 */
	private void updateCRBStatusToClosed(List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList) throws ServerArchipelException
	{
		 for(DTOPackingNoteForCleanroomBatch dto: deliveryAndRoutesforCleanroomBatchList) 
		 {
			 try 
			 {
				 pdCleanroomBatchCustomer.updateColumn("CLEANROOMBATCHCUSTOMER", "CRBCUSTOMERSTATUS", dto.getCleanroomBatchCustomer().getID(), CRBCustomerStatus.CLOSED.get());
			 } 
			 catch (ServerArchipelException e) 
			 {
				 ExceptionHandlerServer.handle(e);
			}
		 }	 	
	}

  private void createPackingNoteForDeliveryDateAndRouteControl(ProxyCallbackProgressListener proxyPL, long cleanroomBatchID, long cleanroomBatchNumber, Status status, TransportArticle ta, long employeeID, BatchJobContent dummyBatchJobContent, ArrayList<PackingNote> deliveryNotes,
      ArrayList errors, DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch, int crbDeliveryNotePerBatchSS, ScanProcedures scanProcedures, long cleanroomBatchCustomerID) throws ServerArchipelException {

    // For one batch customer entry: fills link data on unlinked delivery scans, builds notes from
    // them on the route control for the route and delivery date, then creates or reuses notes for
    // clean counts and adds their lines. proxyPL is used without null check, so a listener is
    // required.
    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(getSession().getCurrentLanguage().getCode()));

    proxyPL.setMessage("\n" + res.getString("msgBusinessUnit") + ": " + getSession().getCurrentBusinessUnit().getDescription() + ", " + res.getString("msgCleanRoomBatchNo") + ": " + cleanroomBatchNumber + ", " + res.getString("msgCleanRoomBatchCustomerID") + ": " + cleanroomBatchCustomerID);

    // find and process all delivery scans for the route control
    long routeID = -1;
    if (deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate() != null) {
      routeID = deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate().getID();
    }
    Date deliveryDate = deliveryAndRouteForCleanroomBatch.getDeliveryDate();

    ArrayList<DeliveryScan> deliveryScans = pdDeliveryScan.getAllDeliveryScansForBatchAndDistributionPoint(cleanroomBatchNumber, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchCustomerID);

    if (deliveryScans != null && !deliveryScans.isEmpty()) {
      Iterator it = deliveryScans.iterator();
      proxyPL.setMessage(res.getString("msgNoDeliveryScansToProcess") + ": " + deliveryScans.size());
      while (it.hasNext()) {
        DeliveryScan ds = (DeliveryScan) it.next();
        if (ds.getPackingNote() != null) {
          // remove DeliveryScans which are already linked to another packingnote
          it.remove();
          continue;
        }

        // The link chain distribution point, department, customer is filled with numbers read from
        // loaded objects and set back on the scan.
        DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
        pdDistributionPoint.load(dp);

        DistributionPointLink dpl = new DistributionPointLink(ds.getDistributionPointLink().getID());
        dpl.setDistributionPointNumber(dp.getDistributionPointNumber());

        DepartmentLink depLink = new DepartmentLink(dp.getDepartment().getID());
        Department dept = new Department(depLink.getID());
        pdDepartment.loadInfo(dept);
        depLink.setDepartmentNumber(dept.getNumber());

        CustomerLink custLink = ds.getCustomerLink();
        Customer cust = new Customer(custLink.getID());
        pdCustomer.loadInfo(cust);
        custLink.setCustomerNumber(cust.getNumber());
        depLink.setCustomerLink(custLink);

        dpl.setDepartmentLink(depLink);
        ds.setDistributionPointLink(dpl);
      }
    } else {
      proxyPL.setMessage(res.getString("msgNoDeliveryScans") + ", " + res.getString("msgDistributionPoint") + ": " + deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID());
    }
    // routeID stays -1 when the entry has no route for the delivery date.
    RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate);
    PlantDepartment plantDepartment = getSession().getWorkstation().getPlantDepartment();
    long plantDepartmentID = plantDepartment.getID();
    long processBU = getSession().getCurrentBusinessUnit().getID();
    DeliveryScansToPNProcessor delScansToPnProcessor = Main.getBean(DeliveryScansToPNProcessor.class);
    
    DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
    buDto.setProcessingBusinessUnitID(processBU);
    PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
    pnlpo
      .setBjc(dummyBatchJobContent)
      .setProcessingPlantDepartmentID(plantDepartmentID)
      .setCleanroomBatchID(cleanroomBatchID)
      .setCleanroomBatchCustomerID(cleanroomBatchCustomerID)
      .setBuDto(buDto);
    DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
    po.setEmployeeID(employeeID)
      .setDeliveryDate(deliveryDate)
      .setPlantDepartment(plantDepartment)
      .setBuDto(buDto);
    List<PackingNote> notes = delScansToPnProcessor.doProcess(deliveryScans, proxyPL, rc, errors, false, scanProcedures, po, pnlpo);
    if (notes != null && !notes.isEmpty()) {
      for (PackingNote pn : notes) {
        List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
        if (packingNoteLines == null) {
          packingNoteLines = new ArrayList<PackingNoteLine>();
        }
        // Lines already present on notes built from scans are flagged X, which
        // printPackingNoteLines skips, before clean count lines are added.
        packingNoteLines.forEach(pnl -> pnl.setDbFlag('X'));
        deliveryNotes.add(pn);
        createPackingNoteForLinesForCleanCounts(proxyPL, res, cleanroomBatchID, deliveryDate, pn, dummyBatchJobContent, cleanroomBatchCustomerID);
      }
    }

    List<DTOCleanCountsForPackingNote> cleanCountsForPackingNote = pdCleanCountDelivery.getCleanCountsForPackingNotes(deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchID, deliveryDate);
    for (DTOCleanCountsForPackingNote cleanCountToPack : cleanCountsForPackingNote) {

      PackingNote pn = null;
      PackingNote existingPN = null;
      // With setting 0 an existing note for distribution point, delivery point and date is reused;
      // otherwise PackingNoteCreator builds a new one, excluding invoiced route controls when
      // SETTLEMENTACTIVE is set.
      if (crbDeliveryNotePerBatchSS == 0) {
        existingPN = pdPackingNote.existsPackingNoteForDistributionPoint(cleanCountToPack.getDistributionPoint().getID(), cleanCountToPack.getDeliveryPoint().getID(), deliveryDate);
      }

      if (crbDeliveryNotePerBatchSS == 0 && existingPN != null) {
        pn = existingPN;
      } else {
        // no existing packing note to reuse, create a new one for the clean counts
        DeliveryNoteForDeliveryNoteGeneration delNote = new DeliveryNoteForDeliveryNoteGeneration();

        boolean settlementActive = ABSServerUtils.getBooleanSetting(getSession().getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");

        delNote
          .setEmployeeID(employeeID)
          .setDeliveryDate(deliveryDate)
          .setDipDescr(cleanCountToPack.getDistributionPoint().getRemarkOnDeliveryNote())
          .setPnRemark(cleanCountToPack.getDistributionPoint().getRemarkOnPackingNote())
          .setDipID(cleanCountToPack.getDistributionPoint().getID())
          .setCustNo(cleanCountToPack.getCustomer().getNumber())
          .setDelPointID(cleanCountToPack.getDeliveryPoint().getID())
          .setPlantDepartment(plantDepartment)
          .setTa(ta)
          .setCustomerID(cleanCountToPack.getCustomer().getID())
          .setStatus(status)
          .setExcludeInvoicedRouteControls(settlementActive);
        
        pn = Main.getBean(PackingNoteCreator.class).create(proxyPL, delNote);
      }

      proxyPL.setMessage(res.getString("msgCreate_delivery_notes"));

      String createUpdatePN = "";
      // A note with ID above 0 already exists; otherwise it is created here to obtain its ID.
      if (pn.getID() > 0) {
        createUpdatePN = res.getString("msgUpdated_delivery_note");
      } else {
        pn.setID(pdPackingNote.create(pn));
        createUpdatePN = res.getString("msgCreated_delivery_note");
      }

      proxyPL.setMessage(createUpdatePN + " " + pn.getNoteNumber() + " " + res.getString("Customer") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " + res.getString("distribution_point") + " "
          + pn.getDistributionPoint().getDistributionPointNumber() + " " + res.getString("Delivery_date") + " " + new SimpleDateFormat("dd-MM-yyyy").format(pn.getDeliveryDate()) + ".");

      deliveryNotes.add(pn);
      createPackingNoteForLinesForCleanCounts(proxyPL, res, cleanroomBatchID, deliveryDate, pn, dummyBatchJobContent, cleanroomBatchCustomerID);
    }

    int debugLevel = 0;
    try {
      debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError_getting_system") + " DEBUG_LEVEL");
      debugLevel = 0;
    }
    // Debug level 6 reports how many scans a second query returns for the batch, distribution
    // point and customer entry.
    if (debugLevel == 6) {
      if (deliveryScans != null && !deliveryScans.isEmpty()) {
        ArrayList<DeliveryScan> deliveryScansProcessed = pdDeliveryScan.getAllDeliveryScansForBatchAndDistributionPoint(cleanroomBatchNumber, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchCustomerID, false);
        proxyPL.setMessage(res.getString("msgNoDeliveryScansProcessed") + ": " + deliveryScansProcessed.size());
      }
    }
  }

  private void createPackingNoteForLinesForCleanCounts(ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, long cleanroomBatchID, Date deliveryDate, PackingNote pn, BatchJobContent bjc, long cleanroomBatchCustomerID) throws ServerArchipelException {
    // Creates or updates lines from the clean count deliveries of the note's distribution point;
    // the invoice business unit is taken from the first new line only when the note had no lines.
    // Inserted lines are added, updated ones applied, then the note is marked as cleanroom batch
    // with origin 0, stored, linked to the batch customer entry, and its route control gets
    // packing status 3.
    PackingNoteLineCreator pnlCreator = Main.getBean(PackingNoteLineCreator.class);

    List<CleanCountDelivery> cleanCountDeliveryList = pdCleanCountDelivery.getCleanCountDeliveriesForCleanroomBatch(pn.getDistributionPoint() != null ? pn.getDistributionPoint().getID() : -1, cleanroomBatchID, deliveryDate);
    List<PackingNoteLine> newPackingNoteLines = pnlCreator.createOrUpdateLinesForCCD(pn, cleanCountDeliveryList, bjc);
    if (newPackingNoteLines != null) {
      boolean firstPNL = true;
      if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()) {
        firstPNL = false;
      }
      for (PackingNoteLine pnl : newPackingNoteLines) {
        if (firstPNL) {
          pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(), pnl.getProduct().getID(), false, true, true));
        }
        if (pnl.getDbFlag() == 'I') {
          pn.addPackingNoteLine(pnl);
        } else if (pnl.getDbFlag() == 'U') {
          pnlCreator.updateLine(pn, pnl);
        }
        firstPNL = false;
      }
    }

    pn.setCleanroomBatch(true);
    pn.setOrigin(0);

    pdPackingNote.store(pn);

    pdCleanroomBatchCustomer.updateColumn("CLEANROOMBATCHCUSTOMER", "CLEANROOMBATCHCUSTOMER_ID", cleanroomBatchCustomerID, "PACKINGNOTE_ID", pn.getID(), Types.CHAR);

    updatePackingNoteStatusForRouteControl(pn);

    int debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
    if (debugLevel == 6) {
      printPackingNoteLines(proxyPL, res, pn);
    }
  }

  /**
   * Packing status 3 is written only when the route control does not have it yet.
   */
  private void updatePackingNoteStatusForRouteControl(PackingNote pn) throws ServerArchipelException {
    RouteControl rc = pn.getRouteControl();
    if (rc != null && rc.getPackingstatus() != 3) {
      rc.setPackingstatus(3);
      pdRouteControl.updateColumn("ROUTECONTROL", "ROUTECONTROL_ID", rc.getID(), "PACKINGSTATUS", rc.getPackingstatus(), Types.CHAR);
    }
  }

  /**
   * Lines flagged X, present before clean counts were added, are not printed.
   */
  private void printPackingNoteLines(ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, PackingNote pn) {
    for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
      if (pnl.getDbFlag() != 'X') {
        proxyPL.setMessage(res.getString("PackingNoteLineID") + pnl.getID() + " " + res.getString("Product") + " " + pnl.getProduct().getCode() + " " + res.getString("Size1") + " " + pnl.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + pnl.getFinishingMethod().getCode() + " " + res.getString("msgQuantity") + " " + pnl.getDeliveredAmount());
      }
    }
  }

  /**
   * The BOXLABELSUSAGE setting is passed to the delegate with the query.
   */
  public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException {
    ArrayList<PackingNoteBoxQuantity> data = pdPackingNoteBoxQuantity.loadAllDeliveryBoxesForDeliveryNote(packingNoteID, boxNumber, conditions, getSSBoxlabelsUsage());

    return data;
  }

  private int getSSBoxlabelsUsage() throws ServerArchipelException {
    return systemSettingsAndModulesMgr.getIntSettingValue("BOXLABELSUSAGE");
  }

  /**
   * With BOXLABELSUSAGE 1 the box counts as completed when delivered amounts minus boxed
   * quantities sum to 0 over all lines. Example: delivered 10 and 5, boxed 10 and 5, give 0, so
   * completed is true.
   */
  public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException {
    boolean completed = false;
    int boxNumber = -1;

    if (getSSBoxlabelsUsage() == 1) {
      // the box is marked completed if nothing remains to be labelled from the packing note
      double totalBalance = 0;
      List<PackingNoteLine> pnlList = pdPackingNoteLine.loadAll(packingNoteID);
      for (PackingNoteLine pnl : pnlList) {
        double sum = pdPackingNoteBoxQuantity.getPackingNoteBoxQuantitySum(pnl.getID());
        double balance = pnl.getDeliveredAmount() - sum;
        totalBalance += balance;
      }
      if (totalBalance == 0) {
        completed = true;
      }
    }

    boxNumber = pdPackingNoteBox.getNextBoxLabelNumber(packingNoteID, completed);
    return boxNumber;
  }

  /**
   * Copies the two pool no-charge GD delivery counters from the stored line onto each in-memory
   * line.
   */
  public void loadNoChargeGDDeliveryForPool(List<PackingNoteLine> pnLines) throws ServerArchipelException {

    if (pnLines == null || pnLines.isEmpty()) {
      return;
    }

    for (PackingNoteLine pnl : pnLines) {
      PackingNoteLine storedPNL = pdPackingNoteLine.getNoChargeGDDeliveryForPool(pnl.getID());
      pnl.setNoChargeGDDeliveryForPool(storedPNL.getNoChargeGDDeliveryForPool());
      pnl.setNoChargeGDDeliveryForPoolCOG(storedPNL.getNoChargeGDDeliveryForPoolCOG());
    }
  }
  
  /**
   * Gets the PLC config for the workorder, trying priority 1, then 2, then 3.
   */
  public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException {
    WorkstationPLCConfig workstationPLCConfig = null;

    workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio1(workstationID, workorderID);

    if (workstationPLCConfig == null) {
      workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio2(workstationID, workorderID);
    }

    if (workstationPLCConfig == null) {
      workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio3(workstationID, workorderID);
    }

    // null when no priority level has a configuration.
    return workstationPLCConfig;
  }

  /**
   * A missing distribution point is passed as -1.
   */
  public boolean checkRentAmount(ProductListPerDistributionPoint plpd, Date deliveryDate) throws ServerArchipelException {
    return checkRentAmount(deliveryDate, plpd.getProduct().getTypeOfMerchandise(), plpd.getID(), plpd.getDistributionPoint() == null ? -1 : plpd.getDistributionPoint().getID(), plpd.getProduct().getID(), plpd.getSizeDefinition().getID(), plpd.getFinishingMethod().getID());
  }

  public boolean checkRentAmount(Date deliveryDate, int typeOfMerchandise, long plpdID, long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
    // True when the rent amount is 0 or less and the merchandise type qualifies. Example: type 2
    // with 3 adjustment lines and rent 0 gives true; type 2 without lines gives false.
    int rentAmountPLPD = getRentAmountPLPD(deliveryDate, plpdID, distributionPointID, productID, sizeID, finishingMethodID);
    // type 1 always applies; type 2 only when rental quantity adjustment lines exist
    return (typeOfMerchandise == 1 || (typeOfMerchandise == 2 && getRQALineCountPLPD(plpdID, distributionPointID, productID, sizeID, finishingMethodID) > 0)) && rentAmountPLPD <= 0;
  }

  /**
   * Per product list distribution point when its ID is above 0, else per distribution point,
   * product, size and finishing method.
   */
  public int getRentAmountPLPD(Date deliveryDate, long plpdID, long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
    int rentAmountPLPD = 0;

    if (plpdID > 0) {
      rentAmountPLPD = pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdID, deliveryDate);
    } else {
      rentAmountPLPD = pdRentalQuantityAdjustment.getRentAmountForProduct(distributionPointID, productID, sizeID, finishingMethodID, deliveryDate);
    }

    return rentAmountPLPD;
  }

  /**
   * Same ID rule as getRentAmountPLPD, counting rental quantity adjustment lines.
   */
  public int getRQALineCountPLPD(long plpdID, long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
    int rqaLineCountPLPD = 0;

    if (plpdID > 0) {
      rqaLineCountPLPD = pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdID);
    } else {
      rqaLineCountPLPD = pdRentalQuantityAdjustment.getLineCountPerPLPDP(distributionPointID, productID, sizeID, finishingMethodID);
    }

    return rqaLineCountPLPD;
  }

    public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(
            SelectionCriteria sc, long exchangeCartAction, String dialogName) throws ServerArchipelException {

        // selectedDate stays null when the criteria have no selectedDate condition; it feeds the
        // year and month of the week check below.
        Date selectedDate = null;
        SelectionCriteria.ConditionObject co = sc.getConditionForField("selectedDate");

        if (co != null) {
            selectedDate = (Date)co.getValue();
        }


        List<DTOCustomerPerExchangeCarts>  customersList = pdExchangeCart.getCustomersForDate(
                sc, exchangeCartAction, dialogName);
        
        // Keep only the customers whose first delivery scheme delivers in the selected date's week
        Set<DTOCustomerPerExchangeCarts> customerSet = new HashSet<DTOCustomerPerExchangeCarts>();
        for (DTOCustomerPerExchangeCarts customerDto : customersList) {
            // Only the first delivery scheme of each customer is checked against frequency and
            // offset week.
            DeliveryScheme ds = (DeliveryScheme) customerDto.getCustomer().getAllDeliverySchemes().get(0);
            if (getBean(DeliverySchemeProcedures.class).isWeekDeliveryWeek(ABSDateUtils.getYearNumber(selectedDate), 
                    ABSDateUtils.getMonthNumber(selectedDate), ds.getFrequency(), ds.getOffsetWeek())){
                customerSet.add(customerDto);
            }
        }

        // The HashSet drops duplicates by the DTO's equality; the result order is not the query's.
        return new ArrayList<DTOCustomerPerExchangeCarts>(customerSet);
    }
    
    public DeliveryPoint getDeliveryPointGeneralWithAddress(long deliveryPointID)
            throws ServerArchipelException {
        DeliveryPoint deliveryPoint = new DeliveryPoint(deliveryPointID);
        pdDeliveryPoint.load(deliveryPoint);
        return deliveryPoint;
    }

    /**
     * Compares the exchange cart cycle's calculated weight with the clean return weight. With
     * WEIGHTDEVIATIONPERC and the return weight both non-zero, a deviation beyond the setting
     * gives RED, else GREEN; otherwise the color stays empty. Example: return 200 and calculated
     * 190 give 5%; with setting 3 that is RED.
     */
    public DTODouble getCalculatedWeight(long containerID) throws ServerArchipelException {
        double calculatedWeight = pdExchangeCartCycle.getCalculatedWeight(containerID);
        
        String color = "";        
        double cleanReturnWeight = pdWeighingTicketLine.getCleanReturnWeight(containerID).getNumber2();
        double weightDeviationPercSS = 
                systemSettingsAndModulesMgr.getFloatSettingValue("WEIGHTDEVIATIONPERC").floatValue();
        if (weightDeviationPercSS != 0 && cleanReturnWeight != 0){
            double deviation = ((cleanReturnWeight - calculatedWeight) / cleanReturnWeight) * 100;
            if (Math.abs(deviation) > weightDeviationPercSS){
                color = "RED";
            }else{
                color = "GREEN";
            }
        }
        
        return new DTODouble(-1, -1, calculatedWeight, color);
    }

    /**
     * Updates contents from the exported batches into sortbatch, stores sortbatch, then deletes
     * each exported batch's SORTBATCH row.
     */
    public void exportSortBatches_StandardInterface(ArrayList batches, SortBatch sortbatch, boolean alternatesorting)
            throws ServerArchipelException {

        pdSortBatchContents.updateSortbatchContentsFromExport(batches, sortbatch.getID(), alternatesorting);

        pdSortBatch.store(sortbatch);
        // Remove the records of the exported batches
        if (batches != null && !batches.isEmpty()) {
            Iterator it = batches.iterator();
            while (it.hasNext()) {
                SortBatch sb = (SortBatch) it.next();
                pdSortBatch.removeRecords("SORTBATCH", "SORTBATCH_ID", sb.getID());
            }
        }
    }

    /**
     * Builds unsaved route stops holding only stop number, customer and, when set, delivery point.
     */
    public ArrayList<RouteStop> fromStopListToRouteStopList(ArrayList<Stop> stopList) {
        ArrayList<RouteStop> routeStopList = new ArrayList<RouteStop>();
        for (Stop stop : stopList) {
            RouteStop routeStop = new RouteStop();
            routeStop.setStopNumber(stop.getStopNumber());
            routeStop.setCustomer(stop.getCustomer());

            if (stop.getDeliveryPoint() != null) {
                routeStop.setDeliveryPoint(stop.getDeliveryPoint());
            }

            routeStopList.add(routeStop);
        }


        return routeStopList;
    }

    /**
     * Sends the message to the listener and the log file, each only when present.
     */
    public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 1);
        }
    }

    /**
     * Writes to the logger first; failures of the log file are only logged.
     */
    private void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
        logger.info(message);

        try {
            fw.addMessageLinePlusNewLine(message, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * An exchange cart keyed by the container ID wins; else the replacement for that container;
     * null when neither exists.
     */
    public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException{
        if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)){
            ExchangeCart exchangeCart = new ExchangeCart(containerID);
            pdExchangeCart.load(exchangeCart);
            return exchangeCart;            
        }else{
            long exchangeCartReplacementID =
                    pdExchangeCartReplacement.getExchangeCartReplacementID(containerID, -1);
            if (exchangeCartReplacementID > 0){
                ExchangeCartReplacement exchangeCartReplacement = 
                                new ExchangeCartReplacement(exchangeCartReplacementID);
                pdExchangeCartReplacement.load(exchangeCartReplacement);
                return exchangeCartReplacement;
            }
        }
        
        return null;
    }
    
    public Container getContainer(long containerID)
            throws ServerArchipelException{
        Container container = genericLoad(containerID, Container.class);
        // Flags are set only with the EXCHANGECARTS module; an exchange cart excludes the
        // replacement check.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.EXCHANGECARTS)){
            if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)){                
                container.setExchangeCart(true);
            }else{
                long exchangeCartReplacementID =
                        pdExchangeCartReplacement.getExchangeCartReplacement(containerID, -1);
                if (exchangeCartReplacementID > 0){
                    container.setExchangeCartReplacement(true);
                }
            }
        }
        return container;
    }

    /**
     * Adds maintenance details and the linked delivery note number to the ticket.
     */
    public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException{
        WeighingTicket wt = new WeighingTicket(wtID);
        pdWeighingTicket.loadInfo(wt);
        pdWeighingTicket.loadDetailsForMaintain(wt);
        wt.setDeliveryNoteNumber(pdWeighingTicket.getDeliveryNoteNumber(wt.getID()));
        return wt;
    }

    public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID
            , long currentPackingNoteID, boolean pnHasCustomerPNOrigin)
            throws ServerArchipelException {

        // The DTO carries the line ID as ID and the packing note ID as number.
        PackingNoteLine pnlLinkedToDeliveryScan = new PackingNoteLine(packingNoteLine.getID());
        pnlLinkedToDeliveryScan.setPackingNote(new PackingNote(packingNoteLine.getNumber()));
        pdPackingNoteLine.loadInfo(pnlLinkedToDeliveryScan);
        
        // A note of customer-packing-note origin lowers the matching line of the current note;
        // otherwise the parent customer note, if one exists, is adjusted. No-charge counters, the
        // out-scan and the item's washes are undone afterwards in that order.
        if (pnHasCustomerPNOrigin) {
            updateDeliveredAmountForCustomerPackingNote(currentPackingNoteID, pnlLinkedToDeliveryScan, -1);
        } else {
            long parentPackingNoteID = pdPackingNote.getPNLinkedToCustomerPackingNote(packingNoteLine.getNumber());

            if (parentPackingNoteID > 0) {
                updateDeliveredAmountForCustomerPackingNote(parentPackingNoteID, pnlLinkedToDeliveryScan, -1);                
            }
        }

        updateNoChargeQuantitiesOnPackingNoteLine(pnlLinkedToDeliveryScan.getPackingNote().getID(), uniqueItemID, pnlLinkedToDeliveryScan);

        undoOutscan(pnlLinkedToDeliveryScan, uniqueItemID);
        updateUniqueItemWashes(uniqueItemID);
    }

    /**
     * Cleanroom batch content: number -1 deletes the content row for item and line; otherwise that
     * content's OUTSCANRECORD_ID is cleared. Then the item returns to its previous state (pool
     * items also get their last distribution point), a cancelled transaction is written and washes
     * adjusted.
     */
    public void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
        DTONumber dtoNo = pdCleanroomBatchContent.getInfoForUndoOutscanPerCust(dto);
        if(dtoNo != null)
            if(dtoNo.getNumber() == -1L)
                pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(dto.getID(), dto.getPackingNoteLine().getID());
            else
                pdCleanroomBatchContent.updateColumn("CLEANROOMBATCHCONTENT", "OUTSCANRECORD_ID", dtoNo.getID(),null,Types.NUMERIC);

        UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(dto.getID());

        if(uniqueItem.getPoolItem() == 1)
            pdUniqueItem.updateUniqueItemLastDistributionPoint(uniqueItem);

        pdUniqueItem.updateUniqueItemPreviousState(uniqueItem);

        scanService.createNewTransactionWithStatusCancelled(uniqueItem,null);

        updateUniqueItemWashes(dto.getID());

    }

    /**
     * Finds the line on that note with the same product, size and finishing method and adds
     * addedQty to its DELIVEREDAMOUNT; callers pass -1.
     */
    private void updateDeliveredAmountForCustomerPackingNote(long currentPackingNoteID,
            PackingNoteLine pnlLinkedToDeliveryScan, int addedQty) throws ServerArchipelException {
        long parentPackingNoteLineID = pdPackingNoteLine.
                getPackingNoteLine(currentPackingNoteID,
                pnlLinkedToDeliveryScan.getProduct().getID(),
                pnlLinkedToDeliveryScan.getSizeDefinition().getID(),
                pnlLinkedToDeliveryScan.getFinishingMethod().getID());
        pdPackingNoteLine.updateByAddingToColumn("PACKINGNOTELINE",
                "PACKINGNOTELINE_ID", parentPackingNoteLineID,
                "DELIVEREDAMOUNT", addedQty);
    }

    /**
     * A line with a department but no distribution point gets the department's first active one; a
     * department without any aborts.
     */
    public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
        if (wtl.getDistributionPoint() == null && wtl.getDepartment() != null) {
            try {
                long firstActiveDistrPointID = 
                        pdDistributionPoint.getFirstDistributionPointOfDepartment(wtl.getDepartment().getID(), true);
                wtl.setDistributionPoint(new DistributionPoint(firstActiveDistrPointID));
            } catch (ExhaustedResultSetException erse) {
                throw new ServerArchipelException(getResourceBundle().getString("There_are_no") + " " + wtl.getDepartment().getNumber() + " !", "", erse);
            }
        }

        pdWeighingTicketLine.create(wtl);
    }

    public void checkForNegativeCircInventory(Date rqaDateCheck,
            boolean isAllowDNLinesWithoutRQA,
            PackingNoteLine pnl, ProductListPerCustomer plpc, long plpdpID) throws ServerArchipelException {

        // Rejects a delivery line without rental quantity adjustment. Applies only when such lines
        // are not allowed, the line delivers more than its COG quantity, the type qualifies (1, or
        // 2 with adjustment lines), the entry has delayed even exchange and should be checked, and
        // the line's adjustment DTO number is 0. Throws when the rent amount on rqaDateCheck is
        // then 0.
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", getSession().getLocale());

        if (!isAllowDNLinesWithoutRQA
                && (pnl.getDeliveredAmount() - pnl.getDeliveredCogQty()) > 0
                && (pnl.getProduct().getTypeOfMerchandise() == 1
                || (pnl.getProduct().getTypeOfMerchandise() == 2
                && 0 < pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID)))
                && plpc != null && plpc.getDelayedEvenExchange() > 0
                && plpc.shouldBeCheckedForAllowDelVarWithoutRQA()
                && pnl.getDtoRQA() != null && pnl.getDtoRQA().getNumber() == 0) {

            int sumRQAAfterProcessing =
                    deliveryService.getRentAmountPerPLPDip(
                    pnl.getPackingNote().getDistributionPoint().getID(),
                    pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                    pnl.getFinishingMethod().getID(), rqaDateCheck);

            if (sumRQAAfterProcessing == 0) {
                String msg = " " + res.getString("msgErrDVWithoutRQA") + " " + res.getString("msgProductCode") + " "
                        + pnl.getProduct().getCode() + ", "
                        + res.getString("msgSizeCode") + " "
                        + pnl.getSizeDefinition().getCode() + ", "
                        + res.getString("msgFinMethod") + " "
                        + pnl.getFinishingMethod().getCode();

                throw new ServerArchipelException(msg);
            }
        }
    }

    public ArrayList<Stop> getMovedInStopsForCustomerAndDate(long customerID, Date deliveryDate) throws ServerArchipelException {
        return pdStop.getAllMoveInStops(customerID, deliveryDate);
    }

    public Date getRouteControlDateFromMovedStop(Stop st) throws ServerArchipelException {
        return pdRouteControl.getRouteControlDateFromMovedStop(st.getID());
    }

    /**
     * Sets the note's route from the customer's route stop on its delivery date and, when a route
     * control exists for that route and date, fills the stop without creating one. Errors are
     * handled and the route control found so far is returned.
     */
    public RouteControl calculateRouteOnPackingNote(PackingNote pn) throws ServerArchipelException {
        RouteStop routeStop = null;
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        RouteControl rc = null;

        try {
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(pn.getDeliveryDate(),
                    pn.getCustomer().getID(),
                    pn.getDeliveryPoint().getID(),
                    pn.getProcessBU().getPlant(),
                    0L);

            if (routeStop != null) {
                pn.setRoute(routeStop.getRoute());

                rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());

                if (rc != null) {
                    determineAndFillStop(null, pn, rc, false);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "", "", false, true);
        }

        return rc;
    }

    /**
     * Action 1 returns packing note references, 2 consignment note references, any other value an
     * empty list.
     */
    public List<String> getPnReferencesForCN(long customerID,
            long deliveryDate, int printCNAction) throws ServerArchipelException {
        Date dnDeliveryDate = ABSDateUtils.fromLongToDate(deliveryDate);

        if (printCNAction == 1) {
            return pdPackingNote.getPNReferenceListForCustomerAndDate(customerID, dnDeliveryDate);
        }

        if (printCNAction == 2) {
            return pdPackingNote.getCNReferenceListForCustomerAndDate(customerID, dnDeliveryDate);
        }

        return new ArrayList<String>();
    }
    
    /**
     * Route control of the customer's route stop on the date. With DELIVERYDETERMINATION 1 and the
     * stop moved out that day, the route of a moved-in stop driving the same date replaces it, and
     * without one null is returned. Without a route stop findRouteControlByStop decides.
     * ServerArchipelException inside is handled and the value so far returned.
     */
    public RouteControl findRouteControl(Date deliveryDate, long customerID, long delPointID) throws ServerArchipelException {     
        Route route = null;
        RouteStop routeStop = null;
        RouteControl rc = null;
        int ssDELIVERYDETERMINATION = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);              
        routeStop = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customerID, delPointID, getSession().getCurrentBusinessUnit().getPlant(), -1L);
            
        try{                        
            if(routeStop != null) {                            
                if(pdStop.isStopMovedOutForDrivingDate(routeStop.getID(), routeStop.getStopNumber(),deliveryDate)    
                        && ssDELIVERYDETERMINATION == 1) {                                                              
                    //find destination stop
                    Stop nextStopMovedIn = pdRoute.getNextDateFromMovedInStops(deliveryDate, null, customerID, delPointID);
                    
                    if ( nextStopMovedIn != null &&     
                        ABSDateUtils.fromDateToLong(nextStopMovedIn.getRouteControl().getDrivingDate()) == ABSDateUtils.fromDateToLong(deliveryDate) ){
                            //update the route
                            routeStop.setRoute(nextStopMovedIn.getRouteControl().getRoute());                          
                    } else {
                        return null;
                    }        
                }                
                route = routeStop.getRoute();
                rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
            } else { // routeStop = null                     
                rc = findRouteControlByStop(deliveryDate, customerID, delPointID, ssDELIVERYDETERMINATION);
            }                          
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex, "", "", false, true);
        } 
        
        return rc;
    }
    
    /**
     * Setting 1: first a moved-in stop, then a moved-in or manual stop, each accepted only without
     * delivery point or with the requested one. Other settings: a stop on the date with the
     * delivery point, then any. No stop throws "Customer has no visit days!".
     */
    private RouteControl findRouteControlByStop (Date deliveryDate, long customerID, long delPointID, int ssDELIVERYDETERMINATION) throws ServerArchipelException {
        RouteControl rc = null;
        
        if(ssDELIVERYDETERMINATION == 1){ 

            Stop stop = pdRoute.getNextDateFromMovedInStops(deliveryDate, null, customerID, delPointID);  
            if (isValidDeliveryPoint(stop, delPointID)) {
                rc = stop.getRouteControl();
            } else {                        
                stop = pdRoute.getNextDateFromMovedInOrManualStops(deliveryDate, null, customerID, delPointID,0);
                if(!isValidDeliveryPoint(stop, delPointID)) {
                    throw new ServerArchipelException("Customer has no visit days!","Customer has no visit days!");
                } else {
                    rc = stop.getRouteControl(); 
                }                  
            }
        }else{
           Stop stop = pdStop.getStopForCustomerForDate(customerID, deliveryDate,false,delPointID, -1L);
           if (stop == null) {
               stop = pdStop.getStopForCustomerForDate(customerID, deliveryDate,false,-1L,-1L);
           }
           if (stop == null) {
                throw new ServerArchipelException("Customer has no visit days!","Customer has no visit days!");
           } else {
               rc = stop.getRouteControl(); 
           }
        }     
        return rc;
    }

    /**
     * A stop without delivery point matches any requested delivery point.
     */
    private boolean isValidDeliveryPoint(Stop stop, long delPointID) {
        return stop != null && ( stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() == delPointID);
    }
	
	/**
	 * Wraps generation in a logged progress process when progress is given. Batch job content
	 * belonging to a batch job, with INTERNALCALC, goes through the plant department check;
	 * otherwise the standard overload runs. For stored batch job content and no errors, the
	 * content and possibly its batch job are closed afterwards.
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, 
			List<RouteControl> routeControls, List<CustomerLink> customers,
			List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints,
			long plantDepartmentID, ArrayList deliveryScans,
			BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort,
			long processBU, String dialogCode, long internalBusinessUnitId,
    		long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode,
            boolean finalizePackingNotes, int plantDepartmentSelection, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, Date deliveryDate, 
            Date deliveryScansReferenceDate) throws ServerArchipelException {
		
		ArrayList errors = null;
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);	
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		
		if(progress!=null) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, dialogCode, "GenerateDeliveryNotes", getSession());	
			proxyPL.startProcess();
		}
		
		if(isFromOSB(bjc) && hasInternalCalc) {
			errors = generateDeliveryNotesFromDeliveryScansForBatchJobAndInternalCalc(proxyPL, employeeID, routeControls, customers, departments, distributionPoints, 
					plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, 
                    dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, 
                    finalizePackingNotes, plantDepartmentSelection, deliveryPointsPerCustomerId, noOfColli, deliveryDate, deliveryScansReferenceDate);
		}else {
			errors = generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, 
		    		routeControls, customers, departments, distributionPoints,
		    		deliveryDate, plantDepartmentID, deliveryScans, 
		    		bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, 
		    		internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, 
                    finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli);
		}
		
		
		if(proxyPL!=null) {
			proxyPL.endProcess(getSession());
		}
		
		if (bjc!=null && bjc.getID()>0 && (errors==null || errors.isEmpty())) {
			actionsAfterDeliveryNoteGeneration(bjc);
    	}
		
		return errors;
	}
	
	
	/**
	 * Content gets status 4; the batch job gets status 3 when it does not have it and has no other
	 * content; the content's customer process list is deleted.
	 */
	private void actionsAfterDeliveryNoteGeneration(BatchJobContent bjc) throws ServerArchipelException {
		bjc.setStatus(4);
		pdBatchJobContent.updateColumn("BATCHJOBCONTENT", "STATUS", bjc.getID(), Integer.valueOf(4), Types.NUMERIC);
		
		if(bjc.getBatchJob()!=null && bjc.getBatchJob().getStatus()!=3 && 
				!pdBatchJobContent.hasAnotherBatchJobContent(bjc.getBatchJob().getID())) { 
			pdBatchJobContent.updateColumn("BATCHJOB", "STATUS", bjc.getBatchJob().getID(), Integer.valueOf(3), Types.NUMERIC);
		}
		pdCustomerProcessList.deleteCPLForBatchJobContent(bjc.getID());
	}


	/**
	 * The first customer and first department determine the processing business unit and the
	 * validation IDs; generation runs only when the internal plant department is configured for
	 * them, otherwise an empty list is returned.
	 */
	private ArrayList generateDeliveryNotesFromDeliveryScansForBatchJobAndInternalCalc(ProxyCallbackProgressListenerWithLogger proxyPL, long employeeID, 
			List<RouteControl> routeControls, List<CustomerLink> customers,
			List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints,
			long plantDepartmentID, ArrayList deliveryScans,
			BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, 
			long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
            int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId,
            int noOfColli, Date deliveryDate, Date deliveryScansReferenceDate) throws ServerArchipelException {
		
		ArrayList allErrors = new ArrayList();
		long customerID= customers.get(0).getID();
		BusinessUnit processingBU = pdCustomerActivities.getProcessingBUForCustomer(customerID, true);
		CollectionForPlantDeptValidation validationIDs = getPlantDepartmentValidationIDs(internalPlantDepartmentId, customerID, 
				departments.get(0).getID(), processingBU.getID(), internalBusinessUnitId);
		
		if(existsPlantDeptPerCustActConfig(validationIDs)) {		
			ArrayList errors = deliveryService.generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, 
		    		routeControls, customers, departments, distributionPoints,
		    		deliveryDate, plantDepartmentID, deliveryScans, 
		    		bjc, fromBatchDeliveryNote, showAllInOutscanSort, processingBU.getID(), dialogCode, 
		    		internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, 
                    finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli);
			
			if (errors!=null && !errors.isEmpty()) {
				allErrors.addAll(errors);				
			}
		}
		
		return allErrors;		
	}


	private  CollectionForPlantDeptValidation getPlantDepartmentValidationIDs(long plantDepartmentID, long customerID, 
			long departmentID, long processingBuID,  long internalBuID) {
		
		CollectionForPlantDeptValidation validationIDs = new CollectionForPlantDeptValidation();
		validationIDs.setPlantDepartmentID(plantDepartmentID);
		validationIDs.setCustomerID(customerID);
		validationIDs.setDepartmentID(departmentID);
		validationIDs.setProcessingBuID(processingBuID);
		validationIDs.setInternalBuID(internalBuID);
		return validationIDs;
	}
	
	
	/**
	 * True only for content whose batch job is stored (ID above 0).
	 */
	private boolean isFromOSB(BatchJobContent bjc) {
		return bjc!=null && bjc.getBatchJob()!=null && bjc.getBatchJob().getID()>0;		
	}


	/**
	 * EMPIDRECORDEDATPROCESSDN 2 always overwrites the employee, 1 only fills a missing one; colli
	 * are updated for every note. With an employee ID of 0 or less or a setting of 0 or less
	 * nothing happens.
	 */
	public void updateEmpWhenRequiredAtProcessDn(List<?> alPackingNotes, long employeeID) throws ServerArchipelException {
		int empIDRecordedAtProcessDN = systemSettingsAndModulesMgr.getIntSettingValue("EMPIDRECORDEDATPROCESSDN");
		
		if(employeeID>0 && empIDRecordedAtProcessDN>0) {
			Iterator<?> it = alPackingNotes.iterator();
			PackingNote pn = null;
			
			while(it.hasNext()) {
				pn = (PackingNote) it.next();
				if(empIDRecordedAtProcessDN==2 || (empIDRecordedAtProcessDN==1 && pn.getEmployee()==null)) {
					pdPackingNote.updateEmployeeID(List.of(pn.getID()), employeeID);
				}
				pdPackingNote.updateNumberOfColli(pn);
			}
		}
	}
	
	
	/**
	 * Department-level exception IDs take precedence; only when there are none are the customer
	 * activity IDs used.
	 */
	private boolean existsPlantDeptPerCustActConfig(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException {
		
		List<Long> plantDepartmentIDs = pdPlantDeptPerCustActDept.getInternalPlantDepartmentExceptionsIDs(validationIDs);
		
		if(plantDepartmentIDs.isEmpty()) {
			plantDepartmentIDs = pdPlantDeptPerCustAct.getInternalPlantDepartmentIDs(validationIDs);
		}
		
		return plantDepartmentIDs.contains(validationIDs.getPlantDepartmentID());
	}
	
	
	/**
	 * Creates each ContainersPerStop record, then links it to every packing note of its stop and
	 * distribution point, updating their colli; failures per note are only logged.
	 */
	public void printAllContainersPerStop(List<ContainersPerStop> ar) throws ServerArchipelException {
		PackingNoteOperations pnOp = Main.getBean(PackingNoteOperations.class);		
		
		Iterator<ContainersPerStop> it = ar.iterator();
		while(it.hasNext()) {
			ContainersPerStop cps = it.next();
			cps.setID( genericCreate(cps) );
			
			//get the packing notes and update their colli
			List<PackingNote> pns = pdPackingNote.getPackingNotesForColliUpdate(cps.getStop().getID(), cps.getDistributionPoint().getID());
			pns.forEach(	pn -> {
				try {
					pnOp.updateColliAndLinkContainerToPN(pn, cps, true);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			});
		}
	}
	
	
	public boolean isSupervisorApprovalRequired(Department department, Customer customer, 
			long webUserID) throws ServerArchipelException {
		//we check if supervisor approval is required
		//1. if the customer-WEBUser link requires workorder approval
		//2. if the department has workordersupapprovalreq = 1
		//3. (if department's workordersupapprovalreq is not 2), check the customer's CustomerInternetOptions - workordersupreq value
		return pdWEBUserCustomer.isWorkorderApprovalRequired(customer.getID(), webUserID) || 
				department.getWorkOrderSupApprovalReq()==1 || 
				(department.getWorkOrderSupApprovalReq() !=2 && customer.getCustomerInternetOptions().isWorkOrderSupApprovalReq());
		
	}
	
	
	public int getRentAmountPerPLPDip(long plpdId, Date checkRQADate) throws ServerArchipelException {
		return pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdId, checkRQADate);
	}
	
	
	/**
	 * Sets visitedByCustomerOnDate on each route only with a customer ID above 0 and a date;
	 * lookup errors leave the flag unset and are logged.
	 */
	public List<Route> getAllRoutesFromRCAndCheckIsCustomerVisited(SelectionCriteria sc, long customerId, Date delDate) throws ServerArchipelException {
		List<Route> routes = pdRoute.getAllRoutesFromRouteControls(sc);
		
		if(customerId>0 && delDate!=null) {
			routes.forEach(route -> {
				checkIsVisited(customerId, delDate, route);
			});
		}		
		return routes;
	}


	private void checkIsVisited(long customerId, Date delDate, Route route) {
		try {
			boolean isVisited = pdRoute.isRouteStopVisited(delDate, customerId, route.getID());
			route.setVisitedByCustomerOnDate(isVisited);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
	
	
	/**
	 * Result list: first whether a delivery scan exists for the line's product, size and finishing
	 * method on the note (false when any ID is missing or on error), then the values from
	 * checkScansPackingNoteLineUniqueItemsForDeliveryNote, or false and 0 on error.
	 */
	public List<Object> validatePNL(long noteID, PackingNoteLine pnl) {
		boolean existsDS=false;
		List<Object> result = new ArrayList<>();
		
		//check if the pnl has a delivery scan
		if(pnl.getProduct()!=null && pnl.getProduct().getID()>-1 && 
				pnl.getSizeDefinition()!=null && pnl.getSizeDefinition().getID()>-1 && 
				pnl.getFinishingMethod()!=null && pnl.getFinishingMethod().getID()>-1 && noteID>-1) {
		
			try {
				existsDS = pdDeliveryScan.existsDeliveryScanforProduct(pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), 
						pnl.getFinishingMethod().getID(), noteID);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		result.add(existsDS);
		
		//check if scans have been made for the note line
		List<Object> res = new ArrayList<>();
		try {
			res = pdPackingNoteLine.checkScansPackingNoteLineUniqueItemsForDeliveryNote(pnl.getID());
		} catch (ServerArchipelException e) {
			res = List.of(false, 0);
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		result.addAll(res);
		
		return result;
	}
	

	public ArrayList processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener progressListener, 
			RouteControl routeControl, PlantProcess plantProcess) throws ServerArchipelException {	
		// Notes are finalized unless BATCHADDTOEXISTINGNOTE is set.
		boolean finalizePackingNote = !systemSettingsAndModulesMgr.getBooleanSettingValue("BATCHADDTOEXISTINGNOTE");
		//use the BU of the current session
		long businessUnitID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		
		ArrayList result = new ArrayList();
		
		// Per driving date, builds the route control list, distinct customers, departments and
		// distribution points, a map of route control ID to customer ID to delivery point IDs, and
		// dispatch card placeholders, then generates garment delivery notes with selection mode 2
		// and plant department selection 3.
		Map<Date, List<DTODeliveryScan>> deliveryScansPerDrivingDate = getNotProcessedDeliveryScansPerDrivingDateDate(routeControl, plantProcess);
		for (Map.Entry<Date, List<DTODeliveryScan>> entry : deliveryScansPerDrivingDate.entrySet()) {
			Date deliveryDate = entry.getKey();
			List<DTODeliveryScan> deliverScansPerDate = entry.getValue();
			
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId = new HashMap<>(); 
			ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>();
			
			List<RouteControl> routeControls = new ArrayList<>();
			List<CustomerLink> customers = getCustomers(deliverScansPerDate);
			List<DepartmentLink> departments = getDepartments(deliverScansPerDate);
			List<DistributionPointLink> distributionPoints = getDistributionPoints(deliverScansPerDate);
			
			for (DTODeliveryScan ds : deliverScansPerDate) {
				RouteControl rcKey = ds.getRouteControl();
				if(rcKey==null) {
					continue;
				}
				
				// A route control with a negative ID but a stored route gets the negated route ID
				// as key, so scans of one route share a key. Example: route 12 gives -12.
				if(rcKey.getID()<0 && rcKey.getRoute()!=null && rcKey.getRoute().getID()>0) {
					rcKey.setID(rcKey.getRoute().getID() * -1);
				}
				if(!routeControls.contains(rcKey)) {
					routeControls.add(rcKey);
				}
				//create the hashMap<Long, ArrayList<Long>>: customerId-> List of delivery Points for routeControlId (rcKey)
				HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(rcKey.getID());
				if(deliveryPointsPerCustomerId==null) {
					deliveryPointsPerCustomerId = new HashMap<>();
				}
				// Delivery point IDs are appended once per scan, so they can repeat in a
				// customer's list.
				ArrayList<Long> delPointsOfCustomer = deliveryPointsPerCustomerId.get(ds.getCustomer().getID());
				if(delPointsOfCustomer==null) {
					delPointsOfCustomer = new ArrayList<Long>();
				}
				delPointsOfCustomer.add(Long.valueOf(ds.getDeliveryPoint().getID()));
				deliveryPointsPerCustomerId.put(ds.getCustomer().getID(), delPointsOfCustomer);
				deliveryPointsPerCustomerAndRouteControlId.put(rcKey.getID(), deliveryPointsPerCustomerId);
				
				//create the delivery scans list
				if(ds.getNumberDispatchCards() >0) {
					// Scans with dispatch cards become DeliveryScan placeholders with ID -1
					// carrying customer and card count.
					DeliveryScan delS = new DeliveryScan(-1L);
					delS.setCustomerLink(ds.getCustomer());
					delS.setNumberOfDispatchCards(ds.getNumberDispatchCards());
					deliveryScans.add(delS);
				}
			}
			
			result.addAll(processGenerateGarmentDeliveryNotes(progressListener, routeControls, customers, departments, 
					distributionPoints,	deliveryDate, deliveryScans, businessUnitID, "GarmentDeliveryNote", 
					2, finalizePackingNote, 3, deliveryPointsPerCustomerAndRouteControlId, plantProcess));
		}
				
		return result;
	}

	/**
	 * distinct relies on DistributionPointLink equality; an empty result gets a -1 placeholder so
	 * the generator always receives a non-empty list.
	 */
	private List<DistributionPointLink> getDistributionPoints(List<DTODeliveryScan> deliverScansPerDate) {
		List<DistributionPointLink> distributionPoints = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getDistributionPoint)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));
		
		//if no distribution point is found in the delivery scans add a dummy one
		if(distributionPoints.isEmpty()) {
			distributionPoints.add(new DistributionPointLink(-1L));
		}
		return distributionPoints;
	}


	/**
	 * distinct relies on DepartmentLink equality; a -1 placeholder keeps the list non-empty.
	 */
	private List<DepartmentLink> getDepartments(List<DTODeliveryScan> deliverScansPerDate) {
		List<DepartmentLink> departments = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getDepartment)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));
		
		//if no department is found in the delivery scans add a dummy one
		if(departments.isEmpty()) {
			departments.add(new DepartmentLink(-1L));
		}
		return departments;
	}


	/**
	 * distinct relies on CustomerLink equality; a -1 placeholder keeps the list non-empty.
	 */
	private List<CustomerLink> getCustomers(List<DTODeliveryScan> deliverScansPerDate) {
		List<CustomerLink> customers = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getCustomer)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));
		
		//if no customer is found in the delivery scans add a dummy one
		if(customers.isEmpty()) {
			customers.add(new CustomerLink(-1L));
		}
		return customers;
	}


	private Map<Date, List<DTODeliveryScan>> getNotProcessedDeliveryScansPerDrivingDateDate(RouteControl routeControl, PlantProcess plantProcess) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		//use the BU of the current session
		long businessUnitID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		// Only scans processed by the session's business unit are selected.
		sc.addCondition("BDN_PROCESSING_BUSINESSUNIT_ID", 1, businessUnitID, 9);
		
		if(routeControl!=null) {
			//restrict to the given route control and its driving date
			sc.addCondition("BDN_INCLUDE_FUTURE", 1, true, 9);
			sc.addCondition("BDN_ROUTE_CONTROL_ID", 1, routeControl.getID(), 9);
			sc.addCondition("BDN_DATE", 1, routeControl.getDrivingDate(), 9);
			sc.addEqualCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN", Boolean.FALSE);
		}else {
			//no route control: restrict to the scheduled process and the plant of the plant process
			sc.addEqualCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN", Boolean.TRUE);
			long plantId = -1;
			if(plantProcess!=null && plantProcess.getPlant()!=null) {
				plantId = plantProcess.getPlant().getID();
			}
			sc.addCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN_PLANT_ID", 1, plantId, 9);
		}		
		
		List<DTODeliveryScan> deliveryScansDTO = pdDeliveryScan.getAllNotProcessedDeliveryScans(0, sc);
		
		// Scans are grouped by the driving date of their route control; scans without a route
		// control are left out, as the caller would skip them. HashMap grouping gives no date order.
		return deliveryScansDTO.stream()
			    .filter(d -> d.getRouteControl() != null)
			    .collect(Collectors.groupingBy(d -> d.getRouteControl().getDrivingDate(), HashMap::new, Collectors.toCollection(ArrayList::new)));
		
	}


	/**
	 * Fixed arguments: no employee, plant department, batch job content, internal units or
	 * reference date, and one collo.
	 */
	public ArrayList processGenerateGarmentDeliveryNotes(ProxyCallbackProgressListener plPC,
			List<RouteControl> alRouteControls, List<CustomerLink> alCustomers, List<DepartmentLink> alDepartments,
			List<DistributionPointLink> alDistributionPoints, Date deliveryDate, ArrayList alListDelScans, long processBU,
			String dialogCode, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, 
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId, PlantProcess plantProcess) throws ServerArchipelException {
		
		return generateDeliveryNotesFromDeliveryScans(plPC, -1L, alRouteControls, alCustomers, alDepartments, alDistributionPoints, 
				deliveryDate, -1L, alListDelScans, null, false, false, 
				processBU, dialogCode, -1L, -1L, null, deliveryDateSelectionMode, finalizePackingNotes, 
				plantDepartmentSelection, null, deliveryPointsPerCustomerAndRouteControlId, 1, plantProcess);
	}
	
	/**
	 * Shorthand without a progress listener.
	 */
	public int cleanUpDeliveryVariationsSchedulledProcess(long lfromDeliveryDate, long ltoDeliveryDate, long lfromCreationDate,
			long ltoCreationDate, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode,
			long minDistributionPointNo, long maxDistributionPointNo, int status, int quantity, int type, boolean origin1,
			boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6, boolean origin7, boolean origin8,
			boolean origin9, boolean origin10, boolean origin14, int action,boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer, boolean excludeRental) throws ServerArchipelException{
		return cleanUpDeliveryVariationsProcess(null, lfromDeliveryDate, ltoDeliveryDate,
				lfromCreationDate, ltoCreationDate, minCustomerNo, maxCustomerNo, minDepartmentCode, maxDepartmentCode, minDistributionPointNo,
				maxDistributionPointNo, status, quantity, type, origin1, origin2, origin3, origin4, origin5, origin6, origin7, 
				origin8, origin9, origin10, origin14, action, onlyCurrentBUForDataHistory, onlyCurrentBUForCustomer, excludeRental);
	}
	
	/**
	 * This is a "clean up" process it is meant to delete unprocessed delivery variations based on parameters given by the user.
	 * 
	 * A delivery variation is created every time there is a difference between the delivery and maximum rental quantities of a product.
	 * 
	 * @param proxyPL
	 * @param lfromDeliveryDate
	 * @param ltoDeliveryDate
	 * @param lfromCreationDate
	 * @param ltoCreationDate
	 * @param minCustomerNo
	 * @param maxCustomerNo
	 * @param minDepartmentCode
	 * @param maxDepartmentCode
	 * @param minDistributionPointNo
	 * @param maxDistributionPointNo
	 * @param status
	 * @param quantity
	 * @param type
	 * @param origin1
	 * @param origin2
	 * @param origin3
	 * @param origin4
	 * @param origin5
	 * @param origin6
	 * @param origin7
	 * @param origin8
	 * @param origin9
	 * @param origin10
	 * @param origin14
	 * @param action
	 * @param onlyCurrentBUForDataHistory
	 * @param onlyCurrentBUForCustomer
	 * @param excludeRental
	 * @return nrRecords
	 * @throws ServerArchipelException 
	 */
	public int cleanUpDeliveryVariationsProcess(ProxyCallbackProgressListenerWithLogger proxyPL, long lfromDeliveryDate, long ltoDeliveryDate, long lfromCreationDate,
			long ltoCreationDate, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode,
			long minDistributionPointNo, long maxDistributionPointNo, int status, int quantity, int type, boolean origin1,
			boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6, boolean origin7, boolean origin8,
			boolean origin9, boolean origin10, boolean origin14, int action,boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer, boolean excludeRental) throws ServerArchipelException{
		Date fromDeliveryDate = ABSDateUtils.fromLongToDate(lfromDeliveryDate);
		Date toDeliveryDate = ABSDateUtils.fromLongToDate(ltoDeliveryDate);
		Date fromCreationDate = ABSDateUtils.fromLongToDate(lfromCreationDate);
		Date toCreationDate = ABSDateUtils.fromLongToDate(ltoCreationDate);
		int nrRecords = 0;
		String line = "";
		/* Get a collection of DeliveryVariations. */
		ArrayList listDV = pdDeliveryVariations.getCleanUpCollection(fromDeliveryDate, toDeliveryDate, fromCreationDate, toCreationDate, minCustomerNo, 
				maxCustomerNo, minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, status, quantity, type,
				origin1, origin2, origin3, origin4, origin5, origin6, origin7, origin8, origin9, origin10, origin14, 
				onlyCurrentBUForDataHistory, onlyCurrentBUForCustomer); 
		if (listDV != null) {
			Iterator it = listDV.iterator();
			while(it.hasNext()) {
				/* loop through each DeliveryVariation. */
				DeliveryVariations dv = new DeliveryVariations(((Long) it.next()).longValue());
				pdDeliveryVariations.load(dv);
					// With excludeRental, variations that update the rent quantity are skipped
					// entirely and not counted.
					if(!excludeRental || (excludeRental && !dv.isUpdateRentQty())) {
				pdDistributionPoint.loadInfo(dv.getDistributionPoint());
				pdDepartment.loadInfo(dv.getDistributionPoint().getDepartment());
				pdCustomer.loadInfo(dv.getDistributionPoint().getDepartment().getCustomer());
				pdProduct.loadInfo(dv.getProduct());
				/* Create Rows of Info for Log File. */
				String customerNr = String.valueOf(dv.getDistributionPoint().getDepartment().getCustomer().getNumber());
				while (customerNr.length() < 9) customerNr = " " + customerNr;
				// Numbers are left-padded with spaces, customer to 9 characters, distribution
				// point and amount to 6. Example: customer 123 becomes six spaces followed by 123.
				String dpNr = String.valueOf(dv.getDistributionPoint().getDistributionPointNumber());
				while (dpNr.length() < 6) dpNr = " " + dpNr;
				String amount = String.valueOf(dv.getAmount());
				while (amount.length() < 6) amount = " " + amount;
				
				// Action 1 marks the variation processed and lets the delegate update other
				// variations and delete or store this one; any other action deletes it.
				if(action == 1) {
					/* *** Mark DeliveryVariations as processed *** */
					dv.setProcessed(true);
					/* update other DV and delete this */
					pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dv,true);
				} else {
					/* *** delete deliveryVariations *** */
					pdDeliveryVariations.remove(dv.getID());
				}
				
				// nrRecords counts handled variations only, while the closing message reports the
				// size of the whole collection.
				nrRecords++;
				/* Add Line to Log File. */
				if(proxyPL != null) 
					proxyPL.setMessage(String.valueOf(dv.getDeliveryDate()) + "   " 
							+ String.valueOf(dv.getTimestamp()) + " " 
							+ ABSStringUtils.LeftPad(String.valueOf(customerNr), 12) + "   " 
							+ ABSStringUtils.LeftPad(String.valueOf(dv.getDistributionPoint().getDepartment().getNumber()), 6) 
							+ "     " + ABSStringUtils.LeftPad(String.valueOf(dpNr), 6) 
							+ "  " + ABSStringUtils.LeftPad(dv.getProduct().getCode(), 12) 
							+ "   " + ABSStringUtils.LeftPad(String.valueOf(amount), 8));
			}
				}
			if(proxyPL != null) {
				/* write to logger */
				proxyPL.setMessage(line);
				proxyPL.setMessage(listDV.size() + " " + getResourceBundle().getString(" proxyPL_Message37")); 
			}
		}
		
		return nrRecords;
	
	}
	
	/**
	 * Create a new packing note for each one of the passed sales orders.
	 * @param callbackObject
	 * @param selectedSalesOrdersDtoList 
	 */
	public void generatePackingNotesFromSalesOrder(CallbackObject callbackObject, List<DTOWorkOrderSalesNotesTable> selectedSalesOrdersDtoList) {
		if (selectedSalesOrdersDtoList == null || selectedSalesOrdersDtoList.isEmpty()) {
			return;
		}
		else {
			// Each selected sales order becomes a work order request with the laundry employee (-1
			// if none), expected completion as delivery date and the parcel tracking number,
			// creating notes with new status. A ServerArchipelException stops the remaining orders
			// and is only logged; the listener is always ended.
			ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
			try {
				proxyPL.startProcess();				
				for (DTOWorkOrderSalesNotesTable dto : selectedSalesOrdersDtoList) {
					/* Create a new packing note for this sales order */
					WorkOrder wo = genericLoadInfo(dto.getID(), WorkOrder.class);
					DTOWorkOrderSalesNotesTable.fillWoFromDto(dto, wo);
					WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
					long emplID = wo.getRespLaundryEmployee() != null ? wo.getRespLaundryEmployee().getID() : -1;
					wopo.setEmployeeID(emplID).setDeliveryDate(wo.getExpectedCompleteDate()).setWorkOrder(wo)
							.setParcelTracking(wo.getAxaptaVKONr()).setShouldCreatePNWithNewStatus(true);
					generateDeliveryNotesFromWorkOrder(proxyPL,wopo,false);
				}
			} catch (ServerArchipelException sae) {
				ExceptionHandler.handleWithLogOnly(sae, "");
			} finally {
				proxyPL.endProcess(getSession());
			}
		}
	}

	/**
	 * This method will process the unique curtains and will create the corresponding package note containers.
	 * @param idCode
	 * @return unique curtain DTO
	 * @throws ServerArchipelException 
	 */
	public UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException {
		/* find unique curtain by barcode */
		UniqueCurtain uc = pdUniqueCurtain.getCurtain(idCode);
		if(uc == null) return null;
		
		// The returned DTO reports whether the curtain was already on the note; only then is the
		// out-scan skipped.
		boolean isAlreadyScanned = false;
		PackingNote pn = pdPackingNote.getPackingNoteForUniqueCurtain(uc);
		if (pn == null) {
			/* create the package note and the package node container */
			pn = createPackingNoteForUniqueCurtain(uc);
		} else {
			/* search for a packing note container that is associated with a unique curtain and a packing note */ 
			if (pdPackingNoteContainer.isCurtainAlreadyScannedOnPackingNote(pn.getID(), uc.getID())) {
				isAlreadyScanned = true;
			} else {
			/* there is no container created, so we will create one */
				createPackingNoteContainerForUniqueCurtain(uc, pn);
			}
		}
		if (!isAlreadyScanned) {
			pdUniqueCurtain.processOutscan(uc.getID(), -1L);
			/* reload the unique curtain after the outscan */
			pdUniqueCurtain.load(uc);
		}
		
		UniqueCurtainDTOForOutscan usPO = new UniqueCurtainDTOForOutscan();
		usPO.setAlreadyScanned(isAlreadyScanned);
		usPO.setUniqueCurtain(uc);
		usPO.setPackingNote(pn);

		return usPO;
	}

	/**
	 * method that creates packing note based on unique curtain
	 * @param uniqueCurtain
	 * @return created packing note for unique curtain
	 * @throws ServerArchipelException
	 */
	private PackingNote createPackingNoteForUniqueCurtain(UniqueCurtain uniqueCurtain) throws ServerArchipelException {
		// Builds and stores a note for the curtain's distribution point: transport article from
		// its standard delivery if any, else the default; internal processing and invoice business
		// unit from the first customer activity, else the session's; delivery date as the next one
		// from today; route from the route stop and route control for that date; origin 17. The
		// curtain's container record is created right after.
		PackingNote pn = new PackingNote();
		
		pn.setEmployee(getSession().getSysUserProfile().getEmployee());
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(Date.valueOf(LocalDate.now()));
		pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));
		pn.setRemark(uniqueCurtain.getDistributionPoint().getRemarkOnDeliveryNote());
		pn.setDistributionPoint(uniqueCurtain.getDistributionPoint());
		pn.setDeliveryPoint(uniqueCurtain.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession(false, null));
		StandardDelivery stdDelivery = null;
		long standardDeliveryID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(uniqueCurtain.getDistributionPoint().getID());
		
		if(standardDeliveryID > 0) {
			stdDelivery = new StandardDelivery(standardDeliveryID);
			pdStandardDelivery.loadInfo(stdDelivery);
		}
		pn.setTransportArticle(stdDelivery!=null?stdDelivery.getTransportArticle():pdTransportArticle.getDefaultTransportArticle());
		pn.setProcessBU(uniqueCurtain.getBusinessUnit());
		List<CustomerActivities> customerActivities = pdCustomerActivities.getCustomerActivitiesForUniqueCurtain(uniqueCurtain.getPrimaryID());
		pn.setInternalProcessingBU(!customerActivities.isEmpty() && customerActivities.get(0).getInternalProcessingBU() != null ? customerActivities.get(0).getInternalProcessingBU() : getSession().getCurrentBusinessUnit());
		Date deliveryDate = customerService.getNextDeliveryDateForCustomer(uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().getID(), Date.valueOf(LocalDate.now()));
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		RouteStop routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().getID(), pn.getDeliveryPoint().getID());
		Stop stop = pdStop.getStopForCustomerForDate(pn.getCustomer().getID(), deliveryDate);
		
		if (routeStop != null) {
			pn.setRoute(routeStop.getRoute());
		}
		
		pn.setStop(stop);
		pn.setCleanReturn(false);
		pn.setSequenceNumber((byte)1);
		pn.setOccupancy((short)0);
		pn.setInvoiceBU(!customerActivities.isEmpty() && customerActivities.get(0).getInvoiceBusinessUnit() != null ? customerActivities.get(0).getInvoiceBusinessUnit(): getSession().getCurrentBusinessUnit()); 
		pn.setOrigin(17);
		if(pn.getRoute() != null) {
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), deliveryDate);
			pn.setRouteControl(rc);
		}
		pn.setOriginalDate(deliveryDate);
		pn.setDeliveryDate(deliveryDate);
		pn.setEndDateForUse(deliveryDate);
		// Shown on the invoice appendix only when the customer suppresses batch delivery note
		// printing and the company short name matches CustomerCode.BDE.
		pn.setShowOnInvoiceAppendix(uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().isSuppressPrintDelNoteBatch() && CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()));
		pn.setSystemUserID(getSession().getSysUserProfile().getID());
		pn.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		
		/* save new packing note */
		pdPackingNote.create(pn);
		
		createPackingNoteContainerForUniqueCurtain(uniqueCurtain, pn);
		
		return pn;
	}

	/**
	 * This method will create a PackingNoteContainer based on registered unique curtain
	 * @param uniqueCurtain
	 * @param pn
	 * @return created packing note container
	 * @throws ServerArchipelException
	 */
	private PackingNoteContainer createPackingNoteContainerForUniqueCurtain(UniqueCurtain uniqueCurtain, PackingNote pn) throws ServerArchipelException {
		// Gross weight follows the category's charge unit. Extra input with unit 1 uses length
		// times width times 0.0001, rounded by ROUNDINGMETHODSPECIALWCPC 1 or to the registration
		// unit's decimals; example 200 by 150 gives 3.0. Unit 2 counts 1. Others use the curtain
		// weight, with -999 in the special fields.
		pdPackingNote.loadInfo(pn);
		pdRegistrationUnit.load(uniqueCurtain.getWeighingCategory().getRegistrationUnit());
		int decimals = uniqueCurtain.getWeighingCategory().getRegistrationUnit().getDecimals();
		PackingNoteContainer pnc = new PackingNoteContainer();
		pnc.setPackingNoteID(pn.getID());
		pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pn.getID()));
		pnc.setWeighingCategory(uniqueCurtain.getWeighingCategory());
		pnc.setTareWeight(0.0);
		
		if (uniqueCurtain.getWeighingCategory().isExtraInput() && uniqueCurtain.getWeighingCategory().getChargeUnit() == 1) {
			pnc.setSpecialQuantity(1);
			int roundingMethodSetting = systemSettingsAndModulesMgr.getIntSettingValue("ROUNDINGMETHODSPECIALWCPC");
			if(roundingMethodSetting == 1){
				pnc.setGrossWeight(ABSNumberUtils.roundingMethodSpecialWCPC((uniqueCurtain.getLength() * uniqueCurtain.getWidth()) * 0.0001));
			}else{
				pnc.setGrossWeight(ABSNumberUtils.round((uniqueCurtain.getLength() * uniqueCurtain.getWidth()) * 0.0001, decimals));
			}
			pnc.setSpecialLength(uniqueCurtain.getLength());
			pnc.setSpecialWidth(uniqueCurtain.getWidth());
		} else if (uniqueCurtain.getWeighingCategory().getChargeUnit() == 2) {
			pnc.setSpecialQuantity(1);
			pnc.setSpecialLength(-999);
			pnc.setSpecialWidth(-999);
			pnc.setGrossWeight(1.0);
		} else {
			pnc.setSpecialQuantity(-999);
			pnc.setSpecialLength(-999);
			pnc.setSpecialWidth(-999);
			pnc.setGrossWeight(uniqueCurtain.getWeight());
		}
		pnc.setWeightDecimals(decimals);
		pnc.setSoilPortion(0.0);
		pnc.setWeighingSequencenr(null);
		pnc.setWeighingTimestamp(null);
		pnc.setUniqueCurtain(uniqueCurtain);
		pnc.setCutainScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		
		/* save new package note container */
		pdPackingNoteContainer.create(pnc);
		return pnc;
	}

	/**
	 * Today becomes the original date; every line is flagged for insert and pointed at the note
	 * before the note is created.
	 */
	public void createCorrectionNote(PackingNote correctionNote) throws ServerArchipelException {
		correctionNote.setOriginalDate(Date.valueOf(LocalDate.now()));
		pdPackingNote.actionsBeforeCreateCorrectionNote(correctionNote);

		correctionNote.getAllPackingNoteLines()
			.forEach(correctionNoteLine ->
				configureCorrectionNoteLineBeforeCreation(correctionNote, correctionNoteLine)
		);

		pdPackingNote.create(correctionNote);
	}

	private static void configureCorrectionNoteLineBeforeCreation(PackingNote correctionNote, PackingNoteLine correctionNoteLine) {
		correctionNoteLine.setDbFlag('I');
		correctionNoteLine.setPackingNote(correctionNote);
	}

	/**
	 * Only notes of origin 0, 2 or 22 are considered. A note prints when no other note for its
	 * consignment is unfinished, matched by reference at consignment level 4; IDs of notes that
	 * did not qualify are passed to the later checks.
	 */
	public List<PackingNote> checkConsignmentNotesForPrinting(List<PackingNote> pnList) throws ServerArchipelException{
		ArrayList<PackingNote> pnForPrint = new ArrayList<>();
		List<Long> packNoteforConsignmentFound = new ArrayList<>();
		List<PackingNote> pnListToProcess = pnList.stream().filter(pn -> pn.getOrigin() == 0 
																		|| pn.getOrigin() == 2 
																		|| pn.getOrigin() == 22).collect(Collectors.toList());
		for(PackingNote pn: pnListToProcess) {
			boolean isAllPNCompleted = !pdPackingNote.existOtherPNNotCompleted(pn.getID(), packNoteforConsignmentFound,
					pn.getCustomer().getConsignmentNoteLevel() == 4? pn.getReferenceNumber(): null);
			if(isAllPNCompleted)
			{
				pnForPrint.add(pn);
			}else {
				packNoteforConsignmentFound.add(pn.getID());
			}
		}
		return pnForPrint;
	}
	
	/**
	 * For each note: sets the route control on its stop, resets services 1 to 0, links note and
	 * stop, and with RESIDENTDELNOTE updates client delivery notes of origin-13 notes. Each step
	 * is logged; an error is logged in shortened form and rethrown, stopping the loop. Afterwards
	 * the route control's packing status is recomputed.
	 */
	public void assignPackingNotesToRC(RouteControl routeControl, List<PackingNote> packingNotes, InvoiceLogger invoiceLogger) throws ServerArchipelException {
		final ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res", getSession().getLocale());
		writeMessageInInvoiceLog(res.getString("msgStart_Assign_not_linked"), invoiceLogger);
		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
		for (PackingNote packingNote : packingNotes) {
			try {
				pdStop.loadInfo(packingNote.getStop());
				packingNote.getStop().setRouteControl(routeControl);
				if (packingNote.getStop().getServices() == 1) {
					packingNote.getStop().setServices(0);
					pdStop.store(packingNote.getStop());
				}
				pdPackingNote.updatePackingNoteWithStopForDelivery(packingNote.getID(), packingNote.getStop());
				if(hasRESIDENTDELNOTE) {
					long origin = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ORIGIN", packingNote.getID());
					if(origin == 13L) {
						pdClientDeliveryNote.updateAllCDNsBelongingToPN(packingNote.getStop(), packingNote.getID());
					}
				}
				writeMessageInInvoiceLog(createAssignNotLinkedMessageLine(res, packingNote), invoiceLogger);
			}catch (ServerArchipelException ex) {
				String originalMessage = "";
				if (ex.getOriginalMessage() != null){
					// Brackets, dots and newlines in the original message become spaces before
					// substr shortens it.
					originalMessage = ABSStringUtils.substr(ex.getOriginalMessage().replaceAll("[(\\).\n]", " "),10);
				}
				writeErrorMessageInInvoiceLog("\tError " + ex.getMessage() + " " + originalMessage.toUpperCase(), invoiceLogger);
				throw ex;
			}
		}
		/* reload the route control and update its packing status */
		pdRouteControl.loadInfo(routeControl);
		pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(routeControl, true);
		writeMessageInInvoiceLog(res.getString("msgFinish_Assign_not_linked"), invoiceLogger);
	}

    private static String createAssignNotLinkedMessageLine(ABSResourceBundle res, PackingNote packingNote) {
        return res.getString("msgCreated_packing_or_delivery_note") + " " + packingNote.getNoteNumber() + " " +
               res.getString("Customer") + " " + packingNote.getDeliveryPoint().getCustomer().getNumber() + " " +
               res.getString("Delivery_date") + " " +
               new SimpleDateFormat("dd-MM-yyyy").format(packingNote.getDeliveryDate()) + ".";
    }

    private static void writeMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
        if (invoiceLogger != null) {
            invoiceLogger.writeMessage(message, true);
        }
    }

    private static void writeErrorMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
        if (invoiceLogger != null) {
            invoiceLogger.setErrorMessage(true, message);
        }
    }

    public ArrayList getPackingNotesForRouteControl(RouteControl routeControl, String minPlantDep, String maxPlantDep, boolean showOnlyFromInternalBU) throws ServerArchipelException {
        return pdPackingNote.getPackingNotesForRouteControl(routeControl, minPlantDep, maxPlantDep, showOnlyFromInternalBU);
    }

    public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException {
        return pdPackingNote.hasAnyLinesNotBulk(packingNotesID);        
    }

    public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException {
        return pdPackingNote.getPackingNotesForPrintingPackers(packingNotes);
    }

    /**
     * Converts the DTO's long dates, then runs the generator once per processing business unit:
     * those for internal calc and the serviced plant when filtering for internal units, else the
     * current one. Cancellation is logged and rethrown, skipping the remaining units.
     */
    public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dtoGeneratePackingNote) throws ServerArchipelException {
        dtoGeneratePackingNote.setDeliveryDate(ABSDateUtils.fromLongToDate(dtoGeneratePackingNote.getLdeliveryDate()));
        dtoGeneratePackingNote.setProductionDate(ABSDateUtils.fromLongToDate(dtoGeneratePackingNote.getLproductionDate()));
        dtoGeneratePackingNote.setPackDeadlineDate(ABSDateUtils.fromLongToTime(dtoGeneratePackingNote.getLpackDeadlineDate()));
        PackingNoteGenerationRSC packingNoteGenerator = Main.getBean(PackingNoteGenerationRSC.class);
        packingNoteGenerator.setGeneratePrePackingNotes(dtoGeneratePackingNote.isGeneratePrePackingNotes());
        List<BusinessUnit> processingBusinessUnitList = new ArrayList<>();
        if (dtoGeneratePackingNote.isFilterForInternalBU()) {
            processingBusinessUnitList = pdCustomerActivities.getProcessingBUForInternalCalcAndPlant(getSession().getCurrentBusinessUnit().getID(),
                dtoGeneratePackingNote.getServicedPlantID());
        } else {
            processingBusinessUnitList.add(getSession().getCurrentBusinessUnit());
        }
        for (BusinessUnit processingBusinessUnit : processingBusinessUnitList) {
            try {
                dtoGeneratePackingNote.setProcessingBusinessUnit(processingBusinessUnit);
                packingNoteGenerator.generatePackingNotes(pl, dtoGeneratePackingNote);
            } catch (ProcessCancelledException pce) {
                ExceptionHandlerServer.addToLogOnly("Generate packing notes was cancelled by the user!");
                throw pce;
            }
        }
    }

    /**
     * Items may be StopVO or Stop. Each stop is unlinked from packing notes, cancelled work
     * orders, SOILTICKET, PROOFOFVISITHISTORY and CONTACT rows, then set to status 1 when
     * DELETENOTVISITEDSTOPS is 4, else removed. Cancellation returns quietly; other errors are
     * reported and end the loop; the listener is always ended.
     */
    public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            int deleteNotVisitedStopsValue = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
            proxyPL.setNoOfUnitsBar(notVisitedStops.size());
            StopVO stopVO;
            Stop stop;
            for (Iterator it = notVisitedStops.iterator(); it.hasNext();) {
                stopVO = null;
                stop = null;
                Object obj = it.next();
                if (obj instanceof StopVO)
                    stopVO = (StopVO) obj;
                else
                    stop = (Stop) obj;
                proxyPL.setMessage((stopVO != null ? stopVO.getStopNo() : stop.getStopNumber()) + "\t\t" +
                                   (stopVO != null ? stopVO.getCustomerNo() : stop.getCustomer().getNumber()) + " " +
                                   (stopVO != null ? stopVO.getCustomerName() : stop.getCustomer().getName()));

                pdPackingNote.unlinkPNFromStop(stopVO != null ? stopVO.getID() : stop.getID());
                pdWorkOrder.unlinkCancelledWOFromStop(stopVO != null ? stopVO.getID() : stop.getID());
                pdStop.unlinkFromStop(stopVO != null ? stopVO.getID() : stop.getID(), "SOILTICKET");
                pdStop.unlinkFromStop(stopVO != null ? stopVO.getID() : stop.getID(), "PROOFOFVISITHISTORY");
                pdStop.unlinkFromStop(stopVO != null ? stopVO.getID() : stop.getID(), "CONTACT");
                if (deleteNotVisitedStopsValue == 4)
                    pdStop.updateColumn("STOP", "STATUS", stopVO != null ? stopVO.getID() : stop.getID(), 1);
                else
                    pdStop.remove(stopVO != null ? stopVO.getID() : stop.getID());

                proxyPL.incrementBar();
            }
        } catch (ProcessCancelledException pce) {
            return;
        } catch (Exception ex) {
            proxyPL.setErrorMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex, "");
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * Cancels the selected notes, plus linked notes of origin-16 notes, with status PN 40,
     * skipping notes with invoiced lines, then updates the packing status of touched route
     * controls and the status of affected customer notes. Totals of cancelled notes and errors are
     * reported at the end.
     */
    public void cancelPackingNotes(CallbackObject pl, List<DTOPackingNote> selectedPackingNotes, boolean restoreDV, String dialogCode) throws ServerArchipelException {
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CancelPackingNotes", getSession(), true);
        try {
            proxyPL.startProcess();
            List<PackingNote> packingNotes = getPackingNotesToCancel(selectedPackingNotes, proxyPL);
            proxyPL.setNoOfUnitsBar(packingNotes.size());
            proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle().getString("Note"), 20, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("Customer"), 25, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));

            Status statusCancelled = new Status(appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            int cancelled = 0;
            int errors = 0;
            List<RouteControl> routeControls = new ArrayList<>();
            String packingNoteMessageText = getResourceBundle().getString("Packingnote1");
            String packingNoteMessageTextForOutPut = packingNoteMessageText.substring(0, Math.min(packingNoteMessageText.length(), 20));
            // Bulk IDs of linked notes are collected before cancelling, so their customer notes
            // are updated once at the end.
            List<Long> customerPNs = packingNotes.stream().filter(pn -> pn.isLinkedNote()).map(pn -> pn.getBulkPackingNoteID()).distinct().collect(Collectors.toList());
            for (PackingNote pn : packingNotes) {
                List pnlines = pdPackingNoteLine.loadAll(pn.getID());
                boolean isPNAlreadyInvoiced = false;
                if (pnlines != null && !pnlines.isEmpty()) {
                    isPNAlreadyInvoiced = Main.getBean(DeliveryNoteCancelLinesProcessing.class).existsAnyPackingNoteLineInvoiced(pnlines);
                }
                if (isPNAlreadyInvoiced) {
                    proxyPL.setErrorMessage(packingNoteMessageText + " " + pn.getNoteNumber() + " " + getResourceBundle().getString("msgPackingnote_already_invoiced"));
                    continue;
                }
                try {
                    Main.getBean(DeliveryNoteCanceller.class).cancel(proxyPL, pn, statusCancelled.getID(), restoreDV);
                    pn.setStatus(statusCancelled);
                    proxyPL.addProcessedObject(pn);
                    if (pnlines != null) {
                        Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pnlines);
                    }
                    Main.getBean(PackingNoteGenerator.class).outputMsg(proxyPL, pn, packingNoteMessageTextForOutPut, getResourceBundle().getString("msgCancelled"));
                    cancelled++;
                    if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
                        routeControls.add(pn.getRouteControl());
                    }
                } catch (ServerArchipelException | ProcessCancelledException e) {
                    // Exact class checks: subclasses other than RecordChangedException get only
                    // the summary line, not a specific message.
                    if (e.getClass() == RecordChangedException.class) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("Packingnote_is_locked"));
                    } else if (e.getClass() == ServerArchipelException.class) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + e.getMessage() + " " + ((ServerArchipelException) e).getOriginalMessage());
                    }
                    proxyPL.setErrorMessage(ABSStringUtils.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') +
                                            ABSStringUtils.rightPad((pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName()), 25, ' ') +
                                            ABSStringUtils.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') +
                                            ABSStringUtils.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ') +
                                            ABSStringUtils.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') +
                                            ABSStringUtils.rightPad(packingNoteMessageTextForOutPut, 20, ' ') +
                                            ABSStringUtils.rightPad(packingNoteMessageTextForOutPut, 20, ' '));
                    errors++;
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancelled"));
                }
                proxyPL.incrementBar();
            }
            for (RouteControl rc : routeControls) {
                pdRouteControl.updateRouteControlPackingStatus(rc);
            }
            if (customerPNs != null && !customerPNs.isEmpty()) {
                pdPackingNote.updateStatusCustomerPackingNoteWhenAllLinkedCancelled(customerPNs);
            }
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("notes_cancelled") + "," + errors + " " + getResourceBundle().getString("errors") + ".");
        } catch (Exception e) {
            proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancelled") + " " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * Notes open at another workstation are refused with a message. The dialog's timestamp and
     * user, when given, replace the loaded ones; load failures are reported and the note skipped.
     */
    private List<PackingNote> getPackingNotesToCancel(List<DTOPackingNote> selectedPackingNotes, ProxyCallbackProgressListenerWithLogger proxyPL) {
        List<PackingNote> packingNotes = new ArrayList<>();
        for (DTOPackingNote dtoPN : selectedPackingNotes) {
            PackingNote pn = new PackingNote();
            try {
                pn.setID(dtoPN.getID());
                pdPackingNote.load(pn);
                if (dtoPN.getTimestamp() != null) {
                    pn.setTimestamp(dtoPN.getTimestamp());
                    pn.setSystemUserID(dtoPN.getSystemUserID());
                }
                if (pn.getInProcessAtWorkStation() != null && getSession().getWorkstation() != null &&
                    pn.getInProcessAtWorkStation().getID() != getSession().getWorkstationID()) {
                    proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber() + " " + getResourceBundle().getString("msgPNProcessByAnotherWS"));
                } else {
                    // the linked notes of such a note are cancelled together with it
                    if (pn.getOrigin() == 16) {
                        ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(dtoPN.getID());
                        for (PackingNote linkedNote : allLinkedNotes) {
                            pdPackingNote.load(linkedNote);
                            if (!packingNotes.contains(linkedNote)) {
                                packingNotes.add(linkedNote);
                            }
                        }
                    }
                    if (!packingNotes.contains(pn)) {
                        packingNotes.add(pn);
                    }
                }
            } catch (ServerArchipelException e) {
                proxyPL.setErrorMessage(getResourceBundle().getString("Error") + e.getMessage() + " " + e.getOriginalMessage());
            }
        }
        return packingNotes;
    }

    /**
     * Creates the container link; only for notes in status PN 30 are the container's stay updated
     * and, with CONTAINERBILLING, rent and charge created or updated.
     */
    public long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        long packingNoteContainerID = pdPackingNoteContainer.create(packingNoteContainer);
        PackingNote pn = pdPackingNote.getPackingNoteMinimalInfo(packingNoteContainer.getPackingNoteID());
        if (pn.getStatus().getID() != appServerCache.getStatusID("PN", "30", getSession().getLocale())) {
            return packingNoteContainerID;
        }
        pdContainer.updateContainerStayOutscanForPackingNote(pn);

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
            handleContainerChargeAndRent(pn.getDistributionPoint().getID(), pn.getDeliveryDate(), packingNoteContainer);
        }
        return packingNoteContainerID;
    }

    private void handleContainerChargeAndRent(long distributionPointID, java.sql.Date deliveryDate, PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        containerBillPerCustomerProcessing.createOrUpdateContainerRentAtDelivery(distributionPointID, deliveryDate, List.of(packingNoteContainer));
        containerBillPerCustomerProcessing.createOrUpdateContainerChargeAtDelivery(distributionPointID, deliveryDate, List.of(packingNoteContainer));
    }

    /**
     * Builds zero-quantity sales lines for the customer's products; a work order with number 0
     * passes -1 as ID. Each line gets the high-priority grade if none, the order's reason code,
     * the price of type 4 (origin 2 for a priority-1 price, else 1, 0 when none), the discount,
     * and with ZIPSALESEMPLOYEE both sales employees. Errors are logged and the lines built so far
     * returned.
     */
    public List<WorkOrderLine> getWOLForAddZeroLines(WorkOrder wo) {

        ArrayList<WorkOrderLine> wolZeroLine = new ArrayList<>();
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        boolean hasZipSalesEmployee = systemSettingsAndModulesMgr.hasModule(ABSModules.ZIPSALESEMPLOYEE);

        long woID = -1;
        if (wo.getWorkOrderNumber() != 0) {
            woID = wo.getID();
        }
        try {
            List<WorkOrderLine> data = pdWorkOrderLine.getWOLForAddZeroLines(wo.getCustomer().getID(), woID);
            if (data != null) {
                Iterator<WorkOrderLine> it = data.iterator();
                while (it.hasNext()) {
                    WorkOrderLine wol = it.next();
                    if (wol.getRequestedGrade() == null) {
                        wol.setRequestedGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
                    }
                    wol.setQuantityOrdered(0);
                    wol.setWorkOrder(wo);
                    wol.setReasonCode(wo.getReasonCode());
                    wol.setSalesItem(true);
                    wol.setToBeMounted(false);
                    wol.setReplaceOption(0);
                    wol.setAvailability(0);
                    GenericPrice price = null;
                    ProductListPerCustomer plpc = new ProductListPerCustomer();
                    plpc.setCustomer(wo.getCustomer());
                    plpc.setProduct(wol.getProduct());
                    plpc.setSizeDefinition(wol.getSizeDefinition());
                    plpc.setFinishingMethod(wol.getFinishingMethod());
                    int salesPriceOrigin = 0;
                    double salesPrice = 0;
                    price = pdPrices.findPrice(4, plpc, java.sql.Date.valueOf(LocalDate.now()), false);
                    if (price != null) {
                        salesPriceOrigin = price.getPriority() == 1 ? 2 : 1;
                        salesPrice = price.getPrice();
                    }
                    wol.setSalesPrice(salesPrice);
                    wol.setSalesPriceOrigin(salesPriceOrigin);
                    GenericDiscount discount = null;
                    double discountPercentage = 0;
                    discount = pdPrices.findDiscount(4, plpc, java.sql.Date.valueOf(LocalDate.now()));
                    if (discount != null) {
                        discountPercentage = discount.getDiscount();
                    }
                    wol.setDiscount(discountPercentage);
                    if (hasZipSalesEmployee) {
                        wol.setSalesEmployee1(pdWorkOrderLine.findSalesEmployee(-1, wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), 1));
                        wol.setSalesEmployee2(pdWorkOrderLine.findSalesEmployee(-1, wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), 2));
                    }
                    wolZeroLine.add(wol);
                }
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }

        return wolZeroLine;
    }
}
