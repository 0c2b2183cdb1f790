/*
 * Reads and writes ROUTECONTROLEXTRAINFO rows, one per route control and keyed by ROUTECONTROL_ID,
 * which hold bulk packing, truck loading, review flag, tax, finalization and container count data.
 * The constructor fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO
 * statements, and loadInfo, create and store bind and read those statements strictly by column
 * position. The other public methods are hand-written statements that change a few columns,
 * several of them only when the current status has an expected value, and many also stamp
 * SYSTEMUSER_ID and TIMESTAMP with the acting user and the current time. Every method takes its
 * connection from Transaction.getConnection, closes its own statement and result set in a finally
 * block, and passes failures to ExceptionHandlerServer.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for the route-control extra-info table. Status columns are plain integers
 * compared against literal values, so a transition method changes a row only when the row's
 * current status matches the value in that method's where clause.
 */
@Repository
public class PDRouteControlExtraInfo extends PersistenceDelegate<RouteControlExtraInfo> {

	/**
	 * Source of the BPAPACKBYSTOP integer setting, which updatePackingStatusInProgress reads to
	 * choose which bulk packing table maps its id argument to a route control.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Builds the five inherited SQL strings once per instance. Their column order has to stay in
	 * step with the positional binding in createOrStore and the positional reads in loadInfo.
	 */
	public PDRouteControlExtraInfo() {
		
		// The insert lists 27 columns and getParams(27) supplies the matching placeholders. A
		// column added here needs a matching bind in createOrStore and a higher count.
		CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        // Row-locking select that returns the last writer and write time of one row.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
        
    }

