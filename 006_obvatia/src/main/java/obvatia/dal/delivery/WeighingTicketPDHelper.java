/*
 * Builds and runs a paged, filtered search over weighing tickets and turns each result row into a
 * WeighingTicket with its customer, status and business units filled in.
 * dynamicGetCollectionForSearchField assembles the SQL from a fixed join, fixed columns, optional
 * status and business unit filters, and the remaining selection criteria, which
 * PersistenceDelegateHelper renders through the column maps of this class. Bind variables are then
 * set in the same order the fragments were appended: statuses, then the business unit filters,
 * then the criteria values. The fixed column list and the row reader must stay in step, because
 * rows are read by position.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class WeighingTicketPDHelper implements IDynamicSqlHelper, MethodObject{

	Language language = null;

	private final PersistenceDelegateHelper persistenceDelegateHelper;
	private AppServerCache appServerCache;

	/**
	 * The helper is created for this class and handles the criteria-driven SQL, binding and
	 * row-number overrides; the language is only stored.
	 */
	public WeighingTicketPDHelper(Language language) {
		super();
		this.language = language;
		persistenceDelegateHelper = new PersistenceDelegateHelper(this.getClass());
	}

	/**
	 * Gives the sort or display column for each index, using the table aliases declared in the
	 * join; any index outside 0 to 5 yields an empty string.
	 */
	public String getDBColumnNameByIndex(int index) {
		switch (index) {
		case 0:
			return "WEIGHINGTICKET.TICKETNUMBER";

		case 1:
			return "CUSTOMER.NAME";

		case 2:
			return "WEIGHINGTICKET.DELIVERYDATE";

		case 3:
			return "STATUS.FACTORYDESCRIPTION";

		case 4:
			return "INTERNALBU.CODE";
			
		case 5:
			return "PROCBU.CODE";

		default:
			return "";
		}
	}

	/**
	 * Maps a search property name to its column, or returns null when the name is not mapped; a
	 * null property throws NullPointerException on the first equals call.
	 */
	public String getDBColumnByProperty (String property) {

		if (property.equals("origin")) {
			return "WEIGHINGTICKET.ORIGIN";
		}
		if (property.equals("weighingDate")) {
			return "WEIGHINGTICKET.WEIGHINGDATE";
		}
		if (property.equals("BUSSINESSUNIT_ID_Proc_or_Inv")) {
			return "WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID";
		}
		if (property.equals("soilTicket")) {
			return "WEIGHINGTICKET.SOILTICKET";
		}
                if (property.equals("customer")) {
			return "WEIGHINGTICKET.CUSTOMER_ID";
		}

		return null;
	}
		@Override
	public Object[][] getAdditionalColumnsByRowNumOverride() {
		return persistenceDelegateHelper
				.getAdditionalColumnsByRowNumOverride();
	}

	@Override
	public int[][] getDuplicateColumnsByRowNumOverride() {
		return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
	}

	/**
	 * Builds one "(column - value)" term, which the caller compares with zero to test equality.
	 * With binding on, it writes a placeholder; otherwise it writes the value as text, or the ID
	 * for a PersistentObject. For example, column STATUS_ID with value 5 and no binding gives
	 * "(STATUS_ID - 5)".
	 */
	protected String getSmallSql(String idColumn, Object possibleValue, boolean useBindVariable) {
		String sqlOR;
		sqlOR = "("+idColumn +" - ";
		if (useBindVariable) {
			sqlOR += "? ";
		} else {
			if (possibleValue instanceof String) {
				sqlOR += (String) possibleValue;
			} else if (possibleValue instanceof Long) {
				sqlOR += possibleValue;
			} else if (possibleValue instanceof Integer) {
				sqlOR += possibleValue;
			} else if (possibleValue instanceof Character) {
				sqlOR += possibleValue;
			} else if (possibleValue instanceof Double) {
				sqlOR += possibleValue;
			} else if ((PersistentObject.class).isInstance(possibleValue)) {
				sqlOR += ((PersistentObject) possibleValue).getID();
			}
		}
		sqlOR += ")";

		return sqlOR;
	}

	/**
	 * Joins one zero-test term per value with "or" inside parentheses, or returns null when the
	 * list is null or empty so the caller adds no filter. For two values with binding on, the
	 * result is " ( (WEIGHINGTICKET.STATUS_ID - ? ) = 0  or (WEIGHINGTICKET.STATUS_ID - ? ) = 0  )
	 * ", which needs two bound values.
	 */
	protected String getEquivalentORStatement(String idColumn, ArrayList possibleValues, boolean useBindVariable) {
		String sqlOR = "";

		boolean firstTime = true;
		if (possibleValues != null && !possibleValues.isEmpty()) {
			StringBuilder result = new StringBuilder(sqlOR);
			for (int i = 0; i < possibleValues.size(); i++) {
				if (firstTime) {
					firstTime = false;
					ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" ( "});
				} else {
					ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" or "});
				}

				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{getSmallSql(idColumn, possibleValues.get(i), useBindVariable)});
				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" = 0 "});
			}
			ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" ) "});
			sqlOR = result.toString();
		} else {
			return null;
		}

		return sqlOR; 
	}

	/**
	 * Returns a scalar subquery for the description row in the matching _DESC table. For STATUS,
	 * WEIGHINGTICKET.STATUS_ID and language 1, it gives "(select DESCRIPTION from STATUS_DESC
	 * where STATUS_DESC.STATUS_ID=WEIGHINGTICKET.STATUS_ID and LANGUAGE_ID = 1)". All three
	 * arguments go into the SQL text as they are.
	 */
	public static String getCFsDescriptionSubSelect(String columnIDName, String tableName, String languageID) {
		return "(select DESCRIPTION from " + tableName + "_DESC where " + tableName + "_DESC." + tableName + "_ID=" + columnIDName + " and LANGUAGE_ID = " + languageID + ")";
	}

	public ArrayList dynamicGetCollectionForSearchField
			(SelectionCriteria sc, ArrayList possibleStatuses)
			throws ServerArchipelException {
		// The connection belongs to Transaction; only the result set and statement are closed in
		// the finally block.
		Connection con                 = Transaction.getConnection();
		PreparedStatement stmt         = null;
		ResultSet rs                   = null;
        ArrayList lines                = null;
		String filterProcessOrInternalBUId = "";
            
		try {
			if (sc == null) {
				sc = new SelectionCriteria();
			}

			String fromWhereClause = getFromWhereForSearchField();

			// Uses placeholders, so doBindPossibleStatusesAndBU must bind one status ID for each
			// entry in possibleStatuses, in list order.
			String sqlStatus = getEquivalentORStatement("WEIGHINGTICKET.STATUS_ID", possibleStatuses, true);
			if (sqlStatus != null) {
				fromWhereClause = fromWhereClause + " and " +sqlStatus;
			}
                        
                        

			// when both process BU and internal processing BU are given, filter on the current business unit instead
			SelectionCriteria.ConditionObject coProcessBU = (sc.getConditionForField("processBU"));
                        SelectionCriteria.ConditionObject coInternalProcessBU = (sc.getConditionForField("intenalProcessingBU"));
                        if(coProcessBU != null && coInternalProcessBU != null) {

                              
				filterProcessOrInternalBUId = " and ( WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID = ? or  WEIGHINGTICKET.INTERNALPROCESSINGBU_ID = ? )\n"; 
				fromWhereClause = fromWhereClause.concat(filterProcessOrInternalBUId);
                        	
			}
                        // Both business unit conditions are taken out of the criteria so that
                        // getSQLWhere does not render them again as ordinary filters.
                        if(coProcessBU != null) {
                            sc.removeCondition(coProcessBU);
                        }
                        if(coInternalProcessBU != null) {
                            sc.removeCondition(coInternalProcessBU);
                        }

			// A value of -1 means no filter. Any value that is not positive, including zero, also
			// skips the filter. The condition value must be a Long, or the cast fails.
			long filterProcessOrInvoiceOrInternalBUId = -1;
			SelectionCriteria.ConditionObject co = (sc.getConditionForField("BUSSINESSUNIT_ID_Proc_or_Inv_or_Intern"));
			if (co != null) {

				
				filterProcessOrInvoiceOrInternalBUId = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);


			}
			long filterProcessOrInvoiceBUId = -1;
			co = (sc.getConditionForField("BUSSINESSUNIT_ID_Proc_or_Inv"));
			if (co != null) {
				
				filterProcessOrInvoiceBUId = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);

			}
			  // The three-placeholder fragment comes before the two-placeholder one.
			  // doBindPossibleStatusesAndBU binds in this same order, so the two methods must
			  // change together.
			  if (filterProcessOrInvoiceOrInternalBUId > 0){
				
				fromWhereClause = fromWhereClause +
				" and ( WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID = ? or WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID = ? or WEIGHINGTICKET.INTERNALPROCESSINGBU_ID = ? )\n" ;
			} 
			 if (filterProcessOrInvoiceBUId > 0) {

				fromWhereClause = fromWhereClause +
				" and ( WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID = ? or WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID = ? )\n" ;
			}

			// This runs after the special conditions are removed, so only the remaining criteria
			// are mapped through getDBColumnByProperty.
			String sqlWhere = persistenceDelegateHelper.getSQLWhere(sc, this);
			if (sqlWhere != null) {
				fromWhereClause = fromWhereClause + " and " + sqlWhere;
			}

			String sqlToExecute =
					persistenceDelegateHelper.prepareDynamicSql(sc, fromWhereClause, getFixedColumnsForSearchField(), "WEIGHINGTICKET.WEIGHINGTICKET_ID" , this);

			stmt = con.prepareStatement(sqlToExecute);
			
			
			// Returns the next free placeholder index, and the criteria values are bound starting
			// from it.
			int startBindingPosition  =
				doBindPossibleStatusesAndBU(possibleStatuses, stmt,
	                                  filterProcessOrInternalBUId, filterProcessOrInvoiceOrInternalBUId, filterProcessOrInvoiceBUId);
			
			                             
			persistenceDelegateHelper.doBindVariables(startBindingPosition, stmt,
					                                  sc);
			
			PersistenceDelegate.doBindRowLoadVariables(stmt,sc);
			
			rs = stmt.executeQuery();
			lines = new ArrayList(rs.getFetchSize());
                	
			// In a count query, the single row holds the count, and the list carries just that
			// Long instead of tickets.
			if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
				lines.add(Long.valueOf(rs.getLong(1)));
				return lines;
			}

			getAllWeighingTicketsFromResultSet(rs, lines);

		} catch (Exception e) {
			// If the handler returns instead of throwing, the method returns lines as it stands,
			// which is null when the failure came before the query ran.
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return lines;
	}
	
		/**
		 * Binds values from position 1 in the order the filters were appended. For example, with
		 * two statuses, the current-BU filter and an id of 7 for process, invoice or internal:
		 * positions 1 and 2 get the status IDs, 3 and 4 get the current business unit ID, 5 to 7
		 * get 7, and 8 is returned.
		 */
		private int doBindPossibleStatusesAndBU(ArrayList possibleStatuses, 
	                                        PreparedStatement stmt,
	                                        String sqlFilterProcessBUAndInternalBU, 
	                                        long filterForProcessingOrInvoiceingOrInternalBusinessUnitId, 
	                                        long filterForProcessingOrInvoiceingBusinessUnitId)
		      throws SQLException, ServerArchipelException {
		
		int startBindingPosition = 1;
		
		if (possibleStatuses != null && !possibleStatuses.isEmpty()) {
			Iterator it = possibleStatuses.iterator();
			while (it.hasNext()) {
				Object status = it.next();
				//Here status is the factory Description, so we must get the status ID:
				stmt.setLong(startBindingPosition++, appServerCache.getStatusID("WN", status.toString(),
                        ServerSessionMgr.getCurrentSession().getLocale()));
			}
		}
		
		//Process Unit/Internal BU:
		if (!"".equals(sqlFilterProcessBUAndInternalBU)) {
			// Both placeholders of the process-or-internal fragment take the current session
			// business unit, not a value from the criteria.
			stmt.setLong(startBindingPosition++, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
			stmt.setLong(startBindingPosition++, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
		}
		
		//Process Unit, Invoicing Unit or Internal Unit
		if (filterForProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
			stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBusinessUnitId);
                        stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBusinessUnitId);
                        stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBusinessUnitId);
		}
			
	        if (filterForProcessingOrInvoiceingBusinessUnitId >0) {
	        	stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBusinessUnitId);
	        	stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBusinessUnitId);
	        }
	        	
		return startBindingPosition;
	}
	/**
	 * The aliases PROCBU, INTERNALBU and INTVOICEBU are referenced by the column lists and maps.
	 * The outer joins keep tickets whose customer, unit or status is missing, and "where 0=0" lets
	 * every filter be added with a leading "and".
	 */
	private static String getFromWhereForSearchField() {
            return		" from WEIGHINGTICKET\n " +
			" left outer join CUSTOMER\n " +
			"   on WEIGHINGTICKET.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID\n" +
			"  left outer join BUSINESSUNIT PROCBU\n" +
			"    on PROCBU.BUSINESSUNIT_ID = WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID\n" +
			"  left outer join BUSINESSUNIT INTERNALBU\n" +
			"    on INTERNALBU.BUSINESSUNIT_ID = WEIGHINGTICKET.INTERNALPROCESSINGBU_ID\n " +
                        " left outer join BUSINESSUNIT INTVOICEBU\r\n" +
                        "    on INTVOICEBU.BUSINESSUNIT_ID = WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID\n" +
			"  left outer join STATUS " +
			"    on STATUS.STATUS_ID = WEIGHINGTICKET.STATUS_ID where 0=0\n";
	}
	
	/**
	 * The twenty columns are read by position in getAllWeighingTicketsFromResultSet, so any column
	 * added, removed or reordered here must be changed there too. The status description comes
	 * from the subselect in the session's current language.
	 */
	private static String getFixedColumnsForSearchField() {
            return "WEIGHINGTICKET_ID, WEIGHINGTICKET.TICKETNUMBER, WEIGHINGTICKET.WEIGHINGDATE, WEIGHINGTICKET.STATUS_ID, " +
					  getCFsDescriptionSubSelect("WEIGHINGTICKET.STATUS_ID", "STATUS", 
							  String.valueOf(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID())) + ", " +
					"CUSTOMER.CUSTOMER_ID, CUSTOMER.NAME, WEIGHINGTICKET.ORIGIN, WEIGHINGTICKET.SOILTICKET, CUSTOMER.CUSTOMERNUMBER, " +
					"CUSTOMER.ACTIVE, CUSTOMER.DATEINACTIVE, " +
					"WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID, WEIGHINGTICKET.INTERNALPROCESSINGBU_ID , " +
					"PROCBU.CODE PCODE, INTERNALBU.CODE ICODE, PROCBU.DESCRIPTION PDESC, INTERNALBU.DESCRIPTION IDESC, " +
					"WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID, INTVOICEBU.CODE INVCODE ";
	}

	/**
	 * Reads each row in the fixed column order and appends one WeighingTicket for it, leaving the
	 * list unchanged when there are no rows.
	 */
	private static void getAllWeighingTicketsFromResultSet(ResultSet rs, ArrayList lines) throws SQLException {
		while (rs.next()) {
			int idx = 1;
			WeighingTicket weighingTicket = new WeighingTicket(rs.getLong(idx++));
			weighingTicket.setTicketNumber(rs.getLong(idx++));
			weighingTicket.setWeighingDate(rs.getDate(idx++));
			Status status = new Status(rs.getLong(idx++));
			status.addDescription(new DescriptionObject(
					'X',
					ServerSessionMgr.getCurrentSession().getCurrentLanguage(), rs.getString(idx++)));
			weighingTicket.setStatus(status);

			// Only the customer's ID and name are set here; its number, active flag and inactive
			// date are read later at positions 10 to 12.
			Customer customer = new Customer(rs.getLong(idx++));
			customer.setName(rs.getString(idx++));
			weighingTicket.setCustomer(customer);

			weighingTicket.setOrigin(rs.getInt(idx++));
			// Flags are stored as "Y"; any other value, including null, becomes false.
			weighingTicket.setSoilTicket("Y".equals(rs.getString(idx++)));
			customer.setNumber(rs.getLong(idx++));
			customer.setActive("Y".equals(rs.getString(idx++)));
			customer.setDateInactive(rs.getDate(idx++));

			// The process unit is always created, with ID 0 when the column is null, because
			// getLong returns 0 for SQL null.
			weighingTicket.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
			long internalBUID = rs.getLong(idx++);
			// wasNull tells a null internal unit from ID 0, so the internal unit stays null when
			// the column is empty; its code and description are then read and dropped so the
			// positions stay aligned.
			if (!rs.wasNull()) {
				weighingTicket.setInternalProcessingBu(new BusinessUnit(internalBUID));
			}
			weighingTicket.getProcessBU().setCode(rs.getString(idx++));
			String internalProcessingBUCode = rs.getString(idx++);
			if (weighingTicket.getInternalProcessingBu() != null) {
				weighingTicket.getInternalProcessingBu().setCode(internalProcessingBUCode);
			}
			
			weighingTicket.getProcessBU().setDescription(rs.getString(idx++));
			String internalProcessingBuDescription = rs.getString(idx++);
			if (weighingTicket.getInternalProcessingBu() != null) {
				weighingTicket.getInternalProcessingBu().setDescription(internalProcessingBuDescription);
			}
			
                        // The invoice unit is always created, as the process unit is. Its code is
                        // the last column, so idx is read without being incremented.
                        weighingTicket.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
			weighingTicket.getInvoiceBU().setCode(rs.getString(idx));
			
			
			lines.add(weighingTicket);
		}
	}

}
