package obvatia.dal.pwb;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientFinishingMethod;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientProdFinishingMethod;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDClient
 extends PersistenceDelegate<Client> {

  private PDCustomer pdCustomer;
  private PDDialogFlexFieldHelper<Client> dialogFlexFieldPDHelper;

  public ArrayList getAllResidentsForWeb(SelectionCriteria sc, ArrayList filters, boolean countOnly, WebLanguagesDTO webLanguages)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    int selectCriteria = 0;
    boolean selectCriteriaClientType = false;

    try {
      // Only one of the active, inactive or move conditions is applied; when several are present
      // the last one checked (move, then inactive, then active) wins because each overwrites
      // selectCriteria.
      String sqlStatement = countOnly ? getSQLSelectAllResidentsCountOnly() : getSQLSelectAllResidents(true);
      /* active of inactive is een aparte conditie */
      if (sc != null && sc.getConditionForField("clientActive") != null) {
        selectCriteria = 2;
        // The status conditions are removed from the criteria so getSQLWhere does not turn them
        // into plain column filters; they are rewritten below as date comparisons against today.
        sc.removeCondition(sc.getConditionForField("clientActive"));
      }
      if (sc != null && sc.getConditionForField("clientInactive") != null) {
        selectCriteria = 3;
        sc.removeCondition(sc.getConditionForField("clientInactive"));
      }
      if (sc != null && sc.getConditionForField("calledForMoveClientItem") != null) {
        selectCriteria = 4;
        sc.removeCondition(sc.getConditionForField("calledForMoveClientItem"));
      }
      if (sc != null && sc.getConditionForField("clientType") != null) {
        selectCriteriaClientType = true;
        sc.removeCondition(sc.getConditionForField("clientType"));
      }

      if (selectCriteria == 2) {
        // Active means today falls in the half-open range [DATEACTIVE, DATEINACTIVE); inactive is
        // its complement.
        sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE > ?\n");
      } else if (selectCriteria == 3) {
        sqlStatement = sqlStatement.concat(" AND (C.DATEACTIVE > ? OR C.DATEINACTIVE <= ?)\n");
      } else if (selectCriteria == 4) {
        sqlStatement = sqlStatement.concat(" AND C.DATEINACTIVE > ? AND NOT C.DATEINACTIVE <= ? \n");
      }

      if (selectCriteriaClientType) {
        sqlStatement = sqlStatement.concat(" AND C.CLIENTTYPE != ? \n");
      }
      // Filters are only used when they hold exactly two entries: an int type code and a string of
      // values; any other size is ignored.
      if (filters != null && filters.size() == 2) {
        int type = (int) filters.get(0); //1 = filter on department IDs
        String values = (String) filters.get(1);

        if (type == 1) {
          // the ID list is put into the SQL text, so it may only hold numbers and separators
          if (values != null && !values.matches("[\\d,\\s-]*")) {
            throw new IllegalArgumentException("Invalid department ID list");
          }
          // The list is pasted into the SQL text, so an empty string yields "in ()" and the query
          // fails inside the handler, returning null.
          sqlStatement = sqlStatement.concat(" AND DEP.DEPARTMENT_ID in (" + values + ")\n");
        }
      }
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      //!!eventueel order by aanpassen!!
      sqlStatement = sqlStatement.concat(" ORDER BY C.CLIENTNUMBER ");

      stmt = con.prepareStatement(sqlStatement);

      int startIndex = 1;
      // The count query has no language placeholders, so binding starts at index 1 for the date
      // conditions when only a count is asked for.
      if (!countOnly) {
        stmt.setLong(startIndex++, webLanguages.getWebUserLanguageID());
        stmt.setLong(startIndex++, webLanguages.getWebUserPlantLanguageID());
      }

      // Each date condition added above uses two placeholders, so exactly two dates are bound
      // here; the order must stay language IDs, dates, client type, then the selection criteria.
      if (selectCriteria == 2 || selectCriteria == 3) {
        Date today = Date.valueOf(LocalDate.now());
        stmt.setDate(startIndex++, today);
        stmt.setDate(startIndex++, today);
      }

      if (selectCriteria == 4) {
        Date today = Date.valueOf(LocalDate.now());
        stmt.setDate(startIndex++, today);
        stmt.setDate(startIndex++, today);
      }

      if (selectCriteriaClientType) {
        // Binds the value 1 for "CLIENTTYPE != ?", so a clientType condition always excludes type
        // 1 whatever value the condition held.
        stmt.setInt(startIndex++, 1);
      }

      if (sqlWhere != null) {
        doBindVariables(startIndex, stmt, sc);
      }

      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity hint; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        if (countOnly) {
          int count = rs.getInt(1);
          al.add(Integer.valueOf(count));
        } else {
          //load resident for web
          ClientResident clientResident = new ClientResident(rs.getLong(1));
          // Column 1 is the client ID, so the client block starts at column 2, and each loader
          // returns the next unread column.
          int index = loadClientFromRS(rs, clientResident, 2);
          index = loadResidentFromRS(rs, clientResident, index);

          //read flag info for flag description
          if (clientResident.getFlag() != null) {
            clientResident.getFlag().setCode(rs.getString(index++));
            clientResident.getFlag().addDescription(new DescriptionObject('X', null, rs.getString(index++)));
          } else {

            // The flag code and description columns are always present in the row, so they must be
            // skipped when there is no flag to keep later columns aligned.
            index++;  //skip flag code
            index++;  //skip flag description
          }

          index = loadResidentFKFromRS(rs, clientResident, index);

          //să avem info de billing - dacă există
          clientResident.setBillingInfo(new ClientBillingInfo(clientResident.getID()));
          // Missing billing data is normal: NoDataFoundException leaves the resident without
          // billing info instead of failing the whole list.
          try {
            genericLoadInfo(clientResident.getBillingInfo());
            // A bank institution with ID -1 or below is treated as not set and is not loaded.
            if (clientResident.getBillingInfo().getBankInstitution() != null && clientResident.getBillingInfo().getBankInstitution().getID() > -1) {
              genericLoadInfo(clientResident.getBillingInfo().getBankInstitution());
            }
          } catch (NoDataFoundException ndfe) {
            //dacă nu sunt date de billing
            clientResident.setBillingInfo(null);
          }
          index = loadClientInvoiceCategoryInfoFromRS(rs, clientResident, index);
          index = loadRentQty(rs, clientResident, index);

          al.add(clientResident);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On any error the result is null rather than a partial list, so callers must check for
      // null.
      al = null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  @Override
  public ArrayList<Client> getCollection(SelectionCriteria sc)
      throws ServerArchipelException {
    try {
      // Rows 1 through Integer.MAX_VALUE request the whole result in one page; a WarningException
      // yields null instead of an empty list.
      sc.setBeginRow(1L);
      sc.setEndRow(Integer.MAX_VALUE);
      return (ArrayList) dynamicGetCollection(sc);
    } catch (WarningException we) {
      return null;
    }
  }

  public ArrayList getCollectionForCombo(SelectionCriteria sc)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();

    try {
      String sqlStatement = "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.NAME "
          + "from CLIENT C where 0 = 0 ";

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        int idx = 1;
        long id = rs.getLong(idx++);
        Client c = new Client(id);
        c.setCustomer(new Customer(rs.getLong(idx++)));
        c.setClientNumber(rs.getLong(idx++));
        c.setName(rs.getString(idx++));
        al.add(c);
      }
    } catch (Exception e) {
      // Unlike the resident list, errors here leave whatever list was built so far, which may be
      // empty or partly filled.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  public Client getClientByID(long id)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // Error code 1403 is the Oracle "no data found" code, so a missing ID is reported through
        // the same handler as other not-found cases.
        throw new SQLException("", "", 1403); // not found
      }

      return getClientFromRS(rs);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  private int loadClientFromRS(ResultSet rs, Client client, int index)
      throws SQLException {
    /* general info */
    client.setCustomer(new Customer(rs.getLong(index++)));
    client.setClientNumber(rs.getLong(index++));
    client.setLegacyCode(rs.getString(index++));
    client.setName(rs.getString(index++));
    client.setSearchName(rs.getString(index++));
    client.setFirstName(rs.getString(index++));
    client.setGender(rs.getByte(index++));
    client.setEmail(rs.getString(index++));
    client.setPhoneNumber(rs.getString(index++));
    client.setMobilePhoneNumber(rs.getString(index++));

    // A NULL flag ID leaves the client without a flag; getLong alone would return 0 and create a
    // flag with ID 0.
    long id2 = rs.getLong(index++);
    if (rs.wasNull()) {
      client.setFlag(null);
    } else {
      client.setFlag(new Flag(id2));
    }
    client.setFlagStartDate(rs.getDate(index++));
    client.setDateActive(rs.getDate(index++));
    client.setDateInactive(rs.getDate(index++));
    client.setRemark(rs.getString(index++));
    client.setClientType(rs.getInt(index++));
    client.setPresortNumber(rs.getInt(index++));
    client.setShortCountCode(rs.getString(index++));
    client.setPublicServiceNumber(rs.getString(index++));
    client.setAllowOneTimeCharge(rs.getInt(index++));
    client.setAllowRepair(rs.getInt(index++));
    client.setOneTimeCharge(rs.getInt(index++));
    client.setBudgetClient(rs.getInt(index++));
    client.setAdminNumber(rs.getString(index++));
    /* creation info */
    client.setCreationSystemUserID(rs.getLong(index++));
    client.setCreationTimestamp(rs.getTimestamp(index++));
    return index;
  }

  private int loadResidentFromRS(ResultSet rs, ClientResident cr, int index)
      throws SQLException {
    /* Resident specific data */
    cr.setLabelName(rs.getString(index++));
    cr.setBirthDate(rs.getDate(index++));
    cr.setDeceseadDate(rs.getDate(index++));

    // The department room is always created, even when its ID column is NULL, because
    // loadResidentFKFromRS dereferences it unconditionally.
    cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));

    long id = rs.getLong(index++);
    if (rs.wasNull()) {
      cr.setClientCategory(null);
    } else {
      cr.setClientCategory(new ClientCategory(id));
    }
    /* system info */
    cr.setSystemUserID(rs.getLong(index++));
    cr.setTimestamp(rs.getTimestamp(index++));

    // Stored as a "Y"/other text column; anything but "Y", including NULL, reads as false.
    cr.setLaundryServicesParticipant("Y".equals(rs.getString(index++)));

    cr.setNumberOfLocations(rs.getInt(index++));

    return index;
  }

  private int loadPrivatePersonFromRS(ResultSet rs, ClientPrivatePerson cpp, int index)
      throws SQLException {
    cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
    long id = rs.getLong(index++);
    if (rs.wasNull()) {
      cpp.setDeliveryPoint(null);
    } else {
      cpp.setDeliveryPoint(new DeliveryPoint(id));
    }

    /* system info */
    cpp.setSystemUserID(rs.getLong(index++));
    cpp.setTimestamp(rs.getTimestamp(index++));

    return index;
  }

  private int loadClientFKFromRS(ResultSet rs, Client client, int index)
      throws SQLException {
    if (client.getFlag() != null) {
      client.getFlag().setCode(rs.getString(index++));

      DescriptionObject flagDesc = new DescriptionObject();
      flagDesc.setLanguage(getSession().getCurrentLanguage());
      flagDesc.setDescription(rs.getString(index++));
      client.getFlag().addDescription(flagDesc);
    } else {
      // Two columns are skipped when there is no flag so the column count matches the flagged
      // case.
      index++;
      index++;
    }
    // todo: add Finishing Methods
    return index;
  }

  private int loadResidentFKFromRS(ResultSet rs, ClientResident cr, int index)
      throws SQLException {
    /* Resident loading */
    cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));
    cr.getDepartmentRoom().setActive("Y".equals(rs.getString(index++)));
    cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
    cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++));
    cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++));
    if (cr.getClientCategory() != null) {
      cr.getClientCategory().setCategoryCode(rs.getString(index++));
      cr.getClientCategory().setDescription(rs.getString(index++));
    } else {
      index++;
      index++;
    }
    return index;
  }

  private int loadClientInvoiceCategoryInfoFromRS(ResultSet rs, Client cr, int index) throws SQLException {
    /* invoice category */
    if (cr.getBillingInfo() == null) {
      cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
    }
    long id = rs.getLong(index++);
    if (rs.wasNull()) {
      cr.getBillingInfo().setInvoiceCategory(null);
      // Skips the code, description and active columns of a missing invoice category to keep later
      // columns aligned.
      index++;
      index++;
      index++;
    } else {
      cr.getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(id));
      cr.getBillingInfo().getInvoiceCategory().setCode(rs.getString(index++));
      cr.getBillingInfo().getInvoiceCategory().setDescription(rs.getString(index++));
      cr.getBillingInfo().getInvoiceCategory().setActive("Y".equals(rs.getString(index++)));
    }
    return index;
  }

  private int loadPrivatePersonFKFromRS(ResultSet rs, ClientPrivatePerson cpp, int index)
      throws SQLException {
    /* private loading */
    cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
    cpp.getDistributionPoint().setDescription(rs.getString(index++));

    if (cpp.getDeliveryPoint() != null) {
      cpp.getDeliveryPoint().setCode(rs.getString(index++));
      cpp.getDeliveryPoint().setDescription(rs.getString(index++));
    } else {
      index++;
      index++;
    }

    cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
    cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
    cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));

    return index;
  }

  private Client getClientFromRS(ResultSet rs)
      throws SQLException {
    Client client = null;
    long id = rs.getLong(1);
    // Column 2 is read only to test for NULL: a non-null value marks the row as a resident, and
    // its value itself is not kept.
    rs.getLong(2);
    if (!rs.wasNull()) {
      client = new ClientResident(id);
    } else {
      // For a private person the object ID is taken from column 3, not column 1; if column 3 is
      // also NULL the row has neither subtype and loading stops with a runtime error.
      id = rs.getLong(3);
      if (rs.wasNull()) {
        throw new RuntimeException(
            "Inconsistent table CLIENT: no pair found in RESIDENT or PRIVATEPERSON; ID=" + id);
      } else {
        client = new ClientPrivatePerson(id);
      }
    }

    int index = 4;
    /* Client */
    index = loadClientFromRS(rs, client, index);

    // Resident columns start at a fixed position 30 in the single-record query, not where the
    // client loader stopped, so the column layout of getSQLSelectOneRecord must keep this offset
    // even when client columns are added.
    index = 30;
    if (client instanceof ClientResident) {
      /* Resident */
      ClientResident cr = (ClientResident) client;
      index = loadResidentFromRS(rs, cr, index);
    }

    // Private person columns start at fixed position 39; a resident row skips them and a private
    // person row skips the resident block, so both offsets must match the query's column order.
    index = 39;
    if (client instanceof ClientPrivatePerson) {
      /* Private Person */
      ClientPrivatePerson cpp = (ClientPrivatePerson) client;
      index = loadPrivatePersonFromRS(rs, cpp, index);
    }
    return client;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, Client po)
      throws Exception {
    // Clients are only read through getClientByID, because the subtype must be decided from the
    // row before loading.
    throw new UnsupportedOperationException("Call getClientByID instead !!!");
  }

  @Override
  public void loadDetails(Client po)
      throws ServerArchipelException {
    Client client = po;

    if (client instanceof ClientResident) {
      ClientResident cr = (ClientResident) client;
      // Residents always have a department room and department, so these loads assume both are
      // set; a category is optional.
      genericLoadInfo(cr.getDepartmentRoom());
      genericLoadInfo(cr.getDepartmentRoom().getDepartment());
      if (cr.getClientCategory() != null) {
        genericLoadInfo(cr.getClientCategory());
      }
      cr.setAllContactPersons(genericLoadAll(cr.getID(), ClientContactPerson.class));
    }
    if (client instanceof ClientPrivatePerson) {
      ClientPrivatePerson cpp = (ClientPrivatePerson) client;
      genericLoadInfo(cpp.getDistributionPoint());
      genericLoadInfo(cpp.getDistributionPoint().getDepartment());
      if (cpp.getDeliveryPoint() != null) {
        genericLoadInfo(cpp.getDeliveryPoint());
        genericLoadInfo(cpp.getDeliveryPoint().getDeliveryAddress());
      }
    }

    /* billing info */
    client.setBillingInfo(new ClientBillingInfo(client.getID()));
    try {
      genericLoadInfo(client.getBillingInfo());
      genericLoadDetails(client.getBillingInfo());
    } catch (NoDataFoundException ndfe) {
      client.setBillingInfo(null);
    }
    client.setAllFinishingMethods(genericLoadAll(client.getID(), ClientFinishingMethod.class));

    if (client.getFlag() != null) {
      genericLoadInfo(client.getFlag());
    }

    if (client.getCustomer() != null) {
      client.getCustomer().setDefaultBU(pdCustomer.getCustomerDefaultBU(client.getCustomer().getID()));
    }

    dialogFlexFieldPDHelper.loadFlexFields(client, "Client");
    client.setAllClientProdFinishingMethods(genericLoadAll(client.getID(), ClientProdFinishingMethod.class));
  }

  @Override
  public long createInfo(Client obj) throws ServerArchipelException {
    long id = super.createInfo(obj);
    // The link rows are created after the client row so the new ID exists; remove runs in the
    // reverse order, deleting links first.
    createLink(obj);
    return id;
  }

  @Override
  public void storeInfo(Client obj) throws ServerArchipelException {
    super.storeInfo(obj);
    storeLink(obj);
  }

  @Override
  public void remove(long id) throws ServerArchipelException {
    removeLink(id);
    super.remove(id);
  }

  @Override
  public long create(PreparedStatement stmt, Client po, long sysUserID)
      throws Exception {
    // The CLIENT row is written first so the subtype row can reference its ID.
    long id = createOrStore(stmt, po, sysUserID, true);
    PreparedStatement stmt1 = null;
    try {
      if (po instanceof ClientResident) {
        //subclass level
        stmt1 = Transaction.getConnection().prepareStatement(getSQLInsertResident());
        createOrStoreResident(stmt1, po, sysUserID, true);
      }
      if (po instanceof ClientPrivatePerson) {
        //subclass level
        stmt1 = Transaction.getConnection().prepareStatement(getSQLInsertPrivatePerson());
        createOrStorePrivatePerson(stmt1, po, sysUserID, true);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // A failed subtype insert is passed to the handler and the client ID is still returned.
      return id;
    } finally {
      if (stmt1 != null) {
        stmt1.close();
      }
    }

    return id;
  }

  @Override
  public void store(PreparedStatement stmt, Client po, long sysUserID)
      throws Exception {
    createOrStore(stmt, po, sysUserID, false);

    PreparedStatement stmt1 = null;
    try {
      if (po instanceof ClientResident) {
        stmt1 = Transaction.getConnection().prepareStatement(getSQLUpdateResident());
        createOrStoreResident(stmt1, po, sysUserID, false);
      }

      if (po instanceof ClientPrivatePerson) {
        //subclass level
        stmt1 = Transaction.getConnection().prepareStatement(getSQLUpdatePrivatePerson());
        createOrStorePrivatePerson(stmt1, po, sysUserID, false);
      }
    } catch (Exception ex) {
      // A failed subtype update is passed to the handler; the CLIENT update is not undone here.
      ExceptionHandlerServer.handle(ex);
    } finally {
      if (stmt1 != null) {
        stmt1.close();
      }
    }
  }

}
