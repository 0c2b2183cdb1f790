package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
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

import java.sql.Connection;
import java.sql.Date;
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
     * Loads the work order lines of one work order that belong to one purchase order header. A
     * line belongs either through its own purchase order line or through a
     * workorderlinepurchordline link. Returns a raw list of WorkOrderLine. It is empty when
     * nothing matches.
     */
    public ArrayList getPurchaseWorkOrderLines(long purchaseOrderHeaderID, long workOrderID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        
        try
        {
            // The OR join on pol can reach the same line along both paths, and distinct folds
            // those duplicate rows. The select list order must match the index reads below, since
            // the columns are read by position.
            String sqlStatement =
                "select distinct a.workorder_id, " +
                "b.workorderline_id, " +
                "a.workordernumber, " +
                "c.name, " +
                "c.customernumber," +
                "d.wearername," +
                "d.wearernumber," +
                "b.quantityordered, " +
                "b.quantitycancelled, " +
                "b.quantityfilled, " +
                "b.systemuser_id, " +
                "b.timestamp," +
                "a.requestdate, " +
                "a.referencenumber , " +
                "a.neededdate, " +
                getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , " +
                "a.origin, " +
                "b.requestedgrade_id, " +
                "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id)  ," +
                "b.purchaseorderline_id, " +
                "wolpol.purchaseorderline_id  , " +
                "a.deliverFrom, " +
                "a.approvaluser_id, " +
                "systemuser.username, " +
                "systemuser.fullname, " +
                "a.approvaltimestamp , " +
                "B.PRODUCT_LINK_ID, " +
                "PRD.CODE, " +
                getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT") +
                ",  B.SIZEDEFINITION_LINK_ID, " +
                "SDEF.CODE, " +
                getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") +
                " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id left outer join customer c on a.customer_link_id = c.customer_id left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id," +
                "workorderline b " +
				" join product prd on b.product_link_id=prd.product_id "+
				"\t\t\t\t\t\t\t\t\tjoin SIZEDEFINITION SDEF on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID" +
                " left outer join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id  , " +
                "purchaseorderline pol  , " +
                "purchaseorderheader poh  " +
                "where a.workorder_id = b.workorder_id  " +
                "and poh.purchaseorderheader_id = pol.purchaseorderheader_id  " +
                "and (b.purchaseorderline_id = pol.purchaseorderline_id or wolpol.purchaseorderline_id = pol.purchaseorderline_id)  " +
                "and poh.purchaseorderheader_id = ?  " +
                "and a.workorder_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            
            // The first three placeholders come from the three description sub-selects, in
            // select-list order: status, product, size definition. They all take the current
            // language ID and must be bound before the two WHERE parameters.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, purchaseOrderHeaderID);
            stmt.setLong(i++, workOrderID);
            rs = stmt.executeQuery();
            
            while (rs.next())
            {    
                // Columns 1 and 2 are read by fixed position. Sequential reading starts at column
                // 3.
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
                // The direct purchase order line column comes first and the wolpol link column
                // follows it.
                line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                
                // If the direct link is null, the linked purchase order line is used instead.
                // Otherwise its column is skipped so that index stays aligned with the select
                // list.
                if (rs.wasNull())
                    line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                else 
                    index++;
                
                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));
                // The approval user ID, username and fullname come from a left outer join. All
                // three can be null together.
                long id = rs.getLong(index++);
                
                if(!rs.wasNull()) {
                    line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
                    line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
                    line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
                } else {
                    // Skip username and fullname so the next read lands on approvaltimestamp.
                    index = index + 2;
                }
                
                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

                Product product = new Product(rs.getLong(index++));
                line.setProduct(product);
                product.setCode(rs.getString(index++));
                // A null from the description sub-select falls back to one extra lookup per row.
                // With many rows this costs one round trip each.
                String description = rs.getString(index++);
                if (description == null)
                    description = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID());

                product.addDescription(new DescriptionObject('X', null, description));
                product.setABCCode(description);
                SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
                line.setSizeDefinition(sizeDefinition);
                sizeDefinition.setCode(rs.getString(index++));
                description = rs.getString(index++);
                if (description == null)
                    description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", sizeDefinition.getID(), getSession().getCurrentLanguage().getID());

                sizeDefinition.addDescription(new DescriptionObject('X', null, description));
                al.add(line);
            }
        }
        catch(SQLException e)
        {
            // On SQL failure the rows collected so far are returned after the handler runs. The
            // caller may get a partial list unless the handler throws.
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally
        {
            // Only the result set and statement are closed. The connection comes from Transaction
            // and is left open for it.
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Sets the expected date on the open work order lines that hang off one purchase order line.
     * The lines are found either directly or through workorderlinepurchordline. It also stamps the
     * current time and session user on them.
     */
    public void updateExpectedDate(long purchaseOrderLineID, Date date, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // Values 2 and 3 add a DELIVERFROM filter to both halves of the union. Value 2 binds 2 and
        // value 3 binds 1. Any other value leaves the filter out, and no placeholder is added for
        // it.
        boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;

        try {
            // A line is still open while ordered exceeds filled plus cancelled. For example, 10
            // ordered, 6 filled and 2 cancelled stays open, while 10, 8 and 2 does not. The second
            // half only takes lines without a direct purchase order line, so a line is not picked
            // by both halves.
            String sqlStatement =
                " UPDATE WORKORDERLINE " +
                "   SET EXPECTEDDATE                = ?, " +
                "       WORKORDERLINE.TIMESTAMP     = ?, " +
                "       WORKORDERLINE.SYSTEMUSER_ID = ? " +
                " WHERE WORKORDERLINE.WORKORDERLINE_ID IN (SELECT WOL.WORKORDERLINE_ID \n" +
                "  FROM WORKORDERLINE WOL \n" +
                "  JOIN WORKORDER WO \n" +
                "    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                " WHERE WOL.PURCHASEORDERLINE_ID = ? \n" +
                "   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n" +
                "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n" +
                (checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : "") +
                "   AND WO.STATUS_ID NOT IN (?, ?) \n" +
                "   AND WO.ORIGIN NOT IN (?, ?, ?) \n" +
                "UNION ALL \n" +
                "SELECT WOL.WORKORDERLINE_ID \n" +
                "  FROM WORKORDERLINEPURCHORDLINE WOLPOL \n" +
                "  JOIN WORKORDERLINE WOL \n" +
                "    ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n" +
                "  JOIN WORKORDER WO \n" +
                "    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                " WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n" +
                "   AND WOL.PURCHASEORDERLINE_ID IS NULL \n" +
                "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n" +
                "   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n" +
                (checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : "") +
                "   AND WO.STATUS_ID NOT IN (?, ?) \n" +
                "   AND WO.ORIGIN NOT IN (?, ?, ?))";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setDate(index++, date);
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            // The binding order must follow the placeholders inside each half. That order is the
            // line ID, then the optional deliverFrom, two statuses and three origins. That is 15
            // parameters in total, or 17 with the deliverFrom filter.
            for (int i = 0; i < 2; i++) {     // once for each half of the UNION ALL
                stmt.setLong(index++, purchaseOrderLineID);
                if (checkWoDeliverFrom) {
                    if (ssUpdateEddOnConfirmPO == 2)
                        stmt.setLong(index++, 2L);
                    else if (ssUpdateEddOnConfirmPO == 3)
                        stmt.setLong(index++, 1L);
                }
                // Status codes are resolved through the cache for the session locale. Work orders
                // in status 40 or 30 are excluded.
                stmt.setLong(index++, appServerCache.getStatusID("WO", "40", getSession().getLocale()));
                stmt.setLong(index++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
                // Work orders whose origin is 8, 9 or 12 are excluded in both halves.
                stmt.setInt(index++, 8);
                stmt.setInt(index++, 9);
                stmt.setInt(index++, 12);
            }

            stmt.execute();
        } catch (Exception e) {
            // Any failure, including the status lookup, goes to the handler and is not rethrown
            // here.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // The close runs in its own try, so a failing close is reported through the
                // handler as well.
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Overwrites the expected date on every line of the work order, whatever the state of each
     * line.
     */
    public void updateExpectedDateForWorkOrder(long workOrderID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                "UPDATE WORKORDERLINE " +
                "SET EXPECTEDDATE = ? " +
                "WHERE WORKORDERLINE.WORKORDER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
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

    /**
     * With onlyIfNull, lines that already have a start rent date keep it, and only empty ones are
     * filled. The timestamp and user are written only on the rows that change.
     */
    public void updateStartRentDateForWorkOrder(long workOrderID, Date date, boolean onlyIfNull) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                " UPDATE WORKORDERLINE SET STARTRENTDATE = ?,  WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? " +
                " WHERE WORKORDERLINE.WORKORDER_ID = ? " + (onlyIfNull ? " AND STARTRENTDATE IS NULL" : "");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, workOrderID);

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

    /**
     * Overwrites the internal shipping date on every line of the given work order.
     */
    public void updateInternalShippingDateForWorkOrder(long workOrderID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                " UPDATE WORKORDERLINE SET INTERNALSHIPPINGDATE = ? " +
                " WHERE WORKORDERLINE.WORKORDER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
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


}
