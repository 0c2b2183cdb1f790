package obvatia.scan.model.replacesmartbarcode;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.scan.RouteReturnsPO;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.scan.menu.WebDialog;
import obvatia.x.controller.scan.ITSScanController.WarningTypes;
import obvatia.x.model.GenericForm;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Named;

/**
 * The replace smart barcode page: the smart barcode scanned with the item the server built for
 * it, whether its new label was printed and the question or message shown to the user.
 */
@Named
@SessionScoped
public class ReplaceSmartBarcodeForm extends GenericForm<UniqueItem> {

    private static final long serialVersionUID = 1L;

    private RouteReturnsPO routeReturnsPO;
    private boolean labelPrinted;

    private String message;
    private WarningTypes warningType;
    private boolean warningAccepted;

    /**
     * Clears everything about the current scan: the item, the label flag and any question.
     */
    public void reset() {
        routeReturnsPO = null;
        labelPrinted = false;
        message = null;
        warningType = null;
        warningAccepted = false;
    }

    /**
     * After a processed scan the next scan asks no question already answered.
     */
    public void actionAfterProcessScan() {
        // Only the accepted answer is cleared. The message and warning type stay until reset.
        warningAccepted = false;
    }

    /**
     * The item of the smart barcode scanned, null before a scan.
     */
    public UniqueItemNonPool getUi() {
        // Null-safe: null until a scan has set routeReturnsPO.
        return routeReturnsPO != null ? routeReturnsPO.getUniqueItemNonPool() : null;
    }

    public RouteReturnsPO getRouteReturnsPO() {
        return routeReturnsPO;
    }

    public void setRouteReturnsPO(RouteReturnsPO routeReturnsPO) {
        this.routeReturnsPO = routeReturnsPO;
    }

    public boolean isLabelPrinted() {
        return labelPrinted;
    }

    public void setLabelPrinted(boolean labelPrinted) {
        this.labelPrinted = labelPrinted;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public WarningTypes getWarningType() {
        return warningType;
    }

    public void setWarningType(WarningTypes warningType) {
        this.warningType = warningType;
    }

    public boolean isWarningAccepted() {
        return warningAccepted;
    }

    public void setWarningAccepted(boolean warningAccepted) {
        this.warningAccepted = warningAccepted;
    }

    @Override
    public IWebDialog getLicenseDialogCode() {
        // Every logged-in user may open this page.
        return WebDialog.Full_Access_Dialog;
    }
}
