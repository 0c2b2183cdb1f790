package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQOnSiteInventory;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {
    ABSResourceBundle res;
    private PDSQOnSiteInventory pdSQOnSiteInventory;
    private PDBusinessUnit pdBusinessUnit;
    private PDPlant pdPlant;
    private PDCountry pdCountry;
    private PDCurrency pdCurrency;
    private String plantCode = "";

    /**
     * -1 until a real size id is assigned. It is passed unchanged to every cost creation step.
     */
    private long sizeStarID = -1;

    /**
     * When true, every query built here carries an extra invoice business unit placeholder that
     * must be bound.
     */
    private boolean checkInvoicedBU = true;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Appends two "union all" branches for non-unique stock, one for customer-owned items
     * (CUSTOMEROWNED = 'Y') and one for the rest ('N'). Both sum QTYNONUNIQUE per customer,
     * product and size and keep only groups whose total is above zero. Each branch adds one
     * placeholder for the process business unit and, when checkInvoicedBU is set, a second one for
     * the invoice business unit, so the caller binds two or four more values in that order. The
     * trailing "order by 1, 2, 3" sorts the whole union, so nothing may be appended after this
     * text.
     */
    private String appendNonUniqueSQNoRentOnStock(String sqlStatement) {
//----------------------- Non Unique items.
        sqlStatement += "union all select C.CUSTOMER_ID, " +
                "       P.PRODUCT_ID, " +
                "       SDI.SIZEDEFINITION_ID, " +
                "       sum(SQ.QTYNONUNIQUE), " +
                "       1 " +
                "  from STOCKQUANTITY            SQ, " +
                "       STOCKRESERVATIONPERGRADE SRG, " +
                "       STOCKDEFINITIONPERITEM   SDI, " +
                "       CUSTOMER                 C, " +
                "       PRODUCT                  P, " +
                "       SIZEDEFINITION           SD, " +
                "       CUSTOMERSTOCKCHARGE      CSC " +
                " where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " +
                "   and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID " +
                "   and SDI.CUSTOMER_ID = C.CUSTOMER_ID " +
                "   and C.CHARGESTOCKCHARGE = 'Y' " +
                "		and SDI.CUSTOMEROWNED = 'Y'" +
                "   and SDI.PRODUCT_ID = P.PRODUCT_ID " +
                "   and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                "   and CSC.STARTDATE = " +
                "       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
                "          from CUSTOMERSTOCKCHARGE " +
                "         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
                "           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) " +
                "   and ? = (select min(CA.PROCESSBUSINESSUNIT_ID) " +
                "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
                "         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
                "           and ABS(PG.ACTIVITY_ID) = ABS(CA.ACTIVITY_ID) " +
                "						and CA.CUSTOMER_ID = C.CUSTOMER_ID " +
                (checkInvoicedBU ? "and CA.INVOICEBUSINESSUNIT_ID = ?" : "") + ") " +
                "   and CSC.CUSTOMER_ID = C.CUSTOMER_ID " +
                "   having sum(SQ.QTYNONUNIQUE) > 0 " +
                " group by C.CUSTOMER_ID, " +
                "          P.PRODUCT_ID, " +
                "          SDI.SIZEDEFINITION_ID " +
                "union all select C.CUSTOMER_ID, " +
                "       P.PRODUCT_ID, " +
                "       SDI.SIZEDEFINITION_ID, " +
                "       sum(SQ.QTYNONUNIQUE), " +
                "       1 " +
                "  from STOCKQUANTITY            SQ, " +
                "       STOCKRESERVATIONPERGRADE SRG, " +
                "       STOCKDEFINITIONPERITEM   SDI, " +
                "       CUSTOMER                 C, " +
                "       PRODUCT                  P, " +
                "       SIZEDEFINITION           SD, " +
                "       CUSTOMERSTOCKCHARGE      CSC " +
                " where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " +
                "   and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID " +
                "   and SDI.CUSTOMER_ID = C.CUSTOMER_ID " +
                "   and C.CHARGESTOCKCHARGE = 'Y' " +
                "		and SDI.CUSTOMEROWNED = 'N'" +
                "   and SDI.PRODUCT_ID = P.PRODUCT_ID " +
                "   and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                "   and CSC.STARTDATE = " +
                "       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
                "          from CUSTOMERSTOCKCHARGE " +
                "         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
                "           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) " +
                "   and ? = (select min(CA.PROCESSBUSINESSUNIT_ID) " +
                "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
                "         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
                "           and ABS(PG.ACTIVITY_ID) = ABS(CA.ACTIVITY_ID) " +
                "						and CA.CUSTOMER_ID = C.CUSTOMER_ID " +
                (checkInvoicedBU ? "and CA.INVOICEBUSINESSUNIT_ID = ?" : "") + ") " +
                "   and CSC.CUSTOMER_ID = C.CUSTOMER_ID " +
                "   having sum(SQ.QTYNONUNIQUE) > 0 " +
                " group by C.CUSTOMER_ID, " +
                "          P.PRODUCT_ID, " +
                "          SDI.SIZEDEFINITION_ID " +
                " order by 1, 2, 3 ";
        return sqlStatement;
    }

    /**
     * The counts logged depend on whether the plant has the rent-on-stock module. Without it, only
     * customer-owned and customer-related counts are shown, and the related count appears under
     * the msgSQ_113 label. With it, general stock and lease get their own lines.
     */
    private void writeLogSQStockCharge(ScheduledProcessLogFile logOk,
                                       long countCustomerOwned, long countCustomerRelated,
                                       long countGeneralStock, long countLease) throws ServerArchipelException {
        boolean hasRentOnStock = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.RENTONSTOCK);
        logOk.addLineSQ(res.getString("msgSQ_112"),
                String.valueOf(countCustomerOwned),
                "");
        if (hasRentOnStock) {
            logOk.addLineSQ(res.getString("CustRelatedForStockCharge"),
                    String.valueOf(countCustomerRelated),
                    "");
            logOk.addLineSQ(res.getString("GeneralStockForStockCharge"),
                    String.valueOf(countGeneralStock),
                    "");
            logOk.addLineSQ(res.getString("msgSQ_113"),
                    String.valueOf(countLease),
                    "");
        } else {
            logOk.addLineSQ(res.getString("msgSQ_113"),
                    String.valueOf(countCustomerRelated),
                    "");
        }
    }

    private void updateSQOnSiteInventory(StatusQuoHeader sqHeader, Date sqDate) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        Date yesterday = Date.valueOf(LocalDate.now().minusDays(1));
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;
        String sqlStatement, sqlStatement1;
        boolean firstRun = false;

        // A status quo date of 1 January 1900 marks the first run. Then no earlier cut-off date
        // exists, and each product list entry starts from its own earliest adjustment date.
        if (ABSDateUtils.compareSQLDates(sqDate, ABSDateUtils.getDateFromYearMonthDay(1900, 1, 1)) == 0) {
            firstRun = true;
        }
        try {
            sqlStatement = "select distinct oa.productlistperdistribpoint_id, " +
                    "dip.distributionpoint_id, " +
                    "dept.department_id, " +
                    "dept.customer_id, " +
                    "pldp.product_id, " +
                    "pldp.sizedefinition_id, " +
                    "pldp.finishingmethod_id, " +
                    "(select sum(o.quantity) " +
                    "from onsiteinventoryadjustment o " +
                    "where o.inventorydate <= ";

            // On the first run the opening quantity is the sum at the entry's earliest inventory
            // date, and that date is also selected as a ninth column. Otherwise the opening
            // quantity is the sum up to the bound status quo date, which adds a leading
            // placeholder.
            if (firstRun) {
                sqlStatement += "(select min(ow.inventorydate) " +
                        "from onsiteinventoryadjustment ow " +
                        "where ow.productlistperdistribpoint_id = o.productlistperdistribpoint_id) " +
                        "and o.productlistperdistribpoint_id = oa.productlistperdistribpoint_id " +
                        "group by o.productlistperdistribpoint_id), " +
                        "(select min(ob.inventorydate) " +
                        "from onsiteinventoryadjustment ob " +
                        "where ob.productlistperdistribpoint_id = oa.productlistperdistribpoint_id) ";
            } else {
                sqlStatement += "? and o.productlistperdistribpoint_id = oa.productlistperdistribpoint_id) ";
            }
            sqlStatement += "from onsiteinventoryadjustment  oa, " +
                    "productlistperdistribpoint pldp, " +
                    "distributionpoint          dip, " +
                    "department                 dept " +
                    "where oa.productlistperdistribpoint_id = pldp.productlistperdistribpoint_id " +
                    "and pldp.distributionpoint_id = dip.distributionpoint_id " +
                    "and dip.department_id = dept.department_id " +
                    "and exists (select ca.customer_id " +
                    "from productgroup pg, " +
                    "customeractivities ca, " +
                    "product p " +
                    "where pldp.product_id = p.product_id " +
                    "and p.productgroup_id = pg.productgroup_id " +
                    "and pg.activity_id = ca.activity_id " +
                    "and dept.customer_id = ca.customer_id " +
                    "and ca.processbusinessunit_id = ?  " +
                    (checkInvoicedBU ? " and ca.invoicebusinessunit_id = ?)  " : ")") +
                    "order by oa.productlistperdistribpoint_id ";

            // Each adjustment is weighted by the number of days it has been in effect up to and
            // including the bound end date. For example, 10 pieces with an inventory date three
            // days before that date count as 10 * 4 = 40 piece-days.
            sqlStatement1 = "select o.inventorydate, " +
                    "o.productlistperdistribpoint_id, " +
                    "sum(o.quantity) * (getdatediff(trunc(?), o.inventorydate) + 1) " +
                    "from onsiteinventoryadjustment o, " +
                    "productlistperdistribpoint pldp, " +
                    "distributionpoint          dip, " +
                    "department                 dept " +
                    " where ";
            // The lower date bound exists only on later runs, so all parameter positions after it
            // move by one.
            if (!firstRun) {
                sqlStatement1 += "o.inventorydate >= ? and ";
            }
            sqlStatement1 += "o.productlistperdistribpoint_id = pldp.productlistperdistribpoint_id " +
                    "and pldp.distributionpoint_id = dip.distributionpoint_id " +
                    "and dip.department_id = dept.department_id " +
                    "and exists (select ca.customer_id " +
                    "from productgroup pg, " +
                    "customeractivities ca, " +
                    "product p " +
                    "where pldp.product_id = p.product_id " +
                    "and p.productgroup_id = pg.productgroup_id " +
                    "and pg.activity_id = ca.activity_id " +
                    "and dept.customer_id = ca.customer_id " +
                    "and ca.processbusinessunit_id = ? " +
                    (checkInvoicedBU ? " and ca.invoicebusinessunit_id = ?) " : ")") +
                    "group by o.inventorydate, " +
                    "o.productlistperdistribpoint_id " +
                    "order by o.productlistperdistribpoint_id ";
            // Parameter positions depend on firstRun and checkInvoicedBU and must follow the
            // placeholder order built above. First run: BU, then the optional invoice BU. Later
            // runs: date, BU, then the optional invoice BU.
            stmt = conn.prepareStatement(sqlStatement);
            if (!firstRun) {
                stmt.setDate(1, sqDate);
                stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
                }
            } else {
                stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmt.setLong(2, sqHeader.getInvoiceBusinessUnit().getID());
                }
            }
            rs = stmt.executeQuery();
            HashMap hm = null;
            while (rs.next()) {
                SQOnSiteInventory sqOnSiteInventory = new SQOnSiteInventory();
                sqOnSiteInventory.setStatusQuoHeader(sqHeader);
                sqOnSiteInventory.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
                sqOnSiteInventory.setDepartment(new Department(rs.getLong(3)));
                sqOnSiteInventory.setCustomer(new Customer(rs.getLong(4)));
                sqOnSiteInventory.setProduct(new Product(rs.getLong(5)));
                sqOnSiteInventory.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                sqOnSiteInventory.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
                sqOnSiteInventory.setAverageQty(rs.getDouble(8));
                // The customer's date active is used here as the start date of the averaging
                // period, not as a customer attribute. It is the earliest adjustment date on the
                // first run and the status quo date otherwise.
                if (firstRun) {
                    sqOnSiteInventory.getCustomer().setDateActive(rs.getDate(9));
                } else {
                    sqOnSiteInventory.getCustomer().setDateActive(sqDate);
                }
                if (hm == null) {
                    hm = new HashMap();
                }
                // Entries are keyed by product list id. If a later row has the same id, it
                // replaces the earlier one.
                hm.put(rs.getLong(1), sqOnSiteInventory);
            }
            // The weighted query runs only if at least one entry was found.
            if (hm != null) {
                stmt1 = conn.prepareStatement(sqlStatement1);
                // Position 1 is always yesterday, the end date for the day weighting. The
                // remaining positions shift as in the first query.
                stmt1.setDate(1, yesterday);
                if (!firstRun) {
                    stmt1.setDate(2, sqDate);
                    stmt1.setLong(3, sqHeader.getProcessBusinessUnit().getID());
                    if (checkInvoicedBU) {
                        stmt1.setLong(4, sqHeader.getInvoiceBusinessUnit().getID());
                    }
                } else {
                    stmt1.setLong(2, sqHeader.getProcessBusinessUnit().getID());
                    if (checkInvoicedBU) {
                        stmt1.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
                    }
                }
                rs1 = stmt1.executeQuery();

                long pldpid = -1, temp = -1;
                double sum = 0;
                SQOnSiteInventory sqOnSiteInventory = null;
                int diff = 0;
                // Rows arrive ordered by product list id. Weights are summed while the id stays
                // the same. When the id changes, the finished group is added to its entry's
                // opening quantity.
                while (rs1.next()) {
                    temp = rs1.getLong(2);
                    if (pldpid == -1) {
                        pldpid = temp;
                    }
                    if (pldpid == temp) {
                        sum = sum + rs1.getDouble(3);
                    } else {
                        sqOnSiteInventory = (SQOnSiteInventory) hm.get(pldpid);
                        if (sqOnSiteInventory != null) {
                            sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() + sum);
                            // The average is the total piece-days divided by the days from the
                            // period start to yesterday. For example, 300 piece-days over 30 days
                            // gives 10.00. When the day count is zero or less, the entry is
                            // neither divided nor stored here, and it stays in the map.
                            diff = ABSDateUtils.getNoDaysInBetween(yesterday, sqOnSiteInventory.getCustomer().getDateActive());
                            if (diff > 0) {
                                sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() / (diff));
                                sqOnSiteInventory.setAverageQty(ABSNumberUtils.round(sqOnSiteInventory.getAverageQty(), 2));
                                pdSQOnSiteInventory.create(sqOnSiteInventory);
                                // Removing the stored entry keeps the later pass from writing it a
                                // second time.
                                hm.remove(Long.valueOf(pldpid));
                            }
                        }
                        // The current row starts the next group's sum.
                        sum = rs1.getDouble(3);
                        pldpid = temp;
                    }
                }
                // On later runs every entry still in the map is stored, rounded but not divided.
                // On the first run, entries that were not handled in the loop are not written.
                if (!firstRun) {
                    // do this for the rest in hashmap
                    Collection rest = hm.values();
                    if (rest != null && !rest.isEmpty()) {
                        Iterator it = rest.iterator();
                        while (it.hasNext()) {
                            sqOnSiteInventory = (SQOnSiteInventory) it.next();
                            if (sqOnSiteInventory != null) {
                                sqOnSiteInventory.setAverageQty(
                                        ABSNumberUtils.round(sqOnSiteInventory.getAverageQty(), 2));
                                pdSQOnSiteInventory.create(sqOnSiteInventory);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including SQL errors, goes to the server exception handler instead of
            // propagating as is.
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Errors while closing are swallowed, so a close failure cannot hide the outcome of
            // the try block.
            try {
                DbUtils.close(rs, stmt);
                if (rs1 != null) {
                    rs1.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads the business unit, its plant, the plant's country and that country's default currency
     * in this order. Each load reads from the object filled by the one before. The four cost kinds
     * are then created with the same size id.
     */
    private void createSQCostsPBA(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
        pdBusinessUnit.loadInfo(sqHeader.getProcessBusinessUnit());
        pdPlant.loadInfo(sqHeader.getProcessBusinessUnit().getPlant());
        pdCountry.loadInfo(sqHeader.getProcessBusinessUnit().getPlant().getCountry());
        pdCurrency.loadInfo(sqHeader.getProcessBusinessUnit().getPlant().getCountry().getDefaultCurrency());

        createSQCostsPBAMerchandise(sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAProcessing(sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAPurchase(sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAResidualValue(sqHeader, sizeStarID, logOk, logFailed);
    }
}
