package obvatia.dal.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.Flag;
import obvatia.bl.ors.DTOOrLabelsPerWorkstation;
import obvatia.bl.scan.SignalLightsPosition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.PDWorkstationSpecialScans;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> {

    private PDWorkstationSpecialScans pdWorkstationSpecialScans;

    /**
     * Looks a workstation up by code, or by description when searchSettingsByComputerName is true,
     * matching without regard to case on both sides. Within a caching transaction the result is
     * memoized in cache 5 under a key built from the class, the code and the flag. The fromLogin
     * parameter is not used here.
     */
    public PersistentObject getWorkstation(String code, boolean searchSettingsByComputerName, boolean fromLogin) throws
            ServerArchipelException {
        Object cacheKey = "#" + PDWorkstation.class + "#" + code +
                "#" + searchSettingsByComputerName + "#";
        try {
            // A cache failure is only logged, and the method then falls through to the database
            // lookup.
            if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().
                    getCacheManager().getCache(5).
                    isCached(cacheKey)) {
                return (Workstation) ServerSessionMgr.getCurrentTransaction().
                        getCacheManager().
                        getCache(5).get(cacheKey);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        try {
            long idWorkstation = 0;
            if (searchSettingsByComputerName) {
                idWorkstation = HelperService.getIDByCode(
                        "WORKSTATION",
                        "upper(DESCRIPTION)",
                        "WORKSTATION_ID",
                        code.toUpperCase());
            } else {
                idWorkstation = HelperService.getIDByCode("WORKSTATION",
                                                           "upper(CODE)",
                                                           "WORKSTATION_ID",
                                                           code.toUpperCase());
            }
            // If no row matches, idWorkstation may be 0 or an exception may surface from the
            // lookup. A NullPointerException anywhere in this block (including a null code) yields
            // null instead of an error.
            Workstation ws = new Workstation(idWorkstation);

            load(ws);
            try {
                // The workstation is already loaded here, so a failure to cache still returns it.
                if (Transaction.isCaching()) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().
                            getCache(5).
                            addToCache(cacheKey, ws);
                }
                return ws;
            } catch (Exception ex1) {
                ExceptionHandlerServer.writeExceptionToLog(ex1, "");
                return ws;
            }

        } catch (java.lang.NullPointerException e) {
            return null;
        } catch (ServerArchipelException sae) {
            throw sae;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, getResourceBundle().getString(
                    "Fail_to_retrieve_the"));
        }
        return null;
    }

    /**
     * Reads the count fields of one workstation row. A missing row is turned into an SQLException
     * with vendor code 1403 and passed to the handler, and null comes back if the handler does not
     * throw.
     */
    public CountInfo getCountInfo(long workStationID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(
                    "select COUNTDATE, BATCHTOTAL, DAYTOTAL, CURRENTBATCHNO, CURRENTBATCHWEIGHT\n" +
                            "  from WORKSTATION\n" +
                            " where WORKSTATION_ID = ?");
            stmt.setLong(1, workStationID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                CountInfo ci = new CountInfo();
                ci.setWorkStationID(workStationID);
                ci.setCountDate(rs.getDate(1));
                ci.setBatchTotal(rs.getInt(2));
                ci.setDayTotal(rs.getLong(3));
                ci.setCurrentBatchNo(rs.getString(4));
                ci.setCurrentBatchWeight(rs.getDouble(5));
                return ci;
            }
            // no row for this workstation
            throw new SQLException("", "", 1403);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;
    }

    public void updateCountInfo(CountInfo ci) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(
                    "update WORKSTATION\n" +
                            "   set COUNTDATE          = ?,\n" +
                            "       BATCHTOTAL         = ?,\n" +
                            "       DAYTOTAL           = ?,\n" +
                            "       SYSTEMUSER_ID      = ?,\n" +
                            "       timestamp          = ?,\n" +
                            "       CURRENTBATCHNO     = ?,\n" +
                            "       CURRENTBATCHWEIGHT = ?\n" +
                            " where WORKSTATION_ID = ?");

            stmt.setDate(1, ci.getCountDate());
            stmt.setInt(2, ci.getBatchTotal());
            stmt.setLong(3, ci.getDayTotal());
            stmt.setLong(4, getSysUserID());
            // The row stamp uses the application server's clock, not the database's.
            stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(6, ci.getCurrentBatchNo());
            stmt.setDouble(7, ci.getCurrentBatchWeight());
            stmt.setLong(8, ci.getWorkStationID());
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updateDateLastUsed(long workstationID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement("update WORKSTATION set DATELASTUSED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ?");
            stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, workstationID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True when at least one COM port configuration of this workstation points at a serial device
     * of type "SRT".
     */
    public boolean isSortingSystemAtached(long workstationID) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            Connection con = Transaction.getConnection();

            String sqlStatement = null;
            sqlStatement =
                    "select a.comportconfiguration_id from comportconfiguration a,serialdevice b where a.workstation_id = ? and a.serialdevice_id = b.serialdevice_id and b.devicetype = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            stmt.setString(2, "SRT");
            rs = stmt.executeQuery();

            if (rs.next()) {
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
     * Returns the code of some workstation in the plant. The first query has no ORDER BY, so which
     * one is returned is not fixed. If the plant has none, or its first code is null, the method
     * falls back to the smallest code across all plants.
     */
    public String getFirstWorkstationCode(long plantID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "select w.code from workstation w where w.plant_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            if (rs.next() && rs.getString(1) != null) {
                return rs.getString(1);
            } else {
                // The first statement and result set are closed before the variables are reused.
                // Otherwise the finally block would close only the second pair.
                DbUtils.close(rs, stmt);
                sqlStatement = "select min(w.code) from workstation w";
                stmt = con.prepareStatement(sqlStatement);
                rs = stmt.executeQuery();
                // An aggregate always returns one row, so on an empty table this gives null rather
                // than "".
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    return "";
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public int getNoOfPrintingLabelsPerWorkstation(long workstationID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                    "select sum(orlw.quantity) from orlabelsperworkstation orlw " +
                            "where orlw.workstation_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            rs = stmt.executeQuery();
            // SUM over no rows is NULL, which getInt reads as 0, so a workstation without labels
            // returns 0 either way.
            if (rs.next()) {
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

    public void deleteOrLabelsPerWorkstation(long workstationID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                    "delete from orlabelsperworkstation orlw " +
                            "where orlw.workstation_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updateORLabelsPerWorkstation(List<DTOOrLabelsPerWorkstation> rows) throws ServerArchipelException {
        updateORLabelsPerWorkstation(rows, -1);
    }

    /**
     * Upserts each row by key (workstation, product, size definition, finishing method, delivery
     * point), adding the row's quantity to any stored quantity. For example, a stored 3 plus an
     * incoming 2 leaves 5, while a missing key inserts 2. A deliveryPointID of zero or less
     * matches and writes rows whose delivery point is NULL.
     */
    public void updateORLabelsPerWorkstation(List<DTOOrLabelsPerWorkstation> rows, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        String sqlStatement = null;
        ResultSet rs = null;
        try {

            sqlStatement =
                    "select orlw.quantity from orlabelsperworkstation orlw\n" +
                            " where orlw.workstation_id = ? " +
                            "   and orlw.product_id = ? " +
                            "   and orlw.sizedefinition_id = ? " +
                            "   and orlw.finishingmethod_id = ? ";
            // A placeholder for "= NULL" would match nothing in SQL, so rows without a delivery
            // point need the literal IS NULL, and they take one bind fewer.
            if (deliveryPointID > 0) {
                sqlStatement += " and orlw.deliverypoint_id = ?";
            } else {
                sqlStatement += " and orlw.deliverypoint_id is NULL";
            }
            stmt1 = con.prepareStatement(sqlStatement);

            sqlStatement =
                    "update orlabelsperworkstation orlw set orlw.quantity = ? , " +
                            "systemuser_id =?, " +
                            " timestamp =? " +
                            " where orlw.workstation_id = ? " +
                            "   and orlw.product_id = ? " +
                            "   and orlw.sizedefinition_id = ? " +
                            "   and orlw.finishingmethod_id = ? ";
            if (deliveryPointID > 0) {
                sqlStatement += " and orlw.deliverypoint_id = ?";
            } else {
                sqlStatement += " and orlw.deliverypoint_id is NULL";
            }

            stmt2 = con.prepareStatement(sqlStatement);

            sqlStatement =
                    "insert into orlabelsperworkstation orlw(workstation_id,product_id,sizedefinition_id,quantity,finishingmethod_id, systemuser_id, timestamp, deliverypoint_id) values (?,?,?,?,?,?,?,?)";
            stmt3 = con.prepareStatement(sqlStatement);

            // Rows with the same key in one list are summed, because each later row reads the
            // quantity the earlier row just wrote.
            for (DTOOrLabelsPerWorkstation label : rows) {
                //check if exists and update, else create
                int j = 1;

                stmt1.clearParameters();
                stmt1.setLong(j++, label.getWorkstationID());
                stmt1.setLong(j++, label.getProductID());
                stmt1.setLong(j++, label.getSizeDefinitionID());
                stmt1.setLong(j++, label.getFinishingMethodID());
                // The bind count must follow the SQL shape chosen above. With no delivery point,
                // only four parameters exist.
                if (deliveryPointID > 0) {
                    stmt1.setLong(j++, deliveryPointID);
                }

                // The previous ResultSet is not closed before this one replaces it. Only the last
                // one is closed in the finally block.
                rs = stmt1.executeQuery();
                if (rs.next()) {
                    double quant = rs.getDouble(1);
                    //update
                    int index = 1;
                    stmt2.clearParameters();
                    stmt2.setDouble(index++, quant + label.getQuantity());
                    stmt2.setLong(index++, this.getSession().getSysUserProfile().getID());
                    stmt2.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                    stmt2.setLong(index++, label.getWorkstationID());
                    stmt2.setLong(index++, label.getProductID());
                    stmt2.setLong(index++, label.getSizeDefinitionID());
                    stmt2.setLong(index++, label.getFinishingMethodID());
                    if (deliveryPointID > 0) {
                        stmt2.setLong(index++, deliveryPointID);
                    }
                    stmt2.executeUpdate();
                } else {
                    //create
                    int index = 1;
                    stmt3.clearParameters();
                    stmt3.setLong(index++, label.getWorkstationID());
                    stmt3.setLong(index++, label.getProductID());
                    stmt3.setLong(index++, label.getSizeDefinitionID());
                    stmt3.setDouble(index++, label.getQuantity());
                    stmt3.setLong(index++, label.getFinishingMethodID());
                    stmt3.setLong(index++, this.getSession().getSysUserProfile().getID());
                    stmt3.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                    // The insert always has eight placeholders, so with no delivery point the
                    // eighth is bound to NULL rather than skipped as in the select and update.
                    if (deliveryPointID > 0) {
                        stmt3.setLong(index++, deliveryPointID);
                    } else {
                        stmt3.setNull(index++, Types.NUMERIC);
                    }
                    stmt3.executeUpdate();
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
                if (stmt3 != null) {
                    stmt3.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Groups components by position, which relies on the ORDER BY sc.position. One row per
     * component event or flag goes into the result, so the list can hold the same
     * SignalLightsPosition object many times.
     */
    public ArrayList<SignalLightsPosition> getSignalsComponentsPerWS(long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        ArrayList<SignalLightsPosition> signalsComponents = new ArrayList<SignalLightsPosition>();
        try {
            sqlStatement =
                    "select distinct sc.position, sc.event, f.flag_id, f.code \n" +
                            "  from workstation    ws,\n" +
                            "       signallightsset  ss,\n" +
                            "       signallightssetcomponent sc   \n" +
                            "\t\t\t left outer join ( signallightssetcomponentflag scf \n" +
                            "       left outer join   flag   f on  f.flag_id = scf.flag_id)\n" +
                            "       on sc.signallightssetcomponent_id = scf.signallightssetcomponent_id\n" +
                            " where ws.signallightsset_id = ss.signallightsset_id\n" +
                            "   and ss.signallightsset_id = sc.signallightsset_id and ws.workstation_id = ? "
                            + " order by sc.position, sc.event";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            rs = stmt.executeQuery();
            // Starts at 0 and is never updated inside the loop. Any row with a position other than
            // 0 therefore starts a new object. A first row at position 0 would leave slp null.
            short positionPrev = 0;
            SignalLightsPosition slp = null;
            while (rs.next()) {
                if (positionPrev != rs.getShort(1)) {
                    slp = new SignalLightsPosition();
                    slp.setPosition(rs.getShort(1));
                }
                slp.addEvents(rs.getInt(2));
                long flagID = rs.getLong(3);
                // getLong returns 0 for SQL NULL, so wasNull separates "no flag" (from the outer
                // join) from a real flag ID.
                if (!rs.wasNull()) {
                    slp.addFlags(new Flag(flagID, rs.getString(4)));
                }
                signalsComponents.add(slp);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return signalsComponents;
    }

    /**
     * Selection criteria fields "excludedItems" and "plantID" are taken out of sc before the
     * generic WHERE is built, so getSQLWhere does not see them again. Note that sc is mutated by
     * this method.
     */
    public ArrayList<Workstation> getAllWorkstationsForComboBox(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        ArrayList<Workstation> collection = new ArrayList<Workstation>();
        try {
            ArrayList ids = null;
            long plantID = -1;
            // "0=0" lets every optional condition start with AND.
            sqlStatement = "SELECT a.workstation_id, a.code, a.description FROM workstation a WHERE 0=0 ";

            if (sc != null) {
                //exclude selected rows
                SelectionCriteria.ConditionObject co = sc.getConditionForField("excludedItems");
                if (co != null) {
                    ids = (ArrayList) co.getValue();
                    sc.removeCondition(co);
                }
                if (ids != null && !ids.isEmpty()) {
                    // The helper splits the NOT IN list into chunks of 999 values, keeping each
                    // list under the per-list limit of the database.
                    sqlStatement += " AND " + prepareConditionsForSqlNotInSplitted("a.workstation_id", ids.size(), 999);
                }
                co = sc.getConditionForField("plantID");
                if (co != null) {
                    // The condition value is expected to be a Long. Any other type raises
                    // ClassCastException, which goes to the handler.
                    plantID = ((Long) co.getValue()).longValue();
                    sc.removeCondition(co);
                }
                if (plantID > 0) {
                    sqlStatement += " AND a.plant_id = ? ";
                }
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            // The bind order must match the order in which conditions were appended: excluded IDs,
            // then plant, then the generic criteria.
            int index = 1;
            if (ids != null) {
                for (Object id : ids) {
                    stmt.setLong(index++, (Long) id);
                }
            }
            if (plantID > 0) {
                stmt.setLong(index++, plantID);
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                Workstation ws = new Workstation(id);
                ws.setCode(rs.getString(idx++));
                ws.setDescription(rs.getString(idx++));
                collection.add(ws);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return collection;
    }

    /**
     * Returns null when the workstation row does not exist. Otherwise it returns a Workstation
     * holding only the last special scan (if one is set) and the startup value.
     */
    public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        Workstation workStation = null;
        try {
            sqlStatement = "select ws.lastspecialscans_id, ws.specialscanstartup\n"
                    + "from workstation ws\n"
                    + "where ws.workstation_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            rs = stmt.executeQuery();
            int idx = 1;
            long id = -1;
            if (rs.next()) {
                workStation = new Workstation(workstationID);
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    // The field is not set in the code shown, so this call fails with
                    // NullPointerException unless it is injected elsewhere.
                    workStation.setLastUsedSpecialScan(pdWorkstationSpecialScans.getSpecialScan(id));
                }
                workStation.setSpecialScanStartup(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workStation;
    }

    public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        int idx = 1;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement("update WORKSTATION set LASTSPECIALSCANS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ?");

            // Any ID of zero or less clears the last special scan instead of storing it.
            if (specialScanID <= 0) {
                stmt.setNull(idx++, Types.NUMERIC);
            } else {
                stmt.setLong(idx++, specialScanID);
            }
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, workstationID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Releases every work order held in process at this workstation by clearing both the holder
     * and its start time.
     */
    public void unblockAllWOinProcessAtWorkstation(long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update WORKORDER WO\n" +
                    "   set WO.INPROCESSATWORKSTATION_ID = ?, WO.INPROCESSSTARTED = ?\n" +
                    " where WO.INPROCESSATWORKSTATION_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            // Capped at 5 seconds, so a long lock on WORKORDER rows does not stall the caller. On
            // timeout the error is only logged, and the orders may remain held.
            stmt.setQueryTimeout(5);
            int idx = 1;
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setNull(idx++, Types.TIMESTAMP);
            stmt.setLong(idx++, workstationID);
            stmt.executeUpdate();
        } catch (SQLTimeoutException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Query to release the workorder from the workstation timed out: " + ex.getMessage());
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True when any mobile device has this workstation as its packing assistant workstation. Only
     * SQLException reaches the handler, and false is returned after it.
     */
    public boolean isWorkstationAssignedToPDA(long workstationID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            String sqlStatement
                    = "select md.mobiledevice_id "
                    + " from mobiledevice md "
                    + " where md.packingassistantworkstation_id = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
        return false;
    }
}
