package obvatia.dal.contract;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer> {

public ContractCustomer getActiveContractCustomer(long customerID, Date dateActive) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ContractCustomer cc = null;
    String ccPurchaseOrderNumber = null;
    Contract c = null;
    try
    {
        String sqlStatement;
        if (!hasContractPO())
            sqlStatement = getSqlStatementNoModule();
        else
            sqlStatement = getSqlStatementForContractPOModule();

        
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customerID);
        stmt.setDate(2, dateActive);
        stmt.setDate(3, dateActive);
        if (hasContractPO())
        {
            //extra date parameters for the contract PO customer period
            stmt.setDate(4, dateActive);
            stmt.setDate(5, dateActive);
        }
        
        rs = stmt.executeQuery();
        // Only the first row is used; both queries order by CC.STARTDATE desc, so the most
        // recently started link wins.
        if ((rs.next()))
        {
            // Column order follows the select list: link id, contract id, purchase order,
            // expiration date, then id and name for sales employee and for account manager.
            int index = 1;
            cc = new ContractCustomer(rs.getLong(index++));
            long id = rs.getLong(index++);
            cc.setContractID(id);
            c = new Contract(id);
            // Start, end, code and purchase order type come from the loaded contract, not from
            // this result row.
            genericLoadInfo(c);
            ccPurchaseOrderNumber = rs.getString(index++);
            cc.setExpirationDate(rs.getDate(index++));
            cc.setStartDate(c.getStartDate());
            cc.setEndDate(c.getEndDate());
            cc.setCode(c.getCode());
            cc.setPurchaseOrderType(c.getPurchaseOrderType());
            id = rs.getLong(index++);
            // wasNull reflects the last getLong, so it must be checked right after reading the
            // employee id; a null id read as 0 would otherwise become an Employee(0).
            if (!rs.wasNull())
            {
                cc.setSalesEmployee(new Employee(id));
                cc.getSalesEmployee().setName(rs.getString(index++));
            }
            else
            {
                cc.setSalesEmployee(null);
                // The name column still has to be skipped so that index points at the account
                // manager id that follows.
                index++;    //skip the name column
            }
            id = rs.getLong(index++);
            if (!rs.wasNull())
            {
                cc.setAccountManager(new Employee(id));
                cc.getAccountManager().setName(rs.getString(index++));
            }
            else
                cc.setAccountManager(null);

        }
        else
        {
            // The first result set is closed here because rs and stmt are reused for the fallback
            // query; the finally block only closes the last pair.
            DbUtils.close(rs, stmt);
            //no active contract: fall back to the latest ended contract that extends automatically
            sqlStatement = " select CC.CONTRACTCUSTOMER_ID,\r\n" + 
            		"       CC.CONTRACT_ID, CC.PURCHASEORDERNUMBER" + 
            		"  from CONTRACT C\r\n" + 
            		"  join CONTRACTCUSTOMER CC\r\n" + 
            		"    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
            		" where CC.CUSTOMER_LINK_ID = ?\r\n" + 
            		"   and CC.ENDDATE <= ?\r\n" + 
            		"   and C.AUTEXTENSIONPERIOD > 0\r\n" + 
            		" order by CC.STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, dateActive);
            rs = stmt.executeQuery();
            // The fallback row carries no expiration date, employees or purchase order type; those
            // fields stay unset on the returned link.
            if (rs.next())
            {
                int index = 1;
                cc = new ContractCustomer(rs.getLong(index++));
                long id = rs.getLong(index++);
                cc.setContractID(id);
                c = new Contract(id);
                genericLoadInfo(c);
                ccPurchaseOrderNumber = rs.getString(index++);
                cc.setStartDate(c.getStartDate());
                cc.setEndDate(c.getEndDate());
                cc.setCode(c.getCode());
            }
        }

        // c is non-null only when a row was found in either query. A second matching row means the
        // customer has several candidate links, so no single purchase order is chosen.
        if (c != null)
        	if (rs.next())
        		cc.setPurchaseOrder("Multiple");
        	else
        		setPurchaseOrderForContractCustomer(cc, ccPurchaseOrderNumber, c.getPurchaseOrder());
        
    }
    catch (Exception e)
    {
        // Any failure is passed to the handler and null is returned, the same as when no contract
        // matches.
        ExceptionHandlerServer.handle(e);
        return null;
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return cc;
}

