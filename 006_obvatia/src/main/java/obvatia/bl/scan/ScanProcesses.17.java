package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.MoveStockProcess;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper {
	
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * When the item is not at the given location and the last inventory check of its location lies within
	 * the last 90 days, moves the item to the INSPECT location of its stock room.
	 * When the item is at the given location, makes a scan for it.
	 * @throws Exception 
	 */
	public void processUniqueItemForStockInventory(UniqueItem ui, long srlID) throws Exception {
		ArrayList uniqueItemList = new ArrayList();
		uniqueItemList.add(Long.valueOf(ui.getID()));
		long srlInspectID = pdStockRoomLocation.getStockRoomLocationID(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), "INSPECT", "INSPECT");
		long reasonCodeID = ui.getUniqueItemFixedInfo().getReasonCode().getID();
		// An item already in an INSPECT-type location is left as it is: no move and no scan.
		if(pdStockRoomLocation.checkLocationTypeForStockRoomLocation(ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), "INSPECT")){
			return;
		}
		boolean sameLocation = srlID == ui.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		if(!sameLocation){
			Date today = Date.valueOf(LocalDate.now());
			// The move happens only when the location's last inventory check is later than 90 days
			// before today. A null check date, or an older one, means the item is neither moved
			// nor scanned.
			if(ui.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck() != null && ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck(), ABSDateUtils.getDatePlusDays(today, -90)) > 0){
//				Make a move stock
				String outputFilePath = MoveStockProcess.getOutputFilePath();
				OutputStreamWriter log=null;
                try {
					//every write ends the line and is flushed at once
                    log =
                            new OutputStreamWriter(new FileOutputStream(
                                    outputFilePath), StandardCharsets.UTF_8) {
                                // Every write(String) appends CRLF and flushes at once, so log
                                // lines already written stay in the file even if the move stock
                                // process later throws.
                                public void write(String str) throws IOException {
                                    super.write(str);
                                    super.write("\r\n");
									flush();
                                }
                            };
                    // Source and target stock room are the item's own stock room. The item moves
                    // from its current location to that room's INSPECT location, restricted to
                    // this one item in uniqueItemList, with transaction type 65.
                    Main.getBean(MoveStockProcess.class).processUniqueStock(null, ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), srlInspectID, " ","ZZZZZZZZZZZZ", " ", "ZZZZZZ", 1, 3, false, false, -1L, false, false, false, false, -1L, reasonCodeID, false, log, true, false, uniqueItemList, ui.getUniqueItemFixedInfo().getStockRoomLocation(), false, null, false, false, 65L);
                    
                } catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
                    // The writer is closed in finally, whether or not the move succeeded. A close
                    // failure is reported but not rethrown.
                    try {
                        if (log != null) {
                            log.close();
                        }
                    } catch (IOException ex) {
                        ExceptionHandlerServer.handle(ex);
                    }
                }
			} 
		}else{
//			makes a scan
			Scan scan = ui.makeScan(getSession().toUserSession(), 65L);
			// This scan records the item where it is. Customer, wearer, distribution point, issue
			// date and route links are cleared, and status, stay and ownership are copied from the
			// item.
			scan.setReasonCode(new ReasonCode(reasonCodeID));
			scan.setCustomerLink(null);
			scan.setWearerEmploymentLink(null);
			scan.setDistributionPointLink(null);
			scan.setStatus(ui.getStatus());
			scan.setStay(ui.getStay());
			scan.setIssueDate(null);
			scan.setRoute(null);
			scan.setCustomerOwned(ui.isCustomerOwned());
			try {
				pdScan.create(scan,false);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * Process onsite soil scans for the given ID codes
	 * @return true/false
	 * @throws ServerArchipelException
	 */

	public boolean processOnSiteSoilScan(RALogFile log, ArrayList idCodes, long stopID, String mobileDeviceCode, double raVersion) throws ServerArchipelException {
		// ret stays false whenever scanning throws. Errors are only written to the RA log and
		// never propagate to the caller.
		boolean ret = false;
		String msg = "";
		try {
			msg = "Error while processing on site soil scans.Please check ServerErrorLog file.";
			ret = scanUniqueItemsByIDCodeRouteAssistant(log, idCodes, stopID, mobileDeviceCode, raVersion);
		} catch (ServerArchipelException ex) {
			writeInLog(log, msg, 3);
		} catch (Exception e) {	
			//Runtime error ignore it ( only log )
			writeInLog(log, e.getMessage(), 3);
		}
		return ret;
	}
	
	/**
	 * Scans the items found by ID code for the given stop and, when the ONSITESOILSCAN setting is set, in-scans them.
	 * @return true when at least one item was processed and no later item failed with a scan error
	 * @throws ServerArchipelException
	 */
	public boolean scanUniqueItemsByIDCodeRouteAssistant(RALogFile log, ArrayList idCodes, long stopID, String mobileDeviceCode, double raVersion) throws ServerArchipelException {
		boolean result = false;
		UniqueItem uniqueItem = null;
		UniqueItemPool uniqueItemPool = null;
		UniqueItemNonPool uniqueItemNonPool = null;
		Iterator it = idCodes.iterator();
		Timestamp scanDate = null;
		String wsCode = "";
		try {
			// A failed workstation lookup leaves wsCode empty. Scans are then stored without a
			// scan station, and the session workstation is not set.
			wsCode = pdMobileDevice.getWorkstationCodeForMobileDevice(stopID, mobileDeviceCode);
		} catch (ServerArchipelException ex) {
		}
		int inscanAllowHourInterval = getInscanAllowHourInterval();
		int onSiteSoilScan = 0;
		try{
			// A missing ONSITESOILSCAN setting is treated as 0, so items are only scanned, never
			// in-scanned.
			onSiteSoilScan = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ONSITESOILSCAN");
		}catch(Exception ex){
			ExceptionHandlerServer.addToLogOnly("System setting ONSITESOILSCAN not found !");
			onSiteSoilScan = 0;
		}
//Prepare file for logging messages	
		writeInLog(log, "ID Code    Message      ", 1);
//Process all ID Codes
		while (it.hasNext()) {
			// Each entry is a list holding the ID code at index 0 and the mobile timestamp as a
			// Long at index 1.
			ArrayList ll = (ArrayList) it.next();
			String IDCode = (String)ll.get(0);
			scanDate = null;
			try{
				scanDate = ABSMobileUtils.fromLongToTimestampForMobile((Long) ll.get(1), MobileAppCode.RA, raVersion);
			}catch(Exception ex) {
				ExceptionHandlerServer.addToLogOnly("Could not get scan date !");
			}
			
			// The in-scan date used by later processing is taken from the device scan time, not
			// from the server clock.
			m_inscanDate = new Date(scanDate.getTime());
			try {
				//Get unique item by ID Code
				uniqueItem = pdUniqueItem.getUniqueItemByIDCodeRouteAssistant(IDCode, stopID);				
			} catch (ServerArchipelException ex) {
//				If we reach this point means that IDCode was not found
				writeInLog(log, IDCode+"     ID Code not found", 2);
				continue;
			}

			try {
//				skip items whose status is neither 20 nor 30, unless they are pool then non pool items
				pdStatus.loadInfo(uniqueItem.getStatus());
				// Pool items with pool value 3 skip the status check. All other items must have
				// status 20 or 30.
				if(!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30")) && uniqueItem.getPoolItem() != 3){
					writeInLog(log, IDCode+"    "+ res.getString("msgItem_is_not_in"), 2);
					continue;
				}
				pdStay.loadInfo(uniqueItem.getStay());
				// With on-site soil scanning set to 1, an item at stay 30 with a previous in-scan
				// is always skipped. The message is written only when that in-scan lies within the
				// allowed hour interval.
				if(uniqueItem.getStay().getStayNr()==30 && uniqueItem.getLastInScanDate()!=null && inscanAllowHourInterval!=0 && onSiteSoilScan == 1){
					if(ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastInScanDate(), scanDate) < inscanAllowHourInterval){
						writeInLog(log, IDCode+"    "+res.getString("msgID_Code_was_scanned")+inscanAllowHourInterval+res.getString("msghours_before_"), 2);
					}
					continue;
				}
				if (uniqueItem instanceof UniqueItemPool && uniqueItem.getPoolItem() != 3) {
					uniqueItemPool = (UniqueItemPool) uniqueItem;
					// A pool item at stay 30 without a distribution point counts as already
					// scanned in.
					if(uniqueItemPool.getDistributionPoint() == null && uniqueItem.getStay().getStayNr() == 30){
						writeInLog(log, IDCode+"    "+res.getString("msgAlreadyScanIn"), 2);
						continue;
					}
					if (uniqueItemPool.getDistributionPoint() != null) {
						pdDistributionPoint.loadRelatedInfo(uniqueItemPool.getDistributionPoint());
					}
				} else if (uniqueItem instanceof UniqueItemNonPool) {
					uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
					pdWearerEmployment.loadRelatedInfo(uniqueItemNonPool.getWearerEmployment());
				}
				
				if(uniqueItem.getCustomer()!=null){
				//Initialize customer Default BU ID	
					uniqueItem.getCustomer().setDefaultBU(new BusinessUnit(HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(uniqueItem.getCustomer().getID()))));
					//Initialize customer's delivery days
					uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 2));
					uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
				}
								
				pdProduct.loadInfo(uniqueItem.getProduct());
				ProductListPerCustomer plpc = null;
				if (uniqueItem.getCustomer() != null) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()),uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
				}
				//if product is a model without image then get the image of the parent product
				if (this.plantProcess == null && uniqueItem.getProduct().getImage()==null && uniqueItem.getProduct().isModel()) {
					pdProduct.loadInfo(uniqueItem.getProduct().getParentProduct());
					uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
				}
				determineAndFillRoute(uniqueItem, false, uniqueItem.getLastInScanDate(), plpc,false);
				long pickedUpAtCustomerStayID = appServerCache.getStayID(1, 48, getSession().getLocale());
				// The stay is changed in the database before the scan is made, so the scan carries
				// the new stay and the previous one is kept in prevStay.
				pdUniqueItem.updateStayStatus(uniqueItem.getID(), pickedUpAtCustomerStayID, true);
				uniqueItem.setPrevStay(uniqueItem.getStay());
				uniqueItem.setStay(new Stay(pickedUpAtCustomerStayID));					
				
				//Make Scan for user
				Scan scan = null;
				long transactionTypeID = 75L;
				if(this.plantProcess == null){
					scan = uniqueItem.makeScan(getSession().toUserSession(),transactionTypeID);
				}else{
					scan = uniqueItem.makeScan(null,transactionTypeID);
				}
				scan.setScanTimestamp(scanDate);
				scan.setScanStation(wsCode);
				if (wsCode != null && !"".equals(wsCode) && getSession().getWorkstation() == null) {
					getSession().setWorkstation((Workstation) pdWorkstation.getWorkstation(wsCode));
				}
				// The batch number ties all scans of one stop together. For example, stop 512
				// gives "ONSITE512".
				scan.setBatchnumber("ONSITE"+stopID);
				if (uniqueItem.getUniqueItemRoute() != null) {
					scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
				}
				pdScan.create(scan);
				
