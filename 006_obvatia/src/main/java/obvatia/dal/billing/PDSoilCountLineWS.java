/*
 * Maps SoilCountLineWS entities, which hold per-workstation counts under a SoilCountLine, to and
 * from the SOILCOUNTLINEWS table. The constructor gives the insert, update and delete SQL to the
 * PDPOChild base and sets its LOAD and LOCK_AND_GET_UPD_INFO queries. The create and store methods
 * go through createOrStore, whose parameter order must follow those SQL strings.
 * getSoilCountLineWS finds the row for a line and workstation pair and loads its non-conformity
 * children through genericLoadAll. saveCounts updates only the keypad and abused counts. Each
 * database method uses the connection from Transaction, sends exceptions to ExceptionHandlerServer
 * and closes resources in finally.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCountLine;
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
public class PDSoilCountLineWS extends PDPOChild<SoilCountLineWS>
{

  /**
   * The SQL strings come from static helpers because they are needed before the superclass
   * constructor runs. The single-row and locking selects are assigned to inherited fields after
   * super returns.
   */
  public PDSoilCountLineWS()
  {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Returns one entity per row whose SOILCOUNTLINE_ID equals parentID. The list is created before
   * the try, so a query with no rows yields an empty list. The order follows the database, since
   * the select has no order by.
   */
  @Override
  public ArrayList<SoilCountLineWS> loadAll(long parentID) throws ServerArchipelException
  {
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<SoilCountLineWS> al = new ArrayList<>();

    try
    {
      String loadAll = getSQLSelectAll();
      stmtLoadAll = Transaction.getConnection().prepareStatement(loadAll);
      stmtLoadAll.setLong(1, parentID);

      rs = stmtLoadAll.executeQuery();

      while (rs.next())
      {
        // The index restarts at 1 for each row, and the reads follow getSQLSelectAll's eleven
        // columns in order. The SoilCountLine and Workstation objects hold only their IDs, and no
        // child non-conformities are loaded here.
        int index = 1;
        SoilCountLineWS soilCountLineWS = new SoilCountLineWS(rs.getLong(index++));
        soilCountLineWS.setSoilcountLine(new SoilCountLine(rs.getLong(index++)));
        soilCountLineWS.setWorkstation(new Workstation(rs.getLong(index++)));
        soilCountLineWS.setCountConverted(rs.getInt(index++)); // COUNTCONVERTED
        soilCountLineWS.setCountKeyPad(rs.getInt(index++)); // COUNTKEYPAD
        soilCountLineWS.setCountLightFrame(rs.getInt(index++)); // COUNTLIGHTFRAME
        soilCountLineWS.setCountAbused(rs.getInt(index++)); // COUNTABUSED
        soilCountLineWS.setCreationUserID(rs.getLong(index++)); // Creation USER ID/Timestamp
        soilCountLineWS.setCreationTimestamp(rs.getTimestamp(index++));
        soilCountLineWS.setSystemUserID(rs.getLong(index++)); // System USER ID/Timestamp of last update
        soilCountLineWS.setTimestamp(rs.getTimestamp(index));
        
        al.add(soilCountLineWS);

      }   // while soilCountLineWS
    } // try 
    catch (Exception e)
    {
      // Any exception goes to the handler, and finally still closes the result set and statement.
      ExceptionHandlerServer.handle(e);
    } finally // For closing results set and the statement
    {
      DbUtils.close(rs, stmtLoadAll);
    }

    return al;
  }  // loadAll

  /**
   * Fills the given entity in place from the row matching its ID. When no row matches, an
   * SQLException with vendor code 1403 is thrown, and the catch sends it to the same handler.
   */
  @Override
  public void load(SoilCountLineWS soilCountLineWS)
          throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement = getSQLSelectOneRecord();       // SQL INSTRUCTION

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // After this bind the index is 2, so the reads below start at column 2, SOILCOUNTLINE_ID,
      // and skip the ID that the caller already set.
      stmt.setLong(index++, soilCountLineWS.getID());       // ID of soilCountLineWS
      rs = stmt.executeQuery();

      if (rs.next())
      {
        // ID was set at caller method
        soilCountLineWS.setSoilcountLine(new SoilCountLine(rs.getLong(index++))); // SoilCountLine ID
        soilCountLineWS.setWorkstation(new Workstation(rs.getLong(index++))); // Workstation ID
        soilCountLineWS.setCountConverted(rs.getInt(index++)); // COUNTCONVERTED
        soilCountLineWS.setCountKeyPad(rs.getInt(index++)); // COUNTKEYPAD
        soilCountLineWS.setCountLightFrame(rs.getInt(index++)); // COUNTLIGHTFRAME
        soilCountLineWS.setCountAbused(rs.getInt(index++)); // COUNTABUSED
        soilCountLineWS.setCreationUserID(rs.getLong(index++)); // Creation USER ID/Timestamp
        soilCountLineWS.setCreationTimestamp(rs.getTimestamp(index++));
        soilCountLineWS.setSystemUserID(rs.getLong(index++)); // System USER ID/Timestamp of last update
        soilCountLineWS.setTimestamp(rs.getTimestamp(index));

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
   * Shared body of create and store. On create it binds 11 parameters in insert order: the new ID,
   * parent, workstation, four counts, creation user, creation time, system user and time. On
   * update it binds those 10 values without the ID and then the ID as parameter 11. It returns the
   * new ID on create and 0 on update.
   */
  public long createOrStore(PreparedStatement stmt, 
                            long             parentID, 
                            SoilCountLineWS         soilCountLineWS, 
                            long             sysUserID,
                            boolean          createOperation) throws SQLException
  {
    long id = 0;
    int index = 1;

    if (createOperation)
    {
      try
      {
        // The new ID is taken before binding. A failure here is rewrapped as an SQLException that
        // carries the resource-bundle message and the original cause.
        id = getTableNextID("SOILCOUNTLINEWS");
      }
      catch (Exception ex)
      {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }

      soilCountLineWS.setID(id);
      stmt.setLong(index++, soilCountLineWS.getID());        // ID 

      // Set Creation UserID/Timestamp
      soilCountLineWS.setCreationUserID(sysUserID);
      // The creation audit values are set on the entity only on create. On update, the values the
      // entity already holds are written back.
      soilCountLineWS.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));

    } // create
    
    // The parent column gets parentID, not the ID of the entity's own SoilCountLine reference. The
    // index here is 2 on create and 1 on update.
    stmt.setLong(index++, parentID);  // SoilCountLine ID
    stmt.setLong(index++, soilCountLineWS.getWorkstation().getID()); // Workstation ID
    stmt.setInt(index++, soilCountLineWS.getCountConverted()); // COUNTCONVERTED
    stmt.setInt(index++, soilCountLineWS.getCountKeyPad()); // COUNTKEYPAD
    stmt.setInt(index++, soilCountLineWS.getCountLightFrame()); // COUNTLIGHTFRAME
    stmt.setInt(index++, soilCountLineWS.getCountAbused()); // COUNTABUSED
    
    // Creation UserID/Timestamp
    stmt.setLong(index++, soilCountLineWS.getCreationUserID());
    stmt.setTimestamp(index++, soilCountLineWS.getCreationTimestamp());

    // SystemUserID/Timestamp of last update
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

    // On update the ID fills the where-clause placeholder after the ten set columns.
    if (!createOperation)
    {
      stmt.setLong(index, soilCountLineWS.getID());            // ID of soilCountLineWS
    }
    int rows = stmt.executeUpdate();

    // An update that changes no rows is reported as not found. A create does not check the row
    // count.
    if ((!createOperation) && (rows == 0))
    {
      throw new SQLException("", "", 1403);
    }
    
    return id;
  }        // createOrStore 

  @Override
  public long create(PreparedStatement stmt, 
                     long             parentID, 
                     SoilCountLineWS         soilCountLineWS, 
                     long             sysUserID) throws SQLException
  {
    return  createOrStore(stmt, parentID, soilCountLineWS, sysUserID, true);
  }        // create 

  @Override
  public void store(PreparedStatement stmt,
                    long             parentID, 
                    SoilCountLineWS         soilCountLineWS, 
                    long             sysUserID) throws SQLException
  {
    createOrStore(stmt, parentID, soilCountLineWS, sysUserID, false);
  }        // store 

  /**
   * Returns the owning SoilCountLine ID, which is the key that loadAll filters on.
   */
  @Override
  public long getParentID(PersistentObject po)
  {
    SoilCountLineWS soilCountLineWS = (SoilCountLineWS) po;
    return soilCountLineWS.getSoilCountLine().getID();
  }  // getParentID

  @Override
  public String getErrorMessage(PersistentObject po)
  {
    SoilCountLineWS soilCountLineWS = (SoilCountLineWS) po;
    return soilCountLineWS.toString();
  }

  /**
   * The column order here and in getSQLSelectOneRecord must stay aligned with the positional reads
   * in loadAll and load.
   */
  private static String getSQLSelectAll()
  {
    return " select SOILCOUNTLINEWS_ID, SOILCOUNTLINE_ID, WORKSTATION_ID, COUNTCONVERTED, COUNTKEYPAD, COUNTLIGHTFRAME, "
            + "COUNTABUSED, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP "
            + " from SOILCOUNTLINEWS "
            + " where SOILCOUNTLINE_ID = ? ";
  }  // getSQLSelectAll

  private static String getSQLSelectOneRecord()
  {
    return " select SOILCOUNTLINEWS_ID, SOILCOUNTLINE_ID, WORKSTATION_ID, COUNTCONVERTED, COUNTKEYPAD, "
            + "COUNTLIGHTFRAME, COUNTABUSED, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP "
            + " from SOILCOUNTLINEWS "
            + " where SOILCOUNTLINEWS_ID = ?";
  }    // getSQLSelectOneRecord

  /**
   * The count given to getParams must equal the eleven listed columns and the eleven values that
   * createOrStore binds on create.
   */
  private static String getSQLInsert()
  {
    return " insert into SOILCOUNTLINEWS " +
            " (SOILCOUNTLINEWS_ID, SOILCOUNTLINE_ID, WORKSTATION_ID, COUNTCONVERTED, COUNTKEYPAD, "
            + "COUNTLIGHTFRAME, COUNTABUSED, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP ) " +
            " values ( " + getParams(11) + " )"; // TotalParamsAvailable
  }

  /**
   * Ten set columns come before the where ID, matching the update binding order in createOrStore.
   */
  private static String getSQLUpdate()
  {
    return " update SOILCOUNTLINEWS " +
            " set " +
            " SOILCOUNTLINE_ID = ?, WORKSTATION_ID = ?, COUNTCONVERTED = ?, COUNTKEYPAD = ?, "
            + "COUNTLIGHTFRAME = ?, COUNTABUSED = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, "
            + "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
            " where SOILCOUNTLINEWS_ID = ? ";             // ID
  }

  private static String getSQLDelete()
  {
    return " delete from SOILCOUNTLINEWS " 
            + " where SOILCOUNTLINEWS_ID = ? "
            ;
  }

  /**
   * Reads the last-update user and time and, through for update, locks the row until the
   * transaction ends.
   */
  private static String getLockAndGetUpdateInfo()
  {
    return " select SYSTEMUSER_ID, TIMESTAMP " 
            + "     from SOILCOUNTLINEWS "
            + "     where SOILCOUNTLINEWS_ID = ?"
            + " for update "; // ID
  }

  /**
   * Given SoilCountLine ID and WS ID, if already exists, return the record that matches this IDs
   */
  public SoilCountLineWS getSoilCountLineWS(long soilCountLineID, 
                                            long workstationID) throws ServerArchipelException
  {
    // Returns null when no row has this line and workstation pair. When rows do match, only the
    // first one returned is used.
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement 
              =     "     select SCL.SOILCOUNTLINEWS_ID,\n" +
                    "            SCL.COUNTCONVERTED,\n" +
                    "            SCL.COUNTKEYPAD,\n" +
                    "            SCL.COUNTLIGHTFRAME,\n" +
                    "            SCL.COUNTABUSED,\n" +
                    "            SCL.CREATIONUSER_ID,\n" +
                    "            SCL.CREATIONTIMESTAMP,\n" +
                    "            SCL.SYSTEMUSER_ID,\n" +
                    "            SCL.TIMESTAMP\n" +
                    "       from SOILCOUNTLINEWS SCL\n" +
                    "      where SCL.SOILCOUNTLINE_ID = ?\n" +
                    "        and SCL.WORKSTATION_ID = ?\n";

      // The select has no SOILCOUNTLINE_ID or WORKSTATION_ID column, so the entity returned here
      // does not get line or workstation references.
      int index = 1;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, soilCountLineID);       // ID of soilCountLine
      stmt.setLong(index  , workstationID);
      
      rs = stmt.executeQuery();

      if (rs.next())
      {
        // The index is reset because it was left at 2 after binding the two parameters. Reading
        // begins with the ID in column 1.
        index = 1;
        SoilCountLineWS soilCountLineWS = new SoilCountLineWS(rs.getLong(index++));

        soilCountLineWS.setCountConverted(rs.getInt(index++));
        soilCountLineWS.setCountKeyPad(rs.getInt(index++));
        soilCountLineWS.setCountLightFrame(rs.getInt(index++));
        soilCountLineWS.setCountAbused(rs.getInt(index++));

        soilCountLineWS.setCreationUserID(rs.getLong(index++));
        soilCountLineWS.setCreationTimestamp(rs.getTimestamp(index++));

        soilCountLineWS.setSystemUserID(rs.getLong(index++));
        soilCountLineWS.setTimestamp(rs.getTimestamp(index));

        // Whatever ID is found in SoilCountLine, then get all Non-Conf
        soilCountLineWS.setSoilCountLineNonConfList(
                genericLoadAll(
                                  soilCountLineWS.getID(), 
                                  SoilCountLineNonConf.class));
        
        // The found ID is passed as the parent ID for SoilCountLineNonConf. This is the
        // SOILCOUNTLINEWS_ID key that PDSoilCountLineNonConf.loadAll filters on.
        return soilCountLineWS;
      }   // if rs.next()
      else
      {
        return null;
      }
    } // try 
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally // For closing results set and the statement
    {
      DbUtils.close(rs, stmt);
    }
    
    // Reached only when an exception was handled and the handler returned. The caller then gets
    // null, the same as for no match.
    return null;
  }  

/**
 * Writes the keypad and abused counts and stamps the last-update user and time. The converted and
 * light-frame counts, the parent and the creation audit columns are left unchanged.
 */
public void saveCounts(long soilCountLineWSID,  int countKeyPad, int countAbused) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    try
    {
      String sqlStatement 
              =     "     update SOILCOUNTLINEWS\n" +
                    "        set COUNTKEYPAD = ?, COUNTABUSED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
                    "      where SOILCOUNTLINEWS_ID = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setInt (index++, countKeyPad);
      stmt.setInt (index++, countAbused);
      
      // System User ID/Timestamp of last update
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      
      // WHERE
      stmt.setLong(index, soilCountLineWSID);

      // The affected-row count is not inspected, unlike createOrStore on update.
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