private String getSqlStatementNoModule()
{
	// Parameters: 1 is the customer, 2 and 3 the date. Active means started on or before the date
	// and ending strictly after it, so a link ending on the date is not active.
	return  " select CC.CONTRACTCUSTOMER_ID,"  + 
			"                CC.CONTRACT_ID, \t\t\t\t\t\t\t\t"  + 
			"CC.PURCHASEORDERNUMBER,"  + 
			"                CC.EXPIRATIONDATE,"  + 
			"                E1.EMPLOYEE_ID,"  + 
			"                E1.NAME,"  + 
			"                E2.EMPLOYEE_ID,"  + 
			"                E2.NAME"  + 
			"           from CONTRACT C"  + 
			"           join CONTRACTCUSTOMER CC"  + 
			"             on CC.CONTRACT_ID = C.CONTRACT_ID"  + 
			"           left outer join EMPLOYEE E1"  + 
			"             on C.SALESEMPLOYEE_ID = E1.EMPLOYEE_ID"  + 
			"           left outer join EMPLOYEE E2"  + 
			"             on C.ACCOUNTMANAGER_ID = E2.EMPLOYEE_ID"  + 
			"          where CC.CUSTOMER_LINK_ID = ?"  + 
			"            and CC.STARTDATE <= ?"  + 
			"            and CC.ENDDATE > ?"  + 
			"          order by CC.STARTDATE desc";
}

private String getSqlStatementForContractPOModule()
{
	// Parameters: 1 is the customer, 2 to 5 the date. This select has five placeholders, two more
	// than the plain query, which is why the caller binds 4 and 5 only when hasContractPO() is
	// true.
	return "select CC.CONTRACTCUSTOMER_ID,\r\n" + 
			"       CC.CONTRACT_ID,\r\n" + 
			"       case\r\n" + 
			"         when C.PURCHASEORDERTYPE = 5 then\r\n" + 
			"          CC.PURCHASEORDERNUMBER\r\n" + 
			"         else\r\n" + 
			"          CPO.PURCHASEORDERNUMBER\r\n" + 
			"       end PURCHASEORDER,\r\n" + 
			"       CC.EXPIRATIONDATE,\r\n" + 
			"       E1.EMPLOYEE_ID,\r\n" + 
			"       E1.NAME,\r\n" + 
			"       E2.EMPLOYEE_ID,\r\n" + 
			"       E2.NAME\r\n" + 
			"  from CONTRACT C\r\n" + 
			"  join CONTRACTCUSTOMER CC\r\n" + 
			"    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
			"  left outer join CONTRACTPOCUSTOMER CPC\r\n" + 
			"    on CPC.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" + 
			"  left outer join CONTRACTPURCHASEORDER CPO\r\n" + 
			"    on CPO.CONTRACTPURCHASEORDER_ID = CPC.CONTRACTPURCHASEORDER_ID\r\n" + 
			"  left outer join EMPLOYEE E1\r\n" + 
			"    on C.SALESEMPLOYEE_ID = E1.EMPLOYEE_ID\r\n" + 
			"  left outer join EMPLOYEE E2\r\n" + 
			"    on C.ACCOUNTMANAGER_ID = E2.EMPLOYEE_ID\r\n" + 
			" where CC.CUSTOMER_LINK_ID = ?\r\n" + 
			"   and ((CPC.STARTDATE <= ? and CPC.ENDDATE > ?) or\r\n" + 
			"       (CPC.STARTDATE is null and CPC.ENDDATE is null))\r\n" + 
			"   and CC.STARTDATE <= ?\r\n" + 
			"   and CC.ENDDATE > ?\r\n" + 
			"   and C.CATEGORY = 3\r\n" +
			" order by CC.STARTDATE desc";
}

/**
 * A null or blank (whitespace-only) link PO falls back to the contract PO, which may itself be
 * null.
 */
private void setPurchaseOrderForContractCustomer(ContractCustomer cc, String ccPurchaseOrderNumber, String contractPurchaseOrder)
{
	//de PO van de customer heeft prioriteit t.o.v. die van de contract
	if (ccPurchaseOrderNumber != null && !ccPurchaseOrderNumber.isBlank())
		cc.setPurchaseOrder(ccPurchaseOrderNumber);
	else
		cc.setPurchaseOrder(contractPurchaseOrder);
}

