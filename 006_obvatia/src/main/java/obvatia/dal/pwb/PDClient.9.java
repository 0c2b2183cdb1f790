package obvatia.dal.pwb;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDClient extends PersistenceDelegate<Client> {
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	public boolean existsClientByNumber (long customerID, long clientNumber) throws ServerArchipelException {
      boolean result = false;      

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement;
      try {
        // Only row existence matters; any error is handled and false is returned.
        sqlStatement = " select 1 from CLIENT C where C.CUSTOMER_ID = ? and C.CLIENTNUMBER = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customerID);
        stmt.setLong(2, clientNumber);
        rs = stmt.executeQuery();
        result = rs.next();
      } catch(Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return result;
    }	

    
    public Date getLastClientRentdate(long clientID) throws ServerArchipelException  {

      java.sql.Date lastClientRentdate = null;

      Connection                con = Transaction.getConnection();
      CallableStatement         stmt = null;
      String                    sqlLastClientRentdate;

      try {
          sqlLastClientRentdate = "{? = call getLastClientRentdate(?)} ";

          // Index 1 is the function's return value and index 2 its argument; the out parameter
          // must be registered before execute.
          stmt = (CallableStatement)con.prepareCall(sqlLastClientRentdate);
          stmt.registerOutParameter(1, Types.DATE);        
          stmt.setLong(2, clientID);
          stmt.execute();
          // Null is returned if the function yields no date or an error is handled.
          lastClientRentdate = stmt.getDate(1);
      } catch (Exception ex) {
      	  ExceptionHandlerServer.handle(ex);
      } finally {
        try {
          if (stmt != null)
            stmt.close();
        } catch(Exception e) {
        	ExceptionHandlerServer.handle(e);
        }
      }
      return lastClientRentdate;        
    }	

    public ClientResident getClientByName(long customerId, String name) throws ServerArchipelException  {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ClientResident client = null;
      String sqlStatement;

      try {
          // Inner joins mean only resident clients that have a room are found.
          sqlStatement = "SELECT c.client_id, c.clientnumber, c.name, dr.departmentroom_id, dr.roomnumber \n" +
	          			 "FROM client c, clientresident cr, departmentroom dr \n" +
	          	         "WHERE c.customer_id = ? \n" +
	        			 "      AND c.client_id = cr.client_id \n" +
	        			 "      AND cr.departmentroom_id = dr.departmentroom_id \n" +
	        			 "      AND LOWER(c.name) LIKE LOWER(?) ";
          stmt = con.prepareStatement(sqlStatement);
          // The name is matched with LIKE, case-insensitively, so wildcards in it are honored;
          // when several clients match, only the first row read is returned, and null when none
          // do.
          int idx = 1;
          stmt.setLong(idx++, customerId);
          stmt.setString(idx++, name);
          rs = stmt.executeQuery();
	      if (rs.next()) {
	        idx = 1;
	        client = new ClientResident(rs.getLong(idx++));
	        client.setClientNumber(rs.getLong(idx++));
	        client.setName(rs.getString(idx++));
	        client.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
	        client.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
	      }
      } catch (Exception ex) {
      	  ExceptionHandlerServer.handle(ex);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return client;        
    }
    
	/**
	 * Se obtine id-ul departamentului, din care face parte clientul.<br/>
	 * In cazul clientilor de tipul <code>CLIENTPRIVATEPERSON</code> =&gt; din <code>DISTRIBUTIONPOINT</code>.<br/>
	 * In cazul clientilor de tipul <code>CLIENTRESIDENT</code> =&gt; din <code>DEPARTMENTROOM</code>.
	 * @param clientID
	 * @return id-ul departamentului sau -1
	 * @throws ServerArchipelException
	 */
    public long getClientDepartmentID(long clientID) throws ServerArchipelException  {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      DeliveryPoint dp = null;
      String sqlStatement;

      try {
          // UNION covers both client kinds; when both branches return a row, only the first row
          // read is used and no ordering is given. -1 is returned when the client matches neither
          // kind or an error is handled.
          sqlStatement = "select dip.department_id \n" + 
        		  		 "  from clientprivateperson cp, distributionpoint dip \n" + 
        		  		 " where cp.client_id = ? "+  
        				 "   and cp.distributionpoint_id = dip.distributionpoint_id \n" +
        				 "union \n" +
        				 "select dr.department_id \n" +
        		  		 "  from clientresident cr, departmentroom dr \n" + 
              			 " where cr.client_id = ? " +  
        				 "   and cr.departmentroom_id = dr.departmentroom_id \n";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, clientID);
          stmt.setLong(2, clientID);
	      rs = stmt.executeQuery();
	      if (rs.next()) {
	    	  return rs.getLong(1);
	      }
      } catch (Exception ex) {
      	  ExceptionHandlerServer.handle(ex);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return -1;
    }
    
	/**
	 * Metoda verifica daca clientii apartineau aceluiasi departament si la momentul elibearii.
	 * @param cdnIDs	Lista de <code>clientdeliverynote_id</code>,
	 * 					pentru care se verifica apartenenta clientilor, la acelari departament.  
	 * @return			<code>true</code> 	-> clientii au apartinut la momentul respectiv ai aceluiasi departament<br/>
	 * 					<code>false</code> 	-> clientii nu au apartinut la momentul respectiv ai unui singur departament
	 * @throws ServerArchipelException
	 */
    public boolean clientsHaveSameDepartment(ArrayList<Long> cdnIDs) throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      DeliveryPoint dp = null;
      String sqlStatement;

      try {
          // Each branch counts distinct departments for its client kind, and the outer SUM adds
          // the two counts. The result is true only when the sum is exactly 1. UNION (not UNION
          // ALL) drops duplicate rows, so if both branches yield 1 the sum is 1, not 2; if both
          // yield 0 the sum is 0 and the method returns false.
          sqlStatement = 
          "SELECT SUM(cnt)\n"+
          "  FROM (SELECT COUNT(DISTINCT(de.department_id)) cnt\n"+
			"          FROM clientresident     cr,\n"+
			"               departmentroom     de,\n"+
			"               distributionpoint  dp,\n"+
			"               clientdeliverynote cdn\n"+
			"         WHERE cr.departmentroom_id = de.departmentroom_id\n"+
			"           AND de.distributionpoint_id = dp.distributionpoint_id\n"+
			"           AND cdn.client_link_id = cr.client_id\n"+
			"           AND cdn.clientdeliverynote_id IN (" ;
          // Each id is bound twice, once per branch of the UNION, so the statement holds 2 * size
          // placeholders; the trailing -1 closes each IN list and keeps it valid when the list is
          // empty.
          for (int i = 0; i<cdnIDs.size(); i++) {
          	  sqlStatement += "?,";
          } 
          
          sqlStatement +=
			"-1) " +
			"UNION\n\n"+
			"        SELECT COUNT(DISTINCT(dp.department_id)) cnt\n"+
			"          FROM clientprivateperson cp,\n"+
			"               distributionpoint   dp,\n" +
			"               clientdeliverynote  cdn\n"+
			"         WHERE cp.distributionpoint_id = dp.distributionpoint_id\n" +
			"           AND cdn.client_link_id = cp.client_id\n" +
			"           AND cdn.clientdeliverynote_id IN (" ;
           
          for (int i = 0; i<cdnIDs.size(); i++) {
          	  sqlStatement += "?,";
          } 
          
          sqlStatement += "-1)) ";

          stmt = con.prepareStatement(sqlStatement);
          Iterator<Long> it = cdnIDs.iterator();
          long id;
          int idx = 1;
          while (it.hasNext()) {
        	  id = it.next();
        	  stmt.setLong(idx, id);
        	  // The second branch's placeholders start right after the first branch's, so for 3
        	  // ids the first list uses indexes 1..3 and the second 4..6; building the two lists
        	  // in any other order would misalign the bindings.
        	  stmt.setLong(idx + cdnIDs.size(), id);
        	  idx++;
          }
	      rs = stmt.executeQuery();
	      if (rs.next()) {
	    	  return rs.getLong(1) == 1;
	      }
      } catch (Exception ex) {
      	  ExceptionHandlerServer.handle(ex);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return false;
    } 

	public Client getPoolClient(CustomerResidentialSettings crs, Client client) 
	throws ServerArchipelException {
        ArrayList<Client> allClients = new ArrayList<Client>();
        Client poolClient = null;
        // Resident pool clients are searched only when the setting equals 2; otherwise, or when
        // that search finds nothing, clients of type 3 for the customer are used instead. Errors
        // in either search are handled and treated as an empty result, and only the first match is
        // returned, or null if none.
        if (crs.getAllowPoolClients() == 2) {
        	try {
		        SelectionCriteria sc = new SelectionCriteria();
	
				sc.addCondition("customer", 1, client.getCustomer().getID(), 9);
				sc.addCondition("clientType", 1, 2, 9);
				// The requesting client itself is excluded, and the room condition uses -1 as its
				// value.
				sc.addCondition("client_ID", 2, client.getID(), 9);
				sc.addCondition("departmentroom_id", 1, -1, 9);
				allClients = getCollectionResidents(sc, true);
			} catch (Exception e) {
			    ExceptionHandler.handle(e);
			}
        }
        
        if (allClients.isEmpty()) {
        	try {
		        SelectionCriteria sc = new SelectionCriteria();
	
				sc.addCondition("customer", 1, client.getCustomer().getID(), 9);
				sc.addCondition("clientType", 1, 3, 9);
				allClients = getCollectionForCombo(sc);
			} catch (Exception e) {
			    ExceptionHandler.handle(e);
			}
        }
        
        if (!allClients.isEmpty()) {
        	poolClient = allClients.get(0);
        }
        return poolClient;
	}

    @Override
    public List getCollectionForSearchField(SelectionCriteria sc)
    throws ServerArchipelException {
        // Searching delegates to the generic dynamic query driven by the criteria.
        return dynamicGetCollection(sc);
    }
    
    public ArrayList<Client> getAllClientsForCustomer (long cust_id) throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      ArrayList<Client> clients = new ArrayList<Client>();
      Client c;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      String sql;
      try {
        sql = 
        	"SELECT c.client_id, c.clientnumber, c.name " +
    	    "FROM client c " +
    	    "WHERE c.customer_id = ?";
        stmt = con.prepareStatement(sql);
        stmt.setLong(1, cust_id);
        rs = stmt.executeQuery();
        while (rs.next()) {
          int idx = 1;
          c = new Client(rs.getLong(idx++));
          // The number is read as an int, so values beyond int range would not fit.
          c.setClientNumber(rs.getInt(idx++));
          c.setName(rs.getString(idx++));
          clients.add(c);
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return clients; 
    }
    
    public boolean existsClientNoForCustomer(long customerId, long clientNo) throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      String sql;
      try {
        sql = 
          "select 1\n" +
          "  from CLIENT CL\n" + 
          " where CL.CUSTOMER_ID = ?\n" +
          "   and CL.CLIENTNUMBER = ?";
        stmt = con.prepareStatement(sql);
        stmt.setLong(1, customerId);
        stmt.setLong(2, clientNo);
        rs = stmt.executeQuery();
        // Same check as existsClientByNumber.
        if (rs.next()) {
          return true;
        }
        return false;
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return false;
    }
      
    public int getPresortNumber(long clientID) throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement = "";

      try {
          sqlStatement = "select C.PRESORTNUMBER from CLIENT C where C.CLIENT_ID = ?";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, clientID);
	      rs = stmt.executeQuery();
	      // A missing client is raised as an SQLException with vendor code 1403 so it goes through
	      // the same handler as database errors; 0 is returned if the handler does not throw.
	      if (rs.next()) {
	    	  return rs.getInt(1);
	      } else {
	    	  // 1403: no data found
	    	  throw new SQLException("", "", 1403);
	      }
      } catch (Exception ex) {
    	  ExceptionHandlerServer.handle(ex);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return 0;
    }
    
    public boolean existNullClientCategoryIDs(long customerID)  throws ServerArchipelException  {

      Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
      int invoiceInactiveClients = systemSettingsAndModulesMgr.getIntSettingValue("INVOICEINACTIVECLIENTS");

      try {
	      stmt = con.prepareStatement("select 1\r\n" + 
	      								"  from CLIENT C\r\n" + 
	      								"  join CLIENTRESIDENT CR\r\n" + 
	      								"    on C.CLIENT_ID = CR.CLIENT_ID\r\n" + 
	      								" where C.CUSTOMER_ID = ?\r\n" + 
	      								(invoiceInactiveClients == 0 ? "" : "and MONTHS_BETWEEN(sysdate, C.DATEINACTIVE) < " + invoiceInactiveClients) +
	      								"   and CR.CLIENTCATEGORY_ID is null");  
	      stmt.setLong(1, customerID);
	      rs = stmt.executeQuery();
	
	      if (rs.next()) {
	    	  return true;
	      }
      } catch (Exception ex) {
    	  ExceptionHandlerServer.handle(ex);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return false;
    }

    /**
     * Metoda returneaza clientul linkat la clientul "dummy", daca acesta exists si daca mai exista alti clienti in afara de acest "dummy"
     * @param clientID
     * @return	client linkat	daca exists si daca mai exista alti clienti in afara de acest "dummy" 
     * 			null			in alte cazuri
     * @throws ServerArchipelException
     */
    public ClientResident getClientForDummyRoom(long clientID) throws ServerArchipelException  {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ClientResident c2 = null;
      String sqlStatement;

      try {
		  /*
		   * Alg:<br/>
		   * 1) Cream o tabela temporara "CLI_DUMMY", care va contine clientul propriu zis;<br/>
		   * 2) Inner join peste "CLI_DUMMY" -> determinam care din supravietuitorii posibili este linkat la DUMMYROOM.<br/> 
		   *          Pentru clientul linkat se va executa apoi o subinterogare, din care se va calcula cati clienti sunt in 
		   *          afara de clientul "dummy" in acea incapere.
		   */
          sqlStatement = "with CLI_DUMMY as " +
        		 " (select C2.CLIENT_ID          CLIENT_ID, " + 
        		 "         C2.CUSTOMER_ID        CUSTOMER_ID, " + 
        		 "         CR2.DEPARTMENTROOM_ID DEPARTMENTROOM_ID " +  
        		 "    from CLIENT C2 " + 
        		 "    join CLIENTRESIDENT CR2 " + 
        		 "      on CR2.CLIENT_ID = C2.CLIENT_ID " + 
        		 "   where C2.CLIENT_ID = ?) " + 
        		 " select C.CLIENT_ID, " +
        		 "       (select count(C.CLIENT_ID) " +  
        		 "          from CLIENTRESIDENT CRCNT " + 
        		 "          join CLIENT CCNT " + 
        		 "            on CRCNT.CLIENT_ID = CCNT.CLIENT_ID " + 
        		 "         where CLI_DUMMY.DEPARTMENTROOM_ID = CRCNT.DEPARTMENTROOM_ID " + 
        		 "               and CLI_DUMMY.CUSTOMER_ID = CCNT.CUSTOMER_ID " + 
        		 "               and CLI_DUMMY.CLIENT_ID != CCNT.CLIENT_ID) as CNT_REAL " + 
        		 "   from CLIENT C " + 
        		 "  join CLIENTRESIDENT CR " + 
        		 "    on CR.CLIENT_ID = C.CLIENT_ID " + 
        		 "  join CLI_DUMMY " + 
        		 "    on CLI_DUMMY.CUSTOMER_ID = C.CUSTOMER_ID " + 
        		 "       and CLI_DUMMY.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID " + 
        		 " where CLI_DUMMY.CLIENT_ID != C.CLIENT_ID";

          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, clientID);
	      rs = stmt.executeQuery();
	      // Only the first row is looked at, and a client is returned only when the count of other
	      // clients in the room, besides the given one, equals exactly 1; any other count returns
	      // null.
	      if (rs.next() && rs.getLong(2) == 1) {
	    	 c2 = (ClientResident) getClientByID(rs.getLong(1));  
	      }
      } catch (Exception ex) {
      	  ExceptionHandlerServer.handle(ex);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return c2;
    }
    
    /**
     * Metoda checreaza daca in camera respectiva exista un alt client activ de tipul respectiv. 
     * @param clientID
     * @param departmentID
     * @param departmentRoomID
     * @param clientType
     * @return	<code>true</code> - daca in camera respectiva exista un alt client activ<br>
     * 			<code>false</code> - daca in camera respectiva nu exista un alt client activ
     * @throws ServerArchipelException
     */
    public boolean isAnotherClientActive(long clientID, long departmentID, 
    										long departmentRoomID, int clientType) 
    									throws ServerArchipelException {
      
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Date currentDate = Date.valueOf(LocalDate.now());

      try {
    	  stmt = con.prepareStatement("select 1\n" 
	    		+ " from CLIENTRESIDENT CR_LINKED\n"
				+ " join DEPARTMENTROOM DEPROOM_LINKED\n" 
    			+ "   on CR_LINKED.DEPARTMENTROOM_ID = DEPROOM_LINKED.DEPARTMENTROOM_ID\n"
				+ " join CLIENT CLI_LINKED\n" 
    			+ "   on CLI_LINKED.CLIENT_ID = CR_LINKED.CLIENT_ID\n"
				+ " join CUSTOMER C\n" 
    			+ "   on C.CUSTOMER_ID = CLI_LINKED.CUSTOMER_ID\n"
				+ " join CUSTOMERRESIDENTIALSETTINGS CRS\n" 
    			+ "   on CRS.CUSTOMER_ID = C.CUSTOMER_ID\n"
				+ "where CR_LINKED.DEPARTMENTROOM_ID is not null\n"
				+ "      and DEPROOM_LINKED.DEPARTMENT_ID = ?\n"
				+ "      and CR_LINKED.Client_Id != ?\n"
				+ "      and CLI_LINKED.CLIENTTYPE = ?\n"
				+ "      and CRS.CLIENTSPERROOM = ?\n"
				+ "      and DEPROOM_LINKED.DEPARTMENTROOM_ID = ?\n"
				+ "      and CLI_LINKED.DATEACTIVE < ?\n"
				+ "      and CLI_LINKED.DATEINACTIVE >= ?");
    	  int idx = 1;
    	  stmt.setLong(idx ++, departmentID);
    	  stmt.setLong(idx ++, clientID);
    	  stmt.setInt(idx ++, clientType);
    	  // Only customers whose settings allow exactly one client per room are considered.
    	  stmt.setLong(idx ++, 1L);
    	  stmt.setLong(idx ++, departmentRoomID);
    	  // A client counts as active when it was activated strictly before today and is
    	  // deactivated today or later; a null DATEINACTIVE never matches, so such clients are not
    	  // counted.
    	  stmt.setDate(idx ++, currentDate);// DATEACTIVE < currentDate 
    	  stmt.setDate(idx ++, currentDate);// DATEINACTIVE >= currentDate
    	  rs = stmt.executeQuery();
      	  // The query selects the constant 1, so a found row always yields true.
      	  if (!rs.next()) {
      		  return false;
      	  }
    	  return rs.getInt(1) > 0;
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
      } finally {
    	  DbUtils.close(rs, stmt);
      }
      return false;
    }
}
