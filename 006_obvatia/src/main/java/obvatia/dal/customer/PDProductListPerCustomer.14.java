package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer
    extends PersistenceDelegate<ProductListPerCustomer> {

  /**
   * Returns the sort address stored for the current plant, or null when there is no business unit,
   * checkModule is false, no row exists, or the query failed and the handler did not throw.
   */
  private String loadSortAddress(Connection conn, long plpcID) throws
      SQLException, ServerArchipelException {
    if (getSession().getCurrentBusinessUnit() == null)
      return null;

    if (!checkModule())
      return null;

    PreparedStatement stmtLoad = null;
    ResultSet rs = null;
    String str = "select SPC.SORTADDRESS from SORTADDRESSPERPRODPERCUST SPC " +
        "where SPC.PLANT_ID = ? and SPC.Productlistpercustomer_Id = ? ";
    try {
      stmtLoad = conn.prepareStatement(str);

      stmtLoad.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
      stmtLoad.setLong(2, plpcID);

      rs = stmtLoad.executeQuery();
      // Only the first row is read. The plant and entry id together select at most the one row
      // that storeSortAddress keeps.
      if (rs.next()) {
        String sortAddress = rs.getString(1);

        return sortAddress;
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      try {
        // The result set is closed before its statement, and any failure while closing goes to the
        // same handler.
        DbUtils.close(rs);
        if (stmtLoad != null) {
          stmtLoad.close();
        }
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
    return null;
  }

  /**
   * Writes the sort address for the current plant, together with the user and timestamp. It does
   * nothing when there is no current business unit or checkModule is false.
   */
  private void storeSortAddress(Connection conn, long plpcID,
                                String sortAddress, long sysUserID,
                                Timestamp timestamp) throws
      SQLException, ServerArchipelException {
    if (getSession().getCurrentBusinessUnit() == null)
      return;

    if (!checkModule())
      return;

    PreparedStatement stmtStore = null;
    String str = "update SORTADDRESSPERPRODPERCUST set " +
        "Sortaddress = ?, Systemuser_Id = ?, Timestamp = ? " +
        "where PLANT_ID = ? and Productlistpercustomer_Id = ? ";
    try {
      stmtStore = conn.prepareStatement(str);
      stmtStore.setString(1, sortAddress);
      stmtStore.setLong(2, sysUserID);
      stmtStore.setTimestamp(3, timestamp);
      stmtStore.setLong(4, getSession().getCurrentBusinessUnit().getPlant().getID());
      stmtStore.setLong(5, plpcID);

      // Update first, then insert if no row matched. This keeps one row per plant and product list
      // entry, keyed on PLANT_ID and Productlistpercustomer_Id.
      if (stmtStore.executeUpdate() == 0) {
        // The update statement is closed before the variable is reused. Otherwise the finally
        // block would close only the insert statement.
        stmtStore.close();
        str = "insert into SORTADDRESSPERPRODPERCUST " +
            "(PLANT_ID, Productlistpercustomer_Id, Sortaddress, Systemuser_Id, Timestamp) " +
            "values (?, ?, ?, ?, ?)";
        stmtStore = conn.prepareStatement(str);

        stmtStore.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
        stmtStore.setLong(2, plpcID);
        stmtStore.setString(3, sortAddress);
        stmtStore.setLong(4, sysUserID);
        stmtStore.setTimestamp(5, timestamp);

        stmtStore.executeUpdate();
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      try {
        if (stmtStore != null) {
          stmtStore.close();
        }
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  /**
   * Returns the quantity in circulation for one product list per customer entry, counting
   * adjustments up to and including today.
   */
  private int loadInventoryInCirc(Connection conn, long plpcID) throws
      SQLException, ServerArchipelException {
    if (getSession().getCurrentBusinessUnit() == null)
      return -1;

    PreparedStatement stmtLoad = null;
    ResultSet rs = null;
    // Each of the three subqueries counts one kind of rental adjustment, and coalesce makes an
    // empty set count as 0 so the sum never turns null. ORIGIN other than 2 and ORIGIN 2 without a
    // delivery variation are dated by ADJUSTMENTDATE. ORIGIN 2 with a delivery variation is dated
    // by the variation's DELIVERYDATE instead.
    String str = "select (select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0) \n" +
        "           from department, distributionpoint, productlistperdistribpoint, rentalqtyadjustment  \n" +
        "           where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and \n" +
        "             DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and \n" +
        "             DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and \n" +
        "             RENTALQTYADJUSTMENT.ORIGIN <> 2 and\n" +
        "             ADJUSTMENTDATE <= ? ),\n\n" +
        "(select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0) \n" +
        "           from department, distributionpoint, productlistperdistribpoint, rentalqtyadjustment  \n" +
        "           where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and \n" +
        "             DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and \n" +
        "             DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and \n" +
        "             RENTALQTYADJUSTMENT.ORIGIN = 2 and\n" +
        "             RENTALQTYADJUSTMENT.DELIVERYVARIATIONS_ID is null and\n" +
        "             ADJUSTMENTDATE <= ? ),\n\n" +
        "(select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0) \n" +
        "           from department, distributionpoint, productlistperdistribpoint, rentalqtyadjustment, deliveryvariations  \n" +
        "           where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and \n" +
        "             DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and \n" +
        "             DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and \n" +
        "             PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and \n" +
        "             RENTALQTYADJUSTMENT.ORIGIN = 2 and\n" +
        "             RENTALQTYADJUSTMENT.DELIVERYVARIATIONS_ID = DELIVERYVARIATIONS.DELIVERYVARIATIONS_ID and\n" +
        "             DELIVERYVARIATIONS.DELIVERYDATE <= ? )  " +
        "from PRODUCTLISTPERCUSTOMER " +
        "where productlistpercustomer_id = ? ";
    try {
      stmtLoad = conn.prepareStatement(str);
      // Today's date with no time part is bound to all three date parameters, so every subquery
      // uses the same cutoff and includes adjustments dated today.
      Date date = Date.valueOf(LocalDate.now());
      stmtLoad.setDate(1, date);
      stmtLoad.setDate(2, date);
      stmtLoad.setDate(3, date);
      stmtLoad.setLong(4, plpcID);

      rs = stmtLoad.executeQuery();
      if (rs.next()) {
        // the three partial sums together make up the inventory in circulation
        return rs.getInt(1) + rs.getInt(2) + rs.getInt(3);
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      try {
        DbUtils.close(rs);
        if (stmtLoad != null) {
          stmtLoad.close();
        }
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
    // -1 means no value: there was no current business unit, no PRODUCTLISTPERCUSTOMER row, or the
    // query went to ExceptionHandlerServer.handle without throwing. Unlike the sort address
    // methods, this does not check checkModule.
    return -1;
  }

}
