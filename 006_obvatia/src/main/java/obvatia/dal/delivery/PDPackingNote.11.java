package obvatia.dal.delivery;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for table "packingnote".
 *
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {


	/**
	 * Method that retrieves all packing notes (movements) which belong to a customer, the packing note status is one of the list statuses
	 * given as a parameter, the invoice, processing or internal processing BU of these delivery notes matches the given invoice BU, the delivery date is less or equal to the
	 * specified date and the packing notes have lines or containers which are not invoiced yet.
	 * @param customerID. The code of the customer which the packing notes must belong to.
	 * @param statuses. The status of the packing notes.
	 * @param invoiceBU. The code of the invoice business unit.
	 * @param date. The max acceptable delivery date.
	 * @param checkStraightEvenReturn. If the packing notes are filtered on straight/even return.
	 * @param straightEvenReturn. In case that we check for straight/even return packing notes, if it is true then straight return is searched else even return.
	 * @return ArrayList with the packing notes.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, ArrayList statuses
	                                   , long invoiceBU, long routeControlID, Date date
	                                   , boolean checkStraightEvenReturn, boolean straightEvenReturn, boolean matchRouteControl
									   , boolean onlyDelNotes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String inClause = "";
			// Joins the status IDs into a comma list for the IN clause, e.g. statuses with IDs 2
			// and 4 give "2,4". Each ID is added to the SQL text, not bound.
			Iterator it = statuses.iterator();
			StringBuilder resultInClause = new StringBuilder("");
			Status status = null;
			while (it.hasNext()) {
				status = (Status)it.next();
				// The first ID gets no leading comma; every later one is prefixed with ",".
				if ("".equals(resultInClause.toString())) {
					ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{status.getID()+""});
				} else {
					ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{","+status.getID()});					
				}
			}
			inClause = resultInClause.toString();
			
			String sqlStatement = 
				"select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID," +
			    " PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID," +
				" PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID " +					  
				"  from PACKINGNOTE PN " +
				"      , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
				"where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
				      "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
				      "DEP.CUSTOMER_ID = ? and " +
				      "PN.STATUS_ID in (" + inClause + ") and " +
				      "(PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ? or PN.INTERNALPROCESSINGBU_ID = ?) and " + 
					  "PN.DELIVERYDATE <= ? and " +
					  "  exists ( SELECT 1 FROM  PACKINGNOTELINE PNL \n" + 
							   " WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) <= 0 " +
							 " UNION ALL " +
							 " SELECT 1 FROM  PACKINGNOTECONTAINER PNC " + 
							  " WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNC.INVOICEHEADER_ID, 0) <= 0) and ";
			if(matchRouteControl){
				sqlStatement += "(PN.ROUTECONTROL_ID = ? )";				
			}
			else{
				// Without an exact route control match, notes with no route control (null or 0)
				// are also accepted.
				sqlStatement += "((PN.ROUTECONTROL_ID = ?) or (nvl(PN.ROUTECONTROL_ID, 0) = 0))";				
			}
			sqlStatement +=	" and PN.ORIGIN != 5 " +
							" and PN.ORIGIN != 6 " +
							" and PN.ORIGIN != 11 " +
							" and PN.ORIGIN != 12 " +
							" and PN.ORIGIN != 13 ";
			if(onlyDelNotes){
				sqlStatement +=	" and PN.ORIGIN != 3 ";
			}
			if (checkStraightEvenReturn) {
				sqlStatement +=
					" and PN.STRAIGHTEVENRETURN = ? ";
			}
			sqlStatement +=	"order by PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID ";
			// Locks the selected packing note rows until the current transaction ends, so other
			// sessions cannot change them while invoicing runs.
			sqlStatement += "for update of PN.PACKINGNOTE_ID";
				
				
			stmt = con.prepareStatement(sqlStatement);

			// Bind order must follow the placeholders: customer, the invoice BU three times,
			// delivery date, route control, then the optional straight/even flag at position 7.
			// The status IDs are written into the SQL as literals, so they take no parameter
			// positions.
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceBU);
			stmt.setLong(3, invoiceBU);
			stmt.setLong(4, invoiceBU);
			stmt.setDate(5, date);
			// The route control is bound in both branches, because each branch has exactly one
			// placeholder for it.
			stmt.setLong(6, routeControlID);
			if (checkStraightEvenReturn) {
				// The column holds "Y" for straight return and "N" for even return.
				stmt.setString(7, straightEvenReturn?"Y":"N");
			}
			
			rs = stmt.executeQuery();
			
			return getNotInvoicedNotesFromRS(rs);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Reached only when the exception handler returns without throwing. This overload then
		// yields an empty list, while the others yield null.
		return new ArrayList();
	}



	/**
	 * Passes null activities, so no activity filter is applied.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, long statusID
									   , long invoiceBU, Date fromDate, Date toDate
									   , boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType
									   , boolean tgForecastGen) throws ServerArchipelException {
		return getNotInvoicedNotes(customerID, statusID
			, invoiceBU, fromDate, toDate
			, checkStraightEvenReturn, straightEvenReturn, invoiceType
			, tgForecastGen, null);
	}



	public ArrayList getNotInvoicedNotes(long customerID, long statusID
									   , long invoiceBU, Date fromDate, Date toDate
									   , boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType
									   , boolean tgForecastGen
									   , ArrayList customerActivities) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The activity filter applies only to a non-null, non-empty list. Null or empty means no
		// activity restriction and no activity parameters.
		boolean isInvoicedPerActivity = ((customerActivities != null) && !customerActivities.isEmpty());

		try {
			String sqlStatement =
				"select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, " +
					" PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, " +
					" PN.FREEOFCHARGEREASON_ID, PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID " +
				"from PACKINGNOTE PN ";
				
			if (!tgForecastGen) {
				// This join keeps only uninvoiced lines (INVOICEHEADER_ID null or 0). The activity
				// subquery below refers to PNL, so it is added under the same condition.
				sqlStatement += " left outer join PACKINGNOTELINE PNL on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) = 0 ";
			}
				
			sqlStatement += ", DISTRIBUTIONPOINT DIP, DEPARTMENT DEP ";
			
			sqlStatement += "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
				"DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
				"DEP.CUSTOMER_ID = ? and " +
				"PN.STATUS_ID = ? and " +
				(invoiceBU > 0 ? "PN.INVOICEBUSINESSUNIT_ID = ? and " : " ") +									
				"PN.DELIVERYDATE >= ? and " +
				"PN.DELIVERYDATE <= ? and ";
				
		sqlStatement += "PN.ORIGIN != 5" +
						" and PN.ORIGIN != 6" +
						" and PN.ORIGIN != 11" +
						" and PN.ORIGIN != 12" +
						" and PN.ORIGIN != 13 ";
		
			if (checkStraightEvenReturn) {
				// Invoice type 1 requires an exact straight/even match. Other types also accept
				// notes with no route control, or whose route control has INVOICESGENERATED = 3.
				if (invoiceType == 1) {
					sqlStatement += " and PN.STRAIGHTEVENRETURN = ? ";
				} else {
					sqlStatement +=
						" and (PN.STRAIGHTEVENRETURN = ? or nvl(PN.ROUTECONTROL_ID, 0) = 0 or " +
							"exists (select * from ROUTECONTROL RC " +
								"where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and " +
									"RC.INVOICESGENERATED = 3)) ";
				}
			}
	
			if (!tgForecastGen ) {
				sqlStatement += isInvoicedPerActivity ?
							" and exists ( select 1 \n" +
							" from PRODUCT P ,PRODUCTGROUP PG \n" +
							"   where PNL.PRODUCT  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \n" +
							"         and PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " ) " : " ";  
			}
			sqlStatement += " for update of PN.PACKINGNOTE_ID";

			stmt = con.prepareStatement(sqlStatement);
			// Parameter positions depend on which optional clauses were added, so they are
			// numbered with a running index in clause order.
			int index = 1;

			stmt.setLong(index++, customerID);
			stmt.setLong(index++, statusID);
			if (invoiceBU > 0) {
				stmt.setLong(index++, invoiceBU);
			}
			stmt.setDate(index++, fromDate);
			stmt.setDate(index++, toDate);
			
			if (checkStraightEvenReturn) {
				stmt.setString(index++, straightEvenReturn?"Y":"N");
			}
			// Activity IDs are bound last, in list order, one for each mark produced by
			// addMarksInSQLStatement.
			if (!tgForecastGen && isInvoicedPerActivity) {
				// add activities
				Iterator<CustomerActivities> cua = customerActivities.iterator();
				while(cua.hasNext()) {
					stmt.setLong(index++, cua.next().getActivity().getID());
				}
			}
			rs = stmt.executeQuery();

			return getNotInvoicedNotesFromRS(rs);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}


	public ArrayList getNotInvoicedNotes(long customerID
			, long statusID, long invoiceBU, Date toDate
			, int origin, boolean onlyOld) throws ServerArchipelException{
		// Passes null activities, so no activity filter is applied.
		return getNotInvoicedNotes(customerID, statusID, invoiceBU, toDate, origin, onlyOld, null);

	}


	public ArrayList getNotInvoicedNotes(long customerID
										, long statusID, long invoiceBU, Date toDate
										, int origin, boolean onlyOld
										, ArrayList customerActivities) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isInvoicedPerActivity = ((customerActivities != null) && !customerActivities.isEmpty());

		try {
			// With onlyOld, notes delivered exactly on toDate are excluded.
			String sign = onlyOld?"<":"<="; 
			String sqlStatement =
				"select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID," +
						" DIP.COSTCENTER_ID, PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER," +
						" PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID, PN.ORIGIN," +
						" PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID " +					  
				" from PACKINGNOTE PN " +
				"     , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP ";

			sqlStatement += 				 
				"where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
				"DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
				"DEP.CUSTOMER_ID = ? and " +
				"PN.STATUS_ID = ? and " +
	 			" exists (select pnl.packingnoteline_id\n " +
				"   from PACKINGNOTELINE PNL\n " +
				"   where  PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
				"  and nvl(PNL.INVOICEHEADER_ID, 0) = 0 ) and " +
				(invoiceBU > 0 ? "(PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ?) and " : "") +
				" PN.ORIGIN = ? and" +
				" PN.DELIVERYDATE " + sign + " ? " +
				" and PN.ORIGIN != 5" +
				" and PN.ORIGIN != 6" +
				" and PN.ORIGIN != 11" +
				" and PN.ORIGIN != 12" +
				" and PN.ORIGIN != 13 ";

			
			sqlStatement += isInvoicedPerActivity ?
							" and exists ( select 1 \n" +
							" from PRODUCT P ,PRODUCTGROUP PG \n" +
							"   where PNL.PRODUCT  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \n" +
							"         PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " ) " : " ";
			
			sqlStatement += " for update of PN.PACKINGNOTE_ID";

				
				
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, statusID);
			// Must match the condition that added the two BU placeholders; otherwise origin and
			// date would shift position.
			if (invoiceBU > 0) {
				stmt.setLong(index++, invoiceBU);
				stmt.setLong(index++, invoiceBU);
			}
			stmt.setInt(index++, origin);
			stmt.setDate(index++, toDate);
			if(isInvoicedPerActivity) {
			// add activities
				Iterator<CustomerActivities> cua = customerActivities.iterator();
					while(cua.hasNext()) {
						stmt.setLong(index++, cua.next().getActivity().getID());
					}
			}
			rs = stmt.executeQuery();
			
			return getNotInvoicedNotesFromRS(rs);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	

	public ArrayList getNotInvoicedNotes(ArrayList selectedDeliveryNotes) throws ServerArchipelException {
		
		// Null or empty input returns null before any connection or statement is used.
		if ((selectedDeliveryNotes == null) || selectedDeliveryNotes.isEmpty()) {
			return null;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement =
				"select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID," +
			    " PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID," +
				" PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID " +					  
				"from PACKINGNOTE PN " +
				"     , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
				"where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
				"DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
				" ( exists ( SELECT 1 FROM  PACKINGNOTELINE PNL \n" + 
				        " WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) = 0) " + 
						 " or exists (select 1 from packingnotecontainer pnc where pnc.packingnote_id = pn.packingnote_id and nvl(pnc.invoiceheader_id, 0) = 0) ) and " +
				prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", selectedDeliveryNotes.size());
			   
			sqlStatement += " for update of PN.PACKINGNOTE_ID ";
				
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			// Always true at this point, because empty input has already returned.
			if(!selectedDeliveryNotes.isEmpty()) {
				Iterator<PackingNote> itSelectedDeliveryNotes = selectedDeliveryNotes.iterator();
				PackingNote deliveryNote = null;
				while(itSelectedDeliveryNotes.hasNext()) {
					deliveryNote = itSelectedDeliveryNotes.next();
					stmt.setLong(index++, deliveryNote.getID());
				}
			}
			
			rs = stmt.executeQuery();
			
			return getNotInvoicedNotesFromRS(rs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}


	public List<PackingNoteContainer> getAllPNContainers(long packingNoteID, boolean checkWeighingCategory)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays empty, and is still returned, when no container matches.
		List<PackingNoteContainer> packingNoteContainers = new ArrayList<PackingNoteContainer>();
		
		try {
			String sqlStatement =
				"select PNC.PACKINGNOTECONTAINER_ID,\r\n" + 
				"       PNC.WEIGHINGCATEGORY_ID,\r\n" + 
				"       PNC.GROSSWEIGHT,\r\n" + 
				"       PNC.TAREWEIGHT\r\n" + 
				"  from PACKINGNOTECONTAINER PNC\r\n" + 
				" where PNC.PACKINGNOTE_ID = ?\r\n" +
				(checkWeighingCategory ? "   and PNC.WEIGHINGCATEGORY_ID is not null" : "");
					
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, packingNoteID);
						
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;
				PackingNoteContainer pnc = new PackingNoteContainer(rs.getLong(index++));
				pnc.setPackingNoteID(packingNoteID);
				long weighingCategoryID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what separates a missing category
				// from ID 0.
				if (!rs.wasNull()) {
					pnc.setWeighingCategory(new WeighingCategory(weighingCategoryID));
				}
				pnc.setGrossWeight(rs.getDouble(index++));
				// The last column is read without incrementing the index.
				pnc.setTareWeight(rs.getDouble(index));
				
				packingNoteContainers.add(pnc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteContainers;
	}	
	

	public ArrayList getNotInvoicedNotes(long customerID, long statusID
			   , long invoiceBU, Date fromDate, Date toDate
			   , boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType
			   , boolean tgForecastGen, boolean addCorrectionTickets) throws ServerArchipelException {
		return getNotInvoicedNotes(customerID, statusID
				, invoiceBU, fromDate, toDate
				, checkStraightEvenReturn, straightEvenReturn, invoiceType
				, tgForecastGen, addCorrectionTickets, null);
	}
}
