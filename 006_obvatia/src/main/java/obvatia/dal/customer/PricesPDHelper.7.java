package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

    private boolean washCOGPriceSeparate = false;

    ABSResourceBundle resServer;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PreparedStatement selectCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        String text = price ? "PRICE" : "DISCOUNT";
        try {
            String sqlStatement = "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
                    "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 1 " +//1 is for the priority
                    " , (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = 1 and plc.generalpricelist_id is null) prio" +
                    " from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC" +
                    " where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                    " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
                    (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " ");

            if (searchPriorTo) {
                sqlStatement += "and CWP.STARTDATE <= ? ";
            }

            if (price) {
                sqlStatement += "and CWP.PRICETYPE = ? ";
            }

            // With searchAny the query becomes four branches: exact size and finishing method
            // (priority 1), special size star (2), special finishing method (3), and both special
            // (4). The literal in column 8 carries that priority.
            if (searchAny) {
                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
                        "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 2 " +//2 is for the priority
                        " , (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = 1 and plc.generalpricelist_id is null) prio" +
                        " from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC" +
                        " where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                        " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
                        (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " ");

                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }

                if (price) {
                    sqlStatement += "and CWP.PRICETYPE = ? ";
                }

                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
                        "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 3 " +//3 is for the priority
                        " , (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = 1 and plc.generalpricelist_id is null) prio" +
                        " from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC" +
                        " where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                        " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
                        (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " ");

                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }

                if (price) {
                    sqlStatement += "and CWP.PRICETYPE = ? ";
                }

                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
                        "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 4 " +//4 is for the priority
                        " , (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = 1 and plc.generalpricelist_id is null) prio" +
                        " from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC" +
                        " where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                        " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
                        (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " ");

                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }

                if (price) {
                    sqlStatement += "and CWP.PRICETYPE = ? ";
                }

                // Column 8 is the branch priority and column 3 is STARTDATE, so rows come out most
                // specific first and, within one branch, newest first. Callers that take the first
                // row rely on this order.
                sqlStatement += " order by 8 asc, 3 desc";
            } else {
                sqlStatement += " order by CWP.STARTDATE desc";
            }

            // Bind order must follow the SQL text exactly: per branch, customer ID twice (priority
            // subselect, then PLPC.CUSTOMER_ID), product, size, finishing method, optional PLPC
            // ID, optional date, optional price type. Adding a condition to one side without the
            // other shifts every later parameter.
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (plpc.getID() > 0) {
                stmt.setLong(index++, plpc.getID());
            }
            if (searchPriorTo) {
                stmt.setDate(index++, date);
            }
            if (price) {
                stmt.setInt(index++, priceType);
            }
            // These three blocks bind the branches 2, 3 and 4 in the same order they were appended
            // above, swapping in the special size star ID, the special finishing method ID, or
            // both.
            if (searchAny) {
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, this.getSpecialSizeStarID());
                stmt.setLong(index++, plpc.getFinishingMethod().getID());
                if (plpc.getID() > 0) {
                    stmt.setLong(index++, plpc.getID());
                }
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
                if (price) {
                    stmt.setInt(index++, priceType);
                }
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
                stmt.setLong(index++, this.getSpecialFinishingMethodID());
                if (plpc.getID() > 0) {
                    stmt.setLong(index++, plpc.getID());
                }
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
                if (price) {
                    stmt.setInt(index++, priceType);
                }
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, this.getSpecialSizeStarID());
                stmt.setLong(index++, this.getSpecialFinishingMethodID());
                if (plpc.getID() > 0) {
                    stmt.setLong(index++, plpc.getID());
                }
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
                if (price) {
                    stmt.setInt(index++, priceType);
                }
            }
            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    public PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException {
        return findCustomerWashPriceDiscount(plpc, date, price, searchPriorTo, searchAny, priceType, false);
    }

    public PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, boolean exactMatchPLPC) throws ServerArchipelException {
        // Price type 5 always goes through. Otherwise, when wash COG prices are not kept separate,
        // a plpc charging washes only for COG with a billing method other than 1 has no customer
        // wash price, so null is returned before any query runs.
        if (priceType != 5 && !washCOGPriceSeparate && price && plpc.getChargeWashesOnlyForCOG() == 1 && plpc.getBillingMethod() != 1) {
            return null;
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectCustomerWashPriceDiscount(plpc, date, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            // Only the first row that passes the exact-match filter is used, so the query ordering
            // decides the winner. When exactMatchPLPC is set, rows for other product lists are
            // skipped.
            while (rs.next()) {
                long plpcID = rs.getLong(6);
                if (exactMatchPLPC && plpcID != plpc.getID()) {
                    continue;
                }
                if (price) {
                    // Reuse the caller's plpc when the row belongs to it. Otherwise build a
                    // product list object holding only the row's ID.
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpcID == plpc.getID() ? plpc : new ProductListPerCustomer(plpcID));
                    ((CustomerWashPrice) po).setPriceType(priceType);
                    ((CustomerWashPrice) po).setPriority(rs.getInt(9));
                } else {
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpcID == plpc.getID() ? plpc : new ProductListPerCustomer(plpcID));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                return po;
            }
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, Date endDate) throws ServerArchipelException {
        if ((price) && (plpc.isCOGEnabled(hasSsCogEnabled()))) {
            if (plpc.getBillingMethod() != 1) {
                return null;
            }
        }

        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // The query is filtered up to endDate, not date. Rows are then collected newest first
            // until one starts before date, so the list covers the whole period from date to
            // endDate.
            stmt = selectCustomerWashPriceDiscount(plpc, endDate, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            long plpcID = 0;
            ArrayList result = new ArrayList();

            boolean found = false;
            Date dt = null;
            Date inactivateDateOfThePlpc = null;
            // For prices, collection stops after the first row whose start date is earlier than
            // date. That row is still added, because it is the price in force at the start of the
            // period. A discount stops after its first row. With no rows the result is an empty
            // list, not null.
            while (rs.next() && !found) {
                plpcID = rs.getLong(6);
                dt = rs.getDate(3);
                inactivateDateOfThePlpc = rs.getDate(7);
                if (price) {
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), dt, plpcID == plpc.getID() ? plpc : new ProductListPerCustomer(plpcID));
                    ((CustomerWashPrice) po).setPriceType(priceType);
                    // Example: date 2020-03-01 with rows starting 2020-05-01, 2020-02-01 and
                    // 2019-01-01 gives the first two rows. The 2020-02-01 row ends the loop.
                    if (ABSDateUtils.compareSQLDates(dt, date) < 0) {
                        found = true;
                    }
                    ((CustomerWashPrice) po).setEndDate(inactivateDateOfThePlpc);
                } else {
                    found = true;
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), dt, plpcID == plpc.getID() ? plpc : new ProductListPerCustomer(plpcID));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private PreparedStatement selectGeneralWashPriceDiscount(
            PersistentObject priceDiscountList,
            ProductListPerCustomer plpc, Date date, boolean price, int priceType)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        String text = price ? "PRICE" : "DISCOUNT";

        int bill3PriceType = 0;

        long specialFinishingMethodID = this.getSpecialFinishingMethodID();

        try {
            bill3PriceType = systemSettingsAndModulesMgr.getIntSettingValue("BILL3PRICETYPE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
        }

        // A split price is only searched when the BILL3PRICETYPE setting is non-zero, the plpc
        // price usage is 1 and price type 4 was requested.
        boolean findSplitPrice = bill3PriceType != 0 && plpc.getPriceUsage() == 1 && priceType == 4;

        String addWhere = " ";
        if (price) {
            // Price type 1 without a split price matches every type except 4. Any other type,
            // including 4 on a split price, must match exactly. Discounts have no price type
            // filter.
            if (priceType == 1 && !findSplitPrice) {
                addWhere = "and PRICETYPE != 4";
            } else {
                // The price type is placed into the SQL text itself, not bound, so it does not add
                // a bind index.
                addWhere = "and PRICETYPE = " + priceType;
            }
        }
        try {
            String sqlStatement = getGeneralWashSqlStatement(date, price, text, specialFinishingMethodID, addWhere);
            stmt = con.prepareStatement(sqlStatement);
            // This binds in the same order as getGeneralWashSqlStatement builds its branches. The
            // date is bound only when it is not null, matching getStartDateCondition, and branches
            // 3 and 4 are bound only when a special finishing method ID exists.
            int index = 1;
            stmt.setLong(index++, priceDiscountList.getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (date != null) {
                stmt.setDate(index++, date);
            }
            stmt.setLong(index++, priceDiscountList.getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, this.getSpecialSizeStarID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (date != null) {
                stmt.setDate(index++, date);
            }

            if (specialFinishingMethodID > 0) {
                stmt.setLong(index++, priceDiscountList.getID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
                stmt.setLong(index++, specialFinishingMethodID);
                if (date != null) {
                    stmt.setDate(index++, date);
                }

                stmt.setLong(index++, priceDiscountList.getID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, this.getSpecialSizeStarID());
                stmt.setLong(index++, specialFinishingMethodID);
                if (date != null) {
                    // The last bind does not increment index, since no parameter follows.
                    stmt.setDate(index, date);
                }
            }
            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    private static String getGeneralWashSqlStatement(Date date, boolean price, String text, long specialFinishingMethodID, String addWhere) {
        // Column 8 is the branch priority: 1 is exact, 2 is size star, 3 is special finishing
        // method and 4 is both. PRICETYPE is appended as column 11 only for prices, which is why
        // the discount reader never reads column 11.
        return "select GENERALWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, " +
                "FINISHINGMETHOD_ID, 1, CREATIONTIMESTAMP, CREATIONUSER_ID " + isPriceType(price) + "from GENERALWASH" + text +
                " where GENERAL" + text + "LIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
                getStartDateCondition(date) +
                addWhere +
                " UNION ALL " +
                "select GENERALWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, " +
                "FINISHINGMETHOD_ID, 2, CREATIONTIMESTAMP, CREATIONUSER_ID " + isPriceType(price) + "from GENERALWASH" + text +
                " where GENERAL" + text + "LIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
                getStartDateCondition(date) +
                addWhere +
                (specialFinishingMethodID > 0 ? (
                        " UNION ALL " +
                                "select GENERALWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, " +
                                "FINISHINGMETHOD_ID, 3, CREATIONTIMESTAMP, CREATIONUSER_ID " + isPriceType(price) + "from GENERALWASH" + text +
                                " where GENERAL" + text + "LIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
                                getStartDateCondition(date) +
                                addWhere +
                                " UNION ALL " +
                                "select GENERALWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, " +
                                "FINISHINGMETHOD_ID, 4, CREATIONTIMESTAMP, CREATIONUSER_ID " + isPriceType(price) + "from GENERALWASH" + text +
                                " where GENERAL" + text + "LIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
                                getStartDateCondition(date) +
                                addWhere) : "") +
                " order by 8 asc, 3 desc";
    }

    private static String isPriceType(boolean price) {
        return price ? ",PRICETYPE " : "";
    }

    private static String getStartDateCondition(Date date) {
        return date != null ? " and STARTDATE <= ? " : "";
    }

    private PersistentObject findGeneralWashPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price)
            throws ServerArchipelException {
        return findGeneralWashPriceDiscount(priceDiscountList, plpc, date, price, -1);

    }

    private PersistentObject findGeneralWashPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, int priceType)
            throws ServerArchipelException {
        // When COG prices are not separate, a COG-enabled plpc only gets a general wash price for
        // billing methods 1 or 4, or for 3 with price usage 1.
        if (!washCOGPriceSeparate && price && plpc.isCOGEnabled(hasSsCogEnabled())) {
            if (plpc.getBillingMethod() != 1 && plpc.getBillingMethod() != 4 && (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1)) {
                return null;
            }
        }

        ResultSet rs = null;
        PreparedStatement stmt = null;
        // a negative price type means: derive it from the product list settings
        if (priceType < 0) {
            // Derivation order matters: price usage 1 overrides the COG-based type 2. Example: COG
            // on, LOG off and price usage 1 gives 4.
            priceType = 1;
            if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
                priceType = 2;
            }
            if (plpc.getPriceUsage() == 1) {
                priceType = 4;
            }
        }

        try {
            // The key includes the derived price type, so different types are cached separately.
            // date.toString() means date must not be null here, even though the SQL builder
            // accepts null.
            Object cacheKey = "#GeneralWashPriceDiscount#" + priceDiscountList.getID() + "#" + plpc.getID() + "#" + date.toString() + "#" + price + "#" + priceType;
            // Only saved product lists (ID > 0) use the cache, because unsaved ones could collide
            // on ID 0. Cache errors are logged and the lookup falls through to the database.
            if (plpc.getID() > 0) {
                try {
                    if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {
                        return (PersistentObject) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.writeExceptionToLog(ex, "");
                }
            }

            stmt = selectGeneralWashPriceDiscount(priceDiscountList, plpc, date, price, priceType);
            rs = stmt.executeQuery();
            // Only the first row is used: the most specific branch, then the latest start date.
            if (!rs.next()) {
                return null;
            }

            PersistentObject po = null;
            if (price) {
                // Size and finishing method come from the matched row, so they may be the special
                // star or special finishing method instead of the plpc's own. The discount branch
                // uses the plpc's values instead.
                po = new GeneralWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc.getProduct(),
                        new SizeDefinition(rs.getLong(6)), new FinishingMethod(rs.getLong(7)), (GeneralPriceList) priceDiscountList);

                ((GeneralWashPrice) po).setCreationTimestamp(rs.getTimestamp(9));
                ((GeneralWashPrice) po).setCreationUserID(rs.getLong(10));
                ((GeneralWashPrice) po).setPriceType(rs.getInt(11));
            } else {
                po = new GeneralWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc.getProduct(), plpc.getSizeDefinition(),
                        plpc.getFinishingMethod(), (GeneralDiscountList) priceDiscountList);
                ((GeneralWashDiscount) po).setCreationTimestamp(rs.getTimestamp(9));
                ((GeneralWashDiscount) po).setCreationUserID(rs.getLong(10));
            }
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            try {
                if (Transaction.isCaching() && plpc.getID() > 0) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, po);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.writeExceptionToLog(ex, "");
            }
            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
