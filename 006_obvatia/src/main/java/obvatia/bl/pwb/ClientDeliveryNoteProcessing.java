/*
 * Closes client delivery notes batch by batch. Each note's lines are turned into delivery and
 * weighing history, line prices, special charges and taxes, and the open lines of a batch are then
 * grouped into residential packing notes. closeBatch selects each batch's open notes and runs
 * closeClientDeliveryNote on each, which moves scanned items between stays, records delayed or
 * late counted items, updates stock and history and prices the note; only then is the batch itself
 * closed and packing notes generated. Delivery dates and route data are recomputed by
 * updateDeliveryDateAndRouteInfoOnCDN and written by updateCDNAndRDNrouteInfoInDB, where a shared
 * set of packing note IDs keeps each packing note from being rewritten within one pass. Plant
 * settings and module flags are read once in postConstruct from the current session, so a session
 * with a business unit and a language must exist when an instance is created. recalculatePrices
 * reuses the pricing steps without closing anything.
 */
package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerLabelLayoutPrice;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchFinishingMethod;
import obvatia.dal.pwb.PDBatchPickUp;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDelNoteLineDelayed;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientDeliveryNoteTax;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.PDClientInvoiceCategoryProduct;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.pwb.PDPresortBatch;
import obvatia.dal.pwb.PDReserveBoxesInBatch;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Provides business logic for processing Client Delivery Notes.
 */
@Service
@Scope("prototype")
public class ClientDeliveryNoteProcessing implements MethodObject {
	
    /**
     * Starts as the default-locale bundle and is replaced in postConstruct by the bundle for the
     * session's language, so progress messages follow the user's language.
     */
    private ABSResourceBundle res = ABSResourceBundle.getBundle("ClientDeliveryNoteProcessing_Res");
	private DeliveryService deliveryService;
	private StockRoomService stockRoomService;
	/**
	 * Captured when the instance is built; every plant setting, the user shown in messages, the
	 * workstation and the locale for stay and status lookups come from this session.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	/**
	 * Persistence delegates used below for loads, stores, bulk updates and lookups, one per table
	 * or table group; none are assigned in the code shown here.
	 */
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDClientDelNoteLineDelayed pdClientDelNoteLineDelayed;
	private PDProduct pdProduct;
	private PDCustomer pdCustomer;
	private PDDeliveryHistory pdDeliveryHistory;
	private PDClient pdClient;
	private PDAddress pdAddress;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDWeighingHistory pdWeighingHistory;
	private PDBatch pdBatch;
	private PDBatchPickUp pdBatchPickUp;
	private PDDepartmentRoom pdDepartmentRoom;
	private PDDistributionPoint pdDistributionPoint;
	private PDEmployee pdEmployee;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDClientInvoiceCategory pdClientInvoiceCategory;
	private PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
    private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private PDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;
	private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;
    private PDCountry pdCountry;
    private PDClientDeliveryNoteTax pdClientDeliveryNoteTax;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDPresortBatch pdPresortBatch;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDRouteControl pdRouteControl;
    private PDTransportArticle pdTransportArticle;
    private PDPlant pdPlant;
    private PDRoute pdRoute;
    private PDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
    private PDReserveBoxesInBatch pdReserveBoxesInBatch;
    private PDCustomerActivities pdCustomerActivities;
    private PDBatchFinishingMethod pdBatchFinishingMethod;
	/**
	 * Batch code usage setting, passed to getBatchProductionCode so the batch headers in the
	 * progress log show the configured production code.
	 */
	private int batchusage;
	/**
	 * When true, closing with out registration 1 keeps the counted-out quantity as stored instead
	 * of copying counted-in into it.
	 */
	private boolean sysSetting_fillDefaultCountedOut;
	/**
	 * When 1, a route control for the route and date is looked up, or created if missing, while
	 * route info is computed.
	 */
	private int pwbRouteControlCreation;
	/**
	 * When non-zero together with pwbScanByRoute, delivery dates are recomputed through
	 * computeRouteInfoUsingPackDeliveryBasics instead of getNextDeliveryDateAtOutscan.
	 */
	private int pwbDelDateDetermination;
	/**
	 * When true, route, stop number, route control and stop are computed with each new delivery
	 * date; when false they are cleared or left alone, depending on the caller's flag.
	 */
	private boolean pwbScanByRoute;
	/**
	 * With this module, the plant for route lookups is the plant of the note's processing business
	 * unit instead of the session plant.
	 */
	private boolean hasINTERNALCALC;
	/**
	 * Gates every update of residential delivery notes (packing notes) that follows a change to a
	 * client delivery note.
	 */
	private boolean hasRESIDENTDELNOTE;	
	/**
	 * With this module, each closed line gets a self-payment flag looked up from the client's
	 * invoice category products.
	 */
	private boolean hasMarkClientPaid;
	private boolean hasSPECIALRESIDENTIALSCANS;
	/**
	 * True only when the special residential scans module is present and its module value equals
	 * "INV" ignoring case; a null module value leaves it false.
	 */
	private boolean isSpecialResidentialScansInvoiced = false;
	/**
	 * Value 1 switches shouldCreateCDNSpecCharge to the label rule, where special charges are
	 * skipped for notes with no lines and zero gross weight.
	 */
	private int ssSCONCDNFORLABELS;
	/**
	 * Above zero, closing first completes this workstation's finishing methods for the batch and
	 * then lets the batch close only if canCloseBatch allows it.
	 */
	private int ssUseFMPerBatch;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Caches plant settings and module flags for the lifetime of this prototype-scoped bean. The
	 * container builds a fresh instance per lookup, so the values reflect the settings at creation
	 * time. Every plant setting is read for the plant of the session's current business unit.
	 */
	@PostConstruct
	public void postConstruct() throws ServerArchipelException{
	batchusage = systemSettingsAndModulesMgr.getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "BATCHCODEUSAGE");

	sysSetting_fillDefaultCountedOut = systemSettingsAndModulesMgr.getBooleanSettingValue(
			session.getCurrentBusinessUnit().getPlant(), "FILLDEFAULTCOUNTEDOUT");
	
	pwbDelDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue(
			session.getCurrentBusinessUnit().getPlant(), "PWBDELDATEDETERMNATION");
	
	pwbRouteControlCreation = systemSettingsAndModulesMgr.getIntSettingValue(
			session.getCurrentBusinessUnit().getPlant(), "PWBROUTECONTROLCREATION");
	
	pwbScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue(
			session.getCurrentBusinessUnit().getPlant(), "PWBSCANBYROUTE");
	
	hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
	
	hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
	
	hasMarkClientPaid = systemSettingsAndModulesMgr.hasModule(ABSModules.MARKCLIENTPAID);
	
	hasSPECIALRESIDENTIALSCANS = systemSettingsAndModulesMgr.hasModule(ABSModules.SPECIALRESIDENTIALSCANS);
	if(hasSPECIALRESIDENTIALSCANS){
		// The module value is read only when the module is present; equalsIgnoreCase returns false
		// for a null value, so the flag then stays false.
		isSpecialResidentialScansInvoiced = "INV".equalsIgnoreCase(
				systemSettingsAndModulesMgr.getModuleValue(ABSModules.SPECIALRESIDENTIALSCANS));
	}
	
	ssSCONCDNFORLABELS = systemSettingsAndModulesMgr.getIntSettingValue(
			session.getCurrentBusinessUnit().getPlant() , "SCONCDNFORLABELS");
	
	ssUseFMPerBatch = systemSettingsAndModulesMgr.getIntSettingValue(
			session.getCurrentBusinessUnit().getPlant() , "USEFMPERBATCH");
	
	// Replaces the default bundle, so every message after construction uses the locale built from
	// the session language code.
	res = ABSResourceBundle.getBundle("ClientDeliveryNoteProcessing_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
    }

