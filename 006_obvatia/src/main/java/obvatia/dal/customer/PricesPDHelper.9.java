package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject
{
    private PDProductSize pdProductSize;
    private PDSizeBillingGroup pdSizeBillingGroup;
    private boolean hasChargeSpecialSize;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Finds the customer sales price for the product and size of the given
     * ProductListPerCustomer that applies on the given date for the given
     * quantity. If no price exists for the size, the price of the special
     * size "*" is used.
     */
    public GenericPrice findCustomerSalesPriceWithVolume(
                                                  ProductListPerCustomer plpc, Date date, int qty)
    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sqlStatement = "";
        CustomerSalesPrice csp = null;

        try
        {
            // The constant column 8 is 1 for the exact size and 2 for the "*" size. Ordering by it
            // first makes an exact-size row win over any "*" row. Within a branch, the highest
            // volume threshold not above qty wins, then the latest start date.
            sqlStatement = "select CUSTOMERSALESPRICE_ID,\n" +
                    "       PRICE,\n" +
                    "       STARTDATE,\n" +
                    "       SYSTEMUSER_ID,\n" +
                    "       TIMESTAMP,\n" +
                    "       SIZEDEFINITION_ID,\n" +
                    "       VOLUMEPRICE,\n" +
                    "       1\n" +
                    "  from CUSTOMERSALESPRICE\n" +
                    " where CUSTOMER_ID = ?\n" +
                    "   and PRODUCT_ID = ?\n" +
                    "   and SIZEDEFINITION_ID = ?\n" +
                    "   and STARTDATE <= ?\n" +
                    "   and VOLUMEPRICE <= ?\n" +
                    "UNION ALL\n" +
                    "select CUSTOMERSALESPRICE_ID,\n" +
                    "       PRICE,\n" +
                    "       STARTDATE,\n" +
                    "       SYSTEMUSER_ID,\n" +
                    "       TIMESTAMP,\n" +
                    "       SIZEDEFINITION_ID,\n" +
                    "       VOLUMEPRICE,\n" +
                    "       2\n" +
                    "  from CUSTOMERSALESPRICE\n" +
                    " where CUSTOMER_ID = ?\n" +
                    "   and PRODUCT_ID = ?\n" +
                    "   and SIZEDEFINITION_ID = ?\n" +
                    "   and STARTDATE <= ?\n" +
                    "   and VOLUMEPRICE <= ?\n" +
                    " order by 8 asc, VOLUMEPRICE desc, 3 desc";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            //Primarily we search for the price on the given size

            stmt.setLong(i++, plpc.getCustomerID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, plpc.getSizeDefinition().getID());
            stmt.setDate(i++, date);
            // qty is compared as VOLUMEPRICE <= qty. For example, with thresholds 0, 10 and 50 and
            // qty 30, the row with threshold 10 is chosen.
            stmt.setInt(i++, qty);

            //If not found search in the general *
            stmt.setLong(i++, plpc.getCustomerID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, this.getSpecialSizeStarID());
            stmt.setDate(i++, date);
            stmt.setInt(i++, qty);

            rs = stmt.executeQuery();

            // Only the first row is used. It is the best match by size, then volume, then start
            // date.
            if (rs.next())
            {
                int rsIndex = 1;
                csp = new CustomerSalesPrice(rs.getLong(rsIndex++));
                csp.setPrice(rs.getDouble(rsIndex++));
                csp.setStartDate(rs.getDate(rsIndex++));
                // The customer and product are taken from plpc, not read from the row, since both
                // are fixed by the WHERE clause.
                csp.setCustomerID(plpc.getCustomerID());
                csp.setProduct(plpc.getProduct());
                csp.setSystemUserID(rs.getLong(rsIndex++));
                csp.setTimestamp(rs.getTimestamp(rsIndex++));
                csp.setSizeDefinition(new SizeDefinition(rs.getLong(rsIndex++)));
                csp.setVolume(rs.getInt(rsIndex++));
                return csp;
            } else
            {
                return null;
            }

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception has been handed to ExceptionHandlerServer.
        return null;
    }

    /**
     * Finds the customer's replacement or sales prices up to the given end date,
     * going back until the first price that starts before the given date.
     */
    public ArrayList findAllCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny, Date endDate)
    throws ServerArchipelException
    {
        ArrayList allPrices = null;

        // Uses the replacement-price flag even when replacement is false, unlike
        // findGeneralReplacementSalesPrice, which checks the sales flag for sales.
        if (this.hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID()))
        {
            long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
            //Αν έχει μέγεθος τιμολόγησης
            allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, sizeBillingGroupID);
            // A null result only comes from an exception inside the lookup. An empty list is not
            // null, so a lookup that finds no rows ends the fallback chain.
            if (allPrices == null)
            {
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                //Αν δεν βρέθηκε τιμή με το συγκεκριμμένο μέγεθος τιμολόγησης
                //ψάχνουμε με το τυπικό μέγεθος τιμολόγησης
                allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, standardSizeBillingGroupID);
            }
            if (allPrices == null)
            {
                //Αν πάλι δεν βρέθηκε τιμή, ψάχνουμε τη γενική τιμή
                allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, -1);
            }
            return allPrices;
        }
        else //Δεν έχει μέγεθος τιμολόγησης
        {
            //Ψάχνουμε τη γενική τιμή
            allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, -1);
            if (allPrices == null)
            {
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                //Αν δεν βρέθηκε γενική τιμή
                //ψάχνουμε με το τυπικό μέγεθος τιμολόγησης
                allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, standardSizeBillingGroupID);
            }
        }
        return allPrices;
    }

    private ArrayList findAllCustomerReplacementSalesPriceBySizeBilling(ProductListPerCustomer plpc, Date date,
                                                                        boolean replacement, boolean searchPriorTo, boolean searchAny, Date endDate, long sizeBillingGroupID) throws ServerArchipelException
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try
        {
            stmt = this.selectCustomerReplacementSalesPrice(plpc, endDate, replacement, searchPriorTo, searchAny, sizeBillingGroupID);
            // A missing statement yields an empty list, not null, so the caller does not fall back
            // to the next billing group.
            if (stmt == null)
                return new ArrayList();
            rs = stmt.executeQuery();

            GenericPrice po = null;
            ArrayList result = new ArrayList();
            Date dt = null;

            boolean found = false;

            // Rows arrive newest start date first within each branch. Collection stops after the
            // first row whose start date is before date, so the result holds every price in the
            // window plus the one in force at date.
            while (rs.next() && !found)
            {
                dt = rs.getDate(3);
                if (replacement)
                {
                    CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(dt);
                    crp.setCustomerID(plpc.getCustomerID());
                    crp.setProduct(plpc.getProduct());
                    crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                    if (sizeBillingGroupID > 0)
                        crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    po = crp;
                }
                else
                {
                    CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
                    csp.setPrice(rs.getDouble(2));
                    csp.setStartDate(dt);
                    csp.setCustomerID(plpc.getCustomerID());
                    csp.setProduct(plpc.getProduct());
                    csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                    if (sizeBillingGroupID > 0)
                        csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    po = csp;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
                // compareSQLDates(dt, date) < 0 means this row starts strictly before date. A row
                // starting exactly on date does not stop the loop.
                found = ABSDateUtils.compareSQLDates(dt, date) < 0;
            }
            return result;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception has been handed to ExceptionHandlerServer.
        return null;
    }

    private PreparedStatement selectGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID, boolean forContractProduct)
    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String text = replacement ? "REPLACEMENT" : "SALES";
        // The coefficient multiply and its left join to PRICELISTPERCUSTOMER apply only to
        // replacement prices with the KLHCUSTOM module. Each branch then gains an extra leading
        // customer ID parameter.
        boolean shouldMultiplyByCoefficient = systemSettingsAndModulesMgr.hasModule(ABSModules.KLHCUSTOM) && replacement;
        // A positive billing group ID filters on that group and adds one parameter per branch.
        // Zero or -1 matches only rows with a null group and adds no parameter.
        String textSizeBilling = sizeBillingGroupID > 0 ? " and GP.SIZEBILLINGGROUP_ID = ? \n" : " and GP.SIZEBILLINGGROUP_ID is null \n";
        try
        {
            // The final constant column is 1 for the exact-size branch and 2 for the "*" branch.
            // "order by 9" sorts on it only when forContractProduct is false. When true, the extra
            // SIZEBILLINGGROUP_ID column makes column 9 the billing group instead.
            String sqlStatement = "select GP.GENERAL" + text + "PRICE_ID, " + (shouldMultiplyByCoefficient ? "nvl(PLPC.PRICECOEFFICIENT, 1) *" : "") + " GP.PRICE,\n" +
                    "GP.STARTDATE, GP.SYSTEMUSER_ID, GP.TIMESTAMP, GP.SIZEDEFINITION_ID, GP.CREATIONTIMESTAMP, GP.CREATIONUSER_ID " + (forContractProduct ? ",GP.SIZEBILLINGGROUP_ID" : "") + ",1\n" +
                    "from GENERAL" + text + "PRICE GP\n " + (shouldMultiplyByCoefficient ? "left outer join PRICELISTPERCUSTOMER PLPC on PLPC.GENERALPRICELIST_ID = GP.GENERALPRICELIST_ID and PLPC.CUSTOMER_ID = ?\n" : "") +
                    "where GP.GENERALPRICELIST_ID = ? and\n" +
                    " GP.PRODUCT_ID = ? and \n" +
                    "GP.SIZEDEFINITION_ID = ? \n" +
                    PricesPDHelper.getGPStartDateCondition(date) +
                    (forContractProduct ? "" : textSizeBilling) +
                    " union all \n" +
                    "select GP.GENERAL" + text + "PRICE_ID, " + (shouldMultiplyByCoefficient ? "nvl(PLPC.PRICECOEFFICIENT, 1) *" : "") + " GP.PRICE,\n" +
                    "GP.STARTDATE, GP.SYSTEMUSER_ID, GP.TIMESTAMP, GP.SIZEDEFINITION_ID, GP.CREATIONTIMESTAMP, GP.CREATIONUSER_ID " + (forContractProduct ? ",GP.SIZEBILLINGGROUP_ID" : "") + ",2\n" +
                    "from GENERAL" + text + "PRICE GP\n" + (shouldMultiplyByCoefficient ? "left outer join PRICELISTPERCUSTOMER PLPC on PLPC.GENERALPRICELIST_ID = GP.GENERALPRICELIST_ID and PLPC.CUSTOMER_ID = ?\n" : "") +
                    "where GP.GENERALPRICELIST_ID = ? and GP.PRODUCT_ID = ? and \n" +
                    "GP.SIZEDEFINITION_ID = ? \n" +
                    PricesPDHelper.getGPStartDateCondition(date) +
                    (forContractProduct ? "" : textSizeBilling) +
                    "order by 9 asc, 3 desc";
            stmt = con.prepareStatement(sqlStatement);
            // The parameters must be bound in the same order as the placeholders. Each optional
            // placeholder (customer ID, date, billing group) is bound only under the same
            // condition that added it to the SQL.
            int i = 1;
            //Primarily we search for the price on the given size
            if (shouldMultiplyByCoefficient)
                stmt.setLong(i++, plpc.getCustomerID());

            stmt.setLong(i++, generalPriceList.getID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, plpc.getSizeDefinition().getID());
            if (date != null)
                stmt.setDate(i++, date);
            if (!forContractProduct && sizeBillingGroupID > 0)
                stmt.setLong(i++, sizeBillingGroupID);

            //If not found search in the general *
            if (shouldMultiplyByCoefficient)
                stmt.setLong(i++, plpc.getCustomerID());

            stmt.setLong(i++, generalPriceList.getID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, this.getSpecialSizeStarID());
            if (date != null)
                stmt.setDate(i++, date);
            if (!forContractProduct && sizeBillingGroupID > 0)
                stmt.setLong(i++, sizeBillingGroupID);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        // On an exception the statement may already be prepared. It is returned, and the caller
        // runs it.
        return stmt;
    }

    /**
     * Returns the start-date filter, or only a newline when date is null. Callers must bind a date
     * parameter only when date is non-null, or the parameter count will not match the
     * placeholders.
     */
    private static String getGPStartDateCondition(Date date)
    {
        return date != null ? " and GP.STARTDATE <= ? \n" : "\n";
    }

    /**
     * Finds the sales price of the general price list for the product and size
     * of the given ProductListPerCustomer that applies on the given date for the
     * given quantity. If no price exists for the size, the price of the special
     * size "*" is used.
     */

    private GenericPrice findGeneralSalesPriceWithVolume(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, int qty)
    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        GeneralSalesPrice gsp = null;
        String sqlStatement = "";

        try
        {
            // Same ranking as the customer query. Exact size beats "*", then the highest
            // VOLUMEPRICE not above qty, then the latest STARTDATE.
            sqlStatement = "select GENERALSALESPRICE_ID,\n" +
                    "       PRICE,\n" +
                    "       STARTDATE,\n" +
                    "       SYSTEMUSER_ID,\n" +
                    "       TIMESTAMP,\n" +
                    "       SIZEDEFINITION_ID,\n" +
                    "       VOLUMEPRICE,\n" +
                    "       1\n" +
                    "  from GENERALSALESPRICE\n" +
                    " where GENERALPRICELIST_ID = ?\n" +
                    "   and PRODUCT_ID = ?\n" +
                    "   and SIZEDEFINITION_ID = ?\n" +
                    "   and STARTDATE <= ?\n" +
                    "   AND VOLUMEPRICE <= ?\n" +
                    "UNION ALL\n" +
                    "select GENERALSALESPRICE_ID,\n" +
                    "       PRICE,\n" +
                    "       STARTDATE,\n" +
                    "       SYSTEMUSER_ID,\n" +
                    "       TIMESTAMP,\n" +
                    "       SIZEDEFINITION_ID,\n" +
                    "       VOLUMEPRICE,\n" +
                    "       2\n" +
                    "  from GENERALSALESPRICE\n" +
                    " where GENERALPRICELIST_ID = ?\n" +
                    "   and PRODUCT_ID = ?\n" +
                    "   and SIZEDEFINITION_ID = ?\n" +
                    "   and STARTDATE <= ?\n" +
                    "   AND VOLUMEPRICE <= ?\n" +
                    " order by 8 asc, VOLUMEPRICE desc, 3 desc";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            //Primarily we search for the price on the given size
            stmt.setLong(i++, generalPriceList.getID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, plpc.getSizeDefinition().getID());
            stmt.setDate(i++, date);
            stmt.setInt(i++, qty);

            //If not found search in the general *
            stmt.setLong(i++, generalPriceList.getID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, this.getSpecialSizeStarID());
            stmt.setDate(i++, date);
            stmt.setInt(i++, qty);

            rs = stmt.executeQuery();
            //If we found a registered price for the selected size then return this
            if (rs.next())
            {
                int rsIndex = 1;
                gsp = new GeneralSalesPrice(rs.getLong(rsIndex++));
                gsp.setPrice(rs.getDouble(rsIndex++));
                gsp.setStartDate(rs.getDate(rsIndex++));
                gsp.setGeneralPriceList(generalPriceList);
                gsp.setProduct(plpc.getProduct());
                gsp.setSystemUserID(rs.getLong(rsIndex++));
                gsp.setTimestamp(rs.getTimestamp(rsIndex++));
                gsp.setSizeDefinition(new SizeDefinition(rs.getLong(rsIndex++)));
                gsp.setVolume(rs.getInt(rsIndex++));
                return gsp;
            } else
            //else return null cause is not defined
            {
                return null;
            }

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public GenericPrice findGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement)
    throws ServerArchipelException
    {
        boolean shouldChargeSpecialPrice;
        // The cache key joins price list ID, plpc ID, date and replacement flag. Two calls that
        // differ only in one of these never share an entry. date must be non-null here, because
        // date.toString() is called.
        Object cacheKey = "#" + GenericPrice.class + "#" + generalPriceList.getID() + "#" + plpc.getID() + "#" + date.toString() + "#" + replacement + "#";
        // The cache is read and written only for a plpc with a positive ID. For an unsaved plpc
        // both cache steps are skipped and the lookup always runs.
        if(plpc.getID() > 0)
            try
            {
                if(Transaction.isCaching())
                    if(ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey))
                        return (GenericPrice)ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).get(cacheKey);
            } catch (Exception ex)
            {
                // A failed cache lookup is only logged, and the lookup falls through to the
                // database.
                ExceptionHandlerServer.writeExceptionToLog(ex, "");
            }
        GenericPrice genericPrice = null;
        if(replacement)
            shouldChargeSpecialPrice = shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID());
        else
            shouldChargeSpecialPrice = shouldChargeSpecialSalesPrice(plpc.getCustomer().getID());
        // With special-size charging on, the order is the product size's own billing group, then
        // the standard billing group, then rows with no billing group (-1). With it off, rows with
        // no billing group are tried first, then the standard group.
        if (this.hasChargeSpecialSize() && shouldChargeSpecialPrice)
        {
            long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
            //Αν έχει μέγεθος τιμολόγησης
            genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, sizeBillingGroupID);
            if (genericPrice == null)
            {
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                //Αν δεν βρέθηκε τιμή με το συγκεκριμμένο μέγεθος τιμολόγησης
                //ψάχνουμε με το τυπικό μέγεθος τιμολόγησης
                genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, standardSizeBillingGroupID);
            }
            if (genericPrice == null)
            {
                //Αν πάλι δεν βρέθηκε τιμή, ψάχνουμε τη γενική τιμή
                genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, -1);
            }
        }
        else //Δεν έχει μέγεθος τιμολόγησης
        {
            //Ψάχνουμε τη γενική τιμή
            genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, -1);
            if (genericPrice == null)
            {
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                //Αν δεν βρέθηκε γενική τιμή
                //ψάχνουμε με το τυπικό μέγεθος τιμολόγησης
                genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, standardSizeBillingGroupID);
            }
        }
        try
        {
            // A null result is cached too, so a later call with the same key returns null from the
            // cache without querying again.
            if(Transaction.isCaching() && plpc.getID() > 0)
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(cacheKey, genericPrice);
        } catch (Exception ex)
        {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        return genericPrice;
    }

    private GenericPrice findGeneralReplacementSalesPriceBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID)
    throws ServerArchipelException
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;

        GenericPrice po = null;

        try
        {
            // forContractProduct is false, so the billing group filter is always applied and the
            // result is ordered by the size rank.
            stmt = this.selectGeneralReplacementSalesPrice(generalPriceList, plpc, date, replacement, sizeBillingGroupID, false);
            if (stmt == null)
                return null;
            rs = stmt.executeQuery();
            // Only the top row is read. It is the exact size over "*", then the latest start date.
            if (!rs.next())
                return null;

            if (replacement)
            {
                GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                grp.setGeneralPriceList(generalPriceList);
                grp.setProduct(plpc.getProduct());
                grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                grp.setCreationTimestamp(rs.getTimestamp(7));
                grp.setCreationUserID(rs.getLong(8));
                if (sizeBillingGroupID > 0)
                {
                    grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    // The billing group is loaded only for a positive ID. With -1 the price
                    // carries no billing group.
                    pdSizeBillingGroup.load(grp.getSizeBillingGroup());
                }
                po = grp;
            }
            else
            {
                GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
                gsp.setPrice(rs.getDouble(2));
                gsp.setStartDate(rs.getDate(3));
                gsp.setGeneralPriceList(generalPriceList);
                gsp.setProduct(plpc.getProduct());
                gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                gsp.setCreationTimestamp(rs.getTimestamp(7));
                gsp.setCreationUserID(rs.getLong(8));
                if (sizeBillingGroupID > 0)
                {
                    gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
                }
                po = gsp;
            }
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Stays null when no row matches or an exception occurs. The caller treats null as a cue
        // to try the next billing group.
        return po;
    }

}
