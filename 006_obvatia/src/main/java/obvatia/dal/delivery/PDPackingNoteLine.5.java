package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

    public ArrayList getLinesToInvoice(long customerID, ArrayList statuses, long invoiceBU, long routeControlID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Iterator it = statuses.iterator();
            StringBuilder inClauseSB = new StringBuilder();
            while (it.hasNext()) {
                Status status = (Status) it.next();
                // The builder is empty only before the first ID, so a comma goes before every ID
                // except the first. For example, statuses 2, 5 and 7 give "2,5,7".
                if ("".equals(inClauseSB.toString())) {
                    inClauseSB.append(status.getID());
                } else {
                    inClauseSB.append(",");
                    inClauseSB.append(status.getID());
                }
            }
            // The status IDs are concatenated into the IN list, not bound. If statuses is empty,
            // the list is "in ()", which is invalid SQL. The resulting exception is handled below,
            // and the method then returns an empty list.
            String sqlStatement = "select PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, "
                    + "sum(PACKINGNOTELINE.DELIVEREDAMOUNT), sum(PACKINGNOTELINE.REPLACEMENTQTY), sum(PACKINGNOTELINE.AUTOREPLACEMENTQTY) from "
                    + "PACKINGNOTELINE, PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT where PACKINGNOTELINE.PACKINGNOTE_ID = "
                    + "PACKINGNOTE.PACKINGNOTE_ID and PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ? and "
                    + "PACKINGNOTE.STATUS_ID in (" + inClauseSB.toString() + ") and "
                    + "PACKINGNOTE.INVOICEBUSINESSUNIT_ID = ? and PACKINGNOTE.DELIVERYDATE <= ? and nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 "
                    + "and ((PACKINGNOTE.ROUTECONTROL_ID = ?) or (nvl(PACKINGNOTE.ROUTECONTROL_ID, 0) = 0)) "
                    + "group by PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the placeholders: customer, invoice business unit, delivery date
            // upper bound, route control. The date bound is inclusive, so notes delivered on the
            // given date are included.
            stmt.setLong(1, customerID);
            stmt.setLong(2, invoiceBU);
            stmt.setDate(3, date);
            stmt.setLong(4, routeControlID);
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            // Each row is one product, size and finishing method combination, with quantities
            // summed over all matching notes. The lines carry no ID of their own.
            PackingNoteLine pnl;
            while (rs.next()) {
                pnl = new PackingNoteLine();
                pnl.setProduct(new Product(rs.getLong(1)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                pnl.setDeliveredAmount(rs.getInt(4));
                pnl.setReplacementQty(rs.getInt(5));
                pnl.setAutoReplacementQty(rs.getInt(6));
                al.add(pnl);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList<PackingNoteLine> getLinesToInvoice(long customerID, long statusID, long invoiceBU, Date fromDate, Date toDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // This version also groups by the distribution point's cost center, so one
            // product/size/finish can come back once per cost center. Rows are ordered by product,
            // size, finish and cost center. Both date bounds are inclusive.
            String sqlStatement = "select PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, DISTRIBUTIONPOINT.COSTCENTER_ID, "
                    + "sum(PACKINGNOTELINE.DELIVEREDAMOUNT), sum(PACKINGNOTELINE.REPLACEMENTQTY), sum(PACKINGNOTELINE.AUTOREPLACEMENTQTY) from "
                    + "PACKINGNOTELINE, PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT where PACKINGNOTELINE.PACKINGNOTE_ID = "
                    + "PACKINGNOTE.PACKINGNOTE_ID and PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ? and PACKINGNOTE.STATUS_ID = ? "
                    + "and PACKINGNOTE.INVOICEBUSINESSUNIT_ID = ? and PACKINGNOTE.DELIVERYDATE >= ? and "
                    + "PACKINGNOTE.DELIVERYDATE <= ? and nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 group by PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, "
                    + "PACKINGNOTELINE.FINISHINGMETHOD_ID, DISTRIBUTIONPOINT.COSTCENTER_ID order by 1, 2, 3, 4 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, statusID);
            stmt.setLong(3, invoiceBU);
            stmt.setDate(4, fromDate);
            stmt.setDate(5, toDate);
            ArrayList<PackingNoteLine> al = new ArrayList();
            rs = stmt.executeQuery();
            PackingNoteLine pnl;

            while (rs.next()) {
                // Column 4 is the cost center ID, and it is passed to the PackingNoteLine
                // constructor rather than set as a field.
                pnl = new PackingNoteLine(rs.getLong(4));
                pnl.setProduct(new Product(rs.getLong(1)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                pnl.setDeliveredAmount(rs.getInt(5));
                pnl.setReplacementQty(rs.getInt(6));
                pnl.setAutoReplacementQty(rs.getInt(7));
                al.add(pnl);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void fillLinesToInvoice(ArrayList deliveryNotes) throws ServerArchipelException {
        fillLinesToInvoice(deliveryNotes, null);
    }

    public void fillLinesToInvoice(ArrayList deliveryNotes, ArrayList customerActivities) throws ServerArchipelException {
        if (null == deliveryNotes || deliveryNotes.isEmpty()) {
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;
        // Filtering by activity applies only when a non-empty activity list is given. A null or
        // empty list loads all uninvoiced lines of the note.
        boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();
        try {
            // DISTINCT collapses the duplicate rows produced by the DELIVERYSCAN outer join when
            // several scans match one line. Rows still multiply if those scans carry different
            // substitute product or size values.
            String sqlStatement = "select distinct PACKINGNOTELINE.PACKINGNOTELINE_ID,\r\n"
                    + "                PACKINGNOTELINE.PRODUCT_ID,\r\n"
                    + "                PACKINGNOTELINE.SIZEDEFINITION_ID,\r\n"
                    + "                SD.CODE,\r\n"
                    + getCFsDescriptionSubSelect("PACKINGNOTELINE.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
                    + ",                "
                    + " PACKINGNOTELINE.FINISHINGMETHOD_ID,\r\n"
                    + "                PACKINGNOTELINE.DELIVEREDAMOUNT,\r\n"
                    + "                PACKINGNOTELINE.REPLACEMENTQTY,\r\n"
                    + "                PACKINGNOTELINE.AUTOREPLACEMENTQTY,\r\n"
                    + "                PACKINGNOTELINE.NOCHARGEFIRSTISSUE,\r\n"
                    + "                PACKINGNOTELINE.NOCHARGEACTIVESEASON,\r\n"
                    + "                PACKINGNOTELINE.DELIVEREDCOGQTY,\r\n"
                    + "                PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG,\r\n"
                    + "                PACKINGNOTELINE.NODELIVERYAMOUNT,\r\n"
                    + "                UI.SUBSTITUTEFORPRODUCT_ID,\r\n"
                    + "                UI.SUBSTITUTEFORSIZEDEFINITION_ID,\r\n"
                    + "                PACKINGNOTELINE.REPLACEMENTLOSSQTY,\r\n"
                    + "                PACKINGNOTELINE.CLEANLOADQTY \r\n"
                    + "  from PACKINGNOTELINE\r\n"
                    + "  left outer join DELIVERYSCAN DS\r\n"
                    + "    on (PACKINGNOTELINE.PACKINGNOTE_ID = DS.PACKINGNOTE_ID and\r\n"
                    + "       PACKINGNOTELINE.PRODUCT_ID = DS.PRODUCT_LINK_ID and\r\n"
                    + "       PACKINGNOTELINE.SIZEDEFINITION_ID = DS.SIZEDEFINITION_LINK_ID and\r\n"
                    + "       PACKINGNOTELINE.FINISHINGMETHOD_ID = DS.FINISHINGMETHOD_ID)\r\n"
                    + "  left outer join UNIQUEITEM UI\r\n"
                    + "    on DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\r\n"
                    + "  left outer join SIZEDEFINITION SD\r\n"
                    + "    on PACKINGNOTELINE.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n"
                    + (isInvoicedPerActivity ? ", PRODUCT P, PRODUCTGROUP PG " : " ")
                    + " where PACKINGNOTELINE.PACKINGNOTE_ID = ?\r\n"
                    + "   and NVL(PACKINGNOTELINE.INVOICEHEADER_ID, 0) <= 0\r\n"
                    + (isInvoicedPerActivity
                            ? " and PACKINGNOTELINE.PRODUCT_ID = P.PRODUCT_ID "
                            + "\tand PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
                            + " and PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size())
                            : " ");
            stmt = con.prepareStatement(sqlStatement);
            String sqlStatement1 = "select PNLC.PRODUCT_ID,\r\n"
                    + "       PNLC.SIZEDEFINITION_ID,\r\n"
                    + "       PNLC.FINISHINGMETHOD_ID,\r\n"
                    + "       PNLC.QUANTITY\r\n"
                    + "  from PACKINGNOTELINECONTENT PNLC\r\n"
                    + " where PNLC.PACKINGNOTELINE_ID = ?\r\n";
            // Both statements are prepared once and reused for every note and every line to avoid
            // re-preparing. Statement parameters are reset per note by rebinding from index 1.
            stmt1 = con.prepareStatement(sqlStatement1);
            Iterator it = deliveryNotes.iterator();
            PackingNoteLine pnl;
            PackContents pc;
            ArrayList<Long> pnlIDs;
            while (it.hasNext()) {
                int index = 1;
                PackingNote packingNote = (PackingNote) it.next();
                pnlIDs = new ArrayList<>();
                stmt.setLong(index++, packingNote.getID());
                if (isInvoicedPerActivity) {
                    for (Iterator cua = customerActivities.iterator(); cua.hasNext();) {
                        stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                    }
                }
                rs = stmt.executeQuery();
                List<PackingNoteLine> al = new ArrayList<>();
                while (rs.next()) {
                    int indexStmt = 1;
                    // Column reads advance one index at a time in the SELECT order. Adding or
                    // reordering a selected column requires the same change here.
                    pnl = new PackingNoteLine(rs.getLong(indexStmt++));
                    pnl.setProduct(new Product(rs.getLong(indexStmt++)));
                    pnl.setSizeDefinition(new SizeDefinition(rs.getLong(indexStmt++)));
                    pnl.getSizeDefinition().setCode(rs.getString(indexStmt++));
                    String description = rs.getString(indexStmt++);
                    pnl.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
                    pnl.getSizeDefinition().setDescription(description);
                    pnl.setFinishingMethod(new FinishingMethod(rs.getLong(indexStmt++)));
                    pnl.setDeliveredAmount(rs.getInt(indexStmt++));
                    pnl.setReplacementQty(rs.getInt(indexStmt++));
                    pnl.setAutoReplacementQty(rs.getInt(indexStmt++));
                    pnl.setNoChargeFirstIssue(rs.getInt(indexStmt++));
                    pnl.setNoChargeActiveSeason(rs.getInt(indexStmt++));
                    pnl.setDeliveredCogQty(rs.getInt(indexStmt++));
                    pnl.setNoChargeFirstIssueCog(rs.getInt(indexStmt++));
                    pnl.setNoDeliveryAmount(rs.getInt(indexStmt++));
                    // wasNull must be checked immediately after getLong. A null means no scan or
                    // unique item was matched, and that case is stored as -1.
                    long substituteProductID = rs.getLong(indexStmt++);
                    if (!rs.wasNull()) {
                        pnl.setSubstituteProductID(substituteProductID);
                    } else {
                        pnl.setSubstituteProductID(-1);
                    }
                    long substituteSizeID = rs.getLong(indexStmt++);
                    // A substitute size equal to the line's own size is treated the same as none
                    // and stored as -1.
                    if (!rs.wasNull() && substituteSizeID != pnl.getSizeDefinition().getID()) {

                        pnl.setSubstituteSizeID(substituteSizeID);
                    } else {
                        pnl.setSubstituteSizeID(-1);
                    }
                    pnl.setReplacementLossQty(rs.getInt(indexStmt++));
                    // The last column is read without incrementing the index, since nothing
                    // follows it.
                    pnl.setCleanLoadQty(rs.getInt(indexStmt));
                    pnlIDs.add(pnl.getID());
                    stmt1.clearParameters();
                    stmt1.setLong(1, pnl.getID());
                    // This runs one contents query per line. If contents are found, the line's
                    // product is marked as a pack. If not, it is explicitly marked as not a pack.
                    rs1 = stmt1.executeQuery();
                    ArrayList contents = new ArrayList();
                    while (rs1.next()) {
                        pc = new PackContents();
                        pc.setProduct(new Product(rs1.getLong(1)));
                        pc.setSizeDefinition(new SizeDefinition(rs1.getLong(2)));
                        pc.setFinishingMethod(new FinishingMethod(rs1.getLong(3)));
                        pc.setAmount(rs1.getInt(4));
                        contents.add(pc);
                    }
                    if (!contents.isEmpty()) {
                        pnl.getProduct().setPack(true);
                        pnl.getProduct().setAllPackContents(contents);
                    } else {
                        pnl.getProduct().setPack(false);
                    }
                    // rs1 is closed and nulled per line so that finally closes only a still-open
                    // result set after a failure.
                    rs1.close();
                    rs1 = null;
                    pnl.setAllDeliverySchemes(genericLoadAll(pnl.getID(), PackingNoteLinePerDelScheme.class));
                    pnl.setAllDeliverySchemesNonSee(genericLoadAll(pnl.getID(), PnLinePerDelSchemeNonSee.class));
                    al.add(pnl);
                }
                // The note's line list and ID list are replaced even when no rows match, which
                // leaves them empty.
                packingNote.setAllPackingNoteLines(al);
                packingNote.setPackingNoteLinesIds(pnlIDs);
                rs.close();
                rs = null;
            }
        } catch (Exception e) {
            // Errors are only handled. Notes processed before the failure keep their loaded lines,
            // and the rest are left unchanged.
            ExceptionHandlerServer.handle(e);
        } finally {

            // The inner result set and statement are closed before the outer ones.
            DbUtils.close(rs1, stmt1);
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList getLinesFromDeliveryScans(long businessUnitID,
            long distributionPointID,
            long deliveryPointID,
            long routeControlID,
            long packingNoteID,
            long plantDepartmentID,
            long customerID,
            int weekNo,
            Date deliveryDate) throws ServerArchipelException {
        // This overload counts nothing (onlyCount false).
        return getLinesFromDeliveryScans(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, false);
    }

    public ArrayList getLinesFromDeliveryScans(long businessUnitID,
            long distributionPointID,
            long deliveryPointID,
            long routeControlID,
            long packingNoteID,
            long plantDepartmentID,
            long customerID,
            int weekNo,
            Date deliveryDate,
            boolean onlyCount) throws ServerArchipelException {
        // This overload passes -1 for the internal and invoice business units and does not check
        // the first delivery scan.
        return getLinesFromDeliveryScans(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, -1, -1, false);
    }

    public ArrayList getLinesFromDeliveryScans(long businessUnitID,
            long distributionPointID,
            long deliveryPointID,
            long routeControlID,
            long packingNoteID,
            long plantDepartmentID,
            long customerID,
            int weekNo,
            Date deliveryDate,
            boolean onlyCount,
            long internalBUID,
            long invoiceBU_ID,
            boolean checkFirstDS) throws ServerArchipelException {
        // The final boolean argument is always false from this overload.
        return getLinesFromDeliveryScans(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, internalBUID, invoiceBU_ID, checkFirstDS, false);
    }

}
