package obvatia.dal.pwb;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Class for Persist Client to and Load Client from database.
 */
@Repository
public class PDClient extends PersistenceDelegate<Client>
{
	private PDDialogFlexFieldHelper<Client> dialogFlexFieldPDHelper;

    
    /**
     * Get the client list for the switchboard.
     * 
     * @return An ArrayList with Client objects.
     * @param sc SelectionCriteria
     * @throws ServerArchipelException if any error occurs when execute the statement
     */
    public ArrayList getCollectionForSwitchBoard(SelectionCriteria sc)
    throws ServerArchipelException
    {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    SelectionCriteria.ConditionObject co = null;
    Date currentDate = Date.valueOf(LocalDate.now());
    ArrayList al = null;
    String sql1 = ""; // to save the additional condition
    String sqlWhere = "";
    String sqlFrom = "";
    
    try
        {
        String sql = "select crs.customerclients from customerresidentialsettings crs\n" +
        			"where crs.customer_id = ? ";
    	
        String sqlStatement ="select distinct cl.client_id, cr.client_id,\n"+
	   			 "\t\t\t cl.clientnumber,\n"+
				 "\t\t\t cl.searchname,\n"+
                 "      cl.firstname, \t\t\t cl.name,\n"+
				 "\t\t\t cust.customer_id,\n"+
				 "\t\t\t cust.customernumber,\n"+
				 "\t\t\t cust.name,\n"+
				 "\t\t\t bu.businessunit_id,\n"+
				 "\t\t\t bu.code,\n"+
                 "      bu.description,       cl.gender,\n"+
                 "      cl.dateactive,\n"+
                 "      cl.dateinactive,      cl.adminnumber,\n"+            
                 "      CL.CREATIONUSER_ID, \t\t\t CL.CREATIONTIMESTAMP,\n"+
				 "\t\t\t dr.departmentroom_id,\n"+
				 "\t\t\t dr.roomnumber,\n"+
                 "      dep.department_id, \n"+
				 "      dep.description, \t\t\t cat.clientcategory_id,\n"+
				 "\t\t\t cat.categorycode,\n"+
				 "\t\t\t cat.description,\n"+
                 "      ccp.clientcontactperson_id,      ccp.name,\n"+
				 "\t\t\t ccp.phone,\t\t\t a.address_id,\n"+
				 "\t\t\t a.street,\n"+
				 "\t\t\t a.zipcode,\n"+
				 "\t\t\t a.city \n";
        sqlFrom = "\tfrom customer cust, businessunit bu, client cl \n"+
		"\tleft outer join(clientresident cr\n"+
		"\tleft outer join clientcategory cat on cr.clientcategory_id = cat.clientcategory_id\n"+
		"\tjoin (departmentroom dr join department dep on dep.department_id = dr.department_id ) on cr.departmentroom_id = dr.departmentroom_id) "
		+
		"on cl.client_id = cr.client_id\n"+
		"\tleft outer join(clientcontactperson ccp\n"+
		"\tjoin address a on a.address_id = ccp.address_id) on ccp.client_id = cl.client_id \n"+
    	" left outer join (invoiceheaderclient ihc "+
    	" left outer join invoiceheader ih on ihc.invoiceheader_id = ih.invoiceheader_id and ih.documenttype = ?) " +
    	"on cl.client_id = ihc.client_link_id ";
        sqlWhere = " where cust.customer_id = cl.customer_id\n"+
                   "\t and cust.defaultbusinessunit_id = bu.businessunit_id";

        /*** START ADDITIONAL CONDITIONS FOR CLIENTS*****************************************************/
        long buID = -1;

        // Allows a null argument; the conditions below are read and removed from this object,
        // which mutates the caller's criteria when one is passed.
        if (sc == null)
           {
           sc = new SelectionCriteria();
           }

        // Check if a BusinessUnit has been selected
        co = sc.getConditionForField ("SRCH_BUSINESSUNIT");
        if (co != null)
           {
           // Add additional condition into sql-statement
           buID = ((Long) co.getValue()).longValue();
           sc.removeCondition (co);
           }
        if (buID > 0)
           {
           // buID is a long, so it is concatenated directly; -1 from a missing condition adds no
           // filter.
           sql1 += " and ( bu.businessunit_id = " + buID + 
        	   "      or exists (select 1 from customeractivities ca where ca.customer_id = cust.customer_id and ca.processbusinessunit_id = " + buID + ") )\n";
           }

        long customerID = -1L;
        int customerFunction = -1;

        
        co = sc.getConditionForField ("SRCH_CUSTOMER");
        if (co != null)
           {
           customerID = (Long)co.getValue();
           sc.removeCondition(co);
           co = sc.getConditionForField("SRCH_CUSTOMER_FUNCTION");
           // Assumes SRCH_CUSTOMER_FUNCTION is always sent together with SRCH_CUSTOMER; without it
           // co is null here and the call throws.
           customerFunction = (Integer)co.getValue();
           sc.removeCondition(co);
           }
        if (customerID > 0)
           {
           // A customer filter replaces any business-unit condition added above, so the business
           // unit is ignored when a customer is given.
           sql1 = ""; // Reset additional where-statement
           // 0 filters by the customer itself, 1 by its debtor and 2 by its master account; any
           // other value adds no customer condition at all.
           switch (customerFunction)
                  {
                  case 0: sql1 += " and cust.customer_id = " + customerID + " \n"; break;
                  case 1: sql1 += " and cust.debtor_id = " + customerID + " \n"; break;
                  case 2: sql1 += " and cust.masteraccount_id = " + customerID + " \n"; break; 
                  }
           }

        boolean filterDepartment = false;
        // Check if a department has been selected
        co = sc.getConditionForField ("SRCH_DEPARTMENT");
        if (co != null)
           {
           // Add additional condition into sql-statement
           long departmentID = ((Long) co.getValue()).longValue();

           // Read the customer's residential settings to decide which department column to filter on
           int customerClients = 0;           
           // The settings lookup needs a customer; with only a department selected customerClients
           // stays 0 and the room's department is used.
           if (customerID > 0 && departmentID > 0) {
               stmt = con.prepareStatement(sql);
               stmt.setLong(1, customerID);
               rs = stmt.executeQuery();
               if (rs.next())
                  customerClients = rs.getInt(1);
           }
           // put where condition based on the customer residential settings
           sql1 += (customerClients == 0 ? " and dr.department_id = " :
        	   	"and dp.department_id = ") + departmentID + " \n";
           // Joined only here because the dp alias is referenced only by the department condition
           // above.
           sqlFrom +=
        		"left outer join (clientprivateperson cpp \n"+
        		"\t                 join distributionpoint dp on dp.distributionpoint_id = cpp.distributionpoint_id) on cl.client_id = cpp.client_id ";
           
           filterDepartment = true;
           sc.removeCondition(co);
           }
        
        boolean filterForActiveClients = false;
        // Check if only active clients should be selected
        co = sc.getConditionForField ("SRCH_ACTIVECLIENTS");
        if (co != null)
           {
           // Add additional condition into sql-statement
           sql1 += " and cl.dateactive <= ? and cl.dateinactive > ? \n";
           filterForActiveClients = true;
           sc.removeCondition(co);
           }
        
        boolean filterForClientFlag = false;
        
        //Check if only clients with certain flag should be selected
        co = sc.getConditionForField ("SRCH_CLIENTRFLAG");
        if (co != null)
           {
        	//Add additional condition into sql-statement
            long flagID = ((Long) co.getValue()).longValue();
            sql1 += " and cl.flag_id = " + flagID + " \n";
            filterForClientFlag = true;
            sc.removeCondition(co);
           }

        // Create sql from sql-string and selectioncriteria
        sqlWhere +=  sql1;
        String sqlWhereSc = getSQLWhere(sc);
        if (sqlWhereSc != null)
            {
            sqlWhere = sqlWhere.concat(" AND " + sqlWhereSc );
            }

        sqlStatement += sqlFrom + sqlWhere;
        
        // Releases the settings query's result set and statement before stmt is reused for the
        // main query.
        DbUtils.close(rs, stmt); 
        
        // Create statement
        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        // The first placeholder is the documenttype in the invoiceheader join of sqlFrom, so it is
        // always bound before any WHERE parameter; the value 3 is fixed here.
        stmt.setLong(index++,3L);
        // These two dates must be bound in the same order as the active-clients condition in sql1,
        // which has the only ? placeholders added by sql1.
        if (filterForActiveClients)
        	{
        	stmt.setDate(index++,currentDate);
        	stmt.setDate(index++,currentDate);
        	}
         if (sqlWhereSc !=null)
         {
        	 // Selection criteria placeholders follow every fixed one, so binding starts at the
        	 // running index.
        	 doBindVariables(index, stmt, sc);
         }
        //Execute the statement
        rs = stmt.executeQuery();

        // Fill data from resultset into arraylist
        al = new ArrayList(rs.getFetchSize());
        boolean bAddClient = true;
        ClientResident cr = null;
         int idx = 1;
         long id;

         while (rs.next())
            {
            Client client = null;

            idx = 1;
            id = rs.getLong(idx++);
            // resident id, only checked for null
            rs.getLong(idx++);
            // A non-null resident id from the outer join means the client has a clientresident
            // row, which decides the subtype built.
            if (!rs.wasNull())
               {
               client = new ClientResident (id);
               }
            else
               {
               client = new Client (id);
               }
            // client
            client.setClientNumber(rs.getLong(idx++));
            client.setSearchName(rs.getString(idx++));
            client.setFirstName(rs.getString(idx++));
            client.setName(rs.getString(idx++));
            // customer
            client.setCustomer (new Customer(rs.getLong(idx++)));
            client.getCustomer().setNumber(rs.getLong(idx++));
            client.getCustomer().setName(rs.getString(idx++));
            // businessunit
            BusinessUnit bu = new BusinessUnit (rs.getLong(idx++));
            bu.setCode (rs.getString(idx++));
            bu.setDescription (rs.getString(idx++));
            client.getCustomer().setDefaultBU(bu);
            // client
            client.setGender (rs.getByte(idx++));
            client.setDateActive (rs.getDate(idx++));
            client.setDateInactive (rs.getDate(idx++));
            client.setAdminNumber(rs.getString(idx++));
            
            client.setCreationSystemUserID(rs.getLong(idx++));
            client.setCreationTimestamp(rs.getTimestamp(idx++));
            bAddClient = true;
            
         // Plain clients have no resident columns read, so idx is simply left behind for them.
         if (client instanceof ClientResident)
            {
            cr = (ClientResident)client;
            // DepartmentRoom
            cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
            cr.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
           // Department
            cr.getDepartmentRoom().setDepartment (new Department(rs.getLong(idx++)));
            cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
            // ClientCategory
            ClientCategory cat = new ClientCategory (rs.getLong(idx++));
            cat.setCategoryCode(rs.getString(idx++));
            cat.setDescription(rs.getString(idx++));
            cr.setClientCategory(cat);            
            // ClientContactPersons
            id = rs.getLong(idx++);
            if (!rs.wasNull())
               {
               ClientContactPerson ccp = new ClientContactPerson(id);
               ccp.setName(rs.getString(idx++));
               ccp.setPhone(rs.getString(idx++));
               // Address
               Address a = new Address (rs.getLong(idx++));
               a.setStreet(rs.getString(idx++));
               a.setZipCodeNotNull(rs.getString(idx++));            
               a.setCity(rs.getString(idx++));

            ccp.setAddress(a);
               ArrayList array = new ArrayList();
               array.add (ccp);
               cr.setAllContactPersons (array);
               }
            else
               {
               // Skips the six contact-person and address columns so idx stays aligned with the
               // select list; the ccp id column was already read.
               idx++; idx++; idx++; idx++; idx++; idx++;
               }
            }
         al.add (client);
         }

        return al;
        }
        
     catch (SQLException e)
      {
      ExceptionHandlerServer.handle(e);
  
      return null;
      }
      
    finally {DbUtils.close(rs, stmt);}
    }


    
    /**
     * Returns client-number if there is only one client selected, otherwise it returns -1.
     * 
     * @param customerID ID from the Customer whose clients should be counted.
     * @return Client number of the only active Client behind the selected Customer, or -1.
     * @param delDate Date at which client shall be active.
     * @throws ServerArchipelException
     */
    public long getActiveClientNumberIfOnlyOne (long customerID, Date delDate)
    throws ServerArchipelException
    {
    return getActiveClientNumberIfOnlyOne (customerID, delDate, false);
    }



