package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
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
public class PDPackingNote extends PersistenceDelegate<PackingNote>
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Lists the distinct product groups delivered to a delivery point on packing notes with status
	 * code 30 for delivery dates after fromDate and up to and including toDate, ordered by product
	 * group id; only stops with no reason code count.
	 */
	public List<ProductGroup> getVisitedDaysForDeliveryPoint(long deliveryPointID, java.sql.Date fromDate, java.sql.Date toDate, long languageId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

			String selectStmt = " select DISTINCT PG.PRODUCTGROUP_ID, pg.code,   "
					+ getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") + " " + " from routecontrol rc, stop st, packingnote pn, packingnoteline pnl,   " + "product p, productgroup pg, "
					+ "distributionpoint dp, deliverypoint devp " + " where st.routecontrol_id = rc.routecontrol_id " + "   and pn.routecontrol_id = rc.routecontrol_id " + "   and pn.stop_id = st.stop_id "
					+ "   and pnl.packingnote_id = pn.packingnote_id " + "   and pn.status_id = ? " + "   and pnl.product_id = p.product_id " + "   and p.productgroup_id = pg.productgroup_id "
					+ "   and pn.distributionpoint_id = dp.distributionpoint_id " + "   and dp.deliverypoint_id = ? " + " and pn.deliverydate > ? " + " and pn.deliverydate <= ? "
					+ "  and st.status in (?, ?) " + "   and st.reasoncode_id is null  " + "   order by 1 asc ";

			stmt = con.prepareStatement(selectStmt);

			int idx = 1;
			// language of the description sub select
			stmt.setLong(idx++, languageId);
			stmt.setLong(idx++, statusPrinted);
			stmt.setLong(idx++, deliveryPointID);
			stmt.setDate(idx++, fromDate);
			stmt.setDate(idx++, toDate);
			// Status values 0 and 3 fill the two placeholders of st.status in (?, ?); changing the
			// set of stop statuses means changing both the SQL and these two bindings together.
			stmt.setLong(idx++, 0);
			stmt.setLong(idx++, 3);

			List<ProductGroup> result = new ArrayList<ProductGroup>();

			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductGroup pg = new ProductGroup(rs.getLong(1));
				pg.setCode(rs.getString(2));
				// A space is appended to every description, so a null description from the
				// sub-select becomes the text "null " rather than null.
				String desc = rs.getString(3) + " ";
				pg.addDescription(new DescriptionObject('X', new Language(languageId), desc));
				result.add(pg);
			}
			return result;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns instead of throwing, so callers may get null
		// rather than an empty list.
		return null;
	}

	/**
	 * Returns true if the PN lines should be filtered on the plant department of the session's workstation
	 */
	private boolean isCurrentWorkstationForCurrentPlantDepartmentOnly()
	{
		return getSession().getWorkstation() != null && getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0;
	}

	/**
	 * Returns the latest packingnote scanned at the given workstation and business unit that has a status code 10 or 20.
	 * 
	 * @return The latest packingnote, or -1 if none was found
	 */
	public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long latestPN = -1;

		try
		{

			String selectStatement = "select pn.packingnote_id  \n" + "\t\t\tfrom DeliveryScan DS, PackingNote PN, Status  \n" + "      where DS.Packingnote_ID = PN.PackingNote_ID  \n"
					+ "      and Status.Status_ID = PN.Status_ID  \n" + "      and ((Status.Code = ? )  \n" + "      or (Status.Code = ? ))  \n" + "      and ds.scanstation = ?  \n"
					+ "      and ds.businessunit_id = ?  \n";

			// The same condition is checked again when binding, so the optional placeholder is
			// appended and bound together; if the session's workstation changed between the two
			// calls the bind count would no longer match.
			if (isCurrentWorkstationForCurrentPlantDepartmentOnly())
			{
				selectStatement += "   and PN.plantdepartment_id = ? ";
			}

			selectStatement += "      order by pn.creationtimestamp desc";

			stmt = con.prepareStatement(selectStatement);

			int idx = 1;
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, workstationCode);
			stmt.setLong(idx++, buID);

			if (isCurrentWorkstationForCurrentPlantDepartmentOnly())
			{
				// Assumes a workstation that filters on plant department always has a plant
				// department set; a null one would fail here.
				stmt.setLong(idx++, getSession().getWorkstation().getPlantDepartment().getID());
			}

			rs = stmt.executeQuery();

			// Only the first row is read; because of the descending creation timestamp order this
			// is the most recently created matching note.
			if (rs.next())
			{
				latestPN = rs.getLong(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return latestPN;
	}

	/**
	 * Returns the first packingnote which is still open for the given plant, distribution point and route control, or -1 if none was found.
	 */
	public long getExistingPackingNoteforPackingTS(long plantID, long distributionPointID, long routeControlID, Date deliveryDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long existPN = -1;

		try
		{

			// Status codes 30 and 40 are bound below, so only notes whose status is neither of
			// them are considered open.
			String SQLStatement = "Select pn.packingnote_id\n" + "  from status                 s,\n" + "       packingnote            PN\n" + " where PN.Status_Id = s.status_id\n"
					+ "   and s.statustype = 'PN'\n" + "   and s.code <> ?\n" + // "30"
					"   and s.code <> ?\n" + // "40"
					"   and PN.ProcessBusinessUnit_ID = ?\n" + "   and PN.Distributionpoint_Id = ?\n" + "   and coalesce(PN.routecontrol_ID, ?) = ?";

			if (deliveryDate != null)
			{
				// No leading space is added, so this relies on the SQL engine splitting the value
				// "= ?and"; keep the previous fragment ending in a placeholder or add a space
				// before reordering.
				SQLStatement += "and PN.DeliveryDate >= ?";
			}
			if (getSession().getWorkstation() != null && isCurrentWorkstationForCurrentPlantDepartmentOnly())
			{
				SQLStatement += "and PN.plantdepartment_id = ?";
			}
			// Ordering by delivery date and then id makes the earliest open note win, and ties on
			// date resolve to the lowest id.
			SQLStatement += "order by PN.DeliveryDate, PN.PackingNote_ID";

			stmt = con.prepareStatement(SQLStatement);

			int idx = 1;
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "40");
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, routeControlID);
			stmt.setLong(idx++, routeControlID);
			if (deliveryDate != null)
			{
				stmt.setDate(idx++, deliveryDate);
			}
			if (getSession().getWorkstation() != null && isCurrentWorkstationForCurrentPlantDepartmentOnly())
			{
				stmt.setLong(idx++, getSession().getWorkstation().getPlantDepartment().getID());
			}

			rs = stmt.executeQuery();

			if (rs.next())
			{
				existPN = rs.getLong(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return existPN;
	}

	/**
	 * Returns 0 both when the note has no pack type 2 lines and when no matching business unit row
	 * exists, so callers cannot tell these cases apart from a configured value of 0.
	 */
	public int getServiceDaysForPackingNoteProdDate(long pnID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int serviceDays = 0;

		try
		{
			String sql = "select ordbu.servicedays\n" + "  from ordeliverbusinessunit ordbu, packingnote pn\n"
					+ " where coalesce(ordbu.orplantdepartment_id, pn.plantdepartment_id) = pn.plantdepartment_id\n" + "   and ordbu.orbusinessunit_id = pn.internalprocessingbu_id \n"
					+ "   and ordbu.delivertobusinessunit_id = pn.processbusinessunit_id\n" + "   and pn.packingnote_id = ?\n"
					+ "   and exists (select 1 from packingnoteline pnl, product p where pnl.packingnote_id=pn.packingnote_id\n"
					+ "   and pnl.product_id=p.product_id and p.packtype=2)"; // Only consider PNs that have products of pack type 2

			stmt = con.prepareStatement(sql);

			stmt.setLong(1, pnID);

			rs = stmt.executeQuery();

			// If several business unit rows match, only the first one returned is used and the
			// order is not defined.
			if (rs.next())
			{
				serviceDays = rs.getInt(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return serviceDays;
	}

	public void updatePNProductionDate(long pnID, Date productionDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sql = "update packingnote set productiondate = ?, systemuser_id = ?, timestamp = ? where packingnote_id = ?";

			stmt = con.prepareStatement(sql);

			stmt.setDate(1, productionDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, pnID);

			stmt.executeUpdate();
		}
		catch (SQLException se)
		{
			// error 2291 (parent key not found) is ignored
			if (se.getErrorCode() != 2291)
			{
				ExceptionHandlerServer.handle(se);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Update the workstation on a packingnote to indicate the note is currently being worked on.
	 * 
	 * @param pnID
	 *            PN ID to be updated
	 * @param workstationID
	 *            workstation id to be set to the pn
	 * @param inProcess
	 *            indicates that the note can be set for being worked on
	 * @return Returns null when the pn was not set or when the current workstation is same as which was setting the work station earlier, or if inProcess param was false. Returns a workstation object
	 *         when inProcess param was true and the workstation which was set on this pn was a different one from the current one.
	 */
	public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Check for InProcessAtWorkstation
			String selectStatement = "select inprocessatworkstation_id from packingnote where packingnote_id = ? ";
			stmt = con.prepareStatement(selectStatement);
			stmt.setLong(1, pnID);
			rs = stmt.executeQuery();

			if (!rs.next())
			{
				return null;
			}

			long inProcessAtWorkstationID = rs.getLong(1);
			// rs.getLong returns 0 for a null column, so wasNull is needed to tell "not claimed"
			// from a workstation id of 0.
			if (!rs.wasNull() && workstationID != inProcessAtWorkstationID)
			{
				if (inProcess)
				{
					// Packing note is already in process at another workstation
					Workstation workstation = new Workstation(inProcessAtWorkstationID);
					genericLoadInfo(workstation);
					return workstation;
				}
				else
				{
					// Releasing a note claimed by another workstation does nothing; only the owner
					// or an unclaimed note gets cleared.
					return null;
				}
			}
			// The first statement is closed before being replaced, while the result set stays open
			// until the finally block.
			DbUtils.close(stmt); // close resources

			// Set InProcessAtWorkstation
			String query = "update packingnote set inprocessatworkstation_id = ?, inprocessstarttimestamp = ? where packingnote_id = ? ";
			stmt = con.prepareStatement(query);
			if (inProcess)
			{
				stmt.setLong(1, workstationID);
				stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			}
			else
			{
				// Passing inProcess false on a note owned by this workstation or unclaimed clears
				// both the owner and the start timestamp.
				stmt.setNull(1, Types.NUMERIC);
				stmt.setNull(2, Types.TIMESTAMP);
			}
			stmt.setLong(3, pnID);
			stmt.executeUpdate();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Same check as updateInProcessAtWorkstation without claiming: returns the other workstation
	 * holding the note, or null when it is free, held by the caller, or missing.
	 */
	public Workstation getInProcessAtWorkstation(long pnID, long workstationID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String selectStatement = "select inprocessatworkstation_id from packingnote where packingnote_id = ? ";
			stmt = con.prepareStatement(selectStatement);
			stmt.setLong(1, pnID);
			rs = stmt.executeQuery();

			if (!rs.next())
			{
				return null;
			}

			long inprocessatworkstationID = rs.getLong(1);
			if (!rs.wasNull() && workstationID != inprocessatworkstationID)
			{
				Workstation workstation = new Workstation(inprocessatworkstationID);
				genericLoadInfo(workstation);
				return workstation;
			}
			else
			{
				return null;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public long getDeliveryPointID(long packingnoteID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String selectStatement = "select PN.DELIVERYPOINT_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? ";
			stmt = con.prepareStatement(selectStatement);
			stmt.setLong(1, packingnoteID);
			rs = stmt.executeQuery();

			if (!rs.next())
			{
				// 0 stands for both a missing packing note and, through getLong, a null delivery
				// point.
				return 0;
			}

			return rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * This method returns packing notes which are related to a stop
	 * 
	 */
	public ArrayList<PackingNote> getPackingNotesForStop(Stop stop) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNote> packingNoteList = null;

		// The module flag decides the SQL shape and the number of placeholders, so it is read once
		// and reused for both building and binding.
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);

		try
		{

			String query = (hasUniqueItemServiceModule ? "with COUNTSERVICEITEMPRODUCTS as\r\n" + " (select PNL.PACKINGNOTE_ID, count(PNL.PRODUCT_ID) as NUMBERS\r\n" + "    from PACKINGNOTELINE PNL, PRODUCTUNIQUEITEMSERVICE PUIS\r\n"
					+ "   where PNL.PRODUCT_ID = PUIS.PRODUCT_ID\r\n" + "     and PUIS.TYPE = ?\r\n" + "   group by PNL.PACKINGNOTE_ID)\r\n" + "select P.PACKINGNOTE_ID,\r\n"
					+ "       P.NOTENUMBER,\r\n" + "       P.DISTRIBUTIONPOINT_ID,\r\n" + "       P.ORIGIN,\r\n" + "       case\r\n" + "         when exists (select 1\r\n"
					+ "                 from PACKINGNOTELINE PNL\r\n" + "                where PNL.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n" + "                  and PNL.PUTUPTYPE = ?) then\r\n"
					+ "          0\r\n" + "         else\r\n" + "          P.NUMBEROFCOLLI\r\n" + "       end NUMBEROFCOLLI,"
					+ "       case\r\n         when nvl(CSIP.NUMBERS, 0) > 0 then\r\n          P.REFERENCENUMBER\r\n         else\r\n          null\r\n"
					+ "       end\r\n  from PACKINGNOTE P\r\n  left outer join COUNTSERVICEITEMPRODUCTS CSIP\r\n    on P.PACKINGNOTE_ID = CSIP.PACKINGNOTE_ID, STATUS S"
					: "SELECT P.PACKINGNOTE_ID,\r\nP.NOTENUMBER,\r\nP.DISTRIBUTIONPOINT_ID,\r\nP.ORIGIN,\r\ncase\r\n         when exists (select 1\r\n"
							+ "                 from PACKINGNOTELINE PNL\r\n                where PNL.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n"
							+ "                  and PNL.PUTUPTYPE = ?) then\r\n" + "          0\r\n" + "         else\r\n"
							+ "          P.NUMBEROFCOLLI\r\n" + "       end NUMBEROFCOLLI\r\n" + "FROM PACKINGNOTE P, STATUS S\r\n")
					+ " WHERE P.STATUS_ID = S.STATUS_ID\r\n" + "   AND S.STATUSTYPE = 'PN'\r\n" + "   AND S.CODE NOT IN (?, ?, ?)\r\n" + "   AND P.STOP_ID = ?";

			stmt = con.prepareStatement(query);

			int idx = 1;

			if (hasUniqueItemServiceModule)
			{
				// Binds the unique item service type in the with clause, which only exists when
				// the module is present; it precedes the put-up type placeholder.
				stmt.setInt(idx++, 2);
			}

			stmt.setInt(idx++, 2);
			// Notes with status codes 40, 50 and 60 are excluded.
			stmt.setString(idx++, "40");
			stmt.setString(idx++, "50");
			stmt.setString(idx++, "60");
			stmt.setLong(idx++, stop.getID());

			rs = stmt.executeQuery();

			packingNoteList = new ArrayList<PackingNote>();

			while (rs.next())
			{
				idx = 1;
				PackingNote pn = new PackingNote(rs.getLong(idx++));
				pn.setNoteNumber(rs.getLong(idx++));
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				pn.setOrigin(rs.getInt(idx++));
				pn.setNumberOfColli(rs.getLong(idx++));
				// idx now points at column 6, which exists only in the module variant of the
				// query.
				pn.setReferenceNumber(hasUniqueItemServiceModule ? rs.getString(idx) : null);

				packingNoteList.add(pn);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// The list is null when an error is handled before it is created, otherwise possibly
		// empty.
		return packingNoteList;
	}

	/**
	 * Get an array list with notes in progress, of a specific customer and line item, with delivery date on or after the passed date parameter.
	 * 
	 * @return pns notes in progress
	 */
	public ArrayList<PackingNote> getNotesInProgressAfterDate(long distributionPointId, Date deliveryDate, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<PackingNote> pns = new ArrayList<PackingNote>();

		try
		{
			// A note is returned once per matching line, so a note with several lines for the same
			// product, size and finishing method appears more than once.
			String sql = "select pn.packingnote_id,\n" + "       pn.notenumber,\n" + "       pn.deliverydate\n" + "  from packingnote pn, \n" + "       packingnoteline pnl\n"
					+ " where pn.packingnote_id = pnl.packingnote_id\n" + "   and pn.distributionpoint_id = ?\n" + "   and pn.deliverydate >= ?\n" + "   and pn.status_id in (?, ?)\n" + "   and pnl.product_id = ?\n"
					+ "   and pnl.sizedefinition_id = ?\n" + "   and pnl.finishingmethod_id = ?\n" + "   and pnl.tobedeliveredamount > 0";
			stmt = con.prepareStatement(sql);

			int index = 1;
			stmt.setLong(index++, distributionPointId);
			stmt.setDate(index++, deliveryDate);
			// Only notes with status codes 10 or 20 count as in progress.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				index = 1;
				PackingNote pn = new PackingNote(rs.getLong(index++));
				pn.setNoteNumber(rs.getLong(index++));
				pn.setDeliveryDate(rs.getDate(index++));

				pns.add(pn);
			}

		}
		catch (SQLException se)
		{
			ExceptionHandlerServer.handle(se);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return pns;
	}

}
