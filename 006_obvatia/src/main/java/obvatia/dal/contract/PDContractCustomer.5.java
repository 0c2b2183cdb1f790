package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAgreement;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer> {

  /**
   * Moves the end date of each given contract customer to the new contract end date. Only rows
   * still running at the old contract end are changed, and only while their customer is active.
   */
  public void updateContractCustomersForExtendedContract(List<ContractCustomer> contractCustomers,
                                                         long contractEndDateLong,
                                                         long newEndDateLong) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
      // The EXISTS clause skips links whose customer has a DATEINACTIVE at or before the
      // database's current time. Such rows keep their end date even when the contract is extended.
      sqlStatement = "\tupdate contractcustomer cc " +
                     " \tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +
                     "  where cc.contractcustomer_id = ? " +
                     " \tand cc.enddate >= ? " +
                     "   and exists (select 1\r\n" +
                     "          from CUSTOMER C\r\n" +
                     "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n" +
                     "           and C.DATEINACTIVE > sysdate)";
      stmt = con.prepareStatement(sqlStatement);
      for (ContractCustomer cc: contractCustomers) {
        int index = 1;
        // Clamps the new end date so it never falls before the row's own start date. For example,
        // a new end of 2024-03-31 and a start of 2024-05-01 gives an end date of 2024-05-01.
        stmt.setDate(index++, (ABSDateUtils.compareSQLDates(newEndDate, cc.getStartDate()) >= 0) ? newEndDate : cc.getStartDate());
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index++, cc.getID());
        // Only the last placeholder is set without incrementing index. Matching rows with enddate
        // >= the old contract end means a link that already ended earlier keeps its own end date.
        stmt.setDate(index, ABSDateUtils.fromLongToDate(contractEndDateLong));
        stmt.executeUpdate();
      }
    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
      return;
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Cuts contract customer links back to the termination date. Rows already ending before that
   * date are left untouched by the enddate >= ? condition.
   */
  public void updateContractCustomersForTerminatedContract(ArrayList<ContractCustomer> contractCustomers, long newTerminationDateLong) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
      sqlStatement = "\tupdate contractcustomer cc " +
                     " \tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +
                     "  where cc.contractcustomer_id = ? " +
                     " \tand cc.enddate >= ? ";
      stmt = con.prepareStatement(sqlStatement);
      for (ContractCustomer cc: contractCustomers) {
        int index = 1;
        // Uses the same clamp as the extension, so a link starting after the termination date ends
        // on its own start date instead.
        stmt.setDate(index++, (ABSDateUtils.compareSQLDates(newTerminationDate, cc.getStartDate()) >= 0) ? newTerminationDate : cc.getStartDate());
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index++, cc.getID());
        // Compares against the new termination date itself, unlike the extension, which compares
        // against the old contract end.
        stmt.setDate(index++, newTerminationDate);
        stmt.executeUpdate();
      }

    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
      return;
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }
  
  /**
   * Returns every link of the contract joined to its customer. With isShowOnlyActive set, only
   * links ending strictly after today are returned.
   */
  public ArrayList<ContractCustomer> getContractCustomerForContractID(long contractID, boolean isShowOnlyActive) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      sqlStatement = " select cc.contractcustomer_id, "
                   + "cc.customer_link_id, "
                   + "c.customernumber, "
                   + "c.name, "
                   + "cc.startdate, "
                   + "cc.enddate, "
                   + "cc.systemuser_id, "
                   + "cc.timestamp "
                   + "  from contractcustomer cc, customer c "
                   + " where cc.contract_id = ? "
                   + "  and cc.customer_link_id = c.customer_id ";
      // The extra placeholder is appended only with the flag. The setDate for parameter 2 below
      // must stay under the same condition, or the parameter count will not match.
      if (isShowOnlyActive)          
        sqlStatement += "  and cc.enddate > ? ";
                   
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractID);
      if (isShowOnlyActive)
        stmt.setDate(2, Date.valueOf(LocalDate.now()));
      rs = stmt.executeQuery();
      ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
      while(rs.next()) {
        int index = 1;
        // Reads columns by position, so this order must follow the select list exactly.
        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
        cc.setCustomerID(rs.getLong(index++));
        cc.setCustomer(new Customer(cc.getCustomerID()));
        cc.getCustomer().setNumber(rs.getLong(index++));
        cc.getCustomer().setName(rs.getString(index++));
        cc.setStartDate(rs.getDate(index++));
        cc.setEndDate(rs.getDate(index++));
        cc.setSystemUserID(rs.getLong(index++));
        cc.setTimestamp(rs.getTimestamp(index++));
        contractCustomers.add(cc);
      }
      return contractCustomers;
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns links whose period covers the whole range from cpoStartDateLong to cpoEndDateLong. A
   * link must start on or before the range start and end on or after the range end.
   */
  public ArrayList<ContractCustomer> getContractCustomerCollectionForCombo(long contractID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      // The outer joins give one row per brand and QM group combination, so a single link can
      // appear several times. The brand and QM columns are null when no brand or group is
      // attached.
      sqlStatement = " select cc.contractcustomer_id, "
                   + "cc.customer_link_id, "
                   + "c.customernumber, "
                   + "c.name, "
                   + "cc.contract_id, "
                   + "cc.startdate, "
                   + "cc.enddate, "
                   + "cc.systemuser_id, "
                   + "cc.timestamp, "
                   + "cb.code, "
                   + "cb.description, "
                   + "cq.code, "
                   + "cq.description "
                   + " \tfrom contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id" + "\n" +
                   "                            left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id" + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                   " left outer join contractcustomerqmgroup ccq on  cc.contractcustomer_id = ccq.contractcustomer_id \n" +
                   "      \t\t\t\t\t\t\t\t\t\t\t left outer join contractqmgroup cq on ccq.CONTRACTQMGROUP_ID = cq.CONTRACTQMGROUP_ID " +
                   ", customer c " +
                   "  where cc.contract_id = ? " +
                   " \t and cc.startdate <= ? " +
                   " \t and cc.enddate >= ? " +
                   " \t and cc.customer_link_id = c.customer_id "; 

                
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractID);
      stmt.setDate(2, ABSDateUtils.fromLongToDate(cpoStartDateLong));
      stmt.setDate(3, ABSDateUtils.fromLongToDate(cpoEndDateLong));
      rs = stmt.executeQuery();
      ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
      while(rs.next()) {
        int index = 1;
        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
        long customerID = rs.getLong(index++);
        cc.setCustomerID(customerID);
        cc.setCustomer(new Customer(customerID));
        cc.getCustomer().setNumber(rs.getLong(index++));
        cc.getCustomer().setName(rs.getString(index++));
        long cotractID = rs.getLong(index++);
        cc.setContractID(cotractID);
        cc.setContract(new Contract(cotractID));
        // Dates go into the customer contract fields here, not into the start and end date used by
        // the other readers.
        cc.setStartDateCustomerContract(rs.getDate(index++));
        cc.setEndDateCustomerContract(rs.getDate(index++));
        cc.setSystemUserID(rs.getLong(index++));
        cc.setTimestamp(rs.getTimestamp(index++));
        cc.setBrandCode(rs.getString(index++));
        cc.setBrandDescription(rs.getString(index++));
        cc.setQmCode(rs.getString(index++));
        cc.setQmDescription(rs.getString(index++));
        contractCustomers.add(cc);
      }
      return contractCustomers;
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns true as soon as any link of the customer overlaps the range, whatever the contract's
   * kind. The bounds are strict, so a link ending exactly on the range end does not count.
   */
  public boolean hasCustomerAlreadyBillingOrAllInclusiveContract(long customerID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      sqlStatement = "\tselect cc2.* " +
                     " \tfrom contractcustomer cc2, contract c " +
                     "  where cc2.customer_link_id = ? " +
                     " \t and cc2.contract_id = c.contract_id " +
                     " \t and cc2.startdate < ? " +
                     " \t and cc2.enddate > ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, ABSDateUtils.fromLongToDate(cpoStartDateLong));
      stmt.setDate(index++, ABSDateUtils.fromLongToDate(cpoEndDateLong));
      rs = stmt.executeQuery();
      // Only the first row is needed, so the remaining rows are never read.
      if (!rs.next())
        return false;
      return true;          
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // A failure reports false, the same as no overlap.
      return false;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  
  /**
   * Overwrites the start, end, install date and purchase order number with the values on the
   * object. It also stamps the session user and the current time.
   */
  public void updateContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      sqlStatement = "\tupdate CONTRACTCUSTOMER CC           set CC.STARTDATE     = ?,              CC.ENDDATE       = ?,              CC.SYSTEMUSER_ID = ?,              CC.TIMESTAMP     = ?,              CC.INSTALLDATE   = ?,        \t\t\t\tCC.PURCHASEORDERNUMBER = ?   where CC.CONTRACTCUSTOMER_ID = ?  ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
      stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setDate(index++, contractCustomer.getInstallDate());
      stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
      stmt.setLong(index++, contractCustomer.getID());
      stmt.executeUpdate();
    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
      return;
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Selects links of the price list's contract that start before the price list end and run past
   * it. In other words, these links are still open when the price list ends.
   */
  public ArrayList<ContractCustomer> getAllContractCustomerForProcessing(long contractPriceListID) throws ServerArchipelException {
     Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      sqlStatement = "select cc.contractcustomer_id, " +
                     "       cc.customer_link_id, " +
                     "       cc.startdate, " + 
                     "       cc.enddate " +
                     "  from contractcustomer cc, contractpricelist cpl " +
                     " where cc.contract_id = cpl.contract_id " +
                     "   and cc.startdate < cpl.enddate " +
                     "   and cc.enddate > cpl.enddate " +
                     "   and cpl.contractpricelist_id = ? ";
                     
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractPriceListID);
      rs = stmt.executeQuery();
      ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
      while(rs.next()) {
        int index = 1;
        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
        cc.setCustomerID(rs.getLong(index++));
        cc.setStartDate(rs.getDate(index++));
        cc.setEndDate(rs.getDate(index++));
        contractCustomers.add(cc);
      }
      return contractCustomers;
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Finds contracts of the two categories bound below where a link of the customer overlaps the
   * given period. Passing -1 as contractID disables the exclusion of one contract.
   */
  public ArrayList<Contract> getAllActiveContractAs(long customerID, long ccStartDateLong, long ccEndDateLong, long contractID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    Date newStartDate = ABSDateUtils.fromLongToDate(ccStartDateLong);
    Date newEndDate = ABSDateUtils.fromLongToDate(ccEndDateLong);

    ArrayList<Contract> contracts = new ArrayList<Contract>(); 
    try {
      // The three OR branches match a link containing the new start, a link containing the new
      // end, or a link lying inside the new period. Together they cover every overlap with closed
      // bounds.
      sqlStatement = "select c.contract_id, c.customer_link_id, c.masteragreement_id, c.code, c.description, c.startdate, c.enddate " +
                     "  from contractcustomer cc, contract c " +
                     " where cc.customer_link_id = ? " +
                     "   and cc.contract_id = c.contract_id " +
                     "   and c.category in (?, ?) " +
                     "   and ((cc.startdate <= ? and ? <= cc.enddate) or " +
                     "       (cc.startdate <= ? and ? <= cc.enddate) or " +
                     "\t\t\t\t(cc.startdate <= ? and ? <= cc.enddate))" +
                     ((contractID != -1) ? "\t\tand (cc.contract_id <> ?)" : "");

      // Binds 9 parameters, or 10 when a contract is excluded. The order of the date pairs must
      // follow the OR branches.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 1);
      stmt.setDate(index++, newStartDate);
      stmt.setDate(index++, newStartDate);
      stmt.setDate(index++, newEndDate);
      stmt.setDate(index++, newEndDate);
      stmt.setDate(index++, newStartDate);
      stmt.setDate(index++, newEndDate);
      if (contractID != -1)
        stmt.setLong(index++, contractID);
      rs = stmt.executeQuery();
      while(rs.next()) {
        index = 1;
        Contract contract = new Contract(rs.getLong(index++));
        // Customer and master agreement ids are nullable. wasNull keeps a SQL NULL from turning
        // into an object with id 0.
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          contract.setCustomer(new Customer(id));
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          contract.setMasterAgreement(new MasterAgreement(id));
        }
        contract.setCode(rs.getString(index++));
        contract.setDescription(rs.getString(index++));
        contract.setStartDate(rs.getDate(index++));
        contract.setEndDate(rs.getDate(index++));
        contracts.add(contract);
      }
      return contracts;
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // On failure the contracts read so far are returned, possibly an empty list, instead of
      // null.
      return contracts;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }
}