    /**
     * Returns client-number if there is only one client selected, otherwise it returns -1.
     * 
     * @param customerID ID from the Customer whose clients should be counted.
     * @return Client number of the only active Client behind the selected Customer, or -1.
     * @param delDate Date at which client shall be active.
     * @param onlyResidentsWithNoStops skip residents deceased on or before delDate
     * @throws ServerArchipelException
     */
    public long getActiveClientNumberIfOnlyOne (long customerID, Date delDate, boolean onlyResidentsWithNoStops)
    throws ServerArchipelException
    {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long clientNumber = -1L;

    try
      {
      String sqlStatement = "SELECT C.CLIENTNUMBER \n";      
      if (onlyResidentsWithNoStops)
    	  sqlStatement += " , (select cr.deceaseddate from clientresident cr where cr.client_id = c.client_id) ";
      sqlStatement += "FROM CLIENT C \n";
      sqlStatement += "WHERE C.CUSTOMER_ID = ? \n";
      // Without a date every client of the customer counts, active or not.
      if (delDate != null)
         {
         // The client is active from DATEACTIVE inclusive to DATEINACTIVE exclusive.
         sqlStatement += "      AND C.DATEACTIVE <= ? AND ? < C.DATEINACTIVE ";
         }
      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++,customerID);
      if (delDate != null)
         {
         stmt.setDate(idx++, delDate);
         stmt.setDate(idx++, delDate);
         }
      rs = stmt.executeQuery();
      boolean firstIteration = true;
      while (rs.next())
        {
        // A second qualifying row means more than one client, so the result is -1 at once.
        if (!firstIteration)
           {
           // There are more then only one client behind the selected customer, so it returns -1
           return -1L;
           }
        boolean validClient = true;        
        if (onlyResidentsWithNoStops)
           {
           // Get the deceaseddate value
           Date deceasedDate = rs.getDate(2);
           // A resident deceased on or before delDate does not count, and does not block a later
           // row from being the single client.
           if (deceasedDate !=null && ABSDateUtils.compareSQLDates(deceasedDate, delDate) <= 0)
              validClient = false;
           }
        // Rows skipped as invalid leave firstIteration true, so e.g. one deceased and one living
        // client still return the living one's number.
        if (validClient)
           {
           clientNumber = rs.getLong(1);
           firstIteration = false;
           }
        } 
      return clientNumber;
      }
    catch(Exception e)
       {
       ExceptionHandlerServer.handle(e);
       }
    finally
       {DbUtils.close(rs, stmt);}

