package obvatia.dal.customer;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities> {

  /**
   * Get the internal processing BU for the product. If no internal bu defined return null
   *
   * @param customerID  Customer ID
   * @param productID   Product ID
   * @param processBUID Processing BU ID, only used as a filter when greater than 0
   * @return internal processing BU for the product.
   * @throws ServerArchipelException
   */
  public BusinessUnit getInternalBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // we will get here the first internal BU defined for the activity of the product code
      // and the customer
      // If there are two active activities for the same custoemr and product, this algorithm will not work
      String sqlStatement = "select CA.INTERNALPROCESSINGBU_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUCODE," +
              "(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUDESC " +
              " from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
              " where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
              " PG.ACTIVITY_ID = CA.ACTIVITY_ID and " +
              " CA.CUSTOMER_ID = ? and " +
              " P.PRODUCT_ID = ? ";
      // The processing BU filter is only added for positive IDs, so 0 or a negative value means
      // any processing BU. The third parameter is bound under the same condition to keep the
      // placeholder count in step with the SQL.
      if (processBUID > 0) {
        sqlStatement += " and CA.PROCESSBUSINESSUNIT_ID = ?  ";
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, productID);
      if (processBUID > 0) {
        stmt.setLong(3, processBUID);
      }
      rs = stmt.executeQuery();
      if (rs.next()) {
        long id = rs.getLong(1);
        // The internal processing BU column may be null on the activity; wasNull is checked right
        // after getLong because getLong returns 0 for null, which would otherwise build a
        // BusinessUnit with ID 0.
        if (rs.wasNull()) {
          return null;
        }
        BusinessUnit bu = new BusinessUnit(id);
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        return bu;
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Get the internal processing BU and the invoicing BU for the product. If nothing is found return null
   *
   * @param customerID  Customer ID
   * @param productID   Product ID
   * @param processBUID Processing BU ID
   * @return internal processing BU followed by invoicing BU.
   * @throws ServerArchipelException
   */
  public ArrayList<BusinessUnit> getInternalAndInvBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = null;
    try {
      // we will get here the first internal BU defined for the activity of the product code
      // and the customer
      // If there are two active activities for the same custoemr and product, this algorithm will not work
      String sqlStatement = "select CA.INTERNALPROCESSINGBU_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUCODE," +
              "(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUDESC, " +
              "CA.INVOICEBUSINESSUNIT_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUICODE, " +
              " (select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUIDESC " +
              " from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
              " where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
              " PG.ACTIVITY_ID = CA.ACTIVITY_ID and " +
              " CA.CUSTOMER_ID = ? and " +
              " CA.PROCESSBUSINESSUNIT_ID = ? and " +
              " P.PRODUCT_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, processBUID);
      stmt.setLong(3, productID);
      rs = stmt.executeQuery();
      // The column index runs 1 to 6 across both BUs, so the select list order must match:
      // internal ID, code, description, then invoicing ID, code, description.
      int i = 1;
      if (rs.next()) {
        al = new ArrayList<BusinessUnit>(2);
        // Unlike getInternalBUForProduct there is no null check here, so a null internal or
        // invoicing BU ID comes back as a BusinessUnit with ID 0 and null code and description.
        BusinessUnit bu = new BusinessUnit(rs.getLong(i++));
        bu.setCode(rs.getString(i++));
        bu.setDescription(rs.getString(i++));
        al.add(bu);
        BusinessUnit buInv = new BusinessUnit(rs.getLong(i++));
        buInv.setCode(rs.getString(i++));
        buInv.setDescription(rs.getString(i++));
        al.add(buInv);
      } else {
        return al;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Returns a list, where first is cuttoffdate and 2nd is invoicing BU ID of the first customer activity found.
   * If the customer has no activities, return null.
   * @param customerID Customer ID
   * @return cut off date and invoicing BU ID.
   * @throws ServerArchipelException
   */
  public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList cutOffDateAndInvoicingBU = null;
    try {
      String sqlStatement = " select CUSTOMERACTIVITIES.CUTOFFDATE, CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID " +
          " from CUSTOMERACTIVITIES " +
          " where CUSTOMER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      // The list is only created when a row exists, so a customer without activities gives null
      // rather than an empty list.
      if (rs.next()) {
        cutOffDateAndInvoicingBU = new ArrayList();
        cutOffDateAndInvoicingBU.add(rs.getDate(1));
        // getLong returns 0 when the invoicing BU is null, so callers see 0 rather than null for
        // the second element. With no order by, which activity counts as the first is not fixed.
        cutOffDateAndInvoicingBU.add(rs.getLong(2));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return cutOffDateAndInvoicingBU;
  }


  /**
   * Returns the processing, internal and invoicing BU's, in this order, each with id, code and description.
   *
   * @param customerID    Customer_ID
   * @param productID     Product_ID
   * @param buID          BU_ID, matched as processing or internal BU
   * @return processing, internal and invoicing BU's.
   * @throws ServerArchipelException
   */
  public List<BusinessUnit> getAllBUForGeneralPoolItem(long customerID, long productID, long buID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = null;
    try {
      // we will get here the first internal BU defined for the activity of the product code
      // and the customer
      // If there are two active activities for the same custoemr and product, this algorithm will not work
      String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) BUPCODE," +
              "(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) BUPDESC, " +
              "CA.INTERNALPROCESSINGBU_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUINTCODE," +
              "(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUINTDESC, " +
              "CA.INVOICEBUSINESSUNIT_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUINVCODE, " +
              " (select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUINVDESC " +
              " from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
              " where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
              " PG.ACTIVITY_ID = CA.ACTIVITY_ID and " +
              " CA.CUSTOMER_ID = ? and " +
              " (CA.PROCESSBUSINESSUNIT_ID = ? " +
              " OR CA.INTERNALPROCESSINGBU_ID = ?) and " +
              " P.PRODUCT_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      // The same BU ID is bound twice so that it matches either the processing or the internal BU
      // column of the activity.
      stmt.setLong(2, buID);
      stmt.setLong(3, buID);
      stmt.setLong(4, productID);
      rs = stmt.executeQuery();
      // The column index runs 1 to 9 in the select list order: processing, then internal, then
      // invoicing BU, each as ID, code and description. Null IDs become 0.
      int i = 1;
      if (rs.next()) {
        al = new ArrayList<BusinessUnit>(3);
        BusinessUnit buP = new BusinessUnit(rs.getLong(i++));
        buP.setCode(rs.getString(i++));
        buP.setDescription(rs.getString(i++));
        al.add(buP);
        BusinessUnit buInt = new BusinessUnit(rs.getLong(i++));
        buInt.setCode(rs.getString(i++));
        buInt.setDescription(rs.getString(i++));
        al.add(buInt);
        BusinessUnit buInv = new BusinessUnit(rs.getLong(i++));
        buInv.setCode(rs.getString(i++));
        buInv.setDescription(rs.getString(i++));
        al.add(buInv);
      } else {
        return al;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * Returns Min cut off date of the products of the packing note. If no product have cut off date, it returns null.
   * @param packingNoteLines
   * @param custID   Customer ID
   * @return min cut off date of the customer activities of the products.
   * @throws ServerArchipelException
   */
  public Date getMinCutOffDateForPackingNote(List packingNoteLines, long custID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList activities = new ArrayList();
    try {
      String sqlStatement = "select a.activity_id\n" +
          "from product p, productgroup pg, activity a\n" +
          "where p.productgroup_id = pg.productgroup_id\n" +
          "and pg.activity_id = a.activity_id\n" +
          "and p.product_id in (" + getParams(packingNoteLines.size()) + ")";
      stmt = con.prepareStatement(sqlStatement);
      Iterator it = packingNoteLines.iterator();
      PackingNoteLine pnl;
      int idx = 1;
      while (it.hasNext()) {
        pnl = (PackingNoteLine) it.next();
        // Placeholders are bound in iteration order starting at 1, matching the count built by
        // getParams. Every element must be a PackingNoteLine with a product, or the cast or getID
        // call throws and the method returns null.
        stmt.setLong(idx++, pnl.getProduct().getID());
      }
      rs = stmt.executeQuery();
      int i = 1;
      long id;
      while (rs.next()) {
        i = 1;
        id = rs.getLong(i++);
        activities.add(id);
      }
      // The first result set and statement are closed by hand because both variables are
      // reassigned below; the finally block only closes the last pair they point to.
      rs.close();
      stmt.close();

      // No activities means no cut off date can exist, and returning here also avoids building an
      // IN clause with zero placeholders.
      if (activities.isEmpty()) {
        return null;
      }

      sqlStatement = "select min(ca.cutoffdate)\n" +
          "from customeractivities ca\n" +
          "where ca.customer_id = ? \n" +
          "and ca.activity_id in (" + getParams(activities.size()) + ")";
      stmt = con.prepareStatement(sqlStatement);
      Iterator it2 = activities.iterator();
      idx = 1;
      // The customer takes placeholder 1, so the activity IDs are bound from 2 onwards, matching
      // the order of the placeholders in the statement.
      stmt.setLong(idx++, custID);
      while (it2.hasNext()) {
        stmt.setLong(idx++, (Long) it2.next());
      }
      rs = stmt.executeQuery();
      i = 1;
      if (rs.next()) {
        // min() over no matching rows still returns one row holding null, so the result is null
        // when no activity of the customer has a cut off date.
        return rs.getDate(i);
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Get all processing BUs of the customer activities where the BU is the processing or the internal BU
   * @param buID        business unit
   * @param customerID  customer
   * @return            related processing BUs
   * @throws ServerArchipelException
   */
  public ArrayList getAllInternalRelatedBU(long buID, long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = new ArrayList<BusinessUnit>();
    try {
      // DISTINCT stops a processing BU from appearing once per matching activity. Only the IDs are
      // loaded; code and description stay unset.
      String sqlStatement = "SELECT DISTINCT CA.PROCESSBUSINESSUNIT_ID " +
              " FROM CUSTOMERACTIVITIES CA " +
              " WHERE CA.CUSTOMER_ID = ? AND " +
              " (CA.PROCESSBUSINESSUNIT_ID = ? " +
              " OR CA.INTERNALPROCESSINGBU_ID = ? )";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, buID);
      stmt.setLong(3, buID);
      rs = stmt.executeQuery();
      BusinessUnit buP;
      while (rs.next()) {
        buP = new BusinessUnit(rs.getLong(1));
        al.add(buP);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Get all processing BUs associated with customer that has products with soil count method 1 or 3
   * @param cutOff   Date on which the products must be active
   * @param custID   Customer ID
   * @return processing BUs for customer that has products with soil count method 1 or 3 (based on productlistpercustomer records)
   * @throws ServerArchipelException
   */
  public ArrayList getAllProcessingBUForCustomerSoiledPLPC(Date cutOff, long custID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = new ArrayList<BusinessUnit>();
    try {
      String sqlStatement = "   select distinct ca.processbusinessunit_id\n" +
          "    from productlistpercustomer plpc,\n" +
          "         product                p,\n" +
          "         productgroup           pg,\n" +
          "         customeractivities     ca,\n" +
          "         customer               c\n" +
          "   where plpc.product_id = p.product_id\n" +
          "     and p.productgroup_id = pg.productgroup_id\n" +
          "     and plpc.customer_id = ca.customer_id\n" +
          "     and pg.activity_id = ca.activity_id\n" +
          "     and c.customer_id = ca.customer_id\n" +
          "     and plpc.dateactive <= ?\n" +
          "     and plpc.dateinactive > ?\n" +
          "     and plpc.soilcountmethod in (1, 3)\n" +
          "     and plpc.straightevenexchange = 'N'\n" +
          "     and c.customer_id = ?\n";
      stmt = con.prepareStatement(sqlStatement);
      // The same date is bound twice: the product list entry must be active on or before it and
      // become inactive strictly after it.
      stmt.setDate(1, cutOff);
      stmt.setDate(2, cutOff);
      stmt.setLong(3, custID);
      rs = stmt.executeQuery();
      BusinessUnit buP;
      while (rs.next()) {
        buP = new BusinessUnit(rs.getLong(1));
        al.add(buP);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Closing the result set is wrapped separately so that a failure there does not stop the
      // statement from being closed next.
      try{
        DbUtils.close(rs);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
      DbUtils.close(stmt);
    }
    return al;
  }

  /**
   * Returns the first processing BU (ordered by code) of the customer in the given plant. If none is found, it returns null.
   * @param plantID  Plant ID
   * @param   custID   Customer ID
   * @return loaded processing BU.
   * @throws ServerArchipelException
   */
  public BusinessUnit getProcessingBUFOrWebLabelPrinter(long plantID, long custID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select ca.processbusinessunit_id,\n" +
        "       bu.code\n" +
        "  from customeractivities ca, businessunit bu\n" +
        " where ca.processbusinessunit_id = bu.businessunit_id\n" +
        " and bu.plant_id = ?\n" +
        " and ca.customer_id = ?\n" +
        " order by bu.code asc";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      stmt.setLong(2, custID);
      rs = stmt.executeQuery();
      // With the order by on code, the first row is the processing BU with the lowest code in the
      // plant. It is then fully loaded through genericLoad.
      if (rs.next()) {
        BusinessUnit bu = new BusinessUnit(rs.getLong(1));
        genericLoad(bu);
        return bu;
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Get the default plant department of the plant that internally processes the product for the customer.
   * If none is found return null
   *
   * @param productID  Product ID
   * @param customerID Customer ID
   * @return default plant department.
   * @throws ServerArchipelException
   */
  public PlantDepartment getCustProductPlantDepartForInternal(long productID, long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // default plant department of the lowest plant ID among the internal processing BUs for the product
      String sqlStatement = "select pd.plantdepartment_id\n" +
          "  from plantdepartment pd\n" +
          " where pd.defaultplantdepartment = 'Y'\n" +
          "   and pd.plant_id = ( select min(bu.plant_id)\n" +
          "                        from product            p,\n" +
          "                             productgroup       pg,\n" +
          "                             customeractivities ca,\n" +
          "                             customer           c,\n" +
          "                             businessunit       bu\n" +
          "                       where p.productgroup_id = pg.productgroup_id\n" +
          "                         and pg.activity_id = ca.activity_id\n" +
          "                         and c.customer_id = ca.customer_id\n" +
          "                         and ca.internalprocessingbu_id = bu.businessunit_id\n" +
          "                         and p.product_id = ?\n" +
          "                         and c.customer_id = ? )";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        PlantDepartment plantDepartment = new PlantDepartment(rs.getLong(1));
        return plantDepartment;
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }


  /**
   * Check if customer activities exist linked to the customer received, processed by and internal by.
   * @param customerID
   * @param processbusinessunitID
   * @param internalprocessingbuID
   * @return true if customer activities found
   * @throws ServerArchipelException
   */
  public boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processbusinessunitID, long internalprocessingbuID) throws ServerArchipelException {
    long count = 0;
    String sqlString = " select count(1) from customeractivities ca \n" +
                ", customer c\n" +
                "where c.customer_id=ca.customer_id\n";
    SelectionCriteria sc = new SelectionCriteria();
    // Each condition limits on an exact value of the matching column. A count above zero means at
    // least one activity matches all three IDs.
    sc.addCondition("c.customer_id", 1, customerID, 9);
    sc.addCondition("ca.processbusinessunit_id", 1, processbusinessunitID, 9);
    sc.addCondition("ca.internalprocessingbu_id", 1, internalprocessingbuID, 9);
    // A result that cannot be read as a number is treated as 0, which reports no activities found.
    count = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 0);
    return count > 0;
  }

  /**
   * Returns only 1 plant
   * @param plpcID
   * @return plant ID, the current plant if it is among the found ones, or -1 if none is found
   * @throws ServerArchipelException
   */
  public long getPlantIDForProcessingBUForPLPC(long plpcID) throws ServerArchipelException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      // Several activities can point to processing BUs in the same plant, so the same plant ID can
      // appear more than once in the list; only one is returned.
      String sqlStatement = "select p.plant_id \n"+
              "  from plant p, businessunit bu \n"+
              " where bu.plant_id = p.plant_id \n"+
              "   and bu.businessunit_id in \n"+
              "       (select ca.processbusinessunit_id \n"+
              "          from productlistpercustomer plpc, \n"+
              "               product                p, \n"+
              "               productgroup           pg, \n"+
              "               customeractivities     ca \n"+
              "         where plpc.productlistpercustomer_id = ? \n"+
              "           and plpc.product_id = p.product_id \n"+
              "           and p.productgroup_id = pg.productgroup_id \n"+
              "           and plpc.customer_id = ca.customer_id \n"+
              "           and pg.activity_id = ca.activity_id) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpcID);
      rs = stmt.executeQuery();
      ArrayList al = new ArrayList();
      while(rs.next()){
        al.add(rs.getLong(1));
      }
      if(al.isEmpty()){
        // -1 means no plant was found, and is also returned after an exception the handler does
        // not rethrow.
        return -1;
      }else{
        // Boxing matters here: getID() is compared against Long elements, so the current plant
        // wins only if it appears among the found plants; otherwise the first row returned is
        // used, in whatever order the database delivers it since the query has no order by.
        if(al.contains(getSession().getCurrentBusinessUnit().getPlant().getID()))
        {
          return getSession().getCurrentBusinessUnit().getPlant().getID();
        }
        else {
          return (Long) al.get(0);
        }
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally{
      DbUtils.close(rs, stmt);
    }
    return -1;
  }

  /**
   * Returns only 1 plant
   * @param   custID
   * @return plant ID, the current plant if it is among the found ones, or -1 if none is found
   * @throws ServerArchipelException
   */
  public long getPlantIDForProcessingBUForCustomer(long custID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      String sqlStatement = "select p.plant_id \n"+
          "  from plant p, businessunit bu \n"+
          " where bu.plant_id = p.plant_id \n"+
          "   and bu.businessunit_id in \n"+
          "       (select ca.processbusinessunit_id \n"+
          "          from customeractivities ca \n"+
          "         where ca.customer_id = ?) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, custID);
      rs = stmt.executeQuery();
      ArrayList al = new ArrayList();
      while(rs.next()){
        al.add(rs.getLong(1));
      }
      if(al.isEmpty()){
        return -1;
      }else{
        // Prefers the current business unit's plant when it is one of the found plants, so the
        // caller stays in its own plant; otherwise falls back to the first row, whose order is not
        // fixed because the query has no order by.
        if(al.contains(getSession().getCurrentBusinessUnit().getPlant().getID())) {
          return getSession().getCurrentBusinessUnit().getPlant().getID();
        } else {
          return (Long) al.get(0);
        }
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally{
      DbUtils.close(rs, stmt);
    }
    return -1;
  }
}
