package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDUniqueCurtain;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDRegistrationUnit;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * DeliveryService is responsible for all delivery processes and related processes (invoicing).
 */
@Service
public class DeliveryService extends GenericService {

	private PDPackingNote pdPackingNote;
	
	private PDProduct pdProduct;
	
	private PDCustomer pdCustomer;
	
	private PDDepartment pdDepartment;
	
	private PDDistributionPoint pdDistributionPoint;

	private PDStop pdStop;
	
	private PDRouteControl pdRouteControl;

	private PDPackingNoteContainer pdPackingNoteContainer;

	private PDTransportArticle pdTransportArticle;

	private PDCustomerActivities pdCustomerActivities;
	
	private PDDeliveryVariations pdDeliveryVariations;

	private AppServerCache appServerCache;

	private DatabaseSettingsCache databaseSettingsCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private PDRegistrationUnit pdRegistrationUnit;
	
	private PDUniqueCurtain pdUniqueCurtain;
	
	private PDStandardDelivery pdStandardDelivery;
	
	private PDClientDeliveryNote pdClientDeliveryNote;
	
	public int cleanUpDeliveryVariationsSchedulledProcess(long lfromDeliveryDate, long ltoDeliveryDate, long lfromCreationDate,
			long ltoCreationDate, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode,
			long minDistributionPointNo, long maxDistributionPointNo, int status, int quantity, int type, boolean origin1,
			boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6, boolean origin7, boolean origin8,
			boolean origin9, boolean origin10, boolean origin14, int action,boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer, boolean excludeRental) throws ServerArchipelException{
		// Scheduled runs have no progress listener, so null is passed and every log message in the
		// main process is skipped.
		return cleanUpDeliveryVariationsProcess(null, lfromDeliveryDate, ltoDeliveryDate,
				lfromCreationDate, ltoCreationDate, minCustomerNo, maxCustomerNo, minDepartmentCode, maxDepartmentCode, minDistributionPointNo,
				maxDistributionPointNo, status, quantity, type, origin1, origin2, origin3, origin4, origin5, origin6, origin7, 
				origin8, origin9, origin10, origin14, action, onlyCurrentBUForDataHistory, onlyCurrentBUForCustomer, excludeRental);
	}
	
