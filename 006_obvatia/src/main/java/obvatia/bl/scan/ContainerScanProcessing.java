/*
 * Records a container being scanned out for shipping along with the packing notes it carries. The
 * public entry processContainerForContainerShippingScan loads and checks the container, updates it
 * and writes a scan row. It then rewrites delivery date, route stop and employee on the notes and
 * splits the container's measured weight over the notes' weighing categories as
 * packing-note-container rows. Depending on the current workstation's note-processing setting, it
 * either only sets note and route-control statuses or runs packing-note processing and collects
 * consignment notes to print. The weight split runs in a fixed order: raw sums per category,
 * scaling, rounding, correction of the heaviest row, then create-or-update of each row.
 */
package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteProcessor;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.PDWeightOverride;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service whose data-access fields are used across the methods below; appServerCache
 * resolves stay and status IDs from codes.
 */
@Service
public class ContainerScanProcessing implements MethodObject, IABSInjectable{

	private PDContainer pdContainer;

	private PDContainerScan pdContainerScan;
	
	private PDPackingNoteContainer  pdPackingNoteContainer;
	
	private PDWeightOverride pdWeightOverride;
	
	private PDStop pdStop;
	
	private PDPackingNote pdPackingNote;
	
	private PDPackingNoteLine pdPackingNoteLine;
	
	private PDRouteControl pdRouteControl;

	private AppServerCache appServerCache;

	private Container getContainer(String idCode) throws ServerArchipelException, ScanException {
		// Messages come from the ServerMessages_Res bundle in the session's locale, so both scan
		// errors reach the user localized.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", getCurrentLocale());

		Container container = (Container)pdContainer.getContainer(idCode);
		if(container == null) {
			throw new ScanException(res.getString("msgContainerNotExist"));
		}
		// A container counts as active only if its active date is today or earlier and its
		// inactive date is strictly after today; a container that goes inactive today is rejected.
		if (! (ABSDateUtils.compareSQLDates(container.getDateActive(),Date.valueOf(LocalDate.now())) <= 0 && ABSDateUtils.compareSQLDates(container.getDateInactive(),Date.valueOf(LocalDate.now()))>0)) {
			throw new ScanException(res.getString("msgContainerActive"));
		}
		return container;
	}

//=================================================================================================================

	public void processContainerScanForOutscan(long transactionTypeID, long lastPNNumber,long distribPointID, Container currentContainer)  throws ServerArchipelException{					
		try {
			Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());
			// The new stay ID is looked up in the cache with the codes 2 and 70; the old stay is
			// saved as the previous stay below before being replaced.
			Stay stay = new Stay(appServerCache.getStayID(2, 70, getCurrentLocale()));
			
			// The current business unit moves to the last business unit before the session's unit
			// is set, so the container keeps one step of history.
			currentContainer.setLastBusinessUnit(currentContainer.getBusinessUnit());
			currentContainer.setBusinessUnit(getCurrentBusinessUnit());					
			if(currentContainer.getDistributionPoint() != null)
				currentContainer.setLastDistributionPoint(new DistributionPointLink(currentContainer.getDistributionPoint().getID()));
			currentContainer.setPrevStay(currentContainer.getStay());
			currentContainer.setStay(stay);
			// When the previous stay equals the stay resolved from codes 2 and 20, the days
			// between now and the last outscan date are added to the running count; the last
			// outscan date is read only on this path.
			if(currentContainer.getPrevStay()!=null && currentContainer.getPrevStay().getID() == appServerCache.getStayID(2, 20, getCurrentLocale())) {					    
				currentContainer.setNumberOfDaysAtCustPrev(currentContainer.getNumberOfDaysAtCustPrev()+ABSDateUtils.getDaysBetween(new Date(currentDate.getTime()),new Date(currentContainer.getLastOutScanDate().getTime())));							    
			}

			currentContainer.setLastNoteNumber(lastPNNumber);
			currentContainer.setDistributionPoint(new DistributionPoint(distribPointID));

			// The container is stored with its new state first; the scan is then built from the
			// same updated object for the current user session and created as a separate row.
			pdContainer.storeInfo(currentContainer);
			
			ContainerScan scan = currentContainer.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(), transactionTypeID);		    
			pdContainerScan.create(scan);

		} catch (Exception ex) {
			// Any failure, including a scan row that could not be created after the container was
			// stored, is passed to the server exception handler.
			ExceptionHandlerServer.handle(ex);
		}	    
	}

