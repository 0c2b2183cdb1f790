package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * A prototype-scoped bean, so each injection gets its own instance and its own field values.
 */
@Service
@Scope(value="prototype")
public class PricesPDHelper
    implements MethodObject {
    
    private boolean hasUnderUse;
    
    /**
     * Checks if the price for the washing of COG list for the current company is set
     * @return true if the price for the washing list is set, else false
     */

    public boolean isWashCOGPriceDefined() throws ServerArchipelException {
        
        // Counts the price lists with the COG price table code and price type 1. Any count above
        // zero means the price is defined.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " select count(*) from  GENERALPRICELIST GPL  WHERE GPL.CODE = ? AND GPL.PRICETYPE = ? ";
        
        try {
            Connection con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            rs = stmt.executeQuery();
            
            // A count query always returns one row. The else branch only covers a driver that
            // returns none.
            if (rs.next()) {
                return (rs.getInt(1) > 0);
            } else {
                return false;
            }
            
        } catch (final Exception e) {
            // If the handler returns instead of throwing, the method falls through and reports
            // false.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
    
    /**
     * Returns COG-priced products of merchandise type 2, ordered by code. With the filter set, it
     * keeps only products whose product group activity is linked to this customer, plant
     * department and business unit.
     */
    public List<Product> getAllProductsWithCOGPrice(long customerID, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> resultArrayList = null;
        String sqlStatement = null;
        // The VEN company additionally excludes products whose passive stock flag is not "N". This
        // adds one bind parameter, so the binding below depends on the same flag.
        boolean isVEN  = CustomerCode.VEN.getCode().equalsIgnoreCase(
                getCompanyShortName());
        
        try {
            sqlStatement = "select distinct P.PRODUCT_ID , P.CODE, "
                + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT",
                    String.valueOf(getSession().getCurrentLanguage().getID())) +
                " from PRODUCT P, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  ";
            // PRODUCTGROUP is joined only when the activity filter is used. Otherwise PG would be
            // an unconstrained cross join.
            if (filterForInternalCalcAndBatchJob) {
                sqlStatement = sqlStatement + ", PRODUCTGROUP PG ";
            }
            sqlStatement = sqlStatement + "where  P.TYPEOFMERCHANDISE = 2 " +
                "and GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID  " +
                "and GWP.PRODUCT_ID = P.PRODUCT_ID  " +
                "and GPL.CODE = ?  " + 
                "and GPL.PRICETYPE = ? " + (isVEN ?" and P.RECORDPASSIVESTOCK = ? " : "");
            // The union covers activities set per customer and per customer department. Each
            // branch takes the same three values, in the order business unit, customer, plant
            // department.
            if (filterForInternalCalcAndBatchJob) {
                sqlStatement = sqlStatement +
                    " and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" +
                    "   and PG.ACTIVITY_ID in\r\n" +
                    "       ((select ACTIVITY_ID\r\n" +
                    "           from PLANTDEPTPERCUSTACT\r\n" +
                    "          where INTERNALPROCESSINGBU_ID = ?\r\n" +
                    "            and CUSTOMER_ID = ?\r\n" +
                    "            and PLANTDEPARTMENT_ID = ?)\r\n" +
                    "        \r\n" +
                    "        union all\r\n" +
                    "        \r\n" +
                    "        (select ACTIVITY_ID\r\n" +
                    "           from PLANTDEPTPERCUSTACTDEPT\r\n" +
                    "          where INTERNALPROCESSINGBU_ID = ?\r\n" +
                    "            and CUSTOMER_ID = ?\r\n" +
                    "            and PLANTDEPARTMENT_ID = ?)) ";
            }
            sqlStatement = sqlStatement + " order by P.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the placeholders exactly. These are code, price type, the
            // optional VEN flag, then the six filter values. Example: VEN with the filter binds 3
            // + 6 = 9 parameters, and without either it binds 2.
            int index = 1;
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            if (isVEN) {
                stmt.setString(index++, "N");
            }
            if (filterForInternalCalcAndBatchJob) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, getSession().getCurrentPlantDepartmentID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, getSession().getCurrentPlantDepartmentID());
            }
            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint for the list. A value of 0 is valid
            // here.
            resultArrayList = new ArrayList<Product>(rs.getFetchSize());
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X',
                    getSession().getCurrentLanguage(), rs.getString(3)));
                resultArrayList.add(product);
            }
            return resultArrayList;
            
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        // Reached only when an exception was handled without being rethrown.
        return null;
    }
    
    /**
     * Resolves which sizes of a product carry a COG price, with special treatment of the special
     * "star" size. When the size/FM selection setting is off, the result has at most one entry, or
     * null if nothing is priced.
     */
    public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();
        String sqlStatement = null;
        long languageID = getSession().getCurrentLanguage().getID();
        SizeDefinition sizeStar = null;

        try {
            sqlStatement = "select distinct SD.SIZEDEFINITION_ID, SD.CODE, "
                + PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION",
                    String.valueOf(languageID)) +
                " from SIZEDEFINITION SD, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  "
                + "where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID  "
                + "and GWP.PRODUCT_ID = ? " + "and SD.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID  "
                + "and GPL.CODE = ?  " + "and GPL.PRICETYPE = ? ";
            
            // First query checks only whether the star size itself has a COG price for this
            // product. It binds four parameters, the last being the star size ID.
            stmt = con.prepareStatement(sqlStatement + " AND SD.SIZEDEFINITION_ID = ? order by SD.CODE ");
            int index = 1;
            stmt.setLong(index++, productID);
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, getSpecialSizeStarID());
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                sizeStar = new SizeDefinition(rs.getLong(1));
                sizeStar.setCode(rs.getString(2));
                sizeStar.addDescription(new DescriptionObject('X',
                    getSession().getCurrentLanguage(), rs.getString(3)));
            }
            // The statement is closed before reuse. The finally block only closes the last
            // statement and result set assigned.
            stmt.close();
            // Without size selection, a priced star size wins outright. Otherwise the first priced
            // size by code is used.
            if (!getSSCogSelectSizeFM()) {
                if (sizeStar != null) {
                    resultArrayList.add(sizeStar);
                    return resultArrayList;
                } else {
                    stmt = con.prepareStatement(sqlStatement + " order by SD.CODE ");
                    index = 1;
                    stmt.setLong(index++, productID);
                    stmt.setString(index++, getSSCogPriceTableCode());
                    stmt.setLong(index++, 1L);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                        sd.setCode(rs.getString(2));
                        sd.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                        resultArrayList.add(sd);
                        return resultArrayList;
                    } else {
                        return null;
                    }
                }
            } else {
                // With selection on, all priced sizes are listed first, ordered by code.
                stmt = con.prepareStatement(sqlStatement + " order by SD.CODE ");
                index = 1;
                stmt.setLong(index++, productID);
                stmt.setString(index++, getSSCogPriceTableCode());
                stmt.setLong(index++, 1L);
                rs = stmt.executeQuery();
                resultArrayList = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                    sd.setCode(rs.getString(2));
                    sd.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(3)));
                    resultArrayList.add(sd);
                }
                // If the star size is priced, the priced list is replaced by every size defined
                // for the product. The star then stands for all of them.
                if (sizeStar != null) {
                    stmt.close();
                    sqlStatement = "select distinct PS.SIZEDEFINITION_ID, SD.CODE, "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("PS.SIZEDEFINITION_ID", "SIZEDEFINITION",
                            String.valueOf(languageID)) +
                        " from PRODUCTSIZE PS, SIZEDEFINITION SD "
                        + "where  PS.PRODUCT_ID = ? " + "and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                        + "order by SD.CODE ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, productID);
                    rs = stmt.executeQuery();
                    resultArrayList = new ArrayList(rs.getFetchSize());
                    while (rs.next()) {
                        SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                        sd.setCode(rs.getString(2));
                        sd.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                        // contains relies on SizeDefinition equality. Rows are also already
                        // distinct in SQL.
                        if (!resultArrayList.contains(sd)) {
                            resultArrayList.add(sd);
                        }
                    }
                }
                return resultArrayList;
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
    
    /**
     * Like the size lookup, but for finishing methods. A price on the given size or on the star
     * size both count.
     */
    public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefinitionID)
        throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();
        String sqlStatement = null;
        long languageID = getSession().getCurrentLanguage().getID();
        FinishingMethod finMethStar = null;
        
        try {
            sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "
                + PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                    String.valueOf(languageID)) +
                " from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL   "
                + "where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID  "
                + "and GWP.PRODUCT_ID = ?   " + "and (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?)  "
                + "and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID  "
                + "and GPL.CODE = ?  " + "and GPL.PRICETYPE = ? ";
            // Checks whether the special finishing method is priced for this product and size, or
            // for the star size.
            stmt = con.prepareStatement(sqlStatement + " AND FM.FINISHINGMETHOD_ID = ? order by FM.CODE ");
            int index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, getSpecialSizeStarID()); // ssID
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, getSpecialFinishingMethodID());
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                finMethStar = new FinishingMethod(rs.getLong(1));
                finMethStar.setCode(rs.getString(2));
                finMethStar.addDescription(new DescriptionObject('X',
                    getSession().getCurrentLanguage(), rs.getString(3)));
            }
            stmt.close();
            // The second query lists priced finishing methods that are assigned to the product,
            // excluding the special one. This is why productID is bound twice.
            sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "
                + PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                    String.valueOf(languageID)) +
                " from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL, PRODUCTFINISHINGMETHOD PFM  " +
                "where GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID  " +
                "and GWP.PRODUCT_ID = ? and  (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?)  " +
                "and PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  " +
                "and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID  and GPL.CODE = ? " +
                "and GPL.PRICETYPE = ? and FM.FINISHINGMETHOD_ID <> ?  order by FM.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, getSpecialSizeStarID());
            stmt.setLong(index++, productID);
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, getSpecialFinishingMethodID());
            rs = stmt.executeQuery();
            // Without selection, the first explicitly priced method is returned. If there is none,
            // a priced special method falls back to the first method assigned to the product. If
            // neither exists, the result is null.
            if (!getSSCogSelectSizeFM()) {
                if (rs.next()) {
                    FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                    fm.setCode(rs.getString(2));
                    fm.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(3)));
                    resultArrayList.add(fm);
                    return resultArrayList;
                } else {
                    if (finMethStar != null) {
                        stmt.close();
                        sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, " +
                            PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                                String.valueOf(languageID)) +
                            " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM   "
                            + "where PFM.PRODUCT_ID = ? " + "and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  " +
                            "order by FM.CODE ";
                        stmt = con.prepareStatement(sqlStatement);
                        index = 1;
                        stmt.setLong(index++, productID);
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                            fm.setCode(rs.getString(2));
                            fm.addDescription(new DescriptionObject('X',
                                getSession().getCurrentLanguage(), rs.getString(3)));
                            resultArrayList.add(fm);
                            return resultArrayList;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                // With selection on, all explicitly priced methods are listed.
                resultArrayList = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                    fm.setCode(rs.getString(2));
                    fm.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(3)));
                    resultArrayList.add(fm);
                }
                // A priced special method makes every method assigned to the product eligible, so
                // the list is replaced rather than merged.
                if (finMethStar != null) {
                    stmt.close();
                    sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                            String.valueOf(languageID)) +
                        " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM   " + "where PFM.PRODUCT_ID = ? "
                        + "and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  " +
                        "order by FM.CODE ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, productID);
                    rs = stmt.executeQuery();
                    resultArrayList = new ArrayList(rs.getFetchSize());
                    while (rs.next()) {
                        FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                        fm.setCode(rs.getString(2));
                        fm.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                        resultArrayList.add(fm);
                    }
                }
                return resultArrayList;
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    private boolean washCOGPriceSeparate = false;
    
    public void setWashCOGPriceSeparate(boolean b) {
        washCOGPriceSeparate = b;
    }
    
    private boolean hasPriceRatification;
    
    private PDSizeBillingGroup pdSizeBillingGroup;
    
    /**
     * Returns null when the plpc's rent price does not depend on invoice frequency. Otherwise it
     * returns the rent prices for its current rent type, which may be an empty list.
     */
    public ArrayList getAllCustomerInvoiceFrequencyPrices(ProductListPerCustomer plpc)
        throws ServerArchipelException {
        if (!plpc.isInvoiceFreqRelatedRentPrice()) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The column order fixes the read indexes below. The three ratification columns appear
            // only when price ratification is on, and SIZEBILLINGGROUP_ID is always last.
            String sqlStatement = "select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, INVOICEFREQUENCYNUMBER, SYSTEMUSER_ID, TIMESTAMP "
                + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
                    : "") +
                " , SIZEBILLINGGROUP_ID from CUSTOMERRENTPRICE " + "where PRODUCTLISTPERCUSTOMER_ID = ? "
                + "and TYPEOFRENT = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // The rent type is derived from the under-use setting. The same value is stored on
            // each price so that it matches the filter.
            stmt.setInt(2, plpc.getRentType(hasUnderUse()));
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // A fresh index for each row. For example, it ends at 9 without ratification and
                // at 12 with it.
                byte index = 1;
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(index++));
                crp.setPrice(rs.getDouble(index++));
                crp.setStartDate(rs.getDate(index++));
                crp.setProductListPerCustomer(plpc);
                crp.setInvoiceFrequencyNumber(rs.getInt(index++));
                crp.setTypeOfRent((byte) plpc.getRentType(hasUnderUse()));
                crp.setSystemUserID(rs.getLong(index++));
                crp.setTimestamp(rs.getTimestamp(index++));
                crp.setCreationUserID(rs.getLong(index++));
                crp.setCreationTimestamp(rs.getTimestamp(index++));
                if (hasPriceRatification()) {
                    crp.setRatificationStartDate(rs.getDate(index++));
                    crp.setRatificationUserID(rs.getLong(index++));
                    crp.setRatificationTimestamp(rs.getTimestamp(index++));
                }
                // getLong returns 0 for SQL NULL, so wasNull distinguishes "no billing group" from
                // ID 0.
                long sizeBillingGroupID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    // Loads the group details immediately, once per row that has a group.
                    pdSizeBillingGroup.load(crp.getSizeBillingGroup());
                }
                al.add(crp);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null if an exception was handled before the list was created.
        return al;
    }

    /**
     * Collects the dates within the period on which a customer's price or discount list becomes
     * active or inactive. The price flag picks between PRICELISTPERCUSTOMER and
     * DISCOUNTLISTPERCUSTOMER.
     */
    public ArrayList getAllChangingDaysForPriceLists(Customer customer, Date startDate, Date endDate,
        boolean price) throws ServerArchipelException {
        if (customer == null) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        String text = price ? "PRICE" : "DISCOUNT";
        
        try {
            // Both bounds are exclusive, so changes on the start or end date themselves are not
            // returned. UNION removes dates that appear as both an activation and a deactivation.
            sqlStatement = "select DATEACTIVE changingDay from " + text  + "LISTPERCUSTOMER "
                + "where CUSTOMER_ID = ? and PRICETYPE = ? "
                + "and DATEACTIVE > ? and DATEACTIVE < ? " + "union select DATEINACTIVE changingDay from " + text
                + "LISTPERCUSTOMER " + "where CUSTOMER_ID = ? and PRICETYPE = ? "
                + "and DATEINACTIVE > ? and DATEINACTIVE < ? " + "order by 1 asc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getID());
            // Price type 2 is bound for both halves of the union. The eight parameters repeat the
            // same four values in the same order.
            stmt.setInt(2, 2);
            stmt.setDate(3, startDate);
            stmt.setDate(4, endDate);
            stmt.setLong(5, customer.getID());
            stmt.setInt(6, 2);
            stmt.setDate(7, startDate);
            stmt.setDate(8, endDate);
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Each entry is a java.sql.Date, in ascending order, with no duplicates.
                resultArrayList.add(rs.getDate(1));
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

 
}
