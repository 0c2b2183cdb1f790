package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
    
	protected UniqueItem getUniqueItemForLateScan(long businessUnitID, String IDCode)
			throws ServerArchipelException, ScanException{
		boolean scanByRoute = isScanByRoute();
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		pdStatus.loadInfo(uniqueItem.getStatus());
		// Only items with status "20" can take a late scan; any other status is rejected before
		// product or route data is loaded.
		if (!uniqueItem.getStatus().equals(getStatus("20"))){
			throw new ScanException(res.getString("msgItem_is_not_in"));
		}
		
		pdStay.loadInfo(uniqueItem.getStay());
		
		// Pool items (poolItem 1) are refused, so the cast to UniqueItemNonPool below holds for
		// the item types reaching it.
		if (uniqueItem.getPoolItem() == 1){
			throw new ScanException(res.getString("msgScan_not_accepted"));
		}
		pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());					
		
		pdProduct.loadInfo(uniqueItem.getProduct());
		Product p = pdProduct.getProductMinimalInfo(uniqueItem.getProduct().getParentProduct().getID());
		uniqueItem.getProduct().setParentProduct(p);
		
		pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
		
		if (scanByRoute){
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			try{
				pdUniqueItemRoute.loadInfo(uir, false);
				
				if (uir.getLastOutRoute() != null){
					pdRoute.loadInfo(uir.getLastOutRoute());
				}
				uniqueItem.setUniqueItemRoute(uir);
				
				calculateOutgoingRoute(uniqueItem);
			} catch (Exception e){
				uniqueItem.setUniqueItemRoute(null);
			}
			UniqueItemScanInfo uisi1 = new UniqueItemScanInfo();
			if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
				uisi1.setOutRouteID(uniqueItem.getUniqueItemRoute().getLastOutRoute().getID());
				uisi1.setOutStopID(uniqueItem.getUniqueItemRoute().getLastOutStop() == null ? -1 : uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
				uisi1.setOutRouteNumber(uniqueItem.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi1.setOutRouteDescription(uniqueItem.getUniqueItemRoute().getLastOutRoute().getDescription());
				uisi1.setOutRouteDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
			}
			
			// An out route ID of -1 means no last outgoing route was found; the rebuilt Route
			// carries only number, description and stops, copied from the loaded route.
			Route outgoneRoute = uisi1.getOutRouteID() == -1 ? null : new Route(uisi1.getOutRouteID());
			if (outgoneRoute != null){
				outgoneRoute.setRouteNumber(uisi1.getOutRouteNumber());
				outgoneRoute.setDescription(uisi1.getOutRouteDescription());
				outgoneRoute.setAllRouteStops(uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops());
			}
			if (uniqueItem.getUniqueItemRoute() != null){
				uniqueItem.getUniqueItemRoute().setLastOutRoute(outgoneRoute);
			}
		}
		
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
	}
		
	public UniqueItem getUniqueItemForRepairScan(long businessUnitID, String IDCode)
			throws ServerArchipelException, ScanException {

		Customer customer = null;
		int deliveryDetermination = getDeliveryDetermination();
		Date scanDate = new Date();
		
		// Automatic flag 3 is the repair flag used to load repair pointers and to filter the flag
		// list; it may be null.
		Flag flagRepair = getAutomaticFlag(3);

		boolean overAllUnique = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();

		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		// -1 means the current plant has no internal processing business unit.
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		
		UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode,
				true, overAllUnique, false, false, -1, false, null, 
				internalBusinessUnitID, hasCentralStock, !(overAllUnique && hasInternalCalc));

		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);

		pdStay.loadInfo(uniqueItem.getStay());

		pdStatus.loadInfo(uniqueItem.getStatus());
		// Repair scan accepts status "20" or "30" only.
		if (!uniqueItem.getStatus().equals(getStatus("20"))
				&& !uniqueItem.getStatus().equals(getStatus("30"))) {
			throw new ScanException(res.getString("msgItem_is_not_in1"));
		}

		// The customer is taken from the first source present: current distribution point, then
		// last distribution point link, then related customer.
		if (uniqueItem instanceof UniqueItemPool) {
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)uniqueItem).getDistributionPoint());
				customer = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDepartment().getCustomer();
			} else if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null) {
				// The link holds only an ID; the full distribution point is loaded and its number,
				// description, department and customer are copied back into the link for display.
				DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
				pdDistributionPoint.loadRelatedInfo(dip);
				((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
				((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
				DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
				dept.setDepartmentNumber(dip.getDepartment().getNumber());
				dept.setDescription(dip.getDepartment().getDescription());
				CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
				cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
				cust.setName(dip.getDepartment().getCustomer().getName());
				dept.setCustomerLink(cust);
				((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
				customer = new Customer(cust.getID());
				customer.setNumber(cust.getCustomerNumber());
				customer.setName(cust.getName());
			} else if (((UniqueItemPool)uniqueItem).getRelatedCustomer() != null) {
				Customer cust = ((UniqueItemPool)uniqueItem).getRelatedCustomer();
				pdCustomer.loadInfo(cust);
				customer = cust;
			}
		} else if (uniqueItem instanceof UniqueItemNonPool){
			boolean POOL = false;
			if (((UniqueItemNonPool)uniqueItem).getWearerEmployment() != null) {
				pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
				if (((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer() != null) {
					Wearer wearer = new Wearer(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getID());
					// When the wearer is a pool dummy, the last wearer employment link is cleared
					// below instead of being resolved.
					POOL = wearer.isDummyForPool();
					customer = wearer.getCustomer();
				}
				// The wearer's customer takes priority; the item's own customer is the fallback.
				if (customer == null) {
					customer = ((UniqueItemNonPool)uniqueItem).getCustomer();
				}
			}
			if (((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink() != null) {
				if (POOL) {
					((UniqueItemNonPool)uniqueItem).setLastWearerEmpLink(null);
				} else {
					pdWearerEmploymentLink.loadInfo(((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink());
					DistributionPoint dip = new DistributionPoint(((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink().getDistributionPoint().getID());
					pdDistributionPoint.loadRelatedInfo(dip);
					((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink().getDistributionPoint().setDistributionPointNumber(dip.getDistributionPointNumber());
					((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink().getDistributionPoint().setDescription(dip.getDescription());
					DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
					dept.setDepartmentNumber(dip.getDepartment().getNumber());
					dept.setDescription(dip.getDepartment().getDescription());
					CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
					cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
					cust.setName(dip.getDepartment().getCustomer().getName());
					dept.setCustomerLink(cust);
					((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink().getDistributionPoint().setDepartmentLink(dept);
					if (customer == null) {
						customer = new Customer(cust.getID());
						customer.setNumber(cust.getCustomerNumber());
						customer.setName(cust.getName());
					}
				}
			}
			// Repairs for non-pool items need the customer to allow charging repairs;
			// customer-owned items check CHARGEREPAIRCOG, others CHARGEREPAIRS. Without a customer
			// the check is skipped.
			if (customer != null) {
				boolean chargeRepair = false;
				if (uniqueItem.isCustomerOwned()){
					chargeRepair = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRCOG", Long.valueOf(customer.getID())) > 0; 
				} else {
					chargeRepair = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRS", Long.valueOf(customer.getID())) > 0;
				}
				if (!chargeRepair) {
					throw new ScanException(res.getString("msgRepairNotAllowed"));
				}
			}
		}
		// Wearer inventory is looked up only for non-pool items; a missing finishing method is
		// passed as 0.
		WearerInventory wi = null;
		if (uniqueItem instanceof UniqueItemNonPool) {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(
					((UniqueItemNonPool)uniqueItem).getWearerEmployment().getID(), 
					uniqueItem.getProduct().getID(), 
					uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == 
					null ? 0 : uniqueItem.getFinishingMethod().getID());
		}

		// Automatic flag adding logic
		if (shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, wi))
			Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class)
				.attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, wi, null);
		//End of automatic flag adding logic

		pdProduct.loadInfo(uniqueItem.getProduct());
		if (uniqueItem.getFinishingMethod() != null) {
			pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
		}

		//--images
		if (uniqueItem.getProduct().getImage() == null && uniqueItem.getProduct().isModel()) {
			// Models without their own image take the parent product's image.
			pdProduct.loadInfo(uniqueItem.getProduct().getParentProduct());
			uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
		}

		ProductListPerCustomer plpc = null;
		if (customer != null) {
			// The product list entry comes from the OR pack contents when present, otherwise for
			// poolItem 3 from the item's own customer, product, size and finishing method,
			// otherwise from today's list for the item.
			UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
			if (uniqueORPack != null) {
				pdUniqueORPack.load(uniqueORPack);
				plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(
						null, 
						customer.getID(), uniqueORPack.getProduct().getID(), 
						uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID());
			} else if (uniqueItem.getPoolItem() == 3) {
			    plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(null, 
			    		uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), 
			    		uniqueItem.getSizeDefinition().getID(),uniqueItem.getFinishingMethod().getID());
			} else {
				plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItemLoadInfo(new java.sql.Date(System.currentTimeMillis()), uniqueItem);
			}
			
			// For poolItem 3 the processing business unit is taken from the product group and
			// customer and replaces the item's business unit.
			if (uniqueItem.getPoolItem() == 3) {
				BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
				pdBusinessUnit.load(bu);
				uniqueItem.setBusinessUnit(bu);
			}
			if (plpc != null) {
				// The customer's return-garments setting is taken from the delayed even exchange
				// of the product list entry.
				customer.setReturnGarments(plpc.getDelayedEvenExchange());
			}
		}

		//outgoing route
		if (customer != null) {			
			DeliveryPoint delPoint = null;
			if (uniqueItem instanceof UniqueItemNonPool) {
				delPoint = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint();
			} else if (uniqueItem instanceof UniqueItemPool
								&& ((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				delPoint = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDeliveryPoint();
			}

			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
			try{
				pdUniqueItemRoute.loadInfo(uniqueItem.getUniqueItemRoute(), false);
				// The planned route is loaded only for non-pool items or items with a related
				// customer; other pool items keep an unloaded route reference.
				if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null
						&& (
								uniqueItem instanceof UniqueItemNonPool 
							||
								uniqueItem.getRelatedCustomer() != null
							)){
					pdRoute.loadInfo(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());	
				}
			} catch (Exception e){
				
			}
			 
			// The route object is set just above, so this branch depends on the planned out route
			// being absent; deliveryDetermination 0 means by route, anything else means by date.
			if (uniqueItem.getUniqueItemRoute() == null || uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null) {
				if (deliveryDetermination == 0) {//by route							
					RouteStop rs = fillInRoute(uniqueItem, customer);
					if (uniqueItem instanceof UniqueItemNonPool 
							||
							uniqueItem.getRelatedCustomer() != null){
						fillPlannedOutRoute(uniqueItem, rs, customer);
					}
				} else {//by date 
					// Today compares as not earlier than lastOutDate, so an item whose last out
					// date is today or later reuses that date.
					java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
					java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
					// Fresh delivery date is calculated for pool items without a related customer,
					// when a planned out date already exists, when there was no previous outgoing
					// date, or when that date is before today. Otherwise the last outgoing date,
					// stop and route are reused.
					if (!(uniqueItem instanceof UniqueItemNonPool)
							&& uniqueItem.getRelatedCustomer() == null	
							|| uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null
							|| lastOutDate == null
							|| ABSDateUtils.compareSQLDates(lastOutDate, currentDate) < 0){
						determineDeliveryDateInscan(uniqueItem, scanDate, plpc, true);	
					} else {//reuse the last outgoing date, stop and route
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
						if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
							pdRoute.loadInfo(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
						}
					}
				}
			}
		}
		
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("RepairScan"));

		// Repair pointers are loaded only when the product has an image and the automatic repair
		// flag exists.
		if (uniqueItem.getProduct().getImage() != null && flagRepair != null) {
			pdImage.load(uniqueItem.getProduct().getImage());
			uniqueItem.setAllRepairPointers(
					pdUniqueItem.getRepairPointers(uniqueItem.getID(), flagRepair.getID()));
		}
		
		// The automatic repair flag is taken off the item's flag list so it is not offered again;
		// only the first match is removed.
		if (flagRepair != null) {
			List<UniqueItemFlag> flags = uniqueItem.getAllUniqueItemFlags();
			Flag flag = null;
			if (flags != null && !flags.isEmpty()) {
				Iterator<UniqueItemFlag> it = flags.iterator();
				while(it.hasNext()) {
					flag = (Flag) it.next();
					if (flag.equals(flagRepair)) {
						it.remove();
						break;
					}
				}
			}
		}
		pdUniqueItem.loadDetailsForBNL(uniqueItem);

		return uniqueItem;
	}
	
	/**
	 * Overloads default scanDate to null and customerID to -1.
	 */
	protected UniqueItem getUniqueItemForPoolOutScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException{
		return getUniqueItemForPoolOutScan(businessUnitID, IDCode, null);
	}
	
	protected UniqueItem getUniqueItemForPoolOutScan(long businessUnitID,
			String IDCode, Date scanDate) throws ServerArchipelException,
			ScanException {
		return getUniqueItemForPoolOutScan(businessUnitID, IDCode, scanDate, -1);
	}

	public UniqueItem getUniqueItemForPoolOutScan(long businessUnitID,
			String IDCode, Date scanDate, long customerID) throws ServerArchipelException,
			ScanException {
		UniqueItem uniqueItem = getUniqueItemObjectForPoolOutScan(businessUnitID, IDCode, customerID);
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		char countWashesAt = getCountWashesAt();
		
		// Pool out scan accepts only pool items (poolItem 1).
		if (uniqueItem.getPoolItem() != 1){
			throw new ScanException(res.getString("msgScan_not_accepted2"));
		}
		
		loadInfoAndMakeChecksForPoolOutScan(scanDate, uniqueItem, outscanAllowHourInterval,
				countWashesAt);

		if (uniqueItem.getUniqueBundle() != null) {
			UniqueBundle ub = uniqueItem.getUniqueBundle();
			pdUniqueBundle.loadInfo(ub);
			// An item in a bundle that has not been scanned out yet must be scanned through its
			// bundle; the message names the bundle's primary ID.
			if (ub.getOutscanDate() == null) {
				throw new ScanException( 
						res.getString("msgScanViaBundle") + " " + 
						ub.getPrimaryID() + ","+ 
						res.getString("msgScanViaBundle2"));
			}
		}

		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
	}
	
	public UniqueItem getUniqueItemObjectForPoolOutScan(long businessUnitID,
			String IDCode, long customerID) throws ServerArchipelException{
		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
		
		// This lookup always passes false for over-all-unique and true for the last flag, unlike
		// the repair scan lookup.
		UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(
				businessUnitID, IDCode, true, false, false, false, customerID, false, null, 
				internalBusinessUnitID, hasCentralStock, true);
		return uniqueItem;
	}
}
