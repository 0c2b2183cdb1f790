/*
 * Stores and queries ROUTETRANSACTION rows. These are generic records whose DATEVALUE,
 * STRINGVALUE, NUMBERVALUE and DOUBLEVALUE columns hold different data for each route transaction
 * type, and they feed check-in screens, billing runs and adjustment processing. The insert,
 * update, delete, single-row load and lock statements are built once in the constructor and handed
 * to the PersistenceDelegate base class. createOrStore binds the 80 insert columns in one fixed
 * order, loadInfo and getRouteTransactionLineFromRS read them back in that order, and the
 * signature image is written separately through BlobPDHelper after a create or store. The other
 * methods bind parameters by a running index and map rows into RouteTransaction objects or DTOs,
 * and most hand SQL errors to ExceptionHandlerServer and return an empty, zero, false or partly
 * filled result instead of throwing.
 */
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
import obvatia.bl.PersistentObject;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.util.List;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.customer.PricesPDHelper;
import java.sql.Date;
import java.time.LocalDate;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.dto.ra.TransactionDTO;
import java.util.Iterator;
import obvatia.bl.delivery.Route;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;
import java.util.Set;
import obvatia.bl.billing.CustomerSpecialChargeComparable;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.util.ABSCollectionsUtils;
import java.util.HashMap;
import java.util.Map;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOVertexTaxRecalculationOnWebX;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOServiceRouteTransaction;

/**
 * Spring repository for RouteTransaction that extends PersistenceDelegate. It supplies that base
 * class with its statement texts and overrides create, store, loadInfo, getCollection and the
 * after-create and after-store hooks. Every method takes its connection from
 * Transaction.getConnection(), so all work runs inside the caller's current transaction. Apart
 * from the signature blob, nothing here commits or closes the connection.
 */
