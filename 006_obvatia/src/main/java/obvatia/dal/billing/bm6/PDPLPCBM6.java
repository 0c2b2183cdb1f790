/*
 * Stores the BM6 billing settings of a customer product-list entry in the PLPCBM6 table and
 * answers the lookups of the BM6 grid. Reads, inserts, updates and deletes run through JDBC
 * statements built from the SQL strings the constructor assigns, on the connection that
 * Transaction supplies. getCollection, loadInfo and createOrStore read or bind columns in the
 * exact order of those strings. Delivery-day children are loaded, created, upserted and deleted
 * through pdPLPCDelDays alongside the parent row, and history rows are inserted through
 * pdPLPCBM6History in the after-create and after-store hooks. The other public methods serve the
 * grid: they validate a customer, list the customer's active entries, and run a query that totals
 * billing, delivery and circulating quantities for the current week.
 */
package obvatia.dal.billing.bm6;

import obvatia.bl.billing.BM6WeeklyUsageManagement;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.PLPCBM6DelDays;
import obvatia.bl.billing.PLPCBM6History;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository; its statement strings are set once in the constructor and
 * then shared by every call.
 */
@Repository
public class PDPLPCBM6 extends PersistenceDelegate<PLPCBM6> {


    /**
     * Handles the delivery-day rows of a PLPCBM6 record: getCollection and loadDetails load them,
     * the after-create and after-store hooks write them, and remove deletes them.
     */
    private PDPLPCBM6DelDays pdPLPCDelDays;

    /**
     * History rows are only ever inserted through this delegate; nothing here reads, updates or
     * deletes them.
     */
    private PDPLPCBM6History pdPLPCBM6History;