	/**
	 * This is a "clean up" process it is meant to delete unprocessed delivery variations based on parameters given by the user.
	 * 
	 * A delivery variation is created every time there is a difference between the delivery and maximum rental quantities of a product.
	 * 
	 * @param proxyPL
	 * @param lfromDeliveryDate
	 * @param ltoDeliveryDate
	 * @param lfromCreationDate
	 * @param ltoCreationDate
	 * @param minCustomerNo
	 * @param maxCustomerNo
	 * @param minDepartmentCode
	 * @param maxDepartmentCode
	 * @param minDistributionPointNo
	 * @param maxDistributionPointNo
	 * @param status
	 * @param quantity
	 * @param type
	 * @param origin1
	 * @param origin2
	 * @param origin3
	 * @param origin4
	 * @param origin5
	 * @param origin6
	 * @param origin7
	 * @param origin8
	 * @param origin9
	 * @param origin10
	 * @param origin14
	 * @param action
	 * @param onlyCurrentBUForDataHistory
	 * @param onlyCurrentBUForCustomer
	 * @param excludeRental
	 * @return nrRecords
	 * @throws ServerArchipelException 
	 */
	public int cleanUpDeliveryVariationsProcess(ProxyCallbackProgressListenerWithLogger proxyPL, long lfromDeliveryDate, long ltoDeliveryDate, long lfromCreationDate,
			long ltoCreationDate, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode,
			long minDistributionPointNo, long maxDistributionPointNo, int status, int quantity, int type, boolean origin1,
			boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6, boolean origin7, boolean origin8,
			boolean origin9, boolean origin10, boolean origin14, int action,boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer, boolean excludeRental) throws ServerArchipelException{
		// All four bounds arrive as long values and are converted to SQL dates before the query.
		Date fromDeliveryDate = ABSDateUtils.fromLongToDate(lfromDeliveryDate);
		Date toDeliveryDate = ABSDateUtils.fromLongToDate(ltoDeliveryDate);
		Date fromCreationDate = ABSDateUtils.fromLongToDate(lfromCreationDate);
		Date toCreationDate = ABSDateUtils.fromLongToDate(ltoCreationDate);
		int nrRecords = 0;
		String line = "";
		/* Get a collection of DeliveryVariations. */
		ArrayList listDV = pdDeliveryVariations.getCleanUpCollection(fromDeliveryDate, toDeliveryDate, fromCreationDate, toCreationDate, minCustomerNo, 
				maxCustomerNo, minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, status, quantity, type,
				origin1, origin2, origin3, origin4, origin5, origin6, origin7, origin8, origin9, origin10, origin14, 
				onlyCurrentBUForDataHistory, onlyCurrentBUForCustomer); 
		// A null collection means nothing matched; zero is returned and no summary message is
		// written.
		if (listDV != null) {
			Iterator it = listDV.iterator();
			while(it.hasNext()) {
				/* loop through each DeliveryVariation. */
				DeliveryVariations dv = new DeliveryVariations(((Long) it.next()).longValue());
				pdDeliveryVariations.load(dv);
					// When excludeRental is set, variations flagged to update the rental quantity
					// are skipped entirely: they are neither processed, deleted, counted nor
					// logged.
					if(!excludeRental || (excludeRental && !dv.isUpdateRentQty())) {
				pdDistributionPoint.loadInfo(dv.getDistributionPoint());
				pdDepartment.loadInfo(dv.getDistributionPoint().getDepartment());
				pdCustomer.loadInfo(dv.getDistributionPoint().getDepartment().getCustomer());
				pdProduct.loadInfo(dv.getProduct());
				/* Create Rows of Info for Log File. */
				String customerNr = String.valueOf(dv.getDistributionPoint().getDepartment().getCustomer().getNumber());
				while (customerNr.length() < 9) customerNr = " " + customerNr;
				// The customer number is padded to 9 and the distribution point and amount to 6
				// characters, then LeftPad is applied again in the log line so the columns line
				// up.
				String dpNr = String.valueOf(dv.getDistributionPoint().getDistributionPointNumber());
				while (dpNr.length() < 6) dpNr = " " + dpNr;
				String amount = String.valueOf(dv.getAmount());
				while (amount.length() < 6) amount = " " + amount;
				
				// Action 1 marks the variation processed and hands it to
				// updateOtherDVAmountAndDeleteDVORStoreDV; any other action value removes the
				// variation outright.
				if(action == 1) {
					/* *** Mark DeliveryVariations as processed *** */
					dv.setProcessed(true);
					/* update other DV and delete this */
					pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dv,true);
				} else {
					/* *** delete deliveryVariations *** */
					pdDeliveryVariations.remove(dv.getID());
				}
				
				// Counted only for variations that were actually processed or removed; this is the
				// value returned to the caller.
				nrRecords++;
				/* Add Line to Log File. */
				if(proxyPL != null) 
					proxyPL.setMessage(String.valueOf(dv.getDeliveryDate()) + "   " 
							+ String.valueOf(dv.getTimestamp()) + " " 
							+ ABSStringUtils.LeftPad(String.valueOf(customerNr), 12) + "   " 
							+ ABSStringUtils.LeftPad(String.valueOf(dv.getDistributionPoint().getDepartment().getNumber()), 6) 
							+ "     " + ABSStringUtils.LeftPad(String.valueOf(dpNr), 6) 
							+ "  " + ABSStringUtils.LeftPad(dv.getProduct().getCode(), 12) 
							+ "   " + ABSStringUtils.LeftPad(String.valueOf(amount), 8));
			}
				}
			if(proxyPL != null) {
				/* write to logger */
				proxyPL.setMessage(line);
				// This total is the size of the fetched collection, not nrRecords, so it also
				// counts variations skipped by excludeRental.
				proxyPL.setMessage(listDV.size() + " " + getResourceBundle().getString(" proxyPL_Message37")); 
			}
		}
		
