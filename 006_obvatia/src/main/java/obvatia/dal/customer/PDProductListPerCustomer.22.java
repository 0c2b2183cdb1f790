package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for PRODUCTLISTPERCUSTOMER rows. Every method runs on the connection of the current
 * Transaction and closes only its own statements and result sets, never the connection.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    private PDSizeDefinition pdSizeDefinition;

    public void resetNoChargeMerchandiseBuyout(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // Only entries with ALLOWRETURNTOSTOCK 4 for this customer change: the size star entry is
        // set to 0 and all others to 3. SYSTEMUSER_ID and TIMESTAMP are stamped on each changed
        // row.
        String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC " +
                "		set PLPC.ALLOWRETURNTOSTOCK = case PLPC.SIZEDEFINITION_ID " +
                "                                   when ? then " +
                "                                    ? " +
                "                                   else " +
                "                                    ? " +
                "                                 end, " +
                "				PLPC.SYSTEMUSER_ID = ?, " +
                "				PLPC.TIMESTAMP = ? " +
                " where PLPC.CUSTOMER_ID = ? " +
                "		and PLPC.ALLOWRETURNTOSTOCK = ? ";
        // One timestamp is taken before the update, so all rows changed by this call carry the
        // same value.
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 4);
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the customer's entries with ALLOWRETURNTOSTOCK 4 when the customer has
     * MERCHANDISEBUYOUTCHARGE 'Y', limited to one activity when activityID > 0. An empty list
     * means nothing matched, or an SQL error was handled.
     */
    public List<ProductListPerCustomer> getPLPCsForInactivateCustomerWithMBYO(long customerID, long activityID, Date inactiveDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();
        try {
            /* The customer has merchandise buyout charge and the product list entry has
             * ALLOWRETURNTOSTOCK 4; only entries valid at the inactive date or
             * starting after it are selected */
            String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
                    "       PLPC.DATEINACTIVE, " +
                    "       PLPC.CUSTOMER_ID, " +
                    "       PLPC.ALLOWRETURNTOSTOCK, " +
                    "       NVL ((select BP.MBYOPPERCENTAGE " +
                    "              from PLPCBUDGETPROTECTION BP " +
                    "             where BP.PRODUCTLISTPERCUSTOMER_ID = " +
                    "                   PLPC.PRODUCTLISTPERCUSTOMER_ID), ?) " +
                    "  from PRODUCTLISTPERCUSTOMER PLPC " +
                    "  join CUSTOMEREXTRAINFO CEI " +
                    "    on CEI.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                    " where CEI.MERCHANDISEBUYOUTCHARGE = ? " +
                    "   and PLPC.ALLOWRETURNTOSTOCK = ? " +
                    " 	and PLPC.CUSTOMER_ID = ? " +
                    "		and ((PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ?) " +
                    "					or PLPC.DATEACTIVE > ?) ";
            if (activityID > 0) {
                sqlStatement = sqlStatement + " 	and PLPC.PRODUCT_ID in (select PRODUCT.PRODUCT_ID  " +
                        "																from PRODUCT, PRODUCTGROUP " +
                        "																 where PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID   " +
                        "																 and PRODUCTGROUP.ACTIVITY_ID = ?) ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Fallback MBYO percentage for entries without a PLPCBUDGETPROTECTION row; it is bound
            // first because the NVL sub-select comes before the where clause.
            stmt.setDouble(index++, 0.);
            stmt.setString(index++, "Y");
            stmt.setInt(index++, 4);
            stmt.setLong(index++, customerID);
            // The same date fills all three date placeholders: valid on that date, or starting
            // after it.
            stmt.setDate(index++, inactiveDate);
            stmt.setDate(index++, inactiveDate);
            stmt.setDate(index++, inactiveDate);
            // The activity placeholder is always last, matching the clause appended only when
            // activityID > 0.
            if (activityID > 0)
                stmt.setLong(index++, activityID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setDateInactive(rs.getDate(index++));
                plpc.setCustomer(new Customer(rs.getLong(index++)));
                plpc.setAllowReturnToStock(rs.getInt(index++));
                // The budget protection object is always created with the entry's id, even when
                // the percentage came from the 0 fallback.
                plpc.setPlpcBudgetProtection(new PLPCBudgetProtection(plpc.getID()));
                plpc.getPlpcBudgetProtection().setMBYOPercentage(rs.getDouble(index++));
                result.add(plpc);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Update PLPC to set dateinactive as given by inactiveDate.<br>
     * If date active greater than inactiveDate, set dateinactive equal to dateactive.
     *
     * @param proxyPL       progress bar to increment
     * @param customerID    customer id
     * @param activityID    activity to restrict the update to, or 0 for all
     * @param inactiveDate  date to set as dateinactive
     * @param lostReason    lost reason to store, may be null
     * @param competitor    lost competitor to store, may be null
     * @throws SQLException
     */
    public void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL, long customerID, long activityID,
                                                  Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws SQLException {
        // Unlike the other methods here, an SQLException is not passed to ExceptionHandlerServer;
        // it propagates to the caller.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            // Placeholders are bound in the order the optional clauses are appended: date, user,
            // timestamp, then lost reason and competitor if given, then customer and the date
            // twice, then activity if activityID > 0. A new optional clause must keep both
            // sequences in step.
            String sqlStatement = "update PRODUCTLISTPERCUSTOMER " +
                    "	  set DATEINACTIVE = ?, " +
                    "			 	SYSTEMUSER_ID = ?, " +
                    "				TIMESTAMP = ? ";
            if (lostReason != null) {
                sqlStatement += ", LOSTREASON_ID = ? ";
            }
            if (competitor != null) {
                sqlStatement += ", LOSTCOMPETITOR_ID = ? ";
            }
            // First pass: entries valid at inactiveDate get it as their DATEINACTIVE.
            sqlStatement += " where CUSTOMER_ID = ? " +
                    "		and DATEACTIVE <= ? " +
                    "		and DATEINACTIVE >= ? ";
            if (activityID > 0) {
                sqlStatement += " and PRODUCT_ID in (select PRODUCT.PRODUCT_ID " +
                        " from PRODUCT, PRODUCTGROUP " +
                        "where PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID  " +
                        " and PRODUCTGROUP.ACTIVITY_ID = ?) ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setDate(i++, inactiveDate);
            stmt.setLong(i++, getSysUserID());
            stmt.setTimestamp(i++, timeStamp);
            if (lostReason != null)
                stmt.setLong(i++, lostReason.getID());
            if (competitor != null)
                stmt.setLong(i++, competitor.getID());
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, inactiveDate);
            stmt.setDate(i++, inactiveDate);
            if (activityID > 0)
                stmt.setLong(i++, activityID);
            stmt.execute();
            // The progress bar advances once per update, twice in total per call.
            proxyPL.incrementBar();
            // Second pass: entries that start after inactiveDate are closed on their own
            // DATEACTIVE, so DATEINACTIVE never ends up before DATEACTIVE. The two passes touch
            // disjoint rows, split by DATEACTIVE against inactiveDate.
            sqlStatement = "update PRODUCTLISTPERCUSTOMER " +
                    "	  set DATEINACTIVE = DATEACTIVE, " +
                    "			 	SYSTEMUSER_ID = ?, " +
                    "				TIMESTAMP = ? ";
            if (lostReason != null) {
                sqlStatement += ", LOSTREASON_ID = ? ";
            }
            if (competitor != null) {
                sqlStatement += ", LOSTCOMPETITOR_ID = ? ";
            }
            sqlStatement += " where CUSTOMER_ID = ? " +
                    "	 and DATEACTIVE > ? ";
            if (activityID > 0) {
                sqlStatement += " and PRODUCT_ID in (select PRODUCT.PRODUCT_ID " +
                        " from PRODUCT, PRODUCTGROUP " +
                        "where PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID  " +
                        " and PRODUCTGROUP.ACTIVITY_ID = ?) ";
            }
            // The first statement is closed before the variable is reused, because the finally
            // block closes only the last one.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            i = 1;
            stmt.setLong(i++, getSysUserID());
            stmt.setTimestamp(i++, timeStamp);
            if (lostReason != null)
                stmt.setLong(i++, lostReason.getID());
            if (competitor != null)
                stmt.setLong(i++, competitor.getID());
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, inactiveDate);
            if (activityID > 0)
                stmt.setLong(i++, activityID);
            stmt.execute();
            proxyPL.incrementBar();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Return existing finishingmethod for customerID, productID, sizeID and valid now
     *
     * @param customerID customer id
     * @param productID  product id
     * @param sizeID     size id
     * @return FM Id, or 0 if none found
     * @throws ServerArchipelException
     */
    public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT FINISHINGMETHOD_ID " +
                    "FROM PRODUCTLISTPERCUSTOMER " +
                    "WHERE  CUSTOMER_ID = ? AND PRODUCT_ID =  ? AND " +
                    "SIZEDEFINITION_ID = ? " +
                    "AND  ? between DATEACTIVE AND DATEINACTIVE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            // Validity is checked against today's date, both DATEACTIVE and DATEINACTIVE
            // inclusive. Only the first matching row is used.
            stmt.setDate(4, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getLong(1);
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled SQL error; the result is 0 as for "not found".
        return 0;
    }

    /**
     * Finishing methods the customer has for the product in the given size or in the size star,
     * valid at deliveryDate inclusive. With checkClean, only entries with CLEANCOUNT 'Y' are
     * included.
     */
    public ArrayList<FinishingMethod> getPLPCFinishingMethods(long customerID, long productID,
                                                              long sizeID, boolean checkClean, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<FinishingMethod> arrayFm = new ArrayList<FinishingMethod>();
        try {
            String sqlStatement = "SELECT PLPC.FINISHINGMETHOD_ID, FM.CODE , "
                    + getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                    "                             FROM PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM\n" +
                    "                            WHERE  PLPC.CUSTOMER_ID = ? AND  \n" +
                    "                            PLPC.PRODUCT_ID =  ? AND  \n" +
                    "                            (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?) AND  \n" +
                    "                            ? BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE \n" +
                    "                            AND FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                    "                             ";
            if (checkClean) {
                sqlStatement += " AND PLPC.CLEANCOUNT = ?\n ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The language placeholder belongs to the description sub-select in the select list,
            // so it is bound before the where placeholders.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            stmt.setLong(idx++, sizeStarID);
            stmt.setDate(idx++, deliveryDate);
            if (checkClean) {
                stmt.setString(idx++, "Y");
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                FinishingMethod fm = new FinishingMethod();
                fm.setID(rs.getLong(idx++));
                fm.setCode(rs.getString(idx++));
                fm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                // Several entries can yield the same finishing method (one per size variant), so
                // duplicates are dropped using FinishingMethod.equals.
                if (!arrayFm.contains(fm)) {
                    arrayFm.add(fm);
                }
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return arrayFm;
    }

    /**
     * Return the product list per customer valid at the given date.<br>
     * The lookup is done in this order: with the given size and finishing method,
     * with the given size only, with the special size and finishing method and
     * with the special size only.
     * <p>
     * This method is intended for issue, merchandise buy out, etc.
     *
     * @param date              date the entry must be valid at
     * @param customerID        customer id
     * @param productID         product id
     * @param sizeDefinitionID  size id
     * @param finishingMethodID finishing method id
     * @return the loaded product list per customer, or null if none found
     * @throws ServerArchipelException
     */
    public ProductListPerCustomer getProductListPerCustomerForIssue(Date date, long customerID, long productID,
                                                                    long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtFM = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID " +
                    "from PRODUCTLISTPERCUSTOMER " +
                    "where CUSTOMER_ID = ? " +
                    "and PRODUCT_ID = ? " +
                    "and SIZEDEFINITION_ID = ? " +
                    "and DATEACTIVE <= ? " +
                    "and DATEINACTIVE >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            // substring(7) drops the leading "select " (seven characters) so the index hint can go
            // right after the keyword. The five placeholders stay in the same order, and
            // FINISHINGMETHOD_ID becomes placeholder 6. Any change to the start of sqlStatement
            // must keep exactly "select " there.
            stmtFM = con.prepareStatement("select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ "
                    + sqlStatement.substring(7) + " and FINISHINGMETHOD_ID = ? ");
            stmtFM.setLong(1, customerID);
            stmtFM.setLong(2, productID);
            stmtFM.setLong(3, sizeDefinitionID);
            stmtFM.setDate(4, date);
            stmtFM.setDate(5, date);
            stmtFM.setLong(6, finishingMethodID);
            // Lookup chain, stopping at the first hit: given size with finishing method, given
            // size alone, special size with finishing method, special size alone. Both statements
            // are reused for the later steps with new bindings, so every placeholder is set again
            // before each run.
            rs = stmtFM.executeQuery();
            if (!rs.next()) {
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, sizeDefinitionID);
                stmt.setDate(4, date);
                stmt.setDate(5, date);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    //search for customer specific item
                    stmtFM.setLong(1, customerID);
                    stmtFM.setLong(2, productID);
                    stmtFM.setLong(3, getSpecialSizeID());
                    stmtFM.setDate(4, date);
                    stmtFM.setDate(5, date);
                    stmtFM.setLong(6, finishingMethodID);

                    DbUtils.close(rs);
                    rs = stmtFM.executeQuery();
                    if (!rs.next()) {
                        stmt.setLong(1, customerID);
                        stmt.setLong(2, productID);
                        stmt.setLong(3, getSpecialSizeID());
                        stmt.setDate(4, date);
                        stmt.setDate(5, date);
                        DbUtils.close(rs);
                        rs = stmt.executeQuery();
                        if (!rs.next()) {
                            // No entry matched in any of the four steps; the caller receives null.
                            return null;
                        }
                    }
                }
            }
            // rs here is positioned on the row of whichever step matched. Only the first row's id
            // is used, even when several entries are valid at the date.
            ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
            loadInfo(plpc);
            return plpc;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtFM != null)
                    stmtFM.close();
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
        return null;
    }

    /**
     * return next rent end date for scheme used
     *
     * @param customerID          customer id
     * @param productID           product id
     * @param sizeID              size id
     * @param finishingMethodID   finishing method id
     * @param daysInCircPrevIssue days subtracted when the end rent date method is 1
     * @return next rent end date
     */
    public Date getEndDateFullRent(long customerID, long productID, long sizeID,
                                   long finishingMethodID, int daysInCircPrevIssue) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date endDateFullRent = ABSDateUtils.getABSMaxDate();
        try {
            // The four branches are tried in order: exact size with finishing method (method taken
            // from the row), exact size (2), special size with finishing method (3), special size
            // (4). "order by 2" sorts on that second column, so only the row with the lowest
            // method number is read. The placeholders go customer/product/size[/finishing method]
            // per branch, fourteen in all, bound in that order below.
            stmt = conn.prepareStatement(
                    "select b.calculationweeks, " +
                            "a.EndRentDateMethod " +
                            " from productlistpercustomer a, " +
                            "residualvaluescheme b " +
                            " where a.residualvaluescheme_id = b.residualvaluescheme_id " +
                            " 	and a.customer_id = ? " +
                            " 	and a.product_id = ? " +
                            " 	and a.sizedefinition_id = ? " +
                            " 	and a.finishingmethod_id = ? " +
                            "union all " +
                            "select b.calculationweeks, 2 " +
                            " from productlistpercustomer a, " +
                            "residualvaluescheme b " +
                            " where a.residualvaluescheme_id = b.residualvaluescheme_id " +
                            " 	and a.customer_id = ? " +
                            " 	and a.product_id = ? " +
                            " 	and a.sizedefinition_id = ? " +
                            "union all " +
                            "select b.calculationweeks, 3 " +
                            " from productlistpercustomer a, " +
                            "residualvaluescheme b " +
                            " where a.residualvaluescheme_id = b.residualvaluescheme_id " +
                            " 	and a.customer_id = ? " +
                            " 	and a.product_id = ? " +
                            " 	and a.sizedefinition_id = ? " +
                            " 	and a.finishingmethod_id = ? " +
                            "union all " +
                            "select b.calculationweeks, 4 " +
                            " from productlistpercustomer a, " +
                            "residualvaluescheme b " +
                            " where a.residualvaluescheme_id = b.residualvaluescheme_id " +
                            " 	and a.customer_id = ? " +
                            " 	and a.product_id = ? " +
                            " 	and a.sizedefinition_id = ? " +
                            "order by 2");
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingMethodID);
            stmt.setLong(5, customerID);
            stmt.setLong(6, productID);
            stmt.setLong(7, sizeID);
            stmt.setLong(8, customerID);
            stmt.setLong(9, productID);
            stmt.setLong(10, getSpecialSizeID()); //size star possible only
            stmt.setLong(11, finishingMethodID);
            stmt.setLong(12, customerID);
            stmt.setLong(13, productID);
            stmt.setLong(14, getSpecialSizeID()); //size star possible only
            rs = stmt.executeQuery();
            // When no branch has a row, the ABS max date set above is returned unchanged, through
            // the catch on ExhaustedResultSetException.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            int calculationWeeks = rs.getInt(1);
            int endRentDateMethod = rs.getInt(2);
            // Example: 4 calculation weeks and method 1 with daysInCircPrevIssue 5 give today + 23
            // days. With any other method, 4 weeks gives today + 28.
            endDateFullRent = ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()),
                    7 * calculationWeeks - (endRentDateMethod == 1 ? daysInCircPrevIssue : 0));
        } catch (Exception ex) {
            if (ex instanceof ExhaustedResultSetException)
                return endDateFullRent;
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return endDateFullRent;
    }

    /**
     * Obtain season type id from plpc id.
     *
     * @param plpcID plpc id
     * @return season type id
     * @throws ServerArchipelException
     */
    public long getSeasonTypeID(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select SEASONTYPE_ID " +
                    "from PRODUCTLISTPERCUSTOMER " +
                    "where PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            // -1 means no entry with this id exists; it is also returned after a handled SQL
            // error.
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Obtain the fixed rent quantity for a given customer, product,
     * size and finishing method, without checking also for date.
     *
     * @param date        date for which to check
     * @param customerID  id of customer
     * @param productID   id of product
     * @param sizeID      id of size
     * @param finMethodID id of finishing method
     * @return fixed rent quantity for requested params
     * @throws ServerArchipelException
     */
    public int getFixedRentQuantity(Date date, long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
        // Delegates with false for the last flag of the six-argument overload.
        return getFixedRentQuantity(date, customerID, productID, sizeID, finMethodID, false);
    }

}
