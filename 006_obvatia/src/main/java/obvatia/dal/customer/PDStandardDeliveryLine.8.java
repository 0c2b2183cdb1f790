package obvatia.dal.customer;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

    private PDSeason pdSeason;

    /**
     * Locks the active lines of a customer for a delivery scheme with NOWAIT, so the call fails at
     * once if another transaction holds any of them. The locks last until the surrounding
     * transaction ends. Passing -1 for deliveryPointID means any delivery point.
     */
    public ArrayList getStandardDeliveriesForDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select a.standarddeliveryline_id from standarddeliveryline a , productlistpercustomer b where " + "a.deliveryscheme_id = ? and " + "a.productlistpercustomer_id = b.productlistpercustomer_id and b.customer_id = ? and a.dateinactive >= ? ";
            if (deliveryPointID != -1L) {
                sqlStatement = sqlStatement + "and exists (select * from standarddelivery s, distributionpoint d " + "where s.standarddelivery_id = a.standarddelivery_id and " + "s.distributionpoint_id = d.distributionpoint_id and " + "d.deliverypoint_id = ?)";
            }
            // Ordering by id keeps lock acquisition in a stable order and lets the loop below drop
            // repeated ids.
            sqlStatement = sqlStatement + " order by a.standarddeliveryline_id " + " for update of a.standarddeliveryline_id NOWAIT ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, customerID);
            stmt.setDate(3, java.sql.Date.valueOf(LocalDate.now()));
            if (deliveryPointID != -1L) {
                stmt.setLong(4, deliveryPointID);
            }
            rs = stmt.executeQuery();
            ArrayList al = new ArrayList();
            long previousSdlID = -1;
            while (rs.next()) {
                long newSdlID = rs.getLong(1);
                // Only consecutive duplicates are skipped, which relies on the order by id above.
                if (previousSdlID != newSdlID) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine(newSdlID);
                    loadInfo(sdl);
                    al.add(sdl);
                }
                previousSdlID = newSdlID;
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler does not throw; callers then get null, not an empty list.
        return null;
    }

    /**
     * Same as the method above, but limited to lines that have an amount row for the given day.
     * The join with the amount table can yield an id more than once, and the consecutive check
     * removes those repeats.
     */
    public List<StandardDeliveryLine> getStandardDeliveriesForDeliverySchemeAndDay(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select a.standarddeliveryline_id from standarddeliveryline a ," + "productlistpercustomer b,standarddeliveryamount c where " + "a.deliveryscheme_id = ? and " + "c.day_id = ? and " + "c.standarddeliveryline_id = a.standarddeliveryline_id and " + "a.productlistpercustomer_id = b.productlistpercustomer_id and " + "b.customer_id = ? and a.dateinactive >= ? ";
            if (deliveryPointID != -1L) {
                sqlStatement = sqlStatement + "and exists (select * from standarddelivery s, distributionpoint d " + "where s.standarddelivery_id = a.standarddelivery_id and " + "s.distributionpoint_id = d.distributionpoint_id and " + "d.deliverypoint_id = ?)";
            }
            sqlStatement = sqlStatement + " order by a.standarddeliveryline_id " + "for update of a.standarddeliveryline_id NOWAIT ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, dayID);
            stmt.setLong(3, customerID);
            stmt.setDate(4, java.sql.Date.valueOf(LocalDate.now()));
            if (deliveryPointID != -1L) {
                stmt.setLong(5, deliveryPointID);
            }
            rs = stmt.executeQuery();
            ArrayList<StandardDeliveryLine> al = new ArrayList<>();
            long previousSdlID = -1;
            while (rs.next()) {
                long newSdlID = rs.getLong(1);
                if (previousSdlID != newSdlID) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine(newSdlID);
                    loadInfo(sdl);
                    al.add(sdl);
                }
                previousSdlID = newSdlID;
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Unlike the scheme-only variant, the fallback here is an empty list.
        return Collections.emptyList();
    }

    public int getLineCountPerPLPDP(long plpdpID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select COUNT(*) from STANDARDDELIVERYLINE SDL " + "where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpdpID);
            rs = stmt.executeQuery();
            // COUNT(*) always returns exactly one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Loads lines active today for a customer's product and size, each with its per-day amounts,
     * ordered by scheme frequency. It returns null rather than an empty list when no line matches.
     */
    public ArrayList getAllActiveForStorageScan(long customerID, long productID, long sizeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList al = null;
        // The helper's insert and delete statements are not used here; only loadAll reads amounts
        // per line, ordered by day number.
        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper("insert into STANDARDDELIVERYAMOUNT(" + " STANDARDDELIVERYLINE_ID," + "DAY_ID,AMOUNT," + "PREVIOUSAMOUNT,SYSTEMUSER_ID," + "TIMESTAMP) values (" + getParams(6) + ")", "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ", "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, " + "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, " + "STANDARDDELIVERYAMOUNT.TIMESTAMP " + "from STANDARDDELIVERYAMOUNT, DAY where " + "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and " + "STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " + " order by DAY.DAYNUMBER ", getSession());
        try {
            sqlStatement = "select b.standarddeliveryline_id, ds.deliveryscheme_id " + "from standarddeliveryline b " + "left outer join deliveryscheme ds " + "on b.deliveryscheme_id = ds.deliveryscheme_id, productlistperdistribpoint c, " + "department e, distributionpoint d where b.productlistperdistribpoint_id = c.productlistperdistribpoint_id " + "and c.distributionpoint_id = d.distributionpoint_id and d.department_id = e.department_id " + "and e.customer_id = ? and c.product_id = ? and c.sizedefinition_id = ? and " + "b.dateactive <= ? and b.dateinactive >= ? order by ds.frequency ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
            stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
                long id = rs.getLong(index);
                // The scheme comes from a left outer join, so a line without a scheme keeps no
                // scheme set.
                if (!rs.wasNull()) {
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(id));
                    genericLoadInfo(sdl.getDeliveryScheme(), DeliveryScheme.class);
                }
                sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));
                if (al == null) {
                    al = new ArrayList();
                }
                al.add(sdl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the total standard amount for one distribution point, product, size and finishing
     * method on the given date's weekday. Lines outside their active dates, under a temporary
     * stop, outside their delivery week or outside their season are left out. It returns 0 when
     * nothing matches or an error is handled.
     */
    public int getStandardAmount(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean applyHolidayFactor) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Creation failure is only logged, and the delivery-week filter below is then skipped
        // rather than the whole lookup failing.
        DeliverySchemeProcedures delSchemeProcedures = null;
        try {
            delSchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot create " + DeliverySchemeProcedures.class.getSimpleName());
        }
        try {
            // Lines under a temporary delivery stop (by week, or by year and week) are excluded
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, " + "SDL.DELIVERYSCHEME_ID, DS.CODE, DS.OFFSETWEEK, DS.FREQUENCY, " + "SDL.SEASON_ID, SEASON.CODE, PLPDP.HOLIDAYUSAGEFACTOR, SDA.AMOUNT " + "from STANDARDDELIVERYLINE SDL " + " left outer join SEASON " + " on SDL.SEASON_ID = SEASON.SEASON_ID " + " left outer join DELIVERYSCHEME DS " + "on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID , " + "PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, " + "STANDARDDELIVERYAMOUNT SDA, CUSTOMERDELIVERYSCHEME CDS " + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " + "AND PLPDP.DISTRIBUTIONPOINT_ID = ? " + "AND PLPDP.PRODUCT_ID = ? " + "AND PLPDP.SIZEDEFINITION_ID = ? " + "AND PLPDP.FINISHINGMETHOD_ID = ? " + "AND SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID " + "AND SDA.DAY_ID = ? " + "AND SDL.DATEACTIVE <= ? " + "AND SDL.DATEINACTIVE >= ? " + "AND SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL " + "AND PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " + "AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " + "AND DEP.CUSTOMER_ID = CDS.CUSTOMER_ID " + "AND CDS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID " + "AND CDS.DAY_ID = SDA.DAY_ID " + "AND not exists (select 1 from temporarydeliverystop ws " + "            where ws.standarddeliveryline_id = SDL.standarddeliveryline_id and " + "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and " + "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or " + "                  (ws.temporarystopstartweek > ws.temporarystopendweek and " + "                   (? > ws.temporarystopstartweek or ? < ws.temporarystopendweek)))) " + "and not exists (select 1 from temporarydeliverystop yws " + "            where yws.standarddeliveryline_id = SDL.standarddeliveryline_id and " + "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and " + "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear))";
            // Week stop rows come in two shapes. When start week <= end week, the current week
            // must lie inside the range. When start > end, the range wraps past year end; for
            // example, start 50 and end 3 stops weeks 51 through 2. The boundary weeks 50 and 3
            // themselves are only caught by the first branch, because the wrap branch uses strict
            // comparisons.
            stmt = con.prepareStatement(sqlStatement);
            // There are sixteen positional parameters, bound in query order. Parameter 5 is the
            // day of week, 6 and 7 are the activity date, 8 to 10 are the week for the week stop,
            // and 11 to 16 alternate year and week for the year-bounded stop. Reordering the SQL
            // means renumbering all of these.
            stmt.setLong(1, distributionPointID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            stmt.setInt(5, ABSDateUtils.getABSDayOfWeek(date));
            stmt.setDate(6, date);
            stmt.setDate(7, date);
            stmt.setInt(8, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(9, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(10, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(11, ABSDateUtils.getYearNumberOfWeek(date));
            stmt.setInt(12, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(13, ABSDateUtils.getYearNumberOfWeek(date));
            stmt.setInt(14, ABSDateUtils.getYearNumberOfWeek(date));
            stmt.setInt(15, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(16, ABSDateUtils.getYearNumberOfWeek(date));
            rs = stmt.executeQuery();
            int amount = 0;
            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                long idds = rs.getLong(2);
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                } else {
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));
                    sdl.getDeliveryScheme().setCode(rs.getString(3));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(4));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(5));
                }
                // A line is skipped when its scheme's frequency and offset say this week is not a
                // delivery week. If the procedures bean could not be created, the check is
                // bypassed and every line counts. When the scheme id was null, getDeliveryScheme()
                // is null here.
                if ((delSchemeProcedures != null) && (!delSchemeProcedures.isWeekDeliveryWeek(ABSDateUtils.getYearNumberOfWeek(date), ABSDateUtils.getWeekNumber(date), sdl.getDeliveryScheme().getFrequency(), sdl.getDeliveryScheme().getOffsetWeek()))) {
                    continue;
                }
                long idSeason = rs.getLong(6);
                if (rs.wasNull()) {
                    sdl.setSeason(null);
                } else {
                    sdl.setSeason(new Season(idSeason));
                    sdl.getSeason().setCode(rs.getString(7));
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
                    // With a season set, only weeks listed in that season contribute. A line
                    // without a season applies in every week.
                    if (date != null) {
                        if (!sdl.getSeason().containsWeek(ABSDateUtils.getWeekNumber(date))) {
                            continue;
                        }
                    }
                }
                sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(-1L));
                sdl.getProductListPerDistrPoint().setHolydayUsageFactor(rs.getInt(8));
                int camount = rs.getInt(9);
                // The holiday factor is a percentage that is rounded up. For example, amount 7
                // with factor 50 gives 3.5, which becomes 4.
                if (applyHolidayFactor) {
                    camount = (int) ABSNumberUtils.roundUp((double) camount * (double) sdl.getProductListPerDistrPoint().getHolydayUsageFactor() / 100);
                }
                // Amounts of all matching lines are summed, so several active lines for the same
                // product, size and finishing at one distribution point add up.
                amount += camount;
            }
            return amount;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Sums all day amounts of lines active today whose inactive date lies more than 7 days ahead.
     * Lines ending within the next week are excluded.
     */
    public int getQtyToBeDeliveredForInscan(long productListPerDistribPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = java.sql.Date.valueOf(LocalDate.now());
        try {
            String sqlStatement = "select sum(b.amount) from standarddeliveryline a, standarddeliveryamount b " + "where a.productlistperdistribpoint_id = ? and a.standarddeliveryline_id = b.standarddeliveryline_id " + "and a.dateactive <= ? and a.dateinactive > ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productListPerDistribPointID);
            stmt.setDate(2, today);
            stmt.setDate(3, ABSDateUtils.getDatePlusDays(today, 7));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            // SUM over no rows yields SQL NULL, which getInt reads as 0.
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Returns only the first line found when several are active on the date; no order is given, so
     * which one comes back is up to the database. It returns null when none is active.
     */
    public StandardDeliveryLine getStandardDeliveryLine(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP " + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " + "AND PLPDP.DISTRIBUTIONPOINT_ID = ? " + "AND PLPDP.PRODUCT_ID = ? " + "AND PLPDP.SIZEDEFINITION_ID = ? " + "AND PLPDP.FINISHINGMETHOD_ID = ? " + "AND SDL.DATEACTIVE <= ? " + "AND SDL.DATEINACTIVE >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionPointID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            stmt.setDate(5, date);
            stmt.setDate(6, date);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
            loadInfo(sdl);
            return sdl;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Returns the day ids with an amount for the product list per customer. With a null refDate
     * the activity filter is dropped and lines of all periods are included. Here the inactive date
     * is exclusive, unlike the inclusive >= used elsewhere.
     */
    public List<Byte> getStandardDeliveryDayList(long plpcID, Date refDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Byte> result = new ArrayList<>();
        try {
            String sqlStatement = "select sda.DAY_ID" + "                   from STANDARDDELIVERYAMOUNT sda" + "                   join STANDARDDELIVERYLINE sdl on sdl.STANDARDDELIVERYLINE_ID = sda.STANDARDDELIVERYLINE_ID" + "                  where sdl.PRODUCTLISTPERCUSTOMER_ID = ?" + ((refDate != null) ? ("  and sdl.DATEACTIVE <= ? and sdl.DATEINACTIVE > ?") : "");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plpcID);
            if (refDate != null) {
                stmt.setDate(idx++, refDate);
                stmt.setDate(idx, refDate);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getByte(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
