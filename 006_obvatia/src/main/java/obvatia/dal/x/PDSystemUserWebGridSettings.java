/*
 * Reads and writes SYSTEMUSERWEBGRIDSETTINGS rows, each holding a COMPONENT key, a text VALUE and
 * the owning SYSTEMUSER_ID, as SystemUserWebGridSettings objects. The constructor fills the
 * inherited CREATE, STORE, REMOVE and LOAD statements from the private SQL builders. create, store
 * and loadInfo bind parameters onto statements built from those strings, so the placeholder order
 * in each builder must match the binding order. The other query methods open their own statements
 * on Transaction.getConnection(), pass any SQLException to ExceptionHandlerServer, and close
 * through DbUtils in finally. A component's rows can be seeded from DEFAULTWEBGRIDSETTINGS for all
 * active users or for one user, then overwritten for all active users.
 */
package obvatia.dal.x;

import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * <p>
 * Persistence Delegate class - loads/stores data from SYSTEMUSERWEBGRIDSETTINGS table
 * </p>
 */
@Repository
public class PDSystemUserWebGridSettings extends PersistenceDelegate<SystemUserWebGridSettings> {

  /**
   * The four SQL strings are built once per instance; both LOAD and REMOVE take
   * SYSTEMUSERWEBGRIDSETTINGS_ID as their only parameter.
   */
  public PDSystemUserWebGridSettings() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = "delete from SYSTEMUSERWEBGRIDSETTINGS where SYSTEMUSERWEBGRIDSETTINGS_ID = ?";
    LOAD = getSQLSelectOneRecord();
  }

  @Override
  public ArrayList<SystemUserWebGridSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<SystemUserWebGridSettings> al = null;
    try {
      String sqlStatement = getSQLSelectAll();
      // A null filter means no criteria, so no AND clause is added and no variable is bound;
      // getSQLSelectAll ends in "where 0=0", so appending " AND ..." always gives valid SQL.
      final String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        // After the increment index is 2, so the reads below take columns 2, 3 and 4, while column
        // 1 was already read as the ID.
        int index = 1;
        index++;
        SystemUserWebGridSettings systemUserWebGridSettings = new SystemUserWebGridSettings(id);
        // The select lists ID, COMPONENT, VALUE, SYSTEMUSER_ID, and these calls read them in that
        // order; keep them in step with getSQLSelectAll when
        // changing either.
        systemUserWebGridSettings.setComponent(rs.getString(index++));
        systemUserWebGridSettings.setValue(rs.getString(index++));
        systemUserWebGridSettings.setSystemUserID(rs.getLong(index++));
        al.add(systemUserWebGridSettings);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, SystemUserWebGridSettings systemUserWebGridSettings) throws Exception {
    int index = 1;
    ResultSet rs = null;
    try {
      // Binding the ID advances index to 2, which is then reused for the result columns:
      // getString(2) is COMPONENT, getString(3) is VALUE and getLong(4) is SYSTEMUSER_ID, matching
      // getSQLSelectOneRecord.
      stmt.setLong(index++, systemUserWebGridSettings.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // When no row has this ID, an SQLException with error code 1403 is raised; createOrStore
        // raises the same code when an update touches no row.
        throw new SQLException("", "", 1403);
      } else {
        systemUserWebGridSettings.setComponent(rs.getString(index++));
        systemUserWebGridSettings.setValue(rs.getString(index++));
        systemUserWebGridSettings.setSystemUserID(rs.getLong(index));
      }
    } finally {
      if (rs != null)
        rs.close();
    }
  }

  @Override
  public void loadDetails(SystemUserWebGridSettings systemUserWebGridSettings) throws ServerArchipelException {

  }

  /**
   * On create it binds the ID at 1, then COMPONENT, VALUE and sysUserID at 2 to 4, as in
   * getSQLInsert. On store it binds COMPONENT, VALUE and SYSTEMUSER_ID at 1 to 3 and the ID at 4
   * in the where clause, as in getSQLUpdate. The owner is taken from sysUserID, not from the
   * object. Returns the new ID on create and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, SystemUserWebGridSettings systemUserWebGridSettings, long sysUserID,
      boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    if (createOperation) {
      try {
        // The new ID is written into the object before binding, so the caller's object carries its
        // key after the insert.
        id = getTableNextID(Transaction.getConnection(), "SYSTEMUSERWEBGRIDSETTINGS");
      } catch (SQLException ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }
      systemUserWebGridSettings.setID(id);
      stmt.setLong(1, systemUserWebGridSettings.getID());
      index++;
    }
    stmt.setString(index++, systemUserWebGridSettings.getComponent());
    stmt.setString(index++, systemUserWebGridSettings.getValue());
    stmt.setLong(index++, sysUserID);
    if(!createOperation) {
      stmt.setLong(index, systemUserWebGridSettings.getID());
    }
    int rows = stmt.executeUpdate();
    // Zero affected rows on update means no row had that ID, and this is reported with the same
    // error code as a failed load.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", 1403);
    }
    return id;
  }

  public SystemUserWebGridSettings findGridSettingsBySystemUserAndPage(long systemUserID, String component)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The column order here (ID, SYSTEMUSER_ID, COMPONENT, VALUE) differs from getSQLSelectAll,
    // and the reads below follow it. Only the first matching row is returned; the result is null
    // when nothing matches or when a handled SQLException lets the method continue.
    String sql = " select SUGS.SYSTEMUSERWEBGRIDSETTINGS_ID, SUGS.SYSTEMUSER_ID, SUGS.COMPONENT, SUGS.VALUE \n"
        + " from SYSTEMUSERWEBGRIDSETTINGS SUGS, SYSTEMUSER SU \n"
        + " where SUGS.SYSTEMUSER_ID = ? and SUGS.COMPONENT = ? ";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, systemUserID);
      stmt.setString(2, component);
      rs = stmt.executeQuery();
      int index = 1;
      if (rs.next()) {
        SystemUserWebGridSettings sugs = new SystemUserWebGridSettings();
        sugs.setID(rs.getLong(index++));
        sugs.setSystemUserID(rs.getLong(index++));
        sugs.setComponent(rs.getString(index++));
        sugs.setValue(rs.getString(index));
        return sugs;
      } else
        return null;
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  public void updateGridSettingsForAllUsers(String component, String value) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // Only existing rows of active users change; users with no row for the component gain none
    // here.
    String sql = " update SYSTEMUSERWEBGRIDSETTINGS set VALUE = ? \n"
        + " where COMPONENT = ? and SYSTEMUSER_ID in (select SYSTEMUSER_ID from SYSTEMUSER where ACTIVE = 'Y') ";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setString(1, value);
      stmt.setString(2, component);
      stmt.executeQuery();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public void insertGridSettingsFromDefault(String component) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // Adds one row for each active user that has no row yet for the component, copying COMPONENT
    // and VALUE from DEFAULTWEBGRIDSETTINGS and taking IDs from the sequence instead of
    // getTableNextID. Users who already have a row keep their value.
    String sql = " insert into SYSTEMUSERWEBGRIDSETTINGS \n"
        + " (SYSTEMUSERWEBGRIDSETTINGS_ID, COMPONENT, VALUE, SYSTEMUSER_ID) \n"
        + " select SEQ_SYSTEMUSERWEBGRIDSETTINGS.nextval, DWGS.COMPONENT, DWGS.VALUE, SU.SYSTEMUSER_ID \n "
        + " from DEFAULTWEBGRIDSETTINGS DWGS, SYSTEMUSER SU \n " + " where SU.ACTIVE = 'Y' and DWGS.COMPONENT = ? and \n"
        + "\tSU.SYSTEMUSER_ID not in (select SUWGS.SYSTEMUSER_ID from SYSTEMUSERWEBGRIDSETTINGS SUWGS "
        + "where SUWGS.COMPONENT = DWGS.COMPONENT) ";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setString(1, component);
      stmt.executeQuery();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public void insertGridSettingsFromDefaultForSysUser(long systemUserID, String component)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // The user ID is bound twice: at 1 as the inserted SYSTEMUSER_ID and at 3 in the not exists
    // check, so a user who already has a row for the component gets no new one.
    String sql = " insert into SYSTEMUSERWEBGRIDSETTINGS \n"
        + " (SYSTEMUSERWEBGRIDSETTINGS_ID, COMPONENT, VALUE, SYSTEMUSER_ID) \n"
        + " select SEQ_SYSTEMUSERWEBGRIDSETTINGS.nextval, DWGS.COMPONENT, DWGS.VALUE, ? \n "
        + " from DEFAULTWEBGRIDSETTINGS DWGS \n " + " where DWGS.COMPONENT = ? and not exists \n"
        + " (select SUWGS.SYSTEMUSER_ID from SYSTEMUSERWEBGRIDSETTINGS SUWGS where SUWGS.COMPONENT = DWGS.COMPONENT "
        + "and SUWGS.SYSTEMUSER_ID = ?)";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, systemUserID);
      stmt.setString(2, component);
      stmt.setLong(3, systemUserID);
      stmt.executeQuery();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public long create(final PreparedStatement stmt, SystemUserWebGridSettings systemUserWebGridSettings, final long sysUserID)
      throws Exception {
    return createOrStore(stmt, systemUserWebGridSettings, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, SystemUserWebGridSettings systemUserWebGridSettings, final long sysUserID)
      throws Exception {
    createOrStore(stmt, systemUserWebGridSettings, sysUserID, false);
  }

  private static String getSQLSelectAll() {
    return " select SYSTEMUSERWEBGRIDSETTINGS_ID, COMPONENT, VALUE, SYSTEMUSER_ID " + " from SYSTEMUSERWEBGRIDSETTINGS "
        + " where 0=0";
  }

  private static String getSQLSelectOneRecord() {
    return " select SYSTEMUSERWEBGRIDSETTINGS_ID, COMPONENT, VALUE, SYSTEMUSER_ID " + " from SYSTEMUSERWEBGRIDSETTINGS "
        + " where SYSTEMUSERWEBGRIDSETTINGS_ID = ? ";
  }

  private static String getSQLInsert() {
    // getParams(4) supplies the placeholders for the four listed columns, which createOrStore
    // binds in that order.
    return " insert into SYSTEMUSERWEBGRIDSETTINGS "
        + " (SYSTEMUSERWEBGRIDSETTINGS_ID, COMPONENT, VALUE, SYSTEMUSER_ID ) " + " values ( " + getParams(4) + " )";
  }

  private static String getSQLUpdate() {
    return " update SYSTEMUSERWEBGRIDSETTINGS " + " set "
        + " COMPONENT = ?, VALUE = ?, SYSTEMUSER_ID = ? "
        + " where SYSTEMUSERWEBGRIDSETTINGS_ID = ? ";
  }


}
