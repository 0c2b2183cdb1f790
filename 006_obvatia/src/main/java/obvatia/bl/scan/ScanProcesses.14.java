package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/*
 * Scanning functionality.
 */
@Service 
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper {

	private AppServerCache appServerCache;

	/**
	 * Records a rewash scan: moves the item to stay (1, 31), raises its wash and rewash totals,
	 * and builds a scan. The scan has transaction type 4 when accepted and 0 otherwise. Only an
	 * accepted rewash stores the item and works out its delivery route. Accepted OR pack contents
	 * commit and return early.
	 */
	private void processRewashScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long rewashEmployeeID, long washingProcessID) throws ServerArchipelException {
		boolean scanByRoute = isScanByRoute();
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		java.sql.Date currentDate = new java.sql.Date(timestamp.getTime());
		int deliveryDetermination = getDeliveryDetermination();
		Flag flagMaxWashes = getAutomaticFlag(1);
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uifi);
		uniqueItem.setUniqueItemFixedInfo(uifi);

		boolean completeCheckConfirm = false;
		if (scanFlags != null) {
			Iterator it = scanFlags.iterator();
			while (it.hasNext()) {
				ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
				// Only a "Y" answer on a flag kept out of the completeness check clears the
				// planned delivery date (see below). Any one such flag is enough.
				if (!sf.isIncludeInCompletnessCheck() && "Y".equals(sf.getFlagResponse())) {
					completeCheckConfirm = true;
				}
			}
		}
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 31, getSession().getLocale())));
		uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);

		int maxWashes = getMaxWashes(uniqueItem, null);
		// A max of 0 means no limit. The test is >=, so an item already past its max still gets
		// the flag on every rewash. For example, with max 50, a total going from 49 to 50 adds it.
		// The contains check keeps one copy per item.
		if ((maxWashes <= uniqueItem.getWashesTotal()) && (maxWashes != 0) && (flagMaxWashes != null)) {
			UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes, java.sql.Date.valueOf(LocalDate.now()), "");
			// 'I' marks the flag for insert when the flags are stored further down.
			uif.setDbFlag('I');
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			if (!uniqueItem.getAllUniqueItemFlags().contains(uif))
				uniqueItem.getAllUniqueItemFlags().add(uif);
		}

		uniqueItem.setRewashTotal(uniqueItem.getRewashTotal() + 1);

		if (completeCheckConfirm)
			uniqueItem.setPlannedDeliveryDate(null);

		// Type 4 is tested again after the scan is created, to undo the outscan. A rejected rewash
		// keeps type 0 and keeps its outscan.
		long transactionTypeID = 0L;
		if (accept)
			transactionTypeID = 4L;
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID); // rewash
		scan.setDaysLate(0);
		if (uniqueItem.getUniqueItemRoute() != null) {
			scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
		}
		scan.setReasonCode(null);
		scan.setQualityGrade(null);
		// The customer is taken from the current distribution point first, then the last
		// distribution point link, then the related customer. It is null when none of these is
		// set.
		if (uniqueItem instanceof UniqueItemPool) {
			UniqueItemPool uip = (UniqueItemPool) uniqueItem;
			if (uip.getDistributionPoint() != null && uip.getDistributionPoint().getDepartment() != null && uip.getDistributionPoint().getDepartment().getCustomer() != null) {
				scan.setCustomerLink(new CustomerLink(uip.getDistributionPoint().getDepartment().getCustomer().getID()));
			} else if (uip.getLastDistributionPointLink() != null && uip.getLastDistributionPointLink().getDepartmentLink() != null && uip.getLastDistributionPointLink().getDepartmentLink().getCustomerLink() != null) {
				scan.setCustomerLink(uip.getLastDistributionPointLink().getDepartmentLink().getCustomerLink());
			} else if (uip.getRelatedCustomer() != null) {
				scan.setCustomerLink(new CustomerLink(uip.getRelatedCustomer().getID()));
			} else {
				scan.setCustomerLink(null);
			}
		}

		// The rewash employee is only written for an OR or servicing business unit, for a product
		// that allows pack contents, and for a positive employee ID.
		if (getSession().getCurrentBusinessUnit().isOrServicingBU() && (uniqueItem.getProduct().getOrPackContentsAllowed() != 0) && (rewashEmployeeID > 0)) {
			pdUniqueItemFixedInfo.updateRewashEmployeeID(uniqueItem.getID(), rewashEmployeeID);
		}

		if (accept) {
			if (uniqueItem instanceof UniqueItemNonPool) {
				UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
				pdUniqueItemNonPool.loadInfo(uinp);
				uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
				uinp.setRewashThisIssue(uinp.getRewashThisIssue() + 1);
				pdUniqueItemNonPool.store(uinp);
			}
			
			if (scanByRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getID() > 0) {
				pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
			}

			// The item is stored and then reloaded, so route determination below works on the
			// persisted state.
			pdUniqueItem.storeInfo(uniqueItem);
			pdUniqueItem.load(uniqueItem);

			// A value of -1 means no delivery point or department was found. It is passed on as is
			// to route determination.
			long param_delpoint_id = -1;
			long param_department_id = -1;
			Customer customer = null;
			if (uniqueItem instanceof UniqueItemPool) {
				if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
					pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
					customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
					
					param_delpoint_id = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint().getID();
					param_department_id = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getID();
				} else {
					if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
						// The last distribution point link only carries an ID. Its number,
						// description, department and customer are filled in from the loaded
						// distribution point.
						DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
						pdDistributionPoint.loadRelatedInfo(dip);
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
						DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
						dept.setDepartmentNumber(dip.getDepartment().getNumber());
						dept.setDescription(dip.getDepartment().getDescription());
						customer = dip.getDepartment().getCustomer();
						CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
						cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
						cust.setName(dip.getDepartment().getCustomer().getName());
						dept.setCustomerLink(cust);
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);

						param_delpoint_id = dip.getDeliveryPoint().getID();
						param_department_id = dept.getID();
					} else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
						customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
						// The related customer is replaced by a freshly loaded minimal copy.
						customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
						((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
					} else {
						customer = null;
					}
				}
			} else {
				if (uniqueItem instanceof UniqueItemNonPool) {
					if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
						pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
						param_delpoint_id = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID();
						param_department_id = uniqueItem.getDepartment().getID();
					}

					customer = uniqueItem.getCustomer();
				}
			}
			
			// Delivery route determination runs only when delivery determination mode is 1.
			if(deliveryDetermination==1){
				if(uniqueItem.getBusinessUnit().getPlant()==null)
					pdBusinessUnit.loadInfoAndPlant(uniqueItem.getBusinessUnit());
				
				long param_plant_id = uniqueItem.getBusinessUnit().getPlant().getID();
				// When no customer was resolved, -1 is passed as the customer ID.
				long param_customer_id = (customer != null ? customer.getID() : -1);
				int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
				java.sql.Date param_date = currentDate;
				ProductListPerCustomer plpc = null;
							
				// For OR pack contents, the plant and the product list come from the pack and its
				// processing business unit by product group, not from the item.
				UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
				if(uniqueORPack != null) {
					pdUniqueORPack.load(uniqueORPack);
					BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(), param_customer_id);
					pdBusinessUnit.loadInfoAndPlant(bu);
					param_plant_id = bu.getPlant().getID();
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, param_customer_id, uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
							uniqueORPack.getFinishingMethod().getID(), -1, false, true);
				}else {
					if(uniqueItem.getPoolItem() == 3) {
						//determine plpc based on customer_id, product_id, sizedefinition_id and finishingmethod_id of this pack
						plpc = pdProductListPerCustomer.getProductListPerCustomer(null, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), 
								uniqueItem.getFinishingMethod().getID(), -1, false, true);
					}else {
						//plpc related to this unique item
						plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(java.sql.Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
					}
				}
					// Route determination needs a product-list-per-customer row, so the scan fails
					// when none is found.
					if(plpc == null) {
						throw new ServerArchipelException(res.getString("msgScanNoPLPC"));
					}
	
					long param_plpc_id = plpc.getID();
					
					long param_distributionpoint_id = uniqueItem.getDistributionPointID();
					
					String param_log = "N";
					
					if(uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getID() > 0) {
						System.out.println("uniqueItem.getUniqueItemRoute().getPlannedOutDate() = " + uniqueItem.getUniqueItemRoute().getPlannedOutDate() + ", " + (uniqueItem instanceof UniqueItemPool));
						// This applies to a non-pool item on a route with no planned out date. A
						// last out date of today or later is reused as the plan. Otherwise the
						// soil route is determined again.
						if(uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && !(uniqueItem instanceof UniqueItemPool)) {
							java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
							if(lastOutDate != null && ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0) {
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
								uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
								uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
							}else {
								//lastOutDate is null or before currentDate
								UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log);
								uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
								uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
								uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
								uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
								uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
							}
							pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
						}else if(uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null && ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), currentDate) < 0 && !(uniqueItem instanceof UniqueItemPool)) {
							UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log, false);
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
							pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
						}
					}else {
						// This applies when there is no route yet. A missing planned out date is
						// only logged, not rejected. The new route is keyed by the item ID and
						// created, not stored.
						UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log);
						if(uniqueitemroute.getPlannedOutDate() == null)
							applicationAccessService.logNoPackdeterminedelivery(this.getSession(), "NOPACKDETERMDELIVERY", Thread.currentThread().getStackTrace()[1], uniqueItem);
						
						uniqueItem.setUniqueItemRoute(uniqueitemroute);
						
						if(uniqueItem instanceof UniqueItemPool) {
							uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
							uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
							uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());						
						}else {	
							uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
							uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
							uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());	
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());	
						}
						uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
						pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
					}
			}

			// The early return commits and skips the flag update, the scan record, the outscan
			// undo and the rent stop end date for OR packs and their contents.
			if (uniqueItem.getPoolItem() == 3 || pdProductORPack.isORPackContents(uniqueItem.getID()) != null) {
				registerInscanORPack(uniqueItem, 4);
				Transaction.commit();
				return;
			}
		}

		// The flag options for the dialogs are loaded here, before "RewashScan" is looked up.
		getFlagsForMultipleDialogs();
		updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("RewashScan"));
		
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
		
		scan.setAllFlags(scanFlags);
		
		if(washingProcessID > 0)
			scan.setWashingProcess(new WashingProcess(washingProcessID));
		
		pdScan.create(scan);
		//If it was accepted, remove outscan
		if (transactionTypeID == 4L) {
			undoOutscan(uniqueItem);			
		}

		// This runs for both accepted and rejected rewashes, using today's date.
		contractService.setTemporaryRentStopEndDate(uniqueItem, currentDate);
	}

	/**
	 * Syncs the automatic repair flag with the given pointers. A non-empty list inserts the flag,
	 * taking its free text from the first element. An empty list deletes the flag if pointers
	 * exist. A null list leaves the flag as it is. The pointers themselves are always updated
	 * afterwards.
	 */
	public void processRepairPointers(long uniqueItemID, ArrayList repairPointers) throws ServerArchipelException, ScanException {
		Flag flagRepair = getAutomaticFlag(3);
		if (flagRepair == null) {
			// Without an automatic repair flag configured, no pointer can be stored.
			throw new ScanException(res.getString("msgAuto_flag_for_repair"));
		}

		ArrayList al = new ArrayList();
		UniqueItemFlag uif = new UniqueItemFlag(flagRepair, java.sql.Date.valueOf(LocalDate.now()), res.getString("msgSee_Picture"));
		try {
			if (repairPointers != null && !repairPointers.isEmpty()) {
				if (repairPointers.get(0) instanceof RepairPointerInfo)
					uif.setFreeText(((RepairPointerInfo) repairPointers.get(0)).getFreeText());
				uif.setDbFlag('I');
				al.add(uif);
				pdUniqueItemFlag.storeAll(uniqueItemID, al);
			}
			if (repairPointers != null && repairPointers.isEmpty() && (pdUniqueItem.getNoOfRepairPointers(uniqueItemID, flagRepair.getID()) != 0)) {
				uif.setDbFlag('D');
				al.add(uif);
				pdUniqueItemFlag.storeAll(uniqueItemID, al);
			}
		} catch (UniqueConstrainedException uce) {
			uif.setDbFlag('U');
			pdUniqueItemFlag.storeAll(uniqueItemID, al);
		}

		pdUniqueItem.updateRepairPointers(uniqueItemID, flagRepair.getID(), repairPointers);
	}

	/**
	 * For mode 'O', every wash counts except one taken from stock for an item issued at most once.
	 * For mode 'I', a wash counts only when the previous stay is the given stay.
	 */
	private boolean isCountWashes(UniqueItem uniqueItem, boolean fromStock, long stayID) throws ServerArchipelException {
		char countWashesAt = getCountWashesAt();
		return countWashesAt == 'O' && (!fromStock || uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1) || countWashesAt == 'I' && uniqueItem.getPrevStay() != null && uniqueItem.getPrevStay().getID() == stayID;
	}

	/**
		 * Returns whether the max washes flag should be added to the specified UniqueItem object.
		 * 
		 * @param uniqueItem
		 * @param flagMaxWashes
		 * @return boolean - true when the configured max washes has been reached
		 */
	private boolean shouldAddFlagMaxWashes(UniqueItem uniqueItem, Flag flagMaxWashes) {
			// This uses equality, unlike the >= in the rewash scan. The flag is therefore added
			// only on the scan where the total reaches the max exactly. For example, with max 50
			// it is added at wash 50 and not at 51.
			int maxWashes = computeMaxWashes(uniqueItem);
			return (maxWashes != 0) && (maxWashes == uniqueItem.getWashesTotal()) && (flagMaxWashes != null);
		}

	private boolean shouldSetReasonCodeNull(UniqueItem uniqueItem, boolean fromStock, long staySoiledInGarmDispenserID, long stayInStockroomID) {
				// The reason code is cleared for any scan not taken from stock. A stock scan
				// clears it only when the item is outside the soiled garment dispenser stay and
				// has a known previous stay other than the stockroom.
				return !fromStock || (uniqueItem.getStay().getID() != staySoiledInGarmDispenserID && (uniqueItem.getPrevStay() != null && uniqueItem.getPrevStay().getID() != stayInStockroomID));
			}
}