//=================================================================================================================

	public List<ConsignmentNote> processContainerForContainerShippingScan(ContainerScanInfo containerInfo, List<PackingNote> packingNotes, long delivdate,
			DTOContainerWeightInfo containerWeightInfo, long employeeID, DTOTSRouteExtraInfo routeInfo) throws ServerArchipelException{		
		// The long delivery date is converted before the try, so it is applied unchanged to every
		// note below.
		final Date date = ABSDateUtils.fromLongToDate(delivdate);
		try {
			// The first packing note supplies the last note number and distribution point written
			// onto the container; the list must be non-empty, otherwise get(0) throws and the
			// catch hands the error to the handler.
			final long lastPNNumber = packingNotes.get(0).getNoteNumber();
			final long lastDistribPointID = packingNotes.get(0).getDistributionPoint().getID();
			Container container = getContainer(containerInfo.getContainerIDCode());
			
			// Outscan is performed with transaction type 545 before any packing note is touched.
			processContainerScanForOutscan(545L,lastPNNumber,lastDistribPointID,container);
			
			updatePackingNoteDeliveryDateAndRouteInfo(packingNotes, date, routeInfo);
			updatePackingNotesEmployee(packingNotes, employeeID);

			createOrStorePackingNoteContainersForAllPNs(packingNotes, container, containerWeightInfo);


			// Workstation settings 5 and 6 skip packing-note processing: notes get the status
			// resolved from PN code 25 and the route control is updated only when route info was
			// supplied, since -1 is ignored downstream.
			if(getCurrentWorkstation().getDelNotePrintAndProcessing() == 5 || getCurrentWorkstation().getDelNotePrintAndProcessing() == 6) {
				updatePackingNotesAndRouteControlStatus(packingNotes, appServerCache.getStatusID("PN","25",ServerSessionMgr.getCurrentSession().getLocale()), 
						(routeInfo != null)?routeInfo.getRouteControlId() : -1);
				
				return Collections.emptyList();
			}

			// For other settings the notes are processed; only settings 1 and 2 produce
			// consignment notes, any other value gives an empty list.
			return processPackingNotes(packingNotes);		
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Reached only if the handler returns instead of throwing; the caller then gets an
			// empty, modifiable list.
			return new ArrayList<>();
		}
	}
//=================================================================================================================

	private void updatePackingNotesStatus(List<PackingNote> packingNotes, long packingNoteStatus) throws ServerArchipelException {
		// Status is set for all notes in one batch call keyed by their IDs.
		List<Long> pnIDds = packingNotes.stream().map(PersistentObject::getID).collect(Collectors.toList());
		pdPackingNote.updatePackingNoteStatusForList(pnIDds, packingNoteStatus);
	}

//=================================================================================================================

	private void updatePackingNotesAndRouteControlStatus(List<PackingNote> packingNotes, long packingNoteStatus, long routeControlID) throws ServerArchipelException {
		updatePackingNotesStatus(packingNotes, packingNoteStatus);
		updateRouteControlPackingStatus(routeControlID);
	}	

//=================================================================================================================

	private void updateRouteControlPackingStatus(long routeControlID) throws ServerArchipelException {
		// Zero or negative IDs, such as the -1 used when no route info exists, leave the route
		// control untouched.
		if(routeControlID<=0)
			return;
		
		RouteControl rc = new RouteControl(routeControlID);
		// The value is looked up by HelperService.getIDByCode in ROUTECONTROL by its ID, reading
		// INVOICESGENERATED, and narrowed to int before the packing status update.
		rc.setInvoicesGenStatus((int)HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "INVOICESGENERATED", routeControlID));
		pdRouteControl.updateRouteControlPackingStatus(rc);
	}

//=================================================================================================================

	private List<ConsignmentNote> processPackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
		List<ConsignmentNote> consNotesToBePrinted = new ArrayList<>();
		
		// Only workstation settings 1 and 2 process notes and build consignment notes; other
		// values return the empty list unchanged.
		if(getCurrentWorkstation().getDelNotePrintAndProcessing() == 1 || getCurrentWorkstation().getDelNotePrintAndProcessing()==2) {
			PackingNoteProcessor packingNoteProcessor = getBean(PackingNoteProcessor.class);
			PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
			for(PackingNote note : packingNotes) {
				// Each note is processed for the session business unit's plant, with the third
				// flag true only for notes of origin 3.
				packingNoteProcessor.process(note.getID(), getCurrentBusinessUnit().getPlant(), note.getOrigin() == 3,true );
				// Consignment notes generated for the note are appended to the shared list
				// returned to the caller.
				packingNoteGenerator.generateConsignmentNotes(null, note, note, consNotesToBePrinted);
			}
		}
		return consNotesToBePrinted;
	}

