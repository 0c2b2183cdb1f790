package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    private PDFinishingMethod pdFinishingMethod;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * @return IDs of the work order lines for the given wearer employment, product and size
     *         whose ordered quantity exceeds the filled plus cancelled quantity
     */
    public ArrayList<Long> getOtstandingWorkOrderLineIDs(
            long wearerEmploymentId, long productId, long sizeDefinitionId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> al = null;
        try {
            // Outstanding here means ordered is greater than filled plus cancelled. For example,
            // 10 ordered, 6 filled and 2 cancelled leaves 2 and is returned, while 10, 8 and 2 is
            // not.
            String sqlStatement = "SELECT wol.workorderline_id " +
                    "FROM workorderline wol, workorder w, status s " +
                    "WHERE wol.workorder_id = w.workorder_id " +
                    "      AND w.weareremployment_link_id = ? " +
                    "      AND w.status_id = s.status_id " +
                    "      AND s.statustype = ? " +
                    "      AND s.code IN (?, ?, ?, ?, ?) " +
                    "      AND wol.product_link_id = ? " +
                    "      AND wol.sizedefinition_link_id = ? " +
                    "      AND wol.quantityordered > wol.quantityfilled + wol.quantitycancelled " +
                    "";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, wearerEmploymentId);
            stmt.setString(idx++, "WO");
            stmt.setString(idx++, "05");
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "15");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, sizeDefinitionId);
            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity of the list and does not limit how
            // many rows are read.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                al.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is null when the query throws before the list is created, so callers can receive
        // null instead of an empty list.
        return al;
    }

    /**
     * Adds nrIssuedItems to both the ordered and filled quantities of the line that matches work
     * order, product, size, grade, the work order's reason code and codeUniquely, and creates that
     * line when none matches. Example: a line at 3 ordered and 3 filled with 2 issued ends at 5
     * and 5. The rental quantity adjustment is part of the match only when its ID is positive.
     */
    public WorkOrderLine createOrUpdateWOLForPushOrder(WorkOrder wo, int nrIssuedItems, long productID, long sizeID, long finMethID,
                                                       long gradeID, boolean codeUniquely, long rentalQtyAdjustmentId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        WorkOrderLine wol = null;
        int linesUpdated = 0;
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE WORKORDERLINE WOL SET WOL.QUANTITYORDERED = WOL.QUANTITYORDERED + ?, " +
                            "WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?, " +
                            "WOL.SYSTEMUSER_ID = ?, " +
                            "WOL.TIMESTAMP = ? " +
                            "WHERE WOL.WORKORDER_ID = ? " +
                            "AND WOL.PRODUCT_LINK_ID = ? " +
                            "AND WOL.SIZEDEFINITION_LINK_ID = ? " +
                            "AND WOL.REQUESTEDGRADE_ID = ? " +
                            " AND  WOL.REASONCODE_ID = ? " +
                            "\tAND WOL.CODEUNIQUELY = ? " +
                            (rentalQtyAdjustmentId > 0 ? "\tAND WOL.RENTALQTYADJUSTMENT_ID = ? " : " ");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, nrIssuedItems);
            stmt.setInt(idx++, nrIssuedItems);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            stmt.setLong(idx++, wo.getID());
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, gradeID);
            stmt.setLong(idx++, wo.getReasonCode().getID());
            stmt.setString(idx++, codeUniquely ? "Y" : "N");
            // This bind must stay in step with the conditional clause above: the placeholder
            // exists only when rentalQtyAdjustmentId is positive, so binding it unconditionally
            // would raise an invalid-index error, and dropping it would leave a parameter unset.
            if (rentalQtyAdjustmentId > 0) {
                stmt.setLong(idx++, rentalQtyAdjustmentId);
            }
            linesUpdated = stmt.executeUpdate();
            // No existing line matched the full key, so a new line is built with ordered and
            // filled both set to the issued count; a push order therefore opens with nothing
            // outstanding on that line.
            if (linesUpdated < 1) {
                wol = new WorkOrderLine(-1);
                wol.setWorkOrder(wo);
                wol.setProduct(new Product(productID));
                wol.setSizeDefinition(new SizeDefinition(sizeID));
                // A finishing method of -1 means none was given, and the lowest finishing method
                // ID is used in its place.
                finMethID = finMethID == -1 ? pdFinishingMethod.getFinishingMethodMinID() : finMethID;
                wol.setFinishingMethod(new FinishingMethod(finMethID));
                wol.setRequestedGrade(new QualityGrade(gradeID));
                wol.setReasonCode(wo.getReasonCode());
                // The new line is always stored with codeUniquely true, while the update and the
                // lookup match on the codeUniquely argument; a call with false can therefore
                // create a row that later calls with false will not find.
                wol.setCodeUniquely(true);
                wol.setQuantityOrdered(nrIssuedItems);
                wol.setQuantityFilled(nrIssuedItems);
                // The completion date is set to the maximum date used by ABSDateUtils.
                wol.setCompletionDate(ABSDateUtils.getABSMaxDate());
                if (rentalQtyAdjustmentId > 0) {
                    wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentalQtyAdjustmentId));
                }
                wol.setExpectedDate(wo.getExpectedCompleteDate());
                // A failure in create is passed to the handler here, so the method still returns
                // the unsaved line, whose ID is -1.
                try {
                    create(wol);
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.handle(sae);
                }
            } else {
                // The update touched at least one row, so the line is read back with the same key
                // values that the update matched on; a null return means the reload found nothing.
                wol = getWorkOrderLineByUniqueIndex(wo.getID(), productID, sizeID, gradeID, wo.getReasonCode().getID(),
                        codeUniquely, rentalQtyAdjustmentId);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return wol;
    }

    /**
     * Returns the first line that matches the given key, fully loaded, or null when none matches
     * or the query fails.
     */
    public WorkOrderLine getWorkOrderLineByUniqueIndex(final long workOrderID, final long productID,
                                                       final long sizeID, final long gradeID, final long reasonCodeID,
                                                       final boolean codeUiquely, final long rentalQuantityAdjustmentId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " SELECT WOL.WORKORDERLINE_ID " +
                    " FROM WORKORDERLINE WOL " +
                    "     WHERE WOL.WORKORDER_ID = ? " +
                    "      AND WOL.PRODUCT_LINK_ID = ? " +
                    "       AND WOL.SIZEDEFINITION_LINK_ID = ? " +
                    "       AND WOL.REQUESTEDGRADE_ID = ? " +
                    "       AND  WOL.REASONCODE_ID = ? " +
                    "     AND WOL.CODEUNIQUELY = ? " +
                    (rentalQuantityAdjustmentId > 0 ? " AND WOL.RENTALQTYADJUSTMENT_ID = ? " : " ");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, gradeID);
            stmt.setLong(idx++, reasonCodeID);
            stmt.setString(idx++, codeUiquely ? "Y" : "N");
            // Bound only when the rental quantity adjustment clause was appended; with an ID of 0
            // or less the lookup ignores that column and returns the first matching row.
            if (rentalQuantityAdjustmentId > 0) {
                stmt.setLong(idx++, rentalQuantityAdjustmentId);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                WorkOrderLine line = new WorkOrderLine(rs.getLong(1));
                load(line);
                return line;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Returns the WorkOrderLines of a WorkOrder for an issue push, restricted to a
     * StockTransferHeader when one is given.
     *
     * @param parentID the ID of the parent
     * @param sthID    the StockTransferHeader ID, or -1 for none
     * @return the loaded PD entity objects
     * @throws ServerArchipelException whenever the PD encounters a PD error
     */
    public ArrayList<WorkOrderLine> getLinesForPushNU(long parentID, long sthID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<WorkOrderLine> al = new ArrayList<>();
        try {
            int index = 1;
            String sqlStatement = getSelectAllForIssuePush(sthID);
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
            // The StockTransferHeader parameter sits between the five language parameters and the
            // parent ID, so it is bound only when sthID is not -1 or lower; the SQL from
            // getSelectAllForIssuePush(sthID) must hold a matching placeholder in that same
            // position, or every later index shifts by one.
            if (sthID > -1) {
                stmtLoadAll.setLong(index++, sthID);
            }
            stmtLoadAll.setLong(index++, parentID);
            rs = stmtLoadAll.executeQuery();
            while (rs.next()) {
                // Columns are read strictly in SELECT order through idx, so any change to
                // getSelectAllForIssuePush has to keep this sequence exactly aligned.
                int idx = 1;
                long id = rs.getLong(idx++);
                WorkOrderLine workorderline = new WorkOrderLine(id);
                long id2 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setWorkOrder(null);
                } else {
                    workorderline.setWorkOrder(new WorkOrder(id2));
                }
                workorderline.setProduct(new Product(rs.getLong(idx++)));
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                long id5 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setFinishingMethod(null);
                } else {
                    workorderline.setFinishingMethod(new FinishingMethod(id5));
                }
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
                long id7 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setReasonCode(null);
                } else {
                    workorderline.setReasonCode(new ReasonCode(id7));
                }
                workorderline.setQuantityOrdered(rs.getInt(idx++));
                workorderline.setCompletionDate(rs.getDate(idx++));
                workorderline.setCodeUniquely("Y".equals(rs.getString(idx++)));
                workorderline.setInstructions(rs.getString(idx++));
                workorderline.setQuantityFilled(rs.getInt(idx++));
                // The value set here is replaced further down by the received column.
                workorderline.setQuantityPendingOrder(rs.getInt(idx++));
                workorderline.setQuantityCancelled(rs.getInt(idx++));
                workorderline.setSystemUserID(rs.getLong(idx++));
                workorderline.setTimestamp(rs.getTimestamp(idx++));
                workorderline.getProduct().setCode(rs.getString(idx++));
                workorderline.getProduct().addDescription(
                        new DescriptionObject(
                                ' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                workorderline.getSizeDefinition().setCode(rs.getString(idx++));
                workorderline.getSizeDefinition().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                // The finishing method and reason code were set to null when their columns were
                // null, so these calls throw for such rows; the exception goes to the handler and
                // the lines read so far are returned.
                workorderline.getFinishingMethod().setCode(rs.getString(idx++));
                workorderline.getFinishingMethod().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                workorderline.getRequestedGrade().setCode(rs.getString(idx++));
                workorderline.getRequestedGrade().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                workorderline.getReasonCode().setCode(rs.getString(idx++));
                workorderline.getReasonCode().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
                workorderline.getRequestedGrade().setPriority(rs.getInt(idx++));
                workorderline.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
                workorderline.getProduct().setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                workorderline.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                String stockCategoryDefect = rs.getString(idx++);
                String prodCategoryDefect = rs.getString(idx++);
                // Grade category defects are used only when both the stock flag and the product
                // flag are Y.
                workorderline.getProduct().setUseGradeCategoryDefect("Y".equals(stockCategoryDefect) && "Y".equals(prodCategoryDefect));
                // -999 marks a quantity that is missing in the result
                int received = rs.getInt(idx++);
                workorderline.setQuantityPendingOrder(rs.wasNull() ? -999 : received);
                int toReceive = rs.getInt(idx++);
                workorderline.setQuantityReturned(rs.wasNull() ? -999 : toReceive);
                long stockTransferLineID = rs.getLong(idx++);
                // A null stock transfer line becomes a placeholder line with ID -1 instead of
                // null, so the calls that follow can dereference it.
                workorderline.setPurchaseOrderLine(rs.wasNull() ? new PurchaseOrderLine(-1) : new PurchaseOrderLine(stockTransferLineID));
                // The line counts as a unique item when this column is 0.
                workorderline.getPurchaseOrderLine().setUniqueitem(rs.getInt(idx++) == 0);
                workorderline.getPurchaseOrderLine().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                workorderline.getPurchaseOrderLine().getQualityGrade().setCode(rs.getString(idx++));
                workorderline.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
                long debtorID = rs.getLong(idx++);
                // A missing debtor, master account, common customer or other customer is stored as
                // an object with ID -1, never as null.
                workorderline.getWorkOrder().getCustomer().setDebtor(new Debtor(rs.wasNull() ? -1 : debtorID));
                long masterAccountID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setMasterAccount(new MasterAccount(rs.wasNull() ? -1 : masterAccountID));
                long commonCustID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setCommonCustomer(
                        new Customer(rs.wasNull() ? -1 : commonCustID));
                long otherCustID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setOtherCustomer(
                        new Customer(rs.wasNull() ? -1 : otherCustID));
                al.add(workorderline);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    private int getNoWOLines(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int noLines = 0;
        try {
            String sqlStatement = ("select COUNT(A.WORKORDERLINE_ID) " +
                    " from WORKORDERLINE A " +
                    " where A.WORKORDER_ID = ? ");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            // COUNT always returns exactly one row, so next() is not checked.
            rs.next();
            noLines = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return noLines;
    }


    private WorkOrder getWorkOrderMinInfo(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = new WorkOrder(workOrderID);
        try {
            String sqlStatement = ("SELECT A.CUSTOMER_LINK_ID, A.BUSINESSUNIT_ID FROM WORKORDER A WHERE A.WORKORDER_ID = ? ");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                wo.setCustomer(new Customer(rs.getLong(1)));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
            } else {
                // Returns null when no work order has this ID.
                wo = null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    private void updateWorkOrderInternalBU(long workOrderID, long internalBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE WORKORDER WO SET WO.INTERNALPROCESSINGBU_ID = ? " +
                            " WHERE WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, internalBUID);
            stmt.setLong(2, workOrderID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    private void updateWorkOrderInvoiceBU(long workOrderID, long invoiceBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE WORKORDER WO SET WO.INVOICEBUSINESSUNIT_ID  = ? " +
                            " WHERE WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceBUID);
            stmt.setLong(2, workOrderID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Tells whether the INTERNALCALC module is active in the system settings.
     */
    public boolean hasInternalCalc() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    }

    /**
     * Tells whether the TRADE module is active in the system settings.
     */
    public boolean hasTrade() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
    }

    /**
     * Writes only the reason code of the line, stamping it with the current time and the session
     * user; the other columns are left unchanged.
     */
    public void updateReasonCode(WorkOrderLine wol) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE WORKORDERLINE SET " +
                            " REASONCODE_ID = ?, " +
                            " WORKORDERLINE.TIMESTAMP = ?, " +
                            " WORKORDERLINE.SYSTEMUSER_ID = ? " +
                            " WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wol.getReasonCode().getID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, wol.getID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
