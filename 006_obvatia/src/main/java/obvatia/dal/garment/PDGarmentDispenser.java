/*
 * Reads and writes rows of the GARMENTDISPENSER table as GarmentDispenser objects on top of the
 * PersistenceDelegate base class. The constructor fills the inherited CREATE, LOAD, STORE and
 * REMOVE statements, and create, store and loadInfo bind or read their parameters in exactly those
 * column orders. Each finder takes the current connection from Transaction, prepares its own
 * statement, maps rows into GarmentDispenser objects (often with only a few fields set), passes
 * failures to ExceptionHandlerServer and closes resources through DbUtils. After a create or store
 * of a dispenser flagged for pool use, the pool flag is cleared on the customer's other
 * dispensers, so the saved one is the customer's only pool dispenser.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.dispenser.GarmentDispenserForMessageBroker;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; getParams, genericLoadInfo, getSQLWhere, doBindVariables,
 * getTableNextID, getSession, getSysUserID, prepareConditionsForSqlInSplitted and logger are all
 * inherited, since this class does not declare them.
 */
@Repository
public class PDGarmentDispenser extends PersistenceDelegate<GarmentDispenser>
{
  /**
   * Sets the four inherited statement strings. CREATE and LOAD list the same 17 columns in the
   * same order, and STORE sets the 16 non-key columns in that order and takes the key last.
   * create, loadInfo and store rely on these positions, so a column added here must be added there
   * at the same index.
   */
  public PDGarmentDispenser()
  {
    // getParams(17) must equal the number of listed columns; create binds indices 1 to 17 in this
    // column order, with the generated id first.
    CREATE = "insert into GARMENTDISPENSER (garmentdispenser_id, customer_id, code, description, deliverypoint_id, dispensernumber, sortaddress1, sortaddress2, systemuser_id, timestamp, interfacetype, usedforpool, usesecondaryid, interface, sequencenumber, communicationtype, lastimporttimestamp) values (" + getParams(17) + ")";
    LOAD = "select garmentdispenser_id, customer_id, code, description, deliverypoint_id, dispensernumber " +
                 " , sortaddress1, sortaddress2, systemuser_id, timestamp, interfacetype, usedforpool, usesecondaryid, interface, sequencenumber, communicationtype, lastimporttimestamp from GARMENTDISPENSER where garmentdispenser_id = ? ";
    // The key is the 17th placeholder, after the 16 SET columns, which matches the final setLong
    // in store.
    STORE = "update GARMENTDISPENSER set customer_id = ?, code = ?, description = ?, deliverypoint_id = ?, " +
                  "	dispensernumber = ?, sortaddress1 = ?, sortaddress2 = ?, systemuser_id = ?, timestamp = ?, interfacetype = ?, usedforpool = ?, usesecondaryid = ?, interface = ?, sequencenumber = ?, communicationtype = ?, lastimporttimestamp = ?" +
                  "where garmentdispenser_id = ? ";
    REMOVE = "delete from GARMENTDISPENSER where garmentdispenser_id = ? ";
  }

  /**
   * Binds the STORE parameters in column order and executes the update. The caller-supplied
   * sysUserID and the current JVM time are written instead of any values held by obj, and the two
   * flags are stored as "Y" or "N". If no row matches the id, a SQLException with vendor code 1403
   * is thrown, so updating a missing record surfaces as an error rather than doing nothing.
   */
  @Override
  public void store(PreparedStatement stmt, GarmentDispenser obj, long sysUserID) throws Exception
  {
    GarmentDispenser gd = obj;
    int index = 1;
    // Customer and delivery point must be non-null here; a null reference fails with
    // NullPointerException before the update runs.
    stmt.setLong(index++, gd.getCustomer().getID());
    stmt.setString(index++, gd.getCode());
    stmt.setString(index++, gd.getDescription());
    stmt.setLong(index++, gd.getDeliveryPoint().getID());
    stmt.setInt(index++, gd.getDispenserNumber());
    stmt.setString(index++, gd.getSortAddress1());
    stmt.setString(index++, gd.getSortAddress2());
    stmt.setLong(index++, sysUserID);
    // The audit timestamp comes from the application clock at bind time, not from the database.
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setInt(index++, gd.getInterfaceType());
    stmt.setString(index++, gd.isUsedForPool() ? "Y" : "N");
    stmt.setString(index++, gd.isUseSecondaryID() ? "Y" : "N");
    stmt.setLong(index++, gd.getInterfaceI());
    stmt.setInt(index++, gd.getSequenceNumber());
    stmt.setInt(index++, gd.getCommunicationType());
    stmt.setTimestamp(index++, gd.getLastImportTimestamp());
    // After sixteen increments index is 17, which is the key placeholder at the end of STORE.
    stmt.setLong(index, obj.getID());
    int rows = stmt.executeUpdate();
    if (rows == 0)
    {
      throw new SQLException("", "", 1403);
    }
  }

