package obvatia.bl.scan;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PlantProductSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

	private DatabaseSettingsCache databaseSettingsCache;
	
	// OUTSCAN
	public UniqueItem getUniqueItemForOutLineScan(long businessUnitID, String IDCode)
			throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		Customer customer = null;
		// Status is loaded before the check because the equality test against codes 20 and 30
		// relies on the loaded status.
		pdStatus.loadInfo(uniqueItem.getStatus());
		// check for item status, has to be 20 or 30
		if (uniqueItem.getStatus().equals(getStatus("20")) || uniqueItem.getStatus().equals(getStatus("30"))) {
			pdStay.loadInfo(uniqueItem.getStay());
			if (uniqueItem.getPrevStay() != null)
				pdStay.loadInfo(uniqueItem.getPrevStay());
			// Pool items never get a planned delivery date set here; only route data is filled in
			// for them.
			boolean pool = false;
			if (uniqueItem instanceof UniqueItemPool) {
				// A pool item takes its customer from the current distribution point, else from
				// the last linked distribution point, else from the related customer; with none of
				// these the customer stays null and no planned date is computed.
				pool = true;
				if (((UniqueItemPool) uniqueItem).getDistributionPoint()!=null){
					pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
					customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
				}
				else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null){
					// The last link only carries an ID, so the distribution point is loaded and
					// its number, description, department and customer are copied back onto the
					// link for display.
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
					pdDistributionPoint.loadRelatedInfo(dip);
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
					DepartmentLink dept =new DepartmentLink(dip.getDepartment().getID());
					dept.setDepartmentNumber(dip.getDepartment().getNumber());
					dept.setDescription(dip.getDepartment().getDescription());
					customer = dip.getDepartment().getCustomer();
					CustomerLink cust =new CustomerLink(dip.getDepartment().getCustomer().getID());
					cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
					cust.setName(dip.getDepartment().getCustomer().getName());
					dept.setCustomerLink(cust);
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
				}
				else if (((UniqueItemPool) uniqueItem).getRelatedCustomer()!= null){
					customer = (((UniqueItemPool) uniqueItem).getRelatedCustomer());
					customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
					//just to load related customer from db
					((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
				}
				else
					customer = null;
			} else if (uniqueItem instanceof UniqueItemNonPool) {
				if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null)
					pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
				customer = uniqueItem.getCustomer();
			}
			pdProduct.loadInfo(uniqueItem.getProduct());
			// load the stored route of the item
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			// A failed route load is handled without aborting the scan; the item then keeps an
			// empty route object.
			try {
				pdUniqueItemRoute.loadInfo(uir, false);
				if (uir.getPlannedOutRoute() != null)
					pdRoute.loadInfo(uir.getPlannedOutRoute());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			uniqueItem.setUniqueItemRoute(uir);
			// set the planned date
			if (uniqueItem.getPlannedDeliveryDate() == null&&customer!=null) {
				customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
				customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
				// get the delivery point
				DeliveryPoint delPoint = null;
				if (uniqueItem instanceof UniqueItemNonPool) {
					if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null)
						delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();
				} else if (uniqueItem instanceof UniqueItemPool)
					if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null
							&& ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint() != null)
						delPoint = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint();
				// fill in Route and planned Route
				RouteStop rs = fillInRoute(uniqueItem, customer);
				if (!pool) {
					fillPlannedOutRoute(uniqueItem, rs, customer);
					uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
				}
			}
		} else
			throw new ScanException(res.getString("msgItem_is_not_in"));
		// Flag options are loaded for all dialogs first; only the "OutScan" set is applied to this
		// item.
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
		return uniqueItem;
	}
	

	// REWASH SCAN
	public UniqueItem getUniqueItemForRewashScan(long businessUnitID, String IDCode)
			throws ServerArchipelException, ScanException {
		// The extra flags widen the ID-code lookup according to the database setting for unique
		// garment IDs across the system.
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true,
				databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID(), true);
		int deliveryDetermination = getDeliveryDetermination();
		boolean scanByRouteSystemSetting = isScanByRoute();
		Date scanDate = new Date(); // current_date
		Customer customer = null;
		pdStatus.loadInfo(uniqueItem.getStatus());
		// check for item status, has to be 20 or 30
		if (uniqueItem.getStatus().equals(getStatus("20")) || uniqueItem.getStatus().equals(getStatus("30"))) {
			pdStay.loadInfo(uniqueItem.getStay());
			if (uniqueItem.getPrevStay() != null)
				pdStay.loadInfo(uniqueItem.getPrevStay());

			if (uniqueItem instanceof UniqueItemPool) {
				if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null){
					pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
					customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
				}
				else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null){
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
					pdDistributionPoint.loadRelatedInfo(dip);
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
					DepartmentLink dept =new DepartmentLink(dip.getDepartment().getID());
					dept.setDepartmentNumber(dip.getDepartment().getNumber());
					dept.setDescription(dip.getDepartment().getDescription());
					customer = dip.getDepartment().getCustomer();
					CustomerLink cust =new CustomerLink(dip.getDepartment().getCustomer().getID());
					cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
					cust.setName(dip.getDepartment().getCustomer().getName());
					dept.setCustomerLink(cust);
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
				}
				else if (((UniqueItemPool) uniqueItem).getRelatedCustomer()!= null){
					customer = (((UniqueItemPool) uniqueItem).getRelatedCustomer());
					customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
					//just to load related customer from db
					((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
				}
				else
					customer = null;
			} else if (uniqueItem instanceof UniqueItemNonPool) {
				if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null)
					pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
				customer = uniqueItem.getCustomer();
			}
			
			WearerInventory wi = null;
			// Wearer inventory is only looked up for non-pool items with an employment; a missing
			// finishing method is passed as 0.
			if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
				wi = pdWearerInventory.loadInfoOutscanWearerInventory(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), 
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), 
						uniqueItem.getFinishingMethod()==null? 0L : uniqueItem.getFinishingMethod().getID());
			}
			if (shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, wi)) {
				ReturnToStockAndReplacementAutomaticFlagsAttacher attacher = Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class);
				attacher.attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, wi, null);
			}

			pdProduct.loadInfo(uniqueItem.getProduct());
			ProductListPerCustomer plpc = null;
			if (customer != null) { // find productlistpercustomer and washing
				// process
				UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
				if (uniqueORPack != null) {
					pdUniqueORPack.load(uniqueORPack);
					plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(null, customer.getID(),
							uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
							uniqueORPack.getFinishingMethod().getID());
				} else if (uniqueItem.getPoolItem() == 3) {
					plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(null, uniqueItem.getCustomer().getID(),
							uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
							uniqueItem.getFinishingMethod().getID());
				} else {
					plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItemLoadInfo(new java.sql.Date(System.currentTimeMillis()), uniqueItem);
				}
				// For pool type 3 the processing business unit is replaced by the one from the
				// product group and customer, before the wash process fallback reads the unit's
				// plant.
				if (uniqueItem.getPoolItem() == 3) {
					BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
					pdBusinessUnit.load(bu);
					uniqueItem.setBusinessUnit(bu);
				}
			
				// Wash process precedence: product list, then plant product settings (only with
				// multi-plant settings and at least one type-1 wash process), then the product
				// default.
				if (plpc != null && plpc.getWashProcess() != null)
					uniqueItem.setWashingProcess(plpc.getWashProcess());
				else {
					SelectionCriteria scWP = new SelectionCriteria();
					scWP.addCondition("type", 1, Integer.valueOf(1), 9);
					ArrayList washingProcesses = pdWashingProcess.getCollection(scWP);
					PlantProductSettings pps = pdPlantProductSettings.findPlantProductSettingsForProduct(uniqueItem.getProduct().getID(), uniqueItem.getBusinessUnit().getPlant().getID());
					if (useMultiPlantSettings && washingProcesses != null && !washingProcesses.isEmpty() && (pps != null && pps.getWashProcess() != null))
						uniqueItem.setWashingProcess(pps.getWashProcess());
					else
						uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
				}
				if (plpc != null) {
					customer.setReturnGarments(plpc.getDelayedEvenExchange());
				}
			} else {
				uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
			}
			// get wash process
			pdWashingProcess.loadInfo(uniqueItem.getWashingProcess());

			// An existing planned date only reloads the stored route when scanning by route is
			// enabled.
			if (uniqueItem.getPlannedDeliveryDate() != null && scanByRouteSystemSetting) {
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				try {
					if (uniqueItem.getUniqueItemRoute() != null)
						pdUniqueItemRoute.loadInfo(uir, false);
					if (uir.getPlannedOutRoute() != null)
						pdRoute.loadInfo(uir.getPlannedOutRoute());
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				uniqueItem.setUniqueItemRoute(uir);
			}
			// set the planned date
			if (uniqueItem instanceof UniqueItemNonPool && scanByRouteSystemSetting
					&& uniqueItem.getPlannedDeliveryDate() == null && customer != null) {
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				pdUniqueItemRoute.createOrStoreInscan(uir);
				uniqueItem.setUniqueItemRoute(uir);
				customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
				customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
				// Determination 0 uses the route stops. Otherwise the last out date is reused if
				// it is today or later and no planned date exists; else the date is computed from
				// the scan date.
				if (deliveryDetermination == 0) {
					RouteStop rs = fillInRoute(uniqueItem, customer);
					fillPlannedOutRoute(uniqueItem, rs, customer);
				} else {
					java.sql.Date lastOutDate = uir.getLastOutDate();
					java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
					if (uir.getPlannedOutDate() == null && lastOutDate != null && ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0) {
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
						if (uir.getPlannedOutRoute() != null)
							pdRoute.loadInfo(uir.getPlannedOutRoute());
					} else
						determineDeliveryDateInscan(uniqueItem, scanDate, plpc, true);
				}
				uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
			}
		} else
			throw new ScanException(res.getString("msgItem_is_not_in"));

		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("RewashScan"));
		return uniqueItem;
	}

	public void fillInRouteAndPlannedOutRoute(UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
		WearerEmployment wearerEmployment = uniqueItemNonPool.getWearerEmployment();
		DeliveryPoint delPoint = null;
		// The delivery point is taken from the employment first, then the garment dispenser, then
		// the locker.
		if (wearerEmployment.getDeliveryPoint() != null) {
			delPoint = wearerEmployment.getDeliveryPoint();
		} else if (wearerEmployment.getGarmentDispenser() != null) {
			delPoint = wearerEmployment.getGarmentDispenser().getDeliveryPoint();
		} else if (wearerEmployment.getLocker() != null) {
			delPoint = wearerEmployment.getLocker().getDeliveryPoint();
		}
		ArrayList routeStops = null;
		if (uniqueItemNonPool.getCustomer() != null) {
			uniqueItemNonPool.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItemNonPool.getCustomer().getID(), 2));
			uniqueItemNonPool.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItemNonPool.getCustomer().getID(), 1));
		}
		uniqueItemNonPool.setUniqueItemRoute(new UniqueItemRoute(uniqueItemNonPool.getID()));
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		java.sql.Date startDate = m_inscanDate;
		// For batch runs the route search starts one day before the inscan date.
		if (modifyDateForBatchJob()) {
			startDate = ABSDateUtils.getDatePlusDays(startDate, -1);
		}
		RouteStop rs = fillInRoute(uniqueItemNonPool, uniqueItemNonPool.getCustomer(), startDate);
		startDate = m_inscanDate;
		// The planned out date never starts in the past in batch mode: an inscan date before today
		// is replaced by today.
		if (useBatchJob && ABSDateUtils.compareSQLDates(m_inscanDate, today) < 0) {
			startDate = today;
		}
		fillPlannedOutRoute(uniqueItemNonPool, rs, uniqueItemNonPool.getCustomer(), startDate, null, false);
		uniqueItemNonPool.setPlannedDeliveryDate(uniqueItemNonPool.getUniqueItemRoute().getPlannedOutDate());
	}

	/**
	 * The first delivery date is the next one in the delivery scheme from the inscan date, for the
	 * item's customer and department.
	 */
	public void fillPlannedDeliveryDate(UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		java.sql.Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(m_inscanDate,
				uniqueItemNonPool.getCustomer().getID(), uniqueItemNonPool.getDepartment().getID(), 0, true, false);
		uniqueItemNonPool.setPlannedDeliveryDate(firstDeliveryDate);
	}

	// RESIDUAL VALUE GENERIC CALCULATION

	public ArrayList determineResidualValue(UniqueItem ui, java.sql.Date referenceDate) throws ServerArchipelException {
		return determineResidualValue(ui, null, referenceDate);
	}
	
	/**
	 * Without a customer no product list can be looked up, so the same three-element shape as the
	 * not-found case is returned: Integer 0, Double 0.0 and null in the product-list slot.
	 */
	public ArrayList determineResidualValue(UniqueItem ui, ReasonCode reasonCode, java.sql.Date referenceDate) throws ServerArchipelException {
		if (ui.getCustomer() == null) {
			ArrayList arrayListToReturn = new ArrayList();
			arrayListToReturn.add(Integer.valueOf(0));
			arrayListToReturn.add(Double.valueOf(0.0));
			arrayListToReturn.add(null);
			return arrayListToReturn;
		}

		ProductListPerCustomer plpc = null;
		// find the productlistpercustomer valid at the reference date, otherwise the one without date
		try {
			if (ui.getFinishingMethod() != null) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, ui.getCustomer().getID(), ui.getProduct().getID(),
						ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
			}
			if (plpc == null) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, ui.getCustomer().getID(), ui.getProduct().getID(),
						ui.getSizeDefinition().getID(), -1L);
			}
			if (plpc == null) {
				if (ui.getFinishingMethod() != null) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, ui.getCustomer().getID(), ui.getProduct().getID(), ui
							.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
				}
				if (plpc == null) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, ui.getCustomer().getID(), ui.getProduct().getID(), ui
							.getSizeDefinition().getID(), -1L);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return determineResidualValue(ui, referenceDate, plpc, reasonCode);
	}

	public ArrayList determineResidualValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			java.sql.Date issueDate, java.sql.Date referenceDate) throws ServerArchipelException {
		return determineResidualValue(customerID, productID, sizeDefinitionID, finishingMethodID, -1L, issueDate, referenceDate);
	}
	
	public ArrayList determineResidualValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			long reasonCodeID, java.sql.Date issueDate, java.sql.Date referenceDate) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		try {
			// -1 means no finishing method; the lookup then goes straight to the entry without
			// one.
			if (finishingMethodID != -1L) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, customerID, productID, sizeDefinitionID,
						finishingMethodID);
			}
			if (plpc == null) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, customerID, productID, sizeDefinitionID, -1L);
			}

			if (plpc != null) {
				ResidualValueScheme rvs = null;
				// A reason-code specific scheme is only tried for the BNL company code and a real
				// reason code; otherwise, or when none is set up, the scheme on the product list
				// is used.
				if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyName) && (reasonCodeID !=-1L)){
					rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpc.getID(), reasonCodeID);
				}
				if (rvs==null){
					rvs = plpc.getResidualValueScheme();
				}
				pdResidualValueScheme.load(rvs);
				// The product list is appended after the scheme's own result, so callers find it
				// as the last element, as in the three-element empty result where it is null.
				ArrayList ret = rvs.determineResidualValue(issueDate, 0, referenceDate, 0);
				if (ret != null) {
					ret.add(plpc);
				}
				return ret;
			} else {
				ArrayList arrayListToReturn = new ArrayList();
				arrayListToReturn.add(Integer.valueOf(0));
				arrayListToReturn.add(Double.valueOf(0.0));
				arrayListToReturn.add(null);
				return arrayListToReturn;
			}
		} catch (Exception e) {
			// Unlike the not-found branch, a failure returns null rather than the zero result, so
			// callers must handle both.
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	public ArrayList determineResidualValue(UniqueItem ui, java.sql.Date referenceDate, ProductListPerCustomer plpc)
			throws ServerArchipelException {
		return determineResidualValue(ui, referenceDate, plpc, null);
	}
}
