package obvatia.dal.pwb;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.BenchmarkCategory;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDClient extends PersistenceDelegate<Client>
{
	private PDDistributionPoint	pdDistributionPoint;
	private PDDepartmentRoom	pdDepartmentRoom;



	public Client getClientByNumber(long customerID, long clientNumber) throws ServerArchipelException
	{
		Connection connection = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Client cl = null;
		
		try
		{
			String sqlStatement =
			" select c.client_id "+
			" from client c " +
			" where c.customer_id = ? and c.clientnumber = ? ";

			stmt = connection.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, clientNumber);

			rs = stmt.executeQuery();

			// Only the first matching row is used. With no match the result is null.
			if(rs.next())
			{
				long id = rs.getLong(1);
				// The full client is loaded by id through getClientByID.
				cl = getClientByID(id);
			}
		}
		catch(Exception exc)
		{
			ExceptionHandlerServer.handle(exc);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return cl;
	}




	public void updateForHL7DepartmentRoom(long clientID, long departmentRoomID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is taken before the update, so every row written in this call carries the
		// same time.
		java.sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
		
		try
		{
			String sqlStatement = "update CLIENTRESIDENT set " +
			"	 DEPARTMENTROOM_ID = ?, " +
			"	 SYSTEMUSER_ID = ?, " +
			"	 TIMESTAMP = ? " +
			"where CLIENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentRoomID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, timestamp );
			stmt.setLong(4, clientID);
			stmt.executeUpdate();
		}
		catch(Exception exc)
		{
			ExceptionHandlerServer.handle(exc);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}




	public void updateForHL7DistributionPoint(long clientID, long distribPointID, long deliveryPointID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		java. sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
		
		try
		{
			String sqlStatement = "update CLIENTPRIVATEPERSON set " +
			"	 DISTRIBUTIONPOINT_ID = ?, " +
			"	 DELIVERYPOINT_ID = ?, " +
			"	 SYSTEMUSER_ID = ?, " +
			"	 TIMESTAMP = ? " +
			"where CLIENT_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distribPointID);
			// A delivery point id of 0 or below is stored as NULL instead of as the number.
			if(deliveryPointID > 0)
			{
				stmt.setLong(2, deliveryPointID );
			}
			else
			{
				stmt.setNull(2, Types.NUMERIC );
			}
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, timestamp );
			stmt.setLong(5, clientID);
			stmt.executeUpdate();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}




	public void updateForHL7ClientEndDate(long clientID, java.sql.Date endDate, java.sql.Date deceasedDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		java. sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());

		try
		{
			String sqlStatement = "update CLIENT set " +
			"	 DATEINACTIVE = ?, " +
			"	 SYSTEMUSER_ID = ?, " +
			"	 TIMESTAMP = ? " +
			"where CLIENT_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, endDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, timestamp );
			stmt.setLong(4, clientID);
			stmt.executeUpdate();

			// Without a deceased date only CLIENT is updated, and CLIENTRESIDENT keeps its current
			// value.
			if(deceasedDate != null)
			{
				// The first statement is closed before the variable is reused. Otherwise finally
				// would close only the second statement.
				DbUtils.close(stmt);

				sqlStatement = "update CLIENTRESIDENT set " +
				"	 DECEASEDDATE = ?, " +
				"	 SYSTEMUSER_ID = ?, " +
				"	 TIMESTAMP = ? " +
				"where CLIENT_ID = ? ";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setDate(1, deceasedDate);
				stmt.setLong(2, getSysUserID());
				// The same timestamp as the CLIENT update, so both rows show one change time.
				stmt.setTimestamp(3, timestamp );
				stmt.setLong(4, clientID);
				stmt.executeUpdate();
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}




	public void updateForHL7EndDateAndRemark(long clientID, java.sql.Date endDate, String remark) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		java. sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());

		try
		{
			//	update end date and remark
			String sqlStatement = "update CLIENT set " +
			"	 DATEINACTIVE = ?, " +
			"	 REMARK = ?, " +
			"	 SYSTEMUSER_ID = ?, " +
			"	 TIMESTAMP = ? " +
			"where CLIENT_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, endDate);
			stmt.setString(2, remark);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, timestamp );
			stmt.setLong(5, clientID);
			stmt.executeUpdate();
		}
		catch(Exception exc)
		{
			ExceptionHandlerServer.handle(exc);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}




	public String getClientSortingInfo(int sortingType, long clientID, boolean isPrivatePerson) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String ret = null;
		
		try
		{
			//need to find sorting information for client for given sortingType (field for sort)
			String sqlStatement = "";
			switch(sortingType)
			{
				case 5:		//	service team of the customer
					sqlStatement = "select st.code \n" +
					" from client c, customer cust, serviceteam st \n" +
					" where c.client_id = ? \n" +
					"       and c.customer_id = cust.customer_id \n" +
					"       and cust.serviceteam_id = st.serviceteam_id ";
					break;
				
				case 4:		//	delivery point
					// A private person has a delivery point directly. A resident reaches it
					// through room, distribution point and delivery point.
					if(isPrivatePerson)
					{
						sqlStatement = "select dp.code \n" +
						" from clientprivateperson cp, deliverypoint dp \n" +
						" where cp.client_id = ? and \n" +
						"       cp.deliverypoint_id = dp.deliverypoint_id ";
					}
					else
					{
						sqlStatement = "select dp.code \n" +
						" from clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp \n" +
						" where cr.client_id = ? and \n" +
						"       cr.departmentroom_id = dr.departmentroom_id \n" +
						"       and dr.distributionpoint_id = dip.distributionpoint_id \n" +
						"       and dip.deliverypoint_id = dp.deliverypoint_id ";
					}
					break;
				
				case 1:		//	department room and department number
				case 2:
				case 7:
					sqlStatement = "select dr.roomnumber, d.departmentnumber \n" +
					" from clientresident cr, departmentroom dr, department d \n" +
					" where cr.client_id = ? and \n" +
					"      cr.departmentroom_id = dr.departmentroom_id \n" +
					"       and dr.department_id = d.department_id ";
					break;
				
				default:
					// Unknown sorting types return null before any query is run.
					return null;
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);

			String str1 = null;
			String str2 = null;
			long nr = 0;

			rs = stmt.executeQuery();
			if(rs.next())
			{
				//set return value
				switch(sortingType)
				{
					// Sorting types 5, 4 and 2 return the text of column 1: the service team code,
					// the delivery point code, or the room number. For 2 the department number in
					// column 2 is ignored.
					case 5:
					case 2:		//	room number
					case 4:
						ret = rs.getString(1);
						break;
					// Types 1 and 7 return the department number as text. A NULL number reads as 0
					// and comes back as "0".
					case 1:		//	department number
					case 7:
						nr = rs.getLong(2);
						ret = ""+nr;
						break;
					default:
						ret = null;
						break;
				}
			}
		}
		catch(Exception exc)
		{
			ExceptionHandlerServer.handle(exc);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return ret;
	}




	/*
		returns either delivery point of private person or delivery point above distribution point of
		resident
	*/
	public DeliveryPoint getClientDeliveryPoint(long clientID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryPoint dp = null;

		try
		{
			// Union also removes duplicate rows. A client found through both paths with the same
			// delivery point yields one row, and only the first row is read.
			String sqlStatement =
			"select dp.deliverypoint_id, dp.code, dp.description \n" +
			"from client c, clientprivateperson cp, deliverypoint dp \n" +
			"where c.client_id = ? and " +
			"      c.client_id = cp.client_id \n" +
			"      and cp.deliverypoint_id = dp.deliverypoint_id \n" +
			"union \n" +
			"select dp.deliverypoint_id, dp.code, dp.description \n" +
			"from client c, clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp \n" +
			"where c.client_id = ? and " +
			"      c.client_id = cr.client_id \n" +
			"      and cr.departmentroom_id = dr.departmentroom_id \n" +
			"      and dr.distributionpoint_id = dip.distributionpoint_id \n" +
			"      and dip.deliverypoint_id = dp.deliverypoint_id ";
			stmt = con.prepareStatement(sqlStatement);
			// The client id appears once in each half of the union, so it is bound twice.
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				dp = new DeliveryPoint(rs.getLong(1));
				dp.setCode(rs.getString(2));
				dp.setDescription(rs.getString(3));
			}
		}
		catch(Exception exc)
		{
			ExceptionHandlerServer.handle(exc);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return dp;
	}




	public ArrayList getClientsByID(ArrayList clientsID) throws ServerArchipelException
	{
		ArrayList al = new ArrayList();
		
		try
		{
			Iterator itClient = clientsID.iterator();
			while(itClient.hasNext())
			{
				// Each element must be a Long. Any other type throws and goes to the exception
				// handler.
				long id = ((Long) itClient.next()).longValue();
				
				Client client = getClientByID(id);
				
				if(client instanceof ClientResident)
				{
					// The room is loaded before its distribution point is read, because the
					// distribution point is reached through the room.
					pdDepartmentRoom.loadInfo( ((ClientResident) client).getDepartmentRoom() );
					pdDistributionPoint.loadInfo( ((ClientResident)client).getDepartmentRoom().getDistributionPoint() );
				}
				
				al.add(client);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		
		return al;
	}




	/*
		returns the cost center of the distribution point the client belongs to,
		chosen by the customer's client setting
	*/
	public CostCenter getDefaultCostCenter(long customerID, long clientID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CostCenter cc = null;

		try
		{
			int custClients = 0;
			String sqlStatement = " select crs.customerclients, c.customer_id \n"+
			" from customer c, customerresidentialsettings crs  \n"+
			" where c.customer_id=crs.customer_id \n"+
			"   and c.customer_id = ? \n ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			// With no settings row the value stays 0, so the resident path is used.
			if(rs.next()) {
				custClients = rs.getInt(1);
			}
			// The settings result is closed here, before rs and stmt are reassigned for the cost
			// center query.
			DbUtils.close(stmt);
			DbUtils.close(rs);

			// A setting of 0 finds the cost center through the resident's room and its
			// distribution point. A setting of 1 finds it through the private person's
			// distribution point. The client id is bound for both branches of each union all.
			if(custClients == 0) {
				sqlStatement = "SELECT cc.COSTCENTER_ID, " +
				"cc.CODE, " +
				"cc.DESCRIPTION, " +
				"cc.INVOICEADDRESS_ID, " +
				"cc.CONTACTPERSON_ID, " +
				"cc.BENCHMARKCATEGORY_ID, " +
				"cc.budgetRelevant, " +
				" cc.EXPORTEDI, " +
				"cc.REQUISITIONNUMBER, " +
				"cc.ACCOUNTINGSTRING, " +
				"cc.EANNUMBER " +
				"from " +
				"clientresident cr, " +
				"departmentroom dr, " +
				"distributionpoint dip, " +
				"costcenter cc " +
				"where cr.client_id = ? " +
				"and cr.departmentroom_id = dr.departmentroom_id " +
				"and dr.distributionpoint_id = dip.distributionpoint_id " +
				"and dip.costcenter_id = cc.costcenter_id " +
				" union all " +
				"SELECT cc.COSTCENTER_ID, " +
				"cc.CODE, " +
				"cc.DESCRIPTION, " +
				"cc.INVOICEADDRESS_ID, " +
				"cc.CONTACTPERSON_ID, " +
				"cc.BENCHMARKCATEGORY_ID, " +
				"cc.budgetRelevant, " +
				" cc.EXPORTEDI, " +
				"cc.REQUISITIONNUMBER, " +
				"cc.ACCOUNTINGSTRING, " +
				"cc.EANNUMBER " +
				"from " +
				"client_link cr, " +
				"departmentroom dr, " +
				"distributionpoint dip, " +
				"costcenter cc " +
				"where cr.client_link_id = ? " +
				"and cr.departmentroom_id = dr.departmentroom_id " +
				"and dr.distributionpoint_id = dip.distributionpoint_id " +
				"and dip.costcenter_id = cc.costcenter_id";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, clientID);
				stmt.setLong(2, clientID);

				rs = stmt.executeQuery();
			}
			else if(custClients == 1) {
				sqlStatement = "SELECT cc.COSTCENTER_ID, " + 
				"cc.CODE, " +
				"cc.DESCRIPTION, " +
				"cc.INVOICEADDRESS_ID, " +
				"cc.CONTACTPERSON_ID, " +
				"cc.BENCHMARKCATEGORY_ID, " +
				"cc.budgetRelevant, " + 
				" cc.EXPORTEDI, " +
				"cc.REQUISITIONNUMBER, " +
				"cc.ACCOUNTINGSTRING, " +
				"cc.EANNUMBER " +
				"from clientprivateperson cpp, " + 
				"distributionpoint dip, " +
				"costcenter cc " + 
				"where cpp.client_id = ? " +
				"and cpp.distributionpoint_id = dip.distributionpoint_id " +
				"and dip.costcenter_id = cc.costcenter_id " +
				"union all " +
				"SELECT cc.COSTCENTER_ID,  " +
				"cc.CODE, " +
				"cc.DESCRIPTION,  " +
				"cc.INVOICEADDRESS_ID, "+
				"cc.CONTACTPERSON_ID,  " +
				"cc.BENCHMARKCATEGORY_ID,  " +
				"cc.budgetRelevant,  " +
				"cc.EXPORTEDI,  " +
				"cc.REQUISITIONNUMBER,\n" +
				"       cc.ACCOUNTINGSTRING,\n" +
				"cc.EANNUMBER\n" +
				"  from client_link       cpp, " + 
				" distributionpoint dip,  "+
				"costcenter        cc,  " + 
				" deliverypoint     dp\n" + 
				" where cpp.client_link_id = ?\n" +
				"   and cpp.deliverypoint_link_id = dp.deliverypoint_id " +
				"   and dip.deliverypoint_id = dp.deliverypoint_id " +
				"   and dip.costcenter_id = cc.costcenter_id";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, clientID);
				stmt.setLong(2, clientID);

				rs = stmt.executeQuery();
			}

			// Union all can return a row from client and from client_link. Only the first row is
			// taken.
			if (rs.next()) {
				cc = new CostCenter(rs.getLong(1));
				cc.setCode(rs.getString(2));
				cc.setDescription(rs.getString(3));
				long id4 = rs.getLong(4);
				// Invoice address, contact person and benchmark category are nullable foreign
				// keys. wasNull keeps a NULL from turning into an object with id 0.
				if ( rs.wasNull() )
					cc.setInvoiceAddress(null);
				else {
					Address adr = new Address(id4);
					cc.setInvoiceAddress(adr);
				}
				long id5 = rs.getLong(5);
				if ( rs.wasNull() )
					cc.setContactPerson(null);
				else {
					ContactPerson cp = new ContactPerson( id5 );
					cc.setContactPerson(cp);
				}

				long id6 = rs.getLong(6);
				if ( rs.wasNull() )
					cc.setBenchmarkCategory(null);
				else {
					BenchmarkCategory bc = new BenchmarkCategory( id6 );
					cc.setBenchmarkCategory( bc );
				}

				// Only an exact upper-case "Y" counts as budget relevant. NULL or any other value
				// is false.
				cc.setBudgetRelevant("Y".equals(rs.getString(7)) ? true : false);
				cc.setExportEdi(rs.getInt(8));
				cc.setRequisitionNumber(rs.getString(9));
				cc.setAccountingString(rs.getString(10));
				cc.setEanNumber(rs.getString(11));
			}
		}
		catch(Exception exc)
		{
			ExceptionHandlerServer.handle(exc);
			// On a handled exception this method returns null instead of a partly filled cost
			// center.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return cc;
	}




	public DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code) throws ServerArchipelException
	{
		// A null or empty code returns null without a query. The prefix loop also needs at least
		// one character.
		if(code == null || code.length() == 0) return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer condition = new StringBuffer();
		
		// one condition for every prefix of the code, longest first
		int i = code.length();
		do
		{
			// The loop runs code.length() times and adds one condition per prefix, so "AB1" yields
			// three extra placeholders for "AB1", "AB" and "A". Together with the full-code
			// condition before it, the full code is bound twice. That is harmless, and it keeps
			// the loop below simple.
			condition.append(" or upper(c.shortcountcode) = ?");
		}
		while(--i > 0);

		String sqlStatement =
		"SELECT c.client_id, c.clientnumber, c.name, c.flag_id, cr.laundryservicesparticipant"+
		"\n, DR.DEPARTMENTROOM_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \t"+
		",NVL (DR.SORTORDER, DR.ROOMNUMBER ) ,c.shortcountcode "+
		"FROM client c, clientresident cr "+
		",DEPARTMENT DEP, DEPARTMENTROOM DR "+
		"WHERE c.client_id = cr.client_id"+
		" and c.customer_id = ?"+
		" and c.dateactive <= ?"+
		" and c.dateinactive > ?"+
		" and (upper(c.shortcountcode) = ? "+condition.toString()+")"+
		"\n      AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID "+
		"      AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+
		"ORDER BY length(c.shortcountcode) desc";
		
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setString(index++, code.toUpperCase());
			// The binding order must match the placeholders: customer, today twice, the full code,
			// then the prefixes from longest to shortest. For "AB1" that is "AB1", "AB1", "AB",
			// "A". Each value is upper-cased to match upper(c.shortcountcode).
			for(int len = code.length(); len > 0; len--)
			{
				stmt.setString(index++, code.substring(0, len).toUpperCase());
			}

			rs = stmt.executeQuery();

			DTOSelectClient client = null;
			if (rs.next())
			{
				index = 1;
				client = new DTOSelectClient();
				client.setID( rs.getLong(index++) );
				client.setClientNumber( rs.getLong(index++) );
				client.setClientName( rs.getString(index++) );
				
				// Column 4 may be NULL. getLong then returns 0, and wasNull tells that apart from
				// a real flag, so a missing flag leaves the DTO without a flag.
				Flag flag = new Flag( rs.getLong(index++) );
				if (rs.wasNull() == false)
				{
					genericLoadInfo(flag);
					client.setFlag(flag);
				}
				
				client.setClientResidentServicesParticipant( "Y".equalsIgnoreCase( rs.getString(index++) ) ? true : false );
				
				// Column 6 is read only to test for SQL NULL. When it is null, the three room and
				// department columns are skipped so that index still points at column 10, the
				// short code.
				rs.getLong(index++);
				if (rs.wasNull() == false)
				{
					client.setDepartmentNo( rs.getLong(index++) );					
					client.setDepartmentDescription( rs.getString(index++) );
					// Column 9 is the room's sort order, or its room number when the sort order is
					// null.
					client.setRoomNo( rs.getString(index++) );
				}
				else
				{
					index++;
					index++;
					index++;
				}
				
				client.setShortCountCode( rs.getString(index++) );
			}

			// The first result is closed before the statement variables are reused. The finally
			// block then closes only the location query.
			DbUtils.close(rs, stmt);
			if(client == null) return null;

			stmt = con.prepareStatement("select lssl.rowcode, lssl.positioncode "+
				"from ltxsortsessionlocation lssl, ltxsortsessionloccontents lsslc "+
				"where lssl.ltxsortsessionlocation_id = lsslc.ltxsortsessionlocation_id "+
				"and lsslc.client_id = ? "+
				"order by lssl.rowcode, lssl.positioncode asc");
			stmt.setLong(1, client.getID() );
			rs = stmt.executeQuery();
			// Rows come ordered by row and position code, so a client stored in several locations
			// gets the lowest one.
			if (rs.next())
			{
				client.setRowCode( rs.getString(1) );
				client.setPositionCode( rs.getString(2) );
			}

			return client;
		}
		catch(Exception exc)
		{
			ExceptionHandlerServer.handle(exc);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
}
