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
	private ServerSessionMgr serverSessionMgr;
	private PDDeliveryVariations pdDeliveryVariations;
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDRegistrationUnit pdRegistrationUnit;
	private PDUniqueCurtain pdUniqueCurtain;
	private PDStandardDelivery pdStandardDelivery;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDQualityGrade pdQualityGrade;

	private ContainerBillPerCustomerProcessing containerBillPerCustomerProcessing;

public void determineAndFillStop(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, boolean createStopIfMissing) throws ServerArchipelException
{
	determineAndFillStop(proxyPL, po, rc, createStopIfMissing, null);
}

public void determineAndFillStop(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, boolean createStopIfMissing, RouteStop routeStop) throws ServerArchipelException
{
	Stop stop = determineStop(po, rc, createStopIfMissing, routeStop);

	fillRouteAndStopInfo(proxyPL, po, rc, stop);
}

public Stop determineStop(PersistentObject po, RouteControl rc, boolean createStopIfMissing) throws ServerArchipelException
{
	return determineStop(po, rc, createStopIfMissing, null);
}

/**
 * Finds the stop a packing note or client delivery note belongs to on the given route control,
 * creating one when allowed. Any other object type returns null. A null po leaves customer null,
 * so the customer lookups below would fail; callers pass a note.
 */
public Stop determineStop(PersistentObject po, RouteControl rc, boolean createStopIfMissing, RouteStop routeStop) throws ServerArchipelException
{
	ArrayList allStops = null;
	RouteStop rs = null;
	RouteStop rs2 = null;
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
		// With the internal calculation module and a known processing plant, the route stop lookup
		// is narrowed to that plant.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && processBU != null && processBU.getPlant() != null)
		{
			// -1 stands for "no delivery point" in these lookups.
			rs = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1L, processBU.getPlant(), rc.getRoute().getID());
		}
		else
		{
			rs = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1L, rc.getRoute().getID());
		}
	}
	else
	{
		rs = routeStop;
	}

	// try to load a stop with the right values
	allStops = pdStop.getStopsPerRouteStop(rs == null ? -1L : rs.getID(), rc.getID(), customer.getID(), deliveryPoint == null ? -1L : deliveryPoint.getID());

	// Fallback order: first the route stop found for the real delivery point, then the route stop
	// looked up with delivery point -2, and only if that lookup also returns no route stop, any
	// normal or moved-in stop of this route control for the customer.
	if (allStops == null || allStops.isEmpty())
	{
		// no stops found, retry with the customer's route stop looked up with delivery point -2
		rs2 = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), -2L, rc.getRoute().getID());

		allStops = pdStop.getStopsPerRouteStop(rs2 == null ? -1L : rs2.getID(), rc.getID(), customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1L);
		if (rs2 == null && (allStops == null || allStops.isEmpty()))
		{
			allStops = pdStop.getNormalOrMovedInStopsPerRouteControl(rc.getID(), customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1L);
		}
	}

	Stop stop = null;
	// no stop is created when the route belongs to another plant than the processing business unit
	long routePlantID = -1L;
	// Any failure to read the route's plant is treated as "plant unknown" rather than aborting
	// stop determination.
	try
	{
		routePlantID = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "PLANT_ID", Long.valueOf(rc.getRoute().getID()));
	}
	catch (Exception e)
	{
		routePlantID = -1L;
	}
	// A route whose plant differs from the processing business unit's plant never gets a new stop,
	// whatever the caller asked; if the route's plant cannot be read (-1), no such restriction
	// applies.
	if (routePlantID != -1L && processBU != null && processBU.getPlant() != null  &&  routePlantID != processBU.getPlant().getID())
	{
		createStopIfMissing = false;
	}

	// A stop is reused whenever any candidate was found; otherwise one is created only when a
	// route stop exists and creation is still allowed after the plant check.
	if (allStops != null && !allStops.isEmpty())
	{
		// Sorting makes the choice among several matching stops deterministic; the first after
		// sorting is used.
		Collections.sort(allStops, new Stop.MyStopComparator());
		stop = (Stop) allStops.get(0);
	}
	// no stop found, create one
	else if (createStopIfMissing && rs != null)
	{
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
			// The lookup succeeding means this route control already has a stop with the route
			// stop's number, so the new stop keeps number 0; only an exhausted result set lets it
			// take the route stop's number.
			HelperService.getIDByCode("STOP", "STOP_ID", "ROUTECONTROL_ID", Long.valueOf(rc.getID()), "STOPNUMBER", Long.valueOf(rs.getStopNumber()));
		}
		catch (ExhaustedResultSetException e)
		{
			stop.setStopNumber(rs.getStopNumber());
		}
		stop.setID(pdStop.create(stop, false));
	}

	// With no stored stop but a known route stop, a placeholder with ID -1 carries just the stop
	// number; fillRouteAndStopInfo treats ID -1 as "number only" and never loads it.
	if (stop == null && rs != null)
	{
		stop = new Stop(-1L);
		stop.setStopNumber(rs.getStopNumber());
	}

	return stop;
}

