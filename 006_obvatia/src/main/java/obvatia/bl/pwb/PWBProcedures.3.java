package obvatia.bl.pwb;
import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDay;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDStay;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchColor;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDRaggedResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UnknownIDCodeException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.MyFlagComparator;
import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject {
	private ScanService scanService;
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDBatch pdBatch;
	private PDBatchColor pdBatchColor;
	private PDBusinessUnit pdBusinessUnit;
	private PDClient pdClient;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDCustomer pdCustomer;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDDay pdDay;
	private PDFlag pdFlag;
	private PDProduct pdProduct;
	private PDSizeDefinition pdSizeDefinition;
	private PDStatus pdStatus;
	private PDStay pdStay;
	private PDFinishingMethod pdFinishingMethod;
	private PDRaggedResidentialItem pdRaggedResidentialItem;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDUniqueItem pdUniqueItem;
	private int batchMaxWashes = 1000;
	private int batchUsage;
	private int inscanHours;
	private ABSResourceBundle res;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public URIScanInfo getURIforPRESORT(String idCode, ArrayList allowedFlags) throws ServerArchipelException {
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
		if (id == -1) {
			// The first lookup missed. This wider lookup finds an item registered elsewhere, so
			// the error can name the business unit that owns it.
			id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false, true, true);
			if (id != -1) {
				BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDescForUri(id);
				String message = MessageFormat.format(res.getString("ItemBelongsToBusiness"), idCode);
				throw new PWBException(message + " " + bu.getCode() + " " + bu.getDescription());
			}
			id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
			if (id != -1)
				throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
			int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
			// Only the setting value 2 yields UnknownIDCodeException, so a caller can offer to add
			// the code. Any other value, 0 included, gives a plain not-found error.
			if (addUnknownUniqueItem != 2)
				throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
			throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
		}
		// Start with the product variant. If no product row exists, fall back to a plain
		// residential item, and later steps branch on instanceof.
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(id);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(id);
		}
		pdUniqueResidentialItem.loadInfo(uri);
		pdUniqueResidentialItem.loadDetails(uri);
		pdStay.loadInfo(uri.getStay());
		pdStatus.loadInfo(uri.getStatus());
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			pdProduct.loadInfo(urip.getProduct());
			pdSizeDefinition.loadInfo(urip.getSizeDefinition());
			pdFinishingMethod.loadInfo(urip.getFinishingMethod());
			// A maximum of 0 or less means no limit. With a maximum of 50, an item at 51 washes is
			// refused and one at exactly 50 still passes.
			if (urip.getProduct().getMaxWashes() > 0 && urip.getNumberOfWashes() > urip.getProduct().getMaxWashes())
				throw new ServerArchipelException(res.getString("ItemHasReachedMaximum"));
		}
		// load client info down in UniqueResidentialItem too!
		Client client = pdClient.getClientByID(uri.getClient().getID());
		pdClient.loadDetails(client);
		uri.setDepNumber(ABSNumberUtils.safeLongToInt(client.getDepartmentByTypeOfClient().getNumber()));
		uri.setDepDescription(client.getDepartmentByTypeOfClient().getDescription());
		if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null)
			uri.setDepRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
		uri.setClient(client);
		pdCustomer.loadInfo(client.getCustomer());
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		Batch batch = null;
		// Outside stays 20 and 90, reuse the batch of the item's last inscan delivery note. In
		// those stays, a new batch for today is looked up only if the customer allows bulk inscan.
		if (uri.getStay().getStayNr() != 20 && uri.getStay().getStayNr() != 90) {
			// try to see if this uri has already been delivered and has correct
			// presort code
			ClientDeliveryNoteLineScan oldcds = pdUniqueResidentialItem.getProductionInformation(uri.getID());
			if (oldcds != null) {
				ClientDeliveryNoteLine cdl = oldcds.getInscanClientDeliveryNoteLine();
				if (cdl != null) {
					pdClientDeliveryNoteLine.loadInfo(cdl);
					pdClientDeliveryNote.loadInfo(cdl.getClientDeliveryNote());
					pdBatch.load(cdl.getClientDeliveryNote().getBatch());
					batch = cdl.getClientDeliveryNote().getBatch();
				}
			}
		} else if (crs.getInscanBulkAllowed() != 0)
			batch = pdClientDeliveryNote.getBatchForPresort(uri.getClient().getID(), Date.valueOf(LocalDate.now()));
		if (batch != null)
			pdBatchColor.loadInfo(batch.getBatchColor());
		URIScanInfo uisi = new URIScanInfo();
		uisi.setId(uri.getID());
		uisi.setCustomerID(uri.getClient().getCustomer().getID());
		uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
		uisi.setCustomerName(uri.getClient().getCustomer().getName());
		uisi.setClientID(uri.getClient().getID());
		uisi.setClientNumber(uri.getClient().getClientNumber());
		// Gives "Name, FirstName", or just the name when there is no first name.
		uisi.setClientName((uri.getClient().getFirstName() == null) ? uri.getClient().getName()
				: (uri.getClient().getName() + ", " + uri.getClient().getFirstName()));
		uisi.setDepartmentNo(uri.getDepNumber());
		uisi.setDepartmentDescription(uri.getDepDescription());
		uisi.setRoomNo(uri.getDepRoomNumber());
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip1 = (UniqueResidentialItemProduct) uri;
			uisi.setProductID(urip1.getProduct().getID());
			uisi.setProductCode(urip1.getProduct().getCode());
			DescriptionObject dObj = urip1.getProduct().getDescription(session.getCurrentLanguage());
			uisi.setProductDescription(dObj == null ? null : dObj.getDescription());
			uisi.setSizeID(urip1.getSizeDefinition().getID());
			uisi.setSizeCode(urip1.getSizeDefinition().getCode());
			dObj = urip1.getSizeDefinition().getDescription(session.getCurrentLanguage());
			uisi.setSizeDescription(dObj == null ? null : dObj.getDescription());
			uisi.setFinishingMethodID(urip1.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(urip1.getFinishingMethod().getCode());
			dObj = urip1.getFinishingMethod().getDescription(session.getCurrentLanguage());
			uisi.setFinishingMethodDescr(dObj == null ? null : dObj.getDescription());
		} else {
			uisi.setProductID(-1L);
			uisi.setProductCode(null);
			uisi.setProductDescription(null);
			uisi.setSizeID(-1L);
			uisi.setSizeCode(null);
			uisi.setSizeDescription(null);
			uisi.setFinishingMethodID(-1L);
			uisi.setFinishingMethodCode(null);
			uisi.setFinishingMethodDescr(null);
		}
		DescriptionObject dObj = uri.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj == null ? null : dObj.getDescription());
		uisi.setStayNr(uri.getStay().getStayNr());
		dObj = uri.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj == null ? null : dObj.getDescription());
		uisi.setStayChangeDate(uri.getLastStayDate());
		// Stays empty when no batch is found, so the client never gets a null first sorting field.
		uisi.setSortingInfo1("");
		if (crs.isPresortCustomer())
			uisi.setSortingInfo2("" + client.getPresortNumber());
		if (batch != null) {
			uisi.setSortingInfo1(batch.getBatchProductionCode(batchUsage));
			uisi.setSortingInfoColor(batch.getBatchColor().getScreenColor());
			uisi.setBatchProductionCode(uisi.getSortingInfo1());
			uisi.setBatchYear(batch.getYear());
			uisi.setBatchWeek(batch.getWeek());
			uisi.setBatchColorNumber(batch.getBatchColor().getBatchColorNumber());
			uisi.setBatchColorDescription(batch.getBatchColor().getDescription());
			pdDay.loadInfo(batch.getDay());
			dObj = batch.getDay().getDescription(session.getCurrentLanguage());
			uisi.setBatchDayDescription((dObj == null) ? null : dObj.getDescription());
		}
		// Status code "20" is the one state counted as not assigned.
		uisi.setAssigned(!uri.getStatus().getCode().equals("20"));
		ArrayList flags = getFlagsList(id, allowedFlags);
		// The client's own flag is put first, marked as a client flag, and added only if absent.
		// The list is then sorted by the allowed-flags order, so the final position comes from the
		// comparator.
		if (client.getFlag() != null) {
			pdFlag.loadInfo(client.getFlag());
			client.getFlag().setClientFlag(true);
			if (!flags.contains(client.getFlag()))
				flags.add(0, client.getFlag());
			Collections.sort(flags, new MyFlagComparator(allowedFlags));
		}
		uisi.setFlags(flags);
		return uisi;
	}

	/**
	 * Looks up an item for inscan into batch batchID. A code unknown as a residential item but
	 * found in a customer's client pool is returned as a customer-pool scan and skips every later
	 * check: stay, inscan hours, max washes, customer match and full batch.
	 */
	public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, ArrayList allowedFlags,
			boolean shouldTriggerUnknownIDException) throws ServerArchipelException {
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
		if (id == -1) {
			id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
			if (id != -1)
				throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
			int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
			// A setting of 0 always refuses unknown codes. With any other value, the caller
			// decides through shouldTriggerUnknownIDException. If it is false, the method goes on
			// with id -1, and the load below is expected to fail into the customer-pool fallback.
			if (addUnknownUniqueItem == 0)
				throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
			if (shouldTriggerUnknownIDException)
				throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
		}
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(id);
		try {
			// The false argument separates this load from the presort load. A missing product row
			// is only logged, and the plain item is used instead.
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri, false);
		} catch (NoDataFoundException ndfe) {
			// Index 1 of the stack trace is this method's own frame, so the log line points here.
			ExceptionHandlerServer.addToLogOnly(String.format("%s %s: No UniqueResidentialItemProduct found for [id= %d] / [code.Line= %s]", ABSStringUtils.getCurrentDateTimeToString(), "No data found Exception Warning", id, Thread.currentThread().getStackTrace()[1]));
			uri = new UniqueResidentialItem(id);	
		}
		boolean foundCustomerPoolIDCode = false;
		try {
			pdUniqueResidentialItem.loadInfo(uri);
			pdUniqueResidentialItem.loadDetails(uri);
			pdStay.loadInfo(uri.getStay());
		} catch(ServerArchipelException e){
			// not a known residential item: fall back to an ID code from the customer pool
			try {
				// The scan type argument 1 is passed as given. The pool check runs only when the
				// scan service knows the code.
				UniqueItemScanInfo uisi = scanService.getScanProcedures().getUniqueItemInfoForScan(idCode, 1);
				if(uisi != null) {
					foundCustomerPoolIDCode = scanService.getScanProcedures().existUniqueItemClientPool(uisi.getId());
				}
				if(!foundCustomerPoolIDCode){
					throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
				} else{
						Batch batch = new Batch(batchID);
						pdBatch.load(batch);
						// Falls back to the pool item's customer when the batch has none. The pool
						// link for the customer is asked for only when that ID is -1.
						if(batch.getCustomer() == null)
							batch.setCustomer(new Customer(uisi.getCustomerID()));
						if (batch.getCustomer() == null || batch.getCustomer().getID() == -1) {
							long customerID = pdUniqueItem.getCustomerForUniqueItemClientPool(uisi.getId());
							if(customerID == -1) 
								throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode) + ". ");
							batch.setCustomer(new Customer(customerID));
						}
						pdCustomer.loadInfo(batch.getCustomer());
						Status status = new obvatia.bl.delivery.Status(uisi.getStatusID());
						pdStatus.loadInfo(status);
						URIScanInfo uisiResidential = new URIScanInfo();
						uisiResidential.setId(uisi.getId());
						pdUniqueResidentialItem.loadBatchInfo(uisiResidential);
						uisiResidential.setUriPrimaryID(idCode);
						uisiResidential.setBatchCode(batch.getBatchCode());
						uisiResidential.setCustomerID(batch.getCustomer().getID());
						uisiResidential.setCustomerNumber(batch.getCustomer().getNumber());
						uisiResidential.setCustomerName(batch.getCustomer().getName());
						// The cast narrows the department number to int, and a value beyond int
						// range would wrap.
						uisiResidential.setDepartmentNo((int) uisi.getDepartmentNumber());
						uisiResidential.setDepartmentDescription(uisi.getDepartmentDescription());
						uisiResidential.setProductID(uisi.getProductID());
						uisiResidential.setProductCode(uisi.getProductCode());
						uisiResidential.setProductDescription(uisi.getProductDescription());
						uisiResidential.setSizeID(uisi.getSizeID());
						uisiResidential.setSizeCode(uisi.getSizeDefinitionCode());
						uisiResidential.setSizeDescription(uisi.getSizeDescription());
						uisiResidential.setFinishingMethodID(uisi.getFinishingMethodID());
						uisiResidential.setFinishingMethodCode(uisi.getFinishingMethodCode());
						uisiResidential.setFinishingMethodDescr(uisi.getFinishingMethodDescr());
						uisiResidential.setStatusDescription(uisi.getStatusDescription());
						uisiResidential.setStayNr(uisi.getStayNr());
						uisiResidential.setStayDescription(uisi.getStayDescription());
						uisiResidential.setFlags(new ArrayList<>());
						// A placeholder resident with ID -1 carries only the customer, because a
						// pool item has no residential client.
						Client client = new ClientResident(-1);
						client.setCustomer(batch.getCustomer());
						uri.setClient(client);
						uisiResidential.setCustomerPoolScan(true);
						uisiResidential.setStayChangeDate(uisi.getStayChangeDate());
						return uisiResidential;
					}	
			} catch(ScanException e1){
				PWBException ex = new PWBException(e1.getMessage());
				// Scan info is attached only when a real item ID was loaded. An unknown code
				// leaves it at -1.
				if (uri.getID() > 0L)
					ex.setURIScanInfo(fillScanInfoForInscan(uri, id, allowedFlags));
				throw ex;

			}
		}
		
		Batch batch = new Batch(batchID);
		pdBatch.load(batch);
		// The client is resolved against the batch, so the department and room below come from
		// that client, not straight from the item.
		Client client = determineClientPerURI(uri, batch);
		pdClient.loadDetails(client);
		uri.setDepNumber(ABSNumberUtils.safeLongToInt(client.getDepartmentByTypeOfClient().getNumber()));
		uri.setDepDescription(client.getDepartmentByTypeOfClient().getDescription());
		if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null)
			uri.setDepRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
		uri.setClient(client);
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			pdProduct.loadInfo(urip.getProduct());
			pdSizeDefinition.loadInfo(urip.getSizeDefinition());
			pdFinishingMethod.loadInfo(urip.getFinishingMethod());
		}
		// The repeat-scan checks apply only to stay type 5, stay number 10. An inscan within
		// inscanHours of the last one is refused, and an hours value of 0 or less turns that check
		// off.
		if (uri.getStay().getStayType() == 5 && uri.getStay().getStayNr() == 10) {
			if (inscanHours > 0) {
				if (uri.getLastInScanDate() != null) {
					if (ABSServerUtils.getNoHoursInBetween(uri.getLastInScanDate(), new java.util.Date()) < inscanHours) {
						PWBException ex = new PWBException(res.getString("ItemWasScannedLess") + " " + inscanHours + " " + res.getString("HoursAgo"));
						ex.setURIScanInfo(fillScanInfoForInscan(uri, id, allowedFlags));
						throw ex;
					}
				}
			}
			// The same item may not be scanned twice into one batch. The error carries scan info
			// so the client can still show the item.
			if (pdBatch.isUIScannedInBatch(batchID, uri.getID())) {
				PWBException ex = new PWBException(res.getString("ItemAlreadyScannedIn"));
				ex.setURIScanInfo(fillScanInfoForInscan(uri, id, allowedFlags));
				throw ex;
			}
		}
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			if (urip.getProduct().getMaxWashes() > 0 && urip.getNumberOfWashes() > urip.getProduct().getMaxWashes())
				throw new ServerArchipelException(res.getString("ItemHasReachedMaximum"));
		}

		// check if uri is from other customer then batch client
		if (batch.getCustomer() != null) {
			if (batch.getCustomer().getID() != uri.getClient().getCustomer().getID())
				throw new ServerArchipelException(res.getString("ItemNotScannedThis"));
		}

		long idCDN;
		// A full batch still takes an item whose client already has a delivery note in it. A bulk
		// scan skips this check entirely.
		if (batch.isBatchFull(batchMaxWashes) && !bulkScan) {
			idCDN = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), batch.getID(), -1);
			if (idCDN == -1L)
				throw new ServerArchipelException(res.getString("BatchIsFullIt"));
		}

		return configureURIScanInfoForInscan(batchID, allowedFlags, id, uri);
	}

	/**
	 * A batch customer mismatch is not fatal here. It only sets the "askAcceptCustomer" warning,
	 * so the client can ask for confirmation.
	 */
	private URIScanInfo configureURIScanInfoForInscan(long batchID, ArrayList allowedFlags, long id,
			UniqueResidentialItem uri) throws ServerArchipelException {
		URIScanInfo uisi = fillScanInfoForInscan(uri, id, allowedFlags);
		if (!shouldAllowThisCustomerInBatch(uri.getClient().getCustomer().getID(), batchID))
			uisi.setWarning(String.valueOf("askAcceptCustomer"));
		return uisi;
	}

}
