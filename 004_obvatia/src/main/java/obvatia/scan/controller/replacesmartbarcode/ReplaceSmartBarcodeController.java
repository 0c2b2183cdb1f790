/*
 * Drives a session-scoped screen for replacing a smart barcode. The screen accepts only
 * 10-character codes and asks the scan manager to validate each one and build a unique item from
 * it. When the server needs more detail, it opens wearer, product and size selection dialogs in
 * turn, then hands over to the scan panel's controller for processing. The form holds the
 * RouteReturnsPO and the item along with the warning and label-printed flags.
 * smartBarcodeSelectionScreenOpened keeps processing paused while a dialog is open. shouldScan
 * warns before a new scan replaces an item whose label was not printed, or before the same barcode
 * is scanned again. actionAfterProcessScan queues a label for the processed item.
 */
package obvatia.scan.controller.replacesmartbarcode;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.scan.RouteReturnsPO;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.DTOCodeDouble;
import obvatia.exceptions.ServerArchipelException;
import obvatia.scan.model.ServletInitParams;
import obvatia.scan.model.replacesmartbarcode.ReplaceSmartBarcodeForm;
import obvatia.scan.model.replacesmartbarcode.SmartBarcodesSelectionScreensView;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SmartBarcodeUtils;
import obvatia.x.controller.AbstractController;
import obvatia.x.controller.scan.ITSScanController;
import obvatia.x.model.scan.ScanPanel;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.primefaces.PrimeFaces;

@Named
@SessionScoped
public class ReplaceSmartBarcodeController extends AbstractController<UniqueItem, ReplaceSmartBarcodeForm> implements ITSScanController {

    /**
     * Compared with the integer setting ONELABELFILEPERUNIQUEITEM in printLabel; a match turns on
     * separate label file creation per unique item.
     */
    private static final int SS_ONELABELFILEPERUNIQUEITEM_NEW_LABEL_FILE = 1;

    @Inject
    private ReplaceSmartBarcodeForm form;
    @Inject
    private ScanPanel scanPanel;
    @Inject
    private SmartBarcodesSelectionScreensView smartBarcodesSelectionScreensView;
    /**
     * Transient, so it is not written with the session bean; readObject reloads it after
     * deserialization.
     */
    private transient ABSResourceBundle res;
    private Language language;

    /**
     * True from the moment a selection dialog is shown until one of the select handlers runs;
     * waitForUserInput returns it, so actionProcessScan does nothing in that time.
     */
    private boolean smartBarcodeSelectionScreenOpened;

    /**
     * The transient bundle is null after default deserialization, so it is looked up again here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        res = ABSResourceBundle.getBundle("WebClient_ReplaceSmartBarcode_Res");
    }

    /**
     * Registers this controller as the scan panel's parent and hides its flag panel. It also reads
     * the current language from the HTTP session; prepareUI later uses that language to localize
     * product descriptions.
     */
    @PostConstruct
    public void postConstruct() {
        super.init();
        resetForm();
        scanPanel.setParentController(this);
        scanPanel.setShowFlagPanel(false);
        logger.debug("ConversationBean " + conversationBean);
        logger.debug("CDI for class " + this.getClass().getName() + (conversationBean.getConversation() != null ? conversationBean.getConversation().getId() : " NULL"));
        res = ABSResourceBundle.getBundle("WebClient_ReplaceSmartBarcode_Res");
        language = (Language) Utils.getHttpSessionAttr("currentLanguage");
    }

    @Override
    public void resetForm() {
        form.reset();
        smartBarcodesSelectionScreensView.reset();
        smartBarcodeSelectionScreenOpened = false;
    }

    /**
     * Puts the exception text into the form and opens the client-side error dialog.
     */
    public void handleException(Exception e) {
        form.setMessage(e.getMessage());
        PrimeFaces.current().executeScript("PF('errorDlg').show()");
    }

    /**
     * While a selection dialog is open this is a no-op. Otherwise the server processes the current
     * PO, the returned item's description is localized, and the whole form is re-rendered.
     */
    public void actionProcessScan() throws ServerArchipelException {
        if (!waitForUserInput()) {
            form.setRouteReturnsPO(Utils.getProxy().getScanMgr().processUniqueItemForReplaceSmartBarcodeScan(form.getRouteReturnsPO()));
            prepareUI(form.getRouteReturnsPO().getUniqueItemNonPool());
            PrimeFaces.current().ajax().update(new String[]{"replaceSmartBarcodeForm"});
        }
    }

