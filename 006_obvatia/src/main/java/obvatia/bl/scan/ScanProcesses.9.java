package obvatia.bl.scan;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper {

	/**
	 * Returns the difference in day-of-year only, so it is correct only when both dates fall in
	 * the same year; across a year boundary the result jumps, e.g. Jan 2 minus Dec 31 gives 2 -
	 * 365 = -363. Either date being null yields 0.
	 */
	private static int getNegDaysBetween(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return 0;
		} else {
			Calendar endDate = ABSCalendar.getInstance();
			endDate.setTime(date1);
			Calendar startDate = ABSCalendar.getInstance();
			startDate.setTime(date2);

			return endDate.get(Calendar.DAY_OF_YEAR) - startDate.get(Calendar.DAY_OF_YEAR);
		}
	}

	/**
	 * Creates a DeliveryScan record for a non-pool unique item at inscan.
	 * 
	 * @param uniqueItem
	 * @param fromOutscanSortBatch
	 * @param scanByRoute
	 * @param timestamp
	 * @param scan
	 * @param uinp
	 * @throws ServerArchipelException
	 */
	public void createDeliveryScanAtInscan(UniqueItem uniqueItem, boolean fromOutscanSortBatch, boolean scanByRoute,
			Timestamp timestamp, Scan scan, UniqueItemNonPool uinp) throws ServerArchipelException {

		DeliveryScan ds = new DeliveryScan();

		ds.setBusinessUnit(uniqueItem.getBusinessUnit());

		ds.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));

		ds.setScanTimeStamp(timestamp);

		ds.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));

		ds.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
		ds.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));

		// The delivery point is taken from the first source present, in this order: the employment
		// itself, its garment dispenser, then its locker.
		if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
			ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDeliveryPoint().getID()));
		} else if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
			ds.setDeliveryPointLink(
					new DeliveryPointLink(uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getID()));
		} else if (uinp.getWearerEmployment().getLocker() != null) {
			ds.setDeliveryPointLink(
					new DeliveryPointLink(uinp.getWearerEmployment().getLocker().getDeliveryPoint().getID()));
		}

		// Fallback when the wearer employment has no delivery point, dispenser or locker; the
		// distribution point's own delivery point is then used, so that one must be set or this
		// throws.
		if (ds.getDeliveryPointLink() == null)
			ds.setDeliveryPointLink(
					new DeliveryPointLink(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID()));

		ds.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));

		ds.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));

		ds.setFinishingMethod(uniqueItem.getFinishingMethod());

		// A route control is attached only when scanning by route and the item has a planned
		// outgoing route; otherwise the record carries none.
		if (scanByRoute && uniqueItem.getUniqueItemRoute() != null
				&& uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
			ds.setRouteControl(pdRouteControl.getRouteControlForRouteAndDate(
					uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(),
					uniqueItem.getUniqueItemRoute().getPlannedOutDate()));
		}

		ds.setFromStock(false);

		ds.setPreviousStay(uniqueItem.getPrevStay());

		ds.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));

		ds.setChargeWashing(true);

		// The cast assumes the item is a non-pool item; a pool item passed here raises a
		// ClassCastException.
		ds.setLocker(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());

		// Outscan sort batches keep the original scan's timestamp, overriding the one set earlier
		// from the parameter.
		if (fromOutscanSortBatch)
			ds.setScanTimeStamp(scan.getScanTimestamp());

		// The batch number is recorded only in scan modes 1 and 3.
		if (scanMode == 1 || scanMode == 3)
			ds.setBatchNumber(batchNumber);

		if (hasInternalCalc)
			ds.setInternalProcessingBU(getSession().getCurrentBusinessUnit());

		ds.setScanStation(getSession().getWorkstationCode());

		pdDeliveryScan.create(ds);

	}
	/**
	 * Tells whether the DeliveryScan creation is to be skipped for a pool item
	 * whose last distribution point belongs to a general pool garment dispenser
	 * with general pool ordering, once an issue scan exists for the item.
	 * 
	 * @param uniqueItem
	 * @return
	 * @throws ServerArchipelException 
	 */
	public boolean skipDVCreation(UniqueItem uniqueItem) throws ServerArchipelException {
		boolean skipDVCreation = false;
		if (uniqueItem instanceof UniqueItemPool) {
			UniqueItemPool uip = (UniqueItemPool) uniqueItem;
			DistributionPoint dp = uip.getLastDistributionPoint();
			if (dp != null) {
				pdDistributionPoint.loadRelatedInfo(dp);

				// Customer ID stays 0 when the department or its customer is missing, and the
				// dispenser lookup then runs with 0.
				long custID = 0;
				if(dp.getDepartment()!= null && dp.getDepartment().getCustomer()!=null) {
					custID = dp.getDepartment().getCustomer().getID();
				}
				GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(custID, dp.getDeliveryPoint().getID());
				// Unlike the lookup above, this dereferences the department's customer directly,
				// so it throws if the dispenser was found for customer 0.
				if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID(),gd.getInterfaceI(),gd.getSequenceNumber())) {
					CustomerGarmentDispenser customerGarmentDispenser = pdCustomerGarmentDispenser.load(dp.getDepartment().getCustomer().getID(),
							gd.getInterfaceI(),gd.getSequenceNumber());
					// Skipping requires both general pool ordering equal to 1 and an existing
					// issue scan for the item; non-pool items are never skipped.
					if(customerGarmentDispenser.getGeneralPoolOrdering() == 1 && pdScan.ExistsIssueScanPool(uniqueItem.getID())) {
						skipDVCreation = true;
					}
				}
			}
		}
		return skipDVCreation;
	}
	
	/**
	 * Loads the given distribution point with its department and assigns it
	 * to the pool item.
	 * 
	 * @param uniqueItem
	 * @param selectedDistributionPoint
	 * @throws ServerArchipelException 
	 */
	public void setDistributionPointForPoolInCleanroomBatch(UniqueItem uniqueItem, long selectedDistributionPoint) throws ServerArchipelException {
		DistributionPoint dipForPool = new DistributionPoint(selectedDistributionPoint);

		pdDistributionPoint.loadInfo(dipForPool);
		// The department must be loaded separately; the distribution point load alone is relied on
		// only for the department reference.
		pdDepartment.loadInfo(dipForPool.getDepartment());

		((UniqueItemPool)uniqueItem).setDistributionPoint(dipForPool);
	}
	
	/**
	 * This Method will create the cleanroombatchcustomer and update the
	 * RequiredSterilizationDate entered by a user.
	 * 
	 * @param uniqueItem
	 * @param sterilizationDate
	 * @param cleanroomBatchId
	 * @return
	 * @throws ServerArchipelException 
	 */
	public CleanroomBatchCustomer createOrUpdateCleanroomBatchCustomer(
			UniqueItem uniqueItem, long sterilizationDate, long cleanroomBatchId) throws ServerArchipelException {
		// -1 stands for no planned outgoing route and is passed on to the lookup as such.
		long delRouteId  = (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute()!=null) 
				? uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() : -1;
        // An item without a planned delivery date is grouped under today's date.
        Date plannedDeliveryDate = (uniqueItem.getPlannedDeliveryDate() ==null) ? Date.valueOf(java.time.LocalDate.now()) : uniqueItem.getPlannedDeliveryDate();

        // An existing record is matched on distribution point, batch, route and delivery date
        // together; a difference in any of them creates a new record.
        CleanroomBatchCustomer crbcust = pdCleanroomBatchCust.getCleanroomBatchCustomer(uniqueItem.getDistributionPointID(),
                cleanroomBatchId, delRouteId, plannedDeliveryDate);

        if (crbcust == null) {
            // create CleanroomBatchCustomer
            return createCleanroomBatchCustomerRecord(uniqueItem, cleanroomBatchId, plannedDeliveryDate, delRouteId,
                    ABSDateUtils.fromLongToDate(sterilizationDate));
        } else {
            // -999 leaves the stored sterilization date unchanged
            if (sterilizationDate != -999L) {
                pdCleanroomBatchCust.updateColumn("CleanroomBatchCustomer", "REQUIREDSTERILIZATIONDATE",
                        crbcust.getID(), ABSDateUtils.fromLongToDate(sterilizationDate));
            }
            return crbcust;
        }
	}

	/**
	 * This Method is used to get the Delivery route and date information for the
	 * customer and related distribution points provided.
	 * 
	 * @param dipID
	 * @param depId
	 * @param customerId
	 * @throws ServerArchipelException
	 */
	public DTORouteDeliveryDateInfo getDeliveryRouteAndDate(long dipID, long depId, long customerId) throws ServerArchipelException {
		DTORouteDeliveryDateInfo dtoRouteDeliveryDate = getOutgoingRoute(dipID, customerId, depId);

		// An ID of zero or less means no route was found, so only a delivery date is computed from
		// the delivery scheme, without a route.
		if (dtoRouteDeliveryDate.getID() <= 0)
			calculateDeliveryDateForCustomer(depId, customerId, dtoRouteDeliveryDate);

		return dtoRouteDeliveryDate;
	}
	 /**
     * 
     * @param dipID
     * @param customerID
     * @param department
     * @return
     * @throws ServerArchipelException
     */
    public DTORouteDeliveryDateInfo getOutgoingRoute(long dipID, long customerID,long department) throws ServerArchipelException {
        Route outgoingRoute = null;
        // The search starts from today; each next delivery date is asked for relative to the
        // current candidate date.
        Date routeDate = Date.valueOf(java.time.LocalDate.now());

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

        DistributionPoint distrPoint = new DistributionPoint(dipID);
        pdDistributionPoint.load(distrPoint);

        DeliveryPoint delPoint = new DeliveryPoint(distrPoint.getDeliveryPoint().getID());

        // Without a plant process the plant of the session's current business unit is used.
        Plant plant = (plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();

        int count = 0;
        // When the customer has no route stops at this delivery point and plant, the loop is
        // skipped and today's date is returned with a null route.
        boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, delPoint.getID(), plant.getID()) != 0;
        // look ahead at most 365 delivery dates for one with a route stop
        while (hasStops && count < 365 && outgoingRoute == null) {
            routeDate = deliverySchemeProcedures.getNextDeliveryDate(routeDate, customerID, department, 2, false, false);

            RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(routeDate, customerID, delPoint.getID(), plant, 0);

            if (routeStop != null) {
                outgoingRoute = routeStop.getRoute();
            } else {
                // Moving one day past a date without a stop keeps the next lookup from returning
                // the same delivery date again.
                routeDate = ABSDateUtils.getDatePlusDays(routeDate, 1);
            }
            count++;
        }

        // If no stop is found within 365 tries, the route is null and the date is the last
        // candidate tried, one day past the last delivery date.
        return new DTORouteDeliveryDateInfo(outgoingRoute, routeDate);
    }
    

    public void calculateDeliveryDateForCustomer(long depId, long customerId, DTORouteDeliveryDateInfo dtoRouteDeliveryDate) throws ServerArchipelException {
        Date currentDate = Date.valueOf(java.time.LocalDate.now());

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        dtoRouteDeliveryDate.setDeliveryDate(deliverySchemeProcedures.getNextDeliveryDate(currentDate, customerId, depId, 2,
                false, false));
    }
    
    /**
	 * This method will create CleanroomBatch Content.
	 * 
	 * @param uniqueItem
	 * @param container
	 * @param productWeight
	 * @param sterilizationDate
	 * @param scan
	 * @param cleanroomBatchId
	 * @param crbcust
	 * @throws ServerArchipelException
	 */
	public void createCleanroomBatchContent(UniqueItem uniqueItem, String container, double productWeight, long sterilizationDate, Scan scan, 
			long cleanroomBatchId, CleanroomBatchCustomer crbcust) throws ServerArchipelException {
		CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();

		CleanroomBatch cb = new CleanroomBatch(cleanroomBatchId);
		cleanroomBatchContent.setCleanroomBatch(cb);
		cleanroomBatchContent.setUniqueItem(uniqueItem);

		cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
		cleanroomBatchContent.setInscanRecord(scan);
		cleanroomBatchContent.setProductWeight(productWeight);

		cleanroomBatchContent.setCleanroomBatchCustomer(crbcust);
		cleanroomBatchContent.setCustomerContainer(container);
		// The sterilization date is converted as given, so passing -999 here stores its converted
		// value rather than leaving it unchanged as the customer record update does.
		cleanroomBatchContent.setRequiredSterilizationDate(ABSDateUtils.fromLongToDate(sterilizationDate));

		pdCleanroomBatchContent.create(cleanroomBatchContent);
	}
	
	protected void registerInscanORPack(UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
	// Convenience overload that passes null for both optional arguments.
	registerInscanORPack(uniqueItem, scanType, null, null);
	}
}
