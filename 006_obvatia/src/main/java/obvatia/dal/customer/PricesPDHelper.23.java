package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * With prototype scope, each injection gets its own instance, so the fields below are not shared
 * between users of separate instances.
 */
@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

    private PDSizeBillingGroup pdSizeBillingGroup;
    private boolean hasPriceRatification;
    
   
     private ArrayList getAllCustomerSalesPriceForEmblemTemplate(EmblemTemplateLine etl)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Both IDs are bound as query parameters below. A line without a product or size
        // definition gets an empty list, not null, and no query is run.
        if (etl.getProduct() == null || etl.getSizeDefinition() == null) {
            return new ArrayList();
        }
        try {


            // hasPriceRatification() is called here and again inside the row loop. Both calls must
            // return the same value, or the reads shift onto the wrong columns.
            String sqlStatement = "select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + " , SIZEBILLINGGROUP_ID \n"
                    + "from CUSTOMERSALESPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";
            // Every column index below depends on this SELECT order. The three ratification
            // columns come before SIZEBILLINGGROUP_ID, so the group id is column 8 without
            // ratification and column 11 with it. Keep the reads in the same order as the columns.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, etl.getCustomerID());
            stmt.setLong(2, etl.getProduct().getID());
            stmt.setLong(3, etl.getSizeDefinition().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                byte index = 1;

                byte idColumn = index++;
                CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(idColumn));

                byte priceColumn = index++;
                csp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = index++;
                csp.setStartDate(rs.getDate(startDateColumn));

                csp.setCustomerID(etl.getCustomerID());
                
                csp.setProduct(etl.getProduct());
                csp.setSizeDefinition(etl.getSizeDefinition());

                byte systemUserColumn = index++;
                csp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = index++;
                csp.setTimestamp(rs.getTimestamp(timestampColumn));

                byte creationUserColumn = index++;
                csp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = index++;
                csp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if (hasPriceRatification()) {
                    byte ratificationStartDateColumn = index++;
                    csp.setRatificationStartDate(rs.getDate(ratificationStartDateColumn));

                    byte ratificationUserColumn = index++;
                    csp.setRatificationUserID(rs.getLong(ratificationUserColumn));

                    byte ratificationTimestampColumn = index++;
                    csp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampColumn));
                }

                byte sizeBillingGroupColumn = index++;
                long sizeBillingGroupId = rs.getLong(sizeBillingGroupColumn);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // group from id 0. A size billing group is attached and loaded only when the
                // column holds a value.
                if (!rs.wasNull())  {
                    csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
                    // This runs one extra load per row that has a group, while the outer result
                    // set is still open on the same transaction connection.
                    pdSizeBillingGroup.load(csp.getSizeBillingGroup());
                }

                al.add(csp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // The result may be null if the failure happened before the list was created.
            // Otherwise it holds only the rows read before the error.
            return al;
        } finally {
            // Only the result set and statement are closed here. The connection comes from
            // Transaction and stays open for the rest of the transaction.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    private GenericPrice findGeneralEmblemSalesPrice(GeneralPriceList generalPriceList, EmblemTemplateLine etl, java.sql.Date date)
            throws ServerArchipelException {

        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectGeneralEmblemSalesPrice(generalPriceList, etl, date);
            // A null statement means the statement could not be prepared, and this is reported the
            // same way as "no price found".
            if (stmt == null) {
                return null;
            }
            rs = stmt.executeQuery();

            // Rows are ordered by STARTDATE desc, so the first row is the price in effect on the
            // date. For example, with start dates in January and March and a June date, the March
            // row is used.
            if (!rs.next()) {
                return null;
            }
            GenericPrice po = null;
            GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
            gsp.setPrice(rs.getDouble(2));
            gsp.setStartDate(rs.getDate(3));
            gsp.setGeneralPriceList(generalPriceList);
            gsp.setProduct(etl.getProduct());
           // Only the id from column 6 is set here. The rest of the size definition is not loaded.
           gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
            gsp.setSystemUserID(rs.getLong(4));
            gsp.setTimestamp(rs.getTimestamp(5));
            po = gsp;
            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private PreparedStatement selectGeneralEmblemSalesPrice(GeneralPriceList generalPriceList, EmblemTemplateLine etl, java.sql.Date date)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement
                    = "select GENERALSALESPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID "
                    + "from GENERALSALESPRICE "
                    + "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
                    + " " + (date != null ? " and trunc(STARTDATE) <= ? " : "") + " order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, etl.getProduct().getID());
            stmt.setLong(index++, etl.getSizeDefinition().getID());
            // The date is bound only when the SQL above has its placeholder. The two conditions
            // must stay the same, or the parameter count will not match.
            if (date != null) {
                stmt.setDate(index++, date);
            }
        } catch (Exception e) {
            // Errors are passed to the handler instead of being thrown. The caller gets null when
            // prepareStatement itself failed.
            ExceptionHandlerServer.handle(e);
        }
        return stmt;
    }
   
    public ArrayList getAllCustomerLoanPrices(ProductListPerCustomer plpc)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {

            String sqlStatement = "select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and TYPEOFRENT = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // Only TYPEOFRENT 10 rows are read. The same 10 is set on each object at line 216 so
            // it matches the filter.
            stmt.setInt(2, 10);
            rs = stmt.executeQuery();
            // The fetch size is used only as a starting capacity. The list still grows to hold
            // every row.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                byte index = 1;

                byte idColumn = index++;
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(idColumn));

                byte priceColumn = index++;
                crp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = index++;
                crp.setStartDate(rs.getDate(startDateColumn));

                crp.setProductListPerCustomer(plpc);

                crp.setTypeOfRent(10);

                byte systemUserColumn = index++;
                crp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = index++;
                crp.setTimestamp(rs.getTimestamp(timestampColumn));

                byte creationUserColumn = index++;
                crp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = index++;
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if (hasPriceRatification()) {
                    byte ratificationStartDateColumn = index++;
                    crp.setRatificationStartDate(rs.getDate(ratificationStartDateColumn));

                    byte ratificationUserColumn = index++;
                    crp.setRatificationUserID(rs.getLong(ratificationUserColumn));

                    byte ratificationTimestampColumn = index++;
                    crp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampColumn));
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList getAllCustomerWashPricesType(ProductListPerCustomer plpc, int washType)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {

            String sqlStatement = "select CUSTOMERWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and PRICETYPE = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // washType filters the rows and is also copied into each object as its price type.
            stmt.setInt(2, washType);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            // The same column layout applies as in the other list readers: five base columns, two
            // creation columns, then the three optional ratification columns.
            while (rs.next()) {

                byte index = 1;

                byte idColumn = index++;
                CustomerWashPrice crp = new CustomerWashPrice(rs.getLong(idColumn));

                byte priceColumn = index++;
                crp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = index++;
                crp.setStartDate(rs.getDate(startDateColumn));

                crp.setProductListPerCustomer(plpc);

                crp.setPriceType(washType);

                byte systemUserColumn = index++;
                crp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = index++;
                crp.setTimestamp(rs.getTimestamp(timestampColumn));

                byte creationUserColumn = index++;
                crp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = index++;
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if (hasPriceRatification()) {
                    byte ratificationStartDateColumn = index++;
                    crp.setRatificationStartDate(rs.getDate(ratificationStartDateColumn));

                    byte ratificationUserColumn = index++;
                    crp.setRatificationUserID(rs.getLong(ratificationUserColumn));

                    byte ratificationTimestampColumn = index++;
                    crp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampColumn));
                 
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    private GenericPrice findCustomerLoanPrice(ProductListPerCustomer plpc,
            java.sql.Date startDate)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GenericPrice po = null;
        try {
            // Only the five base columns are selected, so this single-price lookup never fills
            // creation or ratification data.
            String sqlStatement = "select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + "from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ? and TYPEOFRENT = ? order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            stmt.setDate(2, startDate);
            stmt.setInt(3, 10);
            rs = stmt.executeQuery();
            // Without a row, null means there is no customer rent price starting on or before
            // startDate. The first row in descending order is the one currently in force.
            if (!rs.next()) {
                return null;
            }
            CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
            crp.setPrice(rs.getDouble(2));
            crp.setStartDate(rs.getDate(3));
            crp.setProductListPerCustomer(plpc);
            crp.setTypeOfRent(10);
            crp.setSystemUserID(rs.getLong(4));
            crp.setTimestamp(rs.getTimestamp(5));
            po = crp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return po;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    private GenericPrice findGeneralLoanRentPrice(GeneralPriceList pl, ProductListPerCustomer plpc,
            java.sql.Date date)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GenericPrice po;
        try {
            // The column order differs from the customer queries: TIMESTAMP is 3, SYSTEMUSER_ID is
            // 4, PRICE is 5 and STARTDATE is 6. The reads below follow this order.
            String sqlStatement = "select GENERALRENTPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE "
                    + "from GENERALRENTPRICE "
                    + "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID =? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? "
                    + "and TYPEOFRENT = ? order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pl.getID());
            // The product, size definition and finishing method of plpc are dereferenced with no
            // null check. A missing one ends in the handler, and the method returns null.
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setLong(4, plpc.getFinishingMethod().getID());
            stmt.setDate(5, date);
            // The same GENERALRENTPRICE table serves both lookups. Type 10 is used here, and type
            // 9 in findGeneralResidentialRentPrice.
            stmt.setInt(6, 10);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
            grp.setGeneralPriceList(pl);
            grp.setProduct(plpc.getProduct());
            grp.setSizeDefinition(plpc.getSizeDefinition());
            grp.setFinishingMethod(plpc.getFinishingMethod());
            grp.setTimestamp(rs.getTimestamp(3));
            grp.setSystemUserID(rs.getLong(4));
            grp.setPrice(rs.getDouble(5));
            grp.setStartDate(rs.getDate(6));
            grp.setTypeOfRent(10);
            po = grp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    public ArrayList<CustomerResidentialRentPrice> getAllCustomerResidentialRentPrices(
            ResidentialRent rentParent)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerResidentialRentPrice> al = null;
        try {

            String sqlStatement = "select CUSTOMERRESIDENTALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? AND FINISHINGMETHOD_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            rs = stmt.executeQuery();
            // The list stays null if the query fails before this point, and the catch block
            // returns that null.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                byte index = 1;

                byte idColumn = index++;
                CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(idColumn));

                byte priceColumn = index++;
                crp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = index++;
                crp.setStartDate(rs.getDate(startDateColumn));

                // Residential rent prices are always given type 9 here, and that value is not read
                // from the row.
                crp.setTypeOfRent(9);

                byte systemUserColumn = index++;
                crp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = index++;
                crp.setTimestamp(rs.getTimestamp(timestampColumn));

                // Product, size definition, finishing method and customer come from rentParent,
                // the same objects that were bound as filters, and are not reread from the row.
                crp.setProduct(rentParent.getProduct());

                crp.setSizeDefinition(rentParent.getSizedefinition());

                crp.setFinishingMethod(rentParent.getFinishingMethod());

                crp.setCustomer(rentParent.getCustomer());

                byte creationUserColumn = index++;
                crp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = index++;
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if (hasPriceRatification()) {
                    byte ratificationStartDateColumn = index++;
                    crp.setRatificationStartDate(rs.getDate(ratificationStartDateColumn));

                    byte ratificationUserColumn = index++;
                    crp.setRatificationUserID(rs.getLong(ratificationUserColumn));

                    byte ratificationTimestampColumn = index++;
                    crp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampColumn));
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public GenericPrice findCustomerResidentialRentPrice(ResidentialRent rentParent,
            java.sql.Date startDate)
            throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        CustomerResidentialRentPrice price = null;

        try {
            String sqlStatement = "select CUSTOMERRESIDENTALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? AND FINISHINGMETHOD_ID = ? and STARTDATE <= ? order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, startDate);
            rs = stmt.executeQuery();
            // The newest row with STARTDATE on or before startDate is taken. With no row, null is
            // returned.
            if (!rs.next()) {
                return null;
            }
            CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(1));
            crp.setPrice(rs.getDouble(2));
            crp.setStartDate(rs.getDate(3));
            crp.setSystemUserID(rs.getLong(4));
            crp.setTimestamp(rs.getTimestamp(5));
            crp.setProduct(rentParent.getProduct());
            crp.setSizeDefinition(rentParent.getSizedefinition());
            crp.setFinishingMethod(rentParent.getFinishingMethod());
            crp.setCustomer(rentParent.getCustomer());
            return (GenericPrice) (Object) crp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // price is never assigned, so a failure always returns null after the handler runs.
            return (GenericPrice) (Object) price;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private GenericPrice findGeneralResidentialRentPrice(GeneralPriceList pl, ResidentialRent rentParent,
            java.sql.Date date)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GenericPrice po;
        try {
            String sqlStatement = "select GENERALRENTPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE "
                    + "from GENERALRENTPRICE "
                    + "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID =? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? "
                    + "and TYPEOFRENT = ? order by STARTDATE desc";
            // This is the general-list fallback for residential rent, with the same column layout
            // as findGeneralLoanRentPrice but filtered on type 9.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pl.getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, date);
            stmt.setInt(6, 9);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
            grp.setGeneralPriceList(pl);
            grp.setProduct(rentParent.getProduct());
            grp.setSizeDefinition(rentParent.getSizedefinition());
            grp.setFinishingMethod(rentParent.getFinishingMethod());
            grp.setTimestamp(rs.getTimestamp(3));
            grp.setSystemUserID(rs.getLong(4));
            grp.setPrice(rs.getDouble(5));
            grp.setStartDate(rs.getDate(6));
            grp.setTypeOfRent(9);
            po = grp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }
}
