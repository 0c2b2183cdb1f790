package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper {

	private AppServerCache appServerCache;

	private DatabaseSettingsCache databaseSettingsCache;

	/**
	 * Records an outscan for one unique item. With accept true it updates the item row, creates a
	 * DeliveryScan and a Scan, and may touch route, flag, cleanroom batch, garment batch and
	 * delivery load records; it returns the DeliveryScan. With accept false it only writes a Scan
	 * with transaction type 0 and returns null.
	 */
	public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp,
			BusinessUnit delBU, Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, String cleanroomBatchNumber, boolean fromIndaut, Date outscanDate, long reasonCodeID, int scanType, long outgoingRouteID, Date outgoingRouteDate, long outgoingStopId, boolean fromMakeUniqueCOG, String container, double productWeight, long deliveryLoadID)
					throws ServerArchipelException {
		
		// Checked once up front. Later steps use this flag to pick store or create for the route
		// row, so a route row created inside this call is still treated as missing.
		boolean existsUniqueItemRouteForUI = pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getID());
		
		UniqueItemRoute uniqueItemRoute = null;
		
		if(existsUniqueItemRouteForUI){
			uniqueItemRoute = new UniqueItemRoute(uniqueItem.getID());
			pdUniqueItemRoute.loadInfo(uniqueItemRoute);
		}
		
		// The pattern uses "YYYY", which is the week-based year. Around New Year the logged year
		// can differ from the calendar year. It is used only for the extra-logging timestamps.
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-YYYY HH:mm:ss.SSS");
		HashMap uniqueItemUpdatableFields = new HashMap();
		
		
		// For scanType 2 the inscan is simulated first. The returned map seeds the column updates,
		// so the outscan fields below are added to it rather than replacing it.
		if (scanType == 2) {
			uniqueItemUpdatableFields = simulateInscanGarments(uniqueItem, uniqueItemRoute);
		}

		Date currentDate = Date.valueOf(LocalDate.now());
		DeliveryScan deliveryScan;
		long webServiceTransactionID = -1;
		Stop plannedOutStop = null;
		Date lastDeliveryDate;
		// Prefers the planned out date of the route row over the item's own planned delivery date.
		// This value is the fallback delivery date for the garment batch scan in scanMode 2.
		if(existsUniqueItemRouteForUI){
			lastDeliveryDate = uniqueItemRoute.getPlannedOutDate();
			plannedOutStop = uniqueItemRoute.getPlannedOutStop();
		}else
			lastDeliveryDate = uniqueItem.getPlannedDeliveryDate();
		boolean status_change = false;
		boolean updateuniqueitemnonpool = false;
		
		// Runs before any accept check, so a rejected outscan can also create the inscan record.
		createInscanForOutscanSortBatch(uniqueItem); 
		
		if (useBatchJob) {
			lastOutscanDate = uniqueItem.getLastOutScanDate();
			plannedDeliveryDate = uniqueItem.getPlannedDeliveryDate();

			if (getSession().getCurrentBatchJob() != null) {
				batchNumber = String.valueOf(getSession().getCurrentBatchJob().getBatchNumber());
			}
		}
		// Reset on every call because the bean field would otherwise carry over from a previous
		// item.
		increaseWashes = false;
		WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
		Flag flagMaxWashes = getAutomaticFlag(1);
		char countWashesAt = getCountWashesAt();
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		
		// Route-based scanning applies only outside a plant process.
		boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;
		
		if (accept) {
			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			Date importedDate = currentDate;
			if (importedTimestamp != null) {
				importedDate = new Date(importedTimestamp.getTime());
			}
			boolean fromStock = uniqueItem.isDeliveryFromStock();
			// An imported timestamp overrides the current time for every date written, so scans
			// imported later keep their original time.
			if (importedTimestamp != null) {
				uniqueItem.setLastOutScanDate(importedTimestamp);
				uniqueItem.setLastScanDate(importedTimestamp);
				uniqueItem.setTimestamp(importedTimestamp);
			} else {
				uniqueItem.setLastOutScanDate(timestamp);
				uniqueItem.setLastScanDate(timestamp);
				uniqueItem.setTimestamp(timestamp);
			}
			
			uniqueItemUpdatableFields.put("LastOutScanDate", uniqueItem.getLastOutScanDate());
			uniqueItemUpdatableFields.put("LastScanDate", uniqueItem.getLastScanDate());
			uniqueItemUpdatableFields.put("TIMESTAMP", uniqueItem.getTimestamp());
			uniqueItemUpdatableFields.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());
			
			uniqueItem.setActiveStockLocation(null);
			// Null is put explicitly so updateColumns sets the column to NULL rather than skipping
			// it.
			uniqueItemUpdatableFields.put("ActiveStockLocation_ID", null);

			// The current stay must be copied to PrevStay before the stay is replaced. The
			// wash-count check below compares PrevStay with the new stayID.
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItemUpdatableFields.put("PrevStay_ID", uniqueItem.getPrevStay().getID());
			uniqueItem.setStayChangeDate((importedTimestamp != null) ? importedTimestamp : timestamp);
			uniqueItemUpdatableFields.put("StayChangeDate", uniqueItem.getStayChangeDate());
			
			long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
			uniqueItem.setStay(new Stay(stayID));
			uniqueItemUpdatableFields.put("Stay_ID", stayID);
			
			// These conditions set the batch number on the item, but only the usePrintCrSticker
			// branch adds BatchNumber to the update map. The other two branches change only the
			// object in memory.
			if (scanMode == 2 && scanType != -1) {
				uniqueItem.setBatchNumber(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
			} else if (scanMode == 3) {
				uniqueItem.setBatchNumber(batchNumber);
			} else if (usePrintCrSticker) {
				uniqueItem.setBatchNumber(cleanroomBatchNumber);
				if (uniqueItem.getExpirationDays() == 0) {
					uniqueItem.setExpirationDate(null);
				} else {
					uniqueItem.setExpirationDate(ABSDateUtils.getDatePlusDays(currentDate, uniqueItem.getExpirationDays()));
				}
				uniqueItemUpdatableFields.put("BatchNumber", uniqueItem.getBatchNumber());
				uniqueItemUpdatableFields.put("ExpirationDate", uniqueItem.getExpirationDate());
			}

			// A wash is counted at outscan when counting is at 'O' and the item is not from stock,
			// or has been issued more than once. It is also counted when counting is at 'I' with
			// an hour interval and the item was already in the target stay, meaning a repeated
			// outscan within the interval.
			if ((countWashesAt == 'O' && (!fromStock || (uniqueItem.getUniqueItemFixedInfo() != null 
					&& uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1)))
							|| (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID)) {
				uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
				uniqueItemUpdatableFields.put("WashesTotal", (long)uniqueItem.getWashesTotal());
				increaseWashes = true;
				int maxWashes = getMaxWashes(uniqueItem, null);
				// A maxWashes of 0 means no limit. The flag is added only when the total equals
				// the limit exactly, so a total that is already past the limit adds nothing.
				if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal()) {
					if (flagMaxWashes != null) {
						UniqueItemFlag uif = new UniqueItemFlag(
								flagMaxWashes.getID());
						uif.setFlagType((short) 1);
						uif.setStartDate(currentDate);
						uif.setDbFlag('I');
						if (uniqueItem.getAllUniqueItemFlags() == null) {
							uniqueItem
									.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
						}
						// Relies on UniqueItemFlag.equals to avoid adding the max-washes flag
						// twice.
						if (!uniqueItem.getAllUniqueItemFlags().contains(uif))
							uniqueItem.getAllUniqueItemFlags().add(uif);
					}
				}
			}

			// The unconditional cast requires every item reaching this point to be a
			// UniqueItemNonPool, or a ClassCastException follows. The wearer employment is copied
			// too, so the changes below do not touch the original item's object.
			UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem.makeCopy();
			uinp.setWearerEmployment((WearerEmployment) uinp
					.getWearerEmployment().makeCopy());
			if (uniqueItem instanceof UniqueItemNonPool) {

				// The inner condition is implied by the outer one, so it adds no further
				// restriction.
				if ((countWashesAt == 'O' && (!fromStock || (uniqueItem.getUniqueItemFixedInfo() != null 
						&& uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1)))
								|| (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID))
					if (
(countWashesAt == 'O' || (countWashesAt == 'I'
								&& outscanAllowHourInterval > 0 && uniqueItem
								.getPrevStay().getID() == stayID))) {
						uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
						updateuniqueitemnonpool = true;
					}

				// Any non-pool item leaves here with its deposit location cleared, which forces
				// storeInfo later.
				uinp.setDepositStockLocation("");
				updateuniqueitemnonpool = true;
			}
			if (plantProcess != null && !fromIndaut) {
				uniqueItem.setPlannedDeliveryDate(null);
				uniqueItemUpdatableFields.put("PlannedDeliveryDate", null);
			}
			deliveryScan = new DeliveryScan();
			deliveryScan.setBusinessUnit((delBU != null) ? delBU : uniqueItem.getBusinessUnit());
			deliveryScan
					.setScanTimeStamp((importedTimestamp != null) ? importedTimestamp : timestamp);
			deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem
					.getID()));
			if (plantProcess == null) {
				deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer()
						.getID()));
				deliveryScan
						.setWearerEmploymentLink(new WearerEmploymentLink(
								uinp.getWearerEmployment().getID()));
				// When the employment has no distribution point, one is looked up by id, but the
				// DeliveryScan link is left unset on this path. The loadRelatedInfoLink call below
				// then receives whatever link the DeliveryScan already holds.
				if (uinp.getWearerEmployment().getDistributionPoint() == null) {
					uinp.getWearerEmployment()
							.setDistributionPoint(
									new DistributionPoint(
											HelperService
													.getIDByCode(
															"WEAREREMPLOYMENT",
															"WEAREREMPLOYMENT_ID",
															"DISTRIBUTIONPOINT_ID",
															uinp.getWearerEmployment()
																	.getID())));
				} else {
					deliveryScan
							.setDistributionPointLink(new DistributionPointLink(
									uinp.getWearerEmployment()
											.getDistributionPoint().getID()));
				}
				pdDistributionPoint.loadRelatedInfoLink(deliveryScan
						.getDistributionPointLink());
			} else {
				if (uniqueItem instanceof UniqueItemNonPool) {
					deliveryScan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment()
									.getWearer().getCustomer().getID()));
				} else {
					deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
				}
				// An id of -1 means no new wearer employment was passed, so the delivery target
				// comes from the item's current employment.
				if (newWearerEmploymentID != -1) {
					try {
						pdWearerEmployment.loadJustInfo(delScanWE);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					pdDistributionPoint.loadInfo(delScanWE
							.getDistributionPoint());
					if (delScanWE.getWearer() != null) {
						pdWearer.loadInfo(delScanWE.getWearer());
					}
					if (delScanWE.getGarmentDispenser() != null) {
						pdGarmentDispenser.loadInfo(delScanWE
								.getGarmentDispenser());
					}
					if (delScanWE.getLocker() != null) {
						pdLocker.loadInfo(delScanWE.getLocker());
					}
					deliveryScan
							.setWearerEmploymentLink(new WearerEmploymentLink(
									newWearerEmploymentID));
					deliveryScan
							.setDistributionPointLink(new DistributionPointLink(
									delScanWE.getDistributionPoint().getID()));
					long distribPointNumber = delScanWE
							.getDistributionPoint()
							.getDistributionPointNumber();
					deliveryScan.getDistributionPointLink()
							.setDistributionPointNumber(distribPointNumber);
					if (delScanWE.getDeliveryPoint() != null) {
						deliveryScan
								.setDeliveryPointLink(new DeliveryPointLink(
										delScanWE.getDeliveryPoint().getID()));
					} else if (delScanWE.getGarmentDispenser() != null
							&& delScanWE.getGarmentDispenser()
									.getDeliveryPoint() != null) {
						deliveryScan
								.setDeliveryPointLink(new DeliveryPointLink(
										delScanWE.getGarmentDispenser()
												.getDeliveryPoint().getID()));
					} else if (delScanWE.getLocker() != null) {
						deliveryScan
								.setDeliveryPointLink(new DeliveryPointLink(
										delScanWE.getLocker()
												.getDeliveryPoint().getID()));
					}
				} else {
					try {
						pdWearerEmployment.loadJustInfo(uinp
								.getWearerEmployment());
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					pdDistributionPoint.loadInfo(uinp.getWearerEmployment()
							.getDistributionPoint());
					if (uinp.getWearerEmployment().getWearer() != null) {
						pdWearer.loadInfo(uinp.getWearerEmployment()
								.getWearer());
					}
					if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
						pdGarmentDispenser.loadInfo(uinp
								.getWearerEmployment().getGarmentDispenser());
					}
					if (uinp.getWearerEmployment().getLocker() != null) {
						pdLocker.loadInfo(uinp.getWearerEmployment()
								.getLocker());
					}
					deliveryScan
							.setWearerEmploymentLink(new WearerEmploymentLink(
									uinp.getWearerEmployment().getID()));
					deliveryScan
							.setDistributionPointLink(new DistributionPointLink(
									uinp.getWearerEmployment()
											.getDistributionPoint().getID()));
					deliveryScan.getDistributionPointLink()
							.setDistributionPointNumber(
									uinp.getWearerEmployment()
											.getDistributionPoint()
											.getDistributionPointNumber());
				}
			}
			// Delivery point resolution order: the employment's own point, then its garment
			// dispenser's point, then its locker's point, and finally the distribution point's
			// point. A link already set from the new employment is kept.
			if (newWearerEmploymentID == -1
					|| deliveryScan.getDeliveryPointLink() == null) {
				if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
					deliveryScan
							.setDeliveryPointLink(new DeliveryPointLink(
									uinp.getWearerEmployment()
											.getDeliveryPoint().getID()));
				} else if (uinp.getWearerEmployment()
						.getGarmentDispenser() != null
						&& uinp.getWearerEmployment()
								.getGarmentDispenser().getDeliveryPoint() != null) {
					deliveryScan
							.setDeliveryPointLink(new DeliveryPointLink(
									uinp.getWearerEmployment()
											.getGarmentDispenser()
											.getDeliveryPoint().getID()));
				} else if (uinp.getWearerEmployment().getLocker() != null
						&& uinp.getWearerEmployment().getLocker()
								.getDeliveryPoint() != null) {
					deliveryScan
							.setDeliveryPointLink(new DeliveryPointLink(
									uinp.getWearerEmployment()
											.getLocker().getDeliveryPoint()
											.getID()));
				}
			}
			if (deliveryScan.getDeliveryPointLink() == null) {
				deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp
						.getWearerEmployment().getDistributionPoint()
						.getDeliveryPoint().getID()));
			}

			String deliveryPointCode = retrieveDeliveryPointCode(deliveryScan
					.getDeliveryPointLink().getID());
			deliveryScan.getDeliveryPointLink().setCode(deliveryPointCode);

			deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());

			CleanroomBatch cleanroomBatch = null;
			Date deliveryDateForBatch = null;
			long deliveryRouteID = -1;
			Map<Date, Long> routeAndDate = null;

			// Cleanroom batch outscan. batchNumber must parse as a long. The business unit comes
			// from the session when it holds a valid one, otherwise from the item.
			if (scanMode == 5 && scanType == 2) {
				cleanroomBatch = pdCleanroomBatch.getCleanroomBatchIDAndStatusByNumber(Long.parseLong(batchNumber), getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getID() != -1 ? getSession().getCurrentBusinessUnit().getID() : uniqueItem.getBusinessUnit().getID());		
				routeAndDate = scanService.getRouteAndDateForUniqueItemOutscan(cleanroomBatch.getID(), uniqueItem);
				if (routeAndDate != null) {
					deliveryDateForBatch = getDeliveryDateForCleanroomBatch(uniqueItem, routeAndDate);
					deliveryRouteID = getDeliveryRouteForCleanroomBatch(uniqueItem, routeAndDate);
					setStopForUniqueItemRoute(uniqueItem);
				}
			}

			// The explicit outgoing route is applied only when no cleanroom route and date were
			// found. A stop id of 0 or less clears the stop. A route row without an id takes the
			// item id, so one row is kept per item.
			if (routeAndDate == null) {
				if(outgoingRouteID != -1 && outgoingRouteDate != null && uniqueItem.getUniqueItemRoute() != null){
					uniqueItem.getUniqueItemRoute().setLastOutDate(outgoingRouteDate);
					uniqueItem.getUniqueItemRoute().setLastOutRoute(new Route(outgoingRouteID));
					if(outgoingStopId > 0)
						uniqueItem.getUniqueItemRoute().setLastOutStop(new Stop(outgoingStopId));
					else
						uniqueItem.getUniqueItemRoute().setLastOutStop(null);
					if(uniqueItem.getUniqueItemRoute().getID() <= 0)
						uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					if(existsUniqueItemRouteForUI)
						pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
					else
						pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
				}
			}

			if (hasInternalCalc) {
				deliveryScan.setInternalProcessingBU(getSession()
						.getCurrentBusinessUnit());
			}

			if (plantProcess != null && !fromIndaut) {
				deliveryScan.setRouteControl(null);
				deliveryScan.setPackingNote(null);
			} else if ((scanByRoute || fromIndaut) && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
				try {
					if (databaseSettingsCache.isScansExtraloggingEnabled()) {
						ExceptionHandlerServer.addToLog("BEFORE setting/creating routecontrol: " + " TIME: " + LocalDateTime.now().format(dateFormat));
					}
					deliveryScan.setRouteControl(createRouteControl(
							uniqueItem.getUniqueItemRoute().getLastOutRoute(),
							uniqueItem.getUniqueItemRoute().getLastOutDate()));
					if (databaseSettingsCache.isScansExtraloggingEnabled()) {
						ExceptionHandlerServer.addToLog("AFTER setting/creating routecontrol: " + " TIME: " + LocalDateTime.now().format(dateFormat));
					}
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
					deliveryScan.setRouteControl(null);
					System.out.println("Problems creating routecontrol using route id = " + uniqueItem.getUniqueItemRoute().getID());
				}

				// When a route control exists but no stop is set, the stop is taken from the first
				// route stop of the route. A stop with the same stop number is preferred,
				// otherwise the first stop returned.
				if (deliveryScan.getRouteControl() != null && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutStop() == null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
					RouteStop rs = null;
					if (uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().size() > 0) {
						rs = (RouteStop) uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().get(0);
					}
					Stop fStop = null;
					if (rs != null) {
						ArrayList<Stop> allStops = pdStop.getStopsPerRouteStop(rs.getID(), deliveryScan.getRouteControl().getID(), deliveryScan.getCustomerLink().getID(), deliveryScan.getDeliveryPointLink().getID());
						if (allStops != null && !allStops.isEmpty()) {
							for (Stop s : allStops) {
								if (s.getStopNumber() == rs.getStopNumber()) {
									fStop = s;
									break;
								}
							}
							if (fStop == null) {
								fStop = allStops.get(0);
							}
						}
					}
					if (fStop != null) {
						uniqueItem.getUniqueItemRoute().setLastOutStop(fStop);
					}
				}
			}

			if (fromStock) {
				deliveryScan.setFromStock(true);
				deliveryScan.setPreviousStay(null);
			} else {
				deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
			}
			// A reason code is kept only for deliveries from stock. A non -1 reasonCodeID passed
			// in overrides it below.
			deliveryScan.setReasonCode((fromStock && uniqueItem.getUniqueItemFixedInfo() != null) ? uniqueItem.getUniqueItemFixedInfo().getReasonCode() : null);

			if (useBatchJob && scanType == 22 && getSession().getCurrentBatchJob() != null) {
				deliveryScan.setPlantDepartment(getSession().getCurrentBatchJob().getPlantDepartment());
			} else {
				deliveryScan.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));
			}
			if (fromMakeUniqueCOG) {
				deliveryScan.setChargeWashing(uniqueItem.getCustomer().isChargeWashFirstIssue());
			} else {
				boolean noRegularOutscan = false;
				if (uniqueItem instanceof UniqueItemNonPool) {
					if (pdCustomerGarmentDispenser.isNoRegularOutscan(uinp.getWearerEmployment().getID())) {
						noRegularOutscan = true;
					}
				}
				
				// Washing is charged for pool items, for non-stock deliveries, or when the
				// customer charges washes at first issue. A dispenser employment marked
				// no-regular-outscan always disables the charge.
				deliveryScan.setChargeWashing((uniqueItem.getPoolItem() == 1) || !deliveryScan.isFromStock()
						|| uniqueItem.getCustomer().isChargeWashFirstIssue());
				if (noRegularOutscan) {
					deliveryScan.setChargeWashing(false);
				}
			}
			deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());
			if (reasonCodeID != -1)
				deliveryScan.setReasonCode(new ReasonCode(reasonCodeID));
			// Any transaction type of 0 or less falls back to 2.
			if (transactionTypeID <= 0)
				transactionTypeID = 2L;
			Scan scan = null;
			if (plantProcess == null) {
				scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
				if (incTimestamp) {
					long value = (importedTimestamp != null) ? importedTimestamp.getTime() : System.currentTimeMillis();
					// Adds 2000 ms, so this scan sorts after a scan created at the same moment,
					// such as the simulated inscan.
					scan.setScanTimestamp(new Timestamp(value + 2000));
				} else if (importedTimestamp != null) {
					scan.setScanTimestamp(importedTimestamp);
				}
				// During a batch job an imported timestamp wins, even over the 2 s increment.
				if (getSession().getCurrentBatchJob() != null && importedTimestamp != null) {
					scan.setScanTimestamp(importedTimestamp);
				}

				// Days late, for example: a planned date of the 3rd and an out date of the 5th
				// give getDaysBetween over those two dates. Nothing is set when the item is on
				// time or early.
				if (scanByRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null && ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), uniqueItem.getUniqueItemRoute().getLastOutDate()) < 0) {
					scan.setDaysLate(ABSDateUtils.getDaysBetween(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), uniqueItem.getUniqueItemRoute().getLastOutDate()));
				} else if (!scanByRoute && uniqueItem.getPlannedDeliveryDate() != null && ABSDateUtils.compareSQLDates(uniqueItem.getPlannedDeliveryDate(), currentDate) < 0) {
					scan.setDaysLate(ABSDateUtils.getDaysBetween(uniqueItem.getPlannedDeliveryDate(), currentDate));
				}
				scan.setQualityGrade(null);

				uniqueItem.setPlannedDeliveryDate(null);
				uniqueItemUpdatableFields.put("PlannedDeliveryDate", null);
				if (scanByRoute && uniqueItem.getUniqueItemRoute() != null) {
					scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
				}
			} else {
				scan = uniqueItem.makeScan(null, transactionTypeID);
				scan.setBusinessUnit(delBU);
				if (fromIndaut) {
					scan.setScanStation(getSession().getWorkstationCode());
				}
				// The plant-process path reads importedTimestamp without a null check, so callers
				// on this path must supply it.
				scan.setScanTimestamp(new Timestamp(importedTimestamp
						.getTime()));
				scan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment().getWearer().getCustomer().getID()));
				if (newWearerEmploymentID != -1) {
					scan.setWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
					if (delScanWE.getDistributionPoint() != null) {
						scan.setDistributionPointLink(new DistributionPointLink(delScanWE.getDistributionPoint().getID()));
					}
				} else {
					scan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
				}
				scan.setDaysLate(0);
				scan.setYear(ABSDateUtils.getYearNumberOfWeek(importedDate));
				scan.setWeek(ABSDateUtils.getWeekNumber(importedDate));
				scan.setDayNo(ABSDateUtils.getABSDayOfWeek(importedDate));
			}
			scan.setStay(new Stay(appServerCache.getStayID(
					1, 20, getSession().getLocale())));
			scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
			// The reason code survives only for a stock delivery where the stay is 7 or the
			// previous stay is 1. The delivery-from-stock flag is cleared on the next line in
			// every case.
			if (!fromStock
					|| (uniqueItem.getStay().getID() != 7 && uniqueItem.getPrevStay().getID() != 1)) {
				scan.setReasonCode(null);
				uniqueItem.setDeliveryFromStock(false);
			}

			uniqueItem.setDeliveryFromStock(false);
			uniqueItemUpdatableFields.put("DeliveryFromStock", uniqueItem.isDeliveryFromStock());
			
			// Sort batch outscan: getReturnDeliveryScan of 0 clears the item batch number, any
			// other value keeps it.
			if (scanType == 22) {
				scan.setBatchnumber(batchNumber);
				if (getReturnDeliveryScan() == 0) {
					uniqueItem.setBatchNumber(null);
					uniqueItemUpdatableFields.put("BATCHNUMBER", null);
				} else {
					uniqueItem.setBatchNumber(batchNumber);
					uniqueItemUpdatableFields.put("BATCHNUMBER", batchNumber);
				}
			}

			if (scanMode == 2 && scanType != -1) {
				scan.setBatchnumber(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
				deliveryScan.setBatchNumber(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
				deliveryScan.setGarmentBatch(currentGarmentBatch);
			} else if (scanMode == 3) {
				scan.setBatchnumber(batchNumber);
				deliveryScan.setBatchNumber(batchNumber);
			} else if (usePrintCrSticker) {
				scan.setBatchnumber(cleanroomBatchNumber);
			}
			
			if (scanMode == 5 && scanType == 2) {
				scan.setBatchnumber(batchNumber);
				deliveryScan.setBatchNumber(batchNumber);	
			}

			// Update failures are only logged, so the scan records below are still created.
			try {
				helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}			
			// Created before the Scan exists. Its scan id is filled in after pdScan.create.
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
			
			if (updateuniqueitemnonpool)
				pdUniqueItemNonPool.storeInfo(uinp);

			if (status_change)
				pdUniqueItemFixedInfo.updateLastIssueDate(uniqueItem.getID(),
						uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());

			// Reloads the route row when one exists but is not attached to the item, so the
			// planned route can be cleared below. A failed load leaves no route, which skips that
			// step.
			if(existsUniqueItemRouteForUI && uniqueItem.getUniqueItemRoute() == null){
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				try {
					pdUniqueItemRoute.loadInfo(uir,false);
					uniqueItem.setUniqueItemRoute(uir);
				} catch (Exception e2) {
					uniqueItem.setUniqueItemRoute(null);
				}
			}
			// A successful route outscan clears the planned route, date and stop. A missing row is
			// created with the item id.
			if ((scanByRoute && uniqueItem.getUniqueItemRoute() != null) || (fromIndaut && uniqueItem.getUniqueItemRoute() != null)) {
				if (uniqueItem.getUniqueItemRoute().getID() > 0
						&& pdUniqueItemRoute
								.existsUniqueItemRouteForUI(uniqueItem
										.getUniqueItemRoute().getID())) {
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
					uniqueItem.getUniqueItemRoute().setPlannedOutStop(null);
					pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
				} else {
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
				}
			}

			if (fromIndaut && uniqueItem.getUniqueItemRoute() != null) {
				scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
			}
			if (updateFlags) {
				if (plantProcess == null) {
					getFlagsForMultipleDialogs();
					if (useBatchJob && getSession().getCurrentBatchJob() != null) {
						updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScanSortBatch"));
					} else {
						updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"), true);
					}
				}
				pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

			}
			
			if (fromIndaut && getSession().getWorkstation() != null && getSession().getWorkstation().getPlantDepartment() != null) {
				deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
			}
			
			deliveryScan.setScanStation(getSession().getWorkstationCode());
			
			// When the sort-batch rejected-delivery update changes no rows, a new delivery scan is
			// created instead.
			try {
				if (hasModuleNODELIVERYREASONS && getSession().getCurrentBatchJob() != null && getSession().getCurrentBatchJob().getPlantDepartment() != null) {
					int rows = pdDeliveryScan.updateDeliveryScansForRejectedOutscanSortBatch(uniqueItem, deliveryScan);
					if(rows == 0)
						pdDeliveryScan.create(deliveryScan);
				} else {
					pdDeliveryScan.create(deliveryScan);
				}
			} catch (IntegrityConstraintException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Internal Processing Bu is set to getSession().bu:, due to the SQLIntegrityConstra+intViolationException InternalProcessingBU_id = " + (deliveryScan.getInternalProcessingBU() != null ? deliveryScan.getInternalProcessingBU().getID()
						: "") + " getSession().bu_id = " + (getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : " ") + " getSession().getWorkstation().getBusinessUnit() = " + (getSession().getWorkstation() != null ? (getSession().getWorkstation().getBusinessUnit() != null ? getSession().getWorkstation().getBusinessUnit().getID()
						: "") : null));
				BusinessUnit bu = null;
				if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getID() != -1) {
					bu = getSession().getCurrentBusinessUnit();
				} else if (getSession().getWorkstation() != null && getSession().getWorkstation().getBusinessUnit() != null && getSession().getWorkstation().getBusinessUnit().getID() != -1) {
					bu = getSession().getWorkstation().getBusinessUnit();
				}
				deliveryScan.setInternalProcessingBU(bu);
				pdDeliveryScan.create(deliveryScan);
			}
			if (plantProcess == null && updateFlags) {
				scan.setAllFlags(scanFlags);
			}

			pdScan.create(scan);
			pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

			if (scanMode == 5 && scanType == 2) {
				List<CleanroomBatchContent> crbc = getCleanroomBatchContentRecords(uniqueItem, cleanroomBatch.getID());
				CleanroomBatchContent cleanroomBatchContent = null;
				if (crbc.isEmpty()) {
					cleanroomBatchContent = new CleanroomBatchContent();
					cleanroomBatchContent.setCleanroomBatch(cleanroomBatch);
					cleanroomBatchContent.setUniqueItem(uniqueItem);
					cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
					cleanroomBatchContent.setInscanRecord(null);
					cleanroomBatchContent.setOutscanRecord(scan);
					CleanroomBatchCustomer crbcust = new CleanroomBatchCustomer();

					if (deliveryDateForBatch != null || outgoingRouteDate != null) {
						Date deliveryDate = deliveryDateForBatch != null ? deliveryDateForBatch : outgoingRouteDate;
						long delRouteId = deliveryRouteID == -1 ? outgoingRouteID : deliveryRouteID;
						crbcust = pdCleanroomBatchCust.getCleanroomBatchCustomer(uniqueItem.getDistributionPointID(), cleanroomBatch.getID(), delRouteId, deliveryDate);

						if (crbcust == null) {
							crbcust = createCleanroomBatchCustomerRecord(uniqueItem, cleanroomBatch.getID(), deliveryDate, delRouteId, null);
						}
					}

					cleanroomBatchContent.setProductWeight(productWeight);
					cleanroomBatchContent.setCleanroomBatchCustomer(crbcust);
					cleanroomBatchContent.setCustomerContainer(container);
					pdCleanroomBatchContent.create(cleanroomBatchContent);
				} else {
					cleanroomBatchContent = crbc.get(0);
					updateCleanroomBatchContentOutscanColumn(scan,cleanroomBatchContent);
				}				
				// Status 8 is set once, and the store is skipped when the batch already has it.
				if (cleanroomBatch.getBatchStatus() != 8) {
					cleanroomBatch.setBatchStatus(8);
					pdCleanroomBatch.changeCleanroomBatchStatus(cleanroomBatch);
				}
			}

			if (useBatchJob) {
				if (getSession().getCurrentBatchJob() != null) {
					// Requires a non-pool item whose distribution point has a department and a
					// delivery point.
					Department dep = ((UniqueItemNonPool) uniqueItem)
							.getWearerEmployment().getDistributionPoint()
							.getDepartment();
					Date deliveryDate = null;
					try {
						deliveryDate = contractService
								.getNextDeliveryDateWithRouteStop(
										ABSDateUtils.getDatePlusDays(
												currentDate, 1), dep
												.getCustomer().getID(),
										dep.getID(), 0, true,
										((UniqueItemNonPool) uniqueItem)
												.getWearerEmployment()
												.getDistributionPoint()
												.getDeliveryPoint().getID());
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}

					try {
						if (outscanDate != null) {
							createBatchJobContentAndCpl(dep, outscanDate,
									uniqueItem, true, scanType, deliveryScan);
						} else {
							createBatchJobContentAndCpl(dep, deliveryDate,
									uniqueItem, false, scanType, deliveryScan);
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}
				createOptimaHistory(uniqueItem.getProduct(), 1.0, true);
			}

			if (useDVTSortingSystem
					&& !CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
				pdSortBatch.updateSortBatchForOutscan(uniqueItem.getID(), true);
			}
			if (hasSortingSupport) {
				pdSortBatch.updateSortBatchForOutscan(uniqueItem.getID(), false);
			}

			if (scanMode == 2 && scanType != -1) {
				if (currentGarmentBatch.getCurrentGarmentBatchSort().getID() == -1) {
					pdGarmentBatchSort.create(currentGarmentBatch.getCurrentGarmentBatchSort());

				}

				// The delivery date is recalculated when there is no planned stop, or when that
				// stop is not valid for the customer today. getDeliveryDetermination 0 uses the
				// contract schedule, and any other value uses route determination, which needs a
				// product list entry.
				if (plannedOutStop == null
						|| !pdStop
								.existsStopForCustomer(
										uniqueItem.getCustomer() != null ? uniqueItem
												.getCustomer().getID() : -1,
										plannedOutStop.getID(), currentDate,
										currentDate)) {
					Department dep = ((UniqueItemNonPool) uniqueItem)
							.getWearerEmployment().getDistributionPoint()
							.getDepartment();
					try {
						int deliveryDetermination = getDeliveryDetermination();
						if (deliveryDetermination == 0) {
							lastDeliveryDate = contractService
									.getNextDeliveryDateWithRouteStop(
											ABSDateUtils
													.getDatePlusDays(
															currentDate, 1),
											dep.getCustomer().getID(),
											dep.getID(), 0, true,
											((UniqueItemNonPool) uniqueItem)
													.getWearerEmployment()
													.getDistributionPoint()
													.getDeliveryPoint().getID());
						} else {
							ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate,
									uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
									uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
							if (plpc == null) {
								// Thrown inside the try, so it is only logged, and
								// lastDeliveryDate keeps its earlier value.
								throw new ScanException(res.getString("msgScanNoPLPC"));
							}
							long param_plpc_id = plpc.getID();
							String param_log = "N";

							UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(((UniqueItemNonPool) uniqueItem).getBusinessUnit().getPlant().getID(), ((UniqueItemNonPool) uniqueItem).getCustomer().getID(), ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().getID(), ((UniqueItemNonPool) uniqueItem).getDepartment().getID(), ((UniqueItemNonPool) uniqueItem).getProduct().getTypeOfMerchandise(),
									currentDate, param_plpc_id,
									((UniqueItemNonPool) uniqueItem)
											.getDistributionPointID(),
									param_log, false);
							lastDeliveryDate = uniqueitemroute
									.getPlannedOutDate();
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
				}
				GarmentBatchScan gbsc = new GarmentBatchScan(-1);
				gbsc.setGarmentBatch(currentGarmentBatch);
				gbsc.setGarmentBatchSort(currentGarmentBatch.getCurrentGarmentBatchSort());
				gbsc.setUniqueItem(uniqueItem);
				gbsc.setDeliveryDate(lastDeliveryDate);
				gbsc.setScanType(1);
				gbsc.setRouteControl(deliveryScan.getRouteControl());
				try {
					pdGarmentBatchScan.create(gbsc);
				} catch (Exception ex) {
					ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				}
				pdGarmentBatch.load(currentGarmentBatch);

				// Batches below status 3 move to 3. The delivery date takes the earliest scan
				// delivery date. A null scan date only replaces a null batch date.
				if (currentGarmentBatch.getBatchStatus() < 3) {
					if (currentGarmentBatch.getDeliveryDate() == null
							|| ABSDateUtils
									.compareSQLDates(
											currentGarmentBatch.getDeliveryDate(),
											gbsc.getDeliveryDate()) > 0) {
						currentGarmentBatch.setDeliveryDate(gbsc
								.getDeliveryDate());
					}
					currentGarmentBatch.setBatchStatus(3);
					pdGarmentBatch.store(currentGarmentBatch);
				}
			}
			
			contractService.setTemporaryRentStopEndDate(uniqueItem, currentDate);		
			
			if (hasGuaranteedMinimumDelivery && deliveryLoadID > 0) {
				DeliveryLoadDetailScan dlds = new DeliveryLoadDetailScan();
				dlds.setDeliveryLoadDetail(pdDeliveryLoadDetail.getDeliveryLoadDetailByDeliveryLoadAndUniqueItem(deliveryLoadID, uniqueItem.getID()));
				dlds.setUniqueItem(uniqueItem);
				dlds.setScanType(0);
				dlds.setScanTimestamp(importedTimestamp != null ? ABSDateUtils.fromTimestampToLong(importedTimestamp) : ABSDateUtils.fromTimestampToLong(timestamp));
				pdDeliveryLoadDetailScan.create(dlds);
                pdDeliveryLoad.updateDeliveryLoadStatus(deliveryLoadID);
                DeliveryLoad dl = new DeliveryLoad(deliveryLoadID);
                pdDeliveryLoad.loadInfo(dl);
                // The code has its spaces removed and is cut to 15 characters. substring throws
                // when fewer than 15 remain.
                deliveryScan.setBatchNumber(dl.getCode().replace(" ", "").substring(0, 15));
            }
			return deliveryScan;
		} else {

			// Rejected outscan: a Scan of transaction type 0 is still stored, but without the 2 s
			// increment used on the accept path.
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0);
			scan.setQualityGrade(null);
			scan.setReasonCode(null);
			if (updateFlags) {
				if (useBatchJob && getSession().getCurrentBatchJob() != null) {
					updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScanSortBatch"));
				} else {
					updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
				}
				scan.setAllFlags(scanFlags);
			}
			if (incTimestamp) {
				long value = (importedTimestamp != null) ? importedTimestamp.getTime() : System.currentTimeMillis();
				scan.setScanTimestamp(new Timestamp(value));
			}
			pdScan.create(scan);
			
			// Removes this item's garment batch scan from the current batch.
			if (scanMode == 2 && scanType != -1) {
				pdGarmentBatchScan.removeGBSForCancelledOutscan(uniqueItem.getID(), currentGarmentBatch.getID());
			}
			
			return null;
		}

	}
}
