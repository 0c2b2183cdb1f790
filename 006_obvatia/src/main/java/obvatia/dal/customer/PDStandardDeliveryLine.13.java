package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Repository for standard delivery lines. Every method uses the connection of the current
 * Transaction and closes only its own statements and result sets, never the connection.
 */
@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

    private PDSeason pdSeason;

    private PDSizeDefinition pdSizeDefinition;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * Loads the per-day norm stock amounts for all given product list per distribution point ids
     * in one query and attaches them to the matching line. sdlPLPD must hold StandardDeliveryLine
     * objects whose product list per distribution point is set.
     */
    private void fillPlpdAmounts(ArrayList sdlPLPD, ArrayList<Long> plpdIds) throws SQLException,
            ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The id list goes through prepareConditionsForSqlInSplitted so that every id in
            // plpdIds lands in the where clause, split into several IN groups where needed.
            String sqlPLPDAmounts = "select " +
                    "NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID, " +
                    "NORMSTOCKAMOUNT.DAY_ID, " +
                    "DAY.DAYNUMBER, " +
                    "NORMSTOCKAMOUNT.AMOUNT, " +
                    "NORMSTOCKAMOUNT.PREVIOUSAMOUNT, " +
                    "NORMSTOCKAMOUNT.SYSTEMUSER_ID, " +
                    "NORMSTOCKAMOUNT.TIMESTAMP " +
                    "from NORMSTOCKAMOUNT, DAY " +
                    "where " +
                    prepareConditionsForSqlInSplitted("NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID", plpdIds, plpdIds.size()) +
                    " and NORMSTOCKAMOUNT.DAY_ID = DAY.DAY_ID ";

            stmt = con.prepareStatement(sqlPLPDAmounts);
            rs = stmt.executeQuery();

            // Groups the rows by product list per distribution point id, so one query serves all
            // lines.
            Map<Long, List<AmountPerDay>> hm = new HashMap<>();

            while (rs.next()) {
                int idx = 1;
                Long key = rs.getLong(idx++);

                List<AmountPerDay> result = hm.get(key);
                if (result == null) {
                    result = new ArrayList<>();
                    hm.put(key, result);
                }

                AmountPerDay amountPerDay = new AmountPerDay(new Day(rs.getLong(idx++)), 0);
                amountPerDay.setDayNumber(rs.getByte(idx++));
                amountPerDay.setAmount(rs.getInt(idx++));
                // getInt returns 0 for SQL NULL, so wasNull is checked right after it. A missing
                // previous amount is stored as 0.
                int prevAmount = rs.getInt(idx);
                amountPerDay.setPreviousAmount(rs.wasNull() ? 0 : prevAmount);

                result.add(amountPerDay);
            }

            // A line whose id had no rows gets null from the map, not an empty list.
            for (int i = 0; i < sdlPLPD.size(); i++) {
                Long key = ((StandardDeliveryLine) sdlPLPD.get(i)).getProductListPerDistrPoint().getID();
                ((StandardDeliveryLine) sdlPLPD.get(i)).getProductListPerDistrPoint().setAllAmounts(hm.get(key));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // A SQLException is handed to the handler and the method returns normally. Lines not
            // yet filled keep their old amounts.
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Same loading pattern as fillPlpdAmounts, but it reads MAXORDERQUANTITY and stores the rows
     * through setAllMaxOrderQty. QUANTITY goes into the amount field and PREVIOUSQUANTITY into the
     * previous amount.
     */
    private void fillMaxOrderQty(ArrayList sdlPLPD, ArrayList<Long> plpdIds) throws SQLException,
            ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlPLPDMaxOrderQty = "select " +
                    "MAXORDERQUANTITY.PRODUCTLISTPERDISTRIBPOINT_ID, " +
                    "MAXORDERQUANTITY.DAY_ID, " +
                    "DAY.DAYNUMBER, " +
                    "MAXORDERQUANTITY.QUANTITY, " +
                    "MAXORDERQUANTITY.PREVIOUSQUANTITY, " +
                    "MAXORDERQUANTITY.SYSTEMUSER_ID, " +
                    "MAXORDERQUANTITY.TIMESTAMP " +
                    "from MAXORDERQUANTITY, DAY " +
                    "where " +
                    prepareConditionsForSqlInSplitted("MAXORDERQUANTITY.PRODUCTLISTPERDISTRIBPOINT_ID", plpdIds, plpdIds.size()) +
                    " and MAXORDERQUANTITY.DAY_ID = DAY.DAY_ID ";

            stmt = con.prepareStatement(sqlPLPDMaxOrderQty);
            rs = stmt.executeQuery();

            Map<Long, List<AmountPerDay>> hm = new HashMap<>();

            while (rs.next()) {
                int idx = 1;
                Long key = rs.getLong(idx++);

                List<AmountPerDay> result = hm.get(key);
                if (result == null) {
                    result = new ArrayList<>();
                    hm.put(key, result);
                }

                AmountPerDay amountPerDay = new AmountPerDay(new Day(rs.getLong(idx++)), 0);
                amountPerDay.setDayNumber(rs.getByte(idx++));
                amountPerDay.setAmount(rs.getInt(idx++));

                // The wasNull check must directly follow this getInt. A NULL previous quantity
                // becomes 0.
                int prevAmount = rs.getInt(idx);
                amountPerDay.setPreviousAmount(rs.wasNull() ? 0 : prevAmount);

                result.add(amountPerDay);
            }

            for (int i = 0; i < sdlPLPD.size(); i++) {
                Long key = ((StandardDeliveryLine) sdlPLPD.get(i)).getProductListPerDistrPoint().getID();
                ((StandardDeliveryLine) sdlPLPD.get(i)).getProductListPerDistrPoint().setAllMaxOrderQty(hm.get(key));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Tells whether a department or a distribution point still has a line that is inactive only
     * after today. The caller passes a positive id for the one to check and a negative id for the
     * other.
     */
    public boolean existsActiveSDLForDepartmentDistributionPoint(
            long departmentID,
            long distributionPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {

            // The query is chosen by the sign of the ids. A positive department id with a negative
            // distribution point id selects the department query.
            if (departmentID > 0 && distributionPointID < 0) {
                sqlStatement = "SELECT 1 FROM STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP " +
                        "WHERE SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID " +
                        "AND SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                        "AND DIP.DEPARTMENT_ID = ? " +
                        "AND SDL.DATEINACTIVE > ?  and rownum < 2";
            }
            if (departmentID < 0 && distributionPointID > 0) {
                sqlStatement = "SELECT 1 " +
                        "FROM STANDARDDELIVERYLINE SDL, " +
                        "STANDARDDELIVERY SD " +
                        "WHERE SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID " +
                        "AND SD.DISTRIBUTIONPOINT_ID = ? " +
                        "AND SDL.DATEINACTIVE > ?  and rownum < 2";

            }
            stmt = con.prepareStatement(sqlStatement);
            // Both queries have a single id placeholder, so whichever id is positive is bound
            // here.
            stmt.setLong(1, (departmentID > 0 ? departmentID : distributionPointID));
            // Today's date without time. A line whose DATEINACTIVE is today counts as inactive
            // because the comparison is strict.
            stmt.setDate(2, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();

            // rownum < 2 stops Oracle after the first match, so one row is enough to answer true.
            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Ends every still-running line of a department or a distribution point. The id selection
     * works the same way as in existsActiveSDLForDepartmentDistributionPoint.
     */
    public void inactivateSDLForDepartmentDistributionPoint(long departmentID,
            long distributionPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            if (departmentID > 0 && distributionPointID < 0) {
                // The DECODE sets DATEINACTIVE to SYSDATE unless DATEACTIVE lies in the future, in
                // which case it uses DATEACTIVE. This keeps a line from ending before it starts.
                // With an active date of next Monday, the line gets next Monday as its inactive
                // date, not today.
                sqlStatement = "UPDATE STANDARDDELIVERYLINE SDL SET "
                        + "SDL.DATEINACTIVE = DECODE(GREATEST(SDL.DATEACTIVE, SYSDATE), SYSDATE, SYSDATE, SDL.DATEACTIVE) "
                        + "WHERE SDL.STANDARDDELIVERY_ID IN   (" 
                        + " SELECT SD.STANDARDDELIVERY_ID FROM "
                        + " STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP "
                        + " WHERE "
                        + " SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID   "
                        + " AND DIP.DEPARTMENT_ID = ?)   "
                        + " AND SDL.DATEINACTIVE > SYSDATE ";
            }
            if (departmentID < 0 && distributionPointID > 0) {
                sqlStatement = "UPDATE STANDARDDELIVERYLINE SDL SET "
                        + "SDL.DATEINACTIVE = DECODE(GREATEST(SDL.DATEACTIVE, SYSDATE), SYSDATE, SYSDATE, SDL.DATEACTIVE) "
                        + "WHERE SDL.STANDARDDELIVERY_ID IN   (" 
                        + " SELECT SD.STANDARDDELIVERY_ID FROM "
                        + " STANDARDDELIVERY SD "
                        + " WHERE "
                        + " SD.DISTRIBUTIONPOINT_ID = ?)   "
                        + " AND SDL.DATEINACTIVE > SYSDATE";

            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, (departmentID > 0 ? departmentID : distributionPointID));
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True if at least one line refers to the product list per distribution point. rownum < 2
     * limits the scan to one row.
     */
    public boolean existsLinesForProductListDistributionPoint(long pldpID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select 1 from STANDARDDELIVERYLINE SDL "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? and rownum < 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pldpID);
            rs = stmt.executeQuery();
            return rs.next();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds the lines of a distribution point that deliver on destinationDate, for adding average
     * orders. Lines are left out if they have a temporary stop on that date, an inactive delivery
     * scheme for it, or a season that does not contain its week.
     */
    public List<StandardDeliveryLine> getLinesForAddAverageOrders(Date destinationDate,
            long distributionPointID,
            int plpcToBeSkipped) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StandardDeliveryLine> result = new ArrayList<>();
        // Read once, because it changes both the SQL text and the number of bind values.
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        try {

            String sqlStatement = "select sdl.standarddeliveryline_id,\n"
                    + "       sdl.deliveryscheme_id,\n"
                    + "       ds.frequency,\n"
                    + "       ds.offsetweek,\n"
                    + "       sdl.season_id,\n"
                    + "       plpd.product_id,\n"
                    + "       p.code,\n"
                    + "       pd.description,\n"
                    + "       plpd.sizedefinition_id,\n"
                    + "       sz.code,\n"
                    + "       plpd.finishingmethod_id,\n"
                    + "       f.code\n"
                    + "  from standarddeliveryline sdl\n"
                    + "  left outer join deliveryscheme ds\n"
                    + "    on sdl.deliveryscheme_id = ds.deliveryscheme_id\n"
                    + "  left outer join season s\n"
                    + "    on sdl.season_id = s.season_id,\n"
                    + " productlistperdistribpoint plpd,\n"
                    + " product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?,\n"
                    + " sizedefinition sz,\n"
                    + " finishingmethod f, productlistpercustomer plpc, distributionpoint dp, department d";

            // A line counts only if it is active on the destination date and has a standard
            // delivery amount for that date's day.
            sqlStatement = sqlStatement + " where sdl.productlistperdistribpoint_id =\n"
                    + "       plpd.productlistperdistribpoint_id\n"
                    + "   and plpd.distributionpoint_id = ?\n"
                    + "   and sdl.dateactive <= ?\n"
                    + "   and ? < sdl.dateinactive\n"
                    + "   and plpd.product_id = p.product_id\n"
                    + "   and plpd.sizedefinition_id = sz.sizedefinition_id\n"
                    + "   and plpd.finishingmethod_id = f.finishingmethod_id\n"
                    + "   and exists\n"
                    + " (select 1\n"
                    + "          from standarddeliveryamount sda\n"
                    + "         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                    + "           and sda.day_id = getabsdaynumber(?))";
            sqlStatement = sqlStatement + "   and plpd.product_id = plpc.product_id   "
                    + " and (plpd.sizedefinition_id = plpc.sizedefinition_id OR plpc.sizedefinition_id = ?)   "
                    + " and plpd.finishingmethod_id = plpc.finishingmethod_id   "
                    + " and plpc.dateactive <= ?   "
                    + " and plpc.dateinactive > ?   "
                    + " and dp.distributionpoint_id = plpd.distributionpoint_id   "
                    + " and dp.department_id = d.department_id   "
                    + " and d.customer_id = plpc.customer_id ";

            // With plpcToBeSkipped 0 the query leaves out entries with bm4allowsales equal to the
            // bound value 1. Any other value keeps only those entries.
            if (plpcToBeSkipped == 0) {
                sqlStatement = sqlStatement + "   and plpc.bm4allowsales <> ?";
            } else {
                sqlStatement = sqlStatement + "   and plpc.bm4allowsales = ?";
            }
            // The customer must have an activity, through the product group, that is processed by
            // the current business unit. With the INTERNALCALC module, the internal processing
            // business unit also counts.
            sqlStatement = sqlStatement + " "
                    + "and exists (select 1\r\n"
                    + "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n"
                    + "         where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n"
                    + "           and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n"
                    + "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
                    + "           and (CA.PROCESSBUSINESSUNIT_ID = ? "
                    + (hasInternalCalc
                    ? " or  CA.INTERNALPROCESSINGBU_ID = ? "
                    : "")
                    + ")) ";
            stmt = con.prepareStatement(sqlStatement);
            // The bind order must follow the placeholders: language, distribution point, three
            // destination dates, star size, two destination dates, the value 1, then the business
            // unit once or twice. That is 10 parameters, or 11 with INTERNALCALC.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setLong(idx++, pdSizeDefinition.getSizeStarID());
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            if (hasInternalCalc) {
                stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
            }

            rs = stmt.executeQuery();

            StandardDeliveryLine line = null;
            ProductListPerDistributionPoint plpd = null;
            CustomerDeliverySchemePerWeek delScheme = null;
            Season season = null;
            long ID = -1;
            // The loop reuses line, plpd, delScheme and season. A new object is created for each
            // row before it is used.
            while (rs.next()) {
                idx = 1;
                line = new StandardDeliveryLine(rs.getLong(idx++));
                // Temporary stops are loaded for every row before the filters run, which costs one
                // extra load per candidate line.
                line.setTemporaryDeliveryStops(genericLoadAll(line.getID(), TemporaryDeliveryStop.class));
                if (line.getWeekStop(destinationDate) != null
                        || line.getYearWeekStop(destinationDate) != null
                        || line.getDateStop(destinationDate) != null) {
                    continue;
                }
                // A NULL delivery scheme means the line has no scheme and is not filtered by one.
                ID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    delScheme = new CustomerDeliverySchemePerWeek(ID);
                    delScheme.setFrequency(rs.getInt(idx++));
                    delScheme.setOffsetWeek(rs.getInt(idx++));
                    // A line whose scheme, with its frequency and week offset, is not active on
                    // the destination date is dropped.
                    if (!Main.getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(delScheme, destinationDate)) {
                        continue;
                    }
                    line.setDeliveryScheme(delScheme);
                } else {
                    // Skips the frequency and offset columns so that idx stays aligned with the
                    // season column.
                    idx++;
                    idx++;
                }

                ID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    season = new Season(ID);
                    season.setAllWeeks(pdSeason.loadAllSeasonWeeks(season.getID()));
                    // A null destination date accepts every season. Otherwise the line is kept
                    // only if the season holds the date's week number. A line without a season is
                    // always kept.
                    if (destinationDate == null || season.containsWeek(ABSDateUtils.getWeekNumber(destinationDate))) {
                        line.setSeason(season);
                    } else {
                        continue;
                    }
                }
                plpd = new ProductListPerDistributionPoint();
                plpd.setProduct(new Product(rs.getLong(idx++)));
                plpd.getProduct().setCode(rs.getString(idx++));
                // The description column comes from an outer join, so it may be null when the
                // product has no text in the session language.
                plpd.getProduct().addDescription(
                        new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                plpd.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                plpd.getSizeDefinition().setCode(rs.getString(idx++));
                plpd.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                plpd.getFinishingMethod().setCode(rs.getString(idx++));

                line.setProductListPerDistrPoint(plpd);
                result.add(line);
            }
        } catch (SQLException sqle) {
            // On a SQLException the lines collected so far are still returned.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


    /**
     * Tells whether the customer's product, size and finishing at this distribution point may be
     * used for generation on deliveryDate. A line counts as active when its DATEINACTIVE is on or
     * after that date.
     */
    public boolean checkActiveSDLForPNGeneration(long customerId, 
            long productId,
            long sizeId,
            long finishingmId,
            long distributionpointId,
            Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select nvl(sum(case "
                    + "                 when sdl.dateinactive >= ? then 1 "
                    + "                 else 0 "
                    + "                 end), 0) sdl_active, "
                    + "        count(sdl.standarddeliveryline_id) sdl_total"
                    + " from standarddeliveryline sdl, productlistperdistribpoint plpd, distributionpoint dp, department d"
                    + " where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id"
                    + " and plpd.distributionpoint_id = ?"
                    + " and plpd.distributionpoint_id = dp.distributionpoint_id"
                    + " and dp.department_id = d.department_id"
                    + " and d.customer_id = ?"
                    + " and plpd.product_id = ?"
                    + " and plpd.sizedefinition_id = ?"
                    + " and plpd.finishingmethod_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, distributionpointId);
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, sizeId);
            stmt.setLong(idx++, finishingmId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The result is true if any line is active, and also true if no line exists at
                // all. Example: 0 active of 3 lines gives false, 0 of 0 gives true, and 1 of 3
                // gives true.
                return rs.getLong(1) > 0 ? true : rs.getLong(2) == 0;
            } else {
                return false;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Tells whether the customer has a line at this route stop, under a delivery scheme of that
     * stop, whose dates fall in the window between the two active dates.
     */
    public boolean existsDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID,
            Date newActiveDate, Date prevDateActive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n"
                    + "  from standarddelivery       sd,\n"
                    + "       standarddeliveryline   sdl,\n"
                    + "       productlistpercustomer plpc,\n"
                    + "       routestop              rs \n"
                    + " where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
                    + "   and (nvl(rs.deliverypoint_id, 0) = 0\n"
                    + "        or (select dp.deliverypoint_id\n"
                    + "                from distributionpoint dp\n"
                    + "               where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
                    + "        rs.deliverypoint_id) \n"
                    + "   and rs.routestop_id = ?\n"
                    + "   and plpc.customer_id = ?\n"
                    + "   and sdl.deliveryscheme_id in\n"
                    + "       (select dss.deliveryscheme_id\n"
                    + "          from deliveryschemesperstop dss\n"
                    + "         where dss.routestop_id = rs.routestop_id\n"
                    + "           and dss.customer_id = ?)\n"
                    + "   and ( sdl.dateactive = ? \n"
                    + "         or (sdl.dateactive <= ? and sdl.dateactive>= ?)\n"
                    + "         and (sdl.dateinactive <=? and sdl.dateinactive>=?)\n"
                    + "       ) and rownum < 2";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            // Bind order: the route stop and the customer twice, then prev, prev, new, prev, new
            // for the date placeholders.
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx, newActiveDate);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
