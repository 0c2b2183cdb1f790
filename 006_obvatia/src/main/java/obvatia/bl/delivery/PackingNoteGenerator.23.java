package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dto.DTONumber2;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.Serializable;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Processes packing notes into delivery notes, updating statuses, logging progress messages
 * and collecting the consignment notes to be printed.
 */
@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	private ABSResourceBundle res;
	/**
	 * The session is captured when the bean is created. The prototype scope gives every request a
	 * new instance bound to its current session.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	
	private DeliveryService deliveryService;
	
	private PDPackingNote pdPackingNote;
	private PDRouteControl pdRouteControl;
	private PDStatus pdStatus;
	private PDCleanroomBatch pdCleanroomBatch;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Processes a set of {@link PackingNote} references and generates {@link DeliveryNote}.
	 * 
	 * @param pl the callback, to log some information of the process
	 * @param oPackingNotes a list of packing notes to process into {@link DeliveryNote}
	 * @param plant the plant on which context the process is done
	 * @param correctOnSiteInventory
	 * @param dialogCode
	 * @param employeeID
	 * @param webServiceLogID 
	 * @return the consignment notes to be printed
	 * @throws ServerArchipelException
	 */
	public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> oPackingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode, long employeeID, long webServiceLogID) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = getProcessDeliveryNotesLogFile(pl, dialogCode, webServiceLogID);
		// refresh rc list
		ArrayList<Long> rcList= new ArrayList<Long>();
		ArrayList<ConsignmentNote> consNotesToBePrinted = new ArrayList<ConsignmentNote>();
		// refresh allowDeliveryBeforeCutoff
		int allowDeliveryBeforeCutOff = 0;
		try {
			// If reading the setting fails, the error is only logged and the value stays 0. With
			// 0, every cut-off date check in processPackingNote is skipped.
			allowDeliveryBeforeCutOff = systemSettingsAndModulesMgr.getIntSettingValue("ALLOWDELIVERYBEFORECUTOFF");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		try {
			proxyPL.startProcess();
			
			// set the determinate progressbar and how many objects can be counted by it
			proxyPL.setNoOfUnitsBar(oPackingNotes.size());
			
			// saving status for the caching
			Status statusPrinted = deliveryService.getStatus("PN", "30");
			// The printed status is loaded once here and reused for every note that gets set to
			// printed.
			pdStatus.loadInfo(statusPrinted);
			Status statusCancelled = deliveryService.getStatus("PN", "40"); 
			proxyPL.setMessage("\r\n");
			if (!oPackingNotes.isEmpty() && oPackingNotes.get(0) instanceof PackingNote
					&& ((PackingNote) oPackingNotes.get(0)).getRoute() != null) {
				proxyPL.setMessage(MessageFormat.format(res.getString("Process_Route_Control_Date"),
						((PackingNote) oPackingNotes.get(0)).getRoute().getRouteNumber(),
						ABSDateUtils.getDefaultDateFormat().format(((PackingNote) oPackingNotes.get(0)).getDeliveryDate())));
			}
			proxyPL.setMessage(MessageFormat.format(res.getString("msgPlantCode"), plant.getCode()));
			// The widths used here (20, 25, 10, 10, 20, 20, 20) define the columns that outputMsg
			// lines are expected to line up with.
			proxyPL.setMessage(ABSStringUtils.rightPad(res.getString("Note"), 20, ' ') 
					+ ABSStringUtils.rightPad(res.getString("Customer"), 25, ' ') 
					+ ABSStringUtils.rightPad(res.getString("Deptnr"), 10, ' ')
					+ ABSStringUtils.rightPad(res.getString("CPnr"), 10, ' ')
					+ ABSStringUtils.rightPad(res.getString("Delivery_date"), 20, ' ')
					+ ABSStringUtils.rightPad(res.getString("Old_Status"), 20, ' ')
					+ ABSStringUtils.rightPad(res.getString("New_Status"), 20, ' '));
			
			Iterator<?> itPackingNotes = oPackingNotes.iterator();			
			int processed = 0;
			int errors = 0;
			boolean doCommit = true;
			Object pnObj = null;
			
			// ExportDeliveryNotes
			ExportDeliveryNoteToCSV exporter = null;
			ArrayList notesToExport = null;
			boolean hasExportDelNoteInfo = systemSettingsAndModulesMgr.hasModule(ABSModules.EXPORTDELNOTEINFO);
			if (hasExportDelNoteInfo) {
				exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
				exporter.initialize(null, proxyPL);
				notesToExport = new ArrayList();
				// A single placeholder slot is added so that each exported note can replace
				// element 0 with set(0, id). The exporter is then always handed a one-element
				// list.
				notesToExport.add(null);
			}
			
			// test if module LCTTRANSACTIONS is enabled, then instanciate the class that will generate the csv file
			ExportLCTTransactions exportLCTTrans = null;
			boolean hasLCTTransactions = systemSettingsAndModulesMgr.hasModule(ABSModules.LCTTRANSACTIONS);
			if (hasLCTTransactions) {
				exportLCTTrans = Main.getBean(ExportLCTTransactions.class);
			}
			
			boolean hasCleanroomBatches =  systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);
			int checkOpenCrbInProcessDN = systemSettingsAndModulesMgr.getIntSettingValue("CHECKOPENCRBINPROCESSDN");
			
			// preload translations
			String statusPN = res.getString("Packingnote1");
			// The status text is cut to 20 characters to fit the 20-wide column of the header
			// printed above.
			if(statusPN.length() > 20){
				statusPN = statusPN.substring(0, 20);
			}
			
			// process PN
			DTONumber2 result = new DTONumber2(doCommit ? 1L : -1L, processed, errors, "");
			while(itPackingNotes.hasNext()){
				pnObj = itPackingNotes.next();
				try {
					// The call goes through the proxy so that the @AbsTransactional settings of
					// processPackingNote take effect. A direct this-call would skip them, and
					// every note would no longer commit or roll back on its own.
					runThroughProxy(this).processPackingNote(pnObj, proxyPL, rcList, consNotesToBePrinted, exporter,
							notesToExport, statusCancelled, statusPrinted, statusPN, oPackingNotes, allowDeliveryBeforeCutOff,
							checkOpenCrbInProcessDN, plant, exportLCTTrans, hasCleanroomBatches, correctOnSiteInventory, result);
				} catch (TransactionShouldNotBeCommittedException e) {
					// Do nothing: the exception and its cause are already logged.
				} catch (ServerArchipelException ex){
					ExceptionHandlerServer.addToLogOnly("An exception has occurred while generating packing notes: " + ex.getMessage());
				}
			}				

			proxyPL.setMessage(result.getNumber() + " " + res.getString("notes_processed") + "," + result.getNumber2() + " " + res.getString("errors") + ".");
			// Update the route control status
			if(result.getID() > 0){
				runThroughProxy(this).updateStatusOfPackingNoteList(rcList);
				runThroughProxy(this).updateEmpWhenRequiredAtProcessDn(oPackingNotes,employeeID);
			} else {
				runThroughProxy(this).updateStatusOfPackingNoteList(rcList);
			}

			return consNotesToBePrinted;
		} catch (Exception e) {		
			proxyPL.setMessage(res.getString("msgFailed_to_process_deliverynotes") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close progress bar
			proxyPL.endProcess(session);
		}

		return consNotesToBePrinted;
	}
	
	

	/**
	 * Updates the employees of the given packing notes where required when processing delivery notes.
	 * @param oPackingNotes
	 * @param employeeID
	 */
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateEmpWhenRequiredAtProcessDn (List<?> oPackingNotes, long employeeID)
			throws ServerArchipelException {
		
		deliveryService.updateEmpWhenRequiredAtProcessDn(oPackingNotes,employeeID);
	}
	
	

	/**
	 * Creates the progress listener with logger used while processing delivery notes.
	 * 
	 * @return the progress listener
	 * @throws ServerArchipelException 
	 */
	private ProxyCallbackProgressListenerWithLogger getProcessDeliveryNotesLogFile
		(CallbackObject pl, String dialogCode, long webServiceLogID) throws ServerArchipelException {
		
		// The log name depends on the calling dialog
		String logName = "ProcessDeliveryNotesFromRestService".equals(dialogCode) ?
				dialogCode : "ProcessDeliveryNotes";
		
		// Create a proxy
		ProxyCallbackProgressListenerWithLogger proxyPL;
		// A positive web service log ID makes the listener log against that entry. Otherwise it
		// logs under the dialog code.
		if (webServiceLogID > 0) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, webServiceLogID,
					logName, session, false);
		}
		else {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, logName,
					session, true);
		}
		return proxyPL;
	}
	
	/**
	 * Updates the status of route controls involved in generating the given PN list. The update is committed.
	 * 
	 * @param rcList the list of IDs of route controls to update
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void updateStatusOfPackingNoteList(List<Long> rcList)
			throws ServerArchipelException {
		// An empty list skips the database call entirely.
		if (!rcList.isEmpty()) {
			pdRouteControl.updatePackingStatusAfterPNProcessing((ArrayList<Long>) rcList);
		}
	}
	
	
	/**
	 * Processes a packing note. A bunch of packing notes can be processed this way, but each requires a commit, so this method handles only one.
	 * This method does NOT update the route control status! The caller is responsible of updating it.
	 * 
	 * @param pnObj the packing note to process
	 * @param proxyPL the proxy progress listener
	 * @param rcList -->SIDE EFFECT! a list of route controls to update later
	 * @param consNotesToBePrinted -->SIDE EFFECT! a list of consignment notes to print
	 * @param exporter the delivery note exporter used by the main method
	 * @param notesToExport the IDs of the delivery notes to export used by the main method
	 * @param statusCancelled
	 * @param statusPrinted
	 * @param statusPN
	 * @param oPackingNotes
	 * @param allowDeliveryBeforeCutOff
	 * @param checkOpenCrbInProcessDN
	 * @param plant
	 * @param exportLCTTrans
	 * @param hasCleanroomBatches
	 * @param correctOnSiteInventory
	 * @param result the result of the process. WARNING! May be updated with -1
	 * @throws TransactionShouldNotBeCommittedException
	 *
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void processPackingNote(Object pnObj,
			ProxyCallbackProgressListenerWithLogger proxyPL,
			List<Long> rcList,
			List<ConsignmentNote> consNotesToBePrinted,
			ExportDeliveryNoteToCSV exporter,
			List<Long> notesToExport,
			Status statusCancelled,
			Status statusPrinted,
			String statusPN,
			List<?> oPackingNotes,
			int allowDeliveryBeforeCutOff,
			int checkOpenCrbInProcessDN,
			Plant plant,
			ExportLCTTransactions exportLCTTrans,
			boolean hasCleanroomBatches,
			boolean correctOnSiteInventory,
			DTONumber2 result
			) throws ServerArchipelException {
		
		boolean hasEXPORTDELNOTEINFO = false;
		boolean hasLCTTRANSACTIONS = false;
		PackingNote pn=null;
		String statusCode="";
		
		// Object caching is started for this note's transaction, so objects loaded while
		// processing this note are cached.
		Transaction.startCaching(CacheManager.OBJECTS);
		// initialize
		result.setID(1);
		
		// load PN
		try {		
			if(pnObj instanceof DTOPackingNote){
				pn = new PackingNote(((DTOPackingNote) pnObj).getID());
				pn.setOrigin(((DTOPackingNote)pnObj).getOrigin());
				statusCode = ((DTOPackingNote) pnObj).getStatusCode();
				pn.setTimestamp(((DTOPackingNote) pnObj).getTimestamp());
			} else if (pnObj instanceof PackingNoteVO){
				pn = new PackingNote(((PackingNoteVO) pnObj).getID());
				pn.setOrigin(((PackingNoteVO)pnObj).getOrigin());
				statusCode = ((PackingNoteVO) pnObj).getStatusCode();
				pn.setTimestamp(((PackingNoteVO) pnObj).getTimestamp());
			} else if (pnObj instanceof PackingNote){
				pn = (PackingNote)pnObj;
				statusCode = ((PackingNote) pnObj).getStatus().getCode();
				pn.setOrigin(((PackingNote) pnObj).getOrigin());
				pn.setTimestamp(((PackingNote)pnObj).getTimestamp());
				pn.setNoteNumber(((PackingNote)pnObj).getNoteNumber());
			}
		
			// the export modules only apply to notes that are not of origin 11 or 12
			if (pn.getOrigin() != 12 && pn.getOrigin() != 11) {
				hasEXPORTDELNOTEINFO = systemSettingsAndModulesMgr.hasModule(ABSModules.EXPORTDELNOTEINFO);
				hasLCTTRANSACTIONS = systemSettingsAndModulesMgr.hasModule(ABSModules.LCTTRANSACTIONS);
			}

			if (pn.isShouldRestoreDeliveryVariations()) {
				Main.getBean(DeliveryNoteCanceller.class).restoreDeliveryVariations(null, pn);
			}

			// cancelled
			if(statusCode.equals("40")){
				outputMsg(proxyPL, pn, statusPN, res.getString("msgCancelled"));
				proxyPL.incrementBar();
				pdPackingNote.updatePackingNoteStatus(pn.getID(), statusCancelled.getID());
				
				updateStatusOfRouteControlAfterProcessingNote(pn);
				generateConsignmentNotes(proxyPL, pnObj, pn, consNotesToBePrinted);
				incrementProcessedPackingNotes(result);
				return;
			}
			// printed
			if(statusCode.equals("30")){
				proxyPL.incrementBar();
				updateStatusOfRouteControlAfterProcessingNote(pn);
				incrementProcessedPackingNotes(result);				
				return;
			}
			// lock PN and workstation
			Workstation processingWorkstation = pdPackingNote.getInProcessAtWorkstation(pn.getID(), session.getWorkstation().getID());
			// The note is skipped when another workstation already has it in process. The same
			// workstation may process it again.
			if(processingWorkstation != null && session.getWorkstation().getID() != processingWorkstation.getID()){
				if(proxyPL != null){
					proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgPackingDeliveryNote") + " " + pn.getNoteNumber() + " " + res.getString("msgIsProcessedByWorkstation")
							+ " " + processingWorkstation.getCode() + " " + processingWorkstation.getDescription() + ". " + res.getString("msgProcessNotAllowed"));
					proxyPL.incrementBar();
				}
				return;
			}

			if (hasEXPORTDELNOTEINFO) {
				proxyPL.setMessage("packing note no = " + ABSStringUtils.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') + ", timestamp of the packingnote = " + ABSStringUtils.rightPad(String.valueOf(pn.getTimestamp()),20,' '));
				proxyPL.setMessage(ABSStringUtils.rightPad(res.getString("Note"), 20, ' ') 
						+ ABSStringUtils.rightPad(res.getString("Customer"), 25, ' ') 
						+ ABSStringUtils.rightPad(res.getString("Deptnr"), 10, ' ')
						+ ABSStringUtils.rightPad(res.getString("CPnr"), 10, ' ')
						+ ABSStringUtils.rightPad(res.getString("Delivery_date"), 20, ' ')
						+ ABSStringUtils.rightPad(res.getString("Old_Status"), 20, ' ')
						+ ABSStringUtils.rightPad(res.getString("New_Status"), 20, ' '));
			}
		} catch (ServerArchipelException | ProcessCancelledException e){
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgFailLoadPN"));
		}

		String status = statusCode.equals("10") ? res.getString("Packingnote1") : res.getString("In_Progress");
		
		try {
			// Cutoff date check
			if(pnObj instanceof PackingNote){
				// The cut-off check only runs for full PackingNote objects and only when more than
				// one note was selected. A single note, or a DTO or VO input, is never checked
				// against the cut-off.
				if(oPackingNotes.size() > 1 && allowDeliveryBeforeCutOff > 0){ // when PN processed by multi select
					Date oldestCutoffDate = pdPackingNote.getOldestCutoffDate(pn.getID());
					// A delivery date on or before the oldest cut-off date counts as "before
					// cutoff": compareSQLDates <= 0. Mode 1 only logs it. Mode 2 rejects the note
					// unless the customer has direct inventory deliveries. Mode 3 rejects it only
					// when the customer lacks them. Customers with direct inventory deliveries in
					// modes 1 and 2 fall through with no message at all.
					if(allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null && ABSDateUtils.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate)<=0){ // if the delivery date is not after the oldest cutoff
						// Case When allowDeliveryBeforeCutOff == 1 then PN could be processed despite of being before cutoff date, but log should be added listing those PN
						if(allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries()){
							if(proxyPL != null){
								proxyPL.setMessage(res.getString("msgCutOffDateLog") + ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
							}
						}
						// Case When allowDeliveryBeforeCutOff == 2 then PN could be processed if it is not before any linked cutoff date.
						// If it is before any linked cut-off date Packing Note should not be processed  and log should be added listing those PN
						else if(allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries()){
							if(proxyPL != null){
								proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " 
										+ ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
								proxyPL.incrementBar();
							}
							return;
						}
						// Case When allowDeliveryBeforeCutOff == 3 then PN could be processed only if the customer has direct inventory deliveries, and a log is added
						else if(allowDeliveryBeforeCutOff == 3){
							// Packing Note should not be processed if the customer has no direct inventory deliveries; log should be added listing those PN
							if(!pn.getCustomer().isDirectInvDeliveries()){
								if(proxyPL != null){
									proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " 
											+ ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
									proxyPL.incrementBar();
								}
								return;
							}else{ // Packing Note is allowed to continue processing and log should be added listing those PN
								if(proxyPL != null){
									proxyPL.setMessage(res.getString("msgCutOffDateLog") + ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
								}
							}
						}
					}
				}
			}
			
			if(proxyPL != null && pnObj instanceof PackingNote){
				// The open cleanroom batch check also applies only to multi-select PackingNote
				// input with a progress listener. Setting 1 only warns. Setting 2 skips the note.
				// Any other positive value does nothing.
				if(oPackingNotes.size() > 1 && hasCleanroomBatches && checkOpenCrbInProcessDN > 0){ // when PN processed by multi select
					String openCRBforPN = pdCleanroomBatch.getOpenCRBforPN(pn.getID()); 
					// An empty string means no open batch was found for the note.
					if(!"".equals(openCRBforPN)){
						if(checkOpenCrbInProcessDN == 1){
							proxyPL.setMessage(res.getString("msgWarning") + " " + res.getString("msgOpenCleanroomBatch1") + " " + openCRBforPN + " " + res.getString("msgOpenCleanroomBatch2"));
						}else if(checkOpenCrbInProcessDN == 2){
							proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgOpenCleanroomBatch1") + " " + openCRBforPN + " " + res.getString("msgOpenCleanroomBatch3")); 
							proxyPL.incrementBar();
							return;
						}
					}
				}
			}
			
			// Origin 16 notes are processed as customer delivery notes. A failure there is
			// swallowed and only marks the result with -1, which causes the rollback at the end of
			// this method.
			if(pn.getOrigin() == 16){
				// Process customer delivery note
				try {
					deliveryService.processCustomerDeliveryNote(pn, plant, false, true);
				} catch (Exception e) {
					result.setID(-1);
				}
			} else {
				boolean isOnSiteInventory =true;
				// Only origin 3 uses the caller's correctOnSiteInventory flag. All other origins
				// pass true.
				if(pn.getOrigin() == 3){
				    isOnSiteInventory=correctOnSiteInventory;  
				}
				pn = deliveryService.processDeliveryNote(proxyPL, pn, plant, (pn.getOrigin() == 3), isOnSiteInventory);
			}
			
			// add RC id to a list of RC that should be updated
			if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0 && !rcList.contains(pn.getRouteControl().getID()) ) {
				long RouteControlID = pn.getRouteControl().getID();
				rcList.add(RouteControlID);
				proxyPL.setRouteControlID(RouteControlID);
			}
			
			pn.setStatus(statusPrinted); // (Printed)
			proxyPL.addProcessedObject(pn.createVO());
			// saving status for the caching
			if(status.length() > 20){
				status = status.substring(0, 20);
			}
			outputMsg(proxyPL, pn, status, res.getString("Processed"));
			
			incrementProcessedPackingNotes(result);
			
			// generate consignment notes
			generateConsignmentNotes(proxyPL, pnObj, pn, consNotesToBePrinted);
			
			// only if the ExportDeliveryNotes module is enabled 
			if(hasEXPORTDELNOTEINFO && pn.getCustomer().isExportDelNoteInfo()){
				// This replaces the placeholder added by the caller. It relies on notesToExport
				// holding exactly one element.
				notesToExport.set(0, pn.getID());
				exporter.setPackingNoteIDs(notesToExport);
				exporter.startExport();				
			}
			
			// check if module LCTTRANSACTIONS is enabled, then generate the LCTTransactions csv file
			if (hasLCTTRANSACTIONS && pn.getCustomer().getSearchName().equalsIgnoreCase("KLM")) {
				exportLCTTrans.setPackingNoteIDToExport(pn.getID());
				exportLCTTrans.setProxyPL(proxyPL);
				exportLCTTrans.export();
			}
						
		} catch (Exception e) {
			// The exact class is compared, so a subclass of these exceptions falls through to the
			// generic message.
			if (e.getClass() == RecordChangedException.class) {
				proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("Packingnote_is_locked"));
			} else if (e.getClass() == IntegrityConstraintException.class) {
				String errOriginalMessage = ((IntegrityConstraintException)e).getOriginalMessage();
				// An integrity violation produces a message only for these two constraints. Any
				// other violation adds no error line here, although it is still logged below.
				if (errOriginalMessage != null && (errOriginalMessage.indexOf("RENTQTYADJ_PRODUCTLISTPERDISTR") != -1 || errOriginalMessage.indexOf("STDDELLINE_PRODUCTLISTPERDISTR") != -1)) {
					proxyPL.setErrorMessage(res.getString("Error") + "\n" + res.getString("msgPackingnote_ProductNotInCPL"));
				}
			} else {
				proxyPL.setErrorMessage(res.getString("Error") + " " + e.getMessage());
			}
			
			PackingNote pnMsg = null;
			// The note may lack the data needed for the message line, for example when it was
			// built from a DTO with only its ID. In that case the data is reloaded, and if that
			// also fails, the message line is omitted.
			if(pn.getDistributionPoint() != null && pn.getDistributionPoint().getDepartment() != null && pn.getCustomer() != null){
				pnMsg = pn;
			}else{
				try{
					pnMsg = pdPackingNote.loadInfoForErrorMessage(pn.getID());
				}catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex,"");
					pnMsg = null;
				}				
			}
			if(pnMsg != null){
				outputMsg(proxyPL,pnMsg,status,status, true);
			}
			incrementProcessedPackingNotes(result);
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgFailed_to_process_note"));
			// Throwing this makes the REQUIRES_NEW transaction of this one note roll back instead
			// of commit. The caller catches it without further handling, because the error has
			// already been written to the progress log above, so the loop moves on to the next
			// note.
			throw new TransactionShouldNotBeCommittedException();
		}
		proxyPL.incrementBar();
		if(result.getID() < 0){
			// This is reached when origin 16 processing failed and set the ID to -1 at the catch
			// below. The note's work is rolled back, but the progress bar has already been
			// advanced for it.
			throw new TransactionShouldNotBeCommittedException();
		}
	}

	/**
	 * Comparator ordering DeliveryVariations by their deliveryDate.
	 */
	public static class DeliveryDateDeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable {
		private static final long serialVersionUID = 1L;
		
		@Override
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {
			// Only variations with the same product, size definition and finishing method,
			// negative amounts, an origin other than 1 and a reason code with inventory trigger 3
			// on both sides are ordered by delivery date. Every other pair compares as equal. This
			// is not a consistent total order, so sorting results depend on the input order.
			if (dv1.getProduct().equals(dv2.getProduct())
					&& dv1.getSizeDefinition().equals(dv2.getSizeDefinition())
					&& dv1.getFinishingMethod().equals(dv2.getFinishingMethod())) {
				if (dv1.getAmount() < 0 && dv2.getAmount() < 0
						&& dv1.getOrigin() != 1
						&& dv2.getOrigin() != 1
						&& dv1.getReasonCode() != null
						&& dv1.getReasonCode().getInventoryTrigger() == 3
						&& dv2.getReasonCode() != null
						&& dv2.getReasonCode().getInventoryTrigger() == 3) {
					return ABSDateUtils.compareSQLDates(dv1.getDeliveryDate(), dv2.getDeliveryDate());
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		}		
	}
}
