/*
 * Runs a session-scoped route-returns scan screen. The user picks a driving day and a route
 * control, scans garment codes, then either returns each item to stock or rags it with a reason,
 * and finally completes the route. Scan handling is split over shouldScan, actionScan and
 * actionProcessScan, and this bean is registered with the injected ScanPanel at startup. A queue
 * of validation messages and two selection-screen flags hold processing back until the user
 * answers dialogs. Smart barcodes may need stepwise wearer, product and size choices, or a pick
 * among duplicates, before processUI resumes the scan. Per-route and per-item state lives in the
 * injected RouteReturnsForm, and dialogs are opened through PrimeFaces client scripts.
 */
package obvatia.scan.controller.routereturns;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Depot;
import obvatia.bl.product.Product;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RouteReturnsPO;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.scan.DTOSmartBarcodeInfoRouteReturns;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;
import obvatia.scan.menu.WebPage;
import obvatia.scan.model.routereturns.DuplicateSmartBarcodeSelectionScreenView;
import obvatia.scan.model.routereturns.RagReasonView;
import obvatia.scan.model.routereturns.RouteReturnsForm;
import obvatia.scan.model.routereturns.SmartBarcodesSelectionScreensView;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SmartBarcodeUtils;
import obvatia.x.controller.AbstractController;
import obvatia.x.controller.scan.ITSScanController;
import obvatia.x.model.scan.ScanPanel;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.application.FacesMessage;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.primefaces.PrimeFaces;

@Named
@SessionScoped
public class RouteReturnsController extends AbstractController<RouteControl, RouteReturnsForm> implements ITSScanController {

	@Inject
	private RouteReturnsForm form;

    @Inject
    private ScanPanel scanPanel;

    @Inject
	private RouteControlView routeControlView;

    @Inject
	private SmartBarcodesSelectionScreensView smartBarcodesSelectionScreensView;

    @Inject
	private DuplicateSmartBarcodeSelectionScreenView duplicateSmartBarcodeSelectionScreenView;

	@Inject
	private RagReasonView ragReasonView;

	/**
	 * Transient, so it is not serialized with the session bean; postConstruct and readObject both
	 * load it, so it is set after creation and again after deserialization.
	 */
	private transient ABSResourceBundle res;

	private Language language;

	/**
	 * Read once in postConstruct; isSmartBarcode treats no code as a smart barcode while this is
	 * false.
	 */
	private boolean hasSMARTBARCODES;

	/**
	 * Read once per session. A value of 0 makes shouldScan ask before leaving an unprocessed item
	 * and shows the to-stock side bar; any other value sends the pending item to stock
	 * automatically.
	 */
	private int ssDefaultRouteReturnAction;

	private boolean isShowToStockMessage = true;

	/**
	 * Pending validation messages, shown one at a time from the head in the warning dialog.
	 * acceptWarning removes the head and rejectWarning clears the list. While it is non-empty,
	 * waitForUserInput stops actionProcessScan.
	 */
	private List<String> validationPopupsToShow;

	/**
	 * Set when a wearer, product or size dialog opens and cleared by the matching select handler.
	 * While set, actionScan leaves the form's RouteReturnsPO alone and actionProcessScan waits.
	 */
	private boolean smartBarcodeSelectionScreenOpened;

    private boolean duplicateSmartBarcodeSelectionScreenOpened;

	/**
	 * Tells actionAfterRagOrStock which side bar to show and whether to keep the rag reason.
	 */
	enum RagOrStockAction{RETURN_TO_STOCK, RAG};

