package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.response.BPARouteControlDTO;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data-access methods that read and update route controls for packing, return
 * and bulk packing views.
 */
@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

    /**
     * Returns the route controls of a plant department and delivery date with
     * their packed and parked percentages for PA.
     */
    public List<PARouteControlDTO> getRouteControlListForPA(long plantDepartmentID,
	    long deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PARouteControlDTO> routeControlList = new ArrayList<PARouteControlDTO>();

		// Status IDs are resolved per call from the cache with the session locale, since the SQL
		// compares against IDs and not codes.
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		long statusinProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

		String sqlStatement;
		int index;
		try {
			sqlStatement =
					" select RC.ROUTECONTROL_ID, " +
							"R.ROUTENUMBER, " +
							"R.DESCRIPTION, " +
							"RC.PACKINGDEADLINE, " +
							"RC.PACKINGDAY_ID, " +
							"sum(case " +
							"    when PN.STATUS_ID = ? then " +
							"     1 " +
							"    else " +
							"     0 " +
							"  end) PROCESSED, " +
							"sum(case " +
							"      when PN.STATUS_ID = ? and PN.PARKEDBYEMPLOYEE_ID is not null then " +
							"       1 " +
							"      else " +
							"       0 " +
							"   end) PARKED, " +
							"sum(case " +
							"     when PN.STATUS_ID != ? then " +
							"      1 " +
							"     else " +
							"      0 " +
							"   end) TOTAL" +
							"	from PACKINGNOTE PN inner join ROUTECONTROL RC on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID " +
							"inner join ROUTE R " + " on R.ROUTE_ID = RC.ROUTE_ID " + "where RC.DRIVINGDATE = TRUNC(?) and PN.PLANTDEPARTMENT_ID = ? and PN.STATUS_ID != ? " +
							" group by RC.ROUTECONTROL_ID, R.ROUTENUMBER, R.DESCRIPTION, RC.PACKINGDEADLINE, RC.PACKINGDAY_ID " +
							" order by PACKINGDEADLINE, ROUTENUMBER";

			// Six placeholders in SQL order: processed, in-progress and cancelled status for the
			// three sums, then driving date, plant department, and cancelled status again for the
			// WHERE clause. TOTAL excludes cancelled notes, and the WHERE clause already drops
			// them.
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, statusProcessed);
			stmt.setLong(index++, statusinProgress);
			stmt.setLong(index++, statusCancelled);
	     	// The date is truncated in SQL as well, so only the day part of deliveryDate matters.
	     	stmt.setDate(index++, ABSDateUtils.fromLongToDate(deliveryDate));
			stmt.setLong(index++, plantDepartmentID);
			stmt.setLong(index++, statusCancelled);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;

				PARouteControlDTO paRouteControlDTO = new PARouteControlDTO();

				paRouteControlDTO.setRouteControlId(rs.getLong(index++));
				paRouteControlDTO.setRouteNumber(rs.getLong(index++));
				paRouteControlDTO.setRouteDescription(rs.getString(index++));
				paRouteControlDTO.setPackingDeadline(ABSServerUtils
						.getHourOfDay(ABSDateUtils.fromTimestampToDate(rs.getTimestamp(index++))));
				paRouteControlDTO.setPackingDay(rs.getInt(index++));

				final float processedPackingNote = rs.getFloat(index++);
				final float parkedPackingNotes = rs.getFloat(index++);
				final float totalPnNumber = rs.getFloat(index++);

				// TOTAL is never zero here because each group holds at least one non-cancelled
				// note; float division keeps fractions, e.g. 3 of 7 is 42.857 and rounds to 43.
				float packedPercent = (processedPackingNote * 100 / totalPnNumber);
				float parkedPercent = (parkedPackingNotes * 100 / totalPnNumber);

				// any share below one percent is shown as 1 instead of being rounded to 0
				paRouteControlDTO.setPackedPercent(packedPercent > 0 && packedPercent < 1 ? 1 : Math.round(packedPercent));
				// Above 99 and below 100 rounds to 100 the same way, so a route can show 100
				// before every note is processed.
				paRouteControlDTO.setParkedPercent(parkedPercent > 0 && parkedPercent < 1 ? 1 : Math.round(parkedPercent));

				routeControlList.add(paRouteControlDTO);

			}
		} catch (SQLException e) {
			// SQL errors are passed to the shared handler; if it returns without throwing, the
			// rows collected so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlList;
	}

	/**
	 * Get the Route ID for a given RouteControlID
	 */
	public long getRouteIDForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routeId = 0;

		try {
			sqlStatement =
					"select rc.ROUTE_ID " +
							"from ROUTECONTROL rc " +
							"where rc.ROUTECONTROL_ID =?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();
			// Returns 0 when no route control has that ID; callers cannot tell that apart from a
			// route whose ID is 0.
			if (rs.next()) {
				routeId = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeId;

	}

	/**
	 * Get the Route ID for a given RouteControlBulkPackingID
	 */
	public long getRouteIDForRouteControlBulkPackingID(long routeControlBulkPackingID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routeId = 0;

		try {
			sqlStatement =
					"select RC.ROUTE_ID " +
							"  from ROUTECONTROLBULKPACKING RCBP, ROUTECONTROL RC " +
							" where RCBP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
							"   and RCBP.ROUTECONTROLBULKPACKING_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlBulkPackingID);

			rs = stmt.executeQuery();
			// Returns 0 when the bulk packing row or its route control does not exist.
			if (rs.next()) {
				routeId = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeId;
	}

	/**
	 * Get the route number, route description and driving date for a given RouteControlID
	 */
	public DTORouteDeliveryDateInfo getRouteInfoForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteDeliveryDateInfo result = null;

		try {
			sqlStatement =
					"select R.ROUTENUMBER, " +
							"       R.DESCRIPTION, " +
							"       RC.DRIVINGDATE " +
							"  from ROUTECONTROL RC " +
							"  join ROUTE R " +
							"    on R.ROUTE_ID = RC.ROUTE_ID " +
							" where RC.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();
			// Result stays null when the route control or its route is missing.
			if (rs.next()) {
				result = new DTORouteDeliveryDateInfo();
				result.setRouteNumber(rs.getLong(1));
				result.setRouteDescription(rs.getString(2));
				result.setDeliveryDate(rs.getDate(3));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


    /**
     * Update Return Status. Setting the completed status (3) fails when the route is already completed.
     */
    public void updateRouteControlReturnStatus(long routeControlID, int newReturnStatus) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // Only the completed status (3) is guarded. Other status values overwrite RETURNSTATUS
        // unconditionally, even on a completed route.
        boolean changeToCompleteStatusIfIsNotCompletedYet = (newReturnStatus == 3);
        try {
            String sqlStatement = "update ROUTECONTROL "
                    + "   set RETURNSTATUS = ?, "
                    + "        SYSTEMUSER_ID = ?, "
                    + "        TIMESTAMP = ? "
                    + " where ROUTECONTROL_ID = ? "
                    + (changeToCompleteStatusIfIsNotCompletedYet ? " and RETURNSTATUS <> ? " : "");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, newReturnStatus);
            stmt.setLong(2, this.getSysUserID());
            // The application server's local time is stored, not the database time.
            stmt.setTimestamp(3,Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, routeControlID);
            if (changeToCompleteStatusIfIsNotCompletedYet) {
                // Binds the completed value, so the update matches only rows not yet completed.
                stmt.setInt(5, 3);
            }
            int rows = stmt.executeUpdate();
            // Zero rows also happens when routeControlID does not exist. That case is reported as
            // already completed too.
            if (rows == 0 && changeToCompleteStatusIfIsNotCompletedYet) {
                // Thrown inside the try, so it goes through ExceptionHandlerServer like any other
                // failure.
                throw new ServerArchipelException("Route Already Completed");
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

	/**
	 * Returns available route controls for a driving date whose pocketpcstatus is 2, filtered by
	 * plant and depot. A plant or depot of 0 or less means no filter on plant; for depot it adds
	 * the alternative condition below.
	 */
	public List<RouteControl> getRouteControlWithPAStatusImported(Date drivingDate, long plantID, long depotID)
	        throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		if (plantID > 0) {
			sc.addEqualCondition("PLANTID", plantID);
		}
		if (depotID > 0) {
			sc.addEqualCondition("DEPOTID", depotID);
		} else {
			// Without a depot, a condition on DEPOTID with a null value is used instead of
			// equality.
			sc.addCondition("DEPOTID", 13, null, 9);
		}
		sc.addEqualCondition("pocketpcstatus", 2);
		// Condition type 1 on drivingDate with the given date.
		sc.addCondition("drivingDate", 1, drivingDate, 9);
		return getAvailableRouteControl(sc);
	}

	/**
	 * This method returns route control to display in BPA view
	 * If plantDepartmentID is 0 we retrieve common route controls list, otherwise return plant department route controls
	 */
	public List<BPARouteControlDTO> getRouteControlsForBPA(long plantID, long date, long plantDepartmentID) throws ServerArchipelException{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPARouteControlDTO> routeControlsList = new ArrayList<BPARouteControlDTO>();
		int index = 1;

		try {
			// Quantities are grouped per customer, resolved by the product's
			// BULKPACKINGACTIVESTOCKTYPE: 1 uses the delivering customer, 2 uses the related
			// customer picked by CUSTOMERRELATED, and anything else groups under null. Only put-up
			// types 2 and 4 are counted. A route with zero quantity to deliver gets 0 percent.
			sqlStatement =
					"select Z.ROUTECONTROL_ID,\r\n" +
							"       RTC.PACKINGDEADLINE,\r\n" +
							"       RTC.INVOICESGENERATED,\r\n" +
							"       R.ROUTENUMBER,\r\n" +
							"       R.ROUTECODE,\r\n" +
							"       R.DESCRIPTION,\r\n" +
							"       DEP.DESCRIPTION DEPOT,\r\n" +
							(plantDepartmentID > 0 ?
									"       case\r\n" +
											"         when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n" +
											"          100\r\n" +
											"         when RCBPD.BULKPACKINGSTATUS = ? and Z.PERC_PACKED = 100 then\r\n" +
											"          99\r\n" +
											"         else\r\n" +
											"          Z.PERC_PACKED\r\n" +
											"       end,\r\n" +
									"       RCBPD.BULKPACKINGSTATUS,\r\n" :
									"       case\r\n" +
											"         when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n" +
											"          100\r\n" +
											"         when RCE.BULKPACKINGSTATUS = ? and Z.PERC_PACKED = 100 then\r\n" +
											"          99\r\n" +
											"         else\r\n" +
											"          Z.PERC_PACKED\r\n" +
											"       end,\r\n" +
									"       RCE.BULKPACKINGSTATUS,\r\n") +
							"       SU.FULLNAME\r\n" +
							"  from (select Q.ROUTECONTROL_ID,\r\n" +
							"               case sum(Q.TODELIVERQTY)\r\n" +
							"                 when 0 then\r\n" +
							"                  0\r\n" +
							"                 else\r\n" +
							"                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2)\r\n" +
							"               end PERC_PACKED\r\n" +
							"          from (select X.ROUTECONTROL_ID,\r\n" +
							"                       X.CUSTOMER_ID,\r\n" +
							"                       X.PRODUCT_ID,\r\n" +
							"                       X.SIZEDEFINITION_ID,\r\n" +
							"                       X.FINISHINGMETHOD_ID,\r\n" +
							"                       X.TODELIVERQTY,\r\n" +
							"                       LEAST(X.TODELIVERQTY,\r\n" +
							"                             NVL((select sum(NVL(RB.QUANTITYPACKED, 0))\r\n" +
							"                                   from ROUTECONTROLBULKPACKING RB\r\n" +
							"                                  where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" +
							"                                    and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" +
							"                                    and RB.SIZEDEFINITION_LINK_ID =\r\n" +
							"                                        X.SIZEDEFINITION_ID\r\n" +
							"                                    and RB.FINISHINGMETHOD_ID =\r\n" + (plantDepartmentID > 0 ?
											"                                        X.FINISHINGMETHOD_ID\r\n" +
											"                                    and RB.PLANTDEPARTMENT_ID =\r\n" +
											"                                        X.PLANTDEPARTMENT_ID),\r\n" :
											"                                        X.FINISHINGMETHOD_ID),\r\n" ) +
							"                                 0)) PACKEDQTY -- exclude overdeliveries by taking the least of todeliver qty and packed qty \r\n" +
							"                  from (select RC.ROUTECONTROL_ID,\r\n" +
							"                               case\r\n" +
							"                                 when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n" +
							"                                  C.CUSTOMER_ID\r\n" +
							"                                 when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n" +
							"                                  DECODE(C.CUSTOMERRELATED,\r\n" +
							"                                         1,\r\n" +
							"                                         C.CUSTOMER_ID,\r\n" +
							"                                         2,\r\n" +
							"                                         C.BILLTOCUSTOMER,\r\n" +
							"                                         3,\r\n" +
							"                                         C.MASTERACCOUNT_ID,\r\n" +
							"                                         4,\r\n" +
							"                                         C.COMMONCUSTOMER_ID,\r\n" +
							"                                         5,\r\n" +
							"                                         C.OTHERCUSTOMER_ID,\r\n" +
							"                                         0,\r\n" +
							"                                         null,\r\n" +
							"                                         null)\r\n" +
							"                                 else\r\n" +
							"                                  null\r\n" +
							"                               end CUSTOMER_ID,\r\n" +
							"                               PNL.PRODUCT_ID,\r\n" +
							"                               PNL.SIZEDEFINITION_ID,\r\n" +
							"                               PNL.FINISHINGMETHOD_ID,\r\n" +
							"                               sum(PNL.TOBEDELIVEREDAMOUNT) TODELIVERQTY\r\n" +
							(plantDepartmentID > 0 ? "								 ,PN.PLANTDEPARTMENT_ID\r\n" : "") +
							"                          from ROUTECONTROL RC\r\n" +
							"                          join PACKINGNOTE PN\r\n" +
							"                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
							"                           and PN.STATUS_ID <> ?\r\n" +
							"                          join PACKINGNOTELINE PNL\r\n" +
							"                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
							"                          join PRODUCT P\r\n" +
							"                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
							"                          join DISTRIBUTIONPOINT DP\r\n" +
							"                            on DP.DISTRIBUTIONPOINT_ID =\r\n" +
							"                               PN.DISTRIBUTIONPOINT_ID\r\n" +
							"                          join DEPARTMENT D\r\n" +
							"                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
							"                          join CUSTOMER C\r\n" +
							"                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
							"                         where RC.PLANT_ID = ?\r\n" +
							"                           and RC.DRIVINGDATE = ?\r\n" +
							"                           and PNL.PUTUPTYPE in (2, 4)\r\n" +
							(plantDepartmentID > 0 ? "                           and PN.PLANTDEPARTMENT_ID = ?\r\n" : "") +
							"                         group by RC.ROUTECONTROL_ID,\r\n" +
							"                                  case\r\n" +
							"                                    when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n" +
							"                                     C.CUSTOMER_ID\r\n" +
							"                                    when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n" +
							"                                     DECODE(C.CUSTOMERRELATED,\r\n" +
							"                                            1,\r\n" +
							"                                            C.CUSTOMER_ID,\r\n" +
							"                                            2,\r\n" +
							"                                            C.BILLTOCUSTOMER,\r\n" +
							"                                            3,\r\n" +
							"                                            C.MASTERACCOUNT_ID,\r\n" +
							"                                            4,\r\n" +
							"                                            C.COMMONCUSTOMER_ID,\r\n" +
							"                                            5,\r\n" +
							"                                            C.OTHERCUSTOMER_ID,\r\n" +
							"                                            0,\r\n" +
							"                                            null,\r\n" +
							"                                            null)\r\n" +
							"                                    else\r\n" +
							"                                     null\r\n" +
							"                                  end,\r\n" +
							"                                  PNL.PRODUCT_ID,\r\n" +
							"                                  PNL.SIZEDEFINITION_ID,\r\n" +
							"                                  PNL.FINISHINGMETHOD_ID\r\n" +
							(plantDepartmentID > 0 ? 	"                                 ,PN.PLANTDEPARTMENT_ID\r\n" : "") +
							"									) X) Q\r\n" +
							"         group by Q.ROUTECONTROL_ID) Z\r\n" +
							"  join ROUTECONTROL RTC\r\n" +
							"    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID   and RTC.SETTLEMENTSTATUS = ?\r\n" +
							"  join ROUTE R\r\n" +
							"    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" +
							"  left outer join DEPOT DEP\r\n" +
							"    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" +
							(plantDepartmentID > 0 ? "  left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n" +
							"    on RCBPD.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" +
							"   and RCBPD.PLANTDEPARTMENT_ID = ?" : "  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" +
									"    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n") +
							"  left join SYSTEMUSER SU\r\n" +
							(plantDepartmentID > 0 ? "    on SU.SYSTEMUSER_ID = RCBPD.BULKPACKEDSYSTEMUSER_ID\r\n":"    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n") + " order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting \r\n" +
							"          R.ROUTENUMBER\r\n";

			// The statement text varies with plantDepartmentID, so the number and order of
			// placeholders do too. With a department there are nine: three status values for the
			// packed-percent case, the cancelled packing note status, plant, driving date,
			// department, settlement status, department again. Without one there are seven, and
			// the two department slots drop out. Any change to the SQL text must be matched here.
			stmt = con.prepareStatement(sqlStatement);

			// Both branches bind the same values: statuses 3 and 4 report the route as 100 percent
			// packed, and status 2 caps a fully packed route at 99. The only difference is which
			// table the status comes from, per department or per route.
			if (plantDepartmentID > 0) {
				stmt.setInt(index++,3);
				stmt.setInt(index++,4);
				stmt.setInt(index++,2);
			} else {
				stmt.setInt(index++,3);
				stmt.setInt(index++,4);
				stmt.setInt(index++,2);
			}

			stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			stmt.setLong(index++, plantID);
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(date));
			if (plantDepartmentID > 0) {
				stmt.setLong(index++, plantDepartmentID);
			}
			// Only route controls whose SETTLEMENTSTATUS equals 1 are listed.
			stmt.setInt(index++,1);
			if (plantDepartmentID > 0) {
				// The last bind has no increment because nothing follows it; it fills the RCBPD
				// join on plant department.
				stmt.setLong(index, plantDepartmentID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;

				BPARouteControlDTO bpaRouteControl = new BPARouteControlDTO();
				bpaRouteControl.setRouteControlId(rs.getLong(index++));

				// The deadline is ordered by time of day only, since its date part is subtracted
				// in the ORDER BY.
				final Timestamp ts = rs.getTimestamp(index++);
				// packing deadline as HHMM
				bpaRouteControl.setPackingDeadline(ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(ts)) * 100 + ABSServerUtils.getMinute(ABSDateUtils.fromTimestampToDate(ts)));
				bpaRouteControl.setInvoicesGeneratedStatus(rs.getInt(index++));

				bpaRouteControl.setRouteNumber(rs.getInt(index++));
				bpaRouteControl.setRouteCode(rs.getString(index++));
				bpaRouteControl.setRouteDescription(rs.getString(index++));
				bpaRouteControl.setDepotDescription(rs.getString(index++));
				// PERC_PACKED is rounded to two decimals in SQL and truncated to a short here,
				// e.g. 87.66 becomes 87. The packed quantity per line is capped at the quantity to
				// deliver, so the value stays between 0 and 100.
				bpaRouteControl.setPackedPercent(rs.getShort(index++));
				// A missing bulk-packing row yields a null status, which getInt reads as 0.
				bpaRouteControl.setBulkPackingStatus(rs.getInt(index++));
				// The user name comes from a left join and is null when no bulk-packing user is
				// recorded.
				bpaRouteControl.setBulkPackingUserName(rs.getString(index++));

				routeControlsList.add(bpaRouteControl);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControlsList;
	}

    
    
}
