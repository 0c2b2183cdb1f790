package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * Persists RouteTransaction rows into ROUTETRANSACTION. The signature image is not part of the
 * insert or update statement; it is written separately through blobHelper once the row has been
 * saved.
 */
@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

    private final BlobPDHelper blobHelper;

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
        // Parameter positions must follow the column order of getSQLInsert and getSQLUpdate
        // exactly. On insert the ID takes position 1 and the rest shift up by one. On update the
        // ID instead goes last, in the where clause. Either way the statement ends up with 80
        // parameters.
        int index = 1;
        // Cast persistent object to the desired type so you can access its attributes.
        RouteTransaction routetransaction = (RouteTransaction) po;
        if (createOperation) {
            try {
                // The ID comes from the table's next-ID source before the insert runs, not from
                // the database during it. So the object already carries its ID when the blob is
                // stored afterwards.
                id = getTableNextID(Transaction.getConnection(), "ROUTETRANSACTION");
            } catch (Exception ex) {
                // Any failure to get an ID is rethrown as an SQLException, so callers only need to
                // handle that one type. The original cause is kept.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // The ID is written back onto the object so that actionsAfterCreatePO and the caller
            // can see it.
            routetransaction.setID(id);
            // On insert the generated id fills the first parameter.
            stmt.setLong(1, routetransaction.getID());
            // Moves past the ID slot, so the next value goes to position 2 on insert and to
            // position 1 on update.
            index++;
        }
        stmt.setLong(index++, routetransaction.getDeviceTransaction_ID());
        // Each optional reference is stored as a NUMERIC null when absent, and as the referenced
        // object's ID otherwise. The index is advanced after the if/else, so both branches use the
        // same slot.
        if (routetransaction.getRouteControl() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getRouteControl().getID());
        }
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
        // Date values are bound with setObject, which leaves the type mapping to the driver.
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
        // These number and double fields are bound with setLong, setDouble and setInt, so setNull
        // is never called for them.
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
        // The processing fields map to the PROCESSEDBYUSER_ID and PROCESSEDSTATUS columns, whose
        // names differ from the getter names.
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
        // The audit user and timestamp always come from the caller and the current server clock.
        // Any value held on the object is ignored. getLockAndGetUpdateInfo reads these two columns
        // back.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // IMAGE1 is bound as bytes inside the main statement. This is unlike the signature image,
        // which is stored separately.
        stmt.setBytes(index++, routetransaction.getImage1());

        // Only an update binds the row ID, and it goes in the final where-clause parameter.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matched no row is reported as "no data found".
        if (!createOperation && rows == 0) {
            // This is raised only for an update that changed no rows. An insert returns the new ID
            // whatever the row count.
            throw(new SQLException("", "", 1403));
        }
        // This is 0 for an update, because id is assigned only in the insert branch.
        return id;
    }

    /**
     * Runs after the row has been created. It stores the signature image under the row's ID, and
     * only when the object and its image are both present. When the image is null, any stored blob
     * is left untouched.
     */
    @Override
    protected void actionsAfterCreatePO(RouteTransaction obj) throws ServerArchipelException {
        RouteTransaction rt = obj;
        if (rt != null && rt.getSignatureImage() != null) {
            blobHelper.storeBlob(rt.getID(), rt.getSignatureImage());
        }
    }

    /**
     * An update stores the signature image the same way a create does.
     */
    @Override
    protected void actionsAfterStorePO(RouteTransaction obj) throws ServerArchipelException {
        this.actionsAfterCreatePO(obj);
    }

    /**
     * Always an insert, so the returned value is the newly assigned ID.
     */
    @Override
    public long create(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
        return this.createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Always an update. It throws an SQLException when no row has the object's ID.
     */
    @Override
    public void store(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
        this.createOrStore(stmt, po, sysUserID, false);
    }


    /**
     * This includes SIGNATUREIMAGE, which getSQLSelectOneRecord does not. The where 0=0 is always
     * true, so more conditions can be appended as "and ..." clauses.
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
     * Selects a single row by ROUTETRANSACTION_ID. The column list leaves out SIGNATUREIMAGE.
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
     * There are 80 columns, matching getParams(80). The column order here sets the parameter order
     * in createOrStore, so a column must be added in both places at the same position.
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
     * There are 79 set columns plus the ID in the where clause, 80 parameters in all. The order
     * must match createOrStore after the insert-only ID slot.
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

    private static String getSQLDelete() {
        return " delete from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Locks the row for the rest of the transaction and returns the audit columns written on each
     * save.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? for update ";
    }
}