	/**
	 * Restores the transient bundle after the session is deserialized; without it, any
	 * res.getString call would fail after a restore.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		res = ABSResourceBundle.getBundle("WebClient_RouteReturns_Res");
	}

	@PostConstruct
	public void postConstruct(){
		super.init();
		scanPanel.setParentController(this);
		setScanNotPossible(true);
		scanPanel.setShowFlagPanel(false);
        logger.debug("ConversationBean " + String.valueOf(conversationBean));
        logger.debug("CDI for class " + getClass().getName() + (conversationBean.getConversation()!=null?conversationBean.getConversation().getId():" NULL"));

		res = ABSResourceBundle.getBundle("WebClient_RouteReturns_Res");
		language = (Language) Utils.getHttpSessionAttr("currentLanguage");
		hasSMARTBARCODES = Utils.getProxy().hasModule(ABSModules.SMARTBARCODES);
		ssDefaultRouteReturnAction = Utils.getProxy().getIntegerSettingValue("DEFAULTROUTERETURNACTION");
		isShowToStockMessage = (ssDefaultRouteReturnAction == 0);
		validationPopupsToShow = new ArrayList<>(2);
	}

	public void setScanNotPossible(boolean scanNotPossible){
		scanPanel.setScanNotPossible(scanNotPossible);
	}

	public ScanPanel getScanPanel() {
		return scanPanel;
	}

	@Override
	public RouteReturnsForm getForm() {
		return form;
	}

	@Override
	public void setForm(RouteReturnsForm form) {
		this.form = form;
	}

	/**
	 * Hands the current item, the ragged item and the route transaction ID to the server. On
	 * success the shared follow-up updates counters and UI; on failure handleToStockException
	 * picks the error path. Unlike actionRag, no route transaction update is made here.
	 */
	public void toStock() {
		try {
			Utils.getProxy().getScanMgr().toStockFromRouteReturns(
					form.getUi(), form.getRaggedItem(), form.getRouteTransactionID());
			actionAfterRagOrStock(RagOrStockAction.RETURN_TO_STOCK);
		} catch (ServerArchipelException e) {
			handleToStockException(e);
		}
	}

	/**
	 * Only a positive transaction ID is updated; zero or a negative ID skips the server call.
	 */
	private void createUpdateRouteTransaction() throws ServerArchipelException {
		if (form.getRouteTransactionID() > 0) {
			Utils.getProxy().getBillingMgr().updateRouteTransactionForRouteReturns(form.getRouteTransactionID(), 1);
		}
	}

	/**
	 * Fills and opens the rag-reason dialog for the form's customer. The preselected reason is the
	 * one kept from the last rag, or else the first loaded one, so the list must not be empty when
	 * the form has no reason yet.
	 */
	public void rag() throws ServerArchipelException {
		long customerID = form.getCustomerID();
		ragReasonView.loadRagReasonList(customerID);
		ragReasonView.setRagReason(form.getRagReason() != null ?
				form.getRagReason() : ragReasonView.getRagReasonList().get(0));
		PrimeFaces.current().ajax().update("idSelectRagReasonDialog");
		PrimeFaces.current().executeScript("PF('idSelectRagReasonDialog').show()");
	}

	/**
	 * The steps run in order and any server exception stops the rest. For example, a failure while
	 * ragging the unique item leaves the ragged item, the route transaction and the scanned
	 * counter untouched.
	 */
	public void actionRag() throws ServerArchipelException {
		ragUniqueItem();
		actionRagForRaggedItem();
		createUpdateRouteTransaction();
		actionAfterRagOrStock(RagOrStockAction.RAG);
	}

	private void actionRagForRaggedItem() throws ServerArchipelException {
		if (form.getRaggedItem() == null) {
			return;
		}
		Utils.getProxy().getScanMgr().actionRagForRaggedItem(form.getRaggedItem(), ragReasonView.getRagReason());
	}

	/**
	 * Returns without a server call when there is no unique item or it has no wearer inventory.
	 * The rag reason and wearer inventory are reloaded by ID, which replaces instances that may
	 * carry only an ID, such as the one built in selectSizeForSmartBarcode. The server then fills
	 * the DTO's determined values before the item is ragged.
	 */
	private void ragUniqueItem() throws ServerArchipelException {

		if (form.getUi() == null || form.getUi().getWearerInventory() == null) {
			return;
		}

		UniqueItemNonPool ui = form.getUi();

		if (ragReasonView.getRagReason() != null) {
			ragReasonView.setRagReason(Utils.getProxy().getScanMgr()
					.genericLoad(ragReasonView.getRagReason().getID(), RagReason.class));
		}

		ui.setWearerInventory(Utils.getProxy().getHelperMgr()
				.genericLoad(ui.getWearerInventory().getID(), WearerInventory.class));

		DTOUniqueItemReturnToStock uniqueitemDTO = new DTOUniqueItemReturnToStock();
		uniqueitemDTO.setUniqueItem(ui);
		uniqueitemDTO = Utils.getProxy().getReturnToStockMgr()
		    .fillDeterminedValues(uniqueitemDTO);

		Utils.getProxy().getScanMgr().ragUniqueItem(uniqueitemDTO, ragReasonView.getRagReason());
	}

