package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.DTOSelectProductSizeFinMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Database access for product list per customer data: billing methods, size and finishing lookups,
 * charge-wash settings and delivery scheme updates.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {


    private PDSizeDefinition pdSizeDefinition;
    private PDStandardDeliveryLine pdStandardDeliveryHistory;
    private PDProduct pdProduct;

    public ArrayList getAllPSFMForShortCode(long customerID, String shortCode) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Bind order must match the placeholders: two language ids, customer, two dates, the
        // optional short code pattern, then the merchandise type. The short-code clause is added
        // only when shortCode is non-empty, so a null shortCode throws before any query runs.
        String sqlStatement = "SELECT plpc.shortcountcode,\n" +
                "       plpc.product_id,\n" +
                "       p.code,\n" +
                "       (select description\n" +
                "          from product_desc pd\n" +
                "         where pd.product_id = plpc.product_id\n" +
                "           and pd.language_id = ?),\n" +
                "       plpc.sizedefinition_id,\n" +
                "       s.code,\n" +
                "       plpc.finishingmethod_id,\n" +
                "       fm.code,\n" +
                "       (select description\n" +
                "          from finishingmethod_desc fd\n" +
                "         where fd.finishingmethod_id = plpc.finishingmethod_id\n" +
                "           and fd.language_id = ?)\n" +
                "  FROM productlistpercustomer plpc,\n" +
                "       product                p,\n" +
                "       sizedefinition         s,\n" +
                "       finishingmethod        fm\n" +
                " WHERE plpc.customer_id = ? and plpc.dateactive <= ? and plpc.dateinactive > ? " + (!shortCode.isEmpty() ? " and upper(plpc.shortcountcode) like ? " : "") +
                "and p.typeofmerchandise = ? and\n" +
                "  plpc.product_id = p.product_id and\n" +
                "  plpc.sizedefinition_id = s.sizedefinition_id and s.code <> '*' and\n" +
                "  plpc.finishingmethod_id = fm.finishingmethod_id";


        // On SQL failure the handler is called and whatever rows were collected so far are
        // returned; an empty list means no match or an early failure.
        ArrayList result = new ArrayList();
        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, customerID);
            // The active window is half-open here: a row whose dateinactive is today is excluded,
            // unlike the BETWEEN checks elsewhere in this class.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            if (!shortCode.isEmpty()) {
                // Case-insensitive prefix match: the column is upper-cased in SQL and the argument
                // here, so "ab" matches "ABC1" via the pattern "AB%".
                stmt.setString(index++, shortCode.toUpperCase() + "%");
            }
            // Only rows whose product has type of merchandise 5 are returned; this literal fills
            // the placeholder that follows the optional short-code clause.
            stmt.setInt(index++, 5);
            rs = stmt.executeQuery();
            DTOSelectProductSizeFinMethod dto = null;
            while (rs.next()) {
                // Column positions restart at 1 for each row and must follow the SELECT list
                // order; the language subqueries yield null descriptions when no translation
                // exists.
                index = 1;
                dto = new DTOSelectProductSizeFinMethod();

                dto.setShortCode(rs.getString(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setFinishingMethodID(rs.getLong(index++));
                dto.setFinishingMethodCode(rs.getString(index++));
                dto.setFinishingMethodDescription(rs.getString(index++));

                result.add(dto);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Gets the customer's BillingMethod for this Product/Finishingmethod/Size
     *
     * @param customerID
     * @param productID
     * @param sizeID
     * @param finishingmethodID
     * @return BillingMethod -1 if not found
     * @throws ServerArchipelException
     */
    public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
        return getPLPCBillingMethod(customerID, productID, sizeID, finishingmethodID, null);
    }

    public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID, Date deliveryDate) throws ServerArchipelException {

        return getPLPCBillingMethod(customerID, productID, sizeID, finishingmethodID, deliveryDate, false);
    }

    /**
     * Returns -1 when no active row matches. The fallback to the "*" size runs only when a
     * delivery date was given, the call is not from a soil ticket, and the first lookup found
     * nothing.
     */
    public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID, Date deliveryDate, boolean calledFromSoilTicket) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int billingMethod = -1;
        int tom = -1;
        try {
            sqlStatement = " select plpc.billingmethod\n" +
                    "  from productlistpercustomer plpc\n" +
                    " where plpc.product_id = ?\n" +
                    "   and plpc.sizedefinition_id = ?\n" +
                    "   and plpc.finishingmethod_id = ?\n" +
                    "   and plpc.customer_id = ?\n" +
                    "   and ? between DATEACTIVE AND DATEINACTIVE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, sizeID);
            stmt.setLong(3, finishingmethodID);
            stmt.setLong(4, customerID);
            // Without a delivery date the lookup uses today; BETWEEN includes both DATEACTIVE and
            // DATEINACTIVE.
            stmt.setDate(5, deliveryDate != null ? deliveryDate : Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            if (rs.next())
                billingMethod = rs.getInt(1);
            // Soil-ticket callers get only the exact size match, never the "*" fallback.
            if (!calledFromSoilTicket) {
                if (deliveryDate != null && billingMethod == -1) {
                    // The first result set and statement are closed before being reassigned,
                    // because the finally block closes only the last ones.
                    if (rs != null)
                        rs.close();
                    DbUtils.close(stmt);
                    // The merchandise type decides the fallback: only types 1 and 2 retry with the
                    // "*" size.
                    tom = pdProduct.getTypeOfMerchandise(productID);
                    // fall back to the "*" size for these types of merchandise
                    if (tom == 1 || tom == 2) {
                        long sizeStarID = pdSizeDefinition.getSizeStarID();
                        sqlStatement = " select plpc.billingmethod from productlistpercustomer plpc\n" +
                                "where plpc.product_id=?\n" +
                                "and plpc.sizedefinition_id = ?\n" +
                                "and plpc.finishingmethod_id=?\n" +
                                " and plpc.customer_id = ?\n" +
                                "and ? between DATEACTIVE AND DATEINACTIVE ";


                        stmt = con.prepareStatement(sqlStatement);

                        stmt.setLong(1, productID);
                        stmt.setLong(2, sizeStarID);
                        stmt.setLong(3, finishingmethodID);
                        stmt.setLong(4, customerID);
                        stmt.setDate(5, deliveryDate);

                        rs = stmt.executeQuery();
                        // If several rows are active, only the first returned row is used; no
                        // ORDER BY fixes which one that is.
                        if (rs.next())
                            billingMethod = rs.getInt(1);
                    }
                }
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return billingMethod;
    }

    /**
     * Returns the size id of any active row for this customer, product and finishing method whose
     * size is not "*", or -1 when none exists or the query fails. Which row wins among several is
     * not defined.
     */
    public long getFirstSizeNotStar(long customerID, long productID, long finishingmethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            sqlStatement = "select plpc.sizedefinition_id \n" +
                    "from productlistpercustomer plpc\n" +
                    "where plpc.product_id = ?\n" +
                    "and plpc.finishingmethod_id = ?\n" +
                    "and ? between plpc.dateactive and plpc.dateinactive\n" +
                    "and plpc.sizedefinition_id <> ? \n" +
                    "and plpc.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, finishingmethodID);
            // Uses the truncated system date, so the check is against today's calendar date.
            stmt.setDate(3, ABSDateUtils.getTruncSysdate());
            stmt.setLong(4, sizeStarID);
            stmt.setLong(5, customerID);
            rs = stmt.executeQuery();
            if (rs.next())
                return rs.getLong(1);
            else
                return -1;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;

    }

    /**
     * Always returns an object carrying plpcID. Only delayed even exchange and the product's type
     * of merchandise are filled, and only if the row exists; otherwise the product stays unset.
     * Any exception, not just SQL ones, goes to the handler.
     */
    public ProductListPerCustomer getPLPCbelongingToRAT(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
        try {
            sqlStatement = "select plpc.delayedevenexchange, p.typeofmerchandise\n" +
                    "  from product p, productlistpercustomer plpc\n" +
                    " where p.product_id = plpc.product_id\n" +
                    "   and plpc.productlistpercustomer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                plpc.setDelayedEvenExchange(rs.getInt(1));
                plpc.setProduct(new Product());
                plpc.getProduct().setTypeOfMerchandise(rs.getInt(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpc;
    }

    /**
     * Returns the chargewashesonlyforcog value for this row id, or -1 if the row is absent or the
     * query fails.
     */
    public int getPLPCChargeWashOnlyForCog(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int chargewashesonlyforcog = -1;
        try {
            sqlStatement = "select plpc.chargewashesonlyforcog " +
                    " from PRODUCTLISTPERCUSTOMER plpc " +
                    " where plpc.PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                chargewashesonlyforcog = rs.getInt(1);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return chargewashesonlyforcog;
    }

    /**
     * Takes the first scheme in the order returned by getAllDeliverySchemes and relies on that
     * ordering for the minimum. Returns null when there is no scheme.
     */
    public StandardDeliveryLine getMinFrequencyPerPLPC(long plpcID, Date drivingDate) throws ServerArchipelException {
        ArrayList standardDeliveryLines = pdStandardDeliveryHistory.getAllDeliverySchemes(plpcID, drivingDate);
        if (standardDeliveryLines == null || standardDeliveryLines.isEmpty())
            return null;
        return (StandardDeliveryLine) standardDeliveryLines.get(0);
    }

    /**
     * Same setting looked up by its natural key. The date must fall within
     * DATEACTIVE..DATEINACTIVE inclusive, and the first matching row wins.
     */
    public int getPLPCChargeWashOnlyForCog(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int chargewashesonlyforcog = -1;
        try {
            sqlStatement = "select chargewashesonlyforcog " +
                    " from PRODUCTLISTPERCUSTOMER " +
                    " where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
                    "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
                    "and DATEACTIVE <= ? and DATEINACTIVE >= ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            stmt.setDate(5, date);
            stmt.setDate(6, date);
            rs = stmt.executeQuery();
            if (rs.next()) {
                chargewashesonlyforcog = rs.getInt(1);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return chargewashesonlyforcog;
    }

    /**
     * Also stamps the current session user and the local time on the row. Updating a nonexistent
     * id changes nothing and raises no error.
     */
    public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The user id is read before the try block, so a failure here is not routed through
        // ExceptionHandlerServer.
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            stmt = conn.prepareStatement("update productlistpercustomer plpc \n" +
                    "set plpc.deedeliveryscheme_id = ?, plpc.systemuser_id = ?, plpc.timestamp = ?\n" +
                    " where plpc.productlistpercustomer_id = ? ");
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, sysUserID);
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, plpcID);
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