    /**
     * Runs the select-all query with optional criteria and builds one RouteControlExtraInfo per
     * row. The select-all list stops at NRCONTAINERSMOVEDIN, so objects built here never receive
     * finalization data or a batch distribution status; use loadInfo when those fields are needed.
     */
    @Override
    public ArrayList<RouteControlExtraInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControlExtraInfo> al = null;
        try {
            // The base query ends in "where 0 = 0", so any criteria can simply be appended after "
            // AND " without checking whether a where clause already exists.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound only when getSQLWhere produced a clause, because without one
            // the statement has no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // getFetchSize only sizes the list at the start. The list grows as rows are added, so
            // a small or zero hint has no effect on correctness.
            al = new ArrayList<RouteControlExtraInfo>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                // Columns are read in the exact order of getSQLSelectAll. ROUTECONTROL_ID is
                // column 1 and becomes the object's id, and each later read moves index forward by
                // one.
                RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(rs.getLong(index++));
                routeControlExtraInfo.setBulkPackingStatus(rs.getInt(index++));
                Timestamp bulkPackingStart = rs.getTimestamp(index++);
                routeControlExtraInfo.setBulkPackingStart(bulkPackingStart != null ? bulkPackingStart.toLocalDateTime() : null);
                Timestamp bulkPackingEnd = rs.getTimestamp(index++);
                routeControlExtraInfo.setBulkPackingEnd(bulkPackingEnd != null ? bulkPackingEnd.toLocalDateTime() : null);
                // The JDBC getLong and getInt methods return 0 for a SQL NULL, so a user id or
                // count that is missing in the database arrives here as 0.
                routeControlExtraInfo.setBulkPackedSystemUserID(rs.getLong(index++));
                routeControlExtraInfo.setSystemUserID(rs.getLong(index++));
                routeControlExtraInfo.setTimestamp(rs.getTimestamp(index++));
                routeControlExtraInfo.setTruckLoadStatus(rs.getInt(index++));
                Timestamp truckLoadStart = rs.getTimestamp(index++);
                routeControlExtraInfo.setTruckLoadStartTimestamp(truckLoadStart != null ? truckLoadStart.toLocalDateTime() : null);
                Timestamp truckLoadEnd = rs.getTimestamp(index++);
                routeControlExtraInfo.setTruckLoadEndTimestamp(truckLoadEnd != null ? truckLoadEnd.toLocalDateTime() : null);
                routeControlExtraInfo.setTruckLoadedSystemUserID(rs.getLong(index++));
                // The review flags are stored as "Y"/"N" text. Any value other than exactly "Y",
                // including NULL, is read as false.
                routeControlExtraInfo.setSoilCountReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setAccountsReceivableReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setInvoiceAdjustmentReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setWearerMaintenanceReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setContactsReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setNextRoutePreview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setTaxStatus(rs.getInt(index++));
                routeControlExtraInfo.setVertexQuoteBatchId(rs.getLong(index++));
                routeControlExtraInfo.setVertexPostingBatchId(rs.getLong(index++));
                long mainRouteControlID = rs.getLong(index++);
                // wasNull refers to the MAINROUTECONTROL_ID value just read. The main route
                // control is set only for a real id, so null means no main route control and never
                // an object with id 0.
                if (!rs.wasNull()) {
                	routeControlExtraInfo.setMainRouteControl(new RouteControl(mainRouteControlID));
            	}
                routeControlExtraInfo.setNrContLeftBehindExceedingMax(rs.getInt(index++));
                routeControlExtraInfo.setNrContLeftBehindBelowMax(rs.getInt(index++));
                routeControlExtraInfo.setNrContainersMovedOut(rs.getInt(index++));
                // The final column is read without incrementing index, so index ends at 25,
                // matching the 25 columns of the select-all list.
                routeControlExtraInfo.setNrContainersMovedIn(rs.getInt(index));
                
                al.add(routeControlExtraInfo);
            }
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills an existing object from the LOAD statement, which has one parameter, the object's id.
     * When no row matches, it throws an SQLException with vendor code 1403 in place of leaving the
     * object unchanged.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, RouteControlExtraInfo routeControlExtraInfo) throws SQLException {
        int index = 1;
        ResultSet rs = null;
        try {
            // index is shared by the parameter bind and the column reads. After the id is bound at
            // position 1, index is 2, so reading starts at BULKPACKINGSTATUS and skips the
            // ROUTECONTROL_ID column, whose value the object already holds.
            stmt.setLong(index++, routeControlExtraInfo.getID());
            rs = stmt.executeQuery();
           
            if (rs.next()) {
                routeControlExtraInfo.setBulkPackingStatus(rs.getInt(index++));
                Timestamp bulkPackingStartTimestamp = rs.getTimestamp(index++);
                if(bulkPackingStartTimestamp != null) {
                	routeControlExtraInfo.setBulkPackingStart(bulkPackingStartTimestamp.toLocalDateTime());
                }else {
                	// Nulls are written back explicitly, so a value left over from an earlier load
                	// is cleared when the column is now NULL.
                	routeControlExtraInfo.setBulkPackingStart(null);
                }
                Timestamp bulkPackingEndTimestamp = rs.getTimestamp(index++);
                if(bulkPackingEndTimestamp != null) {
                	routeControlExtraInfo.setBulkPackingEnd(bulkPackingEndTimestamp.toLocalDateTime());
                }else {
                	routeControlExtraInfo.setBulkPackingEnd(null);
                }
                routeControlExtraInfo.setBulkPackedSystemUserID(rs.getLong(index++));
                routeControlExtraInfo.setSystemUserID(rs.getLong(index++));
                routeControlExtraInfo.setTimestamp(rs.getTimestamp(index++));
                routeControlExtraInfo.setTruckLoadStatus(rs.getInt(index++));
                Timestamp truckLoadStartTimestamp = rs.getTimestamp(index++);
                if(truckLoadStartTimestamp != null) {
                	routeControlExtraInfo.setTruckLoadStartTimestamp(truckLoadStartTimestamp.toLocalDateTime());
                }else {
                	routeControlExtraInfo.setTruckLoadStartTimestamp(null);
                } 
                Timestamp truckLoadEndTimestamp = rs.getTimestamp(index++);
                if(truckLoadEndTimestamp != null) {
                	routeControlExtraInfo.setTruckLoadEndTimestamp(truckLoadEndTimestamp.toLocalDateTime());
                }else {
                	routeControlExtraInfo.setTruckLoadEndTimestamp(null);
                }
                routeControlExtraInfo.setTruckLoadedSystemUserID(rs.getLong(index++));
                routeControlExtraInfo.setSoilCountReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setAccountsReceivableReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setInvoiceAdjustmentReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setWearerMaintenanceReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setContactsReview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setNextRoutePreview("Y".equals(rs.getString(index++)));
                routeControlExtraInfo.setTaxStatus(rs.getInt(index++));
                routeControlExtraInfo.setVertexQuoteBatchId(rs.getLong(index++));
                routeControlExtraInfo.setVertexPostingBatchId(rs.getLong(index++));
                // This wasNull test refers to VERTEXPOSTINGBATCHID. Only a non-null posting batch
                // id triggers a second query through getBatchControlForDistributionStatus, which
                // runs on the same connection while this result set is still open. For a NULL id,
                // the object's distribution status keeps whatever value it already had.
                if(!rs.wasNull()) {
                	routeControlExtraInfo.setBatchControlForDistributionStatus(
                			getBatchControlForDistributionStatus(
                					routeControlExtraInfo.getVertexPostingBatchId()));
                }
            	// MAINROUTECONTROL_ID is column 21. Its own wasNull test decides whether a main
            	// route control is attached, as in getCollection.
            	long mainRouteControlID = rs.getLong(index++);
            	if (!rs.wasNull()) {
                	routeControlExtraInfo.setMainRouteControl(new RouteControl(mainRouteControlID));
            	}
            	routeControlExtraInfo.setNrContLeftBehindExceedingMax(rs.getInt(index++));
                routeControlExtraInfo.setNrContLeftBehindBelowMax(rs.getInt(index++));
                routeControlExtraInfo.setNrContainersMovedOut(rs.getInt(index++));
                routeControlExtraInfo.setNrContainersMovedIn(rs.getInt(index++));
                Timestamp finalizationCompleteTimestamp = rs.getTimestamp(index++);
                // The finalization completion time is replaced only when the column holds a value.
                // A NULL leaves any earlier value on the object untouched, unlike the bulk packing
                // and truck load times above.
                if(!rs.wasNull()) {
                	routeControlExtraInfo.setFinalizationCompleteTimestamp(finalizationCompleteTimestamp.toLocalDateTime());
                }
                // FINALIZATIONSTATUS is column 27, the last in the LOAD select, so the read does
                // not increment index.
                routeControlExtraInfo.setFinalizationStatus(rs.getInt(index));
            } 
            else {
                // Vendor code 1403 marks the no-row case. createOrStore raises the same code when
                // an update changes no rows.
                throw new SQLException("", "", 1403);
            }
        }
        finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Binds every column of the insert or the update and runs it. For an insert the id is bound
     * first. For an update it is bound last, into the where clause at position 27 after the 26 set
     * values. The returned id is never reassigned, so the method always returns 0.
     */
    public long createOrStore(PreparedStatement stmt,
    		RouteControlExtraInfo routeControlExtraInfo, long sysUserID, boolean createOperation) throws SQLException {

    	long id = 0;
        int index = 1;
        if (createOperation) {
            // Only the insert's column list begins with ROUTECONTROL_ID. In the update, the first
            // placeholder is BULKPACKINGSTATUS.
            stmt.setLong(index++, routeControlExtraInfo.getID());
        }
        stmt.setInt(index++, routeControlExtraInfo.getBulkPackingStatus());
        if (routeControlExtraInfo.getBulkPackingStart() != null) {
            stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getBulkPackingStart()));
        } else {
            // LocalDateTime fields map to TIMESTAMP columns, and a null field is sent as a typed
            // SQL NULL because Timestamp.valueOf cannot accept null.
            stmt.setNull(index++, Types.TIMESTAMP);
        }
        if (routeControlExtraInfo.getBulkPackingEnd() != null) {
            stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getBulkPackingEnd()));
        } else {
            stmt.setNull(index++, Types.TIMESTAMP);
        }
        stmt.setLong(index++, routeControlExtraInfo.getBulkPackedSystemUserID());
        // SYSTEMUSER_ID comes from the sysUserID argument and TIMESTAMP from the current clock.
        // The object's own values for those two fields are ignored on every write.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setInt(index++, routeControlExtraInfo.getTruckLoadStatus());
        
        if (routeControlExtraInfo.getTruckLoadStartTimestamp() != null) {
            stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getTruckLoadStartTimestamp()));
        } else {
            stmt.setNull(index++, Types.TIMESTAMP);
        }
        if (routeControlExtraInfo.getTruckLoadEndTimestamp() != null) {
            stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getTruckLoadEndTimestamp()));
        } else {
            stmt.setNull(index++, Types.TIMESTAMP);
        }
        stmt.setLong(index++, routeControlExtraInfo.getTruckLoadedSystemUserID());
        // Booleans are written as "Y"/"N", which the readers turn back into true only for "Y".
        stmt.setString(index++, routeControlExtraInfo.isSoilCountReview() ? "Y" : "N");
        stmt.setString(index++, routeControlExtraInfo.isAccountsReceivableReview() ? "Y" : "N");
        stmt.setString(index++, routeControlExtraInfo.isInvoiceAdjustmentReview() ? "Y" : "N");
        stmt.setString(index++, routeControlExtraInfo.isWearerMaintenanceReview() ? "Y" : "N");
        stmt.setString(index++, routeControlExtraInfo.isContactsReview() ? "Y" : "N");
        stmt.setString(index++, routeControlExtraInfo.isNextRoutePreview() ? "Y" : "N");
        stmt.setInt(index++, routeControlExtraInfo.getTaxStatus());
        stmt.setLong(index++, routeControlExtraInfo.getVertexQuoteBatchId());
        stmt.setLong(index++, routeControlExtraInfo.getVertexPostingBatchId());
        if (routeControlExtraInfo.getMainRouteControl() != null) {
            stmt.setLong(index++, routeControlExtraInfo.getMainRouteControl().getID());
        } else {
            // A missing main route control is stored as NULL, which the readers turn back into a
            // null reference through their wasNull checks.
            stmt.setNull(index++, Types.NUMERIC);
        }
        // The four container counts are bound with setLong even though the readers use getInt, so
        // counts are expected to stay within int range.
        stmt.setLong(index++, routeControlExtraInfo.getNrContLeftBehindExceedingMax());
        stmt.setLong(index++, routeControlExtraInfo.getNrContLeftBehindBelowMax());
        stmt.setLong(index++, routeControlExtraInfo.getNrContainersMovedOut());
        stmt.setLong(index++, routeControlExtraInfo.getNrContainersMovedIn());
        
        if (routeControlExtraInfo.getFinalizationCompleteTimestamp() != null) {
            stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getFinalizationCompleteTimestamp()));
        } else {
            stmt.setNull(index++, Types.TIMESTAMP);
        }
        stmt.setInt(index++, routeControlExtraInfo.getFinalizationStatus());
        
        if (!createOperation) {
            stmt.setLong(index, routeControlExtraInfo.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that changes no rows means no row has this id, and it is reported with the
        // same vendor code 1403 that loadInfo uses. An insert is not checked this way, because a
        // failed insert already raises its own SQLException.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        return id;
    }

    /**
     * The insert path. Its result is always 0 because createOrStore never assigns a generated key.
     */
    @Override
    public long create(PreparedStatement stmt, RouteControlExtraInfo obj, long sysUserID) throws SQLException {

        return createOrStore(stmt, obj, sysUserID, true);
    }

    /**
     * The update path. It throws an SQLException with vendor code 1403 when the id matches no row.
     */
    @Override
    public void store(PreparedStatement stmt, RouteControlExtraInfo obj, long  sysUserID) throws SQLException {

        createOrStore(stmt, obj, sysUserID, false);
    }

    /**
     * Select list for getCollection: 25 columns, with ROUTECONTROL_ID first and no finalization
     * columns. The trailing "where 0 = 0" lets callers append criteria after " AND ".
     */
    private static String getSQLSelectAll() {
        return " select ROUTECONTROL_ID, "
                + "BULKPACKINGSTATUS, "
                + "BULKPACKINGSTART, "
                + "BULKPACKINGEND, "
                + "BULKPACKEDSYSTEMUSER_ID, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP, "
                + "TRUCKLOADSTATUS, "
                + "TRUCKLOADSTARTTIMESTAMP, "
                + "TRUCKLOADENDTIMESTAMP, "
                + "TRUCKLOADEDSYSTEMUSER_ID, "
                + "SOILCOUNTREVIEW, "
                + "ARDEBTREVIEW, "
                + "INVOICEADJUSTMENTREVIEW, "
                + "WEARERMAINTENANCEREVIEW, "
                + "CONTACTSREVIEW, "
                + "NEXTROUTEREVIEW, "
                + "TAXSTATUS, "
                + "VERTEXQUOTEBATCHID, "
                + "VERTEXPOSTINGBATCHID, "
                + "MAINROUTECONTROL_ID, "
                + "NRCONTLEFTBEHINDEXCEEDINGMAX, "
                + "NRCONTLEFTBEHINDBELOWMAX, "
                + "NRCONTAINERSMOVEDOUT, "
                + "NRCONTAINERSMOVEDIN "
                + "from ROUTECONTROLEXTRAINFO  "
                + " where 0 = 0 ";
    }

    /**
     * Select list for loadInfo: the same 25 columns plus FINALIZATIONCOMPLETETIMESTAMP and
     * FINALIZATIONSTATUS, filtered by one id parameter.
     */
    private static String getSQLSelectOneRecord() {
        return " select ROUTECONTROL_ID, "
                + "BULKPACKINGSTATUS, "
                + "BULKPACKINGSTART, "
                + "BULKPACKINGEND, "
                + "BULKPACKEDSYSTEMUSER_ID, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP, "
                + "TRUCKLOADSTATUS, "
                + " TRUCKLOADSTARTTIMESTAMP, "
                + "TRUCKLOADENDTIMESTAMP, "
                + "TRUCKLOADEDSYSTEMUSER_ID, "
                + "SOILCOUNTREVIEW, "
                + "ARDEBTREVIEW, "
                + "INVOICEADJUSTMENTREVIEW, "
                + "WEARERMAINTENANCEREVIEW, "
                + "CONTACTSREVIEW, "
                + "NEXTROUTEREVIEW, "
                + "TAXSTATUS, "
                + "VERTEXQUOTEBATCHID, "
                + "VERTEXPOSTINGBATCHID, "
                + "MAINROUTECONTROL_ID, "
                + "NRCONTLEFTBEHINDEXCEEDINGMAX, "
                + "NRCONTLEFTBEHINDBELOWMAX, "
                + "NRCONTAINERSMOVEDOUT, "
                + "NRCONTAINERSMOVEDIN, "
                + "FINALIZATIONCOMPLETETIMESTAMP, "
                + "FINALIZATIONSTATUS "
                + " from ROUTECONTROLEXTRAINFO  "
                + " where ROUTECONTROL_ID = ? ";
    }

    /**
     * Column order here sets bind positions 1 to 27 in createOrStore, starting with
     * ROUTECONTROL_ID.
     */
    private static String getSQLInsert() {
        return " insert into ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, "
                + "BULKPACKINGSTATUS, "
                + "BULKPACKINGSTART, "
                + "BULKPACKINGEND, "
                + "BULKPACKEDSYSTEMUSER_ID, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP, "
                + "TRUCKLOADSTATUS, "
                + "TRUCKLOADSTARTTIMESTAMP, "
                + " TRUCKLOADENDTIMESTAMP, "
                + "TRUCKLOADEDSYSTEMUSER_ID, "
                + "SOILCOUNTREVIEW, "
                + "ARDEBTREVIEW, "
                + "INVOICEADJUSTMENTREVIEW, "
                + "WEARERMAINTENANCEREVIEW, "
                + "CONTACTSREVIEW, "
                + "NEXTROUTEREVIEW, "
                + "TAXSTATUS, "
                + "VERTEXQUOTEBATCHID, "
                + "VERTEXPOSTINGBATCHID,"
                + "MAINROUTECONTROL_ID, "
                + "NRCONTLEFTBEHINDEXCEEDINGMAX, "
                + "NRCONTLEFTBEHINDBELOWMAX, "
                + "NRCONTAINERSMOVEDOUT, "
                + "NRCONTAINERSMOVEDIN, "
                + "FINALIZATIONCOMPLETETIMESTAMP, "
                + "FINALIZATIONSTATUS) "
                + "values (" + getParams(27) + ")";
    }


    /**
     * 26 set placeholders followed by the id in the where clause give 27 binds. The set order is
     * the insert order without ROUTECONTROL_ID.
     */
    private static String getSQLUpdate() {
        return " update ROUTECONTROLEXTRAINFO  "
                + " set BULKPACKINGSTATUS = ?, "
                + "BULKPACKINGSTART = ?, "
                + "BULKPACKINGEND = ?, "
                + "BULKPACKEDSYSTEMUSER_ID = ?, "
                + "SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ?, "
                + "TRUCKLOADSTATUS = ?, "
                + " TRUCKLOADSTARTTIMESTAMP = ?, "
                + "TRUCKLOADENDTIMESTAMP = ?, "
                + "TRUCKLOADEDSYSTEMUSER_ID = ?, "
                + "SOILCOUNTREVIEW = ?, "
                + "ARDEBTREVIEW = ?, "
                + "INVOICEADJUSTMENTREVIEW = ?, "
                + "WEARERMAINTENANCEREVIEW = ?, "
                + "CONTACTSREVIEW = ?, "
                + "NEXTROUTEREVIEW = ? , "
                + "TAXSTATUS = ?, "
                + "VERTEXQUOTEBATCHID = ?, "
                + "VERTEXPOSTINGBATCHID = ?, "
                + "MAINROUTECONTROL_ID = ?, "
                + "NRCONTLEFTBEHINDEXCEEDINGMAX = ?, "
                + " NRCONTLEFTBEHINDBELOWMAX = ?, "
                + "NRCONTAINERSMOVEDOUT = ?, "
                + "NRCONTAINERSMOVEDIN = ?, "
                + "FINALIZATIONCOMPLETETIMESTAMP = ?, "
                + "FINALIZATIONSTATUS = ? "
                + " where ROUTECONTROL_ID = ? ";
    }

    /**
     * Deletes by route control id. It has one placeholder.
     */
    private static String getSQLDelete() {
        return " delete from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ? ";
    }
    
    /**
     * Locks the row until the transaction ends and returns the last writer and write time.
     */
    private static String getLockAndGetUpdateInfo(){
    	
    	return " select SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ? for update ";
    }
    
    /**
     * Sets bulk packing status to 2 on the extra-info row of the route control that owns a bulk
     * packing record. It acts only when the current status is 4 or 1, so a row already at 2 or 3,
     * or with a NULL status, is left unchanged. The number of updated rows is not checked.
     */
    public void updatePackingStatusInProgress(long routeControlBulkPackingID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	// BPAPACKBYSTOP picks the lookup table. With 0 the argument is treated as a
    	// ROUTECONTROLBULKPACKING id. With any other value it is treated as a
    	// ROUTECONTROLBULKPACKSTOP id. Both branches leave the placeholder count at eight, so the
    	// binding below serves either form.
    	int bpaPackByStop = systemSettingsAndModulesMgr.
    			getIntSettingValue("BPAPACKBYSTOP");
    	    	
    	try {    		
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\r\n"
						+ "   set RCE.BULKPACKINGSTATUS = ?,\r\n"
						+ "       RCE.BULKPACKINGSTART  = NVL(RCE.BULKPACKINGSTART, ?),\r\n"
						+ "       RCE.BULKPACKINGEND    = null,\r\n"
						+ "       RCE.SYSTEMUSER_ID     = ?,\r\n"
						+ "       RCE.BULKPACKEDSYSTEMUSER_ID = ?,\r\n"
						+ "       RCE.TIMESTAMP         = ?\r\n"
						+ " where (RCE.BULKPACKINGSTATUS = ? or RCE.BULKPACKINGSTATUS = ?)\r\n"
						+ ((bpaPackByStop == 0)? 
							  "  and  RCE.ROUTECONTROL_ID =\r\n"
							+ "       (select RCBP.ROUTECONTROL_ID\r\n"
							+ "          from ROUTECONTROLBULKPACKING RCBP\r\n"
							+ "         where RCBP.ROUTECONTROLBULKPACKING_ID = ?)\r\n" :
							  "  and  RCE.ROUTECONTROL_ID =\r\n"
							+ "       (select RCBPS.ROUTECONTROL_ID\r\n"
							+ "          from ROUTECONTROLBULKPACKSTOP RCBPS\r\n"
							+ "         where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?)\r\n")
					  ;			

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// The three binds below follow the set list in order: the new status 2, the start time
			// used only when none is stored, and the session user for both SYSTEMUSER_ID and
			// BULKPACKEDSYSTEMUSER_ID.
			stmt.setInt(index++, 2);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			
			// The two statuses allowed in the where clause. For example, a row with status 1
			// becomes 2, and a row with status 3 is not changed.
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 1);
			
			stmt.setLong(index++, routeControlBulkPackingID);
			
			stmt.executeUpdate();
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
    }
    
    /**
     * Moves bulk packing from status 2 to 4 when isCompletedShort is true, or to 3 when it is
     * false, and records the end time and the packing user. A row in any other status is not
     * changed. SYSTEMUSER_ID and TIMESTAMP are not touched here.
     */
    public void completePacking(long routeControlID, boolean isCompletedShort) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	    	
    	try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\r\n"
						+ "   set RCE.BULKPACKINGSTATUS = ?,\r\n"
						+ "       RCE.BULKPACKINGEND    = ?,\r\n"
						+ "       RCE.BULKPACKEDSYSTEMUSER_ID = ?\r\n"
						+ " where RCE.BULKPACKINGSTATUS = ?\r\n"
						+ "  and  RCE.ROUTECONTROL_ID = ?\r\n"; 

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setInt(index++, (isCompletedShort)? 4 : 3);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			
			stmt.setInt(index++, 2);
			
			stmt.setLong(index++, routeControlID);
			
			stmt.executeUpdate();
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt); 
		}
    }
    
    /**
     * Returns BULKPACKINGSTATUS for one route control. A missing row, a NULL column, and a handled
     * exception all return 0, so callers cannot tell these cases apart from a stored 0.
     */
    public int getRouteBulkPackingStatus(long routeControlID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	try {
			String sqlStatement = "select RCE.BULKPACKINGSTATUS\r\n"
						+ "  from ROUTECONTROLEXTRAINFO RCE\r\n"
						+ " where RCE.ROUTECONTROL_ID = ?\r\n" 
					  ;			

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
    }
    
    /**
     * Moves truck loading from status 1 to 2, setting the start time and the loading user. A row
     * in another status, or a missing row, is silently left unchanged.
     */
    public void updateTruckLoadingStatusInProgress(long routeControlID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	    	
    	try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\r\n"
						+ "   set RCE.TRUCKLOADSTATUS         = ?,\r\n"
						+ "       RCE.TRUCKLOADSTARTTIMESTAMP = ?,\r\n"
						+ "       RCE.TRUCKLOADEDSYSTEMUSER_ID = ?\r\n"
						+ " where RCE.ROUTECONTROL_ID = ?\r\n" 
						+ "   and RCE.TRUCKLOADSTATUS = ?\r\n"
					  ;			

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 2);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			
			stmt.executeUpdate();
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt); 
		}
    }
    
    /**
     * Tests whether an extra-info row exists for the id. If ExceptionHandlerServer.handle returns
     * instead of throwing, the method reports false.
     */
    public boolean existsRouteControlExtraInfo(long routeControlID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	try {
			String sqlStatement = "select 1 from ROUTECONTROLEXTRAINFO RCE where RCE.ROUTECONTROL_ID = ?";			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if(rs.next()) {		      
				return true;
			} else {
				return false;
			}				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
    }
    
    /**
     * Inserts a minimal row with bulk packing status 1 (as a literal in the SQL) and truck load
     * status 2. The start time, loading user and system user are all the session user and the
     * current time. Columns not listed get their database defaults. A row that already exists
     * makes the insert fail, and the failure goes to the handler.
     */
    public void createWithTruckLoadingStatusInProgress(long routeControlID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	int index = 1;
    	try {
			String sqlStatement = "insert into ROUTECONTROLEXTRAINFO RCE\r\n"
						+ "  (ROUTECONTROL_ID, SYSTEMUSER_ID, timestamp, BULKPACKINGSTATUS, "
						+ "   TRUCKLOADSTATUS, TRUCKLOADSTARTTIMESTAMP, TRUCKLOADEDSYSTEMUSER_ID)\r\n"
						+ "values\r\n"
						+ "  (?, ?, ?, 1, ?, ?, ?)\r\n"
					  ;			

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setInt(index++, 2);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			
			stmt.executeUpdate();
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt); 
		}
    }
    
    /**
     * Sets truck load status to 3 with end time and loading user, unless the row is already at 3.
     * That check keeps a repeated call from moving the stored end time. A row whose status is NULL
     * is also left unchanged, because a comparison with NULL is never true in SQL.
     */
    public void finishTruckLoading(long routeControlID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	    	
    	try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\r\n"
						+ "   set RCE.TRUCKLOADSTATUS         = ?,\r\n"
						+ "       RCE.TRUCKLOADENDTIMESTAMP = ?,\r\n"
						+ "       RCE.TRUCKLOADEDSYSTEMUSER_ID = ?\r\n"
						+ " where RCE.ROUTECONTROL_ID = ?\r\n" 
						+ "   and RCE.TRUCKLOADSTATUS <> ?";
					  ;			

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 3);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 3);
			
			stmt.executeUpdate();
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt); 
		}
    }
    
    /**
     * Sets one review flag to "Y" or "N" and stamps the user and time. The string form of
     * reviewCategory is written into the SQL text as the column name, so it must equal one of the
     * table's review columns, such as SOILCOUNTREVIEW.
     */
    public void markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory reviewCategory, long routeControlID,
    		boolean isReviewed) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	
    	try {
    		String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\r\n" + 
    				"   set RCE." + reviewCategory + " = ?, RCE.SYSTEMUSER_ID = ?, RCE.TIMESTAMP = ?\r\n" + 
    				" where RCE.ROUTECONTROL_ID = ?";
    		
    		stmt = con.prepareStatement(sqlStatement);
    		int index = 1;
    		stmt.setString(index++, (isReviewed ? "Y" : "N"));
    		stmt.setLong(index++, getSession().getSysUserProfile().getID());
    		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    		stmt.setLong(index++, routeControlID);
    		stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt); 
		}
		
	}
    
	/**
	 * Sets TAXSTATUS to status on the rows found by batch id. Status 3 matches the quote batch id
	 * directly, and 6 matches the posting batch id. Any other value goes through
	 * VERTEXTRANSACTIONLOG: 2 joins on the quote batch, and all remaining values join on the
	 * posting batch. For example, status 5 with batch 42 updates rows whose posting batch is 42,
	 * but only if the log has a row for batch 42.
	 */
	public void updateRouteControlExtraInfoTaxStatus(long batchID, int status)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\n"
					+ "   set RCE.TAXSTATUS = ?\n";

			if (status == 3) {
				// This fragment has no leading space, but the previous line ends in a newline, so
				// the two SQL tokens stay separate.
				sqlStatement += "where RCE.VERTEXQUOTEBATCHID = ?";
			} else if (status == 6) {
				sqlStatement += "where RCE.VERTEXPOSTINGBATCHID = ?";
			} else {
				sqlStatement += " where exists (select 1\n"
						+ "          from VERTEXTRANSACTIONLOG VTL\n"
						+ ((status == 2) ? "  where RCE.VERTEXQUOTEBATCHID = VTL.BATCHID \n"
								: "  where RCE.VERTEXPOSTINGBATCHID = VTL.BATCHID \n")
						+ "           and VTL.BATCHID = ?)";
			}

			stmt = con.prepareStatement(sqlStatement);

			// All four where forms have exactly one batch placeholder after the status, so the two
			// binds fit every branch.
			stmt.setInt(1, status);
			stmt.setLong(2, batchID);

			stmt.executeUpdate();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);

		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Finds the route control by batch id. Status 0 searches the quote batch column, and any other
	 * value searches the posting batch column. No match returns -1, and so does a handled
	 * SQLException. If several rows match, the first row the database returns is used, since the
	 * query has no order by.
	 */
	public long getRouteControlID(long batchID, int status)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "select RCE.ROUTECONTROL_ID \n"
					+ " from  ROUTECONTROLEXTRAINFO RCE where\n"
					+ ((status == 0) ? " RCE.VERTEXQUOTEBATCHID = ? "
							: " RCE.VERTEXPOSTINGBATCHID = ? ");

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			if (!rs.next())
				return -1;

			return rs.getLong(1);

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return -1;
	}
	
	/**
	 * Returns the batch id when VERTEXBATCHCONTROL has that batch with a BATCHSTATUS other than 7,
	 * and 0 otherwise. A SQL failure is only logged and also gives 0, which is why the method
	 * declares no checked exception and can be called from inside loadInfo.
	 */
	public int getBatchControlForDistributionStatus(long batchControlID) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			String sqlStatement = "select  VBC.BATCHID "
					+ "  from  VERTEXBATCHCONTROL VBC "
					+ " where  VBC.BATCHID = ? "
					+ "   and  VBC.BATCHSTATUS !=  ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, batchControlID);
			// The excluded status is bound with setLong. It is the only value that makes a batch
			// that exists yield 0.
			stmt.setLong(2, 7);
			rs = stmt.executeQuery();
			if(rs.next())
				result = rs.getInt(1);
		} catch (SQLException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			DbUtils.close(rs,stmt);
		}
		return result;
	}
	
	/**
	 * Points one row at its main route control. Nothing happens if no row exists for
	 * routeControlID.
	 */
	public void updateMainRouteControl(long routeControlID, long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCEI " + 
					   "   set RCEI.MAINROUTECONTROL_ID = ? " + 
					    " where RCEI.ROUTECONTROL_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, mainRouteControlID);
			stmt.setLong(2, routeControlID);
			
			stmt.executeUpdate();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);

		} finally {
			DbUtils.close(stmt);
		}
		
	}
	
	/**
	 * True when at least one extra-info row names this id as its main route control, meaning other
	 * route controls are grouped under it.
	 */
	public boolean isMainRoute(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select 1 from ROUTECONTROLEXTRAINFO RCEI where RCEI.MAINROUTECONTROL_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, routeControlID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}	
		
	}
	
	/**
	 * Loads the main route control of the given route control, with its plant, driver, driver's
	 * mobile device and truck. The subquery resolves the main id. The result is null when no main
	 * id is stored, when that route control is missing, or after a handled exception.
	 */
	public RouteControl getMainRouteControl(long currentRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		RouteControl rc = null;
		
		try {
			// Plant uses an inner join, so a main route control without a plant also yields null.
			// Employee, mobile device and truck are outer joins, so their columns may come back
			// NULL.
			String sqlStatement = "select RC.ROUTECONTROL_ID,\r\n" + 
					"       P.PLANT_ID,\r\n" + 
					"       P.CODE,\r\n" + 
					"       RC.DRIVINGDATE,\r\n" + 
					"       E.EMPLOYEE_ID,\r\n" + 
					"       E.EMPLOYEENUMBER,\r\n" + 
					"       E.NAME,\r\n" + 
					"       M.MOBILEDEVICE_ID,\r\n" + 
					"       M.CODE,\r\n" + 
					"       M.DESCRIPTION,\r\n" + 
					"       T.TRUCK_ID,\r\n" + 
					"       T.CODE,\r\n" + 
					"       T.DESCRIPTION\r\n" + 
					"  from ROUTECONTROL RC\r\n" + 
					"  join PLANT P\r\n" + 
					"    on P.PLANT_ID = RC.PLANT_ID\r\n" + 
					"  left outer join EMPLOYEE E\r\n" + 
					"    on E.EMPLOYEENUMBER = RC.DRIVERNUMBER\r\n" + 
					"  left outer join MOBILEDEVICE M\r\n" + 
					"    on M.MOBILEDEVICE_ID = E.MOBILEDEVICE_ID\r\n" + 
					"  left outer join TRUCK T\r\n" + 
					"    on T.CODE = RC.TRUCKCODE\r\n" + 
					" where RC.ROUTECONTROL_ID =\r\n" + 
					"       (select RCEI.MAINROUTECONTROL_ID\r\n" + 
					"          from ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					"         where RCEI.ROUTECONTROL_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, currentRouteControlID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(index++));
				rc.setPlant(new Plant(rs.getLong(index++)));
				rc.getPlant().setCode(rs.getString(index++));
				rc.setDrivingDate(rs.getDate(index++));
		
				long id = rs.getLong(index++);
				// When the employee id is NULL, the two driver columns are skipped. index is
				// already 6 after the id read, and adding 2 moves it to 8, the MOBILEDEVICE_ID
				// column.
				if (!rs.wasNull()) {
					rc.setDriver(new Employee(id));
					rc.getDriver().setEmployeeNumber(rs.getLong(index++));
					rc.getDriver().setName(rs.getString(index++));
				} else
					index +=2;
				
				id = rs.getLong(index++);
				// A mobile device is attached only when a driver was created. Without a driver,
				// its two columns are skipped: index 9 plus 2 is 11, the TRUCK_ID column.
				if (!rs.wasNull() && rc.getDriver() != null) {
					rc.getDriver().setMobileDevice(new MobileDevice(id));
					rc.getDriver().getMobileDevice().setCode(rs.getString(index++));
					rc.getDriver().getMobileDevice().setDescription(rs.getString(index++));
				} else
					index +=2;
				
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					rc.setTruck(new Truck(id));
					rc.getTruck().setCode(rs.getString(index++));
					// TRUCK_DESCRIPTION is column 13, the last column, so index is not
					// incremented.
					rc.getTruck().setDescription(rs.getString(index));
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return rc;
	}

	/**
	 * Lists route controls whose main route control is one of the given ids, excluding rows with
	 * POCKETPCSTATUS 3 or 1. An empty id list returns an empty list without a query. Each result
	 * carries only route number, plant code and name, and the main route control id. The route
	 * control's own id is not set.
	 */
	public List<RouteControl> getNotFinishedVirtualRoutes(List<Long> selectedRouteControlIDs)
			throws ServerArchipelException {
		List<RouteControl> routeControls = new ArrayList<RouteControl>();
		
		if (selectedRouteControlIDs.isEmpty())
			return routeControls;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		
		try {
			String sqlStatement = "select R.ROUTENUMBER, P.CODE, P.NAME, RCEI.MAINROUTECONTROL_ID\r\n" + 
					"  from ROUTECONTROL RC\r\n" + 
					"  join ROUTE R\r\n" + 
					"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" + 
					"  join PLANT P\r\n" + 
					"    on P.PLANT_ID = R.PLANT_ID\r\n" + 
					"  join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					"    on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and \r\n" + 
					prepareConditionsForSqlInSplitted("RCEI.MAINROUTECONTROL_ID", selectedRouteControlIDs, selectedRouteControlIDs.size()) +
					" where RC.POCKETPCSTATUS <> ? and RC.POCKETPCSTATUS <> ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 1);
			
			rs =stmt.executeQuery();

			while (rs.next()) {
				// index is reset for each row because it first served as the bind counter and then
				// counts columns within a row.
				index = 1;
				
				RouteControl rc = new RouteControl();
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(index++));
				rc.setPlant(new Plant());
				rc.getPlant().setCode(rs.getString(index++));
				rc.getPlant().setName(rs.getString(index++));
				rc.setRouteControlExtraInfo(new RouteControlExtraInfo());
				rc.getRouteControlExtraInfo().setMainRouteControl(new RouteControl(rs.getLong(index)));
				
				routeControls.add(rc);
			}
			
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return routeControls;
	}

	/**
	 * Upserts the token. If the row exists, only TOKEN changes. If not, a new row is inserted with
	 * bulk packing 1, ERP_EXPORTED "N", truck load 1, four review flags "N", TAXSTATUS 0 and the
	 * token. There are thirteen binds: the id and the update token, then eleven insert values in
	 * column order.
	 */
	public void updateRouteControlWithToken(long routeControlID, String token)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "merge into ROUTECONTROLEXTRAINFO RCEI\r\n" + 
							" using (select ? as ROUTECONTROL_ID from dual) RC\r\n" + 
							" on (RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)\r\n" + 
							" when matched then\r\n" + 
							"  update set RCEI.TOKEN = ?\r\n" + 
							" when not matched then\r\n" + 
							"  insert\r\n" + 
							"    (ROUTECONTROL_ID,\r\n" + 
							"     BULKPACKINGSTATUS,\r\n" + 
							"     SYSTEMUSER_ID,\r\n" + 
							"     timestamp,\r\n" + 
							"     ERP_EXPORTED,\r\n" + 
							"     TRUCKLOADSTATUS,\r\n" + 
							"     SOILCOUNTREVIEW,\r\n" + 
							"     ARDEBTREVIEW,\r\n" + 
							"     INVOICEADJUSTMENTREVIEW,\r\n" + 
							"     NEXTROUTEREVIEW,\r\n" + 
							"     TAXSTATUS,\r\n" + 
							"     TOKEN)\r\n" + 
							"  values\r\n" + 
							"    (RC.ROUTECONTROL_ID, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setString(index++, token);
			
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			
			stmt.setString(index++, "N");
			stmt.setInt(index++, 1);
			stmt.setString(index++, "N");
			stmt.setString(index++, "N");
			stmt.setString(index++, "N");
			stmt.setString(index++, "N");
			stmt.setInt(index++, 0);
			// The token is bound a second time because the insert branch has its own placeholder
			// for it.
			stmt.setString(index, token);
			
			stmt.execute();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}

	/**
	 * Sets FINALIZATIONSTATUS to newStatus, written straight into the SQL text, with user and
	 * time. Only newStatus 2 records a completion time; any other value clears
	 * FINALIZATIONCOMPLETETIMESTAMP to NULL. For example, moving from 2 to 1 removes the stored
	 * completion time.
	 */
	public void updateFinalizationStatus(long routeControlID,
			int newStatus) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO " + 
					"   set FINALIZATIONSTATUS = " + newStatus + "," + 
					"       FINALIZATIONCOMPLETETIMESTAMP = ?," + 
					"       SYSTEMUSER_ID     = ?," + 
					"       TIMESTAMP         = ? " + 
					" where ROUTECONTROL_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// One clock reading serves both the completion time and TIMESTAMP, so for status 2
			// they are identical.
			Timestamp timestampNow = Timestamp.valueOf(LocalDateTime.now());
			
			if (newStatus == 2)
				stmt.setTimestamp(index++, timestampNow);
			else
				stmt.setNull(index++, Types.TIMESTAMP);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, timestampNow);
			stmt.setLong(index++, routeControlID);
			
			stmt.executeUpdate();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);

		} finally {
			DbUtils.close(stmt);
		}
		
	}

	/**
	 * Sets TAXSTATUS and FINALIZATIONSTATUS both to 1 in one statement and stamps the user and
	 * time.
	 */
	public void updateTaxAndFinalizationStatus(long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE " + 
					"   set RCE.TAXSTATUS = 1," + 
					"       RCE.FINALIZATIONSTATUS = 1," + 
					"       RCE.SYSTEMUSER_ID      = ?," + 
					"       RCE.TIMESTAMP          = ? " + 
					" where RCE.ROUTECONTROL_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			
			stmt.executeUpdate();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);

		} finally {
			DbUtils.close(stmt);
		}
		
	}

	/**
	 * True when none of the given route controls has a row with FINALIZATIONSTATUS other than 2.
	 * The query stops after one such row through rownum < 2. Ids with no row, or with a NULL
	 * status, are not counted as unfinalized. A handled exception also returns true.
	 */
	public boolean areRouteControlsFinalized(Set<Long> routeControlIDs)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select RCEI.ROUTECONTROL_ID " + 
								"  from ROUTECONTROLEXTRAINFO RCEI" +
								" where RCEI.FINALIZATIONSTATUS <> 2" + 
								"		and " + prepareConditionsForSqlInSplitted(
										"RCEI.ROUTECONTROL_ID", routeControlIDs.size()
										)
								+ "\t\tand rownum < 2";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// The ids are bound in the set's iteration order. Order does not matter because every
			// placeholder belongs to the same id condition.
			for (Long rcID : routeControlIDs)
				stmt.setLong(index++, rcID);
			
			rs = stmt.executeQuery();
			
			return !rs.next();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return true;
			
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Upsert used when a route is closed. An existing row gets truck load status 4 and the user
	 * and time stamp. A missing row is inserted with bulk packing 1 and truck load 4. Rows are
	 * keyed only by routeControlID.
	 */
	public void updateOrCreateRceiWhenClosingRoute(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "   merge into ROUTECONTROLEXTRAINFO RCE\n" + 
					"   using (select ? ROUTECONTROL_ID from dual) RC\n" + 
					"   on(RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)\n" + 
					"   when matched then\n" + 
					"     update\n" + 
					"        set RCE.TRUCKLOADSTATUS = %d,\n" + 
					"            RCE.SYSTEMUSER_ID   = ?,\n" + 
					"            RCE.TIMESTAMP       = ?\n" + 
					"   when not matched then\n" + 
					"     insert\n" + 
					"       (RCE.ROUTECONTROL_ID,\n" + 
					"        RCE.BULKPACKINGSTATUS,\n" + 
					"        RCE.TRUCKLOADSTATUS,\n" + 
					"        RCE.SYSTEMUSER_ID,\n" + 
					"        RCE.TIMESTAMP)\n" + 
					"     values\n" + 
					"       (?, %d, %d, ?, ?)\n";
			// String.format fills the %d markers in order of appearance: 4 into the update, then 1
			// and 4 into the insert values. Any literal percent sign added to this SQL would have
			// to be written as %%.
			sqlStatement = String.format(sqlStatement, 4, 1, 4);
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			// Six binds: the merge key, then user and time for the update branch, then id, user
			// and time for the insert branch. The same timestamp is used in both branches.
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, currentTimestamp);
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets truck load status back to 2 and refreshes TIMESTAMP, leaving SYSTEMUSER_ID and the
	 * truck load times unchanged. There is no status precondition.
	 */
	public void reverseTruckLoadStatusWhenErrorDuringClosingRoute(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\n" +
								  "set RCE.TRUCKLOADSTATUS = %d,\n" +
								  "    RCE.TIMESTAMP = ?\n" +
								  "where RCE.ROUTECONTROL_ID = ?";
			sqlStatement = String.format(sqlStatement, 2);
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Update the record corresponding to the ID of rce with information from rce
	 * From rce only following data will be used:
	 * - nrContLeftBehindBelowMax
	 * - nrContLeftBehindExceedingMax
	 * @param rce The route control extra info
	 * @throws ServerArchipelException
	 */
	public void updateForTruckLoadCompleted(RouteControlExtraInfo rce) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// SYSTEMUSER_ID and TRUCKLOADEDSYSTEMUSER_ID both receive getSysUserID(), and both
			// time columns share one clock reading. The status 3 is placed by String.format, not
			// bound.
			String sqlStatement = "     update ROUTECONTROLEXTRAINFO RCE\n" +
								  "        set RCE.TRUCKLOADSTATUS              = %d,\n" +
								  "            RCE.TRUCKLOADENDTIMESTAMP        = ?,\n" +
								  "            RCE.TRUCKLOADEDSYSTEMUSER_ID     = ?,\n" +
								  "            RCE.NRCONTLEFTBEHINDBELOWMAX     = ?,\n" +
								  "            RCE.NRCONTLEFTBEHINDEXCEEDINGMAX = ?,\n" +
								  "            RCE.SYSTEMUSER_ID                = ?,\n" +
								  "            RCE.TIMESTAMP                    = ?\n" +
								  "      where RCE.ROUTECONTROL_ID = ?\n";
			sqlStatement = String.format(sqlStatement, 3);
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, getSysUserID());
			stmt.setInt(index++, rce.getNrContLeftBehindBelowMax());
			stmt.setInt(index++, rce.getNrContLeftBehindExceedingMax());
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index, rce.getID());
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Adds the number of distinct containers on the packing note whose container type has
	 * EXCLUDEFROMTRUCKCAPACALC = 'N'. For example, containers A, A and B, with B's type excluded,
	 * add 1. There is no NVL here, so a NULL count stays NULL after the addition.
	 */
	public void updateNrContainersMoveOut(long packingNoteID, long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\n" +
								  "   set RCE.NRCONTAINERSMOVEDOUT = RCE.NRCONTAINERSMOVEDOUT +\n" +
								  "                                  (select count(distinct PNC.CONTAINER_ID)\n" +
								  "                                     from PACKINGNOTECONTAINER PNC\n" +
								  "                                     join CONTAINERTYPE CT\n" +
								  "                                       on CT.CONTAINERTYPE_ID =\n" +
								  "                                          PNC.CONTAINERTYPE_ID\n" +
								  "                                    where PNC.PACKINGNOTE_ID = ?\n" +
								  "                                      and CT.EXCLUDEFROMTRUCKCAPACALC = 'N'),\n" +
								  "       RCE.SYSTEMUSER_ID        = ?,\n" + 
								  "       RCE.TIMESTAMP            = ?\n" +
								  " where RCE.ROUTECONTROL_ID      = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);
			
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(stmt);
		}
		
	}
	
	/**
	 * Mirror of updateNrContainersMoveOut for NRCONTAINERSMOVEDIN, with the same distinct
	 * counting, the same excluded-type filter, and a NULL count staying NULL.
	 */
	public void updateNrContainersMoveIn(long packingNoteID, long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\n" + 
							  "   set RCE.NRCONTAINERSMOVEDIN = RCE.NRCONTAINERSMOVEDIN +\n" +
							  "                                  (select count(distinct PNC.CONTAINER_ID)\n" +
							  "                                     from PACKINGNOTECONTAINER PNC\n" +
							  "                                     join CONTAINERTYPE CT\n" +
							  "                                       on CT.CONTAINERTYPE_ID =\n" +
							  "                                          PNC.CONTAINERTYPE_ID\n" +
							  "                                    where PNC.PACKINGNOTE_ID = ?\n" +
							  "                                      and CT.EXCLUDEFROMTRUCKCAPACALC = 'N'),\n" +
							  "       RCE.SYSTEMUSER_ID        = ?,\n" + 
							  "       RCE.TIMESTAMP            = ?\n" +
							  " where RCE.ROUTECONTROL_ID      = ?";

		stmt = con.prepareStatement(sqlStatement);

		int index = 1;
		stmt.setLong(index++, packingNoteID);
		stmt.setLong(index++, getSysUserID());
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index, routeControlID);

		stmt.executeUpdate();

	} catch (SQLException e) {
		ExceptionHandlerServer.handle(e);

	} finally {
		DbUtils.close(stmt);
	}
}
	
	/**
	 * Reopens truck loading by setting status 2 and clearing the end time and loading user while
	 * keeping the start time. It stamps user and time, with no check of the current status.
	 */
	public void updateRouteControlExtraInfoForReopenTruck(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {			
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\n" +
				    			  "   set RCE.TRUCKLOADSTATUS          = %d,\n" +
				    			  "       RCE.TRUCKLOADENDTIMESTAMP    = null,\n" +
				    			  "       RCE.TRUCKLOADEDSYSTEMUSER_ID = null,\n" +
				    			  "       RCE.SYSTEMUSER_ID            = ?,\n" +
				    			  "       RCE.TIMESTAMP                = ?\n" +
				    			  " where RCE.ROUTECONTROL_ID = ?";

			sqlStatement = String.format(sqlStatement, 2);
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);

			stmt.executeUpdate();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}
	
	/**
	 * True only when the row's truck load status is 3 or 4. A missing row, another status, or a
	 * handled exception gives false.
	 */
	public boolean isRouteClosed(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {			
			String sqlStatement = "select RCE.TRUCKLOADSTATUS\r\n" + 
								  "  from ROUTECONTROLEXTRAINFO RCE\r\n" + 
								  " where RCE.ROUTECONTROL_ID = ?\r\n" + 
								  "   and (RCE.TRUCKLOADSTATUS = ? or RCE.TRUCKLOADSTATUS = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
			rs = stmt.executeQuery();
			if(rs.next()) {		      
				return true;
			} else {
				return false;
			}				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the truck load status of the route control for a route and driving date, as an
	 * object carrying only the id and status. A non-positive routeID or a null date returns null
	 * without a query.
	 */
	public RouteControlExtraInfo getTruckLoadStatusForRouteIdAndDrivingDate(
			long routeID,
			Date drivingDate) throws ServerArchipelException {
		if(routeID <= 0 || drivingDate == null)
			return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {	
			String sqlStatement = "select RCEI.ROUTECONTROL_ID, RCEI.TRUCKLOADSTATUS\n" +
								  "	from ROUTECONTROLEXTRAINFO RCEI\n" +
								  "	join ROUTECONTROL RC on RC.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\n" +
								  "	where RC.ROUTE_ID = ? and RC.DRIVINGDATE = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, routeID);
			stmt.setDate(index, drivingDate);
			
			rs = stmt.executeQuery();
			
			// If several route controls share the route and date, only the first row returned is
			// used, since there is no order by.
			if(!rs.next()) {
				return null;
			}			
			
			index = 1;
			
			long routeControlID = rs.getLong(index++);
			int truckLoadStatus = rs.getInt(index);
			
			// A NULL TRUCKLOADSTATUS returns null, not an object with status 0, so callers can
			// tell an unset status apart from a stored one.
			if(rs.wasNull()) {
				return null;
			}
			
			RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(routeControlID);
			routeControlExtraInfo.setTruckLoadStatus(truckLoadStatus);
		
			return routeControlExtraInfo;			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
    
	/**
	 * Adds nrContainersMovedOut to the stored count, with NVL treating NULL as 0: a NULL count
	 * plus 5 becomes 5. A negative argument lowers the count.
	 */
	public void addMoveOutContainers(long routeControlID, int nrContainersMovedOut)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\r\n" +
								  "   set RCE.NRCONTAINERSMOVEDOUT = NVL(RCE.NRCONTAINERSMOVEDOUT, 0) + ?,\r\n" +
								  "       RCE.SYSTEMUSER_ID        = ?,\r\n" +
								  "       RCE.TIMESTAMP            = ?\r\n" +
								  " where RCE.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, nrContainersMovedOut);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Same as addMoveOutContainers but for NRCONTAINERSMOVEDIN, including NVL treating a NULL
	 * count as 0.
	 */
	public void addMoveInContainers(long routeControlID, int nrContainersMovedIn)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\r\n" +
								  "   set RCE.NRCONTAINERSMOVEDIN = NVL(RCE.NRCONTAINERSMOVEDIN, 0) + ?,\r\n" +
								  "       RCE.SYSTEMUSER_ID        = ?,\r\n" +
								  "       RCE.TIMESTAMP            = ?\r\n" +
								  " where RCE.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, nrContainersMovedIn);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns TRUCKLOADSTATUS. A missing row, a NULL value, or a handled exception all give 0.
	 */
	public int getRouteControlTruckLoadingStatus(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement =    "select TRUCKLOADSTATUS\r\n"
								   + "  from ROUTECONTROLEXTRAINFO\r\n"
								   + " where ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			
			rs = stmt.executeQuery();
			
			if(!rs.next())
				return 0;
			
			return rs.getInt(1);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Sets any bulk packing status directly by route control id, with no check of the current
	 * status. Like updatePackingStatusInProgress, it keeps an existing start time through NVL,
	 * clears the end time, and sets both user columns to the session user.
	 */
	public void updateBulkPackingStatus(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;

    	try {
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\r\n"
						+ "   set RCE.BULKPACKINGSTATUS = ?,\r\n"
						+ "       RCE.BULKPACKINGSTART  = NVL(RCE.BULKPACKINGSTART, ?),\r\n"
						+ "       RCE.BULKPACKINGEND    = null,\r\n"
						+ "       RCE.SYSTEMUSER_ID     = ?,\r\n"
						+ "       RCE.BULKPACKEDSYSTEMUSER_ID = ?,\r\n"
						+ "       RCE.TIMESTAMP         = ?\r\n"
						+ " where RCE.ROUTECONTROL_ID = ?";
						;

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, bulkPackingStatus);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
