package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    /**
     * Subtracts difference from QUANTITYORDERED on every work order line matching status, wearer
     * employment, product, size definition and finishing method, so a negative difference raises
     * the quantity. No rows matching is not an error. Errors go to ExceptionHandlerServer instead
     * of being rethrown here.
     */
    public void updateWorkOrders(long statusID, long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID, int difference) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // The correlated exists subquery limits the update to lines whose parent work order
            // has the given status and wearer employment. The user and timestamp columns are
            // stamped on every row touched.
            String sqlStatement =
                    " update WORKORDERLINE set WORKORDERLINE.QUANTITYORDERED = WORKORDERLINE.QUANTITYORDERED - ?" +
                            ", WORKORDERLINE.SYSTEMUSER_ID = ?, WORKORDERLINE.TIMESTAMP = ? " +
                            " where exists (select WO.WORKORDERLINE_ID from WORKORDERLINE WO, WORKORDER W where WO.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID and WO.WORKORDER_ID = W.WORKORDER_ID" +
                            " and W.STATUS_ID = ? and W.WEAREREMPLOYMENT_LINK_ID = ? and WO.PRODUCT_LINK_ID = ? and WO.SIZEDEFINITION_LINK_ID = ? and WO.FINISHINGMETHOD_ID = ?)";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the placeholders: difference, user, timestamp, then the five
            // filter ids.
            int i = 1;
            stmt.setInt(i++, difference);
            stmt.setLong(i++, getSysUserID());
            stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(i++, statusID);
            stmt.setLong(i++, wearerEmploymentID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeDefinitionID);
            stmt.setLong(i++, finishingMethodID);

            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // A failure while closing is also routed through the handler, so it cannot hide an
            // exception from the update.
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Detaches every work order line from any purchase request that belongs to the given stock
     * room. The lines themselves are kept, and each one touched is stamped with the current user
     * and time.
     */
    public void clearPurchaseRequestInfo(long stockRoomID)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try {
            String sqlStatement =
                    "update workorderline wol\n" +
                            "      set    wol.purchaserequest_id = null, wol.systemuser_id = ?, wol.timestamp = ?\n" +
                            "      where  exists (select po.purchaserequest_id\n" +
                            "              from   purchaserequest po\n" +
                            "              where  po.stockroom_id = ?\n" +
                            "              and    wol.purchaserequest_id = po.purchaserequest_id)";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, stockRoomID);
            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Detaches every work order line from all purchase order lines of one purchase order header.
     * This covers only the direct PURCHASEORDERLINE_ID link.
     */
    public void clearPurchaseOrderLineInfo(long purchaseOrderHeaderID)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try {
            String sqlStatement =
                    "UPDATE WORKORDERLINE set PURCHASEORDERLINE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                            .concat(" WHERE PURCHASEORDERLINE_ID IN (SELECT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE WHERE PURCHASEORDERHEADER_ID = ? ) ");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, purchaseOrderHeaderID);
            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * First half of the union. It returns lines linked to the purchase order line directly, or
     * through an emblem when getWorkOrderEmblem is set.
     */
    private String getPurchaseWorkOrderLinesLinkedSelectUnion1(boolean onlyDirectIssue, boolean getWorkOrderEmblem) {

        String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber "
                + " , c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, "
                + "b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber "
                + ", a.neededdate, " + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id, "
                + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                + " ,b.purchaseorderline_id ";

            // Placeholder for the column that the second half fills with
            // wolpol.purchaseorderline_id. Both halves of the UNION need the same column count and
            // order, and the reader takes this column as wolpolId.
            sqlStatement += ", null ";

        sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname"
                + ", a.approvaltimestamp , B.PRODUCT_LINK_ID, PRD.CODE, "
                + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT")
                + ",  B.SIZEDEFINITION_LINK_ID, SDEF.CODE, "
                + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
                + " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
                "left outer join customer c on a.customer_link_id = c.customer_id " +
                "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, " +
                "workorderline b " +
                " join product prd on b.product_link_id=prd.product_id " +
                " join SIZEDEFINITION SDEF "
                + "on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";


        // Nested join: the emblem's PO-line link is joined to the emblem first, and the trailing
        // ON then ties the emblem to the work order line. Keep the three appends in this order or
        // the SQL no longer parses.
        if (getWorkOrderEmblem) {
            sqlStatement += " left outer join  workorderlineemblem e ";
            sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
            sqlStatement += " on e.workorderline_id = b.workorderline_id ";
        }
        sqlStatement += " where (a.workorder_id = b.workorder_id) ";
        // The opening parenthesis is closed after the optional emblem condition, so the OR stays
        // grouped apart from the following ANDs.
        sqlStatement += "and ( (b.purchaseorderline_id = ?)";
        if (getWorkOrderEmblem) {
            sqlStatement += " or (e.purchaseorderline_id = ?) ";
        }
        sqlStatement += ")";
        // Adds one more placeholder, bound to 1 by the caller.
        if (onlyDirectIssue) {
            sqlStatement += " and (a.deliverfrom = ?) ";
        }
        return sqlStatement;
    }

    /**
     * Second half of the union. It returns lines linked only through the workorderlinepurchordline
     * table.
     */
    private String getPurchaseWorkOrderLinesLinkedSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem) {

        String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber "
                + " , c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, "
                + "b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber "
                + ", a.neededdate, " + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id, "
                + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                + " ,b.purchaseorderline_id ";

        sqlStatement += ", wolpol.purchaseorderline_id ";

        sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname"
                + ", a.approvaltimestamp , B.PRODUCT_LINK_ID, PRD.CODE, "
                + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT")
                + ",  B.SIZEDEFINITION_LINK_ID, SDEF.CODE, "
                + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
                + " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
                "left outer join customer c on a.customer_link_id = c.customer_id " +
                "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, " +
                "workorderline b " +
                " join product prd on b.product_link_id=prd.product_id " +
                " join SIZEDEFINITION SDEF "
                + "on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";

        sqlStatement += " inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";

        if (getWorkOrderEmblem) {
            sqlStatement += " left outer join  workorderlineemblem e ";
            sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
            sqlStatement += " on e.workorderline_id = b.workorderline_id ";
        }
        sqlStatement += " where (a.workorder_id = b.workorder_id) ";
        // Restricted to lines with no direct purchase order line (null or 0). A line with a direct
        // link is returned by the first half instead.
        sqlStatement += "and NVL(" + "b.PURCHASEORDERLINE_ID, 0) = 0 ";

        if (getWorkOrderEmblem) {
            sqlStatement += "and NVL(" + "e.PURCHASEORDERLINE_ID, 0) = 0 ";

        }
        sqlStatement += "and ( (wolpol.purchaseorderline_id = ?)";
        if (getWorkOrderEmblem) {
            sqlStatement += " or (wolepol.purchaseorderline_id = ?) ";
        }
        sqlStatement += ")";
        if (onlyDirectIssue) {
            sqlStatement += " and (a.deliverfrom = ?) ";
        }
        return sqlStatement;
    }

    /**
     * Merges both link paths with UNION, which also drops rows repeated across the halves. The
     * binds for both halves are set on the single statement in text order, so each half's sequence
     * must match its placeholders exactly.
     */
    private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesLinked(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
        try {

            String sqlStatement1 = getPurchaseWorkOrderLinesLinkedSelectUnion1(onlyDirectIssue, getWorkOrderEmblem);
            // The same selection criteria are appended to both halves so that the union filters
            // consistently.
            String sqlWhere1 = this.getSQLWhere(sc);
            if (sqlWhere1 != null) {
                sqlStatement1 = sqlStatement1.concat(" AND " + sqlWhere1);
            }

            String sqlStatement2 = getPurchaseWorkOrderLinesLinkedSelectUnion2(onlyDirectIssue, getWorkOrderEmblem);
            String sqlWhere2 = this.getSQLWhere(sc);
            if (sqlWhere2 != null) {
                sqlStatement2 = sqlStatement2.concat(" AND " + sqlWhere2);
            }
            stmt = con.prepareStatement(sqlStatement1 + " UNION " + sqlStatement2);

            int i = 1;
            // One language id is bound for each of the three description subselects in the select
            // list, which come before the WHERE placeholders.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            // Purchase order line id for the direct-link condition. It is bound again below when
            // the emblem condition is included.
            stmt.setLong(i++, purchaseOrderLineID);
            if (getWorkOrderEmblem) {
                stmt.setLong(i++, purchaseOrderLineID);
            }
            if (onlyDirectIssue) {
                // Value for a.deliverfrom when only direct-issue lines are wanted.
                stmt.setLong(i++, 1l);
            }
            if (sqlWhere1 != null) {
                this.doBindVariables(i, stmt, sc);
            }

            // The second half repeats the same bind sequence as the first.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, purchaseOrderLineID);
            if (getWorkOrderEmblem) {
                stmt.setLong(i++, purchaseOrderLineID);
            }
            if (onlyDirectIssue) {
                stmt.setLong(i++, 1l);
            }
            if (sqlWhere2 != null) {
                this.doBindVariables(i, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {

                // Columns are read by position. Any column added to either half of the select must
                // be added to both halves and to this reader, in the same place.
                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
                line.setWorkOrder(new WorkOrder(rs.getLong(1)));

                int index = 3;
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
                line.getWorkOrder().setCustomer(new Customer());
                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
                line.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(index++));
                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));

                line.setQuantityOrdered(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityFilled(rs.getInt(index++));
                line.setSystemUserID(rs.getLong(index++));
                line.setTimestamp(rs.getTimestamp(index++));
                line.getWorkOrder().setRequestDate(rs.getDate(index++));
                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
                line.getWorkOrder().setNeededDate(rs.getDate(index++));

                line.getWorkOrder().setStatus(new Status());
                line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));

                line.getWorkOrder().setOrigin(rs.getInt(index++));
                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                line.getRequestedGrade().setCode(rs.getString(index++));

                // getLong returns 0 for a SQL null, so 0 here means no direct link.
                long polId = rs.getLong(index++);

                line.setPurchaseOrderLine(new PurchaseOrderLine(polId));

                // Always null, read as 0, for rows from the first half.
                long wolpolId = rs.getLong(index++);

                // Fall back to the purchase order line linked through workorderlinepurchordline
                if ((polId == 0l) && (wolpolId > 0l)) {
                    line.setPurchaseOrderLine(new PurchaseOrderLine(wolpolId));
                }

                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));

                line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

                // When there is no approval user, the username and fullname columns are skipped,
                // so that index still points at the approval timestamp.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
                    line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
                    line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
                } else {
                    index += 2;
                }
                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

                // Product and size definition use the same three-column layout: id, code, then
                // description in the session language.
                Product product = new Product(rs.getLong(index++));
                line.setProduct(product);
                product.setCode(rs.getString(index++));
                String description = rs.getString(index++);
                // When the subselect finds no description in the current language, it is looked up
                // separately, so the description set on the product is a direct lookup result when
                // the subselect is null.
                if (description == null) {
                    description = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID());
                }
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
                product.setABCCode(description);
                product.setDescription(description);
                SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
                line.setSizeDefinition(sizeDefinition);
                sizeDefinition.setCode(rs.getString(index++));
                description = rs.getString(index++);
                if (description == null) {
                    description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", sizeDefinition.getID(), getSession().getCurrentLanguage().getID());
                }
                sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
                sizeDefinition.setDescription(description);

                al.add(line);
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /**
     * Returns lines tied to one purchase order line. A line qualifies when it has the same
     * product, size and processing stock room with the given deliverfrom value, or when it is
     * linked directly or through an emblem.
     */
    private String getPurchaseWorkOrderLinesAllSelectUnion1(boolean onlyDirectIssue, boolean getWorkOrderEmblem) {

        String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber"
                + ",c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, "
                + "b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber "
                + ", a.neededdate, " + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id, "
                + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                + " ,b.purchaseorderline_id ";

            // Keeps the column layout identical to the linked-lines selects, so the same
            // positional reader can be used.
            sqlStatement += ", null ";

        sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname"
                + ", a.approvaltimestamp , B.PRODUCT_LINK_ID, PRD.CODE, "
                + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT")
                + ",  B.SIZEDEFINITION_LINK_ID, SDEF.CODE, "
                + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
                + " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
                "left outer join customer c on a.customer_link_id = c.customer_id " +
                "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, " +
                "workorderline b " +
                " join product prd on b.product_link_id=prd.product_id " +
                " join SIZEDEFINITION SDEF "
                + "on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";
        // Same nested emblem join as in the linked select. It must come before the POL_LINK
        // derived table, which is added after a comma.
        if (getWorkOrderEmblem) {
            sqlStatement += " left outer join  workorderlineemblem e ";
            sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
            sqlStatement += " on e.workorderline_id = b.workorderline_id ";
        }

        // POL_LINK produces at most one row because it filters on a single purchase order line id.
        // If that line does not exist, it produces no rows and the whole select returns nothing.
        // Its placeholder comes before the WHERE placeholders in bind order.
        sqlStatement += " ,(select pol.purchaseorderheader_id"
                + "         ,pol.purchaseorderline_id"
                + "         , poh.stockroom_id"
                + "         , pol.product_link_id"
                + "         , pol.sizedefinition_link_id"
                + "    from purchaseorderline pol, purchaseorderheader poh"
                + "   where poh.purchaseorderheader_id = pol.purchaseorderheader_id"
                + "     and pol.purchaseorderline_id = ? ) POL_LINK";
        sqlStatement += " where (a.workorder_id = b.workorder_id) ";
        // The placeholder order is the POL_LINK id, then deliverfrom for the product match, then
        // the direct-link id. Two more ids follow with emblems, and a final deliverfrom follows
        // when onlyDirectIssue is set.
        sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id " + "   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id " + "   and a.deliverfrom = ? "
                + "   and a.processingstockroom_id = POL_LINK.stockroom_id " + " )" + " or" + "  (b.purchaseorderline_id = ?) ";
        if (getWorkOrderEmblem) {
            sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
        }
        sqlStatement += ")";
        if (onlyDirectIssue) {
            sqlStatement += " and (a.deliverfrom = ?) ";
        }
        return sqlStatement;
    }

}
