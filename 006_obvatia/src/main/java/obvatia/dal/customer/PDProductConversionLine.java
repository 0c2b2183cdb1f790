/*
 * Maps product conversion lines to and from the PRODUCTCONVERSIONLINE table, where each row ties a
 * product conversion to a source and a destination product-list-per-customer entry. The insert,
 * update and delete statements are built once and handed to the PDPOChild base constructor, and
 * create and store both bind parameters through createOrStore, so the bind order there must follow
 * the column order of those statements. Every query runs on the connection from
 * Transaction.getConnection, wraps each foreign key in a new object built from its ID, and passes
 * any exception to ExceptionHandlerServer. The lookup methods at the end join to
 * PRODUCTCONVERSION, PRODUCTLISTPERCUSTOMER or PRODUCT to answer conversion questions for a given
 * entry.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductConversionLine extends PDPOChild<ProductConversionLine> {

    /**
     * Built once when the class loads; load binds its single placeholder to the line's own ID.
     */
    private static final String LOAD = getSQLSelectOneRecord();

    public PDProductConversionLine() {
        // The statements are passed in insert, update, delete order, and their placeholder
        // positions are the ones createOrStore and the delete by ID must fill.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            stmtLoadAll = con.prepareStatement(getSQLSelectAll());
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                long ID = rs.getLong(1);
                // Reading starts at column 2 because column 1, the line's own ID, is already
                // consumed above; the order follows getSQLSelectAll.
                int index = 2;
                ProductConversionLine productconversionline = new ProductConversionLine(ID);
                productconversionline.setProductConversion(new ProductConversion(rs.getLong(index++)));
                productconversionline.setSourcePLPC(new ProductListPerCustomer(rs.getLong(index++)));
                productconversionline.setDestinationPLPC(new ProductListPerCustomer(rs.getLong(index++)));
                productconversionline.setSystemUserID(rs.getLong(index++));
                productconversionline.setTimestamp(rs.getTimestamp(index++));
                al.add(productconversionline);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Only the result set and statement are closed here; the connection belongs to
                // Transaction and stays open for the rest of the transaction.
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }//finally
        return al;
    }//method

    @Override
    public void load(ProductConversionLine po) throws ServerArchipelException {
        int index = 1;
        ProductConversionLine productconversionline = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, productconversionline.getID());
            index++;
            rs = stmt.executeQuery();
            // The query filters on the primary key, so only the first row is read.
            if (rs.next()) {
                index = 2;
                productconversionline.setProductConversion(new ProductConversion(rs.getLong(index++)));
                productconversionline.setSourcePLPC(new ProductListPerCustomer(rs.getLong(index++)));
                productconversionline.setDestinationPLPC(new ProductListPerCustomer(rs.getLong(index++)));
                productconversionline.setSystemUserID(rs.getLong(index++));
                productconversionline.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row raises an SQLException with an empty message and vendor code 1403,
                // which goes to the same handler as any other failure.
                throw new SQLException("", "", 1403);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }//method

    /**
     * For a create, a new ID is drawn from the table's next-ID source, set on the object and bound
     * first, so the insert gets ID, conversion, source, destination, user and timestamp in
     * positions 1 to 6. For a store, the five data columns take positions 1 to 5 and the object's
     * ID goes to position 6 for the where clause. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt,
            PersistentObject po,
            long sysUserID,
            boolean createOperation) throws SQLException {
        long ID = 0;
        ProductConversionLine productconversionline = (ProductConversionLine) po;
        int index = 1;
        if (createOperation) {
            try {
                ID = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONLINE");
            } catch (Exception ex) {
                // The cause is kept, and the message comes from the resource bundle key
                // msgFail_to_get_nextID.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            productconversionline.setID(ID);
            stmt.setLong(index++, productconversionline.getID());
        }
        stmt.setLong(index++, productconversionline.getProductConversion().getID());
        stmt.setLong(index++, productconversionline.getSourcePLPC().getID());
        stmt.setLong(index++, productconversionline.getDestinationPLPC().getID());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the server's current local time, not the value held on
        // the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matches no row is reported with the same 1403 code load uses, so a row
        // deleted in the meantime is not silently ignored; inserts skip this check.
        if ((!createOperation) && (rows == 0)) {
            throw new SQLException("", "", 1403);
        }
        return ID;
    }//method

    @Override
    public long create(PreparedStatement stmt,
            long parentID,
            ProductConversionLine po,
            long sysUserID) throws SQLException {
        // parentID is ignored; the parent link is written from the line's own ProductConversion
        // reference.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt,
            long parentID,
            ProductConversionLine po,
            long sysUserID) throws SQLException {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po) {
        // Always -1, whatever object is passed.
        return -1L;
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        ProductConversionLine productconversionline = (ProductConversionLine) po;
        // Error text is just the object's toString result.
        return productconversionline.toString();
    }

    /**
     * Column order here must match the read order in loadAll: the line ID first, then the five
     * data columns.
     */
    private static String getSQLSelectAll() {
        return " select PRODUCTCONVERSIONLINE_ID, "
                + "PRODUCTCONVERSION_ID, "
                + "SOURCEPLPC_ID, "
                + "DESTINATIONPLPC_ID, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP "
                + " from PRODUCTCONVERSIONLINE "
                + " where PRODUCTCONVERSION_ID = ? ";
    }

    private static String getSQLSelectOneRecord() {
        return " select PRODUCTCONVERSIONLINE_ID, "
                + "PRODUCTCONVERSION_ID, "
                + "SOURCEPLPC_ID, "
                + "DESTINATIONPLPC_ID, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP "
                + " from PRODUCTCONVERSIONLINE "
                + " where PRODUCTCONVERSIONLINE_ID = ? ";
    }

    /**
     * getParams(6) supplies the six placeholders, one per listed column.
     */
    private static String getSQLInsert() {
        return " insert into PRODUCTCONVERSIONLINE "
                + " (PRODUCTCONVERSIONLINE_ID, "
                + "PRODUCTCONVERSION_ID, "
                + "SOURCEPLPC_ID, "
                + "DESTINATIONPLPC_ID, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP ) "
                + " values ( " + getParams(6) + " )";
    }

    /**
     * The key comes last, after the five data placeholders, which is why createOrStore binds the
     * ID last on store.
     */
    private static String getSQLUpdate() {
        return " update PRODUCTCONVERSIONLINE "
                + " set  PRODUCTCONVERSION_ID = ?, "
                + "SOURCEPLPC_ID = ?, "
                + "DESTINATIONPLPC_ID = ?, "
                + "SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ? "
                + " where PRODUCTCONVERSIONLINE_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ? ";
    }

    /**
     * Reads the audit columns of one line with FOR UPDATE, which locks that row until the
     * surrounding transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ? for update ";
    }

    //<editor-fold defaultstate="collapsed" desc="Programmer Methods">
    public ProductConversionLine getProductLineToConvertTo(long sourcePlpcID, long productConversionID) throws ServerArchipelException {
        // Uses the general lookup with no destination filter (-1) and status 1, and returns the
        // first matching line or null when nothing matches.
        ArrayList result = getProductLineToConvertTo(sourcePlpcID, -1, productConversionID, 1);
        return (result.isEmpty()) ? null : (ProductConversionLine) result.get(0);
    }

    /**
     * Each argument adds its filter only when it is greater than zero, and the placeholders are
     * bound in the same order the clauses are appended: source, destination, status, conversion.
     * For example source 5, destination -1, conversion 9 and status 1 give three clauses bound as
     * 1 = 5, 2 = 1, 3 = 9. With all arguments at zero or below, every line with a matching
     * conversion is returned.
     */
    public ArrayList getProductLineToConvertTo(long sourcePlpcID, long destinationPlpcID, long productConversionID, int productConversionStatusID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            // PRODUCTCONVERSIONLINE is joined to PRODUCTLISTPERCUSTOMER through the destination
            // entry only, so the finishing method, product, size and customer read below all
            // describe the destination.
            String sql = "select PCL.PRODUCTCONVERSIONLINE_ID, \n"
                    + "        PCL.PRODUCTCONVERSION_ID, \n"
                    + "        PC.STATUS, \n"
                    + "        PC.STARTDATE, \n"
                    + "        PCL.SOURCEPLPC_ID, \n"
                    + "        PCL.DESTINATIONPLPC_ID, \n"
                    + "        PLPC.FINISHINGMETHOD_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.CUSTOMER_ID \n"
                    + "   from PRODUCTCONVERSION PC, PRODUCTCONVERSIONLINE PCL \n"
                    + "   join PRODUCTLISTPERCUSTOMER PLPC \n"
                    + "     on PLPC.PRODUCTLISTPERCUSTOMER_ID = PCL.DESTINATIONPLPC_ID \n"
                    + "  where PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID \n"
                    + ((sourcePlpcID > 0) ? " and PCL.SOURCEPLPC_ID = ? \n " : "")
                    + ((destinationPlpcID > 0) ? " and PCL.DESTINATIONPLPC_ID = ? \n " : "")
                    + ((productConversionStatusID > 0) ? " and PC.STATUS = ? \n" : "")
                    + ((productConversionID > 0) ? "and PCL.PRODUCTCONVERSION_ID = ? \n " : "");

            statement = con.prepareStatement(sql);
            int idx = 1;
            if (sourcePlpcID > 0) {
                statement.setLong(idx++, sourcePlpcID);
            }
            if (destinationPlpcID > 0) {
                statement.setLong(idx++, destinationPlpcID);
            }
            if (productConversionStatusID > 0) {
                statement.setInt(idx++, productConversionStatusID);
            }
            if (productConversionID > 0) {
                statement.setLong(idx++, productConversionID);
            }
            rs = statement.executeQuery();
            while (rs.next()) {
                int ind = 1;
                long id = rs.getLong(ind++);
                ProductConversionLine line = new ProductConversionLine(id);
                //pcl.productconversion_id
                line.setProductConversion(new ProductConversion(rs.getLong(ind++)));
                //pc.status
                line.getProductConversion().setStatus(rs.getInt(ind++));
                //pc.startdate
                line.getProductConversion().setStartDate(rs.getDate(ind++));
                //pcl.sourceplpc_id
                line.setSourcePLPC(new ProductListPerCustomer(rs.getLong(ind++)));
                //pcl.destinationplpc_id
                line.setDestinationPLPC(new ProductListPerCustomer(rs.getLong(ind++)));

                // Called per row while the result set is still open, after the conversion's ID,
                // status and start date are set and before the destination columns are read.
                genericLoadInfo(line.getProductConversion());

                //plpc.finishingmethod_id
                line.getDestinationPLPC().setFinishingMethod(new FinishingMethod(rs.getLong(ind++)));
                //plpc.product_id
                line.getDestinationPLPC().setProduct(new Product(rs.getLong(ind++)));
                //plpc.sizedefinition_id
                line.getDestinationPLPC().setSizeDefinition(new SizeDefinition(rs.getLong(ind++)));
                //plpc.customer_id
                line.getDestinationPLPC().setCustomer(new Customer(rs.getLong(ind)));

                result.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    /**
     * True when any line with this source entry belongs to a conversion whose status differs from
     * 2. Returns false when no such line exists, or when a failure is handled without a rethrow.
     */
    public boolean existsProductConversionForSourcePlpc(long sourcePlpcID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            String sql = "select 1\n"
                    + "from productconversionline pcl, productconversion pc \n"
                    + "where pc.productconversion_id = pcl.productconversion_id\n"
                    + "and pcl.sourceplpc_id = ? \n"
                    + "and pc.status <> ?";
            statement = con.prepareStatement(sql);
            statement.setLong(1, sourcePlpcID);
            // The status compared against is a fixed value, not a parameter of the method.
            statement.setInt(2, 2);
            rs = statement.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return false;
    }

    /**
     * With phaseIn true the entry is matched as a line's source and the conversion's destination
     * product is returned; with phaseIn false it is matched as a line's destination and the
     * conversion's source product is returned.
     */
    public Product getPhaseProductsForPLPC(long plpcID, boolean phaseIn) throws ServerArchipelException {
        Product result = null;
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            String sql = "SELECT P.PRODUCT_ID, P.CODE, PC.PRODUCTCONVERSION_ID\n"
                    + "  FROM PRODUCTCONVERSIONLINE PCL, PRODUCTCONVERSION PC, PRODUCT P\n"
                    + " WHERE PCL.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID\n";
            if (phaseIn) {
                sql += "   AND PC.DESTINATIONPRODUCT_ID = P.PRODUCT_ID\n"
                        + "   AND PCL.SOURCEPLPC_ID = ?";
            } else {
                sql += "   AND PC.SOURCEPRODUCT_ID = P.PRODUCT_ID\n"
                        + "   AND PCL.DESTINATIONPLPC_ID = ?";
            }

            statement = con.prepareStatement(sql);
            statement.setLong(1, plpcID);
            rs = statement.executeQuery();
            // Only the first row is used and the query has no ORDER BY, so when several
            // conversions match, which product comes back is not fixed; null means no match.
            if (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                Product product = new Product(id);
                // Only the product's ID and code are filled; the selected conversion ID column is
                // not read.
                product.setCode(rs.getString(index++));
                result = product;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, statement);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }
//</editor-fold>
}
