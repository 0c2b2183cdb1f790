package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDCustomerClientDelNoteRemark;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr{

	private PDClient pdClient;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDBusinessUnit pdBusinessUnit;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDRouteStop pdRouteStop;
	private PDRouteControl	pdRouteControl;
	private PDStop pdStop;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr	systemSettingsAndModulesMgr;

	@AbsTransactional(doCommit = true)
	@Override
	public long addCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException{
		return pdCustomerClientDelNoteRemark.create((CustomerClientDelNoteRemark)obj);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void updateCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException{
		pdCustomerClientDelNoteRemark.store((CustomerClientDelNoteRemark)obj);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void deleteCustomerClientDelNoteRemark(long custID,long ldate) throws ServerArchipelException{
		Date startdate = ABSDateUtils.fromLongToDate(ldate);
		pdCustomerClientDelNoteRemark.deleteCustomerClientDelNoteForOneCustomer(custID,startdate);
	}
	
	@Override
	public ArrayList getAllCustomerClientDelNoteRemarks(SelectionCriteria sc) throws ServerArchipelException{
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdCustomerClientDelNoteRemark.getCollection(sc);
	}
	@AbsTransactional(doCommit = true)
	@Override
	public void rewashUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException{
		
		uniqueResidentialItem.setLastStay(uniqueResidentialItem.getStay());
		// The item is moved to the stay that appServerCache returns for (5, 50). Its previous stay
		// is kept as the last stay, and both the wash and rewash counters go up by one.
		uniqueResidentialItem.setStay(new Stay(appServerCache.getStayID(5,50, getSession().getLocale())));
		uniqueResidentialItem.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
		uniqueResidentialItem.setNumberOfWashes(uniqueResidentialItem.getNumberOfWashes()+1);
		uniqueResidentialItem.setNumberOfRewashes(uniqueResidentialItem.getNumberOfRewashes()+1);
		
		pdUniqueResidentialItem.store(uniqueResidentialItem);
		
		// A scan is only recorded for product items that have both a product and a size
		// definition. The batch, client delivery note and note line are cleared so the rewash scan
		// is not linked to any delivery.
		if ((uniqueResidentialItem instanceof UniqueResidentialItemProduct) && (((UniqueResidentialItemProduct)uniqueResidentialItem).getProduct() != null)) {
			if (((UniqueResidentialItemProduct)uniqueResidentialItem).getSizeDefinition() != null) {
				ResidentialItemScan scan = ((UniqueResidentialItemProduct)uniqueResidentialItem).makeScan(getSession().toUserSession(),new TransactionType(4L));
				scan.setBatchNumber(null);
				scan.setClientDeliveryNoteNumber(null);
				scan.setBatch(null);
				scan.setClientDeliveryNoteLine(null);
				pdResidentialItemScan.create(scan);
			}
		}
		
	}
	@AbsTransactional(doCommit = true)
	@Override
	public void takeUniqueResidentialItemOutOfCirculationForWeb(long uniqueResidentialItemID, String stationCode) throws ServerArchipelException{
		UniqueResidentialItemProduct uniqueItem = new UniqueResidentialItemProduct(uniqueResidentialItemID);
		pdUniqueResidentialItem.load(uniqueItem);
		// A missing product is logged, not thrown, so an item without a product can still be taken
		// out of circulation.
		try {
			pdUniqueResidentialItemProduct.loadInfo(uniqueItem,false);// get Info : Product
		}catch(NoDataFoundException ndf) {
			ExceptionHandlerServer.handleWithLogOnly(ndf,"takeUniqueResidentialItemOutOfCirculationForWeb : No product assigned to this residential item.");
		}
		pwbService.takeUniqueResidentialItemOutOfCirculation(uniqueItem,false,stationCode);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException{
		pwbService.takeUniqueResidentialItemOutOfCirculation(uniqueResidentialItem,false,null);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void takeURIOutOfCirculationAndUpdPQ(UniqueResidentialItem uri) throws ServerArchipelException{
		pwbService.takeURIOutOfCirculationAndUpdPQ(uri);
	}
	
	@Override
	public void takeOutOfCirculationResidential(CallbackObject progress,SelectionCriteria sc, boolean testRun) throws ServerArchipelException{
		
		// A test run goes straight to the uncommitted path and only writes the report; nothing is
		// taken out of circulation because the inner loop checks testRun before changing items.
		if (testRun) {
			takeOutOfCirculationResidentialWithoutCommit(progress, sc, testRun);
		}else {
			// Called through the proxy, not directly on this, so the REQUIRES_NEW and commit
			// settings of takeOutOfCirculationResidentialWithCommit take effect; a plain self-call
			// would bypass them.
			runThroughProxy(this).takeOutOfCirculationResidentialWithCommit(progress, sc, testRun);
		}
		
	}
	/**
	 * Runs in a new transaction of its own, so the items taken out are committed even when the
	 * caller's transaction is not.
	 */
	@AbsTransactional(doCommit = true,propagation=AbsPropagation.REQUIRES_NEW)
	public void takeOutOfCirculationResidentialWithCommit(CallbackObject progress,SelectionCriteria sc, boolean testRun) throws ServerArchipelException{
		
		innerTakeOutOfCirculationResidential(progress, sc, testRun);
	}
	
	public void  takeOutOfCirculationResidentialWithoutCommit(CallbackObject progress,SelectionCriteria sc, boolean testRun) throws ServerArchipelException{
		
		innerTakeOutOfCirculationResidential(progress, sc, testRun);
	}
	
	/**
	 * Builds a fixed-width report of every selected item and, unless testRun is set, takes each
	 * non-skipped item out of circulation. Status "10" items whose stay is not one of the three
	 * looked-up stays are skipped. Other status "10" items are counted as taken out, except those
	 * in stay90. Every remaining item, whatever its status, is counted as deleted.
	 */
	public void  innerTakeOutOfCirculationResidential(CallbackObject progress,SelectionCriteria sc, boolean testRun) throws ServerArchipelException{
		String uniqueItemProductCode="";
		String uniqueItemSizeCode="";
		String uniqueItemFmCode="";
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		long stay20, stay60, stay90;
		try{
			stay20 = appServerCache.getStayID(5,20, getSession().getLocale());
			stay60 = appServerCache.getStayID(5,60, getSession().getLocale());
			stay90 = appServerCache.getStayID(5,90, getSession().getLocale());
			proxyPL.startProcess();
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgTakeItemsOutOfCirculation"));
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPDateTime")+" : "+Timestamp.valueOf(LocalDateTime.now()));
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPUser")+" : "+getSession().getSysUserProfile().getFullName());
			proxyPL.setMessage((testRun)?getResourceBundle("PWB_Res").getString("Test_Run"):getResourceBundle("PWB_Res").getString("Definitive_Run"));
			proxyPL.setMessage("");
			
			ArrayList items = pdUniqueResidentialItem.getCollection(sc);
			
			// With no matching items the report ends after this message; the finally block still
			// closes the progress listener.
			if(items==null || items.isEmpty()){
				proxyPL.setMessage(getResourceBundle("PWB_Res").getString("NoItems"));
				return;
			}
			
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("ID_Code"),25,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Customer"),15,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Client"),15,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Product_Code"),12,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("msgSPSize"),10,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Fin"),10,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Stay"),20,' ')+
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Action"),10,' '));
			// The 77 blank columns match the sum of the first six header widths: 25+15+15+12+10 =
			// 77. This places Method1 under the Stay column.
			proxyPL.setMessage(ABSStringUtils.rightPad("",77,' ') + ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Method1"),10,' '));
			// 117 is the total width of all header columns: 25+15+15+12+10+10+20+10.
			proxyPL.setMessage(ABSStringUtils.rightPad("",117,'-'));
			
			int nrTakenOut=0,deleted=0;
			
			String action = "";
			for(Iterator it = items.iterator();it.hasNext();){
				UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) it.next();
				
				if(uri.getStatus().getCode().equals("10") && (uri.getStay().getID()!=stay20) && (uri.getStay().getID()!=stay60) && (uri.getStay().getID()!=stay90)){
					action = getResourceBundle("PWB_Res").getString("Skipped");
				}else{
					// Reached by any item that is not status "10", and by status "10" items in
					// stay20, stay60 or stay90. Of these, only status "10" items outside stay90
					// are counted as taken out.
					if(uri.getStatus().getCode().equals("10") && (uri.getStay().getID()!=stay90)){
						action = getResourceBundle("PWB_Res").getString("TakenOutOfCirculation");
						nrTakenOut++;
					}else{
						action = getResourceBundle("PWB_Res").getString("Deleted");
						deleted++;
					}
					if(!testRun){
						// The action is compared by its localized text, so the
						// "TakenOutOfCirculation" and "Deleted" entries of PWB_Res must differ or
						// every item is handled as taken out.
						if(action.equals(getResourceBundle("PWB_Res").getString("TakenOutOfCirculation"))){
								// The product, size and finishing method codes are saved before
								// loadInfo and written back afterwards, so loadInfo does not
								// replace the codes the item already had.
								uniqueItemProductCode = uri.getProduct().getCode();
								uniqueItemSizeCode = uri.getSizeDefinition().getCode();
								uniqueItemFmCode = uri.getFinishingMethod().getCode();
								pdUniqueResidentialItemProduct.loadInfo(uri);// get Info : Product
								uri.getProduct().setCode(uniqueItemProductCode);
								uri.getSizeDefinition().setCode(uniqueItemSizeCode);
								uri.getFinishingMethod().setCode(uniqueItemFmCode);
						}
						
						// The second argument is true here, while the single-item entry points
						// pass false.
						pwbService.takeUniqueResidentialItemOutOfCirculation(uri, true,null);
					}
				}

				proxyPL.setMessage(	ABSStringUtils.rightPad(uri.getPrimaryid(), 25,' ')+
						ABSStringUtils.rightPad(uri.getClient().getCustomer().getNumber() + "", 15,' ')+
						ABSStringUtils.rightPad(uri.getClient().getClientNumber() + "", 15,' ')+
						ABSStringUtils.rightPad(uri.getProduct()==null?"":uri.getProduct().getCode(), 12,' ')+
						ABSStringUtils.rightPad(uri.getSizeDefinition()==null?"":uri.getSizeDefinition().getCode(), 10,' ')+
						ABSStringUtils.rightPad(uri.getFinishingMethod()==null?"":uri.getFinishingMethod().getCode(), 10,' ')+
						ABSStringUtils.rightPad(uri.getStay().getDescription(getSession().getCurrentLanguage())==null?"":uri.getStay().getDescription(getSession().getCurrentLanguage()).getDescription(), 20,' ')+
						ABSStringUtils.rightPad(action, 10,' '));
			}
			proxyPL.setMessage(ABSStringUtils.rightPad("",117,'-'));			
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsTakenOutOfCirculation"),70,' ') + " : "+nrTakenOut);
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsDeleted"),70,' ') + " : "+deleted);
			
		}finally{
			// The progress listener is always ended, including on early return or exception, so
			// the client's progress view is closed.
			proxyPL.endProcess(getSession());
		}
		
	}
	
	@Override
	public List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, SelectionCriteria sc) throws ServerArchipelException{
		return pdBatch.getAllBatchesForTS(businessUnitID, year, week, absDayOfWeek, possibleStatuses, sc);
	}
	
	@Override
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException{
		return pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(batchID, cdnOrigin);
	}
	
	@Override
	public long getClientDelNoteIDInBatch(long clientID,long batchID) throws ServerArchipelException{
		return pdClientDeliveryNote.getClientDelNoteIDInBatch(clientID, batchID, -1);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long addClientDeliveryNoteWithLines(PersistentObject obj, boolean isForCorrection) throws ServerArchipelException {
		// Route controls are created automatically only when the system setting
		// PWBROUTECONTROLCREATION equals 1.
		boolean pwbRouteControlCreation = systemSettingsAndModulesMgr.getIntSettingValue("PWBROUTECONTROLCREATION") == 1;
		
		long id = 0;
		long noteNumber;
		ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote)obj;
		
		// A note number of zero or less means none was given, and the next number for the process
		// business unit's code is taken.
		if(clientdeliverynote.getNoteNumber()<=0) { //No delivery note number given: take the next one
			pdBusinessUnit.loadInfo(clientdeliverynote.getProcessBU());
			noteNumber = pdClientDeliveryNote.getNoteNumber(clientdeliverynote.getProcessBU().getCode());
			clientdeliverynote.setNoteNumber(noteNumber);
		}
		// Without a batch the highest sequence number counts as 0, so the note gets sequence
		// number 1. In a batch whose highest number is 7, it gets 8.
		if(clientdeliverynote.getSequenceNumber()<=0) { //No sequence number given: next one in the batch
			int seqNr = 0;
			if(clientdeliverynote.getBatch() != null) {
				seqNr = pdClientDeliveryNote.getHighestSequenceNumberInBatch(clientdeliverynote.getBatch().getID());
			}
			clientdeliverynote.setSequenceNumber(seqNr + 1);
		}
		
		// PRESORT NR : CREATE PRESORT BATCH
		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
		Batch batch = clientdeliverynote.getBatch();
		Integer presortNumber = null;
		// A presort number is set only when the RESIDENTDELNOTE module is present and the client
		// has a presort customer. Otherwise the note's presort number is set to null.
		if(hasRESIDENTDELNOTE) {
			if(pdCustomerResidentialSettings.clientHasPresortCustomer(clientdeliverynote.getClient().getID())) {
				Client client = pdClient.getClientByID(clientdeliverynote.getClient().getID());
				presortNumber = client.getPresortNumber();
			}
		}
		clientdeliverynote.setPresortNumber(presortNumber);

		// RESET PACKINGNOTE
		clientdeliverynote.setPackingNote(null);

		// CHECK CORRECTION
		if(isForCorrection) {
			if(clientdeliverynote.getCorrectionClientDelNote() != null) {

				pdClientDeliveryNote.loadInfo(clientdeliverynote.getCorrectionClientDelNote());
				
				// The dates are compared as strings, so only notes with the same delivery date
				// take over the corrected note's route, stop number, route control and stop.
				if(clientdeliverynote.getCorrectionClientDelNote().getDeliveryDate().toString().compareTo(clientdeliverynote.getDeliveryDate().toString()) == 0) {
					clientdeliverynote.setRoute(clientdeliverynote.getCorrectionClientDelNote().getRoute());
					clientdeliverynote.setStopNumber(clientdeliverynote.getCorrectionClientDelNote().getStopNumber());
					clientdeliverynote.setRouteControl(clientdeliverynote.getCorrectionClientDelNote().getRouteControl());
					clientdeliverynote.setStop(clientdeliverynote.getCorrectionClientDelNote().getStop());
				}
				// If no route was copied, the first route stop for the customer's plant, day of
				// week and delivery point is used. When no route stop exists, the route stays null
				// and the later route-control step is skipped.
				if(clientdeliverynote.getRoute() == null) {
					ArrayList al = pdRouteStop.getAllRouteStopsForCustomerForDay(clientdeliverynote.getCustomer().getID(),
							ABSDateUtils.getABSDayOfWeek(clientdeliverynote.getDeliveryDate()),
							clientdeliverynote.getProcessBU().getPlant().getID(),
							pwbService.getCLientDeliveryPointForDeliveryNote(clientdeliverynote.getClient().getID()),
							clientdeliverynote.getDeliveryDate());
					if(al != null) {
						if(!al.isEmpty()) {
							RouteStop rst = (RouteStop)al.get(0);
							clientdeliverynote.setRoute(rst.getRoute());
							clientdeliverynote.setStopNumber(rst.getStopNumber());
						}
					}
				}
			}
		}
		// ROUTE CONTROL & STOP
		if(pwbRouteControlCreation && (clientdeliverynote.getRoute() != null)) {
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(clientdeliverynote.getRoute().getID(), clientdeliverynote.getDeliveryDate());
			if(rc == null) { //AUTO CREATE ROUTE CONTROL
				PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
				// No route control exists yet for this route and date, so one is created here. The
				// value 2 and false are passed to the generator unchanged.
				rc = packingNoteGenerator.createNewRouteControl(clientdeliverynote.getRoute(), clientdeliverynote.getDeliveryDate(), null, 2, false);
			}
			clientdeliverynote.setRouteControl(rc);
		}
		// The stop is only determined when no stop with an ID of 1 or more is set yet, and both a
		// route control and a route are present. If this fails, it is logged and the note is still
		// created without a stop.
		if((!(clientdeliverynote.getStop() != null && clientdeliverynote.getStop().getID() >= 1)) && (clientdeliverynote.getRouteControl() != null) && clientdeliverynote.getRoute() != null) { //Determine stop
			Stop stop = null;
			try {
				stop = deliveryService.determineStop(clientdeliverynote,clientdeliverynote.getRouteControl(), false);
				pdStop.load(stop);
				clientdeliverynote.setStop(stop);
				// A stop number of 0 or more that is already set is kept; only a null or negative
				// number is replaced by the stop's number.
				if(!(clientdeliverynote.getStopNumber() != null && clientdeliverynote.getStopNumber() >= 0)) { //SET STOPNUMBER IF NOT YET SET
					clientdeliverynote.setStopNumber(stop.getStopNumber());
				}
			}catch(Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, "Could not determine stop");
			}
		}
		
		// create deliverynote
		id = pdClientDeliveryNote.create(clientdeliverynote);
		
		// PWB PART OF PRESORT
		if(hasRESIDENTDELNOTE && batch != null && presortNumber != null && !isForCorrection) {
			//PRESORTING
			Main.getBean(PWBProcedures.class).createPresortBatchIfNotExists(batch.getID(),presortNumber,clientdeliverynote.getDeliveryDate());
		}
		
		// create deliverynotelines if any
		List lines = clientdeliverynote.getClientDeliveryNoteLines();
		if(lines!=null && !lines.isEmpty()){
			for(Iterator it = lines.iterator();it.hasNext();){
				ClientDeliveryNoteLine cdl = (ClientDeliveryNoteLine) it.next();
				// Lines of a correction are pointed at the newly created note's ID before they are
				// inserted.
				if(isForCorrection)
					cdl.getClientDeliveryNote().setID(id);
				pdClientDeliveryNoteLine.create(cdl);
			}
		}
		return id;
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateClientDeliveryNote(ClientDeliveryNote cdn) throws ServerArchipelException {
		pdClientDeliveryNote.store(cdn);
		// The lines are stored under the note's ID after the header has been stored.
		pdClientDeliveryNoteLine.storeAll(cdn.getID(), cdn.getClientDeliveryNoteLines());
	}
}
