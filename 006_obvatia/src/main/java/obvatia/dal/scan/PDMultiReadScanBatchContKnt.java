/*
 * Maps rows of the MULTIREADSCANBATCHCONTKNT table to MultiReadScanBatchContKnt objects and back
 * through JDBC, as a Spring repository built on PersistenceDelegate. The constructor puts the
 * statement texts into the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields.
 * create, store and loadInfo receive a statement that is already prepared and only bind parameters
 * and read results. getCollection and loadInfo read in the 17-column order of the select texts,
 * and createOrStore binds in the column order of the insert and update texts, so a column change
 * must be made in all of them together. Two aggregate queries report per-batch container counts;
 * methods that open their own statements use Transaction.getConnection() and pass failures to
 * ExceptionHandlerServer.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.MultiReadExceptionReason;
import obvatia.bl.scan.MultiReadScanBatchContKnt;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MultireadCountsDTO;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDMultiReadScanBatchContKnt extends PersistenceDelegate<MultiReadScanBatchContKnt> {
  
  /**
   * Each instance builds the SQL texts once and stores them in the inherited fields, before any
   * create, store or load call reads them.
   */
  public PDMultiReadScanBatchContKnt() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Starts from getSQLSelectAll, whose " where 0=0" lets the optional criteria text always be
   * joined with " AND ". Variables are bound only when getSQLWhere returned text. Each row becomes
   * one object, read by column position. If ExceptionHandlerServer.handle returns normally, the
   * caller gets null when the failure came before the list was created, or else the rows read so
   * far.
   */
  @Override
  public ArrayList<MultiReadScanBatchContKnt> getCollection(SelectionCriteria criteria)
  throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<MultiReadScanBatchContKnt> result = null;

    try
    {
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(criteria);
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null)
      {
        doBindVariables(stmt, criteria);
      }
      rs = stmt.executeQuery();
      // The fetch size only sets the starting capacity; the list grows as rows are added.
      result = new ArrayList<MultiReadScanBatchContKnt>(rs.getFetchSize());
  
      while (rs.next())
      {
        // The index restarts at 1 for each row, and each read advances it, so reads must follow
        // the select list order exactly.
        int index = 1;        
        long id = rs.getLong(index++);        
        MultiReadScanBatchContKnt multireadscanbatchcontents = new MultiReadScanBatchContKnt(id);
        multireadscanbatchcontents.setSubBatchNumber(rs.getInt(index++));  
        multireadscanbatchcontents.setIDCode(rs.getString(index++));
        
        // getLong yields 0 for SQL NULL, so wasNull is checked straight after each read to tell an
        // absent reference from id 0. wasNull reflects only the last column read, so no other read
        // may come between the two.
        long containerID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setContainer(null); else
        multireadscanbatchcontents.setContainer(new Container(containerID));
        
        long multiReadExceptionID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setMultiReadException(null); else
        multireadscanbatchcontents.setMultiReadException(new MultiReadExceptionReason(multiReadExceptionID));
        
        multireadscanbatchcontents.setScanTimestamp(rs.getTimestamp(index++));
        // Read without a null check, so a NULL user id is stored as 0.
        multireadscanbatchcontents.setSystemUserID(rs.getLong(index++));
        
        long distributionPointID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setDistributionPoint(null); else
        multireadscanbatchcontents.setDistributionPoint(new DistributionPoint(distributionPointID));
        
        long lastDistributionPointID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setLastDistributionPoint(null); else
        multireadscanbatchcontents.setLastDistributionPoint(new DistributionPoint(lastDistributionPointID));
        
        long businessUnitID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setBusinessUnit(null); else
        multireadscanbatchcontents.setBusinessUnit(new BusinessUnit(businessUnitID));
        
        long ownerBusinessUnitID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setOwnerBusinessUnit(null); else
        multireadscanbatchcontents.setOwnerBusinessUnit(new BusinessUnit(ownerBusinessUnitID));
        
        long ownerCustomerID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setOwnerCustomer(null); else
        multireadscanbatchcontents.setOwnerCustomer(new Customer(ownerCustomerID));
        
        long containerTypeID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setContainerType(null); else
        multireadscanbatchcontents.setContainerType(new ContainerType(containerTypeID));
        
        long stayID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setStay(null); else
        multireadscanbatchcontents.setStay(new Stay(stayID));
        
        // Read without a null check, so a NULL tare weight becomes 0.0.
        multireadscanbatchcontents.setTareWeight(rs.getDouble(index++));
        
        long containerScanID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setContainerScan(null); else
        multireadscanbatchcontents.setContainerScan(new ContainerScan(containerScanID));
        
        multireadscanbatchcontents.setSecondaryID(rs.getString(index++));
        result.add(multireadscanbatchcontents);
      }      
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } 
    finally 
    {
      try
      {
        // Closing has its own catch, so a failure while closing also goes through the handler
        // instead of escaping from finally.
        DbUtils.close(rs, stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return result;
  }  

  /**
   * Binds the object's ID to the single parameter of the LOAD statement and copies the first
   * returned row into the object passed in. When no row comes back it throws an SQLException with
   * empty message and state and vendor code 1403. Only the result set is closed here; the
   * statement is left to the caller.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, MultiReadScanBatchContKnt po) throws Exception {
    int index = 1;
    MultiReadScanBatchContKnt multireadscanbatchcontents = po;
    ResultSet rs = null;
    try {
      stmt.setLong(1, multireadscanbatchcontents.getID());
      rs = stmt.executeQuery();

      if (rs.next()) {
        index = 2; // the first column is skipped
        multireadscanbatchcontents.setSubBatchNumber(rs.getInt(index++));  
        multireadscanbatchcontents.setIDCode(rs.getString(index++));
        
        // Same null handling as getCollection: wasNull must follow each getLong directly.
        long containerID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setContainer(null); else
        multireadscanbatchcontents.setContainer(new Container(containerID));
        
        long multiReadExceptionID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setMultiReadException(null); else
        multireadscanbatchcontents.setMultiReadException(new MultiReadExceptionReason(multiReadExceptionID));
        
        multireadscanbatchcontents.setScanTimestamp(rs.getTimestamp(index++));
        multireadscanbatchcontents.setSystemUserID(rs.getLong(index++));
        
        long distributionPointID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setDistributionPoint(null); else
        multireadscanbatchcontents.setDistributionPoint(new DistributionPoint(distributionPointID));
        
        long lastDistributionPointID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setLastDistributionPoint(null); else
        multireadscanbatchcontents.setLastDistributionPoint(new DistributionPoint(lastDistributionPointID));
        
        long businessUnitID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setBusinessUnit(null); else
        multireadscanbatchcontents.setBusinessUnit(new BusinessUnit(businessUnitID));
        
        long ownerBusinessUnitID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setOwnerBusinessUnit(null); else
        multireadscanbatchcontents.setOwnerBusinessUnit(new BusinessUnit(ownerBusinessUnitID));
        
        long ownerCustomerID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setOwnerCustomer(null); else
        multireadscanbatchcontents.setOwnerCustomer(new Customer(ownerCustomerID));
        
        long containerTypeID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setContainerType(null); else
        multireadscanbatchcontents.setContainerType(new ContainerType(containerTypeID));
        
        long stayID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setStay(null); else
        multireadscanbatchcontents.setStay(new Stay(stayID));
        
        multireadscanbatchcontents.setTareWeight(rs.getDouble(index++));
        
        long containerScanID = rs.getLong(index++);
        if (rs.wasNull()) multireadscanbatchcontents.setContainerScan(null); else
        multireadscanbatchcontents.setContainerScan(new ContainerScan(containerScanID));
        
        multireadscanbatchcontents.setSecondaryID(rs.getString(index++));
      } else {
        throw new SQLException("", "", 1403);
      }
    } finally {
      DbUtils.close(rs);
    } 
  }

  /**
   * Binds 17 values in the insert and update column order, binding each absent optional reference
   * as a NUMERIC NULL. When storing, it also binds po.getID() after them. Only an update that
   * changes zero rows is treated as an error; an insert's row count is not checked.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    
    MultiReadScanBatchContKnt multireadscanbatchcontents = (MultiReadScanBatchContKnt) po;
    // getMultiReadScanBatch() is used without a null check, so an object without a batch fails
    // with a NullPointerException before anything is executed.
    stmt.setLong(index++, multireadscanbatchcontents.getMultiReadScanBatch().getID());
    stmt.setInt(index++, multireadscanbatchcontents.getSubBatchNumber());
    stmt.setString(index++, multireadscanbatchcontents.getIDCode());
    if (multireadscanbatchcontents.getContainer() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getContainer().getID());
    if (multireadscanbatchcontents.getMultiReadException() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getMultiReadException().getID());
    stmt.setTimestamp(index++, multireadscanbatchcontents.getScanTimestamp());
    // The user id comes from the caller's sysUserID argument, not from the object's own
    // SystemUserID.
    stmt.setLong(index++, sysUserID);
    if (multireadscanbatchcontents.getDistributionPoint() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getDistributionPoint().getID());
    if (multireadscanbatchcontents.getLastDistributionPoint() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getLastDistributionPoint().getID());
    if (multireadscanbatchcontents.getBusinessUnit() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getBusinessUnit().getID());
    if (multireadscanbatchcontents.getOwnerBusinessUnit() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getOwnerBusinessUnit().getID());
    if (multireadscanbatchcontents.getOwnerCustomer() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getOwnerCustomer().getID());
    if (multireadscanbatchcontents.getContainerType() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getContainerType().getID());
    if (multireadscanbatchcontents.getStay() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getStay().getID());
    stmt.setDouble(index++, multireadscanbatchcontents.getTareWeight());
    if (multireadscanbatchcontents.getContainerScan() == null) stmt.setNull(index++, Types.NUMERIC); else
    stmt.setLong(index++, multireadscanbatchcontents.getContainerScan().getID());
    stmt.setString(index++, multireadscanbatchcontents.getSecondaryID());
    
    // Binding happens only for store, so a create binds just the 17 column values.
    if (!createOperation) stmt.setLong(index++, po.getID());
 
    int rows = stmt.executeUpdate();
    // Throws the same code 1403 exception that loadInfo uses for a missing row.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", 1403);
    }

    return id;
  }  

  /**
   * Delegates to createOrStore with createOperation true.
   */
  @Override
  public long create(PreparedStatement stmt, MultiReadScanBatchContKnt po, long sysUserID)
      throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * Delegates to createOrStore with createOperation false, which adds the ID binding and the
   * zero-row check.
   */
  @Override
  public void store(PreparedStatement stmt, MultiReadScanBatchContKnt po, long sysUserID)
      throws Exception {
    createOrStore(stmt, po, sysUserID, false);
    
  }  
  
  /**
   * Counts the batch's rows that have a container and no exception reason, and returns that count
   * with the smallest IDCODE among them as the name. Example: three rows, one with an exception
   * and one without a container, give count 1. If handle returns normally after a failure, the
   * result is null.
   */
  public DTONumber getNoOfContainersScannedInOutscanPool(long multiScanBatchID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DTONumber dtoContainer = null;
    
    try {
      String sqlStatement = "select count(1) as NROFCONTAINERS, min(M.IDCODE) IDCODE\n" + 
                            "  from MULTIREADSCANBATCHCONTKNT M\n" + 
                            " where M.MULTIREADSCANBATCH_ID = ?\n" + 
                            "     and M.MULTIREADEXCEPTION_ID is null\n" + 
                            "   and M.CONTAINER_ID is not null";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, multiScanBatchID);
      rs = stmt.executeQuery();
      // An aggregate with no GROUP BY always returns one row. When nothing matches, the count is 0
      // and the IDCODE is NULL, so the name becomes null.
      rs.next();
      int idx = 1;
      dtoContainer = new DTONumber();
      dtoContainer.setNumber(rs.getInt(idx++));
      dtoContainer.setName(rs.getString(idx));
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Unlike getCollection, a failure while closing is not caught here.
      DbUtils.close(rs, stmt);
    }
    
    return dtoContainer;
  }
  
  /**
   * Lists the 17 columns in the order getCollection reads them. " where 0=0" is always true, so it
   * filters nothing and only anchors the appended " AND " criteria.
   */
  private static String getSQLSelectAll() {
    return " select MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, CONTAINER_ID, MULTIREADEXCEPTION_ID, SCANTIMESTAMP, SYSTEMUSER_ID, DISTRIBUTIONPOINT_ID, LASTDISTRIBPOINT_ID, BUSINESSUNIT_ID, OWNERBUSINESSUNIT_ID, OWNERCUSTOMER_ID, CONTAINERTYPE_ID, STAY_ID, TAREWEIGHT, CONTAINERSCAN_ID, SECONDARYID " 
         +" from MULTIREADSCANBATCHCONTKNT "
         +" where 0=0"; 
  }
  
  /**
   * Selects the same 17 columns as getSQLSelectAll, in the same order, so loadInfo's column
   * positions match those of getCollection.
   */
  private static String getSQLSelectOneRecord() {
    return " select MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, CONTAINER_ID, MULTIREADEXCEPTION_ID, SCANTIMESTAMP, SYSTEMUSER_ID, DISTRIBUTIONPOINT_ID, LASTDISTRIBPOINT_ID, BUSINESSUNIT_ID, OWNERBUSINESSUNIT_ID, OWNERCUSTOMER_ID, CONTAINERTYPE_ID, STAY_ID, TAREWEIGHT, CONTAINERSCAN_ID, SECONDARYID " 
    		 +" from MULTIREADSCANBATCHCONTKNT "
    		 +" where MULTIREADSCANBATCH_ID = ?";
  }  
 
  /**
   * The count passed to getParams equals the 17 listed columns and the 17 values createOrStore
   * binds before the ID.
   */
  private static String getSQLInsert() {
    return " insert into MULTIREADSCANBATCHCONTKNT " + 
           " (MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, CONTAINER_ID, MULTIREADEXCEPTION_ID, SCANTIMESTAMP, SYSTEMUSER_ID, DISTRIBUTIONPOINT_ID, LASTDISTRIBPOINT_ID, BUSINESSUNIT_ID, OWNERBUSINESSUNIT_ID, OWNERCUSTOMER_ID, CONTAINERTYPE_ID, STAY_ID, TAREWEIGHT, CONTAINERSCAN_ID, SECONDARYID) " +
           " values ( " + getParams(17) + " )";
  }
  
  private static String getSQLUpdate() {
    return " update MULTIREADSCANBATCHCONTKNT " + 
           " set  MULTIREADSCANBATCH_ID = ?, SUBBATCHNUMBER = ?, IDCODE = ?, CONTAINER_ID = ?, MULTIREADEXCEPTION_ID = ?, SCANTIMESTAMP = ?, SYSTEMUSER_ID = ?, DISTRIBUTIONPOINT_ID = ?, LASTDISTRIBPOINT_ID = ?, BUSINESSUNIT_ID = ?, OWNERBUSINESSUNIT_ID = ?, OWNERCUSTOMER_ID = ?, CONTAINERTYPE_ID = ?, STAY_ID = ?, TAREWEIGHT = ?, CONTAINERSCAN_ID = ?, SECONDARYID = ? " +
           " where null ";
  } 
  
  private static String getSQLDelete() {
    return " delete from MULTIREADSCANBATCHCONTKNT where null ";
  } 
  
  private static String getLockAndGetUpdateInfo() {
    return " select SYSTEMUSER_ID, TIMESTAMP from MULTIREADSCANBATCHCONTKNT where null for update ";
  }
  
  /**
   * APPROVED counts rows with a container and no exception reason. REJECTED counts every row with
   * an exception reason, container or not. Rows with neither count in neither sum. Example: rows
   * (container, no reason), (container, reason), (no container, reason) and (none, none) give
   * approved 1 and rejected 2. With no matching rows SUM is NULL, which getInt reads as 0.
   */
  public MultireadCountsDTO getCountsOfContainersTags(long multireadScanBatchID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Created before the try, so the method never returns null; after a handled failure the counts
    // keep the DTO's initial values.
    MultireadCountsDTO counts = new MultireadCountsDTO();
    
    try {
      String sqlStatement = "select sum(case\r\n" + 
                "             when MSBK.CONTAINER_ID is not null and MSBK.MULTIREADEXCEPTION_ID is null then 1 else 0\r\n" + 
                "           end) APPROVED,\r\n" + 
                "       sum(case\r\n" + 
                "             when MSBK.MULTIREADEXCEPTION_ID is not null then 1 else 0\r\n" + 
                "           end) REJECTED\r\n" + 
                "  from MULTIREADSCANBATCHCONTKNT MSBK\r\n" + 
                " where MSBK.MULTIREADSCANBATCH_ID = ?";
      // The same index binds the single parameter at position 1, then reads column 1 and, after
      // being incremented, column 2.
      int index = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index, multireadScanBatchID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        counts.setApprovedCount(rs.getInt(index++));
        counts.setRejectedCount(rs.getInt(index));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    
    return counts;
  }
}
