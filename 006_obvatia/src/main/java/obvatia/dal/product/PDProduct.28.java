package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for products: it writes a product's turnover groups and reads per-customer
 * product lists for the LA and GA web views. Statements run on the connection of the current
 * Transaction, so commit and rollback stay with the caller except where noted.
 */
@Repository
public class PDProduct extends PersistenceDelegate<Product>
{
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private String getProductCodeDescriptionSql(boolean showLongDesc){
        return
           "\t\t\t\t\tCOALESCE((select PLPC.CUSTOMCODE \n" +
           "\t\t\t\t\t                          from PRODUCTLISTPERCUSTOMER PLPC \n" +
           "\t\t\t\t\t                         where PLPC.PRODUCT_ID = WINV.PRODUCT_ID \n" +
           "\t\t\t\t\t                           and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID \n" +
           "\t\t\t\t\t                             and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID \n" +
           "\t\t\t\t\t                           and PLPC.CUSTOMER_ID = w.CUSTOMER_ID \n" +
           "\t\t\t\t\t                           and PLPC.DATEACTIVE <= sysdate \n" +
           "\t\t\t\t\t                           and PLPC.DATEINACTIVE > sysdate), \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select PLPC1.CUSTOMCODE \n" +
           "\t\t\t\t\t                          from PRODUCTLISTPERCUSTOMER PLPC1 \n" +
           "\t\t\t\t\t                         where PLPC1.PRODUCT_ID = WINV.PRODUCT_ID \n" +
           "\t\t\t\t\t                           and PLPC1.SIZEDEFINITION_ID = (select SDSTAR.SIZEDEFINITION_ID from SIZEDEFINITION SDSTAR where SDSTAR.CODE = '*')\n" +
           "\t\t\t\t\t                           and PLPC1.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID \n" +
           "\t\t\t\t\t                           and PLPC1.CUSTOMER_ID = w.CUSTOMER_ID \n" +
           "\t\t\t\t\t                           and PLPC1.DATEACTIVE <= sysdate \n" +
           "\t\t\t\t\t                           and PLPC1.DATEINACTIVE > sysdate), \n" +
           "\t\t\t\t\t                        P.CODE) pcode, \n" +
           "\t\t\t\t\t COALESCE((select PLPC.CUSTOMDESCRIPTION  \n" +
           "\t\t\t\t\t                           from PRODUCTLISTPERCUSTOMER PLPC  \n" +
           "\t\t\t\t\t                          where PLPC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                            and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID \n" +
           "\t\t\t\t\t                            and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID  \n" +
           "\t\t\t\t\t                            and PLPC.CUSTOMER_ID = w.CUSTOMER_ID  \n" +
           "\t\t\t\t\t                            and PLPC.DATEACTIVE <= sysdate  \n" +
           "\t\t\t\t\t                            and PLPC.DATEINACTIVE > sysdate),  \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select PLPC2.CUSTOMDESCRIPTION \n" +
           "\t\t\t\t\t                           from PRODUCTLISTPERCUSTOMER PLPC2 \n" +
           "\t\t\t\t\t                          where PLPC2.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                            and PLPC2.SIZEDEFINITION_ID = (select SDSTAR.SIZEDEFINITION_ID \n" +
           "\t\t\t\t\t                                    from SIZEDEFINITION SDSTAR \n" +
           "\t\t\t\t\t                                   where SDSTAR.CODE = '*') \n" +
           "\t\t\t\t\t                            and PLPC2.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID \n" +
           "\t\t\t\t\t                            and PLPC2.CUSTOMER_ID = w.CUSTOMER_ID \n" +
           "\t\t\t\t\t                            and PLPC2.DATEACTIVE <= sysdate \n" +
           "\t\t\t\t\t                            and PLPC2.DATEINACTIVE > sysdate), " +
            (showLongDesc ?
           "         \t\t\t\t(select LONGDESCRIPTION  \n" +
           "\t\t\t\t\t                            from PRODUCT_DESC  \n" +
           "\t\t\t\t\t                           where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                             and PRODUCT_DESC.LANGUAGE_ID = ?), \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select LONGDESCRIPTION  \n" +
           "\t\t\t\t\t\t\t\t\t\t                            from PRODUCT_DESC  \n" +
           "\t\t\t\t\t\t\t\t\t\t                           where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t\t\t\t\t\t                             and PRODUCT_DESC.LANGUAGE_ID = ?), "
            : "") +
           "\t\t\t\t\t                        (select DESCRIPTION  \n" +
           "\t\t\t\t\t                            from PRODUCT_DESC  \n" +
           "\t\t\t\t\t                           where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                             and PRODUCT_DESC.LANGUAGE_ID = ?),  \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select DESCRIPTION  \n" +
           "\t\t\t\t\t\t\t\t\t\t                            from PRODUCT_DESC  \n" +
           "\t\t\t\t\t\t\t\t\t\t                           where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t\t\t\t\t\t                             and PRODUCT_DESC.LANGUAGE_ID = ?), \n" +
           "\t\t\t\t\t                        (select PLPC.CUSTOMCODE  \n" +
           "\t\t\t\t\t                            from PRODUCTLISTPERCUSTOMER PLPC  \n" +
           "\t\t\t\t\t                           where PLPC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                             and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID \n" +
           "\t\t\t\t\t                             and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID  \n" +
           "\t\t\t\t\t                             and PLPC.CUSTOMER_ID = w.CUSTOMER_ID  \n" +
           "\t\t\t\t\t                             and PLPC.DATEACTIVE <= sysdate  \n" +
           "\t\t\t\t\t                             and PLPC.DATEINACTIVE > sysdate),  \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select PLPC3.CUSTOMCODE \n" +
           "\t\t\t\t\t                            from PRODUCTLISTPERCUSTOMER PLPC3 \n" +
           "\t\t\t\t\t                           where PLPC3.PRODUCT_ID = WINV.PRODUCT_ID \n" +
           "\t\t\t\t\t                             and PLPC3.SIZEDEFINITION_ID = (select SDSTAR.SIZEDEFINITION_ID  \n" +
           "\t\t\t\t\t                                     from SIZEDEFINITION SDSTAR  \n" +
           "\t\t\t\t\t                                    where SDSTAR.CODE = '*') \n" +
           "\t\t\t\t\t                             and PLPC3.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID \n" +
           "\t\t\t\t\t                             and PLPC3.CUSTOMER_ID = w.CUSTOMER_ID \n" +
           "\t\t\t\t\t                             and PLPC3.DATEACTIVE <= sysdate \n" +
           "\t\t\t\t\t                             and PLPC3.DATEINACTIVE > sysdate), " +
           "\t\t\t\t\t                         p.code ) \n";
    }

