/*
 * Reads and writes rows of the CONTRACTPOCUSTOMER link table, which ties a contract purchase order
 * to a contract customer. Each row is addressed by the pair of purchase-order ID and
 * contract-customer ID. The constructor places SQL text in inherited fields, and create, store,
 * loadInfo and lockAndGetUpdateInfo bind parameters in the order that text expects. The other
 * public methods run their own statements for bulk date changes when a purchase order is replaced,
 * a contract is terminated or reactivated, or start dates move. Every method takes its connection
 * from Transaction.getConnection, hands only result sets and statements to DbUtils.close, and
 * sends failures to ExceptionHandlerServer.handle.
 */
package obvatia.dal.contract;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for ContractPOCustomer. On these objects getID holds the
 * CONTRACTPURCHASEORDER_ID column, and the row's own CONTRACTPOCUSTOMER_ID is never read back
 * here.
 */
@Repository
public class PDContractPOCustomer extends PersistenceDelegate<ContractPOCustomer> {

    /**
     * Fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields with SQL
     * text from the static builders below. If a builder's column or parameter order changes, the
     * binding in createOrStore, loadInfo or lockAndGetUpdateInfo must change with it.
     */
    public PDContractPOCustomer() {
        super();
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Builds a query from getSQLSelectAll and appends the caller's criteria to it. A
     * contractCustomerID condition is taken out of the criteria and appended as a literal. Each
     * row becomes a ContractPOCustomer whose purchase-order fields and ContractCustomer are then
     * filled by genericLoad.
     */
    @Override
    public ArrayList<ContractPOCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractPOCustomer> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            // The contractCustomerID condition is removed from the caller's SelectionCriteria
            // object, so the caller sees it gone after this call. Its value must be a Long,
            // because any other type fails the cast and goes to the exception handler.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("contractCustomerID");
            long contractCustomerID = -1;
            if (co != null) {
                contractCustomerID = (Long) co.getValue();
                sc.removeCondition(co);
            }
            // getSQLWhere runs after the removal, so the contract-customer condition is neither
            // rendered as a bind variable nor bound twice.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // Only positive IDs add the filter. An absent condition leaves the value at -1, and a
            // value of 0 behaves the same way, so no row is filtered out by contract customer.
            if (contractCustomerID > 0L) {
                sqlStatement = sqlStatement.concat(" AND CONTRACTCUSTOMER_ID = " + contractCustomerID);
            }

            // Each " AND " fragment can follow directly because the base query ends in "where
            // 0=0".
            stmt = con.prepareStatement(sqlStatement);

            // Variables are bound only when getSQLWhere produced a clause, since otherwise the
            // statement has no placeholders for the criteria.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size serves only as the initial capacity. A fetch size of 0 gives an empty
            // starting array, which still grows as rows are added.
            al = new ArrayList<ContractPOCustomer>(rs.getFetchSize());
            ContractPOCustomer contractpocustomer;

            while (rs.next()) {
                int index = 1;

                // Columns are read in the order getSQLSelectAll lists them: purchase-order ID,
                // contract-customer ID, start, end, system user, timestamp.
                contractpocustomer = new ContractPOCustomer(rs.getLong(index++));
                contractpocustomer.setContractCustomer(new ContractCustomer(rs.getLong(index++)));
                contractpocustomer.setStartDateContractPOCustomer(rs.getDate(index++));
                contractpocustomer.setEndDateContractPOCustomer(rs.getDate(index++));
                // genericLoad runs between two reads of the same result row. index keeps counting
                // from column 5, so SYSTEMUSER_ID and TIMESTAMP are still read from their correct
                // positions.
                this.genericLoad(contractpocustomer, ContractPurchaseOrder.class);

                contractpocustomer.setSystemUserID(rs.getLong(index++));
                contractpocustomer.setTimestamp(rs.getTimestamp(index++));
                // The ContractCustomer was created holding only its ID, and genericLoad fills in
                // its remaining fields for every row.
                this.genericLoad(contractpocustomer.getContractCustomer());
                al.add(contractpocustomer);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Expects stmt to carry a query shaped like LOAD, whose parameters 1 and 2 are the
     * purchase-order ID and the contract-customer ID. The matching row's columns are copied back
     * onto po.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ContractPOCustomer po) throws Exception {
        int index = 1;
        ContractPOCustomer contractpocustomer = po;
        ResultSet rs = null;
        try {
            // Parameter positions are fixed literals, while index counts result columns separately
            // from them.
            stmt.setLong(1, contractpocustomer.getID());
            stmt.setLong(2, contractpocustomer.getContractCustomer().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                contractpocustomer.setID(rs.getLong(index++));
                contractpocustomer.setContractCustomer(new ContractCustomer(rs.getLong(index++)));
                contractpocustomer.setStartDateContractPOCustomer(rs.getDate(index++));
                contractpocustomer.setEndDateContractPOCustomer(rs.getDate(index++));
                contractpocustomer.setSystemUserID(rs.getLong(index++));
                contractpocustomer.setTimestamp(rs.getTimestamp(index++));

            } else {
                // A missing row raises SQLException with vendor code 1403. store and
                // lockAndGetUpdateInfo in this class raise the same signal when their row is
                // missing.
                throw new SQLException("", "", 1403);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Fills a ContractPOCustomer that already holds both key IDs. It loads the purchase-order
     * fields, then the audit columns, then the contract customer, and finally that customer's
     * Customer and Contract.
     */
    @Override
    public void loadDetails(ContractPOCustomer po) throws ServerArchipelException {
        ContractPOCustomer contractpocustomer = po;
        this.genericLoad(contractpocustomer, ContractPurchaseOrder.class);
        this.loadPOUpdateInfo(contractpocustomer);
        // The contract customer must be loaded before the next two lines, because they read
        // getCustomerID and getContractID from it.
        this.genericLoad(contractpocustomer.getContractCustomer());

        // Fresh Customer and Contract objects holding only IDs replace any existing references,
        // and the genericLoad calls below fill them.
        contractpocustomer.getContractCustomer().setCustomer(new Customer(contractpocustomer.getContractCustomer().getCustomerID()));
        contractpocustomer.getContractCustomer().setContract(new Contract(contractpocustomer.getContractCustomer().getContractID()));

        genericLoad(contractpocustomer.getContractCustomer().getCustomer());
        genericLoad(contractpocustomer.getContractCustomer().getContract());
    }

    /**
     * Binds parameters for both CREATE and STORE. On create the keys come first: 1 purchase-order
     * ID, 2 contract-customer ID, 3 start, 4 end, 5 user, 6 timestamp. On store the keys come
     * last: 1 start, 2 end, 3 user, 4 timestamp, 5 purchase-order ID, 6 contract-customer ID.
     * These orders match the insert column list and the update's WHERE clause.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        int index = 1;
        ContractPOCustomer contractpocustomer = (ContractPOCustomer) po;

        if (createOperation) {
            stmt.setLong(index++, contractpocustomer.getID());
            stmt.setLong(index++, contractpocustomer.getContractCustomer().getID());
        }
        stmt.setDate(index++, contractpocustomer.getStartDateContractPOCustomer());
        stmt.setDate(index++, contractpocustomer.getEndDateContractPOCustomer());
        stmt.setLong(index++, sysUserID);
        // The audit timestamp is the server's current local time, not any value held on the
        // object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index++, contractpocustomer.getID());
            stmt.setLong(index++, contractpocustomer.getContractCustomer().getID());
        }

        int rows = stmt.executeUpdate();

        // Only an update that touches no rows is treated as a missing record. An insert's row
        // count is never checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        // Returns the purchase-order ID from the object, not the sequence value the insert
        // assigned to CONTRACTPOCUSTOMER_ID.
        return contractpocustomer.getID();
    }

    @Override
    public long create(PreparedStatement stmt, ContractPOCustomer po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ContractPOCustomer po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * The "where 0=0" condition is always true, so getCollection can add each filter with " AND "
     * without checking whether a WHERE clause already exists.
     */
    private static String getSQLSelectAll() {
        return " select CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP " + " from CONTRACTPOCUSTOMER " + " where 0=0";
    }

    /**
     * Selects the same columns in the same order as getSQLSelectAll, and loadInfo reads them by
     * position.
     */
    private static String getSQLSelectOneRecord() {
        return " select CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP " + " from CONTRACTPOCUSTOMER " + " where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?";
    }

    /**
     * CONTRACTPOCUSTOMER_ID takes its value from the sequence inside the SQL. The remaining six
     * columns must get one placeholder each from getParams, to match the six values createOrStore
     * binds on create.
     */
    private static String getSQLInsert() {
        return " insert into CONTRACTPOCUSTOMER " + " (CONTRACTPOCUSTOMER_ID, CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP )" + " values (seq_contractpocustomer.nextval, "
                + getParams(6) + ")";
    }

    /**
     * The key columns are updated only through the WHERE clause, so store cannot move a row to a
     * different purchase order or contract customer.
     */
    private static String getSQLUpdate() {
        return " update CONTRACTPOCUSTOMER " + " set " + " STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ? ";
    }

    /**
     * FOR UPDATE locks the selected row for the rest of the current transaction while the audit
     * columns are read.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ? for update ";
    }

    /**
     * Returns a light list for one purchase order. Only the key pair and the link's start date are
     * filled, and end date, user and timestamp stay unset. If the exception handler returns, the
     * result is null rather than a partial list.
     */
    public ArrayList<ContractPOCustomer> getContractPOCustomerForContractPurchaseOrderID(long contractPurchaseOrderID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractPOCustomer> contractPOCustomers = new ArrayList<ContractPOCustomer>();

        try {
            // The leading tab and the line-break spacing are plain whitespace inside the SQL text.
            String sqlStatement = "\tselect cpoc.contractpurchaseorder_id, cpoc.contractcustomer_id, cpoc.startdate " +
                    "   from contractpocustomer cpoc " +
                    "  where cpoc.contractpurchaseorder_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractPurchaseOrderID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                ContractPOCustomer cpoc = new ContractPOCustomer(rs.getLong(index++));
                cpoc.setContractCustomer(new ContractCustomer(rs.getLong(index++)));
                cpoc.setStartDateContractPOCustomer(rs.getDate(index++));
                contractPOCustomers.add(cpoc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractPOCustomers;
    }

    /**
     * Lists the customers linked to a purchase order. It joins to CUSTOMER through
     * CUSTOMER_LINK_ID, and the DTO's ID holds the CONTRACTCUSTOMER_ID. Unlike the method above, a
     * handled exception still returns the list built so far.
     */
    public ArrayList<DTOContractPurchaseOrderCustomer> getContractPOCustomerDTOsForContractPurchaseOrderID(long contractPurchaseOrderID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOContractPurchaseOrderCustomer> contractPOCustomers = new ArrayList<DTOContractPurchaseOrderCustomer>();

        try {
            String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME " +
                    "  from CONTRACTPOCUSTOMER CPOC " +
                    "  join CONTRACTCUSTOMER CC " +
                    "    on CC.CONTRACTCUSTOMER_ID = CPOC.CONTRACTCUSTOMER_ID " +
                    "  join CUSTOMER C " +
                    "    on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
                    " where CPOC.CONTRACTPURCHASEORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractPurchaseOrderID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                DTOContractPurchaseOrderCustomer cpoc = new DTOContractPurchaseOrderCustomer(rs.getLong(index++));
                cpoc.setCustomerNumber(rs.getLong(index++));
                cpoc.setCustomerName(rs.getString(index++));
                contractPOCustomers.add(cpoc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractPOCustomers;
    }

    /**
     * Returns the link dates for the given customers under one purchase order. Here the DTO's ID
     * holds CUSTOMER_LINK_ID, the customer's ID, and not the contract-customer ID used by the
     * other DTO query.
     */
    public List<DTOContractPurchaseOrderCustomer> getContractPOCustomerDTOsForGivenCustomers(long contractPurchaseOrderID, List<Long> customerIDs)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOContractPurchaseOrderCustomer> contractPOCustomers = new ArrayList<DTOContractPurchaseOrderCustomer>();

        try {
            // addMarksInSQLStatement must give one placeholder per element of customerIDs, because
            // the loop below binds exactly that many values after the purchase-order ID.
            String sqlStatement = "select CC.CUSTOMER_LINK_ID, " +
                    "\t\t\t\tCPOC.STARTDATE, " +
                    "\t\t\t\tCPOC.ENDDATE " +
                    "  from CONTRACTPOCUSTOMER CPOC " +
                    "  join CONTRACTCUSTOMER CC " +
                    "    on CC.CONTRACTCUSTOMER_ID = CPOC.CONTRACTCUSTOMER_ID " +
                    " where CPOC.CONTRACTPURCHASEORDER_ID = ? " +
                    "   and CC.CUSTOMER_LINK_ID in " + addMarksInSQLStatement(customerIDs.size());

            stmt = con.prepareStatement(sqlStatement);

            // Parameter 1 is the purchase-order ID and the customer IDs follow in list order. For
            // three IDs the customer values go to parameters 2 to 4. A null element fails when it
            // is unboxed and goes to the exception handler.
            int index = 1;
            stmt.setLong(index++, contractPurchaseOrderID);

            for (Long id : customerIDs) {
                stmt.setLong(index++, id);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                // index is reused here for result columns and reset to 1 for each row.
                index = 1;
                DTOContractPurchaseOrderCustomer cpoc = new DTOContractPurchaseOrderCustomer(rs.getLong(index++));
                cpoc.setStartDate(rs.getDate(index++));
                cpoc.setEndDate(rs.getDate(index++));
                contractPOCustomers.add(cpoc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractPOCustomers;
    }

    /**
     * Sets the end date to the termination date (or to the start date, if the termination date lies before it)
     * when the current end date is on or after the termination date.
     */
    public void updateContractPOCustomerForTerminatedContract(ContractPOCustomer contractPOCustomer, long contractTerminationDateLong)
            throws ServerArchipelException {
        // Only rows whose stored end date is on or after the termination date change. The
        // replacement value is chosen in Java from the object's start date, not from the row's
        // stored start. SYSTEMUSER_ID and TIMESTAMP are left as they were.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            Date terminationDate = ABSDateUtils.fromLongToDate(contractTerminationDateLong);
            String sqlStatement = " update contractpocustomer cpoc " +
                    "   set cpoc.enddate = ? " +
                    " where cpoc.contractpurchaseorder_id = ? and cpoc.contractcustomer_id = ? " +
                    "   and cpoc.enddate >= ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // If the termination date falls ten days before the object's start date, the
            // comparison is negative and the start date is written, so the link never ends before
            // it begins.
            stmt.setDate(index++, ABSDateUtils.compareSQLDates(terminationDate, contractPOCustomer.getStartDateContractPOCustomer()) >= 0 ? terminationDate :
                    contractPOCustomer.getStartDateContractPOCustomer());
            stmt.setLong(index++, contractPOCustomer.getID());
            stmt.setLong(index++, contractPOCustomer.getContractCustomer().getID());
            stmt.setDate(index++, terminationDate);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Moves contract customers from an old purchase order to a new one. The order of the two steps
     * matters. The update's EXISTS clause needs rows under the new purchase order, which the
     * insert creates. The insert also needs the old end dates still later than the new start date,
     * before the update lowers them.
     */
    public void replacePurchaseOrder(long oldContractPurchaseOrderID, ContractPurchaseOrder newContractPurchaseOrder) throws ServerArchipelException {
        insertNewPurchaseOrder(oldContractPurchaseOrderID, newContractPurchaseOrder);
        updateEndDateForOldPurchaseOrder(oldContractPurchaseOrderID, newContractPurchaseOrder);
    }

    /**
     * Copies each contract customer of the old purchase order whose link ends after the new start
     * date into a new row under contractPurchaseOrder. The start date is the later of the new
     * start and the old row's start, and the end date is the new expiration date. NOT EXISTS skips
     * customers already linked to the new purchase order, so a repeated call adds no duplicates.
     */
    public void insertNewPurchaseOrder(long oldContractPurchaseOrderID, ContractPurchaseOrder contractPurchaseOrder) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "\tinsert into contractpocustomer " +
                    " \t(contractpocustomer_id, contractpurchaseorder_id, contractcustomer_id, startdate, enddate, systemuser_id, timestamp) " +
                    "\tselect seq_contractpocustomer.nextval, ?, cpo.contractcustomer_id, " +
                    " case " +
                    " \twhen ? < cpo.startdate then " + //new.startdate
                    " \t\tcpo.startdate " +
                    " \telse " +
                    " \t\t? " + //new.startdate
                    " end, ?, ?, ? " +
                    " \t from contractpocustomer cpo " +
                    "\t\twhere cpo.contractpurchaseorder_id = ? " +
                    "\t\t\tand cpo.enddate > ? " + //new.startdate
                    "\t\t\tand not exists " +
                    "\t\t\t\t\t\t(select 1 " +
                    "\t\t\t\t\t\t\t\tfrom contractpocustomer cpx " +
                    "\t\t\t\t\t\t\t\twhere cpx.contractpurchaseorder_id= ? " +
                    "\t\t\t\t\t\t\t\t\tand cpx.contractcustomer_id = cpo.contractcustomer_id) ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Bind order: 1 new purchase-order ID, 2 and 3 the new start for the CASE, 4
            // expiration date, 5 session user, 6 timestamp, 7 old purchase-order ID, 8 the new
            // start for the end-date filter, 9 new purchase-order ID for NOT EXISTS.
            stmt.setLong(index++, contractPurchaseOrder.getID());
            stmt.setDate(index++, contractPurchaseOrder.getStartDate());
            stmt.setDate(index++, contractPurchaseOrder.getStartDate());
            stmt.setDate(index++, contractPurchaseOrder.getExpirationDate());
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, oldContractPurchaseOrderID);
            stmt.setDate(index++, contractPurchaseOrder.getStartDate());
            stmt.setLong(index++, contractPurchaseOrder.getID());

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Ends the old purchase order's links that run past the new start date. Each end date becomes
     * the later of the new start and the row's own start. The EXISTS clause is not tied to a
     * customer, so it only requires that the new purchase order has at least one row.
     */
    public void updateEndDateForOldPurchaseOrder(long oldContractPurchaseOrderID, ContractPurchaseOrder newContractPurchaseOrder)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Take a new start date five days later than one old row's start: that row ends on the
            // new start. If the old row starts five days after the new start, its end date drops
            // to its own start date.
            String sqlStatement = " update contractpocustomer cpo " +
                    " \t\tset cpo.enddate = case " +
                    " \t\t\t\twhen ? < cpo.startdate then " + //new.startdate
                    "\t\t\t\t\tcpo.startdate " +
                    "\t\t\t\telse " +
                    "\t\t\t\t\t? " + //new.startdate
                    "\t\t\t\tend, systemuser_id = ?, timestamp = ? " +
                    " where cpo.contractpurchaseorder_id = ? " + //old po id
                    " \tand cpo.enddate > ? " + //new.startdate
                    " \tand exists (select 1 " +
                    "\t\t\t\t\t\t\tfrom contractpocustomer cpx " +
                    " \t\t\t\t\t\t\twhere cpx.contractpurchaseorder_id = ?) "; //new po id

            stmt = con.prepareStatement(sqlStatement);

            // Bind order: 1 and 2 the new start for the CASE, 3 session user, 4 timestamp, 5 old
            // purchase-order ID, 6 the new start for the filter, 7 new purchase-order ID for
            // EXISTS.
            int index = 1;
            stmt.setDate(index++, newContractPurchaseOrder.getStartDate());
            stmt.setDate(index++, newContractPurchaseOrder.getStartDate());
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, oldContractPurchaseOrderID);
            stmt.setDate(index++, newContractPurchaseOrder.getStartDate());
            stmt.setLong(index++, newContractPurchaseOrder.getID());

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Locks the row with LOCK_AND_GET_UPD_INFO and returns its SYSTEMUSER_ID and TIMESTAMP as a
     * POUpdateInfo. It returns null only when an exception was handled without being rethrown.
     */
    @Override
    public POUpdateInfo lockAndGetUpdateInfo(ContractPOCustomer obj) throws ServerArchipelException {
        // This check runs before any connection is taken, so a missing statement text fails
        // without touching the database.
        if (LOCK_AND_GET_UPD_INFO == null) {
            throw new ServerArchipelException(
                    "Stored procedure LOCK_AND_GET_UPD_INFO not specified in "
                            + this.getClass().getName(), "");
        }
        ContractPOCustomer contractPOCustomer = obj;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
            stmt.setLong(1, contractPOCustomer.getID());
            stmt.setLong(2, contractPOCustomer.getContractCustomer().getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                return new POUpdateInfo(rs.getLong(1),
                        rs.getTimestamp(2));
            } else {
                // This exception is thrown inside the try block, so the catch below passes it to
                // ExceptionHandlerServer like any other failure.
                throw new SQLException("", "", 1403);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Copies the audit columns of one link onto the object without locking the row. Both key IDs
     * must already be set.
     */
    public void loadPOUpdateInfo(ContractPOCustomer contractPOCustomer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CPOC.SYSTEMUSER_ID, " +
                    " \t\t\tCPOC.TIMESTAMP " +
                    "  from CONTRACTPOCUSTOMER CPOC " +
                    " where CPOC.CONTRACTPURCHASEORDER_ID = ? " +
                    "   and CPOC.CONTRACTCUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractPOCustomer.getID());
            stmt.setLong(2, contractPOCustomer.getContractCustomer().getID());
            rs = stmt.executeQuery();

            // A missing row leaves the object's user and timestamp unchanged and signals nothing.
            if (rs.next()) {
                contractPOCustomer.setSystemUserID(rs.getLong(1));
                contractPOCustomer.setTimestamp(rs.getTimestamp(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists every purchase order linked to one contract customer. Header fields come from
     * CONTRACTPURCHASEORDER, and audit and link dates come from CONTRACTPOCUSTOMER. The
     * ContractCustomer reference is not set on these objects. A handled exception returns null.
     */
    public ArrayList<ContractPOCustomer> getContractPurchaseOrdersForContractCustomerID(long contractCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractPOCustomer> contractPurchaseOrders = new ArrayList<ContractPOCustomer>();
        try {
            // Both tables have a STARTDATE column. The purchase order's start feeds setStartDate,
            // and the link's start feeds setStartDateContractPOCustomer, in column positions 2 and
            // 8.
            String sqlStatement = "select CPO.CONTRACTPURCHASEORDER_ID, " +
                    "       CPO.STARTDATE, " +
                    "       CPO.PURCHASEORDERNUMBER, " +
                    "       CPO.EXPIRATIONDATE, " +
                    "       CPO.INVOICEDAMOUNT, " +
                    "       CPOC.SYSTEMUSER_ID, " +
                    "       CPOC.TIMESTAMP, " +
                    "       CPOC.STARTDATE, " +
                    "       CPOC.ENDDATE " +
                    "  from CONTRACTPOCUSTOMER CPOC, CONTRACTPURCHASEORDER CPO " +
                    " where CPOC.CONTRACTPURCHASEORDER_ID = CPO.CONTRACTPURCHASEORDER_ID " +
                    "   and CPOC.CONTRACTCUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contractCustomerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // idx counts result columns, kept separate from index, which counted bind
                // parameters.
                int idx = 1;
                ContractPOCustomer cpo = new ContractPOCustomer(rs.getLong(idx++));
                cpo.setStartDate(rs.getDate(idx++));
                cpo.setPurchaseOrderNumber(rs.getString(idx++));
                cpo.setExpirationDate(rs.getDate(idx++));
                cpo.setInvoicedAmount(rs.getDouble(idx++));
                cpo.setSystemUserID(rs.getLong(idx++));
                cpo.setTimestamp(rs.getTimestamp(idx++));
                cpo.setStartDateContractPOCustomer(rs.getDate(idx++));
                cpo.setEndDateContractPOCustomer(rs.getDate(idx++));
                contractPurchaseOrders.add(cpo);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return contractPurchaseOrders;
    }

    /**
     * Deletes one link by its key pair using the same SQL as REMOVE. The row count is not checked,
     * so deleting a missing row reports no error.
     */
    public void removeContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = getSQLDelete();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contractPurchaseOrderID);
            stmt.setLong(index++, contractCustomerID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes the ContractPOCustomer rows with the given ContractPurchaseOrderID and ContractCustomerID
     * whose end date is on or after the given date.
     */
    public void removeCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(long contractPurchaseOrderID,
                                                                                long contractCustomerID,
                                                                                long endDateLong) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "delete from contractpocustomer cpoc " +
                    " where cpoc.contractpurchaseorder_id = ? " +
                    "   and cpoc.contractcustomer_id = ? " +
                    "   and cpoc.enddate >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // The long value is turned into a java.sql.Date by ABSDateUtils. Links ending before
            // that date are kept.
            stmt.setLong(index++, contractPurchaseOrderID);
            stmt.setLong(index++, contractCustomerID);
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updates all ContractPOCustomer rows with the given ContractPurchaseOrderID and ContractCustomerID
     * and an end date on or after the given date, setting the end date to that date
     * (or to the start date, if the given date lies before it).
     */
    public void updateCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(long contractPurchaseOrderID,
                                                                                long contractCustomerID,
                                                                                long endDateLong) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // The CASE runs in SQL against each row's stored start, unlike
            // updateContractPOCustomerForTerminatedContract, which picks its value in Java. This
            // method also stamps the session user and the current time.
            String sqlStatement = "update contractpocustomer cpoc " +
                    "   set cpoc.enddate = case " +
                    "                        when ? < cpoc.startdate then " + //END_DATE
                    "                         cpoc.startdate " +
                    "                        else " +
                    "                         ? " + //END_DATE
                    "                      end, " +
                    "       cpoc.systemuser_id = ?, " +
                    "       cpoc.timestamp     = ? " +
                    " where cpoc.contractpurchaseorder_id = ? " +
                    "   and cpoc.contractcustomer_id = ? " +
                    "   and cpoc.enddate >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Bind order: 1 and 2 the date for the CASE, 3 user, 4 timestamp, 5 purchase-order ID,
            // 6 contract-customer ID, 7 the date for the end-date filter.
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, contractPurchaseOrderID);
            stmt.setLong(index++, contractCustomerID);
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updates End Date of all ContractPOCustomer records under provided Contract
     * with provided new End Date
     *
     * @param contract
     * @param newContractEndDate
     * @throws ServerArchipelException
     */
    public void updateContractPOCustomersForReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException {
        // Sets the same end date on every link of every contract customer of the contract, across
        // all purchase orders. It has no start-date clamp and no check on the current end date.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // @formatter:off
            String sqlStatement = "update CONTRACTPOCUSTOMER CPOC\r\n" +
                    "   set CPOC.ENDDATE = ?, \r\n" +
                    "   CPOC.SYSTEMUSER_ID = ?, \r\n" +
                    "   CPOC.TIMESTAMP = ?\r\n" +
                    " where CPOC.CONTRACTCUSTOMER_ID in\r\n" +
                    "       (select CC.CONTRACTCUSTOMER_ID\r\n" +
                    "          from CONTRACTCUSTOMER CC\r\n" +
                    "         where CC.CONTRACT_ID = ?)\r\n";
            // @formatter:on
            stmt = con.prepareStatement(sqlStatement);
            // Only SQLException is caught in this method. Other exceptions, for example from
            // getSession, propagate to the caller unhandled.
            int index = 1;
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(newContractEndDate));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            // The last parameter, position 4, does not advance index.
            stmt.setLong(index, contract.getID());

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * updates ContractPOCustomer row with given values
     *
     * @param contractPurchaseOrderID
     * @param dtoContractPOCustomer
     * @throws ServerArchipelException
     */
    public void updateContractPOCustomerStartDateAndEndDate(long contractPurchaseOrderID,
                                                            DTOContractPurchaseOrderCustomer dtoContractPOCustomer) throws ServerArchipelException {
        // The DTO's ID is bound as CONTRACTCUSTOMER_ID, so the caller must pass a DTO that carries
        // a contract-customer ID. DTOs built by
        // getContractPOCustomerDTOsForContractPurchaseOrderID do, while those from
        // getContractPOCustomerDTOsForGivenCustomers carry a customer ID instead. An unmatched key
        // updates nothing and reports no error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // @formatter:off
            String sqlStatement =
                "update CONTRACTPOCUSTOMER CPOC\n" +
                "   set CPOC.STARTDATE     = ?,\n" +
                "       CPOC.ENDDATE       = ?,\n" +
                "       CPOC.SYSTEMUSER_ID = ?,\n" +
                "       CPOC.TIMESTAMP     = ?\n" +
                " where CPOC.CONTRACTPURCHASEORDER_ID = ?\n" +
                "   and CPOC.CONTRACTCUSTOMER_ID = ?";
            // @formatter:on
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, dtoContractPOCustomer.getStartDate());
            stmt.setDate(index++, dtoContractPOCustomer.getEndDate());
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, contractPurchaseOrderID);
            stmt.setLong(index, dtoContractPOCustomer.getID());

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updates Start Date of all ContractPOCustomer records under provided
     * ContractCustomer to provided new Start Date
     *
     * @param contractCustomer
     * @param newStartDate
     * @param oldStartDate
     * @throws ServerArchipelException
     */
    public void updateContractPOCustomersStartDate(ContractCustomer contractCustomer, Date newStartDate, Date oldStartDate) throws ServerArchipelException {
        // Only links whose start date exactly equals oldStartDate move to newStartDate. Links of
        // this contract customer that start on any other date, such as ones clamped later by a
        // purchase-order replacement, are left unchanged. Only SQLException is caught here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // @formatter:off
            String sqlStatement = "update CONTRACTPOCUSTOMER CPOC\r\n" +
                    "   set CPOC.STARTDATE = ?, \r\n" +
                    "   CPOC.SYSTEMUSER_ID = ?, \r\n" +
                    "   CPOC.TIMESTAMP = ?\r\n" +
                    " where CPOC.CONTRACTCUSTOMER_ID = ?\r\n" +
                    "  and CPOC.STARTDATE = ?\r\n";
            // @formatter:on
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, newStartDate);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, contractCustomer.getID());
            stmt.setDate(index++, oldStartDate);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
