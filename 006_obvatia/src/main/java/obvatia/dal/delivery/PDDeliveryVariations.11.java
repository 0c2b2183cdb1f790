package obvatia.dal.delivery;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {

	private PDCustomerActivities pdCustomerActivities;
	
    private PDDistributionPoint pdDistributionPoint;

	/**
	 * @return ", (select sum(A.AMOUNTDELIVERED)\r\n" +
	 * "          from DELIVERYHISTORY A\r\n" +
	 * "         where A.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID\r\n" +
	 * "           and A.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7\r\n" +
	 * "           and A.DELIVERYDATE <= DV.DELIVERYDATE\r\n" +
	 * "           and A.PRODUCT_LINK_ID = DV.PRODUCT_ID\r\n" +
	 * "           and A.SIZEDEFINITION_LINK_ID = DV.SIZEDEFINITION_ID\r\n" +
	 * "           and A.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID\r\n" +
	 * "       ) DELQTY, "
	 */
	private String getSqlSubSelectDelQty() {
		// Returns a select-list fragment with a leading and trailing comma, so it must be spliced
		// between two other columns. The window is 24 * 7 = 168 days before the variation's
		// delivery date, both ends inclusive, under date arithmetic in days.
		return ", (select sum(A.AMOUNTDELIVERED)\r\n" +
				"          from DELIVERYHISTORY A\r\n" +
				"         where A.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID\r\n" +
				"           and A.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7\r\n" +
				"           and A.DELIVERYDATE <= DV.DELIVERYDATE\r\n" +
				"           and A.PRODUCT_LINK_ID = DV.PRODUCT_ID\r\n" +
				"           and A.SIZEDEFINITION_LINK_ID = DV.SIZEDEFINITION_ID\r\n" +
				"           and A.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID\r\n" +
				"       ) DELQTY, ";
	}

	/**
	 * Marks the deliveryvariations in the idArray as processed
	 * 
	 * @param idArray
	 *            delivery variation IDs to update
	 * @throws ServerArchipelException
	 */
	public void updateProcessedDVNotOnPN(ArrayList idArray)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			StringBuilder result = new StringBuilder();

			Iterator it = idArray.iterator();

			// one placeholder per id
			while (it.hasNext()) {
				it.next();
				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{", ", "?"});
			}

			String idString = result.toString();
			//remove the first comma
			idString = "(" + idString.substring(2) + ")";

			String sqlStatement = " update deliveryvariations \n"
					+ "  set processed = 'Y', reference = deliveryvariations_id, systemuser_id = ?, timestamp = ? \n"
					+ "  where deliveryvariations_id in " + idString;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			// Parameters 1 and 2 are the user and timestamp, so the ids bind from index 3 in list
			// order; each element is cast to String.
			int idx = 3;
			for (Object id : idArray) {
				stmt.setString(idx++, (String) id);
			}
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * update deliveryvariations approveScrutiny status and then if connected to
	 * the stop and routecontrol then update them
	 * 
	 * @param dp distribution point
	 * @param deliveryDate the date of delivery variation
	 * @param onlyWithReference process only with reference
	 * @param reference reference
	 * @throws ServerArchipelException if the above operation fails
	 */
	public void approveScrutiny(DistributionPoint dp, Date deliveryDate,
			boolean onlyWithReference, String reference)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		PreparedStatement stmt4 = null;
		PreparedStatement stmt5 = null;
		PreparedStatement stmtAllDV = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ResultSet rsAllDV = null;

		ArrayList<DeliveryVariations> allDeliveryVariations = new ArrayList<>();
		// Collects the ids first and closes this result set before any update runs, so the updates
		// never interleave with an open cursor on the same table.
		String sqlStatementAllDeliveryVariations = "SELECT DV.DELIVERYVARIATIONS_ID " +
				"  FROM DELIVERYVARIATIONS DV " +
				" WHERE DV.DISTRIBUTIONPOINT_ID = ? " + 
				"   AND DV.PROCESSED = 'N' AND DV.DELIVERYDATE = ? ";
		// The reference filter is appended and bound as parameter 3 only when onlyWithReference is
		// set; both branches must stay in step.
		if(onlyWithReference) {
			sqlStatementAllDeliveryVariations += "   AND DV.REFERENCE = ? ";
		}
		
		try {
			stmtAllDV = con.prepareStatement(sqlStatementAllDeliveryVariations);
			stmtAllDV.setLong(1, dp.getID());
			stmtAllDV.setDate(2, deliveryDate);
			if(onlyWithReference) {
				stmtAllDV.setString(3, reference);
			}
			rsAllDV = stmtAllDV.executeQuery();
			while(rsAllDV.next()) {
				DeliveryVariations dv = new DeliveryVariations(rsAllDV.getLong(1));
				allDeliveryVariations.add(dv);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rsAllDV,stmtAllDV);
		}
		
		
		//***********************************************UPDATING DELIVERY_VARIATION***********************************************************
		String sqlStatementUpdateDV = " update deliveryvariations dv "
				+ " set dv.scrutinystatus =  30" // approved
				+ " where dv.deliveryvariations_id = ? ";

		//***********************************************CHECKING IF SOMETHING NEEDS TO BE UPDATED
		String sqlStatementSelectRCStopCount = "select rc1.routecontrol_id," +
				"       s1.stop_id," +
				"       (select count(distinct dv.deliveryvariations_id)" +
				"          from deliveryvariations dv," +
				"               distributionpoint  dp," +
				"               department         d," +
				"               stop               s," +
				"               routecontrol       rc" +
				"         where dv.distributionpoint_id = dp.distributionpoint_id" +
				"           and dp.department_id = d.department_id" +
				"           and d.customer_id = s.customer_link_id" +
				"           and (nvl(s.routestop_id, 0) = 0 or" +
				"               (select nvl(rs.deliverypoint_id, 0)" +
				"                   from routestop rs" +
				"                  where rs.routestop_id = s.routestop_id) = 0 or" +
				"               (select nvl(rs.deliverypoint_id, 0)" +
				"                   from routestop rs" +
				"                  where rs.routestop_id = s.routestop_id) =" +
				"               dp.deliverypoint_id)" +
				"           and dv.deliverydate = rc.drivingdate" +
				"           and dv.processed = 'N'" +
				"           and (dv.scrutinystatus = 11 or dv.scrutinystatus = 21)" +
				"           and s.routecontrol_id = rc.routecontrol_id" +
				"           and s.stop_id = s1.stop_id) noDvNotApproved" +
				"  from deliveryvariations dv1," +
				"       distributionpoint  dp1," +
				"       department         d1," +
				"       stop               s1," +
				"       routecontrol       rc1" +
				" where dv1.distributionpoint_id = dp1.distributionpoint_id" +
				"   and dp1.department_id = d1.department_id" +
				"   and d1.customer_id = s1.customer_link_id" +
				"   and (nvl(s1.routestop_id, 0) = 0 or" +
				"       (select nvl(rs.deliverypoint_id, 0)" +
				"           from routestop rs" +
				"          where rs.routestop_id = s1.routestop_id) = 0 or" +
				"       (select nvl(rs.deliverypoint_id, 0)" +
				"           from routestop rs" +
				"          where rs.routestop_id = s1.routestop_id) = dp1.deliverypoint_id)" +
				"   and dv1.deliverydate = rc1.drivingdate" +
				"   and dv1.processed = 'N'" +
				"   and s1.routecontrol_id = rc1.routecontrol_id" +
				"   and dv1.deliveryvariations_id = ?";

		String sqlStatementUpdateStop = " update stop s " +
				" set s.scrutinystatus = 30" + 
				" where s.stop_id = ?";

		String sqlStatementCheckRouteControl = "select 1 " +
				"  from routecontrol rc " +
				" where rc.routecontrol_id = ? " +
				"   and not exists " +
				"         (select 1 " +
				"           from stop s " +
				"          where s.routecontrol_id = rc.routecontrol_id " +
				"            and (s.scrutinystatus = 11 or s.scrutinystatus = 21" +
				" or s.scrutinystatus = 20))";

		String sqlStatementUpdateRouteControl = " update routecontrol rc " +
				" set rc.scrutinystatus = 30" +
				" where rc.routecontrol_id = ?";
		// Holds the count from the last row read; it is only compared inside the loop and never
		// read after it.
		int noDvNotApproved = -1;
		// Each variation is approved and committed to the stop and route control checks on its
		// own; an exception for one is handled and the loop moves on to the next.
		for(DeliveryVariations dv :  allDeliveryVariations) {
			try {
				stmt = con.prepareStatement(sqlStatementUpdateDV);
				stmt.setLong(1, dv.getID());
				stmt.executeUpdate();
				//*****************************Checking RouteStopCount*****************************************
				stmt2 = con.prepareStatement(sqlStatementSelectRCStopCount);
				stmt3 = con.prepareStatement(sqlStatementUpdateStop);
				stmt4 = con.prepareStatement(sqlStatementCheckRouteControl);
				stmt5 = con.prepareStatement(sqlStatementUpdateRouteControl);
				stmt2.setLong(1, dv.getID());
				rs = stmt2.executeQuery();
				// One row per stop and route control the variation maps to; a count of 0 means no
				// unprocessed variation with status 11 or 21 is left on that stop.
				while (rs.next()) {
					noDvNotApproved = rs.getInt(3);
					if (noDvNotApproved == 0) // no Dv Pending any longer
					{
						long routeControlID = rs.getLong(1);
						long stopID = rs.getLong(2);
						// The stop is approved first, because the route control check below counts
						// stops still at 11, 21 or 20 and would otherwise still see this one.
						stmt3.setLong(1, stopID);
						stmt3.executeUpdate();

						stmt4.setLong(1, routeControlID);
						rs2 = stmt4.executeQuery();
						// The check query returns at most one row, so the route control is updated
						// at most once per stop row.
						while (rs2.next()) {
							stmt5.setLong(1, routeControlID);
							stmt5.executeUpdate();
						}
					}
				}


			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(rs, stmt2);
				DbUtils.close(rs2);
				DbUtils.close(stmt);
				DbUtils.close(stmt3);
				DbUtils.close(stmt4);
				DbUtils.close(stmt5);
			}
		}
	}

	/**
	 * check whether the customer's settings to exclude the new Delivery
	 * Variation checks is true
	 * 
	 * @param distributionPointID distribution point ID
	 * @return the customer's setting value, 0 if none is found
	 * @throws ServerArchipelException if the above operation fails
	 */
	private int getCustomerScrutinyExcludeCheckDV(long distributionPointID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {

			String sqlStatement = 
					"SELECT C.SCRUTINYEXCLUDECHECKDV FROM DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C "
							+ "WHERE DP.DEPARTMENT_ID= DT.DEPARTMENT_ID AND DT.CUSTOMER_ID = C.CUSTOMER_ID AND DP.DISTRIBUTIONPOINT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distributionPointID);
			rs = stmt.executeQuery();

			// With no matching customer row the result stays 0.
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	
	/**
	 * Checks if there are processed soil records available for the given distribution point on the given date
	 * 
	 * @param bagTagDistributionPointID
	 *            the id of the relevant distribution point
	 * @param bagTagPlannedDeliveryDate
	 *            the bag tag delivery date to use
	 * @return true if processed soil records are available, false otherwise
	 * @throws ServerArchipelException
	 *             if an SQL Exception occurs
	 */
	public boolean areProcessedSoilForBagTag(long bagTagDistributionPointID, 
			Date bagTagPlannedDeliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean processedDV = false;
		try {
			String sqlStatement = "SELECT COUNT(DV.DELIVERYVARIATIONS_ID) " + 
									"FROM DELIVERYVARIATIONS DV " + 
									"WHERE DV.PROCESSED = ? " + 
										"AND DV.ORIGIN = ? " + 
										"AND DV.DISTRIBUTIONPOINT_ID = ? " +
										"AND DV.DELIVERYDATE = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(1, "Y");
			// Only rows with origin 1 are counted.
			stmt.setInt(2, 1);
			stmt.setLong(3, bagTagDistributionPointID);
			stmt.setDate(4, bagTagPlannedDeliveryDate);
			rs = stmt.executeQuery();
			// COUNT always yields one row, so next() is not checked.
			rs.next();
			processedDV = (rs.getInt(1) > 0);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return processedDV;
	}
	
	@Override
	protected void actionsBeforeCreatePO(DeliveryVariations obj) throws ServerArchipelException {
		DeliveryVariations dv = obj;
		
		// getScrutinyStatus returns -1 to mean keep the status already on the object.
		int scrutinyStatus = getScrutinyStatus(dv);
		if (scrutinyStatus != -1) {
			dv.setScrutinyStatus(scrutinyStatus);
		}

		// When rent quantity is updated and no adjustment reason is given, the reason code is
		// reused, which may itself be null.
		if (dv.isUpdateRentQty() && dv.getAdjustmentReason() == null) {
			dv.setAdjustmentReason(dv.getReasonCode());
		}

		// Business units are set only on create, not on store.
		setBusinessUnitsOnDV(obj);
	}

	@Override
	protected void actionsBeforeStorePO(DeliveryVariations obj) throws ServerArchipelException {
		DeliveryVariations dv = obj;

		if (dv.isUpdateRentQty() && dv.getAdjustmentReason() == null) {
			dv.setAdjustmentReason(dv.getReasonCode());
		}
	}
	
	/**
	 * Results: 0 when scrutiny is off, 10 when the check is not required, 11 when it is required
	 * and the status is still 0, else -1. A missing reason code is passed as -1.
	 */
	private int getScrutinyStatus(DeliveryVariations dv) throws ServerArchipelException {
		boolean checkScrutiny = false;
		if (hasScrutiny()) {
			checkScrutiny = checkForScrutiny(
				dv.getDistributionPoint().getID(),
				dv.getReasonCode() != null ?
					dv.getReasonCode().getID() : -1
			);
		}
		if (!hasScrutiny()) {
			return 0;
		}
		else if (!checkScrutiny) {
			return 10;
		}
		else if (dv.getScrutinyStatus() == 0) { // initial
			return 11;
		}
		else {
			return -1;
		}
	}
	
	private void setBusinessUnitsOnDV(DeliveryVariations dv)
		throws ServerArchipelException {
		
		// Both units are resolved only if either is missing, and then both are overwritten.
		if (dv.getProcessingBusinessUnit() == null || dv.getInternalBusinessUnit() == null) {
			long customerID = pdDistributionPoint
					.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
	
			List<Long> businessUnitIds = pdCustomerActivities
					.getProcessBUAndInternalBUForCustomerAndProduct(customerID, dv.getProduct().getID());
	
			// A non-empty list is read as two entries: index 0 is the processing unit, index 1 the
			// internal unit, with a value of 0 or less falling back to the processing unit.
			if (!businessUnitIds.isEmpty()) {
				dv.setProcessingBusinessUnit(
					new BusinessUnit(businessUnitIds.get(0))
				);
				dv.setInternalBusinessUnit(
					businessUnitIds.get(1) > 0 ?
						new BusinessUnit(businessUnitIds.get(1)) : dv.getProcessingBusinessUnit()
				);
			} else {
				// With no customer activity found, both units fall back to the session's current
				// business unit.
				dv.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
				dv.setInternalBusinessUnit(getSession().getCurrentBusinessUnit());
			}
		}
	}

	public void updateDeliveryVariationsForLoadOptimizer(Date deliveryDate,
			long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Moves the given variation and every unprocessed, unpacked twin matching it on all
			// listed columns to the new date and scheme. The variation itself is included when it
			// is unprocessed and not on a packing note.
			String sqlStatement = " update deliveryvariations dv3\n"
					+ "          set dv3.deliverydate = ?, dv3.deliveryscheme_id = ?, dv3.systemuser_id = ?, dv3.timestamp = ?\n"
					+ "          where dv3.deliveryvariations_id in (\n"
					+ "                    select dv.deliveryvariations_id from deliveryvariations dv,deliveryvariations dv2\n"
					+ "                    where DV.PRODUCT_ID = dv2.product_id\n"
					+ "                    and DV.SIZEDEFINITION_ID = dv2.sizedefinition_id\n"
					+ "                    and DV.FINISHINGMETHOD_ID = dv2.finishingmethod_id\n"
					+ "                    and DV.Distributionpoint_Id = dv2.distributionpoint_id\n"
					+ "                    and NVL(DV.PACKINGNOTE_ID, 0) = 0\n"
					+ "                    and DV.PROCESSED = 'N'\n"
					+ "                    and dv2.deliverydate=DV.DELIVERYDATE\n"
					+ "                    and DV.ORIGIN=dv2.origin\n"
					+ "                    and DV.UPDATERENTQTY=dv2.updaterentqty\n"
					+ "                    and DV.SOILCOUNTSUBTYPE = dv2.soilcountsubtype\n"
					+ "                    and ( DV.WEBORDERLINE_ID=dv2.weborderline_id or ( nvl(0,dv2.weborderline_id)=0 and nvl(0,DV.WEBORDERLINE_ID)=0 ))\n"
					+ "                    and ( DV.REFERENCE=dv2.reference or ( dv.reference is null and dv2.reference is null ))\n"
					+ "                    and ( DV.REASONCODE_ID=dv2.reasoncode_id or ( nvl(0,dv2.reasoncode_id)=0 and nvl(0,dv.reasoncode_id)=0 ))\n"
					+ "                    and ( DV.ADJUSTMENTREASON_ID=dv2.adjustmentreason_id or ( nvl(0,dv2.adjustmentreason_id)=0 and nvl(0,dv.adjustmentreason_id)=0 ))\n"
					+ "                    and ( DV.ENDDATE=dv2.enddate or ( dv2.enddate is null and dv.enddate is null ))\n"
					+ "                    and ( DV.CHARGESTARTDATE=dv2.chargestartdate or ( dv2.chargestartdate is null and dv.chargestartdate is null ))\n"
					+ "                    and ( DV.SOILCOUNTDATE=dv2.soilcountdate or ( dv2.soilcountdate is null and dv.soilcountdate is null ))\n"
					+ "                    and DV.FIXEDAMOUNT=dv2.fixedamount\n"
					+ "                    and DV.scrutinystatus=dv2.scrutinystatus \n"
					+ "                    and dv2.deliveryvariations_id=? \n" + "           )";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, deliveryDate);
			// A scheme id of 0 or less is stored as NULL.
			if (deliverySchemeID > 0) {
				stmt.setLong(idx++, deliverySchemeID);
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, deliveryVariationsID);
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public Date getCauseNoteDeliveryDate(long deliveryVarID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "SELECT PN.DELIVERYDATE FROM PACKINGNOTE PN, DELIVERYVARIATIONS DV "
					+ "WHERE PN.PACKINGNOTE_ID = DV.CAUSENOTE_ID AND DV.DELIVERYVARIATIONS_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryVarID);
			rs = stmt.executeQuery();

			// Returns null when the variation has no cause note.
			if (!rs.next()) {
				return null;
			}
			return rs.getDate(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}

	public int getQuantityOutstandingDeliveryVariationsPerDP(long distributionPointID,
			long productID, long sizeID, long finishingID, Date startDate, Date endDate, 
			int origin, boolean isSalesWithFrequencyOnce) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// Sums unprocessed amounts not yet on a packing note. For once-frequency sales only
			// startDate is matched exactly and endDate is ignored; otherwise the range is
			// inclusive at both ends.
			String sqlStatement = "select sum(dv.amount) " + 
					" from deliveryvariations dv " + 
					" where dv.distributionpoint_id = ? " + 
					" and dv.product_id = ? " + 
					" and dv.sizedefinition_id = ? " + 
					" and dv.finishingmethod_id = ? " + 
					(isSalesWithFrequencyOnce ? " and dv.deliverydate = ? " : " and dv.deliverydate >= ? and dv.deliverydate <= ? ") +
					" and dv.processed = 'N' and nvl(dv.packingnote_id, 0) = 0 ";
			
					// Origin is filtered only when positive; the binding below follows the same
					// condition, so placeholder order must stay distribution point, product, size,
					// finishing, dates, origin.
					if (origin > 0) {
						sqlStatement += " and dv.origin = ? ";
					}
					
					int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(i++, distributionPointID);
			stmt.setLong(i++, productID);
			stmt.setLong(i++, sizeID);
			stmt.setLong(i++, finishingID);
			stmt.setDate(i++, startDate);
			if (!isSalesWithFrequencyOnce) {
				stmt.setDate(i++, endDate);
			}
			if (origin > 0) {
				stmt.setLong(i++, origin);
			}
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
			}
			// SUM over no rows gives SQL NULL, which getInt reads as 0.
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception is handled, yielding 0.
		return 0;

	}
	

}
