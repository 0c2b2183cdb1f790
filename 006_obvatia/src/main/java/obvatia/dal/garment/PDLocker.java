/*
 * Maps LOCKER rows to Locker objects for the generic persistence base class and adds many locker
 * lookups written as raw SQL. The constructor fills the CREATE, LOAD, STORE and REMOVE templates,
 * and create, store and loadInfo bind or read them strictly by column position. The create and
 * store hooks insert, replace or drop the locker's tracking-id link row, and the after-store hook
 * deletes the customer's link rows that no locker references. The list methods join lockers to
 * customer, delivery point, sort group and link, then attach connected wearer employments in a
 * second pass. Self-built statements take Transaction.getConnection, pass caught exceptions to
 * ExceptionHandlerServer.handle and close in finally.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.LockerSortGroup;
import obvatia.bl.garment.LockerTrackingIdLink;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GALockerDTO;
import obvatia.dto.ra.LockerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDLocker extends PersistenceDelegate<Locker> 
{

  public PDLocker()
  {
    // getParams(13) must yield one placeholder per listed column; create binds positions 1 to 13
    // in exactly this column order, so adding or moving a column here means renumbering create as
    // well.
    CREATE = "insert into LOCKER (locker_id, customer_id, bank, locker, deliverypoint_id, lockerstatus" +
        " \t, remark, systemuser_id, timestamp, sortaddress, keycombination, lockersortgroup_id, lockertrackingidlink_id) values ("+getParams(13)+")";

    // loadInfo reads this result by position: column 1 is the ID already held by the object, and
    // columns 12 and 13 are the nullable sort group and tracking link IDs.
    LOAD = "select locker_id, customer_id, bank, locker, deliverypoint_id, lockerstatus" +
        " \t, remark, systemuser_id, timestamp, sortaddress, keycombination,lockersortgroup_id, lockertrackingidlink_id from LOCKER where locker_id = ? ";

    // Unlike CREATE, the key comes last here: store binds the twelve data columns as parameters 1
    // to 12 and locker_id as parameter 13.
    STORE = "update LOCKER set customer_id = ?, bank = ?, locker = ?, deliverypoint_id = ?, " +
        " \tlockerstatus = ?, remark = ?, systemuser_id = ?, timestamp = ?, sortaddress = ?, keycombination = ?,lockersortgroup_id=?, lockertrackingidlink_id = ?  where locker_id = ? ";

    REMOVE = "delete from LOCKER where locker_id = ? ";
  }

  /**
   * Binds the STORE template from the Locker and runs it. The row's user ID comes from the
   * sysUserID argument and its timestamp is the current server time, not values held by the
   * locker. Sort group and tracking link are written as SQL NULL when absent or when their ID is
   * negative, for example an unsaved object with ID -1. Customer and delivery point must be set,
   * since their IDs are read without a null check.
   */
  @Override
  public void store(PreparedStatement stmt, Locker obj, long sysUserID) throws Exception
  {
    Locker locker=obj;
    int index = 1;
    stmt.setLong(index++, locker.getCustomer().getID());
    stmt.setString(index++, locker.getBank());
    stmt.setString(index++, locker.getLocker());
    stmt.setLong(index++, locker.getDeliveryPoint().getID());
    stmt.setShort(index++, locker.getLockerStatus());
    stmt.setString(index++, locker.getRemark());
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setString(index++, locker.getSortAddress());
    stmt.setString(index++, locker.getKeyCombination());
    if (locker.getLockerSortGroup() != null && locker.getLockerSortGroup().getID() > -1)
    {
      stmt.setLong(index++, locker.getLockerSortGroup().getID());
    } else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }
    if (locker.getLockerTrackingIdLink() != null && locker.getLockerTrackingIdLink().getID() > -1)
    {
      stmt.setLong(index++, locker.getLockerTrackingIdLink().getID());
    } else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    // The WHERE key follows the twelve SET values; each optional branch above advances index by
    // one, so this is always parameter 13.
    stmt.setLong(index++, obj.getID());

    // An update that matches no row is reported as an SQLException with vendor code 1403, the same
    // code loadInfo raises when the LOAD query finds no row.
    int rows = stmt.executeUpdate();
    if (rows == 0)
      throw new SQLException("", "", 1403);
  }

  /**
   * Store hook: reconciles the tracking link with create false, so a link object without an ID
   * only gets a new row when its tracking ID text is non-empty.
   */
  @Override
  protected void actionsBeforeStorePO(Locker obj) throws ServerArchipelException
  {
    createStoreLockerTrackingIdLink(obj, false);
  }

  /**
   * Create hook: with create true, a link object without an ID gets a row inserted even when its
   * tracking ID text is empty.
   */
  @Override
  protected void actionsBeforeCreatePO(Locker obj) throws ServerArchipelException
  {
    createStoreLockerTrackingIdLink(obj, true);
  }

  /**
   * Reconciles the locker's link object with the LOCKERTRACKINGIDLINK table. A null link is left
   * alone. A link with a positive ID has its row deleted first and is then either reinserted under
   * a fresh ID, when its tracking ID is non-empty, or removed from the locker. A link with ID zero
   * or less is inserted when its tracking ID is non-empty or when called for a create. The ID
   * assigned here is what store and create bind as lockertrackingidlink_id, so this must run
   * before them.
   */
  protected void createStoreLockerTrackingIdLink(Locker locker, boolean create) throws ServerArchipelException
  {
    if (locker.getLockerTrackingIdLink() != null)
    {
      if (locker.getLockerTrackingIdLink().getID() > 0)
      {
        // Replacing rather than updating gives an existing link a new ID on every store; for
        // example link 40 is deleted and a row with the next table ID is inserted and that ID set
        // on the object.
        removeLockerTrackingLink(locker.getLockerTrackingIdLink().getID());
        if (locker.getLockerTrackingIdLink().getLockerTrackingId() != null
            && locker.getLockerTrackingIdLink().getLockerTrackingId().length() > 0)
        {
          // if exists one with new trackingid recreate
          createLockerTrackingLink(locker);
        } else
        { // else remove locertrackingid link
          // With a null or empty tracking ID the old row is already deleted, so the locker drops
          // the link and store then writes NULL for lockertrackingidlink_id.
          locker.setLockerTrackingIdLink(null);
        }
      } 
      else if (locker.getLockerTrackingIdLink().getLockerTrackingId()
                  .length() > 0 || create)
      {  
        createLockerTrackingLink(locker);
      }
    }
  }

  /**
   * Insert for one link row: its ID, the owning customer and the tracking ID text, bound in that
   * order by createLockerTrackingLink.
   */
  final private static String CREATELOCKERTRACKINGLINK = "insert into LOCKERTRACKINGIDLINK(LOCKERTRACKINGIDLINK_ID, "
      + "CUSTOMER_ID, LOCKERTRACKINGID) values ( ?, ?, ?) ";

  /**
   * Deletes one link row by its ID; the affected row count is not checked, so an ID without a row
   * passes silently.
   */
  public void removeLockerTrackingLink(long lockerTrackingIdLinkID) throws ServerArchipelException
  {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      String sqlStatement = REMOVELOCKERTRACKINGLINK;
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, lockerTrackingIdLinkID);
      stmt.execute();
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);

    } finally
    {
      DbUtils.close(stmt);
    }
  }

  final private static String REMOVELOCKERTRACKINGLINK = "delete from lockertrackingidlink ll "
      + "where ll.lockertrackingidlink_id = ? ";

  /**
   * Reads back the customer and tracking ID of one link; loadDetails treats a missing row as
   * vendor code 1403.
   */
  final private static String LOADLOCKERTRACKINGLINK = "select ll.customer_id, ll.lockertrackingid\r\n"
      + "  from lockertrackingidlink ll\r\n" + " where ll.lockertrackingidlink_id = ? ";

  /**
   * Inserts a row for the locker's current link object under a new ID from getTableNextID and
   * writes that ID back onto the link, so the following store or create binds it. The row's
   * customer is taken from the locker's customer, not from any customer held on the link, and the
   * link object must be non-null.
   */
  public void createLockerTrackingLink(Locker locker) throws ServerArchipelException
  {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      String sqlStatement = CREATELOCKERTRACKINGLINK;
      stmt = conn.prepareStatement(sqlStatement);

      long id = getTableNextID(conn, "LOCKERTRACKINGIDLINK");

      locker.getLockerTrackingIdLink().setID(id);

      stmt.setLong(1, id);
      stmt.setLong(2, locker.getCustomer().getID());
      stmt.setString(3, locker.getLockerTrackingIdLink().getLockerTrackingId());

      stmt.executeUpdate();

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(stmt);
    }

  }

  /**
   * Deletes every LOCKERTRACKINGIDLINK row of the locker's customer that no LOCKER row points to,
   * whichever locker it once belonged to. A link that this locker's row no longer references
   * therefore counts as unreferenced and is removed here too.
   */
  @Override
  protected void actionsAfterStorePO(Locker obj) throws ServerArchipelException
  {
    Locker locker=obj;

    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      String sqlStatement = "delete from LOCKERTRACKINGIDLINK ll\r\n" + " where ll.customer_id = ?\r\n"
          + "   and not exists\r\n" + " (select l.locker_id from locker l\r\n"
          + "         where l.lockertrackingidlink_id = ll.lockertrackingidlink_id)";
      stmt = conn.prepareStatement(sqlStatement);

      stmt.setLong(1, locker.getCustomer().getID());

      stmt.execute();

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);

    } finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Light list for selection lists: lockers inner-joined to their delivery point and filtered by
   * the criteria, with delivery point code and description but without customer details, sort
   * group or tracking link. Lockers without a matching DELIVERYPOINT row are left out, and with no
   * ORDER BY the row order is whatever the database returns.
   */
  public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try
    {
      String sqlStatement = "SELECT LOCKER_ID, LOCKER.CUSTOMER_ID, BANK, LOCKER, DP.DELIVERYPOINT_ID, LOCKERSTATUS, "
          + "REMARK, LOCKER.SYSTEMUSER_ID, LOCKER.TIMESTAMP, LOCKER.SORTADDRESS, KEYCOMBINATION, DP.CODE, DP.DESCRIPTION "
          + "FROM LOCKER, DELIVERYPOINT DP WHERE LOCKER.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ";
      // A null WHERE fragment means nothing is appended and nothing bound; both checks use the
      // same test so placeholders and bound values stay in step.
      String sqlWhere = this.getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null)
        doBindVariables(stmt, sc);

      rs = stmt.executeQuery();
      // The fetch size only seeds the list's initial capacity; the list still grows to hold every
      // row.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        long id = rs.getLong(1);
        Locker locker = new Locker(id);
        locker.setCustomer(new Customer(rs.getLong(2)));
        locker.setBank(rs.getString(3));
        locker.setLocker(rs.getString(4));
        locker.setDeliveryPoint(new DeliveryPoint(rs.getLong(5)));
        locker.setLockerStatus(rs.getShort(6));

        locker.setRemark(rs.getString(7));
        locker.setSystemUserID(rs.getLong(8));
        locker.setTimestamp(rs.getTimestamp(9));
        locker.setSortAddress(rs.getString(10));

        locker.setKeyCombination(rs.getString(11));
        locker.getDeliveryPoint().setCode(rs.getString(12));
        locker.getDeliveryPoint().setDescription(rs.getString(13));

        al.add(locker);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Criteria-driven locker list built through prepareDynamicSql, which receives the FROM/WHERE
   * text, the fixed column list and LOCKER.LOCKER_ID as key column. Each row fills a Locker with
   * customer, delivery point, optional tracking link and optional sort group. For a count select
   * it returns a one-element list holding the count instead. Otherwise a second pass reads the
   * customer's wearer employments through getWearersFromIds and sets each locker's connected
   * employment and employment number, falling back to the external-locker lookup for main customer
   * type 2.
   */
  @Override
  public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    ArrayList lockerIds = new ArrayList();
    // by default we load all wearer employments no matter how many there are 
    boolean doNotLoadAllEmployments = false;

    String sqlStatementFrom = "";
    try
    {

      // if there is "doNotLoadAllEmployments" condition in search criteria
      // it should be removed so it does no appear in prepareDynamicSql and
      // doBindVariables methods
      SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadAllEmployments");
      // if exists, doNotLoadAllEmployments is turned to true and condition is
      // removed after that
      if (co != null)
      {
        doNotLoadAllEmployments = true;

        // remove condition
        sc.removeCondition(co);
      }

      // Column order here fixes the read order in the loop below: 22 columns, with the tracking
      // link ID and text at 17 and 18 and the four sort group columns at 19 to 22. The DPDESC and
      // LSGDESC aliases give the two DESCRIPTION columns distinct names.
      String fixedColumns = "LOCKER.LOCKER_ID, LOCKER.CUSTOMER_ID, LOCKER.BANK, LOCKER.LOCKER, LOCKER.DELIVERYPOINT_ID" +
          "        , LOCKER.LOCKERSTATUS, LOCKER.REMARK, LOCKER.SYSTEMUSER_ID, LOCKER.TIMESTAMP, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.maincustomertype" +
          "        , DELIVERYPOINT.CODE, DELIVERYPOINT.DESCRIPTION DPDESC, LOCKER.SORTADDRESS, LOCKER.KEYCOMBINATION,  "
          + "LOCKER.lockertrackingidlink_id, LOCKERTRACKINGIDLINK.lockertrackingid" +
          "        , LOCKERSORTGROUP.LOCKERSORTGROUP_ID,LOCKERSORTGROUP.LOCKERSORTGROUPNUMBER,LOCKERSORTGROUP.DESCRIPTION LSGDESC, LOCKERSORTGROUP.ACTIVE ";

      // Declared outside the try because getWearersFromIds reuses this FROM/WHERE text after the
      // locker query; the left outer joins keep lockers that have no sort group or no tracking
      // link.
      sqlStatementFrom = "FROM LOCKER left outer join LOCKERSORTGROUP\r\n"
              + "    on LOCKERSORTGROUP.LOCKERSORTGROUP_ID = LOCKER.LOCKERSORTGROUP_ID\r\n"
              + "  left outer join LOCKERTRACKINGIDLINK\r\n"
              + "    on LOCKERTRACKINGIDLINK.lockertrackingidlink_id =\r\n"
              + "       LOCKER.LOCKERTRACKINGIDLINK_ID " +
          ", CUSTOMER, DELIVERYPOINT WHERE CUSTOMER.CUSTOMER_ID = LOCKER.CUSTOMER_ID \n" +
          "      AND DELIVERYPOINT.DELIVERYPOINT_ID = LOCKER.DELIVERYPOINT_ID";

      String sqlWhere = this.getSQLWhere(sc);
      String sqlStatement = sqlStatementFrom;
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      
      sqlStatement = sqlStatement.concat(" ORDER BY BANK, LOCKER " );
      // Clears any ordering the caller set on the criteria before the helper builds the final SQL;
      // the text handed over already ends with ORDER BY BANK, LOCKER.
      sc.setOrderedColumns(null);
      
      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns,
          "LOCKER.LOCKER_ID", this);

      stmt = con.prepareStatement(sqlToExecute);
      if (sqlWhere != null)
        doBindVariables(stmt, sc);

      // Row-load variables are bound whether or not there is a WHERE fragment, after any WHERE
      // values.
      doBindRowLoadVariables(stmt, sc);

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());

      // A count select gives one row whose first column is the count; the list then holds just
      // that Long and the employment pass is skipped, while the finally block still closes the
      // result set and statement.
      if(isCountSelect(sc) && rs.next()) {
        al.add(rs.getLong(1));
        return al;
      }
      
      while (rs.next())
      {
        int idx = 1;
        Locker locker = new Locker(rs.getLong(idx++));
        locker.setCustomer(new Customer(rs.getLong(idx++)));
        locker.setBank(rs.getString(idx++));
        locker.setLocker(rs.getString(idx++));
        locker.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
        locker.setLockerStatus(rs.getShort(idx++));

        locker.setRemark(rs.getString(idx++));
        locker.setSystemUserID(rs.getLong(idx++));
        locker.setTimestamp(rs.getTimestamp(idx++));
        locker.getCustomer().setNumber(rs.getLong(idx++));
        locker.getCustomer().setName(rs.getString(idx++));
        locker.getCustomer().setMainCustomerType(rs.getInt(idx++));

        locker.getDeliveryPoint().setCode(rs.getString(idx++));
        locker.getDeliveryPoint().setDescription(rs.getString(idx++));
        locker.setSortAddress(rs.getString(idx++));
        locker.setKeyCombination(rs.getString(idx++));
        
        // getLong returns 0 for SQL NULL, so wasNull decides whether a link exists. Without a link
        // the text column is skipped to keep idx aligned: a NULL at column 17 leaves idx at 18,
        // and ++idx moves it to the sort group ID at 19.
        long lockerTrackingID = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          locker.setLockerTrackingIdLink(new LockerTrackingIdLink(lockerTrackingID));
          locker.getLockerTrackingIdLink().setLockerTrackingId(rs.getString(idx++));
        } else
        {
          ++idx;          
        }
        
        long sortgroup = rs.getLong(idx++);
        if (!rs.wasNull())
        {
         locker.setLockerSortGroup(new LockerSortGroup(sortgroup));
         locker.getLockerSortGroup().setLockerSortGroupNumber(rs.getInt(idx++));
         locker.getLockerSortGroup().setDescription(rs.getString(idx++));
         // ACTIVE is stored as text; only the exact value Y reads as active, so NULL or any other
         // text is inactive.
         locker.getLockerSortGroup().setActive("Y".equals(rs.getString(idx++)));
        }
        else
        {
         // Skips the sort group's number, description and active columns so idx stays consistent
         // with the column list, although nothing is read after them.
         ++idx;
         ++idx;
         ++idx;      
        }

        // if locker is occupied, additional employments are required
        if (locker.getLockerStatus() == 2)
        {
          lockerIds.add(locker.getID());
        } else
        {
          // Lockers whose status is not 2 start with an empty employment number; the matching pass
          // below can still set one if an employment points at them.
          locker.setEmploymentNr("");
        }

        al.add(locker);
      }
    } catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    
    // get wearers from lockers
    ArrayList list = getWearersFromIds(sqlStatementFrom, sc);
    
    // The employment list is ordered by locker ID then wearer ID, so all employments of one locker
    // lie together; each locker still scans the whole list.
    Iterator it = al.iterator();
    while (it.hasNext())
    {
      Locker locker = (Locker) it.next();
      // prevWearerId 0 means no matching employment has been seen yet for this locker.
      long prevWearerId = 0;
      for (int i = 0; i < list.size(); i++)
      {
        WearerEmployment currentWE = (WearerEmployment) list.get(i);
        
        if (locker.getID() == currentWE.getLocker().getID())
        {
          // Example: locker 7 matched first by employment 11 of wearer 3, then by employment 12 of
          // wearer 5. The first match connects employment 11 and takes its sequence number; the
          // second has a different wearer, so the number becomes multiple, employment 12 becomes
          // connected and the scan stops. Two different employments of the same wearer reach the
          // next branch instead and give multiple_employments, keeping the first employment
          // connected.
          if (currentWE.getWearer().getID() != prevWearerId && prevWearerId != 0)
          {
            locker.setEmploymentNr("multiple");
            locker.setConnectedWearerEmp(currentWE);
            break;
          } else if (locker.getConnectedWearerEmp() != null && locker.getConnectedWearerEmp().getID() != currentWE.getID())
          {
            locker.setEmploymentNr("multiple_employments");
            break;
          }
          // Reached for the first match of a locker; the number is that employment's sequence
          // number as text.
          locker.setConnectedWearerEmp(currentWE);
          locker.setEmploymentNr("" + currentWE.getSequenceNumber());
          prevWearerId = currentWE.getWearer().getID();
        }
      }
      // External lockers: the employment refers to the locker through its
      // external locker id, so the connected employment is loaded by that id.
      if (locker.getConnectedWearerEmp() == null && locker.getCustomer().getMainCustomerType() == 2)
      {
          // Only lockers still without a connected employment and belonging to a main customer
          // type 2 customer are tried; the wearer's employments are loaded unless the criteria
          // carried doNotLoadAllEmployments.
          locker.setConnectedWearerEmp(getConnectedWearerEmpToExternalLocker(locker.getID(), !doNotLoadAllEmployments));
          if (locker.getConnectedWearerEmp() != null)
          {
            // The found employment's locker is its own locker, so the external locker's ID is
            // recorded on it as the dummy external locker ID.
            locker.getConnectedWearerEmp().getLocker().setDummyExternalLockerID(
                locker.getID());  
          }
      }      
    }
    
    return al;
  }

  /**
   * Same locker query and row mapping as dynamicGetCollection, but the SQL runs as written,
   * without prepareDynamicSql, row-load variables or count selects. The employment pass differs:
   * it counts up to two matching employments per locker regardless of wearer, gives <multiple> for
   * two or more and otherwise the single employment's sequence number, then applies the same
   * external-locker fallback.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    ArrayList lockerIds = new ArrayList();
    // by default we load all wearer employments no matter how many there are 
    boolean doNotLoadAllEmployments = false;

    String sqlStatementFrom = "";
    try
    {

      // if there is "doNotLoadAllEmployments" condition in search criteria
      // it should be removed so it does no appear in prepareDynamicSql and
      // doBindVariables methods
      SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadAllEmployments");
      // if exists, doNotLoadAllEmployments is turned to true and condition is
      // removed after that
      if (co != null)
      {
        doNotLoadAllEmployments = true;

        // remove condition
        sc.removeCondition(co);
      }

      // Same 22 columns in the same order as the dynamic variant, without aliases; the loop reads
      // them by the same positions.
      String sqlColumn = "SELECT LOCKER.LOCKER_ID, LOCKER.CUSTOMER_ID, LOCKER.BANK, LOCKER.LOCKER, LOCKER.DELIVERYPOINT_ID \n" +
          "       , LOCKER.LOCKERSTATUS, LOCKER.REMARK, LOCKER.SYSTEMUSER_ID, LOCKER.TIMESTAMP, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.maincustomertype \n" +
          "       , DELIVERYPOINT.CODE, DELIVERYPOINT.DESCRIPTION, LOCKER.SORTADDRESS, LOCKER.KEYCOMBINATION,  "
          + "LOCKER.lockertrackingidlink_id, LOCKERTRACKINGIDLINK.lockertrackingid \n"
          + "       , LOCKERSORTGROUP.LOCKERSORTGROUP_ID,LOCKERSORTGROUP.LOCKERSORTGROUPNUMBER,LOCKERSORTGROUP.DESCRIPTION, LOCKERSORTGROUP.ACTIVE \n";
      sqlStatementFrom = "FROM LOCKER left outer join LOCKERSORTGROUP\r\n"
              + "    on LOCKERSORTGROUP.LOCKERSORTGROUP_ID = LOCKER.LOCKERSORTGROUP_ID\r\n"
              + "  left outer join LOCKERTRACKINGIDLINK\r\n"
              + "    on LOCKERTRACKINGIDLINK.lockertrackingidlink_id =\r\n"
              + "       LOCKER.LOCKERTRACKINGIDLINK_ID " + ", CUSTOMER, DELIVERYPOINT WHERE CUSTOMER.CUSTOMER_ID = LOCKER.CUSTOMER_ID \n"
              + "      AND DELIVERYPOINT.DELIVERYPOINT_ID = LOCKER.DELIVERYPOINT_ID";

      String sqlWhere = this.getSQLWhere(sc);
      String sqlStatement = sqlColumn + sqlStatementFrom;
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // Fixed ordering by bank then locker; the criteria's ordered columns play no part in this
      // method.
      sqlStatement = sqlStatement.concat(" ORDER BY BANK, LOCKER ");

      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null)
      {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        int idx = 1;
        Locker locker = new Locker(rs.getLong(idx++));
        locker.setCustomer(new Customer(rs.getLong(idx++)));
        locker.setBank(rs.getString(idx++));
        locker.setLocker(rs.getString(idx++));
        locker.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
        locker.setLockerStatus(rs.getShort(idx++));

        locker.setRemark(rs.getString(idx++));
        locker.setSystemUserID(rs.getLong(idx++));
        locker.setTimestamp(rs.getTimestamp(idx++));
        locker.getCustomer().setNumber(rs.getLong(idx++));
        locker.getCustomer().setName(rs.getString(idx++));
        locker.getCustomer().setMainCustomerType(rs.getInt(idx++));

        locker.getDeliveryPoint().setCode(rs.getString(idx++));
        locker.getDeliveryPoint().setDescription(rs.getString(idx++));
        locker.setSortAddress(rs.getString(idx++));
        locker.setKeyCombination(rs.getString(idx++));

        long lockerTrackingID = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          locker.setLockerTrackingIdLink(new LockerTrackingIdLink(lockerTrackingID));
          locker.getLockerTrackingIdLink().setLockerTrackingId(rs.getString(idx++));
        } else
        {
          ++idx;
        }
        
        long sortgroup = rs.getLong(idx++);
        if (!rs.wasNull())
        {
         locker.setLockerSortGroup(new LockerSortGroup(sortgroup));
         locker.getLockerSortGroup().setLockerSortGroupNumber(rs.getInt(idx++));
         locker.getLockerSortGroup().setDescription(rs.getString(idx++));
         locker.getLockerSortGroup().setActive("Y".equals(rs.getString(idx++)));
        }
        else
        {
         ++idx;
         ++idx;
         ++idx;      
        }
        
        // if locker is occupied, additional employments are required
        if (locker.getLockerStatus() == 2)
        {
          lockerIds.add(locker.getID());
        } else
        {
          locker.setEmploymentNr("");
        }

        al.add(locker);
      }
    } catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    
    // get wearers from lockers
    ArrayList list = getWearersFromIds(sqlStatementFrom, sc);
    
    Iterator it = al.iterator();
    while (it.hasNext())
    {
      Locker locker = (Locker) it.next();
      // noOfWearers counts matching employments, not distinct wearers, so two employments of one
      // wearer also reach 2.
      int noOfWearers = 0;
      for (int i = 0; i < list.size(); i++)
      {
    	  // Employments without a locker object are skipped; lockers are matched by ID only.
    	  if (((WearerEmployment) list.get(i)).getLocker() != null) {
	          if (locker.getID() == ((WearerEmployment) list.get(i)).getLocker().getID())
	          {
	            locker.setConnectedWearerEmp((WearerEmployment) list.get(i));
	            noOfWearers++;
	            // Stops at the second match, which is then the connected employment; for example
	            // employments 11 and 12 on locker 7 leave employment 12 connected and the number
	            // <multiple>.
	            if (noOfWearers > 1)
	              break;
	          }
    	  }
      }
      if (noOfWearers > 1)
      {
        locker.setEmploymentNr("<multiple>");
      } 
      else if (locker.getConnectedWearerEmp() != null)
      {
        // A locker with exactly one match shows that employment's sequence number; one with no
        // match keeps whatever number the row loop set.
        locker.setEmploymentNr("" + locker.getConnectedWearerEmp().getSequenceNumber());
      }
      
      // External lockers: the employment refers to the locker through its
      // external locker id, so the connected employment is loaded by that id.
      if (locker.getConnectedWearerEmp() == null && locker.getCustomer().getMainCustomerType() == 2)
      {
          locker.setConnectedWearerEmp(getConnectedWearerEmpToExternalLocker(locker.getID(), !doNotLoadAllEmployments));
          if (locker.getConnectedWearerEmp() != null)
          {
            locker.getConnectedWearerEmp().getLocker().setDummyExternalLockerID(
                locker.getID());  
          }
      }      
      
    }
      
    return al;
  }
  
  /**
   * Loads the wearer employments that have a locker, with wearer number, name and inactive date,
   * for the customer named by the criteria's customer_id condition, ordered by locker ID then
   * wearer ID. The caller's FROM/WHERE text and the remaining criteria conditions go inside an
   * EXISTS. The customer_id condition is removed from the criteria and bound as the first
   * parameter instead, which changes the caller's criteria object. Returns null when the FROM text
   * is null or empty.
   */
  public ArrayList getWearersFromIds(String sqlStatementFrom, SelectionCriteria sc) throws ServerArchipelException
  {
    if (sqlStatementFrom == null || "".equals(sqlStatementFrom))
    {
      return null;
    }
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    long custNr = -1;
    WearerEmployment wearerEmp = null;
    
    try
    {
      if (sc.getConditionForField("customer_id") != null)
      {
        // The condition value must be a Long for this cast; without the condition custNr stays -1
        // and that is bound as the customer ID.
        custNr = (Long) sc.getConditionForField("customer_id").getValue();
        sc.removeCondition(sc.getConditionForField("customer_id"));
      }
      String sqlStatement = "SELECT WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.SEQUENCENUMBER,"
          + " WEAREREMPLOYMENT.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.DATEINACTIVE"
          + ", WEAREREMPLOYMENT.LOCKER_ID  FROM WEARER, WEAREREMPLOYMENT "
          + " WHERE WEARER.WEARER_ID = WEAREREMPLOYMENT.WEARER_ID AND WEARER.CUSTOMER_ID = ? "
          + "AND EXISTS (select 1 " + sqlStatementFrom + " AND WEAREREMPLOYMENT.LOCKER_ID IS NOT NULL ";

      String sqlWhere = this.getSQLWhere(sc);
      // The WHERE text is built after customer_id was removed, so it holds only the remaining
      // conditions, and they sit inside the EXISTS parenthesis closed here.
      sqlStatement = sqlStatement.concat((sqlWhere != null ? " AND " + sqlWhere : "") + " ) \n"
          + " ORDER BY WEAREREMPLOYMENT.LOCKER_ID, WEAREREMPLOYMENT.WEARER_ID ");

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, custNr);
      if (sqlWhere != null)
      {
        // Criteria values start at parameter 2 because parameter 1 is the customer ID; the
        // post-increment passes 2 and the changed idx is not read again.
        doBindVariables(idx++, stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());

      while (rs.next())
      {
        wearerEmp = new WearerEmployment(rs.getLong(1));
        wearerEmp.setSequenceNumber(rs.getShort(2));
        wearerEmp.setWearer(new Wearer(rs.getLong(3)));
        wearerEmp.getWearer().setWearerNumber(rs.getLong(4));
        wearerEmp.getWearer().setFullName(rs.getString(5));
        wearerEmp.getWearer().setDateInactive(rs.getDate(6));
        // Only the locker ID is known; callers compare it with the IDs of their own lockers.
        wearerEmp.setLocker(new Locker(rs.getLong(7)));
        al.add(wearerEmp);
      }

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }

    return al;
  }

  /**
   * Fills an existing Locker from the LOAD statement keyed by its ID. Customer and delivery point
   * become ID-only objects, and sort group and tracking link objects are created only when their
   * columns are not NULL, holding just the ID for loadDetails to complete. No row raises an
   * SQLException with vendor code 1403.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, Locker obj) throws Exception
  {
    Locker locker = obj;
    stmt.setLong(1, locker.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (rs.next())
      {
        locker.setCustomer(new Customer(rs.getLong(2)));
        locker.setBank(rs.getString(3));
        locker.setLocker(rs.getString(4));
        locker.setDeliveryPoint(new DeliveryPoint(rs.getLong(5)));

        locker.setLockerStatus(rs.getShort(6));
        locker.setRemark(rs.getString(7));
        locker.setSystemUserID(rs.getLong(8));
        locker.setTimestamp(rs.getTimestamp(9));
        locker.setSortAddress(rs.getString(10));
        locker.setKeyCombination(rs.getString(11));
        
        long sortgroup = rs.getLong(12);
        if (!rs.wasNull())
        {
         locker.setLockerSortGroup(new LockerSortGroup(sortgroup));
        }
        
        long lockerTrackingId =rs.getLong(13);
        if (!rs.wasNull())
        {
          locker.setLockerTrackingIdLink(new LockerTrackingIdLink(lockerTrackingId));
        }

      } else
        throw new SQLException("", "", 1403);
    } finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Completes a loaded locker: customer and delivery point info, the connected employment with its
   * wearer's employments, the sort group, and the tracking link's customer and text. The customer
   * must be loaded before the external-locker check, because that check reads its main customer
   * type.
   */
  @Override
  public void loadDetails(Locker obj) throws ServerArchipelException
  {
    Locker locker = obj;

    genericLoadInfo(locker.getCustomer());
    genericLoadInfo(locker.getDeliveryPoint());
    // Looks first for an employment that uses this locker as its own locker; only if none does is
    // the external-locker lookup tried.
    locker.setConnectedWearerEmp(getConnectedWearerEmp(locker.getID()));

    // External lockers: the employment refers to the locker through its
    // external locker id, so the connected employment is loaded by that id.
    if (locker.getConnectedWearerEmp() == null && 
        locker.getCustomer().getMainCustomerType() == 2)
    {
      locker.setConnectedWearerEmp(getConnectedWearerEmpToExternalLocker(locker.getID()));
      if (locker.getConnectedWearerEmp() != null)
      {
        locker.getConnectedWearerEmp().getLocker().setDummyExternalLockerID(
          locker.getID());  
      }
    }
    
    if (locker.getLockerSortGroup() != null)
    {
      genericLoadInfo(locker.getLockerSortGroup());
    }
    
    // Link IDs of zero or less are not queried; a positive ID without a row raises vendor code
    // 1403 inside the try, which goes to the exception handler like any other failure.
    if (locker.getLockerTrackingIdLink() != null && locker.getLockerTrackingIdLink().getID() > 0)
    {
      Connection con = Transaction.getConnection();
      ResultSet rs = null;
      PreparedStatement stmt = null;
      String sqlStatement = LOADLOCKERTRACKINGLINK;
      try
      {
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, locker.getLockerTrackingIdLink().getID());
        rs = stmt.executeQuery();
        if (rs.next())
        {
          locker.getLockerTrackingIdLink().setCustomer(new Customer(rs.getLong(1)));          
          locker.getLockerTrackingIdLink().setLockerTrackingId(rs.getString(2));
        } else
          throw new SQLException("", "", 1403);

      } catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      } finally
      {
        DbUtils.close(rs, stmt);
      }      
    }
  }

  /**
   * Takes a new ID from getTableNextID for LOCKER, sets it on the object before binding, binds the
   * CREATE template by fixed positions 1 to 13 and returns the ID. As in store, the user ID comes
   * from sysUserID, the timestamp is the current time, and a missing or negative sort group or
   * link ID is written as NULL.
   */
  @Override
  public long create(PreparedStatement stmt, Locker obj, long sysUserID) throws Exception
  {
    Locker locker = obj;
    long id = 0;

    id = getTableNextID(Transaction.getConnection(), "LOCKER");
    stmt.setLong(1, id);
    obj.setID(id);

    stmt.setLong(2, locker.getCustomer().getID());
    stmt.setString(3, locker.getBank());
    stmt.setString(4, locker.getLocker());
    stmt.setLong(5, locker.getDeliveryPoint().getID());
    stmt.setShort(6, locker.getLockerStatus());
    stmt.setString(7, locker.getRemark());
    stmt.setLong(8, sysUserID);
    stmt.setTimestamp(9, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setString(10, locker.getSortAddress());
    stmt.setString(11, locker.getKeyCombination());
    if (locker.getLockerSortGroup() != null && locker.getLockerSortGroup().getID() > -1)
    {
      stmt.setLong(12, locker.getLockerSortGroup().getID());
    } else
    {
      stmt.setNull(12, Types.NUMERIC);
    }
    if (locker.getLockerTrackingIdLink() != null  && locker.getLockerTrackingIdLink().getID() > -1)
    {
      stmt.setLong(13, locker.getLockerTrackingIdLink().getID());
    } else
    {
      stmt.setNull(13, Types.NUMERIC);
    }
    stmt.execute();
    return id;
  }

  /**
   * Shortcut that also loads all employments of the found wearer.
   */
  public WearerEmployment getConnectedWearerEmp(long lockerID) throws ServerArchipelException
  {
    return getConnectedWearerEmp(lockerID, true);
  }  
  
  /**
   * Returns the employment that uses lockerID as its own locker, built from the first row the
   * query returns, or null when there is none. The SQL has no ORDER BY, so which employment counts
   * as first is up to the database. If a later row belongs to another wearer, the wearer is
   * replaced by a placeholder with ID -1, number 0, name <multiple> and no employments, while the
   * employment's ID and sequence number stay those of the first row.
   */
  public WearerEmployment getConnectedWearerEmp(long lockerID, boolean loadEmploymentsDetails) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    String sqlStatementWearer = "SELECT WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.SEQUENCENUMBER,"
        + " WEAREREMPLOYMENT.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.DATEINACTIVE "
        + " FROM WEARER, WEAREREMPLOYMENT " + " WHERE WEARER.WEARER_ID = WEAREREMPLOYMENT.WEARER_ID AND"
        + " WEAREREMPLOYMENT.LOCKER_ID = ? ";

    PreparedStatement stmtWearer = null;
    ResultSet rsWearer = null;
    WearerEmployment wearerEmp = null;
    try
    {
      stmtWearer = con.prepareStatement(sqlStatementWearer);
      stmtWearer.setLong(1, lockerID);
      rsWearer = stmtWearer.executeQuery();
      // only first wearer
      if (rsWearer.next())
      {
        wearerEmp = new WearerEmployment(rsWearer.getLong(1));
        wearerEmp.setSequenceNumber(rsWearer.getShort(2));
        wearerEmp.setWearer(new Wearer(rsWearer.getLong(3)));
        wearerEmp.getWearer().setWearerNumber(rsWearer.getLong(4));
        wearerEmp.getWearer().setFullName(rsWearer.getString(5));
        wearerEmp.getWearer().setDateInactive(rsWearer.getDate(6));

        // With loadEmploymentsDetails false the wearer's employment list stays unloaded.
        if (loadEmploymentsDetails)
        {
          wearerEmp.getWearer().setWearerEmployments(
              genericLoadAll(wearerEmp.getWearer().getID(), WearerEmployment.class));
        }
      }
      // if there are more wearers, those are not relevant so set only name
      while (rsWearer.next())
      {
        // only if wearers are different 
        long idwearer = rsWearer.getLong(3);
        // The loop runs to the end of the result; once replaced, the placeholder's ID -1 differs
        // from every later wearer, so each further row writes the same placeholder again.
        if (idwearer != wearerEmp.getWearer().getID())
        {
          wearerEmp.setWearer(new Wearer(-1));
          wearerEmp.getWearer().setWearerNumber(0);
          wearerEmp.getWearer().setFullName("<multiple>");
          wearerEmp.getWearer().setWearerEmployments(null);
        }
      }

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      try
      {
        if (rsWearer != null)
          rsWearer.close();
        if (stmtWearer != null)
          stmtWearer.close();
      } catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }

    return wearerEmp;
  }

    /**
     * Shortcut that also loads all employments of the found wearer.
     */
    public WearerEmployment getConnectedWearerEmpToExternalLocker(long lockerID) throws ServerArchipelException
    {
        return getConnectedWearerEmpToExternalLocker(lockerID, true);
    }
    
    /**
     * Finds an employment whose EXTERNALLOCKER_ID is lockerID and returns it with its wearer, its
     * own locker, that locker's delivery point and the delivery point's customer, which is also
     * set as the wearer's customer. All joins are inner, so an employment whose own locker or
     * delivery point row is missing is not found. Returns null when nothing matches; a later row
     * for another wearer swaps in the <multiple> placeholder wearer and stops the scan.
     */
    public WearerEmployment getConnectedWearerEmpToExternalLocker(long lockerID, boolean loadEmploymentsDetails) throws ServerArchipelException
    {
      Connection con = Transaction.getConnection();
      String sqlStatementWearer = "SELECT WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.SEQUENCENUMBER \n"
          + "       , WEAREREMPLOYMENT.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.DATEINACTIVE \n" +
          "       , sl.locker_id, sl.deliverypoint_id, sdp.code, sdp.description \n" +
          "       , sc.customer_id, sc.customernumber, sc.name \n" +
          "FROM WEARER, WEAREREMPLOYMENT, locker sl, deliverypoint sdp, customer sc \n" +
          "WHERE WEARER.WEARER_ID = WEAREREMPLOYMENT.WEARER_ID \n" +
          "      AND WEAREREMPLOYMENT.EXTERNALLOCKER_ID = ? \n" +
          "      AND WEAREREMPLOYMENT.Locker_Id = sl.locker_id \n" +
          "      AND sl.deliverypoint_id = sdp.deliverypoint_id \n" +
          "      AND sdp.customer_id = sc.customer_id ";
      PreparedStatement stmtWearer = null;
      ResultSet rsWearer = null;
      WearerEmployment wearerEmp = null;
      try
      {
        stmtWearer = con.prepareStatement(sqlStatementWearer);
        stmtWearer.setLong(1, lockerID);
        rsWearer = stmtWearer.executeQuery();
        // only first wearer
        if (rsWearer.next())
        {
          int idx = 1;
          wearerEmp = new WearerEmployment(rsWearer.getLong(idx++));
          wearerEmp.setSequenceNumber(rsWearer.getShort(idx++));
          wearerEmp.setWearer(new Wearer(rsWearer.getLong(idx++)));
          wearerEmp.getWearer().setWearerNumber(rsWearer.getLong(idx++));
          wearerEmp.getWearer().setFullName(rsWearer.getString(idx++));
          wearerEmp.getWearer().setDateInactive(rsWearer.getDate(idx++));

          // This is the employment's own locker, not the external locker passed in; callers record
          // the external ID on it as the dummy external locker ID.
          wearerEmp.setLocker(new Locker(rsWearer.getLong(idx++)));

          DeliveryPoint deliveryPoint = new DeliveryPoint(rsWearer.getLong(idx++));
          deliveryPoint.setCode(rsWearer.getString(idx++));
          deliveryPoint.setDescription(rsWearer.getString(idx++));

          Customer customer = new Customer(rsWearer.getLong(idx++));
          customer.setNumber(rsWearer.getLong(idx++));
          customer.setName(rsWearer.getString(idx++));
          
          // The wearer's customer is taken from the delivery point of the employment's own locker.
          wearerEmp.getWearer().setCustomer(customer);
          if (loadEmploymentsDetails)
          {
            wearerEmp.getWearer().setWearerEmployments(
                genericLoadAll(wearerEmp.getWearer().getID(), WearerEmployment.class));
          }

          wearerEmp.getLocker().setDeliveryPoint(deliveryPoint);
          wearerEmp.getLocker().getDeliveryPoint().setCustomer(customer);
          
        }
        // if there are more wearers, those are not relevant so set only name
        while (rsWearer.next())
        {
          // only if wearers are different 
          long idwearer = rsWearer.getLong(3);
          if (idwearer != wearerEmp.getWearer().getID())
          {
            wearerEmp.setWearer(new Wearer(-1));
            wearerEmp.getWearer().setWearerNumber(0);
            wearerEmp.getWearer().setFullName("<multiple>");
            wearerEmp.getWearer().setWearerEmployments(null);
            break;
          }
        }

      } catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      } finally
      {
        try
        {
          if (rsWearer != null)
            rsWearer.close();
          if (stmtWearer != null)
            stmtWearer.close();
        } catch (Exception e)
        {
          ExceptionHandlerServer.handle(e);
        }
      }

      return wearerEmp;
    }
    
    
  /**
   * Finds a locker by customer, bank and locker name, optionally limited to one delivery point,
   * and returns it fully loaded through load, or null when no row matches. Without a bank the
   * query compares nvl(BANK, ' ') with a single space, matching both NULL and a stored single
   * space. Only the first matching row is used.
   */
  public PersistentObject getLocker(String bank, String locker, long customerID, long deliveryPointID)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Locker lo = null;
    // Only the exact values empty and single space are normalised; any other blank string stays a
    // bank value and is compared with BANK = ?.
    if (bank != null && (("".equals(bank)) || " ".equals(bank)))
      bank = null;
    try
    {
      String sqlStatement = null;
      if (bank != null)
      {
        // A deliveryPointID of zero or less drops the delivery point condition, which changes the
        // parameter count: four with a bank, three without.
        sqlStatement = "select LOCKER.LOCKER_ID " + "  from LOCKER " + "  where LOCKER.CUSTOMER_ID = ? and "
            + " LOCKER.BANK = ? and " + " LOCKER.LOCKER = ?  " + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "");
      } else
      {
        sqlStatement = "select LOCKER.LOCKER_ID " + "  from LOCKER " + "  where LOCKER.CUSTOMER_ID = ? and "
            + " nvl(LOCKER.BANK, ' ') = ' ' and " + " LOCKER.LOCKER = ?  " + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "");
      }
      stmt = con.prepareStatement(sqlStatement);
      if (bank != null)
      {
        stmt.setLong(1, customerID);
        stmt.setString(2, bank);
        stmt.setString(3, locker);
        
        if (deliveryPointID > 0) {
          stmt.setLong(4, deliveryPointID);
        }
      } else
      {
        stmt.setLong(1, customerID);
        stmt.setString(2, locker);
        
        if (deliveryPointID > 0) {
          stmt.setLong(3, deliveryPointID);
        }
      }

      rs = stmt.executeQuery();
      if (rs.next())
      {
        long id = rs.getLong(1);
        lo = new Locker(id);
        // load is the base class method, so the result is filled the same way as any other loaded
        // Locker.
        load(lo);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return lo;
  }
  
  /**
   * Returns the delivery point ID of the customer's lockers in the given bank, or -1 when there
   * are none. If the bank's lockers sit at several delivery points, the first distinct value the
   * database returns is used, since there is no ORDER BY. An empty or single-space bank is treated
   * like null and matched with nvl(BANK, ' ') = ' '.
   */
  public long getBankDeliveryPoint(String bank, long customerID)
  throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long id = -1;
    
    if ("".equals(bank) || " ".equals(bank)) {
      bank = null;
    }
    
    try
    {
      String sqlStatement = null;
      if (bank != null)
      {
        sqlStatement = "select distinct LOCKER.DELIVERYPOINT_ID "
          + "  from LOCKER "
          + "  where LOCKER.CUSTOMER_ID = ? and "
          + " LOCKER.BANK = ? " ;
      } else
      {
        sqlStatement = "select distinct LOCKER.DELIVERYPOINT_ID "
          + "  from LOCKER "
          + "   where LOCKER.CUSTOMER_ID = ? and "
          + " nvl(LOCKER.BANK, ' ') = ' '  " ;
      }
        
      stmt = con.prepareStatement(sqlStatement);
      if (bank != null)
      {
        stmt.setLong(1, customerID);
        stmt.setString(2, bank);
      } else
      {
        stmt.setLong(1, customerID);
      }
      rs = stmt.executeQuery();
      if (rs.next())
      {
        id = rs.getLong(1);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return id;
  }  
  
  /**
   * Connecting. (Checking connecting "present" wearer /deliveryPoint) 
   * Disconnecting. (Checking if we are trying to disconnecting old wearer/deliveryPoint connection 
   * where one or another is linked to occupied locker) 
   * 
   * @param subCustomerId Sub-customer ID.
   * @param subCustomerDeliveryPointId Delivery point of the sub-customer.
   * @param mainCustomerDeliveryPointId Delivery point of the main customer.
   * @return {@code true} if such a locker is in use.
   * @throws ServerArchipelException
   */
  public boolean hasLockersInUseForMainCustomerDeliveryPoint(long subCustomerId, long subCustomerDeliveryPointId, long mainCustomerDeliveryPointId)
  throws ServerArchipelException
  {
    // Joins each employment of the sub-customer's wearers to two lockers: its own locker must be
    // at the sub-customer delivery point and its external locker at the main customer delivery
    // point; one such row is enough for true.
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean ret = false;
    try
    {
      String sqlStatement = "SELECT 1 \n"
          + "FROM weareremployment we, wearer w, locker l, locker l2 \n"
          + "WHERE we.wearer_id = w.wearer_id \n"
          + "      AND w.customer_id = ? \n" 
          + "      AND we.locker_id = l.locker_id \n"
          + "      AND l.deliverypoint_id = ? \n" 
          + "      AND we.externallocker_id = l2.locker_id \n"
          + "      AND l2.deliverypoint_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, subCustomerId);
      stmt.setLong(2, subCustomerDeliveryPointId);
      stmt.setLong(3, mainCustomerDeliveryPointId);
      rs = stmt.executeQuery();
      ret = rs.next();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }    
  
  /**
   * Returns all banks with lockers for specified customer.
   * @param customerID Customer ID.
   * @return List of banks.
   * @throws ServerArchipelException When error occurs.
   */
  public ArrayList getAllBanksForCustomer(long customerID)
      throws ServerArchipelException
  {
    // Banks come back in the database's order, since there is no ORDER BY.
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList a1 = null;

    try
    {
      String sqlStatement = "select distinct LOCKER.BANK " +
          "   from LOCKER " +
          "   where LOCKER.CUSTOMER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());

      String bank = "";
      while (rs.next())
      {
        bank = rs.getString(1);
        // A NULL bank is reported as a single space, the value getLocker and the locker lookups
        // turn back into no bank, so an entry can be passed straight to them.
        if (bank == null)
        {
          bank = " ";
        }
        a1.add(bank);
      }

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);      
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return a1;
  }  
  
  /**
   * Distinct banks of the customer's lockers whose status is at most 2 when alsoOccupied is true
   * or at most 1 when false, optionally at one delivery point, sorted by bank; NULL banks appear
   * as a single space.
   */
  public ArrayList getAllBanksForCustomer(long customerID, boolean alsoOccupied, long deliveryPointID)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList a1 = null;

    try
    {
      String sqlStatement = "select distinct LOCKER.BANK " + "   from LOCKER "
          + "   where LOCKER.LOCKERSTATUS <= ? and  LOCKER.CUSTOMER_ID = ?  "
          + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "");
      
      sqlStatement = sqlStatement + " order by LOCKER.BANK";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, alsoOccupied ? 2 : 1);
      stmt.setLong(2, customerID);
      if (deliveryPointID > 0) {
        stmt.setLong(3, deliveryPointID);
      }
      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());

      String bank = "";
      while (rs.next())
      {
        bank = rs.getString(1);
        if (bank == null)
        {
          bank = " ";
        }
        a1.add(bank);
      }

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return a1;
  }

  /**
   * Same as the five-argument form with subCustomer false, so the wearer is matched through
   * LOCKER_ID.
   */
  public ArrayList getAllBanksForCustomer(long customerID, long wearerID, boolean alsoOccupied, long deliveryPointID)
      throws ServerArchipelException
  {
    return getAllBanksForCustomer(customerID, wearerID, alsoOccupied, deliveryPointID, false);
  }

  /**
   * Banks of lockers open to the wearer: the first half of the UNION ALL takes lockers up to the
   * alsoOccupied status limit, the second adds status-2 lockers linked to the wearer, through
   * EXTERNALLOCKER_ID when subCustomer is true and through LOCKER_ID otherwise. UNION ALL keeps
   * repeats across the halves, so the loop adds each bank once while keeping the ORDER BY BANK
   * order.
   */
  public ArrayList getAllBanksForCustomer(long customerID, long wearerID, boolean alsoOccupied, long deliveryPointID, boolean subCustomer)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList a1 = null;
    String bank = "";
    try
    {
      String sqlStatement = "select distinct LOCKER.BANK "
          + "  from LOCKER "
          + " where LOCKER.LOCKERSTATUS <= ? and  LOCKER.CUSTOMER_ID = ?  "
          + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "")
          + "union all "
          + "  select distinct   LOCKER.BANK   from LOCKER, WEAREREMPLOYMENT  "
          + "where LOCKER.LOCKERSTATUS = 2 and   LOCKER.CUSTOMER_ID = ? and   "
          + (subCustomer ? "WEAREREMPLOYMENT.EXTERNALLOCKER_ID = LOCKER.LOCKER_ID and  " : "WEAREREMPLOYMENT.LOCKER_ID = LOCKER.LOCKER_ID and  ") 
          + "WEAREREMPLOYMENT.WEARER_ID = ?  "
          + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "")
          + " order by BANK";
      
      stmt = con.prepareStatement(sqlStatement);
      // Parameter order with a delivery point: 1 status limit, 2 customer, 3 delivery point, 4
      // customer, 5 wearer, 6 delivery point; without one both delivery point positions drop out
      // and the list ends at 4.
      int index = 1;
      stmt.setInt(index++, alsoOccupied ? 2 : 1);
      stmt.setLong(index++, customerID);
      if (deliveryPointID > 0) {
        stmt.setLong(index++, deliveryPointID);
      }
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, wearerID);
      if (deliveryPointID > 0) {
        stmt.setLong(index++, deliveryPointID);
      }
      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());

      
      while (rs.next())
      {
        bank = rs.getString(1);
        if (bank == null)
          bank = " ";
        if (!a1.contains(bank))
          a1.add(bank);
      }

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }

    return a1;
  }
  
  /**
   * Distinct locker names across all banks and delivery points of the customer, unordered; lockers
   * of different banks sharing a name appear once.
   */
  public ArrayList getAllLockersForCustomer(long customerID)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList a1 = null;
    try
    {
      String sqlStatement = null; 
      sqlStatement = "select distinct L.LOCKER from LOCKER L " +
      		"WHERE L.CUSTOMER_ID = ?";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());      
      
      while (rs.next())
      {
        a1.add(rs.getString(1));
      }

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
     } finally
    {
      DbUtils.close(rs, stmt);
    }

    return a1;
  }

  
  /**
   * Distinct locker names in one bank for the customer, limited by status as in
   * getAllBanksForCustomer and optionally by delivery point, sorted by name. Here a bank that is
   * blank after trimming counts as no bank, so a string of several spaces also selects lockers
   * without a bank.
   */
  public ArrayList getAllLockersForBankAndCustomer(long customerID, String bank, boolean alsoOccupied, long deliveryPointID)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList a1 = null;
    if (bank != null && "".equals(bank.trim()))
      bank = null;

    try
    {
      String sqlStatement = null; 
      if (bank == null)
        sqlStatement = "select distinct LOCKER.LOCKER " + "   from LOCKER " +
            "   where LOCKER.LOCKERSTATUS <= ? and  nvl(LOCKER.BANK, ' ') = ' ' and  LOCKER.CUSTOMER_ID = ?  "
            + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "") 
            + " order by LOCKER.LOCKER";
      else
        sqlStatement = "select distinct LOCKER.LOCKER "
            + "   from LOCKER "
            + "   where LOCKER.LOCKERSTATUS <= ? and  LOCKER.BANK = ? and  LOCKER.CUSTOMER_ID = ?  "
            + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "")
            + " order by LOCKER.LOCKER";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, alsoOccupied ? 2 : 1);
      // Parameter 1 is the status limit in both queries; the rest start at 2, with the bank
      // present only when one is given.
      int index = 2;
      if (bank != null)
      {
        stmt.setString(index++, bank);
        stmt.setLong(index++, customerID);
        if (deliveryPointID > 0) {
          stmt.setLong(index++, deliveryPointID);
        }        
      } else 
      {
        stmt.setLong(index++, customerID);
        if (deliveryPointID > 0) {
          stmt.setLong(index++, deliveryPointID);
        }
      }
      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());

      String locker = "";
      while (rs.next())
      {
        locker = rs.getString(1);
        if (!a1.contains(locker))
          a1.add(locker);
      }

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }

    return a1;
  }

  /**
   * Same as the six-argument form with subCustomer false.
   */
  public ArrayList getAllLockersForBankAndCustomer(long customerID, String bank, long wearerID, boolean alsoOccupied, long deliveryPointID)
      throws ServerArchipelException
  {
    return getAllLockersForBankAndCustomer(customerID, bank, wearerID, alsoOccupied, deliveryPointID, false);
  }

  /**
   * Locker names in one bank that the wearer may use: lockers up to the alsoOccupied status limit
   * plus status-2 lockers linked to the wearer through EXTERNALLOCKER_ID or LOCKER_ID depending on
   * subCustomer. Unlike the four-argument form, only an empty string or a single space counts as
   * no bank. The UNION ALL may repeat names, so the loop keeps each once in ORDER BY 1 order.
   */
  public ArrayList getAllLockersForBankAndCustomer(long customerID, String bank, long wearerID, boolean alsoOccupied, long deliveryPointID, boolean subCustomer)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList a1 = null;
    if (bank != null && (" ".equals(bank) || "".equals(bank)))
      bank = null;
    try
    {
      String sqlStatement = null; 
      if (bank == null)
      {
        sqlStatement = "select distinct LOCKER.LOCKER " 
          + "  from LOCKER "
          + " where LOCKER.LOCKERSTATUS <= ? and  nvl(LOCKER.BANK, ' ') = ' ' and   LOCKER.CUSTOMER_ID = ?  "
          + " " + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "")
          + "union all "
          + " select distinct LOCKER.LOCKER "
          + "  from LOCKER, WEAREREMPLOYMENT  "
          + " where LOCKER.LOCKERSTATUS = 2 and   nvl(LOCKER.BANK, ' ') = ' ' and  LOCKER.CUSTOMER_ID = ? and  "
          + (subCustomer ? "WEAREREMPLOYMENT.EXTERNALLOCKER_ID = LOCKER.LOCKER_ID and  " : "WEAREREMPLOYMENT.LOCKER_ID = LOCKER.LOCKER_ID and  ") 
          + "WEAREREMPLOYMENT.WEARER_ID = ?  "
          + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "");
      } else
      {        
        sqlStatement = "select distinct LOCKER.LOCKER "
          + "  from LOCKER "
          + " where LOCKER.LOCKERSTATUS <= ? and  LOCKER.BANK = ? and   LOCKER.CUSTOMER_ID = ?   "
          + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "") 
          + "union all "
          + " select distinct LOCKER.LOCKER "
          + "  from LOCKER, WEAREREMPLOYMENT  "
          + " where LOCKER.LOCKERSTATUS = 2 and   LOCKER.BANK = ? and  LOCKER.CUSTOMER_ID = ? and  "
          + (subCustomer ? "WEAREREMPLOYMENT.EXTERNALLOCKER_ID = LOCKER.LOCKER_ID and  " : "WEAREREMPLOYMENT.LOCKER_ID = LOCKER.LOCKER_ID and  ")
          + "WEAREREMPLOYMENT.WEARER_ID = ?  "
          + (deliveryPointID > 0 ? " AND LOCKER.DELIVERYPOINT_ID = ? " : "");          
      }

      stmt = con.prepareStatement(sqlStatement+" ORDER BY 1 ");
      stmt.setInt(1, alsoOccupied ? 2 : 1);
      // With a bank the order is limit, bank, customer, optional delivery point, bank, customer,
      // wearer, optional delivery point: eight parameters with a delivery point, six without. The
      // no-bank case drops both bank parameters.
      int index = 2;
      if (bank != null)
      {
        stmt.setString(index++, bank);
        stmt.setLong(index++, customerID);
        if (deliveryPointID > 0) {
          stmt.setLong(index++, deliveryPointID);
        }
        stmt.setString(index++, bank);
        stmt.setLong(index++, customerID);
        stmt.setLong(index++, wearerID);
        if (deliveryPointID > 0) {
          stmt.setLong(index++, deliveryPointID);
        }
      } else 
      {
        stmt.setLong(index++, customerID);
        if (deliveryPointID > 0) {
          stmt.setLong(index++, deliveryPointID);
        }
        stmt.setLong(index++, customerID);
        stmt.setLong(index++, wearerID);
        if (deliveryPointID > 0) {
          stmt.setLong(index++, deliveryPointID);
        }
      }
      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());

      String locker = "";
      while (rs.next())
      {
        locker = rs.getString(1);
        if (!a1.contains(locker))
          a1.add(locker);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }

    return a1;

  }

  /**
   * Lockers of the customer with status 1 plus those with status 2 that an employment of the given
   * wearer uses as own locker, ordered by delivery point, bank and locker. The customer is not set
   * on the returned lockers and the delivery point holds only its ID.
   */
  public ArrayList getAllLockers(long customerID, long wearerID)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList a1 = null;
    try
    {
      String sqlStatement = "select LOCKER_ID, BANK, LOCKER, DELIVERYPOINT_ID, LOCKERSTATUS, REMARK, SYSTEMUSER_ID, TIMESTAMP, SORTADDRESS, KEYCOMBINATION from LOCKER where LOCKER.CUSTOMER_ID = ? and (LOCKERSTATUS = 1 or (LOCKERSTATUS = 2 and exists (select * from WEAREREMPLOYMENT WEMP where WEMP.LOCKER_ID = LOCKER.LOCKER_ID and WEMP.WEARER_ID = ?)))";
     
      sqlStatement = sqlStatement + " order by DELIVERYPOINT_ID, BANK, LOCKER ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, wearerID);

      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        Locker locker = new Locker(rs.getLong(1));
        locker.setBank(rs.getString(2));
        locker.setLocker(rs.getString(3));
        locker.setDeliveryPoint(new DeliveryPoint(rs.getLong(4)));
        locker.setLockerStatus(rs.getShort(5));
        locker.setRemark(rs.getString(6));
        locker.setSystemUserID(rs.getLong(7));
        locker.setTimestamp(rs.getTimestamp(8));
        locker.setSortAddress(rs.getString(9));
        locker.setKeyCombination(rs.getString(10));

        a1.add(locker);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return a1;
  }

  /**
   * Counts employments that use the locker as own locker or as external locker; an employment
   * using it both ways is one row and counts once.
   */
  public int getNoOfConnectedEmployments(long lockerID)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select count(*) from WEAREREMPLOYMENT WEMP where WEMP.LOCKER_ID = ? OR WEMP.EXTERNALLOCKER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, lockerID);
      stmt.setLong(2, lockerID);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        return rs.getInt(1);
      } else
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Maps criteria property names to qualified LOCKER columns; customer_id and customer both map to
   * CUSTOMER_ID. Any other name raises IllegalArgumentException, and a null property raises
   * NullPointerException at property.equals because the first test is false for null.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    if ("customer_id".equals(property) || property.equals("customer"))
    {
      return "LOCKER.CUSTOMER_ID";
    } 
    if (property.equals("bank"))
    {
      return "LOCKER.BANK";
    }
    else if (property.equals("locker"))
    {
      return "LOCKER.LOCKER";
    }
    else if (property.equals("deliveryPoint"))
    {
      return "LOCKER.DELIVERYPOINT_ID";
    }
    else if (property.equals("lockerStatus"))
    {
      return "LOCKER.LOCKERSTATUS";
    } else
      throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * -1 as status means no status filter.
   */
  public List<Locker> getAllLockersForDeliveryPointAndCustomer(long customerID, long deliveryPointID) throws ServerArchipelException
  {
      return getAllLockersForDeliveryPointAndCustomer(customerID, deliveryPointID, -1);
  }
  
  /**
   * Lockers of the customer with delivery point code and description, optionally limited to one
   * delivery point and one status, where -1 disables either filter. The status is concatenated
   * into the SQL as an int rather than bound. Each status-2 locker gets its connected employment,
   * and for a main customer type 2 customer the external lookup is tried when no employment uses
   * it as own locker.
   */
  public List<Locker> getAllLockersForDeliveryPointAndCustomer(long customerID, long deliveryPointID, int loackerStatus) throws ServerArchipelException 
  {  
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Locker> a1 = null;
    try
    {
      String sqlStatement = "SELECT L.LOCKER_ID, L.BANK, L.LOCKER, L.LOCKERSTATUS, L.REMARK, L.KEYCOMBINATION "
        + "       , L.SYSTEMUSER_ID, L.TIMESTAMP, L.SORTADDRESS "
        + "       , L.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION "
        + "FROM LOCKER L, DELIVERYPOINT DP "
        + "WHERE L.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
        + "AND L.CUSTOMER_ID = ? ";
      
      if (deliveryPointID != -1)
      {
        sqlStatement += " and L.DELIVERYPOINT_ID = ? ";
      }
      
      if (loackerStatus != -1) {
    	  sqlStatement += "  and L.LOCKERSTATUS = " + loackerStatus;
      }
      
      // The customer is loaded once up front so its main customer type is known for the
      // external-locker fallback inside the loop.
      Customer cust = new Customer(customerID);
      
      // load customer details
      genericLoadInfo(cust);
      
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerID);
      if (deliveryPointID != -1)
        stmt.setLong(idx++, deliveryPointID);
      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        idx = 1;
        Locker locker = new Locker(rs.getLong(idx++));
        locker.setBank(rs.getString(idx++));
        locker.setLocker(rs.getString(idx++));
        locker.setLockerStatus(rs.getShort(idx++));
        locker.setRemark(rs.getString(idx++));
        locker.setKeyCombination(rs.getString(idx++));
        locker.setSystemUserID(rs.getLong(idx++));
        locker.setTimestamp(rs.getTimestamp(idx++));
        locker.setSortAddress(rs.getString(idx++));
        
        locker.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
        locker.getDeliveryPoint().setCode(rs.getString(idx++));
        locker.getDeliveryPoint().setDescription(rs.getString(idx++));
        
        // Each status-2 row runs one or two further queries plus the wearer's employment load, so
        // the cost grows with the number of such lockers.
        if (locker.getLockerStatus() == 2)
        {
          locker.setConnectedWearerEmp(getConnectedWearerEmp(locker.getID()));
          
          // external locker
          if (locker.getConnectedWearerEmp() == null && cust.getMainCustomerType() == 2)
          {
            locker.setConnectedWearerEmp(getConnectedWearerEmpToExternalLocker(locker.getID()));
          }
        }

        a1.add(locker);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }

    return a1;
  }
  
  
  /**
   * Gives the sequence number of an employment using the locker as own locker, as text; <multiple>
   * when a second row exists, even for the same wearer; an empty string when there is none. Only
   * the first two rows are read.
   */
  public String getConnectedEmploymentNr(long lockerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    String sqlStatementWearer = "select a.sequencenumber from weareremployment a where a.locker_id = ? ";

    PreparedStatement stmtWearer = null;
    ResultSet rsWearer = null;
    String employNr = "";
    try
    {
      stmtWearer = con.prepareStatement(sqlStatementWearer);
      stmtWearer.setLong(1, lockerID);
      rsWearer = stmtWearer.executeQuery();
      // only first wearer
      if (rsWearer.next())
      {
        employNr = "" + rsWearer.getInt(1);
      }
      // if there are more employments, mark the number as multiple
      if (rsWearer.next())
      {
        employNr="<multiple>";
      }

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      try
      {
        if (rsWearer != null)
          rsWearer.close();
        if (stmtWearer != null)
          stmtWearer.close();
      } catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return employNr;
  }
  
  /**
   * IDs of the employments whose own locker is lockerID, in the database's order; an empty list
   * when there are none.
   */
  public ArrayList getAllEmploymentID(long lockerID) throws ServerArchipelException 
  {
   Connection con = Transaction.getConnection();
   String sqlStatementWearer = "select a.weareremployment_ID from weareremployment a where a.locker_id = ? ";

   PreparedStatement stmt = null;
   ResultSet rs = null;
   ArrayList a1 = null;

   try
   {
      stmt = con.prepareStatement(sqlStatementWearer);
      
      stmt.setLong(1, lockerID);

      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());
      
      while (rs.next())
      {
        a1.add(rs.getLong(1));
      }
      return a1;   
   }
   catch(Exception e)
   {
     ExceptionHandlerServer.handle(e);
     return null;
   }
   finally
   {
     DbUtils.close(rs, stmt);
   }  
  }
  /**
   * Sets status 1 on each locker the wearer's employments use as own locker and no other wearer's
   * employment uses. Example: wearer 4 holds lockers 10 and 11 and wearer 9 also holds 11, so only
   * 10 gets status 1. The employments keep their LOCKER_ID, so this must run before
   * releaseLockerOnWearerEmployment, which clears them and leaves this query nothing to match.
   */
  public void releaseLockerForWS (long id) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      // The is not null inside the NOT IN subquery matters: a single NULL in that list would make
      // NOT IN match no locker at all.
      String sqlStatement = "Update Locker lk set lk.lockerstatus=1 where lk.locker_id in "
          + "(select we.locker_id from weareremployment we " 
        + "        where we.wearer_id=? "
          + "        and we.locker_id is not null " 
        + "        and we.locker_id not in "
          + "        (select wea.locker_id from weareremployment wea " 
        + "        where wea.wearer_id <> ? "
          + "        and wea.locker_id is not null )) ";
          
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      stmt.setLong(2, id);
      stmt.executeUpdate();
      stmt.close();
    } catch (Exception e) 
    {
      ExceptionHandlerServer.handle(e);
     } finally 
    {
      DbUtils.close(stmt);
     }
  }

  /**
   * Clears LOCKER_ID and sets the given delivery point on the wearer's employments whose locker no
   * other wearer uses, with the same selection as releaseLockerForWS and
   * getLockerToReleaseForWearer; employments on a shared locker keep it. Locker statuses are not
   * changed here.
   */
  public void releaseLockerOnWearerEmployment(long wearerID, long deliveryPoint) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      String sqlStatement = "UPDATE weareremployment we\n"
          + "   SET we.locker_id = NULL, we.deliverypoint_id = ?\n"
          + " where we.wearer_id = ?\n"
          + "   and we.locker_id is not null\n"
          + "   and we.locker_id not in\n" + "       (select wea.locker_id\n" + "          from weareremployment wea\n"
          + "         where wea.wearer_id <> ?\n" 
          + "           and wea.locker_id is not null)";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, deliveryPoint);
      stmt.setLong(2, wearerID);
      stmt.setLong(3, wearerID);
      stmt.executeUpdate();
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Returns one locker ID the release methods would free for this wearer, or -1 if none; with
   * several, the first row returned. Call it before releaseLockerOnWearerEmployment, after which
   * it finds nothing.
   */
  public long getLockerToReleaseForWearer(long id) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "SELECT lk.locker_id\n" + "  FROM Locker lk\n" + " where lk.locker_id in\n"
          + "       (select we.locker_id\n" + "          from weareremployment we\n" + "         where we.wearer_id = ?\n"
          + "           and we.locker_id is not null\n" + "           and we.locker_id not in\n"
          + "               (select wea.locker_id\n" + "                  from weareremployment wea\n"
          + "                 where wea.wearer_id <> ?\n" + "                   and wea.locker_id is not null))";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      stmt.setLong(2, id);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        return rs.getLong(1);
      } else
      {
        return -1;
      }

    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }

  /**
   * Assigns the sort group to every locker of the customer in the given bank. A null bank matches
   * no row, because BANK = NULL is never true in SQL.
   */
  public void updateLockerSortGroup(long customerID, String bank, long sortGroupID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try
    {
      String sqlStatement = "update locker lk set lk.lockersortgroup_id =?" +"\n"
          + "where lk.customer_id =? " +"\n"
          + "and lk.bank=?";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, sortGroupID);
      stmt.setLong(2, customerID);
      stmt.setString(3, bank);
      
      stmt.executeUpdate();
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(stmt);
    }   
  }

  /**
   * No sub-customer and no wearer, so only the optional status filter applies.
   */
  public List<Locker> getAllExternalLockersForDeliveryPointAndCustomer(long customerID, long deliveryPointID, int lockerStatus) 
  throws ServerArchipelException
  {  
    return getAllExternalLockersForDeliveryPointAndCustomer(customerID, 
            deliveryPointID, -1, lockerStatus, -1);
  }
    
  /**
   * Lockers of customerID at the main customer delivery point that deliveryPointID refers to
   * through maincustomerdeliverypoint_id. Without a sub-customer the lockerStatus filter applies
   * when not -1; with one, lockerStatus is ignored and the result is status-1 lockers plus
   * status-2 lockers that wearer wearerID of the sub-customer has as external locker. Each
   * status-2 locker gets its employment through the external-locker lookup.
   */
  public List<Locker> getAllExternalLockersForDeliveryPointAndCustomer(long customerID, long deliveryPointID, long subCustomerID, int lockerStatus, long wearerID) 
  throws ServerArchipelException
  {  
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Locker> a1 = null;
    try
    {
      //Return locker = Customer locker or Sub-customer employee locker (employee have locker on sub-customer)  
      String sqlStatement = "SELECT L.LOCKER_ID,\n" +
                  "       L.BANK,\n" +
                  "       L.LOCKER,\n" +
                  "       L.LOCKERSTATUS,\n" +
                  "       L.REMARK,\n" +
                  "       L.KEYCOMBINATION,\n" +
                  "       L.SYSTEMUSER_ID,\n" +
                  "       L.TIMESTAMP,\n" +
                  "       L.SORTADDRESS,\n" +
                  "       L.DELIVERYPOINT_ID,\n" +
                  "       DP.CODE,\n" +
                  "       DP.DESCRIPTION\n" +
                  "  FROM LOCKER L, DELIVERYPOINT DP\n" +
                  " WHERE L.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
                  "   AND L.CUSTOMER_ID = ?\n" +
                  "   AND DP.DELIVERYPOINT_ID =\n" +
                  "       (select dp2.maincustomerdeliverypoint_id\n" +
                  "          from deliverypoint dp2\n" +
                  "         where dp2.deliverypoint_id = ?) ";
 
      // The status is concatenated as an int literal; it is skipped when a sub-customer is given
      // because the condition below fixes the allowed statuses.
      if (lockerStatus != -1 && subCustomerID == -1) 
      {
    	  sqlStatement += "  AND L.LOCKERSTATUS = " + lockerStatus;
      }
      
      if (subCustomerID != -1) {
    	  sqlStatement += " AND ( L.LOCKERSTATUS =1 OR (  L.LOCKERSTATUS = 2 AND  L.LOCKER_ID in (SELECT WE.EXTERNALLOCKER_ID\n" +
                  "  FROM WEAREREMPLOYMENT WE, WEARER W\n" +
                  " WHERE W.CUSTOMER_ID = ?\n" +
                  "   AND WE.WEARER_ID = W.WEARER_ID and W.WEARER_ID = ? )))  ";
      }
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, deliveryPointID);
      
      // The two extra parameters follow customer and delivery point, in the order they appear in
      // the appended condition.
      if (subCustomerID != -1) {
    	  stmt.setLong(idx++, subCustomerID);
    	  stmt.setLong(idx++, wearerID);
      }
      rs = stmt.executeQuery();
      a1 = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        idx = 1;
        Locker locker = new Locker(rs.getLong(idx++));
        locker.setBank(rs.getString(idx++));
        locker.setLocker(rs.getString(idx++));
        locker.setLockerStatus(rs.getShort(idx++));
        locker.setRemark(rs.getString(idx++));
        locker.setKeyCombination(rs.getString(idx++));
        locker.setSystemUserID(rs.getLong(idx++));
        locker.setTimestamp(rs.getTimestamp(idx++));
        locker.setSortAddress(rs.getString(idx++));
        
        locker.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
        locker.getDeliveryPoint().setCode(rs.getString(idx++));
        locker.getDeliveryPoint().setDescription(rs.getString(idx++));
        
        if (locker.getLockerStatus() == 2)
        {
          locker.setConnectedWearerEmp(getConnectedWearerEmpToExternalLocker(locker.getID()));
        }

        a1.add(locker);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return a1;
  }   
  
  
  /**
   * Cancel external locker for specified wearer employment.
   * @param wearerEmploymentID Employmnet ID where we want to delete external locker.
   */
  public void resetExternalLocker(long wearerEmploymentID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try
    {
      // The order matters: the first update finds the external locker through the employment's
      // EXTERNALLOCKER_ID, so clearing that column first would leave the locker's status
      // unchanged. If the employment has no external locker, the first update matches nothing and
      // the second writes NULL again.
      String sqlStatement = "update locker l\n" +
                  "   set l.lockerstatus = 1\n" +
                  " where l.locker_id = (select we.externallocker_id\n" +
                  "                        from weareremployment we\n" +
                  "                       where we.weareremployment_id = ?)";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerEmploymentID);
      stmt.executeUpdate();
      // The first statement is closed before the variable is reused, so the finally block only has
      // the second one left to close.
      stmt.close();
      
      sqlStatement = "update weareremployment we\n" +
                  "   set we.externallocker_id = null\n" +
                  " where we.weareremployment_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerEmploymentID);
      stmt.executeUpdate();
    }
    catch(Exception ex) 
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Returns locker IDs of all employments that have the external locker specified by external locker ID.
   * @param externalLockerId Locker ID
   * @return Locker IDs of all employments that have the specified external locker.
   * @throws ServerArchipelException When error occurs.
   */
  public ArrayList<Long> getAllLockersForExternalLocker(long externalLockerId) throws ServerArchipelException
  { 
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Long> ret = null;
    
    try
    {
      // DISTINCT lists each own locker once even when several employments on it share this
      // external locker.
      String sqlStatement = "SELECT DISTINCT we.locker_id FROM weareremployment we WHERE we.externallocker_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, externalLockerId);
      
      rs = stmt.executeQuery();
      ret = new ArrayList(rs.getFetchSize());
      while(rs.next()) 
      { 
        ret.add(rs.getLong(1));
      }      
    }
    catch(Exception ex) 
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);  
    }
    
    return ret;
  }  
  
  /**
   * Returns ID of the locker for specified customer, delivery point, bank and locker.
   * @param customerID Customer ID
   * @param bank Bank
   * @param locker Locker
   * @param deliveryPointID Delivery point ID
   * @return >=0 if locker exists, -1 if not.
   * @throws ServerArchipelException
   */
  public long getLockerForCustomerDelPointBanckLocker(long customerID,
      String bank, String locker, long deliveryPointID)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String sqlStatement = null; 
      // All four values must match exactly; with a null bank BANK = ? is never true, so -1 comes
      // back even when a locker without a bank exists. Only the first row is used.
      sqlStatement = "select l.locker_id\n"
          + "from locker l\n" + "where l.customer_id = ?\n"
          + "and l.deliverypoint_id = ?\n" 
          + "and l.bank = ? \n"
          + "and l.locker =? ";
      
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, deliveryPointID);
      stmt.setString(index++, bank);
      stmt.setString(index++, locker);

      rs = stmt.executeQuery();      
      if (!rs.next()) return -1;  
      return rs.getLong(1);
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return -1;
  }

  /**
   * Returns list of all free lockers for specified list of customer IDs.
   * @param customerIDList List of customer IDs.
   * @return List of all lockers for RA application.
   * @throws ServerArchipelException When error occurs.
   */
  public List<LockerDTO> getAllLockersForRA(List<Long> customerIDList) throws ServerArchipelException
  {
	// A null or empty ID list returns null rather than an empty list.
	if (customerIDList == null || customerIDList.isEmpty())
			return null;
		
	Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<LockerDTO> list = null;
    String sqlStatement = null; 
    
    try 
    {
      // The customer condition comes from prepareConditionsForSqlInSplitted as SQL text, and no
      // parameter is bound afterwards, so that text carries the IDs itself.
      sqlStatement = "select l.locker_id,\n" 
              + "       l.customer_id,\n" 
              + "       l.bank,\n"
              + "       l.locker\n"
              + "from locker l\n"
              + "where l.lockerstatus = 1 \n" 
              + "  and " + prepareConditionsForSqlInSplitted("L.CUSTOMER_ID", customerIDList, customerIDList.size());
      
      stmt = con.prepareStatement(sqlStatement);

      rs = stmt.executeQuery();
      list = new ArrayList<LockerDTO>(rs.getFetchSize());
      while (rs.next())
      {
        LockerDTO lockDTO = new LockerDTO();
        
        lockDTO.setId(rs.getLong(1));
        lockDTO.setCustomerID(rs.getLong(2));
        lockDTO.setBank(rs.getString(3));                         
        lockDTO.setLocker(rs.getString(4));
        // Only status-1 lockers are selected, so every DTO is marked active.
        lockDTO.setActiveYN(true);
        
        list.add(lockDTO);
      }
    } catch (SQLException sqle)
    {
      ExceptionHandlerServer.handle(sqle);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return list;
  }
  
  public List<GALockerDTO> getLockerDataForGA(long customerId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<GALockerDTO> list = null;
    String sqlStatement = null; 
    
    try 
    {
      // Lockers at the customer's delivery points with LOCKERFEEDSCAN 1, each joined to its
      // tracking link and to the wearer of an employment using it as own locker; the inner joins
      // drop lockers lacking either. A locker used by several employments yields one DTO per
      // employment. BANKLOCKER joins bank and locker with a slash, so bank A and locker 12 give
      // A/12, or just 12 without a bank. The last column is Y when the status is below the bound
      // limit.
      sqlStatement = "select L.LOCKER_ID,\r\n" + 
          "       LT.LOCKERTRACKINGID,\r\n" + 
          "       (case\r\n" + 
          "         when L.BANK is not null then\r\n" + 
          "          L.BANK || '/' || L.LOCKER\r\n" + 
          "         else\r\n" + 
          "          L.LOCKER\r\n" + 
          "       end) BANKLOCKER,\r\n" + 
          "       W.FULLNAME,\r\n" + 
          "       (case\r\n" + 
          "         when L.LOCKERSTATUS < ? then\r\n" + 
          "          'Y'\r\n" + 
          "         else\r\n" + 
          "          'N'\r\n" + 
          "       end)\r\n" + 
          "  from LOCKER               L,\r\n" + 
          "       LOCKERTRACKINGIDLINK LT,\r\n" + 
          "       WEARER               W,\r\n" + 
          "       WEAREREMPLOYMENT     WE,\r\n" + 
          "       DELIVERYPOINT        DP\r\n" + 
          " where L.LOCKERTRACKINGIDLINK_ID = LT.LOCKERTRACKINGIDLINK_ID\r\n" + 
          "   and W.WEARER_ID = WE.WEARER_ID\r\n" + 
          "   and WE.LOCKER_ID = L.LOCKER_ID\r\n" + 
          "   and L.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" + 
          "   and DP.CUSTOMER_ID = ?\r\n" + 
          "   and DP.LOCKERFEEDSCAN = ?\r\n";
      stmt = con.prepareStatement(sqlStatement);
      
      // Parameters in order: 3 as the status limit for the Y/N column, the customer, and 1 for
      // LOCKERFEEDSCAN.
      stmt.setInt(1, 3);
      stmt.setLong(2, customerId);
      stmt.setInt(3, 1);

      rs = stmt.executeQuery();
      list = new ArrayList<>();
      while (rs.next())
      {
        int idx = 1;
        
        GALockerDTO lockerDTO = new GALockerDTO();
        lockerDTO.setCustomerID(customerId);
        lockerDTO.setLockerID(rs.getLong(idx++));
        lockerDTO.setLockerTrackingID(rs.getString(idx++));
        lockerDTO.setBankLocker(rs.getString(idx++));
        lockerDTO.setWearerName(rs.getString(idx++));
        lockerDTO.setActive("Y".equals(rs.getString(idx++)));
        list.add(lockerDTO);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return list;
  }
  
  public Locker getFirstLockerFromCustomerByStatus(long customerID, int status) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      // Returns the customer's locker with the given status that sorts first by LOCKER, or null.
      // The inner query sorts and the outer ROWNUM = 1 keeps one row; ROWNUM has to be applied
      // outside the ORDER BY because within one query block it is assigned before sorting.
      String sqlStatement = "select * from (select L.LOCKER_ID,\r\n" + 
          "       L.CUSTOMER_ID,\r\n" + 
          "       L.BANK,\r\n" + 
          "       L.LOCKER,\r\n" + 
          "       L.DELIVERYPOINT_ID,\r\n" + 
          "       L.LOCKERSTATUS,\r\n" + 
          "       L.REMARK,\r\n" + 
          "       L.SYSTEMUSER_ID,\r\n" + 
          "       L.TIMESTAMP,\r\n" + 
          "       L.SORTADDRESS,\r\n" + 
          "       L.KEYCOMBINATION,\r\n" + 
          "       L.LOCKERSORTGROUP_ID,\r\n" + 
          "       L.LOCKERTRACKINGIDLINK_ID\r\n" + 
          "  from LOCKER L\r\n" + 
          " where L.CUSTOMER_ID = ?\r\n" + 
          "   and L.LOCKERSTATUS = ?\r\n" + 
          " order by L.LOCKER asc)\r\n" + 
          " where ROWNUM = 1";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, customerID);
      stmt.setInt(2, status);

      rs = stmt.executeQuery();
      
      if (!rs.next())
      {
        return null;
      }
      
      int index = 1;
      Locker locker = new Locker(rs.getLong(index++));
      locker.setCustomer(new Customer(rs.getLong(index++)));
      locker.setBank(rs.getString(index++));
      locker.setLocker(rs.getString(index++));
      locker.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));

      locker.setLockerStatus(rs.getShort(index++));
      locker.setRemark(rs.getString(index++));
      locker.setSystemUserID(rs.getLong(index++));
      locker.setTimestamp(rs.getTimestamp(index++));
      locker.setSortAddress(rs.getString(index++));
      locker.setKeyCombination(rs.getString(index++));
      
      // Sort group and tracking link become ID-only objects, created only for non-NULL columns.
      long lockerSortGroupID = rs.getLong(index++);
      if (!rs.wasNull())
      {
        locker.setLockerSortGroup(new LockerSortGroup(lockerSortGroupID));
      }
      
      // The last column is read with index rather than index++, since nothing follows it.
      long lockerTrackingIdLinkID = rs.getLong(index);
      if (!rs.wasNull())
      {
        locker.setLockerTrackingIdLink(new LockerTrackingIdLink(lockerTrackingIdLinkID));  
      }
      
      return locker;
    } 
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    } 
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return null;
  }
  
  /**
   * Returns status of locker.
   * @param lockerId Locker ID
   * @return Returns status of locker specified by locker ID, or {@code 0} if specified locker was not found.
   * @throws ServerArchipelException 
   */
  public short getLockerStatus(long lockerId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String sqlStmt = "select LOCKERSTATUS from LOCKER L where L.LOCKER_ID = ?";
      
      stmt = con.prepareStatement(sqlStmt);
      int idx = 1;
      // idx is 1 for both the only parameter and the only result column.
      stmt.setLong(idx, lockerId);
      
      rs = stmt.executeQuery();
      if (!rs.next()) return 0;
      return rs.getShort(idx);      
    } 
    catch(Exception ex) 
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }
  
  /**
   * Returns basic info about locker specified by customer ID, bank and locker.
   * @param customerID Customer ID
   * @param bank Bank
   * @param locker Locker
   * @return Locker by specified args.
   * @throws ServerArchipelException
   */
  public Locker getLockerByBankAndLocker(long customerID, String bank, String locker) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Locker existingLocker = null;
    
    try {
      // Unlike getLocker, a null bank is matched with IS NULL and empty or blank strings are
      // compared as given; the bank is bound at position 3 only when present. The customer is not
      // set on the result, and the first matching row is used.
      String sqlStatemet = "select L.LOCKER_ID," +
          "       L.BANK," +
          "       L.LOCKER," +
          "       L.DELIVERYPOINT_ID," +
          "       L.LOCKERSTATUS" +
          "  from LOCKER L" + 
          " where L.CUSTOMER_ID = ? " +
          "  and L.LOCKER = ? " +
          "  and "+ (bank == null ? "L.BANK IS NULL" : "L.BANK = ?");
      
      stmt = con.prepareStatement(sqlStatemet);
      
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setString(index++, locker);
      if (bank != null) stmt.setString(index, bank);
      
      rs = stmt.executeQuery();
      if (rs.next()) {
        index = 1;
        existingLocker = new Locker(rs.getLong(index++));
        existingLocker.setBank(rs.getString(index++));
        existingLocker.setLocker(rs.getString(index++));
        existingLocker.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
        existingLocker.setLockerStatus(rs.getShort(index));
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(rs, stmt); 
    }
    return existingLocker;
  }
  
  
  /**
   * Returns locker instance for specified employment ID.
   * @param wearerEmploymentID Employment ID.
   * @return Locker instance for specified employment ID.
   * @throws ServerArchipelException
   */
  public Locker getLockerForWearerEmploymentID(long wearerEmploymentID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Locker locker = null;
    
    try {
      // The inner join gives no row, and so a null result, when the employment has no locker or
      // its locker row is missing.
      String sqlStatemet = "select L.LOCKER_ID, L.BANK, L.LOCKER," +
      		" L.DELIVERYPOINT_ID, L.LOCKERSTATUS\r\n" + 
          "  from WEAREREMPLOYMENT WE\r\n" + 
          "  join LOCKER L\r\n" + 
          "    on L.LOCKER_ID = WE.LOCKER_ID\r\n" + 
          " where WE.WEAREREMPLOYMENT_ID = ?";
      
      stmt = con.prepareStatement(sqlStatemet);
      stmt.setLong(1, wearerEmploymentID);
      
      rs = stmt.executeQuery();
      if (rs.next()) {
        int index = 1;
        locker = new Locker(rs.getLong(index++));
        locker.setBank(rs.getString(index++));
        locker.setLocker(rs.getString(index++));
        locker.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
        locker.setLockerStatus(rs.getShort(index));
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(rs, stmt); 
    }
      
    return locker;
  }
  
  public long getLockerIDForWearer(long wearerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      // Returns LOCKER_ID of the wearer's first employment row, in no defined order. An employment
      // without a locker yields 0, since getLong returns 0 for SQL NULL and wasNull is not
      // checked; a wearer without employments yields -1.
      String sqlStatement = "select WE.LOCKER_ID from WEAREREMPLOYMENT WE where WE.WEARER_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, wearerID);

      rs = stmt.executeQuery();
      
      if (!rs.next())
      {
        return -1;
      }
      
      return rs.getLong(1);
    } 
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    } 
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }
  
  /**
   * Marks locker as free, unless an employment other than the specified one is connected to it.
   * @param lockerID Locker that we want to be available.
   * @param wearerEmploymentID Employment whose connection to the locker is ignored.
   * @throws ServerArchipelException
   */
  public void makeLockerAvailable(long lockerID, long wearerEmploymentID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try 
    {
      // The update only matches when no other employment uses the locker as own locker, so a
      // shared locker keeps its status. Example: locker 10 used by employments 5 and 6; calling
      // with 5 changes nothing, while once employment 6 no longer points at it, calling with 5
      // sets status 1. The user comes from getSysUserID and the timestamp is the current time.
      String sqlStatement = "update LOCKER L\r\n" + 
          "   set L.LOCKERSTATUS = ?, L.SYSTEMUSER_ID = ?, L.TIMESTAMP = ?\r\n" + 
          " where L.LOCKER_ID = ?\r\n" + 
          "   and not exists (select 1\r\n" + 
          "          from WEAREREMPLOYMENT WE\r\n" + 
          "         where WE.LOCKER_ID = L.LOCKER_ID\r\n" + 
          "           and WE.WEAREREMPLOYMENT_ID <> ?)";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      
      stmt.setInt(index++, 1);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(index++, lockerID);
      stmt.setLong(index, wearerEmploymentID);
      
      stmt.executeUpdate();
    } 
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Returns basic info about locker in form of new locker instance, or, {@code null} if specified locker was not found.
   * Returned locker instance will have only next properties loaded: locker, bank and status.
   * @param lockerID Locker ID
   * @return Basic info about locker in form of new locker instance, or, {@code null} if specified locker was not found.
   * @throws ServerArchipelException
   */
  public Locker loadLockerInfo(long lockerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Locker locker = null;
    
    try
    {
      String sqlStatement = "select L.LOCKER, L.BANK, L.LOCKERSTATUS\r\n" + 
          "  from LOCKER L\r\n" + 
          " where L.LOCKER_ID = ?";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, lockerID);
      
      rs = stmt.executeQuery();
      
      // A missing locker returns the still-null variable; otherwise only locker, bank and status
      // are filled.
      if (!rs.next()) return locker;
      int index = 1;
      locker = new Locker(lockerID);
      locker.setLocker(rs.getString(index++));
      locker.setBank(rs.getString(index++));
      locker.setLockerStatus(rs.getShort(index));
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return locker;
  }
}
