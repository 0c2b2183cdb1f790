package obvatia.bl.scan;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures
{

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	//Determines the last in and planned out route information of an item at inscan
	public void determineDeliveryDateInscan(UniqueItem uniqueItem, Date scanDate, ProductListPerCustomer plpc, boolean fillOnlyPlannedOutDate) throws ServerArchipelException, ScanException
	{
		java.sql.Date currentDate = new java.sql.Date(scanDate.getTime());

		pdBusinessUnit.loadInfoAndPlant(uniqueItem.getBusinessUnit());

		long customerId = -1;
		// In scan mode 5 a pool item takes no customer from the item or from its last customer, so
		// its customer can only come from the distribution point below. With no distribution point
		// it stays -1 and the method returns.
		if (uniqueItem.getCustomer() != null && (scanMode != 5 || uniqueItem instanceof UniqueItemNonPool))
			customerId = uniqueItem.getCustomer().getID();
		else
			if (uniqueItem instanceof UniqueItemPool && (scanMode != 5 || uniqueItem instanceof UniqueItemNonPool))
			{
				// A customerId of -1 means "not yet known". The distribution point branches below
				// fill it only while it is still negative.
				customerId = ((UniqueItemPool)uniqueItem).getLastCustomer() != null ? ((UniqueItemPool)uniqueItem).getLastCustomer().getID() : -1;
			}

		long delpointId = -1;
		long depId = -1;
		if (uniqueItem instanceof UniqueItemNonPool)
	    {
			// A non-pool item must have a wearer employment with a delivery point, otherwise this
			// throws a NullPointerException.
			delpointId = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
	    }
	    else
	    {
		    if (uniqueItem instanceof UniqueItemPool)
		    {
			    DistributionPoint dip;
			    // The current distribution point wins over the last one. The last one is only
			    // consulted when the item has no current distribution point.
			    if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
			    {
			    	dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
				    if (dip != null)
				    {
				    	pdDistributionPoint.loadInfo(dip);
					    delpointId = dip.getDeliveryPoint().getID();
					    depId = dip.getDepartment().getID();
					    pdDepartment.loadInfo(dip.getDepartment());
					    if (customerId < 0)
						    customerId = dip.getDepartment().getCustomer().getID();
				    }
			    }
			    else
			    	if (((UniqueItemPool)uniqueItem).getLastDistributionPoint() != null)
				    {
				    	dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPoint().getID());
					    if (dip != null)
					    {
					    	pdDistributionPoint.loadInfo(dip);
						    delpointId = dip.getDeliveryPoint().getID();
						    // This branch also loads the department info before reading the
						    // department. The branch for the current distribution point relies on
						    // loadInfo alone.
						    pdDistributionPoint.loadDepartmentInfo(dip);
						    depId = dip.getDepartment().getID();
						    pdDepartment.loadInfo(dip.getDepartment());
						    if (customerId < 0)
						    	customerId = dip.getDepartment().getCustomer().getID();
					    }
				    }
		    }
	    }
		// With no customer the item's existing route data is left untouched, and no log entry is
		// written.
		if (customerId < 0)
			return;

		// The item's own department takes precedence, and the distribution point's department is
		// the fallback. With neither it is -1.
		long departmentId = uniqueItem.getDepartment() != null ? uniqueItem.getDepartment().getID() : depId;


		//check if it is for OR pack contents
		UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true, false);
		// For OR pack contents the processing business unit is chosen by product group and
		// customer, and it replaces the one loaded from the item.
		if (uniqueORPack != null)
		{
			pdUniqueORPack.load(uniqueORPack);
			BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(), customerId);
			pdBusinessUnit.loadInfoAndPlant(bu);
		}

		//determine the plpc
		if (plpc == null)
		{
			// For an OR pack the product list is looked up for the pack's product, size and
			// finishing method, not for the contents item.
			if (uniqueORPack != null)
		        plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customerId, uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
		    			uniqueORPack.getFinishingMethod().getID(), -1, false, true);
			else if (uniqueItem.getPoolItem() == 3) {
				// Pool type 3 looks up by the item's own customer, not by the customerId resolved
				// above, so that customer must be non-null here.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(null, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
			    			uniqueItem.getFinishingMethod().getID(), -1, false, true);
			}
		    else
		    	plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItemLoadInfo(currentDate, uniqueItem);
		}
		if (plpc == null)
			throw new ScanException(res.getString("msgScanNoPLPC")); //there is no product list per customer

		// The type of merchandise comes from the product list's product when it has one, and
		// otherwise from the item's product.
		int typeOfMerch = pdProduct.getTypeOfMerchandise(plpc.getProduct() != null ? plpc.getProduct().getID() : uniqueItem.getProduct().getID());
		long plpcId = plpc.getID();
		long distributionpointId = uniqueItem.getDistributionPointID();
		String addToLog = "N";

		long internalPlantId = getInternalBusinessUnitPlant(uniqueItem.getProduct().getID(), customerId);

		UniqueItemRoute uniqueitemroute = new UniqueItemRoute();

		// A pool item gets a route only when delayed even exchange is positive. Otherwise
		// uniqueitemroute stays empty, its planned-out date is null, and the no-pack log entry
		// below is written.
		if (uniqueItem instanceof UniqueItemNonPool)
		{
			uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(internalPlantId, customerId, delpointId, departmentId, typeOfMerch, currentDate, plpcId, distributionpointId, addToLog);
		}
        else
			if (uniqueItem instanceof UniqueItemPool && plpc.getDelayedEvenExchange() > 0)
			{
	            // Outside scan mode 5, a pool item with no distribution point (id 0 or less) is
	            // routed via its last distribution point link.
	            if (scanMode != 5 && distributionpointId <= 0 && ((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null)
	            	distributionpointId = ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID(); //no distribution point on the item, so take the one of the last distribution point link
				uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(internalPlantId, customerId, delpointId, departmentId, typeOfMerch, currentDate, plpcId, distributionpointId, addToLog, fillOnlyPlannedOutDate);

				//if the date of planned out is in the past
				if (ABSDateUtils.compareSQLDates(uniqueitemroute.getPlannedOutDate(), currentDate) < 0)
					//recalculate from the planned out date
					uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(internalPlantId, customerId, delpointId, departmentId, typeOfMerch, uniqueitemroute
					        .getPlannedOutDate(), plpcId, distributionpointId, addToLog, fillOnlyPlannedOutDate);
			}

		if (uniqueitemroute.getPlannedOutDate() == null)
		{
			// Index 2 of the stack trace is the frame two levels up from getStackTrace, which is
			// taken as the caller of this method for the log entry.
			applicationAccessService.logNoPackdeterminedelivery(getSession(), "NOPACKDETERMDELIVERY", Thread.currentThread().getStackTrace()[2], uniqueItem);
		}

		if (uniqueItem.getUniqueItemRoute() == null)
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
		else
		{
			try
			{
				// A missing row is not an error here. The route object is kept and filled from the
				// computed values below.
				pdUniqueItemRoute.loadInfo(uniqueItem.getUniqueItemRoute(), false);
			}
			catch(NoDataFoundException exc)
			{
			}
		}
		uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
		uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
		uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
		uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
		uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
		uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
		uniqueItem.getUniqueItemRoute().setPlannedOutRS(uniqueitemroute.getPlannedOutRS());
		// The route is loaded only when it has a positive ID, so empty or placeholder routes are
		// not loaded.
		if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() > 0)
			pdRoute.load(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());

		uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
	}
	
	protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(long businessUnitID, String IDCode, ArrayList routeControls, boolean isSubstituteMode) throws ServerArchipelException, ScanException
	{
		return getUniqueItemForOutScanBulkPutUpByRoute(businessUnitID, IDCode, routeControls, isSubstituteMode, false);
	}
	
	/**
	 * isMultiRead turns every rejection into a message that also names the product, size and
	 * finishing method, so the operator can tell which item of a multi-read failed.
	 */
	protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(long businessUnitID, String IDCode, ArrayList routeControls, boolean isSubstituteMode, boolean isMultiRead) throws ServerArchipelException, ScanException
	{
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

		Customer customer = null;

		ProductListPerCustomer plpc = null;
		
	    int outscanAllowHourInterval = getOutscanAllowHourInterval();

		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		
		//read the unique item fixed info
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		if (uniqueItem.getRelatedCustomer() != null)
			customer = uniqueItem.getRelatedCustomer();


		// Pool type 2 items are always rejected at bulk put-up outscan.
		if (uniqueItem.getPoolItem() == 2)
		{
			if (!isMultiRead)
				throw new ScanException(res.getString("msgPoolItem"));
			else
			{
				uniqueItemProcessor.loadSizeDescription(uniqueItem);
				throw new ScanException(res.getString("msgPoolItem") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode()
				+ " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
			}
		}

		pdStatus.loadInfo(uniqueItem.getStatus());
		pdStay.loadInfo(uniqueItem.getStay());

		// The repeat-scan window and the put-up checks apply only to items in stay 20 that have
		// been outscanned before.
		if (uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20)
		{
			// With an interval of 24, an item last outscanned 5 hours ago is rejected. At 24 hours
			// or more it passes.
			if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval)
			{
				ScanException exception = null;
				if (!isMultiRead)
					exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
				else
				{
					uniqueItemProcessor.loadSizeDescription(uniqueItem);
					exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " "
					        + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
				}
				throw exception;
			}

			//now check for pool type put up and unique coded for the customer
			pdProduct.loadInfo(uniqueItem.getProduct());
			Product p = pdProduct.getProductFabricInfo(uniqueItem.getProduct().getID(), getSession().getCurrentLanguage().getID());
			uniqueItem.getProduct().setColor(p.getColor());

			PlantProductSettings plantSettings = pdPlantProductSettings.findPlantProductSettingsForProduct(uniqueItem.getProduct().getID(), getSession().getCurrentBusinessUnit().getPlant().getID());

			// Only an active plant setting with put-up type 4 is accepted. A missing setting is
			// rejected too.
			if (plantSettings == null || plantSettings.getPutUpType() != 4 || !plantSettings.isActive())
			{
				if (!isMultiRead)
					throw new ScanException(res.getString("msgWrongPutupType"));
				else
				{
					uniqueItemProcessor.loadSizeDescription(uniqueItem);
					throw new ScanException(res.getString("msgWrongPutupType") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " "
					        + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
				}
			}

			if (customer != null)
			{
				//get the product list per customer
				plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true, false);

				// A missing product list is allowed here. Only an existing list that is not
				// unique-coded is rejected.
				if (plpc != null)
				{
					if (!plpc.isCodeUniquely())
					{
						if (!isMultiRead)
							throw new ScanException(res.getString("errorUniqueCoded"));
						else
						{
							uniqueItemProcessor.loadSizeDescription(uniqueItem);
							throw new ScanException(res.getString("errorUniqueCoded") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " "
							        + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
						}
					}

				}
			}
		}

		UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
		try
		{
			pdUniqueItemRoute.loadInfo(uir, false);
			uniqueItem.setUniqueItemRoute(uir);
			
		}
		catch (Exception e)
		{
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
		}
		if (uniqueItem.getUniqueItemRoute() == null) {
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
		}


		// find active stock delivery for given parameters
		ActiveStockDelivery activeStock = pdActiveStockDelivery.getDeliveryByProductSizeRoute(uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customer != null ? customer.getID() : -1, routeControls);
		int systemSettingBULKPUTUPEXTRASCANS = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "BULKPUTUPEXTRASCANS");

		// A substitute stock delivery is tried only with exactly one route control and no related
		// customer. In multi-read mode this also requires BULKPUTUPEXTRASCANS to be 0.
		if (activeStock == null && (isSubstituteMode || (isMultiRead && (systemSettingBULKPUTUPEXTRASCANS==0))) && routeControls != null && routeControls.size() == 1 && uniqueItem.getRelatedCustomer() == null) {
			activeStock = pdActiveStockDelivery.getActiveStockForSubstitute((Long) routeControls.get(0));
		}

		if (activeStock != null)
		{
			//populate the uniqueITem Route with routing information
			RouteControl rc = activeStock.getRouteControl();
			pdRouteControl.loadInfo(rc);
			pdRoute.loadInfo(rc.getRoute());
			// Invoice generation status 2 blocks the scan, and the message names the route and the
			// driving date.
			if (rc.getInvoicesGenStatus() == 2)
			{
				throw new ScanException(res.getString("errorInvoiceGeneration") + rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription() + " - " + rc.getDrivingDate().toString() + ". " + res.getString("errorTryAgainLater"));
			}
			
			uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(rc);
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(rc.getDrivingDate());
			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rc.getRoute());
			((UniqueItemPool)uniqueItem).setActiveStockDeliveryID(activeStock.getID());
			if (rc.getRoute().getDepot() != null)
			{
				String depotCode = (String)helperService.getObjectByCode("depot", "code", 1, new String[]{"depot_id"}, new Object[]{rc.getRoute().getDepot().getID()});
				rc.getRoute().getDepot().setCode(depotCode);
			}

			//find last in date route and route stop - if we have customer
			if (customer != null)
			{
				//find the delpoint
				long delPoint = -1;
				if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
				{
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
					if (dip != null)
					{
						pdDistributionPoint.loadInfo(dip);
						delPoint = dip.getDeliveryPoint().getID();
					}
				}
				long routePlantID = pdPlant.getPlantForBusinessUnit(uniqueItem.getBusinessUnit().getID());
				// The last-in data is looked up for the plant of the item's business unit. This
				// can differ from the session's business unit.
				DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customer.getID(), rc.getDrivingDate(), uniqueItem.getProduct().getTypeOfMerchandise(), delPoint, false, routePlantID);
				Route lastInRoute = dateRouteAndRouteStopDTO.getRoute();
				java.sql.Date lastInDate = dateRouteAndRouteStopDTO.getDate();
				RouteStop routeStop = dateRouteAndRouteStopDTO.getRouteStop();
				//find stop for customer, route & date      	
				Stop stop = pdStop.getStopForCustomerForRoute(customer.getID(), rc.getRoute().getID(), rc.getDrivingDate(), delPoint);

				//populate the stop and route stop - it may be null
				uniqueItem.getUniqueItemRoute().setLastInRoute(lastInRoute);
				uniqueItem.getUniqueItemRoute().setLastInDate(lastInDate);
				uniqueItem.getUniqueItemRoute().setPlannedOutRS(routeStop);
				uniqueItem.getUniqueItemRoute().setPlannedOutStop(stop);
			}
		}
		else
		{
			// In multi-read mode the first route control is used to require a customer stop, and
			// it needs a non-empty routeControls list. The stop is searched with delivery point
			// -1, so the delPoint computed just above is not used.
			if (isMultiRead && customer != null)
			{
				RouteControl rc = new RouteControl(((Long)routeControls.get(0)).longValue());
				pdRouteControl.loadInfo(rc);

				//check if we have stop - for the customer
				long delPoint = -1;
				if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
				{
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
					if (dip != null)
					{
						pdDistributionPoint.loadInfo(dip);
						delPoint = dip.getDeliveryPoint().getID();
					}
				}
				Stop stop = pdStop.getStopForCustomerForRoute(customer.getID(), rc.getRoute().getID(), rc.getDrivingDate(), -1);
				if (stop == null)
				{
					uniqueItemProcessor.loadSizeDescription(uniqueItem);
					throw new ScanException(res.getString("errorRouteNotDefinedForCustomer") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " "
					        + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
				}
			}

			//no active stock found - clear the planned out information
			uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(null);
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
			((UniqueItemPool)uniqueItem).setActiveStockDeliveryID(-1L);
			uniqueItem.getUniqueItemRoute().setPlannedOutRS(null);
			uniqueItem.getUniqueItemRoute().setPlannedOutStop(null);
			// get packing instructions for the repair pointer
			if (customer != null)
			{
				// The distribution point id -1 is passed when the item has none.
				long distribPointID = ((UniqueItemPool) uniqueItem).getDistributionPoint() != null ? ((UniqueItemPool) uniqueItem).getDistributionPoint().getID() : -1;
				String instructions = pdStandardDeliveryLine.getPackingInstructionsForProduct(distribPointID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customer.getID());
				uniqueItem.setRemarkForRepairPointer(instructions);
			}
		}

		return uniqueItem;
	}

}
