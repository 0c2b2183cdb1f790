package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    /**
     * Loads work order lines together with their work order, customer, wearer, status
     * and priority details. An "includeEmblems" condition holding a purchase request id
     * restricts the lines to that purchase request and adds the matching emblem lines.
     *
     * @param sc the selection criteria, may be null
     * @return the work order lines found
     * @throws ServerArchipelException
     */
    public ArrayList<WorkOrderLine> getCollectionWithWOInfo(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WorkOrderLine> al = null;
        try {
            boolean includeEmblems = false;
            long requestID = -1;
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("includeEmblems");
                if (co != null) {
                    // The condition value must be a Long holding the purchase request id; another
                    // type fails here with a ClassCastException.
                    requestID = ((Long) co.getValue()).longValue();
                    // The condition is removed before getSQLWhere is built so the custom
                    // "includeEmblems" field never reaches the generic where-clause or its bind
                    // variables; sc is changed for the caller as well.
                    sc.removeCondition(co);
                    includeEmblems = true;
                }
            }
            String sqlWhere = this.getSQLWhere(sc);
            // prepare the sql statement
            String sqlStatement =
                "SELECT WORKORDERLINE.WORKORDERLINE_ID, WORKORDERLINE.QUANTITYORDERED qty, " +
                "        WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM, " +
                "        WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID, " +
                "        C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, " +
                "        STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED, ";
            // PRIORITY information
            sqlStatement +=
                "        ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
                "       ORDERPRIORITY.SEQUENCENUMBER,\n" +
                "       ORDERPRIORITY.PRIORITYCODE,\n" +
                "       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
                "       ORDERPRIORITY.PRIORITYCOLOR,\n";
            // other work order info
            sqlStatement +=
                "       WO.EXECUTEDBY,\n" +
                "       WO.ALLOWPHASEDELIVERY,\n" +
                "       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
                "       WO.BUSINESSUNIT_ID,\n" +
                "       (SELECT BU.CODE FROM BUSINESSUNIT BU " +
                "WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID) ";
            // The purchase request link table is joined only when emblems are requested, since the
            // PR table and its conditions are only added in that case.
            sqlStatement +=
                "FROM WORKORDERLINE   " +
                (includeEmblems ? " left outer join workorderlinepurchreq wolpr on wolpr.workorderline_id = WORKORDERLINE.WORKORDERLINE_ID " : "") +
                "     , WORKORDER WO " +
                "left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                "                  left outer join (WEAREREMPLOYMENT WE " +
                "left outer join WEARER W " +
                "                                    on WE.WEARER_ID = W.WEARER_ID) " +
                "                        on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID, " +
                "     STATUS " +
                this.getCFsDescription(
            		"STATUS.STATUS_ID", "STATUS", this.getSession().getCurrentLanguage().getID()) +
                "   , ORDERPRIORITY " + 
            	this.getCFsDescription(
            		"ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", this.getSession().getCurrentLanguage().getID()) + 
            	(includeEmblems ? "   , PURCHASEREQUEST PR " : "") +
            	"WHERE WO.STATUS_ID = STATUS.STATUS_ID AND " +
                "       WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
                "      WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
                "      ORDERPRIORITY.ORDERTYPE = ? AND " +
                "      (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) ";
            if (includeEmblems)
            	sqlStatement += "      AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
            	"      AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID " +
            	"      AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = PR.SIZEDEFINITION_ID " +
            	"      AND NVL(WORKORDERLINE.PURCHASEREQUEST_ID, WOLPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID " +
            	"      AND PR.PURCHASEREQUEST_ID = ? ";
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // regarde si il y a des emblèmes
            if (includeEmblems) {
            	// Emblem rows reuse the parent WORKORDERLINE_ID but take WOLE.QTYREQUESTED as qty,
            	// so one work order line can appear several times in the result. The column list
            	// must stay in the same order and count as the first SELECT, because the reading
            	// loop relies on positions only.
            	sqlStatement += "UNION ALL " +
                "SELECT WORKORDERLINE.WORKORDERLINE_ID, WOLE.QTYREQUESTED qty, " +
                "        WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM, " +
                "        WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID, " +
                "        C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, " +
                "        STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED,\n" +
                "       ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
                "       ORDERPRIORITY.SEQUENCENUMBER,\n" +
                "       ORDERPRIORITY.PRIORITYCODE,\n" +
                "       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
                "       ORDERPRIORITY.PRIORITYCOLOR,\n" +
                "       WO.EXECUTEDBY,\n" +
                "       WO.ALLOWPHASEDELIVERY,\n" +
                "       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
                "       WO.BUSINESSUNIT_ID,\n" +
                "       (SELECT BU.CODE FROM BUSINESSUNIT BU " +
                "WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)  " +
                "FROM WORKORDERLINE " +
                "    LEFT OUTER JOIN EMBLEMTEMPLATE ET ON WORKORDERLINE.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID " +
                "   JOIN EMBLEMTEMPLATELINE ETL ON ET.EMBLEMTEMPLATE_ID = ETL.EMBLEMTEMPLATE_ID " +
                "    , WORKORDERLINEEMBLEM WOLE " +
                "left outer join workorderlineembpurchreq wolepr on wolepr.workorderlineemblem_id = WOLE.WORKORDERLINEEMBLEM_ID " +
                "    , WORKORDER WO " +
                "left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                "                  left outer join (WEAREREMPLOYMENT WE " +
                "left outer join WEARER W " +
                "                                    on WE.WEARER_ID = W.WEARER_ID) " +
                "                        on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID, " +
                "      STATUS " +
                this.getCFsDescription(
            		"STATUS.STATUS_ID", "STATUS", this.getSession().getCurrentLanguage().getID())+
                "   , ORDERPRIORITY " + 
            	this.getCFsDescription(
            		"ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", this.getSession().getCurrentLanguage().getID()) + 
            	"   , PURCHASEREQUEST PR " +
                "WHERE WO.STATUS_ID = STATUS.STATUS_ID AND " +
                "       WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
                "      WORKORDERLINE.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
                "      NVL(WOLE.PURCHASEREQUEST_ID, WOLEPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID AND " +
                "\t\t\t WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
                "      ORDERPRIORITY.ORDERTYPE = ? " +
                "   AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
                "   AND (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) " +
                "   AND NVL(ETL.PRODUCT_ID, WOLE.PRODUCT_ID) = PR.PRODUCT_ID " +
                "   AND NVL(ETL.SIZEDEFINITION_ID, WOLE.SIZEDEFINITION_ID) = PR.SIZEDEFINITION_ID " +
                "   AND (WOLE.EMBLEMTEMPLATELINE_ID IS NULL OR WOLE.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID) " +
                "   AND (ET.CUSTOMER_ID = C.CUSTOMER_ID OR WORKORDERLINE.EMBLEMTEMPLATE_ID IS NULL) " +
                "   AND PR.PURCHASEREQUEST_ID = ? ";
                // The same where-clause is appended to both branches of the UNION ALL, so its
                // conditions must refer only to aliases both branches share, such as WO,
                // WORKORDERLINE, C, W and STATUS.
                if (sqlWhere != null)
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // create the preparedStatement
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the placeholder order in the text: ORDERTYPE, then the
            // request id when emblems are included, then the where-clause variables, and the same
            // again for the UNION ALL branch. With two where conditions and emblems the indexes
            // run 1, 2, 3-4, 5, 6, 7-8.
            int idx = 1;
            if (includeEmblems) {
                stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
                stmt.setLong(idx++, requestID);
                if (sqlWhere != null)
                    this.doBindVariables(idx, stmt, sc);
                // The where-clause placeholders of the first SELECT come before the second
                // ORDERTYPE and request id, so the index skips over them; this line runs even when
                // sqlWhere is null, so sc must be non-null here, which holds because
                // includeEmblems is only set when sc had the condition.
                idx += sc.getNoOfConditionsUsedToBindVariables();
                stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
                stmt.setLong(idx++, requestID);
                if (sqlWhere != null)
                    this.doBindVariables(idx, stmt, sc);
            }
            else {
                stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
                if (sqlWhere != null)
                    this.doBindVariables(idx, stmt, sc);
            }
            // execute the statement, and get the Result Set
            rs = stmt.executeQuery();
            // create a ArrayList of WorkOrderLine
            al = new ArrayList<WorkOrderLine>(rs.getFetchSize());
            // for all rows of the ResultSet
            while (rs.next()) {
                // Columns are read by position, so every branch must advance idx by exactly the
                // columns it covers; adding a selected column means changing both SELECTs and this
                // sequence.
                idx = 1;
                WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setQuantityOrdered(rs.getInt(idx++));
                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setDeliverFrom(rs.getLong(idx++));
                wol.getWorkOrder().setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
                // wasNull checks the column just read, so the null check must come straight after
                // getLong; a null id replaces the placeholder object with null.
                if (rs.wasNull())
                    wol.getWorkOrder().setWearerEmployment(null);
                wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
                if (rs.wasNull())
                    wol.getWorkOrder().setCustomer(null);
                wol.getWorkOrder().setStatus(new Status(rs.getLong(idx++)));
                // set info of the customer
                if (wol.getWorkOrder().getCustomer() != null) {
                    wol.getWorkOrder().getCustomer().setNumber(rs.getLong(idx++));                    
                    wol.getWorkOrder().getCustomer().setName(rs.getString(idx++));
                }
                else {
                    // skip customer number and customer name
                    idx++;
                    idx++;
                }
                // set info of the wearer
                if (wol.getWorkOrder().getWearerEmployment() != null) {
                    wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                    wol.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                }
                else {
                    // skip wearer id, wearer number and full name
                    idx++;
                    idx++;
                    idx++;
                }
                // set the status code and description
                wol.getWorkOrder().getStatus().setCode(rs.getString(idx++));
                wol.getWorkOrder().getStatus().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(),
                        rs.getString(idx++)));
                wol.getWorkOrder().setOrigin(rs.getInt(idx++));
                wol.setQuantityCancelled(rs.getInt(idx++));
                // set the priority
                wol.getWorkOrder().setOrderPriority(new OrderPriority(rs.getLong(idx++)));
                wol.getWorkOrder().getOrderPriority().setSequenceNumber(rs.getShort(idx++));
                wol.getWorkOrder().getOrderPriority().setPriorityCode(rs.getString(idx++));
                wol.getWorkOrder().getOrderPriority().addDescription(new DescriptionObject('X', 
                        this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                wol.getWorkOrder().getOrderPriority().setPriorityColor(rs.getString(idx++));
                // misc
                wol.getWorkOrder().setExecutedBy(rs.getInt(idx++));
                // Only the exact value "Y" enables phased delivery; null or any other value reads
                // as false.
                wol.getWorkOrder().setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
                // default supplier
                int supplier_id = rs.getInt(idx++);
                // A null supplier column leaves the default supplier unset; a supplier id with no
                // matching record is likewise left unset, since NoDataFoundException is swallowed.
                if (!rs.wasNull()) {
                    Supplier supplier = new Supplier(supplier_id);
                    try {
                        this.genericLoadInfo(supplier);
                        wol.setDefaultSupplier(supplier);
                    } catch (NoDataFoundException ndfe) {}
                }
                // Both arguments are read left to right, so the business unit id comes before the
                // code returned by the subquery.
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++), rs.getString(idx++)));
                // add the object to the array
                al.add(wol);
            }
        } catch (SQLException e) {
            // On an SQLException the handler is called and al may still be null if the failure
            // happened before the list was created, so callers can receive null.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed; the connection belongs to the
            // Transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }
	
}
