package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {


    public boolean checkWhetherSeasonTypeForStandardDeliveryLineChanged(long productListPerCustomerID, long seasonTypeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select S.SEASONTYPE_ID\n" +
                "  from STANDARDDELIVERYLINE SDL, SEASON S\n" +
                " where SDL.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
                "   and SDL.SEASON_ID = S.SEASON_ID";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, productListPerCustomerID);

            rs = stmt.executeQuery();
            // Only the first row is checked; returns false when the PLPC has no season-linked line
            // or the first row has the same season type. index is still 1 here, so it reads
            // SEASONTYPE_ID.
            return rs.next() && rs.getLong(index) != seasonTypeID; // there is another season type
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void unlinkStandardDeliveryLineFromSeason(long productListPerCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // The SEASON_ID is not null condition skips rows that are already unlinked, so their user
        // and timestamp stay as they were.
        String sqlStatement = "update STANDARDDELIVERYLINE SDL\n" +
                "   set SDL.SEASON_ID = null, SDL.SYSTEMUSER_ID = ?, SDL.TIMESTAMP = ?\n" +
                " where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.SEASON_ID is not null";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Records which system user changed the row and when, as in the other updates of this
            // class.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, productListPerCustomerID);

            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public long getStandardDeliveryLinePerPLPCAndSeason(long productListPerCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID\n" +
                "  from STANDARDDELIVERYLINE SDL\n" +
                "  join SEASON S\n" +
                "    on SDL.SEASON_ID = S.SEASON_ID\n" +
                "  join SEASONWEEK SW\n" +
                "    on SW.SEASON_ID = S.SEASON_ID\n" +
                " where SDL.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
                "   and SW.WEEKNUMBER = ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, productListPerCustomerID);
            // Week number of today, as computed by ABSDateUtils, compared with
            // SEASONWEEK.WEEKNUMBER.
            stmt.setInt(index++, ABSDateUtils.getWeekNumber(Date.valueOf(LocalDate.now())));

            rs = stmt.executeQuery();
            // -1 means no line is linked to a season containing the current week number.
            if (!rs.next()) {
                return -1;
            }
            index = 1;
            return rs.getLong(index);
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void inactivateStandardDeliveryLines(long productListPerCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // Lines that start today or later get DATEINACTIVE equal to their start date; lines
        // already running end yesterday. Example: started three days ago, today is the 10th, so
        // DATEINACTIVE becomes the 9th.
        String sqlStatement = "update STANDARDDELIVERYLINE SDL\n" +
                "   set SDL.DATEINACTIVE = case\n" +
                "                            when TRUNC(SDL.DATEACTIVE) >= TRUNC(sysdate) then\n" +
                "                             TRUNC(SDL.DATEACTIVE)\n" +
                "                            else\n" +
                "                             TRUNC(sysdate - 1)\n" +
                "                          end,\n" +
                "       SDL.SYSTEMUSER_ID = ?,\n" +
                "       SDL.TIMESTAMP     = ?\n" +
                " where SDL.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
                "   and SDL.DATEINACTIVE >= ?\n" +
                "   and SDL.DATEACTIVE <= ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, productListPerCustomerID);
            // Both dates are today, so only lines active today or starting today are touched;
            // lines ending before today are left alone.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));

            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public StandardDeliveryLine getStandardDeliveryLineForDateAndDeliverySchemeAndSeason(long plpdID, Date date, long deliverySchemeID, long seasonID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StandardDeliveryLine standardDevlieryline = null;
        try {
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID\r\n" +
                    "  from STANDARDDELIVERYLINE SDL\r\n" +
                    " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ?\r\n" +
                    "   and SDL.DATEINACTIVE > ?\r\n" +
                    "   and SDL.DELIVERYSCHEME_ID = ?\r\n" +
                    (seasonID > 0 ? "   and SDL.SEASON_ID = ?\r\n" : "") +
                    " order by SDL.DATEACTIVE desc";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, plpdID);
            stmt.setDate(index++, date);
            stmt.setLong(index++, deliverySchemeID);
            if (seasonID > 0) {
                // Only set when seasonID > 0, matching the optional SEASON_ID clause in the SQL;
                // index is not advanced because this is the last parameter.
                stmt.setLong(index, seasonID);
            }

            rs = stmt.executeQuery();
            // Rows come ordered by DATEACTIVE descending, so each iteration overwrites the
            // previous one and the line with the oldest start date is the one returned; null if no
            // row matches.
            while (rs.next()) {
                standardDevlieryline = new StandardDeliveryLine(rs.getLong(1));
                load(standardDevlieryline);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return standardDevlieryline;
    }


    public ProductListPerCustomer getPLPCForAutosoilUpdate(long productListPerDistributionPointID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ProductListPerCustomer plpc = null;

        try {
            String sqlStatement = "select SDL.PRODUCTLISTPERCUSTOMER_ID, PLPC.AUTOSOILPERCENTAGE\r\n" +
                    "  from STANDARDDELIVERYLINE SDL\r\n" +
                    "  join PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "    on SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "   where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ?\r\n" +
                    "   and PLPC.AUTOSOIL = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, productListPerDistributionPointID);   // PLPD ID
            // AUTOSOIL is stored as a number; only customers with autosoil on are returned.
            stmt.setLong(idx, 1);   // AUTOSOIL is true (1)

            rs = stmt.executeQuery();
            // Only the first matching row is used; returns null when the PLPD has no autosoil
            // customer.
            if (rs.next()) {
                int index = 1;

                plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setAutoSoilPercentage(rs.getDouble(index));
            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpc;
    }

    public int getNoOfDeliverySchemes(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Counts distinct delivery schemes of lines active today, so several lines sharing one
            // scheme count once.
            String sqlStatement = "select count(distinct DS.DELIVERYSCHEME_ID) from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS\n" +
                    "where DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID \n" +
                    " and SDL.PRODUCTLISTPERCUSTOMER_ID = ? \n" +
                    " and SDL.DATEACTIVE <= ? \n" +
                    " and SDL.DATEINACTIVE >= ?";

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, plpcID);      // PLPC ID
            stmt.setDate(i++, Date.valueOf(LocalDate.now()));   // current date
            stmt.setDate(i, Date.valueOf(LocalDate.now()));   // current date

            rs = stmt.executeQuery();
            // count always yields exactly one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception has been handled.
        return 0;
    }

    public boolean isPLPCDeliverySchemeSameAsCPL(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Starts as true, so if an exception is handled without rethrowing, the method reports a
        // match.
        boolean result = true;

        try {
            String sqlStatement = "select 1 " +
                    " from PRODUCTLISTPERCUSTOMER PLPC\n" +
                    "  join STANDARDDELIVERYLINE CPL\n" +
                    "    on CPL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "   and CPL.DATEINACTIVE > ?\n" +
                    "  and CPL.DELIVERYSCHEME_ID = ?\n" +
                    "  join CUSTOMER C\n" +
                    "    on C.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                    "   and C.INVOICEFREQUENCY_ID = 0\n" +
                    " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // Only lines still active after today are considered.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));  // if CPL is inactive then we should not take this in account
            stmt.setLong(index++, deliverySchemeID);
            stmt.setLong(index++, plpcID);      // PLPC ID

            rs = stmt.executeQuery();
            result = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return result;
    }

    public boolean isCPLDeliverySchemeSameAsPLPC(long cplID, long deliverySchemeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = "select 1 " +
                    "  from STANDARDDELIVERYLINE CPL " +
                    "  join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPL.PRODUCTLISTPERCUSTOMER_ID " +
                    "  join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                    "  join INVOICEFREQUENCY if on IF.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID " +
                    " where CPL.STANDARDDELIVERYLINE_ID = ? " +
                    "   and (PLPC.DEEDELIVERYSCHEME_ID = ? or PLPC.DEEDELIVERYSCHEME_ID is null) " +
                    "   and IF.INVOICEFREQUENCY_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, cplID);
            stmt.setLong(index++, deliverySchemeID);
            // Same invoice frequency 0 restriction as in isPLPCDeliverySchemeSameAsCPL.
            stmt.setInt(index++, 0);

            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public String getLocationFromSDLForPLPC(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String location = null;

        try {
            String sqlStatement = "select SDL.LOCATION \n" +
                    " from STANDARDDELIVERYLINE SDL \n" +
                    " where SDL.PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx, plpcID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // idx is still 1 here, so this reads LOCATION. Only the first row is used; null
                // when none exist.
                location = rs.getString(idx);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return location;
    }


    public List<StandardDeliveryLine> getStandardDeliveriesLinesForDepartment(long deptID, long dayID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<StandardDeliveryLine> standardDeliveryLinesForDept = new ArrayList<>();
        String sqlStatement = null;

        try {
            sqlStatement = "select sdl.standarddeliveryline_id" +
                    "  from standarddelivery       sd," +
                    "       standarddeliveryline   sdl," +
                    "       distributionpoint      dp," +
                    "       standarddeliveryamount sda" +
                    " where sd.distributionpoint_id = dp.distributionpoint_id" +
                    "   and sd.standarddelivery_id = sdl.standarddelivery_id" +
                    "   and sdl.standarddeliveryline_id = sda.standarddeliveryline_id" +
                    "   and dp.department_id = ?" +
                    "   and sda.day_id = ?" +
                    "   and sdl.dateinactive >= ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, deptID);
            stmt.setLong(idx++, dayID);
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                // loadInfo is used here rather than load, unlike the single-line lookup above.
                loadInfo(sdl);
                standardDeliveryLinesForDept.add(sdl);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return standardDeliveryLinesForDept;
    }

    public void updateDateActiveForSDVL(Date newStartDate, Date oldStartDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Only lines of PLPCs whose own DATEACTIVE was already moved to the new date are
            // changed, and only those still on the old start date. The PLPC update must therefore
            // run before this one.
            String sqlStatement = "update STANDARDDELIVERYLINE SDVL\r\n" +
                    "   set SDVL.DATEACTIVE     = ?,\r\n" +
                    "       SDVL.SYSTEMUSER_ID = ?,\r\n" +
                    "       SDVL.TIMESTAMP     = ?\r\n" +
                    " where SDVL.PRODUCTLISTPERCUSTOMER_ID in (\r\n" +
                    "     select PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "     from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "     where PLPC.PRODUCTLISTPERCUSTOMER_ID = SDVL.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "     and PLPC.DATEACTIVE = ?)\r\n" +
                    " and SDVL.DATEACTIVE = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, newStartDate);   // new start date
            stmt.setLong(index++, getSession().getSysUserProfile().getID()); // system user
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); // timestamp
            // Same value as the first parameter on purpose: it matches the PLPC start date that
            // was already updated.
            stmt.setDate(index++, newStartDate);   // PLPC start date already set to the new date
            stmt.setDate(index, oldStartDate);   // SDVL start date still old start date

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


}
