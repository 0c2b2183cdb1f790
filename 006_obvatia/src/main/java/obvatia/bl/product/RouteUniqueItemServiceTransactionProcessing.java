/*
 * Processes the approved unique-item-service route transactions of one route control by
 * dispatching each one, by its transaction type ID, to a handler. Depending on the type, a handler
 * records a scan, edits item data, rags and removes an item, creates an item, files a delivery
 * variation or updates packing note quantities. All handlers share the instance field msgError:
 * the loop clears it before each transaction, and a handler writes a resource-bundle message into
 * it when something fails. updateRouteTransaction then marks the transaction processed if msgError
 * is still empty, or as an error carrying that text. The dismount and rag reason-code settings are
 * read once per run, before the loop.
 */
package obvatia.bl.product;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.DTOUniqueItemServiceCreateHelper;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemService;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDRagReason;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup its own instance, so per-run state such as proxyPL, res
 * and msgError is not shared between separately obtained instances.
 */
@Service
@Scope("prototype")
public class RouteUniqueItemServiceTransactionProcessing implements MethodObject{
	/**
	 * Captured when the instance is built and used later for the business unit, the locale and the
	 * user session stamped on scans.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	
	/**
	 * Set by processUIServiceTransactions before any handler runs, because every handler's catch
	 * block reports error text to this listener.
	 */
	ProxyCallbackProgressListenerWithLogger proxyPL;
	private static final String TAB = "\t";
	//If one process is successfully executed this will be used
	public static final String PROCESS_OK = "";
	private static final String SPACE = " ";
	/**
	 * Code of the reason code attached to ragged items on delete and confirm-removal; it is filled
	 * from a plant setting and left unchanged if that read throws.
	 */
	private String reasoncodeDisMount;
	protected String ragReasonCode;
	 

	/**
	 * Per-transaction error text that the handlers write and updateRouteTransaction reads; empty
	 * means no failure was recorded.
	 */
	private String msgError = "";
	
	private ABSResourceBundle res;

	private PDRouteTransaction pdRouteTransaction;
	private PDUniqueItem pdUniqueItem;
	private PDScan pdScan;
	private PDRaggedItem pdRaggedItem;
	private PDRagReason pdRagReason;
	private PDReasonCode pdReasonCode;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDDistributionPoint pdDistributionPoint;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDPackContents pdPackContents;
	private PDCurrency pdCurrency;
	private PDProduct pdProduct;
	
