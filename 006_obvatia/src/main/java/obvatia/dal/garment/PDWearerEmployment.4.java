package obvatia.dal.garment;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {
  
  /**
   * The only bind placeholder here is the language id in the flag description subquery. Callers
   * must bind it before any parameters of the joined FROM and WHERE parts.
   */
  private static String getFixedColumnsForShortWearerEmploymentsForCustomer(boolean ssUseWearerFunctionSubtype) {
    return "WEARER.WEARER_ID,\n"
           + "  WEARER.WEARERNUMBER,\n"
           + "  WEARER.SEARCHNAME WEARERSEARCHNAME,\n"
           + "  WEARER.FULLNAME,\n"
           + "  WEARER.EMBLEMNAME,\n"
           + "  WEARER.CUSTOMEREMPLOYEENUMBER,\n"
           + "  WEARER.SEX,\n"
           + "  WEARER.DUMMYFORPOOL,\n"
           + "  WEARER.DATEACTIVE,\n"
           + "  WEARER.DATEINACTIVE,\n"
           + "  WEARER.REMARK,\n"
           + "  WEARER.FIRSTNAME,\n"
           + "  WEARER.MYGENDER,\n"
           + "   WEARER.SYSTEMUSER_ID WEARERSYSTEMUSERID,\n"
           + "  WEARER.TIMESTAMP WEARERTIMESTAMP,\n"
           + "  WEARER.FLAG_ID,\n"
           + "  WEARERFLAG.CODE WEARERFLAGCODE,\n"
           + "  (select FLAG_DESC.DESCRIPTION\n"
           + "     from FLAG_DESC\n"
           + "    where FLAG_DESC.FLAG_ID = WEARER.FLAG_ID\n"
           + "      and FLAG_DESC.LANGUAGE_ID = ?) FLAGDESCRIPTION,\n"
           + "  WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID,\n"
           + "  WEAREREMPLOYMENT.SEQUENCENUMBER,\n"
           + "  DEPARTMENT.DEPARTMENT_ID,\n"
           + "  DEPARTMENT.DEPARTMENTNUMBER,\n"
           + "  DEPARTMENT.DESCRIPTION DEPARTMENTDESCRIPTION,\n"
           + "  LOCKER.LOCKER_ID,\n"
           + "  LOCKER.BANK,\n"
           + "  LOCKER.LOCKER,\n"
           + "  DP2.DELIVERYPOINT_ID DP2DELIVERYPOINT_ID,\n"
           + "  DP2.CODE DP2CODE,\n"
           + "  DP2.DESCRIPTION DP2DESCRIPTION,\n"
           + "  GARMENTDISPENSER.GARMENTDISPENSER_ID,\n"
           + "  GARMENTDISPENSER.CODE GARMENTDISPENSERCODE,\n"
           + "  GARMENTDISPENSER.DESCRIPTION GARMENTDISPENSERDESCRIPTION,\n"
           + "  DP3.DELIVERYPOINT_ID DP3DELIVERYPOINT_ID,\n"
           + "  DP3.CODE DP3CODE,\n"
           + "  DP3.DESCRIPTION DP3DESCRIPTION,\n"
           + "  WEARERFUNCTION.WEARERFUNCTION_ID,\n"
           + "  WEARERFUNCTION.CODE WEARERFUNCTIONCODE,\n"
           + "  WEARERFUNCTION.DESCRIPTION WEARERFUNCTIONDESCRIPTION,\n"
           + "  WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID,\n"
           + "  DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER,\n"
           + "  DISTRIBUTIONPOINT.DESCRIPTION DISTRIBUTIONPOINTDESCRIPTION,\n"
           + "  WEAREREMPLOYMENT.SYSTEMUSER_ID,\n"
           + "  WEAREREMPLOYMENT.TIMESTAMP,\n"
           + "  WEAREREMPLOYMENT.DELIVERYPOINT_ID,\n"
           + "  DELIVERYPOINT.CODE DELIVERYPOINTCODE,\n"
           + "  DELIVERYPOINT.DESCRIPTION DELIVERYPOINTDESCRIPTION,\n"
           + "  WEAREREMPLOYMENT.DISPENSECREDIT,\n"
           + "  WEAREREMPLOYMENT.CARDNUMBER,\n"
           + "  CC.COSTCENTER_ID CCCOSTCENTER_ID,\n"
           + "  CC.CODE CCCODE,\n"
           + "  CC.DESCRIPTION CCDESCRIPTION,\n"
           + "  WEFL.FLAG_ID  WEFLFLAG_ID,\n"
           + "  WEFL.CODE WEFLCODE,\n"
           + "  WEFL.TRANSFER WEFLTRANSFER,\n"
           + "  AUTOFL.AUTOMATICFLAG_ID,\n"
           + "  AUTOFL.TRANSFERABLE,\n"
           + "  WEAREREMPLOYMENT.EXTERNALLOCKER_ID,\n"
           + "  EXTERNALLOCKER.BANK EXTERNALLOCKERBANK,\n"
           + "  EXTERNALLOCKER.LOCKER EXTERNALLOCKERLOCKER,\n"
           + "  WEARERFUNCTION.CODELABELLAYOUT_ID,\n"
           + "  WEARERFUNCTION.NAMELABELLAYOUT_ID,\n"
           + "  WEAREREMPLOYMENT.WEARERFUNCTIONSUBTYPE_ID\n"
           + (ssUseWearerFunctionSubtype ? ",WFS.CODE, WFS.DESCRIPTION\n" : "");
  }
  
  /**
   * Adds one extra bind parameter, a date checked against the wearer's active range. The caller
   * must bind it only when onlyActive is true.
   */
  private static String getOnlyActive(boolean onlyActive) {
    return (onlyActive) ? " and ? between WEARER.DATEACTIVE and WEARER.DATEINACTIVE \n" : "";
  }
  
  /**
   * Reads one row in exactly the column order of
   * getFixedColumnsForShortWearerEmploymentsForCustomer, starting at idx. Any column added,
   * removed or moved there must be matched here, or every later read lands on the wrong column.
   */
  private DTOWearerEmploymentSmall fillWearerEmploymentSmall(ResultSet rs,
                                                             int idx,
                                                             DTOWearer dtoWearerSmall,
                                                             boolean ssUseWearerFunctionSubtype) throws SQLException,
                                                                                                        ServerArchipelException {
    DTOWearerEmploymentSmall dtoWearerEmploymentSmall =
      new DTOWearerEmploymentSmall(rs.getLong(idx++));
    dtoWearerEmploymentSmall.setSequenceNumber(rs.getShort(idx++));
    dtoWearerEmploymentSmall.setDTOWearer(dtoWearerSmall);
    
    // Each optional block below skips its remaining columns when the id column is empty
    long id = rs.getLong(idx++);
    if (!rs.wasNull()) {
      dtoWearerEmploymentSmall.setDTODeptPerDistributionPoint(new DTONumber(id,
                                                                            rs.getLong(idx++),
                                                                            rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    id = rs.getLong(idx++);
    // An id of 0 is treated like NULL here, but not for the department and distribution point
    // blocks, which check only wasNull.
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setLocker(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
      dtoWearerEmploymentSmall.setLockerDeliveryPoint(new DTOCode(rs.getLong(idx++),
                                                                  rs.getString(idx++),
                                                                  rs.getString(idx++)));
    } else {
      // Skips LOCKER.BANK, LOCKER.LOCKER and the three DP2 columns.
      idx += 5;
    }
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setGarmentDispenser(new DTOCode(id,
                                                               rs.getString(idx++),
                                                               rs.getString(idx++)));
      dtoWearerEmploymentSmall.setGarmentDispenserDeliveryPoint(new DTOCode(rs.getLong(idx++),
                                                                            rs.getString(idx++),
                                                                            rs.getString(idx++)));
    } else {
      // Skips the two dispenser columns and the three DP3 columns.
      idx += 5;
    }
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setWearerFunction(new DTOCode(id,
                                                             rs.getString(idx++),
                                                             rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    id = rs.getLong(idx++);
    if (!rs.wasNull()) {
      dtoWearerEmploymentSmall.setDistributionPoint(new DTONumber(id,
                                                                  rs.getLong(idx++),
                                                                  rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    dtoWearerEmploymentSmall.setSystemUserID(rs.getLong(idx++));
    dtoWearerEmploymentSmall.setTimestamp(rs.getTimestamp(idx++));
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setDeliveryPoint(new DTOCode(id,
                                                            rs.getString(idx++),
                                                            rs.getString(idx++)));
    } else {
      idx += 2;
    }
    dtoWearerEmploymentSmall.setDispenseCredit(rs.getInt(idx++));
    dtoWearerEmploymentSmall.setCardNumber(rs.getString(idx++));
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setDistributionPointCostCenter(new DTOCode(id,
                                                                          rs.getString(idx++),
                                                                          rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    // A Flag is always built, even when WEFL.FLAG_ID is NULL. In that case it gets id 0, because
    // getLong returns 0 for NULL.
    Flag fl = new Flag(rs.getLong(idx++), rs.getString(idx++));
    fl.setTransfer(rs.getInt(idx++));
    
    long idAutoFlag = rs.getLong(idx++);
    if (!rs.wasNull()) {
      AutomaticFlag autoFl = new AutomaticFlag(idAutoFlag);
      // Reads TRANSFERABLE without advancing idx. The idx++ below it moves past that column
      // whether or not an automatic flag was found, so both paths stay aligned.
      autoFl.setTransferable("Y".equals(rs.getString(idx)));
      fl.setAttachedAutoFlag(autoFl);
      fl.setAutoFlag(true);
    }
    idx++;
    dtoWearerEmploymentSmall.setFlag(fl);
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setExternalLocker(new DTOCode(id,
                                                             rs.getString(idx++),
                                                             rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    // wasNull must be evaluated right after its getLong. Java evaluates arguments left to right,
    // so each call sees the null state of its own column.
    dtoWearerEmploymentSmall.setCodeLabelLayout(loadLabelLayout(rs.getLong(idx++), rs.wasNull()));
    dtoWearerEmploymentSmall.setNameLabelLayout(loadLabelLayout(rs.getLong(idx++), rs.wasNull()));
    
    // idx now points at WEARERFUNCTIONSUBTYPE_ID, the last fixed column. WFS.CODE and
    // WFS.DESCRIPTION follow it only when the subtype flag is set.
    mapFunctionSubtype(rs, idx, ssUseWearerFunctionSubtype, dtoWearerEmploymentSmall);
    
    return dtoWearerEmploymentSmall;
  }
  
  /**
   * idx is a local copy, so nothing the caller holds is advanced. When ssUseWearerFunctionSubtype
   * is false, the subtype id column is in the result but is not read.
   */
  private void mapFunctionSubtype(ResultSet rs,
                                  int idx,
                                  boolean ssUseWearerFunctionSubtype,
                                  DTOWearerEmploymentSmall dtoWearerEmploymentSmall) throws SQLException {
    if (ssUseWearerFunctionSubtype) {
      long id = rs.getLong(idx++);
      if (!rs.wasNull()) {
        WearerFunctionSubtype wearerFunctionSubtype = new WearerFunctionSubtype(id);
        wearerFunctionSubtype.setCode(rs.getString(idx++));
        wearerFunctionSubtype.setDescription(rs.getString(idx));
        dtoWearerEmploymentSmall.setWearerFunctionSubtype(wearerFunctionSubtype);
      }
    }
  }
  
  /**
   * Returns null for a NULL or non-positive id. Otherwise it loads the layout through
   * genericLoadInfo, which runs once per row and per layout column.
   */
  private LabelLayout loadLabelLayout(long labelLayoutId,
                                      boolean wasNull) throws ServerArchipelException {
    if (!wasNull && (labelLayoutId > 0)) {
      LabelLayout labelLayout = new LabelLayout(labelLayoutId);
      genericLoadInfo(labelLayout);
      return labelLayout;
    } else {
      return null;
    }
  }

  public ArrayList getWearerAdminSearch(String adminnumber, long businessunit_ID,
                                        SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      // C.SEARCHNAME and W.SEARCHNAME share a column name. They are read by position, never by
      // label.
      String sqlStatement =
            "select W.WEARER_ID, W.WEARERNUMBER, W.SEARCHNAME, W.FULLNAME,  W.CUSTOMEREMPLOYEENUMBER, W.DATEACTIVE, W.DATEINACTIVE, WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.SEARCHNAME, C.NAME,C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.VISITADDRESS_ID, A.CITY "
            + "from WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, ADDRESS A "
            + " where WEMP.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = C.CUSTOMER_ID and "
            + "  C.VISITADDRESS_ID = A.ADDRESS_ID ";

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      sqlStatement = sqlStatement + "AND C.DEFAULTBUSINESSUNIT_ID = ? " + "AND W.CUSTOMEREMPLOYEENUMBER = ? ";
      // Sorting by customer, wearer and sequence keeps all employments of one wearer next to each
      // other, in sequence order.
      sqlStatement = sqlStatement.concat(" ORDER BY C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ");

      stmt = con.prepareStatement(sqlStatement);

      // The SelectionCriteria placeholders come first. The business unit and admin number are
      // bound after them, at positions getNoConditions()+1 and +2. This assumes doBindVariables
      // fills exactly positions 1..getNoConditions().
      int idx = 1;
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
        idx = sc.getNoConditions() + 1;
      }
      stmt.setLong(idx++, businessunit_ID);
      stmt.setString(idx++, adminnumber);

      rs = stmt.executeQuery();

      // The fetch size is only an initial capacity hint. The list still grows for any number of
      // rows.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        idx = 1;

        long id = rs.getLong(idx++);
        Wearer wearer = new Wearer(id);
        wearer.setWearerNumber(rs.getLong(idx++));
        wearer.setSearchName(rs.getString(idx++));
        wearer.setFullName(rs.getString(idx++));
        wearer.setCustomerEmployeeNumber(rs.getString(idx++));
        wearer.setDateActive(rs.getDate(idx++));
        wearer.setDateInactive(rs.getDate(idx++));

        id = rs.getLong(idx++);
        WearerEmployment we = new WearerEmployment(id);
        we.setSequenceNumber(rs.getShort(idx++));

        id = rs.getLong(idx++);
        Customer cust = new Customer(id);
        cust.setNumber(rs.getLong(idx++));
        cust.setSearchName(rs.getString(idx++));
        cust.setName(rs.getString(idx++));
        cust.setActive("Y".equals(rs.getString(idx++)));
        cust.setDateActive(rs.getDate(idx++));
        cust.setDateInactive(rs.getDate(idx++));
        // A NULL VISITADDRESS_ID reads as 0. The inner join on ADDRESS means such rows do not
        // appear in the result, so the id-0 branch covers only that default.
        id = rs.getLong(idx++);
        if (id == 0) {
          cust.setVisitAddress(null);
        } else {
          Address address = new Address(id);
          // idx is not incremented because CITY is the last selected column.
          address.setCity(rs.getString(idx));
          cust.setVisitAddress(address);
        }
        wearer.setCustomer(cust);
        we.setWearer(wearer);
        we.setDbFlag('X');

        al.add(we);
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  public int getNumberOfEmployments(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      String sqlStatement =
        "select count(*)   " + "from WEAREREMPLOYMENT   where WEAREREMPLOYMENT.WEARER_ID = ?  ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      rs = stmt.executeQuery();

      // count(*) always yields one row. no stays 0 only if the query fails and the handler does
      // not throw.
      if (rs.next()) {
        no = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return no;
  }

  /**
   * Returns the sequence number following the lowest existing sequence
   * number of the wearer that has no successor, or 1 if there is none.
   */
  public int getFirstAvailableSequence(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      String sqlStatement =
        "select WE.SEQUENCENUMBER   " + "from WEAREREMPLOYMENT WE   where WE.WEARER_ID = ? " +
        "and  not exists " + "(select WE_next.SEQUENCENUMBER  " +
        "from WEAREREMPLOYMENT WE_next   where WE_next.WEARER_ID = ? " +
        "and WE_next.SEQUENCENUMBER = WE.SEQUENCENUMBER + 1) " +
        "order by WE.SEQUENCENUMBER asc ";

      stmt = con.prepareStatement(sqlStatement);
      // The wearer id is bound twice, once for the outer query and once for the correlated
      // subquery.
      stmt.setLong(1, wearerID);
      stmt.setLong(2, wearerID);
      rs = stmt.executeQuery();

      // Only the first row is used. Ascending order makes it the lowest sequence that has no
      // successor.
      if (rs.next()) {
        no = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return no + 1;
  }

  @Override
  public String getDBColumnByProperty(String property) {
    
    if ("wearer_id".equals(property)) {
      return "WEAREREMPLOYMENT.WEARER_ID";

    } else if (property.equals("wearerNumber")) {
      return "WEARER.WEARERNUMBER";

    } else if (property.equals("searchName")) {
      return "WEARER.SEARCHNAME";

    } else if (property.equals("fullName")) {
      return "WEARER.FULLNAME";

    } else if (property.equals("emblemName")) {
      return "WEARER.EMBLEMNAME";

    } else if ("wearer.customeremployeenumber".equals(property)) {
      return "WEARER.CUSTOMEREMPLOYEENUMBER";

    } else if ("wearer.sex".equals(property)) {
      return "WEARER.SEX";

    } else if (property.equals("myGender")) {
      return "WEARER.MYGENDER";

    } else if ("wearer.dummyforpool".equals(property)) {
      return "WEARER.DUMMYFORPOOL";

    } else if (property.equals("dateActive")) {
      return "WEARER.DATEACTIVE";

    } else if (property.equals("dateInactive")) {
      return "WEARER.DATEINACTIVE";

    } else if ("wearer.remark".equals(property)) {
      return "WEARER.REMARK";

    } else if ("wearer.flag_id".equals(property)) {
      return "WEARER.FLAG_ID";

    } else if ("flag.code".equals(property)) {
      return "FLAG.CODE";

    } else if ("weareremployment_id".equals(property)) {
      return "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID";

    } else if (property.equals("sequenceNumber")) {
      return "WEAREREMPLOYMENT.SEQUENCENUMBER";

    } else if ("department.department_id".equals(property)) {
      return "DEPARTMENT.DEPARTMENT_ID";

    } else if ("department.departmentnumber".equals(property)) {
      return "DEPARTMENT.DEPARTMENTNUMBER";

    } else if ("department.description".equals(property)) {
      return "DEPARTMENT.DESCRIPTION";

    } else if (property.equals("locker_id")) {
      return "LOCKER.LOCKER_ID";

    } else if (property.equals("bank")) {
      return "LOCKER.BANK";

    } else if (property.equals("locker")) {
      return "LOCKER.LOCKER";

    } else if ("garmentdispenser.garmentdispenser_id".equals(property)) {
      return "WEAREREMPLOYMENT.GARMENTDISPENSER_ID";

    } else if ("garmentdispenser.code".equals(property)) {
      return "GARMENTDISPENSER.CODE";

    } else if ("garmentdispenser.description".equals(property)) {
      return "GARMENTDISPENSER.DESCRIPTION";

    } else if ("wearerfunction.wearerfunction_id".equals(property)) {
      return "WEARERFUNCTION.WEARERFUNCTION_ID";

    } else if ("wearerfunction.code".equals(property)) {
      return "WEARERFUNCTION.CODE";

    } else if ("wearerfunction.description".equals(property)) {
      return "WEARERFUNCTION.DESCRIPTION";

    } else if ("weareremployment.distributionpoint_id".equals(property)) {
      return "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID";

    } else if ("weareremployment.deliverypoint_id".equals(property)) {
      return "WEAREREMPLOYMENT.DELIVERYPOINT_ID";

    } else if ("deliverypoint.code".equals(property)) {
      return "DELIVERYPOINT.Code";

    } else if ("deliverypoint.description".equals(property)) {
      return "DELIVERYPOINT.DESCRIPTION";

    } else if (property.equals("dispenseCredit")) {
      return "WEAREREMPLOYMENT.DISPENSECREDIT";

    } else if (property.equals("customer")) {
      return "WEARER.CUSTOMER_ID";

    } else if (property.equals("customerEmployeeNumber")) {
      return "WEARER.CUSTOMEREMPLOYEENUMBER";

    } else if (property.equals("WEGarmentsBudgetChangeDate")) {
      return "WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE";

    } else if (property.equals("WGarmentsBudgetChangeDate")) {
      return "WEARER.GARMENTSBUDGETCHANGEDATE";

    } else if (property.equals("EXTSRCH_ADMINNUMBER")) {
      return "w.customeremployeenumber";

    } else if (property.equals("EXTSRCH_BANK")) {
      return "l.bank";

    } else if (property.equals("EXTSRCH_CONSPOINTCODE")) {
      return "dip.distributionpointnumber";

    } else if (property.equals("EXTSRCH_CONSPOINTDESC")) {
      return "dip.description";

    } else if (property.equals("EXTSRCH_COSTCENTRE")) {
      return "cc.code";

    } else if (property.equals("EXTSRCH_DATEACTIVE")) {
      return "w.dateactive";

    } else if (property.equals("EXTSRCH_WEARERFULLNAME")) {
      return "w.fullname";

    } else if (property.equals("EXTSRCH_FUNCTIONCODE")) {
      return "wf.code";

    } else if (property.equals("EXTSRCH_FUNCTIONDESC")) {
      return "wf.description";

    } else if (property.equals("EXTSRCH_LOCKER")) {
      return "l.locker";

    } else if (property.equals("EXTSRCH_SEARCHNAME")) {
      return "w.searchname";

    } else if (property.equals("EXTSRCH_SEX")) {
      return "w.sex";

    } else if (property.equals("EXTSRCH_GENDER")) {
      return "w.mygender";

    } else if (property.equals("EXTSRCH_WEARERNUMBER")) {
      return "w.wearernumber";

    } else if (property.equals("EXTSRCH_CUSTOMER_ID")) {
      return "c.customer_id";

    } else if (property.equals("EXTSRCH_WEARER_ID")) {
      return "w.wearer_id";

    } else if (property.equals("EXTSRCH_WEAREREMPLOYMENT_ID")) {
      return "we.weareremployment_id";

    } else if (property.equals("EWIS_WearerInventory_ID")) {
      return "wy.wearerinventory_id";
      
    } else if ("functionsubtype".equals(property)) {
      return "WFS.CODE";

    } else if (("functionsubtypedesc").equals(property)) {
      return "WFS.DESCRIPTION";

    }
      throw new IllegalArgumentException("Wrong property : " + property);
    }
}
