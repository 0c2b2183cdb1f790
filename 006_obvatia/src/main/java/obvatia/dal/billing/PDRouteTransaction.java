package obvatia.dal.billing;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

    private final BlobPDHelper blobHelper;

    /**
     * The signature image is written separately from the main update, using the transaction id as
     * the key.
     */
    private static final String STOREBLOB =
            "update ROUTETRANSACTION set SIGNATUREIMAGE = ? "
                    + "where ROUTETRANSACTION_ID = ?  ";

    private static final String LOADBLOB =
            "select SIGNATUREIMAGE from ROUTETRANSACTION "
                    + "where ROUTETRANSACTION_ID = ? ";

    private PDDeliveryScheme pdDeliveryScheme;
    private PDDistributionPoint pdDistributionPoint;
    private PDDepartment pdDepartment;
    private PDRouteTransactionForWebX pdRouteTransactionForWebX;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * The SQL strings are set once per instance. The signature image is stored and loaded through
     * the blob helper with its own statements, keyed by the transaction id.
     */
    public PDRouteTransaction() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
        TABLENAME = "ROUTETRANSACTION";
        blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);
    }

    @Override
    public ArrayList<RouteTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            // Criteria are added with AND, so the base select must already end in a WHERE clause.
            // Variables are bound only when a where clause was produced. Otherwise the statement
            // has no placeholders.
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            return getLinesFromRS(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList<>();
        } finally {
            // The result set and statement are closed here, but the connection is not. It belongs
            // to the current transaction.
            DbUtils.close(rs, stmt);
        }
    }

    private ArrayList<RouteTransaction> getLinesFromRS(ResultSet rs) throws SQLException {
        // The fetch size is only a hint for the starting capacity. It may be 0, in which case the
        // list grows as rows are added.
        ArrayList<RouteTransaction> al = new ArrayList<>(rs.getFetchSize());
        while (rs.next())
            al.add(getRouteTransactionLineFromRS(rs, 1));
        return al;
    }

    /**
     * Maps one row in select column order, starting at the given index. Every read advances the
     * index, so the order of the reads below must match the select list exactly. A column added or
     * removed in only one place shifts every later value.
     */
    private RouteTransaction getRouteTransactionLineFromRS(ResultSet rs, int index) throws SQLException {
        long id = rs.getLong(index++);
        RouteTransaction routeTransaction = new RouteTransaction(id);
        routeTransaction.setDeviceTransaction_ID(rs.getLong(index++));
        long routeControlId = rs.getLong(index++);
        // wasNull must be checked right after the getLong it refers to. getLong returns 0 for SQL
        // NULL, so without the check a missing reference would become an object with id 0. The
        // same pattern follows for each optional reference below.
        if (rs.wasNull()) routeTransaction.setRouteControl(null);
        else routeTransaction.setRouteControl(new RouteControl(routeControlId));
        long stopId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setStop(null);
        else routeTransaction.setStop(new Stop(stopId));
        long routeTransactionTypeId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setRouteTransactionType(null);
        else routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionTypeId));
        long wearerId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setWearer(null);
        else routeTransaction.setWearer(new Wearer(wearerId));
        long wearerInventoryId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setWearerInventory(null);
        else routeTransaction.setWearerInventory(new WearerInventory(wearerInventoryId));
        long invoiceHeaderId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setInvoiceHeader(null);
        else routeTransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
        long invoiceLineId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setInvoiceLine(null);
        else routeTransaction.setInvoiceLine(new InvoiceLineProduct(invoiceLineId));
        long reasonCodeId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setReasonCode(null);
        else routeTransaction.setReasonCode(new ReasonCode(reasonCodeId));
        routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setDateValue2(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setDateValue3(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setDateValue4(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setDateValue5(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setStringValue1(rs.getString(index++));
        routeTransaction.setStringValue2(rs.getString(index++));
        routeTransaction.setStringValue3(rs.getString(index++));
        routeTransaction.setStringValue4(rs.getString(index++));
        routeTransaction.setStringValue5(rs.getString(index++));
        routeTransaction.setStringValue6(rs.getString(index++));
        routeTransaction.setStringValue7(rs.getString(index++));
        routeTransaction.setStringValue8(rs.getString(index++));
        routeTransaction.setStringValue9(rs.getString(index++));
        routeTransaction.setStringValue10(rs.getString(index++));
        // Plain number and double columns have no wasNull check, so a NULL in them reads as 0 or
        // 0.0, and callers cannot tell it from a stored zero.
        routeTransaction.setNumberValue1(rs.getLong(index++));
        routeTransaction.setNumberValue2(rs.getLong(index++));
        // for type 314 the first two number values carry the new and old emblem template ids
        if (routeTransaction.getRouteTransactionType() != null
                && routeTransaction.getRouteTransactionType().getID() == 314L) {
            routeTransaction.setNewEmblemTemplate(new EmblemTemplate(routeTransaction.getNumberValue1()));
            PDEmblemTemplate pdEmblemTemplate = Main.getBean(PDEmblemTemplate.class);
            routeTransaction.setOldEmblemTemplate(new EmblemTemplate(routeTransaction.getNumberValue2()));
            try {
                pdEmblemTemplate.loadInfo(routeTransaction.getNewEmblemTemplate());
                pdEmblemTemplate.loadInfo(routeTransaction.getOldEmblemTemplate());
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.addToLog(e.getMessage());
            }
            // Both number values are cleared after being moved into the templates, so callers of
            // this mapper see 0 in them for type-314 rows. This must stay after the template
            // objects are built, or they would be created with id 0.
            routeTransaction.setNumberValue1(0L);
            routeTransaction.setNumberValue2(0L);
        }
        // Column reading resumes here. The type-314 block reads no column, so moving it does not
        // shift the index, but any new column read inside it would.
        routeTransaction.setNumberValue3(rs.getLong(index++));
        routeTransaction.setNumberValue4(rs.getLong(index++));
        routeTransaction.setNumberValue5(rs.getLong(index++));
        routeTransaction.setNumberValue6(rs.getLong(index++));
        routeTransaction.setNumberValue7(rs.getLong(index++));
        routeTransaction.setNumberValue8(rs.getLong(index++));
        routeTransaction.setNumberValue9(rs.getLong(index++));
        routeTransaction.setNumberValue10(rs.getLong(index++));
        routeTransaction.setNumberValue11(rs.getLong(index++));
        routeTransaction.setNumberValue12(rs.getLong(index++));
        routeTransaction.setNumberValue13(rs.getLong(index++));
        routeTransaction.setNumberValue14(rs.getLong(index++));
        routeTransaction.setNumberValue15(rs.getLong(index++));
        routeTransaction.setNumberValue16(rs.getLong(index++));
        routeTransaction.setDoubleValue1(rs.getDouble(index++));
        routeTransaction.setDoubleValue2(rs.getDouble(index++));
        routeTransaction.setDoubleValue3(rs.getDouble(index++));
        routeTransaction.setDoubleValue4(rs.getDouble(index++));
        routeTransaction.setDoubleValue5(rs.getDouble(index++));
        routeTransaction.setDoubleValue6(rs.getDouble(index++));
        routeTransaction.setDoubleValue7(rs.getDouble(index++));
        routeTransaction.setDoubleValue8(rs.getDouble(index++));
        routeTransaction.setDoubleValue9(rs.getDouble(index++));
        routeTransaction.setDoubleValue10(rs.getDouble(index++));
        routeTransaction.setDoubleValue11(rs.getDouble(index++));
        routeTransaction.setDoubleValue12(rs.getDouble(index++));
        routeTransaction.setDoubleValue13(rs.getDouble(index++));
        routeTransaction.setDoubleValue14(rs.getDouble(index++));
        routeTransaction.setDoubleValue15(rs.getDouble(index++));
        routeTransaction.setDoubleValue16(rs.getDouble(index++));
        routeTransaction.setDoubleValue17(rs.getDouble(index++));
        routeTransaction.setDoubleValue18(rs.getDouble(index++));
        routeTransaction.setDoubleValue19(rs.getDouble(index++));
        routeTransaction.setDoubleValue20(rs.getDouble(index++));
        routeTransaction.setApprovalStatus(rs.getInt(index++));
        routeTransaction.setCreationSystemUserID(rs.getLong(index++));
        routeTransaction.setApprovedBySystemUserID(rs.getLong(index++));
        routeTransaction.setImportedTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setPdaCreationTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setApprovalTimestamp(rs.getObject(index++, LocalDateTime.class));
        long mobileDeviceId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setMobileDevice(null);
        else routeTransaction.setMobileDevice(new MobileDevice(mobileDeviceId));
        long masterRouteTransactionId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setMasterRouteTransaction(null);
        else routeTransaction.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionId));
        long plpcId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setPlpc(null);
        else routeTransaction.setPlpc(new ProductListPerCustomer(plpcId));
        long oldPlpcId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setOldPlpc(null);
        else routeTransaction.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
        routeTransaction.setSignatureImage(rs.getBytes(index++));
        routeTransaction.setProcessedBySystemUserID(rs.getLong(index++));
        routeTransaction.setProcessedTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setProcessStatus(rs.getInt(index++));
        routeTransaction.setProcessErrorMessage(rs.getString(index++));
        routeTransaction.setWorkOrderNumber(rs.getLong(index++));
        long customerLinkId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setCustomerLink(null);
        else {
            // The customer link id is also used as the wearer's customer id. This only happens
            // when a wearer was read from the same row, so rows without a wearer get no customer.
            routeTransaction.setCustomerLink(new CustomerLink(customerLinkId));
            if (routeTransaction.getWearer() != null)
                routeTransaction.getWearer().setCustomer(new Customer(customerLinkId));
        }
        routeTransaction.setSystemUserID(rs.getLong(index++));
        routeTransaction.setTimestamp(rs.getTimestamp(index++));
        // The last column is read without incrementing, so it must remain last in the select list.
        routeTransaction.setImage1(rs.getBytes(index));
        return routeTransaction;
    }

    public ArrayList<RouteTransaction> getRouteOrderTransactionsForProcessing(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectAll();
            // The type filter is appended before any criteria, so its six placeholders take bind
            // positions 1 to 6.
            sqlStatement =
                    sqlStatement.concat(" and ((RT.ROUTETRANSACTIONTYPE_ID between ? and ?) \n"
                            + "       or (RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?))) \n");
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // Rows are returned in device transaction order, so the caller processes them in the
            // order they were recorded on the device.
            sqlStatement = sqlStatement.concat(" order by RT.DEVICETRANSACTION_ID asc");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // These bind values must stay in this order: the range bounds first, then the four
            // listed ids, matching the placeholders in the filter above.
            stmt.setInt(idx++, 300);
            stmt.setInt(idx++, 311);
            stmt.setInt(idx++, 805);
            stmt.setInt(idx++, 807);
            stmt.setInt(idx++, 752);
            stmt.setInt(idx++, 314);
            // Criteria bindings start at position 7, after the six fixed type placeholders.
            // Binding the criteria from 1 would overwrite the type values.
            if (sqlWhere != null) doBindVariables(idx, stmt, sc);
            rs = stmt.executeQuery();
            return getLinesFromRS(rs);
        } catch (Exception e) {
            // This method behaves like getCollection: errors are handled and an empty list is
            // returned.
            ExceptionHandlerServer.handle(e);
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, RouteTransaction transaction) throws Exception {
        int index = 1;
        RouteTransaction routetransaction = transaction;
        ResultSet rs = null;
        try {
            // The statement comes in prepared from the single-record select. The only parameter is
            // the transaction id.
            stmt.setLong(1, routetransaction.getID());
            rs = stmt.executeQuery();
            // Error code 1403 is passed as the vendor code when no row matches the id, so callers
            // that check the code can tell a missing record from other SQL errors.
            if (!rs.next()) throw new SQLException("", "", 1403);
            // Column 1 is the id already known from the transaction, so reading starts at column
            // 2. The columns from here on must follow the select order.
            index = 2;
            routetransaction.setDeviceTransaction_ID(rs.getLong(index++));
            long routeControlId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setRouteControl(null);
            else routetransaction.setRouteControl(new RouteControl(routeControlId));
            long stopId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setStop(null);
            else routetransaction.setStop(new Stop(stopId));
            long routeTransactionTypeId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setRouteTransactionType(null);
            else routetransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionTypeId));
            long wearerId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setWearer(null);
            else routetransaction.setWearer(new Wearer(wearerId));
            long wearerInventoryId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setWearerInventory(null);
            else routetransaction.setWearerInventory(new WearerInventory(wearerInventoryId));
            long invoiceHeaderId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setInvoiceHeader(null);
            else routetransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
            long invoiceLineId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setInvoiceLine(null);
            else routetransaction.setInvoiceLine(new InvoiceLineProduct(invoiceLineId));
            long reasonCodeId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setReasonCode(null);
            else routetransaction.setReasonCode(new ReasonCode(reasonCodeId));
            routetransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setDateValue2(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setDateValue3(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setDateValue4(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setDateValue5(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setStringValue1(rs.getString(index++));
            routetransaction.setStringValue2(rs.getString(index++));
            routetransaction.setStringValue3(rs.getString(index++));
            routetransaction.setStringValue4(rs.getString(index++));
            routetransaction.setStringValue5(rs.getString(index++));
            routetransaction.setStringValue6(rs.getString(index++));
            routetransaction.setStringValue7(rs.getString(index++));
            routetransaction.setStringValue8(rs.getString(index++));
            routetransaction.setStringValue9(rs.getString(index++));
            routetransaction.setStringValue10(rs.getString(index++));
            routetransaction.setNumberValue1(rs.getLong(index++));
            routetransaction.setNumberValue2(rs.getLong(index++));
            routetransaction.setNumberValue3(rs.getLong(index++));
            routetransaction.setNumberValue4(rs.getLong(index++));
            routetransaction.setNumberValue5(rs.getLong(index++));
            routetransaction.setNumberValue6(rs.getLong(index++));
            routetransaction.setNumberValue7(rs.getLong(index++));
            routetransaction.setNumberValue8(rs.getLong(index++));
            routetransaction.setNumberValue9(rs.getLong(index++));
            routetransaction.setNumberValue10(rs.getLong(index++));
            routetransaction.setNumberValue11(rs.getLong(index++));
            routetransaction.setNumberValue12(rs.getLong(index++));
            routetransaction.setNumberValue13(rs.getLong(index++));
            routetransaction.setNumberValue14(rs.getLong(index++));
            routetransaction.setNumberValue15(rs.getLong(index++));
            routetransaction.setNumberValue16(rs.getLong(index++));
            routetransaction.setDoubleValue1(rs.getDouble(index++));
            routetransaction.setDoubleValue2(rs.getDouble(index++));
            routetransaction.setDoubleValue3(rs.getDouble(index++));
            routetransaction.setDoubleValue4(rs.getDouble(index++));
            routetransaction.setDoubleValue5(rs.getDouble(index++));
            routetransaction.setDoubleValue6(rs.getDouble(index++));
            routetransaction.setDoubleValue7(rs.getDouble(index++));
            routetransaction.setDoubleValue8(rs.getDouble(index++));
            routetransaction.setDoubleValue9(rs.getDouble(index++));
            routetransaction.setDoubleValue10(rs.getDouble(index++));
            routetransaction.setDoubleValue11(rs.getDouble(index++));
            routetransaction.setDoubleValue12(rs.getDouble(index++));
            routetransaction.setDoubleValue13(rs.getDouble(index++));
            routetransaction.setDoubleValue14(rs.getDouble(index++));
            routetransaction.setDoubleValue15(rs.getDouble(index++));
            routetransaction.setDoubleValue16(rs.getDouble(index++));
            routetransaction.setDoubleValue17(rs.getDouble(index++));
            routetransaction.setDoubleValue18(rs.getDouble(index++));
            routetransaction.setDoubleValue19(rs.getDouble(index++));
            routetransaction.setDoubleValue20(rs.getDouble(index++));
            routetransaction.setApprovalStatus(rs.getInt(index++));
            routetransaction.setCreationSystemUserID(rs.getLong(index++));
            routetransaction.setApprovedBySystemUserID(rs.getLong(index++));
            routetransaction.setImportedTimestamp(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setPdaCreationTimestamp(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setApprovalTimestamp(rs.getObject(index++, LocalDateTime.class));
            long mobileDeviceId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setMobileDevice(null);
            else routetransaction.setMobileDevice(new MobileDevice(mobileDeviceId));
            long masterRouteTransactionId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setMasterRouteTransaction(null);
            else routetransaction.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionId));
            long plpcId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setPlpc(null);
            else routetransaction.setPlpc(new ProductListPerCustomer(plpcId));
            long oldPlpcId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setOldPlpc(null);
            else routetransaction.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
            // Unlike the collection mapper, this path reads no signature image column before the
            // processed fields. The signature is loaded through the blob helper with its own
            // statement instead. Adding a column to the shared select means keeping both mappers
            // aligned with it.
            routetransaction.setProcessedBySystemUserID(rs.getLong(index++));
            routetransaction.setProcessedTimestamp(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setProcessStatus(rs.getInt(index++));
            routetransaction.setProcessErrorMessage(rs.getString(index++));
            routetransaction.setWorkOrderNumber(rs.getLong(index++));
            long customerLinkId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setCustomerLink(null);
            else routetransaction.setCustomerLink(new CustomerLink(customerLinkId));
            routetransaction.setSystemUserID(rs.getLong(index++));
            routetransaction.setTimestamp(rs.getTimestamp(index++));
            // The last column is read without incrementing, so it must stay last in the select.
            routetransaction.setImage1(rs.getBytes(index));
        } finally {
            // Only the result set is closed here. The statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

}
