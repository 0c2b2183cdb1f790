package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
{
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
     
    private PDProduct pdProduct;
    
    private PDSizeDefinition pdSizeDefinition;

    /** It gets emblem template by Customer ID, Product ID, Size Definition ID and CURRENT DATE (the current date and the DateActive and DateInactive)
     * <dt><b>Preconditions:</b>
     * <dd>none
     * 
     * <dt><b>Postconditions:</b>
     * <dd>none
     * 
     * @return the emblem template, or null if none is found
     * @throws ServerArchipelException If a logical or technical error occurs
     */
    public EmblemTemplate getEmblemTemplate(long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        EmblemTemplate et = null;
        int index = 1;
        try
        {
            String sqlStatement = null;
            sqlStatement =
                "select ET.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION\r\n" + 
                "  from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
                "  join EMBLEMTEMPLATE ET\r\n" + 
                "    on PLPC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\r\n" + 
                " where PLPC.CUSTOMER_ID = ?\r\n" + 
                "   and PLPC.PRODUCT_ID = ?\r\n" + 
                "   and (PLPC.SIZEDEFINITION_ID = ? or\r\n" + 
                "       PLPC.SIZEDEFINITION_ID =\r\n" + 
                "       (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'))\r\n" + 
                "   and PLPC.DATEACTIVE <= ?\r\n" + 
                "   and PLPC.DATEINACTIVE >= ?";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            // Both bounds use today, so a row matches when it is active on today, inclusive at
            // both ends.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            if (rs.next())
            {
                index = 1;
                et = new EmblemTemplate(rs.getLong(index++));
                et.setCode(rs.getString(index++));
                et.setDescription(rs.getString(index++));
            } else
            {
                return null;
            }
        } catch (Exception e)
        {
            // Any exception is handed to the handler and reported as no template found.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally
        {
            DbUtils.close(rs, stmt);
        }
        return et;
    }

    /** Gets all product for a customer
     * @param customerID customer - the items for this customer
     * @param languages The languages of the web user and of the plant
     * @param onlyActive only active products
     * @param budgetRelevant only products that are budget relevant
     * @return the list of products
     * @throws ServerArchipelException If a logical or technical error occurs
     */
    public ArrayList<Product> getAllProductsPerCustomer(long customerID, WebLanguagesDTO languages, boolean onlyActive, boolean budgetRelevant) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<Product> resultArrayList = new ArrayList<Product>();
        String sqlStatement = null;
        
        boolean showLongDesc = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
        
        try
        {
            Date today = Date.valueOf(LocalDate.now());
            sqlStatement =
                "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID, PRODUCT.CODE, " +
                "COALESCE(PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION,  " +
                pdProduct.getProductDescription(showLongDesc, "PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT") +
                ") , POP.STERILE from PRODUCTLISTPERCUSTOMER, PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " +
                "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
            if (onlyActive)
            {
                sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
                    " and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
            }
            if (budgetRelevant)
            {
                sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.BudgetRelevant = 'Y' ");
            }

            sqlStatement = sqlStatement.concat(" order by PRODUCT.CODE ");
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The first two placeholders belong to the description expression built by
            // pdProduct.getProductDescription. They come before CUSTOMER_ID because that
            // expression appears earlier in the select list.
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, customerID);
            // The date binds exist only when the onlyActive clause was appended, keeping
            // placeholder count and SQL in step.
            if (onlyActive)
            {
                stmt.setDate(idx++, today);
                stmt.setDate(idx++, today);
            }

            rs = stmt.executeQuery();

            Product product;
            PersistentObject object;
            while (rs.next())
            {
                // getInt returns 0 for SQL NULL, so wasNull must be checked right after reading
                // column 4 and before any other column is read.
                int sterile = rs.getInt(4);
                product = null;
                // a missing STERILE value means the product is not an OR pack
                if (rs.wasNull())
                {
                    object = new Product(rs.getLong(1));
                } else
                {
                    ProductORPack productORPack = new ProductORPack(rs.getLong(1));
                    object = productORPack;
                    productORPack.setSterile(sterile);
                }
                
                ((Product) object).setCode(rs.getString(2));
                String description = rs.getString(3);
                ((Product) object).addDescription(new DescriptionObject('X', null, description));
                resultArrayList.add((Product) object);
            }
            return resultArrayList;
        } catch (Exception e)
        {
            // Errors are passed to the handler, and whatever was collected so far is returned,
            // possibly an empty list.
            ExceptionHandlerServer.handle(e);

        } finally
        {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * Verify if a product is charge wash for COG only
     * @param date checking date
     * @param customerID
     * @param productID
     * @param sizeDefID
     * @param finishingMethodID
     * @return true if a matching entry exists for the size or for the special size
     * @throws ServerArchipelException
     */
    public boolean isProductChargeWashOnlyForCog(Date date, long customerID, long productID, long sizeDefID, long finishingMethodID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;

        try
        {
            boolean cogChgWeek = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK");
            
            String cogChgWeekClause = "";
            if (cogChgWeek)
            {
                cogChgWeekClause = " or (PLPC.BILLINGMETHOD = ? and PLPC.CHANGESPERWEEK = ?) ";
            }
            String sqlStatement = "select 1\r\n" + 
            "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P\r\n" + 
            " where PLPC.CUSTOMER_ID = ?\r\n" + 
            "   and PLPC.PRODUCT_ID = ?\r\n" + 
            "   and P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
            "   and PLPC.SIZEDEFINITION_ID = ?\r\n" + 
            "   and PLPC.DATEACTIVE <= ?\r\n" + 
            "   and PLPC.DATEINACTIVE >= ?\r\n" + 
            "   and ((PLPC.BILLINGMETHOD = ? and P.TYPEOFMERCHANDISE in (?, ?) and PLPC.PRICEUSAGE <> ? and PLPC.CHARGEWASHESONLYFORCOG in (?, ?, ?)) \r\n" + 
            "       or PLPC.BILLINGMETHOD = ? " + cogChgWeekClause + 
            " \t\t\tor (PLPC.BILLINGMETHOD = ? and P.TYPEOFMERCHANDISE in (?, ?) and PLPC.CHARGEWASHESONLYFORCOG in (?, ?, ?)))";

            if (finishingMethodID > 0)
            {
                sqlStatement += " and PLPC.FINISHINGMETHOD_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefID);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);

            // These ints fill the placeholders of the first two OR branches in text order:
            // BILLINGMETHOD 3, TYPEOFMERCHANDISE 1 and 2, PRICEUSAGE not 2, CHARGEWASHESONLYFORCOG
            // 0, 1 or 3, then BILLINGMETHOD 5.
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            // The binds of the optional week clause go here because that clause sits between
            // BILLINGMETHOD 5 and the last branch in the SQL text.
            if (cogChgWeek)
            {
                stmt.setInt(index++, 1);
                stmt.setString(index++, "Y");
            }
            // The last branch: BILLINGMETHOD 4, TYPEOFMERCHANDISE 1 and 2, CHARGEWASHESONLYFORCOG
            // 0, 1 or 3.
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            // The finishing method clause is appended after the closing parenthesis, so its
            // placeholder is always last.
            if (finishingMethodID > 0)
            {
                stmt.setLong(index++, finishingMethodID);
            }

            rs = stmt.executeQuery();
            if (rs.next())
            {
                return true;
            }

            // repeat the lookup with the special size
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, getSpecialSizeID());
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);

            stmt.setInt(index++, 3);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            if (cogChgWeek)
            {
                stmt.setInt(index++, 1);
                stmt.setString(index++, "Y");
            }
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);

            if (finishingMethodID > 0)
            {
                stmt.setLong(index++, finishingMethodID);
            }

            // The previous ResultSet is not closed before being replaced; only the last one
            // reaches the finally block.
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return true;
            }
        } catch (SQLException sqle)
        {
            // SQL errors are handled and then reported as false, the same as no match.
            ExceptionHandlerServer.handle(sqle);

        } finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Verify if a product is charge wash for COG
     * @param date checking date
     * @param customerID
     * @param productID
     * @param sizeDefID
     * @param finishingMethodID
     * @return true if a matching entry exists for the size or for the special size
     * @throws ServerArchipelException
     */
    public boolean isProductChargeWashForCogOrLog(Date date, long customerID, long productID, long sizeDefID, long finishingMethodID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;

        try
        {
            String sqlStatement = "select 1\n" + 
            "  from PRODUCTLISTPERCUSTOMER PLPC\n" + 
            "  join PRODUCT P\n" + 
            "    on P.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
            " where PLPC.CUSTOMER_ID = ?\n" + 
            "   and PLPC.PRODUCT_ID = ?\n" + 
            "   and PLPC.SIZEDEFINITION_ID = ?\n" + (finishingMethodID > 0 ? " and PLPC.FINISHINGMETHOD_ID = ? " : "") + 
            "   and PLPC.DATEACTIVE <= ?\n" + 
            "   and PLPC.DATEINACTIVE >= ?\n" + 
            "   and P.TYPEOFMERCHANDISE in (?, ?)\n" + 
            "   and ((PLPC.BILLINGMETHOD = ? and PLPC.CHARGEWASHESONLYFORCOG in (?, ?)) or\n" + 
            "       (PLPC.BILLINGMETHOD = ? and PLPC.CHARGEWASHESONLYFORCOG in (?, ?) and\n" + 
            "       PLPC.PRICEUSAGE <> ?))\n" + 
            "";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefID);
            // Here the finishing method placeholder comes right after the size, before the dates,
            // because the SQL inserts it there.
            if (finishingMethodID > 0)
            {
                stmt.setLong(index++, finishingMethodID);
            }
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);

            // The binds follow the SQL order. TYPEOFMERCHANDISE takes 1 and 2. Then BILLINGMETHOD
            // 4 with CHARGEWASHESONLYFORCOG 0 or 1. Then BILLINGMETHOD 3 with
            // CHARGEWASHESONLYFORCOG 0 or 1 and PRICEUSAGE not 2.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);

            rs = stmt.executeQuery();
            if (rs.next())
            {
                return true;
            }

            // repeat the lookup with the special size
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, getSpecialSizeID());
            if (finishingMethodID > 0)
            {
                stmt.setLong(index++, finishingMethodID);
            }
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);

            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);

            rs = stmt.executeQuery();
            return rs.next();
        } catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);

        } finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /** Checks whether the PLPC exists on the current date and loads it if found.
     * @param plpc the PLPC holding customer, product, size definition and finishing method
     * @return 0 => doesn't exist, <br>
     *         1 => exists, but only with past dates <br>
     *         2 => exists and is active on the date <br>
     *         3 => exists with a later start date <br>
     * @throws ServerArchipelException
     */
    public int existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException
    {
        // This loads the found PLPC, does not match size '*', and checks against today.
        return existsProductListPerCustomer(plpc, true);
    }

    /** Checks whether the PLPC exists on the current date.
     * 
     * @param plpc the PLPC holding customer, product, size definition and finishing method
     * @param loadPLPC load the PLPC if true
     * @return 0 => doesn't exist, <br>
     *         1 => exists, but only with past dates <br>
     *         2 => exists and is active on the date <br>
     *         3 => exists with a later start date <br>
     * @throws ServerArchipelException
     */
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean loadPLPC) throws ServerArchipelException
    {
        return existsProductListPerCustomer(plpc, loadPLPC, false);
    }

    /** Checks whether the PLPC exists on the current date.
     * 
     * @param plpc the PLPC holding customer, product, size definition and finishing method
     * @param loadPLPC load the PLPC if true
     * @param sizeStar also match the size '*'
     * @return 0 => doesn't exist, <br>
     *         1 => exists, but only with past dates <br>
     *         2 => exists and is active on the date <br>
     *         3 => exists with a later start date <br>
     * @throws ServerArchipelException
     */
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean loadPLPC, boolean sizeStar) throws ServerArchipelException
    {
        Date crtDate = Date.valueOf(LocalDate.now());
        // The date is taken once, so the cache key and the comparison both use the same day.
        return existsProductListPerCustomer(plpc, loadPLPC, sizeStar, crtDate);
    }

    /** Checks whether the PLPC exists on the given date.
     * 
     * @param plpc the PLPC holding customer, product, size definition and finishing method
     * @param loadPLPC load the PLPC if true
     * @param sizeStar also match the size '*'
     * @param crtDate the date to check
     * @return 0 => doesn't exist, <br>
     *         1 => exists, but only with past dates <br>
     *         2 => exists and is active on crtDate <br>
     *         3 => exists with a later start date <br>
     * @throws ServerArchipelException
     */
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean loadPLPC, boolean sizeStar, Date crtDate) throws ServerArchipelException
    {
        // The key holds only the class, the flags and the date. It does not hold customer,
        // product, size or finishing method, so within one caching transaction every PLPC sharing
        // these flags and date gets the first cached result.
        Object cacheKey =
            "#" + String.valueOf(ProductListPerCustomer.class) +
                "#" + loadPLPC + "#" + sizeStar + "#" + crtDate + "#";

        try
        {
            // On a cache hit the method returns at once. plpc then gets no ID and is not loaded,
            // even if loadPLPC is true.
            if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey))
            {
                Integer retValue = (Integer) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).get(cacheKey);
                return retValue.intValue();
            }
        } catch (Exception ex)
        {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int returnValue = 0;
        long id = -1, returnID = -1;
        int index = 1;

        try
        {
            String sqlStatement = 
                "select DATEACTIVE, DATEINACTIVE, PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where " +
                    "CUSTOMER_ID = ? and PRODUCT_ID = ? and ( SIZEDEFINITION_ID = ? "+
                    (sizeStar ?" or  SIZEDEFINITION_ID = ?)" : ")") + 
                    "and FINISHINGMETHOD_ID = ? order by DATEACTIVE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, plpc.getCustomer().getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            // The extra placeholder exists only when sizeStar is true, so the bind order must
            // match the SQL string built above.
            if(sizeStar){
                long sizestar_id = -1;
                try {
                    sizestar_id =  pdSizeDefinition.getSizeStarID();
                } catch (Exception e) {
                    // An unresolved '*' size binds -1, so only the given size can match.
                    sizestar_id = -1;
                }
                stmt.setLong(index++, sizestar_id );
            }
            stmt.setLong(index++, plpc.getFinishingMethod().getID());

            rs = stmt.executeQuery();
            while (rs.next())
            {
                Date dateActive = rs.getDate(1);
                Date dateInactive = rs.getDate(2);

                id = rs.getLong(3);
                // Rows arrive newest DATEACTIVE first. A row starting after crtDate sets 3 and
                // remembers its ID. A row active on crtDate (inclusive at both ends) sets 2 and
                // stops the scan. A fully past row sets 1 only if no future row was seen yet.
                if (ABSDateUtils.compareSQLDates(crtDate, dateActive) == -1)
                {
                    returnValue = 3;
                    returnID = id;
                } else
                if (ABSDateUtils.compareSQLDates(crtDate, dateActive) == 0 ||
                    ABSDateUtils.compareSQLDates(crtDate, dateInactive) == 0 ||
                    (ABSDateUtils.compareSQLDates(crtDate, dateActive) == 1 &&
                    ABSDateUtils.compareSQLDates(crtDate, dateInactive) == -1))
                {
                    returnValue = 2;
                    break;
                } else
                if (returnValue == 3)
                {
                    // A later start date outranks a past one. The ID is reset to the remembered
                    // future row, so a load picks that row and not the older expired one.
                    id = returnID;
                } else
                {
                    returnValue = 1;
                }
            }
            // With 1 or 3, id is the row chosen by the scan. With 2, id is the active row, because
            // the break happens before id is overwritten again.
            if (returnValue > 0 && loadPLPC)
            {
                plpc.setID(id);
                loadInfo(plpc);
            }
        } catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);

        } finally
        {
            DbUtils.close(rs, stmt);
        }
        try
        {
            if (Transaction.isCaching())
            {
                // A result of 0 is also cached, including one left at 0 after an SQLException was
                // handled.
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(cacheKey, Integer.valueOf(returnValue));
            }
        } catch (Exception ex)
        {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        return returnValue;
    }
    
    
    /** Checks whether the PLPC exists with the size '*' on the given date and sets its ID if found.
     * 
     * @param plpc the PLPC holding customer, product and finishing method
     * @param crtDate the date to check
     * @return 0 => doesn't exist, <br>
     *         1 => exists, but only with past dates <br>
     *         2 => exists and is active on crtDate <br>
     *         3 => exists with a later start date <br>
     * @throws ServerArchipelException
     */
    public int existsSizeStarForProductListPerCustomer(ProductListPerCustomer plpc, Date crtDate) throws ServerArchipelException
    {
        // This key holds only the class name, with no date, customer or product. Every call in a
        // caching transaction after the first returns the first result, and plpc's ID is not set
        // on a hit. It also differs from the key in existsProductListPerCustomer, since there is
        // no flag or date part.
        Object cacheKey =
            "#" + String.valueOf(ProductListPerCustomer.class) +
                "#" ;

        try
        {
            // Any failure reading the cache is only logged, and the lookup continues against the
            // database.
            if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey))
            {
                Integer retValue = (Integer) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).get(cacheKey);
                return retValue.intValue();
            }
        } catch (Exception ex)
        {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int returnValue = 0;
        long id = -1, returnID = -1;
        int index = 1;

        try
        {
            String sqlStatement =
                "select DATEACTIVE, DATEINACTIVE, PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where " +
                    "CUSTOMER_ID = ? and PRODUCT_ID = ? and  SIZEDEFINITION_ID = ? " + 
                    " and FINISHINGMETHOD_ID = ? order by DATEACTIVE desc" ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, plpc.getCustomer().getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            
            // If the '*' size cannot be resolved, -1 is bound, so the query finds no row and 0 is
            // returned.
            long sizestar_id = -1;
            try {
                sizestar_id =
                    HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID",
                        "*");
            } catch (Exception e) {
                sizestar_id = -1;
            }
            
            stmt.setLong(index++ , sizestar_id);
            stmt.setLong(index++, plpc.getFinishingMethod().getID());

            rs = stmt.executeQuery();
            while (rs.next())
            {
                Date dateActive = rs.getDate(1);
                Date dateInactive = rs.getDate(2);

                id = rs.getLong(3);
                if (ABSDateUtils.compareSQLDates(crtDate, dateActive) == -1)
                {
                    returnValue = 3;
                    returnID = id;
                } else
                if (ABSDateUtils.compareSQLDates(crtDate, dateActive) == 0 ||
                    ABSDateUtils.compareSQLDates(crtDate, dateInactive) == 0 ||
                    (ABSDateUtils.compareSQLDates(crtDate, dateActive) == 1 &&
                    ABSDateUtils.compareSQLDates(crtDate, dateInactive) == -1))
                {
                    returnValue = 2;
                    break;
                } else
                if (returnValue == 3)
                {
                    id = returnID;
                } else
                {
                    returnValue = 1;
                }
            }
            // Only the ID is set here; unlike existsProductListPerCustomer, nothing is loaded.
            if (returnValue > 0)
            {
                plpc.setID(id);
            }
        } catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);

        } finally
        {
            DbUtils.close(rs, stmt);
        }
        try
        {
            if (Transaction.isCaching())
            {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(cacheKey, Integer.valueOf(returnValue));
            }
        } catch (Exception ex)
        {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        return returnValue;
    }

    /**
     * Gets first product
     * @param customerID
     * @return first product id or -1 if inexistent
     * @throws ServerArchipelException
     */
    public long getFirstProductOfProductListPerCustomer(long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try
        {
            // There is no order by, so the first row returned is whichever the database yields.
            // The result is any product active today, not a specific one.
            sqlStatement =
                "select p.product_id  from productlistpercustomer p " +
                    "where p.customer_id = ? " +
                    "and p.dateactive <= ? " +
                    "and p.dateinactive >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, Date.valueOf(LocalDate.now()));
            stmt.setDate(3, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getLong(1);
            }
            return -1;
        } catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
            // An SQL error is reported the same way as no product, with -1.
            return -1;
        } finally
        {
            DbUtils.close(rs, stmt);
        }
    }

}