    /**
     * Queues the label for the current item before the form's own after-scan step runs.
     */
    public void actionAfterProcessScan() {
        printLabel(form.getUi());
        form.actionAfterProcessScan();
    }

    private void msgNoPrinterAvailable() {
        form.setMessage(res.getString("msgNoPrinterAvailable2"));
        PrimeFaces.current().executeScript("PF('errorDlg').show()");
    }

    /**
     * Passing false to buildUIForSmartBarcode means a fully resolved code is not processed here.
     * Either a selection dialog opens, or actionProcessScan does the processing later.
     */
    @Override
    public void actionScan(String idCode) throws ServerArchipelException {
        if (isSmartBarcode(idCode)) {
            RouteReturnsPO routeReturnsPO = Utils.getProxy().getScanMgr().getAndValidateSmartBarcodeForReplaceScan(idCode);
            routeReturnsPO = validateUIForSmartBarcode(routeReturnsPO);
            UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
            // Only an item with a positive ID gets its product description localized at this
            // point.
            if (ui.getID() > 0) {
                prepareUI(ui);
            }
            // If a dialog opened, the PO returned by buildUIForSmartBarcode is already in the
            // form, so it is not set again.
            if (!smartBarcodeSelectionScreenOpened) {
                form.setRouteReturnsPO(routeReturnsPO);
            }
            // Each accepted scan starts as unprinted, so shouldScan warns if the next scan comes
            // before a label is queued.
            form.setLabelPrinted(false);
        } else {
            throw new ServerArchipelException(res.getString("msgOnlySmartBarcodesAccepted"));
        }
    }

    /**
     * Replaces the product's description with the text for the session language, but only when one
     * exists for that language.
     */
    @Override
    public void prepareUI(UniqueItem ui) {
         if (ui.getProduct().getDescription(language) != null) {
            ui.getProduct().setDescription(ui.getProduct().getDescription(language).getDescription());
        }
    }

    private RouteReturnsPO validateUIForSmartBarcode(RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
        form.setRouteReturnsPO(routeReturnsPO);
        return buildUIForSmartBarcode(false);
    }

    @Override
    public boolean waitForUserInput() {
        return smartBarcodeSelectionScreenOpened;
    }

    /**
     * Records the pending warning's type with its message, then opens the question dialog that
     * leads to acceptWarning or rejectWarning.
     */
    private void showWarningWithQuestion(WarningTypes warningType, String message) {
        form.setWarningType(warningType);
        form.setMessage(message);
        PrimeFaces.current().executeScript("PF('warningWithQuestionDlg').show()");
    }

    /**
     * Declining clears the scanned code, so the blocked scan is dropped.
     */
    public void rejectWarning() {
        form.setWarningAccepted(false);
        scanPanel.resetScannedIdCode();
    }

    /**
     * Accepting sets warningAccepted before rerunning the scan; with that flag set, both checks in
     * shouldScan pass.
     */
    public void acceptWarning() {
        form.setWarningAccepted(true);
        scanPanel.getScanController().doScan();
    }

    @Override
    public List<Flag> getFlagList() {
        return Collections.emptyList();
    }

    /**
     * The checks run in order. In the first, the current item has ID > 0, its label is not
     * printed, and no warning has been accepted. In the second, the scanned code equals the
     * current PO's smart barcode. Example: item 7 is scanned and not printed, then another code
     * arrives; the first warning shows with item 7's primary ID and the scan is refused.
     */
    public boolean shouldScan() {
        boolean shouldScan = true;
        if (form.getUi() != null && form.getUi().getID() > 0 && !form.isWarningAccepted() && !form.isLabelPrinted()) {
            showWarningWithQuestion(WarningTypes.ID_CODE_CHANGE, MessageFormat.format(res.getString("msgPreviousItemNotProcessed"), form.getUi().getPrimaryID()));
            shouldScan = false;
        } else if (form.getRouteReturnsPO() != null && form.getRouteReturnsPO().getSmartBarcode().equals(scanPanel.getIdCode()) && !form.isWarningAccepted()) {
            showWarningWithQuestion(WarningTypes.SAME_BARCODE, res.getString("msgSameBarcode"));
            shouldScan = false;
        }
        return shouldScan;
    }