//=================================================================================================================

	public void createOrStorePackingNoteContainersForAllPNs(List<PackingNote> packingNotes, Container container, DTOContainerWeightInfo containerWeightInfo
			) throws ServerArchipelException {
		// At most one weight override is created per scan, using the first note's customer, and
		// the same object, or null, is attached to every row built below.
		WeightOverride weightOverride = createWeightOverride(containerWeightInfo.getRealWeight(), containerWeightInfo.getCalculatedWeight(), containerWeightInfo.getWeightOverrideSystemUserID(), packingNotes.get(0), container);

		int noOfDecimals = getIntSettingValue("WEIGHTDECIMALSMANUALINPUT"); 
		// Each category sum is scaled by real over calculated weight; for example real 60 and
		// calculated 50 give factor 1.2, so category sums 30 and 20 become 36 and 24.
		double factor = containerWeightInfo.getRealWeight() / containerWeightInfo.getCalculatedWeight();				
		double totalSUM = 0;
		PackingNoteContainer pnContainerMax = null;
		List<PackingNoteContainer> pnContainerList = new ArrayList<>();
		for(PackingNote note : packingNotes) {
			// Notes whose line load returns null add no rows and do not affect the totals.
			List <PackingNoteLine> noteLines = pdPackingNoteLine.loadLinesForContainerShipping(note.getID(), containerWeightInfo.shouldCheckProductAndProductSizeWeights());					
			if (noteLines == null) continue;
			Map<Long,Double> grossWeightPerCategory = new HashMap<>();
			fillGrossWeightPerCategory(noteLines, grossWeightPerCategory);
			
			// The first pass scales each category in place and adds the unrounded result to
			// totalSUM across all notes.
			Iterator<Long> it = grossWeightPerCategory.keySet().iterator();					
			while(it.hasNext()){
				long category = it.next();
				double sum = grossWeightPerCategory.get(category);
				sum = sum * factor;//calculate the realWeight
				totalSUM += sum;
				grossWeightPerCategory.put(category, sum);
			}
			it = grossWeightPerCategory.keySet().iterator();//rebuild iterator
			// Sequence numbers restart at 1 for every note and follow the map's key iteration
			// order; they also form the key used to find an existing row on update.
			short seqNo=0;
			while(it.hasNext()){
				seqNo++; long categoryID = it.next(); double sum = grossWeightPerCategory.get(categoryID);
				PackingNoteContainer pnContainer = fillPackingNoteContainer(container, noOfDecimals, weightOverride,
							note, seqNo, categoryID, sum);
				// Tracks the row with the largest scaled sum across all notes; with a strict
				// greater-than, the first row found wins ties, and the comparison is against the
				// already rounded stored weight.
				if(pnContainerMax == null)
					pnContainerMax = pnContainer;
				else if(sum > pnContainerMax.getGrossWeight())
					pnContainerMax = pnContainer;	
				pnContainerList.add(pnContainer);
			}	
		}
		// Rounding correction runs after all rows exist but before any is written, so the adjusted
		// heaviest row is persisted with the rest.
		setPNContainerMaxGrossWeight(containerWeightInfo.getRealWeight(), totalSUM, pnContainerMax);

		for (PackingNoteContainer packingNoteContainer : pnContainerList)
			createOrStorePackingNoteContainer(packingNoteContainer);
	}

//=================================================================================================================

	private PackingNoteContainer fillPackingNoteContainer(Container container, int noOfDecimals, WeightOverride weightOverride,
			PackingNote note, short seqNo, long categoryID, double sum) {
		// Gross weight is rounded to the configured decimals by formatting, and a comma separator
		// from the default locale is turned into a dot so parseDouble accepts it.
		DecimalFormat dfSum = getDecimalFormat(noOfDecimals);
		PackingNoteContainer pnContainer = new PackingNoteContainer();
		pnContainer.setContainer(container);
		pnContainer.setContainerType(container.getContainerType());
		pnContainer.setGrossWeight(Double.parseDouble(dfSum.format(sum).replace(',', '.')));					
		pnContainer.setPackingNoteID(note.getID());
		pnContainer.setSequenceNumber(seqNo);
		// Tare weight and soil portion start at zero; the weighing timestamp is taken per row at
		// build time.
		pnContainer.setTareWeight(0.0);
		pnContainer.setWeighingCategory(new WeighingCategory(categoryID));
		pnContainer.setWeighingTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		pnContainer.setSoilPortion(0.0);
		pnContainer.setWeightDecimals(noOfDecimals);
		pnContainer.setWeightOverride(weightOverride);
		return pnContainer;
	}

