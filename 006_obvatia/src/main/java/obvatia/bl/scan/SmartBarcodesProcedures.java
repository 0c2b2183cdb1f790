package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemMBYO;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dto.DTOCodeDouble;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SmartBarcodeUtils;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The steps shared by the scans of smart barcodes (route returns, replacing a smart barcode). A
 * smart barcode (RRR D SSSS NN: route number, route day, sort sequence of the customer's stop,
 * item number) names the customer but not the garment; the first time it is scanned the user
 * picks the wearer, the product and the size (the wearer inventory line) it belongs to, one step
 * after the other, and a unique item with the smart barcode as ID code is made for that line.
 * A step with one choice only is taken without asking.
 */
@Service
@Scope("prototype")
public class SmartBarcodesProcedures implements MethodObject {

	/** Package type of the unique ID configurations of unique items. */
	private static final int PACKAGETYPE_UNIQUEITEM = 1;

	protected Session session;
	/** Whether the plant has the SMARTBARCODES module. */
	protected boolean hasSmartBarcodes;
	/** The setting ROUTERETURNSUNEXPECTED: 1 rejects a garment returned on a route it was not expected on. */
	protected int ssROUTERETURNSUNEXPECTED;

	private final ABSResourceBundle smartBarcodeRes;

	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDUniqueItemMBYO pdUniqueItemMBYO;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDRouteReturns pdRouteReturns;
	private PDWearerInventory pdWearerInventory;
	private PDWearerEmployment pdWearerEmployment;
	private PDBusinessUnit pdBusinessUnit;
	private UniqueItemLoadService uniqueItemLoadService;
	private AppServerCache appServerCache;

	/**
	 * Prototype scope: each instance reads the session, modules, setting and resource bundle of
	 * the current session when it is made. An instance is therefore tied to the session that
	 * created it.
	 */
	public SmartBarcodesProcedures() throws ServerArchipelException {
		session = ServerSessionMgr.getCurrentSession();
		hasSmartBarcodes = hasModule(ABSModules.SMARTBARCODES);
		ssROUTERETURNSUNEXPECTED = getIntSettingValue("ROUTERETURNSUNEXPECTED");
		smartBarcodeRes = ABSResourceBundle.getBundle("WebClient_RouteReturns_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
	}

	/**
	 * The ID code must fit a unique ID configuration of unique items of the session's business
	 * unit, or a range of ID codes that are not generated.
	 */
	public void checkUniqueIdConfiguration(String idCode) throws ServerArchipelException {
		// Null and empty ID codes are rejected before any lookup.
		if (idCode == null || idCode.isEmpty()
				|| (pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(session.getCurrentBusinessUnit().getID(), PACKAGETYPE_UNIQUEITEM, idCode) == null
						&& !pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true))) {
			throw new ServerArchipelException(MessageFormat.format(smartBarcodeRes.getString("msgIdCodeNotConfigured"), idCode));
		}
	}

	/**
	 * The unique item with all its info, with the wearer, distribution point, department and
	 * customer of a garment of a wearer; null when the ID is not that of an item.
	 */
	public UniqueItem loadUniqueItemForScan(long uniqueItemID) throws ServerArchipelException {
		// IDs of zero or below are never loaded.
		if (uniqueItemID <= 0) {
			return null;
		}
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(uniqueItemID, true);
		// Related info of the wearer is loaded only for a wearer's garment whose customer is not
		// set yet.
		if (ui instanceof UniqueItemNonPool uinp && uinp.getWearerEmployment() != null && uinp.getCustomer() == null) {
			pdWearerEmployment.loadRelatedInfo(uinp.getWearerEmployment());
		}
		return ui;
	}

	/**
	 * A garment whose merchandise buy out was charged to the customer already is the customer's
	 * and cannot be taken back (only with the MERCHANDISEBUYOUTCHARGE module).
	 */
	public void checkForMBYO(RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
		// Without a non-pool item or the module there is nothing to check.
		if (routeReturnsPO == null || routeReturnsPO.getUniqueItemNonPool() == null || !hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
			return;
		}
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		// An item with no stored ID yet cannot have an invoiced buy out.
		if (ui.getID() > 0 && pdUniqueItemMBYO.isBuyoutInvoiced(ui.getID())) {
			throw new ServerArchipelException(MessageFormat.format(smartBarcodeRes.getString("msgItemBoughtOut"), ui.getPrimaryID()));
		}
	}

