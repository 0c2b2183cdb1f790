/*
 * Reads and writes clients kept in the CLIENT table together with exactly one of two subtype
 * tables, CLIENTRESIDENT or CLIENTPRIVATEPERSON, and maps each row to a ClientResident or a
 * ClientPrivatePerson depending on which subtype row joins to it. Writes go through the inherited
 * create/store/remove flow: createOrStore binds the CLIENT statement, create and store then run
 * the matching subtype statement, the actionsBefore/After hooks save delivery points, billing info
 * and child collections, and createInfo, storeInfo and remove keep a CLIENT_LINK row in step. Most
 * read methods build SQL text, take their special conditions out of a SelectionCriteria before the
 * rest becomes a generic WHERE, bind placeholders in exactly the order they appear in the text,
 * and read columns with a running index, so a select list and the helper that reads it must always
 * change together. Failures go to ExceptionHandlerServer, after which most methods return null,
 * -1, 0, false or whatever was collected so far.
 */
package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.exceptions.NoDataFoundException;
import java.sql.SQLException;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.ClientFinishingMethod;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientProdFinishingMethod;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExhaustedResultSetException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.exceptions.DelPointAlreadyExistsException;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.BenchmarkCategory;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.pwb.DTOSelectClient;
import java.util.Iterator;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.util.ABSNumberUtils;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.util.ExceptionHandler;
import java.sql.CallableStatement;

/**
 * Persistence delegate for Client and its subtypes. The fields declared here are only
 * collaborating delegates and helpers; each method takes the connection of the current Transaction
 * and opens and closes its own statements, so calls share no query state apart from that
 * connection.
 */
@Repository
public class PDClient extends PersistenceDelegate<Client> {
	
	/**
	 * Used only in actionsBeforeCreatePO, to ask whether the client's customer already has a
	 * delivery point with the code of the new private person's delivery point.
	 */
	private PDDeliveryPoint pdDeliveryPoint;  
	/**
	 * Loads distribution-point data for residents in getClientsToInvoice and getClientsByID, after
	 * the department room has been loaded through pdDepartmentRoom.
	 */
	private PDDistributionPoint pdDistributionPoint; 
	/**
	 * Loads the resident's department room in getClientsToInvoice and getClientsByID; this must
	 * run before the room's distribution point is read, because that point hangs off the loaded
	 * room.
	 */
	private PDDepartmentRoom pdDepartmentRoom;  
	private PDClientCategory pdClientCategory; 
	/**
	 * Builds the legacy sort string in getClientsInBatchForSortDeviceScan from customer number,
	 * department number, room sort order, client number, search name, delivery point code and the
	 * sorting scheme ID.
	 */
	private PDLTXSortingScheme pdLTXSortingScheme; 
	/**
	 * Supplies the customer's default business unit in loadDetails.
	 */
	private PDCustomer pdCustomer;  
	/**
	 * Loads and stores the dialog flex fields of a client under the class name "Client".
	 */
	private PDDialogFlexFieldHelper<Client> dialogFlexFieldPDHelper; 
	/**
	 * Answers the INTERNALCALC module check in dynamicGetCollection and supplies the
	 * INVOICEINACTIVECLIENTS setting in existNullClientCategoryIDs.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private static final String LOAD_CLIENT_LINK = "select CLIENTNUMBER, NAME \tfrom CLIENT_LINK  where CLIENT_LINK_ID = ?";

	/**
	 * Fills the inherited statement texts for the generic create, store, remove, load and lock
	 * paths. The column order of each text must match the binding order in createOrStore and the
	 * subtype binders, and the layout the row readers expect.
	 */
	public PDClient() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Loads the clients (residents or private persons) that match the
	 * conditions of the selection criteria.<br>
	 *         
	 * @param   sc	An instance of persistence criteria object that has 
	 * 				the conditions.               
	 *
	 * @return  List	An List of business logic objects that match the 
	 * 					conditions of the selection criteria, or null if an
	 * 					error was handled.
	 * @exception  ServerArchipelException	Thrown if a problem occured in the
	 * 		                         	persistence layer.
	 */
	@Override   
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Only the statement and result set are closed in the finally block; the connection
		// belongs to the transaction and stays open.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Stays null until the query has run, so an early failure returns null through the catch
		// block rather than an empty list.
		ArrayList clientList = null;

		String 		sqlStatement;
		
		// Shared cursor: it is first the next placeholder number to bind and is then reused as the
		// column index while each row is read.
		int 		index = 1;
		long 		idTemp;	
		long 		id;
		
		Client 		client;
		// Today's date, against which the deceased date is compared when the residentsWithNoStops
		// filter is active.
		Date 		currentDate = Date.valueOf(LocalDate.now());
		
		// -1 means the combined default/processing/invoice business-unit filter is off; it is
		// bound only when it is above -1 and neither of the two other business-unit filters
		// applies.
		Long bu_id = -1L;
		
		// Decides whether the default business-unit clause also checks the internal processing BU,
		// which adds a fourth placeholder to that clause.
		boolean hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		
		try {
		
		// 1. Gather client info, resident or private
			String sqlColumns = " C.CLIENT_ID,"+ 
					" CR.CLIENT_ID id," + 
					" CPP.CLIENT_ID cppId," +  
					" C.CLIENTNUMBER," +
					" C.SEARCHNAME, " + 
					" C.NAME,"+ 
					" C.FIRSTNAME," + 
					" C.CUSTOMER_ID," +
					" CUST.CUSTOMERNUMBER," +
					" C.ADMINNUMBER, " +
					" C.CLIENTTYPE," +
					" C.DATEINACTIVE," +
					" C.PRESORTNUMBER," +
					" C.CREATIONUSER_ID," +
					" C.CREATIONTIMESTAMP, " +
					
					" \tCR.DEPARTMENTROOM_ID," +
					" DR.ROOMNUMBER," +
					" DR.DEPARTMENT_ID," +
					" DEP1.DEPARTMENTNUMBER," +
					" DEP1.DESCRIPTION, " + 
					" CR.DECEASEDDATE," +
					
					" CPP.DISTRIBUTIONPOINT_ID," +
					" DIP.DEPARTMENT_ID dipId," +
					" DEP.DEPARTMENTNUMBER depNo," +
					" DEP.DESCRIPTION depDesc ";
			// The subtype tables are left-outer-joined so that each client appears once whatever
			// its subtype, while the comma join to CUSTOMER, restricted by the WHERE, keeps only
			// clients with an existing customer. The select list relies on this shape: column 1 is
			// the client ID, column 2 the resident ID, column 3 the private-person ID, columns 4
			// to 15 client data, 16 to 21 the six resident columns and 22 to 25 the private-person
			// columns.
			String sqlFromWhere = " from CLIENT C\r\n" + 
					"  left outer join(CLIENTRESIDENT CR\r\n" + 
					"  left outer join(DEPARTMENTROOM DR\r\n" + 
					"  left outer join DEPARTMENT DEP1\r\n" + 
					"    on DR.DEPARTMENT_ID = DEP1.DEPARTMENT_ID) on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) on C.CLIENT_ID = CR.CLIENT_ID\r\n" + 
					"  left outer join(CLIENTPRIVATEPERSON CPP\r\n" + 
					"  left outer join(DISTRIBUTIONPOINT DIP\r\n" + 
					"  left outer join DEPARTMENT DEP\r\n" + 
					"    on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID) on CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID) on C.CLIENT_ID = CPP.CLIENT_ID, CUSTOMER CUST\r\n" + 
					" where C.CUSTOMER_ID = CUST.CUSTOMER_ID";
			
			// Keep only clients that have the given finishing method or no finishing method at all
			SelectionCriteria.ConditionObject condition = null;
			long excludeClientsWithoutFinishingMethodID = -1; //default: no filtering
			// The special condition is taken out of the criteria so that getSQLWhere never sees
			// this field name, which getDBColumnByProperty would reject.
			condition = sc.getConditionForField("excludeClientsWithoutFinishingMethodID");
			if (condition != null) {
				// A value of 0 or below leaves the filter at -1, so for example a value of 0
				// removes the condition without filtering anything.
				if ((Long) condition.getValue() > 0) {
					excludeClientsWithoutFinishingMethodID = (Long) condition.getValue();
				}
				sc.removeCondition(condition);
			}
			if (excludeClientsWithoutFinishingMethodID != -1) {
				// Keeps clients that have the given finishing method and also clients that have no
				// finishing method at all; adds exactly one placeholder, which is bound first.
				sqlFromWhere = sqlFromWhere +
								" and (exists (select 1\n" + 
								"                from CLIENTFINISHINGMETHOD CLFM\n" + 
								"                where CLFM.CLIENT_ID = C.CLIENT_ID\n" + 
								"                 and CLFM.FINISHINGMETHOD_ID = ?) or not exists\r\n" + 
								"      (select 1\n" + 
								"         from CLIENTFINISHINGMETHOD CLFM\n" + 
								"        where CLFM.CLIENT_ID = C.CLIENT_ID))\n" 
								;
			}
			
			
			// Only sets a flag; the filtering itself is done in Java while the rows are read,
			// because the deceased date is compared with today there.
			boolean bRemoveResNoStop = false;
			if (sc != null && sc.getConditionForField("residentsWithNoStops") != null) {
				bRemoveResNoStop = true; //skip resident clients whose service stopped on or before the current date
				sc.removeCondition(sc.getConditionForField("residentsWithNoStops"));
			}
			
			// When set, this clause adds three placeholders, all bound to the same BU ID: the
			// customer's default BU, or any activity whose processing or invoice BU matches.
			long filterForProcessingOrInvoiceingBU = -1; //default: no filtering
			condition = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU"); //a BU id of 0 is not taken into account
			if(condition != null) {
				if((Long)(condition.getValue()) > 0)
					filterForProcessingOrInvoiceingBU = (Long)condition.getValue();
				sc.removeCondition(condition);
			}
				
			if(filterForProcessingOrInvoiceingBU > 0) {
				sqlFromWhere = sqlFromWhere + 
						" AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" + 
								"     OR \n" + 
								"     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" + 
								"             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?))) \n"; 
			}
			
			// Unlike the filter above, any non-null value is taken, but the clause is appended
			// only for a value above 0, for example 12; it adds four placeholders because the
			// internal processing BU is checked as well.
			long filterForProcessingOrInvoiceingOrInternalBU = -1; //default: no filtering
			condition = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
			if(condition != null) {
				if(condition.getValue() != null)
					filterForProcessingOrInvoiceingOrInternalBU = (Long)condition.getValue();
				sc.removeCondition(condition);
			}
			if(filterForProcessingOrInvoiceingOrInternalBU > 0) {
				sqlFromWhere = sqlFromWhere + 
						" AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" + 
								"     OR \n" + 
								"     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" + 
								"             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ? OR CA.INTERNALPROCESSINGBU_ID = ?))) \n"; 
			}
			// With the INTERNALCALC module the internal processing BU is checked as well
			if (sc != null && sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice") != null) {
				// The condition is always read and removed, but its clause is appended further
				// down only when neither explicit BU filter is active, so the three filters never
				// stack.
				bu_id = ((Long) sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice").getValue()).longValue();
				
				String sqlInternalCalc = "";
				// With the INTERNALCALC module the clause gets a fourth placeholder for the
				// internal processing BU.
				if (hasINTERNALCALC) {
					sqlInternalCalc = " OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ";
				}
				
				// All three or four placeholders in this clause receive the same bu_id, so their
				// binding order below does not matter.
				String additionalSQL = "(cust.defaultbusinessunit_id = ? or exists (select 1 from CUSTOMERACTIVITIES " + " where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID "
						+ "and (CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.Invoicebusinessunit_Id = ? " + 
						sqlInternalCalc + 
                        ")))";
				
				sc.removeCondition(sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice"));
				// The same test guards the binding of bu_id below; the clause and its binds must
				// stay under identical conditions or every later placeholder shifts.
				if(filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0 )
					sqlFromWhere = sqlFromWhere.concat(" AND " + additionalSQL);
			}
				
			
			
			// 2. Append where for sql
			String sqlWhere = getSQLWhere(sc);
			// Remaining generic conditions come last in the WHERE, so their placeholders are bound
			// after all the special filters.
			if (sqlWhere != null) {
				sqlFromWhere = sqlFromWhere.concat(" AND " + sqlWhere);
			}
			
			
			// The full select is passed to the shared helper below, together with the FROM/WHERE
			// part and C.CLIENT_ID as the key column.
			sqlStatement = "select " + sqlColumns + sqlFromWhere;
			
     		// The text actually executed is the helper's result for these criteria; isCountSelect
     		// and doBindRowLoadVariables below depend on what the helper builds from sc.
     		String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc,sqlFromWhere,"",
     				"C.CLIENT_ID",
					this,sqlStatement);
			// A scrollable, read-only result set is requested for the helper-built query.
			stmt = con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			// Bind conditions for the additional filters
			index = 1;
			// Placeholders are bound in the order their clauses were appended: finishing method,
			// plain BU filter (3), BU filter with internal BU (4), default BU clause (3 or 4),
			// generic conditions, then the row-range values. Example: finishing method 7 and plain
			// BU 12 bind 7 at 1 and 12 at 2, 3 and 4, so generic conditions start at 5.
			if (excludeClientsWithoutFinishingMethodID != -1) {
				stmt.setLong(index++, excludeClientsWithoutFinishingMethodID);
			}
			if(filterForProcessingOrInvoiceingBU > 0) {
				stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
				stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
				stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
			}
			if(filterForProcessingOrInvoiceingOrInternalBU > 0) {
				stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
				stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
				stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
				stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
			}
			if(filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0) {
				if (bu_id > -1) {
					// With INTERNALCALC the extra placeholder is bound first; since every value is
					// bu_id this only keeps the count right.
					if (hasINTERNALCALC) {
						// Bind customer conditions for SELECT
						stmt.setLong(index++, bu_id);
					}
					// Bind customer conditions for SELECT
					stmt.setLong(index++, bu_id);
					stmt.setLong(index++, bu_id);
					stmt.setLong(index++, bu_id);
				}
			}
			// Bind conditions for where
			if (sqlWhere != null) {
				// doBindVariables starts at the first free position left by the special filters.
				doBindVariables(index, stmt, sc);
			}
			
			// Bind ROWNUM variables for row loading
			doBindRowLoadVariables(stmt,sc);
			
			rs = stmt.executeQuery();
			
			// The fetch size only serves as the initial capacity of the list.
			clientList = new ArrayList(rs.getFetchSize());
			boolean bAddClient = true;
			ClientResident cr = null;
			
			//CountSelect
			if (isCountSelect(sc) && rs.next()) {
				// A count query yields one row whose first column is the count; the list then
				// holds that single Long instead of clients.
				clientList.add(rs.getLong(1));
				return clientList;
			}
			//End countSelect
			
			while (rs.next()) {
				
				// Reset for each row, so a row that is skipped or filtered leaves nothing behind.
				client = null;
				
		    	bAddClient = true;
				// bind id to client
				index=1;
				// Column 1, the CLIENT ID, is read only to report an inconsistent row.
				id = rs.getLong(index++);
				// Column 2 is non-null only when a CLIENTRESIDENT row exists; wasNull decides the
				// subtype.
				idTemp = rs.getLong(index++);
				
				if (!rs.wasNull()) {
					client = new ClientResident(idTemp);
					// Both paths now stand at column 4: the resident path skips the private-person
					// ID, the private path has just read it.
					index++; // skip CLIENT_ID for check with ClientPrivatePerson
				} else {
					// Column 3 is non-null only when a CLIENTPRIVATEPERSON row exists.
					idTemp = rs.getLong(index++);
					
					if (!rs.wasNull()) {
						client = new ClientPrivatePerson(idTemp);
					} else {
						//Neither resident nor private person: log the inconsistency and skip the client
						String inconsistentClientUserMessage = String.format(
                                "Inconsistent CLIENT table: No matching found in RESIDENT or PRIVATEPERSON for the Client with ID = %d.",
                                id);
                        // A client with neither subtype row is logged and skipped; the loop goes
                        // on and the list simply lacks that client.
                        Exception InconsistentClientEx = new RuntimeException (inconsistentClientUserMessage);
						ExceptionHandlerServer.handleWithLogOnly(InconsistentClientEx,"");
                        continue;
					}
				}
				// Columns 4 to 15 are common to both subtypes and are read in select-list order.
				client.setClientNumber(rs.getLong(index++));
				client.setSearchName(rs.getString(index++));
				client.setName(rs.getString(index++));
				client.setFirstName(rs.getString(index++));
				
				// Only the customer ID and number are filled; other customer data is not loaded
				// here.
				client.setCustomer(new Customer(rs.getLong(index++)));
				client.getCustomer().setNumber(rs.getLong(index++));				
				client.setAdminNumber(rs.getString(index++));
				client.setClientType(rs.getInt(index++));
				
				client.setDateInactive(rs.getDate(index++));
				client.setPresortNumber(rs.getInt(index++));
				client.setCreationSystemUserID(rs.getLong(index++));
				client.setCreationTimestamp(rs.getTimestamp(index++));
				
				// Residents read the six resident columns 16 to 21; private persons skip them and
				// read 22 to 25.
				if (client instanceof ClientResident) {
					cr = (ClientResident)client;
										
					cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));
					cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));

					cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
					cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++));
					cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++));
					// Used by the stop filter below and later in the warning text.
					cr.setDeceseadDate(rs.getDate(index++));
					
					//Do not add residents whose service stopped
		    		if (bRemoveResNoStop && cr.getDeceseadDate() != null &&
		    				ABSDateUtils.compareSQLDates(cr.getDeceseadDate(), currentDate) <= 0) {
		    			// With the residentsWithNoStops filter, a resident whose deceased date is
		    			// today or earlier is dropped, for example one deceased yesterday, while
		    			// one whose date lies in the future is kept.
		    			bAddClient = false;
		    		}
					
				} else {
					ClientPrivatePerson cpp = (ClientPrivatePerson)client;
					
		    		// Jumps from column 16 to 22, the first private-person column.
		    		index += 6; // skip the resident columns
		    		
		    		cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		    		cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
		    		cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
		    		cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
		    		
				}
				
				// bAddClient is false only for residents removed by the stop filter.
				if (bAddClient) {
					clientList.add(client);
				}
    		}
			
			// Warn if nothing was found although the client number exists in the DB
			if (clientList.isEmpty() && sqlWhere != null && sqlWhere.indexOf("C.CLIENTNUMBER = ?") >= 0) {
				// Reached only when nothing matched although the criteria contain a condition on
				// the client number; builds an explanation of which criterion the existing client
				// fails.
				String notComplyReason = ""; 
				
				// One extra column is selected for each condition other than customer and client
				// number, in criteria order, so the values can be compared one by one below.
				StringBuffer newSqlBuff = new StringBuffer("select distinct C.CLIENTNUMBER ");
				int noOfCond = sc.getNoConditions();
				int saveIndexClientNumber = -1;
				int saveIndexCustomerID = -1;
				// The positions of the customer and client-number conditions are remembered so
				// their values can be bound to the diagnostic query.
				for (int i=0 ; i<noOfCond ; i++){
					//Take indexes of ClientNumber and customer for later
					if (sc.getField(i).equals("customer")) {
						saveIndexCustomerID = i;
					} else if (sc.getField(i).equals("clientNumber")) {
						saveIndexClientNumber = i;
					} else {
						newSqlBuff.append("," + getDBColumnByProperty(sc.getField(i)));
					}
				}
				
				String newSql = newSqlBuff.toString(); 
				
				// FROM
				String newSqlTables = " from CLIENT C ";
				
				// WHERE
				String newSqlWhere = " where C.CLIENTNUMBER = ? ";
				// The customer condition, when present, narrows the lookup to that customer's
				// client number.
				if (saveIndexCustomerID != -1 ) {
					newSqlWhere += " and C.CUSTOMER_ID = ? ";
				}
			
				// CONSTRUCT SQL
				newSql += newSqlTables + newSqlWhere;
				
				// The main result set and statement are closed before the variables are reused, so
				// the finally block only closes the diagnostic pair.
				DbUtils.close(rs, stmt);
				stmt = con.prepareStatement(newSql);
				// The client number is always placeholder 1 and the customer, when present,
				// placeholder 2.
				stmt.setObject(1, sc.getValue(saveIndexClientNumber));
				if (saveIndexCustomerID != -1) {
					stmt.setObject(2, sc.getValue(saveIndexCustomerID));
				}
				rs = stmt.executeQuery();
			
				// A row means the client number exists, so every other criterion is checked
				// against the stored value and each one that fails adds a line to the reason text.
				if (rs.next()) {
					
					// ClientNumber exists (first column in ResultSet)
					// check for other value
					int posToTakeObject = 2; // first column is ClientNumber
					for (int i=0 ; i<noOfCond ; i++) {
						if (!sc.getField(i).equals("customer") && !sc.getField(i).equals("clientNumber")) {
							// Dates and the presort number are read with typed getters so the
							// reason can show a formatted value; any other field is compared and
							// shown as a plain object.
							if (sc.getField(i).equals("dateActive")) {
								Date dbObj = rs.getDate(posToTakeObject);
								
								if (!realValueMatchWantedValue(sc.getRelOperator(i),sc.getValue(i),dbObj)) {
									notComplyReason += "\n - " + getResourceBundle().getString("msgPDClient1") +" "+ ABSDateUtils.getDefaultDateFormat().format(dbObj);
								}
							} else if (sc.getField(i).equals("dateInactive")) {
								Date dbObj = rs.getDate(posToTakeObject);
								
								if (!realValueMatchWantedValue(sc.getRelOperator(i),sc.getValue(i),dbObj)) {
									notComplyReason += "\n - " + getResourceBundle().getString("msgPDClient2Inactive") +" "+ ABSDateUtils.getDefaultDateFormat().format(dbObj);
								}
							} else if (sc.getField(i).equals("presortNumber")) {
								int dbObj = rs.getInt(posToTakeObject);
								
								if (!realValueMatchWantedValue(sc.getRelOperator(i),sc.getValue(i),dbObj)) {
									notComplyReason += "\n - " + getResourceBundle().getString("msgPDClient4") +" "+ dbObj;
								}
								
							} else {
								if (!realValueMatchWantedValue(sc.getRelOperator(i),sc.getValue(i),rs.getObject(posToTakeObject))) {
									notComplyReason += "\n -  " + getResourceBundle().getString("msgPDCustomer15") +" "+  getDBColumnByProperty(sc.getField(i)) + ":" + rs.getObject(posToTakeObject);
								}
								
							}
							// Advances only for conditions that added a column, keeping column
							// positions aligned with the select list.
							posToTakeObject++;
						}
					}
					
					// cr and bAddClient still hold the state of the last row read in the main
					// loop, so a resident dropped by the stop filter adds its stop date to the
					// reason.
					if (!bAddClient && cr != null) {
						notComplyReason += "\n - " + getResourceBundle().getString("msgServiceStopped") + " " + ABSDateUtils.getDefaultDateFormat().format(cr.getDeceseadDate());
					}
					
				} else {
					//Raise warning
					notComplyReason = "\n - " + getResourceBundle().getString("msgPDClient3");
				}
				
				// The warning carries the collected reasons and passes through the general catch
				// block below to ExceptionHandlerServer.handle.
				throw new WarningException(notComplyReason,"");
			} 
		} catch (ProcessCancelledException pce) {
			//Do nothing, return what was loaded so far.
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Any other failure has already been handled, and the caller receives null.
			return null;
		} finally {
			try {
				// Closing is wrapped on its own so that a failure while closing is handled and
				// does not replace the method's result.
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return clientList;
	}

    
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
    // Switchboard search: the statement is built from a fixed select plus special SRCH_ conditions
    // taken out of the criteria, and the rest goes through getSQLWhere with the lower-case aliases
    // that getDBColumnByProperty maps the SRCH_ names to.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    SelectionCriteria.ConditionObject co = null;
    Date currentDate = Date.valueOf(LocalDate.now());
    // Stays null until the query has run, so a failure before that returns null.
    ArrayList al = null;
    // Collects the additional conditions; a customer filter further down replaces whatever the
    // business-unit filter put here.
    String sql1 = ""; // to save the additional condition
    String sqlWhere = "";
    String sqlFrom = "";
    
    try
        {
        // Reads the customer's residential setting that decides, for a department filter, whether
        // the department is taken from the room or from the distribution point.
        String sql = "select crs.customerclients from customerresidentialsettings crs\n" +
        			"where crs.customer_id = ? ";
    	
        // Column order read by the loop: 1 client ID, 2 resident ID (only checked for null), then
        // client, customer, business unit, client dates, creation data, and for residents room,
        // department, category, contact person and address.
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
        // The invoice-header join carries the first placeholder of the whole statement, its
        // document type, because the FROM clause precedes the WHERE.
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
        // Every client is joined to its customer and to that customer's default business unit.
        sqlWhere = " where cust.customer_id = cl.customer_id\n"+
                   "\t and cust.defaultbusinessunit_id = bu.businessunit_id";

        /*** START ADDITIONAL CONDITIONS FOR CLIENTS*****************************************************/
        long buID = -1;

        // A missing criteria object is replaced by an empty one so the lookups below can run.
        if (sc == null)
           {
           sc = new SelectionCriteria();
           }

        // Check if a BusinessUnit has been selected
        co = sc.getConditionForField ("SRCH_BUSINESSUNIT");
        // The business-unit value is written into the SQL text rather than bound, so it adds no
        // placeholder.
        if (co != null)
           {
           // Add additional condition into sql-statement
           buID = ((Long) co.getValue()).longValue();
           sc.removeCondition (co);
           }
        // Example: BU 4 keeps clients whose customer has default BU 4 or has an activity whose
        // processing BU is 4.
        if (buID > 0)
           {
           sql1 += " and ( bu.businessunit_id = " + buID + 
        	   "      or exists (select 1 from customeractivities ca where ca.customer_id = cust.customer_id and ca.processbusinessunit_id = " + buID + ") )\n";
           }

        long customerID = -1L;
        int customerFunction = -1;

        
        co = sc.getConditionForField ("SRCH_CUSTOMER");
        // SRCH_CUSTOMER is expected together with SRCH_CUSTOMER_FUNCTION, which is read and
        // removed right after it.
        if (co != null)
           {
           customerID = (Long)co.getValue();
           sc.removeCondition(co);
           co = sc.getConditionForField("SRCH_CUSTOMER_FUNCTION");
           customerFunction = (Integer)co.getValue();
           sc.removeCondition(co);
           }
        if (customerID > 0)
           {
           // A customer filter replaces any business-unit clause collected so far.
           sql1 = ""; // Reset additional where-statement
           // 0 matches the customer itself, 1 its debtor and 2 its master account; any other value
           // adds no customer clause at all.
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
        // Department filter; its value is written into the SQL text.
        if (co != null)
           {
           // Add additional condition into sql-statement
           long departmentID = ((Long) co.getValue()).longValue();

           // Read the customer's residential settings to decide which department column to filter on
           int customerClients = 0;           
           // The residential setting is read only when both a customer and a department are given;
           // otherwise it stays 0 and the room's department is used.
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
           // The private-person join that defines the dp alias is always added with a department
           // filter, whichever column the condition uses.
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
            // The flag ID is written into the text and adds no placeholder.
            sql1 += " and cl.flag_id = " + flagID + " \n";
            filterForClientFlag = true;
            sc.removeCondition(co);
           }

        // Create sql from sql-string and selectioncriteria
        sqlWhere +=  sql1;
        // Criteria left after the special conditions have been removed become a generic WHERE
        // whose placeholders follow the date ones.
        String sqlWhereSc = getSQLWhere(sc);
        if (sqlWhereSc != null)
            {
            sqlWhere = sqlWhere.concat(" AND " + sqlWhereSc );
            }

        sqlStatement += sqlFrom + sqlWhere;
        
        // Closes the residential-settings query, if it ran, before the variables are reused for
        // the main statement.
        DbUtils.close(rs, stmt); 
        
        // Create statement
        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        // Placeholder 1 is the invoice document type in the FROM clause, bound to 3; the active
        // dates follow at 2 and 3, then the generic conditions.
        stmt.setLong(index++,3L);
        if (filterForActiveClients)
        	{
        	stmt.setDate(index++,currentDate);
        	stmt.setDate(index++,currentDate);
        	}
         if (sqlWhereSc !=null)
         {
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

         // Each row becomes a new object; a resident with several contact persons comes back once
         // per contact person, each object holding only that one contact.
         while (rs.next())
            {
            Client client = null;

            idx = 1;
            id = rs.getLong(idx++);
            // resident id, only checked for null
            rs.getLong(idx++);
            // A non-resident becomes a plain Client, not a ClientPrivatePerson, because this query
            // has no private-person ID column.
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
            // The business unit read here is the customer's default BU from the join.
            client.getCustomer().setDefaultBU(bu);
            // client
            client.setGender (rs.getByte(idx++));
            client.setDateActive (rs.getDate(idx++));
            client.setDateInactive (rs.getDate(idx++));
            client.setAdminNumber(rs.getString(idx++));
            
            client.setCreationSystemUserID(rs.getLong(idx++));
            client.setCreationTimestamp(rs.getTimestamp(idx++));
            bAddClient = true;
            
         // Only residents read the room, department, category and contact columns; for other
         // clients the remaining columns are ignored.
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
            // A null contact-person ID means the outer join found no contact, so the six name,
            // phone and address columns are skipped.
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
               idx++; idx++; idx++; idx++; idx++; idx++;
               }
            }
         al.add (client);
         }

        return al;
        }
        
     catch (SQLException e)
      {
      // Only SQLException is caught here; other exceptions leave the method after the finally
      // block closes the statement.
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
    // Same lookup without excluding residents whose service has stopped.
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
    // Stays -1 until a valid client has been seen, so no match or an early error gives -1.
    long clientNumber = -1L;

    try
      {
      String sqlStatement = "SELECT C.CLIENTNUMBER \n";      
      // Adds the resident's deceased date as column 2, null for a client without a resident row.
      if (onlyResidentsWithNoStops)
    	  sqlStatement += " , (select cr.deceaseddate from clientresident cr where cr.client_id = c.client_id) ";
      sqlStatement += "FROM CLIENT C \n";
      sqlStatement += "WHERE C.CUSTOMER_ID = ? \n";
      // Without a delivery date every client of the customer counts, whatever its activity dates.
      if (delDate != null)
         {
         // Active on the date means DATEACTIVE is on or before it and DATEINACTIVE strictly after
         // it.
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
        // The check comes before the validity test, so any second row after one valid client, even
        // a stopped resident, returns -1.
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
           // A resident deceased on or before the delivery date is skipped and does not count as
           // the single client. Example: rows for a resident deceased before the date and for
           // client 17 return 17; rows for clients 17 and 23 return -1.
           if (deceasedDate !=null && ABSDateUtils.compareSQLDates(deceasedDate, delDate) <= 0)
              validClient = false;
           }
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
       // After handling, the value found so far is returned, which is -1 unless a valid client had
       // already been read.
       ExceptionHandlerServer.handle(e);
       }
    finally
       {DbUtils.close(rs, stmt);}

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
    // Loads private persons with their flag, distribution point, department, delivery point,
    // invoice category and rented total, plus billing info and flex fields loaded per client.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;       
    ArrayList al = null;    
    
    try
       {
       // The base select already ends in a WHERE with the joins, so each addition starts with AND.
       String sqlStatement = getSQLSelectAllPrivatePersons();

       if (onlyActive)
          {
          // Unlike the resident query, the inactive date is inclusive here: a client whose
          // DATEINACTIVE equals the date still counts as active.
          sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE >= ?");
          }
                 
       String sqlWhere = getSQLWhere(sc);
       if (sqlWhere != null)
          {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere );
          }
       stmt = con.prepareStatement(sqlStatement);
       // Placeholder 1 is the session language ID, consumed by the flag-description subselect of
       // the base text; the date placeholders therefore start at 2.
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
          // Generic conditions start after the language ID, and after the two dates when
          // onlyActive is set.
          doBindVariables(onlyActive ? 4 : 2, stmt, sc);
          }
       rs = stmt.executeQuery();
       al = new ArrayList(rs.getFetchSize());

       while (rs.next())
          {             
          // Column 1 is the client ID; each loader reads its block from the index it gets and
          // returns the next one, so their call order must match the select list.
          ClientPrivatePerson cpp = new ClientPrivatePerson(rs.getLong(1));
          // Client columns 2 to 27, private-person columns 28 to 31, flag code and description 32
          // and 33, then distribution point, delivery point and department 34 to 40, invoice
          // category 41 to 44 and the rented total at 45.
          int index = loadClientFromRS(rs, cpp, 2);
          index = loadPrivatePersonFromRS(rs, cpp, index);
          index = loadClientFKFromRS(rs, cpp, index);
          index = loadPrivatePersonFKFromRS(rs, cpp, index);          
          // Billing info is loaded with one extra lookup per client; a client without billing info
          // gets null here.
          cpp.setBillingInfo(new ClientBillingInfo(cpp.getID()));
          try
          {
          this.genericLoadInfo (cpp.getBillingInfo());    //PD2PD
          }
          catch (NoDataFoundException ndfe)
          {
          cpp.setBillingInfo(null);
          }
          // If billing info was set to null above, this loader creates an empty one again before
          // storing the invoice category.
          index = loadClientInvoiceCategoryInfoFromRS(rs, cpp, index);
          index = loadRentQty(rs, cpp, index);
          // Flex fields are also loaded per client, one lookup each.
          dialogFlexFieldPDHelper.loadFlexFields(cpp,  Client.class.getSimpleName());
          
          al.add(cpp);
          }
       return al;
       }
    catch(Exception e)
       {
       // After handling, null is returned instead of a partial list.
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
    // Resident counterpart of getCollectionPrivatePersons, with the same loading steps per row.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;       
    ArrayList al = null;    
    
    try
       {
       String sqlStatement = getSQLSelectAllResidents(false);

       if (onlyActive)
          {
          // Active on the date requires DATEACTIVE on or before it; a resident with a deceased
          // date counts only while that date lies after it, otherwise DATEINACTIVE must lie after
          // it. Example: a resident deceased two days before the date is excluded even if
          // DATEINACTIVE is later.
          sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND  (((CR.DECEASEDDATE IS NOT NULL) AND (CR.DECEASEDDATE > ?)) OR ((CR.DECEASEDDATE IS NULL) AND (C.DATEINACTIVE > ?))) ");
          }
                 
       String sqlWhere = getSQLWhere(sc);
       if (sqlWhere != null)
          {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere );
          }
       stmt = con.prepareStatement(sqlStatement);
       // Placeholder 1 is the session language ID for the flag-description subselect, so the three
       // date placeholders occupy 2 to 4.
       stmt.setLong(1,this.getSession().getCurrentLanguage().getID());
       if (onlyActive)
          {
          if (deliveryDate == null)
             {
             Date today = Date.valueOf(LocalDate.now());
             stmt.setDate(2,today); //fromDate
             stmt.setDate(3,today); //toDate
             // The same date fills the active, deceased and inactive comparisons, in text order.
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
          // Generic conditions start at 5 after the three dates, or at 2 without them.
          doBindVariables(onlyActive ? 5 : 2, stmt, sc);
          }
       rs = stmt.executeQuery();
       al = new ArrayList(rs.getFetchSize());

       while (rs.next())
          {             
          ClientResident cr = new ClientResident(rs.getLong(1));
          // Client columns 2 to 27, resident columns 28 to 36, flag 37 and 38, room, department
          // and category 39 to 45, invoice category 46 to 49 and the rented total at 50.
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
     * Reads the summed rent-adjustment quantity; a client without adjustments gets a SQL NULL sum,
     * which getInt turns into 0.
     */
    private int loadRentQty(ResultSet rs, Client cr, int index) throws SQLException {
    	int qty = rs.getInt(index++);
    	cr.setTotalRented(qty);
    	return index;
    }

  /**
   * Web list of residents, or with countOnly a single-row count over the same tables and filters;
   * the special conditions are taken out of the criteria before the generic WHERE is built.
   */
  public ArrayList getAllResidentsForWeb(SelectionCriteria sc, ArrayList filters, boolean countOnly, WebLanguagesDTO webLanguages)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    // 0 means no activity filter; 2, 3 and 4 select the three date clauses below.
    int selectCriteria = 0;
    boolean selectCriteriaClientType = false;

    try {
      String sqlStatement = countOnly ? getSQLSelectAllResidentsCountOnly() : getSQLSelectAllResidents(true);
      /* active of inactive is een aparte conditie */
      if (sc != null && sc.getConditionForField("clientActive") != null) {
        selectCriteria = 2;
        sc.removeCondition(sc.getConditionForField("clientActive"));
      }
      if (sc != null && sc.getConditionForField("clientInactive") != null) {
        selectCriteria = 3;
        sc.removeCondition(sc.getConditionForField("clientInactive"));
      }
      if (sc != null && sc.getConditionForField("calledForMoveClientItem") != null) {
        selectCriteria = 4;
        sc.removeCondition(sc.getConditionForField("calledForMoveClientItem"));
      }
      if (sc != null && sc.getConditionForField("clientType") != null) {
        // Only a flag; the client type excluded is the fixed value bound below, not the
        // condition's own value.
        selectCriteriaClientType = true;
        sc.removeCondition(sc.getConditionForField("clientType"));
      }

      if (selectCriteria == 2) {
        // Active today: started on or before today and inactive only after today.
        sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE > ?\n");
      } else if (selectCriteria == 3) {
        // Not active today: either not yet started or already inactive.
        sqlStatement = sqlStatement.concat(" AND (C.DATEACTIVE > ? OR C.DATEINACTIVE <= ?)\n");
      } else if (selectCriteria == 4) {
        // Not yet inactive today, with no check of the start date.
        sqlStatement = sqlStatement.concat(" AND C.DATEINACTIVE > ? AND NOT C.DATEINACTIVE <= ? \n");
      }

      if (selectCriteriaClientType) {
        sqlStatement = sqlStatement.concat(" AND C.CLIENTTYPE != ? \n");
      }
      // The filter list holds a type and a value string; only type 1, department IDs, is handled.
      if (filters != null && filters.size() == 2) {
        int type = (int) filters.get(0); //1 = filter on department IDs
        String values = (String) filters.get(1);

        // The ID list goes into the SQL text, so it is checked first; anything besides digits,
        // commas, whitespace and hyphens raises IllegalArgumentException, which the catch below
        // handles.
        if (type == 1) {
          // the ID list is put into the SQL text, so it may only hold numbers and separators
          if (values != null && !values.matches("[\\d,\\s-]*")) {
            throw new IllegalArgumentException("Invalid department ID list");
          }
          sqlStatement = sqlStatement.concat(" AND DEP.DEPARTMENT_ID in (" + values + ")\n");
        }
      }
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      //!!eventueel order by aanpassen!!
      sqlStatement = sqlStatement.concat(" ORDER BY C.CLIENTNUMBER ");

      // Placeholder order: two web language IDs (full select only), two dates for modes 2 to 4,
      // the client type, then the generic conditions.
      stmt = con.prepareStatement(sqlStatement);

      int startIndex = 1;
      // The count select has no flag-description subselect, so the language IDs are bound only for
      // the full select.
      if (!countOnly) {
        stmt.setLong(startIndex++, webLanguages.getWebUserLanguageID());
        stmt.setLong(startIndex++, webLanguages.getWebUserPlantLanguageID());
      }

      if (selectCriteria == 2 || selectCriteria == 3) {
        Date today = Date.valueOf(LocalDate.now());
        stmt.setDate(startIndex++, today);
        stmt.setDate(startIndex++, today);
      }

      if (selectCriteria == 4) {
        Date today = Date.valueOf(LocalDate.now());
        stmt.setDate(startIndex++, today);
        stmt.setDate(startIndex++, today);
      }

      if (selectCriteriaClientType) {
        // Excludes clients whose type equals 1.
        stmt.setInt(startIndex++, 1);
      }

      if (sqlWhere != null) {
        doBindVariables(startIndex, stmt, sc);
      }

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        if (countOnly) {
          // The count query returns one row, so the list holds a single Integer.
          int count = rs.getInt(1);
          al.add(Integer.valueOf(count));
        } else {
          //load resident for web
          ClientResident clientResident = new ClientResident(rs.getLong(1));
          // Reads client columns 2 to 27 and resident columns 28 to 36.
          int index = loadClientFromRS(rs, clientResident, 2);
          index = loadResidentFromRS(rs, clientResident, index);

          //read flag info for flag description
          if (clientResident.getFlag() != null) {
            clientResident.getFlag().setCode(rs.getString(index++));
            clientResident.getFlag().addDescription(new DescriptionObject('X', null, rs.getString(index++)));
          } else {

            index++;  //skip flag code
            index++;  //skip flag description
          }

          // Room, department and category columns follow the flag columns.
          index = loadResidentFKFromRS(rs, clientResident, index);

          //să avem info de billing - dacă există
          clientResident.setBillingInfo(new ClientBillingInfo(clientResident.getID()));
          try {
            genericLoadInfo(clientResident.getBillingInfo());
            // The bank institution is loaded as well, but only when the billing info references
            // one.
            if (clientResident.getBillingInfo().getBankInstitution() != null && clientResident.getBillingInfo().getBankInstitution().getID() > -1) {
              genericLoadInfo(clientResident.getBillingInfo().getBankInstitution());
            }
          } catch (NoDataFoundException ndfe) {
            //dacă nu sunt date de billing
            clientResident.setBillingInfo(null);
          }
          index = loadClientInvoiceCategoryInfoFromRS(rs, clientResident, index);
          index = loadRentQty(rs, clientResident, index);

          al.add(clientResident);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On error the method returns null, even if rows were already read.
      al = null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Loads every match by setting the row range on the caller's criteria to 1 through
   * Integer.MAX_VALUE before delegating.
   */
  @Override
  public ArrayList<Client> getCollection(SelectionCriteria sc)
      throws ServerArchipelException {
    try {
      sc.setBeginRow(1L);
      sc.setEndRow(Integer.MAX_VALUE);
      return (ArrayList) dynamicGetCollection(sc);
    } catch (WarningException we) {
      // The warning for an existing client number that fails the other criteria ends here as a
      // null result.
      return null;
    }
  }

  /**
   * Light list for combo boxes: only ID, customer ID, number and name per client.
   */
  public ArrayList getCollectionForCombo(SelectionCriteria sc)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Starts as an empty list, so an error before the query runs returns an empty list, and one
    // while reading returns the rows read so far.
    ArrayList al = new ArrayList();

    try {
      // The where 0 = 0 lets the generic conditions be appended with AND.
      String sqlStatement = "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.NAME "
          + "from CLIENT C where 0 = 0 ";

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        int idx = 1;
        long id = rs.getLong(idx++);
        Client c = new Client(id);
        c.setCustomer(new Customer(rs.getLong(idx++)));
        c.setClientNumber(rs.getLong(idx++));
        c.setName(rs.getString(idx++));
        al.add(c);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Loads one client by ID, choosing the subtype from its subtype row, and returns null after
   * handling when none is found.
   */
  public Client getClientByID(long id)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // An empty result is raised as an SQLException with code 1403, the "not found" case, so it
        // reaches the handler like any other failure.
        throw new SQLException("", "", 1403); // not found
      }

      return getClientFromRS(rs);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Reads 26 consecutive client columns from index, in the order customer ID, client number,
   * legacy code, name, search name, first name and so on; every select passed here must list them
   * in this order. Returns the index of the next column.
   */
  private int loadClientFromRS(ResultSet rs, Client client, int index)
      throws SQLException {
    /* general info */
    client.setCustomer(new Customer(rs.getLong(index++)));
    client.setClientNumber(rs.getLong(index++));
    client.setLegacyCode(rs.getString(index++));
    client.setName(rs.getString(index++));
    client.setSearchName(rs.getString(index++));
    client.setFirstName(rs.getString(index++));
    client.setGender(rs.getByte(index++));
    client.setEmail(rs.getString(index++));
    client.setPhoneNumber(rs.getString(index++));
    client.setMobilePhoneNumber(rs.getString(index++));

    long id2 = rs.getLong(index++);
    // A NULL flag column leaves the client without a flag, and loadClientFKFromRS then skips the
    // flag code and description.
    if (rs.wasNull()) {
      client.setFlag(null);
    } else {
      client.setFlag(new Flag(id2));
    }
    client.setFlagStartDate(rs.getDate(index++));
    client.setDateActive(rs.getDate(index++));
    client.setDateInactive(rs.getDate(index++));
    client.setRemark(rs.getString(index++));
    client.setClientType(rs.getInt(index++));
    client.setPresortNumber(rs.getInt(index++));
    client.setShortCountCode(rs.getString(index++));
    client.setPublicServiceNumber(rs.getString(index++));
    client.setAllowOneTimeCharge(rs.getInt(index++));
    client.setAllowRepair(rs.getInt(index++));
    client.setOneTimeCharge(rs.getInt(index++));
    client.setBudgetClient(rs.getInt(index++));
    client.setAdminNumber(rs.getString(index++));
    /* creation info */
    client.setCreationSystemUserID(rs.getLong(index++));
    client.setCreationTimestamp(rs.getTimestamp(index++));
    return index;
  }

  /**
   * Reads nine resident columns, from label name to number of locations, and returns the next
   * index.
   */
  private int loadResidentFromRS(ResultSet rs, ClientResident cr, int index)
      throws SQLException {
    /* Resident specific data */
    cr.setLabelName(rs.getString(index++));
    cr.setBirthDate(rs.getDate(index++));
    cr.setDeceseadDate(rs.getDate(index++));

    // Only the room ID is set here; loadResidentFKFromRS later fills the room's details on this
    // same object.
    cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));

    long id = rs.getLong(index++);
    // A NULL category leaves the category null, and loadResidentFKFromRS then skips the category
    // code and description.
    if (rs.wasNull()) {
      cr.setClientCategory(null);
    } else {
      cr.setClientCategory(new ClientCategory(id));
    }
    /* system info */
    cr.setSystemUserID(rs.getLong(index++));
    cr.setTimestamp(rs.getTimestamp(index++));

    // Any value other than "Y", including NULL, reads as false.
    cr.setLaundryServicesParticipant("Y".equals(rs.getString(index++)));

    cr.setNumberOfLocations(rs.getInt(index++));

    return index;
  }

  /**
   * Reads four private-person columns and returns the next index; the distribution point is
   * required, the delivery point optional.
   */
  private int loadPrivatePersonFromRS(ResultSet rs, ClientPrivatePerson cpp, int index)
      throws SQLException {
    cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
    long id = rs.getLong(index++);
    if (rs.wasNull()) {
      cpp.setDeliveryPoint(null);
    } else {
      cpp.setDeliveryPoint(new DeliveryPoint(id));
    }

    /* system info */
    cpp.setSystemUserID(rs.getLong(index++));
    cpp.setTimestamp(rs.getTimestamp(index++));

    return index;
  }

  /**
   * Always consumes two columns, flag code and description, so the index stays aligned whether or
   * not the client has a flag.
   */
  private int loadClientFKFromRS(ResultSet rs, Client client, int index)
      throws SQLException {
    if (client.getFlag() != null) {
      client.getFlag().setCode(rs.getString(index++));

      DescriptionObject flagDesc = new DescriptionObject();
      // The description is tagged with the session language, the same one bound to the query's
      // description subselect.
      flagDesc.setLanguage(getSession().getCurrentLanguage());
      flagDesc.setDescription(rs.getString(index++));
      client.getFlag().addDescription(flagDesc);
    } else {
      index++;
      index++;
    }
    // todo: add Finishing Methods
    return index;
  }

  /**
   * Consumes seven columns; expects loadResidentFromRS to have set the department room and, when
   * present, the client category.
   */
  private int loadResidentFKFromRS(ResultSet rs, ClientResident cr, int index)
      throws SQLException {
    /* Resident loading */
    cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));
    cr.getDepartmentRoom().setActive("Y".equals(rs.getString(index++)));
    cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
    cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++));
    cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++));
    if (cr.getClientCategory() != null) {
      cr.getClientCategory().setCategoryCode(rs.getString(index++));
      cr.getClientCategory().setDescription(rs.getString(index++));
    } else {
      index++;
      index++;
    }
    return index;
  }

  /**
   * Consumes four columns in every case: the invoice category ID and, when it is not NULL, its
   * code, description and active flag, which are skipped otherwise.
   */
  private int loadClientInvoiceCategoryInfoFromRS(ResultSet rs, Client cr, int index) throws SQLException {
    /* invoice category */
    if (cr.getBillingInfo() == null) {
      cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
    }
    long id = rs.getLong(index++);
    if (rs.wasNull()) {
      cr.getBillingInfo().setInvoiceCategory(null);
      index++;
      index++;
      index++;
    } else {
      cr.getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(id));
      cr.getBillingInfo().getInvoiceCategory().setCode(rs.getString(index++));
      cr.getBillingInfo().getInvoiceCategory().setDescription(rs.getString(index++));
      cr.getBillingInfo().getInvoiceCategory().setActive("Y".equals(rs.getString(index++)));
    }
    return index;
  }

  /**
   * Consumes seven columns; expects loadPrivatePersonFromRS to have set the distribution point
   * and, when present, the delivery point, whose two columns are skipped otherwise.
   */
  private int loadPrivatePersonFKFromRS(ResultSet rs, ClientPrivatePerson cpp, int index)
      throws SQLException {
    /* private loading */
    cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
    cpp.getDistributionPoint().setDescription(rs.getString(index++));

    if (cpp.getDeliveryPoint() != null) {
      cpp.getDeliveryPoint().setCode(rs.getString(index++));
      cpp.getDeliveryPoint().setDescription(rs.getString(index++));
    } else {
      index++;
      index++;
    }

    cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
    cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
    cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));

    return index;
  }

  /**
   * Maps a row laid out like getSQLSelectOneRecord, which getClientsToInvoice also uses; column 2
   * marks a resident and column 3 a private person.
   */
  private Client getClientFromRS(ResultSet rs)
      throws SQLException {
    Client client = null;
    long id = rs.getLong(1);
    rs.getLong(2);
    if (!rs.wasNull()) {
      client = new ClientResident(id);
    } else {
      id = rs.getLong(3);
      if (rs.wasNull()) {
        // A client with neither subtype row stops the mapping with a RuntimeException that carries
        // the ID.
        throw new RuntimeException(
            "Inconsistent table CLIENT: no pair found in RESIDENT or PRIVATEPERSON; ID=" + id);
      } else {
        client = new ClientPrivatePerson(id);
      }
    }

    // Client data occupies columns 4 to 29.
    int index = 4;
    /* Client */
    index = loadClientFromRS(rs, client, index);

    // The fixed restarts at 30 and 39 tie this reader to the layout: resident columns 30 to 38,
    // private-person columns 39 to 42, so the column block of the other subtype is never read.
    index = 30;
    if (client instanceof ClientResident) {
      /* Resident */
      ClientResident cr = (ClientResident) client;
      index = loadResidentFromRS(rs, cr, index);
    }

    index = 39;
    if (client instanceof ClientPrivatePerson) {
      /* Private Person */
      ClientPrivatePerson cpp = (ClientPrivatePerson) client;
      index = loadPrivatePersonFromRS(rs, cpp, index);
    }
    return client;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, Client po)
      throws Exception {
    // The generic load path is not available for clients; getClientByID builds the right subtype
    // instead.
    throw new UnsupportedOperationException("Call getClientByID instead !!!");
  }

  /**
   * Completes a client that was loaded with IDs only by loading each referenced object and the
   * child collections in turn; each step is its own lookup.
   */
  @Override
  public void loadDetails(Client po)
      throws ServerArchipelException {
    Client client = po;

    if (client instanceof ClientResident) {
      ClientResident cr = (ClientResident) client;
      // Expects a resident to have a department room whose department is set.
      genericLoadInfo(cr.getDepartmentRoom());
      genericLoadInfo(cr.getDepartmentRoom().getDepartment());
      if (cr.getClientCategory() != null) {
        genericLoadInfo(cr.getClientCategory());
      }
      cr.setAllContactPersons(genericLoadAll(cr.getID(), ClientContactPerson.class));
    }
    if (client instanceof ClientPrivatePerson) {
      ClientPrivatePerson cpp = (ClientPrivatePerson) client;
      // Expects a private person to have a distribution point with a department; the delivery
      // point and its address are loaded only when present.
      genericLoadInfo(cpp.getDistributionPoint());
      genericLoadInfo(cpp.getDistributionPoint().getDepartment());
      if (cpp.getDeliveryPoint() != null) {
        genericLoadInfo(cpp.getDeliveryPoint());
        genericLoadInfo(cpp.getDeliveryPoint().getDeliveryAddress());
      }
    }

    /* billing info */
    client.setBillingInfo(new ClientBillingInfo(client.getID()));
    try {
      genericLoadInfo(client.getBillingInfo());
      genericLoadDetails(client.getBillingInfo());
    } catch (NoDataFoundException ndfe) {
      client.setBillingInfo(null);
    }
    client.setAllFinishingMethods(genericLoadAll(client.getID(), ClientFinishingMethod.class));

    if (client.getFlag() != null) {
      genericLoadInfo(client.getFlag());
    }

    if (client.getCustomer() != null) {
      // The customer gets its default business unit from the customer delegate.
      client.getCustomer().setDefaultBU(pdCustomer.getCustomerDefaultBU(client.getCustomer().getID()));
    }

    dialogFlexFieldPDHelper.loadFlexFields(client, "Client");
    client.setAllClientProdFinishingMethods(genericLoadAll(client.getID(), ClientProdFinishingMethod.class));
  }

  @Override
  public long createInfo(Client obj) throws ServerArchipelException {
    // The link row is written after the base create, so it can use the ID the create assigned.
    long id = super.createInfo(obj);
    createLink(obj);
    return id;
  }

  @Override
  public void storeInfo(Client obj) throws ServerArchipelException {
    // The link row is updated after the client, with the client's current number, name, room and
    // delivery point.
    super.storeInfo(obj);
    storeLink(obj);
  }

  @Override
  public void remove(long id) throws ServerArchipelException {
    // The link row is kept and only its client_id is cleared, before the client row itself is
    // deleted.
    removeLink(id);
    super.remove(id);
  }

  @Override
  public long create(PreparedStatement stmt, Client po, long sysUserID)
      throws Exception {
    // createOrStore assigns the new ID to po, and the subtype insert then binds po.getID().
    long id = createOrStore(stmt, po, sysUserID, true);
    PreparedStatement stmt1 = null;
    try {
      if (po instanceof ClientResident) {
        //subclass level
        stmt1 = Transaction.getConnection().prepareStatement(getSQLInsertResident());
        createOrStoreResident(stmt1, po, sysUserID, true);
      }
      if (po instanceof ClientPrivatePerson) {
        //subclass level
        stmt1 = Transaction.getConnection().prepareStatement(getSQLInsertPrivatePerson());
        createOrStorePrivatePerson(stmt1, po, sysUserID, true);
      }
    } catch (Exception ex) {
      // A failure in the subtype insert is handled here and the new ID is still returned.
      ExceptionHandlerServer.handle(ex);
      return id;
    } finally {
      // The subtype statement is closed here; the CLIENT statement came from the caller.
      if (stmt1 != null) {
        stmt1.close();
      }
    }

    return id;
  }

  @Override
  public void store(PreparedStatement stmt, Client po, long sysUserID)
      throws Exception {
    // The CLIENT row is updated first; it also sets the timestamp the subtype update then writes.
    createOrStore(stmt, po, sysUserID, false);

    PreparedStatement stmt1 = null;
    try {
      if (po instanceof ClientResident) {
        stmt1 = Transaction.getConnection().prepareStatement(getSQLUpdateResident());
        createOrStoreResident(stmt1, po, sysUserID, false);
      }

      if (po instanceof ClientPrivatePerson) {
        //subclass level
        stmt1 = Transaction.getConnection().prepareStatement(getSQLUpdatePrivatePerson());
        createOrStorePrivatePerson(stmt1, po, sysUserID, false);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      if (stmt1 != null) {
        stmt1.close();
      }
    }
  }

	/**
	 * Binds every CLIENT column for either the insert or the update text; the insert has the ID as
	 * its first placeholder (29 in all), the update has it as the last one (28 columns plus the
	 * ID). The timestamp set on the object here is reused by the subtype binders.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {

		long id = 0;

		int index = 1;

		Client client = (Client)po;

		if (createOperation) {
			try {
	            // The next ID comes from the CLIENT sequence of the inherited helper; a failure
	            // becomes an SQLException with a localized message and stops the create.
	            id = getTableNextID(Transaction.getConnection(), "CLIENT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}	

			client.setID(id);
			stmt.setLong(index++, client.getID());
		}
		
		// The object gets the timestamp before it is bound, so it holds exactly what is written.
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
		// The index is advanced once after the branch, so NULL and a value take the same slot.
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
		// Last modifier is always the current system user.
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
		
		// On create the creation user and time are the current ones; on update the stored values
		// are written back unchanged from the object.
		stmt.setLong(index++, (createOperation ? sysUserID : client.getCreationSystemUserID()));
		stmt.setTimestamp(index++, (createOperation ? Timestamp.valueOf(LocalDateTime.now()) : client.getCreationTimestamp()));

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			// An update that changed no row is raised as an SQLException with code 1403, the "no
			// data found" case.
			if (rows == 0) {  
				// no row was updated: report "no data found"
				throw new SQLException("", "", 1403);
			}
		}

		return id;
	}


	/**
	 * Binds the ten CLIENTRESIDENT columns; on create the client ID comes first, on update it
	 * comes last.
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
		// Expects a department room; the category may be null and is then written as NULL.
		stmt.setLong(index++, clientresident.getDepartmentRoom().getID());
		if (clientresident.getClientCategory() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, clientresident.getClientCategory().getID());
		}

		stmt.setLong(index++, sysUserID);
		// This is the timestamp createOrStore just set on the same object, so CLIENT and
		// CLIENTRESIDENT receive the same value.
		stmt.setTimestamp(index++, clientresident.getTimestamp());

		// The participant flag is stored as "Y" or "N".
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
	 * Binds the five CLIENTPRIVATEPERSON columns; on create the client ID comes first, on update
	 * it comes last.
	 */
	private long createOrStorePrivatePerson(PreparedStatement stmt,
			PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		int index = 1;

		ClientPrivatePerson clientprivateperson = (ClientPrivatePerson)po;

		if (createOperation) {
			stmt.setLong(index++, clientprivateperson.getID());
		}

		// Expects a distribution point; a missing delivery point is written as NULL.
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
	 * Finds the client with the lowest or highest client number, optionally within one customer,
	 * and loads it fully through getClientByID.
	 */
	public Client getMinMaxClient(boolean min, long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		int idx = 1;

		try {
			// The final text has the form: select CLIENT_ID where CLIENTNUMBER equals the min or
			// max of the same customer's numbers, and CUSTOMER_ID equals the customer. Example:
			// numbers 3, 8 and 11 give 3 for min and 11 for max.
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
			// With -1 the min or max is taken over all customers, and the first client with that
			// number is used.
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
				// The same customer ID fills the subselect's placeholder and the outer one.
				stmt.setLong(idx++, customerID);
			} 

			int i = 1;

			rs = stmt.executeQuery();

			if (!rs.next()) {
				// A customer without clients gives a NULL min or max, hence no row; that case is
				// raised as an exception and ends in null.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

			long id = rs.getLong(1);

			return getClientByID(id);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;

	}


	/**
	 * Returns the number of another client of the same customer that has the same short count
	 * code, or -1 when there is none or on error; the client itself is excluded by its ID.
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
	 * Highest client number of the customer; with no clients the max is NULL, which getLong reads
	 * as 0, and errors also give 0.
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
	 * Select over all clients with both subtype joins, flag, room, department, category,
	 * distribution point and delivery point; it ends in where 0 = 0 so conditions can be appended
	 * with AND.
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
	 * Private persons only: the subtype, distribution point, department and billing info are inner
	 * joins, so a private person without any of them is not returned, while flag, delivery point
	 * and invoice category are optional.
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
	 * Residents only; room, department and billing info are inner joins. The flag-description
	 * variant is the only difference for the web: that one takes the two web language IDs, the
	 * other the session language.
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
	 * Same FROM and WHERE as the resident select, so a count with the same added filters matches
	 * the number of rows the full query would return.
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

    /**
     * Layout read by getClientFromRS: 1 to 3 the client, resident and private-person IDs, 4 to 29
     * client data, 30 to 38 resident data, 39 to 42 private-person data.
     */
    private static String getSQLSelectOneRecord() {
        return "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER,\r\n" + //
                "       C.LEGACYCODE, C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER,\r\n" + //
                "       C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE,\r\n" + //
                "       C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.PRESORTNUMBER,\r\n" + //
                "       C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED,\r\n" + //
                "       C.BUDGETCLIENT, C.ADMINNUMBER, C.CREATIONUSER_ID, C.CREATIONTIMESTAMP, CR.LABELNAME, " + //
                "\t\t\t\tCR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, " + //
                "\t\t\t\tC.TIMESTAMP, CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, " + //
                "\t\t\t\tCPP.SYSTEMUSER_ID, C.TIMESTAMP \r\n" + //
                "  from CLIENT C\r\n" + //
                "  left outer join CLIENTRESIDENT CR\r\n" + //
                "    on C.CLIENT_ID = CR.CLIENT_ID\r\n" + //
                "  left outer join CLIENTPRIVATEPERSON CPP\r\n" + //
                "    on C.CLIENT_ID = CPP.CLIENT_ID\r\n" + //
                " where C.CLIENT_ID = ?\r\n";
    }

    /**
     * Column order must match the binding order in createOrStore for a create, 29 values starting
     * with CLIENT_ID.
     */
    private static String getSQLInsert() {
        return "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, LEGACYCODE, NAME,  " + //
                "\t\t\t\t\t\t\t\t\tSEARCHNAME, FIRSTNAME, GENDER, EMAIL, PHONENUMBER, " + //
                "\t\t\t\t\t\t\t\t\tMOBILEPHONENUMBER, FLAG_ID, FLAGSTARTDATE, DATEACTIVE, DATEINACTIVE, " + //
                "\t\t\t\t\t\t\t\t\t\tREMARK, CLIENTTYPE, SYSTEMUSER_ID, TIMESTAMP, PRESORTNUMBER, " + //
                "\t\t\t\t\t\t\t\t\t\tSHORTCOUNTCODE, PUBLICSERVICENUMBER, BUDGETCLIENT, ALLOWONETIMECHARGE, " + //
                "\t\t\t\t\t\t\t\t\t\tALLOWREPAIR, ONETIMECHARGED, ADMINNUMBER, CREATIONUSER_ID, CREATIONTIMESTAMP) " + //
                "\tvalues ( " + getParams(29) + " )";
    }

    /**
     * Same column order without the ID, which is bound last for the WHERE.
     */
    private static String getSQLUpdate() {
        return "update CLIENT " + //
                "\t\tset CUSTOMER_ID = ?, CLIENTNUMBER = ?, LEGACYCODE = ?, NAME = ?, SEARCHNAME = ?, " + //
                "\t\t\t\tFIRSTNAME = ?, GENDER = ?, EMAIL = ?, PHONENUMBER = ?, MOBILEPHONENUMBER = ?, " + //
                "\t\t\t\tFLAG_ID = ?, FLAGSTARTDATE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, " + //
                "\t\t\t\tCLIENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRESORTNUMBER = ?, SHORTCOUNTCODE = ?, " + //
                "\t\t\t\tPUBLICSERVICENUMBER = ?, BUDGETCLIENT = ?, ALLOWONETIMECHARGE = ?, ALLOWREPAIR = ?, ONETIMECHARGED = ?, " + //
                "\t\t\t\tADMINNUMBER = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?  where CLIENT_ID = ? ";
    }

    /**
     * Bound by createOrStoreResident with the client ID first.
     */
    private static String getSQLInsertResident() {
        return "insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, BIRTHDATE, DECEASEDDATE, DEPARTMENTROOM_ID, " + //
                "\t\t\t\t\t\t \t\t\t\t\t\t\t\tCLIENTCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP, LAUNDRYSERVICESPARTICIPANT, NUMBEROFLOCATIONS ) values ( " + getParams(10) + " )";
    }

    private static String getSQLUpdateResident() {
        return "update CLIENTRESIDENT " + //
                "\t\tset LABELNAME = ?, BIRTHDATE = ?, DECEASEDDATE = ?, DEPARTMENTROOM_ID = ?, CLIENTCATEGORY_ID = ?, " + //
                "\t\t\t\tSYSTEMUSER_ID = ?, TIMESTAMP = ?, LAUNDRYSERVICESPARTICIPANT = ?, NUMBEROFLOCATIONS = ? " + //
                "\twhere CLIENT_ID = ? ";
    }

    /**
     * Bound by createOrStorePrivatePerson with the client ID first.
     */
    private static String getSQLInsertPrivatePerson() {
        return "insert into CLIENTPRIVATEPERSON (CLIENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(5) + " )";
    }

    private static String getSQLUpdatePrivatePerson() {
        return "update CLIENTPRIVATEPERSON " + //
                "\t\tset DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?" + //
                "\twhere CLIENT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENT where CLIENT_ID = ? ";
    }

    /**
     * Locks the client row and returns its last modifier and timestamp for the inherited update
     * check.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENT where CLIENT_ID = ? for update ";
    }

    /**
     * Maps criteria field names to column expressions for getSQLWhere. The C., CR., DR., DIP. and
     * DEP1 aliases belong to the dynamicGetCollection select, the lower-case cl., dr., ccp., a.,
     * cat. and ih. ones to the switchboard select, and a field is only usable in a query that
     * defines its alias; an unknown name raises IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("customer")) {
            return "C.CUSTOMER_ID";
        } else if (property.equals("client_ID")) {
            return "C.CLIENT_ID";
        } else if (property.equals("clientNumber")) {
            return "C.CLIENTNUMBER";
        } else if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        } else if (property.equals("name")) {
            return "C.NAME";
        } else if (property.equals("adminNumber")) {
            return "C.ADMINNUMBER";
        } else if (property.equals("departmentRoomNo")) {
            return "DR.ROOMNUMBER";
        } else if (property.equals("crdepartment")) {
            return "DR.DEPARTMENT_ID";
        } else if (property.equals("cppdepartment")) {
            return "DIP.DEPARTMENT_ID";
        } else if (property.equals("departmentRoom")) {
            return "DR.DEPARTMENTROOM_ID";
        } else if (property.equals("dateActive")) {
            return "C.DATEACTIVE";
        } else if (property.equals("dateInactive")) {
            return "C.DATEINACTIVE";
        } else if (property.equals("legacyCode")) {
            return "C.LEGACYCODE";
        } else if (property.equals("firstName")) {
            return "C.FIRSTNAME";
        } else if (property.equals("gender")) {
            return "C.GENDER";
        } else if (property.equals("email")) {
            return "C.EMAIL";
        } else if (property.equals("phoneNumber")) {
            return "C.PHONENUMBER";
        } else if (property.equals("mobilePhoneNumber")) {
            return "C.MOBILEPHONENUMBER";
        } else if (property.equals("flagStartDate")) {
            return "C.FLAGSTARTDATE";
        } else if (property.equals("remark")) {
            return "C.REMARK";
        } else if (property.equals("flag.code")) {
            return "F.CODE";
        } else if (property.equals("presortNumber")) {
            return "C.PRESORTNUMBER";
        } else if ("residentsWithNoStops".equals(property)) {
            return "residentsWithNoStops";
        } else if (property.equals("SRCH_SEARCHNAME")) {
            return "cl.searchname";
        } else if (property.equals("SRCH_CLIENTNUMBER")) {
            return "cl.clientnumber";
        } else if (property.equals("SRCH_CLIENTNAME")) {
            return "cl.name";
        } else if (property.equals("SRCH_ADMINNUMBER")) {
            return "cl.adminnumber";
        } else if (property.equals("SRCH_ROOMNUMBER")) {
            return "dr.roomnumber";
        } else if (property.equals("SRCH_CONTACTPERSON_NAME")) {
            return "ccp.name";
        } else if (property.equals("SRCH_CONTACTPERSON_ZIPCODE")) {
            return "a.zipcode";
        } else if (property.equals("SRCH_CONTACTPERSON_PHONE")) {
            return "ccp.phone";
        } else if (property.equals("SRCH_INVOICECATEGORY")) {
            return "cat.categorycode";
        } else if (property.equals("SRCH_INVOICE_NUMBER")) {
            return "ih.invoicenumber";
        } else if ("calledForMoveClientItem".equals(property)) {
            return "";
        } else if (property.equals("clientType")) {
            return "c.clienttype";
        } else if (property.equals("departmentroom_id")) {
            return "DR.DEPARTMENTROOM_ID";
        } else if (property.equals("SRCH_DEPARTMENT2")) {
            return "dep1.description";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * deals with creation of: contactPerson, finishingMethods, BillingInfo, RentAdjustments, noBudgetClients
     *
     * @param obj The new business object
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    protected void actionsAfterCreatePO(Client obj) throws ServerArchipelException {
        // Runs after the CLIENT and subtype rows exist, so every child row can use the client's
        // new ID.
        Client c = obj;
        if (obj instanceof ClientResident) {
            ClientResident cr = (ClientResident) obj;
            // Contact persons are stored only for residents.
            this.genericStoreAll(cr.getID(), cr.getAllContactPersons());
        }
        this.genericStoreAll(c.getID(), c.getAllFinishingMethods());
        // Billing info shares the client's ID and is always created here, so the client must carry
        // a billing info object.
        c.getBillingInfo().setID(obj.getID());
        this.genericCreate(c.getBillingInfo());
        this.genericStoreAll(c.getID(), c.getAllClientRentAdjustments(), ClientRentAdjustment.class);
        this.genericStoreAll(c.getID(), c.getAllNoBudgetClients());
        // stores the flex field values of the client
        this.dialogFlexFieldPDHelper.storeFlexFields(obj, "Client");
        this.genericStoreAll(c.getID(), c.getAllClientProdFinishingMethods());
    }

    @Override
    protected void actionsBeforeCreatePO(Client obj) throws ServerArchipelException {
        // A private person's delivery point and address have to exist before the client row that
        // references them is inserted.
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
            try {
                if (cpp.getDeliveryPoint() != null) {
                    long dpID = pdDeliveryPoint.existsDeliveryPoint(cpp.getCustomer().getID(), cpp.getDeliveryPoint().getCode());
                    // A delivery point with the same code already exists for this customer: its ID
                    // is reused, but a new delivery address is still created.
                    if (dpID > 0) {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(this.genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(dpID);
                    } else {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(this.genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        // Otherwise the address is created first and then the delivery point that
                        // refers to it.
                        cpp.getDeliveryPoint().setID(this.genericCreate(cpp.getDeliveryPoint()));
                    }
                }
            } catch (DelPointAlreadyExistsException dpe) {
                // The exception is rethrown with a message naming the client number, keeping the
                // original message and cause.
                throw new DelPointAlreadyExistsException(
                        getResourceBundle().getString("msgPrivatePerson1")
                                + " " + cpp.getClientNumber() + " "
                                + getResourceBundle().getString("msgPrivatePerson2") + " "
                                + getResourceBundle().getString("msgPrivatePerson3"), dpe.getOriginalMessage(), dpe);
            }
        }
    }

    @Override
    protected void actionsAfterStorePO(Client obj) throws ServerArchipelException {
        Client c = obj;
        if (obj instanceof ClientResident) {
            ClientResident cr = (ClientResident) obj;
            this.genericStoreAll(cr.getID(), cr.getAllContactPersons());
        }
        // An ID of -1 means the billing info has never been stored, so it is created with the
        // client's ID instead of updated.
        if (obj.getBillingInfo().getID() == -1) {
            obj.getBillingInfo().setID(obj.getID());
            this.genericCreate(obj.getBillingInfo());
        } else {
            this.genericStore(obj.getBillingInfo());
        }
        this.genericStoreAll(c.getID(), c.getAllClientRentAdjustments());
        this.genericStoreAll(c.getID(), c.getAllNoBudgetClients());
        // stores the flex field values of the client
        this.dialogFlexFieldPDHelper.storeFlexFields(c, "Client");
        this.genericStoreAll(c.getID(), c.getAllClientProdFinishingMethods());
    }

    @Override
    protected void actionsBeforeStorePO(Client obj) throws ServerArchipelException {
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
            try {
                if (cpp.getDeliveryPoint() != null) {
                    // A delivery point with ID -1 is new and is created with its address; for an
                    // existing one only the address is updated.
                    if (cpp.getDeliveryPoint().getID() == -1) {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(this.genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(this.genericCreate(cpp.getDeliveryPoint()));
                    } else {
                        this.genericStore(cpp.getDeliveryPoint().getDeliveryAddress());
                    }
                }
            } catch (DelPointAlreadyExistsException dpe) {
                throw new DelPointAlreadyExistsException(
                        getResourceBundle().getString("msgPrivatePerson1")
                                + " " + cpp.getClientNumber() + " "
                                + getResourceBundle().getString("msgPrivatePerson2") + " "
                                + getResourceBundle().getString("msgPrivatePerson3"), dpe.getOriginalMessage(), dpe);
            }
        }
    }

    /**
     * The link row uses the client ID both as its own key and as client_id; storeLink and
     * removeLink find it by that key.
     */
    private void createLink(Client client) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "insert into client_link (client_link_id, client_id, customer_link_id, deliverypoint_link_id, clientnumber, name, departmentroom_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, client.getID());
            stmt.setLong(2, client.getID());
            stmt.setLong(3, client.getCustomer().getID());
            // Only a private person with a delivery point fills the delivery-point column; all
            // other cases write NULL.
            if (client instanceof ClientPrivatePerson) {
                if (((ClientPrivatePerson) client).getDeliveryPoint() != null) {
                    stmt.setLong(4, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
                } else {
                    stmt.setNull(4, Types.NUMERIC);
                }
            } else {
                stmt.setNull(4, Types.NUMERIC);
            }
            stmt.setLong(5, client.getClientNumber());
            stmt.setString(6, client.getName());
            // Only a resident fills the room column.
            if (client instanceof ClientResident) {
                stmt.setLong(7, ((ClientResident) client).getDepartmentRoom().getID());
            } else {
                stmt.setNull(7, Types.NUMERIC);
            }
            stmt.setLong(8, this.getSysUserID());
            stmt.setTimestamp(9, Timestamp.valueOf(LocalDateTime.now()));
            stmt.executeUpdate();
        } catch (Exception e) {
            // A failure is handled here and does not stop the surrounding create.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Rewrites the link row found by the client ID with the client's current customer, number,
     * name, delivery point and room.
     */
    private void storeLink(Client client) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update client_link set client_id = ?, customer_link_id = ?, deliverypoint_link_id = ?, clientnumber = ?, name = ?, departmentroom_id = ?, systemuser_id = ?, timestamp = ? where client_link_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, client.getID());
            stmt.setLong(2, client.getCustomer().getID());
            if (client instanceof ClientPrivatePerson) {
                if (((ClientPrivatePerson) client).getDeliveryPoint() != null) {
                    stmt.setLong(3, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
                } else {
                    stmt.setNull(3, Types.NUMERIC);
                }
            } else {
                stmt.setNull(3, Types.NUMERIC);
            }
            stmt.setLong(4, client.getClientNumber());
            stmt.setString(5, client.getName());
            if (client instanceof ClientResident) {
                stmt.setLong(6, ((ClientResident) client).getDepartmentRoom().getID());
            } else {
                stmt.setNull(6, Types.NUMERIC);
            }
            stmt.setLong(7, this.getSysUserID());
            stmt.setTimestamp(8, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(9, client.getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Fills a ClientLink with the number and name stored on its link row; a missing row is raised
     * as an SQLException with code 1403 and handled.
     */
    public void loadInfoLink(PersistentObject po) throws ServerArchipelException {
        ClientLink clientLink = (ClientLink) po;

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;
        try {

            stmtLoadLink = con.prepareStatement("select CLIENTNUMBER, NAME " + //
                    "\tfrom CLIENT_LINK " + //
                    " where CLIENT_LINK_ID = ?");
            stmtLoadLink.setLong(1, clientLink.getID());
            rs = stmtLoadLink.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            int idx = 1;
            clientLink.setClientNumber(rs.getLong(idx++));
            clientLink.setClientName(rs.getString(idx++));
        } catch (SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink != null) {
                    stmtLoadLink.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

	/**
	 * Detaches the link row from the client by clearing client_id and stamping user and time; the
	 * row itself is not deleted.
	 */
	private void removeLink (long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		try {
			sqlStatement =
					"update client_link " +
					"set client_id = null, " +
					"    systemuser_id = ?, " +
					"    timestamp = ? " +
					"where client_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Fills customer, department, currency and flag data for the maintenance screen with one query
	 * chosen by subtype; when no row is found, for example because the customer has no currency,
	 * the client is left unchanged.
	 */
	public void loadClientExtraInfoForMaintainScreen (Client client) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null)
			return;

		try {
			if (client instanceof ClientResident) {		   
				sqlStatement = 
					"select c.customernumber, c.name, " +
					"       dr.roomnumber, " +
					"       d.department_id, d.departmentnumber, d.description " +
					"      ,c.customernumber, c.name, " +
					"       crr.currency_id, crr.code, crr.description, crr.decimals, crr.invoiceamountdecimals " +
					"       , cl.FLAG_ID " +
					"from client cl, clientresident cr, customer c, department d, departmentroom dr, currency crr " +
					"where cl.client_id = ? " +
					"      and cl.client_id = cr.client_id " +
					"      and cl.customer_id = c.customer_id " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.department_id = d.department_id " +
					"      and c.currency_id = crr.currency_id";
			} else {
				// The NULL in column 3 keeps the private-person select on the same column
				// positions as the resident one.
				sqlStatement = 
					"select c.customernumber, c.name, " +
					"       null, " +
					"       d.department_id, d.departmentnumber, d.description, " +
					"       c.customernumber, c.name, " +
					"       crr.currency_id, crr.code, crr.description, crr.decimals, crr.invoiceamountdecimals " +
					"       , cl.FLAG_ID " +		
					"from client cl, clientprivateperson cpp, customer c, department d, distributionpoint dp, currency crr " +
					"where cl.client_id = ? " +
					"      and cl.client_id = cpp.client_id " +
					"      and cl.customer_id = c.customer_id " +
					"      and cpp.distributionpoint_id = dp.distributionpoint_id " +
					"      and dp.department_id = d.department_id " +
					"      and c.currency_id = crr.currency_id";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Columns 7 and 8 repeat the customer number and name, so they are set twice with
				// the same values.
				client.getCustomer().setNumber(rs.getLong(1));
				client.getCustomer().setName(rs.getString(2));

				if (client instanceof ClientResident) {
					((ClientResident) client).getDepartmentRoom().setRoomNumber(rs.getString(3));
					((ClientResident) client).getDepartmentRoom().setDepartment(new Department(rs.getLong(4)));
					((ClientResident) client).getDepartmentRoom().getDepartment().setNumber(rs.getLong(5));
					((ClientResident) client).getDepartmentRoom().getDepartment().setDescription(rs.getString(6));		  
				} else if (client instanceof ClientPrivatePerson) {
					((ClientPrivatePerson) client).getDistributionPoint().setDepartment(new Department(rs.getLong(4)));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().setNumber(rs.getLong(5));		   
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().setDescription(rs.getString(6));
				}

				client.getCustomer().setNumber(rs.getLong(7));
				client.getCustomer().setName(rs.getString(8));
				client.getCustomer().setCurrency(new Currency(rs.getLong(9)));
				client.getCustomer().getCurrency().setCode(rs.getString(10));
				client.getCustomer().getCurrency().setDescription(rs.getString(11));
				client.getCustomer().getCurrency().setDecimals(rs.getInt(12));
				client.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(13));

				long id = rs.getLong(14);
				if (rs.wasNull()) {
					client.setFlag(null);
				}
				else {
					// The flag is loaded in full, not only its ID.
					client.setFlag(new Flag(id));
					genericLoadInfo(client.getFlag());
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills the delivery chain used for the print queue: a resident gets room, department,
	 * distribution point and delivery point; a private person gets its distribution point and
	 * either its own delivery point or the one of its distribution point.
	 */
	public void loadClientExtraInfoForPrintQueue (Client client) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null)
			return;

		try {
			if (client instanceof ClientResident) {
				sqlStatement = 
					"select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, " +
					"       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, " +
					"       dip.deliverypoint_id, delp.code, delp.description " +
					"from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp " +
					"where cr.client_id = ? " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.department_id = d.department_id " +
					"      and dr.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.deliverypoint_id = delp.deliverypoint_id ";
			} else {
				// The client's own delivery point is an outer join and may be NULL; the delivery
				// point of the distribution point is an inner join and must exist.
				sqlStatement = 
					"select dip.distributionpointnumber, dip.description, " +
					"       cpp.deliverypoint_id, delp.code, delp.description, " +
					"       dip.deliverypoint_id, delPointLinkedToDIP.code, delPointLinkedToDIP.description " +
					"from clientprivateperson cpp left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, " +
					"     distributionpoint dip, DELIVERYPOINT delPointLinkedToDIP " +
					"where cpp.client_id = ? " +
					"      and cpp.distributionpoint_id = dip.distributionpoint_id and delPointLinkedToDIP.deliverypoint_id = dip.deliverypoint_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (client instanceof ClientResident cr) {
					cr.getDepartmentRoom().setRoomNumber(rs.getString(1));
					cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(2)));
					cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(3));
					cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(4));
					cr.getDepartmentRoom().setDistributionPoint(new DistributionPoint(rs.getLong(5)));
					cr.getDepartmentRoom().getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
					cr.getDepartmentRoom().getDistributionPoint().setDescription(rs.getString(7));
					cr.getDepartmentRoom().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setCode(rs.getString(9));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(10));

				} else if (client instanceof ClientPrivatePerson cpp) {
					cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(1));
					cpp.getDistributionPoint().setDescription(rs.getString(2));
					
					rs.getLong(3);
					// A non-NULL column 3 means the private person has its own delivery point,
					// which the object is then expected to carry; otherwise the distribution
					// point's delivery point is attached to the distribution point.
					if (!rs.wasNull()) {
						cpp.getDeliveryPoint().setCode(rs.getString(4));
						cpp.getDeliveryPoint().setDescription(rs.getString(5));						
					} else {
						cpp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
						cpp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(7));
						cpp.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(8));
					}
				}
			} else {
				// A missing row is raised as an SQLException with code 1403 and handled, leaving
				// the client unchanged.
				throw new SQLException("","", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills the data used for invoicing; the resident query is the same as for the print queue,
	 * while private persons also get their distribution point's department.
	 */
	public void loadClientExtraInfoForInvoicing (Client client) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null)
			return;

		try {
			if (client instanceof ClientResident) {
				sqlStatement = 
					"select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, " +
					"       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, " +
					"       dip.deliverypoint_id, delp.code, delp.description " +
					"from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp " +
					"where cr.client_id = ? " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.department_id = d.department_id " +
					"      and dr.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.deliverypoint_id = delp.deliverypoint_id ";
			} else {
				sqlStatement = 
					"select dip.distributionpointnumber, dip.description, " +
					"       dip.department_id, dep.departmentnumber, " +
					"       delp.code, delp.description " +
					"from clientprivateperson cpp left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, distributionpoint dip, department dep " +
					"where cpp.client_id = ? " +
					"      and cpp.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.department_id = dep.department_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (client instanceof ClientResident cr) {
					cr.getDepartmentRoom().setRoomNumber(rs.getString(1));
					cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(2)));
					cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(3));
					cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(4));
					cr.getDepartmentRoom().setDistributionPoint(new DistributionPoint(rs.getLong(5)));
					cr.getDepartmentRoom().getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
					cr.getDepartmentRoom().getDistributionPoint().setDescription(rs.getString(7));
					cr.getDepartmentRoom().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setCode(rs.getString(9));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(10));
				} else if (client instanceof ClientPrivatePerson cpp) {
					cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(1));
					cpp.getDistributionPoint().setDescription(rs.getString(2));
					cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(3)));
					cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(4));

					// The delivery point code and description are copied only when the object
					// already has a delivery point; for a private person without one these columns
					// are NULL.
					if (cpp.getDeliveryPoint() != null) {
						cpp.getDeliveryPoint().setCode(rs.getString(5));
						cpp.getDeliveryPoint().setDescription(rs.getString(6));
					}
				} 
			} else {
				throw new SQLException("","", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts the other clients of the customer in the same presort group, leaving out
	 * excludeClientID. Example: five clients in group 3, one of them the client being edited, give
	 * 4.
	 */
	public int getPresortSize (int presortNumber, long customerID, long excludeClientID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			sqlStatement = 
				"select count(*) from client c " +
				"where c.presortnumber = ? and c.customer_id = ? and c.client_id != ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, presortNumber);
			stmt.setLong(2, customerID);
			stmt.setLong(3, excludeClientID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				throw new SQLException("","", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Picks the lowest presort number above 0 whose group has fewer than limit clients; when every
	 * group is full it returns the highest number plus 1. Example with limit 10: groups 1 with 10
	 * and 2 with 4 give 2; groups 1 and 2 with 10 each give 3.
	 */
	public int getDefaultPresortNumber (long customerID, int limit) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			sqlStatement = 	"select c.presortnumber, count(*) " +
					"from client c " +
					"where c.customer_id = ? and c.presortnumber > 0 " +
					"group by c.presortnumber " +
					"having count(*) < ? " +
					"order by c.presortnumber";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setInt(2, limit);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			} else {
				// The first pair is closed before the variables are reused; the finally block then
				// closes the second pair.
				rs.close();
				stmt.close();
				sqlStatement = 	"select max(c.presortnumber) " +
						"from client c " +
						"where c.customer_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);


				rs = stmt.executeQuery();
				rs.next();
				// A customer without clients gives a NULL max, read as 0, so the result is 1.
				return rs.getInt(1) + 1;
			}


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds the client's distribution point, its cost center and its department through four union
	 * branches: resident via room, private person directly, and the link row via room or via
	 * delivery point. The first row returned is used; null when none is found.
	 */
	public DistributionPoint getDipAndCC (long clientID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DistributionPoint dip;

		try {
			String sqlStatement = 
					"select dr.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id " +
					"from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc " +
					"where cr.client_id = ? " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.costcenter_id = cc.costcenter_id " +
					"union " + 
					"select cpp.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id " +
					"from clientprivateperson cpp, distributionpoint dip, costcenter cc " +
					"where cpp.client_id = ? " +
					"      and cpp.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.costcenter_id = cc.costcenter_id " +

					"union " + 
					"SELECT dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id " +
					"from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc " +
					"where cr.client_link_id = ? " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.costcenter_id = cc.costcenter_id " +
					" union " +
					"SELECT  dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id " + 
					"  from client_link    cpp, " + 
					"       distributionpoint dip, " + 
					"       costcenter        cc, " +
					"       deliverypoint     dp\n" + 
					" where cpp.client_link_id = ? \n" + 
					"   and cpp.deliverypoint_link_id = dp.deliverypoint_id\n" + 
					"   and dip.deliverypoint_id = dp.deliverypoint_id\n" + 
					"   and dip.costcenter_id = cc.costcenter_id ";

			stmt = con.prepareStatement(sqlStatement);
			// All four branches filter on the same ID, the client ID for the client branches and
			// the link key for the link branches.
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);
			stmt.setLong(3, clientID);
			stmt.setLong(4, clientID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;
			dip = new DistributionPoint(rs.getLong(1));
			dip.setCostCenter(new CostCenter(rs.getLong(2)));
			dip.getCostCenter().setCode(rs.getString(3));
			dip.setDepartment(new Department(rs.getLong(4)));

			return dip;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Clients of the customer whose invoice category has invoice type 0, ordered by client number,
	 * each mapped with getClientFromRS.
	 */
	public ArrayList getClientsToInvoice (long customerID, long minClientNo, long maxClientNo, boolean cappedClientInvoice, Date inactiveDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Client client;

		try {
			// Uses the same 42-column layout as getSQLSelectOneRecord, because getClientFromRS
			// reads by fixed positions.
			String sqlStatement = 
					"select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, " +
					"C.LEGACYCODE, C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, " +
					"C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, " +
					"C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber, " +
					"C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED, " +
					"C.budgetclient, C.ADMINNUMBER, C.CREATIONUSER_ID, C.CREATIONTIMESTAMP, CR.LABELNAME, " +
					"CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, " +
					"CR.TIMESTAMP,  CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, " +
					"CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP " +
					"from CLIENT C left outer join CLIENTRESIDENT CR on C.CLIENT_ID = CR.CLIENT_ID " +
					"left outer join CLIENTPRIVATEPERSON CPP on C.CLIENT_ID = CPP.CLIENT_ID, " +
					"CLIENTBILLINGINFO CBI, CLIENTINVOICECATEGORY CIG " +
					"where C.CUSTOMER_ID = ? " +
					"AND CBI.CLIENT_ID = C.CLIENT_ID " +
					"AND CBI.CLIENTINVOICECATEGORY_ID = CIG.CLIENTINVOICECATEGORY_ID " +
					"AND CIG.CLIENTINVOICETYPE = 0 " +
					(inactiveDate != null ? "AND C.DATEINACTIVE > ? " : "");

			// The number range applies only when both bounds are above -1; both ends are
			// inclusive.
			if (minClientNo > -1 && maxClientNo > -1) {
				sqlStatement += " AND C.CLIENTNUMBER >= ? and C.CLIENTNUMBER <= ? ";
			}

			sqlStatement += " ORDER BY C.CLIENTNUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);

			// Placeholder order: customer, then the inactive date when given, then the two number
			// bounds.
			if (inactiveDate != null)
				stmt.setDate(index++, inactiveDate);

			if (minClientNo > -1 && maxClientNo > -1) {
				stmt.setLong(index++, minClientNo);
				stmt.setLong(index++, maxClientNo);
			}

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				client = getClientFromRS(rs);
				// Residents additionally get their department room and distribution point loaded,
				// and their client category when capped client invoicing is on.
				if (client instanceof ClientResident) {
					pdDepartmentRoom.loadInfo(((ClientResident) client).getDepartmentRoom());
					pdDistributionPoint.getInfo(((ClientResident) client).getDepartmentRoom().getDistributionPoint().getID());

					if (cappedClientInvoice 
                            && ((ClientResident) client).getClientCategory() != null) {
                        this.genericLoad(((ClientResident) client).getClientCategory());
                        // No need to make db connection if capped client invoice is not activated.
                    }
				}
				al.add(client);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// On error the method returns null if the failure came before the query ran, otherwise the
		// clients read so far.
		return al;
	}



	/**
	 * Resolves the customer's client number to an ID and then loads the client through
	 * getClientByID; null when the number does not exist.
	 */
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

			if(rs.next())
			{
				long id = rs.getLong(1);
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




	/**
	 * Moves a resident to another department room, stamping user and time; no check is made that a
	 * row was updated.
	 */
	public void updateForHL7DepartmentRoom(long clientID, long departmentRoomID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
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
			// A delivery point ID of 0 or below is written as NULL.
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




	/**
	 * Sets the client's inactive date and, when a deceased date is given, the resident's deceased
	 * date as well, with the same timestamp on both rows.
	 */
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

			if(deceasedDate != null)
			{
				// The first statement is closed before the variable is reused; the finally block
				// closes the second one.
				DbUtils.close(stmt);

				sqlStatement = "update CLIENTRESIDENT set " +
				"	 DECEASEDDATE = ?, " +
				"	 SYSTEMUSER_ID = ?, " +
				"	 TIMESTAMP = ? " +
				"where CLIENT_ID = ? ";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setDate(1, deceasedDate);
				stmt.setLong(2, getSysUserID());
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




	/**
	 * Sets the inactive date and remark in a single update, stamping user and time.
	 */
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




	/**
	 * Returns the value a client is sorted by for the given sorting type, or null for any other
	 * type or when no row is found.
	 */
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
			// The query depends on the type: 5 the customer's service team code, 4 the delivery
			// point code (the client's own for a private person, via room and distribution point
			// for a resident), 1, 2 and 7 room and department number.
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
					case 5:
					case 2:		//	room number
					case 4:
						ret = rs.getString(1);
						break;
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
		// Union of the private person's own delivery point and the resident's delivery point via
		// room and distribution point; the first row is used.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryPoint dp = null;

		try
		{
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




	/**
	 * Loads each client by ID, expecting Long elements; for residents the room and its
	 * distribution point are loaded as well. On error the list holds the clients loaded so far.
	 */
	public ArrayList getClientsByID(ArrayList clientsID) throws ServerArchipelException
	{
		ArrayList al = new ArrayList();
		
		try
		{
			Iterator itClient = clientsID.iterator();
			while(itClient.hasNext())
			{
				long id = ((Long) itClient.next()).longValue();
				
				Client client = getClientByID(id);
				
				if(client instanceof ClientResident)
				{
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
			// The customer's residential setting picks the query: 0, which is also the result when
			// no setting exists, uses the resident path via the room; 1 uses the private-person
			// path via the distribution point.
			int custClients = 0;
			String sqlStatement = " select crs.customerclients, c.customer_id \n"+
			" from customer c, customerresidentialsettings crs  \n"+
			" where c.customer_id=crs.customer_id \n"+
			"   and c.customer_id = ? \n ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			if(rs.next()) {
				custClients = rs.getInt(1);
			}
			DbUtils.close(stmt);
			DbUtils.close(rs);

			if(custClients == 0) {
				// Both branches of the union are read as one result: the resident's room and the
				// link row's room, and the first row found is used.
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
				// The second branch reaches the cost center from the link row through its delivery
				// point.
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

			if (rs.next()) {
				cc = new CostCenter(rs.getLong(1));
				cc.setCode(rs.getString(2));
				cc.setDescription(rs.getString(3));
				// The invoice address, contact person and benchmark category may be NULL; only IDs
				// are set, no details are loaded.
				long id4 = rs.getLong(4);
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

				// Only "Y" makes the cost center budget relevant.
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
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return cc;
	}




	/**
	 * Finds the active resident whose short count code is the longest prefix of the given code,
	 * case-insensitive, and adds its sort session location.
	 */
	public DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code) throws ServerArchipelException
	{
		if(code == null || code.length() == 0) return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer condition = new StringBuffer();
		
		// one condition for every prefix of the code, longest first
		int i = code.length();
		do
		{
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
			// The full code is bound twice: once for the first comparison and once as the longest
			// prefix.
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
				
				// The flag is loaded in full only when its column is not NULL.
				Flag flag = new Flag( rs.getLong(index++) );
				if (rs.wasNull() == false)
				{
					genericLoadInfo(flag);
					client.setFlag(flag);
				}
				
				client.setClientResidentServicesParticipant( "Y".equalsIgnoreCase( rs.getString(index++) ) ? true : false );
				
				// Department number, description and room are read only when the room ID is
				// present; otherwise their three columns are skipped.
				rs.getLong(index++);
				if (rs.wasNull() == false)
				{
					client.setDepartmentNo( rs.getLong(index++) );					
					client.setDepartmentDescription( rs.getString(index++) );
					// The room value is the room's sort order, or its room number when there is
					// none.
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

			// The first result is closed before the location lookup; null is returned when no
			// client matched.
			DbUtils.close(rs, stmt);
			if(client == null) return null;

			stmt = con.prepareStatement("select lssl.rowcode, lssl.positioncode "+
				"from ltxsortsessionlocation lssl, ltxsortsessionloccontents lsslc "+
				"where lssl.ltxsortsessionlocation_id = lsslc.ltxsortsessionlocation_id "+
				"and lsslc.client_id = ? "+
				"order by lssl.rowcode, lssl.positioncode asc");
			stmt.setLong(1, client.getID() );
			rs = stmt.executeQuery();
			// Only the first location by row and position code is taken.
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

    /*
    *   TABLES:   CLIENT, CLIENTRESIDENT, DEPARTMENTROOM
    *   CONDITIONS: CUSTOMER
    */
    public ArrayList getAllClientsForShortCode(long customerID, String code, boolean showParticipantsOnly) throws ServerArchipelException {
        // Lists active residents today whose short count code starts with the given code,
        // case-insensitive; an empty code or an error gives null.
        if (code == null || code.length() == 0)
            return null;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement =
                "SELECT c.client_id,\n" +
                        "       c.shortcountcode,\n" +
                        "       c.clientnumber,\n" +
                        "       c.name,\n" +
                        "       (select dd.departmentnumber\n" +
                        "          from department dd\n" +
                        "         where dd.department_id = dr.department_id),\n" +
                        "       (select dd.description\n" +
                        "          from department dd\n" +
                        "         where dd.department_id = dr.department_id),\n" +
                        "       dr.roomnumber\t\t\t\t,cr.laundryservicesparticipant   FROM client c, clientresident cr, departmentroom dr\n" +

                        " WHERE c.customer_id = ?\n" +
                        "   and upper(c.shortcountcode) like ? \n" +
                        "   and c.client_id = cr.client_id\n" +
                        "   and c.dateactive <= ? and c.dateinactive > ?\n" +
                        "   and cr.departmentroom_id = dr.departmentroom_id\n";

        if (showParticipantsOnly) {
            sqlStatement += " and cr.laundryservicesparticipant = 'Y'";
        }

        ArrayList result = new ArrayList();
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // The code is upper-cased and given a trailing % so it matches as a prefix.
            stmt.setString(2, (code + "%").toUpperCase());
            stmt.setDate(3, java.sql.Date.valueOf(LocalDate.now()));
            stmt.setDate(4, java.sql.Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();

            DTOSelectClient client = null;

            while (rs.next()) {
                int idx = 1;
                client = new DTOSelectClient();
                client.setID(rs.getLong(idx++));
                client.setShortCountCode(rs.getString(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setClientName(rs.getString(idx++));
                client.setDepartmentNo(rs.getLong(idx++));
                client.setDepartmentDescription(rs.getString(idx++));
                client.setRoomNo(rs.getString(idx++));
                client.setClientResidentServicesParticipant("Y".equals(rs.getString(idx++)));
                result.add(client);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Joins the IDs into a comma-separated string and delegates.
     */
    public ArrayList<Client> getAllClientsForWebReporting(long customerId, List<Long> departmentIds) throws ServerArchipelException {
        String departments = "";
        for (long d : departmentIds) {
            if (!"".equals(departments)) {
                departments += ",";
            }
            departments += String.valueOf(d);
        }
        return getAllClientsForWebReporting(customerId, departments);
    }
    public ArrayList<Client> getAllClientsForWebReporting(long customerId, String departments) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Client> clientList = new ArrayList<>();
        try {
            List<Long> departmentIds = new ArrayList<>();
            // Each part is parsed as a number; a part that is not one raises
            // NumberFormatException, which the catch turns into an empty list.
            if (departments != null && !departments.isEmpty()) {
                for (String d : departments.split(",")) {
                    departmentIds.add(Long.parseLong(d.trim()));
                }
            }
            // One placeholder per department ID; with no IDs the department filter is left out and
            // all residents of the customer are returned.
            StringBuilder departmentPlaceholders = new StringBuilder();
            for (int i = 0; i < departmentIds.size(); i++) {
                if (i > 0) {
                    departmentPlaceholders.append(",");
                }
                departmentPlaceholders.append("?");
            }
            String sqlStatement = " SELECT cl.client_id, cl.clientnumber, cl.name \n " +
                    "FROM client cl, clientresident cr \n " +
                    "WHERE cl.customer_id = ? \n" +
                    "       AND cl.client_id = cr.client_id \n" +
                    (departmentIds.isEmpty() ?
                            " "
                            :
                            "       AND cr.departmentroom_id IN ( \n" +
                            "           SELECT dr.departmentroom_id \n" +
                            "           FROM departmentroom dr, department d \n" +
                            "           WHERE dr.department_id = d.department_id \n" +
                            "                 AND d.customer_id = cl.customer_id \n" +
                            "                 AND d.department_id IN (" + departmentPlaceholders + ") ) \n" //bound departmentids for selection of the list of clients
                    ) +
                    " ORDER BY cl.clientnumber ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            for (Long departmentId : departmentIds) {
                stmt.setLong(idx++, departmentId);
            }

            Client client = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                client = new ClientResident(rs.getLong(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setName(rs.getString(idx++));
                clientList.add(client);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return clientList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return clientList;
    }

    /**
     * Without a client ID the lookup runs over the batch, or over all active participants when the
     * batch is -1 as well.
     */
    public ArrayList getClientsInBatchForSortDeviceScan(long batchID, long customerID) throws ServerArchipelException {
        return getClientsInBatchForSortDeviceScan(batchID, customerID, -1);
    }

    public ArrayList getClientsInBatchForSortDeviceScan(long batchID, long customerID, long clientID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList clientList = new ArrayList();
        Date currentDate = java.sql.Date.valueOf(LocalDate.now());
        try {
            String sqlStatement = "";
            // Three modes: with batch and client both -1, all participating residents of the
            // customer that are active today; with a client ID, that client's delivery notes;
            // otherwise the delivery notes of the batch.
            if (batchID == -1 && clientID == -1) {
                // Every column in this mode is filled from the resident join, so every row is read
                // as a resident; the delivery-note and private-person columns are NULL or -1
                // fillers that keep the positions of the other mode.
                sqlStatement =
                        " SELECT CLI.CLIENT_ID," +
                                " CLI.CLIENT_ID," +
                                " CLI.CLIENT_ID," +
                                " null, " +        //dummy
                                " C.CUSTOMER_ID," +
                                " C.CUSTOMERNUMBER," +
                                " C.NAME, " +
                                " DECODE(CR.NUMBEROFLOCATIONS, " +
                                " 0 , 1, CR.NUMBEROFLOCATIONS )," +
                                " CLI.CLIENTNUMBER," +
                                " CLI.SEARCHNAME, " +
                                " -1, /*CPP.DISTRIBUTIONPOINT_ID,*/" +
                                " DEP.DEPARTMENT_ID," +
                                " DEP.DEPARTMENTNUMBER," +
                                " DEP.DESCRIPTION " +
                                " ,NVL (DR.SORTORDER, DR.ROOMNUMBER ), null " +       // sort order / dummy for the delivery point code
                                "\t,(SELECT SM.LTXSORTINGSCHEME_ID " +
                                "FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                                "WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND C.CUSTOMER_ID=CRS.CUSTOMER_ID) " +
                                " , CR.LAUNDRYSERVICESPARTICIPANT " +

                                " FROM CLIENT CLI, CLIENTRESIDENT CR, CUSTOMER C, DEPARTMENT DEP, DEPARTMENTROOM DR, CURRENCY CRR" +
                                " WHERE C.CUSTOMER_ID = ? AND  " +
                                "\t\t CLI.DATEACTIVE <= ? " +
                                "       AND CLI.DATEINACTIVE > ? " +
                                "      AND CLI.CLIENT_ID = CR.CLIENT_ID " +
                                "      AND CLI.CUSTOMER_ID = C.CUSTOMER_ID " +
                                "      AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID " +
                                "      AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                                "      AND C.CURRENCY_ID = CRR.CURRENCY_ID " +
                                "     AND C.CURRENCY_ID = CRR.CURRENCY_ID" +
                                "\t\t\t AND CR.LAUNDRYSERVICESPARTICIPANT='Y'";
            } else {
                // Column 1 is the resident ID, NULL for a private person, and column 3 the client
                // ID; the department comes from the room when there is one, otherwise from the
                // distribution point.
                sqlStatement =
                        " SELECT   " +
                                "CR.CLIENT_ID, " +
                                "CPP.CLIENT_ID, " +
                                " CLI.CLIENT_ID, " +
                                "CDN.CLIENTDELIVERYNOTE_ID, " +
                                " CUST.CUSTOMER_ID, " +
                                "CUST.CUSTOMERNUMBER, " +
                                "CUST.NAME, " +
                                " DECODE(CR.NUMBEROFLOCATIONS, " +
                                " 0 , 1, CR.NUMBEROFLOCATIONS ), " +
                                "       CLI.CLIENTNUMBER, " +
                                "       CLI.SEARCHNAME, " +
                                "       CPP.DISTRIBUTIONPOINT_ID, " +
                                "       NVL(DEP1.DEPARTMENT_ID,DEP.DEPARTMENT_ID), " +
                                "       NVL(DEP1.DEPARTMENTNUMBER, DEP.DEPARTMENTNUMBER)" +
                                "       , NVL(DEP1.DESCRIPTION, DEP.DESCRIPTION)  " +
                                "\t\t, NVL (DR.SORTORDER, DR.ROOMNUMBER ) " +
                                "\t\t\t, DELP.CODE" +
                                "\t\t\t, (SELECT SM.LTXSORTINGSCHEME_ID " +
                                "FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                                "WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND CUST.CUSTOMER_ID=CRS.CUSTOMER_ID)" +
                                "       , CR.LAUNDRYSERVICESPARTICIPANT " +

                                " FROM CLIENTDELIVERYNOTE CDN, " +
                                "CLIENT CLI " +

                                "  LEFT OUTER JOIN" +
                                "(CLIENTRESIDENT CR " +

                                "  LEFT OUTER JOIN" +
                                "(DEPARTMENTROOM DR " +
                                "  LEFT OUTER JOIN DEPARTMENT DEP1 ON DR.DEPARTMENT_ID = DEP1.DEPARTMENT_ID)" +
                                " ON CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID)" +
                                " ON CLI.CLIENT_ID = CR.CLIENT_ID " +

                                "  LEFT OUTER JOIN" +
                                "(CLIENTPRIVATEPERSON CPP " +

                                "  LEFT OUTER JOIN" +
                                "(DISTRIBUTIONPOINT DIP " +
                                "  LEFT OUTER JOIN DEPARTMENT DEP ON DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID)" +
                                " ON CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID)" +
                                " ON CLI.CLIENT_ID = CPP.CLIENT_ID " +

                                " LEFT OUTER JOIN DELIVERYPOINT DELP ON CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID " +

                                " ,CUSTOMER CUST " +
                                " WHERE CLI.CUSTOMER_ID = CUST.CUSTOMER_ID " +

                                " AND CDN.CLIENT_LINK_ID=CLI.CLIENT_ID " +

                                (clientID > -1 ?
                                        " AND CLI.CLIENT_ID = ? " :
                                        " AND CDN.BATCH_ID= ?  ") +

                                " ORDER BY CR.LAUNDRYSERVICESPARTICIPANT DESC, CR.CLIENT_ID ";
            }

            stmt = con.prepareStatement(sqlStatement);
            // The first mode binds customer and today twice; the other modes bind a single ID, the
            // client's or the batch's.
            if (batchID == -1 && clientID == -1) {
                stmt.setLong(1, customerID);
                stmt.setDate(2, currentDate);
                stmt.setDate(3, currentDate);
            } else {
                stmt.setLong(1, clientID > -1 ? clientID : batchID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                boolean isResident = false;
                long departmentNumber = 0;
                // a resident row has a non-null CLIENTRESIDENT id in the first column
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                    isResident = true;
                }
                // Column 2 is not read; the client ID is taken from column 3.
                idx++;
                Client client = null;
                if (!isResident) {
                    client = new ClientPrivatePerson(rs.getLong(idx++));
                } else {
                    client = new ClientResident(rs.getLong(idx++));
                }
                long cdnID = rs.getLong(idx++);
                // A missing delivery note, as in the first mode, is stored as -1.
                client.setClientDeliveryNoteID(!rs.wasNull() ? cdnID : -1);

                client.setCustomer(new Customer(rs.getLong(idx++)));

                client.getCustomer().setNumber(rs.getLong(idx++));
                client.getCustomer().setName(rs.getString(idx++));

                // The count is always read to keep the index aligned, but it is kept only for
                // residents.
                int numberOfLocations = rs.getInt(idx++);
                if (isResident) {
                    ((ClientResident) client).setNumberOfLocations(numberOfLocations);
                }

                client.setClientNumber(rs.getLong(idx++));

                client.setSearchName(rs.getString(idx++));

                // The distribution point ID is -1 when NULL and is used only for private persons.
                long dpID = rs.getLong(idx++);
                dpID = rs.wasNull() ? -1 : dpID;

                if (isResident) {
                    ClientResident cr = (ClientResident) client;
                    cr = (ClientResident) client;
                    long departID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        // The resident gets a placeholder room with ID -1 that only carries
                        // department data and, below, the sort order.
                        cr.setDepartmentRoom(new DepartmentRoom(-1));
                        cr.getDepartmentRoom().setDepartment(new Department(departID));
                        cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(idx++));
                        cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cr.getDepartmentRoom().getDepartment().getNumber();
                    }
                } else {
                    ClientPrivatePerson cpp = (ClientPrivatePerson) client;
                    cpp.setDistributionPoint(new DistributionPoint(dpID));
                    long depID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        cpp.getDistributionPoint().setDepartment(new Department(depID));
                        cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                        cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cpp.getDistributionPoint().getDepartment().getNumber();

                    } else {
                        // skip department number and description
                        idx += 2;
                    }
                }

                // sort order / code order
                if (isResident) {
                    ((ClientResident) client).getDepartmentRoom().setSortOrder(rs.getString(idx++));
                    idx++;
                } else {
                    idx++;
                    ((ClientPrivatePerson) client).setDeliveryPoint(new DeliveryPoint(-1));
                    ((ClientPrivatePerson) client).getDeliveryPoint().setCode(rs.getString(idx++));
                }
                // legacy sort code
                long sortingShemeID = rs.getLong(idx++);
                // A legacy sort string is built only when the customer's sorting method has a
                // scheme; the department number stays 0 when none was read.
                if (!rs.wasNull()) {
                    client.setLegacyCode(pdLTXSortingScheme.makeSortSTring(
                                    client.getCustomer().getNumber(),
                                    departmentNumber,
                                    isResident ? ((ClientResident) client).getDepartmentRoom().getSortOrder() : "",
                                    client.getClientNumber(),
                                    client.getSearchName(),
                                    isResident ? "" : ((ClientPrivatePerson) client).getDeliveryPoint().getCode(),
                                    sortingShemeID
                    ));
                }
                // The participant flag is read only for residents; for private persons the column
                // is skipped.
                if (isResident) {
                    ((ClientResident) client).setLaundryServicesParticipant("Y".equals(rs.getString(idx++)));
                } else {
                    idx++;
                }
                clientList.add(client);
            }
        } catch (Exception e) {
            // On error the clients read so far are returned.
            ExceptionHandlerServer.handle(e);
            return clientList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return clientList;
    }

    /**
     * Collects the location counts of a sorting station: available locations, those used by sort
     * sessions on the workstation, the difference, and the number the customer's active
     * participants need.
     */
    public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException {
        DTOSortBatchQuantities dtoSortBatchQuantities = new DTOSortBatchQuantities();

        String sqlString = " SELECT COUNT(1) FROM LTXSORTINGSTATIONLOCATION LSTL WHERE LSTL.ACTIVE='Y' ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("LSTL.LTXSORTINGSTATION_ID", 1, ltxSortingStationID, 9);
        // Active locations of the station; a value that cannot be converted counts as 0.
        long qtyLocations = ABSNumberUtils.toLong(selectOneColumnGeneric(sqlString, sc), 0);

        // The workstation ID is written into the SQL text.
        sqlString = " SELECT count(0)" +
                " FROM LTXSORTINGSTATION T, WORKSTATION W, LTXSORTSESSION LSS, LTXSORTSESSIONLOCATION LSSL" +
                " WHERE T.WORKSTATION_ID = W.WORKSTATION_ID" +
                " AND LSS.LTXSORTINGSTATION_ID = T.LTXSORTINGSTATION_ID" +
                " AND LSSL.LTXSORTSESSION_ID =  lss.ltxsortsession_id"
                +
                " AND W.WORKSTATION_ID =  " + workStationID;
        // A value that cannot be converted gives -1, and that -1 then enters the difference below.
        long qtyUsed = ABSNumberUtils.toLong(selectOneColumnGeneric(sqlString), -1);
        long qtyNeeded = 0;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = java.sql.Date.valueOf(LocalDate.now());
        try {
            // Sort type 0 needs one location per participant or its location count if higher; sort
            // type 1 needs one per participant, because the DECODE turns every non-zero client ID
            // into 1. Example: counts 0, 1 and 3 give 5 for type 0 and 3 for type 1.
            String sqlStatement = "SELECT" +
                    " DECODE( SM.SORTTYPE, 0, " +
                    "SUM ( GREATEST(1, CR.NUMBEROFLOCATIONS) ), 1, " +
                    "SUM( DECODE( CL.CLIENT_ID, 0, 0, CL.CLIENT_ID, 1 )  " +
                    ") ) " +
                    " FROM CUSTOMER C, CLIENT CL, CLIENTRESIDENT CR, LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                    " WHERE C.CUSTOMER_ID=CL.CUSTOMER_ID " +
                    " AND CL.CLIENT_ID=CR.CLIENT_ID " +
                    " AND CR.LAUNDRYSERVICESPARTICIPANT='Y' " +

                    " AND CRS.CUSTOMER_ID=C.CUSTOMER_ID " +
                    " AND CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID " +

                    " AND CL.DATEACTIVE <= ? " +
                    " AND CL.DATEINACTIVE > ? " +
                    " AND C.CUSTOMER_ID = ? " +
                    " GROUP BY SM.SORTTYPE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, currentDate);
            stmt.setDate(2, currentDate);
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Without a matching participant or sorting method the needed count stays 0.
                qtyNeeded = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // An error in this query gives null instead of the DTO.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        dtoSortBatchQuantities.setQtyLocations(qtyLocations);
        dtoSortBatchQuantities.setQtyUsed(qtyUsed);
        // Example: 40 active locations with 25 used leave 15 available.
        dtoSortBatchQuantities.setQtyAvailable(qtyLocations - qtyUsed);
        dtoSortBatchQuantities.setQtyNeeded(qtyNeeded);

        return dtoSortBatchQuantities;
    }

    /**
     * No delivery date, so activity is checked against today.
     */
    public ArrayList getCollectionResidents(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
        return getCollectionResidents(sc, onlyActive, null);
    }

    public ArrayList getCollectionPrivatePersons(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
        return getCollectionPrivatePersons(sc, onlyActive, null);
    }

    /**
     * returns
     * 0 = not a resident or private person
     * 1 = resident
     * 2 = private person
     */
    public int isClientResidentOrPrivatePerson(long clientID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Checks the resident row before the private-person row, so a client with both is reported
        // as a resident; errors give 0.
        try {
            String sqlStatement = "select c.client_id, cr.client_id, cpp.client_id\n" +
                    "  from CLIENT C\n" +
                    "  left outer join CLIENTRESIDENT CR\n" +
                    "    on C.CLIENT_ID = CR.CLIENT_ID\n" +
                    "  left outer join CLIENTPRIVATEPERSON CPP\n" +
                    "    on C.CLIENT_ID = CPP.CLIENT_ID\n" +
                    " where C.CLIENT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);

            rs = stmt.executeQuery();
            long foundID = 0;
            if (!rs.next()) {
                return 0;
            }
            foundID = rs.getLong(2);
            if (!rs.wasNull()) {
                return 1;
            }
            foundID = rs.getLong(3);
            if (!rs.wasNull()) {
                return 2;
            }
            return 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


	/**
	 * True as soon as one client of the customer has this number; false on error.
	 */
	public boolean existsClientByNumber (long customerID, long clientNumber) throws ServerArchipelException {
      boolean result = false;      

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement;
      try {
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

    
    /**
     * Calls the database function getLastClientRentdate; the result is null when the function
     * returns null or the call fails.
     */
    public Date getLastClientRentdate(long clientID) throws ServerArchipelException  {

      java.sql.Date lastClientRentdate = null;

      Connection                con = Transaction.getConnection();
      CallableStatement         stmt = null;
      String                    sqlLastClientRentdate;

      try {
          sqlLastClientRentdate = "{? = call getLastClientRentdate(?)} ";

          stmt = con.prepareCall(sqlLastClientRentdate);
          stmt.registerOutParameter(1, Types.DATE);        
          stmt.setLong(2, clientID);
          stmt.execute();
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

    /**
     * Returns the first resident of the customer whose name matches the pattern under LIKE without
     * regard to case; wildcards in the name are passed through as given.
     */
    public ClientResident getClientByName(long customerId, String name) throws ServerArchipelException  {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ClientResident client = null;
      String sqlStatement;

      try {
          sqlStatement = "SELECT c.client_id, c.clientnumber, c.name, dr.departmentroom_id, dr.roomnumber \n" +
	          			 "FROM client c, clientresident cr, departmentroom dr \n" +
	          	         "WHERE c.customer_id = ? \n" +
	        			 "      AND c.client_id = cr.client_id \n" +
	        			 "      AND cr.departmentroom_id = dr.departmentroom_id \n" +
	        			 "      AND LOWER(c.name) LIKE LOWER(?) ";
          stmt = con.prepareStatement(sqlStatement);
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

      // Union of the private person's distribution-point department and the resident's room
      // department; the first row is used and -1 means none.
      try {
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
          // Adds the distinct department counts of the resident delivery notes and the
          // private-person delivery notes; the result is true only when the total is exactly 1.
          // Example: two notes of residents in the same department give 1 plus 0, hence true.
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
          // One placeholder per ID in each IN list; the trailing -1 keeps the list valid when the
          // ID list is empty.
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
        	  // Each ID goes to its position in the first list and to the same position shifted by
        	  // the list size in the second. Example with three IDs: positions 1 to 3 and 4 to 6.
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

	/**
	 * Looks for a pool client of the client's customer: when the setting equals 2, first among
	 * active residents of client type 2 through conditions on client_ID and departmentroom_id -1,
	 * then, if none is found, among clients of type 3; the first one found is returned, otherwise
	 * null.
	 */
	public Client getPoolClient(CustomerResidentialSettings crs, Client client) 
	throws ServerArchipelException {
        ArrayList<Client> allClients = new ArrayList<Client>();
        Client poolClient = null;
        if (crs.getAllowPoolClients() == 2) {
        	try {
		        SelectionCriteria sc = new SelectionCriteria();
	
				sc.addCondition("customer", 1, client.getCustomer().getID(), 9);
				sc.addCondition("clientType", 1, 2, 9);
				sc.addCondition("client_ID", 2, client.getID(), 9);
				sc.addCondition("departmentroom_id", 1, -1, 9);
				// Active is checked against today.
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
				// The fallback uses the light combo query, so that client carries only ID,
				// customer, number and name.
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
        // Unlike getCollection, the row range in the criteria is left as the caller set it.
        return dynamicGetCollection(sc);
    }
    
    /**
     * Lists ID, number and name of every client of the customer; on error the clients read so far.
     */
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
    
    /**
     * Same check as existsClientByNumber; false also on error.
     */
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
      
    /**
     * A missing client is raised as an SQLException and handled; the result is then 0, as on any
     * error.
     */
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
    
    /**
     * True when a resident of the customer has no client category. With the INVOICEINACTIVECLIENTS
     * setting at n above 0, only clients whose inactive date lies less than n months back, or in
     * the future, are checked. Example with n = 3: inactive two months ago is checked, five months
     * ago is not.
     */
    public boolean existNullClientCategoryIDs(long customerID)  throws ServerArchipelException  {

      Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
      // The setting value is written into the SQL text.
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
	      // A client is returned only when the first row reports exactly one other resident in the
	      // room. Example: the dummy plus one resident returns that resident; the dummy plus two
	      // returns null.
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
    	  stmt.setLong(idx ++, 1L);
    	  stmt.setLong(idx ++, departmentRoomID);
    	  // Active today here means started strictly before today and inactive on or after today.
    	  stmt.setDate(idx ++, currentDate);// DATEACTIVE < currentDate 
    	  stmt.setDate(idx ++, currentDate);// DATEINACTIVE >= currentDate
    	  rs = stmt.executeQuery();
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