	/** 
	 * Closes a list of batches.
	 *  the parameter batches is a list of Batch objects.
	 * @see #closeClientDeliveryNote
	 */
	public void closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN) throws ServerArchipelException {
		// Uses presort number -1, so the notes are selected by their closed flag instead of a
		// presort number, and prints both note kinds. The result list of the longer overload is
		// discarded.
		closeBatch (progress, batches, employeeID, extraHandling, specificDelDate, generateRDN, -1, true, true);
	}
	
	/** 
	 * Closes a list of batches.
	 * @param batches a list of Batch objects.
	 * @param presortNumber if > 0, only the client delivery notes with this presort number are closed
	 * @see #closeClientDeliveryNote
	 */
	public ArrayList closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException {
		//First element of returned result list is a List of residential delivery notes, 2nd element is an ArrayList of Client delivery note IDs
		ArrayList result = new ArrayList(2);
		// Reassigned for every batch when generateRDN is true, so the returned list holds the
		// packing notes of the last batch processed.
		List<PackingNote> rdns = null;
		ArrayList notes = null;
		// Created lazily on the first batch with notes and then shared by all batches; it stays
		// null when no batch has an open note, and that null is returned.
		ArrayList noteIDs = null;
		boolean canCloseBatch = true;
		// Wraps the caller's callback; messages, errors and endProcess go through it, while the
		// bar counters are set directly on progress.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try {
			proxyPL.setMessage("");
			proxyPL.setMessage(res.getString(" proxyPL_Message"));
			proxyPL.setMessage(res.getString(" proxyPL_Message1")+session.getSysUserProfile().getName());
			Employee employee = null;
			// The employee is loaded only for a positive ID; otherwise null is passed on, and no
			// employee number is set on generated scans or on the batch.
			if ( employeeID > 0 ) {
				employee = new Employee(employeeID);
				pdEmployee.loadInfo(employee);
				proxyPL.setMessage(res.getString("Employee")+employee.getName());
			}
			proxyPL.setMessage(res.getString(" proxyPL_Message2")+Timestamp.valueOf(LocalDateTime.now()));
			if ( specificDelDate != null ) {
				proxyPL.setMessage(res.getString(" proxyPL_Message12")+ABSStringUtils.getABSDateFormatted(Locale.getDefault(),specificDelDate));			
			}
			// Read again here and passed to the private closeBatch, where it decides together with
			// the presort state whether the batch is really closed.
			boolean hasResidentDelNote = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
			Iterator it = batches.iterator();
			// One bar unit per batch; each batch increments it once after its notes, presort
			// batches and packing notes are done.
			progress.setNoOfUnitsBar(batches.size());
			boolean existPresortBatchesNotClosed = false;
			while (it.hasNext()){
				Batch batch = (Batch) it.next();
				
				// This workstation's finishing methods for the batch are marked completed before
				// canCloseBatch is asked, so the answer includes this workstation's work.
				if (ssUseFMPerBatch > 0) {
					pdBatchFinishingMethod.setBatchFinishingMethodsToCompleted(batch.getID(), session.getWorkstationID());
					canCloseBatch = pdBatchFinishingMethod.canCloseBatch(batch.getID());	
				}
				// Writes the batch header (year, week, production code and, when given, presort
				// number) to the progress log before any note row.
				proxyPL.setMessage(res.getString(" proxyPL_Message3")+batch.getYear()+" "+res.getString(" proxyPL_Message5")+batch.getWeek()+" "+res.getString(" proxyPL_Message6")+batch.getBatchProductionCode(batchusage)+(presortNumber > 0 ? " "+res.getString("PresortNumber")+" "+presortNumber : ""));
				if ( presortNumber > 0) {
					proxyPL.setMessage(res.getString("msgClosedOnlyForPresort")+" "+presortNumber);
				}
				// The column widths 11, 12, 10, 12, 12, 8 and 25 match the padding of the rows
				// written per line in closeClientDeliveryNote, so the header and the rows align.
				proxyPL.setMessage(ABSStringUtils.rightPad("-",90,'-'));
				proxyPL.setMessage(ABSStringUtils.rightPad(res.getString(" proxyPL_Message8"),11,' ')+
								   ABSStringUtils.rightPad(res.getString(" proxyPL_Message9"),12,' ')+
								   ABSStringUtils.rightPad(res.getString("Closing"),10,' ')+
								   ABSStringUtils.rightPad(res.getString("Product"),12,' ')+
								   ABSStringUtils.rightPad(res.getString("Size"),12,' ')+ 		   
								   ABSStringUtils.rightPad(res.getString("Fin_"),8,' ')+
								   ABSStringUtils.rightPad(res.getString("ID_Code"),25,' '));
				proxyPL.setMessage(ABSStringUtils.rightPad(res.getString(" proxyPL_Message10"),11,' ')+
								   ABSStringUtils.rightPad(res.getString(" proxyPL_Message11"),12,' ')+
								   ABSStringUtils.rightPad(res.getString("Status"),10,' ')+
								   ABSStringUtils.rightPad("",12,' ')+
								   ABSStringUtils.rightPad("",12,' ')+
								   ABSStringUtils.rightPad(res.getString("method"),8,' '));				
				proxyPL.setMessage(ABSStringUtils.rightPad("-",90,'-'));
				// When finishing methods block closing, the method returns here with the empty
				// result list; the finally block still ends the progress process, and later
				// batches are not visited.
				if ( ssUseFMPerBatch > 0 && canCloseBatch== false) {
					return result;
				}
				// Selects this batch's notes, filtered on closingDate, and either on the given
				// presort number or, without one, on closed being false.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("batch",1,Long.valueOf(batch.getID()),9);
				sc.addCondition("closingDate",13,null,9);
				if (presortNumber > 0) {
					sc.addCondition("presortNumber",1,Integer.valueOf(presortNumber),9);
				}
				else {
					sc.addCondition("closed",1,Boolean.valueOf(false),9);
				}
				// Reassigned per batch; an empty or null collection skips note closing but still
				// runs the date updates and batch closing below.
				notes = pdClientDeliveryNote.getCollection(sc);
				if ( notes != null && !notes.isEmpty() ) {
					progress.setNoOfSubunitsBar(notes.size());
					// The list is sized from the first batch with notes and grows as later batches
					// add their IDs.
					if ( noteIDs == null ) {
						noteIDs = new ArrayList(notes.size());
					}
					Iterator it2 = notes.iterator();
					while (it2.hasNext() ){
						// Reset per note, so the first row printed for each note carries its
						// number and date and later rows are indented.
						boolean display = false;
						ClientDeliveryNote cdn = (ClientDeliveryNote) it2.next();
						// Closes the note as a regular one, not a correction, with special charges
						// created and line rows written to the log.
						closeClientDeliveryNote(cdn,employee,batch,specificDelDate, proxyPL,display,true);
						progress.incrementSubUnitsBar();
						noteIDs.add(Long.valueOf(cdn.getID()));
					}
				}
				
				// Updates the delivery date and route of the batch's notes that are still without
				// a closing date, sharing one packing note set per batch.
				updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);

				//Set the presort batches of the given presort number to closed
				pdPresortBatch.closePresortBatch(batch.getID(), presortNumber);
				// Decides below whether a presort batch may close; the check runs after
				// closePresortBatch so it sees the batch just closed.
				existPresortBatchesNotClosed = pdPresortBatch.existPresortBatchesNotClosed(batch.getID(), presortNumber);
				//Set closing date of client delivery notes
				pdClientDeliveryNote.updateClosingDate(batch.getID(),presortNumber);
				// Reloads the batch from the database so the object stored by the private
				// closeBatch carries stored values instead of those of the caller's list.
				pdBatch.loadInfo(batch);
				// Attaches residential settings to the batch customer only when none are loaded,
				// so later steps working on this batch find them.
				if(batch.getCustomer() != null && batch.getCustomer().getCustomerResidentialSettings() == null){
					CustomerResidentialSettings crs = new CustomerResidentialSettings(batch.getCustomer().getID());
					pdCustomerResidentialSettings.loadInfo(crs,false);
					batch.getCustomer().setCustomerResidentialSettings(crs);
				}
				
				// Without finishing methods per batch, the batch is handed to the private
				// closeBatch unconditionally; otherwise only when canCloseBatch returned true.
				if(ssUseFMPerBatch==0 || canCloseBatch==true){
					closeBatch(employeeID, extraHandling, printRDN,
					proxyPL, hasResidentDelNote,
					existPresortBatchesNotClosed, batch);
				}
				proxyPL.setMessage("");
				
				// Packing notes are generated with closeBatchNow true, which forces the presort
				// number to -1 and gives status code "30" when RDNs are printed.
				if(generateRDN==true) {
					rdns = generateResidentialDeliveryNotesForBatch(proxyPL,batch,true, printCDN, printRDN, presortNumber, specificDelDate);
				}
				//Release the reserved boxes of the batch
				if ( hasSPECIALRESIDENTIALSCANS ) {
					// Reserved boxes are released only with the special residential scans module,
					// after the batch and its packing notes are handled.
					pdReserveBoxesInBatch.removeBoxForBatch(batch.getID());
				}				
				progress.incrementBar();
			}
		} catch (ServerArchipelException | ProcessCancelledException e) {
			// Server and cancellation errors are reported to the listener and handled here instead
			// of being rethrown; the result is still returned with what was collected before the
			// error.
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(session);
		}
		// Order fixed by the caller contract: index 0 is the packing note list, index 1 the note
		// ID list, and either may be null.
		result.add(rdns);
		result.add(noteIDs);
		return result;
	}

	private void closeBatch(long employeeID, boolean extraHandling, boolean printRDN,
			ProxyCallbackProgressListener proxyPL, boolean hasResidentDelNote,
			boolean existPresortBatchesNotClosed, Batch batch) throws ServerArchipelException {
		//A presort batch stays open while presort batches are left open or the residential delivery notes are not printed
		if(hasResidentDelNote==false || (printRDN==true && existPresortBatchesNotClosed==false) || (batch.isPresortBatch()==false)){
			// Reached when the module is absent, when the batch is not a presort batch, or when
			// RDNs are printed and no presort batch is left open. Example: with the module, a
			// presort batch and printRDN false, the batch stays open. Closing sets status 4,
			// today's date, the session user and, for a positive ID, the employee.
			proxyPL.setMessage(res.getString("msgSettingBatchToClosed"));
			batch.setStatus(4);
			batch.setClosingDate(Date.valueOf(LocalDate.now()));
			batch.setClosingUser(session.getSysUserProfile());
			if ( employeeID > 0 ){
				batch.setEmployee(new Employee(employeeID));
			}
			batch.setExtrahandling(extraHandling);
			// Stores the batch before its pick-ups are removed, so pick-ups are removed only for a
			// batch whose closed state was written.
			pdBatch.store(batch);
			
			//Remove BatchPickUp for closed batch 
			pdBatchPickUp.removeBatchPickUpForBatch(batch.getID());
		}
	}	
	
	/** 
	 *  Closes a Client Delivery Note.
	 * @param cdn Client Delivery Note object which will be closed
	 * @param employee Employee who leads the closing process
	 * @param batch Batch object of the client delivery note
	 */
	public void closeClientDeliveryNote(ClientDeliveryNote cdn, Employee employee, Batch batch, Date specificDelDate, ProxyCallbackProgressListener proxyPL, boolean display, boolean verbose, boolean isCorrectionClientDelNote, boolean createSpecialCharges) throws ServerArchipelException {
		// Stay IDs are resolved from the application cache for the session locale: the first
		// identifies items still at inscan, the second is set on delayed items, the third on items
		// given out.
		long stayInscan = appServerCache.getStayID(5,10,session.getLocale());
		long stayDelay = appServerCache.getStayID(5,60,session.getLocale());		
		long stayAtCustomer = appServerCache.getStayID(5,20,session.getLocale());
		
		// Stock is updated only when the stock module is present and a highest-priority stockroom
		// exists; with no stockroom the stock step is skipped.
		boolean useStockModule = systemSettingsAndModulesMgr.hasModule(ABSModules.MAG);
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		// Transaction type 97 is put on the system-generated outscan records created for each
		// product item given out.
		TransactionType transTypeSystemGenOutscan = new TransactionType(97L);
		StockRoom stockRoom = null;
		if ( useStockModule ) {
			//select main stockroom
			stockRoom = stockRoomService.getStockRoomHighestPriority();
		}
		long idDept = 0, idDP = 0;
		// Default-locale date format for the note date column in the log rows.
		DateFormat dateFormat = DateFormat.getDateInstance();
		SelectionCriteria sc = null;
		int quantity = 0;
		// Throws before anything is changed when the customer has no residential settings, so a
		// non-residential note is never partly closed.
		CustomerResidentialSettings crs = new CustomerResidentialSettings(cdn.getCustomer().getID());
		if ( !pdCustomerResidentialSettings.isResidentialCustomer(cdn.getCustomer().getID()) ) {
			throw new ServerArchipelException(res.getString("msgNoCustomerResidentialSettings"));
		}
		// The loaded settings are attached to the customer, because the special scan check and the
		// pricing steps read them from the note's customer.
		pdCustomerResidentialSettings.loadInfo(crs);
		cdn.getCustomer().setCustomerResidentialSettings(crs);
		long idCust = cdn.getCustomer().getID();
		// The distribution point of the note supplies the department and distribution point IDs
		// that key both delivery and weighing history.
		DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(cdn.getID());
		idDept = dp.getDepartment().getID();
		idDP = dp.getID();
		// Read per note; 0 bases history and taxes on out quantities and the delivery date, any
		// other value on in quantities and the batch date.
		int clientInvoicedBasedOn = systemSettingsAndModulesMgr.getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "CLIENTINVOICEDBASEDON"); 

		List lines = pdClientDeliveryNoteLine.loadAll(cdn.getID());
		//Special residential scan support: process the cdn line of special scans
		//The lines variable needs to be set again (after processSpecialScans)
		if(isSpecialResidentialScansInvoiced && cdn.getCustomer().getCustomerResidentialSettings().getInvoiceSpecialScans()==1) {
			// processSpecialScans may add new lines to the note's own list or raise counted-out on
			// existing ones, which is why the list is read back from the note afterwards.
			cdn.setClientDeliveryNoteLines(lines);
			processSpecialScans(cdn);
			lines = cdn.getClientDeliveryNoteLines();
		}
		// A non-empty line list takes the full closing path; an empty or null list falls through
		// to the date realignment below.
		if ( lines != null && !lines.isEmpty() ){
			pdCustomer.loadInfo(cdn.getCustomer());
			Iterator it3 = lines.iterator();
			while ( it3.hasNext() ){
				ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it3.next();
				// Summed from the stored out quantities before out registration 1 overwrites them.
				// Example: lines with scanned 3 and counted 1, and scanned 2 and counted 0, give
				// 6, which later sets piece-rent special charge quantities.
				quantity = quantity + cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut();
				// Correction notes skip scan processing, delayed-item bookkeeping and stock
				// updates, but still get history, self-payment and prices.
				if ( isCorrectionClientDelNote == false ) {
					SelectionCriteria sc2 = new SelectionCriteria();
					// Collects the scans registered on this line at inscan.
					sc2.addCondition("INSCANCLIENTDELNOTELINE_ID",1,Long.valueOf(cdnl.getID()),9);				
					ArrayList scans = pdClientDeliveryNoteLineScan.getCollection(sc2);
					if ( scans != null ){
						Iterator it4 = scans.iterator();
						while ( it4.hasNext() ){		  					
							ClientDeliveryNoteLineScan cdnls = (ClientDeliveryNoteLineScan) it4.next();
							UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();
							// An item already out-scanned in this batch is neither moved nor
							// counted again, so closing the same batch twice does not add a second
							// wash.
							if ( !pdResidentialItemScan.isUIAlreadyOutScannedInBatch(cdn.getBatch().getID(), uri.getID())) {
								// Out registration 1 gives each item out: its stay moves to
								// at-customer, the last stay and outscan time are stamped, and the
								// wash count goes up by one.
								if ( crs.getOutRegistration() == 1  ){
									//try to load UniqueResidentialItemProduct
									UniqueResidentialItem urip = new UniqueResidentialItemProduct(uri.getID());
									// The item is first tried as a product item; when that row is
									// missing, a plain item with the same ID is used instead, and
									// either way the base item data is then loaded.
									try {
										pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct)urip);
									} catch(NoDataFoundException ndfe){
										urip = new UniqueResidentialItem(uri.getID());
									}
									pdUniqueResidentialItem.loadInfo(urip);
									urip.setLastStay(urip.getStay());
									urip.setStay(new Stay(stayAtCustomer));
									urip.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
									urip.setLastOutScanDate(Timestamp.valueOf(LocalDateTime.now()));
									urip.setNumberOfWashes(urip.getNumberOfWashes()+1);
									pdUniqueResidentialItem.store(urip);
									// Only product items get a system-generated outscan record,
									// which links the item to the customer, batch, note number and
									// line.
									if(urip instanceof UniqueResidentialItemProduct){	
										//Create ResidentialItemScan
										ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(),
											(UniqueResidentialItemProduct)urip,cdn.getRoute(),transTypeSystemGenOutscan);
										if ( employee != null ) {
											ris.setEmployeeNumber(employee.getEmployeeNumber());
										}
										ris.setCustomer(cdn.getCustomer());									
										ris.setBatchNumber(batch.getBatchNumber());
										ris.setBatch(batch);
										ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
										ris.setClientDeliveryNoteLine(cdnl);

										pdResidentialItemScan.create(ris);
									}
									// The outscan line is set to the inscan line, so in and out
									// refer to the same note line.
									cdnls.setOutscanClientDeliveryNoteLine(cdnls.getInscanClientDeliveryNoteLine());
									cdnls.setOutscanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
									pdClientDeliveryNoteLineScan.store(cdnls);
								}
								// Without out registration, an item still in the inscan stay is
								// moved to the delay stay and logged as delayed; items in any
								// other stay are left as they are.
								if ( crs.getOutRegistration() == 0 && uri.getStay().getID() == stayInscan ){
									pdUniqueResidentialItem.loadInfo(uri);
									uri.setLastStay(uri.getStay());
									uri.setStay(new Stay(stayDelay));
									uri.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
									pdUniqueResidentialItem.store(uri);		
									if ( verbose ) {
										String msg = "";
										// The first row of a note shows its number (11 characters)
										// and date (12); later rows start with 23 blanks, so they
										// line up under the first.
										if ( display == false ) {
											msg = ABSStringUtils.rightPad(""+cdn.getNoteNumber(),11,' ')+
											ABSStringUtils.rightPad(dateFormat.format(specificDelDate !=null ? specificDelDate : cdn.getDeliveryDate()),12,' ');
										}else{
											msg = ABSStringUtils.rightPad("",23,' ');
										}
										msg += ABSStringUtils.rightPad(res.getString("Delayed"),10,' ')+
										ABSStringUtils.rightPad(cdnl.getProduct().getCode(),12,' ')+
										ABSStringUtils.rightPad(cdnl.getSizeDefinition().getCode(),12,' ')+
										ABSStringUtils.rightPad(cdnl.getFinishingMethod().getCode(),8,' ')+
										ABSStringUtils.rightPad(uri.getPrimaryid(),25,' ');
										proxyPL.setMessage(msg);
										display = true;
									}
								}
							}
						}
					}
					// One delayed record is created per missing piece. Example: counted in 5 and
					// counted out 3 create two records for this line.
					if (crs.getOutRegistration() == 0 && cdnl.getQtyCountedIn() > cdnl.getQtyCountedOut() ){
						for ( int i = 0; i < cdnl.getQtyCountedIn()-cdnl.getQtyCountedOut(); i++ ){
							ClientDelNoteLineDelayed cdnld = new ClientDelNoteLineDelayed();
							cdnld.setDeliveryLine(cdnl);
							pdClientDelNoteLineDelayed.create(cdnld);
						}
					}
					// More counted out than counted in means earlier delayed pieces are delivered
					// now. Example: in 4 and out 7 let up to three matching open delayed records
					// of the client be linked to this line and credited today; fewer are credited
					// when fewer exist.
					if ( crs.getOutRegistration() == 0 && cdnl.getQtyCountedIn() < cdnl.getQtyCountedOut() ){
						//deliver previously delayed items
						int qty = cdnl.getQtyCountedOut() - cdnl.getQtyCountedIn();
						// The open delayed records must match the line's product, size and
						// finishing method and the note's client, with deliveredLine and
						// creditDate filtered on a null value.
						sc = new SelectionCriteria();
						sc.addCondition("deliveredLine",13,null,9);
						sc.addCondition("creditDate",13,null,9);
						sc.addCondition("product",1,Long.valueOf(cdnl.getProduct().getID()),9);
						sc.addCondition("sizedefinition",1,Long.valueOf(cdnl.getSizeDefinition().getID()),9);
						sc.addCondition("finishingmethod",1,Long.valueOf(cdnl.getFinishingMethod().getID()),9);
						sc.addCondition("client",1,Long.valueOf(cdn.getClient().getID()),9);
		
						ArrayList delays = pdClientDelNoteLineDelayed.getCollection(sc);
						if ( delays != null ){
							Iterator it5 = delays.iterator();
							while ( it5.hasNext() && qty > 0 ){
								ClientDelNoteLineDelayed del = (ClientDelNoteLineDelayed) it5.next();
								del.setDeliveredLine(cdnl);
								del.setCreditDate(Date.valueOf(LocalDate.now()));
								pdClientDelNoteLineDelayed.store(del);
								qty--;
							}
						}
						if ( verbose ) {
							String msg = "";
							if ( display == false ) {
								msg = ABSStringUtils.rightPad(""+cdn.getNoteNumber(),11,' ')+
								ABSStringUtils.rightPad(dateFormat.format(specificDelDate !=null ? specificDelDate : cdn.getDeliveryDate()),12,' ');
							}else{
								msg = ABSStringUtils.rightPad("",23,' ');
							}
							msg += ABSStringUtils.rightPad(res.getString("Late"),10,' ')+
							ABSStringUtils.rightPad(cdnl.getProduct().getCode(),12,' ')+
							ABSStringUtils.rightPad(cdnl.getSizeDefinition().getCode(),12,' ')+
							ABSStringUtils.rightPad(cdnl.getFinishingMethod().getCode(),8,' ');
							proxyPL.setMessage(msg); 
							display = true;
						}
					}
					// With out registration, out quantities are taken from in quantities before
					// storing. The stored row's user and timestamp are then copied back, because
					// the same line object is stored again below for self-payment and prices.
					if ( crs.getOutRegistration() == 1 ){
						cdnl.setQtyScannedOut(cdnl.getQtyScannedIn());
						if ( !sysSetting_fillDefaultCountedOut ) {
							cdnl.setQtyCountedOut(cdnl.getQtyCountedIn());
						}
						pdClientDeliveryNoteLine.store(cdnl);	
						POUpdateInfo poupdate = PersistenceDelegate.getPOUpdateInfo("CLIENTDELIVERYNOTELINE",cdnl.getID());
						cdnl.updateSystemUserAndTimestampFromPOUpdateInfo(poupdate);
					}
				}

				// History is written for every line, correction notes included, with today as the
				// reference date and the quantities added, not subtracted.
				createDeliveryHistory(cdn,specificDelDate,batch,cdnl,idCust,idDept,idDP,Date.valueOf(LocalDate.now()),false);

				if ( isCorrectionClientDelNote == false ) {
					//update stocks
					if ( useStockModule && stockRoom != null ) {
						// Stock goes down by the line's out quantities only for merchandise type 3
						// that records passive stock. Example: scanned out 4 and counted out 2
						// give -6.
						if ( cdnl.getProduct().getTypeOfMerchandise() == 3     &&
							 cdnl.getProduct().isRecordPassiveStock() ) {
							 
							stockRoomService.updateNonUniqueStockForNEW(stockRoom.getID(),cdnl.getProduct().getID(),cdnl.getSizeDefinition().getID(),-(cdnl.getQtyScannedOut()+cdnl.getQtyCountedOut()),cdn.getNoteNumber(),null);
						}
					}
				}
				
				if ( hasMarkClientPaid ) {
					// The self-payment flag is looked up by client, product, size and finishing
					// method; the line is stored and its update info refreshed so the price store
					// that follows builds on it.
					cdnl.setSelfPayment(pdClientInvoiceCategoryProduct.getClientInvoiceCategoryProductSelfPaid(cdn.getClient().getID(), cdnl.getProduct().getID(), cdnl.getSizeDefinition().getID(), cdnl.getFinishingMethod().getID()));
					pdClientDeliveryNoteLine.store(cdnl);
					POUpdateInfo poupdate = PersistenceDelegate.getPOUpdateInfo("CLIENTDELIVERYNOTELINE",cdnl.getID());
					cdnl.setSystemUserID(poupdate.getSystemUserID());
					cdnl.setTimestamp(poupdate.getTimestamp());
				}
				//price per line
				calculatePriceOnClientDeliveryNoteLine(cdn,cdnl,crs);
			}				
		}else if ( lines != null && ( cdn.getOrigin() != 8 || cdn.getCorrectionClientDelNote() != null ) ){
			// Notes without lines only get their delivery date realigned, and only when the origin
			// is not 8 or the note is a correction note. A specific date replaces the delivery
			// date when they differ.
			if ( specificDelDate != null ) {
				if ( ABSDateUtils.compareSQLDates(cdn.getDeliveryDate(),specificDelDate) != 0 ) {
					updateDeliveryDateAndRouteInfoOnCDN(cdn, specificDelDate, null, true, false);
				}
			} else {
				// The batch date is set to today for the comparison and the date procedures and
				// restored afterwards. Example: a note due yesterday is moved to the next delivery
				// date; one due tomorrow is left unchanged.
				Date saveDate = batch.getBatchDate();
				batch.setBatchDate(Date.valueOf(LocalDate.now()));
				
				if ( ABSDateUtils.compareSQLDates(cdn.getDeliveryDate(),batch.getBatchDate()) <= 0 ) {
					if ( pwbScanByRoute && pwbDelDateDetermination != 0 ){
						pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(batch, cdn.getClient(), true,cdn);
						updateCDNAndRDNrouteInfoInDB(cdn, null, true, false);
					}else{
						// The department comes from the client's type of client when set,
						// otherwise from a lookup by client ID.
						Department department = cdn.getClient().getDepartmentByTypeOfClient()!=null? cdn.getClient().getDepartmentByTypeOfClient() : new Department(pdClient.getClientDepartmentID(cdn.getClient().getID()));
						Date recalculatedDate = pwbProcedures.getNextDeliveryDateAtOutscan(cdn.getCustomer(), batch, department);
						updateDeliveryDateAndRouteInfoOnCDN(cdn, recalculatedDate, null, true, false);
					}
				}
				batch.setBatchDate(saveDate);
			}
		}
		//client
		Client client = pdClient.getClientByID(cdn.getClient().getID());
		// The client is reloaded by ID; a resident client takes its room number, distribution
		// point and delivery point from its room, any other client is used as a private person
		// with its own delivery point.
		DeliveryPoint delp = null;					
		if( client instanceof ClientResident ){
			//departmentRoom
			pdDepartmentRoom.loadInfo(((ClientResident)client).getDepartmentRoom());
			cdn.setRoomNumber(((ClientResident)client).getDepartmentRoom().getRoomNumber());
			//distributionPoint
			pdDistributionPoint.loadInfo(((ClientResident)client).getDepartmentRoom().getDistributionPoint() );
			//deliveryPoint
			delp = ((ClientResident)client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();
		}
		else{
			//deliveryPoint
			delp = ((ClientPrivatePerson)client).getDeliveryPoint();
		}
		// Street, zip code and city are copied from the delivery address only when a delivery
		// point exists; otherwise the note keeps its stored address.
		if(delp!=null){
			pdDeliveryPoint.loadInfo(delp);
			//address
			pdAddress.loadInfo(delp.getDeliveryAddress());
			cdn.setStreet(delp.getDeliveryAddress().getStreet());
			//in case of private persons the zipcode can be null
			cdn.setZipCode(delp.getDeliveryAddress().getZipCode() != null ? delp.getDeliveryAddress().getZipCode() : "");
			cdn.setCity(delp.getDeliveryAddress().getCity());
		}

		// A private person without a delivery point keeps a name the note already has; in every
		// other case the note takes the client's name.
		boolean notUpdateName = false;
		if(client instanceof ClientPrivatePerson){
			if( delp==null && cdn.getName()!=null ){
				notUpdateName=true;
			}
		}
		if(notUpdateName==false){
			cdn.setName(client.getName());
		}
		// Closing timestamp and closing user are stamped and the note is stored before weighing
		// history and note pricing, which store it again when the weight is updated.
		cdn.setClosingDate(Timestamp.valueOf(LocalDateTime.now()));
		cdn.setClosingUserID(session.getSysUserProfile().getID());
		
		pdClientDeliveryNote.store(cdn);

		//weighing history
		boolean updateWeight = createWeighigHistory(cdn,batch,idCust,idDept,idDP);

		// Note-level pricing gets the out quantity summed above and the final line list, with the
		// print queue update on.
		calculatePriceOnClientDeliveryNote(cdn,client,quantity,lines,updateWeight,true,clientInvoicedBasedOn,createSpecialCharges);
		// The OK row is written only when no line row was written for this note, so each note
		// appears at least once in the log.
		if ( verbose && display == false ) {
			String msg = ABSStringUtils.rightPad(""+cdn.getNoteNumber(),11,' ')+
			ABSStringUtils.rightPad(dateFormat.format(cdn.getDeliveryDate()),12,' ')+res.getString("OK");

			proxyPL.setMessage(msg);
		}
	}
	
	/** 
	 * @param cdn Client delivery note object
	 * @param specificDelDate date
	 * @param batch Batch object
	 * @param cdnl client delivery note line object
	 * @param idCust customer id
	 * @param idDept department id
	 * @param idDP distribution point id
	 * @param today today date
	 * @param substract boolean to subtract or not
	 */
	public void createDeliveryHistory(ClientDeliveryNote cdn, Date specificDelDate, Batch batch, ClientDeliveryNoteLine cdnl, long idCust, long idDept, long idDP, Date today, boolean substract) throws ServerArchipelException{
		// Called once per line, so the date realignment here runs for each line. With a specific
		// date, the first call moves the note's date to it, and later calls find the dates equal
		// and skip the update.
		int clientInvoicedBasedOn = systemSettingsAndModulesMgr.getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "CLIENTINVOICEDBASEDON");	
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		long idProd = cdnl.getProduct().getID();
		long idSize = cdnl.getSizeDefinition().getID();
		pdProduct.loadInfo(cdnl.getProduct());
		if ( specificDelDate != null ) {
			if ( ABSDateUtils.compareSQLDates(cdn.getDeliveryDate(),specificDelDate) != 0 ) {
				updateDeliveryDateAndRouteInfoOnCDN(cdn, specificDelDate, null, true, false);
			}
		} else {
			if(cdn.getOrigin()!=8 || cdn.getCorrectionClientDelNote()!=null){

				Date saveDate = batch.getBatchDate();
				// The caller's today replaces the batch date for the comparison and the date
				// procedures and is restored afterwards, as in closeClientDeliveryNote.
				batch.setBatchDate(today);
				if ( ABSDateUtils.compareSQLDates(cdn.getDeliveryDate(),batch.getBatchDate()) <= 0 ) {
					if ( pwbScanByRoute && pwbDelDateDetermination != 0 ){
						pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(batch, cdn.getClient(), true, cdn);
						updateCDNAndRDNrouteInfoInDB(cdn, null, true, false);
					}else{
						Department department = cdn.getClient().getDepartmentByTypeOfClient()!=null? cdn.getClient().getDepartmentByTypeOfClient() : new Department(pdClient.getClientDepartmentID(cdn.getClient().getID()));
						Date recalculatedDate = pwbProcedures.getNextDeliveryDateAtOutscan(cdn.getCustomer(), batch, department);
						updateDeliveryDateAndRouteInfoOnCDN(cdn, recalculatedDate, null, true, false);
					}
				}
				batch.setBatchDate(saveDate);
			}
		}
		DeliveryHistory dh = null;
		Date dateToSearch = null;
		// The history date follows the invoicing basis: with 0 the specific or note delivery date,
		// otherwise the batch date as restored above.
		if ( clientInvoicedBasedOn == 0 ) {
			dateToSearch = specificDelDate != null? specificDelDate : cdn.getDeliveryDate();
		}else{
			dateToSearch = batch.getBatchDate();
		}		
		// A row is unique per customer, department, distribution point, product, size, finishing
		// method, date, processing business unit, parent pack product (the product itself) and
		// pack indication, which is 3 for a pack and 1 otherwise.
		dh = (DeliveryHistory)pdDeliveryHistory.getUnique(true,idCust,idDept,idDP,idProd,idSize,cdnl.getFinishingMethod().getID(),dateToSearch,cdn.getProcessBU().getID(),idProd,cdnl.getProduct().isPack() ? (short)3 : (short)1);
		// A new row gets the parent product from the product table, the customer's currency, day,
		// week and year derived from the delivery date, and an ordered amount of 0.
		if ( dh == null ){
			long parentID = pdProduct.getParentProductId(cdnl.getProduct().getID());
			dh = new DeliveryHistory();
            dh.setCustomerLink( new CustomerLink(idCust) );
            dh.setDepartmentLink( new DepartmentLink(idDept) );
			dh.setDistributionPointLink(new DistributionPointLink(idDP));
			dh.setProductLink(new ProductLink(idProd));
			dh.setParentPackProductID(idProd);
			dh.setParentProductID(parentID);
			dh.setSizeDefinitionLink(new SizeDefinitionLink(idSize));
			dh.setFinishingMethod(new FinishingMethod(cdnl.getFinishingMethod().getID()));
			dh.setCurrency(new Currency(cdn.getCustomer().getCurrency().getID()));
			if ( clientInvoicedBasedOn == 0 ) {
				dh.setDeliveryDate(specificDelDate != null ? specificDelDate : cdn.getDeliveryDate());
			}else{
				dh.setDeliveryDate(batch.getBatchDate());
			}
			dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(dh.getDeliveryDate()));
			dh.setWeek(ABSDateUtils.getWeekNumber(dh.getDeliveryDate()));
			dh.setYear(ABSDateUtils.getYearNumberOfWeek(dh.getDeliveryDate()));
			dh.setAmountOrdered(0L);
			// Subtracting stores the negated quantities. Example: with invoicing basis 0, scanned
			// out 4 and counted out 2 give -6.
			if ( substract ) {
				if ( clientInvoicedBasedOn == 0 ) {
					dh.setAmountDelivered(0 - cdnl.getQtyScannedOut() - cdnl.getQtyCountedOut());
				}else{
					dh.setAmountDelivered(0 - cdnl.getQtyScannedIn() - cdnl.getQtyCountedIn());
				}
			}else{
				if ( clientInvoicedBasedOn == 0 ) {
					dh.setAmountDelivered(cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());
				}else{
					dh.setAmountDelivered(cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn());
				}
			}
            if ( cdnl.getProduct().isPack() == true )
                dh.setPackIndication((short)3);
            else
                dh.setPackIndication((short)1);                    
			dh.setProcessBusinessUnit(new BusinessUnit(cdn.getProcessBU().getID()));
			// The invoice business unit is the note's when set, otherwise the one found for
			// customer and product.
			if ( cdn.getInvoiceBU() != null ){
				dh.setInvoiceBusinessUnit(new BusinessUnit(cdn.getInvoiceBU().getID()));
			}else {
				dh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(idCust, idProd));
			}
			pdDeliveryHistory.create(dh);
		}else{
			// An existing row is adjusted by the same quantities. Example: delivered 10 plus
			// scanned out 4 and counted out 2 gives 16, or 4 when subtracting.
			if ( substract ) {
				if ( clientInvoicedBasedOn == 0 ) {
					dh.setAmountDelivered(dh.getAmountDelivered() - cdnl.getQtyScannedOut() - cdnl.getQtyCountedOut());
				}else{
					dh.setAmountDelivered(dh.getAmountDelivered() - cdnl.getQtyScannedIn() - cdnl.getQtyCountedIn());
				}
			}else{
				if ( clientInvoicedBasedOn == 0 ) {
					dh.setAmountDelivered(dh.getAmountDelivered() + cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());
				}else{
					dh.setAmountDelivered(dh.getAmountDelivered() + cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn());
				}
			}
			pdDeliveryHistory.store(dh);
		}
	}
	
	/** 
	 * @param cdn client delivery note
	 * @param batch batch
	 * @param idCust customer id
	 * @param idDept department id
	 * @param idDP distribution point id
	 * @return boolean to update weight or not
	 */
	public boolean createWeighigHistory(ClientDeliveryNote cdn, Batch batch, long idCust, long idDept, long idDP) throws ServerArchipelException{
		int clientInvoicedBasedOn = systemSettingsAndModulesMgr.getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "CLIENTINVOICEDBASEDON");
		// Returns true only when the note has a weighing category and a non-zero gross weight; the
		// caller then prices the weight and stores the note again.
		boolean updateWeight = false;
		if ( cdn.getWeighingCategory() != null && cdn.getGrossWeight() != 0 ){
			updateWeight = true;
			long idWC = cdn.getWeighingCategory().getID();
			// The weighing row is keyed by customer, department, distribution point, weighing
			// category, date and processing business unit; the date is the note delivery date with
			// invoicing basis 0, otherwise the batch date.
			WeighingHistory wh = (WeighingHistory)pdWeighingHistory.getUnique(idCust,idDept,idDP,idWC,(clientInvoicedBasedOn == 0 ?  cdn.getDeliveryDate() : batch.getBatchDate() ),cdn.getProcessBU().getID());
			if ( wh == null ){
				wh = new WeighingHistory();
	            wh.setCustomerLink( new CustomerLink(idCust) );
	            wh.setDepartmentLink( new DepartmentLink(idDept) );
				wh.setDistributionPointLink(new DistributionPointLink(idDP));
				wh.setWeighingCategoryLink(new WeighingCategoryLink(idWC));
				if ( clientInvoicedBasedOn == 0 ) {
					wh.setWeighingDate(cdn.getDeliveryDate());
				}else{
					wh.setWeighingDate(batch.getBatchDate());
				}
				wh.setDayNumber(ABSDateUtils.getABSDayOfWeek(wh.getWeighingDate()));
				wh.setWeek(ABSDateUtils.getWeekNumber(wh.getWeighingDate()));
				wh.setYear(ABSDateUtils.getYearNumberOfWeek(wh.getWeighingDate()));
				// Soil weight is gross minus tare. Example: gross 120 and tare 20 give 100; clean
				// weight starts at 0.
				wh.setSoilWeight(cdn.getGrossWeight() - cdn.getTareWeight());
				wh.setCleanWeight(0);
				wh.setProcessBusinessUnit(cdn.getProcessBU());
				// The invoice business unit falls back to the processing business unit when the
				// note has none.
				wh.setInvoiceBusinessUnit(cdn.getInvoiceBU() == null ? cdn.getProcessBU() : cdn.getInvoiceBU());
				pdWeighingHistory.create(wh);
			}else{
				// An existing row accumulates: soil weight 100 plus a second note of 130 minus 30
				// gives 200.
				wh.setSoilWeight(wh.getSoilWeight() + cdn.getGrossWeight() - cdn.getTareWeight());
				pdWeighingHistory.store(wh);
			}
			
		}
		return updateWeight;
	}
	
	/**
	 * Calculate the price of a Client Delivery Note line.
	 * Gets the Wash price and Prices on Delivery note info from GenericPrice objects.
	 * @return true if the prices of the line have changed.
	 */
	private boolean calculatePriceOnClientDeliveryNoteLine(ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl, CustomerResidentialSettings crs) throws ServerArchipelException {
		// Looks up two wash prices for the line's product, size, finishing method and delivery
		// date and stores the line only when one of them changed. Null prices count as 0.0, so
		// going from 0.0 to null is not a change.
		GenericWashPrice gwp;
		double oldPrice = 0.0;
		double oldPrice2 = 0.0;
		if (cdnl.getPrice() != null) {
			oldPrice = cdnl.getPrice().doubleValue();
		}
		if (cdnl.getPriceOnDelNote() != null) {
			oldPrice2 = cdnl.getPriceOnDelNote().doubleValue();
		}
		// Kind 1 gives the line price; with no price found the line price becomes null.
		gwp = Main.getBean(PricesPDHelper.class).findWashPrice(
						1,
						cdn.getCustomer().getID(),
						cdnl.getProduct().getID(),
						cdnl.getSizeDefinition().getID(),
						cdnl.getFinishingMethod().getID(),
						cdn.getDeliveryDate(),
						-1L);
		if (gwp != null) {
			cdnl.setPrice(gwp.getPrice());
		} else {
			cdnl.setPrice(null);
		}
		// Kind 3 gives the price shown on the delivery note, kept only when it is a
		// customer-specific price and printPriceOnDelNote is at least 2; otherwise it is null.
		gwp = Main.getBean(PricesPDHelper.class).findWashPrice(
						3,
						cdn.getCustomer().getID(),
						cdnl.getProduct().getID(),
						cdnl.getSizeDefinition().getID(),
						cdnl.getFinishingMethod().getID(),
						cdn.getDeliveryDate(),
						-1L);
		if (gwp != null && gwp instanceof CustomerWashPrice && crs.getPrintPriceOnDelNote() >= 2) {
				cdnl.setPriceOnDelNote(gwp.getPrice());
		} else {
			cdnl.setPriceOnDelNote(null);
		}
		double newPrice = 0.0;
		double newPrice2 = 0.0;
		if (cdnl.getPrice() != null) {
			newPrice = cdnl.getPrice().doubleValue();
		}
		if (cdnl.getPriceOnDelNote() != null) {
			newPrice2 = cdnl.getPriceOnDelNote().doubleValue();
		}
		// Example: old price 1.50 and new price 1.75 make changed true and the line is stored; old
		// null and new null leave it false and nothing is written.
		boolean changed = oldPrice != newPrice || oldPrice2 != newPrice2;
		if (changed) {
			pdClientDeliveryNoteLine.store(cdnl);
		}
		return changed;
	}

	/**
	 * Calculate the price of a Client Delivery Note.
	 * Gets the weighing price and Prices for special charges from GenericPrice objects.
	 * @return true if the weight price of the note has changed.
	 */
	private boolean calculatePriceOnClientDeliveryNote(ClientDeliveryNote cdn, Client client, int quantity, List lines, boolean updateWeight, boolean updatePrintQueue, int clientInvoicedBasedOn, boolean createSpecialCharges) throws ServerArchipelException {
		// Collects the special charges created or found here, so createTaxes can add their amounts
		// to tax groups.
		ArrayList specialCharges = new ArrayList();
		WeighingCategoryPerCustomer wcc = null;
		boolean changed = false;
		// Weight pricing runs only when createWeighigHistory or recalculatePrices set
		// updateWeight.
		if ( updateWeight ) {
			wcc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(cdn.getCustomer().getID(),cdn.getWeighingCategory().getID(),cdn.getDeliveryDate());
			if ( wcc != null && wcc.getInvoiceMethod() == 2 ) {
				// A weight price is looked up only when the customer's category uses invoice
				// method 2; without a price the old weight price is kept.
				GenericPrice gp = Main.getBean(PricesPDHelper.class).findPrice(5,wcc,cdn.getDeliveryDate(),false);
				if ( gp != null ) {
					// Only this weight price comparison feeds the returned value; special charges
					// and taxes never change it.
					if ( gp.getPrice() != cdn.getWeightPrice()) {
						changed = true;
					}
					cdn.setWeightPrice(gp.getPrice());
				} 
			}
			// The invoice weight is reset to gross minus tare whenever updateWeight is true,
			// before any minimum is applied.
			cdn.setInvoiceWeight(cdn.getGrossWeight() - cdn.getTareWeight());
		}
		long idInvoiceCategory = 0;
		// The client's invoice category comes from its billing info; when the lookup throws, the
		// ID stays 0, and the minimum weight step is skipped.
		try {
			idInvoiceCategory = HelperService.getIDByCode("CLIENTBILLINGINFO","CLIENT_ID","CLIENTINVOICECATEGORY_ID",Long.valueOf(client.getID()));
		} catch (ServerArchipelException e) {}
		boolean isSpecialChargePieceRent = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SPECIALCHARGEDELPIECERENT");
		// Example: invoice weight 80 against a minimum of 150 becomes 150; a negative invoice
		// weight is left as it is.
		if ( idInvoiceCategory > 0 ) {
			ClientInvoiceCategory ic = new ClientInvoiceCategory(idInvoiceCategory);
			pdClientInvoiceCategory.loadInfo(ic);
			if (updateWeight) {
				if ( cdn.getInvoiceWeight() < ic.getMinimumInvoiceWeight() && cdn.getInvoiceWeight() >= 0 ) {
					cdn.setInvoiceWeight(ic.getMinimumInvoiceWeight());
				}
			}
		}

		// Special charges, label prices and taxes are handled only with the FAKT module and when
		// the caller asks for special charges.
		if ( systemSettingsAndModulesMgr.hasModule(ABSModules.FAKT) && createSpecialCharges == true ) {
			List charges = pdClientInvoiceCategoryCharge.loadAll(idInvoiceCategory);
			// Declared outside the loop, so it is recomputed only for fixed-amount frequency-5
			// charges when quantity is positive and piece rent is off; other charges see the value
			// left from an earlier one.
			int qty = 0;
			if ( charges != null ) {
				Iterator it5 = charges.iterator();
				while (it5.hasNext()) {
					ClientInvoiceCategoryCharge cicc = (ClientInvoiceCategoryCharge) it5.next();
					if ( cicc.isFixedAmount() && cicc.getFrequency() == 5 && quantity > 0 && !isSpecialChargePieceRent ) {
						qty = pdClientDeliveryNote.getSpecialChargeQty(cicc.getID(),cdn.getID(),clientInvoicedBasedOn);
					}
					// shouldCreateCDNSpecCharge decides per charge from the label setting, the
					// note origin and the frequency whether a charge is allowed at all.
					if ( shouldCreateCDNSpecCharge(lines.isEmpty(), cdn, cicc.getFrequency()) ) {
						ClientDeliveryNoteSpecCharge cdnsc = null;
						// Only fixed-amount charges are created: frequency 6 always with quantity
						// 1, frequency 5 only with a positive quantity. Example: with piece rent
						// on and 6 pieces on the note, the quantity is 6.
						if ( cicc.isFixedAmount() && (	cicc.getFrequency() == 6 ||
														( cicc.getFrequency() == 5 && (  !isSpecialChargePieceRent ? qty > 0 : quantity > 0 ))) ) {
							cdnsc = new ClientDeliveryNoteSpecCharge();
							cdnsc.setClientDeliveryNote(cdn);
							cdnsc.setSpecialCharge(cicc);
							if ( cicc.getFrequency() == 6 ) {
								cdnsc.setQuantity(1);
							} else {
								cdnsc.setQuantity(!isSpecialChargePieceRent ? qty : quantity);
							}
							// The new amount applies when the charge's start date is on or before
							// the delivery date; earlier deliveries use the old amount.
							if ( ABSDateUtils.compareSQLDates(cicc.getStartDate(),cdn.getDeliveryDate()) <= 0 ) {
								cdnsc.setPrice(cicc.getNewAmount());
							}else{
								cdnsc.setPrice(cicc.getOldAmount());
							}
							cdnsc.setPriceOnDelNote(cicc.getPriceondelnote());
							// When the charge already exists for this note, the existing row's ID
							// is taken and the row loaded, so it is still passed on to the taxes.
							try
							{
								pdClientDeliveryNoteSpecCharge.create(cdnsc);
							}catch(UniqueConstrainedException exu) {
								long cdnspID = pdClientDeliveryNoteSpecCharge.getUnique(cdnsc);
								cdnsc.setID(cdnspID);
								pdClientDeliveryNoteSpecCharge.load(cdnsc);

							}
							specialCharges.add(cdnsc);
						}
					}
				}
			}
			//check for ID labels
			if ( updatePrintQueue ) {
				// Label layout prices of kinds 3 and 5 for the customer and delivery date. The
				// second is read only when the first exists, so without the first both stay 0.
				IPOPrice price = pdCustomerLabelLayoutPrice.getActualPrice(cdn.getCustomer().getID(),cdn.getDeliveryDate(),3);
				IPOPrice patchprice = pdCustomerLabelLayoutPrice.getActualPrice(cdn.getCustomer().getID(),cdn.getDeliveryDate(),5);
				double price_d = 0d;
				double patchprice_d = 0d;
				if ( price != null ) {
					price_d = price.getPrice();
					if (  patchprice != null ) {
						patchprice_d = patchprice.getPrice();
					}
				}
				// Puts both prices on every print queue item of this note and client.
				pdPrintQueueResidentialItem.updateAllPrintQueueResidentialItem(cdn.getID(),client.getID(),price_d,patchprice_d);
			}
			// calculate taxes on the client delivery note
			createTaxes(cdn, lines, wcc, specialCharges, updatePrintQueue, clientInvoicedBasedOn);
		}
		
		// The note is locked and its current update info copied before storing, so the store
		// carries the weight price and invoice weight set above.
		if (updateWeight) {
			POUpdateInfo po = pdClientDeliveryNote.lockAndGetUpdateInfo(cdn);
			cdn.setSystemUserID(po.getSystemUserID());
			cdn.setTimestamp(po.getTimestamp());
			pdClientDeliveryNote.store(cdn);
		}

		return changed;
	}
	
	/**
	 * Decide if Client delivery note special charges should be generated based on the value of the
	 * system setting SCONCDNFORLABELS and the cdn origin.
	 * @param isEmpty true if the note has no lines
	 * @return boolean
	 */
	private boolean shouldCreateCDNSpecCharge(boolean isEmpty, ClientDeliveryNote cdn, int frequency){
		// With setting 1, a charge is created unless the note counts as a label note; otherwise
		// origin 10 notes get every frequency except 6, and other origins get every charge.
		if(ssSCONCDNFORLABELS == 1){
			return !isCDNForLabel(isEmpty, cdn);
		} else {
			if(cdn.getOrigin() == 10){
				return frequency != 6;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Decide if a Client delivery note is for a label (if it has no lines and the grossweight
	 * of the note = 0)
	 * @param isEmpty true if the note has no lines
	 * @return boolean
	 */
	private boolean isCDNForLabel(boolean isEmpty, ClientDeliveryNote cdn){
		// A note counts as a label note only when it has no lines and its gross weight is exactly
		// 0.
		if(isEmpty && cdn.getGrossWeight() == 0){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * calculate tax on basis of prices and quantities 
	 */
	private void createTaxes(ClientDeliveryNote cdn, List lines, WeighingCategoryPerCustomer wcc, List specialCharges, boolean updatePrintQueue, int clientInvoicedBasedOn) throws ServerArchipelException {
		// Settings are reloaded here because printPriceOnDelNote decides which prices are taxed
		// and how the tax is computed.
		CustomerResidentialSettings crs = new CustomerResidentialSettings(cdn.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(session);
		// With the US tax definition, more than one taxable country stops tax creation with an
		// exception before anything is written.
		if(isTaxDefinitionUS && PDCountry.getNumberOfTaxableCountries()>1){	//US only
			throw new ServerArchipelException("Create tax for client delivery note can not be started because tax is defined for multiple countries !");
		}
		Country taxableCountry = pdCountry.getTaxableCountry();

		Currency currency = pdCustomer.getCustomerCurrency(cdn.getCustomer().getID());

		long customerID = cdn.getCustomer().getID();
		// Net amounts summed per tax group; each group becomes one tax row for the note.
		HashMap taxgroups = new HashMap();
		int qtyScanned = 0;

		// Nothing is taxed when no taxable country exists or the customer is not taxable.
		if(taxableCountry!=null && cdn.getCustomer().isTaxable()){
			
			if(crs.getPrintPriceOnDelNote()!=0){
				Iterator it = lines.iterator();
				while(it.hasNext()){
					double amount = 0;
					ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
					// Lines whose product has no applicable tax group are skipped and add nothing.
					TaxGroup tg = invLineTax.getApplicableTaxGroup(2, cdnl.getProduct().getID(), taxableCountry.getID(),  customerID, 2, null);
						
					if (tg == null) continue;
					
					// Quantities follow the invoicing basis, like delivery history: out quantities
					// for 0, in quantities otherwise.
					if ( clientInvoicedBasedOn == 0 ) {
						qtyScanned = cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut();
					}else{
						qtyScanned = cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn();
					}			

					// Setting 1 taxes the line price, any other non-zero setting the price on the
					// delivery note; a null price gives amount 0, but the group is still entered.
					// Example: 6 pieces at 2.50 give 15.00.
					if (crs.getPrintPriceOnDelNote() == 1) { 
						if(cdnl.getPrice() != null){
							amount = qtyScanned * cdnl.getPrice() ;
						}
					} else {
						if(cdnl.getPriceOnDelNote() != null){
							amount = qtyScanned * cdnl.getPriceOnDelNote();
						}
					}
						if( taxgroups.containsKey(tg) ){
							amount += ((Double)taxgroups.get(tg)).doubleValue();
						}
						taxgroups.put(tg, Double.valueOf(amount));
				}
			}

			// Weight is taxed only when prices are printed and the category uses invoice method 2.
			// Example: invoice weight 150 at 0.80 adds 120.00 to its group.
			if (crs.getPrintPriceOnDelNote() != 0 && cdn.getWeighingCategory() != null && wcc != null &&
					wcc.getInvoiceMethod() == 2){
				
    				TaxGroup tg = invLineTax.getApplicableTaxGroup(3, cdn.getWeighingCategory().getID(), taxableCountry.getID(), customerID, 0,
    						cdn.getDeliveryDate());			
    				if (tg != null){
    					double amount = cdn.getInvoiceWeight() * cdn.getWeightPrice();
    					if(taxgroups.containsKey(tg)){
    						amount += ((Double)taxgroups.get(tg)).doubleValue();
    					}
    					taxgroups.put(tg, Double.valueOf(amount));
    				}
			}
			
			if(specialCharges.isEmpty()==false){
				Iterator it = specialCharges.iterator();
				while(it.hasNext()){
					ClientDeliveryNoteSpecCharge cdnsc = (ClientDeliveryNoteSpecCharge) it.next();
					// Special charges are taxed with setting 1 at their price, otherwise at their
					// price on the delivery note, skipped when that is null.
					TaxGroup tg = invLineTax.getApplicableTaxGroup(5, cdnsc.getSpecialCharge().getID(), taxableCountry.getID(), customerID, 0, null);
					
					if (tg == null) continue;
					
					double amount = 0;
					if (crs.getPrintPriceOnDelNote() == 1) {
						amount = cdnsc.getQuantity() * cdnsc.getPrice() ;
					} else { 
						if(cdnsc.getPriceOnDelNote() != null){
							amount = cdnsc.getQuantity() * cdnsc.getPriceOnDelNote();
						}
					}
					if(taxgroups.containsKey(tg)){
						amount += ((Double)taxgroups.get(tg)).doubleValue();
					}
					taxgroups.put(tg, Double.valueOf(amount));
				}
			}
			
			// Label amounts are taxed only when the print queue was updated in this run and prices
			// are printed with setting 1; a zero amount adds nothing.
			if(updatePrintQueue){
				if (crs.getPrintPriceOnDelNote() == 1) { 
					double amount = pdPrintQueueResidentialItem.getAmountForClientDeliveryNote(cdn.getID());
					if(amount != 0){
						TaxGroup tg = invLineTax.getApplicableTaxGroup(4, 27L, taxableCountry.getID(), customerID,  0, null);
						if(tg != null){
							if(taxgroups.containsKey(tg)){
								amount += ((Double)taxgroups.get(tg)).doubleValue();
							}
							taxgroups.put(tg,Double.valueOf(amount));
						}
					} 
				}
			}
			
			// No tax group collected means no tax rows are created.
			if(taxgroups.isEmpty()) return;
			
			ArrayList taxes = new ArrayList(taxgroups.keySet());
			Iterator it = taxes.iterator();
			while(it.hasNext()){
				TaxGroup tg = (TaxGroup)it.next();
				ClientDeliveryNoteTax cdnt = new ClientDeliveryNoteTax(cdn.getID());
				cdnt.setTaxgroup(tg);
				cdnt.setOveramount(((Double)taxgroups.get(tg)).doubleValue());
				// The old tax rate applies when delivery is before the group's rate start date.
				if(ABSDateUtils.compareSQLDates(cdn.getDeliveryDate(), tg.getStartDateTaxRate()) < 0){
					cdnt.setTaxpercentage(tg.getOldTaxRate());
				} else {
					cdnt.setTaxpercentage(tg.getTaxRate());
				}
				// Setting 3 treats amounts as tax-inclusive: 121.00 at 21 percent gives 121 × 21 /
				// 121 = 21.00. Otherwise tax is added on top: 100.00 gives 21.00. Both are rounded
				// to the currency's invoice decimals.
				if(crs.getPrintPriceOnDelNote() == 3){
					cdnt.setTaxamount(ABSNumberUtils.round(cdnt.getOveramount() * cdnt.getTaxpercentage() / (100 + cdnt.getTaxpercentage()), currency.getInvoiceAmountDecimals()));
				} else {
					cdnt.setTaxamount(ABSNumberUtils.round(cdnt.getOveramount() * cdnt.getTaxpercentage() / 100, currency.getInvoiceAmountDecimals()));
				}
				pdClientDeliveryNoteTax.create(cdnt);
			}
		}
	}

	/** 
	 * Recalculates all prices for Client Delivery Notes of batches.
	 *  the parameter batches is a list of Batch objects.
	 */
	public void recalculatePrices(CallbackObject progress, ArrayList batches, int reprint) throws ServerArchipelException {
		// Recomputes line prices, special charges and taxes for every note of the given batches,
		// closed or not, and collects notes for reprinting. Errors are reported to the listener
		// and not rethrown.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try {
			DateFormat dateFormat = DateFormat.getDateInstance();
			proxyPL.setMessage("");
			proxyPL.setMessage(res.getString("msgRecalculatePrices"));
			proxyPL.setMessage(res.getString(" proxyPL_Message1")+session.getSysUserProfile().getName());
			proxyPL.setMessage("");
			
			// Read once per run and used for all batches, unlike closing, which reads it per note.
			int clientInvoicedBasedOn = systemSettingsAndModulesMgr.getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "CLIENTINVOICEDBASEDON"); 
			
			Iterator it = batches.iterator();
			progress.setNoOfUnitsBar(batches.size());
			while (it.hasNext()){
				Batch batch = (Batch) it.next();
				proxyPL.setMessage(res.getString(" proxyPL_Message3")+batch.getYear()+" "+res.getString(" proxyPL_Message5")+batch.getWeek()+" "+res.getString(" proxyPL_Message6")+batch.getBatchProductionCode(batchusage));
				proxyPL.setMessage(ABSStringUtils.rightPad("-",107,'-'));
				proxyPL.setMessage(ABSStringUtils.rightPad(res.getString("NoteNumber"),20,' ')+
								   ABSStringUtils.rightPad(res.getString("DeliveryDate"),20,' ')+
								   ABSStringUtils.rightPad(res.getString("CustomerNumber"),20,' ')+
								   ABSStringUtils.rightPad(res.getString("ClientNumber"),20,' '));
				proxyPL.setMessage(ABSStringUtils.rightPad("",8,' ')+
								   ABSStringUtils.rightPad(res.getString("Product"),20,' ')+
								   ABSStringUtils.rightPad(res.getString("Size"),12,' ')+
								   ABSStringUtils.rightPad(res.getString("FinMethod"),27,' ')+
						   		   ABSStringUtils.rightPad(res.getString("OldPrice"),20,' ')+
						   		   ABSStringUtils.rightPad(res.getString("NewPrice"),20,' '));
				proxyPL.setMessage(ABSStringUtils.rightPad("-",107,'-'));				
				// Every note of the batch is selected, with no filter on closing date or presort
				// number.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("batch",1,Long.valueOf(batch.getID()),9);
				ArrayList notes = pdClientDeliveryNote.getCollection(sc);
				if ( notes != null ){
					Iterator it2 = notes.iterator();
					while (it2.hasNext() ){
						boolean display = false;
						ClientDeliveryNote cdn = (ClientDeliveryNote) it2.next();
						Client client = pdClient.getClientByID(cdn.getClient().getID());
						proxyPL.setMessage(ABSStringUtils.rightPad(""+cdn.getNoteNumber(),20,' ')+
										   ABSStringUtils.rightPad(dateFormat.format(cdn.getDeliveryDate()),20,' ')+
												   ABSStringUtils.rightPad(""+cdn.getCustomer().getNumber(),20,' ')+
												   ABSStringUtils.rightPad(""+cdn.getClient().getClientNumber(),20,' '));
						// Summed from out quantities whatever the invoicing basis, as in closing,
						// and used for piece-rent special charges.
						int quantity = 0;
						CustomerResidentialSettings crs = new CustomerResidentialSettings(cdn.getCustomer().getID());
						pdCustomerResidentialSettings.loadInfo(crs);
						List lines = pdClientDeliveryNoteLine.loadAll(cdn.getID());
						boolean changed = false;
						if ( lines != null ){
							Iterator it3 = lines.iterator();
							while ( it3.hasNext() ){
								ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it3.next();
								double oldprice = 0;
								if (cdnl.getPrice() != null) {
									oldprice = cdnl.getPrice().doubleValue();
								}
								quantity = quantity + cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut();
								// The result is kept separately, so every line is still priced
								// after an earlier line already changed.
								final boolean b = calculatePriceOnClientDeliveryNoteLine(cdn,cdnl,crs);
								if (!changed) {
									changed = b;
								}
								// Old and new line prices are logged side by side; a null new
								// price is shown as "0".
								proxyPL.setMessage(ABSStringUtils.rightPad("",8,' ')+
												   ABSStringUtils.rightPad(cdnl.getProduct().getCode(),20,' ')+
												   ABSStringUtils.rightPad(cdnl.getSizeDefinition().getCode(),12,' ')+
												   ABSStringUtils.rightPad(cdnl.getFinishingMethod().getCode(),27,' ')+
										   		   ABSStringUtils.rightPad(""+oldprice,20,' ')+
										   		   ABSStringUtils.rightPad(cdnl.getPrice()==null? "0":cdnl.getPrice().toString(),20,' '));
							}
						}
						//recalculate weighing price
						boolean updateWeight = false;
						// A weight update needs a gross weight above zero here, while closing
						// accepts any non-zero weight.
						if ( cdn.getWeighingCategory() != null && cdn.getGrossWeight() > 0 ){
							updateWeight = true;
						}
						// Existing special charges and taxes are deleted first, so
						// calculatePriceOnClientDeliveryNote recreates them instead of adding
						// duplicates.
						pdClientDeliveryNoteSpecCharge.deleteAll(cdn.getID());
						pdClientDeliveryNoteTax.deleteAll(cdn.getID());
						// The print queue is not updated here, so label prices are neither
						// rewritten nor taxed during recalculation.
						boolean b = calculatePriceOnClientDeliveryNote(cdn,client,quantity,lines,updateWeight,false,clientInvoicedBasedOn,true);
						if (!changed) {
							changed = b;
						}
						//reprint 1: only changed notes, 2: all notes
						if ((reprint == 1 && changed) || reprint == 2) {
							// Reprint 1 collects only notes whose line or weight prices changed, 2
							// collects every note, any other value none.
							proxyPL.addProcessedObject(cdn);
						}
					}
				}
				proxyPL.setMessage("");
				progress.incrementBar();
			}

		} catch (ServerArchipelException | ProcessCancelledException e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(session);
		}
	}
	
	/** 
	 * Closes a Client Delivery Note that is not a correction note, creating its special charges.
	 */
	public void closeClientDeliveryNote(ClientDeliveryNote cdn, Employee employee, Batch batch, Date specificDelDate, ProxyCallbackProgressListener proxyPL, boolean display, boolean verbose) throws ServerArchipelException {
		closeClientDeliveryNote(cdn, employee, batch, specificDelDate, proxyPL, display, verbose, false, true);
	}
	
	/**
	 * Generates packing notes for a batch with status code "30", lines and containers included,
	 * and no specific delivery date.
	 */
	public List<PackingNote> generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch, int presortNumber) throws ServerArchipelException {
		return generateResidentialDeliveryNotesForBatch(proxyPL, batch, "30", true, presortNumber, null);
	}
		
	/**
	 * Maps the print choice to a status code: printing RDNs gives "30" when the batch closes now
	 * and "20" otherwise, and printing only client notes gives "10" without lines. With neither,
	 * the code stays empty and lines are generated.
	 */
	public List<PackingNote> generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch, boolean closeBatchNow, boolean printCDN, boolean printRDN, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		String RDNStatusCode = "";
		//The RDN lines are not generated when only the client delivery notes are printed
		boolean generateLines = true;
		if(printRDN && closeBatchNow){
			RDNStatusCode = "30";
		}else if(printRDN && !closeBatchNow){
			RDNStatusCode = "20";
		}else if(printCDN && !printRDN){
			RDNStatusCode = "10";
			generateLines = false;
		} 

		// Closing now drops the presort restriction by passing -1, the same value the short
		// closeBatch passes.
		if (closeBatchNow == true) {
			presortNumber = -1;
		}
		
		return generateResidentialDeliveryNotesForBatch(proxyPL, batch, RDNStatusCode, generateLines, presortNumber, specificDelDate);
	}
	
	/**
	 * Builds one packing note per group of consecutive lines that share customer, distribution
	 * point, delivery point, processing business unit and internal business unit. It returns null
	 * without the residential delivery note module, when no line is found, or when an error occurs
	 * before the list is created.
	 */
	public List<PackingNote> generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch, String RDNStatusCode, boolean generateLines, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		if ( !systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE) ){
			return null;
		}
		List<PackingNote> rdns = null; 
		try{
			Date today = Date.valueOf(LocalDate.now());
			// Container scanning needs the KNT module and a workstation that allows it, and is
			// considered only when lines are generated.
			boolean canScanContainers = false;
			//Containers can only be scanned when the lines are generated
			if ( generateLines == true ){
				boolean hasModuleKNT = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
				canScanContainers = hasModuleKNT &&
									session.getWorkstation().isAllowScanContainers();
			}
			if ( proxyPL != null) proxyPL.setMessage(res.getString("proxyPL_GenRDN"));	
			// Weight lines grouped by the same key as the note lines, so each packing note gets
			// the containers of its own group.
			HashMap weightLinesPerGroup = new HashMap();
			ArrayList<ResidentialDeliveryNoteLineWeight> weightLines = null;
			if ( generateLines == true ){
				weightLines = pdClientDeliveryNote.getClientDelNoteWeightLinesNotCompletedPN(batch.getID(), presortNumber);
				if ( weightLines != null && !weightLines.isEmpty()){
					Iterator it = weightLines.iterator();
					ArrayList<ResidentialDeliveryNoteLineWeight> weights = new ArrayList<>();
					while ( it.hasNext() ){
						ResidentialDeliveryNoteLineWeight rdnw = (ResidentialDeliveryNoteLineWeight) it.next();
						// Example key: customer 12, distribution point 34, delivery point 56,
						// processing BU 7 and no internal BU give "12*34*56*7**".
						String key = rdnw.getCustomer().getID() +"*"+
									 rdnw.getDistributionPoint().getID()+"*"+
									 rdnw.getDeliveryPoint().getID() +"*"+
									 rdnw.getProcessBU().getID()+"*"+
									 ((rdnw.getInternalBU() != null) ? rdnw.getInternalBU().getID() : "")+"*";
						// An existing group list is extended, and a new list is started for a new
						// key.
						if ( weightLinesPerGroup.containsKey(key) ){
							weights = (ArrayList)weightLinesPerGroup.get(key);
						}else{
							weights = new ArrayList<ResidentialDeliveryNoteLineWeight>();
						}
						weights.add(rdnw);
						weightLinesPerGroup.put(key,weights);
					}
				}
			}
			// A new packing note starts whenever the key differs from the previous line's, so the
			// lines are expected ordered by key; a key that comes back later starts a second
			// packing note.
			ArrayList<ResidentialDeliveryNoteLine> lines = pdClientDeliveryNote.getClientDelNoteLinesNotCompletedPN(batch.getID(), presortNumber);
			PackingNote pn = null;
			if ( lines != null && !lines.isEmpty()){
				// Twice the line count, because checkAndRecalculateCDNsForRDNGeneration and the
				// generation loop each advance the sub-bar once per line.
				if ( proxyPL != null) proxyPL.setNoOfSubunitsBar(lines.size()*2);
				// Dates and routes are recomputed before any packing note is built, so new packing
				// notes take the recalculated delivery date and route from the lines.
				checkAndRecalculateCDNsForRDNGeneration(proxyPL, lines, batch, presortNumber, specificDelDate);
				rdns = new ArrayList<>();
				Iterator it = lines.iterator();
				String key;				
				String prevKey = "";
				
				while ( it.hasNext() ){
					ResidentialDeliveryNoteLine rdnLine = (ResidentialDeliveryNoteLine) it.next();
					key = rdnLine.getCustomer().getID() +"*"+
						 rdnLine.getDistributionPoint().getID()+"*"+
						 rdnLine.getDeliveryPoint().getID() +"*"+
						 rdnLine.getProcessBU().getID()+"*"+
						 ((rdnLine.getInternalBU() != null) ? rdnLine.getInternalBU().getID() : "")+"*";
					
					//a new packing note starts whenever the key changes
					if ( !prevKey.equals(key) ){
						
						//change presortBatch
						int RDNCreated = 1;
						// Presort batches are marked with 2 when the status code is "30",
						// otherwise with 1, each time a group starts.
						if("30".equals(RDNStatusCode)){
							RDNCreated = 2;
						}
						pdPresortBatch.updatePresortBatches(batch.getID(), RDNCreated, presortNumber);

						// A line without a packing note gets a new one. It is numbered from the
						// processing business unit's code, dated with today as production date,
						// and takes delivery date, route, stop and route control from the line.
						if ( rdnLine.getPackingNote() == null ){
							pn = new PackingNote();
					    	pn.setNoteNumber(pdPackingNote.getNoteNumber(rdnLine.getProcessBU().getCode()));
					    	pn.setProductionDate(today);
					    	pn.setDeliveryDate(rdnLine.getDeliveryDate());
					    	pn.setOriginalDate(rdnLine.getDeliveryDate());
					    	pn.setStatus(new Status(appServerCache.getStatusID("PN", RDNStatusCode, session.getLocale())));
					    	pn.setDistributionPoint(rdnLine.getDistributionPoint());
					    	pn.setDeliveryPoint(rdnLine.getDeliveryPoint());
					    	
					    	pn.setPlantDepartment(session.getWorkstation().getPlantDepartment());
					    	pn.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
					    	pn.setSequenceNumber((byte)1);
					    	pn.setOccupancy(rdnLine.getDepartment().getOccupancy());
					    	pn.setEmployee(null);
					    	pn.setProcessBU(rdnLine.getProcessBU());
					    	pn.setInvoiceBU(rdnLine.getInvoiceBU());
					    	pn.setInternalProcessingBU(rdnLine.getInternalBU());
					    	// The deadline is the time part of the line's delivery date.
					    	pn.setDeadline(new Time(rdnLine.getDeliveryDate().getTime()));
					    	pn.setPnRemark(rdnLine.getDistributionPoint().getRemarkOnPackingNote());
					    	pn.setRemark(rdnLine.getDistributionPoint().getRemarkOnDeliveryNote());
					    	pn.setDeliveryRemark(false);
					    	pn.setOrigin(13);
					    	pn.setRoute(rdnLine.getRoute());
					    	pn.setStopNumber(rdnLine.getStopNumber() != null ? rdnLine.getStopNumber().intValue() : 0);
					    	pn.setRouteControl(rdnLine.getRouteControl());
					    	pn.setStop(rdnLine.getStop());
					    	pn.setConsignmentNoteID(-1L);
					    	pn.setStraightEvenReturn(false);
					    	//suppress print delnote ->
					    	boolean suppressPrintDelNote = "Y".equals(HelperService.getObjectByCode("CUSTOMER", "SUPPRESSPRINTDELNOTE", 1, new String[]{"CUSTOMER_ID"}, new Object[]{Long.valueOf(rdnLine.getCustomer().getID())}));
					    	// A customer whose SUPPRESSPRINTDELNOTE value is "Y" gets packing
					    	// notes that are not shown on the invoice appendix.
					    	pn.setShowOnInvoiceAppendix(suppressPrintDelNote==false);					    	
							// The ID returned by create is set on the note before containers and
							// lines refer to it.
							pn.setID(pdPackingNote.create(pn));
							if(canScanContainers==true){
								pdPackingNote.loadDetailsForContainerScan(pn);
							}
							if ( pn != null && proxyPL != null ) { 
								proxyPL.setMessage(res.getString("proxyPL_CreatedPN")+pn.getNoteNumber());
							}
							
						}else{
							// An existing packing note is loaded, and its status is raised only
							// when its code sorts below the new one. Example: "10" becomes "20",
							// but "30" is never lowered to "20".
							pn = rdnLine.getPackingNote();
							pdPackingNote.load(pn);
							if ( proxyPL != null ) proxyPL.setMessage(res.getString("proxyPL_FoundPN")+pn.getNoteNumber());
							if(pn.getStatus()!=null && pn.getStatus().getCode().compareTo(RDNStatusCode)<0){
								long newStatusID = appServerCache.getStatusID("PN", RDNStatusCode, session.getLocale());
								pn.setStatus(new Status(newStatusID));
								pdPackingNote.updateColumn("PACKINGNOTE","STATUS_ID",pn.getID(),Long.valueOf(newStatusID));
								// errors here must not stop the generation
								try{
									pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(pn);
								}catch(Exception e){
									ExceptionHandlerServer.handle(e);
								}
							}
							// Old lines and containers are removed only when lines are
							// regenerated, so the new ones replace them instead of adding to them.
							if ( generateLines == true ){
								pdPackingNoteLine.removeRecords("PACKINGNOTELINE", "PACKINGNOTE_ID", Long.valueOf(pn.getID()));
								pdPackingNoteContainer.removeRecords("PACKINGNOTECONTAINER", "PACKINGNOTE_ID", Long.valueOf(pn.getID()));
							}
						}
						if ( generateLines == true ) {
							// Containers are numbered from 1 per packing note and copy weighing
							// category, tare, gross, decimals and timestamp from the weight lines;
							// the soil portion is 0.
							if ( weightLinesPerGroup.containsKey(key) ) {
								weightLines = (ArrayList) weightLinesPerGroup.get(key);
								Iterator it1 = weightLines.iterator();
								short sequence = 1;
								while ( it1.hasNext() ){
									ResidentialDeliveryNoteLineWeight rdnw = (ResidentialDeliveryNoteLineWeight)it1.next();
									PackingNoteContainer pnc = new PackingNoteContainer();
									pnc.setPackingNoteID(pn.getID());
									pnc.setSequenceNumber(sequence++);
									pnc.setContainerType(null);
									pnc.setContainer(null);
									pnc.setWeighingCategory(rdnw.getWeighingCategory());
									pnc.setTareWeight(rdnw.getTareWeight());
									pnc.setGrossWeight(rdnw.getGrossWeight());
									pnc.setSoilPortion(0);
									pnc.setWeightDecimals(rdnw.getWeightDecimals());
									pnc.setWeighingSequencenr(null);
									pnc.setWeighingTimestamp(rdnw.getWeighingTimestamp());
									pdPackingNoteContainer.create(pnc);
								}
							}
						}
						// Links every client delivery note of this batch and group, within the
						// presort number, to the packing note.
						pdClientDeliveryNote.setPackingNoteForClientDeliveryNotes(pn.getID(),batch.getID(),rdnLine.getCustomer().getID(), 
											rdnLine.getDistributionPoint().getID(), rdnLine.getDeliveryPoint().getID(), rdnLine.getProcessBU().getID(),
										rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : -1L,presortNumber);

						// The note is added once per group, both for newly created and for reused
						// packing notes.
						rdns.add(pn);
						
					}
					if ( generateLines == true ){
						// One packing note line per client note line, with the delivered amount
						// from the line's out quantity and price 0.
						PackingNoteLine pnl = new PackingNoteLine();
				    	pnl.setProduct(rdnLine.getProduct());
				    	pnl.setPackingSequence(rdnLine.getProduct().getPackingSequence());
				    	pnl.setStandardAmount(0);
				    	pnl.setVariationAmount(0);
				    	pnl.setFinishingMethod(rdnLine.getFinishingMethod());
				    	pnl.setDeliveredAmount(rdnLine.getQtyOut());
				    	pnl.setNoChargeFirstIssue(0);
				    	pnl.setNoChargeFirstIssueCog(0);
				    	pnl.setNoChargeActiveSeason(0);
				    	// The COG quantity equals the delivered amount only for merchandise type
				    	// 5, and is 0 otherwise.
				    	pnl.setDeliveredCogQty((rdnLine.getProduct().getTypeOfMerchandise() == 5) ?  pnl.getDeliveredAmount() : 0);
				    	pnl.setPrice(0.0);
				    	pnl.setDiscount((byte)0);
				    	pnl.setPackingNote(pn);
				    	pnl.setSizeDefinition(rdnLine.getSizeDefinition());
				    	pnl.setLocation(null);
				    	pnl.setRemarkForPackingInstructions(null);
				    	pnl.setToBeDeliveredAmount(0);
				    	// Custom description and code come from the customer's product list entry
				    	// for the delivery date; without an entry both stay null.
				    	ProductListPerCustomer plpc =  pdProductListPerCustomer.getProductListPerCustomerLoadInfo(rdnLine.getDeliveryDate(), rdnLine.getCustomer().getID(), rdnLine.getProduct().getID(), rdnLine.getSizeDefinition().getID(), rdnLine.getFinishingMethod().getID());
				    	pnl.setCustomDesc(plpc!=null ? plpc.getCustomDescription():null);
				    	pnl.setCustomCode(plpc!=null ? plpc.getCustomCode():null);
				    	pnl.setAutoReplacementQty(0);
				    	pnl.setReplacementQty(0);
				    	pnl.setUpdateRentQty(0);
				    	pnl.setAdjustmentReason(null);
				    	pnl.setOrigin(13);
				    	// The put-up type is determined from the product list entry, which may be
				    	// null, and the product ID.
				    	pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpc,rdnLine.getProduct().getID()));
				    	pdPackingNoteLine.create(pnl);				
					}

				    // Remembered after the line is written, so the next line with the same key
				    // goes into the same packing note.
				    prevKey = key;
				    if ( proxyPL != null) proxyPL.incrementSubUnitsBar();
				}
			}else{
				if ( proxyPL != null) proxyPL.setMessage(res.getString("proxyPL_RdnNotGenerated"));
			}	
		} catch (ServerArchipelException | ProcessCancelledException e) {
			// Errors are reported and handled without rethrowing; notes created before the error
			// stay in the returned list.
			if ( proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		}
		// Null when no line was found; otherwise every packing note created or reused, in line
		// order.
		return rdns;
    }
	
	/** 
	 * Updates the delivery date and route info of the not yet closed client delivery notes of a batch
	 * (and of their residential delivery notes), either to the specific delivery date or, when the delivery
	 * date is not later than today, to the next delivery date.
	 */	
	public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		// Recomputes the dates of a batch's notes that have no closing date yet. A shared set
		// makes sure each linked packing note is updated only once, from the first of its notes.
		Date today = Date.valueOf(LocalDate.now());
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("batch",1,Long.valueOf(batch.getID()),9);
		// The presort filter applies only when the presort number is positive and either the
		// module is absent or the batch is not a presort batch; for presort batches with the
		// module, all presort numbers are covered.
		if((!hasRESIDENTDELNOTE || !batch.isPresortBatch()) && presortNumber > 0 ) {
			sc.addCondition("presortNumber",1,Integer.valueOf(presortNumber),9);
		}
		// With a specific date, only notes matching it under condition type 2 are selected.
		if ( specificDelDate != null ) {
			sc.addCondition("deliveryDate",2,specificDelDate,9);
		}
		sc.addCondition("closingDate",13,null,9);
		ArrayList notes = pdClientDeliveryNote.getCollection(sc);
		Set<Long> rdnSet = new HashSet<>();
		if ( notes != null && !notes.isEmpty() ){
			Iterator it = notes.iterator();
			Date dateForCDNUpdate = null;
			while (it.hasNext() ){
				ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
				dateForCDNUpdate = null;
				// Without a specific date, only notes due today or earlier get a new date; later
				// notes are left as they are.
				if ( specificDelDate == null && ABSDateUtils.compareSQLDates(cdn.getDeliveryDate(),today) <= 0 ) {
					// The pack delivery path writes note and packing note directly; the other path
					// only computes the date applied below.
					if ( pwbScanByRoute && pwbDelDateDetermination != 0 ){
						pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(batch, cdn.getClient(), true, cdn);
						updateCDNAndRDNrouteInfoInDB(cdn, rdnSet, true, true);
					}else{
						// The department is always looked up by client ID here, unlike closing,
						// which prefers the client's type-of-client department.
						Department department = new Department(pdClient.getClientDepartmentID(cdn.getClient().getID()));
						dateForCDNUpdate = pwbProcedures.getNextDeliveryDateAtOutscan(cdn.getCustomer(), batch, department);
					}
				} else if ( specificDelDate != null ) {
					// With a specific date, every selected note gets that date.
					dateForCDNUpdate = specificDelDate;
				}
				// Only notes with a computed or specific date are rebuilt from their IDs and
				// updated in the database, together with their packing note.
				if ( dateForCDNUpdate != null ) {
					updateDeliveryDateAndRouteInfoOnCDN(cdn.getID(),
														dateForCDNUpdate,
														cdn.getCustomer().getID(),
														cdn.getClient().getID(),
														cdn.getProcessBU().getID(),
														cdn.getPackingNote()!=null? cdn.getPackingNote().getID():-1L,
													    rdnSet,
													    true,
													    true,
													    null);											    
				}
			}
		}
	}
	
	/** 
	 * Method used to update the delivery date and route of cdns and rdns when changing the delivery date of a cdn and when closing batches.
	 */	
	public ClientDeliveryNote updateDeliveryDateAndRouteInfoOnCDN(long cdnID, Date newDate, long customerID, long clientID, long processingBUID, long packingNoteID, Set rdnSet, boolean updateWhenNoPwbScanByRoute, boolean updateCDNinDB, DeliveryPoint deliveryPoint) throws ServerArchipelException {
		// Builds a note holding only IDs. A packing note ID of 0 or less means no packing note,
		// and a delivery point is set only when given. With ID -1 and no database update, the
		// route is only computed in memory.
		ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
		cdn.setCustomer(new Customer(customerID));
		cdn.setClient(new Client(clientID));
		cdn.setProcessBU(new BusinessUnit(processingBUID));
		cdn.setPackingNote(packingNoteID>0 ? new PackingNote(packingNoteID): null);
		if ( deliveryPoint != null ) {
			cdn.setDeliveryPoint(deliveryPoint);
		}
		return updateDeliveryDateAndRouteInfoOnCDN(cdn, newDate, rdnSet, updateWhenNoPwbScanByRoute, updateCDNinDB);
	}

	public ClientDeliveryNote updateDeliveryDateAndRouteInfoOnCDN(ClientDeliveryNote cdn, Date newDate, Set rdnSet, boolean updateWhenNoPwbScanByRoute, boolean updateCDNinDB) throws ServerArchipelException {
		// With scan by route, the new date is always set, and route, stop number, route control
		// and stop are recomputed; any that cannot be found end up null.
		if ( pwbScanByRoute ){
			cdn.setDeliveryDate(newDate);
			Route route = null;
			Integer stopNumber = null;
			RouteControl routeControl = null;
			Stop stop = null;
			DeliveryPoint delp = null;
			// The delivery point comes from the note when set, otherwise from the client's stored
			// delivery point.
			delp = cdn.getDeliveryPoint() != null ? cdn.getDeliveryPoint() : pdClient.getClientDeliveryPoint(cdn.getClient().getID());
			long departmentID = cdn.getClient().getDepartmentByTypeOfClient()!=null? cdn.getClient().getDepartmentByTypeOfClient().getID() : pdClient.getClientDepartmentID(cdn.getClient().getID());
			// With internal calculation, the plant is the one of the note's processing business
			// unit; otherwise the session plant.
			long plantID = (hasINTERNALCALC) ? pdPlant.getPlantForBusinessUnit(cdn.getProcessBU().getID()) : session.getCurrentBusinessUnit().getPlant().getID();
			Customer cust = new Customer(cdn.getCustomer().getID());
			cust.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(cdn.getCustomer().getID(), 5)); //most of the info in the customer object is not loaded
			// A route is searched only when the customer is delivered on the new date; otherwise
			// route info is cleared.
			if ( cust.isDeliveredPWBOnDate(newDate) ) {
				DeliverySchemeProcedures delSchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
				RouteStop rs = delSchemeProcedures.getNextRouteStopForCustomer(newDate, cdn.getCustomer().getID(), departmentID, 5, false, delp == null ? -1 : delp.getID(), plantID);
				// A route stop is accepted only when its route drives on the new date's weekday.
				// Example: a new date on a Tuesday with a stop on a Wednesday route leaves no
				// route.
				if(rs != null && rs.getRoute().getDrivingDay().getID() == ABSDateUtils.getABSDayOfWeek(newDate)) {
					route = rs.getRoute();
					stopNumber = rs.getStopNumber();
				}
				// A route control is found for the route and date, or created for the plant when
				// none exists, and the stop is then determined on it.
				if(pwbRouteControlCreation == 1 && route != null) {
					routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), newDate);
					if(routeControl == null) {
						pdRoute.loadInfo(route);
						PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
						routeControl = packingNoteGenerator.createNewRouteControl(route, newDate, new Plant(plantID), 1, false);
					}
					// The delivery point is set on the note before determineStop, which works with
					// this note.
					cdn.setDeliveryPoint(delp);
					stop = deliveryService.determineStop(cdn, routeControl, false, rs);
					// A missing stop, one without a positive ID, or one with status 1 or 2 clears
					// both route control and stop, while route and route stop number are kept.
					if(stop == null || stop.getID() <= 0 || stop.getStatus() == 1 || stop.getStatus() == 2) {
						routeControl = null;
						stop = null;
					}
				}
			} 
			cdn.setRoute(route);
			// A found stop's own number replaces the route stop's number.
			if(stop != null) {
				stopNumber = stop.getStopNumber();
			}
			cdn.setStopNumber(stopNumber);
			cdn.setRouteControl(routeControl);
			cdn.setStop(stop);
		} else if ( updateWhenNoPwbScanByRoute ) {
			// Without scan by route, the date is set only when the caller asks for it, and all
			// route info is then cleared.
			cdn.setDeliveryDate(newDate);
			cdn.setRoute(null);
			cdn.setStopNumber(null);
			cdn.setRouteControl(null);
			cdn.setStop(null);
		}
		// The database is updated even when neither branch changed the note, so the caller's flags
		// there decide what is written.
		updateCDNAndRDNrouteInfoInDB(cdn, rdnSet, updateWhenNoPwbScanByRoute, updateCDNinDB);
		return cdn;
	}

	/** 
	 * Method used to update the delivery date and route info of cdns and rdns in the database tables.
	 */	
	public void updateCDNAndRDNrouteInfoInDB(ClientDeliveryNote cdn, Set rdnSet, boolean updateWhenNoPwbScanByRoute, boolean updateCDNinDB) throws ServerArchipelException {
		// Missing route, stop number, route control or stop are written as -1.
		if ( updateCDNinDB ) {
			pdClientDeliveryNote.updateDelDateAndRouteInfo(cdn.getID(),
					cdn.getDeliveryDate(),
					cdn.getRoute() != null ? cdn.getRoute().getID() : -1L,
					cdn.getStopNumber() != null ? cdn.getStopNumber().intValue() : -1,
					cdn.getRouteControl() != null ? cdn.getRouteControl().getID() : -1L,
					cdn.getStop() != null ? cdn.getStop().getID() : -1L);
		}
		// The packing note is updated only with the module, when the note has one, and when it is
		// not yet in the set. With a null set it is updated every time.
		if ( hasRESIDENTDELNOTE && cdn.getPackingNote()!=null && (rdnSet==null || !rdnSet.contains(cdn.getPackingNote().getID())) ){
			// With scan by route, the packing note takes the full route info; otherwise, when
			// asked, only the delivery date is synced from the client note.
			if ( pwbScanByRoute ) {
				pdPackingNote.updateDeliveryDateAndRouteInfo(cdn.getPackingNote().getID(),
						cdn.getDeliveryDate(),
						cdn.getStop() != null ? cdn.getStop().getID() : -1L,
						cdn.getStopNumber() != null ? cdn.getStopNumber().intValue() : -1L,
						cdn.getRouteControl() != null ? cdn.getRouteControl().getID() : -1L,
					    cdn.getRoute() != null ? cdn.getRoute().getID() : -1L);
			}else if ( updateWhenNoPwbScanByRoute ) {
				pdClientDeliveryNote.syncDeliveryDateWithResidentialDeliveryNote(cdn.getID(), cdn.getDeliveryDate());
			}
			// The packing note ID is recorded even when neither branch wrote anything, so later
			// notes of the same packing note skip it.
			if(rdnSet!=null){
				rdnSet.add(cdn.getPackingNote().getID());
			}
		}
	}	
	
	/**
	 * Walks the lines in groups with the same customer, distribution point, delivery point,
	 * processing BU and internal BU. A group whose date needs changing is recomputed once and
	 * written to its client notes and packing note, and then copied onto every line of the group
	 * in memory.
	 */
	private void checkAndRecalculateCDNsForRDNGeneration(ProxyCallbackProgressListener proxyPL, ArrayList<ResidentialDeliveryNoteLine> lines, Batch batch, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		if ( lines != null && !lines.isEmpty()){
			PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
			ResidentialDeliveryNoteLine rdnLine = null;
			Date today = Date.valueOf(LocalDate.now());
			Iterator<ResidentialDeliveryNoteLine> it = lines.iterator();
			// The previous-key fields start at -1, so the first line always opens a group.
			long prevCustomerID = -1;
			long prevDistributionPointID = -1;
			long prevDeliveryPointID = -1;
			long prevProcessBUID = -1;
			long prevInternalBUID = -1;
			
			boolean recalculated = false;
			Date recalculatedDate = null;
			// Replaced for each recalculated group; its route info is copied onto the group's
			// lines.
			ClientDeliveryNote dummyCDN = new ClientDeliveryNote();
			
			while ( it.hasNext() ){
				rdnLine = it.next();
				if (   prevCustomerID != rdnLine.getCustomer().getID()
			 	   ||  prevDistributionPointID != rdnLine.getDistributionPoint().getID()
			 	   ||  prevDeliveryPointID != rdnLine.getDeliveryPoint().getID()
			 	   ||  prevProcessBUID  != rdnLine.getProcessBU().getID()
			 	   ||  prevInternalBUID != ((rdnLine.getInternalBU() != null) ? rdnLine.getInternalBU().getID() : -1)){
					
					recalculated = false;
					recalculatedDate = null;
					// A group is recalculated when a specific date differs from the line date or,
					// without a specific date, when the line date is today or earlier; && binds
					// tighter than ||.
					if ( (specificDelDate != null && ABSDateUtils.compareSQLDates(rdnLine.getDeliveryDate(),specificDelDate) != 0) ||
						 ABSDateUtils.compareSQLDates(rdnLine.getDeliveryDate(),today) <= 0 && specificDelDate==null) {
						
						recalculated = true;
						// Cleared so the check below shows whether the pack delivery procedure
						// already filled in the route info.
						dummyCDN = null;
						if(proxyPL!=null)proxyPL.setMessage(res.getString("proxyPL_RecalculateDelDateCDN"));
						if ( specificDelDate != null && ABSDateUtils.compareSQLDates(rdnLine.getDeliveryDate(),specificDelDate) != 0 ) {
							recalculatedDate = specificDelDate;
						} else if ( pwbScanByRoute && pwbDelDateDetermination != 0 ){
							// The pack delivery procedure fills date and route info into a
							// temporary note built from the line's customer and processing
							// business unit.
							dummyCDN = new ClientDeliveryNote();
							dummyCDN.setCustomer(rdnLine.getCustomer());
							dummyCDN.setProcessBU(rdnLine.getProcessBU());
							pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(batch, rdnLine.getDepartment().getID(), rdnLine.getDistributionPoint().getID(), rdnLine.getDeliveryPoint().getID(), true, dummyCDN);
							recalculatedDate = dummyCDN.getDeliveryDate();
						} else{
							recalculatedDate = pwbProcedures.getNextDeliveryDateAtOutscan(rdnLine.getCustomer(), batch, rdnLine.getDepartment());
						}
						// For a specific date or the next delivery date, route info is computed in
						// memory through the ID-based update, with IDs -1 and no database write.
						if ( dummyCDN == null ) { 
							dummyCDN = updateDeliveryDateAndRouteInfoOnCDN(-1,
															recalculatedDate,
															rdnLine.getCustomer().getID(),
															-1,
															rdnLine.getProcessBU().getID(),
															-1,
														    null, false, 
														    false,
														    rdnLine.getDeliveryPoint()
														    );
						}
						// Writes the date and route info to every client note of this group within
						// the batch and presort number, with -1 for each missing part.
						pdClientDeliveryNote.setDeliveryDateAndRouteInfoForClientDeliveryNotes(recalculatedDate, 
																							   dummyCDN.getRoute() != null ? dummyCDN.getRoute().getID() : -1L,
																							   dummyCDN.getStopNumber() != null ? dummyCDN.getStopNumber().intValue() : -1,
																							   dummyCDN.getRouteControl() != null ? dummyCDN.getRouteControl().getID() : -1L,
																							   dummyCDN.getStop() != null ? dummyCDN.getStop().getID() : -1L,
																							   batch.getID(),
																							   rdnLine.getCustomer().getID(), 
																							   rdnLine.getDistributionPoint().getID(), 
																							   rdnLine.getDeliveryPoint().getID(), 
																							   rdnLine.getProcessBU().getID(),
																							   rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : -1L, presortNumber);
						
						// With the module, the packing note the line already belongs to is updated
						// as well.
						if(hasRESIDENTDELNOTE==true && rdnLine.getPackingNote() != null){
							pdPackingNote.updateDeliveryDateAndRouteInfo(rdnLine.getPackingNote().getID(),
							recalculatedDate,
							dummyCDN.getStop() != null ? dummyCDN.getStop().getID() : -1L,
							dummyCDN.getStopNumber() != null ? dummyCDN.getStopNumber().intValue() : -1L,
							dummyCDN.getRouteControl() != null ? dummyCDN.getRouteControl().getID() : -1L,
							dummyCDN.getRoute() != null ? dummyCDN.getRoute().getID() : -1L);
						}
					}
					
					prevCustomerID =rdnLine.getCustomer().getID();
					prevDistributionPointID = rdnLine.getDistributionPoint().getID();
					prevDeliveryPointID = rdnLine.getDeliveryPoint().getID();
					prevProcessBUID = rdnLine.getProcessBU().getID();
					prevInternalBUID = (rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : -1);
				}
				
				// Every line of a recalculated group, not just its first, gets the new date and
				// route, so the packing notes created later take them over.
				if ( recalculated == true ) {
					rdnLine.setDeliveryDate(recalculatedDate);
					rdnLine.setRoute(dummyCDN.getRoute());
					rdnLine.setStopNumber(dummyCDN.getStopNumber());
					rdnLine.setRouteControl(dummyCDN.getRouteControl());
					rdnLine.setStop(dummyCDN.getStop());					
				}
				
				if(proxyPL!=null)proxyPL.incrementSubUnitsBar();
				
			}
		}
	}

	/**
	 * process the special residential scans for cdn 
	 * @param cdn
	 * @throws ServerArchipelException
	 */
    private void processSpecialScans(ClientDeliveryNote cdn) throws ServerArchipelException{
        
        // Each special scan of the client for the note's processing business unit becomes one
        // counted-out piece on an origin-8 line for the matching product list entry, and is then
        // linked to that line.
        List <ResidentialItemScan> specialScansList = pdResidentialItemScan.getSpecialResidentialScansForClientBU(cdn.getProcessBU().getID(), cdn.getClient().getID());

        ClientDeliveryNoteLine cdnl=null;
        
        for (ResidentialItemScan specialScan : specialScansList) {
            
            ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForSpecialScanProduct(cdn.getCustomer().getID(), specialScan.getProduct().getID());
            
            // Scans whose product has no entry in the customer's product list are skipped and stay
            // unlinked.
            if(plpc!=null) {
                // Because new lines are added to the note's list, a later scan of the same entry
                // finds the line. Example: three scans of one product create one line and raise it
                // to 3.
                cdnl = getClientDeliveryNoteLineSpecialScan(cdn, plpc);
                if (cdnl == null) {
                    cdnl = createNewCNDLForSpecialScans(cdn, plpc);
                } else {
                    cdnl.setQtyCountedOut(cdnl.getQtyCountedOut() + 1);
                    pdClientDeliveryNoteLine.store(cdnl);
                    // The stored row's user and timestamp are copied back, so the next increment
                    // of the same line stores on current data.
                    POUpdateInfo poui = pdClientDeliveryNoteLine.getPOUpdateInfo(cdnl.getID());
                    if(poui!=null) {
                        cdnl.updateSystemUserAndTimestampFromPOUpdateInfo(poui);
                    }
                }

                // The scan gets the line ID and the note number, which ties it to this note for
                // invoicing.
                pdResidentialItemScan.linkResidentialItemScanTOClientDeliveryNoteLine(cdnl.getID(), cdn.getNoteNumber(), specialScan.getID());
            }
            
        }
    }

    private ClientDeliveryNoteLine createNewCNDLForSpecialScans(ClientDeliveryNote cdn, ProductListPerCustomer plpc) throws ServerArchipelException {
        
        ClientDeliveryNoteLine cdnl  = buildClientDeliveryNoteLine(cdn, plpc);
        // Added to the note's list before it is inserted, so getClientDeliveryNoteLineSpecialScan
        // finds it for the next scan.
        cdn.addClientDeliveryNoteLine(cdnl);
        cdnl.setID(pdClientDeliveryNoteLine.create(cdnl));

        // read the update info of the inserted line from the DB
        POUpdateInfo poui = pdClientDeliveryNoteLine.getPOUpdateInfo(cdnl.getID());

        if(poui!=null) {
            cdnl.updateSystemUserAndTimestampFromPOUpdateInfo(poui);
        }

        return cdnl;
    }
    
    /**
     * Builds an origin-8 line with one counted-out piece and the product, size and finishing
     * method of the product list entry; nothing is stored here.
     */
    protected ClientDeliveryNoteLine buildClientDeliveryNoteLine(ClientDeliveryNote cdn, ProductListPerCustomer plpc) throws ServerArchipelException {
        
        ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine();
        cdnl.setClientDeliveryNote(cdn);
        cdnl.setProduct(plpc.getProduct());
        cdnl.setSizeDefinition(plpc.getSizeDefinition());
        cdnl.setFinishingMethod(plpc.getFinishingMethod());
        cdnl.setOrigin(8);
        cdnl.setQtyCountedOut(1);
        // The invoice business unit is looked up by customer, product and the session's current
        // business unit.
        long buID = pdCustomerActivities.getInvoiceBUForCustProduct(cdn.getCustomer().getID(), plpc.getProduct().getID(), session.getCurrentBusinessUnit().getID());
        cdnl.setInvoiceBusinessUnit(new BusinessUnit(buID));
        return cdnl;
    }

    /**
     * Returns the first origin-8 line with the same product, size and finishing method, or null;
     * regular lines with the same product are never reused.
     */
    protected ClientDeliveryNoteLine getClientDeliveryNoteLineSpecialScan(ClientDeliveryNote cdn, ProductListPerCustomer plpc) {
        ClientDeliveryNoteLine foundCdnl = null;
        List<ClientDeliveryNoteLine> lines = cdn.getClientDeliveryNoteLines();
        for (ClientDeliveryNoteLine cdnl : lines) {
            if ((cdnl.getOrigin()==8) &&
                    (cdnl.getProduct().getID() == plpc.getProduct().getID()) &&
                    (cdnl.getSizeDefinition().getID()==plpc.getSizeDefinition().getID()) &&
                    (cdnl.getFinishingMethod().getID()==plpc.getFinishingMethod().getID()))
            {
                foundCdnl = cdnl;
                break;
            }
        }
        return  foundCdnl;
    }
}