	/**
	 * The customer the smart barcode was printed for (by its route number, route day and sort
	 * sequence), or -1 when it names none.
	 */
	public long getCustomerForSmartBarcodeCharSeq(String idCode) throws ServerArchipelException {
		// Fewer than 8 characters cannot hold route number, day and sort sequence.
		if (idCode == null || idCode.length() < 8) {
			return -1;
		}
		try {
			int routeNumber = SmartBarcodeUtils.getRouteNumber(idCode);
			// The route day is the fourth character, e.g. 4 in 1234567890. Character.digit gives
			// -1 for a non-digit, which is checked below.
			int routeDay = Character.digit(idCode.charAt(3), 10);
			int sortSequence = SmartBarcodeUtils.getSortSequence(idCode);
			if (routeDay < 0) {
				return -1;
			}
			// The route plan is matched against today's date, not the route date.
			return pdRouteReturns.getCustomerForSmartBarcode(routeNumber, routeDay, sortSequence, Date.valueOf(LocalDate.now()));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * First step of a new smart barcode: the wearer of the customer. With one wearer only it is
	 * taken and the next step follows; otherwise the wearers are returned to choose from.
	 */
	public RouteReturnsPO selectWearerEmployment(RouteReturnsPO routeReturnsPO, long customerID, long routeControlID, Date routeDate) throws ServerArchipelException {
		// The customer is stored first so that it is kept when a wearer has to be chosen.
		routeReturnsPO.setCustomerIdForSmartBarcode(customerID);
		List<DTOCodeDouble> wearers = pdRouteReturns.getWearerEmploymentsForSmartBarcode(customerID, routeDate);
		if (wearers.isEmpty()) {
			throw new ServerArchipelException(smartBarcodeRes.getString("msgNoWearerFound"));
		}
		if (wearers.size() == 1) {
			// With one choice each step calls the next. A single call can therefore run through
			// all three steps.
			routeReturnsPO.getUniqueItemNonPool().setWearerEmployment(new WearerEmployment(wearers.get(0).getID()));
			return selectWearerInventoryProduct(routeReturnsPO, routeControlID, routeDate);
		}
		// The caller shows these choices and continues with the next step once the user has picked
		// one.
		return askSelection(routeReturnsPO, SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_EMPLOYMENT, wearers);
	}

	/**
	 * Second step: the product among the inventory of the chosen wearer. With one product only it
	 * is taken and the size step follows.
	 */
	public RouteReturnsPO selectWearerInventoryProduct(RouteReturnsPO routeReturnsPO, long routeControlID, Date routeDate) throws ServerArchipelException {
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		// Product names are read in the session's language.
		List<DTOCodeDouble> products = pdRouteReturns.getWearerInventoryProductsForSmartBarcode(ui.getWearerEmployment().getID(), session.getCurrentLanguage().getID());
		if (products.isEmpty()) {
			throw new ServerArchipelException(smartBarcodeRes.getString("msgNoInventoryFound"));
		}
		if (products.size() == 1) {
			ui.setProduct(new Product(products.get(0).getID()));
			return selectWearerInventorySizeAndProcessSmartBarcode(routeReturnsPO, routeControlID, routeDate);
		}
		return askSelection(routeReturnsPO, SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_INVENTORY_PRODUCT, products);
	}

	/**
	 * Last step: the inventory line (size) of the chosen product. With one line only it is taken
	 * and nothing is left to choose, so the smart barcode can be processed.
	 */
	public RouteReturnsPO selectWearerInventorySizeAndProcessSmartBarcode(RouteReturnsPO routeReturnsPO, long routeControlID, Date routeDate) throws ServerArchipelException {
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		List<DTOCodeDouble> lines = pdRouteReturns.getWearerInventorySizesForSmartBarcode(ui.getWearerEmployment().getID(), ui.getProduct().getID());
		if (lines.isEmpty()) {
			throw new ServerArchipelException(smartBarcodeRes.getString("msgNoInventoryFound"));
		}
		if (lines.size() == 1) {
			ui.setWearerInventory(new WearerInventory(lines.get(0).getID()));
			// A null step and list tell the caller nothing is left to choose.
			routeReturnsPO.setSelectionList(null);
			routeReturnsPO.setCurrentSelectionStep(null);
			return routeReturnsPO;
		}
		return askSelection(routeReturnsPO, SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_INVENTORY_SIZE, lines);
	}

	private static RouteReturnsPO askSelection(RouteReturnsPO routeReturnsPO, SmartBarcodeUtils.SelectionSteps step, List<DTOCodeDouble> choices) {
		routeReturnsPO.setCurrentSelectionStep(step);
		routeReturnsPO.setSelectionList(choices);
		return routeReturnsPO;
	}

	/**
	 * Fills a new item of a smart barcode from its chosen wearer inventory line: product, size,
	 * finishing method, wearer (with distribution point, department and customer), the next
	 * sequence number of the ID code, in circulation at the customer.
	 */
	public void fillUniqueItemNonPool(UniqueItemNonPool uinp) throws ServerArchipelException {
		// The line is reloaded by its ID, so only the chosen ID of the passed line is used.
		WearerInventory wi = new WearerInventory(uinp.getWearerInventory().getID());
		pdWearerInventory.load(wi);
		uinp.setWearerInventory(wi);
		uinp.setProduct(new Product(wi.getProduct().getID()));
		uinp.setSizeDefinition(new SizeDefinition(wi.getSizeDefinition().getID()));
		uinp.setFinishingMethod(wi.getFinishingMethod() == null ? null : new FinishingMethod(wi.getFinishingMethod().getID()));
		// The wearer of the line is used; the wearer chosen before is used only when the line has
		// none.
		WearerEmployment we = new WearerEmployment(wi.getWearerEmployment() != null ? wi.getWearerEmployment().getID() : uinp.getWearerEmployment().getID());
		pdWearerEmployment.loadRelatedInfo(we);
		uinp.setWearerEmployment(we);
		uinp.setPoolItem(2);
		uinp.setCustomerOwned(false);
		uinp.setStatus(new Status(appServerCache.getStatusID("UI", "20", session.getLocale())));
		uinp.setStay(new Stay(appServerCache.getStayID(1, 30, session.getLocale())));
		// The sequence number is the next one for this ID code within the session's business unit.
		uinp.setIdCodeSequenceNumber(pdUniqueItemNonPool.getNextIdCodeSequenceNumber(uinp.getPrimaryID(), session.getCurrentBusinessUnit().getID()));
	}

	/**
	 * The fixed info of a new item of a smart barcode: issued on the last issue of the wearer
	 * inventory line's garments (today when none is known), once.
	 */
	public UniqueItemFixedInfo createUniqueItemFixedInfo(UniqueItemNonPool uinp) throws ServerArchipelException {
		Date issueDate = pdRouteReturns.getLastIssueDateOfNonUniqueItems(uinp.getWearerInventory().getID());
		// Today is used when no issue of the line's garments is known.
		if (issueDate == null) {
			issueDate = Date.valueOf(LocalDate.now());
		}
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();
		uifi.setFirstIssueDate(issueDate);
		uifi.setLastIssueDate(issueDate);
		uifi.setNumberOfIssues(1);
		return uifi;
	}

	/**
	 * Makes the unique item of a new smart barcode for the chosen wearer inventory line, with the
	 * business unit renting the product to the customer and the line's modifications.
	 */
	public void processNewSmartBarcodeForScan(RouteReturnsPO routeReturnsPO, long routeControlId) throws ServerArchipelException {
		UniqueItemNonPool uinp = routeReturnsPO.getUniqueItemNonPool();
		// The item is filled first: the fixed info reads its wearer inventory line, and the
		// business unit lookup reads its product.
		fillUniqueItemNonPool(uinp);
		uinp.setUniqueItemFixedInfo(createUniqueItemFixedInfo(uinp));
		uinp.setBusinessUnit(pdBusinessUnit.getBusinessUnitByProductAndCustomer(uinp.getProduct().getID(), uinp.getCustomer().getID()));
		// The new ID is needed before the line's modifications can be copied to the item.
		uinp.setID(pdUniqueItem.create(uinp));
		pdUniqueItem.insertModificationsFromNonUniqueItemForSmartBarcode(uinp.getID(), uinp.getWearerInventory().getID());
		// The item is reloaded after the inserts so it holds the stored values.
		pdUniqueItem.load(uinp);
		pdUniqueItemNonPool.load(uinp);
	}

	protected ABSResourceBundle getSmartBarcodeRes() {
		return smartBarcodeRes;
	}
}