/**
 * Only entries with a null timestamp are inserted; rows that already have a timestamp are skipped,
 * not updated. Every inserted row gets the same sysDate.
 */
public void storeContractCustomer(long customerID, ArrayList contractCust ) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Iterator it;
    Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
    try
    {
        // One prepared CREATE statement is reused for every inserted row; parameters 1 to 14 are
        // rebound each time.
        stmt = con.prepareStatement(CREATE);

        it = contractCust.iterator();
        while (it.hasNext())
        {
            ContractCustomer contractCustomer = (ContractCustomer) it.next();
            if (contractCustomer.getTimestamp() == null) //nieuw contract op customer
            {
                long id = 0;
                try {
                    // The new id is written back into the object before the insert, so the caller
                    // sees the id it was stored under.
                    id = getTableNextID(con, "CONTRACTCUSTOMER");
                } catch (Exception ex) {
                    DbUtils.close(stmt);
                    // The statement is closed here, and again in finally, before the failure is
                    // rethrown as an SQLException for the outer handler.
                    throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
                }
                contractCustomer.setID(id);

                stmt.setLong(1, contractCustomer.getID());
                stmt.setLong(2, contractCustomer.getContractID());
                stmt.setLong(3, contractCustomer.getCustomerID());
                stmt.setDate(4, contractCustomer.getStartDateCustomerContract());
                stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
                stmt.setLong(6, getSysUserID());
                stmt.setTimestamp(7, sysDate);
                stmt.setString(8, contractCustomer.getPurchaseOrderNumber());
                stmt.setInt(9, contractCustomer.getPOValue());
                stmt.setDate(10, contractCustomer.getExpirationDate());
                stmt.setDate(11, contractCustomer.getPOStartDate());
                stmt.setDate(12, contractCustomer.getInstallDate());
                // Boolean flags are stored as "Y"/"N" text.
                stmt.setString(13, contractCustomer.isWearerQtyControl() ? "Y" : "N");
                stmt.setString(14, contractCustomer.isCplQtyControl() ? "Y" : "N");
                stmt.execute();
            }

        }
    }
    catch (SQLException sqle)
    {
        // Errors are handled here and not rethrown; rows inserted before the failure are not
        // rolled back by this method.
        ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

private static String getSQLSelectAll()
{
    return  "select cc.contractcustomer_id, c.contract_id, cc.customer_link_id,                                          \n" +
            "            \tc.code, c.description, cc.startdate, cc.enddate, coalesce(customer.name, c.owner),                    \n" +
            "            \tcoalesce(cp.name, c.contactpersonname), cc.systemuser_id, cc.timestamp, c.signdate,                   \n" +
            "            \tc.startdate, c.enddate, c.terminationdate, c.duration, c.termofnotice, c.autextensionperiod,          \n" +
            "             c.purchaseorder, ct.code, ct.description,                                             \n" +
            "             customer.customernumber, customer.name, c.accountmanager_id, em.name, customer.masteraccountrelation, \n" +
            "             customer.masteraccount, customer.masteraccount_id, c2.customernumber,                                 \n" +
            "             bu.description, bu.code,               \n" +
            "             addr.street, addr.Zipcode, addr.City,  \n" +
            "             cc.purchaseordernumber,                \n" +
            "             cc.purchaseordervalue,                 \n" +
            "             cc.expirationdate,                     \n" +
            "             cc.postartdate,                        \n" +
            "             cc.installdate,                        \n" +
            "             cc.wearerqtycontrol,                  \n" +
            "             cc.cplqtycontrol,               \t\t\t \n" +
            "             cb.code,                               \n" +
            "             cb.description,                         \n" +
            "             cq.code,                               \n" +
            "             cq.description,             ccgl.contractcustomer_id                \n" +
            "           from contract c                          \n" +
            "             join contractcustomer cc on c.contract_id = cc.contract_id                                       \n" +
            "             left outer join customer on cc.customer_link_id = customer.customer_id \t                         \n" +
            " \t\t\t\t\t\tleft outer join contractcustomerbrand ccb on ccb.contractcustomer_id = cc.contractcustomer_id    \n" +
            "             left outer join contractbrand cb on cb.contractbrand_id = ccb.contractbrand_id                   \n" +
            " \t\t\t\t\t\tleft outer join contractcustomerqmgroup ccq on ccq.contractcustomer_id = cc.contractcustomer_id    \n" +
            "             left outer join contractqmgroup cq on cq.CONTRACTQMGROUP_ID = ccq.CONTRACTQMGROUP_ID               \n" +
            "             left outer join contactperson cp on c.contactperson_id = cp.contactperson_id                     \n" +
            "             left outer join employee em on c.accountmanager_id = em.employee_id                              \n" +
            "             left outer join customer c2 on customer.masteraccount_id = c2.customer_id                        \n" +
            "             left outer join businessunit bu on customer.defaultbusinessunit_id = bu.businessunit_id          \n" +
            "             left outer join address addr on customer.visitaddress_id = addr.address_id " +
            "            left outer join contractcustomergainloss ccgl on ccgl.contractcustomer_id = cc.contractcustomer_id,  \n" +
            "           contracttype ct  \n" +
            "           where            \n" +
            "            \tc.contracttype_id = ct.contracttype_id ";


}

public void putEndDateOnCustPriceLists(ContractCustomer contractCustomer, boolean putEndDate) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlStatement = null;
    try
    {
        // Price lists are closed only if they are still open after the customer's end date
        // (dateinactive > end date), and only for price lists that belong to this contract.
        sqlStatement = "update pricelistpercustomer " +
        "   set dateinactive = ?, systemuser_id = ?, timestamp =? where customer_id = ? and dateinactive > ? " +
        "  and exists (select cp.generalpricelist_id " +
        "                  from contractpricelist cp, contractcustomer cc, generalpricelist gpl " +
        "                     where cp.contract_id = cc.contract_id" +
        "                            and cc.contract_id = ?" +
        "                            and cc.customer_link_id = pricelistpercustomer.customer_id" +
        "                            and cp.generalpricelist_id = pricelistpercustomer.generalpricelist_id" +
        "                            and gpl.generalpricelist_id = cp.generalpricelist_id ";

        // With putEndDate true, usage 0 price lists are closed as well as usage 1; otherwise only
        // usage 1 price lists are closed.
        if (putEndDate)
            sqlStatement += "and (gpl.usage = 1 or gpl.usage = 0)";
        else
            sqlStatement += "and gpl.usage = 1 ";

        sqlStatement += " ) ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
        stmt.setLong(2, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()) );
        stmt.setLong(4, contractCustomer.getCustomerID());
        stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
        stmt.setLong(6, contractCustomer.getContractID());
        stmt.executeUpdate();
        stmt.close();

        //also put enddate on contract customer
        sqlStatement = "update contractcustomer c " +
                " set c.enddate = ?, systemuser_id = ?, timestamp = ? " +
                " where c.contractcustomer_id = ? ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
        stmt.setLong(2, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()) );
        stmt.setLong(4, contractCustomer.getID());
        stmt.executeUpdate();
        stmt.close();
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

