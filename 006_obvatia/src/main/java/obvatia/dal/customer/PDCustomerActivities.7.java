package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities> {
  /**
   * @return { @code true} if each BU existing into the changed activity will be found into efficient activity for all
   *         customers associated with product group and { @code false} if isn't.
   */
  public boolean doesAllBUinUsedHaveNewActivity(long productGroupID, long newActivityID, long oldActivityID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long bu_That_Have_Activty = -1;
    // Starts differ from the other count so that a missing result row is never taken as a match.
    long existing_BU = -2;
    try {
      String sqlStatement = "SELECT COUNT(DISTINCT A.BUSINESSUNIT_ID) BU_That_Have_Activty"
          + "\n  FROM (SELECT BUA.BUSINESSUNIT_ID" + "\n          FROM BUSINESSUNITACTIVITIES BUA" +
          "\n         WHERE BUA.ACTIVITY_ID = ?" + "\n           AND BUA.BUSINESSUNIT_ID IN" +
          "\n               (SELECT DISTINCT CA_OLD.PROCESSBUSINESSUNIT_ID PROCESSBU_ID" +
          "\n                  FROM CUSTOMERACTIVITIES CA_OLD" + "\n                 WHERE CA_OLD.CUSTOMER_ID IN" +
          "\n                       (SELECT PGPC.CUSTOMER_ID" + "\n                          FROM PRODUCTGROUPPERCUSTOMER PGPC" +
          "\n                         WHERE PGPC.PRODUCTGROUP_ID = ?" + "\n                           AND PGPC.CUSTOMER_ID NOT IN" +
          "\n                               (SELECT CA_NEW.CUSTOMER_ID" + "\n                                  FROM CUSTOMERACTIVITIES CA_NEW" +
          "\n                                 WHERE CA_NEW.ACTIVITY_ID = ?))" + "\n                   AND CA_OLD.ACTIVITY_ID = ?)) A";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, newActivityID);
      stmt.setLong(2, productGroupID);
      stmt.setLong(3, newActivityID);
      stmt.setLong(4, oldActivityID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        bu_That_Have_Activty = rs.getLong(1);
      }
      sqlStatement = "SELECT count(DISTINCT CA_OLD.PROCESSBUSINESSUNIT_ID) PROCESSBU_ID"
          + "\n          FROM CUSTOMERACTIVITIES CA_OLD" + "\n         WHERE CA_OLD.CUSTOMER_ID IN" +
          "\n               (SELECT PGPC.CUSTOMER_ID" + "\n                  FROM PRODUCTGROUPPERCUSTOMER PGPC" +
          "\n                 WHERE PGPC.PRODUCTGROUP_ID = ?" + "\n                   AND PGPC.CUSTOMER_ID NOT IN" +
          "\n                       (SELECT CA_NEW.CUSTOMER_ID" + "\n                          FROM CUSTOMERACTIVITIES CA_NEW" +
          "\n                         WHERE CA_NEW.ACTIVITY_ID = ?))" + "\n           AND CA_OLD.ACTIVITY_ID = ?";


      // Both queries count distinct processing BUs of the same customer set: customers in the
      // product group that use the old activity but not yet the new one. The first count keeps
      // only those BUs that also have the new activity in BUSINESSUNITACTIVITIES, so equal counts
      // mean every such BU has it. Example: 3 BUs in use, 2 with the new activity, gives 2 != 3
      // and false.
      DbUtils.close(rs, stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productGroupID);
      stmt.setLong(2, newActivityID);
      stmt.setLong(3, oldActivityID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        existing_BU = rs.getLong(1);
      }
      // Equal counts, including both 0 when no customer is affected, give true.
      if (bu_That_Have_Activty != existing_BU) {
        return false;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // A failed query is reported as false, so callers treat an error like a BU without the new
      // activity.
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return true;
  }

  public void updateRentBusinessUnit(final long newProcessingBU, final long customerID, final long activityID, final long oldProcessingBU)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;


    try {

      // Moves only product lines whose rent BU still equals the old processing BU; lines already
      // pointing elsewhere keep their value.
      String sqlStatement =
          "update productlistpercustomer plpc" + "\n   set plpc.rentbusinessunit_id = ? " + "\n where plpc.productlistpercustomer_id in"
              + "\n       (select plpc.productlistpercustomer_id" + "\n          from product pro, productgroup pg"
              + "\n         where pro.productgroup_id = pg.productgroup_id" + "\n           and pro.product_id = plpc.product_id"
              + "\n           and plpc.customer_id= ?" + "\n           and pg.activity_id = ?"
              + "\n           and plpc.rentbusinessunit_id = ? " + "\n        )";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, newProcessingBU);
      stmt.setLong(2, customerID);
      stmt.setLong(3, activityID);
      stmt.setLong(4, oldProcessingBU);
      stmt.executeUpdate();
      stmt.close();


      // Residential rents get the same move as the product lines above, matched by product group
      // activity and old BU, so both tables stay aligned for the customer.
      sqlStatement =
          "update residentialrent rr" + "\n   set rr.businessunit_id = ?" + "\n where rr.residentialrent_id in"
              + "\n       (select rr.residentialrent_id" + "\n          from product pro, productgroup pg"
              + "\n         where pro.productgroup_id = pg.productgroup_id" + "\n           and pro.product_id = rr.product_id"
              + "\n           and rr.customer_id = ?" + "\n           and pg.activity_id = ?"
              + "\n           and rr.businessunit_id = ?)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, newProcessingBU);
      stmt.setLong(2, customerID);
      stmt.setLong(3, activityID);
      stmt.setLong(4, oldProcessingBU);
      stmt.executeUpdate();
      stmt.close();
    } catch (Exception e) {
      // An error after the first update returns without undoing it; whether that is rolled back
      // depends on the surrounding transaction.
      ExceptionHandlerServer.handle(e);
      return;
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Returns the processing BU of the customer's activity for the product's group, or -1 when there
   * is no row, more than one row, or an error.
   */
  public long getCustActivityBURentForCustomerAndProduct(final long customerID, final long productID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      String sqlStatement = "select ca.processbusinessunit_id " + "\n  from customeractivities ca, productgroup pg, product p "
          + "\n where ca.activity_id = pg.activity_id" + "\n   and pg.productgroup_id = p.productgroup_id "
          + "\n   and ca.customer_id = ? " + "\n   and p.product_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, productID);
      rs = stmt.executeQuery();
      ArrayList al = new ArrayList();
      while (rs.next()) {
        al.add(rs.getLong(1));
      }
      // Zero or several matching activities are both treated as no answer rather than picking one.
      if (al.size() != 1) {
        return -1;
      }
      return (Long) al.get(0);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return -1;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Method - 'getInternalProcessBUForPWBProduct'
   * 
   * @return BusinessUnit internal processing for PWB product
   * @throws ServerArchipelException
   */
  public BusinessUnit getInternalProcessBUForPWBProduct(final long customerID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long productID = -1;

    try {

      String sqlStatement = "select MIN(p.product_id) " + "\n" + "from productlistpercustomer plpc, product p " + "\n"
          + "where plpc.product_id = p.product_id " + "\n" + "      and p.typeofmerchandise = ? " + "\n" + "      and plpc.customer_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, 5);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        productID = rs.getLong(1);
        // MIN over no rows yields one row holding NULL, which getLong reads as 0, so wasNull is
        // what tells "no product" apart.
        if (rs.wasNull()) {
          productID = -1;
        }
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      productID = -1;
    } finally {
      DbUtils.close(rs, stmt);
    }

    if (productID < 0) { // No PWB product exist for customer
      return null;
    }

    return this.getInternalBUForProduct(customerID, productID);

  }

  public Date getCutOffDateForProduct(final long customerID, final long productID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList cutOffDateAndInvoicingBU = null;

    try {

      String sqlStatement =
          " select coalesce(min(ca.cutoffdate), sysdate) " + " from customer c, customeractivities ca, product p, productgroup pg "
              + " where p.productgroup_id = pg.productgroup_id " + " and pg.activity_id = ca.activity_id " + " and ca.customer_id = c.customer_id "
              + " and p.product_id = ? " + " and c.customer_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, customerID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getDate(1);
      }
      return null;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * BUs come back sorted by code, one per distinct processing BU and plant among activities whose
   * groups hold merchandise type 5; an empty list means none or an error.
   */
  public ArrayList<BusinessUnit> getCustomerActivitiesBUsForResidential(final long customerID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = new ArrayList<BusinessUnit>();
    try {
      String sqlStatement =
          "SELECT DISTINCT CA.PROCESSBUSINESSUNIT_ID, BU.PLANT_ID, BU.CODE                           FROM CUSTOMERACTIVITIES CA, BUSINESSUNIT BU                        WHERE CA.CUSTOMER_ID = ?                             AND CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID                             AND CA.ACTIVITY_ID IN (SELECT DISTINCT PG.ACTIVITY_ID                                                       FROM PRODUCTGROUP PG, PRODUCT P                                                     WHERE PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID                                                         AND P.TYPEOFMERCHANDISE = ?)                             ORDER BY BU.CODE";


      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setInt(2, 5);
      rs = stmt.executeQuery();
      while (rs.next()) {
        BusinessUnit bu = new BusinessUnit(rs.getLong(1));
        bu.setPlant(new Plant(rs.getLong(2)));
        al.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return al;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Adds one activity row for the product's group activity using the customer's default BUs and
   * invoice frequency. The not exists guard makes a repeat call insert nothing. SQL errors
   * propagate to the caller here, unlike the other methods.
   */
  public void createCustomerActivitiesForDestinationPLPC(final ProductListPerCustomer destPlpc, final long systemUserID) throws SQLException {

    Connection conn = Transaction.getConnection();
    PreparedStatement stmtInsertCA = null;

    try {

      stmtInsertCA =
          conn.prepareStatement("insert into customeractivities (customer_id, activity_id, processbusinessunit_id, invoicebusinessunit_id,                                 finalinvoicecreated, INVOICEFREQUENCY_ID, systemuser_id, timestamp) select distinct c.customer_id, pgd.activity_id, c.DEFAULTBUSINESSUNIT_ID, c.DEFAULTINVOICEBUSINESSUNIT_ID,  'N', c.INVOICEFREQUENCY_ID, ?, ?   from product p, productgroup pgd, customer c   where p.product_id = ? and         p.productgroup_id = pgd.productgroup_id and         c.customer_id = ? and         not exists (select cad.customer_id from customeractivities cad                     where cad.activity_id = pgd.activity_id and                            cad.customer_id = c.customer_id)");

      stmtInsertCA.setLong(1, systemUserID);
      stmtInsertCA.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
      stmtInsertCA.setLong(3, destPlpc.getProduct().getID());
      stmtInsertCA.setLong(4, destPlpc.getCustomer().getID());
      stmtInsertCA.executeUpdate();

    } finally {
      if (stmtInsertCA != null) {
        stmtInsertCA.close();
      }
    }
  }

  /**
   * Lists activities invoiced by the BU whose cutoff date is on or before the close date. Returns
   * null, not an empty list, when nothing matches or on error.
   */
  public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(final long buId, final Date invoicePeriodCloseDate)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<CustomerActivities> custActiv = new ArrayList<>();
    try {
      String sqlStatement =
          "select CA.CUSTOMER_ID, " + "\n" + "       C.CUSTOMERNUMBER, " + "\n" + "       C.NAME, " + "\n" + "       CA.ACTIVITY_ID, " + "\n"
              + "       A.CODE, " + "\n" + "       CA.CUTOFFDATE, " + "\n" + "       CA.PROCESSBUSINESSUNIT_ID " + "\n"
              + "  from CUSTOMERACTIVITIES CA, CUSTOMER C, ACTIVITY A " + "\n" + " where CA.INVOICEBUSINESSUNIT_ID = ?" + "\n"
              + "   and CA.CUTOFFDATE <= ? " + "\n" + "   and CA.CUSTOMER_ID = C.CUSTOMER_ID " + "\n" + "   and CA.ACTIVITY_ID = A.ACTIVITY_ID";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, buId);
      stmt.setDate(index++, invoicePeriodCloseDate);
      rs = stmt.executeQuery();
      // The first row is read here, so the do-while must not call next() before using it.
      if (!rs.next()) {
        return null;
      }
      do {
        CustomerActivities ca = new CustomerActivities();
        Customer c = new Customer(rs.getLong(1));
        c.setNumber(rs.getLong(2));
        c.setName(rs.getString(3));
        ca.setCustomer(c);
        Activity a = new Activity(rs.getLong(4));
        a.setCode(rs.getString(5));
        ca.setActivity(a);
        ca.setCutOffDate(rs.getDate(6));
        ca.setProcessBusinessUnit(new BusinessUnit(rs.getLong(7)));
        // The invoice BU is set from the parameter because the query filters on it and does not
        // select it.
        ca.setInvoiceBusinessUnit(new BusinessUnit(buId));
        custActiv.add(ca);
      } while (rs.next());
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return custActiv;
  }

  /**
   * Same filter as getCustomerActivitiesNotInvoced, counted instead of loaded; errors report
   * false.
   */
  public boolean areThereCustomerActivitiesNotInvoced(final long buId, final Date invoicePeriodCloseDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement =
          "SELECT COUNT(1) FROM CUSTOMERACTIVITIES CA WHERE CA.INVOICEBUSINESSUNIT_ID = ? AND CA.CUTOFFDATE <= ? ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, buId);
      stmt.setDate(index++, invoicePeriodCloseDate);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      return rs.getLong(1) > 0;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

	/**
	 * Moves every non-null cutoff date of the BU that is earlier than the given date up to it;
	 * later dates and nulls are left as they are. The timestamp column gets today's date without a
	 * time.
	 */
	public void updateCutOffDateForCustomerActivities(final Date date, final long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sql = "UPDATE CUSTOMERACTIVITIES CA\r\n" + "   SET CA.CUTOFFDATE    = ?,\r\n"
				+ "       CA.SYSTEMUSER_ID = ?,\r\n" + "       CA.TIMESTAMP     = ?\r\n"
				+ " WHERE CA.INVOICEBUSINESSUNIT_ID = ?\r\n" + "   AND CA.CUTOFFDATE IS NOT NULL\r\n"
				+ "   AND CA.CUTOFFDATE < ?";

		try (PreparedStatement stmt = con.prepareStatement(sql);) {
			int index = 1;
			stmt.setDate(index++, date);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, buID);
			stmt.setDate(index++, date);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Returns the earliest non-null cutoff date of the session's current BU converted by
	 * ABSDateUtils, or -999 on error. MIN without rows still returns one row, holding NULL, so the
	 * no-row branch does not cover an empty BU.
	 */
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT MIN(CA.CUTOFFDATE)\r\n" + "  FROM CUSTOMERACTIVITIES CA\r\n"
				+ " WHERE CA.INVOICEBUSINESSUNIT_ID = ?\r\n" + "   AND CA.CUTOFFDATE IS NOT NULL";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -999L;
			}
			return ABSDateUtils.fromDateToLong(rs.getDate(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -999L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Uses the first activity row matching the weighing category's activity; any further rows are
	 * ignored. Returns null when none match or on error.
	 */
	public CustomerActivities getCustomerActivityForWeighingCategory(final long customerID, final long weighingCategoryID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID, \t\t\t\t(select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID), \t\t\t\tCA.INTERNALPROCESSINGBU_ID, \t\t\t\tCA.INVOICEBUSINESSUNIT_ID   from WEIGHINGCATEGORY W, CUSTOMERACTIVITIES CA  where W.ACTIVITY_ID = CA.ACTIVITY_ID    and CA.CUSTOMER_ID = ?    and W.WEIGHINGCATEGORY_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, weighingCategoryID);
			int idx = 1;
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Columns are read in select order: processing BU, its plant, internal processing BU,
			// invoice BU.
			idx = 1;
			CustomerActivities customerActivities = new CustomerActivities();
			customerActivities.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
			customerActivities.getProcessBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
			customerActivities.setInternalProcessingBU(new BusinessUnit(rs.getLong(idx++)));
			customerActivities.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
			return customerActivities;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

  /**
   * True when any activity of the customer has the flag set to 'Y'; only the presence of a row is
   * checked.
   */
  public boolean existsCAIncludeNotActivityRelCharges(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean cAIncludeNotActivityRelCharges;

    String sql = " select * from customeractivities ca " + "\n" + "where ca.customer_id = ? and ca.includenotactivityrelcharges = 'Y' " + "\n";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      if ((rs.next())) {
        cAIncludeNotActivityRelCharges = true;
      } else {
        cAIncludeNotActivityRelCharges = false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return cAIncludeNotActivityRelCharges;
  }

	/**
	 * Sets 'includenotactivityrelcharges' to 'Y' for the given activity of the customer, unless one of the customer's
	 * activities already has it set.
	 * 
	 * @throws ServerArchipelException
	 */
	public void setIncludeNotActivityRelCharges(final long customerID, final long activityID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;


		try {
			// The not exists guard keeps the flag on at most one activity per customer through
			// this method; if another activity already has it, zero rows change and no error is
			// raised.
			String sqlStatement = "update CUSTOMERACTIVITIES set includenotactivityrelcharges = 'Y', SYSTEMUSER_ID = ?, "
					+ " TIMESTAMP = ? where CUSTOMER_ID = ? and ACTIVITY_ID = ? " + " and not exists (select 1 from CUSTOMERACTIVITIES ca\r\n"
					+ " where ca.customer_id = ? and ca.includenotactivityrelcharges = 'Y')";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, activityID);
			// The customer ID is bound twice, once for the target row and once for the guard
			// subquery.
			stmt.setLong(index++, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

}
