package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSSystemUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private PDPackingNote pdPackingNote;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDStandardDeliveryLine pdStandardDeliveryLine;

	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	private PDProductListPerCustomer pdProductListPerCustomer;
	
	private PDPackingNoteContainer pdPackingNoteContainer;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;



	/**
	 * Generate delivery notes for a bunch of delivery scans
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, long employeeID,
			 List<RouteControl> routeControls,
			 List<CustomerLink> processingCustomers, List<DepartmentLink> processingDepartments,
			 List<DistributionPointLink> processingDistributionPoints, 
			Date deliveryDate,long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, 
			String dialogCode, long internalBusinessUnitId,
			long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, 
			Date deliveryScansReferenceDate, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId,
			int noOfColli,PlantProcess plantProcess)  throws ServerArchipelException {
		
		ArrayList errors = null;
		Session dummySession = null;
		boolean nestedSessionStarted = false;

		try {

			dummySession = getSession();
			// Only the completeness-check dialog with a positive business unit runs under a dummy
			// session built for that unit; every other call nests the current session.
			if("ComplenenessCheckScansAndCounts".equals(dialogCode) && processBU > 0) {
				dummySession = createDummySessionForDeliveryNoteProcessing(processBU);
			 }
			ServerSessionMgr.startNestedSession(dummySession);
			nestedSessionStarted = true;
			DeliveryNoteGenerator dnp =  Main.getBean(DeliveryNoteGenerator.class);		
			PropertiesChecked dnpProp = new PropertiesChecked(null);
			dnpProp.setBooleanProperty("fromBatchDeliveryNote", fromBatchDeliveryNote);
			dnpProp.setProperty("dialogCode", dialogCode);
			dnp.initialize(dnpProp);
			if("GarmentDeliveryNote".equals(dialogCode)) { 
				DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
				buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitId);
				PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
				pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId).setBuDto(buDto);
				DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
				po.setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setNoOfColli(noOfColli).setBuDto(buDto);
				// Invoice-generation processing is switched on only when there is no plant process
				// and exactly one route control. routeControls must not be null on this path, or
				// size() throws.
				if(plantProcess == null && routeControls.size() == 1) { 
					po.setInvoiceGenerationProcessing(true);
				}
				errors = dnp.generateFromDeliveryScans(
						proxyPL, 
						routeControls, 
						processingCustomers,
						processingDepartments,
						processingDistributionPoints,
						deliveryDateSelectionMode,
						finalizePackingNotes,
						plantDepartmentSelection,
						deliveryScansReferenceDate, 
						deliveryPointsPerCustomerId,
						po,
						pnlpo,plantProcess);
			}else {
				DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
				buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitId);
				PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
				pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId).setBjc(bjc)
				.setShowallOutscanSort(showAllInOutscanSort).setBuDto(buDto);
				DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
				po.setNoOfColli(noOfColli).setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setBuDto(buDto);
				
				errors = dnp.generateFromDeliveryScans(
						proxyPL, 
						routeControls, 
						processingCustomers,
						(ArrayList) processingDepartments,
						(ArrayList) processingDistributionPoints,
						customerDeliverypointsToBeProcessed, 
						deliveryDateSelectionMode,
						finalizePackingNotes, 
						plantDepartmentSelection,
						deliveryScansReferenceDate, 
						deliveryPointsPerCustomerId,-1,null,deliveryScans,po,pnlpo);
			}
			boolean hasDispatchCards = systemSettingsAndModulesMgr.hasModule(ABSModules.DISPATCHCARDS);

			// Dispatch cards are printed only with the DISPATCHCARDS module, on a non-Linux OS,
			// with at least one delivery scan, and not for the delivery-lot outscan dialog.
			if (hasDispatchCards &&
					!ABSSystemUtils.isLinuxOS() &&
					deliveryScans != null && 
					!deliveryScans.isEmpty() && 
					!"OutscanDeliveryLot".equals(dialogCode)){
				// A new printer bean is fetched and initialized for each route, so no state from
				// one route control carries into the next.
				for (RouteControl it : routeControls) {
					long routeControlID = it.getID();
					PrintDispatchCardsToTextFile printDispatchCardsToTextFile = Main.getBean(PrintDispatchCardsToTextFile.class);
					printDispatchCardsToTextFile.initialize(deliveryDate);
					printDispatchCardsToTextFile.printDispatchCards(proxyPL, deliveryScans, routeControlID);
				}
			}

			


		}
		catch (Exception e) {

			// errors can still be null here if generation threw before returning, so the list is
			// created before the message is added. The exception is reported, not rethrown, and
			// the caller gets the error list instead.
			if (errors == null) {
				errors = new ArrayList();
			}
			errors.add("Error: " + e.getMessage());

			ExceptionHandlerServer.handle(e);
		}finally {
			// The nested session is ended only when startNestedSession returned, so a failure in
			// getSession or createDummySessionForDeliveryNoteProcessing never ends a session that
			// was never started.
			if (dummySession != null && nestedSessionStarted) {
				ServerSessionMgr.endNestedSession();
			}
		}

		return errors;
	}

	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger proxyPL,PersistentObject pn, Plant plant,  boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException{
		// Without the flag argument, the email status is not updated.
		return processDeliveryNote(proxyPL, pn,plant,  correctionTicket,  onSiteInventory, false);
	}


	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger proxyPL,PersistentObject pn, Plant plant,  boolean correctionTicket, boolean onSiteInventory,
			boolean updateEmailStatus) throws ServerArchipelException{

		try {
			// NOWAIT makes a locked packing note fail at once instead of blocking. Both failure
			// kinds are rethrown with the "locked" message, and the record-changed case also names
			// the user and timestamp from the update info.
			pdPackingNote.checkTimestamp((PackingNote)pn, "NOWAIT");
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked") + " User name : " + ex.getPOUpdateInfo().getSystemUserID() + " at timestamp : " + String.valueOf(ex.getPOUpdateInfo().getTimestamp()), ex);
		} catch (ServerArchipelException sae) {
			throw new ServerArchipelException(getResourceBundle().getString("Packingnote_is_locked"), sae.getOriginalMessage(), sae);
		}
		
		PackingNote packingNote = (PackingNote)pn;
		// The colli count is overwritten and stored only when more than one container is linked.
		// With 0 or 1 container the note keeps its current count.
		long noOfPNContainers = pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(packingNote.getID());
		if(noOfPNContainers > 1) {
			packingNote.setNumberOfColli(noOfPNContainers);
			pdPackingNote.updateNumberOfColli(packingNote);
		}

		PropertiesChecked processingParameters = new PropertiesChecked(null);
		processingParameters.setBooleanProperty("correctionTicket",correctionTicket);
		processingParameters.setBooleanProperty("onSiteInventory",onSiteInventory);
		processingParameters.setBooleanProperty("updateEmailStatus",updateEmailStatus);
		return Main.getBean(PackingNoteProcessor.class).process(proxyPL, pn.getID(), plant, null, processingParameters);
	}

	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID,  long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID,
			boolean fromContract, Timestamp timestamp, Date deliveryDate, int POType, long processBusinessUnitID,   long internalProcBusinessUnitID, boolean checkInvoiceBusinessUnit, 			boolean addToRentalQuantityAdjustment) throws ServerArchipelException{
		
		// The short form passes -1 as the correction reason code and false for the internal
		// calculation flag.
		return addDeliveryNoteLinesForCounting(packingNoteID,  customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID,
				 fromContract, timestamp, deliveryDate, POType, processBusinessUnitID,   internalProcBusinessUnitID, checkInvoiceBusinessUnit, 			addToRentalQuantityAdjustment,-1,false);
		
	}

	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID,  long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID,
			boolean fromContract, Timestamp timestamp, Date deliveryDate, int POType, long processBusinessUnitID,   long internalProcBusinessUnitID, boolean checkInvoiceBusinessUnit, 			boolean addToRentalQuantityAdjustment,long correctionReasonCodeID, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException{
		List<PackingNoteLine> lines = null;

		try {

			// The timestamp is checked only for an existing packing note. With an id of 0 or less
			// there is nothing to compare against.
			if (packingNoteID > 0) {
				try {
					PackingNote pn = new PackingNote(packingNoteID);
					pn.setTimestamp(timestamp);
					pdPackingNote.checkTimestamp(pn);
				} catch (RecordChangedException ex) {
					throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
				}
			}

			lines = pdPackingNoteLine.addDeliveryNoteLinesForCounting(packingNoteID,  customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID,
					 fromContract, deliveryDate, POType, processBusinessUnitID,   internalProcBusinessUnitID, checkInvoiceBusinessUnit, 			addToRentalQuantityAdjustment,correctionReasonCodeID,hasInternalCalcAndOverallUniqueID );
		}

		catch (ServerArchipelException ex) {

			// For an existing note the failure is rethrown. For a new note (id 0 or less) it is
			// swallowed and null is returned, so callers must handle a null list.
			if (packingNoteID > 0) {

				throw ex;
			}
		}

		return lines;
	}


	public void createPackingNoteLinePerDeliverySchemeNoSER(PackingNoteLine pnl, PackingNote pn)throws ServerArchipelException {

		boolean createPnlLinePerDelScheme = false;
		try{
			// If the setting cannot be read, the failure is only logged and the setting counts as
			// false, so no line is created.
			createPnlLinePerDelScheme= systemSettingsAndModulesMgr.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "can not create CREATEPNLLINEPERDELSCHEME");

		}
		if(!createPnlLinePerDelScheme)
			return;
		createPackingNoteLinePerDeliverySchemeNoSER(createPnlLinePerDelScheme,pnl ,pn) ;
	}


	public void createPackingNoteLinePerDeliverySchemeNoSER(boolean createPnlLinePerDelSchemeSysSetting ,PackingNoteLine pnl, PackingNote pn)throws ServerArchipelException {
		if(!createPnlLinePerDelSchemeSysSetting)
			return;
		// The product list is looked up for today's date, not the note's delivery date.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()),pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
		createPackingNoteLinePerDeliverySchemeNoSER(createPnlLinePerDelSchemeSysSetting,plpc,pnl ,pn) ;
	}
	
	public void createPackingNoteLinePerDeliverySchemeNoSER(boolean createPnlLinePerDelSchemeSysSetting ,ProductListPerCustomer plpc,PackingNoteLine pnl,PackingNote pn)throws ServerArchipelException {
		
		if(!createPnlLinePerDelSchemeSysSetting)
			return;
		if(plpc==null)		
			return;
		ArrayList deliveryschemes = null;
		DeliverySchemeProcedures dsProcedures = null;
		// Schemes are loaded only for products that are not a straight even exchange, and the
		// procedures bean is fetched only when schemes were found. A null bean makes the last
		// overload return without creating anything.
		if(!(plpc.isStraightEvenExchange())) {
			deliveryschemes= pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
			if(deliveryschemes!=null) {
				dsProcedures= Main.getBean(DeliverySchemeProcedures.class);
			}
		}	
		createPackingNoteLinePerDeliverySchemeNoSER( dsProcedures, createPnlLinePerDelSchemeSysSetting, deliveryschemes, plpc, pnl, pn);
	
	}
	


	public void createPackingNoteLinePerDeliverySchemeNoSER(DeliverySchemeProcedures dsProcedures,boolean createPnlLinePerDelSchemeSysSetting ,ArrayList deliveryschemes,ProductListPerCustomer plpc,PackingNoteLine pnl,PackingNote pn) {

		if(!createPnlLinePerDelSchemeSysSetting)
			return;
		if(plpc==null)		
			return;
		if(dsProcedures==null)
			return;

		// not an even exchange: link the line to the active delivery scheme, or else the first one
		if(!(plpc.isStraightEvenExchange())) {
			if(deliveryschemes!=null)
			{ 
				Iterator it= deliveryschemes.iterator();
				DeliveryScheme foundDS=null;
				StandardDeliveryLine foundSDL = null;
				// The first scheme active on the note's delivery date wins. If none is active, the
				// first entry is used, so an empty non-null list would throw on get(0).
				while(it.hasNext() && foundDS==null){
					StandardDeliveryLine sdl =(StandardDeliveryLine)it.next();
					DeliveryScheme ds =	sdl.getDeliveryScheme();
					
					if(getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, pn.getDeliveryDate())) {
						foundDS=ds;
						foundSDL = sdl;
					}
				}
				if(foundDS==null){
					foundSDL=(StandardDeliveryLine)deliveryschemes.get(0);
					foundDS=foundSDL.getDeliveryScheme();
				}
				// foundDS can only be null here when the first entry's scheme is null.
				if(foundDS!=null){
					PnLinePerDelSchemeNonSee pnlds = new PnLinePerDelSchemeNonSee();
					pnlds.setPackingNoteLine(pnl);
					pnlds.setDeliveryScheme(foundDS);
					// 'I' flags the new record as an insert for when the line is stored.
					pnlds.setDbFlag('I');
					pnlds.setStartDate(foundSDL.getDateActive());
					pnlds.setDeliveredQty(pnl.getDeliveredAmount());
					// The delivered quantity is copied from the line, and nothing remains to be
					// delivered on this record.
					pnlds.setToBeDeliveredQty(0);
					pnl.addPnLinePerDelSchemeNonSee(pnlds);
				}
			}
		}	
	}

	public void createPackingNoteLinePerDeliveryScheme(PackingNoteLine pnl, PackingNote pn)throws ServerArchipelException {
		// This uses the issue lookup for today's date, not the plain product-list lookup used by
		// the non-SER variant.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(Date.valueOf(LocalDate.now()),pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
		createPackingNoteLinePerDeliveryScheme(plpc,pnl ,pn) ;
	}

	
	public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc,PackingNoteLine pnl, PackingNote pn)throws ServerArchipelException {
		ArrayList deliveryschemes = null;
		if(plpc==null)		
			return;
		// This variant is the mirror image: schemes are loaded only for straight even exchanges,
		// so any other product reaches the next overload with null schemes and nothing is created.
		if((plpc.isStraightEvenExchange())) {
			deliveryschemes= pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
		}
		createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes ,pnl ,pn); 
		
	}

	public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc, ArrayList deliveryschemes ,PackingNoteLine pnl, PackingNote pn){
		
		if(plpc==null)		
			return;
		if((plpc.isStraightEvenExchange()) && deliveryschemes !=null) {// even exchange
			Iterator it= deliveryschemes.iterator();
			DeliveryScheme foundDS=null;
			StandardDeliveryLine foundSDL = null;
			while(it.hasNext() && foundDS==null){
				StandardDeliveryLine sdl =(StandardDeliveryLine)it.next();
				DeliveryScheme ds =	sdl.getDeliveryScheme();
				
				if(getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, pn.getDeliveryDate())) {
					foundDS=ds;
					foundSDL = sdl;
				}
			}
			// As above, when no scheme is active on the delivery date the first entry is used. The
			// list must not be empty.
			if(foundDS==null){
				foundSDL=(StandardDeliveryLine)deliveryschemes.get(0);
				foundDS=foundSDL.getDeliveryScheme();
			}
			PackingNoteLinePerDelScheme pnlds = new PackingNoteLinePerDelScheme();
			pnlds.setPackingNoteLine(pnl);
			pnlds.setDeliveryScheme(foundDS);
			pnlds.setDbFlag('I');
			pnlds.setStartDate(foundSDL.getDateActive());
			pnlds.setDeliveredQty(pnl.getDeliveredAmount());
			pnl.addPackingNoteLinePerDeliveryScheme(pnlds);
		}
	}


	/**
	 * Clears the delivery variation on every rental quantity adjustment linked to the given delivery variation.
	 */

	public void updateRQA(long dvID) throws ServerArchipelException {
		ArrayList allRQAForDV =null;
		RentalQuantityAdjustment rqa = null;
		try
		{
			// If loading the adjustments fails, the error is handled and the method returns
			// without changing anything.
			allRQAForDV= pdRentalQuantityAdjustment.getRQAForDelVar(dvID);
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			allRQAForDV = null;
		}
		if(allRQAForDV!=null) {
			for (int i = 0; i < allRQAForDV.size(); i++) {
				try {
					rqa = (RentalQuantityAdjustment) allRQAForDV.get(i);
					// Each adjustment is reloaded before its delivery variation is cleared, so the
					// store works on current data rather than the list's copy.
					if(rqa!=null)
					{
						pdRentalQuantityAdjustment.load(rqa);
						rqa.setDeliveryVariation(null);
						pdRentalQuantityAdjustment.store(rqa);
					}
				} catch (Exception ex) {
					// On a unique-constraint failure, or an SQLException with error code 1 or -1,
					// the adjustment is not left as is: the fallback updates the rental quantity
					// and nulls the delivery variation in one call. Any other failure is only
					// handled and the loop goes on to the next adjustment.
					if (ex instanceof UniqueConstrainedException || ex instanceof  SQLException &&  (((SQLException)ex).getErrorCode() == 1 || ((SQLException)ex).getErrorCode() == -1)) {
						pdRentalQuantityAdjustment.updateRentalQtyAndSetNullDelVar(rqa);
					}
					else {
						ExceptionHandlerServer.handle(ex);	
					}
				}
			}
		}
	}

}