		return nrRecords;
	
	}
	
	/**
	 * Create a new packing note for each one of the passed sales orders.
	 * @param callbackObject
	 * @param selectedSalesOrdersDtoList 
	 */
	public void generatePackingNotesFromSalesOrder(CallbackObject callbackObject, List<DTOWorkOrderSalesNotesTable> selectedSalesOrdersDtoList) {
		// A null or empty selection returns at once without starting a progress listener.
		if (selectedSalesOrdersDtoList == null || selectedSalesOrdersDtoList.isEmpty()) {
			return;
		}
		else {
			ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
			try {
				proxyPL.startProcess();				
				for (DTOWorkOrderSalesNotesTable dto : selectedSalesOrdersDtoList) {
					/* Create a new packing note for this sales order */
					WorkOrder wo = genericLoadInfo(dto.getID(), WorkOrder.class);
					DTOWorkOrderSalesNotesTable.fillWoFromDto(dto, wo);
					WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
					// -1 is passed when the work order has no responsible laundry employee.
					long emplID = wo.getRespLaundryEmployee() != null ? wo.getRespLaundryEmployee().getID() : -1;
					wopo.setEmployeeID(emplID).setDeliveryDate(wo.getExpectedCompleteDate()).setWorkOrder(wo)
							.setParcelTracking(wo.getAxaptaVKONr()).setShouldCreatePNWithNewStatus(true);
					generateDeliveryNotesFromWorkOrder(proxyPL,wopo,false);
				}
			} catch (ServerArchipelException sae) {
				ExceptionHandler.handleWithLogOnly(sae, "");
			} finally {
				proxyPL.endProcess(getSession());
			}
		}
	}

	/**
	 * This method will process the unique curtains and will create the corresponding package note containers.
	 * @param idCode
	 * @return unique curtain DTO
	 * @throws ServerArchipelException 
	 */
	public UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException {
		/* find unique curtain by barcode */
		UniqueCurtain uc = pdUniqueCurtain.getCurtain(idCode);
		// An unknown barcode yields null rather than an exception.
		if(uc == null) return null;
		
		boolean isAlreadyScanned = false;
		// An existing packing note is reused, so repeated scans of one curtain land on the same
		// note.
		PackingNote pn = pdPackingNote.getPackingNoteForUniqueCurtain(uc);
		if (pn == null) {
			/* create the package note and the package node container */
			pn = createPackingNoteForUniqueCurtain(uc);
		} else {
			/* search for a packing note container that is associated with a unique curtain and a packing note */ 
			if (pdPackingNoteContainer.isCurtainAlreadyScannedOnPackingNote(pn.getID(), uc.getID())) {
				isAlreadyScanned = true;
			} else {
			/* there is no container created, so we will create one */
				createPackingNoteContainerForUniqueCurtain(uc, pn);
			}
		}
		if (!isAlreadyScanned) {
			// The curtain is reloaded after the outscan so the returned DTO reflects the stored
			// state.
			pdUniqueCurtain.processOutscan(uc.getID(), -1L);
			/* reload the unique curtain after the outscan */
			pdUniqueCurtain.load(uc);
		}
		
		UniqueCurtainDTOForOutscan usPO = new UniqueCurtainDTOForOutscan();
		usPO.setAlreadyScanned(isAlreadyScanned);
		usPO.setUniqueCurtain(uc);
		usPO.setPackingNote(pn);

		return usPO;
	}

	/**
	 * method that creates packing note based on unique curtain
	 * @param uniqueCurtain
	 * @return created packing note for unique curtain
	 * @throws ServerArchipelException
	 */
	private PackingNote createPackingNoteForUniqueCurtain(UniqueCurtain uniqueCurtain) throws ServerArchipelException {
		PackingNote pn = new PackingNote();
		
		pn.setEmployee(getSession().getSysUserProfile().getEmployee());
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(Date.valueOf(LocalDate.now()));
		pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));
		pn.setRemark(uniqueCurtain.getDistributionPoint().getRemarkOnDeliveryNote());
		pn.setDistributionPoint(uniqueCurtain.getDistributionPoint());
		pn.setDeliveryPoint(uniqueCurtain.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession(false, null));
		StandardDelivery stdDelivery = null;
		// A positive ID means a standard delivery exists for the distribution point; otherwise the
		// default transport article is used.
		long standardDeliveryID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(uniqueCurtain.getDistributionPoint().getID());
		
		if(standardDeliveryID > 0) {
			stdDelivery = new StandardDelivery(standardDeliveryID);
			pdStandardDelivery.loadInfo(stdDelivery);
		}
		pn.setTransportArticle(stdDelivery!=null?stdDelivery.getTransportArticle():pdTransportArticle.getDefaultTransportArticle());
		pn.setProcessBU(uniqueCurtain.getBusinessUnit());
		List<CustomerActivities> customerActivities = pdCustomerActivities.getCustomerActivitiesForUniqueCurtain(uniqueCurtain.getPrimaryID());
		// Only the first customer activity is consulted; if it is absent or has no internal
		// processing business unit, the session's current unit is used. The invoice unit below
		// follows the same rule.
		pn.setInternalProcessingBU(!customerActivities.isEmpty() && customerActivities.get(0).getInternalProcessingBU() != null ? customerActivities.get(0).getInternalProcessingBU() : getSession().getCurrentBusinessUnit());
		// The delivery date is the customer's next delivery date from today; it is also used for
		// the stop, the route control, the original date and the end date for use.
		Date deliveryDate = customerService.getNextDeliveryDateForCustomer(uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().getID(), Date.valueOf(LocalDate.now()));
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		RouteStop routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().getID(), pn.getDeliveryPoint().getID());
		// pn.getCustomer() must resolve from the distribution point set above, otherwise this call
		// fails.
		Stop stop = pdStop.getStopForCustomerForDate(pn.getCustomer().getID(), deliveryDate);
		
		if (routeStop != null) {
			pn.setRoute(routeStop.getRoute());
		}
		
		pn.setStop(stop);
		pn.setCleanReturn(false);
		pn.setSequenceNumber((byte)1);
		pn.setOccupancy((short)0);
		pn.setInvoiceBU(!customerActivities.isEmpty() && customerActivities.get(0).getInvoiceBusinessUnit() != null ? customerActivities.get(0).getInvoiceBusinessUnit(): getSession().getCurrentBusinessUnit()); 
		pn.setOrigin(17);
		// A route control is looked up only when a route stop supplied a route.
		if(pn.getRoute() != null) {
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), deliveryDate);
			pn.setRouteControl(rc);
		}
		pn.setOriginalDate(deliveryDate);
		pn.setDeliveryDate(deliveryDate);
		pn.setEndDateForUse(deliveryDate);
		// The note appears on the invoice appendix only when the customer suppresses batch
		// printing of delivery notes and the company short name matches the BDE code.
		pn.setShowOnInvoiceAppendix(uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().isSuppressPrintDelNoteBatch() && CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()));
		pn.setSystemUserID(getSession().getSysUserProfile().getID());
		pn.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		
		/* save new packing note */
		pdPackingNote.create(pn);
		
		// The container is created after the note is stored, because it needs the note's ID.
		createPackingNoteContainerForUniqueCurtain(uniqueCurtain, pn);
		
		return pn;
	}

	/**
	 * This method will create a PackingNoteContainer based on registered unique curtain
	 * @param uniqueCurtain
	 * @param pn
	 * @return created packing note container
	 * @throws ServerArchipelException
	 */
	private PackingNoteContainer createPackingNoteContainerForUniqueCurtain(UniqueCurtain uniqueCurtain, PackingNote pn) throws ServerArchipelException {
		// The note is reloaded so its ID and data are current before the container refers to it.
		pdPackingNote.loadInfo(pn);
		pdRegistrationUnit.load(uniqueCurtain.getWeighingCategory().getRegistrationUnit());
		int decimals = uniqueCurtain.getWeighingCategory().getRegistrationUnit().getDecimals();
		PackingNoteContainer pnc = new PackingNoteContainer();
		pnc.setPackingNoteID(pn.getID());
		pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pn.getID()));
		pnc.setWeighingCategory(uniqueCurtain.getWeighingCategory());
		pnc.setTareWeight(0.0);
		
		// Area-charged categories with extra input store the area in square metres as gross
		// weight; for example 200 x 150 gives 30000 x 0.0001 = 3.0, rounded to the unit's decimals
		// unless the special rounding setting is 1.
		if (uniqueCurtain.getWeighingCategory().isExtraInput() && uniqueCurtain.getWeighingCategory().getChargeUnit() == 1) {
			pnc.setSpecialQuantity(1);
			int roundingMethodSetting = systemSettingsAndModulesMgr.getIntSettingValue("ROUNDINGMETHODSPECIALWCPC");
			if(roundingMethodSetting == 1){
				pnc.setGrossWeight(ABSNumberUtils.roundingMethodSpecialWCPC((uniqueCurtain.getLength() * uniqueCurtain.getWidth()) * 0.0001));
			}else{
				pnc.setGrossWeight(ABSNumberUtils.round((uniqueCurtain.getLength() * uniqueCurtain.getWidth()) * 0.0001, decimals));
			}
			pnc.setSpecialLength(uniqueCurtain.getLength());
			pnc.setSpecialWidth(uniqueCurtain.getWidth());
		} else if (uniqueCurtain.getWeighingCategory().getChargeUnit() == 2) {
			pnc.setSpecialQuantity(1);
			pnc.setSpecialLength(-999);
			pnc.setSpecialWidth(-999);
			pnc.setGrossWeight(1.0);
		} else {
			// -999 marks the special fields as unused; the curtain's own weight is billed.
			pnc.setSpecialQuantity(-999);
			pnc.setSpecialLength(-999);
			pnc.setSpecialWidth(-999);
			pnc.setGrossWeight(uniqueCurtain.getWeight());
		}
		pnc.setWeightDecimals(decimals);
		pnc.setSoilPortion(0.0);
		pnc.setWeighingSequencenr(null);
		pnc.setWeighingTimestamp(null);
		pnc.setUniqueCurtain(uniqueCurtain);
		pnc.setCutainScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		
		/* save new package note container */
		pdPackingNoteContainer.create(pnc);
		return pnc;
	}

	public void createCorrectionNote(PackingNote correctionNote) throws ServerArchipelException {
		// The original date of a correction note is always today, set before the pre-create
		// actions run.
		correctionNote.setOriginalDate(Date.valueOf(LocalDate.now()));
		pdPackingNote.actionsBeforeCreateCorrectionNote(correctionNote);

		correctionNote.getAllPackingNoteLines()
			.forEach(correctionNoteLine ->
				configureCorrectionNoteLineBeforeCreation(correctionNote, correctionNoteLine)
		);

		pdPackingNote.create(correctionNote);
	}

	private static void configureCorrectionNoteLineBeforeCreation(PackingNote correctionNote, PackingNoteLine correctionNoteLine) {
		// Every line is marked 'I' and linked to the correction note so it is inserted together
		// with the note.
		correctionNoteLine.setDbFlag('I');
		correctionNoteLine.setPackingNote(correctionNote);
	}

	public List<PackingNote> checkConsignmentNotesForPrinting(List<PackingNote> pnList) throws ServerArchipelException{
		ArrayList<PackingNote> pnForPrint = new ArrayList<>();
		List<Long> packNoteforConsignmentFound = new ArrayList<>();
		// Only notes with origin 0, 2 or 22 are checked; all others are dropped from the result.
		List<PackingNote> pnListToProcess = pnList.stream().filter(pn -> pn.getOrigin() == 0 
																		|| pn.getOrigin() == 2 
																		|| pn.getOrigin() == 22).collect(Collectors.toList());
		for(PackingNote pn: pnListToProcess) {
			// IDs of notes already found incomplete are passed into later checks. At consignment
			// level 4 the check is narrowed to the note's reference number.
			boolean isAllPNCompleted = !pdPackingNote.existOtherPNNotCompleted(pn.getID(), packNoteforConsignmentFound,
					pn.getCustomer().getConsignmentNoteLevel() == 4? pn.getReferenceNumber(): null);
			if(isAllPNCompleted)
			{
				pnForPrint.add(pn);
			}else {
				packNoteforConsignmentFound.add(pn.getID());
			}
		}
		return pnForPrint;
	}
	
	public void assignPackingNotesToRC(RouteControl routeControl, List<PackingNote> packingNotes, InvoiceLogger invoiceLogger) throws ServerArchipelException {
		final ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res", getSession().getLocale());
		writeMessageInInvoiceLog(res.getString("msgStart_Assign_not_linked"), invoiceLogger);
		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
		for (PackingNote packingNote : packingNotes) {
			try {
				pdStop.loadInfo(packingNote.getStop());
				packingNote.getStop().setRouteControl(routeControl);
				// A stop with services set to 1 is reset to 0 and stored before the note is linked
				// to it.
				if (packingNote.getStop().getServices() == 1) {
					packingNote.getStop().setServices(0);
					pdStop.store(packingNote.getStop());
				}
				pdPackingNote.updatePackingNoteWithStopForDelivery(packingNote.getID(), packingNote.getStop());
				if(hasRESIDENTDELNOTE) {
					long origin = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ORIGIN", packingNote.getID());
					// With the resident delivery note module, client delivery notes are moved to
					// the stop only for packing notes of origin 13.
					if(origin == 13L) {
						pdClientDeliveryNote.updateAllCDNsBelongingToPN(packingNote.getStop(), packingNote.getID());
					}
				}
				writeMessageInInvoiceLog(createAssignNotLinkedMessageLine(res, packingNote), invoiceLogger);
			}catch (ServerArchipelException ex) {
				String originalMessage = "";
				if (ex.getOriginalMessage() != null){
					// Brackets, dots and newlines become spaces, and the text is cut by substr(…,
					// 10) before it is logged.
					originalMessage = ABSStringUtils.substr(ex.getOriginalMessage().replaceAll("[(\\).\n]", " "),10);
				}
				writeErrorMessageInInvoiceLog("\tError " + ex.getMessage() + " " + originalMessage.toUpperCase(), invoiceLogger);
				// The error is rethrown after logging, so later notes are not assigned and the
				// route control is not updated.
				throw ex;
			}
		}
		/* reload the route control and update its packing status */
		pdRouteControl.loadInfo(routeControl);
		pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(routeControl, true);
		writeMessageInInvoiceLog(res.getString("msgFinish_Assign_not_linked"), invoiceLogger);
	}
}
