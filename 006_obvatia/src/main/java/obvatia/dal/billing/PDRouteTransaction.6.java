package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {
	
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDRouteTransactionForWebX pdRouteTransactionForWebX;
	

	/* Loads the contract adjustment route transactions that match the given conditions.
	 */
	public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException	{
		ArrayList<RouteTransaction> ret = null;
		Connection con = null;
		PreparedStatement stmt =null;
		ResultSet rs = null;
		
		try{
			// The check runs inside the try, so a missing or empty selection reaches
			// ExceptionHandlerServer like any other failure instead of propagating directly.
			if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
				throw new IllegalArgumentException("Method should be called with at least on selection!!!");
			}
			
			con = Transaction.getConnection();
			String sqlStatement = 
					"select RT.ROUTETRANSACTION_ID, " + 						//1 
					"       RTT.ROUTETRANSACTIONTYPE_ID, " + 					//2
					" nvl(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ") + ", RTT.FACTORYDESCRIPTION) ," + 	//3
					" \t    RTT.ALLOWMANUALAPPROVAL_YN, " + 				//4
					"\t    RTT.APPROVEMANUALLY_YN," + 					//5
					"       RT.PROCESSEDSTATUS," +						//6
					"       S.STOP_ID, " + 								//7
					"       S.STOPNUMBER, " + 							//8
					"       C.CUSTOMER_ID, " + 							//9
					"       C.CUSTOMERNUMBER, " + 						//10
					"       C.NAME, " + 									//11
					"       RT.APPROVALSTATUS, " + 						//12
					"       RT.NUMBERVALUE1, " + 							//13
					"       RT.NUMBERVALUE2, " + 							//14
					"       RT.NUMBERVALUE3, " + 							//15
					"       RT.NUMBERVALUE4, " + 							//16
					"       RT.NUMBERVALUE5, " + 							//17
					"       RT.NUMBERVALUE6, " + 							//18
					"       RT.NUMBERVALUE7, " + 							//19
					"       RT.NUMBERVALUE8, " + 							//20
					"       RT.NUMBERVALUE9, " + 							//21
					"       RT.NUMBERVALUE10, " + 						//22
					"       RT.NUMBERVALUE11, " + 						//23
					"       RT.NUMBERVALUE12, " + 						//24
					"       RT.NUMBERVALUE13, " + 						//25
					"       RT.NUMBERVALUE14, " + 						//26
					"       RT.NUMBERVALUE15, " + 						//27
					"       RT.NUMBERVALUE16, " + 						//28
					"       RT.DOUBLEVALUE1, " + 							//29
					"       RT.DOUBLEVALUE2, " + 							//30
					"       RT.DOUBLEVALUE3, " + 							//31
					"       RT.DOUBLEVALUE4, " + 							//32
					"       RT.DOUBLEVALUE5, " + 							//33
					"       RT.DOUBLEVALUE6, " + 							//34
					"       RT.DOUBLEVALUE7, " + 							//35
					"       RT.DOUBLEVALUE8, " + 							//36
					"       RT.DOUBLEVALUE9, " + 							//37
					"       RT.DOUBLEVALUE10, " + 						//38
					"       RT.DOUBLEVALUE11, " + 						//39
					"       RT.DOUBLEVALUE12, " + 						//40
					"       RT.DOUBLEVALUE13, " + 						//41
					"       RT.DOUBLEVALUE14, " + 						//42
					"       RT.DOUBLEVALUE15, " + 						//43
					"       RT.DOUBLEVALUE16, " + 						//44
					"       RT.DOUBLEVALUE17, " + 						//45
					"       RT.DOUBLEVALUE18, " + 						//46
					"       RT.DOUBLEVALUE19, " + 						//47
					"       RT.DOUBLEVALUE20, " + 						//48
					"       RT.STRINGVALUE1, " + 							//49
					"       RT.STRINGVALUE2, " + 							//50
					"       RT.STRINGVALUE3, " + 							//51
					"       RT.STRINGVALUE4, " + 							//52
					"       RT.STRINGVALUE5, " + 							//53
					"       RT.STRINGVALUE6, " + 							//54
					"       RT.STRINGVALUE7, " + 							//55
					"       RT.STRINGVALUE8, " + 							//56
					"       RT.STRINGVALUE9, " + 							//57
					"       RT.STRINGVALUE10, " + 						//58
					"       RT.DATEVALUE1, " +							//59
					"       RT.PROCESSEDSTATUS, " + 						//60
					"       RT.PROCESSERRORMESSAGE, " + 					//61
					"       RT.SYSTEMUSER_ID, " + 						//62
					"       RT.TIMESTAMP, " + 							//63
					"\t\t\t\tGR.CODE, "+ getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? ") + ", " + //65
					"\t\t\t\tLR.CODE, "+ getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? ") + " " + // 67
					"   from ROUTETRANSACTION RT " + 
					"  left outer join GAINLOSTREASON GR on RT.NUMBERVALUE7 = GR.GAINLOSTREASON_ID " + 
					"\t left outer join GAINLOSTREASON LR on RT.NUMBERVALUE3 = LR.GAINLOSTREASON_ID " + 
					"  left outer join STOP S on RT.STOP_ID = S.STOP_ID, " + 
					"   CUSTOMER C, " +
					"ROUTETRANSACTIONTYPE RTT " +
					"where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID " + 
					"   and RTT.ROUTETRANSACTIONCATEGORY_ID =  ? " + 
					"   and RT.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
			stmt = con.prepareStatement(sqlStatement);
			String sqlWhere = getSQLWhere(conditions);
			if (sqlWhere != null)	
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// Placeholders are bound in text order: the three language ids for the description
			// sub-selects in columns 3, 65 and 67 come before the category in the WHERE clause,
			// and the criteria values come last.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());	// Description 3
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());	// Description 65
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());	// Description 67
			// Category 4 restricts the rows to contract adjustment transaction types.
			stmt.setInt(idx++, 4);	// route transaction category
			// doBindVariables continues from idx 5, so the criteria placeholders must stay at the
			// end of the statement.
			if (sqlWhere != null)
				doBindVariables(idx, stmt, conditions);
			
			rs = stmt.executeQuery();
			RouteTransaction rt = null;			
			ret = new ArrayList<RouteTransaction>();
			
			while(rs.next()){
				idx = 1;
				rt = new RouteTransaction(rs.getLong(idx++));
				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				// The type description falls back to the factory description through nvl when no
				// text exists for the current language.
				rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				if (rt.getRouteTransactionType().getID() == 500L)
				{
				}
				// Any value other than "Y" (case-insensitive), including NULL, reads as false.
				rt.getRouteTransactionType().setAllowManualApproval_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				rt.setProcessStatus(rs.getInt(idx++));
				// Stop
				rt.setStop(new Stop(rs.getLong(idx++)));
				rt.getStop().setStopNumber(rs.getInt(idx++));
				// Customer
				rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
				rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
				rt.getStop().getCustomer().setName(rs.getString(idx++));
				rt.setApprovalStatus(rs.getInt(idx++));
				// Properties
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setNumberValue2(rs.getLong(idx++));
				rt.setNumberValue3(rs.getLong(idx++));
				// Only the first three number values are loaded at this point. Types 505 and 507
				// take the distribution point from numbervalue2, type 506 from numbervalue1. The
				// point and its department are loaded with extra queries for every such row.
				if( (rt.getRouteTransactionType().getID() == 505L) 
						|| (rt.getRouteTransactionType().getID() == 507L) )
				{
					WearerInventory wearerInventory = new WearerInventory();
					wearerInventory.setWearerEmployment(new WearerEmployment());
					rt.setWearerInventory(wearerInventory);
					DistributionPoint dp = new DistributionPoint(rt.getNumberValue2());
					pdDistributionPoint.loadInfo(dp);
					pdDepartment.loadInfo(dp.getDepartment());
					rt.getWearerInventory().getWearerEmployment().setDistributionPoint(dp);
				}
				else if(rt.getRouteTransactionType().getID() == 506L)
				{
					WearerInventory wearerInventory = new WearerInventory();
					wearerInventory.setWearerEmployment(new WearerEmployment());
					rt.setWearerInventory(wearerInventory);
					DistributionPoint dp = new DistributionPoint(rt.getNumberValue1());
					pdDistributionPoint.loadInfo(dp);
					pdDepartment.loadInfo(dp.getDepartment());
					rt.getWearerInventory().getWearerEmployment().setDistributionPoint(dp);
				}
				
				// The plpc lookup runs before numbervalue4 and later are read, so it only sees the
				// id, type, stop, customer, approval status and number values 1 to 3.
				rt.setPlpc(pdRouteTransactionForWebX.getPlpcForContractAdjustmentTrx(rt));				
				rt.setNumberValue4(rs.getLong(idx++));
				rt.setNumberValue5(rs.getLong(idx++));
				rt.setNumberValue6(rs.getLong(idx++));
				rt.setNumberValue7(rs.getLong(idx++));
				rt.setNumberValue8(rs.getLong(idx++));
				rt.setNumberValue9(rs.getLong(idx++));
				rt.setNumberValue10(rs.getLong(idx++));
				rt.setNumberValue11(rs.getLong(idx++));
				rt.setNumberValue12(rs.getLong(idx++));
				rt.setNumberValue13(rs.getLong(idx++));
				rt.setNumberValue14(rs.getLong(idx++));
				rt.setNumberValue15(rs.getLong(idx++));
				rt.setNumberValue16(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				rt.setDoubleValue2(rs.getDouble(idx++));
				rt.setDoubleValue3(rs.getDouble(idx++));
				rt.setDoubleValue4(rs.getDouble(idx++));
				rt.setDoubleValue5(rs.getDouble(idx++));
				rt.setDoubleValue6(rs.getDouble(idx++));
				rt.setDoubleValue7(rs.getDouble(idx++));
				rt.setDoubleValue8(rs.getDouble(idx++));
				rt.setDoubleValue9(rs.getDouble(idx++));
				rt.setDoubleValue10(rs.getDouble(idx++));
				rt.setDoubleValue11(rs.getDouble(idx++));
				rt.setDoubleValue12(rs.getDouble(idx++));
				rt.setDoubleValue13(rs.getDouble(idx++));
				rt.setDoubleValue14(rs.getDouble(idx++));
				rt.setDoubleValue15(rs.getDouble(idx++));
				rt.setDoubleValue16(rs.getDouble(idx++));
				rt.setDoubleValue17(rs.getDouble(idx++));
				rt.setDoubleValue18(rs.getDouble(idx++));
				rt.setDoubleValue19(rs.getDouble(idx++));
				rt.setDoubleValue20(rs.getDouble(idx++));
				rt.setStringValue1(rs.getString(idx++));
				rt.setStringValue2(rs.getString(idx++));
				rt.setStringValue3(rs.getString(idx++));
				rt.setStringValue4(rs.getString(idx++));
				rt.setStringValue5(rs.getString(idx++));
				rt.setStringValue6(rs.getString(idx++));
				rt.setStringValue7(rs.getString(idx++));
				rt.setStringValue8(rs.getString(idx++));
				rt.setStringValue9(rs.getString(idx++));
				rt.setStringValue10(rs.getString(idx++));
				rt.setDateValue1(rs.getObject(idx++,LocalDateTime.class));
				// Column 60 repeats PROCESSEDSTATUS, so the status set from column 6 is set again
				// here with the same value.
				rt.setProcessStatus(rs.getInt(idx++));
				rt.setProcessErrorMessage(rs.getString(idx++));
				rt.setSystemUserID(rs.getLong(idx++));
				rt.setTimestamp(rs.getTimestamp(idx++));
				// getLong returns 0 for SQL NULL, so "> 0" also skips rows with no reason. Here
				// idx is 64, so this reads the GR code and description (columns 64 and 65) and
				// marks the reason as a gain reason for types 500 and 504.
				if ((rt.getNumberValue7() > 0) && ((rt.getRouteTransactionType().getID() == 500L) || (rt.getRouteTransactionType().getID() == 504L))) {
					rt.setGainLostReason(new GainLostReason(rt.getNumberValue7()));
					rt.getGainLostReason().setGainReason(true);
					rt.getGainLostReason().setCode(rs.getString(idx++));
					rt.getGainLostReason().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));	
				}
				// The lost reason for type 501 lives in columns 66 and 67. Skipping two columns
				// from 64 lands on the LR code. When neither branch applies, the reason columns
				// are left unread and no GainLostReason is set.
				if ((rt.getNumberValue3() > 0) && (rt.getRouteTransactionType().getID() == 501L)) {
					idx = idx + 2;	// bypass gainlostreason code and description
					rt.setGainLostReason(new GainLostReason(rt.getNumberValue3()));
					rt.getGainLostReason().setLostReason(true);
					rt.getGainLostReason().setCode(rs.getString(idx++));
					rt.getGainLostReason().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));	
				}
				ret.add(rt);
			}
			// This runs once over the complete list after all rows are built, with the same
			// criteria used for the query.
			pdRouteTransactionForWebX.checkUniqueItemServiceInstalled(ret, conditions);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		
		// This returns null only if the failure happened before the list was created and the
		// handler returned normally. Otherwise it returns the rows gathered so far, which may be
		// an empty list.
		return ret;
		
	}
	
	/**
	 * Copies numbervalue11 and numbervalue13 to the other contract adjustment transactions
	 * of the same route control and customer that have the same numbervalue1 to numbervalue4.
	 * @param routetransaction: the transaction whose values are copied
	 * @throws ServerArchipelException
	 */
	public void updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(RouteTransaction routetransaction) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt =null;
		ResultSet rs = null;
		try{
			String sqlStatement="UPDATE routetransaction rt\n" + 
					"   SET rt.numbervalue11 = ?, rt.numbervalue13 = ?\n" + 
					" WHERE rt.routecontrol_id = ?\n" +
					"   AND rt.numbervalue1 = ?\n" + 
					"   AND rt.numbervalue2 = ?\n" + 
					"   AND rt.numbervalue3 = ?\n" +
					"   AND rt.numbervalue4 = ?\n" +
					"   AND rt.numbervalue9 <> ?\n" +
					"   AND rt.customer_link_id = ?\n" +
					"   AND rt.routetransaction_id <> ?\n" +
					"   AND rt.routetransactiontype_id in (505 , 507)\n";
					
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, routetransaction.getNumberValue11());
			stmt.setLong(index++, routetransaction.getNumberValue13());
			stmt.setLong(index++, routetransaction.getRouteControl().getID());
			stmt.setLong(index++, routetransaction.getNumberValue1());
			stmt.setLong(index++, routetransaction.getNumberValue2());
			stmt.setLong(index++, routetransaction.getNumberValue3());
			stmt.setLong(index++, routetransaction.getNumberValue4());
			stmt.setLong(index++, routetransaction.getNumberValue9());
			// The customer is read through the stop, so the transaction must carry a stop with a
			// customer, and a route control is needed too.
			stmt.setLong(index++, routetransaction.getStop().getCustomer().getID());
			// The transaction itself is excluded, so only its siblings receive the copied values.
			stmt.setLong(index++, routetransaction.getID());	//finally leave current updated one out of the update

			stmt.executeUpdate();
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Overwrites every date, string, number and double value plus the approval status of one
	 * transaction by id, and stamps it with the session user and the current time.
	 */
	public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt =null;
		ResultSet rs = null;
		// The user id is read before the try, so a failure here is not routed through
		// ExceptionHandlerServer.
		long sysUserID = getSession().getSysUserProfile().getID();

		try{
			
			String sqlStatement=" update ROUTETRANSACTION  \n"+
			    "\t\t        set  DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?, \n" +
					"                 STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?,\n"+
					"                 NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?,\n"+
					"                 NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?, \n"+							
					"                 DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, \n"+
					"                 DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?, DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?, DOUBLEVALUE20 = ?, \n"+				
					"                 APPROVALSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  \n"+
			   "            where ROUTETRANSACTION_ID = ?";
											
			stmt=con.prepareStatement(sqlStatement);
			int index=0;
			
			// Parameter indexes in JDBC start at 1; this first increment moves index from 0 to 1.
			index++;
			stmt.setObject(index++, routetransaction.getDateValue1());
			stmt.setObject(index++, routetransaction.getDateValue2());
			stmt.setObject(index++, routetransaction.getDateValue3());
			stmt.setObject(index++, routetransaction.getDateValue4());
			stmt.setObject(index++, routetransaction.getDateValue5());
			stmt.setString(index++, routetransaction.getStringValue1());
			stmt.setString(index++, routetransaction.getStringValue2());
			stmt.setString(index++, routetransaction.getStringValue3());
			stmt.setString(index++, routetransaction.getStringValue4());
			stmt.setString(index++, routetransaction.getStringValue5());
			stmt.setString(index++, routetransaction.getStringValue6());
			stmt.setString(index++, routetransaction.getStringValue7());
			stmt.setString(index++, routetransaction.getStringValue8());
			stmt.setString(index++, routetransaction.getStringValue9());
			stmt.setString(index++, routetransaction.getStringValue10());
			// Primitive longs and doubles are written as they are, so a value that was NULL when
			// loaded is stored back as 0.
			stmt.setLong(index++, routetransaction.getNumberValue1());
			stmt.setLong(index++, routetransaction.getNumberValue2());
			stmt.setLong(index++, routetransaction.getNumberValue3());
			stmt.setLong(index++, routetransaction.getNumberValue4());
			stmt.setLong(index++, routetransaction.getNumberValue5());
			stmt.setLong(index++, routetransaction.getNumberValue6());
			stmt.setLong(index++, routetransaction.getNumberValue7());
			stmt.setLong(index++, routetransaction.getNumberValue8());
			stmt.setLong(index++, routetransaction.getNumberValue9());
			stmt.setLong(index++, routetransaction.getNumberValue10());
			stmt.setLong(index++, routetransaction.getNumberValue11());
			stmt.setLong(index++, routetransaction.getNumberValue12());
			stmt.setLong(index++, routetransaction.getNumberValue13());
			stmt.setLong(index++, routetransaction.getNumberValue14());
			stmt.setLong(index++, routetransaction.getNumberValue15());
			stmt.setLong(index++, routetransaction.getNumberValue16());
			stmt.setDouble(index++, routetransaction.getDoubleValue1());
			stmt.setDouble(index++, routetransaction.getDoubleValue2());
			stmt.setDouble(index++, routetransaction.getDoubleValue3());
			stmt.setDouble(index++, routetransaction.getDoubleValue4());
			stmt.setDouble(index++, routetransaction.getDoubleValue5());
			stmt.setDouble(index++, routetransaction.getDoubleValue6());
			stmt.setDouble(index++, routetransaction.getDoubleValue7());
			stmt.setDouble(index++, routetransaction.getDoubleValue8());
			stmt.setDouble(index++, routetransaction.getDoubleValue9());
			stmt.setDouble(index++, routetransaction.getDoubleValue10());
			stmt.setDouble(index++, routetransaction.getDoubleValue11());
			stmt.setDouble(index++, routetransaction.getDoubleValue12());
			stmt.setDouble(index++, routetransaction.getDoubleValue13());
			stmt.setDouble(index++, routetransaction.getDoubleValue14());
			stmt.setDouble(index++, routetransaction.getDoubleValue15());
			stmt.setDouble(index++, routetransaction.getDoubleValue16());
			stmt.setDouble(index++, routetransaction.getDoubleValue17());
			stmt.setDouble(index++, routetransaction.getDoubleValue18());
			stmt.setDouble(index++, routetransaction.getDoubleValue19());
			stmt.setDouble(index++, routetransaction.getDoubleValue20());
			stmt.setInt(index++, routetransaction.getApprovalStatus());
			stmt.setLong(index++, sysUserID);
			// The timestamp is the server's local time when the update runs, not a value taken
			// from the transaction.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			// The id is the 53rd and last placeholder, after 5 dates, 10 strings, 16 numbers, 20
			// doubles, the approval status, the user and the timestamp.
			stmt.setLong(index++, routetransaction.getID());
			

			stmt.executeUpdate();
			
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Counts the distinct transactions of one route control whose type belongs to the given
	 * category and has the given manual-approval flag.
	 */
	public int countRouteTransPerCategory(long routeControl_id, long routeTransCategory_id, boolean approveManually) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt =null;
		ResultSet rs =null;
		try{
			String sqlStatement="select count(distinct rt.routetransaction_id)\n"
			    + "  from routetransaction rt, routetransactiontype rtt\n"
			    + " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
			    + "   and rtt.routetransactioncategory_id = ? \n"
			    + "   and rt.routecontrol_id = ?  and rtt.approvemanually_yn = ?";
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransCategory_id);
			stmt.setLong(2, routeControl_id);
			stmt.setString(3, approveManually?"Y":"N");
			rs=stmt.executeQuery();
			// An aggregate count normally returns one row; the guard returns 0 if none comes back.
			if(!rs.next())
				return 0;
			return rs.getInt(1);
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			// If the handler returns instead of throwing, a failed query reads as a count of 0.
			return 0;
		} finally{
			DbUtils.close(rs,stmt);
		}
			
	}
}