/**
 * Loads collection of contracts which are active/inactive
 */
public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList contracts = null;
    try
    {
        String sqlStatement =
           "select contract_id, code, description, owner, startdate, enddate, terminationdate from ";

        // For select 2 and 3 the base table is replaced by a derived table aliased "contract", so
        // the shared WHERE clause below works on either source.
        if (select == 2 || select == 3) {    //contracts without a customer or whose customer has masteraccount <> 2
            sqlStatement += " ( select contract_id, " +
                            "      code, description, " +
                            "       coalesce(customer.Name, Contract.owner) owner, " +
                            "       startdate, enddate, terminationdate\n" +
                            "  from contract " +
                            "  left outer join customer on contract.customer_link_id = customer.customer_id" +
                            " where nvl(contract.customer_link_id, 0) = 0 " +
                            "    or (customer.customer_id is not null and customer.masteraccount <> 2) " +
                            "  )";
        }
        // A contract qualifies if its termination date equals the max date, or if it terminates
        // after today. Contracts already linked to custID are always excluded.
        sqlStatement +=
            "contract where (contract.terminationdate = ? or " +
            "       (contract.terminationdate != ? and contract.terminationdate > ?)) and " +
            "     not exists (select 1 from contractcustomer cc where cc.customer_link_id = ? and cc.contract_id = contract.contract_id)  ";

        // Branches 1 and 3 add the same subquery and each needs one more customer id; select 2
        // adds none. Binding below must follow the same rule.
        if (select == 1)    //active for the linked customer
        {
            sqlStatement += " " +
            "  and " +
            "      exists (select 1 from contractcustomer cc " +
            "             where cc.contract_id = contract.contract_id and " +
            "                   cc.customer_link_id = ? and " +
            "                   cc.enddate > sysdate) ";
        }
        else if (select == 2)   //not linked to any customer
           sqlStatement += "  and " +
           "       not exists (select 1 from contractcustomer cc " +
           "                  where cc.contract_id = contract.contract_id ) ";
        else
            sqlStatement += "" +
            "  and " +
            "      exists (select 1 from contractcustomer cc " +
            "             where cc.contract_id = contract.contract_id and " +
            "                   cc.customer_link_id = ? and " +
            "                   cc.enddate > sysdate) ";

        // Null, empty or whitespace-only text disables the filter. The match is a case-insensitive
        // contains on the description.
        boolean filterOnDescription = containsValue != null && (!"".equals(containsValue.trim()));
        if (filterOnDescription)
            sqlStatement += " and lower(contract.description) like ?";

        sqlStatement += " order by code  ";

        stmt = con.prepareStatement(sqlStatement);


        // Binding order must follow the SQL text: max date twice, today, custID, then the optional
        // linked customer id, then the optional pattern.
        int index = 1;
        stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
        stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
        stmt.setDate(index++, Date.valueOf(LocalDate.now()));
        stmt.setLong(index++, custID);
        if (select == 1)
        {
            stmt.setLong(index++, linkedToCustID);
        }
        else if (select == 3)
        {
            stmt.setLong(index++, linkedToCustID);
        }
        if (filterOnDescription)
        {
            // Characters % and _ in the input are not escaped, so they act as LIKE wildcards.
            stmt.setString(index++, "%" + containsValue.toLowerCase() + "%");
        }
        rs = stmt.executeQuery();

        // rs.getFetchSize() is only used as an initial capacity; the list grows as rows are added.
        contracts = new ArrayList(rs.getFetchSize());
        while(rs.next())
        {
            int index1 = 1;
            long id = rs.getLong(index1++);
            Contract contract = new Contract(id);
            contract.setCode(rs.getString(index1++));
            contract.setDescription(rs.getString(index1++));
            contract.setOwner(rs.getString(index1++));
            contract.setStartDate(rs.getDate(index1++));
            contract.setEndDate(rs.getDate(index1++));
            contract.setTerminationDate(rs.getDate(index1++));

            contracts.add(contract);
        }
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    // This returns null if the query fails, and an empty list if nothing matches.
    return contracts;
}