  /**
   * Lists dispensers that match the selection criteria, joined to DELIVERYPOINT so the delivery
   * point description comes from the same query. For every row it also calls genericLoadInfo on
   * the customer and the delivery point, which adds two loads per row. If
   * ExceptionHandlerServer.handle returns instead of throwing, the result is whatever al held at
   * that point: null if the failure came before the list was created.
   */
  @Override
	public ArrayList<GarmentDispenser> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  ArrayList<GarmentDispenser> al = null;
	  try
	  {
	    // Column 11 is the delivery point description, so from interface type on the indexes are
	    // one higher than in LOAD. USESECONDARYID is not selected, so this method never sets
	    // useSecondaryID.
	    String sqlStatement = "SELECT GARMENTDISPENSER.GARMENTDISPENSER_ID, GARMENTDISPENSER.CUSTOMER_ID, " +
	                    "GARMENTDISPENSER.CODE, GARMENTDISPENSER.DESCRIPTION, GARMENTDISPENSER.DELIVERYPOINT_ID, " +
	                    "GARMENTDISPENSER.DISPENSERNUMBER, GARMENTDISPENSER.SORTADDRESS1, GARMENTDISPENSER.SORTADDRESS2, " +
	                    "GARMENTDISPENSER.SYSTEMUSER_ID, GARMENTDISPENSER.TIMESTAMP, B.DESCRIPTION, " +
	                    "GARMENTDISPENSER.INTERFACETYPE, GARMENTDISPENSER.USEDFORPOOL, GARMENTDISPENSER.INTERFACE, " +
	                    "GARMENTDISPENSER.SEQUENCENUMBER, GARMENTDISPENSER.COMMUNICATIONTYPE, GARMENTDISPENSER.LASTIMPORTTIMESTAMP " +
	                    " FROM GARMENTDISPENSER , DELIVERYPOINT B WHERE GARMENTDISPENSER.DELIVERYPOINT_ID = B.DELIVERYPOINT_ID ";
      // A null result means there are no criteria. The extra AND clause and the bind step are then
      // both skipped, which keeps the placeholder count and the bound values in step.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null)
        doBindVariables(stmt,sc);
      rs = stmt.executeQuery();
      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next())
      {
        long id = rs.getLong(1);
        GarmentDispenser gd = new GarmentDispenser(id);
        gd.setCustomer(new Customer(rs.getLong(2)));
        gd.setCode(rs.getString(3));
        gd.setDescription(rs.getString(4));
        gd.setDeliveryPoint(new DeliveryPoint(rs.getLong(5)));
        gd.setDispenserNumber(rs.getInt(6));
        gd.setSortAddress1(rs.getString(7));
        gd.setSortAddress2(rs.getString(8));
        gd.setSystemUserID(rs.getLong(9));
        gd.setTimestamp(rs.getTimestamp(10));
        // Sets the joined description on the ID-only DeliveryPoint created above, before
        // genericLoadInfo loads that object.
        gd.getDeliveryPoint().setDescription(rs.getString(11));
        genericLoadInfo(gd.getCustomer());
        genericLoadInfo(gd.getDeliveryPoint());
        gd.setInterfaceType(rs.getInt(12));
        // Only the exact string "Y" gives true; "N", null or any other value gives false.
        gd.setUsedForPool("Y".equals(rs.getString(13)));
        gd.setInterfaceI(rs.getInt(14));
        gd.setSequenceNumber(rs.getInt(15));
        gd.setCommunicationType(rs.getInt(16));
        gd.setLastImportTimestamp(rs.getTimestamp(17));
        al.add(gd);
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
    return al;
  }

