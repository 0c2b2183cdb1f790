package obvatia.dal.garment;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {
  private PDCustomerActivities pdCustomerActivities;
  /**
   * Create GarmentDispenser transaction to return a garment to stock/rag
   * 
   * @param bu
   *          Business unit
   * @param we
   *          Wearer employment
   * @param ui
   *          Unique item
   * @param prevSize
   *          SizeDefinition
   * @param prevQuality
   *          Quality
   * @param rag
   *          To rag or to stock
   * @throws ServerArchipelException
   */
  public void createGDTransactionForReturnToStockOrRag(BusinessUnit bu,
      WearerEmployment we, UniqueItem ui, SizeDefinition prevSize,
      QualityGrade prevQuality, boolean rag) throws ServerArchipelException {
    // Create new garmentdispenser transaction
    GDTransaction gdt = new GDTransaction();
    // Set business unit, customer and status, garmentdispenser info
    gdt.setBusinessUnit(bu);
    gdt.setCustomer(we.getDistributionPoint().getDepartment().getCustomer());
    // Transaction type 22 is used for a return to rag, 21 for a return to stock.
    gdt.setGdTransactionType(rag ? 22 : 21);
    gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
    gdt.setStatus(getStatusNewGD());
    gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
    // Wearer info: only the wearer number is sent, the other details are left empty
    gdt.setWearerNumber(we.getWearer().getWearerNumber());
    gdt.setWearerName("");
    gdt.setWearerDateActive(null);
    gdt.setDepartmentNumber(0L);
    gdt.setCardNumber("");
    gdt.setMyGender("");
    gdt.setFunctionCode("");
    gdt.setWearerDateInactive(null);
    // Set unique item, product, size and quality grade
    gdt.setPrimaryID(ui.getPrimaryID());
    gdt.setSecondaryID(ui.getSecondaryID());
    gdt.setLastIssueDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
    gdt.setProductCode(ui.getProduct().getCode());
    // The legacy size code takes precedence; the current code is sent only when no legacy code
    // exists.
    gdt.setSizeCode((prevSize.getLegacySizeCode() != null) ? prevSize
        .getLegacySizeCode() : prevSize.getCode());
    // Without a previous quality grade the grade code is left unset.
    if (prevQuality != null) {
      gdt.setGradeCode(prevQuality.getCode());
    }
    gdt.setNumberOfWashings(ui.getWashesTotal());
    gdt.setAdminNr(we.getWearer().getCustomerEmployeeNumber());
    gdt.setDummyForPool(we.getWearer().isDummyForPool());
    gdt.setCustomerOwned(ui.isCustomerOwned());
    genericCreate(gdt);
  }
  /**
   * Returns the employments of active wearers of a customer whose dispenser code lies in the
   * inclusive range and uses the given interface, ordered by wearer number.
   */
  public List<WearerEmployment> getEmploymentsWithGarmentDispenser(long customerID, String minGDCode, String maxGDCode, int interfaceI)
  throws ServerArchipelException {
  	Connection con = Transaction.getConnection();
  	PreparedStatement stmt = null;
  	List<WearerEmployment> all = new ArrayList<WearerEmployment>();
  	ResultSet rs = null;
  	try {
  		String sqlStatement = "select a.wearernumber,a.searchname, e.departmentnumber, c.dispensernumber," +
  				"b.cardnumber,a.sex, f.exportgdcode,a.dateinactive,f.code, a.firstname, cs.costcenter_id, " +
  				"cs.code, a.dateactive, b.dispensecredit, b.wearerfunction_id, b.weareremployment_id , c.code , " +
  				"a.fullname, a.customeremployeenumber, a.wearer_id, d.distributionpointnumber, a.mygender  " +
  		    "from    weareremployment b " +
  		    "left outer join wearerfunction f " +
  		    "                             on b.wearerfunction_id = f.wearerfunction_id " +
  		    "  , wearer a, garmentdispenser c ,distributionpoint d, department e, costcenter cs " +
					"where a.customer_id = ? and a.wearer_id = b.wearer_id and b.garmentdispenser_id= c.garmentdispenser_id " +
					"and b.distributionpoint_id = d.distributionpoint_id and cs.costcenter_id = d.costcenter_id and d.department_id = e.department_id and c.code >= ? and c.code <= ? and " +
					"c.interface = ? and a.dateactive <= ? and a.dateinactive >= ? " +
					"order by a.wearernumber";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,customerID);
			stmt.setString(2,minGDCode);
			stmt.setString(3,maxGDCode);
			stmt.setInt(4,interfaceI);
			// Both date parameters are today, so only wearers active on the current date are
			// returned.
			stmt.setDate(5,new Date(System.currentTimeMillis()));
			stmt.setDate(6,new Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      while (rs.next()) {
      	WearerEmployment we = new WearerEmployment(rs.getLong(16));
      	we.setWearer(new Wearer(rs.getLong(20)));
      	we.getWearer().setWearerNumber(rs.getLong(1));
      	we.getWearer().setSearchName(rs.getString(2));
      	we.getWearer().setFullName(rs.getString(18)); 
      	we.getWearer().setCustomerEmployeeNumber(rs.getString(19));
      	we.setDistributionPoint(new DistributionPoint());
      	we.getDistributionPoint().setDepartment(new Department());
      	we.getDistributionPoint().getDepartment().setNumber(rs.getLong(3));
      	we.setGarmentDispenser(new GarmentDispenser());
      	we.getGarmentDispenser().setDispenserNumber(rs.getInt(4));
      	we.getGarmentDispenser().setCode(rs.getString(17));
      	we.setCardNumber(rs.getString(5));
      	// Takes the first character of sex; a null or empty value throws and ends the read through
      	// the exception handler, keeping only the rows read so far.
      	we.getWearer().setSex(rs.getString(6).charAt(0));
      	we.getWearer().setDateInactive(rs.getDate(8));
      	// only set wearerfunction if filled in
      	rs.getLong(15);
      	if (!rs.wasNull()) {
        	WearerFunction wf = new WearerFunction();
        	wf.setCode(rs.getString(9));
        	wf.setExportGDCode(rs.getString(7));
        	we.setWearerFunction(wf);
      	} else {
        	we.setWearerFunction(null);
      	}
      	we.getWearer().setFirstName(rs.getString(10));
      	CostCenter cs = new CostCenter(rs.getLong(11));
      	cs.setCode(rs.getString(12));
      	we.getDistributionPoint().setCostCenter(cs);
        we.getWearer().setDateActive(rs.getDate(13));
        we.setDispenseCredit(rs.getInt(14));
        we.getDistributionPoint().setDistributionPointNumber(rs.getLong(21));
        we.getWearer().setMyGender(rs.getString(22));
      	all.add(we);
      }
  	} catch (Exception e) {
  		ExceptionHandlerServer.handle(e);
  	} finally {
  		DbUtils.close(rs,stmt);
  	}
    return all;
  }
  /**
   * Get all unique items in circulation
   * 
   * @param customerID
   * @param minGDCode
   * @param maxGDCode
   * @param fromIssueDate
   * @param toIssueDate
   * @return
   * @throws ServerArchipelException
   */
  public List<UniqueItemNonPool> getGarmentsInCirculation(long customerID,
      String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate)
      throws ServerArchipelException {
    // Defaults to in-circulation items only, without assigned items.
    return getGarmentsInCirculation(customerID, minGDCode, maxGDCode,
        fromIssueDate, toIssueDate, false);
  }
  /**
   * Get all unique items in circulation and possibly also with status ASSIGNED
   * 
   * @param customerID
   * @param minGDCode
   * @param maxGDCode
   * @param fromIssueDate
   * @param toIssueDate
   * @param includeAssigned
   * @return
   * @throws ServerArchipelException
   */
  public List<UniqueItemNonPool> getGarmentsInCirculation(long customerID,
      String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate,
      boolean includeAssigned) throws ServerArchipelException {
    // Defaults to interface 0.
    return getGarmentsInCirculation(customerID, minGDCode, maxGDCode,
        fromIssueDate, toIssueDate, includeAssigned, 0);
  }
  /**
   * Get all unique items in circulation for a specific interface and possibly
   * also with status ASSIGNED
   * 
   * @param customerID
   * @param minGDCode
   * @param maxGDCode
   * @param fromIssueDate
   * @param toIssueDate
   * @param includeAssigned
   * @param interfaceI
   * @return
   * @throws ServerArchipelException
   */
  public List<UniqueItemNonPool> getGarmentsInCirculation(long customerID,
      String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate,
      boolean includeAssigned, int interfaceI) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    List<UniqueItemNonPool> all = new ArrayList<UniqueItemNonPool>();
    ResultSet rs = null;
    try {
      String sqlStatement = "select e.wearernumber,f.code,a.primaryid,c.lastissuedate,g.code,v.dispensernumber,i.newgarment,a.washestotal,"
          + "s.secondaryid,e.dummyforpool,t.interface, e.searchname, I.CODE QCODE, WI.PERSONALIZEDGARMENT, V.CODE, "
          + " f.LEGACYPRODUCTCODE, g.LEGACYSIZECODE , e.customeremployeenumber, a.customerowned, a.poolitem  "
          + "from uniqueitem a "
          + "  left outer join secondaryuniqueitem s on s.uniqueitem_id = a.uniqueitem_id ,"
          + "uniqueitemnonpool b,uniqueitemfixedinfo c,"
          + "weareremployment d,wearer e,product f,sizedefinition g,status h, qualitygrade i, "
          + "garmentdispenser v, customergarmentdispenser t, WEARERINVENTORY WI "
          + "where a.uniqueitem_id = b.uniqueitem_id and b.uniqueitem_id = c.uniqueitem_id "
          + "and b.weareremployment_id = d.weareremployment_id "
          + "and d.garmentdispenser_id = v.garmentdispenser_id "
          + "and d.wearer_id = e.wearer_id "
          + "and a.product_id = f.product_id "
          + "and a.sizedefinition_id = g.sizedefinition_id "
          + "and a.status_id = h.status_id "
          + "and c.qualitygrade_id = i.qualitygrade_id "
          + "AND WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID "
          + "and e.customer_id = ? and t.customer_id = e.customer_id and v.code >= ? and v.code <= ? "
          + "and v.interface = ?  and T.INTERFACE = ? and e.dateactive <= ? and e.dateinactive >= ? ";
      // With fromIssueDate set, toIssueDate must also be set, since both are bound to a range; a
      // null toIssueDate binds SQL null and the range matches nothing.
      if (fromIssueDate != null) {
        // if includeAssigned: items without an issue date are included too
        if (!includeAssigned) {
          sqlStatement += " and h.code = ? and c.lastissuedate >= ? and c.lastissuedate <= ? ";
        } else
          sqlStatement += " and (h.code = ? or  h.code = ?) and ((c.lastissuedate IS NULL) or "
              + "(c.lastissuedate >= ? and c.lastissuedate <= ?)) ";
      } else {
        if (!includeAssigned) {
          sqlStatement += " and h.code = ? ";
        } else
          sqlStatement += " and (h.code = ? or  h.code = ?)";
      }
      sqlStatement += "order by e.wearernumber ";
      stmt = con.prepareStatement(sqlStatement);
      // Parameters are bound by a running index because the number of placeholders depends on
      // fromIssueDate and includeAssigned; the binding branches below must mirror the SQL branches
      // above exactly, in the same order.
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setString(idx++, minGDCode);
      stmt.setString(idx++, maxGDCode);
      stmt.setInt(idx++, interfaceI);
      // The interface is bound twice: once for the dispenser and once for the customer-dispenser
      // link, which must both match.
      stmt.setInt(idx++, interfaceI);
      // Both date parameters are today, so only wearers active on the current date (dateactive <=
      // today <= dateinactive) are returned; a null dateinactive never matches.
      stmt.setDate(idx++, new Date(System.currentTimeMillis()));
      stmt.setDate(idx++, new Date(System.currentTimeMillis()));
      if (fromIssueDate != null) {
        if (!includeAssigned) {
          stmt.setString(idx++, "20");
          stmt.setDate(idx++, fromIssueDate);
          stmt.setDate(idx++, toIssueDate);
        } else {
          // With includeAssigned, status codes "20" and "30" are both accepted, and items whose
          // last issue date is null pass the date range too.
          stmt.setString(idx++, "20");
          stmt.setString(idx++, "30");
          stmt.setDate(idx++, fromIssueDate);
          stmt.setDate(idx++, toIssueDate);
        }
      } else {
        if (!includeAssigned) {
          stmt.setString(idx++, "20");
        } else {
          stmt.setString(idx++, "20");
          stmt.setString(idx++, "30");
        }
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        UniqueItemNonPool ui = new UniqueItemNonPool();
        ui.setWearerEmployment(new WearerEmployment());
        ui.getWearerEmployment().setWearer(new Wearer());
        ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
        ui.getWearerEmployment().getWearer().setDummyForPool(
            "Y".equals(rs.getString(10)));
        ui.getWearerEmployment().getWearer().setSearchName(rs.getString(12));
        ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(
            rs.getString(18));
        ui.setProduct(new Product());
        ui.setSizeDefinition(new SizeDefinition());
        ui.getProduct().setCode(rs.getString(2));
        ui.setPrimaryID(rs.getString(3));
        ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
        ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
        ui.getSizeDefinition().setCode(rs.getString(5));
        ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
        ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(
            rs.getInt(6));
        ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(15));
        ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade());
        ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment(
            "Y".equals(rs.getString(7)));
        ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(13));
        ui.setWashesTotal(rs.getInt(8));
        ui.setSecondaryID(rs.getString(9));
        ui.setGarmentSequenceNumber(rs.getInt(11));
        ui.setWearerInventory(new WearerInventory());
        ui.getWearerInventory().setPersonalizedGarment(
            "Y".equals(rs.getString(14)));
        ui.getProduct().setLegacyProductCode(rs.getString(16));
        ui.getSizeDefinition().setLegacySizeCode(rs.getString(17));
        ui
            .setCustomerOwned("Y".equals(rs
                .getString(19)));
        ui.setPoolItem(rs.getInt(20));
        all.add(ui);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return all;
  }
  /**
   * Get wearer employment id with garment dispenser
   * 
   * @param newWearerID
   * @throws ServerArchipelException 
   */
  public long getWearerEmploymentIDWithGD(long newWearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select WE.WEAREREMPLOYMENT_ID"
					 			+ " from WEAREREMPLOYMENT WE "
					 			+ " where  WE.WEARER_ID = ? AND WE.GARMENTDISPENSER_ID is not null";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong ( 1, newWearerID);
      rs = stmt.executeQuery();
      // -1 means the wearer has no employment with a garment dispenser; with several, the first
      // row returned is used.
      if ( !rs.next()) {
         return -1L;
      }
      return  rs.getLong(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Also reached when the handler returns after an error, so -1 covers failures too.
    return -1L;
  }
  /***
   * Get wearer employment ID and GarDisp ID
   * @throws ServerArchipelException */
  public WearerEmployment getWearerEmploymentIDAndGarmDispID(long newWearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // An empty employment is returned when no row is found or an error is handled, so callers must
    // check the ID rather than expect null.
    WearerEmployment wearerEmployment = new WearerEmployment();
    try {
      String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, WE.GARMENTDISPENSER_ID\n "
 		 			+ "from WEAREREMPLOYMENT WE\n "
 		 			+ "where  WE.WEARER_ID = ? and WE.GARMENTDISPENSER_ID is not null";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, newWearerID);
      rs = stmt.executeQuery();
      int index = 1;
      if ( rs.next()) {
            wearerEmployment.setID(rs.getLong(index++));
            wearerEmployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(index)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return wearerEmployment;
  }
  /**
   * Check if any employments exist for customer with garment dispenser
   * 
   * @param customerID
   * @return
   * @throws ServerArchipelException 
   */
  public boolean existsEmploymentsWithGarmentDispenser(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select 1 from wearer a,weareremployment b where "
          + "a.customer_id = ? and a.wearer_id = b.wearer_id and "
          + "b.garmentdispenser_id is not null and rownum < 2 ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,customerID);
      rs = stmt.executeQuery();
      if ( !rs.next()) {
         return false;
      }
      return true;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }
  /**
   * create new gd-transactions based on wearer-inventory
   */
  public void createGDTransactionsProductWearerInventory(WearerEmployment we,
      boolean delete) throws ServerArchipelException {
    createGDTransactionsProductWearerInventory(we, null, delete);
  }
  /**
   * create new gd-transactions based on wearer-inventory
   */
  public void createGDTransactionsProductWearerInventory(WearerEmployment we,
      WearerInventory wi, boolean delete) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select p.code, nvl(s.legacysizecode, s.code), "
          + "a.dispensecredit,a.changesperweek,a.personalizedgarment, "
          + "a.product_id from wearerinventory a,product p, sizedefinition s where "
          + (wi == null ? " a.weareremployment_id = ? "
              : " a.wearerinventory_id = ? ") + "and "
          + "a.product_id = p.product_id and a.sizedefinition_id = s.sizedefinition_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wi == null ? we.getID() : wi.getID());
      rs = stmt.executeQuery();
      // A wearer held in the session under "wearer" is preferred over the one on the employment;
      // its customer drives the business unit and customer of every transaction.
      Wearer wearer = getSessionVariable("wearer", we.getWearer());
      while (rs.next()) {
        // create garmentdispenser-transaction for product/wearerinventory
        GDTransaction gdt = new GDTransaction();
        // The business unit is chosen per product, so rows for one employment can go to different
        // business units.
        long buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(6));
        gdt.setBusinessUnit(new BusinessUnit(buID));
        gdt.setCustomer(wearer.getCustomer());
        gdt
            .setGdTransactionType(delete ? 52
                : 50);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(delete ? getPrevGDCode(we) : getGDCode(we));
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setProductCode(rs.getString(1));
        gdt.setSizeCode(rs.getString(2));
        gdt.setCredit(rs.getInt(3));
        gdt.setChangesPerWeek(rs.getInt(4));
        gdt
            .setPersonalizedItem("Y"
                .equals(rs.getString(5)));
        gdt.setDummyForPool(wearer.isDummyForPool());
        // The cost center code is only set when both department and cost center are present;
        // otherwise it stays unset.
        if (we.getDistributionPoint().getDepartment() != null &&  we.getDistributionPoint().getDepartment().getCostCenter() != null) {
        	gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        }        
        gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        genericCreate(gdt);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  private String getGDCode(WearerEmployment we) {
    return we.getGarmentDispenser() == null ? null : we.getGarmentDispenser()
        .getCode();
  }
  private String getPrevGDCode(WearerEmployment we) {
    return we.getPrevGarmentDispenser() == null ? null : we
        .getPrevGarmentDispenser().getCode();
  }
  /**
   * Get the cost center code of the wearer with this number at the garment
   * dispenser with this code, or an empty string when none is found
   * @throws ServerArchipelException 
   */
  public String getCostCenterCodeForInitialUpload(long customerID,
      String gdCode, long wearerNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select c.code from weareremployment we, "
          + "garmentdispenser gd, wearer w, distributionpoint dp, costcenter c "
          + "where gd.customer_id = ? and gd.code = ? "
          + "      and we.garmentdispenser_id = gd.garmentdispenser_id "
          + "      and we.wearer_id = w.wearer_id "
          + "      and w.wearernumber = ? "
          + "      and we.distributionpoint_id = dp.distributionpoint_id "
          + "      and c.costcenter_id = dp.costcenter_id";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setString(2, gdCode);
      stmt.setLong(3, wearerNumber);
      rs = stmt.executeQuery();
      // An empty string is returned both when no row matches and after a handled error; if several
      // employments match, the first row wins.
      if (!rs.next()) {
        return "";
      }
      return rs.getString(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return "";
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns the distribution point number of the wearer with this number at the dispenser with
   * this code, or 0 when none is found or an error is handled; with several matches the first row
   * wins.
   */
  public long getDistributionPointNumberForExportToGD(long customerID,
      String gdCode, long wearerNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select dp.distributionpointnumber from weareremployment we, "
          + "garmentdispenser gd, wearer w, distributionpoint dp "
          + "where gd.customer_id = ? and gd.code = ? "
          + "      and we.garmentdispenser_id = gd.garmentdispenser_id "
          + "      and we.wearer_id = w.wearer_id "
          + "      and w.wearernumber = ? "
          + "      and we.distributionpoint_id = dp.distributionpoint_id";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setString(2, gdCode);
      stmt.setLong(3, wearerNumber);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return 0;
      }
      return rs.getLong(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
}