    /**
     * Assigns the inherited statement strings; REMOVE and LOCK_AND_GET_UPD_INFO key on
     * PRODUCTLISTPERCUSTOMER_ID, the column used as this record's ID, and the lock query takes a
     * row lock with for update.
     */
    public PDPLPCBM6() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = " delete from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ? ";
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ? for update ";
    }


    /**
     * Returns every PLPCBM6 row that matches the criteria, each with its delivery days attached.
     * Criteria text from getSQLWhere is appended after AND, and variables are bound only when a
     * where clause exists. Errors are passed to ExceptionHandlerServer.handle, and the result set
     * and statement are closed in finally.
     */
    @Override
    public ArrayList<PLPCBM6> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PLPCBM6> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size serves only as the initial capacity; the list still grows to hold
            // every row.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                PLPCBM6 plpcbm6 = new PLPCBM6(rs.getLong(index++));
                // getDouble returns 0 for SQL NULL, so wasNull restores null and keeps an unset
                // multiplier apart from a real zero; the same holds for the maintenance percentage
                // below. Weekly usage has no such check, so a NULL there reads as 0.
                plpcbm6.setOneOffPriceMultiplier(rs.getDouble(index++));
                if (rs.wasNull()) plpcbm6.setOneOffPriceMultiplier(null);
                plpcbm6.setWeeklyUsage(rs.getInt(index++));
                plpcbm6.setInventoryMaintPerc(rs.getDouble(index++));
                if (rs.wasNull()) plpcbm6.setInventoryMaintPerc(null);
                // Only the exact string Y maps to true; N, any other text and NULL all read as
                // false.
                plpcbm6.setVariableDeliveryQuantity("Y".equals(rs.getString(index++)));
                plpcbm6.setSystemUserID(rs.getLong(index++));
                plpcbm6.setTimestamp(rs.getTimestamp(index++));
                // One extra delivery-day query runs for each row, so a result of n rows costs n +
                // 1 queries.
                plpcbm6.setPlpcBM6DelDays(getDelDays(plpcbm6.getID()));
                al.add(plpcbm6);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    /**
     * Fills an existing object from the LOAD statement. index is shared between binding and
     * reading: once the ID is bound it is 2, so reading starts at ONEOFFPRICEMULTIPLIER and skips
     * the ID in column 1, which the object already holds. A missing row raises the same 1403 code
     * that createOrStore uses for an update that matches nothing.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, PLPCBM6 plpcbm6) throws SQLException, ServerArchipelException {
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, plpcbm6.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                plpcbm6.setOneOffPriceMultiplier(rs.getDouble(index++));
                if (rs.wasNull()) plpcbm6.setOneOffPriceMultiplier(null);
                plpcbm6.setWeeklyUsage(rs.getInt(index++));
                plpcbm6.setInventoryMaintPerc(rs.getDouble(index++));
                if (rs.wasNull()) plpcbm6.setInventoryMaintPerc(null);
                plpcbm6.setVariableDeliveryQuantity("Y".equals(rs.getString(index++)));
                plpcbm6.setSystemUserID(rs.getLong(index++));
                plpcbm6.setTimestamp(rs.getTimestamp(index++));
            } else {
                // 1403: no data found
                throw new SQLException("", "", 1403);
            }
        } finally {
            DbUtils.close(rs);
        }
    }


    /**
     * Attaches delivery days only; history rows are not loaded here.
     */
    @Override
    public void loadDetails(PLPCBM6 plpcbm6) throws ServerArchipelException {
        plpcbm6.setPlpcBM6DelDays(getDelDays(plpcbm6.getID()));
    }

    /**
     * Binds one statement as either an INSERT (createOperation true) or an UPDATE and runs it. It
     * returns the object's own ID, because the key comes from the object and not from the
     * database. The ID changes place: an insert binds it as parameter 1 before the six value
     * columns, seven in all, while an update binds multiplier 1, weekly usage 2, percentage 3,
     * flag 4, user 5, timestamp 6 and the ID as 7 in the where clause.
     */
    public long createOrStore(PreparedStatement stmt, PLPCBM6 plpcbm6, long sysUserID, boolean createOperation)
            throws SQLException {
        int index = 1;
        // A weekly usage of zero or less turns the flag off on the caller's object itself, so the
        // change is visible after the call as well as in the stored N.
        if (plpcbm6.getWeeklyUsage() <= 0) {
            plpcbm6.setVariableDeliveryQuantity(false);
        }
        if (createOperation) stmt.setLong(index++, plpcbm6.getID());
        if (plpcbm6.getOneOffPriceMultiplier() == null)
            stmt.setNull(index++, Types.DOUBLE);
        else stmt.setDouble(index++, plpcbm6.getOneOffPriceMultiplier());
        stmt.setInt(index++, plpcbm6.getWeeklyUsage());
        // The percentage is written only when the object marks it as specific; otherwise the
        // column becomes NULL even when a value is set.
        if (plpcbm6.getInventoryMaintPerc() == null || !plpcbm6.isSpecificMaintInv())
            stmt.setNull(index++, Types.DOUBLE);
        else stmt.setDouble(index++, plpcbm6.getInventoryMaintPerc().doubleValue());

        stmt.setString(index++, plpcbm6.isVariableDeliveryQuantity() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // The timestamp comes from the application server's clock at bind time, not from the
        // database.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) stmt.setLong(index, plpcbm6.getID());
        int rows = stmt.executeUpdate();

        // An update that matches no row becomes the same 1403 error that loadInfo raises; an
        // insert never reaches this check.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return plpcbm6.getID();
    }

    /**
     * Delegates with createOperation true, so the ID is bound first.
     */
    @Override
    public long create(PreparedStatement stmt, PLPCBM6 plpcbm6, long sysUserID)
            throws SQLException {
        return createOrStore(stmt, plpcbm6, sysUserID, true);

    }

    /**
     * Delegates with createOperation false; the returned ID is discarded.
     */
    @Override
    public void store(PreparedStatement stmt, PLPCBM6 plpcbm6, long sysUserID) throws SQLException {
        createOrStore(stmt, plpcbm6, sysUserID, false);
    }

    /**
     * Column order must match the reading order in getCollection, and the always-true 0 = 0 lets
     * extra conditions follow with AND.
     */
    private static String getSQLSelectAll() {
        return " select PRODUCTLISTPERCUSTOMER_ID, ONEOFFPRICEMULTIPLIER, WEEKLYUSAGE, INVENTORYMAINTPERC, VARIABLEDELIVERYQUANTITY, SYSTEMUSER_ID, TIMESTAMP  from PLPCBM6  where 0 = 0 ";
    }

    /**
     * The same columns as getSQLSelectAll, restricted to one ID; loadInfo reads from column 2
     * onward.
     */
    private static String getSQLSelectOneRecord() {
        return " select PRODUCTLISTPERCUSTOMER_ID, ONEOFFPRICEMULTIPLIER, WEEKLYUSAGE, INVENTORYMAINTPERC, VARIABLEDELIVERYQUANTITY, SYSTEMUSER_ID, TIMESTAMP  from PLPCBM6  where PRODUCTLISTPERCUSTOMER_ID = ? ";
    }

    /**
     * The seven listed columns are bound by createOrStore, with the ID first.
     */
    private static String getSQLInsert() {
        return " insert into PLPCBM6  (PRODUCTLISTPERCUSTOMER_ID, ONEOFFPRICEMULTIPLIER, WEEKLYUSAGE, INVENTORYMAINTPERC, VARIABLEDELIVERYQUANTITY, SYSTEMUSER_ID, TIMESTAMP )  values ( " + getParams(7) + " )";
    }

    /**
     * Six set columns followed by the ID in the where clause, matching the update branch of
     * createOrStore.
     */
    private static String getSQLUpdate() {
        return " update PLPCBM6  set ONEOFFPRICEMULTIPLIER = ?, WEEKLYUSAGE = ?, INVENTORYMAINTPERC = ?, VARIABLEDELIVERYQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PRODUCTLISTPERCUSTOMER_ID = ? ";
    }

    /**
     * Reads all delivery-day rows for one PLPCBM6 ID.
     */
    private List<PLPCBM6DelDays> getDelDays(long id) throws ServerArchipelException {
        return pdPLPCDelDays.loadAll(id);
    }

    /**
     * Inserts every delivery-day and history child that the object carries; a null list is skipped
     * and an empty one does nothing.
     */
    @Override
    protected void actionsAfterCreatePO(PLPCBM6 obj) throws ServerArchipelException {
        if (obj.getPlpcBM6DelDays() != null) {
            for (PLPCBM6DelDays plpcBM6DelDay : obj.getPlpcBM6DelDays()) {
                pdPLPCDelDays.create(plpcBM6DelDay);
            }
        }
        if (obj.getPlpcBM6History() != null) {
            for (PLPCBM6History plpcBM6History : obj.getPlpcBM6History()) {
                pdPLPCBM6History.create(plpcBM6History);
            }
        }
    }

    /**
     * After an update, upserts the delivery days and inserts the history rows.
     */
    @Override
    protected void actionsAfterStorePO(PLPCBM6 obj) throws ServerArchipelException {
        if (obj.getPlpcBM6DelDays() != null) {
            for (PLPCBM6DelDays plpcBM6DelDay : obj.getPlpcBM6DelDays()) {
                // Each child is looked up by its parent ID and deliveries per week, so that pair
                // serves as its key: a match is updated and anything else is inserted.
                if (pdPLPCDelDays.existsPLPCBM6DelDaysRecord(plpcBM6DelDay.getProductListPerCustomer().getID(), plpcBM6DelDay.getDeliveriesPerWeek())) {
                    pdPLPCDelDays.store(plpcBM6DelDay);
                } else {
                    pdPLPCDelDays.create(plpcBM6DelDay);
                }
            }
        }
        // Every history entry the object carries is inserted on each store and never updated.
        if (obj.getPlpcBM6History() != null) {
            for (PLPCBM6History plpcBM6History : obj.getPlpcBM6History()) {
                pdPLPCBM6History.create(plpcBM6History);
            }
        }

    }

    /**
     * Deletes the delivery-day rows before handing the ID to the base removal, so no delivery-day
     * rows remain for an ID whose PLPCBM6 row is gone.
     */
    @Override
    public void remove(long id) throws ServerArchipelException {
        pdPLPCDelDays.deleteDeliveryDays(id);
        super.remove(id);
    }

    /**
     * Returns ID-only PLPCBM6 objects for the customer's entries that have a PLPCBM6 row and a
     * DATEINACTIVE on or after today; no other fields are read.
     */
    public List<PLPCBM6> getAllPLPCBM6ForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PLPCBM6> plpcBM6List = new ArrayList<>();
        try {
            String sqlStatement =
                    "select PLPCBM6.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                            "  from PLPCBM6 PLPCBM6, PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                            " where PLPCBM6.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                            "   and PLPC.CUSTOMER_ID = ?\r\n" +
                            "   and PLPC.DATEINACTIVE >= ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            // Date.valueOf(LocalDate.now()) is today at midnight, so an entry whose DATEINACTIVE
            // falls at any time today is still returned.
            stmt.setDate(index, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                PLPCBM6 plpcBM6 = new PLPCBM6(rs.getLong(index++));
                plpcBM6List.add(plpcBM6);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpcBM6List;
    }

    /**
     * True when a PLPCBM6 row exists for the ID. Any error, including one raised while closing, is
     * passed to ExceptionHandlerServer.handle; if that returns, the method reports false.
     */
    public boolean existsPlpcBM6(long plpcID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                    "select 1 from PLPCBM6 BM6 where BM6.PRODUCTLISTPERCUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Returns one message type from MsgValidationCustomerForBM6Grid after checks made in this
     * order: the customer is active, it has an active billing-method 6 product, and it has a
     * delivery day of merchandise type 1. The first check that fails decides the result. When all
     * pass, or when no customer row comes back, MSGNOERROR is returned.
     */
    public int validateCustomerForBM6Grid(long customerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The outer joins keep the customer row even when no product or delivery day matches;
            // min over such an empty join is NULL, which the reading code tests with wasNull.
            // group by collapses the join back to one row per customer.
            String sqlStatement =
                    "select C.CUSTOMER_ID, \r\n" +
                            "       C.DATEACTIVE, \r\n" +
                            "       C.DATEINACTIVE, \r\n" +
                            "       C.ACTIVE, \r\n" +
                            "       min(PLPC.PRODUCTLISTPERCUSTOMER_ID) EXISTPLPCID,\r\n" +
                            "       min(CDD.DAY_ID) EXISTDAYID \r\n" +
                            "  from CUSTOMER C\r\n" +
                            "  left outer join PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                            "    on C.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" +
                            "   and PLPC.BILLINGMETHOD = 6" +
                            "   and PLPC.DATEACTIVE <= sysdate\r\n" +
                            "   and TRUNC(PLPC.DATEINACTIVE) >= TRUNC(sysdate)\r\n" +
                            "  left outer join CUSTOMERDELIVERYDAY CDD\r\n" +
                            "    on CDD.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
                            "   and CDD.TYPEOFMERCHADISE =  1" +
                            " where C.CUSTOMER_ID = ? \r\n" +
                            " group by C.CUSTOMER_ID, C.DATEACTIVE, C.DATEINACTIVE, C.ACTIVE";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, customerId);
            rs = stmt.executeQuery();
            // skip CUSTOMER_ID
            index = 2;
            if(rs.next()) {
                LocalDate localDate = LocalDate.now();
                Date custStartDate = rs.getDate(index++);
                Date custEndDate = rs.getDate(index++);
                boolean custActive = "Y".equals(rs.getString(index++));
                // The customer counts as inactive if it starts after today, ends today or earlier,
                // or ACTIVE is not Y. For example, a DATEINACTIVE equal to today gives compareTo
                // 0, which returns MSGNOACTIVECUSTOMER.
                if(custStartDate.toLocalDate().compareTo(localDate) > 0 ||
                        custEndDate.toLocalDate().compareTo(localDate) <= 0 ||
                        !custActive) {
                    return BM6WeeklyUsageManagement.MsgValidationCustomerForBM6Grid.MSGNOACTIVECUSTOMER.getMsgType();
                }
                else {
                    // The value is read only so that wasNull can show whether any product matched.
                    rs.getLong(index++);
                    if(rs.wasNull()){
                        return BM6WeeklyUsageManagement.MsgValidationCustomerForBM6Grid.MSGNOACTIVEBM6PROD.getMsgType();
                    } else {
                        // The same test on column 6, the lowest matching delivery day.
                        rs.getInt(index);
                        if(rs.wasNull()){
                            return BM6WeeklyUsageManagement.MsgValidationCustomerForBM6Grid.MSGNOCUSTDELIVERYDAY.getMsgType();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return BM6WeeklyUsageManagement.MsgValidationCustomerForBM6Grid.MSGNOERROR.getMsgType();
    }

    /**
     * Builds one grid row for each active BM6 product of the customer, or only for plpcId when it
     * is positive, with this week's billing, delivery and circulating-inventory figures.
     * Placeholders are bound strictly in text order, so any change to the query text must be
     * mirrored here.
     */
    public List<BM6WeeklyUsageManagement> getBM6ProductdsForCustomer(long custId, long plpcId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BM6WeeklyUsageManagement> plpcBM6List = new ArrayList<>();
        try {
            String sqlStatement = getBM6ProductdsForCustomerQuery(plpcId);
            // One instant supplies every week and year number, so all binds refer to the same
            // week.
            Date date = new Date(System.currentTimeMillis());
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            // The three language IDs fill the only placeholders that come before the customer
            // filter in the text, which sit in the three description sub-selects.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, custId);
            // Bound only when positive, mirroring the optional clause that the query builder adds
            // under the same test.
            if(plpcId > 0) {
                stmt.setLong(index++, plpcId);
            }
            // Week order: the season week, then the three weekly-stop comparisons (between,
            // greater than, less than).
            stmt.setInt(index++, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(index++, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(index++, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(index++, ABSDateUtils.getWeekNumber(date));
            // Year-week stop: year, week and year for the start test, then year, week and year for
            // the end test.
            stmt.setInt(index++, ABSDateUtils.getYearNumberOfWeek(date));
            stmt.setInt(index++, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(index++, ABSDateUtils.getYearNumberOfWeek(date));
            stmt.setInt(index++, ABSDateUtils.getYearNumberOfWeek(date));
            stmt.setInt(index++, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(index, ABSDateUtils.getYearNumberOfWeek(date));
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                BM6WeeklyUsageManagement plpcBM6Mgr = new BM6WeeklyUsageManagement();
                plpcBM6Mgr.fillDefaultValues();
                plpcBM6Mgr.setPlpcId(rs.getLong(index++));
                plpcBM6Mgr.setCustomerId(rs.getLong(index++));
                plpcBM6Mgr.setCode(rs.getString(index++));
                plpcBM6Mgr.setDescription(rs.getString(index++));
                plpcBM6Mgr.setSzDescription(rs.getString(index++));
                plpcBM6Mgr.setFnDescription(rs.getString(index++));
                plpcBM6Mgr.setStartDate(rs.getDate(index++));
                plpcBM6Mgr.setEndDate(rs.getDate(index++));
                plpcBM6Mgr.setWeeklyUsage(rs.getInt(index++));
                // The three totals come from outer-joined sums; getInt turns a NULL total, for a
                // product with no matching lines, into 0. The percentage below has no wasNull
                // check either.
                plpcBM6Mgr.setBillingQty(rs.getInt(index++));
                plpcBM6Mgr.setDeliverQty(rs.getInt(index++));
                plpcBM6Mgr.setCircInventory(rs.getInt(index++));
                plpcBM6Mgr.setInventoryMaintPercent(rs.getDouble(index++));
                plpcBM6Mgr.setVariableDel("Y".equals(rs.getString(index)));
                plpcBM6List.add(plpcBM6Mgr);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpcBM6List;
    }

    /**
     * Builds the grid query from four WITH blocks. VV_PLPCDISTRPOINTSDL yields the customer's
     * billing-method 6 entries that have a PLPCBM6 row, joined through department and distribution
     * point to standard deliveries. For each entry it picks one active delivery line and its
     * distribution-point product with ROWNUM = 1, and it takes the percentage from
     * PACK_BM6.GETCURRENTFACTORS instead of the PLPCBM6 column. It yields one row per matching
     * standard delivery. The other three blocks sum fixed rent quantity, delivery amounts and
     * rental-quantity adjustments up to now for each entry.
     */
    private String getBM6ProductdsForCustomerQuery(long plpcId) {
        // Fixed rent counts only lines that have no season or whose season includes this week, and
        // leaves out any line with a weekly, year-week or date stop in force. A weekly stop whose
        // start week exceeds its end week wraps the year end: with start 50 and end 3, week 52 is
        // stopped since 52 > 50, and week 2 since 2 < 3. The final select outer-joins the totals,
        // so entries without lines still appear, and keeps only entries active at sysdate.
        return "with VV_PLPCDISTRPOINTSDL\r\n" +
                "as\r\n" +
                "(select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CUSTOMER_ID, P.CODE,"+ getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") +  " PRODDESC, PLPC.SIZEDEFINITION_ID,"+
                getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") + " SDDESC, PLPC.FINISHINGMETHOD_ID, "+ getCFsDescriptionSubSelect("plpc.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " FMDESC, PLPC.DATEACTIVE, PLPC.DATEINACTIVE, \r\n" +
                " PLPCBM6.WEEKLYUSAGE, \r\n" +
                "(select SDL.PRODUCTLISTPERDISTRIBPOINT_ID \r\n" +
                "             from STANDARDDELIVERYLINE SDL \r\n" +
                "            where SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID \r\n" +
                "              and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \r\n" +
                "              and SDL.DATEACTIVE <= sysdate and SDL.DATEINACTIVE >= sysdate \r\n" +
                "              and ROWNUM = 1) PRODUCTLISTPERDISTRIBPOINT_ID,  \r\n" +
                "   (select SDL.STANDARDDELIVERYLINE_ID \r\n" +
                "                     from STANDARDDELIVERYLINE SDL \r\n" +
                "                    where SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID \r\n" +
                "                      and SDL.PRODUCTLISTPERCUSTOMER_ID =   PLPC.PRODUCTLISTPERCUSTOMER_ID \r\n" +
                "                      and SDL.DATEACTIVE <= sysdate   and SDL.DATEINACTIVE >= sysdate \r\n" +
                "                      and ROWNUM = 1) STANDARDDELIVERYLINE_ID, \r\n" +
                " (select PACK_BM6.GETCURRENTFACTORS(PLPC.PRODUCTLISTPERCUSTOMER_ID).INVENTORYMAINTPERC " +
                " FROM DUAL) INVENTORYMAINTPERC, " +
                " PLPCBM6.VARIABLEDELIVERYQUANTITY " +
                "   from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, PLPCBM6 PLPCBM6,\r\n" +
                "         DEPARTMENT  DEP, \r\n" +
                "         DISTRIBUTIONPOINT   DIP, \r\n" +
                "          STANDARDDELIVERY           SD \r\n" +
                "   where  PLPC.BILLINGMETHOD = 6" +
                "    and PLPC.PRODUCT_ID = P.PRODUCT_ID" +
                "\r\n    and plpcBM6.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \r\n"+
                "    and PLPC.CUSTOMER_ID = ? \r\n"+
                "    and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID    \r\n" +
                "    and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" +
                "    and SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\r\n" +
                (plpcId > 0 ? " and plpcBM6.PRODUCTLISTPERCUSTOMER_ID = ? " : " ")+
                "  ),\r\n" +
                " VV_BILLINGQTY as(   \r\n" +
                "        select VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID, COALESCE(sum(SDL.FIXEDRENTQUANTITY), 0) BillingFixedRentQty \r\n" +
                "        from VV_PLPCDISTRPOINTSDL  VVPLPCDISTRPOINTSDL, STANDARDDELIVERYLINE       SDL\r\n" +
                "        where SDL.STANDARDDELIVERYLINE_ID = VVPLPCDISTRPOINTSDL.STANDARDDELIVERYLINE_ID\r\n" +
                "          and (NVL(SDL.SEASON_ID, 0) = 0 or exists\r\n" +
                "                (select 1\r\n" +
                "                   from SEASONWEEK SW\r\n" +
                "                  where SW.SEASON_ID = SDL.SEASON_ID\r\n" +
                "                    and SW.WEEKNUMBER = ?))\r\n" +
                "             AND NOT EXISTS\r\n" +
                "         (select 1\r\n" +
                "                  from TEMPORARYDELIVERYSTOP WS\r\n" +
                "                 where WS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID\r\n" +
                "                   and WS.TEMPSTOPRENTFORWEEK = 'Y'\r\n" +
                "                   and ((WS.TEMPORARYSTOPSTARTWEEK <= WS.TEMPORARYSTOPENDWEEK and\r\n" +
                "                       ? between WS.TEMPORARYSTOPSTARTWEEK and\r\n" +
                "                       WS.TEMPORARYSTOPENDWEEK) or\r\n" +
                "                       (WS.TEMPORARYSTOPSTARTWEEK > WS.TEMPORARYSTOPENDWEEK and\r\n" +
                "                       (? > WS.TEMPORARYSTOPSTARTWEEK or\r\n" +
                "                       ? < WS.TEMPORARYSTOPENDWEEK))))\r\n" +
                "           and not exists\r\n" +
                "         (select 1\r\n" +
                "                  from TEMPORARYDELIVERYSTOP YWS\r\n" +
                "                 where YWS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID\r\n" +
                "                   and YWS.TEMPSTOPRENTFORYEARWEEK = 'Y'\r\n" +
                "                   and ((? = YWS.TEMPORARYSTOPSTARTYEAR and\r\n" +
                "                       ? >= YWS.TEMPSTOPSTARTWEEKFORYEAR) or\r\n" +
                "                       ? > YWS.TEMPORARYSTOPSTARTYEAR)\r\n" +
                "                   and ((? = YWS.TEMPORARYSTOPENDYEAR and\r\n" +
                "                       ? <= YWS.TEMPSTOPENDWEEKFORYEAR) or\r\n" +
                "                       ? < YWS.TEMPORARYSTOPENDYEAR))\r\n" +
                "           and not exists\r\n" +
                "         (select 1\r\n" +
                "                  from TEMPORARYDELIVERYSTOP WS\r\n" +
                "                 where WS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID\r\n" +
                "                   and WS.TEMPSTOPRENTFORDATE = 'Y'\r\n" +
                "                   and WS.STARTDATE <=sysdate\r\n" +
                "                   and WS.ENDDATE >=sysdate)    \r\n" +
                "         GROUP BY VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID),\r\n" +
                " VV_DELIVERQTY as\r\n" +
                "         (SELECT  VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID,SUM(SDA.AMOUNT) DELIVERYQTY \r\n" +
                "         FROM VV_PLPCDISTRPOINTSDL  VVPLPCDISTRPOINTSDL ,  STANDARDDELIVERYAMOUNT SDA\r\n" +
                "         where SDA.STANDARDDELIVERYLINE_ID = VVPLPCDISTRPOINTSDL.STANDARDDELIVERYLINE_ID\r\n" +
                "         GROUP BY VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID ),\r\n" +
                " VV_CIRCULATINGINV as         \r\n" +
                "      ( select  VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID,SUM(RQA.QUANTITY) CIRCULATINGINV \r\n" +
                "        from VV_PLPCDISTRPOINTSDL VVPLPCDISTRPOINTSDL,   RENTALQTYADJUSTMENT RQA\r\n" +
                "        where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = VVPLPCDISTRPOINTSDL.PRODUCTLISTPERDISTRIBPOINT_ID       \r\n" +
                "        and RQA.ADJUSTMENTDATE <= SYSDATE\r\n" +
                "        GROUP BY VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                "      )\r\n" +
                " select VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID, VVPLPCDISTRPOINTSDL.CUSTOMER_ID, VVPLPCDISTRPOINTSDL.CODE, VVPLPCDISTRPOINTSDL.PRODDESC, VVPLPCDISTRPOINTSDL.SDDESC, VVPLPCDISTRPOINTSDL.FMDESC,  VVPLPCDISTRPOINTSDL.DATEACTIVE, VVPLPCDISTRPOINTSDL.DATEINACTIVE, VVPLPCDISTRPOINTSDL.WEEKLYUSAGE,\r\n" +
                " VVBILLINGQTY.BILLINGFIXEDRENTQTY, VVDELIVERQTY.DELIVERYQTY, VVCIRCULATINGINV.CIRCULATINGINV, VVPLPCDISTRPOINTSDL.INVENTORYMAINTPERC, \r\n" +
                " VVPLPCDISTRPOINTSDL.VARIABLEDELIVERYQUANTITY \r\n" +
                "   from VV_PLPCDISTRPOINTSDL  VVPLPCDISTRPOINTSDL  left outer join  VV_BILLINGQTY VVBILLINGQTY ON VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID = VVBILLINGQTY.PRODUCTLISTPERCUSTOMER_ID \r\n" +
                "   left outer join VV_DELIVERQTY VVDELIVERQTY on VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID = VVDELIVERQTY.PRODUCTLISTPERCUSTOMER_ID \r\n" +
                " " +
                "   left outer join VV_CIRCULATINGINV VVCIRCULATINGINV  ON VVPLPCDISTRPOINTSDL.PRODUCTLISTPERCUSTOMER_ID = VVCIRCULATINGINV.PRODUCTLISTPERCUSTOMER_ID \r\n" +
                "   where VVPLPCDISTRPOINTSDL.DATEACTIVE <= sysdate and VVPLPCDISTRPOINTSDL.DATEINACTIVE >= sysdate \r\n";
    }

}
