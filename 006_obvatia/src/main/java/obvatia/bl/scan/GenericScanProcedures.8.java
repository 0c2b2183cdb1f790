package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SortingColor;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWearerInventoryCredit;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDEmblemHistory;
import obvatia.dal.scan.PDScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

/**
 * GenericScanProcedures
 *
 * Base class for scanning procedures.
 */

public class GenericScanProcedures implements MethodObject {

    protected ABSResourceBundle res;
    protected BillingService billingService;

    //Persistence administrators
    protected PDScan pdScan;
    protected PDProduct pdProduct;
    protected PDProductListPerCustomer pdProductListPerCustomer;
    protected PDQualityGrade pdQualityGrade;
    protected PDDeliveryPoint pdDeliveryPoint;
    protected PDEmblemHistory pdEmblemHistory;
    protected PDGarmentSalesHistory pdGarmentSalesHistory;
    protected PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    protected PDWorkOrderLine pdWorkOrderLine;
    protected PDWearerInventoryCredit pdWearerInventoryCredit;
    protected PDCustomerProcessList pdCustomerProcessList;

    protected PlantProcess plantProcess;

    //set in setScanMode()
    protected int scanMode;
    protected String batchNumber;

    private List<SortingColor> sortingColors;
    private List<SortingColor> usedSortingColors;
    private SortingColor lastSortingColor;

    protected boolean hasSortingSupport;

    //set in setScanMode()
    protected GarmentBatch currentGarmentBatch;

