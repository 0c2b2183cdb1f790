/*
 * Copies a source customer's active product list rows to a set of destination customers. Each row
 * is checked against each customer, and a column-aligned report goes to a progress listener and,
 * when one is given, a log file. copyProductListPerCustomer chooses between a final run and a test
 * run. A final run routes copyPLPC and every per-row processData call through
 * runThroughProxy(this); a test run calls them directly on this object. copyPLPC loads and prints
 * the rows and customers, runs the checks that can skip a row, and hands each row to processData,
 * which adapts the copy to the destination customer and creates it. A two-element counter list
 * (skipped at index 0, copied at index 1) is threaded through processData and feeds the closing
 * totals.
 */
package obvatia.bl.customer;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.StockRoom;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.ProductListPerCustomerPDAdditional;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProductListPerCustomerAdditional implements MethodObject {
    /**
     * Used both as the line terminator when writing to the log file and as a message of its own to
     * print a blank line.
     */
    private static final String NEWLINE = "\r\n";
    private static final String SPACE = " ";
    /**
     * Values of createOrCopy. With 1, missing product groups and customer activities may be
     * created at the destination. With 2, a row whose product group is missing or inactive there
     * is skipped. Any other value runs neither group check.
     */
    private static final int PGPC_TYPE_CREATE = 1;
    private static final int PGPC_TYPE_COPY = 2;
    /**
     * Positions in the nrRows counter list, not counts: index 0 holds skipped rows, index 1 rows
     * created.
     */
    private static final int TOTALNRROWSSKIPPED = 0;
    private static final int TOTALNRROWSSUCCESSFULLYCOPIED = 1;

    /**
     * pdCustomer fills in the source customer's details. pdProductListPerCustomer runs the per-row
     * existence checks and the insert. pdDeliveryScheme loads a replacement delivery scheme, and
     * customerService creates missing product groups and customer activities.
     */
    private PDCustomer pdCustomer;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDDeliveryScheme pdDeliveryScheme;
    private CustomerService customerService;

    /**
     * canCommit alone decides the path. With true, copyPLPC is invoked on the object returned by
     * runThroughProxy(this). With false, it is called directly on this object, so whatever
     * runThroughProxy adds around the call is absent from a test run.
     */
    public void copyProductListPerCustomer(ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, long fromCustomerID,
                                           long fromProductGroupID, boolean allProductGroups, boolean allProducts, String fromProductCode,
                                           String toProductCode, boolean nonGarments, boolean garments, boolean sales, boolean emblems,
                                           boolean residential, long minCustomerNumber, long maxCustomerNumber, boolean onlyChain, long chainID,
                                           boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID,
                                           int createOrCopy, boolean customerSpecificPrices, boolean canCommit) throws Exception {
        if (canCommit) {
            // The same canCommit value is passed on, so copyPLPC makes the same proxy-or-direct
            // choice for each processData call.
            runThroughProxy(this).copyPLPC(proxyPL, logProcessing, fromCustomerID, fromProductGroupID, allProductGroups,
                    allProducts, fromProductCode, toProductCode, nonGarments, garments, sales, emblems, residential,
                    minCustomerNumber, maxCustomerNumber, onlyChain, chainID, onlyMarketSegment, marketSegmentID,
                    onlyBU, businessUnitID, createOrCopy, customerSpecificPrices, canCommit);
        } else {
            copyPLPC(proxyPL, logProcessing, fromCustomerID, fromProductGroupID, allProductGroups,
                    allProducts, fromProductCode, toProductCode, nonGarments, garments, sales, emblems, residential,
                    minCustomerNumber, maxCustomerNumber, onlyChain, chainID, onlyMarketSegment, marketSegmentID,
                    onlyBU, businessUnitID, createOrCopy, customerSpecificPrices, canCommit);
        }
    }

    /**
     * Drives the per-customer, per-row loop and writes the report. The filter flags select which
     * source rows and destination customers take part, and ProductListPerCustomerPDAdditional
     * supplies both lists. Every step sits inside one try block, so an exception handed to
     * ExceptionHandlerServer.handle ends the loop and the totals are never printed.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void copyPLPC(ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, long fromCustomerID,
                         long fromProductGroupID, boolean allProductGroups, boolean allProducts, String fromProductCode,
                         String toProductCode, boolean nonGarments, boolean garments, boolean sales, boolean emblems,
                         boolean residential, long minCustomerNumber, long maxCustomerNumber, boolean onlyChain, long chainID,
                         boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID,
                         int createOrCopy, boolean customerSpecificPrices, boolean canCommit) throws ServerArchipelException {
        String msg;
        // Supplies every label and message text in the report except the run banner and the
        // refused-customer line.
        ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");
        try {
            // Read once per run and passed to every processData call, where it decides whether a
            // product delivery day is created for each new row.
            boolean deliveryDaysUS = getBooleanSettingValue("DELIVERYDAYS_US");
            boolean productGroupExist = false;
            // The two adds must use the index constants in this order, 0 then 1, because
            // List.add(index, value) requires the index to be no larger than the current size.
            ArrayList<Integer> nrRows = new ArrayList<Integer>(2);
            nrRows.add(TOTALNRROWSSKIPPED, 0);
            nrRows.add(TOTALNRROWSSUCCESSFULLYCOPIED, 0);
            // Today's date, used only as the reference date when checking a destination customer's
            // price lists.
            Date currentDate = Date.valueOf(LocalDate.now());
            if (canCommit) {
                showMessage(proxyPL, logProcessing, "FINAL RUN");
            } else {
                showMessage(proxyPL, logProcessing, "TEST RUN");
            }
            showMessage(proxyPL, logProcessing, NEWLINE);
            // The source customer is loaded only so its number and name can be printed.
            Customer fromCustomer = new Customer(fromCustomerID);
            pdCustomer.loadInfo(fromCustomer);
            showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgCopyFromCustomer") + ": " + fromCustomer.getNumber() + " " + fromCustomer.getName());
            ArrayList allPLPCforCopy = null;
            ArrayList allDestinationCustomer = null;
            // Each ticked flag adds one merchandise type code, from 1 for non-garments to 5 for
            // residential. With no flag ticked, the list is passed on empty.
            ArrayList allowedTypesOfMerchandize = new ArrayList();
            if (nonGarments) {
                allowedTypesOfMerchandize.add(1);
            }
            if (garments) {
                allowedTypesOfMerchandize.add(2);
            }
            if (sales) {
                allowedTypesOfMerchandize.add(3);
            }
            if (emblems) {
                allowedTypesOfMerchandize.add(4);
            }
            if (residential) {
                allowedTypesOfMerchandize.add(5);
            }
            ProductListPerCustomerPDAdditional plpcPDAdditional = Main.getBean(ProductListPerCustomerPDAdditional.class);
            // Source rows are narrowed by product group (or all groups), product code range and
            // merchandise types. Destination customers are narrowed by number range and optional
            // chain, market segment and business unit filters.
            allPLPCforCopy = plpcPDAdditional.getAllActivePLPCforCopy(fromCustomerID, fromProductGroupID,
                    allProductGroups, allProducts, fromProductCode, toProductCode, allowedTypesOfMerchandize);
            allDestinationCustomer = plpcPDAdditional.getAllCustomersForCopyPLPC(fromCustomerID,
                    minCustomerNumber, maxCustomerNumber, onlyChain, chainID, onlyMarketSegment,
                    marketSegmentID, onlyBU, businessUnitID);
            // With nothing to copy or no destination customer, the method returns after the banner
            // and source customer lines, printing no table and no totals.
            if (allPLPCforCopy == null || allPLPCforCopy.size() < 1 || allDestinationCustomer == null || allDestinationCustomer.size() < 1) {
                return;
            }
            msg = resCopyPLPC.getString("msgProductCode") + SPACE + resCopyPLPC.getString("msgSizeCode") + SPACE
                    + resCopyPLPC.getString("msgFinMethod") + SPACE + resCopyPLPC.getString("msgDateActive") + SPACE
                    + resCopyPLPC.getString("msgDateInactive");
            showMessage(proxyPL, logProcessing, msg);
            // A 75-character dash rule separates headers from body lines throughout the report.
            showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 75, '-'));
            //show PLPCs to be copied
            Iterator itPLPCforCopy = allPLPCforCopy.iterator();
            // Lists every selected source row once, before any customer is processed. The padded
            // widths 12, 9 and 10 match the product, size and finishing columns used in the
            // per-customer lines.
            while (itPLPCforCopy.hasNext()) {
                ProductListPerCustomer plpc = (ProductListPerCustomer) itPLPCforCopy.next();
                msg = ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                        + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                        + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + "  "
                        + plpc.getDateActive() + "    " + plpc.getDateInactive();
                showMessage(proxyPL, logProcessing, msg);
            }
            //show destination customers
            showMessage(proxyPL, logProcessing, NEWLINE);
            showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgCopyTo"));
            // Two header lines: the first for customer lines (number 12 wide, name 35 wide), the
            // second for the row lines indented beneath them.
            showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad(resCopyPLPC.getString("msgCustomer"), 12, ' ')
                    + SPACE + ABSStringUtils.rightPad("", 35, ' ') + SPACE
                    + resCopyPLPC.getString("msgDateActive") + SPACE + resCopyPLPC.getString("msgBU"));
            showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                    + resCopyPLPC.getString("msgProductCode") + SPACE
                    + resCopyPLPC.getString("msgSizeCode") + SPACE
                    + resCopyPLPC.getString("msgFinMethod") + SPACE
                    + resCopyPLPC.getString("msgRemark"));
            showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 75, '-'));
            Iterator itDestinationCustomers = allDestinationCustomer.iterator();
            // The bar is sized to all destination customers but advanced only for customers that
            // pass the contract usage check below. If any customer is refused, the bar stops short
            // of full.
            proxyPL.setNoOfUnitsBar(allDestinationCustomer.size());
            // Tells whether the current row has already printed its first line. Once true, later
            // messages for that row are indented to column 47 instead of repeating the product,
            // size and finishing codes.
            boolean msgExists;
            while (itDestinationCustomers.hasNext()) {
                // The row iterator is recreated for each customer because the inner loop runs it
                // to the end.
                itPLPCforCopy = allPLPCforCopy.iterator();
                Customer destinationCustomer = (Customer) itDestinationCustomers.next();
                // A customer with contract usage 1 gets a refusal message and none of its rows are
                // processed. Those rows count in neither total.
                if (destinationCustomer.getContractUsage() == 1) {
                    showMessage(proxyPL, logProcessing, MessageFormat.format("Destination Customer: {0} {1}",
                            String.valueOf(destinationCustomer.getNumber()), destinationCustomer.getName()));
                    showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgCopyNotAllowed"));
                } else {
                    showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("" + destinationCustomer.getNumber(), 12, ' ')
                            + SPACE + ABSStringUtils.rightPad(destinationCustomer.getName(), 35, ' ') + "  "
                            + destinationCustomer.getDateActive() + SPACE + destinationCustomer.getDefaultBU().getCode());
                    proxyPL.incrementBar();
                    // When prices are to be copied, a customer whose price check reports any
                    // missing price list gets one wrapped message per missing entry. The continue
                    // below then skips all its rows without adding them to the skipped count.
                    if (customerSpecificPrices) {
                        ArrayList<String> notFoundPrices = pdProductListPerCustomer.runCheckPriceListPerCustomer(fromCustomerID, destinationCustomer, currentDate);
                        if (notFoundPrices != null && !notFoundPrices.isEmpty()) {
                            Iterator<String> it = notFoundPrices.iterator();
                            while (it.hasNext()) {
                                msg = resCopyPLPC.getString("msgMissingPriceList") + it.next();
                                // Wrapped at 28 characters and placed after 47 columns so the text
                                // falls in the remark area. For example, a 60-character message
                                // becomes lines of 28, 28 and 4 characters.
                                List<String> msgLines = wrapText(msg, 28);
                                if (msgLines != null && !msgLines.isEmpty()) {
                                    showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(0));
                                    for (int i = 1; i < msgLines.size(); i++) {
                                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                                    }
                                }
                            }
                            //proceed with the next destination customer after the messages for missing price list are generated
                            continue;
                        }
                    }
                    // Each row starts with msgExists and productGroupExist reset, so one row's
                    // indentation and group status never carry over to the next.
                    while (itPLPCforCopy.hasNext()) {
                        boolean isError = false;
                        msgExists = false;
                        productGroupExist = false;
                        ProductListPerCustomer plpc = (ProductListPerCustomer) itPLPCforCopy.next();
                        //when product already exists - it won't be copied
                        int existRow = pdProductListPerCustomer.checkProductAlreadyDefinedForCopyPLPC(destinationCustomer, plpc);
                        if (existRow > 0) {
                            msg = resCopyPLPC.getString("msgProductAlreadyDefined");
                            if (!msgExists) {
                                // First line for a row: 12 blanks for the customer column, then
                                // product 12, size 9 and finishing method 10, each followed by a
                                // space, which puts the remark at column 47.
                                showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                        + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                        + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                        + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE
                                        + msg);
                            } else {
                                // 47 spaces line a later message up under the remark column of the
                                // first line.
                                showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msg);
                            }
                            msgExists = true;
                            isError = true;
                            nrRows.set(TOTALNRROWSSKIPPED, nrRows.get(TOTALNRROWSSKIPPED) + 1);
                        }
                        if (isError) {//no further validations are needed. If this product already exists
                            continue;
                        }
                        // A match on this finishing-method check only adds a warning wrapped at 32
                        // characters. It does not set isError, so the row can still be copied.
                        existRow = pdProductListPerCustomer.checkProductAlreadyDefinedFMForCopyPLPC(destinationCustomer, plpc);
                        if (existRow > 0) {
                            msg = resCopyPLPC.getString("msgProductAlreadyDefinedFM");
                            List<String> msgLines = wrapText(msg, 32);
                            if (msgLines != null && !msgLines.isEmpty()) {
                                if (!msgExists) {
                                    showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                            + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                            + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                            + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msgLines.get(0));
                                } else {
                                    showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msgLines.get(0));
                                }
                                for (int i = 1; i < msgLines.size(); i++) {
                                    showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                                }
                                msgExists = true;
                            }
                        }
                        // The result is read three ways, as null, as "N" or as any other value,
                        // and its meaning depends on createOrCopy below.
                        String checkProductGroupNotDefinedResult = pdProductListPerCustomer.checkProductGroupNotDefinedForCopyPLPC(destinationCustomer, plpc);
                        if (createOrCopy == PGPC_TYPE_COPY) {
                            //Check whether corresponding product group exists at the destination customer.
                            if (checkProductGroupNotDefinedResult == null) {
                                // In copy mode, a null result means the row's product group is not
                                // defined at the destination, so the row is skipped and counted.
                                isError = true;
                                nrRows.set(TOTALNRROWSSKIPPED, nrRows.get(TOTALNRROWSSKIPPED) + 1);
                                msg = resCopyPLPC.getString("msgProductGroup") + SPACE + plpc.getProduct().getProductGroup().getCode() + SPACE + resCopyPLPC.getString("msgProductGroupNotDefined");
                                List<String> msgLines = wrapText(msg, 32);
                                if (msgLines != null && !msgLines.isEmpty()) {
                                    if (!msgExists) {
                                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msgLines.get(0));
                                    } else {
                                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msgLines.get(0));
                                    }
                                    for (int i = 1; i < msgLines.size(); i++) {
                                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                                    }
                                    msgExists = true;
                                }
                            } else if ("N".equals(checkProductGroupNotDefinedResult)) {
                                // "N" also skips the row, reported as an inactive product group.
                                // Any other result lets the row through with productGroupExist
                                // left false, which processData reads only in create mode.
                                isError = true;
                                nrRows.set(TOTALNRROWSSKIPPED, nrRows.get(TOTALNRROWSSKIPPED) + 1);
                                msg = resCopyPLPC.getString("msgProductGroup") + SPACE + plpc.getProduct().getProductGroup().getCode() + SPACE + resCopyPLPC.getString("msgProductGroupInactive");
                                List<String> msgLines = wrapText(msg, 32);
                                if (msgLines != null && !msgLines.isEmpty()) {
                                    if (!msgExists) {
                                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msgLines.get(0));
                                    } else {
                                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msgLines.get(0));
                                    }
                                    for (int i = 1; i < msgLines.size(); i++) {
                                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                                    }
                                    msgExists = true;
                                }
                            }
                        } else if (createOrCopy == PGPC_TYPE_CREATE) {
                            // In create mode a missing product group is accepted only if the
                            // product's activity is defined for the destination; otherwise the row
                            // is skipped. Any non-null result, including "N", counts as an
                            // existing group here.
                            if (checkProductGroupNotDefinedResult == null) {
                                //Validate that the corresponding activity exists at the destination customer (if product group does not exist)
                                existRow = pdProductListPerCustomer.checkActivityNotDefinedForCopyPLPC(destinationCustomer, plpc);
                                if (existRow < 1) {
                                    isError = true;
                                    nrRows.set(TOTALNRROWSSKIPPED, nrRows.get(TOTALNRROWSSKIPPED) + 1);
                                    msg = resCopyPLPC.getString("msgActivity") + SPACE + plpc.getProduct().getProductGroup().getActivity().getCode()
                                            + SPACE + resCopyPLPC.getString("msgActivityNotDefined");
                                    List<String> msgLines = wrapText(msg, 32);
                                    if (msgLines != null && !msgLines.isEmpty()) {
                                        if (!msgExists) {
                                            showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                                    + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                                    + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                                    + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msgLines.get(0));
                                        } else {
                                            showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msgLines.get(0));
                                        }
                                        msgExists = true;
                                        int noRows = msgLines.size();
                                        for (int i = 1; i < noRows; i++) {
                                            showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                                        }
                                    }
                                }
                            } else {//The corresponding product group does exist at the destination customer
                                // Tells processData that the product group need not be created.
                                productGroupExist = true;
                            }
                        }
                        // Every row reaches processData, including rows already marked as errors,
                        // which it returns unchanged. The returned list replaces nrRows. In a
                        // final run each row is processed through runThroughProxy(this), whose
                        // processData carries REQUIRED propagation.
                        if (canCommit) {
                            nrRows = runThroughProxy(this).processData(proxyPL, logProcessing, fromCustomerID, createOrCopy, customerSpecificPrices, deliveryDaysUS, productGroupExist, resCopyPLPC, destinationCustomer, isError, msgExists, plpc, nrRows);
                        } else {
                            nrRows = processData(proxyPL, logProcessing, fromCustomerID, createOrCopy, customerSpecificPrices, deliveryDaysUS, productGroupExist, resCopyPLPC, destinationCustomer, isError, msgExists, plpc, nrRows);
                        }
                    }//end while PLPC for copy
                }
            } //end while destination customer
            // The row and customer counts are the list sizes, so they include customers refused
            // for contract usage or missing prices.
            showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 75, '-'));
            showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgNumberPLPCrows") + ": " + allPLPCforCopy.size());
            showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgNumberOfCustomers") + ": " + allDestinationCustomer.size());
            showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgTotalNumberRowsSuccessfullyCopied") + ": " + String.valueOf(nrRows.get(TOTALNRROWSSUCCESSFULLYCOPIED)));
            showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgTotalNumberRowsSkipped") + ": " + String.valueOf(nrRows.get(TOTALNRROWSSKIPPED)));
        } catch (Exception ex) {
            // Reached for any exception from loading, checking or creating; the totals above are
            // then not printed.
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Creates the copy of one source row for one destination customer unless isError is already
     * set, in which case nrRows comes back unchanged. It returns the same list it was given, with
     * at most one counter raised by one. msgExists begins from the caller's value, so indentation
     * continues from what copyPLPC already printed for this row. Changes to it here do not flow
     * back to the caller.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRED)
    public ArrayList<Integer> processData(ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, long fromCustomerID,
                                          int createOrCopy, boolean customerSpecificPrices, boolean deliveryDaysUS, boolean productGroupExist,
                                          ABSResourceBundle resCopyPLPC, Customer destinationCustomer, boolean isError,
                                          boolean msgExists, ProductListPerCustomer plpc, ArrayList<Integer> nrRows) throws SQLException, ServerArchipelException {
        String msg;
        if (!isError) {
            // Create mode only. A missing customer activity and a missing product group are each
            // reported, then created together by a single call when either is missing.
            if (createOrCopy == PGPC_TYPE_CREATE) {
                boolean customerActivityExist = false;
                // If customer activity is defined for corresponding product group, do not create it
                int existRow = pdProductListPerCustomer.checkCustomerActivityExistForCopyPLPC(destinationCustomer, plpc);
                if (existRow > 0) {
                    customerActivityExist = true;
                }
                if (!customerActivityExist) {
                    msg = resCopyPLPC.getString("msgActivity") + SPACE + resCopyPLPC.getString("msgAdded");
                    if (!msgExists) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE
                                + msg);
                    } else {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msg);
                    }
                    msgExists = true;
                }
                if (!productGroupExist) { //the product group does not exist at the destination customer - it needs to be added
                    msg = resCopyPLPC.getString("msgProductGroup") + SPACE + resCopyPLPC.getString("msgAdded");
                    if (!msgExists) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msg);
                    } else {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msg);
                    }
                    msgExists = true;
                }
                // Runs once whether one or both are missing.
                if (!productGroupExist || !customerActivityExist) {
                    customerService.createPgpcAndCustomerActivities(plpc.getProduct(), destinationCustomer);
                }
            }
            // The copy is moved to the destination customer and takes that customer's active date
            // instead of the source row's.
            ProductListPerCustomer newPLPC = plpc.copyPLPC();
            newPLPC.setCustomerID(destinationCustomer.getID());
            newPLPC.setDateActive(destinationCustomer.getDateActive());
            //the following attributes will not be copied:
            //emblemtemplate
            newPLPC.setEmblemTemplate(null);
            //This field should also be validated: Issued products can be sold only if customer allows this product to be issued
            if (plpc.isCustomerRelated() && destinationCustomer.getCustomerRelated() == 0) {
                // A customer-related source row keeps the flag only when the destination's
                // getCustomerRelated() is non-zero. Otherwise the flag is cleared and a note
                // printed, but the row is still copied.
                newPLPC.setCustomerRelated(false);
                msg = resCopyPLPC.getString("msgProductNotAllowedIssued");
                List<String> msgLines = wrapText(msg, 32);
                if (msgLines != null && !msgLines.isEmpty()) {
                    if (!msgExists) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msgLines.get(0));
                    } else {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msgLines.get(0));
                    }
                    for (int i = 1; i < msgLines.size(); i++) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                    }
                    msgExists = true;
                }
            } else {
                // Otherwise the source flag is copied unchanged, which also covers rows that were
                // not customer-related.
                newPLPC.setCustomerRelated(plpc.isCustomerRelated());
            }
            //This field should also be validated: Products with automatic order initialization cannot be sold if the customer does not allow automatic sale
            if (plpc.isAutomaticSales() && !destinationCustomer.isAllowAutomaticSales() && plpc.getChargeWashesOnlyForCOG() != 4) {
                // When the destination disallows automatic sales, the flag is cleared and the row
                // is still copied. The exception is a getChargeWashesOnlyForCOG() value of 4,
                // which the next branch handles.
                newPLPC.setAutomaticSales(false);
                msg = resCopyPLPC.getString("msgProductNotAllowedSold");
                List<String> msgLines = wrapText(msg, 32);
                if (msgLines != null && !msgLines.isEmpty()) {
                    if (!msgExists) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msgLines.get(0));
                    } else {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msgLines.get(0));
                    }
                    for (int i = 1; i < msgLines.size(); i++) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                    }
                    msgExists = true;
                }
            } else if (plpc.isAutomaticSales() && !destinationCustomer.isAllowAutomaticSales() && plpc.getChargeWashesOnlyForCOG() == 4) {
                // With charge value 4 the row is counted as skipped, and processData returns
                // before create. No row, delivery day or price is written, and isError is true at
                // the check that follows.
                isError = true;
                msg = resCopyPLPC.getString("msgDestCustNotAllowedSales");
                List<String> msgLines = wrapText(msg, 32);
                if (msgLines != null && !msgLines.isEmpty()) {
                    if (!msgExists) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msgLines.get(0));
                    } else {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msgLines.get(0));
                    }
                    for (int i = 1; i < msgLines.size(); i++) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                    }
                    msgExists = true;
                }
                nrRows.set(TOTALNRROWSSKIPPED, nrRows.get(TOTALNRROWSSKIPPED) + 1);
                if (isError) {//no further validations are needed. The current PLPC should be skipped and the next one to be processed.
                    return nrRows;
                }
            } else {
                newPLPC.setAutomaticSales(plpc.isAutomaticSales());
            }
            //This field should also be validated: Products to be soil counted can be sold only if the customer allows soil count.
            if (plpc.getSoilCountMethod() != 0 && !destinationCustomer.isSoilCount()) {
                // A non-zero soil count method on a row for a destination without soil count is
                // reset to 0 and noted. The row is still copied.
                newPLPC.setSoilCountMethod(0);
                msg = resCopyPLPC.getString("msgProductNotAllowedSoilcounted");
                List<String> msgLines = wrapText(msg, 32);
                if (msgLines != null && !msgLines.isEmpty()) {
                    if (!msgExists) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msgLines.get(0));
                    } else {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msgLines.get(0));
                    }
                    for (int i = 1; i < msgLines.size(); i++) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                    }
                    msgExists = true;
                }
            } else {
                newPLPC.setSoilCountMethod(plpc.getSoilCountMethod());
            }
            //This field should also be validated: Sales person defined for the source customer is not relevant for the destination customer if the current plant is different than the one that the customer belongs to.
            if (plpc.getSalesPerson() != null && getCurrentPlant().getID() != destinationCustomer.getDefaultBU().getPlant().getID()) {
                // The sales person is kept only when getCurrentPlant() matches the plant of the
                // destination's default business unit. Otherwise it is cleared and noted.
                newPLPC.setSalesPerson(null);
                msg = resCopyPLPC.getString("msgCustomerBelongsDifferentPlant");
                List<String> msgLines = wrapText(msg, 32);
                if (msgLines != null && !msgLines.isEmpty()) {
                    if (!msgExists) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msgLines.get(0));
                    } else {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msgLines.get(0));
                    }
                    for (int i = 1; i < msgLines.size(); i++) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 46, ' ') + SPACE + msgLines.get(i));
                    }
                    msgExists = true;
                }
            } else {
                newPLPC.setSalesPerson(plpc.getSalesPerson());
            }
            //Validate the DEE delivery scheme exists for the destination customer
            ProductListPerCustomerPDAdditional plpcPDAdditional = Main.getBean(ProductListPerCustomerPDAdditional.class);
            //if current plpc has assigned delivery scheme, destination customer does not have it
            if (plpc.getDeeDeliveryScheme() != null && !plpcPDAdditional.existsCustomerDeliveryScheme(destinationCustomer.getID(), plpc.getDeeDeliveryScheme().getID())) {
                // When the destination lacks the source row's delivery scheme, one with the same
                // frequency is looked up for the destination. An ID above 0 replaces the scheme
                // and loads its details so its code can be printed. With no match, nothing is
                // changed or printed here.
                long deliverySchemeID = plpcPDAdditional.getDEEDeliverySchemeID(destinationCustomer.getID(), plpc.getDeeDeliveryScheme().getFrequency());
                if (deliverySchemeID > 0) {
                    newPLPC.setDeeDeliveryScheme(new DeliveryScheme(deliverySchemeID));
                    pdDeliveryScheme.loadInfo(newPLPC.getDeeDeliveryScheme());
                    msg = resCopyPLPC.getString("msgDeliveryScheme") + SPACE + plpc.getDeeDeliveryScheme().getCode() + SPACE
                            + resCopyPLPC.getString("msgChangedTo") + SPACE + newPLPC.getDeeDeliveryScheme().getCode();
                    if (!msgExists) {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE
                                + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ') + SPACE + msg);
                    } else {
                        showMessage(proxyPL, logProcessing, ABSStringUtils.rightPad("", 47, ' ') + msg);
                    }
                    msgExists = true;
                }
            }
            // Budget usage and the budget definition are reset on every created copy rather than
            // taken from the source.
            newPLPC.setBudgetUsage(0);
            newPLPC.setCustomerBudegetDef(null);
            // The default stockroom is looked up by the source row's ID. A result of 0 or less
            // leaves the copy without one.
            long stockRoomID = pdProductListPerCustomer.getDefaultStockroomIDForPLPC(plpc.getID());
            newPLPC.setDefaultStockroom(stockRoomID > 0 ? new StockRoom(stockRoomID) : null);
            // The insert comes before the delivery day and price steps, which pass
            // newPLPC.getID().
            pdProductListPerCustomer.create(newPLPC);
            //Make product delivery day
            if (deliveryDaysUS) {
                // -1L stands in for the scheme ID when the new row has no delivery scheme.
                plpcPDAdditional.createProductDeliveryDay(destinationCustomer.getID(), newPLPC.getID(), newPLPC.getDeeDeliveryScheme() != null ? newPLPC.getDeeDeliveryScheme().getID() : -1L, newPLPC.getProduct().getTypeOfMerchandise());
            }
            if (customerSpecificPrices) {
                // Customer-specific prices and discounts are copied from the source row and
                // customer to the new row and destination customer, dated from the destination's
                // active date.
                plpcPDAdditional.createCustomerSpecificPriceAndDiscount(plpc.getID(), newPLPC.getID(), newPLPC.getProduct().getID(), newPLPC.getSizeDefinition().getID(), fromCustomerID, destinationCustomer.getID(), destinationCustomer.getDateActive());
            }
            // Reached only for a row that passed every check, so each increment matches one create
            // call.
            nrRows.set(TOTALNRROWSSUCCESSFULLYCOPIED, nrRows.get(TOTALNRROWSSUCCESSFULLYCOPIED) + 1);
        }
        return nrRows;
    }

    /**
     * Every message goes to the progress listener and, when fw is not null, also to the log file.
     * A write failure is logged through handleWithLogOnly and not rethrown, so the copy continues
     * with that line missing from the file.
     */
    protected void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
        proxyPL.setMessage(message);
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        if (fw != null) {
            try {
                addToLog(fw, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    /**
     * Cuts text into fixed chunks of noCol characters, ignoring word boundaries. Empty text yields
     * an empty list, so callers print nothing; text of noCol characters or fewer comes back as one
     * line. Example with noCol 32 and 70 characters: the loop adds [0,32) and [32,64), stops when
     * endIndex reaches 96, and the remainder [64,70) becomes a third line of 6 characters.
     */
    private static List<String> wrapText(String text, int noCol) {
        if (text.length() < 1) {
            return new ArrayList<String>();
        }
        ArrayList<String> lines = new ArrayList<String>();
        int stringLength = text.length();
        int beginIndex;
        int endIndex;
        if (stringLength > noCol) {
            beginIndex = 0;
            endIndex = noCol;
            while (endIndex <= stringLength) {
                lines.add(text.substring(beginIndex, endIndex));
                beginIndex = endIndex;
                endIndex = beginIndex + noCol;
            }
            // Adds what is left after the last full chunk.
            lines.add(text.substring(beginIndex, stringLength));
        } else {
            lines.add(text);
        }
        return lines;
    }

    /**
     * Appends CRLF so each message forms one line in the log. The writer is neither flushed nor
     * closed here.
     */
    protected void addToLog(FileWriter fw, String message) throws IOException {
        fw.write(message + NEWLINE);
    }

    /**
     * Fetches the row's billing days, leaving out the weekday of startDate given as its ISO value
     * (1 for Monday to 7 for Sunday), and returns what
     * ABSDateUtils.getPreviousBillingDateBasedOnBillingDayList computes from startDate and that
     * list. For example, a Wednesday startDate excludes day 3.
     */
    public Date getPreviousPLPCBillingDate(long plpcID, LocalDate startDate) throws ServerArchipelException {
        List<Integer> billingDayList = Main.getBean(ProductListPerCustomerPDAdditional.class).getPLPCBillingDaysExceptDay(plpcID, startDate.getDayOfWeek().getValue());
        return ABSDateUtils.getPreviousBillingDateBasedOnBillingDayList(startDate, billingDayList);
    }
}
