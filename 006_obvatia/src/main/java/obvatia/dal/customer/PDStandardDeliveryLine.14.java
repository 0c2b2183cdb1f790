package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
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
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine>{

    private PDSeason pdSeason;
    
    /**
     * Moves the start date of the standard delivery lines for one customer at one route stop from
     * prevDateActive to newActiveDate. It also moves the end date of the preceding lines so they
     * stop the day before. Lines whose period shrinks to a single day are then deleted, together
     * with their temporary stops. drivingDayID is not used by any statement here.
     */
    public void updateAllDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, 
            Date newActiveDate, Date prevDateActive) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try{
            // Sets dateactive to the new date, but never past dateinactive, so a line's period
            // cannot invert. Lines match when their dateactive equals prevDateActive, or lies
            // between newActiveDate and prevDateActive. The range only matches anything when the
            // new date is earlier than the previous one. When the date moves later, only lines
            // starting exactly on prevDateActive are touched.
            String sqlStatement 
                    = "update standarddeliveryline sdll\n"
                    + "   set sdll.timestamp     = ?,\n"
                    + "       sdll.systemuser_id = ?,\n"
                    + "       sdll.dateactive    = LEAST(?, sdll.dateinactive)\n"
                    + " where sdll.standarddeliveryline_id in\n"
                    + "       (select sdl.standarddeliveryline_id\n"
                    + "          from standarddelivery       sd,\n"
                    + "               standarddeliveryline   sdl,\n"
                    + "               productlistpercustomer plpc,\n"
                    + "               routestop rs\n"
                    + "         where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "           and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
                    + "           and ( nvl(rs.deliverypoint_id,0)=0 \n"
                    + "                 or (select dp.deliverypoint_id from distributionpoint dp where dp.distributionpoint_id = sd.distributionpoint_id) = rs.deliverypoint_id\n"
                    + "               )\n"
                    + "           and rs.routestop_id = ?\n"
                    + "           and plpc.customer_id = ?\n"
                    + "           and sdl.deliveryscheme_id in\n"
                    + "               (select dss.deliveryscheme_id\n"
                    + "                  from deliveryschemesperstop dss\n"
                    + "                 where dss.routestop_id = rs.routestop_id\n"
                    + "                   and dss.customer_id = ?)\n"
                    + "           and (sdl.dateactive = ?            or (sdl.dateactive <= ? and sdl.dateactive>= ?)))";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            // The order of the set calls must follow the placeholders: the new date, then route
            // stop, then customer, bound twice (product list and scheme-per-stop subquery), then
            // the date window.
            stmt.setDate(idx++, newActiveDate);
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.executeUpdate();
            stmt.close();
            // Ends the preceding lines the day before the new start date, but never before their
            // own dateactive. For example, with prevDateActive 10 March and newActiveDate 15
            // March, a line ending 9 March is set to end 14 March. Lines ending inside the range
            // of prevDateActive to newActiveDate are cut back the same way.
            sqlStatement = 
                     "update standarddeliveryline sdll\n"
                    + "   set sdll.timestamp     = ?,\n"
                    + "       sdll.systemuser_id = ?,\n"
                    + "       sdll.dateinactive    = GREATEST(?, sdll.dateactive)\n"
                    + " where sdll.standarddeliveryline_id in\n"
                    + "       (select sdl.standarddeliveryline_id\n"
                    + "          from standarddelivery       sd ,\n"
                    + "               standarddeliveryline   sdl,\n"
                    + "               productlistpercustomer plpc, \n"
                    + "               routestop rs\n"
                    + "         where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "           and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
                    + "           and ( nvl(rs.deliverypoint_id,0)=0 \n"
                    + "                 or (select dp.deliverypoint_id from distributionpoint dp where dp.distributionpoint_id = sd.distributionpoint_id) = rs.deliverypoint_id\n"
                    + "               )\n"
                    + "           and rs.routestop_id = ?\n"
                    + "           and plpc.customer_id = ?\n"
                    + "           and sdl.deliveryscheme_id in\n"
                    + "               (select dss.deliveryscheme_id\n"
                    + "                  from deliveryschemesperstop dss\n"
                    + "                 where dss.routestop_id = rs.routestop_id\n"
                    + "                   and dss.customer_id = ?)\n"
                    + "           and (sdl.dateinactive = ?           or (sdl.dateinactive <=? and sdl.dateinactive>=?)))";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            // Day before the new start, so the old and new periods stay adjacent without
            // overlapping.
            stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(newActiveDate, -1));
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            // The exact-match case uses the day before prevDateActive, because that is where an
            // adjacent preceding line ended.
            stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(prevDateActive, -1));
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.executeUpdate();
            stmt.close();

            // remove the stops and lines whose active period has collapsed to a single day
            sqlStatement =
                    "delete from temporarydeliverystop tds\n"
                    + " where tds.standarddeliveryline_id in\n"
                    + "       (select sdl.standarddeliveryline_id\n"
                    + "          from standarddelivery       sd,\n"
                    + "               standarddeliveryline   sdl,\n"
                    + "               productlistpercustomer plpc,\n"
                    + "               routestop              rs\n"
                    + "         where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "           and sdl.productlistpercustomer_id =\n"
                    + "               plpc.productlistpercustomer_id\n"
                    + "           and (nvl(rs.deliverypoint_id, 0) = 0 or\n"
                    + "               (select dp.deliverypoint_id\n"
                    + "                   from distributionpoint dp\n"
                    + "                  where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
                    + "               rs.deliverypoint_id)\n"
                    + "           and rs.routestop_id = ?\n"
                    + "           and plpc.customer_id = ?\n"
                    + "           and sdl.deliveryscheme_id in\n"
                    + "               (select dss.deliveryscheme_id\n"
                    + "                  from deliveryschemesperstop dss\n"
                    + "                 where dss.routestop_id = rs.routestop_id\n"
                    + "                   and dss.customer_id = ?)\n"
                    + "           and trunc(sdl.dateactive) = trunc(sdl.dateinactive))";
            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.executeUpdate();

            // Temporary rent stops reference the line as well, so they must be deleted before the
            // line itself.
            sqlStatement = 
                     "delete from temporaryrentstop trs\n"
                   + " where trs.standarddeliveryline_id in\n"
                   + "       (select sdl.standarddeliveryline_id\n"
                   + "          from standarddelivery       sd,\n"
                   + "               standarddeliveryline   sdl,\n"
                   + "               productlistpercustomer plpc,\n"
                   + "               routestop              rs\n"
                   + "         where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                   + "           and sdl.productlistpercustomer_id =\n"
                   + "               plpc.productlistpercustomer_id\n"
                   + "           and (nvl(rs.deliverypoint_id, 0) = 0 or\n"
                   + "               (select dp.deliverypoint_id\n"
                   + "                   from distributionpoint dp\n"
                   + "                  where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
                   + "               rs.deliverypoint_id)\n"
                   + "           and rs.routestop_id = ?\n"
                   + "           and plpc.customer_id = ?\n"
                   + "           and sdl.deliveryscheme_id in\n"
                   + "               (select dss.deliveryscheme_id\n"
                   + "                  from deliveryschemesperstop dss\n"
                   + "                 where dss.routestop_id = rs.routestop_id\n"
                   + "                   and dss.customer_id = ?)\n"
                   + "           and trunc(sdl.dateactive) = trunc(sdl.dateinactive))";
           DbUtils.close(stmt);
           stmt = con.prepareStatement(sqlStatement);

           idx = 1;
           stmt.setLong(idx++, routeStopID);
           stmt.setLong(idx++, customerID);
           stmt.setLong(idx++, customerID);
           stmt.executeUpdate();

            // Runs last, because the two deletes above remove the stop rows that point at these
            // lines. It uses the same selection as those deletes, so all three act on the same set
            // of lines.
            sqlStatement = "delete from standarddeliveryline sdl2 where \n"
                    + "sdl2.standarddeliveryline_id in ("
                    + "                     \n"
                    + "        select sdl.standarddeliveryline_id\n"
                    + "  from standarddelivery       sd,\n"
                    + "       standarddeliveryline   sdl,\n"
                    + "       productlistpercustomer plpc,\n"
                    + "       routestop              rs\n"
                    + " where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
                    + "   and (nvl(rs.deliverypoint_id, 0) = 0 or\n"
                    + "       (select dp.deliverypoint_id\n"
                    + "           from distributionpoint dp\n"
                    + "          where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
                    + "       rs.deliverypoint_id)\n"
                    + "   and rs.routestop_id = ?\n"
                    + "   and plpc.customer_id = ?\n"
                    + "   and sdl.deliveryscheme_id in\n"
                    + "       (select dss.deliveryscheme_id\n"
                    + "          from deliveryschemesperstop dss\n"
                    + "         where dss.routestop_id = rs.routestop_id\n"
                    + "           and dss.customer_id = ?)    \n"
                    + "   and trunc(sdl.dateactive) = trunc(sdl.dateinactive)\n"
                    + ")";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.executeUpdate();
        }
        catch(SQLException e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Returns the first non-empty packing remark of a line active today for the product and size.
     * When distributionPointID is positive, only that distribution point is searched. Otherwise
     * every distribution point of the customer's departments is searched. Returns null when
     * nothing is found or on error.
     */
    public String getPackingInstructionsForProduct(long distributionPointID, long productID, 
            long sizeDefinitionID, long customerID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            try{
                String sqlStatement =
                    "select sdl.remarkforpackinginstructions\n" + 
                    "  from standarddeliveryline sdl, productlistperdistribpoint plpd\n"+ 
                    " where sdl.productlistperdistribpoint_id =\n"+ 
                    "       plpd.productlistperdistribpoint_id\n"+ 
                    "   and plpd.product_id = ?\n"+ 
                    "   and plpd.sizedefinition_id = ?\n"+
                    "   and (? between sdl.dateactive and sdl.dateinactive)";
                // Both branches add exactly one placeholder, so index 4 is bound to either the
                // distribution point or the customer.
                if(distributionPointID>0)
                    sqlStatement += " and plpd.distributionpoint_id =? ";
                else
                    sqlStatement += " and plpd.distributionpoint_id in\n"+ 
                                    "       (select dp.distributionpoint_id\n"+ 
                                    "           from distributionpoint dp\n"+ 
                                    "          where dp.distributionpoint_id = plpd.distributionpoint_id\n"+
                                    "          and dp.department_id in\n" +
                                    "                (select dep.department_id\n" +
                                    "                   from department dep\n" +
                                    "                  where dep.customer_id = ?)) ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, productID);
                stmt.setLong(2, sizeDefinitionID);
                // Only lines whose period contains today's date count.
                stmt.setDate(3, Date.valueOf(LocalDate.now()));
                if(distributionPointID>0)
                    stmt.setLong(4, distributionPointID);
                else
                    stmt.setLong(4, customerID);
                rs = stmt.executeQuery();
                String instructions = null;
                // Null and empty remarks are skipped. With several matching lines, which remark
                // wins depends on row order, since the query has no ORDER BY.
                while(rs.next()){
                    instructions = rs.getString(1);
                    if(instructions != null && instructions.length() > 0)
                        return instructions;
                }
                return null;
            }
            catch(Exception e){
                ExceptionHandlerServer.handle(e);
                return null;
            }
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Builds a query for delivery amounts per day. selectIn is pasted into the IN list as text, so
     * it must be a subquery or list that yields standard delivery line ids.
     */
    private String getSqlDelAmount(String selectIn){
        return "select STANDARDDELIVERYLINE_ID, " +
        "STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
        "STANDARDDELIVERYAMOUNT.AMOUNT, " +
        "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
        " STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, " +
        "STANDARDDELIVERYAMOUNT.TIMESTAMP " +
        " from STANDARDDELIVERYAMOUNT , DAY where " +
        "  STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID AND " +
        " STANDARDDELIVERYLINE_ID in (" + 
        selectIn + ")";
    }
    
    /**
     * True only when the standard delivery has no line active on deliveryDate for the variation's
     * distribution point, product, size and finishing method, but does have at least one such line
     * outside that date.
     */
    public boolean isSDLOnlyNotActive(long stdDeliveryID, DeliveryVariations dv, 
            Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean res = false;
        try {
            // Each half of the UNION ALL always returns exactly one count row. ORDER BY 1 makes
            // the active count come first and the inactive count second, which the reads below
            // depend on.
            String sqlStatement = 
                    "SELECT 1, COUNT(1) "+
                    "  FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD "+ 
                    " WHERE SDL.STANDARDDELIVERY_ID = ? "+
                    "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "+
                    "   AND PLPD.DISTRIBUTIONPOINT_ID = ? "+
                    "   AND PLPD.PRODUCT_ID = ? "+
                    "   AND PLPD.SIZEDEFINITION_ID = ? "+
                    "   AND PLPD.FINISHINGMETHOD_ID = ? "+
                    "   AND SDL.DATEACTIVE <= ? "+
                    "   AND SDL.DATEINACTIVE >= ? "+
                    " UNION ALL " +
                    "SELECT 2, COUNT(1) "+
                    "  FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD "+ 
                    " WHERE SDL.STANDARDDELIVERY_ID = ? "+
                    "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "+
                    "   AND PLPD.DISTRIBUTIONPOINT_ID = ? "+
                    "   AND PLPD.PRODUCT_ID = ? "+
                    "   AND PLPD.SIZEDEFINITION_ID = ? "+
                    "   AND PLPD.FINISHINGMETHOD_ID = ? "+
                    "   AND NOT(SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ?) " + 
                    " ORDER BY 1 ASC ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stdDeliveryID);
            stmt.setLong(idx++, dv.getDistributionPoint().getID());
            stmt.setLong(idx++, dv.getProduct().getID());
            stmt.setLong(idx++, dv.getSizeDefinition().getID());
            stmt.setLong(idx++, dv.getFinishingMethod().getID());
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);

            // The second half needs the same seven values again, in the same order.
            stmt.setLong(idx++, stdDeliveryID);
            stmt.setLong(idx++, dv.getDistributionPoint().getID());
            stmt.setLong(idx++, dv.getProduct().getID());
            stmt.setLong(idx++, dv.getSizeDefinition().getID());
            stmt.setLong(idx++, dv.getFinishingMethod().getID());
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            rs = stmt.executeQuery();
            rs.next();
            // The inactive count is checked only when no line is active. A single active line
            // makes the result false.
            res = (rs.getInt(2) == 0);
            if(res){
                rs.next();
                res = (rs.getInt(2) > 0);
            }
        }
        catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Also false when a SQL error was handled.
        return res;
    }
    
    /**
     * Loads the lines active on the date at the given delivery point, each with its scheme, season
     * weeks, department, product group and temporary stops. Returns null on error.
     */
    public List<StandardDeliveryLine> getMatchingSDLForDeliverypoint(long deliveryPointID, Date date, long languageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    " select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, "+
                    " PLPDP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, "+
                    " PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, "+
                    " SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK, DS.CODE, "+
                    " SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID, "+
                    " SDL.QTYFREEOFCHARGE, SDL.FREEQTYFREQUENCY, "+
                    " DIP.Department_ID,  " +
                    " PG.PRODUCTGROUP_ID, pg.code,   %s"+
                    "from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS , PRODUCTLISTPERDISTRIBPOINT PLPDP, "+
                    "DISTRIBUTIONPOINT DIP, DELIVERYPOINT DEVP, "+ 
                    " product p, productgroup pg "+
                    "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and "+
                    " SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and " +
                    " PLPDP.product_id = p.product_id and " +
                    " p.productgroup_id = pg.productgroup_id and "+
                    " PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                    " SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? and " +
                    " DEVP.DELIVERYPOINT_ID = ? and " +
                    " devp.deliverypoint_id=dip.deliverypoint_id";
            
            // The %s in the select list becomes the product group description subselect in the
            // chosen language. Its placeholder comes before those in the where clause, so
            // languageID must be bound first.
            sqlStatement = String.format(sqlStatement, getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID","PRODUCTGROUP"));
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, languageID);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setLong(index, deliveryPointID);
            rs = stmt.executeQuery();
            List<StandardDeliveryLine> result = new ArrayList<>();
            while (rs.next()) {
                index = 1;
                // Column reads go strictly by position, so this sequence must match the select
                // list.
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
                sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                // A null fixed rent quantity, free quantity or frequency is read by getInt as 0.
                sdl.setFixedRentQuantity(rs.getInt(index++));
                long dsID = rs.getLong(index++);
                if(!rs.wasNull()){
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
                    sdl.getDeliveryScheme().setCode(rs.getString(index++));
                }
                else{
                    // Skips frequency, offset week and code when the line has no delivery scheme,
                    // so the later columns stay aligned.
                    index += 3;
                }
                sdl.setDateActive(rs.getDate(index++));
                sdl.setDateInactive(rs.getDate(index++));
                long idSeason = rs.getLong(index++);
                if(!rs.wasNull()){
                    sdl.setSeason(new Season(idSeason));
                    // Season weeks are loaded with one extra query for every row that has a
                    // season.
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
                }
                sdl.setQtyFreeOfCharge(rs.getInt(index++));
                sdl.setFreeQtyFrequency(rs.getInt(index++));
                sdl.getProductListPerDistrPoint().getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
                ProductGroup pg = new ProductGroup(rs.getLong(index++));
                pg.setCode(rs.getString(index++));
                String desc = rs.getString(index);
                // The description is tagged with the requested language. It may be null when the
                // subselect finds no text.
                pg.addDescription(new DescriptionObject('X', new Language(languageID), desc));
                sdl.getProductListPerDistrPoint().getProduct().setProductGroup(pg);
                // Two more loads run per line, for temporary delivery stops and temporary rent
                // stops.
                sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(),TemporaryDeliveryStop.class));
                sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(),TemporaryRentStop.class));
                result.add(sdl);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
}