/**
 * Copies stop, stop number, route and route control onto the note based on the stop's status. Does
 * nothing for a null stop or note.
 */
private void fillRouteAndStopInfo(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, Stop stop) throws ServerArchipelException
{
	if (stop == null || po == null)
	{
		return;
	}

	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(this.getSession().getCurrentLanguage().getCode()));

	Stop newStop = null;
	int newStopNumber = 0;
	RouteControl newRouteControl = null;
	Route newRoute = null;

	if (stop.getID() > 0L)
	{
		pdStop.load(stop);
		// Assigning a packing note to a stop with services flag 1 resets that flag to 0 and stores
		// it right away.
		if (po instanceof PackingNote && stop.getServices() == 1)
		{
			stop.setServices(0);
			pdStop.store(stop);
		}

		// Status 0, 3 and 4 keep the stop on this route control; 1 clears stop, route and route
		// control on the note and reports a cancelled stop; 2 follows the stop's move-to stop and
		// its route control. Any other status leaves the note's stop fields set to null and number
		// 0.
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
				// The move-to stop's route control is loaded first so that its route can be read
				// on the next line.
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
		// For the ID -1 placeholder this writes newStopNumber, which is still 0 here, not the
		// placeholder's stop number.
		if (po instanceof PackingNote)
		{
			((PackingNote) po).setStopNumber(newStopNumber);
		}
		else if (po instanceof ClientDeliveryNote)
		{
			((ClientDeliveryNote) po).setStopNumber(newStopNumber);
		}
	}
}

/**
 * Returns false only when generation failed with a ServerArchipelException and the delivery scan
 * was successfully flagged and committed; every other outcome, including other errors, returns
 * true.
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
		// A workstation set to cover all plant departments passes -1 so generation is not limited
		// to its own department.
		pnlpo.setProcessingPlantDepartmentID(this.getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1L : this.getSession().getWorkstation().getPlantDepartment().getID());

		DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
		po.setDeliveryDate(param_date);

		errors = dnp.generateFromDeliveryScans(null, routeControls, customers, departments, distributionPoints, null, 1, finalize.booleanValue(), 0, null, null, -1L, null, null, po, pnlpo);
	}
	catch (ServerArchipelException ex)
	{
		try
		{
			// On a generation failure the scan is marked as out-scanned without delivery, and that
			// mark is committed on its own.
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
		// The collected error list is only filled when generation returned normally, so after an
		// exception thrown by the generator it is still empty.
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
 * A missing product-list entry for the distribution point leaves the ID at 0, and the rent amount
 * is then looked up for ID 0.
 */
public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, Date checkRQADate) throws ServerArchipelException
{
	long plpdpID = 0L;
	try
	{
		plpdpID = ABSNumberUtils.toLong(HelperService.getObjectByCode("PRODUCTLISTPERDISTRIBPOINT", "PRODUCTLISTPERDISTRIBPOINT_ID", 2, new String[] { "DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" }, new Long[] { dipID, productID, sizeDefinitionID, finishingMethodID }), 0L);
	}
	catch (ServerArchipelException ex)
	{}

	return pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdpID, checkRQADate);
}

public List<PackingNote> generateDeliveryNotesFromWorkOrder(ProxyCallbackProgressListener proxyPL, WorkOrderForDeliveryNoteGeneration wopo, boolean throwRCLockedException) throws ServerArchipelException
{
	try
	{
		// An origin of 0 means it has not been loaded on this object, so it is read from the work
		// order table before generating.
		if (wopo.getWorkOrder().getOrigin() == 0)
		{
			int origin = ((BigDecimal) HelperService.getObjectByCode("workorder", "origin", 1, new String[] { "workorder_id" }, new Object[] { Long.valueOf(wopo.getWorkOrder().getID()) })).intValue();
			wopo.getWorkOrder().setOrigin(origin);
		}

		// create Delivery Note
		DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);

		PropertiesChecked prop = new PropertiesChecked(null);
		prop.setBooleanProperty("throwRCLockedException", throwRCLockedException);
		dnp.initialize(prop);
		// Any failure is reported to the progress listener and handled here; callers then get an
		// empty list instead of an exception.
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
}