//				if onsitesoilscan system setting is not 0, then do an inscan if not just scan
				if(onSiteSoilScan != 0){
					try {
						processInScan(uniqueItem, null, true, null,new Timestamp(scanDate.getTime()), true, null, null,0.0);	
						pdScan.updateScanForOnSiteScan(uniqueItem.getPrimaryID(), getSession().getCurrentBusinessUnit().getID(), scanDate, 1L, stopID, wsCode);
						result = true;
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "Process Import Inscan");
						writeInLog(log, IDCode+"    "+ex.getMessage(), 2);
						continue;
					}
				}else{
					result = true;
				}
				
				writeInLog(log, IDCode+"    OK", 1);
				
			} catch (ScanException ex1) {
				// A ScanException sets result back to false. A later successful item sets it to
				// true again, so the return value reflects the items after the last scan error.
				writeInLog(log, "Error while processing ID Code "+IDCode+". Please check ServerErrorLog file", 3);
				result = false;
			}
		}
		return result;
	}
	
	public void writeInLog(RALogFile log, String msg, int priority){
		if(log != null){
			log.write(msg, priority);
		}
	}
	public boolean onsiteScanListPDF(Plant plant, long stopID, int scanType) throws ServerArchipelException {
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("documentType", 1, Integer.valueOf(13), 9);
			sc.addCondition("PLANT_ID", 1, Long.valueOf(plant.getID()), 9);          
			ArrayList emailSettings = helperService.genericGetAll(sc, EmailSetting.class);
			// Without an email setting of document type 13 for the plant, no PDF is exported and
			// false is returned.
			if (emailSettings == null || emailSettings.isEmpty()) { return false; }
			
			String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH");
			SendReportsFromServer ser = Main.getBean(SendReportsFromServer.class);
			ser.initialize(pdfExportPath,2);
			Stop stop = new Stop(stopID);
			pdStop.load(stop);
			return ser.exportOnsiteScanList(plant, stopID, stop.getCustomer().getNumber(), scanType);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return false;
		}
	}
	
	/**
	 * Process Outscan bulk put up by route
	 * @param uniqueItem, incTimestamp 
	 */
	public void processOutscanBulkPutUpByRoute(UniqueItemPool uniqueItem, boolean incTimestamp) throws ServerArchipelException {
		char countWashesAt = getCountWashesAt();
		long stayOutscanID = appServerCache.getStayID(1, 20, getSession().getLocale());;
		long stayOnShelfID = appServerCache.getStayID(1, 40, getSession().getLocale());
		
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		//get ID from active deliv by cust to get linked route and driving date
		ActiveStockDelivery stockDelivery = null;
		// Delivery counters are touched only when the item is linked to an active stock delivery.
		// A product on the delivery counts as delivered; otherwise the item counts as a
		// substitute.
		if(uniqueItem.getActiveStockDeliveryID() > 0){
			stockDelivery = new ActiveStockDelivery(uniqueItem.getActiveStockDeliveryID());
			pdActiveStockDelivery.load(stockDelivery);
			if(stockDelivery.getProduct()!=null){
				stockDelivery.setQuantityDelivered(stockDelivery.getQuantityDelivered() + 1);
			}else{
				stockDelivery.setQuantitySubstituted(stockDelivery.getQuantitySubstituted() + 1);
			}
			pdActiveStockDelivery.store(stockDelivery);
			//lock stockDelivery for optimistic locking and read again
			POUpdateInfo po = pdActiveStockDelivery.lockAndGetUpdateInfo(stockDelivery);
			stockDelivery.setSystemUserID(po.getSystemUserID());
			stockDelivery.setTimestamp(po.getTimestamp());
			ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
			asdd.setActiveStockDelivery(stockDelivery);
			asdd.setUniqueID(uniqueItem.getPrimaryID());
			asdd.setDetailInfo(1);

			pdActiveStockDeliveryDetail.create(asdd);
		}
		uniqueItem.setActiveStockLocation(null);
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		// An item with a planned out route control goes to the outscan stay (20); otherwise it
		// goes on the shelf (40).
		if(uniqueItem.getUniqueItemRoute().getPlannedOutRouteControl() != null){
			uniqueItem.setStay(new Stay(stayOutscanID));
		}else{
			uniqueItem.setStay(new Stay(stayOnShelfID));
		}
		// Washes are counted at outscan only when the count-washes-at setting is 'O'.
		if (countWashesAt == 'O'){ 
			uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
		} 
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setPlannedDeliveryDate(null);
		// The current distribution point is kept as the last link before it is cleared.
		if(uniqueItem.getDistributionPoint() != null){
			uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
		}
		uniqueItem.setDistributionPoint(null);
		pdUniqueItem.storeInfo(uniqueItem);

		//Make Scan for user
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 9L);
		if(incTimestamp == true){
			// The scan timestamp is pushed 2 seconds ahead so it sorts after scans made in the
			// same moment.
			scan.setScanTimestamp(new Timestamp (System.currentTimeMillis()+2000));
		}
		scan.setWearerEmploymentLink(null);
		scan.setDaysLate(0);
		scan.setQualityGrade(null);
		scan.setReasonCode(null);
		if(stockDelivery!=null){
			scan.setRoute(stockDelivery.getRouteControl().getRoute());
		}
		pdScan.create(scan);
		if(stockDelivery!=null){
			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(stockDelivery.getRouteControl().getRoute());
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(stockDelivery.getRouteControl().getDrivingDate());
		}
		// When no planned out date or route remains, the route record is dropped. ID 0 means it
		// was never stored, so it is only detached. Otherwise it is created under the item's ID or
		// updated.
		if(uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null) {
			if(uniqueItem.getUniqueItemRoute().getID() == 0){
				uniqueItem.setUniqueItemRoute(null);
			}else{
				pdUniqueItemRoute.remove(uniqueItem.getID());
			}
		}else{
			if(uniqueItem.getUniqueItemRoute().getID() == 0){
				uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
				pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
			}else{
				pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
			}
		}
		if(stockDelivery!=null){
			// The packing status is raised to 3 but never lowered.
			if(stockDelivery.getRouteControl().getPackingstatus()<3){
				stockDelivery.getRouteControl().setPackingstatus(3);
			}
//			check if all items for route have been completed 
			boolean routeCompleted = pdActiveStockDelivery.isRouteCompleted(stockDelivery.getRouteControl().getID());
			// When the last item of the route is done, one connected user is released and the
			// route is marked bulk put-up completed.
			if(routeCompleted) {
				stockDelivery.getRouteControl().setNoOfConnectedUsers(stockDelivery.getRouteControl().getNoOfConnectedUsers() - 1);
				stockDelivery.getRouteControl().setBulkPutUpRouteCompleted(true);
			}
			pdRouteControl.store(stockDelivery.getRouteControl());
		}
	}
	/**
	 * Reverses a bulk put-up outscan: the delivery counters go down by one and the detail row is
	 * removed.
	 */
	public void cancelOutscanBulkPutUpByRoute(long activeStockDeliveryID, String primaryID, long uniqueItemID) throws ServerArchipelException, ScanException {
		long stayOnShelfID = appServerCache.getStayID(1, 40, getSession().getLocale());
		
		ActiveStockDelivery stockDelivery = null;
		if(activeStockDeliveryID > 0){
			stockDelivery = new ActiveStockDelivery(activeStockDeliveryID);
			pdActiveStockDelivery.load(stockDelivery);
			if(stockDelivery.getProduct()!=null){
				stockDelivery.setQuantityDelivered(stockDelivery.getQuantityDelivered() - 1);
			}else{
				stockDelivery.setQuantitySubstituted(stockDelivery.getQuantitySubstituted() - 1);
			}
			pdActiveStockDelivery.store(stockDelivery);
			
			pdActiveStockDeliveryDetail.removeActiveStockDetail(primaryID, activeStockDeliveryID);
			pdRouteControl.loadInfo(stockDelivery.getRouteControl());
			if(stockDelivery.getRouteControl().isBulkPutUpRouteCompleted()){
				boolean routeCompleted = true;
				// With invoice generation status 2, a ScanException is thrown. The counter and
				// detail changes above have already been issued by then.
				if(stockDelivery.getRouteControl().getInvoicesGenStatus() == 2){
					pdRoute.load(stockDelivery.getRouteControl().getRoute());
					throw new ScanException(res.getString("errorInvoiceGeneration")+stockDelivery.getRouteControl().getRoute().getRouteNumber()+" "+stockDelivery.getRouteControl().getRoute().getDescription()+" - "+stockDelivery.getRouteControl().getDrivingDate().toString()+". "+res.getString("errorTryAgainLater"));
				}else{
					routeCompleted = pdActiveStockDelivery.isRouteCompleted(stockDelivery.getRouteControl().getID());
				}
				// The completed flag is cleared only if the route is no longer complete after the
				// removal.
				if(!routeCompleted) {
					stockDelivery.getRouteControl().setBulkPutUpRouteCompleted(false);
					pdRouteControl.store(stockDelivery.getRouteControl());
				}
			}
		}
		pdUniqueItemRoute.remove(uniqueItemID);
		UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(getSession().getCurrentBusinessUnit().getID(), primaryID, false, false, false, false);
		//Make Scan for user
		Scan scan = ui.makeScan(getSession().toUserSession(), 0L);
		scan.setQualityGrade(null);
		scan.setReasonCode(null);
		scan.setScanTimestamp(new Timestamp (System.currentTimeMillis()+2000));
		pdScan.create(scan);
		ui.setStay(new Stay(stayOnShelfID));
		pdUniqueItem.storeInfo(ui);
	}
}
