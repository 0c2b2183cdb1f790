/*
 * Stores and queries weighing tickets in the WEIGHINGTICKET table for the PersistenceDelegate
 * framework. The constructor defines the CREATE, STORE, LOAD and REMOVE statements, and create,
 * store and loadInfo bind or read their placeholders in exactly that column order. After-create
 * and after-store hooks save the ticket's lines. The other methods run hand-built queries for
 * search screens, invoicing, cancelling, cleanup and PDF archiving. Each takes its connection from
 * Transaction, binds parameters in the order the SQL text was assembled, and passes exceptions to
 * ExceptionHandlerServer. Several queries lock rows with FOR UPDATE, so they belong inside the
 * caller's transaction; ticket states are status codes resolved to IDs through appServerCache or
 * joins on STATUS.
 */
package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.delivery.WeightInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWeighingTicket extends PersistenceDelegate<WeighingTicket> {

	
	/**
	 * Supplies the invoice business unit and the internal processing business unit for a
	 * customer's weighing category when existOrCreateWeighingTicketAndLine builds a new ticket.
	 */
	private PDCustomerActivities pdCustomerActivities;

	/**
	 * Gives the first department of the ticket's customer, which
	 * existOrCreateWeighingTicketAndLine assigns to the line it creates.
	 */
	private PDDepartment pdDepartment;
	
	/**
	 * Loads the ticket's lines in loadDetails, through loadAllForMaintain for the delivery-point
	 * variant and loadAll otherwise.
	 */
	private PDWeighingTicketLine pdWeighingTicketLine;
	
	/**
	 * Read in create, where its over-all unique setting and the INTERNALCALC module together
	 * decide which business unit's sequence numbers a new ticket.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	
	/**
	 * Answers the INTERNALCALC module check in create and the CHARGESOILWGHTONDELDATE setting,
	 * which moves the not-invoiced queries from weighing date to delivery date for soil tickets.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;	
	
	public PDWeighingTicket() {
		// Column order here is the binding order in create: the ID first, then the same 24 values
		// that store binds, 25 placeholders in all. CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP and
		// the PROCESSED pair appear in neither CREATE nor STORE, so no statement in this class
		// writes them, although LOAD reads them.
		CREATE = "insert into WEIGHINGTICKET "
			+ "(weighingticket_id, soilticket, ticketnumber, customer_id, weighingdate, status_id "
			+ "\t, employee_id, processbusinessunit_id, invoicebusinessunit_id, consignmentnote_id, systemuser_id, timestamp "
			+ "\t, origin, correctednotenumber, daynumber, remark, deliverydate "
			+ "\t, weighingyear, weighingweek, lastindate, lastinroute_id, INTERNALPROCESSINGBU_ID, CANCELSYSTEMUSER_ID, CANCELTIMESTAMP, CREATIONWORKSTATION_ID) " +
							  "values (" + getParams(25)+ ")";
		REMOVE = "delete from WEIGHINGTICKET where weighingticket_id = ?";
		// Twenty-four SET placeholders are bound by store in this order, followed by the ticket ID
		// for the WHERE clause. Moving a column here means moving its bind in store.
		STORE = "update WEIGHINGTICKET set soilticket = ?, ticketnumber = ?, customer_id = ?, weighingdate = ?, " +
														" \tstatus_id = ?, employee_id = ?, processbusinessunit_id = ?, invoicebusinessunit_id = ?, consignmentnote_id = ?, systemuser_id = ?, " +
														" \ttimestamp = ?, origin = ?, correctednotenumber = ?, daynumber = ?, remark = ?, " +
														" \tdeliverydate = ?, weighingyear = ?, weighingweek = ?, lastindate = ?, lastinroute_id = ?, INTERNALPROCESSINGBU_ID = ?,  CANCELSYSTEMUSER_ID = ?, CANCELTIMESTAMP = ?, CREATIONWORKSTATION_ID = ? " +
															"  where weighingticket_id = ?";
		// Returns 29 columns that loadInfo reads by position. Reading starts at column 2 because
		// the ID is already known, and WEIGHINGYEAR and WEIGHINGWEEK are selected but skipped.
		LOAD = "select weighingticket_id, soilticket, ticketnumber, customer_id, weighingdate, status_id " +
										  "\t, employee_id, processbusinessunit_id, invoicebusinessunit_id, consignmentnote_id, systemuser_id, timestamp " +
										  "\t, origin, correctednotenumber, daynumber, remark, deliverydate " +
										  "\t, weighingyear, weighingweek, lastindate, lastinroute_id, INTERNALPROCESSINGBU_ID, CANCELSYSTEMUSER_ID, CANCELTIMESTAMP " + 
										  " , CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, PROCESSEDSYSTEMUSER_ID, PROCESSEDTIMESTAMP, CREATIONWORKSTATION_ID" +
										  " from WEIGHINGTICKET " +
										  "where weighingticket_id = ? ";
		// Locks the ticket row and returns its last writer and write time. Both columns are set by
		// create and store on every save, and cancelWeighingTickets updates them too.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		
		// Each pair links a dynamic-grid column index to an ID column that the grid needs for that
		// column. Index 5 (route number) needs LASTINROUTE_ID, 8 (employee name) needs
		// EMPLOYEE_ID, 17 (consignment note number) needs CONSIGNMENTNOTE_ID and 18 (workstation
		// description) needs CREATIONWORKSTATION_ID. dynamicGetCollection reads them as
		// extraColumns[0] to [3] in this order, right after its fixed columns.
		additionalColumnsByRowNum = new Object[][] { 		
			{5, "WEIGHINGTICKET.LASTINROUTE_ID"},
			{8, "WEIGHINGTICKET.EMPLOYEE_ID"},
			{17, "WEIGHINGTICKET.CONSIGNMENTNOTE_ID"},
			{18, "WEIGHINGTICKET.CREATIONWORKSTATION_ID"}
		};
	}	
	
	/**
	 * Binds the STORE placeholders from the ticket in column order and runs the update. The ticket
	 * ID goes last, for the WHERE clause. The system user and time written come from the caller
	 * and the clock, not from the object.
	 */
	@Override
	public void store(PreparedStatement stmt, WeighingTicket po, long sysUserID) throws Exception {
		WeighingTicket wt = po;
		int idx = 1;
		// The soil flag is kept as the single character Y or N; every reader in this class maps
		// only Y back to true.
		stmt.setString(idx++, (wt.isSoilTicket() ? "Y" : "N"));


		// Customer, status, process BU and invoice BU are dereferenced without a null check, so a
		// ticket needs all four before it is stored.
		stmt.setLong(idx++, wt.getTicketNumber());
		stmt.setLong(idx++, wt.getCustomer().getID());

		// Weighing date
		if (wt.getWeighingDate() == null)
			stmt.setNull(idx++, java.sql.Types.DATE);
		else 
			stmt.setDate(idx++, wt.getWeighingDate());

		// status
		stmt.setLong(idx++, wt.getStatus().getID());

		if (wt.getEmployee() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getEmployee().getID());

		stmt.setLong(idx++, wt.getProcessBU().getID());
		stmt.setLong(idx++, wt.getInvoiceBU().getID());

		// Consignment note
		if (wt.getConsignmentNote() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getConsignmentNote().getID());


		// The caller's system user ID and the current server time are written on every update,
		// whatever the ticket object holds for them.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		// Origin
		stmt.setInt(idx++, wt.getOrigin());

		// Corrected note number
		stmt.setLong(idx++, wt.getCorrectedNoteNumber());

		// DayNumber
		stmt.setInt(idx++, wt.getDayNumber());

		// Remark
		stmt.setString(idx++, wt.getRemark());

		// Delivery date
		stmt.setDate(idx++, wt.getDeliveryDate());
		// Year and week are derived from the weighing date on every save rather than taken from
		// the object; loadInfo skips both columns when reading.
		stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(wt.getWeighingDate()));
		stmt.setInt(idx++, ABSDateUtils.getWeekNumber(wt.getWeighingDate()));
		stmt.setDate(idx++, wt.getLastInDate());

		// Last in route
		if (wt.getLastInRoute() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getLastInRoute().getID());

		if (wt.getInternalProcessingBu() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getInternalProcessingBu().getID());
		
		// A cancel user ID of zero or below is written as NULL, and loadInfo turns NULL back into
		// 0, so the value survives a round trip.
		if (wt.getCancelSystemUserID() <= 0)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getCancelSystemUserID());
		
		if (wt.getCancelTimestamp() == null)
			stmt.setNull(idx++, java.sql.Types.TIMESTAMP);
		else 
			stmt.setTimestamp(idx++, wt.getCancelTimestamp());
		
		
		// Creation Workstation
		if (wt.getCreationWorkstation() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getCreationWorkstation().getID());		

		
		// Id for the where condition
		stmt.setLong(idx++, po.getID());
		
		// If no row matches, for example because the ticket was deleted meanwhile, an SQLException
		// with vendor code 1403 is raised instead of the update passing silently.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}	
	
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return null;
	}

	/**
	 * Lists tickets weighed on or before the given date, filtered by soil or clean type and by
	 * status, carrying only ID, ticket number and weighing date.
	 */
	public List<WeighingTicket> getWeighingTicketsForCleanUp(boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled, Date date) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<WeighingTicket> al = null;
		try {
			String sqlStatement = "select WEIGHINGTICKET_ID, TICKETNUMBER, WEIGHINGDATE \r\n"+
								  "  from WEIGHINGTICKET A, STATUS S \r\n"+
								  " where S.STATUS_ID = A.STATUS_ID \r\n"+
								  " \tand A.WEIGHINGDATE <= ? \r\n";
							
			  	// With soil true and clean false only Y tickets are selected, with the reverse
			  	// only N tickets, and with both true no soil filter is added.
			  	if (soil && !clean)
				  sqlStatement += " and SOILTICKET = 'Y'";
			  	if (!soil && clean)
					  sqlStatement += " and SOILTICKET = 'N'";
			  	// Status flags are joined with OR inside one bracket. For example, processed and
			  	// cancelled give and ( S.CODE = '30' or S.CODE = '40' ); with no flag set, no
			  	// status filter is added.
			  	String additWhere = "";
			  	if (processed)
			  		additWhere += " S.CODE = '30' ";
			  	if (inProgress) {
				  	if (!"".equals(additWhere))
				  		additWhere +=" or ";
		  			additWhere += " S.CODE = '20' ";
			  	}
			  	if (cancelled) {
				  	if (!"".equals(additWhere))
				  		additWhere +=" or ";
		  			additWhere += " S.CODE = '40' ";
			  	}
				if (!"".equals(additWhere))
			  		sqlStatement +="and (" + additWhere+")";
				// When neither soil nor clean is set, the query instead requires at least one
				// ticket line and locks the selected ticket rows until the transaction ends.
				if ((!soil) && (!clean))
				  sqlStatement +=
				  "   and exists"+"\r\n"+
	
				  " (select 1"+"\r\n"+
				  "          from WEIGHINGTICKETLINE WTL"+"\r\n"+
				  "         where WTL.WEIGHINGTICKET_ID = A.WEIGHINGTICKET_ID)"+"\r\n"+
				  "   for update of A.WEIGHINGTICKET_ID"+"\r\n";
		  // Only the cutoff date is a bind parameter; every other filter above is literal SQL
		  // text.
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setDate(1, date);
		  rs = stmt.executeQuery();
		  al = new ArrayList<>();
		  WeighingTicket wt;
		  while (rs.next()){
			  int idx = 1;
			  wt = new WeighingTicket(rs.getLong(idx++));
			  wt.setTicketNumber(rs.getLong(idx++));
			  wt.setWeighingDate(rs.getDate(idx));
			  al.add(wt);
		  }
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;		
		
	}

	/**
	 * Search-field lookup returning lightweight tickets with status description, customer and
	 * business unit codes, ordered by ticket number. Before getSQLWhere builds the rest of the
	 * filter, a few custom criteria are removed from the criteria and turned into hand-written
	 * SQL. When a ticket number was searched and nothing matched, it explains the mismatch through
	 * a WarningException.
	 */
	@Override
	public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		long languageID = getSession().getCurrentLanguage().getID();
		String sqlFilterProcessBUAndInternalBU="";
		boolean foundSomething = false ;

		// Both lists are taken out of the criteria here so getSQLWhere does not turn them into
		// ordinary conditions. Statuses hold status codes and origins hold Integer values.
		List possibleStatuses = sc.getValuesForFieldAndDelete("possibleStatuses");
		List possibleOrigins = sc.getValuesForFieldAndDelete("possibleOrigins");
		
		try {
			con = Transaction.getConnection();			
			String sqlStatement = "SELECT WEIGHINGTICKET_ID, WEIGHINGTICKET.TICKETNUMBER, WEIGHINGTICKET.WEIGHINGDATE, " +
								  "WEIGHINGTICKET.STATUS_ID, " + getCFsDescriptionSubSelect("WEIGHINGTICKET.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", " +
								  "CUSTOMER.CUSTOMER_ID, CUSTOMER.NAME, WEIGHINGTICKET.ORIGIN, WEIGHINGTICKET.SOILTICKET, "+
								  "CUSTOMER.CUSTOMERNUMBER, CUSTOMER.ACTIVE, CUSTOMER.DATEINACTIVE, "+
								  "WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID, WEIGHINGTICKET.INTERNALPROCESSINGBU_ID, "+
								  "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID) PROCESSBU, "+
								  "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WEIGHINGTICKET.INTERNALPROCESSINGBU_ID) INTERNALBU, "+
								  "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID) PROCESSBU, "+
								  "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WEIGHINGTICKET.INTERNALPROCESSINGBU_ID) INTERNALBU, "+								  
								  "WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID, (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID) INTVOICEBU " +
							      "FROM WEIGHINGTICKET, CUSTOMER " +
								  "WHERE WEIGHINGTICKET.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
			
			// Multiple statuses
			if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
				// Adds one placeholder per list entry; the binding section later walks the lists
				// in the same order.
				sqlStatement += " AND " + prepareConditionsForSqlInSplitted("WEIGHINGTICKET.STATUS_ID", possibleStatuses.size());
			}
			
			// Multiple origins
			if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
				sqlStatement += " AND " + prepareConditionsForSqlInSplitted("WEIGHINGTICKET.ORIGIN", possibleOrigins.size());				
			}									
			
			SelectionCriteria.ConditionObject coProcessBU = null;
			SelectionCriteria.ConditionObject coInternalProcessBU = null;
			// When both business-unit conditions are present, they become one OR filter bound to
			// the session's current business unit, not to the condition values. Either way they
			// are removed so getSQLWhere does not add them again; the values stay in coProcessBU
			// and coInternalProcessBU for the diagnosis below.
			coProcessBU = sc.getConditionForField("processBU");
			coInternalProcessBU =sc.getConditionForField("intenalProcessingBU");

			if (coProcessBU != null && coInternalProcessBU != null){ 
				sqlFilterProcessBUAndInternalBU = " AND ( WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID = ? OR  WEIGHINGTICKET.INTERNALPROCESSINGBU_ID = ? ) "; 
				sqlStatement = sqlStatement.concat( sqlFilterProcessBUAndInternalBU);
			}
			if (coProcessBU != null)		
				sc.removeCondition(coProcessBU);

			if (coInternalProcessBU != null)
				sc.removeCondition(coInternalProcessBU);

			//Process Or Invoice BU
			SelectionCriteria.ConditionObject co = null;
			long filterForProcessingOrInvoiceingOrInternalBusinessUnitId = -1;			
			// These two pseudo-fields carry a business unit ID that may match several columns.
			// They are removed from the criteria and become OR groups below, each added only for
			// an ID above zero.
			co = sc.getConditionForField("BUSSINESSUNIT_ID_Proc_or_Inv_or_Intern");
			
			if (co != null) {
				filterForProcessingOrInvoiceingOrInternalBusinessUnitId = (Long)co.getValue();
				sc.removeCondition(co);				
			}
			
			long filterForProcessingOrInvoiceingBusinessUnitId = -1;
			co = sc.getConditionForField("BUSSINESSUNIT_ID_Proc_or_Inv");
			
			if (co != null) {
				filterForProcessingOrInvoiceingBusinessUnitId = (Long)co.getValue();
				sc.removeCondition(co);
			}
			
			if (filterForProcessingOrInvoiceingOrInternalBusinessUnitId > 0)
				sqlStatement = sqlStatement + " AND ( WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID = ? OR WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID = ? OR WEIGHINGTICKET.INTERNALPROCESSINGBU_ID = ? ) ";
			
			if (filterForProcessingOrInvoiceingBusinessUnitId > 0)
				sqlStatement = sqlStatement + " AND ( WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID = ? OR WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID = ? ) ";		
				
			// getSQLWhere is appended after all custom filters, so its placeholders are bound
			// last, starting at whatever position the custom binds reach.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}	
			
			sqlStatement = sqlStatement.concat(" ORDER BY WEIGHINGTICKET.TICKETNUMBER ");
			
			// The statement is opened scroll-insensitive and read-only.
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			// Binding follows the order in which the SQL was built. For example, two statuses, one
			// origin and both BU conditions use positions 1 and 2 for status IDs, 3 for the origin
			// and 4 and 5 for the session BU, and doBindVariables starts at 6.
			int startBindingPosition = 1;
			if (possibleStatuses != null && !possibleStatuses.isEmpty()) {
				Iterator itStatus = possibleStatuses.iterator();
		  		long statusID = -1;				
				while(itStatus.hasNext()) {				
					// Each status code is turned into its ID for status type WN through
					// appServerCache before binding.
					statusID = appServerCache.getStatusID("WN", itStatus.next().toString(), getSession().getLocale());
					stmt.setLong(startBindingPosition++, statusID);
				}
			}
			
			if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
				for (int j = 0; j < possibleOrigins.size(); j++) {
					stmt.setInt(startBindingPosition++, ((Integer)possibleOrigins.get(j)).intValue());
				}
			}
			
			if (!"".equals(sqlFilterProcessBUAndInternalBU)) {
				stmt.setLong(startBindingPosition++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(startBindingPosition++, getSession().getCurrentBusinessUnit().getID());
			}
			
			if (filterForProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
				stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBusinessUnitId);
				stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBusinessUnitId);
				stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBusinessUnitId);
			}
			
			if (filterForProcessingOrInvoiceingBusinessUnitId > 0) {
				stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBusinessUnitId);
				stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBusinessUnitId);
			}
			
			if (sqlWhere != null) {
				doBindVariables(startBindingPosition, stmt, sc);
			}

			try {
				// A ticket number criterion that does not parse as a long is reported as a
				// WarningException before the query runs.
				if (sc.getConditionForField("ticketNumber")  != null) {
					Long.parseLong((String)sc.getConditionForField("ticketNumber").getValue());
				} 
			}
			catch (NumberFormatException nfe) {
				throw new WarningException("\n - " + getResourceBundle().getString("msgPDWeighingTicket1"), "", nfe);
			}
			
			rs = stmt.executeQuery();

			
			al = new ArrayList(rs.getFetchSize());
			
			// Columns are read by position. Internal BU code and description are read only when
			// the internal BU ID is not NULL; otherwise idx skips them so the later columns stay
			// aligned.
			while (rs.next()) {
				foundSomething = true;
				int idx = 1;
				long id = rs.getLong(idx++);
				WeighingTicket weighingTicket = new WeighingTicket(id);
				weighingTicket.setTicketNumber(rs.getLong(idx++));
				weighingTicket.setWeighingDate(rs.getDate(idx++));
				Status stat = new Status(rs.getLong(idx++));
				stat.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				weighingTicket.setStatus(stat);
				Customer cust = new Customer(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				weighingTicket.setCustomer(cust);
				weighingTicket.setOrigin(rs.getInt(idx++));
				weighingTicket.setSoilTicket("Y".equals(rs.getString(idx++)));
				cust.setNumber(rs.getLong(idx++));
				cust.setActive("Y".equals(rs.getString(idx++)));
				cust.setDateInactive(rs.getDate(idx++));
				weighingTicket.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
				long internalBUID= rs.getLong(idx++);
				if (!rs.wasNull())
					weighingTicket.setInternalProcessingBu(new BusinessUnit(internalBUID));
				weighingTicket.getProcessBU().setCode(rs.getString(idx++));
				if (weighingTicket.getInternalProcessingBu() != null)
					weighingTicket.getInternalProcessingBu().setCode(rs.getString(idx++));
				else
					idx++;
				weighingTicket.getProcessBU().setDescription(rs.getString(idx++));
				if (weighingTicket.getInternalProcessingBu() != null)
					weighingTicket.getInternalProcessingBu().setDescription(rs.getString(idx++));
				else
					idx++;
				weighingTicket.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
				weighingTicket.getInvoiceBU().setCode(rs.getString(idx));

				al.add(weighingTicket);
			}

			// When a ticket number was searched but nothing matched, the ticket is looked up by
			// number alone. Each filter it fails is named: process BU, internal BU, origin or
			// status. This branch always ends in a WarningException carrying those reasons.
			if (!foundSomething && sc.getConditionForField("ticketNumber") != null) {
				String errorMsg = "";

				long weighingTicketID = -1;
				try {
					// ExhaustedResultSetException means no ticket has that number at all, which is
					// reported on its own.
					weighingTicketID = HelperService.getIDByCode("weighingticket", "weighingticket_id", 1, new String[]{"ticketnumber"}, new Object[]{sc.getConditionForField("ticketNumber").getValue()});
				}
				catch (ExhaustedResultSetException erse) {
					errorMsg += "\n - " + getResourceBundle().getString("msgPDWeighingTicket1");
					throw new WarningException(errorMsg, "", erse);
				}

				WeighingTicket wt = new WeighingTicket(weighingTicketID);
				loadInfo(wt);

				// The ticket is fully loaded so that its process BU, internal BU, origin and
				// status can be compared with the search values.
				if (coProcessBU != null && ((Long)coProcessBU.getValue()).longValue() != wt.getProcessBU().getID()) {
					errorMsg += "\n - " + getResourceBundle().getString("msgPDWeighingTicket2");
				}

				if (coInternalProcessBU != null && wt.getInternalProcessingBu() != null &&
					((Long)coInternalProcessBU.getValue()).longValue() != wt.getInternalProcessingBu().getID()) {
					errorMsg += "\n - " + getResourceBundle().getString("msgPDWeighingTicket3");
				}

				if (possibleOrigins != null && !possibleOrigins.isEmpty() && !possibleOrigins.contains(Integer.valueOf(wt.getOrigin())))
					errorMsg += "\n - " + getResourceBundle().getString("msgPDWeighingTicket4") + " " + getResourceBundle().getString(wt.originToString());

				// The ticket's status ID is mapped back to its code, because possibleStatuses
				// holds codes; the status description is fetched in the user's language for the
				// message.
				String statusCode = (String)HelperService.getObjectByCode("status", "code", 1, new String[]{"status_id"}, new Object[]{wt.getStatus().getID()});
				if (statusCode != null && possibleStatuses != null && !possibleStatuses.isEmpty() && !possibleStatuses.contains(statusCode.trim())) {
					errorMsg += "\n - " + getResourceBundle().getString("msgPDWeighingTicket5") + " " + HelperService.getObjectByCode("status_desc", "description", 1, new String[]{"status_id", "language_id"}, new Object[]{wt.getStatus().getID(), getSession().getCurrentLanguage().getID()});
				}

				throw new WarningException(errorMsg, "");
			}

		} catch (ProcessCancelledException pce) {
			// Do nothing
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	} 

	/**
	 * Returns true when at least one line of the ticket has an invoice header.
	 */
	public boolean isTicketInvoiced(long weighingTicketId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		
		boolean isInvoiced = false;

		try {
			String sqlStatement = 	"SELECT MAX(wtl.invoiceheader_id) \n" + 	
									"FROM weighingticketline wtl \n" +
									"WHERE wtl.weighingticket_id = ? \n" +
									"      AND wtl.invoiceheader_id IS NOT NULL ";		
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, weighingTicketId);
			
			rs = stmt.executeQuery();
			
			long invoiceId = -1;
			
			// MAX over no rows, or over only NULL headers, yields one row holding NULL, which
			// wasNull maps to -1, so the method returns false.
			if (rs.next()){
				invoiceId = rs.getLong(1);
				if (rs.wasNull())
					invoiceId = -1;
			}
			
			isInvoiced = invoiceId > 0 ;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return isInvoiced;
	}
	
	/**
	 * Returns true when another ticket, not correctionTicketId, already carries the corrected
	 * document's number in its CORRECTEDNOTENUMBER.
	 */
	public boolean isTicketAlreadyCorrected(long correctedTicketId,long correctionTicketId,boolean isCorrectionForDeliveryNote) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		
		boolean isAlreadyCorrectedByAnotherTicket = false;

		try {
			String sqlStatement = 	"SELECT MAX(w.weighingticket_id) \n" + 	
									"FROM weighingticket w \n" +
									"WHERE w.weighingticket_id <> ? \n";
			// The corrected document is a packing note when isCorrectionForDeliveryNote is set,
			// and its NOTENUMBER is compared; otherwise it is a weighing ticket, and its
			// TICKETNUMBER is compared.
			if(isCorrectionForDeliveryNote) {
				sqlStatement = sqlStatement + "      AND w.correctednotenumber = (SELECT c.notenumber FROM packingnote c WHERE c.packingnote_id = ?) ";
			} else {
				sqlStatement = sqlStatement + "      AND w.correctednotenumber = (SELECT c.ticketnumber FROM weighingticket c WHERE c.weighingticket_id = ?) ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// The first placeholder excludes the correcting ticket itself; the second selects the
			// corrected document. Swapping the arguments changes the answer.
			stmt.setLong(idx++, correctionTicketId);
			stmt.setLong(idx++, correctedTicketId);
			
			rs = stmt.executeQuery();
			
			long anotherCorrectionTicketId = -1;
			
			if (rs.next()){
				anotherCorrectionTicketId = rs.getLong(1);
				if (rs.wasNull())
					anotherCorrectionTicketId = -1;
			}
			
			isAlreadyCorrectedByAnotherTicket = anotherCorrectionTicketId > 0 ;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return isAlreadyCorrectedByAnotherTicket;
	}	

	/**
	 * Lists tickets of the session's business unit with customer name, status description, net
	 * weight total and line count. possibleStatuses holds status codes that are placed into the
	 * SQL as text.
	 */
	public ArrayList getCollectionForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WeighingTicket> al = null;
		try {
			long languageID = getSession().getCurrentLanguage().getID();
			con = Transaction.getConnection();
			String sqlStatus = "";
			// Builds a sub-select over STATUS codes; for example, codes 20 and 30 give SELECT
			// STATUS.STATUS_ID FROM STATUS WHERE CODE IN ( 20, 30).
			if (possibleStatuses != null && !possibleStatuses.isEmpty()) {
				sqlStatus = "SELECT STATUS.STATUS_ID FROM STATUS WHERE CODE IN ( ";
				Iterator itStatus = possibleStatuses.iterator();
				boolean firstCode = true;
				while(itStatus.hasNext()) {				
					if (firstCode)
						firstCode = false;
					else
						sqlStatus = sqlStatus.concat (", ");					
					sqlStatus = sqlStatus.concat (itStatus.next().toString());
				}	 
				sqlStatus = sqlStatus.concat (")");	
			}
			
			// The internal-BU condition is removed from the criteria. Its presence alone widens
			// the filter to process or internal BU equal to the session BU; its own value is not
			// bound.
			SelectionCriteria.ConditionObject condInternalBU = sc.getAndRemoveCondition("intenalProcessingBU");

			
			// w1 carries the line outer join and w2, the same row, carries the status description
			// join. SUM of gross minus tare and COUNT of lines are grouped per ticket, so a ticket
			// without lines yields a count of 0 and a NULL sum.
			String sqlStatement =	"select w1.WEIGHINGTICKET_ID, w1.TICKETNUMBER, w1.WEIGHINGDATE, CUSTOMER.NAME, " +
									"STATUS_DESC.DESCRIPTION, w1.ORIGIN, SUM(WEIGHINGTICKETLINE.GROSSWEIGHT - WEIGHINGTICKETLINE.TAREWEIGHT), COUNT(WEIGHINGTICKETLINE.WEIGHINGTICKET_ID) " +
									"from WEIGHINGTICKET w1 " +
									"left outer join WEIGHINGTICKETLINE on WEIGHINGTICKETLINE.WEIGHINGTICKET_ID = w1.WEIGHINGTICKET_ID " +
									",WEIGHINGTICKET w2 " +
									"LEFT OUTER JOIN STATUS_DESC ON  (w2.STATUS_ID = STATUS_DESC.STATUS_ID AND STATUS_DESC.LANGUAGE_ID = ?) , " + 
									"CUSTOMER " +
									"where w1.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and w1.WEIGHINGTICKET_ID=w2.WEIGHINGTICKET_ID and " +(condInternalBU != null ?" (w1.PROCESSBUSINESSUNIT_ID = ? or w1.INTERNALPROCESSINGBU_ID = ?) " : " w1.PROCESSBUSINESSUNIT_ID = ? ");
			if(!sqlStatus.isEmpty())
				sqlStatement = sqlStatement + " AND w1.STATUS_ID IN ( " + sqlStatus + " ) ";			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// Criteria columns use the WEIGHINGTICKET prefix, which is rewritten to the w1
				// alias used in this query.
				sqlWhere = sqlWhere.replace("WEIGHINGTICKET.", "w1.");
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			sqlStatement = sqlStatement.concat(" group by w1.WEIGHINGTICKET_ID, w1.TICKETNUMBER, w1.WEIGHINGDATE, CUSTOMER.NAME, STATUS_DESC.DESCRIPTION, w1.ORIGIN ");
			sqlStatement = sqlStatement.concat(" ORDER BY w1.TICKETNUMBER ");
			stmt = con.prepareStatement(sqlStatement);		
			
			// Bind order: language for the status description, the session BU, the session BU
			// again when the internal-BU condition was present, then the criteria values.
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			if (condInternalBU != null)
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();
		    al = new ArrayList<>(rs.getFetchSize());
					
			while (rs.next()) {
				int parIdx = 1;
				long id = rs.getLong(parIdx++);
				WeighingTicket weighingTicket = new WeighingTicket(id);
				weighingTicket.setTicketNumber(rs.getLong(parIdx++));
				weighingTicket.setWeighingDate(rs.getDate(parIdx++));
				weighingTicket.setCustomer(new Customer());
				weighingTicket.getCustomer().setName(rs.getString(parIdx++));
				weighingTicket.setStatus(new Status());
				weighingTicket.getStatus().addDescription(new DescriptionObject
						('X', getSession().getCurrentLanguage(), rs.getString(parIdx++)));
						
				weighingTicket.setOrigin(rs.getInt(parIdx++));
				// getDouble returns 0 for the NULL sum of a ticket without lines.
				weighingTicket.setTotalWeight(rs.getDouble(parIdx++));
				weighingTicket.setNoOfContainers(rs.getInt(parIdx++));
				al.add(weighingTicket);
			}
		} catch(SQLException e) {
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
	 * Binds the ticket ID into LOAD and fills the object from the single row by position. A
	 * missing row raises an SQLException with vendor code 1403. Nullable foreign keys become null
	 * references, and nullable user IDs become 0.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, WeighingTicket po) throws Exception {
		ResultSet rs = null;
		int idx = 1;
		try {
			WeighingTicket wt = po;

			stmt.setLong(idx++, wt.getID());

			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}

			// Column 1 is the ID already on the object, so reading starts at column 2 in LOAD's
			// select order.
			idx = 2;
			wt.setSoilTicket("Y".equals(rs.getString(idx++)));
			wt.setTicketNumber(rs.getLong(idx++));
			wt.setCustomer(new Customer(rs.getLong(idx++)));
			wt.setWeighingDate(rs.getDate(idx++));
			wt.setStatus(new Status(rs.getLong(idx++)));
			// wasNull has to be checked right after getLong, because getLong returns 0 for NULL.
			long employee_id = rs.getLong(idx++);
			if (rs.wasNull())
				wt.setEmployee(null);
			else 
				wt.setEmployee(new Employee(employee_id));
			wt.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
			wt.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
			long consign_id = rs.getLong(idx++);
			if (rs.wasNull())
				wt.setConsignmentNote(null);
			else 
				wt.setConsignmentNote(new ConsignmentNote(consign_id));
			wt.setSystemUserID(rs.getLong(idx++));
			wt.setTimestamp(rs.getTimestamp(idx++));

			wt.setOrigin(rs.getInt(idx++));
			wt.setCorrectedNoteNumber(rs.getLong(idx++));
			wt.setDayNumber(rs.getInt(idx++));
			wt.setRemark(rs.getString(idx++));
			wt.setDeliveryDate(rs.getDate(idx++));
			// Year and week are derived from the weighing date by store and create, so the object
			// does not keep them.
			idx++;	// weighingyear skipped
			idx++;	// weighingweek skipped
			wt.setLastInDate(rs.getDate(idx++));
			long r_id = rs.getLong(idx++);
			wt.setLastInRoute(rs.wasNull() ? null : new Route(r_id));
			long id = rs.getLong(idx++);
			wt.setInternalProcessingBu( rs.wasNull() ? null : new BusinessUnit(id));
			id = rs.getLong(idx++);
			wt.setCancelSystemUserID(rs.wasNull() ? 0 : id);
			wt.setCancelTimestamp(rs.getTimestamp(idx++));
			
			id = rs.getLong(idx++);
			wt.setCreationSystemUserID(rs.wasNull() ? 0 : id);
			wt.setCreationTimestamp(rs.getTimestamp(idx++));
			
			id = rs.getLong(idx++);
			wt.setProcessedSystemUserID(rs.wasNull() ? 0 : id);
			wt.setProcessedTimestamp(rs.getTimestamp(idx++));
			
			id = rs.getLong(idx++);
			wt.setCreationWorkstation(rs.wasNull() ? null : new Workstation(id));
			
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the details without delivery-point data on the lines.
	 */
	@Override
	public void loadDetails(WeighingTicket obj) throws ServerArchipelException {
		loadDetails(obj, false);
	}

	/**
	 * Loads the details with delivery-point data on the lines, through loadAllForMaintain.
	 */
	public void loadDetailsForMaintain(WeighingTicket obj) throws ServerArchipelException {
		loadDetails(obj, true);
	}

	/**
	 * Expects a ticket filled by loadInfo: it loads each referenced object through
	 * genericLoadInfo, sets the transfer flag and loads the lines. Customer, process BU, invoice
	 * BU and status are loaded without a null check.
	 */
	public void loadDetails(WeighingTicket obj, boolean loadDeliveryPoint) throws ServerArchipelException {
		WeighingTicket wt = obj;
		// The transfer flag is not a column; it is computed by a query over the lines each time
		// the details are loaded.
		wt.setTransfer(isTransferTicket(obj.getID()));
		genericLoadInfo(wt.getCustomer());
		if (wt.getEmployee() != null)
			genericLoadInfo(wt.getEmployee());
		genericLoadInfo(wt.getProcessBU());
		genericLoadInfo(wt.getInvoiceBU());
		genericLoadInfo(wt.getStatus());
		if (wt.getLastInRoute() != null)
			genericLoadInfo(wt.getLastInRoute());
		wt.setWeighingTicketLines(loadDeliveryPoint ? pdWeighingTicketLine.loadAllForMaintain(wt.getID()) : pdWeighingTicketLine.loadAll(wt.getID()));
		if (wt.getInternalProcessingBu() != null) 
			genericLoadInfo(wt.getInternalProcessingBu());
		// A consignment note ID whose row cannot be found is cleared from the ticket instead of
		// failing the whole load.
		try{
			if (wt.getConsignmentNote() != null) 
				genericLoadInfo(wt.getConsignmentNote(), false);
		}
		catch(NoDataFoundException ndf) {
			wt.setConsignmentNote(null);
		}
		if (wt.getCreationWorkstation() != null){
			genericLoadInfo(wt.getCreationWorkstation());
		}
	}
	
	/**
	 * Takes a new table ID and stores it on the ticket before binding, then assigns a ticket
	 * number, binds the same values as store with the ID first, and inserts. It returns the new
	 * ID. Unlike store, no row count is checked.
	 */
	@Override
	public long create(PreparedStatement stmt, WeighingTicket po, long sysUserID) throws Exception {
		
		WeighingTicket wt = po;
		long id = 0;

		// Get the next key and set it as ID
		id = getTableNextID(Transaction.getConnection(), "WEIGHINGTICKET");

		int idx = 1;
		stmt.setLong(idx++, id);
		po.setID(id);
		stmt.setString(idx++, (wt.isSoilTicket() ? "Y" : "N"));
		
		// In conversion sessions the ticket number already on the object is kept; otherwise a new
		// one is drawn from a per-business-unit sequence.
		if (!getSession().isConversion()) {
			String generationBUCode = getSession().getCurrentBusinessUnit().getCode();
			
			// if unique garment ID over all then generation for processing business unit 
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
				// With INTERNALCALC and the over-all unique setting, numbering follows the
				// processing BU. For example, a session in BU A creating a ticket processed by B
				// draws from SEQ_WEIGHINGTICKET_B instead of SEQ_WEIGHINGTICKET_A.
				generationBUCode = 	wt.getProcessBU().getCode();
			}
			long ticketNumber = getSequenceNextVal("SEQ_WEIGHINGTICKET_" + generationBUCode);
			wt.setTicketNumber(ticketNumber);
		}
		stmt.setLong(idx++, wt.getTicketNumber());
		stmt.setLong(idx++, wt.getCustomer().getID());

		// Weighing date
		if (wt.getWeighingDate() == null)
			stmt.setNull(idx++, java.sql.Types.DATE);
		else 
			stmt.setDate(idx++, wt.getWeighingDate());

		// status
		stmt.setLong(idx++, wt.getStatus().getID());

		if (wt.getEmployee() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getEmployee().getID());

		stmt.setLong(idx++, wt.getProcessBU().getID());
		stmt.setLong(idx++, wt.getInvoiceBU().getID());

		// Consignment note
		if (wt.getConsignmentNote() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getConsignmentNote().getID());


		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		// Origin
		stmt.setInt(idx++, wt.getOrigin());

		// Corrected note number
		stmt.setLong(idx++, wt.getCorrectedNoteNumber());

		// Day number
		stmt.setInt(idx++, wt.getDayNumber());

		// Remark
		stmt.setString(idx++, wt.getRemark());

		// Delivery date
		stmt.setDate(idx++, wt.getDeliveryDate());

		stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(wt.getWeighingDate()));
		stmt.setInt(idx++, ABSDateUtils.getWeekNumber(wt.getWeighingDate()));
		stmt.setDate(idx++, wt.getLastInDate());

		// Last in route
		if (wt.getLastInRoute() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getLastInRoute().getID());

		if (wt.getInternalProcessingBu() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, wt.getInternalProcessingBu().getID());
		
		if (wt.getCancelSystemUserID() <= 0)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getCancelSystemUserID());
		
		if (wt.getCancelTimestamp() == null)
			stmt.setNull(idx++, java.sql.Types.TIMESTAMP);
		else 
			stmt.setTimestamp(idx++, wt.getCancelTimestamp());
		
		// Creation Workstation
		if (wt.getCreationWorkstation() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(idx++, wt.getCreationWorkstation().getID());		
		
		stmt.execute();

		return id;
	}	
	
	/**
	 * Returns status-20 tickets matching the criteria, each fully loaded and locked for update,
	 * ordered by ticket number.
	 */
	public List<WeighingTicket> getCollectionForCancel(SelectionCriteria sc, boolean onlyZeroWeights) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WeighingTicket> al = null;
		try {
			String sqlStatement = "SELECT WEIGHINGTICKET.WEIGHINGTICKET_ID, WEIGHINGTICKET.TICKETNUMBER " +
								  "FROM WEIGHINGTICKET ,CUSTOMER,STATUS "+
								  "WHERE WEIGHINGTICKET.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND  STATUS.STATUS_ID = WEIGHINGTICKET.STATUS_ID AND STATUS.CODE = '20' ";
			String sqlWhere = 	getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			// onlyZeroWeights keeps tickets with no line of positive gross weight, which includes
			// tickets with no lines at all.
			if (onlyZeroWeights) {
				sqlStatement +=	" AND NOT EXISTS (SELECT WEIGHINGTICKETLINE_ID FROM WEIGHINGTICKETLINE WHERE GROSSWEIGHT > 0 AND WEIGHINGTICKET.WEIGHINGTICKET_ID = WEIGHINGTICKETLINE.WEIGHINGTICKET_ID) ";
			}			

			sqlStatement += " ORDER BY WEIGHINGTICKET.TICKETNUMBER";
			sqlStatement += " FOR UPDATE OF WEIGHINGTICKET.WEIGHINGTICKET_ID ";

			stmt = con.prepareStatement(sqlStatement);
			
			if (sqlWhere != null) {
				// No fixed placeholders come before the criteria, so the overload without a start
				// position is used.
				this.doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();

			al = new ArrayList<>(rs.getFetchSize());

			// extract data from the ResultSet
			WeighingTicket wt;
			while (rs.next()) {
				long id = rs.getLong(1);
				wt = new WeighingTicket(id);
				wt.setTicketNumber(rs.getLong(2));
				// loadInfo runs one more query per selected ticket, so a large result costs one
				// round trip per row.
				loadInfo(wt);
				al.add(wt);
			}		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	/**
	 * Returns status-30 tickets, ordered by number, whose customer belongs to the session BU,
	 * either by default business unit or through an activity with that invoice or process BU. All
	 * three placeholders take the session BU.
	 */
	public ArrayList getCollectionForReprint(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT WEIGHINGTICKET.WEIGHINGTICKET_ID, WEIGHINGTICKET.TICKETNUMBER " +
								  "FROM WEIGHINGTICKET,CUSTOMER,STATUS "+
								  "WHERE WEIGHINGTICKET.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND  STATUS.STATUS_ID = WEIGHINGTICKET.STATUS_ID AND STATUS.CODE = '30'  AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?"+
								  		" OR"+
								  		" CUSTOMER.CUSTOMER_ID IN (SELECT CA.CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)"+
								  		") ";
			String sqlWhere = 	getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			sqlStatement += " ORDER BY WEIGHINGTICKET.TICKETNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}
			
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				WeighingTicket wt = new WeighingTicket(id);
				wt.setTicketNumber(rs.getLong(2));
				al.add(wt);
			}		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	/**
	 * Links the listed line IDs of each ticket to the invoice header and stamps the current user
	 * and one shared timestamp. The WHERE clause also requires the ticket ID, so a line ID
	 * belonging to another ticket is not updated. An existing header on a line is overwritten.
	 */
	public void setWeighingTicketsToInvoiced(List weighingTickets, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (weighingTickets == null || weighingTickets.isEmpty())
			return;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement = "update WEIGHINGTICKETLINE set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGTICKET_ID = ? and WEIGHINGTICKETLINE_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);			
			Iterator it = weighingTickets.iterator();
			WeighingTicket wt;
			while (it.hasNext()) {
				wt = (WeighingTicket)it.next();
				// The first four parameters are set once per ticket and only the line ID changes
				// inside the inner loop; a ticket with a null or empty ID list runs no update.
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);				
				stmt.setLong(4, wt.getID());				
			
				ArrayList wtlinesIDs = wt.getWeighingTicketLinesIds();
				if(wtlinesIDs != null && !wtlinesIDs.isEmpty()) {					
					Iterator itLines = wtlinesIDs.iterator();
					while (itLines.hasNext()) {
						long wtlID = ((Long) itLines.next()).longValue();
						stmt.setLong(5,  wtlID);
						stmt.executeUpdate();
					}					
				}				
			}
			
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * For each packing note, links every not-yet-invoiced line of the weighing ticket that the
	 * note references to the invoice header. Lines with a NULL or 0 header count as not invoiced,
	 * so lines already invoiced keep their header.
	 */
	public void setTransferWeighingTicketsToInvoiced(List packingNoteIDs, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			if (packingNoteIDs == null || packingNoteIDs.isEmpty())
				return;
			
			String sqlStatement = "update WEIGHINGTICKETLINE set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where nvl(INVOICEHEADER_ID, 0) = 0 and WEIGHINGTICKET_ID in (select PN.WEIGHINGTICKET_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			
			long pnID;
			Iterator it = packingNoteIDs.iterator();
			while (it.hasNext()) {
				pnID = ((Long)it.next()).longValue();
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);				
				stmt.setLong(4, pnID);
				stmt.executeUpdate();
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns tickets of one customer and status that have at least one uninvoiced line and are
	 * dated on or before the given date, locking them for update.
	 */
	public ArrayList getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBU, Date date, boolean directEU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// An invoiceBU of 0 or more adds a BU filter and -1 or less disables it. directEU
			// widens the match from invoice BU to process or internal BU as well.
			String sqlStatement = "select WT.WEIGHINGTICKET_ID, WT.TICKETNUMBER, WT.WEIGHINGDATE, WT.DELIVERYDATE, WT.INVOICEBUSINESSUNIT_ID, WT.processbusinessunit_id from WEIGHINGTICKET WT where WT.CUSTOMER_ID = ? and WT.STATUS_ID = ? and " + 
										(invoiceBU > -1 ? "(WT.INVOICEBUSINESSUNIT_ID = ?" + (directEU ? " or WT.PROCESSBUSINESSUNIT_ID = ? or INTERNALPROCESSINGBU_ID = ?" : "") + ") and " : "") +
										"WT.SOILTICKET = ? and ";
			
			// For soil tickets with CHARGESOILWGHTONDELDATE switched on, the cutoff applies to the
			// delivery date; in all other cases it applies to the weighing date. The cutoff date
			// itself is included.
			if (soil && systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGESOILWGHTONDELDATE"))
				sqlStatement += "WT.DELIVERYDATE <= ? and ";
			else 
				sqlStatement += "WT.WEIGHINGDATE <= ? and ";
	
			sqlStatement += "exists (SELECT 1" + "\n" + 
							"        FROM  WEIGHINGTICKETLINE WTL" + "\n" + 
							"        WHERE WTL.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID and" + "\n" + 
							"         nvl(WTL.INVOICEHEADER_ID, 0) = 0 " + "\n" + 
							")" +
							"        for update of WT.WEIGHINGTICKET_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, statusID);
			// The BU value is bound one or three times to match the text built above. For example,
			// invoiceBU 5 with directEU binds customer, status, 5, 5, 5, the soil flag and the
			// date.
			if (invoiceBU > -1) {
				stmt.setLong(index++, invoiceBU);
				if (directEU) {
					stmt.setLong(index++, invoiceBU);
					stmt.setLong(index++, invoiceBU);
				}
			}
			stmt.setString(index++, (soil ? "Y" : "N"));
			stmt.setDate(index++, date);
			
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			WeighingTicket wt;
			while (rs.next()) {
				wt = new WeighingTicket(rs.getLong(1));
				wt.setTicketNumber(rs.getLong(2));
				wt.setWeighingDate(rs.getDate(3));
				wt.setDeliveryDate(rs.getDate(4));
				wt.setInvoiceBU(new BusinessUnit(rs.getLong(5)));
				wt.setProcessBU(new BusinessUnit(rs.getLong(6)));
				al.add(wt);
			}
			return al;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Like the six-argument getNotInvoicedTickets, but the date cutoff is strict, the ticket must
	 * have the given origin, and invoiceBU filters only when above zero.
	 */
	public ArrayList getOldNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBU, Date date, int origin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select WT.WEIGHINGTICKET_ID, WT.TICKETNUMBER, WT.WEIGHINGDATE, WT.DELIVERYDATE, WT.processbusinessunit_id from WEIGHINGTICKET WT where WT.CUSTOMER_ID = ? and WT.STATUS_ID = ? and " + 
										(invoiceBU > 0 ? "WT.INVOICEBUSINESSUNIT_ID = ? and " : "") +
										"WT.SOILTICKET = ? and ";
			
			
			if (soil && systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGESOILWGHTONDELDATE"))
				sqlStatement += "WT.DELIVERYDATE < ? and ";
			else 
				sqlStatement += "WT.WEIGHINGDATE < ? and ";		
			
			sqlStatement += "WT.ORIGIN = ? and " + 
							" exists (SELECT 1" + "\n" + 
							"        FROM  WEIGHINGTICKETLINE WTL" + "\n" + 
							"        WHERE WTL.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID and" + "\n" + 
							"         nvl(WTL.INVOICEHEADER_ID, 0) = 0 " + "\n" + 
							")" +
							" for update of WT.WEIGHINGTICKET_ID";			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, statusID);
			if (invoiceBU > 0) {
				stmt.setLong(index++, invoiceBU);				
			}
			stmt.setString(index++, (soil ? "Y" : "N"));
			stmt.setDate(index++, date);
			stmt.setInt(index++, origin);
			
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			WeighingTicket wt;
			while (rs.next()) {
				wt = new WeighingTicket(rs.getLong(1));
				wt.setTicketNumber(rs.getLong(2));
				wt.setWeighingDate(rs.getDate(3));
				wt.setDeliveryDate(rs.getDate(4));
				// Origin is not selected; the filter guarantees every row has the requested
				// origin, so it is copied from the argument.
				wt.setOrigin(origin);
				wt.setProcessBU(new BusinessUnit(rs.getLong(5)));				
				al.add(wt);
			}
			return al;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}	
	
	/**
	 * Delegates with no customer activities, so no activity filter is applied.
	 */
	public ArrayList getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBU, Date startDate, Date endDate,  boolean tgForecastGen) throws ServerArchipelException {
		return getNotInvoicedTickets(customerID, statusID, soil, invoiceBU, startDate, endDate, tgForecastGen, null);		
		
	}

	/**
	 * Returns tickets of one customer and status with at least one uninvoiced line and a date
	 * inside the inclusive range, optionally limited to lines whose weighing category belongs to
	 * one of the given activities.
	 */
	public ArrayList getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBU, Date startDate, Date endDate,  boolean tgForecastGen, ArrayList customerActivities) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// A null or empty activity list turns the activity filter off.
		boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty()? true : false ;		
		
		try {
			// The inner join yields one row per uninvoiced line, so the same ticket can arrive
			// several times and is removed later with contains.
			String sqlStatement = "select WT.WEIGHINGTICKET_ID, WT.TICKETNUMBER, WT.WEIGHINGDATE, WT.DELIVERYDATE, WT.processbusinessunit_id, wt.origin  " +
										"from WEIGHINGTICKET WT join WEIGHINGTICKETLINE WTL \n" +
										"                            on WT.WEIGHINGTICKET_ID = WTL.WEIGHINGTICKET_ID and nvl(WTL.INVOICEHEADER_ID, 0) = 0 ";
			sqlStatement += " where WT.CUSTOMER_ID = ? and WT.STATUS_ID = ? and " + 
										(invoiceBU > 0 ? "WT.INVOICEBUSINESSUNIT_ID = ? and " : "") +
										"WT.SOILTICKET = ? and ";
			
			
			if (soil && systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGESOILWGHTONDELDATE"))
				sqlStatement += "WT.DELIVERYDATE >= ? and WT.DELIVERYDATE <= ? ";
			else 
				sqlStatement += "WT.WEIGHINGDATE >= ? and WT.WEIGHINGDATE <= ? ";
			
			// One placeholder per customer activity is added; the activity IDs are bound later in
			// list order.
			sqlStatement += (isInvoicedPerActivity ? 
							" and exists ( select 1 \n" +
							"               from WEIGHINGCATEGORY WC\n" +
							"               where WC.WEIGHINGCATEGORY_ID = WTL.WEIGHINGCATEGORY_ID\n" +					 	   	
							"               and WC.ACTIVITY_ID in "+addMarksInSQLStatement(customerActivities.size())+" )" : " ");
							
			// For forecast generation the rows are read without FOR UPDATE, so no locks are taken.
			if (!tgForecastGen) sqlStatement += " for update of WT.WEIGHINGTICKET_ID ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, statusID);
			if (invoiceBU > 0) {
				stmt.setLong(index++, invoiceBU);
			}
			stmt.setString(index++, (soil ? "Y" : "N"));
			
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, endDate );
			
			if (isInvoicedPerActivity) {
				Iterator cua = customerActivities.iterator();
				while (cua.hasNext()) {
					stmt.setLong(index++, ((CustomerActivities)cua.next()).getActivity().getID());
				}
			}
			
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery(); 
			WeighingTicket wt;
			while (rs.next()) {
				wt = new WeighingTicket(rs.getLong(1));
				wt.setTicketNumber(rs.getLong(2));
				wt.setWeighingDate(rs.getDate(3));
				wt.setDeliveryDate(rs.getDate(4));
				wt.setProcessBU(new BusinessUnit(rs.getLong(5)));
				wt.setOrigin(rs.getInt(6));
				// contains relies on WeighingTicket equality and scans the list, so each duplicate
				// row from a multi-line ticket is dropped.
				if (!al.contains(wt)) al.add(wt);
			}
			return al;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}	
	
	/**
	 * Maps property names used in selection criteria to SQL column expressions; an unknown name
	 * raises IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("ticketNumber")) return "WEIGHINGTICKET.TICKETNUMBER";
		if (property.equals("weighingDate")) return "WEIGHINGTICKET.WEIGHINGDATE";
		// Timestamps and the delivery date are wrapped in TRUNC so criteria compare whole days.
		if (property.equals("CREATIONTIMESTAMP")) return " TRUNC(WEIGHINGTICKET.CREATIONTIMESTAMP)";
		if (property.equals("PROCESSEDTIMESTAMP")) return " TRUNC(WEIGHINGTICKET.PROCESSEDTIMESTAMP)";
		if (property.equals("DELIVERYDATE")) return " TRUNC(WEIGHINGTICKET.DELIVERYDATE)";
		if (property.equals("customer")) return "WEIGHINGTICKET.CUSTOMER_ID";
		// status maps to STATUS.CODE, so a query using it has to join STATUS.
		if (property.equals("status")) return "STATUS.CODE";
		if (property.equals("processBU")) return "WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID";
		if (property.equals("intenalProcessingBU"))
			return "WEIGHINGTICKET.INTERNALPROCESSINGBU_ID";
		if (property.equals("soilTicket")) return "WEIGHINGTICKET.SOILTICKET";
		if ("customernumber".equals(property)) return "CUSTOMER.CUSTOMERNUMBER";
		if (property.equals("origin")) return "WEIGHINGTICKET.ORIGIN";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Maps a dynamic-grid column index to its select expression; the indexes match the columns
	 * array in dynamicGetCollection. Unknown indexes fall back to the parent class.
	 */
	@Override
	public String getDBColumnNameByIndex(int index) {
		switch (index) {
			case 0: return "WEIGHINGTICKET.TICKETNUMBER";
			case 1: return "WEIGHINGTICKET.WEIGHINGDATE";
			case 2: return "WEIGHINGTICKET.DELIVERYDATE";
			case 3: return "WEIGHINGTICKET.SOILTICKET";
			// The description sub-select needs the language, which dynamicGetCollection binds
			// first when column 4 is visible.
			case 4: return getCFsDescriptionSubSelect("WEIGHINGTICKET.STATUS_ID", "STATUS");
			case 5: return "(select ROUTE.ROUTENUMBER from ROUTE where ROUTE.ROUTE_ID = WEIGHINGTICKET.LASTINROUTE_ID)";
			case 6: return "WEIGHINGTICKET.CREATIONTIMESTAMP";
			case 7: return "WEIGHINGTICKET.CREATIONSYSTEMUSER_ID";
			case 8: return "EMPLOYEE.NAME";
			case 9: return "WEIGHINGTICKET.ORIGIN";
			case 10: return "CUSTOMER.CUSTOMERNUMBER";
			case 11: return "CUSTOMER.LEGALNAME";
			case 12: return "WEIGHINGTICKET.TIMESTAMP";
			case 13: return "WEIGHINGTICKET.SYSTEMUSER_ID";
			// Counts lines whose weighing category has a customer-specific row active on the
			// weighing date, for the origin and invoice method bound as 1 and 4. This is the same
			// test isTransferTicket runs, and dynamicGetCollection binds these two values when
			// column 14 is visible.
			case 14: return "(select count(1)" +
							"    from WEIGHINGTICKETLINE       WTL," +
							"         WEIGHINGCATEGPERCUSTOMER WCPC" +
							"   where WEIGHINGTICKET.WEIGHINGTICKET_ID =  WTL.WEIGHINGTICKET_ID" +
							"     and WTL.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID" +
							"     and WCPC.CUSTOMER_ID = WEIGHINGTICKET.CUSTOMER_ID" +
							"     and WCPC.DATEACTIVE <= WEIGHINGTICKET.WEIGHINGDATE" +
							"     and WCPC.DATEINACTIVE >= WEIGHINGTICKET.WEIGHINGDATE " +
							"     and WEIGHINGTICKET.ORIGIN = ?" +
							"     and WCPC.INVOICEMETHOD = ?)";
			// Shows NULL for no packing note, the note number for exactly one and a localized
			// Multiple marker for more, like getDeliveryNoteNumber.
			case 15: return "(decode((select count(*) from PACKINGNOTE PN where PN.WEIGHINGTICKET_ID = WEIGHINGTICKET.WEIGHINGTICKET_ID), " + 
				"        0, null, " + 
				"        1, (select PN.NOTENUMBER from PACKINGNOTE PN where PN.WEIGHINGTICKET_ID = WEIGHINGTICKET.WEIGHINGTICKET_ID), '<"+getResourceBundle().getString("Multiple")+">'))";
			case 16: return "WEIGHINGTICKET.CORRECTEDNOTENUMBER";
			case 17: return "(select CNS.CONSIGNMENTNOTENUMBER from CONSIGNMENTNOTE CNS where CNS.CONSIGNMENTNOTE_ID = WEIGHINGTICKET.CONSIGNMENTNOTE_ID)";
			case 18: return "(select WS.DESCRIPTION from WORKSTATION WS where WS.WORKSTATION_ID = WEIGHINGTICKET.CREATIONWORKSTATION_ID)";
		}
		return super.getDBColumnNameByIndex(index);
	}
	
	
	@Override
	protected void actionsAfterCreatePO(WeighingTicket obj) throws ServerArchipelException {
		// A new ticket gets the same follow-up as an updated one: its lines are stored.
		actionsAfterStorePO(obj);
	}

	/**
	 * Stores the ticket's lines under its ID after the ticket row has been written.
	 */
	@Override
	protected void actionsAfterStorePO(WeighingTicket obj) throws ServerArchipelException {
		WeighingTicket wt = obj;
		// store weighingTicket lines
		genericStoreAll(wt.getID(), wt.getWeighingTicketLines());
	}

	private static String getLockAndGetUpdateInfo() {
		return "select systemuser_id, timestamp from WEIGHINGTICKET where weighingticket_id = ? for update";
	}
	
	/**
	 * Returns status-20 tickets of a customer processed in the given business unit, ordered by
	 * ticket number.
	 */
	public ArrayList getOutstandingTickets(long customerID, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			long statusInProgress = appServerCache.getStatusID("WN", "20", getSession().getLocale());
			String sqlStatement = "select WT.WEIGHINGTICKET_ID, WT.TICKETNUMBER, WT.WEIGHINGDATE, WT.SOILTICKET from WEIGHINGTICKET WT "
									+ "where WT.CUSTOMER_ID = ? and WT.STATUS_ID in (?) and WT.PROCESSBUSINESSUNIT_ID = ? order by  WT.TICKETNUMBER";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, statusInProgress);
			stmt.setLong(3, buID);
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			WeighingTicket wt;
			while (rs.next()) {
				wt = new WeighingTicket(rs.getLong(1));
				wt.setTicketNumber(rs.getLong(2));
				wt.setWeighingDate(rs.getDate(3));
				wt.setSoilTicket("Y".equals(rs.getString(4)));
				al.add(wt);
			}
			
			return al;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Returns status-20 and status-30 tickets of a customer invoiced by the given business unit
	 * that still have an uninvoiced line, ordered by ticket number.
	 */
	public ArrayList getOutstandingNotInvoicedTickets(long customerID, long buID) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				long statusProcessed = appServerCache.getStatusID("WN", "30", getSession().getLocale());
				long statusInProgress = appServerCache.getStatusID("WN", "20", getSession().getLocale());
				String sqlStatement = "select WT.WEIGHINGTICKET_ID, WT.TICKETNUMBER, WT.WEIGHINGDATE, WT.SOILTICKET from WEIGHINGTICKET WT " + 
										" where WT.CUSTOMER_ID = ? and WT.STATUS_ID in (?, ?) and WT.INVOICEBUSINESSUNIT_ID = ? and " +
										"\n" + 
										"exists (SELECT 1" + "\n" + 
										"        FROM  WEIGHINGTICKETLINE WTL" + "\n" + 
										"        WHERE WTL.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID and" + "\n" + 
										"         nvl(WTL.INVOICEHEADER_ID, 0) = 0 " + 
										")" +
										"order by  WT.TICKETNUMBER";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, statusInProgress);
				stmt.setLong(3, statusProcessed);
				stmt.setLong(4, buID);
				ArrayList al = new ArrayList();
				rs = stmt.executeQuery();
				WeighingTicket wt;
				while (rs.next()) {
					wt = new WeighingTicket(rs.getLong(1));
					wt.setTicketNumber(rs.getLong(2));
					wt.setWeighingDate(rs.getDate(3));
					wt.setSoilTicket("Y".equals(rs.getString(4)));
					al.add(wt);
				}
				return al;
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return null;
		}
	


	/**
	 * Before a ticket is removed, every packing note pointing at it has its reference set to NULL,
	 * so no note keeps the ID of the deleted row.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			//If this WeighingTicket is linked with any PackingNote delete the link
			String sqlStatement = "update PACKINGNOTE set WEIGHINGTICKET_ID = null where WEIGHINGTICKET_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.execute();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}	

	/**
	 * Returns true if the WeighingTicket is transfer ticket
	 */
	public boolean isTransferTicket(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Counts lines whose weighing category has a customer-specific row active on the
			// weighing date, with origin bound as 1 and invoice method as 4; any count above zero
			// means true.
			String sqlStatement = "select count(*) from weighingticket wt, weighingticketline wtl, weighingcategpercustomer wcpc where wt.weighingticket_id = ? and wt.weighingticket_id = wtl.weighingticket_id and wtl.weighingcategory_id = wcpc.weighingcategory_id and wcpc.customer_id = wt.customer_id and wcpc.dateactive <= wt.weighingdate and wcpc.dateinactive >= wt.weighingdate and wt.origin = ? and wcpc.invoicemethod = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.setInt(2, 1);
			stmt.setInt(3, 4);
			rs = stmt.executeQuery();
			// COUNT(*) always returns exactly one row, so next is called without checking its
			// result.
			rs.next();
			return rs.getLong(1) != 0 ;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	
	/**
	 * Creates a weighing ticket line and, when the line's ticket has ID -1, first creates a new
	 * ticket for it. It returns the created line, or null after a handled error.
	 */
	public WeighingTicketLine existOrCreateWeighingTicketAndLine(WeighingTicketLine wtl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		try {
			long statusInProgress = appServerCache.getStatusID("WN", "20", getSession().getLocale());
			
			WeighingTicket wt = wtl.getWeighingTicket();
			if (wt.getID() == -1){
				// we do not have the weighing ticket> generate it and a line associated
				Customer customer = wt.getCustomer();
				// A new soil ticket is built for today with status 20, the session's employee and
				// process BU, origin 1 and zeroed correction and day numbers; only the customer is
				// taken from the incoming ticket.
				wt = new WeighingTicket();
				// add the rest of the info 
				wt.setSoilTicket(true);
				wt.setWeighingDate(currentDate);
				wt.setCustomer(customer);
				wt.setStatus(new Status(statusInProgress));
				wt.setEmployee(getSession().getSysUserProfile().getEmployee());
				wt.setProcessBU(getSession().getCurrentBusinessUnit());
				// The invoice BU comes from the customer's activities for this weighing category.
				wt.setInvoiceBU(new BusinessUnit(pdCustomerActivities.getInvoiceBUForWeighingCategory(customer.getID(), wtl.getWeighingCategory().getID())));
				
				long buId = pdCustomerActivities.getInternalBUForWeighingCategory(getSession().getCurrentBusinessUnit().getID(), customer.getID(), wtl.getWeighingCategory().getID());
				// A missing internal BU, reported as zero or below, falls back to the session's
				// current business unit.
				if(buId <= 0)
					buId = getSession().getCurrentBusinessUnit().getID();
				
				wt.setInternalProcessingBu(new BusinessUnit(buId));
				wt.setOrigin(1);
				wt.setCorrectedNoteNumber(0);
				wt.setDayNumber(0);
				wt.setDeliveryDate(currentDate);
				
				// store the weighing ticket
				this.create(wt);
			} else {
				// we have the weighing ticket, try get the last sequence number
				String sqlStatement = "select max(wtl.sequencenumber) + 1 from weighingticketline wtl where wtl.weighingticket_id = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, wtl.getWeighingTicket().getID());
				rs = stmt.executeQuery();
				rs.next();
				wtl.setSequenceNumber(rs.getShort(1));
			}
			wtl.setWeighingTicket(wt);
			// The line is always assigned the first department of the ticket's customer before it
			// is created.
			wtl.setDepartment(new Department(pdDepartment.getFirstDepartmentIdForCustomer(wt.getCustomer().getID())));
			genericCreate(wtl);
			return wtl;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;	
	}
	
	/**
	 * Returns net weights per line of the customer's soil tickets weighed today with origin 1 and
	 * status 30 in the session BU, with department and category descriptions in the session
	 * language.
	 */
	public List<WeightInfo> getWeightsForExchangeCart(long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WeightInfo> list = new ArrayList<>();
		
		try {
			long statusProcessed = appServerCache.getStatusID("WN", "30", getSession().getLocale());

			String sqlStatement = 
					"select D.DESCRIPTION," +
					"        WCDESC.DESCRIPTION," +
					"        WTL.GROSSWEIGHT - WTL.TAREWEIGHT," +
					"        WTL.WEIGHTDECIMALS," +
					"        WT.TICKETNUMBER" +
					"   from WEIGHINGTICKET        WT," +
					"        WEIGHINGTICKETLINE    WTL," +
					"        DEPARTMENT            D," +
					"        WEIGHINGCATEGORY_DESC WCDESC " +
					" where WT.CUSTOMER_ID = ?" +
					"    and WT.SOILTICKET = 'Y'" +
					"    and WT.ORIGIN = 1" +
					"    and WT.WEIGHINGDATE = trunc(sysdate)" +
					"    and WT.PROCESSBUSINESSUNIT_ID = ?" +
					"    and WT.STATUS_ID = ? " +
					"    and WTL.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID" +
					"    and D.DEPARTMENT_ID = WTL.DEPARTMENT_ID" +
					"    and WCDESC.WEIGHINGCATEGORY_ID = WTL.WEIGHINGCATEGORY_ID" +
					"    and WCDESC.LANGUAGE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerId);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, statusProcessed);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				WeightInfo weightInfo = new WeightInfo();
				weightInfo.setDepartmentDescription(rs.getString(1));
				weightInfo.setWeighingCategoryDescription(rs.getString(2));
				// Net weight is gross minus tare, rounded to the line's own decimals. For example,
				// gross 12.345, tare 2.1 and 1 decimal give 10.245, stored as 10.2.
				weightInfo.setSoilWeight(ABSNumberUtils.round(rs.getDouble(3), rs.getInt(4)));
				weightInfo.setWeihgtDecimals(rs.getInt(4));
				weightInfo.setTicketNumber(rs.getLong(5));
				list.add(weightInfo);
			}
			return list;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	/**
	 * Lists status-30 tickets not yet PDF-archived whose processing BU belongs to the given plant,
	 * with the fields needed to archive each one.
	 */
	public ArrayList<WeighingTicket> exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WeighingTicket>  ticketsToBeExported = new ArrayList<WeighingTicket>();

		// The status is found by type and code inside the query, so no appServerCache lookup is
		// needed; pdfarchived N selects tickets not yet exported.
		String sqlStatement =	"select wi.weighingticket_id,\n"+
								"       wi.ticketnumber,\n"+
								"       pbu.businessunit_id,\n"+
								"       pbu.code,\n"+
								"       ibu.code,\n"+
								"       wi.weighingdate,\n"+
								"       c.customernumber,\n"+
								"       wi.origin,\n"+
								"       wi.soilticket, "+
								"\t\t\tc.name, c.legacycustomernumber \n"+
								"  from weighingticket wi, businessunit pbu, businessunit ibu, customer c\n"+
								" where pbu.plant_id = ?\n"+ 
								"   and wi.status_id = (select s.status_id\n"+
								"                         from status s\n"+
								"                        where s.statustype = ?\n"+
								"                          and s.code = ?)\n"+
								"   and wi.processbusinessunit_id = pbu.businessunit_id\n"+
								"   and wi.invoicebusinessunit_id = ibu.businessunit_id\n"+
								"   and wi.customer_id = c.customer_id\n"+
								"   and wi.pdfarchived = ?";

		WeighingTicket ticket = null;
		int index = 0;
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, plantID);
			stmt.setString(index++,"WN");
			stmt.setString(index++,"30");
			stmt.setString(index++, "N");

			rs = stmt.executeQuery();

			ticket = null;
			while (rs.next()) {
				index = 1;
				ticket = new WeighingTicket(rs.getLong(index++));
				ticket.setTicketNumber(rs.getLong(index++));
				BusinessUnit processingBU = new BusinessUnit(rs.getLong(index++));
				processingBU.setCode(rs.getString(index++));
				ticket.setProcessBU(processingBU);
				// Only the invoicing BU's code is read, so that BusinessUnit carries no ID.
				BusinessUnit invoicingBU = new BusinessUnit();
				invoicingBU.setCode(rs.getString(index++));
				ticket.setInvoiceBU(invoicingBU);
				ticket.setWeighingDate(rs.getDate(index++));
				Customer customer = new Customer();
				customer.setNumber(rs.getLong(index++));
				ticket.setCustomer(customer);
				ticket.setOrigin(rs.getInt(index++));
				ticket.setSoilTicket("Y".equals(rs.getString(index++)));
				customer.setName(rs.getString(index++));
				customer.setLegacyCustomerNumber(rs.getString(index++));
				ticketsToBeExported.add(ticket);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ticketsToBeExported;
	}
	
	
	/**
	 * Builds the dynamic-grid query: special criteria become custom SQL, getSQLWhere adds the
	 * rest, and prepareDynamicSql wraps everything with the fixed, extra and visible columns. It
	 * returns either a one-element count list or tickets filled column by column.
	 */
	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			int nrCols = 19;
			boolean[] columns = getVisibleColumns(sc, nrCols);
			boolean[] orderedColumns = getOrdereredColumns(sc, nrCols);

			// CUSTOMER and EMPLOYEE are joined only when a visible column needs them, and where 0
			// = 0 lets every later filter start with AND.
			String sqlStatement = " from WEIGHINGTICKET" +
					"\tjoin STATUS on STATUS.STATUS_ID = WEIGHINGTICKET.STATUS_ID " + 					
					((columns[10] || columns[11]) ? " join CUSTOMER on CUSTOMER.CUSTOMER_ID = WEIGHINGTICKET.CUSTOMER_ID " : "") +
					(columns[8] ? " left outer join EMPLOYEE on EMPLOYEE.EMPLOYEE_ID = WEIGHINGTICKET.EMPLOYEE_ID " : "") +
					" where  0 = 0";
			
			boolean transferTicketParametersNeeded = false;
			boolean testInvoiced = false;
			boolean finalInvoiced = false;
			// special conditions
			if ((sc.getAndRemoveCondition("onlyTransferTickets")) != null) {
				String onlyTransferTicket = "exists \n"+
											"(select 1 \n" +
											"   from WEIGHINGTICKETLINE       WTL,\n" +
											"     \t WEIGHINGCATEGPERCUSTOMER WCPC\n" +
											"  where WEIGHINGTICKET.WEIGHINGTICKET_ID =  WTL.WEIGHINGTICKET_Id\n" +
											"    and WTL.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID\n" +
											"    and WCPC.CUSTOMER_ID = WEIGHINGTICKET.CUSTOMER_ID\n" +
											"    and WCPC.DATEACTIVE <= WEIGHINGTICKET.WEIGHINGDATE\n" +
											"    and WCPC.DATEINACTIVE >= WEIGHINGTICKET.WEIGHINGDATE \n" +
											"    and WEIGHINGTICKET.ORIGIN = ? " +
											"    and WCPC.INVOICEMETHOD = ?)" + " \n";
				sqlStatement = sqlStatement + " AND " + onlyTransferTicket;
				transferTicketParametersNeeded = true;
			} else {
				if ((sc.getAndRemoveCondition("noTransferTickets")) != null) {
					String noTransferTicket = " not exists \n"+
												"(select 1 \n" +
												"   from WEIGHINGTICKETLINE       WTL,\n" +
												"        WEIGHINGCATEGPERCUSTOMER WCPC\n" +
												"  where WEIGHINGTICKET.WEIGHINGTICKET_ID =  WTL.WEIGHINGTICKET_Id\n" +
												"    and WTL.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID\n" +
												"    and WCPC.CUSTOMER_ID = WEIGHINGTICKET.CUSTOMER_ID\n" +
												"    and WCPC.DATEACTIVE <= WEIGHINGTICKET.WEIGHINGDATE\n" +
												"    and WCPC.DATEINACTIVE >= WEIGHINGTICKET.WEIGHINGDATE \n" +
												"    and WEIGHINGTICKET.ORIGIN = ? " +
												"    and WCPC.INVOICEMETHOD = ?)" + " \n";
					sqlStatement = sqlStatement + " AND " + noTransferTicket;
					transferTicketParametersNeeded = true;
				}
			}
			
			
			String invoiceNumberCond1 = "";
			String invoiceNumberCond2 = "";
			
			long invoiceNo = -1;
			// An invoice number adds one placeholder to each half of the invoiced test, so it is
			// bound twice.
			SelectionCriteria.ConditionObject invoiceNoCondition= sc.getAndRemoveCondition("invoiceNumber");
			if (invoiceNoCondition != null){
				invoiceNo = ((Long)invoiceNoCondition.getValue()).longValue();
				invoiceNumberCond1 = " and IH.INVOICENUMBER = ? " ;
				invoiceNumberCond2 = " and IH1.INVOICENUMBER = ? " ;
			}
			
			// The same SQL serves test and final invoiced. A ticket counts if any line has an
			// invoice header with the bound status, or if a packing note of origin 8 with invoice
			// status above 0 has such a container invoice. Only the status ID bound later differs.
			String testOrFinalInvoiced = " (exists " +
						"  (select 1 " +
						"    from WEIGHINGTICKETLINE WTL, INVOICEHEADER IH" +
						"    where WTL.WEIGHINGTICKET_ID =         WEIGHINGTICKET.WEIGHINGTICKET_ID" +
						"   and WTL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"+ 
						"   and IH.STATUS_ID = ? "+ invoiceNumberCond1 +")" +
						" or " +
						"exists " +
						"   (select 1" + 
						"   from PACKINGNOTE          PN," + 
						"    PACKINGNOTECONTAINER PNC," + 
						"    INVOICEHEADER        IH1" + 
						"   where PN.WEIGHINGTICKET_ID =    WEIGHINGTICKET.WEIGHINGTICKET_ID" + 
						"    and PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID" + 
						"    and PNC.INVOICEHEADER_ID = IH1.INVOICEHEADER_ID " +  
						" \t and PN.ORIGIN = 8" + 
						"   and PN.INVOICESTATUS > 0" + 
						"   and IH1.STATUS_ID = ? " + invoiceNumberCond2 +"))";
			// notInvoiced takes precedence over testInvoiced, which takes precedence over
			// finalInvoiced.
			if (sc.getAndRemoveCondition("notInvoiced") != null) {
				String notInvoiced = "not exists (select 1" + 
											   " from WEIGHINGTICKETLINE WTL" + 
											   " where WTL.WEIGHINGTICKET_ID =      WEIGHINGTICKET.WEIGHINGTICKET_ID" + 
											   "    and WTL.INVOICEHEADER_ID is not null)" + 
											   "   and not exists" + 
											   "   (select 1" + 
											   "      from PACKINGNOTE PN" + 
											   "      where PN.WEIGHINGTICKET_ID =        WEIGHINGTICKET.WEIGHINGTICKET_ID" + 
											   "      and PN.INVOICESTATUS > 0)";
				sqlStatement = sqlStatement + " AND " + notInvoiced;
			} else {
				if	(sc.getAndRemoveCondition("testInvoiced") != null) {
					testInvoiced = true;
					sqlStatement = sqlStatement + " AND " + testOrFinalInvoiced;
				}  else 
					if	(sc.getAndRemoveCondition("finalInvoiced") != null) {
						finalInvoiced = true;
						sqlStatement = sqlStatement + " AND " + testOrFinalInvoiced;						
					}
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			boolean[] extraColumns = getVisibleAdditionalColumns(sc);

			// These eight columns start every row, and the reading loop relies on their order.
			String fixedColumns = "WEIGHINGTICKET.WEIGHINGTICKET_ID, WEIGHINGTICKET.STATUS_ID, STATUS.CODE, WEIGHINGTICKET.ORIGIN, WEIGHINGTICKET.TICKETNUMBER, WEIGHINGTICKET.SOILTICKET, WEIGHINGTICKET.CUSTOMER_ID, WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID";
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "WEIGHINGTICKET.WEIGHINGTICKET_ID", this);
			stmt = con.prepareStatement(sqlToExecute);
			
			// Placeholders in visible select-list columns come before the FROM text, so they are
			// bound first; a count select binds none of them.
			int index = 1;
			if (columns[4] && !this.isCountSelect(sc))
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			
			if (columns[14] && !this.isCountSelect(sc)) {
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 4);
			}
			
			if (transferTicketParametersNeeded) {
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 4);
			}			
			
			
			// Test invoices use status type IN code 1 and final invoices code 2. For example, a
			// test search for invoice 1234 binds status, 1234, status, 1234.
			if (testInvoiced) {
				long testInvoiceStatusId =  appServerCache.getStatusID("IN", "1", getSession().getLocale());
				stmt.setLong(index++, testInvoiceStatusId);
				if (invoiceNo > 0)
					stmt.setLong(index++, invoiceNo);
				stmt.setLong(index++, testInvoiceStatusId);
				if (invoiceNo > 0)
					stmt.setLong(index++, invoiceNo);
			}		
			
			if (finalInvoiced) {
				long finalInvoiceStatusId =  appServerCache.getStatusID("IN", "2", getSession().getLocale());
				stmt.setLong(index++, finalInvoiceStatusId);				
				if (invoiceNo > 0)
					stmt.setLong(index++, invoiceNo);
				stmt.setLong(index++, finalInvoiceStatusId);				
				if (invoiceNo > 0)
					stmt.setLong(index++, invoiceNo);
			}

			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}
			
			// Moves past the criteria placeholders that doBindVariables filled, so the next
			// parameter lands after them.
			index += sc.getNoOfConditionsUsedToBindVariables();
			
			if (orderedColumns[5] && !this.isCountSelect(sc))
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			
			al = new ArrayList();
			
			// A count select returns a list holding only the row count as a Long.
			if (isCountSelect(sc) && rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
				return al;
			}
				
			while (rs.next()) {
				index = 1;
				long id = rs.getLong(index++);
				WeighingTicket weighingTicket = new WeighingTicket(id);				
				weighingTicket.setStatus(new Status(rs.getLong(index++)));
				weighingTicket.getStatus().setCode(rs.getString(index++));
				weighingTicket.setOrigin(rs.getInt(index++));
				weighingTicket.setTicketNumber(rs.getLong(index++));
				weighingTicket.setSoilTicket("Y".equals(rs.getString(index++)));
				weighingTicket.setCustomer(new Customer(rs.getLong(index++)));
				weighingTicket.setProcessBU(new BusinessUnit(rs.getLong(index++)));

				// The extra ID columns follow additionalColumnsByRowNum in order, and each
				// reference object is created only for a non-NULL ID.
				if (extraColumns[0]) {
					id = rs.getLong(index++);
					if (!rs.wasNull())
						weighingTicket.setLastInRoute(new Route(id));
				}
				
				if (extraColumns[1]) {
					id = rs.getLong(index++);
					if (!rs.wasNull())
						weighingTicket.setEmployee(new Employee(id));
				}
				
				if (extraColumns[2]) {
					id = rs.getLong(index++);
					if (!rs.wasNull())
						weighingTicket.setConsignmentNote(new ConsignmentNote(id));
				}
				
				if (extraColumns[3]) {
					id = rs.getLong(index++);
					if (!rs.wasNull())
						weighingTicket.setCreationWorkstation(new Workstation(id));
				}				
				
				// The visible column for ticket number re-reads a value already set from the fixed
				// columns and overwrites it only when not NULL.
				if (columns[0]) {
					id = rs.getLong(index++);
					if (!rs.wasNull())
						weighingTicket.setTicketNumber(id);
				}
				
				if (columns[1])
					weighingTicket.setWeighingDate(rs.getDate(index++));
				
				if (columns[2])
					weighingTicket.setDeliveryDate(rs.getDate(index++));
				
				if (columns[3])
					weighingTicket.setSoilTicket("Y".equals(rs.getString(index++)));
				
				if (columns[4]) {
					DescriptionObject descObj = new DescriptionObject();
					descObj.setLanguage(getSession().getCurrentLanguage());
					descObj.setDescription(rs.getString(index++));
					weighingTicket.getStatus().addDescription(descObj);
				}
				
				// Route number, employee name, consignment number and workstation description need
				// their parent object; when it is null the value is skipped with index++ to keep
				// later columns aligned.
				if (columns[5]) {
					if (weighingTicket.getLastInRoute() != null)
						weighingTicket.getLastInRoute().setRouteNumber(rs.getInt(index++));
					else
						index++;
				}
				
				if (columns[6])
					weighingTicket.setCreationTimestamp(rs.getTimestamp(index++));
				
				if (columns[7])
					weighingTicket.setCreationSystemUserID(rs.getLong(index++));
				
				if (columns[8]) {
					if (weighingTicket.getEmployee() != null)
						weighingTicket.getEmployee().setName(rs.getString(index++));
					else
						index++;
				}
				
				if (columns[9])
					weighingTicket.setOrigin(rs.getInt(index++));
				
				if (columns[10])
					weighingTicket.getCustomer().setNumber(rs.getLong(index++));

				if (columns[11])
					weighingTicket.getCustomer().setLegalName(rs.getString(index++));
				
				if (columns[12])
					weighingTicket.setTimestamp(rs.getTimestamp(index++));
			
				if (columns[13])
					weighingTicket.setSystemUserID(rs.getLong(index++));
			
				if (columns[14])
					weighingTicket.setTransfer(rs.getInt(index++) > 0);
			
				if (columns[15])
					weighingTicket.setDeliveryNoteNumber(rs.getString(index++));
				
				if (columns[16])
					weighingTicket.setCorrectedNoteNumber(rs.getLong(index++));
				
				if (columns[17]) {
					if (weighingTicket.getConsignmentNote() != null)
						weighingTicket.getConsignmentNote().setNoteNumber(rs.getLong(index++));
					else
						index++;
				}
				
				if (columns[18]) {
					if (weighingTicket.getCreationWorkstation() != null)
						weighingTicket.getCreationWorkstation().setDescription(rs.getString(index++));
					else
						index++;
				}
				
				al.add(weighingTicket);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	/**
	 * Sets the listed tickets to status 40 with cancel user, cancel time, last writer and write
	 * time all taken from the current user and one shared timestamp.
	 */
	public void cancelWeighingTickets(long[] weighingTickets) throws ServerArchipelException {
		if (weighingTickets == null || weighingTickets.length == 0){
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		long statusCancelled = appServerCache.getStatusID("WN", "40", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("WN", "20", getSession().getLocale());
		
		try {
			// The WHERE clause also requires status 20, so tickets in any other status are left
			// unchanged without an error.
			String sqlStatement = "update WEIGHINGTICKET " +
					"   set STATUS_ID = ?, "+
					"\t\t\t\tCANCELSYSTEMUSER_ID = ?, "+
					"\t\t\t\tCANCELTIMESTAMP = ?, "+
					"\t\t\t\tSYSTEMUSER_ID = ?, "+
					"\t\t\t\tTIMESTAMP = ? " +
					" where STATUS_ID = ? " +
					"   and WEIGHINGTICKET_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			for (int i = 0; i < weighingTickets.length; i++) { 
					stmt.setLong(1, statusCancelled);
					stmt.setLong(2, getSysUserID());
					stmt.setTimestamp(3, timestamp);				
					stmt.setLong(4, getSysUserID());
					stmt.setTimestamp(5, timestamp);				
					stmt.setLong(6, statusInProgress);
					stmt.setLong(7, weighingTickets[i]);
					stmt.executeUpdate();
			}
			
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}
	
	/**
	 * Returns the packing note number linked to the ticket: an empty string for none, the number
	 * for exactly one and a localized Multiple marker for more.
	 */
	public String getDeliveryNoteNumber(long wtID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int noOfDNs = 0;
		long noteNumber = 0; 

		try {
			String sqlStatement = "select PN.NOTENUMBER from PACKINGNOTE PN where PN.WEIGHINGTICKET_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wtID);
			rs = stmt.executeQuery();
			
			// At most two rows are consumed, since two is enough to choose the Multiple marker.
			while(rs.next() && noOfDNs < 2) {
				noteNumber = rs.getInt(1);
				noOfDNs++;
			}
				
			switch (noOfDNs) {
			case 0: return "";
			case 1: return String.valueOf(noteNumber);
			case 2: return "<"+getResourceBundle().getString("Multiple")+">";
			
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		
		return "";
	}
	
	/**
	 * Returns true when the customer has a packing note, reached through its distribution point's
	 * department, that is not in status 40, delivered after endDate, and has a container of the
	 * weighing category without an invoice header.
	 */
	public boolean existsNotInvoicedWeighingTicket(long customerId, long wcId, Date endDate, int invoiceMethod) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select pn.packingnote_id\r\n" + 
								  "  from packingnote          pn,\r\n" + 
								  "       packingnotecontainer pnc,\r\n" + 
								  "       distributionpoint    dp,\r\n" + 
								  "       department           d,\r\n" + 
								  "       status               s\r\n" + 
								  " where pn.distributionpoint_id = dp.distributionpoint_id\r\n" + 
								  "   and d.department_id = dp.department_id\r\n" + 
								  "   and d.customer_id = ?\r\n" + 
								  "   and s.status_id = pn.status_id\r\n" + 
								  "   and s.code <> '40'\r\n" + 
								  "   and pn.deliverydate > ?\r\n" + 
								  "   and pnc.packingnote_id = pn.packingnote_id\r\n" + 
								  "   and pnc.weighingcategory_id = ?\r\n" + 
								  "   and pnc.invoiceheader_id is null";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			if (endDate != null)
				stmt.setDate(2, endDate);
			stmt.setLong(3, wcId);			
			rs = stmt.executeQuery();
			if (rs.next())
				return true;
			else
				return false;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Returns the IDs of status-20 tickets weighed on or before endDate that have at least one
	 * line, and locks those rows for update.
	 */
	public List<WeighingTicket> getCollectionForCleanUpAndBlockForUpdate(Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WeighingTicket> al = new ArrayList<WeighingTicket>();
		try {
			String sqlStatement = "select WEIGHINGTICKET_ID \r\n"+
								  "  from WEIGHINGTICKET A, STATUS S\r\n"+
								  " where S.STATUS_ID = A.STATUS_ID\r\n"+
								  "   and A.WEIGHINGDATE <= ?\r\n"+
								  "   and S.CODE = ? \r\n" +
								  "   and exists\r\n" +
								  " (select 1\r\n"+
								  "          from WEIGHINGTICKETLINE WTL\r\n"+
								  "         where WTL.WEIGHINGTICKET_ID = A.WEIGHINGTICKET_ID)\r\n"+
								  "   for update of A.WEIGHINGTICKET_ID\r\n"; 


			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, endDate);
			stmt.setString(2, "20");
			rs = stmt.executeQuery();
			while (rs.next())
				al.add(new WeighingTicket(rs.getLong(1)));

		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
				
		return al;
	}
	
	/**
	 * Returns true when the customer already has a clean ticket of origin 3 with a line for this
	 * exchange cart, used as container ID, at the same distribution point.
	 */
	public boolean existsCleanReturnWeighingTicket(ExchangeCart exchangeCart) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "select 1\n" + 
								  "  from WEIGHINGTICKET WT\n" + 
								  "  join WEIGHINGTICKETLINE WTL\n" + 
								  "    on WT.WEIGHINGTICKET_ID = WTL.WEIGHINGTICKET_ID\n" + 
								  " where WT.SOILTICKET = 'N'\n" + 
								  "   and WT.CUSTOMER_ID = ?\n" + 
								  "   and WT.ORIGIN = 3\n" +  // return note
								  "   and WT.WEIGHINGDATE >= trunc(sysdate - 1)\n" +  // that day and previous day
								  "   and WTL.CONTAINER_ID = ?\n" + 
								  "   and WTL.DISTRIBUTIONPOINT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The customer is reached through distribution point, department and customer, so all
			// three have to be set on the cart.
			stmt.setLong(idx++, exchangeCart.getDistributionPoint().getDepartment().getCustomer().getID());
			stmt.setLong(idx++, exchangeCart.getID());
			stmt.setLong(idx, exchangeCart.getDistributionPoint().getID());
			rs = stmt.executeQuery();
			return rs.next();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Returns true when a ticket with the given number and origin 3 exists for the customer.
	 */
	public boolean isCorrectionForCleanWeighingTicket(long ticketNumber, long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1\n" + 
								  " from WEIGHINGTICKET WT\n" + 
								  "where WT.TICKETNUMBER = ?\n" + 
								  "  and WT.ORIGIN = 3\n" +  // return note
								  "  and WT.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, ticketNumber);
			stmt.setLong(idx, customerId);
			rs = stmt.executeQuery();
			return rs.next();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
}
