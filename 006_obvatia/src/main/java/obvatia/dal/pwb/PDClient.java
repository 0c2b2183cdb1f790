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

@Repository
public class PDClient extends PersistenceDelegate<Client> {
	
	private PDDeliveryPoint pdDeliveryPoint;  
	private PDDistributionPoint pdDistributionPoint; 
	private PDDepartmentRoom pdDepartmentRoom;  
	private PDClientCategory pdClientCategory; 
	private PDLTXSortingScheme pdLTXSortingScheme; 
	private PDCustomer pdCustomer;  
	private PDDialogFlexFieldHelper<Client> dialogFlexFieldPDHelper; 
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Reads the number and name of one CLIENT_LINK row by its id.
	 */
	private static final String LOAD_CLIENT_LINK = "select CLIENTNUMBER, NAME \tfrom CLIENT_LINK  where CLIENT_LINK_ID = ?";

	/**
	 * Builds the SQL strings for the single-record operations once per instance, so each one is
	 * ready before its operation runs.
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
		// The connection comes from the current transaction, so only the statement and result set
		// are closed in the finally block.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList clientList = null;

		String 		sqlStatement;
		
		int 		index = 1;
		long 		idTemp;	
		long 		id;
		
		Client 		client;
		Date 		currentDate = Date.valueOf(LocalDate.now());
		
		// -1 means the "DefaultBusinessUnitAndProcessingAndInvoice" condition was not given. Any
		// value above -1, including 0, is bound later.
		Long bu_id = -1L;
		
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
			// A value of 0 or less removes the condition without adding any filtering.
			long excludeClientsWithoutFinishingMethodID = -1; //default: no filtering
			condition = sc.getConditionForField("excludeClientsWithoutFinishingMethodID");
			if (condition != null) {
				if ((Long) condition.getValue() > 0) {
					excludeClientsWithoutFinishingMethodID = (Long) condition.getValue();
				}
				sc.removeCondition(condition);
			}
			if (excludeClientsWithoutFinishingMethodID != -1) {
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
			
			
			// Residents are filtered in Java after loading, not in SQL. So row counts and row-load
			// limits are applied before these residents are dropped.
			boolean bRemoveResNoStop = false;
			if (sc != null && sc.getConditionForField("residentsWithNoStops") != null) {
				bRemoveResNoStop = true; //skip resident clients whose service stopped on or before the current date
				sc.removeCondition(sc.getConditionForField("residentsWithNoStops"));
			}
			
			// Each special condition is removed from the criteria once it has been read. If it
			// stayed, getSQLWhere would try to map it to a column.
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
			
			// A null value keeps the default, and a value of 0 or less adds no filter. The value
			// is cast without a range check.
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
				// Only the four or three placeholders of this clause are bound later. The clause
				// is appended only when neither explicit BU filter is active, and the binding
				// block checks the same condition.
				bu_id = ((Long) sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice").getValue()).longValue();
				
				String sqlInternalCalc = "";
				// With INTERNALCALC the clause gets a fourth placeholder. The binding block adds
				// one extra setLong for it. All four carry the same bu_id, so their order among
				// each other does not matter.
				if (hasINTERNALCALC) {
					sqlInternalCalc = " OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ";
				}
				
				String additionalSQL = "(cust.defaultbusinessunit_id = ? or exists (select 1 from CUSTOMERACTIVITIES " + " where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID "
						+ "and (CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.Invoicebusinessunit_Id = ? " + 
						sqlInternalCalc + 
                        ")))";
				
				sc.removeCondition(sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice"));
				if(filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0 )
					sqlFromWhere = sqlFromWhere.concat(" AND " + additionalSQL);
			}
				
			
			
			// 2. Append where for sql
			String sqlWhere = getSQLWhere(sc);
			// The generic conditions are appended after all the special filters. Their
			// placeholders therefore follow the special ones, and doBindVariables starts at the
			// running index.
			if (sqlWhere != null) {
				sqlFromWhere = sqlFromWhere.concat(" AND " + sqlWhere);
			}
			
			
			sqlStatement = "select " + sqlColumns + sqlFromWhere;
			
     		String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc,sqlFromWhere,"",
     				"C.CLIENT_ID",
					this,sqlStatement);
			// The scrollable type is passed for the row-loading variables bound by
			// doBindRowLoadVariables.
			stmt = con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			// Bind conditions for the additional filters
			index = 1;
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
				doBindVariables(index, stmt, sc);
			}
			
			// Bind ROWNUM variables for row loading
			doBindRowLoadVariables(stmt,sc);
			
			rs = stmt.executeQuery();
			
			// The fetch size is only an initial capacity hint for the list.
			clientList = new ArrayList(rs.getFetchSize());
			boolean bAddClient = true;
			ClientResident cr = null;
			
			//CountSelect
			if (isCountSelect(sc) && rs.next()) {
				clientList.add(rs.getLong(1));
				return clientList;
			}
			//End countSelect
			
			while (rs.next()) {
				
				client = null;
				
		    	bAddClient = true;
				// bind id to client
				index=1;
				// The column positions follow the order of sqlColumns: 1 C.CLIENT_ID, 2
				// CR.CLIENT_ID, 3 CPP.CLIENT_ID, 4 CLIENTNUMBER through 15 CREATIONTIMESTAMP,
				// 16–21 resident columns, 22–25 private-person columns.
				id = rs.getLong(index++);
				idTemp = rs.getLong(index++);
				
				// getLong returns 0 for SQL NULL, so wasNull decides whether the outer join found
				// a resident row.
				if (!rs.wasNull()) {
					client = new ClientResident(idTemp);
					// A resident also skips column 3, so both branches continue at column 4.
					index++; // skip CLIENT_ID for check with ClientPrivatePerson
				} else {
					idTemp = rs.getLong(index++);
					
					if (!rs.wasNull()) {
						client = new ClientPrivatePerson(idTemp);
					} else {
						//Neither resident nor private person: log the inconsistency and skip the client
						String inconsistentClientUserMessage = String.format(
                                "Inconsistent CLIENT table: No matching found in RESIDENT or PRIVATEPERSON for the Client with ID = %d.",
                                id);
                        // A client with neither subtype row is logged and skipped instead of
                        // failing the whole load.
                        Exception InconsistentClientEx = new RuntimeException (inconsistentClientUserMessage);
						ExceptionHandlerServer.handleWithLogOnly(InconsistentClientEx,"");
                        continue;
					}
				}
				client.setClientNumber(rs.getLong(index++));
				client.setSearchName(rs.getString(index++));
				client.setName(rs.getString(index++));
				client.setFirstName(rs.getString(index++));
				
				client.setCustomer(new Customer(rs.getLong(index++)));
				client.getCustomer().setNumber(rs.getLong(index++));				
				client.setAdminNumber(rs.getString(index++));
				client.setClientType(rs.getInt(index++));
				
				client.setDateInactive(rs.getDate(index++));
				client.setPresortNumber(rs.getInt(index++));
				client.setCreationSystemUserID(rs.getLong(index++));
				client.setCreationTimestamp(rs.getTimestamp(index++));
				
				if (client instanceof ClientResident) {
					// cr keeps the last resident read. The warning path below uses it together
					// with bAddClient from the last row.
					cr = (ClientResident)client;
										
					cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));
					cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));

					cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
					cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++));
					cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++));
					cr.setDeceseadDate(rs.getDate(index++));
					
					//Do not add residents whose service stopped
		    		if (bRemoveResNoStop && cr.getDeceseadDate() != null &&
		    				ABSDateUtils.compareSQLDates(cr.getDeceseadDate(), currentDate) <= 0) {
		    			bAddClient = false;
		    		}
					
				} else {
					ClientPrivatePerson cpp = (ClientPrivatePerson)client;
					
		    		// The six resident columns 16–21 are skipped, so the distribution point starts
		    		// at column 22.
		    		index += 6; // skip the resident columns
		    		
		    		cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		    		cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
		    		cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
		    		cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
		    		
				}
				
				if (bAddClient) {
					clientList.add(client);
				}
    		}
			
			// Warn if nothing was found although the client number exists in the DB
			if (clientList.isEmpty() && sqlWhere != null && sqlWhere.indexOf("C.CLIENTNUMBER = ?") >= 0) {
				String notComplyReason = ""; 
				
				StringBuffer newSqlBuff = new StringBuffer("select distinct C.CLIENTNUMBER ");
				int noOfCond = sc.getNoConditions();
				int saveIndexClientNumber = -1;
				int saveIndexCustomerID = -1;
				// The extra columns are appended in condition order, skipping customer and
				// clientNumber. The comparison loop below must use the same order and skips.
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
				// The customer condition is the only other filter kept in the diagnostic query,
				// and it is bound as parameter 2.
				if (saveIndexCustomerID != -1 ) {
					newSqlWhere += " and C.CUSTOMER_ID = ? ";
				}
			
				// CONSTRUCT SQL
				newSql += newSqlTables + newSqlWhere;
				
				DbUtils.close(rs, stmt);
				stmt = con.prepareStatement(newSql);
				// This assumes a clientNumber condition exists whenever the WHERE contains
				// "C.CLIENTNUMBER = ?".
				stmt.setObject(1, sc.getValue(saveIndexClientNumber));
				if (saveIndexCustomerID != -1) {
					stmt.setObject(2, sc.getValue(saveIndexCustomerID));
				}
				rs = stmt.executeQuery();
			
				if (rs.next()) {
					
					// ClientNumber exists (first column in ResultSet)
					// check for other value
					int posToTakeObject = 2; // first column is ClientNumber
					for (int i=0 ; i<noOfCond ; i++) {
						if (!sc.getField(i).equals("customer") && !sc.getField(i).equals("clientNumber")) {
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
							posToTakeObject++;
						}
					}
					
					// This adds the service-stop reason only if the last row read was a resident
					// that was dropped.
					if (!bAddClient && cr != null) {
						notComplyReason += "\n - " + getResourceBundle().getString("msgServiceStopped") + " " + ABSDateUtils.getDefaultDateFormat().format(cr.getDeceseadDate());
					}
					
				} else {
					//Raise warning
					notComplyReason = "\n - " + getResourceBundle().getString("msgPDClient3");
				}
				
				// The warning is caught by the generic handler below. So the caller gets null
				// after ExceptionHandlerServer.handle, not an empty list.
				throw new WarningException(notComplyReason,"");
			} 
		} catch (ProcessCancelledException pce) {
			//Do nothing, return what was loaded so far.
		} catch (Exception e) {
			// Any failure, including the warning above, returns null instead of a partial list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				// Closing errors are handled separately, so they do not replace the method's
				// return value.
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		// After a ProcessCancelledException this holds the clients loaded so far, or null if the
		// cancellation came before the list was created.
		return clientList;
	}
   
}