  /**
   * Returns the first code of a customer's dispensers, with optional filters: interfaceI and
   * seqNum apply only when they are greater than -1, and usePool restricts to rows flagged "Y".
   * Returns null when no row matches, and also when a handled exception is passed to
   * ExceptionHandlerServer.handle and that call returns.
   */
  public String getFirstGarmentDispenserCode(long customerID, int interfaceI, int seqNum, boolean usePool) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // The order puts codes the database's isnumeric accepts first, then shorter codes, then text
      // order. For example, codes "10", "9" and "A" come out as "9", "10", "A", so the numeric
      // code with the smallest value wins over a text-order comparison.
      String sqlStatement = "select CODE from GARMENTDISPENSER where CUSTOMER_ID = ? " +
                    (interfaceI > -1 ? " and INTERFACE = ? " : "") +
                    (seqNum > -1 ? " and SEQUENCENUMBER = ? " : "") +
                    (usePool ? " and GARMENTDISPENSER.USEDFORPOOL = ? " : "") +
                    " order by case when isnumeric(CODE) = 1 then 0 else 1 end, length(CODE), CODE";
      stmt = con.prepareStatement(sqlStatement);
      // Parameters are bound in the same conditional order used to build the SQL, so each filter's
      // test must match in both places.
      int index = 1;
      stmt.setLong(index++,customerID);
      if (interfaceI > -1)
        stmt.setInt(index++,interfaceI);
      if (seqNum > -1)
        stmt.setInt(index++, seqNum);
      // No increment is needed because the pool flag is always the last placeholder.
      if (usePool)
        stmt.setString(index, "Y");
      rs = stmt.executeQuery();
      new ArrayList<>(rs.getFetchSize());
      if (!rs.next())
        return null;
      return rs.getString(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Returns the lowest non-zero INTERFACETYPE among the customer's dispensers. It returns 0 when
   * there is none, and also after a handled exception, so callers cannot tell those cases apart.
   */
  public int getInterfaceTypeGarmentDispenser(long customerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "SELECT INTERFACETYPE FROM GARMENTDISPENSER WHERE CUSTOMER_ID = ? AND INTERFACETYPE <> 0 ORDER BY INTERFACETYPE";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,customerID);
      rs = stmt.executeQuery();
      new ArrayList<>(rs.getFetchSize());
      if (!rs.next())
        return 0;
      return rs.getInt(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Reads one record through the caller's prepared LOAD statement. Column 1 is skipped because obj
   * already carries the id. The customer and the delivery point are set as ID-only objects, and
   * loadDetails fills them in. A missing row raises SQLException with vendor code 1403. Only the
   * result set is closed here; the statement stays with the caller.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, GarmentDispenser obj) throws Exception
  {
    GarmentDispenser gd = obj;
    stmt.setLong(1, gd.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (rs.next())
      {
        gd.setCustomer(new Customer(rs.getLong(2)));
        gd.setCode(rs.getString(3));
        gd.setDescription(rs.getString(4));
        gd.setDeliveryPoint(new DeliveryPoint(rs.getLong(5)));
        gd.setDispenserNumber(rs.getInt(6));
        gd.setSortAddress1(rs.getString(7));
        gd.setSortAddress2(rs.getString(8));
        gd.setSystemUserID(rs.getLong(9));
        gd.setTimestamp(rs.getTimestamp(10));
        // In LOAD, column 11 is INTERFACETYPE, unlike getCollection, whose extra joined
        // description shifts this column to 12.
        gd.setInterfaceType(rs.getInt(11));
        gd.setUsedForPool("Y".equals(rs.getString(12)));
        gd.setUseSecondaryID("Y".equals(rs.getString(13)));
        gd.setInterfaceI(rs.getInt(14));
        gd.setSequenceNumber(rs.getInt(15));
        gd.setCommunicationType(rs.getInt(16));
        gd.setLastImportTimestamp(rs.getTimestamp(17));
      }
      else
        throw new SQLException("", "", 1403);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Fills the ID-only customer and delivery point set by loadInfo, so it must run after loadInfo;
   * a null reference from an unloaded object would reach genericLoadInfo unchanged.
   */
  @Override
  public void loadDetails(GarmentDispenser obj) throws ServerArchipelException
  {
    GarmentDispenser gd = obj;
    genericLoadInfo(gd.getCustomer());
    genericLoadInfo(gd.getDeliveryPoint());
  }

	/**
	 * Takes the next key for GARMENTDISPENSER from getTableNextID on the transaction connection,
	 * binds the 17 CREATE parameters in column order and executes the insert. The id is written
	 * into obj before execution, so obj keeps the new id even if the insert then throws. As in
	 * store, the audit user is the sysUserID argument and the timestamp is the current time.
	 */
	@SuppressWarnings("Duplicates")
  @Override
	public long create(PreparedStatement stmt, GarmentDispenser obj, long sysUserID) throws Exception
	{
    GarmentDispenser gd = obj;
	  long id = 0;
	  id = getTableNextID(Transaction.getConnection(), "GARMENTDISPENSER");
    stmt.setLong(1, id);
    obj.setID(id);
    stmt.setLong(2, gd.getCustomer().getID());
    stmt.setString(3, gd.getCode());
    stmt.setString(4, gd.getDescription());
    stmt.setLong(5, gd.getDeliveryPoint().getID());
    stmt.setInt(6, gd.getDispenserNumber());
    stmt.setString(7, gd.getSortAddress1());
    stmt.setString(8, gd.getSortAddress2());
    stmt.setLong(9, sysUserID);
    stmt.setTimestamp(10, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setInt(11, gd.getInterfaceType());
    stmt.setString(12, gd.isUsedForPool() ? "Y" : "N");
    stmt.setString(13, gd.isUseSecondaryID() ? "Y" : "N");
    stmt.setInt(14, gd.getInterfaceI());
    stmt.setInt(15, gd.getSequenceNumber());
    stmt.setInt(16, gd.getCommunicationType());
    stmt.setTimestamp(17, gd.getLastImportTimestamp());
    stmt.execute();
	  return id;
	}

  /**
   * Maps selection-criteria property names to column names qualified with the table name, so they
   * stay unambiguous in getCollection's join with DELIVERYPOINT. Matching is case-sensitive and
   * exact, for example "deliveryPoint" but not "deliverypoint". Any other name throws
   * IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    if (property.equals("customer_id"))
      return "GARMENTDISPENSER.CUSTOMER_ID";
    else if (property.equals("interface"))
      return "GARMENTDISPENSER.INTERFACE";
    else if (property.equals("sequencenumber"))
      return "GARMENTDISPENSER.SEQUENCENUMBER";
    else if (property.equals("deliveryPoint"))
      return "GARMENTDISPENSER.DELIVERYPOINT_ID";
    else
      throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Returns true when the customer has at least one wearer who is active today, has an employment
   * with neither a dispenser nor a locker, and has no employment at all with a dispenser set. One
   * row is enough; the result set is not read further.
   */
  @SuppressWarnings("Duplicates")
  public boolean hasCustomerNotConnectedWearers(long customerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean has = false;
    // Today's date is computed once, so both date placeholders compare against the same day.
    Date currentDate = Date.valueOf(LocalDate.now());
    try
    {
      // active wearers of which no employment is linked to a garment dispenser or locker
      String sqlStatement = "select w.wearer_id from wearer w,weareremployment we where w.customer_id = ? and w.wearer_id = we.wearer_id and nvl(we.garmentdispenser_id, 0) = 0 and nvl(we.locker_id, 0) = 0 and not( w.dateinactive < ? or w.dateactive > ? ) " +
                        "and not exists (select a.weareremployment_id from weareremployment a " +
                        " where a.wearer_id = w.wearer_id " +
                        "and a.garmentdispenser_id is not null)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setDate(2, currentDate);
      stmt.setDate(3, currentDate);
      rs = stmt.executeQuery();
      if (rs.next())
        has = true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return has;
  }

  /**
   * Returns one object per distinct DISPENSERNUMBER among the customer's dispensers whose code
   * lies in the inclusive range from minGDCode to maxGDCode, with INTERFACE bound to 0. Only
   * dispenserNumber is set on each result. The range compares strings, so min "1" and max "5" also
   * take in "10", because "10" sorts between them.
   */
  public List<GarmentDispenser> getGarmentDispensersForInitialUpload(long customerID, String minGDCode, String maxGDCode) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<GarmentDispenser> al = new ArrayList<>();
    try
    {
      String sqlStatement = "SELECT DISTINCT GARMENTDISPENSER.DISPENSERNUMBER" +
                    " FROM GARMENTDISPENSER" +
                    " WHERE GARMENTDISPENSER.CUSTOMER_ID = ? " +
                    " AND GARMENTDISPENSER.CODE >= ? " +
                    " AND GARMENTDISPENSER.CODE <= ? " +
                    "AND GARMENTDISPENSER.INTERFACE = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setString(2, minGDCode);
      stmt.setString(3, maxGDCode);
      stmt.setInt(4, 0);
      rs = stmt.executeQuery();
      while (rs.next()) {
        GarmentDispenser gd = new GarmentDispenser();
        gd.setDispenserNumber(rs.getInt(1));
        al.add(gd);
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
    return al;
  }

  /**
   * Works in two steps. It first finds the distinct customers that use garment dispensers and have
   * a product-list entry for productID, with size definition code '*', active today, both ends
   * inclusive. For each such customer it then runs one reused statement to list that customer's
   * dispenser codes in code order. Each result holds only a code and the customer object, which is
   * shared by all dispensers of that customer. Only SQLException is caught; other exceptions
   * propagate.
   */
  public List<GarmentDispenser> getAllRecordsLinkedWithActivePLPC(long productID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtGD = null;
    PreparedStatement stmt = null;
    ResultSet rsGD = null;
    ResultSet rs = null;
    List<GarmentDispenser> allGarmentDispensers = new ArrayList<>();
    try
    {
      String sqlStatement = "select distinct PLPC.CUSTOMER_ID " +
                    "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C, SIZEDEFINITION SD " +
                    "where PLPC.CUSTOMER_ID = C.CUSTOMER_ID " +
                    "and C.USESGARMENTDISPENSER = 'Y' " +
                    "AND PLPC.PRODUCT_ID = ? " +
                    "and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                    "and SD.CODE = '*' " +
                    "AND PLPC.DATEACTIVE <= ? " +
                    "and PLPC.DATEINACTIVE >= ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmtGD = con.prepareStatement("select CODE from GARMENTDISPENSER where CUSTOMER_ID = ? ORDER BY CODE ");
      Date today = Date.valueOf(LocalDate.now());
      stmt.setLong(1, productID);
      stmt.setDate(2, today);
      stmt.setDate(3, today);
      rs = stmt.executeQuery();
      while (rs.next()) {
        Customer customer = new Customer(rs.getLong(1));
        stmtGD.setLong(1, customer.getID());
        // Under JDBC, running stmtGD again closes its previous result set, so only the last one is
        // still open for the finally block.
        rsGD = stmtGD.executeQuery();
        while (rsGD.next()) {
          GarmentDispenser garmentDispenser = new GarmentDispenser();
          garmentDispenser.setCustomer(customer);
          garmentDispenser.setCode(rsGD.getString(1));
          allGarmentDispensers.add(garmentDispenser);
        }
      }
    }
    catch (SQLException sqle)
    {
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
      // All four closes share one try, so a SQLException from one close skips the closes after it.
      try
      {
        DbUtils.close(rs);
        if (rsGD != null)
          rsGD.close();
        DbUtils.close(stmt);
        if (stmtGD != null)
          stmtGD.close();
      } catch (SQLException sqle) {
        ExceptionHandlerServer.handle(sqle);
      }

    }
    return allGarmentDispensers;
  }

  /**
   * Despite its name, this returns the maximum dispenser number plus one, which is the next free
   * number. MAX always yields one row; for a customer without dispensers it is SQL NULL, which
   * getInt reads as 0. For example, numbers 3 and 7 give 8, and no dispensers give 0.
   */
  @SuppressWarnings("Duplicates")
  public int getMaxDispenserNumberForCustomer(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select max(gd.dispensernumber) + 1 from garmentdispenser gd where gd.customer_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      if (!rs.next())
        return 0;
      return rs.getInt(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Finds the code of the first dispenser, in code text order, linked to any of the wearer's
   * employments. Returns null when no employment has a dispenser.
   */
  public String getFirstGarmentDispenserCodeFromWearer(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "SELECT G.CODE " +
                    "FROM GARMENTDISPENSER G, WEARER W, WEAREREMPLOYMENT WE " +
                    "WHERE W.WEARER_ID = ? AND  WE.WEARER_ID = W.WEARER_ID AND G.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID " +
                    "ORDER BY G.CODE";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      rs = stmt.executeQuery();
      new ArrayList<>(rs.getFetchSize());
      if (!rs.next())
        return null;
      return rs.getString(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Looks up a dispenser by customer and code. When several rows share the code, ORDER BY 1 picks
   * the lowest GARMENTDISPENSER_ID. Only the id, dispenser number, interface and sequence number
   * are set. The result is null when nothing matches or when a handled exception occurs.
   */
  public GarmentDispenser getGarmentDispenserForCode(long customerID, String code) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    GarmentDispenser gd = null;
    try {
      String sqlStatement = "SELECT GARMENTDISPENSER_ID, DISPENSERNUMBER, interface, sequencenumber FROM GARMENTDISPENSER WHERE CUSTOMER_ID = ? AND CODE = ? ORDER BY 1";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setString(2, code);
      rs = stmt.executeQuery();
      if (rs.next()) {
        gd = new GarmentDispenser(rs.getLong(1));
        gd.setDispenserNumber(rs.getInt(2));
        gd.setInterfaceI(rs.getInt(3));
        gd.setSequenceNumber(rs.getInt(4));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // Returning inside catch still runs finally, so the statement and result set are closed.
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return gd;
  }

  /**
   * A newly created dispenser gets the same pool rule as an updated one.
   */
  @Override
  protected void actionsAfterCreatePO(GarmentDispenser obj) throws ServerArchipelException {
    actionsAfterStorePO(obj);
  }

  /**
   * When the saved dispenser is used for the pool, clears USEDFORPOOL on every other dispenser of
   * the same customer that has it set, and stamps the current session user and time. For example,
   * if A and B are flagged "Y" and C is saved with the flag, A and B become "N" and C stays "Y".
   * The rule covers the whole customer, not only one interface and sequence number. It needs obj's
   * id and customer to be set.
   */
  @Override
  protected void actionsAfterStorePO(GarmentDispenser obj) throws ServerArchipelException {
    GarmentDispenser gd = obj;
    if (!gd.isUsedForPool())
      return;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = "";
    try {
      sqlStatement = "UPDATE GARMENTDISPENSER SET USEDFORPOOL = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE  GARMENTDISPENSER_ID <> ? AND CUSTOMER_ID = ? AND USEDFORPOOL ='Y' ";
      stmt = con.prepareStatement(sqlStatement);
      // The audit user comes from the session profile, not from a sysUserID argument as in create
      // and store.
      stmt.setLong(1, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(3, gd.getID());
      stmt.setLong(4, gd.getCustomer().getID());
      int rows = stmt.executeUpdate();
      logger.debug("GARMENTDISPENSER, actionsAfterStorePO, updated " + rows + " rows.");
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Returns the first dispenser of the customer at the given delivery point, with id, number, code
   * and interface set. There is no ORDER BY, so when several rows match, the database decides
   * which one is returned. The result is null when none match.
   */
  public GarmentDispenser getGarmentDispenserForDeliveryPoint(long customerID, long deliveryPointID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    GarmentDispenser gd = null;
    try {
      sqlStatement = "select gd.GARMENTDISPENSER_ID, gd.DISPENSERNUMBER, gd.code, gd.interface from garmentdispenser gd where gd.customer_id = ? and gd.deliverypoint_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, deliveryPointID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        gd = new GarmentDispenser(rs.getLong(1));
        gd.setDispenserNumber(rs.getInt(2));
        gd.setCode(rs.getString(3));
        gd.setInterfaceI(rs.getInt(4));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return gd;
  }

  /**
   * Lists every dispenser matching the exact customer, interface and sequence number, sorted by
   * code. There are no optional sentinels here: every argument is always applied.
   */
  public List<GarmentDispenser> getGarmentDispenserForCustomer(long customerID, int interfaceI, int seqNo) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    List<GarmentDispenser> al = new ArrayList<>();
    try {
      sqlStatement = "select gd.GARMENTDISPENSER_ID, gd.DISPENSERNUMBER, gd.code, gd.interface, gd.sequencenumber, gd.communicationtype from garmentdispenser gd where gd.customer_id = ? and gd.interface = ? and gd.sequencenumber = ? order by gd.code asc";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setInt(2, interfaceI);
      stmt.setInt(3, seqNo);
      rs = stmt.executeQuery();
      while (rs.next()) {
        GarmentDispenser gd = null;
        gd = new GarmentDispenser(rs.getLong(1));
        gd.setDispenserNumber(rs.getInt(2));
        gd.setCode(rs.getString(3));
        gd.setInterfaceI(rs.getInt(4));
        gd.setSequenceNumber(rs.getInt(5));
        gd.setCommunicationType(rs.getInt(6));
        al.add(gd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Returns the customer's pool dispenser for one interface and sequence number, or null. Only the
   * first row is used and there is no ordering. The pool rule in actionsAfterStorePO keeps only
   * one flagged dispenser per customer.
   */
  public GarmentDispenser getGarmentDispenserForCustomerPool(long customerID, int interfaceI, int sequenceNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    GarmentDispenser gd = null;
    try {
      sqlStatement = "select gd.GARMENTDISPENSER_ID, gd.DISPENSERNUMBER, gd.code, gd.USESECONDARYID \r\n" +
                    "  from garmentdispenser gd where gd.customer_id = ? and gd.usedforpool = 'Y' and gd.interface = ? and gd.sequencenumber = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setInt(2, interfaceI);
      stmt.setInt(3, sequenceNumber);
      rs = stmt.executeQuery();
      if (rs.next()) {
        gd = new GarmentDispenser(rs.getLong(1));
        gd.setDispenserNumber(rs.getInt(2));
        gd.setCode(rs.getString(3));
        gd.setUseSecondaryID("Y".equals(rs.getString(4)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return gd;
  }

  /**
   * True as soon as any of the customer's dispensers has USESECONDARYID = 'Y'; the selected
   * columns are never read.
   */
  public boolean hasGarmentDispenserForSecondaryID(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      sqlStatement = "select gd.GARMENTDISPENSER_ID, gd.DISPENSERNUMBER, gd.code, gd.USESECONDARYID \r\n" +
                    "  from garmentdispenser gd where gd.customer_id = ? and gd.USESECONDARYID = 'Y'";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      return rs.next();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Lists the customer's dispensers with INTERFACE fixed to 6, with optional filters. seqNumber
   * applies only when above 0, so 0 turns it off, unlike the > -1 checks in
   * getFirstGarmentDispenserCode. minGDCode is ignored when it is exactly a single space, and
   * maxGDCode when it equals "ZZZZZZ" in any case. For example, seqNumber 0, min " " and max
   * "zzzzzz" leave only the customer and interface conditions. The code bounds compare strings,
   * inclusively.
   */
  public List<GarmentDispenser> getSpecificWnCGarmentDispensers(long customerID, int seqNumber, String minGDCode, String maxGDCode) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    List<GarmentDispenser> al = new ArrayList<>();
    try {
      sqlStatement = "select GD.GARMENTDISPENSER_ID,\r\n" +
                    "       GD.CUSTOMER_ID,\r\n" +
                    "       GD.CODE,\r\n" +
                    "       GD.DESCRIPTION,\r\n" +
                    "       GD.DISPENSERNUMBER,\r\n" +
                    "       GD.INTERFACETYPE,\r\n" +
                    "       GD.USEDFORPOOL,\r\n" +
                    "       GD.INTERFACE,\r\n" +
                    "       GD.SEQUENCENUMBER " +
                    "  from GARMENTDISPENSER GD\r\n" +
                    " where GD.CUSTOMER_ID = ?\r\n" +
                    "   and GD.INTERFACE = ? " + (seqNumber > 0 ? " and GD.SEQUENCENUMBER = ? " : "") +
                    (!" ".equals(minGDCode) ? " AND GD.CODE >= ? " : "") +
                    (!"ZZZZZZ".equalsIgnoreCase(maxGDCode) ? " AND GD.CODE <= ? " : "");
      stmt = con.prepareStatement(sqlStatement);
      // Binding follows the same conditional tests that built the SQL, and the last bound value
      // needs no increment.
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setInt(idx++, 6);
      if (seqNumber > 0)
        stmt.setInt(idx++, seqNumber);
      if (!" ".equals(minGDCode))
        stmt.setString(idx++, minGDCode);
      if (!"ZZZZZZ".equalsIgnoreCase(maxGDCode))
        stmt.setString(idx, maxGDCode);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int indx = 1;
        long id = rs.getLong(indx++);
        GarmentDispenser gd = new GarmentDispenser(id);
        gd.setCustomer(new Customer(rs.getLong(indx++)));
        gd.setCode(rs.getString(indx++));
        gd.setDescription(rs.getString(indx++));
        gd.setDispenserNumber(rs.getInt(indx++));
        gd.setInterfaceType(rs.getInt(indx++));
        gd.setUsedForPool("Y".equals(rs.getString(indx++)));
        gd.setInterfaceI(rs.getInt(indx++));
        gd.setSequenceNumber(rs.getInt(indx++));
        al.add(gd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Lists every dispenser with INTERFACE 6 across all customers. For each row, genericLoadInfo
   * loads the customer once, even when several rows share a customer. The final column is read
   * without an increment because it is the last one.
   */
  public List<GarmentDispenser> getSpecificWnCGarmentDispensers() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    List<GarmentDispenser> al = new ArrayList<>();
    try {
      sqlStatement = "select GD.GARMENTDISPENSER_ID,\r\n" +
                    "       GD.CUSTOMER_ID,\r\n" +
                    "       GD.CODE,\r\n" +
                    "       GD.DESCRIPTION,\r\n" +
                    "       GD.DISPENSERNUMBER,\r\n" +
                    "       GD.INTERFACETYPE,\r\n" +
                    "       GD.USEDFORPOOL,\r\n" +
                    "       GD.INTERFACE,\r\n" +
                    "       GD.SEQUENCENUMBER\r\n" +
                    "  from GARMENTDISPENSER GD\r\n" +
                    " where GD.INTERFACE = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, 6);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int indx = 1;
        long id = rs.getLong(indx++);
        GarmentDispenser gd = new GarmentDispenser(id);
        gd.setCustomer(new Customer(rs.getLong(indx++)));
        genericLoadInfo(gd.getCustomer());
        gd.setCode(rs.getString(indx++));
        gd.setDescription(rs.getString(indx++));
        gd.setDispenserNumber(rs.getInt(indx++));
        gd.setInterfaceType(rs.getInt(indx++));
        gd.setUsedForPool("Y".equals(rs.getString(indx++)));
        gd.setInterfaceI(rs.getInt(indx++));
        gd.setSequenceNumber(rs.getInt(indx));
        al.add(gd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Builds message-broker records for dispensers with COMMUNICATIONTYPE 1 whose customer's default
   * business unit belongs to the plant with the given code. The inner joins drop customers that
   * lack a default business unit or plant. Interface and sequence number are read as short values,
   * and customer number and name come from the joined CUSTOMER row.
   */
  public List<GarmentDispenserForMessageBroker> getGarmentDispensersForMessageBroker(String plantCode) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    List<GarmentDispenserForMessageBroker> al = new ArrayList<>();
    try {
      sqlStatement = "select gd.garmentdispenser_id,"+
                           "        gd.code,"+
                           "        gd.description,"+
                           "        gd.interface,"+
                           "        gd.sequencenumber,"+
                           "        c.customer_id,"+
                           "        c.customernumber,"+
                           "        c.name"+
                           "   from garmentdispenser gd"+
                           "   JOIN customer c"+
                           "     ON c.customer_id = gd.customer_id"+
                           "   JOIN businessunit bu"+
                           "     ON bu.businessunit_id = c.defaultbusinessunit_id"+
                           "   JOIN plant p"+
                           "     ON p.plant_id = bu.plant_id"+
                           "  where gd.communicationtype = ?"+
                           "    and p.code = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, 1);
      stmt.setString(2, plantCode);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int indx = 1;
        long id = rs.getLong(indx++);
        GarmentDispenserForMessageBroker gd = new GarmentDispenserForMessageBroker();
        gd.setGarmentDispenserId(id);
        gd.setCode(rs.getString(indx++));
        gd.setDescription(rs.getString(indx++));
        gd.setInterfaceI(rs.getShort(indx++));
        gd.setSequenceNumber(rs.getShort(indx++));
        gd.setCustomerId(rs.getLong(indx++));
        gd.setCustomerNumber(rs.getLong(indx++));
        gd.setCustomerName(rs.getString(indx));
        al.add(gd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * True when at least one dispenser matches the customer, interface, sequence number and
   * communication type exactly; false otherwise or after a handled exception.
   */
  public boolean hasDispenserForCommunicationMethod(long customerID, int selectedInterfaceType, int selectedSeqNo, int communicationMethod) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select 1" +
                    "   from GARMENTDISPENSER GD" +
                    "  where GD.CUSTOMER_ID = ?" +
                    "    and GD.INTERFACE = ?" +
                    "    and GD.SEQUENCENUMBER = ?" +
                    "    and GD.COMMUNICATIONTYPE = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setInt(idx++, selectedInterfaceType);
      stmt.setInt(idx++, selectedSeqNo);
      stmt.setInt(idx, communicationMethod);
      rs = stmt.executeQuery();
      return rs.next();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Sets LASTIMPORTTIMESTAMP and the audit columns for all given dispenser ids in one update. An
   * empty list returns before any SQL is built, and a null list fails at isEmpty with
   * NullPointerException. The id placeholders start at index 4, one per list element in list
   * order, so the condition from prepareConditionsForSqlInSplitted must contain exactly size()
   * placeholders.
   */
  public void updateLastImportTimestampForGarmentDispenserList(List<Long> garmentDispenserIDs) throws ServerArchipelException {
    if (garmentDispenserIDs.isEmpty())
      return;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = "update GARMENTDISPENSER set LASTIMPORTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
                                  " where " + prepareConditionsForSqlInSplitted("GARMENTDISPENSER_ID", garmentDispenserIDs.size());
    try {
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // One timestamp value is shared, so the import time and the audit time written are
      // identical.
      Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
      stmt.setTimestamp(index++, timestamp);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, timestamp);
        for (Long garmentDispenserID : garmentDispenserIDs) {
          stmt.setLong(index++, garmentDispenserID);
        }
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }
}
