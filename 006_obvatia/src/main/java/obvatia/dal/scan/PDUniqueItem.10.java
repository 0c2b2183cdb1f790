package obvatia.dal.scan;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem>
{
  private PDLabelLayout pdLabelLayout;
  private PDRaggedItem pdRaggedItem;

  public boolean isRag(String IDCode) throws ServerArchipelException {
    return isRag(IDCode, -1);
  }
  
  public boolean isRag(String IDCode, long businessUnitID) throws ServerArchipelException{
    // With -1 the unit filter in getRagItemId is not applied, so the single-argument overload
    // looks across all business units.
    return getRagItemId(IDCode, businessUnitID)>-1;
  }
  
  public long getRagItemId(String idCode, long businessUnitID) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = Transaction.getConnection();
      String sqlStatement = "select RI.RAGGEDITEM_ID\n" +
                            "  from raggeditem ri\n" +
                            " where (ri.primaryid = ? or ri.secondaryid = ?)";
      // With a positive business unit the ragged item must belong to that unit, and the id code
      // must not be in use as a primary ID or secondary ID by any unique item of the same unit.
      // With -1 or 0 the id code alone is matched, in any unit.
      if (businessUnitID > 0)
        sqlStatement = sqlStatement + " and ri.businessunit_id = ?\n" +
                                      "   and (not exists (select 1\n" +
                                      "                  from uniqueitem ui\n" +
                                      "                 where ui.primaryid = ?\n" +
                                      "                   and ui.businessunit_id = ?) and not exists\n" +
                                      "        (select 1\n" +
                                      "           from secondaryuniqueitem sui\n" +
                                      "          where sui.secondaryid = ?\n" +
                                      "            and sui.businessunit_id = ?))";
      
      stmt = con.prepareStatement(sqlStatement);
      // The bind order must follow the placeholder order: two id codes, then unit, id code, unit,
      // id code, unit when the unit filter is appended. For an id code "X" and unit 7 that is X,
      // X, 7, X, 7, X, 7.
      int index = 1;
      stmt.setString(index++, idCode);
      stmt.setString(index++, idCode);
      if (businessUnitID > 0){
        stmt.setLong(index++, businessUnitID);
        stmt.setString(index++, idCode);
        stmt.setLong(index++, businessUnitID);
        stmt.setString(index++, idCode);
        stmt.setLong(index++, businessUnitID);
      }
      rs = stmt.executeQuery();
      // -1 means no matching ragged item; isRag relies on this, treating any id above -1 as a rag.
      // Errors also give -1, so a failing query reads as "not a rag".
      if (!rs.next())
        return -1;
      return rs.getLong(1);
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      return -1;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  public BusinessUnit getConnectedBU(String IDCode) throws ServerArchipelException {
    return getConnectedBU(IDCode, false);
  }

  public BusinessUnit getConnectedBU(String IDCode, boolean checkOnSecondaryID) throws ServerArchipelException {
    return getConnectedBU(IDCode, checkOnSecondaryID, false);
  }
  
  public BusinessUnit getConnectedBU(String IDCode, boolean checkOnSecondaryID, boolean isAMM) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = Transaction.getConnection();
      boolean failed = true;
      if (isAMM){
        // In AMM mode the id code is compared with the upper-cased remark, so the caller has to
        // pass it in upper case. min() always returns one row, holding NULL when nothing matches,
        // so rs.getLong gives 0 and a BusinessUnit with ID 0 comes back instead of null.
        stmt = con.prepareStatement(" select min(ui.businessunit_id) --+index(u XPKUNIQUEITEM) \n" +
                                    "  from uniqueitemfixedinfo uif, uniqueitem ui \n" +
                                    "  where uif.uniqueitem_id = ui.uniqueitem_id \n" +
                                    "  and Upper(uif.remark) = ? ");      
        
      }else if ( checkOnSecondaryID ){
        stmt = con.prepareStatement("select BUSINESSUNIT_ID from SECONDARYUNIQUEITEM  " +
                                     "where SECONDARYID = ? ");
      } else{
        stmt = con.prepareStatement("select BUSINESSUNIT_ID from UNIQUEITEM where PRIMARYID = ? ");
      }
      // Retries the query for as long as it fails with vendor error code 60; any other
      // SQLException is rethrown and ends in the outer handler, which returns null. There is no
      // retry limit.
      while ( failed ) {
        try {
          stmt.setString(1, IDCode);
          rs = stmt.executeQuery();
          failed = false;
        } catch ( SQLException e ) {
          if ( e.getErrorCode() == 60 ) {
            //Retry
          } else {
            failed = false;
            throw e;
          }
        }
      }
      // No row means the id code is unknown, and null is returned; errors return null too.
      if ( !rs.next() ) {
        return null;
      }
      BusinessUnit bu = new BusinessUnit(rs.getLong(1));
      genericLoadInfo(bu);
      return bu;
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public void changeUniqueItemIDCode(long id, String newIDCode, boolean isPrimary) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;

    try {
      con = Transaction.getConnection();
      String sqlStatement = "";
      if ( isPrimary ) {
        sqlStatement = "UPDATE UNIQUEITEM SET PRIMARYID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                       " WHERE UNIQUEITEM_ID = ? ";
      } else {
        sqlStatement = "UPDATE SECONDARYUNIQUEITEM SET SECONDARYID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                       " WHERE UNIQUEITEM_ID = ? ";
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, newIDCode);
      stmt.setLong(2, this.getSysUserID());
      stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(4, id);
      stmt.execute();
      // A secondary ID may sit on only one item, so after it moves onto this unique item, any
      // ragged item that still holds it has it cleared.
      if ( !isPrimary ) {
        long ragID = pdRaggedItem.getRaggedItemIDbySecondaryIDIfExists(newIDCode);
        if ( ragID > 0 ) {
          //Clear the secondary ID on the ragged item that holds it
          DbUtils.close(stmt);
          sqlStatement = "update raggeditem r set r.secondaryid = ? where r.raggeditem_id = ?\n";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setNull(1, Types.NUMERIC);
          stmt.setLong(2, ragID);
          stmt.executeUpdate();
        }
      }
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      return;
    } finally {
      DbUtils.close(stmt);
    }
  }

  public void loadSecondaryIDInfo(UniqueItem uniqueItem) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = Transaction.getConnection();
      stmt = con.prepareStatement("SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE UNIQUEITEM_ID = ?");
      stmt.setLong(1, uniqueItem.getID());
      rs = stmt.executeQuery();
      // The item keeps its current secondary ID when no row exists; only the first row is used.
      if ( rs.next() ) {
        String secondaryID = rs.getString(1);
        uniqueItem.setSecondaryID(secondaryID);
      }
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      return;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Return the uniqueitem_id or the raggeditem_id of an idcode and a businessunit_id
   * @param idCode
   * @param businessUnitID
   * @return the uniqueitem_id or the raggeditem_id, 0 if none is found
   */
  public long getUniqueItemLinkID(String idCode, long businessUnitID)throws Exception{
    // Exceptions are not handled here and reach the caller, unlike the other methods. The unique
    // item is looked up first, so when an id code matches in both tables the unique item id wins.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs      = null;
    
    try {
      String sqlStatement = "select uniqueitem_id " +
                            "from uniqueitem " +
                            "where uniqueitem.primaryid = ? and uniqueitem.businessunit_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, idCode);
      stmt.setLong(2, businessUnitID);
      rs = stmt.executeQuery();
      
      if ( rs.next() ) 
        return rs.getLong(1);
      else {
        // Only the statement is closed; the first result set is replaced without an explicit
        // close.
        stmt.close();
        sqlStatement = "select raggeditem_id " +
                       "from raggeditem " +
                       "where raggeditem.primaryid = ? and raggeditem.businessunit_id = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setString(1, idCode);
        stmt.setLong(2, businessUnitID);
        rs = stmt.executeQuery();
        if (!rs.next() ){
          return 0;  
        }else{
          return rs.getLong(1);
        }
        
      }
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  public LabelLayout getConfiguredLabelLayout (long customerID, long wearerFunctionID, long plpcId, int labelType) throws ServerArchipelException {
    
    //1 = code label, 2 = name label
    if(labelType!=1 && labelType!=2)
      return null;
    
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs      = null;
    LabelLayout labelLayout = null;

    try {
      con = Transaction.getConnection();
      String sqlStatement = "";
      int index;
      
      // Lookup order is wearer function, then product list per customer, then customer, then the
      // default. Each level is used only when its id is positive and a layout is linked. For
      // example, a wearer function of 0 with plpcId 12 starts at the product list.
      if (wearerFunctionID > 0 ) {
        sqlStatement = " select D.LABELLAYOUT_ID, D.CODE, D.DESCRIPTION "+
                       "  from WEARERFUNCTION A, LABELLAYOUT D " +
                       " WHERE A.WEARERFUNCTION_ID = ? AND ";
        if(labelType == 1)
          sqlStatement += " D.LABELLAYOUT_ID = A.CODELABELLAYOUT_ID ";
        else
          sqlStatement += " D.LABELLAYOUT_ID = A.NAMELABELLAYOUT_ID ";
        
        stmt = con.prepareStatement(sqlStatement); 
        stmt.setLong(1, wearerFunctionID);
        rs = stmt.executeQuery();

        if ( rs.next() ) {
          index = 1;
          labelLayout = new LabelLayout(rs.getLong(index++));
          labelLayout.setCode(rs.getString(index++));
          labelLayout.setDescription(rs.getString(index++));
          return labelLayout;
        }
      }
                     
      if (plpcId > 0 ) {
        sqlStatement = " select LL.LABELLAYOUT_ID, LL.CODE, LL.DESCRIPTION "+
                       "  from PRODUCTLISTPERCUSTOMER PLPC, LABELLAYOUT LL " +
                       " WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID = ? AND ";
        if(labelType == 1)
          sqlStatement += " LL.LABELLAYOUT_ID = PLPC.CODELABELLAYOUT_ID ";
        else
          sqlStatement += " LL.LABELLAYOUT_ID = PLPC.NAMELABELLAYOUT_ID ";
        
        // The result set and statement of the wearer function lookup are closed before the
        // variables are reused.
        DbUtils.close(rs, stmt);
        
        stmt = con.prepareStatement(sqlStatement); 
        stmt.setLong(1, plpcId);
        rs = stmt.executeQuery();

        if ( rs.next() ) {
          index = 1;
          labelLayout = new LabelLayout(rs.getLong(index++));
          labelLayout.setCode(rs.getString(index++));
          labelLayout.setDescription(rs.getString(index++));
          return labelLayout;
        }
      }
      
      sqlStatement = "select D.LABELLAYOUT_ID, D.CODE, D.DESCRIPTION "+
                     " from CUSTOMER A, LABELLAYOUT D "+
                     "where A.CUSTOMER_ID = ? AND ";
      
      if (labelType == 1)
        sqlStatement += " D.LABELLAYOUT_ID = A.CODELABELLAYOUT_ID ";
      else
        sqlStatement += " D.LABELLAYOUT_ID = A.NAMELABELLAYOUT_ID ";
      
     
      DbUtils.close(rs, stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();

      if ( rs.next() ) {
        index = 1;
        labelLayout = new LabelLayout(rs.getLong(index++));
        labelLayout.setCode(rs.getString(index++));
        labelLayout.setDescription(rs.getString(index++));
        return labelLayout;
      } else {
        //No label layout associated to the customer. 
        if (labelType == 1)
          return pdLabelLayout.getDefaultLabelLayout(1);
        else
          return null;  //No default label layout for names
      }
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Add a secondary ID for the session BU.
   * @param id
   * @param newIDCode
   * @param primaryID
   * @return true if the secondary ID already existed for the BU
   */
  public boolean addSecondaryID(long id, String newIDCode, String primaryID ) throws ServerArchipelException{
    // Requires a session with a current business unit.
    return addSecondaryID(id, newIDCode, primaryID, getSession().getCurrentBusinessUnit().getID() );
  }
  
  /**
   * Add a secondary ID for the given BU if it does not exist yet, clear it on
   * any ragged item that holds it and set it on the transactions of the primary ID.
   * @return true if the secondary ID already existed for the BU
   */
  public boolean addSecondaryID(long id, String newIDCode, String primaryID, long buID ) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean existsSecondaryID = false;

    try {
      con = Transaction.getConnection();
      String sqlStatement = "SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE secondaryid = ? and BUSINESSUNIT_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, newIDCode);
      stmt.setLong(2, buID);
      rs = stmt.executeQuery();
      existsSecondaryID = rs.next();

      // The insert is skipped when the secondary ID already exists for the unit or when id is not
      // positive. The ragged item and transaction updates below still run in both cases.
      if (!existsSecondaryID && id > 0) {
        DbUtils.close(stmt);
        sqlStatement = " insert into SECONDARYUNIQUEITEM (UNIQUEITEM_ID, BUSINESSUNIT_ID, SECONDARYID, SYSTEMUSER_ID, TIMESTAMP) values ( ?, ?, ?, ?, ?) ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, id);
        stmt.setLong(2, buID);
        stmt.setString(3, newIDCode);
        stmt.setLong(4, this.getSysUserID());
        stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
      }
      // The ragged item lookup is by secondary ID alone, across all units.
      long ragID = pdRaggedItem.getRaggedItemIDbySecondaryIDIfExists(newIDCode);
      if ( ragID > 0 ) {
        DbUtils.close(stmt);
        sqlStatement = "update raggeditem r set r.secondaryid = ? where r.raggeditem_id = ?\n";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setNull(1, Types.NUMERIC);
        stmt.setLong(2, ragID);
        stmt.executeUpdate();
      }
      // Every transaction with this primary ID gets the new secondary ID, whatever its business
      // unit.
      if ( primaryID != null ) {
        DbUtils.close(stmt);
        sqlStatement = "update gdtransaction gdt set gdt.secondaryid = ? where gdt.primaryid = ?\n";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setString(1, newIDCode);
        stmt.setString(2, primaryID);
        stmt.executeUpdate();
      }
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      // On error the value found so far is returned, so false can also mean the check itself
      // failed.
      return existsSecondaryID;
    } finally {
      DbUtils.close(stmt);
    }
    
    return existsSecondaryID;
  }

  public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = Transaction.getConnection();
      String sqlStatement = "";
      if (primary) {
        sqlStatement = "SELECT PRIMARYID FROM UNIQUEITEM WHERE UNIQUEITEM_ID = ? ";
      } else {
        sqlStatement = "SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE UNIQUEITEM_ID = ? ";
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      rs = stmt.executeQuery();

      if ( !rs.next() )
        return null;
      
      return rs.getString(1);
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  /**
   * Return an <code>ArrayList</code> with all primary or secondary IDs 
   * corresponding to the id in the list
   * @param IDs
   * @param primary
   * @return the IDs found, null if IDs is null or on error
   * @throws ServerArchipelException
   */
  public ArrayList getPrimaryOrSecondaryID(Set IDs, boolean primary) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList codes = new ArrayList();

    try {
      // A null set gives null, while an empty set goes on to build a condition for zero ids.
      if ( IDs == null )
        return null;
      con = Transaction.getConnection();
      String sqlStatement = "";
      String condition =  prepareConditionsForSqlInSplitted("uniqueitem_id", IDs.size());
      if (primary) {
        sqlStatement = "SELECT PRIMARYID FROM UNIQUEITEM WHERE " + condition;
      } else {
        sqlStatement = "SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE " + condition;
      }
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The set must hold Long values; any other type fails the cast, and the error returns null.
      // Result rows carry no link to their ids and may come in any order.
      for ( Object id : IDs ) {
        stmt.setLong(idx++, (Long) id);
      }
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        codes.add(rs.getString(1));
      }
      return codes;
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public ArrayList getRepairPointers(long uniqueItemID, long flagID) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = Transaction.getConnection();
      String sqlStatement = "select RP.SEQUENCENUMBER, RP.XCOORDINATE, RP.YCOORDINATE, " +
                            "RP.FRONT, RP.REPAIRICON, RP.SYSTEMUSER_ID, " +
                            "RP.TIMESTAMP, RP.REPAIRTYPE_ID, RT.CODE, RP.XPERCENTAGE, RP.YPERCENTAGE " +
                            "from REPAIRPOINTER RP LEFT OUTER JOIN REPAIRTYPE RT ON RP.REPAIRTYPE_ID = RT.REPAIRTYPE_ID " +
                            "where RP.UNIQUEITEM_ID = ? and RP.FLAG_ID = ? " +
                            "order by RP.SEQUENCENUMBER";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uniqueItemID);
      stmt.setLong(2, flagID);
      rs = stmt.executeQuery();

      // The fetch size is only a capacity hint; the list grows as rows are read.
      ArrayList al = new ArrayList(rs.getFetchSize());
      RepairPointerInfo rp;
      long repairTypeID;
      int index = 1;
      while ( rs.next() ) {
        index = 1;
        rp = new RepairPointerInfo(rs.getLong(index++));
        rp.setXCoordinate(rs.getInt(index++));
        rp.setYCoordinate(rs.getInt(index++));
        rp.setFront("Y".equals(rs.getString(index++)));
        rp.setRepairIconID(rs.getInt(index++));
        rp.setSystemUserID(rs.getLong(index++));
        rp.setTimestamp(rs.getTimestamp(index++));
        // The repair type id is read before the code column; wasNull tells whether the outer join
        // found a type.
        repairTypeID = rs.getLong(index++);
        if ( !rs.wasNull() ) {
          rp.setRepairType(new RepairType(repairTypeID));
          rp.getRepairType().setCode(rs.getString(index++));
          genericLoadInfo(rp.getRepairType());
        } else{
          // The code column is skipped so the percentage columns keep their positions.
          index++;
        }
        rp.setXPercentage(rs.getInt(index++));
        rp.setYPercentage(rs.getInt(index++));
        al.add(rp);
      }
      return al;
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Works like <code> updateRepairPointers(long uniqueItemID, long flagID, ArrayList repairPointers, ArrayList repairPointersForDelete)</code>
   */
  public void updateRepairPointers(long uniqueItemID, long flagID, ArrayList repairPointers) throws ServerArchipelException {
    updateRepairPointers(uniqueItemID, flagID, repairPointers, null);
  }
  
  /**
   * repairPointersForDelete is used only when repairPointers is null or empty
   * @param uniqueItemID
   * @param flagID
   * @param repairPointers
   * @param repairPointersForDelete
   * @throws ServerArchipelException
   */
  public void updateRepairPointers(long uniqueItemID, long flagID, ArrayList repairPointers, ArrayList repairPointersForDelete) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;

    try {
      con = Transaction.getConnection();
      //New repair pointers replace all the existing ones of the product.
      String sqlStatement = "delete from REPAIRPOINTER where UNIQUEITEM_ID = ? and FLAG_ID = ? ";
      // A non-empty list replaces every pointer for this item and flag. An empty or null list
      // leaves them in place unless specific pointers are given for deletion.
      if ( repairPointers != null && !repairPointers.isEmpty() ) {
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, uniqueItemID);
        stmt.setLong(2, flagID);
        stmt.executeUpdate();
        stmt.close();
      } else if ( repairPointersForDelete != null && !repairPointersForDelete.isEmpty() ) {
        //delete only the repairpointers indicated without delete all the repairpointes
        sqlStatement += " and SEQUENCENUMBER = ?";
        RepairHistory rh;
        Iterator it = repairPointersForDelete.iterator();
        while ( it.hasNext() ) {
          rh = (RepairHistory)it.next();
          stmt = con.prepareStatement(sqlStatement);
          // The item id is taken from each history entry rather than from uniqueItemID, so entries
          // can delete pointers of other items.
          stmt.setLong(1, rh.getUniqueItem().getID());
          stmt.setLong(2, flagID);
          stmt.setInt(3, rh.getSequenceNumber());
          stmt.executeUpdate();
          stmt.close();
        }
        repairPointersForDelete = null;
      }
      //If repairPointer == null don't create any repairPointer for the product.
      if ( repairPointers == null )
        return;
      //RepairHistory entries are not inserted as repair pointers
      if ( !repairPointers.isEmpty() && repairPointers.get(0) instanceof RepairHistory )
        return;
      
      Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
      sqlStatement = "insert into REPAIRPOINTER(UNIQUEITEM_ID, FLAG_ID, SEQUENCENUMBER," +
                     " XCOORDINATE, YCOORDINATE, FRONT, REPAIRICON, SYSTEMUSER_ID," +
                     " TIMESTAMP,REPAIRTYPE_ID, XPERCENTAGE, YPERCENTAGE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
      stmt = con.prepareStatement(sqlStatement);
      RepairPointerInfo rp;
      Iterator it = repairPointers.iterator();
      // Sequence numbers restart at 1 and are written back into each pointer as its ID, so callers
      // see the stored numbers.
      int sequence = 1;
      while ( it.hasNext() ) {
        rp = (RepairPointerInfo)it.next();
        rp.setID(sequence);
        sequence++;
        stmt.setLong(1, uniqueItemID);
        stmt.setLong(2, flagID);
        stmt.setLong(3, rp.getID());
        stmt.setInt(4, rp.getXCoordinate());
        stmt.setInt(5, rp.getYCoordinate());
        stmt.setString(6, rp.isFront() ? "Y" : "N");
        // With a repair type, its default icon is stored instead of the pointer's own icon.
        if ( rp.getRepairType() != null )
          stmt.setInt(7, rp.getRepairType().getDefaultFor());
        else
          stmt.setInt(7, rp.getRepairIconID());
        stmt.setLong(8, this.getSysUserID());
        stmt.setTimestamp(9, timestamp);
        if ( rp.getRepairType() != null )
          stmt.setLong(10, rp.getRepairType().getID());
        else
          stmt.setNull(10, Types.NUMERIC);
        stmt.setInt(11, rp.getXPercentage());
        stmt.setInt(12, rp.getYPercentage());
        stmt.executeUpdate();
      }
    } catch ( Exception ex ) {
      ExceptionHandlerServer.handle(ex);
      return;
    } finally {
      DbUtils.close(stmt);
    }
  }
}