    // Reached only when the handler returns instead of throwing; the number found so far, or -1,
    // is returned.
    return clientNumber;
    }



    /**
     * Loads the private persons matching the selection criteria.
     * 
     * @param sc selection criteria
     * @param onlyActive only clients active at the delivery date
     * @param deliveryDate date to check activity against; today if null
     * @return An ArrayList with ClientPrivatePerson objects.
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionPrivatePersons(SelectionCriteria sc, boolean onlyActive, Date deliveryDate)
    throws ServerArchipelException
    {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;       
    ArrayList al = null;    
    
    try
       {
       String sqlStatement = getSQLSelectAllPrivatePersons();

       if (onlyActive)
          {
          // Unlike the other queries, DATEINACTIVE is inclusive here, so a client ending on the
          // date still counts.
          sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE >= ?");
          }
                 
       String sqlWhere = getSQLWhere(sc);
       if (sqlWhere != null)
          {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere );
          }
       stmt = con.prepareStatement(sqlStatement);
       // Parameter 1 of the base select is the session's language ID.
       stmt.setLong(1,this.getSession().getCurrentLanguage().getID());
       if (onlyActive)
          {
          if (deliveryDate == null)
             {
             Date today = Date.valueOf(LocalDate.now());
             stmt.setDate(2,today); //fromDate
             stmt.setDate(3,today); //toDate
             }
          else
             {
             stmt.setDate(2,deliveryDate);
             stmt.setDate(3,deliveryDate);
             }
          }

       // Bind query-specific values in the select-statement
       if (sqlWhere != null)
          {
          // Selection criteria binding starts after the language and, when filtering, the two
          // dates.
          doBindVariables(onlyActive ? 4 : 2, stmt, sc);
          }
       rs = stmt.executeQuery();
       al = new ArrayList(rs.getFetchSize());

       while (rs.next())
          {             
          ClientPrivatePerson cpp = new ClientPrivatePerson(rs.getLong(1));
          int index = loadClientFromRS(rs, cpp, 2);
          index = loadPrivatePersonFromRS(rs, cpp, index);
          index = loadClientFKFromRS(rs, cpp, index);
          index = loadPrivatePersonFKFromRS(rs, cpp, index);          
          // Billing info is optional; a missing row leaves it null instead of failing the whole
          // list.
          cpp.setBillingInfo(new ClientBillingInfo(cpp.getID()));
          try
          {
          this.genericLoadInfo (cpp.getBillingInfo());    //PD2PD
          }
          catch (NoDataFoundException ndfe)
          {
          cpp.setBillingInfo(null);
          }
          index = loadClientInvoiceCategoryInfoFromRS(rs, cpp, index);
          index = loadRentQty(rs, cpp, index);
          dialogFlexFieldPDHelper.loadFlexFields(cpp,  Client.class.getSimpleName());
          
          al.add(cpp);
          }
       return al;
       }
    catch(Exception e)
       {
       ExceptionHandlerServer.handle(e);
       return null;
       }
    finally
          {DbUtils.close(rs, stmt);}
       
    }

    
    
    /**
     * Loads the residents matching the selection criteria.
     * 
     * @param sc selection criteria
     * @param onlyActive only residents active at the delivery date
     * @param deliveryDate date to check activity against; today if null
     * @return An ArrayList with ClientResident objects.
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionResidents(SelectionCriteria sc, boolean onlyActive, Date deliveryDate)
    throws ServerArchipelException
    {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;       
    ArrayList al = null;    
    
    try
       {
       String sqlStatement = getSQLSelectAllResidents(false);

       if (onlyActive)
          {
          // A deceased date, when set, replaces DATEINACTIVE as the end of activity; both ends are
          // exclusive.
          sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND  (((CR.DECEASEDDATE IS NOT NULL) AND (CR.DECEASEDDATE > ?)) OR ((CR.DECEASEDDATE IS NULL) AND (C.DATEINACTIVE > ?))) ");
          }
                 
       String sqlWhere = getSQLWhere(sc);
       if (sqlWhere != null)
          {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere );
          }
       stmt = con.prepareStatement(sqlStatement);
       stmt.setLong(1,this.getSession().getCurrentLanguage().getID());
       if (onlyActive)
          {
          if (deliveryDate == null)
             {
             Date today = Date.valueOf(LocalDate.now());
             stmt.setDate(2,today); //fromDate
             stmt.setDate(3,today); //toDate
             stmt.setDate(4,today); //deceased
             }
          else
             {
             stmt.setDate(2,deliveryDate); 
             stmt.setDate(3,deliveryDate);
             stmt.setDate(4,deliveryDate);
             }
          }

       // Bind query-specific values in the select-statement
       if (sqlWhere != null)
          {
          // Three dates follow the language parameter when filtering, so the criteria start at 5.
          doBindVariables(onlyActive ? 5 : 2, stmt, sc);
          }
       rs = stmt.executeQuery();
       al = new ArrayList(rs.getFetchSize());

       while (rs.next())
          {             
          ClientResident cr = new ClientResident(rs.getLong(1));
          // Each loader returns the next column index, so the call order must match the column
          // order of the select.
          int index = loadClientFromRS(rs, cr, 2);
          index = loadResidentFromRS(rs, cr, index);
          index = loadClientFKFromRS(rs, cr, index);
          index = loadResidentFKFromRS(rs, cr, index);                    
          cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
          try
          {
          this.genericLoadInfo (cr.getBillingInfo());    //PD2PD
          }
          catch (NoDataFoundException ndfe)
          {
          cr.setBillingInfo(null);
          }  
          index = loadClientInvoiceCategoryInfoFromRS(rs, cr, index);
          index = loadRentQty(rs, cr ,index);
          dialogFlexFieldPDHelper.loadFlexFields(cr,  Client.class.getSimpleName());
          
          al.add(cr);
          }
       return al;
       }
    catch(Exception e)
       {
       ExceptionHandlerServer.handle(e);
       return null;
       }
    finally
       {DbUtils.close(rs, stmt);}
    }

    /**
     * Reads the rented quantity column and returns the index after it; a NULL value yields 0.
     */
    private int loadRentQty(ResultSet rs, Client cr, int index) throws SQLException {
    	int qty = rs.getInt(index++);
    	cr.setTotalRented(qty);
    	return index;
    }
    
}
