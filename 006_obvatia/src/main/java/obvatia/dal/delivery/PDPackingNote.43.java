package obvatia.dal.delivery;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.response.BPADeliveryDayDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {
	/**
	 * Sets the sales note link and the audit fields. An unknown pnID updates nothing and raises no
	 * error.
	 */
	public void linkSalesOrderToPn(long soID, long pnID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		String sqlStatement = "update PACKINGNOTE set SALESNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PACKINGNOTE_ID = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);

			int param = 1;
			stmt.setLong(param++, soID);
			stmt.setLong(param++, getSysUserID());
			stmt.setTimestamp(param++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(param, pnID);
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

	}

    /**
     * Looks up the packing note of a route control whose stop delivers to the truck's own internal
     * customer.
     */
    public PackingNote getTruckReplenishmentPackingNote(long rcID) throws ServerArchipelException{
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PackingNote pn = null;
        
        // The status with code "40" is excluded, so canceled notes are never returned.
        long statusCanceled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        
        try {
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.STOPNUMBER, PN.STOP_ID\r\n" + 
                    "  from ROUTECONTROL RC, TRUCK T, STOP S, PACKINGNOTE PN\r\n" + 
                    " where T.CODE = RC.TRUCKCODE\r\n" + 
                    "   and RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" + 
                    "   and S.CUSTOMER_LINK_ID = T.INTERNALCUSTOMER_ID\r\n" + 
                    "   and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
                    "   and PN.STOP_ID = S.STOP_ID\r\n" + 
                    "   and PN.ORIGIN = ?\r\n" + 
                    "   and RC.ROUTECONTROL_ID = ?\r\n" +
                    "   and PN.STATUS_ID != ?";

            stmt = con.prepareStatement(sqlStatement);
            int param = 1;
            // Matches PN.ORIGIN = 20. Only the first matching row is used, and the method returns
            // null when there is none or when the query fails and the handler does not throw.
            stmt.setInt(param++, 20);
            stmt.setLong(param++, rcID);
            stmt.setLong(param, statusCanceled);
            rs = stmt.executeQuery();
            if (rs.next()) {
                param = 1;
                pn =  new PackingNote(rs.getLong(param++));
                pn.setNoteNumber(rs.getLong(param++));
                pn.setStopNumber(rs.getInt(param++));
                pn.setStop(new Stop(rs.getLong(param)));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pn;
    }

	/**
	 * Returns one row per driving date and day colour, for today through today + 6, covering route
	 * controls of the plant that have packing-note lines of the listed put-up types. PERCENTAGE is
	 * the share of those route controls counted as completed, times 100. For example, 3 completed
	 * out of 4 gives 75. A route control with no bulk-pack stops counts as not completed. The list
	 * is empty, not null, when nothing matches.
	 */
	public List<BPADeliveryDayDTO> getDeliveryDaysForPackingByStop(String plantCode, long plantDepartmentId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		List<BPADeliveryDayDTO> deliveryDayList = new ArrayList<>();

		try {
			// The SQL text changes with plantDepartmentId > 0, so the binds set below must follow
			// the same order: the three status values, then the department id once per
			// department-only placeholder in the order they appear (TOTAL, PACKED, the join), then
			// the plant code, then the department id again for the exists clause.
			String sqlStatement = "select X.DRIVINGDATE,\r\n" +
					"       (sum(X.COMPLETED) / count(X.ROUTECONTROL_ID) * 100) PERCENTAGE,\r\n" +
					"       X.COLOR\r\n" +
					"  from (select RC.DRIVINGDATE,\r\n" +
					"               RC.ROUTECONTROL_ID,\r\n" +
					"               D.COLOR,\r\n" +
					"               (select case\r\n" +
					"                         when TOTAL = 0 then\r\n" +
					"                          0\r\n" +
					(plantDepartmentId > 0 ? 
					"                         when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n" +
					"                          1\r\n" +
					"                         when RCBPD.BULKPACKINGSTATUS = ? and PACKED / TOTAL = 1 then\r\n" +
					"                          0\r\n" : 
					"                         when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n" +
					"                          1\r\n" +
					"                         when RCE.BULKPACKINGSTATUS = ? and PACKED / TOTAL = 1 then\r\n" +
					"                          0\r\n") +
					"                         when PACKED / TOTAL < 1 then\r\n" +
					"                          0\r\n" +
					"                         else\r\n" +
					"                          1\r\n" +
					"                       end\r\n" +
					"                  from (select (select count(RCBPS.ROUTECONTROLBULKPACKSTOP_ID)\r\n" +
					"                                  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" +
					"                                 where RCBPS.ROUTECONTROL_ID =\r\n" +
					"                                       RC.ROUTECONTROL_ID\r\n" +
					(plantDepartmentId > 0 ? 
					"                                   and RCBPS.PLANTDEPARTMENT_ID = ?\r\n" : "") +
					"                               ) TOTAL,\r\n" +
					"                               (select count(RCBPS.ROUTECONTROLBULKPACKSTOP_ID)\r\n" +
					"                                  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" +
					"                                 where RCBPS.ROUTECONTROL_ID =\r\n" +
					"                                       RC.ROUTECONTROL_ID\r\n" +
					"                                   and RCBPS.QUANTITYPACKED is not null\r\n" + 
					(plantDepartmentId > 0 ? 
					"                                   and RCBPS.PLANTDEPARTMENT_ID = ?\r\n" : "") +
					"                               ) PACKED\r\n" +
					"                          from DUAL)) COMPLETED\r\n" +
					"          from ROUTECONTROL RC\r\n" +
					(plantDepartmentId > 0 ?
					"          left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n" +
					"            on RCBPD.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					"   \t\t\t\tand RCBPD.PLANTDEPARTMENT_ID = ?\r\n" :
					"          left outer join ROUTECONTROLEXTRAINFO RCE\r\n" +
					"            on RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n") +
					"          join PLANT P\r\n" +
					"            on RC.PLANT_ID = P.PLANT_ID\r\n" +
					"          join day D\r\n" +
					"            on GETDAYNUMBER(RC.DRIVINGDATE) = D.DAYNUMBER\r\n" +
					"         where RC.PLANT_ID = P.PLANT_ID\r\n" +
					"           and P.CODE = ?\r\n" +
					"           and RC.DRIVINGDATE between TRUNC(sysdate) and TRUNC(sysdate) + 6\r\n" +
					"           and exists (select 1\r\n" +
					"                  from PACKINGNOTE PN, PACKINGNOTELINE PNL\r\n" +
					"                 where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
					"                   and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					(plantDepartmentId > 0 ? 
					"                   and PN.PLANTDEPARTMENT_ID = ?\r\n" : "") +
					"                   and PNL.PUTUPTYPE in (?, ?))\r\n" +
					"           and RC.SETTLEMENTSTATUS = ?) X\r\n" +
					" group by X.DRIVINGDATE, X.COLOR\r\n" +
					" order by X.DRIVINGDATE\r\n";

			stmt = con.prepareStatement(sqlStatement);
			int param = 1;
			// With a department, the bulk-packing status comes from ROUTECONTROLBPPACKDEPT for
			// that department; without one, it comes from ROUTECONTROLEXTRAINFO. Either way, the
			// first three binds fill "in (?, ?)" with 3 and 4 and "= ?" with 2.
			if(plantDepartmentId > 0) {
				stmt.setInt(param++, 3);
				stmt.setInt(param++, 4);
				stmt.setInt(param++, 2);
				stmt.setLong(param++, plantDepartmentId);
				stmt.setLong(param++, plantDepartmentId);
				stmt.setLong(param++, plantDepartmentId);
			} else {
				stmt.setInt(param++, 3);
				stmt.setInt(param++, 4);
				stmt.setInt(param++, 2);
			}
			stmt.setString(param++, plantCode);
			if(plantDepartmentId > 0) {
				stmt.setLong(param++, plantDepartmentId);
			}
			// These fill PNL.PUTUPTYPE in (?, ?) with 2 and 4 and RC.SETTLEMENTSTATUS with 1.
			// Adding a placeholder anywhere above shifts all of these.
			stmt.setLong(param++, 2L);
			stmt.setLong(param++, 4L);
			stmt.setInt(param, 1);

			rs = stmt.executeQuery();
			while (rs.next()) {
				param = 1;
				BPADeliveryDayDTO bpaDeliveryDayDTO = new BPADeliveryDayDTO();
				bpaDeliveryDayDTO.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(param++)));
				// getInt truncates a fractional percentage, so 2 completed out of 3 gives 66.
				bpaDeliveryDayDTO.setPercentage(rs.getInt(param++));
				bpaDeliveryDayDTO.setDayColor(rs.getString(param));
				deliveryDayList.add(bpaDeliveryDayDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return deliveryDayList;
	}

	/**
	 * Returns a note holding only ids needed for sales history: distribution point, business
	 * units, department, customer, and currency with its invoice decimals. It returns null when
	 * the note, or any joined row, is missing.
	 */
	public PackingNote getPackingNoteForGarmentSalesHistory(long packingNoteId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PackingNote packingNote = null;

		try {
			String sqlStatement = "select PN.DISTRIBUTIONPOINT_ID,\r\n" +
					"       PN.PROCESSBUSINESSUNIT_ID,\r\n" +
					"       PN.INVOICEBUSINESSUNIT_ID,\r\n" +
					"       PN.CREATIONTIMESTAMP,\r\n" +
					"       DP.DEPARTMENT_ID,\r\n" +
					"       D.CUSTOMER_ID,\r\n" +
					"       CU.CURRENCY_ID,\r\n" +
					"       CU.INVOICEAMOUNTDECIMALS\r\n" +
					"  from PACKINGNOTE       PN,\r\n" +
					"       DISTRIBUTIONPOINT DP,\r\n" +
					"       DELIVERYPOINT     D,\r\n" +
					"       CUSTOMER          C,\r\n" +
					"       CURRENCY          CU\r\n" +
					" where PN.PACKINGNOTE_ID = ?\r\n" +
					"   and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
					"   and D.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID\r\n" +
					"   and C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
					"   and C.CURRENCY_ID = CU.CURRENCY_ID";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, packingNoteId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				packingNote =  new PackingNote(packingNoteId);
				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setCreationTimestamp(rs.getTimestamp(index++));
				packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				// A new DeliveryPoint without an id is used only to carry the customer.
				// D.DELIVERYPOINT_ID is not selected.
				packingNote.setDeliveryPoint(new DeliveryPoint());
				packingNote.getDeliveryPoint().setCustomer(new Customer(rs.getLong(index++)));
				packingNote.getDeliveryPoint().getCustomer().setCurrency(new Currency(rs.getLong(index++)));
				packingNote.getDeliveryPoint().getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(index));
				return packingNote;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNote;
	}

	public void updateParentPNStatus(long pnID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		// The parent moves from status "10" to "20" only when it is still in "10". A parent
		// already past that state is left untouched, so repeated calls are harmless.
		long statusPackingNote = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		String sqlStatement = null;

		try {
			// The parent is the child's BULKPACKINGNOTE_ID, and only when that parent has ORIGIN
			// 16 and is not the child itself. This means a note pointing at itself never updates
			// itself.
			sqlStatement = "update PACKINGNOTE PPN\r\n" +
					"   set PPN.STATUS_ID = ?,\r\n" +
					"       PPN.SYSTEMUSER_ID = ?,\r\n" +
					"       PPN.TIMESTAMP = ?\r\n" +
					" where PPN.PACKINGNOTE_ID =\r\n" +
					"       (select PN.BULKPACKINGNOTE_ID\r\n" +
					"          from PACKINGNOTE PN\r\n" +
					"         where PN.PACKINGNOTE_ID = ?\r\n" +
					"           and PN.BULKPACKINGNOTE_ID is not null\r\n" +
					"           and PN.BULKPACKINGNOTE_ID =\r\n" +
					"               (select PN1.PACKINGNOTE_ID\r\n" +
					"                  from PACKINGNOTE PN1\r\n" +
					"                 where PN1.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" +
					"                   and PN1.ORIGIN = ?\r\n" +
					"                   and PN1.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID))\r\n" +
					"   and PPN.STATUS_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, statusInProgress);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, pnID);
			stmt.setInt(index++, 16);
			stmt.setLong(index, statusPackingNote);
			stmt.executeUpdate();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Detaches every note that points to this bulk note by setting its link to null. It does not
	 * touch the bulk note itself, and matching no rows is not an error.
	 */
	public void updateLinkForAllPackingNotesFromBulkToNull(long packingNoteId) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = "update PACKINGNOTE PN\n" +
				"   set PN.BULKPACKINGNOTE_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n" +
				" where PN.BULKPACKINGNOTE_ID = ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setNull(index++, Types.NUMERIC);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, packingNoteId);
            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


	/**
	 * Counts distinct delivery dates, inclusive at both ends, of the customer's notes that are not
	 * canceled and have no invoiced line. Several notes on the same day count once.
	 */
	public int getNoOfDeliveriesBetween2Dates(long customerId, Date previousDateLong,
			Date currentDateLong) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
        Connection con = Transaction.getConnection();
        long statusCanceled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        String sqlStatement = "select count(distinct PN.DELIVERYDATE)\n" + 
                "from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                "join DEPARTMENT DT on DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" +
                "where DT.CUSTOMER_ID = ?\n" +
                " and PN.DELIVERYDATE >= ?\n" +
                " and PN.DELIVERYDATE <= ?\n" +
                " and PN.STATUS_ID <> " + statusCanceled + 
				" and not exists (select 1 from PACKINGNOTELINE PNL\n" + 
                "   where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" + 
                "   and PNL.INVOICEHEADER_ID is not null)";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerId);
			stmt.setDate(i++, previousDateLong);
			stmt.setDate(i, currentDateLong);
			rs = stmt.executeQuery();
			// An aggregate count always yields exactly one row, so next() is not checked. 0 is
			// returned only when the query fails and the handler does not throw.
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * When lock is true, the note is marked as in process at this session's workstation with the
	 * start time set to now. When false, both fields are set to null. In both cases, the audit
	 * user and timestamp are refreshed.
	 */
	public void updateInProcessAtCurrentWorkstation(long packingNoteId, boolean lock) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		try {
			String sqlStatement = "update packingnote set inprocessatworkstation_id = ?, inprocessstarttimestamp = ?, systemuser_id = ?, timestamp = ? where packingnote_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			if (lock) {
				stmt.setLong(index++, getSession().getWorkstationID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index, packingNoteId);
			} else {
				stmt.setNull(index++, Types.NUMERIC);
				stmt.setNull(index++, Types.TIMESTAMP);
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index, packingNoteId);
			}
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Fills the start time and workstation description into the given note. The inner join means
	 * nothing changes when the note is not in process anywhere. pNote.getInProcessAtWorkStation()
	 * must already be non-null when a row is found.
	 */
	public PackingNote loadPNInProcessAtWorkstationInfo(PackingNote pNote) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;

		try {
			String sqlStatement = "select pn.inprocessstarttimestamp, ws.description  " +
					"  from packingnote pn, workstation ws  " +
					"  where pn.inprocessatworkstation_id = ws.workstation_id  " +
					"\tand pn.packingnote_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pNote.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				pNote.setInProcessStartTimestamp(rs.getTimestamp(1));
				pNote.getInProcessAtWorkStation().setDescription(rs.getString(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pNote;
	}

}
