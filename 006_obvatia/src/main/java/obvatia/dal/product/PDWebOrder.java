/*
 * Reads and writes WEBORDER rows over JDBC, always on the connection that Transaction supplies for
 * the current work. The constructor hands the single-row insert, update, delete, load and lock
 * statements to the PersistenceDelegate base, whose create, store and loadInfo callbacks bind and
 * read them in one fixed column order. The other public methods run their own SQL: order listings
 * whose displayed status is derived from packing-note links and order deadlines, revoking
 * confirmations, generating empty order lines for a distribution point, and small lookups and
 * updates. Methods that run their own statements pass exceptions to ExceptionHandlerServer, except
 * createWebOrder, which uses the unique-constraint logging helper.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Spring repository component; apart from the two delegate fields it keeps no per-call state, and
 * every method takes its connection from Transaction when it runs.
 */
@Repository
public class PDWebOrder extends PersistenceDelegate<WebOrder> {

    /**
     * Supplies the star size ID that createWebOrdersLinesForDistributionPoint binds as the size of
     * a customer product-list entry that matches any distribution-point size.
     */
    private PDSizeDefinition pdSizeDefinition;
    /**
     * Resolves the product-list-per-distribution-point ID that
     * createWebOrdersLinesForDistributionPoint passes to f_getmaxorderqty for each new line.
     */
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;