//=================================================================================================================

	private void setPNContainerMaxGrossWeight(double realweight, double totalSUM, PackingNoteContainer pnContainerMax) {
		// Both values are compared at one decimal; for example total 50.04 against real 50 both
		// format to 50.0, so nothing changes.
		DecimalFormat df = new DecimalFormat("#.#");
		double totalSumFormatted = Double.parseDouble(df.format(totalSUM).replace(',', '.'));
		double realWeightFormatted = Double.parseDouble(df.format(realweight).replace(',', '.'));
		// With total 50.2 against real 50, the unrounded difference 0.2 is subtracted from the
		// heaviest row so the rows add up to the real weight.
		if(totalSumFormatted > realWeightFormatted && pnContainerMax != null){// if sum is bigger than real weight subtract the difference from pnContainer with max value
			pnContainerMax.setGrossWeight(pnContainerMax.getGrossWeight() - (totalSUM - realweight) );
		}
	}

//=================================================================================================================

	private void createOrStorePackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
		try {
			// Insert is tried first; a unique-constraint hit means a row for this note and
			// sequence number already exists and is updated instead.
			pdPackingNoteContainer.onlyCreate(packingNoteContainer); //Create Or Store PACKINGNOTECONTAINER
		} catch (UniqueConstrainedException uce) {							
			updatePackingNoteContainer(packingNoteContainer);
		}
	}

//=================================================================================================================

	private void updatePackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
		//fill (some) loader properties to avoid loading PN again..
		long id = HelperService.getIDByCode("PACKINGNOTECONTAINER", "PACKINGNOTECONTAINER_ID", "PACKINGNOTE_ID", String.valueOf(packingNoteContainer.getPackingNoteID())
				,"SEQUENCENUMBER",String.valueOf(packingNoteContainer.getSequenceNumber()));

		// The freshly computed values are saved before loadInfo, because loading into the same
		// object overwrites them with stored values.
		double grossWeightPnc = packingNoteContainer.getGrossWeight();
		short sequenceNumber = packingNoteContainer.getSequenceNumber();						
		WeightOverride wghtOverride = packingNoteContainer.getWeightOverride();
		// The existing row's ID is found by packing note ID plus sequence number and set before
		// loading.
		packingNoteContainer.setID(id);

		ContainerType containerType = packingNoteContainer.getContainerType();
		WeighingCategory wCategory = packingNoteContainer.getWeighingCategory();
		Timestamp wTimestamp = packingNoteContainer.getWeighingTimestamp();
		int wDecimals = packingNoteContainer.getWeightDecimals();
		Container container = packingNoteContainer.getContainer();

		// After loading, the saved fields are written back; packing note ID and soil portion are
		// not restored and keep what loadInfo read.
		pdPackingNoteContainer.loadInfo(packingNoteContainer);
		packingNoteContainer.setGrossWeight(grossWeightPnc);
		packingNoteContainer.setTareWeight(0.0);
		packingNoteContainer.setSequenceNumber(sequenceNumber);
		packingNoteContainer.setWeightOverride(wghtOverride);

		packingNoteContainer.setContainerType(containerType);
		packingNoteContainer.setWeighingCategory(wCategory);
		packingNoteContainer.setWeighingTimestamp(wTimestamp);
		packingNoteContainer.setWeightDecimals(wDecimals);						
		packingNoteContainer.setContainer(container);

		// The merged object is stored, updating the existing row with the new weights and scan
		// data.
		pdPackingNoteContainer.store(packingNoteContainer);
	}

//=================================================================================================================

	private void fillGrossWeightPerCategory(List<PackingNoteLine> noteLines, Map<Long, Double> grossWeightPerCategory) {
		for (PackingNoteLine line: noteLines){
			long weingCategID = line.getProduct().getWeighingCategory().getID();
			double sum =  line.getDeliveredAmount() * line.getAmount();
			if (grossWeightPerCategory.containsKey(weingCategID))									
				sum += grossWeightPerCategory.get(weingCategID);								
			grossWeightPerCategory.put(weingCategID, sum);
		}
	}

