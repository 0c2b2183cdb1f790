package obvatia.dal.pwb;
import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * Handles persistence of clients, residents and private persons.
 */
@Repository
public class PDClient extends PersistenceDelegate<Client> {

	@Override
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {

		long id = 0;

		int index = 1;

		Client client = (Client)po;

		// On create a fresh id is drawn from the CLIENT sequence and set on the object before
		// binding, so the caller's client carries its new id; on store no id is bound here and the
		// row id goes last as the where parameter instead.
		if (createOperation) {
			try {
	            id = getTableNextID(Transaction.getConnection(), "CLIENT");
			} catch (Exception ex) {
				// Any failure to get the next id is rethrown as an SQLException carrying the
				// localized message, with the original as cause.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}	

			client.setID(id);
			stmt.setLong(index++, client.getID());
		}
		
		// The timestamp is refreshed on every create and store, so the value bound below is always
		// the time of this call, not the one loaded earlier.
		client.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index++, client.getCustomer().getID());
		stmt.setLong(index++, client.getClientNumber());
		stmt.setString(index++, client.getLegacyCode());
		stmt.setString(index++, client.getName());
		stmt.setString(index++, client.getSearchName());
		stmt.setString(index++, client.getFirstName());
		stmt.setByte(index++, client.getGender());
		stmt.setString(index++, client.getEmail());
		stmt.setString(index++, client.getPhoneNumber());
		stmt.setString(index++, client.getMobilePhoneNumber());
		// Flag is optional: a missing flag is bound as SQL NULL, and the index is advanced once
		// after either branch.
		if (client.getFlag() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, client.getFlag().getID());
		}
		index++;
		stmt.setDate(index++, client.getFlagStartDate());
		stmt.setDate(index++, client.getDateActive());
		stmt.setDate(index++, client.getDateInactive());
		stmt.setString(index++, client.getRemark());
		stmt.setInt(index++, client.getClientType());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, client.getTimestamp());
		stmt.setInt(index++, client.getPresortNumber());
		stmt.setString(index++, client.getShortCountCode());
		stmt.setString(index++, client.getPublicServiceNumber());
		stmt.setInt(index++, client.getBudgetClient());
		
		stmt.setInt(index++, client.getAllowOneTimeCharge());
		stmt.setInt(index++, client.getAllowRepair());
		stmt.setInt(index++, client.getOneTimeCharge());
		stmt.setString(index++, client.getAdminNumber());
		
		// On create the creation user and time are this call's user and now; on store the values
		// already on the client are written back so an update never overwrites who created the row
		// or when.
		stmt.setLong(index++, (createOperation ? sysUserID : client.getCreationSystemUserID()));
		stmt.setTimestamp(index++, (createOperation ? Timestamp.valueOf(LocalDateTime.now()) : client.getCreationTimestamp()));

		// For an update the statement's last parameter is the client id, bound after all column
		// values; the order of the binds must match the column order of the prepared statement
		// exactly.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			// An update that touches no row raises an SQLException with vendor code 1403 so
			// callers handle it like a no-data-found error.
			if (rows == 0) {  
				// no row was updated: report "no data found"
				throw new SQLException("", "", 1403);
			}
		}

		// Returns the new id on create and 0 on store.
		return id;
	}


	/**
	 * Writes the resident part of a client; on create the id must already be set on the object,
	 * since it is bound as is and not drawn from a sequence.
	 */
	private long createOrStoreResident(PreparedStatement stmt, 
			PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		int index = 1;

		ClientResident clientresident = (ClientResident)po;

		if (createOperation) {
			stmt.setLong(index++, clientresident.getID());
		}

		stmt.setString(index++, clientresident.getLabelName());
		stmt.setDate(index++, clientresident.getBirthDate());
		stmt.setDate(index++, clientresident.getDeceseadDate());
		// Department room is required here; only the client category may be null.
		stmt.setLong(index++, clientresident.getDepartmentRoom().getID());
		if (clientresident.getClientCategory() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, clientresident.getClientCategory().getID());
		}

		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, clientresident.getTimestamp());

		// The laundry flag is stored as the string "Y" or "N".
		if (clientresident.isLaundryServicesParticipant()) {
			stmt.setString(index++, "Y");
		} else {
			stmt.setString(index++, "N");
		}

		stmt.setInt(index++, clientresident.getNumberOfLocations());

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			if (rows == 0) {  
				// no row was updated: report "no data found"
				throw new SQLException("", "", 1403);
			}
		}

		return clientresident.getID();
	}


	/**
	 * Writes the private person part of a client; the distribution point is required, the delivery
	 * point may be null.
	 */
	private long createOrStorePrivatePerson(PreparedStatement stmt,
			PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		int index = 1;

		ClientPrivatePerson clientprivateperson = (ClientPrivatePerson)po;

		if (createOperation) {
			stmt.setLong(index++, clientprivateperson.getID());
		}

		stmt.setLong(index++, clientprivateperson.getDistributionPoint().getID());
		if (clientprivateperson.getDeliveryPoint() != null) {
			stmt.setLong(index++, clientprivateperson.getDeliveryPoint().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, clientprivateperson.getTimestamp());

		
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			if (rows == 0) {  
				// no row was updated: report "no data found"
				throw new SQLException("", "", 1403);
			}
		}

		return clientprivateperson.getID();
	}



	public PersistentObject getMinClient(long customer_id) throws ServerArchipelException
	{
		return getMinMaxClient(true, customer_id);
	}

	public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException
	{
		return getMinMaxClient(false, customer_id);
	}

	/**
	 * Finds the client with the lowest or highest client number, within one customer or, when
	 * customerID is -1, over all clients; returns null when the handler swallows an error.
	 */
	public Client getMinMaxClient(boolean min, long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		int idx = 1;

		try {
			String sqlStatement = "select CLIENT.CLIENT_ID from CLIENT where CLIENTNUMBER = ";
			String sqlAddit = "";
			if (min) {
				sqlAddit = "select min(CLIENT.CLIENTNUMBER) ";
			} else {
				sqlAddit = "select max(CLIENT.CLIENTNUMBER) ";
			}

			String sqlWhere2 = "";
			String sqlTables = "from CLIENT ";
			String sqlWhere = null;
			// The customer filter is applied both inside the min/max subquery and to the outer
			// query, since client numbers are only unique per customer; with customerID 7 the
			// query reads "... where CLIENTNUMBER = (select max(...) from CLIENT where
			// CLIENT.CUSTOMER_ID = ?) and CUSTOMER_ID = ?" and both parameters get 7.
			if (customerID != -1) {
				sqlWhere = "where ";
				sqlWhere = sqlWhere.concat(" CLIENT.CUSTOMER_ID = ? "); 
				sqlWhere2 = sqlWhere2.concat(" and CUSTOMER_ID = ? ");
			} 

			if (sqlWhere != null) {
				sqlStatement = sqlStatement + "(" + sqlAddit + sqlTables + sqlWhere + ")" + sqlWhere2;
			} else {
				sqlStatement = sqlStatement + "(" + sqlAddit + sqlTables + ")";
			}

			stmt = con.prepareStatement(sqlStatement);
			if (customerID != -1) {
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, customerID);
			} 

			int i = 1;

			rs = stmt.executeQuery();

			// No row means no client matched, reported as an exhausted result set.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

			long id = rs.getLong(1);

			Client client = getClientByID(id);
			return client;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;

	}


	/**
	 * Returns the client number of another client of the same customer with the given short count
	 * code, excluding the client itself, or -1 when there is none; with several matches the first
	 * returned row wins.
	 */
	public long getClientSameShortCountCode(long customerID, long clientID, String shortCountCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
				"select CL.CLIENTNUMBER\r\n" +				  
				"  from CLIENT CL\r\n" + 
				" where CL.CLIENT_ID <> ?\r\n" + 
				"   and CL.CUSTOMER_ID = ?\r\n" +
				"   and CL.SHORTCOUNTCODE = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, clientID);
			stmt.setLong(index++, customerID);
			stmt.setString(index++, shortCountCode);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return -1L;
			}

			return rs.getLong(1);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return -1L;
	}

	/**
	 * Returns the highest client number for the customer; with no clients max yields NULL, which
	 * getLong reads as 0, and 0 is also returned when an error is handled.
	 */
	public long getMaxClientNumber(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select max(CLIENTNUMBER) from CLIENT where CUSTOMER_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,  customerID);

			rs = stmt.executeQuery();

			rs.next();
			return rs.getLong(1);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}


	/**
	 * Loads clients with their optional resident and private person parts through outer joins, so
	 * a client appears even with neither part; "where 0 = 0" lets callers append conditions
	 * starting with "and".
	 */
	private static String getSQLSelectAll() {
		return
				"select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER,\r\n" +
						"       C.LEGACYCODE, C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER,\r\n" +
						"       C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE,\r\n" +
						"       C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.PRESORTNUMBER, C.BUDGETCLIENT,\r\n" +
						"       C.ADMINNUMBER, C.CREATIONUSER_ID, C.CREATIONTIMESTAMP, CR.LABELNAME, CR.BIRTHDATE, " +
						"\t\t\t\tCR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, CR.TIMESTAMP, " +
						"\t\t\t\tCPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP, F.CODE, " +
						"\t\t\t\tDR.ROOMNUMBER, DR.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, CC.CATEGORYCODE, " +
						"\t\t\t\tCC.DESCRIPTION, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION \r\n" +
						"  from CLIENT C\r\n" +
						"  left outer join(CLIENTRESIDENT CR\r\n" +
						"  left outer join(DEPARTMENTROOM DR\r\n" +
						"  left outer join DEPARTMENT DEP\r\n" +
						"    on DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID) on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID\r\n" +
						"  left outer join CLIENTCATEGORY CC\r\n" +
						"    on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID) on C.CLIENT_ID = CR.CLIENT_ID\r\n" +
						"  left outer join(CLIENTPRIVATEPERSON CPP\r\n" +
						"  left outer join DISTRIBUTIONPOINT DIP\r\n" +
						"    on CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\r\n" +
						"  left outer join DELIVERYPOINT DELP\r\n" +
						"    on CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID) on C.CLIENT_ID = CPP.CLIENT_ID\r\n" +
						"  left outer join FLAG F\r\n" +
						"    on C.FLAG_ID = F.FLAG_ID\r\n" +
						" where 0 = 0\r\n"; 
	}


	/**
	 * Only clients that have a private person row, a distribution point with a department and a
	 * billing info row are returned, as those tables are joined inside the where clause; the last
	 * column sums the rent adjustment quantities and is NULL when there are none.
	 */
	private static String getSQLSelectAllPrivatePersons() {
		return
				"select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, C.NAME,\r\n" +
						"       C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER,\r\n" +
						"       C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE,\r\n" +
						"       C.REMARK, C.CLIENTTYPE, C.PRESORTNUMBER, C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER,\r\n" +
						"       C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED, C.BUDGETCLIENT, C.ADMINNUMBER, C.CREATIONUSER_ID, C.CREATIONTIMESTAMP,\r\n" +
						"       CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP, F.CODE,\r\n" +
						getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG") + ",\r\n" +
						"       DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION, DIP.DEPARTMENT_ID,\r\n" +
						"       DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, CB.CLIENTINVOICECATEGORY_ID, CIC.CODE, CIC.DESCRIPTION,\r\n" +
						"       CIC.ACTIVE,\r\n" +
						"       (select sum(CRA.QUANTITY)\r\n" + 
						"          from CLIENTRENTADJUSTMENT CRA\r\n" +
						"         where CRA.CLIENT_ID = C.CLIENT_ID)\r\n" +	
						"  from CLIENT C\r\n" +
						"  left outer join FLAG F\r\n" +
						"    on C.FLAG_ID = F.FLAG_ID, CLIENTPRIVATEPERSON CPP\r\n" +
						"  left outer join DELIVERYPOINT DELP\r\n" +
						"    on CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID, DISTRIBUTIONPOINT DIP,\r\n" +
						" DEPARTMENT DEP, CLIENTBILLINGINFO CB\r\n" +
						"  left outer join CLIENTINVOICECATEGORY CIC\r\n" +
						"    on CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID\r\n" +
						" where C.CLIENT_ID = CPP.CLIENT_ID\r\n" +
						"   and CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\r\n" +
						"   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" +
						"   and CB.CLIENT_ID = C.CLIENT_ID\r\n"; 
	}


	/**
	 * Only clients with a resident row, a department room with a department and billing info are
	 * returned; forWeb only switches the subselect that yields the flag description.
	 */
	private static String getSQLSelectAllResidents(boolean forWeb) {

		return
				"select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, C.NAME,\r\n" +
						"       C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER,\r\n" +
						"       C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE,\r\n" +
						"       C.REMARK, C.CLIENTTYPE, C.PRESORTNUMBER, C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER,\r\n" +
						"       C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED, C.BUDGETCLIENT, C.ADMINNUMBER, C.CREATIONUSER_ID, C.CREATIONTIMESTAMP,\r\n" +
						"       CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID,\r\n" +
						"       CR.SYSTEMUSER_ID, CR.TIMESTAMP, CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, F.CODE,\r\n" +
						(forWeb ? 
								getCFsDescriptionSubSelectForWeb("F.FLAG_ID", "FLAG") 
								: 
							getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG")) + ",\r\n" +
						"       DR.ROOMNUMBER, DR.ACTIVE, DR.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION,\r\n" +
						"       CC.CATEGORYCODE, CC.DESCRIPTION, CB.CLIENTINVOICECATEGORY_ID, CIC.CODE, CIC.DESCRIPTION,\r\n" +
						"       CIC.ACTIVE,\r\n" +
						"       (select sum(CRA.QUANTITY)\r\n" + 
						"          from CLIENTRENTADJUSTMENT CRA\r\n" +
						"         where CRA.CLIENT_ID = C.CLIENT_ID)\r\n" +	
						"  from CLIENT C\r\n" +
						"  left outer join FLAG F\r\n" +
						"    on C.FLAG_ID = F.FLAG_ID, CLIENTRESIDENT CR\r\n" +
						"  left outer join CLIENTCATEGORY CC\r\n" +
						"    on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID, DEPARTMENTROOM DR,\r\n" +
						" DEPARTMENT DEP, CLIENTBILLINGINFO CB\r\n" +
						"  left outer join CLIENTINVOICECATEGORY CIC\r\n" +
						"    on CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID\r\n" +
						" where C.CLIENT_ID = CR.CLIENT_ID\r\n" +
						"   and CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID\r\n" +
						"   and DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" +
						"   and CB.CLIENT_ID = C.CLIENT_ID\r\n";
	}


	/**
	 * Must keep the same from and where clauses as the resident select so the count matches the
	 * rows it returns.
	 */
	private static String getSQLSelectAllResidentsCountOnly() {

		return
				"select count(C.CLIENT_ID)\r\n" +
						"  from CLIENT C\r\n" +
						"  left outer join FLAG F\r\n" +
						"    on C.FLAG_ID = F.FLAG_ID, CLIENTRESIDENT CR\r\n" +
						"  left outer join CLIENTCATEGORY CC\r\n" +
						"    on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID, DEPARTMENTROOM DR,\r\n" +
						" DEPARTMENT DEP, CLIENTBILLINGINFO CB\r\n" +
						"  left outer join CLIENTINVOICECATEGORY CIC\r\n" +
						"    on CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID\r\n" +
						" where C.CLIENT_ID = CR.CLIENT_ID\r\n" +
						"   and CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID\r\n" +
						"   and DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" +
						"   and CB.CLIENT_ID = C.CLIENT_ID\r\n";
	}

}