/**
 * Looks up the CONTRACTCUSTOMER row of the contract and customer and fills in its ID and dates;
 * returns -1 when there is none.
 */
@Override
public long getUnique(ContractCustomer po) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    ContractCustomer contractCustomer = (ContractCustomer) po;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
        String sqlStatement = "select CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, INSTALLDATE"
                              + " from CONTRACTCUSTOMER where CONTRACT_ID = ? and CUSTOMER_LINK_ID = ? ";

        stmt = con.prepareStatement(sqlStatement);

        stmt.setLong(1, contractCustomer.getContractID());
        stmt.setLong(2, contractCustomer.getCustomerID());
        rs = stmt.executeQuery();
        // With several rows for the same contract and customer, only the first row returned is
        // used.
        if (!rs.next() )
        {
            return -1;
        }
        contractCustomer.setID(rs.getLong(1));
        contractCustomer.setStartDate(rs.getDate(2));
        contractCustomer.setEndDate(rs.getDate(3));
        contractCustomer.setSystemUserID(rs.getLong(4));
        contractCustomer.setTimestamp(rs.getTimestamp(5));
        contractCustomer.setInstallDate(rs.getDate(6));

        return contractCustomer.getID();

    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    // Reached only after a handled exception, so a failure and "not found" both give -1.
    return -1;
}

@Override
public long getParentID(PersistentObject po)
{
    ContractCustomer obj = (ContractCustomer) po;
    return obj.getID();
}

@Override
protected String getErrorMessage(PersistentObject po)
{
    ContractCustomer obj = (ContractCustomer) po;
    return obj.toString();
}