	/**
	 * Disables the middle buttons so the same item cannot be handled twice. The counters and donut
	 * charts change only for items scanned in RA. The rag reason is kept on the form so that the
	 * next rag() preselects it. Focus then returns to the ID-code field, whose JSF client ID
	 * contains a colon that is escaped in the script.
	 */
	private void actionAfterRagOrStock(RagOrStockAction ragOrStockAction) {
		form.setMiddleButtonsEnabled(false);
		if (form.getRouteReturnsPO().isScannedInRA()) {
			form.increaseScanned();
			form.refreshToScanProducts();
			form.updateDonutModels();
		}
		if (ragOrStockAction == RagOrStockAction.RETURN_TO_STOCK && isShowToStockMessage) {
			PrimeFaces.current().executeScript("PF('sideBarStock').show()");
		}
		if (ragOrStockAction == RagOrStockAction.RAG) {
			form.setRagReason(ragReasonView.getRagReason());
			PrimeFaces.current().executeScript("PF('sideBarRag').show()");
		}
		PrimeFaces.current().executeScript("document.getElementById('routeReturnsForm\\:idCodeID').focus();");
	}

	public String itemsDetails(){
		return WebPage.ITEMS_DETAILS.getNameRedirect();
	}

	/**
	 * Asks for confirmation only when fewer items were scanned than expected and no warning was
	 * accepted yet. For example, 8 of 10 opens the COMPLETE_ROUTE question, and acceptWarning then
	 * completes the route; 10 of 10 completes it at once.
	 */
	public void completeRoute() {
		if (form.getTotalScanned() < form.getTotalExpected() && !form.isWarningAccepted()) {
			showWarningWithQuestion(WarningTypes.COMPLETE_ROUTE, res.getString("msgWarnAcceptCompleteRoute"));
		} else {
			actionCompleteRoute();
		}
	}

	/**
	 * On failure the acceptance is reset, so the next attempt asks again. On success scanning is
	 * disabled and the form re-initialised until another route is selected.
	 */
	private void actionCompleteRoute() {
		try {
			Utils.getProxy().getScanMgr().processRouteComplete(form.getCurrentObject().getID());
		} catch (ServerArchipelException ex) {
			handleException(ex);
			form.setWarningAccepted(false);
			return;
		}
		setScanNotPossible(true);
		form.reInitForm();
	}

	/**
	 * Clears the per-item state along with both selection views and their open flags, so
	 * waitForUserInput sees only the validation queue afterwards.
	 */
	public void resetForm(){
		form.reset();
		smartBarcodesSelectionScreensView.reset();
		smartBarcodeSelectionScreenOpened = false;
		duplicateSmartBarcodeSelectionScreenView.reset();
		duplicateSmartBarcodeSelectionScreenOpened = false;
	}

	public void handleException(Exception e) {
		form.setMessage(e.getMessage());
		PrimeFaces.current().executeScript("PF('errorDlg').show()");
	}

