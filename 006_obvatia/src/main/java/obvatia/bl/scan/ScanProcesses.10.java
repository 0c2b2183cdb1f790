package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class ScanProcesses extends ScanProceduresHelper {

	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
		
	/**
	 * 
	 * Procedure used both for Pack and Inscan transactions
	 * 
	 * @param uniqueItem item being scanned
	 * @param scanType type of scan, decides the transaction type and the stay
	 * @param wol (WebOrderLine) 
	 * @param scanStation station recorded on the scan for scan type 27
	 * @throws ServerArchipelException
	 */
	protected void registerInscanORPack(UniqueItem uniqueItem, int scanType, WebOrderLine wol, String scanStation) throws ServerArchipelException {

		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		
		Date today = Date.valueOf(LocalDate.now());
		
		long transactionTypeID = 1L;
		// Stay for pool items, resolved up front because the branch below needs it.
		Stay stayOR = new Stay(appServerCache.getStayID(3, 50,getSession().getLocale()));
		Stay scanStay = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" ITEM SCANNED registerInscanORPack  TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		
		// Maps the scan type to a transaction type and stay. Any scan type not listed keeps
		// transaction type 1 and a null scan stay.
		switch(scanType) {
		
			case 18:
				transactionTypeID = 62L;
				scanStay = new Stay(appServerCache.getStayID(1, 37,getSession().getLocale()));
				break;
				
			case 1: 
				transactionTypeID = 1L;
				scanStay = new Stay(appServerCache.getStayID(1, 30,getSession().getLocale()));
				break;
				
			case 3:
				transactionTypeID = 3L;
				scanStay = new Stay(appServerCache.getStayID(1, 32,getSession().getLocale()));
				break;
				
			case 4:
				transactionTypeID = 4L;
				scanStay = new Stay(appServerCache.getStayID(1, 31,getSession().getLocale()));
				break;
				
			case 6:
				transactionTypeID = 6L;
				scanStay = new Stay(appServerCache.getStayID(1, 33,getSession().getLocale()));
				break;
				
			case 27:
				transactionTypeID = 650L;
				scanStay = new Stay(appServerCache.getStayID(1, 30,getSession().getLocale()));
				break;
		}
		
		// Computed before the item is stored, because clearing the distribution point of a pool
		// item further down may change what this returns.
		DistributionPoint lastDP = computeLastDistributionPoint(uniqueItem);
		// Must be captured before the status is overwritten below; the delivery-variation check
		// compares this previous status against codes 50 and 60.
		uniqueItem.setPrevStatus(uniqueItem.getStatus());
		
		// Pool items (pool type 3) take status OR 50 and the OR stay; all other items take status
		// 20 and the stay chosen by scan type.
		if(uniqueItem.getPoolItem() == 3) {
			Status used = new Status();
			used.setStatusType("OR");
			used.setCode("50");
			pdStatus.loadByUniqueIndex(used);
			uniqueItem.setStatus(used);
			uniqueItem.setStay(stayOR);
			
		} else {
			uniqueItem.setStatus(getStatus("20"));
			uniqueItem.setStay(scanStay);
		}
		// Status and stay change dates use the inscan date, which may differ from now, while the
		// last scan dates use the current time.
		uniqueItem.setStatusChangeDate(new java.sql.Timestamp(m_inscanDate.getTime()));
		// Runs after setStay above, so the previous stay ends up equal to the new stay, not the
		// one the item had before this scan.
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(new java.sql.Timestamp(m_inscanDate.getTime()));
		uniqueItem.setLastInScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		if(uniqueItem instanceof UniqueItemPool) {
			((UniqueItemPool)uniqueItem).setDistributionPoint(null);
		}
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uifi);
		uniqueItem.setUniqueItemFixedInfo(uifi);
		pdUniqueItem.store(uniqueItem); 
		
		// Fetch the product list per customer.
		Customer customer = null;
		if(lastDP != null) {
			pdDistributionPoint.loadRelatedInfo(lastDP);
			customer = lastDP.getDepartment().getCustomer();
		}
		
		// Default when no customer can be derived; it is replaced below once a customer is known.
		ProductListPerCustomer plpc = uniqueItem.getPlpc();
		
		UniqueORPack uniqueORPack = null;
		if(customer != null) {
			
			uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
			if(databaseSettingsCache.isScansExtraloggingEnabled()) 
				ExceptionHandlerServer.addToLog(" BEFORE LOAD PLPC(scanprocess): " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
			if (uniqueORPack != null) {
				pdUniqueORPack.load(uniqueORPack);
				
				long finishingMethodID = ((uniqueORPack.getFinishingMethod() != null) ? uniqueORPack.getFinishingMethod().getID() : -1L);
				// For OR-pack contents the product list is taken from the pack's product, size and
				// finishing method, not the item's own. A missing finishing method is passed as
				// -1.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customer.getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), finishingMethodID);
			}else{
				long finishingMethodID = ((uniqueItem.getFinishingMethod() != null) ? uniqueItem.getFinishingMethod().getID() : -1L);
				if(uniqueItem.getPoolItem() == 3) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID);
				}
				else {
					// Non-pool items resolve the product list by today's date; pool items and
					// OR-pack contents use a null date.
					plpc = pdProductListPerCustomer.getProductListPerCustomer(today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID, -1, false, true);
			
				}
			}
			if(databaseSettingsCache.isScansExtraloggingEnabled()) 
				ExceptionHandlerServer.addToLog(" AFTER LOAD PLPC(scanprocess): " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		}
		
		// Create delivery variations.
		if (plantProcess == null){
			// The OR-pack is loaded above only when a customer was found, so it is looked up again
			// here when still missing.
			if(uniqueORPack == null ) {
				if(databaseSettingsCache.isScansExtraloggingEnabled()) 
					ExceptionHandlerServer.addToLog(" BEFORE LOAD UNIQUE OR PACK(scanprocess): " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
				uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
				if(uniqueORPack!=null)
					pdUniqueORPack.load(uniqueORPack);	
				if(databaseSettingsCache.isScansExtraloggingEnabled()) 
					ExceptionHandlerServer.addToLog(" AFTER LOAD UNIQUE OR PACK(scanprocess): "+uniqueItem.getPrimaryID()+" TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
			}
			if(databaseSettingsCache.isScansExtraloggingEnabled()) 
				ExceptionHandlerServer.addToLog(" BEFORE CREATE DELIVERY VAR: " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
			// Only an OR-pack in status 40 produces a packing variation for its contents.
			if(uniqueORPack != null && uniqueORPack.getStatus().getCode().equals("40")) {
				// Packing
				createDeliveryVariation(uniqueItem, plpc, lastDP, true, wol);
			}
			// Pool items (pool type 3) get a packing variation unless they were already in status
			// 50 or 60 before this scan, so a repeated scan does not create a second one.
			if(uniqueItem.getPoolItem() == 3 && !uniqueItem.getPrevStatus().getCode().equals("50") && !uniqueItem.getPrevStatus().getCode().equals("60") ) {
				// Packing
				createDeliveryVariation(uniqueItem, plpc, lastDP, true, wol);
			}
			if(databaseSettingsCache.isScansExtraloggingEnabled()) 
				ExceptionHandlerServer.addToLog(" AFTER CREATE DELIVERY VAR: " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		}
		
		// Create scan record.
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" BEFORE CREATION OF SCAN RECORD " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		Scan scan = null;
		// A scan run from a plant process has no user session, so the scan carries no user.
		if (plantProcess == null)
			scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		else
			scan = uniqueItem.makeScan(null, transactionTypeID);
		
		scan.setIssueDate(today);
		scan.setReasonCode(null);
		// A set inscan date records a negative day offset from now; otherwise the scan counts as
		// same-day.
		if(isSetInscanDate)
			scan.setScanDateOffset(getNegDaysBetween(m_inscanDate, new Date(timestamp.getTime())));
		else
			scan.setScanDateOffset(0);
		scan.setDaysLate(0);
		if(uniqueItem.getUniqueItemRoute()!=null)
			scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
		scan.setScanTimestamp(timestamp);
		// scan type 27 records the item's customer and the scan station
		if(scanType == 27) {
			// Assumes the item has a customer; a null customer would fail here. Issue date and
			// quality grade are cleared for this type.
			scan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()) ) ;
			scan.setScanStation(scanStation);
			scan.setIssueDate(null);
			scan.setQualityGrade(null);
		}
		
		pdScan.create(scan);
		
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" AFTER CREATION OF SCAN RECORD " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		
		// decrease the Site Inventory
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" BEFORE DECREASE ON SITE INVENTORY " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		// The plant comes from the plant process when one is present, otherwise from the session's
		// current business unit.
		boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue(
		            (plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant()), "RECORDONSITEINVENTORY");
		if(recOnSiteInv) {
			if(lastDP != null) {
				long finishingMethodID = ((uniqueItem.getFinishingMethod() != null) ? uniqueItem.getFinishingMethod().getID() : -1L);
				// customer is non-null here because it is set whenever lastDP is non-null. The
				// inventory source code is 5 for a plain scan and 13 when a web order line is
				// given.
				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(m_inscanDate, customer.getID(), lastDP.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID, ((wol == null) ? 5 : 13), null, -1);
			}
		}
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" AFTER DECREASE ON SITE INVENTORY " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		// Skipped only for a type-1 inscan whose stay is the (1, 20) stay; in every other case the
		// OR-pack status is updated from the item's stored state.
		if (scanType!=1 || uniqueItem.getStay().getID() != appServerCache.getStayID(1, 20, getSession().getLocale()))
			pdUniqueItem.updateORPackStatus(uniqueItem);
		
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" END registerInscanORPack: " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
	}
	
	/**
	 * Registers a late out-scan of the item when it is accepted.
	 * 
	 * @param uniqueItem item being scanned
	 * @param scanFlags flags set on the scan
	 * @param accept nothing is done when false
	 * @throws ServerArchipelException  
	 */
	public void processLateScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept) throws ServerArchipelException { 
		
		// A rejected late scan leaves the item and its scan history untouched.
		if (! accept) return;
		
		boolean scanByRoute = isScanByRoute();
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		
		// Fix the last issue date and last scan date.
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uifi);
		uniqueItem.setUniqueItemFixedInfo(uifi);

		// Reset the LastOutScanDate.
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		// The late out-scan moves the item to the (1, 36) stay and records transaction type 5.
		uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 36,getSession().getLocale())));
		
		// Create the late out-scan record.
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 5L);
		scan.setStay(uniqueItem.getStay());
		scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
		scan.setDaysLate(0);
		scan.setQualityGrade(null);
		scan.setReasonCode(null);
		if(scanByRoute) {
			if(uniqueItem.getUniqueItemRoute()!=null)
				scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
		}
		
		pdUniqueItem.storeInfo(uniqueItem);
		
		if(scanByRoute) {
			// An ID of 0 means the route row does not exist yet, so it is created under the item's
			// ID; otherwise it is updated. This assumes the route is non-null whenever scanning by
			// route.
			if(uniqueItem.getUniqueItemRoute().getID() == 0L) {
				uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
				pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
			} else {
				pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
			}
		}
		
		// Store the flag contents.
		getFlagsForMultipleDialogs();
		
		updateFlagsList(uniqueItem, scanFlags, (ArrayList)flagOptionsPerDialog.get("OutScan"));
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
		scan.setAllFlags(scanFlags);
		
		pdScan.create(scan);
	}
	
	/**
	 * Processes a repair scan that creates a scan record and does not come from an outscan sort batch.
	 * 
	 * @param uiID
	 * @param scanFlags
	 * @param repairs
	 * @param accept 
	 * @throws ServerArchipelException 
	 * @throws ScanException 
	 */
	public void processRepairScan(long uiID, ArrayList scanFlags, ArrayList repairs, boolean accept) throws ServerArchipelException, ScanException {

		// Delegates as a repair scan that is not from an outscan sort batch and does create a scan
		// record.
		processRepairScan(uiID, scanFlags,  repairs,  accept, false /*fromOutscanSortBatch*/, true);
	}
}
