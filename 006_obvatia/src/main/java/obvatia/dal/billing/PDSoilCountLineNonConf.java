/*
 * Maps SoilCountLineNonConf entities to and from the SOILCOUNTLINENONCONF table, where each row
 * belongs to a SoilCountLineWS row through SOILCOUNTLINEWS_ID. The constructor gives the insert,
 * update and delete SQL to the PDPOChild base and sets its LOAD and LOCK_AND_GET_UPD_INFO queries.
 * The create and store methods receive a prepared statement from their caller, and both go through
 * createOrStore. Its binding order must follow the column order of those SQL strings. The read and
 * save methods take their connection from Transaction and send any exception to
 * ExceptionHandlerServer. Each closes its statement and result set in finally. saveRejects is a
 * narrower update that writes only the quantity and the audit columns.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RejectReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.entities.billing.SoilCountLineNonConf;
import obvatia.entities.billing.SoilCountLineWS;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDSoilCountLineNonConf extends PDPOChild<SoilCountLineNonConf>
{

  /**
   * Builds the SQL strings through static helpers, because they are needed before the superclass
   * constructor runs. The insert, update and delete strings go to the superclass; the single-row
   * select and the locking select are assigned to inherited fields afterwards.
   */
  public PDSoilCountLineNonConf()
  {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Returns one entity per row whose SOILCOUNTLINEWS_ID equals parentID. The select has no order
   * by, so the list follows whatever order the database returns.
   */
  @Override
  public ArrayList<SoilCountLineNonConf> loadAll(long parentID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<SoilCountLineNonConf> al = null;

    try
    {
      String loadAll = getSQLSelectAll();
      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, parentID);

      rs = stmtLoadAll.executeQuery();

      al = new ArrayList<>();

      while (rs.next())
      {
        // The index restarts at 1 for each row, so the getters must follow the column order of
        // getSQLSelectAll exactly. The SoilCountLineWS and RejectReason objects are built holding
        // only their IDs.
        int index = 1;
        SoilCountLineNonConf soilCountLineNonConf
                = new SoilCountLineNonConf(
                        rs.getLong(index++) // SoilCountLineNonConf ID
                );
        
        soilCountLineNonConf.setSoilCountLineWS(
                new SoilCountLineWS(rs.getLong(index++))); // SoilCountLineWS ID
        soilCountLineNonConf.setRejectReason(new RejectReason(rs.getLong(index++))); // RejectReason ID
        soilCountLineNonConf.setQuantity(rs.getInt(index++)); // Quantity
        soilCountLineNonConf.setCreationUserID(rs.getLong(index++)); // CreationUserID
        soilCountLineNonConf.setCreationTimestamp(rs.getTimestamp(index++)); // CreationTimestamp
        soilCountLineNonConf.setSystemUserID(rs.getLong(index++)); // SystemUserID
        soilCountLineNonConf.setTimestamp(rs.getTimestamp(index)); // Timestamp

        // Passes the ID-only RejectReason and its class to the inherited genericLoad helper. This
        // is done once per row.
        genericLoad(soilCountLineNonConf.getRejectReason(), RejectReason.class);

        al.add(soilCountLineNonConf);

      }   // while soilCountLineNonConf
    } // try 
    catch (Exception e)
    {
      // Any exception from preparing, executing or reading goes to the handler, and finally still
      // closes the result set and statement.
      ExceptionHandlerServer.handle(e);
    } finally // For closing results set and the statement
    {
      DbUtils.close(rs, stmtLoadAll);
    }

    return al;
  }  // loadAll

  /**
   * Fills the given entity in place, using the ID it already carries. When no row matches, an
   * SQLException with vendor code 1403 is thrown, and the catch below sends it to the same
   * handler.
   */
  @Override
  public void load(SoilCountLineNonConf soilCountLineNonConf)
          throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {

      // LOAD SQL INSTRUCTION
      String sqlStatement = getSQLSelectOneRecord();       // SQL INSTRUCTION
      int index = 1;
      stmt = con.prepareStatement(sqlStatement);
      // After this bind the index is 2, so reading starts at column 2 and skips the ID column that
      // the caller already set.
      stmt.setLong(index++, soilCountLineNonConf.getID());            // ID of soilCountLineNonConf
      rs = stmt.executeQuery();

      if (rs.next())
      {
        // ID set on calling method

        soilCountLineNonConf.setSoilCountLineWS(new SoilCountLineWS(rs.getLong(index++))); // SoilCountLineWS ID
        soilCountLineNonConf.setRejectReason(new RejectReason(rs.getLong(index++))); // RejectReason ID
        soilCountLineNonConf.setQuantity(rs.getInt(index++)); // Quantity
        soilCountLineNonConf.setCreationUserID(rs.getLong(index++)); // CreationUserID
        soilCountLineNonConf.setCreationTimestamp(rs.getTimestamp(index++)); // CreationTimestamp
        soilCountLineNonConf.setSystemUserID(rs.getLong(index++)); // SystemUserID
        soilCountLineNonConf.setTimestamp(rs.getTimestamp(index)); // Timestamp

        // Unlike loadAll, this path uses genericLoadInfo for the reject reason.
        genericLoadInfo(soilCountLineNonConf.getRejectReason(), RejectReason.class);

      }   // if rs.next()
      else
      {
        throw new SQLException("", "", 1403);
      }
    } // try 
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally // For closing results set and the statement
    {
      DbUtils.close(rs, stmt);
    }
  }  // load

  /**
   * Binds and runs either the insert or the update. On create it takes a new ID and binds 8
   * parameters in insert order: ID, parent, reject reason, quantity, creation user, creation time,
   * system user, time. On update it binds the 7 set columns and then the ID as parameter 8. It
   * returns the new ID on create and 0 on update.
   */
  public long createOrStore(PreparedStatement stmt, 
                            long             parentID, 
                            SoilCountLineNonConf    soilCountLineNonConf, 
                            long             sysUserID,
                            boolean          createOperation) throws SQLException
  {
    long id = 0;
    int index = 1;

    if (createOperation)
    {
      try
      {
        // The new ID is obtained before anything is bound. A failure here becomes an SQLException
        // that carries the localized message from the resource bundle.
        id = getTableNextID("SOILCOUNTLINENONCONF");
      }
      catch (Exception ex)
      {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }

      soilCountLineNonConf.setID(id);
      stmt.setLong(index++, soilCountLineNonConf.getID());        // ID 

      // Set Creation UserID/Timestamp
      soilCountLineNonConf.setCreationUserID(sysUserID);
      // The creation user and time are stamped on the entity only on create. On update, the values
      // already held by the entity are written back unchanged.
      soilCountLineNonConf.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));

    } // create
    
    // The index here is 2 on create and 1 on update. This is what lets one sequence of binds serve
    // both statements.
    stmt.setLong(index++, parentID); // Parent SoilCountLineWS_ID
    stmt.setLong(index++, soilCountLineNonConf.getRejectReason().getID());
    stmt.setInt(index++, soilCountLineNonConf.getQuantity());
    
    // Creation UserID/Timestamp
    stmt.setLong(index++, soilCountLineNonConf.getCreationUserID());
    stmt.setTimestamp(index++, soilCountLineNonConf.getCreationTimestamp());

    // SystemUserID/Timestamp of last update
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

    // On update the ID fills the last placeholder, the one in the where clause.
    if (!createOperation)
    {
      stmt.setLong(index, soilCountLineNonConf.getID());            // ID of soilCountLineNonConf
    }
    int rows = stmt.executeUpdate();

    // An update that touches no rows is reported as not found. The insert's row count is not
    // checked.
    if ((!createOperation) && (rows == 0))
    {
      throw new SQLException("", "", 1403);
    }
    
    return id;
  }        // createOrStore 

  @Override
  public long create(PreparedStatement stmt, 
                     long             parentID, 
                     SoilCountLineNonConf    soilCountLineNonConf, 
                     long             sysUserID) throws SQLException
  {
    return  createOrStore(stmt, parentID, soilCountLineNonConf, sysUserID, true);
  }        // create 

  @Override
  public void store(PreparedStatement stmt,
                    long             parentID, 
                    SoilCountLineNonConf    soilCountLineNonConf, 
                    long             sysUserID) throws SQLException
  {
    createOrStore(stmt, parentID, soilCountLineNonConf, sysUserID, false);
  }        // store 

  /**
   * Returns the ID of the owning SoilCountLineWS, which is the same key that loadAll filters on.
   */
  @Override
  public long getParentID(PersistentObject po)
  {
    SoilCountLineNonConf soilCountLineNonConf = (SoilCountLineNonConf)po;
    return soilCountLineNonConf.getSoilCountLineWS().getID();
  }  // getParentID

  @Override
  public String getErrorMessage(PersistentObject po)
  {
    SoilCountLineNonConf soilcountlinenonconf = (SoilCountLineNonConf)po;
    return soilcountlinenonconf.toString();
  }

  /**
   * This shares its column list and order with getSQLSelectOneRecord, and both loadAll and load
   * read by that position.
   */
  private static String getSQLSelectAll()
  {
    return " select SOILCOUNTLINENONCONF_ID, SOILCOUNTLINEWS_ID, REJECTREASON_ID, QUANTITY, "
            + "CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP "
            + " from SOILCOUNTLINENONCONF "
            + " where SOILCOUNTLINEWS_ID = ? ";
  }  // getSQLSelectAll

  private static String getSQLSelectOneRecord()
  {
    return " select SOILCOUNTLINENONCONF_ID, SOILCOUNTLINEWS_ID, REJECTREASON_ID, QUANTITY, "
            + "CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP "
            + " from SOILCOUNTLINENONCONF "
            + " where SOILCOUNTLINENONCONF_ID = ? ";
  }    // getSQLSelectOneRecord

  /**
   * The count given to getParams has to equal the eight listed columns and the eight values that
   * createOrStore binds on create.
   */
  private static String getSQLInsert()
  {
    return " insert into SOILCOUNTLINENONCONF " +
            " (SOILCOUNTLINENONCONF_ID, SOILCOUNTLINEWS_ID, REJECTREASON_ID, QUANTITY, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP ) " +
            " values ( " + getParams(8) + " )"; // TotalParamsAvailable
  }

  /**
   * Seven set columns come before the where ID, which matches the update binding in createOrStore.
   */
  private static String getSQLUpdate()
  {
    return " update SOILCOUNTLINENONCONF " +
            " set " +
            " SOILCOUNTLINEWS_ID = ?, REJECTREASON_ID = ?, QUANTITY = ?, CREATIONUSER_ID = ?, "
            + "CREATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
            " where SOILCOUNTLINENONCONF_ID = ? ";             // ID
  }

  private static String getSQLDelete()
  {
    return " delete from SOILCOUNTLINENONCONF where SOILCOUNTLINENONCONF_ID = ? "
            ;
  }

  /**
   * Reads the last-update user and time and, through for update, locks the row for the rest of the
   * transaction.
   */
  private static String getLockAndGetUpdateInfo()
  {
    return " select SYSTEMUSER_ID, TIMESTAMP from SOILCOUNTLINENONCONF where SOILCOUNTLINENONCONF_ID = ? for update "; // ID
  }
/**
 * Writes only QUANTITY together with the last-update user and time. The parent, the reject reason
 * and the creation audit columns are left as they are.
 */
public void saveRejects(SoilCountLineNonConf lineNonConf) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    try
    {
      String sqlStatement 
              =     "     update SOILCOUNTLINENONCONF\n" +
                    "        set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
                    "      where SOILCOUNTLINENONCONF_ID = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setInt(index++, lineNonConf.getQuantity());
      
      // System User ID/Timestamp of last update
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      
      // WHERE
      stmt.setLong(index, lineNonConf.getID());

      // The affected-row count is not inspected here.
      stmt.executeUpdate();
    } // try 
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);

    } finally // For closing statement
    {
      DbUtils.close(stmt);
    }  
  }

}