	/**
	 * A server message equal to the no-stock-location resource text is logged and shown in the
	 * local error dialog. Any other message, or a resource with no summary, goes to the shared
	 * ExceptionHandler.
	 */
	public void handleToStockException(ServerArchipelException e) {
		FacesMessage message = UtilResources.getMessageFromResourceFile(
				"ServerMessages_Res", "msgNoStockLocationAvailable");
		if (message.getSummary() != null && message.getSummary().equals(e.getMessage())) {
			logger.error(message.getSummary(), e);
			handleException(e);
		} else {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Does nothing while a validation message or selection screen is pending. The route control is
	 * marked for update only while its return status is not 2. The status is then set to 2
	 * locally, so later scans on the same route pass false. The item shown is the non-pool unique
	 * item or, when that is null, the ragged item.
	 */
	public void actionProcessScan() throws ServerArchipelException {
		if (!waitForUserInput()) {
			boolean updateRouteControl = (form.getCurrentObject().getReturnStatus() != 2);
			form.setRouteReturnsPO(Utils.getProxy().getScanMgr().processUniqueItemForRouteReturnsScan(form.getRouteReturnsPO(),
					form.getCurrentObject().getID(), updateRouteControl));
			prepareUI(form.getRouteReturnsPO().getUniqueItemNonPool() != null ?
			    form.getRouteReturnsPO().getUniqueItemNonPool() : (IUniqueItem) form.getRouteReturnsPO().getRaggedItem());
			if (updateRouteControl) {
				form.getCurrentObject().setReturnStatus(2);
			}
			PrimeFaces.current().ajax().update("routeReturnsForm");
		}
	}

	public void actionAfterProcessScan() {
		form.actionAfterProcessScan();
	}

	/**
	 * Uses the smart-barcode path when isSmartBarcode holds and the plain unique-item path
	 * otherwise. Both pass the driving date converted through java.sql.Date to a long. On the
	 * smart path, validation may already have built the item and opened a selection screen; the
	 * product description is localised only for an item with a positive ID. The returned PO is
	 * stored only when no selection screen is open, so that state survives for the select
	 * handlers.
	 */
	public void actionScan(String idCode) throws ServerArchipelException {
		if (isSmartBarcode(idCode)) {
			RouteReturnsPO routeReturnsPO = Utils.getProxy().getScanMgr().getAndValidateSmartBarcodeForRouteReturnsScan(
					idCode, form.getCurrentObject().getID(),
					ABSDateUtils.fromDateToLong(new Date(form.getDrivingDate().getTime())));
			routeReturnsPO = validateUIForSmartBarcode(routeReturnsPO);
			UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
			if (ui.getID() > 0L) {
				prepareUI(ui);
			}
			if (!smartBarcodeSelectionScreenOpened && !duplicateSmartBarcodeSelectionScreenOpened) {
				form.setRouteReturnsPO(routeReturnsPO);
			}
		} else {
			RouteReturnsPO routeReturnsPO = Utils.getProxy().getScanMgr().getAndValidateUniqueItemForRouteReturnsScan(
					idCode, form.getCurrentObject().getID(),
					ABSDateUtils.fromDateToLong(new Date(form.getDrivingDate().getTime())));
			validateUI(routeReturnsPO);
			prepareUI(routeReturnsPO.getUniqueItemNonPool() != null ?
			    routeReturnsPO.getUniqueItemNonPool() : (IUniqueItem) routeReturnsPO.getRaggedItem());
			form.setRouteReturnsPO(routeReturnsPO);
		}
	}

	/**
	 * Replaces the product's description in place with the text for the session language, read in
	 * postConstruct, when one exists; otherwise the description is left unchanged.
	 */
	public void prepareUI(IUniqueItem ui) {
		if (ui.getProduct().getDescription(language) != null) {
			ui.getProduct().setDescription(ui.getProduct().getDescription(language).getDescription());
		}
	}

	private void validateUI(RouteReturnsPO routeReturnsPO) {
			validationForGarmentNotScannedOnRoute(routeReturnsPO);
			showValidationsPopup();
	}

	/**
	 * Only the head message is shown; the rest follow one by one from acceptWarning.
	 */
	private void showValidationsPopup() {
		if (!validationPopupsToShow.isEmpty()) {
			showNextPopup();
		}
	}

	/**
	 * Flag 2 queues the all-garments-processed message before the not-scanned-on-route check, so
	 * one scan can queue two messages. With no message pending and a positive flag, the UI is
	 * built at once without processing. Otherwise building waits for acceptWarning, which calls
	 * buildUIForSmartBarcode(true) after the last message.
	 */
	private RouteReturnsPO validateUIForSmartBarcode(RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
		if (routeReturnsPO.getFlag() == 2) {
			validationPopupsToShow.add(res.getString("msgAllGarmentsProcessed"));
		}
		validationForGarmentNotScannedOnRoute(routeReturnsPO);
		showValidationsPopup();
		if (validationPopupsToShow.isEmpty() && routeReturnsPO.getFlag() > 0) {
			form.setRouteReturnsPO(routeReturnsPO);
			routeReturnsPO = buildUIForSmartBarcode(false);
		}
		return routeReturnsPO;
	}

	public void validationForGarmentNotScannedOnRoute(RouteReturnsPO routeReturnsPO) {
		if (routeReturnsPO.isGarmentNotScannedOnRoute()) {
			validationPopupsToShow.add(res.getString("msgGarmentNotScannedOnRoute"));
		}
	}

	private void showNextPopup() {
		showWarningWithQuestion(WarningTypes.VALIDATION, validationPopupsToShow.get(0));
	}

	/**
	 * True while any validation message is queued or either smart-barcode selection screen is
	 * open.
	 */
	public boolean waitForUserInput() {
		return !validationPopupsToShow.isEmpty() || smartBarcodeSelectionScreenOpened
				|| duplicateSmartBarcodeSelectionScreenOpened;
	}

	/**
	 * The stored warning type decides which branch acceptWarning or rejectWarning takes.
	 */
	private void showWarningWithQuestion(WarningTypes warningType, String message) {
		form.setWarningType(warningType);
		form.setMessage(message);
		PrimeFaces.current().executeScript("PF('warningWithQuestionDlg').show()");
	}

	private void showMessage(String message) {
		form.setMessage(message);
		PrimeFaces.current().executeScript("PF('messageDlg').show()");
	}

	/**
	 * Clears acceptance first, so later checks in shouldScan and completeRoute ask again.
	 * Rejecting a validation drops every queued message and rejects the scan; route-change and
	 * complete-route warnings just close.
	 */
	public void rejectWarning() {
		form.setWarningAccepted(false);
		switch (form.getWarningType()) {
			case ROUTE_CHANGE:
				// do nothing
				break;
			case REOPEN_ROUTE:
			case ID_CODE_CHANGE:
				scanPanel.resetScannedIdCode();
				break;
			case VALIDATION:
				validationPopupsToShow.clear();
				scanPanel.getScanController().rejectScan();
				break;
			case COMPLETE_ROUTE:
				// do nothing
				break;
		}
	}

	/**
	 * Sets acceptance before acting, which lets shouldScan and reopenRoute pass on the repeated
	 * scan. For a validation, each accept removes one message. For example, with two queued, the
	 * first accept shows the second and the second accept continues. Processing then goes to
	 * processScan when the form has a valid item ID, or to building the smart-barcode UI with
	 * processing otherwise.
	 */
	public void acceptWarning() {
		form.setWarningAccepted(true);
		switch (form.getWarningType()) {
			case ROUTE_CHANGE:
				form.reInitForm();
				showDaySelectionDialog();
				break;
			case REOPEN_ROUTE:
			case ID_CODE_CHANGE:
				form.setMiddleButtonsEnabled(false);
				scanPanel.getScanController().doScan();
				break;
			case VALIDATION:
				validationPopupsToShow.remove(0);
				if (validationPopupsToShow.isEmpty()) {
					if (form.hasValidItemID()) {
						scanPanel.getScanController().processScan();
					} else {
						try {
							buildUIForSmartBarcode(true);
						} catch (ServerArchipelException e) {
							handleException(e);
						}
					}
				} else {
					showNextPopup();
				}
				break;
			case COMPLETE_ROUTE:
				actionCompleteRoute();
				break;
		}
	}

	/**
	 * No flags are offered, which matches the flag panel hidden in postConstruct.
	 */
	public List<Flag> getFlagList() {
		return Collections.emptyList();
	}

    /**
     * Acts only for return status 3 after the user accepted reopening. A server failure shows the
     * error, clears acceptance and returns false so the scan stops; every other case returns true.
     */
    private boolean reopenRoute() {
    	if (form.getCurrentObject().getReturnStatus() == 3 && form.isWarningAccepted()) {
			try {
				Utils.getProxy().getScanMgr()
						.updateRouteControlReturnStatus(form.getCurrentObject().getID());
			} catch (ServerArchipelException ex) {
				handleException(ex);
				form.setWarningAccepted(false);
				return false;
			}
		}
    	return true;
	}

	/**
	 * Checks run in order. First, a plain code equal to the item already scanned is refused; smart
	 * barcodes skip this check. Then an item still waiting for stock or rag either raises the
	 * ID_CODE_CHANGE question (setting 0) or is sent to stock. Otherwise, a route with status 3
	 * raises the reopen question. After the user accepts, the repeated call passes these checks
	 * and reopenRoute runs.
	 */
	public boolean shouldScan() {

		if (!isSmartBarcode(scanPanel.getIdCode()) && isDuplicatedScan()) {
			showMessage(res.getString("msgDuplicateScan"));
			scanPanel.resetScannedIdCode();
			return false;
		}

		boolean shouldScan = true;

        if (form.isMiddleButtonsEnabled() && form.hasValidItemID() && !form.isWarningAccepted()) {
			if (ssDefaultRouteReturnAction == 0) {
				showWarningWithQuestion(WarningTypes.ID_CODE_CHANGE,
						MessageFormat.format(res.getString("msgPreviousItemNotProcessed"), form.getPrimaryID()));
				shouldScan = false;
			} else {
				toStock();
			}
        } else if (form.getCurrentObject().getReturnStatus() == 3 && !form.isWarningAccepted()) {
        	showWarningWithQuestion(WarningTypes.REOPEN_ROUTE, res.getString("msgReopenRoute"));
            shouldScan = false;
        }

        if (shouldScan) {
            if (!reopenRoute()) {
            	return false;
            }
        }

        return shouldScan;
	}

	/**
	 * A duplicate needs a scanned item on the form and a scan-panel code equal to the form's
	 * primary ID.
	 */
	private boolean isDuplicatedScan() {
		return form.getScannedItem() != null && scanPanel.getIdCode().equals(form.getPrimaryID());
	}

	/**
	 * A server error goes to the shared handler and leaves the previous total on the form; the
	 * same holds for the two loaders below.
	 */
	private void initializeTotalExpected(){
		try {
			form.setTotalExpected(Utils.getProxy().getBillingMgr().
					getNumberOfItemsScannedForReturn(form.getCurrentObject().getID()));
		} catch (ServerArchipelException ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	private void initializeTotalScanned(){
		try {
			form.setTotalScanned(Utils.getProxy().getBillingMgr().
					getNumberOfItemsProcessedForRouteReturns(form.getCurrentObject().getID()));
		} catch (ServerArchipelException ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	private void initializeDisplayedToScanProducts(){
		try {
			form.setDisplayedToScanProducts(Utils.getProxy().getBillingMgr().
					getDisplayedToScanProductsForRouteReturns(form.getCurrentObject().getID()));
		} catch (ServerArchipelException ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Status 2, set by actionProcessScan once scanning starts, makes a route change ask first;
	 * accepting re-initialises the form and then opens the day dialog.
	 */
	public void checkRouteChange() {
        if (form.getCurrentObject() != null && form.getCurrentObject().getReturnStatus() == 2) {
            showWarningWithQuestion(WarningTypes.ROUTE_CHANGE, res.getString("msgRouteIncomplete"));
        } else {
            showDaySelectionDialog();
        }
    }

	private static void showDaySelectionDialog() {
		PrimeFaces.current().executeScript("PF('idselectDayDialog').show()");
	}

	/**
	 * The depot of the current route, or null when no route control is selected yet, is passed to
	 * populate the dialog. Scanning is disabled and the form re-initialised before the driving
	 * date is copied from the view.
	 */
	public void selectDay() throws ServerArchipelException {
		Depot depotFromCurrentRouteControl = (form.getCurrentObject() != null) ?
				form.getCurrentObject().getRoute().getDepot() : null;
		routeControlView.populateControlsForSelectRouteDialog(depotFromCurrentRouteControl);
		setScanNotPossible(true);
		form.reInitForm();
		form.setDrivingDate(routeControlView.getDrivingDate());
	}

	public void setCurrentObjectRoute(){
		RouteControl currRouteControl = getRouteControlFromRouteControlView();
		actionsAfterSelectingRouteControl(currRouteControl);
	}

	private RouteControl getRouteControlFromRouteControlView() {
		/* resolve the selected route control and depot to the instances held in their lists, matched by ID */
        RouteControl currRouteControl = routeControlView.getRouteControl();
        long rcID = currRouteControl.getID();
        Optional<RouteControl> firstRouteControl= routeControlView.getRouteControlList().stream()
				.filter(p -> (p.getID() == rcID))
				.findFirst();
		// When no list entry has the same ID, the view's own instance is kept.
		if(firstRouteControl.isPresent()){
            currRouteControl = firstRouteControl.get();
		}
        long depID = routeControlView.getDepot().getID();
        Optional<Depot> firstDepot= routeControlView.getDepotList().stream()
				.filter(p -> (p.getID() == depID))
				.findFirst();
		// The matched depot is set on the chosen route, which is also the list instance when one
		// matched above.
		if(firstDepot.isPresent()){
            currRouteControl.getRoute().setDepot(firstDepot.get());
		}
		return currRouteControl;
	}

	/**
	 * A null argument falls back to resolving from the view again. The totals are loaded before
	 * resetForm, which clears only per-item state. A route with status 3 only shows an
	 * informational message and still enables scanning; reopening is left to shouldScan.
	 */
	private void actionsAfterSelectingRouteControl(RouteControl currRouteControl) {
		form.setCurrentObject( currRouteControl != null ? currRouteControl : getRouteControlFromRouteControlView());
		if (form.getCurrentObject().getReturnStatus() == 3) {
			showMessage(res.getString("msgRouteComplete"));
		}
		initializeTotalScanned();
		initializeTotalExpected();
		initializeDisplayedToScanProducts();
		form.updateDonutModels();
		setScanNotPossible(false);
		resetForm();
		routeControlView.reset();
	}

	/**
	 * Needs a non-null code. For example, a 10-character code is a smart barcode when the module
	 * is enabled, while a 9- or 11-character code takes the plain path.
	 */
	private boolean isSmartBarcode(String idCode) {
		return hasSMARTBARCODES && idCode.length() == 10;
	}

	/**
	 * Flags 1 and 2 ask the server to validate and build the item. With no selection list the
	 * build is done and processed only when requested; otherwise the first selection screen opens.
	 * Flag 3 opens the duplicate picker instead, and any other flag leaves the PO unchanged. The
	 * method always returns the form's current PO.
	 */
	private RouteReturnsPO buildUIForSmartBarcode(boolean processUI) throws ServerArchipelException {
		if (form.getRouteReturnsPO().getFlag() == 1 || form.getRouteReturnsPO().getFlag() == 2) {
			RouteReturnsPO routeReturnsPO = Utils.getProxy().getScanMgr()
					.validateAndBuildUIFromSmartBarcode(form.getRouteReturnsPO(),
							form.getCurrentObject().getID(),
							ABSDateUtils.fromDateToLong(new Date(form.getDrivingDate().getTime())));
			form.setRouteReturnsPO(routeReturnsPO);
			if (routeReturnsPO.getSelectionList() == null) {
				if (processUI) {
					processUI();
				}
			} else {
				smartBarcodesSelectionScreensView.setFirstSelectionScreen(routeReturnsPO.getCurrentSelectionStep());
				showSmartBarcodesSelectionScreen(
						routeReturnsPO.getCurrentSelectionStep(),
						routeReturnsPO.getSelectionList());
			}
		} else if (form.getRouteReturnsPO().getFlag() == 3) {
			showDuplicateSmartBarcodesSelectionScreen(form.getRouteReturnsPO().getSmartBarcodeSelectionList());
		}
		return form.getRouteReturnsPO();
	}

	/**
	 * The screen name serves both as the update target (with "ID" appended) and as the widget
	 * variable. The previous selection is cleared so that an old choice is not preselected.
	 */
	private void showSmartBarcodesSelectionScreen(
			SmartBarcodeUtils.SelectionSteps selectionStep, List<DTOCodeDouble> selectionItems) {
		smartBarcodeSelectionScreenOpened = true;
		String screenName = "";
		switch (selectionStep) {
			case SELECT_WEARER_EMPLOYMENT:
				screenName = "selectWearerDialog";
				smartBarcodesSelectionScreensView.setSelectedWearerDto(null);
				smartBarcodesSelectionScreensView.setWearersList(selectionItems);
				break;
			case SELECT_WEARER_INVENTORY_PRODUCT:
				screenName = "selectProductDialog";
				smartBarcodesSelectionScreensView.setSelectedProductDto(null);
				smartBarcodesSelectionScreensView.setProductsList(selectionItems);
				break;
			case SELECT_WEARER_INVENTORY_SIZE:
				screenName = "selectSizeDialog";
				smartBarcodesSelectionScreensView.setSelectedSizeDto(null);
				smartBarcodesSelectionScreensView.setSizesList(selectionItems);
				break;
		}
		PrimeFaces.current().ajax().update(screenName + "ID");
		PrimeFaces.current().executeScript("PF('" + screenName + "').show()");
	}

	/**
	 * Called first by each select handler, so waitForUserInput no longer blocks when processUI
	 * runs.
	 */
	public void closeSmartBarcodeSelectionScreen() {
		smartBarcodeSelectionScreenOpened = false;
	}

	private void showDuplicateSmartBarcodesSelectionScreen(List<DTOSmartBarcodeInfoRouteReturns> selectionItems) {
		duplicateSmartBarcodeSelectionScreenOpened = true;
		duplicateSmartBarcodeSelectionScreenView.setSelectedInfoDto(null);
		duplicateSmartBarcodeSelectionScreenView.setInfoList(selectionItems);
		PrimeFaces.current().ajax().update("selectDuplicateSmartBarcodeDialogID");
		PrimeFaces.current().executeScript("PF('selectDuplicateSmartBarcodeDialog').show()");
	}

	public void closeDuplicateSmartBarcodeSelectionScreen() {
		duplicateSmartBarcodeSelectionScreenOpened = false;
	}

	/**
	 * The chosen wearer is set by ID; the server then either finishes the item, which is
	 * processed, or returns the next selection step to show. Server errors open the error dialog.
	 */
	public void selectWearerEmploymentForSmartBarcode() {
		try {
			closeSmartBarcodeSelectionScreen();
			DTOCodeDouble selectedWearerEmployment = smartBarcodesSelectionScreensView.getSelectedWearerDto();
			form.getUi().setWearerEmployment(new WearerEmployment(selectedWearerEmployment.getID()));
			RouteReturnsPO routeReturnsPO = Utils.getProxy().getScanMgr()
					.selectWearerInventoryProductAndBuildUIFromSmartBarcode(form.getUi().getPrimaryID(),
							form.getRouteReturnsPO(), form.getCurrentObject().getID(),
							ABSDateUtils.fromDateToLong(new Date(form.getDrivingDate().getTime())));
			form.setRouteReturnsPO(routeReturnsPO);
			if (routeReturnsPO.getSelectionList() == null) {
				processUI();
			} else {
				showSmartBarcodesSelectionScreen(
						routeReturnsPO.getCurrentSelectionStep(),
						routeReturnsPO.getSelectionList());
			}
		} catch (ServerArchipelException e) {
			handleException(e);
		}
	}

	/**
	 * Same pattern as the wearer step, with the chosen product set by ID before the server picks
	 * the next step.
	 */
	public void selectProductForSmartBarcode() {
		try {
			closeSmartBarcodeSelectionScreen();
			DTOCodeDouble selectedProduct = smartBarcodesSelectionScreensView.getSelectedProductDto();
			form.getUi().setProduct(new Product(selectedProduct.getID()));
			RouteReturnsPO routeReturnsPO = Utils.getProxy().getScanMgr()
					.selectWearerInventorySizeAndBuildUIFromSmartBarcode(form.getRouteReturnsPO(),
							form.getCurrentObject().getID(),
							ABSDateUtils.fromDateToLong(new Date(form.getDrivingDate().getTime())));
			form.setRouteReturnsPO(routeReturnsPO);
			if (routeReturnsPO.getSelectionList() == null) {
				processUI();
			} else {
				showSmartBarcodesSelectionScreen(
						routeReturnsPO.getCurrentSelectionStep(),
						routeReturnsPO.getSelectionList());
			}
		} catch (ServerArchipelException e) {
			handleException(e);
		}
	}

	/**
	 * Final step: no server call. The chosen wearer inventory is set by ID and the scan processed;
	 * ragUniqueItem later reloads it in full.
	 */
	public void selectSizeForSmartBarcode() {
		closeSmartBarcodeSelectionScreen();
		DTOCodeDouble selectedWearerInventory = smartBarcodesSelectionScreensView.getSelectedSizeDto();
		form.getUi().setWearerInventory(new WearerInventory(selectedWearerInventory.getID()));
		processUI();
	}

	/**
	 * The pick is located with indexOf, that is by equals. When found, its route transaction ID is
	 * copied to the PO; when not found (-1), the ID is left as it was.
	 */
	public void selectSmartBarcodeInfo() {
		closeDuplicateSmartBarcodeSelectionScreen();
		DTOSmartBarcodeInfoRouteReturns selectedInfo = duplicateSmartBarcodeSelectionScreenView.getSelectedInfoDto();
		form.getUi().setID(selectedInfo.getID());
		int indexOfSelectedObject = form.getRouteReturnsPO().getSmartBarcodeSelectionList().indexOf(selectedInfo);
		if (indexOfSelectedObject >= 0) {
			form.getRouteReturnsPO().setRouteTransactionId(
			    form.getRouteReturnsPO().getSmartBarcodeSelectionList().get(indexOfSelectedObject).getRouteTransactionId());
		}
		processUI();
	}

	/**
	 * Hands control back to the scan controller's processScan, which leads into scan processing;
	 * both selection flags must be cleared beforehand or processing would wait.
	 */
	private void processUI() {
		scanPanel.getScanController().processScan();
	}

	/**
	 * Checks if a route is set on the current route control.
	 * @return true if a route is set on the current route control
	 */
	public boolean checkRouteNumber() {
		// Returns false rather than failing when no route control has been selected yet.
		return this.form.getCurrentObject() != null && this.form.getCurrentObject().getRoute() != null;
	}

	/**
	 * Checks if a driver is set on the current route control.
	 * @return true if a driver is set on the current route control
	 */
	public boolean checkEmployeeNumber() {
		// Returns false rather than failing when no route control has been selected yet.
		return this.form.getCurrentObject() != null && this.form.getCurrentObject().getDriver() != null;
	}
}
