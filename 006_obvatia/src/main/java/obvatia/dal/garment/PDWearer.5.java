package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {
  /**
   * Sums the dispense credit over all employments of the wearer. It is 0 when there are none,
   * since the null sum is read as 0.
   */
  public long getSumDispensCredit(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long sum = 0;
    try {
      String sqlStatement = "select sum(dispensecredit) from weareremployment we where we.wearer_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        sum = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return sum;
  }

  /**
   * Returns one dispenser per distinct dispenser id. Only the id is filled in on each dispenser.
   */
  public ArrayList getGarmentDispensersConnectedToWearer(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList dispensers = null;
    try {
      String sqlStatement =
        "select distinct garmentdispenser_id from weareremployment where wearer_id = ? and garmentdispenser_id is not null";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      rs = stmt.executeQuery();
      // The fetch size is only a capacity hint; a size of 0 is fine.
      dispensers = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        GarmentDispenser gd = new GarmentDispenser(id);
        dispensers.add(gd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return dispensers;
  }

  /**
   * The highest wearer number among the customer's wearers active today. It is 0 when there are
   * none, because SQL max over no rows is null and getLong turns that into 0, and also 0 on error.
   */
  public long getMaxWearerActive(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement =
          "select max(WEARER.WEARERNUMBER) "
          + "  from WEARER "
          + "  where WEARER.CUSTOMER_ID = ? " + 
          "and WEARER.DATEACTIVE <= ? " + 
          "and WEARER.DATEINACTIVE >= ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      // Both bounds use today's date, so only wearers whose active period includes today are
      // counted.
      stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
      stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return 0;
      }
      else
        return rs.getLong(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public long getCountActiveWearersPerCustomer(long customerID, java.sql.Date dt,
                                               long costCenterID) throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long returnValue = 0;
    try {
      // When a cost center is given, wearers are counted once per distinct cost center and
      // department pair. A wearer employed in two departments of that center is therefore counted
      // twice.
      if (costCenterID > 0) {
        stmt = con.prepareStatement("select count(wr2.wearer_id)\n" +
                                    "from" +
                                    "(select distinct w.wearer_id, dep.costcenter_id, dep.department_id\n" +
                                    "  from wearer w, weareremployment e, distributionpoint dp, department dep\n" +
                                    " where w.customer_id = ? \n" +
                                    "   and ? between w.dateactive and w.dateinactive\n" +
                                    "   and e.wearer_id = w.wearer_id\n" +
                                    "   and e.distributionpoint_id = dp.distributionpoint_id\n" +
                                    "   and dp.department_id = dep.department_id\n" +
                                    "   and dep.costcenter_id = ? ) wr2");
      }
      else {
        stmt = con.prepareStatement("select count(wearer_id) from wearer where customer_id = ? and ? between dateactive and dateinactive");
      }

      stmt.setLong(1, customerID);
      stmt.setDate(2, dt);
      // The third bind exists only in the cost center query; binding it for the plain query would
      // be out of range.
      if (costCenterID > 0) {
        stmt.setLong(3, costCenterID);
      }
      rs = stmt.executeQuery();
      if (rs.next()) {
        returnValue = rs.getLong(1);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return returnValue;
  }

  /**
   * Builds, but does not run, the wearer overview query for a customer number. With selectOnly
   * false it only tests existence through dual. The caller owns the statement and must close it.
   * Returns null if preparing fails.
   */
  public PreparedStatement prepWearerOverviewStmt(long customerNumber, int custType,
                                            boolean selectOnly
      ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = " ";
      if (!selectOnly) {
        sqlStatement = "select 1 from dual where exists ( ";
      }
      // Type 2 finds the wearers of every customer sharing the given customer's debtor, type 3
      // those sharing its master account, and type 1 those sharing its common customer. Any other
      // value builds SQL with no select, so preparing it fails and null is returned.
      if (custType == 2) {
        sqlStatement += "select " + (selectOnly ? " w.wearernumber, w.fullname, b.code, "+
 "w.wearer_id, c1.customer_id, b.businessunit_id, "+
 "w.dateactive, w.dateinactive, c1.customernumber, b.description " : " 1 ")+
 "  from wearer w, customer c, customer debt, customer c1"+(selectOnly ? ", businessunit b ":"")+
 " where c.debtor_id = debt.customer_id "+
 "   and debt.customer_id = c1.debtor_id "+
 "   and c1.customer_id = w.customer_id "+
 "   and c.customernumber = ? "+(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
      }
      if (custType == 3) {
        sqlStatement += "select " + (selectOnly ? " w.wearernumber, w.fullname, b.code, "+
 "w.wearer_id, c1.customer_id, b.businessunit_id, "+
 "w.dateactive, w.dateinactive, c1.customernumber, b.description " : " 1 ") +
            "  from wearer w, customer c, customer ma, customer c1" + (selectOnly ? ", businessunit b " : "") +
            " where c.masteraccount_id = ma.customer_id " +
            "   and c1.masteraccount_id = ma.customer_id " +
            "   and c1.customer_id = w.customer_id " +
            "   and c.customernumber = ? " + (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
      }
      if (custType == 1) {
        sqlStatement +=    " select " + (selectOnly ? " w.wearernumber, w.fullname, b.code, "+
 "w.wearer_id, cc.customer_id, b.businessunit_id, "+
 "w.dateactive, w.dateinactive, cc.customernumber, b.description " : " 1 ") +
 "  from wearer w, customer c, customer cc"+ (selectOnly ? ", businessunit b ":"") +
 " where c.commoncustomer_id = cc.customer_id "+
 " and cc.customer_id = w.customer_id "+
 "   and c.customernumber = ? "+
 " and (nvl(cc.commoncustomer_id, 0) = 0 or cc.commoncustomer_id <> cc.customer_id) "+
 (selectOnly ? "   and cc.defaultbusinessunit_id = b.businessunit_id " : "")+
 "union all select " + (selectOnly 
	 ? " w.wearernumber, w.fullname, b.code, "+
	 "w.wearer_id, c1.customer_id, b.businessunit_id, "+
	 "w.dateactive, w.dateinactive, c1.customernumber, b.description " 
	 : " 1 ") +
 "  from wearer w, customer c, customer cc, customer c1" 
 + (selectOnly ? ", businessunit b " : "") +
 " where c.commoncustomer_id = cc.customer_id " +
 "   and c1.commoncustomer_id = cc.customer_id " +
 "   and c1.customer_id = w.customer_id " +
 "   and c.customernumber = ? " 
     + (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
      }
      // Select mode sorts by full name, then customer number. Exists mode closes the bracket
      // opened for the exists wrapper.
      sqlStatement += (selectOnly ? " order by 2, 9  " : " ) ");
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // The customer number is bound once per subquery, so type 1 needs two binds because of its
      // union.
      if (custType == 2) {
        stmt.setLong(index++, customerNumber);
      }
      if (custType == 3) {
        stmt.setLong(index++, customerNumber);
      }
      if (custType == 1) {
        stmt.setLong(index++, customerNumber);
        stmt.setLong(index++, customerNumber);
      }
      return stmt;
    }
    catch(Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }

  /**
   * Returns null, not an empty list, when nothing matches or the query cannot be prepared.
   */
  public ArrayList getWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList wearers = null;
    try {
      stmt = prepWearerOverviewStmt(customerNumber, custType, true
          );
      if (stmt == null)
        return null;
      rs = stmt.executeQuery();
      while (rs.next()) {
        // Column positions follow the select list in prepWearerOverviewStmt, so the two must
        // change together.
        Wearer w = new Wearer(rs.getLong(4));
        w.setWearerNumber(rs.getLong(1));
        w.setFullName(rs.getString(2));
        w.setCustomer(new Customer(rs.getLong(5)));
        w.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
        w.getCustomer().getDefaultBU().setCode(rs.getString(3));
        w.getCustomer().getDefaultBU().setDescription(rs.getString(10));
        w.setDateActive(rs.getDate(7));
        w.setDateInactive(rs.getDate(8));
        w.getCustomer().setNumber(rs.getLong(9));
        if (wearers == null)
          wearers = new ArrayList();
        wearers.add(w);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return wearers;
  }

  /**
   * Runs the full select, not the exists form, and reports true on the first row.
   */
  public boolean existsWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    java.sql.Date dt = new java.sql.Date(System.currentTimeMillis());
    try {
      stmt = prepWearerOverviewStmt(customerNumber, custType, true);
      if (stmt == null)
        return false;
      rs = stmt.executeQuery();
      if (rs.next()) {
        return true;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Only the date fields are copied, even though ACTIVE is selected. Returns null for an unknown
   * id.
   */
  public Wearer getWearerInfoForActive(long wearerID) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    Wearer wearer = null;
	    try {
	        stmt =
	            con.prepareStatement("SELECT C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE " +
	                                 "FROM WEARER C " +
	                                 "WHERE C.WEARER_ID = ? ");
	        stmt.setLong(1, wearerID);
	        rs = stmt.executeQuery();
	        if (rs.next()) {
	          wearer = new Wearer(wearerID);
	          wearer.setDateActive(rs.getDate(2));
	          wearer.setDateInactive(rs.getDate(3));
	        }
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    return wearer;
	  }

  /**
   * Writes one line per wearer of every customer linked to the plant, either by default business
   * unit or by customer activities, and returns how many lines were written.
   */
  public long getWearersForExportToIndaut(long plantId,OutputStreamWriter osw) throws ServerArchipelException, IOException{
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    long count = 0;
	    Wearer wr=null;
	    WearerEmployment wre = null;
	    DistributionPoint dp=null;
	    ArrayList wearersEmp = null;
	    WearerFunction wf = null;
	    Customer cu = null;
	    Locker l = null;
	    Department dep =null;
	    GarmentDispenser gd =null;
	    Flag flag = null;
	    try {
	      Connection con = Transaction.getConnection();
	      // Only the employment with the highest sequence number is joined for each wearer, so a
	      // wearer gives one export line. The plant id is bound three times: for the default
	      // business unit and for the two customer activity checks.
	      String sqlStatement =
	      "select w.wearer_id, cu.customernumber, w.wearernumber, w.searchname, w.fullname, w.sex, \n" +
	      "       (select dep.departmentnumber\n" +
	      "        from department dep, distributionpoint dis\n" +
	      "        where we.distributionpoint_id= dis.distributionpoint_id\n" +
	      "        and dis.department_id =dep.department_id),\n" +
	      "        w.customeremployeenumber, \n" +
	      "         l.bank, l.locker,\n" +
	      "        wf.code , gd.code, w.dateactive, w.dateinactive, coalesce(fl1.code,fl2.code) " +
		  "                                               \n" +
	      "from   customer cu , wearer w " +
		  "inner join ( weareremployment we left outer join wearerfunction wf \n" +
	      "                                                                          on we.wearerfunction_id=wf.wearerfunction_id\n" +
	      "                                                                     left outer join garmentdispenser gd \n" +
	      "                                                                          on we.garmentdispenser_id=gd.garmentdispenser_id\n" +
	      "                                                                     left outer join flag fl2\n" +
	      "                                                                          on we.flag_id =fl2.flag_id\n" +
	      "                                                                     left outer join locker l\n" +
	      "                                                                          on l.locker_id=we.locker_id)\n" +
	      "                                                 on w.wearer_id=we.wearer_id\n" +
	      "                              left outer join flag fl1 on fl1.flag_id= w.flag_id,      businessunit dbu \n" +
	      "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n" +
	      "( dbu.plant_id = ? \n" +
	      "or exists (select 1\n" +
	      "          from customeractivities cua , businessunit buproc\n" +
	      "          where cua.processbusinessunit_id = buproc.businessunit_id\n" +
	      "          and cua.customer_id=cu.customer_id\n" +
	      "          and buproc.plant_id = ? )\n" +
	      "or exists (select 1\n" +
	      "          from customeractivities cua , businessunit buinv\n" +
	      "          where cua.processbusinessunit_id = buinv.businessunit_id\n" +
	      "          and cua.customer_id=cu.customer_id\n" +
	      "          and buinv.plant_id = ? ))\n" +
	      "and w.customer_id = cu.customer_id\n" +
	      "and we.sequencenumber = (select max(wempl.sequencenumber) \n" +
	      "                         from weareremployment wempl \n" +
	      "                         where wempl.wearer_id=w.wearer_id)";

	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, plantId);
	      stmt.setLong(2, plantId);
	      stmt.setLong(3, plantId);

	      rs = stmt.executeQuery();
	      while (rs.next()) {
		        int idx = 1;
		        
		        wr = new Wearer(rs.getLong(idx++));
		        
		        cu = new Customer();
		        cu.setNumber(rs.getLong(idx++));
		        wr.setCustomer(cu);
		        
		        wr.setWearerNumber(rs.getLong(idx++));
		        wr.setSearchName(rs.getString(idx++));
		        wr.setFullName(rs.getString(idx++));
		       
		        // The sex column must be non-null and non-empty here; a null or empty value
		        // throws, and the catch below stops the whole export with the rows written so far
		        // kept.
		        wr.setSex(rs.getString(idx++).charAt(0));
		        
		        wre = new WearerEmployment();
		        dp = new DistributionPoint();
		        dep = new Department();
		        dep.setNumber(rs.getLong(idx++));
		        dp.setDepartment(dep);
		        wre.setDistributionPoint(dp);
		        wearersEmp = new ArrayList();
		
		        wr.setCustomerEmployeeNumber(rs.getString(idx++));
		
		        l = new Locker();
		        l.setBank(rs.getString(idx++));
		        l.setLocker(rs.getString(idx++));
		        wre.setLocker(l);
		       
		        wf = new WearerFunction();
		        wf.setCode(rs.getString(idx++));
		        wre.setWearerFunction(wf);
		        
		        gd = new GarmentDispenser();
		        gd.setCode(rs.getString(idx++));
		        wre.setGarmentDispenser(gd);
		        
		        wr.setDateActive(rs.getDate(idx++));
		        wr.setDateInactive(rs.getDate(idx++));

		        flag  = new Flag();
		        flag.setCode(rs.getString(idx++));
		        wr.setFlag(flag); 
		        wearersEmp.add(wre);
		        wr.setWearerEmployments(wearersEmp);
		        
		        // Each wearer becomes one CRLF-terminated line, and the writer is flushed per row
		        // so lines already exported reach the stream even if a later row fails.
		        osw.write(InterfaceIndaut.getLineFromWearer(wr) + "\r\n");
	            osw.flush();
		        count += 1;
	      }

	    } catch (Exception e) {
	      // Failures are only logged, so the caller gets the count of lines written before the
	      // error rather than an exception.
	      ExceptionHandlerServer.handleWithLogOnly(e, "");
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    return count;
	  }
  
  /**
   * With forDelete, returns wearers of the plant whose inactive date is on or before refDate.
   * Otherwise it returns open-ended wearers that have no stock left and no change to the wearer,
   * inventory or employment after refDate. Returns an empty list, never null.
   */
  public ArrayList getAllWearersByDateAndPlantForInactivateOrDelete(java.sql.Date refDate, long plantID,
                                              boolean forDelete) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList res = new ArrayList();
    try {
      String sqlStatement =
      "  select wearer_id "+
     "    from wearer w, customer c, businessunit bu "+
         "   where w.customer_id = c.customer_id "+
           "     and bu.businessunit_id = c.defaultbusinessunit_id "+
           "     and bu.plant_id = ? "+(forDelete ?
     "     and w.dateinactive <= ? ":
     "     and w.dateinactive = ? "+
     "     and w.timestamp <= ? "+  // wearer not changed after the reference date
     "     and not exists("+ // no inventory left and no inventory or employment changes after the reference date
     "                     select 1 "+
       "                       from weareremployment we, wearerinventory wi "+
      "                      where we.wearer_id = w.wearer_id "+
        "                        and wi.weareremployment_id = we.weareremployment_id "+
        "                        and (    wi.circinventory > 0 "+
        "                              or wi.freeofchargeqty > 0 "+
        "                              or wi.timestamp > ? "+
        "                              or we.timestamp > ? "+
        "                            ) "+
        "                    ) ");
        int idx = 1;
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(idx++, plantID);

        if (!forDelete) {
          // In the inactivate branch the first date slot is the inactive date, which must equal
          // the system maximum date, meaning the wearer has no end date yet. The three reference
          // dates that follow are for the wearer, inventory and employment timestamps.
          stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
          stmt.setDate(idx++, refDate);
          stmt.setDate(idx++, refDate);
        }
        // This last reference date fills the only date slot in the delete branch, and the final
        // employment timestamp slot in the inactivate branch, so the bind order has to follow the
        // SQL text.
        stmt.setDate(idx++, refDate);
        rs = stmt.executeQuery();
        while (rs.next()) {
          res.add(rs.getLong(1));
        }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return res;
  }

  /**
   * Deletes the wearer only if no employment rows refer to it; otherwise nothing happens.
   */
  public void deleteWearersWithoutEmployments(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
    try {
      String sqlStatement =
          " DELETE FROM WEARER W_DEL " +
          " WHERE W_DEL.WEARER_ID = ? AND " +
          " NOT EXISTS " + 
          "(SELECT 1 " +
          "FROM WEARER W, WEAREREMPLOYMENT WE " + 
          "WHERE W_DEL.WEARER_ID = W.WEARER_ID " + 
          "AND WE.WEARER_ID = W.WEARER_ID) ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      stmt.executeUpdate();

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }

  }

  // Copies the wearer's current full name into the employment links of that wearer
  public void updateWearerEmploymentNames(long custID, long wearerNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    long sysUserID = getSession().getSysUserProfile().getID();
    Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
    try {
      // Every link row of the wearer's employments gets the current name. An unknown customer and
      // number pair matches no rows, so nothing changes.
      String sqlStatement =
          " UPDATE WEAREREMPLOYMENT_LINK WL " +
"SET WL.WEARERNAME = (SELECT W.FULLNAME FROM WEARER W WHERE W.CUSTOMER_ID = ? AND W.WEARERNUMBER = ?), " +
"WL.TIMESTAMP = ?, WL.SYSTEMUSER_ID = ? " +
			"WHERE EXISTS (SELECT 1 FROM WEAREREMPLOYMENT WE, WEARER W " +
			"WHERE W.CUSTOMER_ID = ? AND W.WEARERNUMBER = ? AND WE.WEARER_ID = W.WEARER_ID AND " +
			"WE.WEAREREMPLOYMENT_ID = WL.WEAREREMPLOYMENT_ID)";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, custID);
      stmt.setLong(2, wearerNumber);
      stmt.setTimestamp(3, timeStamp);
      stmt.setLong(4, sysUserID);
      stmt.setLong(5, custID);
      stmt.setLong(6, wearerNumber);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

 }
