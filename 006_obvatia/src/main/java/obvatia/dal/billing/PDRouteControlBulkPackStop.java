/*
 * Reads and writes ROUTECONTROLBULKPACKSTOP rows and runs the set-based SQL that builds, locates,
 * packs and queries them. Each row is a packing unit for one product, size and finishing at a stop
 * of a route control. The constructor hands the base PersistenceDelegate its insert, update,
 * delete, load and lock texts, which create, store, loadInfo and getCollection bind or read by
 * column position. prepareRouteForBulkPacking rebuilds a route's rows from its packing notes in a
 * fixed order of steps. Methods that build their own statements use the transaction's connection
 * and pass the exceptions they catch to ExceptionHandlerServer.handle; create, store and loadInfo
 * let SQLException propagate.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlBulkPackStop;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.StockQuantityForType4DTO;
import obvatia.dto.bpa.request.BPAShortageRequestDTO;
import obvatia.dto.bpa.response.BPARouteControlBulkPackInfoDTO;
import obvatia.dto.bpa.response.BPARouteControlBulkPacking;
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean. The type parameter ties the inherited create, store and
 * load contract to RouteControlBulkPackStop, so the overrides below receive that entity directly.
 */
@Repository
public class PDRouteControlBulkPackStop extends PersistenceDelegate<RouteControlBulkPackStop> {

    /**
     * Source of the integer settings BPAEXSORTING and BPAPACKBYSTOP. The two list queries call it
     * at their start, before their SQL text is built, so the setting decides that call's sort
     * order.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Companion for per-plant-department records. prepareRouteForBulkPacking calls it only when it
     * is given a positive plant department ID.
     */
    private PDRouteControlBPPackDept pdRouteControlBPPackDept;

    /**
     * The texts set here are run by the base class for create, store, remove, load and lock. Their
     * column order must match the positional binds in createOrStore and the positional reads in
     * loadInfo. Adding a column therefore means changing the SQL text and both the bind and read
     * sequences together.
     */
    public PDRouteControlBulkPackStop() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Appends the criteria as an extra AND to the select-all text. That text ends in the
     * always-true "where 0 = 0", so a condition can be attached without choosing between WHERE and
     * AND. Variables are bound only when getSQLWhere returns a condition, keeping binds and
     * placeholders in step.
     */
    @Override
    public ArrayList<RouteControlBulkPackStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControlBulkPackStop> al = new ArrayList<>();
        String sqlStatement;
        String sqlWhere;
        long id;
        long plantDepartmentID;
        RouteControlBulkPackStop routeControlBulkPackStop;
        int index;

        try {
            sqlStatement = getSQLSelectAll();
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement + " AND " + sqlWhere;
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                // Position restarts at 1 for each row. The first column, the row ID, goes to the
                // constructor, and every later read advances the index by one in the select-all
                // column order.
                routeControlBulkPackStop = new RouteControlBulkPackStop(rs.getLong(index++));
                routeControlBulkPackStop.setRouteControl(new RouteControl(rs.getLong(index++)));
                id = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull must be checked right after the read.
                // A missing customer leaves the link unset instead of pointing at ID 0.
                if (!rs.wasNull()) {
                    routeControlBulkPackStop.setCustomerLink(new CustomerLink(id));
                }
                routeControlBulkPackStop.setStopNumber(rs.getInt(index++));
                // Stop, product, size and finishing are wrapped without a null check, so a NULL in
                // these columns becomes an object with ID 0.
                routeControlBulkPackStop.setStop(new Stop(rs.getLong(index++)));
                routeControlBulkPackStop.setProductLink(new ProductLink(rs.getLong(index++)));
                routeControlBulkPackStop.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
                routeControlBulkPackStop.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                routeControlBulkPackStop.setSequenceNumber(rs.getInt(index++));
                routeControlBulkPackStop.setCustomProductCode(rs.getString(index++));
                routeControlBulkPackStop.setCustomProductDescription(rs.getString(index++));
                routeControlBulkPackStop.setBundleSize(rs.getInt(index++));
                routeControlBulkPackStop.setType(rs.getInt(index++));
                routeControlBulkPackStop.setQuantityToBePacked(rs.getInt(index++));
                routeControlBulkPackStop.setQuantityPacked(rs.getInt(index++));
                id = rs.getLong(index++);
                // Absent stock locations are stored as explicit nulls. createOrStore writes a null
                // location back as a NUMERIC NULL, so a load-then-store round trip keeps the
                // column empty.
                if (rs.wasNull()) {
                    routeControlBulkPackStop.setActiveStockLocation(null);
                } else {
                    routeControlBulkPackStop.setActiveStockLocation(new ActiveStockLocation(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    routeControlBulkPackStop.setPassiveStockLocation(null);
                } else {
                    routeControlBulkPackStop.setPassiveStockLocation(new StockRoomLocation(id));
                }
                // Only the exact string Y counts as active. N, NULL or any other value reads back
                // as inactive.
                routeControlBulkPackStop.setActive("Y".equals(rs.getString(index++)));
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControlBulkPackStop.setPackingNoteLine(new PackingNoteLine(id));
                }
                routeControlBulkPackStop.setSystemUserID(rs.getLong(index++));
                routeControlBulkPackStop.setTimestamp(rs.getTimestamp(index++));
                // The last column is read with the bare index, without an increment, because no
                // column follows it.
                plantDepartmentID = rs.getLong(index);
                if (!rs.wasNull()) {
                    routeControlBulkPackStop.setPlantDepartment(new PlantDepartment(plantDepartmentID));
                }
                al.add(routeControlBulkPackStop);
            }
        } catch (Exception e) {
            // If handle returns normally, the caller receives whatever rows were read before the
            // failure, not an empty list.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            // Only the result set and statement are closed. The connection is not passed to
            // DbUtils and stays with the transaction.
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Binds the ID to the single placeholder and then reuses the same counter for reading. After
     * the bind the index is 2, so reading starts at ROUTECONTROL_ID and skips the ID column the
     * entity already holds.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, RouteControlBulkPackStop routeControlBulkPackStop) throws SQLException {
        int index = 1;
        ResultSet rs = null;
        long id;
        long plantDepartmentID;
        try {
            stmt.setLong(index++, routeControlBulkPackStop.getID());
            rs = stmt.executeQuery();
            // A missing row is reported as an SQLException with vendor code 1403. createOrStore
            // raises the same code when an update touches no row, so both not-found cases carry
            // one code.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            routeControlBulkPackStop.setRouteControl(new RouteControl(rs.getLong(index++)));
            id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeControlBulkPackStop.setCustomerLink(new CustomerLink(id));
            }
            routeControlBulkPackStop.setStopNumber(rs.getInt(index++));
            routeControlBulkPackStop.setStop(new Stop(rs.getLong(index++)));
            routeControlBulkPackStop.setProductLink(new ProductLink(rs.getLong(index++)));
            routeControlBulkPackStop.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
            routeControlBulkPackStop.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
            routeControlBulkPackStop.setSequenceNumber(rs.getInt(index++));
            routeControlBulkPackStop.setCustomProductCode(rs.getString(index++));
            routeControlBulkPackStop.setCustomProductDescription(rs.getString(index++));
            routeControlBulkPackStop.setBundleSize(rs.getInt(index++));
            routeControlBulkPackStop.setType(rs.getInt(index++));
            routeControlBulkPackStop.setQuantityToBePacked(rs.getInt(index++));
            routeControlBulkPackStop.setQuantityPacked(rs.getInt(index++));
            id = rs.getLong(index++);
            if (rs.wasNull()) {
                routeControlBulkPackStop.setActiveStockLocation(null);
            } else {
                routeControlBulkPackStop.setActiveStockLocation(new ActiveStockLocation(id));
            }
            id = rs.getLong(index++);
            if (rs.wasNull()) {
                routeControlBulkPackStop.setPassiveStockLocation(null);
            } else {
                routeControlBulkPackStop.setPassiveStockLocation(new StockRoomLocation(id));
            }
            routeControlBulkPackStop.setActive("Y".equals(rs.getString(index++)));
            id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeControlBulkPackStop.setPackingNoteLine(new PackingNoteLine(id));
            }