    /**
     * A length test only: any 10-character string counts, while 9 or 11 characters are rejected in
     * actionScan.
     */
    private static boolean isSmartBarcode(String idCode) {
        return idCode.length() == 10;
    }

    /**
     * The PO comes back from the server and replaces the form's PO. A null selection list means
     * nothing is left to choose. Otherwise the first step is remembered and its dialog is shown.
     */
    private RouteReturnsPO buildUIForSmartBarcode(boolean processUI) throws ServerArchipelException {
        RouteReturnsPO routeReturnsPO = Utils.getProxy().getScanMgr().validateAndBuildUIFromSmartBarcodeForReplace(form.getRouteReturnsPO(), -1, -1);
        form.setRouteReturnsPO(routeReturnsPO);
        if (routeReturnsPO.getSelectionList() == null) {
            if (processUI) {
                processUI();
            }
        } else {
            // Stores the step the selection sequence began with in the view.
            smartBarcodesSelectionScreensView.setFirstSelectionScreen(routeReturnsPO.getCurrentSelectionStep());
            showSmartBarcodesSelectionScreen(routeReturnsPO.getCurrentSelectionStep(), routeReturnsPO.getSelectionList());
        }
        return form.getRouteReturnsPO();
    }

    /**
     * Maps the step to a dialog widget name, clears the previous choice and loads the options. It
     * then re-renders the component named by the widget name plus "ID" and shows the widget.
     */
    private void showSmartBarcodesSelectionScreen(SmartBarcodeUtils.SelectionSteps selectionStep, List<DTOCodeDouble> selectionItems) {
        // Set before the dialog appears, so waitForUserInput reports a pending choice at once.
        smartBarcodeSelectionScreenOpened = true;
        String screenName = "";
        switch (selectionStep) {
            case SELECT_WEARER_EMPLOYMENT -> {
                screenName = "selectWearerDialog";
                smartBarcodesSelectionScreensView.setSelectedWearerDto(null);
                smartBarcodesSelectionScreensView.setWearersList(selectionItems);
            }
            case SELECT_WEARER_INVENTORY_PRODUCT -> {
                screenName = "selectProductDialog";
                smartBarcodesSelectionScreensView.setSelectedProductDto(null);
                smartBarcodesSelectionScreensView.setProductsList(selectionItems);
            }
            case SELECT_WEARER_INVENTORY_SIZE -> {
                screenName = "selectSizeDialog";
                smartBarcodesSelectionScreensView.setSelectedSizeDto(null);
                smartBarcodesSelectionScreensView.setSizesList(selectionItems);
            }
            default -> {
            }
        }
        PrimeFaces.current().ajax().update(screenName + "ID");
        PrimeFaces.current().executeScript("PF('" + screenName + "').show()");
    }

    public void closeSmartBarcodeSelectionScreen() {
        smartBarcodeSelectionScreenOpened = false;
    }