    /**
     * Builds the SQL texts once per instance and stores them in the base class fields. The column
     * order in these strings is the order that getCollection, loadInfo and createOrStore rely on,
     * so a column added to one text must be added to all of them.
     */
    public PDWebOrder() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

    }

    /**
     * Lists orders matching the selection criteria with all fourteen columns filled, in whatever
     * order the database returns them, since no ORDER BY is appended.
     */
    @Override
    public ArrayList<WebOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WebOrder> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            // The base select ends in where 0=0, so any criteria fragment can be appended with a
            // leading AND without checking whether it is the first condition.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when the criteria produced a WHERE fragment; without one
            // the statement has no placeholders to bind.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only seeds the list capacity; the list still grows as more rows are
            // read.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 has already been read as the ID, so reading starts at column 2, which
                // matches the SELECT order of getSQLSelectAll.
                int index = 1;
                index++;
                WebOrder weborder = new WebOrder(id);
                weborder.setWebOrderNumber(rs.getLong(index++));
                // Referenced objects are built from their IDs alone; nothing else about them is
                // read by this query.
                weborder.setProcessingBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                weborder.setCustomer(new Customer(rs.getLong(index++)));
                weborder.setOrderEntryDate(rs.getDate(index++));
                weborder.setDeliveryDate(rs.getDate(index++));
                weborder.setCustomerReference(rs.getString(index++));
                weborder.setOverruleDelStd(rs.getString(index++));
                weborder.setStatus(rs.getInt(index++));
                weborder.setCreationWebUser(new WEBUser(rs.getLong(index++)));
                weborder.setWebUser(new WEBUser(rs.getLong(index++)));
                weborder.setOrigin(rs.getInt(index++));
                weborder.setSystemUserID(rs.getLong(index++));
                weborder.setTimestamp(rs.getTimestamp(index++));
                al.add(weborder);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills an existing WebOrder from the LOAD statement. It binds the order's ID as the only
     * parameter and reads columns 2 to 14 in SELECT order. When no row matches it throws an
     * SQLException with vendor code 1403, so callers see a missing order as a failure rather than
     * as an empty object.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, WebOrder po) throws Exception {
        // bind load parameters: search key
        int index = 1;
        WebOrder weborder = po;
        // Binds position 1 directly; the index variable is used only for the columns read back.
        stmt.setLong(1, weborder.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 2;
                weborder.setWebOrderNumber(rs.getLong(index++));
                weborder.setProcessingBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                weborder.setCustomer(new Customer(rs.getLong(index++)));
                weborder.setOrderEntryDate(rs.getDate(index++));
                weborder.setDeliveryDate(rs.getDate(index++));
                weborder.setCustomerReference(rs.getString(index++));
                weborder.setOverruleDelStd(rs.getString(index++));
                weborder.setStatus(rs.getInt(index++));
                weborder.setCreationWebUser(new WEBUser(rs.getLong(index++)));
                weborder.setWebUser(new WEBUser(rs.getLong(index++)));
                weborder.setOrigin(rs.getInt(index++));
                weborder.setSystemUserID(rs.getLong(index++));
                weborder.setTimestamp(rs.getTimestamp(index++));

            } else {
                throw new SQLException("", "", 1403); // generates ... [SQL Exception] No Data Found -> status = FAILURE	
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Shared binder for the INSERT and UPDATE texts. On create it fetches a new ID for WEBORDER,
     * writes it onto the order and binds it first; on store the existing ID goes last, into the
     * WHERE placeholder. In both cases the thirteen data columns are bound in between in the same
     * order, so each text takes fourteen parameters. Returns the new ID on create and 0 on store.
     */
    @SuppressWarnings("deprecation")
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        WebOrder weborder = (WebOrder) po;
        if (createOperation) {
            try {
                // The ID is obtained and set on the object before the insert runs, so if the
                // insert then fails the object still carries that ID.
                id = getTableNextID(Transaction.getConnection(), "WEBORDER");
            } catch (Exception ex) {
                // Any failure of the ID lookup is rewrapped as an SQLException with a localized
                // message, keeping the original exception as its cause.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            weborder.setID(id);
            stmt.setLong(1, weborder.getID());
            index++;
        }

        stmt.setLong(index++, weborder.getWebOrderNumber());
        // Business unit, customer, creation web user and web user must all be non-null; a null
        // reference fails here with a NullPointerException before anything is executed.
        stmt.setLong(index++, weborder.getProcessingBusinessUnit().getID());
        stmt.setLong(index++, weborder.getCustomer().getID());
        stmt.setDate(index++, weborder.getOrderEntryDate());
        stmt.setDate(index++, weborder.getDeliveryDate());

        stmt.setString(index++, weborder.getCustomerReference());

        stmt.setString(index++, weborder.getOverruleDelStd());
        stmt.setInt(index++, weborder.getStatus());
        stmt.setLong(index++, weborder.getCreationWebUser().getID());
        stmt.setLong(index++, weborder.getWebUser().getID());
        stmt.setInt(index++, weborder.getOrigin());
        // SYSTEMUSER_ID and TIMESTAMP come from the caller's user ID and the current local time,
        // not from the order, so every write refreshes the audit columns whatever the object held.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        // Zero updated rows on store means no row has that ID; it is reported with the same vendor
        // code 1403 that loadInfo uses. A create is not checked, because an INSERT with VALUES
        // either adds its row or throws.
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        return id;
    }

    /**
     * Called through the base class with the INSERT statement; the returned ID is the same one
     * createOrStore has already set on the order.
     */
    @Override
    public long create(PreparedStatement stmt, WebOrder po, long sysUserID) throws Exception {
        return this.createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Called with the UPDATE statement; the order must already carry its ID, which becomes the
     * last bound parameter.
     */
    @Override
    public void store(PreparedStatement stmt, WebOrder po, long sysUserID) throws Exception {
        this.createOrStore(stmt, po, sysUserID, false);

    }

    /**
     * Lists the ID, number and customer reference of every order of one customer with the given
     * delivery date, sorted by web order number. All other fields stay unset except the delivery
     * date, which is copied from the argument because the filter requires it to be equal.
     */
    public ArrayList<WebOrder> getAllWebOrdersMinInfoForCustomerAndDate(long customerId, Date deliveryDate) throws ServerArchipelException {
        ArrayList<WebOrder> data = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = " SELECT wo.weborder_id, wo.webordernumber, wo.customerreference \n"
                    + " FROM weborder wo \n"
                    + " WHERE wo.customer_link_id = ? \n"
                    + "      AND wo.deliverydate = ? \n"
                    + " ORDER BY wo.webordernumber ASC ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setDate(idx++, deliveryDate);

            // columns bound
            WebOrder wo = null;

            // The list is created before the query runs, so a customer with no matching orders
            // yields an empty list rather than null.
            data = new ArrayList<>();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                wo = new WebOrder(rs.getLong(idx++));
                wo.setDeliveryDate(deliveryDate);
                wo.setWebOrderNumber(rs.getLong(idx++));
                wo.setCustomerReference(rs.getString(idx++));

                data.add(wo);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

    /**
     * Returns the customer's departments that have at least one order line for the delivery date,
     * reached through the line's distribution point and that point's department, sorted by
     * department number. A webUserId above zero adds a filter that keeps only departments assigned
     * to that user through webuserdepartment and webusercustomer; zero or less skips that filter.
     */
    public ArrayList<Department> getAllWebOrderDepartmentsMinInfoForWeb(long customerId, long webUserId, Date deliveryDate) throws ServerArchipelException {
        ArrayList<Department> data = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = " SELECT d.department_id, d.departmentnumber, d.description \n"
                    + " FROM department d \n"
                    + " WHERE d.customer_id = ? \n";
            if (webUserId > 0) {
                sqlStatement += "      AND EXISTS (SELECT 1 FROM webuserdepartment wud, webusercustomer wuc \n"
                        + "                  WHERE wud.webusercustomer_id = wuc.webusercustomer_id \n"
                        + "                        AND wuc.webuser_id = ? \n" + "                        AND wud.department_id = d.department_id) \n";

            }
            sqlStatement += "      AND EXISTS (SELECT 1 FROM weborder wo, weborderline wol, distributionpoint dp \n"
                    + "                  WHERE wo.weborder_id = wol.weborder_id \n"
                    + "                        AND wol.distributionpoint_link_id = dp.distributionpoint_id \n"
                    + "                        AND dp.department_id = d.department_id \n"
                    + "                        AND wo.customer_link_id = d.customer_id \n"
                    + "                        AND wo.deliverydate = trunc(?)) \n"
                    + " ORDER BY d.departmentnumber ASC ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            // The optional user placeholder sits between the customer and date placeholders in the
            // text, so it must be bound in that same position; binding it anywhere else would
            // shift the date into the wrong slot.
            if (webUserId > 0) {
                stmt.setLong(idx++, webUserId);
            }
            stmt.setDate(idx++, deliveryDate);
            // columns bound
            Department d = null;
            data = new ArrayList<>();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                d = new Department(rs.getLong(idx++));
                d.setNumber(rs.getLong(idx++));
                d.setDescription(rs.getString(idx++));
                data.add(d);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    /**
     * Lists the customer's orders with status 0 or 1 and a delivery date of today or later,
     * ordered by delivery date and number. Each row is filled through loadInfo, then given the day
     * description and the web user's login name, and a status of 1 is refined from the packing
     * notes that the order's delivery variations point to.
     */
    public ArrayList<WebOrder> getAllWebOrders(long customerID, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WebOrder> al = null;
        // The status IDs for packing-note codes 30 and 40 are resolved through the cache in the
        // session locale and concatenated into the SQL text, so they take no bind positions.
        long statusProcessed = appServerCache.getStatusID("PN", "30", this.getSession().getLocale());
        long statusCancelled = appServerCache.getStatusID("PN", "40", this.getSession().getLocale());
        try {
            String sqlStatement = "select WO.WEBORDER_ID,\n"
                    + getCFsDescriptionSubSelectForWeb("GETABSDAYNUMBER(WO.DELIVERYDATE)", "DAY")
                    + ",\n"
                    + "       (select WU.LOGINNAME\n"
                    + "          from WEBUSER WU\n"
                    + "         where WU.WEBUSER_ID = WO.WEBUSER_ID),\n"
                    + "       WO.STATUS,\n"
                    + "       (select max(1)\n"
                    + "          from WEBORDERLINE WL, DELIVERYVARIATIONS DV, PACKINGNOTE PN\n"
                    + "         where DV.WEBORDERLINE_ID = WL.WEBORDERLINE_ID\n"
                    + "           and WL.WEBORDER_ID = WO.WEBORDER_ID\n"
                    + "           and PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID\n"
                    + "           and PN.STATUS_ID not in (" + statusProcessed + ", " + statusCancelled + ")),\n"
                    + "       (select max(1)\n"
                    + "          from WEBORDERLINE WL, DELIVERYVARIATIONS DV, PACKINGNOTE PN\n"
                    + "         where DV.WEBORDERLINE_ID = WL.WEBORDERLINE_ID\n"
                    + "           and WL.WEBORDER_ID = WO.WEBORDER_ID\n"
                    + "           and PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID\n"
                    + "           and PN.STATUS_ID = " + statusProcessed + ")\n"
                    + "  from WEBORDER WO\n"
                    + " where WO.DELIVERYDATE >= ?\n"
                    + "   and WO.CUSTOMER_LINK_ID = ?\n"
                    + "   and WO.STATUS in (0,1)\n"
                    + " order by WO.DELIVERYDATE, WO.WEBORDERNUMBER";
            int i = 1;
            stmt = con.prepareStatement(sqlStatement);

            // The two language IDs are bound first because the day-description subselect, placed
            // right after WEBORDER_ID, comes before the WHERE clause's placeholders.
            stmt.setLong(i++, webLanguagesDTO.getWebUserLanguageID());
            stmt.setLong(i++, webLanguagesDTO.getWebUserPlantLanguageID());
            // Today's date on the application server, not the database clock, sets the lower bound
            // for the delivery date.
            stmt.setDate(i++, Date.valueOf(LocalDate.now()));
            stmt.setLong(i, customerID);
            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            WebOrder webOrder;
            while (rs.next()) {
                i = 1;
                webOrder = new WebOrder(rs.getLong(i++));
                // loadInfo(webOrder) fills the order's stored fields first; the columns read below
                // then add the description and login name and may replace the status.
                this.loadInfo(webOrder);
                // The day-of-week description of the delivery date is stored in the remark field
                // of this order's customer object.
                webOrder.getCustomer().setRemark(rs.getString(i++));
                String loginName = rs.getString(i++);
                // wasNull guards the login name: when the subselect found no login name for the
                // order's web user, the loaded WEBUser keeps what it had.
                if (!rs.wasNull()) {
                    webOrder.getWebUser().setLoginName(loginName);
                }
                int status = rs.getInt(i++);
                // Worked case for status 1: if any linked packing note has a status other than the
                // processed or cancelled IDs, the order shows as 2; otherwise, if one is
                // processed, it shows as 3; with no packing-note link it stays 1. Orders with
                // status 0 keep the loaded value.
                if (status == 1) {
                    rs.getInt(i++);
                    if (!rs.wasNull()) {
                        webOrder.setStatus(2);
                    } else {
                        rs.getInt(i);
                        if (!rs.wasNull()) {
                            webOrder.setStatus(3);
                        }
                    }
                }
                al.add(webOrder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Tries to move each listed order from status 1 back to 0 for the given web user. An order is
     * blocked when one of its lines has a delivery variation on a packing note with origin 0 and
     * an ID above zero. Blocked orders are returned in the list; the others are updated with the
     * web user, the session's system user and the current time.
     */
    public ArrayList<WebOrder> revokeConfirmationPerWebOrders(ArrayList<WebOrder> orders, long webUserID) throws ServerArchipelException {
        ArrayList<WebOrder> failedWebOrders = new ArrayList<>();
        // The IDs are joined into text such as 12, 15, 20 and placed in the first statement's IN
        // list instead of being bound.
        String webOrdersString = orders.stream()
                .map(wo -> wo.getID())
                .map(i -> i.toString())
                .collect(Collectors.joining(", "));
        Connection con = null;
        PreparedStatement stmt = null, stmt2 = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            // Delivery variations are first removed for every listed order that still has status
            // 1 and no line on a packing note with origin 0, before the per-order check runs.
            String sql = "delete deliveryvariations \n"
                    + "where deliveryvariations.weborderline_id in\n"
                    + "       (select WOL.WEBORDERLINE_ID\n"
                    + "          from WEBORDER     WO,\n"
                    + "               WEBORDERLINE WOL\n"
                    + "         where WOL.WEBORDER_ID = WO.WEBORDER_ID"
                    + "           and WO.STATUS =1\n"
                    + "           and WO.WEBORDER_ID in (" + webOrdersString + ")\n"
                    + "           and not exists (select 1\n"
                    + "                  from weborderline wl, deliveryvariations dv, packingnote pn\n"
                    + "                 where dv.weborderline_id = wl.weborderline_id\n"
                    + "                   and dv.packingnote_id = pn.packingnote_id\n"
                    + "                   and wl.weborder_id = WO.WEBORDER_ID\n"
                    + "                   and dv.packingnote_id > 0\n"
                    + "                   and pn.origin = 0))";
            // The delete is executed and its statement closed before the check and update
            // statements are prepared, and the stmt variable is reused for the check.
            stmt = con.prepareStatement(sql);
            stmt.executeUpdate();
            DbUtils.close(stmt);

            // sql2 repeats the blocking test of the delete, bound per order, so the method can
            // report which orders were not reverted.
            String sql2 = "(select 1\n"
                    + "  from weborderline wl, deliveryvariations dv, packingnote pn\n"
                    + " where dv.weborderline_id = wl.weborderline_id\n"
                    + "   and dv.packingnote_id = pn.packingnote_id\n"
                    + "   and wl.weborder_id = ?\n"
                    + "   and dv.packingnote_id > 0\n"
                    + "   and pn.origin = 0) \n";
            // The update repeats both the status 1 condition and the blocking condition, so an
            // order that changed between the check and the update is left alone. An order that was
            // not at status 1 and has no blocking link passes the check but updates no row, and it
            // is not reported as failed.
            String updateOrder
                    = "update WEBORDER set WEBORDER.Status=0, \n"
                    + " WEBORDER.webuser_id = ?, WEBORDER.systemuser_id = ?, WEBORDER.timestamp = ? \n"
                    + "where WEBORDER.weborder_id = ? \n"
                    + "  and WEBORDER.STATUS =1 \n"
                    + " and not exists \n"
                    + "(select 1\n"
                    + "  from weborderline wl, deliveryvariations dv, packingnote pn\n"
                    + " where dv.weborderline_id = wl.weborderline_id\n"
                    + "   and dv.packingnote_id = pn.packingnote_id\n"
                    + "   and wl.weborder_id = WEBORDER.weborder_id\n"
                    + "   and dv.packingnote_id > 0\n"
                    + "   and pn.origin = 0) \n";

            Iterator<WebOrder> it2 = orders.iterator();

            stmt = con.prepareStatement(sql2);
            stmt2 = con.prepareStatement(updateOrder);
            while (it2.hasNext()) {
                WebOrder webOrder = it2.next();
                stmt.setLong(1, webOrder.getID());
                // The result set from the previous order is closed before the statement is
                // executed again for the next one.
                DbUtils.close(rs);
                rs = stmt.executeQuery();

                if (rs.next() == false) {
                    stmt2.setLong(1, webUserID);
                    // The system user comes from the session profile, while the web user comes
                    // from the argument.
                    stmt2.setLong(2, this.getSession().getSysUserProfile().getID());
                    stmt2.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                    stmt2.setLong(4, webOrder.getID());
                    stmt2.executeUpdate();
                } else {
                    failedWebOrders.add(webOrder);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmt2);
        }
        return failedWebOrders;
    }

    /**
     * Shares its column list and order with getSQLSelectOneRecord; getCollection reads these
     * columns by position, so reordering either text requires changing the reads.
     */
    private static String getSQLSelectAll() {
        return "select WEBORDER_ID, WEBORDERNUMBER, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_LINK_ID, ORDERENTRYDATE, DELIVERYDATE, CUSTOMERREFERENCE, OVERRULEDELSTD, STATUS, CREATIONWEBUSER_ID, WEBUSER_ID, ORIGIN, SYSTEMUSER_ID, TIMESTAMP from WEBORDER where 0=0"; //NO I18N
    }

    private static String getSQLSelectOneRecord() {
        return "select WEBORDER_ID, WEBORDERNUMBER, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_LINK_ID, ORDERENTRYDATE, DELIVERYDATE, CUSTOMERREFERENCE, OVERRULEDELSTD, STATUS, CREATIONWEBUSER_ID, WEBUSER_ID, ORIGIN, SYSTEMUSER_ID, TIMESTAMP from WEBORDER where WEBORDER_ID = ?"; //NO I18N
    }

    /**
     * Fourteen columns whose value placeholders come from getParams(14); createOrStore binds them
     * in this same order with the ID first.
     */
    private static String getSQLInsert() {
        return "insert into WEBORDER (WEBORDER_ID, WEBORDERNUMBER, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_LINK_ID, ORDERENTRYDATE, DELIVERYDATE, CUSTOMERREFERENCE, OVERRULEDELSTD, STATUS, CREATIONWEBUSER_ID, WEBUSER_ID, ORIGIN, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(14) + " )"; //NO I18N
    }

    /**
     * Thirteen SET placeholders followed by the ID in the WHERE clause, which is why createOrStore
     * binds the ID last when storing.
     */
    private static String getSQLUpdate() {
        return "update WEBORDER set WEBORDERNUMBER = ?, PROCESSINGBUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, ORDERENTRYDATE = ?, DELIVERYDATE = ?, CUSTOMERREFERENCE = ?, OVERRULEDELSTD = ?, STATUS = ?, CREATIONWEBUSER_ID = ?, WEBUSER_ID = ?, ORIGIN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEBORDER_ID = ? "; //NO I18N
    }

    private static String getSQLDelete() {
        return "delete from WEBORDER where WEBORDER_ID = ? "; //NO I18N
    }

    /**
     * Locks one order row and returns the two audit columns that createOrStore rewrites on every
     * save.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from WEBORDER where WEBORDER_ID = ? for update "; //NO I18N
    }

    /**
     * Builds the order-by-date list for a customer: every order delivering today or later,
     * whatever its status, with day description, login name, derived status, computed order
     * deadline and its lines. Deadlines come from the orderdeadline row of the given plant for the
     * delivery weekday, so without such a row the deadline stays unset.
     */
    public ArrayList<WebOrder> getAllWebOrdersForOrderByDatePage(long customerID, WebLanguagesDTO webLanguagesDTO, long webUserPlantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Captured once before the query, so every order in one call is compared against the same
        // moment.
        Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
        ArrayList<WebOrder> al = null;
        try {
            // Column 16 moves the delivery date back to the order weekday. With delivery day
            // number 5 and order day 3 the date goes back 2 days. With delivery day 2 and order
            // day 6 the order day falls in the previous week: the date moves by 2 - 6 = -4 and
            // then back 7 more, ending 3 days earlier. Column 17 returns the deadline value whose
            // time of day is applied later.
            String sqlStatement = "select wo.weborder_id,\n"
                    + "       wo.deliverydate,\n"
                    + getCFsDescriptionSubSelectForWeb("GETABSDAYNUMBER(wo.deliverydate)", "DAY")
                    + ",\n"
                    + "       wo.webordernumber,\n"
                    + "       wo.customerreference,\n"
                    + "       wo.status,\n"
                    + "       wo.orderentrydate,\n"
                    + "       wo.webuser_id,\n"
                    + "       (select wu.loginname\n"
                    + "          from webuser wu\n"
                    + "         where wu.webuser_id = wo.webuser_id),\n"
                    + "       (select max(1)\n"
                    + "           from weborderline wl, deliveryvariations dv, packingnote pn \n"
                    + "           where dv.weborderline_id = wl.weborderline_id\n"
                    + "           and wl.weborder_id = wo.weborder_id\n"
                    + "           and dv.packingnote_id > 0\n"
                    + "           and pn.packingnote_id = dv.packingnote_id \n"
                    + "           and pn.status_id not in (select s.status_id\n"
                    + "                                   from status s\n"
                    + "                                  where s.statustype = 'PN'\n"
                    + "                                      and s.code in ('30', '40'))),\n" //TODO:NO I18N
                    + "       (select max(1)\n"
                    + "         from weborderline wl, deliveryvariations dv, packingnote pn\n"
                    + "         where dv.weborderline_id = wl.weborderline_id\n"
                    + "         and wl.weborder_id = wo.weborder_id\n"
                    + "         and pn.packingnote_id = dv.packingnote_id\n"
                    + "         and pn.status_id = (select s.status_id\n"
                    + "                         from status s\n"
                    + "                        where s.statustype = 'PN'\n"
                    + "                          and s.code = '30')\n"
                    + "       ),\n" //TODO:NO I18N
                    + "       wo.creationwebuser_id,\n"
                    + "       wo.timestamp,\n"
                    + "       wo.processingbusinessunit_id,\n"
                    + "       wo.overruledelstd, \n"
                    + "      (select (case when  d.orderday_id <= getabsdaynumber(wo.deliverydate) then \n"
                    + "                   wo.deliverydate - (getabsdaynumber(wo.deliverydate) - d.orderday_id)\n"
                    + "               else \n"
                    + "                   wo.deliverydate - (getabsdaynumber(wo.deliverydate) - d.orderday_id) - 7\n"
                    + "               end)\n"
                    + "       from orderdeadline d\n"
                    + "       where d.plant_id = ? \n"
                    + "       and d.deliveryday_id = getabsdaynumber(wo.deliverydate))       ,"
                    + "(select d.deadline from orderdeadline d where d.plant_id = ? "
                    + " and d.deliveryday_id = getabsdaynumber(wo.deliverydate)) "
                    + "  from weborder wo \n"
                    + "  where wo.deliverydate >= ?\n"
                    + "  and wo.customer_link_id = ?\n"
                    + " order by wo.deliverydate, wo.webordernumber";
            WebOrder webOrder;
            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the text: the two language IDs for the day description, the plant
            // ID twice for the two deadline subselects, then today's truncated date and the
            // customer.
            stmt.setLong(i++, webLanguagesDTO.getWebUserLanguageID());
            stmt.setLong(i++, webLanguagesDTO.getWebUserPlantLanguageID());
            stmt.setLong(i++, webUserPlantID);
            stmt.setLong(i++, webUserPlantID);
            stmt.setDate(i++, ABSDateUtils.getTruncSysdate());
            stmt.setLong(i++, customerID);
            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // Columns are read by fixed positions 1 to 17, so a column added to the SELECT
                // shifts every later number here.
                webOrder = new WebOrder(rs.getLong(1));
                webOrder.setCustomer(new Customer(customerID));
                webOrder.setDeliveryDate(rs.getDate(2));
                webOrder.setDayDescription(rs.getString(3));
                webOrder.setWebOrderNumber(rs.getLong(4));
                webOrder.setCustomerReference(rs.getString(5));
                webOrder.setStatus(rs.getInt(6));
                webOrder.setOrderEntryDate(rs.getDate(7));
                // A WEBUser is attached, and its login name read, only when WEBUSER_ID is not
                // null; otherwise no web user is set here.
                long webUSerID = rs.getLong(8);
                if (!rs.wasNull()) {
                    webOrder.setWebUser(new WEBUser(webUSerID));
                    webOrder.getWebUser().setLoginName(rs.getString(9));
                }
                // Same refinement as getAllWebOrders: 2 when a linked packing note has a status
                // outside codes 30 and 40, else 3 when a code-30 note is linked.
                if (webOrder.getStatus() == 1) {
                    rs.getInt(10);
                    if (!rs.wasNull()) {
                        webOrder.setStatus(2);
                    } else {
                        rs.getInt(11);
                        if (!rs.wasNull()) {
                            webOrder.setStatus(3);
                        }
                    }
                }
                webOrder.setCreationWebUser(new WEBUser(rs.getLong(12)));
                webOrder.setTimestamp(rs.getTimestamp(13));
                webOrder.setProcessingBusinessUnit(new BusinessUnit(rs.getLong(14)));
                webOrder.setOverruleDelStd(rs.getString(15));
                // A null date means no orderdeadline row matched the plant and weekday; the
                // deadline then stays unset and the status 5 check below does not apply.
                Date dateDeadLine = rs.getDate(16);
                Calendar c;
                if (!rs.wasNull()) {
                    Timestamp timeDeadLine = rs.getTimestamp(17);
                    c = ABSCalendar.getInstance();
                    c.setTimeInMillis(dateDeadLine.getTime());
                    Calendar cDeadLine = ABSCalendar.getInstance();
                    cDeadLine.setTimeInMillis(timeDeadLine.getTime());
                    // Keeps the computed day and takes hour, minute and second from the deadline
                    // column, so a day at 00:00 combined with a deadline at 14:30:00 becomes that
                    // day at 14:30:00.
                    c.set(Calendar.HOUR_OF_DAY, cDeadLine.get(Calendar.HOUR_OF_DAY));
                    c.set(Calendar.MINUTE, cDeadLine.get(Calendar.MINUTE));
                    c.set(Calendar.SECOND, cDeadLine.get(Calendar.SECOND));

                    webOrder.setDeadline(new Timestamp(c.getTimeInMillis()));

                }
                // An open order (status 0) is shown as status 5 when compareTimestamps returns a
                // positive value for the captured current time against its deadline. Orders with
                // any other status, and orders without a deadline, keep their status.
                if (webOrder.getStatus() == 0) {
                    if (webOrder.getDeadline() != null) {
                        if (ABSDateUtils.compareTimestamps(currentTimestamp, webOrder.getDeadline(), false) > 0) {
                            webOrder.setStatus(5);
                        }
                    }
                }

                // Lines are fetched with one extra query per order through genericGetAll, using a
                // condition on WEBORDER_ID.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("WEBORDER_ID", 1, webOrder.getID(), 9); //NO I18N
                webOrder.setWebOrderLines(this.genericGetAll(sc, WebOrderLine.class));
                al.add(webOrder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /**
     * Returns one more than the highest web order number of the business unit, so a highest number
     * of 41 gives 42. With no orders for the unit, MAX yields NULL, getLong reads it as 0 and the
     * result is 1. -1 comes back if no row is returned or after the exception handler returns.
     */
    public long getNextIDForWebOrder(long buID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = " select max(w.webordernumber)\n"
                    + "   from weborder w\n"
                    + "where w.processingbusinessunit_id = ? \n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, buID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1) + 1;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Finds an order of the customer, entered by the given web user, with status below 1 and the
     * same calendar day of delivery; trunc on both sides ignores the time part. Only the first row
     * is used, in no defined order, and -1 means none was found.
     */
    public long getWebOrderIDForDeliveryDate(long customerID, long webUSerID, Date deliveryDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "select wo.weborder_id from weborder wo\n"
                    + "where wo.customer_link_id = ?\n"
                    + "and wo.status < 1 \n"
                    + "and trunc(wo.deliverydate) = trunc(?)\n"
                    + "and wo.webuser_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, webUSerID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;

    }

    /**
     * Translates criteria property names to WEBORDER column names; any other name throws
     * IllegalArgumentException, so a condition on an unmapped property fails instead of being
     * silently dropped.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        switch (property) {
            case "WEBORDER_ID":
                return "weborder_id";
            case "ORIGIN":
                return "ORIGIN";
            case "STATUS":
                return "STATUS";
            case "CUSTOMER_LINK_ID":
                return "CUSTOMER_LINK_ID";
            case "WEBUSER_ID":
                return "WEBUSER_ID";
            default:
                throw new IllegalArgumentException("Wrong property : " + property);
        }

    }

    /**
     * Adds empty lines to one order for every product, size and finishing method listed for the
     * distribution point that the customer's product list also allows on the delivery date and
     * that has an active standard delivery. Combinations that already have a line on this order
     * for the same distribution point are skipped, so a repeated call adds only lines not yet
     * present.
     */
    public long createWebOrdersLinesForDistributionPoint(long customerID, long distributionID, long webOrderID, String tom, Date deliveryDate, long webUserID, boolean isCustomerDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WEBUser currentWU = new WEBUser(webUserID);
        long webOrderLineID = 0;
        try {
            // The star size lets a customer product-list entry with that size match any size
            // listed for the distribution point.
            long starID = pdSizeDefinition.getSizeStarID();
            // The merchandise types arrive as one comma-separated string and get one placeholder
            // each. An empty list puts in (null) into the text, which matches no product because a
            // comparison with NULL is never true.
            ArrayList<String> tomValues = splitInList(tom);
            String sqlStatement
                    = "select distinct plpd.product_id,\n"
                    + "       plpd.sizedefinition_id,\n"
                    + "       plpd.finishingmethod_id,\n"
                    + "       (select 1 from weborderline wol \n"
                    + "             where wol.weborder_id=? \n"
                    + "             and wol.product_link_id = p.product_id\n"
                    + "             and wol.finishingmethod_id = plpd.finishingmethod_id\n"
                    + "             and wol.sizedefinition_link_id = plpd.sizedefinition_id\n"
                    + "             and wol.distributionpoint_link_id = plpd.distributionpoint_id) \n"
                    + "\n"
                    + "from product p, productlistpercustomer plpc,productlistperdistribpoint plpd\n"
                    + "where\n"
                    + "     p.product_id = plpc.product_id\n"
                    + "and  p.product_id = plpd.product_id\n"
                    + "and  (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id=?)\n"
                    + "and  plpc.finishingmethod_id = plpd.finishingmethod_id\n"
                    + "and  plpd.product_id = plpc.product_id\n"
                    + "and  plpd.distributionpoint_id = ?\n"
                    + "and p.typeofmerchandise in (" + (tomValues.isEmpty() ? "null" : getParams(tomValues.size())) + ")\n"
                    + "and plpc.dateactive <= ?\n"
                    + "and plpc.dateinactive > ?\n"
                    + "and plpc.customer_id = ?"
                    + "   and exists ( select 1 from  \n"
                    + "                standarddeliveryline sdl,standarddeliveryamount sda \n"
                    + "                where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n"
                    + "                and sdl.dateactive <= ?\n"
                    + "                and sdl.dateinactive >= ?\n"
                    + "                and sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                    + (isCustomerDeliveryDate ? "and sda.day_id = getabsdaynumber(?)\n" : "")
                    + "               )";
            // Bind order follows the placeholders: order ID, star size, distribution point, one
            // per merchandise type, the customer list's two dates, the customer, the standard
            // delivery line's two dates and, only when isCustomerDeliveryDate is true, the date
            // whose weekday must match the delivery amount day.
            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, webOrderID);
            stmt.setLong(i++, starID);
            stmt.setLong(i++, distributionID);
            for (String tomValue : tomValues) {
                stmt.setString(i++, tomValue);
            }
            // The customer list uses dateinactive > date while the standard delivery line uses
            // dateinactive >= date, so a customer entry ending on the delivery date excludes it,
            // but a delivery line ending that day still counts.
            stmt.setDate(i++, deliveryDate);
            stmt.setDate(i++, deliveryDate);
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, deliveryDate);
            stmt.setDate(i++, deliveryDate);
            if (isCustomerDeliveryDate) {
                stmt.setDate(i++, deliveryDate);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                long productID = rs.getLong(1),
                        sizeID = rs.getLong(2),
                        finishingID = rs.getLong(3);
                // Column 4 is 1 when the order already has a line for this combination and NULL
                // otherwise. getLong returns 0 for NULL, so webOrderLineID ends up 1 if the last
                // row read had a line and 0 otherwise; this value, not a new line ID, is what the
                // method returns.
                webOrderLineID = rs.getLong(4);
                WebOrderLine line = null;
                if (rs.wasNull()) {
                    line = new WebOrderLine();
                    line.setWebOrder(new WebOrder(webOrderID));
                    line.setProduct(new Product(productID));
                    line.setSizeDefinition(new SizeDefinition(sizeID));
                    line.setFinishingMethod(new FinishingMethod(finishingID));
                    line.setDistributionPoint(new DistributionPoint(distributionID));
                    line.setQuantityOrdered(0);
                    // New lines start with quantity 0 and status -1, with both the creation web
                    // user and the current web user set to the caller.
                    line.setStatus(-1);
                    line.setCreationWebUser(currentWU);
                    line.setWebUser(currentWU);
                    // Each new line costs two more database calls: the PLPD ID lookup and the
                    // f_getmaxorderqty function, bound with that ID and the delivery date.
                    long plpdID = this.pdProductListPerDistributionPoint.getPLPDPID(distributionID, productID, sizeID, finishingID);
                    int maxOrderQty = -1;
                    CallableStatement cstmt = null;
                    try {
                        cstmt = con.prepareCall("{? = call f_getmaxorderqty( ?, ? )}");
                        cstmt.registerOutParameter(1, Types.INTEGER);
                        cstmt.setLong(2, plpdID);
                        cstmt.setDate(3, deliveryDate);

                        cstmt.execute();
                        maxOrderQty = cstmt.getInt(1);
                    } finally {
                        DbUtils.close(cstmt);
                    }
                    line.setMaxOrderQty(maxOrderQty);
                    // genericCreate inserts the line and its return value becomes the line's ID;
                    // the line object is not kept after this.
                    line.setID(this.genericCreate(line));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return webOrderLineID;

    }

    /**
     * Splits on commas, trims each part, strips one pair of surrounding single quotes and turns
     * doubled quotes back into one, then drops empty parts. For example 'A', 'B''C', D ,, gives A,
     * B'C and D. A null input gives an empty list.
     */
    private static ArrayList<String> splitInList(String list) {
        ArrayList<String> values = new ArrayList<>();
        if (list == null) {
            return values;
        }
        for (String part : list.split(",")) {
            String value = part.trim();
            // The length check stops a lone quote character from counting as both the opening and
            // the closing quote.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Always writes the web user, the session system user and the current time. Customer reference
     * and delivery date are written only when not null, so passing null leaves the stored value as
     * it is rather than clearing it.
     */
    public void updateInfoForWebOrder(long webOrderID, long webUserID, Date date, String reference) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update weborder wo set \n"
                    + "       wo.webuser_id =?,\n"
                    + "       wo.systemuser_id=?,\n"
                    + "       wo.timestamp=?\n"
                    + (reference != null ? ",wo.customerreference=?\n" : "")
                    + (date != null ? ",wo.deliverydate=?\n" : "")
                    + "where wo.weborder_id =?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, webUserID);
            stmt.setLong(index++, this.getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            // The optional binds follow the text order, reference before date, with the order ID
            // always last.
            if (reference != null) {
                stmt.setString(index++, reference);
            }
            if (date != null) {
                stmt.setDate(index++, date);
            }
            stmt.setLong(index++, webOrderID);
            // The updated row count is not checked, so an unknown order ID completes without
            // error.
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Uses the sequence of the order's processing business unit.
     */
    public WebOrder createWebOrder(WebOrder order) throws ServerArchipelException {
        return createWebOrder(order, true);
    }

    /**
     * Assigns the web order number from a database sequence, inserts the order through the INSERT
     * statement and create, and then sets the day description. With checkSEQforBU the sequence
     * name ends in the processing business unit's code; otherwise the shared SEQ_WEBORDER is used.
     */
    public WebOrder createWebOrder(WebOrder order, boolean checkSEQforBU) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0,
                id = -1;
        try {
            conn = Transaction.getConnection();
            sysUserID = this.getSysUserID();
            if (checkSEQforBU) {
                // The number must be set before create, because createOrStore binds it as the
                // second insert column.
                order.setWebOrderNumber(this.getSequenceNextVal("SEQ_WEBORDER_" + order.getProcessingBusinessUnit().getCode()));
            } else {
                order.setWebOrderNumber(this.getSequenceNextVal("SEQ_WEBORDER"));
            }
            stmt = this.getPrepareStatement(conn, order, true);
            id = this.create(stmt, order, sysUserID);
            order.setID(id);
            // The description is looked up for the delivery weekday in the web user's language, so
            // the web user and its language must be set on the order.
            String dayDesc = DescriptionObjectPDHelper.getDescription("DAY", ABSDateUtils.getABSDayOfWeek(order.getDeliveryDate()), order.getWebUser().getLanguage().getID());
            order.setDayDescription(dayDesc);
            return order;
        } catch (Exception ex) {
            // Errors go through the unique-constraint logging helper instead of
            // ExceptionHandlerServer; if it returns, the order comes back filled as far as the
            // steps got.
            this.handleUniqueConstrainedExceptionLogging(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return order;
    }

    /**
     * Returns, as strings, the numbers of customers linked to the web user whose internet options
     * enable order by date and who have an open order (status 0) delivering today or later. When
     * the user has department assignments for a customer, only orders with a line on a
     * distribution point in one of those departments count; without assignments every such order
     * counts. DISTINCT leaves one entry per customer.
     */
    public ArrayList<String> getCountedWebOrderCustomersForLogOff(long webUserID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> al = new ArrayList<>();
        try {
            String sqlStatement
                    = "SELECT DISTINCT c.customernumber "
                    + " FROM weborder wo, customer c, webusercustomer wuc, customerinternetoptions cio "
                    + " WHERE wuc.customer_id = wo.customer_link_id "
                    + "   AND wo.customer_link_id = c.customer_id "
                    + "   AND c.customer_id = cio.customer_id "
                    + "   AND cio.orderbydatewebportal = 'Y' "
                    + "   AND wuc.webuser_id = ? "
                    + "   AND wo.status = 0 "
                    + "  AND wo.deliverydate >= ? "
                    + "   AND (NOT EXISTS "
                    + "        (SELECT 1 "
                    + "           FROM webuserdepartment wud, webusercustomer wuc "
                    + "          WHERE wud.webusercustomer_id = wuc.webusercustomer_id "
                    + "            AND wuc.webuser_id = ? "
                    + "            AND wuc.customer_id = wo.customer_link_id) "
                    + "OR "
                    + "        (EXISTS "
                    + "         (SELECT 1 "
                    + "            FROM webuserdepartment wud, webusercustomer wuc "
                    + "           WHERE wud.webusercustomer_id = wuc.webusercustomer_id "
                    + "             AND wuc.webuser_id = ? "
                    + "             AND wuc.customer_id = wo.customer_link_id) "
                    + "AND EXISTS "
                    + "         (SELECT 1 "
                    + "            FROM weborderline      wol, "
                    + "                 distributionpoint dp, "
                    + "                 webusercustomer   wuc, "
                    + "                 webuserdepartment wud "
                    + "           WHERE wol.weborder_id = wo.weborder_id "
                    + "             AND wol.distributionpoint_link_id = dp.distributionpoint_id "
                    + "             AND dp.department_id = wud.department_id "
                    + "             AND wud.webusercustomer_id = wuc.webusercustomer_id "
                    + "             AND wuc.webuser_id = ? "
                    + "             AND wuc.customer_id = wo.customer_link_id)" + ")) ";

            stmt = con.prepareStatement(sqlStatement);
            // The web user ID is bound four times, once for each place it appears in the text,
            // with today's date in position 2.
            stmt.setLong(1, webUserID);
            stmt.setDate(2, Date.valueOf(LocalDate.now()));
            stmt.setLong(3, webUserID);
            stmt.setLong(4, webUserID);
            stmt.setLong(5, webUserID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                long customerNumber = rs.getLong(1);
                al.add(String.valueOf(customerNumber));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Finds an order for the customer and web user with the given status and origin 2, and fills
     * it through loadInfo. Only the first matching row is used, and null is returned when none
     * matches.
     */
    public WebOrder getWebOrderForWeb(long status, long customerId, long webUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WebOrder webOrder = null;
        try {

            Connection con = Transaction.getConnection();
            String sqlStatement = "select wo.weborder_id from weborder wo \n"
                    + "where wo.customer_link_id = ? \n"
                    + " and wo.webuser_id = ? \n"
                    + "and wo.status = ? \n"
                    + "and wo.origin = ? \n ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, webUserID);
            stmt.setLong(idx++, status);
            // Origin is fixed at 2 rather than taken from a parameter.
            stmt.setLong(idx++, 2);

            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                rs.getLong(1);
                webOrder = new WebOrder(rs.getLong(idx));
                this.loadInfo(webOrder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Each close has its own handler, so a failure while closing the result set still lets
            // the statement be closed.
            try {
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return webOrder;

    }

    /**
     * Sets the order's status to 0 whatever its current status, together with the session system
     * user and the current time. The web user column is left as it is, and an unknown ID updates
     * nothing without error.
     */
    public void resetWebOrderStatus(long webOrderID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = ""
                    + "update WEBORDER WO\r\n"
                    + "   set WO.STATUS = ?, WO.SYSTEMUSER_ID = ?, WO.TIMESTAMP = ?\r\n"
                    + " where WO.WEBORDER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // columns bound
            stmt.setInt(idx++, 0);
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            // where conditions bound
            stmt.setLong(idx, webOrderID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

}
