package obvatia.dal.billing;
import obvatia.bl.billing.CustomerSpecialChargeComparable;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

	public void updateRouteTransactionsReasonCodeAndRebill(List<RouteTransaction> linesChanged) throws ServerArchipelException {
		// An empty or null list returns early because the USING clause would otherwise contain no
		// select at all.
		if (ABSCollectionsUtils.isEmpty(linesChanged)) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Builds one DUAL row per changed line, joined with UNION ALL, so a single MERGE
			// updates every line; each row adds three placeholders, so n lines need 3n + 2 bound
			// values.
			StringBuilder selectUpdatedValues = new StringBuilder();
			for (int i = 0; i < linesChanged.size(); i++) {
				selectUpdatedValues.append(" select ? RTID, ? REASONCODEID, ? STRINGVALUE10 from DUAL ");
				if (i < linesChanged.size() - 1) {
					selectUpdatedValues.append(" UNION ALL ");
				}
			}
			String sqlStatement = 
					"merge into ROUTETRANSACTION RT "
					+ " using ( " + selectUpdatedValues.toString() + " ) RTCURSOR "
					+ " on (RT.ROUTETRANSACTION_ID = RTCURSOR.RTID) "
					+ " when matched then "
					+ "  update"
					+ "      set RT.REASONCODE_ID = RTCURSOR.REASONCODEID,"
					+ "         RT.STRINGVALUE10 = RTCURSOR.STRINGVALUE10,"
					+ "         RT.SYSTEMUSER_ID = ?,"
					+ "         RT.TIMESTAMP     = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binding order must match the column order of the generated select (RTID,
			// REASONCODEID, STRINGVALUE10) for each line in turn, followed by the user ID and the
			// timestamp of the update clause.
			for (RouteTransaction rt : linesChanged) {
				stmt.setLong(index++,	rt.getID());
				// Every line must carry a reason code, since its ID is read without a null check.
				stmt.setLong(index++,	rt.getReasonCode().getID());
				stmt.setString(index++,	rt.getStringValue10());
			}
			// All matched rows get the same user and the same timestamp, taken once before
			// execution.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Searches to find if >= 1 ROUTETRANSACTION lines remains PENDING
	 * 
	 * @param routeControlID The current RouteControl ID
	 * @return true if we find any pending transaction, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasPendingRT(long routeControlID) throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"select RT.APPROVALSTATUS\r\n" + 
					"  from ROUTETRANSACTION RT\r\n" + 
					" where RT.APPROVALSTATUS = 0\r\n" +
					"	and RT.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// Approval status 0 is treated as pending; the first row found is enough, and the
			// selected value itself is never read.
			if (!rs.next()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			// On error the method falls through to false once the handler returns.
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Load ROUTETRANSACTION.ROUTETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID,
	 *  		APPROVALSTATUS and MOBILEDEVICE_ID of specified routeControlId
	 * @param routeControlId The id of the <tt>RouteControl</tt>
	 * @return A list of <tt>RouteTransactionForCountDTO</tt>
	 * @throws ServerArchipelException
	 */
	public List<RouteTransactionForCountDTO> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException {
		ArrayList<RouteTransactionForCountDTO> result = new ArrayList<RouteTransactionForCountDTO>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			con = Transaction.getConnection();
			String sqlStatement = 
					"select RT.ROUTETRANSACTION_ID," + "\r\n" +
					"       RTT.ROUTETRANSACTIONTYPE_ID," + "\r\n" + 
					"       RT.APPROVALSTATUS," + "\r\n" + 
					"       RT.MOBILEDEVICE_ID" + "\r\n" + 
					fromAndWhereForCountOfInvoiceAdjustments();
			
			// The from-and-where part must contain exactly one placeholder, for the route control
			// ID bound below.
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();			
			while (rs.next()) {
				int index = 1;
				// Columns are read by position, in the order of the select list above.
				RouteTransactionForCountDTO rt = new RouteTransactionForCountDTO(rs.getLong(index++));
				rt.setRouteTransactionTypeId(rs.getLong(index++));
				rt.setAprovalStatus(rs.getInt(index++));
				rt.setMobileDeviceID(rs.getLong(index));				
				result.add(rt);
			}
		} catch (Exception ex) {
			// Errors are handled and the rows read so far are still returned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	public Map<Long, List<TransactionDTO>> getRouteTransactionsForInvoiceAdjust(long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SelectionCriteria sc = new SelectionCriteria();
		// The only bound variable here is the route control ID; bindings come from this criteria
		// through doBindVariables.
		sc.addCondition("ROUTECONTROL_ID", 1, routeControlId, 9);
		Map<Long, List<TransactionDTO>> allInvoiceAdjustmentsHM = new HashMap<>();
		try {			
			String sqlStatement = getSQLSelectAll();
			// Only approved (1), unprocessed (0) adjustments of types 701 to 706 are grouped,
			// ordered by ID, so each invoice's list keeps the transaction ID order.
			sqlStatement = sqlStatement + " and " + getSQLWhere(sc) + 
					" and RT.ROUTETRANSACTIONTYPE_ID between 701 and 706" +
					" and RT.APPROVALSTATUS = 1" +
					" and RT.PROCESSEDSTATUS = 0" +
					" order by ROUTETRANSACTION_ID";
				
			stmt = con.prepareStatement(sqlStatement);
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();			
			while (rs.next()) {
				int index = 1;
				RouteTransaction routetransaction = getRouteTransactionLineFromRS(rs, index);
				TransactionDTO transDTO = routetransaction.convertToTransactionDTO();				
				// Lines are grouped by invoice ID, and the list for a new key is created on first
				// use.
				List<TransactionDTO> allInvoiceAdjustments = allInvoiceAdjustmentsHM.get(transDTO.getInvoiceID());
				if (allInvoiceAdjustments == null) {
					allInvoiceAdjustments = new ArrayList<>();
					allInvoiceAdjustmentsHM.put(transDTO.getInvoiceID(), allInvoiceAdjustments);
				}
				allInvoiceAdjustments.add(transDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allInvoiceAdjustmentsHM;
	}

	/**
	 * Check if there are pending ROUTETRANSACTION lines between 701 and 706 (inclusive)
	 * 
	 * @param routeControlIDList The list of current RouteControl IDs
	 * @return true if we find any transaction which is not yet approved, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasInvoiceAdjustmentsNotApproved(List<Long> routeControlIDList) throws ServerArchipelException {
		return hasTransactionsNotApproved(routeControlIDList, 701, 706);
	}
	
	/**
	 * Check if there are pending ROUTETRANSACTION lines between 850 and 856 (inclusive)
	 * 
	 * @param routeControlIDList The list of current RouteControl IDs
	 * @return true if we find any transaction which is not yet approved, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasFirstAidTransactionsNotApproved(List<Long> routeControlIDList) throws ServerArchipelException {
		return hasTransactionsNotApproved(routeControlIDList, 850, 856);
	}
	
	/**
	 * Searches to find if there is any ROUTETRANSACTION lines belonging to the routeControlIDList and between fromRouteTransactionType and
	 * toRouteTransactionType that is neither approved nor rejected, that means ROUTETRANSACTION.APPROVALSTATUS = pending
	 * 
	 * @param routeControlIDList The list of current RouteControl IDs
	 * @param fromRouteTransactionType The RouteTransactionType from, e.g. 701
	 * @param toRouteTransactionType The RouteTransactionType to, e.g. 706
	 * @return true if we find any transaction which is not yet approved, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasTransactionsNotApproved(List<Long> routeControlIDList, int fromRouteTransactionType, int toRouteTransactionType) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Counts rows for the listed route controls whose approval status is 0, within the
			// inclusive type range. An empty ID list still builds the IN condition with zero
			// placeholders.
			String sqlStatement = 
					"select count(1)\r\n" + 
					"  from ROUTETRANSACTION RT\r\n" + 
					" where RT.APPROVALSTATUS = ?\r\n" +
					" and RT.ROUTETRANSACTIONTYPE_ID between ? and ? \r\n" +
					" and " + prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList.size());			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 0);
			stmt.setLong(index++, fromRouteTransactionType);
			stmt.setLong(index++, toRouteTransactionType);
			for (int i = 0; i < routeControlIDList.size(); i++) {
				stmt.setLong(index++, routeControlIDList.get(i));
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else {
				// count(1) always returns one row, so the answer depends only on the count.
				return rs.getInt(1) > 0;
			}
		} catch (Exception e) {
			// Errors go to the handler and the method then reports false, the same as finding
			// nothing pending.
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the invoice lines of the specified invoice headers together with the invoice adjustments
	 * (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706) linked to them, plus the invoice adjustments
	 * that are not linked to an existing invoice line.
	 * 
	 * @param invoiceHeadersIDList List of invoice header IDs to extract the transactions
	 * @param calculateMinimumInvoiceAmount if true, unlinked adjustments that are rejected or not included
	 *        in the minimum calculation are left out
	 * @return List of route transactions and invoice lines
	 * @throws ServerArchipelException if something wrongly happens
	 */
	public List<DTOMinInvoiceAmount> getRouteTransactionsAndInvoiceLinesForProcessedInvoices(List<Long> invoiceHeadersIDList, boolean calculateMinimumInvoiceAmount) throws ServerArchipelException {
		// An empty list returns early, because the IN condition would have no placeholders.
		if (ABSCollectionsUtils.isEmpty(invoiceHeadersIDList)) {
			return new ArrayList<>();
		}
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<DTOMinInvoiceAmount> routeTransactionsList = new ArrayList<>();
		
		try {
			// The first branch lists every line of each header together with any adjustment of
			// types 701 to 706 tied to that line; lines without an attached transaction come
			// through the outer joins with null RT columns and are marked 'Y' as linked.
			String sqlStatement = 
					"select IH.INVOICEHEADER_ID, IH.ROUTECONTROL_ID, IH.STOP_ID, IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.AMOUNT,\n" + 
					"       IL.SUBJECTTOMINIMUM, IL.EXTEND, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1, RT.ROUTETRANSACTIONTYPE_ID, RT.APPROVALSTATUS, C.MINIMUMINVOICEAMOUNT,\n" + 
					"       'Y' as RT_LINKED_TO_EXISTING_LINE\n" + 
					"  from INVOICEHEADER IH\n" + 
					"  left outer join INVOICELINE IL\n" + 
					"    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + 
					"  left outer join INVOICELINETYPE_DESC ILTD\n" + 
					"    on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" + 
					"  left outer join ROUTETRANSACTION RT\n" + 
					"    on IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID\n" + 
					"   and (RT.INVOICELINE_ID = IL.INVOICELINE_ID)\n" + 
					"  join CUSTOMER C\n" + 
					"    on IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
					" where (RT.INVOICELINE_ID is null or\n" + 
					"    (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 ))\n" + 
					"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeadersIDList.size()) +
					"union\n" + 
					"select RT.INVOICEHEADER_ID,\n" + 
					"				RT.ROUTECONTROL_ID,\n" + 
					"       IH.STOP_ID,\n" + 
					"       RT.NUMBERVALUE9,\n" + 
					"       RT.NUMBERVALUE10,\n" + 
					"       null,\n" + 
					"       ILT.INCLUDEINMINIMUMCALC,\n" + 
					"       'Y',\n" + 
					"       RT.ROUTETRANSACTION_ID,\n" + 
					"       RT.DOUBLEVALUE1,\n" + 
					"       RT.ROUTETRANSACTIONTYPE_ID,\n" + 
					"       RT.APPROVALSTATUS,\n" + 
					"       C.MINIMUMINVOICEAMOUNT,\n" + 
					"       'N' as RT_LINKED_TO_EXISTING_LINE\n" + 
					"  from ROUTETRANSACTION RT\n" + 
					"  join INVOICEHEADER IH\n" + 
					"    on RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" + 
					"  join INVOICELINETYPE ILT\n" + 
					"    on RT.NUMBERVALUE10 = ILT.INVOICELINETYPE_ID\n" + 
					"  join CUSTOMER C\n" + 
					"    on IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
					" where RT.ROUTETRANSACTIONTYPE_ID between 701 and 706\n" + 
					"   and RT.INVOICELINE_ID is null" +
					(calculateMinimumInvoiceAmount ? 
					   "  and RT.APPROVALSTATUS <> 2 and ILT.INCLUDEINMINIMUMCALC = 'Y' " : "") +
					"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeadersIDList.size());
			// Placeholders are bound in text order: first the header IDs for the linked-line
			// branch, then the same IDs again for the unlinked branch, so both loops below must
			// run with the same list and count.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				getDTOMinInvoiceAmountFromRS(rs, routeTransactionsList, index);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return routeTransactionsList;
	}

	/**
	 * Columns are read by position, so this order must follow the select list of both union
	 * branches. Null numeric columns come back as 0 and null flags as false.
	 */
	private static void getDTOMinInvoiceAmountFromRS(ResultSet rs, List<DTOMinInvoiceAmount> routeTransactionsList, int index) throws SQLException {
		DTOMinInvoiceAmount dtoMinInvoiceAmount = new DTOMinInvoiceAmount();
		dtoMinInvoiceAmount.setInvoiceHeaderID(rs.getLong(index++));
		dtoMinInvoiceAmount.setRouteControlID(rs.getLong(index++));
		dtoMinInvoiceAmount.setStopID(rs.getLong(index++));
		dtoMinInvoiceAmount.setInvoiceLineID(rs.getLong(index++));
		dtoMinInvoiceAmount.setInvoiceLineTypeID(rs.getInt(index++));
		dtoMinInvoiceAmount.setAmount(rs.getDouble(index++));
		dtoMinInvoiceAmount.setSubjectToMinimum("Y".equals(rs.getString(index++)));
		dtoMinInvoiceAmount.setExtend("Y".equals(rs.getString(index++)));
		dtoMinInvoiceAmount.setRouteTransactionID(rs.getLong(index++));
		dtoMinInvoiceAmount.setDoubleValue1(rs.getDouble(index++));
		dtoMinInvoiceAmount.setRouteTransactionTypeID(rs.getInt(index++));
		dtoMinInvoiceAmount.setApprovalStatus(rs.getInt(index++));
		dtoMinInvoiceAmount.setMinInvoiceAmount(rs.getDouble(index++));
		dtoMinInvoiceAmount.setRouteTransactionLinkedToExistingInvoiceLine("Y".equals(rs.getString(index)));
		
		routeTransactionsList.add(dtoMinInvoiceAmount);
	}
	
	 /**
	   * Load Route Transaction Types - 701 and 702
	   * @return the route transaction types mapped by their ID
	   * @throws ServerArchipelException
	   */
	
	  public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException {
	    ResultSet rs = null;
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    Map<Integer, RouteTransactionType> result = new HashMap<Integer, RouteTransactionType>();
	        
	    try { 
	      String sqlStatement =  
	          "select RTT.ROUTETRANSACTIONTYPE_ID, RTT.FACTORYDESCRIPTION, RTT.APPROVEMANUALLY_YN \r\n" + 
	          "  from ROUTETRANSACTIONTYPE RTT\r\n" + 
	          " where RTT.ROUTETRANSACTIONTYPE_ID in (?, ?)" ;
	      
	      // Only types 701 and 702 are loaded; a type missing from the table is simply absent from
	      // the map.
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, 701L);
	      stmt.setLong(2, 702L);
	      rs = stmt.executeQuery();
	      while (rs.next()) {
	        int index = 1;
	        int id = rs.getInt(index++);
	        RouteTransactionType rtt = new RouteTransactionType(id);
	        rtt.setDescription(rs.getString(index++));
	        rtt.setApproveManually_YN("Y".equals(rs.getString(index)));
	        // The factory description is copied from the description loaded from
	        // FACTORYDESCRIPTION, so both hold the same text.
	        rtt.setFactoryDescription(rtt.getDescription());
	        result.put(id, rtt);
	      }
	    } catch (SQLException ex) {
	      ExceptionHandlerServer.handle(ex);
	      return result;
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    return result;
	  }

	  public Map<CustomerSpecialChargeComparable, Double> getOverAmountsPerSpecialCharge(long invoiceHeaderID, boolean appliedOverSpecialCharges) throws ServerArchipelException {
		  ResultSet rs = null;
		    Connection con = Transaction.getConnection();
		    PreparedStatement stmt = null;
		    Map<CustomerSpecialChargeComparable, Double> overAmounts = new HashMap<>();
		        
		    try { 
		      // Each special charge is summed over two branches: extended lines (EXTEND = 'Y')
		      // contribute their own amount plus pending or approved, unprocessed adjustments of
		      // types 701 to 706, while non-extended lines of type 9 contribute only those
		      // adjustments. For example, an extended line of 100 with adjustments of -10 and 5,
		      // plus a type 9 line with an adjustment of 3, give 100 - 10 + 5 + 3 = 98 for one
		      // charge.
		      String sqlStatement =  
		    		"WITH V_SC_OVERAMT as\r\n" + 
		    		" (select SC.SPECIALCHARGE_ID,\r\n" + 
		    		"         SCPIL.SPECIALCHARGECODE,\r\n" + 
		    		"         SC.STARTDATE,\r\n" + 
		    		"         SC.NEWPERCENTAGE,\r\n" + 
		    		"         SC.OLDPERCENTAGE,\r\n" + 
		    		"         SC.NEWAMOUNT,\r\n" + 
		    		"         SC.OLDAMOUNT,\r\n" + 
		    		"         SC.FIXEDAMOUNT,\r\n" + 
		    		"         SC.MINIMUMAMOUNT,\r\n" + 
		    		"         SC.MAXIMUMAMOUNT,\r\n" + 
		    		"         IL.AMOUNT +\r\n" + 
		    		"         (select nvl(sum(RT.DOUBLEVALUE1), 0)\r\n" + 
		    		"            from ROUTETRANSACTION RT\r\n" + 
		    		"           where RT.APPROVALSTATUS in (0, 1)\r\n" + 
		    		"							and RT.PROCESSEDSTATUS = 0 \n" + 
		    		"							and RT.ROUTETRANSACTIONTYPE_ID between 701" +
		    		"							and 706 \n" +
		    		"             and RT.INVOICELINE_ID = IL.INVOICELINE_ID) AMOUNT\r\n" + 
		    		"    from SPECIALCHARGEPERINVLINE SCPIL\r\n" + 
		    		"    join SPECIALCHARGE SC\r\n" + 
		    		"      on SCPIL.SPECIALCHARGECODE = SC.CODE\r\n" + 
		    		"    join INVOICELINE IL\r\n" + 
		    		"      on SCPIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" + 
		    		" where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y' \n" +
		    		"    and " + (appliedOverSpecialCharges ? "" : " not ") + " exists (select 1 " + 
		    		"	from INVOICELINETYPECHARGE ILTC " + 
		    		"	where ILTC.INVOICELINETYPE_ID = 16" + 
		    		"	and ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID) \n" +
		    		"  union all\r\n" + 
		    		"  select SC.SPECIALCHARGE_ID,\r\n" + 
		    		"         SCPIL.SPECIALCHARGECODE,\r\n" + 
		    		"         SC.STARTDATE,\r\n" + 
		    		"         SC.NEWPERCENTAGE,\r\n" + 
		    		"         SC.OLDPERCENTAGE,\r\n" + 
		    		"         SC.NEWAMOUNT,\r\n" + 
		    		"         SC.OLDAMOUNT,\r\n" + 
		    		"         SC.FIXEDAMOUNT,\r\n" + 
		    		"         SC.MINIMUMAMOUNT,\r\n" + 
		    		"         SC.MAXIMUMAMOUNT,\r\n" + 
		    		"         (select nvl(sum(RT.DOUBLEVALUE1), 0)\r\n" + 
		    		"            from ROUTETRANSACTION RT\r\n" + 
		    		"           where RT.APPROVALSTATUS in (0, 1)\r\n" + 
		    		"							and RT.PROCESSEDSTATUS = 0 \n" + 
		    		"							and RT.ROUTETRANSACTIONTYPE_ID between 701" +
		    		"																	and 706 \n" +
		    		"             and RT.INVOICELINE_ID = IL.INVOICELINE_ID) AMOUNT\r\n" + 
		    		"    from SPECIALCHARGEPERINVLINE SCPIL\r\n" + 
		    		"    join SPECIALCHARGE SC\r\n" + 
		    		"      on SCPIL.SPECIALCHARGECODE = SC.CODE\r\n" + 
		    		"    join INVOICELINE IL\r\n" + 
		    		"      on SCPIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" + 
		    		" where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'N' and IL.INVOICELINETYPE_ID = 9 \n" +
		    		"    and " + (appliedOverSpecialCharges ? "" : " not ") + " exists (select 1 " + 
		    		"	from INVOICELINETYPECHARGE ILTC " + 
		    		"	where ILTC.INVOICELINETYPE_ID = 16" + 
		    		"	and ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID)) \n" +
		    		"select V_SC_OVERAMT.SPECIALCHARGE_ID,\r\n" + 
		    		"       V_SC_OVERAMT.SPECIALCHARGECODE,\r\n" + 
		    		"       V_SC_OVERAMT.STARTDATE,\r\n" + 
		    		"       V_SC_OVERAMT.NEWPERCENTAGE,\r\n" + 
		    		"       V_SC_OVERAMT.OLDPERCENTAGE,\r\n" + 
		    		"       V_SC_OVERAMT.NEWAMOUNT,\r\n" + 
		    		"       V_SC_OVERAMT.OLDAMOUNT,\r\n" + 
		    		"       V_SC_OVERAMT.FIXEDAMOUNT,\r\n" + 
		    		"       V_SC_OVERAMT.MINIMUMAMOUNT,\r\n" + 
		    		"       V_SC_OVERAMT.MAXIMUMAMOUNT,\r\n" + 
		    		"       SUM(V_SC_OVERAMT.AMOUNT)\r\n" + 
		    		"  FROM V_SC_OVERAMT\r\n" + 
		    		" group by V_SC_OVERAMT.SPECIALCHARGE_ID,\r\n" + 
		    		"          V_SC_OVERAMT.SPECIALCHARGECODE,\r\n" + 
		    		"          V_SC_OVERAMT.STARTDATE,\r\n" + 
		    		"          V_SC_OVERAMT.NEWPERCENTAGE,\r\n" + 
		    		"          V_SC_OVERAMT.OLDPERCENTAGE,\r\n" + 
		    		"          V_SC_OVERAMT.NEWAMOUNT,\r\n" + 
		    		"          V_SC_OVERAMT.OLDAMOUNT,\r\n" + 
		    		"          V_SC_OVERAMT.FIXEDAMOUNT,\r\n" + 
		    		"          V_SC_OVERAMT.MINIMUMAMOUNT,\r\n" + 
		    		"          V_SC_OVERAMT.MAXIMUMAMOUNT\r\n";
		      
		      // Both branches of V_SC_OVERAMT filter on IL.INVOICEHEADER_ID = ?, so the same ID is
		      // bound twice; adding a placeholder before the second branch would shift this order.
		      stmt = con.prepareStatement(sqlStatement);
		      stmt.setLong(1, invoiceHeaderID);
		      stmt.setLong(2, invoiceHeaderID);
		      rs = stmt.executeQuery();
		      while (rs.next()) {
		        int index = 1;
		        CustomerSpecialChargeComparable csc = new CustomerSpecialChargeComparable(rs.getLong(index++));
		        csc.setCode(rs.getString(index++));
		        csc.setStartDate(rs.getDate(index++));
		        csc.setNewPercentage(rs.getDouble(index++));
		        csc.setOldPercentage(rs.getDouble(index++));
		        csc.setNewAmount(rs.getDouble(index++));
		        csc.setOldAmount(rs.getDouble(index++));
		        csc.setFixedAmount("Y".equals(rs.getString(index++)));
		        // A null minimum or maximum leaves the has-flag false instead of recording 0,
		        // because getDouble returns 0 for SQL null and only wasNull tells them apart.
		        double min = rs.getDouble(index++);
		        if (!rs.wasNull()) {
		        	csc.setHasMinim(true);
		        	csc.setMinimumAmount(min);
		        }
		        double max = rs.getDouble(index++);
		        if (!rs.wasNull()) {
		        	csc.setHasMaxim(true);
		        	csc.setMaximumAmount(max);
		        }
		        // The map key is the charge object, so rows that compare equal under its equals
		        // and hashCode overwrite one another; the group by makes one row per distinct set
		        // of charge columns.
		        overAmounts.put(csc, rs.getDouble(index));
		      }
		    } catch (SQLException se) {
		      ExceptionHandlerServer.handle(se);
		      return overAmounts;
		    } finally {
		      DbUtils.close(rs, stmt);
		    }
		    return overAmounts;
	}
	
}
