package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so per-scan state such as
 * currentUniqueBundle is not shared with other callers.
 */
@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper  {
	private AppServerCache appServerCache;
	private AppServerConfig appServerConfig;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	

	/**
	 * Records a treatment scan for one unique item. When accepted, it moves the item to a new
	 * stay, stores the flags and writes one scan row per registered treatment. When rejected, it
	 * writes a single scan with scan type 0 and leaves the item unchanged.
	 */
	public void processTreatmentScan(long uiID, boolean accept, ArrayList scanFlags, ArrayList registeredTreatments, String batchNumber) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
		// A null item after a session reconnect means the in-memory scan state was lost, so the
		// operator is told to scan again instead of the scan being silently dropped.
		if (uniqueItem == null && getSession().isReconnected()) {
			throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase()+":"+appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
		}

		boolean scanByRoute = isScanByRoute();
		TreatmentScan ts;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		if (uniqueItem != null) {
			if (accept) {
				// For the POS customer code, an item whose stay is already the (1,20) stay keeps
				// that stay. Every other case moves the item to the (1,38) stay and remembers the
				// old one as the previous stay.
				if (!CustomerCode.POS.getCode().equals(companyName) || uniqueItem.getStay().getID() != appServerCache.getStayID(1,20, getSession().getLocale())) {
					uniqueItem.setPrevStay(uniqueItem.getStay());
					uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 38, getSession().getLocale())));
					uniqueItem.setStayChangeDate(timestamp);
				}
				uniqueItem.setLastScanDate(timestamp);
				// The item is stored before the scan is built, so the scan is made from the
				// updated stay and scan date.
				pdUniqueItem.storeInfo(uniqueItem);

				Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 63L);
				scan.setQualityTestType(null);
				scan.setReasonCode(null);
				// For pool items the scan's customer link is cleared first. It is then filled only
				// from the last customer, if there is one, so a null last customer leaves the scan
				// without a customer link.
				if (uniqueItem instanceof UniqueItemPool) {
					scan.setCustomerLink(null);
					DistributionPointLink distributionPointLink=((UniqueItemPool)uniqueItem).getLastDistributionPointLink();
					Customer customer=((UniqueItemPool)uniqueItem).getLastCustomer();
					if (customer!=null) {
						scan.setCustomerLink(new CustomerLink(customer.getID()));
					}
					
					scan.setDistributionPointLink(distributionPointLink);
				} else {
					((UniqueItemNonPool)uniqueItem).setDepositStockLocation("");
					pdUniqueItemNonPool.storeInfo((UniqueItemNonPool)uniqueItem);
				}

				if (uniqueItem.getUniqueItemRoute() != null) {
					scan.setRoute(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
				}
				// The route row is keyed by the item ID set just before it is written, because
				// createOrStoreInscan relies on that ID.
				if (scanByRoute && uniqueItem.getUniqueItemRoute() != null) {
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
				}
				// The flag options per dialog are loaded here because the flagOptionsPerDialog
				// lookup on the next line reads them. The reject branch does not load them and
				// relies on an earlier load.
				getFlagsForMultipleDialogs();			
				updateFlagsList(uniqueItem, scanFlags,  flagOptionsPerDialog.get("TreatmentScan"));
				pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
				
				scan.setAllFlags(scanFlags);

				scan.setBatchnumber(batchNumber);
				if (registeredTreatments != null && !registeredTreatments.isEmpty()) {
					Iterator it;
					ArrayList tobeRemoved = new ArrayList(); 
					// The same Scan object is reused in each pass. Each create returns a fresh ID,
					// which is set on the object before the treatment scan links to it, so every
					// treatment gets its own scan row.
					for(it = registeredTreatments.iterator(); it.hasNext();) {	// one scan and one treatment scan per registered treatment
						ts = (TreatmentScan) it.next();
						scan.setTreatmentType(ts.getTreatmentType());
						scan.setID(pdScan.create(scan));
						ts.setScan(scan);
						pdTreatmentScan.create(ts);
						tobeRemoved.add(ts.getTreatmentType().getID());
					}
					/* remove the registered treatments for this unique item */
					pdUniqueItemFlag.removeForTreatmentTypeIDs(uiID, tobeRemoved);
				}else { // if no treatment types must be registered create scan anyway
					// The treatment type is cleared so that a scan with no treatments does not
					// carry one over.
					scan.setTreatmentType(null);
					scan.setID(pdScan.create(scan));
				}
			} else {
				Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
				scan.setQualityGrade(null);
				scan.setReasonCode(null);
				updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("TreatmentScan"));
				scan.setAllFlags(scanFlags);
				pdScan.create(scan);
			}
		}
	}
	
	/**
	 * Adds a scanned item to the workstation's open "Dummy" bundle, creating that bundle on first
	 * use, and writes a scan with scan type 61. An item that came straight from the (1,20) stay
	 * may also trigger on-site inventory and delivery-variation updates.
	 */
	public void processUniqueBundle(long uiID, ArrayList scanFlags, boolean accept, int maxQuantity, long customerID) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
		Timestamp timestamp;
		long stayID, stayIDPrev, stayIDOutscan;
		UniqueBundleItemLink ubil;
		Scan scan;
		boolean recordonsiteinventory;
		Customer customer, cust;
		DistributionPoint initialdip, dip;
		ProductListPerCustomer plpc;
		char countWashesAt;

		if (uniqueItem == null && getSession().isReconnected()) {
			throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase()+":"+appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
		}
		
		countWashesAt= getCountWashesAt();
		// This dereferences uniqueItem, so a null item without a reconnect fails here rather than
		// being reported as a ScanException.
		stayIDPrev = uniqueItem.getStay().getID();
		stayIDOutscan = appServerCache.getStayID(1,20, getSession().getLocale());
		int inscanBundle=getInscanBundle();
		
		if (accept) {
			timestamp = Timestamp.valueOf(LocalDateTime.now());
			Date currentDate=Date.valueOf(LocalDate.now());

			// The bundle is looked up by business unit and the code "Dummy" plus the workstation
			// code. For a workstation coded "W3" that gives "Dummy W3" without the space, so each
			// workstation has at most one such bundle.
			if (currentUniqueBundle == null) {
				currentUniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(getSession().getCurrentBusinessUnit().getID(), "Dummy"+getSession().getWorkstationCode());
			}
			if (currentUniqueBundle == null) {
				currentUniqueBundle = new UniqueBundle();
				currentUniqueBundle.setBusinessUnit(getSession().getCurrentBusinessUnit());
				currentUniqueBundle.setPrimaryID("Dummy"+getSession().getWorkstationCode());
				currentUniqueBundle.setCreationDate(currentDate);
				// The customer is set only for a positive customerID, so 0 or a negative value
				// leaves the bundle without a customer.
				if (customerID > 0) {
					currentUniqueBundle.setCustomer(new Customer(customerID));
				}
				currentUniqueBundle.setStatus(new Status(appServerCache.getStatusID("BN", "10", getSession().getLocale())));
				stayID = appServerCache.getStayID(4, 10, getSession().getLocale());
				currentUniqueBundle.setStay(new Stay(stayID));
				currentUniqueBundle.setProduct(uniqueItem.getProduct());
				currentUniqueBundle.setSizeDefinition(uniqueItem.getSizeDefinition());
				currentUniqueBundle.setFinishingMethod(uniqueItem.getFinishingMethod());
				currentUniqueBundle.setContentsType("U");
				// A new bundle starts at quantity 1 for this item. An existing bundle is
				// incremented by 1 per accepted scan, and maxQuantity is overwritten with the
				// latest caller value on every scan.
				currentUniqueBundle.setQuantity(1);
				currentUniqueBundle.setMaxQuantity(maxQuantity);
				currentUniqueBundle.setID(pdUniqueBundle.create(currentUniqueBundle));
			} else {
				currentUniqueBundle.setQuantity(currentUniqueBundle.getQuantity()+1);
				currentUniqueBundle.setMaxQuantity(maxQuantity);
				pdUniqueBundle.storeInfo(currentUniqueBundle);
			}
			currentUniqueBundle.addUniqueItem(uniqueItem);
			ubil = new UniqueBundleItemLink();
			ubil.setUniqueBundle(currentUniqueBundle);
			ubil.setUniqueItem(uniqueItem);
			ubil.setBundleScanDate(timestamp);
			pdUniqueBundleItemLink.create(ubil);
			stayID = appServerCache.getStayID(1, 39, getSession().getLocale());
			
			uniqueItem.setLastScanDate(timestamp);
			uniqueItem.setUniqueBundle(currentUniqueBundle);
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStay(new Stay(stayID));
			uniqueItem.setStayChangeDate(timestamp);
			if (uniqueItem instanceof UniqueItemPool) {
				// The current distribution point is kept as the last link before it is cleared, so
				// later inventory steps can still find where the item was.
				if(((UniqueItemPool) uniqueItem).getDistributionPoint()!=null) { 
					((UniqueItemPool) uniqueItem).setLastDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueItem).getDistributionPoint().getID()));
				}
				((UniqueItemPool) uniqueItem).setDistributionPoint(null);
			}
			// A wash is counted only when washes are counted at 'I' and the item arrives directly
			// from the (1,20) stay.
			if (uniqueItem.getPrevStay() != null && uniqueItem.getPrevStay().getID() == stayIDOutscan && countWashesAt == 'I') {
				uniqueItem.setWashesTotal(uniqueItem.getWashesTotal()+1);
			}
			scan = null;
			scan = uniqueItem.makeScan(getSession().toUserSession(), 61L);
			scan.setReasonCode(null);
			pdUniqueItem.storeInfo(uniqueItem);
			getFlagsForMultipleDialogs();			
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
			pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
			
			scan.setAllFlags(scanFlags);

			pdScan.create(scan);
		} else {
			scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
			scan.setQualityGrade(null);
			scan.setReasonCode(null);
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
			scan.setAllFlags(scanFlags);

			pdScan.create(scan);
		}

		// This runs for both accept and reject. It depends on stayIDPrev, which is captured before
		// any stay change.
		if (inscanBundle == 1 && stayIDPrev == stayIDOutscan) {
			recordonsiteinventory=systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
			Date today=Date.valueOf(LocalDate.now());
			if (recordonsiteinventory) {
				dip=null;
				cust=null;
				if (uniqueItem instanceof UniqueItemPool) {
					if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink()!=null) {
						dip=new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
						pdDistributionPoint.loadRelatedInfo(dip);
						cust = dip.getDepartment().getCustomer();
					}
				}	
				// cust comes from the department of the distribution point, and this assumes that
				// department has a customer. The fixed -1 adjusts on-site inventory by one item.
				if (dip != null) {
					pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(today, cust.getID(), dip.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 5, null, -1);
				}
			}
			customer=uniqueItem.getCustomer();
			plpc=null;
			initialdip=null;
			
			if (uniqueItem instanceof UniqueItemPool) {
				initialdip=((UniqueItemPool)uniqueItem).getLastDistributionPoint();
			}

			// If the item has no customer, the customer is taken from the last distribution
			// point's department, when both exist. If no customer is found, plpc stays null.
			if (customer==null) {
				if (initialdip!=null) {
					pdDistributionPoint.loadRelatedInfo(initialdip);
					if(initialdip.getDepartment()!=null && initialdip.getDepartment().getCustomer()!=null) {
						customer=initialdip.getDepartment().getCustomer();
					}
				} 
			}
			
			if (customer!=null) {
				plpc=pdProductListPerCustomer.getProductListPerCustomer(today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
			}
			createDeliveryVariation (uniqueItem, plpc, initialdip, false, null);
		}
	}
	
	
	/**
	 * Reassigns a chip code to the wearer inventory wi. Any existing item with that code is
	 * removed, and the source inventory's circulating count is lowered by 1, or the source
	 * inventory is deleted when the count is 1. A new temporary item is then created and wi's
	 * count is raised by 1.
	 */
	public void processChipCodeForIssuebagContentsScan(String idCode, WearerInventory wi) throws ServerArchipelException {
			long uiID = pdUniqueItem.getUniqueItemID(idCode);
			if (uiID != -1) {
				// The source inventory must be read before the item is removed, because the lookup
				// goes through the ID code.
				long wiSourceID = pdWearerInventory.getWearerInventoryForUniqueItem(idCode);
				try {
					pdUniqueItemNonPool.remove(uiID);
				}catch(ServerArchipelException sae) {
					// ignored
				}
				try {
					// When the source is wi itself, it is not decremented, so the final +1 leaves
					// wi's count one higher than before.
					if (wiSourceID !=-1 && wiSourceID != wi.getID()) {
						WearerInventory wiSource=new WearerInventory(wiSourceID);
						pdWearerInventory.loadInfo(wiSource);
						if (wiSource.getCircInventory() > 1) {
							wiSource.setCircInventory(wiSource.getCircInventory() - 1);
							pdWearerInventory.storeInfo(wiSource);
						} else if (wiSource.getCircInventory() == 1) {
							pdWearerInventory.removeWearerInventoryForIssuebagContentsScan(wiSource);
						}
						
					}
				}catch(ServerArchipelException sae) {
					// ignored
				}
				// Failures from the two steps above are swallowed, but this removal is not, so a
				// failure here stops the reassignment.
				pdUniqueItem.remove(uiID);
			}
			
			// update wi with idcode
			pdWearerInventory.updateWearerInventoryForIssuebagContentsScan(getSession().getCurrentBusinessUnit().getID(), idCode, wi);
			// make unique item with the new temporary id
			makeUniqueItemForIssueBagContentsScan(idCode, wi);	
			// increase circ inventory for the wearer inventory
			pdWearerInventory.loadInfo(wi);
			wi.setCircInventory(wi.getCircInventory()+1);
			pdWearerInventory.storeInfo(wi);
	}

	/**
	 * Create unique item with temporary id
	 */	
	public void makeUniqueItemForIssueBagContentsScan(String idCode, WearerInventory wi)  throws ServerArchipelException{
		Timestamp todayTimestamp = Timestamp.valueOf(LocalDateTime.now());
		Status statusInCirc = new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale()));
		Stay stayInStock = new Stay(appServerCache.getStayID(1, 30, getSession().getLocale()));
		Date todayDate = Date.valueOf(LocalDate.now());
		UniqueItemFixedInfo uniqueItemFixedInfo;

		// -1 marks an item that does not exist yet, and pdUniqueItem.create assigns its real ID.
		UniqueItem uniqueItem = new UniqueItemNonPool(-1);
		// set businessunit to the process business unit of the product
		BusinessUnit bu=new BusinessUnit(pdCustomerActivities.getProcessBUForProduct(wi.getWearerEmployment().getWearer().getCustomer().getID(), wi.getProduct().getID()));
		pdBusinessUnit.loadBuCodeAndPlant(bu);
		uniqueItem.setBusinessUnit(bu);
		
		uniqueItem.setPrimaryID(idCode);
		uniqueItem.setStatus(statusInCirc);
		uniqueItem.setPrevStatus(null);
		uniqueItem.setStatusChangeDate(todayTimestamp);
		uniqueItem.setStay(stayInStock);
		uniqueItem.setPrevStay(null);
		uniqueItem.setStayChangeDate(todayTimestamp);
		uniqueItem.setPlannedDeliveryDate(null);
		uniqueItem.setLastInScanDate(null);
		uniqueItem.setLastOutScanDate(null);
		uniqueItem.setLastScanDate(todayTimestamp);

		uniqueItem.setProduct(wi.getProduct());
		uniqueItem.setSizeDefinition(wi.getSizeDefinition());
		uniqueItem.setFinishingMethod(wi.getFinishingMethod());
		// Pool item 2 matches the UniqueItemNonPool type created above.
		uniqueItem.setPoolItem(2);
		uniqueItem.setWashesTotal(0);
		uniqueItem.setRepairsTotal(0);
		uniqueItem.setRewashTotal(0);
		uniqueItem.setCustomerOwned(false);
		uniqueItem.setRelatedCustomer(null);
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setStartRentFrom(0);
		uniqueItem.setResidualValue(0);
		uniqueItem.setSubstituteProduct(null);
		uniqueItem.setSubstituteSizeDefinition(null);
		uniqueItem.setBatchNumber(wi.getRemark());
		uniqueItem.setIdCodeSequenceNumber(1);

	    uniqueItemFixedInfo = new UniqueItemFixedInfo();
		uniqueItemFixedInfo.setPurchaseDate(todayDate);
		uniqueItemFixedInfo.setLastOnStockDate(null);	
		uniqueItemFixedInfo.setFirstIssueDate(todayDate);
		uniqueItemFixedInfo.setLastIssueDate(todayDate);
		uniqueItemFixedInfo.setNumberOfIssues(1);
		uniqueItemFixedInfo.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
		uniqueItemFixedInfo.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
		uniqueItemFixedInfo.setDaysInCircPrevIssue(0);
		uniqueItemFixedInfo.setDaysInStockPrevious(0);
	    
		Supplier defaultSupplier=null;
	    // With advanced purchasing, the default supplier comes from the business unit. Otherwise
	    // it comes from the product.
	    if (hasAdvancedPurchasing(bu)) {
	    	defaultSupplier=stockRoomService.getProductDefaultSupplierForAdvancePurchasing(bu.getID());
	    }else {
	    	defaultSupplier=wi.getProduct().getSupplier();
	    }		
	    
		uniqueItemFixedInfo.setSupplier(defaultSupplier);
		uniqueItemFixedInfo.setPurchasePrice(0);
		// The currency always comes from the product's supplier, even when a different default
		// supplier was chosen above, so that supplier must be non-null.
		uniqueItemFixedInfo.setCurrency(wi.getProduct().getSupplier().getCurrency());
		uniqueItemFixedInfo.setIssuedByWorkOrder(null);
		uniqueItemFixedInfo.setReasonCode(new ReasonCode(pdReasonCode.getDefaultReasonForGarment()));
		uniqueItemFixedInfo.setRemark(null);
		uniqueItemFixedInfo.setTemporaryID(true);
		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		
	    ((UniqueItemNonPool)uniqueItem).setWearerEmployment(wi.getWearerEmployment());
	    ((UniqueItemNonPool)uniqueItem).setWearerInventory(wi);
	    ((UniqueItemNonPool)uniqueItem).setGarmentSequenceNumber(scanService.getNextSequenceWI(wi.getID()));
		
	    pdUniqueItem.create(uniqueItem);
	    
		// Scan type 71 records the issue-bag contents scan. It links the wearer employment and its
		// distribution point, which must exist.
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 71L);
		scan.setWearerEmploymentLink(new WearerEmploymentLink(wi.getWearerEmployment().getID()));
		scan.setDistributionPointLink(new DistributionPointLink(wi.getWearerEmployment().getDistributionPoint().getID()));
		scan.setBatchnumber(wi.getRemark());
		pdScan.create(scan);		
	}	
	
	/**
	 * Whether the plant of the business unit has the advanced purchasing module.
	 */
	private boolean hasAdvancedPurchasing(BusinessUnit bu) {
		return systemSettingsAndModulesMgr.hasModuleForPlant(bu.getPlant().getCode(), ABSModules.ADVANCEDPURCHASING);
	}	
}
