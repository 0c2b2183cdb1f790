package obvatia.dal.customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    /**
     * Returns the contract sizes that have at least one product list per customer line, active
     * today, that is converted, and no such line left unconverted. The list is empty when no
     * converted lines exist for this customer and product.
     */
    public List<SizeDefinition> getConvertedPlpcSizeList(long customerId, long productId, ArrayList productContractSizeDefList)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<SizeDefinition> convertedPLPCSizeList = new ArrayList<>();
        try {
            // Both maps are keyed by size id and hold the count of lines per size. A size with no
            // lines at all is absent from the map rather than mapped to zero.
            Map<Long, Long> notConvertedPLPCSizeMap = getNotConvertedPLPCSizeMap(customerId, productId);
            Map<Long, Long> convertedPLPCSizeMap = getConvertedPLPCSizeMap(customerId, productId);
            boolean existsSizeNotConverted = false;
            boolean existsSizeConverted = false;
            if (!convertedPLPCSizeMap.isEmpty()) {
                for (Iterator it = productContractSizeDefList.iterator(); it.hasNext();) {
                    final SizeDefinition sizeDefinition = (SizeDefinition) it.next();
                    // Any positive unconverted count for this size keeps the size out of the
                    // result, even when converted lines also exist for it.
                    existsSizeNotConverted = (!notConvertedPLPCSizeMap.isEmpty() && notConvertedPLPCSizeMap.get(sizeDefinition.getID()) != null && notConvertedPLPCSizeMap
                            .get(sizeDefinition.getID()) > 0);
                    existsSizeConverted = (convertedPLPCSizeMap.get(sizeDefinition.getID()) != null && convertedPLPCSizeMap.get(sizeDefinition.getID()) > 0);
                    // For example, a size with 2 converted lines and 0 unconverted lines is added.
                    // A size with 2 converted lines and 1 unconverted line is skipped.
                    if (!existsSizeNotConverted && existsSizeConverted) {
                        convertedPLPCSizeList.add(sizeDefinition);
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are passed to the handler. Whatever sizes were collected before the failure
            // are still returned.
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                // No statement is opened in this method, so this call only passes nulls.
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return convertedPLPCSizeList;
    }

    /**
     * This method counts, per size id, the productlistpercustomers active today that have no active product conversion.
     * 
     * @param customerId : the customer_id.
     * @param productId : the product_id.
     * @return : a map of the size id's to the count of not converted productlistpercustomers.
     * @throws ServerArchipelException : for any kind of error.
     */
    private Map<Long, Long> getNotConvertedPLPCSizeMap(long customerId, long productId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Keep the size id that do not have convert prices along with the count.
        Map<Long, Long> notConvertedPLPCSizeMap = new HashMap<>();
        try {
            // The parameter order must match the binding below: customer, product, today's date
            // for the active window, the conversion status, and today's date for the conversion
            // start.
            String sqlStatement = "" +
                                  "select P.SIZEDEFINITION_ID, count(1)\r\n" +
                                  "  from PRODUCTLISTPERCUSTOMER P\r\n" +
                                  " where P.CUSTOMER_ID = ?\r\n" +
                                  "   and P.PRODUCT_ID = ?\r\n" +
                                  "   and ? between P.DATEACTIVE and P.DATEINACTIVE\r\n" +
                                  "   and not exists\r\n" +
                                  " (select 1\r\n" +
                                  "          from PRODUCTCONVERSIONLINE PCL, PRODUCTCONVERSION PC\r\n" +
                                  "         where PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID\r\n" +
                                  "           and PCL.SOURCEPLPC_ID = P.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                                  "           and PC.STATUS = ?\r\n" +
                                  "           and PC.STARTDATE <= ?)\r\n" +
                                  " group by P.SIZEDEFINITION_ID\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Today's date is bound as a date without time, so a line whose DATEINACTIVE equals
            // today still counts as active under BETWEEN.
            java.sql.Date sysDate = java.sql.Date.valueOf(LocalDate.now());
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            stmt.setDate(idx++, sysDate);
            // A product conversion only counts when its status is 1 and it has already started by
            // today.
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, sysDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The query groups by size id, so each size occurs at most once and put never
                // overwrites an earlier entry.
                notConvertedPLPCSizeMap.put(rs.getLong(1), rs.getLong(2));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return notConvertedPLPCSizeMap;
    }

    /**
     * This method counts, per size id, the productlistpercustomers active today that have an active product conversion.
     * 
     * @param customerId: the customer_id.
     * @param productId: the product_id.
     * @return : a map of the size id's to the count of converted productlistpercustomers.
     * @throws ServerArchipelException : for any kind of error.
     */
    private Map<Long, Long> getConvertedPLPCSizeMap(long customerId, long productId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Keep the size id that have convert prices along with the count.
        Map<Long, Long> convertedPLPCSizeMap = new HashMap<>();
        try {
            // This is a plain join. A line referenced by several active conversion lines is
            // counted once per match, so a count can be larger than the number of distinct lines.
            String sqlStatement = 
                    "select P.SIZEDEFINITION_ID, count(1)\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER P,\r\n" +
                    "       PRODUCTCONVERSIONLINE  PCL,\r\n" +
                    "       PRODUCTCONVERSION      PC\r\n" +
                    " where P.CUSTOMER_ID = ?\r\n" +
                    "   and P.PRODUCT_ID = ?\r\n" +
                    "   and ? between P.DATEACTIVE and P.DATEINACTIVE\r\n" +
                    "   and PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID\r\n" +
                    "   and PCL.SOURCEPLPC_ID = P.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "   and PC.STATUS = ?\r\n" +
                    "   and PC.STARTDATE <= ?\r\n" + 
                    " group by P.SIZEDEFINITION_ID\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // This binding must stay in step with getNotConvertedPLPCSizeMap. Otherwise the two
            // maps would disagree about which conversions are active.
            java.sql.Date sysDate = java.sql.Date.valueOf(LocalDate.now());
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            stmt.setDate(idx++, sysDate);
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, sysDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                convertedPLPCSizeMap.put(rs.getLong(1), rs.getLong(2));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return convertedPLPCSizeMap;
    }
    
    /**
     * This method is used to determine if there is a not repriced productlistpercustomer for some particular details.
     * 
     * @param customerId: the customer_id.
     * @param productId: the product_id.
     * @param sizeId: the size id.
     * @param finishingMethodId: the finishing method id.
     * @return true if a not converted one is found, or if no converted one is found either.
     * @throws ServerArchipelException : for any kind of error.
     */
    public boolean existsNotConvertedPlpc(long customerId, long productId, long sizeId, long finishingMethodId) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            // A size id or finishing method id of zero or less drops that filter entirely, so the
            // count then covers all sizes or all finishing methods of the product.
            String sqlStatement =   "SELECT count(1) \n" +
                                    "FROM productlistpercustomer p \n" +
                                    "WHERE p.customer_id = ? \n" +
                                    "      AND p.product_id = ? \n" +
                                    (sizeId > 0 ? " AND p.sizedefinition_id = ? " : " " ) +
                                    (finishingMethodId > 0 ? " AND p.finishingmethod_id = ? " : " " ) +
                                    "      AND ? between p.dateactive AND p.dateinactive \n" +
                                    "      AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" +
                                    "                      WHERE pc.productconversion_id = pcl.productconversion_id \n" + 
                                    "                            AND pcl.sourceplpc_id = p.productlistpercustomer_id \n" +
                                    "                            AND pc.status = ? AND pc.startdate <= ?) ";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are numbered in order, so the optional filters have to be bound in the
            // same order in which they were appended to the SQL.
            int idx = 1;
            java.sql.Date sysDate = java.sql.Date.valueOf(LocalDate.now());
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            if (sizeId > 0) {
                stmt.setLong(idx++, sizeId);
            }
            if (finishingMethodId > 0) {
                stmt.setLong(idx++, finishingMethodId);
            }
            stmt.setDate(idx++, sysDate);
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, sysDate);
            rs = stmt.executeQuery();
            int cntValidPlpc = 0;
            if (rs.next()) {
                cntValidPlpc = rs.getInt(1);
            }
            // One unconverted active line is enough to return true, and the second query is
            // skipped. The finally block still closes the statement.
            if (cntValidPlpc > 0) {
                return true;
            }
            // The first result set and statement are closed here because the variables are reused
            // for the second query.
            DbUtils.close(rs, stmt);
            sqlStatement =  "SELECT count(1) \n" +
                            "FROM productlistpercustomer p, productconversionline pcl, productconversion pc\n" +
                            "WHERE p.customer_id = ? \n" +
                            "      AND p.product_id = ? \n" +
                            ( sizeId > 0 ? " AND p.sizedefinition_id = ? \n" : " ") +
                            ( finishingMethodId > 0 ? " AND p.finishingmethod_id = ? \n" : " ") +
                            "      AND ? between p.dateactive AND p.dateinactive\n" +
                            "      AND pc.productconversion_id = pcl.productconversion_id \n" +
                            "      AND pcl.sourceplpc_id = p.productlistpercustomer_id " +
                            "      AND pc.status = ? AND pc.startdate <= ? ";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            if (sizeId > 0) {
                stmt.setLong(idx++, sizeId);
            }
            if (finishingMethodId > 0) {
                stmt.setLong(idx++, finishingMethodId);
            }
            stmt.setDate(idx++, sysDate);
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, sysDate);
            rs = stmt.executeQuery();
            int cntNotValid = 0;
            if (rs.next()) {
                cntNotValid = rs.getInt(1);
            }
            // When no unconverted line is found, the result is false only if a converted line
            // exists. When no lines match at all, the result is true.
            if (cntNotValid > 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        // This value is reached only after an exception has been handled, so a failure reads as
        // "nothing unconverted".
        return false;
    }
    
    /* Load DELIVERYDAYS from the table PRODUCTDELIVERYDAY based on the specified PLPCID. */
    public ArrayList loadDeliveryDays(long plpcID, boolean checkForFutureStops) throws ServerArchipelException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            stmtLoadAll =
            con.prepareStatement(
            "select PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID,PRODUCTDELIVERYDAY.DAY_ID,DAY.DAYNUMBER,PRODUCTDELIVERYDAY.DELIVERYTYPE,PRODUCTDELIVERYDAY.SYSTEMUSER_ID,PRODUCTDELIVERYDAY.TIMESTAMP  from PRODUCTDELIVERYDAY, DAY where PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID = ? and PRODUCTDELIVERYDAY.DAY_ID = DAY.DAY_ID");
            stmtLoadAll.setLong(1, plpcID);
            rs = stmtLoadAll.executeQuery();
            ArrayList deliveryDays = new ArrayList();
            DeliveryDay deliveryDay = null;
            while (rs.next()) {
                deliveryDay = new DeliveryDay(new Day(rs.getLong(2)));
                deliveryDay.setDayNumber(rs.getByte(3));                 
                // The delivery type is the first character of the column. The code assumes a
                // non-empty value here.
                deliveryDay.setDeliveryType(rs.getString(4).charAt(0));   
                deliveryDays.add(deliveryDay);
            }

            // When requested, the days are marked if the customer's route stops on that driving
            // day all start in the future. The SQL compares DeliveryDay.getID() against
            // drivingday_id.
            if(checkForFutureStops){
                String deliveryDaysID = "";
                // Builds the IN list from ids, for example " 3,  5". Only numeric ids are
                // concatenated.
                if(!deliveryDays.isEmpty()) { 
                    StringBuilder builder = new StringBuilder("");
                    for (int i=0; i<deliveryDays.size(); i++) {
                        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { " ", String.valueOf(((DeliveryDay)deliveryDays.get(i)).getID()), i==deliveryDays.size()-1?"":", "});
                        deliveryDaysID = builder.toString();
                    }
                }
                PreparedStatement stmt = null;
                rs = null;
                // With no delivery days, the IN filter is omitted. The query then runs for all
                // driving days, but no day can be flagged.
                String sqlStatement = "select r.drivingday_id, min(rs.dateactive)\n" +
                                        "from route r, routestop rs \n" +
                                        "where "+(!deliveryDays.isEmpty()?" r.drivingday_id in ( "+deliveryDaysID+" ) and \n":" ")
                                        + " r.route_id = rs.route_id\n" +
                                        "and rs.customer_id = (select plpc.customer_id\n" +
                                        "from productlistpercustomer plpc\n" +
                                        "where plpc.productlistpercustomer_id = ?)\n" +
                                        "and rs.dateinactive > sysdate\n" +
                                        "group by r.drivingday_id\n" +
                                        "having min(rs.dateactive) >= sysdate";
                // The earlier result set is replaced here without being closed. Only this second
                // statement's result set is closed in finally.
                stmt = Transaction.getConnection().prepareStatement(sqlStatement);
                stmt.setLong(1, plpcID);
                rs = stmt.executeQuery();

                while(rs.next()){
                    if(!deliveryDays.isEmpty()) {
                        for (int i=0; i<deliveryDays.size(); i++) {
                            if(rs.getLong(1) == ((DeliveryDay)deliveryDays.get(i)).getID())
                                ((DeliveryDay)deliveryDays.get(i)).setActiveInFuture(true);
                        }
                    }
                }

                DbUtils.close(stmt);
            }

            return deliveryDays;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        // This empty list is returned only after an exception has been handled.
        return new ArrayList();
    }
    
    /* Load DELIVERYDAYS from the table PRODUCTDELIVERYDAY based on the specified PLPCID, keeping only those with an active route stop to invoice. */
    public ArrayList loadActiveDeliveryDays(Connection con, long plpcID, Date invoiceDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            stmtLoadAll = con.prepareStatement("select PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID,PRODUCTDELIVERYDAY.DAY_ID,DAY.DAYNUMBER,PRODUCTDELIVERYDAY.DELIVERYTYPE,PRODUCTDELIVERYDAY.SYSTEMUSER_ID,PRODUCTDELIVERYDAY.TIMESTAMP " +
                                               " from PRODUCTDELIVERYDAY, DAY " +
                                               "where PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID = ? and PRODUCTDELIVERYDAY.DAY_ID = DAY.DAY_ID");

            stmtLoadAll.setLong(1, plpcID);
            rs = stmtLoadAll.executeQuery();
            ArrayList deliveryDays = new ArrayList();
            DeliveryDay deliveryDay = null;
            while (rs.next()) {
                deliveryDay = new DeliveryDay(new Day(rs.getLong(2)));
                deliveryDay.setDayNumber(rs.getByte(3));                 
                deliveryDay.setDeliveryType(rs.getString(4).charAt(0));   
                deliveryDays.add(deliveryDay);
            }

            // Each day is checked with its day number, not its id. A day without an active route
            // stop on the invoice date is removed through the iterator, so the loop stays valid.
            for (Iterator itDeliveryDays = deliveryDays.iterator(); itDeliveryDays.hasNext();) {
                DeliveryDay dd = (DeliveryDay) itDeliveryDays.next();
                if (!existActiveRouteStopToInvoice(con, invoiceDate, dd.getDayNumber(), customerID, productID, sizeDefinitionID, finishingMethodID)) {
                    itDeliveryDays.remove();
                }
            }
            return deliveryDays;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return new ArrayList();
    }

    /**
     * Returns true when at least one product delivery day row belongs to a matching line that has
     * a route stop active on the invoice date. The stop is active when dateactive <= date <
     * dateinactive.
     */
    public boolean existActiveRouteStopToInvoice(Connection con, Date invoiceDate, byte day, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsRS = false;
        try {
            String sqlStatement = "SELECT *\n" +
                                  "  FROM productdeliveryday pdd\n" +
                                  " WHERE pdd.productlistpercustomer_id IN\n" +
                                  "       (SELECT plpc.productlistpercustomer_id\n" +
                                  "          FROM routestop              rs,\n" +
                                  "               route                  r,\n" +
                                  "               productlistpercustomer plpc\n" +
                                  "         WHERE r.route_id = rs.route_id\n" +
                                  "           AND rs.customer_id = plpc.customer_id\n" +
                                  "           AND rs.dateactive <= ? \n" +
                                  "           AND rs.dateinactive > ? \n" +
                                  "           AND plpc.customer_id = ? \n" +
                                  "           AND r.drivingday_id = ? \n" +
                                  "           AND plpc.product_id = ? \n" +
                                  "           AND plpc.sizedefinition_id = ? \n" +
                                  "           AND plpc.finishingmethod_id = ? ) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, invoiceDate);
            stmt.setDate(2, invoiceDate);
            stmt.setLong(3, customerID);
            // The day is bound as drivingday_id. All id filters are mandatory here, and zero is
            // matched literally rather than ignored.
            stmt.setInt(4, day);
            stmt.setLong(5, productID);
            stmt.setLong(6, sizeDefinitionID);
            stmt.setLong(7, finishingMethodID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                existsRS = true;
            }
        } catch (Exception e) {
            // After an error, the method returns false, so the day is treated as having no stop to
            // invoice.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existsRS;
    }

    /* Load DELIVERYDAYS from the table PRODUCTDELIVERYDAY based on the specified PLPCID. */
    public ArrayList loadDeliveryDaysPerDeliveryScheme(long plpcID, long deliverySchemeID, long customerID) throws ServerArchipelException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            // Only days that also appear in the given delivery scheme of this customer are
            // returned. Several matching scheme rows for one day produce duplicate entries.
            stmtLoadAll =
            con.prepareStatement(
            "select    PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID,PRODUCTDELIVERYDAY.DAY_ID,DAY.DAYNUMBER,\n"+
            "    PRODUCTDELIVERYDAY.DELIVERYTYPE,PRODUCTDELIVERYDAY.SYSTEMUSER_ID,PRODUCTDELIVERYDAY.TIMESTAMP \n"+
            "    from PRODUCTDELIVERYDAY, DAY , customerdeliveryscheme c\n"+
            "    where PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID = ? and PRODUCTDELIVERYDAY.DAY_ID = DAY.DAY_ID\n"+
            "    and PRODUCTDELIVERYDAY.DAY_ID= c.day_id \n"+
            "    and c.deliveryscheme_id = ?\n" +
            "    and c.customer_id = ?");
            
            stmtLoadAll.setLong(1, plpcID);
            stmtLoadAll.setLong(2, deliverySchemeID);
            stmtLoadAll.setLong(3, customerID);
            rs = stmtLoadAll.executeQuery();
            ArrayList deliveryDays = new ArrayList();
            DeliveryDay deliveryDay = null;
            while (rs.next()) {
                deliveryDay = new DeliveryDay(new Day(rs.getLong(2)));
                deliveryDay.setDayNumber(rs.getByte(3));
                deliveryDay.setDeliveryType(rs.getString(4).charAt(0));
                deliveryDays.add(deliveryDay);
            }
            return deliveryDays;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                // The result set and statement are closed separately. An error while closing is
                // passed to the handler and does not replace the returned list.
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return new ArrayList();
    }
}
