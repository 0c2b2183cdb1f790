package obvatia.dal.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.LabelLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    private PDProduct pdProduct;

    private PDLabelLayout pdLabelLayout;

    /**
     * Load the label rayouts for the plpc
     */
    public void loadLabelLayoutsForProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException {
        // get the connection
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // LABELLAYOUT : select the foreign keys from PRODUCTLISTPERCUSTOMER
            String sqlStatement = "select PLPC.CODELABELLAYOUT_ID, PLPC.NAMELABELLAYOUT_ID\n" //$NON-NLS-1$
                + "  from PRODUCTLISTPERCUSTOMER PLPC\n" //$NON-NLS-1$
                + " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?"; //$NON-NLS-1$

            // execute
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, plpc.getID());

            rs = stmt.executeQuery();

            // When no row matches the id, the plpc is left unchanged and no error is raised.
            if (rs.next()) {
                // get the id of the code label layout
                long codeLabelLayoutId = rs.getLong(index++);
                // if set, load the code label and set it
                if (codeLabelLayoutId > 0) {
                    LabelLayout codeLabelLayout = new LabelLayout(codeLabelLayoutId);
                    this.pdLabelLayout.load(codeLabelLayout);
                    plpc.setCodeLabelLayout(codeLabelLayout);
                }
                // get the id of the name label layout
                long nameLabelLayoutId = rs.getLong(index);
                // if set, load the name label and set it
                if (nameLabelLayoutId > 0) {
                    LabelLayout nameLabelLayout = new LabelLayout(nameLabelLayoutId);
                    this.pdLabelLayout.load(nameLabelLayout);
                    plpc.setNameLabelLayout(nameLabelLayout);
                }
            }
        } catch (SQLException e) {
            // SQL failures go to the server exception handler, and the finally block closes the
            // result set and statement while the transaction connection stays open.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Returns the default stockroom id of the given list, or -1 when no row matches; a NULL column
     * comes back as 0, not -1.
     */
    public long getDefaultStockroomIDForPLPC(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long stockroomID = -1;

        try {
            // DEFAULTSTOCKROOM : select the stockroom from PRODUCTLISTPERCUSTOMER
            String sqlStatement = "select PLPC.DEFAULTSTOCKROOM_ID\n" //$NON-NLS-1$
                    + "from PRODUCTLISTPERCUSTOMER PLPC\n" //$NON-NLS-1$
                    + "where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?"; //$NON-NLS-1$

            // execute
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, plpcID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                // get the id of the default stockroom
                stockroomID = rs.getLong(index);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockroomID;
    }

    public void updateDateActiveForPLPC(Date newStartDate, Date oldStartDate) throws ServerArchipelException {
        // get the connection
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Only rows with at least one CONTRACTPRODUCTPLPC entry whose DATEACTIVE equals
            // oldStartDate are changed; every other list keeps its date, and the user and
            // timestamp columns are stamped with the current session user and server time.
            String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                "   set PLPC.DATEACTIVE    = ?,\r\n" +
                "       PLPC.SYSTEMUSER_ID = ?,\r\n" +
                "       PLPC.TIMESTAMP     = ?\r\n" +
                " where PLPC.PRODUCTLISTPERCUSTOMER_ID in (\r\n" +
                "     select CPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                "     from CONTRACTPRODUCTPLPC CPLPC\r\n" +
                "     where CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID)\r\n" +
                " and PLPC.DATEACTIVE = ?";

            // execute
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, newStartDate);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(index, oldStartDate);


            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns null when no basic match exists for the date, customer, product, size definition and
     * finishing method; the product info is only loaded for a found plpc.
     */
    public ProductListPerCustomer getPLPCInfo(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // The -1 passed here sits alongside the five lookup keys; the six booleans are passed in
        // the callee's parameter order, so their positions must not be swapped.
        ProductListPerCustomer plpc = this.getProductListPerCustomerBasic(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true, false, false, false, false);
        if (plpc != null) {
            this.pdProduct.loadProductInfo(plpc.getProduct());
        }
        return plpc;
    }
}