    // used to read the system settings of the plant
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void createGarmentSalesHistoryForIssuedEmblem(UniqueItem uniqueItem, IssueHistory issueHistory, Customer customer,
            ReasonCode reasonCode, UniqueItemEmblem uie, EmblemHistory embHistory, long workOrderLineID) throws ServerArchipelException {

        if (systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
                "EMBLEMSONSALESNOTE") == 1) {
            if (issueHistory != null) {
                double woLineDiscount = getWoLineDiscount(workOrderLineID);
                WorkOrderLineEmblem wole = null;
                if (uie.getWOEmblemLineID() != -999) {
                    wole = new WorkOrderLineEmblem(uie.getWOEmblemLineID());
                    pdWorkOrderLineEmblem.loadInfo(wole);
                }

                Date today = Date.valueOf(LocalDate.now());
                int origin = getWOOriginForWorkOrderLine(wole);
                if (shouldCreateGarmentSalesHistoryForIssuedEmblem(issueHistory, customer, reasonCode, uie, wole, origin)) {
                    GarmentSalesHistory gsh = new GarmentSalesHistory();
                    gsh.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
                    gsh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(customer.getID(), issueHistory.getProduct().getID()));
                    gsh.setCustomer(issueHistory.getCustomer());
                    if (issueHistory.getDistributionPoint() != null) { //issued to a distribution point
                        gsh.setDepartment(issueHistory.getDistributionPoint().getDepartment());
                        gsh.setDistributionPoint(issueHistory.getDistributionPoint());
                    } else {    //issued to a wearer
                        gsh.setDepartment(issueHistory.getWearerEmployment().getDistributionPoint().getDepartment());
                        gsh.setDistributionPoint(issueHistory.getWearerEmployment().getDistributionPoint());
                    }
                    gsh.setWearerEmployment(issueHistory.getWearerEmployment());
                    gsh.setProduct(getProductForGarmentSalesHistoryEmblem(wole, uie.getEmblemTemplateLine()));
                    //size is mandatory in garment sales history -> first from emblem issue line, second from template line
                    if (wole != null && wole.getSizeDefinition() != null) {
                        gsh.setSizeDefinition(wole.getSizeDefinition());
                    } else {
                        gsh.setSizeDefinition(uie.getEmblemTemplateLine().getSizeDefinition());
                    }
                    gsh.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
                    gsh.setUniqueItem(uniqueItem);
                    gsh.setSalesdate(Timestamp.valueOf(LocalDateTime.now()));

                    //------------------------------------------------
                    // origin 6 (automatic sales): the sales price comes
                    // from the work order line emblem
                    if (wole != null && origin == 6) {
                        gsh.setSalesPrice(wole.getSalesPrice());
                        gsh.setStatus(1);
                    } else {
                        gsh.setSalesPrice(0.0);
                        gsh.setStatus(reasonCode.isChargeEmblem() ? issueHistory.getIssueStatus() : 1);
                    }

                    gsh.setYear(ABSDateUtils.getYearNumber(today));
                    gsh.setWeek(ABSDateUtils.getWeekNumber(today));
                    gsh.setDay(ABSDateUtils.getABSDayOfWeek(today));
                    gsh.setCurrency(customer.getCurrency());
                    gsh.setQuantity((int) uie.getQuantity());
                    if (uniqueItem != null) {
                        gsh.setPrimaryID(uniqueItem.getPrimaryID());
                    }

                    if (wole != null && gsh.getSalesPrice() > 0) {
                        double netSalesPrice = ABSNumberUtils.round(wole.getSalesPrice()
                                * ((100.0 - woLineDiscount) / 100.0), customer.getCurrency().getDecimals());
                        gsh.setAmount(ABSNumberUtils.round(uie.getQuantity() * netSalesPrice, customer.getCurrency().getInvoiceAmountDecimals()));
                    }
                    gsh.setStockRoom(uie.getReturnStockRoom());
                    gsh.setReasonCode(reasonCode);
                    if (origin > 0) {
                        gsh.setDiscountPercentage(woLineDiscount);
                    }
                    gsh.setWorkOrderLineEmblem(wole);
                    if (hasTradeSalesWearer()) {
                        if (wole != null && wole.getWorkOrderLine() != null) {
                            pdWorkOrderLine.loadInfo(wole.getWorkOrderLine());
                            gsh.setSalesWearer(wole.getWorkOrderLine().getSalesWearer());
                        }
                    }
                    pdGarmentSalesHistory.create(gsh);

                    embHistory.setGarmentSalesHistory(gsh);
                    pdEmblemHistory.store(embHistory);
                }
            }
        }
    }

    private int getWOOriginForWorkOrderLine(WorkOrderLineEmblem wole) throws ServerArchipelException {
        return wole != null && wole.getWorkOrderLine() != null
                ? pdWorkOrderLine.getParentOrigin(wole.getWorkOrderLine().getID()) : 0;
    }

    private Product getProductForGarmentSalesHistoryEmblem(WorkOrderLineEmblem wole, EmblemTemplateLine emblTempLine) throws ServerArchipelException {
        if (wole != null && wole.getProduct() != null) {
            return wole.getProduct();
        } else if (emblTempLine != null && emblTempLine.getProduct() != null) {
            return emblTempLine.getProduct();
        } else if (wole != null) {
            long productID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "PRODUCT_LINK_ID", wole.getWorkOrderLine().getID());
            return new Product(productID);
        } else {
            return null;
        }
    }

    private boolean shouldCreateGarmentSalesHistoryForIssuedEmblem(IssueHistory issueHistory, Customer customer, ReasonCode reasonCode,
            UniqueItemEmblem uie, WorkOrderLineEmblem wole, int origin) throws ServerArchipelException {
        return ((wole != null && wole.getProduct() != null && wole.getSizeDefinition() != null) || uie.getEmblemTemplateLine() != null) && //we need a product and size for garment sales history.
                (origin == 6  //Automatic sales
                || reasonCode.getInventoryTrigger() == 9
                || pdProductListPerCustomer.isAutomaticSales(customer.getID(),
                        issueHistory.getProduct().getID(), issueHistory.getSizeDefinition().getID(), Date.valueOf(LocalDate.now())));
    }

    private double getWoLineDiscount(long workOrderLineID) throws ServerArchipelException {
        double woLineDiscount = 0.0;
        if (workOrderLineID > 0) {
            try {
                //take the percentage from the order.
                woLineDiscount = Double.parseDouble(HelperService.getObjectByCode("WORKORDERLINE", "DISCOUNTPERCENTAGE", 1,
                        new String[]{"WORKORDERLINE_ID"}, new Long[]{workOrderLineID}).toString());
            } catch (NumberFormatException ex) {
                woLineDiscount = 0.0;
            }
        }
        return woLineDiscount;
    }

    public void initializerEmbroideryLettering(UniqueItemEmblem uie, EmblemTemplateLine etl) {
        if (uie != null && etl != null) {
            if (etl.isEmbroideryLettering()) {
                uie.setEmbroideryLettering(etl.isEmbroideryLettering());
                uie.setEmbroideryLetteringLine1(etl.getEmbroideryLetteringLine1());
                uie.setEmbroideryLetteringLine2(etl.getEmbroideryLetteringLine2());
                uie.setEmbroideryLetteringLine3(etl.getEmbroideryLetteringLine3());
            }
        }
    }

    protected boolean isFirstIssuePerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        try {
            long issueID = HelperService.getIDByCode("ISSUEHISTORY", "WEAREREMPLOYMENT_LINK_ID",
                    "ISSUEHISTORY_ID", wearerEmploymentID);
            return issueID <= 0; // no issue history found for this employment
        } catch (ServerArchipelException ex) {
            return true;
        }
    }

    protected double getInscanMaxBatchWeight() throws ServerArchipelException {
        try {
            return systemSettingsAndModulesMgr.
                    getFloatSettingValue(plantProcess == null
                            ? getSession().getCurrentBusinessUnit().getPlant()
                            : plantProcess.getPlant(), "INSCANMAXBATCHWEIGHT"
                    ).floatValue();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
                    res.getString("Error_getting1") + " INSCANMAXBATCHWEIGHT " + res.getString("systemsetting_"), false, true);
            return 0.0;
        }
    }

    //----------------------------------------------------------------------
    // setScanMode - tells the scan procedure in which scanmode it operates
    //----------------------------------------------------------------------
    public void setScanMode(int scanMode, String batchNumber, PersistentObject po) {
        this.scanMode = scanMode;
        this.batchNumber = batchNumber;
        if (po instanceof GarmentBatch) {
            currentGarmentBatch = (GarmentBatch) po;
        }
    }

    public GarmentBatch getCurrentGarmentBatch() {
        return currentGarmentBatch;
    }

    //-------------------------
    // getSortStringForUI
    //--------------------------
    public String getSortStringForUI(UniqueItemNonPool uinp) throws ScanException {
        //----------------------------------
        // customer sorting
        // 0: none
        // 1: on department
        // 2: on delivery point
        // 3: on locker
        // 4: on wearer
        // 5: on product+size
        // 6: on product
        // 7: on size
        //-----------------------------------
        switch (uinp.getCustomer().getGarmentBatchSorting()) {
            case 0:
                return null; // no sorting
            case 1: //Department

                return ABSStringUtils.LeftPad(Long.toString(uinp.getWearerEmployment().getDistributionPoint().
                        getDepartment().
                        getNumber()), 24);
            case 2:
                if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
                    try {
                        pdDeliveryPoint.loadInfo(uinp.getWearerEmployment().getDeliveryPoint());
                    } catch (ServerArchipelException ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    }
                }
                return uinp.getWearerEmployment().getDeliveryPoint().getCode();
            case 3:
                if (uinp.getWearerEmployment().getLocker() == null) {
                    throw new ScanException(res.getString("errorScanCannotBeProcessed_SortingCriteriaNotValid"));
                }

                if (uinp.getWearerEmployment().getLocker().getDeliveryPoint() != null) {
                    try {
                        pdDeliveryPoint.loadInfo(uinp.getWearerEmployment().getLocker().getDeliveryPoint());

                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                }
                return ABSStringUtils.RightPad(uinp.getWearerEmployment().getLocker().getDeliveryPoint() != null ? uinp.getWearerEmployment().getLocker().getDeliveryPoint().getCode() : "", 6, ' ')
                        + ABSStringUtils.RightPad(uinp.getWearerEmployment().getLocker().getBank(), 6, ' ')
                        + ABSStringUtils.RightPad(uinp.getWearerEmployment().getLocker().getLocker(), 6, ' ');

            case 4:
                return ABSStringUtils.LeftPad(Long.toString(uinp.getWearerEmployment().getWearer().getWearerNumber()), 24);
            case 5:
                return ABSStringUtils.RightPad(uinp.getProduct().getCode(), 12, ' ') + ABSStringUtils.RightPad(uinp.getSizeDefinition().getCode(), 12, ' ');
            case 6:
                return uinp.getProduct().getCode();
            case 7:
                return uinp.getSizeDefinition().getCode();
            default:
                return null; // no sorting
        }
    }

    private String getSortStringFromDB(long custID, long uiID, long rsID) throws ServerArchipelException {
        return pdScan.getSortStringFromDB(custID, uiID, rsID, hasSortingSupport);
    }

    public String determineSortString(Customer customer, UniqueItem uniqueItem, RouteStop rs) throws ServerArchipelException {
        return getSortStringFromDB(customer.getID(), uniqueItem.getID(), rs.getID());
    }

    protected void writeToLog(OutputStreamWriter log, String text) throws IOException {
        log.write(text + "\r\n");
        log.flush();
    }

    public int getWeeksLossGracePeriod() throws ServerArchipelException {
        try {
            return systemSettingsAndModulesMgr.
                    getIntSettingValue(plantProcess == null
                            ? getSession().getCurrentBusinessUnit().getPlant()
                            : plantProcess.getPlant(), "WEEKSLOSSGRACEPERIOD"
                    );
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
                    res.getString("Error_getting1") + " WEEKSLOSSGRACEPERIOD " + res.getString("systemsetting_"), false, true);
            return 0;
        }
    }

    /**
     * Returns true if the loss charge inventory type is based on maximum number
     * of uniqueItems per wearer inventory record
     *
     * @return true if the LOSSCHARGEINVENTORYTYPE setting is 2
     */
    public boolean isLossChargeInventoryTypeBasedOnMax() throws ServerArchipelException {
        int ssLOSSCHARGEINVENTORYTYPE = 0;

        try {
            ssLOSSCHARGEINVENTORYTYPE = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null
                    ? getSession().getCurrentBusinessUnit().getPlant()
                    : plantProcess.getPlant(), "LOSSCHARGEINVENTORYTYPE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
                    res.getString("Error_getting1") + " LOSSCHARGEINVENTORYTYPE " + res.getString("systemsetting_"), false, true);
        }
        return ssLOSSCHARGEINVENTORYTYPE == 2;
    }

    /**
     * Create or update wearer inventory credit
     *
     * @param ui UniqueItem
     * @param wi WearerInventory
     * @param freeExtraItem True if extra can be given for free, false otherwise
     * @param qty Quantity
     * @param freeItems Number of free items
     * @return ID of the wearer inventory credit
     */
    protected long createUpdateWearerInventoryCredit(UniqueItem ui, WearerInventory wi, boolean freeExtraItem, int qty, int freeItems) throws
            ServerArchipelException {
        if (isLossChargeInventoryTypeBasedOnMax()) {
            freeItems = 0;
        }

        double amount = 0.0;
        InvoiceLineProduct invLine = new InvoiceLineProduct(0);

        if (!freeExtraItem) {
            double invAmount = 0.0;
            //--------------------
            // if the unique item exists then check if the invoiceline belongs with it
            // If not fallback to the wearerinventory.lossCharge
            //--------------------
            if (ui != null && ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine() != null
                    && ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine().getID() != 0) {
                invLine = ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
                //--------------------------------------------------
                // load the invoiceline from the database
                //---------------------------------------------------
                if (invLine.getID() > 0) {
                    try {
                        invLine = (InvoiceLineProduct) billingService.getInvoiceLine(invLine.getID());
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        invLine.setID(0);
                    }
                }
            }

            //--------------------------------------------------
            // if uniqueItem.lossCharge does not exist then fallback
            // to the wearerinventory.lossCharge
            //--------------------------------------------------
            if (invLine.getID() == 0 && wi.getLossChargeInvoiceLine() != null
                    && wi.getLossChargeInvoiceLine().getID() != 0) {
                invLine = wi.getLossChargeInvoiceLine();

                //--------------------
                // load the invoiceline from the database
                //---------------------
                try {
                    invLine = (InvoiceLineProduct) billingService.getInvoiceLine(invLine.getID());
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    invLine.setID(0);
                }
            }
            boolean existsWearerInventoryCredit = isLossChargeInventoryTypeBasedOnMax()
                    ? pdWearerInventoryCredit.isNoOfReturnedItemsHigherThanNoOfBilledItemsPerWI(wi.getID(), invLine.getID(), invLine.getBilledQty())
                    : false;

            if (invLine.getID() > 0 && !existsWearerInventoryCredit) {
                if (invLine.getAdjustmentReason() != null) {
                    invAmount = invLine.getAdjustmentAmount();
                } else {
                    invAmount = invLine.getAmount();
                }

                amount = invLine.getPrice() * (qty - freeItems) / invLine.getPriceFactor();
            } // else there is no credit available
        }

        //Do not create a wearerinventorycredit for an invoiceline without amount
        if (invLine.getID() > 0 && invLine.getAmount() == 0.0) {
            return 0L;
        }

        WearerInventoryCredit wic = null;

        if (invLine.getID() > 0) {
            wic = pdWearerInventoryCredit.getWearerInventoryCredit(wi.getID(), Date.valueOf(LocalDate.now()), invLine.getID());
        }

        if (wic != null) {
            wic.setQuantity(wic.getQuantity() + qty);
            wic.setAmount(wic.getAmount() + amount);
            pdWearerInventoryCredit.store(wic);
        } else {
            wic = new WearerInventoryCredit();
            wic.setWearerInventoryID(wi.getID());
            wic.setQuantity(qty);
            wic.setAmount(amount);
            wic.setReturnDate(Date.valueOf(LocalDate.now()));
            wic.setInvoiceHeader(null);
            if (invLine.getID() > 0) {
                wic.setLossChargeInvoiceLine(invLine);
            } else {
                wic.setLossChargeInvoiceLine(null);
            }
            pdWearerInventoryCredit.create(wic);
        }

        return wic.getID();
    }

    //----------------------------
    // getFirstFreeSortingColor -
    //---------------------------
    protected SortingColor getFirstFreeSortingColor(PersistentObject po, boolean bCreateOrStore) {
        if (sortingColors == null) {
            return null;
        }

        SortingColor sc;
        Iterator it = sortingColors.iterator();
        while (it.hasNext()) {
            sc = (SortingColor) it.next();
            if (!usedSortingColors.contains(sc)) {
                usedSortingColors.add(sc);
                //skip colors that already exist for this workstation
                try {
                    ((CustomerProcessList) po).setSortingcolor(sc);
                    if (pdCustomerProcessList.existsColorPerWorkstation(po, bCreateOrStore)) {
                        continue;
                    }
                    return sc;
                } catch (Exception e) {

                }
            }
        }
        return null;
    }

    //----------------------
    // getLastSortingColor -
    //----------------------
    public SortingColor getLastSortingColor(Department dep) {
        try {
            synchronizeSortingColorsForBatchJob();
            CustomerProcessList cpl = pdCustomerProcessList.getCustomerProcessList(dep.getID());
            if (cpl != null) {
                lastSortingColor = cpl.getSortingcolor();

                if (lastSortingColor != null) {
                    int index = sortingColors.indexOf(cpl.getSortingcolor());
                    if (index >= 0) {
                        lastSortingColor = sortingColors.get(index);
                    } else {
                        lastSortingColor = null;
                    }

                }
            }

            if (lastSortingColor == null && this.usedSortingColors != null && !this.usedSortingColors.isEmpty()) {
                this.lastSortingColor = this.usedSortingColors.get(0);
            }

            return lastSortingColor;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing scan procedures !");
            return null;
        }
    }

    //----------------------
    // getLastSortingColor -
    //----------------------
    public SortingColor getLastSortingColor() {
        //-----------------------
        // if no lastSortingColor
        // then the first used color is taken
        //-----------------------
        if (this.lastSortingColor == null && this.usedSortingColors != null && !this.usedSortingColors.isEmpty()) {
            this.lastSortingColor = this.usedSortingColors.get(0);
        }
        return this.lastSortingColor;
    }

    //------------------
    // releaseColor
    //-------------------
    public void releaseColor(SortingColor color) {
        if (color != null) {
            usedSortingColors.remove(color);
        }
    }

    //----------------------------
    // removeUsedColor
    //---------------------------
    public void removeUsedColor(SortingColor color) {
        if (color != null && usedSortingColors != null) {
            usedSortingColors.remove(color);
        }
    }

    public void createBatchJobContentAndCpl(Department dep, Date date) throws ServerArchipelException {
        createBatchJobContentAndCpl(dep, date, null, false, -1, null);
    }
}
