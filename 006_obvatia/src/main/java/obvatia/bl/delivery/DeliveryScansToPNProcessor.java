/*
 * Builds packing notes (delivery notes) and their lines from delivery scans, and adds outstanding
 * scans to an existing note. doProcess walks scans ordered by distribution point and delivery
 * point, opens or reuses one note per run of equal point pairs, and groups consecutive scans with
 * equal product, size and finishing method into one line whose counters go to
 * PackingNoteLineCreator. Each collected note is then finalized through the nested-transaction
 * process overload, called via a proxy while the business unit's delivery-note sequence is locked.
 * postConstruct must have run and the setters been called before processing, because fields such
 * as addToExistingNote, fromBatchDeliveryNote and dialogCode are read during the run.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NestedTransactionProcessException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class makes delivery notes from delivery scans. It supposes that the
 * delivery scans processed do not already belong to an active delivery note.
 */
@Service
@Scope(value = "prototype")
public class DeliveryScansToPNProcessor implements MethodObject {

	/**
	 * Current server session captured in postConstruct; supplies the plant, business unit,
	 * language and locale used for every setting, message and status lookup.
	 */
	private Session session;

	/**
	 * Consulted only through isProcessActivatedForCurrPlant, which decides whether unique items
	 * put in circulation are delayed.
	 */
	private PDPlantProcess pdPlantProcess;

	/**
	 * Loads the cancel status within the transaction, reloads stops by ID and updates stop and
	 * route control on a note when the internal calculation module is present.
	 */
	private DeliveryService deliveryService;

	/**
	 * Decides whether a unique item ID is a ragged item, which selects the table read for the
	 * customer-owned flag.
	 */
	private PDRaggedItem pdRaggedItem;

	/**
	 * Gives the transport article for the consignment note of a distribution point; asked once per
	 * change of distribution point.
	 */
	private PDStandardDelivery pdStandardDelivery;

	/**
	 * Source of the fallback transport article when a distribution point has none of its own.
	 */
	private PDTransportArticle pdTransportArticle;

	/**
	 * Answers the free-clean-change question per customer, date and product key, and gives the
	 * specific put-up type for a line.
	 */
	private PDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Finds existing notes for a point pair and date, locks notes, re-reads update info, draws
	 * note numbers and writes single columns.
	 */
	private PDPackingNote pdPackingNote;

	/**
	 * Checks earlier scans for free clean change, loads scan details and relinks scans to a note.
	 */
	private PDDeliveryScan pdDeliveryScan;

	/**
	 * Refreshes customer data before the cut-off rules read isDirectInvDeliveries.
	 */
	private PDCustomer pdCustomer;

	/**
	 * Returns the move-out stop, whose route control replaces the given one when looking up scan
	 * lines.
	 */
	private PDStop pdStop;

	/**
	 * Turns unique item link IDs into readable codes for the debug-level-6 listing.
	 */
	private PDUniqueItem pdUniqueItem;

	/**
	 * Gives the minimum cut-off date for a note's lines and the internal and invoice business
	 * units for a product.
	 */
	private PDCustomerActivities pdCustomerActivities;

	private PDDeliveryVariations pdDeliveryVariations;

	/**
	 * Loads the related data of a note's distribution point before scan lines are merged into it.
	 */
	private PDDistributionPoint pdDistributionPoint;

	/**
	 * Reads lines derived from delivery scans, loads a note's stored lines and stores them back.
	 */
	private PDPackingNoteLine pdPackingNoteLine;

	/** sometimes the generation of orders should generate one note only. */
	private boolean addToExistingNote;

	/** set when the notes are generated from the batch delivery note generation */
	private boolean fromBatchDeliveryNote;

	/**
	 * Message bundle in the session language; every listener message and error text is taken from
	 * it.
	 */
	private ABSResourceBundle res;

	/**
	 * Passed to putAssignedInCirculationOnDeliveryNote; reset to false at the start of each run
	 * and in addScansToDeliveryNote, and set from the plant activation flag when a note's delivery
	 * date is after today, so once set in doProcess it keeps that value for the rest of the run.
	 */
	private boolean bDelayInCirc;

	/**
	 * The note that the most recent line was built for; exposed through getLastPN.
	 */
	private PackingNote lastPN;
	
	/**
	 * Read from the DEBUG_LEVEL plant setting; the value 6 turns on the per-line listing during
	 * finalization.
	 */
	protected int debugLevel;
	
	/**
	 * Module flag forwarded to PackingNoteGenerator for each finalized note.
	 */
	private boolean hasOutScanNoDelivery;
	
	/**
	 * Module flag forwarded to PackingNoteGenerator together with the previous one.
	 */
	private boolean hasBatchJob;

	/**
	 * Handed to the line creator, the note creator and the note processor so they know which
	 * dialog started the run.
	 */
	private String dialogCode;

	/**
	 * Resolves the status ID for newly created notes from a status type and code.
	 */
	private AppServerCache appServerCache;
	
	/**
	 * Source of the plant and global settings and of the module checks; postConstruct already
	 * needs it.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    	
	/**
	 * Empty constructor.
	 */
	public DeliveryScansToPNProcessor() {
	}
	
	/**
	 * Runs once after the bean is built, so the session must exist and the settings manager must
	 * already be set; every later setting lookup uses the plant taken here.
	 */
	@PostConstruct
	public void postConstruct() throws ServerArchipelException {
		session = ServerSessionMgr.getCurrentSession();
		// Value read from the BATCHADDTOEXISTINGNOTE setting; a later setAddToExistingNote call
		// replaces it for the rest of this instance's life.
		this.addToExistingNote = ABSServerUtils.getBooleanSetting(session.getCurrentBusinessUnit().getPlant(), "BATCHADDTOEXISTINGNOTE");
		this.res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
		// Read once per instance, so a changed debug setting affects only processors created
		// afterwards.
		this.debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
		this.hasOutScanNoDelivery = systemSettingsAndModulesMgr.hasModule(ABSModules.OUTSCANNODELIVERY);
		this.hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
	}

	/**
	 * This method generates the delivery notes corresponding to the given
	 * delivery scans.
	 * 
	 * @param scans list of <code>DeliveryScan </code> objects for the
	 *            processed range. It has to be sorted by dip ID
	 * @param proxyPL clients list, where we print messages, for showing on
	 *            appropriate places on GUI. Can be null
	 * @param rc the route control for which the delivery notes must be printed
	 * @param errors
	 *            List of objects to store error messages or objects that have been
	 *            processed without error
	 * @return true if delivery notes have been generated
	 * @throws Exception
	 */
	public boolean process(List<DeliveryScan> scans,
			ProxyCallbackProgressListener proxyPL, RouteControl rc, List<Object> errors,
			ScanProcedures scp, DeliveryNoteForDeliveryNoteGeneration po,
			PackingNoteLineForDeliveryNoteGeneration pnlpo)
			throws Exception {
		// Same as the longer overload with finalizePackingNotes set to true, so every generated
		// note is also processed.
		return process(scans, proxyPL, rc, errors, true, scp, po, pnlpo);
	}

	/**
	 * This method generates the delivery notes corresponding to the given
	 * delivery scans.
	 * 
	 * @param scans <b>must</b> be ordered like this: DIPID and delPointID to
	 *            avoid creating more delivery notes for the same tuple DIPID -
	 *            delivery point - DeliveryDate
	 * @param proxyPL clients list, where we print messages, for showing on
	 *            appropriate places on GUI. Can be null
	 * @param rc the route control for which the delivery notes must be printed
	 * @param errors List of objects to store error messages or objects that have been
	 *            processed without error
	 * @param finalizePackingNotes
	 * @return true if delivery notes have been generated
	 * @throws Exception
	 */
	public boolean process(List<DeliveryScan> scans,
			ProxyCallbackProgressListener proxyPL, RouteControl rc, List<Object> errors,
			boolean finalizePackingNotes, ScanProcedures scp, DeliveryNoteForDeliveryNoteGeneration po,
			PackingNoteLineForDeliveryNoteGeneration pnlpo) throws Exception {

		// doProcess returns an empty list both when no scan was given and when the note creator
		// returned no note, so either case yields false here.
		List<PackingNote> packingNotes = doProcess(scans, proxyPL, rc, errors, finalizePackingNotes, scp, po, pnlpo);

		return packingNotes != null && !packingNotes.isEmpty();
	}