@Override
public String getDBColumnByProperty(String property)
{
    // These map bean properties to the aliases c and cc, so they are only valid in queries that
    // use those aliases. Unknown names go to the parent class.
    if (property.equals("code"))
        return "c.CODE";
    else if (property.equals("startDate"))
        return "cc.STARTDATE";
    else if (property.equals("endDate"))
        return "cc.ENDDATE";
    else if (property.equals("contract"))
        return "cc.CONTRACT_ID";
    else if (property.equals("customerID"))
        return "cc.CUSTOMER_LINK_ID";
    else if (property.equals("installDate"))
        return "cc.INSTALLDATE";
    else if (property.equals("wearerQtyControl"))
        return "cc.WEARERQTYCONTROL";
    else if (property.equals("cplQtyControl"))
        return "cc.CPLQTYCONTROL";
    else return super.getDBColumnByProperty(property);
}

public ArrayList<Contract> setContractsPerCustomerInactive (ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws ServerArchipelException
{
   //haal alle contracten op waarvan de CONTRACTCUSTOMER.ENDDATE > inactiveDate
   //zet die CONTRACTCUSTOMER.ENDDATE op de grootste van inactiveDate en CONTRACTCUSTOMER.STARTDATE
   //zet de return value contracttabel met onderliggende CONTRACTCUSTOMER_ID in de CONTRACT.CACHE

   Connection con = Transaction.getConnection();
   PreparedStatement stmt = null;
   PreparedStatement stmt2 = null;
   String sqlStatement;
   // One timestamp and one user id are shared by all rows updated in this call.
   Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
   long sysUserID = getSession().getSysUserProfile().getID();
   ResultSet rs = null;
   ArrayList<Contract> al = new ArrayList<>();
   try
   {
       sqlStatement = "  select  C.CONTRACT_ID," +
                      "        C.CODE,\r\n" +
                      "        C.DESCRIPTION,\r\n" +
                      "        C.STARTDATE,\r\n" +
                      "        C.SIGNDATE, \r\n" +
                      "        CC.CONTRACTCUSTOMER_ID \r\n" +
                      "   from CONTRACTCUSTOMER CC, CONTRACT C\r\n" + 
                      "  where CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
                      "    and CC.CUSTOMER_LINK_ID = ? \r\n" + 
                      "    and CC.ENDDATE > ? ";
       stmt = con.prepareStatement(sqlStatement);
       stmt.setLong(1, customer.getID());
       stmt.setDate(2, inactiveDate);
       
       rs = stmt.executeQuery();
       // The update runs while the select cursor is still open; each loop creates and closes its
       // own update statement.
       while (rs.next())
       {
           int idx = 1;
           long contractId = rs.getLong(idx++);
           Contract contract = new Contract(contractId);
           
           contract.setCode(rs.getString(idx++));
           contract.setDescription(rs.getString(idx++));
           contract.setStartDate(rs.getDate(idx++));
           contract.setSignDate(rs.getDate(idx++));
           // idx is not incremented here because this is the last selected column.
           long contractCustomerId = rs.getLong(idx);
           contract.setCustomerContractCache(new ContractCustomer(contractCustomerId));
           
           al.add(contract);
           // greatest keeps ENDDATE from falling before STARTDATE. Example: STARTDATE 2024-05-01
           // with inactiveDate 2024-03-01 gives ENDDATE 2024-05-01.
           sqlStatement = "update CONTRACTCUSTOMER set ENDDATE = greatest(?, STARTDATE), SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?";
           stmt2 = con.prepareStatement(sqlStatement);
           int paramIndex = 1;
           stmt2.setDate(paramIndex++, inactiveDate);
           stmt2.setLong(paramIndex++, sysUserID);
           stmt2.setTimestamp(paramIndex++, timeStamp);
           stmt2.setLong(paramIndex++, contractCustomerId);
           stmt2.execute();
           DbUtils.close(stmt2);
           // The progress bar moves one step for each link that was ended.
           proxyPL.incrementBar();
       }
   }
   catch (Exception ex)
   {
      // On failure, the links updated so far stay in the returned list and are not undone here.
      ExceptionHandlerServer.handle(ex);
   }
   finally
   {
       DbUtils.close(rs, stmt);
       DbUtils.close(stmt2);
   }
   
   return al;
}
}