            routeControlBulkPackStop.setSystemUserID(rs.getLong(index++));
            routeControlBulkPackStop.setTimestamp(rs.getTimestamp(index++));
            // The plant department is optional. A NULL leaves the entity's department unset
            // instead of creating a department with ID 0.
            plantDepartmentID = rs.getLong(index);
            if (!rs.wasNull()) {
                routeControlBulkPackStop.setPlantDepartment(new PlantDepartment(plantDepartmentID));
            }
        } finally {
            // Only the result set is closed here. The statement was passed in by the caller, which
            // owns it.
            DbUtils.close(rs);
        }
    }

    /**
     * Binds one statement for either the insert text or the update text. On create, the new ID
     * goes first, matching the insert's column list. On store, the same 21 data values are bound
     * and the ID goes last for the WHERE clause. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, RouteControlBulkPackStop routeControlBulkPackStop, long sysUserID, boolean createOperation)
            throws SQLException {

        long rouTeStopId = 0;
        int rows, index = 1;

        if (createOperation) {
            try {
                // The key comes from getTableNextID for this table. A failure there is rewrapped
                // as an SQLException with a localized message, so the method still throws only
                // SQLException.
                rouTeStopId = getTableNextID("ROUTECONTROLBULKPACKSTOP");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // The ID is set on the entity before binding. The caller's object therefore carries
            // its new key even if executeUpdate fails afterwards.
            routeControlBulkPackStop.setID(rouTeStopId);
            stmt.setLong(index++, routeControlBulkPackStop.getID());
        }

        // Route control, stop, product, size and finishing are dereferenced without checks. They
        // must be set; a null here throws NullPointerException before the statement runs.
        stmt.setLong(index++, routeControlBulkPackStop.getRouteControl().getID());
        // Optional references (customer, stock locations, packing-note line, plant department) are
        // bound as NUMERIC NULL when absent. This keeps the placeholder count fixed at 22.
        if (routeControlBulkPackStop.getCustomerLink() != null) {
            stmt.setLong(index++, routeControlBulkPackStop.getCustomerLink().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, routeControlBulkPackStop.getStopNumber());
        stmt.setLong(index++, routeControlBulkPackStop.getStop().getID());
        stmt.setLong(index++, routeControlBulkPackStop.getProductLink().getID());
        stmt.setLong(index++, routeControlBulkPackStop.getSizeDefinitionLink().getID());
        stmt.setLong(index++, routeControlBulkPackStop.getFinishingMethod().getID());
        stmt.setInt(index++, routeControlBulkPackStop.getSequenceNumber());
        stmt.setString(index++, routeControlBulkPackStop.getCustomProductCode());
        stmt.setString(index++, routeControlBulkPackStop.getCustomProductDescription());
        stmt.setInt(index++, routeControlBulkPackStop.getBundleSize());
        stmt.setInt(index++, routeControlBulkPackStop.getType());
        stmt.setInt(index++, routeControlBulkPackStop.getQuantityToBePacked());
        stmt.setInt(index++, routeControlBulkPackStop.getQuantityPacked());
        if (routeControlBulkPackStop.getActiveStockLocation() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, routeControlBulkPackStop.getActiveStockLocation().getID());
        }
        if (routeControlBulkPackStop.getPassiveStockLocation() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, routeControlBulkPackStop.getPassiveStockLocation().getID());
        }
        // Active is stored as the one-character Y or N flag that getCollection and loadInfo read
        // back.
        stmt.setString(index++, routeControlBulkPackStop.isActive() ? "Y" : "N");
        if (routeControlBulkPackStop.getPackingNoteLine() != null) {
            stmt.setLong(index++, routeControlBulkPackStop.getPackingNoteLine().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // Audit columns come from the sysUserID argument and the current server time, not from the
        // entity, so every create or store stamps them anew.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        if (routeControlBulkPackStop.getPlantDepartment() != null) {
            stmt.setLong(index++, routeControlBulkPackStop.getPlantDepartment().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // For an update, the index now points at the 22nd placeholder, which is the WHERE on the
        // row ID.
        if (!createOperation) {
            stmt.setLong(index, routeControlBulkPackStop.getID());
        }

        rows = stmt.executeUpdate();
        // An update that matched no row raises code 1403. Inserts are not counted, because a
        // single-row insert either adds its row or throws.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return rouTeStopId;
    }

    @Override
    public long create(PreparedStatement stmt, RouteControlBulkPackStop routeControlBulkPackStop, long sysUserID)
            throws SQLException {
        // Create path: the ID is generated and bound first.
        return createOrStore(stmt, routeControlBulkPackStop, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, RouteControlBulkPackStop routeControlBulkPackStop, long sysUserID)
            throws SQLException {
        // Store path: the returned 0 is discarded.
        createOrStore(stmt, routeControlBulkPackStop, sysUserID, false);
    }

    /*===========================================*
     *               Private Methods             *
     *===========================================*/
    private static String getSQLSelectAll() {
        // Column order here is the read order in getCollection. The trailing condition is always
        // true, which lets getCollection append AND conditions unconditionally.
        return "select ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
        "       ROUTECONTROL_ID,\r\n" + //
        "       CUSTOMER_LINK_ID,\r\n" + //
        "       STOPNUMBER,\r\n" + //
        "       STOP_ID,\r\n" + //
        "       PRODUCT_LINK_ID,\r\n" + //
        "       SIZEDEFINITION_LINK_ID,\r\n" + //
        "       FINISHINGMETHOD_ID,\r\n" + //
        "       SEQUENCENUMBER,\r\n" + //
        "       CUSTOMPRODUCTCODE,\r\n" + //
        "       CUSTOMPRODUCTDESCRIPTION,\r\n" + //
        "       BUNDLESIZE,\r\n" + //
        "       TYPE,\r\n" + //
        "       QUANTITYTOBEPACKED,\r\n" + //
        "       QUANTITYPACKED,\r\n" + //
        "       ACTIVESTOCKLOCATION_ID,\r\n" + //
        "       PASSIVESTOCKLOCATION_ID,\r\n" + //
        "       ACTIVE,\r\n" + //
        "       PACKINGNOTELINE_ID,\r\n" + //
        "       SYSTEMUSER_ID,\r\n" + //
        "       TIMESTAMP,\r\n" + //
        "       PLANTDEPARTMENT_ID\r\n" + //
        "  from ROUTECONTROLBULKPACKSTOP\r\n" + //
        " where 0 = 0";
    }

    /**
     * Same columns as getSQLSelectAll, but keyed on the row ID. loadInfo binds that ID and reads
     * from the second column on.
     */
    private static String getSQLSelectOneRecord() {
        return "select ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
        "       ROUTECONTROL_ID,\r\n" + //
        "       CUSTOMER_LINK_ID,\r\n" + //
        "       STOPNUMBER,\r\n" + //
        "       STOP_ID,\r\n" + //
        "       PRODUCT_LINK_ID,\r\n" + //
        "       SIZEDEFINITION_LINK_ID,\r\n" + //
        "       FINISHINGMETHOD_ID,\r\n" + //
        "       SEQUENCENUMBER,\r\n" + //
        "       CUSTOMPRODUCTCODE,\r\n" + //
        "       CUSTOMPRODUCTDESCRIPTION,\r\n" + //
        "       BUNDLESIZE,\r\n" + //
        "       TYPE,\r\n" + //
        "       QUANTITYTOBEPACKED,\r\n" + //
        "       QUANTITYPACKED,\r\n" + //
        "       ACTIVESTOCKLOCATION_ID,\r\n" + //
        "       PASSIVESTOCKLOCATION_ID,\r\n" + //
        "       ACTIVE,\r\n" + //
        "       PACKINGNOTELINE_ID,\r\n" + //
        "       SYSTEMUSER_ID,\r\n" + //
        "       TIMESTAMP,\r\n" + //
        "       PLANTDEPARTMENT_ID\r\n" + //
        "  from ROUTECONTROLBULKPACKSTOP\r\n" + //
        " where ROUTECONTROLBULKPACKSTOP_ID = ?";
    }

    /**
     * Lists 22 columns, ID first, in the order createOrStore binds them on create. getParams(22)
     * supplies the values part, so the number must change whenever the list does.
     */
    private static String getSQLInsert() {
        return "insert into ROUTECONTROLBULKPACKSTOP\r\n" + //
        "  (ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
        "   ROUTECONTROL_ID,\r\n" + //
        "   CUSTOMER_LINK_ID,\r\n" + //
        "   STOPNUMBER,\r\n" + //
        "   STOP_ID,\r\n" + //
        "   PRODUCT_LINK_ID,\r\n" + //
        "   SIZEDEFINITION_LINK_ID,\r\n" + //
        "   FINISHINGMETHOD_ID,\r\n" + //
        "   SEQUENCENUMBER, \r\n" + //
        "   CUSTOMPRODUCTCODE,\r\n" + //
        "   CUSTOMPRODUCTDESCRIPTION,\r\n" + //
        "   BUNDLESIZE,\r\n" + //
        "   TYPE,\r\n" + //
        "   QUANTITYTOBEPACKED,\r\n" + //
        "   QUANTITYPACKED,\r\n" + //
        "   ACTIVESTOCKLOCATION_ID,\r\n" + //
        "   PASSIVESTOCKLOCATION_ID,\r\n" + //
        "   ACTIVE,\r\n" + //
        "   PACKINGNOTELINE_ID,\r\n" + //
        "   SYSTEM" + //
        "USER_ID,\r\n" + //
        "   TIMESTAMP,\r\n" + //
        "   PLANTDEPARTMENT_ID)\r\n" + //
        "values(" + getParams(22) + ")";
    }

    /**
     * Sets 21 columns in createOrStore's order, with the row ID as the 22nd placeholder in the
     * WHERE. The embedded tabs only affect the layout of the text.
     */
    private static String getSQLUpdate() {
        return "update ROUTECONTROLBULKPACKSTOP\r\n" + //
        "   set ROUTECONTROL_ID          = ?,\r\n" + //
        "       CUSTOMER_LINK_ID         = ?,\r\n" + //
        "       STOPNUMBER         \t\t\t= ?,\r\n" + //
        "       STOP_ID          \t\t\t\t= ?,\r\n" + //
        "       PRODUCT_LINK_ID   \t\t\t\t= ?,\r\n" + //
        "       SIZEDEFINITION_LINK_ID   = ?,\r\n" + //
        "       FINISHINGMETHOD_ID      \t= ?,\r\n" + //
        "       SEQUENCENUMBER      \t    = ?,\r\n" + //
        "       CUSTOMPRODUCTCODE        = ?,\r\n" + //
        "       CUSTOMPRODUCTDESCRIPTION = ?,\r\n" + //
        "       BUNDLESIZE               = ?,\r\n" + //
        "       TYPE                     = ?,\r\n" + //
        "       QUANTITYTOBEPACKED       = ?,\r\n" + //
        "       QUANTITYPACKED           = ?,\r\n" + //
        "       ACTIVESTOCKLOCATION_ID   = ?,\r\n" + //
        "       PASSIVESTOCKLOCATION_ID  = ?,\r\n" + //
        "       ACTIVE                   = ?,\r\n" + //
        "       PACKINGNOTELINE_ID       = ?,\r\n" + //
        "       SYSTEMUSER_ID            = ?,\r\n" + //
        "       TIMESTAMP                = ?,\r\n" + //
        "       PLANTDEPARTMENT_ID       = ?\r\n" + //
        " where ROUTECONTROLBULKPACKSTOP_ID = ?";
    }

    /**
     * Removes one row by its ID, the only placeholder.
     */
    private static String getSQLDelete() {
        return "delete from ROUTECONTROLBULKPACKSTOP " + //
                " where ROUTECONTROLBULKPACKSTOP_ID = ?";
    }

    /**
     * Returns the last user and timestamp of one row. Through FOR UPDATE it holds a row lock until
     * the transaction ends, so other writers of that row wait meanwhile.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, timestamp\r\n" + //
        "  from ROUTECONTROLBULKPACKSTOP\r\n" + //
        " where ROUTECONTROLBULKPACKSTOP_ID = ?\r\n" + //
        "   for update";
    }

    // BPA RELATED METHODS
    public void insertDataForRouteControlBulkPackStop(long routeControlID)
            throws ServerArchipelException {
        // Inserts a row for each stop, product, size and finishing combination on a route
        // control's packing notes that has no row yet. Existing rows are left unchanged, because
        // the MERGE has only a not-matched branch. Unlike the rebuild in
        // prepareRouteForBulkPacking, it groups across packing-note lines and sets no packing-note
        // line or plant department. It picks the active stock location in the same statement.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            // TYPE comes from the customer extra info when SPECIFICBULKPACKINGTYPE is 1 or 2.
            // Otherwise it comes from the product's BULKPACKINGACTIVESTOCKTYPE, with 0 turned into
            // 4. For example, no extra info with product type 0 gives 4, product type 3 gives 3,
            // and any other specific value gives NULL. QUANTITYTOBEPACKED sums TOBEDELIVEREDAMOUNT
            // over the group, so lines of 3 and 4 for one stop and item make a single row of 7.
            String sqlStatement = "merge into ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                    "using (select RC.ROUTECONTROL_ID,\r\n" + //
                    "              S.STOPNUMBER,\r\n" + //
                    "              S.STOP_ID,\r\n" + //
                    "              RC.DRIVINGDATE,\r\n" + //
                    "              S.CUSTOMER_LINK_ID,\r\n" + //
                    "              PNL.PRODUCT_ID,\r\n" + //
                    "              PNL.SIZEDEFINITION_ID,\r\n" + //
                    "              PNL.FINISHINGMETHOD_ID,\r\n" + //
                    "              max(NVL((select max(PLPC.CUSTOMCODE)\r\n" + //
                    "                        from PRODUCTLISTPERCUSTOMER PLPC\r\n" + //
                    "                       where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                    "                         and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                    "                         and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                    "                         and PLPC.FINISHINGMETHOD_ID =\r\n" + //
                    "                             PNL.FINISHINGMETHOD_ID\r\n" + //
                    "                         and PLPC.DATEACTIVE <= RC.DRIVINGDATE\r\n" + //
                    "                         and PLPC.DATEINACTIVE >= RC.DRIVINGDATE),\r\n" + //
                    "                      (select max(PLPC.CUSTOMCODE)\r\n" + //
                    "                         from PRODUCTLISTPERCUSTOMER PLPC\r\n" + //
                    "                        where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                    "                          and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                    "                          and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                    "                          and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID))) PRODUCTCODE,\r\n" + //
                    "              max(NVL((select max(PLPC.CUSTOMDESCRIPTION)\r\n" + //
                    "                        from PRODUCTLISTPERCUSTOMER PLPC\r\n" + //
                    "                       where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                    "                         and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                    "                         and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                    "                         and PLPC.FINISHINGMETHOD_ID =\r\n" + //
                    "                             PNL.FINISHINGMETHOD_ID\r\n" + //
                    "                         and PLPC.DATEACTIVE <= RC.DRIVINGDATE\r\n" + //
                    "                         and PLPC.DATEINACTIVE >= RC.DRIVINGDATE),\r\n" + //
                    "                      (select max(PLPC.CUSTOMDESCRIPTION)\r\n" + //
                    "                         from PRODUCTLISTPERCUSTOMER PLPC\r\n" + //
                    "                        where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                    "                          and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                    "                          and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                    "                          and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID))) PRODUCTDESCRIPTION,\r\n" + //
                    "              case\r\n" + //
                    "                when PEI.SPECIFICBULKPACKINGTYPE = 1 then\r\n" + //
                    "                 1\r\n" + //
                    "                when PEI.SPECIFICBULKPACKINGTYPE = 2 then\r\n" + //
                    "\t\t\t\t\t\t\t\t 2\r\n" + //
                    "                when PEI.SPECIFICBULKPACKINGTYPE = 0 or\r\n" + //
                    "                     PEI.SPECIFICBULKPACKINGTYPE is null then\r\n" + //
                    "                 case\r\n" + //
                    "                   when P.BULKPACKINGACTIVESTOCKTYPE = 0 then\r\n" + //
                    "\t\t\t\t\t\t\t\t\t4\r\n" + //
                    "                   else\r\n" + //
                    "                    P.BULKPACKINGACTIVESTOCKTYPE\r\n" + //
                    "                 end\r\n" + //
                    "              end BULKPACKINGACTIVESTOCKTYPE,\r\n" + //
                    "              PS.PACKINGAMOUNT,\r\n" + //
                    "              sum(PNL.TOBEDELIVEREDAMOUNT) TOBEDELIV,\r\n" + //
                    "              NVL((select X.ACTIVESTOCKLOCATION_ID\r\n" + //
                    "                    from (select AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                    "                            from ACTIVESTOCKLOCATIONCONTENT AC\r\n" + //
                    "                            join ACTIVESTOCKLOCATION AL\r\n" + //
                    "                              on AL.ACTIVESTOCKLOCATION_ID =\r\n" + //
                    "                                 AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                    "                            join BUSINESSUNIT B\r\n" + //
                    "                              on B.BUSINESSUNIT_ID = AL.BUSINESSUNIT_ID\r\n" + //
                    "                           where AL.MULTIPLESTORAGEALLOWED = ? \r\n" + //
                    "                             and AL.ACTIVE = ? \r\n" + //
                    "                             and B.PLANT_ID = RC.PLANT_ID\r\n" + //
                    "                             and (((AC.CUSTOMER_ID = S.CUSTOMER_LINK_ID or AC.CUSTOMER_ID = C.OTHERCUSTOMER_ID) and\r\n"
                    + //
                    "                                 (PEI.SPECIFICBULKPACKINGTYPE = 2 or\r\n" + //
                    "                                 ((PEI.SPECIFICBULKPACKINGTYPE = 0 or\r\n" + //
                    "                                 PEI.SPECIFICBULKPACKINGTYPE is null) and\r\n" + //
                    "                                 P.BULKPACKINGACTIVESTOCKTYPE = 2 )) or\r\n" + //
                    "                                 (AC.CUSTOMER_ID is null and\r\n" + //
                    "                                 P.BULKPACKINGACTIVESTOCKTYPE = 3)))\r\n" + //
                    "                             and AC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                    "                             and AC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                    "                             and AC.FINISHINGMETHOD_ID =\r\n" + //
                    "                                 PNL.FINISHINGMETHOD_ID -- exact match on finishingmethod\r\n"
                    + //
                    "                           order by AL.PRIORITY, AL.SECTION, AL.LOCATION) X\r\n" + //
                    "                   where ROWNUM = 1),\r\n" + //
                    "                  (select X.ACTIVESTOCKLOCATION_ID\r\n" + //
                    "                     from (select AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                    "                             from ACTIVESTOCKLOCATIONCONTENT AC\r\n" + //
                    "                             join ACTIVESTOCKLOCATION AL\r\n" + //
                    "                               on AL.ACTIVESTOCKLOCATION_ID =\r\n" + //
                    "                                  AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                    "                             join BUSINESSUNIT B\r\n" + //
                    "                               on B.BUSINESSUNIT_ID = AL.BUSINESSUNIT_ID\r\n" + //
                    "                            where AL.MULTIPLESTORAGEALLOWED = 'Y'\r\n" + //
                    "                              and AL.ACTIVE = 'Y'\r\n" + //
                    "                              and B.PLANT_ID = RC.PLANT_ID\r\n" + //
                    "                              and (((AC.CUSTOMER_ID = S.CUSTOMER_LINK_ID or AC.CUSTOMER_ID = C.OTHERCUSTOMER_ID) and\r\n"
                    + //
                    "                                  (PEI.SPECIFICBULKPACKINGTYPE = 2 or\r\n" + //
                    "                                  ((PEI.SPECIFICBULKPACKINGTYPE = 0 or\r\n" + //
                    "                                  PEI.SPECIFICBULKPACKINGTYPE is null) and\r\n" + //
                    "                                  P.BULKPACKINGACTIVESTOCKTYPE = 2)) or\r\n" + //
                    "                                  (AC.CUSTOMER_ID is null and\r\n" + //
                    "                                  P.BULKPACKINGACTIVESTOCKTYPE = 3)))\r\n" + //
                    "                              and AC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                    "                              and AC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                    "                              and AC.FINISHINGMETHOD_ID is null -- finishingmethod null\r\n"
                    + //
                    "                            order by AL.PRIORITY, AL.SECTION, AL.LOCATION) X\r\n" + //
                    "                    where ROWNUM = 1)) ACTIVESTOCKLOCATION\r\n" + //
                    "         from ROUTECONTROL RC\r\n" + //
                    "         join STOP S\r\n" + //
                    "           on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + //
                    "         join PACKINGNOTE PN\r\n" + //
                    "           on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + //
                    "         join PACKINGNOTELINE PNL\r\n" + //
                    "           on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + //
                    "         join PRODUCT P\r\n" + //
                    "           on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                    "         join DISTRIBUTIONPOINT DP\r\n" + //
                    "           on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + //
                    "         join DEPARTMENT D\r\n" + //
                    "           on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + //
                    "         join CUSTOMER C\r\n" + //
                    "           on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + //
                    "          and C.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n" + //
                    "         join PRODUCTSIZE PS\r\n" + //
                    "           on PS.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                    "          and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                    "         join STATUS ST\r\n" + //
                    "           on ST.STATUS_ID = PN.STATUS_ID\r\n" + //
                    "         left outer join PRODUCTLISTPERCUSTOMER PLPC2\r\n" + //
                    "           on (PLPC2.CUSTOMER_ID = C.CUSTOMER_ID and\r\n" + //
                    "          \t\t PLPC2.DATEACTIVE <= RC.DRIVINGDATE and\r\n" + //
                    "          \t\t PLPC2.DATEINACTIVE >= RC.DRIVINGDATE and\r\n" + //
                    "              PLPC2.PRODUCT_ID = P.PRODUCT_ID and\r\n" + //
                    "              PLPC2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID and\r\n" + //
                    "              PLPC2.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\r\n" + //
                    "         left outer join PLPCEXTRAINFO PEI\r\n" + //
                    "           on PLPC2.PRODUCTLISTPERCUSTOMER_ID =\r\n" + //
                    "              PEI.PRODUCTLISTPERCUSTOMER_ID\r\n" + //
                    "        where RC.ROUTECONTROL_ID = ?\r\n" + //
                    "          and PNL.PUTUPTYPE in (?, ?)\r\n" + //
                    "          and ST.CODE <> ?\r\n" + //
                    "          and PNL.TOBEDELIVEREDAMOUNT > 0\r\n" + //
                    "          and S.STATUS in (?, ?)\r\n" + //
                    "        group by RC.ROUTECONTROL_ID,\r\n" + //
                    "                 S.STOPNUMBER,\r\n" + //
                    "                 S.STOP_ID,\r\n" + //
                    "                 RC.DRIVINGDATE,\r\n" + //
                    "                 S.CUSTOMER_LINK_ID,\r\n" + //
                    "                 PNL.PRODUCT_ID,\r\n" + //
                    "                 PNL.SIZEDEFINITION_ID,\r\n" + //
                    "                 PNL.FINISHINGMETHOD_ID,\r\n" + //
                    "                 P.CODE,\r\n" + //
                    "                 case\r\n" + //
                    "                  when PEI.SPECIFICBULKPACKINGTYPE = 1 then\r\n" + //
                    "                   1\r\n" + //
                    "                   when PEI.SPECIFICBULKPACKINGTYPE = 2 then\r\n" + //
                    "                   2\r\n" + //
                    "                   when PEI.SPECIFICBULKPACKINGTYPE = 0 or\r\n" + //
                    "                        PEI.SPECIFICBULKPACKINGTYPE is null then\r\n" + //
                    "                    case\r\n" + //
                    "                      when P.BULKPACKINGACTIVESTOCKTYPE = 0 then\r\n" + //
                    "                     4\r\n" + //
                    "                      else\r\n" + //
                    "                       P.BULKPACKINGACTIVESTOCKTYPE\r\n" + //
                    "                    end\r\n" + //
                    "                 end,\r\n" + //
                    "                 PS.PACKINGAMOUNT,\r\n" + //
                    "                 RC.PLANT_ID,\r\n" + //
                    "                 P.BULKPACKINGACTIVESTOCKTYPE,\r\n" + //
                    "                 PEI.SPECIFICBULKPACKINGTYPE,\r\n" + //
                    "                 C.OTHERCUSTOMER_ID) MERGE_QUERY\r\n" + //
                    "on (RCBPS.ROUTECONTROL_ID = MERGE_QUERY.ROUTECONTROL_ID and " + //
                    "RCBPS.STOPNUMBER = MERGE_QUERY.STOPNUMBER and NVL(RCBPS.STOP_ID, -1) = NVL(MERGE_QUERY.STOP_ID, -1) and "
                    + //
                    "    RCBPS.PRODUCT_LINK_ID = MERGE_QUERY.PRODUCT_ID and " + //
                    "RCBPS.SIZEDEFINITION_LINK_ID = MERGE_QUERY.SIZEDEFINITION_ID and " + //
                    "RCBPS.FINISHINGMETHOD_ID = MERGE_QUERY.FINISHINGMETHOD_ID)\r\n" + //
                    "when not matched then\r\n" + //
                    "  insert\r\n" + //
                    "    (ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
                    "     ROUTECONTROL_ID,\r\n" + //
                    "     STOPNUMBER,\r\n" + //
                    "     STOP_ID,\r\n" + //
                    "     PRODUCT_LINK_ID,\r\n" + //
                    "     SIZEDEFINITION_LINK_ID,\r\n" + //
                    "     FINISHINGMETHOD_ID,\r\n" + //
                    "     CUSTOMPRODUCTCODE,\r\n" + //
                    "     CUSTOMPRODUCTDESCRIPTION,\r\n" + //
                    "     BUNDLESIZE,\r\n" + //
                    "     type,\r\n" + //
                    "     QUANTITYTOBEPACKED,\r\n" + //
                    "     QUANTITYPACKED,\r\n" + //
                    "     ACTIVESTOCKLOCATION_ID,\r\n" + //
                    "     SYSTEMUSER_ID,\r\n" + //
                    "     timestamp,\r\n" + //
                    "     ACTIVE)\r\n" + //
                    "  values\r\n" + //
                    "    (SEQ_ROUTECONTROLBULKPACKING.NEXTVAL,\r\n" + //
                    "     MERGE_QUERY.ROUTECONTROL_ID,\r\n" + //
                    "     MERGE_QUERY.STOPNUMBER,\r\n" + //
                    "     MERGE_QUERY.STOP_ID,\r\n" + //
                    "     MERGE_QUERY.PRODUCT_ID,\r\n" + //
                    "     MERGE_QUERY.SIZEDEFINITION_ID,\r\n" + //
                    "     MERGE_QUERY.FINISHINGMETHOD_ID,\r\n" + //
                    "     MERGE_QUERY.PRODUCTCODE,\r\n" + //
                    "     MERGE_QUERY.PRODUCTDESCRIPTION,\r\n" + //
                    "     MERGE_QUERY.PACKINGAMOUNT, -- bundlesize\r\n" + //
                    "     MERGE_QUERY.BULKPACKINGACTIVESTOCKTYPE,\r\n" + //
                    "     MERGE_QUERY.TOBEDELIV,\r\n" + //
                    "     null, -- quantitypacked null initially\r\n" + //
                    "     MERGE_QUERY.ACTIVESTOCKLOCATION,\r\n" + //
                    "     ?,\r\n" + //
                    "     sysdate,\r\n" + //
                    "     'Y')";

            // The active stock location is the first active shared location in the route's plant
            // holding the item, ordered by priority, section and location. An exact finishing
            // match is tried before contents with no finishing; the inner ORDER BY followed by
            // ROWNUM = 1 takes the top row. Custom code and description prefer a customer
            // product-list entry valid on the driving date, then any entry. The merge key wraps
            // STOP_ID in NVL(-1), so NULL stops still match.
            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in text order. First come two Y flags for the first location
            // lookup (the fallback lookup has them as literals), then the route control, then
            // put-up types 2 and 4. After those come the status code that is excluded, the two
            // accepted stop statuses 0 and 3, and finally the user for the insert.
            index = 1;
            stmt.setString(index++, "Y");
            stmt.setString(index++, "Y");
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setString(index++, "40");
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());

            // No row count is checked, so a route with nothing new simply inserts nothing.
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists every row of a route control for the packing screen, whatever its ACTIVE flag or plant
     * department. Code and description fall back to the product's own code and its description in
     * the session language. The location text is section-location of the active stock location,
     * else row-location of the passive one, else NULL.
     */
    public List<BPARouteControlBulkPacking> getBulkPackingProductsForBPA2(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BPARouteControlBulkPacking rcBulkPacking;

        List<BPARouteControlBulkPacking> rcBulkPackingList = new ArrayList<>();
        long languageID = getSession().getCurrentLanguage().getID();
        int quantityPacked;
        int index;
        // Read before the try block, so a failure here is not passed to the handler but propagates
        // to the caller.
        int ssBPAEXSORTING = systemSettingsAndModulesMgr.getIntSettingValue("BPAEXSORTING"); //bulk packing sorting

        try {
            String sqlStatement = "select RCBPS.ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
                     "       S.STOP_ID,\r\n" + //
                     "       S.STOPNUMBER,\r\n" + //
                     "       RCBPS.TYPE,\r\n" + //
                     "       NVL(RCBPS.CUSTOMPRODUCTCODE, P.CODE) PRODUCTCODE,\r\n" + //
                     "       NVL(RCBPS.CUSTOMPRODUCTDESCRIPTION,\r\n" + //
                     "           (select PD.DESCRIPTION\r\n" + //
                     "              from PRODUCT_DESC PD\r\n" + //
                     "             where PD.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "               and PD.LANGUAGE_ID = ?)) PRODUCTDESC,\r\n" + //
                     "       (select SD.DESCRIPTION\r\n" + //
                     "          from SIZEDEFINITION_DESC SD\r\n" + //
                     "         where SD.SIZEDEFINITION_ID = RCBPS.SIZEDEFINITION_LINK_ID\r\n" + //
                     "           and SD.LANGUAGE_ID = ?) SIZEDESC,\r\n" + //
                     "       (select CD.DESCRIPTION\r\n" + //
                     "          from COLOR_DESC CD\r\n" + //
                     "         where CD.COLOR_ID = P.COLOR_ID\r\n" + //
                     "           and CD.LANGUAGE_ID = ?) COLOR,\r\n" + //
                     "       C.NAME CUSTOMERNAME,\r\n" + //
                     "       case\r\n" + //
                     "         when RCBPS.ACTIVESTOCKLOCATION_ID is not null then\r\n" + //
                     "          trim(ASL.SECTION) || '-' || trim(ASL.LOCATION)\r\n" + //
                     "         else\r\n" + //
                     "          case\r\n" + //
                     "            when RCBPS.PASSIVESTOCKLOCATION_ID is not null then\r\n" + //
                     "             trim(SRL.ROWCODE) || '-' || trim(SRL.LOCATIONCODE)\r\n" + //
                     "            else\r\n" + //
                     "             null\r\n" + //
                     "          end\r\n" + //
                     "       end LOCATION,\r\n" + //
                     "       RCBPS.BUNDLESIZE,\r\n" + //
                     "       RCBPS.QUANTITYTOBEPACKED,\r\n" + //
                     "       RCBPS.QUANTITYPACKED\r\n" + //
                     "  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "  join PRODUCT P\r\n" + //
                     "    on P.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "  join ROUTECONTROL RC\r\n" + //
                     "    on RC.ROUTECONTROL_ID = RCBPS.ROUTECONTROL_ID\r\n" + //
                     "  join STOP S\r\n" + //
                     "    on S.STOP_ID = RCBPS.STOP_ID\r\n" + //
                     "  left outer join CUSTOMER C\r\n" + //
                     "    on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n" + //
                     "  left outer join ACTIVESTOCKLOCATION ASL\r\n" + //
                     "    on ASL.ACTIVESTOCKLOCATION_ID = RCBPS.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "  left outer join STOCKROOMLOCATION SRL\r\n" + //
                     "    on SRL.STOCKROOMLOCATION_ID = RCBPS.PASSIVESTOCKLOCATION_ID\r\n" + //
                     " where RCBPS.ROUTECONTROL_ID = ?\r\n";
            // Settings 0 and 1 give ascending stop numbers. Any other value lists the highest stop
            // number first.
            if ( ssBPAEXSORTING == 0 || ssBPAEXSORTING == 1 ) {
                sqlStatement += " order by S.STOPNUMBER,\r\n ";
            } else {
                sqlStatement += " order by S.STOPNUMBER desc,\r\n";
            }
            // Ties are broken by type, then location priority (the active location's priority,
            // else the passive location's picking sequence), then location text, customer and
            // product code. "nulls last" applies only to P.CODE.
            sqlStatement = sqlStatement + " RCBPS.TYPE,\r\n"
			   + " NVL(ASL.PRIORITY, SRL.PICKINGSEQUENCE),\r\n"
			   + " LOCATION,\r\n"
			   + " S.CUSTOMER_LINK_ID,\r\n"
			   + " P.CODE nulls last";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // The three language binds feed the product, size and color description subqueries in
            // that order; the route control comes last.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, routeControlID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                rcBulkPacking = new BPARouteControlBulkPacking();
                rcBulkPacking.setId(rs.getLong(index++));
                rcBulkPacking.setStopID(rs.getLong(index++));
                rcBulkPacking.setStopNumber(rs.getInt(index++));
                rcBulkPacking.setType(rs.getInt(index++));
                rcBulkPacking.setProductCode(rs.getString(index++));
                rcBulkPacking.setProductDesc(rs.getString(index++));
                rcBulkPacking.setSizeDesc(rs.getString(index++));
                rcBulkPacking.setColor(rs.getString(index++));
                rcBulkPacking.setCustomerName(rs.getString(index++));
                rcBulkPacking.setLocation(rs.getString(index++));
                rcBulkPacking.setBundleSize(rs.getInt(index++));
                rcBulkPacking.setQuantityToBePacked(rs.getInt(index++));
                // QUANTITYPACKED stays NULL until something is packed. The setter is skipped in
                // that case, leaving the DTO's default instead of forcing 0.
                quantityPacked = rs.getInt(index);
                if (!rs.wasNull()) {
                    rcBulkPacking.setQuantityPacked(quantityPacked);
                }
                rcBulkPackingList.add(rcBulkPacking);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // After a handled failure, the list holds only the rows read before it.
        return rcBulkPackingList;
    }

    /**
     * True as soon as one row exists for the route control, counting inactive rows and every plant
     * department. Only the first fetched row is examined. A handled failure returns false.
     */
    public boolean existsRecordsForSelectedRoute(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select 1\r\n" + //
                    "  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                    " where RCBPS.ROUTECONTROL_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();

            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads only the fields needed for scan handling: product, size, finishing, type, both
     * quantities, and the stop with its customer. Everything else on the returned entity stays
     * unset. Returns null when the ID has no row, or when the inner join to STOP finds nothing
     * because STOP_ID is NULL.
     */
    public RouteControlBulkPackStop getRouteControlBulkPackingStopByID(long routeControlBulkPackStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        RouteControlBulkPackStop routeControlBulkPackStop = null;

        int index = 1;
        try {
            String sqlStatement = "select RCBPS.PRODUCT_LINK_ID,\r\n" + //
                    "       RCBPS.SIZEDEFINITION_LINK_ID,\r\n" + //
                    "       RCBPS.FINISHINGMETHOD_ID,\r\n" + //
                    "       RCBPS.TYPE,\r\n" + //
                    "       RCBPS.QUANTITYPACKED,\r\n" + //
                    "       RCBPS.QUANTITYTOBEPACKED,\r\n" + //
                    "       S.STOP_ID,\r\n" + //
                    "       S.CUSTOMER_LINK_ID\r\n" + //
                    "  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                    "  join STOP S\r\n" + //
                    "    on S.STOP_ID = RCBPS.STOP_ID\r\n" + //
                    " where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlBulkPackStopID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                routeControlBulkPackStop = new RouteControlBulkPackStop(routeControlBulkPackStopID);

                routeControlBulkPackStop.setProductLink(new ProductLink(rs.getLong(index++)));
                routeControlBulkPackStop.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
                routeControlBulkPackStop.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                routeControlBulkPackStop.setType(rs.getInt(index++));
                // getInt turns a NULL QUANTITYPACKED into 0, so this object cannot tell an
                // unpacked row from one packed as zero.
                routeControlBulkPackStop.setQuantityPacked(rs.getInt(index++));
                routeControlBulkPackStop.setQuantityToBePacked(rs.getInt(index++));
                routeControlBulkPackStop.setStop(new Stop(rs.getLong(index++)));
                // The customer comes from the stop's CUSTOMER_LINK_ID, not from the row's own
                // customer column. A NULL there yields a Customer with ID 0.
                routeControlBulkPackStop.getStop().setCustomer(new Customer(rs.getLong(index)));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return routeControlBulkPackStop;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControlBulkPackStop;
    }

    // Determines whether a saved mat scan scenario is available for undo.
    // An undo means that:
    // 1.	a route control bulk pack stop line exists
    // 2.	that route control bulk pack stop line has an entry in the mat carry unit contents
    // 3.	that mat carry unit content entry refers to the unique item scanned in the mat panel
    public boolean canUndoMatScan(long uniqueItemID, long routeControlBulkPackStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select 1\r\n" + //
                    "  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                    " where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n" + //
                    "   and exists (select 1\r\n" + //
                    "          from MATCARRYUNITCONTENTS MCUC\r\n" + //
                    "         where MCUC.UNIQUEITEM_LINK_ID = ?\r\n" + //
                    "           and MCUC.ROUTECONTROLBULKPACKSTOP_ID = RCBPS.ROUTECONTROLBULKPACKSTOP_ID)";

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders follow the SQL text: the bulk-pack row ID first, then the unique item.
            // Swapping the binds would check the wrong IDs without any error.
            stmt.setLong(1, routeControlBulkPackStopID);
            stmt.setLong(2, uniqueItemID);
            rs = stmt.executeQuery();

            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean isPackingNoteLineLinkedToRouteControlBulkPackStop(long packingNoteLineID, long stopID) throws ServerArchipelException {
        // True when the packing-note line exists and the stop has any bulk-pack row with the same
        // product, size and finishing. The row's own PACKINGNOTELINE_ID is not compared, so a
        // different line for the same item also counts.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select 1\r\n" + //
                    "  from PACKINGNOTELINE PNL\r\n" + //
                    " where PNL.PACKINGNOTELINE_ID = ?\r\n" + //
                    "   and exists\r\n" + //
                    " (select 1\r\n" + //
                    "          from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                    "         where RCBPS.STOP_ID = ?\r\n" + //
                    "           and PNL.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID\r\n" + //
                    "           and PNL.SIZEDEFINITION_ID = RCBPS.SIZEDEFINITION_LINK_ID\r\n" + //
                    "           and PNL.FINISHINGMETHOD_ID = RCBPS.FINISHINGMETHOD_ID)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            stmt.setLong(2, stopID);
            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Rebuilds the rows of one route control. A positive plantDepartmentID narrows each row step
     * to that department and adds the companion calls; 0 or less works on the whole route. Every
     * row is first flagged N. The two merges set ACTIVE back to Y on each row still backed by
     * packing notes and insert new ones. deleteInactiveRows then removes rows left at N with
     * nothing packed, so locations are assigned only to the final row set.
     */
    public void prepareRouteForBulkPacking(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		if ( plantDepartmentID > 0 ) {

			// The companion is called at three points that mirror the phases here: before rows are
			// rebuilt, after inactive rows are deleted, and after the route status is updated.
			pdRouteControlBPPackDept.insertRouteControlBPPackDept(routeControlID);
		}
        // Each step catches its own exceptions and passes them to the handler. Whether a failed
        // step stops the later ones depends on what that handler does.
        setInactiveAllRows(routeControlID,plantDepartmentID);
        inserOrUpdateRouteControlBulkPackingForTypeCustomerLogoMat(routeControlID,plantDepartmentID);
        inserOrUpdateRouteControlBulkPackingForTypeDifferentThan1(routeControlID,plantDepartmentID);
        deleteInactiveRows(routeControlID,plantDepartmentID);
		if ( plantDepartmentID > 0 ) {

			pdRouteControlBPPackDept.deleteForInactiveRows(routeControlID, plantDepartmentID, true);
		}
        populateStockLocation(routeControlID,plantDepartmentID);
        // The status merge is route-wide even when the rebuild was limited to one plant
        // department.
        updateBulkPackingStatusInRouteControlExtraInfo(routeControlID);
		if ( plantDepartmentID > 0 ) {

			pdRouteControlBPPackDept.updateBulkPackingStatus(routeControlID, plantDepartmentID, true);
		}
    }

    /**
     * Marks every row of the route, or of one plant department, as N and stamps the user and time.
     * The merges that follow switch back only the rows they still produce.
     */
    private void setInactiveAllRows(long routeControlID,long plantDepartmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            // The department filter is appended to the text and bound as the fifth value under the
            // same condition, plantDepartmentID > 0, so the text and the bind count agree.
            String sqlStatement = " update ROUTECONTROLBULKPACKSTOP RCBPS\r\n"
			                    + "     set RCBPS.ACTIVE = ?,\r\n"
                                + "         RCBPS.SYSTEMUSER_ID = ?,\r\n"
                                + "         RCBPS.TIMESTAMP = ?\r\n"
                                + "   where RCBPS.ROUTECONTROL_ID = ?"
								+ ( plantDepartmentID > 0 ? "     and RCBPS.PLANTDEPARTMENT_ID = ?" : "");
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setString(index++,"N");
            stmt.setLong  (index++,getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++,routeControlID);
            if ( plantDepartmentID > 0 ) {

				stmt.setLong(index, plantDepartmentID);
			}

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds type-1 rows with one row per piece. Each packing-note line is cross-joined with a
     * generated counter D from 1 to 100 and kept where SEQNR <= TOBEDELIVEREDAMOUNT. A line of 3
     * pieces therefore gives rows with SEQUENCENUMBER 1, 2 and 3, each with QUANTITYTOBEPACKED 1
     * and BUNDLESIZE 1. A line contributes at most 100 rows. The merge key includes SEQUENCENUMBER
     * and PACKINGNOTELINE_ID, so each piece matches its own earlier row.
     */
    private void inserOrUpdateRouteControlBulkPackingForTypeCustomerLogoMat(long routeControlID,long plantDepartmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            // A line qualifies when the product's type is 1 and the customer entry has specific
            // type 0 or none. It also qualifies when the customer entry has specific type 1,
            // whatever the product says. Custom code and description prefer an entry valid on the
            // route's driving date and fall back to any entry for that customer and item; max
            // picks one value when several match.
            String sqlStatement = "merge into ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "using (select distinct (RC.ROUTECONTROL_ID),\r\n" + //
                     "                       S.STOPNUMBER,\r\n" + //
                     "                       S.STOP_ID,\r\n" + //
                     "                       PNL.PACKINGNOTELINE_ID,\r\n" + //
                     "                       PNL.PRODUCT_ID,\r\n" + //
                     "                       PNL.SIZEDEFINITION_ID,\r\n" + //
                     "                       PNL.FINISHINGMETHOD_ID,\r\n" + //
                     ( plantDepartmentID > 0 ? "                       PN.PLANTDEPARTMENT_ID,\r\n" : "" ) + //
                     "                       NVL((select max(PLPC.CUSTOMCODE)\r\n" + //
                     "                             from PRODUCTLISTPERCUSTOMER PLPC\r\n" + //
                     "                            where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                     "                              and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                     "                              and PLPC.SIZEDEFINITION_ID =\r\n" + //
                     "                                  PNL.SIZEDEFINITION_ID\r\n" + //
                     "                              and PLPC.FINISHINGMETHOD_ID =\r\n" + //
                     "                                  PNL.FINISHINGMETHOD_ID\r\n" + //
                     "                              and PLPC.DATEACTIVE <= RC.DRIVINGDATE\r\n" + //
                     "                              and PLPC.DATEINACTIVE >= RC.DRIVINGDATE),\r\n" + //
                     "                           (select max(PLPC.CUSTOMCODE)\r\n" + //
                     "                              from PRODUCTLISTPERCUSTOMER PLPC\r\n" + //
                     "                             where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                     "                               and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                     "                               and PLPC.SIZEDEFINITION_ID =\r\n" + //
                     "                                   PNL.SIZEDEFINITION_ID\r\n" + //
                     "                               and PLPC.FINISHINGMETHOD_ID =\r\n" + //
                     "                                   PNL.FINISHINGMETHOD_ID)) PRODUCTCODE,\r\n" + //
                     "                       NVL((select max(PLPC.CUSTOMDESCRIPTION)\r\n" + //
                     "                             from PRODUCTLISTPERCUSTOMER PLPC\r\n" + //
                     "                            where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                     "                              and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                     "                              and PLPC.SIZEDEFINITION_ID =\r\n" + //
                     "                                  PNL.SIZEDEFINITION_ID\r\n" + //
                     "                              and PLPC.FINISHINGMETHOD_ID =\r\n" + //
                     "                                  PNL.FINISHINGMETHOD_ID\r\n" + //
                     "                              and PLPC.DATEACTIVE <= RC.DRIVINGDATE\r\n" + //
                     "                              and PLPC.DATEINACTIVE >= RC.DRIVINGDATE),\r\n" + //
                     "                           (select max(PLPC.CUSTOMDESCRIPTION)\r\n" + //
                     "                              from PRODUCTLISTPERCUSTOMER PLPC\r\n" + //
                     "                             where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                     "                               and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                     "                               and PLPC.SIZEDEFINITION_ID =\r\n" + //
                     "                                   PNL.SIZEDEFINITION_ID\r\n" + //
                     "                               and PLPC.FINISHINGMETHOD_ID =\r\n" + //
                     "                                   PNL.FINISHINGMETHOD_ID)) PRODUCTDESCRIPTION,\r\n" + //
                     "                       D.SEQNR,\r\n" + //
                     "                       1 TOBEDELIV\r\n" + //
                     "         from ROUTECONTROL RC\r\n" + //
                     "         join PACKINGNOTE PN\r\n" + //
                     "           on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + //
                     "         join STOP S\r\n" + //
                     "           on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + //
                     "          and S.STOP_ID = PN.STOP_ID\r\n" + //
                     "         join PACKINGNOTELINE PNL\r\n" + //
                     "           on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + //
                     "         join PRODUCT P\r\n" + //
                     "           on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                     "         join DISTRIBUTIONPOINT DP\r\n" + //
                     "           on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + //
                     "         join CUSTOMER C\r\n" + //
                     "           on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n" + //
                     "         join STATUS ST\r\n" + //
                     "           on ST.STATUS_ID = PN.STATUS_ID\r\n" + //
                     "         left outer join PRODUCTLISTPERCUSTOMER PLPC2\r\n" + //
                     "           on PLPC2.PRODUCT_ID = P.PRODUCT_ID\r\n" + //
                     "          and PLPC2.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                     "          and PLPC2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                     "          and PLPC2.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" + //
                     "          and PLPC2.DATEACTIVE <= RC.DRIVINGDATE\r\n" + //
                     "          and PLPC2.DATEINACTIVE >= RC.DRIVINGDATE\r\n" + //
                     "         left outer join PLPCEXTRAINFO PEI\r\n" + //
                     "           on PEI.PRODUCTLISTPERCUSTOMER_ID =\r\n" + //
                     "              PLPC2.PRODUCTLISTPERCUSTOMER_ID,\r\n" + //
                     "        (select ROWNUM as SEQNR from DUAL connect by ROWNUM <= 100) D\r\n" + //
                     "        where RC.ROUTECONTROL_ID = ?\r\n" + //
                     "          and PNL.PUTUPTYPE in (?, ?)\r\n" + //
                     "          and ((P.BULKPACKINGACTIVESTOCKTYPE = ? and\r\n" + //
                     "              (exists (select PEI.PRODUCTLISTPERCUSTOMER_ID\r\n" + //
                     "                           from PLPCEXTRAINFO PEI\r\n" + //
                     "                          where PEI.PRODUCTLISTPERCUSTOMER_ID =\r\n" + //
                     "                                PLPC2.PRODUCTLISTPERCUSTOMER_ID\r\n" + //
                     "                            and PEI.SPECIFICBULKPACKINGTYPE = ?) or\r\n" + //
                     "               PEI.SPECIFICBULKPACKINGTYPE is null)) or exists\r\n" + //
                     "               (select PEI.PRODUCTLISTPERCUSTOMER_ID\r\n" + //
                     "                  from PLPCEXTRAINFO PEI\r\n" + //
                     "                 where PEI.PRODUCTLISTPERCUSTOMER_ID =\r\n" + //
                     "                       PLPC2.PRODUCTLISTPERCUSTOMER_ID\r\n" + //
                     "                   and PEI.SPECIFICBULKPACKINGTYPE = ?))\r\n" + //
                     "          and ST.CODE <> ?\r\n" + //
                     ( plantDepartmentID > 0 ? "\t\t\t\t\t and PN.PLANTDEPARTMENT_ID = ?\r\n" : "" ) + //
                     "          and D.SEQNR <= PNL.TOBEDELIVEREDAMOUNT) MERGE_QUERY\r\n" + //
                     "on (RCBPS.ROUTECONTROL_ID = MERGE_QUERY.ROUTECONTROL_ID and " + //
                     "    RCBPS.STOP_ID = MERGE_QUERY.STOP_ID and " + //
                     "    RCBPS.PRODUCT_LINK_ID = MERGE_QUERY.PRODUCT_ID and " + //
                     "    RCBPS.SIZEDEFINITION_LINK_ID = MERGE_QUERY.SIZEDEFINITION_ID and " + //
                     "    RCBPS.FINISHINGMETHOD_ID = MERGE_QUERY.FINISHINGMETHOD_ID and " + //
                     "    RCBPS.SEQUENCENUMBER = MERGE_QUERY.SEQNR and " + //
                     "    RCBPS.PACKINGNOTELINE_ID = MERGE_QUERY.PACKINGNOTELINE_ID)\r\n" + //
                     "when not matched then\r\n" + //
                     "  insert\r\n" + //
                     "    (ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
                     "     ROUTECONTROL_ID,\r\n" + //
                     "     STOPNUMBER,\r\n" + //
                     "     STOP_ID,\r\n" + //
                     "     PRODUCT_LINK_ID,\r\n" + //
                     "     SIZEDEFINITION_LINK_ID,\r\n" + //
                     "     FINISHINGMETHOD_ID,\r\n" + //
                     "     CUSTOMPRODUCTCODE,\r\n" + //
                     "     CUSTOMPRODUCTDESCRIPTION,\r\n" + //
                     ( plantDepartmentID > 0 ? "     PLANTDEPARTMENT_ID,\r\n" : "" ) + //
                     "     BUNDLESIZE,\r\n" + //
                     "     type,\r\n" + //
                     "     QUANTITYTOBEPACKED,\r\n" + //
                     "     QUANTITYPACKED,\r\n" + //
                     "     SYSTEMUSER_ID,\r\n" + //
                     "     timestamp,\r\n" + //
                     "     SEQUENCENUMBER,\r\n" + //
                     "     ACTIVE,\r\n" + //
                     "     PACKINGNOTELINE_ID)" + //
                     "  values\r\n" + //
                     "    (SEQ_ROUTECONTROLBULKPACKSTOP.NEXTVAL,\r\n" + //
                     "     MERGE_QUERY.ROUTECONTROL_ID,\r\n" + //
                     "     MERGE_QUERY.STOPNUMBER,\r\n" + //
                     "     MERGE_QUERY.STOP_ID,\r\n" + //
                     "     MERGE_QUERY.PRODUCT_ID,\r\n" + //
                     "     MERGE_QUERY.SIZEDEFINITION_ID,\r\n" + //
                     "     MERGE_QUERY.FINISHINGMETHOD_ID,\r\n" + //
                     "     MERGE_QUERY.PRODUCTCODE,\r\n" + //
                     "     MERGE_QUERY.PRODUCTDESCRIPTION,\r\n" + //
                     ( plantDepartmentID > 0 ? "     MERGE_QUERY.PLANTDEPARTMENT_ID,\r\n" : "" ) + //
                     "     1, -- bundlesize\r\n" + //
                     "     ?, -- type\r\n" + //
                     "     MERGE_QUERY.TOBEDELIV,\r\n" + //
                     "     null, -- quantitypacked null initially\r\n" + //
                     "     ?,\r\n" + //
                     "     ?,\r\n" + //
                     "     MERGE_QUERY.SEQNR,\r\n" + //
                     "     ?,\r\n" + //
                     "     MERGE_QUERY.PACKINGNOTELINE_ID)" + //
                     "when matched then\r\n" + //
                     "  update\r\n" + //
                     "     set RCBPS.QUANTITYTOBEPACKED       = MERGE_QUERY.TOBEDELIV,\r\n" + //
                     "         RCBPS.CUSTOMPRODUCTCODE        = MERGE_QUERY.PRODUCTCODE,\r\n" + //
                     "         RCBPS.STOPNUMBER               = MERGE_QUERY.STOPNUMBER,\r\n" + //
                     "         RCBPS.CUSTOMPRODUCTDESCRIPTION = MERGE_QUERY.PRODUCTDESCRIPTION,\r\n" + //
                     ( plantDepartmentID > 0 ? "         RCBPS.PLANTDEPARTMENT_ID       = MERGE_QUERY.PLANTDEPARTMENT_ID,\r\n" : "" ) + //
                     "         RCBPS.ACTIVE                   = ?,\r\n" + //
                     "         RCBPS.TYPE                     = ?,\r\n" + //
                     "         RCBPS.TIMESTAMP                = ?,\r\n" + //
                     "         RCBPS.SYSTEMUSER_ID            = ?\r\n";

            // A matched row gets the current code, description, stop number and department, ACTIVE
            // Y and type 1. Its QUANTITYPACKED is left as it is, so packing progress survives a
            // rebuild.
            stmt = con.prepareStatement(sqlStatement);

            // Bind order follows the text: route control, put-up types 2 and 4, product type 1,
            // specific types 0 and 1, the excluded status code, then the optional department. The
            // remaining values serve the insert (type 1, user, time, Y) and then the update (Y,
            // type 1, time, user).
            index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setInt (index++, 2);
            stmt.setInt (index++, 4);
            stmt.setInt (index++, 1);
            stmt.setInt (index++, 0);
            stmt.setInt (index++, 1);
            stmt.setString(index++, "40");
            if ( plantDepartmentID > 0 ) {

				// Skipping this bind when no department is given keeps later positions aligned,
				// because the text drops the matching placeholder under the same condition.
				stmt.setLong(index++, plantDepartmentID);
			}

            stmt.setInt(index++, 1);
            stmt.setLong(index++,getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(index++, "Y");
            stmt.setString(index++, "Y");
            stmt.setInt(index++, 1);
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index,getSession().getSysUserProfile().getID());

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds rows for lines not forced to type 1, one row per stop and packing-note line.
     * QUANTITYTOBEPACKED is the line's TOBEDELIVEREDAMOUNT, and BUNDLESIZE is the product size's
     * PACKINGAMOUNT. A line qualifies when the product type is not 1 and there is no specific
     * override (0 or none), or when the specific type is 2. Matched rows get quantity, bundle
     * size, stop number, code, description, department and type refreshed, and ACTIVE set to Y.
     * QUANTITYPACKED is not touched.
     */
    private void inserOrUpdateRouteControlBulkPackingForTypeDifferentThan1(long routeControlID,long plantDepartmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            // Custom code and description are looked up only for products whose
            // BULKPACKINGACTIVESTOCKTYPE is neither 0 nor 3. For those products both stay NULL,
            // and the list queries then fall back to P.CODE and the product description.
            String sqlStatement = "merge into ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                      "using (select RC.ROUTECONTROL_ID,\r\n" + //
                      "              RC.DRIVINGDATE,\r\n" + //
                      "              S.STOPNUMBER,\r\n" + //
                      "              S.STOP_ID,\r\n" + //
                      "              PNL.PACKINGNOTELINE_ID,\r\n" + //
                      "              PNL.PRODUCT_ID,\r\n" + //
                      "              PNL.SIZEDEFINITION_ID,\r\n" + //
                      "              PNL.FINISHINGMETHOD_ID,\r\n" + //
                      ( plantDepartmentID > 0 ? "              PN.PLANTDEPARTMENT_ID,\r\n" : "" ) +
                      "              max(NVL((select max(PLPC.CUSTOMCODE)\r\n" + //
                      "                        from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P1\r\n" + //
                      "                       where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                      "                         and PLPC.PRODUCT_ID = P1.PRODUCT_ID\r\n" + //
                      "                         and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                      "                         and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                      "                         and PLPC.FINISHINGMETHOD_ID =\r\n" + //
                      "                             PNL.FINISHINGMETHOD_ID\r\n" + //
                      "                         and PLPC.DATEACTIVE <= RC.DRIVINGDATE\r\n" + //
                      "                         and PLPC.DATEINACTIVE >= RC.DRIVINGDATE\r\n" + //
                      "                         and P1.BULKPACKINGACTIVESTOCKTYPE != ?\r\n" + //
                      "                         and P1.BULKPACKINGACTIVESTOCKTYPE != ?),\r\n" + //
                      "                      (select max(PLPC.CUSTOMCODE)\r\n" + //
                      "                         from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P1\r\n" + //
                      "                        where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                      "                          and PLPC.PRODUCT_ID = P1.PRODUCT_ID\r\n" + //
                      "                          and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                      "                          and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                      "                          and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" + //
                      "                          and P1.BULKPACKINGACTIVESTOCKTYPE != ?\r\n" + //
                      "                          and P1.BULKPACKINGACTIVESTOCKTYPE != ?))) PRODUCTCODE,\r\n" + //
                      "              max(NVL((select max(PLPC.CUSTOMDESCRIPTION)\r\n" + //
                      "                        from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P1\r\n" + //
                      "                       where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                      "                         and PLPC.PRODUCT_ID = P1.PRODUCT_ID\r\n" + //
                      "                         and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                      "                         and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                      "                         and PLPC.FINISHINGMETHOD_ID =\r\n" + //
                      "                             PNL.FINISHINGMETHOD_ID\r\n" + //
                      "                         and PLPC.DATEACTIVE <= RC.DRIVINGDATE\r\n" + //
                      "                         and PLPC.DATEINACTIVE >= RC.DRIVINGDATE\r\n" + //
                      "                         and P1.BULKPACKINGACTIVESTOCKTYPE != ?\r\n" + //
                      "                         and P1.BULKPACKINGACTIVESTOCKTYPE != ?),\r\n" + //
                      "                      (select max(PLPC.CUSTOMDESCRIPTION)\r\n" + //
                      "                         from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P1\r\n" + //
                      "                        where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + //
                      "                          and PLPC.PRODUCT_ID = P1.PRODUCT_ID\r\n" + //
                      "                          and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                      "                          and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                      "                          and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" + //
                      "                          and P1.BULKPACKINGACTIVESTOCKTYPE != ?\r\n" + //
                      "                          and P1.BULKPACKINGACTIVESTOCKTYPE != ?))) PRODUCTDESCRIPTION,\r\n" + //
                      "              case\r\n" + //
                      "                when PEI.SPECIFICBULKPACKINGTYPE = 1 then\r\n" + //
                      "              \t 1\r\n" + //
                      "                when PEI.SPECIFICBULKPACKINGTYPE = 2 then\r\n" + //
                      "                 2\r\n" + //
                      "                when PEI.SPECIFICBULKPACKINGTYPE = 0 or PEI.SPECIFICBULKPACKINGTYPE is null then\r\n" + //
                      "                 case\r\n" + //
                      "                   when P.BULKPACKINGACTIVESTOCKTYPE = 0 then\r\n" + //
                      "                    4\r\n" + //
                      "                   else\r\n" + //
                      "                    P.BULKPACKINGACTIVESTOCKTYPE\r\n" + //
                      "                 end\r\n" + //
                      "              end BULKPACKINGACTIVESTOCKTYPE,\r\n" + //
                      "              PS.PACKINGAMOUNT,\r\n" + //
                      "              sum(PNL.TOBEDELIVEREDAMOUNT) TOBEDELIV\r\n" + //
                      "         from ROUTECONTROL RC\r\n" + //
                      "         join PACKINGNOTE PN\r\n" + //
                      "           on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + //
                      "         join STOP S\r\n" + //
                      "           on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + //
                      "          and S.STOP_ID = PN.STOP_ID\r\n" + //
                      "         join PACKINGNOTELINE PNL\r\n" + //
                      "           on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + //
                      "         join PRODUCT P\r\n" + //
                      "           on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                      "         join DISTRIBUTIONPOINT DP\r\n" + //
                      "           on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + //
                      "         join DEPARTMENT D\r\n" + //
                      "           on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + //
                      "         join CUSTOMER C\r\n" + //
                      "           on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + //
                      "         join PRODUCTSIZE PS\r\n" + //
                      "           on PS.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + //
                      "          and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + //
                      "         join STATUS ST\r\n" + //
                      "           on ST.STATUS_ID = PN.STATUS_ID\r\n" + //
                      "         left outer join PRODUCTLISTPERCUSTOMER PLPC2\r\n" + //
                      "           on (PLPC2.CUSTOMER_ID = C.CUSTOMER_ID and\r\n" + //
                      "          \t\t PLPC2.DATEACTIVE <= RC.DRIVINGDATE and\r\n" + //
                      "          \t\t PLPC2.DATEINACTIVE >= RC.DRIVINGDATE and\r\n" + //
                      "              PLPC2.PRODUCT_ID = P.PRODUCT_ID and\r\n" + //
                      "              PLPC2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID and\r\n" + //
                      "              PLPC2.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\r\n" + //
                      "         left outer join PLPCEXTRAINFO PEI\r\n" + //
                      "           on PLPC2.PRODUCTLISTPERCUSTOMER_ID =\r\n" + //
                      "              PEI.PRODUCTLISTPERCUSTOMER_ID\r\n" + //
                      "        where RC.ROUTECONTROL_ID = ?\r\n" + //
                      "          and PNL.PUTUPTYPE in (?, ?)\r\n" + //
                      "          and ((P.BULKPACKINGACTIVESTOCKTYPE <> ? and\r\n" + //
                      "              (PEI.SPECIFICBULKPACKINGTYPE = ? or\r\n" + //
                      "              PEI.SPECIFICBULKPACKINGTYPE is null)) or\r\n" + //
                      "              PEI.SPECIFICBULKPACKINGTYPE = ?)\r\n" + //
                      "          and ST.CODE <> ?\r\n" + //
                      ( plantDepartmentID > 0 ? "          and PN.PLANTDEPARTMENT_ID = ?\r\n" : "" ) + //
                      "          and PNL.TOBEDELIVEREDAMOUNT > 0\r\n" + //
                      "        group by RC.ROUTECONTROL_ID,\r\n" + //
                      "                 RC.DRIVINGDATE,\r\n" + //
                      "                 S.STOPNUMBER,\r\n" + //
                      "                 S.STOP_ID,\r\n" + //
                      "                 PNL.PACKINGNOTELINE_ID,\r\n" + //
                      "                 PNL.PRODUCT_ID,\r\n" + //
                      "                 PNL.SIZEDEFINITION_ID,\r\n" + //
                      "                 PNL.FINISHINGMETHOD_ID,\r\n" + //
                      ( plantDepartmentID > 0 ? "                 PN.PLANTDEPARTMENT_ID,\r\n" : "" ) + //
                      "                 P.CODE,\r\n" + //
                      "                 case\r\n" + //
                      "                   when PEI.SPECIFICBULKPACKINGTYPE = 1 then\r\n" + //
                      "              \t\t   1\r\n" + //
                      "                   when PEI.SPECIFICBULKPACKINGTYPE = 2 then\r\n" + //
                      "                    2\r\n" + //
                      "                   when PEI.SPECIFICBULKPACKINGTYPE = 0 or PEI.SPECIFICBULKPACKINGTYPE is null then\r\n" + //
                      "                    case\r\n" + //
                      "                      when P.BULKPACKINGACTIVESTOCKTYPE = 0 then\r\n" + //
                      "                       4\r\n" + //
                      "                      else\r\n" + //
                      "                       P.BULKPACKINGACTIVESTOCKTYPE\r\n" + //
                      "                    end\r\n" + //
                      "                 end,\r\n" + //
                      "                 PS.PACKINGAMOUNT) MERGE_QUERY\r\n" + //
                      "on (RCBPS.ROUTECONTROL_ID = MERGE_QUERY.ROUTECONTROL_ID and " + //
                      "    RCBPS.STOP_ID = MERGE_QUERY.STOP_ID and " + //
                      "    RCBPS.PRODUCT_LINK_ID = MERGE_QUERY.PRODUCT_ID and " + //
                      "    RCBPS.SIZEDEFINITION_LINK_ID = MERGE_QUERY.SIZEDEFINITION_ID and " + //
                      "    RCBPS.FINISHINGMETHOD_ID = MERGE_QUERY.FINISHINGMETHOD_ID and " + //
                      "    RCBPS.PACKINGNOTELINE_ID = MERGE_QUERY.PACKINGNOTELINE_ID)\r\n" + //
                      "when not matched then\r\n" + //
                      "  insert\r\n" + //
                      "    (ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
                      "     ROUTECONTROL_ID,\r\n" + //
                      "     STOPNUMBER,\r\n" + //
                      "     STOP_ID,\r\n" + //
                      "     PRODUCT_LINK_ID,\r\n" + //
                      "     SIZEDEFINITION_LINK_ID,\r\n" + //
                      "     FINISHINGMETHOD_ID,\r\n" + //
                      "     CUSTOMPRODUCTCODE,\r\n" + //
                      "     CUSTOMPRODUCTDESCRIPTION,\r\n" + //
                      ( plantDepartmentID > 0 ? "     PLANTDEPARTMENT_ID,\r\n" : "" ) + //
                      "     BUNDLESIZE,\r\n" + //
                      "     type,\r\n" + //
                      "     QUANTITYTOBEPACKED,\r\n" + //
                      "     QUANTITYPACKED,\r\n" + //
                      "     SYSTEMUSER_ID,\r\n" + //
                      "     timestamp,\r\n" + //
                      "     ACTIVE,\r\n" + //
                      "     PACKINGNOTELINE_ID)\r\n" + //
                      "  values\r\n" + //
                      "    (SEQ_ROUTECONTROLBULKPACKING.NEXTVAL,\r\n" + //
                      "     MERGE_QUERY.ROUTECONTROL_ID,\r\n" + //
                      "     MERGE_QUERY.STOPNUMBER,\r\n" + //
                      "     MERGE_QUERY.STOP_ID,\r\n" + //
                      "     MERGE_QUERY.PRODUCT_ID,\r\n" + //
                      "     MERGE_QUERY.SIZEDEFINITION_ID,\r\n" + //
                      "     MERGE_QUERY.FINISHINGMETHOD_ID,\r\n" + //
                      "     MERGE_QUERY.PRODUCTCODE,\r\n" + //
                      "     MERGE_QUERY.PRODUCTDESCRIPTION,\r\n" + //
                      ( plantDepartmentID > 0 ? "     MERGE_QUERY.PLANTDEPARTMENT_ID,\r\n" : "" ) + //
                      "     MERGE_QUERY.PACKINGAMOUNT, -- bundlesize \r\n" + //
                      "     MERGE_QUERY.BULKPACKINGACTIVESTOCKTYPE,\r\n" + //
                      "     MERGE_QUERY.TOBEDELIV,\r\n" + //
                      "     null, -- quantitypacked null initially             \r\n" + //
                      "     ?,\r\n" + //
                      "     ?,\r\n" + //
                      "     ?,\r\n" + //
                      "     MERGE_QUERY.PACKINGNOTELINE_ID)\r\n" + //
                      "when matched then\r\n" + //
                      "  update\r\n" + //
                      "     set RCBPS.QUANTITYTOBEPACKED       = MERGE_QUERY.TOBEDELIV,\r\n" + //
                      "         RCBPS.BUNDLESIZE               = MERGE_QUERY.PACKINGAMOUNT,\r\n" + //
                      "         RCBPS.STOPNUMBER               = MERGE_QUERY.STOPNUMBER,\r\n" + //
                      "         RCBPS.CUSTOMPRODUCTCODE        = MERGE_QUERY.PRODUCTCODE,\r\n" + //
                      "         RCBPS.CUSTOMPRODUCTDESCRIPTION = MERGE_QUERY.PRODUCTDESCRIPTION,\r\n" + //
                      ( plantDepartmentID > 0 ? "         RCBPS.PLANTDEPARTMENT_ID       = MERGE_QUERY.PLANTDEPARTMENT_ID,\r\n" : "" ) + //
                      "         RCBPS.ACTIVE                   = ?,\r\n" + //
                      "         RCBPS.TYPE                     = MERGE_QUERY.BULKPACKINGACTIVESTOCKTYPE,\r\n" + //
                      "         RCBPS.TIMESTAMP                = ?,\r\n" + //
                      "         RCBPS.SYSTEMUSER_ID            = ?\r\n";


            // TYPE examples: no customer extra info with product type 0 gives 4, product type 3
            // gives 3, and specific type 2 gives 2 whatever the product type. The packing-note
            // line ID is in the GROUP BY, so each group, and its sum, belongs to one line.
            stmt = con.prepareStatement(sqlStatement);

            // The first eight binds are the 0 and 3 pairs for the four custom code and description
            // lookups.
            index = 1;
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            // Then come the route control, put-up types 2 and 4, product type 1 to exclude,
            // specific types 0 and 2, the excluded status code, and the optional department.
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 2);
            stmt.setString(index++, "40");
            if ( plantDepartmentID > 0 ) {

				stmt.setLong(index++, plantDepartmentID);
			}

            // Last come the insert's user, time and active flag, then the update's active flag,
            // time and user, in the text's order.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(index++, "Y");
            stmt.setString(index++, "Y");
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, getSession().getSysUserProfile().getID());

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Removes rows the merges did not reactivate, but only while QUANTITYPACKED is NULL. A row
     * with any packed value, even 0, stays in the table with ACTIVE N.
     */
    private void deleteInactiveRows(long routeControlID,long plantDepartmentID)throws ServerArchipelException{
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            // The department filter string begins with a space because it is appended directly
            // after "is null" on the same line.
            String sqlStatement = "delete from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                                  " where RCBPS.ROUTECONTROL_ID = ?\r\n" + //
                                  "   and RCBPS.ACTIVE = ?\r\n" + //
                                  "   and RCBPS.QUANTITYPACKED is null" + //
								  ( plantDepartmentID > 0 ? " and RCBPS.PLANTDEPARTMENT_ID = ?\r\n" : "" );

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++,routeControlID);
            stmt.setString(index++, "N");
			// The department becomes the third bind only when it is also present in the text.
			if ( plantDepartmentID > 0 ) {

				stmt.setLong(index, plantDepartmentID);
			}

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Runs after deletion, so only surviving rows receive locations. Each step updates only its
     * own TYPE value.
     */
    private void populateStockLocation(long routeControlID,long plantDepartmentID) throws ServerArchipelException {
        //populate the location for types 1,2,3 and 4
        populateStockLocationForCustomerLogoMat(routeControlID,plantDepartmentID); //type 1
        populateStockLocationForBulkLogoMat(routeControlID,plantDepartmentID); //type 2
        populateStockLocationForPool(routeControlID,plantDepartmentID); //type 3
        populateStockLocationForOneWay(routeControlID,plantDepartmentID); //type 4
    }

    /**
     * Gives each open type-1 row the active stock location of a specific unique item. The item
     * must belong to the stop's customer and have the same product, size and finishing. Candidates
     * are ranked per row by MATCHSCORE: 1 when the item's planned out date and route equal the
     * route control's original date and route, 2 when only the date matches, 3 otherwise. Items
     * without a route record score 3. Ties are broken by STAYCHANGEDATE, then item ID.
     */
    private void populateStockLocationForCustomerLogoMat(long routeControlID,long plantDepartmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            // A row takes the candidate whose rank equals its SEQUENCENUMBER minus the number of
            // fully packed sibling rows. For example, with pieces 1 to 3 and piece 1 packed, piece
            // 2 takes rank 1 and piece 3 takes rank 2, so open pieces get distinct items. ACTIVESL
            // then keeps only the lowest row ID per location. Each location is therefore given to
            // one row per run, and the other rows keep their previous value.
            String sqlStatement = "merge into ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "using (select ROUTECONTROLBULKPACKSTOP_ID, ACTIVESTOCKLOCATION_ID, ACTIVESL\r\n" + //
                     "         from (select ROW_NUMBER() OVER(partition by X.ACTIVESTOCKLOCATION_ID order by X.ROUTECONTROLBULKPACKSTOP_ID) as ACTIVESL,\r\n" + //
                     "                      X.ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
                     "                      X.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                 from (select ROW_NUMBER() OVER(partition by Y.ROUTECONTROLBULKPACKSTOP_ID order by Y.MATCHSCORE, Y.STAYCHANGEDATE, Y.UNIQUEITEM_ID nulls last) as MATNR,\r\n" + //
                     "                              Y.ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
                     "                              Y.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                         from (select /*index (u XIF11UNIQUEITEM)*/ -- hint to search via index on relatedcustomer_id \r\n" + //
                     "                                RCBP.ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
                     "                                U.ACTIVESTOCKLOCATION_ID,\r\n" + //
                     "                                case\r\n" + //
                     "                                  when (UR.PLANNEDOUTDATE =\r\n" + //
                     "                                       RC.ORIGINALDRIVINGDATE and\r\n" + //
                     "                                       UR.PLANNEDOUTROUTE_ID = RC.ROUTE_ID) then\r\n" + //
                     "                                   1\r\n" + //
                     "                                  else\r\n" + //
                     "                                   case\r\n" + //
                     "                                     when (UR.PLANNEDOUTDATE =\r\n" + //
                     "                                          RC.ORIGINALDRIVINGDATE) then\r\n" + //
                     "                                      2\r\n" + //
                     "                                     else\r\n" + //
                     "                                      3\r\n" + //
                     "                                   end\r\n" + //
                     "                                end MATCHSCORE,\r\n" + //
                     "                                U.STAYCHANGEDATE,\r\n" + //
                     "                                U.UNIQUEITEM_ID\r\n" + //
                     "                                 from UNIQUEITEM U\r\n" + //
                     "                                 left outer join UNIQUEITEMROUTE UR\r\n" + //
                     "                                   on (UR.UNIQUEITEM_ID = U.UNIQUEITEM_ID),\r\n" + //
                     "                                ROUTECONTROL RC, ROUTECONTROLBULKPACKSTOP RCBP, STOP S\r\n" + //
                     "                                where U.RELATEDCUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n" + //
                     "                                  and U.PRODUCT_ID = RCBP.PRODUCT_LINK_ID\r\n" + //
                     "                                  and U.SIZEDEFINITION_ID =\r\n" + //
                     "                                      RCBP.SIZEDEFINITION_LINK_ID\r\n" + //
                     "                                  and U.FINISHINGMETHOD_ID =\r\n" + //
                     "                                      RCBP.FINISHINGMETHOD_ID\r\n" + //
                     "                                  and U.ACTIVESTOCKLOCATION_ID is not null\r\n" + //
                     "                                  and RCBP.ROUTECONTROL_ID = ?\r\n" + //
                     ( plantDepartmentID > 0 ? "         and RCBP.PLANTDEPARTMENT_ID = ?\r\n" : "" ) + //
                     "                                  and RCBP.STOP_ID = S.STOP_ID\r\n" + //
                     "                                  and RCBP.TYPE = ?\r\n" + //
                     "                                  and NVL(RCBP.QUANTITYPACKED, -1) <>\r\n" + //
                     "                                      RCBP.QUANTITYTOBEPACKED -- only determine when not yet packed \r\n" + //
                     "                                  and RC.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID) Y) X,\r\n" + //
                     "                      ROUTECONTROLBULKPACKSTOP RCB\r\n" + //
                     "                where RCB.ROUTECONTROLBULKPACKSTOP_ID =\r\n" + //
                     "                      X.ROUTECONTROLBULKPACKSTOP_ID\r\n" + //
                     "                  and RCB.SEQUENCENUMBER =\r\n" + //
                     "                      X.MATNR +\r\n" + //
                     "                      NVL((select count(1)\r\n" + //
                     "                            from ROUTECONTROLBULKPACKSTOP Q\r\n" + //
                     "                           where Q.ROUTECONTROL_ID = RCB.ROUTECONTROL_ID\r\n" + //
                     "                             and Q.STOP_ID = RCB.STOP_ID\r\n" + //
                     "                             and Q.PRODUCT_LINK_ID = RCB.PRODUCT_LINK_ID\r\n" + //
                     "                             and Q.SIZEDEFINITION_LINK_ID =\r\n" + //
                     "                                 RCB.SIZEDEFINITION_LINK_ID\r\n" + //
                     "                             and Q.FINISHINGMETHOD_ID =\r\n" + //
                     "                                 RCB.FINISHINGMETHOD_ID\r\n" + //
                     "                             and Q.TYPE = ?\r\n" + //
                     ( plantDepartmentID > 0 ? "                             and Q.PLANTDEPARTMENT_ID = RCB.PLANTDEPARTMENT_ID\r\n" : "" ) + //
                     "                             and Q.QUANTITYPACKED = Q.QUANTITYTOBEPACKED),\r\n" + //
                     "                          0))\r\n" + //
                     "        where ACTIVESL = 1) MERGEQUERY\r\n" + //
                     "on (RCBPS.ROUTECONTROLBULKPACKSTOP_ID = MERGEQUERY.ROUTECONTROLBULKPACKSTOP_ID)\r\n" + //
                     "when matched then\r\n" + //
                     "  update\r\n" + //
                     "     set RCBPS.ACTIVESTOCKLOCATION_ID = MERGEQUERY.ACTIVESTOCKLOCATION_ID,\r\n" + //
                     "         RCBPS.SYSTEMUSER_ID          = ?,\r\n" + //
                     "         RCBPS.TIMESTAMP              = ?\r\n" ;

            stmt = con.prepareStatement(sqlStatement);

            // Binds: route control, optional department, TYPE 1 for the rows being located and for
            // the packed-sibling count, then user and time.
            index = 1;
            stmt.setLong(index++, routeControlID);
            if ( plantDepartmentID > 0 ) {

				stmt.setLong(index++, plantDepartmentID);
			}

            stmt.setInt(index++, 1);
            stmt.setInt(index++, 1);
            stmt.setLong(index++,getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index,Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Sets ACTIVESTOCKLOCATION_ID on open type-2 rows. It chooses the first active shared location
     * in the route's plant that holds the item for the customer chosen by CUSTOMERRELATED, exact
     * finishing first and contents without finishing second. When neither lookup finds a location,
     * the column is overwritten with NULL, because NVL of two empty results is NULL.
     */
    private void populateStockLocationForBulkLogoMat(long routeControlID,long plantDepartmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            // DECODE maps CUSTOMERRELATED 1 and 0 to the customer itself, 2 to BILLTOCUSTOMER, 3
            // to MASTERACCOUNT_ID, 4 to COMMONCUSTOMER_ID and 5 to OTHERCUSTOMER_ID; any other
            // value gives NULL. Both sides are wrapped in NVL(-1), so a NULL result matches
            // contents stored without a customer. For example, CUSTOMERRELATED 2 accepts only
            // contents of the bill-to customer.
            String sqlStatement = "update ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "   set RCBPS.ACTIVESTOCKLOCATION_ID = NVL((select X.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                            from (select AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                                    from ACTIVESTOCKLOCATIONCONTENT AC\r\n" + //
                     "                                                    join ACTIVESTOCKLOCATION AL\r\n" + //
                     "                                                      on AL.ACTIVESTOCKLOCATION_ID =\r\n" + //
                     "                                                         AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                                    join BUSINESSUNIT B\r\n" + //
                     "                                                      on B.BUSINESSUNIT_ID =\r\n" + //
                     "                                                         AL.BUSINESSUNIT_ID,\r\n" + //
                     "                                                   ROUTECONTROL RC\r\n" + //
                     "                                                    join STOP S\r\n" + //
                     "                                                      on S.ROUTECONTROL_ID =\r\n" + //
                     "                                                         RC.ROUTECONTROL_ID\r\n" + //
                     "                                                    join CUSTOMER C\r\n" + //
                     "                                                      on C.CUSTOMER_ID =\r\n" + //
                     "                                                         S.CUSTOMER_LINK_ID\r\n" + //
                     "                                                   where AL.MULTIPLESTORAGEALLOWED = ?\r\n" + //
                     "                                                     and AL.ACTIVE = ?\r\n" + //
                     "                                                     and RC.ROUTECONTROL_ID =\r\n" + //
                     "                                                         RCBPS.ROUTECONTROL_ID\r\n" + //
                     "                                                     and B.PLANT_ID =\r\n" + //
                     "                                                         RC.PLANT_ID\r\n" + //
                     "                                                     and S.STOP_ID =\r\n" + //
                     "                                                         RCBPS.STOP_ID\r\n" + //
                     "                                                     and NVL(AC.CUSTOMER_ID,\r\n" + //
                     "                                                             -1) =\r\n" + //
                     "                                                         NVL(DECODE(C.CUSTOMERRELATED,\r\n" + //
                     "                                                                    ?,\r\n" + //
                     "                                                                    C.CUSTOMER_ID,\r\n" + //
                     "                                                                    ?,\r\n" + //
                     "                                                                    C.BILLTOCUSTOMER,\r\n" + //
                     "                                                                    ?,\r\n" + //
                     "                                                                    C.MASTERACCOUNT_ID,\r\n" + //
                     "                                                                    ?,\r\n" + //
                     "                                                                    C.COMMONCUSTOMER_ID,\r\n" + //
                     "                                                                    ?,\r\n" + //
                     "                                                                    C.OTHERCUSTOMER_ID,\r\n" + //
                     "                                                                    ?,\r\n" + //
                     "                                                                    C.CUSTOMER_ID,\r\n" + //
                     "                                                                    null),\r\n" + //
                     "                                                             -1)\r\n" + //
                     "                                                     and AC.PRODUCT_ID =\r\n" + //
                     "                                                         RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "                                                     and AC.SIZEDEFINITION_ID =\r\n" + //
                     "                                                         RCBPS.SIZEDEFINITION_LINK_ID\r\n" + //
                     "                                                     and AC.FINISHINGMETHOD_ID =\r\n" + //
                     "                                                         RCBPS.FINISHINGMETHOD_ID -- exact match on finishingmethod  \r\n" + //
                     "                                                   order by AL.PRIORITY,\r\n" + //
                     "                                                            AL.SECTION,\r\n" + //
                     "                                                            AL.LOCATION) X\r\n" + //
                     "                                           where ROWNUM = 1),\r\n" + //
                     "                                          (select X.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                             from (select AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                                     from ACTIVESTOCKLOCATIONCONTENT AC\r\n" + //
                     "                                                     join ACTIVESTOCKLOCATION AL\r\n" + //
                     "                                                       on AL.ACTIVESTOCKLOCATION_ID =\r\n" + //
                     "                                                          AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                                     join BUSINESSUNIT B\r\n" + //
                     "                                                       on B.BUSINESSUNIT_ID =\r\n" + //
                     "                                                          AL.BUSINESSUNIT_ID,\r\n" + //
                     "                                                    ROUTECONTROL RC\r\n" + //
                     "                                                     join STOP S\r\n" + //
                     "                                                       on S.ROUTECONTROL_ID =\r\n" + //
                     "                                                          RC.ROUTECONTROL_ID\r\n" + //
                     "                                                     join CUSTOMER C\r\n" + //
                     "                                                       on C.CUSTOMER_ID =\r\n" + //
                     "                                                          S.CUSTOMER_LINK_ID\r\n" + //
                     "                                                    where AL.MULTIPLESTORAGEALLOWED = ?\r\n" + //
                     "                                                      and AL.ACTIVE = ?\r\n" + //
                     "                                                      and RC.ROUTECONTROL_ID =\r\n" + //
                     "                                                          RCBPS.ROUTECONTROL_ID\r\n" + //
                     "                                                      and B.PLANT_ID =\r\n" + //
                     "                                                          RC.PLANT_ID\r\n" + //
                     "                                                      and S.STOP_ID =\r\n" + //
                     "                                                          RCBPS.STOP_ID\r\n" + //
                     "                                                      and NVL(AC.CUSTOMER_ID,\r\n" + //
                     "                                                              -1) =\r\n" + //
                     "                                                          NVL(DECODE(C.CUSTOMERRELATED,\r\n" + //
                     "                                                                     ?,\r\n" + //
                     "                                                                     C.CUSTOMER_ID,\r\n" + //
                     "                                                                     ?,\r\n" + //
                     "                                                                     C.BILLTOCUSTOMER,\r\n" + //
                     "                                                                     ?,\r\n" + //
                     "                                                                     C.MASTERACCOUNT_ID,\r\n" + //
                     "                                                                     ?,\r\n" + //
                     "                                                                     C.COMMONCUSTOMER_ID,\r\n" + //
                     "                                                                     ?,\r\n" + //
                     "                                                                     C.OTHERCUSTOMER_ID,\r\n" + //
                     "                                                                     ?,\r\n" + //
                     "                                                                     C.CUSTOMER_ID,\r\n" + //
                     "                                                                     null),\r\n" + //
                     "                                                              -1)\r\n" + //
                     "                                                      and AC.PRODUCT_ID =\r\n" + //
                     "                                                          RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "                                                      and AC.SIZEDEFINITION_ID =\r\n" + //
                     "                                                          RCBPS.SIZEDEFINITION_LINK_ID\r\n" + //
                     "                                                      and AC.FINISHINGMETHOD_ID is null -- finishingmethod null  \r\n" + //
                     "                                                    order by AL.PRIORITY,\r\n" + //
                     "                                                             AL.SECTION,\r\n" + //
                     "                                                             AL.LOCATION) X\r\n" + //
                     "                                            where ROWNUM = 1)),\r\n" + //
                     "       RCBPS.SYSTEMUSER_ID          = ?,\r\n" + //
                     "       RCBPS.TIMESTAMP              = ?\r\n" + //
                     " where RCBPS.ROUTECONTROL_ID = ?\r\n" + //
                     "   and RCBPS.TYPE = ?\r\n" + //
                     ( plantDepartmentID > 0 ? "   and RCBPS.PLANTDEPARTMENT_ID = ?\r\n" : "" ) + //
                     "   and NVL(RCBPS.QUANTITYPACKED, -1) < RCBPS.QUANTITYTOBEPACKED\r\n";

            // Rows qualify while NVL(QUANTITYPACKED, -1) < QUANTITYTOBEPACKED. With 5 to pack,
            // NULL (read as -1) and 4 qualify, but 5 does not.
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            // The loop binds the same eight values for each of the two lookups: the two Y flags,
            // then the DECODE keys 1 to 5 and 0 in the order they appear.
            for ( int i = 0; i < 2; i++ ) {

				stmt.setString(index++, "Y");
				stmt.setString(index++, "Y");
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 5);
				stmt.setInt(index++, 0);
			}

            // Then come user, time, route control, TYPE 2 and the optional department.
            stmt.setLong(index++,getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 2);
            if ( plantDepartmentID > 0 ) {

				stmt.setLong(index, plantDepartmentID);
			}

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Type-3 rows take the first active shared location in the route's plant whose contents have
     * no customer at all and hold the item. Exact finishing comes before no finishing, and ties
     * are ordered by priority, section and location. No match writes NULL.
     */
    private void populateStockLocationForPool(long routeControlID,long plantDepartmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            String sqlStatement = "update ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "   set RCBPS.ACTIVESTOCKLOCATION_ID = NVL((select X.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                            from (select AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                                    from ACTIVESTOCKLOCATIONCONTENT AC\r\n" + //
                     "                                                    join ACTIVESTOCKLOCATION AL\r\n" + //
                     "                                                      on AL.ACTIVESTOCKLOCATION_ID =\r\n" + //
                     "                                                         AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                                    join BUSINESSUNIT B\r\n" + //
                     "                                                      on B.BUSINESSUNIT_ID =\r\n" + //
                     "                                                         AL.BUSINESSUNIT_ID,\r\n" + //
                     "                                                   ROUTECONTROL RC\r\n" + //
                     "                                                   where AL.MULTIPLESTORAGEALLOWED = ?\r\n" + //
                     "                                                     and AL.ACTIVE = ?\r\n" + //
                     "                                                     and RC.ROUTECONTROL_ID =\r\n" + //
                     "                                                         RCBPS.ROUTECONTROL_ID\r\n" + //
                     "                                                     and B.PLANT_ID =\r\n" + //
                     "                                                         RC.PLANT_ID\r\n" + //
                     "                                                     and AC.CUSTOMER_ID is null\r\n" + //
                     "                                                     and AC.PRODUCT_ID =\r\n" + //
                     "                                                         RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "                                                     and AC.SIZEDEFINITION_ID =\r\n" + //
                     "                                                         RCBPS.SIZEDEFINITION_LINK_ID\r\n" + //
                     "                                                     and AC.FINISHINGMETHOD_ID =\r\n" + //
                     "                                                         RCBPS.FINISHINGMETHOD_ID -- exact match on finishingmethod\r\n" + //
                     "                                                   order by AL.PRIORITY,\r\n" + //
                     "                                                            AL.SECTION,\r\n" + //
                     "                                                            AL.LOCATION) X\r\n" + //
                     "                                           where ROWNUM = 1),\r\n" + //
                     "                                          (select X.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                             from (select AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                                     from ACTIVESTOCKLOCATIONCONTENT AC\r\n" + //
                     "                                                     join ACTIVESTOCKLOCATION AL\r\n" + //
                     "                                                       on AL.ACTIVESTOCKLOCATION_ID =\r\n" + //
                     "                                                          AC.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "                                                     join BUSINESSUNIT B\r\n" + //
                     "                                                       on B.BUSINESSUNIT_ID =\r\n" + //
                     "                                                          AL.BUSINESSUNIT_ID,\r\n" + //
                     "                                                    ROUTECONTROL RC\r\n" + //
                     "                                                    where AL.MULTIPLESTORAGEALLOWED = ?\r\n" + //
                     "                                                      and AL.ACTIVE = ?\r\n" + //
                     "                                                      and RC.ROUTECONTROL_ID =\r\n" + //
                     "                                                          RCBPS.ROUTECONTROL_ID\r\n" + //
                     "                                                      and B.PLANT_ID =\r\n" + //
                     "                                                          RC.PLANT_ID\r\n" + //
                     "                                                      and AC.CUSTOMER_ID is null\r\n" + //
                     "                                                      and AC.PRODUCT_ID =\r\n" + //
                     "                                                          RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "                                                      and AC.SIZEDEFINITION_ID =\r\n" + //
                     "                                                          RCBPS.SIZEDEFINITION_LINK_ID\r\n" + //
                     "                                                      and AC.FINISHINGMETHOD_ID is null -- finishingmethod null\r\n" + //
                     "                                                    order by AL.PRIORITY,\r\n" + //
                     "                                                             AL.SECTION,\r\n" + //
                     "                                                             AL.LOCATION) X\r\n" + //
                     "                                            where ROWNUM = 1)),\r\n" + //
                     "       RCBPS.SYSTEMUSER_ID          = ?,\r\n" + //
                     "       RCBPS.TIMESTAMP              = ?\r\n" + //
                     " where RCBPS.ROUTECONTROL_ID = ?\r\n" + //
                     "   and RCBPS.TYPE = ?\r\n" + //
                     ( plantDepartmentID > 0 ? "   and RCBPS.PLANTDEPARTMENT_ID = ?\r\n" : "" ) + //
                     "   and NVL(RCBPS.QUANTITYPACKED, -1) < RCBPS.QUANTITYTOBEPACKED\r\n" ;

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            // The four Y flags are the storage-allowed and active checks of the exact-finishing
            // and no-finishing lookups.
            stmt.setString(index++, "Y");
            stmt.setString(index++, "Y");
            stmt.setString(index++, "Y");
            stmt.setString(index++, "Y");
            stmt.setLong(index++,getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
            // Then come route control, TYPE 3 and the optional department.
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 3);
            if ( plantDepartmentID > 0 ) {

				stmt.setLong(index, plantDepartmentID);
			}

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Type-4 rows get a passive stockroom location instead of an active one. Candidate stockrooms
     * are those processing the work order whose packing note holds the row's line. Only when there
     * are none do stockrooms servicing the session's current business unit qualify. Among these,
     * it takes a picking location that is the product's standard location and holds stock of a
     * new-garment grade for the row's product and size.
     */
    private void populateStockLocationForOneWay(long routeControlID,long plantDepartmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            // Ordering uses the stockroom's servicing priority for the current business unit, then
            // the standard-location priority, then the largest non-unique quantity. Non-servicing
            // stockrooms have a NULL priority, which Oracle sorts last in ascending order.
            // Finishing method is not part of the match, and no candidate sets NULL.
            String sqlStatement = "update ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "   set RCBPS.PASSIVESTOCKLOCATION_ID =\r\n" + //
                     "       (select Y.STOCKROOMLOCATION_ID\r\n" + //
                     "          from (select SL.STOCKROOMLOCATION_ID\r\n" + //
                     "                  from STOCKROOM S\r\n" + //
                     "                  join (select S.STOCKROOM_ID STID\r\n" + //
                     "                         from STOCKROOM S\r\n" + //
                     "                         join WORKORDER WO\r\n" + //
                     "                           on WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\r\n" + //
                     "                         join PACKINGNOTE PN\r\n" + //
                     "                           on PN.SALESNOTE_ID = WO.WORKORDER_ID\r\n" + //
                     "                         join PACKINGNOTELINE PNL\r\n" + //
                     "                           on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + //
                     "                        where RCBPS.PACKINGNOTELINE_ID =\r\n" + //
                     "                              PNL.PACKINGNOTELINE_ID\r\n" + //
                     "                       union all\r\n" + //
                     "                       select S.STOCKROOM_ID STID\r\n" + //
                     "                         from STOCKROOM S\r\n" + //
                     "                         join STOCKROOMSSERVICINGBU SRSB\r\n" + //
                     "                           on SRSB.STOCKROOM_ID = S.STOCKROOM_ID\r\n" + //
                     "                          and SRSB.BUSINESSUNIT_ID = ?\r\n" + //
                     "                          and (select count(1)\r\n" + //
                     "                                 from STOCKROOM S\r\n" + //
                     "                                 join WORKORDER WO\r\n" + //
                     "                                   on WO.PROCESSINGSTOCKROOM_ID =\r\n" + //
                     "                                      S.STOCKROOM_ID\r\n" + //
                     "                                 join PACKINGNOTE PN\r\n" + //
                     "                                   on PN.SALESNOTE_ID = WO.WORKORDER_ID\r\n" + //
                     "                                 join PACKINGNOTELINE PNL\r\n" + //
                     "                                   on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + //
                     "                                where RCBPS.PACKINGNOTELINE_ID =\r\n" + //
                     "                                      PNL.PACKINGNOTELINE_ID) = 0) AVAILABLE_STOCKROOMS\r\n" + //
                     "                    on AVAILABLE_STOCKROOMS.STID = S.STOCKROOM_ID\r\n" + //
                     "                  join STOCKDEFINITIONPERITEM SDI\r\n" + //
                     "                    on SDI.STOCKROOM_ID = S.STOCKROOM_ID\r\n" + //
                     "                  join STOCKRESERVATIONPERGRADE SRG\r\n" + //
                     "                    on SRG.STOCKDEFINITIONPERITEM_ID =\r\n" + //
                     "                       SDI.STOCKDEFINITIONPERITEM_ID\r\n" + //
                     "                  join QUALITYGRADE Q\r\n" + //
                     "                    on Q.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID\r\n" + //
                     "                   and Q.NEWGARMENT = ?\r\n" + //
                     "                  join STOCKQUANTITY SQ\r\n" + //
                     "                    on SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" + //
                     "                       SRG.STOCKRESERVATIONPERGRADE_ID\r\n" + //
                     "                  join STOCKROOMLOCATION SL\r\n" + //
                     "                    on SL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID\r\n" + //
                     "                  join LOCATIONTYPE LT\r\n" + //
                     "                    on LT.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID\r\n" + //
                     "                   and LT.PICKINGLOCATION = ?\r\n" + //
                     "                  join STANDARDLOCATIONPERPRODUCT SLPP\r\n" + //
                     "                    on SLPP.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID\r\n" + //
                     "                   and SLPP.PRODUCT_ID = SDI.PRODUCT_ID\r\n" + //
                     "                  left outer join STOCKROOMSSERVICINGBU SRSB\r\n" + //
                     "                    on SRSB.STOCKROOM_ID = S.STOCKROOM_ID\r\n" + //
                     "                   and SRSB.BUSINESSUNIT_ID = ?\r\n" + //
                     "                 where SDI.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "                   and SDI.SIZEDEFINITION_ID = RCBPS.SIZEDEFINITION_LINK_ID\r\n" + //
                     "                 order by SRSB.PRIORITY   asc,\r\n" + //
                     "                          SLPP.PRIORITY   asc,\r\n" + //
                     "                          SQ.QTYNONUNIQUE desc) Y\r\n" + //
                     "         where ROWNUM = 1),\r\n" + //
                     "       RCBPS.SYSTEMUSER_ID           = ?,\r\n" + //
                     "       RCBPS.TIMESTAMP               = ?\r\n" + //
                     " where RCBPS.ROUTECONTROL_ID = ?\r\n" + //
                     "   and RCBPS.TYPE = ?\r\n" + //
                     "   and NVL(RCBPS.QUANTITYPACKED, -1) < RCBPS.QUANTITYTOBEPACKED\r\n" + //
                     ( plantDepartmentID > 0 ? "   and RCBPS.PLANTDEPARTMENT_ID = ?\r\n" : "" ) + //
                     "   and NVL(RCBPS.QUANTITYPACKED, -1) < RCBPS.QUANTITYTOBEPACKED\r\n";

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            // The business unit is bound twice: once for the fallback stockroom list and once for
            // the priority join. The two Y flags are for NEWGARMENT and PICKINGLOCATION.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setString(index++,"Y");
            stmt.setString(index++,"Y");
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++,getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
            // Then come route control, TYPE 4 and, when positive, the department, which is the
            // last placeholder in the text.
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 4);
            if ( plantDepartmentID > 0 ) {

				stmt.setLong(index, plantDepartmentID);
			}

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sums the open shortage of all rows of the route control. Each row counts as
     * QUANTITYTOBEPACKED minus the packed count capped at that quantity, so over-packing never
     * offsets another row. For example, rows (5 to pack, 3 packed) and (2 to pack, 4 packed) give
     * 2 + 0 = 2. A route with no rows yields no source row and leaves ROUTECONTROLEXTRAINFO
     * untouched.
     */
    private void updateBulkPackingStatusInRouteControlExtraInfo(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;

        try {
            // Without an extra-info row, one is inserted with status 1. An existing row at status
            // 3 drops to 2 when the shortage is positive; any other status is kept. User and time
            // are stamped in both branches.
            String sqlStatement = "  merge into ROUTECONTROLEXTRAINFO RCI\r\n" + //
                     "  using (select RCBPS.ROUTECONTROL_ID,\r\n" + //
                     "                sum(RCBPS.QUANTITYTOBEPACKED -\r\n" + //
                     "                    LEAST(NVL(RCBPS.QUANTITYPACKED, 0),\r\n" + //
                     "                          RCBPS.QUANTITYTOBEPACKED)) TOTALSHORT\r\n" + //
                     "           from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "          where RCBPS.ROUTECONTROL_ID = ?\r\n" + //
                     "          group by RCBPS.ROUTECONTROL_ID) MERGEQUERY\r\n" + //
                     "  on (RCI.ROUTECONTROL_ID = MERGEQUERY.ROUTECONTROL_ID)\r\n" + //
                     "  when not matched then\r\n" + //
                     "    insert\r\n" + //
                     "      (ROUTECONTROL_ID, BULKPACKINGSTATUS, SYSTEMUSER_ID, timestamp)\r\n" + //
                     "    values\r\n" + //
                     "      (MERGEQUERY.ROUTECONTROL_ID,\r\n" + //
                     "       ?, -- not started \r\n" + //
                     "       ?,\r\n" + //
                     "       ?)\r\n" + //
                     "  when matched then\r\n" + //
                     "    update\r\n" + //
                     "       set RCI.BULKPACKINGSTATUS = case\r\n" + //
                     "                                     when RCI.BULKPACKINGSTATUS = ? and MERGEQUERY.TOTALSHORT > 0 then\r\n" + //
                     "                                      ? -- in progress  when originally completed \r\n" + //
                     "                                     else\r\n" + //
                     "                                      RCI.BULKPACKINGSTATUS -- leave untouched \r\n" + //
                     "                                   end,\r\n" + //
                     "           RCI.SYSTEMUSER_ID     = ?,\r\n" + //
                     "           RCI.TIMESTAMP         = ?" ;

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            // Binds: route control, insert status 1 with user and time, then the compared status
            // 3, the new status 2, and the update's user and time.
            stmt.setLong(index++, routeControlID);
            stmt.setInt (index++, 1);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Lists a route control's rows, optionally for one plant department, with codes, descriptions,
     * color and customer name. Rows appear only when the route control's plant has a SYSTEMSETTING
     * named BPAGROUPSEQ, because that join is inner. Like getBulkPackingProductsForBPA2 it ignores
     * ACTIVE. Unlike it, it can filter by department and orders types by that setting.
     */
    public List<BPARouteControlBulkPacking> getBulkPackingProducts(long routeControlID,long plantDepartmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BPARouteControlBulkPacking rcBulkPacking;

        List<BPARouteControlBulkPacking> rcBulkPackingList = new ArrayList<>();
        long languageID = getSession().getCurrentLanguage().getID();
        int quantityPacked;
        int index;
        // BPAPACKBYSTOP equal to 1 lists stop numbers ascending; any other value lists them
        // descending.
        int bpaPackByStop = systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP"); //bulk packing sorting

        try {
            // SIZEDESC is filled only when the product has another active size besides this row's,
            // so a product with a single active size shows no size text.
            String sqlStatement = "select RCBPS.ROUTECONTROLBULKPACKSTOP_ID,\r\n" + //
                     "       S.STOP_ID,\r\n" + //
                     "       S.STOPNUMBER,\r\n" + //
                     "       RCBPS.TYPE,\r\n" + //
                     "       NVL(RCBPS.CUSTOMPRODUCTCODE, P.CODE) PRODUCTCODE,\r\n" + //
                     "       NVL(RCBPS.CUSTOMPRODUCTDESCRIPTION, PD.DESCRIPTION) PRODUCTDESC,\r\n" + //
                     "       (select SD.DESCRIPTION\r\n" + //
                     "          from SIZEDEFINITION_DESC SD\r\n" + //
                     "         where SD.SIZEDEFINITION_ID = RCBPS.SIZEDEFINITION_LINK_ID\r\n" + //
                     "           and exists\r\n" + //
                     "         (select 1\r\n" + //
                     "                  from PRODUCTSIZE PS\r\n" + //
                     "                 where PS.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "                   and PS.SIZEDEFINITION_ID <> RCBPS.SIZEDEFINITION_LINK_ID\r\n" + //
                     "                   and PS.ACTIVE = ?)\r\n" + //
                     "           and SD.LANGUAGE_ID = ?) SIZEDESC,\r\n" + //
                     "       CD.DESCRIPTION COLOR,\r\n" + //
                     "       C.NAME CUSTOMERNAME,\r\n" + //
                     "       case\r\n" + //
                     "         when RCBPS.ACTIVESTOCKLOCATION_ID is not null then\r\n" + //
                     "          trim(ASL.SECTION) || '-' || trim(ASL.LOCATION)\r\n" + //
                     "         else\r\n" + //
                     "          case\r\n" + //
                     "            when RCBPS.PASSIVESTOCKLOCATION_ID is not null then\r\n" + //
                     "             trim(SRL.ROWCODE) || '-' || trim(SRL.LOCATIONCODE)\r\n" + //
                     "            else\r\n" + //
                     "             null\r\n" + //
                     "          end\r\n" + //
                     "       end LOCATION,\r\n" + //
                     "       RCBPS.BUNDLESIZE,\r\n" + //
                     "       RCBPS.QUANTITYTOBEPACKED,\r\n" + //
                     "       RCBPS.QUANTITYPACKED\r\n" + //
                     "  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "  join PRODUCT P\r\n" + //
                     "    on P.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "  left outer join PRODUCT_DESC PD\r\n" + //
                     "    on PD.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID\r\n" + //
                     "   and PD.LANGUAGE_ID = ?\r\n" + //
                     "  left outer join COLOR_DESC CD\r\n" + //
                     "    on CD.COLOR_ID = P.COLOR_ID\r\n" + //
                     "   and CD.LANGUAGE_ID = ?\r\n" + //
                     "  join ROUTECONTROL RC\r\n" + //
                     "    on RC.ROUTECONTROL_ID = RCBPS.ROUTECONTROL_ID\r\n" + //
                     "  join SYSTEMSETTING SS\r\n" + //
                     "    on (SS.PLANT_ID = RC.PLANT_ID and SS.NAME = ?)\r\n" + //
                     "  join STOP S\r\n" + //
                     "    on S.STOP_ID = RCBPS.STOP_ID\r\n" + //
                     "  left outer join CUSTOMER C\r\n" + //
                     "    on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n" + //
                     "  left outer join ACTIVESTOCKLOCATION ASL\r\n" + //
                     "    on ASL.ACTIVESTOCKLOCATION_ID = RCBPS.ACTIVESTOCKLOCATION_ID\r\n" + //
                     "  left outer join STOCKROOMLOCATION SRL\r\n" + //
                     "    on SRL.STOCKROOMLOCATION_ID = RCBPS.PASSIVESTOCKLOCATION_ID\r\n" + //
                     " where RCBPS.ROUTECONTROL_ID = ?\r\n" + //
                     (plantDepartmentID > 0 ? "   and RCBPS.PLANTDEPARTMENT_ID = ?\r\n" : "") +
                     " order by S.STOPNUMBER " + (bpaPackByStop == 1 ? "ASC" : "DESC") + //
                     ",          INSTR(SS.VALUE, RCBPS.TYPE),\r\n" + //
                     "          NVL(ASL.PRIORITY, SRL.PICKINGSEQUENCE),\r\n" + //
                     "          LOCATION,\r\n" + //
                     "          S.CUSTOMER_LINK_ID,\r\n" + //
                     "          P.CODE nulls last";

            // Types are ordered by INSTR(SS.VALUE, TYPE), the position of the type's digit in the
            // setting text. With a value of 2413, type 2 comes first and type 3 last. A type
            // missing from the text gives 0 and sorts before all others.
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // Binds follow the text: Y for the active-size check, then the language for the size,
            // product and color descriptions, then the setting name, the route control and the
            // optional department.
            stmt.setString(index++, "Y");
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setString(index++, "BPAGROUPSEQ");
            stmt.setLong(index++, routeControlID);
            if ( plantDepartmentID > 0 ) {

				stmt.setLong(index, plantDepartmentID);
			}
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                rcBulkPacking = new BPARouteControlBulkPacking();
                rcBulkPacking.setId(rs.getLong(index++));
                rcBulkPacking.setStopID(rs.getLong(index++));
                rcBulkPacking.setStopNumber(rs.getInt(index++));
                rcBulkPacking.setType(rs.getInt(index++));
                rcBulkPacking.setProductCode(rs.getString(index++));
                rcBulkPacking.setProductDesc(rs.getString(index++));
                rcBulkPacking.setSizeDesc(rs.getString(index++));
                rcBulkPacking.setColor(rs.getString(index++));
                rcBulkPacking.setCustomerName(rs.getString(index++));
                rcBulkPacking.setLocation(rs.getString(index++));
                rcBulkPacking.setBundleSize(rs.getInt(index++));
                rcBulkPacking.setQuantityToBePacked(rs.getInt(index++));
                // A NULL packed count leaves the DTO's default, as in the other list query.
                quantityPacked = rs.getInt(index);
                if (!rs.wasNull()) {
                    rcBulkPacking.setQuantityPacked(quantityPacked);
                }
                rcBulkPackingList.add(rcBulkPacking);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rcBulkPackingList;
    }

    /**
     * True when a unique item with this primary ID sits in exactly the active stock location
     * stored on the row. A row without a location never matches, since NULL equals nothing.
     * Product and customer are not compared here.
     */
    public boolean isCorrectScannedIDCodeForRouteControlBulkPacking(String idCode,
                                                                    long routeControlBulkPackStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            int index;

            String sqlStatement =
                "select 1\r\n" +
                "  from ROUTECONTROLBULKPACKSTOP T, UNIQUEITEM UI\r\n" +
                " where T.ACTIVESTOCKLOCATION_ID = UI.ACTIVESTOCKLOCATION_ID\r\n" +
                "   and T.ROUTECONTROLBULKPACKSTOP_ID = ? \r\n" +
                "   and UI.PRIMARYID = ? \r\n";

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, routeControlBulkPackStopID);
            stmt.setString(index, idCode);

            rs = stmt.executeQuery();

            // No row means no match. Both this early return and the handler path skip the final
            // true.
            if (!rs.next()) {
                return false;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return true;
    }

    /**
     * True when the scanned item has the row's product, size and finishing, belongs to the stop's
     * customer, and has the stay ID that appServerCache returns for the arguments 1 and 34. The
     * item's location is not checked.
     */
    public boolean isDifferentScannedIDCodeForRouteControlBulkPacking(String idCode,
                                                                    long routeControlBulkPackStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            int index;

            String sqlStatement =
                "select 1\r\n" +
                "  from ROUTECONTROLBULKPACKSTOP T, UNIQUEITEM UI, STOP S\r\n" +
                " where T.ROUTECONTROLBULKPACKSTOP_ID = ? \r\n" +
                "   and UI.PRIMARYID = ? \r\n" +
                "   and UI.PRODUCT_ID = T.PRODUCT_LINK_ID\r\n" +
                "   and UI.SIZEDEFINITION_ID = T.SIZEDEFINITION_LINK_ID\r\n" +
                "   and UI.FINISHINGMETHOD_ID = T.FINISHINGMETHOD_ID\r\n" +
                "   and UI.STAY_ID = ?\r\n" +
                "   and S.STOP_ID = T.STOP_ID\r\n" +
                "   and S.CUSTOMER_LINK_ID = UI.RELATEDCUSTOMER_ID\r\n";

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, routeControlBulkPackStopID);
            stmt.setString(index++, idCode);
            // The stay ID is looked up on each call, using the default locale.
            stmt.setLong(index, appServerCache.getStayID(1, 34, Locale.getDefault()));

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return true;
    }

    /**
     * Marks a row as packed, rounding up to whole bundles when BUNDLESIZE exceeds 1. For example,
     * 7 to pack in bundles of 3 gives CEIL(7/3) * 3 = 9, while a bundle size of 1 or less gives 7.
     * An unknown ID updates nothing and raises no error.
     */
    public void fullyPackProduct(long routeControlBulkPackStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        int index;

        try {
            String sqlStatement = "update ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "   set RCBPS.QUANTITYPACKED = case\r\n" + //
                     "                                when RCBPS.BUNDLESIZE > 1 then\r\n" + //
                     "                                 CEIL(RCBPS.QUANTITYTOBEPACKED /\r\n" + //
                     "                                      RCBPS.BUNDLESIZE) * RCBPS.BUNDLESIZE\r\n" + //
                     "                                else\r\n" + //
                     "                                 RCBPS.QUANTITYTOBEPACKED\r\n" + //
                     "                              end,\r\n" + //
                     "       RCBPS.SYSTEMUSER_ID  = ?,\r\n" + //
                     "       RCBPS.TIMESTAMP      = ?\r\n" + //
                     " where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));

            stmt.setLong(index, routeControlBulkPackStopID);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only a statement is opened here, so only it is closed.
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the row's passive location, product, size, packed count and the location's
     * stockroom. Because of the inner join, a row without a passive location, or an unknown ID,
     * yields the DTO as constructed, never null. A NULL packed count reads as 0.
     */
    public StockQuantityForType4DTO getStockQuantityForType4(long routeControlBulkPackingID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        StockQuantityForType4DTO dto = new StockQuantityForType4DTO();

        try {
            int index;

            String sqlStatement = "select RCBPS.PASSIVESTOCKLOCATION_ID,\r\n" + //
                     "       RCBPS.PRODUCT_LINK_ID,\r\n" + //
                     "       RCBPS.SIZEDEFINITION_LINK_ID,\r\n" + //
                     "       RCBPS.QUANTITYPACKED,\r\n" + //
                     "       SRL.STOCKROOM_ID\r\n" + //
                     "  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                     "  join STOCKROOMLOCATION SRL\r\n" + //
                     "    on SRL.STOCKROOMLOCATION_ID = RCBPS.PASSIVESTOCKLOCATION_ID\r\n" + //
                     " where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlBulkPackingID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                dto.setPassiveStockLocationID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeDefinitionID(rs.getLong(index++));
                dto.setQuantityPacked(rs.getInt(index++));
                dto.setStockroomID(rs.getLong(index));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    /**
     * Writes the packed count from the request as given, without comparing it to
     * QUANTITYTOBEPACKED. The status merge later counts any remaining difference as shortage.
     */
    public void shortProduct(BPAShortageRequestDTO shortageRequestDTO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        try {
            String sqlStatement = "update ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                    "   set RCBPS.QUANTITYPACKED = ?, RCBPS.SYSTEMUSER_ID = ?, RCBPS.TIMESTAMP = ? \r\n"
                    + " where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(index++, shortageRequestDTO.getQuantityPacked());

            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, shortageRequestDTO.getRouteControlBulkPackingID());

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Finds the truck whose CODE equals the TRUCKCODE of the row's route control, and returns it
     * with its stockroom and location only when both are set; otherwise it returns null. If
     * several trucks share the code, the first fetched row is used.
     */
    public Truck getTruckAndStockRoomInfoForBPA(long routeControlBulkPackingID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Truck truck = null;

        try {
            int index;
            String sqlStatement = "select T.TRUCK_ID, T.STOCKROOMLOCATION_ID, T.STOCKROOM_ID\r\n" + //
                    "  from TRUCK T\r\n" + //
                    "  join ROUTECONTROL RC\r\n" + //
                    "    on RC.TRUCKCODE = T.CODE\r\n" + //
                    "  join ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + //
                    "    on RCBPS.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + //
                    " where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n" + //
                    "   and T.STOCKROOM_ID is not null\r\n" + //
                    "   and T.STOCKROOMLOCATION_ID is not null";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlBulkPackingID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                truck = new Truck(rs.getLong(index++));
                truck.setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
                truck.setStockRoom(new StockRoom(rs.getLong(index)));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return truck;
    }

    /**
     * True when any row, active or not, points at a line of this packing note.
     */
    public boolean isPackingNoteUsedByBPA(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = "select 1\r\n" + //
                    "  from ROUTECONTROLBULKPACKSTOP R, PACKINGNOTELINE PNL\r\n" + //
                    " where R.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\r\n" + //
                    "   and PNL.PACKINGNOTE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();

            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Moves every row of the old stop, within the old stop's route control, to the new stop, its
     * route control and its stop number, and stamps user and time. The old stop's route control
     * must be set because it narrows the WHERE. Packed counts and locations move unchanged.
     */
    public void moveRouteControlBulkPackStopToAnotherStop(Stop oldStop, Stop newStop) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;

        try {

            String sqlStatement =
                "update ROUTECONTROLBULKPACKSTOP RCBPS\r\n" +
                "   set RCBPS.ROUTECONTROL_ID = ?,\r\n" +
                "       RCBPS.STOP_ID         = ?,\r\n" +
                "       RCBPS.STOPNUMBER      = ?,\r\n" +
                "       RCBPS.SYSTEMUSER_ID   = ?,\r\n" +
                "       RCBPS.TIMESTAMP       = ?\r\n" +
                " where RCBPS.STOP_ID = ?\r\n" +
                "   and RCBPS.ROUTECONTROL_ID = ?\r\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(index++, newStop.getRouteControl().getID());
            stmt.setLong(index++, newStop.getID());
            stmt.setLong(index++, newStop.getStopNumber());
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, oldStop.getID());
            stmt.setLong(index, oldStop.getRouteControl().getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when any row of the route control, active or not, has fewer packed than to pack,
     * counting NULL as 0. Over-packed rows do not count. "fetch first 1 row only" ends the query
     * at the first hit.
     */
    public boolean existsUnpackedBulkPackStopLine(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = "select (1)\r\n" +
                    "  from ROUTECONTROLBULKPACKSTOP RR\r\n" +
                    " where RR.ROUTECONTROL_ID = ?\r\n" +
                    "   and RR.QUANTITYTOBEPACKED > COALESCE(RR.QUANTITYPACKED, 0)\r\n" +
                    " fetch first 1 row only";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);

            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Finds a type-1 row for the pool item's product-list customer, product, size and finishing
	 * with nothing packed (NULL or 0). The route control must belong to the given plant, drive
	 * after today, and have a bulk-packing status other than 3. With no ORDER BY, any qualifying
	 * row may come first; the result is null when none qualifies. Route controls without an
	 * extra-info row are excluded by the inner join.
	 */
	public BPARouteControlBulkPackInfoDTO getFirstRouteForShortedProductType1(UniqueItemPool uip, long plantId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
		BPARouteControlBulkPackInfoDTO result = null;
        try {

            String sqlStatement =
				"select R.ROUTECODE, D.DESCRIPTION, RCBPS.ROUTECONTROLBULKPACKSTOP_ID " +
				"  from ROUTECONTROLBULKPACKSTOP RCBPS " +
				"  join ROUTECONTROL RC on RC.ROUTECONTROL_ID = RCBPS.ROUTECONTROL_ID " +
				"  join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID " +
				"  join STOP S on S.STOP_ID = RCBPS.STOP_ID " +
				"  join DAY_DESC D on D.DAY_ID = R.DRIVINGDAY_ID " +
				"  join ROUTECONTROLEXTRAINFO RCEI on RCEI.ROUTECONTROL_ID = RCBPS.ROUTECONTROL_ID " +
				" where S.CUSTOMER_LINK_ID = ? " +
				"   and RCBPS.PRODUCT_LINK_ID = ? " +
				"   and RCBPS.SIZEDEFINITION_LINK_ID = ? " +
				"   and RCBPS.FINISHINGMETHOD_ID = ? " +
				"   and NVL(RCBPS.QUANTITYPACKED, 0) = 0 " +
				"   and RCBPS.TYPE = 1 " +
				"   and RCEI.BULKPACKINGSTATUS != 3 " +
				"   and RC.ORIGINALDRIVINGDATE > ? " +
				"   and RC.PLANT_ID = ?" +
				" fetch first 1 row only";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, uip.getPlpc().getCustomer().getID());
            stmt.setLong(index++, uip.getProduct().getID());
            stmt.setLong(index++, uip.getSizeDefinition().getID());
            stmt.setLong(index++, uip.getFinishingMethod().getID());
            // Today's date comes from the server's default time zone and is compared with
            // ORIGINALDRIVINGDATE using >.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index, plantId);

            rs = stmt.executeQuery();
            if ( rs.next() ) {
            	index = 1;
				result = new BPARouteControlBulkPackInfoDTO();
				result.setRouteCode(rs.getString(index++));
				result.setRouteDay(rs.getString(index++));
				result.setBulkPackingLineId(rs.getLong(index));
            }

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
