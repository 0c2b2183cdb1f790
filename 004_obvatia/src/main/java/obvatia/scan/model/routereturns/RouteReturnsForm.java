package obvatia.scan.model.routereturns;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.RouteReturnsPO;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.scan.menu.WebDialog;
import obvatia.x.controller.scan.ITSScanController.WarningTypes;
import obvatia.x.model.GenericForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.Utils;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.primefaces.model.charts.ChartData;
import org.primefaces.model.charts.donut.DonutChartDataSet;
import org.primefaces.model.charts.donut.DonutChartModel;

/**
 * The route returns page: the route chosen (the current object) and its driving date, the item
 * last scanned with what the server found for it, the counters of the route and the question or
 * message shown to the user.
 */
@Named
@SessionScoped
public class RouteReturnsForm extends GenericForm<RouteControl> {

    private static final long serialVersionUID = 1L;

    /**
     * The date the route was chosen for, held apart from the route itself.
     */
    private Date drivingDate;

    private RouteReturnsPO routeReturnsPO;
    private RagReason ragReason;

    private int totalExpected;
    private int totalScanned;
    private List<String> displayedToScanProducts = new ArrayList<>();
    private DonutChartModel donutModel = new DonutChartModel();

    private String message;
    private WarningTypes warningType;
    private boolean warningAccepted;
    private boolean middleButtonsEnabled;

    /**
     * Forgets the item scanned and any question; the route and its counters stay.
     */
    public void reset() {
        // The route, its date, the counters, the donut and the rag reason are kept.
        routeReturnsPO = null;
        message = null;
        warningType = null;
        warningAccepted = false;
        middleButtonsEnabled = false;
    }

    /**
     * Back to no route chosen: the route, its date and counters are cleared as well.
     */
    public void reInitForm() {
        reset();
        // With no current object, refreshToScanProducts does nothing until a route is set again.
        setCurrentObject(null);
        drivingDate = null;
        ragReason = null;
        totalExpected = 0;
        totalScanned = 0;
        displayedToScanProducts = new ArrayList<>();
        // Redrawn after the counters are zeroed, so the donut shows 0 scanned and 0 to scan.
        updateDonutModels();
    }

    /**
     * A processed scan enables returning the item to stock or ragging it.
     */
    public void actionAfterProcessScan() {
        // The return-to-stock and rag buttons stay enabled until reset. The answered question is
        // cleared.
        middleButtonsEnabled = true;
        warningAccepted = false;
    }

    public void increaseScanned() {
        // Does not redraw the donut; call updateDonutModels afterwards.
        totalScanned++;
    }

    /**
     * Reads the products still to scan on the route from the server again.
     */
    public void refreshToScanProducts() {
        // With no route chosen, the previous list is kept.
        if (getCurrentObject() == null) {
            return;
        }
        try {
            displayedToScanProducts = Utils.getProxy().getBillingMgr().getDisplayedToScanProductsForRouteReturns(getCurrentObject().getID());
        } catch (ServerArchipelException e) {
            // On failure the exception is handed to ExceptionHandler and the previous list stays.
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * The donut of the route: items scanned and items still expected.
     */
    public void updateDonutModels() {
        DonutChartDataSet dataSet = new DonutChartDataSet();
        List<Number> values = new ArrayList<>();
        values.add(totalScanned);
        // Never negative. For example, 12 scanned of 10 expected gives slices of 12 and 0.
        values.add(Math.max(totalExpected - totalScanned, 0));
        dataSet.setData(values);
        List<String> colors = new ArrayList<>();
        // Colours and labels follow the order of the values: scanned first, then to scan.
        colors.add("rgb(75, 192, 192)");
        colors.add("rgb(201, 203, 207)");
        dataSet.setBackgroundColor(colors);
        ChartData data = new ChartData();
        data.addChartDataSet(dataSet);
        List<String> labels = new ArrayList<>();
        labels.add("Scanned");
        labels.add("To scan");
        data.setLabels(labels);
        // A new model each time, so the page gets a fresh object rather than an altered one.
        donutModel = new DonutChartModel();
        donutModel.setData(data);
    }

    /**
     * The item of the last scan: the unique item, or the ragged item when the server found one.
     */
    public IUniqueItem getScannedItem() {
        if (routeReturnsPO == null) {
            return null;
        }
        // When both are present, the unique item takes precedence over the ragged item.
        return routeReturnsPO.getUniqueItemNonPool() != null ? routeReturnsPO.getUniqueItemNonPool() : routeReturnsPO.getRaggedItem();
    }

    public String getPrimaryID() {
        if (getUi() != null) {
            return getUi().getPrimaryID();
        }
        // Same preference as getScannedItem. The result is null before a scan or when neither item
        // has been set.
        return getRaggedItem() != null ? getRaggedItem().getPrimaryID() : null;
    }

    /**
     * True when the last scan found an item known to the server.
     */
    public boolean hasValidItemID() {
        IUniqueItem item = getScannedItem();
        // Only an ID above 0 counts as known. An ID of 0 or below means the server did not find
        // the item.
        return item != null && item.getID() > 0;
    }

    /**
     * The customer of the scanned item, -1 without one.
     */
    public long getCustomerID() {
        IUniqueItem item = getScannedItem();
        // -1 when there is no scanned item or the item has no customer.
        return item != null && item.getCustomer() != null ? item.getCustomer().getID() : -1L;
    }

    public UniqueItemNonPool getUi() {
        return routeReturnsPO != null ? routeReturnsPO.getUniqueItemNonPool() : null;
    }

    public RaggedItem getRaggedItem() {
        return routeReturnsPO != null ? routeReturnsPO.getRaggedItem() : null;
    }

    public long getRouteTransactionID() {
        // -1 before any scan.
        return routeReturnsPO != null ? routeReturnsPO.getRouteTransactionId() : -1L;
    }

    public RouteReturnsPO getRouteReturnsPO() {
        return routeReturnsPO;
    }

    public void setRouteReturnsPO(RouteReturnsPO routeReturnsPO) {
        this.routeReturnsPO = routeReturnsPO;
    }

    public RagReason getRagReason() {
        return ragReason;
    }

    public void setRagReason(RagReason ragReason) {
        this.ragReason = ragReason;
    }

    public Date getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(Date drivingDate) {
        this.drivingDate = drivingDate;
    }

    public int getTotalExpected() {
        return totalExpected;
    }

    public void setTotalExpected(int totalExpected) {
        this.totalExpected = totalExpected;
    }

    public int getTotalScanned() {
        return totalScanned;
    }

    public void setTotalScanned(int totalScanned) {
        this.totalScanned = totalScanned;
    }

    public List<String> getDisplayedToScanProducts() {
        return displayedToScanProducts;
    }

    public void setDisplayedToScanProducts(List<String> displayedToScanProducts) {
        this.displayedToScanProducts = displayedToScanProducts;
    }

    public DonutChartModel getDonutModel() {
        return donutModel;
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

    public boolean isMiddleButtonsEnabled() {
        return middleButtonsEnabled;
    }

    public void setMiddleButtonsEnabled(boolean middleButtonsEnabled) {
        this.middleButtonsEnabled = middleButtonsEnabled;
    }

    @Override
    public IWebDialog getLicenseDialogCode() {
        return WebDialog.Full_Access_Dialog;
    }
}
