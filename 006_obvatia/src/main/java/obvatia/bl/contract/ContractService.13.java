package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDSoilTicketLine;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionFM;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCustomer pdCustomer;
    private PDDistributionPoint pdDistributionPoint;
    private PDSizeDefinition pdSizeDefinition;
    private PDUniqueItem pdUniqueItem;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDProductConversion pdProductConversion;
    private PDContractProduct pdContractProduct;
    private PDContractProductPLPC pdContractProductPLPC;
    private PDProductConversionLine pdProductConversionLine;
    private PDProductConversionFM pdProductConversionFM;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDSoilTicketLine pdSoilTicketLine;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private boolean hasModuleCommission() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION);
    }

    private boolean hasModuleZipSalesEmployee() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ZIPSALESEMPLOYEE);
    }

    private boolean hasModuleUniqueItemService() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
    }

    private boolean hasModuleBillingMethod6() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
    }

    private boolean isKeepSalesPersonEnabled() {
        try {
            return systemSettingsAndModulesMgr.getBooleanSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "KEEPSALESPERSON");
        } catch (Exception e) {
            // The setting is treated as off when it cannot be read, after the error is logged.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return false;
    }

    private boolean isCommissionExtended() {
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "COMMISSIONEXTENSION") == 1;
        } catch (Exception e) {
            // Only the value 1 enables the extension. Read errors are logged and count as
            // disabled.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return false;
    }

    public void changeFinishingMethod(CallbackObject pl, String dialogCode, List<ProductListPerCustomer> oldProductListPerCustomers, List<ProductListPerCustomer> newProductListPerCustomers, List<Integer> plpcValues, long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, long reasonCodeID, String reasonCode, boolean includeAlsoPrices) throws ServerArchipelException {
        final String LOG_DIRECTORY = "ChangeFinishingMethod";
        ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
        ScheduledProcessLogFile processingLog = null;

        //Check if all selected plpc have type of merchandise 2
        boolean showFunction = oldProductListPerCustomers.parallelStream()
                .allMatch(plpc -> plpc.getProduct().getTypeOfMerchandise() == 2);

        ProxyCallbackProgressListener proxyPL = null;
        try {
            processingLog = getChangeFMProcessLog(dialogCode, LOG_DIRECTORY);

            proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();

            // The customer is taken from the first old PLPC. An empty selection therefore fails
            // here with an index error, and every selected row is assumed to belong to the same
            // customer.
            Customer customer = oldProductListPerCustomers.get(0).getCustomer();
            ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(
                    customer.getID(), minDepID, maxDepID, minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode);

            // With no active distribution points in the selected range, the whole run stops before
            // any record is changed.
            if (distributionPoints == null || distributionPoints.isEmpty()) {
                throw new ServerArchipelException(resPLPC.getString("msgChangeFinishingMethod_19") + " " + customer.getNumber());
            }

            // Progress bar: six units per PLPC and distribution point
            final int unitsPerPlpcAndDip = 6;
            // Each PLPC is processed once per distribution point, with six progress units per
            // pair. For example, 3 PLPCs and 4 distribution points give 3 * 4 * 6 = 72 units. Only
            // some per-dip steps call incrementBar, so the bar is sized as an upper bound.
            proxyPL.setNoOfUnitsBar(oldProductListPerCustomers.size() * distributionPoints.size() * unitsPerPlpcAndDip);

            for (int i = 0; i < oldProductListPerCustomers.size(); i++) {
                ProductListPerCustomer plpcNew = newProductListPerCustomers.get(i);
                ProductListPerCustomer plpcOld = oldProductListPerCustomers.get(i);
                int val = plpcValues.get(i);

                // A finishing method with a null or empty code is treated as an ID-only reference
                // and is loaded in full first. Later steps need its chipped flag and code.
                if (plpcNew.getFinishingMethod().getCode() == null || "".equals(plpcNew.getFinishingMethod().getCode())) {
                    plpcNew.setFinishingMethod(genericLoadInfo(plpcNew.getFinishingMethod().getID(), FinishingMethod.class));
                }

                changeFMShowMessageInitial(plpcOld, plpcNew, minDepCode, maxDepCode, minDipCode, maxDipCode,
                        minFunctionCode, maxFunctionCode, reasonCode, resPLPC, processingLog, showFunction, proxyPL);

                // The star size ID stands for "any size". Callees use it to decide whether a size
                // filter applies.
                long sizeStarID = pdSizeDefinition.getSizeStarID();
                // Each plpcValues entry must be 0 or 1 to drive a branch. Any other value skips
                // both the insert and the date update, though filters and the per-dip steps still
                // run. The three lists are read by the same index, so they must be aligned and at
                // least as long as oldProductListPerCustomers.
                if (val == 0) {// The old record is inactivated and a new record is entered
                    // Keep the destination finishing method here, because load overwrites plpcNew
                    // with the old row's values, including its finishing method.
                    FinishingMethod destinationFinMeth = plpcNew.getFinishingMethod(); //ie: after load the destinationFinMeth is overwritten
                    // Borrow the old ID so load copies every field of the old record into plpcNew
                    // before it becomes a new row.
                    plpcNew.setID(plpcOld.getID());

                    pdProductListPerCustomer.load(plpcNew);

                    // An ID of -1 makes create insert a new record rather than update the old one.
                    plpcNew.setID(-1);
                    plpcNew.setDateActive(Date.valueOf(LocalDate.now()));
                    plpcNew.setDateInactive(ABSDateUtils.getABSMaxDate());
                    plpcNew.setFinishingMethod(destinationFinMeth);
                    // The chipping rate flags only apply to chipped finishing methods, so they are
                    // reset when the destination method is not chipped.
                    if (!plpcNew.getFinishingMethod().isChipped()) {
                        plpcNew.setUseChippingRateDEE(0);
                        plpcNew.setUseChippingRateExchangeCart(0);
                    }
                    // With budget usage 2, the old record's no-budget distribution point rows are
                    // carried over. They are re-flagged 'I' so create inserts them for the new
                    // record.
                    if (plpcOld.getBudgetUsage() == 2 && plpcOld.getAllPLPCDistribPointNoBudget() != null && !plpcOld.getAllPLPCDistribPointNoBudget().isEmpty()) {
                        plpcNew.setAllPLPCDistribPointNoBudget(new ArrayList<>(plpcOld.getAllPLPCDistribPointNoBudget().size()));
                        for (Iterator it2 = plpcOld.getAllPLPCDistribPointNoBudget().iterator(); it2.hasNext(); ) {
                            PLPCDistribPointNoBudget noBudget = (PLPCDistribPointNoBudget) it2.next();
                            noBudget.setDbFlag('I');
                            plpcNew.getAllPLPCDistribPointNoBudget().add(noBudget);
                        }
                    }

                    pdProductListPerCustomer.create(plpcNew);
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_5"));
                }

                // With mode 1, plpcNew already exists by ID and only gets a validity period from
                // today up to the maximum date.
                if (val == 1) { // The new record takes the date of the inactivated record
                    pdProductListPerCustomer.updateDateActiveAndDateInactiveForPLPC(plpcNew.getID(), Date.valueOf(LocalDate.now()), ABSDateUtils.getABSMaxDate());
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_6"));
                }

                // All filters = -1 means: Don't apply filters on Deps or Dips or Functions
                if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
                    pdProductListPerCustomer.checkAndProcessForMBYO(plpcOld);
                    pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "DATEINACTIVE", plpcOld.getID(), Date.valueOf(LocalDate.now()));
                    // The message reads the dateInactive held by plpcOld in memory. updateColumn
                    // writes the database column and is not shown updating this object.
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgDateInactiveOldPLPC") + " " + plpcOld.getDateInactive().toString());
                }

                if (val == 0) {// The old record is inactivated and a new record is entered
                    // If finishing method changed, revise product conversion info
                    List<ProductConversionLine> pclList = pdProductConversionLine.getProductLineToConvertTo(plpcOld.getID(), -1, -1, -1);
                    if (!pclList.isEmpty()) {
                        for (ProductConversionLine pcl : pclList) {
                            pcl.setSourcePLPC(new ProductListPerCustomer(plpcNew.getID()));
                        }
                    } else {
                        pclList = pdProductConversionLine.getProductLineToConvertTo(-1, plpcOld.getID(), -1, -1);
                        for (ProductConversionLine pcl : pclList) {
                            pcl.setDestinationPLPC(new ProductListPerCustomer(plpcNew.getID()));
                        }
                    }

                    if (!pclList.isEmpty()) {
                        for (ProductConversionLine pcl : pclList) {
                            // Department - Distribution Point - Function Code filters are not used
                            if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
                                pdProductConversionLine.store(pcl);
                                continue;
                            }
                            // With filters applied a new ProductConversionLine is created
                            pcl.setID(-1);
                            pdProductConversionLine.create(pcl);
                        }
                    }

                    // cnt sums the finishing-method rows updated on both sides of the customer's
                    // product conversions. It decides, together with pclList, whether the
                    // conversion message is logged.
                    int cnt = 0;
                    for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), -1)) {
                        cnt += pdProductConversionFM.updateFinishingMethodID(pc.getID(), plpcOld.getFinishingMethod().getID(), -1, plpcNew.getFinishingMethod().getID());
                    }
                    for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer().getID(), -1, plpcOld.getProduct().getID())) {
                        cnt += pdProductConversionFM.updateFinishingMethodID(pc.getID(), -1, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
                    }

                    if (!pclList.isEmpty() || cnt > 0) {
                        showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_ProductConversion"));
                    }
                }

                if (includeAlsoPrices) {
                    changeFMCopyCustomerPrices(plpcOld, plpcNew, resPLPC, processingLog, proxyPL);
                }

                // Loop over each distribution point for the customer and perform the required processing steps
                for (DistributionPoint dip : distributionPoints) {
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_20") + " " + dip.getDistributionPointNumber() + " " + resPLPC.getString("msgChangeFinishingMethod_200") + " " + dip.getDepartment().getNumber());
                    // PLPD
                    changeFMPLPD(plpcOld, plpcNew, reasonCodeID, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // delivery variations
                    changeFMDeliveryVar(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // internet orders
                    changeFMInternetOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // Wearer inventory unique item
                    changeFMWearerInvUniqueItem(plpcOld, plpcNew, minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // work order
                    changeFMWorkOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // pool items
                    changeFMPoolItems(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // soil ticket
                    changeFMSoilTicket(plpcOld, plpcNew, minDepID, maxDepID, minDipID, maxDipID, resPLPC, processingLog, proxyPL, sizeStarID);
                    // delivery note
                    changeFMDeliveryNote(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                } // for each dip
            } // for each old plpc row got from the selected list on screen
        } finally {
            // Closing the log and ending the progress process are guarded separately, so a failure
            // in one still lets the other run and does not hide the original exception.
            try {
                if (processingLog != null) processingLog.end();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }
            try {
                if (proxyPL != null) proxyPL.endProcess(getSession());
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }

    private void changeFMPoolItems(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
        // Related-customer info decides the scope of the pool update. Without it, neither pool
        // items nor contract rules are touched for this dip.
        Customer cust = pdCustomer.getCustomerRelatedInfo(plpcOld.getCustomer().getID(), false);
        if (cust != null) {
            long customerRelatedID = getCustomerRelatedID(cust);
            // For an individual customer (related type 1), pool items are matched by customer only
            // and the distribution point is not checked.
            boolean skipDistributionPointCheck = cust.getCustomerRelated() == 1;
            int countUpdatedUIPool = pdUniqueItem.updateFinishingMethodFoUniqueItemPool(dip.getID(),
                    plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(),
                    sizeStarID, plpcNew.getFinishingMethod().getID(), customerRelatedID, skipDistributionPointCheck);
            if (countUpdatedUIPool > 0) {
                showMessage(proxyPL, processingLog, "\t" + countUpdatedUIPool + " " + resPLPC.getString("msgChangeFinishingMethod_32") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
            }
            createContractProductPLPCByChangeFMPoolItems(plpcNew, cust);
        }
    }

    /**
     * Maps the customer-related type 1 to 5 to the ID of the owning entity. Any other value
     * throws, which aborts the whole change run.
     */
    private static long getCustomerRelatedID(Customer cust) {
        return switch (cust.getCustomerRelated()) {
            case 1 -> cust.getID();// Individual
            case 2 -> cust.getDebtor().getID();// Debtor
            case 3 -> cust.getMasterAccount().getID();// MasterAccount
            case 4 -> cust.getCommonCustomer().getID();// Common customer
            case 5 -> cust.getOtherCustomer().getID();// Other customer
            default -> throw new IllegalArgumentException("Unknown customer related type");
        };
    }

    /**
     * Create a contract PLPC rule related to the given plpc when the customer uses contract management
     * and an active contract product is found for it.
     */
    private void createContractProductPLPCByChangeFMPoolItems(ProductListPerCustomer plpc, Customer cust) throws ServerArchipelException {
        // Runs once per distribution point, so with several dips it can create more than one rule
        // for the same PLPC and contract product.
        if (hasModuleContractManagement() && cust.getContractUsage() == 1) {
                long contractProductID = pdContractProduct.getContractProductActiveForChangeFinishingMethodPLPC(plpc);
                if (contractProductID > 0) {
                    ContractProductPLPC contractProductPLPC = new ContractProductPLPC(contractProductID);
                    contractProductPLPC.setPlpc(new ProductListPerCustomer(plpc.getID()));
                    pdContractProductPLPC.create(contractProductPLPC);
                }
        }
    }

    
    /**
     * The bar is not incremented when PLPCFMCHANGE is 0, so the bar can end below its total.
     */
    private void changeFMDeliveryNote(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
        // PLPCFMCHANGE: 0 = no change, 1 = only packing note lines not processed, otherwise all packing note lines
        int plpcFmChange = systemSettingsAndModulesMgr.getIntSettingValue("PLPCFMCHANGE");
        if (plpcFmChange == 0) {
            return;
        }
        // When the old record's size is the star size, -1 is passed so packing note lines of every
        // size are matched.
        long sizeID = (sizeStarID == plpcOld.getSizeDefinition().getID()) ? -1 : plpcOld.getSizeDefinition().getID();
        List<Integer> pnlCounted;
        if (plpcFmChange == 1) {
            pnlCounted = pdPackingNoteLine.changePNLFinishingMethodNotProcessed(dip.getID(),
                    plpcOld.getProduct().getID(), sizeID, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
        } else {
            pnlCounted = pdPackingNoteLine.changePNLFinishingMethod(dip.getID(),
                    plpcOld.getProduct().getID(), sizeID, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
        }
        // The first element is the updated count and the second the count that could not be
        // updated. A null result counts as zero for both.
        int countUpdated = (pnlCounted != null) ? pnlCounted.get(0) : 0;
        int countNotUpdated = (pnlCounted != null) ? pnlCounted.get(1) : 0;
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                + resPLPC.getString("msgChangeFinishingMethod_77") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_77") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMSoilTicket(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long minDepID, long maxDepID, long minDipID, long maxDipID, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID) throws ServerArchipelException {
        // soil tickets are only changed when no department or distribution point filters are applied
        if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1) {
            ArrayList r = pdSoilTicketLine.changeFinishingMethod(plpcOld.getCustomer().getID(),
                    plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(),
                    plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
            int countUpdated = (Integer) r.get(0);
            int countNotUpdated = (Integer) r.get(1);
            showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_26") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_21"));
            if (countNotUpdated > 0) {
                showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                        + resPLPC.getString("msgChangeFinishingMethod_26") + " "
                        + resPLPC.getString("msgChangeFinishingMethod_22") + " "
                        + resPLPC.getString("msgChangeFinishingMethod_23") );

            }
        }
        // Increments even when the filters skip the soil ticket update, so the bar advances the
        // same for every dip.
        proxyPL.incrementBar();
    }

    private void changeFMWorkOrder(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
        // The result list holds the updated count at index 0 and the count that could not be
        // updated at index 1.
        ArrayList r = pdWorkOrderLine.changeFinishingMethod(dip.getID(), plpcOld.getCustomer().getID(),
                plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(),
                plpcNew.getFinishingMethod().getID(), sizeStarID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                + resPLPC.getString("msgChangeFinishingMethod_27") + " "
                + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_27") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_23") );
        }
        proxyPL.incrementBar();
    }

}
