/*
 * Persists batches in the BATCH table and answers the batch queries built around them. It loads
 * single rows or filtered lists with joined customer, colour, day, route and scan-count data, and
 * writes inserts and updates through one shared binding routine. It also picks free batch numbers
 * per business unit, year and week. The constructor hands its SQL strings to the
 * PersistenceDelegate base, whose create, store, remove and loadInfo call back into the overridden
 * hooks here. Settings and modules from systemSettingsAndModulesMgr steer numbering,
 * finishing-method filtering and RDN status, and most SQL errors go to ExceptionHandlerServer
 * while an empty, zero or null result is returned.
 */
package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PresortBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.pwb.DTODelayedBatch;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean for Batch persistence. Every query uses the connection from
 * Transaction.getConnection(), so all calls made while handling one request share the same
 * transaction, and updates made earlier in it are visible to later queries.
 */
@Repository
public class PDBatch
  extends PersistenceDelegate<Batch>
{


  /**
   * Used only by loadDetails, which replaces the bare customer reference of a batch with the
   * customer's minimal information.
   */
  private PDCustomer pdCustomer;
  /**
   * Used by getRDNStatus for the packing note statuses when a batch has no presort batches.
   */
  private PDClientDeliveryNote pdClientDeliveryNote;
  /**
   * Used after a batch is created, when the USEFMPERBATCH setting is above zero, to add the
   * batch's finishing-method rows.
   */
  private PDBatchFinishingMethod pdBatchFinishingMethod;
  /**
   * Source of the company short name that getNextAvailableBatchNumber compares with
   * CustomerCode.CBD to pick its numbering rules.
   */
  private DatabaseSettingsCache databaseSettingsCache;
  /**
   * Source of the integer settings BATCHNUMBERING and USEFMPERBATCH and of the RESIDENTDELNOTE and
   * SORTINGCABINET module checks used across this class.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  
  

  /**
   * Builds the SQL strings once, for the base class to run. The parameter order that createOrStore
   * binds must match the column order of getSQLInsert and getSQLUpdate, and
   * loadInfo(PreparedStatement, Batch) reads columns in the order of getSQLSelectOneRecord.
   */
  public PDBatch()
  {
    this.CREATE = getSQLInsert();
    this.STORE = getSQLUpdate();
    this.REMOVE = getSQLDelete();
    this.LOAD = getSQLSelectOneRecord();
    this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }
  
  
  /**
   * Runs before a batch row is deleted. It reads the batch's stored master link and, when that
   * link points to a different batch, removes the master as well. For example, deleting batch 12
   * whose BULKMASTERBATCH_ID is 10 first calls remove(10). A batch with no master, or one whose
   * master is itself, leaves other rows untouched.
   */
  @Override
  protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
  {
    // The batch is loaded first, so its master link is read from the database.
    Batch batch = new Batch(id);
    // This goes through the overriding loadInfo(Batch), so the batch's delivery-note count is also
    // queried, although only the master link is used here.
    loadInfo(batch);
    
    // A batch with no master link needs nothing extra removed.
    if (batch.getBulkMasterBatch() == null)
    {
      return;
    }
    
    // if master batch is found and is different than the batch at hand than the original batch is part of a master
    if (batch.getBulkMasterBatch().getID() != id)
    {
      // remove the master batch
      remove(batch.getBulkMasterBatch().getID());
    }
  }
  
  

  /**
   * Returns every batch matching the criteria, using the wide select from getSQLSelectAll. Each
   * row is mapped column by column, so the reading order below must stay in step with that select.
   * A special condition named batchForPresortCustomer is taken out of the criteria and turned into
   * a hand-written status and customer clause with its own parameters, bound after the generic
   * ones.
   */
  @Override
  public ArrayList<Batch> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    // The module check is done once, before the loop, so that each row triggers the extra RDN
    // status queries only when the module is present.
    boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Batch> al = null;
    try
    {
      String sqlStatement = getSQLSelectAll();
      // Removing the condition keeps getSQLWhere and doBindVariables from treating it as a normal
      // column filter. Its value must be a Long customer ID, otherwise the cast below fails.
      SelectionCriteria.ConditionObject co = sc == null ? null : sc.getAndRemoveCondition("batchForPresortCustomer");
      long customerID = -1;
      if (co != null)
      {
        customerID = (Long) co.getValue();
      }
      String sqlWhere = getSQLWhere(sc);
      // With a customer, the list keeps batches in status 0 whose customer is empty or equal to
      // it, plus batches in status 1 linked to it. For customer 42 the five extra parameters are
      // bound as 0, 42, 42, 1, 42.
      if (customerID > 0)
      {
        sqlWhere = (sqlWhere == null ? "" : sqlWhere + " AND ") + " ((A.STATUS = ? AND NVL(A.CUSTOMER_LINK_ID, ?) = ?)\n" + 
            	"       OR\n" + 
            	"       (A.STATUS = ? AND A.CUSTOMER_LINK_ID = ?)) ";
      }
      // getSQLSelectAll ends in "where 0 = 0", so any further condition can be joined with AND.
      sqlStatement = sqlStatement.concat(sqlWhere != null ? " AND " + sqlWhere : "");
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null)
      {
        doBindVariables(stmt, sc);
      }
      // The customer parameters follow the criteria parameters. With two remaining conditions, the
      // first customer parameter goes to position 3.
      int idx = sc == null ? 1 : sc.getNoConditions() + 1;
      if (customerID > 0)
      {
        stmt.setInt(idx++, 0);
        stmt.setLong(idx++, customerID);
        stmt.setLong(idx++, customerID);
        stmt.setInt(idx++, 1);
        stmt.setLong(idx++, customerID);
      }
      rs = stmt.executeQuery();
      // The fetch size only sets the starting capacity of the list; the list grows as rows are
      // added.
      al = new ArrayList<Batch>(rs.getFetchSize());
      while (rs.next())
      {
        int index = 1;

        Batch batch = new Batch(rs.getLong(index++));
        long businessUnitID = rs.getLong(index++);
        // wasNull separates a NULL foreign key from the ID 0 that getLong returns for it, so a
        // missing business unit stays null instead of becoming an object with ID 0.
        if (rs.wasNull())
        {
          batch.setBusinessUnit(null);
        }
        else
        {
          batch.setBusinessUnit(new BusinessUnit(businessUnitID));
        }
        batch.setYear(rs.getInt(index++));
        batch.setWeek(rs.getInt(index++));
        batch.setBatchNumber(rs.getLong(index++));
        batch.setBatchCode(rs.getString(index++));
        long dayID = rs.getLong(index++);
        if (rs.wasNull())
        {
          batch.setDay(null);
        }
        else
        {
          batch.setDay(new Day(dayID));
        }
        batch.setBatchDate(rs.getDate(index++));
        batch.setOrigin(rs.getInt(index++));
        batch.setStatus(rs.getInt(index++));
        // Flags are stored as "Y"/"N"; any other value, including NULL, reads as false.
        batch.setExtrahandling("Y".equals(rs.getString(index++)));
        long bulkMasterBatchID = rs.getLong(index++);
        if (rs.wasNull())
        {
          batch.setBulkMasterBatch(null);
        }
        else
        {
          batch.setBulkMasterBatch(new Batch(bulkMasterBatchID));
        }
        batch.setClosingDate(rs.getDate(index++));
        long closingUserID = rs.getLong(index++);
        if (rs.wasNull())
        {
          batch.setClosingUser(null);
        }
        else
        {
          batch.setClosingUser(new SysUserProfile(closingUserID));
        }
        long customerLinkID = rs.getLong(index++);
        if (rs.wasNull())
        {
          batch.setCustomer(null);
        }
        else
        {
          batch.setCustomer(new Customer(customerLinkID));
        }
        long batchColorID = rs.getLong(index++);
        if (rs.wasNull())
        {
          batch.setBatchColor(null);
        }
        else
        {
          batch.setBatchColor(new BatchColor(batchColorID));
        }
        batch.setSystemUserID(rs.getLong(index++));
        batch.setTimestamp(rs.getTimestamp(index++));
        long employeeID = rs.getLong(index++);
        if (!rs.wasNull())
        {
          batch.setEmployee(new Employee(employeeID));
        }
        else
        {
          batch.setEmployee(null);
        }
        long routeID = rs.getLong(index++);
        if (!rs.wasNull())
        {
          batch.setRoute(new Route(routeID));
        }
        else
        {
          batch.setRoute(null);
        }
        batch.setCreationTimestamp(rs.getTimestamp(index++));
        // customer fields
        if (batch.getCustomer() != null)
        {
          batch.getCustomer().setName(rs.getString(index++));
          batch.getCustomer().setNumber(rs.getLong(index++));
        }
        else
        {
          index++;
          index++;
        }
        // batch color fields
        batch.getBatchColor().setBatchColorNumber(rs.getInt(index++));
        batch.getBatchColor().setDescription(rs.getString(index++));
        // day number
        batch.getDay().setDayNumber(rs.getByte(index++));
        // The description comes from the getCFsDescriptionSubSelect column and the code from the
        // day_desc subselect. Both are read for the session's current language, whose ID is
        // written into the select text.
        batch.getDay().addDescription(
                                      new DescriptionObject('X', getSession()
                                          .getCurrentLanguage(), rs.getString(index++)));
        batch.getDay()
            .addCode(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
        // Closing user
        if (batch.getClosingUser() != null)
        {
          // Name comes from SYSTEMUSER.USERNAME, joined on CLOSINGUSER_ID.
          batch.getClosingUser().setName(rs.getString(index++));
        }
        else
        {
          index++;
        }
        // Employee
        if (batch.getEmployee() != null)
        {
          batch.getEmployee().setName(rs.getString(index++));
        }
        else
        {
          index++;
        }
        if (batch.getRoute() != null)
        {
          batch.getRoute().setDescription(rs.getString(index++));
        }
        else
        {
          index++;
        }
        // The master's batch number comes from the self-join on BATCH A2. Only the ID and number
        // are filled in, not the rest of the master.
        if (batch.getBulkMasterBatch() != null)
        {
          batch.getBulkMasterBatch().setBatchNumber(rs.getLong(index++));
        }
        else
        {
          index++;
        }
        batch.setDirectInvoiceTimestamp(rs.getTimestamp(index++));
        batch.setDeliveryDate(rs.getDate(index++));
        batch.setSequenceNumber(rs.getInt(index++));
        batch.setRemark(rs.getString(index++));
        batch.setInfection("Y".equals(rs.getString(index++)));
        // The next three values come from subselects on CLIENTDELIVERYNOTE: total notes, distinct
        // delivery dates and earliest delivery date for the batch.
        batch.setCountDelNote(rs.getInt(index++));
        batch.setNoOfDistinctClientDeliveryNoteDeliveryDates(rs.getInt(index++));
        batch.setMinClientDeliveryNoteDeliveryDate(rs.getDate(index++));

        // set in scan info for UI display only
        long inscans = rs.getLong(index++);
        long sortscans = rs.getLong(index++);
        long outscans = rs.getLong(index++);
        double percentageSorted = 0;
        if (inscans > 0)
        {
          percentageSorted = (double) sortscans / (double) inscans * 100;
        }
        double percentageOutscanned = 0;
        if (inscans > 0)
        {
          percentageOutscanned = (double) outscans / (double) inscans * 100;
        }
        batch.setPercentageSorted(percentageSorted);
        batch.setPercentageOutscanned(percentageOutscanned);

        if (hasRESIDENTDELNOTE)
        {
          // Runs further queries for every row, so large lists cost one RDN lookup per batch.
          batch.setRdnStatus(getRDNStatus(batch.getID()));
        }
        al.add(batch);
      } // end while
    } // end try

    catch (SQLException e)
    {
      // After a handled SQLException the method returns whatever list exists: null if the failure
      // came before the query ran, or the rows read so far.
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * Fills a batch from the single-row LOAD statement prepared by the base class. It binds the
   * batch ID and reads columns in the order of getSQLSelectOneRecord. When no row exists it raises
   * an SQLException with vendor code 1403. Only the result set is closed here, because the
   * statement belongs to the caller.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, Batch po) throws Exception
  {
    int index = 1;
    Batch batch = po;
    ResultSet rs = null;
    try
    {
      stmt.setLong(1, batch.getID());
      rs = stmt.executeQuery();
      if (!rs.next())
      {
        throw new SQLException("", "", 1403);
      }
      // first column is ID
      index = 2;
      long businessUnitID = rs.getLong(index++);
      if (rs.wasNull())
      {
        batch.setBusinessUnit(null);
      }
      else
      {
        batch.setBusinessUnit(new BusinessUnit(businessUnitID));
      }
      batch.setYear(rs.getInt(index++));
      batch.setWeek(rs.getInt(index++));
      batch.setBatchNumber(rs.getLong(index++));
      batch.setBatchCode(rs.getString(index++));
      long dayID = rs.getLong(index++);
      if (rs.wasNull())
      {
        batch.setDay(null);
      }
      else
      {
        batch.setDay(new Day(dayID));
      }
      batch.setBatchDate(rs.getDate(index++));
      batch.setOrigin(rs.getInt(index++));
      batch.setStatus(rs.getInt(index++));
      batch.setExtrahandling("Y".equals(rs.getString(index++)));
      long bulkMasterBatchID = rs.getLong(index++);
      if (rs.wasNull())
      {
        batch.setBulkMasterBatch(null);
      }
      else
      {
        batch.setBulkMasterBatch(new Batch(bulkMasterBatchID));
      }
      batch.setClosingDate(rs.getDate(index++));
      long closingUserID = rs.getLong(index++);
      if (rs.wasNull())
      {
        batch.setClosingUser(null);
      }
      else
      {
        batch.setClosingUser(new SysUserProfile(closingUserID));
      }
      long customerLinkID = rs.getLong(index++);
      if (rs.wasNull())
      {
        batch.setCustomer(null);
      }
      else
      {
        batch.setCustomer(new Customer(customerLinkID));
      }
      long batchColorID = rs.getLong(index++);
      if (rs.wasNull())
      {
        batch.setBatchColor(null);
      }
      else
      {
        batch.setBatchColor(new BatchColor(batchColorID));
      }
      batch.setSystemUserID(rs.getLong(index++));
      batch.setTimestamp(rs.getTimestamp(index++));
      long employeeID = rs.getLong(index++);
      if (!rs.wasNull())
      {
        batch.setEmployee(new Employee(employeeID));
      }
      else
      {
        batch.setEmployee(null);
      }
      long routeID = rs.getLong(index++);
      if (!rs.wasNull())
      {
        batch.setRoute(new Route(routeID));
      }
      else
      {
        batch.setRoute(null);
      }
      batch.setCreationTimestamp(rs.getTimestamp(index++));
      // Unlike getCollection, this select has no delivery-note count. loadInfo(Batch) fills
      // countDelNote with a separate query.
      batch.setDirectInvoiceTimestamp(rs.getTimestamp(index++));
      batch.setDeliveryDate(rs.getDate(index++));
      batch.setSequenceNumber(rs.getInt(index++));
      batch.setRemark(rs.getString(index++));
      batch.setInfection("Y".equals(rs.getString(index++)));
      batch.setNoOfDistinctClientDeliveryNoteDeliveryDates(rs.getInt(index++));
      batch.setMinClientDeliveryNoteDeliveryDate(rs.getDate(index++));
    }
    finally
    {
      DbUtils.close(rs);
    }
  }


  /**
   * Expands the bare references left by loadInfo. The customer is replaced by its minimal
   * information plus its residential settings. The master batch is loaded through loadInfo, so its
   * own references stay as bare IDs. The colour and the route are loaded in full as well.
   */
  @Override
  public void loadDetails(Batch po) throws ServerArchipelException
  {
    Batch batch = po;
    if (batch.getCustomer() != null)
    {
      batch.setCustomer(pdCustomer.getCustomerMinimalInfo(batch.getCustomer().getID()));
      CustomerResidentialSettings crs = new CustomerResidentialSettings(batch.getCustomer().getID());
      genericLoadInfo(crs);
      batch.getCustomer().setCustomerResidentialSettings(crs);
    }
    if (batch.getBulkMasterBatch() != null)
    {
      loadInfo(batch.getBulkMasterBatch());
    }
    if (batch.getBatchColor() != null)
    {
      genericLoadInfo(batch.getBatchColor());
    }
    if (batch.getRoute() != null)
    {
      genericLoadInfo(batch.getRoute());
      // The route's driving day number is set to the driving day's ID cast to byte. IDs above 127
      // wrap, because the cast keeps only the low 8 bits.
      batch.getRoute().getDrivingDay().setDayNumber((byte) batch.getRoute().getDrivingDay().getID());
    }
  }


  /**
   * Shared binder for insert and update. On create, position 1 takes a fresh ID and the 25 data
   * columns follow, filling the 26 placeholders of getSQLInsert. On update, the same 25 values
   * fill the SET list and the batch ID goes into the final WHERE placeholder. A duplicate batch
   * number on create is handled by moving to the next free number and retrying. The method returns
   * the new ID on create and 0 on update.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
      throws Exception
  {
    long id = 0;
    int index = 1;
    Batch batch = (Batch) po;
    if (createOperation)
    {
      try
      {
        // A failure to obtain the next ID is rethrown as an SQLException with the localized
        // message msgFail_to_get_nextID, with the original error kept as the cause.
        id = getTableNextID(Transaction.getConnection(), "BATCH");
      }
      catch (Exception ex)
      {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }
      batch.setID(id);
      stmt.setLong(1, batch.getID());
      // Moves past the ID slot, so the business unit goes to position 2 on create and position 1
      // on update.
      index++;
    }
    if (batch.getBusinessUnit() == null)
    {
      stmt.setNull(index, Types.NUMERIC);
    }
    else
    {
      stmt.setLong(index, batch.getBusinessUnit().getID());
    }
    index++;
    stmt.setInt(index++, batch.getYear());
    stmt.setInt(index++, batch.getWeek());
    stmt.setLong(index++, batch.getBatchNumber());
    stmt.setString(index++, batch.getBatchCode());
    if (batch.getDay() == null)
    {
      stmt.setNull(index, Types.NUMERIC);
    }
    else
    {
      stmt.setLong(index, batch.getDay().getID());
    }
    index++;
    stmt.setDate(index++, batch.getBatchDate());
    stmt.setInt(index++, batch.getOrigin());
    stmt.setInt(index++, batch.getStatus());
    stmt.setString(index++, batch.isExtrahandling() ? "Y" : "N");
    if (batch.getBulkMasterBatch() == null)
    {
      stmt.setNull(index, Types.NUMERIC);
    }
    else
    {
      stmt.setLong(index, batch.getBulkMasterBatch().getID());
    }
    index++;
    stmt.setDate(index++, batch.getClosingDate());
    if (batch.getClosingUser() == null)
    {
      stmt.setNull(index, Types.NUMERIC);
    }
    else
    {
      stmt.setLong(index, batch.getClosingUser().getID());
    }
    index++;
    if (batch.getCustomer() != null)
    {
      stmt.setLong(index++, batch.getCustomer().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }
    if (batch.getBatchColor() == null)
    {
      stmt.setNull(index, Types.NUMERIC);
    }
    else
    {
      stmt.setLong(index, batch.getBatchColor().getID());
    }
    index++;
    // The audit columns take the caller's user ID and the current time, not values held by the
    // batch. These are the two columns that the LOCK_AND_GET_UPD_INFO select reads back.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    if (batch.getEmployee() != null)
    {
      stmt.setLong(index++, batch.getEmployee().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }
    if (batch.getRoute() != null)
    {
      stmt.setLong(index++, batch.getRoute().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }
    // A create stamps the current time. An update writes back whatever creationTimestamp the
    // object holds, so the batch should have been loaded first.
    if (createOperation)
    {
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    }
    else
    {
      stmt.setTimestamp(index++, batch.getCreationTimestamp());
    }
    stmt.setTimestamp(index++, batch.getDirectInvoiceTimestamp());
    if (batch.getDeliveryDate() == null)
    {
      stmt.setNull(index++, Types.DATE);
    }
    else
    {
      stmt.setDate(index++, batch.getDeliveryDate());
    }
    stmt.setInt(index++, batch.getSequenceNumber());
    stmt.setString(index++, batch.getRemark());
    stmt.setString(index++, batch.isInfection() ? "Y" : "N");

    // On update the batch ID binds the WHERE clause; on create this slot does not exist.
    if (!createOperation)
    {
      stmt.setLong(index++, po.getID());
    }
    int rows = 0;
    try
    {
      rows = stmt.executeUpdate();
    }
    catch (Exception e)
    {
      // check error. If it is because the batch number is already used, then check if it is batch nr 1
      // batch 1 means the given year/week combination is already taken
      // if batchnr > 1, then this batch number is already used. increase the batch number and try again 
      if (e instanceof SQLException)
      {
        // Only a create failing with vendor error code 1 is retried. Number 1 cannot be moved, so
        // it raises a new SQLException with code 1722. Each retry calls createOrStore again, which
        // draws another ID and rebinds every parameter. When getLowestFreeBatchNumber falls back
        // to 1, the next clash ends in the code 1722 exception, which ends the retries.
        if (createOperation && 1 == ((SQLException) e).getErrorCode())
        {
          if (batch.getBatchNumber() == 1)
          {
            throw new SQLException("Batch no 1 already exists, no other number available for the same week, year", "", 1722, e);
          }
          // search for next available batchnumber
          ExceptionHandlerServer.addToLogOnly("Batch number is already used, is changed in the save method to next number : ");
          // The search starts at the current number and is always per week. For example, if
          // number 5 clashes it looks for the first free number from 6 upward.
          long nextAvailableNo = getLowestFreeBatchNumber(stmt.getConnection(), true, batch.getYear(), batch.getWeek(), batch.getBatchNumber());
          batch.setBatchNumber(nextAvailableNo);
          ExceptionHandlerServer.addToLogOnly(" " + batch.getBatchNumber());
          // rerun method to create the batch
          return createOrStore(stmt, batch, sysUserID, createOperation);
        }
      }
      // Every other error, including any update failure, is rethrown unchanged.
      throw e;
    }

    // An update that matched no row is reported with the same vendor code 1403 used for a missing
    // row in loadInfo.
    if (!createOperation && rows == 0)
    {
      throw new SQLException("", "", 1403);
    }

    return id;
  }


  /**
   * After the base create hook, when USEFMPERBATCH is above zero, the new batch gets
   * finishing-method rows for the session's workstation. The ID was set on the batch by
   * createOrStore, so it is available here.
   */
  @Override
  protected void actionsAfterCreatePO(Batch batch) throws ServerArchipelException
  {
    super.actionsAfterCreatePO(batch);
    if (systemSettingsAndModulesMgr.getIntSettingValue("USEFMPERBATCH") > 0)
    {
      pdBatchFinishingMethod.createBatchFinishingMethodsIfNotExists(batch.getID(), getSession().getWorkstationID());
    }
  }


  @Override
  public long create(PreparedStatement stmt, Batch po, long sysUserID) throws Exception
  {
    // The new ID returned here is also already set on po by createOrStore.
    return createOrStore(stmt, po, sysUserID, true);
  }


  @Override
  public void store(PreparedStatement stmt, Batch po, long sysUserID) throws Exception
  {
    // The return value is 0 for updates and is not used.
    createOrStore(stmt, po, sysUserID, false);
  }


  /**
   * Wide select behind getCollection. Its column order must match the mapping there exactly,
   * including the optional columns that are skipped there. The language ID is written into the
   * text rather than bound, so it adds no parameter. The inner joins on BATCHCOLOR and DAY leave
   * out batches missing either, and the trailing "where 0 = 0" lets callers append " AND ..."
   * conditions.
   */
  private String getSQLSelectAll()
  {
    return "select A.BATCH_ID, A.BUSINESSUNIT_ID, A.YEAR, A.WEEK, A.BATCHNUMBER, A.BATCHCODE, "
        + "A.DAY_ID, A.BATCHDATE, A.ORIGIN, A.STATUS, A.EXTRAHANDLING, A.BULKMASTERBATCH_ID, "
        + "A.CLOSINGDATE, A.CLOSINGUSER_ID, A.CUSTOMER_LINK_ID, A.BATCHCOLOR_ID, A.SYSTEMUSER_ID, "
        + "A.TIMESTAMP, A.EMPLOYEE_ID, A.ROUTE_ID, A.CREATIONTIMESTAMP,"
        + "C.NAME, C.CUSTOMERNUMBER, " + "B.BATCHCOLORNUMBER, B.DESCRIPTION, D.DAYNUMBER, "
        + getCFsDescriptionSubSelect("A.DAY_ID", "DAY", "" + getSession().getCurrentLanguage().getID())
        + ",(select code from day_desc where day_desc.day_id = a.day_id and day_desc.language_id = " + getSession().getCurrentLanguage().getID()
        + ")," + "S.USERNAME,E.NAME,R.DESCRIPTION,A2.BATCHNUMBER, A.DIRECTINVOICETIMESTAMP, A.deliverydate, A.sequencenumber, A.remark, A.infection, \n"
        + "(select count(1) from CLIENTDELIVERYNOTE CDN where CDN.BATCH_ID = A.BATCH_ID), "
        + "       (SELECT COUNT(DISTINCT cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = A.BATCH_ID) ddates, \n"
        + "       (SELECT MIN(cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = A.BATCH_ID) minDelDate, \n" +
        // set scans to display in UI
        "(select count(*) from RESIDENTIALITEMSCAN RIS where RIS.BATCH_ID = A.BATCH_ID and RIS.TRANSACTIONTYPE_ID = 1) INSCANS, "
        + "(select count(*) from RESIDENTIALITEMSCAN RIS where RIS.BATCH_ID = A.BATCH_ID and RIS.TRANSACTIONTYPE_ID = 6) SORTSCANS, "
        + "(select count(*) from RESIDENTIALITEMSCAN RIS where RIS.BATCH_ID = A.BATCH_ID and RIS.TRANSACTIONTYPE_ID = 2) OUTSCANS "
        + "from BATCH A left outer join CUSTOMER C on A.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
        // now get the systemuser name for the closinguser_ID
        "left outer join SYSTEMUSER S on A.CLOSINGUSER_ID = S.SYSTEMUSER_ID " +
        "left outer join EMPLOYEE E on A.EMPLOYEE_ID = E.EMPLOYEE_ID " + "left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID " +
        // master batch
        "left outer join BATCH A2 on A.BULKMASTERBATCH_ID = A2.BATCH_ID " + "join BATCHCOLOR B on A.BATCHCOLOR_ID = B.BATCHCOLOR_ID join DAY D "
        + "on A.DAY_ID = D.DAY_ID " + "where 0 = 0 ";
  }


  /**
   * Select for one batch by ID. It returns 28 columns: the 26 stored columns plus the distinct
   * delivery-date count and the earliest delivery date from CLIENTDELIVERYNOTE, in the order
   * loadInfo(PreparedStatement, Batch) reads them.
   */
  private static String getSQLSelectOneRecord()
  {
    return "select BATCH_ID,\r\n" + //
        "       BUSINESSUNIT_ID,\r\n" + //
        "       year,\r\n" + //
        "       WEEK,\r\n" + //
        "       BATCHNUMBER,\r\n" + //
        "       BATCHCODE,\r\n" + //
        "       DAY_ID,\r\n" + //
        "       BATCHDATE,\r\n" + //
        "       ORIGIN,\r\n" + //
        "       STATUS,\r\n" + //
        "       EXTRAHANDLING,\r\n" + //
        "       BULKMASTERBATCH_ID,\r\n" + //
        "       CLOSINGDATE,\r\n" + //
        "       CLOSINGUSER_ID,\r\n" + //
        "       CUSTOMER_LINK_ID,\r\n" + //
        "       BATCHCOLOR_ID,\r\n" + //
        "       SYSTEMUSER_ID,\r\n" + //
        "       timestamp,\r\n" + //
        "       EMPLOYEE_ID,\r\n" + //
        "       ROUTE_ID,\r\n" + //
        "       CREATIONTIMESTAMP,\r\n" +//
        "       DIRECTINVOICETIMESTAMP,\r\n" + //
        "       DELIVERYDATE,\r\n" + //
        "       SEQUENCENUMBER,\r\n" + //
        "       REMARK,\r\n" + //
        "       INFECTION,\r\n" + //
        
        "       (select count(distinct CDN.DELIVERYDATE)\r\n" + //
        "          from CLIENTDELIVERYNOTE CDN\r\n" + //
        "         where CDN.BATCH_ID = BATCH.BATCH_ID),\r\n" + //
        "       (select min(CDN.DELIVERYDATE)\r\n" + //
        "          from CLIENTDELIVERYNOTE CDN\r\n" + //
        "         where CDN.BATCH_ID = BATCH.BATCH_ID)\r\n" + //
    
        "  from BATCH\r\n" + //
        " where BATCH_ID = ?";
  }


  /**
   * Insert with 26 placeholders. The column order fixes the bind order in createOrStore, starting
   * with BATCH_ID.
   */
  private static String getSQLInsert()
  {
    return "insert into BATCH\r\n" + //
        "  (BATCH_ID,\r\n" + //
        "   BUSINESSUNIT_ID,\r\n" + //
        "   year,\r\n" + //
        "   WEEK,\r\n" + //
        "   BATCHNUMBER,\r\n" + //
        "   BATCHCODE,\r\n" + //
        "   DAY_ID,\r\n" + //
        "   BATCHDATE,\r\n" + //
        "   ORIGIN,\r\n" + //
        "   STATUS,\r\n" + //
        "   EXTRAHANDLING,\r\n" + //
        "   BULKMASTERBATCH_ID,\r\n" + //
        "   CLOSINGDATE,\r\n" + //
        "   CLOSINGUSER_ID,\r\n" + //
        "   CUSTOMER_LINK_ID,\r\n" + //
        "   BATCHCOLOR_ID,\r\n" + //
        "   SYSTEMUSER_ID,\r\n" + //
        "   timestamp,\r\n" + //
        "   EMPLOYEE_ID,\r\n" + //
        "   ROUTE_ID,\r\n" + //
        "   CREATIONTIMESTAMP,\r\n" + //
        "   DIRECTINVOICETIMESTAMP,\r\n" + //
        "   DELIVERYDATE,\r\n" + //
        "   SEQUENCENUMBER,\r\n" + //
        "   REMARK,\r\n" + //
        "   INFECTION)\r\n" + //
        "values(" + getParams(26) + " )";
  }


  /**
   * Update with 25 SET placeholders followed by the BATCH_ID condition as parameter 26, matching
   * the non-create path of createOrStore.
   */
  private static String getSQLUpdate()
  {
    return "update BATCH\r\n" + //
        "   set BUSINESSUNIT_ID        = ?,\r\n" + //
        "       year                   = ?,\r\n" + //
        "       WEEK                   = ?,\r\n" + //
        "       BATCHNUMBER            = ?,\r\n" + //
        "       BATCHCODE              = ?,\r\n" + //
        "       DAY_ID                 = ?,\r\n" + //
        "       BATCHDATE              = ?,\r\n" + //
        "       ORIGIN                 = ?,\r\n" + //
        "       STATUS                 = ?,\r\n" + //
        "       EXTRAHANDLING          = ?,\r\n" + //
        "       BULKMASTERBATCH_ID     = ?,\r\n" + //
        "       CLOSINGDATE            = ?,\r\n" + //
        "       CLOSINGUSER_ID         = ?,\r\n" + //
        "       CUSTOMER_LINK_ID       = ?,\r\n" + //
        "       BATCHCOLOR_ID          = ?,\r\n" + //
        "       SYSTEMUSER_ID          = ?,\r\n" + //
        "       timestamp              = ?,\r\n" + //
        "       EMPLOYEE_ID            = ?,\r\n" + //
        "       ROUTE_ID               = ?,\r\n" + //
        "       CREATIONTIMESTAMP      = ?,\r\n" + //
        "       DIRECTINVOICETIMESTAMP = ?,\r\n" + //
        "       DELIVERYDATE           = ?,\r\n" + //
        "       SEQUENCENUMBER         = ?,\r\n" + //
        "       REMARK                 = ?,\r\n" + //
        "       INFECTION              = ?\r\n" + //
        " where BATCH_ID = ?";
  }


  private static String getSQLDelete()
  {
    return "delete from BATCH where BATCH_ID = ? ";
  }


  /**
   * FOR UPDATE locks the batch row until the transaction ends, while it returns the stored user ID
   * and timestamp.
   */
  private static String getLockAndGetUpdateInfo()
  {
    return "select SYSTEMUSER_ID, TIMESTAMP from BATCH where BATCH_ID = ? for update ";
  }


  /**
   * Maps Batch property names used in selection criteria to SQL column expressions. A and C match
   * the BATCH and CUSTOMER aliases in the selects of this class, and S matches the SYSTEMUSER
   * alias that only getSQLSelectAll defines. An unknown property throws IllegalArgumentException,
   * so every field placed in criteria for these queries needs an entry here.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    if (property.equals("year"))
    {
      return "A.YEAR";
    }
    if (property.equals("week"))
    {
      return "A.WEEK";
    }
    if (property.equals("batchDate"))
    {
      return "A.BATCHDATE";
    }
    if (property.equals("batchNumber"))
    {
      return "A.BATCHNUMBER";
    }
    if (property.equals("businessUnit"))
    {
      return "A.BUSINESSUNIT_ID";
    }
    if (property.equals("bulkMasterBatch"))
    {
      return "A.Bulkmasterbatch_Id";
    }
    if (property.equals("origin"))
    {
      return "A.Origin";
    }
    if (property.equals("status"))
    {
      return "A.STATUS";
    }
    if (property.equals("batchTS"))
    {
      return "B.Origin";
    }
    if (property.equals("batchColor"))
    {
      return "B.DESCRIPTION";
    }
    if (property.equals("closingDate"))
    {
      return "A.CLOSINGDATE";
    }
    if (property.equals("closingUser"))
    {
      return "S.USERNAME";
    }
    if (property.equals("customerLink"))
    {
      return "C.NAME";
    }
    throw new IllegalArgumentException("Wrong property : " + property);
  }


  /**
   * Counts delivery notes in the batch. Errors are handled and return 0, so a failed count cannot
   * be told apart from an empty batch.
   */
  public int getCountDelNote(long batchID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try
    {
      sqlStatement = "select count(1) from clientdeliverynote a where a.batch_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      rs = stmt.executeQuery();
      if (!rs.next())
      {
        return 0;
      }
      return rs.getInt(1);
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return 0;
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * Counts RESIDENTIALITEMSCAN rows of one transaction type in the batch. Errors are handled and
   * give 0.
   */
  public long getCountScans(long batchID, long transactionTypeID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try
    {
      sqlStatement = "select count(*) from residentialitemscan a where a.batch_id = ? and a.transactiontype_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      stmt.setLong(2, transactionTypeID);
      rs = stmt.executeQuery();
      if (!rs.next())
      {
        return 0;
      }
      return rs.getLong(1);
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return 0;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * Sums the in and out quantities of the batch's delivery note lines per product, size and
   * finishing method. Each group also carries the count of scans of transaction type 6 for that
   * combination in the batch, the same type getSQLSelectAll counts as SORTSCANS. The three
   * description subselects write the language ID into the text, so only three parameters remain.
   */
  public List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    List<DTOProductInBatch> all = new ArrayList<DTOProductInBatch>();
    try
    {
      sqlStatement = "select A.PRODUCT_LINK_ID, P.CODE,"
                     + getCFsDescriptionSubSelect("A.PRODUCT_LINK_ID", "PRODUCT_LINK", ""
                                                                                                            + getSession().getCurrentLanguage().getID())
                     + ","
                     + "A.SIZEDEFINITION_LINK_ID, S.CODE,"
                     + getCFsDescriptionSubSelect("A.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", ""
                                                                                                                             + getSession().getCurrentLanguage().getID())
                     + ","
                     + "A.FINISHINGMETHOD_ID,F.CODE,"
                     + getCFsDescriptionSubSelect("A.FINISHINGMETHOD_ID", "FINISHINGMETHOD", ""
                                                                                                                    + getSession().getCurrentLanguage().getID())
                     + ","
                     + "sum(A.QTYSCANNEDIN), sum(A.QTYCOUNTEDIN)," //
                     + "sum(A.QTYSCANNEDOUT), sum(A.QTYCOUNTEDOUT)," //
                     + "(select count(*) from RESIDENTIALITEMSCAN C where C.PRODUCT_LINK_ID = A.PRODUCT_LINK_ID and C.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_LINK_ID and A.FINISHINGMETHOD_ID = C.FINISHINGMETHOD_ID and C.TRANSACTIONTYPE_ID = ? and C.BATCH_ID = ? ) "
                     + "from CLIENTDELIVERYNOTELINE A , CLIENTDELIVERYNOTE B, PRODUCT_LINK P, SIZEDEFINITION_LINK S, FINISHINGMETHOD F "
                     + "where A.CLIENTDELIVERINOTE_ID = B.CLIENTDELIVERYNOTE_ID and B.BATCH_ID = ? and "
                     + "A.PRODUCT_LINK_ID = P.PRODUCT_LINK_ID and A.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_LINK_ID and A.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID group by "
                     + "A.PRODUCT_LINK_ID, P.CODE,A.SIZEDEFINITION_LINK_ID, S.CODE,A.FINISHINGMETHOD_ID,F.CODE";

      stmt = con.prepareStatement(sqlStatement);
      // Parameters 1 and 2 belong to the correlated scan count in the select list, and parameter 3
      // is the batch filter in the WHERE clause, following the order the placeholders appear in
      // the text.
      stmt.setLong(1, 6L);
      stmt.setLong(2, batchID);
      stmt.setLong(3, batchID);
      rs = stmt.executeQuery();
      int index = -1;
      while (rs.next())
      {
        index = 1;
        DTOProductInBatch dto = new DTOProductInBatch();
        Product p = new Product(rs.getLong(index++));
        p.setCode(rs.getString(index++));
        p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
        SizeDefinition s = new SizeDefinition(rs.getLong(index++));
        s.setCode(rs.getString(index++));
        s.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
        FinishingMethod fin = new FinishingMethod(rs.getLong(index++));
        fin.setCode(rs.getString(index++));
        fin.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
        dto.setProduct(p);
        dto.setSizeDefinition(s);
        dto.setFinishingMethod(fin);
        dto.setQtyScannedIn(rs.getInt(index++));
        dto.setQtyCountedIn(rs.getInt(index++));
        dto.setQtyScannedOut(rs.getInt(index++));
        dto.setQtyCountedOut(rs.getInt(index++));
        dto.setQtyCheckpointScanned(rs.getInt(index++));
        all.add(dto);
      }
    }

    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
    // After a handled SQLException the list holds the groups read so far, possibly none.
    return all;
  }


  public List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses)
      throws ServerArchipelException
  {
    // Same as the full overload with no extra criteria, no customer filter (-1) and no soil-scan
    // exclusion.
    return getAllBatchesForTS(businessUnitID, year, week, absDayOfWeek, possibleStatuses, null);
  }


  public List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses,
                                        SelectionCriteria sc) throws ServerArchipelException
  {
    // A customerID of -1 turns off the customer filter and its ordering, and false skips the
    // soil-scan exclusion.
    return getAllBatchesForTS(businessUnitID, year, week, absDayOfWeek, possibleStatuses, sc, -1, false);
  }


  /**
   * Lists batches of one business unit for the given week, day and statuses, with optional
   * criteria, customer filter and finishing-method check. The bind order below must follow the
   * placeholder order: language, business unit, year and week, customer, day, each status, the
   * criteria values, then workstation and status limit. getInfoFromResultSet maps the rows.
   */
  public List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses,
                                        SelectionCriteria sc, long customerID, boolean forSoilScanID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int ssUseFMPerBatch = systemSettingsAndModulesMgr.getIntSettingValue("USEFMPERBATCH");
    try
    {
      String sqlStatement = getSQLStatement(year, week, absDayOfWeek, possibleStatuses, customerID, forSoilScanID);
      String sqlWhere = null;
      if (sc != null)
      {
        sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null)
        {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
      }
      if (ssUseFMPerBatch > 0)
      {
        // When USEFMPERBATCH is above zero, only batches with a finishing method assigned to the
        // plant department of the session's workstation qualify, and that method's OUTSCANSTATUS
        // must be below the bound value 2.
        sqlStatement = sqlStatement + "and exists\r\n" + //
                       " (select 1\r\n" + //
                       "          from BATCHFINISHINGMETHOD     BFM,\r\n" + //
                       "               PLANTDEPARTMENTFINMETHOD PDFM,\r\n" + //
                       "               WORKSTATION              W\r\n" + //
                       "         where W.PLANTDEPARTMENT_ID = PDFM.PLANTDEPARTMENT_ID\r\n" + //
                       "           and PDFM.FINISHINGMETHOD_ID = BFM.FINISHINGMETHOD_ID\r\n" + //
                       "           and BFM.BATCH_ID = B.BATCH_ID\r\n" + //
                       "           and W.WORKSTATION_ID = ?\r\n" + //
                       "           and BFM.OUTSCANSTATUS < ?)";
      }
      if (customerID > -1)
      {
        // Only the customer-filtered list is sorted, with the newest batch ID first. Other lists
        // come back in database order.
        sqlStatement = sqlStatement + " order by b.batch_id desc";
      }
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, businessUnitID);
      // Year and week are bound only when both are positive, matching the condition used by
      // getSQLStatement to add them.
      if (year > 0 && week > 0)
      {
        stmt.setInt(idx++, year);
        stmt.setInt(idx++, week);
      }
      if (customerID > -1)
      {
        stmt.setLong(idx++, customerID);
      }
      if (absDayOfWeek != -1)
      {
        stmt.setLong(idx++, absDayOfWeek);
      }
      // set statuses to search in
      if (!ABSCollectionsUtils.isEmpty(possibleStatuses))
      {
        for (int j = 0; j < possibleStatuses.size(); j++)
        {
          stmt.setInt(idx++, possibleStatuses.get(j));
        }
      }
      if (sqlWhere != null)
      {
        doBindVariables(idx, stmt, sc);
        // The index is moved past the criteria values so the finishing-method parameters land
        // after them.
        idx += sc.getConditions().size();
      }
      if (ssUseFMPerBatch > 0)
      {
        stmt.setLong(idx++, getSession().getWorkstationID());
        stmt.setInt(idx++, 2);
      }
      rs = stmt.executeQuery();
      return getInfoFromResultSet(rs);
    }

    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
    // On a handled SQLException the caller gets an empty list, not null.
    return new ArrayList<Batch>();
  }


  /**
   * Maps rows from the getSQLStatement select, whose column order it follows. A NULL DAY_ID
   * becomes a Day with ID 0, because getLong returns 0. When there is no customer, its number and
   * name columns are skipped. The route columns come last, so a missing route needs no skipping.
   * The route's driving day number is its ID cast to byte.
   */
  private List<Batch> getInfoFromResultSet(ResultSet rs) throws SQLException
  {
    List<Batch> result = new ArrayList<Batch>();
    while (rs.next())
    {
      int idx = 1;
      Batch b = new Batch(rs.getLong(idx++));
      b.setDay(new Day(rs.getLong(idx++)));
      b.setBatchCode(rs.getString(idx++));
      b.setBatchNumber(rs.getLong(idx++));
      b.setBatchDate(rs.getDate(idx++));
      b.setYear(rs.getInt(idx++));
      b.setWeek(rs.getInt(idx++));
      b.setBatchColor(new BatchColor(rs.getLong(idx++)));
      b.getBatchColor().setBatchColorNumber(rs.getInt(idx++));
      b.getBatchColor().setDescription(rs.getString(idx++));
      b.getBatchColor().setScreenColor(rs.getString(idx++));
      long id = rs.getLong(idx++);
      if (rs.wasNull())
      {
        b.setCustomer(null);
        idx++;
        idx++;
      }
      else
      {
        b.setCustomer(new Customer(id));
        b.getCustomer().setNumber(rs.getLong(idx++));
        b.getCustomer().setName(rs.getString(idx++));
      }
      b.setStatus(rs.getInt(idx++));
      b.setCountDelNote(rs.getInt(idx++));
      b.getDay().addCode(
                         new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
      long idMaster = rs.getLong(idx++);
      if (rs.wasNull())
      {
        b.setBulkMasterBatch(null);
        idx++;
      }
      else
      {
        b.setBulkMasterBatch(new Batch(idMaster));
        b.getBulkMasterBatch().setBatchNumber(rs.getLong(idx++));
      }
      id = rs.getLong(idx++);
      if (!rs.wasNull())
      {
        b.setRoute(new Route(id));
        b.getRoute().setRouteNumber(rs.getInt(idx++));
        b.getRoute().setDescription(rs.getString(idx++));
        // Driving day is the last column, so the index is read without being advanced.
        b.getRoute().setDrivingDay(new Day(rs.getLong(idx)));
        b.getRoute().getDrivingDay().setDayNumber((byte) b.getRoute().getDrivingDay().getID());
      }
      result.add(b);
    }
    return result;
  }


  /**
   * Builds the base select for getAllBatchesForTS. It always filters on business unit and excludes
   * origin 6. Year and week are added only when both are positive; for example year 5 with week 0
   * filters on neither. The customer, day and status clauses each add placeholders, while the
   * soil-scan clause adds none, so the binding order in the caller must follow this order.
   */
  private String getSQLStatement(int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, long customerID, boolean forSoilScanID)
  {
    String sqlStatement = "select b.batch_id, b.day_id, b.batchcode, b.batchnumber, b.batchdate, b.year, b.week, \n" + //
                          "       b.batchcolor_id, bc.batchcolornumber, bc.description, bc.screencolor, \n" + //
                          "       b.customer_link_id, c.customernumber, c.name, \n" + //
                          "       b.status, (select count(1) from clientdeliverynote cdn where cdn.batch_id = b.batch_id), \n" + //
                          "       (select code from day_desc where day_desc.day_id = b.day_id and day_desc.language_id = ?) \n" + //
                          "       , b.BULKMASTERBATCH_ID, A2.BATCHNUMBER, b.route_id, br.routenumber, br.description, br.drivingday_id \n" + //
                          "from batch b left outer join customer c on b.customer_link_id = c.customer_id \n" + //
                          "             left outer join BATCH A2 on b.BULKMASTERBATCH_ID = A2.BATCH_ID \n" + //
                          "             left outer join route br on br.route_id = b.route_id, \n" + //
                          "batchcolor bc \n" + //
                          "where b.batchcolor_id = bc.batchcolor_id \n" + //
                          "      and b.businessunit_id = ? \n" + //
                          (year > 0 && week > 0 ? "      and b.year = ? and b.week = ? \n" : "") +//
                          "      and b.origin != " + "6" + " \n";

    if (customerID > -1)
    {
      sqlStatement = sqlStatement + "      and c.customer_id = ? \n";
    }
    if (forSoilScanID)
    {
      // Drops batches that have any delivery note line referenced as an outscan line by a
      // clientdelnotelinescan row.
      sqlStatement = sqlStatement + "      and not exists \n" + //
                     " (select cdnls.clientdelnotelinescan_id \n" + //
                     "          from clientdeliverynote     cdn, \n" + //
                     "               clientdeliverynoteline cdnl, \n" + //
                     "               clientdelnotelinescan  cdnls \n" + //
                     "         where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id \n" + //
                     "           and cdnl.clientdeliverynoteline_id = cdnls.outscanclientdelnoteline_id \n" + //
                     "           and cdn.batch_id = b.batch_id) \n";
    }
    if (absDayOfWeek != -1)
    {
      sqlStatement = sqlStatement + "      and b.day_id = ? \n";
    }
    // set statuses to search in
    if (!ABSCollectionsUtils.isEmpty(possibleStatuses))
    {
      // One placeholder is produced per status. The caller binds them in list order right after
      // the day.
      sqlStatement = sqlStatement + " and "
                     + prepareConditionsForSqlInSplitted("B.STATUS", possibleStatuses.size()) + "\n";
    }
    return sqlStatement;
  }


  @Override
  @SuppressWarnings("rawtypes")
  public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException
  {
    // Search fields use the same paged query and diagnostics as dynamicGetCollection.
    return dynamicGetCollection(sc);
  }


  /**
   * Paged or counted batch lookup for dynamic lists. prepareDynamicSql turns the base select into
   * the SQL to run. A count request returns a one-element list with the count. Otherwise rows are
   * mapped in select order. When nothing matches and the criteria filter on batch number, a second
   * query looks up that number and works out which other condition failed, then raises a
   * WarningException listing the differences.
   */
  @Override
  @SuppressWarnings("rawtypes")
  public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    ABSResourceBundle resBatch = ABSResourceBundle.getBundle("Batch_Res");

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    boolean oneRecordFound = false;
    try
    {
      con = Transaction.getConnection();
      String sqlColumns = " A.BATCH_ID, A.BUSINESSUNIT_ID, A.YEAR, A.WEEK, A.BATCHNUMBER, "
                          + " A.BATCHCODE, A.DAY_ID, A.BATCHDATE, A.ORIGIN, A.STATUS, A.EXTRAHANDLING, "
                          + " A.CLOSINGDATE,A.CUSTOMER_LINK_ID, A.BATCHCOLOR_ID, C.NAME, "
                          + "B.BATCHCOLORNUMBER, B.DESCRIPTION, B.SCREENCOLOR, D.DAYNUMBER, "
                          + getCFsDescriptionSubSelect("A.DAY_ID", "DAY", getSession().getCurrentLanguage().getID() + " ")
                          +
                          " dayDesc, (select count(*) from clientdeliverynote cdn where cdn.batch_id = a.batch_id) count, C.Customernumber "
                          +
                          ", A.route_id, br.routenumber, br.description brDesc, br.drivingday_id ";
      // BATCHCOLOR and DAY are joined through the WHERE clause, so batches without either are
      // never returned. Customer and route are left joins and may be NULL.
      String sqlFromWhere = " from BATCH A left outer join CUSTOMER C on A.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
                            +
                            "              left outer join route br on br.route_id = A.route_id " +
                            ",BATCHCOLOR B , DAY D where A.BATCHCOLOR_ID = B.BATCHCOLOR_ID AND A.DAY_ID = D.DAY_ID ";
                            
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
      {
        sqlFromWhere = sqlFromWhere.concat(" AND " + sqlWhere);
      }
      // Sorting by batch number happens before prepareDynamicSql wraps the statement for paging.
      sqlFromWhere = sqlFromWhere.concat(" ORDER BY A.BATCHNUMBER ");
      String sqlStatement = "select " + sqlColumns + sqlFromWhere;
      String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "A.BATCH_ID", this, sqlStatement);
      stmt = con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      int startBindingPosition = 1;
      if (sqlWhere != null)
      {
        // Criteria values start at position 1. The row-load (paging) values are bound after them
        // by doBindRowLoadVariables.
        doBindVariables(startBindingPosition, stmt, sc);
      }
      // bind rowload variables
      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();
      al = new ArrayList<>(rs.getFetchSize());
      // For a count select the first column is the count. It goes into the list as a Long in place
      // of batches.
      if (isCountSelect(sc) && rs.next())
      { // See first column in select statement
        al.add(rs.getLong(1));
        return al;
      }
      while (rs.next())
      {
        int index = 1;
        Batch batch = new Batch(rs.getLong(index++));
        // Business unit and day are always created; a NULL ID gives an object with ID 0.
        batch.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
        batch.setYear(rs.getInt(index++));
        batch.setWeek(rs.getInt(index++));
        batch.setBatchNumber(rs.getLong(index++));
        batch.setBatchCode(rs.getString(index++));
        batch.setDay(new Day(rs.getInt(index++)));
        batch.setBatchDate(rs.getDate(index++));
        batch.setOrigin(rs.getInt(index++));
        batch.setStatus(rs.getInt(index++));
        batch.setExtrahandling("Y".equals(rs.getString(index++)));
        batch.setClosingDate(rs.getDate(index++));
        long idCust = rs.getLong(index++);
        if (!rs.wasNull())
        {
          batch.setCustomer(new Customer(idCust));
        }
        batch.setBatchColor(new BatchColor(rs.getLong(index++)));
        if (batch.getCustomer() != null)
        {
          batch.getCustomer().setName(rs.getString(index++));
        }
        else
        {
          index++;
        }
        batch.getBatchColor().setBatchColorNumber(rs.getInt(index++));
        batch.getBatchColor().setDescription(rs.getString(index++));
        batch.getBatchColor().setScreenColor(rs.getString(index++));
        batch.getDay().setDayNumber(rs.getByte(index++));
        batch.getDay().addDescription(
                                      new DescriptionObject('X', getSession().getCurrentLanguage(),
                                          rs.getString(index++)));
        batch.setCountDelNote(rs.getInt(index++));
        if (batch.getCustomer() != null)
        {
          batch.getCustomer().setNumber(rs.getLong(index++));
        }
        else
        {
          index++;
        }

        // The four route columns come last. Without a route the next three are skipped, which
        // keeps the index consistent should more columns follow.
        long id = rs.getLong(index++);
        if (!rs.wasNull())
        {
          batch.setRoute(new Route(id));
          batch.getRoute().setRouteNumber(rs.getInt(index++));
          batch.getRoute().setDescription(rs.getString(index++));
          batch.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
          batch.getRoute().getDrivingDay().setDayNumber((byte) batch.getRoute().getDrivingDay().getID());
        }
        else
        {
          batch.setRoute(null);
          index++;
          index++;
          index++;
        }
        al.add(batch);
        oneRecordFound = true;
      }

      if (!oneRecordFound)
      {
        // check which properties are not ok : Bu Nu / year / week / origin / status
        if (sqlWhere != null && sqlWhere.indexOf(getDBColumnByProperty("batchNumber") + " = ?") >= 0)
        {
          String errorMsg = "";
          try
          {
            // The diagnostic select starts with the distinct status and adds one column per other
            // condition, in condition order. It then looks the batch number up without the other
            // filters. For conditions year, batchNumber and week it selects the status, A.YEAR and
            // A.WEEK, and binds the batch number value.
            StringBuilder newSql = new StringBuilder("SELECT distinct A.STATUS ");
            int saveIndexBatchNumber = 0;
            for (int i = 0; i < sc.getNoConditions(); i++)
            {
              if (sc.getField(i).equals("batchNumber"))
              {
                saveIndexBatchNumber = i;
              }
              else
              {
                ABSStringUtils.concatenateStringsToStringBuilder(newSql, ", ", getDBColumnByProperty(sc.getField(i)));
              }
            }
            String newSqlTables = " FROM BATCH A left outer join CUSTOMER C on A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
            String newSqlWhere = " WHERE " + getDBColumnByProperty("batchNumber") + " = ? ";
            ABSStringUtils.concatenateStringsToStringBuilder(newSql, newSqlTables, newSqlWhere);
            DbUtils.close(stmt);
            stmt = con.prepareStatement(newSql.toString());
            stmt.setObject(1, sc.getValue(saveIndexBatchNumber));
            rs = stmt.executeQuery();
            if (rs.next())
            {
              int status = rs.getInt(1);
              // The status condition is removed from the criteria object before the comparison
              // loop, so the loop never reaches a status entry. The removal also changes the
              // SelectionCriteria held by the caller.
              SelectionCriteria.ConditionObject cond = sc.getConditionForField("status");
              @SuppressWarnings("unchecked")
              ArrayList<Integer> possibleStatuses = null;
              if (cond != null)
              {
                possibleStatuses = (ArrayList<Integer>) cond.getValue();
                sc.removeCondition(cond);
              }
              // Only the first returned status is compared with the requested list of statuses.
              if (possibleStatuses != null && !possibleStatuses.contains(status))
              {
                errorMsg += "\n -  " + getResourceBundle().getString("msgPDBatch1") +
                            " " + Batch.getStatusDescription(status, resBatch);
              }
              String wantedValue = "";
              String existingValue = "";
              // Column 1 is the status, so the values for the other conditions start at column 2.
              // The position advances only for conditions other than the batch number, in the same
              // order the columns were added.
              int posToTakeObject = 2;
              for (int i = 0; i < sc.getNoConditions(); i++)
              {
                if (i != saveIndexBatchNumber)
                {
                  if (sc.getField(i).equals("closingDate"))
                  {
                    Date wantedClosingDate = (Date) sc.getValue(i);
                    Date realClosingDate = rs.getDate(posToTakeObject);
                    if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedClosingDate, realClosingDate))
                    {
                      errorMsg += "\n -  " + getResourceBundle().getString("msgPDBatch2") +
                                  " " + realClosingDate;
                    }
                  }
                  else if (sc.getField(i).equals("batchDate"))
                  {
                    Date wantedDate = (Date) sc.getValue(i);
                    Date realDate = rs.getDate(posToTakeObject);
                    if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate))
                    {
                      errorMsg += "\n -  " + getResourceBundle().getString("msgPDBatch6") + //
                                  " " + realDate;
                    }
                  }
                  else if (sc.getField(i).equals("businessUnit"))
                  {
                    int wantedBU_ID = ((Long) sc.getValue(i)).intValue();
                    long realBusinessUnitID = rs.getLong(posToTakeObject);
                    // A mismatch is reported when operator 1 is used and the values differ, or
                    // when operator 2 is used and they are equal. The same rule applies to year,
                    // week and origin below.
                    if (wantedBU_ID != realBusinessUnitID && sc.getRelOperator(i) == 1
                        || wantedBU_ID == realBusinessUnitID && sc.getRelOperator(i) == 2)
                    {

                      errorMsg += "\n -  " + getResourceBundle().getString("msgPDBatch3") + //
                                  " " + realBusinessUnitID;
                    }
                  }
                  else if (sc.getField(i).equals("year"))
                  {
                    int wanted_year = (Integer) sc.getValue(i);
                    long real_year = rs.getInt(posToTakeObject);
                    if (wanted_year != real_year && sc.getRelOperator(i) == 1
                        || wanted_year == real_year && sc.getRelOperator(i) == 2)
                    {
                      errorMsg += "\n -  " + getResourceBundle().getString("msgPDBatch4") + //
                                  " " + real_year;
                    }
                  }
                  else if (sc.getField(i).equals("week"))
                  {
                    int wanted_WEEK = (Integer) sc.getValue(i);
                    long real_WEEK = rs.getInt(posToTakeObject);
                    if (wanted_WEEK != real_WEEK && sc.getRelOperator(i) == 1
                        || wanted_WEEK == real_WEEK && sc.getRelOperator(i) == 2)
                    {
                      errorMsg += "\n -  " + getResourceBundle().getString("msgPDBatch5") + //
                                  " " + real_WEEK;
                    }
                  }
                  else if (sc.getField(i).equals("origin"))
                  {
                    int wanted_ID = (Integer) sc.getValue(i);
                    int real_ID = rs.getInt(posToTakeObject);
                    if (wanted_ID != real_ID && sc.getRelOperator(i) == 1
                        || wanted_ID == real_ID && sc.getRelOperator(i) == 2)
                    {
                      errorMsg += "\n -  " + getResourceBundle().getString("msgPDBatch7") + //
                                  " " + Batch.getOriginDescription(real_ID, resBatch);
                    }
                  }
                  else
                  {
                    // Any other field is reported with its column expression and the value found,
                    // without being compared.
                    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13") + //
                                " " + getDBColumnByProperty(sc.getField(i)) + ":" + rs.getObject(posToTakeObject);
                  }
                  posToTakeObject++;
                }
              }
            }
            else
            {
              // No batch carries that number at all.
              errorMsg = "\n - " + getResourceBundle().getString("msgPDCustomer16");
            }
          }
          catch (Exception exx)
          {
            // A failure while building the diagnosis is handled, and the warning is still thrown,
            // possibly with an empty message.
            ExceptionHandlerServer.handle(exx);
          }
          // The warning is raised inside the outer try, so the general catch below passes it to
          // ExceptionHandlerServer.handle.
          throw new WarningException(errorMsg, "");
        }
      }
    } // end try
    catch (ProcessCancelledException pce)
    {/* do noting. It means that paging is done and retourned list should be null */
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    // Holds the mapped batches, the count, or whatever was collected before a cancellation or a
    // handled error.
    return al;
  }


  public long getNextAvailableBatchNumber(boolean perWeek, int year, int week) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    // Runs on the current transaction's connection.
    return getNextAvailableBatchNumber(con, perWeek, year, week);
  }


  /**
   * Chooses the number for a new batch in the session's business unit. With BATCHNUMBERING 0 it
   * takes the lowest free number. Otherwise it continues from the most recently created batch of
   * the year and steps forward past numbers already used in the week. When that passes 9999 it
   * falls back to the lowest free number, with a floor of 3 for the CBD company in mode 1. Handled
   * errors return 1.
   */
  public long getNextAvailableBatchNumber(Connection con, boolean perWeek, int year, int week) throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      int batchNumbering = systemSettingsAndModulesMgr.getIntSettingValue("BATCHNUMBERING");

      boolean databaseCodeCBD = CustomerCode.CBD.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
      long foundNumber = 0;
      if (batchNumbering == 0)
      {
        return getLowestFreeBatchNumber(con, perWeek, year, week, -1);
      }
      // mode is unique number per year
      else
      {
        // For example, if the newest batch of the year has number 41, this returns 42, and if 42
        // and 43 are taken in the week, getFirstFreeBatch then returns 44.
        foundNumber = getMaxBatchNumber(year);

        if (foundNumber == -1)
        {
          // The first batch of a year starts at 3 for the CBD company code and at 1 for every
          // other company.
          return databaseCodeCBD ? 3 : 1;
        }
        // found last number + 1 for this year. Check if this number is free.
        foundNumber = getFirstFreeBatch(foundNumber, year, week);
        if (foundNumber <= 9999)
        {
          return foundNumber;
        }
        else
        {
          if (databaseCodeCBD && batchNumbering == 1)
          {
            // Searches the whole year (perWeek false) from number 3 upward.
            int lowestBatchNo = (int) getLowestFreeBatchNumber(con, false, year, week, 3);
            // check first batch number > 3. 
            long firstBatchNo = getFirstBatchNo(year, week);
            // getFirstBatchNo returns 1 when it finds no row, so an empty result also forces 3.
            if (firstBatchNo < 3)
            {
              lowestBatchNo = 3;
            }
            // A result outside 3 to 9999 is replaced by 3.
            return lowestBatchNo >= 3 && lowestBatchNo <= 9999 ? lowestBatchNo : 3;
          }

          return getLowestFreeBatchNumber(con, perWeek, year, week, -1);

        }
      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    // Reached only after a handled error.
    return 1;
  }


  /**
   * Reads one batch number for the session's business unit, week and year through
   * selectOneColumnGeneric. The filter uses a batchnumber condition with value 3, and origins 6
   * and 8 are excluded. The result is converted with ABSNumberUtils.toInt, with 1 as its fallback
   * argument.
   */
  private long getFirstBatchNo(int year, int week) throws ServerArchipelException
  {

    String sqlString = " SELECT b.batchnumber \n" +
                       "  FROM batch b\n" +
                       " WHERE   origin " + "<> 6" +
                       "   AND   origin   " + "<> 8";
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("b.businessunit_id", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getID()),
                    9);
    sc.addCondition("b.week", 1, Long.valueOf(week), 9);
    sc.addCondition("b.year", 1, Long.valueOf(year), 9);
    sc.addCondition("b.batchnumber", 1, Long.valueOf(3L), 9);
    return ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 1);

  }


  /**
   * Probes numbers upward from foundNumber for the session's business unit, year and week, and
   * returns the first one with no batch. The single statement is rebound on each pass, and the
   * previous result set is closed before each query. The loop stops once the number reaches 9999
   * without querying it, and a start of 10000 or more is returned unchanged, which the caller
   * reads as overflow.
   */
  private long getFirstFreeBatch(long foundNumber, int year, int week) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    boolean freeBatchNo = false;
    try
    {
      String sqlStatement = "select 1\r\n" + //
                            "  from BATCH B\r\n" + //
                            " where B.BUSINESSUNIT_ID = ?\r\n" + //
                            "   and B.YEAR = ?\r\n" + //
                            "   and B.WEEK = ?\r\n" + //
                            "   and B.BATCHNUMBER = ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      while (foundNumber < 9999 && !freeBatchNo)
      {
        idx = 1;
        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
        stmt.setInt(idx++, year);
        stmt.setInt(idx++, week);
        stmt.setLong(idx, foundNumber);
        DbUtils.close(rs);
        rs = stmt.executeQuery();
        if (!rs.next())
        {
          freeBatchNo = true;
        }
        if (!freeBatchNo)
        {
          foundNumber += 1;
        }
      }
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return foundNumber;
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
    return foundNumber;
  }


  /**
   * Returns the number after the one held by the most recently created batch, meaning the highest
   * BATCH_ID, for the session's business unit and year, leaving out origins 6 and 8. This follows
   * creation order, not the highest number. If the newest batch has number 17 while 30 exists, it
   * returns 18. No batch, or a handled error, gives -1.
   */
  private long getMaxBatchNumber(int year) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "select BATCHNUMBER + 1\r\n" + //
                          "  from BATCH\r\n" + //
                          " where BATCH_ID = (select max(B.BATCH_ID)\r\n" + //
                          "                     from BATCH B\r\n" + //
                          "                    where B.BUSINESSUNIT_ID = ?\r\n" + //
                          "                      and B.YEAR = ?\r\n" + //
                          "                      and B.ORIGIN not in (?, ?))";
    try
    {
      int idx = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
      stmt.setInt(idx++, year);
      stmt.setInt(idx++, 6);
      stmt.setInt(idx++, 8);
      rs = stmt.executeQuery();
      if (!rs.next())
      {
        return -1;
      }
      return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return -1;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }


  public long getNextBatchNumber(boolean perWeek, int year, int week) throws ServerArchipelException
  {
    // Same result as getNextAvailableBatchNumber on the current connection.
    return getNextAvailableBatchNumber(perWeek, year, week);
  }


  // Select all batch numbers and try to find the lowest unused number.
  private long getLowestFreeBatchNumber(Connection con, boolean perWeek, int year, int week, long greaterThanBatchNumber) throws ServerArchipelException
  {
    // Each existing number n, in the business unit and year and in the week when perWeek is set,
    // is a candidate when n + 1 is unused in that week, and the minimum of n + 1 is returned. With
    // numbers 1, 2 and 4 the candidates are 3 and 5, giving 3. With greaterThanBatchNumber -1, an
    // extra row numbered 0 makes 1 possible. With a positive bound, only numbers from the bound
    // upward count, so 5 with 5 and 6 taken gives 7.
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long ret = 1;
    try
    {
      // Select the first free number, not according the batch_id, but according the batch number
      // this Select takes in account the unique constraint on BUNU, Year, Week 
      sqlStatement = "select min(B.BATCHNUMBER) + 1\r\n" + //
                     "  from (select BATCH.BATCHNUMBER, BATCH.BUSINESSUNIT_ID, BATCH.WEEK, BATCH.YEAR\r\n" + //
                     "          from BATCH " + (greaterThanBatchNumber == -1 ? // (B) union (A)
          "union\r\n" + //
                     // (A) "select 0, ?, ?, ?" gives the availible number = 0 + 1 = 1
                             "        select 0, ?, ?, ?\r\n" + //
                     "          from BATCH" : "") + //
                     ") B\r\n" + //
                     " where B.BUSINESSUNIT_ID = ?\r\n" + (perWeek ? // use "batchnumber per week" settings
          " and B.WEEK = ? " : "") + //
                     "   and B.YEAR = ?\r\n" + //
                     "   and B.BATCHNUMBER >= " + (greaterThanBatchNumber > 0 ? "? " : "0 ") + //
                     "   and not exists (select 1\r\n" + //
                     "          from BATCH B2\r\n" + //
                     "         where B2.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID\r\n" + //
                     "           and B2.YEAR = B.YEAR\r\n" + //
                     "           and B2.BATCHNUMBER = B.BATCHNUMBER + 1\r\n" + //
                     "           and B2.WEEK = ?)"; // always filter on weekNo

      int idx = 1;
      stmt = con.prepareStatement(sqlStatement);
      // The three values of the union row are bound in its column order: business unit, week,
      // year.
      if (greaterThanBatchNumber == -1)
      { // (A)
        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
        stmt.setInt(idx++, week);
        stmt.setInt(idx++, year);
      }
      stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
      if (perWeek)
      {
        stmt.setInt(idx++, week);
      }
      stmt.setInt(idx++, year);
      if (greaterThanBatchNumber > 0)
      {
        stmt.setLong(idx++, greaterThanBatchNumber);
      }
      // The NOT EXISTS check filters on week even when perWeek is false, so the gap test is always
      // made within the given week.
      stmt.setInt(idx, week);

      rs = stmt.executeQuery();
      // MIN over no rows still returns one row whose value is NULL. getLong reads it as 0, which
      // is then mapped to 1.
      if (!rs.next())
      {
        return 1;
      }
      ret = rs.getLong(1);
      // A result of 0, or one above 9999 such as 10000, becomes 1.
      return ret == 0 ? 1 : (ret <= 9999 ? ret : 1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return 1;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * Loads the batch row through the base class, then adds the delivery-note count, which the
   * single-row select lacks.
   */
  @Override
  public void loadInfo(Batch obj) throws ServerArchipelException
  {
    super.loadInfo(obj);
    Batch b = obj;
    b.setCountDelNote(getCountDelNote(b.getID()));
  }


  /**
   * True when the unique residential item has any scan recorded in the batch. Handled errors
   * return false.
   */
  public boolean isUIScannedInBatch(long batchID, long uriID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try
    {
      sqlStatement = "select count(*) from residentialitemscan a where a.batch_id = ? and a.uniqueresidentialitem_link_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      stmt.setLong(2, uriID);
      rs = stmt.executeQuery();
      rs.next();

      return rs.getLong(1) > 0;
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * Check if batch is closed.
   * 
   * @param batchID
   * @return true if batch is closed, else false
   * @throws ServerArchipelException
   */
  public boolean isBatchClosed(long batchID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try
    {
      sqlStatement = "select count(1) from batch b where b.batch_id = ? and b.status = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      // Status 4 is the value this check treats as closed.
      stmt.setInt(2, 4);
      rs = stmt.executeQuery();
      rs.next();
      return rs.getLong(1) > 0;
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * Finds a batch by business unit, year, week and number, and loads it through loadInfo,
   * delivery-note count included. If several rows match, only the first is used. Returns null when
   * none matches or after a handled error.
   */
  public Batch getBatchForLabelPrinting(long buID, int year, int week, long batchNr) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    Batch b = null;
    try
    {
      sqlStatement = " select b.batch_id from batch b \n" //
                     // check bu_nu, year, week and batch nr
                     + "  where b.businessunit_id = ? and \n" //
                     + "      b.year = ? and b.week = ? and \n" //
                     + "      b.batchnumber = ? ";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, buID);
      stmt.setInt(idx++, year);
      stmt.setInt(idx++, week);
      stmt.setLong(idx++, batchNr);

      rs = stmt.executeQuery();

      if (rs.next())
      {
        b = new Batch(rs.getLong(1));
        loadInfo(b);

      }

    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
    return b;
  }


  /**
   * Loads the batch with the highest ID whose number is at least batchNr, across all business
   * units. When none exists, it returns a placeholder Batch with ID -1 holding only the lowest
   * active batch colour, or null when no colour is active either.
   */
  public Batch getMaxBatchForLabelPrinting(long batchNr) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    Batch b = null;
    try
    {
      sqlStatement = " select max(b.batch_id) from batch b where b.batchnumber >= ? ";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, batchNr);

      rs = stmt.executeQuery();

      if (rs.next())
      {
        long id = rs.getLong(1);
        // MAX over no rows returns NULL, not an empty result, so wasNull decides whether a batch
        // was found.
        if (!rs.wasNull())
        {
          b = new Batch(id);
          loadInfo(b);

        }
        else
        {
          // The first statement is closed before the variable is reused for the colour query.
          DbUtils.close(rs, stmt);
          sqlStatement = " select min(bc.batchcolor_id) from batchcolor bc where bc.active = 'Y' ";

          stmt = con.prepareStatement(sqlStatement);

          rs = stmt.executeQuery();

          if (rs.next())
          {
            id = rs.getLong(1);
            if (!rs.wasNull())
            {
              b = new Batch(-1);
              b.setBatchColor(new BatchColor(id));
            }
          }
        }
      }
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
    return b;
  }


  /**
   * Sets DIRECTINVOICETIMESTAMP to one shared current time on every listed batch. The IDs go into
   * IN lists of up to 1000 placeholders each. Elements must be Batch objects, because they are
   * cast when bound. A null or empty list runs no update.
   */
  public void updateDirectInvoiceTimestamp(ArrayList batches) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    Timestamp directInvoiceTimestamp = Timestamp.valueOf(LocalDateTime.now());
    try
    {
      if (batches != null && !batches.isEmpty())
      {
        int nrBatches = batches.size();
        int j = 0;
        Iterator itVar = batches.iterator();
        // A second iterator is used to get batches from the arraylist.
        Iterator itValue = batches.iterator();
        // A chunk starts with one placeholder, and each pass adds another except when a single
        // batch remains, so j runs one ahead of itVar. For 3 batches, pass 1 makes j 2 and pass 2
        // makes j 3. The update then runs with 3 IDs taken from itValue, nrBatches drops to 0 and
        // the loop ends. For 1001 batches, a chunk of 1000 is followed by a chunk of 1.
        while (itVar.hasNext() && nrBatches > 0)
        {
          if (j % 1000 == 0)
          {
            DbUtils.close(stmt);
            sqlStatement = "update BATCH set DIRECTINVOICETIMESTAMP = ? where Batch_Id in (? ";
            j++;
          }
          itVar.next();
          if (nrBatches != 1)
          {
            sqlStatement += ", ? ";
            j++;
          }
          // Execute the statement after 1000 batches
          // If only 1 batch needs to be updated in the last loop then execute the statement
          if (j != 0 && ((nrBatches < 1000 && j == nrBatches) || j % 1000 == 0))
          {
            sqlStatement += ")";
            logger.debug("sqlStatement = " + sqlStatement);
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setTimestamp(index++, directInvoiceTimestamp);
            for (int i = 0; i < j; i++)
            {
              long batchID = ((Batch) itValue.next()).getID();
              stmt.setLong(index++, batchID);
            }
            stmt.executeUpdate();
            nrBatches -= j;
            j = 0;
          }
        }
      }
      // An update that fails partway is handled; chunks already executed stay in the transaction.
      DbUtils.close(stmt);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }


  /**
   * Lists batches of the session's business unit in status 1 or 2 for one customer, newest ID
   * first. The WHERE condition on C.CUSTOMER_ID keeps only batches linked to that customer,
   * despite the left join. Columns are read in select order, ending with the week.
   */
  public List<Batch> getAllBatchesForSortDeviceScan(long customerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Batch> result = null;

    try
    {
      String sqlStatement = "SELECT " + "B.BATCH_ID, "
                            + "B.DAY_ID, "
                            + "B.BATCHCODE, "
                            + "B.BATCHNUMBER, "
                            + "B.BATCHDATE, "
                            + "B.BATCHCOLOR_ID, "
                            + "BC.BATCHCOLORNUMBER, "
                            + "BC.DESCRIPTION, "
                            + "BC.SCREENCOLOR, "
                            + "B.CUSTOMER_LINK_ID, "
                            + "C.CUSTOMERNUMBER, "
                            + "C.NAME, "
                            + "B.STATUS, "
                            + "(SELECT COUNT(*) FROM CLIENTDELIVERYNOTE CDN WHERE CDN.BATCH_ID = B.BATCH_ID), "
                            + "(SELECT CODE FROM DAY_DESC WHERE DAY_DESC.DAY_ID = B.DAY_ID AND DAY_DESC.LANGUAGE_ID = ?),"
                            + "B.WEEK "
                            + "FROM BATCH B "
                            + "LEFT OUTER JOIN CUSTOMER C ON B.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                            "\t\t\t, BATCHCOLOR BC "
                            + "WHERE B.BUSINESSUNIT_ID = ? "
                            + "AND "
                            + "\tC.CUSTOMER_ID = ?  AND B.BATCHCOLOR_ID = BC.BATCHCOLOR_ID  AND B.STATUS IN ( ?, ? ) "
                            + " ORDER BY B.BATCH_ID DESC";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(3, customerID);
      stmt.setLong(4, 1L);
      stmt.setLong(5, 2L);
      rs = stmt.executeQuery();
      result = new ArrayList<Batch>();
      while (rs.next())
      {
        int idx = 1;
        Batch b = new Batch(rs.getLong(idx++));
        b.setDay(new Day(rs.getLong(idx++)));
        b.setBatchCode(rs.getString(idx++));
        b.setBatchNumber(rs.getLong(idx++));
        b.setBatchDate(rs.getDate(idx++));
        b.setBatchColor(new BatchColor(rs.getLong(idx++)));
        b.getBatchColor().setBatchColorNumber(rs.getInt(idx++));
        b.getBatchColor().setDescription(rs.getString(idx++));
        b.getBatchColor().setScreenColor(rs.getString(idx++));
        long id = rs.getLong(idx++);
        if (rs.wasNull())
        {
          b.setCustomer(null);
          idx++;
          idx++;
        }
        else
        {
          b.setCustomer(new Customer(id));
          b.getCustomer().setNumber(rs.getLong(idx++));
          b.getCustomer().setName(rs.getString(idx++));
        }
        b.setStatus(rs.getInt(idx++));
        b.setCountDelNote(rs.getInt(idx++));
        b.getDay().addCode(
                           new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        b.setWeek(rs.getInt(idx++));
        result.add(b);
      }
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
    // Null after a handled error raised before the list was created.
    return result;
  }


  /**
   * True when any delivery note in the batch belongs to a customer whose PRINTCLIENTDELIVERYNOTE
   * value is in printCDN. The values go into the condition built by
   * prepareConditionsForSqlInSplitted, and only the batch ID is bound. A null or empty list
   * returns false without a query.
   */
  public boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, List<Integer> printCDN) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    if (printCDN == null || printCDN.isEmpty())
    {
      return false;
    }
    try
    {
      sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID\r\n" + //
                     "  from CLIENTDELIVERYNOTE CDN, CUSTOMERRESIDENTIALSETTINGS C\r\n" + //
                     " where CDN.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n" + //
                     "   and CDN.BATCH_ID = ?\r\n" + //
                     "   and" + prepareConditionsForSqlInSplitted("C.PRINTCLIENTDELIVERYNOTE", printCDN, printCDN.size());
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      rs = stmt.executeQuery();
      if (!rs.next())
      {
        return false;
      }
      // The ID is read only so that wasNull can be checked.
      rs.getLong(1);
      return !rs.wasNull();
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * For the given batch and every batch naming it as master, each batch that has delivery notes
   * gets the earliest delivery date of its own notes as DELIVERYDATE. It also gets the next
   * sequence number for that date within the session's business unit. Batches without delivery
   * notes do not appear in the grouped result and are not updated. Only the IDs of updated batches
   * are returned.
   */
  public ArrayList<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtUpdate = null;
    ResultSet rs = null;
    String sqlStatement = null;
    ArrayList<Batch> result = new ArrayList<Batch>();

    try
    {
      // given batch can be a master batch or a regular batch
      // (If a master batch is selected than the delivery date of the minimum CDN must be used for all slave batches)
      sqlStatement = "select min(cdn.deliverydate), cdn.batch_id\n" + //
                     "  from clientdeliverynote cdn\n" + //
                     " where cdn.batch_id in (select b.batch_id\n" + //
                     "                          from batch b\n" + //
                     "                         where b.batch_id = ?\n" + //
                     "                            or b.bulkmasterbatch_id = ?)\n" + //
                     " group by cdn.batch_id";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      stmt.setLong(2, batchID);
      rs = stmt.executeQuery();
      // get first available batch sequence number for the deliverydate
      stmtUpdate = con.prepareStatement("update batch\n" + //
                                        "   set deliverydate   = ?,\n" + //
                                        "       sequencenumber =\n" + //
                                        "       (select nvl(max(b2.sequencenumber), 0) + 1\n" + //
                                        "          from batch b2\n" + //
                                        "         where b2.businessunit_id = ?\n" + //
                                        "           and b2.deliverydate = ?)\n" + //
                                        " where batch_id = ?");
      while (rs.next())
      {
        Date deliveryDate = rs.getDate(1);
        long batchIDToUpdate = rs.getLong(2);
        stmtUpdate.setDate(1, deliveryDate);
        stmtUpdate.setLong(2, getSession().getCurrentBusinessUnit().getID());
        stmtUpdate.setDate(3, deliveryDate);
        stmtUpdate.setLong(4, batchIDToUpdate);
        if (stmtUpdate.executeUpdate() > 0)
        {
          result.add(new Batch(batchIDToUpdate));
        }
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
        DbUtils.close(rs, stmt);
        if (stmtUpdate != null)
        {
          stmtUpdate.close();
        }
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }

    return result;
  }


  /**
   * Minimal batch list for the session's business unit. The business unit takes parameter 1 and
   * the criteria values start at 2. Returns null after a handled error raised before the list was
   * created.
   */
  @SuppressWarnings("unchecked")
  public List<Batch> getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Batch> result = null;

    try
    {
      String sqlStatement = "SELECT A.BATCH_ID, A.DAY_ID, A.BATCHCODE, A.BATCHNUMBER, A.BATCHCOLOR_ID, A.BATCHDATE, A.STATUS, A.WEEK FROM BATCH A WHERE A.BUSINESSUNIT_ID = ? ";

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
      if (sqlWhere != null)
      {
        doBindVariables(2, stmt, sc);
      }

      rs = stmt.executeQuery();
      result = new ArrayList<Batch>();
      while (rs.next())
      {
        int idx = 1;
        Batch b = new Batch(rs.getLong(idx++));
        b.setDay(new Day(rs.getLong(idx++)));
        b.setBatchCode(rs.getString(idx++));
        b.setBatchNumber(rs.getLong(idx++));
        b.setBatchColor(new BatchColor(rs.getLong(idx++)));
        b.setBatchDate(rs.getDate(idx++));
        b.setStatus(rs.getInt(idx++));
        b.setWeek(rs.getInt(idx++));
        result.add(b);
      }
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }


  /**
   * Only the first matching delivery note is read, which is enough to answer yes or no. Handled
   * errors return false.
   */
  public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try
    {
      // if a given batch has at least a customer with printstickeratpackingstation == Y then the print button for customer stickers is enabled for this batch
      sqlStatement = "select cdn.clientdeliverynote_id\n" + "          from clientdeliverynote cdn, customerresidentialsettings c\n"
                     + "         where cdn.customer_link_id = c.customer_id\n" + "           and cdn.batch_id = ?\n"
                     + "           and c.printstickeratpackingstation = 'Y' ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      rs = stmt.executeQuery();
      if (!rs.next())
      {
        return false;
      }
      rs.getLong(1);
      return !rs.wasNull();
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * Sums up the RDN state of a batch. With presort batches, their rdnCreated values 0, 1 and 2 are
   * counted. All 0 gives 0. All 1, or a mix of 0 and 1 without 2, gives 1. All 2 gives 3, and any
   * other mix with a 2, such as 0, 0, 2, gives 2. Without presort batches, the packing note
   * statuses of the batch's delivery notes decide, and no statuses at all gives 0.
   */
  public int getRDNStatus(long batchID) throws ServerArchipelException
  {
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("batch", 1, Long.valueOf(batchID), 9);
    ArrayList<PresortBatch> presortBatches = genericGetAll(sc, PresortBatch.class);
    if (presortBatches != null && !presortBatches.isEmpty())
    {
      int noRdnCreatedNr = 0;
      int rdnInProgressNr = 0;
      int rdnFinalizedNr = 0;

      for (PresortBatch pb : presortBatches)
      {
        // Values other than 0, 1 and 2 are counted nowhere, but they still count toward the list
        // size in the comparisons below.
        switch (pb.getRdnCreated())
        {
          case 0:
            noRdnCreatedNr++;
            break;
          case 1:
            rdnInProgressNr++;
            break;
          case 2:
            rdnFinalizedNr++;
            break;
        }
      }
      if (presortBatches.size() == noRdnCreatedNr)
      {
        return 0;
      }
      else
      {
        if (presortBatches.size() == rdnInProgressNr || (rdnInProgressNr > 0 && noRdnCreatedNr > 0 && rdnFinalizedNr == 0))
        {
          return 1;
        }
        else
        {
          if (presortBatches.size() == rdnFinalizedNr)
          {
            return 3;
          }
          else
          {
            if (rdnFinalizedNr > 0)
            {
              return 2;
            }
          }
        }
      }
    }
    else
    {
      List<String> pnStatusesForCDNsInBatch = pdClientDeliveryNote.getPackingNoteStatusForClientDelNotesInBatch(batchID);
      if (pnStatusesForCDNsInBatch != null && !pnStatusesForCDNsInBatch.isEmpty())
      {
        boolean inProgress = false;
        // check all statuses for this batch. If one packing note is in a non finished status then the 
        // actual batch is still not finished by the RDN packing slip period (in progress = true)
        for (String statusCode : pnStatusesForCDNsInBatch)
        {
          if ("10".equals(statusCode) || "20".equals(statusCode))
          {
            inProgress = true;
            break;
          }
        }
        if (inProgress)
        {
          return 1;
        }
        else
        {
          // Statuses exist and none is "10" or "20".
          return 3;
        }
      }
    }
    return 0;
  }


  /**
   * Adds display-only data to a batch that was already loaded: scan percentages, RDN status when
   * the module is present, day number, description and code, closing user name and employee name.
   * The names are filled only when the batch already holds the matching references, so call this
   * after loadInfo.
   */
  public void loadExtraInfo(PersistentObject po) throws ServerArchipelException
  {
    Batch batch = (Batch) po;

    // read in scan info for UI display only
    long inscans = getCountScans(batch.getID(), 1L);
    long sortscans = getCountScans(batch.getID(), 6L);
    long outscans = getCountScans(batch.getID(), 2L);

    double percentageSorted = 0;
    if (inscans > 0)
    {
      percentageSorted = (double) sortscans / (double) inscans * 100;
    }
    double percentageOutscanned = 0;
    if (inscans > 0)
    {
      percentageOutscanned = (double) outscans / (double) inscans * 100;
    }
    batch.setPercentageSorted(percentageSorted);
    batch.setPercentageOutscanned(percentageOutscanned);

    boolean hasRESIDENTDELNOTE = false;
    try
    {
      // A failed module check is handled and treated as if the module were absent.
      hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    if (hasRESIDENTDELNOTE)
    {
      batch.setRdnStatus(getRDNStatus(batch.getID()));
    }


    // Columns come in this order: day number, day description, day code, closing user name,
    // employee name. The language ID is written into the text, so only the batch ID is bound.
    String sql = "select D.DAYNUMBER, "
                 + getCFsDescriptionSubSelect("A.DAY_ID", "DAY", "" + getSession().getCurrentLanguage().getID())
                 + ",(select code from day_desc where day_desc.day_id = a.day_id and day_desc.language_id = "
                 + getSession().getCurrentLanguage().getID() + ")," + "S.USERNAME,E.NAME "
                 + "from BATCH A left outer join SYSTEMUSER S on A.CLOSINGUSER_ID = S.SYSTEMUSER_ID "
                 + "left outer join EMPLOYEE E on A.EMPLOYEE_ID = E.EMPLOYEE_ID " + "join DAY D " + "on A.DAY_ID = D.DAY_ID "
                 + "where A.BATCH_ID = ? ";

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      con = Transaction.getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, batch.getID());
      rs = stmt.executeQuery();

      if (rs.next())
      {
        int index = 1;
        if (batch.getDay() != null)
        {
          batch.getDay().setDayNumber(rs.getByte(index++));
          batch.getDay()
              .addDescription(
                              new DescriptionObject('X', getSession().getCurrentLanguage(),
                                  rs.getString(index++)));
          batch.getDay()
              .addCode(
                       new DescriptionObject('X', getSession().getCurrentLanguage(),
                           rs.getString(index++)));
        }
        // Closing user
        if (batch.getClosingUser() != null)
        {
          batch.getClosingUser().setName(rs.getString(index++));
        }
        else
        {
          index++;
        }
        // Employee
        if (batch.getEmployee() != null)
        {
          batch.getEmployee().setName(rs.getString(index++));
        }
        else
        {
          index++;
        }
      }
    }

    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
  }
  
  
  /**
   * Like the customer sticker check, but limited to the listed delivery notes. The IDs are written
   * straight into the SQL text as an IN list, while the batch ID and flag "Y" are bound. A null or
   * empty list returns false without a query.
   */
  public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    if (deliveryNoteIDs == null || deliveryNoteIDs.isEmpty())
    {
      return false;
    }

    try
    {
      // if a given batch has at least a customer with printstickeratpackingstation == Y then the print button for customer stickers is enabled for this batch
      sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID \n" + 
                        "  from CLIENTDELIVERYNOTE CDN, CUSTOMERRESIDENTIALSETTINGS C \n" + 
                        " where CDN.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n" + 
                        "   and CDN.BATCH_ID = ? \n" + 
                        "   and C.PRINTSTICKERATPACKINGSTATION = ? \n" + 
                        "   and CDN.CLIENTDELIVERYNOTE_ID in ";
      // The Long values print as plain numbers, so the list [7, 9] becomes "(7,9)".
      StringBuilder deliveryNoteIDBuilfer = new StringBuilder("(");
      for (int i=0 ; i<deliveryNoteIDs.size() ; i++)
      {
          deliveryNoteIDBuilfer.append(String.valueOf(deliveryNoteIDs.get(i)));
          if (i < (deliveryNoteIDs.size()-1))
          {
              deliveryNoteIDBuilfer.append(",");
          }
      }
      deliveryNoteIDBuilfer.append(")");
      sqlStatement += deliveryNoteIDBuilfer.toString();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      stmt.setString(2, "Y");

      rs = stmt.executeQuery();
      if (!rs.next())
      {
        return false;
      }
      rs.getLong(1);
      return !rs.wasNull();
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * Counts, per customer of the batch's delivery notes, the unique residential items of each
   * note's client that have the stay ID returned by appServerCache.getStayID(5, 70, default
   * locale). The left join keeps customers without such items, and COUNT of the ID ignores NULLs,
   * so they show 0. With the SORTINGCABINET module the rows are also split by the workstation of
   * the cabinet box holding each item, so one customer can appear several times.
   */
  public List<DTODelayedBatch> getDelayedPiecesForBatch(long batchID) throws ServerArchipelException
  {
    List<DTODelayedBatch> delayedPieces = new ArrayList<DTODelayedBatch>();

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    boolean hasSortingCabinet = systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGCABINET);
    long stayID = appServerCache.getStayID(5, 70, Locale.getDefault());
    try
    {
      sqlStatement = //
                 " select C.CUSTOMERNUMBER, C.NAME, count(URI.PRIMARYID)\r\n" + //
                     (hasSortingCabinet ? ", WS.CODE" : "") + //
                     "   from CLIENTDELIVERYNOTE CDN\r\n" + //
                     "   join BATCH B\r\n" + //
                     "     on CDN.BATCH_ID = B.BATCH_ID\r\n" + //
                     "   join CUSTOMER C\r\n" + //
                     "     on CDN.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n" + //
                     "   left outer join UNIQUERESIDENTIALITEM URI\r\n" + //
                     "     on (URI.CLIENT_ID = CDN.CLIENT_LINK_ID and URI.STAY_ID = ?)\r\n" + //
                     (hasSortingCabinet ? "\t left outer join SORTINGCABINETBOXCONTENTS SCBC\r\n" + //
          "     on SCBC.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID\r\n" + //
          "   left outer join SORTINGCABINETBOX SCB\r\n" + //
          "     on SCBC.SORTINGCABINETBOX_ID = SCB.SORTINGCABINETBOX_ID\r\n" + //
          "   left outer join WORKSTATION WS\r\n" + //
          "     on SCB.WORKSTATION_ID = WS.WORKSTATION_ID" : "") + //
                     "  where B.BATCH_ID = ?\r\n" + //
                     "  group by C.CUSTOMERNUMBER, C.NAME" + //
                     (hasSortingCabinet ? ", WS.CODE" : "");

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // The stay ID sits in the join condition before the WHERE clause, so it takes parameter 1
      // and the batch ID parameter 2.
      stmt.setLong(index++, stayID);
      stmt.setLong(index, batchID);
      rs = stmt.executeQuery();

      while (rs.next())
      {
        index = 1;
        DTODelayedBatch dtoDelayedBatch = new DTODelayedBatch();
        dtoDelayedBatch.setBatchID(batchID);
        dtoDelayedBatch.setCustomerNumber(rs.getLong(index++));
        dtoDelayedBatch.setCustomerName(rs.getString(index++));
        dtoDelayedBatch.setDelayedQty(rs.getInt(index++));
        if (hasSortingCabinet)
        {
          dtoDelayedBatch.setWorkstationCode(rs.getString(index));
        }
        delayedPieces.add(dtoDelayedBatch);
      }
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }

    finally
    {
      DbUtils.close(rs, stmt);
    }
    return delayedPieces;
  }
}
