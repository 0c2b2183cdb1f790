package obvatia.dal.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
  
	/**
	 * Returns 1 when the product's department-level plant department (customer, activity and
	 * department) equals the given one, 0 when it exists but differs, and otherwise 1 only if the
	 * given plant department is among the activity-level ones for the customer and business unit.
	 * If no department row exists, the comparison yields null, so neither of the first two
	 * branches fires and the activity-level check decides. Binding order of the 11 placeholders:
	 * customer, business unit, department, plant department; the same four again; then plant
	 * department, customer, business unit. The fragment starts with " and " and refers to the
	 * alias PLPC, so the outer query must define that alias.
	 */
	private String getSqlForPlantDepartmentValidation() {
		return " and (select (case\r\n                 when ((select PLANTDEPARTMENT_ID\r\n                          from PLANTDEPTPERCUSTACTDEPT\r\n                         where CUSTOMER_ID = ?\r\n                           and ACTIVITY_ID = (select PG.ACTIVITY_ID\r\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t                  from PRODUCTGROUP PG\r\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t                  join PRODUCT P\r\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t                    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t                 where P.PRODUCT_ID = PLPC.PRODUCT_ID)\r\n                           and INTERNALPROCESSINGBU_ID = ?\r\n                           and DEPARTMENT_ID = ?) = ?) then\r\n                  1\r\n                 when ((select PLANTDEPARTMENT_ID\r\n                          from PLANTDEPTPERCUSTACTDEPT\r\n                         where CUSTOMER_ID = ?\r\n                           and ACTIVITY_ID = (select PG.ACTIVITY_ID\r\n\t\t\t\t\t\t\t\t\t\t\t\t\t                  from PRODUCTGROUP PG\r\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t                  join PRODUCT P\r\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t                    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t                 where P.PRODUCT_ID = PLPC.PRODUCT_ID)\r\n                           and INTERNALPROCESSINGBU_ID = ?\r\n                           and DEPARTMENT_ID = ?) <> ?) then\r\n                  0\r\n                 when (? in (select PLANTDEPARTMENT_ID\r\n                          from PLANTDEPTPERCUSTACT\r\n                         where CUSTOMER_ID = ?\r\n                           and ACTIVITY_ID = (select PG.ACTIVITY_ID\r\n\t\t\t\t\t\t\t                  from PRODUCTGROUP PG\r\n\t\t\t\t\t\t\t                  join PRODUCT P\r\n\t\t\t\t\t\t\t                    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n\t\t\t\t\t\t\t                 where P.PRODUCT_ID = PLPC.PRODUCT_ID)\r\n                           and INTERNALPROCESSINGBU_ID = ?)) then\r\n                  1\r\n                 else\r\n                  0\r\n               end)\r\n          from DUAL) = 1 ";
	}
  
	/**
	 * Keeps only PLPC rows whose product's activity is linked to the same customer and passes the
	 * shared internal calculation filter. Appended with a leading " and "; the outer query must
	 * alias productlistpercustomer as PLPC.
	 */
	private String getSqlForInternalCalcFilterOnPLPC() {
		return " and exists (select 1\r\n" + 
	  "  from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P\r\n" +
	  " where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
	  "   and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" + 
	  "   and P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
	  "   and CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
		"   and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() + 
		") ";
	}
	
	// Splits the placeholders into OR-joined IN lists of at most 1000 entries each
	private String getMultipleIDsClause(int size, String fieldName) {
		// Example: size 2500 gives two IN lists of 1000 placeholders and one of 500, joined by OR.
		// Size 0 returns an empty string, so callers must not append it.
		String str = "";
		if (size == 0) return "";

		StringBuilder result = new StringBuilder("");

		for (int i = 1; i <= (size / 1000); i++) {
			ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" OR " + fieldName + " in (" + this.getParams(1000) + ") "});
		}
		str += result.toString();
		size = size % 1000;
		if (size > 0) {
			str += " OR " + fieldName + " in (" + this.getParams(size) + ")";
		}
		// Every list starts with " OR ", so dropping the first 4 characters removes the leading
		// OR.
		return "( " + str.substring(4) + " )";
	}	

  
 /**
   * Checks whether a PLPC is automatic sales
   * @param customerID long
   * @param productID long
   * @param sizeDefinitionID long
   * @param today java.sql.Date
   * @return boolean
   * @throws ServerArchipelException
   */
   public boolean isAutomaticSales(long customerID, long productID, long sizeDefinitionID, Date today) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;  // Stores the result set of an sql query
    String sqlStatement = null;
    boolean resultOk = false;
    try {
      // Both date bounds are inclusive, so a row is active on its first and last day.
      sqlStatement =
        "SELECT plpc.automaticsales\n" +
        "  FROM productlistpercustomer plpc\n" +
        " WHERE plpc.customer_id = ?\n" +
        "   AND plpc.product_id = ?\n" +
        "   AND plpc.sizedefinition_id = ?\n" +
        "   AND plpc.dateactive <= ?\n" +
        "   AND plpc.dateinactive >= ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeDefinitionID);
      // The same date is bound to both bounds.
      stmt.setDate(4, today);
      stmt.setDate(5, today);
      // execute the query
      rs = stmt.executeQuery();
      // Only the first matching row is read; no active row gives false.
      if (rs.next()) {
        // Only an exact "Y" counts as automatic sales; null or any other value gives false.
        resultOk = (rs.getString(1) != null && "Y".equals(rs.getString(1)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultOk;
  }


  /**
   * To get the IDs of all other PLPC's matching the selection criteria, excluding the given PLPC.
   * @param plpcID long
   * @param sc SelectionCriteria
   * @throws ServerArchipelException
   * @return ArrayList
   */
  public ArrayList getAllOtherPLPCs(long plpcID,
                                     SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
    ResultSet rs = null;  // Stores the result set of an sql query
    String sqlStatement = null;
    ArrayList al = new ArrayList();
    try {
      // Index 1 is the excluded ID, so criteria variables are bound from index 2.
      sqlStatement = "SELECT PRODUCTLISTPERCUSTOMER_ID FROM PRODUCTLISTPERCUSTOMER WHERE PRODUCTLISTPERCUSTOMER_ID <> ? AND ";
      // get the where clause
      String whereClause = getSQLWhere(sc);
      if (whereClause != null)
        sqlStatement +=  whereClause;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpcID);
      if (whereClause!= null && sc != null)
        doBindVariables(2, stmt, sc);
      // Execute the statement
      rs = stmt.executeQuery();
      while(rs.next()) {
        // IDs are returned as Long objects.
        al.add(Long.valueOf(rs.getLong(1)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * To update the field "chargeExcess" with a specific int value to a product list per customer
 *@param chargeExcess int: value to enter in the field "chargeExcess"
 *@param plpcIDs ArrayList: The product list per customer which values are to be updated.
   *
   */
  public void updateChargeExcess(int chargeExcess,
                                 ArrayList plpcIDs) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null; // Stores the result set of an sql query
    long sysUserID = getSession().getSysUserProfile().getID();
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

    try {
      // An empty or null list returns before any statement is prepared, so the IN list is never
      // empty.
      if (plpcIDs == null || plpcIDs.isEmpty()) return;

      Iterator it = plpcIDs.iterator();
      String plpcIDList = "";
      StringBuilder builder = new StringBuilder("");
      while (it.hasNext()) {
        // Each ID is preceded by ", ", so the leading separator is removed when the statement is
        // built.
        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{", ", String.valueOf(it.next())});
        plpcIDList = builder.toString();
      }
      // Every updated row gets the same user and the same timestamp, taken once before the update.
      stmt = conn.prepareStatement("update productlistpercustomer plpc set plpc.chargeexcess = ?, plpc.systemuser_id = ?, plpc.timestamp = ? where plpc.productlistpercustomer_id in ("
                                   + plpcIDList.substring(2) + ")");
      stmt.setInt(1, chargeExcess);
      stmt.setLong(2, sysUserID);
      stmt.setTimestamp(3, timestamp);
      // execute the update
      stmt.executeUpdate();
    } catch (SQLException sqle) {
      // handle the error
      ExceptionHandlerServer.handle(sqle);

    } finally {
      DbUtils.close(rs, stmt);
    }

  }

}
