package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDLossChargeMonitor;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

    private String checkStopWhenUpdateInvoiceHeaderRouteControl(long statusIdSettled, InvoiceHeader invoiceHeader, Stop stop) {
        String errorMsg = null;
        // A settled invoice yields a message, but a stop with status 1 or 2 overwrites it, so at
        // most one message is returned; null means no problem was found.
        if (invoiceHeader.getStatus().getID() == statusIdSettled) {
            errorMsg = getResourceBundle().getString("msgInvoice") + " "
                    + invoiceHeader.getInvoiceNumber() + " "
                    + "is already settled. "
                    + getResourceBundle().getString("msgBilling10") + ". ";

        }
        if (stop != null) {
            if (stop.getStatus() == 1) {
                errorMsg = getResourceBundle().getString("msgInvoice") + " "
                        + invoiceHeader.getInvoiceNumber() + " "
                        + getResourceBundle().getString("msgNotAssigned") + " "
                        + getResourceBundle().getString("msgBilling10") + ". " + getResourceBundle().getString("msgBilling1");
            } else if (stop.getStatus() == 2) {
                // Status 2 reads the route and driving date through getMoveToStop, so a stop in
                // this status must have a move-to stop with a route control.
                errorMsg = getResourceBundle().getString("msgInvoice") + " "
                        + invoiceHeader.getInvoiceNumber() + " "
                        + getResourceBundle().getString("msgNotAssigned") + " "
                        + getResourceBundle().getString("msgBilling2") + " "
                        + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
                        + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
                        + getResourceBundle().getString("msgBilling3") + " "
                        + String.valueOf(stop.getMoveToStop().getRouteControl().getDrivingDate()) + " . "
                        + getResourceBundle().getString("msgBilling8");
            }
        }
        return errorMsg;
    }

    private long getPackingNoteIdForInvoiceHeaderAndSpecialOrder(InvoiceHeader invoiceHeader) {
        long packingNoteID = 0;
        try {
            // Origin 5 selects the packing note tied to the special order; any lookup failure is
            // swallowed and reported as 0.
            packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
        } catch (Exception e) {
        }
        return packingNoteID;
    }

    /**
     * Two different invoices of the same customer count as a split-up pair only if the first one
     * has no parent, both carry a non-empty split-up code, and both cover exactly the same start
     * and end dates.
     */
    protected boolean isSplitUpInvoice(InvoiceHeader ih, InvoiceHeader ih1) {
        return ih.getID() != ih1.getID()
                && ih.getCustomer().getID() == ih1.getCustomer().getID()
                && ih.getParentInvoiceHeaderID() <= 0
                && ih.getSplitUpCode() != null
                && !ih.getSplitUpCode().isEmpty()
                && ih1.getSplitUpCode() != null
                && !ih1.getSplitUpCode().isEmpty()
                && ABSDateUtils.compareSQLDates(ih.getStartDate(), ih1.getStartDate()) == 0
                && ABSDateUtils.compareSQLDates(ih.getEndDate(), ih1.getEndDate()) == 0;
    }

    /**
     * With BOOKKEEPINGSYSTEM 1, returns the IDs of parent transactions that still have children,
     * plus a 0 marker when children were selected without their parent; returns null in every
     * other case, including the other bookkeeping system and an empty result. Returns an empty
     * list only for null input.
     */
    protected ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        if (transactions == null) {
            return new ArrayList();
        }
        int bookKeepingSystem = systemSettingsAndModulesMgr.getIntSettingValue("BOOKKEEPINGSYSTEM");
        if (bookKeepingSystem == 1) {
            ArrayList all = new ArrayList();
            ArrayList childs = new ArrayList();
            ArrayList selectedChilds = new ArrayList();
            ArrayList allChilds = new ArrayList();
            Iterator it = transactions.iterator();
            ARTransaction a = null;
            ARTransaction c = null;
            while (it.hasNext()) {
                a = (ARTransaction) it.next();
                pdARTransaction.loadInfo(a);
                // A transaction whose parent is itself is a parent; one with a different parent is
                // a child; one with no parent is a stand-alone transaction and is reset directly.
                if (a.getParentARTransaction() != null) {
                    if (a.getParentARTransaction().getID() == a.getID()) {
                        //This is a parent transaction
                        childs = pdARTransaction.getAllChildTransactions(a.getID(), 0);
                        if (childs == null || childs.isEmpty()) { //A parent without children
                            all.add(a);
                            childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
                            if (childs == null) {
                                childs = new ArrayList();
                            }
                            Iterator itC = childs.iterator();
                            while (itC.hasNext()) {
                                c = (ARTransaction) itC.next();
                                // Children of a parent without remaining children are reset
                                // together with it, and are remembered so an explicitly selected
                                // copy of them is not reported again.
                                all.add(new ARTransaction(c.getID()));
                                allChilds.add(new ARTransaction(c.getID()));
                            }
                        } else { //A parent that has children
                            result.add(a.getID());
                            childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
                            if (childs == null) {
                                childs = new ArrayList();
                            }
                            Iterator itC = childs.iterator();
                            while (itC.hasNext()) {
                                c = (ARTransaction) itC.next();
                                allChilds.add(new ARTransaction(c.getID()));
                            }
                        }
                    } else {
                        //This is a child transaction
                        selectedChilds.add(a.getID());
                    }
                } else {
                    all.add(a);
                }
            }
            // Children whose parent is also in the selection are dropped here, so only children
            // picked independently of their parent raise the 0 marker. contains relies on
            // ARTransaction equality by ID, since fresh instances are compared.
            it = selectedChilds.iterator();
            long id = 0;
            while (it.hasNext()) {
                id = (Long) it.next();
                a = new ARTransaction(id);
                if (allChilds.contains(a)) {
                    it.remove();
                }
            }
            if (selectedChilds != null && !selectedChilds.isEmpty()) {
                result.add(0L); //This parameter indicates the fact that transactions have been selected independently from their parents
            }
            // Only the stand-alone transactions and the childless parents with their children are
            // reset; parents that still have children are only reported back in the result.
            pdARTransaction.resetExportedFlag(all, false);
        } else {
            pdARTransaction.resetExportedFlag(transactions, true);
            result = null;
        }
        if (result != null && result.isEmpty()) {
            result = null;
        }
        return result;
    }
    private PDRouteControl pdRouteControl;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDARTransaction pdARTransaction;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDPlant pdPlant;
    private PDPackingNote pdPackingNote;
    private PDCurrency pdCurrency;
    private PDLossChargeMonitor pdLossChargeMonitor;
    private ServerSessionMgr serverSessionMgr;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public static void addToLog(FileWriter fw, String message) throws IOException {
        fw.write(message + "\r\n");
    }

    public static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
        try {
            if (proxyPL != null) {
                if (error) {
                    proxyPL.setErrorMessage(message);
                } else {
                    proxyPL.setMessage(message);
                }
            }
            addToLog(fw, message);
        } catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to invoice log");
        }
    }

    public static void closeLog(FileWriter logProcessing) {
        try {
            if (logProcessing != null) {
                logProcessing.close();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing log files");
        }
    }

    public static File createLogFile(String fileName) {
        // The timestamp is at minute resolution, e.g. "inv" becomes "inv_20240131_14h05.log", so
        // two runs in the same minute share one file name.
        fileName = fileName + "_" + DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()) + ".log";
        String folder = null;
        // Without a configured log folder, the INVOICE folder is resolved against the working
        // directory.
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
        } else {
            folder = "INVOICE";
        }
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /*
     * Checks whether all packing note lines belong to the same invoice header.
     */
    public boolean checkInvoiceHeader(List pnlLines) {
        if (pnlLines != null && !pnlLines.isEmpty()) {
            Iterator it = pnlLines.iterator();
            InvoiceHeader ih = ((PackingNoteLine) it.next()).getInvoiceHeader();
            if (ih == null) {
                return false;
            }
            long prevLineInvoiceID = ih.getID();
            long lineInvoiceID;
            while (it.hasNext()) {
                lineInvoiceID = ((PackingNoteLine) it.next()).getInvoiceHeader().getID();
                if (prevLineInvoiceID != lineInvoiceID) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public String formatStringWithNewLine(String s) {
        StringBuilder result = new StringBuilder("");
        // Splits on a literal backslash followed by n, not on a real newline, and rejoins with
        // CRLF.
        for (String line : s.split("\\\\n")) {
            ABSStringUtils.concatenateStringsToStringBuilder(result, line, "\r\n");
        }
        return result.toString();
    }

    public boolean isUNDERUSEPerWeek() throws ServerArchipelException {
        int underuseMethod = systemSettingsAndModulesMgr.getIntSettingValue("UNDERUSEMETHOD");
        boolean hasUnderUseModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE);
        // Weekly underuse needs both the UNDERUSE module and UNDERUSEMETHOD 2.
        return hasUnderUseModule && underuseMethod == 2;
    }

    public Session makeDummySession(BusinessUnit businessUnit) throws ServerArchipelException {
        Session ds = serverSessionMgr.createDummySession(businessUnit.getPlant());
        ds.setBusinessUnit(businessUnit);
        return ds;
    }

    public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
            proxyPL.setErrorMessage(message);
        }
        if (fw != null) {
            // Priorities used here are 1 for information, 2 for warnings and 3 for errors; -1 is
            // used for plain log lines.
            addToLog(fw, message, 3);
        }
    }

    public void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
            proxyPL.setWarningMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 2);
        }
    }

    public void addToLog(ScheduledProcessLogFile fw, String message) {
        addToLog(fw, message, -1);
    }

    public void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
        // The message always goes to the application log, even if writing to the process log file
        // fails.
        logger.info(message);
        try {
            fw.addMessageLinePlusNewLine(message, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 1);
        }
    }
    
    public RouteControl getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate) throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        // The route control is found by route ID together with driving date; the found ID is then
        // loaded with its plant and currency.
        long rcID = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID", routeID, "DRIVINGDATE", deliveryDate);
        return getRouteControlForSettlementForm(rcID);
    }
    
    public RouteControl getRouteControlForSettlementForm(long rcID) throws ServerArchipelException {
        RouteControl routecontrol = new RouteControl(rcID);
        pdRouteControl.load(routecontrol);
        pdPlant.load(routecontrol.getPlant());
        pdCurrency.load(routecontrol.getPlant().getCountry().getDefaultCurrency());
        // fillRouteControlTotalAmountsFromInvoiceHeader may return another instance, so the result
        // must be reassigned before the totals are copied onto it.
        routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routecontrol);
        routecontrol.setTotalCodPlusAdj(routecontrol.getSumInvoicesTotalCODPlusAdj());
        routecontrol.setTotalCodMinusAdj(routecontrol.getSumInvoicesTotalCODMinusAdj());
        routecontrol.setTotalCodPayThisAmnt(routecontrol.getSumInvoicesCODPayThisAmnt());
        routecontrol.setTotalChargePayThisAmnt(routecontrol.getSumInvoicesChargePayThisAmnt());
        routecontrol.setTotalChargeCollections(routecontrol.getSumInvoicesTotalChargeCollections());
        routecontrol.setTotalCodUndelivered(routecontrol.getSumInvoicesTotalCODUndelivered());
        routecontrol.setTotalCodDelayed(routecontrol.getSumInvoicesTotalCODDelayed());
        return routecontrol;
    }
    
    public List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(SelectionCriteria sc) throws ServerArchipelException {
        Map<InvoiceLineProduct, DTOLossChargesMonitor> invoiceLinesWithDTO = filteredInvoiceLinesForLossChargesMonitor(sc);
        Map<WearerInventory, List<InvoiceLineProduct>> allWearerInventories = new HashMap<>();
        // With no matching invoice lines, the wearer inventory lookup is skipped and an empty list
        // is returned.
        if (!invoiceLinesWithDTO.isEmpty()) {
            allWearerInventories = getAllWearerInventories(invoiceLinesWithDTO.keySet(), new ArrayList<>(invoiceLinesWithDTO.values()));
        }
        List<DTOLossChargesMonitor> lossChargesMonitorResultList = new ArrayList<>();
        for (Map.Entry<WearerInventory, List<InvoiceLineProduct>> entry : allWearerInventories.entrySet()) {
            WearerInventory wearerInv = entry.getKey();
            DTOLossChargesMonitor lcmWearerInv;
            List<InvoiceLineProduct> invLineList = entry.getValue();
            for (InvoiceLineProduct invLine : invLineList) {
                // One DTO object is shared per invoice line, so an invoice line matched by several
                // wearer inventories has that same DTO set and added several times; the last
                // wearer inventory's values win on every copy.
                lcmWearerInv = invoiceLinesWithDTO.get(invLine);
                lcmWearerInv.setID(wearerInv.getID());
                lcmWearerInv.setTypeOfLoss((int) invLine.getInvoiceLineSubType());
                lcmWearerInv.setLossDate(getLossDate(wearerInv, invLine));
                lcmWearerInv.setWearerNumber(wearerInv.getWearerEmployment().getWearer().getWearerNumber());
                lcmWearerInv.setWearerName(wearerInv.getWearerEmployment().getWearer().getFullName());
                lcmWearerInv.setQuantity(calculateLossQuantity(wearerInv, invLine));
                lcmWearerInv.setLossPrice(invLine.getPrice());
                // Total value is quantity times loss price, e.g. 4 items at 12.50 give 50.00.
                lcmWearerInv.setTotalValue(lcmWearerInv.getQuantity() * lcmWearerInv.getLossPrice());
                lcmWearerInv.setInvoiceLineID(invLine.getID());
                lossChargesMonitorResultList.add(lcmWearerInv);
            }
        }
        return lossChargesMonitorResultList;
    }
    
    private int calculateLossQuantity(WearerInventory wearerInv, InvoiceLineProduct invLine) throws ServerArchipelException {
        int foundQty = 0;
        // dateInActive after the header's end date counts only items flagged with the automatic
        // flag for this line's subtype; before it, the whole circulating inventory counts; an
        // equal date leaves foundQty at 0 and falls through to the billed quantity.
        if (ABSDateUtils.compareSQLDates(wearerInv.getDateInActive(), invLine.getInvoiceHeader().getEndDate()) == 1) {
            int flag = LossChargesService.getAutomaticFlag((int) invLine.getInvoiceLineSubType());
            foundQty = getBean(LossChargesService.class).getQtyOfFlaggedItems(wearerInv.getID(), flag);
        } else if (ABSDateUtils.compareSQLDates(wearerInv.getDateInActive(), invLine.getInvoiceHeader().getEndDate()) == -1) {
            foundQty = wearerInv.getCircInventory();
        }
        if (foundQty > 0) {
            // Adjustment billed quantity is negative on non-credit lines, so its negation is the
            // billed amount. With foundQty 3 and an adjustment of -5 the found 3 is used; with
            // foundQty 7 and an adjustment of -5 the result is capped at 5.
            if (invLine.isFullCreditAmount() || (!invLine.isCredit() && foundQty < -invLine.getAdjustmentBilledQty())) {
                return foundQty;
            } else if (!invLine.isCredit() && foundQty >= -invLine.getAdjustmentBilledQty()) {
                return (int) -invLine.getAdjustmentBilledQty();
            }
        }
        // Otherwise fall back to the quantity billed on the invoice line
        return invLine.isCredit() ? (int) invLine.getBilledQty() : (int) -invLine.getAdjustmentBilledQty();
    }
    
    private Date getLossDate(WearerInventory wearerInv, InvoiceLineProduct invLine) {
        // The loss date depends on the line subtype; unknown subtypes use the invoice date.
        switch ((int) invLine.getInvoiceLineSubType()) {
            case 33:
                return invLine.getProductListPerCustomer().getDateInactive();
            case 34:
                return wearerInv.getDateInActive();
            case 35:
                return wearerInv.getWearerEmployment().getWearer().getDateInactive();
            case 36:
                return wearerInv.getDummyFlagStartDate();
            case 39:
                return wearerInv.getDummyFlagDecreaseStartDate();
            default:
                return invLine.getInvoiceHeader().getInvoiceDate();
        }
    }
    
    private Map<InvoiceLineProduct, DTOLossChargesMonitor> filteredInvoiceLinesForLossChargesMonitor(SelectionCriteria sc)
            throws ServerArchipelException {
        long customerIdFromFilter = -1;
        long buIDFromFilter = -1;
        long depotIdFromFilter = -1;
        long routeNumberFromFilter = -1;
        long plantNumberFromFilter = -1;
        SelectionCriteria.ConditionObject coCustomer = sc.getConditionForField("FILTER_ON_CUSTOMER");
        SelectionCriteria.ConditionObject coBusinessUnit = sc.getConditionForField("FILTER_ON_BUSINESS_UNIT");
        SelectionCriteria.ConditionObject coDepot = sc.getConditionForField("FILTER_ON_DEPOT");
        SelectionCriteria.ConditionObject coRoute = sc.getConditionForField("FILTER_ON_ROUTE");
        SelectionCriteria.ConditionObject coPlant = sc.getConditionForField("FILTER_ON_PLANT");
        if (coCustomer != null) {
            // Filters that are absent stay at -1 for the query. A value that is not numeric throws
            // NumberFormatException.
            customerIdFromFilter = Long.parseLong(String.valueOf((Object) coCustomer.getValue()));
        }
        if (coBusinessUnit != null) {
            buIDFromFilter = Long.parseLong(String.valueOf((Object) coBusinessUnit.getValue()));
        }
        if (coDepot != null) {
            depotIdFromFilter = Long.parseLong(String.valueOf((Object) coDepot.getValue()));
        }
        if (coRoute != null) {
            routeNumberFromFilter = Integer.parseInt(String.valueOf((Object) coRoute.getValue()));
        }
        if (coPlant != null) {
            plantNumberFromFilter = Long.parseLong(String.valueOf((Object) coPlant.getValue()));
        }
        return pdLossChargeMonitor.getInvLinesForLossChargesMonitor(plantNumberFromFilter, depotIdFromFilter, routeNumberFromFilter, buIDFromFilter, customerIdFromFilter);
    }
    
    private Map<WearerInventory, List<InvoiceLineProduct>> getAllWearerInventories(Set<InvoiceLineProduct> invoiceLineSet, ArrayList<DTOLossChargesMonitor> dtoList)
            throws ServerArchipelException {
        // CHARGELOSSUSINGSTAY 1 switches both wearer inventory queries to the stay-based variant.
        int chargeLossUsingStay = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSUSINGSTAY");
        Map<WearerInventory, List<InvoiceLineProduct>> allWearerInventories = new HashMap<>();
        // Group InvoiceLineProduct per customer
        Map<Long, List<InvoiceLineProduct>> invLinesPerCustomer = invoiceLineSet.stream().collect(Collectors.groupingBy(ilp -> ilp.getInvoiceHeader().getCustomer().getID()));
        // Create list of customerIDs for query
        List<Long> customerIDs = new ArrayList<>();
        getListOfCustomerIDs(dtoList, invLinesPerCustomer, customerIDs);
        // Query wearerinventories for all customers
        List<WearerInventory> listOfWearerInventoriesForAllCustomers = pdLossChargeMonitor.getOldWearerInvOrWithReplacedItemsToInvoiceForLossChargeMonitor(customerIDs, chargeLossUsingStay == 1);
        // Loop though invoice line products
        for (Map.Entry<Long, List<InvoiceLineProduct>> entry : invLinesPerCustomer.entrySet()) {
            long customerID = entry.getKey();
            // The first DTO found for the customer supplies the next billing date; without one, no
            // extra inventories are loaded for subtype 33 lines.
            DTOLossChargesMonitor invLineDTO = dtoList
                    .stream()
                    .filter(dto -> dto.getCustomerID() == customerID)
                    .findFirst()
                    .orElse(null);
            // Get correct wearerinventories for customer
            List<WearerInventory> listOfWearerInventoriesForCustomer = listOfWearerInventoriesForAllCustomers.stream()
                    .filter(w -> w.getWearerEmployment() != null && w.getWearerEmployment().getWearer() != null
                    && w.getWearerEmployment().getWearer().getCustomer() != null
                    && w.getWearerEmployment().getWearer().getCustomer().getID() == customerID)
                    .collect(Collectors.toList());
            for (InvoiceLineProduct ilp : entry.getValue()) {
                // Subtype 33 lines add further wearer inventories to the customer's list, and
                // these stay in the list for the customer's later lines.
                if (ilp.getInvoiceLineSubType() == 33L) {
                    if (invLineDTO != null) {
                        boolean allGarmentRentSecification = CustomerInvoiceGeneratorRouteControlUS.isAllGarmentRentSpecification(ilp.getInvoiceHeader().getCustomer());
                        listOfWearerInventoriesForCustomer.addAll(pdLossChargeMonitor
                                .getWearerInvToInvoiceForLossChargeMonitor(
                                        customerID,
                                        invLineDTO.getNextBillingDate(),
                                        allGarmentRentSecification,
                                        chargeLossUsingStay == 1,
                                        ilp,
                                        pdProductListPerCustomer.getSpecialSizeID(),
                                        false));
                    }
                }
                // Each line is paired only with the inventories that match it, out of the
                // customer's current list.
                List<WearerInventory> tempList = filteredWearerInvListMatchingInvoiceLine(ilp, listOfWearerInventoriesForCustomer);
                addPairOfWearerInventoryAndInvoiceLineProductToMap(allWearerInventories, ilp, tempList);
            }
        }

        return allWearerInventories;
    }

}
