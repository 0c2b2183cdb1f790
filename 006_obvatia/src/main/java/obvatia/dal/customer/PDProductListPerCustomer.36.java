package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.MyDummyGroup;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    private PDDeliveryVariations pdDeliveryVariations;
    private PDStandardDeliveryLine pdStandardDeliveryLine;

    /**
     * Works out the future delivery on the dummy group of plpc. Rolled-forward delivery is reset
     * to 0 first, so a value left from an earlier call cannot leak into this result. Future
     * delivery is never negative: every branch clamps it at 0.
     */
    private void calculateFutureDelivery(long distributionPoint_id, Date toVisitDate, ProductListPerCustomer plpc) throws ServerArchipelException {

        final MyDummyGroup finalMdg = plpc.getDummyGroup();

        //In rare cases in the future we have NEGATIVE delivery. That has to be subtracted
        Date oldestNegativeDVDate = pdDeliveryVariations.getOldestNegativeDeliveryVariationDate(distributionPoint_id, plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), toVisitDate);

        finalMdg.setRolledForwardDelivery(0L);

        long allDvsAmount = finalMdg.getDeliveryVarAmountTotal();

        // The interval sums are only queried when a negative delivery variation exists between its
        // date and toVisitDate. Without one, future delivery is just standard delivery plus all
        // delivery variations.
        if (oldestNegativeDVDate != null) {
            long allDVAmountForwardDelivery = pdDeliveryVariations.getAllDVAmountInInterval(distributionPoint_id, plpc.getProduct().getID(),
                    plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), oldestNegativeDVDate, toVisitDate);
            long allSDLAmountForwardDelivery = pdStandardDeliveryLine.getAllSDLAmountInInterval(distributionPoint_id, plpc.getProduct().getID(),
                    plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), oldestNegativeDVDate, toVisitDate);

            // Only a net negative sum is rolled forward. A zero or positive interval total leaves
            // rolled-forward delivery at 0. For example, DV -10 and SDL +4 rolls forward -6, while
            // DV -3 and SDL +5 rolls forward nothing.
            if (allDVAmountForwardDelivery + allSDLAmountForwardDelivery < 0) {
                finalMdg.setRolledForwardDelivery(allDVAmountForwardDelivery + allSDLAmountForwardDelivery);
            }

            if (finalMdg.getRolledForwardDelivery() < 0) {
                // With standard 20, rolled forward -6 and variations 3, future delivery is 17.
                // With standard 2, the same values give -1, which is clamped to 0.
                if (finalMdg.getStandardDelivery() + finalMdg.getRolledForwardDelivery() + allDvsAmount > 0) {
                    finalMdg.setFutureDelivery(finalMdg.getStandardDelivery() + finalMdg.getRolledForwardDelivery() + allDvsAmount);
                } else {
                    finalMdg.setFutureDelivery(0L);
                }
            } else {
                finalMdg.setFutureDelivery(finalMdg.getStandardDelivery() + allDvsAmount);
            }
        } else {
            if (finalMdg.getStandardDelivery() + allDvsAmount < 0) {
                finalMdg.setFutureDelivery(0L);
            } else {
                finalMdg.setFutureDelivery(finalMdg.getStandardDelivery() + allDvsAmount);
            }
        }
    }

    /**
     * Returns a two-element list. Index 0 is the wash price from the call with the extra argument
     * 2. Index 1 is the sales price when the type of merchandise is 3, and otherwise the wash
     * price from the call without that argument. An entry stays -1 when its query returns no row.
     * For type 3, index 0 always stays -1.
     */
    public ArrayList getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, Date date) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        ArrayList prices = new ArrayList();

        // Both slots are filled up front so that set(0, ...) and set(1, ...) below cannot throw an
        // IndexOutOfBoundsException.
        prices.add(-1D);
        prices.add(-1D);

        ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);

        // The product has to be loaded here, because its type of merchandise picks which price
        // function is called.
        loadInfo(plpc);

        genericLoadInfo(plpc.getProduct());

        try {
            if (plpc.getProduct().getTypeOfMerchandise() == 3) {
                sqlStatement =
                        "select pack_price.Sales_Price((select customer_id from productlistpercustomer plpc where plpc.productlistpercustomer_id = ?), " +
                                " ?, ?, ? ) " +
                                "from dual ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, plpcID);
                stmt.setLong(2, productID);
                stmt.setLong(3, sizeID);
                stmt.setDate(4, date);

                rs = stmt.executeQuery();
            } else {

                sqlStatement =
                        "select pack_price.Wash_Price((select customer_id from productlistpercustomer plpc where plpc.productlistpercustomer_id = ?), " +
                                " ?, ?, ?, ?, 2) " +
                                "from dual ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, plpcID);
                stmt.setLong(2, productID);
                stmt.setLong(3, sizeID);
                stmt.setLong(4, finishingMethodID);
                stmt.setDate(5, date);

                rs = stmt.executeQuery();

                if (rs.next()) {
                    prices.set(0, rs.getDouble(1));
                }

                // The first statement and result set are closed before the variables are pointed
                // at the second query. Otherwise the finally block would only close the second
                // pair.
                DbUtils.close(rs, stmt);

                sqlStatement =
                        "select pack_price.Wash_Price((select customer_id from productlistpercustomer plpc where plpc.productlistpercustomer_id = ?), " +
                                " ?, ?, ?, ?) " +
                                "from dual ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, plpcID);
                stmt.setLong(2, productID);
                stmt.setLong(3, sizeID);
                stmt.setLong(4, finishingMethodID);
                stmt.setDate(5, date);

                rs = stmt.executeQuery();

            }

            // This reads the result of whichever query ran last: the sales price query for type 3,
            // or the second wash price query otherwise.
            if (rs.next()) {
                prices.set(1, rs.getDouble(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return prices;
    }


    /**
     * Lists the customer number, product code and finishing method code of every product list
     * active today. A customer is included when its default business unit belongs to the plant, or
     * when one of its customer activities has a process business unit in that plant. Errors are
     * only logged, so a failure yields a partial or empty list.
     */
    public ArrayList getProductListsForExportToIndaut(long plantId) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = new ArrayList();

        ProductListPerCustomer plpc = null;

        Customer cust = null;

        Product pr = null;

        FinishingMethod fm = null;

        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                    "select distinct  cu.customernumber, pr.code , fm.code  \n" +
                            "from   customer cu, productlistpercustomer plpc, product pr, finishingmethod fm, businessunit dbu \n" +
                            "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n"+
                            "( dbu.plant_id = ? \n"+
                            "or exists (select 1\n"+
                            "          from customeractivities cua , businessunit buproc\n"+
                            "          where cua.processbusinessunit_id = buproc.businessunit_id\n"+
                            "          and cua.customer_id=cu.customer_id\n"+
                            "          and buproc.plant_id = ?)\n"+
                            "or exists (select 1\n"+
                            "          from customeractivities cua , businessunit buinv\n"+
                            "          where cua.processbusinessunit_id = buinv.businessunit_id\n"+
                            "          and cua.customer_id=cu.customer_id\n"+
                            "          and buinv.plant_id = ?))\n"+
                            "and plpc.customer_id=cu.customer_id\n"+
                            "and plpc.product_id=pr.product_id\n"+
                            "and plpc.finishingmethod_id=fm.finishingmethod_id\n"+
                            "and plpc.dateactive<= ? \n"+
                            "and plpc.dateinactive> ? \n"+
                            "order by cu.customernumber, pr.code , fm.code  ";

            stmt = con.prepareStatement(sqlStatement);
            // The plant id is bound three times, once for each plant_id placeholder in the query.
            stmt.setLong(1, plantId);
            stmt.setLong(2, plantId);
            stmt.setLong(3, plantId);
            // Today's date is bound to both ends of the range. Lists starting today are included,
            // and lists ending today are excluded.
            stmt.setDate(4, ABSDateUtils.getTruncSysdate());
            stmt.setDate(5, ABSDateUtils.getTruncSysdate());

            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;

                // New objects are created for every row, because each list element must hold its
                // own customer, product and finishing method.
                plpc = new ProductListPerCustomer();
                cust = new Customer();
                pr = new Product();
                fm = new FinishingMethod();

                cust.setNumber(rs.getLong(idx++));
                pr.setCode(rs.getString(idx++));
                fm.setCode(rs.getString(idx++));

                plpc.setCustomer(cust);
                plpc.setProduct(pr);
                plpc.setFinishingMethod(fm);

                al.add(plpc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns -1 when no product list matches the arguments at the date, or when its
     * DEEDELIVERYFREQUENCY value is not 1. Only in that flag case are the standard delivery lines
     * consulted.
     */
    public long getHighestFreqDeliverySchemeIdFromSdl(long customerID, long distributionPointId, Date date,
                                                      long productId, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException {

        ProductListPerCustomer plpc = getProductListPerCustomerBasic(date, customerID, productId, sizeDefinitionId, finishingMethodId,
                -1, true, true, false, false, false, false);

        if (plpc == null) {
            return -1;
        }

        int plpcDeeDeliveryFrequency = (int) HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID",
                "DEEDELIVERYFREQUENCY", Long.valueOf(plpc.getID()));

        if (plpcDeeDeliveryFrequency == 1) {

            return getHighestFreqDeliverySchemeIdFromSdl(distributionPointId, date, productId, sizeDefinitionId, finishingMethodId);
        }

        return -1;
    }

    /**
     * Returns the delivery scheme of the first matching standard delivery line, ordered by
     * ascending frequency. It returns -1 when there is no such line or when the query fails; the
     * error is only logged.
     */
    private long getHighestFreqDeliverySchemeIdFromSdl(long distributionPointId, Date date,
                                                       long productId, long sizeDefinitionId, long finishingMethodId) {

        PreparedStatement stmt = null;
        ResultSet rs = null;

        long deliverySchemeId = -1L;

        try {
            Connection con = Transaction.getConnection();

            String sqlStatement = "SELECT ds.deliveryscheme_id\n" +
                    "FROM standarddelivery sd, standarddeliveryline sdl, productlistperdistribpoint plpd, deliveryscheme ds\n" +
                    "WHERE sd.distributionpoint_id = ?\n" +
                    "      AND sd.standarddelivery_id = sdl.standarddelivery_id\n" +
                    "      AND sdl.dateactive <= ? AND sdl.dateinactive > ?\n" +
                    "      AND sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n" +
                    "      AND sdl.deliveryscheme_id = ds.deliveryscheme_id\n" +
                    "      AND plpd.product_id = ?\n" +
                    "      AND plpd.sizedefinition_id = ?\n" +
                    "      AND plpd.finishingmethod_id = ?\n" +
                    "ORDER BY ds.frequency ASC ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, distributionPointId);
            // The same date is bound twice, making the line active when dateactive <= date <
            // dateinactive.
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, sizeDefinitionId);
            stmt.setLong(idx++, finishingMethodId);

            rs = stmt.executeQuery();

            if (rs.next()) {
                deliverySchemeId = rs.getLong(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            DbUtils.close(rs, stmt);
        }

        return deliverySchemeId;
    }

    /**
     * Builds one report row per price found for each active product list at forDate. Copy number 2
     * marks rent, 1 wash, 3 replacement and 4 sales. Any exception yields an empty list rather
     * than a partial one.
     */
    public List<ReportParam> getPricesPerCustomerForReport(ProxyCallbackProgressListener proxyPl, Date forDate, long minCust, long maxCust, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        List reportParams = new ArrayList();

        long previousCustomerID = -1;
        long previousProductID = -1;
        long previousSizeID = -1;

        List<PriceListPerCustomer> rentPriceLists = new ArrayList();
        List<PriceListPerCustomer> washPriceLists = new ArrayList();
        List<PriceListPerCustomer> replacementPriceLists = new ArrayList();
        List<PriceListPerCustomer> salesPriceLists = new ArrayList();
        List<DiscountListPerCustomer> rentDiscountLists = new ArrayList();
        List<DiscountListPerCustomer> washDiscountLists = new ArrayList();
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));
        pdPrices.setWashCOGPriceSeparate(true);

        double rentPrice = -999D;
        double washPrice = -999D;
        double replacementPrice = -999D;
        double salesPrice = -999D;
        double rentDiscount = -999D;
        double washDiscount = -999D;

        GenericPrice genericReplacementPrice = null;
        GenericPrice genericSalesPrice = null;

        try {
            String sqlStatement =
                    "select distinct plpc.productlistpercustomer_id, "
                            + "plpc.customer_id, "
                            + "plpc.product_id, "
                            + "plpc.sizedefinition_id, "
                            + "plpc.finishingmethod_id, "
                            + "       plpc.priceusage, plpc.billingmethod, plpc.chargewashesonlyforcog, plpc.changesperweek, plpc.rentpriceperfrequency "
                            + "from productlistpercustomer plpc, customer c "
                            + "where c.customer_id = plpc.customer_id "
                            + "and c.customernumber >= ? "
                            + "and c.customernumber <= ? "
                            + "and ? between plpc.dateactive and plpc.dateinactive "
                            + "    and c.defaultbusinessunit_id=?"
                            + "order by plpc.customer_id, plpc.product_id, plpc.sizedefinition_id ";

            // A scrollable result set is needed so that last() can count the rows for the progress
            // bar, after which beforeFirst() rewinds.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            int idx = 1;
            stmt.setLong(idx++, minCust);
            stmt.setLong(idx++, maxCust);
            stmt.setDate(idx++, forDate);
            stmt.setLong(idx++, buID);

            rs = stmt.executeQuery();

            if (proxyPl != null && rs.last()) {
                int un = rs.getRow();
                if (un > 0) {
                    // Four units per product list, one for each of the four price kinds that can
                    // be reported per row.
                    proxyPl.setNoOfUnitsBar(4 * un);
                }
                rs.beforeFirst();
            }

            while (rs.next()) {
                int index = 1;

                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setCustomer(new Customer(rs.getLong(index++)));
                plpc.setProduct(new Product(rs.getLong(index++)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                plpc.setPriceUsage(rs.getInt(index++));
                plpc.setBillingMethod(rs.getInt(index++));
                plpc.setChargeWashesOnlyForCOG(rs.getInt(index++));
                plpc.setChangesPerWeek("Y".equals(rs.getString(index++)));
                plpc.setRentPriceFrequency("Y".equals(rs.getString(index++)));

                // The price and discount lists are loaded only when the customer changes. This
                // relies on the query ordering by customer_id, so that all rows of one customer
                // are consecutive.
                if (plpc.getCustomerID() != previousCustomerID) {
                    rentPriceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 2, forDate, PriceListPerCustomer.class);
                    washPriceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 1, forDate, PriceListPerCustomer.class);
                    replacementPriceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 3, forDate, PriceListPerCustomer.class);
                    salesPriceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 4, forDate, PriceListPerCustomer.class);
                    rentDiscountLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 2, forDate, DiscountListPerCustomer.class);
                    washDiscountLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 1, forDate, DiscountListPerCustomer.class);

                }
                GenericPrice genericPrice;

                // pro kazde plpc jdi na hledani prices
                ArrayList allRentPrices = new ArrayList();
                // Billing method 1 with changes per week or rent-per-frequency can yield several
                // rent prices. Any other case yields at most one.
                if (plpc.getBillingMethod() == 1 && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) {
                    allRentPrices = pdPrices.findChangesPerWeekPrices(plpc, forDate, false, false);
                } else {
                    genericPrice = pdPrices.findPriceForPriceLists(2, rentPriceLists, plpc, forDate, true);
                    if (genericPrice != null) {
                        allRentPrices.add(genericPrice);
                    }
                }

                // The discount is reset for each row, so a customer without a matching discount
                // reports 0 rather than the previous row's value.
                rentDiscount = 0;
                GenericDiscount genericDiscount = pdPrices.findDiscount(2, rentDiscountLists, plpc, forDate);
                if (genericDiscount != null) {
                    rentDiscount = genericDiscount.getDiscount();
                }

                if (!allRentPrices.isEmpty()) {
                    for (Iterator it = allRentPrices.iterator(); it.hasNext(); ) {
                        rentPrice = -999D;
                        genericPrice = (GenericRentPrice) it.next();

                        if (genericPrice != null) {
                            rentPrice = genericPrice.getPrice();

                            int rentType = 0;
                            int changesPerWeek = 0;
                            String sizeBillingGroupCode = "";

                            if (genericPrice instanceof GenericRentPrice) {
                                rentType = ((GenericRentPrice) genericPrice).getTypeOfRent();
                                changesPerWeek = ((GenericRentPrice) genericPrice).getChangesPerWeek();
                                SizeBillingGroup sizeBillingGroup = ((GenericRentPrice) genericPrice).getSizeBillingGroup();
                                sizeBillingGroupCode = sizeBillingGroup != null ? sizeBillingGroup.getCode() : "";
                            }

                            ReportParam reportParam = new ReportParam();
                            reportParam.setNumberValue(plpc.getID());
                            // Concatenates the rent type, the changes per week and the size
                            // billing group code without separators. Type 1, 2 changes and code
                            // "A" give "12A".
                            reportParam.setStringValue("" + rentType + changesPerWeek + sizeBillingGroupCode);
                            reportParam.setStringValue2(getFormattedPriceDetail(genericPrice, rentType, changesPerWeek));
                            reportParam.setCopyNumber(2);
                            reportParam.setNumber3Value(rentPrice);
                            reportParam.setNumber5Value(rentDiscount);

                            reportParams.add(reportParam);

                            if (proxyPl != null) {
                                proxyPl.incrementBar();
                            }
                        }
                    }
                }

                genericPrice = null;

                ArrayList allWashPrices = new ArrayList();
                // The wash price source is chosen in this order: billing method 3 with price usage
                // 1, then charge-washes-only-for-COG 1 outside billing method 1, then COG 3 with
                // price type 100, and finally the plain wash price.
                if (plpc.getBillingMethod() == 3 && plpc.getPriceUsage() == 1) {
                    genericPrice = pdPrices.findPriceForPriceLists(1, washPriceLists, plpc, forDate, true);
                } else if (plpc.getChargeWashesOnlyForCOG() == 1 && plpc.getBillingMethod() != 1) {
                    allWashPrices = pdPrices.findWashPrices(plpc, forDate);
                } else if (plpc.getChargeWashesOnlyForCOG() == 3) {
                    genericPrice = pdPrices.findPriceForPriceLists(100, washPriceLists, plpc, forDate, true);
                } else {
                    genericPrice = pdPrices.findPriceForPriceLists(1, washPriceLists, plpc, forDate, true);
                }

                // The single-price branches are merged into the same list, so the loop below
                // handles every case alike.
                if (genericPrice != null) {
                    allWashPrices.add(genericPrice);
                }

                washDiscount = 0;
                genericDiscount = pdPrices.findDiscount(1, washDiscountLists, plpc, forDate);
                if (genericDiscount != null) {
                    washDiscount = genericDiscount.getDiscount();
                }

                washPrice = -999D;

                if (allWashPrices != null && !allWashPrices.isEmpty()) {

                    for (Iterator itW = allWashPrices.iterator(); itW.hasNext(); ) {
                        genericPrice = (GenericPrice) itW.next();
                        washPrice = genericPrice.getPrice();

                        // The cast assumes that every entry in the wash list is a
                        // GenericWashPrice.
                        int washType = ((GenericWashPrice) genericPrice).getPriceType();

                        ReportParam reportParam = new ReportParam();
                        reportParam.setNumberValue(plpc.getID());
                        reportParam.setStringValue("" + washType);
                        reportParam.setStringValue2(getFormattedPriceDetail(genericPrice, washType, 0));
                        reportParam.setCopyNumber(1);
                        reportParam.setNumber3Value(washPrice);
                        reportParam.setNumber5Value(washDiscount);

                        reportParams.add(reportParam);
                        if (proxyPl != null) {
                            proxyPl.incrementBar();
                        }
                    }
                }

                // Replacement and sales prices are looked up again only when the customer, product
                // or size changes. Rows that differ only in finishing method reuse the previous
                // result but still get their own report rows.
                if (previousCustomerID != plpc.getCustomerID() || previousProductID != plpc.getProduct().getID() ||
                        previousSizeID != plpc.getSizeDefinition().getID()) {

                    genericReplacementPrice = pdPrices.findPriceForPriceLists(3, replacementPriceLists, plpc, forDate, false);
                    genericSalesPrice = pdPrices.findPriceForPriceLists(4, salesPriceLists, plpc, forDate, false);

                }

                if (genericReplacementPrice != null) {
                    replacementPrice = genericReplacementPrice.getPrice();
                    ReportParam reportParam = new ReportParam();
                    reportParam.setNumberValue(plpc.getID());
                    reportParam.setStringValue2(getFormattedPriceDetail(genericReplacementPrice, 0, 0));
                    reportParam.setCopyNumber(3);
                    reportParam.setNumber3Value(replacementPrice);

                    reportParams.add(reportParam);
                    if (proxyPl != null) {
                        proxyPl.incrementBar();
                    }
                }

                if (genericSalesPrice != null) {
                    salesPrice = genericSalesPrice.getPrice();
                    ReportParam reportParam = new ReportParam();
                    reportParam.setNumberValue(plpc.getID());
                    reportParam.setStringValue2(getFormattedPriceDetail(genericSalesPrice, 0, 0));
                    reportParam.setCopyNumber(4);
                    reportParam.setNumber3Value(salesPrice);

                    reportParams.add(reportParam);
                    if (proxyPl != null) {
                        proxyPl.incrementBar();
                    }
                }

                // These ids are remembered for the change checks above. The first row always
                // differs because they start at -1.
                previousCustomerID = plpc.getCustomerID();
                previousProductID = plpc.getProduct().getID();
                previousSizeID = plpc.getSizeDefinition().getID();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }

        return reportParams;
    }

    // Fixed-width detail line: start date, price, rent type and changes per week
    private String getFormattedPriceDetail(GenericPrice genericPrice, int rentType, int changesPerWeek) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        DecimalFormat floatFormat = new DecimalFormat("#####0.00000");
        // Rounding is half up to five decimals, so 1.000005 is formatted as "1.00001".
        floatFormat.setRoundingMode(RoundingMode.HALF_UP);

        String detail = sdf.format(genericPrice.getStartDate()) + "    ";
        String priceValue = floatFormat.format(genericPrice.getPrice());
        detail += ABSStringUtils.LeftPad(priceValue, 12, ' ');

        detail += ABSStringUtils.LeftPad("" + rentType, 2, ' ');
        detail += ' ';
        detail += ABSStringUtils.LeftPad("" + changesPerWeek, 2, ' ');

        return detail;
    }

}
