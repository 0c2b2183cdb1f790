package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.PDTouchScreenPage;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {
	
	private PDClient pdClient;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDCustomer pdCustomer;
	private PDTouchScreenPage pdTouchScreenPage;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDProduct pdProduct;
	private PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private PDDeliveryHistory pdDeliveryHistory;
	private PDWeighingHistory pdWeighingHistory;
	private ServerSessionMgr serverSessionMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public PersistentObject getClientInvoiceCategoryCharge(long parentID, long specialcharge_id) throws ServerArchipelException {
		// Only the parent category ID and the charge ID are set before loading. The load fills in
		// the rest of the object in place.
		ClientInvoiceCategoryCharge obj = new ClientInvoiceCategoryCharge();
		obj.setClientInvoiceCategory(new ClientInvoiceCategory(parentID));
		obj.setID(specialcharge_id);
		pdClientInvoiceCategoryCharge.load(obj);
		return obj;
	}

	@Override
	public ArrayList printClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment,
            long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr,
            long minNote, long maxNote, long lminDate, long lmaxDate) throws ServerArchipelException {
		// Both bounds are converted from epoch-style longs to SQL dates before the report query.
		java.sql.Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		java.sql.Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);	
		return pdClientDeliveryNote.getCollectionForClientDeliveryNoteReport(buID, customerID, minDepartment, maxDepartment,
	            minClient, maxClient, year, week, minBatchnr, maxBatchnr,
	            minNote, maxNote, minDate, maxDate);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void deleteClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException {
		pdClientInvoiceCategoryCharge.removeClientInvoiceCategoryCharge(clientInvoiceCategoryID, specialChargeID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public long addClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.create(obj);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void updateClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException {
		pdClientInvoiceCategoryCharge.store(obj);
	}

	@Override	
	public List getAllClientDeliveryNoteSpecCharges(long clientDeliveryNoteID) throws ServerArchipelException {
		return pdClientDeliveryNoteSpecCharge.loadAll(clientDeliveryNoteID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void updateClientDeliveryNoteSpecCharge(long parentID, List allChargesPerClientDeliveryNote) throws ServerArchipelException {
		pdClientDeliveryNoteSpecCharge.storeAll(parentID, allChargesPerClientDeliveryNote);		
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void deleteClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException {
		pdClientDeliveryNoteSpecCharge.remove(clientDeliveryNoteSpecChargeID);
	}
	
	/**
	 * Commits the transaction around the price recalculation done by the
	 * ClientDeliveryNoteProcessing bean.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void recalculatePrices(CallbackObject progress, ArrayList batches, int reprint) throws ServerArchipelException {
			Main.getBean(ClientDeliveryNoteProcessing.class).recalculatePrices(progress,batches,reprint);
	}
	
	@Override
    public int getCountDelNote(long batchID) throws ServerArchipelException{
        return pdBatch.getCountDelNote(batchID);
    }
	
	@Override
	public boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException{
		return pdClientDeliveryNote.existsDeliveryHistory(invoiceLine);
	}
	
	@Override
	public long getAnyClientDelNoteIDInBatch(long customerID, long batchID) throws ServerArchipelException {
		// -1 is passed as the third filter argument.
		return pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(customerID, batchID, -1);		
	}

	/**
	 * SUPPORTS: the added-batch state lives in the server session manager, so these calls join an
	 * existing transaction but do not need one.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public Batch getAddedBatch() throws ServerArchipelException{
		return serverSessionMgr.getAddedBatchByAnotherSession(getSession());
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public Batch getAddedBatch(Batch forBulkMaster) throws ServerArchipelException{
		return serverSessionMgr.getAddedBatchByAnotherSession(getSession(),forBulkMaster);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public void setAddedBatch(Batch b, Batch mb) throws ServerArchipelException{
		serverSessionMgr.setAddedBatch(getSession(), b, mb);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public boolean isAddBatchLocked(Batch masterBatch) throws ServerArchipelException{
		// The lock state is looked up by session alone; masterBatch is not passed on.
		return serverSessionMgr.isBatchAddLocked(getSession());
	}

	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public void setBatchAddLocked(Batch masterBatch, boolean lock) throws ServerArchipelException{
		serverSessionMgr.setBatchAddLocked(getSession(), masterBatch, lock);
	}

	
	@AbsTransactional(doCommit=true)		
	@Override	
	public ArrayList addUniqueResidentialItemForPrintingLabels(UniqueResidentialItemProduct urip, boolean generateClientDeliveryNote, long labelLayoutID) throws ServerArchipelException{
		// -1 means no client delivery note is linked to the reprinted labels.
		long clientDeliveryNoteID = -1;
		if (generateClientDeliveryNote){
			// Generating a note needs a batch for this business unit. Without one the call fails
			// with a localized message instead of printing labels unlinked.
			Batch batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
			if (batch == null)
				throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
			ClientDeliveryNote cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());
			clientDeliveryNoteID = cdn.getID();
		}	
		ArrayList al = new ArrayList();
		al.add(urip);
		// Labels print for the workstation of the calling session.
		return pwbService.reprintLabels(al, getSession().getWorkstation().getID(), clientDeliveryNoteID, labelLayoutID);
	}
	
	@AbsTransactional(doCommit=true)	
	@Override
	public ArrayList addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID,
			Timestamp cdnTimestamp, long deliveryDate) throws ServerArchipelException {
		ArrayList data = null;
		// Only an existing note, one with an ID greater than 0, is checked against the caller's
		// timestamp. A new note skips the check.
		if (clientDeliveryNoteID > 0) {
			try {	
				ClientDeliveryNote cn = new ClientDeliveryNote(clientDeliveryNoteID);
				cn.setTimestamp(cdnTimestamp);
				pdClientDeliveryNote.checkTimestamp(cn);
			} catch (RecordChangedException ex){
				// Rethrown with the original update info and cause, but with a message saying the
				// note is locked.
				throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle("PWB_Res").getString("ClientDeliveryNote_is_locked"), ex);
			} 
		}
		data = pdClientDeliveryNoteLine.addClientDeliveryNoteLinesForCounting(customerID, clientId, clientDeliveryNoteID, ABSDateUtils.fromLongToDate(deliveryDate));
		return data;
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override
	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.checkExportPathForLCTSort(path);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override
	public void exportLCTSort(URIScanInfo po, String path, String charset) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.exportLCTSort(po, path, charset);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override
	public void deleteOldLCTFiles(File parent) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.deleteFiles(parent);
	}
		
	@Override
	public boolean getChangeDelDateInBatch(long batchId) throws ServerArchipelException{
		return pdClientDeliveryNote.getChangeDelDateInBatch(batchId);		
	}
	
	@AbsTransactional(doCommit=true)	
	@Override
	public void updateDelDateInBatch(long batchID, long date, ArrayList<Long> selCDNIDs) throws ServerArchipelException{
		// Rewrites the delivery date of every client delivery note in the batch, moving closed
		// notes' delivery and weighing history from their old date to the new one. Only notes with
		// a closing date touch history; open notes only get the date change below.
		ArrayList<DTOClientDeliveryNote> list = pdClientDeliveryNote.getClientDelNotesInBatch(batchID);
		
		int isResidentOrPrivatePerson = 0;
		Customer cust = null;
		DeliveryHistory dh;
		Date dhDate = null;
		ClientDeliveryNoteLine line;
		Date newDate = ABSDateUtils.fromLongToDate(date);
		int clientInvoicedBasedOn = systemSettingsAndModulesMgr.getIntSettingValue("CLIENTINVOICEDBASEDON");
		boolean pwbScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");
		
		ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = null;
		if (pwbScanByRoute){
			clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
		}
		
		if (list != null) {
			Set<Long> rdnSet = new HashSet<Long>();
			for (int i = 0; i < list.size(); i++) {
				DTOClientDeliveryNote note = (DTOClientDeliveryNote) list.get(i);
				cust = new Customer(note.getCustomerID());
				pdCustomer.loadInfo(cust);
				
				if (note.getClosingDate() != null){
					// Setting CLIENTINVOICEDBASEDON picks which date the existing history rows
					// were booked under: 0 uses the note's delivery date, any other value uses the
					// batch date. The same setting picks out-quantities or in-quantities further
					// down.
					if (clientInvoicedBasedOn == 0){
						dhDate = note.getDeliveryDate();	
					} else {
						dhDate = note.getBatchDate();
					}
					// A result of 1 or 2 selects the resident or private-person history update;
					// any other value skips both, but the per-line history below is still rebuilt.
					isResidentOrPrivatePerson = pdClient.isClientResidentOrPrivatePerson(note.getClientID());
					if (isResidentOrPrivatePerson == 1) {
						pdDeliveryHistory.updateForClientDeliveryNotesClientResident(note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
						// Weighing history is touched only when the note has a weighing category
						// and a nonzero gross weight. The same test guards creating weighing rows
						// further down.
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0.0)
							pdWeighingHistory.updateWeighingHistoryForClientResident(note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
					} else if (isResidentOrPrivatePerson == 2) {
						pdDeliveryHistory.updateForClientDeliveryNotesClientPrivatePerson(note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0.0)
							pdWeighingHistory.updateWeighingHistoryForClientPrivatePerson(note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
					}
					
					// dp is dereferenced for every line without a null check, so a closed note
					// with lines must have a distribution point.
					DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(note.getID());
					
					// Reset per note so a row found for the previous note never leaks into this
					// one.
					dh = null;
					for (int j = 0; j < note.getNoteLines().size(); j++) {
						line = (ClientDeliveryNoteLine) note.getNoteLines().get(j);
						pdProduct.loadInfo(line.getProduct());
						
						// The last argument is the pack indication, 3 for a pack product and 1
						// otherwise. It must match the value written by setPackIndication when a
						// new row is created, or the next lookup will not find that row.
						dh = (DeliveryHistory) pdDeliveryHistory.getUnique(note.getCustomerID(), dp.getDepartment().getID(), dp.getID(), line.getProduct().getID(), line.getSizeDefinition().getID(),
								line.getFinishingMethod().getID(), newDate, note.getProcessBussinesUnitID(), line.getProduct().getID(), line.getProduct().isPack()? (short) 3: (short) 1); 		
						// No history row exists yet for this key on the new date. Create one
						// seeded with this line's quantity and with amountOrdered set to 0.
						if (dh == null) {
							long parentID = pdProduct.getParentProductId(line.getProduct().getID());
							dh = new DeliveryHistory();
							dh.setCustomerLink(new CustomerLink(note.getCustomerID()));
							dh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
							dh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
							dh.setProductLink(new ProductLink(line.getProduct().getID()));
							// The parent pack product is the line's own product. The parent
							// product comes from the product hierarchy lookup above.
							dh.setParentPackProductID(line.getProduct().getID());
							dh.setParentProductID(parentID);
							dh.setSizeDefinitionLink(new SizeDefinitionLink(line.getSizeDefinition().getID()));
							dh.setFinishingMethod(new FinishingMethod(line.getFinishingMethod().getID()));
							dh.setCurrency(new Currency(cust.getCurrency().getID()));
							dh.setDeliveryDate(newDate);
							dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(dh.getDeliveryDate()));
							dh.setWeek(ABSDateUtils.getWeekNumber(dh.getDeliveryDate()));
							dh.setYear(ABSDateUtils.getYearNumberOfWeek(dh.getDeliveryDate()));
							dh.setAmountOrdered(0);	
							// Delivered amount is scanned plus counted. For example, 12 scanned
							// out and 3 counted out gives 15 when invoicing on out-quantities.
							if (clientInvoicedBasedOn == 0)
								dh.setAmountDelivered(line.getQtyScannedOut() + line.getQtyCountedOut());
							else 
								dh.setAmountDelivered(line.getQtyScannedIn() + line.getQtyCountedIn());
							if (line.getProduct().isPack())
								dh.setPackIndication((short) 3);
							else
								dh.setPackIndication((short) 1);
							dh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));
							// A note without its own invoice business unit, meaning an ID of 0 or
							// less, takes the one derived for this customer and product.
							if (note.getInvoiceBussinesUnitID() > 0)
								dh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID()));
							else
								dh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(note.getCustomerID(), line.getProduct().getID()));
							pdDeliveryHistory.create(dh);
						} else {						
							// An existing row on the new date accumulates, so several lines or
							// notes sharing the same key add up into one row.
							if (clientInvoicedBasedOn == 0)
								dh.setAmountDelivered(dh.getAmountDelivered() + line.getQtyScannedOut() + line.getQtyCountedOut());
							else
								dh.setAmountDelivered(dh.getAmountDelivered() + line.getQtyScannedIn() + line.getQtyCountedIn());
							pdDeliveryHistory.store(dh);
						}
						// The weighing check runs once per note line, so a note with several lines
						// adds its net weight into the weighing history once for each line.
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0.0) {
							
							WeighingHistory wh = (WeighingHistory)pdWeighingHistory.getUnique(note.getCustomerID(), dp.getDepartment().getID(), dp.getID(), note.getWeighingCategoryID(),
									 newDate, note.getProcessBussinesUnitID());
							if (wh == null) {
								wh = new WeighingHistory();
								wh.setCustomerLink(new CustomerLink(note.getCustomerID()));
								wh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
								wh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
								wh.setWeighingCategoryLink(new WeighingCategoryLink(note.getWeighingCategoryID()));
								wh.setWeighingDate(newDate);
								wh.setDayNumber(ABSDateUtils.getABSDayOfWeek(wh.getWeighingDate()));
								wh.setWeek(ABSDateUtils.getWeekNumber(wh.getWeighingDate()));
								wh.setYear(ABSDateUtils.getYearNumberOfWeek(wh.getWeighingDate()));	
								// Soil weight is gross minus tare. For example, gross 120.5 and
								// tare 20.5 gives 100.0. Clean weight starts at 0.
								wh.setSoilWeight(note.getGrossWeight() - note.getTareWeight());
								wh.setCleanWeight(0.0);
								wh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));
								// Falls back to the process business unit when no invoice business
								// unit is set.
								wh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID() <=0? note.getProcessBussinesUnitID(): note.getInvoiceBussinesUnitID()));
								pdWeighingHistory.create(wh);
							} else {						
									wh.setSoilWeight(wh.getSoilWeight() + note.getGrossWeight() - note.getTareWeight());
									pdWeighingHistory.store(wh);
							}
						}
					}
				}
				
				// With scan-by-route on, a null selCDNIDs means every note in the batch, while a
				// list limits the update to those IDs. rdnSet is shared across all notes in this
				// call.
				if ((pwbScanByRoute) && (selCDNIDs == null || selCDNIDs.contains(note.getID()))){
					clientDeliveryNoteProcessing.updateDeliveryDateAndRouteInfoOnCDN(note.getID(), newDate, cust.getID(), note.getClientID(), note.getProcessBussinesUnitID(), note.getPackingNoteID(), rdnSet, false, true, null);
				}
			}
		}
		// Without scan-by-route the whole batch's date is changed in one statement here. With it,
		// the dates were already set per note in the loop, and notes not in selCDNIDs keep their
		// old date.
		if (!pwbScanByRoute) {
			pdClientDeliveryNote.updateDelDateInBatch(batchID, newDate);
		}
	}

	@Override
	public long getMinDeliveryDateInBatch(long batchID)throws ServerArchipelException{
		// Converts the earliest delivery date in the batch back to the long form used by callers.
		return ABSDateUtils.fromDateToLong(pdClientDeliveryNote.getMinDeliveryDateInBatch(batchID));        			
	}

	@Override
	public boolean existsTouchScreenPageForApplication(int application_id) throws ServerArchipelException{		
		return pdTouchScreenPage.existsTouchScreenPageForApplication(application_id);
	}

	@Override
	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException{
		return pdUniqueResidentialItem.existsURIForCustomerScreenOutscan(customer_id, mode);
	}
		
}