    public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
            // The order of the SET columns must match the setLong/setTimestamp calls below one for
            // one. With the loan module there are 13 placeholders, 12 columns plus product_id;
            // without it there are 12.
            String sqlStatement = "update product set rentturnovergroup_id = ?, " +
                                    "washturnovergroup_id = ?, " +
                                    "washcogturnovergroup_id = ?, " +
                                    "replacementturnovergroup_id = ?, " +
                                    "salesturnovergroup_id = ?, " +
                                    "lossturnovergroup_id = ?, " +
                                    "advanceturnovergroup_id = ?, " +
                                    "correctionsturnovergroup_id = ?, " +
                                    "SYSTEMUSER_ID = ?, " +
                                    "TIMESTAMP = ?, " +
                                    "rentnotretturnovergroup_id = ? ";
           // The loan column exists in the statement only when the RELATEDLOANBILLING module is
           // active. Its leading comma and the where clause are added here so both branches stay
           // valid SQL.
           if(hasRelatedLoanBilling){
               sqlStatement += ",loanturnovergroup_id = ?  where product_id = ? ";
           }else{
               sqlStatement += "where product_id = ?";
           }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, p.getRentTurnoverGroup().getID());
            stmt.setLong(index++, p.getWashTurnoverGroup().getID());
            stmt.setLong(index++, p.getWashCOGTurnoverGroup().getID());
            stmt.setLong(index++, p.getReplacementTurnoverGroup().getID());
            stmt.setLong(index++, p.getSalesTurnoverGroup().getID());
            stmt.setLong(index++, p.getLossTurnoverGroup().getID());
            stmt.setLong(index++, p.getAdvanceTurnoverGroup().getID());
            stmt.setLong(index++, p.getCorrectionsTurnoverGroup().getID());
            // The row is stamped with the session's user and the current server time, not the
            // database clock.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, p.getRentNotRetTurnoverGroup().getID());
            // This bind must stay inside the same module check that added the column, or every
            // following index shifts by one.
            if(hasRelatedLoanBilling){
                stmt.setLong(index++, p.getLoanTurnoverGroup().getID());
            }
            // product_id is always the last placeholder, whichever branch built the statement.
            stmt.setLong(index++, p.getID());
            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            // Failures are passed to the handler; no rollback happens here, unlike
            // populateLastCustomerProduct.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Resolves the description language for a web user acting for a customer. It takes the first
     * language marked translatedescription = 'Y' in this order: the web user's, the customer's,
     * the user's plant's, then the lowest such language id overall. It returns -1 when the user is
     * not linked to the customer, the plant row is missing, or an exception was handled.
     */
    public long determineLanguageTranslateDescriptionLA(long webUserID, long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = -1;
        try
        {
            String sqlStatement =
"select w.webuser_id,\n" +
      "       c.customer_id,\n" +
      "       coalesce((select l1.language_id\n" +
      "                  from languages l1\n" +
      "                 where l1.language_id = w.language_id\n" +
      "                   and l1.translatedescription = 'Y'),\n" +
      "                (select l2.language_id\n" +
      "                   from languages l2\n" +
      "                  where l2.language_id = c.language_id\n" +
      "                    and l2.translatedescription = 'Y'),\n" +
      "                (select l3.language_id\n" +
      "                   from languages l3\n" +
      "                  where l3.language_id = p.language_id\n" +
      "                    and l3.translatedescription = 'Y'),\n" +
      "                (select min(l4.language_id)\n" +
      "                   from languages l4\n" +
      "                  where l4.translatedescription = 'Y')) language_id\n" +
      "  from webusercustomer wc, webuser w, customer c, plant p\n" +
      " where wc.webuser_id = w.webuser_id\n" +
      "   and wc.customer_id = c.customer_id\n" +
      "   and p.plant_id = w.plant_id\n" +
      "   and w.webuser_id = ?\n" +
      "   and c.customer_id = ?\n";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();
            if(rs.next())
            {
                // If no language at all is marked 'Y', the column is SQL NULL and getLong returns
                // 0, not -1.
                languageID = rs.getLong(3);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                // Closing errors are handled separately so they cannot hide the language already
                // read.
                DbUtils.close(rs, stmt);
            }
            catch(Exception e1)
            {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return languageID;
    }

    /**
     * Picks the long or short description sub-select for the given id column and table.
     */
    public String getProductDescription(boolean showLongProductDescription, String columnIDName, String tableName)
    {
        String productDescription = showLongProductDescription ? getCFsLongDescriptionSubSelectForWeb(columnIDName, tableName)
                : getCFsDescriptionSubSelectForWeb(columnIDName, tableName);
        return productDescription;
    }

    /**
     * Runs the stored procedure that fills LACUSTOMERPRODUCT for one customer.
     * getProductDataOnlyLA reads that table, so this must run first.
     */
    private void populateLastCustomerProduct(long customerID) throws ServerArchipelException
    {
        CallableStatement stmt = null;
        try
        {
            Connection conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call populate_lacustomerproduct(?)}");
            int i = 1;
            stmt.setLong(i++, customerID);
            stmt.execute();
        }
        catch(Exception thr)
        {
            ExceptionHandlerServer.handle(thr);
            // On failure the whole current transaction is rolled back, not only this call.
            Transaction.rollback();
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Reads the LACUSTOMERPRODUCT rows for a customer. An empty list means the customer has no
     * rows or the query failed and was handled.
     */
    private ArrayList<LAProductDTO> getProductDataOnlyLA(long languageID, long customerID) throws ServerArchipelException
    {
        ArrayList<LAProductDTO> products = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            // Placeholders: three language ids, for the product, size and finishing method
            // descriptions, then the customer id. A custom product description takes precedence
            // over the translated one.
            String sqlStatement =
"select a.lacustomerproduct_id,\n" +
      "       a.customer_id,\n" +
      "       a.product_id,\n" +
      "       a.sizedefinition_id,\n" +
      "       a.finishingmethod_id,\n" +
      "       a.productcode,\n" +
      "       a.sizecode,\n" +
      "       a.finmethodcode,\n" +
      "       nvl(a.productcustomdesc,\n" +
      "           (select pd.description\n" +
      "              from product_desc pd\n" +
      "             where pd.product_id = a.product_id\n" +
      "               and pd.language_id = ?)) productdesc,\n" +
      "       (select sd.description\n" +
      "          from sizedefinition_desc sd\n" +
      "         where sd.sizedefinition_id = a.sizedefinition_id\n" +
      "           and sd.language_id = ?) sizedesc,\n" +
      "       (select fd.description\n" +
      "          from finishingmethod_desc fd\n" +
      "         where fd.finishingmethod_id = a.finishingmethod_id\n" +
      "           and fd.language_id = ?) finmethoddesc,\n" +
      "       a.typeofmerchandise,\n" +
      "       a.sizesequence,\n" +
      "       a.codeuniquely,\n" +
      "       a.onsiteinventorycount,\n" +
      "       a.occupancyrelated\n" +
      "  from lacustomerproduct a\n" +
      " where a.customer_id = ?\n";

            // The bind order must follow the placeholder order in the text above.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            stmt.setLong(3, languageID);
            stmt.setLong(4, customerID);

            LAProductDTO product = null;
            rs = stmt.executeQuery();
            int indx = 1;
            while(rs.next())
            {
                // The column reads below depend on the select order; adding a column means
                // updating both places.
                indx = 1;
                product = new LAProductDTO();
                product.setCustomerProductID(rs.getLong(indx++));
                product.setCustomerID(rs.getLong(indx++));
                product.setProductID(rs.getLong(indx++));
                product.setSizeDefinitionID(rs.getLong(indx++));
                product.setFinishingMethodID(rs.getLong(indx++));
                product.setProductCode(rs.getString(indx++));
                product.setSizeCode(rs.getString(indx++));
                product.setFinishingMethodCode(rs.getString(indx++));
                product.setProductDescription(rs.getString(indx++));
                product.setSizeDescription(rs.getString(indx++));
                product.setFinishingMethodDescription(rs.getString(indx++));
                product.setTypeOfMerchandise(rs.getLong(indx++));
                product.setSizeSequence(rs.getLong(indx++));
                product.setCodeUniquely(rs.getString(indx++));
                product.setOnSiteInventory(rs.getString(indx++));
                // This is the last column, so the index is not advanced. Only "Y" gives true; NULL
                // or any other value gives false.
                product.setOccupancyRelated("Y".equals(rs.getString(indx)));
                products.add(product);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e1)
            {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return products;
    }

    /**
     * The order matters: the language is resolved first, then the table is refreshed, then read.
     * Reading before populating would return rows left from an earlier fill.
     */
    public ArrayList<LAProductDTO> getProductDataForLA(long webUserID, long customerID) throws ServerArchipelException
    {
        //determine the language ID - the language of the product descriptions:
        long languageID = determineLanguageTranslateDescriptionLA(webUserID, customerID);
        //populate the LACUSTOMERPRODUCT table:
        populateLastCustomerProduct(customerID);
        //get product data:
        return getProductDataOnlyLA(languageID, customerID);
    }

    /**
     * This is the GA counterpart of getProductDataOnlyLA with the same binds and column order, but
     * without the occupancyrelated column.
     */
    private ArrayList<GAProductDTO> getProductDataOnlyGA(long languageID, long customerID) throws ServerArchipelException
    {
        ArrayList<GAProductDTO> products = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement =
"select a.gacustomerproduct_id,\n" +
      "       a.customer_id,\n" +
      "       a.product_id,\n" +
      "       a.sizedefinition_id,\n" +
      "       a.finishingmethod_id,\n" +
      "       a.productcode,\n" +
      "       a.sizecode,\n" +
      "       a.finmethodcode,\n" +
      "       nvl(a.productcustomdesc,\n" +
      "           (select pd.description\n" +
      "              from product_desc pd\n" +
      "             where pd.product_id = a.product_id\n" +
      "               and pd.language_id = ?)) productdesc,\n" +
      "       (select sd.description\n" +
      "          from sizedefinition_desc sd\n" +
      "         where sd.sizedefinition_id = a.sizedefinition_id\n" +
      "           and sd.language_id = ?) sizedesc,\n" +
      "       (select fd.description\n" +
      "          from finishingmethod_desc fd\n" +
      "         where fd.finishingmethod_id = a.finishingmethod_id\n" +
      "           and fd.language_id = ?) finmethoddesc,\n" +
      "       a.typeofmerchandise,\n" +
      "       a.sizesequence,\n" +
      "       a.codeuniquely,\n" +
      "       a.onsiteinventorycount\n" +
      "  from gacustomerproduct a\n" +
      " where a.customer_id = ?\n";


            // There are three language binds, then the customer id, as in the LA query.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            stmt.setLong(3, languageID);
            stmt.setLong(4, customerID);

            GAProductDTO product = null;
            rs = stmt.executeQuery();
            int indx = 1;
            while(rs.next())
            {
                indx = 1;
                product = new GAProductDTO();
                product.setCustomerProductID(rs.getLong(indx++));
                product.setCustomerID(rs.getLong(indx++));
                product.setProductID(rs.getLong(indx++));
                product.setSizeDefinitionID(rs.getLong(indx++));
                product.setFinishingMethodID(rs.getLong(indx++));
                product.setProductCode(rs.getString(indx++));
                product.setSizeCode(rs.getString(indx++));
                product.setFinishingMethodCode(rs.getString(indx++));
                product.setProductDescription(rs.getString(indx++));
                product.setSizeDescription(rs.getString(indx++));
                product.setFinishingMethodDescription(rs.getString(indx++));
                product.setTypeOfMerchandise(rs.getLong(indx++));
                product.setSizeSequence(rs.getLong(indx++));
                product.setCodeUniquely(rs.getString(indx++));
                product.setOnSiteInventory(rs.getString(indx++));
                products.add(product);
            }

        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e1)
            {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return products;
    }

    /**
     * The same three-step order applies as for LA: language, then filling GACUSTOMERPRODUCT, then
     * reading it.
     */
    public ArrayList<GAProductDTO> getProductDataForGA(long webUserID, long customerID) throws ServerArchipelException
    {
        //determine the language ID - the language of the product descriptions:
        long languageID = determineLanguageTranslateDesciptionGA(webUserID, customerID);
        //populate the GACUSTOMERPRODUCT table:
        populateLastCustomerProductGA(customerID);
        //get product data:
        return getProductDataOnlyGA(languageID, customerID);
    }

    /**
     * The language chain matches determineLanguageTranslateDescriptionLA: web user, customer,
     * plant, then lowest translatable id. The result is -1 when there is no matching row and 0
     * when no language is translatable.
     */
    private long determineLanguageTranslateDesciptionGA(long webUserID, long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = -1;
        try
        {
            String sqlStatement =
"select w.webuser_id,\n" +
      "       c.customer_id,\n" +
      "       coalesce((select l1.language_id\n" +
      "                  from languages l1\n" +
      "                 where l1.language_id = w.language_id\n" +
      "                   and l1.translatedescription = 'Y'),\n" +
      "                (select l2.language_id\n" +
      "                   from languages l2\n" +
      "                  where l2.language_id = c.language_id\n" +
      "                    and l2.translatedescription = 'Y'),\n" +
      "                (select l3.language_id\n" +
      "                   from languages l3\n" +
      "                  where l3.language_id = p.language_id\n" +
      "                    and l3.translatedescription = 'Y'),\n" +
      "                (select min(l4.language_id)\n" +
      "                   from languages l4\n" +
      "                  where l4.translatedescription = 'Y')) language_id\n" +
      "  from webusercustomer wc, webuser w, customer c, plant p\n" +
      " where wc.webuser_id = w.webuser_id\n" +
      "   and wc.customer_id = c.customer_id\n" +
      "   and p.plant_id = w.plant_id\n" +
      "   and w.webuser_id = ?\n" +
      "   and c.customer_id = ?\n";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();
            if(rs.next())
            {
                languageID = rs.getLong(3);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e1)
            {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return languageID;
    }

}
