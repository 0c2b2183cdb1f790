package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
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
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Database access methods for packing note lines: reading and updating quantities, checking bundle
 * quantities across linked notes, and loading lines for linen handling.
 */
@SuppressWarnings("SqlDialectInspection")
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

    private DeliveryService deliveryService;

    private PDSizeDefinition pdSizeDefinition;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @SuppressWarnings("Duplicates")
    public int getAssembledQtyForPNL(long pnId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The parameter is matched against PACKINGNOTELINE_ID, so a line id is expected despite
        // the name pnId.
        String sqlStatement = "SELECT PNL.ASSEMBLEDQUANTITY\n" +
                "  FROM PACKINGNOTELINE PNL\n" +
                " WHERE PNL.PACKINGNOTELINE_ID = ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else
                return 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    public void updateCustomerPNline(PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {

            // Subtracts this line's quantities from the matching line of the bulk note. The match
            // is on product, size, finishing method and the note's bulk packing note id, so the
            // same values must not be applied twice. All matching rows are reduced.
            String sqlUpdate = "update PACKINGNOTELINE" +
                    "\t\t set ACTUALDELIVERY = ACTUALDELIVERY - ?," +
                    "\t\t \t\t TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT - ?," +
                    "\t\t \t\t STANDARDAMOUNT = STANDARDAMOUNT - ?," +
                    "\t\t \t\t VARIATIONAMOUNT = VARIATIONAMOUNT - ?," +
                    "\t\t\t\t SYSTEMUSER_ID = ?, " +
                    "\t\t\t\t TIMESTAMP = ?" +
                    "  where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and PACKINGNOTE_ID = ?";

            stmtUpdate = con.prepareStatement(sqlUpdate);

            int idx = 1;
            stmtUpdate.setInt(idx++, pnl.getActualDelivery());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getStandardAmount());
            stmtUpdate.setInt(idx++, pnl.getVariationAmount());
            stmtUpdate.setLong(idx++, this.getSysUserID());
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmtUpdate.setLong(idx++, pnl.getProduct().getID());
            stmtUpdate.setLong(idx++, pnl.getSizeDefinition().getID());
            stmtUpdate.setLong(idx++, pnl.getFinishingMethod().getID());
            // Uses the bulk note id, not this line's own note id.
            stmtUpdate.setLong(idx++, pnl.getPackingNote().getBulkPackingNoteID());

            // ---------------------------------------
            // Execute UPDATE
            // ---------------------------------------
            stmtUpdate.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            try {

                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @SuppressWarnings("Duplicates")
    public void updateDeliveredQtyOnLinkedPNline(long pnID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            Date currentDate = Date.valueOf(LocalDate.now());

            // Delivered amount is copied from the actual delivery. The COG quantity also takes the
            // actual delivery when the customer's product list has an active entry with billing
            // method 3 or 4 and the COG-washes flag 1 or 3. The exact size is tried first, then
            // the size row from getSizeStarID(), and 0 is used when neither matches. The row is
            // updated only when the note has no delivery scans for that product, size and
            // finishing method, SCANNEDBUNDLES equals the bound 0, and no active product-list
            // entry is marked CODEUNIQUELY = 'Y'.
            String sqlUpdate = "UPDATE PACKINGNOTELINE PNL " +
                    "   SET PNL.DELIVEREDAMOUNT = PNL.ACTUALDELIVERY, " +
                    "       PNL.DELIVEREDCOGQTY = (coalesce ( (SELECT PNL.ACTUALDELIVERY FROM PRODUCTLISTPERCUSTOMER PLPC  " +
                    "\t\t\t\t\tWHERE PLPC.CUSTOMER_ID =  " +
                    "\t\t\t\t\t\t\t\t(SELECT D.CUSTOMER_ID FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D  " +
                    "\t\t\t\t\t \t\t\tWHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PN.DISTRIBUTIONPOINT_ID=DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID )" +
                    "\t\t\t\t\t\tAND PLPC.PRODUCT_ID = PNL.PRODUCT_ID AND PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID " +
                    "           AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND (PLPC.BILLINGMETHOD = ? OR PLPC.BILLINGMETHOD = ?)" +
                    "\t\t\t\t\t\tAND (PLPC.CHARGEWASHESONLYFORCOG = ? OR PLPC.CHARGEWASHESONLYFORCOG =  ?) AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ?) , " +
                    "\t\t\t\t\t(SELECT PNL.ACTUALDELIVERY FROM PRODUCTLISTPERCUSTOMER PLPC  " +
                    "\t\t\t\t\t\tWHERE PLPC.CUSTOMER_ID =  " +
                    "\t\t\t\t\t\t\t\t\t(SELECT D.CUSTOMER_ID FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D  " +
                    "\t\t\t\t\t \t\t\t\tWHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PN.DISTRIBUTIONPOINT_ID=DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID )" +
                    "\t\t\t\t\t\tAND PLPC.PRODUCT_ID = PNL.PRODUCT_ID AND PLPC.SIZEDEFINITION_ID = ? " +
                    "           AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND (PLPC.BILLINGMETHOD = ? OR PLPC.BILLINGMETHOD = ?) " +
                    "\t\t\t\t\t\tAND (PLPC.CHARGEWASHESONLYFORCOG = ? OR PLPC.CHARGEWASHESONLYFORCOG =  ?) AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ?),  0) ) , " +
                    "       PNL.SYSTEMUSER_ID   = ?, " +
                    "       PNL.TIMESTAMP       = ? " +
                    " WHERE PNL.PACKINGNOTE_ID = ? " +
                    "\t\tAND NOT EXISTS (SELECT 1 " +
                    "           FROM DELIVERYSCAN DS " +
                    "         WHERE DS.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                    "           AND DS.PRODUCT_LINK_ID = PNL.PRODUCT_ID " +
                    "           AND DS.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID " +
                    "           AND DS.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)" +
                    "    AND PNL.SCANNEDBUNDLES = ? " +
                    "    AND NOT EXISTS (SELECT 1\n" +
                    "                   FROM PRODUCTLISTPERCUSTOMER PLPC\n" +
                    "                  WHERE PLPC.CUSTOMER_ID =\n" +
                    "                        (SELECT D.CUSTOMER_ID\n" +
                    "                           FROM PACKINGNOTE       PN,\n" +
                    "                                DISTRIBUTIONPOINT DP,\n" +
                    "                                DEPARTMENT        D\n" +
                    "                          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                    "                            AND PN.DISTRIBUTIONPOINT_ID =\n" +
                    "                                DP.DISTRIBUTIONPOINT_ID\n" +
                    "                            AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID)\n" +
                    "                    AND PLPC.PRODUCT_ID = PNL.PRODUCT_ID\n" +
                    "                    AND PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
                    "                    AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\n" +
                    "                    AND PLPC.DATEACTIVE <= ? \n" +
                    "                    AND PLPC.DATEINACTIVE >= ? \n" +
                    "                    AND PLPC.CODEUNIQUELY = 'Y')";


            stmtUpdate = con.prepareStatement(sqlUpdate);

            // SELECT
            int idx = 1;
            // Parameter order must follow the placeholders exactly: six for the exact-size lookup,
            // seven for the size fallback, two for SET, two for the note and scanned-bundle
            // filter, then two dates for the CODEUNIQUELY check. That makes 19 in all.
            stmtUpdate.setInt(idx++, 3);
            stmtUpdate.setInt(idx++, 4);
            stmtUpdate.setInt(idx++, 1);
            stmtUpdate.setInt(idx++, 3);
            stmtUpdate.setDate(idx++, currentDate);  // currentDate
            stmtUpdate.setDate(idx++, currentDate);

            // The fallback lookup matches on this size id instead of the line's own size.
            stmtUpdate.setLong(idx++, sizeStarID);
            stmtUpdate.setInt(idx++, 3);
            stmtUpdate.setInt(idx++, 4);

            stmtUpdate.setInt(idx++, 1);
            stmtUpdate.setInt(idx++, 3);

            stmtUpdate.setDate(idx++, currentDate);  // currentDate
            stmtUpdate.setDate(idx++, currentDate);

            // SET
            stmtUpdate.setLong(idx++, this.getSysUserID());
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            // ID
            stmtUpdate.setLong(idx++, pnID);
            // Binds PNL.SCANNEDBUNDLES = 0, so only lines without scanned bundles are touched.
            stmtUpdate.setInt(idx++, 0);

            // Same day as the earlier date bounds, so the active-range checks all agree.
            stmtUpdate.setDate(idx++, currentDate);  // currentDate
            stmtUpdate.setDate(idx++, currentDate);

            // ---------------------------------------
            // Execute UPDATE
            // ---------------------------------------
            stmtUpdate.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            try {

                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * Checks whether the lines of the notes linked to one bulk packing note all have the same bundle
     * quantity and standard pack amount setting.
     *
     * @param pnl
     * @throws ServerArchipelException
     */
    @SuppressWarnings("Duplicates")
    public boolean sameBundleQtyOnAllLinkedNotes(PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtSelect = null;
        ResultSet rs = null;

        try {

            String sqlSelect = "select PNL.BUNDLEQTY, DEP.STANDARDPACKAMOUNT  " +
                    "from PACKINGNOTELINE PNL, PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP  " +
                    "where PN.DISTRIBUTIONPOINT_ID=DIP.DISTRIBUTIONPOINT_ID AND DIP.DEPARTMENT_ID=DEP.DEPARTMENT_ID  " +
                    "and PNL.PRODUCT_ID = ?  " +
                    "and PNL.SIZEDEFINITION_ID = ? and PNL.FINISHINGMETHOD_ID = ? and " +
                    "PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ? and " +
                    "PN.ORIGIN <> ? and PN.STATUS_ID <> ? " +
                    "";

            stmtSelect = con.prepareStatement(sqlSelect);

            // SELECT
            int idx = 1;
            stmtSelect.setLong(idx++, pnl.getProduct().getID());
            stmtSelect.setLong(idx++, pnl.getSizeDefinition().getID());
            stmtSelect.setLong(idx++, pnl.getFinishingMethod().getID());
            // Binds against PN.BULKPACKINGNOTE_ID, so the given note's own id is treated as the
            // bulk note id.
            stmtSelect.setLong(idx++, pnl.getPackingNote().getID());
            // Excludes notes with origin 16 and notes in PN status "40".
            stmtSelect.setInt(idx++, 16);
            stmtSelect.setLong(idx++, deliveryService.getStatus("PN", "40").getID());


            // ---------------------------------------
            // Execute SELECT
            // ---------------------------------------
            rs = stmtSelect.executeQuery();
            // The first row sets the reference bundle quantity and standard-pack flag. Every later
            // row with a bundle quantity above 1 must match both. Rows with quantity 0 or 1 are
            // skipped and never reset the reference. For example, 10, 1, 10 gives true, and 10, 12
            // gives false. With no rows the method returns true. It also returns true after an
            // exception has been handled.
            boolean firstPNL = true;
            boolean standardPackAmount = true;
            int prevBundle = 0;

            while (rs.next()) {
                if (firstPNL) {
                    firstPNL = false;
                    // A bundle quantity of 0 or 1 on the first row leaves prevBundle at 0. That
                    // row's standard-pack flag is still taken as the reference.
                    if (rs.getInt(1) > 1) {
                        prevBundle = rs.getInt(1);
                    }
                    //check on first define standard pack amount
                    standardPackAmount = "Y".equals(rs.getString(2));
                }
                if (rs.getInt(1) > 1) {
                    if (prevBundle != rs.getInt(1) || standardPackAmount != "Y".equals(rs.getString(2))) { //mandatory  compatibility standard status
                        return false;
                    }
                }
                if (rs.getInt(1) > 1) {
                    prevBundle = rs.getInt(1);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            try {

                DbUtils.close(rs);
                if (stmtSelect != null) {
                    stmtSelect.close();
                }

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return true;
    }

    private boolean hasCustomerPackingNote() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE);
    }

    /**
     * Method to get list of lines for reduce quantity factors linen.
     *
     * @param productID
     * @param sizeID
     * @param packingNotesIDs
     * @throws ServerArchipelException
     */
    public List<PackingNoteLine> getLinesForLinenReduction(long productID, long sizeID,
                                                           List<Long> packingNotesIDs) throws ServerArchipelException {
        // An empty or null id list returns an empty list before any SQL is built, which avoids an
        // empty IN condition.
        if (ABSCollectionsUtils.isEmpty(packingNotesIDs)) {
            return Collections.emptyList();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PackingNoteLine> lines = null;
        // Locks the selected packing note rows with FOR UPDATE for the rest of the current
        // transaction.
        String sqlStatement = "select PNL.PACKINGNOTELINE_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, " +
                "       PNL.TOBEDELIVEREDAMOUNT, PNL.DELIVEREDAMOUNT, PNL.ACTUALDELIVERY, PNL.DELIVEREDCOGQTY, PNL.BUNDLEQTY, " +
                "       PNL.PACKINGNOTE_ID, PN.NOTENUMBER, PN.REDUCEFACTOR, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, " +
                "\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, DEP.DEPARTMENTNUMBER, DEP.STANDARDPACKAMOUNT, C.CUSTOMERNUMBER, " +
                "C.AUTOLOADPACKING   " +
                "from PACKINGNOTELINE PNL, " +
                "        PACKINGNOTE PN,  " +
                "\t\t\t\tCUSTOMER C, " +
                "       DEPARTMENT DEP, " +
                "       DISTRIBUTIONPOINT DP " +
                " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
                "   and PNL.PRODUCT_ID = ? " +
                "   and PNL.SIZEDEFINITION_ID = ? " +
                "   and " + prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID", packingNotesIDs.size()) +
                "   and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                "   and DEP.CUSTOMER_ID = C.CUSTOMER_ID " +
                " for update of PN.NOTENUMBER";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            for (Long id : packingNotesIDs) {
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            // The list is created only after the query runs, so a handled SQLException leaves null
            // as the return value.
            lines = new ArrayList<>();
            while (rs.next()) {
                index = 1;
                PackingNoteLine line = new PackingNoteLine(rs.getLong(index++));
                line.setProduct(new Product(rs.getLong(index++)));
                line.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                line.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                line.setToBeDeliveredAmount(rs.getInt(index++));
                line.setDeliveredAmount(rs.getInt(index++));
                line.setActualDelivery(rs.getInt(index++));
                line.setDeliveredCogQty(rs.getInt(index++));
                line.setBundleQty(rs.getInt(index++));
                line.setPackingNote(new PackingNote(rs.getLong(index++)));
                line.getPackingNote().setNoteNumber(rs.getLong(index++));
                line.getPackingNote().setReduceFactor(rs.getInt(index++));
                line.getPackingNote().setDeliveryDate(rs.getDate(index++));
                line.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                line.getPackingNote().getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
                // Department and customer are built without ids; only their numbers and flags are
                // filled from this row.
                line.getPackingNote().getDistributionPoint().setDepartment(new Department());
                line.getPackingNote().getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
                line.getPackingNote().getDistributionPoint().getDepartment()
                        .setStandardPackAmount("Y".equals(rs.getString(index++)));
                line.getPackingNote().getDistributionPoint().getDepartment().setCustomer(new Customer());
                line.getPackingNote().getDistributionPoint().getDepartment().getCustomer()
                        .setNumber(rs.getLong(index++));
                line.getPackingNote().getDistributionPoint().getDepartment().getCustomer()
                        .setAutoLoadPacking("Y".equals(rs.getString(index)));
                lines.add(line);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    /**
     * Method to update pnl (reduce line) .
     *
     * @param pnl
     * @throws ServerArchipelException
     */
    @SuppressWarnings("Duplicates")
    public void updatePNLForLinenSmoothener(PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {

            // Reduces a line. DELIVEREDAMOUNT and ACTUALDELIVERY are set to the new
            // to-be-delivered amount only when they are already non-zero, so lines not yet
            // delivered stay at 0. DELIVEREDCOGQTY drops by the reduce quantity but never below 0.
            // For example, 5 - 3 gives 2, and 2 - 3 gives 0.
            String sqlUpdate = "update PACKINGNOTELINE " +
                    "\t\t set REDUCEQUANTITY = ?, " +
                    "\t\t \t\t TOBEDELIVEREDAMOUNT = ?, " +
                    "\t\t \t\t DELIVEREDAMOUNT = (case " +
                    "                               when DELIVEREDAMOUNT <> 0 then " +
                    "                                ? " +
                    "                               else " +
                    "                                0 " +
                    "                             end), " +
                    "\t\t \t\t ACTUALDELIVERY = (case " +
                    "                               when ACTUALDELIVERY <> 0 then " +
                    "                                ? " +
                    "                               else " +
                    "                                0 " +
                    "                             end), " +
                    "\t\t \t\t DELIVEREDCOGQTY = (case " +
                    "                               when DELIVEREDCOGQTY <> 0 and DELIVEREDCOGQTY - ? > 0 then " +
                    "                                DELIVEREDCOGQTY - ? " +
                    "                               else " +
                    "                                0 " +
                    "                             end), " +
                    "\t\t\t\t SYSTEMUSER_ID = ?, " +
                    "\t\t\t\t TIMESTAMP = ? " +
                    "  where PACKINGNOTELINE_ID = ? ";

            stmtUpdate = con.prepareStatement(sqlUpdate);

            int idx = 1;
            // Binding order: reduce quantity, the to-be-delivered amount three times, the reduce
            // quantity twice for the COG clamp, then user, timestamp and line id.
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setLong(idx++, this.getSysUserID());
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmtUpdate.setLong(idx++, pnl.getID());

            // ---------------------------------------
            // Execute UPDATE
            // ---------------------------------------
            stmtUpdate.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            try {

                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

}
