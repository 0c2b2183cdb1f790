package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SortingColor;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDCustomerProcessListDetail;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class GenericScanProcedures implements MethodObject
{
	protected ABSResourceBundle res;
	protected PDUniqueItem pdUniqueItem;
	protected PDUniqueItemRoute pdUniqueItemRoute;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDRoute pdRoute;
	protected PDRouteControl pdRouteControl;
	protected PDDeliveryScan pdDeliveryScan;
	protected PDBatchJob pdBatchJob;
	protected PDBatchJobContent pdBatchJobContent;
	protected PDCustomerProcessList pdCustomerProcessList;
	protected PDCustomerProcessListDetail pdCustomerProcessListDetail;
	protected PDOptimaHistory pdOptimaHistory;
	protected PlantProcess plantProcess;
	private List<SortingColor> sortingColors;
	private SortingColor lastSortingColor;
	protected Date m_inscanDate;

	/**
	 * Creates the <code>BatchJobContent</code> and the <code>CustomerProcessList</code>.
	 *
	 * @param dep The department of the customer to process.
	 * @param date The planned deliverydate.
	 */
	public void createBatchJobContentAndCpl(Department dep, Date date, UniqueItem uniqueItem, boolean updatePlannedDeliveryDate, int scanType,
											DeliveryScan deliveryScan) throws ServerArchipelException
	{
		synchronizeSortingColorsForBatchJob();

		if (getSession().getCurrentBatchJob() != null)
		{
			pdBatchJob.loadInfo(getSession().getCurrentBatchJob());
			if (getSession().getCurrentBatchJob().getStatus() == 3)
			{
				throw new ServerArchipelException(res.getString("msgErrBatchClosed1"), res.getString("msgErrBatchClosed2"));
			}
		}

		BatchJobContent bjc = null;
		boolean reactivate = false;

		Department department = dep;

		if (department.getBatchJobContentID() == 0)
		{
			bjc = new BatchJobContent();
			bjc.setBatchJob(getSession().getCurrentBatchJob());
			bjc.setDepartment(department);
			bjc.setBulk(false);
			bjc.setPlannedDeliveryDate(date);
			bjc.setStatus(2);
			bjc.setID(pdBatchJobContent.create(bjc));
			department.setBatchJobContentID(bjc.getID());
		}
		else
		{
			bjc = new BatchJobContent(department.getBatchJobContentID());

			pdBatchJobContent.loadInfo(bjc);

			if (updatePlannedDeliveryDate)
			{
				bjc.setPlannedDeliveryDate(date);
			}

			if (bjc.getStatus() == 3 || bjc.getStatus() == 4)
			{
				reactivate = true;
			}

			if (bjc.getStatus() != 2)
			{
				bjc.setStatus(2);
				pdBatchJobContent.store(bjc);
			}
		}

		if (uniqueItem != null)
		{
			updateUniqueItem(uniqueItem, scanType, deliveryScan, bjc);
		}

		CustomerProcessList cpl = createOrStoreCustomerProcessList(bjc, dep.getID(), reactivate);
		final int index = sortingColors.indexOf(cpl.getSortingcolor());
		if (index >= 0)
		{
			lastSortingColor = sortingColors.get(index);
		}
		else
		{
			lastSortingColor = null;
		}

		setBatchJobInProgress();
	}

	private void updateUniqueItem(UniqueItem uniqueItem, int scanType, DeliveryScan deliveryScan, BatchJobContent bjc)
			throws ServerArchipelException
	{
		try
		{
			uniqueItem.setPlannedDeliveryDate(bjc.getPlannedDeliveryDate());

			if (scanType == 22 && uniqueItem instanceof UniqueItemNonPool)
			{
				Date plannedDate = bjc.getPlannedDeliveryDate();
				int driveDay = ABSDateUtils.getABSDayOfWeek(plannedDate);

				if (uniqueItem.getUniqueItemRoute() != null)
				{
					uniqueItem.getUniqueItemRoute().setLastOutDate(plannedDate);
				}

				if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null &&
						((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() != null &&
						((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer() != null)
				{
					long custId = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getID();

					Route route = pdRoute.getRouteIDForOutscanSortBatch(driveDay, custId, plannedDate);
					if (route != null && uniqueItem.getUniqueItemRoute() != null)
					{
						uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
					}

					long plantID = uniqueItem.getBusinessUnit().getPlant() != null ? uniqueItem.getBusinessUnit().getPlant().getID() : -1;

					RouteControl routeControl = pdRouteControl.getRouteControlForOutscanSortBatch(plannedDate, custId, plantID);
					if (routeControl != null && deliveryScan != null)
					{
						deliveryScan.setRouteControl(routeControl);
					}

					pdDeliveryScan.store(deliveryScan);
				}
			}

			boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;

			if (scanByRoute && uniqueItem.getUniqueItemRoute() != null)
			{
				Route route = pdRoute.getRouteByCustomerAndDeliveryDate(uniqueItem.getCustomer().getID(), uniqueItem.getPlannedDeliveryDate());
				if (uniqueItem.getUniqueItemRoute().getID() <= 0 || !pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getUniqueItemRoute().getID()))
				{
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getPlannedDeliveryDate());

					pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
				}
			}

			pdUniqueItem.storeInfo(uniqueItem);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	public void createBatchJobContentAndCplFromOutscanPool(BatchJobContent batchJobContent, long departmentID, Date plannedDeliveryDate)
			throws ServerArchipelException
	{
		synchronizeSortingColorsForBatchJob();

		if (getSession().getCurrentBatchJob() != null)
		{
			pdBatchJob.loadInfo(getSession().getCurrentBatchJob());

			if (getSession().getCurrentBatchJob().getStatus() == 3)
			{
				throw new ServerArchipelException(res.getString("msgErrBatchClosed1"), res.getString("msgErrBatchClosed2"));
			}
		}

		boolean reactivate = createOrStoreBatchJobContentFromOutscanPool(batchJobContent, departmentID, plannedDeliveryDate);

		CustomerProcessList cpl = createOrStoreCustomerProcessList(batchJobContent, departmentID, reactivate);
		final int index = sortingColors.indexOf(cpl.getSortingcolor());
		if (index >= 0)
		{
			lastSortingColor = sortingColors.get(index);
		}
		else
		{
			lastSortingColor = null;
		}

		setBatchJobInProgress();
	}

	private void setBatchJobInProgress()
	{
		if (getSession().getCurrentBatchJob().getStatus() == 1)
		{
			try
			{
				getSession().getCurrentBatchJob().setStatus(2);
				pdBatchJob.store(getSession().getCurrentBatchJob());
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}

	private CustomerProcessList createOrStoreCustomerProcessList(BatchJobContent batchJobContent, long departmentID, boolean reactivate)
			throws ServerArchipelException
	{
		CustomerProcessList cpl = pdCustomerProcessList.getCustomerProcessList(departmentID);
		if (cpl == null)
		{
			cpl = new CustomerProcessList();
			cpl.setWorkstation(getSession().getWorkstation());
			synchronizeSortingColorsForBatchJob();
			cpl.setSortingcolor(getFirstFreeSortingColor(cpl, true));
			cpl.setID(pdCustomerProcessList.create(cpl));

			CustomerProcessListDetail cpld = new CustomerProcessListDetail();
			cpld.setCustomerProcessList(cpl);
			cpld.setBatchJobContent(batchJobContent);
			pdCustomerProcessListDetail.create(cpld);
		}
		else
		{
			CustomerProcessListDetail cpld = pdCustomerProcessListDetail.getCustomerProcessListDetail(
					cpl.getID(),
					batchJobContent.getID());
			if (cpld == null)
			{
				cpld = new CustomerProcessListDetail();
				cpld.setCustomerProcessList(cpl);
				cpld.setBatchJobContent(batchJobContent);
				pdCustomerProcessListDetail.create(cpld);
			}
			if (reactivate || cpl.getSortingcolor() == null)
			{
				synchronizeSortingColorsForBatchJob();
				cpl.setSortingcolor(getFirstFreeSortingColor(cpl, false));
				pdCustomerProcessList.store(cpl);
			}
		}
		return cpl;
	}

	private boolean createOrStoreBatchJobContentFromOutscanPool(BatchJobContent batchJobContent, long departmentID, Date plannedDeliveryDate)
			throws ServerArchipelException
	{
		boolean reactivate = false;

		if (batchJobContent.getID() == -1)    // New BatchJobContent
		{
			batchJobContent.setBatchJob(getSession().getCurrentBatchJob());
			batchJobContent.setDepartment(new Department(departmentID));
			batchJobContent.setBulk(false);
			batchJobContent.setPlannedDeliveryDate(plannedDeliveryDate);
			batchJobContent.setStatus(2);
			batchJobContent.setID(pdBatchJobContent.create(batchJobContent));
		}
		else
		{
			if (batchJobContent.getStatus() == 3 || batchJobContent.getStatus() == 4)
			{
				reactivate = true;
			}

			if (batchJobContent.getStatus() != 2)
			{
				batchJobContent.setStatus(2);
				pdBatchJobContent.store(batchJobContent);
			}
		}

		return reactivate;
	}

	public void createOptimaHistory(Product product, double quantity, boolean increase) throws ServerArchipelException
	{
		createOptimaHistory(product, quantity, increase, null);
	}

	public void createOptimaHistory(Product product, double quantity, boolean increase, PlantDepartment plantDepartment)
			throws ServerArchipelException
	{
		double optimaFigure = 0;
		if (product.getOptimaFactor() != 0)
		{
			optimaFigure = ABSNumberUtils.round(quantity / product.getOptimaFactor(), 3);
		}

		OptimaHistory oh = new OptimaHistory();
		if (getSession().getCurrentBatchJob() == null && getSession().getWorkstation() == null)
		{
			return;
		}
		
		if (plantDepartment != null)
		{
			oh.setPlantDepartment(plantDepartment);
		}
		else
		{
			if (getSession().getCurrentBatchJob() != null)
			{
				oh.setPlantDepartment(getSession().getCurrentBatchJob().getPlantDepartment());
			}
			else if (getSession().getCurrentPlantDepartmentID() > 0)
			{
				oh.setPlantDepartment(new PlantDepartment(getSession().getCurrentPlantDepartmentID()));
			}
			else if (getSession().getWorkstation() != null)
			{
				oh.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
			}
			if (oh.getPlantDepartment() == null)
			{
				long savPlantDepID = getPlantDepartmentID();
				if (savPlantDepID <= -1)
				{
					return;
				}
				oh.setPlantDepartment(new PlantDepartment(savPlantDepID));
			}
		}
		oh.setWorkstation(getSession().getWorkstation());
		if (oh.getWorkstation() == null)
		{
			return;
		}
		
		oh.setDeliveryDate(Date.valueOf(LocalDate.now()));
		try
		{
			pdOptimaHistory.loadInfo(oh, false);
			if (increase)
			{
				oh.setQuantity(oh.getQuantity() + optimaFigure);
			}
			else
			{
				oh.setQuantity(oh.getQuantity() - optimaFigure);
			}
			pdOptimaHistory.store(oh);
		}
		catch (NoDataFoundException e)
		{
			if (increase)
			{
				if (oh.getPlantDepartment() == null)
				{
					return;
				}
				oh.setQuantity(optimaFigure);
				pdOptimaHistory.create(oh);
			}
		}
	}

	public void calculateOutgoingRoute(UniqueItem uniqueItem) throws ServerArchipelException
	{
		setUniqueItemRoute(uniqueItem);
		int deliveryDetermination = getDeliveryDetermination();
		if (deliveryDetermination == 0)
		{
			DTORouteVisitDate nextRouteVisitDate = getNextRouteVisitDate(uniqueItem);

			if (uniqueItem.getUniqueItemRoute() == null)
			{
				uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0L));
			}

			uniqueItem.getUniqueItemRoute().setLastOutRoute(nextRouteVisitDate != null ? nextRouteVisitDate.getRoute() : null);
			uniqueItem.getUniqueItemRoute().setLastOutDate(nextRouteVisitDate != null ? nextRouteVisitDate.getVisitDate() : Date.valueOf(LocalDate.now()));
		}
		else if (deliveryDetermination == 1
				&& uniqueItem instanceof UniqueItemNonPool)
		{
			long plantID = uniqueItem.getBusinessUnit().getPlant().getID();
			long customerId = uniqueItem.getCustomer().getID();
			long delpointId = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
			long departmentId = uniqueItem.getDepartment().getID();
			int typeOfMerch = uniqueItem.getProduct().getTypeOfMerchandise();
			ProductListPerCustomer plpc = getPLPC(uniqueItem);
			long plpcId = plpc.getID();
			long distributionpointId = uniqueItem.getDistributionPointID();
			String addToLog = "N";
			UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(plantID, customerId, delpointId, departmentId, typeOfMerch,
					Date.valueOf(LocalDate.now()), plpcId, distributionpointId, addToLog, true);
			long uirID = getUniqueItemRouteId(uniqueItem);
			if (uirID > 0)
			{
				UniqueItemRoute uir2 = new UniqueItemRoute(uirID);
				pdUniqueItemRoute.load(uir2);
				uniqueitemroute.setPlannedRS(uir2.getPlannedRS());
				uniqueitemroute.setPlannedRouteControl(uir2.getPlannedRouteControl());
				uniqueitemroute.setPlannedOutRoute(uir2.getPlannedOutRoute());
				uniqueitemroute.setPlannedOutRouteControl(uir2.getPlannedOutRouteControl());
				uniqueitemroute.setPlannedOutStop(uir2.getPlannedOutStop());
				uniqueitemroute.setPlannedOutDate(uir2.getPlannedOutDate());
				uniqueitemroute.setLastInDate(uir2.getLastInDate());
				uniqueitemroute.setLastInStop(uir2.getLastInStop());
				uniqueitemroute.setLastInRoute(uir2.getLastInRoute());
			}
			uniqueItem.setUniqueItemRoute(uniqueitemroute);
			uniqueItem.getUniqueItemRoute().setID(uirID > 0 ? uniqueItem.getID() : uniqueItem.getUniqueItemRoute().getID());
			uniqueItem.getUniqueItemRoute().setLastOutDate(uniqueitemroute.getLastOutDate());
			uniqueItem.getUniqueItemRoute().setLastOutRoute(uniqueitemroute.getLastOutRoute());
			uniqueItem.getUniqueItemRoute().setLastOutStop(uniqueitemroute.getLastOutStop());

			if (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)
			{
				try
				{
					long lastOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER", uniqueItem.getUniqueItemRoute().getLastOutRoute().getID());
					uniqueItem.getUniqueItemRoute().getLastOutRoute().setRouteNumber((int) lastOutRouteNumber);
				}
				catch (ServerArchipelException e)
				{
					// the route number stays unset when it cannot be looked up
				}
			}

			fillStopNumberAndAllRouteStopsForLastOutRout(uniqueItem, uniqueitemroute);
		}
	}

	private static void fillStopNumberAndAllRouteStopsForLastOutRout(UniqueItem uniqueItem, UniqueItemRoute uniqueitemroute) throws ServerArchipelException
	{
		if (uniqueItem.getUniqueItemRoute().getLastOutStop() != null)
		{
			long lastOutStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER", uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
			uniqueItem.getUniqueItemRoute().getLastOutStop().setStopNumber((int) lastOutStop);

			if (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)
			{
				uniqueItem.getUniqueItemRoute().getLastOutRoute().setAllRouteStops(fillRouteStopList(uniqueItem));
			}
		}
		else
		{
			if (uniqueitemroute.getPlannedOutRS() != null &&
					uniqueitemroute.getPlannedOutRS().getID() > 0 &&
					uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)
			{
				long stopNr = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", "STOPNUMBER", uniqueitemroute.getPlannedOutRS().getID());
				uniqueitemroute.getPlannedOutRS().setStopNumber((int) stopNr);
				List<RouteStop> rs = new ArrayList<>();
				rs.add(uniqueitemroute.getPlannedOutRS());
				uniqueItem.getUniqueItemRoute().getLastOutRoute().setAllRouteStops(rs);
			}
		}
	}

	private static List<RouteStop> fillRouteStopList(UniqueItem uniqueItem)
	{
		RouteStop routeStop = new RouteStop();
		List<RouteStop> rsList = new ArrayList<>();
		routeStop.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
		routeStop.setStopID(uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
		routeStop.setStopNumber(uniqueItem.getUniqueItemRoute().getLastOutStop().getStopNumber());
		rsList.add(routeStop);
		return rsList;
	}

	// This should probably be put in the PDUniqueItemRoute.
	private static long getUniqueItemRouteId(UniqueItem uniqueItem)
	{
		try
		{
			final Object o = HelperService.getIDByCode("UNIQUEITEMROUTE", "UNIQUEITEM_ID", "UNIQUEITEM_ID", uniqueItem.getID());
			return (long) o;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private ProductListPerCustomer getPLPC(UniqueItem uniqueItem) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = null;
		plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
		if (plpc == null)
		{
			plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(null, uniqueItem, -1, false, true);
		}
		if (plpc == null)
		{
			throw new ServerArchipelException(res.getString("msgNoPLPCReturnToStock"));
		}
		return plpc;
	}

	private DTORouteVisitDate getNextRouteVisitDate(UniqueItem uniqueItem) throws ServerArchipelException
	{
		DeliveryPoint delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();

		try
		{
			return Main.getBean(DeliverySchemeProcedures.class)
					.getFirstVisitDateForCustomer(
							uniqueItem.getCustomer().getID(),
							plantProcess == null ? uniqueItem.getBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID(),
							delPoint == null ? -1 : delPoint.getID(),
							-1,
							2,
							false);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Loads the UniqueItemRoute of the unique item, keeping an already set planned outgoing route.
	 *
	 * @param uniqueItem The UniqueItem whose UniqueItemRoute is loaded; it is set to null
	 * when none can be loaded
	 */
	private void setUniqueItemRoute(UniqueItem uniqueItem)
	{
		Route plannedOutRoute = null;

		if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null)
		{
			plannedOutRoute = uniqueItem.getUniqueItemRoute().getPlannedOutRoute();
		}

		UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());

		try
		{
			pdUniqueItemRoute.loadInfo(uir, false);

			if (plannedOutRoute != null)
			{
				uir.setPlannedOutRoute(plannedOutRoute);
			}
			uniqueItem.setUniqueItemRoute(uir);
		}
		catch (Exception e)
		{
			uniqueItem.setUniqueItemRoute(null);
		}
	}

	public void setInscanDate(Date inscanDate)
	{
		m_inscanDate = inscanDate;
	}
}