//=================================================================================================================

	private void updatePackingNoteDeliveryDateAndRouteInfo(List<PackingNote> packingNotes, Date date, DTOTSRouteExtraInfo routeInfo) throws ServerArchipelException {
		int ssContainerShippingConfirm = getIntSettingValue("CONTAINERSHIPPINGCONFIRM"); 
		for(PackingNote pn : packingNotes) {			
			// With the LINEN module every note is rewritten; otherwise only notes whose delivery
			// date differs from the scan date.
			if (hasModule(ABSModules.LINEN) || ABSDateUtils.compareSQLDates(date,pn.getDeliveryDate()) != 0){														
				
				Stop stop = null;
				// With LINEN, route info present and setting CONTAINERSHIPPINGCONFIRM at 1, the
				// stop comes from the supplied route info.
				if(hasModule(ABSModules.LINEN) && (routeInfo != null) && ssContainerShippingConfirm == 1) {
					// route taken from the supplied route info
					stop = new Stop(routeInfo.getStopId());
					stop.setStopNumber(routeInfo.getStopNumber());
					stop.setRouteControl(new RouteControl(routeInfo.getRouteControlId()));
					stop.getRouteControl().setRoute(new Route(routeInfo.getID()));
				}
				else if(!hasModule(ABSModules.LINEN) || ssContainerShippingConfirm==0) {
				
					// Without LINEN, or with the setting at 0, the stop is looked up by customer,
					// delivery point and date; any other combination leaves the stop null.
					stop = pdStop.getStopForContainerShippingScan(pn.getCustomer().getID(), pn.getDeliveryPoint().getID(), date);
				}
				
				// Missing stop, route control or route is written as -1 in the matching column
				// while the delivery date is still updated.
				pdPackingNote.updateDeliveryDateAndRouteInfo(pn.getID(), date,
						(stop!= null) ? stop.getID() : -1, 
								(stop!= null) ? stop.getStopNumber() : -1, 
										(stop != null && stop.getRouteControl() != null) ? stop.getRouteControl().getID() : -1,
												(stop != null && stop.getRouteControl() != null && stop.getRouteControl().getRoute()!= null) ? stop.getRouteControl().getRoute().getID():-1);
			}
		}
	}

//=================================================================================================================

	private WeightOverride createWeightOverride(double realweight, double totalCalculatedWeight, long weightOverrideUserID, PackingNote pn, Container container) throws ServerArchipelException{
		WeightOverride weightOverride = null;
		// An override is recorded only for a positive user ID; otherwise null is returned and rows
		// carry no override.
		if(weightOverrideUserID > 0) {
			weightOverride = new WeightOverride();
			weightOverride.setCalculatedWeight(totalCalculatedWeight);
			weightOverride.setRealWeight(realweight);
			weightOverride.setCustomer(pn.getCustomer());
			weightOverride.setContainer(container);
			weightOverride.setOverrideTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			weightOverride.setOverrideUser(new SysUserProfile(weightOverrideUserID));
			weightOverride.setWorkstation(new Workstation(getCurrentWorkstation().getID()));
			// The override is created at once so its generated ID is set before the object is
			// attached to the rows.
			weightOverride.setID(pdWeightOverride.create(weightOverride));
		}	
		return weightOverride;
	}

//=================================================================================================================

	private DecimalFormat getDecimalFormat(int noOfDecimals) {
		String decimalFormat = "#.#";
		// Builds one # after the point per decimal: 3 decimals give #.###, while 0, 1 or negative
		// values all give #.#.
		for(int decimalCount = 1;decimalCount<noOfDecimals;decimalCount++)
			decimalFormat = decimalFormat.concat("#");
		return new DecimalFormat(decimalFormat);
	}

//=================================================================================================================

	private void updatePackingNotesEmployee(List<PackingNote> packingNotes, long employeeID) throws ServerArchipelException {
		// Employee assignment is skipped for zero or negative IDs; otherwise all notes are updated
		// in one batch call.
		if (employeeID>0) {
			List<Long> packingNoteIDs = packingNotes.stream().map(PersistentObject::getID).collect(Collectors.toList());
			pdPackingNote.updateEmployeeID(packingNoteIDs, employeeID);
		}	
	}

}
