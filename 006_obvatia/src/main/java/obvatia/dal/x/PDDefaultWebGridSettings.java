/*
 * Stores default web grid settings in DEFAULTWEBGRIDSETTINGS, one component name and its value per
 * row, plus the system user and time of the change. The private bind helper writes the four non-ID
 * columns from a given index and returns the next one, so create puts the ID before them and store
 * puts it after. loadInfo and the static read share SELECT's column order. findGridSettingsByPage
 * returns only the ID of a component's settings.
 */
package obvatia.dal.x;

import obvatia.bl.applicationaccess.webX.DefaultWebGridSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The grid settings every web client user starts with, per component.
 */
@Repository
public class PDDefaultWebGridSettings extends PersistenceDelegate<DefaultWebGridSettings> {

    /**
     * Column order shared by LOAD and read(): ID first, then COMPONENT, VALUE, SYSTEMUSER_ID,
     * TIMESTAMP.
     */
    private static final String SELECT = "select DEFAULTWEBGRIDSETTINGS_ID, COMPONENT, VALUE, SYSTEMUSER_ID, TIMESTAMP from DEFAULTWEBGRIDSETTINGS";

    public PDDefaultWebGridSettings() {
        // The ID takes placeholder 1 and the four columns that bind writes take 2 to 5.
        CREATE = "insert into DEFAULTWEBGRIDSETTINGS (DEFAULTWEBGRIDSETTINGS_ID, COMPONENT, VALUE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        STORE = "update DEFAULTWEBGRIDSETTINGS set COMPONENT = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEFAULTWEBGRIDSETTINGS_ID = ?";
        LOAD = SELECT + " where DEFAULTWEBGRIDSETTINGS_ID = ?";
        REMOVE = "delete from DEFAULTWEBGRIDSETTINGS where DEFAULTWEBGRIDSETTINGS_ID = ?";
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DefaultWebGridSettings obj) throws Exception {
        stmt.setLong(1, obj.getID());
        // Both the result set and the statement are closed in the finally block, whether or not a
        // row is found.
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Reads a row of SELECT into the object.
     */
    static void read(ResultSet rs, DefaultWebGridSettings obj) throws SQLException {
        // Starts at 2 to skip the ID column of SELECT, since the object already holds its ID; the
        // row passed in must have SELECT's shape.
        int index = 2;
        obj.setComponent(rs.getString(index++));
        obj.setValue(rs.getString(index++));
        obj.setSystemUserID(rs.getLong(index++));
        // index is not advanced after the last column, since nothing follows it.
        obj.setTimestamp(rs.getTimestamp(index));
    }

    @Override
    public void loadDetails(DefaultWebGridSettings obj) throws ServerArchipelException {
    }

    @Override
    public long create(PreparedStatement stmt, DefaultWebGridSettings obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "DEFAULTWEBGRIDSETTINGS");
        obj.setID(id);
        stmt.setLong(1, id);
        // Starting at 2 leaves placeholder 1 for the ID bound just above.
        bind(stmt, obj, sysUserID, 2);
        stmt.executeUpdate();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DefaultWebGridSettings obj, long sysUserID) throws Exception {
        // bind fills placeholders 1 to 4 and returns 5, the placeholder of the ID in the where
        // clause of STORE.
        stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    private static int bind(PreparedStatement stmt, DefaultWebGridSettings obj, long sysUserID, int index) throws SQLException {
        stmt.setString(index++, obj.getComponent());
        stmt.setString(index++, obj.getValue());
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is always the current time, never the object's own timestamp.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    /**
     * The ID of the default settings of the component, -1 when there are none.
     */
    public long findGridSettingsByPage(String component) throws ServerArchipelException {
        return SqlRunner.firstLong("select DEFAULTWEBGRIDSETTINGS_ID from DEFAULTWEBGRIDSETTINGS where COMPONENT = ?", -1, component);
    }

}