@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

    /**
     * Reads and writes only the SIGNATUREIMAGE column through LOADBLOB and STOREBLOB. The main
     * insert and update statements leave that column out, so the signature reaches the database
     * only through actionsAfterCreatePO, after the row has been written.
     */
    private final BlobPDHelper blobHelper;

    /**
     * The blob update binds the image first and the row id second, while LOADBLOB binds only the
     * id. BlobPDHelper receives the two texts in the order load, then store.
     */
    private static final String STOREBLOB =
            "update ROUTETRANSACTION set SIGNATUREIMAGE = ? "
                    + "where ROUTETRANSACTION_ID = ?  ";

    private static final String LOADBLOB =
            "select SIGNATUREIMAGE from ROUTETRANSACTION "
                    + "where ROUTETRANSACTION_ID = ? ";

    /**
     * Used only by determineFrequency, to find the customer's delivery scheme with the highest
     * frequency when a product list entry has a delayed even exchange value of 0.
     */
    private PDDeliveryScheme pdDeliveryScheme;
    /**
     * Loads the distribution point stored in NUMBERVALUE1 or NUMBERVALUE2 of contract adjustment
     * types 505, 506 and 507 in getContractAdjustmentsTransactionsForCheckInScreen.
     */
    private PDDistributionPoint pdDistributionPoint;
    /**
     * Loads the department of the distribution point that pdDistributionPoint has just filled, in
     * the same contract adjustment branches.
     */
    private PDDepartment pdDepartment;
    /**
     * Supplies the product list entry of each contract adjustment row and runs the unique item
     * service check over the finished list of getContractAdjustmentsTransactionsForCheckInScreen.
     */
    private PDRouteTransactionForWebX pdRouteTransactionForWebX;
    /**
     * Answers module and setting checks. Its answers change which columns the check-in queries
     * select, so a read method and the SQL builder it calls must consult it the same way, or the
     * column positions differ.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Builds each standard statement once and stores it in the base class fields. TABLENAME is the
     * table name the base class works with. The LOAD select omits SIGNATUREIMAGE, and loadInfo
     * skips that column to match. The blob helper is created last because it needs the two blob
     * statements defined above.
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

    /**
     * Appends the criteria to the select-all statement, whose text ends in "where 0=0" so that any
     * condition can be added with AND. Bind variables are set only when getSQLWhere returned text;
     * otherwise the statement has no parameters at all. Any failure is handled and an empty list
     * is returned, so callers see an error the same way as a query with no rows.
     */
    @Override
    public ArrayList<RouteTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            return getLinesFromRS(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The fetch size only sets the starting capacity; the list still grows to hold every row. Each
     * row is mapped from column 1, in the column order of getSQLSelectAll.
     */
    private ArrayList<RouteTransaction> getLinesFromRS(ResultSet rs) throws SQLException {
        ArrayList<RouteTransaction> al = new ArrayList<>(rs.getFetchSize());
        while (rs.next())
            al.add(getRouteTransactionLineFromRS(rs, 1));
        return al;
    }

    /**
     * Maps one row in getSQLSelectAll column order, starting at index, so callers may put extra
     * columns in front. getDecreaseWearerInventoryTransaction passes 2 because its first column is
     * a driving date, which puts IMAGE1 at column 82. Nullable foreign keys are read with getLong
     * and then tested with wasNull, because getLong returns 0 for SQL NULL. A NULL key leaves the
     * reference null, and a present key creates a stub object that holds only its id.
     */
    private RouteTransaction getRouteTransactionLineFromRS(ResultSet rs, int index) throws SQLException {
        long id = rs.getLong(index++);
        RouteTransaction routeTransaction = new RouteTransaction(id);
        routeTransaction.setDeviceTransaction_ID(rs.getLong(index++));
        // wasNull refers to the column read just before it, so each wasNull must directly follow
        // the getLong of its own column; reading another column in between would make it test that
        // column instead.
        long routeControlId = rs.getLong(index++);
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
        // Date columns are read as LocalDateTime through getObject, so a NULL date stays null on
        // the object rather than becoming a default value.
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
        // Number and double columns come back as 0 when they are NULL, so callers cannot tell a
        // stored 0 from a missing value in these fields.
        routeTransaction.setNumberValue1(rs.getLong(index++));
        routeTransaction.setNumberValue2(rs.getLong(index++));
        // for type 314 the first two number values carry the new and old emblem template ids
        if (routeTransaction.getRouteTransactionType() != null
                && routeTransaction.getRouteTransactionType().getID() == 314L) {
            routeTransaction.setNewEmblemTemplate(new EmblemTemplate(routeTransaction.getNumberValue1()));
            // The emblem template delegate is taken from the Spring context through Main each time
            // a type 314 row is met, not held as a field.
            PDEmblemTemplate pdEmblemTemplate = Main.getBean(PDEmblemTemplate.class);
            routeTransaction.setOldEmblemTemplate(new EmblemTemplate(routeTransaction.getNumberValue2()));
            // A failed template lookup is only written to the log, so the row is still returned,
            // with templates that carry just their ids.
            try {
                pdEmblemTemplate.loadInfo(routeTransaction.getNewEmblemTemplate());
                pdEmblemTemplate.loadInfo(routeTransaction.getOldEmblemTemplate());
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.addToLog(e.getMessage());
            }
            // Once the template ids have moved into the two EmblemTemplate objects, both number
            // values are zeroed. Code reading a type 314 transaction must therefore take the ids
            // from getNewEmblemTemplate and getOldEmblemTemplate. Because createOrStore writes the
            // number values as they are, storing such an object writes 0 to NUMBERVALUE1 and
            // NUMBERVALUE2.
            routeTransaction.setNumberValue1(0L);
            routeTransaction.setNumberValue2(0L);
        }
        // Reading resumes with NUMBERVALUE3. The type 314 block above only changes values already
        // read and does not move index, so the column count is the same for every type.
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
        // Approval status, creator, approver and the three timestamps follow the generic values in
        // the order of the select list. Missing user ids read as 0 and missing timestamps as null.
        routeTransaction.setApprovalStatus(rs.getInt(index++));
        routeTransaction.setCreationSystemUserID(rs.getLong(index++));
        routeTransaction.setApprovedBySystemUserID(rs.getLong(index++));
        routeTransaction.setImportedTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setPdaCreationTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setApprovalTimestamp(rs.getObject(index++, LocalDateTime.class));
        // Mobile device, master transaction and the new and old product list entries are nullable
        // keys, each turned into a stub or left null like the keys above.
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
        // SIGNATUREIMAGE is read here because getSQLSelectAll selects it between OLDPLPC_ID and
        // PROCESSEDBYUSER_ID. loadInfo has no such column and goes straight to the processed-by
        // user.
        routeTransaction.setSignatureImage(rs.getBytes(index++));
        routeTransaction.setProcessedBySystemUserID(rs.getLong(index++));
        routeTransaction.setProcessedTimestamp(rs.getObject(index++, LocalDateTime.class));
        routeTransaction.setProcessStatus(rs.getInt(index++));
        routeTransaction.setProcessErrorMessage(rs.getString(index++));
        routeTransaction.setWorkOrderNumber(rs.getLong(index++));
        // When a customer link exists and a wearer was set above, the wearer also gets a Customer
        // stub with the same id. loadInfo does not do this, so the two readers give different
        // wearer objects for the same row.
        long customerLinkId = rs.getLong(index++);
        if (rs.wasNull()) routeTransaction.setCustomerLink(null);
        else {
            routeTransaction.setCustomerLink(new CustomerLink(customerLinkId));
            if (routeTransaction.getWearer() != null)
                routeTransaction.getWearer().setCustomer(new Customer(customerLinkId));
        }
        routeTransaction.setSystemUserID(rs.getLong(index++));
        // SYSTEMUSER_ID and TIMESTAMP form the last-change stamp. createOrStore rewrites it on
        // every insert or update, and LOCK_AND_GET_UPD_INFO reads it back.
        routeTransaction.setTimestamp(rs.getTimestamp(index++));
        // IMAGE1 is the last column, so index is not advanced after it.
        routeTransaction.setImage1(rs.getBytes(index));
        return routeTransaction;
    }

    /**
     * Returns route transactions whose type is between 300 and 311 inclusive or is one of 805,
     * 807, 752 and 314. The caller's criteria narrow the result further, and the rows are ordered
     * by DEVICETRANSACTION_ID ascending. The six type values take placeholders 1 to 6, so the
     * criteria are bound from index 7. Changing the type list means changing that offset too.
     * Errors are handled and give an empty list.
     */
    public ArrayList<RouteTransaction> getRouteOrderTransactionsForProcessing(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectAll();
            sqlStatement =
                    sqlStatement.concat(" and ((RT.ROUTETRANSACTIONTYPE_ID between ? and ?) \n"
                            + "       or (RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?))) \n");
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            sqlStatement = sqlStatement.concat(" order by RT.DEVICETRANSACTION_ID asc");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Placeholders 1 and 2 are the BETWEEN bounds, 300 and 311; placeholders 3 to 6 fill
            // the IN list with 805, 807, 752 and 314, matching the text appended above.
            stmt.setInt(idx++, 300);
            stmt.setInt(idx++, 311);
            stmt.setInt(idx++, 805);
            stmt.setInt(idx++, 807);
            stmt.setInt(idx++, 752);
            stmt.setInt(idx++, 314);
            // idx is 7 at this point, so doBindVariables continues right after the six type
            // values.
            if (sqlWhere != null) doBindVariables(idx, stmt, sc);
            rs = stmt.executeQuery();
            return getLinesFromRS(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Fills an existing RouteTransaction from the LOAD statement prepared by the base class,
     * binding only the id. Reading starts at column 2 because column 1 is the id the object
     * already holds. When no row is found it throws an SQLException with vendor code 1403, the
     * same code createOrStore uses when an update matches no row.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, RouteTransaction transaction) throws Exception {
        int index = 1;
        RouteTransaction routetransaction = transaction;
        ResultSet rs = null;
        try {
            stmt.setLong(1, routetransaction.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) throw new SQLException("", "", 1403);
            // index is set to 2 here so the column mapping does not depend on the value left by
            // the binding step above.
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
            // Unlike getRouteTransactionLineFromRS, loadInfo keeps NUMBERVALUE1 and NUMBERVALUE2
            // of a type 314 row as stored and builds no emblem templates.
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
            // The LOAD select has no SIGNATUREIMAGE, so the processed-by user comes directly after
            // OLDPLPC_ID. getRouteTransactionLineFromRS reads the image in between, so each reader
            // must stay in step with its own select list.
            routetransaction.setProcessedBySystemUserID(rs.getLong(index++));
            routetransaction.setProcessedTimestamp(rs.getObject(index++, LocalDateTime.class));
            routetransaction.setProcessStatus(rs.getInt(index++));
            routetransaction.setProcessErrorMessage(rs.getString(index++));
            routetransaction.setWorkOrderNumber(rs.getLong(index++));
            // A customer link here only sets the link on the transaction; the wearer's customer is
            // left as it is.
            long customerLinkId = rs.getLong(index++);
            if (rs.wasNull()) routetransaction.setCustomerLink(null);
            else routetransaction.setCustomerLink(new CustomerLink(customerLinkId));
            routetransaction.setSystemUserID(rs.getLong(index++));
            routetransaction.setTimestamp(rs.getTimestamp(index++));
            // IMAGE1 is the last column of the LOAD select, so index is not advanced.
            routetransaction.setImage1(rs.getBytes(index));
        } finally {
            // Only the result set is closed here; the statement belongs to the caller that passed
            // it in.
            DbUtils.close(rs);
        }
    }

    /**
     * Puts all the attribute values of <code>routetransaction</code> into the parameters of the
     * SQL PreparedStatement <code>stmt</code>, starting from the first parameter of the statement, and executes it. If
     * <code>createOperation</code> is <code>true</code> this is taken as an insertion operation; otherwise, this is
     * taken as an update operation.
     *
     * @param stmt            The SQL PreparedStatement to be executed.
     * @param po              The PersistentObject from which to extract the attributes.
     * @param sysUserID       The id of the system user stored with the record.
     * @param createOperation Indicates if this is an insertion or an update operation.
     *
     * @return the generated ID if the object is inserted, otherwise 0
     *
     * @throws SQLException
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception {
        // Use this to determine the index of the sql parameter you are currently populating.
        long id = 0;
        // On insert, parameter 1 is the new id and the values start at 2. On update the SET list
        // has no id column, so DEVICETRANSACTION_ID is parameter 1 and the id becomes the last
        // parameter, in the WHERE clause.
        int index = 1;
        // Cast persistent object to the desired type so you can access its attributes.
        RouteTransaction routetransaction = (RouteTransaction) po;
        // getTableNextID supplies the next id for ROUTETRANSACTION. A failure is wrapped in an
        // SQLException with a localized message, so the insert fails before any value is bound.
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "ROUTETRANSACTION");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // The id is stored on the object before binding, so the caller and
            // actionsAfterCreatePO see the new id after the insert.
            routetransaction.setID(id);
            // On insert the generated id fills the first parameter.
            stmt.setLong(1, routetransaction.getID());
            index++;
        }
        // From here the order must match both the getSQLInsert and getSQLUpdate column lists. Each
        // reference is bound as NULL with Types.NUMERIC when absent, and as its id when present.
        stmt.setLong(index++, routetransaction.getDeviceTransaction_ID());
        if (routetransaction.getRouteControl() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getRouteControl().getID());
        }
        // index advances after the if/else, so both branches move on to the next column.
        index++;
        if (routetransaction.getStop() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getStop().getID());
        }
        index++;
        if (routetransaction.getRouteTransactionType() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getRouteTransactionType().getID());
        }
        index++;
        if (routetransaction.getWearer() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getWearer().getID());
        }
        index++;
        if (routetransaction.getWearerInventory() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getWearerInventory().getID());
        }
        index++;
        if (routetransaction.getInvoiceHeader() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getInvoiceHeader().getID());
        }
        index++;
        if (routetransaction.getInvoiceLine() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getInvoiceLine().getID());
        }
        index++;
        if (routetransaction.getReasonCode() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getReasonCode().getID());
        }
        index++;
        // The five date values go through setObject as LocalDateTime, the same type loadInfo and
        // the list reader read back with getObject.
        stmt.setObject(index++, routetransaction.getDateValue1());
        stmt.setObject(index++, routetransaction.getDateValue2());
        stmt.setObject(index++, routetransaction.getDateValue3());
        stmt.setObject(index++, routetransaction.getDateValue4());
        stmt.setObject(index++, routetransaction.getDateValue5());
        stmt.setString(index++, routetransaction.getStringValue1());
        stmt.setString(index++, routetransaction.getStringValue2());
        stmt.setString(index++, routetransaction.getStringValue3());
        stmt.setString(index++, routetransaction.getStringValue4());
        stmt.setString(index++, routetransaction.getStringValue5());
        stmt.setString(index++, routetransaction.getStringValue6());
        stmt.setString(index++, routetransaction.getStringValue7());
        stmt.setString(index++, routetransaction.getStringValue8());
        stmt.setString(index++, routetransaction.getStringValue9());
        stmt.setString(index++, routetransaction.getStringValue10());
        // Number and double values are primitives and are always written as numbers; nothing in
        // this method stores NULL in them, so 0 is stored where a reader would have seen NULL.
        stmt.setLong(index++, routetransaction.getNumberValue1());
        stmt.setLong(index++, routetransaction.getNumberValue2());
        stmt.setLong(index++, routetransaction.getNumberValue3());
        stmt.setLong(index++, routetransaction.getNumberValue4());
        stmt.setLong(index++, routetransaction.getNumberValue5());
        stmt.setLong(index++, routetransaction.getNumberValue6());
        stmt.setLong(index++, routetransaction.getNumberValue7());
        stmt.setLong(index++, routetransaction.getNumberValue8());
        stmt.setLong(index++, routetransaction.getNumberValue9());
        stmt.setLong(index++, routetransaction.getNumberValue10());
        stmt.setLong(index++, routetransaction.getNumberValue11());
        stmt.setLong(index++, routetransaction.getNumberValue12());
        stmt.setLong(index++, routetransaction.getNumberValue13());
        stmt.setLong(index++, routetransaction.getNumberValue14());
        stmt.setLong(index++, routetransaction.getNumberValue15());
        stmt.setLong(index++, routetransaction.getNumberValue16());
        stmt.setDouble(index++, routetransaction.getDoubleValue1());
        stmt.setDouble(index++, routetransaction.getDoubleValue2());
        stmt.setDouble(index++, routetransaction.getDoubleValue3());
        stmt.setDouble(index++, routetransaction.getDoubleValue4());
        stmt.setDouble(index++, routetransaction.getDoubleValue5());
        stmt.setDouble(index++, routetransaction.getDoubleValue6());
        stmt.setDouble(index++, routetransaction.getDoubleValue7());
        stmt.setDouble(index++, routetransaction.getDoubleValue8());
        stmt.setDouble(index++, routetransaction.getDoubleValue9());
        stmt.setDouble(index++, routetransaction.getDoubleValue10());
        stmt.setDouble(index++, routetransaction.getDoubleValue11());
        stmt.setDouble(index++, routetransaction.getDoubleValue12());
        stmt.setDouble(index++, routetransaction.getDoubleValue13());
        stmt.setDouble(index++, routetransaction.getDoubleValue14());
        stmt.setDouble(index++, routetransaction.getDoubleValue15());
        stmt.setDouble(index++, routetransaction.getDoubleValue16());
        stmt.setDouble(index++, routetransaction.getDoubleValue17());
        stmt.setDouble(index++, routetransaction.getDoubleValue18());
        stmt.setDouble(index++, routetransaction.getDoubleValue19());
        stmt.setDouble(index++, routetransaction.getDoubleValue20());
        stmt.setInt(index++, routetransaction.getApprovalStatus());
        stmt.setLong(index++, routetransaction.getCreationSystemUserID());
        stmt.setLong(index++, routetransaction.getApprovedBySystemUserID());
        stmt.setObject(index++, routetransaction.getImportedTimestamp());
        stmt.setObject(index++, routetransaction.getPdaCreationTimestamp());
        stmt.setObject(index++, routetransaction.getApprovalTimestamp());
        // The four nullable references follow the audit columns in the same NULL-or-id pattern as
        // the references above.
        if (routetransaction.getMobileDevice() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getMobileDevice().getID());
        }
        index++;
        if (routetransaction.getMasterRouteTransaction() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getMasterRouteTransaction().getID());
        }
        index++;
        if (routetransaction.getPlpc() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getPlpc().getID());
        }
        index++;
        if (routetransaction.getOldPlpc() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getOldPlpc().getID());
        }
        index++;
        // The processed-by user, processed timestamp, status, error message and work order number
        // are written as the object holds them, with no stamping from the session.
        stmt.setLong(index++, routetransaction.getProcessedBySystemUserID());
        stmt.setObject(index++, routetransaction.getProcessedTimestamp());
        stmt.setInt(index++, routetransaction.getProcessStatus());
        stmt.setString(index++, routetransaction.getProcessErrorMessage());
        stmt.setLong(index++, routetransaction.getWorkOrderNumber());
        if (routetransaction.getCustomerLink() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getCustomerLink().getID());
        }
        index++;
        // SYSTEMUSER_ID comes from the caller's sysUserID and TIMESTAMP is always the current
        // time. The values held on the object are ignored, and this pair is what
        // LOCK_AND_GET_UPD_INFO reads back.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // IMAGE1 is the last value column: parameter 80 on insert and 79 on update.
        stmt.setBytes(index++, routetransaction.getImage1());

        // For an update the id fills parameter 80, the WHERE clause of getSQLUpdate.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matched no row is reported as "no data found".
        if (!createOperation && rows == 0) {
            throw(new SQLException("", "", 1403));
        }
        // Returns the new id after an insert and 0 after an update.
        return id;
    }

    /**
     * Runs after a create. The signature is written only when the object holds one, as a second
     * statement after the row has been inserted.
     */
    @Override
    protected void actionsAfterCreatePO(RouteTransaction obj) throws ServerArchipelException {
        RouteTransaction rt = obj;
        if (rt != null && rt.getSignatureImage() != null) {
            blobHelper.storeBlob(rt.getID(), rt.getSignatureImage());
        }
    }

    /**
     * A store reuses the create hook. Updating a transaction that carries a signature rewrites the
     * blob, and updating one whose signature is null leaves the stored image as it was.
     */
    @Override
    protected void actionsAfterStorePO(RouteTransaction obj) throws ServerArchipelException {
        this.actionsAfterCreatePO(obj);
    }

    /**
     * Inserts through createOrStore with the generated id, which the object also keeps.
     */
    @Override
    public long create(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
        return this.createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Updates through createOrStore; no generated id is involved, and a missing row raises the
     * 1403 SQLException.
     */
    @Override
    public void store(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
        this.createOrStore(stmt, po, sysUserID, false);
    }


    /**
     * Selects 81 columns: the 80 columns written by getSQLInsert, plus SIGNATUREIMAGE after
     * OLDPLPC_ID. getRouteTransactionLineFromRS and getDecreaseWearerInventoryTransaction depend
     * on this exact order. The alias RT lets callers add conditions such as
     * RT.ROUTETRANSACTIONTYPE_ID, and "where 0=0" lets every caller append with AND.
     */
    private static String getSQLSelectAll() {
        return
                " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID,"
                        + "        INVOICELINE_ID, REASONCODE_ID, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
                        + "        STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
                        + "        NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "
                        + "\t\t\t\tNUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16, "
                        + "       DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "
                        + "\t\t\t\tDOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20, "
                        + "       APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, "
                        + "       MOBILEDEVICE_ID, MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "
                        + "        SIGNATUREIMAGE, PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP, IMAGE1 "
                        + " from ROUTETRANSACTION RT where 0=0";
    }

    /**
     * Same columns as getSQLSelectAll without SIGNATUREIMAGE, with the id as the only parameter;
     * loadInfo reads it from column 2 onward.
     */
    private static String getSQLSelectOneRecord() {
        return " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, "
                + "WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID, "
                + "        INVOICELINE_ID, REASONCODE_ID, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, "
                + "STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
                + "       STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
                + "        NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "
                + "\t\t\t\tNUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16, "
                + "       DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "
                + "\t\t\t\tDOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20, "
                + "       APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, MOBILEDEVICE_ID, "
                + "       MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "
                + "        PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP, IMAGE1 "
                + " from ROUTETRANSACTION  where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Lists 80 columns, and getParams(80) supplies the values list to go with them. Adding a
     * column means raising that count and adding a bind in createOrStore at the matching position.
     */
    private static String getSQLInsert() {
        return " insert into ROUTETRANSACTION  (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID,"
                + " ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID,  INVOICELINE_ID, REASONCODE_ID, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5,"
                + " STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4,  STRINGVALUE5, STRINGVALUE6, STRINGVALUE7,"
                + " STRINGVALUE8, STRINGVALUE9, STRINGVALUE10,  NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4,"
                + " NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10,"
                + " NUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16,"
                + " DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7,"
                + " DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, DOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13,"
                + " DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19,"
                + " DOUBLEVALUE20, APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP,"
                + " PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, MOBILEDEVICE_ID,  MASTERROUTETRANSACTION_ID, PLPC_ID, "
                + "OLDPLPC_ID, PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE,"
                + " WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP, IMAGE1 )  values ( " + getParams(80) + " )";
    }

    /**
     * Holds 79 SET columns in insert order without the id, which becomes parameter 80.
     * createOrStore depends on this when it starts binding at parameter 1 for an update.
     */
    private static String getSQLUpdate() {
        return " update ROUTETRANSACTION  set  DEVICETRANSACTION_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?,"
                + " ROUTETRANSACTIONTYPE_ID = ?, WEARER_ID = ?, WEARERINVENTORY_ID = ?, INVOICEHEADER_ID = ?,"
                + "       INVOICELINE_ID = ?, REASONCODE_ID = ?, DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?,"
                + " DATEVALUE4 = ?, DATEVALUE5 = ?,       STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?,"
                + " STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?,"
                + " STRINGVALUE9 = ?, STRINGVALUE10 = ?,      NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?,"
                + " NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?,"
                + " NUMBERVALUE9 = ?, NUMBERVALUE10 = ?,      NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, "
                + "NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?,       "
                + "DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?,"
                + " DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?,"
                + "       DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?,"
                + " DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?,"
                + " DOUBLEVALUE20 = ?,       APPROVALSTATUS = ?, CREATIONSYSTEMUSER_ID = ?,"
                + " APPROVEDBYSYSTEMUSER_ID = ?, IMPORTEDTIMESTAMP = ?, PDACREATIONTIMESTAMP = ?,"
                + " APPROVALTIMESTAMP = ?,       MOBILEDEVICE_ID = ?, MASTERROUTETRANSACTION_ID = ?,"
                + " PLPC_ID = ?, OLDPLPC_ID = ?,       PROCESSEDBYUSER_ID = ?, PROCESSEDTIMESTAMP = ?,"
                + " PROCESSEDSTATUS = ?, PROCESSERRORMESSAGE = ?, WORKORDERNUMBER = ?, CUSTOMER_LINK_ID = ?,"
                + " SYSTEMUSER_ID = ?, TIMESTAMP = ?, IMAGE1 = ?  where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Deletes one row by id; the signature lives in the same row, so no separate blob cleanup is
     * needed.
     */
    private static String getSQLDelete() {
        return " delete from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Locks the row with FOR UPDATE and returns the SYSTEMUSER_ID and TIMESTAMP pair that
     * createOrStore stamps on every write.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? for update ";
    }

    /**
     * Builds the invoice adjustment list of the check-in screen. It returns transactions of
     * category 1 except type 707, each joined to its stop and customer and to its invoice line
     * when it has one. Every invoice line column comes from the linked line when RT.INVOICELINE_ID
     * is set, and from the transaction's own generic values when it is not. Three boolean flags
     * are taken out of the criteria before the rest becomes WHERE text. Empty criteria throw an
     * IllegalArgumentException, which the SQLException catch does not handle, so it reaches the
     * caller.
     */
    public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions)
            throws ServerArchipelException {
        ArrayList<RouteTransaction> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // hasUNFCUSTOM both adds the INVOICELINETYPE_REBILLADJUSTMENT column to the SQL and gates
        // reading it in the row loop. The two uses must stay together, or every later column
        // shifts by one.
        boolean hasUNFCUSTOM = this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        // This is the fallback wearer name for product lines that store none: the sales wearer
        // recorded in GARMENTSALESHISTORY for the same line and header.
        String salesWearerName = " (select SW.NAME from GARMENTSALESHISTORY GSH, SALESWEARER SW "
                + "   where GSH.INVOICELINE_ID = IL.INVOICELINE_ID and GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
                "     and SW.SALESWEARER_ID = GSH.SALESWEARER_ID) ";
        try {
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
            con = Transaction.getConnection();
            // The select list has a fixed column order that the row loop reads by position. For an
            // unlinked transaction, the product and various line id columns return -1 rather than
            // NULL, which is how the loop recognises that case.
            String sqlStatement = "select RT.ROUTETRANSACTION_ID,\n" +
                    "       RTT.ROUTETRANSACTIONTYPE_ID,\n" +
                    "       RTT.FACTORYDESCRIPTION," +
                    "       RTT.APPROVEMANUALLY_YN,\n" +
                    "       RT.APPROVALSTATUS,\n" +
                    "       RT.MOBILEDEVICE_ID,\n" +
                    "       RT.INVOICEHEADER_ID,\n" +
                    "       (select IH.INVOICENUMBER\n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_NUM,\n" +
                    "       (select IH.INVOICETYPE\n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_TYPE,\n" +
                    "       (select IH.ADJUSTMENTREASON_ID\n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) ADJUSTMENTREASON_ID,\n" +
                    "\t\t\t\t(select IH.INVOICEDATE\n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) INV_DATE,\n" +
                    "\t\t\t\t(select IH.ROUTECONTROL_ID \n" +
                    "          from INVOICEHEADER IH\n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID) ROUTECONTROL_ID,\n" +
                    "\t\t\t\t(select CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                    "          from INVOICEHEADER IH, CURRENCY \n" +
                    "         where IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID and IH.CURRENCY_ID = CURRENCY.CURRENCY_ID) INV_AMT_DECIMALS,\n" +
                    "       RT.STRINGVALUE10,\n" +
                    "       NVL((select IHE.LOCKANDAUTOSETTLEONRA\n" +
                    "             from INVOICEHEADEREXTRAINFO IHE\n" +
                    "            where IHE.INVOICEHEADER_ID = RT.INVOICEHEADER_ID),\n" +
                    "           'N') LOCKANDAUTOSETTLEONRA,\n" +
                    " \t\t\tNVL(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID",
                    "ROUTETRANSACTIONTYPE", " ? ") + " , RTT.FACTORYDESCRIPTION) ROUTETRANSACTIONTYPE_DESC, \n" +
                    "       S.STOP_ID,\n" +
                    "       S.STOPNUMBER,\n" +
                    "       C.CUSTOMER_ID,\n" +
                    "       C.CUSTOMERNUMBER,\n" +
                    "       C.NAME,\n" +
                    "       C.MINIMUMINVOICEAMOUNT,\n" +
                    "       RCODE.REASONCODE_ID,\n" +
                    "       RCODE.CODE,\n" +
                    getCFsDescriptionSubSelect("rcode.REASONCODE_ID", "REASONCODE", " ? ") + " REASONCODE_DESC, \n" +
                    "       DP.DELIVERYPOINT_ID,\n" +
                    "       DP.CODE,\n" +
                    "       DP.DESCRIPTION,\n" +
                    "       RT.NUMBERVALUE1 ADJQTY,\n" +
                    "       RT.NUMBERVALUE2 ADJUSTMENTDELQTY,\n" +
                    "       RT.DOUBLEVALUE1 ADJAMT,\n" +
                    "       RT.DOUBLEVALUE11 as ORIGADJAMN,\n" +
                    "        RT.NUMBERVALUE11 as ORIGADJQTY,\n" +
                    "        RT.NUMBERVALUE12 as ORIGADJDELQTY,\n" +
                    "        case when RT.INVOICELINE_ID is null then -1 else ILP.INVOICELINE_ID end INVOICELINEPRODUCT_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then -1 else ILV.INVOICELINE_ID end INVOICELINEVARIOUS_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE1 else IL.CODE end INVOICELINE_CODE,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE2 else IL.DESCRIPTION end INVOICELINE_DESCRIPTION,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.DOUBLEVALUE3 else IL.PRICE end INVOICELINE_PRICE,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end INVOICELINE_TYPE_ID,\n" +
                    "       (select DESCRIPTION\n" +
                    "          from INVOICELINETYPE_DESC\n" +
                    "         where INVOICELINETYPE_DESC.INVOICELINETYPE_ID =\n" +
                    "               (case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end)\n" +
                    "           and LANGUAGE_ID = ?) INVOICELINETYPE_DESC,\n" +
                    "       NVL((select ILS_D.DESCRIPTION\n" +
                    "             from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS\n" +
                    "            where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID\n" +
                    "              and ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
                    "              and ILS.SUBTYPE = IL.INVOICELINESUBTYPE\n" +
                    "              and ILS_D.LANGUAGE_ID = ?),\n" +
                    "           (select ILS.FACTORYDESCRIPTION\n" +
                    "              from INVOICELINESUBTYPE ILS\n" +
                    "             where ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
                    "               and ILS.SUBTYPE = IL.INVOICELINESUBTYPE)) INVOICELINE_SUB_TYPE_DESC,\n" +
                    (hasUNFCUSTOM ? "(select REBILLADJUSTMENT\n" +
                            "          from INVOICELINETYPE ILT\n" +
                            "         where ILT.INVOICELINETYPE_ID =\n" +
                            "               (case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE10 else IL.INVOICELINETYPE_ID end)) INVOICELINETYPE_REBILLADJUSTMENT,\n" : "") +
                    "       IL.LINENUMBER,\n" +
                    "       case when RT.INVOICELINE_ID is null then (select ILT.INCLUDEINMINIMUMCALC from INVOICELINETYPE ILT where ILT.INVOICELINETYPE_ID = RT.NUMBERVALUE10) else IL.SUBJECTTOMINIMUM end SUBJ_TO_MIN,\n" +
                    "       (select count(1) from INVOICELINE IL where IL.INVOICEHEADER_ID = RT.INVOICEHEADER_ID and IL.INVOICELINETYPE_ID = 17 ) MIN_INV_AMT_LINKED_TO_IH,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE1 else IL.BILLEDQTY end INVOICELINE_BILLED_QTY,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.DOUBLEVALUE1 else IL.AMOUNT end INVOICELINE_AMOUNT,\n" +
                    "       case when RT.INVOICELINE_ID is null then 'Y' else IL.EXTEND end INVOICELINE_EXTEND,\n" +
                    "       case when RT.INVOICELINE_ID is null then WI.PRODUCT_ID else ILP.PRODUCT_LINK_ID end INVOICELINE_PRODUCT_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then WI.SIZEDEFINITION_ID else ILP.SIZEDEFINITION_LINK_ID end SIZEDEFINITION_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then SD.CODE else ILP.SIZECODE end SIZE_CODE,\n" +
                    "       (select DESCRIPTION\n" +
                    "          from SIZEDEFINITION_DESC\n" +
                    "         where SIZEDEFINITION_DESC.SIZEDEFINITION_ID =\n" +
                    "               (case when RT.INVOICELINE_ID is null then WI.SIZEDEFINITION_ID else ILP.SIZEDEFINITION_LINK_ID end)\n" +
                    "           and LANGUAGE_ID = ?) SIZE_DESC,\n" +
                    "       case when RT.INVOICELINE_ID is null then WI.FINISHINGMETHOD_ID else ILP.FINISHINGMETHOD_ID end FINISHINGM_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then FM.CODE else ILP.FINISHINGMETHODCODE end FINISHINGM_CODE,\n" +
                    "       (select DESCRIPTION\n" +
                    "          from FINISHINGMETHOD_DESC\n" +
                    "         where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n" +
                    "               (case when RT.INVOICELINE_ID is null then WI.FINISHINGMETHOD_ID else ILP.FINISHINGMETHOD_ID end)\n" +
                    "           and LANGUAGE_ID = ?) FINISHINGM_DESC,\n" +
                    "       case when RT.INVOICELINE_ID is null then WI.WEAREREMPLOYMENT_ID else ILP.WEAREREMPLOYMENT_LINK_ID end WEAREREMPL_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.WEARER_ID else (select WE.WEARER_ID from WEAREREMPLOYMENT WE" +
                    "          where WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID) end WEARER_ID,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.STRINGVALUE3 else nvl(ILP.WEARERNAME, " + salesWearerName + ") end WEARER_NAME,\n" +
                    "       case when RT.INVOICELINE_ID is null then W.WEARERNUMBER else ILP.WEARERNUMBER end WEARER_NUMBER,\n" +
                    "       case when RT.INVOICELINE_ID is null then RT.NUMBERVALUE2 else ILP.DELIVEREDQTY end DELIVER_QTY,\n" +
                    "       case when RT.INVOICELINE_ID is null then NVL(" + getSQLForBillingMethod("SD.SIZEDEFINITION_ID") + ", " +
                    getSQLForBillingMethod("(select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')") +
                    ") else ILP.BILLINGMETHOD end BILLING_METHOD,\n" +
                    "       case when RT.INVOICELINE_ID is null then null else ILV.PERCENTAGE end INVOICE_LINE_PERCENTAGE,\n" +
                    "       RT.WEARERINVENTORY_ID,\n" +
                    "       RT.SYSTEMUSER_ID,\n" +
                    "       RT.TIMESTAMP,\n" +
                    "       RT.NUMBERVALUE6,\n" +
                    "       RT.NUMBERVALUE9,\n" +
                    "       RT.NUMBERVALUE10,\n" +
                    "       RT.PROCESSEDSTATUS,\n" +
                    "       RT.PROCESSERRORMESSAGE\n" +
                    "   from ROUTETRANSACTION RT\n" +
                    "  left outer join REASONCODE RCODE\n" +
                    "    on RT.REASONCODE_ID = RCODE.REASONCODE_ID\n" +
                    "  join ROUTETRANSACTIONTYPE RTT\n" +
                    "    on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n" +
                    "  join STOP S\n" +
                    "    on RT.STOP_ID = S.STOP_ID\n" +
                    "  join CUSTOMER C\n" +
                    "    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                    "  left outer join DELIVERYPOINT DP\n" +
                    "    on S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
                    "  left outer join INVOICELINE IL\n" +
                    "    on RT.INVOICELINE_ID = IL.INVOICELINE_ID\n" +
                    "  left outer join INVOICELINEPRODUCT ILP\n" +
                    "    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
                    "  left outer join INVOICELINEVARIOUS ILV\n" +
                    "    on IL.INVOICELINE_ID = ILV.INVOICELINE_ID\n" +
                    "  left outer join WEARER W\n" +
                    "    on RT.WEARER_ID = W.WEARER_ID\n" +
                    "  left outer join WEARERINVENTORY WI\n" +
                    "    on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" +
                    "  left outer join SIZEDEFINITION SD\n" +
                    "    on WI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                    "  left outer join FINISHINGMETHOD FM\n" +
                    "    on WI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
                    " where RTT.ROUTETRANSACTIONCATEGORY_ID = 1 " +
                    " and RT.ROUTETRANSACTIONTYPE_ID != 707";

            // getAndRemoveCondition takes the flag out of the criteria, so it is not passed on to
            // getSQLWhere with the real column conditions. The flag's value must be a Boolean, or
            // the cast fails. For an unlinked transaction IL.INVOICELINETYPE_ID is NULL, and "<>
            // 16" then gives unknown, so the OR on RT.INVOICELINE_ID is what keeps those rows.
            SelectionCriteria.ConditionObject co = conditions.getAndRemoveCondition("showAdjustedSpecialChargeLines");
            if (co == null || !((Boolean) co.getValue())) {
                // unless requested, adjustments of special charge lines (type 16) are left out
                sqlStatement = sqlStatement.concat(" and (IL.INVOICELINETYPE_ID <> 16 or RT.INVOICELINE_ID is null) ");
            }
            co = conditions.getAndRemoveCondition("showAdjustedTaxLines");
            // AND binds tighter than OR here. A row passes when its line is not a tax line (type
            // 18), or when it has no linked line and its NUMBERVALUE6 is NULL or not 18.
            // updateRouteTransactionsForDeletedInvoiceTaxLines writes 18 into that column.
            if (co == null || !((Boolean) co.getValue())) {
                // unless requested, adjustments of tax lines (type 18) are left out
                sqlStatement = sqlStatement.concat(" and (IL.INVOICELINETYPE_ID <> 18 or  RT.INVOICELINE_ID is null and " +
                        " (RT.NUMBERVALUE6 is null or RT.NUMBERVALUE6 <> 18))");
            }
            // Only a flag that is present and true adds the filter on approval status 0; when the
            // flag is absent or false, rows of every approval status are shown.
            co = conditions.getAndRemoveCondition("showPendingAdjustmentsOnly");
            if (co != null && ((Boolean) co.getValue())) {
                // only transactions with approval status 0 are returned
                sqlStatement = sqlStatement.concat(" and RT.APPROVALSTATUS = 0  ");
            }
            // The remaining conditions are appended after the fixed filters, and their
            // placeholders follow the six language placeholders of the select list.
            String sqlWhere = getSQLWhere(conditions);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // Rows are ordered by stop number, then invoice number, then device transaction id, so
            // each stop's adjustments are grouped per invoice.
            sqlStatement += " order by S.STOPNUMBER, INV_NUM, RT.DEVICETRANSACTION_ID ";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);

            // Six placeholders in the select list take the session language, in text order. They
            // are the type description, the reason code description, the line type, line subtype,
            // size and finishing method descriptions. All six precede any WHERE placeholder, so
            // the criteria are bound from index 7.
            for (int i = 0; i < 6; i++) {
                stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, conditions);
            }
            rs = stmt.executeQuery();
            int idx = 1;
            RouteTransaction rt = null;
            ret = new ArrayList<>();
            InvoiceLine invoiceline = null;
            InvoiceLineProduct invoicelineP = null;
            InvoiceLineVarious invoicelineV = null;
            // Each row is read strictly by position. Every branch that does not read a field
            // advances idx by the number of columns it passes over, so all paths reach
            // WEARERINVENTORY_ID at the same index.
            while (rs.next()) {
                idx = 1;
                rt = new RouteTransaction(rs.getLong(idx++));
                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
                rt.getRouteTransactionType().setDescription(rs.getString(idx++));
                rt.getRouteTransactionType().setApproveManually_YN("Y".equals(rs.getString(idx++)));
                rt.setApprovalStatus(rs.getInt(idx++));
                // The approval status as loaded is also kept as the old approval status, so
                // callers hold the original value next to any value they change later.
                rt.setOldApprovalStatus(rt.getApprovalStatus());
                long mobileDeviceId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setMobileDevice(new MobileDevice(mobileDeviceId));
                }
                // The invoice header stub is built even when INVOICEHEADER_ID is NULL; in that
                // case its id is 0.
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setInvoiceType(rs.getInt(idx++));
                long reasonCodeId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setAdjustmentReason((new ReasonCode(reasonCodeId)));
                }
                ih.setInvoiceDate(rs.getDate(idx++));
                // The RouteControl is created first and dropped again if the column was NULL; the
                // wasNull below still refers to that same column.
                ih.setRouteControl(new RouteControl(rs.getLong(idx++)));
                if (rs.wasNull()) ih.setRouteControl(null);
                // Only the amount decimals of the currency are filled; the currency object has no
                // id.
                ih.setCurrency(new Currency());
                ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                rt.setInvoiceHeader(ih);
                rt.setStringValue10(rs.getString(idx++));
                // The SQL turns a missing INVOICEHEADEREXTRAINFO row into 'N', so the flag is
                // false for invoices without extra info.
                rt.setLockAndAutoSettleOnRA(("Y".equals(rs.getString(idx++))));
                // The description column holds the localized type text, with the factory
                // description as fallback. It is added as a description object for the session
                // language, while the plain description set above holds the factory text.
                rt.getRouteTransactionType().addDescription(
                        new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                rt.setStop(new Stop(rs.getLong(idx++)));
                rt.getStop().setStopNumber(rs.getInt(idx++));
                rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
                rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
                rt.getStop().getCustomer().setName(rs.getString(idx++));
                rt.getStop().getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
                // The header and the transaction share the same Stop and Customer objects, so a
                // change to one is seen through the other.
                rt.getInvoiceHeader().setCustomer(rt.getStop().getCustomer());
                rt.getInvoiceHeader().setStop(rt.getStop());
                // REASONCODE_ID, CODE and REASONCODE_DESC form a block of three columns. A NULL id
                // leaves the reason code unset and skips the other two with idx += 2.
                long reasonCodeID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setReasonCode(new ReasonCode(reasonCodeID));
                    rt.getReasonCode().setCode(rs.getString(idx++));
                    rt.getReasonCode().addDescription(
                            new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                } else {
                    idx += 2;
                }
                // DELIVERYPOINT_ID, CODE and DESCRIPTION form a block of three; a NULL id skips
                // the other two, and the stop keeps no delivery point.
                long deliveryPointID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
                    rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
                } else {
                    idx += 2;
                }
                // The adjustment quantity, delivered quantity, amount and the original amount and
                // quantities go back into the same generic fields they were selected from.
                rt.setNumberValue1(rs.getLong(idx++));
                rt.setNumberValue2(rs.getLong(idx++));
                rt.setDoubleValue1(rs.getDouble(idx++));
                rt.setDoubleValue11(rs.getDouble(idx++));
                rt.setNumberValue11(rs.getLong(idx++));
                rt.setNumberValue12(rs.getLong(idx++));
                // INVOICELINEPRODUCT_ID is -1 for an unlinked transaction and NULL when the linked
                // line has no product row, so any non-NULL value makes a product line. For
                // example, an unlinked adjustment becomes InvoiceLineProduct(-1).
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    invoicelineP = new InvoiceLineProduct(id);
                    invoiceline = invoicelineP;
                }
                // INVOICELINEVARIOUS_ID is -1 for an unlinked transaction, which the "id > -1"
                // test leaves out, and the line id when the linked line is a various line. That
                // various line then takes the place of the product candidate.
                id = rs.getLong(idx++);
                if (!rs.wasNull() && id > -1) {
                    invoicelineV = new InvoiceLineVarious(id);
                    invoiceline = invoicelineV;
                }
                rt.setInvoiceLine(invoiceline);
                rt.getInvoiceLine().setCode(rs.getString(idx++));
                rt.getInvoiceLine().setDescription(rs.getString(idx++));
                // A NULL price is stored as -999.0, which keeps it apart from a real price of 0.
                double price = rs.getDouble(idx++);
                if (rs.wasNull()) {
                    rt.getInvoiceLine().setPrice(-999.0);
                } else {
                    rt.getInvoiceLine().setPrice(price);
                }
                rt.getInvoiceLine().setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                // The same description text goes into a DescriptionObject for the session language
                // and into the line type's plain description.
                String description = rs.getString(idx++);
                rt.getInvoiceLine().getInvoiceLineType()
                        .addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), description));
                invoiceline.getInvoiceLineType().setDescription(description);
                invoiceline.setInvoicelineSubTypeDescription(rs.getString(idx++));
                // The column exists only when UNFCUSTOM is installed, so it is read under the same
                // test that added it to the SQL.
                if (hasUNFCUSTOM) {
                    invoiceline.getInvoiceLineType().setRebillAdjustment(("Y".equals(rs.getString(idx++))));
                }
                // LINENUMBER is NULL only when no invoice line was joined, so wasNull here records
                // whether the transaction is linked to an existing line.
                invoiceline.setLineNumber(rs.getInt(idx++));
                rt.setRouteTransactionLinkedToExistingInvoiceLine(!rs.wasNull());
                // For an unlinked transaction, subject-to-minimum comes from the
                // INCLUDEINMINIMUMCALC flag of the line type stored in NUMBERVALUE10.
                rt.getInvoiceLine().setSubjectToMinimum(("Y".equals(rs.getString(idx++))));
                // MIN_INV_AMT_LINKED_TO_IH counts the header's lines of type 17; any count above 0
                // sets the flag.
                rt.setInvoiceHasMinInvLinesLinked(rs.getInt(idx++) > 0);
                rt.getInvoiceLine().setBilledQty(rs.getInt(idx++));
                rt.getInvoiceLine().setAmount(rs.getDouble(idx++));
                rt.getInvoiceLine().setExtend(("Y".equals(rs.getString(idx++))));
                // Product lines, including the unlinked -1 stub, read the thirteen product columns
                // and then skip the percentage. A various line skips the same thirteen with idx +=
                // 13 and reads only the percentage. Both paths use 14 columns and end on
                // WEARERINVENTORY_ID.
                if (invoiceline instanceof InvoiceLineProduct || invoiceline.getID() == -1) {
                    long idProduct = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setProduct(null);
                    } else
                        ((InvoiceLineProduct) invoiceline).setProduct(new Product(idProduct));

                    // Size and finishing method are each a block of id, code and description; a
                    // NULL id leaves the reference null and skips two columns.
                    long idSizeDefinition = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setSizeDefinition(null);
                        idx += 2;
                    } else {
                        ((InvoiceLineProduct) invoiceline).setSizeDefinition((new SizeDefinition(idSizeDefinition)));
                        ((InvoiceLineProduct) invoiceline).getSizeDefinition().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) invoiceline).getSizeDefinition().addDescription(
                                new DescriptionObject('X', this.getSession().getCurrentLanguage(),
                                        rs.getString(idx++)));
                    }

                    long idFinMeth = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setFinishingMethod(null);
                        idx += 2;
                    } else {
                        ((InvoiceLineProduct) invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
                        ((InvoiceLineProduct) invoiceline).getFinishingMethod().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) invoiceline).getFinishingMethod().addDescription(
                                new DescriptionObject('X', this.getSession().getCurrentLanguage(),
                                        rs.getString(idx++)));
                    }

                    // Without a wearer employment only WEARER_NAME is used, as the sales wearer
                    // name, and WEARER_ID before it and WEARER_NUMBER after it are skipped. With
                    // an employment the three columns fill the employment's wearer.
                    long idWearerEmp = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setWearerEmployment(null);
                        idx += 1;
                        ((InvoiceLineProduct) invoiceline).setSalesWearerName(rs.getString(idx++));
                        idx += 1;
                    } else {
                        ((InvoiceLineProduct) invoiceline).setWearerEmployment((new WearerEmployment(idWearerEmp)));
                        ((InvoiceLineProduct) invoiceline).getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                        ((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                        ((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                    }
                    ((InvoiceLineProduct) invoiceline).setDeliveredQty(rs.getDouble(idx++));
                    ((InvoiceLineProduct) invoiceline).setBillingMethod(rs.getInt(idx++));
                    // This skips INVOICE_LINE_PERCENTAGE, which only a various line uses.
                    idx += 1;
                } else if (invoiceline instanceof InvoiceLineVarious) {
                    idx += 13;
                    ((InvoiceLineVarious) invoiceline).setPercentage(rs.getDouble(idx++));
                }
                // The wearer inventory stub is set only when the transaction has one.
                long wearerInventoryId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    rt.setWearerInventory(null);
                } else {
                    rt.setWearerInventory((new WearerInventory(wearerInventoryId)));
                }
                rt.setSystemUserID(rs.getLong(idx++));
                rt.setTimestamp(rs.getTimestamp(idx++));
                rt.setNumberValue6(rs.getLong(idx++));
                rt.setNumberValue9(rs.getLong(idx++));
                rt.setNumberValue10(rs.getLong(idx++));
                rt.setProcessStatus(rs.getInt(idx++));
                // PROCESSERRORMESSAGE is the last column, so idx is not advanced.
                rt.setProcessErrorMessage(rs.getString(idx));
                ret.add(rt);
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return ret;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

	/**
	 * Loads the order transactions of one route control for the check-in screen, with wearer,
	 * inventory, product list and emblem data and optionally the old and new rent prices. Only two
	 * criteria entries are used. ROUTECONTROL_ID is removed and bound inside the RTINFO block.
	 * calculatePLPCPrices is read and left in the criteria. No further WHERE text is built from
	 * the criteria. Runtime exceptions, including the IllegalArgumentException for empty criteria,
	 * are rethrown; checked ones are handled and the rows read so far are returned.
	 */
	public ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		ArrayList<RouteTransaction> ret = new ArrayList<RouteTransaction>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The price helper is fetched once before the loop, so every row's price lookups share it.
		final PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		try {
			if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
				throw new IllegalArgumentException("Method should be called with at least on selection!!!");
			}
			con = Transaction.getConnection();
			// It stays -1 when the criteria carry no route control, and -1 is then bound to the
			// RTINFO filter on RT.ROUTECONTROL_ID.
			long routeControlID = -1;
			SelectionCriteria.ConditionObject co = conditions.getConditionForField("ROUTECONTROL_ID");
			if (co != null) {
				// The condition value must be a Long, or the cast fails before any SQL runs.
				routeControlID = (Long) co.getValue();
				conditions.removeCondition(co);
			}

			// calculatePLPCPrices is read but left in the criteria. Since no generic WHERE is
			// built here, that entry and any other leftover entry do not affect the query.
			co = conditions.getConditionForField("calculatePLPCPrices");
			boolean calculatePLPCPrices = false;
			if (co != null) {
				calculatePLPCPrices = (Boolean) co.getValue();
			}

			// The price columns exist only when calculatePLPCPrices is true, and every read below
			// tests the same flag, so the positions stay aligned.
			String sqlStatement = sqlForOrderTransactionForCheckInScreen(calculatePLPCPrices);
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);

			// The 21 type ids fill the IN list that getParams(21) wrote into RTINFO, in the order
			// 300 to 314, 350, 801, 805, 806, 807 and then 360. Adding a type means changing both
			// the count and this list.
			stmt.setInt(index++, 300);
			stmt.setInt(index++, 301);
			stmt.setInt(index++, 302);
			stmt.setInt(index++, 303);
			stmt.setInt(index++, 304);
			stmt.setInt(index++, 305);
			stmt.setInt(index++, 306);
			stmt.setInt(index++, 307);
			stmt.setInt(index++, 308);
			stmt.setInt(index++, 309);
			stmt.setInt(index++, 310);
			stmt.setInt(index++, 311);
			stmt.setInt(index++, 312);
			stmt.setInt(index++, 313);
			stmt.setInt(index++, 314);
			stmt.setInt(index++, 350);
			stmt.setInt(index++, 801);
			stmt.setInt(index++, 805);
			stmt.setInt(index++, 806);
			stmt.setInt(index++, 807);

			stmt.setInt(index++, 360);

			// The route control placeholder follows the IN list inside RTINFO and comes before
			// every placeholder of the main select.
			stmt.setLong(index++, routeControlID);
			// These are the language placeholders of the main select, in text order. They cover
			// the type and reason code descriptions, the inventory's product and size
			// descriptions, two product, two size and two finishing method descriptions for the
			// new entry, and the quality grade description.
			for (int i = 0; i < 11; i++) { // 11 occurrences of current language
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			}
			rs = stmt.executeQuery();
			RouteTransaction rt = null;
			while (rs.next()) {
				int idx = 1;
				// Column 1 is the transaction id. The old product list block has five columns:
				// OLDPLPC_ID, its product id, merchandise type, billing method and minimum
				// turnaround. It gains OLDRENTPRICE when prices are calculated, which is why the
				// skip below is 5 or 6.
				rt = new RouteTransaction(rs.getLong(idx++));
				if (!rs.wasNull()) { // There is an oldPlpc
					rt.setOldPlpc(new ProductListPerCustomer(rs.getLong(idx++)));
					rt.getOldPlpc().setProduct(new Product(rs.getLong(idx++)));
					rt.getOldPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++));
					rt.getOldPlpc().setBillingMethod(rs.getInt(idx++));
					rt.getOldPlpc().setMinimumTurnAround(rs.getDouble(idx++));
					if (calculatePLPCPrices) {
						rt.setOldProductPrice(rs.getDouble(idx++));
					}
				} else { // No oldPlpc
					rt.setOldPlpc(null);
					rt.setOldProductPrice(0);
					idx += calculatePLPCPrices ? 6 : 5;
				}
				// The type id, then the localized type description, which the SQL falls back to
				// the factory description for.
				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				rt.setApprovalStatus(rs.getInt(idx++));
				rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				// A NULL STOP_ID leaves the stop null and skips STOPNUMBER, keeping the customer
				// columns in place.
				long stopID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setStop(new Stop(stopID));
					rt.getStop().setStopNumber(rs.getInt(idx++));
				} else {
					rt.setStop(null);
					idx++; // Stop Number
				}
				// CUSTOMER_ID comes from the stop's customer or, when there is no stop, from the
				// transaction's own customer link, as RTINFO computes with coalesce.
				long customerID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setCustomerLink(new CustomerLink(customerID));
					rt.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
					rt.getCustomerLink().setName(rs.getString(idx++));
				} else {
					rt.setCustomerLink(null);
					idx += 2; // Skip CustomerNumber and Name
				}
				// The stop gets a Customer only when both ids are positive; getLong gave 0 for the
				// NULL cases above, so a missing stop never receives one.
				if (!(stopID <= 0 || customerID <= 0)) {
					rt.getStop().setCustomer(new Customer(customerID));
				}
				// A ReasonCode object is created for every row, with id 0 when the transaction has
				// none.
				rt.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				rt.getReasonCode().setCode(rs.getString(idx++));
				rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				// Delivery point data is kept only when there is a stop to hold it; otherwise its
				// code and description are skipped.
				long deliveryPointID = rs.getLong(idx++);
				if (!rs.wasNull() && rt.getStop() != null) {
					rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
					rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				// A transaction without a wearer still gets an empty Wearer, so the name and
				// number fields below always have a target. For type 300, WEARERNUMBER comes from
				// NUMBERVALUE7 instead of the wearer table.
				long wearerID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setWearer(new Wearer(wearerID));
				} else {
					rt.setWearer(new Wearer());
				}
				rt.getWearer().setWearerNumber(rs.getLong(idx++));
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setNumberValue2(rs.getLong(idx++));
				// Only a positive NUMBERVALUE1 triggers the lookup. Unlike
				// getRouteTransactionLineFromRS, a failed template load here is not caught locally
				// and ends the whole read through the outer catch.
				if (rt.getRouteTransactionType().getID() == 314L && rt.getNumberValue1() > 0) {
					// Emblem route transaction: load the new and, if given, the old emblem template
					rt.setNewEmblemTemplate(new EmblemTemplate(rt.getNumberValue1()));
					final PDEmblemTemplate pdEmblemTemplate = Main.getBean(PDEmblemTemplate.class);
					if (rt.getNumberValue2() > 0) {
						rt.setOldEmblemTemplate(new EmblemTemplate(rt.getNumberValue2()));
						pdEmblemTemplate.loadInfo(rt.getOldEmblemTemplate());
					}
					pdEmblemTemplate.loadInfo(rt.getNewEmblemTemplate());
					// Both values are zeroed once the templates hold the ids, so QTYEDITABLE and
					// CHGEDITABLE read as 0 on a type 314 row.
					rt.setNumberValue1(0);
					rt.setNumberValue2(0);
				}
				// NEWRENTPRICE sits between CHGEDITABLE and the inventory block only in the priced
				// variant of the SQL.
				if (calculatePLPCPrices) {
					rt.setNewProductPrice(rs.getDouble(idx++));
				}
				// The inventory block is WIID plus eight columns: changes per week, circulating
				// inventory, product id, code and description, and size id, code and description.
				// Without an inventory an empty WearerInventory is set and the eight are skipped.
				// For type 302 the id comes from RTINFO's lookup instead of the transaction.
				long wearerInventoryId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setWearerInventory(new WearerInventory(wearerInventoryId));
					rt.getWearerInventory().setChangesPerWeek(rs.getInt(idx++));
					rt.getWearerInventory().setCircInventory(rs.getInt(idx++));
					long productId = rs.getLong(idx++);
					// A product id of 0 covers a NULL product; its code and description are then
					// skipped.
					if (productId > 0L) {
						rt.getWearerInventory().setProduct(new Product(productId));
						rt.getWearerInventory().getProduct().setCode(rs.getString(idx++));
						DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
						rt.getWearerInventory().getProduct().addDescription(descriptionObject);
					} else {
						idx++;
						idx++;
					}
					// The size block works like the product block: a size id of 0 leaves the size
					// unset and skips its code and description.
					long sizeDefinitionId = rs.getLong(idx++);
					if (sizeDefinitionId > 0L) {
						rt.getWearerInventory().setSizeDefinition(new SizeDefinition(sizeDefinitionId));
						rt.getWearerInventory().getSizeDefinition().setCode(rs.getString(idx++));
						DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(),
								rs.getString(idx++));
						rt.getWearerInventory().getSizeDefinition().addDescription(descriptionObject);
					} else {
						idx++;
						idx++;
					}
				} else {
					rt.setWearerInventory(new WearerInventory());
					idx += 8;
				}
				// EMBLEMTEMPLATE_ID comes from RTINFO: NUMBERVALUE1 for type 314 and NUMBERVALUE6
				// for every other type. Types 306 and 307 never keep it, so their emblem code and
				// description are skipped further down.
				long id = rs.getLong(idx++);
				if (!rs.wasNull() && rt.getRouteTransactionType().getID() != 307L
						&& rt.getRouteTransactionType().getID() != 306L) {
					rt.getWearerInventory().setEmblemTemplate(new EmblemTemplate(id));
				} else {
					rt.getWearerInventory().setEmblemTemplate(null);
				}
				// ADJAMT and BASEAMT are returned in DOUBLEVALUE1 and DOUBLEVALUE2.
				rt.setDoubleValue1(rs.getDouble(idx++));
				rt.setDoubleValue2(rs.getDouble(idx++));

				// For type 300 the wearer names, remark and employee number come from STRINGVALUE1
				// to STRINGVALUE5 and STRINGVALUE8 of the transaction, otherwise from the wearer
				// row. Type 302 takes only its remark from STRINGVALUE5.
				rt.getWearer().setFullName(rs.getString(idx++));
				rt.getWearer().setEmblemName(rs.getString(idx++));
				rt.getWearer().setSearchName(rs.getString(idx++));
				rt.getWearer().setFirstName(rs.getString(idx++));
				rt.getWearer().setRemark(rs.getString(idx++));
				rt.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
				rt.setNumberValue9(rs.getLong(idx++));
				// Only the first character of SEX is kept; a NULL leaves the wearer's sex unset.
				String wearerSex = rs.getString(idx++);
				if (!rs.wasNull()) {
					rt.getWearer().setSex(wearerSex.charAt(0));
				}
				rt.getWearer().setMyGender(rs.getString(idx++));
				// STRINGVALUE6 and STRINGVALUE7 are selected as the work order reference and
				// remark and kept in the same generic fields.
				rt.setStringValue6(rs.getString(idx++));
				rt.setStringValue7(rs.getString(idx++));
				// A wearer employment is always built, with its locker and function, and becomes
				// the wearer's only employment. For types 300 and 302, bank and locker come from
				// STRINGVALUE9 and STRINGVALUE10. For type 300 the function comes from the id in
				// NUMBERVALUE10.
				id = rs.getLong(idx++); // wearer employment
				WearerEmployment we = null;
				if (!rs.wasNull()) {
					we = new WearerEmployment(id);
				} else {
					we = new WearerEmployment();
				}
				we.setLocker(new Locker());
				we.getLocker().setBank(rs.getString(idx++));
				we.getLocker().setLocker(rs.getString(idx++));
				we.setWearerFunction(new WearerFunction());
				we.getWearerFunction().setDescription(rs.getString(idx++));
				rt.getWearer().setWearerEmployments(new ArrayList<WearerEmployment>());
				rt.getWearer().getWearerEmployments().add(we);
				// The emblem code and description are stored only when the template was kept
				// above; otherwise both columns are skipped.
				if (rt.getWearerInventory().getEmblemTemplate() != null) {
					rt.getWearerInventory().getEmblemTemplate().setCode(rs.getString(idx++));
					rt.getWearerInventory().getEmblemTemplate().setDescription(rs.getString(idx++));
				} else {
					idx++; // emblemTemplate Code
					idx++; // emblemTemplate Description
				}
				// This is the new product list block: id, minimum turnaround, straight even
				// exchange flag, delayed even exchange, and its delivery scheme id. A missing or
				// non-positive id gives an empty ProductListPerCustomer and skips four columns, so
				// determineFrequency always receives a PLPC.
				id = rs.getLong(idx++);
				if (!rs.wasNull() && id > 0) {
					rt.setPlpc(new ProductListPerCustomer(id));
					rt.getPlpc().setMinimumTurnAround(rs.getDouble(idx++));
					rt.getPlpc().setStraightEvenExchange("Y".equalsIgnoreCase(rs.getString(idx++)));
					rt.getPlpc().setDelayedEvenExchange(rs.getInt(idx++));
					rt.getPlpc().setDeeDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
				} else {
					rt.setPlpc(new ProductListPerCustomer());
					idx += 4;
				}
				// The PLPC product takes NUMBERVALUE3 first and falls back to the inventory's
				// product. For type 350 the code and description are read, to keep the position,
				// but not stored on the product.
				id = rs.getLong(idx++); // PLPC Product
				if (!rs.wasNull() && id > 0) {
					rt.getPlpc().setProduct(new Product(id));
					String productCode = rs.getString(idx++);
					if (rt.getRouteTransactionType().getID() != 350L) {
						rt.getPlpc().getProduct().setCode(productCode);
					}
					rt.getPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++));
					DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
					if (rt.getRouteTransactionType().getID() != 350L) {
						rt.getPlpc().getProduct().addDescription(descriptionObject);
					}
				} else {
					rt.getPlpc().setProduct(new Product());
					idx += 3;
				}
				// When a size is present, the PLPC's product and size also replace those of the
				// wearer inventory, overriding the values read from WINV above. determineFrequency
				// then works on these.
				id = rs.getLong(idx++); // PLPC Size Definition
				if (!rs.wasNull() && id > 0) {
					rt.getPlpc().setSizeDefinition(new SizeDefinition(id));
					rt.getPlpc().getSizeDefinition().setCode(rs.getString(idx++));
					rt.getPlpc().getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					rt.getWearerInventory().setProduct(rt.getPlpc().getProduct());
					rt.getWearerInventory().setSizeDefinition(rt.getPlpc().getSizeDefinition());
				} else {
					rt.getPlpc().setSizeDefinition(new SizeDefinition());
					idx += 2;
				}
				// A finishing method sets the changes-per-week flag from NUMBERVALUE2 being
				// non-zero and ties the PLPC to the customer of the customer link. It is also
				// copied to the inventory. This branch dereferences getCustomerLink, so the row
				// needs a customer there.
				id = rs.getLong(idx++); // PLPC Finishing Method
				if (!rs.wasNull()) {
					rt.getPlpc().setFinishingMethod(new FinishingMethod(id));
					rt.getPlpc().getFinishingMethod().setCode(rs.getString(idx++));
					rt.getPlpc().getFinishingMethod()
							.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					rt.getPlpc().setChangesPerWeek(rt.getNumberValue2() != 0);
					rt.getPlpc().setCustomer(rt.getCustomerLink().getCustomer());
					rt.getWearerInventory().setFinishingMethod(rt.getPlpc().getFinishingMethod());
				} else {
					rt.getPlpc().setFinishingMethod(new FinishingMethod());
					idx += 2;
				}
				// The audit and processing columns follow in select order, read into the matching
				// fields.
				rt.setCreationSystemUserID(rs.getLong(idx++));
				rt.setPdaCreationTimestamp(rs.getObject(idx++, LocalDateTime.class));
				rt.setImportedTimestamp(rs.getObject(idx++, LocalDateTime.class));
				rt.setApprovedBySystemUserID(rs.getLong(idx++));
				rt.setApprovalTimestamp(rs.getObject(idx++, LocalDateTime.class));
				rt.setSystemUserID(rs.getLong(idx++));
				rt.setTimestamp(rs.getTimestamp(idx++));
				rt.setProcessedBySystemUserID(rs.getLong(idx++));
				rt.setProcessedTimestamp(rs.getObject(idx++, LocalDateTime.class));
				rt.setProcessStatus(rs.getInt(idx++));
				rt.setProcessErrorMessage(rs.getString(idx++));
				rt.setWorkOrderNumber(rs.getLong(idx++));
				// DOUBLEVALUE3 holds the id that QUALITYGRADE_DESC is matched on; the description
				// is read only when the value is positive. STRINGVALUE1 and NUMBERVALUE11 at the
				// end of the select list are not read.
				rt.setDoubleValue3(rs.getDouble(idx++));
				if (rt.getDoubleValue3() > 0) {
					rt.setQualityGradeDesc(rs.getString(idx));
				}
				// The frequency is computed from the PLPC and inventory filled above, so it has to
				// come after them.
				int freq = determineFrequency(rt);
				rt.setFrequency(freq);
				if (calculatePLPCPrices) {
					// Get default rental price
					GenericPrice rentPrice = pricesPDHelper.findPrice(2, rt.getPlpc(), Date.valueOf(LocalDate.now()), false);
					// When findPrice with first argument 2 finds nothing for today,
					// findChangesPerWeekPrice is asked with first argument 4. It uses NUMBERVALUE2
					// as changes per week and the PLPC's customer, product, size and finishing
					// method ids, which come from empty objects when the row had none.
					if (rentPrice != null) {
						rt.getPlpc().setCurrentPrice(2, rentPrice);
					} else {
						rt.getPlpc().setCurrentPrice(2,
								pricesPDHelper.findChangesPerWeekPrice(4, (int) rt.getNumberValue2(),
										rt.getPlpc().getCustomer().getID(), rt.getPlpc().getProduct().getID(), rt.getPlpc().getSizeDefinition().getID(),
										rt.getPlpc().getFinishingMethod().getID(), Date.valueOf(LocalDate.now()), false, false, false));
					}
				}
				ret.add(rt);
			}
		} catch (RuntimeException re) {
			// Runtime exceptions, including the IllegalArgumentException for empty criteria, are
			// rethrown unchanged; other exceptions are handled and the rows collected so far are
			// returned.
			throw re;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	/**
	 * Returns a scalar subquery for the billing method of the customer's product list entry that
	 * is active now, meaning DATEACTIVE <= sysdate < DATEINACTIVE. It matches the inventory's
	 * product, the joined finishing method and the given size expression, and it refers to the
	 * aliases WI, C and FM, so it only fits queries that define them. The adjustments query uses
	 * it once with the exact size and once, through NVL, with the size coded '*'.
	 */
	private static String getSQLForBillingMethod(String sizeDefinition) {
		return "(select PLPC.BILLINGMETHOD\n" + "        from PRODUCTLISTPERCUSTOMER PLPC\n" + "       where PLPC.PRODUCT_ID = WI.PRODUCT_ID\n"
				+ "         and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" + "         and PLPC.SIZEDEFINITION_ID = " + sizeDefinition
				+ "         and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" + "         and PLPC.DATEINACTIVE > sysdate\n"
				+ "         and PLPC.DATEACTIVE <= sysdate)\n";
	} 
	// Builds the check-in screen query; the old/new rent price columns are only selected when calculatePLPCPrices is set
	private String sqlForOrderTransactionForCheckInScreen(boolean calculatePLPCPrices) 
	{
		// RTINFO selects the transactions of the 21 types on the given route control. For each it
		// works out the emblem template id, the customer id, the stop number and delivery point,
		// and the wearer inventory id. The main select then joins on those values, so the keys the
		// row loop depends on are computed in one place.
		String sql = "with RTINFO as\n"; 
		sql += "(select RT.ROUTETRANSACTION_ID,\n";
		sql += "        case when RT.ROUTETRANSACTIONTYPE_ID = 314 then RT.NUMBERVALUE1\n";
		sql += "        else RT.NUMBERVALUE6\n";
		sql += "        end EMBLTEMPLATE,\n";
		sql += "        coalesce(S.CUSTOMER_LINK_ID, RT.CUSTOMER_LINK_ID) CUSTOMERID,\n";
		sql += "        S.STOPNUMBER, S.DELIVERYPOINT_ID,\n";
		// Type 302 carries no inventory id of its own. RTINFO finds it through the wearer's
		// employment with SEQUENCENUMBER 1 and the product and size in NUMBERVALUE3 and
		// NUMBERVALUE4, and this scalar subquery must match at most one inventory row.
		sql += "        case when RT.ROUTETRANSACTIONTYPE_ID = 302 then\n";
		sql += "            (select WINV.WEARERINVENTORY_ID\n";
		sql += "               from WEARERINVENTORY WINV join WEAREREMPLOYMENT WE on WINV.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n";
		sql += "              where WINV.PRODUCT_ID = RT.NUMBERVALUE3\n";
		sql += "                and WINV.SIZEDEFINITION_ID = RT.NUMBERVALUE4\n";
		sql += "                and WE.WEARER_ID = RT.WEARER_ID\n";
		sql += "                and WE.SEQUENCENUMBER = 1)\n";
		sql += "           else RT.WEARERINVENTORY_ID\n";
		sql += "         end WIID\n";
		sql += "  from ROUTETRANSACTION RT\n";
		sql += "  left outer join STOP S on RT.STOP_ID = S.STOP_ID\n";
		// The getParams(21) count must equal the 21 type values bound in
		// getOrderTransactionsForCheckInScreen.
		sql += "  where RT.ROUTETRANSACTIONTYPE_ID in (";
		sql += getParams(21);
		sql += ")\n";
		// This is the only route control filter of the whole query; every selected row comes
		// through RTINFO.
		sql += "  and RT.ROUTECONTROL_ID = ?)\n";
		sql += "select RT.ROUTETRANSACTION_ID,\n";
		sql += "  RT.OLDPLPC_ID,\n";
		sql += "  OLDPRODUCT.PRODUCT_ID,\n";
		sql += "  OLDPRODUCT.TYPEOFMERCHANDISE,\n";
		sql += "  OLDPLPC.BILLINGMETHOD,\n";
		sql += "  OLDPLPC.MINIMUMTURNAROUND,\n";
		// OLDRENTPRICE calls the database function PACK_PRICE.RENT_PRICE with the old entry's
		// keys, sysdate and the inventory's changes per week. It is NULL when there is no old
		// entry.
		if ( calculatePLPCPrices )
		{
			sql += "case when OLDPLPC.CUSTOMER_ID is not null then\n";
			sql += "    \t\t\t\t\t\t\t\t\t\t\t PACK_PRICE.RENT_PRICE(OLDPLPC.CUSTOMER_ID,\n";
			sql += "                          OLDPLPC.PRODUCT_ID,\n";
			sql += "                          OLDPLPC.SIZEDEFINITION_ID,\n";
			sql += "                          OLDPLPC.FINISHINGMETHOD_ID,\n";
			sql += "                          sysdate,\n";
			sql += "                          WINV.CHANGESPERWEEK)\n";
			sql += "                       else null end OLDRENTPRICE,\n";		
		}
		sql += "  RTT.ROUTETRANSACTIONTYPE_ID,\n";
		sql += "  coalesce((select DESCRIPTION from ROUTETRANSACTIONTYPE_DESC\n";
		sql += "             where ROUTETRANSACTIONTYPE_DESC.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\n";
		sql += "               and LANGUAGE_ID = ?), RTT.FACTORYDESCRIPTION),\n";
		sql += "  RT.APPROVALSTATUS,\n";
		sql += "  RTT.APPROVEMANUALLY_YN,\n";
		sql += "  RT.STOP_ID,\n";
		sql += "  R.STOPNUMBER,\n";
		sql += "  C.CUSTOMER_ID,\n";
		sql += "  C.CUSTOMERNUMBER,\n";
		sql += "  C.NAME,\n";
		sql += "  RT.REASONCODE_ID,\n";
		sql += "  (select RCODE.CODE from REASONCODE RCODE where RCODE.REASONCODE_ID = RT.REASONCODE_ID),\n";
		sql += "  (select DESCRIPTION from REASONCODE_DESC where REASONCODE_DESC.REASONCODE_ID = RT.REASONCODE_ID and LANGUAGE_ID = ?),\n";
		sql += "  DP.DELIVERYPOINT_ID,\n";
		sql += "  DP.CODE,\n";
		sql += "  DP.DESCRIPTION,\n";
		sql += "  W.WEARER_ID,\n";
		// For type 300 the wearer number comes from NUMBERVALUE7 of the transaction rather than
		// the wearer row.
		sql += "  (case when (RT.ROUTETRANSACTIONTYPE_ID = 300) then RT.NUMBERVALUE7\n";
		sql += "  else W.WEARERNUMBER\n";
		sql += "  end) WEARERNUMBER,\n";
		sql += "  RT.NUMBERVALUE1 QTYEDITABLE,\n";
		sql += "  RT.NUMBERVALUE2 CHGEDITABLE,\n";
		// NEWRENTPRICE uses NUMBERVALUE2 as changes per week instead of the inventory's value.
		if ( calculatePLPCPrices )
		{
			sql += "case when NEWPLPC.CUSTOMER_ID is not null then\n";
			sql += "       PACK_PRICE.RENT_PRICE(NEWPLPC.CUSTOMER_ID,\n";
			sql += "                             NEWPLPC.PRODUCT_ID,\n";
			sql += "                             NEWPLPC.SIZEDEFINITION_ID,\n";
			sql += "                             NEWPLPC.FINISHINGMETHOD_ID,\n";
			sql += "                             sysdate,\n";
			sql += "                             RT.NUMBERVALUE2)\n";
			sql += "       else null end NEWRENTPRICE,\n";		
		}
		sql += "  WINV.WEARERINVENTORY_ID,\n";
		sql += "  WINV.CHANGESPERWEEK,\n";
		sql += "  WINV.CIRCINVENTORY,\n";
		sql += "  WINV.PRODUCT_ID,\n";
		sql += "  (select P.CODE from PRODUCT P where P.PRODUCT_ID = WINV.PRODUCT_ID) as PRODUCTCODE,\n";
		sql += "  (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.LANGUAGE_ID = ? and PD.PRODUCT_ID = WINV.PRODUCT_ID) as PRODUCTDESCRIPTION,\n";
		sql += "  WINV.SIZEDEFINITION_ID,\n";
		sql += "  (select S.CODE from SIZEDEFINITION S where S.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID) as SIZECODE,\n";
		sql += "  (select SD.DESCRIPTION from SIZEDEFINITION_DESC SD where SD.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID and SD.LANGUAGE_ID = ?) as SIZEDESCRIPTION,\n";
		// The emblem template id precomputed in RTINFO is joined to EMBLEMTEMPLATE for the code
		// and description read later.
		sql += "  R.EMBLTEMPLATE EMBLEMTEMPLATE_ID,\n";
		sql += "  RT.DOUBLEVALUE1 ADJAMT,\n";
		sql += "  RT.DOUBLEVALUE2 BASEAMT,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE1\n";
		sql += "    else W.FULLNAME\n";
		sql += "    end) WEARERFULLNAME,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE2\n";
		sql += "    else W.EMBLEMNAME\n";
		sql += "   end) WEAREREMBLEMNAME,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE3\n";
		sql += "     else W.SEARCHNAME\n";
		sql += "   end) WEARERSEARCHNAME,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE4\n";
		sql += "     else W.FIRSTNAME\n";
		sql += "   end) WEARERFIRSTNAME,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID in (300,302) then RT.STRINGVALUE5\n";
		sql += "    else W.REMARK\n";
		sql += "   end) WEARERREMARK,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE8\n";
		sql += "    else W.CUSTOMEREMPLOYEENUMBER\n";
		sql += "   end) CUSTOMEREMPLOYEENUMBER,\n";
		sql += "  RT.NUMBERVALUE9,\n";
		sql += "  W.SEX,\n";
		sql += "  W.MYGENDER,\n";
		sql += "  RT.STRINGVALUE6 WORKORDERREF,\n";
		sql += "  RT.STRINGVALUE7 WORKORDERREMARK,\n";
		sql += "  WE.WEAREREMPLOYMENT_ID,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID in (300,302) then RT.STRINGVALUE9\n";
		sql += "    else LO.BANK\n";
		sql += "   end) WEARERBANK,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID in (300,302) then RT.STRINGVALUE10\n";
		sql += "    else LO.LOCKER\n";
		sql += "   end) WEARERLOCKER,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then\n";
		sql += "  \t\t\t(select WFRT.DESCRIPTION from WEARERFUNCTION WFRT where WFRT.WEARERFUNCTION_ID = RT.NUMBERVALUE10)\n";
		sql += "   else (select WF.DESCRIPTION from WEARERFUNCTION WF where WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID)\n";
		sql += "   end) WEARERFUNCTIONDESCRIPTION,\n";
		sql += "   ET.CODE,\n";
		sql += "   ET.DESCRIPTION,\n";
		sql += "   NEWPLPC.PRODUCTLISTPERCUSTOMER_ID,\n";
		sql += "   NEWPLPC.MINIMUMTURNAROUND,\n";
		sql += "   NEWPLPC.STRAIGHTEVENEXCHANGE,\n";
		sql += "   NEWPLPC.DELAYEDEVENEXCHANGE,\n";
		sql += "   NEWPLPC.DEEDELIVERYSCHEME_ID,\n";
		// Product, size and finishing method take the ids the transaction carries in NUMBERVALUE3,
		// 4 and 5 first. They fall back to the inventory joined by the transaction's own
		// WEARERINVENTORY_ID (alias WI), which can differ from the WINV row used for type 302.
		sql += "   coalesce(RT.NUMBERVALUE3, PWI.PRODUCT_ID) PRODUCT_ID,\n";
		sql += "   coalesce(P.CODE, PWI.CODE) PROD_CODE,\n";
		sql += "   coalesce(P.TYPEOFMERCHANDISE, PWI.TYPEOFMERCHANDISE) TOM,\n";
		sql += "   coalesce((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?),\n";
		sql += "   \t\t\t\t(select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = PWI.PRODUCT_ID and PD.LANGUAGE_ID = ?)),\n";
		sql += "   coalesce(RT.NUMBERVALUE4, WI.SIZEDEFINITION_ID) SIZEDEFINITION_ID,\n";
		sql += "   coalesce(SD.CODE, (select SDWI.CODE from SIZEDEFINITION SDWI where SDWI.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID)) SD_CODE,\n";
		sql += "   coalesce((select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?),\n";
		sql += "             (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?)),\n";
		sql += "   coalesce(RT.NUMBERVALUE5, WI.FINISHINGMETHOD_ID) FINISHINGMETHOD_ID,\n";
		sql += "   coalesce(FM.CODE, (select FMWI.CODE from FINISHINGMETHOD FMWI where FMWI.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID)) FM_CODE,\n";
		sql += "   coalesce((select FDD.DESCRIPTION from FINISHINGMETHOD_DESC FDD where FDD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and FDD.LANGUAGE_ID = ?),\n";
		sql += "              (select FDD.DESCRIPTION from FINISHINGMETHOD_DESC FDD where FDD.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID and FDD.LANGUAGE_ID = ?)),\n";
		sql += "   RT.CREATIONSYSTEMUSER_ID,\n";
		sql += "   RT.PDACREATIONTIMESTAMP,\n";
		sql += "   RT.IMPORTEDTIMESTAMP,\n";
		sql += "   RT.APPROVEDBYSYSTEMUSER_ID,\n";
		sql += "   RT.APPROVALTIMESTAMP,\n";
		sql += "   RT.SYSTEMUSER_ID,\n";
		sql += "   RT.TIMESTAMP,\n";
		sql += "   RT.PROCESSEDBYUSER_ID,\n";
		sql += "   RT.PROCESSEDTIMESTAMP,\n";
		sql += "   RT.PROCESSEDSTATUS,\n";
		sql += "   RT.PROCESSERRORMESSAGE,\n";
		sql += "   RT.WORKORDERNUMBER,\n";
		sql += "   RT.DOUBLEVALUE3,\n";
		// The quality grade description is matched on DOUBLEVALUE3 in the session language.
		sql += "   (select QGD.DESCRIPTION from QUALITYGRADE_DESC QGD where QGD.QUALITYGRADE_ID = RT.DOUBLEVALUE3 and QGD.LANGUAGE_ID = ?),\n";
		sql += "   RT.STRINGVALUE1,\n";
		sql += "   RT.NUMBERVALUE11\n";
		// Every join except RTINFO and the transaction type is an outer join, so a row is returned
		// even when its wearer, inventory, product list entries or stop are missing.
		sql += "from ROUTETRANSACTION RT\n"; 
		sql += "join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\n";
		sql += "join RTINFO R on RT.ROUTETRANSACTION_ID = R.ROUTETRANSACTION_ID\n";
		sql += "left outer join CUSTOMER C on C.CUSTOMER_ID = R.CUSTOMERID\n";
		sql += "left outer join WEARER W on RT.WEARER_ID = W.WEARER_ID\n";
		sql += "left outer join WEARERINVENTORY WINV on WINV.WEARERINVENTORY_ID = R.WIID\n";
		sql += "left outer join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WINV.WEAREREMPLOYMENT_ID\n";
		sql += "left outer join LOCKER LO on LO.LOCKER_ID = WE.LOCKER_ID\n";
		sql += "left outer join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = R.EMBLTEMPLATE\n";
		sql += "left outer join PRODUCTLISTPERCUSTOMER NEWPLPC on NEWPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.PLPC_ID\n";
		sql += "left outer join PRODUCTLISTPERCUSTOMER OLDPLPC on OLDPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.OLDPLPC_ID\n";
		sql += "left outer join PRODUCT OLDPRODUCT on OLDPRODUCT.PRODUCT_ID = OLDPLPC.PRODUCT_ID\n";
		sql += "left outer join DELIVERYPOINT DP on R.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n";
		sql += "left outer join PRODUCT P on P.PRODUCT_ID = RT.NUMBERVALUE3\n";
		sql += "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = RT.NUMBERVALUE4\n";
		sql += "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = RT.NUMBERVALUE5\n";
		sql += "left outer join WEARERINVENTORY WI on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n";
		sql += "left outer join PRODUCT PWI on PWI.PRODUCT_ID = WI.PRODUCT_ID";
	    return sql;
	}
	

	/* Loads the contract adjustment route transactions that match the given conditions.
	 */
	public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException	{
		// ret stays null until the query has run. An error before that, including the
		// IllegalArgumentException for empty criteria, which the catch below handles, makes the
		// method return null.
		ArrayList<RouteTransaction> ret = null;
		Connection con = null;
		PreparedStatement stmt =null;
		ResultSet rs = null;
		
		try{
			if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
				throw new IllegalArgumentException("Method should be called with at least on selection!!!");
			}
			
			con = Transaction.getConnection();
			// Column positions follow the numbered comments. The three description subselects and
			// the category filter add placeholders ahead of the criteria, in the order of columns
			// 3, 65 and 67, then the category. Customers are joined through the transaction's
			// CUSTOMER_LINK_ID, while the stop is an outer join.
			String sqlStatement = 
					"select RT.ROUTETRANSACTION_ID, " + 						//1 
					"       RTT.ROUTETRANSACTIONTYPE_ID, " + 					//2
					" nvl(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ") + ", RTT.FACTORYDESCRIPTION) ," + 	//3
					" \t    RTT.ALLOWMANUALAPPROVAL_YN, " + 				//4
					"\t    RTT.APPROVEMANUALLY_YN," + 					//5
					"       RT.PROCESSEDSTATUS," +						//6
					"       S.STOP_ID, " + 								//7
					"       S.STOPNUMBER, " + 							//8
					"       C.CUSTOMER_ID, " + 							//9
					"       C.CUSTOMERNUMBER, " + 						//10
					"       C.NAME, " + 									//11
					"       RT.APPROVALSTATUS, " + 						//12
					"       RT.NUMBERVALUE1, " + 							//13
					"       RT.NUMBERVALUE2, " + 							//14
					"       RT.NUMBERVALUE3, " + 							//15
					"       RT.NUMBERVALUE4, " + 							//16
					"       RT.NUMBERVALUE5, " + 							//17
					"       RT.NUMBERVALUE6, " + 							//18
					"       RT.NUMBERVALUE7, " + 							//19
					"       RT.NUMBERVALUE8, " + 							//20
					"       RT.NUMBERVALUE9, " + 							//21
					"       RT.NUMBERVALUE10, " + 						//22
					"       RT.NUMBERVALUE11, " + 						//23
					"       RT.NUMBERVALUE12, " + 						//24
					"       RT.NUMBERVALUE13, " + 						//25
					"       RT.NUMBERVALUE14, " + 						//26
					"       RT.NUMBERVALUE15, " + 						//27
					"       RT.NUMBERVALUE16, " + 						//28
					"       RT.DOUBLEVALUE1, " + 							//29
					"       RT.DOUBLEVALUE2, " + 							//30
					"       RT.DOUBLEVALUE3, " + 							//31
					"       RT.DOUBLEVALUE4, " + 							//32
					"       RT.DOUBLEVALUE5, " + 							//33
					"       RT.DOUBLEVALUE6, " + 							//34
					"       RT.DOUBLEVALUE7, " + 							//35
					"       RT.DOUBLEVALUE8, " + 							//36
					"       RT.DOUBLEVALUE9, " + 							//37
					"       RT.DOUBLEVALUE10, " + 						//38
					"       RT.DOUBLEVALUE11, " + 						//39
					"       RT.DOUBLEVALUE12, " + 						//40
					"       RT.DOUBLEVALUE13, " + 						//41
					"       RT.DOUBLEVALUE14, " + 						//42
					"       RT.DOUBLEVALUE15, " + 						//43
					"       RT.DOUBLEVALUE16, " + 						//44
					"       RT.DOUBLEVALUE17, " + 						//45
					"       RT.DOUBLEVALUE18, " + 						//46
					"       RT.DOUBLEVALUE19, " + 						//47
					"       RT.DOUBLEVALUE20, " + 						//48
					"       RT.STRINGVALUE1, " + 							//49
					"       RT.STRINGVALUE2, " + 							//50
					"       RT.STRINGVALUE3, " + 							//51
					"       RT.STRINGVALUE4, " + 							//52
					"       RT.STRINGVALUE5, " + 							//53
					"       RT.STRINGVALUE6, " + 							//54
					"       RT.STRINGVALUE7, " + 							//55
					"       RT.STRINGVALUE8, " + 							//56
					"       RT.STRINGVALUE9, " + 							//57
					"       RT.STRINGVALUE10, " + 						//58
					"       RT.DATEVALUE1, " +							//59
					"       RT.PROCESSEDSTATUS, " + 						//60
					"       RT.PROCESSERRORMESSAGE, " + 					//61
					"       RT.SYSTEMUSER_ID, " + 						//62
					"       RT.TIMESTAMP, " + 							//63
					"\t\t\t\tGR.CODE, "+ getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? ") + ", " + //65
					"\t\t\t\tLR.CODE, "+ getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? ") + " " + // 67
					"   from ROUTETRANSACTION RT " + 
					"  left outer join GAINLOSTREASON GR on RT.NUMBERVALUE7 = GR.GAINLOSTREASON_ID " + 
					"\t left outer join GAINLOSTREASON LR on RT.NUMBERVALUE3 = LR.GAINLOSTREASON_ID " + 
					"  left outer join STOP S on RT.STOP_ID = S.STOP_ID, " + 
					"   CUSTOMER C, " +
					"ROUTETRANSACTIONTYPE RTT " +
					"where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID " + 
					"   and RTT.ROUTETRANSACTIONCATEGORY_ID =  ? " + 
					"   and RT.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
			stmt = con.prepareStatement(sqlStatement);
			// The criteria are appended after the category filter, so their binding starts at
			// index 5.
			String sqlWhere = getSQLWhere(conditions);
			if (sqlWhere != null)	
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());	// Description 3
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());	// Description 65
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());	// Description 67
			// Category 4 is the same category filter that hasOpenTransactionsForContract and the
			// contract adjustment tab count use.
			stmt.setInt(idx++, 4);	// route transaction category
			if (sqlWhere != null)
				doBindVariables(idx, stmt, conditions);
			
			rs = stmt.executeQuery();
			RouteTransaction rt = null;			
			ret = new ArrayList<RouteTransaction>();
			
			while(rs.next()){
				idx = 1;
				rt = new RouteTransaction(rs.getLong(idx++));
				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				if (rt.getRouteTransactionType().getID() == 500L)
				{
				}
				rt.getRouteTransactionType().setAllowManualApproval_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				rt.setProcessStatus(rs.getInt(idx++));
				// Stop
				rt.setStop(new Stop(rs.getLong(idx++)));
				rt.getStop().setStopNumber(rs.getInt(idx++));
				// Customer
				rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
				rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
				rt.getStop().getCustomer().setName(rs.getString(idx++));
				rt.setApprovalStatus(rs.getInt(idx++));
				// Properties
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setNumberValue2(rs.getLong(idx++));
				rt.setNumberValue3(rs.getLong(idx++));
				// Types 505 and 507 take the distribution point id from NUMBERVALUE2, and type 506
				// from NUMBERVALUE1. The point and its department are loaded and attached to an
				// empty wearer employment of an empty inventory, where callers find them. Only
				// NUMBERVALUE1 to NUMBERVALUE3 have been read at this point.
				if( (rt.getRouteTransactionType().getID() == 505L) 
						|| (rt.getRouteTransactionType().getID() == 507L) )
				{
					WearerInventory wearerInventory = new WearerInventory();
					wearerInventory.setWearerEmployment(new WearerEmployment());
					rt.setWearerInventory(wearerInventory);
					DistributionPoint dp = new DistributionPoint(rt.getNumberValue2());
					pdDistributionPoint.loadInfo(dp);
					pdDepartment.loadInfo(dp.getDepartment());
					rt.getWearerInventory().getWearerEmployment().setDistributionPoint(dp);
				}
				else if(rt.getRouteTransactionType().getID() == 506L)
				{
					WearerInventory wearerInventory = new WearerInventory();
					wearerInventory.setWearerEmployment(new WearerEmployment());
					rt.setWearerInventory(wearerInventory);
					DistributionPoint dp = new DistributionPoint(rt.getNumberValue1());
					pdDistributionPoint.loadInfo(dp);
					pdDepartment.loadInfo(dp.getDepartment());
					rt.getWearerInventory().getWearerEmployment().setDistributionPoint(dp);
				}
				
				// getPlpcForContractAdjustmentTrx runs before NUMBERVALUE4 onward, the doubles and
				// the strings are read. The transaction it receives carries only id, type,
				// statuses, stop, customer, the first three number values and the distribution
				// point set above.
				rt.setPlpc(pdRouteTransactionForWebX.getPlpcForContractAdjustmentTrx(rt));				
				rt.setNumberValue4(rs.getLong(idx++));
				rt.setNumberValue5(rs.getLong(idx++));
				rt.setNumberValue6(rs.getLong(idx++));
				rt.setNumberValue7(rs.getLong(idx++));
				rt.setNumberValue8(rs.getLong(idx++));
				rt.setNumberValue9(rs.getLong(idx++));
				rt.setNumberValue10(rs.getLong(idx++));
				rt.setNumberValue11(rs.getLong(idx++));
				rt.setNumberValue12(rs.getLong(idx++));
				rt.setNumberValue13(rs.getLong(idx++));
				rt.setNumberValue14(rs.getLong(idx++));
				rt.setNumberValue15(rs.getLong(idx++));
				rt.setNumberValue16(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				rt.setDoubleValue2(rs.getDouble(idx++));
				rt.setDoubleValue3(rs.getDouble(idx++));
				rt.setDoubleValue4(rs.getDouble(idx++));
				rt.setDoubleValue5(rs.getDouble(idx++));
				rt.setDoubleValue6(rs.getDouble(idx++));
				rt.setDoubleValue7(rs.getDouble(idx++));
				rt.setDoubleValue8(rs.getDouble(idx++));
				rt.setDoubleValue9(rs.getDouble(idx++));
				rt.setDoubleValue10(rs.getDouble(idx++));
				rt.setDoubleValue11(rs.getDouble(idx++));
				rt.setDoubleValue12(rs.getDouble(idx++));
				rt.setDoubleValue13(rs.getDouble(idx++));
				rt.setDoubleValue14(rs.getDouble(idx++));
				rt.setDoubleValue15(rs.getDouble(idx++));
				rt.setDoubleValue16(rs.getDouble(idx++));
				rt.setDoubleValue17(rs.getDouble(idx++));
				rt.setDoubleValue18(rs.getDouble(idx++));
				rt.setDoubleValue19(rs.getDouble(idx++));
				rt.setDoubleValue20(rs.getDouble(idx++));
				rt.setStringValue1(rs.getString(idx++));
				rt.setStringValue2(rs.getString(idx++));
				rt.setStringValue3(rs.getString(idx++));
				rt.setStringValue4(rs.getString(idx++));
				rt.setStringValue5(rs.getString(idx++));
				rt.setStringValue6(rs.getString(idx++));
				rt.setStringValue7(rs.getString(idx++));
				rt.setStringValue8(rs.getString(idx++));
				rt.setStringValue9(rs.getString(idx++));
				rt.setStringValue10(rs.getString(idx++));
				rt.setDateValue1(rs.getObject(idx++,LocalDateTime.class));
				// PROCESSEDSTATUS is selected twice, so the status set from column 6 is set again
				// here from the same column.
				rt.setProcessStatus(rs.getInt(idx++));
				rt.setProcessErrorMessage(rs.getString(idx++));
				rt.setSystemUserID(rs.getLong(idx++));
				rt.setTimestamp(rs.getTimestamp(idx++));
				// Types 500 and 504 with a positive NUMBERVALUE7 read the gain reason code and
				// description from columns 64 and 65, joined on NUMBERVALUE7.
				if ((rt.getNumberValue7() > 0) && ((rt.getRouteTransactionType().getID() == 500L) || (rt.getRouteTransactionType().getID() == 504L))) {
					rt.setGainLostReason(new GainLostReason(rt.getNumberValue7()));
					rt.getGainLostReason().setGainReason(true);
					rt.getGainLostReason().setCode(rs.getString(idx++));
					rt.getGainLostReason().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));	
				}
				// For type 501 the gain block did not run, so idx is still 64. Skipping two
				// reaches the lost reason code and description in columns 66 and 67, joined on
				// NUMBERVALUE3.
				if ((rt.getNumberValue3() > 0) && (rt.getRouteTransactionType().getID() == 501L)) {
					idx = idx + 2;	// bypass gainlostreason code and description
					rt.setGainLostReason(new GainLostReason(rt.getNumberValue3()));
					rt.getGainLostReason().setLostReason(true);
					rt.getGainLostReason().setCode(rs.getString(idx++));
					rt.getGainLostReason().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));	
				}
				ret.add(rt);
			}
			// This runs once over the whole list with the same criteria, after every row is built.
			pdRouteTransactionForWebX.checkUniqueItemServiceInstalled(ret, conditions);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		
		return ret;
		
	}
	
	/**
	 * Copies numbervalue11 and numbervalue13 to the other contract adjustment transactions
	 * of the same route control and customer that have the same numbervalue1 to numbervalue4.
	 * @param routetransaction: the transaction whose values are copied
	 * @throws ServerArchipelException
	 */
	public void updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(RouteTransaction routetransaction) throws ServerArchipelException {
		// The route control, the stop and the stop's customer are bound without null checks, so
		// the transaction must carry all three. Only rows whose SET columns are named change;
		// their SYSTEMUSER_ID and TIMESTAMP are not touched. Other rows differing only in
		// NUMBERVALUE9 are updated, so a row whose NUMBERVALUE9 equals the source's is skipped.
		// Errors are handled, not thrown.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt =null;
		ResultSet rs = null;
		try{
			String sqlStatement="UPDATE routetransaction rt\n" + 
					"   SET rt.numbervalue11 = ?, rt.numbervalue13 = ?\n" + 
					" WHERE rt.routecontrol_id = ?\n" +
					"   AND rt.numbervalue1 = ?\n" + 
					"   AND rt.numbervalue2 = ?\n" + 
					"   AND rt.numbervalue3 = ?\n" +
					"   AND rt.numbervalue4 = ?\n" +
					"   AND rt.numbervalue9 <> ?\n" +
					"   AND rt.customer_link_id = ?\n" +
					"   AND rt.routetransaction_id <> ?\n" +
					"   AND rt.routetransactiontype_id in (505 , 507)\n";
					
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, routetransaction.getNumberValue11());
			stmt.setLong(index++, routetransaction.getNumberValue13());
			stmt.setLong(index++, routetransaction.getRouteControl().getID());
			stmt.setLong(index++, routetransaction.getNumberValue1());
			stmt.setLong(index++, routetransaction.getNumberValue2());
			stmt.setLong(index++, routetransaction.getNumberValue3());
			stmt.setLong(index++, routetransaction.getNumberValue4());
			stmt.setLong(index++, routetransaction.getNumberValue9());
			stmt.setLong(index++, routetransaction.getStop().getCustomer().getID());
			stmt.setLong(index++, routetransaction.getID());	//finally leave current updated one out of the update

			stmt.executeUpdate();
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Writes every generic value and the approval status of one transaction back. References,
	 * processed status and the other audit columns stay as stored. SYSTEMUSER_ID comes from the
	 * session profile and TIMESTAMP from the current time.
	 */
	public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt =null;
		ResultSet rs = null;
		long sysUserID = getSession().getSysUserProfile().getID();

		try{
			
			String sqlStatement=" update ROUTETRANSACTION  \n"+
			    "\t\t        set  DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?, \n" +
					"                 STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?,\n"+
					"                 NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?,\n"+
					"                 NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?, \n"+							
					"                 DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, \n"+
					"                 DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?, DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?, DOUBLEVALUE20 = ?, \n"+				
					"                 APPROVALSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  \n"+
			   "            where ROUTETRANSACTION_ID = ?";
											
			stmt=con.prepareStatement(sqlStatement);
			// index starts at 0 and is raised once before binding, so DATEVALUE1 lands on
			// parameter 1. The statement has 55 parameters: 51 generic values, approval status,
			// user, time, and the id last. An update that matches no row is not reported.
			int index=0;
			
			index++;
			stmt.setObject(index++, routetransaction.getDateValue1());
			stmt.setObject(index++, routetransaction.getDateValue2());
			stmt.setObject(index++, routetransaction.getDateValue3());
			stmt.setObject(index++, routetransaction.getDateValue4());
			stmt.setObject(index++, routetransaction.getDateValue5());
			stmt.setString(index++, routetransaction.getStringValue1());
			stmt.setString(index++, routetransaction.getStringValue2());
			stmt.setString(index++, routetransaction.getStringValue3());
			stmt.setString(index++, routetransaction.getStringValue4());
			stmt.setString(index++, routetransaction.getStringValue5());
			stmt.setString(index++, routetransaction.getStringValue6());
			stmt.setString(index++, routetransaction.getStringValue7());
			stmt.setString(index++, routetransaction.getStringValue8());
			stmt.setString(index++, routetransaction.getStringValue9());
			stmt.setString(index++, routetransaction.getStringValue10());
			stmt.setLong(index++, routetransaction.getNumberValue1());
			stmt.setLong(index++, routetransaction.getNumberValue2());
			stmt.setLong(index++, routetransaction.getNumberValue3());
			stmt.setLong(index++, routetransaction.getNumberValue4());
			stmt.setLong(index++, routetransaction.getNumberValue5());
			stmt.setLong(index++, routetransaction.getNumberValue6());
			stmt.setLong(index++, routetransaction.getNumberValue7());
			stmt.setLong(index++, routetransaction.getNumberValue8());
			stmt.setLong(index++, routetransaction.getNumberValue9());
			stmt.setLong(index++, routetransaction.getNumberValue10());
			stmt.setLong(index++, routetransaction.getNumberValue11());
			stmt.setLong(index++, routetransaction.getNumberValue12());
			stmt.setLong(index++, routetransaction.getNumberValue13());
			stmt.setLong(index++, routetransaction.getNumberValue14());
			stmt.setLong(index++, routetransaction.getNumberValue15());
			stmt.setLong(index++, routetransaction.getNumberValue16());
			stmt.setDouble(index++, routetransaction.getDoubleValue1());
			stmt.setDouble(index++, routetransaction.getDoubleValue2());
			stmt.setDouble(index++, routetransaction.getDoubleValue3());
			stmt.setDouble(index++, routetransaction.getDoubleValue4());
			stmt.setDouble(index++, routetransaction.getDoubleValue5());
			stmt.setDouble(index++, routetransaction.getDoubleValue6());
			stmt.setDouble(index++, routetransaction.getDoubleValue7());
			stmt.setDouble(index++, routetransaction.getDoubleValue8());
			stmt.setDouble(index++, routetransaction.getDoubleValue9());
			stmt.setDouble(index++, routetransaction.getDoubleValue10());
			stmt.setDouble(index++, routetransaction.getDoubleValue11());
			stmt.setDouble(index++, routetransaction.getDoubleValue12());
			stmt.setDouble(index++, routetransaction.getDoubleValue13());
			stmt.setDouble(index++, routetransaction.getDoubleValue14());
			stmt.setDouble(index++, routetransaction.getDoubleValue15());
			stmt.setDouble(index++, routetransaction.getDoubleValue16());
			stmt.setDouble(index++, routetransaction.getDoubleValue17());
			stmt.setDouble(index++, routetransaction.getDoubleValue18());
			stmt.setDouble(index++, routetransaction.getDoubleValue19());
			stmt.setDouble(index++, routetransaction.getDoubleValue20());
			stmt.setInt(index++, routetransaction.getApprovalStatus());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routetransaction.getID());
			

			stmt.executeUpdate();
			
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Counts distinct transactions of a route control whose type belongs to the given category and
	 * whose APPROVEMANUALLY_YN equals the flag, bound as 'Y' or 'N'. Errors give 0, the same as no
	 * rows.
	 */
	public int countRouteTransPerCategory(long routeControl_id, long routeTransCategory_id, boolean approveManually) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt =null;
		ResultSet rs =null;
		try{
			String sqlStatement="select count(distinct rt.routetransaction_id)\n"
			    + "  from routetransaction rt, routetransactiontype rtt\n"
			    + " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
			    + "   and rtt.routetransactioncategory_id = ? \n"
			    + "   and rt.routecontrol_id = ?  and rtt.approvemanually_yn = ?";
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransCategory_id);
			stmt.setLong(2, routeControl_id);
			stmt.setString(3, approveManually?"Y":"N");
			rs=stmt.executeQuery();
			// A count always returns one row, so the 0 branch only guards an empty result.
			if(!rs.next())
				return 0;
			return rs.getInt(1);
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally{
			DbUtils.close(rs,stmt);
		}
			
	}

    /**
     * Method updateRouteTransaction
     * Updates the approval and processed status, the reason code (when set)
     * and the first two number values of a route transaction
     * 
     * 
     * @param RouteTransaction rt
     * 
     * @throws ServerArchipelException
     * @return void
     */
    public void updateRouteTransaction(RouteTransaction rt)
            throws ServerArchipelException {
        Connection conn = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null rt makes the method do nothing beyond fetching the connection.
        if (rt != null) {
            long sysUserID = getSession().getSysUserProfile().getID();
            Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

            try {
                // The REASONCODE_ID assignment is put into the text only for a positive reason
                // code id, and the bind below uses the same test; the two tests must stay
                // identical or every later parameter shifts. The approver comes from getSysUserID
                // and the editor from the session profile, and both share one timestamp even when
                // the new status is not an approval.
                String sqlStatement = "UPDATE routetransaction rt\n" +
                                      "   SET rt.approvalstatus = ?,\n" +
                                      " rt.approvedbysystemuser_id = ?,\n" +
                                      " rt.approvaltimestamp = ?,\n" +
                                      " rt.processedstatus = ?,\n" +
                                      (rt.getReasonCode() != null && rt.getReasonCode().getID() > 0 ? " rt.reasoncode_id  = ?,\n" : " ") +
                                      " rt.numbervalue1   = ?,\n" +
                                      " rt.numbervalue2   = ?,\n" +
                                      " rt.systemuser_id = ?, \n" +
                                      " rt.timestamp = ?"+
                                      "  where rt.routetransaction_id = ?\n";
                int index = 1;
                stmt = conn.prepareStatement(sqlStatement);
                stmt.setInt(index++, rt.getApprovalStatus());
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, timestamp);
                stmt.setInt(index++, rt.getProcessStatus());
                if (rt.getReasonCode() != null && rt.getReasonCode().getID() > 0) stmt.setLong(index++, rt.getReasonCode().getID());  
                stmt.setLong(index++, rt.getNumberValue1());
                stmt.setLong(index++, rt.getNumberValue2());
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index++, timestamp);
                // The id is the last parameter, at position 9 or 10 depending on the reason code.
                stmt.setLong(index, rt.getID());  
                stmt.executeUpdate();
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }
    /**
     * Method determineFrequency
     * 
     * This method has to return, given a route-transaction what is the 
     * frequency this route-transaction should have. 
     * It is used on the creation of a route tran. and then it is persisted 
     * on the database.
     * If there is some error in the method, it returns 1.
     * 
     * @param RouteTransaction rt
     *
     * @throws ServerArchipelException
     * 
     * @return int 
     */
    private int determineFrequency(RouteTransaction rt) 
                                                throws ServerArchipelException {
        try {
            ProductListPerCustomer newPLPC = rt.getPlpc();
            // Returns 1 when the PLPC, the inventory, or the inventory's product or size is
            // missing. In getOrderTransactionsForCheckInScreen the PLPC is never null, but product
            // and size stay null when neither the inventory nor the PLPC rows supplied them.
            if (newPLPC == null || rt.getWearerInventory() == null || rt.getWearerInventory().getProduct() == null || rt.getWearerInventory().getSizeDefinition() == null) return 1;
            
            Product prod = rt.getWearerInventory().getProduct();
            SizeDefinition sizeDef = rt.getWearerInventory().getSizeDefinition();
            FinishingMethod fm = rt.getWearerInventory().getFinishingMethod();
            if (prod.getTypeOfMerchandise() != 1) return 1; // only merchandise type 1 gets a computed frequency
            // Type 360 gives 0, but only after the merchandise check has passed; a type 360 row
            // with another merchandise type returns 1.
            if (rt.getRouteTransactionType().getID() == 360L) return 0; 
            int delayedEvenExchange = newPLPC.getDelayedEvenExchange();
            // Worked cases: a delayed even exchange of 5 gives 2, and 6 gives 4. A value of 7
            // gives the frequency of the loaded DEE delivery scheme. A value of 0 gives the
            // customer's highest-frequency scheme for this product, size and finishing method, or
            // 1 when there is none. Any other value, for example 3, gives the spread between the
            // customer's highest and lowest scheme frequencies.
            if (delayedEvenExchange == 0) {
                // Needs a stop with a customer and a finishing method on the inventory. A
                // NullPointerException from a missing one is caught below and turns into 1.
                DeliveryScheme highestDS = pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(rt.getStop().getCustomer().getID(), prod.getID(), sizeDef.getID(), fm.getID());
                return (highestDS != null ? highestDS.getFrequency() : 1);
            } else if (delayedEvenExchange == 5) {
                return 2;
            } else if (delayedEvenExchange == 6) {
                return 4;
            } else if (delayedEvenExchange == 7) {
                DeliveryScheme ds = newPLPC.getDeeDeliveryScheme();
                // genericLoadInfo fills the scheme in place before its frequency is read, so a
                // PLPC with value 7 needs a DEE delivery scheme set.
                genericLoadInfo(ds);
                return ds.getFrequency();
            } else {
                return getFrequencyForOtherDeliverySchemes(rt.getStop().getCustomer().getID());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 1;
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps criteria property names to RT-qualified columns. Matching is exact and
        // case-sensitive, and any name other than these eight throws IllegalArgumentException with
        // the name in the message.
        if (property.equals("ROUTECONTROL_ID")) {
          return "RT.ROUTECONTROL_ID";
        } else if (property.equals("stop")) {
          return "RT.STOP_ID";
        } else if (property.equals("approvalStatus")) {
          return "RT.APPROVALSTATUS";
        } else if (property.equals("processedStatus")) {
        	return "RT.PROCESSEDSTATUS";
        } else if (property.equals("routeTransactionType")) {
            return "RT.ROUTETRANSACTIONTYPE_ID";    
        } else if (property.equals("customer_link_id")) {
            return "RT.CUSTOMER_LINK_ID";      
        } else if (property.equals("route_transaction_ID")) {
            return "RT.ROUTETRANSACTION_ID";    
        } else if (property.equals("numberValue1")) {
            return "RT.NUMBERVALUE1";
        }
         else {  
          throw new IllegalArgumentException("Wrong property : " + property);
        }
    }
    /**
     * Method getFrequencyForOtherDeliverySchemes
     * 
     * it is used when the delayedevenexchange is none of 0, 5, 6 or 7.
     * In this case, we look for the difference between
     * maximum frequency and minimum frequency, for a customer and for
     * every delivery scheme that is accosiated to him. If an error occures 
     * inside we return 1 as the last resort
     * 
     * @param long customerID
     *
     * @throws ServerArchipelException
     * 
     * @return int 
     */
    private int getFrequencyForOtherDeliverySchemes(long customerID) 
                                                throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        try {
            // The aggregate always returns one row. With no delivery schemes for the customer the
            // difference is NULL, and getInt then gives 0.
            sqlStatement =  
                    "select max(d.frequency) - min(d.frequency)\n" +
                    "      from customerdeliveryscheme cd, deliveryscheme d    \n" +
                    "      where cd.customer_id = ?\n" +
                    "            and cd.deliveryscheme_id = d.deliveryscheme_id    \n";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, customerID);
        	//Execute the query.
        	rs = stmt.executeQuery();
        	// Example: schemes with frequencies 1, 2 and 5 give 5 - 1 = 4, and a single scheme
        	// gives 0. An error gives 1.
        	if (!rs.next()) return 1;
        	else return rs.getInt(1);
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
            return 1;
        } finally {
    		DbUtils.close(rs, stmt);
    	}
    }
    /**
     * Method processRejectedTransForRouteControl
     * 
     * Its role is, given a routecontrol, to set the processedstatus of every
     * transaction included that has been rejected ad cancelled, the 
     * processedstatus to be also rejected.  
     * 
     * @param long RouteControlID
     *
     * @throws ServerArchipelException
     *
     */
    public void processRejectedTransForRouteControl(long routeControlID) 
                                                throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // Every transaction of the route control with approval status 2 gets processed status
            // 2, with the session user as processor and editor and the current time in both
            // stamps. Any earlier processed status of those rows, including an error status, is
            // overwritten.
            sqlStatement =
                    "update routetransaction rt\n" + 
                    "   set rt.processedstatus    = ?,\n" +
                    "       rt.systemuser_id      = ?,\n" + 
                    "       rt.processedbyuser_id = ?,\n" +
                    "       rt.processedtimestamp = ?,\n" +    
                    "       rt.timestamp          = ?\n" +
                    " where rt.approvalstatus = ?\n" +
                    "   and rt.routecontrol_id = ?\n ";   
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;    
            // Parameter 1 is the new processed status and parameter 6 the approval status to
            // match; both are 2. The two timestamps come from separate clock reads.
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now() ));
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now() ));
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
    		DbUtils.close(stmt);
    	}
    }
    /**
     * Method UpdateTransactionsForNewlyAddedPerson
     * 
     * Given a routecontrol, fills the empty NumberValue3 of the transactions
     * of type 216 and the empty NumberValue8 of the transactions of type 204
     * with the NumberValue1 of the matching transaction of type 214.
     * 
     * @param long RouteControlID
     *
     * @throws ServerArchipelException
     *
     */

    public void UpdateTransactionsForNewlyAddedPerson(long routeControlID) 
                                                throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        
        String sqlStatement= null;
        
        try {
            // Type 216 rows of the route control whose NUMBERVALUE3 is NULL or not positive
            // receive the NUMBERVALUE1 of the type 214 row with the same NUMBERVALUE2. The
            // subquery does not filter by route control and must return at most one row: several
            // matches make the statement fail, and no match writes NULL.
            sqlStatement =
                    "update Routetransaction RTa\n" +
                    "   set RTa.Numbervalue3 = (select Rtb.Numbervalue1\n" +
                    "                             from RouteTransaction RTb\n" +
                    "                            where RTb.Routetransactiontype_Id = ?\n" +
                    "                              and RTa.NumberValue2 = RTb.Numbervalue2)\n" +
                    " where RTa.Routetransactiontype_Id = ?\n" +
                    "   and ((RTa.Numbervalue3 is null) or (RTa.Numbervalue3 <= 0))\n" +
                    "   and RTa.routecontrol_id = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, 214);

            stmt.setInt(idx++, 216);

            stmt.setLong(idx++, routeControlID);
            
            stmt.executeUpdate();
            
            // Type 204 rows with a NUMBERVALUE1 and an empty NUMBERVALUE8 receive the NUMBERVALUE1
            // of the type 214 row whose NUMBERVALUE2 equals their NUMBERVALUE1. This update runs
            // second, and an error in the first one skips it because both share one try block.
            sqlStatement =
                    "update Routetransaction RTa" +
                    "   set RTa.NumberValue8 = (select Rtb.Numbervalue1" +
                    "                        from RouteTransaction RTb" +
                    "                       where RTb.Routetransactiontype_Id = ?" +
                    "                           and RTa.NumberValue1 = RTb. NumberValue2)" +
                    "  where RTa.Routetransactiontype_Id = ? " +
                    "    and ((RTa.NumberValue8 is null) or (RTa.NumberValue8 <= 0))" +
                    "      and RTa.NumberValue1 is not null" +
                    "    and RTa.routecontrol_id = ?";
            
            stmt1 = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt1.setInt(idx++, 214);
            stmt1.setInt(idx++, 204);
            stmt1.setLong(idx++, routeControlID);
            
            stmt1.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            // Both statements are closed separately; a statement that was never prepared is still
            // null when it is closed.
            DbUtils.close(stmt);
            DbUtils.close(stmt1);
        }
    }

     /**
     * Method hasRouteTransactionInPending
     * 
     * Returns the number of route transactions for specific routecontrol
     * and routetranscactiontransactioncategory that are pending
     * @param long RouteControlID, long routeTransCategory_id
     *
     * @throws ServerArchipelException
     * 
     * @return int
     *
     */    
    public int hasRouteTransactionInPending(long routeControl_id, long routeTransCategory_id) 
                                                            throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Returns the number of approval status 0 transactions of the category on the route
            // control, not a boolean; errors also give 0.
            sqlStatement =  
                    "select count(distinct rt.routetransaction_id)\n" +
                    "  from routetransaction rt, routetransactiontype rtt\n" +
                    " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                    "   and rtt.routetransactioncategory_id = ?\n" +
                    "   and rt.routecontrol_id = ?\n" +
                    "   and rt.approvalstatus = ?\n";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, routeTransCategory_id);
        	stmt.setLong(2, routeControl_id);
        	stmt.setInt(3, 0);
        	//Execute the query.
        	rs = stmt.executeQuery();
        	if (!rs.next()) return 0;
        	else return rs.getInt(1);
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
    		DbUtils.close(rs, stmt);
    	}
    	
    }
    /**
     * Method getRouteTransactionIdsWithSameMaster
     * 
     * Return a list of ids of Route Transactions that have same master as the 
     * Route Transaction that is passed at the input
     * 
     * @param RouteTransaction routeTransaction
     *
     * @throws ServerArchipelException
     * 
     * @return List<Long> transactionIdList
     *
     */
    public List<Long> getRouteTransactionIdsWithSameMaster(RouteTransaction routeTransaction) 
                                        throws ServerArchipelException {  
    	    	
        List<Long> transactionIdList = new ArrayList<Long>();
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        try {
            // The input must have a master transaction, since its id is bound without a null
            // check. The input's own id is excluded, so only the other members of the group are
            // returned. An empty list means none were found or an error occurred.
            sqlStatement =  
                    "select rt.routetransaction_id\n" +
                    "  from routetransaction rt\n" +
                    " where rt.routetransaction_id != ?\n"+
                    " and rt.masterroutetransaction_id = ?\n";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, routeTransaction.getID());
        	stmt.setLong(2,routeTransaction.getMasterRouteTransaction().getID());
        	//Execute the query.
        	rs = stmt.executeQuery();
        	while (rs.next()) {
                transactionIdList.add(rs.getLong(1));
            }
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
            return transactionIdList;
        } finally {
    		DbUtils.close(rs, stmt);
    	}
        return transactionIdList;
    }
    /**
     * Method getRouteTransactionForInvoiceLineAndTransType
     * 
     * Return a not processed route transaction of specific transaction type
     * for specified invoice header and invoice line
     * 
     * @param InvoiceHeader invoice, InvoiceLine invoiceLine, int transactionType
     *
     * @throws ServerArchipelException
     * 
     * @return RouteTransaction routetransaction
     *
     */
    public RouteTransaction getRouteTransactionForInvoiceLineAndTransType(
                    InvoiceHeader invoice, 
                    InvoiceLine invoiceLine,
                    int transactionType) throws ServerArchipelException {  
    	    	
        Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        RouteTransaction routetransaction =  null;
        try {
            // Only rows with processed status 0 qualify. The first row returned is loaded in full
            // through the base class load; without ORDER BY, the database decides which row comes
            // first when several match. Returns null when none is found.
            sqlStatement =  
                    "select rt.routetransaction_id\n" +
                    "  from routetransaction rt\n" +
                    " where rt.invoiceheader_id = ?\n" +
                    "   and rt.invoiceline_id = ?\n"+
                    "   and rt.routetransactiontype_id = ?\n"+
                    "   and rt.processedstatus = ?";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, invoice.getID());
        	stmt.setLong(2,invoiceLine.getID());
        	stmt.setInt(3,transactionType);
        	stmt.setInt(4, 0);
        	//Execute the query.
        	rs = stmt.executeQuery();
        	if (rs.next()){
        		routetransaction = new RouteTransaction(rs.getLong(1));
        		this.load(routetransaction);
        	}
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        	return routetransaction;
    	} finally {
    		DbUtils.close(rs, stmt);
    	}
        return routetransaction;
    }    

    /**
     * Method getRouteTansactionForRouteControl
     * 
     * Return a route transaction of specific transaction type for specified
     * route control
     * 
     * @param int transactionType, long routeControlID
     *
     * @throws ServerArchipelException
     * 
     * @return RouteTransaction routetransaction
     *
     */
    public RouteTransaction getRouteTansactionForRouteControl(int transactionType, long routeControlID) 
                                                throws ServerArchipelException {  
    	    	
        Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        RouteTransaction routetransaction =  null;
        try {
            
            // Unlike the invoice line variant, any approval or processed status qualifies. The
            // first row returned is loaded in full, and null means none was found.
            sqlStatement =  
                    "select rt.routetransaction_id\n" +
                    "  from routetransaction rt\n" +
                    " where rt.routetransactiontype_id = ?\n" +
                    "   and rt.routecontrol_id = ?";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setInt(1,transactionType);
        	stmt.setLong(2, routeControlID);
        	//Execute the query.
        	rs = stmt.executeQuery();
        	if (rs.next()){
        		routetransaction = new RouteTransaction(rs.getLong(1));
        		this.load(routetransaction);
        	}
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        	return routetransaction;
    	} finally {
    		DbUtils.close(rs, stmt);
    	}
        return routetransaction;
    }    
    /**
     * Method approveAllTransForRouteControl
     * approve all not approved transactions for a special route control
     * 
     * @param long routeControlID, String logMessage
     *
     * @throws ServerArchipelException
     *
     */


    public void approveAllTransForRouteControl(long routeControlID, String logMessage) 
                                                    throws ServerArchipelException {

		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // Pending rows (approval 0) of the route control become approval 1. The session user
            // is stored as editor and approver with one shared timestamp, and logMessage replaces
            // PROCESSERRORMESSAGE on each of them. Rows already approved or rejected are left
            // alone.
            sqlStatement = 
                    "update routetransaction rt\n" +
                    "   set rt.approvalstatus    = ?,\n" +
                    "       rt.systemuser_id      = ?,\n" + 
                    "       rt.timestamp          = ?,\n" +
                    "       rt.processerrormessage = ?,\n" +
                    "       rt.approvedbysystemuser_id = ?,\n" +
                    "       rt.approvaltimestamp = ?\n" +
                    " where rt.routecontrol_id = ?\n" +
                    "  and rt.approvalstatus = 0";
            stmt = con.prepareStatement(sqlStatement);
            long sysUserID = getSession().getSysUserProfile().getID();
            Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now() );
            int idx = 1;
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, sysUserID);
            stmt.setTimestamp(idx++, timestamp);
            stmt.setString(idx++, logMessage);
            stmt.setLong(idx++, sysUserID);  
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
            return;
        } finally {
    		DbUtils.close(stmt);
    	}
    	
    }
    /**
     * Method getApplyPaymentTransactionsForRoute
     * select all apply payment transactions (approved, not processed)
     * for the route control and stop of the invoice
     * 
     * @param InvoiceHeader invoice
     *
     * @throws ServerArchipelException
     * 
     * @return List<RouteTransaction> 
     *
     */


    public List<RouteTransaction> getApplyPaymentTransactionsForRoute(InvoiceHeader invoice) 
                                                    throws ServerArchipelException {

		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement1 = null;
        List<RouteTransaction> routeTransactionList = new ArrayList<RouteTransaction>();
        
        try {
            // Selects type 752 rows that are approved (1) and not processed (0) for the invoice's
            // route control and stop, so the invoice must carry both. Each result holds only id,
            // NUMBERVALUE1, DOUBLEVALUE1 and the error message.
            sqlStatement1 = 
             "select RT.ROUTETRANSACTION_ID,\n" +
             "       RT.NUMBERVALUE1,\n" +
             "       RT.DOUBLEVALUE1,\n" +
             "       RT.PROCESSERRORMESSAGE\n" +
             "  from ROUTETRANSACTION RT\n" +
             " where RT.ROUTECONTROL_ID = ?\n" +
             "   and RT.STOP_ID = ?\n" +
             "   and RT.ROUTETRANSACTIONTYPE_ID = ?\n" +
             "   and RT.APPROVALSTATUS = ?\n" +
             "   and RT.PROCESSEDSTATUS = ?";

            stmt = con.prepareStatement(sqlStatement1);
            stmt.setLong(1, invoice.getRouteControl().getID());
            stmt.setLong(2, invoice.getStop().getID());
            stmt.setInt(3, 752);
            stmt.setInt(4, 1);
            stmt.setInt(5, 0);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                RouteTransaction routeTransaction = new RouteTransaction();
                routeTransaction.setID(rs.getLong(index++));
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setDoubleValue1(rs.getDouble(index++));
                routeTransaction.setProcessErrorMessage(rs.getString(index++));
                
                routeTransactionList.add(routeTransaction);
            }
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return routeTransactionList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeTransactionList;
    }
    /**
     * Method updateTransWithIHToProcessed
     * Sets the processed status and error message of the route transactions
     * of type 751 linked to the invoice header through their AR transaction
     * and of the route transactions of type 750 of the invoice header
     * 
     * 
     * @param long invoiceHeaderID, int status, String errorMessage
     *
     * @throws ServerArchipelException
     * 
     * @return void
     *
     */
    public void updateTransWithIHToProcessed(long invoiceHeaderID, int status, 
            String errorMessage) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String updateStatement = null;
        try {
            // Two sets of rows are updated: type 751 rows whose NUMBERVALUE1 is the id of an AR
            // transaction of this invoice, and type 750 rows linked to the invoice directly.
            // PROCESSEDBYUSER_ID is copied from each row's own SYSTEMUSER_ID, and neither
            // PROCESSEDTIMESTAMP nor TIMESTAMP changes.
            updateStatement =
                    "update ROUTETRANSACTION RT\n" +
                    "   set RT.PROCESSEDSTATUS     = ?,\n" +
                    "       RT.PROCESSEDBYUSER_ID  = RT.SYSTEMUSER_ID,\n" +
                    "       RT.PROCESSERRORMESSAGE = ?\n" +
                    " where RT.ROUTETRANSACTION_ID in\n" +
                    "       (select R.ROUTETRANSACTION_ID\n" +
                    "          from ROUTETRANSACTION R, ARTRANSACTION ART, INVOICEHEADER IH\n" +
                    "         where ART.ARTRANSACTION_ID = R.NUMBERVALUE1\n" +
                    "           and ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
                    "           and IH.INVOICEHEADER_ID = ?\n" +
                    "           and R.ROUTETRANSACTIONTYPE_ID = ?\n" +
                    "        union\n" +
                    "        select R.ROUTETRANSACTION_ID\n" +
                    "          from ROUTETRANSACTION R\n" +
                    "         where R.INVOICEHEADER_ID = ?\n" +
                    "           and R.ROUTETRANSACTIONTYPE_ID = ?)";

            stmt = con.prepareStatement(updateStatement);
            stmt.setInt(1, status);
            stmt.setString(2, errorMessage);
            stmt.setLong(3, invoiceHeaderID);
            // Parameters 3 and 4 feed the AR branch and parameters 5 and 6 the direct branch; both
            // branches use the same invoice id.
            stmt.setLong(4, 751L);
            stmt.setLong(5, invoiceHeaderID);
            stmt.setLong(6, 750L);
            stmt.executeUpdate();

            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public long getOldMasterRouteTransactionID(TransactionDTO garmentTrans, long masterRouteTransactionID) throws ServerArchipelException {
       
        ResultSet rs = null;
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // Searches unprocessed type 300 rows of the same route control, and of the same stop
            // or, without a stop id, the same customer link, whose NUMBERVALUE7 equals the DTO's
            // long7. The lowest-id row other than masterRouteTransactionID supplies the answer.
            // With no match the input is returned unchanged; a match whose master column is NULL
            // gives 0.
            sqlStatement = "select RT.MASTERROUTETRANSACTION_ID from ROUTETRANSACTION RT \n"+
            "where RT.ROUTECONTROL_ID = ? \n" + (garmentTrans.getStopID() != null ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? ") +
            "and RT.NUMBERVALUE7 = ? \n" +
            "and RT.ROUTETRANSACTIONTYPE_ID = ? \n" + 
            "and RT.PROCESSEDSTATUS = ? \n" + 
            "and RT.ROUTETRANSACTION_ID != ? \n" +
            "order by RT.ROUTETRANSACTION_ID asc \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, garmentTrans.getRouteID());
            // The second placeholder is STOP_ID or CUSTOMER_LINK_ID depending on the branch
            // written into the SQL. Both choices test getStopID, so they always agree.
            stmt.setLong(idx++, garmentTrans.getStopID() != null ? garmentTrans.getStopID() : garmentTrans.getCustomerID());
            stmt.setLong(idx++, garmentTrans.getLong7());
            stmt.setLong(idx++, 300L);  
            stmt.setInt(idx++, 0);
            stmt.setLong(idx, masterRouteTransactionID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                masterRouteTransactionID = rs.getLong(1);
            }
        } catch (Exception e){
    		ExceptionHandlerServer.handle(e);
            return masterRouteTransactionID;
        } finally {
    		DbUtils.close(rs, stmt);
    	}
        return masterRouteTransactionID;
    }

    /**
     * Busqueda de todas las transacciones aprobadas que se deberan facturar de tipo produtco de contrato.
     *  
     */
    public List<RouteTransaction> getContractApprovedTransForAddOrModifyProductBilling(long routeControlID, int routeTransactionType) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractAddProductTrans = new ArrayList<>();
        try {
            // Loads approved (1), unprocessed (0) transactions of one type on the route control,
            // each with its customer, stop number, type descriptions and the generic values
            // billing reads. The language placeholder inside the description subselect comes
            // before the WHERE placeholders, so it is bound first.
            String sqlStatement = "" +
                    " select RT.ROUTETRANSACTION_ID, " +
                    " RT.CUSTOMER_LINK_ID, " +
                    "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
                    "(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME, " +
                    "(select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID)," +
                    getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?")) + ", " +
                    "(select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), " +
                    " RT.DATEVALUE1, " +
                    " RT.NUMBERVALUE1, " +
                    " RT.NUMBERVALUE2, " +
                    " RT.NUMBERVALUE4, " +
                    " RT.NUMBERVALUE7, " +
                    " RT.NUMBERVALUE8, " +
                    " RT.NUMBERVALUE9, " +
                    " RT.DOUBLEVALUE1, " +
                    " RT.DOUBLEVALUE2, " +
                    " RT.DOUBLEVALUE3, " +
                    " RT.DOUBLEVALUE4, " +
                    " RT.DOUBLEVALUE5, " +
                    " RT.DOUBLEVALUE6, " +
                    " RT.DOUBLEVALUE7, " +
                    " RT.DOUBLEVALUE8, " +
                    " RT.DOUBLEVALUE9, " +
                    " RT.DOUBLEVALUE10, " +
                    " RT.DOUBLEVALUE11, " +
                    " RT.DOUBLEVALUE12, " +
                    " RT.DOUBLEVALUE13, " +
                    " RT.DOUBLEVALUE14, " +
                    " RT.DOUBLEVALUE15, " +
                    " RT.DOUBLEVALUE16, " +
                    " RT.DOUBLEVALUE17, " +
                    " RT.DOUBLEVALUE18, " +
                    " RT.STRINGVALUE2, " +
                    "  RT.STRINGVALUE3 " +
                    "  from ROUTETRANSACTION RT " +
                    "where RT.ROUTECONTROL_ID = ? " +
                    " and RT.APPROVALSTATUS = ?" +
                    " and RT.PROCESSEDSTATUS = ?" +
                    " and RT.ROUTETRANSACTIONTYPE_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                index = 1;
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                // The stop is an empty object holding only its number; STOP_ID is not selected.
                routeTransaction.setStop(new Stop());
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                // The type comes from the parameter rather than the row; the WHERE clause makes
                // the two equal.
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
                
                routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
                
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));
                routeTransaction.setNumberValue7(rs.getLong(index++));
                routeTransaction.setNumberValue8(rs.getLong(index++));
                routeTransaction.setNumberValue9(rs.getLong(index++));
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
                routeTransaction.setStringValue2(rs.getString(index++));
                routeTransaction.setStringValue3(rs.getString(index));
                
                routeContractAddProductTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeContractAddProductTrans;
    }
    
    
    public int getAllApprovedContractTrans(long routeControlID) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int numberOfTrans = 0;
        try {
            // Counts approved, unprocessed transactions of types 500, 501 and 504 to 507 on the
            // route control; gives 0 on error or when there are none.
            String sqlStatement = "" +
            " select count(1)" +
            " from ROUTETRANSACTION RT" +
            " where RT.ROUTECONTROL_ID = ? " +
            " and RT.APPROVALSTATUS = ?" +
            " and RT.PROCESSEDSTATUS = ?" +
            " and RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?, ?, ?)";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            
            stmt.setLong(index++, 500L);
            stmt.setLong(index++, 501L);
            stmt.setLong(index++, 504L);
            stmt.setLong(index++, 505L);
            stmt.setLong(index++, 506L);
            stmt.setLong(index++, 507L);

            rs = stmt.executeQuery();
            if (rs.next()) {
                numberOfTrans = rs.getInt(1);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return numberOfTrans;
    }

   
   
    /**
     * Marks a route transaction as processed.
     *
     */
    public void updateRouteContractTransactionStatusAsProcessed(long routeTransID, long plpcID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timestamp =  Timestamp.valueOf(LocalDateTime.now());
        try {
            // PLPC_ID is set only for a positive plpcID, and the bind below uses the same test, so
            // the parameter positions match; otherwise the stored link stays as it was.
            String sqlStatement = "" +
            " update ROUTETRANSACTION RT " +
            " set RT.PROCESSEDSTATUS     = ?, " +
            "\t\t RT.PROCESSEDBYUSER_ID = ?, " +
            "\t\t RT.PROCESSEDTIMESTAMP = ?," +
            (plpcID > 0 ? " \t\t RT.PLPC_ID  = ?," : "")+
            " \t\t RT.SYSTEMUSER_ID      = ?, " +
            "\t\t RT.TIMESTAMP          = ?" +
            " where RT.ROUTETRANSACTION_ID = ? ";
            
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            // Processed status 2, with the session user as processor and editor and one shared
            // timestamp.
            stmt.setInt(index++, 2);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timestamp);
            if (plpcID > 0)
                stmt.setLong(index++, plpcID);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, routeTransID);
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    
    public void updateRouteTransactionStatusAsError(long routeTransID, String msgError) throws ServerArchipelException {
        // Ids of 0 or less are ignored without touching the database.
        if (routeTransID <= 0) {
            return;
        }

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            String sqlStatement = "" +
            " update ROUTETRANSACTION RT " +
            " set RT.PROCESSEDSTATUS     = ?, " +
            " \t\tRT.PROCESSERRORMESSAGE = ?, " +
            " \t\tRT.PROCESSEDBYUSER_ID  = ?, " +
            " \t\tRT.PROCESSEDTIMESTAMP  = ?, " +
            " \t\tRT.SYSTEMUSER_ID       = ?, " +
            " \t\tRT.TIMESTAMP           = ? " +
            " where RT.ROUTETRANSACTION_ID = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            // Status 3 marks an error. updateRouteTransactionStatusAsProcessedByInvoiceHeaderId
            // leaves such rows alone, and getCustomerNumbersByRouteTransactionCategory collects
            // them.
            stmt.setInt(index++, 3);
            stmt.setString(index++, msgError);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, routeTransID);
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(null, stmt);
        }
    }
    
         
    
    /**
     * Busqueda de todas las transacciones aprobadas que se deberan facturar de tipo delivery de contrato.
     *  
     */
    public List<RouteTransaction> getContractApprovedTransForAddOrModifyDeliveryBilling(long routeControlID, 
                                                                                                int routeTransactionType) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractAddOrModifyProductTrans = new ArrayList<>();
        try {
            // Uses the same filters as the product billing query and adds the stop's delivery
            // point, NUMBERVALUE1 to 6, 8, 9, 11 and 13 to 16, STRINGVALUE1 and DOUBLEVALUE1. The
            // language placeholder again comes first.
            String sqlStatement = "" +
                    " select RT.ROUTETRANSACTION_ID, " +
                    " RT.CUSTOMER_LINK_ID, " + 
                    "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
                    "(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME, " +
                    "(select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID), " + 
                    "(select S.DELIVERYPOINT_ID from STOP S where S.STOP_ID = RT.STOP_ID)," + 
                    getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?")) +  ", " +
                    "(select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), " +
                    " RT.DATEVALUE1, " +
                    " RT.NUMBERVALUE1, " +
                    " RT.NUMBERVALUE2, " +
                    " RT.NUMBERVALUE3, " +
                    " RT.NUMBERVALUE4, " +
                    " RT.NUMBERVALUE5, " +
                    " RT.NUMBERVALUE6, " +
                    " RT.NUMBERVALUE8, " +
                    " RT.NUMBERVALUE9, " +
                    " RT.NUMBERVALUE11, " +
                    " RT.NUMBERVALUE13, " +
                    " RT.NUMBERVALUE14, " +
                    " RT.NUMBERVALUE15, " +
                    " RT.NUMBERVALUE16, " +
                    " RT.STRINGVALUE1, "  +
                    "  RT.DOUBLEVALUE1 " +
            	" from ROUTETRANSACTION RT" +
            	" where RT.ROUTECONTROL_ID = ? " +
            	" and RT.APPROVALSTATUS = ?" + 
            	" and RT.PROCESSEDSTATUS = ?" +
		        " and RT.ROUTETRANSACTIONTYPE_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                index = 1;
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                routeTransaction.setStop(new Stop());
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                // The delivery point stub has id 0 when the stop is missing or has no delivery
                // point.
                routeTransaction.getStop().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
                
                routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
                
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue3(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));
                routeTransaction.setNumberValue5(rs.getLong(index++));
                routeTransaction.setNumberValue6(rs.getLong(index++));
                routeTransaction.setNumberValue8(rs.getLong(index++));
                routeTransaction.setNumberValue9(rs.getLong(index++));
                routeTransaction.setNumberValue11(rs.getLong(index++));
                routeTransaction.setNumberValue13(rs.getLong(index++));
                routeTransaction.setNumberValue14(rs.getLong(index++));
                routeTransaction.setNumberValue15(rs.getLong(index++));
                routeTransaction.setNumberValue16(rs.getLong(index++));
                
                routeTransaction.setStringValue1(rs.getString(index++));
                routeTransaction.setDoubleValue1(rs.getDouble(index++));
                
                routeContractAddOrModifyProductTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeContractAddOrModifyProductTrans;
    }
    
    /**
     * Busqueda de todas las transacciones aprobadas que se deberan facturar de tipo producto de contrato o delivery de contrato.
     *   
     */
    public List<RouteTransaction> getContractApprovedTransForQuitProductOrDeliveryBilling(long routeControlID, 
                                                                                          int routeTransactionType) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractQuitTrans = new ArrayList<>();
        try {
            // Uses the same filters as the other contract billing queries but returns only the
            // first four number values beside the common fields.
            String sqlStatement = "" +
                    " select RT.ROUTETRANSACTION_ID, " +
                    " RT.CUSTOMER_LINK_ID, " + 
                    "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
                    "(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME, " +
                    "(select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID)," +
                    getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?")) +  ", " +
                    "(select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), " +
                    " RT.DATEVALUE1, " +
                    " RT.NUMBERVALUE1, " +
                    " RT.NUMBERVALUE2, " +
                    " RT.NUMBERVALUE3, " +
                    " RT.NUMBERVALUE4 " +
                    " from ROUTETRANSACTION RT" +
                    " where RT.ROUTECONTROL_ID = ? " +
                    " and RT.APPROVALSTATUS = ?" +
                    " and RT.PROCESSEDSTATUS = ?" +
                    " and RT.ROUTETRANSACTIONTYPE_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                index = 1;
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                routeTransaction.setStop(new Stop());
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
                
                routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
                
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue3(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));
                
                routeContractQuitTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeContractQuitTrans;
    }

    /**
     * Returns true if  exist at least one transaction for contracts that are not Approved.
     * 
     */
    public boolean hasOpenTransactionsForContract(List <Long> routeControlIDList) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        boolean existOpenTransForContract = false;
        try {
            // No parameter is bound afterwards, so this variant of
            // prepareConditionsForSqlInSplitted, which receives the list itself, must write the
            // ids into the SQL text. Any pending (approval 0) transaction of category 4 on a
            // listed route control makes the result true.
            String sqlStatement = "" +
                    " select count(1) \n " +
                    " from ROUTETRANSACTION RT\n" +
                    " where RT.ROUTETRANSACTIONTYPE_ID in\n" +
                    "       (select RTT.ROUTETRANSACTIONTYPE_ID\n" +
                    "          from ROUTETRANSACTIONTYPE RTT\n" +
                    "         where RTT.ROUTETRANSACTIONCATEGORY_ID = 4 )\n" + 
                    "   and RT.APPROVALSTATUS = 0 " +
                    "   and  " + prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList, routeControlIDList.size());
            
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (rs.next()) {
                existOpenTransForContract = rs.getInt(1) >= 1;
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existOpenTransForContract;
    }

     /**
     * Updates the approval status of the given route transactions.
     * @param routeTransactions
     * @param approvalStatus
     * @throws ServerArchipelException
     */
    public void updateRouteTransactionsApprovalStatus(List<RouteTransaction> routeTransactions, int approvalStatus) throws ServerArchipelException {
        // An empty list returns before any SQL is built.
        if (routeTransactions.isEmpty()) {
            return;
        }
        PreparedStatement stmt = null;
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            Connection con = Transaction.getConnection();
            // This variant of prepareConditionsForSqlInSplitted receives only the count and
            // produces placeholders, which the loop below fills after the five SET values.
            String sqlStatement = "update ROUTETRANSACTION RT set " +
                                  "\tRT.APPROVALSTATUS = ?, " +
                                  "\tRT.APPROVEDBYSYSTEMUSER_ID = ?, " +
                                  " RT.APPROVALTIMESTAMP = ?, " +
                                  " RT.SYSTEMUSER_ID = ?, " +
                                  " RT.TIMESTAMP = ? " +
                                  "  where " + prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", routeTransactions.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, approvalStatus);
            // Approval 1 records the approver and time; any other status, such as 0 or 2, clears
            // both to NULL. SYSTEMUSER_ID and TIMESTAMP are stamped in every case with the same
            // time.
            if (approvalStatus == 1) {
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, timestamp);
            } else {
                stmt.setNull(index++, Types.NUMERIC);
                stmt.setNull(index++, Types.TIMESTAMP);
            }
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, timestamp);
            for (Iterator<RouteTransaction> it = routeTransactions.iterator(); it.hasNext();) {
                stmt.setLong(index++, it.next().getID());
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

	// Returns the route transactions that match the given route, device transaction and creation timestamp sets
	public List<TransactionDTO> getTransactionsAlreadyUploaded(Set<Long> routeIDs, Set<Long> deviceTransactionIDs,
					Set<Long> creationTimestamps, double raVersion) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TransactionDTO> result = new ArrayList<>();
		// Each IN clause gets as many placeholders as its set has values. The binding loops fill
		// them in the same order: route ids, then device transaction ids, then creation
		// timestamps.
		String inRouteControlClause = prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeIDs.size());
		String inDeviceTransactionClause = prepareConditionsForSqlInSplitted("RT.DEVICETRANSACTION_ID",
						deviceTransactionIDs.size());
		String inCreationTimestampClause = prepareConditionsForSqlInSplitted("RT.PDACREATIONTIMESTAMP",
						creationTimestamps.size());
		// The three IN lists are independent, so a row matches whenever each of its values appears
		// somewhere in its set, not only as a triple that arrived together. For example, routes
		// {1, 2} and devices {10, 20} also match route 1 with device 20.
		String sqlStatement = "select RT.ROUTECONTROL_ID, RT.DEVICETRANSACTION_ID, RT.PDACREATIONTIMESTAMP\n"
						+ "  from ROUTETRANSACTION RT\n"
						+ " where " + inRouteControlClause
						+ "   and " + inDeviceTransactionClause
						+ "   and " + inCreationTimestampClause;
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Iterator<Long> it = routeIDs.iterator();
			while (it.hasNext()) {
				stmt.setLong(index++, it.next().longValue());
			}
			it = deviceTransactionIDs.iterator();
			while (it.hasNext()) {
				stmt.setLong(index++, it.next().longValue());
			}
			it = creationTimestamps.iterator();
			while (it.hasNext()) {
				// Timestamps arrive as longs in the mobile format of the RA app at raVersion and
				// are converted for the database. The result is converted back the same way, so
				// callers compare values in their own format.
				stmt.setTimestamp(index++,
								ABSMobileUtils.fromLongToTimestampForMobile(it.next().longValue(), MobileAppCode.RA, raVersion));
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				TransactionDTO transaction = new TransactionDTO();
				transaction.setRouteID(rs.getLong(idx++));
				// The device transaction id is returned in the DTO's transaction id field, and the
				// creation timestamp is the last column.
				transaction.setTransactionDtoID(rs.getLong(idx++));
				transaction.setCreationTimestamp(ABSMobileUtils.fromTimestampToLongForMobile(rs.getTimestamp(idx),
								MobileAppCode.RA, raVersion));
				result.add(transaction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public boolean isRouteTransactionAlreadyProcessed(RouteTransaction routeTransaction, int raTransactionType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Looks for processed (2) rows of the given type with the same route control and
			// device transaction id, and the same stop, or the same customer link when the
			// transaction has no stop. The transaction must have a route control, and a customer
			// link when it has no stop. Errors give false.
			String sqlStatement = "select 1"
							+ "\n  from ROUTETRANSACTION RT"
							+ "\n where RT.ROUTECONTROL_ID = ?"
							+ "\n"
							+ (routeTransaction.getStop() != null ? "and RT.STOP_ID = ? "
											: "and RT.CUSTOMER_LINK_ID = ? ")
							+ "\n   and RT.DEVICETRANSACTION_ID = ?"
							+ "\n   and RT.ROUTETRANSACTIONTYPE_ID = ? "
							+ "\n   and RT.PROCESSEDSTATUS = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeTransaction.getRouteControl().getID());
			stmt.setLong(index++, (routeTransaction.getStop() != null ? routeTransaction.getStop().getID()
							: routeTransaction.getCustomerLink().getID()));
			stmt.setLong(index++, routeTransaction.getDeviceTransaction_ID());
			stmt.setLong(index++, raTransactionType);
			stmt.setLong(index++, 2L);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// Counts type 804 rows of the route control whose NUMBERVALUE2 is 0;
			// getNumberOfItemsProcessedForRouteReturns counts the same rows with 1.
			String sqlStatement = "select count(1) "
							+ "  from ROUTETRANSACTION RT "
							+ " where RT.ROUTECONTROL_ID = ? "
							+ "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
							+ "   and RT.NUMBERVALUE2 = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, 804L);
			stmt.setLong(index++, 0);

			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	public long getRouteControlFromRouteTransaction(long stopId, long routeTypeId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Returns NUMBERVALUE3 of the first approved transaction of the given type on the
			// stop, or 0 when there is none or the query fails; when several match, the database
			// picks which.
			String sqlStatement = "select  rt.numbervalue3\n" + "  from routetransaction rt, routetransactiontype rtt\n"
							+ " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
							+ "   and rtt.routetransactiontype_id = ?\n"
							+ "   and rt.stop_id = ?\n"
							+ "   and rt.approvalstatus = ?\n";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeTypeId);
			stmt.setLong(2, stopId);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	public long getRouteTransactionWithNewRouteControlForUndeliverableStop(long stopId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Returns the id of an approved type 202 transaction on the stop, or 0. Type 202 is
			// the type whose NUMBERVALUE3 updateNewRouteControlOfRouteTransaction sets.
			String sqlStatement = "select  rt.routetransaction_id\n"
							+ "  from routetransaction rt, routetransactiontype rtt\n"
							+ " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
							+ "   and rtt.routetransactiontype_id = ?\n"
							+ "   and rt.stop_id = ?\n"
							+ "   and rt.approvalstatus = ?\n";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, 202L);
			stmt.setLong(2, stopId);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteCheckInCounts dto = null;
		// The module is checked here and again inside
		// getSqlStatementForTabsCountsForRouteCheckInScreen. Both checks decide whether the eighth
		// placeholder and the services column exist, so they must agree.
		boolean hasUNIQUEITEMSERVICE = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);

		try {
			con = Transaction.getConnection();
			String sqlStatement = getSqlStatementForTabsCountsForRouteCheckInScreen();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// All seven placeholders of the base query take the route control id: one each for
			// invoice adjustments, orders, contract adjustments, stops and web orders, and two for
			// the soil counts.
			for (int i = 0; i < 7; i++)
				stmt.setLong(idx++, routeControlID);
			if (hasUNIQUEITEMSERVICE) {
				stmt.setLong(idx, routeControlID);
			}

			rs = stmt.executeQuery();

			// The query selects from DUAL and returns one row, so dto stays null only when an
			// error was handled before it was read.
			if (rs.next()) {
				idx = 1;
				dto = new DTORouteCheckInCounts();
				dto.setNoOfInvoiceAdjustments(rs.getInt(idx++));
				dto.setNoOfOrders(rs.getInt(idx++));
				dto.setNoOfContractAdjustments(rs.getInt(idx++));
				dto.setNoOfSoilCounts(rs.getInt(idx++));
				dto.setNoOfStops(rs.getInt(idx++));
				dto.setNoOfWebOrders(rs.getInt(idx++));
				if (hasUNIQUEITEMSERVICE) {
					dto.setNoOfServices(rs.getInt(idx));
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dto;
	}

	public boolean isAllowedApprovedRejected() throws ServerArchipelException {

		// True only when USEROUTECHECKINSCREEN is on and INVOICELINEADJAPPROVERULE equals 1; the
		// invoice adjustment tab then counts pending rows only.
		boolean ssUSEROUTECHECKINSCREEN = systemSettingsAndModulesMgr.getBooleanSettingValue("USEROUTECHECKINSCREEN");

		int ssINVOICELINEADJAPPROVERULE = systemSettingsAndModulesMgr.getIntSettingValue("INVOICELINEADJAPPROVERULE");

		return ssUSEROUTECHECKINSCREEN && (ssINVOICELINEADJAPPROVERULE == 1);

	}

	private String getSqlStatementForTabsCountsForRouteCheckInScreen() throws ServerArchipelException {
		// The work order status id is looked up by the pair 'WO' and '3' for the session locale
		// and is written into the SQL as a literal rather than bound.
		long statusWOWaitingForApproval = appServerCache.getStatusID("WO", "3", getSession().getLocale());
		// if the system allows approve/reject, count pending adjustments only
		String showPendingAdjustmentsOnlyCriteria;
		if (isAllowedApprovedRejected()) {
			// The pending filter is appended to the shared invoice adjustment FROM and WHERE text,
			// so the tab and getCountsForReviewedDialog select the same rows apart from this
			// filter.
			showPendingAdjustmentsOnlyCriteria = " and RT.APPROVALSTATUS = 0";
		} else {
			// Without the filter, every invoice adjustment counts whatever its approval status.
			showPendingAdjustmentsOnlyCriteria = "";
		}

		// Each column is an independent scalar subquery over the same route control, returned from
		// DUAL in the order the caller reads them. Soil counts take unprocessed ticket lines of
		// stops without a reason code whose latest product list entry active on the driving date
		// has AUTOSOIL 0. Stops count type 202 rows with NUMBERVALUE3 = 0 whose stop has a
		// CANCELINVOICE 4 reason, a status other than 1, and an invoice on the route. The services
		// column appears only with UNIQUEITEMSERVICE.
		return "select (select count(1)\n"
						+ fromAndWhereForCountOfInvoiceAdjustments() + showPendingAdjustmentsOnlyCriteria
						+ ") as NOOFINVOICEADJUSTMENTS,\n"
						+ "       (select count(1)\n"
						+ "          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT\n"
						+ "         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n"
						+ "           and RTT.ROUTETRANSACTIONCATEGORY_ID = 2\n"
						+ "           and RTT.ALLOWMANUALAPPROVAL_YN = 'Y'\n"
						+ "           and RT.ROUTECONTROL_ID = ?\n"
						+ "           and RT.APPROVALSTATUS = 0) as NOOFORDERS,\n"
						+ "       (select count(1)\n"
						+ "          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT\n"
						+ "         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n"
						+ "           and RTT.ROUTETRANSACTIONCATEGORY_ID = 4\n"
						+ "           and RT.ROUTECONTROL_ID = ?\n"
						+ "           and RT.APPROVALSTATUS = 0) as NOOFCONTRACTADJUSTMENTS,\n"
						+ "       (select count(1)\n"
						+ "          from SOILTICKETLINE STL join SOILTICKET ST on ST.SOILTICKET_ID = STL.SOILTICKET_ID\n"
						+ "          join STOP on STOP.STOP_ID = ST.STOP_ID\n"
						+ "         where STOP.REASONCODE_ID is null\n"
						+ "           and ST.PROCESSED <> 'Y'\n"
						+ "           and ST.ROUTECONTROL_ID = ?\n"
						+ "         and (with RCINFO as (select RC.DRIVINGDATE\n"
						+ "                                from ROUTECONTROL RC\n"
						+ "                               where RC.ROUTECONTROL_ID = ?)\n"
						+ "          select PLPC.AUTOSOIL\n"
						+ "            from PRODUCTLISTPERCUSTOMER PLPC, RCINFO\n"
						+ "           where PLPC.CUSTOMER_ID = ST.CUSTOMER_ID\n"
						+ "             and STL.PRODUCT_ID = PLPC.PRODUCT_ID\n"
						+ "             and STL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
						+ "             and STL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
						+ "             and PLPC.DATEACTIVE <= RCINFO.DRIVINGDATE\n"
						+ "           order by PLPC.DATEACTIVE desc\n"
						+ "           fetch next 1 ROWS only) = 0\n"
						+ "        ) as NOOFSOILCOUNTS,\n"
						+ "       (select count(1)\n"
						+ "          from ROUTECONTROL RC join STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
						+ "          join REASONCODE RCODE on RCODE.REASONCODE_ID = S.REASONCODE_ID\n"
						+ "          join ROUTETRANSACTION RT on RT.STOP_ID = S.STOP_ID\n"
						+ "         where RC.ROUTECONTROL_ID = ?\n"
						+ "           and RCODE.CANCELINVOICE = 4\n"
						+ "           and S.STATUS != 1\n"
						+ "           and RT.NUMBERVALUE3 = 0\n"
						+ "           and RT.ROUTETRANSACTIONTYPE_ID = 202 \n"
						+ "           and exists\n"
						+ "         (select 1\n"
						+ "                  from INVOICEHEADER IH\n"
						+ "                 where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
						+ "                   and IH.DELTOCUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)),\n"
						+ "       (select count(WOL.WORKORDERLINE_ID)\n"
						+ "          from WORKORDER WO join WORKORDERLINE WOL on WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
						+ "          join STOP S on S.CUSTOMER_LINK_ID = WO.CUSTOMER_LINK_ID\n"
						+ "          join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\n"
						+ "         where WO.ORIGIN = 3\n"
						+ "           and WO.STATUS_ID = " + statusWOWaitingForApproval + "\n"
						+ "           and S.STATUS in (0,3)\n"
						+ "           and RC.ROUTECONTROL_ID = ?)"
						+ " \n"
						+ (systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE)
										? "       , (select count(1)\n"
										+ "          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT\n"
										+ "         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n"
										+ "           and RTT.ROUTETRANSACTIONCATEGORY_ID = 10\n"
										+ "           and RT.ROUTECONTROL_ID = ?\n"
										+ "           and RT.APPROVALSTATUS = 0) as NOOFSERVICEITEMS \n"
										: "")
						+ "from DUAL\n";
	}

	/**
	 * Shared FROM and WHERE for invoice adjustments: category 1 without type 707, filtered through
	 * the stop's route control rather than RT.ROUTECONTROL_ID, with one placeholder. Callers put
	 * their own select list in front and may append AND conditions after it.
	 */
	private static String fromAndWhereForCountOfInvoiceAdjustments() {
		return "  from ROUTETRANSACTION RT\n"
						+ "  join ROUTETRANSACTIONTYPE RTT\n"
						+ "    on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n"
						+ "  join STOP S\n"
						+ "    on RT.STOP_ID = S.STOP_ID\n"
						+ "  left outer join INVOICELINE IL\n"
						+ "    on RT.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ " where RTT.ROUTETRANSACTIONCATEGORY_ID = 1 "
						+ "   and RT.ROUTETRANSACTIONTYPE_ID != 707 "
						+ "   and S.ROUTECONTROL_ID = ?\n";
	}

	public List<RouteTransaction> getApprovedUIServiceTransactions(long routeControlID) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> routeUIServiceTransactions = new ArrayList<>();
		try {
			// Returns approved, unprocessed transactions of types 850 to 856 on the route control,
			// oldest device creation first. Each carries its route control with driving date and
			// route.
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
							+ " RT.CUSTOMER_LINK_ID, "
							+ "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, "
							+ "(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME, "
							+ "(select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID), "
							+ " RT.ROUTETRANSACTIONTYPE_ID, "
							+ getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE",
											String.valueOf("?")) + ", "
							+ "(select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
							+ " RC.ROUTECONTROL_ID, RC.DRIVINGDATE, RC.ROUTE_ID,  "
							+ " RT.PDACREATIONTIMESTAMP,  "
							+ " RT.STRINGVALUE1,  "
							+ " RT.STRINGVALUE2,  "
							+ " RT.STRINGVALUE3,  "
							+ " RT.NUMBERVALUE1,  "
							+ " RT.NUMBERVALUE2,  "
							+ " RT.NUMBERVALUE3,  "
							+ " RT.NUMBERVALUE4,  "
							+ " RT.NUMBERVALUE5 "
							+ " from ROUTETRANSACTION RT, ROUTECONTROL RC "
							+ " where  RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
							+ " and RT.ROUTECONTROL_ID = ? "
							+ " and RT.APPROVALSTATUS = ? "
							+ " and RT.PROCESSEDSTATUS = ? "
							+ " and RT.ROUTETRANSACTIONTYPE_ID between ? and ? "
							+ " order by RT.PDACREATIONTIMESTAMP asc ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The language placeholder of the description subselect precedes the route control and
			// the four filter values.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 850);
			stmt.setInt(index++, 856);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				routeTransaction.setRouteTransactionType(new RouteTransactionType(rs.getLong(index++)));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setRouteControl(new RouteControl(rs.getLong(index++)));
				routeTransaction.getRouteControl().setDrivingDate(rs.getDate(index++));
				routeTransaction.getRouteControl().setRoute(new Route(rs.getLong(index++)));
				routeTransaction.setPdaCreationTimestamp(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setStringValue1(rs.getString(index++));
				routeTransaction.setStringValue2(rs.getString(index++));
				routeTransaction.setStringValue3(rs.getString(index++));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue5(rs.getLong(index));

				routeUIServiceTransactions.add(routeTransaction);
			}

		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return routeUIServiceTransactions;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeUIServiceTransactions;
	}

	public void updateRouteTransactionStatusAsProcessed(long routeTransID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			// Marks one transaction as processed (2), with the session user as processor and
			// editor and one timestamp; the error message stays as it was.
			String sqlStatement = " update ROUTETRANSACTION RT "
							+ " set RT.PROCESSEDSTATUS     = ?, "
							+ " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
							+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, "
							+ " \t\tRT.SYSTEMUSER_ID       = ?, "
							+ " \t\tRT.TIMESTAMP           = ? "
							+ " where RT.ROUTETRANSACTION_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, routeTransID);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(null, stmt);
		}
	}

	public void updateRouteTransactionStatusAsProcessedByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException {
		
		Connection	conn	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		long	sysUserID	= getSysUserID();
		java.sql.Timestamp	timestamp	= new java.sql.Timestamp(System.currentTimeMillis());

		try {
			// Marks the type 701 to 706 rows of the invoice as processed, skipping rows in status
			// 3, so an error recorded by updateRouteTransactionStatusAsError stays visible. The
			// user id comes from getSysUserID, unlike the single-row variant, which reads the
			// session profile.
			String	sqlStatement	= " update ROUTETRANSACTION RT " + 
								" set RT.PROCESSEDSTATUS     = ?, " +  
								" \t\tRT.PROCESSEDBYUSER_ID  = ?, " + 
								" \t\tRT.PROCESSEDTIMESTAMP  = ?, " + 
								" \t\tRT.SYSTEMUSER_ID       = ?, " +
								" \t\tRT.TIMESTAMP           = ? " +
								" where RT.INVOICEHEADER_ID = ? " +
								"    and RT.PROCESSEDSTATUS != 3 " +
								"   and RT.ROUTETRANSACTIONTYPE_ID >= 701 " +
								"   and RT.ROUTETRANSACTIONTYPE_ID <= 706";


			stmt	= conn.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, invoiceHeaderID);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public void updateRouteTransactionStatusAsProcessedWithErrorMessage(long routeTransID, String errorMessage, int transactionStatus) throws ServerArchipelException {
		
		Connection	conn	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		long	sysUserID	= getSession().getSysUserProfile().getID();
		java.sql.Timestamp	timestamp	= java.sql.Timestamp.valueOf(LocalDateTime.now());

		try {
			// Sets whatever processed status the caller passes, together with its message; the
			// other status setters fix the status at 2 or 3.
			String	sqlStatement	= " update ROUTETRANSACTION RT " + 
								" set RT.PROCESSEDSTATUS     = ?, " +  
								" \t\tRT.PROCESSEDBYUSER_ID  = ?, " + 
								" \t\tRT.PROCESSEDTIMESTAMP  = ?, " + 
								" \t\tRT.SYSTEMUSER_ID       = ?, " +
								" \t\tRT.TIMESTAMP           = ?, " +
								"\t\t\tRT.PROCESSERRORMESSAGE = ? " +
								" where RT.ROUTETRANSACTION_ID = ? ";


			stmt	= conn.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setInt(index++, transactionStatus);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setString(index++, errorMessage);
			stmt.setLong(index++, routeTransID);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean existsApplyPaymentTransaction(long deviceTransactionID, long stopID, long routeControlID) throws ServerArchipelException {
		ResultSet	rs	= null;
		Connection	con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		try {
			// Counts type 752 rows with this device transaction id on the stop and route control,
			// whatever their approval or processed state; any count above 0 gives true.
			String sqlStatement = "select count(1)\n" +
			                      "  from ROUTETRANSACTION RT\n" +
			                      " where RT.ROUTETRANSACTIONTYPE_ID = ?\n" +
			                      "   and RT.DEVICETRANSACTION_ID = ?\n" +
			                      "   and RT.STOP_ID = ?\n" +
			                      "   and RT.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// index is 1 here, so the first placeholder gets the type; the other three are set by
			// literal position.
			stmt.setLong(index, 752L);
			stmt.setLong(2, deviceTransactionID);
			stmt.setLong(3, stopID);
			stmt.setLong(4, routeControlID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1) > 0;
			} else {
				return false;
			}
		} catch (SQLException se){
			ExceptionHandlerServer.handle(se);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public List<RouteTransaction> getApprovedOneOffTransactions(long routeControlID) throws ServerArchipelException {
		
		ResultSet	rs	= null;
		Connection	con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		List<RouteTransaction> approvedOneOffTransactions = new ArrayList<>();
	
		try {
		
			// Returns approved, unprocessed type 360 transactions of the route control. The
			// aliases name the generic columns used: NUMBERVALUE12 as DISTRIBID, NUMBERVALUE3 to 5
			// as PRODID, SIZEID and FMID, and NUMBERVALUE1 as QTY. CUSTOMER_LINK and ROUTECONTROL
			// are inner joins, so a row lacking either is not returned.
			String sqlStatement = "select RT.ROUTETRANSACTION_ID as RT_ID,\r\n" + 
					"       RT.NUMBERVALUE12       as DISTRIBID,\r\n" + 
					"       RT.NUMBERVALUE3        as PRODID,\r\n" + 
					"       RT.NUMBERVALUE4        as SIZEID,\r\n" + 
					"       RT.NUMBERVALUE5        as FMID,\r\n" + 
					"       RT.NUMBERVALUE1        as QTY,\r\n" + 
					"       RT.CUSTOMER_LINK_ID    as CUST_ID,\r\n" + 
					"       CL.CUSTOMERNUMBER      as CUST_NR,\r\n" + 
					"       RT.ROUTECONTROL_ID     as RC_ID,\r\n" + 
					"       RC.DRIVINGDATE         as RC_DRIVINGDATE\r\n" + 
					"  from ROUTETRANSACTION RT\r\n" + 
					"  join CUSTOMER_LINK CL\r\n" + 
					"    on CL.CUSTOMER_LINK_ID = RT.CUSTOMER_LINK_ID\r\n" + 
					"  join ROUTECONTROL RC\r\n" + 
					"    on RC.ROUTECONTROL_ID = RT.ROUTECONTROL_ID\r\n" + 
					" where RT.ROUTECONTROL_ID = ?\r\n" + 
					"   and RT.APPROVALSTATUS = ?\r\n" + 
					"   and RT.PROCESSEDSTATUS = ?\r\n" + 
					"   and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt	= con.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 360);
	
			rs	= stmt.executeQuery();
	
			while (rs.next()) {
				index	= 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setNumberValue12(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue5(rs.getLong(index++));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				
				CustomerLink customerLink = new CustomerLink(rs.getLong(index++));
				customerLink.setCustomerNumber(rs.getLong(index++));
				
				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setDrivingDate(rs.getDate(index));

				routeTransaction.setCustomerLink(customerLink);
				routeTransaction.setRouteControl(routeControl);
				
				approvedOneOffTransactions.add(routeTransaction);
			}

		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return approvedOneOffTransactions;
	}
	
	public void updateRouteTransactionsStatusAsProcessed(List<Long> transactionsID) throws ServerArchipelException {
		
		// An empty list returns before SQL is built. The ids go to the list-taking variant of
		// prepareConditionsForSqlInSplitted and no placeholder follows the five SET values, so the
		// ids end up in the SQL text.
		if (transactionsID.isEmpty()) {
			return;
		}
		
		Connection	conn	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		long	sysUserID	= getSession().getSysUserProfile().getID();
		java.sql.Timestamp	timestamp	= java.sql.Timestamp.valueOf(LocalDateTime.now());

		try {
			String	sqlStatement	= " update ROUTETRANSACTION RT " + 
								" \t set RT.PROCESSEDSTATUS     = ?, " +  
								" \t\t\t RT.PROCESSEDBYUSER_ID  = ?, " + 
								" \t\t\t RT.PROCESSEDTIMESTAMP  = ?, " + 
								" \t\t\t RT.SYSTEMUSER_ID       = ?, " +
								" \t\t\t RT.TIMESTAMP           = ? " +
								"  where " + prepareConditionsForSqlInSplitted(
										"RT.ROUTETRANSACTION_ID", 
										transactionsID, 
										transactionsID.size());


			stmt	= conn.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index, timestamp);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
		
	}
	
	
	public RouteTransaction getDecreaseWearerInventoryTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException {
		
		ResultSet	rs	= null;
		Connection	con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
	
		try {
		
			// The driving date comes first, followed by the 81 columns in getSQLSelectAll order,
			// so the row reader starts at index 2. Only category 2, type 306 rows for this stop
			// and inventory qualify; the first row returned is used, and null means none was
			// found.
			String sqlStatement = "select RC.DRIVINGDATE, RT.ROUTETRANSACTION_ID, RT.DEVICETRANSACTION_ID, RT.ROUTECONTROL_ID, RT.STOP_ID, RT.ROUTETRANSACTIONTYPE_ID, RT.WEARER_ID, RT.WEARERINVENTORY_ID, \r\n" + 
					"                RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, RT.REASONCODE_ID, RT.DATEVALUE1, RT.DATEVALUE2, RT.DATEVALUE3, RT.DATEVALUE4, RT.DATEVALUE5, RT.STRINGVALUE1, RT.STRINGVALUE2, RT.STRINGVALUE3, \r\n" + 
					"                RT.STRINGVALUE4, RT.STRINGVALUE5, RT.STRINGVALUE6, RT.STRINGVALUE7, RT.STRINGVALUE8, RT.STRINGVALUE9, RT.STRINGVALUE10,  \r\n" + 
					"                RT.NUMBERVALUE1, RT.NUMBERVALUE2, RT.NUMBERVALUE3, RT.NUMBERVALUE4, RT.NUMBERVALUE5, RT.NUMBERVALUE6, RT.NUMBERVALUE7, RT.NUMBERVALUE8, RT.NUMBERVALUE9, RT.NUMBERVALUE10, \r\n" + 
					"                RT.NUMBERVALUE11, RT.NUMBERVALUE12, RT.NUMBERVALUE13, RT.NUMBERVALUE14, RT.NUMBERVALUE15, RT.NUMBERVALUE16, \r\n" + 
					"                RT.DOUBLEVALUE1, RT.DOUBLEVALUE2, RT.DOUBLEVALUE3, RT.DOUBLEVALUE4, RT.DOUBLEVALUE5, RT.DOUBLEVALUE6, RT.DOUBLEVALUE7, RT.DOUBLEVALUE8, RT.DOUBLEVALUE9, RT.DOUBLEVALUE10, \r\n" + 
					"                RT.DOUBLEVALUE11, RT.DOUBLEVALUE12, RT.DOUBLEVALUE13, RT.DOUBLEVALUE14, RT.DOUBLEVALUE15, RT.DOUBLEVALUE16, RT.DOUBLEVALUE17, RT.DOUBLEVALUE18, RT.DOUBLEVALUE19, RT.DOUBLEVALUE20, \r\n" + 
					"                RT.APPROVALSTATUS, RT.CREATIONSYSTEMUSER_ID, RT.APPROVEDBYSYSTEMUSER_ID, RT.IMPORTEDTIMESTAMP, RT.PDACREATIONTIMESTAMP, RT.APPROVALTIMESTAMP, \r\n" + 
					"                RT.MOBILEDEVICE_ID, RT.MASTERROUTETRANSACTION_ID, RT.PLPC_ID, RT.OLDPLPC_ID,  \r\n" + 
					"                RT.SIGNATUREIMAGE, RT.PROCESSEDBYUSER_ID, RT.PROCESSEDTIMESTAMP, RT.PROCESSEDSTATUS, RT.PROCESSERRORMESSAGE, RT.WORKORDERNUMBER, RT.CUSTOMER_LINK_ID, RT.SYSTEMUSER_ID, RT.TIMESTAMP, RT.IMAGE1\r\n" + 
					"  from ROUTETRANSACTION RT\r\n" + 
					"  join ROUTETRANSACTIONTYPE RTT\r\n" + 
					"    on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\r\n" + 
					"  join ROUTECONTROL RC\r\n" + 
					"    on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					" where RTT.ROUTETRANSACTIONCATEGORY_ID = ?\r\n" + 
					"   and RT.ROUTETRANSACTIONTYPE_ID = ?\r\n" + 
					"   and RT.STOP_ID = ?\r\n" + 
					"   and RT.WEARERINVENTORY_ID = ?";
			stmt	= con.prepareStatement(sqlStatement);
	
			int	index	= 1;
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 306L);
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);
	
			rs	= stmt.executeQuery();
	
			if (rs.next()) {
				index	= 1;
				Date drivingDate = rs.getDate(index++);
				
				RouteTransaction routeTransaction = getRouteTransactionLineFromRS(rs, index);
				// The route control is never null here, because ROUTECONTROL is inner-joined on
				// RT.ROUTECONTROL_ID and the reader then builds a stub from that id.
				routeTransaction.getRouteControl().setDrivingDate(drivingDate);
				
				return routeTransaction;
			}
	
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	public List<Integer> getRouteTransactionIDsForStopAndWearerInventory(long stopID, long wearerInventoryID) throws ServerArchipelException {

		Connection	con	= Transaction.getConnection();
		ResultSet	rs	= null;
		PreparedStatement	stmt	= null;
		List<Integer> routeTransactionIDs = new ArrayList<>();

		try {

			// Collects the ROUTETRANSACTIONTYPE_ID of every transaction on the stop for the
			// inventory, one entry per row, so a type appears as many times as it has rows.
			String	sqlStatement	= "select RT.ROUTETRANSACTIONTYPE_ID\r\n" + 
								"  from ROUTETRANSACTION RT\r\n" + 
								" where RT.STOP_ID = ?\r\n" + 
								"   and RT.WEARERINVENTORY_ID = ?\r\n";
			stmt	= con.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);

			rs	= stmt.executeQuery();

			while (rs.next()) {
				routeTransactionIDs.add(rs.getInt(1));
			}

		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeTransactionIDs;
	}
	
	public boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// True when any category 1, type 703 transaction exists for the stop and inventory,
			// whatever its approval status.
			String sqlStatement = "select count(1) " +
								" from ROUTETRANSACTION RT " +
								" join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID" +
								" where RTT.ROUTETRANSACTIONCATEGORY_ID = ? "+
								"  and RT.ROUTETRANSACTIONTYPE_ID = ? " +
								"  and RT.STOP_ID = ? " +
								"  and RT.WEARERINVENTORY_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 703L);
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1) > 0;
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public boolean existsApprovedExchangeAdjustmentTransaction(long routeControlId, long stopId, long wearerInventoryId) throws ServerArchipelException {
		ResultSet	rs	= null;
		Connection	con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		boolean existsApprovedExchangeAdjustmentTransaction = false;
		try {

			// ROWNUM = 1 stops after the first approved type 304 or 305 row, so rs.next alone
			// gives the answer.
			String	sqlStatement	= "select RT.ROUTETRANSACTION_ID " +
										" from ROUTETRANSACTION RT " +
										" where RT.ROUTECONTROL_ID = ? " +
										"  and RT.STOP_ID = ? " +
										"  and RT.WEARERINVENTORY_ID = ? " + 
										"  and RT.ROUTETRANSACTIONTYPE_ID in (304, 305) " + 
										"   and RT.APPROVALSTATUS = 1 " +
										"  and ROWNUM = 1";

			stmt	= con.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setLong(index++, routeControlId);
			stmt.setLong(index++, stopId);
			stmt.setLong(index, wearerInventoryId);

			rs	= stmt.executeQuery();
			
			existsApprovedExchangeAdjustmentTransaction = rs.next();

		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsApprovedExchangeAdjustmentTransaction;
	}
	
	public void setProcessStatusForDuplicatesTransaction(long routeControlId) throws ServerArchipelException {
		
		Connection	conn	= Transaction.getConnection();
		PreparedStatement	stmt	= null;

		try {
			// Marks every received transaction of the route control that repeats an earlier one
			// (same ROUTECONTROL_ID, DEVICETRANSACTION_ID and PDACREATIONTIMESTAMP) as an error
			String	sqlStatement	= "update ROUTETRANSACTION OUTRT\r\n" + 
								"   set OUTRT.PROCESSEDSTATUS     = ?,\r\n" + 
								"       OUTRT.PROCESSERRORMESSAGE = ?, \r\n" +
								" \t\t\t OUTRT.SYSTEMUSER_ID       = ?, " +
								" \t\t\t OUTRT.TIMESTAMP           = ? " +
								" where OUTRT.ROUTECONTROL_ID = ?\r\n" + 
								"  and OUTRT.PROCESSEDSTATUS = ? \r\n" + 
								"   and exists\r\n" + 
								" (select MINTRX.FIRSTTRXID,\r\n" + 
								"               MINTRX.ROUTECONTROL_ID,\r\n" + 
								"               MINTRX.DEVICETRANSACTION_ID,\r\n" + 
								"               MINTRX.PDACREATIONTIMESTAMP\r\n" + 
								"          from (select min(INNRT.ROUTETRANSACTION_ID) " + 
								"                OVER(partition by INNRT.ROUTECONTROL_ID, INNRT.DEVICETRANSACTION_ID, INNRT.PDACREATIONTIMESTAMP " +
								"                     order by INNRT.ROUTECONTROL_ID, INNRT.DEVICETRANSACTION_ID, INNRT.PDACREATIONTIMESTAMP) as FIRSTTRXID,\r\n" + 
								"                       INNRT.ROUTECONTROL_ID,\r\n" + 
								"                       INNRT.DEVICETRANSACTION_ID,\r\n" + 
								"                       INNRT.PDACREATIONTIMESTAMP\r\n" + 
								"                  from ROUTETRANSACTION INNRT,\r\n" + 
								"                       (select ROUTECONTROL_ID,\r\n" + 
								"                               DEVICETRANSACTION_ID,\r\n" + 
								"                               PDACREATIONTIMESTAMP,\r\n" + 
								"                               count(*)\r\n" + 
								"                          from ROUTETRANSACTION \r\n" +
								"                         where ROUTECONTROL_ID = ? \r\n" +
								"                         group by ROUTECONTROL_ID,\r\n" + 
								"                                  DEVICETRANSACTION_ID,\r\n" + 
								"                                  PDACREATIONTIMESTAMP\r\n" + 
								"                        having count(*) > 1) MORETRX\r\n" + 
								"                 where INNRT.ROUTECONTROL_ID = MORETRX.ROUTECONTROL_ID\r\n" + 
								"                   and INNRT.DEVICETRANSACTION_ID =\r\n" + 
								"                       MORETRX.DEVICETRANSACTION_ID\r\n" + 
								"                   and INNRT.PDACREATIONTIMESTAMP =\r\n" + 
								"                       MORETRX.PDACREATIONTIMESTAMP) MINTRX\r\n" + 
								"         where OUTRT.ROUTETRANSACTION_ID > MINTRX.FIRSTTRXID\r\n" + 
								"           and OUTRT.ROUTECONTROL_ID = MINTRX.ROUTECONTROL_ID\r\n" + 
								"           and OUTRT.DEVICETRANSACTION_ID = MINTRX.DEVICETRANSACTION_ID\r\n" + 
								"           and OUTRT.PDACREATIONTIMESTAMP = MINTRX.PDACREATIONTIMESTAMP)";

			// MORETRX finds the key triples that occur more than once on the route control, and
			// MINTRX gives every row of those keys the lowest id in its group. A row is marked
			// only if its id is above that minimum and its processed status is still 0. For ids
			// 10, 12 and 15 sharing a key, 12 and 15 become status 3 and 10 is kept. A NULL
			// creation timestamp never matches, so such rows are never marked.
			stmt	= conn.prepareStatement(sqlStatement);
			int	index	= 1;
			
			// Parameters in order: status 3, the message, editor, time, the route control and
			// status 0 for the outer row, and the route control again for the MORETRX grouping.
			stmt.setLong(index++, 3L);
			stmt.setString(index++, "Duplicate routeTransaction row:same ROUTECONTROL_ID, DEVICETRANSACTION_ID, PDACREATIONTIMESTAMP exists. Set status error");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));

			stmt.setLong(index++, routeControlId);
			stmt.setLong(index++, 0L);
			
			stmt.setLong(index, routeControlId);
			
			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public boolean isRouteTransactionProcessed(long uniqueitemID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		// True when a type 804 row for the unique item in NUMBERVALUE1 has a positive NUMBERVALUE3
		// and was last changed within 14 days, judged by its TIMESTAMP. The inner join on
		// UNIQUEITEM also requires the item to exist.
		String sqlStatement = "select 1 " +
		                      " from ROUTETRANSACTION RT " +
		                      " join UNIQUEITEM UI " +
		                      "   on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1" +
		                      " where RT.TIMESTAMP > ? " +
		                      "   and RT.NUMBERVALUE1 = ? " +   
		                      "  and RT.NUMBERVALUE3 > 0 " +
		                      "  and RT.ROUTETRANSACTIONTYPE_ID = ?";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The cutoff is the server's current time minus 14 days.
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now().minusDays(14)));
			stmt.setLong(idx++, uniqueitemID);
			stmt.setLong(idx, 804L);
			
			rs = stmt.executeQuery(); 

			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
		
	}

	public void updateRouteTransactionsReasonCodeAndRebill(List<RouteTransaction> linesChanged) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(linesChanged)) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// One DUAL row per changed transaction, joined with UNION ALL, forms the MERGE source.
			// For two transactions the statement has 2 × 3 + 2 = 8 placeholders. Source rows whose
			// id matches no transaction are ignored by the MERGE.
			StringBuilder selectUpdatedValues = new StringBuilder();
			for (int i = 0; i < linesChanged.size(); i++) {
				selectUpdatedValues.append(" select ? RTID, ? REASONCODEID, ? STRINGVALUE10 from DUAL ");
				if (i < linesChanged.size() - 1) {
					selectUpdatedValues.append(" UNION ALL ");
				}
			}
			String sqlStatement = 
					"merge into ROUTETRANSACTION RT "
					+ " using ( " + selectUpdatedValues.toString() + " ) RTCURSOR "
					+ " on (RT.ROUTETRANSACTION_ID = RTCURSOR.RTID) "
					+ " when matched then "
					+ "  update"
					+ "      set RT.REASONCODE_ID = RTCURSOR.REASONCODEID,"
					+ "         RT.STRINGVALUE10 = RTCURSOR.STRINGVALUE10,"
					+ "         RT.SYSTEMUSER_ID = ?,"
					+ "         RT.TIMESTAMP     = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Each transaction binds its id, reason code id and STRINGVALUE10 in that order. The
			// reason code id is read without a null check, so every listed transaction needs a
			// reason code.
			for (RouteTransaction rt : linesChanged) {
				stmt.setLong(index++,	rt.getID());
				stmt.setLong(index++,	rt.getReasonCode().getID());
				stmt.setString(index++,	rt.getStringValue10());
			}
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Searches to find if >= 1 ROUTETRANSACTION lines remains PENDING
	 * 
	 * @param routeControlID The current RouteControl ID
	 * @return true if we find any pending transaction, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasPendingRT(long routeControlID) throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Any approval status 0 row of the route control, in any category, gives true; errors
			// give false.
			String sqlStatement = 
					"select RT.APPROVALSTATUS\r\n" + 
					"  from ROUTETRANSACTION RT\r\n" + 
					" where RT.APPROVALSTATUS = 0\r\n" +
					"	and RT.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Load ROUTETRANSACTION.ROUTETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID,
	 *  		APPROVALSTATUS and MOBILEDEVICE_ID of specified routeControlId
	 * @param routeControlId The id of the <tt>RouteControl</tt>
	 * @return A list of <tt>RouteTransactionForCountDTO</tt>
	 * @throws ServerArchipelException
	 */
	public List<RouteTransactionForCountDTO> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException {
		ArrayList<RouteTransactionForCountDTO> result = new ArrayList<RouteTransactionForCountDTO>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			con = Transaction.getConnection();
			// Reuses the invoice adjustment FROM and WHERE of the tab count, so the dialog and the
			// tab see the same rows. Here every approval status is returned, and the caller does
			// the counting.
			String sqlStatement = 
					"select RT.ROUTETRANSACTION_ID," + "\r\n" +
					"       RTT.ROUTETRANSACTIONTYPE_ID," + "\r\n" + 
					"       RT.APPROVALSTATUS," + "\r\n" + 
					"       RT.MOBILEDEVICE_ID" + "\r\n" + 
					fromAndWhereForCountOfInvoiceAdjustments();
			
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();			
			while (rs.next()) {
				int index = 1;
				RouteTransactionForCountDTO rt = new RouteTransactionForCountDTO(rs.getLong(index++));
				rt.setRouteTransactionTypeId(rs.getLong(index++));
				rt.setAprovalStatus(rs.getInt(index++));
				// A NULL MOBILEDEVICE_ID reads as 0.
				rt.setMobileDeviceID(rs.getLong(index));				
				result.add(rt);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	public Map<Long, List<TransactionDTO>> getRouteTransactionsForInvoiceAdjust(long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The criteria hold only the route control, which doBindVariables binds from index 1,
		// since no other placeholder precedes it.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ROUTECONTROL_ID", 1, routeControlId, 9);
		Map<Long, List<TransactionDTO>> allInvoiceAdjustmentsHM = new HashMap<>();
		try {			
			String sqlStatement = getSQLSelectAll();
			// Returns approved, unprocessed adjustments of types 701 to 706 in ascending id order,
			// so each invoice's list keeps that order.
			sqlStatement = sqlStatement + " and " + getSQLWhere(sc) + 
					" and RT.ROUTETRANSACTIONTYPE_ID between 701 and 706" +
					" and RT.APPROVALSTATUS = 1" +
					" and RT.PROCESSEDSTATUS = 0" +
					" order by ROUTETRANSACTION_ID";
				
			stmt = con.prepareStatement(sqlStatement);
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();			
			while (rs.next()) {
				int index = 1;
				// Each row becomes a full RouteTransaction and is then converted to a
				// TransactionDTO. The DTO's invoice id is the map key, and each key's list is
				// created on its first row.
				RouteTransaction routetransaction = getRouteTransactionLineFromRS(rs, index);
				TransactionDTO transDTO = routetransaction.convertToTransactionDTO();				
				List<TransactionDTO> allInvoiceAdjustments = allInvoiceAdjustmentsHM.get(transDTO.getInvoiceID());
				if (allInvoiceAdjustments == null) {
					allInvoiceAdjustments = new ArrayList<>();
					allInvoiceAdjustmentsHM.put(transDTO.getInvoiceID(), allInvoiceAdjustments);
				}
				allInvoiceAdjustments.add(transDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allInvoiceAdjustmentsHM;
	}

	/**
	 * Check if there are pending ROUTETRANSACTION lines between 701 and 706 (inclusive)
	 * 
	 * @param routeControlIDList The list of current RouteControl IDs
	 * @return true if we find any transaction which is not yet approved, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasInvoiceAdjustmentsNotApproved(List<Long> routeControlIDList) throws ServerArchipelException {
		return hasTransactionsNotApproved(routeControlIDList, 701, 706);
	}
	
	/**
	 * Check if there are pending ROUTETRANSACTION lines between 850 and 856 (inclusive)
	 * 
	 * @param routeControlIDList The list of current RouteControl IDs
	 * @return true if we find any transaction which is not yet approved, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasFirstAidTransactionsNotApproved(List<Long> routeControlIDList) throws ServerArchipelException {
		return hasTransactionsNotApproved(routeControlIDList, 850, 856);
	}
	
	/**
	 * Searches to find if there is any ROUTETRANSACTION lines belonging to the routeControlIDList and between fromRouteTransactionType and
	 * toRouteTransactionType that is neither approved nor rejected, that means ROUTETRANSACTION.APPROVALSTATUS = pending
	 * 
	 * @param routeControlIDList The list of current RouteControl IDs
	 * @param fromRouteTransactionType The RouteTransactionType from, e.g. 701
	 * @param toRouteTransactionType The RouteTransactionType to, e.g. 706
	 * @return true if we find any transaction which is not yet approved, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasTransactionsNotApproved(List<Long> routeControlIDList, int fromRouteTransactionType, int toRouteTransactionType) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// BETWEEN is inclusive, so both end types count. The route control ids are bound one
			// by one after the three fixed values, unlike the contract variant, which writes them
			// into the text.
			String sqlStatement = 
					"select count(1)\r\n" + 
					"  from ROUTETRANSACTION RT\r\n" + 
					" where RT.APPROVALSTATUS = ?\r\n" +
					" and RT.ROUTETRANSACTIONTYPE_ID between ? and ? \r\n" +
					" and " + prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList.size());			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 0);
			stmt.setLong(index++, fromRouteTransactionType);
			stmt.setLong(index++, toRouteTransactionType);
			for (int i = 0; i < routeControlIDList.size(); i++) {
				stmt.setLong(index++, routeControlIDList.get(i));
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else {
				return rs.getInt(1) > 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the invoice lines of the specified invoice headers together with the invoice adjustments
	 * (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706) linked to them, plus the invoice adjustments
	 * that are not linked to an existing invoice line.
	 * 
	 * @param invoiceHeadersIDList List of invoice header IDs to extract the transactions
	 * @param calculateMinimumInvoiceAmount if true, unlinked adjustments that are rejected or not included
	 *        in the minimum calculation are left out
	 * @return List of route transactions and invoice lines
	 * @throws ServerArchipelException if something wrongly happens
	 */
	public List<DTOMinInvoiceAmount> getRouteTransactionsAndInvoiceLinesForProcessedInvoices(List<Long> invoiceHeadersIDList, boolean calculateMinimumInvoiceAmount) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(invoiceHeadersIDList)) {
			return new ArrayList<>();
		}
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<DTOMinInvoiceAmount> routeTransactionsList = new ArrayList<>();
		
		try {
			// The first branch returns each invoice line once with each linked adjustment of types
			// 701 to 706, or once with NULL transaction columns when nothing links to it; lines
			// linked only to other types drop out. The second branch adds unlinked adjustments,
			// taking the line id from NUMBERVALUE9, the type from NUMBERVALUE10 and
			// subject-to-minimum from that type. calculateMinimumInvoiceAmount drops rejected (2)
			// rows and types excluded from the minimum. UNION removes exact duplicates.
			String sqlStatement = 
					"select IH.INVOICEHEADER_ID, IH.ROUTECONTROL_ID, IH.STOP_ID, IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.AMOUNT,\n" + 
					"       IL.SUBJECTTOMINIMUM, IL.EXTEND, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1, RT.ROUTETRANSACTIONTYPE_ID, RT.APPROVALSTATUS, C.MINIMUMINVOICEAMOUNT,\n" + 
					"       'Y' as RT_LINKED_TO_EXISTING_LINE\n" + 
					"  from INVOICEHEADER IH\n" + 
					"  left outer join INVOICELINE IL\n" + 
					"    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + 
					"  left outer join INVOICELINETYPE_DESC ILTD\n" + 
					"    on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" + 
					"  left outer join ROUTETRANSACTION RT\n" + 
					"    on IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID\n" + 
					"   and (RT.INVOICELINE_ID = IL.INVOICELINE_ID)\n" + 
					"  join CUSTOMER C\n" + 
					"    on IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
					" where (RT.INVOICELINE_ID is null or\n" + 
					"    (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 ))\n" + 
					"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeadersIDList.size()) +
					"union\n" + 
					"select RT.INVOICEHEADER_ID,\n" + 
					"				RT.ROUTECONTROL_ID,\n" + 
					"       IH.STOP_ID,\n" + 
					"       RT.NUMBERVALUE9,\n" + 
					"       RT.NUMBERVALUE10,\n" + 
					"       null,\n" + 
					"       ILT.INCLUDEINMINIMUMCALC,\n" + 
					"       'Y',\n" + 
					"       RT.ROUTETRANSACTION_ID,\n" + 
					"       RT.DOUBLEVALUE1,\n" + 
					"       RT.ROUTETRANSACTIONTYPE_ID,\n" + 
					"       RT.APPROVALSTATUS,\n" + 
					"       C.MINIMUMINVOICEAMOUNT,\n" + 
					"       'N' as RT_LINKED_TO_EXISTING_LINE\n" + 
					"  from ROUTETRANSACTION RT\n" + 
					"  join INVOICEHEADER IH\n" + 
					"    on RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" + 
					"  join INVOICELINETYPE ILT\n" + 
					"    on RT.NUMBERVALUE10 = ILT.INVOICELINETYPE_ID\n" + 
					"  join CUSTOMER C\n" + 
					"    on IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
					" where RT.ROUTETRANSACTIONTYPE_ID between 701 and 706\n" + 
					"   and RT.INVOICELINE_ID is null" +
					(calculateMinimumInvoiceAmount ? 
					   "  and RT.APPROVALSTATUS <> 2 and ILT.INCLUDEINMINIMUMCALC = 'Y' " : "") +
					"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeadersIDList.size());
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The header ids are bound twice, once for each UNION branch, in the same order.
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				getDTOMinInvoiceAmountFromRS(rs, routeTransactionsList, index);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return routeTransactionsList;
	}

	/**
	 * Reads the fourteen columns the two UNION branches share. NULL numbers become 0, so an
	 * unlinked adjustment's amount reads as 0.0 and a line without a transaction has transaction
	 * id 0.
	 */
	private static void getDTOMinInvoiceAmountFromRS(ResultSet rs, List<DTOMinInvoiceAmount> routeTransactionsList, int index) throws SQLException {
		DTOMinInvoiceAmount dtoMinInvoiceAmount = new DTOMinInvoiceAmount();
		dtoMinInvoiceAmount.setInvoiceHeaderID(rs.getLong(index++));
		dtoMinInvoiceAmount.setRouteControlID(rs.getLong(index++));
		dtoMinInvoiceAmount.setStopID(rs.getLong(index++));
		dtoMinInvoiceAmount.setInvoiceLineID(rs.getLong(index++));
		dtoMinInvoiceAmount.setInvoiceLineTypeID(rs.getInt(index++));
		dtoMinInvoiceAmount.setAmount(rs.getDouble(index++));
		dtoMinInvoiceAmount.setSubjectToMinimum("Y".equals(rs.getString(index++)));
		dtoMinInvoiceAmount.setExtend("Y".equals(rs.getString(index++)));
		dtoMinInvoiceAmount.setRouteTransactionID(rs.getLong(index++));
		dtoMinInvoiceAmount.setDoubleValue1(rs.getDouble(index++));
		dtoMinInvoiceAmount.setRouteTransactionTypeID(rs.getInt(index++));
		dtoMinInvoiceAmount.setApprovalStatus(rs.getInt(index++));
		dtoMinInvoiceAmount.setMinInvoiceAmount(rs.getDouble(index++));
		dtoMinInvoiceAmount.setRouteTransactionLinkedToExistingInvoiceLine("Y".equals(rs.getString(index)));
		
		routeTransactionsList.add(dtoMinInvoiceAmount);
	}
	
	 /**
	   * Load Route Transaction Types - 701 and 702
	   * @return the route transaction types mapped by their ID
	   * @throws ServerArchipelException
	   */
	
	  public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException {
	    ResultSet rs = null;
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    Map<Integer, RouteTransactionType> result = new HashMap<Integer, RouteTransactionType>();
	        
	    try { 
	      // Loads types 701 and 702 keyed by id. The description is the factory text, also copied
	      // to the factory description, with no localization.
	      String sqlStatement =  
	          "select RTT.ROUTETRANSACTIONTYPE_ID, RTT.FACTORYDESCRIPTION, RTT.APPROVEMANUALLY_YN \r\n" + 
	          "  from ROUTETRANSACTIONTYPE RTT\r\n" + 
	          " where RTT.ROUTETRANSACTIONTYPE_ID in (?, ?)" ;
	      
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, 701L);
	      stmt.setLong(2, 702L);
	      rs = stmt.executeQuery();
	      while (rs.next()) {
	        int index = 1;
	        int id = rs.getInt(index++);
	        RouteTransactionType rtt = new RouteTransactionType(id);
	        rtt.setDescription(rs.getString(index++));
	        rtt.setApproveManually_YN("Y".equals(rs.getString(index)));
	        rtt.setFactoryDescription(rtt.getDescription());
	        result.put(id, rtt);
	      }
	    } catch (SQLException ex) {
	      ExceptionHandlerServer.handle(ex);
	      return result;
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    return result;
	  }

	  public Map<CustomerSpecialChargeComparable, Double> getOverAmountsPerSpecialCharge(long invoiceHeaderID, boolean appliedOverSpecialCharges) throws ServerArchipelException {
		  ResultSet rs = null;
		    Connection con = Transaction.getConnection();
		    PreparedStatement stmt = null;
		    Map<CustomerSpecialChargeComparable, Double> overAmounts = new HashMap<>();
		        
		    try { 
		      // Sums an amount per special charge on the invoice's lines. Extended lines
		      // contribute their amount plus pending or approved, unprocessed adjustments of types
		      // 701 to 706; non-extended type 9 lines contribute only those adjustments.
		      // appliedOverSpecialCharges picks charges that are, or with false are not, linked to
		      // line type 16. Example: an extended line of 100 with adjustments -20 and -5, plus a
		      // type 9 line with an adjustment of -10, gives 65.
		      String sqlStatement =  
		    		"WITH V_SC_OVERAMT as\r\n" + 
		    		" (select SC.SPECIALCHARGE_ID,\r\n" + 
		    		"         SCPIL.SPECIALCHARGECODE,\r\n" + 
		    		"         SC.STARTDATE,\r\n" + 
		    		"         SC.NEWPERCENTAGE,\r\n" + 
		    		"         SC.OLDPERCENTAGE,\r\n" + 
		    		"         SC.NEWAMOUNT,\r\n" + 
		    		"         SC.OLDAMOUNT,\r\n" + 
		    		"         SC.FIXEDAMOUNT,\r\n" + 
		    		"         SC.MINIMUMAMOUNT,\r\n" + 
		    		"         SC.MAXIMUMAMOUNT,\r\n" + 
		    		"         IL.AMOUNT +\r\n" + 
		    		"         (select nvl(sum(RT.DOUBLEVALUE1), 0)\r\n" + 
		    		"            from ROUTETRANSACTION RT\r\n" + 
		    		"           where RT.APPROVALSTATUS in (0, 1)\r\n" + 
		    		"							and RT.PROCESSEDSTATUS = 0 \n" + 
		    		"							and RT.ROUTETRANSACTIONTYPE_ID between 701" +
		    		"							and 706 \n" +
		    		"             and RT.INVOICELINE_ID = IL.INVOICELINE_ID) AMOUNT\r\n" + 
		    		"    from SPECIALCHARGEPERINVLINE SCPIL\r\n" + 
		    		"    join SPECIALCHARGE SC\r\n" + 
		    		"      on SCPIL.SPECIALCHARGECODE = SC.CODE\r\n" + 
		    		"    join INVOICELINE IL\r\n" + 
		    		"      on SCPIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" + 
		    		" where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y' \n" +
		    		"    and " + (appliedOverSpecialCharges ? "" : " not ") + " exists (select 1 " + 
		    		"	from INVOICELINETYPECHARGE ILTC " + 
		    		"	where ILTC.INVOICELINETYPE_ID = 16" + 
		    		"	and ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID) \n" +
		    		"  union all\r\n" + 
		    		"  select SC.SPECIALCHARGE_ID,\r\n" + 
		    		"         SCPIL.SPECIALCHARGECODE,\r\n" + 
		    		"         SC.STARTDATE,\r\n" + 
		    		"         SC.NEWPERCENTAGE,\r\n" + 
		    		"         SC.OLDPERCENTAGE,\r\n" + 
		    		"         SC.NEWAMOUNT,\r\n" + 
		    		"         SC.OLDAMOUNT,\r\n" + 
		    		"         SC.FIXEDAMOUNT,\r\n" + 
		    		"         SC.MINIMUMAMOUNT,\r\n" + 
		    		"         SC.MAXIMUMAMOUNT,\r\n" + 
		    		"         (select nvl(sum(RT.DOUBLEVALUE1), 0)\r\n" + 
		    		"            from ROUTETRANSACTION RT\r\n" + 
		    		"           where RT.APPROVALSTATUS in (0, 1)\r\n" + 
		    		"							and RT.PROCESSEDSTATUS = 0 \n" + 
		    		"							and RT.ROUTETRANSACTIONTYPE_ID between 701" +
		    		"																	and 706 \n" +
		    		"             and RT.INVOICELINE_ID = IL.INVOICELINE_ID) AMOUNT\r\n" + 
		    		"    from SPECIALCHARGEPERINVLINE SCPIL\r\n" + 
		    		"    join SPECIALCHARGE SC\r\n" + 
		    		"      on SCPIL.SPECIALCHARGECODE = SC.CODE\r\n" + 
		    		"    join INVOICELINE IL\r\n" + 
		    		"      on SCPIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" + 
		    		" where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'N' and IL.INVOICELINETYPE_ID = 9 \n" +
		    		"    and " + (appliedOverSpecialCharges ? "" : " not ") + " exists (select 1 " + 
		    		"	from INVOICELINETYPECHARGE ILTC " + 
		    		"	where ILTC.INVOICELINETYPE_ID = 16" + 
		    		"	and ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID)) \n" +
		    		"select V_SC_OVERAMT.SPECIALCHARGE_ID,\r\n" + 
		    		"       V_SC_OVERAMT.SPECIALCHARGECODE,\r\n" + 
		    		"       V_SC_OVERAMT.STARTDATE,\r\n" + 
		    		"       V_SC_OVERAMT.NEWPERCENTAGE,\r\n" + 
		    		"       V_SC_OVERAMT.OLDPERCENTAGE,\r\n" + 
		    		"       V_SC_OVERAMT.NEWAMOUNT,\r\n" + 
		    		"       V_SC_OVERAMT.OLDAMOUNT,\r\n" + 
		    		"       V_SC_OVERAMT.FIXEDAMOUNT,\r\n" + 
		    		"       V_SC_OVERAMT.MINIMUMAMOUNT,\r\n" + 
		    		"       V_SC_OVERAMT.MAXIMUMAMOUNT,\r\n" + 
		    		"       SUM(V_SC_OVERAMT.AMOUNT)\r\n" + 
		    		"  FROM V_SC_OVERAMT\r\n" + 
		    		" group by V_SC_OVERAMT.SPECIALCHARGE_ID,\r\n" + 
		    		"          V_SC_OVERAMT.SPECIALCHARGECODE,\r\n" + 
		    		"          V_SC_OVERAMT.STARTDATE,\r\n" + 
		    		"          V_SC_OVERAMT.NEWPERCENTAGE,\r\n" + 
		    		"          V_SC_OVERAMT.OLDPERCENTAGE,\r\n" + 
		    		"          V_SC_OVERAMT.NEWAMOUNT,\r\n" + 
		    		"          V_SC_OVERAMT.OLDAMOUNT,\r\n" + 
		    		"          V_SC_OVERAMT.FIXEDAMOUNT,\r\n" + 
		    		"          V_SC_OVERAMT.MINIMUMAMOUNT,\r\n" + 
		    		"          V_SC_OVERAMT.MAXIMUMAMOUNT\r\n";
		      
		      stmt = con.prepareStatement(sqlStatement);
		      // The same invoice id fills the WHERE clause of each UNION ALL branch.
		      stmt.setLong(1, invoiceHeaderID);
		      stmt.setLong(2, invoiceHeaderID);
		      rs = stmt.executeQuery();
		      while (rs.next()) {
		        int index = 1;
		        CustomerSpecialChargeComparable csc = new CustomerSpecialChargeComparable(rs.getLong(index++));
		        csc.setCode(rs.getString(index++));
		        csc.setStartDate(rs.getDate(index++));
		        csc.setNewPercentage(rs.getDouble(index++));
		        csc.setOldPercentage(rs.getDouble(index++));
		        csc.setNewAmount(rs.getDouble(index++));
		        csc.setOldAmount(rs.getDouble(index++));
		        csc.setFixedAmount("Y".equals(rs.getString(index++)));
		        // MINIMUMAMOUNT and MAXIMUMAMOUNT are optional; only a non-NULL value sets the
		        // has-minimum or has-maximum flag together with its amount.
		        double min = rs.getDouble(index++);
		        if (!rs.wasNull()) {
		        	csc.setHasMinim(true);
		        	csc.setMinimumAmount(min);
		        }
		        double max = rs.getDouble(index++);
		        if (!rs.wasNull()) {
		        	csc.setHasMaxim(true);
		        	csc.setMaximumAmount(max);
		        }
		        // The summed amount is the last column; the charge object is the map key.
		        overAmounts.put(csc, rs.getDouble(index));
		      }
		    } catch (SQLException se) {
		      ExceptionHandlerServer.handle(se);
		      return overAmounts;
		    } finally {
		      DbUtils.close(rs, stmt);
		    }
		    return overAmounts;
	}

	public InvoiceLine getInvoiceLineAndRouteTransaction(long invoiceHeaderId, int invoiceLineType, String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceLine invoiceLine = null;
		StringBuilder sqlStatement;
		try {
			// Finds a line of the header by type and code; if several lines or several linked
			// transactions match, only the first row is used. The line is always built as an
			// InvoiceLineVarious. The temporary dummy id holds the transaction id, or -1 when none
			// is linked, and the adjustment amount is set only when one is. Returns null when
			// nothing matches or on error.
			sqlStatement = new StringBuilder("select IL.INVOICELINE_ID, IL.AMOUNT, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1  \n")
					.append("  from INVOICELINE IL left outer join ROUTETRANSACTION RT on RT.INVOICELINE_ID = IL.INVOICELINE_ID \n")
					.append(" where IL.INVOICEHEADER_ID = ? \n")
					.append("   and IL.INVOICELINETYPE_ID = ? \n")
					.append("   and IL.CODE = ? ");
			stmt = con.prepareStatement(sqlStatement.toString());

			int idx = 1;
			stmt.setLong(idx++, invoiceHeaderId);
			stmt.setLong(idx++, invoiceLineType);
			stmt.setString(idx++, code);
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				invoiceLine = new InvoiceLineVarious(rs.getLong(idx++));
				invoiceLine.setAmount(rs.getDouble(idx++));
				long routeTransactionID = rs.getLong(idx++);
				if (rs.wasNull()) {
					invoiceLine.setTemporarDummyID(-1);
				} else {
					invoiceLine.setTemporarDummyID(routeTransactionID);
					invoiceLine.setAdjustmentPDAAmount(rs.getDouble(idx));
				}
			}
		} catch (final Exception e) {
		    ExceptionHandlerServer.handle(e) ;
		    return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return invoiceLine;
	}

    public double[] getSumOfAdjustmentsForTaxRecalc(long invoiceHeaderId, long invoicelineId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double[] adjQtyAmtDelqty = new double[]{0d, 0d, 0d};
		StringBuilder sqlStatement;
		try {
            // Sums quantity, amount and delivered quantity of pending or approved adjustments of
            // types 701 to 706 on one line of the invoice. The array stays {0, 0, 0} when there
            // are none or on error. Example: adjustments (-1, -12.5, -1) and (-2, -25.0, 0) give
            // {-3, -37.5, -1}.
            sqlStatement = new StringBuilder("select RT.INVOICELINE_ID, \r\n")
                    .append("       sum(RT.NUMBERVALUE1) ADJQTY, \r\n")
                    .append("       sum(RT.DOUBLEVALUE1) ADJVALUE, \r\n")
                    .append("       sum(RT.NUMBERVALUE2) ADJDELQTY \r\n")
                    .append("  from ROUTETRANSACTION RT \r\n")
                    .append(" where RT.ROUTETRANSACTIONTYPE_ID in ( 701, 702, 703, 704, 705, 706)    and RT.INVOICEHEADER_ID = ? \r\n")
                    .append("   and RT.INVOICELINE_ID = ? \r\n")
                    .append("   and RT.APPROVALSTATUS in ( 1, 0)    group by  RT.INVOICELINE_ID");
            stmt = con.prepareStatement(sqlStatement.toString());
            int idx = 1;
            stmt.setLong(idx++, invoiceHeaderId);
            stmt.setLong(idx, invoicelineId);
            rs = stmt.executeQuery();
            // the first column is the invoice line id, the sums follow it
            idx = 2;
            if (rs.next()) {
                adjQtyAmtDelqty[0] = rs.getDouble(idx++);
                adjQtyAmtDelqty[1] = rs.getDouble(idx++);
                adjQtyAmtDelqty[2] = rs.getDouble(idx);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e) ;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return adjQtyAmtDelqty;
    }

	public List<RouteTransaction> getRouteTransactionForTaxRecalc(long invoiceHeaderId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteTransaction> lstRt = new ArrayList<>();
		StringBuilder sqlStatement;
		try {
			// Returns type 701 and 702 transactions of the invoice, whatever their approval
			// status, with the line and line type taken from the joined line.
			sqlStatement = new StringBuilder(" select RT.ROUTETRANSACTION_ID, IL.INVOICELINE_ID, \r\n")
					.append("        IL.INVOICELINETYPE_ID, \r\n")
					.append("         RT.ROUTETRANSACTIONTYPE_ID,\r\n")
					.append("        RT.INVOICEHEADER_ID, \r\n")
					.append("        RT.REASONCODE_ID \r\n")
					.append(",        RT.DOUBLEVALUE1 \r\n")
					.append("   from ROUTETRANSACTION RT\r\n")
					.append("   left outer join INVOICELINE IL\r\n")
					.append("     on IL.INVOICELINE_ID = RT.INVOICELINE_ID\r\n")
					.append("  where RT.INVOICEHEADER_ID = ? \r\n")
					.append("    and RT.ROUTETRANSACTIONTYPE_ID in (701, 702 )");

			stmt = con.prepareStatement(sqlStatement.toString());
			int idx = 1;
			stmt.setLong(idx, invoiceHeaderId);
			rs = stmt.executeQuery();
			while(rs.next()) {
				idx = 1; // idx reset
				RouteTransaction rt = new RouteTransaction(rs.getLong(idx++));

				// With a linked line, the line type is read into a new InvoiceLineVarious; without
				// one, that column is skipped so the next read lands on the transaction type.
				long ilId = rs.getLong(idx++);
				if(!rs.wasNull()) {
					InvoiceLineVarious ilv = new InvoiceLineVarious(ilId);
					ilv.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
					rt.setInvoiceLine(ilv);
				} else {
					idx++; // don't set Invoice Line
				}

				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				
				// It is possible that some route transactions have no invoice on them
				long ihId = rs.getLong(idx++);
				if(!rs.wasNull()) {
					rt.setInvoiceHeader(new InvoiceHeader(ihId));
				}
				
				long reasonCodeId = rs.getLong(idx++);
				if(!rs.wasNull()) {
					rt.setReasonCode(new ReasonCode(reasonCodeId));
				}
				rt.setDoubleValue1(rs.getDouble(idx));
				lstRt.add(rt);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e) ;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lstRt;
	}


	public long getRouteTransactionId(long deviceTransactionID, long invoiceHeaderID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1l;

		try {
			// Finds an adjustment of types 701 to 706 on the invoice whose NUMBERVALUE9 equals
			// that of some transaction on the same invoice carrying the device transaction id. The
			// device transaction's own row qualifies when it is itself such an adjustment. Returns
			// -1 when nothing matches or on error.
			String sqlStatement = "select R.ROUTETRANSACTION_ID " +
					"  from ROUTETRANSACTION R " +
					" where R.INVOICEHEADER_ID = ? " +
					"  and R.ROUTETRANSACTIONTYPE_ID between 701      and 706" +
					"   and exists (select 1 " +
					"          from ROUTETRANSACTION RT " +
					"         where RT.DEVICETRANSACTION_ID = ? " +
					"           and RT.INVOICEHEADER_ID = ? " +
					"           and R.NUMBERVALUE9 = RT.NUMBERVALUE9)";

			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, deviceTransactionID);
			stmt.setLong(index, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (final Exception e) {
		    ExceptionHandlerServer.handle(e) ;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	public void updateRouteTransactionStringValue10(List<Long> routeTransactionRebillIDList) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(routeTransactionRebillIDList)) {
			return;
		}
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			// Sets STRINGVALUE10 to 'N' on the listed ids. The list-taking variant writes the ids
			// into the SQL text, so only the three SET placeholders are bound.
			sqlStatement = " update ROUTETRANSACTION RT "
					+ " \t set RT.STRINGVALUE10"
					+ "\t      = ?, "
					+ " \t\t\t RT.SYSTEMUSER_ID       = ?, "
					+ " \t\t\t RT.TIMESTAMP           = ? "
					+ "  where "
					+ prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", routeTransactionRebillIDList, routeTransactionRebillIDList.size());

			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "N");
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
		    ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void deleteAndRecreateRouteTransactionsForAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// The session user and the ids of the invoice, route control and stop are read first, so
		// the transaction must carry all three references.
		long sysuserID = getSession().getSysUserProfile().getID();
		Timestamp currentDateTime = Timestamp.valueOf(LocalDateTime.now());
		long invoiceHeaderID = routeTransaction.getInvoiceHeader().getID();
		long routeControlID = routeTransaction.getRouteControl().getID();
		long stopID = routeTransaction.getStop().getID();
		boolean isRebill = routeTransaction.isRebill();
		ResultSet rs = null;
		String sqlStatement;
		try {
			// Removes every row of types 701 to 707 for this invoice, route control and stop
			// before the replacements are created.
			sqlStatement = "delete from ROUTETRANSACTION RT \r\n"
					+ " where RT.INVOICEHEADER_ID = ?\r\n"
					+ "   and RT.ROUTECONTROL_ID = ?\r\n"
					+ "   and RT.STOP_ID = ?   and RT.ROUTETRANSACTIONTYPE_ID between 701   and 707";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, stopID);
			stmt.executeUpdate();

			// The delete statement is closed here because stmt is reused for the select; the
			// finally block closes only the last statement.
			DbUtils.close(stmt);

			// Each extended line with a positive amount yields its negated billed quantity and
			// amount; for example, a line with quantity 3 and amount 45.00 gives -3 and -45.00.
			sqlStatement = " select IL.INVOICELINE_ID, -IL.BILLEDQTY, -IL.AMOUNT, ILT.REBILLADJUSTMENT "
					+ "   from INVOICEHEADER IH\r\n"
					+ "    join INVOICELINE IL\r\n"
					+ "      on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n"
					+ "    join INVOICELINETYPE ILT\r\n"
					+ "      on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
					+ "  where IH.INVOICEHEADER_ID = ? and IL.AMOUNT > 0 and IL.EXTEND = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();
			RouteTransaction rt = null;
			while (rs.next()) {
				int idx = 1;
				rt = new RouteTransaction();
				rt.setReasonCode(routeTransaction.getReasonCode());
				rt.setRouteControl(routeTransaction.getRouteControl());
				rt.setStop(routeTransaction.getStop());
				// Every replacement is type 701, approved at once by the session user, with
				// NUMBERVALUE10 set to 707. deleteRouteTransactionsForFullCreditOnWebX finds these
				// rows by that value.
				rt.setRouteTransactionType(new RouteTransactionType(701L));
				rt.setApprovalStatus(1);
				rt.setCreationSystemUserID(sysuserID);
				rt.setApprovedBySystemUserID(sysuserID);
				rt.setApprovalTimestamp(LocalDateTime.now());
				rt.setSystemUserID(sysuserID);
				rt.setTimestamp(currentDateTime);
				rt.setInvoiceHeader(routeTransaction.getInvoiceHeader());
				rt.setNumberValue10(707L);
				rt.setInvoiceLine(new InvoiceLineProduct(rs.getLong(idx++)));
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				// STRINGVALUE10 becomes 'Y' only when the source transaction is a rebill and the
				// line's type has REBILLADJUSTMENT 'Y'; otherwise it is 'N'.
				rt.setStringValue10(isRebill && "Y".equalsIgnoreCase(rs.getString(idx))? "Y" : "N");
				// The new transaction carries no device transaction id, so createOrStore writes 0
				// there, and the id comes from getTableNextID.
				create(rt);
			}
		} catch (SQLException sqle) {
		    ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void deleteRouteTransactionsForFullCreditOnWebX(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long invoiceHeaderID = invoiceHeaderDto.getID();
		long routeControlID = invoiceHeaderDto.getRouteControlID();
		long stopID = invoiceHeaderDto.getStopID();
		String sqlStatement;
		try {
			// Deletes the rows of the invoice, route control and stop that carry NUMBERVALUE10 =
			// 707, the marker written by deleteAndRecreateRouteTransactionsForAdjustAllTo0,
			// whatever their type.
			sqlStatement = "delete from ROUTETRANSACTION RT \r\n"
					+ " where RT.INVOICEHEADER_ID = ?\r\n"
					+ "   and RT.ROUTECONTROL_ID = ?\r\n"
					+ "   and RT.STOP_ID = ?   and RT.NUMBERVALUE10 = 707";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, stopID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
		    ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateInvoiceAdjustmentRouteTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		try {
			// In an UPDATE every right-hand column reads the value from before the statement.
			// STRINGVALUE9 therefore receives the old REASONCODE_ID while REASONCODE_ID is
			// replaced in the same statement: reason 12 replaced by 15 leaves STRINGVALUE9 holding
			// 12. The row is also approved (1) and may change type.
			sqlStatement = "update ROUTETRANSACTION RT\n" +
					"   set RT.NUMBERVALUE1            = ?,\n" +
					"       RT.NUMBERVALUE2            = ?,\n" +
					"       RT.NUMBERVALUE11           = ?,\n" +
					"       RT.NUMBERVALUE12           = ?,\n" +
					"       RT.DOUBLEVALUE1            = ?,\n" +
					"       RT.DOUBLEVALUE11           = ?,\n" +
					"       RT.STRINGVALUE9            = RT.REASONCODE_ID,\n" +
					"       RT.STRINGVALUE10           = ?,\n" +
					"       RT.APPROVALSTATUS          = 1 ,\n" +
					"       RT.REASONCODE_ID           = ?,\n" +
					"       RT.ROUTETRANSACTIONTYPE_ID = ?,\n" +
					"       RT.APPROVEDBYSYSTEMUSER_ID = ?,\n" +
					"       RT.APPROVALTIMESTAMP       = ?,\n" +
					"       RT.SYSTEMUSER_ID \t\t\t\t\t = ?,\n" +
					"       RT.TIMESTAMP       \t\t\t\t = ?\n" +
					" where RT.ROUTETRANSACTION_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeTransaction.getNumberValue1());
			stmt.setLong(index++, routeTransaction.getNumberValue2());
			stmt.setLong(index++, routeTransaction.getNumberValue11());
			stmt.setLong(index++, routeTransaction.getNumberValue12());
			stmt.setDouble(index++, routeTransaction.getDoubleValue1());
			stmt.setDouble(index++, routeTransaction.getDoubleValue11());
			stmt.setString(index++, routeTransaction.getStringValue10());
			// A missing reason code clears the column to NULL instead of keeping the stored one.
			if (routeTransaction.getReasonCode() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, routeTransaction.getReasonCode().getID());
			}
			stmt.setLong(index++, routeTransaction.getRouteTransactionType().getID());
			stmt.setLong(index++, getSysUserID());
			// The approval time and the change time come from separate clock reads, so they can
			// differ by a few milliseconds.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index, routeTransaction.getID());
			stmt.executeUpdate();
		} catch (SQLException e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	public List<DTOVertexTaxRecalculationOnWebX> getRouteTransactionsAndInvoiceLinesForVertexTaxRecalculation(List<Long> invoiceHeadersIDList) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(invoiceHeadersIDList)) {
			return new ArrayList<>();
		}
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<DTOVertexTaxRecalculationOnWebX> routeTransactionsList = new ArrayList<>();
		try {
			// The generated SQL contains the header id IN list twice, once per UNION branch, so
			// the ids are bound twice in the same order.
			String sqlStatement = getSqlStatementForVertexTaxRecalculation(invoiceHeadersIDList);
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				getDTOVertexTaxRecalculationOnWebXFromRS(rs, routeTransactionsList, index);
			}

		} catch (SQLException e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeTransactionsList;
	}

	/**
	 * The first branch returns unlinked tax lines (type 18) and lines with a non-rejected
	 * adjustment of types 701 to 706, with tax data from INVOICELINEEXTRAINFO. The second returns
	 * non-rejected unlinked adjustments, with line id and type from NUMBERVALUE9 and
	 * NUMBERVALUE10, amount 0 and extend 'N'. Their rate comes from VERTEXTRANSACTIONLOG by
	 * invoice number plus 'LD': types 703, 704 and 706 use 'LOST_GARMENT', 705 uses
	 * 'DAMAGED_GARMENT', others give 0. Only status 2 log rows count, and the first is used.
	 */
	private static String getSqlStatementForVertexTaxRecalculation(List<Long> invoiceHeadersIDList) {
		return "select IH.INVOICEHEADER_ID, IH.ROUTECONTROL_ID, IH.STOP_ID, IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.AMOUNT, IL.EXTEND,\n" +
				"       ILE.TOTALTAXPERCENTAGE, ILE.TOTALTAX, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1, RT.DOUBLEVALUE6, RT.ROUTETRANSACTIONTYPE_ID, CU.INVOICEAMOUNTDECIMALS,\n" +
				"       'Y' as RT_LINKED_TO_EXISTING_LINE\n" +
				"  from INVOICEHEADER IH\n" +
				"  left outer join INVOICELINE IL\n" +
				"    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
				"  left outer join INVOICELINETYPE_DESC ILTD\n" +
				"    on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
				"  left outer join INVOICELINEEXTRAINFO ILE\n" +
				"    on IL.INVOICELINE_ID = ILE.INVOICELINE_ID\n" +
				"  left outer join ROUTETRANSACTION RT\n" +
				"    on IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID\n" +
				"   and RT.INVOICELINE_ID = IL.INVOICELINE_ID\n" +
				"  join CURRENCY CU\n" +
				"    on CU.CURRENCY_ID = IH.CURRENCY_ID\n" +
				" where (RT.INVOICELINE_ID is null and IL.INVOICELINETYPE_ID = 18 or\n" +
				"    (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 \tand RT.APPROVALSTATUS <> 2 ))\n" +
				"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeadersIDList.size()) +
				"union\n" +
				"select RT.INVOICEHEADER_ID,\n" +
				"       RT.ROUTECONTROL_ID,\n" +
				"       IH.STOP_ID,\n" +
				"       RT.NUMBERVALUE9,\n" +
				"       RT.NUMBERVALUE10,\n" +
				"       0,--amount\n" +
				"       'N',--extend\n" +
				"            case\r\n" +
				"         when RT.ROUTETRANSACTIONTYPE_ID in ( 703, 704, 706 ) then\n" +
				"          NVL((select VTL.COMBINEDRATE\n" +
				"                from VERTEXTRANSACTIONLOG VTL\n" +
				"               where VTL.DOCUMENTNUMBER = TO_CHAR(IH.INVOICENUMBER) || 'LD'\n" +
				"                 and VTL.PRODUCTCODE = 'LOST_GARMENT'\n" +
				"                 and VTL.STATUS = 2\n" +
				"                 and ROWNUM = 1),\n" +
				"              0)\n" +
				"         when RT.ROUTETRANSACTIONTYPE_ID = 705 then\n" +
				"          NVL((select VTL.COMBINEDRATE\n" +
				"                from VERTEXTRANSACTIONLOG VTL\n" +
				"               where VTL.DOCUMENTNUMBER = TO_CHAR(IH.INVOICENUMBER) || 'LD'\n" +
				"                 and VTL.PRODUCTCODE = 'DAMAGED_GARMENT'\n" +
				"                 and VTL.STATUS = 2\n" +
				"                 and ROWNUM = 1),\n" +
				"              0)\n" +
				"         else\n" +
				"          0\n" +
				"       end,--total tax percentage\n" +
				"       0,\n" +
				"       RT.ROUTETRANSACTION_ID,\n" +
				"       RT.DOUBLEVALUE1,\n" +
				"       RT.DOUBLEVALUE6,\n" +
				"       RT.ROUTETRANSACTIONTYPE_ID,\n" +
				"       CU.INVOICEAMOUNTDECIMALS,\n" +
				"       'N' as RT_LINKED_TO_EXISTING_LINE" +
				"  from ROUTETRANSACTION RT\n" +
				"  join INVOICEHEADER IH\n" +
				"    on RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
				"  join INVOICELINETYPE ILT\n" +
				"    on RT.NUMBERVALUE10 = ILT.INVOICELINETYPE_ID\n" +
				"  join CUSTOMER C\n" +
				"    on IH.BILLTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
				"  join CURRENCY CU\n" +
				"    on CU.CURRENCY_ID = IH.CURRENCY_ID\n" +
				" where RT.ROUTETRANSACTIONTYPE_ID between 701 and 706\n" +
				"   and RT.INVOICELINE_ID is null" +
				"   and RT.APPROVALSTATUS <> 2" +
				"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeadersIDList.size());
	}

  @SuppressWarnings("unused")
  private static void getDTOVertexTaxRecalculationOnWebXFromRS(final ResultSet rs, final List<DTOVertexTaxRecalculationOnWebX> routeTransactionsList, int index)
      throws SQLException {
    // Reads the fifteen columns the two branches share, in order; NULL numbers read as 0.
    final DTOVertexTaxRecalculationOnWebX dtoVertexTax = new DTOVertexTaxRecalculationOnWebX();
    dtoVertexTax.setInvoiceHeaderID(rs.getLong(index++));
    dtoVertexTax.setRouteControlID(rs.getLong(index++));
    dtoVertexTax.setStopID(rs.getLong(index++));
    dtoVertexTax.setInvoiceLineID(rs.getLong(index++));
    dtoVertexTax.setInvoiceLineTypeID(rs.getInt(index++));
    dtoVertexTax.setAmount(rs.getDouble(index++));
    dtoVertexTax.setExtend("Y".equals(rs.getString(index++)));
    dtoVertexTax.setTotalTaxPercentage(rs.getDouble(index++));
    dtoVertexTax.setTotalTax(rs.getDouble(index++));
    dtoVertexTax.setRouteTransactionID(rs.getLong(index++));
    dtoVertexTax.setDoubleValue1(rs.getDouble(index++));
    dtoVertexTax.setDoubleValue6(rs.getDouble(index++));
    dtoVertexTax.setRouteTransactionTypeID(rs.getInt(index++));
    dtoVertexTax.setInvoiceAmountDecimals(rs.getInt(index++));
    dtoVertexTax.setRouteTransactionLinkedToExistingInvoiceLine("Y".equals(rs.getString(index)));
    routeTransactionsList.add(dtoVertexTax);
  }

  public void updateRouteTransactionForTaxLine(double doubleValue1, int routeTransactionType, long routeTransactionID, long reasonCodeID)
      throws ServerArchipelException {

    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // Replaces the amount, type and reason code of one transaction. The reason code id is always
      // bound as a number, so 0 is stored as 0 rather than NULL. The approval fields stay as they
      // were.
      final String sqlStatement = " update ROUTETRANSACTION RT\n" + //
          "   set RT.DOUBLEVALUE1            = ?,\n" + //
          "       RT.ROUTETRANSACTIONTYPE_ID = ?,\n" + //
          "       RT.SYSTEMUSER_ID           = ?,\n" + //
          "       RT.TIMESTAMP               = ?,\n" + //
          "       RT.REASONCODE_ID           = ?\n" + //
          " where RT.ROUTETRANSACTION_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDouble(index++, doubleValue1);
      stmt.setInt(index++, routeTransactionType);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, reasonCodeID);
      stmt.setLong(index, routeTransactionID);
      stmt.executeUpdate();
    } catch (final SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public void updateApprovalStatusRouteTransaction(long routeTransactionId) throws ServerArchipelException {
    // Ids of 0 or less return before any SQL runs.
    if (routeTransactionId <= 0) {
      return;
    }
    final Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // Approves only a pending row; an already approved or rejected row matches nothing and stays
      // as it is.
      final String sqlStatement = "update ROUTETRANSACTION RT\n" + //
          "   set RT.APPROVALSTATUS          = 1 ,\n" + //
          "       RT.APPROVEDBYSYSTEMUSER_ID = ?,\n" + //
          "       RT.APPROVALTIMESTAMP       = ?,\n" + //
          "       RT.SYSTEMUSER_ID \t\t\t\t\t = ?,\n" + //
          "       RT.TIMESTAMP       \t\t\t\t = ?\n" + //
          " where RT.ROUTETRANSACTION_ID = ? and RT.APPROVALSTATUS = 0";
      stmt = conn.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index, routeTransactionId);
      stmt.executeUpdate();
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public void updateRouteTransactionsMultipleApprovalStatus(List<DTOServiceRouteTransaction> routeTransactions) throws ServerArchipelException {
    if (routeTransactions.isEmpty()) {
      return;
    }
    PreparedStatement stmt = null;
    final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
    try {
      final Connection con = Transaction.getConnection();
      // One prepared statement is executed once per DTO with all parameters bound again, and every
      // row shares the same timestamp. As in updateRouteTransactionsApprovalStatus, status 1
      // records the approver and any other status clears the approver and approval time.
      final String sqlStatement = "update ROUTETRANSACTION RT \n\r" + "set RT.APPROVALSTATUS = ?, " + //
          "\tRT.APPROVEDBYSYSTEMUSER_ID = ?, " + //
          " RT.APPROVALTIMESTAMP = ?, " + //
          " RT.SYSTEMUSER_ID = ?, " + //
          " RT.TIMESTAMP = ?" + //
          "\n\r where RT.ROUTETRANSACTION_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      for (final DTOServiceRouteTransaction rt : routeTransactions) {
        index = 1;
        stmt.setInt(index++, rt.getApprovalStatus());
        if (rt.getApprovalStatus() == 1) {
          stmt.setLong(index++, getSysUserID());
          stmt.setTimestamp(index++, timestamp);
        } else {
          stmt.setNull(index++, Types.NUMERIC);
          stmt.setNull(index++, Types.TIMESTAMP);
        }
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, timestamp);
        stmt.setLong(index, rt.getID());
        stmt.executeUpdate();
      }
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(long stopID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    final List<DTONumber> list = new ArrayList<>();
    try {
      // Counts the pending transactions of the stop per type, outside category 1, with the
      // localized type description or the factory one as fallback. The language placeholder comes
      // before the stop placeholder from getSqlRouteTransactionsToBeCancelled.
      final String sqlStatement = "select RTT.ROUTETRANSACTIONTYPE_ID,        count(RTT.ROUTETRANSACTIONTYPE_ID),  \t\t\t" + //
          "NVL(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ") + //
          " , RTT.FACTORYDESCRIPTION) ROUTETRANSACTIONTYPE_DESC " + getSqlRouteTransactionsToBeCancelled() + //
          " group by RTT.ROUTETRANSACTIONTYPE_ID, RT.ROUTETRANSACTIONTYPE_ID, RTT.FACTORYDESCRIPTION";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx, stopID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        list.add(new DTONumber(rs.getLong(1), rs.getLong(2), rs.getString(3)));
      }
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return list;
  }

  private static String getSqlRouteTransactionsToBeCancelled() {
    // Shared FROM and WHERE with the stop as the only placeholder, so the counts above and
    // rejectRTWearerMaintenance cover exactly the same rows.
    return "  from ROUTETRANSACTION RT" + //
        "   join ROUTETRANSACTIONTYPE RTT" + //
        "     on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID" + //
        "  where RT.STOP_ID = ?" + //
        "    and RTT.ROUTETRANSACTIONCATEGORY_ID <> 1" + //
        "   and RT.APPROVALSTATUS = 0";
  }

  public void rejectRTWearerMaintenance(long stopID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // Rejects (2) every pending transaction of the stop outside category 1, the same set
      // getDTOCountsOfRouteTransactionsToBeCancelledList counts. The RT alias inside the subquery
      // refers to the subquery's own table, not to the outer row.
      stmt = con.prepareStatement("update ROUTETRANSACTION RT " + //
          "   set RT.APPROVALSTATUS          = 2," + //
          "        RT.APPROVEDBYSYSTEMUSER_ID = ?," + //
          "        RT.APPROVALTIMESTAMP       = ?," + //
          "         RT.SYSTEMUSER_ID \t\t\t\t\t = ?," + //
          "        RT.TIMESTAMP               = ?" + //
          "  where RT.ROUTETRANSACTION_ID in" + //
          "        (select RT.ROUTETRANSACTION_ID " + //
          getSqlRouteTransactionsToBeCancelled() + //
          "\t\t\t\t)");
      int idx = 1;
      final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, timestamp);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, timestamp);
      // The stop id is the only placeholder of the subquery and is bound after the four SET
      // values.
      stmt.setLong(idx, stopID);
      stmt.executeUpdate();
      stmt.close();
    } catch (final SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public boolean isLossAdjustOrDamageChargeInvoiceLine(long invoiceLineID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean result = false;
    try {
      // True when an approved category 1 transaction of type 703 or 705 is linked to the line.
      final String sqlStatement = "select 1" + //
          "  from ROUTETRANSACTION RT\r\n" + //
          "  join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\r\n" + //
          " where RT.INVOICELINE_ID = ?\r\n" + //
          "   and RTT.ROUTETRANSACTIONCATEGORY_ID = ?\r\n" + //
          "   and RT.ROUTETRANSACTIONTYPE_ID in (?, ?)\r\n" + //
          "   and RT.APPROVALSTATUS = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, invoiceLineID);
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 703);
      stmt.setInt(index++, 705);
      stmt.setInt(index, 1);
      rs = stmt.executeQuery();
      result = rs.next();
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // Resets NUMBERVALUE3 to 0 on the listed ids, which the list-taking variant writes into the
      // SQL text. The stops tab count looks for type 202 rows with NUMBERVALUE3 = 0.
      final String sqlStatement = "UPDATE routetransaction rt" + //
          "    SET rt.numbervalue3 = 0," + //
          "        rt.systemuser_id      = ?," + //
          "        rt.timestamp          = ?" + //
          "  WHERE " + prepareConditionsForSqlInSplitted("rt.routetransaction_id", rtIds, rtIds.size());
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
      stmt.executeUpdate();
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public Map<Integer, List<Long>> getCustomerNumbersByRouteTransactionCategory(long rcId) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    final Map<Integer, List<Long>> result = new HashMap<>();
    try {
      // Takes transactions in processed status 3 on the route control, grouped so that each
      // category lists each customer number once. The customer comes from the stop, or from the
      // transaction's customer link when there is no stop; a row with neither gives a NULL number,
      // which getLong adds as 0.
      final String sqlStatement = "select RTC.ROUTETRANSACTIONCATEGORY_ID," + //
          "        nvl(CS.CUSTOMERNUMBER, CR.CUSTOMERNUMBER)" + //
          "   from ROUTETRANSACTION RT" + //
          "   join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID" + //
          "   join ROUTETRANSACTIONCATEGORY RTC on RTC.ROUTETRANSACTIONCATEGORY_ID = RTT.ROUTETRANSACTIONCATEGORY_ID" + //
          "   left join STOP S on RT.STOP_ID = S.STOP_ID" + //
          "   left join CUSTOMER CS on S.CUSTOMER_LINK_ID = CS.CUSTOMER_ID" + //
          "   left join CUSTOMER CR on RT.CUSTOMER_LINK_ID = CR.CUSTOMER_ID" + //
          "  where RT.ROUTECONTROL_ID = ?" + //
          "    and RT.PROCESSEDSTATUS = 3" + //
          "  group by RTC.ROUTETRANSACTIONCATEGORY_ID, nvl(CS.CUSTOMERNUMBER, CR.CUSTOMERNUMBER)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, rcId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        final int rtCategId = rs.getInt(idx++);
        // The list for a category is created on its first row and then reused for the rest.
        final List<Long> custNbList = result.computeIfAbsent(rtCategId, k -> new ArrayList<>());
        custNbList.add(rs.getLong(idx));
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }


  /**
   * Sets NUMBERVALUE6 to 18 (deleted) on the RouteTransactions linked to the given invoice lines.
   *
   * @param invoiceLineIDs the IDs of the invoice lines
   *
   * @throws ServerArchipelException
   */
  public void updateRouteTransactionsForDeletedInvoiceTaxLines(List<Long> invoiceLineIDs) throws ServerArchipelException {

    if (ABSCollectionsUtils.isEmpty(invoiceLineIDs)) {
      return;
    }

    final Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    try {
      // Marks the rows linked to the listed lines with NUMBERVALUE6 = 18.
      // getInvoiceAdjustmentsTransactionsForCheckInScreen tests this value in its tax line filter.
      // The line ids are written into the SQL text.
      final String sqlStatement = " update ROUTETRANSACTION RT" + //
          "     set RT.NUMBERVALUE6        = 18," + //
          "         RT.SYSTEMUSER_ID       = ?," + //
          "         RT.TIMESTAMP           = ?" + //
          "   where " + prepareConditionsForSqlInSplitted("RT.INVOICELINE_ID", invoiceLineIDs, invoiceLineIDs.size());

      stmt = conn.prepareStatement(sqlStatement);

      int index = 1;
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index, timestamp);
      stmt.executeUpdate();

    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(stmt);
    }
  }


	// ---------------------------------------------------------------- route returns (type 804, NUMBERVALUE2 0 = to scan, 1 = processed)

	/** Counts the type 804 transactions of the route control already processed in route returns. */
	public int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException {
		// The three trailing arguments fill the placeholders in order: route control, type 804 and
		// status 1.
		return (int) BillingSql.longValue("select count(1) from ROUTETRANSACTION RT where RT.ROUTECONTROL_ID = ? "
				+ "and RT.ROUTETRANSACTIONTYPE_ID = ? and RT.NUMBERVALUE2 = ?", routeControlID, 804L, 1L);
	}

	/** Product codes of the garments of the route control still to scan in route returns, with their count ("code (n)"). */
	public List<String> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException {
		// Each row maps to text such as "P100 (3)" for a product code with three items still at
		// status 0, in product code order.
		return BillingSql.list("select P.CODE, count(1) from ROUTETRANSACTION RT "
				+ "  join UNIQUEITEM UI on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1 "
				+ "  join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID "
				+ " where RT.ROUTECONTROL_ID = ? and RT.ROUTETRANSACTIONTYPE_ID = ? and RT.NUMBERVALUE2 = ? "
				+ " group by P.CODE order by P.CODE", rs -> rs.getString(1) + " (" + rs.getInt(2) + ")", routeControlID, 804L, 0L);
	}

	/** Sets the route returns status (NUMBERVALUE2) of the transaction. */
	public void updateRouteTransactionForRouteReturns(long routeTransactionID, int status) throws ServerArchipelException {
		// Parameters bind in the order status, editor, time, id. The type is not checked, so any
		// transaction id is updated.
		BillingSql.update("update ROUTETRANSACTION set NUMBERVALUE2 = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTETRANSACTION_ID = ?",
				status, getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), routeTransactionID);
	}

	/** Sets the new route control (NUMBERVALUE3) of a move transaction (type 202) of an undeliverable stop. */
	public void updateNewRouteControlOfRouteTransaction(long routeTransactionID, long newRouteControlID) throws ServerArchipelException {
		// getRouteControlFromRouteTransaction reads this NUMBERVALUE3 back for approved rows of a
		// given type on the stop.
		BillingSql.update("update ROUTETRANSACTION set NUMBERVALUE3 = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTETRANSACTION_ID = ?",
				newRouteControlID, getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), routeTransactionID);
	}

	/** Sets the tax of the adjustment (DOUBLEVALUE6) of the route transaction. */
	public void updateTaxOfAdjustment(long routeTransactionID, double tax) throws ServerArchipelException {
		// DOUBLEVALUE6 is the column the tax recalculation query returns next to DOUBLEVALUE1 for
		// each adjustment.
		BillingSql.update("update ROUTETRANSACTION set DOUBLEVALUE6 = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTETRANSACTION_ID = ?",
				tax, getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), routeTransactionID);
	}
}