	private UniqueItemService uniqueItemService;
	private PDPackingNoteLine pdPackingNoteLine;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Each setting is read in its own try block, so a failure reading the dismount code is only
	 * logged and does not stop the rag reason code from being read.
	 */
	private void initializeModulesAndSystemSettings() throws ServerArchipelException {
		try {
			reasoncodeDisMount = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REASONCODEFORDISMOUNTING");
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, PROCESS_OK);
		}
		try {
			ragReasonCode = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDARAGREASONCODE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, PROCESS_OK);

		}
	}

	/**
	 * Entry point for one route control; exceptions from inside a handler are caught there, so
	 * only failures in this method's own steps reach the outer catch and end the whole run.
	 */
	public void processUIServiceTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc) {
		this.proxyPL = proxyPL;
		// The bundle must be loaded before the loop because every error path builds its message
		// with res.getString.
		res = ABSResourceBundle.getBundle("ProductUniqueItemService_Res");

		try {

			initializeModulesAndSystemSettings();
			List<RouteTransaction> approvedRouteTransactions = pdRouteTransaction.getApprovedUIServiceTransactions(rc.getID());
			// The progress bar gets one subunit per transaction plus one extra.
			proxyPL.setNoOfSubunitsBar(approvedRouteTransactions.size()+1);

			if (approvedRouteTransactions != null && !approvedRouteTransactions.isEmpty()) {
				for (RouteTransaction routeTransaction : approvedRouteTransactions) {				
					// Clearing msgError here stops an error from the previous transaction from
					// marking this one as failed.
					msgError = "";

					// A type ID outside 850 to 856 runs no handler, leaves msgError empty, and is
					// therefore marked processed.
					if (routeTransaction.getRouteTransactionType().getID() == 850) { // top
																			// up/
																			// order
						processTopUpOrderTransaction(routeTransaction);
					} else if (routeTransaction.getRouteTransactionType().getID() == 851) { // install
						processInstallTransaction(routeTransaction);
					} else if (routeTransaction.getRouteTransactionType().getID() == 852) { // modify
						processModifyTransaction(routeTransaction);
					} else if (routeTransaction.getRouteTransactionType().getID() == 853) { // delete	
						processDeleteTransaction(routeTransaction);
					} else if (routeTransaction.getRouteTransactionType().getID() == 854) { // confirm removal
						processConfirmRemovalTransaction(routeTransaction);
					} else if (routeTransaction.getRouteTransactionType().getID() == 855) { // service available
						processServiceTransaction(routeTransaction);
					} else if (routeTransaction.getRouteTransactionType().getID() == 856) { // service
						processServiceDeliveryTransaction(routeTransaction);
					}

					// Runs after every transaction whatever the outcome; if this update throws,
					// the outer catch ends the loop and the remaining transactions are left
					// untouched.
					updateRouteTransaction(msgError, routeTransaction);					
				}	
			}
		} catch (Exception e) {
			proxyPL.setErrorMessage("\t\t"+e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, PROCESS_OK);
		}
	}

	/**
	 * Returns null when the lookup throws, after setting msgError to a constraint or create
	 * message; every caller in this class then overwrites msgError with the not-found message.
	 */
	private UniqueItem getUniqueItemByIDCode(String primaryID) {
		UniqueItem uniqueItem = null;
		try {
			uniqueItem = pdUniqueItem.getUniqueItemByIDCode(session.getCurrentBusinessUnit().getID(), primaryID);
		} catch (UniqueConstrainedException e) {
			msgError = res.getString("msgErrorOnUIUniqueConstraint")+primaryID;
		} catch (Exception ex) {
			msgError = res.getString("msgErrorOnCreateUI") + primaryID;
		}
		return uniqueItem;
	}

	/**
	 * Top-up order: finds the item by stringValue1 and the first pack-content entry for its
	 * primary ID and numberValue1, files a delivery variation for it, then records a scan of type
	 * 850.
	 */
	private void processTopUpOrderTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		try {
			//If transaction order top up for UI
			UniqueItem uniqueItem = getUniqueItemByIDCode(routeTransaction.getStringValue1());
			if(uniqueItem==null){
				msgError = res.getString("msgNoUniqueItemFound")+RouteUniqueItemServiceTransactionProcessing.TAB+routeTransaction.getStringValue1();
				return;
			}

			PackContents topUpProductInfo = pdPackContents.getFirstPackContentInfoForUIAndProduct(uniqueItem.getPrimaryID(),routeTransaction.getNumberValue1());
			if(topUpProductInfo==null){
				msgError = res.getString("msgNoTopUpInfoFound")+RouteUniqueItemServiceTransactionProcessing.TAB+routeTransaction.getStringValue1();
				return;
			}
			// If the delivery variation is skipped because a lookup failed, only msgError changes
			// and no exception is thrown, so the scan below is still recorded while the
			// transaction ends up marked as an error.
			createDeliveryVariationForSelectedProductSizeFinMehod(routeTransaction, topUpProductInfo);
			createScanRecordForTransactionType(uniqueItem, routeTransaction, 850);
		} catch (Exception ex) {
			msgError = res.getString("msgErrorOnProcessTopUpOrderTrans") + routeTransaction.getStringValue1();
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
			proxyPL.setErrorMessage("\t\t" + ex.getMessage());
		}
	}

	/**
	 * Modify: stringValue2 replaces the remark and stringValue3 replaces the primary ID, and a
	 * null field leaves that value as it is; the scan is made from the item as it was loaded
	 * before these updates.
	 */
	private void processModifyTransaction(RouteTransaction routeTransaction) {
		try {
			UniqueItem uniqueItem = getUniqueItemByIDCode(routeTransaction.getStringValue1());
			if(uniqueItem==null){
				msgError = res.getString("msgNoUniqueItemFound")+RouteUniqueItemServiceTransactionProcessing.TAB+routeTransaction.getStringValue1();
				return;
			}
			if (routeTransaction.getStringValue2() != null)
				pdUniqueItemFixedInfo.updateRemark(uniqueItem.getID(), routeTransaction.getStringValue2());

			if (routeTransaction.getStringValue3() != null)
				pdUniqueItem.updatePrimaryID(uniqueItem.getID(), routeTransaction.getStringValue3());

			createScanRecordForTransactionType(uniqueItem, routeTransaction, 852);

		} catch (Exception ex) {
			msgError = res.getString("msgErrorOnProcessModifyTrans") + routeTransaction.getStringValue1();
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
			proxyPL.setErrorMessage("\t\t" + ex.getMessage());
		}
	}

	/**
	 * Service delivery touches no unique item: numberValue5, numberValue1, numberValue2 and
	 * numberValue3 select the packing note line, and numberValue4, cast to int, becomes its
	 * ordered quantity.
	 */
	private void processServiceDeliveryTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		try {	
			long packingNoteLineID = pdPackingNoteLine.getPackingNoteLineForNumber(routeTransaction.getNumberValue5(), routeTransaction.getNumberValue1(), routeTransaction.getNumberValue2(), routeTransaction.getNumberValue3());
			pdPackingNoteLine.updateOrderedQuantitiesOnPNL((int)routeTransaction.getNumberValue4(), packingNoteLineID);
		} catch (Exception ex) {
			msgError = res.getString("msgErrorOnUpdatingPN");
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
			proxyPL.setErrorMessage("\t\t" + ex.getMessage());
		}
	}

	/**
	 * numberValue1 chooses the scan type: 0 gives 855, 1 gives 857 and 2 gives 858; any other
	 * value records nothing and still leaves the transaction to be marked processed.
	 */
	private void processServiceTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		try {
			UniqueItem uniqueItem = getUniqueItemByIDCode(routeTransaction.getStringValue1());
			if(uniqueItem==null){
				msgError = res.getString("msgNoUniqueItemFound")+RouteUniqueItemServiceTransactionProcessing.TAB+routeTransaction.getStringValue1();
				return;
			}
			if (routeTransaction.getNumberValue1()== 0) {	
				createScanRecordForTransactionType(uniqueItem, routeTransaction, 855);
			}else if (routeTransaction.getNumberValue1()== 1){
				createScanRecordForTransactionType(uniqueItem, routeTransaction, 857);
			}else if (routeTransaction.getNumberValue1()== 2){
				createScanRecordForTransactionType(uniqueItem, routeTransaction, 858);
			}
		} catch (Exception ex) {
			msgError = res.getString("msgErrorOnProcessServiceTrans");
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
			proxyPL.setErrorMessage("\t\t" + ex.getMessage());
		}
	}

	private void processConfirmRemovalTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		processDeleteTransactionForType(routeTransaction, 854);
	}

	private void processDeleteTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {	
		processDeleteTransactionForType(routeTransaction, 853);
	}

	/**
	 * Both reason codes are checked before anything is written, so a missing code leaves the item,
	 * its scans and its rag records unchanged; only then is the scan recorded and the item ragged.
	 */
	private void processDeleteTransactionForType(RouteTransaction routeTransaction, int routeTransactionType) throws ServerArchipelException {
		try {
			UniqueItem uniqueItem = getUniqueItemByIDCode(routeTransaction.getStringValue1());
			if(uniqueItem==null){
				msgError = res.getString("msgNoUniqueItemFound")+RouteUniqueItemServiceTransactionProcessing.TAB+routeTransaction.getStringValue1();
				return;
			}
			// Attaches a fresh fixed-info object keyed by the item ID and fills it from the
			// database before the item is turned into a ragged item.
			uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
			pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());

			ReasonCode rcDisMounting = pdReasonCode.getReasonCodeForCode(reasoncodeDisMount);
			if (rcDisMounting == null) {
				msgError = res.getString("msgNoReasonCodeDefined");
				return;
			}
			RagReason ragReason = pdRagReason.getRagReasonForCode(ragReasonCode);
			if (ragReason == null) {
				msgError = res.getString("msgNoRagReasonDefined");
				return;
			}
			createScanRecordForTransactionType(uniqueItem, routeTransaction, routeTransactionType);
			ragUniqueItemService(uniqueItem, ragReason, rcDisMounting);

		} catch (Exception ex) {
			msgError = res.getString("msgErrorOnProcessDeleteTrans") + routeTransaction.getStringValue1();
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
			proxyPL.setErrorMessage("\t\t" + ex.getMessage());
		}
	}

	/**
	 * Creates the ragged item with the dismount reason code and then removes the unique item; on
	 * failure it rethrows, and the calling handler's catch replaces the msgError set here with its
	 * own delete message.
	 */
	private void ragUniqueItemService(UniqueItem uniqueItem, RagReason ragReason, ReasonCode rcDisMounting) throws ServerArchipelException {
		try {
			RaggedItem rag = uniqueItem.makeRaggedItem(ragReason);
			rag.setReasonCode(rcDisMounting);
			pdRaggedItem.create(rag);
			pdUniqueItem.remove(uniqueItem.getID());
		}catch(Exception e) {
			msgError = res.getString("msgErrorOnRagUniqueItem")+" "+uniqueItem.getPrimaryID();
			throw e;
		}
	}

	/**
	 * Chooses a path from the string values: stringValue3 set means an existing pre-ordered item;
	 * otherwise a null stringValue1 means order only; otherwise a non-null stringValue2 means
	 * create a new item. For example, stringValue1 = "A1" with stringValue2 and stringValue3 both
	 * null matches no branch, so nothing is done and the transaction is marked processed.
	 */
	private void processInstallTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		UniqueItem uniqueItem = null;
		try {
			if(routeTransaction.getStringValue3()!=null){
				uniqueItem = processInstallTransactionForPreOrderUI(routeTransaction);
			}else if(routeTransaction.getStringValue1() ==null){
				processUIorderOnRAButNotInstalled(routeTransaction);
			}else if(routeTransaction.getStringValue2()!=null){
					uniqueItem= processUIorderOnRAandInstalled(routeTransaction);
			}	

			// The install scan and status change apply only when a branch produced an item; the
			// order-only path never does.
			if (uniqueItem != null) {
				createScanRecordForTransactionType(uniqueItem, routeTransaction, 851);	

				long statusUIInCircID = appServerCache.getStatusID("UI", "20", session.getLocale());
				pdUniqueItem.updateStatusTo(uniqueItem.getID(), statusUIInCircID);
			}
		} catch (Exception ex) {
			msgError= res.getString("msgErrorOnProcessInstallTransaction");
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
			proxyPL.setErrorMessage("\t\t" + ex.getMessage());
		}
	}

	private UniqueItem processUIorderOnRAandInstalled(RouteTransaction routeTransaction) {
		return createUniqueItemForUniqItemService(routeTransaction);
	}

	/**
	 * Builds a pack-content entry from the product, size and finishing IDs in numberValue1 to
	 * numberValue3, and sets numberValue4 on the transaction itself to 1, because
	 * setFieldsForDeliveryVariations takes the amount from numberValue4.
	 */
	private void processUIorderOnRAButNotInstalled(RouteTransaction routeTransaction) {
		try {
			PackContents cabinetToBeOrdered = new PackContents();
			cabinetToBeOrdered.setProduct(new Product(routeTransaction.getNumberValue1()));
			cabinetToBeOrdered.setSizeDefinition(new SizeDefinition(routeTransaction.getNumberValue2()));
			cabinetToBeOrdered.setFinishingMethod(new FinishingMethod(routeTransaction.getNumberValue3()));
			routeTransaction.setNumberValue4(1);
			createDeliveryVariationForSelectedProductSizeFinMehod(routeTransaction, cabinetToBeOrdered);
		} catch (Exception ex) {
			msgError= res.getString("msgErrorOnProcessUIorderOnRAandInstalled");
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
			proxyPL.setErrorMessage("\t\t" + ex.getMessage());
		}
	}


	/**
	 * For a pre-ordered item, stringValue3 is the lookup ID, stringValue1 becomes the new primary
	 * ID and stringValue2 the remark; an exception is rethrown so that processInstallTransaction
	 * logs it and replaces msgError.
	 */
	private UniqueItem processInstallTransactionForPreOrderUI(RouteTransaction routeTransaction) throws ServerArchipelException {
		UniqueItem uniqueItem=null;
		try {
			uniqueItem = getUniqueItemByIDCode(routeTransaction.getStringValue3());
			if(uniqueItem==null){
				msgError = res.getString("msgNoUniqueItemFound")+RouteUniqueItemServiceTransactionProcessing.TAB+routeTransaction.getStringValue3();
				return null;
			}
			if (routeTransaction.getStringValue2() != null) {
				pdUniqueItemFixedInfo.updateRemark(uniqueItem.getID(), routeTransaction.getStringValue2());
			}
			if (routeTransaction.getStringValue1() != null)
				pdUniqueItem.updatePrimaryID(uniqueItem.getID(), routeTransaction.getStringValue1());
		} catch (Exception ex) {
			msgError= res.getString("msgErrorOnProcessInstallTransactionForPreOrderUI");
			proxyPL.setErrorMessage("\t\t" + msgError);
			
			throw ex;
		}
		return uniqueItem;
	}

	/**
	 * Exceptions here are not caught and pass to the calling handler, whose catch sets msgError;
	 * the scan takes its time from the PDA creation timestamp and its route from the route
	 * control.
	 */
	private void createScanRecordForTransactionType(UniqueItem uniqueItem, RouteTransaction routeTransaction, long transactionTypeID)
			throws ServerArchipelException {
		Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setScanTimestamp(Timestamp.valueOf(routeTransaction.getPdaCreationTimestamp()));
		scan.setRoute(routeTransaction.getRouteControl().getRoute());
		scan.setCustomerLink(routeTransaction.getCustomerLink());
		pdScan.create(scan);
	}

	// Generic method for creating delivery variation for a selected
	// PackContents/cabinet and amount
	@SuppressWarnings("deprecation")
	private void createDeliveryVariationForSelectedProductSizeFinMehod(RouteTransaction routeTransaction, PackContents topUpProductInfo) throws ServerArchipelException {
		
		DeliveryVariations delVars = new DeliveryVariations();

		// Failure is detected by comparing msgError before and after: if it was "" and the
		// distribution point lookup failed, it now holds the no-distribution-point text, so the
		// variation is not stored.
		String msgBefore = msgError;
		setFieldsForDeliveryVariations(routeTransaction, topUpProductInfo, delVars);
		if (!msgError.equals(msgBefore)) {
			return;
		}
		pdDeliveryVariations.createOrStoreDV(delVars,true);
	}

	@SuppressWarnings("deprecation")
	private void setFieldsForDeliveryVariations(RouteTransaction routeTransaction, PackContents productInfo, DeliveryVariations dv){
		dv.setProduct(productInfo.getProduct());
		dv.setSizeDefinition(productInfo.getSizeDefinition());
		dv.setFinishingMethod(productInfo.getFinishingMethod());
		try {
			// On a lookup error this method returns with the fields only partly set, and the
			// caller then does not store the delivery variation. msgError records the failure.
			dv.setDistributionPoint(pdDistributionPoint.getFirstActiveDistrbutionPoints(routeTransaction.getCustomerLink().getID()));
		} catch (ServerArchipelException e1) {
			msgError = res.getString("msgNoDistributionPoint")+RouteUniqueItemServiceTransactionProcessing.SPACE +routeTransaction.getCustomerLink().getCustomerNumber();
			return;
		}
		dv.setOrigin(6);
		// The amount is numberValue4 truncated to int, which is 1 on the order-only install path.
		dv.setAmount((int)routeTransaction.getNumberValue4());
		// The scheme search starts on the day after the route's driving date; for example, a
		// driving date of the 10th starts the search on the 11th.
		Date nextDeliveryDate = ABSDateUtils.getDatePlusDays(routeTransaction.getRouteControl().getDrivingDate(), 1);
		try {
			nextDeliveryDate = Main.getBean(DeliverySchemeProcedures.class).getNextDeliveryDate(nextDeliveryDate, routeTransaction.getCustomerLink().getID(), -1L, 0, false, false);
		} catch (ServerArchipelException e) {
			msgError = res.getString("msgNoVisitDaysOrDeliveryScheme")+RouteUniqueItemServiceTransactionProcessing.SPACE+routeTransaction.getCustomerLink().getCustomerNumber();
			return;
		}

		dv.setDeliveryDate(nextDeliveryDate);
		// The reference field is filled from stringValue1.
		dv.setReference(routeTransaction.getStringValue1());// Extra field reference/invoice number
	}

	/**
	 * numberValue1 is used both as the product ID and to look up the supplier; the element ID is
	 * the route transaction ID and the sub-element is fixed at -1.
	 */
	private DTOUniqueItemServiceCreateHelper populateDTOUISCreateHelper(RouteTransaction routeTransaction) throws ServerArchipelException {
		
		DTOUniqueItemServiceCreateHelper dtoHelper = new DTOUniqueItemServiceCreateHelper();
		dtoHelper.setSupplier(new Supplier(pdProduct.getSupplierID(routeTransaction.getNumberValue1())));	
		dtoHelper.setCurrency(pdCurrency.getCurrencyInfoBasedOnCustomerID(routeTransaction.getCustomerLink().getID()));
		dtoHelper.setRemark(routeTransaction.getStringValue2());
		dtoHelper.setUisForElementId(routeTransaction.getID());
		dtoHelper.setUisForSubElementId(-1);
		dtoHelper.setPrimaryIdCode(routeTransaction.getStringValue1());
		dtoHelper.setBusinessUnit(session.getCurrentBusinessUnit());
		dtoHelper.setProduct(new Product(routeTransaction.getNumberValue1()));
		dtoHelper.setSizeDefinition(new SizeDefinition(routeTransaction.getNumberValue2()));
		dtoHelper.setFinishingMethod(new FinishingMethod(routeTransaction.getNumberValue3()));
		dtoHelper.setCustomer(new Customer(routeTransaction.getCustomerLink().getID()));
		
		return dtoHelper;	
		
	}

	/**
	 * Returns null when a ServerArchipelException occurs, which also sets msgError, or when no
	 * fixed info is built; in that second case msgError stays empty, so the install transaction is
	 * marked processed without a new item.
	 */
	private UniqueItem createUniqueItemForUniqItemService(RouteTransaction routeTransaction) {
		UniqueItem uniqueItem = null;
		try {
			DTOUniqueItemServiceCreateHelper dtoHelper = populateDTOUISCreateHelper(routeTransaction);
			
			UniqueItemFixedInfo uif = uniqueItemService.buildUniqueItemFixedInfo(dtoHelper);
			if (uif != null)
				uniqueItem = uniqueItemService.createUniqueItem(dtoHelper, uif);
		} catch (ServerArchipelException ex) {
			
			msgError= res.getString("msgErrorOnCreateUI")+routeTransaction.getID();
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
			proxyPL.setErrorMessage("\t\t"+msgError);
		}
		return uniqueItem;
	}

	/**
	 * An empty message marks the transaction processed; any other message is sent to the progress
	 * listener and stored with the error status.
	 */
	private void updateRouteTransaction(String errorMessage, RouteTransaction routeTransaction) throws ServerArchipelException {
		if (errorMessage.equals(RouteUniqueItemServiceTransactionProcessing.PROCESS_OK))
			pdRouteTransaction.updateRouteTransactionStatusAsProcessed(routeTransaction.getID());
		else{
			proxyPL.setErrorMessage("\t\t"+errorMessage);
			pdRouteTransaction.updateRouteTransactionStatusAsError(routeTransaction.getID(), errorMessage); 
		}

	}		
	
}