	/**
	 * Finalizes one generated packing note within a nested transaction.
	 * 
	 * @param errors List of objects to store error messages or objects that have been
	 *            processed without error
	 * @throws ServerArchipelException
	 * 
	 */
	@AbsTransactional(
			propagation = AbsPropagation.NESTED,
			doCommit = true)
	public void process(ProxyCallbackProgressListener proxyPL, List<Object> errors,
			boolean finalizePackingNotes, Date oldestCutoffDate, int allowDeliveryBeforeCutOff, Status cancelStatus,
			PackingNote pn, ExportDeliveryNoteToCSV exporter, List<Long> notesToExport, 	boolean hasExportDelNoteInfo,
			ExportLCTTransactions exportLCTTrans, boolean hasLCTTransactions, List<PackingNote> notes,
			PackingNoteLineForDeliveryNoteGeneration pnlpo, PackingNoteLineCreator packingNoteLineCreator
			) throws ServerArchipelException {

		// Captured before the generator touches the note, so the message at the end reports
		// whether the note arrived new (ID zero or less) or existing.
		boolean create = pn.getID() <= 0;
		try {
		    PackingNoteGenerator pnGenerator = null;
		    // The generator applies the note's scans using the counts gathered by the same line
		    // creator that built the lines during doProcess, which is why that creator instance is
		    // passed in.
		    pnGenerator = Main.getBean(PackingNoteGenerator.class);
		    pnGenerator.processDeliveryScansOnPackingNote(pnlpo.getBjc(), cancelStatus,
		    		pn, packingNoteLineCreator.getsCounts(),packingNoteLineCreator.getcCounts(),this.hasOutScanNoDelivery,this.hasBatchJob);
			
		    // Finalization starts from the caller's flag and can only be withdrawn by the cut-off
		    // rules below, never granted.
		    boolean allowProcessDeliveryNote = finalizePackingNotes;

		    // Cut-off rules apply only when the ALLOWDELIVERYBEFORECUTOFF setting is above zero;
		    // customer data is refreshed first because its direct inventory delivery flag decides
		    // the outcome.
		    if(allowProcessDeliveryNote && allowDeliveryBeforeCutOff > 0){
		    	// refresh customer info
		    	this.pdCustomer.loadCustomerInfoForPackingNote(pn.getCustomer());
		    	// The cut-off date object is shared by all notes of the run and overwritten in
		    	// place; when the lookup fails it keeps its previous value.
		    	calculateCutOffDate(oldestCutoffDate, pn);
		    
		    	// A note delivered on or before the cut-off date loses finalization in modes 2 and
		    	// 3 when its customer has no direct inventory deliveries; mode 1 never withdraws
		    	// it. Example: mode 2, delivery date equal to the cut-off, non-direct customer
		    	// gives a comparison of 0, so the note stays unprocessed.
		    	if(oldestCutoffDate != null && ABSDateUtils.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0 ){
		    		
		    		//error against retail customer exists
		    		if((allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries()))
		    			allowProcessDeliveryNote = false;
		    		
		    		if((allowDeliveryBeforeCutOff == 3 && !pn.getCustomer().isDirectInvDeliveries())) 
		    			allowProcessDeliveryNote = false;
		    	}
		    }
		    
			// Cancelled notes are never run through the processor, whatever the cut-off outcome.
			if (allowProcessDeliveryNote && !cancelStatus.equals(pn.getStatus())) {
				PackingNoteProcessor pnProcessor = Main.getBean(PackingNoteProcessor.class);
				pnProcessor.initialize(this.fromBatchDeliveryNote,
						this.dialogCode);

				// The processor is told to update on-site inventory; no other processing parameter
				// is set.
				PropertiesChecked processingParameters = new PropertiesChecked(null);
				processingParameters.setBooleanProperty("onSiteInventory", true);

			// Delivery variations from the outscan are passed only when the show-all outscan sort
			// option is on; otherwise null.
			PackingNote pnProc = pnProcessor.process(null, pn.getID(),
						session.getCurrentBusinessUnit().getPlant(),
						pnlpo.isShowallOutscanSort()? packingNoteLineCreator.getDeliveryVariationsFromOSB() : null,
						processingParameters);
				// Processing changed the stored note row, so its timestamp and user are re-read
				// under lock to keep the in-memory note in step with the row.
				POUpdateInfo poUpdateInfo = this.pdPackingNote.lockAndGetUpdateInfo(pn);
				pn.setTimestamp(poUpdateInfo.getTimestamp());
				pn.setSystemUserID(poUpdateInfo.getSystemUserID());
				// Copies the box delivery document flag from the customer reached through the
				// processed note onto this note's customer.
				pn.getCustomer().setBoxDeliveryDocument(pnProc.getDistributionPoint().getDepartment().getCustomer().isBoxDeliveryDocument());
			}
			// Only non-cancelled notes reach the notes list, which doProcess later reports as
			// processed objects.
			if (!cancelStatus.equals(pn.getStatus())) {
				notes.add(pn);
			}
			// Progress text of the form created/updated note, number, customer, department,
			// distribution point and delivery date as dd-MM-yyyy.
			if (proxyPL != null) {
				proxyPL.setMessage((create ? res
						.getString("msgCreated_delivery_note") : res
						.getString("msgUpdated_delivery_note"))
						+ " "
						+ pn.getNoteNumber()
						+ " "
						+ res.getString("Customer")
						+ " "
						+ pn.getDistributionPoint().getDepartment()
								.getCustomer().getNumber() + " "
						+ res.getString("department") + " "
						+ pn.getDistributionPoint().getDepartment().getNumber()
						+ " " + res.getString("distribution_point") + " "
						+ pn.getDistributionPoint().getDistributionPointNumber()
						+ " " + res.getString("Delivery_date") + " "
						+ new SimpleDateFormat("dd-MM-yyyy").format(pn
								.getDeliveryDate()) + ".");

				// Debug level 6 lists every line of the note with the codes of the unique items
				// scanned for it.
				if (this.debugLevel == 6) {
					
					for (Iterator itpnl = pn.getAllPackingNoteLines().iterator(); itpnl
							.hasNext();) {
						PackingNoteLine itPnl = (PackingNoteLine) itpnl.next();

						proxyPL.setMessage(res.getString("PackingNoteLineID") + itPnl.getID() + " "
								+ res.getString("Product") + " "
								+ itPnl.getProduct().getCode() + " "
								+ res.getString("Size1") + " "
								+ itPnl.getSizeDefinition().getCode() + " "
								+ res.getString("Finishing_Method") + " "
								+ itPnl.getFinishingMethod().getCode() + " "
								+ res.getString("msgQuantity") + " "
								+ itPnl.getDeliveredAmount());
						
						// A set, so several scans of the same unique item produce one code; two
						// scans of item 12 and one of item 15 give two IDs.
						Set<Long> uniqueItemLinkIDs = new HashSet<Long>();
						
						for (Object obj : pn.getDeliveryScans()) {
							
							DeliveryScan itDs = (DeliveryScan) obj;
							// A scan belongs to the line when its product, size and finishing
							// method IDs all equal the line's.
							if ((itDs.getProductLink().getID() == itPnl
									.getProduct().getID())
									&& (itDs.getSizeDefinitionLink().getID() == itPnl
											.getSizeDefinition().getID())
									&& (itDs.getFinishingMethod().getID() == itPnl
											.getFinishingMethod().getID())) {
								uniqueItemLinkIDs.add(itDs.getUniqueItemLink().getID());						
								
							}
							
						}
						
						if (!uniqueItemLinkIDs.isEmpty()) {
							
							ArrayList codes = this.pdUniqueItem.getPrimaryOrSecondaryID(uniqueItemLinkIDs, true);
							StringBuilder str = new StringBuilder();
							str.append(res.getString("IDCodes") + ": ");
							
							// Joins the codes with ", " between them and none after the last;
							// codes A, B, C give "IDCodes: A, B, C" after the label.
							int j = codes.size();
							
							for(int i = 0; i < j; i++){								
								str.append(codes.get(i).toString());
								if(i != j-1) str.append(", ");
							}							

							proxyPL.setMessage(str.toString());
						}
					}
				}
			}
			
			//print logs only if allowDeliveryBeforeCutOff option set an pn create before cutOffDate
			if(allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null && ABSDateUtils.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0 ){
				//errors exists only if notes are allowed to be created before cutOffDate
				if((allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries()) || 
						(allowDeliveryBeforeCutOff == 3 && pn.getCustomer().isDirectInvDeliveries())){
					// Mode 1 with a non-direct customer, or mode 3 with a direct one, only logs
					// the cut-off date; the note was still finalized.
					if(proxyPL != null) 
						proxyPL.setMessage(res.getString("msgCutOffDateLog") +
								ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
								res.getString("msgCutOffDateLog2"));
					// The same text goes into errors with a leading tab, so it is kept even when
					// no listener is present.
					errors.add("\t" + res.getString("msgCutOffDateLog") +
							ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
							res.getString("msgCutOffDateLog2"));
			   	}else if((allowDeliveryBeforeCutOff == 2 ||  allowDeliveryBeforeCutOff == 3)  && !pn.getCustomer().isDirectInvDeliveries()){
			   		// Modes 2 and 3 with a non-direct customer are the cases whose finalization
			   		// was withdrawn above, so they are reported as errors.
			   		if(proxyPL != null) proxyPL.setErrorMessage(
			   				res.getString("Error") + " " +  res.getString("msgCutOffDateErrorLog") + " " + 
			   						ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
			   						res.getString("msgCutOffDateErrorLog2"));
			   		errors.add("\t" +  res.getString("Error")  + " " + res.getString("msgCutOffDateErrorLog") + " " + 
							ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
							res.getString("msgCutOffDateErrorLog2"));
			   	}
			}

			// notesToExport has a single slot that is overwritten for each note, so every export
			// call covers only the current note.
			if (hasExportDelNoteInfo
					&& pn.getCustomer().isExportDelNoteInfo()) {
				notesToExport.set(0, pn.getID());
				exporter.setPackingNoteIDs(notesToExport);
				exporter.startExport();
			}
			// The LCT export runs only for customers whose search name matches one fixed value,
			// compared without regard to case.
			if (hasLCTTransactions && pn.getCustomer().getSearchName().equalsIgnoreCase("KLM")) {
				exportLCTTrans.setPackingNoteIDToExport(pn.getID());
				exportLCTTrans.setProxyPL(proxyPL);
				exportLCTTrans.export();
			}
		} catch (TransactionShouldNotBeCommittedException e) {
			// Reports the failing customer, department and distribution point to the listener and
			// to errors, then throws NestedTransactionProcessException so this nested call ends
			// with a failure instead of completing.
			if (proxyPL != null) {
				proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage9") + " "
						+ pn.getDistributionPoint().getDepartment().getCustomer().getNumber()
						+ " " + res.getString("department") + " "
						+ pn.getDistributionPoint().getDepartment().getNumber()
						+ " " + res.getString("distribution_point") + " "
						+ pn.getDistributionPoint().getDistributionPointNumber() + ".");
				proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage6") + " "
						+ e.getMessage());
			}
			errors.add(res.getString(" proxyPL_ErrorMessage9") + " "
					+ pn.getDistributionPoint().getDepartment().getCustomer().getNumber()
					+ " "
					+ res.getString("department")
					+ " "
					+ pn.getDistributionPoint().getDepartment().getNumber()
					+ " "
					+ res.getString("distribution_point")
					+ " "
					+ pn.getDistributionPoint().getDistributionPointNumber()
					+ ".");
			errors.add("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());
			throw new NestedTransactionProcessException();
		}
	}

	/**
	 * Overwrites the caller's Date through setTime because the caller keeps the reference; any
	 * exception, including a null date from the lookup, is only logged and leaves the date
	 * unchanged.
	 */
	private void calculateCutOffDate(Date oldestCutoffDate, PackingNote pn) {

		try {
			Date cutoffDate = 
					this.pdCustomerActivities.getMinCutOffDateForPackingNote(pn.getAllPackingNoteLines(), pn.getCustomer().getID()); 
				
			oldestCutoffDate.setTime(cutoffDate.getTime());			

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	/**
	 * Generates the delivery notes corresponding to the given delivery scans.
	 * 
	 * @param scans <b>must</b> be ordered like this: DIPID and delPointID to
	 *            avoid creating more delivery notes for the same tuple DIPID -
	 *            delivery point - DeliveryDate
	 * @param proxyPL clients list, where we print messages, for showing on
	 *            appropriate places on GUI. Can be null
	 * @param rc the route control for which the delivery notes must be printed
	 * @param finalizePackingNotes - boolean
	 * @throws ServerArchipelException
	 * 
	 */
	public List<PackingNote> doProcess(List<DeliveryScan> scans,
			ProxyCallbackProgressListener proxyPL, RouteControl rc,
			List<Object> errors, boolean finalizePackingNotes, ScanProcedures scp,
			DeliveryNoteForDeliveryNoteGeneration po,
			PackingNoteLineForDeliveryNoteGeneration pnlpo)
			throws ServerArchipelException {
		// Instance field, so it is reset at the start of every run.
		this.bDelayInCirc = false;

		// One line creator serves the whole run; its counts start at initCounts below and are
		// later handed to every finalization.
		PackingNoteLineCreator packingNoteLineCreator = Main.getBean(PackingNoteLineCreator.class);
		packingNoteLineCreator.setDialogCode(this.dialogCode);
		PackingNoteCreator packingNoteCreator = Main.getBean(PackingNoteCreator.class);
		packingNoteCreator.initialize(this.fromBatchDeliveryNote,
				this.dialogCode);

		// Today's date; a note dated after it may delay putting items into circulation.
		Date currentDate = Date.valueOf(LocalDate.now());
		// Read once per run, since the plant activation cannot change between scans.
		boolean isProcessActivated = isProcessActivatedForCurrPlant();

		// One mutable date shared by all finalizations of the run and overwritten by
		// calculateCutOffDate.
		Date oldestCutoffDate = ABSServerUtils.getABSNullDate();

		// this list will contain the packing notes for which we will present
		// confirm delivery note batch printing dialog
		ArrayList<PackingNote> packingNotes = new ArrayList<PackingNote>();
		// A failing setting lookup leaves 0, which switches all cut-off handling off.
		int allowDeliveryBeforeCutOff = 0;
		try {
			allowDeliveryBeforeCutOff = systemSettingsAndModulesMgr
					.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWDELIVERYBEFORECUTOFF");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		// With a cleanroom batch ID above zero, the value 0 makes the lookup below use its
		// batch-aware form and lets needToCreatePackingNote reuse an existing note.
		int crbDeliveryNotePerBatchSS = 0;
		try {
			crbDeliveryNotePerBatchSS = systemSettingsAndModulesMgr
					.getIntSettingValue("CRBDELIVERYNOTEPERBATCH");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			crbDeliveryNotePerBatchSS = 0;
		}
		
		String dbCode = this.getCompanyShortName();
		// For any of these three company codes, no-delivery outscans of customer-owned items are
		// counted in the separate COG counters.
		boolean isCustomerEUT = (CustomerCode.EUT.getCode().equalsIgnoreCase(dbCode) || 
				CustomerCode.EUP.getCode().equalsIgnoreCase(dbCode) ||
				CustomerCode.URM.getCode().equalsIgnoreCase(dbCode));		

		// A failure here is only logged and leaves the cancel status null.
		Status cancelStatus = null;
		try {
			cancelStatus = this.deliveryService.getStatusWithinTrans("PN", "40");
		} catch (Exception exception) {
			ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + exception.getMessage());
		}
		// For a null or empty scan list nothing is created and the empty packingNotes list is
		// returned.
		if (scans != null && !scans.isEmpty()) {
			Iterator<DeliveryScan> it = scans.iterator();
			boolean firstTime = true;

			PackingNoteLine pnl = null;

			// Workstation values 5 and 6 select the status code for processing to packed; any
			// other value selects the other code for newly created notes.
			boolean processToStatusPacked = getCurrentWorkstation().getDelNotePrintAndProcessing() == 5 || 
					                        getCurrentWorkstation().getDelNotePrintAndProcessing() == 6; // Processing to packed
			Status status = new Status(
					this.appServerCache.getStatusID("PN", processToStatusPacked? "25" : "20", session.getLocale()));

			// the transporter for consignment note
			TransportArticle taDefault = null;
			// Transport article for the current distribution point; kept until the distribution
			// point changes.
			TransportArticle ta = null;
			Route route = (rc != null ? rc.getRoute() : null);

			DeliveryScan ds = null;
			PackingNote pn = null;
			// -1 marks "no value yet" for the point and product keys, which relies on real IDs
			// never being -1.
			long dipID = -1;
			long delPointID = -1;
			long prevDipID = -1;
			long prevDelPointID = -1;

			long prodID = -1;
			long prevProdID = -1;
			long sizeID = -1;
			long prevSizeID = -1;
			long fmID = -1;
			long prevFmID = -1;

			// Unique item of the last counted scan; it decides the customer-owned flag of the line
			// being flushed and the same-item check for the SMG company code.
			long prevUniqueItemID = -1;

			long custNo = -1;

			// Line counters: counter counts scans with a non-negative note adjustment, counterWash
			// those not charged for washing, counterCog customer-owned items, counterWashCog both,
			// and the no-delivery counters outscans with a value other than 0 and 2.
			int counter = 0;
			int counterWash = 0;
			int counterWashCog = 0;
			int counterCog = 0;
			int counterNoDelivery = 0;
			int counterChargeReturnFromCirc = 0;
			int counterNoDeliveryCOG = 0;
			int counterChargeReturnFromCircCOG = 0;

			int counterFreeCleanChange = 0;
			boolean isFreeCleanChange = false;
			boolean hasDeliveryScans = false;
			// Product of the very first scan of the run; every created note receives it.
			long firstProductID = 0;
			int packSeq = 0;

			packingNoteLineCreator.initCounts();
			ExportDeliveryNoteToCSV exporter = null;
			// Holds one null slot when exporting is on, so finalization can set slot 0 without
			// adding.
			List notesToExport = null;
			boolean hasExportDelNoteInfo = hasExportDelNoteInfo();
			if (hasExportDelNoteInfo) {
				exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
				exporter.initialize(null, proxyPL);
				notesToExport = new ArrayList<Long>();
				notesToExport.add(null);
			}
			
			ExportLCTTransactions exportLCTTrans = null;
			boolean hasLCTTransactions = hasExportLCTTransactions();
			if (hasLCTTransactions)
				exportLCTTrans = Main.getBean(ExportLCTTransactions.class);
			
			while (it.hasNext()) {
				ds = it.next();
				// The current scan's business unit becomes the processing business unit seen by
				// the next line or note built.
				po.getBuDto().setProcessingBusinessUnitID(ds.getBusinessUnit().getID());
				if (firstProductID == 0)
					firstProductID = ds.getProductLink().getID();
				// refresh current packing note dipId and delPoint
				delPointID = ds.getDeliveryPointLink().getID();
				dipID = ds.getDistributionPointLink().getID();
				// The transport article is looked up only when the distribution point changes; the
				// first scan always triggers it because prevDipID starts at -1.
				if (prevDipID != dipID) {
					// new transport article for consignment
					ta = pdStandardDelivery.getTransportArticleForConsNote(dipID);
					if (ta == null) {
						if (taDefault == null) {
							// The default article is fetched at most once per run and reused for
							// every point without its own.
							taDefault = pdTransportArticle.getDefaultTransportArticle();
						}
						// we do not raise an exception here
						ta = taDefault;
					}
					// No article at all aborts the whole run, before any note for this point is
					// built.
					if (ta == null) {
						// we raise the exception here because this must be
						// managed
						throw new ServerArchipelException(res
								.getString("msgTransportArticle"));
					}
				}
				// Seeding the previous keys with the first scan's values keeps that scan from
				// looking like a change; firstTime triggers the first note instead.
				if (prevDipID == -1) {
					prevDipID = dipID;
				}
				if (prevDelPointID == -1) {
					prevDelPointID = delPointID;
				}
				
				// A new note starts on the first scan or when either point ID changes; with scans
				// ordered by these IDs each pair forms one run. Example: (5,1),(5,1),(5,2) starts
				// a second note at the third scan.
				if (firstTime
						|| prevDipID != dipID
						|| prevDelPointID != delPointID) {

					custNo = ds.getDistributionPointLink()
							.getDepartmentLink().getCustomerLink()
							.getCustomerNumber();

					// this is a new dip ID
					if (!firstTime) {
						this.lastPN = pn;							
						// A placeholder scan carrying only the previous unique item ID, so the
						// customer-owned check tests the item of the line being flushed.
						DeliveryScan prevDS = new DeliveryScan(-1);
						prevDS.setUniqueItemLink(new UniqueItemLink(prevUniqueItemID));
						// prodID, sizeID, fmID and packSeq still hold the previous scan's values
						// here because they are refreshed only after this block.
						pnlpo.setProdID(prodID)
								.setPackSeq(packSeq).setFmID(fmID)
								.setSizeID(sizeID).setCounter(counter)
								.setCounterWash(counterWash)
								.setCounterWashCog(counterWashCog)
								.setCounterCog(counterCog)
								.setCounterNoDelivery(counterNoDelivery)
								.setUniqueItemLinkID(prevUniqueItemID)
								.setCounterFreeCleanChange(
										counterFreeCleanChange)
								.setChargeReturnFromCirc(
										counterChargeReturnFromCirc)	
								.setCounterNoDeliveryCOG(counterNoDeliveryCOG)
								.setChargeReturnFromCircCOG(counterChargeReturnFromCircCOG)
								.setCustomerOwnedGood(isUniqueItemCustomerOwned(prevDS))
								.setBuDto(po.getBuDto());
						
						pnl = packingNoteLineCreator.createLine(pn, pnlpo);
						// Sets the put-up type only for batch delivery note generation.
						testAndSetPutUpType(pn, pnl);
						counter = 0;
						counterWash = 0;
						counterWashCog = 0;
						counterCog = 0;
						counterNoDelivery = 0;
						counterChargeReturnFromCirc = 0;
						counterNoDeliveryCOG = 0;
						counterChargeReturnFromCircCOG = 0;
						counterFreeCleanChange = 0;

						// A line not flagged 'I' already exists; when checkFlagForAdding finds
						// another line with the same key but a different ID, the line becomes 'U'
						// and the note's line with its ID takes the new delivered amount. 'I'
						// lines are appended.
						if (pnl.getDbFlag() != 'I') {
							if (!checkFlagForAdding(pn.getAllPackingNoteLines(),
									pnl.getID(), prodID, fmID, sizeID)) {
								pnl.setDbFlag('U');
								
								updateDeliveredAmmountOnPNL(pnl, pn);
								ExceptionHandlerServer
										.addToLog(Timestamp.valueOf(LocalDateTime.now())
												+ "-PNL already inserted with: prodID="
												+ prodID + ", sizeID = " + sizeID + ", fmID="
												+ fmID + ". Changed flag to -U-");
							}
						} else
							pn.addPackingNoteLine(pnl);
						// The finished previous note joins the list finalized after the loop.
						packingNotes.add(pn);
					}

					// Looks for a note already stored for this distribution point, delivery point
					// and delivery date.
					PackingNote existingPn = pdPackingNote
							.existsPackingNoteForDistributionPoint(
									ds.getDistributionPointLink().getID(),
									ds.getDeliveryPointLink().getID(),
									po.getDeliveryDate(),
									pnlpo.getCleanroomBatchID() > 0 && crbDeliveryNotePerBatchSS == 0);
					if (existingPn != null) {
						pn = existingPn;
					}
					
					// A new note is created unless needToCreatePackingNote allows reuse of the
					// found one, or when no note exists yet. Example: a note was found but
					// addToExistingNote is false and no cleanroom batch applies, so a new note is
					// still created.
					if (needToCreatePackingNote(this.addToExistingNote, existingPn != null, pnlpo.getCleanroomBatchID(), crbDeliveryNotePerBatchSS) || pn == null) {

						// All note fields come from the scan that opened the run, including its
						// scan time as production date; without a route control the route ID is
						// -1.
						po					
							.setDipDescr(ds.getDistributionPointLink().getDescription())
							.setPnRemark(ds.getDistributionPointLink().getLegacyDistributionPointNumber())
							.setDipID(dipID).setCustNo(custNo)
							.setDelPointID(ds.getDeliveryPointLink().getID())
							.setTa(ta)
							.setCustomerID(ds.getCustomerLink().getID())
							.setStatus(status)
							.setProductionDate(new Date(ds.getScanTimeStamp().getTime()))
							.setFirstProductID(firstProductID)
							.setExcludeInvoicedRouteControls(this.fromBatchDeliveryNote)
							.setRouteId((route != null ? route.getID() : -1));
						pn = packingNoteCreator.create(proxyPL, po);
						
					}

					// When the creator returns no note, the whole run stops and returns an empty
					// list. The message is shown only when a listener is present.
					if (pn == null) {
						if (proxyPL != null)
							proxyPL.setMessage(res.getString("msgStopMovedOut"));
						return Collections.emptyList();
					} else if (proxyPL != null) {
						proxyPL.setMessage(res
								.getString("msgProcess_delivery_scans_for_customer")
								+ " "
								+ pn.getDistributionPoint().getDepartment()
										.getCustomer().getNumber()
								+ " "
								+ res.getString("department")
								+ " "
								+ pn.getDistributionPoint().getDepartment()
										.getNumber()
								+ " "
								+ res.getString("distribution_point")
								+ " "
								+ pn.getDistributionPoint()
										.getDistributionPointNumber() + ".");
					}

					// The new point pair becomes the reference for detecting the next note change.
					if (prevDipID != dipID) {
						prevDipID = dipID;
					}
					if (prevDelPointID != delPointID) {
						prevDelPointID = delPointID;
					}
					// Resetting the product keys makes the first scan of the new note enter the
					// seeding branch below.
					prevProdID = -1;
					prevSizeID = -1;
					prevFmID = -1;
					firstTime = false;
				}

				custNo = ds.getDistributionPointLink()
						.getDepartmentLink().getCustomerLink()
						.getCustomerNumber();
				// Pieces count of the current scan; used as pack sequence when a line is flushed
				// at a note change or at the end.
				packSeq = ds.getTotalNumberOfPieces();

				// refresh current packing note
				prodID = ds.getProductLink().getID();

				sizeID = ds.getSizeDefinitionLink().getID();
				fmID = ds.getFinishingMethod().getID();

				// The first scan of a note only seeds the keys and computes free clean change; the
				// counters are still zero, so the scan is counted in the same-key branch.
				if ((prevProdID == -1) && (prevSizeID == -1)
						&& (prevFmID == -1)) {

					prevProdID = prodID;
					prevSizeID = sizeID;
					prevFmID = fmID;

					try {
						isFreeCleanChange = (pn != null && this.pdProductListPerCustomer
								.isFreeCleanChange(pn.getDeliveryDate(),
										pn.getCustomer().getID(), prodID,
										sizeID, fmID));
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
				}

				// A changed key flushes the line of the previous key, then restarts the counters
				// from this scan's values instead of incrementing them.
				if ((prevProdID != prodID) || (prevSizeID != sizeID)
						|| (prevFmID != fmID)) {
					// update the packing note line and reinitialize variables
					// and prev variables
					DeliveryScan prevDS = new DeliveryScan(-1);
					prevDS.setUniqueItemLink(new UniqueItemLink(prevUniqueItemID));
					this.lastPN = pn;
					// The keys passed are the previous ones, while the pack sequence comes from
					// the current scan.
					pnlpo.setProdID(prevProdID)
 							.setPackSeq(ds.getTotalNumberOfPieces())
							.setFmID(prevFmID).setSizeID(prevSizeID)
							.setCounter(counter).setCounterWash(counterWash)
							.setCounterWashCog(counterWashCog)
							.setCounterCog(counterCog)
							.setCounterNoDelivery(counterNoDelivery)
							.setUniqueItemLinkID(prevUniqueItemID)
							.setCounterFreeCleanChange(counterFreeCleanChange)
							.setChargeReturnFromCirc(
									counterChargeReturnFromCirc)	
							.setCounterNoDeliveryCOG(counterNoDeliveryCOG)
							.setChargeReturnFromCircCOG(counterChargeReturnFromCircCOG)
							.setCustomerOwnedGood(isUniqueItemCustomerOwned(prevDS)).setBuDto(po.getBuDto());
					
					pnl = packingNoteLineCreator.createLine(pn, pnlpo);
					testAndSetPutUpType(pn, pnl);

					if (pnl.getDbFlag() != 'I') {
						if (!checkFlagForAdding(pn.getAllPackingNoteLines(),
								pnl.getID(), pnl.getProduct().getID(), pnl
										.getFinishingMethod().getID(), pnl
										.getSizeDefinition().getID())) {
							ExceptionHandlerServer
									.addToLog("--PNL already inserted with: prodID="
											+ prodID
											+ ", sizeID = "
											+ sizeID
											+ ", fmID="
											+ fmID
											+ ". Changed flag to -U-");
							pnl.setDbFlag('U');										
							updateDeliveredAmmountOnPNL(pnl, pn);
						}
					} else
						pn.addPackingNoteLine(pnl);
					if (prevProdID != prodID) {
						prevProdID = prodID;
					}
					if (prevSizeID != sizeID) {
						prevSizeID = sizeID;
					}
					if (prevFmID != fmID) {
						prevFmID = fmID;
					}
					// From here the current scan's unique item is the reference for the next scan.
					prevUniqueItemID = ds.getUniqueItemLink().getID();

					// Each counter starts at 1 or 0 according to this scan, so the new line
					// already includes it.
					if (ds.getDelNoteAdjustment() >= 0)
						counter = 1;
					else
						counter = 0;

					if (!ds.isChargeWashing())
						counterWash = 1;
					else
						counterWash = 0;

					if (ds.getUniqueItemLink().isCustomerOwned())
						counterCog = 1;
					else
						counterCog = 0;

					if (!ds.isChargeWashing()
							&& ds.getUniqueItemLink().isCustomerOwned())
						counterWashCog = 1;
					else
						counterWashCog = 0;
					
					// Free clean change is decided once per key and reused for every scan of that
					// key.
					try {
						isFreeCleanChange = this.pdProductListPerCustomer
								.isFreeCleanChange(pn.getDeliveryDate(), pn
										.getCustomer().getID(), prevProdID,
										prevSizeID, prevFmID);
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
					// A free-clean-change scan is counted only when
					// existsDeliveryScanForFreeCleanChange reports none for the item at this
					// scan's time.
					if (isFreeCleanChange) {
						hasDeliveryScans = this.pdDeliveryScan
								.existsDeliveryScanForFreeCleanChange(
										prevUniqueItemID, ds.getScanTimeStamp());
						if (!hasDeliveryScans) {							
							counterFreeCleanChange = 1;
						} else {
							counterFreeCleanChange = 0;
						}
					} else {
						counterFreeCleanChange = 0;
					}

					counterNoDeliveryCOG = 0;
					counterNoDelivery = 0;
					counterChargeReturnFromCircCOG = 0;
					counterChargeReturnFromCirc = 0;					
					
					// No-delivery values other than 0 and 2 clear the delivery counters and count
					// the scan as no-delivery, in the COG counter for customer-owned items of the
					// listed company codes; value 8 also counts in the matching charge-return
					// counter.
					if (ds.getOutScanNoDelivery() != 0 && ds.getOutScanNoDelivery() != 2) {  //the values OUTSCANNDDELIVERYINVOICE and OUTSCANNODELIVERYNOTE
						counter = 0;
						counterWash = 0;
						counterWashCog = 0;
						counterCog = 0;
						if (isCustomerEUT && isUniqueItemCustomerOwned(ds)) {
							counterNoDeliveryCOG = 1;
							if (ds.getOutScanNoDelivery() == 8) //the value OUTSCANUPDATEINVENTORYWITHOUTCHARGING
								counterChargeReturnFromCircCOG = 1;
						} else {
							counterNoDelivery = 1;
							if (ds.getOutScanNoDelivery() == 8) //the value OUTSCANUPDATEINVENTORYWITHOUTCHARGING
								counterChargeReturnFromCirc = 1;
						}						
						counterFreeCleanChange = 0;
					}					
				} else {
					// For the SMG company code a scan of the same unique item as the last counted
					// one is skipped; scans of items 7, 7, 8 count 2. Other codes count every
					// scan.
					if((!CustomerCode.SMG.getCode().equalsIgnoreCase(dbCode)) ||
						(prevUniqueItemID != ds.getUniqueItemLink().getID())) // for SMG consecutive scans of the same unique item are counted once
					{
						prevUniqueItemID = ds.getUniqueItemLink().getID();

						// Same classification as for the first scan of a line, but the counters
						// are incremented.
						if (ds.getOutScanNoDelivery() != 0 && ds.getOutScanNoDelivery() != 2) {
							if (isCustomerEUT && isUniqueItemCustomerOwned(ds)) {
								counterNoDeliveryCOG++;
								if (ds.getOutScanNoDelivery() == 8)//the value OUTSCANUPDATEINVENTORYWITHOUTCHARGING
									counterChargeReturnFromCircCOG++;
							} else {
								counterNoDelivery++;
								if (ds.getOutScanNoDelivery() == 8)//the value OUTSCANUPDATEINVENTORYWITHOUTCHARGING
									counterChargeReturnFromCirc++;
							}
						} else {
							if (ds.getDelNoteAdjustment() >= 0)
								counter++;

							if (!ds.isChargeWashing())
								counterWash++;
							
							if (ds.getUniqueItemLink().isCustomerOwned())
								counterCog++;

							if (!ds.isChargeWashing()
									&& ds.getUniqueItemLink().isCustomerOwned())
								counterWashCog++;
						}							
						
						if (isFreeCleanChange) {
							hasDeliveryScans = this.pdDeliveryScan
									.existsDeliveryScanForFreeCleanChange(
											prevUniqueItemID, ds
													.getScanTimeStamp());
							if (!hasDeliveryScans) {
								counterFreeCleanChange++;
							}
						}
						// A note dated after today sets the delay flag to the plant's activation
						// value.
						if (pn != null && ABSDateUtils.compareSQLDates(pn.getDeliveryDate(), currentDate) > 0) {
							this.bDelayInCirc = isProcessActivated;
						}
					}
				}
				
				// Circulation is skipped for outscan value 8 and for unique item ID 0; a failure
				// is logged, reported with the item's IDs, and the scan is still added to the
				// note.
				try {
					// load all available info onto ds and execute 'put
					// assigned in circulation' for unique items from here
					if(ds.getOutScanNoDelivery() != 8 && ds.getUniqueItemLink().getID() != 0)
						scp.putAssignedInCirculationOnDeliveryNote(ds.getUniqueItemLink().getID(), po.getDeliveryDate(),
							this.bDelayInCirc, po.isInvoiceGenerationProcessing());
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
					
					if (proxyPL != null) proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage7"));
					
					if (proxyPL != null) proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());
					
					errors.add(ds.getUniqueItemLink().getPrimaryID()
							+ " "
							+ ds.getUniqueItemLink().getID()
							+ " "
							+ res.getString(" proxyPL_ErrorMessage7"));
					errors.add("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());
				}
				
				// update pn's delivery scans
				if (pn != null) {
					pn.addDeliveryScans(ds);
				}
			} // End of while
			if (firstTime) {
				// no delivery scans have been processed
				return Collections.emptyList();
			} else {
				// and now the packing note line	
				if (prevDipID != dipID || prevDelPointID != delPointID) {
					// add current pn to packingNotes
					if (pn != null) {
						packingNotes.add(pn);
					}
					
					PackingNote existingPn = pdPackingNote
							.existsPackingNoteForDistributionPoint(
									ds.getDistributionPointLink().getID(),
									ds.getDeliveryPointLink().getID(),
									po.getDeliveryDate(),
									pnlpo.getCleanroomBatchID() > 0 && crbDeliveryNotePerBatchSS == 0);
					if (existingPn != null) {
						pn = existingPn;
					}

					if (needToCreatePackingNote(this.addToExistingNote, existingPn != null, pnlpo.getCleanroomBatchID(), crbDeliveryNotePerBatchSS) || pn == null) {						

						po					
						.setDipDescr(ds.getDistributionPointLink().getDescription())
						.setPnRemark(ds.getDistributionPointLink().getLegacyDistributionPointNumber())
						.setDipID(dipID).setCustNo(custNo)
						.setDelPointID(ds.getDeliveryPointLink().getID())
						.setTa(ta)
						.setCustomerID(ds.getCustomerLink().getID())
						.setStatus(status)
						.setProductionDate(new Date(ds.getScanTimeStamp().getTime()))
						.setFirstProductID(firstProductID)
						.setExcludeInvoicedRouteControls(this.fromBatchDeliveryNote)
						.setRouteId((route != null ? route.getID() : -1));
					pn = packingNoteCreator.create(proxyPL, po);					
						
					}
					
					pn.addDeliveryScans(ds);
					if (proxyPL != null)
						proxyPL.setMessage(res
								.getString("msgProcess_delivery_scans_for_customer")
								+ " "
								+ pn.getDistributionPoint().getDepartment()
										.getCustomer().getNumber()
								+ " "
								+ res.getString("department")
								+ " "
								+ pn.getDistributionPoint().getDepartment()
										.getNumber()
								+ " "
								+ res.getString("distribution_point")
								+ " "
								+ pn.getDistributionPoint()
										.getDistributionPointNumber() + ".");
				}
				// After the loop the last open line is flushed with the current keys, which equal
				// the last scan's; its unique item ID is -1 when that scan has no link.
				this.lastPN = pn;
				pnlpo.setProdID(prodID)
						.setPackSeq(ds.getTotalNumberOfPieces()).setFmID(fmID)
						.setSizeID(sizeID).setCounter(counter)
						.setCounterWash(counterWash)
						.setCounterWashCog(counterWashCog)
						.setCounterCog(counterCog)
						.setCounterNoDelivery(counterNoDelivery)
						.setUniqueItemLinkID(
								(ds.getUniqueItemLink() != null) ? ds
										.getUniqueItemLink().getID() : -1)
							.setCounterFreeCleanChange(counterFreeCleanChange)
							.setChargeReturnFromCirc(counterChargeReturnFromCirc)	
							.setCounterNoDeliveryCOG(counterNoDeliveryCOG)
							.setChargeReturnFromCircCOG(counterChargeReturnFromCircCOG)
							.setCustomerOwnedGood(isUniqueItemCustomerOwned(ds))
						.setBuDto(po.getBuDto());
				pnl = packingNoteLineCreator.createLine(pn, pnlpo);
				
				testAndSetPutUpType(pn, pnl);

				// Same insert-or-update rule as the earlier flushes.
				if (pnl.getDbFlag() != 'I') {
					if (!checkFlagForAdding(pn.getAllPackingNoteLines(), pnl
							.getID(), prodID, fmID, sizeID)) {
						ExceptionHandlerServer
								.addToLog("---PNL already inserted with: prodID="
										+ prodID
										+ ", sizeID = "
										+ sizeID
										+ ", fmID="
										+ fmID
										+ ". Changed flag to -U-");
						pnl.setDbFlag('U');
						
						updateDeliveredAmmountOnPNL(pnl, pn);
					}
				} else
					pn.addPackingNoteLine(pnl);

				// add last created packing note
				if (pn != null) {
					// The last note joins the list finalized below.
					packingNotes.add(pn);
				}
				// in the end: processes packing notes accordingly

				if (proxyPL != null)
					proxyPL.setMessage(res.getString("msgCreate_delivery_notes"));

				// Receives only the non-cancelled notes the finalization accepted.
				ArrayList<PackingNote> notes = new ArrayList<PackingNote>();
				if (!packingNotes.isEmpty()) {
					if (proxyPL != null)
						proxyPL.setNoOfSubunitsBar(packingNotes.size());
					
					// The delivery-note sequence of the business unit stays locked across the
					// finalization of all notes.
					PlantService.lockBUSequence(session
							.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
					
					Iterator<PackingNote> itp = packingNotes.iterator();
					while (itp.hasNext()) {
						if (proxyPL != null) {
							proxyPL.incrementSubUnitsBar();
						}
						pn = itp.next();
						try {							
							//Get proxy
							runThroughProxy(this).process(proxyPL, errors, finalizePackingNotes,
									oldestCutoffDate, allowDeliveryBeforeCutOff, cancelStatus, pn, exporter,
									notesToExport, hasExportDelNoteInfo, exportLCTTrans, hasLCTTransactions, notes,
									pnlpo, packingNoteLineCreator);
							
						} catch (ServerArchipelException ex) {
							// A note failing with a ServerArchipelException is only logged and the
							// loop continues with the next note.
							ExceptionHandlerServer.addToLogOnly("An exception occurred while processing delivery scans to packing note: " + ex.getMessage());
						}						
					}
					
					PlantService.unlockBUSequence(session
							.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
				}
				// Each accepted note goes to the listener as a processed object and into errors,
				// which collects both messages and processed notes.
				if (notes != null) {
					Iterator it2 = notes.iterator();
					while (it2.hasNext()) {
						PackingNote pn2 = (PackingNote) it2.next();
						if (proxyPL != null) {
							proxyPL.addProcessedObject(pn2);
						}
						errors.add(pn2);
					}
				}
			}
		}
		// Returns every collected note, including cancelled ones that notes left out.
		return packingNotes;
	}

	public PackingNote getLastPN() {
		return lastPN;
	}

	private boolean hasExportLCTTransactions() {
		return systemSettingsAndModulesMgr
				.hasModule(ABSModules.LCTTRANSACTIONS);
	}

	/**
	 * Returns false only when a note exists and either addToExistingNote is set or a cleanroom
	 * batch ID above zero meets a CRBDELIVERYNOTEPERBATCH of 0. Example: batch 42, setting 0, note
	 * exists gives false; setting 1 with addToExistingNote false gives true.
	 */
	private boolean needToCreatePackingNote(boolean addToExistingNote,
			boolean existsPackingNoteForDistributionPoint, long cleanroomBatchID, int crbDeliveryNotePerBatchSS) {
		boolean needToCreatePackingNote = true;
		if (addToExistingNote && existsPackingNoteForDistributionPoint) {
			needToCreatePackingNote = false;
		}
		if (cleanroomBatchID > 0 && crbDeliveryNotePerBatchSS == 0 && existsPackingNoteForDistributionPoint) {
			needToCreatePackingNote = false;
		}
		return needToCreatePackingNote;
	}

	/**
	 * Checks if at least one delivery scan matched with invoice details and
	 * receptions invoices is available in order to allow creation of one dip
	 * notes for one invoice details where reception invoices is more than one
	 * dep notes depending by receptions there are in invoice details
	 * 
	 * @return true if at least one delivery scan was found
	 * @param deliveryDate
	 * @param stopID
	 * @param routeControlID
	 * @param deliveryPointID
	 * @param distributionPointID
	 * @param businessUnitID
	 * @param packingNoteID
	 */

	public boolean areDeliveryScansAvailable(long packingNoteID,
			long businessUnitID, long customerID, long distributionPointID,
			long deliveryPointID, long routeControlID, long stopID,
			long plantDepartmentID, Date deliveryDate, long invoiceBUID)
			throws ServerArchipelException {
		// The week number of the delivery date is one of the lookup criteria.
		int weekno = ABSDateUtils.getWeekNumber(deliveryDate);
		long originalRouteControlID = routeControlID;

		// For a stop with status 3 that has a move-out stop, scans are looked up under the
		// move-out stop's route control.
		if (stopID > 0) {
			Stop stop = this.deliveryService.genericLoadInfo(stopID, Stop.class);
			if (stop.getStatus() == 3) {
				Stop stop2 = this.pdStop.getMoveOutStop(stopID);
				if (stop2 != null) {
					originalRouteControlID = stop2.getRouteControl().getID();
				}
			}
		}
		// Uses the same lookup as addScansToDeliveryNote, with its flag true and internal business
		// unit -1.
		ArrayList delScanLines = this.pdPackingNoteLine.getLinesFromDeliveryScans(
				businessUnitID, distributionPointID, deliveryPointID,
				originalRouteControlID, packingNoteID, plantDepartmentID,
				customerID, weekno, deliveryDate, true, -1, invoiceBUID, false);
		return (delScanLines != null && !delScanLines.isEmpty());

	}

	/**
	 * @return true if delivery authorisation process is activated for the
	 *         currently logged plant
	 */
	private boolean isProcessActivatedForCurrPlant()
			throws ServerArchipelException {
		return pdPlantProcess.isProcessActivatedForCurrPlant();
	}

	/**
	 * Missing links or IDs of zero or less give false; ragged items are read from the RAGGEDITEM
	 * table, others from UNIQUEITEM, and only the value "Y" means customer owned.
	 */
	private boolean isUniqueItemCustomerOwned(DeliveryScan ds)
			throws ServerArchipelException {
		
		if (ds.getUniqueItemLink() != null
				&& ds.getUniqueItemLink().getID() > 0) {
			if (!this.pdRaggedItem.isRaggedItem(ds.getUniqueItemLink()
					.getID())) {
				return "Y".equals(HelperService.getObjectByCode("UNIQUEITEM",
						"CUSTOMEROWNED", 1, new String[] { "UNIQUEITEM_ID" }, new Object[] { ds
								.getUniqueItemLink().getID() }));
			} else {
				return "Y".equals(HelperService.getObjectByCode("RAGGEDITEM",
						"CUSTOMEROWNED", 1, new String[] { "RAGGEDITEM_ID" }, new Object[] { ds
								.getUniqueItemLink().getID() }));
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @param updatedPNL an instance of PackingNoteLine
	 * @param pn an instance of PackingNote
	 */
	private void updateDeliveredAmmountOnPNL(PackingNoteLine updatedPNL, PackingNote pn) {
		// Copies the delivered amount onto the note's line with the same ID and flags it 'U', but
		// only when the amount differs; with no such line nothing changes.
		long pnlID = updatedPNL.getID();
		Optional<PackingNoteLine> existingPnl = pn.getAllPackingNoteLines().stream().filter(x -> x.getID() == pnlID).findFirst();
		PackingNoteLine existingPackingNoteLine = existingPnl.isPresent() ? existingPnl.get() : null;
		if (existingPackingNoteLine != null && existingPackingNoteLine.getDeliveredAmount() != updatedPNL.getDeliveredAmount()) {			
			existingPackingNoteLine.setDeliveredAmount(updatedPNL.getDeliveredAmount());
			existingPackingNoteLine.setDbFlag('U');
		}
		
	}

	/**
	 * Only batch delivery note generation sets a specific put-up type; a note without customer
	 * uses -1 as customer ID.
	 */
	private void testAndSetPutUpType(PackingNote pn, PackingNoteLine pnl)
			throws ServerArchipelException {

		if (this.fromBatchDeliveryNote) {
			pnl.setPutUpType(this.pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(
					pn.getDeliveryDate(), pn.getCustomer() != null ? pn
							.getCustomer().getID() : -1, pnl.getProduct()
							.getID(), pnl.getSizeDefinition().getID(), pnl
							.getFinishingMethod().getID()));
		}
	}

	private boolean checkFlagForAdding(List<PackingNoteLine> pnls,
			long checkPnlID, long productID, long finMethID, long sizeID) {
		if (pnls != null && !pnls.isEmpty()) {
			Iterator<PackingNoteLine> it = pnls.iterator();
			PackingNoteLine pnl = null;
			while (it.hasNext()) {
				pnl = it.next();
				if (pnl.getID() != checkPnlID
						&& pnl.getProduct().getID() == productID
						&& pnl.getSizeDefinition().getID() == sizeID
						&& pnl.getFinishingMethod().getID() == finMethID) {
					return false;
				}
			}
		} else {
			return true;
		}
		return true;
	}

	public List addScansToDeliveryNote(long packingNoteID, long businessUnitID,
			long distributionPointID, long deliveryPointID,
			long routeControlID, long plantDepartmentID, long internalBUID,
			long invoiceBUID) throws ServerArchipelException {
		// Same as the longer overload with calledFromTSPacking false.
		return this.addScansToDeliveryNote(packingNoteID, businessUnitID,
				distributionPointID, deliveryPointID, routeControlID,
				plantDepartmentID, internalBUID, invoiceBUID, false);
	}
	
	/** 
	 * @param calledFromTSPacking - if called from TS Packing (in this case outscans should not be sent to invoice)
	 */
	public List addScansToDeliveryNote(long packingNoteID, long businessUnitID,
			long distributionPointID, long deliveryPointID,
			long routeControlID, long plantDepartmentID, long internalBUID,
			long invoiceBUID, boolean calledFromTSPacking) throws ServerArchipelException {

		// A fresh ScanProcedures instance serves this call's circulation updates.
		ScanProcedures scp = Main.getBean(ScanProcedures.class);
		scp.initialize(null);

		List returned = null;

		PackingNote pn = new PackingNote(packingNoteID);
		// The note must be lockable; a result of 0 aborts before anything is changed.
		int noLocked = this.pdPackingNote.loadWithLock(pn);
		if (noLocked == 0) {
			// can't be updated
			throw new ServerArchipelException(
					res.getString("msgCheckPackingnoteStatus"));
		}
		this.pdDistributionPoint.loadRelatedInfo(pn.getDistributionPoint());

		// The loaded list is attached to the note and is the same list that is merged into, stored
		// and returned.
		returned = this.pdPackingNoteLine.loadAll(pn.getID());
		pn.setAllPackingNoteLines(returned);

		boolean checkFirstDS = false;

		// checkFirstDS is set only when an internal business unit is given (above -1) and the note
		// has no lines yet.
		if (internalBUID > -1 && returned.isEmpty()) {
			checkFirstDS = true;
		}

		int weekno = ABSDateUtils.getWeekNumber(pn.getDeliveryDate());
		long originalRouteControlID = routeControlID;

		// The stop is reloaded so its status is current; status 3 with a move-out stop switches
		// the lookup to that stop's route control.
		if (pn.getStop() != null) {

			pn.setStop(this.deliveryService.genericLoadInfo(
					pn.getStop().getID(), Stop.class));

			if (pn.getStop().getStatus() == 3) {
				Stop stop = this.pdStop.getMoveOutStop(pn.getStop().getID());
				if (stop != null) {
					originalRouteControlID = stop.getRouteControl().getID();
				}
			}
		}

		ArrayList delScanLines = this.pdPackingNoteLine.getLinesFromDeliveryScans(
				businessUnitID, distributionPointID, deliveryPointID,
				originalRouteControlID, packingNoteID, plantDepartmentID, pn
						.getCustomer().getID(), weekno, pn.getDeliveryDate(),
				false, internalBUID, invoiceBUID, checkFirstDS, calledFromTSPacking);
		if (delScanLines != null && !delScanLines.isEmpty()) {

			Iterator itd = delScanLines.iterator();

			// The lookup result starts with a note carrying the scans; the remaining elements are
			// lines.
			PackingNote pnDS = (PackingNote) itd.next();

			// Each incoming line is merged into an existing line with the same key or inserted.
			// Example: existing delivered 10 plus incoming 4 gives 14, and the scanned quantity
			// grows by the same 4.
			while (itd.hasNext()) {
				PackingNoteLine pnl = (PackingNoteLine) itd.next();

				boolean found = false;

				if (returned != null && !returned.isEmpty()) {
					Iterator<PackingNoteLine> itp = returned.iterator();

					while (!found && itp.hasNext()) {
						PackingNoteLine pnl1 = itp.next();
						// Lines flagged 'I' are not used as merge targets.
						if (pnl1.getDbFlag() != 'I') {
							if (pnl1.getProduct().getID() == pnl.getProduct()
									.getID()
									&& pnl1.getSizeDefinition().getID() == pnl
											.getSizeDefinition().getID()
									&& pnl1.getFinishingMethod().getID() == pnl
											.getFinishingMethod().getID()) {
								found = true;
								pnl1.setDeliveredAmount((short) (pnl1
										.getDeliveredAmount() + pnl
										.getDeliveredAmount()));
								pnl1
										.setNoChargeFirstIssue(pnl1
												.getNoChargeFirstIssue()
												+ pnl.getNoChargeFirstIssue());
								pnl1
										.setNoChargeActiveSeason(pnl1
												.getNoChargeActiveSeason()
												+ pnl.getNoChargeActiveSeason());
								pnl1
										.setDeliveredCogQty(pnl1
												.getDeliveredCogQty()
												+ pnl.getDeliveredCogQty());
								pnl1.setScannedQty(pnl1.getScannedQty()
										+ pnl.getDeliveredAmount());
								pnl1
										.setDbFlag('U');
							}
						}
					}
				}
				// An unmatched line is inserted with its put-up type, linked to this note, and its
				// scanned quantity set to its delivered amount.
				if (!found) {
					pnl.setDbFlag('I');

					pnl.setPutUpType(this.pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(
							pn.getDeliveryDate(), pn.getCustomer().getID(), pnl
									.getProduct().getID(), pnl
									.getSizeDefinition().getID(), pnl
									.getFinishingMethod().getID()));

					pnl.setPackingNote(pn);
					pnl.setScannedQty(pnl.getDeliveredAmount());
					returned.add(pnl);
				}
			}
			// now the lines are on pnl with the correct flag. Store them.
			this.pdPackingNoteLine.storeAll(packingNoteID, returned);
			if (returned != null) {
				Iterator it = returned.iterator();
				while (it.hasNext()) {
					PackingNoteLine pnl = (PackingNoteLine) it.next();
					// After storing, each line is flagged 'X' so it is no longer treated as an
					// insert or update.
					pnl.setDbFlag('X');
					// update here the timestamp so that it does not get to
					// anomalous by the time we reget the PN
					pnl
							.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate
									.getPOUpdateInfo("PACKINGNOTELINE", pnl
											.getID()));
				}
			}

			// confirm delay status for assigned unique items

			this.bDelayInCirc = false;

			Date currentDate = java.sql.Date.valueOf(LocalDate.now());

			// The delay flag is true only when the note is dated after today and the plant process
			// is active.
			if (ABSDateUtils.compareSQLDates(pn.getDeliveryDate(), currentDate) > 0) {
				boolean isProcessActivated = isProcessActivatedForCurrPlant();
				if (isProcessActivated)
					this.bDelayInCirc = true;
				else
					this.bDelayInCirc = false;
			}

			// load all delivery scans from the new pn
			if (pnDS.getDeliveryScans() != null) {
				Iterator<DeliveryScan> itas = pnDS.getDeliveryScans().iterator();
				boolean firstTime = true;

				while (itas.hasNext()) {
					DeliveryScan ds = itas.next();
					// The first scan alone decides the note's internal processing and invoice
					// business units and writes them as columns.
					if (firstTime) {
						// load common info for delivery scans into pn
						this.pdDeliveryScan.loadInfo(ds);
						ArrayList buList = this.pdCustomerActivities
								.getInternalAndInvBUForProduct(ds
										.getCustomerLink().getID(), ds
										.getProductLink().getID(), pn
										.getProcessBU().getID());
						// The scan's own internal business unit wins; otherwise the first entry of
						// the list when its ID is positive, else the session's business unit.
						if (ds.getInternalProcessingBU() != null) {
							this.pdPackingNote.updateColumn("PACKINGNOTE",
									"INTERNALPROCESSINGBU_ID", packingNoteID,
									ds.getInternalProcessingBU().getID());
						} else {
							pn
									.setInternalProcessingBU((buList != null && ((BusinessUnit) buList
											.get(0)).getID() > 0) ? (BusinessUnit) buList
											.get(0) : session
											.getCurrentBusinessUnit());
							this.pdPackingNote.updateColumn("PACKINGNOTE",
									"INTERNALPROCESSINGBU_ID", packingNoteID,
									pn.getInternalProcessingBU().getID());
						}
						// The invoice business unit is the second list entry, or the session's
						// business unit when there is no list.
						pn.setInvoiceBU((buList != null) ? (BusinessUnit) buList
								.get(1) : session.getCurrentBusinessUnit());
						this.pdPackingNote.updateColumn("PACKINGNOTE",
								"INVOICEBUSINESSUNIT_ID", packingNoteID, pn
										.getInvoiceBU().getID());
						firstTime = false;
					}
					try {
						scp.putAssignedInCirculationOnDeliveryNote(ds.getUniqueItemLink()
								.getID(), pn.getDeliveryDate(),
								this.bDelayInCirc, false);
					} catch (Exception e) {
						// A scan whose circulation update fails is removed, so it is not relinked
						// to the note below.
						itas.remove();
					}
				}
			}
			// update pn now with some new values - noteNumber for example
			String buCode = "";
			// The note number is drawn per business unit code, so a missing code is read first; a
			// failed read is only logged.
			if (pn.getProcessBU().getCode() == null) {
				try {
					buCode = (String) HelperService.getObjectByCode(
							"BUSINESSUNIT", "CODE", 1, new String[] { "BUSINESSUNIT_ID" }, new Object[] { pn
									.getProcessBU().getID() });
					pn.getProcessBU().setCode(buCode);
				} catch (ServerArchipelException ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
			// A number is drawn only for a note without one; with the internal calculation module,
			// stop, stop number and route control are also written when positive.
			if (pn.getNoteNumber() <= 0) {
				long noteNumber = this.pdPackingNote.getNoteNumber(pn.getProcessBU()
						.getCode());
				pn.setNoteNumber(noteNumber);
				this.pdPackingNote.updateColumn("PACKINGNOTE", "NOTENUMBER",
						packingNoteID, noteNumber);

				if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
					this.deliveryService.updateStopAndRouteControl(pn);

					if (pn.getStop() != null && pn.getStop().getID() > 0) {

						this.pdPackingNote.updateColumn("PACKINGNOTE",
								"STOP_ID", packingNoteID, pn.getStop().getID());
					}
					if (pn.getStopNumber() > 0) {
						this.pdPackingNote.updateColumn("PACKINGNOTE",
								"StopNumber", packingNoteID, pn.getStopNumber());
					}
					if (pn.getRouteControl() != null
							&& pn.getRouteControl().getID() > 0) {
						this.pdPackingNote.updateColumn("PACKINGNOTE",
								"ROUTECONTROL_ID", packingNoteID, pn
										.getRouteControl().getID());
					}
				}
			}

			// update delivery scans' packing note
			this.pdDeliveryScan.updatePNDeliveryScans(pnDS.getDeliveryScans(),
					packingNoteID, true);

			// Returns the merged and stored lines; when no scan lines were found the loaded lines
			// are returned unchanged.
			return returned;
		} else {
			return returned;
		}
	}

	/**
	 * Generates the delivery notes corresponding to the given delivery scans.
	 * 
	 * @param proxyPL clients list, where we print messages, for showing on
	 *            appropriate places on GUI. Can be null
	 * @param employeeID ID of user performing the action
	 * @param deliveryScans the delivery scans to process
	 * @param deliveryDate the delivery date of the notes
	 * @param scpd ScanProcedures instance for independent delivery scans proc
	 * @throws Exception
	 * 
	 */
	public void process(ProxyCallbackProgressListener proxyPL,
			long employeeID,
			ArrayList deliveryScans, Date deliveryDate, ScanProcedures scpd)
			throws Exception {
		PackingNoteLineCreator packingNoteLineCreator = Main.getBean(PackingNoteLineCreator.class);
		packingNoteLineCreator.setDialogCode(this.dialogCode);
		// Marks the line creator with origin 4 for this entry point.
		packingNoteLineCreator
				.setOrigin(4);
		PlantDepartment plantDepartment = packingNoteLineCreator
				.getLastPlantDepartment(proxyPL);
		// Scans are sorted with DeliveryScanComparatorBySizeFmID before they are processed.
		if (deliveryScans != null)
			Collections.sort(deliveryScans, new DeliveryScanComparatorBySizeFmID());

		DeliveryNoteForDeliveryNoteGeneration po = 
				new DeliveryNoteForDeliveryNoteGeneration();
		po
				.setEmployeeID(employeeID)
				.setDeliveryDate(deliveryDate)
				.setPlantDepartment(plantDepartment);

		// With the internal calculation module, the session's business unit becomes the internal
		// business unit of the notes.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
			po.getBuDto().setInternalBusinessUnitId(
					session.getCurrentBusinessUnit().getID());
		}
		// Runs without route control, so the route ID is -1; messages go to a new list that is not
		// kept, and notes are finalized.
		process(deliveryScans, proxyPL, null, new ArrayList(), scpd, po,
				new PackingNoteLineForDeliveryNoteGeneration());
	}

	/**
	 * @return the export of note info is performed only in case the current
	 *         system has the right module
	 */
	private boolean hasExportDelNoteInfo() {
		return systemSettingsAndModulesMgr
				.hasModule(ABSModules.EXPORTDELNOTEINFO);
	}	
		

	/**
	 * Overrides the value postConstruct read; it must be set before a run, since note creation
	 * reads it.
	 */
	public void setAddToExistingNote(boolean addToExistingNote) {
		this.addToExistingNote = addToExistingNote;
	}

	/**
	 * Affects put-up types, note creator and processor setup, and whether invoiced route controls
	 * are excluded.
	 */
	public void setFromBatchDeliveryNote(boolean fromBatchDeliveryNote) {
		this.fromBatchDeliveryNote = fromBatchDeliveryNote;
	}

	/**
	 * Must be set before a run; the helpers receive it when doProcess creates them.
	 */
	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

}
