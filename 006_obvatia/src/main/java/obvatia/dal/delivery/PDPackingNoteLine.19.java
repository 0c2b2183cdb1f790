package obvatia.dal.delivery;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProduct;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for packing note lines.
 */
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

    private PDProduct pdProduct;
    private PDPackingNote pdPackingNote;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Reads one row in exactly the column order of the LOAD select list, so adding, removing or
     * moving a column there means changing this method in step. It returns the index of the last
     * column it read without advancing past it, and callers step forward from there to reach any
     * extra columns appended to LOAD.
     */
    private int mapRSToPackingNoteLine(PackingNoteLine packingNoteLine, ResultSet rs)
            throws SQLException {
        long id;

        int idx = 1;
        packingNoteLine.setID(rs.getLong(idx++));
        packingNoteLine.setPackingSequence(rs.getInt(idx++));
        packingNoteLine.setStandardAmount(rs.getInt(idx++));
        packingNoteLine.setVariationAmount(rs.getInt(idx++));
        packingNoteLine.setDeliveredAmount(rs.getInt(idx++));

        // getDouble returns 0 for a SQL NULL, so wasNull is the only way to tell a missing price
        // from a price of zero. A missing price is kept as null rather than 0.
        double price = rs.getDouble(idx++);
        if (!rs.wasNull()) {
            packingNoteLine.setPrice(price);
        } else {
            packingNoteLine.setPrice(null);
        }

        packingNoteLine.setDiscount(rs.getByte(idx++));
        packingNoteLine.setPackingNote(new PackingNote(rs.getLong(idx++)));
        packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
        packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        packingNoteLine.setLocation(rs.getString(idx++));
        packingNoteLine.setRemarkForPackingInstructions(rs.getString(idx++));
        packingNoteLine.setSystemUserID(rs.getLong(idx++));
        packingNoteLine.setTimestamp(rs.getTimestamp(idx++));
        packingNoteLine.setToBeDeliveredAmount(rs.getInt(idx++));
        packingNoteLine.setReplacementQty(rs.getInt(idx++));
        packingNoteLine.setAutoReplacementQty(rs.getInt(idx++));
        packingNoteLine.setUpdateRentQty(rs.getInt(idx++));

        // A NULL reference comes back from getLong as 0, so wasNull decides between no adjustment
        // reason and a ReasonCode.
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            packingNoteLine.setAdjustmentReason(null);
        } else {
            ReasonCode adjustmentReason = new ReasonCode(id);
            packingNoteLine.setAdjustmentReason(adjustmentReason);
        }

        packingNoteLine.setOrigin(rs.getInt(idx++));
        packingNoteLine.setPutUpType(rs.getInt(idx++));

        // Same NULL handling as the adjustment reason: a NULL column gives no reason object, not a
        // ReasonCode with ID 0.
        long id23 = rs.getLong(idx++);
        if (rs.wasNull()) {
            packingNoteLine.setFreeOfChargeReason(null);
        } else {
            ReasonCode freeOfChargeCauseName = new ReasonCode(id23);
            packingNoteLine.setFreeOfChargeReason(freeOfChargeCauseName);
        }

        packingNoteLine.setNoChargeFirstIssue(rs.getInt(idx++));
        packingNoteLine.setNoChargeActiveSeason(rs.getInt(idx++));
        packingNoteLine.setDeliveredCogQty(rs.getInt(idx++));
        packingNoteLine.setAmount(rs.getDouble(idx++));
        packingNoteLine.setTaxGroupCode(rs.getString(idx++));
        packingNoteLine.setBundleQty(rs.getInt(idx++));
        packingNoteLine.setNoChargeFirstIssueCog(rs.getInt(idx++));
        packingNoteLine.setScannedBundles(rs.getLong(idx++));

        // The cost-of-goods price follows the same rule as the price: NULL stays null and is not
        // turned into 0.
        double priceCOG = rs.getDouble(idx++);
        if (!rs.wasNull()) {
            packingNoteLine.setPriceCOG(priceCOG);
        } else {
            packingNoteLine.setPriceCOG(null);
        }

        packingNoteLine.setCustomCode(rs.getString(idx++));
        packingNoteLine.setCustomDesc(rs.getString(idx++));

        // A NULL invoice header means the line is not yet linked to an invoice. It is stored as
        // null, not as a header with ID 0.
        long ihID = rs.getLong(idx++);
        packingNoteLine.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(ihID));
        packingNoteLine.setNoDeliveryAmount(rs.getInt(idx++));
        packingNoteLine.setNoChargePrevRejected(rs.getInt(idx++));
        packingNoteLine.setNoChargePrevShortage(rs.getInt(idx++));
        packingNoteLine.setDeliveredAmountNoPickup(rs.getInt(idx++));
        packingNoteLine.setCreationTimestamp(rs.getTimestamp(idx++));
        packingNoteLine.setCreationSystemUserId(rs.getLong(idx++));
        packingNoteLine.setStockCountQty(rs.getInt(idx++));
        packingNoteLine.setNormStockLevel(rs.getInt(idx++));
        packingNoteLine.setPrevDeliveredQty(rs.getInt(idx++));
        packingNoteLine.setPrevStandardQty(rs.getInt(idx++));
        packingNoteLine.setDeliveredExclExcessQty(rs.getInt(idx++));
        packingNoteLine.setHeavySoilQty(rs.getInt(idx++));
        packingNoteLine.setQtySold(rs.getInt(idx++));
        packingNoteLine.setReplacementLossQty(rs.getInt(idx++));
        packingNoteLine.setAssembledQuantity(rs.getInt(idx++));
        packingNoteLine.setQtyFreeCleanChange(rs.getInt(idx++));
        packingNoteLine.setChargeReturnFromCirc(rs.getInt(idx++));
        packingNoteLine.setActualDelivery(rs.getInt(idx++));
        packingNoteLine.setReduceQuantity(rs.getInt(idx++));
        packingNoteLine.setScannedQty(rs.getInt(idx++));
        packingNoteLine.setChargeReturnFromCircCOG(rs.getInt(idx++));
        packingNoteLine.setNoDeliveryAmountCOG(rs.getInt(idx++));

        // NULL and 0 both end up as 0 here, so the pool quantity can never be read back as
        // missing.
        int noChargeGDForPool = rs.getInt(idx++);
        if (!rs.wasNull()) {
            packingNoteLine.setNoChargeGDDeliveryForPool(noChargeGDForPool);
        } else {
            packingNoteLine.setNoChargeGDDeliveryForPool(0);
        }

        int noChargeGDForPoolCOG = rs.getInt(idx++);
        if (!rs.wasNull()) {
            packingNoteLine.setNoChargeGDDeliveryForPoolCOG(noChargeGDForPoolCOG);
        } else {
            packingNoteLine.setNoChargeGDDeliveryForPoolCOG(0);
        }

        // A NULL correction reason gives null, the same as the other reason codes.
        long idRC = rs.getLong(idx++);
        packingNoteLine.setCorrectionReasonCode(rs.wasNull() ? null : new ReasonCode(idRC));
        packingNoteLine.setCleanLoadQty(rs.getInt(idx++));
        packingNoteLine.setShortPickingQty(rs.getInt(idx++));
        // This last column is read without advancing idx, so the value returned to the caller is
        // the index of this column.
        packingNoteLine.setDtoRQA(new DTONumber(-1l, rs.getLong(idx)));
        return idx;
    }

    /**
     * Loads every line of one packing note and fills in its ProductListPerCustomer uniqueness
     * flag. Each line also goes through loadDetails. If a SQLException occurs, the lines collected
     * so far are returned after the exception is handled.
     */
    public List<PackingNoteLine> loadALLForMultireadShipment(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isAllowDelvarWithoutRQA = true;
        List<PackingNoteLine> pnlList = new ArrayList<>();

        // If the setting cannot be read, the method logs the error and treats it as true. In that
        // case the RQA sum column below becomes the literal 0, not the subquery.
        try {
            isAllowDelvarWithoutRQA = systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
        } catch (Exception ex) {
            isAllowDelvarWithoutRQA = true;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // This adds one extra column after the LOAD columns. When the setting is off, it holds the
        // total RQA quantity for the line's distribution point, product, size and finishing
        // method. Only adjustments dated on or before the packing note's delivery date are
        // counted, and with no matching adjustments nvl gives 0.
        String sumRQASelect = ", "
                + ((!isAllowDelvarWithoutRQA)
                ? " (select nvl(sum(RQA.QUANTITY), 0)\n"
                        + "          from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLDP, PACKINGNOTE PNRQA\n"
                        + "         where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                        + "           and PLDP.DISTRIBUTIONPOINT_ID = PNRQA.DISTRIBUTIONPOINT_ID\n"
                        + "           and PLDP.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID\n"
                        + "           and PLDP.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID\n"
                        + "           and PLDP.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID\n"
                        + "           and RQA.ADJUSTMENTDATE <= PNRQA.DELIVERYDATE\n"
                        + "           and PACKINGNOTELINE.PACKINGNOTE_ID=PNRQA.PACKINGNOTE_ID\n"
                        + "           )"
                : "0");

        // Picks the customer's product-list entry for the line's product and finishing method. The
        // size must match exactly or be the size row coded '*'. The entry must also be active on
        // the current database date. ROWNUM < 2 keeps at most one row, so when several entries
        // match, one is taken without any defined order.
        String plpcCodeUIniquely = ", (select PLPC.CODEUNIQUELY\n" + "  from PRODUCTLISTPERCUSTOMER PLPC,\n" + "       DEPARTMENT             DT,\n" + "       DISTRIBUTIONPOINT      DP,\n" + "       PACKINGNOTE            PN\n" + " where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" + "   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + "   and DT.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" + "   and PLPC.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID\n"
                + " \tand ((case \n"
                + "                 when PLPC.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID then 1 \n"
                + "                 when PLPC.SIZEDEFINITION_ID = \n"
                + "                      (select SZ.SIZEDEFINITION_ID \n"
                + "                         from SIZEDEFINITION SZ \n"
                + "                        where SZ.CODE = '*') then 1 \n"
                + "                 else 0 \n"
                + "        end) > 0) \n"
                + "   and PLPC.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID\n"
                + "   and PACKINGNOTELINE.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
                + "   and PLPC.DATEACTIVE <= sysdate\n" + "   and PLPC.DATEINACTIVE > = sysdate\n" + "   and ROWNUM < 2) PLPCUNIQUELY\n";

        try {
            stmt =
                    con.prepareStatement(
                            LOAD + sumRQASelect + plpcCodeUIniquely + " from PACKINGNOTELINE where PACKINGNOTE_ID = ?");
            int idx = 1;
            stmt.setLong(idx, packingNoteID);
            rs = stmt.executeQuery();

            // The column order after mapping is the LOAD columns, then the RQA sum, then
            // PLPCUNIQUELY. The two reads below rely on that order.
            while (rs.next()) {
                PackingNoteLine pnl = new PackingNoteLine();
                idx = mapRSToPackingNoteLine(pnl, rs);
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                // skip the RQA sum column
                idx++;
                // Only the exact value "Y" counts as unique. NULL, when no list entry matched, or
                // any other value gives false.
                plpc.setCodeUniquely("Y".equals(rs.getString(idx)));
                pnl.setProductListPerCustomer(plpc);

                loadDetails(pnl);
                pnlList.add(pnl);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return pnlList;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return pnlList;
    }

    /**
     * Returns the ID of a line on the note with this note number that has the given product, size
     * and finishing method. It returns 0 when no line matches or when an exception occurs. If
     * several lines match, the first row returned is used.
     */
    public long getPackingNoteLineForNumber(long packingnoteNumber, long productID, long sizeID, long finishingID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select PNL.PACKINGNOTELINE_ID \r\n"
                            + "  from PACKINGNOTE PN, PACKINGNOTELINE PNL \r\n"
                            + " where PN.NOTENUMBER = ? \r\n"
                            + "   and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \r\n"
                            + "   and PNL.PRODUCT_ID = ? \r\n"
                            + "   and PNL.SIZEDEFINITION_ID = ? \r\n"
                            + "   and PNL.FINISHINGMETHOD_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteNumber);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0L;
            }

            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0L;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // Validates that the packing note line belongs to the same business units as the packing note.
    private boolean validateObjectPackingNoteLine(
            PackingNoteLine pnl,
            PackingNote pn,
            boolean hasInternalCalcAndOverallUniqueID,
            boolean isCorrectionTicket) {

        boolean valid;
        BusinessUnit processBusinessUnit = null;
        BusinessUnit invoiceBusinessUnit = null;
        BusinessUnit internalProcessBusinessUnit = null;
        Product product = pnl.getProduct();

        valid = false;

        // The business unit lookups run only when both the customer ID and the product ID are
        // positive. Otherwise all three units stay null, and the checks below fail unless the
        // correction-ticket shortcut applies.
        if (pn.getCustomer().getID() > 0 && product.getID() > 0) {
            try {
                processBusinessUnit = pdProduct.getProcessingBUByProductGroup(product.getID(), pn.getCustomer().getID(), -1, false);
                if (hasInternalCalcAndOverallUniqueID) {

                    invoiceBusinessUnit = pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(),
                            product.getID(), true, true);

                    // The internal processing unit is looked up only when a positive processing
                    // unit was found. Otherwise it stays null, and only the processing and invoice
                    // units are compared.
                    if (processBusinessUnit.getID() > 0) {
                        internalProcessBusinessUnit =
                                pdProduct.getInternalProcessingBusinessUnitForProduct(processBusinessUnit.getID(), pn.getCustomer().getID(), product.getID());
                    }
                } else {
                    invoiceBusinessUnit = pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(),
                            product.getID(), false, true);
                }
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }

        try {
            // The note is reloaded from the database unless it is a correction ticket that has no
            // ID yet. A load failure is only logged, and validation goes on with whatever the
            // object already holds.
            if (pn.getID() > 0 || !isCorrectionTicket) {
                pdPackingNote.load(pn);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        PackingNote packingNote = pn; 
        // A correction ticket whose note has no processing business unit is accepted without
        // comparing any units.
        if (packingNote.getProcessBU() == null && isCorrectionTicket) {
            valid = true;
        } else if (!packingNote.isEmptyPackingNote()) {
            valid =
                    validateBusinessUnitsForNotEmptyPn(
                            hasInternalCalcAndOverallUniqueID,
                            processBusinessUnit,
                            invoiceBusinessUnit,
                            internalProcessBusinessUnit,
                            packingNote);

        } else {
            valid =
                    validateBusinessUnitsForEmptyPn(
                            hasInternalCalcAndOverallUniqueID, processBusinessUnit, internalProcessBusinessUnit, packingNote);
        }
        return valid;
    }

    private boolean validateBusinessUnitsForEmptyPn(
            boolean hasInternalCalcAndOverallUniqueID,
            BusinessUnit processBusinessUnit,
            BusinessUnit internalProcessBusinessUnit,
            PackingNote packingNote) {

        // For an empty note only the processing units have to match, and the invoice unit is not
        // checked. The internal unit is compared only when the note has one set.
        if (processBusinessUnit != null && processBusinessUnit.getID() > 0) {
            if (hasInternalCalcAndOverallUniqueID
                    && internalProcessBusinessUnit != null
                    && internalProcessBusinessUnit.getID() > 0) {
                if ((processBusinessUnit.getID() != packingNote.getProcessBU().getID())
                        || ((packingNote.getInternalProcessingBU() != null
                        && (internalProcessBusinessUnit.getID()
                        != packingNote.getInternalProcessingBU().getID())))) {
                    return false;
                }
            } else {
                if (processBusinessUnit.getID() != packingNote.getProcessBU().getID()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean validateBusinessUnitsForNotEmptyPn(
            boolean hasInternalCalcAndOverallUniqueID,
            BusinessUnit processBusinessUnit,
            BusinessUnit invoiceBusinessUnit,
            BusinessUnit internalProcessBusinessUnit,
            PackingNote packingNote) {

        // For a non-empty note, both the product's processing unit and its invoice unit must be
        // found and positive. The note's internal and invoice units are compared only when the
        // note has them set, and a null on the note skips that comparison.
        if (processBusinessUnit != null
                && invoiceBusinessUnit != null
                && processBusinessUnit.getID() > 0
                && invoiceBusinessUnit.getID() > 0) {
            if (hasInternalCalcAndOverallUniqueID
                    && internalProcessBusinessUnit != null
                    && internalProcessBusinessUnit.getID() > 0) {
                if ((processBusinessUnit.getID() != packingNote.getProcessBU().getID())
                        || ((packingNote.getInternalProcessingBU() != null
                        && (internalProcessBusinessUnit.getID()
                        != packingNote.getInternalProcessingBU().getID())))
                        || (packingNote.getInvoiceBU() != null
                        && (invoiceBusinessUnit.getID() != packingNote.getInvoiceBU().getID()))) {
                    return false;
                }
            } else {
                if ((processBusinessUnit.getID() != packingNote.getProcessBU().getID())
                        || (packingNote.getInvoiceBU() != null
                        && (invoiceBusinessUnit.getID()
                        != packingNote.getInvoiceBU().getID()))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only the line with the lowest ID on the note may change the note's invoice unit, and only
     * when the flag is false. For example, with lines 5 and 7 on the note, line 7 returns at once
     * because 7 > 5, while line 5 goes on. A note whose line list is null is never updated.
     */
    private void updateInvBu(
            PackingNote pn, PackingNoteLine pnl, boolean hasInternalCalcAndOverallUniqueID)
            throws Exception {
        if (!hasInternalCalcAndOverallUniqueID) {
            PackingNote currentPN = pn;
            if (currentPN.getAllPackingNoteLines() != null) {

                if (!currentPN.getAllPackingNoteLines().isEmpty()) {
                    Iterator it = currentPN.getAllPackingNoteLines().iterator();
                    while (it.hasNext()) {
                        if (pnl.getID() > ((PackingNoteLine) it.next()).getID()) {
                            return;
                        }
                    }
                }
                BusinessUnit invBu =
                        pdProduct.getInvoiceBusinessUnit(
                                currentPN.getCustomer().getID(), pnl.getProduct().getID(), false, true);
                // The database is written only when the product's invoice unit differs from the
                // one on the line's note. The reloaded note then replaces the line's note
                // reference so both sides hold the new unit.
                if (pnl.getPackingNote().getInvoiceBU().getID() != invBu.getID()) {
                    currentPN.setInvoiceBU(invBu);
                    currentPN = updateInvoiceBUForPackingNote(currentPN.getID(), invBu.getID());
                    pnl.setPackingNote(currentPN);
                }
            }
        }
    }

    /**
     * Writes the new invoice unit ID straight into the PACKINGNOTE row. It then returns a freshly
     * loaded copy, so the caller sees the stored state instead of the object it passed in.
     */
    private PackingNote updateInvoiceBUForPackingNote(long packingNoteId, long invBuID)
            throws ServerArchipelException {
        PackingNote pn = null;
        pdPackingNote.updateColumn("PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", packingNoteId, invBuID);
        pn = new PackingNote(packingNoteId);
        pdPackingNote.load(pn);
        return pn;
    }

    public int getDeliveredAmountForPDSExport(
            long distributionPointID,
            long productID,
            long sizeID,
            long finishingMethodID,
            Date deliveryDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // RANK gives every line on the latest delivery date strictly before deliveryDate the
            // value 1, so ties are summed together. For example, two notes on that same latest day
            // delivering 4 and 6 give 10. With no earlier delivery the sum is NULL, and getInt
            // turns that into 0.
            String sqlStatement =
                    "select sum(LINES.DELIVEREDAMOUNT)\r\n"
                            + "  from (select PNL2.DELIVEREDAMOUNT,\r\n"
                            + "               RANK() OVER(order by PN2.DELIVERYDATE desc) MAXDATE\r\n"
                            + "          from PACKINGNOTE PN2\r\n"
                            + "          join PACKINGNOTELINE PNL2\r\n"
                            + "            on PNL2.PACKINGNOTE_ID = PN2.PACKINGNOTE_ID\r\n"
                            + "         where PN2.DISTRIBUTIONPOINT_ID = ? \r\n"
                            + "           and PNL2.PRODUCT_ID = ? \r\n"
                            + "           and PNL2.SIZEDEFINITION_ID = ? \r\n"
                            + "           and PNL2.FINISHINGMETHOD_ID = ? \r\n"
                            + "           and PN2.DELIVERYDATE < ?) LINES\r\n"
                            + " where LINES.MAXDATE = 1";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index, deliveryDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }

            // Errors are handled, and the method then returns 0, the same value as when nothing
            // was delivered.
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    public int getDeliveredQuantityForPDSExport(
            long distributionPointID,
            long productID,
            long sizeID,
            long finishingMethodID,
            long deliverySchemeID,
            Date deliveryDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Works like the delivered-amount query, but it sums the per-delivery-scheme
            // quantities for the given scheme. All lines on the latest earlier delivery date are
            // counted, and when nothing matches the result is 0.
            String sqlStatement =
                    " select sum(LINES2.DELIVEREDQTY)\r\n"
                            + "   from (select PNLPDS2.DELIVEREDQTY,\r\n"
                            + "                RANK() OVER(order by PN2.DELIVERYDATE desc) MAXDATE\r\n"
                            + "           from PACKINGNOTE PN2\r\n"
                            + "           join PACKINGNOTELINE PNL2\r\n"
                            + "             on PN2.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID\r\n"
                            + "           join PACKINGNOTELINEPERDELSCHEME PNLPDS2\r\n"
                            + "             on PNLPDS2.PACKINGNOTELINE_ID = PNL2.PACKINGNOTELINE_ID\r\n"
                            + "          where PN2.DISTRIBUTIONPOINT_ID = ? \r\n"
                            + "            and PNL2.PRODUCT_ID = ? \r\n"
                            + "            and PNL2.SIZEDEFINITION_ID = ? \r\n"
                            + "            and PNL2.FINISHINGMETHOD_ID = ? \r\n"
                            + "            and PNLPDS2.DELIVERYSCHEME_ID = ? \r\n"
                            + "            and PN2.DELIVERYDATE < ? ) LINES2\r\n"
                            + "  where LINES2.MAXDATE = 1";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, deliverySchemeID);
            stmt.setDate(index, deliveryDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

}
