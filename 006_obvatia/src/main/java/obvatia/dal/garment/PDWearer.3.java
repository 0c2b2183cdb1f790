package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for wearers: loading wearer data, storing and creating wearers, and
 * looking up wearer numbers and employment links.
 */
@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

  private PDCustomer pdCustomer;
  private PDWearerEmployment pdWearerEmployment;
  private PDFlag pdFlag;
  private PDUniqueItemFlag pdUniqueItemFlag;
  private PDDialogFlexFieldHelper<Wearer> dialogFlexFieldPDHelper;

  @Override
  public void loadInfo(PreparedStatement stmt, Wearer po) throws Exception {
    Wearer wearer = po;
    int index = 1;
    // The wearer ID is the only parameter, so index is 2 when reading starts at the first result
    // column.
    stmt.setLong(index++, wearer.getID());

    ResultSet rs = null;
    try {
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // Error code 1403 marks a missing row, the same code createOrStore raises when an update
        // matches nothing.
        throw new SQLException("", "", 1403);
      }
      wearer.setCustomer(new Customer(rs.getLong(index++)));
      wearer.setWearerNumber(rs.getLong(index++));
      wearer.setFullName(rs.getString(index++));
      wearer.setSearchName(rs.getString(index++));
      wearer.setEmblemName(rs.getString(index++));
      wearer.setCustomerEmployeeNumber(rs.getString(index++));
      // The sex column must be non-null and non-empty here, otherwise this line fails.
      wearer.setSex(rs.getString(index++).charAt(0));
      // both flags are read from the same column
      wearer.setDummyForPool("Y".equals(rs.getString(index)));
      wearer.setPrevDummyForPool("Y".equals(rs.getString(index++)));
      wearer.setDateActive(rs.getDate(index++));
      wearer.setDateInactive(rs.getDate(index++));
      wearer.setRemark(rs.getString(index++));

      long flagID = rs.getLong(index++);
      if (!rs.wasNull()) {
        wearer.setFlag(new Flag(flagID));
      }

      java.sql.Date date = rs.getDate(index++);
      if (!rs.wasNull()) {
        wearer.setFlagStartDate(date);
      }

      wearer.setSystemUserID(rs.getLong(index++));
      wearer.setTimestamp(rs.getTimestamp(index++));
      wearer.setFirstName(rs.getString(index++));
      wearer.setWebWearer("Y".equals(rs.getString(index++)));
      wearer.setEmailAddress(rs.getString(index++));
      wearer.setPassword(rs.getString(index++));
      wearer.setConvertedPassword(rs.getString(index++));
      wearer.setLanguageID(rs.getLong(index++));
      wearer.setEmailStatus(rs.getInt(index++));
      wearer.setEmblemNameOption(rs.getInt(index++));
      wearer.setEmblemNameLine2(rs.getString(index++));
      wearer.setMyGender(rs.getString(index++));
      wearer.setInstallDate(rs.getDate(index++));
      // The last column uses index without incrementing it.
      wearer.setCreationDate(rs.getDate(index));

    } finally {
      DbUtils.close(rs);
    }
  }

  public ArrayList getInfoCollection(SelectionCriteria sc) throws ServerArchipelException {
    return getCollection(sc, false);
  }

  @Override
  public void loadDetails(Wearer po) throws ServerArchipelException {
    Wearer wearer = po;
    genericLoadInfo(wearer.getCustomer());
    pdCustomer.loadDetailForWeb(wearer.getCustomer());
    wearer.setWearerEmployments(pdWearerEmployment
        .getInfoCollection(wearer, wearer.getCustomer().getSortCustomer() != null,
            wearer.getCustomer()));
    dialogFlexFieldPDHelper.loadFlexFields(wearer, "Wearer");
  }

  public void loadAllWearerInfo(Wearer po) throws ServerArchipelException {
    loadInfo(po);
    Wearer wearer = po;
    genericLoadInfo(wearer.getCustomer());
    if (wearer.getFlag() != null) {
      genericLoadInfo(wearer.getFlag());
    }
    wearer.setWearerEmployments(pdWearerEmployment.loadEveryting(wearer.getID()));
  }

  @Override
  protected void actionsBeforeStorePO(Wearer obj) throws ServerArchipelException {
    Wearer wearer = obj;
    if (wearer.isChangeDateInactive()) {
      if (isModuleWearerGarmentBudget() && wearer.getCustomer().isWearerGarmentsBudget()) {
        Iterator it = wearer.getWearerEmployments().iterator();
        while (it.hasNext()) {
          WearerEmployment we = (WearerEmployment) it.next();

          // A date inactive other than the maximum date means the wearer quits; setting it back to
          // the maximum date means the wearer rejoins.
          if (ABSDateUtils
              .compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0) {
            // quit
            pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, -1);
          } else {
            // re join
            pdWearerEmployment.storeGarmentBudgetTransaction(we);
          }
        }
      }
    }
  }

  public void checkGarmentBudgetTransaction(PersistentObject obj, long webUserID)
      throws ServerArchipelException {
    Wearer wearer = (Wearer) obj;
    if (wearer.isChangeDateInactive() && isModuleWearerGarmentBudget() && wearer.getCustomer()
        .isWearerGarmentsBudget()) {
      Iterator it = wearer.getWearerEmployments().iterator();
      while (it.hasNext()) {
        WearerEmployment we = (WearerEmployment) it.next();
        // Here every employment is booked as a quit whatever the date inactive is, with the web
        // user in place of the -1 used in actionsBeforeStorePO.
        pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, webUserID);
      }
    }
  }

  /**
   * The order of the parameters must match the column order of the insert or update statement. On
   * create the new ID is bound first. On store the ID is bound last, for the WHERE clause. The
   * method returns 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
      boolean createOperation) throws Exception {

    long id = 0;

    int i = 1;
    Wearer wearer = (Wearer) po;
    if (createOperation) {
      id = getTableNextID(Transaction.getConnection(), "WEARER");
      stmt.setLong(i++, id);
      po.setID(id);
    }
    stmt.setLong(i++, wearer.getCustomer().getID());

    stmt.setLong(i++, wearer.getWearerNumber());
    stmt.setString(i++, wearer.getFullName());
    // The search name is stored in upper case, so it must not be null.
    stmt.setString(i++, wearer.getSearchName().toUpperCase());
    stmt.setString(i++, wearer.getEmblemName());
    stmt.setString(i++, wearer.getCustomerEmployeeNumber());
    stmt.setString(i++, String.valueOf(wearer.getSex()));
    stmt.setString(i++, wearer.isDummyForPool() ? "Y" : "N");
    stmt.setDate(i++, wearer.getDateActive());
    stmt.setDate(i++, wearer.getDateInactive());
    stmt.setString(i++, wearer.getRemark());
    if (wearer.getFlag() == null) {
      stmt.setNull(i++, Types.NUMERIC);
    } else {
      stmt.setLong(i++, wearer.getFlag().getID());
    }

    if (wearer.getFlagStartDate() == null) {
      stmt.setNull(i++, Types.DATE);
    } else {
      stmt.setDate(i++, wearer.getFlagStartDate());
    }

    stmt.setLong(i++, sysUserID);
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

    stmt.setString(i++, wearer.getFirstName());
    stmt.setDate(i++, wearer.getGarmentsBudgetChangeDate());
    stmt.setString(i++, wearer.isWebWearer() ? "Y" : "N");
    stmt.setString(i++, wearer.getEmailAddress());
    stmt.setString(i++, wearer.getPassword());
    stmt.setString(i++, wearer.getConvertedPassword());

    // A language ID of zero or below is stored as NULL, not as a reference.
    if (wearer.getLanguageID() <= 0) {
      stmt.setNull(i++, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(i++, wearer.getLanguageID());
    }
    
    stmt.setLong(i++, wearer.getEmailStatus());
    stmt.setLong(i++, wearer.getEmblemNameOption());
    stmt.setString(i++, wearer.getEmblemNameLine2());
    stmt.setString(i++, wearer.getMyGender());
    stmt.setDate(i++, wearer.getInstallDate());
    
    // A wearer without a creation date gets today's date, both on create and on store.
    if (wearer.getCreationDate() == null) {
      stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
    } else {
      stmt.setDate(i++, wearer.getCreationDate());
    }

    if (!createOperation) {
      stmt.setLong(i, po.getID());
    }

    int rows = stmt.executeUpdate();
    // An update that matches no row is reported with code 1403, the missing-row code. A create is
    // not checked.
    if ((!createOperation) && (rows == 0)) {
      throw new SQLException("", "", 1403);
    }

    return id;
  }

  @Override
  public long create(PreparedStatement stmt, Wearer po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  protected void actionsAfterCreatePO(Wearer obj) throws ServerArchipelException {
    Wearer wearer = obj;
    pdWearerEmployment.setWearer(wearer);
    // Employments are stored after the wearer row exists, so they can refer to its ID.
    genericStoreAll(obj.getID(), wearer.getWearerEmployments());

    // A profile whose ID is -1 takes the ID of the new wearer before it is created.
    if (wearer.getMuaWearerProfile() != null && wearer.getMuaWearerProfile().getID() == -1) {
      wearer.getMuaWearerProfile().setID(wearer.getID());
    }
    if (wearer.getMuaWearerProfile() != null) {
      genericCreate(wearer.getMuaWearerProfile());
    }

    dialogFlexFieldPDHelper.storeFlexFields(obj, "Wearer");
  }

  @Override
  public void store(PreparedStatement stmt, Wearer po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  @Override
  protected void actionsAfterStorePO(Wearer obj) throws ServerArchipelException {
    Wearer wearer = obj;
    pdWearerEmployment.setWearer(wearer);
    genericStoreAll(obj.getID(), wearer.getWearerEmployments());

    if (wearer.isChangedWearerGD()) {
      // only the first employment with a garment dispenser is handled
      Iterator it = wearer.getWearerEmployments().iterator();
      while (it.hasNext()) {
        WearerEmployment we = (WearerEmployment) it.next();
        if (we.getGarmentDispenser() != null) {
          pdWearerEmployment.createGDTransactionsForChangeWearer(we);
          break;
        }
      }
    }

    if (wearer.isAttachUniqueItemFlags()) {
      ArrayList changedEmployments = new ArrayList();
      Iterator it = wearer.getWearerEmployments().iterator();
      while (it.hasNext()) {
        WearerEmployment we = (WearerEmployment) it.next();
        if (we.isAttachUniqueItemFlags()) {
          changedEmployments.add(Long.valueOf(we.getID()));
        }
      }

      Flag flag = null;
      try {
        // When the flag lookup fails, the error is passed to the handler and -1 is used as the
        // flag ID.
        flag = pdFlag.getFlagForAutomaticFlagID(21L);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
      pdUniqueItemFlag
          .createOrUpdateUniqueItemFlag(
              wearer.getCustomer().getID(),
              wearer.getID(),
              (flag != null ? flag.getID() : -1),
              wearer.getAttachFlagStartDate(),
              wearer.getAttachFlagRemark(),
              (!changedEmployments.isEmpty() ? changedEmployments : null));
    }

    if (wearer.getMuaWearerProfile() != null) {
      // The profile may not exist yet. When the insert hits the unique constraint, the existing
      // profile is updated instead.
      try {
        genericCreate(wearer.getMuaWearerProfile());
      } catch (UniqueConstrainedException ex) {
        genericStore(wearer.getMuaWearerProfile());
      }
    }
    dialogFlexFieldPDHelper.storeFlexFields(obj, "Wearer");
  }

  public long getMaxWearerNumber(long customerID) throws ServerArchipelException {
    return getMinMaxWearerNumber(customerID, true);
  }

  public long getMinWearerNumber(long customerID) throws ServerArchipelException {
    return getMinMaxWearerNumber(customerID, false);
  }

  /**
   * Returns max(WEARERNUMBER) + 1 or min(WEARERNUMBER) + 1 for the customer, depending on bMax.
   */
  public long getMinMaxWearerNumber(long customerID, boolean bMax) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sMinMax;
    if (bMax) {
      sMinMax = "max";
    } else {
      sMinMax = "min";
    }
    long number = 0;
    try {
      String sqlStatement;

      sqlStatement = "select " + sMinMax + "(WEARER.WEARERNUMBER) "
          + "  from WEARER "
          + "  where WEARER.CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        number = rs.getLong(1);
      }

      // The result is one above the max or min, and is 1 when the customer has no wearers, because
      // max and min of no rows read as 0. The lookup error is passed to the handler; if the
      // handler returns, the result is 0.
      number += 1;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return number;
  }

  public long getFirstFreeWearerNumber(long customerID) throws ServerArchipelException {
    return getFirstFreeWearerNumber(customerID, "");
  }

  /**
   * Finds the lowest positive wearer number not yet used by the customer and not listed in
   * wearerNrStr. If the lookup fails and the handler returns, the last value read or 0 is
   * returned.
   */
  public long getFirstFreeWearerNumber(long customerID, String wearerNrStr)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long number = 0;
    try {
      String sqlStatement;

      sqlStatement = "select distinct WEARER.WEARERNUMBER "
          + "  from WEARER "
          + "  where WEARER.CUSTOMER_ID = ? ";

      sqlStatement += " order by wearer.wearernumber";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();

      long id = -1;
      long firstFree = -1;
      while (rs.next()) {
        number = rs.getLong(1);

        // Numbers come back sorted and distinct, so a difference above 1 means a gap between the
        // previous number id and this one. Example: 1, 2, 5 leaves 3 and 4 free, and 3 is taken
        // unless wearerNrStr excludes it.
        if ((id != -1) && (number - id > 1)) {
          firstFree = id + 1;
          // Skip candidates listed in wearerNrStr, but stay below the current number so the
          // candidate is still inside the gap.
          while ((!isValidNumber(firstFree, wearerNrStr)) && (firstFree < number)) {
            firstFree++;
          }
          // Only a candidate strictly inside the gap is used; if every number in the gap is
          // excluded the scan goes on to the next gap.
          if (firstFree < number) {
            // Setting id to one below the candidate makes the shared code after the loop produce
            // exactly this candidate as id + 1.
            id = firstFree - 1;
            break;
          }
        } else if ((id == -1) && (number > 1)) {
          // the lowest existing wearer number may be above 1, so look for a gap before it
          id = 0;
          firstFree = id + 1;
          while ((!isValidNumber(firstFree, wearerNrStr)) && (firstFree < number)) {
            firstFree++;
          }
          if (firstFree < number) {
            id = firstFree - 1;
            break;
          }
        }
        // No usable gap before this number, so it becomes the lower bound for the next row.
        id = number;
      }

      // No wearers yet for this customer, so the search starts at 1.
      if (id == -1) {
        id = 0;
      }

      // With no usable gap, this is one past the highest number, or the gap candidate found above.
      number = id + 1;

      while ((!isValidNumber(number, wearerNrStr)) && (number < Long.MAX_VALUE)) {
        number++;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // Reached when the stored numbers are negative. The search then restarts from 1 and skips only
    // excluded numbers.
    if (number < 0) {
      number = 1;
      while ((!isValidNumber(number, wearerNrStr)) && (number < Long.MAX_VALUE)) {
        number++;
      }
    }

    return number;
  }

  private boolean isValidNumber(long freeNumber, String wearerNrStr) {
    // An empty wearerNrStr excludes nothing. Otherwise it is a comma-separated list that also
    // starts and ends with a comma, so ",12," does not match inside ",112,". Example: ",3,4,"
    // rejects 3 and 4 but accepts 5.
    return (("".equals(wearerNrStr))
        || ((!"".equals(wearerNrStr)) && (wearerNrStr.indexOf("," + freeNumber + ",") < 0)));
  }

  /**
   * Ends every wearer of the customer as of inactiveDate. The two updates run in this order so
   * that the first does not change rows that the second then sets to DATEACTIVE.
   */
  public void setWearerInactive(Customer customer, java.sql.Date inactiveDate) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    long sysUserID = getSession().getSysUserProfile().getID();
    Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
    try {
      String sqlStatement;
      // set the given date as date inactive in all wearers of this customer active on that date
      sqlStatement =
          "UPDATE WEARER "
              + " SET DATEINACTIVE = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ? "
              + " WHERE CUSTOMER_ID = ? AND DATEACTIVE <= ? AND DATEINACTIVE > ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, inactiveDate);
      stmt.setLong(2, sysUserID);
      stmt.setTimestamp(3, timeStamp);
      stmt.setLong(4, customer.getID());
      stmt.setDate(5, inactiveDate);
      stmt.setDate(6, inactiveDate);
      stmt.execute();

      // now set the date inactive to the value of date active when dateactive
      // is after the given date
      sqlStatement =
          "UPDATE WEARER "
              + " SET DATEINACTIVE = DATEACTIVE , SYSTEMUSER_ID = ?, TIMESTAMP = ? "
              + " WHERE CUSTOMER_ID = ? AND DATEACTIVE > ? ";

      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, sysUserID);
      stmt.setTimestamp(2, timeStamp);
      stmt.setLong(3, customer.getID());
      stmt.setDate(4, inactiveDate);
      stmt.execute();

    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public String getDBColumnByProperty(String property) {
    if (property.equals("customer")) {
      return "W.CUSTOMER_ID";
    } else if (property.equals("searchName")) {
      return "W.SEARCHNAME";
    } else if (property.equals("fullName")) {
      return "W.FULLNAME";
    } else if (property.equals("wearerNumber")) {
      return "W.WEARERNUMBER";
    } else if (property.equals("customerEmployeeNumber")) {
      return "W.CUSTOMEREMPLOYEENUMBER";
    } else if (property.equals("locker")) {
      return "L.LOCKER";
    } else if (property.equals("dummyForPool")) {
      return "W.DUMMYFORPOOL";
    } else if (property.equals("dateActive")) {
      return "W.DATEACTIVE";
    } else if (property.equals("dateInactive")) {
      return "W.DATEINACTIVE";
    } else if (property.equals("WGarmentsBudgetChangeDate")) {
      return "W.GARMENTSBUDGETCHANGEDATE";
    } else if (property.equals("deliveryPoint")) {
      return "WEMP.DELIVERYPOINT_ID";
    } else if (property.equals("flag")) {
      return "W.FLAG_ID";
    } else if (property.equals("bank")) {
      return "L.BANK";
    } else if (property.equals("code")) {
      return "WF.CODE";
    } else if (property.equals("description")) {
      return "WF.DESCRIPTION";
    } else if (property.equals("sex")) {
      return "W.SEX";
    } else if (property.equals("distributionpointnumber")) {
      return "DIP.DISTRIBUTIONPOINTNUMBER";
    } else if (property.equals("description")) {
      return " DIP.DESCRIPTION";
    } else if (property.equals("code")) {
      return "CC.CODE";
    } else if (property.equals("description")) {
      return "CC.DESCRIPTION";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  public long getWearerEmploymentForConversionScan(long wearer_id, long product_id, long size_id)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement =
          "select we.weareremployment_id from weareremployment we,wearerinventory wi "
              + "where we.wearer_id = ? and we.weareremployment_id = wi.weareremployment_id "
              + "and wi.product_id = ? and wi.sizedefinition_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearer_id);
      stmt.setLong(2, product_id);
      stmt.setLong(3, size_id);

      rs = stmt.executeQuery();

      // Returns 0 when no employment of the wearer holds this product and size. When several do,
      // the first row returned is used.
      if (!rs.next()) {
        return 0;
      }

      return rs.getLong(1);

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }
}
