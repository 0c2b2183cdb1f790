/*
 * Converts customers from a source product to a destination product, following open product
 * conversion documents. convertProductsForCustomer loads the documents, and
 * convertProductConversion validates each one. It then passes the document's customers to
 * processCustomerProducts, which runs in its own transaction and calls
 * convertProductsForOneCustomer for each customer. For every active source PLPC, that method finds
 * or creates a destination PLPC and records a conversion line linking the two. It then copies
 * prices and migrates either wearer inventories (product category 0) or distribution-point
 * logistics (other categories). A test run, or a run that converts no customer, is not committed;
 * all progress goes to one listener passed down the calls.
 */
package obvatia.bl.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.bl.contract.AddContractProductToCustomerProcess;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDPLPCInsurancePrice;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBgProtectionPrice;
import obvatia.dal.customer.PDPLPCBudgetProtection;
import obvatia.dal.customer.PDPhaseOutCPL;
import obvatia.dal.customer.PDProductConvWrInventory;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionCPL;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.garment.PDPhaseOutWearerInventory;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ProductConversionProcedures implements MethodObject {

    /**
     * Indentation prefixes for log lines. TAB is used for customer-level lines, TAB2 for the
     * source/destination size and finishing method, TAB3 for PLPC, wearer and distribution-point
     * lines, and TAB4 for prices, delivery lines and delivery variations.
     */
    private static final String SPACE = " ";
    private static final String TAB = "\t";
    private static final String TAB2 = "\t\t";
    private static final String TAB3 = "\t\t\t";
    private static final String TAB4 = "\t\t\t\t";
    /**
     * Log file name handed to the progress listener when a run starts.
     */
    private static final String PROCESSING_LOG_FILE_NAME = "ProductConversion";
    /**
     * Price table names passed to the price-existence checks in checkPriceList. A null result from
     * those checks means the destination has no prices in that table yet, and only then are prices
     * copied.
     */
    private static final String PRICE_AND_DISCOUNT_CUSTOMERWASHPRICETABLE = "CUSTOMERWASHPRICE";
    private static final String PRICE_AND_DISCOUNT_CUSTOMERRENTPRICETABLE = "CUSTOMERRENTPRICE";
    private static final String PRICE_AND_DISCOUNT_CUSTOMERREPLACEMNTPRICETABLE = "CUSTOMERREPLACEMENTPRICE";
    private static final String PRICE_AND_DISCOUNT_CUSTOMERSALESPRICETABLE = "CUSTOMERSALESPRICE";

    /**
     * Formats every date written to the progress log as day-month-year. One instance is shared by
     * all methods of this object.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Data-access helpers for each record type the conversion reads or writes; the methods below
     * share them.
     */
    private PDProductConversion pdProductConversion;
    private PDProductConversionLine pdProductConversionLine;
    private PDCustomer pdCustomer;
    private PDProduct pdProduct;
    private PDProductSize pdProductSize;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDSizeDefinition pdSizeDefinition;
    private PDWearerInventory pdWearerInventory;
    private PDPhaseOutWearerInventory pdPhaseOutWearerInventory;
    private PDProductConvWrInventory pdProductConvWrInventory;
    private PDProductConversionCPL pdProductConversionCPL;
    private PDPhaseOutCPL pdPhaseOutCPL;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDPackingNote pdPackingNote;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDProductGroupPerCustomer pdProductGroupPerCustomer;
    private PDCustomerActivities pdCustomerActivities;
    private PDPLPCBudgetProtection pdPLPCBudgetProtection;
    private PDPLPCInsurancePrice pdPLPCInsurancePrice;
    private PDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;
    private PDContractProduct pdContractProduct;
    private PDContractCustomer pdContractCustomer;

    /**
     * Entry point for a run. The selection always carries a STATUS condition with value 0, the
     * value that processCustomerProducts replaces with 1 after a committed run. A positive
     * customerId adds conditions for that customer and selection type; zero or less takes all
     * documents matching the status. Any exception goes to ExceptionHandlerServer, and the finally
     * block ends the listener's process on success, on failure and on the early return when there
     * is no data.
     */
    public void convertProductsForCustomer(CallbackObject pl, String dialogCode, boolean testRun, int customerSelection, long customerId) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProductConversionProcedures_Res", getCurrentLocale());
        ProxyCallbackProgressListenerWithLogger proxyPl = null;
        try {
            proxyPl = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, PROCESSING_LOG_FILE_NAME, ServerSessionMgr.getCurrentSession());
            proxyPl.startProcess();
            // The first log line states whether this is a test run or a final run, since both
            // follow the same path and differ only in whether the work is committed.
            showMessage((testRun ? res.getString("TestRun") : res.getString("FinalRun")), proxyPl);

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("STATUS", 1, 0, 9);
            if (customerId > 0) {
                sc.addCondition("CUSTOMERLINK", 1, customerId, 9);
                sc.addCondition("CUSTOMERSELECTION", 1, customerSelection, 9);
            }

            List<ProductConversion> pcToConvert = pdProductConversion.getCollection(sc);
            // One progress unit per document plus one for the closing summary, so three documents
            // give a bar of four units; a null list gives one unit.
            proxyPl.setNoOfUnitsBar(pcToConvert != null ? pcToConvert.size() + 1 : 1);
            if (ABSCollectionsUtils.isEmpty(pcToConvert)) {
                showMessage(res.getString("msgNoData"), proxyPl);
                return;
            }
            // Sum of the customers converted by each document, reported at the end; on a test run
            // it still counts customers whose changes were not committed.
            int noOfCustomersConverted = 0;
            for (ProductConversion pc : pcToConvert) {
                noOfCustomersConverted += convertProductConversion(pc, res, proxyPl, testRun);
                proxyPl.incrementBar();
            }

            showMessage((res.getString("msgNoOfCustoemrs") + " " + noOfCustomersConverted), proxyPl);
            proxyPl.incrementBar();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (proxyPl != null) {
                proxyPl.endProcess(ServerSessionMgr.getCurrentSession());
            }
        }
    }

    /**
     * Validates one conversion document and converts its customers, returning how many were
     * converted. It returns 0 when the selection yields no customers or the document has no size
     * or finishing-method mappings. It also returns 0 when a wearer-inventory override reports
     * several finishing methods, or when the category is not 0 and no phase-in/out reason code
     * exists. The selection customer and destination product are loaded first so their number,
     * name and code can be logged.
     */
    private int convertProductConversion(
            ProductConversion pcToConvert, ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl, boolean testRun) throws ServerArchipelException {
        Customer selectionCustomer = pcToConvert.getCustomer();
        pdCustomer.loadCustomerShortInfo(selectionCustomer);
        pdProduct.loadInfo(pcToConvert.getDestinationProduct());

        String selectionTypeStr = "";
        // Selection value 1 is labelled as debtor, 2 as master account, and any other value as
        // customer. The same value is later passed to getCustomersForProductConversion to expand
        // the selection into customers.
        switch (pcToConvert.getCustomerSelection()) {
            case 1:
                selectionTypeStr = res.getString("debtor");
                break;
            case 2:
                selectionTypeStr = res.getString("masterAccount");
                break;
            default:
                selectionTypeStr = res.getString("customer");
        }

        showMessage(SPACE, proxyPl);
        showMessage(selectionTypeStr + SPACE + selectionCustomer.getNumber() + SPACE + selectionCustomer.getName(), proxyPl);
        showMessage(res.getString("sourceProduct") + SPACE + pcToConvert.getSourceProduct().getCode(), proxyPl);
        showMessage(res.getString("destinationProduct") + SPACE + pcToConvert.getDestinationProduct().getCode(), proxyPl);
        showMessage(res.getString("StartDate") + SPACE + sdf.format(pcToConvert.getStartDate()), proxyPl);
        showMessage(SPACE, proxyPl);

        // The document's customer and selection type are expanded into the list of customers to
        // convert; all of them are then processed in one transaction.
        List<Customer> customers = pdCustomer.getCustomersForProductConversion(pcToConvert.getCustomer().getID(), pcToConvert.getCustomerSelection());
        if (customers == null || customers.isEmpty()) {
            showMessage(res.getString("NoCustomersFound"), proxyPl);
            return 0;
        }

        // Loads the document's size, finishing-method and wearer-inventory lists, which the checks
        // below and every later step read from pcToConvert.
        pdProductConversion.load(pcToConvert);
        if (pcToConvert.getAllProductConversionSizes() == null || pcToConvert.getAllProductConversionSizes().isEmpty()) {
            showErrorMessage(res.getString("NoSizesFound"), proxyPl);
            return 0;
        }
        if (pcToConvert.getAllProductConversionFMs() == null || pcToConvert.getAllProductConversionFMs().isEmpty()) {
            showErrorMessage(res.getString("NoFinishingMethodsFound"), proxyPl);
            return 0;
        }
        // A single wearer with several finishing methods stops the whole document, before any
        // customer is touched.
        if (pcToConvert.getAllProductConversionWearerInventories() != null && !pcToConvert.getAllProductConversionWearerInventories().isEmpty()) {
            for (ProductConvWrInventory pcw : pcToConvert.getAllProductConversionWearerInventories()) {
                if (pcw.isFoundMultipleFM()) {
                    showErrorMessage(res.getString("msgMultipleFM") + SPACE
                            + res.getString("msgForWearer") + SPACE
                            + pcw.getDtoWearerInfo().getWearerNumber() + SPACE + ".", proxyPl);
                    return 0;
                }
            }
        }

        ReasonCode reasonCodeForPhaseInOut = null;
        // A reason code is needed only for categories other than 0, where delivery variations are
        // written; category 0 runs pass null.
        if (pcToConvert.getProductCategory() != 0) {
            reasonCodeForPhaseInOut = getReasonCodeForPhaseInOut();
            if (reasonCodeForPhaseInOut == null) {
                showErrorMessage(res.getString("msgReasonCodeForPhaseInOutNotFound"), proxyPl);
                return 0;
            }
        }

        // A mutable holder is used because processCustomerProducts reports its count by updating
        // it and may then end by throwing, which would lose a return value.
        DTONumber noOfCustomersConverted = new DTONumber();
        noOfCustomersConverted.setNumber(0);
        try {
            // Called through runThroughProxy rather than directly, so that the transaction
            // settings annotated on processCustomerProducts apply to this call.
            runThroughProxy(this).processCustomerProducts(pcToConvert, customers, noOfCustomersConverted, res, proxyPl, testRun, reasonCodeForPhaseInOut);
        } catch (TransactionShouldNotBeCommittedException e) {
            // transaction rolled back intentionally
        }
        return (int) noOfCustomersConverted.getNumber();
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void processCustomerProducts(
            ProductConversion pcToConvert, List<Customer> customers, DTONumber noOfCustomersConverted, ABSResourceBundle res,
            ProxyCallbackProgressListenerWithLogger proxyPl, boolean testRun, ReasonCode reasonCodeForPhaseInOut) throws ServerArchipelException {
        // Runs in a new transaction of its own. A ServerArchipelException from one customer is
        // logged and shown, and the loop moves on to the next customer. If the exception message
        // is blank, the msgError text is shown instead. Only customers for which
        // convertProductsForOneCustomer returns true raise the count.
        for (Customer cust : customers) {
            try {
                if (convertProductsForOneCustomer(cust, pcToConvert, res, proxyPl, reasonCodeForPhaseInOut)) {
                    noOfCustomersConverted.setNumber(noOfCustomersConverted.getNumber() + 1);
                }
            } catch (ServerArchipelException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                String str = ex.getMessage();
                if (str == null || "".equals(str.trim())) {
                    str = res.getString("msgError");
                }
                showErrorMessage(TAB + str, proxyPl);
            }
        }
        // On a test run, or when no customer was converted, throwing here keeps this transaction
        // from committing; convertProductConversion catches the exception and still reads the
        // count.
        if (testRun || noOfCustomersConverted.getNumber() <= 0) {
            throw new TransactionShouldNotBeCommittedException();
        }

        // Reached only on a final run with at least one converted customer. Status 1 excludes the
        // document from later runs, which select status 0.
        pcToConvert.setStatus(1);
        pdProductConversion.storeInfo(pcToConvert);
    }

    /**
     * @return false if there is no active source PLPC or a destination PLPC cannot be used,
     * otherwise true
     */
    private boolean convertProductsForOneCustomer(
            Customer cust, ProductConversion pcToConvert, ABSResourceBundle res
            , ProxyCallbackProgressListenerWithLogger proxyPl, ReasonCode reasonCodeForPhaseInOut) throws ServerArchipelException {

        // Walks the customer's active source PLPCs, with size-star rows first. For each row, the
        // destination finishing method comes from the document's mapping, or stays the source one
        // when no mapping matches. Size-star rows go through the first branch below and all other
        // rows through the second. Each branch either reuses a destination PLPC active at the
        // reference date or creates one. When every row succeeds, an older conversion that phased
        // out the same source product for this customer is linked to this one.
        showMessage(res.getString("ProcessingCustomer") + SPACE + cust.getNumber() + SPACE + cust.getName(), proxyPl);
        List<ProductListPerCustomer> sourcePlpcList = getSourcePlpcList(cust.getID(), pcToConvert, res, proxyPl);
        if (ABSCollectionsUtils.isEmpty(sourcePlpcList)) {
            showErrorMessage(TAB + res.getString("msgNoActivePlpcFound"), proxyPl);
            return false;
        }

        Date referenceDate = pcToConvert.getStartDate();
        // For the SMG company, the reference date is today instead of the document's start date.
        // At both destPlpc == null checks below, the method then returns false instead of creating
        // a destination PLPC.
        boolean isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(getCompanyShortName());
        if (isSMG) {
            referenceDate = Date.valueOf(LocalDate.now());
        }

        // copyPrices only governs reused destination PLPCs and is false for SMG and for customers
        // on a predefined contract. Newly created PLPCs go through checkPriceList regardless, and
        // that method returns early by itself for the master-account-only case.
        boolean copyPrices = !isSMG && !isPredefinedContract(cust);
        boolean isOnlyMasterAccountManagementPredefinedContract = isOnlyMasterAccountManagementPredefinedContract(cust);
        // The size-star ID is read once and compared against the size of every source row.
        long sizeStarID = pdSizeDefinition.getSizeStarID();

        // Decides how a size-star source row is handled: it maps to one size-star destination PLPC
        // when the destination product has a size-star size, and otherwise fans out over every
        // size mapping of the document.
        boolean existsSizeStarForDestProduct = pdProductSize.existsProductSize(
                pcToConvert.getDestinationProduct().getID(), sizeStarID);

        // These are set when a reused size-star destination PLPC is found. The source list is
        // sorted with size-star rows first, so the values are known before any plain-size row is
        // processed.
        boolean existsSizeStarDestinationPLPC = false;
        long sizeStarFinishingMethodOfDestination = -1;
        ProductListPerCustomer destPlpc = null;

        // One DTO is reused across the loop. setSourcePlpc is updated for each row before
        // createDestinationPlpc or processAllProductConversionSizes read it.
        DTOProductConversion dtoProductConversion = new DTOProductConversion();
        dtoProductConversion.setCustomer(cust);
        dtoProductConversion.setPcToConvert(pcToConvert);
        dtoProductConversion.setReferenceDate(referenceDate);

        for (ProductListPerCustomer sourcePlpc : sourcePlpcList) {
            showMessage(TAB + res.getString("SourcePLPC") + SPACE
                    + res.getString("msgSize") + SPACE
                    + sourcePlpc.getSizeDefinition().getCode() + ", "
                    + res.getString("FinishingMethod") + SPACE
                    + sourcePlpc.getFinishingMethod().getCode() + ", "
                    + res.getString("DateActive") + SPACE
                    + sdf.format(sourcePlpc.getDateActive()), proxyPl);

            // Example: a mapping from finishing method A to B sends a source row with A to
            // destination B, while a row with C and no mapping keeps C.
            ProductConversionFM pcFm = findProductConversionFM(pcToConvert.getAllProductConversionFMs(), sourcePlpc.getFinishingMethod());
            FinishingMethod destFm = (pcFm != null) ? pcFm.getDestinationFM() : sourcePlpc.getFinishingMethod();

            dtoProductConversion.setSourcePlpc(sourcePlpc);

            // если это sizestar в исходном выбранном в документе изделии
            if (sourcePlpc.getSizeDefinition().getID() == sizeStarID) {
                if (existsSizeStarForDestProduct) {
                    showMessage(TAB2 + res.getString("SourceSize") + SPACE + sourcePlpc.getSizeDefinition().getCode() + ", "
                            + res.getString("DestinationSize") + SPACE + sourcePlpc.getSizeDefinition().getCode(), proxyPl);
                    showMessage(TAB2 + res.getString("SourceFinishingMethod") + SPACE + sourcePlpc.getFinishingMethod().getCode() + ", "
                            + res.getString("DestinationFinishingMethod") + SPACE + destFm.getCode(), proxyPl);

                    // Looks for the destination PLPC with size star and the destination finishing
                    // method, active at the reference date for this customer.
                    destPlpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, cust.getID(),
                            pcToConvert.getDestinationProduct().getID(), sizeStarID, destFm.getID(), -1, true, false);

                    if (destPlpc == null) {
                        if (isOnlyMasterAccountManagementPredefinedContract) {
                            // не создаем записи PLPC по предопределенному контракту
                            showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest1"), proxyPl);
                            return false;
                        }
                        if (isSMG) {
                            showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest2"), proxyPl);
                            return false;
                        }
                        // A new size-star destination PLPC always gets prices copied and, for
                        // category 0, wearer inventories migrated for every size mapping of the
                        // document.
                        destPlpc = createDestinationPlpc(dtoProductConversion, sourcePlpc.getSizeDefinition(), destFm, res, proxyPl);
                        createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);

                        checkPriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                        checkAndCreateInsurancePriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                        processAllWearerInventoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc, referenceDate, res, proxyPl);
                    } else {
                        // Remembered so that plain-size rows later in the loop can skip wearer
                        // inventories already migrated onto this PLPC's finishing method.
                        existsSizeStarDestinationPLPC = true;
                        sizeStarFinishingMethodOfDestination = destPlpc.getFinishingMethod().getID();
                        showMessage(TAB3 + res.getString("msgReusePlpc"), proxyPl);
                        createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
                        if (copyPrices) {
                            checkPriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                            checkAndCreateInsurancePriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                        }
                        processAllWearerInventoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc, referenceDate, res, proxyPl);
                        // A document-level emblem template overrides the one on the reused PLPC.
                        // The PLPC is stored only when the two differ, so nothing is written when
                        // it already matches.
                        if (pcToConvert.getDestinationEmblemTemplate() != null
                                && ! pcToConvert.getDestinationEmblemTemplate().equals(destPlpc.getEmblemTemplate())) {
                            destPlpc.setEmblemTemplate(pcToConvert.getDestinationEmblemTemplate());
                            pdProductListPerCustomer.store(destPlpc);
                        }
                    }
                } else {
                    // The destination product has no size star, so each size mapping of the
                    // document gets its own destination PLPC from this one size-star source row.
                    processAllProductConversionSizes(dtoProductConversion, destFm, res, proxyPl);
                }
            } else {
                // Plain-size rows use their own size mapping, and the size stays the same without
                // one. Example: a mapping from 42 to 44 sends a 42 row to size 44, while an
                // unmapped 46 row stays 46.
                ProductConversionSize pcSize = findProductConversionSize(pcToConvert.getAllProductConversionSizes(), sourcePlpc.getSizeDefinition());
                SizeDefinition destSize = (pcSize == null) ? sourcePlpc.getSizeDefinition() : pcSize.getDestinationSizeDefinition();

                showMessage(TAB2 + res.getString("SourceSize") + SPACE + sourcePlpc.getSizeDefinition().getCode() + ", "
                        + res.getString("DestinationSize") + SPACE + destSize.getCode(), proxyPl);
                showMessage(TAB2 + res.getString("SourceFinishingMethod") + SPACE + sourcePlpc.getFinishingMethod().getCode() + ", "
                        + res.getString("DestinationFinishingMethod") + SPACE + destFm.getCode(), proxyPl);

                destPlpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, cust.getID(),
                        pcToConvert.getDestinationProduct().getID(), destSize.getID(), destFm.getID(), -1, true, false);
                // When no PLPC exists for the mapped size but the destination product has size
                // star, the size-star destination PLPC is used instead, so plain sizes can
                // converge on it.
                if (destPlpc == null && existsSizeStarForDestProduct) {
                    destPlpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, cust.getID(),
                            pcToConvert.getDestinationProduct().getID(), sizeStarID, destFm.getID(), -1, true, false);
                }
                if (destPlpc == null) {
                    if (isOnlyMasterAccountManagementPredefinedContract) {
                        // не создаем записи PLPC по предопределенному контракту
                        showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest1"), proxyPl);
                        return false;
                    }
                    if (isSMG) {
                        showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest2"), proxyPl);
                        return false;
                    }
                    destPlpc = createDestinationPlpc(dtoProductConversion, destSize, destFm, res, proxyPl);
                    createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);

                    checkPriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                    checkAndCreateInsurancePriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                    // Example: the size-star row reused a destination PLPC with finishing method
                    // B. A plain row whose destination PLPC also has B skips wearer inventories
                    // here, while one with C migrates them.
                    if (!existsSizeStarDestinationPLPC
                            || destPlpc.getFinishingMethod().getID() != sizeStarFinishingMethodOfDestination)
                        processWearerInventoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc, pcSize, referenceDate, res, proxyPl);
                    // Migrates distribution-point data for this plain-size row. This step does
                    // nothing for category 0, just as the wearer-inventory step does nothing for
                    // other categories, so only one of the two takes effect.
                    processConsumptionPointLogistics(cust, pcToConvert, sourcePlpc.getFinishingMethod(), pcSize, destPlpc, res, proxyPl, reasonCodeForPhaseInOut);
                } else {
                    showMessage(TAB3 + res.getString("msgReusePlpc"), proxyPl);
                    // The conversion line is written for reused PLPCs as well, so every source row
                    // handled gets a link to its destination.
                    createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
                    if (copyPrices) {
                        checkPriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                        checkAndCreateInsurancePriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                    }
                    if (!existsSizeStarDestinationPLPC
                            || destPlpc.getFinishingMethod().getID() != sizeStarFinishingMethodOfDestination)
                        processWearerInventoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc, pcSize, referenceDate, res, proxyPl);
                    processConsumptionPointLogistics(cust, pcToConvert, sourcePlpc.getFinishingMethod(), pcSize, destPlpc, res, proxyPl, reasonCodeForPhaseInOut);
                    if (pcToConvert.getDestinationEmblemTemplate() != null
                            && ! pcToConvert.getDestinationEmblemTemplate().equals(destPlpc.getEmblemTemplate())) {
                        destPlpc.setEmblemTemplate(pcToConvert.getDestinationEmblemTemplate());
                        pdProductListPerCustomer.store(destPlpc);
                    }
                }
            }
        }
        // Runs once per customer, and only when the loop finished without an early return false.
        checkForPhaseOutProducts(cust.getID(), pcToConvert.getID(), pcToConvert.getSourceProduct().getID(), res, proxyPl);
        return true;
    }

    /**
     * True when the master account management module is on and the customer's contract usage is 1.
     * Such customers get no price copying onto reused PLPCs.
     */
    private boolean isPredefinedContract(Customer cust) {
        return hasModule(ABSModules.MASTERACCOUNTMANAGEMENT) && cust.getContractUsage() == 1;
    }

    /**
     * The same test, additionally requiring the contract management module to be off. In that case
     * no destination PLPC, price or insurance price is created for the customer.
     */
    private boolean isOnlyMasterAccountManagementPredefinedContract(Customer cust) {
        return hasModule(ABSModules.MASTERACCOUNTMANAGEMENT) && cust.getContractUsage() == 1
                && !hasModule(ABSModules.CONTRACTMANAGEMENT);
    }

    /**
     * Reads the customer's PLPCs of the source product for the document's start date, passing -1
     * for the remaining filters. When nothing is found, it logs and returns the null or empty list
     * unchanged.
     */
    private List<ProductListPerCustomer> getSourcePlpcList(Long custId, ProductConversion pcToConvert,
                                                           ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        List<ProductListPerCustomer> sourcePlpcList = pdProductListPerCustomer.getCollectionForProductConversion(
                custId, pcToConvert.getSourceProduct().getID(), -1, -1, pcToConvert.getStartDate());
        if (ABSCollectionsUtils.isEmpty(sourcePlpcList)) {
            showErrorMessage(TAB + res.getString("msgNoActivePlpcFound"), proxyPl);
            return sourcePlpcList;
        }
        long sizeStarID = getSizeStarId();
        // сорт списка: изделия с sizeStar в начале
        Comparator<ProductListPerCustomer> plpcComparator = (o1, o2) ->
                Boolean.compare(o2.getSizeDefinition().getID() == sizeStarID, o1.getSizeDefinition().getID() == sizeStarID);
        // The comparator puts size-star rows first: for a size-star o1 and a plain o2 it returns
        // Boolean.compare(false, true), which is -1. Collections.sort is stable, so rows within
        // each group keep the order they were read in.
        Collections.sort(sourcePlpcList, plpcComparator);
        return sourcePlpcList;
    }

    /**
     * Unlike pdSizeDefinition.getSizeStarID, this logs a failure and returns -1 instead of
     * throwing, so sorting can go on.
     */
    private long getSizeStarId() {
        try {
            return pdSizeDefinition.getSizeStarID();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return -1;
        }
    }

    /**
     * Linear search by source size ID. Returns null for a null or empty list or when nothing
     * matches, and the caller then keeps the source size.
     */
    private ProductConversionSize findProductConversionSize(List<ProductConversionSize> allSizes, SizeDefinition sourceSize) {
        if (ABSCollectionsUtils.isEmpty(allSizes)) {
            return null;
        }
        for (ProductConversionSize pcs : allSizes) {
            if (pcs.getSourceSizeDefinition().getID() == sourceSize.getID()) {
                return pcs;
            }
        }
        return null;
    }

    /**
     * The same search for finishing methods. A null result makes the caller keep the source
     * finishing method.
     */
    private ProductConversionFM findProductConversionFM(List<ProductConversionFM> allFMs, FinishingMethod sourceFM) {
        if (ABSCollectionsUtils.isEmpty(allFMs)) {
            return null;
        }
        for (ProductConversionFM pcfm : allFMs) {
            if (pcfm.getSourceFM().getID() == sourceFM.getID()) {
                return pcfm;
            }
        }
        return null;
    }

    // для исходного PLPC с sizeStar: обрабатываем каждый размер преобразования
    // и находим или создаем PLPC для его целевого размера
    private void processAllProductConversionSizes(DTOProductConversion dtoProductConversion, FinishingMethod destFm,
                                                  ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        // Applies every size mapping of the document to this one size-star source row, each
        // reusing or creating a destination PLPC for its destination size with the given finishing
        // method. For master-account-only predefined contracts, a missing PLPC skips just that
        // mapping with continue instead of failing the customer.
        ProductListPerCustomer destPlpc = null;

        Customer cust = dtoProductConversion.getCustomer();
        ProductListPerCustomer sourcePlpc = dtoProductConversion.getSourcePlpc();
        ProductConversion pcToConvert = dtoProductConversion.getPcToConvert();
        Date referenceDate = dtoProductConversion.getReferenceDate();

        // Holds the destination size IDs whose wearer inventories were already migrated in the
        // reuse branch. Example: mappings S to M and L to M both reuse the M PLPC, so only S
        // migrates wearer inventories there.
        Map<Long, Boolean> destSizes = new HashMap<>();

        for (ProductConversionSize pcs : pcToConvert.getAllProductConversionSizes()) {
            // Loads both size definitions so their codes are available for the log lines below.
            pdSizeDefinition.loadInfo(pcs.getSourceSizeDefinition());
            pdSizeDefinition.loadInfo(pcs.getDestinationSizeDefinition());

            showMessage(TAB2 + res.getString("SourceSize") + SPACE + pcs.getSourceSizeDefinition().getCode() + ", "
                    + res.getString("DestinationSize") + SPACE + pcs.getDestinationSizeDefinition().getCode(), proxyPl);
            showMessage(TAB2 + res.getString("SourceFinishingMethod") + SPACE + sourcePlpc.getFinishingMethod().getCode() + ", "
                    + res.getString("DestinationFinishingMethod") + SPACE + destFm.getCode(), proxyPl);


            // Looks up the destination PLPC for this mapping's destination size, active at the
            // reference date.
            destPlpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, cust.getID(),
                    pcToConvert.getDestinationProduct().getID(), pcs.getDestinationSizeDefinition().getID(), destFm.getID(), -1, true, false);
            if (destPlpc != null) {
                showMessage(TAB3 + res.getString("msgReusePlpc"), proxyPl);

                // The conversion line is written for each mapping, even when several mappings
                // reuse the same destination PLPC.
                createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
                // обработка WearerInventories для sizeStar в исходном PLPC,
                // не sizeStar в исходном размере преобразования и не обработанных ранее размеров destPlpc
                if (sourcePlpc.getSizeDefinition().getID() == pdSizeDefinition.getSizeStarID()
                        && pcs.getSourceSizeDefinition().getID() != pdSizeDefinition.getSizeStarID()
                        && !(destSizes.containsKey(destPlpc.getSizeDefinition().getID()))
                        )
                {
                    processWearerInventoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc, pcs, referenceDate, res, proxyPl);
                    destSizes.put(destPlpc.getSizeDefinition().getID(), true);
                }
            } else {
                if (isOnlyMasterAccountManagementPredefinedContract(cust)) {
                    // не создаем записи PLPC по предопределенному контракту
                    showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest1"), proxyPl);
                    continue;
                }
                // A newly created PLPC gets prices and wearer inventories without the destSizes
                // check.
                destPlpc = createDestinationPlpc(dtoProductConversion, pcs.getDestinationSizeDefinition(), destFm, res, proxyPl);
                createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
                checkPriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                checkAndCreateInsurancePriceList(cust, sourcePlpc, destPlpc, res, proxyPl);
                processWearerInventoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc, pcs, referenceDate, res, proxyPl);
            }
        }
    }

    /**
     * Copies insurance prices, and with the budget protection module also budget-protection
     * prices, from source to destination, each only when the destination has none yet. Insurance
     * prices are read per source PLPC and saved against the destination PLPC. Budget-protection
     * prices are keyed by customer, product and size, so they are re-pointed to the destination
     * product, size and customer before saving. Copied records are flagged 'I', and 9 is passed to
     * saveAllCustomerPrices for both kinds.
     */
    private void checkAndCreateInsurancePriceList(Customer cust, ProductListPerCustomer sourcePlpc,
                                                  ProductListPerCustomer destPlpc, ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        if (isOnlyMasterAccountManagementPredefinedContract(cust)) {
            // не создаем записи PLPC по предопределенному контракту
            return;
        }

        // Checked against the destination PLPC, so a rerun that finds insurance prices there
        // copies nothing again.
        boolean isInsurancePriceDefined = pdPLPCInsurancePrice.isPlpcInsurancePriceDefined(destPlpc.getID());
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        if (!isInsurancePriceDefined) {
            List<PLPCInsurancePrice> prices = pdPLPCInsurancePrice.getAllPLPCInsurancePrices(sourcePlpc);
            if (prices != null && !prices.isEmpty()) {
                for (PLPCInsurancePrice plpcInsurancePrice : prices) {
                    plpcInsurancePrice.setDbFlag('I');
                }
                pdPrices.saveAllCustomerPrices(9, destPlpc, prices);
                showMessage(TAB4 + prices.size() + SPACE + res.getString("InsurancePrices") + SPACE + res.getString("converted"), proxyPl);
            } else {
                showMessage(TAB4 + res.getString("msgNoInsurancePrices"), proxyPl);
            }
        }
        // The budget-protection check is independent of the insurance one above; either can copy
        // while the other is skipped.
        if (hasModule(ABSModules.BUDGETPROTECTION)) {
            boolean isCustomerBgProtectionDefined = pdCustomerBgProtectionPrice.isCustomerBgProtectionPriceDefined(
                    cust.getID(),
                    destPlpc.getProduct().getID(),
                    destPlpc.getSizeDefinition().getID());
            if (!isCustomerBgProtectionDefined) {
                // копируем цены защиты бюджета исходного изделия/размера на целевые
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("CUSTOMER_ID", 1, cust.getID(), 9);
                sc.addCondition("PRODUCT_ID", 1, sourcePlpc.getProduct().getID(), 9);
                sc.addCondition("SIZEDEFINITION_ID", 1, sourcePlpc.getSizeDefinition().getID(), 9);
                List<CustomerBgProtectionPrice> prices = pdCustomerBgProtectionPrice.getCollection(sc);
                if (prices != null && !prices.isEmpty()) {
                    for (CustomerBgProtectionPrice customerBgProtectionPrice : prices) {
                        customerBgProtectionPrice.setProduct(destPlpc.getProduct());
                        customerBgProtectionPrice.setSizeDefinition(destPlpc.getSizeDefinition());
                        customerBgProtectionPrice.setCustomer(destPlpc.getCustomer());
                        customerBgProtectionPrice.setDbFlag('I');
                    }
                    pdPrices.saveAllCustomerPrices(9, destPlpc, prices);
                    showMessage(TAB4 + prices.size() + SPACE + res.getString("BudgetProtectionPrices") + SPACE + res.getString("converted"), proxyPl);
                } else {
                    showMessage(TAB4 + res.getString("msgNoBudgetProtectionPrices"), proxyPl);
                }
            }
        }
    }

    /**
     * Copies wash, rent, sales and replacement prices from the source PLPC when
     * the destination has none.
     *
     * @param cust       - customer
     * @param sourcePlpc - source PLPC
     * @param destPlpc   - destination PLPC
     */
    private void checkPriceList(Customer cust, ProductListPerCustomer sourcePlpc,
                                ProductListPerCustomer destPlpc, ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        // Handles four price tables in turn. Wash and rent prices hang on the PLPC, so they are
        // read by source PLPC ID and saved with the destination PLPC. Sales and replacement prices
        // are keyed by customer, product and size. Each of those is re-pointed to the destination
        // product and size and saved without a PLPC. The 'prices found' message comes only from
        // the replacement check.
        if (isOnlyMasterAccountManagementPredefinedContract(cust)) {
            // не создаем записи PLPC по предопределенному контракту,
            // следовательно не копируем цены
            return;
        }
        List<GenericPrice> prices = null;
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        String priceTable = pdProductConversion.checkCustomerPriceForPlpc(PRICE_AND_DISCOUNT_CUSTOMERWASHPRICETABLE, destPlpc.getID(), true);
        if (priceTable == null) {
            // The first argument selects the price kind, and the same value goes to
            // saveAllCustomerPrices: 1 with the wash table, 2 with rent, 4 with sales and 3 with
            // replacement.
            prices = pdProductConversion.getAllPrices(1, sourcePlpc.getID(), -1, -1, -1);
            if (!ABSCollectionsUtils.isEmpty(prices)) {
                pdPrices.saveAllCustomerPrices(1, destPlpc, prices);
                showMessage(TAB4 + prices.size() + SPACE + res.getString("WashPrices") + SPACE + res.getString("converted"), proxyPl);
            } else {
                showMessage(TAB4 + res.getString("msgNoWashPrices"), proxyPl);
            }
        }
        priceTable = pdProductConversion.checkCustomerPriceForPlpc(PRICE_AND_DISCOUNT_CUSTOMERRENTPRICETABLE, destPlpc.getID(), true);
        if (priceTable == null) {
            prices = pdProductConversion.getAllPrices(2, sourcePlpc.getID(), -1, -1, -1);
            if (!ABSCollectionsUtils.isEmpty(prices)) {
                pdPrices.saveAllCustomerPrices(2, destPlpc, prices);
                showMessage(TAB4 + prices.size() + SPACE + res.getString("RentPrices") + SPACE + res.getString("converted"), proxyPl);
            } else {
                showMessage(TAB4 + res.getString("msgNoRentPrices"), proxyPl);
            }
        }
        // Sales and replacement existence is checked for the customer with the destination product
        // and size, not for the destination PLPC.
        priceTable = pdProductConversion.checkCustomerPriceForProductSize(PRICE_AND_DISCOUNT_CUSTOMERSALESPRICETABLE, cust.getID(), destPlpc.getProduct().getID(), destPlpc.getSizeDefinition().getID(), true);
        if (priceTable == null) {
            prices = pdProductConversion.getAllPrices(4, -1, cust.getID(), sourcePlpc.getProduct().getID(), sourcePlpc.getSizeDefinition().getID());
            if (!ABSCollectionsUtils.isEmpty(prices)) {
                CustomerSalesPrice gp = null;
                for (GenericPrice price : prices) {
                    // The cast relies on getAllPrices returning CustomerSalesPrice objects for
                    // kind 4, as the replacement loop relies on CustomerReplacementPrice for kind
                    // 3.
                    gp = (CustomerSalesPrice) price;
                    gp.setProduct(destPlpc.getProduct());
                    gp.setSizeDefinition(destPlpc.getSizeDefinition());
                }
                pdPrices.saveAllCustomerPrices(4, null, prices);
                showMessage(TAB4 + prices.size() + SPACE + res.getString("SalesPrices") + SPACE + res.getString("converted"), proxyPl);
            } else {
                showMessage(TAB4 + res.getString("msgNoSalesPrices"), proxyPl);
            }
        }
        priceTable = pdProductConversion.checkCustomerPriceForProductSize(PRICE_AND_DISCOUNT_CUSTOMERREPLACEMNTPRICETABLE, cust.getID(), destPlpc.getProduct().getID(), destPlpc.getSizeDefinition().getID(), true);
        if (priceTable == null) {
            prices = pdProductConversion.getAllPrices(3, -1, cust.getID(), sourcePlpc.getProduct().getID(), sourcePlpc.getSizeDefinition().getID());
            if (!ABSCollectionsUtils.isEmpty(prices)) {
                CustomerReplacementPrice gp = null;
                for (GenericPrice price : prices) {
                    gp = (CustomerReplacementPrice) price;
                    gp.setProduct(destPlpc.getProduct());
                    gp.setSizeDefinition(destPlpc.getSizeDefinition());
                }
                pdPrices.saveAllCustomerPrices(3, null, prices);
                showMessage((TAB4 + prices.size() + SPACE + res.getString("ReplacementPrices") + SPACE + res.getString("converted")), proxyPl);
            } else {
                showMessage((TAB4 + res.getString("msgNoReplacementPrices")), proxyPl);
            }
        } else {
            showMessage(TAB4 + res.getString("msgPricesFoundForDestinationPLPC") + SPACE + res.getString("msgNoPricesConverted"), proxyPl);
        }
    }

    /**
     * Обрабатываем только при категории изделия 0.
     */
    private void processAllWearerInventoryLines(Customer cust, ProductConversion pcToConvert,
                                                FinishingMethod sourceFm, ProductListPerCustomer destPLPC,
                                                Date referenceDate, ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        // Used when one size-star destination PLPC receives wearer inventories of every source
        // size: each size mapping runs against the same destination PLPC.
        if (pcToConvert.getProductCategory() != 0) {
            return;
        }

        for (ProductConversionSize pcs : pcToConvert.getAllProductConversionSizes()) {
            processWearerInventoryLines(cust, pcToConvert, sourceFm, destPLPC,
                    pcs, referenceDate, res, proxyPl);
        }
    }

    /**
     * Обрабатываем только при категории изделия 0.
     */
    private void processWearerInventoryLines(Customer cust, ProductConversion pcToConvert,
                                             FinishingMethod sourceFm, ProductListPerCustomer destPLPC,
                                             ProductConversionSize pcs, Date referenceDate, ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        // Moves each wearer's inventory line for the mapping's source size and the source
        // finishing method onto the destination product. For each source line, it looks for the
        // wearer employment's existing destination line, updates it or creates a copy, then
        // records the phase-out link from source to destination. A per-wearer size override
        // replaces the mapping's destination size when one is recorded.
        if (pcToConvert.getProductCategory() != 0) {
            return;
        }
        // Source lines are selected by customer, source product, mapping source size and source
        // finishing method; -1 leaves the wearer employment open.
        List<WearerInventory> sourceWearerInventories = pdWearerInventory.getAllInventoriesForProductConversion(
                cust.getID(),
                pcToConvert.getSourceProduct().getID(),
                pcs.getSourceSizeDefinition().getID(),
                sourceFm.getID(), -1);

        if (ABSCollectionsUtils.isEmpty(sourceWearerInventories)) {
            return;
        }

        List<WearerInventory> hlpArray = null;
        WearerInventory destWi = null;
        for (WearerInventory sourceWi : sourceWearerInventories) {
            boolean wiCreated = false;
            // Per-wearer override stored on the document for this source line. It may be null, and
            // may carry a destination size and an emblem template.
            ProductConvWrInventory pcwi = pdProductConvWrInventory.getUnique(pcToConvert.getID(), sourceWi.getID());
            // The destination lookup is narrowed to this wearer employment and to the destination
            // PLPC's finishing method.
            hlpArray = pdWearerInventory.getAllInventoriesForProductConversion(
                    cust.getID(),
                    pcToConvert.getDestinationProduct().getID(),
                    (pcwi != null && pcwi.getDestinationWiSizeDefinition() != null) ? pcwi.getDestinationWiSizeDefinition().getID() : pcs.getDestinationSizeDefinition().getID(),
                    destPLPC.getFinishingMethod().getID(),
                    sourceWi.getWearerEmployment().getID());

            destWi = null;
            if (!ABSCollectionsUtils.isEmpty(hlpArray)) {
                // Only the first destination line found is used.
                destWi = hlpArray.get(0);
            }

            if (destWi != null) {
                updateWearerInventory(pcToConvert, destPLPC, referenceDate, destWi, pcwi);
            } else {
                // The copy starts from the source line, so fields not reset in
                // createWearerInventory carry over.
                destWi = (WearerInventory) sourceWi.makeCopy();
                wiCreated = createWearerInventory(pcToConvert, destPLPC, pcs, referenceDate, destWi, sourceWi, pcwi);
            }

            // Keyed by the source line's ID. create is tried first; a unique-constraint clash
            // means a link exists from an earlier run, and store then overwrites it with the new
            // destination line and mapping.
            PhaseOutWearerInventory powi = new PhaseOutWearerInventory(sourceWi.getID());
            powi.setPhaseInWearerInventory(destWi);
            powi.setProductConversionSize(pcs);
            try {
                pdPhaseOutWearerInventory.create(powi);
            } catch (UniqueConstrainedException e) {
                pdPhaseOutWearerInventory.store(powi);
            }

            // Identifies the line in the log by wearer number and employment sequence number.
            String wearerMsg = res.getString("WearerEmployment") + SPACE + sourceWi.getWearerEmployment().getWearer().getWearerNumber()
                    + " / " + sourceWi.getWearerEmployment().getSequenceNumber();

            showMessage(TAB3 + wearerMsg + SPACE
                    + ((wiCreated) ? res.getString("msgCreatedNewWearerInventory") + SPACE : "")
                    + res.getString("DateActive") + SPACE
                    + sdf.format(destWi.getDateActive()), proxyPl);
        }
    }

    /**
     * Create new WearerInventory
     *
     * @return true if a new record was created, false if an existing one was loaded
     */
    private boolean createWearerInventory(
            ProductConversion pcToConvert,
            ProductListPerCustomer destPLPC,
            ProductConversionSize pcs,
            Date referenceDate,
            WearerInventory destWi,
            WearerInventory sourceWi,
            ProductConvWrInventory pcwi) throws ServerArchipelException {

        // Emblem template precedence is the per-wearer override, then the document's destination
        // template, then the destination PLPC's. Example: with no override and a document template
        // T, T is used; with neither, the PLPC's template is used.
        EmblemTemplate emblemTemplate;
        emblemTemplate = (pcwi != null && pcwi.getDestinationWiEmblemTemplate() != null) ? pcwi.getDestinationWiEmblemTemplate() : pcToConvert.getDestinationEmblemTemplate();
        if (emblemTemplate == null) {
            emblemTemplate = destPLPC.getEmblemTemplate();
        }

        destWi.setProduct(pcToConvert.getDestinationProduct());
        destWi.setSizeDefinition((pcwi != null && pcwi.getDestinationWiSizeDefinition() != null) ? pcwi.getDestinationWiSizeDefinition() : pcs.getDestinationSizeDefinition());
        destWi.setEmblemTemplate(emblemTemplate);
        destWi.setFinishingMethod(destPLPC.getFinishingMethod());

        // Quantities start at zero on the new line and activity starts at the reference date; only
        // the inactive date is kept from the source.
        destWi.setMaxInventory(0);
        destWi.setMaxFreeOfCharge(0);
        destWi.setFreeOfChargeQty(0);
        destWi.setCircInventory(0);
        destWi.setChangesPerWeek(0);
        destWi.setDateActive(referenceDate);
        destWi.setDateInActive(sourceWi.getDateInActive());
        destWi.setReturnedQty(0);
        destWi.setQtyToBeReturnedReplacement(0);
        destWi.setQtyToBeReturnedDecreaseMax(0);
        try {
            // If a matching line already exists, its ID is looked up and its stored data is
            // reloaded into destWi, replacing the values set above, and false is returned.
            destWi.setID(pdWearerInventory.create(destWi, false));
            return true;
        } catch (UniqueConstrainedException e) {
            long id = pdWearerInventory.getUnique(destWi);
            destWi.setID(id);
            pdWearerInventory.loadInfo(destWi);
            return false;
        }
    }

    private void updateWearerInventory(
            ProductConversion pcToConvert,
            ProductListPerCustomer destPLPC,
            Date referenceDate,
            WearerInventory destWi,
            ProductConvWrInventory pcwi) throws ServerArchipelException {

        // Reactivates the line from the reference date up to the ABS maximum date when it starts
        // after that date, or has already ended on or before it. Example: a line starting later,
        // or one inactive since an earlier day, is reset; a line running across the reference date
        // is left alone.
        boolean shouldUpdateWi = false;
        EmblemTemplate emblemTemplate = (pcwi != null && pcwi.getDestinationWiEmblemTemplate() != null) ? pcwi.getDestinationWiEmblemTemplate() : pcToConvert.getDestinationEmblemTemplate();

        if (ABSDateUtils.compareSQLDates(destWi.getDateActive(), referenceDate) > 0
                || ABSDateUtils.compareSQLDates(referenceDate, destWi.getDateInActive()) >= 0) {
            destWi.setDateActive(referenceDate);
            destWi.setDateInActive(ABSDateUtils.getABSMaxDate());
            shouldUpdateWi = true;
        }
        // the emblem template is replaced only when the inventory still uses the PLPC's template
        long destPlpcEtId = destPLPC.getEmblemTemplate() == null ? -1 : destPLPC.getEmblemTemplate().getID();
        long wearerInvEtId = destWi.getEmblemTemplate() == null ? -1 : destWi.getEmblemTemplate().getID();
        if (destPlpcEtId == wearerInvEtId && emblemTemplate != null) {
            destWi.setEmblemTemplate(emblemTemplate);
            shouldUpdateWi = true;
        }
        // Stores only when the date check or the template check changed something.
        if (shouldUpdateWi) {
            pdWearerInventory.store(destWi);
        }
    }

    /**
     * Для каждой строки destProdListPerCust, созданной или уже существующей из таблицы product conversion line
     * создаем ProductListPerDistributionPoints для destination PLPC со всеми привязанными к ней DVs
     */
    private void processConsumptionPointLogistics(
            Customer cust, ProductConversion pcToConvert, FinishingMethod sourceFm,
            ProductConversionSize pcs, ProductListPerCustomer destProdListPerCust,
            ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl, ReasonCode reasonCodeForPhaseInOut) throws ServerArchipelException {
        // For each distribution-point row of the source product, size and finishing method,
        // several steps run in order. It warns about packing notes in progress, then finds or
        // creates the destination row and records the phase-out link. It then carries over the
        // standard delivery line, copies open delivery variations, and handles the
        // ProductConversionCPL record with its rental-quantity variations.
        if (pcToConvert.getProductCategory() == 0) {
            // только для категорий изделия, отличных от 0
            return;
        }
        ArrayList<ProductListPerDistributionPoint> sourcePLDPs = pdProductListPerDistributionPoint.loadAllForProductConversion(
                pcToConvert.getID(),
                cust.getID(),
                pcToConvert.getSourceProduct().getID(),
                pcs.getSourceSizeDefinition().getID(),
                sourceFm.getID());
        if (ABSCollectionsUtils.isEmpty(sourcePLDPs)) {
            return;
        }

        // Each source row is handled on its own; a warning about packing notes does not stop the
        // later steps.
        for (ProductListPerDistributionPoint sourcePLDP : sourcePLDPs) {
            checkExistingPackingNotesForPhaseOutProduct(pcToConvert, sourceFm, pcs, sourcePLDP, res, proxyPl);

            String msgCpl = res.getString("DepartmentDistributionPoint") + SPACE
                    + sourcePLDP.getDistributionPoint().getDepartment().getNumber()
                    + " / " + sourcePLDP.getDistributionPoint().getDistributionPointNumber();
            showMessage(TAB3 + msgCpl, proxyPl);

            /*
             * при создании записи PLDP создаем также запись phaseoutcpl
             */
            ProductListPerDistributionPoint destPLDP = createDestPLPD(pcToConvert, pcs, destProdListPerCust, res, proxyPl, sourcePLDP);
            PhaseOutCPL phaseOutCPL = new PhaseOutCPL(sourcePLDP.getID());
            phaseOutCPL.setPhaseInPLDP(destPLDP);
            // The phase-out link is keyed by the source row's ID, so reruns keep one link per
            // source row, re-pointed to the current destination row.
            if (pdPhaseOutCPL.existsPhaseOutCPL(sourcePLDP.getID())) {
                pdPhaseOutCPL.load(phaseOutCPL);
                // Set again because load replaced the value set at construction.
                phaseOutCPL.setPhaseInPLDP(destPLDP);
                pdPhaseOutCPL.store(phaseOutCPL);
            } else {
                pdPhaseOutCPL.create(phaseOutCPL);
            }

            createDestSDL(pcToConvert, destProdListPerCust, res, proxyPl, sourcePLDP, destPLDP);
            // The variations copied here get the destination PLPC's finishing method.
            int numberDVsForPhaseOutProduct = processDVsForPhaseOutProduct(pcToConvert, sourceFm, destProdListPerCust.getFinishingMethod(), pcs, sourcePLDP);
            if (numberDVsForPhaseOutProduct > 0) {
                showMessage(TAB4 + res.getString("msgFound") + SPACE + numberDVsForPhaseOutProduct
                        + SPACE + res.getString("msgDVsForPhaseOutProduct"), proxyPl);
            }

            // DV для нового RQA создаются только при уже существующей записи PCCPL, иначе она создается
            boolean DVsForPhaseInProductCreated = false;
            // A ProductConversionCPL created in the else branch has no new rental quantity set by
            // this code, so rental-quantity variations for it come only on a later run that finds
            // it with a positive quantity.
            ProductConversionCPL productConversionCPL = pdProductConversionCPL.getUnique(pcToConvert.getID(), sourcePLDP.getID());
            if (productConversionCPL != null)
                DVsForPhaseInProductCreated = createDVsForPhaseInProductForNewRQA(pcToConvert, destProdListPerCust.getFinishingMethod(), pcs, sourcePLDP, productConversionCPL, res, reasonCodeForPhaseInOut);
            else
                addProductConversionCPL(pcToConvert, sourcePLDP, res, proxyPl);

            if (DVsForPhaseInProductCreated)
                showMessage(TAB4 + res.getString("msgCreatedDVsForPhaseInProduct"), proxyPl);
            else
                showMessage(TAB4 + res.getString("msgNotCreatedDVsForPhaseInProduct"), proxyPl);
        }
    }

    private void createDestSDL(ProductConversion pcToConvert, ProductListPerCustomer destProdListPerCust, ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl, ProductListPerDistributionPoint sourcePLDP, ProductListPerDistributionPoint destPLDP) throws ServerArchipelException {
        // Looks up the source row's delivery line for the conversion start date. Without one,
        // nothing is created, updated or logged.
        StandardDeliveryLine sourceSDL = pdStandardDeliveryLine.getStandardDeliveryLine(sourcePLDP.getID(), pcToConvert.getStartDate(), false, -1);

        boolean destSDLCreated = false;
        StandardDeliveryLine destSDL = null;
        if (sourceSDL != null) {
            // the new SDL starts at the later of the conversion start date and the source SDL's active date
            Date conversionStartDateForSDL = null;
            try {
                // Example: a conversion start on day 10 with the source line active from day 15
                // gives day 15, and the reverse gives day 10. If getMaxDate throws, the conversion
                // start date is used.
                conversionStartDateForSDL = ABSDateUtils.getMaxDate(pcToConvert.getStartDate(), sourceSDL.getDateActive());
            } catch (Exception e) {
                conversionStartDateForSDL = pcToConvert.getStartDate();
            }

            // An existing destination line at the start date is kept unchanged. Only when none
            // exists is the source line copied, with its row, PLPC, start date, inactive date,
            // amounts and delivery stops set.
            destSDL = pdStandardDeliveryLine.getStandardDeliveryLine(destPLDP.getID(), pcToConvert.getStartDate(), true, -1);
            if (destSDL == null) {
                destSDL = (StandardDeliveryLine) sourceSDL.makeCopy();
                destSDL.setProductListPerDistrPoint(destPLDP);
                destSDL.setProductListPerCustomer(destProdListPerCust);
                destSDL.setProductListPerCustomerID(destProdListPerCust.getID());
                destSDL.setDateActive(conversionStartDateForSDL);
                destSDL.setDateInactive(sourceSDL.getDateInactive());
                destSDL.setAllAmounts(sourceSDL.getAllAmounts());
                destSDL.setTemporaryDeliveryStops(sourceSDL.getTemporaryDeliveryStops());
                try {
                    destSDL.setID(pdStandardDeliveryLine.create(destSDL, false));
                    destSDLCreated = true;
                } catch (UniqueConstrainedException e) {
                    // OK, SDL already exists
                    long id = pdStandardDeliveryLine.getUnique(destSDL);
                    destSDL.setID(id);
                    pdStandardDeliveryLine.loadInfo(destSDL);
                }
            }
            // Runs whenever a source line exists, whether the destination line was new or reused.
            // It passes the source row, the start date and the computed date.
            pdStandardDeliveryLine.updateDateInactiveOnStandardDeliveryLines(sourcePLDP.getID(), pcToConvert.getStartDate(), true, conversionStartDateForSDL);
        }

        // Reached with null only when the source row has no delivery line.
        if (destSDL == null) {
            return;
        }

        String dateActiveAsString = sdf.format(destSDL.getDateActive());

        if (destSDLCreated) {
            showMessage((TAB4 + res.getString("msgCreatedNewSDL") + SPACE + res.getString("DateActive") + SPACE + dateActiveAsString), proxyPl);
        } else {
            showMessage((TAB4 + res.getString("DateActiveDestSDL") + SPACE + dateActiveAsString), proxyPl);
        }
    }

    /**
     * Returns the destination distribution-point row for the same distribution point, destination
     * product, mapping destination size and destination PLPC finishing method. When it is missing,
     * the row is created from a copy of the source row.
     */
    private ProductListPerDistributionPoint createDestPLPD(
            ProductConversion pcToConvert, ProductConversionSize pcs,
            ProductListPerCustomer destProdListPerCust, ABSResourceBundle res,
            ProxyCallbackProgressListenerWithLogger proxyPl, ProductListPerDistributionPoint sourcePLDP) throws ServerArchipelException {
        ProductListPerDistributionPoint destPLDP;
        destPLDP = pdProductListPerDistributionPoint.getUnique(sourcePLDP.getDistributionPoint().getID(),
                pcToConvert.getDestinationProduct().getID(),
                pcs.getDestinationSizeDefinition().getID(),
                destProdListPerCust.getFinishingMethod().getID());
        if (destPLDP != null) {
            return destPLDP;
        }

        destPLDP = (ProductListPerDistributionPoint) sourcePLDP.makeCopy();
        destPLDP.setProduct(pcToConvert.getDestinationProduct());
        destPLDP.setSizeDefinition(pcs.getDestinationSizeDefinition());
        destPLDP.setFinishingMethod(destProdListPerCust.getFinishingMethod());
        // The new row is placed after the point's current last row: a highest sequence of 7 gives
        // 8. The value is narrowed to short.
        int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
                sourcePLDP.getDistributionPoint().getID()) + 1;
        destPLDP.setCountSequence((short) seq);
        try {
            destPLDP.setID(pdProductListPerDistributionPoint.create(destPLDP, false));
            showMessage((TAB4 + res.getString("msgCreatedNewPLDP")), proxyPl);
        } catch (UniqueConstrainedException e) {
            // PLDP already exists
            long id = pdProductListPerDistributionPoint.getUnique(destPLDP);
            destPLDP.setID(id);
            pdProductListPerDistributionPoint.loadInfo(destPLDP);
        }
        return destPLDP;
    }

    /**
     * Copies each not-yet-processed delivery variation of the source product, size and finishing
     * method at the distribution point onto the destination product, size and finishing method.
     * The conversion start date is passed to the selection. Source variations are marked processed
     * unless their origin is 1, and those with origin 1 are copied as well. Returns the number of
     * source variations found, which is used only for the log.
     */
    public int processDVsForPhaseOutProduct(ProductConversion pcToConvert,
                                                   FinishingMethod sourceFm, FinishingMethod destFm, ProductConversionSize pcs, ProductListPerDistributionPoint sourcePLDP) throws ServerArchipelException {
        ArrayList<DeliveryVariations> dvsForPhaseOutProduct = pdDeliveryVariations.getNotProcessedDeliveryVariationsForConversion(
                sourcePLDP.getDistributionPoint().getID(),
                pcToConvert.getSourceProduct().getID(),
                pcs.getSourceSizeDefinition().getID(),
                sourceFm.getID(),
                pcToConvert.getStartDate());

        if (dvsForPhaseOutProduct == null || dvsForPhaseOutProduct.isEmpty()) {
            return 0;
        }

        for (DeliveryVariations dv : dvsForPhaseOutProduct) {
            if (dv.getOrigin() != 1) {
                pdDeliveryVariations.updateColumn("DELIVERYVARIATIONS", "PROCESSED", dv.getID(), "Y");
            }
            /*
             * копия DV для вводимого изделия, включая ссылку на PCCPL
             */
            DeliveryVariations dvForPhaseInProduct = new DeliveryVariations();
            dvForPhaseInProduct.setDistributionPoint(sourcePLDP.getDistributionPoint());
            dvForPhaseInProduct.setProduct(pcToConvert.getDestinationProduct());
            dvForPhaseInProduct.setSizeDefinition(pcs.getDestinationSizeDefinition());
            dvForPhaseInProduct.setFinishingMethod(destFm);
            dvForPhaseInProduct.setOrigin(dv.getOrigin());
            dvForPhaseInProduct.setDeliveryDate(dv.getDeliveryDate());
            dvForPhaseInProduct.setAmount(dv.getAmount());
            dvForPhaseInProduct.setReference(dv.getReference());
            dvForPhaseInProduct.setUpdateRentQty(dv.isUpdateRentQty());
            dvForPhaseInProduct.setAdjustmentReason(dv.getAdjustmentReason());
            dvForPhaseInProduct.setReasonCode(dv.getReasonCode());
            dvForPhaseInProduct.setAddToExistingPN(dv.isAddToExistingPN());
            dvForPhaseInProduct.setProductConversionCPL(dv.getProductConversionCPL());
            dvForPhaseInProduct.setCauseNote(dv.getCauseNote());
            dvForPhaseInProduct.setChargeStartDate(dv.getChargeStartDate());
            dvForPhaseInProduct.setEndDate(dv.getEndDate());
            dvForPhaseInProduct.setFixedAmount(dv.isFixedAmount());
            dvForPhaseInProduct.setWebOrderLine(dv.getWebOrderLine());

            pdDeliveryVariations.createOrStoreDV(dvForPhaseInProduct, true);
        }
        return dvsForPhaseOutProduct.size();
    }

    private boolean createDVsForPhaseInProductForNewRQA(ProductConversion pcToConvert, FinishingMethod destFm, ProductConversionSize pcs, ProductListPerDistributionPoint sourcePLDP, ProductConversionCPL productConversionCPL, ABSResourceBundle res, ReasonCode reasonCodeForPhaseInOut) throws ServerArchipelException {
        // Writes a pair of variations for the new rental quantity. Example: a quantity of 5 gives
        // +5 with updateRentQty and the phase-in/out reasons, then -5 without updateRentQty or
        // reasons. Returns false without writing anything when the quantity is 0 or negative.
        if (productConversionCPL.getNewRentalQuantity() <= 0) {
            return false;
        }

        /*
         * Начало determine reason code for DV
         */
        int ssDeliveryVarReasonCode = 0;
        try {
            // A failure reading the setting is only logged and leaves 0, which leaves the first
            // variation without a reason code; the adjustment reason is set either way.
            ssDeliveryVarReasonCode = getIntSettingValue("DELIVERYVARREASONCODE");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + SPACE + "DELIVERYVARREASONCODE");
        }

        /*
         * Конец определения reason code for DV
         */
        DeliveryVariations dvRqaForPhaseInProduct = new DeliveryVariations();
        dvRqaForPhaseInProduct.setDistributionPoint(sourcePLDP.getDistributionPoint());
        dvRqaForPhaseInProduct.setProduct(pcToConvert.getDestinationProduct());
        dvRqaForPhaseInProduct.setSizeDefinition(pcs.getDestinationSizeDefinition());
        dvRqaForPhaseInProduct.setFinishingMethod(destFm);
        dvRqaForPhaseInProduct.setOrigin(3);
        dvRqaForPhaseInProduct.setDeliveryDate(pcToConvert.getStartDate());
        dvRqaForPhaseInProduct.setAmount(productConversionCPL.getNewRentalQuantity());

        // reference ограничен 15 символами
        String reference = res.getString("Conversion");
        // Example: a 20-character text keeps its first 15 characters, while a text of 15 or fewer
        // is used as is.
        dvRqaForPhaseInProduct.setReference(reference.length() <= 15 ? reference : reference.substring(0, 15));
        dvRqaForPhaseInProduct.setUpdateRentQty(true);
        dvRqaForPhaseInProduct.setAdjustmentReason(reasonCodeForPhaseInOut);
        dvRqaForPhaseInProduct.setReasonCode(ssDeliveryVarReasonCode == 0 ? null : reasonCodeForPhaseInOut);
        dvRqaForPhaseInProduct.setProductConversionCPL(productConversionCPL);

        pdDeliveryVariations.createOrStoreDV(dvRqaForPhaseInProduct, true);

        // компенсирующая DV с обратным количеством, без обновления количества аренды
        dvRqaForPhaseInProduct.setAmount(-productConversionCPL.getNewRentalQuantity());
        dvRqaForPhaseInProduct.setUpdateRentQty(false);
        dvRqaForPhaseInProduct.setAdjustmentReason(null);
        dvRqaForPhaseInProduct.setReasonCode(null);

        pdDeliveryVariations.createOrStoreDV(dvRqaForPhaseInProduct, true);
        return true;
    }

    /**
     * Creates the ProductConversionCPL that links this document to the source row. A failure is
     * shown and logged but not rethrown, so the customer's conversion continues.
     */
    public void addProductConversionCPL(ProductConversion pcToConvert, ProductListPerDistributionPoint sourcePLDP, ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) {
        ProductConversionCPL newProductConversionCPL = new ProductConversionCPL();
        newProductConversionCPL.setDbFlag('I');
        newProductConversionCPL.setProductConversion(pcToConvert);
        newProductConversionCPL.setProductListPerDistributionPoint(sourcePLDP);
        try {
            pdProductConversionCPL.create(newProductConversionCPL);
        } catch (ServerArchipelException e) {
            showErrorMessage(res.getString("msgCannotCreatePCCPL"), proxyPl);
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgCannotCreatePCCPL"));
        }
    }

    private void checkExistingPackingNotesForPhaseOutProduct(
            ProductConversion pcToConvert, FinishingMethod sourceFm,
            ProductConversionSize pcs, ProductListPerDistributionPoint sourcePLDP, ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        // Only warns: packing notes in progress for the source product, size and finishing method
        // after the start date are listed, and processing continues.
        ArrayList<PackingNote> packingNotesInProgress = pdPackingNote.getNotesInProgressAfterDate(
                sourcePLDP.getDistributionPoint().getID(), pcToConvert.getStartDate(),
                pcToConvert.getSourceProduct().getID(), pcs.getSourceSizeDefinition().getID(),
                sourceFm.getID());
        if (!packingNotesInProgress.isEmpty()) {
            showWarningMessage(TAB3 + res.getString("msgPNExistsForPhaseOutProduct"), proxyPl);
            for (PackingNote pn : packingNotesInProgress) {
                showWarningMessage(TAB3 + res.getString("PackingNote") + SPACE + pn.getNoteNumber()
                        + SPACE + res.getString("DeliveryDate") + SPACE + sdf.format(pn.getDeliveryDate()), proxyPl);
            }
        }
    }

    /**
     * Reads one REASONCODE_ID with the phaseinoutproducts condition set to true. toLong falls back
     * to -1, and any value not above 0 yields null, which makes convertProductConversion stop for
     * categories other than 0.
     */
    private ReasonCode getReasonCodeForPhaseInOut() throws ServerArchipelException {
        String sqlStatement = "select REASONCODE_ID from REASONCODE where 1 = 1";

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("phaseinoutproducts", 1, true, 9);
        long reasonCodeId = ABSNumberUtils.toLong(pdProductConversion.selectOneColumnGeneric(sqlStatement, sc), -1);
        return (reasonCodeId > 0) ? new ReasonCode(reasonCodeId) : null;
    }

    private void checkForPhaseOutProducts(
            long customerId,
            long newPhaseOutProductConversionId,
            long newSourceProductId,
            ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        // Looks for an earlier conversion that phased out this customer's source product. When its
        // ID is positive, it is updated to refer to the new conversion's ID.
        long oldPhaseOutProductConversionId = pdProductConversion.getPhaseOutProductConversion(customerId, newSourceProductId);
        if (oldPhaseOutProductConversionId > 0) {
            showMessage(TAB + res.getString("msgUpdatePhaseOutProducts"), proxyPl);
            pdProductConversion.updatePhaseOutProductConversion(oldPhaseOutProductConversionId, newPhaseOutProductConversionId);
        }
    }

    private ProductConversionLine createProductConversionLine(
            ProductConversion productConversion,
            ProductListPerCustomer sourcePlpc,
            ProductListPerCustomer destPlpc) throws ServerArchipelException {
        // Records which source PLPC was converted to which destination PLPC for this document. It
        // is written for reused and new destination PLPCs alike, and the generated ID is stored on
        // the returned line.
        ProductConversionLine pcl = new ProductConversionLine();
        pcl.setDbFlag('I');
        pcl.setProductConversion(productConversion);
        pcl.setSourcePLPC(sourcePlpc);
        pcl.setDestinationPLPC(destPlpc);

        long id = pdProductConversionLine.create(pcl);
        pcl.setID(id);
        return pcl;
    }

    private ProductListPerCustomer createDestinationPlpc(
            DTOProductConversion dtoProductConversion,
            SizeDefinition destinationSize,
            FinishingMethod destFinishingMethod,
            ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        showMessage(TAB3 + res.getString("msgCreateNewPLPC") + SPACE + destFinishingMethod.getCode(), proxyPl);
        Customer cust = dtoProductConversion.getCustomer();
        ProductListPerCustomer sourcePlpc = dtoProductConversion.getSourcePlpc();
        ProductConversion pcToConvert = dtoProductConversion.getPcToConvert();
        Date referenceDate = dtoProductConversion.getReferenceDate();

        // Customers with contract usage 1 get the destination PLPC built from an active contract
        // product, falling back to a copy of the source PLPC; all other customers get the copy
        // directly.
        return cust.getContractUsage() == 1
                ? createDestinationPlpcFromContract(sourcePlpc, pcToConvert, destinationSize, destFinishingMethod, referenceDate, res, proxyPl)
                : createDestinationPlpcFromSource(sourcePlpc, pcToConvert, destinationSize, destFinishingMethod, referenceDate);
    }

    private ProductListPerCustomer createDestinationPlpcFromContract(
            ProductListPerCustomer sourcePlpc,
            ProductConversion pcToConvert,
            SizeDefinition destinationSize,
            FinishingMethod destFinishingMethod,
            Date referenceDate,
            ABSResourceBundle res, ProxyCallbackProgressListenerWithLogger proxyPl) throws ServerArchipelException {
        // Finds the contract product active at the reference date for the source PLPC's customer
        // and the destination product, size and finishing method. Without one, the source PLPC is
        // copied instead.
        ContractProduct contractProduct = pdContractProduct.getContractProductActiveForPLPC(
                sourcePlpc.getCustomerID(),
                pcToConvert.getDestinationProduct().getID(),
                destinationSize.getID(),
                destFinishingMethod.getID(),
                referenceDate);
        if (contractProduct == null) {
            return createDestinationPlpcFromSource(sourcePlpc, pcToConvert, destinationSize, destFinishingMethod, referenceDate);
        }
        ContractCustomer contractCustomer = pdContractCustomer.getContractCustomer(
                sourcePlpc.getCustomerID(),
                contractProduct.getContract().getID());

        Map<ContractProduct, List<ContractProduct>> contractProducts = pdContractProduct.getContractProductsForCopyPLPC(
                contractProduct.getContract().getID(),
                Arrays.asList(contractProduct.getID()),
                false, -1);
        // Only the first entry of the returned map is used. Its key and list go to
        // AddContractProductToCustomerProcess, which creates and inserts the PLPC.
        Map.Entry<ContractProduct, List<ContractProduct>> firstContractProduct = contractProducts.entrySet().stream().findFirst().get();
        return Main.getBean(AddContractProductToCustomerProcess.class).createAndInsertToDBProductListPerCustomer(
                firstContractProduct.getKey(), firstContractProduct.getValue(), contractCustomer, referenceDate, sourcePlpc, res, proxyPl);
    }

    private ProductListPerCustomer createDestinationPlpcFromSource(
            ProductListPerCustomer sourcePlpc,
            ProductConversion pcToConvert,
            SizeDefinition destinationSize,
            FinishingMethod destFinishingMethod,
            Date referenceDate) throws ServerArchipelException {
        // The copy keeps the source PLPC's other settings. Product, size and finishing method are
        // replaced, and product-level attributes are taken from the destination product.
        ProductListPerCustomer destPlpc = (ProductListPerCustomer) sourcePlpc.makeCopy();
        // Loaded so that the destination product attributes read below are filled in.
        pdProduct.loadInfo(pcToConvert.getDestinationProduct());

        destPlpc.setProduct(pcToConvert.getDestinationProduct());
        destPlpc.setSizeDefinition(destinationSize);
        destPlpc.setFinishingMethod(destFinishingMethod);
        destPlpc.setSoilCountMethod(pcToConvert.getDestinationProduct().getSoilCountMethod());
        destPlpc.setWashProcess(pcToConvert.getDestinationProduct().getWashingProcess());
        destPlpc.setEANNumber(pcToConvert.getDestinationProduct().getEANNumber());
        destPlpc.setFinishingCode(pcToConvert.getDestinationProduct().getFinishingCode());
        destPlpc.setMaxWashes(pcToConvert.getDestinationProduct().getMaxWashes());

        // The returned quantity, soil weight and remark are not carried over from the source.
        destPlpc.setQuantityReturned(0);
        destPlpc.setSoilWeight(0.0);
        destPlpc.setRemark(null);

        Date startDate = referenceDate;
        Date endDate = ABSDateUtils.getABSMaxDate();
        // The new PLPC ends where the next active PLPC for the same customer, product, size and
        // finishing method starts, when the lookup returns a date; otherwise it runs to the ABS
        // maximum date.
        Date maxEndDate = pdProductListPerCustomer.getStartDateForNextActivePlpc(destPlpc.getCustomerID(),
                destPlpc.getProduct().getID(), destPlpc.getSizeDefinition().getID(),
                destPlpc.getFinishingMethod().getID(), referenceDate);
        if (maxEndDate != null) {
            endDate = maxEndDate;
        }

        destPlpc.setDateActive(startDate);
        destPlpc.setDateInactive(endDate);

        if (hasModule(ABSModules.BUDGETPROTECTION)) {
            PLPCBudgetProtection plpcBudgetProtection = pdPLPCBudgetProtection.getPLPCBudgetProtection(sourcePlpc.getID());
            if (plpcBudgetProtection != null) {
                // The source's budget protection is attached with flag 'I', like the other copied
                // records.
                plpcBudgetProtection.setDbFlag('I');
                destPlpc.setPlpcBudgetProtection(plpcBudgetProtection);
            }
        }
        destPlpc.setID(pdProductListPerCustomer.create(destPlpc));

        // The PLPC is already created when this runs. A failure is handled by
        // ExceptionHandlerServer, and null is returned instead of the PLPC.
        try {
            createProductGroupAndCustomerActivitiesForPlpc(destPlpc);
        } catch (Exception ex) {
            destPlpc = null;
            ExceptionHandlerServer.handle(ex);
        }

        return destPlpc;
    }

    /**
     * Creates the product group and customer activities for the destination PLPC;
     * fails if no business unit activity exists for it.
     */
    public void createProductGroupAndCustomerActivitiesForPlpc(ProductListPerCustomer destPlpc) throws Exception {
        // Both creations are attributed to the current system user. The business-unit check runs
        // after them, so they are already written when it throws.
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProductConversionProcedures_Res", getCurrentLocale());

        pdProductGroupPerCustomer.createProductGroupForDestinationPLPC(destPlpc, ServerSessionMgr.getCurrentSysUserID());
        pdCustomerActivities.createCustomerActivitiesForDestinationPLPC(destPlpc, ServerSessionMgr.getCurrentSysUserID());

        boolean buActivityExists = pdProductGroupPerCustomer.doesBusinessUnitActivityExists(destPlpc);
        if (!buActivityExists) {
            throw new ServerArchipelException(res.getString("msgNoInvBU"));
        }
    }

    /**
     * The message helpers ignore a null listener, so any method can log without checking for one.
     */
    private void showMessage(String msg, ProxyCallbackProgressListenerWithLogger proxyPl) {
        if (proxyPl != null) {
            proxyPl.setMessage(msg);
        }
    }

    /**
     * Same as showMessage, but the text goes to the listener's error channel.
     */
    private void showErrorMessage(String msg, ProxyCallbackProgressListenerWithLogger proxyPl) {
        if (proxyPl != null) {
            proxyPl.setErrorMessage(msg);
        }
    }

    /**
     * Same as showMessage, but the text goes to the listener's warning channel; used for packing
     * notes in progress.
     */
    private void showWarningMessage(String msg, ProxyCallbackProgressListenerWithLogger proxyPl) {
        if (proxyPl != null) {
            proxyPl.setWarningMessage(msg);
        }
    }

}