    /**
     * The flag is cleared first, so waitForUserInput no longer reports a dialog when processing
     * resumes.
     */
    public void selectWearerEmploymentForSmartBarcode() {
        try {
            closeSmartBarcodeSelectionScreen();
            DTOCodeDouble selectedWearerEmployment = smartBarcodesSelectionScreensView.getSelectedWearerDto();
            // The chosen wearer employment is set on the item by ID. The server then picks the
            // wearer inventory product, and it may ask for another choice.
            WearerEmployment we = new WearerEmployment(selectedWearerEmployment.getID());
            form.getUi().setWearerEmployment(we);
            // The item's primary ID goes to the server together with the current PO.
            RouteReturnsPO routeReturnsPO = Utils.getProxy().getScanMgr().selectWearerInventoryProductAndBuildUIFromSmartBarcodeForReplace(form.getUi().getPrimaryID(), form.getRouteReturnsPO(), -1, -1);
            form.setRouteReturnsPO(routeReturnsPO);
            if (routeReturnsPO.getSelectionList() == null) {
                processUI();
            } else {
                showSmartBarcodesSelectionScreen(routeReturnsPO.getCurrentSelectionStep(), routeReturnsPO.getSelectionList());
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void selectProductForSmartBarcode() {
        try {
            closeSmartBarcodeSelectionScreen();
            DTOCodeDouble selectedProduct = smartBarcodesSelectionScreensView.getSelectedProductDto();
            // The chosen product replaces the item's product. The server then resolves the size,
            // and it may return a size list to choose from.
            form.getUi().setProduct(new Product(selectedProduct.getID()));
            RouteReturnsPO routeReturnsPO = Utils.getProxy().getScanMgr().selectWearerInventorySizeAndBuildUIFromSmartBarcodeForReplace(form.getRouteReturnsPO(), -1, -1);
            form.setRouteReturnsPO(routeReturnsPO);
            if (routeReturnsPO.getSelectionList() == null) {
                processUI();
            } else {
                showSmartBarcodesSelectionScreen(routeReturnsPO.getCurrentSelectionStep(), routeReturnsPO.getSelectionList());
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void selectSizeForSmartBarcode() {
        closeSmartBarcodeSelectionScreen();
        DTOCodeDouble selectedWearerInventory = smartBarcodesSelectionScreensView.getSelectedSizeDto();
        // The last selection step: the chosen wearer inventory is set and processing starts at
        // once.
        form.getUi().setWearerInventory(new WearerInventory(selectedWearerInventory.getID()));
        processUI();
    }

    /**
     * A null item only marks the label as unprinted. The layout comes from the item, or else from
     * the customer's CODELABELLAYOUT_ID looked up by customer ID. If the lookup gives 0 or less,
     * there is no layout, nothing is queued and labelPrinted keeps its value.
     */
    public void printLabel(UniqueItem ui) {
        if (ui == null) {
            form.setLabelPrinted(false);
            return;
        }
        List<UniqueItem> uis = new ArrayList<>();
        uis.add(ui);
        LabelLayout labelLayout = null;
        try {
            if (ui.getCodeLabelLayout() != null) {
                labelLayout = ui.getCodeLabelLayout();
            } else {
                Customer uniqueItemRelatedCustomer = ui.getCustomer();
                long codeLabelLayoutID = Utils.getProxy().getHelperMgr().getIDByCode("CUSTOMER", "CUSTOMER_ID", "CODELABELLAYOUT_ID", uniqueItemRelatedCustomer.getID());
                if (codeLabelLayoutID > 0) {
                    labelLayout = new LabelLayout(codeLabelLayoutID);
                }
            }
            // Example: a setting value of 1 gives true, so the queue request asks for one file per
            // unique item; any other value gives false.
            boolean isSeparateFileCreationPerUIEnabled = Utils.getProxy().getIntegerSettingValue("ONELABELFILEPERUNIQUEITEM") == SS_ONELABELFILEPERUNIQUEITEM_NEW_LABEL_FILE;
            // Reads the workstation ID stored in the session and unboxes it to a long.
            long workstationID = (Long) Utils.getHttpSessionAttr("workstation_id");
            if (labelLayout != null) {
                // The printer depends on both the layout and this workstation; null means none is
                // configured, and the user is told.
                LabelPrinter labelPrinter = Utils.getProxy().getScanMgr().getConfiguredLabelPrinter(labelLayout.getID(), workstationID);
                if (labelPrinter != null) {
                    // Queues one record for the single-item list. The print server host and port
                    // come from servlet init parameters, with the port text parsed as an int.
                    Utils.getProxy().getApplicationAccessHelperMgr().createPrinterQueueRecordFromWebClientReplaceSmartBarcodes(uis, 1, labelPrinter.getID(), labelLayout.getID(), 1, false, ServletInitParams.getInstance().getNsServer(), Integer.parseInt(ServletInitParams.getInstance().getNsPort()), isSeparateFileCreationPerUIEnabled);
                    form.setLabelPrinted(true);
                } else {
                    form.setLabelPrinted(false);
                    msgNoPrinterAvailable();
                }
            }
        } catch (ServerArchipelException ex) {
            form.setLabelPrinted(false);
            handleException(ex);
        }
    }

    /**
     * Processing always goes through the scan panel's own controller.
     */
    private void processUI() {
        scanPanel.getScanController().processScan();
    }

    @Override
    public void setForm(ReplaceSmartBarcodeForm form) {
        this.form = form;
    }

    public ScanPanel getScanPanel() {
        return scanPanel;
    }

    @Override
    public ReplaceSmartBarcodeForm getForm() {
        return form;
    }

    /**
     * Returns an empty string when no PO is loaded, and otherwise the PO's customer ID as text.
     */
    public String getCustomer() {
        if (form.getRouteReturnsPO() == null) {
            return "";
        }
        return "" + form.getRouteReturnsPO().getCustomerIdForSmartBarcode();
    }
}
