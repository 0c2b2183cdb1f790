package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.ScanFlag;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, so the per-instance session and DAO fields
 * are not shared between scans.
 */
@Service
@Scope(value = "prototype")
public class ResidentialDeliveryScanningProcess implements MethodObject
{
	/**
	 * The session is captured once when the instance is built, so the locale used for stay lookups
	 * is that of the session current at that moment.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	
	
	protected PDUniqueResidentialItem pdUniqueResidentialItem;
	protected PDClient pdClient;
	private PwbService pwbService;
	protected PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDAutomaticFlag pdAutomaticFlag;
	private	PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDCustomer pdCustomer;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	
	@PostConstruct
	public void postConstruct()
	{
		// The service is fetched after construction because it is looked up from the application
		// context rather than injected.
		pwbService = Main.getBean(PwbService.class);
	}
	
	/**
	 * Get all info for the unique residential item scanned by the id code.
	 * If the item does not exist, returns null.
	 * 
	 * @param idCode the id code
	 * @return the populated data object
	 * @throws ServerArchipelException any exception
	 */
	protected UniqueResidentialItem getResidentialItemInfo(String idCode) throws ServerArchipelException
	{
		UniqueResidentialItem uri = null;
		// The id is positive only when the item exists; zero or a negative id leaves the method
		// returning null.
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false);
		if(id > 0L)
		{
			// the item exists - load its info
			uri = new UniqueResidentialItemProduct(id);
			// The item is first tried as a product and falls back to a plain residential item when
			// no product data is found.
			try
			{
				uri = pwbService.genericLoadInfo(id, UniqueResidentialItemProduct.class);
			}
			catch(NoDataFoundException ndfe)
			{
				// the residential item exists but not as a product
				uri = new UniqueResidentialItem(id); 
			}
			// The base item data is loaded after the product-specific data, whichever class was
			// chosen.
			pdUniqueResidentialItem.loadInfo(uri);
			// load client and then customer
			Client client = pdClient.getClientByID(uri.getClient().getID());
			pdCustomer.loadInfo(client.getCustomer());
			pdCustomer.loadCustomerResidentialSettings(client.getCustomer());
			uri.setClient(client);
		}
		return uri;
	}
	
	/**
	 * Updates the cdn line (if in existence) with rewash (type 4)
	 * or repair info (type 3) based on the update
	 * 
	 * @param uniqueResidentialItem the uniqueResidentialItem
	 * @param transactionType the transaction type (3 repair, 4 rewash)
	 * @throws ServerArchipelException any exception
	 */
	public void processURIForRewashRepair(UniqueResidentialItem uniqueResidentialItem, long transactionType) throws ServerArchipelException
	{
		// get cdn line and its automatic flag, if it exists
		ClientDeliveryNoteLine cdnline = pdClientDeliveryNoteLine.updateCDNLineAndLineScan(uniqueResidentialItem, (transactionType == 4L ? 1 : 3));
		// The value -1 marks "no flag". Transaction types other than 3 or 4 keep it, and no flag
		// is then created.
		long flagID = -1L;
		if(transactionType == 4L)
			// rewash
			flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(22L);
		if(transactionType == 3L)
			// repair
			flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(30L);
		
		// update the uri for rewash/repair
		updateURIForRewashRepair(uniqueResidentialItem, transactionType);
		
		// store the residential item scan
		storeResidentialItemScan(uniqueResidentialItem, transactionType, cdnline, flagID);
		
		// store the unique residential item flag, if any
		createUniqueResidentialFlag(uniqueResidentialItem.getID(), flagID);
	}
	
	/**
	 * Creates or updates the unique residential item flag, if a flag ID is given.
	 * 
	 * @param id the uri ID
	 * @param flagID the potential flag ID
	 * @throws ServerArchipelException any exception
	 */
	public void createUniqueResidentialFlag(long id, long flagID) throws ServerArchipelException
	{
		// A negative flag ID means there is nothing to store.
		if(flagID < 0L)
			return;
		UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(id, flagID);
		if(urif == null)
		{
			// create new flag
			urif = new UniqueResidentialItemFlag(flagID);
			urif.setUniqueResidentialItemID(id);
			// 'I' marks the flag for insert and 'U' marks it for update. storeAll uses this marker
			// to choose the operation.
			urif.setDbFlag('I');
		}
		else
		{
			// update existing flag
			urif.setDbFlag('U');
		}
		// The start date is reset to today and the free text cleared on both insert and update.
		urif.setStartDate(Date.valueOf(LocalDate.now()));
		urif.setFreeText(null);
		ArrayList<UniqueResidentialItemFlag> list = new ArrayList<>(Arrays.asList(new UniqueResidentialItemFlag[]{urif}));
		pdUniqueResidentialItemFlag.storeAll(id, list);
	}
	
	/**
	 * Stores the residential item scan record.
	 * The latest residential scan is loaded and the info is
	 * then updated. 
	 * 
	 * @param uniqueResidentialItem the unique residential item (or product)
	 * @param transactionType the transaction type, either 3 or 4
	 * @param cdnline the cdn line associated to the scan (if any)
	 * @param flagID the associated automatic flag (if any)
	 * @throws ServerArchipelException any exception
	 */
	private void storeResidentialItemScan(UniqueResidentialItem uniqueResidentialItem, long transactionType, ClientDeliveryNoteLine cdnline, long flagID) throws ServerArchipelException
	{
		// load the associated clientDeliveryNote
		ClientDeliveryNote cdn = pwbService.genericLoadInfo(uniqueResidentialItem.getLastOutscanDelNote().getID(), ClientDeliveryNote.class);
		// A scan record is only written for products. Plain residential items get no scan row, but
		// the delivery note is still loaded.
		if(uniqueResidentialItem instanceof UniqueResidentialItemProduct)
		{
			// get the last residential item scan
			long lastscanID = pdResidentialItemScan.getLastResidentialItemScanID(uniqueResidentialItem.getID());
			// The latest scan is loaded and overwritten in place rather than a new scan being
			// added.
			ResidentialItemScan scan = new ResidentialItemScan(lastscanID);
			pdResidentialItemScan.loadInfo(scan);
			// When the delivery note has no batch, batch number 0 is stored.
			scan.setBatchNumber(cdn.getBatch() != null ? cdn.getBatch().getBatchNumber() : 0L);
			scan.setClientDeliveryNoteNumber(cdn.getNoteNumber());
			scan.setBatch(cdn.getBatch());
			scan.setClientDeliveryNoteLine(cdnline);
			scan.setStay(uniqueResidentialItem.getStay());
			scan.setTransactionType(new TransactionType(transactionType));
			scan.setTimestamp(Timestamp.valueOf(LocalDateTime.now()) );
			// A flag ID of 0 is treated the same as none here, while createUniqueResidentialFlag
			// accepts 0.
			if(flagID > 0L)
			{
				ScanFlag sf = new ScanFlag(flagID);
				ArrayList<ScanFlag> list = new ArrayList<>(Arrays.asList(new ScanFlag[]{sf}));
				scan.setAllFlags(list);
			}
			pdResidentialItemScan.store(scan);
		}
	}
	
	/**
	 * Updates the uri record with new rewash (4) or repair (3) info.
	 * 
	 * @param uniqueResidentialItem the uri
	 * @param transactionType the transaction type (3 repair, 4 rewash)
	 * @throws ServerArchipelException any exception
	 */
	private void updateURIForRewashRepair(UniqueResidentialItem uniqueResidentialItem, long transactionType) throws ServerArchipelException
	{
		// load init values
		pdUniqueResidentialItem.loadInfo(uniqueResidentialItem);
		// The current stay is kept as the last stay before it is replaced below.
		uniqueResidentialItem.setLastStay(uniqueResidentialItem.getStay());
		if(transactionType == 4L)
		{
			// rewash
			uniqueResidentialItem.setStay(new Stay(appServerCache.getStayID(5, 50, session.getLocale())));
			uniqueResidentialItem.setLastRewashDate(Date.valueOf(LocalDate.now()));
			// Each rewash raises the rewash count by one, for example from 2 to 3.
			uniqueResidentialItem.setNumberOfRewashes(uniqueResidentialItem.getNumberOfRewashes()+1);
		}
		if(transactionType == 3L)
		{
			// repair
			uniqueResidentialItem.setStay(new Stay(appServerCache.getStayID(5, 40, session.getLocale())));
			uniqueResidentialItem.setLastRepairDate(Date.valueOf(LocalDate.now()));
			// update number of repairs if the module is not present
			if(!systemSettingsAndModulesMgr.hasModule(ABSModules.PWBREPAIR))
				uniqueResidentialItem.setNumberOfRepairs(uniqueResidentialItem.getNumberOfRepairs()+1);
		}
		// The stay date is set for every call, even when the transaction type changed neither the
		// stay nor a counter.
		uniqueResidentialItem.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
		pdUniqueResidentialItem.store(uniqueResidentialItem);
	}
	
}
