package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations>{
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Sums the unprocessed, unlinked variations that match the clean count delivery's product,
     * size and finishing. A cleanroom batch takes the place of the delivery date as the last
     * filter. If nothing matches, the SQL sum is null and getInt returns 0, so the result is also
     * 0. On an error the error handler runs and the method returns whatever amount was read so
     * far.
     */
    public int getAmountForAddToCCDPackingNoteLines(CleanCountDelivery ccd) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int amount = 0;
        try
        {
            String sqlStatement = "select sum(a.amount) from deliveryvariations a " +
            " where a.distributionpoint_id = ? " +
            " and nvl(a.packingnote_id, 0) = 0 " +
            " and a.product_id = ? " +
            " and a.sizedefinition_id = ? " +
            " and a.finishingmethod_id = ? " +
            " and a.processed = 'N' " +
            " and a.origin = ? ";
            // This branch must match the bind at the end. Both the select and the bind test the
            // same null check so that the placeholder count and type stay aligned.
            if (ccd.getCleanroomBatch() != null){
                sqlStatement += " and a.CLEANROOMBATCH_ID = ?";
            } else {
                // No leading space is needed because the preceding fragment already ends in a
                // space.
                sqlStatement += "and a.deliverydate = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, ccd.getDistributionPoint().getID());
            stmt.setLong(idx++, ccd.getProduct().getID());
            stmt.setLong(idx++, ccd.getSizeDefinition().getID());
            stmt.setLong(idx++, ccd.getFinishingMethod().getID());
            // The origin bound here is 1. The update in updateDVForCleanCountDeliveries uses the
            // same filter, so the two methods cover the same rows.
            stmt.setLong(idx++, 1);
            if(ccd.getCleanroomBatch()!= null){
                stmt.setLong(idx++, ccd.getCleanroomBatch().getID());
            } else {
                stmt.setDate(idx++, ccd.getDeliveryDate());
            }

            rs = stmt.executeQuery();
            if (rs.next())
            {
                amount = rs.getInt(1);
            }

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);

        }
        finally
        {
            DbUtils.close(rs, stmt);
        }


        return amount;
    }

    /**
     ** method to update DV that is linked to ccd to packingnoteid that it's added to
     */
    public void updateDVForCleanCountDeliveries(CleanCountDelivery ccd, long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement = "update deliveryvariations a " +
            " set a.packingnote_id = ?, a.processed = 'Y',  " +
            " a.systemuser_id = ?, a.timestamp = ? " +
            " where a.distributionpoint_id = ? " +
            " and nvl(a.packingnote_id, 0) = 0 " +
            " and a.product_id = ? " +
            " and a.sizedefinition_id = ? " +
            " and a.finishingmethod_id = ? " +
            " and a.processed = 'N' " +
            " and a.origin = ? ";

            if (ccd.getCleanroomBatch() != null){
                sqlStatement += " and a.cleanroombatch_id = ?";
            } else {
                sqlStatement += "and a.deliverydate = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // The set clause placeholders come first, then the where clause placeholders, in SQL
            // order.
            stmt.setLong(idx++, packingNoteID);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now())); //Time stamp
            //where part;
            stmt.setLong(idx++, ccd.getDistributionPoint().getID());
            stmt.setLong(idx++, ccd.getProduct().getID());
            stmt.setLong(idx++, ccd.getSizeDefinition().getID());
            stmt.setLong(idx++, ccd.getFinishingMethod().getID());
            stmt.setLong(idx++, 1);
            if(ccd.getCleanroomBatch()!= null){
                stmt.setLong(idx++, ccd.getCleanroomBatch().getID());
            } else {
                stmt.setDate(idx++, ccd.getDeliveryDate());
            }

            stmt.executeUpdate();

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);

        }
        finally
        {
            DbUtils.close(stmt);
        }

    }


    /**
     * Sets the rent business unit on the product list line only when it has none yet and the
     * customer's activity for the product's group has more than one process business unit. With
     * one or none, the line is left unchanged.
     */
    public void updateRentBusinessUnitFromPLPC(ProductListPerCustomer plpc, long packingNoteProcessingBuID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int numberOfProcessBU = 0;
        try
        {
            if (plpc.getRentBusinessUnit() != null){
                return;
            }
            String sqlStatement = " select count(ca.processbusinessunit_id) " +
            " from customeractivities ca " +
            " where ca.customer_id = ? " +
            " and ca.activity_id = (select pg.activity_id " +
            "                    from product pro, " +
            "                        productgroup pg " +
            "                      where pro.product_id = ? " +
            "                      and pro.productgroup_id = pg.productgroup_id) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpc.getCustomer().getID());
            stmt.setLong(2, plpc.getProduct().getID());

            rs = stmt.executeQuery();
            if(rs.next()){
                numberOfProcessBU = rs.getInt(1);
            }

            // The result set is closed here because a second statement reuses stmt. The finally
            // block closes rs and stmt again.
            if(rs != null){
                rs.close();
            }
            DbUtils.close(stmt);

            // The null check repeats the early return, so it is always true at this point.
            if (numberOfProcessBU > 1 && plpc.getRentBusinessUnit() == null){
                sqlStatement = " update productlistpercustomer plpc \n" +
                " set plpc.rentbusinessunit_id = ? \n" +
                " where plpc.productlistpercustomer_id = ? ";

                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(1, packingNoteProcessingBuID);
                stmt.setLong(2, plpc.getID());
                stmt.executeUpdate();
            }

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Find the PN for adding the delivery variations to an existing PN with status "10",
     * matching the order/deliver business unit link.
     *
     * @return the first matching packing note id, or 0 when none is found
     * @throws ServerArchipelException
     */
    public long getPNForAddToExisting(long distributionPointID, long buID, long internalBUID, Date deliveryDate)
    throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = 0;
        // With the internal calc module, the match is also tied to the internal processing BU
        // through the order/deliver link. Without it, that condition and its bind are left out.
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        try {
            String sqlStatement = " select pn.packingnote_id, pn.notenumber, pn.plantdepartment_id\n"
                + "  from packingnote pn, ordeliverbusinessunit orbu\n"
                + " where pn.processbusinessunit_id = orbu.delivertobusinessunit_id\n"
                + ((hasInternalCalc) ? ("   and pn.internalprocessingbu_id = orbu.orbusinessunit_id and pn.internalprocessingbu_id= ? \n") : (""))
                + "   and pn.processbusinessunit_id = ?\n"
                + "   and pn.distributionpoint_id = ?\n"
                + "   and pn.deliverydate = ?\n"
                + "   and pn.status_id = ?\n"
                + "   and pn.plantdepartment_id = nvl(orbu.orplantdepartment_id, pn.plantdepartment_id) order by pn.packingnote_id asc";

            // Results are ordered by id, so the lowest matching packing note is returned.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // This bind comes first because its placeholder comes first in the SQL text.
            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBUID);
            }

            stmt.setLong(idx++, buID);
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));

            rs = stmt.executeQuery();

            if (rs.next()) {
                packingNoteID = rs.getLong(1);
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            try {
                DbUtils.close(rs, stmt);
            }
            catch (Exception ex0) {
                ExceptionHandlerServer.handle(ex0);
            }
        }

        return packingNoteID;
    }

    /**
     * Processed variations on the stop's packing notes get the new delivery date. The merge runs
     * first so that rows differing only by delivery date collapse into one before the dates are
     * made equal.
     */
    public void updateProcessedDeliveryVariationsForMoveStop(long stopID, Date deliveryDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int idx = 1;
        try {

            // Sum the amounts of processed variations on the stop's packing notes and remove the duplicates
            String sqlUpdateAmountAndRemoveDuplicates = "merge into DELIVERYVARIATIONS DV\n" +
            "using (select DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID,\n" +
            "        DV.PACKINGNOTE_ID, DV.ORIGIN, DV.CAUSENOTE_ID, DV.UPDATERENTQTY, DV.SOILCOUNTSUBTYPE,\n" +
            "        DV.WEBORDERLINE_ID, DV.REFERENCE, DV.PROCESSED,\n" +
            "        DV.ADJUSTMENTREASON_ID, DV.REASONCODE_ID,\n" +
            "        DV.PROCESSBUSINESSUNIT_ID, DV.INTERNALPROCESSINGBU_ID,\n" +
            "        sum(DV.AMOUNT) SUMAMOUNT,\n" +
            "        max(DV.DELIVERYDATE) DV_DELIVERYDATE\n" +
            "        from DELIVERYVARIATIONS DV\n" +
            "        where DV.PROCESSED = 'Y'\n" +
            "          and DV.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID\n" +
            "                                 from PACKINGNOTE PN\n" +
            "                                where PN.STOP_ID = ?)\n" +
            "        group by DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID,\n" +
            "        DV.PACKINGNOTE_ID, DV.ORIGIN, DV.CAUSENOTE_ID, DV.UPDATERENTQTY, DV.SOILCOUNTSUBTYPE,\n" +
            "        DV.WEBORDERLINE_ID, DV.REFERENCE, DV.PROCESSED,\n" +
            "        DV.ADJUSTMENTREASON_ID, DV.REASONCODE_ID,\n" +
            "        DV.PROCESSBUSINESSUNIT_ID, DV.INTERNALPROCESSINGBU_ID) DV_NEW\n" +
            "on "+ getDVUniqueIndex(false) + "\n" +
            "when matched then\n" +
            " update set DV.AMOUNT = DV_NEW.SUMAMOUNT, DV.SYSTEMUSER_ID = ?, DV.TIMESTAMP = ?\n" +
            " delete where DV.DELIVERYDATE <> DV_NEW.DV_DELIVERYDATE";


            stmt = con.prepareStatement(sqlUpdateAmountAndRemoveDuplicates);
            idx = 1;

            stmt.setLong(idx++, stopID);
            stmt.setLong(idx++, getSysUserID());
            // This is the last placeholder, so idx is not advanced.
            stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
            stmt.executeUpdate();

            // The first statement is closed here because the variable is reused; the finally block
            // only closes the second one.
            stmt.close();

            // Once the duplicates are gone, every remaining row can take the same date without
            // breaking the unique index.
            String sqlStatementUpdateDeliveryDate = "update DELIVERYVARIATIONS DV\n" +
            "set DV.DELIVERYDATE = ?, DV.SYSTEMUSER_ID = ?, DV.TIMESTAMP = ? \n" +
            "  where DV.PROCESSED = 'Y'\n" +
            "    and DV.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID\n" +
            "\t\t\t\t\t\t\t                   from PACKINGNOTE PN\n" +
            "\t\t\t\t\t\t\t                  where PN.STOP_ID = ?) ";

            stmt = con.prepareStatement(sqlStatementUpdateDeliveryDate);
            idx = 1;

            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, stopID);

            stmt.executeUpdate();

        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
    /**
     * Moves the unprocessed variations of a stop's distribution points from the old delivery date
     * to the new one. Origin 3 rows are never touched. The merge runs first so that rows that
     * would collide on the unique key after the date change are folded together before the plain
     * date update runs.
     */
    public void updateNotProcessedDeliveryVariationsForMoveStop(long stopID, Date newDeliveryDate, Date oldDeliveryDate)
    throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int idx = 1;
        try {

            // The source set holds rows of both dates, so a row can match itself and its
            // counterpart. The update's where clause skips self-matches and only adds a
            // counterpart's amount. The delete then drops the old-date row, leaving the new-date
            // row carrying the total. For example, 4 on the old date and 6 on the new date end as
            // 10 on the new date.
            String sqlUpdateAmountAndRemoveDuplicates = "merge into DELIVERYVARIATIONS DV\n" +
            "using (select *\n" +
            "         from DELIVERYVARIATIONS DV\n" +
            "        where DV.PROCESSED = 'N'\n" +
            "          and DV.ORIGIN <> 3\n" +
            "          and DV.DELIVERYDATE in (?, ?)\n" +
            "          and DV.DISTRIBUTIONPOINT_ID in\n" +
            "              (select DP.DISTRIBUTIONPOINT_ID\n" +
            "                 from DISTRIBUTIONPOINT DP, DEPARTMENT D, STOP S\n" +
            "                where S.STOP_ID = ?\n" +
            "                  and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
            "                  and ((S.DELIVERYPOINT_ID is null and\n" +
            "                      S.CUSTOMER_LINK_ID = D.CUSTOMER_ID) or\n" +
            "                      (S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID)))) DV_NEW\n" +
            "on "+ getDVUniqueIndex(false) + "\n" +
            "when matched then\n" +
            "  update set DV.AMOUNT = DV.AMOUNT + DV_NEW.AMOUNT, DV.SYSTEMUSER_ID = ?, DV.TIMESTAMP = ?\n" +
            "   where DV.DELIVERYDATE in (?, ?) and DV.DELIVERYVARIATIONS_ID <> DV_NEW.DELIVERYVARIATIONS_ID\n" +
            " delete where DV.DELIVERYDATE = ?";


            stmt = con.prepareStatement(sqlUpdateAmountAndRemoveDuplicates);
            idx = 1;


            // Bind order follows the placeholders: the two dates in the source filter, the stop,
            // the user and timestamp, the two dates in the update filter, and finally the old date
            // for the delete clause.
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.setDate(idx++, newDeliveryDate);
            stmt.setLong(idx++, stopID);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.setDate(idx++, newDeliveryDate);
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.executeUpdate();

            stmt.close();

            // Only old-date rows that had no new-date twin are left at this point, so changing
            // their date cannot create a duplicate key.
            String sqlUpdateDeliveryVariatonsDeliveryDate = "update DELIVERYVARIATIONS DV\n" +
            "set DV.DELIVERYDATE = ?, DV.SYSTEMUSER_ID = ?, DV.TIMESTAMP = ?\n" +
            "  where DV.PROCESSED = 'N'\n" +
            "    and DV.ORIGIN <> 3\n" +
            "    and DV.DELIVERYDATE = ?\n" +
            "    and DV.DISTRIBUTIONPOINT_ID in\n" +
            "       (select DP.DISTRIBUTIONPOINT_ID\n" +
            "          from DISTRIBUTIONPOINT DP, DEPARTMENT D, STOP S\n" +
            "         where S.STOP_ID = ?\n" +
            "           and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
            "           and ((S.DELIVERYPOINT_ID is null and S.CUSTOMER_LINK_ID = D.CUSTOMER_ID) \n" +
            "                or\n" +
            "                (S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID))) ";

            stmt = con.prepareStatement(sqlUpdateDeliveryVariatonsDeliveryDate);

            idx = 1;

            stmt.setDate(idx++, newDeliveryDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.setLong(idx++, stopID);

            stmt.executeUpdate();

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);

        }
        finally
        {
            DbUtils.close(stmt);
        }
    }


    /**
     * Moves a customer's unprocessed variations that have no packing note from one process BU to
     * another. The plant department is always cleared. The internal processing BU is set to null
     * unless internalBUID is positive.
     */
    public void updateNotProcessedDeliveryVariationsForTransferCustomer(long customerID, long fromBuID, long toBuID, long internalBUID)
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int idx = 1;

        try {
            sqlStatement = "merge into DELIVERYVARIATIONS DV\r\n" +
            "using (select DV.DELIVERYVARIATIONS_ID\r\n" +
            "         from DELIVERYVARIATIONS DV\r\n" +
            "         join DISTRIBUTIONPOINT DP\r\n" +
            "           on DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID\r\n" +
            "         join DEPARTMENT D\r\n" +
            "           on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
            "          and D.CUSTOMER_ID = ?\r\n" +
            "        where DV.PROCESSED = 'N'\r\n" +
            "          and DV.PACKINGNOTE_ID is null\r\n" +
            "          and DV.PROCESSBUSINESSUNIT_ID = ?) DV_NEW\r\n" +
            "on (DV_NEW.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID)\r\n" +
            "when matched then\r\n" +
            "  update\r\n" +
            "     set DV.PROCESSBUSINESSUNIT_ID  = ?,\r\n" +
            "         DV.INTERNALPROCESSINGBU_ID = ?,\r\n" +
            "         DV.PLANTDEPARTMENT_ID      = ?,\r\n" +
            "         DV.SYSTEMUSER_ID           = ?,\r\n" +
            "         DV.TIMESTAMP               = ? ";
            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, fromBuID);
            stmt.setLong(idx++, toBuID);
            if (internalBUID > 0) {
                stmt.setLong(idx++, internalBUID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++, getSysUserID());
            // This is the last placeholder, so idx is not advanced.
            stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

    }


    /**
     * Check if exist negative delivery variations that is already linked to PN
     *
     * @throws ServerArchipelException
     */
    public boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Binding 0 as a parameter makes the query find any variation with a negative amount
            // on the packing note.
            String sqlStatement = "select 1 from Deliveryvariations dv where dv.packingnote_id =  ? and dv.amount < ?";

            int i = 1;

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(i++, pnID);
            stmt.setLong(i++, 0);

            rs = stmt.executeQuery();

            // The result only needs to know whether at least one row exists; the selected value is
            // never read.
            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
    /**
     * Returns the first unprocessed issue pool variation with origin 6 for the given key and date,
     * fully loaded, or null when none is found or on an error.
     */
    public DeliveryVariations getDeliveryVariationsForIssuePool(long dipID, long productID, long sizeID, long finishingID, Date deliveryDate)
    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryVariations dv = null;

        try
        {
            String sqlStatement = " select dv.deliveryvariations_id, dv.processed  \n" +
            "  from deliveryvariations dv \n" +
            "  where dv.distributionpoint_id = ? \n" +
            "       and dv.product_id = ? \n" +
            "       and dv.sizedefinition_id = ? \n" +
            "       and dv.finishingmethod_id = ? \n" +
            "       and dv.deliverydate = ? \n" +
            "       and dv.origin = ? \n" +
            "       and dv.processed = ? "; //IssuePool origin = 6


            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, dipID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setInt(idx++, 6);
            stmt.setString(idx++, "N");

            rs = stmt.executeQuery();
            if (rs.next())
            {
                dv = new DeliveryVariations(rs.getLong(1));
                loadInfo(dv);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return dv;
    }
}
